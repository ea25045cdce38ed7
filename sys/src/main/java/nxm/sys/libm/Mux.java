package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
*	<p>
*	<pre>
*	Mux.java:Operates[SSC]
*	
*	 SS-->C: 
*	 SSC:	Stream Stream Combine (interleaves two inputs into one complex output)
*	</pre>
*	</p>
*	
*	@see Operator 
*	@see Constants
*/

public final class Mux extends Operator implements Constants {
	
/** Constructor
*/
	
	public Mux(){
	}
	
// >>> flags -----------------------
	
/** Constructor
*	@param flags operator flags
*/
	
	public Mux(int flags){
		super(flags);
	}
	
// >>> gain ------------------------
	
/** Constructor
*	@param gain scale (not used by this operator)
*/
	
	public Mux(double gain){
		super(gain);
	}
	
// >>> flags/gain ------------------
	
/** Constructor
*	@param flags operator flags
*	@param gain scale (not used by this operator)
*/
	
	public Mux(int flags, double gain){
		super(flags, gain);
	}
	
//  +-----------------------------------------------------------------+

/** @Override validate mode. */

	@Override
	public final int validate(char type, int iob, int mode){
		// Only the interleave mode is accepted; any other code returns NOSUPPORT so callers can
		// reject it before processing.
		switch(mode){
			case SSC:
				return iob;
			default:
				return NOSUPPORT;
		}
	}
	
/** @Override process D*. */
	
	@Override // [SSC]
	public final int process(double[][] src, int iob, int mode){
		switch(mode){
			case SSC:
				// Slot 0 is the left input, slot 1 the right and slot 2 the output, matching the
				// S, S, C digits of the mode from lowest upward. The gain argument is ignored.
				SSC(src[0], src[1], src[2], iob); return iob;
			default:
				return NOSUPPORT;
		}
	}
	
	@Override // [SSC]
	public final int process(double[][] src, int iob, int mode, double gain){
		switch(mode){
			case SSC:
				SSC(src[0], src[1], src[2], iob); return iob;
			default:
				return NOSUPPORT;
		}
	}
	
/** Stream Stream Combine
*	<p>
*	mux for streams
*	</p>
*	@param src_a src stream one
*	@param src_b src stream two
*	@param dst destination
*	@param iob number of io or block size
*/
	
	public final static void SSC(double[] src_a, double[] src_b, double[] dst, int iob){
		//	right is constant (sampled at row 0)
		if(src_b.length == 1){
			// Right input holds a single value, so it is repeated beside every left sample. The
			// check on src_b comes first, so when both inputs have length 1 this branch wins and
			// src_a is read at k = 0..iob-1, which throws unless iob is at most 1.
			int i = iob;
			int j = 0;	//	destination offset
			int k = 0;	//	input offset
			// Output is interleaved pairs, so dst needs at least 2*iob slots. For iob = 3, a =
			// {1,2,3}, b = {9}, dst becomes {1,9,2,9,3,9}.
			while(i-- > 0){
				dst[j++] = src_a[k++];	//	src stream
				dst[j++] = src_b[0];	//	rgt[const]
			}
		}
		//	left is constant (sampled at row 0)
		else if(src_a.length == 1){
			// Only reached when src_b has more than one element; the left value is repeated and
			// the right input is streamed.
			int i = iob;
			int j = 0;	//	destination offset
			int k = 0;	//	input offset
			while(i-- > 0){
				dst[j++] = src_a[0];	//	lft[const]
				dst[j++] = src_b[k++];	//	rgt
			}
		}
		//	process streams
		else {
			// Both inputs are read at the same index k, so each needs at least iob elements and
			// dst needs 2*iob. For a = {1,2}, b = {5,6}, dst becomes {1,5,2,6}.
			int i = iob;
			int j = 0;	//	destination offset
			int k = 0;	//	input offset
			while(i-- > 0){
				dst[j++] = src_a[k];	//	lft[stream]
				dst[j++] = src_b[k];	//	rgt[stream]
				++k;
			}
		}
	}
	
//  +-----------------------------------------------------------------+
	
/** @Override process F*. */
	
