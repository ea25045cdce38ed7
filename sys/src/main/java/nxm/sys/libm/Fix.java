/*
 * Truncates each input element toward zero, for double, float and int arrays, in the single mode
 * SS. data[0] is the input and data[1] is the output. For each type, both process forms call the
 * same kernel and return length, or -1 for any other mode.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Fix extends Operator implements Constants
{
	public Fix()
	{
		super();
	}

	public Fix(final int flags)
	{
		super(flags);
	}

	public Fix(final double scale)
	{
		super(scale);
	}

	public Fix(final int flags, final double scale)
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

	/**
	 * The cast to int drops the fraction toward zero, so -2.7 gives -2.0 where Floor gives -3.0.
	 * Values past the int range clamp to its bounds, so 1e10 gives 2147483647.0, and NaN gives
	 * 0.0.
	 */
	public static final void SS(final double[] a, final double[] b, final int length)
	{
		for (int i = 0; i < length; i++)
			b[i] = (int) a[i];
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

	/**
	 * The cast goes through int, so float inputs above the int range come back as
	 * Integer.MAX_VALUE converted to float, which is 2147483648.0f.
	 */
	public static final void SS(final float[] a, final float[] b, final int length)
	{
		for (int i = 0; i < length; i++)
			b[i] = (int) a[i];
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

	/**
	 * int data has no fraction, so the output is a copy of the input.
	 */
	public static final void SS(final int[] a, final int[] b, final int length)
	{
		for (int i = 0; i < length; i++)
			b[i] = a[i];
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
