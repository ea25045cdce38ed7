package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
*	<p>
*	<pre>
*	Noop.java:Operators [SS][CC][VV]
*	
*	 1in1out:
*	 SS		[Stream Stream]
*	 CC		[Complex Complex]
*	 VV		[Vector Vector]
*	</pre>
*	</p>
*
*	@see Operator
*	@see Constants
*/


public final class Noop extends Operator implements Constants {
	
/** Constructor
*	<p>
*	Operator that copies its input unchanged
*	</p>
*/
	
	public Noop(){
	}
	
// >>> flags -----------------------
	
/** Constructor
*	@param flags operator flags
*/
	
	public Noop(int flags){
		super(flags);
	}
	
// >>> gain ------------------------
	
/** Constructor
*	@param gain scale (not used by this operator)
*/
	
	public Noop(double gain){
		super(gain);
	}
	
// >>> flags/gain ------------------
	
/** Constructor
*	@param flags operator flags
*	@param gain scale (not used by this operator)
*/
	
	public Noop(int flags, double gain){
		super(flags, gain);
	}
	
//  +-----------------------------------------------------------------+

/** @Override validate mode. */

	@Override
	public final int validate(char type, int iob, int mode){
		// All three modes copy data; they differ only in how many primitives make up one element
		// (1, 2 or 3).
		switch(mode){
			case SS: return iob; //	stream stream
			case CC: return iob; //	complex complex
			case VV: return iob; //	vector vector
			default: return NOSUPPORT;
		}
	}
	
/** @Override process D*. */
	
	@Override // [SS][CC][VV]
	public final int process(double[][] src, int iob, int mode){
		switch(mode){
			// Slot 0 is the source and slot 1 the destination. The gain overloads ignore the gain,
			// so output always equals input.
			case SS: SS(src[0], src[1], iob); return iob;	//	double stream
			case CC: CC(src[0], src[1], iob); return iob;	//	double complex
			case VV: VV(src[0], src[1], iob); return iob;	//	double vector
			default: return NOSUPPORT;
		}
	}
	
	@Override // [SS][CC][VV]
	public final int process(double[][] src, int iob, int mode, double gain){
		switch(mode){
			case SS: SS(src[0], src[1], iob); return iob;	//	double stream
			case CC: CC(src[0], src[1], iob); return iob;	//	double complex
			case VV: VV(src[0], src[1], iob); return iob;	//	double vector
			default: return NOSUPPORT;
		}
	}
	
/** Stream Stream
*	<p>
*	copy for stream
*	</p>
*	@param src stream source
*	@param dst stream destination
*/
	
	public final static void SS(double[] src, double[] dst, int iob){
		while(--iob > -1) dst[iob] = src[iob];
	}
	
/** Complex Complex
*	<p>
*	copy for complex
*	</p>
*	@param src complex source
*	@param dst complex destination
*/
	
	public final static void CC(double[] src, double[] dst, int iob){
		// iob counts complex elements, not primitives, so 2*iob values are copied. For iob = 2,
		// indices 0..3 are copied.
		int i = iob, j = 0, k = 0;
		while(i-- > 0){
			k = j++ << 1;
			dst[k] = src[k];
			// The pre-increment runs before the right side is read, so both sides use the same
			// index.
			dst[++k] = src[k];
		}
	}
	
/** Vector Vector
*	<p>
*	copy for vector
*	</p>
*	@param src vector source
*	@param dst vector destination
*/
	
	public final static void VV(double[] src, double[] dst, int iob){
		// Each element is three primitives: element j covers 3j..3j+2, so iob = 2 copies indices
		// 0..5.
		int i = iob, j = 0, k = 0;
		while(i-- > 0){
			k = j++ * 3;
			dst[k] = src[k];
			dst[++k] = src[k];
			dst[++k] = src[k];
		}
	}
	
//  +-----------------------------------------------------------------+
	
/** @Override process F*. */
	
