/*
 * Applies MMath.ModuloEuclid pairwise to two input arrays and writes each result into a third, for
 * double, float and int data. Each process overload takes dptr[0] and dptr[1] as the first and
 * second arguments and dptr[2] as output. It accepts only mode SSS and returns rows, or -1 for any
 * other mode; validate accepts the same mode. Either input may be a one-element array whose value
 * is reused for every row of the other.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/** "ModuloEuclid" operator: two inputs, one output. */
public final class ModuloEuclid extends Operator implements Constants {

	public ModuloEuclid() 			{ }
	public ModuloEuclid(int flags)    { super(flags); }
	public ModuloEuclid(double scale) { super(scale); }
	public ModuloEuclid(int flags, double scale) { super(flags, scale); }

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

	/** SSS(double [] aptr, double [] bptr, double [] cptr, int rows): processes mod euclid(x, y) */
	public static final void SSS (final double [] aptr, final double [] bptr, final double [] cptr, final int rows) {
		// A one-element bptr is checked first, so when both inputs have length one, aptr is
		// indexed by row and rows must not exceed 1. E.g. with aptr of length 3 and bptr of length
		// 1, row 2 pairs aptr[2] with bptr[0].
		if (bptr.length == 1) {
			for (int row = 0; row < rows; row++) {
				cptr[row] = MMath.ModuloEuclid(aptr[row], bptr[0]);
			}
		} else if (aptr.length == 1) {
			for (int row = 0; row < rows; row++) {
				cptr[row] = MMath.ModuloEuclid(aptr[0], bptr[row]);
			}
		} else {
			for (int row = 0; row < rows; row++) {
				// Neither input is length one here, so both are read row by row and each needs at
				// least rows elements.
				cptr[row] = MMath.ModuloEuclid(aptr[row], bptr[row]);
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

	/** SSS(float [] aptr, float [] bptr, float [] cptr, int rows): processes mod euclid(x, y) */
	public static final void SSS (final float [] aptr, final float [] bptr, final float [] cptr, final int rows) {
		if (bptr.length == 1) {
			for (int row = 0; row < rows; row++) {
				// The float kernel narrows each MMath.ModuloEuclid result with a (float) cast
				// before storing it.
				cptr[row] = (float) MMath.ModuloEuclid(aptr[row], bptr[0]);
			}
		} else if (aptr.length == 1) {
			for (int row = 0; row < rows; row++) {
				cptr[row] = (float) MMath.ModuloEuclid(aptr[0], bptr[row]);
			}
		} else {
			for (int row = 0; row < rows; row++) {
				cptr[row] = (float) MMath.ModuloEuclid(aptr[row], bptr[row]);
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

	/** SSS(int [] aptr, int [] bptr, int [] cptr, int rows): processes mod euclid(x, y) */
	public static final void SSS (final int [] aptr, final int [] bptr, final int [] cptr, final int rows) {
		if (bptr.length == 1) {
			for (int row = 0; row < rows; row++) {
				// The int kernel narrows each result with an (int) cast, so only results that are
				// whole and within int range are stored unchanged.
				cptr[row] = (int) MMath.ModuloEuclid(aptr[row], bptr[0]);
			}
		} else if (aptr.length == 1) {
			for (int row = 0; row < rows; row++) {
				cptr[row] = (int) MMath.ModuloEuclid(aptr[0], bptr[row]);
			}
		} else {
			for (int row = 0; row < rows; row++) {
				cptr[row] = (int) MMath.ModuloEuclid(aptr[row], bptr[row]);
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
