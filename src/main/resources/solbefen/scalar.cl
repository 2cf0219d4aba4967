/*
 * Scalar helpers shared by the kernels. Every value follows SolbeFenCodec's CPU path bit for bit:
 * no fused multiply-add, Java's operation order, rint where Java uses Math.rint, double where Java
 * computes in double.
 */
#pragma OPENCL FP_CONTRACT OFF
#pragma OPENCL EXTENSION cl_khr_fp64 : enable

#define ESC (-32768)
#define LOW (1 << 23)
/* Codes stored in the error flag, one per check of the CPU path. */
#define E_FEATURE 1
#define E_A13 2
#define E_RECONSTRUCTION 3
#define E_FREQUENCY 4
#define E_EXHAUSTED 5
#define E_NONTERMINAL 6
#define E_OVERRUN 7
#define E_UNUSED 8

/* ExactArithmetic.exponent: the scale exponent taken from the raw bits of a layer's largest |x|. */
int exponent_of(int i) {
    int raw = max(i & 0x7fffffff, 0x2b800000);
    int exponent = (raw >> 23) - 23 - 127;
    int significand = (raw & 0x007fffff) | 0x00800000;
    return exponent + 12 + (significand > 0xfff000 ? 1 : 0);
}

/* SolbeFenCodec.conv per output: rescale the accumulator, add the bias, activate, round to 1/4096. */
float conv_output(int z, float scale, int exponent, float bias, int act, __global const int *table) {
    double sp = ldexp((double) scale, exponent);
    float v = (float) ((double) z * sp + (double) bias);
    if (act == 1) { if (v <= -16.0f) v = 0.0f; else if (v < 16.0f) { int code = (int) rint(v * 4096.0f); v = (float) table[code + 65536] * 0.000244140625f; } }
    else if (act == 2 && v <= 0.0f) v *= 0.1f;
    if (act != 0) v = rint(v * 4096.0f) * 0.000244140625f;
    return v;
}

/* exp(t * step) from a factor table of two int words per double, low word first. */
double factor(__global const int *factors, int t) {
    int k = 2 * (t + 32767);
    return as_double((int2) (factors[k], factors[k + 1]));
}

/* SolbeFenCodec.restore for one value: ESC takes its escape, 0 keeps the prediction. */
float restore_value(float predicted, int token, float escape, __global const int *factors, __global int *error) {
    float v;
    if (token == ESC) v = escape;
    else { float base = predicted == 0.0f ? 1.0f : predicted; v = token == 0 ? predicted : (float) ((double) base * factor(factors, token)); }
    if (!isfinite(v)) error[0] = E_RECONSTRUCTION;
    return v;
}
