/*
 * Static helpers for bit-field packing, numeric and fixed-point conversion, complex float
 * arithmetic, clipping, byte and bit reordering, shift-register steps, dot products and lookups in
 * comma-separated keyword lists. The methods are independent, and callers combine them directly.
 * Complex and vector results are written into caller-supplied mutable wrapper objects, so no new
 * objects are created per operation. The one piece of shared state is the static buffer cvbb,
 * which every byte-packing method fills and returns. The list routines use getListBase to choose
 * the starting index whenever they are given a Base of -2.
 */
package nxm.ice.lib;

import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Time;

public class CoreCommon implements Constants, DataTypes {

    public static class TypeDef {
    }

    /**
     * Two separate groups of index constants: FUNC through VBPR run from 0 to 7, and ARRAY through
     * PACKET run from 0 to 4. The groups reuse the same values, so a value means something only
     * together with the group it came from.
     */
    public static final int FUNC = 0; public static final int
             FORM = 1; public static final int
             FLOW = 2; public static final int
             IMPL = 3; public static final int
             FLGS = 4; public static final int
             SCID = 5; public static final int
             MCID = 6; public static final int
             VBPR = 7; public static final int
             ARRAY = 0; public static final int
             STREAM= 1; public static final int
             BUFFER= 2; public static final int
             BUFSTR= 3; public static final int
             PACKET= 4;

    //  scalar type wrappers

    public static class SxShort { public short x; public static SxShort stk() { return new SxShort(); } } public SxShort SxShort_stk() { return new SxShort(); }

    /**
     * Each wrapper is a mutable holder with public fields. Its static stk() and the matching
     * instance *_stk() method both return a new zero-initialised object.
     */
    public static class SxFloat { public float x; public static SxFloat stk() { return new SxFloat(); } } public SxFloat SxFloat_stk() { return new SxFloat(); }

    public static class SxDouble{ public double x; public static SxDouble stk(){ return new SxDouble(); } } public SxDouble SxDouble_stk(){ return new SxDouble(); }

    //  complex type wrappers

    public static class CxByte   { public byte   x,y; public static CxByte  stk() { return new CxByte();  } } public CxByte  CxByte() {   return new CxByte();  }

    public static class CxShort  { public short  x,y; public static CxShort stk() { return new CxShort(); } } public CxShort CxShort_stk() { return new CxShort(); }

    public static class CxInt    { public int    x,y; public static CxInt  stk() { return new CxInt();   } } public CxInt   CxInt_stk() {   return new CxInt();   }

    public static class CxFloat  { public float  x,y; public static CxFloat stk() { return new CxFloat(); }
        public void set(CxFloat cf) { x = cf.x; y = cf.y; }
        public void setxy(float xx, float yy) { x = xx; y = yy; }
        /**
         * Fills every slot with a new object, whereas a plain new CxFloat[n] holds only nulls. The
         * array helpers further down write into existing elements, so they need arrays built this
         * way.
         */
        public static CxFloat[] newArray(int n) {
            CxFloat[] mx = new CxFloat[n];
            for(int m=0; m<n; m++) mx[m] = new CxFloat();
            return mx;
        }
    } public CxFloat CxFloat_stk() { return new CxFloat(); }

    public static class CxDouble { public double x,y; public static CxDouble stk() { return new CxDouble(); } } public CxDouble CxDouble_stk() { return new CxDouble(); }

    //  vector type wrappers

    public static class VxShort { public short x,y,z; public static VxShort stk(){ return new VxShort(); } } public VxShort VxShort_stk(){ return new VxShort(); }

    public static class VxFloat { public float x,y,z; public static VxFloat stk(){ return new VxFloat(); } } public VxFloat VxFloat_stk(){ return new VxFloat(); }

    public static class VxDouble{ public double x,y,z; public static VxDouble stk(){return new VxDouble(); } } public VxDouble VxDouble_stk(){ return new VxDouble(); }

    /**
     * Uses an arithmetic shift, and Java masks the shift count, so for the int form Bi=35 reads
     * bit 3. Example: getBit(0b1010, 1) is true.
     */
    public static boolean          getBit  ( int   a, int  Bi) { return (  ((a>>Bi)  &   1)  !=0  ); }
    public static boolean          getBit  ( long  a, int  Bi) { return (  ((a>>Bi)  &   1)  !=0  ); }

