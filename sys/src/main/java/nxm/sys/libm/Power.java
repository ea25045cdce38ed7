/*
 * Raises values to powers element by element for double, float and int buffers. Each process
 * overload checks the mode and hands in[0], in[1] and in[2] to the matching static kernel, which
 * writes in[2]; process then returns the element count. In SSS mode all three buffers hold plain
 * values. In CSC mode in[0] and in[2] hold interleaved real/imaginary pairs and in[1] holds one
 * real exponent per element. Either input may hold a single value, which is then paired with every
 * element of the other.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 *  Exponentiate input array elements by power of input B array.
 *  <p>
 */
public final class Power extends Operator implements Constants {

/**************************************************************************************************/
	public Power() { super(); }

	public Power(int opts) { super(opts); }

	public Power(double scale) { super(scale); }

	public Power(int opts, double scale) { super(opts, scale); }

/**************************************************************************************************/
	@Override
	public int getInputs() { return 2; }

	@Override
	public int getOutputs() { return 1; }

/**************************************************************************************************/
	@Override
	public final int validate(final char type, final int length, final int mode) {
		// Only SSS and CSC are accepted, and length is passed through unchanged; -1 marks any
		// other mode, matching what process returns for it.
		switch(mode) {
			case SSS: return length;
			case CSC: return length;
			default: return -1;
		}
	}

/**************************************************************************************************/
	@Override
	public final int process(double[][] in, final int length, final int mode) {
		// The count returned is in elements, not slots, so in CSC mode in[2] receives 2*length
		// values.
		switch(mode) {
			case SSS: SSS(in[0], in[1], in[2], length); break;
			case CSC: CSC(in[0], in[1], in[2], length); break;
			default: return -1;
		}

		return length;
	}

	@Override
	public final int process(double[][] in, final int length, final int mode, double scale) {
		// The scale argument is not used, so this acts like the three-argument form.
		switch(mode) {
			case SSS: SSS(in[0], in[1], in[2], length); break;
			case CSC: CSC(in[0], in[1], in[2], length); break;
			default: return -1;
		}

		return length;
	}

/**************************************************************************************************/
	public static final void SSS(final double[] a, final double[] b, final double[] c, final int length) {
		// The array lengths choose how inputs are paired. A one-slot b is an exponent for every
		// a[j]; otherwise a one-slot a is a base for every b[j]; otherwise both are read
		// elementwise. If both have one slot, the first branch wins and reads a[j], so length must
		// then be 1. Example: a={2,3,4}, b={2}, length 3 gives c={4,9,16}.
		if(b.length==1) { for(int j = 0       ; j<length; j++) { c[j] = Math.pow(a[j]   , b[0]); }}
		else if(a.length==1) { for(int j = 0  ; j<length; j++) { c[j] = Math.pow(a[0]   , b[j]); }}
		else                  { for(int j = 0 ; j<length; j++) { c[j] = Math.pow(a[j]   , b[j]); }}
	}

	public static final void CSC(final double[] a, final double[] b, final double[] c, final int length) {
		double mag,pha;
		int idx;

		// Works in polar form. The modulus sqrt(re*re+im*im) raised to the exponent is written as
		// the squared modulus raised to half the exponent. The phase atan2(im,re) is multiplied by
		// the exponent, and cos and sin convert the result back. This branch uses the one exponent
		// b[0] for every complex element.
		if     (b.length == 1) for(int i=0;i<length;i++) { idx = i*2;
			                     mag = Math.pow(a[idx]*a[idx] + a[idx+1]*a[idx+1],0.5*b[0]);
                                 // atan2 returns a phase in [-pi, pi], so non-integer exponents
                                 // follow that principal branch. Example: a=(0,1), b=2 gives
                                 // modulus 1^1=1 and phase (pi/2)*2=pi, so c is about (-1,
                                 // 1.2e-16).
                                 pha = Math.atan2(a[idx+1],a[idx])*b[0];
                                 c[idx]   = mag*Math.cos(pha);
                                 c[idx+1] = mag*Math.sin(pha);
                                }

		else if(a.length == 2) for(int i=0;i<length;i++) { idx = i*2;
			                     // A two-slot a is a single complex base. Its modulus and phase
			                     // are the same on every pass, and only the exponent b[i] changes.
			                     mag = Math.pow(a[0]*a[0] + a[1]*a[1],0.5*b[i]);
                                 pha = Math.atan2(a[1],a[0])*b[i];
                                 c[idx]   = mag*Math.cos(pha);
                                 c[idx+1] = mag*Math.sin(pha); }

		else                   for(int i=0;i<length;i++) { idx = i*2;
			                     // Elementwise case: complex element i sits at a[2i] and a[2i+1],
			                     // and b[i] is its exponent.
			                     mag = Math.pow(a[idx]*a[idx] + a[idx+1]*a[idx+1],0.5*b[i]);
                                 pha = Math.atan2(a[idx+1],a[idx])*b[i];
                                 c[idx]   = mag*Math.cos(pha);
                                 c[idx+1] = mag*Math.sin(pha);
                                }
	}


/**************************************************************************************************/
	@Override
	public final int process(float[][] in, final int length, final int mode) {
		switch(mode) {
			case SSS: SSS(in[0], in[1], in[2], length); break;
			case CSC: CSC(in[0], in[1], in[2], length); break;
			default: return -1;
		}

		return length;
	}

