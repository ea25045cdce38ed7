/*
 * Static numeric helpers. The polynomial routines form a chain: leastSquaresFit builds normal
 * equations over positions scaled to x = j/ndata and solves them with solveByGaussianElimination.
 * leastSquaresEval turns those coefficients back into samples on the same scale. deNormalizeCoef
 * rewrites the coefficients for an absolute axis using binomial coefficients from
 * getPascalsTriangle. The only shared state is the logarithm table built once at class
 * initialization and read by fastLog2.
 */
package nxm.sys.libm;

public class MMath {

    @Deprecated
    public MMath() {
        super();
    }

    /**
     * Returns the smallest power of two at least arg by repeated doubling, starting from 32768 for
     * larger args; e.g. 5 gives 8 and 8 gives 8. Args at or below 1 give 1, and args of 2^30 or
     * more give 0.
     */
    public static int power2GE(int arg) {
        if (arg <= 1)
            return 1;
        else if (arg < (1 << 15)) {
            int value;
            for (value = 2; value < arg; value += value) {
                ;
            }
            return value;
        } else if (arg < (1 << 30)) {
            int value;
            for (value = 1 << 15; value < arg; value += value) {
                ;
            }
            return value;
        } else
            return 0;
    }

    /**
     * Applies the same rounding to doubles with no upper limit; fractional args round up too, so
     * 5.5 gives 8.
     */
    public static double power2GE(double arg) {
        if (arg <= 1.) {
            return 1.;
        } else if (arg < (1 << 15)) {
            double value;
            for (value = 2.; value < arg; value += value) {
                ;
            }
            return value;
        } else {
            double value;
            for (value = 1 << 15; value < arg; value += value) {
                ;
            }
            return value;
        }
    }

    // least squares polynomial fit, solved by Gaussian elimination with partial pivoting
    public static int leastSquaresFit(double[] b, int order, double[] data, int ndata, int n1, int n2) {
        // Fits b[0..order] to data[j] at x = j/ndata for j in [n1, n2), with a[i1][l] summing
        // x^(i1+l) and b[i1] summing data[j]*x^i1. b needs order+1 entries. Example: order 1,
        // ndata 4, data [0, 1, 2, 3] over [0, 4) gives b = [0, 4].
        int ncoef = order + 1;
        double dx = 1. / ((double) ndata);
        double[] xstor = new double[2 * ncoef];
        double[] a = new double[ncoef * ncoef];
        for (int i = 0; i < ncoef; i++) b[i] = 0.;
        for (int j = n1; j < n2; j++) {
            double x = ((double) j) * dx;
            double xx = 1.0;
            for (int i = 0; i < 2 * ncoef; i++) {
                xstor[i] = xx;
                xx *= x;
            }
            for (int i1 = 0; i1 < ncoef; i1++) {
                b[i1] += data[j] * xstor[i1];
                for (int l = 0; l < ncoef; l++) a[i1 * ncoef + l] += xstor[i1 + l];
            }
        }
        // With a tolerance of 0 the solver's pivot test cannot trigger, so this returns 0 and the
        // coefficients are left in b.
        return solveByGaussianElimination(a, b, ncoef, 0.0);
    }

    /**
     * Overwrites data[0..ndata) with polynomial b evaluated at x = j/ndata; b = [0, 4], order 1,
     * ndata 4 gives [0, 1, 2, 3]. Always returns 0.
     */
    public static int leastSquaresEval(double[] b, int order, double[] data, int ndata) {
        double dx = 1. / ((double) ndata);
        for (int j = 0; j < ndata; j++) {
            double x = ((double) j) * dx;
            double value = b[0];
            double xx = x;
            for (int i = 1; i <= order; i++) {
                value += xx * b[i];
                xx *= x;
            }
            data[j] = value;
        }
        return 0;
    }

    // de-normalize
    public static void deNormalizeCoef(double[] b, int order, double xstart, double xdelta, int ndata) {
        // Converts b from u = (X - xstart)/(xdelta*ndata) to X: new b[i] is xd^i times the sum
        // over j >= i of C(j,i)*b[j]*xs^(j-i). Ascending i is needed because b[i] is replaced only
        // after the higher entries it reads. Example: b = [0, 4], xstart 10, xdelta 0.5, ndata 4
        // gives b = [-20, 2].
        int ncoef = order + 1;
        double xdd = 1.0;
        int[] pt = getPascalsTriangle(ncoef);
        double xd = 1. / (xdelta * ((double) ndata));
        double xs = -xstart * xd;
        for (int i = 0; i < ncoef; i++) {
            double d = 0.;
            for (int j = order; j > i; j--) d = (d + pt[j + i * ncoef] * b[j]) * xs;
            b[i] = (d + b[i]) * xdd;
            xdd *= xd;
        }
    }