    /**
     * The mask (2<<(Hi-Li))-1 has Hi-Li+1 one bits, so the field runs inclusively from bit Li to
     * bit Hi. Example: a=0xF0, Hi=7, Li=4 gives mask 15 and result 15.
     */
    public static int              getBits ( int   a, int  Hi, int      Li) { return  (  ((a >>  Li)  & ((2<<(Hi -  Li))  -  1) ) ); }
    public static int              getBits ( long  a, int  Hi, int      Li) { return (int)(  ((a >>  Li)  & ((2<<(Hi -  Li))  -  1) ) ); }

    /**
     * Appends the field Hi..Li of Bx below the accumulator b by shifting b left by the field
     * width. Example: b=1, Bx=0b1100, Hi=3, Li=2 gives width 2, so (1<<2)|3 = 7.
     */
    public static int              getPBS  ( int   b, long Bx, int      Hi, int Li) { return (int)( (b << (Hi-Li+1)) | ((Bx>>Li) & ((1<<(Hi-Li+1))-1)) ); }
    /**
     * Same as getPBS with a long accumulator; & binds tighter than |, so the grouping matches.
     */
    public static long             lgetPBS ( long  b, long Bx, int      Hi, int Li) { return        (  (b << (Hi-Li+1)) |  (Bx>>Li) & ((1<<(Hi-Li+1))-1)    ); }
    /**
     * Appends the low Hi bits of Bx. Example: b=1, Bx=0b101, Hi=2 gives 0b100|0b01 = 5.
     */
    public static int              getPABS ( int   b, long Bx, int      Hi)         { return (int)( (b << (Hi)) | (Bx &  ((1 << (Hi))-1)) ); }
    public static long             lgetPABS( long  b, long Bx, int      Hi)         { return        (  (b << (Hi)) | (Bx &   	  ((1 <<  Hi)-1)) ); }
    /**
     * Appends a single bit taken from the boolean.
     */
    public static int              getPBBS (int    b, boolean Bx)                { return (       (  (b << 1 )  | (Bx?1:0)                  )  ); }
    public static long             lgetPBBS(long   b, boolean Bx)                { return       (   (b << 1 )  | (Bx?1:0)                  );  }

    // collects Pc bits of a, starting at bit Bi and stepping by Bc, into the low bits of the result
    public static int              gatherBits( int a, int Bi, int Bc, int Pc) {
        int result = 0;
        // Bit index reads Bi, Bi+Bc, Bi+2*Bc and so on. Example: a=0b101010, Bi=1, Bc=2, Pc=3
        // reads bits 1, 3 and 5, all set, giving 7.
        int index;     for(index=0; index < Pc; index++, Bi += Bc)
        {
            result |= ((a >> Bi) & 1) << index;
        }

        return result;
    }

    /**
     * Clears bit Bi first and then sets it only when s is true, so the result does not depend on
     * the old bit.
     */
    public static int              setBit  ( int   a, int  Bi, boolean s) { int m= (1<<Bi);  return (a& ~m) | (s ? m:0); }
    public static long             setBit  ( long  a, int  Bi, boolean s) { long m=(1L<<Bi);  return (a& ~m) | (s ? m:0); }

    /**
     * b is masked to the field width before shifting, so it cannot spill into neighbouring bits.
     * Example: a=0, H=5, L=4, b=7 gives m=3 and result 0x30. The byte and short forms narrow the
     * result by casting.
     */
    public static byte	setBits( byte   a, int  H,  int      L, int b) { int m=((2<<(H -  L)) -   1);   return (byte)((a& ~(m<<L)) | ((b&m)<<L)); }
    public static short setBits( short  a, int  H,  int      L, int b) { int m=((2<<(H -  L)) -   1);   return (short)((a& ~(m<<L)) | ((b&m)<<L)); }
    public static int  setBits( int    a, int  H,  int      L, int b) { int m=((2<<(H -  L)) -   1);   return (a& ~(m<<L)) | ((b&m)<<L); }
    public static long setBits( long   a, int  H,  int      L, long b) { long m=((2L<<(H -  L)) -   1);   return (a& ~(m<<L)) | ((b&m)<<L); }


    /**
     * Wall-clock seconds since the epoch with millisecond resolution, taken from
     * System.currentTimeMillis.
     */
    public static double	        cpuTime()             { return (double)System.currentTimeMillis() * 0.001; }
    public static String           cpuDate()             { return Time.currentTime().toString(); }

    /**
     * Truncates to whole milliseconds. An interrupt is swallowed, so the wait can end early
     * without any signal to the caller.
     */
    public static void	            cpuWait(double secs)  { try { Thread.sleep((long)(secs * 1000.0)); } catch(InterruptedException ie) { } }

    public static int s2i(short a)  { return (int) a;  }

    public static long s2l(short a) { return (long) a; }

    public static short i2s(int a)  { return (short)a; }

