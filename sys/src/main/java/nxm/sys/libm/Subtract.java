package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Element-wise subtraction, C = A - B, over double, float and int buffers. The inputs are
 * t[0] and t[1] and the output is t[2].
 *
 * @see Operator
 */
public final class Subtract extends Operator implements Constants
{
    public Subtract() {
        super();
    }

    public Subtract(final int flags) {
        super(flags);
    }

    /**
     * Accepts the modes that process dispatches on: it returns n for those and -1 for any other.
     */
    @Override
    public final int validate(final char type, final int n, final int mode) {
        // Keep this list the same as the cases in every process overload below, or a mode would
        // pass validation and then make process return -1.
        switch (mode) {
            case 0x111: return n;
            case 0x212: return n;
            case 0x221: return n;
            case 0x222: return n;
            case 0x2a2: return n;
            case 0x313: return n;
            case 0x333: return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] t, final int n, final int mode) {
        // Going by the cases, the low hex digit gives the kind of a, the middle one that of b and
        // the high one that of the result: 1 real, 2 complex pairs, 3 three-part vectors, with a
        // middle 0xa taking b conjugated. n counts elements, not array values, so complex data
        // hold 2n values and vectors 3n.
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n); return n;
            case 0x212: CSC(t[0], t[1], t[2], n); return n;
            case 0x221: SCC(t[0], t[1], t[2], n); return n;
            case 0x222: CCC(t[0], t[1], t[2], n); return n;
            case 0x2a2: CGC(t[0], t[1], t[2], n); return n;
            case 0x313: VSV(t[0], t[1], t[2], n); return n;
            case 0x333: VVV(t[0], t[1], t[2], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n); return n;
            case 0x212: CSC(t[0], t[1], t[2], n); return n;
            case 0x221: SCC(t[0], t[1], t[2], n); return n;
            case 0x222: CCC(t[0], t[1], t[2], n); return n;
            case 0x2a2: CGC(t[0], t[1], t[2], n); return n;
            case 0x313: VSV(t[0], t[1], t[2], n); return n;
            case 0x333: VVV(t[0], t[1], t[2], n); return n;
        }
        return -1;
    }

    /**
     * Element-wise; an operand of length 1 is used for every element.
     */
    public static void SSS(final double[] a, final double[] b, final double[] r, final int n) {
        // Each operand must hold at least n values unless it has exactly one; a length of 2 is not
        // broadcast. x and y are read before r[k] is written, so r may be a or b itself. Example:
        // a={5}, b={1,2,3}, n=3 gives r={4,3,2}.
        for (int k = 0; k < n; ++k) {
            final double x = (a.length == 1) ? a[0] : a[k];
            final double y = (b.length == 1) ? b[0] : b[k];
            r[k] = x - y;
        }
    }

    /**
     * Complex a with real b: the real part is combined with b, the imaginary part of a is kept.
     * A complex a of length 2 or a b of length 1 is used for every element.
     */
    public static void CSC(final double[] a, final double[] b, final double[] r, final int n) {
        // i counts elements and indexes the real b, while k = 2i indexes the interleaved re,im
        // pairs of a and r, so r needs 2n values and so does an a not of length 2. r may be a, but
        // not b: writing r at 2i would overwrite b values not yet read. Example: a={1,2}, b={3,4},
        // n=2 gives r={-2,2,-3,2}.
        for (int i = 0, k = 0; i < n; ++i, k += 2) {
            final int j = (a.length == 2) ? 0 : k;
            final double y = (b.length == 1) ? b[0] : b[i];
            r[k] = a[j] - y;
            r[k+1] = a[j+1];
        }
    }

    /**
     * Real a with complex b: the real part of b is combined with a and the imaginary part follows
     * from it (as for 0 and the imaginary part of b).
     */
    public static void SCC(final double[] a, final double[] b, final double[] r, final int n) {
        // b and r step by pairs while the real a steps by i. Writing 0 - b[j+1] rather than
        // -b[j+1] gives +0.0, not -0.0, for a zero imaginary part. Example: a={5}, b={2,3}, n=1
        // gives r={3,-3}.
        for (int i = 0, k = 0; i < n; ++i, k += 2) {
            final int j = (b.length == 2) ? 0 : k;
            final double x = (a.length == 1) ? a[0] : a[i];
            r[k] = x - b[j];
            r[k+1] = 0 - b[j+1];
        }
    }

    /**
     * Complex pairs combined part by part; a pair of length 2 is used for every element.
     */
    public static void CCC(final double[] a, final double[] b, final double[] r, final int n) {
        // All four parts are read before either is written, so r may be a or b. Example: a={1,2},
        // b={3,4,5,6}, n=2 gives r={-2,-2,-4,-4}.
        for (int i = 0, k = 0; i < n; ++i, k += 2) {
            final int ja = (a.length == 2) ? 0 : k;
            final int jb = (b.length == 2) ? 0 : k;
            final double xr = a[ja], xi = a[ja+1], yr = b[jb], yi = b[jb+1];
            r[k] = xr - yr;
            r[k+1] = xi - yi;
        }
    }

    /**
     * As CCC with b conjugated (its imaginary part negated).
     */
    public static void CGC(final double[] a, final double[] b, final double[] r, final int n) {
        // Negating yi makes the imaginary result xi plus the imaginary part of b: a={1,2}, b={3,4}
        // gives r={-2,6}.
        for (int i = 0, k = 0; i < n; ++i, k += 2) {
            final int ja = (a.length == 2) ? 0 : k;
            final int jb = (b.length == 2) ? 0 : k;
            final double xr = a[ja], xi = a[ja+1], yr = b[jb], yi = -b[jb+1];
            r[k] = xr - yr;
            r[k+1] = xi - yi;
        }
    }

    /**
     * Vector a with real b: each of the three parts of a is combined with b.
     */
    public static void VSV(final double[] a, final double[] b, final double[] r, final int n) {
        // k = 3i steps through the triples of a and r while the real b steps by i. Example:
        // a={1,2,3}, b={1,2}, n=2 gives r={0,1,2,-1,0,1}.
        for (int i = 0, k = 0; i < n; ++i, k += 3) {
            final int j = (a.length == 3) ? 0 : k;
            final double y = (b.length == 1) ? b[0] : b[i];
            r[k] = a[j] - y;
            r[k+1] = a[j+1] - y;
            r[k+2] = a[j+2] - y;
        }
    }

    /**
     * Vectors combined part by part; a vector of length 3 is used for every element.
     */
    public static void VVV(final double[] a, final double[] b, final double[] r, final int n) {
        // a and b of length 3 are reused for every element; any other length must hold 3n values,
        // and r always needs 3n.
        for (int i = 0, k = 0; i < n; ++i, k += 3) {
            final int ja = (a.length == 3) ? 0 : k;
            final int jb = (b.length == 3) ? 0 : k;
            r[k] = a[ja] - b[jb];
            r[k+1] = a[ja+1] - b[jb+1];
            r[k+2] = a[ja+2] - b[jb+2];
        }
    }

    @Override
    public final int process(final float[][] t, final int n, final int mode) {
        // Same modes as the double overloads; the three element types have to stay in step.
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n); return n;
            case 0x212: CSC(t[0], t[1], t[2], n); return n;
            case 0x221: SCC(t[0], t[1], t[2], n); return n;
            case 0x222: CCC(t[0], t[1], t[2], n); return n;
            case 0x2a2: CGC(t[0], t[1], t[2], n); return n;
            case 0x313: VSV(t[0], t[1], t[2], n); return n;
            case 0x333: VVV(t[0], t[1], t[2], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final float[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n); return n;
            case 0x212: CSC(t[0], t[1], t[2], n); return n;
            case 0x221: SCC(t[0], t[1], t[2], n); return n;
            case 0x222: CCC(t[0], t[1], t[2], n); return n;
            case 0x2a2: CGC(t[0], t[1], t[2], n); return n;
            case 0x313: VSV(t[0], t[1], t[2], n); return n;
            case 0x333: VVV(t[0], t[1], t[2], n); return n;
        }
        return -1;
    }

    /**
     * Element-wise; an operand of length 1 is used for every element.
     */
    public static void SSS(final float[] a, final float[] b, final float[] r, final int n) {
        // Each difference is rounded to float; length and broadcast rules are those of the double
        // SSS.
        for (int k = 0; k < n; ++k) {
            final float x = (a.length == 1) ? a[0] : a[k];
            final float y = (b.length == 1) ? b[0] : b[k];
            r[k] = x - y;
        }
    }

    /**
     * Complex a with real b: the real part is combined with b, the imaginary part of a is kept.
     * A complex a of length 2 or a b of length 1 is used for every element.
     */
    public static void CSC(final float[] a, final float[] b, final float[] r, final int n) {
        for (int i = 0, k = 0; i < n; ++i, k += 2) {
            final int j = (a.length == 2) ? 0 : k;
            final float y = (b.length == 1) ? b[0] : b[i];
            r[k] = a[j] - y;
            r[k+1] = a[j+1];
        }
    }

    /**
     * Real a with complex b: the real part of b is combined with a and the imaginary part follows
     * from it (as for 0 and the imaginary part of b).
     */
    public static void SCC(final float[] a, final float[] b, final float[] r, final int n) {
        for (int i = 0, k = 0; i < n; ++i, k += 2) {
            final int j = (b.length == 2) ? 0 : k;
            final float x = (a.length == 1) ? a[0] : a[i];
            r[k] = x - b[j];
            r[k+1] = (float)(0) - b[j+1];
        }
    }

    /**
     * Complex pairs combined part by part; a pair of length 2 is used for every element.
     */
    public static void CCC(final float[] a, final float[] b, final float[] r, final int n) {
        for (int i = 0, k = 0; i < n; ++i, k += 2) {
            final int ja = (a.length == 2) ? 0 : k;
            final int jb = (b.length == 2) ? 0 : k;
            final float xr = a[ja], xi = a[ja+1], yr = b[jb], yi = b[jb+1];
            r[k] = xr - yr;
            r[k+1] = xi - yi;
        }
    }

    /**
     * As CCC with b conjugated (its imaginary part negated).
     */
    public static void CGC(final float[] a, final float[] b, final float[] r, final int n) {
        for (int i = 0, k = 0; i < n; ++i, k += 2) {
            final int ja = (a.length == 2) ? 0 : k;
            final int jb = (b.length == 2) ? 0 : k;
            final float xr = a[ja], xi = a[ja+1], yr = b[jb], yi = -b[jb+1];
            r[k] = xr - yr;
            r[k+1] = xi - yi;
        }
    }

    /**
     * Vector a with real b: each of the three parts of a is combined with b.
     */
    public static void VSV(final float[] a, final float[] b, final float[] r, final int n) {
        for (int i = 0, k = 0; i < n; ++i, k += 3) {
            final int j = (a.length == 3) ? 0 : k;
            final float y = (b.length == 1) ? b[0] : b[i];
            r[k] = a[j] - y;
            r[k+1] = a[j+1] - y;
            r[k+2] = a[j+2] - y;
        }
    }

    /**
     * Vectors combined part by part; a vector of length 3 is used for every element.
     */
    public static void VVV(final float[] a, final float[] b, final float[] r, final int n) {
        for (int i = 0, k = 0; i < n; ++i, k += 3) {
            final int ja = (a.length == 3) ? 0 : k;
            final int jb = (b.length == 3) ? 0 : k;
            r[k] = a[ja] - b[jb];
            r[k+1] = a[ja+1] - b[jb+1];
            r[k+2] = a[ja+2] - b[jb+2];
        }
    }

    @Override
    public final int process(final int[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n); return n;
            case 0x212: CSC(t[0], t[1], t[2], n); return n;
            case 0x221: SCC(t[0], t[1], t[2], n); return n;
            case 0x222: CCC(t[0], t[1], t[2], n); return n;
            case 0x2a2: CGC(t[0], t[1], t[2], n); return n;
            case 0x313: VSV(t[0], t[1], t[2], n); return n;
            case 0x333: VVV(t[0], t[1], t[2], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final int[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n); return n;
            case 0x212: CSC(t[0], t[1], t[2], n); return n;
            case 0x221: SCC(t[0], t[1], t[2], n); return n;
            case 0x222: CCC(t[0], t[1], t[2], n); return n;
            case 0x2a2: CGC(t[0], t[1], t[2], n); return n;
            case 0x313: VSV(t[0], t[1], t[2], n); return n;
            case 0x333: VVV(t[0], t[1], t[2], n); return n;
        }
        return -1;
    }

    /**
     * Element-wise; an operand of length 1 is used for every element.
     */
    public static void SSS(final int[] a, final int[] b, final int[] r, final int n) {
        // int subtraction wraps on overflow: Integer.MIN_VALUE - 1 gives Integer.MAX_VALUE.
        for (int k = 0; k < n; ++k) {
            final int x = (a.length == 1) ? a[0] : a[k];
            final int y = (b.length == 1) ? b[0] : b[k];
            r[k] = x - y;
        }
    }

    /**
     * Complex a with real b: the real part is combined with b, the imaginary part of a is kept.
     * A complex a of length 2 or a b of length 1 is used for every element.
     */
    public static void CSC(final int[] a, final int[] b, final int[] r, final int n) {
        for (int i = 0, k = 0; i < n; ++i, k += 2) {
            final int j = (a.length == 2) ? 0 : k;
            final int y = (b.length == 1) ? b[0] : b[i];
            r[k] = a[j] - y;
            r[k+1] = a[j+1];
        }
    }

    /**
     * Real a with complex b: the real part of b is combined with a and the imaginary part follows
     * from it (as for 0 and the imaginary part of b).
     */
    public static void SCC(final int[] a, final int[] b, final int[] r, final int n) {
        for (int i = 0, k = 0; i < n; ++i, k += 2) {
            final int j = (b.length == 2) ? 0 : k;
            final int x = (a.length == 1) ? a[0] : a[i];
            r[k] = x - b[j];
            // 0 - Integer.MIN_VALUE wraps back to Integer.MIN_VALUE, so that imaginary part keeps
            // its sign.
            r[k+1] = 0 - b[j+1];
        }
    }

    /**
     * Complex pairs combined part by part; a pair of length 2 is used for every element.
     */
    public static void CCC(final int[] a, final int[] b, final int[] r, final int n) {
        for (int i = 0, k = 0; i < n; ++i, k += 2) {
            final int ja = (a.length == 2) ? 0 : k;
            final int jb = (b.length == 2) ? 0 : k;
            final int xr = a[ja], xi = a[ja+1], yr = b[jb], yi = b[jb+1];
            r[k] = xr - yr;
            r[k+1] = xi - yi;
        }
    }

    /**
     * As CCC with b conjugated (its imaginary part negated).
     */
    public static void CGC(final int[] a, final int[] b, final int[] r, final int n) {
        for (int i = 0, k = 0; i < n; ++i, k += 2) {
            final int ja = (a.length == 2) ? 0 : k;
            final int jb = (b.length == 2) ? 0 : k;
            final int xr = a[ja], xi = a[ja+1], yr = b[jb], yi = -b[jb+1];
            r[k] = xr - yr;
            r[k+1] = xi - yi;
        }
    }

    /**
     * Vector a with real b: each of the three parts of a is combined with b.
     */
    public static void VSV(final int[] a, final int[] b, final int[] r, final int n) {
        for (int i = 0, k = 0; i < n; ++i, k += 3) {
            final int j = (a.length == 3) ? 0 : k;
            final int y = (b.length == 1) ? b[0] : b[i];
            r[k] = a[j] - y;
            r[k+1] = a[j+1] - y;
            r[k+2] = a[j+2] - y;
        }
    }

    /**
     * Vectors combined part by part; a vector of length 3 is used for every element.
     */
    public static void VVV(final int[] a, final int[] b, final int[] r, final int n) {
        for (int i = 0, k = 0; i < n; ++i, k += 3) {
            final int ja = (a.length == 3) ? 0 : k;
            final int jb = (b.length == 3) ? 0 : k;
            r[k] = a[ja] - b[jb];
            r[k+1] = a[ja+1] - b[jb+1];
            r[k+2] = a[ja+2] - b[jb+2];
        }
    }

    /**
     * The two inputs are t[0] and t[1]; the output is t[2], so t must hold at least three arrays.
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
