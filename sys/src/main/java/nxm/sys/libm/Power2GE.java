/*
 * Maps each input element through MMath.power2GE into a same-length output, for double, float and
 * int buffers. Each process overload accepts only the SS mode and passes in[0] as input and in[1]
 * as output to the matching static SS kernel. Any other mode returns -1, as validate reports.
 * Floating-point inputs are cast to int before the call, and the int result is widened on store.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 *  Applies MMath.power2GE to each input array element.
 *  <p>
 */
public final class Power2GE extends Operator implements Constants {

/**************************************************************************************************/
	public Power2GE() { super(); }

	public Power2GE(int opts) { super(opts); }

	public Power2GE(double scale) { super(scale); }

	public Power2GE(int opts, double scale) { super(opts, scale); }

/**************************************************************************************************/
	@Override
	public int getInputs() { return 1; }

	@Override
	public int getOutputs() { return 1; }

/**************************************************************************************************/
	@Override
	public final int validate(final char type, final int length, final int mode) {
		// Only SS is supported; length passes through as the output count.
		switch(mode) {
			case SS: return length;
			default: return -1;
		}
	}

/**************************************************************************************************/
	@Override
	public final int process(double[][] in, final int length, final int mode) {
		switch(mode) {
			case SS: SS(in[0], in[1], length); break;
			default: return -1;
		}

		return length;
	}

	@Override
	public final int process(double[][] in, final int length, final int mode, double scale) {
		// The scale argument is not used; this matches the three-argument form.
		switch(mode) {
			case SS: SS(in[0], in[1], length); break;
			default: return -1;
		}

		return length;
	}

/**************************************************************************************************/
	public static final void SS(final double[] a, final double[] b, final int length) {
		// The (int) cast truncates toward zero before the call. So 5.9 and 5.0 both reach power2GE
		// as 5, and -0.7 reaches it as 0.
		for(int j = 0 ; j<length; j++) { b[j] = MMath.power2GE((int) a[j]); }
	}


/**************************************************************************************************/
	@Override
	public final int process(float[][] in, final int length, final int mode) {
		switch(mode) {
			case SS: SS(in[0], in[1], length); break;
			default: return -1;
		}

		return length;
	}

	@Override
	public final int process(float[][] in, final int length, final int mode, double scale) {
		switch(mode) {
			case SS: SS(in[0], in[1], length); break;
			default: return -1;
		}

		return length;
	}

/**************************************************************************************************/
	public static final void SS(final float[] a, final float[] b, final int length) {
		// As in the double kernel, the float value is truncated to int first. The int result
		// widens to float on store, which keeps every int exactly only up to 2^24 in magnitude.
		for(int j = 0 ; j<length; j++) { b[j] = MMath.power2GE((int) a[j]); }
	}


/**************************************************************************************************/
	@Override
	public final int process(int[][] in, final int length, final int mode) {
		switch(mode) {
			case SS: SS(in[0], in[1], length); break;
			default: return -1;
		}

		return length;
	}

	@Override
	public final int process(int[][] in, final int length, final int mode, double scale) {
		switch(mode) {
			case SS: SS(in[0], in[1], length); break;
			default: return -1;
		}

		return length;
	}

/**************************************************************************************************/
	public static final void SS(final int[] a, final int[] b, final int length) {
		// Int input needs no cast, so each element reaches power2GE unchanged.
		for(int j = 0 ; j<length; j++) { b[j] = MMath.power2GE(a[j]); }
	}

}
