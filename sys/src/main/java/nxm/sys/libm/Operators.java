/*
 * Builds vector operator objects from either a numeric id or a text name, and is the single point
 * that turns a requested operation into a fresh Operator instance. Both get methods walk an
 * if/else chain from the top and stop at the first match. If two constants shared a value, the
 * earlier branch would win. Each call constructs a new object, and no state is shared between
 * calls. The name lookup accepts more spellings than the id lookup, including symbolic aliases
 * such as "+", "**" or "?:". Some names also pass constructor arguments, for example a mode of 0
 * plus a scaling constant such as RAD2DEG for the angle variants ending in D or C. An unmatched id
 * or name yields null rather than an exception, so callers must test the result before using it.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Includes a list of IDs (constants) and an operator
 * factory (also via constants).
 */
public class Operators implements OpId, Constants
{
//---------- Constructor(s) ------------------------------------------------------------------------------------------

    /**
     * General constructor.
     *
     * @deprecated
     */
    @Deprecated
    public Operators()
    {
    }

//---------- Method(s) -----------------------------------------------------------------------------------------------

    /**
     * Returns a new operator corresponding to given vector processing operation.
     *
     * @param       id      the operator id.
     *
     * @return      the newly instantiated operator. <i>null</i> is
     *              returned if no suitable operator can be found.
     */
    public static Operator get(int id)
	{
		// Starts as null so that an id matched by no branch reaches the return unchanged and the
		// caller receives null.
		Operator op = null;

		// Zero is caught before any named constant is compared, so it returns null even if one of
		// the constants below were also zero. Any other value that matches nothing falls through
		// to the end the same way.
		if(id==0) op = null;

        // Arithmetic

		else if(id==NOOP) op = new Noop();
        else if(id==FILL) op = new Fill();
        else if(id==SCALE) op = new Scale();
        else if(id==ADD) op = new Add();
        else if(id==SUB) op = new Subtract();
        else if(id==MUL) op = new Multiply();
        else if(id==DIV) op = new Divide();
        else if(id==8) op = new Summation();
        else if(id==POW) op = new Power();
        else if(id==MIN) op = new Minimum();
        else if(id==MINIMUM) op = new Minimum();
        else if(id==MAX) op = new Maximum();
        else if(id==MAXIMUM) op = new Maximum();
        else if(id==CLIP) op = new Clip();

        // Mux/Demux

        else if(id==MUX) op = new Mux();
        else if(id==VMUX) op = new VMux();
        else if(id==DEMUX) op = new Demux();
        else if(id==VDEMUX) op = new VDemux();

        // Complex

		else if(id==REAL) op = new Real();
		else if(id==IMAG) op = new Imag();
		else if(id==CMPLX) op = new Cmplx();
		else if(id==CONJ) op = new Conjugate();
        else if(id==MOD) op = new Modulo();
        else if(id==MODULO) op = new Modulo();
        else if(id==MODULOT) op = new Modulo();
        else if(id==MODULOF) op = new ModuloFloor();
        else if(id==MODULOE) op = new ModuloEuclid();

        // Misc.

        else if(id==DOT) op = new DotProduct();

		// Round-offs

		else if(id==ROUND) op = new Round();
		else if(id==CEIL) op = new Ceil();
		else if(id==FLOOR) op = new Floor();
		else if(id==FIX) op = new Fix();

        // Polar transforms

		else if(id==MAG) op = new Magnitude();
		else if(id==MAG2) op = new MagSquared();
		else if(id==PHASE) op = new Phase();
		else if(id==WRAP) op = new Wrap();
		else if(id==POLAR) op = new Polar();
		else if(id==RECT) op = new Rectangular();

		// Logarithms/Exponents

		else if(id==LN) op = new Logarithm();
		else if(id==LNB) op = new LogarithmBounded();
		else if(id==EXP) op = new Exponent();
		else if(id==SQUARE) op = new Square();
		else if(id==SQRT) op = new SquareRoot();

		// Complex trigs

		else if(id==SIN) op = new Sine();
		else if(id==COS) op = new Cosine();
		else if(id==TAN) op = new Tangent();
		else if(id==ASIN) op = new ArcSine();
		else if(id==ACOS) op = new ArcCosine();
		else if(id==ATAN) op = new ArcTan();
		else if(id==ATAN2) op = new ArcTan2();

		// Bit manipulation

        else if(id==BOR) op = new BitOr();
        else if(id==BXOR) op = new BitXOr();
        else if(id==BAND) op = new BitAnd();
        else if(id==BNOT) op = new BitNot();
        else if(id==BREV) op = new BitReverse();

        // Comparisons

        else if(id==LT) op = new CompareLT();
        else if(id==GT) op = new CompareGT();
        else if(id==LE) op = new CompareLE();
        else if(id==GE) op = new CompareGE();
        else if(id==EQ) op = new CompareEQ();
        else if(id==SEL) op = new Select();

		// Number theory

        else if(id==POWER2) op = new Power2GE();

		// Transforms

        else if(id==FFT) op = new Fft();

		// Random

        else if(id==RANDOM) op = new Random();
        else if(id==RANDOMP) op = new RandomPseudo();
        else if(id==RANDOMS) op = new RandomSecure();
        
		// Other

        else if(id==DBF) op = new Dbf();
        else if(id==FACTORIAL) op = new Factorial();

		// Each successful call returns a distinct new instance built with its no-argument
		// constructor, so whatever defaults that constructor sets apply. Variants that need
		// constructor arguments, such as PHASED or ADDC, can only be obtained through the string
		// overload.
		return(op);
    }

