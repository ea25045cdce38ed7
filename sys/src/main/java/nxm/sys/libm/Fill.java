/*
 * Writes one constant into every slot of the output array data[0], for double, float and int data,
 * and reads no input. Mode S fills length single values, C fills length pairs and V fills length
 * triples. The constant is the inherited scale in the three-argument process overloads and the
 * scale argument in the four-argument ones. validate accepts these three modes and reports length
 * as the element count; any other mode gives -1 both there and in process.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Fill extends Operator implements Constants
{
	public Fill()
	{
		super();
	}

	public Fill(final int flags)
	{
		super(flags);
	}

	public Fill(final double scale)
	{
		super(scale);
	}

	public Fill(final int flags, final double scale)
	{
		super(flags, scale);
	}

	public final int validate(final char type, final int length, final int mode)
	{
		switch (mode)
		{
		case S:
			return length;

		case C:
			return length;

		case V:
			return length;
		}

		return -1;
	}

	// *******************
	// double operators
	// *******************

	public final int process(final double[][] data, final int length, final int mode)
	{
		// The return value counts elements, not array slots: mode C with length 3 returns 3 after
		// writing 6 entries.
		switch (mode)
		{

		case S:
			S(data[0], length, scale);
			return length;

		case C:
			C(data[0], length, scale);
			return length;

		case V:
			V(data[0], length, scale);
			return length;

		}

		return -1;
	}

	/**
	 * Identical to the overload above, except that the caller's scale is the fill value.
	 */
	public final int process(final double[][] data, final int length, final int mode, final double scale)
	{
		switch (mode)
		{

		case S:
			S(data[0], length, scale);
			return length;

		case C:
			C(data[0], length, scale);
			return length;

		case V:
			V(data[0], length, scale);
			return length;

		}

		return -1;
	}

	/**
	 * Writes exactly length values, starting at index 0.
	 */
	public static final void S(final double[] a, final int length, final double scale)
	{
		final double s = scale;

		for (int i = 0; i < length; i++)
			a[i] = s;
	}

	/**
	 * Pairs: length elements fill 2*length slots, so length=3 writes indices 0 to 5. The
	 * i++ < length test runs the body exactly length times.
	 */
	public static final void C(final double[] a, final int length, final double scale)
	{
		final double s = scale;

		for (int i = 0, j = 0; i++ < length; j += 2)
		{
			a[j] = s;
			a[j + 1] = s;
		}
	}

	/**
	 * Triples: length elements fill 3*length slots, so length=2 writes indices 0 to 5.
	 */
	public static final void V(final double[] a, final int length, final double scale)
	{
		final double s = scale;

		// Same loop form as C, with k advancing by 3 so that each pass writes one whole triple.
		for (int i = 0, k = 0; i++ < length; k += 3)
		{
			a[k] = s;
			a[k + 1] = s;
			a[k + 2] = s;
		}
	}

	// *******************
	// float operators
	// *******************

	public final int process(final float[][] data, final int length, final int mode)
	{
		switch (mode)
		{
		case S:
			S(data[0], length, scale);
			return length;

		case C:
			C(data[0], length, scale);
			return length;

		case V:
			V(data[0], length, scale);
			return length;

		}

		return -1;
	}

	public final int process(final float[][] data, final int length, final int mode, final double scale)
	{
		switch (mode)
		{
		case S:
			S(data[0], length, scale);
			return length;

		case C:
			C(data[0], length, scale);
			return length;

		case V:
			V(data[0], length, scale);
			return length;
		}

		return -1;
	}

	/**
	 * The double constant is narrowed to float once, before the loop, so every slot holds the same
	 * rounded value; 0.1 is stored as the nearest float.
	 */
	public static final void S(final float[] a, final int length, final double scale)
	{
		final float s = (float)scale;

		for (int i = 0; i < length; i++)
			a[i] = s;
	}

	/**
	 * Needs at least 2*length entries; any entries beyond those are left as they were.
	 */
	public static final void C(final float[] a, final int length, final double scale)
	{
		final float s = (float)scale;

		for (int i = 0, j = 0; i++ < length; j += 2)
		{
			a[j] = s;
			a[j + 1] = s;
		}
	}

	/**
	 * Needs at least 3*length entries; as in the double V, length=2 writes indices 0 to 5.
	 */
	public static final void V(final float[] a, final int length, final double scale)
	{
		final float s = (float)scale;

		for (int i = 0, k = 0; i++ < length; k += 3)
		{
			a[k] = s;
			a[k + 1] = s;
			a[k + 2] = s;
		}
	}

	// *******************
	// int operators
	// *******************

	public final int process(final int[][] data, final int length, final int mode)
	{
		switch (mode)
		{
		case S:
			S(data[0], length, scale);
			return length;

		case C:
			C(data[0], length, scale);
			return length;

		case V:
			V(data[0], length, scale);
			return length;

		}

		return -1;
	}

	public final int process(final int[][] data, final int length, final int mode, final double scale)
	{
		switch (mode)
		{
		case S:
			S(data[0], length, scale);
			return length;

		case C:
			C(data[0], length, scale);
			return length;

		case V:
			V(data[0], length, scale);
			return length;
		}

		return -1;
	}

	public static final void S(final int[] a, final int length, final double scale)
	{
		final int s = (int)scale;

		for (int i = 0; i < length; i++)
			a[i] = s;
	}

	public static final void C(final int[] a, final int length, final double scale)
	{
		// The (int) cast truncates toward zero and clamps to the int range, so a scale of 2.9
		// fills with 2, -2.9 with -2, and NaN with 0.
		final int s = (int)scale;

		for (int i = 0, j = 0; i++ < length; j += 2)
		{
			a[j] = s;
			a[j + 1] = s;
		}
	}

	public static final void V(final int[] a, final int length, final double scale)
	{
		final int s = (int)scale;

		for (int i = 0, k = 0; i++ < length; k += 3)
		{
			a[k] = s;
			a[k + 1] = s;
			a[k + 2] = s;
		}
	}

	/**
	 * Has no inputs: data[0] is the output that process fills.
	 */
	public int getInputs()
	{
		return 0;
	}

	public int getOutputs()
	{
		return 1;
	}
}
