/*
 * Each process overload dispatches on mode to the kernel for its array type, reading inputs[0] and
 * writing one result per element into inputs[1]. It returns inSize, or -1 for any mode other than
 * SS, CS and VS. The forms without a scaling argument pass scale as the multiplier, and the others
 * pass their argument. Since CS and VS take the log of a squared magnitude, a scaling of 0.5 turns
 * their result into the log of the magnitude itself.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Logarithm: scaled natural logarithm of |x| (SS), of the squared magnitude
 * of complex pairs (CS) or of the squared magnitude of 3-vectors (VS).
 * A tiny tolerance is added to avoid log(0) = -inf.
 */
public final class Logarithm extends Operator implements Constants {
    public Logarithm() {
        super();
    }

    public Logarithm(int flags) {
        super(flags);
    }

    public Logarithm(double scaling) {
        super(scaling);
    }

    public Logarithm(int flags, double scaling) {
        super(flags, scaling);
    }

    /**
     * All three modes give one output per input element regardless of element type; any other mode
     * gives -1.
     */
    @Override
    public final int validate(char inDataType, int inSize, int mode) {
        switch (mode) {
            case SS:
                return inSize;
            case CS:
                return inSize;
            case VS:
                return inSize;
            default:
                return -1;
        }
    }

    /**
     * Added to every log argument in the double kernels. Double.MIN_VALUE is the smallest positive
     * double, so a zero argument gives ln(4.9e-324), roughly -744.4, times the scaling. Any
     * nonzero value is left practically unchanged.
     */
    static final double eps$double = Double.MIN_VALUE;
    /**
     * The float and int kernels use the larger Float.MIN_VALUE, so their zero-input result is
     * about ln(1.4e-45), roughly -103.3, before scaling.
     */
    static final double eps$float  = Float.MIN_VALUE;
    static final double eps$int    = Float.MIN_VALUE;

    @Override
    public final int process(double[][] inputs, int inSize, int mode) {
        switch (mode) {
            case SS:
                SS(inputs[0], inputs[1], inSize, scale);
                return inSize;
            case CS:
                CS(inputs[0], inputs[1], inSize, scale);
                return inSize;
            case VS:
                VS(inputs[0], inputs[1], inSize, scale);
                return inSize;
            default:
                return -1;
        }
    }

    @Override
    public final int process(double[][] inputs, int inSize, int mode, double scaling) {
        switch (mode) {
            case SS:
                SS(inputs[0], inputs[1], inSize, scaling);
                return inSize;
            case CS:
                CS(inputs[0], inputs[1], inSize, scaling);
                return inSize;
            case VS:
                VS(inputs[0], inputs[1], inSize, scaling);
                return inSize;
            default:
                return -1;
        }
    }

    /**
     * Example: A[i] = 100 with scaling 10 gives 10 * ln 100, about 46.05; A[i] = -100 gives the
     * same because the absolute value is taken first.
     */
    public final void SS(double[] A, double[] Z, int N, double scaling) {
        for (int i = 0; i < N; i++)
            Z[i] = scaling * java.lang.Math.log(java.lang.Math.abs(A[i]) + eps$double);
    }

    /**
     * Reads A in pairs at 2i and 2i+1, so A needs 2N elements; the pair (3, 4) gives ln(9 + 16) =
     * ln 25, about 3.219, times scaling.
     */
    public final void CS(double[] A, double[] Z, int N, double scaling) {
        for (int i = 0, j = 0; i < N; i++, j += 2)
            Z[i] = scaling * java.lang.Math.log((A[j] * A[j]) + (A[j + 1] * A[j + 1]) + eps$double);
    }

    /**
     * Same as CS but with stride three, so A needs 3N elements and each output uses the sum of
     * three squares.
     */
    public final void VS(double[] A, double[] Z, int N, double scaling) {
        for (int i = 0, j = 0; i < N; i++, j += 3)
            Z[i] = scaling * java.lang.Math.log((A[j] * A[j]) + (A[j + 1] * A[j + 1]) + (A[j + 2] * A[j + 2]) + eps$double);
    }

