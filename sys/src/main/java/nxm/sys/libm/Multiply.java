/*
 * Multiplies two operand buffers element by element into a third, with one set of kernels each for
 * double, float and int arrays. A process call picks a kernel from the mode code, passing data[0]
 * and data[1] as inputs and data[2] as the output, and returns elems, or -1 when the mode has no
 * kernel. validate accepts exactly the same seven modes, so a mode it passes always reaches a
 * kernel. Each kernel treats an operand array that holds exactly one element of its kind (one
 * value, one pair or one triple) as a constant, testing b before a, and otherwise walks both
 * arrays in step. The class declares no fields, so the kernels are static and can be called
 * directly.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Element-wise product of two inputs into one output. data[0] and data[1] are the inputs a
 * and b, and data[2] is the output c. Complex values are stored as interleaved (real,
 * imaginary) pairs, and vectors as three consecutive components.
 */
public final class Multiply extends Operator implements Constants {

	public Multiply() {
	}

	/**
	 * The flags and scale arguments go unchanged to the matching Operator constructor, and this
	 * class keeps no copy of either.
	 */
	public Multiply(final int flags) {
		super(flags);
	}

	public Multiply(final double scale) {
		super(scale);
	}

	public Multiply(final int flags, final double scale) {
		super(flags, scale);
	}

	/**
	 * The two inputs are data[0] and data[1], and the single output is data[2], as
	 * indexed in process.
	 */
	public int getInputs() {
		return 2;
	}

	/**
	 * The product is written only to data[2].
	 */
	public int getOutputs() {
		return 1;
	}

	// mode packs the operand kinds of a, b and c as one hex digit each
	// (1 = scalar, 2 = complex, 3 = vector, 0xA = conjugated complex)
	public final int validate(final char type, final int elems, final int mode) {
		// The type argument is not consulted: the result depends on mode alone, giving elems for
		// the seven modes that process handles and -1 for every other value.
		switch (mode) {
		case SSS:
			return elems;
		case CSC:
			return elems;
		case SCC:
			return elems;
		case CCC:
			return elems;
		case CGC:
			return elems;
		case VSV:
			return elems;
		case GCC:
			return elems;
		default:
			return -1;
		}
	}

	/**
	 * Dispatches on the packed operand kinds. It returns elems on success, and returns -1 for any
	 * combination not listed without touching data[2].
	 */
	public final int process(final double[][] data, final int elems, final int mode) {
		// data must hold at least three arrays, sized for the chosen kernel; for example, CCC with
		// elems 4 writes c[0] through c[7]. With elems 0 no loop runs, nothing is written and 0 is
		// returned.
		switch (mode) {
		case SSS:
			SSS(data[0], data[1], data[2], elems);
			return elems;
		case CSC:
			CSC(data[0], data[1], data[2], elems);
			return elems;
		case SCC:
			SCC(data[0], data[1], data[2], elems);
			return elems;
		case CCC:
			CCC(data[0], data[1], data[2], elems);
			return elems;
		case CGC:
			CGC(data[0], data[1], data[2], elems);
			return elems;
		case VSV:
			VSV(data[0], data[1], data[2], elems);
			return elems;
		case GCC:
			GCC(data[0], data[1], data[2], elems);
			return elems;
		default:
			return -1;
		}

	}

	public final int process(final double[][] data, final int elems, final int mode,
			final double scalar) {
		// Uses the same mode table as the three-argument overload, so both return -1 for exactly
		// the same modes.
		switch (mode) {
		case SSS:
			SSS(data[0], data[1], data[2], elems);
			return elems;
		case CSC:
			CSC(data[0], data[1], data[2], elems);
			return elems;
		case SCC:
			SCC(data[0], data[1], data[2], elems);
			return elems;
		case CCC:
			CCC(data[0], data[1], data[2], elems);
			return elems;
		case CGC:
			CGC(data[0], data[1], data[2], elems);
			return elems;
		case VSV:
			VSV(data[0], data[1], data[2], elems);
			return elems;
		case GCC:
			GCC(data[0], data[1], data[2], elems);
			return elems;
		default:
			return -1;
		}
	}

