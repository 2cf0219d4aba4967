/*
 * Rounding and packing helpers that turn an unsigned integer magnitude and a binary exponent into
 * IEEE single-precision bits, with pack relying on round for both normal and subnormal results.
 */
package org.solbefen.strictjava;

// Package-private helper class — not part of the public API
final class ExactArithmetic {
    private ExactArithmetic() {
    }

    // Unsigned right shift with round-half-to-even; a non-positive shift shifts left instead.
    static long round(long magnitude, int shift) {
        if (shift <= 0) {
            return magnitude << -shift;
        }
        if (shift > 64) {
            return 0;
        }
        if (shift == 64) {
            // Exactly 2^63 is a tie whose quotient 0 is even, so only larger magnitudes round up
            // to 1.
            return Long.compareUnsigned(magnitude, 0x8000_0000_0000_0000L) > 0 ? 1 : 0;
        }
        long q = magnitude >>> shift;
        long r = magnitude & (-1L >>> (64 - shift));
        long half = 1L << (shift - 1);
        int c = Long.compareUnsigned(r, half);
        // Ties go to even: round(10, 2) has q 2 and r 2 equal to half with q even, giving 2, while
        // round(11, 2) has r 3 above half, giving 3.
        return q + ((c > 0 || (c == 0 && (q & 1) != 0)) ? 1 : 0);
    }

    // Builds float bits from a sign bit, an unsigned magnitude and its binary exponent.
    static int pack(int sign, long magnitude, int absoluteExponent) {
        if (magnitude == 0) {
            return sign;
        }
        int topBit = 63 - Long.numberOfLeadingZeros(magnitude);
        int exponent = topBit + absoluteExponent;
        if (exponent < -126) {
            // Subnormals count in units of 2^-149, and a carry up to 2^23 lands in the exponent
            // field as the smallest normal.
            return sign | (int) round(magnitude, -149 - absoluteExponent);
        }
        long significand = round(magnitude, topBit - 23);
        // Rounding can carry into bit 24, for example when all 24 bits are set, so halving
        // restores a 24-bit significand and raises the exponent.
        if (significand == 1L << 24) {
            significand >>>= 1;
            exponent++;
        }
        if (exponent > 127) {
            return sign | 0x7f80_0000;
        }
        return sign | ((exponent + 127) << 23) | ((int) significand & 0x007f_ffff);
    }

    static int exponent(int bits) {
        int raw = Math.max(bits & 0x7fff_ffff, 0x2b80_0000);
        int exponent = (raw >>> 23) - 23 - 127;
        int significand = (raw & 0x007f_ffff) | 0x0080_0000;
        // Adds 12 to the unbiased exponent of the clamped value's 24-bit significand, plus one
        // when that significand exceeds 0xfff000.
        return exponent + 12 + (significand > 0xfff000L ? 1 : 0);
    }
}