    /**
     * Returns a new operator corresponding to an operator name.
     *
     * @param       id      the operator name.
     *
     * @return      the newly instantiated operator. <i>null</i> is
     *              returned if no suitable operator can be found.
     */
    public static Operator get(String id)
    {
        // Same null start as the numeric lookup: any name not listed below falls through, and null
        // is returned.
        Operator op = null;

        // The null and empty tests come first so that equals is never called on a null reference.
        // After that, matching is exact and case-sensitive through String.equals. For example,
        // "ADD" and "+" both return a new Add, while "add" or " ADD" with a leading space return
        // null. The C-suffixed and "~"-prefixed arithmetic names pass 128 to their constructors
        // instead of using the no-argument form.
        if((id==null)||(id.length()==0)) op = null;

        // Arithmetic

        else if(id.equals("NOOP")) op = new Noop();
        else if(id.equals("ADD")) op = new Add();
        else if(id.equals("+")) op = new Add();
        else if(id.equals("SUB")) op = new Subtract();
        else if(id.equals("-")) op = new Subtract();
        else if(id.equals("MUL")) op = new Multiply();
        else if(id.equals("*")) op = new Multiply();
        else if(id.equals("DIV")) op = new Divide();
        else if(id.equals("/")) op = new Divide();
        else if(id.equals("ADDC")) op = new Add(128);
        else if(id.equals("~+")) op = new Add(128);
        else if(id.equals("SUBC")) op = new Subtract(128);
        else if(id.equals("~-")) op = new Subtract(128);
        else if(id.equals("MULC")) op = new Multiply(128);
        else if(id.equals("~*")) op = new Multiply(128);
        else if(id.equals("DIVC")) op = new Divide(128);
        else if(id.equals("~/")) op = new Divide(128);
        else if(id.equals("POW")) op = new Power();
        else if(id.equals("**")) op = new Power();
        else if(id.equals("MIN")) op = new Minimum();
        else if(id.equals("MINIMUM")) op = new Minimum();
        else if(id.equals("MAX")) op = new Maximum();
        else if(id.equals("MAXIMUM")) op = new Maximum();
        else if(id.equals("CLIP")) op = new Clip();

        // Mux/Demux

        else if(id.equals("MUX")) op = new Mux();
        else if(id.equals("VMUX")) op = new VMux();
        else if(id.equals("DEMUX")) op = new Demux();
        else if(id.equals("VDEMUX")) op = new VDemux();

        // Complex

        else if(id.equals("REAL")) op = new Real();
        else if(id.equals("IMAG")) op = new Imag();
        else if(id.equals("CMPLX")) op = new Cmplx();
        else if(id.equals("CONJ")) op = new Conjugate();
        else if(id.equals("~")) op = new Conjugate();
        else if(id.equals("MOD")) op = new Modulo();
        else if(id.equals("MODULO")) op = new Modulo();
        else if(id.equals("MODULOT")) op = new Modulo();
        else if(id.equals("MOD/T")) op = new Modulo();
        else if(id.equals("MODULOF")) op = new ModuloFloor();
        else if(id.equals("MOD/F")) op = new ModuloFloor();
        else if(id.equals("MODULOE")) op = new ModuloEuclid();
        else if(id.equals("MOD/E")) op = new ModuloEuclid();

        // Misc.

        else if(id.equals("DOT")) op = new DotProduct();

        // Round-offs

        else if(id.equals("ROUND")) op = new Round();
        else if(id.equals("CEIL")) op = new Ceil();
        else if(id.equals("FLOOR")) op = new Floor();
        else if(id.equals("FIX")) op = new Fix();

        // Polar transforms

        else if(id.equals("MAG")) op = new Magnitude();
        else if(id.equals("ABS")) op = new Magnitude();
        else if(id.equals("MAG2")) op = new MagSquared();
        else if(id.equals("PHASE")) op = new Phase();
        else if(id.equals("PHASED")) op = new Phase(0,RAD2DEG);
        else if(id.equals("PHASEC")) op = new Phase(0,RAD2CYC);
        else if(id.equals("WRAP")) op = new Wrap();
        else if(id.equals("UNWRAP")) op = new Wrap(1,Math.PI);
        else if(id.equals("UNWRAPD")) op = new Wrap(1,180.0);
        else if(id.equals("UNWRAPC")) op = new Wrap(1,0.5);
        else if(id.equals("POLAR")) op = new Polar();
        else if(id.equals("POLARD")) op = new Polar(0,RAD2DEG);
        else if(id.equals("POLARC")) op = new Polar(0,RAD2CYC);
        else if(id.equals("RECT")) op = new Rectangular();
        else if(id.equals("RECTD")) op = new Rectangular(0,DEG2RAD);
        else if(id.equals("RECTC")) op = new Rectangular(0,CYC2RAD);

        // Logarithms/Exponents

        else if(id.equals("LN")) op = new Logarithm();
        else if(id.equals("LOG")) op = new Logarithm(0,LN2LOG);
        else if(id.equals("DB")) op = new Logarithm(0,LN2DB);
        else if(id.equals("LNB")) op = new LogarithmBounded();
        else if(id.equals("LN/B")) op = new LogarithmBounded();
        else if(id.equals("LOG/B")) op = new LogarithmBounded(0,LN2LOG);
        else if(id.equals("DB/B")) op = new LogarithmBounded(0,LN2DB);
        else if(id.equals("EXP")) op = new Exponent();
        else if(id.equals("SQUARE")) op = new Square();
        else if(id.equals("SQRT")) op = new SquareRoot();

        // Complex trigs

        else if(id.equals("SIN")) op = new Sine();
        else if(id.equals("SIND")) op = new Sine(0,DEG2RAD);
        else if(id.equals("SINC")) op = new Sine(0,CYC2RAD);
        else if(id.equals("COS")) op = new Cosine();
        else if(id.equals("COSD")) op = new Cosine(0,DEG2RAD);
        else if(id.equals("COSC")) op = new Cosine(0,CYC2RAD);
        else if(id.equals("TAN")) op = new Tangent();
        else if(id.equals("TAND")) op = new Tangent(0,DEG2RAD);
        else if(id.equals("TANC")) op = new Tangent(0,CYC2RAD);
        else if(id.equals("ASIN")) op = new ArcSine();
        else if(id.equals("ASIND")) op = new ArcSine(0,RAD2DEG);
        else if(id.equals("ASINC")) op = new ArcSine(0,RAD2CYC);
        else if(id.equals("ACOS")) op = new ArcCosine();
        else if(id.equals("ACOSD")) op = new ArcCosine(0,RAD2DEG);
        else if(id.equals("ACOSC")) op = new ArcCosine(0,RAD2CYC);
        else if(id.equals("ATAN")) op = new ArcTan();
        else if(id.equals("ATAND")) op = new ArcTan(0,RAD2DEG);
        else if(id.equals("ATANC")) op = new ArcTan(0,RAD2CYC);
        else if(id.equals("ATAN2")) op = new ArcTan2();
        else if(id.equals("ATAN2D")) op = new ArcTan2(0,RAD2DEG);
        else if(id.equals("ATAN2C")) op = new ArcTan2(0,RAD2CYC);
        
        // Bit manipulation

        else if(id.equals("BOR")) op = new BitOr();
        else if(id.equals("BXOR")) op = new BitXOr();
        else if(id.equals("BAND")) op = new BitAnd();
        else if(id.equals("BNOT")) op = new BitNot();
        else if(id.equals("BREV")) op = new BitReverse();

        // Comparisons

        else if(id.equals("LT")) op = new CompareLT();
        else if(id.equals("GT")) op = new CompareGT();
        else if(id.equals("LE")) op = new CompareLE();
        else if(id.equals("GE")) op = new CompareGE();
        else if(id.equals("EQ")) op = new CompareEQ();
        else if(id.equals("SEL")) op = new Select();
        else if(id.equals("?:")) op = new Select();

        // Number theory

        else if(id.equals("POWER2")) op = new Power2GE();

        // Transforms

        else if(id.equals("FFT")) op = new Fft();

        // Random

        else if(id.equals("RANDOM")) op = new Random();
        else if(id.equals("RANDOMP")) op = new RandomPseudo();
        else if(id.equals("RANDOM/P")) op = new RandomPseudo();
        else if(id.equals("RANDOMS")) op = new RandomSecure();
        else if(id.equals("RANDOM/S")) op = new RandomSecure();

        // Other

        else if(id.equals("DBF")) op = new Dbf();
        else if(id.equals("FACTORIAL")) op = new Factorial();
        else if(id.equals("N!")) op = new Factorial();

        // Several spellings map to the same construction: MOD, MODULO, MODULOT and MOD/T all yield
        // a plain Modulo, and LN and LN/B give the same result as LNB. Where a factor is passed,
        // as in PHASED building Phase(0,RAD2DEG), it goes to the operator's constructor. Phase.CS
        // multiplies each atan2 result by the factor it receives, so an input of re=1, im=1 gives
        // pi/4 times that factor rather than pi/4.
        return(op);
    }
}
