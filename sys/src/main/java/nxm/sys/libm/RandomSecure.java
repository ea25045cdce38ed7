/*
 * Fills an output buffer with uniform random values from one static SecureRandom shared by all
 * instances, and never applies a scale. Double and float buffers take nextDouble values in [0,1);
 * int buffers take nextInt values over the whole int range. Mode S writes length values, C two per
 * element and V three, so buffers need length, 2*length or 3*length slots. The fill methods are
 * instance methods, so callers need an object even though the generator they use is static.
 */
package nxm.sys.libm;

import java.security.SecureRandom;

import nxm.sys.inc.Constants;

/**
 *  Uniform, random number generator.
 *  <p>
 */
public final class RandomSecure extends Operator implements Constants {

/**************************************************************************************************/
	public RandomSecure() { super(); }

	public RandomSecure(int opts) { super(opts); }

	public RandomSecure(double scale) { super(scale); }

	public RandomSecure(int opts, double scale) { super(opts, scale); }

/**************************************************************************************************/
	@Override
	public int getInputs() { return 0; }

	@Override
	public int getOutputs() { return 1; }

/**************************************************************************************************/
	@Override
	public final int validate(final char type, final int length, final int mode) {
		// S, C and V are accepted, and length is returned as the element count rather than the
		// slot count.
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
		// The scale argument is not used; this matches the three-argument form.
		switch(mode) {
			case S: S(in[0],length); break;
			case C: C(in[0],length); break;
			case V: V(in[0],length); break;
			default: return -1;
		}

		return length;
	}

/**************************************************************************************************/
	public final void S(final double[] a, final int length) {
		for(int j = 0; j<length; j++) { a[j] = prng.nextDouble(); }
	}

	public final void C(final double[] a, final int length) {
		int j,l;

		// Two draws per element go to slots 2j and 2j+1; l tracks the slot while j counts
		// elements.
		for(j=0,l=0;j<length;j++,l+=2) { a[l] = prng.nextDouble(); a[l+1] = prng.nextDouble(); }
	}

	public final void V(final double[] a, final int length) {
		int j,l;

		// Three draws per element go to slots 3j through 3j+2.
		for(j=0,l=0;j<length;j++,l+=3) { a[l]=prng.nextDouble(); a[l+1]=prng.nextDouble(); a[l+2]=prng.nextDouble(); }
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
	public final void S(final float[] a, final int length) {
		// Narrowing nextDouble to float can round values just below 1 up to 1.0f, so float output
		// lies in [0,1].
		for(int j = 0; j<length; j++) { a[j] = (float) prng.nextDouble(); }
	}

	public final void C(final float[] a, final int length) {
		int j,l;

		for(j=0,l=0;j<length;j++,l+=2) { a[l] = (float) prng.nextDouble(); a[l+1] = (float) prng.nextDouble(); }
	}

	public final void V(final float[] a, final int length) {
		int j,l;

		for(j=0,l=0;j<length;j++,l+=3) { a[l]=(float) prng.nextDouble(); a[l+1]=(float) prng.nextDouble(); a[l+2]=(float) prng.nextDouble(); }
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
	public final void S(final int[] a, final int length) {
		// nextInt covers every int value, negatives included, so int output is not confined to
		// [0,1).
		for(int j = 0; j<length; j++) { a[j] = prng.nextInt(); }
	}

	public final void C(final int[] a, final int length) {
		int j,l;

		for(j=0,l=0;j<length;j++,l+=2) { a[l] = prng.nextInt(); a[l+1] = prng.nextInt(); }
	}

	public final void V(final int[] a, final int length) {
		int j,l;

		for(j=0,l=0;j<length;j++,l+=3) { a[l]=prng.nextInt(); a[l+1]=prng.nextInt(); a[l+2]=prng.nextInt(); }
	}

/**************************************************************************************************/
	private static final SecureRandom prng = new SecureRandom();

}
