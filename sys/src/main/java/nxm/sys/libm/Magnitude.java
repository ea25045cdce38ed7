/*
 * Computes a per-row magnitude from one input array into one output array, for double, float and
 * int data. Each process overload takes dptr[0] as input and dptr[1] as output, picks a static
 * kernel by mode, and returns rows, or -1 for a mode it does not handle. The SS kernel reads one
 * input element per row, CS reads two consecutive elements, and VS reads three. The input must
 * therefore hold rows, 2*rows or 3*rows elements, while the output needs rows.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/** "Magnitude" operator: one input, one output. */
public final class Magnitude extends Operator implements Constants {

	public Magnitude() 			{ }
	public Magnitude(int flags)    { super(flags); }
	public Magnitude(double scale) { super(scale); }
	public Magnitude(int flags, double scale) { super(flags, scale); }

	/**
	 * Accepts exactly the three modes that process dispatches and returns rows unchanged; any
	 * other mode yields -1, as process would.
	 */
	@Override
	public final int validate (final char type, final int rows, final int mode) {
		switch (mode) {
			case SS:
				return rows;
			case CS:
				return rows;
			case VS:
				return rows;
			default:
				return -1;
		}
	}

	/**
	 * Returns rows only after the kernel has filled dptr[1][0..rows-1]; the -1 path writes
	 * nothing.
	 */
	@Override
	public final int process (final double [][] dptr, final int rows, final int mode) {
		switch (mode) {
			case SS: SS(dptr[0], dptr[1], rows);
				break;
			case CS: CS(dptr[0], dptr[1], rows);
				break;
			case VS: VS(dptr[0], dptr[1], rows);
				break;
			default: return -1;
		}
		return rows;
	}

	@Override
	public final int process (final double [][] dptr, final int rows, final int mode, final double level) {
		switch (mode) {
			case SS: SS(dptr[0], dptr[1], rows);
				break;
			case CS: CS(dptr[0], dptr[1], rows);
				break;
			case VS: VS(dptr[0], dptr[1], rows);
				break;
			default: return -1;
		}
		return rows;
	}

	/** SS(double [] aptr, double [] bptr, int rows): processes value magnitude */
	public static final void SS (final double [] aptr, final double [] bptr, final int rows) {
		// Math.abs on doubles turns -0.0 into 0.0 and keeps NaN as NaN; with rows of zero nothing
		// is written.
		for (int row = 0; row < rows; row++) {
			bptr[row] = Math.abs(aptr[row]);
		}
	}

	/** CS(double [] aptr, double [] bptr, int rows): processes complex magnitude */
	public static final void CS (final double [] aptr, final double [] bptr, final int rows) {
		// k advances by two per row, so row r reads aptr[2r] and aptr[2r+1]; e.g. input {3, 4, -6,
		// 8} gives {5, 10}. Each read index 2r is never below the write index r, so passing one
		// array as both aptr and bptr still reads each pair before it is overwritten.
		for (int row = 0, k = 0; row < rows; row++, k += 2) {
			bptr[row] = Math.sqrt((aptr[k] * aptr[k]) + (aptr[k + 1] * aptr[k + 1]));
		}
	}

	/** VS(double [] aptr, double [] bptr, int rows): processes vector magnitude */
	public static final void VS (final double [] aptr, final double [] bptr, final int rows) {
		// Same layout with a stride of three: row r reads aptr[3r..3r+2]; e.g. {1, 2, 2} gives 3.
		for (int row = 0, k = 0; row < rows; row++, k += 3) {
			bptr[row] = Math.sqrt((aptr[k] * aptr[k]) + (aptr[k + 1] * aptr[k + 1]) + (aptr[k + 2] * aptr[k + 2]));
		}
	}

	@Override
	public final int process (final float [][] dptr, final int rows, final int mode) {
		switch (mode) {
			case SS: SS(dptr[0], dptr[1], rows);
				break;
			case CS: CS(dptr[0], dptr[1], rows);
				break;
			case VS: VS(dptr[0], dptr[1], rows);
				break;
			default: return -1;
		}
		return rows;
	}

