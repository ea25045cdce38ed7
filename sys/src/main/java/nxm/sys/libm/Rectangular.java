/*
 * Converts interleaved pairs from the first array of a process call into Cartesian pairs in the
 * second array. Each even slot is read as a magnitude, and the following odd slot as an angle that
 * is multiplied by a scale before cosine and sine are applied. Only the CC mode is accepted:
 * validate and every process overload return n for it, and -1 without touching the arrays for any
 * other mode. The three-argument process overloads use the inherited scale, while the
 * four-argument ones use the scale passed in.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Rectangular extends Operator implements Constants
{

    public Rectangular(final int flags) {
        super(flags);
    }

    public Rectangular(final double scale) {
        super(scale);
    }

    public Rectangular(final int flags, final double scale) {
        super(flags, scale);
    }

    public Rectangular() {}

    @Override
    public final int validate(final char type, final int n, final int mode) {
        switch (mode) {
            case CC: return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] x, final int n, final int mode) {
        switch (mode) {
            case CC: CC(x[0], x[1], n, scale); return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] x, final int n, final int mode, final double scale) {
        switch (mode) {
            case CC: CC(x[0], x[1], n, scale); return n;
        }
        return -1;
    }

    /**
     * n counts pairs, so both arrays need at least 2n slots. For example, magnitude 2 and angle 90
     * with scale π/180 give about (0, 2). Cosine and sine are taken from in[k+1] before any write,
     * and out[k+1] is stored before out[k], so in and out may be the same array.
     */
    public static final void CC(final double[] in, final double[] out, final int n, final double scale) {
        for (int i=0, k=0; i<n; i+=1, k+=2) {
            final double cosa = Math.cos(scale*in[k+1]);
            final double sina = Math.sin(scale*in[k+1]);
            out[k+1] = in[k]*sina;
            out[k]   = in[k]*cosa;
        }
    }

    @Override
    public final int process(final float[][] x, final int n, final int mode) {
        switch (mode) {
            case CC: CC(x[0], x[1], n, scale); return n;
        }
        return -1;
    }

    @Override
    public final int process(final float[][] x, final int n, final int mode, final double scale) {
        switch (mode) {
            case CC: CC(x[0], x[1], n, scale); return n;
        }
        return -1;
    }

    public static final void CC(final float[] in, final float[] out, final int n, final double scale) {
        for (int i=0, k=0; i<n; i+=1, k+=2) {
            final float cosa = (float)Math.cos(scale*in[k+1]);
            final float sina = (float)Math.sin(scale*in[k+1]);
            out[k+1] = in[k]*sina;
            out[k]   = in[k]*cosa;
        }
    }

    @Override
    public final int process(final int[][] x, final int n, final int mode) {
        switch (mode) {
            case CC: CC(x[0], x[1], n, scale); return n;
        }
        return -1;
    }

    @Override
    public final int process(final int[][] x, final int n, final int mode, final double scale) {
        switch (mode) {
            case CC: CC(x[0], x[1], n, scale); return n;
        }
        return -1;
    }

    public static final void CC(final int[] in, final int[] out, final int n, final double scale) {
        for (int i=0, k=0; i<n; i+=1, k+=2) {
            // The casts truncate toward zero, so each factor is 0 unless the cosine or sine
            // evaluates to exactly 1 or -1; an angle whose cosine is 0.7 yields a real part of 0.
            final int cosa = (int)Math.cos(scale*in[k+1]);
            final int sina = (int)Math.sin(scale*in[k+1]);
            out[k+1] = in[k]*sina;
            out[k]   = in[k]*cosa;
        }
    }

    /**
     * One input array (x[0]) and one output array (x[1]), matching what process reads and writes.
     */
    @Override
    public int getInputs() {
        return 1;
    }
    
    @Override
    public int getOutputs() {
        return 1;
    }

}