	@Override // [SS][CC][VV]
	public final int process(float[][] src, int iob, int mode){
		switch(mode){
			case SS: SS(src[0], src[1], iob); return iob;	//	float stream
			case CC: CC(src[0], src[1], iob); return iob;	//	float complex
			case VV: VV(src[0], src[1], iob); return iob;	//	float vector
			default: return NOSUPPORT;
		}
	}
	
	@Override // [SS][CC][VV]
	public final int process(float[][] src, int iob, int mode, double gain){
		switch(mode){
			case SS: SS(src[0], src[1], iob); return iob;	//	float stream
			case CC: CC(src[0], src[1], iob); return iob;	//	float complex
			case VV: VV(src[0], src[1], iob); return iob;	//	float vector
			default: return NOSUPPORT;
		}
	}
	
/** Stream Stream
*	<p>
*	copy for stream
*	</p>
*	@param src stream source
*	@param dst stream destination
*/
	
	public final static void SS(float[] src, float[] dst, int iob){
		while(--iob > -1) dst[iob] = src[iob];
	}
	
/** Complex Complex
*	<p>
*	copy for complex
*	</p>
*	@param src complex source
*	@param dst complex destination
*/
	
	public final static void CC(float[] src, float[] dst, int iob){
		int i = iob, j = 0, k = 0;
		while(i-- > 0){
			k = j++ << 1;
			dst[k] = src[k];
			dst[++k] = src[k];
		}
	}
	
/** Vector Vector
*	<p>
*	copy for vector
*	</p>
*	@param src vector source
*	@param dst vector destination
*/
	
	public final static void VV(float[] src, float[] dst, int iob){
		// Same layout as the double form, three primitives per element, so 3*iob values.
		int i = iob, j = 0, k = 0;
		while(i-- > 0){
			k = j++ * 3;
			dst[k] = src[k];
			dst[++k] = src[k];
			dst[++k] = src[k];
		}
	}
	
//  +-----------------------------------------------------------------+
	
/** @Override process I*. */
	
	@Override // [SS][CC][VV]
	public final int process(int[][] src, int iob, int mode){
		switch(mode){
			case SS: SS(src[0], src[1], iob); return iob;	//	int stream
			case CC: CC(src[0], src[1], iob); return iob;	//	int complex
			case VV: VV(src[0], src[1], iob); return iob;	//	int vector
			default: return NOSUPPORT;
		}
	}
	
	@Override // [SS][CC][VV]
	public final int process(int[][] src, int iob, int mode, double gain){
		switch(mode){
			case SS: SS(src[0], src[1], iob); return iob;	//	int stream
			case CC: CC(src[0], src[1], iob); return iob;	//	int complex
			case VV: VV(src[0], src[1], iob); return iob;	//	int vector
			default: return NOSUPPORT;
		}
	}
	
/** Stream Stream
*	<p>
*	copy for stream
*	</p>
*	@param src stream source
*	@param dst stream destination
*/
	
	public final static void SS(int[] src, int[] dst, int iob){
		while(--iob > -1) dst[iob] = src[iob];
	}
	
/** Complex Complex
*	<p>
*	copy for complex
*	</p>
*	@param src complex source
*	@param dst complex destination
*/
	
	public final static void CC(int[] src, int[] dst, int iob){
		// Same layout as the double form, two primitives per element, so 2*iob values.
		int i = iob, j = 0, k = 0;
		while(i-- > 0){
			k = j++ << 1;
			dst[k] = src[k];
			dst[++k] = src[k];
		}
	}
	
/** Vector Vector
*	<p>
*	copy for vector
*	</p>
*	@param src vector source
*	@param dst vector destination
*/
	
	public final static void VV(int[] src, int[] dst, int iob){
		int i = iob, j = 0, k = 0;
		while(i-- > 0){
			k = j++ * 3;
			dst[k] = src[k];
			dst[++k] = src[k];
			dst[++k] = src[k];
		}
	}
	
//  +-----------------------------------------------------------------+

/** Get Number of Inputs
*	@return number of Inputs
*/
	
	@Override
	public int getInputs(){
		// A copy has one source and one destination.
		return 1;
	}
	
/** Get Number of Outputs
*	@return number of Outputs
*/
	
	@Override
	public int getOutputs(){
		return 1;
	}
	
}
