/*
 * Writes the square root of each element of the first array in a process call into the second
 * array. Only SS is accepted; validate and process return n for it and -1 for any other mode. The
 * scale argument is ignored throughout, and one input and one output array are reported.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class SquareRoot extends Operator implements Constants
{

    public SquareRoot(final int flags) {
        super(flags);
    }

    public SquareRoot(final double scale) {
        super(scale);
    }

    public SquareRoot(final int flags, final double scale) {
        super(flags, scale);
    }

    public SquareRoot() {}

    @Override
    public final int validate(final char type, final int n, final int mode) {
        switch (mode) {
            case SS: return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] x, final int n, final int mode) {
        switch (mode) {
            case SS: SS(x[0], x[1], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] x, final int n, final int mode, final double scale) {
        switch (mode) {
            case SS: SS(x[0], x[1], n); return n;
        }
        return -1;
    }

    public static final void SS(final double[] in, final double[] out, final int n) {
        for (int i=0; i<n; i+=1) {
            // As Math.sqrt defines, negative inputs give NaN and -0.0 gives -0.0. Each out slot
            // reads only the same in slot, so in and out may be one array.
            out[i] = Math.sqrt(in[i]);
        }
    }

    @Override
    public final int process(final float[][] x, final int n, final int mode) {
        switch (mode) {
            case SS: SS(x[0], x[1], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final float[][] x, final int n, final int mode, final double scale) {
        switch (mode) {
            case SS: SS(x[0], x[1], n); return n;
        }
        return -1;
    }

    public static final void SS(final float[] in, final float[] out, final int n) {
        for (int i=0; i<n; i+=1) {
            // The float is widened to double for the root and narrowed back to float afterwards.
            out[i] = (float)Math.sqrt(in[i]);
        }
    }

    @Override
    public final int process(final int[][] x, final int n, final int mode) {
        switch (mode) {
            case SS: SS(x[0], x[1], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final int[][] x, final int n, final int mode, final double scale) {
        switch (mode) {
            case SS: SS(x[0], x[1], n); return n;
        }
        return -1;
    }

    public static final void SS(final int[] in, final int[] out, final int n) {
        for (int i=0; i<n; i+=1) {
            // The root is truncated toward zero, so 10 gives 3. A negative input yields NaN, which
            // the int cast turns into 0.
            out[i] = (int)Math.sqrt(in[i]);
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
