/*
 * Pulls the imaginary part out of interleaved complex data. Each process overload accepts only
 * mode CS and passes inputs[0] as source and inputs[1] as destination to the CS kernel for its
 * array type. It then returns inSize, while any other mode returns -1, as validate does without
 * touching data. No scaling is applied on any path.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Imag returns the imaginary parts of the complex input array.
 * Complex input arrays consist of pairs of real/imaginary values
 * e.g. [real, imag, real, imag, ...]
 *
 */
public final class Imag extends Operator implements Constants {
    public Imag() {
        super();
    }

    public Imag(int flags) {
        super(flags);
    }

    public Imag(double scale) {
        super(scale);
    }

    public Imag(int flags, double scale) {
        super(flags, scale);
    }

    /**
     * One output element is produced per complex pair, so the output count equals inSize; the data
     * type argument does not change the answer.
     */
    @Override
    public final int validate(char inDataType, int inSize, int mode) {
        switch (mode) {
            case CS:
                return inSize;
            default:
                return -1;
        }
    }

    @Override
    public final int process(double[][] inputs, int inSize, int mode) {
        switch (mode) {
            case CS:
                CS(inputs[0], inputs[1], inSize);
                return inSize;
            default:
                return -1;
        }
    }

    /**
     * The scaling argument is not used; values are copied unscaled, exactly as in the overload
     * above.
     */
    @Override
    public final int process(double[][] inputs, int inSize, int mode, double scaling) {
        switch (mode) {
            case CS:
                CS(inputs[0], inputs[1], inSize);
                return inSize;
            default:
                return -1;
        }
    }

    /**
     * Copies A[2i+1] into Z[i] for i in [0, N), so A needs at least 2N elements and Z at least N.
     * Example: A = [1, 2, 3, 4], N = 2 gives Z = [2, 4]. Passing one array as both A and Z still
     * works, because each read index 2i+1 is greater than every index written before it.
     */
    public final static void CS(double[] A, double[] Z, int N) {
        for (int i = 0, j = 0; i < N; i++, j += 2)
            Z[i] = A[j + 1];
    }

    @Override
    public final int process(float[][] inputs, int inSize, int mode) {
        switch (mode) {
            case CS:
                CS(inputs[0], inputs[1], inSize);
                return inSize;
            default:
                return -1;
        }
    }

    @Override
    public final int process(float[][] inputs, int inSize, int mode, double scaling) {
        switch (mode) {
            case CS:
                CS(inputs[0], inputs[1], inSize);
                return inSize;
            default:
                return -1;
        }
    }

    public final static void CS(float[] A, float[] Z, int N) {
        for (int i = 0, j = 0; i < N; i++, j += 2)
            Z[i] = A[j + 1];
    }

    @Override
    public final int process(int[][] inputs, int inSize, int mode) {
        switch (mode) {
            case CS:
                CS(inputs[0], inputs[1], inSize);
                return inSize;
            default:
                return -1;
        }
    }

    @Override
    public final int process(int[][] inputs, int inSize, int mode, double scaling) {
        switch (mode) {
            case CS:
                CS(inputs[0], inputs[1], inSize);
                return inSize;
            default:
                return -1;
        }
    }

    public final static void CS(int[] A, int[] Z, int N) {
        for (int i = 0, j = 0; i < N; i++, j += 2)
            Z[i] = A[j + 1];
    }

    /**
     * One source array and one destination array, matching the inputs[0] and inputs[1] used by
     * process.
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