    /**
     * Fills pt[n + k*ncoef] = C(n, k) for k <= n using C(n,k) = C(n-1,k) + C(n-1,k-1); entries
     * with k > n stay 0.
     */
    public static int[] getPascalsTriangle(int ncoef) {
        int[] pt = new int[ncoef * ncoef];
        for (int i = 0; i < ncoef; i++) {
            pt[i] = 1;
            for (int j = 1; j < i; j++) pt[i + j * ncoef] =
                    pt[i - 1 + j * ncoef] + pt[i - 1 + (j - 1) * ncoef];
            pt[i + i * ncoef] = 1;
        }
        return pt;
    }

    /**
     * Solves a x = b in place with a stored as a[row + col*ncoef]; the solution replaces b and a
     * is overwritten. Each column's largest entry at or below the diagonal is swapped into place
     * and its row scaled to a unit pivot. Lower rows are then eliminated, and back substitution
     * follows. Returns 1 if a pivot is below tolr, else 0.
     */
    public static int solveByGaussianElimination(double[] a, double[] b, int ncoef, double tolr) {
        int imax = 0;
        if (ncoef < 1) return 0;
        for (int j = 0; j < ncoef; j++) {
            double bigA = 0.0;
            double aij;
            for (int i = j; i < ncoef; i++) {
                aij = a[i + j * ncoef];
                if (java.lang.Math.abs(aij) > java.lang.Math.abs(bigA)) {
                    bigA = aij;
                    imax = i;
                }
            }
            if (java.lang.Math.abs(bigA) < tolr) return 1;
            for (int i = j; i < ncoef; i++) {
                int ji = j + i * ncoef;
                int imaxi = imax + i * ncoef;
                double temp = a[imaxi];
                a[imaxi] = a[ji];
                a[ji] = temp / bigA;
            }
            double temp;
            temp = b[imax];
            b[imax] = b[j];
            b[j] = temp / bigA;
            for (int i = j + 1; i < ncoef; i++) {
                temp = a[i + j * ncoef];
                int pos1 = i + (j + 1) * ncoef;
                int pos2 = j + (j + 1) * ncoef;
                for (int k = j + 1; k < ncoef; k++) {
                    a[pos1] -= temp * a[pos2];
                    pos1 += ncoef;
                    pos2 += ncoef;
                }
                b[i] -= temp * b[j];
            }
        }
        for (int i = ncoef - 2; i >= 0; i--) {
            for (int j = ncoef - 1; j > i; j--) b[i] -= a[i + j * ncoef] * b[j];
        }
        return 0;
    }

    /**
     * The result takes the sign of b: (-7, 3) gives -1 from %, then 2, while (7, -3) gives 1, then
     * -2.
     */
    public static double ModuloFloor(double a, double b) {
        double r = a % b;
        return (r * b < 0.) ? (r + b) : r;
    }

    /**
     * A negative remainder gets |b| added: ModuloEuclid(-7, -3) = 2.
     */
    public static double ModuloEuclid(double a, double b) {
        double r = a % b;
        return (r < 0.) ? (r + Math.abs(b)) : r;
    }

    /* Fast approximate logarithm: the exponent bits give the integer part of log2,
       the top mantissa bits index a precomputed table for the fractional part.
       The natural log is log2(x) / log2(e). */

	private static final int LOG_BITS = 14;
    private static final int LOG_SHIFT = 10;
	
    /**
     * Must be initialized before LOG2_E, whose initializer calls fastLog2 and reads this table.
     */
    private static final float[] LOG_TABLE = bldLogTable();

    private static final float[] bldLogTable() {
        float[] logs = new float[1<<LOG_BITS];
        double log2 = Math.log(2.0);
        for(int i=1; i<logs.length; ++i) {
            // 0x40000000 is the float 2.0, so OR-ing i<<10 into its mantissa gives 2*(1 + i/2^13);
            // subtracting 1 from its log2 leaves log2(1 + i/2^13).
            int bits = ((i<<LOG_SHIFT) | 0x40000000);
            float val = Float.intBitsToFloat(bits);
            logs[i] = (float) (Math.log(val)/log2 - 1);
        }
        return logs;
    }

    private static final float LOG2_E = fastLog2(2.71828183f);

    public static final float fastLog(float x) {
        return fastLog2(x)/LOG2_E;
    }

    /**
     * Adds the unbiased exponent to the table entry for the top 13 mantissa bits. Example: 3.0 has
     * exponent 1 and index 4096, giving 1 + log2 1.5, about 1.585. Zero, negatives and NaN give
     * NaN.
     */
    public static final float fastLog2(float x) {
        if(x<=0 || Float.isNaN(x)) return Float.NaN;
        int val = Float.floatToRawIntBits(x);
        int man = (val & 0x7fffff);
        int exp = ((val>>23)&255)-127;
        return exp + LOG_TABLE[man >>> LOG_SHIFT];
    }
} // class
