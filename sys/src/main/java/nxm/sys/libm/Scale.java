/*
 * Multiplies each value of the first array in a process call by a scale factor and writes the
 * products to the second array, in three layouts: SS with one value per element, CC with two
 * interleaved values, and VV with three. validate and process return n for these modes, and -1 for
 * any other mode, in which case nothing is written. The three-argument process overloads take the
 * inherited scale, and the four-argument ones take the _scale argument instead, so one call can
 * use a different factor without changing the operator. In every layout n counts elements, not
 * array slots.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Scale extends Operator implements Constants
{

    public Scale(final int flags) {
        super(flags);
    }

    public Scale(final double scale) {
        super(scale);
    }

    public Scale(final int flags, final double scale) {
        super(flags, scale);
    }

    public Scale() {}

    @Override
    public final int validate(final char type, final int n, final int mode) {
        switch (mode) {
            case SS:
            case CC:
            case VV: return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] x, final int n, final int mode) {
        switch (mode) {
            case SS: SS(x[0], x[1], n, scale); return n;
            case CC: CC(x[0], x[1], n, scale); return n;
            case VV: VV(x[0], x[1], n, scale); return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] x, final int n, final int mode, final double _scale) {
        switch (mode) {
            case SS: SS(x[0], x[1], n, _scale); return n;
            case CC: CC(x[0], x[1], n, _scale); return n;
            case VV: VV(x[0], x[1], n, _scale); return n;
        }
        return -1;
    }

    /**
     * Each out slot depends only on the in slot of the same index, so in and out may be the same
     * array.
     */
    public static final void SS(final double[] in, final double[] out, final int n, final double scale) {
        final double s = scale;
        for (int i=0; i<n; i+=1) {
            out[i]   = s*in[i];
        }
    }

    /**
     * n counts pairs, so both arrays need 2n slots; with scale 2, the pair {1, -3} becomes {2,
     * -6}.
     */
    public static final void CC(final double[] in, final double[] out, final int n, final double scale) {
        final double s = scale;
        for (int i=0; i<n; i+=1) {
            out[2*i]   = s*in[2*i];
            out[2*i+1] = s*in[2*i+1];
        }
    }

    /**
     * n counts triples, so both arrays need 3n slots, and all three components get the same
     * factor.
     */
    public static final void VV(final double[] in, final double[] out, final int n, final double scale) {
        final double s = scale;
        for (int i=0; i<n; i+=1) {
            out[3*i]   = s*in[3*i];
            out[3*i+1] = s*in[3*i+1];
            out[3*i+2] = s*in[3*i+2];
        }
    }

    @Override
    public final int process(final float[][] x, final int n, final int mode) {
        switch (mode) {
            case SS: SS(x[0], x[1], n, scale); return n;
            case CC: CC(x[0], x[1], n, scale); return n;
            case VV: VV(x[0], x[1], n, scale); return n;
        }
        return -1;
    }

    @Override
    public final int process(final float[][] x, final int n, final int mode, final double _scale) {
        switch (mode) {
            case SS: SS(x[0], x[1], n, _scale); return n;
            case CC: CC(x[0], x[1], n, _scale); return n;
            case VV: VV(x[0], x[1], n, _scale); return n;
        }
        return -1;
    }

    public static final void SS(final float[] in, final float[] out, final int n, final double scale) {
        // The factor is narrowed to float once before the loop, so every multiply is done in float
        // precision.
        final float s = (float)scale;
        for (int i=0; i<n; i+=1) {
            out[i]   = s*in[i];
        }
    }

    public static final void CC(final float[] in, final float[] out, final int n, final double scale) {
        final float s = (float)scale;
        for (int i=0; i<n; i+=1) {
            out[2*i]   = s*in[2*i];
            out[2*i+1] = s*in[2*i+1];
        }
    }

    public static final void VV(final float[] in, final float[] out, final int n, final double scale) {
        final float s = (float)scale;
        for (int i=0; i<n; i+=1) {
            out[3*i]   = s*in[3*i];
            out[3*i+1] = s*in[3*i+1];
            out[3*i+2] = s*in[3*i+2];
        }
    }

    @Override
    public final int process(final int[][] x, final int n, final int mode) {
        switch (mode) {
            case SS: SS(x[0], x[1], n, scale); return n;
            case CC: CC(x[0], x[1], n, scale); return n;
            case VV: VV(x[0], x[1], n, scale); return n;
        }
        return -1;
    }

    @Override
    public final int process(final int[][] x, final int n, final int mode, final double _scale) {
        switch (mode) {
            case SS: SS(x[0], x[1], n, _scale); return n;
            case CC: CC(x[0], x[1], n, _scale); return n;
            case VV: VV(x[0], x[1], n, _scale); return n;
        }
        return -1;
    }

    public static final void SS(final int[] in, final int[] out, final int n, final double scale) {
        // The factor is truncated toward zero before use, so 2.7 scales by 2, and any factor
        // strictly between -1 and 1 gives all zeros. Products beyond the int range wrap around.
        final int s = (int)scale;
        for (int i=0; i<n; i+=1) {
            out[i]   = s*in[i];
        }
    }

    public static final void CC(final int[] in, final int[] out, final int n, final double scale) {
        final int s = (int)scale;
        for (int i=0; i<n; i+=1) {
            out[2*i]   = s*in[2*i];
            out[2*i+1] = s*in[2*i+1];
        }
    }

    public static final void VV(final int[] in, final int[] out, final int n, final double scale) {
        final int s = (int)scale;
        for (int i=0; i<n; i+=1) {
            out[3*i]   = s*in[3*i];
            out[3*i+1] = s*in[3*i+1];
            out[3*i+2] = s*in[3*i+2];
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
