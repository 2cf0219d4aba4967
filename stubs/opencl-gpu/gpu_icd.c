/*
 * GPU stand-in: an OpenCL ICD library that the ICD loader (ocl-icd) loads through OCL_ICD_VENDORS.
 * It is not a GPU driver. It hands on to PoCL's platform, which runs OpenCL on the CPU, and
 * answers a request for GPU devices with PoCL's CPU device, so that the project's GPU engines run
 * here through their own OpenCL code and kernels. PoCL renames a kernel whose name is an OpenCL C
 * built-in (dot becomes _cl_dot); clCreateKernel hands the renamed kernel on, as a GPU driver
 * finds it under its own name.
 */
#define CL_TARGET_OPENCL_VERSION 300
#define CL_USE_DEPRECATED_OPENCL_1_2_APIS
#include <CL/cl_icd.h>
#include <dlfcn.h>
#include <stdio.h>
#include <string.h>

typedef cl_int (*icd_platforms)(cl_uint, cl_platform_id *, cl_uint *);
/* PoCL's own table, and the copy that the wrapped objects point at. */
static cl_icd_dispatch *pocl, table;

/* Platform, device, context and program objects start with their dispatch pointer. */
static void wrap(void *object) { if (object) *(cl_icd_dispatch **) object = &table; }

static cl_int CL_API_CALL devices(cl_platform_id platform, cl_device_type type, cl_uint entries, cl_device_id *out, cl_uint *count) {
    cl_uint n = 0;
    if (type & CL_DEVICE_TYPE_GPU) type = CL_DEVICE_TYPE_CPU;
    cl_int e = pocl->clGetDeviceIDs(platform, type, entries, out, &n);
    if (count) *count = n;
    if (e == CL_SUCCESS && out) for (cl_uint i = 0; i < n && i < entries; i++) wrap(out[i]);
    return e;
}

static cl_context CL_API_CALL context(const cl_context_properties *properties, cl_uint n, const cl_device_id *list,
        void (CL_CALLBACK *notify)(const char *, const void *, size_t, void *), void *data, cl_int *error) {
    cl_context c = pocl->clCreateContext(properties, n, list, notify, data, error);
    wrap(c);
    return c;
}

static cl_program CL_API_CALL program(cl_context c, cl_uint n, const char **sources, const size_t *lengths, cl_int *error) {
    cl_program p = pocl->clCreateProgramWithSource(c, n, sources, lengths, error);
    wrap(p);
    return p;
}

static cl_kernel CL_API_CALL kernel(cl_program p, const char *name, cl_int *error) {
    cl_int e;
    cl_kernel k = pocl->clCreateKernel(p, name, &e);
    if (e == CL_INVALID_KERNEL_NAME) {
        char renamed[256];
        snprintf(renamed, sizeof renamed, "_cl_%s", name);
        k = pocl->clCreateKernel(p, renamed, &e);
    }
    if (error) *error = e;
    return k;
}

static cl_int CL_API_CALL platforms(cl_uint entries, cl_platform_id *out, cl_uint *count) {
    void *library = dlopen("libpocl.so.2", RTLD_NOW | RTLD_LOCAL);
    if (!library) return CL_PLATFORM_NOT_FOUND_KHR;
    void *(*address)(const char *) = (void *(*)(const char *)) dlsym(library, "clGetExtensionFunctionAddress");
    icd_platforms get = address ? (icd_platforms) address("clIcdGetPlatformIDsKHR") : NULL;
    if (!get) return CL_PLATFORM_NOT_FOUND_KHR;
    cl_uint n = 0;
    cl_int e = get(entries, out, &n);
    if (count) *count = n;
    if (e != CL_SUCCESS || !out || n == 0) return e;
    /* Every platform of PoCL shares one table; the copy wraps four of its entries. */
    if (!pocl) {
        pocl = *(cl_icd_dispatch **) out[0];
        table = *pocl;
        table.clGetDeviceIDs = devices;
        table.clCreateContext = context;
        table.clCreateProgramWithSource = program;
        table.clCreateKernel = kernel;
    }
    for (cl_uint i = 0; i < n && i < entries; i++) wrap(out[i]);
    return e;
}

/* The loader asks for this one too, before it uses the platform's table. */
static cl_int CL_API_CALL platform_info(cl_platform_id platform, cl_platform_info name, size_t size, void *value, size_t *returned) {
    return pocl->clGetPlatformInfo(platform, name, size, value, returned);
}

CL_API_ENTRY void *CL_API_CALL clGetExtensionFunctionAddress(const char *name) {
    if (strcmp(name, "clIcdGetPlatformIDsKHR") == 0) return (void *) platforms;
    return strcmp(name, "clGetPlatformInfo") == 0 ? (void *) platform_info : NULL;
}
