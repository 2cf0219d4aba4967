#!/usr/bin/env bash
# Builds the GPU stand-in into OUT and writes OUT/vendors/solbefen-gpu.icd naming it; point
# OCL_ICD_VENDORS at OUT/vendors to use it.
set -euo pipefail
out=$(mkdir -p "$1/vendors" && cd "$1" && pwd)
gcc -shared -fPIC -O2 -Wall -o "$out/libsolbefen-gpu-icd.so" "$(dirname "$0")/gpu_icd.c" -ldl
echo "$out/libsolbefen-gpu-icd.so" > "$out/vendors/solbefen-gpu.icd"