    public static float i2f(int a)  { return (float)a; }

    public static long i2l(int a) { return (long)a; }

    /**
     * L is masked to 32 bits so that its sign extension does not overwrite H. Example: H=1, L=-1
     * gives 0x1FFFFFFFF.
     */
    public static long ii2l(int H, int L) { return ((long)H << 32) | (L & 0xFFFFFFFFL); }

    public static float d2f(double a)  { return (float)a;  }

    public static int d2i(double a) {return(int)a; }

    public static long d2l(double a) { return (long)a; }

    public static int f2i(float a)  { return (int)a; }

    public static int l2i(long a) { return(int)a; }

    /**
     * Narrowing through int keeps only the low 16 bits of a.
     */
    public static short l2s(long a) { return(short) (int)a; }

    public static double f2d(float a)  { return (double)a; }

    public static double i2d(int a)  { return (double)a; }

    public static double l2d(long a)  { return (double)a; }

    /**
     * f2x produces 16.16 fixed point, so 1.5 becomes 98304. d2x produces 32.32 fixed point in a
     * long.
     */
    public static int f2x(float a) { return (int)(a *65536.0f); }
    public static long d2x(double a) { return (long)(a * 65536.0 * 65536.0); }

    /**
     * The two methods split d2x into its low word (fraction) and high word (whole part). Example:
     * 2.25 gives d2wi=2 and d2fi=0x40000000.
     */
    public static int d2fi(double a) {  return (int)(d2x(a) & 0xFFFFFFFFL); }
    public static int d2wi(double a) {  return (int)(d2x(a) >>    32); }
    /**
     * Treats the int as a signed fraction scaled by 2^32, so 0x40000000 gives 0.25.
     */
    public static double fi2d(int a) {  return ( (double) a / (65536.0 * 65536.0) ); }

    /**
     * These pairs use the same 16-fraction-bit scaling as f2x, K2F and F2K. Casts to int truncate
     * toward zero.
     */
    public static float i2fp(int a)  { return (float)a * (1.0f/65536.0f); }
    public static int	fp2i(float a) { return (int)(a * 65536.0f); }

    public static int	f2fptx(float a) { return (int)(a * 65536.0f); }
    public static float fptx2f(int a)  { return (float)a * (1.0f/65536.0f); }

    /**
     * 32 fraction bits in a long, the inverse pair of each other.
     */
    public static long	d2dptx(double a) { return (long)(a * (65536.0*65536.0)); }
    public static double dptx2d(long a)  { return (a * (1.0/(65536.0*65536.0))); }

