/*
 * Computes per-element products of two input arrays into one output array, for double, float and
 * int data. validate and process accept the same three modes. SSS multiplies single values, CCS
 * adds the products of the two entries of each interleaved pair, and VVS adds the products of the
 * three entries of each triple. Each process overload passes data[0] and data[1] as the inputs and
 * data[2] as the output to the static kernel for the mode. In every kernel either input may be one
 * element that is applied to every element of the other, and b is tested for this before a.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Binary operator with two inputs and one output of per-element dot products. Every kernel writes
 * length results into c and reads its inputs from index 0.
 */
public final class DotProduct extends Operator implements Constants
{
	/**
	 * Each of the four constructors only forwards its flags and scale arguments to the Operator
	 * constructor of the same shape.
	 */
	public DotProduct()
	{
		super();
	}

	public DotProduct(final int flags)
	{
		super(flags);
	}

	public DotProduct(final double scale)
	{
		super(scale);
	}

	public DotProduct(final int flags, final double scale)
	{
		super(flags, scale);
	}

	/**
	 * Only the three modes that process handles are accepted. The output length equals the input
	 * length, and any other mode gives -1.
	 */
	public final int validate(final char type, final int length, final int mode)
	{
		switch (mode)
		{
		case SSS:
			return length;

		case CCS:
			return length;

		case VVS:
			return length;

		}

		return -1;
	}

	// *******************
	// double binary operators
	// *******************

	public final int process(final double[][] data, final int length, final int mode)
	{
		// Returns length, the number of results written, or -1 for a mode that validate rejects.
		switch (mode)
		{

		case SSS:
			SSS(data[0], data[1], data[2], length);
			return length;

		case CCS:
			CCS(data[0], data[1], data[2], length);
			return length;

		case VVS:
			VVS(data[0], data[1], data[2], length);
			return length;

		}

		return -1;
	}

	/**
	 * Has the same mode-to-kernel mapping and return values as the three-argument overload above.
	 */
	public final int process(final double[][] data, final int length, final int mode, final double scale)
	{
		switch (mode)
		{

		case SSS:
			SSS(data[0], data[1], data[2], length);
			return length;

		case CCS:
			CCS(data[0], data[1], data[2], length);
			return length;

		case VVS:
			VVS(data[0], data[1], data[2], length);
			return length;

		}

		return -1;
	}

	/**
	 * A one-entry b is tested first and multiplies each a[i] by b[0]. Otherwise a one-entry a
	 * multiplies each b[i]. Otherwise the products pair up by index. Example: a={2,3,4}, b={5},
	 * length=3 gives c={10,15,20}. A full-length input must hold at least length entries.
	 */
	public static final void SSS(final double[] a, final double[] b, final double[] c, final int length)
	{
		if (b.length == 1)
			for (int i = 0; i < length; i++)
				c[i] = a[i] * b[0];
		else
		if (a.length == 1)
			for (int i = 0; i < length; i++)
				c[i] = a[0] * b[i];
		else
			for (int i = 0; i < length; i++)
				c[i] = a[i] * b[i];
	}

	/**
	 * Inputs hold interleaved pairs, so a full-length input needs 2*length entries. Each output is
	 * the sum of matching products, with no conjugation: a={1,2}, b={3,4} gives 1*3+2*4 = 11.
	 */
	public static final void CCS(final double[] a, final double[] b, final double[] c, final int length)
	{
		// A length-2 operand is one pair applied to all length elements.
		if (b.length == 2)
			for (int i = 0, j = 0; i < length; i++, j += 2)
				c[i] = a[j] * b[0] + a[j + 1] * b[1];
		else
		if (a.length == 2)
			for (int i = 0, j = 0; i < length; i++, j += 2)
				c[i] = a[0] * b[j] + a[1] * b[j + 1];
		else
			for (int i = 0, j = 0; i < length; i++, j += 2)
				c[i] = a[j] * b[j] + a[j + 1] * b[j + 1];
	}

	/**
	 * Triples: element i reads indices 3i to 3i+2, so a full-length input needs 3*length entries.
	 * a={1,2,3}, b={4,5,6} gives 4+10+18 = 32.
	 */
	public static final void VVS(final double[] a, final double[] b, final double[] c, final int length)
	{
		// A 3-entry b is one fixed triple dotted with each triple of a, and a 3-entry a works the
		// same way on b. Example: a={1,0,0,0,1,0}, b={2,3,4}, length=2 gives c={2,3}.
		if (b.length == 3)
			for (int i = 0, k = 0; i < length; i++, k += 3)
				c[i] = a[k] * b[0] + a[k + 1] * b[1] + a[k + 2] * b[2];
		else
		if (a.length == 3)
			for (int i = 0, k = 0; i < length; i++, k += 3)
				c[i] = a[0] * b[k] + a[1] * b[k + 1] + a[2] * b[k + 2];
		else
			for (int i = 0, k = 0; i < length; i++, k += 3)
				c[i] = a[k] * b[k] + a[k + 1] * b[k + 1] + a[k + 2] * b[k + 2];
	}

	// *******************
	// float binary operators
	// *******************

	public final int process(final float[][] data, final int length, final int mode)
	{
		// Same dispatch as the double overload; because the arrays are float[], overload
		// resolution selects the float kernels below.
		switch (mode)
		{

		case SSS:
			SSS(data[0], data[1], data[2], length);
			return length;

		case CCS:
			CCS(data[0], data[1], data[2], length);
			return length;

		case VVS:
			VVS(data[0], data[1], data[2], length);
			return length;

		}

		return -1;
	}

