/*
 * Fills an output buffer with uniform values in [0,1) times a scale, using a linear congruential
 * step on a fraction held in a double. The only state is the static seed, shared by every instance
 * and call. Each get starts from seed/2^26 and stores its last fraction back as an integer, so
 * successive calls continue one stream. Modes C and V fill two and three values per element.
 */
package nxm.sys.libm;

/**
 *  Uniform, pseudo-random number generator.
 *  Random output array with restricted normalization range [0,1[, multiplied by the scale.
 *  <p>
 */
public class Random extends Operator {
 	/**
 	 * T26 is 2^26. The state is a fraction in [0,1), so BI is B already divided by 2^26 and the
 	 * step can add it directly.
 	 */
 	private static final double A  = 67081293.0;
 	private static final double B  = 14181771.0;
 	private static final double T26 = 67108864.0;
	private static final double BI = B/T26;

	/**
	 * Static, so every Random instance draws from this one stream. get reads it at the start and
	 * rewrites it at the end.
	 */
	private static int seed = 123456789;

/**************************************************************************************************/
	public Random() { super(); }

	public Random(int opts) { super(opts); }

	public Random(double scale) { super(scale); }

	public Random(int opts, double scale) { super(opts, scale); }

/**************************************************************************************************/
	@Override
	public int getInputs() { return 0; }

	@Override
	public int getOutputs() { return 1; }

/**************************************************************************************************/
	@Override
	public int validate(final char type, final int length, final int mode) {
		switch(mode) {
			case S: return length;
			case C: return length;
			case V: return length;
		}

		return -1;
	}

/**************************************************************************************************/
	@Override
	public int process(double[][] in, final int length, final int mode, double scale) {
		switch(mode) {
			case S: Random.get(in[0],length,scale); break;
			case C: Random.get(in[0],2*length,scale); break;
			case V: Random.get(in[0],3*length,scale); break;
			default: return -1;
		}

		return length;
	}

	@Override
	public int process(double[][] in, final int length, final int mode) {
		switch(mode) {
			// This form multiplies by the operator's own scale field, while the four-argument form
			// uses its argument.
			case S: Random.get(in[0],length,scale); break;
			case C: Random.get(in[0],2*length,scale); break;
			case V: Random.get(in[0],3*length,scale); break;
			default: return -1;
		}

		return length;
	}

	public static void get(double[] real, int length, double scale) {
		// Example: seed 0 gives sis 0. The first step yields BI, about 0.2113, and after that one
		// value the stored seed becomes 14181771.
		double sis = Random.seed/T26;

		int i=0;
		while(i<length) {
			    // keep only the fractional part of the linear congruential step
			    sis = A * sis + BI;
			    sis -= (int) sis;
			real[i++] = sis*scale; 
		}

		// Truncating to int keeps the state only on a 2^-26 grid. With length 0 the seed is
		// written back unchanged, since dividing and multiplying by 2^26 are exact.
		Random.seed = (int) (sis*T26);
	}

/**************************************************************************************************/
	@Override
	public int process(float[][] in, final int length, final int mode, double scale) {
		switch(mode) {
			case S: Random.get(in[0],length,scale); break;
			case C: Random.get(in[0],2*length,scale); break;
			case V: Random.get(in[0],3*length,scale); break;
			default: return -1;
		}

		return length;
	}

	@Override
	public int process(float[][] in, final int length, final int mode) {
		switch(mode) {
			case S: Random.get(in[0],length,scale); break;
			case C: Random.get(in[0],2*length,scale); break;
			case V: Random.get(in[0],3*length,scale); break;
			default: return -1;
		}

		return length;
	}

	public static void get(float[] real, int length, double scale) {
		double sis = Random.seed/T26;

		int i=0;
		while(i<length) {
			    sis = A * sis + BI;
			    sis -= (int) sis;
			real[i++] = (float) (sis*scale); 
		}

		Random.seed = (int) (sis*T26);
	}

	public static int getSeed() { return seed; }

	public static void setSeed(final int newSeed) {
		// Values of 2^26 or more are rejected; an accepted value gives the next starting fraction
		// seed/2^26.
		if(newSeed>=T26)
		  throw new IllegalArgumentException("new seed ["+newSeed+"] must be less than 2^26");
		  
		seed = newSeed;
	}

}