    // low 28 bits hold the signed mantissa, the top bits select the shift
    public static float lptx2f(int a)  {

    	  // a<<4>>4 sign-extends the low 28 bits. Because << binds tighter than &, the mask is 60,
    	  // so the shift is the top nibble times 4, which ranges from 0 to 60 and needs the long.
    	  // Example: a=0x10000003 gives mantissa 3 and shift 4, so the result is 48.0.
    	  return i2l(  a<<  4>>  4) << ( (a>>  26)& 15<<  2);

            }

/**
 * Q15 scaling, so 0.5 gives 16384. Inputs must stay below 1.0 in magnitude: 1.0 gives 32768, which
 * narrows to -32768.
 */
public static short F2I(float a) { return (short)(a * 32768.0f); }

public static float I2F(short a) { return (float)a * (1.0f/32768.0f); }

/**
 * Divides by 2^31-1, so the full int range maps to roughly -1 to 1.
 */
public static float L2F(int a) { return (float)a * (1.0f/((float)0x7FFFFFFF));  }

public static float K2F(int a) { return (float)a * (1.0f/65536.0f); }

public static int F2K(float a) { return (int)(a * (65536.0f)); }

/**
 * Packs the real part into the low 16 bits and the imaginary part into the high 16. R is masked so
 * that its sign does not fill the upper half. Example: R=-1, I=1 gives 0x0001FFFF.
 */
public static int CI2L(short R, short I) { return (R & 0x0000FFFF) | (I << 16); }

public static int CF2L(float R, float I) { return CI2L(F2I(R), F2I(I)); }

public static void     CF2CI(CxFloat a, CxShort b) {  b.x = (short)(a.x * 32768.0f);  b.y = (short)(a.y * 32768.0f); }

public static void    CI2CF(CxShort a, CxFloat b)  {  b.x= (float)a.x *(1.0f/32768.0f); b.y = (float)a.y *(1.0f/32768.0f); }

/**
 * Shifts the low (real) half to the top so the float conversion keeps its sign, then scales by
 * 2^31-1. CI2Fy keeps the high half in place. Example: a real half of 0x4000 gives about 0.5.
 */
public static float	CI2Fx(int a) { return((float)( a << 16 )) *(1.0f/(float)0x7FFFFFFF); }

public static float	CI2Fy(int a) { return((float)( a & 0xFFFF0000 )) *(1.0f/(float)0x7FFFFFFF); }

/**
 * Collects bits 3, 7, 11 and 15 (the top bit of each 4-bit group) into bits 0 to 3. Example:
 * IN2P(0x8080) takes bits 7 and 15, giving 0b1010 = 10.
 */
public static int IN2P(int A) {

	return  ( A>> 3)& (1<<0) |
		    ( A>> 6)& (1<<1) |
		    ( A>> 9)& (1<<2) |
		    ( A>>12)& (1<<3) ;
	}

/**
 * Same pattern extended to eight groups, bits 3 through 31. The arithmetic shift does not matter
 * because each term is masked to a single bit.
 */
public static int LN2P(int A) {

	return  ( A>> 3)& (1<<0) |
		    ( A>> 6)& (1<<1) |
		    ( A>> 9)& (1<<2) |
		    ( A>>12)& (1<<3) |
		    ( A>>15)& (1<<4) |
		    ( A>>18)& (1<<5) |
		    ( A>>21)& (1<<6) |
		    ( A>>24)& (1<<7) ;
	}

/**
 * Collects the top bit of each 3-bit group, bits 2, 5, 8, 11 and 14, into bits 0 to 4.
 */
public static int IO2P(int A) {

	return  ( A>> 2)& (1<<0) |
		    ( A>> 4)& (1<<1) |
		    ( A>> 6)& (1<<2) |
		    ( A>> 8)& (1<<3) |
		    ( A>>10)& (1<<4) ;
	}

/**
 * Ten 3-bit groups, bits 2 through 29, collected into bits 0 to 9.
 */
public static int LO2P(int A) {

	return  ( A>> 2)& (1<<0) |
		    ( A>> 4)& (1<<1) |
		    ( A>> 6)& (1<<2) |
		    ( A>> 8)& (1<<3) |
		    ( A>>10)& (1<<4) |
		    ( A>>12)& (1<<5) |
		    ( A>>14)& (1<<6) |
		    ( A>>16)& (1<<7) |
		    ( A>>18)& (1<<8) |
		    ( A>>20)& (1<<9) ;
	}


    /**
     * Each byte-packing method below writes into this one array and returns it. The next call
     * overwrites it, so copy the contents before calling again, including from another thread.
     */
    public static byte cvbb[]=new byte[8];  /* shared scratch buffer for the byte conversions below */

    public static byte[]  s2bb(short a) { Convert.packI(cvbb,0,a);   return cvbb; }

    public static byte[]  i2bb(int a)   { Convert.packL(cvbb,0,a);   return cvbb; }

    public static byte[]  f2bb(float a) { Convert.packF(cvbb,0,a);   return cvbb; }

    /**
     * Packs the real part at offset 0 and the imaginary part at offset 4.
     */
    public static byte[] CF2bb(CxFloat a) { Convert.packF(cvbb,0,a.x); Convert.packF(cvbb,4,a.y); return cvbb; }

    /**
     * -l&3 is the distance up to the next multiple of 4. Example: l=5 gives 3, so 8; l=8 gives 0,
     * so 8.
     */
    public static int     qlen(int l) { return l + (-l&3); }

    public static int     imin(int a, int b)    { return(a<b ? a:b); }
    public static int     imax(int a, int b)    { return(a>b ? a:b); }

    public static float fminf(float a, float b)  { return(a<b ? a:b); }

    public static float fmaxf(float a, float b)  { return(a>b ? a:b); }

    public static double fmin(double a, double b) { return(a<b ? a:b); }

    public static double fmax(double a, double b) { return(a>b ? a:b); }

    /**
     * Negating Integer.MIN_VALUE overflows back to itself, so abs(MIN_VALUE) stays negative; the
     * same applies to iabs and labs.
     */
    public static int abs(int a)   { return(a< 0 ? -a:a); }

    public static int iabs(int a)   { return(a< 0 ? -a:a); }

    public static long labs(long a) { return(a< 0 ? -a:a); }

    public static float fabsf(float a){ return(a< 0.0f ? -a:a); }

    public static double fabs(double a) { return(a< 0.0 ? -a:a); }

    public static float sinf(double a)   { return (float)Math.sin(a); }

    public static float cosf(double a)   { return (float)Math.cos(a); }

    public static float tanf(double a)   { return (float)Math.tan(a); }

