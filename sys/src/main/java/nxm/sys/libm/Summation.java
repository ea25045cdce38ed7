package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Accumulates, B = B + A: the values of t[0] are added into t[1], which is both an input and the
 * output (the sum of DataOp).
 *
 * @see Operator
 */
public final class Summation extends Operator implements Constants
{
    public Summation() {
        super();
    }

    /**
     * Accepts the modes that process dispatches on: it returns n for those and -1 for any other.
     */
    @Override
    public final int validate(final char type, final int n, final int mode) {
        // The low hex digit is the kind of a and the high one that of the sum: 1 real, 2 complex,
        // 3 three-part vector. Keep this list in step with process.
        switch (mode) {
            case 0x11: return n;
            case 0x22: return n;
            case 0x33: return n;
            case 0x21: return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] t, final int n, final int mode) {
        // Complex and vector data are summed as flat arrays of 2n or 3n values, so a length-1 a is
        // added to every part, imaginary ones included, and a complex a of length 2 is not
        // broadcast. Example: mode 0x22, a={1}, r={10,20}, n=1 gives r={11,21}.
        switch (mode) {
            case 0x11: SS(t[0], t[1], n); return n;
            case 0x22: SS(t[0], t[1], 2*n); return n;
            case 0x33: SS(t[0], t[1], 3*n); return n;
            case 0x21: SC(t[0], t[1], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n); return n;
            case 0x22: SS(t[0], t[1], 2*n); return n;
            case 0x33: SS(t[0], t[1], 3*n); return n;
            case 0x21: SC(t[0], t[1], n); return n;
        }
        return -1;
    }

    /**
     * Adds n values of a into r; an a of length 1 is added to every value.
     */
    public static void SS(final double[] a, final double[] r, final int n) {
        // The length test is made once, outside the loops. r is updated in place, so t[1] must
        // already hold the running sum; int sums wrap on overflow.
        if (a.length == 1) for (int i = 0; i < n; ++i) r[i] += a[0];
        else for (int i = 0; i < n; ++i) r[i] += a[i];
    }

    /**
     * Adds real a into the real parts of complex r.
     */
    public static void SC(final double[] a, final double[] r, final int n) {
        // a steps by i and r by k = 2i, leaving the imaginary parts as they were. Example:
        // a={1,2}, r={10,20,30,40}, n=2 gives r={11,20,32,40}.
        for (int i = 0, k = 0; i < n; ++i, k += 2) r[k] += (a.length == 1) ? a[0] : a[i];
    }

    @Override
    public final int process(final float[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n); return n;
            case 0x22: SS(t[0], t[1], 2*n); return n;
            case 0x33: SS(t[0], t[1], 3*n); return n;
            case 0x21: SC(t[0], t[1], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final float[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n); return n;
            case 0x22: SS(t[0], t[1], 2*n); return n;
            case 0x33: SS(t[0], t[1], 3*n); return n;
            case 0x21: SC(t[0], t[1], n); return n;
        }
        return -1;
    }

    /**
     * Adds n values of a into r; an a of length 1 is added to every value.
     */
    public static void SS(final float[] a, final float[] r, final int n) {
        if (a.length == 1) for (int i = 0; i < n; ++i) r[i] += a[0];
        else for (int i = 0; i < n; ++i) r[i] += a[i];
    }

    /**
     * Adds real a into the real parts of complex r.
     */
    public static void SC(final float[] a, final float[] r, final int n) {
        for (int i = 0, k = 0; i < n; ++i, k += 2) r[k] += (a.length == 1) ? a[0] : a[i];
    }

    @Override
    public final int process(final int[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n); return n;
            case 0x22: SS(t[0], t[1], 2*n); return n;
            case 0x33: SS(t[0], t[1], 3*n); return n;
            case 0x21: SC(t[0], t[1], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final int[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n); return n;
            case 0x22: SS(t[0], t[1], 2*n); return n;
            case 0x33: SS(t[0], t[1], 3*n); return n;
            case 0x21: SC(t[0], t[1], n); return n;
        }
        return -1;
    }

    /**
     * Adds n values of a into r; an a of length 1 is added to every value.
     */
    public static void SS(final int[] a, final int[] r, final int n) {
        if (a.length == 1) for (int i = 0; i < n; ++i) r[i] += a[0];
        else for (int i = 0; i < n; ++i) r[i] += a[i];
    }

    /**
     * Adds real a into the real parts of complex r.
     */
    public static void SC(final int[] a, final int[] r, final int n) {
        for (int i = 0, k = 0; i < n; ++i, k += 2) r[k] += (a.length == 1) ? a[0] : a[i];
    }

    /**
     * t[1] counts as an input as well as being the output.
     */
    @Override
    public int getInputs() {
        return 2;
    }

    @Override
    public int getOutputs() {
        return 1;
    }
}
