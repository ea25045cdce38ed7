/*
 * Rounds each element up to the next whole number. Each process overload takes double, float or
 * int buffers and, for mode 0x11, passes t[0] as input and t[1] as output to the matching static
 * SS for n elements, then returns n. For any other mode it returns -1. The gain overloads pass
 * gain where the others pass scale, and SS ignores both.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Unary operator that rounds toward positive infinity; scale is ignored. For int buffers the
 * values are already whole and are copied.
 *
 * @see Operator
 */
public final class Ceil extends Operator implements Constants
{
    public Ceil() {
        super();
    }

    /**
     * Accepts the modes that process dispatches on: it returns n for those and -1 for any other.
     */
    @Override
    public final int validate(final char type, final int n, final int mode) {
        // Only mode 0x11 is accepted; type and n do not affect the result.
        switch (mode) {
            case 0x11: return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n, scale); return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n, gain); return n;
        }
        return -1;
    }

    public static void SS(final double[] a, final double[] r, final int n, final double scale) {
        for (int i = 0; i < n; ++i) {
            // For example, 2.1 gives 3.0 and -1.5 gives -1.0; NaN and infinities pass through
            // unchanged, and -0.5 gives -0.0.
            r[i] = Math.ceil(a[i]);
        }
    }

    @Override
    public final int process(final float[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n, scale); return n;
        }
        return -1;
    }

    @Override
    public final int process(final float[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n, gain); return n;
        }
        return -1;
    }

    public static void SS(final float[] a, final float[] r, final int n, final double scale) {
        for (int i = 0; i < n; ++i) {
            // The float is widened to double, rounded up, then narrowed back to float.
            r[i] = (float)Math.ceil(a[i]);
        }
    }

    @Override
    public final int process(final int[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n, scale); return n;
        }
        return -1;
    }

    @Override
    public final int process(final int[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n, gain); return n;
        }
        return -1;
    }

    public static void SS(final int[] a, final int[] r, final int n, final double scale) {
        for (int i = 0; i < n; ++i) {
            // Int values are already whole, so each one is copied as it is.
            r[i] = a[i];
        }
    }

    @Override
    public int getInputs() {
        // The single input matches t[0], and the single output in getOutputs matches t[1].
        return 1;
    }

    @Override
    public int getOutputs() {
        return 1;
    }
}