    public static float atan2f(float a, float b) { return (float)Math.atan2(a,b); }

    /**
     * Angles here are in cycles rather than radians. Example: sincf(0.25) is 1. atan2cf returns
     * cycles in the range -0.5 to 0.5.
     */
    public static float sincf(double a)  { return (float)Math.sin(a*6.283185307179586); }
    public static float coscf(double a)  { return (float)Math.cos(a*6.283185307179586); }
    public static float tancf(double a)  { return (float)Math.tan(a*6.283185307179586); }
    public static float atan2cf(float a, float b) { return (float)(Math.atan2(a,b)/6.283185307179586); }

    public static float invf(float a)    { return 1.0f / a; }

    public static float invfi(int a)     { return 1.0f / a; }

    public static float sqrtf(float a)   { return (float)Math.sqrt(a); }

    public static float log10f(float a)  { return (float)Math.log10(a); }

    /**
     * Math.round on a float returns an int with halves rounded up, so -2.5 gives -2.0.
     */
    public static float roundf(float a)  { return Math.round(a); }

    public static float floorf(float a)  { return (float)Math.floor(a); }

    /**
     * Subtracts the floor, so negative inputs give a positive fraction. Example: -1.25 gives 0.75.
     */
    public static float fracf(float a)   { float b=(float)Math.floor(a);  return a-b; }

    /**
     * Shifting by 0.5 before taking the fraction centres the result on zero. Example: 0.75 gives
     * frac(1.25)-0.5 = -0.25.
     */
    public static float wrapf(float a)   { float b = fracf(a+0.5f); return b-0.5f; }

    public static float ceilf(float a)   { return (float)Math.ceil(a); }

    /**
     * Java % keeps the sign of the dividend, so fmodf(-5, 3) is -2, unlike fracf.
     */
    public static float fmodf(float a, float d)  { return a % d; }

    public static float powf(float a, float b)   { return (float)Math.pow(a,b); }

    public static int fintf(float a) { return (int)a; }

    public static double sin(double a)    { return Math.sin(a); }

    public static double cos(double a)    { return Math.cos(a); }

    public static double sinc(double a)   { return Math.sin(a*6.283185307179586); }

    public static double cosc(double a)   { return Math.cos(a*6.283185307179586); }

    public static double tan(double a)    { return Math.tan(a); }

    public static double atan2(double a, double b)  { return Math.atan2(a,b); }
  
    public static double inv(double a)    { return 1.0 / a; }

    public static double sqrt(double d)   { return Math.sqrt(d); }

    public static double log10(double a) { return Math.log10(a); }
    /**
     * Multiplies the natural log by 1/ln 2.
     */
    public static double log2 (double a) { return Math.log(a)*1.44269504088896; }

    /**
     * Math.round on a double returns a long, which is widened back to double.
     */
    public static double round(double a)  { return Math.round(a);    }

    public static double floor(double a)  { return Math.floor(a);    }
    public static double ceil(double a)   { return Math.ceil(a);    }
    public static double frac(double a)   { return a - Math.floor(a);    }
    public static double wrap(double a)   { return frac(a+0.5) - 0.5;    }

    public static double fmod(double a, double d)    { return a % d; }
    public static double pow(double a, double b)    { return Math.pow(a,b); }

    public static double divii(int a, int b)    { return (double)a/(double)b; }
    public static double divdi(double a, int b)  { return a/(double)b; }
    /**
     * Scales by 2^l using an int shift. Example: divp2(3.0, 2) is 0.75.
     */
    public static double divp2(double a, int l)   { return a/(double)(1<<l); }
    public static double mulp2(double a, int l)   { return a*(double)(1<<l); }

    public static float divf(float a, float b)   { return a/b; }
    public static float divfi(float a, int b)     { return a/b; }
    public static float divfp2(float a, int l)     { return a/(1<<l); }
    public static float mulfp2(float a, int l)     { return a*(1<<l); }

    public static double muldf(double a, float b)  { return a*b; }
    public static double muldi(double a, int b)    { return a*b; }

    public static float mulfi(float a, int b)    { return a*b; }
    public static float mulff(float a, float b)  { return a*b; }
    /**
     * The product is computed in float and then truncated toward zero.
     */
    public static int   mulif(int a, float b)    { return (int)(a*b); }
    public static int fint(double a) { return (int) a; }

    public static void            muxf(float a, float b, CxFloat c)  { c.x=a; c.y=b; }
    public static float phaseditherf()
    {

    	return 0.0f;
    }

