/*
 * Computes the remainder of one input array divided by another into a third with Java's %
 * operator, for double, float and int data. Each process overload takes dptr[0] as dividends,
 * dptr[1] as divisors and dptr[2] as output. It accepts only mode SSS and returns rows, or -1 for
 * any other mode, as validate also reports. Either input may be a one-element array that is paired
 * with every row of the other.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/** "Modulo" operator: two inputs, one output. */
public final class Modulo extends Operator implements Constants {

	public Modulo() 		  { }
	public Modulo(int flags)    { super(flags); }
	public Modulo(double scale) { super(scale); }
	public Modulo(int flags, double scale) { super(flags, scale); }

	@Override
	public final int validate (final char type, final int rows, final int mode) {
		switch (mode) {
			case SSS:
				return rows;
			default:
				return -1;
		}
	}

	@Override
	public final int process (final double [][] dptr, final int rows, final int mode) {
		switch (mode) {
			case SSS: SSS(dptr[0], dptr[1], dptr[2], rows);
				break;
			default: return -1;
		}
		return rows;
	}

	@Override
	public final int process (final double [][] dptr, final int rows, final int mode, final double level) {
		switch (mode) {
			case SSS: SSS(dptr[0], dptr[1], dptr[2], rows);
				break;
			default: return -1;
		}
		return rows;
	}

	/** SSS(double [] aptr, double [] bptr, double [] cptr, int rows): processes a % b */
	public static final void SSS (final double [] aptr, final double [] bptr, final double [] cptr, final int rows) {
		// A one-element bptr is checked first, so when both inputs have length one, aptr is
		// indexed by row and rows must not exceed 1. E.g. aptr {7, -7, 8} with bptr {3} gives {1,
		// -1, 2}.
		if (bptr.length == 1) {
			for (int row = 0; row < rows; row++) {
				// Java % keeps the sign of the dividend, so -7 % 3 is -1 and 7 % -3 is 1; a zero
				// divisor gives NaN for double and float input.
				cptr[row] = aptr[row] % bptr[0];
			}
		} else if (aptr.length == 1) {
			for (int row = 0; row < rows; row++) {
				cptr[row] = aptr[0] % bptr[row];
			}
		} else {
			for (int row = 0; row < rows; row++) {
				cptr[row] = aptr[row] % bptr[row];
			}
		}
	}

	@Override
	public final int process (final float [][] dptr, final int rows, final int mode) {
		switch (mode) {
			case SSS: SSS(dptr[0], dptr[1], dptr[2], rows);
				break;
			default: return -1;
		}
		return rows;
	}

	@Override
	public final int process (final float [][] dptr, final int rows, final int mode, final double level) {
		switch (mode) {
			case SSS: SSS(dptr[0], dptr[1], dptr[2], rows);
				break;
			default: return -1;
		}
		return rows;
	}

	/** SSS(float [] aptr, float [] bptr, float [] cptr, int rows): processes a % b */
	public static final void SSS (final float [] aptr, final float [] bptr, final float [] cptr, final int rows) {
		if (bptr.length == 1) {
			for (int row = 0; row < rows; row++) {
				cptr[row] = aptr[row] % bptr[0];
			}
		} else if (aptr.length == 1) {
			for (int row = 0; row < rows; row++) {
				cptr[row] = aptr[0] % bptr[row];
			}
		} else {
			for (int row = 0; row < rows; row++) {
				cptr[row] = aptr[row] % bptr[row];
			}
		}
	}

	@Override
	public final int process (final int [][] dptr, final int rows, final int mode) {
		switch (mode) {
			case SSS: SSS(dptr[0], dptr[1], dptr[2], rows);
				break;
			default: return -1;
		}
		return rows;
	}

	@Override
	public final int process (final int [][] dptr, final int rows, final int mode, final double level) {
		switch (mode) {
			case SSS: SSS(dptr[0], dptr[1], dptr[2], rows);
				break;
			default: return -1;
		}
		return rows;
	}

	/** SSS(int [] aptr, int [] bptr, int [] cptr, int rows): processes a % b */
	public static final void SSS (final int [] aptr, final int [] bptr, final int [] cptr, final int rows) {
		if (bptr.length == 1) {
			for (int row = 0; row < rows; row++) {
				// For int, a zero divisor throws ArithmeticException, while Integer.MIN_VALUE % -1
				// yields 0 without overflow.
				cptr[row] = aptr[row] % bptr[0];
			}
		} else if (aptr.length == 1) {
			for (int row = 0; row < rows; row++) {
				cptr[row] = aptr[0] % bptr[row];
			}
		} else {
			for (int row = 0; row < rows; row++) {
				cptr[row] = aptr[row] % bptr[row];
			}
		}
	}

	/**
	 * Two inputs and one output, matching dptr[0], dptr[1] and dptr[2] in process.
	 */
	@Override
	public int getInputs() { return 2; }

	@Override
	public int getOutputs() { return 1; }
}
