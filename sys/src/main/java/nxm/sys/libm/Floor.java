/*
 * Rounds each input element down to the nearest whole number, for double, float and int arrays, in
 * the single mode SS. data[0] is the input and data[1] is the output. Each process overload calls
 * the kernel for its array type and returns length, or -1 for any other mode.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Floor extends Operator implements Constants
{
	public Floor()
	{
		super();
	}

	public Floor(final int flags)
	{
		super(flags);
	}

	public Floor(final double scale)
	{
		super(scale);
	}

	public Floor(final int flags, final double scale)
	{
		super(flags, scale);
	}

	public final int validate(final char type, final int length, final int mode)
	{
		switch (mode)
		{
		case SS:
			return length;
		}

		return -1;
	}

	// *******************
	// double unary operators
	// *******************

	public final int process(final double[][] data, final int length, final int mode)
	{
		switch (mode)
		{

		case SS:
			SS(data[0], data[1], length);
			return length;

		}

		return -1;
	}

	public final int process(final double[][] data, final int length, final int mode, final double scale)
	{
		switch (mode)
		{

		case SS:
			SS(data[0], data[1], length);
			return length;
		}

		return -1;
	}

	public static final void SS(final double[] a, final double[] b, final int length)
	{
		// Math.floor rounds toward negative infinity and returns a double, so -2.5 gives -3.0 and
		// 2.5 gives 2.0. NaN and infinities pass through unchanged, and unlike Fix, no int range
		// limit applies.
		for (int i = 0; i < length; i++)
			b[i] = Math.floor(a[i]);
	}

	// *******************
	// float unary operators
	// *******************

	public final int process(final float[][] data, final int length, final int mode)
	{
		switch (mode)
		{

		case SS:
			SS(data[0], data[1], length);
			return length;

		}

		return -1;
	}

	public final int process(final float[][] data, final int length, final int mode, final double scale)
	{
		switch (mode)
		{

		case SS:
			SS(data[0], data[1], length);
			return length;

		}

		return -1;
	}

	public static final void SS(final float[] a, final float[] b, final int length)
	{
		// The float is widened to double, floored and narrowed back; the floor of any float is
		// itself a float, so the narrowing loses nothing.
		for (int i = 0; i < length; i++)
			b[i] = (float) Math.floor(a[i]);
	}

	// *******************
	// int unary operators
	// *******************

	public final int process(final int[][] data, final int length, final int mode)
	{
		switch (mode)
		{

		case SS:
			SS(data[0], data[1], length);
			return length;

		}

		return -1;
	}

	public final int process(final int[][] data, final int length, final int mode, final double scale)
	{
		switch (mode)
		{

		case SS:
			SS(data[0], data[1], length);
			return length;

		}

		return -1;
	}

	public static final void SS(final int[] a, final int[] b, final int length)
	{
		// Each int widens exactly to double, floor leaves it unchanged, and the cast back yields
		// the input value.
		for (int i = 0; i < length; i++)
			b[i] = (int) Math.floor(a[i]);
	}

	public int getInputs()
	{
		return 1;
	}

	public int getOutputs()
	{
		return 1;
	}
}