    /**
     * Checks Vlo before Vhi, so if the bounds are inverted the low bound wins for small inputs.
     * NaN fails both comparisons and is returned unchanged; the same holds for clipf and clipl.
     */
    public static double clip(double Vin, double Vlo, double Vhi)
    {

        if(Vin < Vlo) return Vlo;
        if(Vin > Vhi) return Vhi;

        return Vin;
    }

    public static float  clipf(float Vin, float Vlo, float Vhi)
    {

        if(Vin < Vlo) return Vlo;
        if(Vin > Vhi) return Vhi;

        return Vin;
    }

    public static int    clipl(int Vin, int Vlo, int Vhi)
    {

        if(Vin < Vlo) return Vlo;
        if(Vin > Vhi) return Vhi;

        return Vin;
    }

    /**
     * Symmetric limit. Example: sclip(5, 3) is 3 and sclip(-5, 3) is -3.
     */
    public static double sclip(double V, double L)  { return (V < -L ? -L : (V>L ? L:V)); }

    public static float sclipf(float  V, float  L)  { return (V < -L ? -L : (V>L ? L:V)); }

    public static int sclipl(int   V, int   L)  { return (V < -L ? -L : (V>L ? L:V)); }

    /**
     * Swaps the two low bytes; the short cast drops the bits that a<<8 pushes above 16. Example:
     * 0x1234 becomes 0x3412.
     */
    public static short bswap2(int a)	 { return (short)( ((a >> 8) & 0x000000FF) | (a << 8) ); }
    public static short bswap2(short a) { return (short)( ((a >> 8) & 0x000000FF) | (a << 8) ); } 

    /**
     * Swaps the bytes within each 16-bit half, and the masks remove the sign fill from >>.
     * Example: 0x11223344 becomes 0x22114433.
     */
    public static int bswap2s(int a)
    {

    	    return  ( a >>  8) & 0x000000FF  |  //  1 -> 0
		        ( a <<  8) & 0x0000FF00  |	//  0 -> 1
		        ( a >>  8) & 0x00FF0000  |	//  3 -> 2
		        ( a <<  8) & 0xFF000000 ;	//  2 -> 3

    }

    /**
     * Full byte reversal, where the masks discard the sign extension of a>>24. Example: 0x11223344
     * becomes 0x44332211.
     */
    public static int bswap4(int a)
    {
    
    	    return  ( a >> 24) & 0x000000FF  |	//  3 -> 0
		        ( a >>  8) & 0x0000FF00  |	//	2 -> 1
		        ( a <<  8) & 0x00FF0000  |	//  1 -> 2
		        ( a << 24) & 0xFF000000 ;	//	0 -> 3

    }

    /**
     * Reverses all 32 bits, so bit i moves to bit 31-i. Example: 1 gives 0x80000000. The zero
     * check only skips the loop.
     */
    public static int brev4(int a) {

  	int   index, result=0;

        if(a==0) return 0;

        for(index= 0; index<32; index++)
        {
            if(((a>>index)&1)!=0) {
                    result |= (1 << (31-index));
                }
        }

        return result;

    }

    /**
     * One shift-register step. The new bit 0 is the XOR of old bits 0, 1, 5 and 25, and the old
     * bit 31 is lost. Example: a=1 gives 3.
     */
    public static int iLRS(int a)
    {

      return  (a<<1) |
               ( (((a>>0)&1)) ^
           (((a>>1)&1)) ^
           (((a>>5)&1)) ^
           (((a>>25)&1))  );
    }

    public static int iLRSP(int A, int P)
    {

      // The taps are the set bits of P, and all 32 bits are counted. The +1 makes the feedback 1
      // when the tapped count is even. Example: A=0 gives 1, so an all-zero state does not stay at
      // zero.
      return (A<<1) | (((ones(A&P,5+22+5))+1)&1);
    }

    /**
     * Counts the set bits among the low c bits of a.
     */
    public static int ones(int a, int c) {

    int i, result = 0;

    for(i=0; i<c; i++)
    {
        result += a & 1;
        a >>= 1;
    }

    return result;
    }

    /**
     * Returns the quarter-turn sector: 0 when |y| <= x, 1 below, 2 left, 3 above. Passing the
     * result to qrotcc turns the value into sector 0. Example: (0,-1) gives 1, and the rotation
     * yields (1,0).
     */
    public static  int qwrap2z( CxFloat c) {

    float r = c.x < 0.0f ? -c.x : c.x;

    return (c.y>r) ? 3 : (c.y<-r) ? 1 : (c.x<0.0f) ? 2 : 0;

    }

