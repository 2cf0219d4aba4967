/* The network's integer convolution and the frame kernels of SolbeFenStrictGPU. */

/* Largest |x| of part i (every parts-th element from i); a tensor of two buffers splits at split. */
__kernel void maxparts(__global const float *previous, __global const float *current, __global float *partials, int total, int split, __global int *guard) {
    int part = get_global_id(0), parts = min(1024, (total + 255) / 256);
    if (part >= parts) return;
    float m = 0.0f;
    for (int e = part; e < total; e += parts) {
        float x = e < split ? previous[e] : current[e - split];
        if (!isfinite(x)) guard[0] = E_FEATURE;
        m = fmax(m, fabs(x));
    }
    partials[part] = m;
}

/* The layer's scale: 2^exponent of the largest |x|, floored at 2^-40, as SolbeFenCodec.conv. */
__kernel void scalevalue(__global const float *partials, __global float *scale, int parts) {
    if (get_global_id(0) != 0) return;
    float m = as_float(0x2b800000);
    for (int i = 0; i < parts; i++) m = fmax(m, partials[i]);
    scale[0] = ldexp(1.0f, exponent_of(as_int(m)));
}

/* A13 codes rint(x / scale) of four channels per pixel, [group][pixel]; missing channels are 0. */
__kernel void pack(__global const float *previous, __global const float *current, __global const float *scale, __global short4 *packed,
        int plane, int channels, int split, __global int *guard) {
    int i = get_global_id(0);
    if (i >= plane * ((channels + 3) / 4)) return;
    int g = i / plane, p = i % plane;
    short q[4] = {0, 0, 0, 0};
    for (int k = 0; k < 4; k++) {
        int c = 4 * g + k;
        if (c >= channels) break;
        float x = c < split ? previous[c * plane + p] : current[(c - split) * plane + p];
        double v = rint((double) x / (double) scale[0]);
        if (fabs(v) > 4095.0) { guard[0] = E_A13; v = 0.0; }
        q[k] = (short) v;
    }
    packed[i] = (short4) (q[0], q[1], q[2], q[3]);
}

/* SolbeFenCodec.CPU.dot for one output: the same-size zero-padded integer convolution. */
int dot_one(__global const short4 *packed, __global const int *weights, int p, int o, int h, int w, int groups, int kh, int kw) {
    int y = p / w, x = p % w, z = 0, plane = h * w;
    for (int ky = 0; ky < kh; ky++) {
        int yy = y + ky - kh / 2;
        if (yy < 0 || yy >= h) continue;
        for (int kx = 0; kx < kw; kx++) {
            int xx = x + kx - kw / 2;
            if (xx < 0 || xx >= w) continue;
            __global const int *tap = weights + ((o * kh + ky) * kw + kx) * groups;
            for (int g = 0; g < groups; g++) {
                short4 q = packed[g * plane + yy * w + xx]; int k = tap[g];
                z += q.x * (int) (char) k + q.y * (int) (char) (k >> 8) + q.z * (int) (char) (k >> 16) + q.w * (int) (char) (k >> 24);
            }
        }
    }
    return z;
}

/* Four pixels by two output channels per work item; output [co][h][w]. */
__kernel void conv(__global const short4 *packed, __global const int *weights, __global float *out, __global const float *scale, __global const int *exponents,
        __global const float *bias, __global const int *table, int h, int w, int groups, int co, int kh, int kw, int act) {
    for (int j = 0; j < 8; j++) {
        int p = get_global_id(0) * 4 + j % 4, o = get_global_id(1) * 2 + j / 4;
        if (p < h * w && o < co) out[o * h * w + p] = conv_output(dot_one(packed, weights, p, o, h, w, groups, kh, kw), scale[0], exponents[o], bias[o], act, table);
    }
}

#ifdef NVIDIA_DP4A
/* The same result with the NVIDIA launch shape: two work items per pixel, four output channels each. */
__kernel void conv_mma(__global const short4 *packed, __global const int *weights, __global float *out, __global const float *scale, __global const int *exponents,
        __global const float *bias, __global const int *table, int h, int w, int groups, int co, int kh, int kw, int act) {
    int p = get_global_id(0) / 2;
    for (int j = 0; j < 4; j++) {
        int o = get_global_id(1) * 8 + get_global_id(0) % 2 * 4 + j;
        if (p < h * w && o < co) out[o * h * w + p] = conv_output(dot_one(packed, weights, p, o, h, w, groups, kh, kw), scale[0], exponents[o], bias[o], act, table);
    }
}
#endif