	@Override
	public final int process(float[][] in, final int length, final int mode, double scale) {
		switch(mode) {
			case SSS: SSS(in[0], in[1], in[2], length); break;
			case CSC: CSC(in[0], in[1], in[2], length); break;
			default: return -1;
		}

		return length;
	}

/**************************************************************************************************/
	public static final void SSS(final float[] a, final float[] b, final float[] c, final int length) {
		// Same pairing rules as the double kernel, with each double result rounded to float.
		if(b.length==1) { for(int j = 0       ; j<length; j++) { c[j] = (float) Math.pow(a[j]   , b[0]); }}
		else if(a.length==1) { for(int j = 0  ; j<length; j++) { c[j] = (float) Math.pow(a[0]   , b[j]); }}
		else                  { for(int j = 0 ; j<length; j++) { c[j] = (float) Math.pow(a[j]   , b[j]); }}
	}

	public static final void CSC(final float[] a, final float[] b, final float[] c, final int length) {
		double mag,pha;
		int idx;

		// Same polar method as the double kernel. The float parts widen to double, so only the two
		// stored parts are narrowed to float.
		if(b.length == 1) for(int i=0;i<length;i++) { idx = i*2;
			                     mag = Math.pow(a[idx]*a[idx] + a[idx+1]*a[idx+1],0.5*b[0]);
                                 pha = Math.atan2(a[idx+1],a[idx])*b[0];
                                 c[idx]   = (float) (mag*Math.cos(pha));
                                 c[idx+1] = (float) (mag*Math.sin(pha));
                                }

		else if(a.length == 2) for(int i=0;i<length;i++) { idx = i*2;
			                     mag = Math.pow(a[0]*a[0] + a[1]*a[1],0.5*b[i]);
                                 pha = Math.atan2(a[1],a[0])*b[i];
                                 c[idx]   = (float) (mag*Math.cos(pha));
                                 c[idx+1] = (float) (mag*Math.sin(pha));}

		else               for(int i=0;i<length;i++) { idx = i*2;
			                     mag = Math.pow(a[idx]*a[idx] + a[idx+1]*a[idx+1],0.5*b[i]);
                                 pha = Math.atan2(a[idx+1],a[idx])*b[i];
                                 c[idx]   = (float) (mag*Math.cos(pha));
                                 c[idx+1] = (float) (mag*Math.sin(pha));
                                }
	}


/**************************************************************************************************/
	@Override
	public final int process(int[][] in, final int length, final int mode) {
		switch(mode) {
			case SSS: SSS(in[0], in[1], in[2], length); break;
			case CSC: CSC(in[0], in[1], in[2], length); break;
			default: return -1;
		}

		return length;
	}

	@Override
	public final int process(int[][] in, final int length, final int mode, double scale) {
		switch(mode) {
			case SSS: SSS(in[0], in[1], in[2], length); break;
			case CSC: CSC(in[0], in[1], in[2], length); break;
			default: return -1;
		}

		return length;
	}

/**************************************************************************************************/
	public static final void SSS(final int[] a, final int[] b, final int[] c, final int length) {
		// The int cast truncates toward zero and saturates out-of-range values. So pow(2,-1)=0.5
		// becomes 0, and pow(10,10) becomes Integer.MAX_VALUE.
		if(b.length==1) { for(int j = 0       ; j<length; j++) { c[j] = (int) Math.pow(a[j]   , b[0]); }}
		else if(a.length==1) { for(int j = 0  ; j<length; j++) { c[j] = (int) Math.pow(a[0]   , b[j]); }}
		else                  { for(int j = 0 ; j<length; j++) { c[j] = (int) Math.pow(a[j]   , b[j]); }}
	}

	public static final void CSC(final int[] a, final int[] b, final int[] c, final int length) {
		double mag,pha;
		int idx;

		// The squared parts are formed in int arithmetic before being widened for Math.pow, and
		// both output parts truncate toward zero. So a=(0,1), b=2 gives c=(-1,0), because the sine
		// term near 1.2e-16 truncates to 0.
		if(b.length == 1) for(int i=0;i<length;i++) { idx = i*2;
			                     mag = Math.pow(a[idx]*a[idx] + a[idx+1]*a[idx+1],0.5*b[0]);
                                 pha = Math.atan2(a[idx+1],a[idx])*b[0];
                                 c[idx]   = (int) (mag*Math.cos(pha));
                                 c[idx+1] = (int) (mag*Math.sin(pha));
                                }

		else if(a.length == 2) for(int i=0;i<length;i++) { idx = i*2;
			                     mag = Math.pow(a[0]*a[0] + a[1]*a[1],0.5*b[i]);
                                 pha = Math.atan2(a[1],a[0])*b[i];
                                 c[idx]   = (int) (mag*Math.cos(pha));
                                 c[idx+1] = (int) (mag*Math.sin(pha));}

		else               for(int i=0;i<length;i++) { idx = i*2;
			                     mag = Math.pow(a[idx]*a[idx] + a[idx+1]*a[idx+1],0.5*b[i]);
                                 pha = Math.atan2(a[idx+1],a[idx])*b[i];
                                 c[idx]   = (int) (mag*Math.cos(pha));
                                 c[idx+1] = (int) (mag*Math.sin(pha));
                                }
	}

}