    public static void qrotcc(CxFloat inCs, int quad , CxFloat outCs) {
    // Masking reduces any quad modulo 4, so -1 is treated as 3.
    quad &= 3;

    switch(quad)
    {
        case 0: outCs.x =  inCs.x; outCs.y =  inCs.y; break;
        // Each case rotates by quad quarter turns counterclockwise; inCs and outCs may be the same
        // object, because both fields are read before any write.
        case 1: { float t = inCs.x; outCs.x = -inCs.y; outCs.y =  t; } break;
        case 2: outCs.x = -inCs.x; outCs.y = -inCs.y; break;
        case 3: { float t = inCs.x; outCs.x =  inCs.y; outCs.y = -t; } break;
    }

    }

    public static void     dupcc(CxFloat inCs, CxFloat outCs) {

    outCs.x = inCs.x;
    outCs.y = inCs.y;

    }

    /**
     * T is in cycles and is converted to radians in double. x receives the cosine and y the sine.
     */
    public static void     sincoscf(float T, CxFloat CsCos)
    {

    double t = T*6.283185307179586;

    CsCos.x = (float) Math.cos(t);
    CsCos.y = (float) Math.sin(t);
    }

    public static void	pol2recf(float A, float T, CxFloat outCs)
    {

    double t = T*6.283185307179586;

    outCs.x = A * ((float)Math. cos(t));
    outCs.y = A * ((float)Math. sin(t));

    }

    public static void	addcc(CxFloat AinCs, CxFloat BinCs, CxFloat sumCs) {
    sumCs.x = AinCs.x + BinCs.x;
    sumCs.y = AinCs.y + BinCs.y;
    }

    public static void    mulfc(float lhsf, CxFloat rhsCs , CxFloat outCs) {

    outCs.x = lhsf*rhsCs.x;
    outCs.y = lhsf*rhsCs.y;

    }

    public static void	mulcf(CxFloat lhsCs , float rhsf, CxFloat outCs) {
    outCs.x = lhsCs.x*rhsf;
    outCs.y = lhsCs.y*rhsf;
    }

    /**
     * Complex product. Example: (1,2)*(3,4) = (-5,10). outCs must be a different object from both
     * inputs, because y reads the inputs after x has been written.
     */
    public static void	mulcc(CxFloat lhsCs , CxFloat rhsCs , CxFloat outCs) {
    outCs.x = lhsCs.x*rhsCs.x - lhsCs.y*rhsCs.y;
    outCs.y = lhsCs.y*rhsCs.x + lhsCs.x*rhsCs.y;
    }

    /**
     * Multiplies lhs by the conjugate of rhs. Example: (1,2) with (3,4) gives (11,2). The same
     * aliasing rule as mulcc applies.
     */
    public static void	mulccj(CxFloat lhsCs , CxFloat rhsCs , CxFloat outCs) {

    outCs.x =  lhsCs.x*rhsCs.x + lhsCs.y*rhsCs.y;
    outCs.y =  lhsCs.y*rhsCs.x - lhsCs.x*rhsCs.y;
    }

    /**
     * Saturates the product to the range -1 to 1. Example: 0.8*1.5 = 1.2 becomes 1.0.
     */
    public static float mulffrnc(float lhsf, float rhsf)
    {
    float p;

    p = lhsf*rhsf;

    if(p > 1.0f) 	  p =  1.0f;
    else if(p<-1.0f)  p = -1.0f;

    return p;

    }

    public static void    mulfcrnc(float lhsf, CxFloat rhsCs , CxFloat outCs) {

    outCs.x = mulffrnc(lhsf, rhsCs.x);
    outCs.y = mulffrnc(lhsf, rhsCs.y);
    }

    public static void    mulcfrnc(CxFloat lhsCs, float rhsf, CxFloat outCs) {

    outCs.x = mulffrnc(lhsCs.x, rhsf);
    outCs.y = mulffrnc(lhsCs.y, rhsf);

    }

    public static float mag2f(CxFloat inCs) {	return inCs.x*inCs.x + inCs.y*inCs.y; }

    /**
     * Log10 of the squared magnitude; a zero input gives negative infinity.
     */
    public static float log10cf(CxFloat inCs) {	float p = inCs.x*inCs.x + inCs.y*inCs.y; return (float)Math.log10(p); }

    /**
     * These element-wise loops call mulcc on the first n elements, so C must already hold n
     * non-null objects, for example from CxFloat.newArray.
     */
    public static void mulccA(CxFloat  ACs, CxFloat[] B, CxFloat[] C, int n) {	int k; for(k=0;k<n; k++)  mulcc(ACs, B[k], C[k]); }

    public static void mulcAc(CxFloat[] A, CxFloat B, CxFloat[] C, int n) {	int k; for(k=0;k<n; k++)  mulcc(A[k], B,  C[k]); }