	@Override // [SSC]
	public final int process(float[][] src, int iob, int mode){
		switch(mode){
			case SSC:
				SSC(src[0], src[1], src[2], iob); return iob;
			default:
				return NOSUPPORT;
		}
	}
	
	@Override // [SSC]
	public final int process(float[][] src, int iob, int mode, double gain){
		switch(mode){
			case SSC:
				SSC(src[0], src[1], src[2], iob); return iob;
			default:
				return NOSUPPORT;
		}
	}
	
/** Stream Stream Combine
*	<p>
*	mux for streams
*	</p>
*	@param src_a src stream one
*	@param src_b src stream two
*	@param dst destination
*	@param iob number of io or block size
*/
	
	public final static void SSC(float[] src_a, float[] src_b, float[] dst, int iob){
		//	right is constant (sampled at row 0)
		if(src_b.length == 1){
			// Same interleave rule as the double form: dst must hold 2*iob values, and a length-1
			// right input takes priority over a length-1 left input.
			int i = iob;
			int j = 0;	//	destination offset
			int k = 0;	//	input offset
			while(i-- > 0){
				dst[j++] = src_a[k++];	//	src stream
				dst[j++] = src_b[0];	//	rgt[const]
			}
		}
		//	left is constant (sampled at row 0)
		else if(src_a.length == 1){
			int i = iob;
			int j = 0;	//	destination offset
			int k = 0;	//	input offset
			while(i-- > 0){
				dst[j++] = src_a[0];	//	lft[const]
				dst[j++] = src_b[k++];	//	rgt
			}
		}
		//	process streams
		else {
			int i = iob;
			int j = 0;	//	destination offset
			int k = 0;	//	input offset
			while(i-- > 0){
				dst[j++] = src_a[k];	//	lft[stream]
				dst[j++] = src_b[k];	//	rgt[stream]
				++k;
			}
		}
	}
	
//  +-----------------------------------------------------------------+
	
/** @Override process I*. */
	
	@Override // [SSC]
	public final int process(int[][] src, int iob, int mode){
		switch(mode){
			case SSC:
				SSC(src[0], src[1], src[2], iob); return iob;
			default:
				return NOSUPPORT;
		}
	}
	
	@Override // [SSC]
	public final int process(int[][] src, int iob, int mode, double gain){
		switch(mode){
			case SSC:
				SSC(src[0], src[1], src[2], iob); return iob;
			default:
				return NOSUPPORT;
		}
	}
	
/** Stream Stream Combine
*	<p>
*	mux for streams
*	</p>
*	@param src_a src stream one
*	@param src_b src stream two
*	@param dst destination
*	@param iob number of io or block size
*/
	
	public final static void SSC(int[] src_a, int[] src_b, int[] dst, int iob){
		//	right is constant (sampled at row 0)
		if(src_b.length == 1){
			// Same interleave rule as the double form: dst must hold 2*iob values, and a length-1
			// right input takes priority over a length-1 left input.
			int i = iob;
			int j = 0;	//	destination offset
			int k = 0;	//	input offset
			while(i-- > 0){
				dst[j++] = src_a[k++];	//	src stream
				dst[j++] = src_b[0];	//	rgt[const]
			}
		}
		//	left is constant (sampled at row 0)
		else if(src_a.length == 1){
			int i = iob;
			int j = 0;	//	destination offset
			int k = 0;	//	input offset
			while(i-- > 0){
				dst[j++] = src_a[0];	//	lft[const]
				dst[j++] = src_b[k++];	//	rgt
			}
		}
		//	process streams
		else {
			int i = iob;
			int j = 0;	//	destination offset
			int k = 0;	//	input offset
			while(i-- > 0){
				dst[j++] = src_a[k];	//	lft[stream]
				dst[j++] = src_b[k];	//	rgt[stream]
				++k;
			}
		}
	}
	
//  +-----------------------------------------------------------------+

/** Get Number of Inputs
*	@return number of Inputs
*/
	
	@Override
	public int getInputs(){
		// Two inputs feed one interleaved output, matching the three buffers read from src.
		return 2;
	}
	
/** Get Number of Outputs
*	@return number of Outputs
*/
	
	@Override
	public int getOutputs(){
		return 1;
	}
	
}