	@Override
	public final int process (final float [][] dptr, final int rows, final int mode, final double level) {
		switch (mode) {
			case SS: SS(dptr[0], dptr[1], rows);
				break;
			case CS: CS(dptr[0], dptr[1], rows);
				break;
			case VS: VS(dptr[0], dptr[1], rows);
				break;
			default: return -1;
		}
		return rows;
	}

	/** SS(float [] aptr, float [] bptr, int rows): processes value magnitude */
	public static final void SS (final float [] aptr, final float [] bptr, final int rows) {
		for (int row = 0; row < rows; row++) {
			bptr[row] = Math.abs(aptr[row]);
		}
	}

	/** CS(float [] aptr, float [] bptr, int rows): processes complex magnitude */
	public static final void CS (final float [] aptr, final float [] bptr, final int rows) {
		for (int row = 0, k = 0; row < rows; row++, k += 2) {
			// The squares and their sum are computed in float before widening to double for
			// Math.sqrt, so components beyond about 1.8e19 overflow to Infinity even when the root
			// itself would fit in a float.
			bptr[row] = (float) Math.sqrt((aptr[k] * aptr[k]) + (aptr[k + 1] * aptr[k + 1]));
		}
	}

	/** VS(float [] aptr, float [] bptr, int rows): processes vector magnitude */
	public static final void VS (final float [] aptr, final float [] bptr, final int rows) {
		for (int row = 0, k = 0; row < rows; row++, k += 3) {
			bptr[row] = (float) Math.sqrt((aptr[k] * aptr[k]) + (aptr[k + 1] * aptr[k + 1]) + (aptr[k + 2] * aptr[k + 2]));
		}
	}

	@Override
	public final int process (final int [][] dptr, final int rows, final int mode) {
		switch (mode) {
			case SS: SS(dptr[0], dptr[1], rows);
				break;
			case CS: CS(dptr[0], dptr[1], rows);
				break;
			case VS: VS(dptr[0], dptr[1], rows);
				break;
			default: return -1;
		}
		return rows;
	}

	@Override
	public final int process (final int [][] dptr, final int rows, final int mode, final double level) {
		switch (mode) {
			case SS: SS(dptr[0], dptr[1], rows);
				break;
			case CS: CS(dptr[0], dptr[1], rows);
				break;
			case VS: VS(dptr[0], dptr[1], rows);
				break;
			default: return -1;
		}
		return rows;
	}

	/** SS(int [] aptr, int [] bptr, int rows): processes value magnitude */
	public static final void SS (final int [] aptr, final int [] bptr, final int rows) {
		for (int row = 0; row < rows; row++) {
			// For int, Math.abs(Integer.MIN_VALUE) is still Integer.MIN_VALUE, because its
			// positive value does not fit in an int.
			bptr[row] = Math.abs(aptr[row]);
		}
	}

	/** CS(int [] aptr, int [] bptr, int rows): processes complex magnitude */
	public static final void CS (final int [] aptr, final int [] bptr, final int rows) {
		for (int row = 0, k = 0; row < rows; row++, k += 2) {
			// Operands are widened to double before multiplying, so the squares cannot overflow
			// int; the (int) cast then truncates, e.g. (1, 1) gives 1.414 and stores 1, while (3,
			// 4) stores 5.
			bptr[row] = (int) Math.sqrt(((double) aptr[k] * aptr[k]) + ((double) aptr[k + 1] * aptr[k + 1]));
		}
	}

	/** VS(int [] aptr, int [] bptr, int rows): processes vector magnitude */
	public static final void VS (final int [] aptr, final int [] bptr, final int rows) {
		for (int row = 0, k = 0; row < rows; row++, k += 3) {
			bptr[row] = (int) Math.sqrt(((double) aptr[k] * aptr[k]) + ((double) aptr[k + 1] * aptr[k + 1]) + ((double) aptr[k + 2] * aptr[k + 2]));
		}
	}

	/**
	 * One input and one output, matching dptr[0] and dptr[1] in process.
	 */
	@Override
	public int getInputs() { return 1; }

	@Override
	public int getOutputs() { return 1; }
}
