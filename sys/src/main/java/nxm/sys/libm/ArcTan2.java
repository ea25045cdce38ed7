package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Two-argument arc tangent, C = scale*atan2(A, B), over double, float and int buffers.
 *
 * @see Operator
 */
public final class ArcTan2 extends Operator implements Constants
{
    public ArcTan2() {
        super();
    }

    public ArcTan2(final int flags, final double scale) {
        super(flags, scale);
    }

    /**
     * Accepts the modes that process dispatches on: it returns n for those and -1 for any other.
     */
    @Override
    public final int validate(final char type, final int n, final int mode) {
        switch (mode) {
            case 0x111: return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] t, final int n, final int mode) {
        switch (mode) {
            // t[0] is the y operand, t[1] the x operand and t[2] receives the result, matching
            // getInputs of 2 and getOutputs of 1.
            case 0x111: SSS(t[0], t[1], t[2], n, scale); return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] t, final int n, final int mode, final double gain) {
        // gain replaces the instance's scale for this call only.
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n, gain); return n;
        }
        return -1;
    }

    /**
     * r = scale*atan2(a, b): a is the y value and b the x value, so the result lies in -pi..pi
     * times scale (e.g. 57.29577951308232 gives degrees). An operand of length 1 is used for every
     * element.
     */
    public static void SSS(final double[] a, final double[] b, final double[] r, final int n, final double scale) {
        // The quadrant comes from both signs: a=1, b=-1 gives about 2.356 times scale, and a=0,
        // b=0 gives 0. Each operand needs n values unless it has exactly one, and with n of 0
        // nothing is written.
        for (int k = 0; k < n; ++k) {
            final double y = (a.length == 1) ? a[0] : a[k];
            final double x = (b.length == 1) ? b[0] : b[k];
            r[k] = scale * Math.atan2(y, x);
        }
    }

    @Override
    public final int process(final float[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n, scale); return n;
        }
        return -1;
    }

    @Override
    public final int process(final float[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n, gain); return n;
        }
        return -1;
    }

    /**
     * r = scale*atan2(a, b): a is the y value and b the x value, so the result lies in -pi..pi
     * times scale (e.g. 57.29577951308232 gives degrees). An operand of length 1 is used for every
     * element.
     */
    public static void SSS(final float[] a, final float[] b, final float[] r, final int n, final double scale) {
        for (int k = 0; k < n; ++k) {
            // Float operands are widened so atan2 runs in double, and the product is narrowed once
            // at the end.
            final double y = (a.length == 1) ? a[0] : a[k];
            final double x = (b.length == 1) ? b[0] : b[k];
            r[k] = (float)(scale * Math.atan2(y, x));
        }
    }

    @Override
    public final int process(final int[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n, scale); return n;
        }
        return -1;
    }

    @Override
    public final int process(final int[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x111: SSS(t[0], t[1], t[2], n, gain); return n;
        }
        return -1;
    }

    /**
     * r = scale*atan2(a, b): a is the y value and b the x value, so the result lies in -pi..pi
     * times scale (e.g. 57.29577951308232 gives degrees). An operand of length 1 is used for every
     * element.
     */
    public static void SSS(final int[] a, final int[] b, final int[] r, final int n, final double scale) {
        for (int k = 0; k < n; ++k) {
            final double y = (a.length == 1) ? a[0] : a[k];
            final double x = (b.length == 1) ? b[0] : b[k];
            // The cast truncates toward zero, so with scale 1 only -3 to 3 come out; a=1, b=-1
            // gives 2.
            r[k] = (int)(scale * Math.atan2(y, x));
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
