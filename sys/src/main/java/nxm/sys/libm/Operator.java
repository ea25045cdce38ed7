package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
*	<pre>
*	Operator.java
*	
*	Mode codes hold one hex digit per operand, first operand in the lowest digit:
*	  S: stream (1)   C: complex (2)   V: vector (3)   G: group (A)
*	
*	1: SS: stream stream        CC: complex complex        VV: vector vector
*	2: SSS: stream stream stream
*	   SSC: stream stream complex
*	   SCC: stream complex complex
*	   CCC: complex complex complex
*	   GCC: group complex complex
*	   CGC: complex group complex
*	   VSV: vector stream vector
*	   VVV: vector vector vector
*	</pre>
*
*	@see Constants
*/

public class Operator implements Constants {
	
	/**
	 * Each digit value is the number of primitives per element, except G, which marks a group
	 * operand.
	 */
	public final static int S = 0x0001;	//	(one) primitives
	public final static int C = 0x0002;	//	(two) primitives
	public final static int V = 0x0003;	//	(three) primitives
	public final static int G = 0x000A;	//	(group) primitives
	
//	one input, one output
	public final static int SS 		= 0x0011;		//	Stream Stream
	public final static int CS 		= 0x0012;		//	Complex Stream
	public final static int SC 		= 0x0021;		//	Stream Complex
	public final static int CC 		= 0x0022;		//	Complex Complex
	public final static int CG 		= 0x00a2;		//	Complex Group
	public final static int VS 		= 0x0013;		//	Vector Stream
	public final static int VV 		= 0x0033;		//	Vector Vector
	
//	two inputs, one output
	public final static int SSS		= 0x0111;		//	Stream Stream Stream
	public final static int GCC		= 0x0a22;		//	Group Complex Complex
	public final static int CGC		= 0x02a2;		//	Complex Group Complex
	public final static int CSC		= 0x0212;		//	Complex Stream Complex
	public final static int SCC		= 0x0221;		//	Stream Complex Complex
	public final static int CCC		= 0x0222;		//	Complex Complex Complex
	public final static int VSV		= 0x0313;		//	Vector Stream Vector
	public final static int VVV		= 0x0333;		//	Vector Vector Vector
	public final static int CCS		= 0x0122;		//	Complex Complex Stream
	public final static int VVS		= 0x0133;		//	Vector Vector Stream
	public final static int CSS		= 0x0112;		//	Complex Stream Stream
	public final static int SSC		= 0x0211;		//	Stream Stream Complex : mux
	
//	three inputs, one output
	public final static int SSSS	= 0x1111;		//	Stream Stream Stream Stream
	public final static int SSSV	= 0x3111;		//	Stream Stream Stream Vector
	public final static int VSSS	= 0x1113;		//	Vector Stream Stream Stream
	
//	operand flags
	public final static int CNJA	= 0x0008;		//	Conjugate Left
	public final static int CNJB	= 0x0080;		//	Conjugate Right
	public final static int CNJC	= 0x0800;		//	Conjugate Output
	/**
	 * These use bit 2 of the same nibbles, so they can be combined with the conjugate flags
	 * without overlap.
	 */
	public final static int SNGA	= 0x0004;
	public final static int SNGB	= 0x0040;
	public final static int SNGC	= 0x0400;
	
	/**
	 * Returned by validate, process and the count getters when a mode or count is not implemented;
	 * -1 cannot be a valid element count.
	 */
	public final static int NOSUPPORT	= -1;
	
// ~ pf: protected //////////////////////////////////////////////////////
	
	protected int flags;
	protected double scale;
	
// ~ pm: public methods /////////////////////////////////////////////////
	
	public Operator(){
		// The defaults are no flags and unit scale.
		this(0,1.0);
	}
	
/** Public Constructor Flags
*/
	
	public Operator(int flags){
		this(flags,1.0);
	}
	
/** Public Constructor Scale
*/
	
	public Operator(double scale){
		this(0,scale);
	}
	
/** Public Constructor
*	@param flags operator flags
*	@param scale scale input/outputs
*/
	
	public Operator(int flags, double scale){
		// Setters are used here as well, so a subclass that overrides them is already called
		// during construction.
		setFlags(flags);setScale(scale);
	}
	
// ~ pm: process ////////////////////////////////////////////////////////
	
/** Process Doubles
*/
	
	public int process(double[][] buffer, int iob, int mode){
		// The base class supports nothing; subclasses override only the element types and modes
		// they handle.
		return NOSUPPORT;
	}
	
/** Process Doubles & Gain
*/
	
	public int process(double[][] buffer, int iob, int mode, double gain){
		return NOSUPPORT;
	}
	
/** Process Floats
*/
	
	public int process(float[][] buffer, int iob, int mode){
		return NOSUPPORT;
	}
	
/** Process Floats & Gain
*/
	
	public int process(float[][] buffer, int iob, int mode, double gain){
		return NOSUPPORT;
	}
	
/** Process Ints
*/
	
	public int process(int[][] buffer, int iob, int mode){
		return NOSUPPORT;
	}
	
/** Process Ints & Gain
*/
	
	public int process(int[][] buffer, int iob, int mode, double gain){
		return NOSUPPORT;
	}
	
// ~ pm: gets & sets ////////////////////////////////////////////////////
	
/** Get Number of Inputs
*	@return number of Inputs
*/
	
	public int getInputs(){
		return NOSUPPORT;
	}
	
/** Get Number of Outputs
*	@return number of Outputs
*/
	
	public int getOutputs(){
		return NOSUPPORT;
	}
	
/** Set Flags
*/
	
	public void setFlags(int flags){
		this.flags = flags;
	}
	
/** Set Scale
*/
	
	public void setScale(double scale){
		this.scale = scale;
	}
	
// ~ pm: accessors //////////////////////////////////////////////////////
	
	public int validate(char type, int iob, int mode){
		// This returns iob when the mode is supported, so callers should check for NOSUPPORT
		// before calling process.
		return NOSUPPORT;
	}
	
}
