/* Pooling and PortableResize (bilinear, half-pixel centres) over channel-major planes. */

/* SolbeFenCodec.pool: 2x2 average, an odd last row or column dropped. */
__kernel void pool(__global const float *x, __global float *out, int c, int h, int w) {
    int ho = h / 2, wo = w / 2, i = get_global_id(0);
    if (i >= c * ho * wo) return;
    int p = i / (ho * wo), y = i / wo % ho, xo = i % wo, b = p * h * w + y * 2 * w + xo * 2;
    out[i] = (x[b] + x[b + 1] + x[b + w] + x[b + w + 1]) * 0.25f;
}

/* Blends four source values with axis entries as PortableResize.resize does. */
float blend(__global const float *x, int r0, int r1, int4 ay, int4 ax) {
    float wx0 = as_float(ax.z), wx1 = as_float(ax.w);
    float top = x[r0 + ax.x] * wx0 + x[r0 + ax.y] * wx1, bottom = x[r1 + ax.x] * wx0 + x[r1 + ax.y] * wx1;
    return top * as_float(ay.z) + bottom * as_float(ay.w);
}

/* PortableResize.axis for one output coordinate. */
int4 axis_entry(int n, int nn, int o) {
    double s = max(0.0, (o + 0.5) * ((double) n / nn) - 0.5);
    int i = (int) s; float f = (float) (s - i);
    return (int4) (i, min(i + 1, n - 1), as_int(1.0f - f), as_int(f));
}

/* The Graph's doubling: PortableResize.resize to 2h x 2w. */
__kernel void up(__global const float *x, __global float *out, int c, int h, int w) {
    int nh = 2 * h, nw = 2 * w, i = get_global_id(0);
    if (i >= c * nh * nw) return;
    int p = i / (nh * nw), y = i / nw % nh, xo = i % nw;
    int4 ay = axis_entry(h, nh, y), ax = axis_entry(w, nw, xo);
    out[i] = blend(x, (p * h + ay.x) * w, (p * h + ay.y) * w, ay, ax);
}

/* PortableResize.resize from an axis table: nh rows of four ints, then nw columns. */
__kernel void portable_up(__global const float *x, __global float *out, __global const int *axes, int c, int h, int w, int nh, int nw, int doubling) {
    int i = get_global_id(0);
    if (i >= c * nh * nw) return;
    int p = i / (nh * nw), y = i / nw % nh, xo = i % nw;
    int4 ay = vload4(y, axes), ax = vload4(nh + xo, axes);
    out[i] = blend(x, (p * h + ay.x) * w, (p * h + ay.y) * w, ay, ax);
}
