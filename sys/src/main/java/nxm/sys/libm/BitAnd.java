package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Bitwise and of the integer values of a and b (floating values are first cut to whole
 * numbers).
 *
 * @see Operator
 */
public final class BitAnd extends Operator implements Constants
{
    public BitAnd() {
        super();
    }

    /**
     * Accepts the modes that process dispatches on: it returns n for those and -1 for any other.
     */
    @Override
    public final int validate(final char type, final int n, final int mode) {
        switch (mode) {
            case 0x111: return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n); return n;
        }
        return -1;
    }

    /**
     * Element-wise; an operand of length 1 is used for every element.
     */
    public static void SSS(final double[] a, final double[] b, final double[] r, final int n) {
        // Each operand needs n values unless it has exactly one. With n of 0 nothing is written.
        for (int k = 0; k < n; ++k) {
            final double x = (a.length == 1) ? a[0] : a[k];
            final double y = (b.length == 1) ? b[0] : b[k];
            // The long cast truncates toward zero, so 5.9 & 3.2 is 5 & 3 = 1. Negatives use two's
            // complement, so -1 & 6 is 6. NaN becomes 0, and values beyond the long range
            // saturate.
            r[k] = (double)(((long)x) & ((long)y));
        }
    }

    @Override
    public final int process(final float[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final float[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n); return n;
        }
        return -1;
    }

    /**
     * Element-wise; an operand of length 1 is used for every element.
     */
    public static void SSS(final float[] a, final float[] b, final float[] r, final int n) {
        for (int k = 0; k < n; ++k) {
            final float x = (a.length == 1) ? a[0] : a[k];
            final float y = (b.length == 1) ? b[0] : b[k];
            // The result goes back through float, which holds every whole number only up to 2^24,
            // so larger results may be rounded.
            r[k] = (float)(((long)x) & ((long)y));
        }
    }

    @Override
    public final int process(final int[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final int[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n); return n;
        }
        return -1;
    }

    /**
     * Element-wise; an operand of length 1 is used for every element.
     */
    public static void SSS(final int[] a, final int[] b, final int[] r, final int n) {
        for (int k = 0; k < n; ++k) {
            final int x = (a.length == 1) ? a[0] : a[k];
            final int y = (b.length == 1) ? b[0] : b[k];
            // Int operands need no cast, and the and is exact for every value.
            r[k] = x & y;
        }
    }

    @Override
    public int getInputs() {
        return 2;
    }

    @Override
    public int getOutputs() {
        return 1;
    }
}