    @Override
    public final int process(float[][] inputs, int inSize, int mode) {
        switch (mode) {
            case SS:
                SS(inputs[0], inputs[1], inSize, scale);
                return inSize;
            case CS:
                CS(inputs[0], inputs[1], inSize, scale);
                return inSize;
            case VS:
                VS(inputs[0], inputs[1], inSize, scale);
                return inSize;
            default:
                return -1;
        }
    }

    @Override
    public final int process(float[][] inputs, int inSize, int mode, double scaling) {
        switch (mode) {
            case SS:
                SS(inputs[0], inputs[1], inSize, scaling);
                return inSize;
            case CS:
                CS(inputs[0], inputs[1], inSize, scaling);
                return inSize;
            case VS:
                VS(inputs[0], inputs[1], inSize, scaling);
                return inSize;
            default:
                return -1;
        }
    }

    public final void SS(float[] A, float[] Z, int N, double scaling) {
        for (int i = 0; i < N; i++)
            Z[i] = (float) (scaling * java.lang.Math.log(java.lang.Math.abs(A[i]) + eps$float));
    }

    /**
     * The squares are formed in float, widened to double for the log, and the result is rounded
     * back to float on store.
     */
    public final void CS(float[] A, float[] Z, int N, double scaling) {
        for (int i = 0, j = 0; i < N; i++, j += 2)
            Z[i] = (float) (scaling * java.lang.Math.log((A[j] * A[j]) + (A[j + 1] * A[j + 1]) + eps$float));
    }

    public final void VS(float[] A, float[] Z, int N, double scaling) {
        for (int i = 0, j = 0; i < N; i++, j += 3)
            Z[i] = (float) (scaling * java.lang.Math.log((A[j] * A[j]) + (A[j + 1] * A[j + 1]) + (A[j + 2] * A[j + 2]) + eps$float));
    }

    @Override
    public final int process(int[][] inputs, int inSize, int mode) {
        switch (mode) {
            case SS:
                SS(inputs[0], inputs[1], inSize, scale);
                return inSize;
            case CS:
                CS(inputs[0], inputs[1], inSize, scale);
                return inSize;
            case VS:
                VS(inputs[0], inputs[1], inSize, scale);
                return inSize;
            default:
                return -1;
        }
    }

    @Override
    public final int process(int[][] inputs, int inSize, int mode, double scaling) {
        switch (mode) {
            case SS:
                SS(inputs[0], inputs[1], inSize, scaling);
                return inSize;
            case CS:
                CS(inputs[0], inputs[1], inSize, scaling);
                return inSize;
            case VS:
                VS(inputs[0], inputs[1], inSize, scaling);
                return inSize;
            default:
                return -1;
        }
    }

    /**
     * The int cast truncates toward zero: with scaling 1, A[i] = 0 gives about -103.3 and stores
     * -103.
     */
    public final void SS(int[] A, int[] Z, int N, double scaling) {
        for (int i = 0; i < N; i++)
            Z[i] = (int) (scaling * java.lang.Math.log(java.lang.Math.abs(A[i]) + eps$int));
    }

    /**
     * Each component is widened to double before squaring, so large int components do not wrap in
     * 32-bit arithmetic. The pair (3, 4) with scaling 1 gives 3.219, which truncates to 3.
     */
    public final void CS(int[] A, int[] Z, int N, double scaling) {
        for (int i = 0, j = 0; i < N; i++, j += 2)
            Z[i] = (int) (scaling * java.lang.Math.log(((double) A[j] * A[j]) + ((double) A[j + 1] * A[j + 1]) + eps$int));
    }

    public final void VS(int[] A, int[] Z, int N, double scaling) {
        for (int i = 0, j = 0; i < N; i++, j += 3)
            Z[i] = (int) (scaling * java.lang.Math.log(((double) A[j] * A[j]) + ((double) A[j + 1] * A[j + 1]) + ((double) A[j + 2] * A[j + 2]) + eps$int));
    }

    @Override
    public int getInputs() {
        return 1;
    }

    @Override
    public int getOutputs() {
        return 1;
    }

} // class
