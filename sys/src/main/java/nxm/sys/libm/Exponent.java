/*
 * Computes scale times e raised to each input element, for double, float and int arrays, in the
 * single mode SS. data[0] is the input and data[1] is the output. The three-argument process
 * overloads use the inherited scale value. The four-argument overloads use the scale passed in.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Exponent extends Operator implements Constants
{
	public Exponent()
	{
		super();
	}

	public Exponent(final int flags)
	{
		super(flags);
	}

	public Exponent(final double scale)
	{
		super(scale);
	}

	public Exponent(final int flags, final double scale)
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
		// Passes the inherited scale, so a caller changes the multiplier through that value, not
		// through this call.
		switch (mode)
		{

		case SS:
			SS(data[0], data[1], length, scale);
			return length;
		}

		return -1;
	}

	public final int process(final double[][] data, final int length, final int mode, final double scale)
	{
		switch (mode)
		{
		case SS:
			SS(data[0], data[1], length, scale);
			return length;
		}

		return -1;
	}

	/**
	 * Example: scale=2, a={0,1} gives b={2, 5.4366...}. Math.exp returns infinity for inputs above
	 * about 709.78, so those outputs become infinite for a positive scale.
	 */
	public static final void SS(final double[] a, final double[] b, final int length, final double scale)
	{
		for (int i = 0; i < length; i++)
			b[i] = scale * Math.exp(a[i]);
	}

	// *******************
	// float unary operators
	// *******************

	public final int process(final float[][] data, final int length, final int mode)
	{
		switch (mode)
		{

		case SS:
			SS(data[0], data[1], length, scale);
			return length;
		}

		return -1;
	}

	public final int process(final float[][] data, final int length, final int mode, final double scale)
	{
		switch (mode)
		{
		case SS:
			SS(data[0], data[1], length, scale);
			return length;
		}

		return -1;
	}

	/**
	 * The product is formed in double and then narrowed to float, so any value above the float
	 * range becomes infinity; with scale 1 this starts near a=88.7.
	 */
	public static final void SS(final float[] a, final float[] b, final int length, final double scale)
	{
		for (int i = 0; i < length; i++)
			b[i] = (float) (scale * Math.exp(a[i]));
	}

	// *******************
	// int unary operators
	// *******************

	public final int process(final int[][] data, final int length, final int mode)
	{
		switch (mode)
		{

		case SS:
			SS(data[0], data[1], length, scale);
			return length;

		}

		return -1;
	}

	public final int process(final int[][] data, final int length, final int mode, final double scale)
	{
		switch (mode)
		{

		case SS:
			SS(data[0], data[1], length, scale);
			return length;

		}

		return -1;
	}

	/**
	 * The double result is cast to int, which truncates toward zero and clamps to the int range.
	 * With scale=1, a=1 gives 2 rather than 2.718, and a large a gives Integer.MAX_VALUE.
	 */
	public static final void SS(final int[] a, final int[] b, final int length, final double scale)
	{
		for (int i = 0; i < length; i++)
			b[i] = (int) (scale * Math.exp(a[i]));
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
