/*
 * Picks, element by element, between two candidate arrays according to a third array and writes
 * the picks to a fourth. Where the control value is greater than zero the first candidate is
 * taken, otherwise the second. Only the SSSS mode is accepted; other modes return -1 and write
 * nothing, and the scale argument is ignored. process passes x[0] and x[1] as the candidates, x[2]
 * as the control and x[3] as the output, matching the three inputs and one output reported. Any of
 * the three input arrays may hold a single value, which is then reused for every element.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Select extends Operator implements Constants
{

    public Select(final int flags) {
        super(flags);
    }

    public Select(final double scale) {
        super(scale);
    }

    public Select(final int flags, final double scale) {
        super(flags, scale);
    }

    public Select() {}

    @Override
    public final int validate(final char type, final int n, final int mode) {
        switch (mode) {
            case SSSS: return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] x, final int n, final int mode) {
        switch (mode) {
            case SSSS: SSSS(x[0], x[1], x[2], x[3], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final double[][] x, final int n, final int mode, final double scale) {
        switch (mode) {
            case SSSS: SSSS(x[0], x[1], x[2], x[3], n); return n;
        }
        return -1;
    }

    /**
     * The branches are tried in order, and each handles one mix of length-1 arrays, so the loops
     * need no per-element length checks except in the first branch. Any array whose length is not
     * 1 must hold at least n values. Example: a={5}, b={1,2,3}, c={0,1,-1}, n=3 falls to the
     * a.length == 1 branch and gives d={1,5,3}, since zero and negative controls pick b.
     */
    public static final void SSSS(final double[] a, final double[] b, final double[] c, final double[] d, final int n) {
        if (c.length == 1 && b.length == 1) {
            for (int i=0; i<n; i+=1) {
                // This branch is also reached when a holds a single value, so a's index is chosen
                // inline for each element.
                d[i] = c[0] > 0 ? a[a.length == 1 ? 0 : i] : b[0];
            }
        } else if (c.length == 1 && a.length == 1) {
            for (int i=0; i<n; i+=1) {
                d[i] = c[0] > 0 ? a[0] : b[i];
            }
        } else if (c.length == 1) {
            // Reached only when neither a nor b holds a single value, so both are indexed per
            // element.
            for (int i=0; i<n; i+=1) {
                d[i] = c[0] > 0 ? a[i] : b[i];
            }
        } else if (b.length == 1 && a.length == 1) {
            // From here on c holds more than one value, so each element tests its own control
            // value.
            for (int i=0; i<n; i+=1) {
                d[i] = c[i] > 0 ? a[0] : b[0];
            }
        } else if (b.length == 1) {
            for (int i=0; i<n; i+=1) {
                d[i] = c[i] > 0 ? a[i] : b[0];
            }
        } else if (a.length == 1) {
            for (int i=0; i<n; i+=1) {
                d[i] = c[i] > 0 ? a[0] : b[i];
            }
        } else {
            for (int i=0; i<n; i+=1) {
                // With double or float controls, NaN fails the > 0 test and therefore selects b.
                d[i] = c[i] > 0 ? a[i] : b[i];
            }
        }
    }

    @Override
    public final int process(final float[][] x, final int n, final int mode) {
        switch (mode) {
            case SSSS: SSSS(x[0], x[1], x[2], x[3], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final float[][] x, final int n, final int mode, final double scale) {
        switch (mode) {
            case SSSS: SSSS(x[0], x[1], x[2], x[3], n); return n;
        }
        return -1;
    }

    public static final void SSSS(final float[] a, final float[] b, final float[] c, final float[] d, final int n) {
        if (c.length == 1 && b.length == 1) {
            for (int i=0; i<n; i+=1) {
                d[i] = c[0] > 0 ? a[a.length == 1 ? 0 : i] : b[0];
            }
        } else if (c.length == 1 && a.length == 1) {
            for (int i=0; i<n; i+=1) {
                d[i] = c[0] > 0 ? a[0] : b[i];
            }
        } else if (c.length == 1) {
            for (int i=0; i<n; i+=1) {
                d[i] = c[0] > 0 ? a[i] : b[i];
            }
        } else if (b.length == 1 && a.length == 1) {
            for (int i=0; i<n; i+=1) {
                d[i] = c[i] > 0 ? a[0] : b[0];
            }
        } else if (b.length == 1) {
            for (int i=0; i<n; i+=1) {
                d[i] = c[i] > 0 ? a[i] : b[0];
            }
        } else if (a.length == 1) {
            for (int i=0; i<n; i+=1) {
                d[i] = c[i] > 0 ? a[0] : b[i];
            }
        } else {
            for (int i=0; i<n; i+=1) {
                d[i] = c[i] > 0 ? a[i] : b[i];
            }
        }
    }

    @Override
    public final int process(final int[][] x, final int n, final int mode) {
        switch (mode) {
            case SSSS: SSSS(x[0], x[1], x[2], x[3], n); return n;
        }
        return -1;
    }

    @Override
    public final int process(final int[][] x, final int n, final int mode, final double scale) {
        switch (mode) {
            case SSSS: SSSS(x[0], x[1], x[2], x[3], n); return n;
        }
        return -1;
    }

    public static final void SSSS(final int[] a, final int[] b, final int[] c, final int[] d, final int n) {
        if (c.length == 1 && b.length == 1) {
            for (int i=0; i<n; i+=1) {
                d[i] = c[0] > 0 ? a[a.length == 1 ? 0 : i] : b[0];
            }
        } else if (c.length == 1 && a.length == 1) {
            for (int i=0; i<n; i+=1) {
                d[i] = c[0] > 0 ? a[0] : b[i];
            }
        } else if (c.length == 1) {
            for (int i=0; i<n; i+=1) {
                d[i] = c[0] > 0 ? a[i] : b[i];
            }
        } else if (b.length == 1 && a.length == 1) {
            for (int i=0; i<n; i+=1) {
                d[i] = c[i] > 0 ? a[0] : b[0];
            }
        } else if (b.length == 1) {
            for (int i=0; i<n; i+=1) {
                d[i] = c[i] > 0 ? a[i] : b[0];
            }
        } else if (a.length == 1) {
            for (int i=0; i<n; i+=1) {
                d[i] = c[i] > 0 ? a[0] : b[i];
            }
        } else {
            for (int i=0; i<n; i+=1) {
                d[i] = c[i] > 0 ? a[i] : b[i];
            }
        }
    }

    @Override
    public int getInputs() {
        return 3;
    }
    
    @Override
    public int getOutputs() {
        return 1;
    }

}
