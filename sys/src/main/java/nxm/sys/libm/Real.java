/*
 * Copies the real parts of an interleaved complex buffer into a real buffer, for double, float and
 * int data. Each process overload accepts only the CS mode and passes in[0] as the complex source
 * and in[1] as the destination to the matching static CS kernel. Other modes return -1, as
 * validate reports.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 *  Extract the real parts of a complex input array into a real output array.
 *  <p>
 */
public final class Real extends Operator implements Constants {

/**************************************************************************************************/
	public Real() { super(); }

	public Real(int opts) { super(opts); }

	public Real(double scale) { super(scale); }

	public Real(int opts, double scale) { super(opts, scale); }

/**************************************************************************************************/
	@Override
	public int getInputs() { return 1; }

	@Override
	public int getOutputs() { return 1; }

/**************************************************************************************************/
	@Override
	public final int validate(final char type, final int length, final int mode) {
		// Only CS is supported; length, the number of complex elements, is passed through.
		switch(mode) {
			case CS: return length;
			default: return -1;
		}
	}

/**************************************************************************************************/
	@Override
	public final int process(double[][] in, final int length, final int mode) {
		switch(mode) {
			case CS: CS(in[0], in[1], length); break;
			default: return -1;
		}

		return length;
	}

	@Override
	public final int process(double[][] in, final int length, final int mode, double scale) {
		// The scale argument is not used, so this is the same as the three-argument form.
		switch(mode) {
			case CS: CS(in[0], in[1], length); break;
			default: return -1;
		}

		return length;
	}

/**************************************************************************************************/
	public static final void CS(final double[] a, final double[] b, final int length) {
		// j walks the source two slots at a time and takes the even, real slot, so a needs
		// 2*length slots and b needs length. Example: a={1,2,3,4}, length 2 gives b={1,3}.
		for(int i=0,j=0;i<length;i++,j+=2) { b[i] = a[j]; }
	}

/**************************************************************************************************/
	@Override
	public final int process(float[][] in, final int length, final int mode) {
		switch(mode) {
			case CS: CS(in[0], in[1], length); break;
			default: return -1;
		}

		return length;
	}

	@Override
	public final int process(float[][] in, final int length, final int mode, double scale) {
		switch(mode) {
			case CS: CS(in[0], in[1], length); break;
			default: return -1;
		}

		return length;
	}

/**************************************************************************************************/
	public static final void CS(final float[] a, final float[] b, final int length) {
		// Same stride-2 copy as the double kernel; the odd, imaginary slots are never read.
		for(int i=0,j=0;i<length;i++,j+=2) { b[i] = a[j]; }
	}

/**************************************************************************************************/
	@Override
	public final int process(int[][] in, final int length, final int mode) {
		switch(mode) {
			case CS: CS(in[0], in[1], length); break;
			default: return -1;
		}

		return length;
	}

	@Override
	public final int process(int[][] in, final int length, final int mode, double scale) {
		switch(mode) {
			case CS: CS(in[0], in[1], length); break;
			default: return -1;
		}

		return length;
	}

/**************************************************************************************************/
	public static final void CS(final int[] a, final int[] b, final int length) {
		// Int version of the same copy; values move without conversion.
		for(int i=0,j=0;i<length;i++,j+=2) { b[i] = a[j]; }
	}

}