	/**
	 * Scalar times scalar. The length tests pick a branch once, outside the loop: a one-element b
	 * is a constant for every a[pointer], else a one-element a is, else both advance together.
	 * When both have length 1 the b branch wins, so with elems above 1 a must still hold elems
	 * values. Example: a = {2, 3, 4}, b = {10}, elems 3 gives c = {20, 30, 40}.
	 */
	public final static void SSS(final double[] a, final double[] b, final double[] c,
			final int elems) {
		if (b.length == 1) {
			for (int pointer = 0; pointer < elems; pointer++)
				c[pointer] = a[pointer] * b[0];
		} else if (a.length == 1) {
			for (int pointer = 0; pointer < elems; pointer++)
				c[pointer] = a[0] * b[pointer];
		} else {
			for (int pointer = 0; pointer < elems; pointer++)
				c[pointer] = a[pointer] * b[pointer];
		}
	}

	/**
	 * Complex a times real b. k = 2*i steps through a and c in pairs while i steps through b, so
	 * full-length a and c need 2*elems entries and b needs elems. A b of length 1 scales every
	 * pair, and an a of length 2 is one complex constant scaled by each b[i]. Example: a = {1, 2},
	 * b = {3, 5}, elems 2 takes the a.length == 2 branch and gives c = {3, 6, 5, 10}.
	 */
	public final static void CSC(final double[] a, final double[] b, final double[] c,
			final int elems) {
		int i, k;
		if (b.length == 1) {
			for (i = 0, k = 0; i < elems; i++, k += 2) {
				c[k] = a[k] * b[0];
				c[k + 1] = a[k + 1] * b[0];
			}
		} else if (a.length == 2) {
			for (i = 0, k = 0; i < elems; i++, k += 2) {
				c[k] = a[0] * b[i];
				c[k + 1] = a[1] * b[i];
			}
		} else {
			for (i = 0, k = 0; i < elems; i++, k += 2) {
				c[k] = a[k] * b[i];
				c[k + 1] = a[k + 1] * b[i];
			}
		}
	}

	/**
	 * Real a times complex b, the mirror of CSC: b is tested first against length 2 (one complex
	 * constant) and a against length 1. Each real a[i] scales both halves of the pair at b[k], b[k
	 * + 1]. Example: a = {2, 3}, b = {1, -1}, elems 2 gives c = {2, -2, 3, -3}.
	 */
	public final static void SCC(final double[] a, final double[] b, final double[] c,
			final int elems) {
		int i, k;
		if (b.length == 2) {
			for (i = 0, k = 0; i < elems; i++, k += 2) {
				c[k] = a[i] * b[0];
				c[k + 1] = a[i] * b[1];
			}
		} else if (a.length == 1) {
			for (i = 0, k = 0; i < elems; i++, k += 2) {
				c[k] = a[0] * b[k];
				c[k + 1] = a[0] * b[k + 1];
			}
		} else {
			for (i = 0, k = 0; i < elems; i++, k += 2) {
				c[k] = a[i] * b[k];
				c[k + 1] = a[i] * b[k + 1];
			}
		}
	}

