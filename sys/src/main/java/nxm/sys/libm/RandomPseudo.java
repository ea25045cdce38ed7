/*
 * Fills an output buffer with uniform random values and never applies a scale. Double and float
 * buffers take Math.random values in [0,1). Int buffers take java.util.Random.nextInt values
 * across the whole int range, negatives included, from one static generator shared by all
 * instances. The mode sets the layout: S writes length values, C two per element and V three, so
 * the buffer must hold length, 2*length or 3*length slots. No input buffer is read.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 *  Uniform, pseudo-random number generator.
 *  <p>
 */
public final class RandomPseudo extends Operator implements Constants {

/**************************************************************************************************/
	public RandomPseudo() { super(); }

	public RandomPseudo(int opts) { super(opts); }

	public RandomPseudo(double scale) { super(scale); }

	public RandomPseudo(int opts, double scale) { super(opts, scale); }

/**************************************************************************************************/
	@Override
	public int getInputs() { return 0; }

	@Override
	public int getOutputs() { return 1; }

/**************************************************************************************************/
	@Override
	public final int validate(final char type, final int length, final int mode) {
		// S, C and V are accepted, and the element count length is returned, not the slot count.
		switch(mode) {
			case S: return length;
			case C: return length;
			case V: return length;
			default: return -1;
		}
	}

/**************************************************************************************************/
	@Override
	public final int process(double[][] in, final int length, final int mode) {
		switch(mode) {
			case S: S(in[0],length); break;
			case C: C(in[0],length); break;
			case V: V(in[0],length); break;
			default: return -1;
		}

		return length;
	}

	@Override
	public final int process(double[][] in, final int length, final int mode, double scale) {
		// The scale argument is not used, so outputs are never multiplied by it.
		switch(mode) {
			case S: S(in[0],length); break;
			case C: C(in[0],length); break;
			case V: V(in[0],length); break;
			default: return -1;
		}

		return length;
	}

/**************************************************************************************************/
	public static final void S(final double[] a, final int length) {
		for(int j = 0; j<length; j++) { a[j] = Math.random(); }
	}

	public static final void C(final double[] a, final int length) {
		int j,l;

		// l advances by 2 per element, filling slots 2j and 2j+1 with independent draws.
		for(j=0,l=0;j<length;j++,l+=2) { a[l] = Math.random(); a[l+1] = Math.random(); }
	}

	public static final void V(final double[] a, final int length) {
		int j,l;

		// Same pattern with a stride of 3, filling slots 3j, 3j+1 and 3j+2.
		for(j=0,l=0;j<length;j++,l+=3) { a[l]=Math.random(); a[l+1]=Math.random(); a[l+2]=Math.random(); }
	}


/**************************************************************************************************/
	@Override
	public final int process(float[][] in, final int length, final int mode) {
		switch(mode) {
			case S: S(in[0],length); break;
			case C: C(in[0],length); break;
			case V: V(in[0],length); break;
			default: return -1;
		}

		return length;
	}

	@Override
	public final int process(float[][] in, final int length, final int mode, double scale) {
		switch(mode) {
			case S: S(in[0],length); break;
			case C: C(in[0],length); break;
			case V: V(in[0],length); break;
			default: return -1;
		}

		return length;
	}

/**************************************************************************************************/
	public static final void S(final float[] a, final int length) {
		// Rounding a double just below 1 to float can give 1.0f, so float output lies in [0,1].
		for(int j = 0; j<length; j++) { a[j] = (float) Math.random(); }
	}

	public static final void C(final float[] a, final int length) {
		int j,l;

		for(j=0,l=0;j<length;j++,l+=2) { a[l] = (float) Math.random(); a[l+1] = (float) Math.random(); }
	}

	public static final void V(final float[] a, final int length) {
		int j,l;

		for(j=0,l=0;j<length;j++,l+=3) { a[l]=(float) Math.random(); a[l+1]=(float) Math.random(); a[l+2]=(float) Math.random(); }
	}


/**************************************************************************************************/
	@Override
	public final int process(int[][] in, final int length, final int mode) {
		switch(mode) {
			case S: S(in[0],length); break;
			case C: C(in[0],length); break;
			case V: V(in[0],length); break;
			default: return -1;
		}

		return length;
	}

	@Override
	public final int process(int[][] in, final int length, final int mode, double scale) {
		switch(mode) {
			case S: S(in[0],length); break;
			case C: C(in[0],length); break;
			case V: V(in[0],length); break;
			default: return -1;
		}

		return length;
	}

/**************************************************************************************************/
	public static final void S(final int[] a, final int length) {
		// nextInt draws over all 2^32 int values, so unlike the floating-point kernels the results
		// are not limited to [0,1).
		for(int j = 0; j<length; j++) { a[j] = prng.nextInt(); }
	}

	public static final void C(final int[] a, final int length) {
		int j,l;

		for(j=0,l=0;j<length;j++,l+=2) { a[l] = prng.nextInt(); a[l+1] = prng.nextInt(); }
	}

	public static final void V(final int[] a, final int length) {
		int j,l;

		for(j=0,l=0;j<length;j++,l+=3) { a[l]=prng.nextInt(); a[l+1]=prng.nextInt(); a[l+2]=prng.nextInt(); }
	}

/**************************************************************************************************/
	private static final java.util.Random prng = new java.util.Random();

}
