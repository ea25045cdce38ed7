/*
 * Writes the sine of each element of the first array in a process call into the second array,
 * after multiplying the element by a scale factor. Only SS is accepted; validate and process
 * return n for it and -1 for any other mode. The three-argument process overloads use the
 * inherited scale. The four-argument ones use the scale passed in, which shadows the inherited one
 * inside those methods.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Sine extends Operator implements Constants
{

    public Sine(final int flags) {
        super(flags);
    }

    public Sine(final double scale) {
        super(scale);
    }

    public Sine(final int flags, final double scale) {
        super(flags, scale);
    }

    public Sine() {}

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
            case SS: SS(x[0], x[1], n, scale); return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] x, final int n, final int mode, final double scale) {
        switch (mode) {
            case SS: SS(x[0], x[1], n, scale); return n;
        }
        return -1;
    }

    public static final void SS(final double[] in, final double[] out, final int n, final double scale) {
        for (int i=0; i<n; i+=1) {
            // Math.sin takes its argument in radians, so with scale π/180 an input of 30 gives
            // about 0.5. Each out slot reads only the same in slot, so in and out may be one
            // array.
            out[i] = Math.sin(scale*in[i]);
        }
    }

    @Override
    public final int process(final float[][] x, final int n, final int mode) {
        switch (mode) {
            case SS: SS(x[0], x[1], n, scale); return n;
        }
        return -1;
    }

    @Override
    public final int process(final float[][] x, final int n, final int mode, final double scale) {
        switch (mode) {
            case SS: SS(x[0], x[1], n, scale); return n;
        }
        return -1;
    }

    public static final void SS(final float[] in, final float[] out, final int n, final double scale) {
        for (int i=0; i<n; i+=1) {
            // The product and the sine are computed in double and then narrowed to float.
            out[i] = (float)Math.sin(scale*in[i]);
        }
    }

    @Override
    public final int process(final int[][] x, final int n, final int mode) {
        switch (mode) {
            case SS: SS(x[0], x[1], n, scale); return n;
        }
        return -1;
    }

    @Override
    public final int process(final int[][] x, final int n, final int mode, final double scale) {
        switch (mode) {
            case SS: SS(x[0], x[1], n, scale); return n;
        }
        return -1;
    }

    public static final void SS(final int[] in, final int[] out, final int n, final double scale) {
        for (int i=0; i<n; i+=1) {
            // Truncation toward zero turns every result with magnitude below 1 into 0, so outputs
            // are 0 except where the sine evaluates to exactly 1 or -1.
            out[i] = (int)Math.sin(scale*in[i]);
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
