/*
 * Computes the factorial of each input element, for double, float and int arrays, in the single
 * mode SS. data[0] is the input and data[1] is the output. Each kernel starts the output at 1 and
 * multiplies it in place by n, n-1 and so on down to 2. Every process overload returns length for
 * SS and -1 for any other mode.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Factorial extends Operator implements Constants
{
	public Factorial()
	{
		super();
	}

	public Factorial(final int flags)
	{
		super(flags);
	}

	public Factorial(final double scale)
	{
		super(scale);
	}

	public Factorial(final int flags, final double scale)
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
	 * The cast to long truncates toward zero, so 4.7 gives 4! = 24. Zero, one, negative values and
	 * NaN (which casts to 0) all give 1. Results past 170! exceed the double range and become
	 * infinity.
	 */
	public static final void SS(final double[] a, final double[] b, final int length)
	{
		for (int i = 0; i < length; i++)
		{
			b[i] = 1;
			for (long nf = (long) a[i]; nf > 1; nf--)
				b[i] *= nf;
		}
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
	 * The output is rounded to float after each multiplication, and from 35! on the result is
	 * infinity.
	 */
	public static final void SS(final float[] a, final float[] b, final int length)
	{
		for (int i = 0; i < length; i++)
		{
			b[i] = 1;
			for (long nf = (long) a[i]; nf > 1; nf--)
				b[i] *= nf;
		}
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
	 * b[i] *= nf multiplies in long and narrows back to int. Results up to 12! = 479001600 are
	 * exact, but 13! wraps instead of giving 6227020800.
	 */
	public static final void SS(final int[] a, final int[] b, final int length)
	{
		for (int i = 0; i < length; i++)
		{
			b[i] = 1;
			for (long nf = a[i]; nf > 1; nf--)
				b[i] *= nf;
		}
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