/* Planes move one toward the front and current goes last; with valid 0 every plane becomes current. */
__kernel void history_shift(__global float *hist, __global const float *current, int plane, int count, int valid) {
    int p = get_global_id(0);
    if (p >= plane) return;
    for (int k = 0; k < count - 1; k++) hist[k * plane + p] = valid ? hist[(k + 1) * plane + p] : current[p];
    hist[(count - 1) * plane + p] = current[p];
}

/* SolbeFenCodec.forecast's input from raw frames: normalized, every plane but the newest minus the newest. */
__kernel void history_features(__global const float *hist, __global float *out, int plane, int window, float mean, float inv) {
    int i = get_global_id(0);
    if (i >= plane * window) return;
    float newest = (hist[(window - 1) * plane + i % plane] - mean) * inv, x = (hist[i] - mean) * inv;
    out[i] = i / plane == window - 1 ? newest : x - newest;
}

/* The per-value lines of SolbeFenCodec.forecast and decode, by mode; floats arrive as int bits. */
__kernel void pixels(__global const int *base, __global const int *coarse, __global const int *escape, __global const int *weights, __global float *out,
        __global int *detail, __global int *error, int mode, int count, int h, int w, int histCount, int meanBits, int stdBits, int invBits, int gainBits,
        int stride, int lattice, int toleranceBits) {
    int i = get_global_id(0);
    if (i >= count) return;
    float mean = as_float(meanBits), std = as_float(stdBits), inv = as_float(invBits), gain = as_float(gainBits), conditioning = as_float(toleranceBits);
    int plane = h * w, y = i / w, x = i % w;
    float predicted = mode == 0 ? 0.0f : as_float(base[i]);
    if (mode == 0) out[i] = mean;
    else if (mode == 8) { float newest = as_float(base[(histCount - 1) * plane + i % plane]); out[i] = i / plane == histCount - 1 ? newest : predicted - newest; }
    else if (mode == 1) out[i] = (predicted + as_float(coarse[(histCount - 1) * plane + i])) * std + mean;
    else if (mode == 2) out[i] = (predicted - mean) * inv;
    else if (mode == 5) {
        /* Seed sites take their restored seed; detail keeps the seed token there (decodedSeed). */
        bool site = y % stride == 0 && x % stride == 0;
        int s = y / stride * ((w + stride - 1) / stride) + x / stride, token = site ? coarse[s] : 0;
        out[i] = site ? restore_value(predicted, token, as_float(escape[s]), weights, error) : predicted;
        detail[i] = token;
    }
    else if (mode == 3) {
        bool fixed = coarse[i] != 0;
        float tol = fmax(conditioning * fabs(predicted), 1e-6f);
        out[i] = (predicted - mean) * inv; out[plane + i] = fixed ? 1.0f : 0.0f;
        out[2 * plane + i] = fixed ? (float) ((double) (as_float(escape[i]) - predicted) / (double) tol) : 0.0f;
        if (lattice) out[3 * plane + i] = y % 2 == 0 && x % 2 == 0 ? 1.0f : 0.0f;
    }
    else if (mode == 4) out[i] = escape[i] != 0 ? as_float(weights[i]) : predicted + as_float(coarse[i]) * fmax(conditioning * fabs(predicted), 1e-6f);
    else if (mode == 6) out[i] = restore_value(predicted, coarse[i], as_float(escape[i]), weights, error);
    else if (mode == 7) {
        /* Odd, non-fixed sites move by the weighted reconstruction errors of their even neighbours. */
        float acc = 0.0f;
        if ((x + y) % 2 != 0 && escape[i] == 0) {
            float wt[4] = {as_float(weights[0]), as_float(weights[1]), as_float(weights[2]), as_float(weights[3])};
            int near[4] = {i - w, i - 1, i + 1, i + w}; bool inside[4] = {y > 0, x > 0, x + 1 < w, y + 1 < h};
            for (int k = 0; k < 4; k++) { float d = inside[k] ? as_float(coarse[near[k]]) - as_float(base[near[k]]) : 0.0f; acc = k == 0 ? d * wt[0] : acc + d * wt[k]; }
            out[i] = predicted + gain * acc;
        } else out[i] = predicted;
    }
}
