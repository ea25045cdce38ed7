package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Converts real values to complex ones with a zero imaginary part (B = cmplx (A)); complex
 * input is copied. The loop runs from the end, so a and r may be the same array.
 *
 * @see Operator
 */
public final class Cmplx extends Operator implements Constants
{
    public Cmplx() {
        super();
    }

    /**
     * Accepts the modes that process dispatches on: it returns n for those and -1 for any other.
     */
    @Override
    public final int validate(final char type, final int n, final int mode) {
        switch (mode) {
            case 0x21: return n;
            case 0x22: return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] t, final int n, final int mode) {
        switch (mode) {
            // 0x21 turns real input into complex through SC. 0x22 is complex input, passed to CC.
            case 0x21: SC(t[0], t[1], n); return n;
            case 0x22: CC(t[0], t[1], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x21: SC(t[0], t[1], n); return n;
            case 0x22: CC(t[0], t[1], n); return n;
        }
        return -1;
    }

    /**
     * Makes complex values from real ones: r[2i] = a[i] and r[2i+1] = 0.
     */
    public static void SC(final double[] a, final double[] r, final int n) {
        // Going from the end keeps in-place use correct. Element i is written to slots 2i and
        // 2i+1, never below i, so the a values still to be read are untouched. With n=3 and a as
        // r, [x0, x1, x2] becomes [x0, 0, x1, 0, x2, 0]. r must hold 2n values, and with n of 0, k
        // starts at -2 and nothing runs.
        for (int i = n-1, k = 2*(n-1); i >= 0; --i, k -= 2) {
            r[k] = a[i];
            r[k+1] = 0;
        }
    }

    /**
     * Complex input is copied unchanged.
     */
    public static void CC(final double[] a, final double[] r, final int n) {
        // Each complex element takes two slots, so 2n values are copied and r must hold that many.
        // When a and r are the same array there is nothing to copy.
        if (a != r) System.arraycopy(a, 0, r, 0, 2*n);
    }

    @Override
    public final int process(final float[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x21: SC(t[0], t[1], n); return n;
            case 0x22: CC(t[0], t[1], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final float[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x21: SC(t[0], t[1], n); return n;
            case 0x22: CC(t[0], t[1], n); return n;
        }
        return -1;
    }

    /**
     * Makes complex values from real ones: r[2i] = a[i] and r[2i+1] = 0.
     */
    public static void SC(final float[] a, final float[] r, final int n) {
        for (int i = n-1, k = 2*(n-1); i >= 0; --i, k -= 2) {
            r[k] = a[i];
            r[k+1] = 0;
        }
    }

    /**
     * Complex input is copied unchanged.
     */
    public static void CC(final float[] a, final float[] r, final int n) {
        if (a != r) System.arraycopy(a, 0, r, 0, 2*n);
    }

    @Override
    public final int process(final int[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x21: SC(t[0], t[1], n); return n;
            case 0x22: CC(t[0], t[1], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final int[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x21: SC(t[0], t[1], n); return n;
            case 0x22: CC(t[0], t[1], n); return n;
        }
        return -1;
    }

    /**
     * Makes complex values from real ones: r[2i] = a[i] and r[2i+1] = 0.
     */
    public static void SC(final int[] a, final int[] r, final int n) {
        for (int i = n-1, k = 2*(n-1); i >= 0; --i, k -= 2) {
            r[k] = a[i];
            r[k+1] = 0;
        }
    }

    /**
     * Complex input is copied unchanged.
     */
    public static void CC(final int[] a, final int[] r, final int n) {
        if (a != r) System.arraycopy(a, 0, r, 0, 2*n);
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
