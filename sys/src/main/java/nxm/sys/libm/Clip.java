package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Limits values, C = clip (A, B): with a real B the values of A are kept within plus or minus
 * |B|; with a complex B each (re, im) pair is taken as the (minimum, maximum) limits.
 *
 * @see Operator
 */
public final class Clip extends Operator implements Constants
{
    public Clip() {
        super();
    }

    /**
     * Accepts the modes that process dispatches on: it returns n for those and -1 for any other.
     */
    @Override
    public final int validate(final char type, final int n, final int mode) {
        switch (mode) {
            case 0x111: return n;
            case 0x121: return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n); return n;
            // 0x121 reads b as interleaved (minimum, maximum) pairs, so b needs 2n values or
            // exactly 2.
            case 0x121: SCS(t[0], t[1], t[2], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n); return n;
            case 0x121: SCS(t[0], t[1], t[2], n); return n;
        }
        return -1;
    }

    /**
     * Clips a to plus or minus the magnitude of b: r = max(-|b|, min(|b|, a)). A b of length 1
     * is the limit for every element.
     */
    public static void SSS(final double[] a, final double[] b, final double[] r, final int n) {
        for (int k = 0; k < n; ++k) {
            // The magnitude is taken so a negative b gives the same limits: a=5, b=-3 gives 3, and
            // a=-7, b=3 gives -3.
            final double lim = Math.abs((b.length == 1) ? b[0] : b[k]);
            final double x = (a.length == 1) ? a[0] : a[k];
            // Every comparison with NaN is false, so a NaN in a or in b passes x through
            // unchanged.
            r[k] = (x > lim) ? lim : (x < -lim) ? -lim : x;
        }
    }

    /**
     * Clips a between the two parts of b, a (minimum, maximum) pair: r = min(max(a, b0), b1). A b
     * of length 2 gives the limits for every element.
     */
    public static void SCS(final double[] a, final double[] b, final double[] r, final int n) {
        // k steps by 2 so that b[k] and b[k+1] are the limits for output i. j pins them to the
        // first pair when b holds only one.
        for (int i = 0, k = 0; i < n; ++i, k += 2) {
            final int j = (b.length == 2) ? 0 : k;
            final double x = (a.length == 1) ? a[0] : a[i];
            // The minimum is tested first: with limits (2, 8), 1 gives 2, 9 gives 8 and 5 stays 5.
            // If b0 exceeds b1, any x below b0 gives b0.
            r[i] = (x < b[j]) ? b[j] : (x > b[j+1]) ? b[j+1] : x;
        }
    }

    @Override
    public final int process(final float[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n); return n;
            case 0x121: SCS(t[0], t[1], t[2], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final float[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n); return n;
            case 0x121: SCS(t[0], t[1], t[2], n); return n;
        }
        return -1;
    }

    /**
     * Clips a to plus or minus the magnitude of b: r = max(-|b|, min(|b|, a)). A b of length 1
     * is the limit for every element.
     */
    public static void SSS(final float[] a, final float[] b, final float[] r, final int n) {
        for (int k = 0; k < n; ++k) {
            final float lim = Math.abs((b.length == 1) ? b[0] : b[k]);
            final float x = (a.length == 1) ? a[0] : a[k];
            r[k] = (x > lim) ? lim : (x < -lim) ? -lim : x;
        }
    }

    /**
     * Clips a between the two parts of b, a (minimum, maximum) pair: r = min(max(a, b0), b1). A b
     * of length 2 gives the limits for every element.
     */
    public static void SCS(final float[] a, final float[] b, final float[] r, final int n) {
        for (int i = 0, k = 0; i < n; ++i, k += 2) {
            final int j = (b.length == 2) ? 0 : k;
            final float x = (a.length == 1) ? a[0] : a[i];
            r[i] = (x < b[j]) ? b[j] : (x > b[j+1]) ? b[j+1] : x;
        }
    }

    @Override
    public final int process(final int[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n); return n;
            case 0x121: SCS(t[0], t[1], t[2], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final int[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n); return n;
            case 0x121: SCS(t[0], t[1], t[2], n); return n;
        }
        return -1;
    }

    /**
     * Clips a to plus or minus the magnitude of b: r = max(-|b|, min(|b|, a)). A b of length 1
     * is the limit for every element.
     */
    public static void SSS(final int[] a, final int[] b, final int[] r, final int n) {
        for (int k = 0; k < n; ++k) {
            final int lim = Math.abs((b.length == 1) ? b[0] : b[k]);
            final int x = (a.length == 1) ? a[0] : a[k];
            r[k] = (x > lim) ? lim : (x < -lim) ? -lim : x;
        }
    }

    /**
     * Clips a between the two parts of b, a (minimum, maximum) pair: r = min(max(a, b0), b1). A b
     * of length 2 gives the limits for every element.
     */
    public static void SCS(final int[] a, final int[] b, final int[] r, final int n) {
        for (int i = 0, k = 0; i < n; ++i, k += 2) {
            final int j = (b.length == 2) ? 0 : k;
            final int x = (a.length == 1) ? a[0] : a[i];
            r[i] = (x < b[j]) ? b[j] : (x > b[j+1]) ? b[j+1] : x;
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
