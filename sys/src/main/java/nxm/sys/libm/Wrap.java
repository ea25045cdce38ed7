package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Phase wrapping: WRAP folds values into one period about zero, UNWRAP (flags bit 0) removes
 * the jumps of a wrapped phase. The scale is half the period; the default is pi (radians).
 *
 * @see Operator
 */
public final class Wrap extends Operator implements Constants
{
    public Wrap() {
        // Flags 0 selects wrapping, and pi as the scale makes the period 2*pi.
        super(0, Math.PI);
    }

    public Wrap(final int flags, final double scale) {
        super(flags, scale);
    }

    /**
     * Accepts the modes that process dispatches on: it returns n for those and -1 for any other.
     */
    @Override
    public final int validate(final char type, final int n, final int mode) {
        // Only mode 0x11 is handled, matching the process methods; any other mode gives -1 there
        // too.
        switch (mode) {
            case 0x11: return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n, scale, flags); return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            // gain takes the place of the scale field as the half period; flags still comes from
            // the operator.
            case 0x11: SS(t[0], t[1], n, gain, flags); return n;
        }
        return -1;
    }

    /**
     * With bit 0 of flags clear, wraps each value into -scale..scale (scale is half a period, e.g.
     * pi for radians). With it set, unwraps: each value moves by whole periods (2*scale) so that it
     * lies within half a period of the value before it, which removes the jumps of a wrapped
     * phase.
     */
    public static void SS(final double[] a, final double[] r, final int n, final double scale, final int flags) {
        final double period = 2*scale;
        // A zero or negative scale gives no period to fold by, so values pass through unchanged;
        // the copy is skipped when r is a.
        if (period <= 0) {
            if (a != r) System.arraycopy(a, 0, r, 0, n);
            return;
        }
        if ((flags & 1) == 0) {
            for (int i = 0; i < n; ++i) {
                final double x = a[i];
                // Results fall from -scale up to but not including scale. With a scale of pi, 4
                // gives 4 - 2*pi, about -2.28.
                r[i] = (x - period*Math.floor((x + scale)/period));
            }
        } else {
            double offset = 0;
            // Seeding last with a[0] makes the first output equal a[0]; an n of 0 writes nothing
            // and reads no a[0].
            double last = (n > 0) ? a[0] : 0;
            for (int i = 0; i < n; ++i) {
                final double x = a[i];
                // last keeps the raw input, so each step is measured between inputs, and offset
                // carries every earlier correction forward. With a scale of pi and input {3, -3},
                // -6/(2*pi) rounds to -1, so r[1] is -3 + 2*pi, about 3.28. A step of exactly half
                // a period rounds to the even count.
                if (i > 0) offset -= period*Math.rint((x - last)/period);
                last = x;
                r[i] = (x + offset);
            }
        }
    }

    @Override
    public final int process(final float[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n, scale, flags); return n;
        }
        return -1;
    }

    @Override
    public final int process(final float[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n, gain, flags); return n;
        }
        return -1;
    }

    /**
     * With bit 0 of flags clear, wraps each value into -scale..scale (scale is half a period, e.g.
     * pi for radians). With it set, unwraps: each value moves by whole periods (2*scale) so that it
     * lies within half a period of the value before it, which removes the jumps of a wrapped
     * phase.
     */
    public static void SS(final float[] a, final float[] r, final int n, final double scale, final int flags) {
        final double period = 2*scale;
        if (period <= 0) {
            if (a != r) System.arraycopy(a, 0, r, 0, n);
            return;
        }
        if ((flags & 1) == 0) {
            for (int i = 0; i < n; ++i) {
                final double x = a[i];
                r[i] = (float)(x - period*Math.floor((x + scale)/period));
            }
        } else {
            double offset = 0;
            double last = (n > 0) ? a[0] : 0;
            for (int i = 0; i < n; ++i) {
                final double x = a[i];
                if (i > 0) offset -= period*Math.rint((x - last)/period);
                last = x;
                r[i] = (float)(x + offset);
            }
        }
    }

    @Override
    public final int process(final int[][] t, final int n, final int mode) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n, scale, flags); return n;
        }
        return -1;
    }

    @Override
    public final int process(final int[][] t, final int n, final int mode, final double gain) {
        switch (mode) {
            case 0x11: SS(t[0], t[1], n, gain, flags); return n;
        }
        return -1;
    }

    /**
     * With bit 0 of flags clear, wraps each value into -scale..scale (scale is half a period, e.g.
     * pi for radians). With it set, unwraps: each value moves by whole periods (2*scale) so that it
     * lies within half a period of the value before it, which removes the jumps of a wrapped
     * phase.
     */
    public static void SS(final int[] a, final int[] r, final int n, final double scale, final int flags) {
        final double period = 2*scale;
        if (period <= 0) {
            if (a != r) System.arraycopy(a, 0, r, 0, n);
            return;
        }
        if ((flags & 1) == 0) {
            for (int i = 0; i < n; ++i) {
                final double x = a[i];
                // The cast truncates toward zero: with a scale of pi, 4 gives about -2.28, which
                // is stored as -2.
                r[i] = (int)(x - period*Math.floor((x + scale)/period));
            }
        } else {
            double offset = 0;
            double last = (n > 0) ? a[0] : 0;
            for (int i = 0; i < n; ++i) {
                final double x = a[i];
                if (i > 0) offset -= period*Math.rint((x - last)/period);
                last = x;
                r[i] = (int)(x + offset);
            }
        }
    }

    @Override
    public int getInputs() {
        // One input and one output: process reads t[0] and writes t[1]. These may be the same
        // array, since each a[i] is read before r[i] is written.
        return 1;
    }

    @Override
    public int getOutputs() {
        return 1;
    }
}
