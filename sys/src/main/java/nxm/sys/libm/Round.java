/*
 * Rounds each element of the first array of a process call to the nearest whole number and stores
 * it in the second array, with halves moving up toward positive infinity. Only the SS mode is
 * accepted; other modes return -1 and leave the arrays alone. Every overload ignores the scale
 * argument.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Round extends Operator implements Constants
{

    public Round(final int flags) {
        super(flags);
    }

    public Round(final double scale) {
        super(scale);
    }

    public Round(final int flags, final double scale) {
        super(flags, scale);
    }

    public Round() {}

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
            // Adding 0.5 and flooring sends 2.5 to 3, -2.5 to -2 and 2.4 to 2, while NaN stays
            // NaN. Each out slot reads only the same in slot, so in and out may be one array.
            out[i] = Math.floor(0.5 +in[i]);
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
            // The sum and floor are done in double, then narrowed back to float.
            out[i] = (float)Math.floor(0.5 +in[i]);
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
            // An int plus 0.5 floors back to the same int, because every int is exact in a double,
            // so this copies in[i] to out[i]: 7 becomes 7.5 and then 7.
            out[i] = (int)Math.floor(0.5 + in[i]);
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