    public static void mulcAcA(CxFloat[] A, CxFloat[] B, CxFloat[] C, int n) {	int k; for(k=0;k<n; k++)  mulcc(A[k], B[k], C[k]); }

    /**
     * Smallest k with 2^k >= N, which is 0 for any N <= 1. Example: N=5 gives 3, and power2ge(5)
     * gives 8.
     */
    public static int pow2ge(int N) {
        int k;
        for(k=0; (1<<k)<N; k++) {  }
        return k;
        }

    public static int power2ge(int N) {
        int k;
        for(k=0; (1<<k)<N; k++) {  }
        return 1<<k;
        }


    /**
     * Dot product of the first Np elements. The result is reset first, so any earlier value in
     * outCs is discarded.
     */
    public static void	msumf(float[] inAs, float[] inBs, SxFloat outCs, int Np)
    {

    	    int     n;

    	    outCs.x = 0.0f;

    	    for(n = 0; n < Np; n++)
    	    {
    		    outCs.x += inAs[n] * inBs[n];
    	    }

    }

    /**
     * Complex vector held as separate real and imaginary arrays, weighted by the real array inAs
     * and summed.
     */
    public static void     msumcsf(float[] inCsR, float[] inCsI, float[] inAs, CxFloat outCs, int Np)
    {

    int     n;

    outCs.x = 0.0f;
    outCs.y = 0.0f;

    for(n = 0; n < Np; n++)
    {
        outCs.x += inCsR[n]*inAs[n];
        outCs.y += inCsI[n]*inAs[n];
    }

    }

    /**
     * Sum of complex products with no conjugation, inputs given as split real and imaginary
     * arrays.
     */
    public static void    msumccf(float[] inAsR, float[] inAsI, float[] inBsR, float[] inBsI, CxFloat outCs, int Np) {

    int     n;

    outCs.x = 0.0f;
    outCs.y = 0.0f;

    for(n = 0; n < Np; n++)
    {
        outCs.x += (inAsR[n]*inBsR[n] - inAsI[n]*inBsI[n]);
        outCs.y += (inAsR[n]*inBsI[n] + inAsI[n]*inBsR[n]);
    }

    }

    /**
     * Case-sensitive, and it needs the trailing comma. A leading NONE or OFF numbers the first
     * entry 0, AUTO or ALL numbers it -1, and any other list starts at 1.
     */
    public static int getListBase(String List) {

    	    if(List.startsWith("NONE,") || List.startsWith("OFF,")) {
    		    return   0;
    	    }

    	    if(List.startsWith("AUTO,") || List.startsWith("ALL,")) {
    		    return  -1;
    	    }

        return 1;

        }

    /**
     * Compares case-insensitively and splits only on commas. An entry matches when it begins with
     * Item, so "HI" finds "HIGH" and the earliest matching entry wins. Returns that entry's index
     * counted from Base, or -2 if none matches; a Base of -2 means derive it. Example:
     * "AUTO,LOW,HIGH" with "high" gives 1.
     */
    public static int findListItem(String List, String Item, int Base) {

    int Len=0;
    int Pos=1;
    int End=List.length();
    int IEnd=Item.length();

    String uList = List.toUpperCase();
    String uItem = Item.toUpperCase();

    if(Base == -2) Base = getListBase(uList);

    int k;
    for(k=0; k<=End; k++)
    {
        if(k==End || uList.charAt(k)==',')
        {
            // k>=Len+IEnd keeps the compared substring inside the current entry.
            if(k>=Len+IEnd && uItem.equals(uList.substring(Len,Len+IEnd)) ) {
    		        return Base;
    	        }

            else {
                Len=k+1;
                Base++;
            }

        }
    }

    return -2;

    }

    /**
     * Inverse of findListItem, except that ',' and '|' both separate entries. Returns the entry in
     * upper case. Example: "NONE,A|B" with lookup 2 and Base -2 gives "B". Returns "Undefined"
     * when lookup is out of range.
     */
    public static String   getListItem(String List, int lookup, int Base)
    {

    int Len=0;   int Pos=1;   int End=List.length();

    String uList = List.toUpperCase();

    if(Base == -2) Base = getListBase(uList);

    int k;
    for(k=0; k<=End; k++)
    {
        if(k==End || uList.charAt(k)==',' || uList.charAt(k)=='|')
        {
            if(Base != lookup) {
    		        Len=k+1; Base++;
    	        }

    	    else return(uList.substring(Len,k));

        }
    }
    return("Undefined");

    }

}   //  nxm.ice.lib.CoreCommon
