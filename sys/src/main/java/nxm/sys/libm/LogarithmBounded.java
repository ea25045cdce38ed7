/*
 * Each process overload routes by mode to the static kernel for its array type, reading inputs[0]
 * and writing one value per element into inputs[1]. It returns inSize, or -1 for modes other than
 * SS, CS and VS. The forms without a scaling argument use scale as the multiplier, and the others
 * use their argument. The kernels keep no state and take every operand as a parameter, so they can
 * be called directly on arrays.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * LogarithmBounded: scaled natural logarithm of |x| (SS), of the squared magnitude
 * of complex pairs (CS) or of the squared magnitude of 3-vectors (VS).
 * The argument is bounded below by 1.e-12 to avoid log(0) = -inf.
 */
public final class LogarithmBounded extends Operator implements Constants {
    public LogarithmBounded() {
        super();
    }

    public LogarithmBounded(int flags) {
        super(flags);
    }

    public LogarithmBounded(double scaling) {
        super(scaling);
    }

    public LogarithmBounded(int flags, double scaling) {
        super(flags, scaling);
    }

    /**
     * Each of the three modes produces one output per input element; any other mode gives -1.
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
     * Any |A[i]| at or below 1e-12, zero included, maps to ln(1e-12), about -27.63, times scaling.
     * Example: A[i] = -1000 with scaling 1 gives ln 1000, about 6.91.
     */
    final static public void SS(double[] A, double[] Z, int N, double scaling) {
        for (int i = 0; i < N; i++)
            Z[i] = scaling * Math.log(Math.max(1.e-12, Math.abs(A[i])));
    }

    /**
     * The floor applies to the squared magnitude, not the magnitude. A pair whose magnitude is
     * under 1e-6 already hits the floor, since its square is under 1e-12.
     */
    final static public void CS(double[] A, double[] Z, int N, double scaling) {
        for (int i = 0, j = 0; i < N; i++, j += 2)
            Z[i] = scaling * Math.log(Math.max(1.e-12, (A[j] * A[j]) + (A[j + 1] * A[j + 1])));
    }

    /**
     * Sums three squares per output and reads A in steps of three, so A needs 3N elements.
     */
    final static public void VS(double[] A, double[] Z, int N, double scaling) {
        for (int i = 0, j = 0; i < N; i++, j += 3)
            Z[i] = scaling * Math.log(Math.max(1.e-12, (A[j] * A[j]) + (A[j + 1] * A[j + 1]) + (A[j + 2] * A[j + 2])));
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

    /**
     * Gives the same result as the double kernel, written with explicit branches. Each sample is
     * widened to double, made non-negative, raised to 1e-12 if smaller, and the log is narrowed to
     * float on store.
     */
    final static public void SS(float[] A, float[] Z, int N, double scaling) {
        for (int i = 0; i < N; i++) {
            double a = A[i];
            if (a < 0.0) a = -a;
            if (a < 1.e-12) a = 1.e-12;
            Z[i] = (float) (scaling * Math.log(a));
        }
    }

    /**
     * The squares are computed in float; Math.max widens their sum to double before comparing it
     * with the floor.
     */
    final static public void CS(float[] A, float[] Z, int N, double scaling) {
        for (int i = 0, j = 0; i < N; i++, j += 2)
            Z[i] = (float) (scaling * Math.log(Math.max(1.e-12, (A[j] * A[j]) + (A[j + 1] * A[j + 1]))));
    }

    final static public void VS(float[] A, float[] Z, int N, double scaling) {
        for (int i = 0, j = 0; i < N; i++, j += 3)
            Z[i] = (float) (scaling * Math.log(Math.max(1.e-12, (A[j] * A[j]) + (A[j + 1] * A[j + 1]) + (A[j + 2] * A[j + 2]))));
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
     * Math.max widens the int absolute value to double. With scaling 1, an input of 0 gives
     * ln(1e-12), about -27.63, which truncates to -27, while an input of 1 gives ln 1 = 0.
     */
    final static public void SS(int[] A, int[] Z, int N, double scaling) {
        for (int i = 0; i < N; i++)
            Z[i] = (int) (scaling * Math.log(Math.max(1.e-12, Math.abs(A[i]))));
    }

    /**
     * Components are widened to double before squaring so large ints do not wrap. The pair (3, 4)
     * with scaling 2 gives 2 * ln 25, about 6.44, stored as 6 after truncation toward zero.
     */
    final static public void CS(int[] A, int[] Z, int N, double scaling) {
        for (int i = 0, j = 0; i < N; i++, j += 2)
            Z[i] = (int) (scaling * Math.log(Math.max(1.e-12, ((double) A[j] * A[j]) + ((double) A[j + 1] * A[j + 1]))));
    }

    final static public void VS(int[] A, int[] Z, int N, double scaling) {
        for (int i = 0, j = 0; i < N; i++, j += 3)
            Z[i] = (int) (scaling * Math.log(Math.max(1.e-12, ((double) A[j] * A[j]) + ((double) A[j + 1] * A[j + 1]) + ((double) A[j + 2] * A[j + 2]))));
    }

    /**
     * One source and one destination array, as used by process.
     */
    @Override
    public int getInputs() {
        return 1;
    }

    @Override
    public int getOutputs() {
        return 1;
    }

} // class
