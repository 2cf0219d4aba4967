/*
 * Bilinear resize with half-pixel centres, defined through axis tables so that a kernel reading
 * the same table gives the same floats: the source coordinate (o + 0.5) * n / nn - 0.5 is clamped
 * at 0, and the upper index at the edge.
 */
package org.solbefen.strictjava;

final strictfp class PortableResize {
    private PortableResize() {
    }

    /**
     * Four ints per output coordinate: the lower and upper source index, then the float bits of
     * their weights 1 - f and f. Resizing 4 to 8 gives for output 1 the indices 0 and 1 with
     * weights 0.75 and 0.25.
     */
    static int[] axis(int n, int nn) {
        int[] a = new int[nn * 4]; double scale = (double) n / nn;
        for (int o = 0; o < nn; o++) { double s = Math.max(0, (o + 0.5) * scale - 0.5); int i = (int) s; float f = (float) (s - i);
            a[4 * o] = i; a[4 * o + 1] = Math.min(i + 1, n - 1); a[4 * o + 2] = Float.floatToRawIntBits(1 - f); a[4 * o + 3] = Float.floatToRawIntBits(f); }
        return a;
    }

    /** Each of c planes of h*w becomes nh*nw: rows are blended first, then the two rows. */
    static float[] resize(float[] data, int c, int h, int w, int nh, int nw) {
        int[] ay = axis(h, nh), ax = axis(w, nw); float[] out = new float[c * nh * nw];
        for (int p = 0; p < c; p++) for (int y = 0; y < nh; y++) {
            int r0 = (p * h + ay[4 * y]) * w, r1 = (p * h + ay[4 * y + 1]) * w; float wy0 = Float.intBitsToFloat(ay[4 * y + 2]), wy1 = Float.intBitsToFloat(ay[4 * y + 3]);
            for (int x = 0; x < nw; x++) { int x0 = ax[4 * x], x1 = ax[4 * x + 1]; float wx0 = Float.intBitsToFloat(ax[4 * x + 2]), wx1 = Float.intBitsToFloat(ax[4 * x + 3]);
                float top = data[r0 + x0] * wx0 + data[r0 + x1] * wx1, bottom = data[r1 + x0] * wx0 + data[r1 + x1] * wx1;
                out[(p * nh + y) * nw + x] = top * wy0 + bottom * wy1; }
        }
        return out;
    }
}
