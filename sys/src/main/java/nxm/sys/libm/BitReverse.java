package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Reverses the order of the low bits of the integer value of each element. The number of bits
 * is the scale when it is 2 to 64, else 32; e.g. with 8 bits 0x01 becomes 0x80.
 *
 * @see Operator
 */
public final class BitReverse extends Operator implements Constants
{
    public BitReverse() {
        super();
    }

    /**
     * Accepts the modes that process dispatches on: it returns n for those and -1 for any other.
     */
    @Override
    public final int validate(final char type, final int n, final int mode) {
        switch (mode) {
            case 0x11: return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n, scale); return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n, gain); return n;
        }
        return -1;
    }

    public static void SS(final double[] a, final double[] r, final int n, final double scale) {
        for (int i = 0; i < n; ++i) {
            // The long cast truncates toward zero, and a negative value keeps its sign-extended
            // bits, so -1 with 8 bits gives 255.
            r[i] = (double)reverse((long)a[i], scale);
        }
    }

    @Override
    public final int process(final float[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n, scale); return n;
        }
        return -1;
    }

    @Override
    public final int process(final float[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n, gain); return n;
        }
        return -1;
    }

    public static void SS(final float[] a, final float[] r, final int n, final double scale) {
        for (int i = 0; i < n; ++i) {
            r[i] = (float)reverse((long)a[i], scale);
        }
    }

    @Override
    public final int process(final int[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n, scale); return n;
        }
        return -1;
    }

    @Override
    public final int process(final int[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n, gain); return n;
        }
        return -1;
    }

    public static void SS(final int[] a, final int[] r, final int n, final double scale) {
        for (int i = 0; i < n; ++i) {
            // The int is sign-extended to long before reversing, and the cast keeps the low 32
            // bits of the result.
            r[i] = (int)reverse(a[i], scale);
        }
    }

    /**
     * @return v with its low bits (scale of them when 2 to 64, else 32) in reverse order; the bits
     *         above them are cleared
     */
    public static long reverse(final long v, final double scale) {
        // A fractional scale is cut, so 8.5 means 8 bits. Java masks a long shift count to six
        // bits, so a shift of 64 would act as 0; the lower limit keeps the shift at 62 or less.
        final int bits = (scale >= 2 && scale <= 64) ? (int)scale : 32;
        // The unsigned shift brings the reversed bits down and fills with zeros, e.g. 16 bits
        // turns 0x0003 into 0xC000.
        return Long.reverse(v) >>> (64 - bits);
    }

    @Override
    public int getInputs() {
        return 1;
    }

    @Override
    public int getOutputs() {
        return 1;
    }
}
