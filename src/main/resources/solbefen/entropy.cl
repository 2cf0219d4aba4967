/* Entropy decoding of SolbeFenCodec.cdf, Rans and Packet.take, one frame phase at a time. */

/* Index in a w-wide grid of the k-th site whose (y + x) parity is phase (SolbeFenCodec.sites order). */
int site_of(int k, int w, int phase) {
    int even = (w - phase + 1) / 2, r = k % w, y = k / w * 2;
    return r < even ? y * w + phase + 2 * r : (y + 1) * w + 1 - phase + 2 * (r - even);
}

/* SolbeFenCodec.label. */
int label(int v) { return v < -3 || v > 3 ? 7 : v + 3; }

/* SolbeFenCodec.ctx; in final phases a nonzero seed value stands in for the symbol. */
int context(__global const int *q, __global const int *seed, int seeding, int h, int w, int i) {
    int y = i / w, x = i % w, known = 0, balance = 0, near[4] = {i - w, i + w, i - 1, i + 1};
    bool inside[4] = {y > 0, y + 1 < h, x > 0, x + 1 < w};
    for (int k = 0; k < 4; k++) {
        int n = 3;
        if (inside[k]) { int j = near[k]; n = label(!seeding && seed[j] != 0 ? seed[j] : q[j]); }
        if (n != 3) known++;
        if (n >= 4 && n <= 6) balance++;
        if (n <= 2) balance--;
    }
    return known * 9 + balance + 4;
}

/* SolbeFenCodec.cdf: nine cumulative entries for each site of the phase. */
__kernel void cdf(__global const float *logits, __global const int *symbols, __global const int *seed, __global const int *exp, __global const float *offsets,
        __global int *cdf, __global int *error, int h, int w, int plane, int stride, int phase, int seeding, int width) {
    int k = get_global_id(0);
    if (k >= (h * w + 1 - phase) / 2) return;
    int site = site_of(k, w, phase), y = site / w, x = site % w;
    __global int *row = cdf + k * 9;
    if (!seeding && phase == 0 && seed[site] != 0) { for (int i = 0; i < 9; i++) row[i] = i < 4 ? 0 : 4096; return; }
    int ctx = phase == 0 ? 45 : context(symbols, seed, seeding, h, w, site);
    int quant[8], freq[8], maxv = INT_MIN, best = 0, sum = 0;
    long total = 0, weights[8];
    for (int s = 0; s < 8; s++) {
        quant[s] = (int) rint((logits[(s + 1) * plane + y * stride * width + x * stride] + offsets[ctx * 8 + s]) * 16.0f);
        if (quant[s] > maxv) { maxv = quant[s]; best = s; }
    }
    for (int s = 0; s < 8; s++) { weights[s] = exp[min(256, maxv - quant[s])]; total += weights[s]; }
    for (int s = 0; s < 8; s++) { freq[s] = (int) (weights[s] * 4088 / total) + 1; sum += freq[s]; }
    freq[best] += 4096 - sum;
    row[0] = 0;
    for (int s = 0; s < 8; s++) row[s + 1] = row[s] + freq[s];
}

/* Rans.decode for one stream's shard, continuing from the state and cursor kept per lane. */
__kernel void rans(__global const uchar *body, __global const int *offsets, __global int *state, __global const int *cdf, __global int *symbols, __global int *counts,
        __global int *error, int n, int lanes, int bytes, int last) {
    int lane = get_global_id(0);
    if (lane >= lanes) return;
    int s = state[2 * lane], cursor = state[2 * lane + 1], length = offsets[lane + 1] - offsets[lane], escapes = 0;
    __global const uchar *stream = body + offsets[lane];
    for (int i = (int) ((long) n * lane / lanes); i < (int) ((long) n * (lane + 1) / lanes); i++) {
        int slot = s & 4095, k = 0;
        __global const int *row = cdf + i * 9;
        while (k < 8 && slot >= row[k + 1]) k++;
        if (k >= 8 || row[k + 1] - row[k] <= 0 || slot < row[k]) { error[0] = E_FREQUENCY; counts[lane] = 0; return; }
        symbols[i] = k; escapes += k == 7;
        s = (row[k + 1] - row[k]) * (int) ((uint) s >> 12) + slot - row[k];
        while (s < LOW) { if (cursor >= length) { error[0] = E_EXHAUSTED; counts[lane] = 0; return; } s = (s << 8) | stream[cursor++]; }
    }
    state[2 * lane] = s; state[2 * lane + 1] = cursor; counts[lane] = escapes;
    if (last && (cursor != length || s != LOW)) error[0] = E_NONTERMINAL;
}

/* Where each lane's run of bypass values or escapes starts; the counter keeps the packet's total. */
__kernel void prefix(__global const int *sizes, __global int *counter, __global int *starts, __global int *error, int count, int capacity, int last) {
    if (get_global_id(0) != 0) return;
    int at = counter[0];
    for (int i = 0; i < count; i++) { starts[i] = at; at += sizes[i]; }
    counter[0] = at;
    if (at > capacity) error[0] = E_OVERRUN;
    else if (last && at != capacity) error[0] = E_UNUSED;
}

/* Writes each site's token into its cell: index k is token k - 3, index 7 the lane's next bypass value. */
__kernel void symbols(__global const int *indices, __global const int *bypass, __global const int *starts, __global int *plane, __global int *error,
        int n, int lanes, int w, int phase, int bypassCount) {
    int lane = get_global_id(0);
    if (lane >= lanes) return;
    int at = starts[lane];
    for (int i = (int) ((long) n * lane / lanes); i < (int) ((long) n * (lane + 1) / lanes); i++) {
        /* After a failed stream its indices are not written: they only raise the flag. */
        int k = indices[i];
        if (k < 0 || k > 7 || (k == 7 && at >= bypassCount)) { error[0] = E_OVERRUN; return; }
        plane[site_of(i, w, phase)] = k == 7 ? bypass[at++] : k - 3;
    }
}

/* ESC tokens in each block of 256 values. */
__kernel void escape_count(__global const int *tokens, __global int *counts, int count) {
    int b = get_global_id(0), n = 0;
    if (b >= (count + 255) / 256) return;
    for (int i = b * 256; i < min(count, b * 256 + 256); i++) n += tokens[i] == ESC;
    counts[b] = n;
}

/* Packet.take: each ESC value takes the next escape float in plane order. */
__kernel void escape_scatter(__global const int *tokens, __global const float *escapes, __global const int *starts, __global float *out, __global int *error, int count, int escapeCount) {
    int i = get_global_id(0);
    if (i >= count) return;
    if (tokens[i] != ESC) { out[i] = 0.0f; return; }
    int at = starts[i / 256];
    for (int j = i / 256 * 256; j < i; j++) at += tokens[j] == ESC;
    if (at >= escapeCount) { error[0] = E_OVERRUN; out[i] = 0.0f; } else out[i] = escapes[at];
}