	/**
	 * Full complex product: real = ar*br - ai*bi and imaginary = ai*br + ar*bi. A length-2 array
	 * on either side is one complex constant, with b checked first. Example: a = {1, 2}, b = {3,
	 * 4}, elems 1 gives real 1*3 - 2*4 = -5 and imaginary 2*3 + 1*4 = 10, so c = {-5, 10}.
	 */
	public final static void CCC(final double[] a, final double[] b, final double[] c,
			final int elems) {
		int i, j;
		double real;
		if (b.length == 2) {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				// The real part is held in a local and stored only after the imaginary part,
				// because c may be the same array as a or b. Writing c[j] first would change a[j]
				// or b[j] before the imaginary part reads it.
				real = a[j] * b[0] - a[j + 1] * b[1];
				c[j + 1] = a[j + 1] * b[0] + a[j] * b[1];
				c[j] = real;
			}
		} else if (a.length == 2) {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[0] * b[j] - a[1] * b[j + 1];
				c[j + 1] = a[1] * b[j] + a[0] * b[j + 1];
				c[j] = real;
			}
		} else {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[j] * b[j] - a[j + 1] * b[j + 1];
				c[j + 1] = a[j + 1] * b[j] + a[j] * b[j + 1];
				c[j] = real;
			}
		}
	}

	/**
	 * Conjugates a before multiplying: real = ar*br + ai*bi and imaginary = ar*bi - ai*br.
	 * Example: a = {1, 2}, b = {3, 4} gives real 3 + 8 = 11 and imaginary -6 + 4 = -2, the product
	 * of 1 - 2i and 3 + 4i.
	 */
	public final static void GCC(final double[] a, final double[] b, final double[] c,
			final int elems) {
		int i, j;
		double real;
		if (b.length == 2) {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				// Same store order as CCC: the real part waits in a local so that an in-place c
				// does not alter a[j] or b[j] before the imaginary part uses it.
				real = a[j] * b[0] + a[j + 1] * b[1];
				c[j + 1] = -a[j + 1] * b[0] + a[j] * b[1];
				c[j] = real;
			}
		} else if (a.length == 2) {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[0] * b[j] + a[1] * b[j + 1];
				c[j + 1] = -a[1] * b[j] + a[0] * b[j + 1];
				c[j] = real;
			}
		} else {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[j] * b[j] + a[j + 1] * b[j + 1];
				c[j + 1] = -a[j + 1] * b[j] + a[j] * b[j + 1];
				c[j] = real;
			}
		}
	}

	/**
	 * Conjugates b instead, so only the sign of the imaginary part differs from GCC: real = ar*br
	 * + ai*bi and imaginary = ai*br - ar*bi. Example: a = {1, 2}, b = {3, 4} gives 11 and 6 - 4 =
	 * 2, which is (1 + 2i)(3 - 4i) = 11 + 2i.
	 */
	public final static void CGC(final double[] a, final double[] b, final double[] c,
			final int elems) {
		int i, j;
		double real;
		if (b.length == 2) {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				// The real part is kept in a local until c[j + 1] is stored, for the same in-place
				// reason as in CCC.
				real = a[j] * b[0] + a[j + 1] * b[1];
				c[j + 1] = a[j + 1] * b[0] - a[j] * b[1];
				c[j] = real;
			}
		} else if (a.length == 2) {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[0] * b[j] + a[1] * b[j + 1];
				c[j + 1] = a[1] * b[j] - a[0] * b[j + 1];
				c[j] = real;
			}
		} else {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[j] * b[j] + a[j + 1] * b[j + 1];
				c[j + 1] = a[j + 1] * b[j] - a[j] * b[j + 1];
				c[j] = real;
			}
		}
	}

	/**
	 * Three-component vector a times real b, with k stepping by 3 per element, so full-length a
	 * and c need 3*elems entries. A length-1 b scales every vector, and a length-3 a is one vector
	 * scaled by each b[i]. Example: a = {1, 2, 3}, b = {2, 10}, elems 2 gives c = {2, 4, 6, 10,
	 * 20, 30}.
	 */
	public final static void VSV(final double[] a, final double[] b, final double[] c,
			final int elems) {
		int i, k;
		if (b.length == 1) {
			for (i = 0, k = 0; i < elems; i++, k += 3) {
				c[k] = a[k] * b[0];
				c[k + 1] = a[k + 1] * b[0];
				c[k + 2] = a[k + 2] * b[0];
			}
		} else if (a.length == 3) {
			for (i = 0, k = 0; i < elems; i++, k += 3) {
				c[k] = a[0] * b[i];
				c[k + 1] = a[1] * b[i];
				c[k + 2] = a[2] * b[i];
			}
		} else {
			for (i = 0, k = 0; i < elems; i++, k += 3) {
				c[k] = a[k] * b[i];
				c[k + 1] = a[k + 1] * b[i];
				c[k + 2] = a[k + 2] * b[i];
			}
		}
	}

	/**
	 * Float overload with the same mode table and return values as the double version; it
	 * dispatches to the float kernels below.
	 */
	public final int process(final float[][] data, final int elems, final int mode) {
		switch (mode) {
		case SSS:
			SSS(data[0], data[1], data[2], elems);
			return elems;
		case CSC:
			CSC(data[0], data[1], data[2], elems);
			return elems;
		case SCC:
			SCC(data[0], data[1], data[2], elems);
			return elems;
		case CCC:
			CCC(data[0], data[1], data[2], elems);
			return elems;
		case CGC:
			CGC(data[0], data[1], data[2], elems);
			return elems;
		case VSV:
			VSV(data[0], data[1], data[2], elems);
			return elems;
		case GCC:
			GCC(data[0], data[1], data[2], elems);
			return elems;
		default:
			return -1;
		}

	}

	public final int process(final float[][] data, final int elems, final int mode,
			final double scalar) {
		switch (mode) {
		case SSS:
			SSS(data[0], data[1], data[2], elems);
			return elems;
		case CSC:
			CSC(data[0], data[1], data[2], elems);
			return elems;
		case SCC:
			SCC(data[0], data[1], data[2], elems);
			return elems;
		case CCC:
			CCC(data[0], data[1], data[2], elems);
			return elems;
		case CGC:
			CGC(data[0], data[1], data[2], elems);
			return elems;
		case VSV:
			VSV(data[0], data[1], data[2], elems);
			return elems;
		case GCC:
			GCC(data[0], data[1], data[2], elems);
			return elems;
		default:
			return -1;
		}
	}

	/**
	 * The float kernels repeat the double logic branch for branch, but the arithmetic is done in
	 * float precision, so results can differ slightly from the double path for the same inputs.
	 */
	public final static void SSS(final float[] a, final float[] b, final float[] c, final int elems) {
		if (b.length == 1) {
			for (int pointer = 0; pointer < elems; pointer++)
				c[pointer] = a[pointer] * b[0];
		} else if (a.length == 1) {
			for (int pointer = 0; pointer < elems; pointer++)
				c[pointer] = a[0] * b[pointer];
		} else {
			for (int pointer = 0; pointer < elems; pointer++)
				c[pointer] = a[pointer] * b[pointer];
		}
	}

	public final static void CSC(final float[] a, final float[] b, final float[] c, final int elems) {
		int i, k;
		if (b.length == 1) {
			for (i = 0, k = 0; i < elems; i++, k += 2) {
				c[k] = a[k] * b[0];
				c[k + 1] = a[k + 1] * b[0];
			}
		} else if (a.length == 2) {
			for (i = 0, k = 0; i < elems; i++, k += 2) {
				c[k] = a[0] * b[i];
				c[k + 1] = a[1] * b[i];
			}
		} else {
			for (i = 0, k = 0; i < elems; i++, k += 2) {
				c[k] = a[k] * b[i];
				c[k + 1] = a[k + 1] * b[i];
			}
		}
	}

	public final static void SCC(final float[] a, final float[] b, final float[] c, final int elems) {
		int i, k;
		if (b.length == 2) {
			for (i = 0, k = 0; i < elems; i++, k += 2) {
				c[k] = a[i] * b[0];
				c[k + 1] = a[i] * b[1];
			}
		} else if (a.length == 1) {
			for (i = 0, k = 0; i < elems; i++, k += 2) {
				c[k] = a[0] * b[k];
				c[k + 1] = a[0] * b[k + 1];
			}
		} else {
			for (i = 0, k = 0; i < elems; i++, k += 2) {
				c[k] = a[i] * b[k];
				c[k + 1] = a[i] * b[k + 1];
			}
		}
	}

	/**
	 * The real part uses a float local and keeps the same write order as the double CCC, so an
	 * in-place c behaves the same way.
	 */
	public final static void CCC(final float[] a, final float[] b, final float[] c, final int elems) {
		int i, j;
		float real;
		if (b.length == 2) {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[j] * b[0] - a[j + 1] * b[1];
				c[j + 1] = a[j + 1] * b[0] + a[j] * b[1];
				c[j] = real;
			}
		} else if (a.length == 2) {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[0] * b[j] - a[1] * b[j + 1];
				c[j + 1] = a[1] * b[j] + a[0] * b[j + 1];
				c[j] = real;
			}
		} else {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[j] * b[j] - a[j + 1] * b[j + 1];
				c[j + 1] = a[j + 1] * b[j] + a[j] * b[j + 1];
				c[j] = real;
			}
		}
	}

	public final static void GCC(final float[] a, final float[] b, final float[] c, final int elems) {
		int i, j;
		float real;
		if (b.length == 2) {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[j] * b[0] + a[j + 1] * b[1];
				c[j + 1] = -a[j + 1] * b[0] + a[j] * b[1];
				c[j] = real;
			}
		} else if (a.length == 2) {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[0] * b[j] + a[1] * b[j + 1];
				c[j + 1] = -a[1] * b[j] + a[0] * b[j + 1];
				c[j] = real;
			}
		} else {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[j] * b[j] + a[j + 1] * b[j + 1];
				c[j + 1] = -a[j + 1] * b[j] + a[j] * b[j + 1];
				c[j] = real;
			}
		}
	}

	public final static void CGC(final float[] a, final float[] b, final float[] c, final int elems) {
		int i, j;
		float real;
		if (b.length == 2) {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[j] * b[0] + a[j + 1] * b[1];
				c[j + 1] = a[j + 1] * b[0] - a[j] * b[1];
				c[j] = real;
			}
		} else if (a.length == 2) {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[0] * b[j] + a[1] * b[j + 1];
				c[j + 1] = a[1] * b[j] - a[0] * b[j + 1];
				c[j] = real;
			}
		} else {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[j] * b[j] + a[j + 1] * b[j + 1];
				c[j + 1] = a[j + 1] * b[j] - a[j] * b[j + 1];
				c[j] = real;
			}
		}
	}

	public final static void VSV(final float[] a, final float[] b, final float[] c, final int elems) {
		int i, k;
		if (b.length == 1) {
			for (i = 0, k = 0; i < elems; i++, k += 3) {
				c[k] = a[k] * b[0];
				c[k + 1] = a[k + 1] * b[0];
				c[k + 2] = a[k + 2] * b[0];
			}
		} else if (a.length == 3) {
			for (i = 0, k = 0; i < elems; i++, k += 3) {
				c[k] = a[0] * b[i];
				c[k + 1] = a[1] * b[i];
				c[k + 2] = a[2] * b[i];
			}
		} else {
			for (i = 0, k = 0; i < elems; i++, k += 3) {
				c[k] = a[k] * b[i];
				c[k + 1] = a[k + 1] * b[i];
				c[k + 2] = a[k + 2] * b[i];
			}
		}
	}

	/**
	 * Int overload with the same mode table; the int kernels read interleaved ints as complex
	 * pairs and consecutive triples as vectors, just as the other overloads do.
	 */
	public final int process(int[][] data, int elems, int mode) {
		switch (mode) {
		case SSS:
			SSS(data[0], data[1], data[2], elems);
			return elems;
		case CSC:
			CSC(data[0], data[1], data[2], elems);
			return elems;
		case SCC:
			SCC(data[0], data[1], data[2], elems);
			return elems;
		case CCC:
			CCC(data[0], data[1], data[2], elems);
			return elems;
		case CGC:
			CGC(data[0], data[1], data[2], elems);
			return elems;
		case VSV:
			VSV(data[0], data[1], data[2], elems);
			return elems;
		case GCC:
			GCC(data[0], data[1], data[2], elems);
			return elems;
		default:
			return -1;
		}

	}

	public final int process(int[][] data, int elems, int mode, double scalar) {
		switch (mode) {
		case SSS:
			SSS(data[0], data[1], data[2], elems);
			return elems;
		case CSC:
			CSC(data[0], data[1], data[2], elems);
			return elems;
		case SCC:
			SCC(data[0], data[1], data[2], elems);
			return elems;
		case CCC:
			CCC(data[0], data[1], data[2], elems);
			return elems;
		case CGC:
			CGC(data[0], data[1], data[2], elems);
			return elems;
		case VSV:
			VSV(data[0], data[1], data[2], elems);
			return elems;
		case GCC:
			GCC(data[0], data[1], data[2], elems);
			return elems;
		default:
			return -1;
		}
	}

	/**
	 * Products use Java int arithmetic, so a result outside the int range wraps around silently
	 * instead of failing. For example, 65536 * 65536 stores 0.
	 */
	public final static void SSS(final int[] a, final int[] b, final int[] c, final int elems) {
		if (b.length == 1) {
			for (int pointer = 0; pointer < elems; pointer++)
				c[pointer] = a[pointer] * b[0];
		} else if (a.length == 1) {
			for (int pointer = 0; pointer < elems; pointer++)
				c[pointer] = a[0] * b[pointer];
		} else {
			for (int pointer = 0; pointer < elems; pointer++)
				c[pointer] = a[pointer] * b[pointer];
		}
	}

	public final static void CSC(final int[] a, final int[] b, final int[] c, final int elems) {
		int i, k;
		if (b.length == 1) {
			for (i = 0, k = 0; i < elems; i++, k += 2) {
				c[k] = a[k] * b[0];
				c[k + 1] = a[k + 1] * b[0];
			}
		} else if (a.length == 2) {
			for (i = 0, k = 0; i < elems; i++, k += 2) {
				c[k] = a[0] * b[i];
				c[k + 1] = a[1] * b[i];
			}
		} else {
			for (i = 0, k = 0; i < elems; i++, k += 2) {
				c[k] = a[k] * b[i];
				c[k + 1] = a[k + 1] * b[i];
			}
		}
	}

	public final static void SCC(final int[] a, final int[] b, final int[] c, final int elems) {
		int i, k;
		if (b.length == 2) {
			for (i = 0, k = 0; i < elems; i++, k += 2) {
				c[k] = a[i] * b[0];
				c[k + 1] = a[i] * b[1];
			}
		} else if (a.length == 1) {
			for (i = 0, k = 0; i < elems; i++, k += 2) {
				c[k] = a[0] * b[k];
				c[k + 1] = a[0] * b[k + 1];
			}
		} else {
			for (i = 0, k = 0; i < elems; i++, k += 2) {
				c[k] = a[i] * b[k];
				c[k + 1] = a[i] * b[k + 1];
			}
		}
	}

	/**
	 * Both products and their sum or difference can wrap, so each result is exact only while every
	 * intermediate value fits in an int.
	 */
	public final static void CCC(final int[] a, final int[] b, final int[] c, final int elems) {
		int i, j;
		int real;
		if (b.length == 2) {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[j] * b[0] - a[j + 1] * b[1];
				c[j + 1] = a[j + 1] * b[0] + a[j] * b[1];
				c[j] = real;
			}
		} else if (a.length == 2) {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[0] * b[j] - a[1] * b[j + 1];
				c[j + 1] = a[1] * b[j] + a[0] * b[j + 1];
				c[j] = real;
			}
		} else {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[j] * b[j] - a[j + 1] * b[j + 1];
				c[j + 1] = a[j + 1] * b[j] + a[j] * b[j + 1];
				c[j] = real;
			}
		}
	}

	/**
	 * Conjugate-a product in int arithmetic, with the same formulas, branch order and store order
	 * as the double GCC.
	 */
	public final static void GCC(final int[] a, final int[] b, final int[] c, final int elems) {
		int i, j;
		int real;
		if (b.length == 2) {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[j] * b[0] + a[j + 1] * b[1];
				c[j + 1] = -a[j + 1] * b[0] + a[j] * b[1];
				c[j] = real;
			}
		} else if (a.length == 2) {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[0] * b[j] + a[1] * b[j + 1];
				c[j + 1] = -a[1] * b[j] + a[0] * b[j + 1];
				c[j] = real;
			}
		} else {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[j] * b[j] + a[j + 1] * b[j + 1];
				c[j + 1] = -a[j + 1] * b[j] + a[j] * b[j + 1];
				c[j] = real;
			}
		}
	}

	/**
	 * Conjugate-b product in int arithmetic; as in the double CGC, only the sign of the imaginary
	 * part differs from GCC.
	 */
	public final static void CGC(final int[] a, final int[] b, final int[] c, final int elems) {
		int i, j;
		int real;
		if (b.length == 2) {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[j] * b[0] + a[j + 1] * b[1];
				c[j + 1] = a[j + 1] * b[0] - a[j] * b[1];
				c[j] = real;
			}
		} else if (a.length == 2) {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[0] * b[j] + a[1] * b[j + 1];
				c[j + 1] = a[1] * b[j] - a[0] * b[j + 1];
				c[j] = real;
			}
		} else {
			for (i = 0, j = 0; i < elems; i++, j += 2) {
				real = a[j] * b[j] + a[j + 1] * b[j + 1];
				c[j + 1] = a[j + 1] * b[j] - a[j] * b[j + 1];
				c[j] = real;
			}
		}
	}

	/**
	 * Vector-by-scalar product in int, with stride 3 and the same broadcast tests as the double
	 * VSV; each component can wrap independently.
	 */
	public final static void VSV(final int[] a, final int[] b, final int[] c, final int elems) {
		int i, k;
		if (b.length == 1) {
			for (i = 0, k = 0; i < elems; i++, k += 3) {
				c[k] = a[k] * b[0];
				c[k + 1] = a[k + 1] * b[0];
				c[k + 2] = a[k + 2] * b[0];
			}
		} else if (a.length == 3) {
			for (i = 0, k = 0; i < elems; i++, k += 3) {
				c[k] = a[0] * b[i];
				c[k + 1] = a[1] * b[i];
				c[k + 2] = a[2] * b[i];
			}
		} else {
			for (i = 0, k = 0; i < elems; i++, k += 3) {
				c[k] = a[k] * b[i];
				c[k + 1] = a[k + 1] * b[i];
				c[k + 2] = a[k + 2] * b[i];
			}
		}
	}
}
