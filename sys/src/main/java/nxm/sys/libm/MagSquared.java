/*
 * Computes squared magnitudes: each sample squared in SS mode, re² + im² per interleaved pair in
 * CS mode, and the sum of three squares per triplet in VS mode. Each process overload dispatches
 * on mode to the static kernel for its array type. It reads inputs[0], writes one value per
 * element into inputs[1], and returns inSize, or -1 for other modes. No path reads scale or the
 * scaling argument.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class MagSquared extends Operator implements Constants {
    public MagSquared() {
        super();
    }

    public MagSquared(int flags) {
        super(flags);
    }

    public MagSquared(double scale) {
        super(scale);
    }

    public MagSquared(int flags, double scale) {
        super(flags, scale);
    }

    /**
     * SS, CS and VS each report one output per input element; other modes report -1.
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
                SS(inputs[0], inputs[1], inSize);
                return inSize;
            case CS:
                CS(inputs[0], inputs[1], inSize);
                return inSize;
            case VS:
                VS(inputs[0], inputs[1], inSize);
                return inSize;
            default:
                return -1;
        }
    }

    /**
     * Overrides the scaled form, but scaling is ignored, so the results match the overload above.
     */
    @Override
    public final int process(double[][] inputs, int inSize, int mode, double scaling) {
        switch (mode) {
            case SS:
                SS(inputs[0], inputs[1], inSize);
                return inSize;
            case CS:
                CS(inputs[0], inputs[1], inSize);
                return inSize;
            case VS:
                VS(inputs[0], inputs[1], inSize);
                return inSize;
            default:
                return -1;
        }
    }

    /**
     * Example: A = [-3, 2] gives Z = [9, 4]; the sign does not survive.
     */
    final static public void SS(double[] A, double[] Z, int N) {
        for (int i = 0; i < N; i++)
            Z[i] = A[i] * A[i];
    }

    /**
     * A needs 2N elements; the pair (3, 4) gives 25. A and Z may be one array, since both reads
     * for Z[i] happen before the write and no later read index falls below i.
     */
    final static public void CS(double[] A, double[] Z, int N) {
        for (int i = 0, j = 0; i < N; i++, j += 2)
            Z[i] = (A[j] * A[j]) + (A[j + 1] * A[j + 1]);
    }

    /**
     * Stride is three; (1, 2, 2) gives 9, the square of its length 3.
     */
    final static public void VS(double[] A, double[] Z, int N) {
        for (int i = 0, j = 0; i < N; i++, j += 3)
            Z[i] =
                    (A[j] * A[j]) + (A[j + 1] * A[j + 1]) + (A[j + 2] * A[j + 2]);
    }

    @Override
    public final int process(float[][] inputs, int inSize, int mode) {
        switch (mode) {
            case SS:
                SS(inputs[0], inputs[1], inSize);
                return inSize;
            case CS:
                CS(inputs[0], inputs[1], inSize);
                return inSize;
            case VS:
                VS(inputs[0], inputs[1], inSize);
                return inSize;
            default:
                return -1;
        }
    }

    @Override
    public final int process(float[][] inputs, int inSize, int mode, double scaling) {
        switch (mode) {
            case SS:
                SS(inputs[0], inputs[1], inSize);
                return inSize;
            case CS:
                CS(inputs[0], inputs[1], inSize);
                return inSize;
            case VS:
                VS(inputs[0], inputs[1], inSize);
                return inSize;
            default:
                return -1;
        }
    }

    final static public void SS(float[] A, float[] Z, int N) {
        for (int i = 0; i < N; i++)
            Z[i] = A[i] * A[i];
    }

    /**
     * Squares and sum stay in float, so components above about 1.8e19 produce infinity.
     */
    final static public void CS(float[] A, float[] Z, int N) {
        for (int i = 0, j = 0; i < N; i++, j += 2)
            Z[i] = (A[j] * A[j]) + (A[j + 1] * A[j + 1]);
    }

    final static public void VS(float[] A, float[] Z, int N) {
        for (int i = 0, j = 0; i < N; i++, j += 3)
            Z[i] =
                    (A[j] * A[j]) + (A[j + 1] * A[j + 1]) + (A[j + 2] * A[j + 2]);
    }

    @Override
    public final int process(int[][] inputs, int inSize, int mode) {
        switch (mode) {
            case SS:
                SS(inputs[0], inputs[1], inSize);
                return inSize;
            case CS:
                CS(inputs[0], inputs[1], inSize);
                return inSize;
            case VS:
                VS(inputs[0], inputs[1], inSize);
                return inSize;
            default:
                return -1;
        }
    }

    @Override
    public final int process(int[][] inputs, int inSize, int mode, double scaling) {
        switch (mode) {
            case SS:
                SS(inputs[0], inputs[1], inSize);
                return inSize;
            case CS:
                CS(inputs[0], inputs[1], inSize);
                return inSize;
            case VS:
                VS(inputs[0], inputs[1], inSize);
                return inSize;
            default:
                return -1;
        }
    }

    /**
     * Products use 32-bit int arithmetic and wrap: any |A[i]| above 46340 has a square beyond
     * Integer.MAX_VALUE.
     */
    final static public void SS(int[] A, int[] Z, int N) {
        for (int i = 0; i < N; i++)
            Z[i] = A[i] * A[i];
    }

    /**
     * The sum can wrap even when each square fits; the pair (40000, 40000) sums to 3.2e9, past
     * Integer.MAX_VALUE.
     */
    final static public void CS(int[] A, int[] Z, int N) {
        for (int i = 0, j = 0; i < N; i++, j += 2)
            Z[i] = (A[j] * A[j]) + (A[j + 1] * A[j + 1]);
    }

    final static public void VS(int[] A, int[] Z, int N) {
        for (int i = 0, j = 0; i < N; i++, j += 3)
            Z[i] =
                    (A[j] * A[j]) + (A[j + 1] * A[j + 1]) + (A[j + 2] * A[j + 2]);
    }

    /**
     * One source and one destination array, matching process.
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
