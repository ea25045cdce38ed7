/*
 * Squares each element of the first array in a process call and writes the result to the second
 * array. Values are handled either as plain reals (SS) or as interleaved real and imaginary pairs
 * squared as complex numbers (CC). validate and process return n for these two modes and -1 for
 * any other, and no overload uses the scale argument. The same pattern repeats for double, float
 * and int arrays, with one input and one output reported.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Square extends Operator implements Constants
{

    public Square(final int flags) {
        super(flags);
    }

    public Square(final double scale) {
        super(scale);
    }

    public Square(final int flags, final double scale) {
        super(flags, scale);
    }

    public Square() {}

    @Override
    public final int validate(final char type, final int n, final int mode) {
        switch (mode) {
            case SS:
            case CC: return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] x, final int n, final int mode) {
        switch (mode) {
            case SS: SS(x[0], x[1], n); return n;
            case CC: CC(x[0], x[1], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] x, final int n, final int mode, final double scale) {
        switch (mode) {
            case SS: SS(x[0], x[1], n); return n;
            case CC: CC(x[0], x[1], n); return n;
        }
        return -1;
    }

    public static final void SS(final double[] in, final double[] out, final int n) {
        for (int i=0; i<n; i+=1) {
            out[i]   = in[i]*in[i];
        }
    }

    /**
     * Uses (a + bi)² = (a² - b²) + 2ab·i; for example, the pair (3, 4) becomes (-7, 24). Both
     * parts are computed before either is stored, so in and out may be the same array. n counts
     * pairs, so each array needs 2n slots.
     */
    public static final void CC(final double[] in, final double[] out, final int n) {
        for (int i=0, k=0; i<n; i+=1, k+=2) {
            final double re = in[k]*in[k] - in[k+1]*in[k+1];
            final double im = 2*in[k+1]*in[k];
            out[k+1] = im;
            out[k]   = re;
        }
    }

    @Override
    public final int process(final float[][] x, final int n, final int mode) {
        switch (mode) {
            case SS: SS(x[0], x[1], n); return n;
            case CC: CC(x[0], x[1], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final float[][] x, final int n, final int mode, final double scale) {
        switch (mode) {
            case SS: SS(x[0], x[1], n); return n;
            case CC: CC(x[0], x[1], n); return n;
        }
        return -1;
    }

    public static final void SS(final float[] in, final float[] out, final int n) {
        for (int i=0; i<n; i+=1) {
            out[i]   = in[i]*in[i];
        }
    }

    public static final void CC(final float[] in, final float[] out, final int n) {
        for (int i=0, k=0; i<n; i+=1, k+=2) {
            final float re = in[k]*in[k] - in[k+1]*in[k+1];
            // The literal 2 is promoted to float, so the imaginary part is computed wholly in
            // float.
            final float im = 2*in[k+1]*in[k];
            out[k+1] = im;
            out[k]   = re;
        }
    }

    @Override
    public final int process(final int[][] x, final int n, final int mode) {
        switch (mode) {
            case SS: SS(x[0], x[1], n); return n;
            case CC: CC(x[0], x[1], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final int[][] x, final int n, final int mode, final double scale) {
        switch (mode) {
            case SS: SS(x[0], x[1], n); return n;
            case CC: CC(x[0], x[1], n); return n;
        }
        return -1;
    }

    public static final void SS(final int[] in, final int[] out, final int n) {
        for (int i=0; i<n; i+=1) {
            // Squares beyond the int range wrap around: 50000 squared exceeds 2^31 - 1 and comes
            // out negative.
            out[i]   = in[i]*in[i];
        }
    }

    public static final void CC(final int[] in, final int[] out, final int n) {
        for (int i=0, k=0; i<n; i+=1, k+=2) {
            // Both the difference and the doubled product can also wrap for large components.
            final int re = in[k]*in[k] - in[k+1]*in[k+1];
            final int im = 2*in[k+1]*in[k];
            out[k+1] = im;
            out[k]   = re;
        }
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