	public final int process(final float[][] data, final int length, final int mode, final double scale)
	{
		switch (mode)
		{

		case SSS:
			SSS(data[0], data[1], data[2], length);
			return length;

		case CCS:
			CCS(data[0], data[1], data[2], length);
			return length;

		case VVS:
			VVS(data[0], data[1], data[2], length);
			return length;

		}

		return -1;
	}

	/**
	 * Follows the same three branches as the double SSS, but each product is formed in float
	 * precision.
	 */
	public static final void SSS(final float[] a, final float[] b, final float[] c, final int length)
	{
		if (b.length == 1)
			for (int i = 0; i < length; i++)
				c[i] = a[i] * b[0];
		else
		if (a.length == 1)
			for (int i = 0; i < length; i++)
				c[i] = a[0] * b[i];
		else
			for (int i = 0; i < length; i++)
				c[i] = a[i] * b[i];
	}

	/**
	 * Uses the same pair layout and one-pair rule as the double CCS; each product and each sum is
	 * rounded to float.
	 */
	public static final void CCS(final float[] a, final float[] b, final float[] c, final int length)
	{
		if (b.length == 2)
			for (int i = 0, j = 0; i < length; i++, j += 2)
				c[i] = a[j] * b[0] + a[j + 1] * b[1];
		else
		if (a.length == 2)
			for (int i = 0, j = 0; i < length; i++, j += 2)
				c[i] = a[0] * b[j] + a[1] * b[j + 1];
		else
			for (int i = 0, j = 0; i < length; i++, j += 2)
				c[i] = a[j] * b[j] + a[j + 1] * b[j + 1];
	}

	/**
	 * Uses the same triple layout and one-triple rule as the double VVS, with float arithmetic
	 * throughout.
	 */
	public static final void VVS(final float[] a, final float[] b, final float[] c, final int length)
	{
		if (b.length == 3)
			for (int i = 0, k = 0; i < length; i++, k += 3)
				c[i] = a[k] * b[0] + a[k + 1] * b[1] + a[k + 2] * b[2];
		else
		if (a.length == 3)
			for (int i = 0, k = 0; i < length; i++, k += 3)
				c[i] = a[0] * b[k] + a[1] * b[k + 1] + a[2] * b[k + 2];
		else
			for (int i = 0, k = 0; i < length; i++, k += 3)
				c[i] = a[k] * b[k] + a[k + 1] * b[k + 1] + a[k + 2] * b[k + 2];
	}

	// *******************
	// int binary operators
	// *******************

	public final int process(final int[][] data, final int length, final int mode)
	{
		switch (mode)
		{

		case SSS:
			SSS(data[0], data[1], data[2], length);
			return length;

		case CCS:
			CCS(data[0], data[1], data[2], length);
			return length;

		case VVS:
			VVS(data[0], data[1], data[2], length);
			return length;

		}

		return -1;
	}

	public final int process(final int[][] data, final int length, final int mode, final double scale)
	{
		switch (mode)
		{

		case SSS:
			SSS(data[0], data[1], data[2], length);
			return length;

		case CCS:
			CCS(data[0], data[1], data[2], length);
			return length;

		case VVS:
			VVS(data[0], data[1], data[2], length);
			return length;

		}

		return -1;
	}

	/**
	 * The products use int arithmetic, so a result outside the int range wraps: 65536 * 65536
	 * gives 0.
	 */
	public static final void SSS(final int[] a, int[] b, int[] c, int length)
	{
		if (b.length == 1)
			for (int i = 0; i < length; i++)
				c[i] = a[i] * b[0];
		else
		if (a.length == 1)
			for (int i = 0; i < length; i++)
				c[i] = a[0] * b[i];
		else
			for (int i = 0; i < length; i++)
				c[i] = a[i] * b[i];
	}

	/**
	 * Each pair sum is formed in int and wraps on overflow like SSS. Example: a={1,2,3,4},
	 * b={1,1}, length=2 gives c={3,7}.
	 */
	public static final void CCS(final int[] a, int[] b, int[] c, int length)
	{
		if (b.length == 2)
			for (int i = 0, j = 0; i < length; i++, j += 2)
				c[i] = a[j] * b[0] + a[j + 1] * b[1];
		else
		if (a.length == 2)
			for (int i = 0, j = 0; i < length; i++, j += 2)
				c[i] = a[0] * b[j] + a[1] * b[j + 1];
		else
			for (int i = 0, j = 0; i < length; i++, j += 2)
				c[i] = a[j] * b[j] + a[j + 1] * b[j + 1];
	}

	/**
	 * Uses the same triple indexing as the double VVS; the three products and their sum all wrap
	 * within int.
	 */
	public static final void VVS(final int[] a, int[] b, int[] c, int length)
	{
		if (b.length == 3)
			for (int i = 0, k = 0; i < length; i++, k += 3)
				c[i] = a[k] * b[0] + a[k + 1] * b[1] + a[k + 2] * b[2];
		else
		if (a.length == 3)
			for (int i = 0, k = 0; i < length; i++, k += 3)
				c[i] = a[0] * b[k] + a[1] * b[k + 1] + a[2] * b[k + 2];
		else
			for (int i = 0, k = 0; i < length; i++, k += 3)
				c[i] = a[k] * b[k] + a[k + 1] * b[k + 1] + a[k + 2] * b[k + 2];
	}

	/**
	 * Two inputs and one output, matching the data[0], data[1] and data[2] layout that process
	 * reads.
	 */
	public int getInputs()
	{
		return 2;
	}

	public int getOutputs()
	{
		return 1;
	}
}
