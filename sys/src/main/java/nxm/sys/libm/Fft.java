/*
 * Computes FFTs of real or complex float data, either through native plan routines when the native
 * library loaded and Native.useMath is set, or in Java. init builds the plan: a native handle in
 * planp, or the Java plan* fields with planp set to 1. Callers may then open debug files, call
 * work as often as needed, and finally call free. The Java transform runs self-sorting radix
 * passes that alternate between the caller's array and a work buffer and end in the caller's
 * array. Real data is handled as a half-size complex sequence, which fft_pack converts to or from
 * spectrum form.
 */
package nxm.sys.libm;

import nxm.sys.inc.MidasReference;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Native;
import nxm.sys.lib.Shell;

//=========================================================================
/**Calculates an FFT either using native code or as a subroutine.<p>

Without native code, the transform size is factored into radix passes of
2, 3, 4, 5, 8, 16 and 32. The matrix radix_decomp_profile defines, for a
given radix, the size bounds within which it is used and its maximum number
of passes. A remaining factor (up to 101) is handled by a generic DFT pass.
<p>
Call setDebugFileIn(ref, fnroot) to write input to the FFT.
Call setDebugFileOut to write the output.
*/
public class Fft extends Operator {

   private static final boolean USE_NATIVE = true;

   /**
    * Flag bits OR-ed into the fftFlags word taken by init, process and validSize. Each constant is
    * its own bit, so REAL|FORWARD|PACKED is 1+8+32 = 41 and each property can be tested
    * separately. When both members of a pair are set, as with FORWARD and INVERSE, init_internal
    * tests them in order and the later one wins, so the Java plan runs such a word as an inverse
    * transform.
    */
   public static final int REAL = 1;
   public static final int COMPLEX = 2;
   public static final int FORWARD = 8;
   public static final int INVERSE = 16;
   /**
    * With PACKED, a real forward result keeps its Nyquist value in x[1], the slot beside the DC
    * value, so the whole spectrum fits in the size floats the input occupied. init_internal also
    * forces PACKED on every complex plan.
    */
   public static final int PACKED = 32;
   /**
    * With UNPACKED, fft_pack moves the Nyquist value of a real forward result to x[size] and sets
    * x[size+1] and x[1] to zero, so the buffer must hold size+2 floats. A real inverse input in
    * this layout is folded back into packed form before the passes run.
    */
   public static final int UNPACKED = 64;
   /**
    * With NONYQUIST, a real forward result has x[1] cleared, which drops the Nyquist value.
    * init_internal tests this bit after PACKED and UNPACKED, so it wins when several packing bits
    * are set.
    */
   public static final int NONYQUIST = 128;
   /**
    * On the Java path SCALE makes fft_work end with fft_func_scale. That multiplies the output by
    * 1/n for a complex plan of n points, or by 1/(4n) for a real plan whose half-size complex
    * length is n.
    */
   public static final int SCALE = 256;
   public static final int INITPLANS = 1 << 28;
   public static final int FREEPLANS = 1 << 29;
   /**
    * The Java plan stores this bit in planValidflag once the size has been factored and its tables
    * built. init_internal compares against it to decide whether it returns 1.
    */
   public static final int VALIDPLAN = 1 << 30;

   /**
    * fft_genradix tries radices from FFT_RADIX_MAX down to FFT_RADIX_MIN, largest first.
    * FFT_RADIX_MAX+1 sizes the per-radix arrays so that a radix value can serve as its own index
    * while factoring.
    */
   private static final int FFT_RADIX_MIN = 2;
   private static final int FFT_RADIX_MAX = 32;

   	private static final int FFT_FLAGS_NULL =		0x00000000;
	/**
	 * Private twins of the public flags with the same bit values. The Java plan code compares and
	 * switches on these, so the two sets must keep equal values for caller flags to be read
	 * correctly.
	 */
	private static final int FFT_FLAGS_REAL =		0x00000001;
	private static final int FFT_FLAGS_COMPLEX =		0x00000002;
	private static final int FFT_FLAGS_FORWARD =		0x00000008;
	private static final int FFT_FLAGS_INVERSE =		0x00000010;
	private static final int FFT_FLAGS_PACKED =		0x00000020;
	private static final int FFT_FLAGS_UNPACKED =	0x00000040;
	private static final int FFT_FLAGS_NONYQUIST =	0x00000080;
	private static final int FFT_FLAGS_SCALE =		0x00000100;
	private static final int FFT_FLAGS_INITPLANS =	0x10000000;
	private static final int FFT_FLAGS_FREEPLANS =   0x20000000;
	private static final int FFT_FLAGS_VALIDPLAN =	0x40000000;
	private static final int FFT_FLAGS_OUTOFMEM = (int)0x80000000L;	/* note, only used internally */

	/**
	 * Each row reads rad, sizemin, sizemax, maxpass. fft_genradix uses radix rad only while the
	 * part of the size not yet factored lies strictly between sizemin and sizemax, and takes at
	 * most maxpass passes of it. The radix-16 row therefore applies only when more than 4000
	 * points remain, and only once: 8192 becomes one radix-16 pass and three radix-8 passes, while
	 * 2048 becomes three radix-8 passes and one radix-4 pass.
	 */
	private static final int radix_decomp_profile[][] = {
	//-----------------------------------------------------------------------------------	
	//      FFT prime radix  profile section                                                    
	//-----------------------------------------------------------------------------------	
	/*   rad  sizemin sizemax maxpass	*/
	{	2,	  	0,	Integer.MAX_VALUE, 	Integer.MAX_VALUE},	
	{	3,	  	0,	Integer.MAX_VALUE, 	Integer.MAX_VALUE},	
	{	4,	  	0,  	Integer.MAX_VALUE,  	Integer.MAX_VALUE},	
	{	5,      	0,  	Integer.MAX_VALUE,  	Integer.MAX_VALUE},	
	{	8,	  	0,  	Integer.MAX_VALUE,  	Integer.MAX_VALUE},	
	{	16,	  	4000,	Integer.MAX_VALUE,  	1},	
	{	32,     	0,  	0,  	   		0	}
	};	

	
	private static final double twopi = 2.0*Math.PI;
	/**
	 * Set once when the class loads, from the result of asking Shell to load the native library.
	 * process and init use the Java code whenever this is false or Native.useMath is off.
	 */
	private static boolean loaded = Shell.loadLibrary("sys", "libm", "Fft");
	/**
	 * Holds the native plan handle, or on the Java path the 1 or 0 returned by init_internal. init
	 * throws when it is 0, and free hands a nonzero native handle back to the matching release
	 * function.
	 */
	private long planp;
	/**
	 * Flag word given to init. init_internal reads this copy rather than a parameter, so init must
	 * store it before building the Java plan.
	 */
	private int fflags;
	/**
	 * Transform length given to init: complex points for a complex transform, real samples for a
	 * real one. For a real transform the Java plan works on size/2 complex points.
	 */
	private int size;
	private int dir;
	/**
	 * Count of complex values a transform yields: size for complex data, size/2 for real data. It
	 * sets the record length of the debug output file and the nc*8 bytes work writes there per
	 * call.
	 */
	private int nc;
	private int logn;
	private double[] twd;
	private double[] rtwd;
	private float[] twf;
	private float[] rtwf;
	/**
	 * Backend chosen at init. work and free read these two fields rather than Native, so later
	 * changes to Native.useMath or Native.useCuda cannot send a plan to a backend that did not
	 * build it.
	 */
	private boolean useNative;
	private boolean useCuda;
	/**
	 * Debug outputs. Each stays null until setDebugFileIn or setDebugFileOut opens it; work writes
	 * to each one that is set, and free closes them.
	 */
	private DataFile hcbi;
	private DataFile hcbo;

	/**
	 * Builds no plan, so init must be called before work transforms anything. Without it the Java
	 * path sees planSize 0 and fft_work returns at once, leaving the data as it was.
	 */
	public Fft() {

	}


	/**
	 * Builds the plan at once through init, so an unusable size or flag word surfaces here as a
	 * MidasException rather than at the first work call.
	 */
	public Fft(int size, int fftFlags) {
		init(size, fftFlags);
	}

	/**
	 * Maps a mode word to the number of complex values a transform of n points yields; the type
	 * argument is not consulted. Only two exact modes are recognised, so a mode that adds a
	 * direction bit such as FORWARD to 33 or 34 falls to the default and returns -1.
	 */
	@Override
	public int validate(char type, int n, int mode) {
	
		switch(mode) {
		// 33 is PACKED|REAL, 32+1. A packed real transform of n samples yields n/2 complex values,
		// so n = 100 returns 50.
		case 33:
			n = n/2;
			break;
		 
		// 34 is PACKED|COMPLEX, 32+2: n complex points go in and n complex values come out, so n
		// is returned unchanged.
		case 34:
			break;
				    	
		default:
			n = -1;
			break;
		}
		return n;
	}
		
	/**Calculates an FFT, using native methods when they are available.
	@param buf Either a float[] or double[] according to MIDAS conventions.
	@param size The number of points of the dataset
	@param flag Specifies complex or real, forward or inverse, packed, etc.
	*/
	public static void process(Object buf, int size, int flag) {
		// Evaluated on every call, so the static entry point follows the current Native.useMath
		// setting rather than one captured earlier.
		boolean useNative = Native.useMath && loaded;
		
		if ( useNative ) {
			processNative(buf, size, flag);
		}
		else {
			// The Java path builds a complete plan on every call, twiddle table and work buffer
			// included, and drops it afterwards. Code that transforms many buffers of one size can
			// keep an Fft instance and call work on it, so planning happens only once.
			Fft op = new Fft(size, flag);
			op.work(buf);
		}
	}
	
	/**
	 * Native entry points. initPlan and initPlanCU return an opaque handle that must go back to
	 * workPlan or freePlan of the same family, while processNative plans and transforms in a
	 * single call. init picks the CU family when Native.useCuda was set.
	 */
	private static native void processNative(Object buf, int size, int flag);
	private static native long initPlan(int size, int flag);
	private static native void workPlan(long planp, Object buf);
	private static native long freePlan(long planp);
	private static native long initPlanCU(int size, int flag);
	private static native void workPlanCU(long planp, Object buf);
	private static native long freePlanCU(long planp);

	/**
	 * Copies the first size floats of src into dst unless both are the same array, then transforms
	 * dst with the static process, using mode as the flag word. src therefore keeps its values
	 * when it is a separate array. Returns true whenever it returns normally; a planning failure
	 * on the Java path arrives as a MidasException from process.
	 */
	public boolean XX(float[] src, float[] dst, int size, int mode) {
		if ( src != dst ) {
			System.arraycopy(src, 0, dst, 0, size);
		}
		process(dst, size, mode);
		return true;
	}

	/**
	 * Searches upward from size, one step at a time, for the first length whose plan can be built
	 * with these flags, and returns it. On the Java path a complex 103 fails because a prime
	 * factor above 101 would be left over, while 104 = 8*13 leaves 13 for the generic pass, so 103
	 * maps to 104. Every attempt builds a full plan.
	 */
	public static int validSize(int size, int flags) {
		while ( true ) {
			try {
				// Building the plan is the test. init throws MidasException when planp comes back
				// 0, the catch moves on to the next size, and the object is not kept.
				Fft fft = new Fft(size, flags);
				return size;
			} catch ( MidasException me ) {
				size++;
			}
		}
	}

	public void init(int size, int fftFlags) {
	
		// Stored before planning because init_internal reads fflags and size from the fields, not
		// from parameters.
		fflags = fftFlags;
		this.size = size;
		// A real transform of size samples yields size/2 complex values, so nc is half the size.
		// On the Java path fft_checkradix also requires an even real size.
		if ( (fftFlags & COMPLEX) != 0 ) {
			nc = size;
		} else {
			nc = size/2;
		}
		// dir is -1 whenever the INVERSE bit is set, even if FORWARD is set as well, and 1
		// otherwise.
		if ( (fftFlags & INVERSE) != 0 ) {
			dir = -1;
		} else {
			dir = 1;
		}

		// Both backend choices are fixed here. work and free read these fields, so a plan is run
		// and released by the backend that created it.
		useNative = Native.useMath && loaded;
		useCuda = useNative && Native.useCuda;

		if ( useNative ) {
			// The CUDA and plain native plans are made by different functions and must be used and
			// freed by their own counterparts, which useCuda tracks.
			planp = useCuda ? initPlanCU(size, fftFlags) : initPlan(size, fftFlags);
		} else {
			// init_internal returns 1 or 0, so on the Java path planp only marks the plan as
			// usable; the plan itself lives in the plan* fields.
			planp = init_internal();
		}
		
		// A 0 from either backend means this size and flag word cannot be planned. Throwing here
		// stops work from ever running on a plan that was not built.
		if ( planp == 0 ) {
			throw new MidasException("Problem initializing FFT plan: size=" + size + " flags=" + fftFlags);
		}
	}

	/**
	 * Opens a debug output file that work fills with each input buffer, written before the
	 * transform changes it. ref is passed through Convert.ref2Midas unless it already is a
	 * MidasReference. Call this after init, because the record length is taken from size; each
	 * work call writes size*4 bytes.
	 */
	public void setDebugFileIn(Object ref, String filename) {
		hcbi = new DataFile();
		if ( ref instanceof MidasReference ) {
			hcbi.init((MidasReference)ref, filename, "2000", "SF", 0);
		} else {
			hcbi.init(Convert.ref2Midas(ref), filename, "2000", "SF", 0);
		}
		// One record holds size values of format SF, the same number of floats work writes per
		// call.
		hcbi.setSubSize(size);
		hcbi.setSize(1.0);
		hcbi.open(DataFile.OUTPUT);
	}

	/**
	 * Opens a debug output file that receives each transformed buffer. Records are CF with nc
	 * complex values, matching the nc*8 bytes work writes after every transform; for a real
	 * transform of size samples that is size/2 pairs. Call this after init so that nc is set.
	 */
	public void setDebugFileOut(Object ref, String filename) {
		hcbo = new DataFile();
		if ( ref instanceof MidasReference ) {
			hcbo.init((MidasReference)ref, filename, "2000", "CF", 0);
		} else {
			hcbo.init(Convert.ref2Midas(ref), filename, "2000", "CF", 0);
		}
		// nc values per record, each a CF pair of two floats.
		hcbo.setSubSize(nc);
		hcbo.setSize(1.0);
		hcbo.open(DataFile.OUTPUT);
	}

	/**
	 * Transforms buf in place with the plan built by init. Native plans take the buffer object as
	 * it is. The Java path handles float[] directly, works on a float copy for byte[], and hands
	 * double[] to the double overload. Open debug files receive the input before the transform and
	 * the output after it.
	 */
	public void work(Object buf) {
		if ( hcbi != null ) {
			// size*4 bytes is size 4-byte floats, counted from the start of the buffer.
			hcbi.write(Convert.o2ba(buf), 0, size*4);
		}
		// With a native plan the array type checks below are skipped, and the buffer goes straight
		// to the plan.
		if ( useNative ) {
			if ( useCuda ) {
				workPlanCU(planp, buf);
			} else {
				workPlan(planp, buf);
			}
		} else if ( buf instanceof float[] ) {
			fft_work((float[])buf);
		} else if ( buf instanceof double[] ) {
			fft_work((double[])buf);
		} else if ( buf instanceof byte[] ) {
			// The byte array is read as bbuf.length/4 floats, so 1 to 3 trailing bytes are left
			// alone. fft_work transforms the copy, and the floats are then written back into bbuf,
			// which is where the caller finds the result.
			byte bbuf[] = (byte[])buf;
			float fbuf[] = new float[bbuf.length/4];
			Convert.bb2ja(bbuf, 0, (byte)'F', fbuf, 0, (byte)'F', fbuf.length);
			fft_work(fbuf);
			Convert.ja2bb(fbuf, 0, (byte)'F', bbuf, 0, (byte)'F', fbuf.length);
		}
		if ( hcbo != null ) {
			// nc*8 bytes is nc complex values of two 4-byte floats each, counted from the start of
			// the buffer.
			hcbo.write(Convert.o2ba(buf), 0, nc*8);
		}
	}
	
	/**
	 * Data version of work. data.buf goes straight to a native plan, while the Java path
	 * transforms the float array returned by data.castF(true) and stores it back through
	 * data.uncast(buf, true). Debug files see data.buf before and after the transform, with the
	 * same byte counts as work(Object).
	 */
	public void work(Data data) {
		if ( hcbi != null ) {
			hcbi.write(data.buf, 0, size*4);
		}
		if ( useNative ) {
			if ( useCuda ) {
				workPlanCU(planp, data.buf);
			} else {
				workPlan(planp, data.buf);
			}
			float buf[] = data.castF(true);
			data.uncast(buf, true);
		} else {
			// fft_work needs a float array, so the data is taken as floats, transformed, and
			// handed back.
			float buf[] = data.castF(true);
			fft_work(buf);
			data.uncast(buf, true);
		}
		if ( hcbo != null ) {
			hcbo.write(data.buf, 0, nc*8);
		}
	}

	/**
	 * Applies rotateSF when data.spa is 1 and rotateCF when it is 2, working on the float array
	 * from castF, and stores the result back with uncast; any other spa applies neither. The
	 * rotation length is this object's size, so data must hold at least size points.
	 */
	public void rotate(Data data) {

		float buf[] = data.castF(true);
		if ( data.spa == 1 ) {
			rotateSF(buf);
		}
		if ( data.spa == 2 ) {
			rotateCF(buf);
		}
		data.uncast(buf, true);
	}
	
	/**
	 * Reverses rotate for the same data layout: shiftLeftSF for spa 1 and shiftLeftCF for spa 2,
	 * each moving n points from the front to the back. Passing n = size/2-1 undoes rotate, as the
	 * examples in those two methods show.
	 */
	public void unrotate(Data data, int n) {
		
		float buf[] = data.castF(true);
		if ( data.spa == 1 ) {
			shiftLeftSF(buf, n);
		}
		if ( data.spa == 2 ) {
			shiftLeftCF(buf, n);
		}
		data.uncast(buf, true);
	}

	/**
	 * Rotates the first size floats right by size/2-1 places without a second array. With size 8,
	 * b0..b7 becomes b5, b6, b7, b0, b1, b2, b3, b4, and with size 6 the shift is 2, giving b4,
	 * b5, b0, b1, b2, b3. The first two values are saved. The tail from size/2+1 onward is moved
	 * to the front while the values it displaces slide up behind it, and the saved pair fills the
	 * gap in the middle.
	 */
	public void rotateSF(float buf[]) {
		int i = 0;
		int j = 0;
		// k starts at size/2+1, the first value that moves to the front; j starts at 2, just past
		// the two saved values.
		int k = size/2 + 1;
		
		float first = buf[j++];
		float second = buf[j++];
		// j ends at size/2 and k starts above it, so each value is read before its slot is
		// overwritten.
		while ( k < size ) {
			buf[i++] = buf[k];
			buf[k++] = buf[j++];
		}
		// By now i has advanced size/2-1 places, so the saved pair lands at size/2-1 and size/2,
		// slots 3 and 4 when size is 8.
		buf[i++] = first;
		buf[i++] = second;
	}

	/**
	 * Performs the same rotation counted in complex pairs over 2*size floats: complex value m
	 * moves to (m + size/2 - 1) mod size. With size 4, c0, c1, c2, c3 becomes c3, c0, c1, c2; with
	 * size 8 every pair moves three places right.
	 */
	public void rotateCF(float buf[]) {
		int i = 0;
		int j = 0;
		// k counts floats, so size+2 is complex point size/2+1, and the loop stops at float
		// 2*size.
		int k = size + 2;

		// The first two complex values, four floats, are saved because the pairs moved to the
		// front overwrite them.
		float ar = buf[j++];
		float ai = buf[j++];
		float br = buf[j++];
		float bi = buf[j++];

		// Each step copies one pair to the front and then refills that pair's slots with the next
		// pair from j. Both floats of a pair are read before either is overwritten.
		while ( k < size*2 ) {
			buf[i++] = buf[k];
			buf[i++] = buf[k+1];
			buf[k++] = buf[j++];
			buf[k++] = buf[j++];
		}

		buf[i++] = ar;
		buf[i++] = ai;
		buf[i++] = br;
		buf[i++] = bi;
	}

	/**
	 * Undoes rotateSF when n is size/2-1, working from the back: with size 8 and n 3, b5, b6, b7,
	 * b0, b1, b2, b3, b4 returns to b0..b7. The last two values are saved and the first n values
	 * are copied to the tail from the back. Each freed front slot takes the value walking down
	 * from size-3, and the saved pair lands just before the copied tail.
	 */
	public void shiftLeftSF(float buf[], int n) {
		int i = size-1;
		int j = size-1;
		int k = n-1;

		float first = buf[j--];
		float second = buf[j--];
		while ( k >= 0 ) {
			buf[i--] = buf[k];
			buf[k--] = buf[j--];
		}
		buf[i--] = first;
		buf[i--] = second;
	}

	public void shiftLeftCF(float buf[], int n) {
		int i = size*2-1;
		int j = size*2-1;
		int k = n*2-1;

		float ar = buf[j--];
		float ai = buf[j--];
		float br = buf[j--];
		float bi = buf[j--];

		while ( k >= 0 ) {
			buf[i--] = buf[k];
			buf[i--] = buf[k-1];
			buf[k--] = buf[j--];
			buf[k--] = buf[j--];
		}

		buf[i--] = ar;
		buf[i--] = ai;
		buf[i--] = br;
		buf[i--] = bi;
	}

	public void free() {
		if ( hcbi != null ) {
			hcbi.close();
		}
		if ( hcbo != null ) {
			hcbo.close();
		}
		if ( useNative && (planp != 0L) )  {
			planp = useCuda ? freePlanCU(planp) : freePlan(planp);
		}
	}

	@Override
	public int getInputs() {
		return 1;
	}

	@Override
	public int getOutputs() {
		return 1;
	}


	//generic pass and twiddle tables, work buffer
	private float[] planRdxgen_t;
	private float[] planRdxgen_w;
	private float[] planTwidtable;
	private float[] planWorkbuf;

	//radix pass lists
	private int[] planRadixpassid = null;
	private int[] planRadixpasscnt = null;
	//plan state
	private int planSize;
	private int planRadixcount;
	private int planRadixgeneric;
	private int planValidflag;
	private int planFlags;
	private int planScale;
	private int planType;
	private int planDirection;
	private int planPacking;
	private int planRadixevenodd;
	
	private long init_internal()
	{
		int [] mradixid= new int[FFT_RADIX_MAX+1];
		int [] mradixcnt=new int[FFT_RADIX_MAX+1];
		int lclflags;
		int ii,jj,nsize;

		//check all the globals are cleared
		planFlags = 0;
		planValidflag = 0;
		planScale = 0;
		planSize = size;	
                planType = FFT_FLAGS_COMPLEX;
                planDirection = FFT_FLAGS_FORWARD;
                planPacking = FFT_FLAGS_PACKED;
		planRadixevenodd = 0;
		planRadixcount = 0;
		planRadixgeneric = 0;
		planRadixpassid = null;
		planRadixpasscnt = null;
		planRdxgen_t = null;
		planRdxgen_w = null;
		planTwidtable = null;
		planWorkbuf = null;

		planRadixpassid = new int[FFT_RADIX_MAX+1]; 
		planRadixpasscnt = new int[FFT_RADIX_MAX+1]; 

		for(ii=0;ii<=FFT_RADIX_MAX;ii++) {
			planRadixpassid[ii] = 0;
			planRadixpasscnt[ii] = 0;
		}
		
		// take the plan settings from the flags
		planFlags = fflags;
		
		lclflags = fflags;

		if((lclflags & FFT_FLAGS_REAL) == FFT_FLAGS_REAL){
			planType = FFT_FLAGS_REAL;
		}
		if((lclflags & FFT_FLAGS_COMPLEX) == FFT_FLAGS_COMPLEX){
			planType = FFT_FLAGS_COMPLEX;
		}
		if((lclflags & FFT_FLAGS_FORWARD) == FFT_FLAGS_FORWARD){
			planDirection = FFT_FLAGS_FORWARD;
		}
		if((lclflags & FFT_FLAGS_INVERSE) == FFT_FLAGS_INVERSE){
			planDirection = FFT_FLAGS_INVERSE;
		}
		if((lclflags & FFT_FLAGS_PACKED) == FFT_FLAGS_PACKED){
			planPacking = FFT_FLAGS_PACKED;
		}
		if((lclflags & FFT_FLAGS_UNPACKED) == FFT_FLAGS_UNPACKED){
			planPacking = FFT_FLAGS_UNPACKED;
		}
		if((lclflags & FFT_FLAGS_NONYQUIST) == FFT_FLAGS_NONYQUIST){
			planPacking = FFT_FLAGS_NONYQUIST;
		}
		if((lclflags & FFT_FLAGS_SCALE) == FFT_FLAGS_SCALE){
			planScale = FFT_FLAGS_SCALE;
		}
		
		if ( planType == FFT_FLAGS_COMPLEX) {
			planPacking = FFT_FLAGS_PACKED; //packing does not apply to complex ffts
		} 

	

		nsize =  (size>0) ?  size : 0 ;

		if (planType == FFT_FLAGS_REAL) {
			//we use a size/2 fft from a real normal fft
			if (fft_checkradix(nsize,FFT_FLAGS_REAL) >=0) {
				 nsize = nsize/2;
				planSize = nsize;
				fft_genradix(nsize);
				planValidflag = FFT_FLAGS_VALIDPLAN ;
			} else {
				nsize = 0;  //invalid plan
				planSize = nsize;
				planValidflag = 0;
			}
		}
		else {
			if (fft_checkradix(nsize, FFT_FLAGS_COMPLEX) >=0) {
				nsize = size;
				planSize = nsize;
				fft_genradix(nsize);
				planValidflag = FFT_FLAGS_VALIDPLAN ;
			} else {
				nsize = 0;  //invalid plan
				planSize = nsize; 
				planValidflag = 0;
			}
		}
		
		if (planValidflag == FFT_FLAGS_VALIDPLAN)
		{ 
			//compact the radix lists, keeping only radices with passes
			for(ii=0;ii <= FFT_RADIX_MAX;ii++){
				mradixid[ii] = planRadixpassid[ii];
				mradixcnt[ii] = planRadixpasscnt[ii];
			}

			for(ii=0;ii <= FFT_RADIX_MAX;ii++){ //initialization
				planRadixpassid[ii] = 0;
				planRadixpasscnt[ii] = 0;
			}

			for(ii=0,jj=0,planRadixcount=0;ii <= FFT_RADIX_MAX;ii++){
                        //reorder into desired list,remove all passes of zero
				if(mradixcnt[ii] != 0){     
					planRadixcount++;	
					planRadixpassid[jj] = mradixid[ii];
					planRadixpasscnt[jj] = mradixcnt[ii];
					planRadixevenodd += mradixcnt[ii];
					jj++;
				}
			}
			//add 1 for the generic pass also
			if(planRadixgeneric != 0){
				planRadixevenodd++;	
			}
			//mod function to test odd or even 
			planRadixevenodd = intmod(planRadixevenodd,2); 
		}
		else {
			//invalid plan: reset the radix lists
			planRadixgeneric = 0;
			planRadixcount = 0;
			for(ii=0;ii <= FFT_RADIX_MAX;ii++){
				planRadixpassid[ii] = 0;
				planRadixpasscnt[ii] = 0;
			}
		}
			//allocate the twiddle table and the work buffer
			if (planValidflag == FFT_FLAGS_VALIDPLAN){
				nsize = planType == FFT_FLAGS_COMPLEX ? planSize : 2*planSize;
				planTwidtable = new float[nsize*2 + 8];
				planWorkbuf = new float[nsize*2 + 8];
				fft_gen_twiddle(planTwidtable,nsize,planType);
			}	
			
			//the generic pass needs its DFT matrix
			if ( (planValidflag == FFT_FLAGS_VALIDPLAN) && (planRadixgeneric > 0) ) 
				{
					nsize = planRadixgeneric;
					planRdxgen_t = new float[nsize*2];
					planRdxgen_w = new float[nsize*nsize*2];
					fft_generic_matrix(nsize,planRdxgen_w);
				}
				return planValidflag == FFT_FLAGS_VALIDPLAN ? 1 : 0;
		}
			
	void fft_work(float ain[])
	{
		
		int iradix, iradixcnt;
		int ii,jj,partialproduct;
		boolean isthesamebuffer = true;//source is the input array
		boolean isthenewbuffer = planRadixevenodd != 0 ;//destination is the input array for an odd pass count
                if (planSize < 2) return;
			
		if(planType == FFT_FLAGS_REAL && planDirection == FFT_FLAGS_INVERSE) {
			fft_pack(ain,planTwidtable,planSize,planDirection,planPacking);	
		}
		partialproduct = planSize;
		
			//the generic pass runs before the radix passes
			if (planRadixgeneric != 0){
				partialproduct=partialproduct/planRadixgeneric;
				
				 radixpass_generic((isthesamebuffer? ain : planWorkbuf),(isthenewbuffer? ain:planWorkbuf), 
						 planTwidtable , planSize, partialproduct, planDirection,planRadixgeneric,planRdxgen_t,planRdxgen_w);
				if(isthenewbuffer){ //source becomes destination
					isthesamebuffer = true;
					isthenewbuffer = false;
				}
				else{
					isthesamebuffer = false;
					isthenewbuffer = true;
				}
			}
			
			for (ii = planRadixcount-1;ii >=0; ii--) {
				iradix = planRadixpassid[ii] > 0 ? planRadixpassid[ii] : 1;
				iradixcnt = planRadixpasscnt[ii];
				for (jj=iradixcnt;jj>0;jj--) {
					partialproduct = partialproduct/iradix;
					switch(iradix) {
						
						case 2:
							radixpass_2((isthesamebuffer? ain : planWorkbuf),(isthenewbuffer? ain:planWorkbuf), 
									planTwidtable , planSize, partialproduct, planDirection);
							if(isthenewbuffer){ //source becomes destination
								isthesamebuffer = true;
								isthenewbuffer = false;
							}
							else{
								isthesamebuffer = false;
								isthenewbuffer = true;
							}
							break;

						case 4:
							radixpass_4((isthesamebuffer? ain : planWorkbuf),(isthenewbuffer? ain:planWorkbuf), 
									planTwidtable , planSize, partialproduct, planDirection);
							if(isthenewbuffer){ //source becomes destination
								isthesamebuffer = true;
								isthenewbuffer = false;
							}
							else{
								isthesamebuffer = false;
								isthenewbuffer = true;
							}
							break;

						case 8:
							radixpass_8((isthesamebuffer? ain : planWorkbuf),(isthenewbuffer? ain:planWorkbuf), 
									planTwidtable , planSize, partialproduct, planDirection);
							if(isthenewbuffer){ //source becomes destination
								isthesamebuffer = true;
								isthenewbuffer = false;	
							}
							else{
								isthesamebuffer = false;
								isthenewbuffer = true;
							}
							break;
						case 16:
							radixpass_16((isthesamebuffer? ain : planWorkbuf),(isthenewbuffer? ain:planWorkbuf), 
									planTwidtable, planSize, partialproduct, planDirection);
							if(isthenewbuffer){ //source becomes destination
								isthesamebuffer = true;
								isthenewbuffer = false;
							}
							else{
								isthesamebuffer = false;
								isthenewbuffer = true;
							}
							break;
						case 32:
							radixpass_32((isthesamebuffer? ain : planWorkbuf),(isthenewbuffer? ain:planWorkbuf), 
									planTwidtable , planSize, partialproduct, planDirection);
							if(isthenewbuffer){ //source becomes destination
								isthesamebuffer = true;
								isthenewbuffer = false;
							}
							else{
								isthesamebuffer = false;
								isthenewbuffer = true;
							}
							break;
						case 3:
							radixpass_3((isthesamebuffer? ain : planWorkbuf),(isthenewbuffer? ain:planWorkbuf), 
									planTwidtable , planSize, partialproduct, planDirection);
							if(isthenewbuffer){ //source becomes destination
								isthesamebuffer = true;
								isthenewbuffer = false;
							}
							else{
								isthesamebuffer = false;
								isthenewbuffer = true;
							}
							break;
						case 5:
							radixpass_5((isthesamebuffer? ain : planWorkbuf),(isthenewbuffer? ain:planWorkbuf), 
									planTwidtable , planSize, partialproduct, planDirection);
							if(isthenewbuffer){ //source becomes destination
								isthesamebuffer = true;
								isthenewbuffer = false;
							}
							else{
								isthesamebuffer = false;
								isthenewbuffer = true;
							}
							break;

						default:
							break;
					}
				}
			}
			
			//unpack the output of a forward transform of real type
			if(planType == FFT_FLAGS_REAL && planDirection == FFT_FLAGS_FORWARD) {
				fft_pack(ain,planTwidtable,planSize,planDirection,planPacking);	
			}
                    //scale output if desired
		if(planScale == FFT_FLAGS_SCALE) {
			fft_func_scale(ain,planSize,planDirection,planType,planPacking);	
		}
		return;
		
	}
	int intmod(int iarg, int idiv) /* integer mod of an 'int', -1 for a zero divisor */
	{
		int imod;
		
		if (idiv != 0) {
			imod = iarg % idiv;
		} else {
			imod = -1;
		}
		return imod;
	}	
	
	/***	Utility subroutine to find the best radixes for the plan size.
	    	This is done through the matrix radix_decomp_profile. **/	
	
	void fft_genradix(int nsize)
	{
		int ip,ii;
		
		nsize = (planSize>0) ?  planSize : 0;		
		planRadixgeneric = 0;	// init radixgeneric to 0
		//init the list of pass radix
		for (ii=0; ii<FFT_RADIX_MAX+1; ii++) {			
			planRadixpassid[ii] = ii;
			planRadixpasscnt[ii] = 0;
		}	
		for (ii=FFT_RADIX_MAX; ii >= FFT_RADIX_MIN; ii--) {		//biggest to smallest
			for(ip=0; ip < radix_decomp_profile.length; ip++) {
				if ((ii == radix_decomp_profile[ip][0]) &&
					(nsize > radix_decomp_profile[ip][1]) &&
					(nsize < radix_decomp_profile[ip][2])) {
					while (nsize > 1) {
						if (intmod(nsize,ii)==0 &&
							planRadixpasscnt[ii]<radix_decomp_profile[ip][3]) {
							planRadixpasscnt[ii]++;
						} else {
							break;
						}
						nsize = nsize/ii;	//factor out radix considered
					} 
				}
			}
		}
		// the remaining factor goes to the generic pass
		if (nsize!=1) {
			planRadixgeneric = nsize;
			nsize = 1;
		}
		if (nsize!=1) {
			planRadixgeneric = 0;
			for (ii=0; ii<FFT_RADIX_MAX+1; ii++) {			
				planRadixpassid[ii] = ii;
				planRadixpasscnt[ii] = 0;
			}					
		}
		return;
	}
	
	/*****************************************************************************************
	 Checks whether a size can be transformed: returns 1 for the standard radices only,
	 0 if a generic pass is needed and -1 for an invalid size ***/
	
	int fft_checkradix(int n, int fftFlags)
	{
		int lclflags = fftFlags;
		int irtn, nfft;
		planRadixgeneric = 0;

		nfft = n;
		irtn = 1;
		if ((lclflags & FFT_FLAGS_REAL) == FFT_FLAGS_REAL){
			nfft =  intmod(n,2) == 0 ? n/2 : 0;  // a real fft needs an even n
		}
		if (nfft > 0) {
			fft_genradix(nfft);
		} else {
			irtn = -1;

		}
		if (planRadixgeneric > 0) {
			irtn = planRadixgeneric > 101? -1 : 0;
		}
		
		if(n<1){
			irtn =-1;
		}
		return irtn;	
	}
	

    /** Fills the twiddle-factor array for an N-point FFT.
     *  - rcflag = 1 : the lower half holds twiddles at twice the angle
     *  - otherwise  : full complex twiddle table
     */
    void fft_gen_twiddle( float[] twids, int n, int rcflag ) {
        if( n < 1 ) return;
        int ii;
        int nfft2 = 0;
        int nfft = n;
        if( rcflag == FFT_FLAGS_REAL ) nfft2 = nfft/2;
        double rnfft = 1.0d/(double)nfft;
        for( ii=nfft-1; ii>=nfft2; ii-- ) {
            double radphas = 2*Math.PI*ii*rnfft;
            twids[ii*2]   = (float)Math.cos(radphas);
            twids[ii*2+1] = (float)Math.sin(radphas);
        }
        if( rcflag == FFT_FLAGS_REAL ) {
            for( ii=nfft2-1; ii>=0; ii-- ) {
                double radphas = 2*Math.PI*2*ii*rnfft;
                twids[ii*2]   = (float)Math.cos(radphas);
                twids[ii*2+1] = (float)Math.sin(radphas);
            }
        }
    }

    void fft_generic_matrix( int size, float[] matrix ) {
        int irow, icol;
        double dn = size;
        double dtwid = size > 0 ? 2.0 * Math.PI/dn : 0.0;
        for( irow=0; irow < size; irow++ ) {
            for( icol=0; icol < size; icol++ ) {
                double dftarg = dtwid * (double)intmod( irow*icol, size );
                matrix[(irow*size+icol) *2  ] = (float)Math.cos(dftarg);
                // float imag part conj
                matrix[(irow*size+icol) *2+1] = (-1.0f)*(float)Math.sin(dftarg);
            }
        }
    }

    /** 2 point butterfly */
    void radixpass_2( float[] in, float[] out, float[] twids,
                             int size, int la, int dirflag )
    {
        int ll, kk;
        final int RADIXSIZE = 2;
        if( size < RADIXSIZE || la < 1  ) return;
        int ospan = 2*size/RADIXSIZE;
        int ispan = la;
        int mm = ospan/ispan;

        // dirflag 8 uses conjugated twiddles, any other value the plain ones
        switch( dirflag ) {
        case FFT_FLAGS_FORWARD:
           if( ispan != ospan/2 ) {
               for( kk=0; kk<mm; kk+=2 ) {
                   float o00_re = twids[kk*ispan],  o00_im = twids[kk*ispan+1];
                   int istep = kk*RADIXSIZE;
                   for( ll=0; ll<ispan*2; ll+=2 ) {
                       float t00_re, t00_im;
                       float t01_re, t01_im;
                       float xreg_re, xreg_im;
                       t00_re = in[ispan*(istep+0)+ll];        // first point no twiddle
                       t00_im = in[ispan*(istep+0)+ll+1];

                       xreg_re = in[ispan*(istep+2)+ll];
                       xreg_im = in[ispan*(istep+2)+ll+1];
                       t01_re = o00_re*xreg_re + o00_im*xreg_im; // second point twiddle conj
                       t01_im = o00_re*xreg_im - o00_im*xreg_re;

                       out[kk*ispan+ll] = t00_re + t01_re;
                       out[kk*ispan+ll+1] = t00_im + t01_im;

                       out[kk*ispan+ospan+ll] = t00_re - t01_re;
                       out[kk*ispan+ospan+ll+1] = t00_im - t01_im;
                   }
               }
           } else {
               for( ll=0; ll<ispan*2; ll+=2 ) {
                   float t00_re, t00_im;
                   float t01_re, t01_im;
                   t00_re = in[ll];                // first point no twiddle
                   t00_im = in[ll+1];

                   t01_re = in[ispan*2 + ll];      // second point twiddle = 1
                   t01_im = in[ispan*2 + ll+1];

                   out[ll] = t00_re + t01_re;
                   out[ll+1] = t00_im + t01_im;

                   out[ospan+ll] = t00_re - t01_re;
                   out[ospan+ll+1] = t00_im - t01_im;
               }
           }
           break;
        default:
           if( ispan != ospan/2 ) {
               for( kk=0; kk<mm; kk+=2 ) {
                   float o00_re = twids[kk*ispan],  o00_im = twids[kk*ispan+1];
                   int istep = kk*RADIXSIZE;
                   for( ll=0; ll<ispan*2; ll+=2 ) {
                       float t00_re, t00_im;
                       float xreg_re, xreg_im;
                       float t01_re, t01_im;
                       t00_re = in[ispan*(istep+0)+ll];
                       t00_im = in[ispan*(istep+0)+ll+1];

                       xreg_re = in[ispan*(istep+2)+ll];
                       xreg_im = in[ispan*(istep+2)+ll+1];
                       t01_re = o00_re*xreg_re - o00_im*xreg_im;
                       t01_im = o00_re*xreg_im + o00_im*xreg_re;

                       out[kk*ispan+ll] = t00_re + t01_re;
                       out[kk*ispan+ll+1] = t00_im + t01_im;

                       out[kk*ispan+ospan+ll] = t00_re - t01_re;
                       out[kk*ispan+ospan+ll+1] = t00_im - t01_im;
                   }
               }
           } else {
               for( ll=0; ll<ispan*2; ll+=2 ) {
                   float t00_re, t00_im;
                   float t01_re, t01_im;
                   t00_re = in[ll];                // first point no twiddle
                   t00_im = in[ll+1];

                   t01_re = in[ispan*2 + ll];      // second point twiddle = 1
                   t01_im = in[ispan*2 + ll+1];

                   out[ll] = t00_re + t01_re;
                   out[ll+1] = t00_im + t01_im;

                   out[ospan+ll] = t00_re - t01_re;
                   out[ospan+ll+1] = t00_im - t01_im;
               }
           }
           break;
       }
    }

   /** 3 point butterfly */
   void radixpass_3( float[] in, float[] out, float[] twids,
                            int size, int la, int dirflag )
   {
        int ll, kk;

        final int RADIXSIZE = 3;
        float s1   = -1.5f;
        float s2   =  0.86602540f; // sqrt(3)/2
        if( size < RADIXSIZE || la < 1  ) return;
        int ospan = 2*size/RADIXSIZE;
        int ispan = la;
        int mm = ospan/ispan;

        // dirflag 8 uses conjugated twiddles, any other value the plain ones
        switch( dirflag ) {
        case FFT_FLAGS_FORWARD:
           if( ispan != ospan/2 ) {
               for( kk=0; kk<mm; kk+=2 ) {
                   float o00_re = twids[kk*ispan],  o00_im = twids[kk*ispan+1];
                   float o01_re = twids[2*kk*ispan], o01_im = twids[2*kk*ispan+1];
                   int istep = kk*RADIXSIZE;
                   for( ll=0; ll<ispan*2; ll+=2 ) {
                       float t01_re, t01_im;
                       float t02_re, t02_im;
                       float xreg_re, xreg_im;
                       float x00a_re, x00a_im;
                       float x00b_re, x00b_im;
                       float x01a_re, x01a_im;
                       float x01b_re, x01b_im;
                       float x02a_re, x02a_im;

                       xreg_re = in[ispan*(istep+2)+ll];
                       xreg_im = in[ispan*(istep+2)+ll+1];
                       t01_re = o00_re*xreg_re + o00_im*xreg_im;
                       t01_im = o00_re*xreg_im - o00_im*xreg_re;

                       xreg_re = in[ispan*(istep+4)+ll];
                       xreg_im = in[ispan*(istep+4)+ll+1];
                       t02_re = o01_re*xreg_re + o01_im*xreg_im;
                       t02_im = o01_re*xreg_im - o01_im*xreg_re;

                       x01a_re = t02_re + t01_re;
                       x02a_re = t02_re - t01_re;
                       x02a_re = x02a_re * s2;
                       x01a_im = t01_im + t02_im;
                       x02a_im = t01_im - t02_im;
                       x02a_im = x02a_im * s2;

                       x00a_re = in[ispan*(istep+0)+ll];
                       x00b_re = x00a_re + x01a_re;
                       out[kk*ispan+ll] = x00b_re;

                       x00a_im = in[ispan*(istep+0)+ll+1];
                       x00b_im = x00a_im + x01a_im;
                       out[kk*ispan+ll+1] = x00b_im;

                       x01b_im = x00b_im + s1*x01a_im;
                       x01b_re = x00b_re + s1*x01a_re;

                       out[kk*ispan+ospan+ll]   = x01b_re + x02a_im;
                       out[kk*ispan+ospan+ll+1] = x01b_im + x02a_re;
                       out[kk*ispan+ospan*2+ll]   = x01b_re - x02a_im;
                       out[kk*ispan+ospan*2+ll+1] = x01b_im - x02a_re;
                   }
               }
           } else {
               for( ll=0; ll<ispan*2; ll+=2 ) {
                   float t01_re, t01_im;
                   float t02_re, t02_im;
                   float x00a_re, x00a_im;
                   float x00b_re, x00b_im;
                   float x01a_re, x01a_im;
                   float x01b_re, x01b_im;
                   float x02a_re, x02a_im;

                   t01_re = in[ispan*2 + ll];
                   t01_im = in[ispan*2 + ll+1];

                   t02_re = in[ispan*4 + ll];
                   t02_im = in[ispan*4 + ll+1];

                   x01a_re = t02_re + t01_re;
                   x02a_re = t02_re - t01_re;
                   x02a_re = x02a_re * s2;
                   x01a_im = t01_im + t02_im;
                   x02a_im = t01_im - t02_im;
                   x02a_im = x02a_im * s2;

                   x00a_re = in[ll];
                   x00b_re = x00a_re + x01a_re;
                   out[ll] = x00b_re;

                   x00a_im = in[ll+1];
                   x00b_im = x00a_im + x01a_im;
                   out[ll+1] = x00b_im;

                   x01b_im = x00b_im + s1*x01a_im;
                   x01b_re = x00b_re + s1*x01a_re;

                   out[ospan+ll]   = x01b_re + x02a_im;
                   out[ospan+ll+1] = x01b_im + x02a_re;
                   out[ospan*2+ll]   = x01b_re - x02a_im;
                   out[ospan*2+ll+1] = x01b_im - x02a_re;
               }
           }
           break;
        default:
           if( ispan != ospan/2 ) {
               for( kk=0; kk<mm; kk+=2 ) {
                   float o00_re = twids[kk*ispan],  o00_im = twids[kk*ispan+1];
                   float o01_re = twids[2*kk*ispan], o01_im = twids[2*kk*ispan+1];
                   int istep = kk*RADIXSIZE;
                   for( ll=0; ll<ispan*2; ll+=2 ) {
                       float t01_re, t01_im;
                       float t02_re, t02_im;
                       float xreg_re, xreg_im;
                       float x00a_re, x00a_im;
                       float x00b_re, x00b_im;
                       float x01a_re, x01a_im;
                       float x01b_re, x01b_im;
                       float x02a_re, x02a_im;

                       xreg_re = in[ispan*(istep+2)+ll];
                       xreg_im = in[ispan*(istep+2)+ll+1];
                       t01_re = o00_re*xreg_re - o00_im*xreg_im;
                       t01_im = o00_re*xreg_im + o00_im*xreg_re;
                       xreg_re = in[ispan*(istep+4)+ll];
                       xreg_im = in[ispan*(istep+4)+ll+1];
                       t02_re = o01_re*xreg_re - o01_im*xreg_im;
                       t02_im = o01_re*xreg_im + o01_im*xreg_re;

                       x01a_re = t02_re + t01_re;
                       x02a_re = t02_re - t01_re;
                       x02a_re = x02a_re * s2;
                       x01a_im = t01_im + t02_im;
                       x02a_im = t01_im - t02_im;
                       x02a_im = x02a_im * s2;

                       x00a_re = in[ispan*(istep+0)+ll];
                       x00b_re = x00a_re + x01a_re;
                       out[kk*ispan+ll] = x00b_re;

                       x00a_im = in[ispan*(istep+0)+ll+1];
                       x00b_im = x00a_im + x01a_im;
                       out[kk*ispan+ll+1] = x00b_im;

                       x01b_im = x00b_im + s1*x01a_im;
                       x01b_re = x00b_re + s1*x01a_re;

                       out[kk*ispan+ospan+ll]   = x01b_re - x02a_im;
                       out[kk*ispan+ospan+ll+1] = x01b_im - x02a_re;
                       out[kk*ispan+2*ospan+ll]   = x01b_re + x02a_im;
                       out[kk*ispan+2*ospan+ll+1] = x01b_im + x02a_re;
                   }
               }
           } else {
               for( ll=0; ll<ispan*2; ll+=2 ) {
                   float t01_re, t01_im;
                   float t02_re, t02_im;
                   float x00a_re, x00a_im;
                   float x00b_re, x00b_im;
                   float x01a_re, x01a_im;
                   float x01b_re, x01b_im;
                   float x02a_re, x02a_im;

                   t01_re = in[2*ispan+ll];
                   t01_im = in[2*ispan+ll+1];

                   t02_re = in[4*ispan+ll];
                   t02_im = in[4*ispan+ll+1];

                   x01a_re = t02_re + t01_re;
                   x02a_re = t02_re - t01_re;
                   x02a_re = x02a_re * s2;
                   x01a_im = t01_im + t02_im;
                   x02a_im = t01_im - t02_im;
                   x02a_im = x02a_im * s2;

                   x00a_re = in[ll];
                   x00b_re = x00a_re + x01a_re;
                   out[ll] = x00b_re;

                   x00a_im = in[ll+1];
                   x00b_im = x00a_im + x01a_im;
                   out[ll+1] = x00b_im;

                   x01b_im = x00b_im + s1*x01a_im;
                   x01b_re = x00b_re + s1*x01a_re;

                   out[ospan+ll] = x01b_re - x02a_im;
                   out[ospan+ll+1] = x01b_im - x02a_re;
                   out[ospan*2+ll] = x01b_re + x02a_im;
                   out[ospan*2+ll+1] = x01b_im + x02a_re;
               }
            }
           break;
       }
    }

    /** 4 point butterfly */
    void radixpass_4( float[] in, float[] out, float[] twids,
                             int size, int la, int dirflag )
    {
        int ll, kk;
        final int RADIXSIZE = 4;
        if( size < RADIXSIZE || la < 1  ) return;
        int ospan = 2*size/RADIXSIZE;
        int ispan = la;
        int mm = ospan/ispan;
        // dirflag 8 uses conjugated twiddles, any other value the plain ones
        switch( dirflag ) {
        case FFT_FLAGS_FORWARD:
           if( ispan != ospan/2 ) {
               for( kk=0; kk<mm; kk+=2 ) {
                   float o00_re = twids[kk*ispan],  o00_im = twids[kk*ispan+1];
                   float o01_re = twids[2*kk*ispan], o01_im = twids[2*kk*ispan+1];
                   float o02_re = twids[3*kk*ispan], o02_im = twids[3*kk*ispan+1];
                   int istep = kk*RADIXSIZE;
                   for( ll=0; ll<ispan*2; ll+=2 ) {
                       float t00_re, t00_im;
                       float t01_re, t01_im;
                       float t02_re, t02_im;
                       float t03_re, t03_im;
                       float xreg_re, xreg_im;
                       float x00a_re, x00a_im;
                       float x02a_re, x02a_im;
                       float x01a_re, x01a_im;
                       float x03a_re, x03a_im;
                       t00_re = in[ispan*(istep+0)+ll];
                       t00_im = in[ispan*(istep+0)+ll+1];

                       xreg_re = in[ispan*(istep+2)+ll];
                       xreg_im = in[ispan*(istep+2)+ll+1];
                       t01_re = o00_re*xreg_re + o00_im*xreg_im;
                       t01_im = o00_re*xreg_im - o00_im*xreg_re;

                       xreg_re = in[ispan*(istep+4)+ll];
                       xreg_im = in[ispan*(istep+4)+ll+1];
                       t02_re = o01_re*xreg_re + o01_im*xreg_im;
                       t02_im = o01_re*xreg_im - o01_im*xreg_re;

                       xreg_re = in[ispan*(istep+6)+ll];
                       xreg_im = in[ispan*(istep+6)+ll+1];
                       t03_re = o02_re*xreg_re + o02_im*xreg_im;
                       t03_im = o02_re*xreg_im - o02_im*xreg_re;

                       x00a_re = t00_re + t02_re;
                       x02a_re = t00_re - t02_re;
                       x00a_im = t00_im + t02_im;
                       x02a_im = t00_im - t02_im;

                       x01a_re = t01_re + t03_re;
                       x03a_re = t01_re - t03_re;
                       x01a_im = t01_im + t03_im;
                       x03a_im = t01_im - t03_im;

                       out[kk*ispan+ll]         = x00a_re + x01a_re;
                       out[kk*ispan+ll+1]       = x00a_im + x01a_im;
                       out[kk*ispan+ospan+ll]   = x02a_re + x03a_im;
                       out[kk*ispan+ospan+ll+1] = x02a_im - x03a_re;
                       out[kk*ispan+2*ospan+ll]   = x00a_re - x01a_re;
                       out[kk*ispan+2*ospan+ll+1] = x00a_im - x01a_im;
                       out[kk*ispan+3*ospan+ll]   = x02a_re - x03a_im;
                       out[kk*ispan+3*ospan+ll+1] = x02a_im + x03a_re;
                   }
               }
           } else {
               for( ll=0; ll<ispan*2; ll+=2 ) {
                   float t00_re, t00_im;
                   float t01_re, t01_im;
                   float t02_re, t02_im;
                   float t03_re, t03_im;
                   float x00a_re, x00a_im;
                   float x02a_re, x02a_im;
                   float x01a_re, x01a_im;
                   float x03a_re, x03a_im;
                   t00_re = in[ll];
                   t00_im = in[ll+1];

                   t01_re = in[2*ispan+ll];
                   t01_im = in[2*ispan+ll+1];

                   t02_re = in[4*ispan+ll];
                   t02_im = in[4*ispan+ll+1];

                   t03_re = in[6*ispan+ll];
                   t03_im = in[6*ispan+ll+1];

                   x00a_re = t00_re + t02_re;
                   x02a_re = t00_re - t02_re;
                   x00a_im = t00_im + t02_im;
                   x02a_im = t00_im - t02_im;

                   x01a_re = t01_re + t03_re;
                   x03a_re = t01_re - t03_re;
                   x01a_im = t01_im + t03_im;
                   x03a_im = t01_im - t03_im;

                   out[ll]         = x00a_re + x01a_re;
                   out[ll+1]       = x00a_im + x01a_im;
                   out[ospan+ll]   = x02a_re + x03a_im;
                   out[ospan+ll+1] = x02a_im - x03a_re;
                   out[2*ospan+ll]   = x00a_re - x01a_re;
                   out[2*ospan+ll+1] = x00a_im - x01a_im;
                   out[3*ospan+ll]   = x02a_re - x03a_im;
                   out[3*ospan+ll+1] = x02a_im + x03a_re;
               }
           }
           break;
        default:
           if( ispan != ospan/2 ) {
               for( kk=0; kk<mm; kk+=2 ) {
                   float o00_re = twids[kk*ispan],  o00_im = twids[kk*ispan+1];
                   float o01_re = twids[2*kk*ispan], o01_im = twids[2*kk*ispan+1];
                   float o02_re = twids[3*kk*ispan], o02_im = twids[3*kk*ispan+1];
                   int istep = kk*RADIXSIZE;
                   for( ll=0; ll<ispan*2; ll+=2 ) {
                       float t00_re, t00_im;
                       float t01_re, t01_im;
                       float t02_re, t02_im;
                       float t03_re, t03_im;
                       float xreg_re, xreg_im;
                       float x00a_re, x00a_im;
                       float x02a_re, x02a_im;
                       float x01a_re, x01a_im;
                       float x03a_re, x03a_im;

                       t00_re = in[ispan*(istep+0)+ll];
                       t00_im = in[ispan*(istep+0)+ll+1];

                       xreg_re = in[ispan*(istep+2)+ll];
                       xreg_im = in[ispan*(istep+2)+ll+1];
                       t01_re = o00_re*xreg_re - o00_im*xreg_im;
                       t01_im = o00_re*xreg_im + o00_im*xreg_re;

                       xreg_re = in[ispan*(istep+4)+ll];
                       xreg_im = in[ispan*(istep+4)+ll+1];
                       t02_re = o01_re*xreg_re - o01_im*xreg_im;
                       t02_im = o01_re*xreg_im + o01_im*xreg_re;

                       xreg_re = in[ispan*(istep+6)+ll];
                       xreg_im = in[ispan*(istep+6)+ll+1];
                       t03_re = o02_re*xreg_re - o02_im*xreg_im;
                       t03_im = o02_re*xreg_im + o02_im*xreg_re;

                       x00a_re = t00_re + t02_re;
                       x02a_re = t00_re - t02_re;
                       x00a_im = t00_im + t02_im;
                       x02a_im = t00_im - t02_im;

                       x01a_re = t01_re + t03_re;
                       x03a_re = t01_re - t03_re;
                       x01a_im = t01_im + t03_im;
                       x03a_im = t01_im - t03_im;

                       out[kk*ispan+ll]         = x00a_re + x01a_re;
                       out[kk*ispan+ll+1]       = x00a_im + x01a_im;
                       out[kk*ispan+ospan+ll]   = x02a_re - x03a_im;
                       out[kk*ispan+ospan+ll+1] = x02a_im + x03a_re;
                       out[kk*ispan+2*ospan+ll]   = x00a_re - x01a_re;
                       out[kk*ispan+2*ospan+ll+1] = x00a_im - x01a_im;
                       out[kk*ispan+3*ospan+ll]   = x02a_re + x03a_im;
                       out[kk*ispan+3*ospan+ll+1] = x02a_im - x03a_re;
                   }
               }
           } else {
               for( ll=0; ll<ispan*2; ll+=2 ) {
                   float t00_re, t00_im;
                   float t01_re, t01_im;
                   float t02_re, t02_im;
                   float t03_re, t03_im;
                   float x00a_re, x00a_im;
                   float x02a_re, x02a_im;
                   float x01a_re, x01a_im;
                   float x03a_re, x03a_im;

                   t00_re = in[ll];
                   t00_im = in[ll+1];

                   t01_re = in[2*ispan+ll];
                   t01_im = in[2*ispan+ll+1];

                   t02_re = in[4*ispan+ll];
                   t02_im = in[4*ispan+ll+1];

                   t03_re = in[6*ispan+ll];
                   t03_im = in[6*ispan+ll+1];

                   x00a_re = t00_re + t02_re;
                   x02a_re = t00_re - t02_re;
                   x00a_im = t00_im + t02_im;
                   x02a_im = t00_im - t02_im;

                   x01a_re = t01_re + t03_re;
                   x03a_re = t01_re - t03_re;
                   x01a_im = t01_im + t03_im;
                   x03a_im = t01_im - t03_im;

                   out[ll]         = x00a_re + x01a_re;
                   out[ll+1]       = x00a_im + x01a_im;
                   out[ospan+ll]   = x02a_re - x03a_im;
                   out[ospan+ll+1] = x02a_im + x03a_re;
                   out[2*ospan+ll]   = x00a_re - x01a_re;
                   out[2*ospan+ll+1] = x00a_im - x01a_im;
                   out[3*ospan+ll]   = x02a_re + x03a_im;
                   out[3*ospan+ll+1] = x02a_im - x03a_re;
               }
            }
           break;
       }
    }

    void radixpass_5(float in[], float out[], float twids[], int size, int la, int dirflag )
    {
        int RADIXSIZE = 5;
        float s1 = (float) - 1.250000000;         // -5/4
        float s2 = (float) 0.559016994;           // sqrt(5)/4
        float s3 = (float) 0.951056516;           // sin(2*Math.PI/5)
        float s4 = (float) 0.618033989;           // sin(Math.PI/5) / sin(2*Math.PI/5)
        
        if ((size < RADIXSIZE) || (la < 1)) return; 
        
        /* This function assumes there are no extra strides between points */  
        
        int ospan=2*size/RADIXSIZE;
        int ispan=la;
        int mm=ospan/ispan;
        float o00_re, o01_re, o02_re, o03_re;
        float o00_im, o01_im, o02_im, o03_im;
        
        float x01a_re, x02a_re, x03a_re, x04a_re;
        float x01a_im, x02a_im, x03a_im, x04a_im;
        float x00a_re, x00a_im;
        
        float x02b_re, x03b_re, x04b_re, x01b_re;
        float x02b_im, x03b_im, x04b_im, x01b_im;
        
        float x01c_re, x02c_re, x03c_re, x04c_re;
        float x01c_im, x02c_im, x03c_im, x04c_im;
        
        float xreg_re,xreg_im;
        
        int mstart, ll, istep;
        
        float t01_re, t02_re, t03_re, t04_re;
        float t01_im, t02_im, t03_im, t04_im;
        
        switch (dirflag)
        {
            case FFT_FLAGS_FORWARD:
                
                if (ispan!=ospan/2)
                {
                    for (mstart=0; mstart<mm; mstart+=2)
                    {
                        
                        o00_re=twids[mstart*ispan];
                        o00_im=twids[mstart*ispan+1];
                        
                        o01_re=twids[2*mstart*ispan];
                        o01_im=twids[2*mstart*ispan+1];
                        
                        o02_re=twids[3*mstart*ispan];
                        o02_im=twids[3*mstart*ispan+1];
                        
                        o03_re=twids[4*mstart*ispan];
                        o03_im=twids[4*mstart*ispan+1];
                        
                        istep=mstart*RADIXSIZE;
                        for (ll=0; ll<2*ispan; ll+=2)
                        {
                            xreg_re=in[ispan*(istep+2)+ll]; xreg_im=in[ispan*(istep+2)+ll+1];
                            t01_re=o00_re*xreg_re+o00_im*xreg_im;
                            t01_im=o00_re*xreg_im-o00_im*xreg_re;
                            
                            xreg_re=in[ispan*(istep+8)+ll]; xreg_im=in[ispan*(istep+8)+ll+1];
                            t04_re=o03_re*xreg_re+o03_im*xreg_im;
                            t04_im=o03_re*xreg_im-o03_im*xreg_re;
                            
                            x01a_re=t01_re+t04_re; x04a_re=t01_re-t04_re;
                            x01a_im=t01_im+t04_im; x04a_im=t01_im-t04_im;
                            
                            xreg_re=in[ispan*(istep+4)+ll]; xreg_im=in[ispan*(istep+4)+ll+1];
                            t02_re=o01_re*xreg_re+o01_im*xreg_im;
                            t02_im=o01_re*xreg_im-o01_im*xreg_re;
                            
                            xreg_re=in[ispan*(istep+6)+ll]; xreg_im=in[ispan*(istep+6)+ll+1];
                            t03_re=o02_re*xreg_re+o02_im*xreg_im;
                            t03_im=o02_re*xreg_im-o02_im*xreg_re;
                            
                            x02a_re=t02_re+t03_re; x03a_re=t02_re-t03_re;
                            x02a_im=t02_im+t03_im; x03a_im=t02_im-t03_im;
                            
                            xreg_re=in[ispan*(istep+0)+ll];
                            x02b_re = x01a_re - x02a_re;
                            x01b_re = x01a_re + x02a_re;
                            x00a_re = xreg_re + x01b_re;
                            out[mstart*ispan+ll    ]=x00a_re;
                            
                            xreg_im=in[ispan*(istep+0)+ll+1];
                            x02b_im = x01a_im - x02a_im;
                            x01b_im = x01a_im + x02a_im;
                            x00a_im = xreg_im + x01b_im;
                            out[mstart*ispan+ll+1    ]=x00a_im;
                            
                            x01b_re = s1 * x01b_re + x00a_re;
                            x02b_re = s2 * x02b_re;
                            x01c_re = x01b_re + x02b_re;
                            x02c_re = x01b_re - x02b_re;
                            
                            x01b_im = s1 * x01b_im + x00a_im;
                            x02b_im = s2 * x02b_im;
                            x01c_im = x01b_im + x02b_im;
                            x02c_im = x01b_im - x02b_im;
                            
                            x03b_re = s3 * x03a_im;
                            x04b_re = s3 * x04a_im;
                            x03c_re = s4 * x04b_re - x03b_re;
                            x04c_re = s4 * x03b_re + x04b_re;
                            
                            x03b_im = s3 * x03a_re;
                            x04b_im = s3 * x04a_re;
                            x03c_im = s4 * x04b_im - x03b_im;
                            x04c_im = s4 * x03b_im + x04b_im;
                            
                            out[mstart*ispan+ospan+ll     ]=x01c_re+x04c_re;
                            out[mstart*ispan+ospan+ll+1   ]=x01c_im-x04c_im;
                            out[mstart*ispan+2*ospan+ll   ]=x02c_re+x03c_re;
                            out[mstart*ispan+2*ospan+ll+1 ]=x02c_im-x03c_im;
                            
                            out[mstart*ispan+3*ospan+ll   ]=x02c_re-x03c_re;
                            out[mstart*ispan+3*ospan+ll+1 ]=x02c_im+x03c_im;
                            out[mstart*ispan+4*ospan+ll   ]=x01c_re-x04c_re;
                            out[mstart*ispan+4*ospan+ll+1 ]=x01c_im+x04c_im;
                        } // end ll
                    } // end mstart
                    
                }
                else // i.e. half   
                {
                    for (ll=0; ll<2*ispan; ll+=2)
                    {
                        t01_re=in[ispan*2+ll]; t01_im=in[ispan*2+ll+1];
                        t04_re=in[ispan*8+ll]; t04_im=in[ispan*8+ll+1];
                        
                        x01a_re=t01_re+t04_re; x04a_re=t01_re-t04_re;
                        x01a_im=t01_im+t04_im; x04a_im=t01_im-t04_im;
                        
                        t02_re=in[ispan*4+ll]; t02_im=in[ispan*4+ll+1];
                        t03_re=in[ispan*6+ll]; t03_im=in[ispan*6+ll+1];
                        
                        x02a_re=t02_re+t03_re; x03a_re=t02_re-t03_re;
                        x02a_im=t02_im+t03_im; x03a_im=t02_im-t03_im;
                        
                        xreg_re=in[ll];
                        x02b_re = x01a_re - x02a_re;
                        x01b_re = x01a_re + x02a_re;
                        x00a_re = xreg_re + x01b_re;
                        out[ll  ]=x00a_re;
                        
                        xreg_im=in[ll+1];
                        x02b_im = x01a_im - x02a_im;
                        x01b_im = x01a_im + x02a_im;
                        x00a_im = xreg_im + x01b_im;
                        out[ll+1]=x00a_im;
                        
                        x01b_re = s1 * x01b_re + x00a_re;
                        x02b_re = s2 * x02b_re;
                        x01c_re = x01b_re + x02b_re;
                        x02c_re = x01b_re - x02b_re;
                        
                        x01b_im = s1 * x01b_im + x00a_im;
                        x02b_im = s2 * x02b_im;
                        x01c_im = x01b_im + x02b_im;
                        x02c_im = x01b_im - x02b_im;
                        
                        x03b_re = s3 * x03a_im;
                        x04b_re = s3 * x04a_im;
                        x03c_re = s4 * x04b_re - x03b_re;
                        x04c_re = s4 * x03b_re + x04b_re;
                        
                        x03b_im = s3 * x03a_re;
                        x04b_im = s3 * x04a_re;
                        x03c_im = s4 * x04b_im - x03b_im;
                        x04c_im = s4 * x03b_im + x04b_im;
                        
                        out[ospan+ll   ]=x01c_re+x04c_re;
                        out[ospan+ll+1 ]=x01c_im-x04c_im;
                        out[2*ospan+ll ]=x02c_re+x03c_re;
                        out[2*ospan+ll+1]=x02c_im-x03c_im;
                        
                        out[3*ospan+ll  ]= x02c_re - x03c_re;
                        out[3*ospan+ll+1]= x02c_im + x03c_im;
                        out[4*ospan+ll  ]= x01c_re - x04c_re;
                        out[4*ospan+ll+1]= x01c_im + x04c_im;
                    }
                }// end of half
                return;
                
            default:
                
                if (ispan!=ospan/2)
                {
                    for (mstart=0; mstart<mm; mstart+=2)
                    {
                        
                        o00_re=twids[mstart*ispan];
                        o00_im=twids[mstart*ispan+1];
                        
                        o01_re=twids[2*mstart*ispan];
                        o01_im=twids[2*mstart*ispan+1];
                        
                        o02_re=twids[3*mstart*ispan];
                        o02_im=twids[3*mstart*ispan+1];
                        
                        o03_re=twids[4*mstart*ispan];
                        o03_im=twids[4*mstart*ispan+1];
                        
                        istep=mstart*RADIXSIZE;
                        for (ll=0; ll<2*ispan; ll+=2)
                        {
                            xreg_re=in[ispan*(istep+2)+ll]; xreg_im=in[ispan*(istep+2)+ll+1];
                            t01_re=o00_re*xreg_re-o00_im*xreg_im;
                            t01_im=o00_re*xreg_im+o00_im*xreg_re;
                            
                            xreg_re=in[ispan*(istep+8)+ll]; xreg_im=in[ispan*(istep+8)+ll+1];
                            t04_re=o03_re*xreg_re-o03_im*xreg_im;
                            t04_im=o03_re*xreg_im+o03_im*xreg_re;
                            
                            x01a_re=t01_re+t04_re; x04a_re=t01_re-t04_re;
                            x01a_im=t01_im+t04_im; x04a_im=t01_im-t04_im;
                            
                            xreg_re=in[ispan*(istep+4)+ll]; xreg_im=in[ispan*(istep+4)+ll+1];
                            t02_re=o01_re*xreg_re-o01_im*xreg_im;
                            t02_im=o01_re*xreg_im+o01_im*xreg_re;
                            
                            xreg_re=in[ispan*(istep+6)+ll]; xreg_im=in[ispan*(istep+6)+ll+1];
                            t03_re=o02_re*xreg_re-o02_im*xreg_im;
                            t03_im=o02_re*xreg_im+o02_im*xreg_re;
                            
                            x02a_re=t02_re+t03_re; x03a_re=t02_re-t03_re;
                            x02a_im=t02_im+t03_im; x03a_im=t02_im-t03_im;
                            
                            xreg_re=in[ispan*(istep+0)+ll];
                            x02b_re = x01a_re - x02a_re;
                            x01b_re = x01a_re + x02a_re;
                            x00a_re = xreg_re + x01b_re;
                            out[mstart*ispan+ll    ]=x00a_re;
                            
                            xreg_im=in[ispan*(istep+0)+ll+1];
                            x02b_im = x01a_im - x02a_im;
                            x01b_im = x01a_im + x02a_im;
                            x00a_im = xreg_im + x01b_im;
                            out[mstart*ispan+ll+1    ]=x00a_im;
                            
                            x01b_re = s1 * x01b_re + x00a_re;
                            x02b_re = s2 * x02b_re;
                            x01c_re = x01b_re + x02b_re;
                            x02c_re = x01b_re - x02b_re;
                            
                            x01b_im = s1 * x01b_im + x00a_im;
                            x02b_im = s2 * x02b_im;
                            x01c_im = x01b_im + x02b_im;
                            x02c_im = x01b_im - x02b_im;
                            
                            x03b_re = s3 * x03a_im;
                            x04b_re = s3 * x04a_im;
                            x03c_re = s4 * x04b_re - x03b_re;
                            x04c_re = s4 * x03b_re + x04b_re;
                            
                            x03b_im = s3 * x03a_re;
                            x04b_im = s3 * x04a_re;
                            x03c_im = s4 * x04b_im - x03b_im;
                            x04c_im = s4 * x03b_im + x04b_im;
                            
                            out[mstart*ispan+ospan+ll     ]=x01c_re-x04c_re;
                            out[mstart*ispan+ospan+ll+1   ]=x01c_im+x04c_im;
                            out[mstart*ispan+2*ospan+ll   ]=x02c_re-x03c_re;
                            out[mstart*ispan+2*ospan+ll+1 ]=x02c_im+x03c_im;
                            
                            out[mstart*ispan+3*ospan+ll   ]=x02c_re+x03c_re;
                            out[mstart*ispan+3*ospan+ll+1 ]=x02c_im-x03c_im;
                            out[mstart*ispan+4*ospan+ll   ]=x01c_re+x04c_re;
                            out[mstart*ispan+4*ospan+ll+1 ]=x01c_im-x04c_im;
                        } // end ll
                    } // end mstart
                    
                }
                else // i.e. half   
                {
                    for (ll=0; ll<2*ispan; ll+=2)
                    {
                        t01_re=in[ispan*2+ll]; t01_im=in[ispan*2+ll+1];
                        t04_re=in[ispan*8+ll]; t04_im=in[ispan*8+ll+1];
                        
                        x01a_re=t01_re+t04_re; x04a_re=t01_re-t04_re;
                        x01a_im=t01_im+t04_im; x04a_im=t01_im-t04_im;
                        
                        t02_re=in[ispan*4+ll]; t02_im=in[ispan*4+ll+1];
                        t03_re=in[ispan*6+ll]; t03_im=in[ispan*6+ll+1];
                        
                        x02a_re=t02_re+t03_re; x03a_re=t02_re-t03_re;
                        x02a_im=t02_im+t03_im; x03a_im=t02_im-t03_im;
                        
                        xreg_re=in[ll];
                        x02b_re = x01a_re - x02a_re;
                        x01b_re = x01a_re + x02a_re;
                        x00a_re = xreg_re + x01b_re;
                        out[ll  ]=x00a_re;
                        
                        xreg_im=in[ll+1];
                        x02b_im = x01a_im - x02a_im;
                        x01b_im = x01a_im + x02a_im;
                        x00a_im = xreg_im + x01b_im;
                        out[ll+1]=x00a_im;
                        
                        x01b_re = s1 * x01b_re + x00a_re;
                        x02b_re = s2 * x02b_re;
                        x01c_re = x01b_re + x02b_re;
                        x02c_re = x01b_re - x02b_re;
                        
                        x01b_im = s1 * x01b_im + x00a_im;
                        x02b_im = s2 * x02b_im;
                        x01c_im = x01b_im + x02b_im;
                        x02c_im = x01b_im - x02b_im;
                        
                        x03b_re = s3 * x03a_im;
                        x04b_re = s3 * x04a_im;
                        x03c_re = s4 * x04b_re - x03b_re;
                        x04c_re = s4 * x03b_re + x04b_re;
                        
                        x03b_im = s3 * x03a_re;
                        x04b_im = s3 * x04a_re;
                        x03c_im = s4 * x04b_im - x03b_im;
                        x04c_im = s4 * x03b_im + x04b_im;
                        
                        out[ospan+ll   ]=  x01c_re - x04c_re;
                        out[ospan+ll+1 ]=  x01c_im + x04c_im;
                        out[2*ospan+ll ]=  x02c_re - x03c_re;
                        out[2*ospan+ll+1]= x02c_im + x03c_im;
                        
                        out[3*ospan+ll  ]= x02c_re + x03c_re;
                        out[3*ospan+ll+1]= x02c_im - x03c_im;
                        out[4*ospan+ll  ]= x01c_re + x04c_re;
                        out[4*ospan+ll+1]= x01c_im - x04c_im;
                    }
                }// end of half
                return;
        }
    }

// Fast Fourier transform: the radix-8 butterfly pass.

    void radixpass_8(float in[], float out[], float twids[],
                     int size, int la, int dirflag)
    {
        /* radix-8 FFT kernel */
        final int RADIXSIZE = 8;

        final float s1 = (float) 0.70710678118654752440084436210;
        int mm, ll;
        int ispan;
        int ospan;
        int kk;

        if( size >= RADIXSIZE && la >= 1) {
            ospan = 2*size/RADIXSIZE;
            ispan = la;
            mm = ospan/ispan;
            switch (dirflag) {
                case FFT_FLAGS_FORWARD:
                    /* This is the recursion limit */
                    if (ispan == ospan/2) {
                        /* loop on ispan */
                        for (ll = 0; ll < ispan*2; ll+=2) {
                            float t00_re = in[0*ispan + ll];
                            float t00_im = in[0*ispan + ll + 1];
                            float t01_re = in[2*ispan + ll];
                            float t01_im = in[2*ispan + ll + 1];
                            float t02_re = in[4*ispan + ll];
                            float t02_im = in[4*ispan + ll + 1];
                            float t03_re = in[6*ispan + ll];
                            float t03_im = in[6*ispan + ll + 1];
                            float t04_re = in[8*ispan + ll];
                            float t04_im = in[8*ispan + ll + 1];
                            float t05_re = in[10*ispan + ll];
                            float t05_im = in[10*ispan + ll + 1];
                            float t06_re = in[12*ispan + ll];
                            float t06_im = in[12*ispan + ll + 1];
                            float t07_re = in[14*ispan + ll];
                            float t07_im = in[14*ispan + ll + 1];

                            float x04a_re = t00_re - t04_re;
                            float x00a_re = t00_re + t04_re;
                            float x02a_re = t02_re + t06_re;
                            float x06a_re = t02_re - t06_re;
                            float x00b_re = x00a_re + x02a_re;
                            float x02b_re = x00a_re - x02a_re;
                            float x04a_im = t00_im - t04_im;
                            float x00a_im = t00_im + t04_im;
                            float x02a_im = t02_im + t06_im;
                            float x06a_im = t02_im - t06_im;
                            float x00b_im = x00a_im + x02a_im;
                            float x02b_im = x00a_im - x02a_im;
                            float x05a_re = t01_re - t05_re;
                            float x01a_re = t01_re + t05_re;
                            float x03a_re = t03_re + t07_re;
                            float x07a_re = t03_re - t07_re;
                            float x01b_re = x01a_re + x03a_re;
                            float x03b_re = x01a_re - x03a_re;
                            float x05a_im = t01_im - t05_im;
                            float x01a_im = t01_im + t05_im;
                            float x03a_im = t03_im + t07_im;
                            float x07a_im = t03_im - t07_im;
                            float x01b_im = x01a_im + x03a_im;
                            float x03b_im = x01a_im - x03a_im;

                            out[0*ospan + ll] = x00b_re + x01b_re;
                            out[0*ospan + ll + 1] = x00b_im + x01b_im;
                            out[4*ospan + ll] = x00b_re - x01b_re;
                            out[4*ospan + ll + 1] = x00b_im - x01b_im;
                            out[2*ospan + ll] = x02b_re + x03b_im;
                            out[2*ospan + ll + 1] = x02b_im - x03b_re;
                            out[6*ospan + ll] = x02b_re - x03b_im;
                            out[6*ospan + ll + 1] = x02b_im + x03b_re;

                            float x07b_re = x05a_re + x07a_re;
                            float x05b_re = x05a_re - x07a_re;
                            float x07b_im = x05a_im + x07a_im;
                            float x05b_im = x05a_im - x07a_im;
                            float x05c_re = s1 * x05b_re;
                            float x04b_re = x04a_re + x05c_re;
                            float x05d_re = x04a_re - x05c_re;
                            float x05c_im = s1 * x05b_im;
                            float x04b_im = x04a_im + x05c_im;
                            float x05d_im = x04a_im - x05c_im;
                            float x07c_re = s1 * x07b_im;
                            float x06b_re = x06a_im + x07c_re;
                            float x07d_re = x06a_im - x07c_re;
                            float x07c_im = s1 * x07b_re;
                            float x06b_im = x06a_re + x07c_im;
                            float x07d_im = x07c_im - x06a_re;

                            out[1*ospan + ll] = x04b_re + x06b_re;
                            out[1*ospan + ll + 1] = x04b_im - x06b_im;
                            out[7*ospan + ll] = x04b_re - x06b_re;
                            out[7*ospan + ll + 1] = x04b_im + x06b_im;
                            out[3*ospan + ll] = x05d_re - x07d_re;
                            out[3*ospan + ll + 1] = x05d_im - x07d_im;
                            out[5*ospan + ll] = x05d_re + x07d_re;
                            out[5*ospan + ll + 1] = x05d_im + x07d_im;
                        } /* end loop on ispan */
                    }
                    else {
                        /* multiply by the conjugate twiddles before the butterfly */
                        for (kk = 0; kk < mm; kk += 2)	{
                            int twid_no = kk*ispan;

                            float o00_re = twids[twid_no];
                            float o00_im = twids[twid_no + 1];
                            float o01_re = twids[2*twid_no];
                            float o01_im = twids[2*twid_no + 1];
                            float o02_re = twids[3*twid_no];
                            float o02_im = twids[3*twid_no + 1];
                            float o03_re = twids[4*twid_no];
                            float o03_im = twids[4*twid_no + 1];
                            float o04_re = twids[5*twid_no];
                            float o04_im = twids[5*twid_no + 1];
                            float o05_re = twids[6*twid_no];
                            float o05_im = twids[6*twid_no + 1];
                            float o06_re = twids[7*twid_no];
                            float o06_im = twids[7*twid_no + 1];
                            int istep = kk*RADIXSIZE;

                            for (ll = 0; ll < ispan*2; ll+=2) {
                                float t00_re = in[ispan*(istep + 0) + ll];
                                float t00_im = in[ispan*(istep + 0) + ll + 1];

                                float xreg_re = in[ispan*(istep + 2) + ll];
                                float xreg_im = in[ispan*(istep + 2) + ll + 1];
                                float t01_re = o00_re * xreg_re + o00_im * xreg_im;
                                float t01_im = o00_re * xreg_im - o00_im * xreg_re;

                                xreg_re = in[ispan*(istep + 4) + ll];
                                xreg_im = in[ispan*(istep + 4) + ll + 1];
                                float t02_re = o01_re * xreg_re + o01_im * xreg_im;
                                float t02_im = o01_re * xreg_im - o01_im * xreg_re;

                                xreg_re = in[ispan*(istep + 6) + ll];
                                xreg_im = in[ispan*(istep + 6) + ll + 1];
                                float t03_re = o02_re * xreg_re + o02_im * xreg_im;
                                float t03_im = o02_re * xreg_im - o02_im * xreg_re;

                                xreg_re = in[ispan*(istep + 8) + ll];
                                xreg_im = in[ispan*(istep + 8) + ll + 1];
                                float t04_re = o03_re * xreg_re + o03_im * xreg_im;
                                float t04_im = o03_re * xreg_im - o03_im * xreg_re;

                                xreg_re = in[ispan*(istep + 10) + ll];
                                xreg_im = in[ispan*(istep + 10) + ll + 1];
                                float t05_re = o04_re * xreg_re + o04_im * xreg_im;
                                float t05_im = o04_re * xreg_im - o04_im * xreg_re;

                                xreg_re = in[ispan*(istep + 12) + ll];
                                xreg_im = in[ispan*(istep + 12) + ll + 1];
                                float t06_re = o05_re * xreg_re + o05_im * xreg_im;
                                float t06_im = o05_re * xreg_im - o05_im * xreg_re;

                                xreg_re = in[ispan*(istep + 14) + ll];
                                xreg_im = in[ispan*(istep + 14) + ll + 1];
                                float t07_re = o06_re * xreg_re + o06_im * xreg_im;
                                float t07_im = o06_re * xreg_im - o06_im * xreg_re;

                                float x04a_re = t00_re - t04_re;
                                float x00a_re = t00_re + t04_re;
                                float x02a_re = t02_re + t06_re;
                                float x06a_re = t02_re - t06_re;
                                float x00b_re = x00a_re + x02a_re;
                                float x02b_re = x00a_re - x02a_re;
                                float x04a_im = t00_im - t04_im;
                                float x00a_im = t00_im + t04_im;
                                float x02a_im = t02_im + t06_im;
                                float x06a_im = t02_im - t06_im;
                                float x00b_im = x00a_im + x02a_im;
                                float x02b_im = x00a_im - x02a_im;
                                float x05a_re = t01_re - t05_re;
                                float x01a_re = t01_re + t05_re;
                                float x03a_re = t03_re + t07_re;
                                float x07a_re = t03_re - t07_re;
                                float x01b_re = x01a_re + x03a_re;
                                float x03b_re = x01a_re - x03a_re;
                                float x05a_im = t01_im - t05_im;
                                float x01a_im = t01_im + t05_im;
                                float x03a_im = t03_im + t07_im;
                                float x07a_im = t03_im - t07_im;
                                float x01b_im = x01a_im + x03a_im;
                                float x03b_im = x01a_im - x03a_im;

                                out[kk*ispan + 0*ospan + ll] = x00b_re + x01b_re;
                                out[kk*ispan + 0*ospan + ll + 1] = x00b_im + x01b_im;
                                out[kk*ispan + 4*ospan + ll] = x00b_re - x01b_re;
                                out[kk*ispan + 4*ospan + ll + 1] = x00b_im - x01b_im;
                                out[kk*ispan + 2*ospan + ll] = x02b_re + x03b_im;
                                out[kk*ispan + 2*ospan + ll + 1] = x02b_im - x03b_re;
                                out[kk*ispan + 6*ospan + ll] = x02b_re - x03b_im;
                                out[kk*ispan + 6*ospan + ll + 1] = x02b_im + x03b_re;

                                float x07b_re = x05a_re + x07a_re;
                                float x05b_re = x05a_re - x07a_re;
                                float x07b_im = x05a_im + x07a_im;
                                float x05b_im = x05a_im - x07a_im;
                                float x05c_re = s1 * x05b_re;
                                float x04b_re = x04a_re + x05c_re;
                                float x05d_re = x04a_re - x05c_re;
                                float x05c_im = s1 * x05b_im;
                                float x04b_im = x04a_im + x05c_im;
                                float x05d_im = x04a_im - x05c_im;
                                float x07c_re = s1 * x07b_im;
                                float x06b_re = x06a_im + x07c_re;
                                float x07d_re = x06a_im - x07c_re;
                                float x07c_im = s1 * x07b_re;
                                float x06b_im = x06a_re + x07c_im;
                                float x07d_im = x07c_im - x06a_re;

                                out[kk*ispan + 1*ospan + ll] = x04b_re + x06b_re;
                                out[kk*ispan + 1*ospan + ll + 1] = x04b_im - x06b_im;
                                out[kk*ispan + 7*ospan + ll] = x04b_re - x06b_re;
                                out[kk*ispan + 7*ospan + ll + 1] = x04b_im + x06b_im;
                                out[kk*ispan + 3*ospan + ll] = x05d_re - x07d_re;
                                out[kk*ispan + 3*ospan + ll + 1] = x05d_im - x07d_im;
                                out[kk*ispan + 5*ospan + ll] = x05d_re + x07d_re;
                                out[kk*ispan + 5*ospan + ll + 1] = x05d_im + x07d_im;
                            } /* end loop on ll */
                        } /* end mults on kk */
                    } /* end else */
                    break;

                default:
                    /* This is the recursion limit */
                    if (ispan == ospan/2) {
                        /* loop on ispan */
                        for (ll = 0; ll < ispan*2; ll+=2) {
                            float t00_re = in[0*ispan + ll];
                            float t00_im = in[0*ispan + ll + 1];
                            float t01_re = in[2*ispan + ll];
                            float t01_im = in[2*ispan + ll + 1];
                            float t02_re = in[4*ispan + ll];
                            float t02_im = in[4*ispan + ll + 1];
                            float t03_re = in[6*ispan + ll];
                            float t03_im = in[6*ispan + ll + 1];
                            float t04_re = in[8*ispan + ll];
                            float t04_im = in[8*ispan + ll + 1];
                            float t05_re = in[10*ispan + ll];
                            float t05_im = in[10*ispan + ll + 1];
                            float t06_re = in[12*ispan + ll];
                            float t06_im = in[12*ispan + ll + 1];
                            float t07_re = in[14*ispan + ll];
                            float t07_im = in[14*ispan + ll + 1];

                            float x04a_re = t00_re - t04_re;
                            float x00a_re = t00_re + t04_re;
                            float x02a_re = t02_re + t06_re;
                            float x06a_re = t02_re - t06_re;
                            float x00b_re = x00a_re + x02a_re;
                            float x02b_re = x00a_re - x02a_re;
                            float x04a_im = t00_im - t04_im;
                            float x00a_im = t00_im + t04_im;
                            float x02a_im = t02_im + t06_im;
                            float x06a_im = t02_im - t06_im;
                            float x00b_im = x00a_im + x02a_im;
                            float x02b_im = x00a_im - x02a_im;
                            float x05a_re = t01_re - t05_re;
                            float x01a_re = t01_re + t05_re;
                            float x03a_re = t03_re + t07_re;
                            float x07a_re = t03_re - t07_re;
                            float x01b_re = x01a_re + x03a_re;
                            float x03b_re = x01a_re - x03a_re;
                            float x05a_im = t01_im - t05_im;
                            float x01a_im = t01_im + t05_im;
                            float x03a_im = t03_im + t07_im;
                            float x07a_im = t03_im - t07_im;
                            float x01b_im = x01a_im + x03a_im;
                            float x03b_im = x01a_im - x03a_im;

                            out[0*ospan + ll] = x00b_re + x01b_re;
                            out[0*ospan + ll + 1] = x00b_im + x01b_im;
                            out[4*ospan + ll] = x00b_re - x01b_re;
                            out[4*ospan + ll + 1] = x00b_im - x01b_im;
                            out[2*ospan + ll] = x02b_re - x03b_im;
                            out[2*ospan + ll + 1] = x02b_im + x03b_re;
                            out[6*ospan + ll] = x02b_re + x03b_im;
                            out[6*ospan + ll + 1] = x02b_im - x03b_re;

                            float x07b_re = x05a_re + x07a_re;
                            float x05b_re = x05a_re - x07a_re;
                            float x07b_im = x05a_im + x07a_im;
                            float x05b_im = x05a_im - x07a_im;
                            float x05c_re = s1 * x05b_re;
                            float x04b_re = x04a_re + x05c_re;
                            float x05d_re = x04a_re - x05c_re;
                            float x05c_im = s1 * x05b_im;
                            float x04b_im = x04a_im + x05c_im;
                            float x05d_im = x04a_im - x05c_im;
                            float x07c_re = s1 * x07b_im;
                            float x06b_re = x06a_im + x07c_re;
                            float x07d_re = x06a_im - x07c_re;
                            float x07c_im = s1 * x07b_re;
                            float x06b_im = x06a_re + x07c_im;
                            float x07d_im = x07c_im - x06a_re;

                            out[1*ospan + ll] = x04b_re - x06b_re;
                            out[1*ospan + ll + 1] = x04b_im + x06b_im;
                            out[7*ospan + ll] = x04b_re + x06b_re;
                            out[7*ospan + ll + 1] = x04b_im - x06b_im;
                            out[3*ospan + ll] = x05d_re + x07d_re;
                            out[3*ospan + ll + 1] = x05d_im + x07d_im;
                            out[5*ospan + ll] = x05d_re - x07d_re;
                            out[5*ospan + ll + 1] = x05d_im - x07d_im;
                        } /* end loop on ispan */
                    }
                    else {
                        /* multiply by the twiddles before the butterfly */
                        for (kk = 0; kk < mm; kk += 2)	{
                            int twid_no = kk*ispan;

                            float o00_re = twids[twid_no];
                            float o00_im = twids[twid_no + 1];
                            float o01_re = twids[2*twid_no];
                            float o01_im = twids[2*twid_no + 1];
                            float o02_re = twids[3*twid_no];
                            float o02_im = twids[3*twid_no + 1];
                            float o03_re = twids[4*twid_no];
                            float o03_im = twids[4*twid_no + 1];
                            float o04_re = twids[5*twid_no];
                            float o04_im = twids[5*twid_no + 1];
                            float o05_re = twids[6*twid_no];
                            float o05_im = twids[6*twid_no + 1];
                            float o06_re = twids[7*twid_no];
                            float o06_im = twids[7*twid_no + 1];
                            int istep = kk*RADIXSIZE;

                            for (ll = 0; ll < ispan*2; ll+=2) {
                                float t00_re = in[ispan*(istep + 0) + ll];
                                float t00_im = in[ispan*(istep + 0) + ll + 1];

                                float xreg_re = in[ispan*(istep + 2) + ll];
                                float xreg_im = in[ispan*(istep + 2) + ll + 1];
                                float t01_re = o00_re * xreg_re - o00_im * xreg_im;
                                float t01_im = o00_re * xreg_im + o00_im * xreg_re;

                                xreg_re = in[ispan*(istep + 4) + ll];
                                xreg_im = in[ispan*(istep + 4) + ll + 1];
                                float t02_re = o01_re * xreg_re - o01_im * xreg_im;
                                float t02_im = o01_re * xreg_im + o01_im * xreg_re;

                                xreg_re = in[ispan*(istep + 6) + ll];
                                xreg_im = in[ispan*(istep + 6) + ll + 1];
                                float t03_re = o02_re * xreg_re - o02_im * xreg_im;
                                float t03_im = o02_re * xreg_im + o02_im * xreg_re;

                                xreg_re = in[ispan*(istep + 8) + ll];
                                xreg_im = in[ispan*(istep + 8) + ll + 1];
                                float t04_re = o03_re * xreg_re - o03_im * xreg_im;
                                float t04_im = o03_re * xreg_im + o03_im * xreg_re;

                                xreg_re = in[ispan*(istep + 10) + ll];
                                xreg_im = in[ispan*(istep + 10) + ll + 1];
                                float t05_re = o04_re * xreg_re - o04_im * xreg_im;
                                float t05_im = o04_re * xreg_im + o04_im * xreg_re;

                                xreg_re = in[ispan*(istep + 12) + ll];
                                xreg_im = in[ispan*(istep + 12) + ll + 1];
                                float t06_re = o05_re * xreg_re - o05_im * xreg_im;
                                float t06_im = o05_re * xreg_im + o05_im * xreg_re;

                                xreg_re = in[ispan*(istep + 14) + ll];
                                xreg_im = in[ispan*(istep + 14) + ll + 1];
                                float t07_re = o06_re * xreg_re - o06_im * xreg_im;
                                float t07_im = o06_re * xreg_im + o06_im * xreg_re;

                                float x04a_re = t00_re - t04_re;
                                float x00a_re = t00_re + t04_re;
                                float x02a_re = t02_re + t06_re;
                                float x06a_re = t02_re - t06_re;
                                float x00b_re = x00a_re + x02a_re;
                                float x02b_re = x00a_re - x02a_re;
                                float x04a_im = t00_im - t04_im;
                                float x00a_im = t00_im + t04_im;
                                float x02a_im = t02_im + t06_im;
                                float x06a_im = t02_im - t06_im;
                                float x00b_im = x00a_im + x02a_im;
                                float x02b_im = x00a_im - x02a_im;
                                float x05a_re = t01_re - t05_re;
                                float x01a_re = t01_re + t05_re;
                                float x03a_re = t03_re + t07_re;
                                float x07a_re = t03_re - t07_re;
                                float x01b_re = x01a_re + x03a_re;
                                float x03b_re = x01a_re - x03a_re;
                                float x05a_im = t01_im - t05_im;
                                float x01a_im = t01_im + t05_im;
                                float x03a_im = t03_im + t07_im;
                                float x07a_im = t03_im - t07_im;
                                float x01b_im = x01a_im + x03a_im;
                                float x03b_im = x01a_im - x03a_im;

                                out[kk*ispan + 0*ospan + ll] = x00b_re + x01b_re;
                                out[kk*ispan + 0*ospan + ll + 1] = x00b_im + x01b_im;
                                out[kk*ispan + 4*ospan + ll] = x00b_re - x01b_re;
                                out[kk*ispan + 4*ospan + ll + 1] = x00b_im - x01b_im;
                                out[kk*ispan + 2*ospan + ll] = x02b_re - x03b_im;
                                out[kk*ispan + 2*ospan + ll + 1] = x02b_im + x03b_re;
                                out[kk*ispan + 6*ospan + ll] = x02b_re + x03b_im;
                                out[kk*ispan + 6*ospan + ll + 1] = x02b_im - x03b_re;

                                float x07b_re = x05a_re + x07a_re;
                                float x05b_re = x05a_re - x07a_re;
                                float x07b_im = x05a_im + x07a_im;
                                float x05b_im = x05a_im - x07a_im;
                                float x05c_re = s1 * x05b_re;
                                float x04b_re = x04a_re + x05c_re;
                                float x05d_re = x04a_re - x05c_re;
                                float x05c_im = s1 * x05b_im;
                                float x04b_im = x04a_im + x05c_im;
                                float x05d_im = x04a_im - x05c_im;
                                float x07c_re = s1 * x07b_im;
                                float x06b_re = x06a_im + x07c_re;
                                float x07d_re = x06a_im - x07c_re;
                                float x07c_im = s1 * x07b_re;
                                float x06b_im = x06a_re + x07c_im;
                                float x07d_im = x07c_im - x06a_re;

                                out[kk*ispan + 1*ospan + ll] = x04b_re - x06b_re;
                                out[kk*ispan + 1*ospan + ll + 1] = x04b_im + x06b_im;
                                out[kk*ispan + 7*ospan + ll] = x04b_re + x06b_re;
                                out[kk*ispan + 7*ospan + ll + 1] = x04b_im - x06b_im;
                                out[kk*ispan + 3*ospan + ll] = x05d_re + x07d_re;
                                out[kk*ispan + 3*ospan + ll + 1] = x05d_im + x07d_im;
                                out[kk*ispan + 5*ospan + ll] = x05d_re - x07d_re;
                                out[kk*ispan + 5*ospan + ll + 1] = x05d_im - x07d_im;
                            } /* end loop on ll */
                        } /* end mults on kk */
                    } /* end else */
                    break;
            }
            return;
        }
    }




	// Radix-16 butterfly pass of the FFT.
	void radixpass_16 (float[] in, float[] out, float[] twids, int size, int la, int dirflag)
	{
		int RADIXSIZE = 16;
		float s1 = 0.70710677F;
		float s2 = 1.4142135F;
		float s3 = 0.9238795F;
		float s4 = 0.38268343F;

		if ((size < RADIXSIZE) || (la < 1))
		{
			return;
		}

		int ospan = 2 * size / RADIXSIZE;
		int ispan = la;
		int mm = ospan / ispan;

		switch (dirflag) {
		case FFT_FLAGS_FORWARD:
			// dirflag 8 multiplies by the conjugate twiddle factors
			if (ispan != ospan / 2) {
				for (int kk = 0; kk < mm; kk += 2) {
					float o00_re = twids[1 * kk * ispan];
					float o00_im = twids[1 * kk * ispan + 1];
					float o01_re = twids[2 * kk * ispan];
					float o01_im = twids[2 * kk * ispan + 1];
					float o02_re = twids[3 * kk * ispan];
					float o02_im = twids[3 * kk * ispan + 1];
					float o03_re = twids[4 * kk * ispan];
					float o03_im = twids[4 * kk * ispan + 1];
					float o04_re = twids[5 * kk * ispan];
					float o04_im = twids[5 * kk * ispan + 1];
					float o05_re = twids[6 * kk * ispan];
					float o05_im = twids[6 * kk * ispan + 1];
					float o06_re = twids[7 * kk * ispan];
					float o06_im = twids[7 * kk * ispan + 1];
					float o07_re = twids[8 * kk * ispan];
					float o07_im = twids[8 * kk * ispan + 1];
					float o08_re = twids[9 * kk * ispan];
					float o08_im = twids[9 * kk * ispan + 1];
					float o09_re = twids[10 * kk * ispan];
					float o09_im = twids[10 * kk * ispan + 1];
					float o10_re = twids[11 * kk * ispan];
					float o10_im = twids[11 * kk * ispan + 1];
					float o11_re = twids[12 * kk * ispan];
					float o11_im = twids[12 * kk * ispan + 1];
					float o12_re = twids[13 * kk * ispan];
					float o12_im = twids[13 * kk * ispan + 1];
					float o13_re = twids[14 * kk * ispan];
					float o13_im = twids[14 * kk * ispan + 1];
					float o14_re = twids[15 * kk * ispan];
					float o14_im = twids[15 * kk * ispan + 1];
					int istep = kk * 16;
					for (int ll = 0; ll < ispan * 2; ll += 2) {
						float t00_re = in[ispan * (istep + 0) + ll];
						float t00_im = in[ispan * (istep + 0) + ll + 1];
						float t01_re = o00_re * in[ispan * (istep + 2) + ll]
								+ o00_im * in[ispan * (istep + 2) + ll + 1];
						float t01_im = o00_re * in[ispan * (istep + 2) + ll + 1]
								- o00_im * in[ispan * (istep + 2) + ll];
						float t02_re = o01_re * in[ispan * (istep + 4) + ll]
								+ o01_im * in[ispan * (istep + 4) + ll + 1];
						float t02_im = o01_re * in[ispan * (istep + 4) + ll + 1]
								- o01_im * in[ispan * (istep + 4) + ll];
						float t03_re = o02_re * in[ispan * (istep + 6) + ll]
								+ o02_im * in[ispan * (istep + 6) + ll + 1];
						float t03_im = o02_re * in[ispan * (istep + 6) + ll + 1]
								- o02_im * in[ispan * (istep + 6) + ll];
						float t04_re = o03_re * in[ispan * (istep + 8) + ll]
								+ o03_im * in[ispan * (istep + 8) + ll + 1];
						float t04_im = o03_re * in[ispan * (istep + 8) + ll + 1]
								- o03_im * in[ispan * (istep + 8) + ll];
						float t05_re = o04_re * in[ispan * (istep + 10) + ll]
								+ o04_im * in[ispan * (istep + 10) + ll + 1];
						float t05_im = o04_re * in[ispan * (istep + 10) + ll + 1]
								- o04_im * in[ispan * (istep + 10) + ll];
						float t06_re = o05_re * in[ispan * (istep + 12) + ll]
								+ o05_im * in[ispan * (istep + 12) + ll + 1];
						float t06_im = o05_re * in[ispan * (istep + 12) + ll + 1]
								- o05_im * in[ispan * (istep + 12) + ll];
						float t07_re = o06_re * in[ispan * (istep + 14) + ll]
								+ o06_im * in[ispan * (istep + 14) + ll + 1];
						float t07_im = o06_re * in[ispan * (istep + 14) + ll + 1]
								- o06_im * in[ispan * (istep + 14) + ll];
						float t08_re = o07_re * in[ispan * (istep + 16) + ll]
								+ o07_im * in[ispan * (istep + 16) + ll + 1];
						float t08_im = o07_re * in[ispan * (istep + 16) + ll + 1]
								- o07_im * in[ispan * (istep + 16) + ll];
						float t09_re = o08_re * in[ispan * (istep + 18) + ll]
								+ o08_im * in[ispan * (istep + 18) + ll + 1];
						float t09_im = o08_re * in[ispan * (istep + 18) + ll + 1]
								- o08_im * in[ispan * (istep + 18) + ll];
						float t10_re = o09_re * in[ispan * (istep + 20) + ll]
								+ o09_im * in[ispan * (istep + 20) + ll + 1];
						float t10_im = o09_re * in[ispan * (istep + 20) + ll + 1]
								- o09_im * in[ispan * (istep + 20) + ll];
						float t11_re = o10_re * in[ispan * (istep + 22) + ll]
								+ o10_im * in[ispan * (istep + 22) + ll + 1];
						float t11_im = o10_re * in[ispan * (istep + 22) + ll + 1]
								- o10_im * in[ispan * (istep + 22) + ll];
						float t12_re = o11_re * in[ispan * (istep + 24) + ll]
								+ o11_im * in[ispan * (istep + 24) + ll + 1];
						float t12_im = o11_re * in[ispan * (istep + 24) + ll + 1]
								- o11_im * in[ispan * (istep + 24) + ll];
						float t13_re = o12_re * in[ispan * (istep + 26) + ll]
								+ o12_im * in[ispan * (istep + 26) + ll + 1];
						float t13_im = o12_re * in[ispan * (istep + 26) + ll + 1]
								- o12_im * in[ispan * (istep + 26) + ll];
						float t14_re = o13_re * in[ispan * (istep + 28) + ll]
								+ o13_im * in[ispan * (istep + 28) + ll + 1];
						float t14_im = o13_re * in[ispan * (istep + 28) + ll + 1]
								- o13_im * in[ispan * (istep + 28) + ll];
						float t15_re = o14_re * in[ispan * (istep + 30) + ll]
								+ o14_im * in[ispan * (istep + 30) + ll + 1];
						float t15_im = o14_re * in[ispan * (istep + 30) + ll + 1]
								- o14_im * in[ispan * (istep + 30) + ll];
						float x00c_re = t00_re + t08_re;
						float x08c_re = t00_re - t08_re;
						float x00c_im = t00_im + t08_im;
						float x08c_im = t00_im - t08_im;
						float x02c_re = t02_re + t10_re;
						float x10e_re = t02_re - t10_re;
						float x02c_im = t02_im + t10_im;
						float x10e_im = t02_im - t10_im;
						float x04c_re = t04_re + t12_re;
						float x12c_re = t04_re - t12_re;
						float x04c_im = t04_im + t12_im;
						float x12c_im = t04_im - t12_im;
						float x06c_re = t06_re + t14_re;
						float x14e_re = t06_re - t14_re;
						float x06c_im = t06_im + t14_im;
						float x14e_im = t06_im - t14_im;
						float x00b_re = x00c_re + x04c_re;
						float x04b_re = x00c_re - x04c_re;
						float x02b_re = x02c_re + x06c_re;
						float x06b_re = x02c_re - x06c_re;
						float x00a_re = x00b_re + x02b_re;
						float x02a_re = x00b_re - x02b_re;
						float x00b_im = x00c_im + x04c_im;
						float x04b_im = x00c_im - x04c_im;
						float x02b_im = x02c_im + x06c_im;
						float x06b_im = x02c_im - x06c_im;
						float x00a_im = x00b_im + x02b_im;
						float x02a_im = x00b_im - x02b_im;
						float x01c_re = t01_re + t09_re;
						float x09f_re = t01_re - t09_re;
						float x01c_im = t01_im + t09_im;
						float x09f_im = t01_im - t09_im;
						float x03c_re = t03_re + t11_re;
						float x11f_re = t03_re - t11_re;
						float x03c_im = t03_im + t11_im;
						float x11f_im = t03_im - t11_im;
						float x05e_re = t05_re + t13_re;
						float x13e_re = t05_re - t13_re;
						float x05e_im = t05_im + t13_im;
						float x13e_im = t05_im - t13_im;
						float x07e_re = t07_re + t15_re;
						float x15f_re = t07_re - t15_re;
						float x07e_im = t07_im + t15_im;
						float x15f_im = t07_im - t15_im;
						float x01b_re = x01c_re + x05e_re;
						float x05d_re = x01c_re - x05e_re;
						float x03b_re = x03c_re + x07e_re;
						float x07d_re = x03c_re - x07e_re;
						float x01a_re = x01b_re + x03b_re;
						float x03a_re = x01b_re - x03b_re;
						float x01b_im = x01c_im + x05e_im;
						float x05d_im = x01c_im - x05e_im;
						float x03b_im = x03c_im + x07e_im;
						float x07d_im = x03c_im - x07e_im;
						float x01a_im = x01b_im + x03b_im;
						float x03a_im = x01b_im - x03b_im;
						out[kk * ispan + 0 * ospan + ll] = x00a_re + x01a_re;
						out[kk * ispan + 0 * ospan + ll + 1] = x00a_im + x01a_im;
						out[kk * ispan + 8 * ospan + ll] = x00a_re - x01a_re;
						out[kk * ispan + 8 * ospan + ll + 1] = x00a_im - x01a_im;
						out[kk * ispan + 4 * ospan + ll] = x02a_re + x03a_im;
						out[kk * ispan + 4 * ospan + ll + 1] = x02a_im - x03a_re;
						out[kk * ispan + 12 * ospan + ll] = x02a_re - x03a_im;
						out[kk * ispan + 12 * ospan + ll + 1] = x02a_im + x03a_re;
						float x07c_re = x05d_re + x07d_re;
						float x05c_re = x05d_re - x07d_re;
						float x05b_re = s1 * x05c_re;
						float x04a_re = x04b_re + x05b_re;
						float x05a_re = x04b_re - x05b_re;
						float x07b_re = s1 * x07c_re;
						float x06a_im = x06b_re + x07b_re;
						float x07a_im = x06b_re - x07b_re;
						float x07c_im = x05d_im + x07d_im;
						float x05c_im = x05d_im - x07d_im;
						float x05b_im = s1 * x05c_im;
						float x04a_im = x04b_im + x05b_im;
						float x05a_im = x04b_im - x05b_im;
						float x07b_im = s1 * x07c_im;
						float x06a_re = x06b_im + x07b_im;
						float x07a_re = x06b_im - x07b_im;
						out[kk * ispan + 2 * ospan + ll] = x04a_re + x06a_re;
						out[kk * ispan + 2 * ospan + ll + 1] = x04a_im - x06a_im;
						out[kk * ispan + 14 * ospan + ll] = x04a_re - x06a_re;
						out[kk * ispan + 14 * ospan + ll + 1] = x04a_im + x06a_im;
						out[kk * ispan + 6 * ospan + ll] = x05a_re - x07a_re;
						out[kk * ispan + 6 * ospan + ll + 1] = x05a_im + x07a_im;
						out[kk * ispan + 10 * ospan + ll] = x05a_re + x07a_re;
						out[kk * ispan + 10 * ospan + ll + 1] = x05a_im - x07a_im;
						float x09e_re = x09f_re - x15f_re;
						float x15e_re = x09f_re + x15f_re;
						float x09e_im = x09f_im - x15f_im;
						float x15e_im = x09f_im + x15f_im;
						float x11e_re = x11f_re - x13e_re;
						float x13d_re = x11f_re + x13e_re;
						x13d_re -= x15e_re;
						float x15d_re = s2 * x15e_re;
						float x13c_re = x13d_re + x15d_re;
						float x15c_re = x13d_re - x15d_re;
						float x11e_im = x11f_im - x13e_im;
						float x13d_im = x11f_im + x13e_im;
						x13d_im -= x15e_im;
						float x15d_im = s2 * x15e_im;
						float x13c_im = x13d_im + x15d_im;
						float x15c_im = x13d_im - x15d_im;
						float x14d_re = x10e_re + x14e_re;
						float x10d_re = x10e_re - x14e_re;
						float x10c_re = s1 * x10d_re;
						float x08b_re = x08c_re + x10c_re;
						float x10b_re = x08c_re - x10c_re;
						float x14c_re = s1 * x14d_re;
						float x14d_im = x10e_im + x14e_im;
						float x10d_im = x10e_im - x14e_im;
						float x10c_im = s1 * x10d_im;
						float x08b_im = x08c_im + x10c_im;
						float x10b_im = x08c_im - x10c_im;
						float x14c_im = s1 * x14d_im;
						float x12b_im = -x12c_re - x14c_re;
						float x14b_im = -x12c_re + x14c_re;
						float x12b_re = x12c_im + x14c_im;
						float x14b_re = x12c_im - x14c_im;
						float x09d_re = x09e_re - x11e_re;
						float x11d_re = s2 * x11e_re;
						float x09c_re = x09d_re + x11d_re;
						float x11c_re = x09d_re - x11d_re;
						float x09b_re = s3 * x09c_re;
						float x08a_re = x08b_re + x09b_re;
						float x09a_re = x08b_re - x09b_re;
						float x09d_im = x09e_im - x11e_im;
						float x11d_im = s2 * x11e_im;
						float x09c_im = x09d_im + x11d_im;
						float x11c_im = x09d_im - x11d_im;
						float x09b_im = s3 * x09c_im;
						float x08a_im = x08b_im + x09b_im;
						float x09a_im = x08b_im - x09b_im;
						float x13b_im = s3 * x13c_im;
						float x12a_re = x12b_re + x13b_im;
						float x13a_re = x12b_re - x13b_im;
						float x13b_re = s3 * x13c_re;
						float x12a_im = x12b_im - x13b_re;
						float x13a_im = x12b_im + x13b_re;
						out[kk * ispan + 1 * ospan + ll] = x08a_re + x12a_re;
						out[kk * ispan + 1 * ospan + ll + 1] = x08a_im + x12a_im;
						out[kk * ispan + 15 * ospan + ll] = x08a_re - x12a_re;
						out[kk * ispan + 15 * ospan + ll + 1] = x08a_im - x12a_im;
						out[kk * ispan + 7 * ospan + ll] = x09a_re - x13a_re;
						out[kk * ispan + 7 * ospan + ll + 1] = x09a_im - x13a_im;
						out[kk * ispan + 9 * ospan + ll] = x09a_re + x13a_re;
						out[kk * ispan + 9 * ospan + ll + 1] = x09a_im + x13a_im;
						float x11b_re = s4 * x11c_re;
						float x10a_re = x10b_re + x11b_re;
						float x11a_re = x10b_re - x11b_re;
						float x11b_im = s4 * x11c_im;
						float x10a_im = x10b_im + x11b_im;
						float x11a_im = x10b_im - x11b_im;
						float x15b_im = s4 * x15c_im;
						float x14a_re = x14b_re + x15b_im;
						float x15a_re = x14b_re - x15b_im;
						float x15b_re = s4 * x15c_re;
						float x14a_im = x14b_im - x15b_re;
						float x15a_im = x14b_im + x15b_re;
						out[kk * ispan + 3 * ospan + ll] = x10a_re - x14a_re;
						out[kk * ispan + 3 * ospan + ll + 1] = x10a_im - x14a_im;
						out[kk * ispan + 13 * ospan + ll] = x10a_re + x14a_re;
						out[kk * ispan + 13 * ospan + ll + 1] = x10a_im + x14a_im;
						out[kk * ispan + 5 * ospan + ll] = x11a_re + x15a_re;
						out[kk * ispan + 5 * ospan + ll + 1] = x11a_im + x15a_im;
						out[kk * ispan + 11 * ospan + ll] = x11a_re - x15a_re;
						out[kk * ispan + 11 * ospan + ll + 1] = x11a_im - x15a_im;
					}
				}
				break;
			}
			// single group: no twiddle multiplication needed
			for (int ll = 0; ll < ispan * 2; ll += 2) {
				float t00_re = in[0 * ispan + ll];
				float t00_im = in[0 * ispan + ll + 1];
				float t01_re = in[2 * ispan + ll];
				float t01_im = in[2 * ispan + ll + 1];
				float t02_re = in[4 * ispan + ll];
				float t02_im = in[4 * ispan + ll + 1];
				float t03_re = in[6 * ispan + ll];
				float t03_im = in[6 * ispan + ll + 1];
				float t04_re = in[8 * ispan + ll];
				float t04_im = in[8 * ispan + ll + 1];
				float t05_re = in[10 * ispan + ll];
				float t05_im = in[10 * ispan + ll + 1];
				float t06_re = in[12 * ispan + ll];
				float t06_im = in[12 * ispan + ll + 1];
				float t07_re = in[14 * ispan + ll];
				float t07_im = in[14 * ispan + ll + 1];
				float t08_re = in[16 * ispan + ll];
				float t08_im = in[16 * ispan + ll + 1];
				float t09_re = in[18 * ispan + ll];
				float t09_im = in[18 * ispan + ll + 1];
				float t10_re = in[20 * ispan + ll];
				float t10_im = in[20 * ispan + ll + 1];
				float t11_re = in[22 * ispan + ll];
				float t11_im = in[22 * ispan + ll + 1];
				float t12_re = in[24 * ispan + ll];
				float t12_im = in[24 * ispan + ll + 1];
				float t13_re = in[26 * ispan + ll];
				float t13_im = in[26 * ispan + ll + 1];
				float t14_re = in[28 * ispan + ll];
				float t14_im = in[28 * ispan + ll + 1];
				float t15_re = in[30 * ispan + ll];
				float t15_im = in[30 * ispan + ll + 1];
				float x00c_re = t00_re + t08_re;
				float x08c_re = t00_re - t08_re;
				float x00c_im = t00_im + t08_im;
				float x08c_im = t00_im - t08_im;
				float x02c_re = t02_re + t10_re;
				float x10e_re = t02_re - t10_re;
				float x02c_im = t02_im + t10_im;
				float x10e_im = t02_im - t10_im;
				float x04c_re = t04_re + t12_re;
				float x12c_re = t04_re - t12_re;
				float x04c_im = t04_im + t12_im;
				float x12c_im = t04_im - t12_im;
				float x06c_re = t06_re + t14_re;
				float x14e_re = t06_re - t14_re;
				float x06c_im = t06_im + t14_im;
				float x14e_im = t06_im - t14_im;
				float x00b_re = x00c_re + x04c_re;
				float x04b_re = x00c_re - x04c_re;
				float x02b_re = x02c_re + x06c_re;
				float x06b_re = x02c_re - x06c_re;
				float x00a_re = x00b_re + x02b_re;
				float x02a_re = x00b_re - x02b_re;
				float x00b_im = x00c_im + x04c_im;
				float x04b_im = x00c_im - x04c_im;
				float x02b_im = x02c_im + x06c_im;
				float x06b_im = x02c_im - x06c_im;
				float x00a_im = x00b_im + x02b_im;
				float x02a_im = x00b_im - x02b_im;
				float x01c_re = t01_re + t09_re;
				float x09f_re = t01_re - t09_re;
				float x01c_im = t01_im + t09_im;
				float x09f_im = t01_im - t09_im;
				float x03c_re = t03_re + t11_re;
				float x11f_re = t03_re - t11_re;
				float x03c_im = t03_im + t11_im;
				float x11f_im = t03_im - t11_im;
				float x05e_re = t05_re + t13_re;
				float x13e_re = t05_re - t13_re;
				float x05e_im = t05_im + t13_im;
				float x13e_im = t05_im - t13_im;
				float x07e_re = t07_re + t15_re;
				float x15f_re = t07_re - t15_re;
				float x07e_im = t07_im + t15_im;
				float x15f_im = t07_im - t15_im;
				float x01b_re = x01c_re + x05e_re;
				float x05d_re = x01c_re - x05e_re;
				float x03b_re = x03c_re + x07e_re;
				float x07d_re = x03c_re - x07e_re;
				float x01a_re = x01b_re + x03b_re;
				float x03a_re = x01b_re - x03b_re;
				float x01b_im = x01c_im + x05e_im;
				float x05d_im = x01c_im - x05e_im;
				float x03b_im = x03c_im + x07e_im;
				float x07d_im = x03c_im - x07e_im;
				float x01a_im = x01b_im + x03b_im;
				float x03a_im = x01b_im - x03b_im;
				out[0 * ospan + ll] = x00a_re + x01a_re;
				out[0 * ospan + ll + 1] = x00a_im + x01a_im;
				out[8 * ospan + ll] = x00a_re - x01a_re;
				out[8 * ospan + ll + 1] = x00a_im - x01a_im;
				out[4 * ospan + ll] = x02a_re + x03a_im;
				out[4 * ospan + ll + 1] = x02a_im - x03a_re;
				out[12 * ospan + ll] = x02a_re - x03a_im;
				out[12 * ospan + ll + 1] = x02a_im + x03a_re;
				float x07c_re = x05d_re + x07d_re;
				float x05c_re = x05d_re - x07d_re;
				float x05b_re = s1 * x05c_re;
				float x04a_re = x04b_re + x05b_re;
				float x05a_re = x04b_re - x05b_re;
				float x07b_re = s1 * x07c_re;
				float x06a_im = x06b_re + x07b_re;
				float x07a_im = x06b_re - x07b_re;
				float x07c_im = x05d_im + x07d_im;
				float x05c_im = x05d_im - x07d_im;
				float x05b_im = s1 * x05c_im;
				float x04a_im = x04b_im + x05b_im;
				float x05a_im = x04b_im - x05b_im;
				float x07b_im = s1 * x07c_im;
				float x06a_re = x06b_im + x07b_im;
				float x07a_re = x06b_im - x07b_im;
				out[2 * ospan + ll] = x04a_re + x06a_re;
				out[2 * ospan + ll + 1] = x04a_im - x06a_im;
				out[14 * ospan + ll] = x04a_re - x06a_re;
				out[14 * ospan + ll + 1] = x04a_im + x06a_im;
				out[6 * ospan + ll] = x05a_re - x07a_re;
				out[6 * ospan + ll + 1] = x05a_im + x07a_im;
				out[10 * ospan + ll] = x05a_re + x07a_re;
				out[10 * ospan + ll + 1] = x05a_im - x07a_im;
				float x09e_re = x09f_re - x15f_re;
				float x15e_re = x09f_re + x15f_re;
				float x09e_im = x09f_im - x15f_im;
				float x15e_im = x09f_im + x15f_im;
				float x11e_re = x11f_re - x13e_re;
				float x13d_re = x11f_re + x13e_re;
				x13d_re -= x15e_re;
				float x15d_re = s2 * x15e_re;
				float x13c_re = x13d_re + x15d_re;
				float x15c_re = x13d_re - x15d_re;
				float x11e_im = x11f_im - x13e_im;
				float x13d_im = x11f_im + x13e_im;
				x13d_im -= x15e_im;
				float x15d_im = s2 * x15e_im;
				float x13c_im = x13d_im + x15d_im;
				float x15c_im = x13d_im - x15d_im;
				float x14d_re = x10e_re + x14e_re;
				float x10d_re = x10e_re - x14e_re;
				float x10c_re = s1 * x10d_re;
				float x08b_re = x08c_re + x10c_re;
				float x10b_re = x08c_re - x10c_re;
				float x14c_re = s1 * x14d_re;
				float x14d_im = x10e_im + x14e_im;
				float x10d_im = x10e_im - x14e_im;
				float x10c_im = s1 * x10d_im;
				float x08b_im = x08c_im + x10c_im;
				float x10b_im = x08c_im - x10c_im;
				float x14c_im = s1 * x14d_im;
				float x12b_im = -x12c_re - x14c_re;
				float x14b_im = -x12c_re + x14c_re;
				float x12b_re = x12c_im + x14c_im;
				float x14b_re = x12c_im - x14c_im;
				float x09d_re = x09e_re - x11e_re;
				float x11d_re = s2 * x11e_re;
				float x09c_re = x09d_re + x11d_re;
				float x11c_re = x09d_re - x11d_re;
				float x09b_re = s3 * x09c_re;
				float x08a_re = x08b_re + x09b_re;
				float x09a_re = x08b_re - x09b_re;
				float x09d_im = x09e_im - x11e_im;
				float x11d_im = s2 * x11e_im;
				float x09c_im = x09d_im + x11d_im;
				float x11c_im = x09d_im - x11d_im;
				float x09b_im = s3 * x09c_im;
				float x08a_im = x08b_im + x09b_im;
				float x09a_im = x08b_im - x09b_im;
				float x13b_im = s3 * x13c_im;
				float x12a_re = x12b_re + x13b_im;
				float x13a_re = x12b_re - x13b_im;
				float x13b_re = s3 * x13c_re;
				float x12a_im = x12b_im - x13b_re;
				float x13a_im = x12b_im + x13b_re;
				out[1 * ospan + ll] = x08a_re + x12a_re;
				out[1 * ospan + ll + 1] = x08a_im + x12a_im;
				out[15 * ospan + ll] = x08a_re - x12a_re;
				out[15 * ospan + ll + 1] = x08a_im - x12a_im;
				out[7 * ospan + ll] = x09a_re - x13a_re;
				out[7 * ospan + ll + 1] = x09a_im - x13a_im;
				out[9 * ospan + ll] = x09a_re + x13a_re;
				out[9 * ospan + ll + 1] = x09a_im + x13a_im;
				float x11b_re = s4 * x11c_re;
				float x10a_re = x10b_re + x11b_re;
				float x11a_re = x10b_re - x11b_re;
				float x11b_im = s4 * x11c_im;
				float x10a_im = x10b_im + x11b_im;
				float x11a_im = x10b_im - x11b_im;
				float x15b_im = s4 * x15c_im;
				float x14a_re = x14b_re + x15b_im;
				float x15a_re = x14b_re - x15b_im;
				float x15b_re = s4 * x15c_re;
				float x14a_im = x14b_im - x15b_re;
				float x15a_im = x14b_im + x15b_re;
				out[3 * ospan + ll] = x10a_re - x14a_re;
				out[3 * ospan + ll + 1] = x10a_im - x14a_im;
				out[13 * ospan + ll] = x10a_re + x14a_re;
				out[13 * ospan + ll + 1] = x10a_im + x14a_im;
				out[5 * ospan + ll] = x11a_re + x15a_re;
				out[5 * ospan + ll + 1] = x11a_im + x15a_im;
				out[11 * ospan + ll] = x11a_re - x15a_re;
				out[11 * ospan + ll + 1] = x11a_im - x15a_im;
			}
			break;

		default:
			if (ispan != ospan / 2) {
				for (int kk = 0; kk < mm; kk += 2) {
					float o00_re = twids[1 * kk * ispan];
					float o00_im = twids[1 * kk * ispan + 1];
					float o01_re = twids[2 * kk * ispan];
					float o01_im = twids[2 * kk * ispan + 1];
					float o02_re = twids[3 * kk * ispan];
					float o02_im = twids[3 * kk * ispan + 1];
					float o03_re = twids[4 * kk * ispan];
					float o03_im = twids[4 * kk * ispan + 1];
					float o04_re = twids[5 * kk * ispan];
					float o04_im = twids[5 * kk * ispan + 1];
					float o05_re = twids[6 * kk * ispan];
					float o05_im = twids[6 * kk * ispan + 1];
					float o06_re = twids[7 * kk * ispan];
					float o06_im = twids[7 * kk * ispan + 1];
					float o07_re = twids[8 * kk * ispan];
					float o07_im = twids[8 * kk * ispan + 1];
					float o08_re = twids[9 * kk * ispan];
					float o08_im = twids[9 * kk * ispan + 1];
					float o09_re = twids[10 * kk * ispan];
					float o09_im = twids[10 * kk * ispan + 1];
					float o10_re = twids[11 * kk * ispan];
					float o10_im = twids[11 * kk * ispan + 1];
					float o11_re = twids[12 * kk * ispan];
					float o11_im = twids[12 * kk * ispan + 1];
					float o12_re = twids[13 * kk * ispan];
					float o12_im = twids[13 * kk * ispan + 1];
					float o13_re = twids[14 * kk * ispan];
					float o13_im = twids[14 * kk * ispan + 1];
					float o14_re = twids[15 * kk * ispan];
					float o14_im = twids[15 * kk * ispan + 1];
					int istep = kk * 16;
					for (int ll = 0; ll < ispan * 2; ll += 2) {
						float t00_re = in[ispan * (istep + 0) + ll];
						float t00_im = in[ispan * (istep + 0) + ll + 1];
						float t01_re = o00_re * in[ispan * (istep + 2) + ll]
								- o00_im * in[ispan * (istep + 2) + ll + 1];
						float t01_im = o00_re * in[ispan * (istep + 2) + ll + 1]
								+ o00_im * in[ispan * (istep + 2) + ll];
						float t02_re = o01_re * in[ispan * (istep + 4) + ll]
								- o01_im * in[ispan * (istep + 4) + ll + 1];
						float t02_im = o01_re * in[ispan * (istep + 4) + ll + 1]
								+ o01_im * in[ispan * (istep + 4) + ll];
						float t03_re = o02_re * in[ispan * (istep + 6) + ll]
								- o02_im * in[ispan * (istep + 6) + ll + 1];
						float t03_im = o02_re * in[ispan * (istep + 6) + ll + 1]
								+ o02_im * in[ispan * (istep + 6) + ll];
						float t04_re = o03_re * in[ispan * (istep + 8) + ll]
								- o03_im * in[ispan * (istep + 8) + ll + 1];
						float t04_im = o03_re * in[ispan * (istep + 8) + ll + 1]
								+ o03_im * in[ispan * (istep + 8) + ll];
						float t05_re = o04_re * in[ispan * (istep + 10) + ll]
								- o04_im * in[ispan * (istep + 10) + ll + 1];
						float t05_im = o04_re * in[ispan * (istep + 10) + ll + 1]
								+ o04_im * in[ispan * (istep + 10) + ll];
						float t06_re = o05_re * in[ispan * (istep + 12) + ll]
								- o05_im * in[ispan * (istep + 12) + ll + 1];
						float t06_im = o05_re * in[ispan * (istep + 12) + ll + 1]
								+ o05_im * in[ispan * (istep + 12) + ll];
						float t07_re = o06_re * in[ispan * (istep + 14) + ll]
								- o06_im * in[ispan * (istep + 14) + ll + 1];
						float t07_im = o06_re * in[ispan * (istep + 14) + ll + 1]
								+ o06_im * in[ispan * (istep + 14) + ll];
						float t08_re = o07_re * in[ispan * (istep + 16) + ll]
								- o07_im * in[ispan * (istep + 16) + ll + 1];
						float t08_im = o07_re * in[ispan * (istep + 16) + ll + 1]
								+ o07_im * in[ispan * (istep + 16) + ll];
						float t09_re = o08_re * in[ispan * (istep + 18) + ll]
								- o08_im * in[ispan * (istep + 18) + ll + 1];
						float t09_im = o08_re * in[ispan * (istep + 18) + ll + 1]
								+ o08_im * in[ispan * (istep + 18) + ll];
						float t10_re = o09_re * in[ispan * (istep + 20) + ll]
								- o09_im * in[ispan * (istep + 20) + ll + 1];
						float t10_im = o09_re * in[ispan * (istep + 20) + ll + 1]
								+ o09_im * in[ispan * (istep + 20) + ll];
						float t11_re = o10_re * in[ispan * (istep + 22) + ll]
								- o10_im * in[ispan * (istep + 22) + ll + 1];
						float t11_im = o10_re * in[ispan * (istep + 22) + ll + 1]
								+ o10_im * in[ispan * (istep + 22) + ll];
						float t12_re = o11_re * in[ispan * (istep + 24) + ll]
								- o11_im * in[ispan * (istep + 24) + ll + 1];
						float t12_im = o11_re * in[ispan * (istep + 24) + ll + 1]
								+ o11_im * in[ispan * (istep + 24) + ll];
						float t13_re = o12_re * in[ispan * (istep + 26) + ll]
								- o12_im * in[ispan * (istep + 26) + ll + 1];
						float t13_im = o12_re * in[ispan * (istep + 26) + ll + 1]
								+ o12_im * in[ispan * (istep + 26) + ll];
						float t14_re = o13_re * in[ispan * (istep + 28) + ll]
								- o13_im * in[ispan * (istep + 28) + ll + 1];
						float t14_im = o13_re * in[ispan * (istep + 28) + ll + 1]
								+ o13_im * in[ispan * (istep + 28) + ll];
						float t15_re = o14_re * in[ispan * (istep + 30) + ll]
								- o14_im * in[ispan * (istep + 30) + ll + 1];
						float t15_im = o14_re * in[ispan * (istep + 30) + ll + 1]
								+ o14_im * in[ispan * (istep + 30) + ll];
						float x00c_re = t00_re + t08_re;
						float x08c_re = t00_re - t08_re;
						float x00c_im = t00_im + t08_im;
						float x08c_im = t00_im - t08_im;
						float x02c_re = t02_re + t10_re;
						float x10e_re = t02_re - t10_re;
						float x02c_im = t02_im + t10_im;
						float x10e_im = t02_im - t10_im;
						float x04c_re = t04_re + t12_re;
						float x12c_re = t04_re - t12_re;
						float x04c_im = t04_im + t12_im;
						float x12c_im = t04_im - t12_im;
						float x06c_re = t06_re + t14_re;
						float x14e_re = t06_re - t14_re;
						float x06c_im = t06_im + t14_im;
						float x14e_im = t06_im - t14_im;
						float x00b_re = x00c_re + x04c_re;
						float x04b_re = x00c_re - x04c_re;
						float x02b_re = x02c_re + x06c_re;
						float x06b_re = x02c_re - x06c_re;
						float x00a_re = x00b_re + x02b_re;
						float x02a_re = x00b_re - x02b_re;
						float x00b_im = x00c_im + x04c_im;
						float x04b_im = x00c_im - x04c_im;
						float x02b_im = x02c_im + x06c_im;
						float x06b_im = x02c_im - x06c_im;
						float x00a_im = x00b_im + x02b_im;
						float x02a_im = x00b_im - x02b_im;
						float x01c_re = t01_re + t09_re;
						float x09f_re = t01_re - t09_re;
						float x01c_im = t01_im + t09_im;
						float x09f_im = t01_im - t09_im;
						float x03c_re = t03_re + t11_re;
						float x11f_re = t03_re - t11_re;
						float x03c_im = t03_im + t11_im;
						float x11f_im = t03_im - t11_im;
						float x05e_re = t05_re + t13_re;
						float x13e_re = t05_re - t13_re;
						float x05e_im = t05_im + t13_im;
						float x13e_im = t05_im - t13_im;
						float x07e_re = t07_re + t15_re;
						float x15f_re = t07_re - t15_re;
						float x07e_im = t07_im + t15_im;
						float x15f_im = t07_im - t15_im;
						float x01b_re = x01c_re + x05e_re;
						float x05d_re = x01c_re - x05e_re;
						float x03b_re = x03c_re + x07e_re;
						float x07d_re = x03c_re - x07e_re;
						float x01a_re = x01b_re + x03b_re;
						float x03a_re = x01b_re - x03b_re;
						float x01b_im = x01c_im + x05e_im;
						float x05d_im = x01c_im - x05e_im;
						float x03b_im = x03c_im + x07e_im;
						float x07d_im = x03c_im - x07e_im;
						float x01a_im = x01b_im + x03b_im;
						float x03a_im = x01b_im - x03b_im;
						out[kk * ispan + 0 * ospan + ll] = x00a_re + x01a_re;
						out[kk * ispan + 0 * ospan + ll + 1] = x00a_im + x01a_im;
						out[kk * ispan + 8 * ospan + ll] = x00a_re - x01a_re;
						out[kk * ispan + 8 * ospan + ll + 1] = x00a_im - x01a_im;
						out[kk * ispan + 4 * ospan + ll] = x02a_re - x03a_im;
						out[kk * ispan + 4 * ospan + ll + 1] = x02a_im + x03a_re;
						out[kk * ispan + 12 * ospan + ll] = x02a_re + x03a_im;
						out[kk * ispan + 12 * ospan + ll + 1] = x02a_im - x03a_re;
						float x07c_re = x05d_re + x07d_re;
						float x05c_re = x05d_re - x07d_re;
						float x05b_re = s1 * x05c_re;
						float x04a_re = x04b_re + x05b_re;
						float x05a_re = x04b_re - x05b_re;
						float x07b_re = s1 * x07c_re;
						float x06a_im = x06b_re + x07b_re;
						float x07a_im = x06b_re - x07b_re;
						float x07c_im = x05d_im + x07d_im;
						float x05c_im = x05d_im - x07d_im;
						float x05b_im = s1 * x05c_im;
						float x04a_im = x04b_im + x05b_im;
						float x05a_im = x04b_im - x05b_im;
						float x07b_im = s1 * x07c_im;
						float x06a_re = x06b_im + x07b_im;
						float x07a_re = x06b_im - x07b_im;
						out[kk * ispan + 2 * ospan + ll] = x04a_re - x06a_re;
						out[kk * ispan + 2 * ospan + ll + 1] = x04a_im + x06a_im;
						out[kk * ispan + 14 * ospan + ll] = x04a_re + x06a_re;
						out[kk * ispan + 14 * ospan + ll + 1] = x04a_im - x06a_im;
						out[kk * ispan + 6 * ospan + ll] = x05a_re + x07a_re;
						out[kk * ispan + 6 * ospan + ll + 1] = x05a_im - x07a_im;
						out[kk * ispan + 10 * ospan + ll] = x05a_re - x07a_re;
						out[kk * ispan + 10 * ospan + ll + 1] = x05a_im + x07a_im;
						float x09e_re = x09f_re - x15f_re;
						float x15e_re = x09f_re + x15f_re;
						float x09e_im = x09f_im - x15f_im;
						float x15e_im = x09f_im + x15f_im;
						float x11e_re = x11f_re - x13e_re;
						float x13d_re = x11f_re + x13e_re;
						x13d_re -= x15e_re;
						float x15d_re = s2 * x15e_re;
						float x13c_re = x13d_re + x15d_re;
						float x15c_re = x13d_re - x15d_re;
						float x11e_im = x11f_im - x13e_im;
						float x13d_im = x11f_im + x13e_im;
						x13d_im -= x15e_im;
						float x15d_im = s2 * x15e_im;
						float x13c_im = x13d_im + x15d_im;
						float x15c_im = x13d_im - x15d_im;
						float x14d_re = x10e_re + x14e_re;
						float x10d_re = x10e_re - x14e_re;
						float x10c_re = s1 * x10d_re;
						float x08b_re = x08c_re + x10c_re;
						float x10b_re = x08c_re - x10c_re;
						float x14c_re = s1 * x14d_re;
						float x14d_im = x10e_im + x14e_im;
						float x10d_im = x10e_im - x14e_im;
						float x10c_im = s1 * x10d_im;
						float x08b_im = x08c_im + x10c_im;
						float x10b_im = x08c_im - x10c_im;
						float x14c_im = s1 * x14d_im;
						float x12b_im = -x12c_re - x14c_re;
						float x14b_im = -x12c_re + x14c_re;
						float x12b_re = x12c_im + x14c_im;
						float x14b_re = x12c_im - x14c_im;
						float x09d_re = x09e_re - x11e_re;
						float x11d_re = s2 * x11e_re;
						float x09c_re = x09d_re + x11d_re;
						float x11c_re = x09d_re - x11d_re;
						float x09b_re = s3 * x09c_re;
						float x08a_re = x08b_re + x09b_re;
						float x09a_re = x08b_re - x09b_re;
						float x09d_im = x09e_im - x11e_im;
						float x11d_im = s2 * x11e_im;
						float x09c_im = x09d_im + x11d_im;
						float x11c_im = x09d_im - x11d_im;
						float x09b_im = s3 * x09c_im;
						float x08a_im = x08b_im + x09b_im;
						float x09a_im = x08b_im - x09b_im;
						float x13b_im = s3 * x13c_im;
						float x12a_re = x12b_re + x13b_im;
						float x13a_re = x12b_re - x13b_im;
						float x13b_re = s3 * x13c_re;
						float x12a_im = x12b_im - x13b_re;
						float x13a_im = x12b_im + x13b_re;
						out[kk * ispan + 1 * ospan + ll] = x08a_re - x12a_re;
						out[kk * ispan + 1 * ospan + ll + 1] = x08a_im - x12a_im;
						out[kk * ispan + 15 * ospan + ll] = x08a_re + x12a_re;
						out[kk * ispan + 15 * ospan + ll + 1] = x08a_im + x12a_im;
						out[kk * ispan + 7 * ospan + ll] = x09a_re + x13a_re;
						out[kk * ispan + 7 * ospan + ll + 1] = x09a_im + x13a_im;
						out[kk * ispan + 9 * ospan + ll] = x09a_re - x13a_re;
						out[kk * ispan + 9 * ospan + ll + 1] = x09a_im - x13a_im;
						float x11b_re = s4 * x11c_re;
						float x10a_re = x10b_re + x11b_re;
						float x11a_re = x10b_re - x11b_re;
						float x11b_im = s4 * x11c_im;
						float x10a_im = x10b_im + x11b_im;
						float x11a_im = x10b_im - x11b_im;
						float x15b_im = s4 * x15c_im;
						float x14a_re = x14b_re + x15b_im;
						float x15a_re = x14b_re - x15b_im;
						float x15b_re = s4 * x15c_re;
						float x14a_im = x14b_im - x15b_re;
						float x15a_im = x14b_im + x15b_re;
						out[kk * ispan + 3 * ospan + ll] = x10a_re + x14a_re;
						out[kk * ispan + 3 * ospan + ll + 1] = x10a_im + x14a_im;
						out[kk * ispan + 13 * ospan + ll] = x10a_re - x14a_re;
						out[kk * ispan + 13 * ospan + ll + 1] = x10a_im - x14a_im;
						out[kk * ispan + 5 * ospan + ll] = x11a_re - x15a_re;
						out[kk * ispan + 5 * ospan + ll + 1] = x11a_im - x15a_im;
						out[kk * ispan + 11 * ospan + ll] = x11a_re + x15a_re;
						out[kk * ispan + 11 * ospan + ll + 1] = x11a_im + x15a_im;
					}
				}
				break;
			}
			// single group: no twiddle multiplication needed
			for (int ll = 0; ll < ispan * 2; ll += 2) {
				float t00_re = in[0 * ispan + ll];
				float t00_im = in[0 * ispan + ll + 1];
				float t01_re = in[2 * ispan + ll];
				float t01_im = in[2 * ispan + ll + 1];
				float t02_re = in[4 * ispan + ll];
				float t02_im = in[4 * ispan + ll + 1];
				float t03_re = in[6 * ispan + ll];
				float t03_im = in[6 * ispan + ll + 1];
				float t04_re = in[8 * ispan + ll];
				float t04_im = in[8 * ispan + ll + 1];
				float t05_re = in[10 * ispan + ll];
				float t05_im = in[10 * ispan + ll + 1];
				float t06_re = in[12 * ispan + ll];
				float t06_im = in[12 * ispan + ll + 1];
				float t07_re = in[14 * ispan + ll];
				float t07_im = in[14 * ispan + ll + 1];
				float t08_re = in[16 * ispan + ll];
				float t08_im = in[16 * ispan + ll + 1];
				float t09_re = in[18 * ispan + ll];
				float t09_im = in[18 * ispan + ll + 1];
				float t10_re = in[20 * ispan + ll];
				float t10_im = in[20 * ispan + ll + 1];
				float t11_re = in[22 * ispan + ll];
				float t11_im = in[22 * ispan + ll + 1];
				float t12_re = in[24 * ispan + ll];
				float t12_im = in[24 * ispan + ll + 1];
				float t13_re = in[26 * ispan + ll];
				float t13_im = in[26 * ispan + ll + 1];
				float t14_re = in[28 * ispan + ll];
				float t14_im = in[28 * ispan + ll + 1];
				float t15_re = in[30 * ispan + ll];
				float t15_im = in[30 * ispan + ll + 1];
				float x00c_re = t00_re + t08_re;
				float x08c_re = t00_re - t08_re;
				float x00c_im = t00_im + t08_im;
				float x08c_im = t00_im - t08_im;
				float x02c_re = t02_re + t10_re;
				float x10e_re = t02_re - t10_re;
				float x02c_im = t02_im + t10_im;
				float x10e_im = t02_im - t10_im;
				float x04c_re = t04_re + t12_re;
				float x12c_re = t04_re - t12_re;
				float x04c_im = t04_im + t12_im;
				float x12c_im = t04_im - t12_im;
				float x06c_re = t06_re + t14_re;
				float x14e_re = t06_re - t14_re;
				float x06c_im = t06_im + t14_im;
				float x14e_im = t06_im - t14_im;
				float x00b_re = x00c_re + x04c_re;
				float x04b_re = x00c_re - x04c_re;
				float x02b_re = x02c_re + x06c_re;
				float x06b_re = x02c_re - x06c_re;
				float x00a_re = x00b_re + x02b_re;
				float x02a_re = x00b_re - x02b_re;
				float x00b_im = x00c_im + x04c_im;
				float x04b_im = x00c_im - x04c_im;
				float x02b_im = x02c_im + x06c_im;
				float x06b_im = x02c_im - x06c_im;
				float x00a_im = x00b_im + x02b_im;
				float x02a_im = x00b_im - x02b_im;
				float x01c_re = t01_re + t09_re;
				float x09f_re = t01_re - t09_re;
				float x01c_im = t01_im + t09_im;
				float x09f_im = t01_im - t09_im;
				float x03c_re = t03_re + t11_re;
				float x11f_re = t03_re - t11_re;
				float x03c_im = t03_im + t11_im;
				float x11f_im = t03_im - t11_im;
				float x05e_re = t05_re + t13_re;
				float x13e_re = t05_re - t13_re;
				float x05e_im = t05_im + t13_im;
				float x13e_im = t05_im - t13_im;
				float x07e_re = t07_re + t15_re;
				float x15f_re = t07_re - t15_re;
				float x07e_im = t07_im + t15_im;
				float x15f_im = t07_im - t15_im;
				float x01b_re = x01c_re + x05e_re;
				float x05d_re = x01c_re - x05e_re;
				float x03b_re = x03c_re + x07e_re;
				float x07d_re = x03c_re - x07e_re;
				float x01a_re = x01b_re + x03b_re;
				float x03a_re = x01b_re - x03b_re;
				float x01b_im = x01c_im + x05e_im;
				float x05d_im = x01c_im - x05e_im;
				float x03b_im = x03c_im + x07e_im;
				float x07d_im = x03c_im - x07e_im;
				float x01a_im = x01b_im + x03b_im;
				float x03a_im = x01b_im - x03b_im;
				out[0 * ospan + ll] = x00a_re + x01a_re;
				out[0 * ospan + ll + 1] = x00a_im + x01a_im;
				out[8 * ospan + ll] = x00a_re - x01a_re;
				out[8 * ospan + ll + 1] = x00a_im - x01a_im;
				out[4 * ospan + ll] = x02a_re - x03a_im;
				out[4 * ospan + ll + 1] = x02a_im + x03a_re;
				out[12 * ospan + ll] = x02a_re + x03a_im;
				out[12 * ospan + ll + 1] = x02a_im - x03a_re;
				float x07c_re = x05d_re + x07d_re;
				float x05c_re = x05d_re - x07d_re;
				float x05b_re = s1 * x05c_re;
				float x04a_re = x04b_re + x05b_re;
				float x05a_re = x04b_re - x05b_re;
				float x07b_re = s1 * x07c_re;
				float x06a_im = x06b_re + x07b_re;
				float x07a_im = x06b_re - x07b_re;
				float x07c_im = x05d_im + x07d_im;
				float x05c_im = x05d_im - x07d_im;
				float x05b_im = s1 * x05c_im;
				float x04a_im = x04b_im + x05b_im;
				float x05a_im = x04b_im - x05b_im;
				float x07b_im = s1 * x07c_im;
				float x06a_re = x06b_im + x07b_im;
				float x07a_re = x06b_im - x07b_im;
				out[2 * ospan + ll] = x04a_re - x06a_re;
				out[2 * ospan + ll + 1] = x04a_im + x06a_im;
				out[14 * ospan + ll] = x04a_re + x06a_re;
				out[14 * ospan + ll + 1] = x04a_im - x06a_im;
				out[6 * ospan + ll] = x05a_re + x07a_re;
				out[6 * ospan + ll + 1] = x05a_im - x07a_im;
				out[10 * ospan + ll] = x05a_re - x07a_re;
				out[10 * ospan + ll + 1] = x05a_im + x07a_im;
				float x09e_re = x09f_re - x15f_re;
				float x15e_re = x09f_re + x15f_re;
				float x09e_im = x09f_im - x15f_im;
				float x15e_im = x09f_im + x15f_im;
				float x11e_re = x11f_re - x13e_re;
				float x13d_re = x11f_re + x13e_re;
				x13d_re -= x15e_re;
				float x15d_re = s2 * x15e_re;
				float x13c_re = x13d_re + x15d_re;
				float x15c_re = x13d_re - x15d_re;
				float x11e_im = x11f_im - x13e_im;
				float x13d_im = x11f_im + x13e_im;
				x13d_im -= x15e_im;
				float x15d_im = s2 * x15e_im;
				float x13c_im = x13d_im + x15d_im;
				float x15c_im = x13d_im - x15d_im;
				float x14d_re = x10e_re + x14e_re;
				float x10d_re = x10e_re - x14e_re;
				float x10c_re = s1 * x10d_re;
				float x08b_re = x08c_re + x10c_re;
				float x10b_re = x08c_re - x10c_re;
				float x14c_re = s1 * x14d_re;
				float x14d_im = x10e_im + x14e_im;
				float x10d_im = x10e_im - x14e_im;
				float x10c_im = s1 * x10d_im;
				float x08b_im = x08c_im + x10c_im;
				float x10b_im = x08c_im - x10c_im;
				float x14c_im = s1 * x14d_im;
				float x12b_im = -x12c_re - x14c_re;
				float x14b_im = -x12c_re + x14c_re;
				float x12b_re = x12c_im + x14c_im;
				float x14b_re = x12c_im - x14c_im;
				float x09d_re = x09e_re - x11e_re;
				float x11d_re = s2 * x11e_re;
				float x09c_re = x09d_re + x11d_re;
				float x11c_re = x09d_re - x11d_re;
				float x09b_re = s3 * x09c_re;
				float x08a_re = x08b_re + x09b_re;
				float x09a_re = x08b_re - x09b_re;
				float x09d_im = x09e_im - x11e_im;
				float x11d_im = s2 * x11e_im;
				float x09c_im = x09d_im + x11d_im;
				float x11c_im = x09d_im - x11d_im;
				float x09b_im = s3 * x09c_im;
				float x08a_im = x08b_im + x09b_im;
				float x09a_im = x08b_im - x09b_im;
				float x13b_im = s3 * x13c_im;
				float x12a_re = x12b_re + x13b_im;
				float x13a_re = x12b_re - x13b_im;
				float x13b_re = s3 * x13c_re;
				float x12a_im = x12b_im - x13b_re;
				float x13a_im = x12b_im + x13b_re;
				out[1 * ospan + ll] = x08a_re - x12a_re;
				out[1 * ospan + ll + 1] = x08a_im - x12a_im;
				out[15 * ospan + ll] = x08a_re + x12a_re;
				out[15 * ospan + ll + 1] = x08a_im + x12a_im;
				out[7 * ospan + ll] = x09a_re + x13a_re;
				out[7 * ospan + ll + 1] = x09a_im + x13a_im;
				out[9 * ospan + ll] = x09a_re - x13a_re;
				out[9 * ospan + ll + 1] = x09a_im - x13a_im;
				float x11b_re = s4 * x11c_re;
				float x10a_re = x10b_re + x11b_re;
				float x11a_re = x10b_re - x11b_re;
				float x11b_im = s4 * x11c_im;
				float x10a_im = x10b_im + x11b_im;
				float x11a_im = x10b_im - x11b_im;
				float x15b_im = s4 * x15c_im;
				float x14a_re = x14b_re + x15b_im;
				float x15a_re = x14b_re - x15b_im;
				float x15b_re = s4 * x15c_re;
				float x14a_im = x14b_im - x15b_re;
				float x15a_im = x14b_im + x15b_re;
				out[3 * ospan + ll] = x10a_re + x14a_re;
				out[3 * ospan + ll + 1] = x10a_im + x14a_im;
				out[13 * ospan + ll] = x10a_re - x14a_re;
				out[13 * ospan + ll + 1] = x10a_im - x14a_im;
				out[5 * ospan + ll] = x11a_re - x15a_re;
				out[5 * ospan + ll + 1] = x11a_im - x15a_im;
				out[11 * ospan + ll] = x11a_re + x15a_re;
				out[11 * ospan + ll + 1] = x11a_im + x15a_im;
			}
			break;
		}
	}


/**
 * Fast Fourier transform operator. The pass below works on float arrays that hold complex values
 * as interleaved re, im pairs, so complex index k sits at floats 2k and 2k + 1.
 */
	// Radix-32 butterfly pass over interleaved complex data (re, im pairs).
	// dirflag 8 applies the twiddle factors conjugated; any other value applies them as stored.
	void radixpass_32(float[] in, float[] out, float[] twids, int size, int la, int dirflag)
	{
		final int RADIXSIZE = 32;

		final float s1 = 0.70710677F;
		final float s2 = 1.4142135F;
		final float s3 = 0.9238795F;
		final float s4 = 0.38268343F;
		final float s5 = 1.847759F;
		final float s6 = 0.76536685F;
		final float s7 = 0.98078525F;
		final float s8 = 0.19509032F;
		final float s9 = 0.8314696F;
		final float s10 = 0.55557024F;

		if (size < RADIXSIZE || la < 1)
			return;

		int kk, ll, istep;
		int ospan, ispan, mm;
		float o00_re, o00_im, o01_re, o01_im, o02_re, o02_im, o03_re, o03_im, o04_re, o04_im, o05_re, o05_im, o06_re, o06_im, o07_re, o07_im, o08_re, o08_im, o09_re, o09_im, o10_re, o10_im, o11_re, o11_im, o12_re, o12_im, o13_re, o13_im, o14_re, o14_im, o15_re, o15_im;
		float o16_re, o16_im, o17_re, o17_im, o18_re, o18_im, o19_re, o19_im, o20_re, o20_im, o21_re, o21_im, o22_re, o22_im, o23_re, o23_im, o24_re, o24_im, o25_re, o25_im, o26_re, o26_im, o27_re, o27_im, o28_re, o28_im, o29_re, o29_im, o30_re, o30_im;
		float t00_re, t00_im, t01_re, t01_im, t02_re, t02_im, t03_re, t03_im, t04_re, t04_im, t05_re, t05_im, t06_re, t06_im, t07_re, t07_im, t08_re, t08_im, t09_re, t09_im, t10_re, t10_im, t11_re, t11_im, t12_re, t12_im, t13_re, t13_im, t14_re, t14_im, t15_re, t15_im;
		float t16_re, t16_im, t17_re, t17_im, t18_re, t18_im, t19_re, t19_im, t20_re, t20_im, t21_re, t21_im, t22_re, t22_im, t23_re, t23_im, t24_re, t24_im, t25_re, t25_im, t26_re, t26_im, t27_re, t27_im, t28_re, t28_im, t29_re, t29_im, t30_re, t30_im, t31_re, t31_im;
		float x00z_re, x00z_im, x01z_re, x01z_im, x02z_re, x02z_im, x03z_re, x03z_im, x04z_re, x04z_im, x05z_re, x05z_im, x06z_re, x06z_im, x07z_re, x07z_im, x08z_re, x08z_im, x09z_re, x09z_im, x10z_re, x10z_im, x11z_re, x11z_im, x12z_re, x12z_im, x13z_re, x13z_im, x14z_re, x14z_im, x15z_re, x15z_im;
		float x16z_re, x16z_im, x17z_re, x17z_im, x18z_re, x18z_im, x19z_re, x19z_im, x20z_re, x20z_im, x21z_re, x21z_im, x22z_re, x22z_im, x23z_re, x23z_im, x24z_re, x24z_im, x25z_re, x25z_im, x26z_re, x26z_im, x27z_re, x27z_im, x28z_re, x28z_im, x29z_re, x29z_im, x30z_re, x30z_im, x31z_re, x31z_im;
		float x00c_re, x08c_re, x00c_im, x08c_im, x02c_re, x10e_re, x02c_im, x10e_im, x04c_re, x12c_re, x04c_im, x12c_im, x06c_re, x14e_re, x06c_im, x14e_im;
		float x00b_re, x04b_re, x02b_re, x06b_re, x00a_re, x02a_re, x00b_im, x04b_im, x02b_im, x06b_im, x00a_im, x02a_im;
		float x01c_re, x09f_re, x01c_im, x09f_im, x03c_re, x11f_re, x03c_im, x11f_im, x05e_re, x13e_re, x05e_im, x13e_im, x07e_re, x15f_re, x07e_im, x15f_im;
		float x01b_re, x05d_re, x03b_re, x07d_re, x01a_re, x03a_re, x01b_im, x05d_im, x03b_im, x07d_im, x01a_im, x03a_im;
		float x07c_re, x05c_re, x05b_re, x04a_re, x05a_re, x07b_re, x06a_im, x07a_im, x07c_im, x05c_im, x05b_im, x04a_im, x05a_im, x07b_im, x06a_re, x07a_re;
		float x09e_re, x15e_re, x09e_im, x15e_im, x11e_re, x13d_re, x15d_re, x13c_re, x15c_re, x11e_im, x13d_im, x15d_im, x13c_im, x15c_im;
		float x14d_re, x10d_re, x10c_re, x08b_re, x10b_re, x14c_re, x14d_im, x10d_im, x10c_im, x08b_im, x10b_im, x14c_im;
		float x12b_im, x14b_im, x12b_re, x14b_re;
		float x09d_re, x11d_re, x09c_re, x11c_re, x09b_re, x08a_re, x09a_re, x09d_im, x11d_im, x09c_im, x11c_im, x09b_im, x08a_im, x09a_im;
		float x13b_im, x12a_re, x13a_re, x13b_re, x12a_im, x13a_im;
		float x11b_re, x10a_re, x11a_re, x11b_im, x10a_im, x11a_im, x15b_im, x14a_re, x15a_re, x15b_re, x14a_im, x15a_im;
		float x17g_re, x31g_re, x17g_im, x31g_im, x21g_re, x27g_re, x21g_im, x27g_im, x23g_re, x25g_re, x23g_im, x25g_im;
		float x17f_re, x21f_re, x17e_re, x21e_re, x17f_im, x21f_im, x17e_im, x21e_im;
		float x18f_re, x30f_re, x18f_im, x30f_im, x22f_re, x26f_re, x22f_im, x26f_im;
		float x18e_re, x22e_re, x18d_re, x22d_re, x18e_im, x22e_im, x18d_im, x22d_im;
		float x19g_im, x29g_im, x19g_re, x29g_re;
		float x19f_re, x23f_re, x19e_re, x23e_re, x19f_im, x23f_im, x19e_im, x23e_im;
		float x17d_re, x19d_re, x17c_re, x19c_re, x17d_im, x19d_im, x17c_im, x19c_im;
		float x21d_re, x23d_re, x21c_re, x23c_re, x21d_im, x23d_im, x21c_im, x23c_im;
		float x25f_re, x29f_re, x25e_re, x29e_re, x25f_im, x29f_im, x25e_im, x29e_im;
		float x26e_re, x30e_re, x26d_re, x30d_re, x26e_im, x30e_im, x26d_im, x30d_im;
		float x27f_re, x31f_re, x27e_re, x31e_re, x27f_im, x31f_im, x27e_im, x31e_im;
		float x25d_re, x27d_re, x27c_re, x25c_re, x25d_im, x27d_im, x27c_im, x25c_im;
		float x29d_re, x31d_re, x29c_re, x31c_re, x29d_im, x31d_im, x29c_im, x31c_im;
		float x20e_re, x28e_re, x20e_im, x28e_im;
		float x28d_im, x24c_re, x28c_re, x26c_im, x24b_re, x26b_re, x25b_im, x24a_re, x25a_re;
		float x28d_re, x24c_im, x28c_im, x26c_re, x24b_im, x26b_im, x25b_re, x24a_im, x25a_im;
		float x20d_re, x20c_re, x16c_re, x18c_re, x16b_re, x18b_re, x17b_re, x16a_re, x17a_re;
		float x20d_im, x20c_im, x16c_im, x18c_im, x16b_im, x18b_im, x17b_im, x16a_im, x17a_im;
		float x27b_im, x26a_re, x27a_re, x27b_re, x26a_im, x27a_im;
		float x19b_re, x18a_re, x19a_re, x19b_im, x18a_im, x19a_im;
		float x30c_im, x28b_re, x30b_re, x29b_im, x28a_re, x29a_re;
		float x30c_re, x28b_im, x30b_im, x29b_re, x28a_im, x29a_im;
		float x22c_re, x20b_re, x22b_re, x21b_re, x20a_re, x21a_re;
		float x22c_im, x20b_im, x22b_im, x21b_im, x20a_im, x21a_im;
		float x23b_re, x22a_re, x23a_re, x23b_im, x22a_im, x23a_im;
		float x31b_im, x30a_re, x31a_re, x31b_re, x31a_im, x30a_im;

		ospan = 2 * size / RADIXSIZE;
		ispan = la;
		mm = ospan / ispan;

		switch (dirflag)
		{
		case FFT_FLAGS_FORWARD:
			if (ispan != ospan / 2)
			{ // several groups, each with its own twiddle factors
				for (kk = 0; kk < mm; kk += 2)
				{
					o00_re = twids[1 * kk * ispan];
					o00_im = twids[1 * kk * ispan + 1];
					o01_re = twids[2 * kk * ispan];
					o01_im = twids[2 * kk * ispan + 1];
					o02_re = twids[3 * kk * ispan];
					o02_im = twids[3 * kk * ispan + 1];
					o03_re = twids[4 * kk * ispan];
					o03_im = twids[4 * kk * ispan + 1];
					o04_re = twids[5 * kk * ispan];
					o04_im = twids[5 * kk * ispan + 1];
					o05_re = twids[6 * kk * ispan];
					o05_im = twids[6 * kk * ispan + 1];
					o06_re = twids[7 * kk * ispan];
					o06_im = twids[7 * kk * ispan + 1];
					o07_re = twids[8 * kk * ispan];
					o07_im = twids[8 * kk * ispan + 1];
					o08_re = twids[9 * kk * ispan];
					o08_im = twids[9 * kk * ispan + 1];
					o09_re = twids[10 * kk * ispan];
					o09_im = twids[10 * kk * ispan + 1];
					o10_re = twids[11 * kk * ispan];
					o10_im = twids[11 * kk * ispan + 1];
					o11_re = twids[12 * kk * ispan];
					o11_im = twids[12 * kk * ispan + 1];
					o12_re = twids[13 * kk * ispan];
					o12_im = twids[13 * kk * ispan + 1];
					o13_re = twids[14 * kk * ispan];
					o13_im = twids[14 * kk * ispan + 1];
					o14_re = twids[15 * kk * ispan];
					o14_im = twids[15 * kk * ispan + 1];
					o15_re = twids[16 * kk * ispan];
					o15_im = twids[16 * kk * ispan + 1];
					o16_re = twids[17 * kk * ispan];
					o16_im = twids[17 * kk * ispan + 1];
					o17_re = twids[18 * kk * ispan];
					o17_im = twids[18 * kk * ispan + 1];
					o18_re = twids[19 * kk * ispan];
					o18_im = twids[19 * kk * ispan + 1];
					o19_re = twids[20 * kk * ispan];
					o19_im = twids[20 * kk * ispan + 1];
					o20_re = twids[21 * kk * ispan];
					o20_im = twids[21 * kk * ispan + 1];
					o21_re = twids[22 * kk * ispan];
					o21_im = twids[22 * kk * ispan + 1];
					o22_re = twids[23 * kk * ispan];
					o22_im = twids[23 * kk * ispan + 1];
					o23_re = twids[24 * kk * ispan];
					o23_im = twids[24 * kk * ispan + 1];
					o24_re = twids[25 * kk * ispan];
					o24_im = twids[25 * kk * ispan + 1];
					o25_re = twids[26 * kk * ispan];
					o25_im = twids[26 * kk * ispan + 1];
					o26_re = twids[27 * kk * ispan];
					o26_im = twids[27 * kk * ispan + 1];
					o27_re = twids[28 * kk * ispan];
					o27_im = twids[28 * kk * ispan + 1];
					o28_re = twids[29 * kk * ispan];
					o28_im = twids[29 * kk * ispan + 1];
					o29_re = twids[30 * kk * ispan];
					o29_im = twids[30 * kk * ispan + 1];
					o30_re = twids[31 * kk * ispan];
					o30_im = twids[31 * kk * ispan + 1];

					istep = kk * RADIXSIZE;

					for (ll = 0; ll < ispan * 2; ll += 2)
					{
						t00_re = in[ispan * (istep + 0) + ll];
						t00_im = in[ispan * (istep + 0) + ll + 1];
						t01_re = o00_re * in[ispan * (istep + 2) + ll] + o00_im * in[ispan * (istep + 2) + ll + 1];
						t01_im = o00_re * in[ispan * (istep + 2) + ll + 1] - o00_im * in[ispan * (istep + 2) + ll];
						t02_re = o01_re * in[ispan * (istep + 4) + ll] + o01_im * in[ispan * (istep + 4) + ll + 1];
						t02_im = o01_re * in[ispan * (istep + 4) + ll + 1] - o01_im * in[ispan * (istep + 4) + ll];
						t03_re = o02_re * in[ispan * (istep + 6) + ll] + o02_im * in[ispan * (istep + 6) + ll + 1];
						t03_im = o02_re * in[ispan * (istep + 6) + ll + 1] - o02_im * in[ispan * (istep + 6) + ll];
						t04_re = o03_re * in[ispan * (istep + 8) + ll] + o03_im * in[ispan * (istep + 8) + ll + 1];
						t04_im = o03_re * in[ispan * (istep + 8) + ll + 1] - o03_im * in[ispan * (istep + 8) + ll];
						t05_re = o04_re * in[ispan * (istep + 10) + ll] + o04_im * in[ispan * (istep + 10) + ll + 1];
						t05_im = o04_re * in[ispan * (istep + 10) + ll + 1] - o04_im * in[ispan * (istep + 10) + ll];
						t06_re = o05_re * in[ispan * (istep + 12) + ll] + o05_im * in[ispan * (istep + 12) + ll + 1];
						t06_im = o05_re * in[ispan * (istep + 12) + ll + 1] - o05_im * in[ispan * (istep + 12) + ll];
						t07_re = o06_re * in[ispan * (istep + 14) + ll] + o06_im * in[ispan * (istep + 14) + ll + 1];
						t07_im = o06_re * in[ispan * (istep + 14) + ll + 1] - o06_im * in[ispan * (istep + 14) + ll];
						t08_re = o07_re * in[ispan * (istep + 16) + ll] + o07_im * in[ispan * (istep + 16) + ll + 1];
						t08_im = o07_re * in[ispan * (istep + 16) + ll + 1] - o07_im * in[ispan * (istep + 16) + ll];
						t09_re = o08_re * in[ispan * (istep + 18) + ll] + o08_im * in[ispan * (istep + 18) + ll + 1];
						t09_im = o08_re * in[ispan * (istep + 18) + ll + 1] - o08_im * in[ispan * (istep + 18) + ll];
						t10_re = o09_re * in[ispan * (istep + 20) + ll] + o09_im * in[ispan * (istep + 20) + ll + 1];
						t10_im = o09_re * in[ispan * (istep + 20) + ll + 1] - o09_im * in[ispan * (istep + 20) + ll];
						t11_re = o10_re * in[ispan * (istep + 22) + ll] + o10_im * in[ispan * (istep + 22) + ll + 1];
						t11_im = o10_re * in[ispan * (istep + 22) + ll + 1] - o10_im * in[ispan * (istep + 22) + ll];
						t12_re = o11_re * in[ispan * (istep + 24) + ll] + o11_im * in[ispan * (istep + 24) + ll + 1];
						t12_im = o11_re * in[ispan * (istep + 24) + ll + 1] - o11_im * in[ispan * (istep + 24) + ll];
						t13_re = o12_re * in[ispan * (istep + 26) + ll] + o12_im * in[ispan * (istep + 26) + ll + 1];
						t13_im = o12_re * in[ispan * (istep + 26) + ll + 1] - o12_im * in[ispan * (istep + 26) + ll];
						t14_re = o13_re * in[ispan * (istep + 28) + ll] + o13_im * in[ispan * (istep + 28) + ll + 1];
						t14_im = o13_re * in[ispan * (istep + 28) + ll + 1] - o13_im * in[ispan * (istep + 28) + ll];
						t15_re = o14_re * in[ispan * (istep + 30) + ll] + o14_im * in[ispan * (istep + 30) + ll + 1];
						t15_im = o14_re * in[ispan * (istep + 30) + ll + 1] - o14_im * in[ispan * (istep + 30) + ll];
						t16_re = o15_re * in[ispan * (istep + 32) + ll] + o15_im * in[ispan * (istep + 32) + ll + 1];
						t16_im = o15_re * in[ispan * (istep + 32) + ll + 1] - o15_im * in[ispan * (istep + 32) + ll];
						t17_re = o16_re * in[ispan * (istep + 34) + ll] + o16_im * in[ispan * (istep + 34) + ll + 1];
						t17_im = o16_re * in[ispan * (istep + 34) + ll + 1] - o16_im * in[ispan * (istep + 34) + ll];
						t18_re = o17_re * in[ispan * (istep + 36) + ll] + o17_im * in[ispan * (istep + 36) + ll + 1];
						t18_im = o17_re * in[ispan * (istep + 36) + ll + 1] - o17_im * in[ispan * (istep + 36) + ll];
						t19_re = o18_re * in[ispan * (istep + 38) + ll] + o18_im * in[ispan * (istep + 38) + ll + 1];
						t19_im = o18_re * in[ispan * (istep + 38) + ll + 1] - o18_im * in[ispan * (istep + 38) + ll];
						t20_re = o19_re * in[ispan * (istep + 40) + ll] + o19_im * in[ispan * (istep + 40) + ll + 1];
						t20_im = o19_re * in[ispan * (istep + 40) + ll + 1] - o19_im * in[ispan * (istep + 40) + ll];
						t21_re = o20_re * in[ispan * (istep + 42) + ll] + o20_im * in[ispan * (istep + 42) + ll + 1];
						t21_im = o20_re * in[ispan * (istep + 42) + ll + 1] - o20_im * in[ispan * (istep + 42) + ll];
						t22_re = o21_re * in[ispan * (istep + 44) + ll] + o21_im * in[ispan * (istep + 44) + ll + 1];
						t22_im = o21_re * in[ispan * (istep + 44) + ll + 1] - o21_im * in[ispan * (istep + 44) + ll];
						t23_re = o22_re * in[ispan * (istep + 46) + ll] + o22_im * in[ispan * (istep + 46) + ll + 1];
						t23_im = o22_re * in[ispan * (istep + 46) + ll + 1] - o22_im * in[ispan * (istep + 46) + ll];
						t24_re = o23_re * in[ispan * (istep + 48) + ll] + o23_im * in[ispan * (istep + 48) + ll + 1];
						t24_im = o23_re * in[ispan * (istep + 48) + ll + 1] - o23_im * in[ispan * (istep + 48) + ll];
						t25_re = o24_re * in[ispan * (istep + 50) + ll] + o24_im * in[ispan * (istep + 50) + ll + 1];
						t25_im = o24_re * in[ispan * (istep + 50) + ll + 1] - o24_im * in[ispan * (istep + 50) + ll];
						t26_re = o25_re * in[ispan * (istep + 52) + ll] + o25_im * in[ispan * (istep + 52) + ll + 1];
						t26_im = o25_re * in[ispan * (istep + 52) + ll + 1] - o25_im * in[ispan * (istep + 52) + ll];
						t27_re = o26_re * in[ispan * (istep + 54) + ll] + o26_im * in[ispan * (istep + 54) + ll + 1];
						t27_im = o26_re * in[ispan * (istep + 54) + ll + 1] - o26_im * in[ispan * (istep + 54) + ll];
						t28_re = o27_re * in[ispan * (istep + 56) + ll] + o27_im * in[ispan * (istep + 56) + ll + 1];
						t28_im = o27_re * in[ispan * (istep + 56) + ll + 1] - o27_im * in[ispan * (istep + 56) + ll];
						t29_re = o28_re * in[ispan * (istep + 58) + ll] + o28_im * in[ispan * (istep + 58) + ll + 1];
						t29_im = o28_re * in[ispan * (istep + 58) + ll + 1] - o28_im * in[ispan * (istep + 58) + ll];
						t30_re = o29_re * in[ispan * (istep + 60) + ll] + o29_im * in[ispan * (istep + 60) + ll + 1];
						t30_im = o29_re * in[ispan * (istep + 60) + ll + 1] - o29_im * in[ispan * (istep + 60) + ll];
						t31_re = o30_re * in[ispan * (istep + 62) + ll] + o30_im * in[ispan * (istep + 62) + ll + 1];
						t31_im = o30_re * in[ispan * (istep + 62) + ll + 1] - o30_im * in[ispan * (istep + 62) + ll];

						x00z_re = t00_re + t16_re;
						x16z_re = t00_re - t16_re;
						x00z_im = t00_im + t16_im;
						x16z_im = t00_im - t16_im;
						x01z_re = t01_re + t17_re;
						x17z_re = t01_re - t17_re;
						x01z_im = t01_im + t17_im;
						x17z_im = t01_im - t17_im;
						x02z_re = t02_re + t18_re;
						x18z_re = t02_re - t18_re;
						x02z_im = t02_im + t18_im;
						x18z_im = t02_im - t18_im;
						x03z_re = t03_re + t19_re;
						x19z_re = t03_re - t19_re;
						x03z_im = t03_im + t19_im;
						x19z_im = t03_im - t19_im;
						x04z_re = t04_re + t20_re;
						x20z_re = t04_re - t20_re;
						x04z_im = t04_im + t20_im;
						x20z_im = t04_im - t20_im;
						x05z_re = t05_re + t21_re;
						x21z_re = t05_re - t21_re;
						x05z_im = t05_im + t21_im;
						x21z_im = t05_im - t21_im;
						x06z_re = t06_re + t22_re;
						x22z_re = t06_re - t22_re;
						x06z_im = t06_im + t22_im;
						x22z_im = t06_im - t22_im;
						x07z_re = t07_re + t23_re;
						x23z_re = t07_re - t23_re;
						x07z_im = t07_im + t23_im;
						x23z_im = t07_im - t23_im;
						x08z_re = t08_re + t24_re;
						x24z_re = t08_re - t24_re;
						x08z_im = t08_im + t24_im;
						x24z_im = t08_im - t24_im;
						x09z_re = t09_re + t25_re;
						x25z_re = t09_re - t25_re;
						x09z_im = t09_im + t25_im;
						x25z_im = t09_im - t25_im;
						x10z_re = t10_re + t26_re;
						x26z_re = t10_re - t26_re;
						x10z_im = t10_im + t26_im;
						x26z_im = t10_im - t26_im;
						x11z_re = t11_re + t27_re;
						x27z_re = t11_re - t27_re;
						x11z_im = t11_im + t27_im;
						x27z_im = t11_im - t27_im;
						x12z_re = t12_re + t28_re;
						x28z_re = t12_re - t28_re;
						x12z_im = t12_im + t28_im;
						x28z_im = t12_im - t28_im;
						x13z_re = t13_re + t29_re;
						x29z_re = t13_re - t29_re;
						x13z_im = t13_im + t29_im;
						x29z_im = t13_im - t29_im;
						x14z_re = t14_re + t30_re;
						x30z_re = t14_re - t30_re;
						x14z_im = t14_im + t30_im;
						x30z_im = t14_im - t30_im;
						x15z_re = t15_re + t31_re;
						x31z_re = t15_re - t31_re;
						x15z_im = t15_im + t31_im;
						x31z_im = t15_im - t31_im;

						x00c_re = x00z_re + x08z_re;
						x08c_re = x00z_re - x08z_re;
						x00c_im = x00z_im + x08z_im;
						x08c_im = x00z_im - x08z_im;
						x02c_re = x02z_re + x10z_re;
						x10e_re = x02z_re - x10z_re;
						x02c_im = x02z_im + x10z_im;
						x10e_im = x02z_im - x10z_im;
						x04c_re = x04z_re + x12z_re;
						x12c_re = x04z_re - x12z_re;
						x04c_im = x04z_im + x12z_im;
						x12c_im = x04z_im - x12z_im;
						x06c_re = x06z_re + x14z_re;
						x14e_re = x06z_re - x14z_re;
						x06c_im = x06z_im + x14z_im;
						x14e_im = x06z_im - x14z_im;
						x00b_re = x00c_re + x04c_re;
						x04b_re = x00c_re - x04c_re;
						x02b_re = x02c_re + x06c_re;
						x06b_re = x02c_re - x06c_re;
						x00a_re = x00b_re + x02b_re;
						x02a_re = x00b_re - x02b_re;
						x00b_im = x00c_im + x04c_im;
						x04b_im = x00c_im - x04c_im;
						x02b_im = x02c_im + x06c_im;
						x06b_im = x02c_im - x06c_im;
						x00a_im = x00b_im + x02b_im;
						x02a_im = x00b_im - x02b_im;
						x01c_re = x01z_re + x09z_re;
						x09f_re = x01z_re - x09z_re;
						x01c_im = x01z_im + x09z_im;
						x09f_im = x01z_im - x09z_im;
						x03c_re = x03z_re + x11z_re;
						x11f_re = x03z_re - x11z_re;
						x03c_im = x03z_im + x11z_im;
						x11f_im = x03z_im - x11z_im;
						x05e_re = x05z_re + x13z_re;
						x13e_re = x05z_re - x13z_re;
						x05e_im = x05z_im + x13z_im;
						x13e_im = x05z_im - x13z_im;
						x07e_re = x07z_re + x15z_re;
						x15f_re = x07z_re - x15z_re;
						x07e_im = x07z_im + x15z_im;
						x15f_im = x07z_im - x15z_im;
						x01b_re = x01c_re + x05e_re;
						x05d_re = x01c_re - x05e_re;
						x03b_re = x03c_re + x07e_re;
						x07d_re = x03c_re - x07e_re;
						x01a_re = x01b_re + x03b_re;
						x03a_re = x01b_re - x03b_re;
						x01b_im = x01c_im + x05e_im;
						x05d_im = x01c_im - x05e_im;
						x03b_im = x03c_im + x07e_im;
						x07d_im = x03c_im - x07e_im;
						x01a_im = x01b_im + x03b_im;
						x03a_im = x01b_im - x03b_im;

						out[kk * ispan + 0 * ospan + ll] = x00a_re + x01a_re;
						out[kk * ispan + 0 * ospan + ll + 1] = x00a_im + x01a_im;
						out[kk * ispan + 16 * ospan + ll] = x00a_re - x01a_re;
						out[kk * ispan + 16 * ospan + ll + 1] = x00a_im - x01a_im;
						out[kk * ispan + 8 * ospan + ll] = x02a_re + x03a_im;
						out[kk * ispan + 8 * ospan + ll + 1] = x02a_im - x03a_re;
						out[kk * ispan + 24 * ospan + ll] = x02a_re - x03a_im;
						out[kk * ispan + 24 * ospan + ll + 1] = x02a_im + x03a_re;

						x07c_re = x05d_re + x07d_re;
						x05c_re = x05d_re - x07d_re;
						x05b_re = s1 * x05c_re;
						x04a_re = x04b_re + x05b_re;
						x05a_re = x04b_re - x05b_re;
						x07b_re = s1 * x07c_re;
						x06a_im = x06b_re + x07b_re;
						x07a_im = x06b_re - x07b_re;
						x07c_im = x05d_im + x07d_im;
						x05c_im = x05d_im - x07d_im;
						x05b_im = s1 * x05c_im;
						x04a_im = x04b_im + x05b_im;
						x05a_im = x04b_im - x05b_im;
						x07b_im = s1 * x07c_im;
						x06a_re = x06b_im + x07b_im;
						x07a_re = x06b_im - x07b_im;

						out[kk * ispan + 4 * ospan + ll] = x04a_re + x06a_re;
						out[kk * ispan + 4 * ospan + ll + 1] = x04a_im - x06a_im;
						out[kk * ispan + 28 * ospan + ll] = x04a_re - x06a_re;
						out[kk * ispan + 28 * ospan + ll + 1] = x04a_im + x06a_im;
						out[kk * ispan + 12 * ospan + ll] = x05a_re - x07a_re;
						out[kk * ispan + 12 * ospan + ll + 1] = x05a_im + x07a_im;
						out[kk * ispan + 20 * ospan + ll] = x05a_re + x07a_re;
						out[kk * ispan + 20 * ospan + ll + 1] = x05a_im - x07a_im;

						x09e_re = x09f_re - x15f_re;
						x15e_re = x09f_re + x15f_re;
						x09e_im = x09f_im - x15f_im;
						x15e_im = x09f_im + x15f_im;
						x11e_re = x11f_re - x13e_re;
						x13d_re = x11f_re + x13e_re;
						x13d_re -= x15e_re;
						x15d_re = s2 * x15e_re;
						x13c_re = x13d_re + x15d_re;
						x15c_re = x13d_re - x15d_re;
						x11e_im = x11f_im - x13e_im;
						x13d_im = x11f_im + x13e_im;
						x13d_im -= x15e_im;
						x15d_im = s2 * x15e_im;
						x13c_im = x13d_im + x15d_im;
						x15c_im = x13d_im - x15d_im;
						x14d_re = x10e_re + x14e_re;
						x10d_re = x10e_re - x14e_re;
						x10c_re = s1 * x10d_re;
						x08b_re = x08c_re + x10c_re;
						x10b_re = x08c_re - x10c_re;
						x14c_re = s1 * x14d_re;
						x14d_im = x10e_im + x14e_im;
						x10d_im = x10e_im - x14e_im;
						x10c_im = s1 * x10d_im;
						x08b_im = x08c_im + x10c_im;
						x10b_im = x08c_im - x10c_im;
						x14c_im = s1 * x14d_im;
						x12b_im = -x12c_re - x14c_re;
						x14b_im = -x12c_re + x14c_re;
						x12b_re = x12c_im + x14c_im;
						x14b_re = x12c_im - x14c_im;
						x09d_re = x09e_re - x11e_re;
						x11d_re = s2 * x11e_re;
						x09c_re = x09d_re + x11d_re;
						x11c_re = x09d_re - x11d_re;
						x09b_re = s3 * x09c_re;
						x08a_re = x08b_re + x09b_re;
						x09a_re = x08b_re - x09b_re;
						x09d_im = x09e_im - x11e_im;
						x11d_im = s2 * x11e_im;
						x09c_im = x09d_im + x11d_im;
						x11c_im = x09d_im - x11d_im;
						x09b_im = s3 * x09c_im;
						x08a_im = x08b_im + x09b_im;
						x09a_im = x08b_im - x09b_im;
						x13b_im = s3 * x13c_im;
						x12a_re = x12b_re + x13b_im;
						x13a_re = x12b_re - x13b_im;
						x13b_re = s3 * x13c_re;
						x12a_im = x12b_im - x13b_re;
						x13a_im = x12b_im + x13b_re;

						out[kk * ispan + 2 * ospan + ll] = x08a_re + x12a_re;
						out[kk * ispan + 2 * ospan + ll + 1] = x08a_im + x12a_im;
						out[kk * ispan + 30 * ospan + ll] = x08a_re - x12a_re;
						out[kk * ispan + 30 * ospan + ll + 1] = x08a_im - x12a_im;
						out[kk * ispan + 14 * ospan + ll] = x09a_re - x13a_re;
						out[kk * ispan + 14 * ospan + ll + 1] = x09a_im - x13a_im;
						out[kk * ispan + 18 * ospan + ll] = x09a_re + x13a_re;
						out[kk * ispan + 18 * ospan + ll + 1] = x09a_im + x13a_im;

						x11b_re = s4 * x11c_re;
						x10a_re = x10b_re + x11b_re;
						x11a_re = x10b_re - x11b_re;
						x11b_im = s4 * x11c_im;
						x10a_im = x10b_im + x11b_im;
						x11a_im = x10b_im - x11b_im;
						x15b_im = s4 * x15c_im;
						x14a_re = x14b_re + x15b_im;
						x15a_re = x14b_re - x15b_im;
						x15b_re = s4 * x15c_re;
						x14a_im = x14b_im - x15b_re;
						x15a_im = x14b_im + x15b_re;

						out[kk * ispan + 6 * ospan + ll] = x10a_re - x14a_re;
						out[kk * ispan + 6 * ospan + ll + 1] = x10a_im - x14a_im;
						out[kk * ispan + 26 * ospan + ll] = x10a_re + x14a_re;
						out[kk * ispan + 26 * ospan + ll + 1] = x10a_im + x14a_im;
						out[kk * ispan + 10 * ospan + ll] = x11a_re + x15a_re;
						out[kk * ispan + 10 * ospan + ll + 1] = x11a_im + x15a_im;
						out[kk * ispan + 22 * ospan + ll] = x11a_re - x15a_re;
						out[kk * ispan + 22 * ospan + ll + 1] = x11a_im - x15a_im;

						x17g_re = x17z_re - x31z_re;
						x31g_re = x17z_re + x31z_re;
						x17g_im = x17z_im - x31z_im;
						x31g_im = x17z_im + x31z_im;
						x21g_re = x21z_re - x27z_re;
						x27g_re = x21z_re + x27z_re;
						x21g_im = x21z_im - x27z_im;
						x27g_im = x21z_im + x27z_im;
						x23g_re = x23z_re - x25z_re;
						x25g_re = x23z_re + x25z_re;
						x23g_im = x23z_im - x25z_im;
						x25g_im = x23z_im + x25z_im;
						x17f_re = x17g_re - x23g_re;
						x21f_re = s2 * x21g_re;
						x17e_re = x17f_re + x21f_re;
						x21e_re = x17f_re - x21f_re;
						x17f_im = x17g_im - x23g_im;
						x21f_im = s2 * x21g_im;
						x17e_im = x17f_im + x21f_im;
						x21e_im = x17f_im - x21f_im;
						x18f_re = x18z_re - x30z_re;
						x30f_re = x18z_re + x30z_re;
						x18f_im = x18z_im - x30z_im;
						x30f_im = x18z_im + x30z_im;
						x22f_re = x22z_re - x26z_re;
						x26f_re = x22z_re + x26z_re;
						x22f_im = x22z_im - x26z_im;
						x26f_im = x22z_im + x26z_im;
						x18e_re = x18f_re - x22f_re;
						x22e_re = s2 * x22f_re;
						x18d_re = x18e_re + x22e_re;
						x22d_re = x18e_re - x22e_re;
						x18e_im = x18f_im - x22f_im;
						x22e_im = s2 * x22f_im;
						x18d_im = x18e_im + x22e_im;
						x22d_im = x18e_im - x22e_im;
						x19g_im = x19z_im - x29z_im;
						x29g_im = x19z_im + x29z_im;
						x19g_re = x19z_re - x29z_re;
						x29g_re = x19z_re + x29z_re;
						x19f_re = x19g_re - x21g_re;
						x23f_re = s2 * x23g_re;
						x19e_re = x19f_re + x23f_re;
						x23e_re = x19f_re - x23f_re;
						x19f_im = x19g_im - x21g_im;
						x23f_im = s2 * x23g_im;
						x19e_im = x19f_im + x23f_im;
						x23e_im = x19f_im - x23f_im;
						x17d_re = x17e_re - x19e_re;
						x19d_re = s5 * x19e_re;
						x17c_re = x17d_re + x19d_re;
						x19c_re = x17d_re - x19d_re;
						x17d_im = x17e_im - x19e_im;
						x19d_im = s5 * x19e_im;
						x17c_im = x17d_im + x19d_im;
						x19c_im = x17d_im - x19d_im;
						x21d_re = x21e_re - x23e_re;
						x23d_re = s6 * x23e_re;
						x21c_re = x21d_re + x23d_re;
						x23c_re = x21d_re - x23d_re;
						x21d_im = x21e_im - x23e_im;
						x23d_im = s6 * x23e_im;
						x21c_im = x21d_im + x23d_im;
						x23c_im = x21d_im - x23d_im;
						x25f_re = x25g_re - x31g_re;
						x29f_re = s2 * x29g_re;
						x25e_re = x25f_re + x29f_re;
						x29e_re = x25f_re - x29f_re;
						x25f_im = x25g_im - x31g_im;
						x29f_im = s2 * x29g_im;
						x25e_im = x25f_im + x29f_im;
						x29e_im = x25f_im - x29f_im;
						x26e_re = x26f_re - x30f_re;
						x30e_re = s2 * x30f_re;
						x26d_re = x26e_re + x30e_re;
						x30d_re = x26e_re - x30e_re;
						x26e_im = x26f_im - x30f_im;
						x30e_im = s2 * x30f_im;
						x26d_im = x26e_im + x30e_im;
						x30d_im = x26e_im - x30e_im;
						x27f_re = x27g_re - x29g_re;
						x31f_re = s2 * x31g_re;
						x27e_re = x27f_re + x31f_re;
						x31e_re = x27f_re - x31f_re;
						x27f_im = x27g_im - x29g_im;
						x31f_im = s2 * x31g_im;
						x27e_im = x27f_im + x31f_im;
						x31e_im = x27f_im - x31f_im;
						x25d_re = x25e_re - x27e_re;
						x27d_re = s5 * x27e_re;
						x27c_re = x25d_re - x27d_re;
						x25c_re = x25d_re + x27d_re;
						x25d_im = x25e_im - x27e_im;
						x27d_im = s5 * x27e_im;
						x27c_im = x25d_im - x27d_im;
						x25c_im = x25d_im + x27d_im;
						x29d_re = x29e_re - x31e_re;
						x31d_re = s6 * x31e_re;
						x29c_re = x29d_re + x31d_re;
						x31c_re = x29d_re - x31d_re;
						x29d_im = x29e_im - x31e_im;
						x31d_im = s6 * x31e_im;
						x29c_im = x29d_im + x31d_im;
						x31c_im = x29d_im - x31d_im;
						x20e_re = x20z_re - x28z_re;
						x28e_re = x20z_re + x28z_re;
						x20e_im = x20z_im - x28z_im;
						x28e_im = x20z_im + x28z_im;
						x28d_im = s1 * x28e_im;
						x24c_re = x24z_im + x28d_im;
						x28c_re = x24z_im - x28d_im;
						x26c_im = s3 * x26d_im;
						x24b_re = x24c_re + x26c_im;
						x26b_re = x24c_re - x26c_im;
						x25b_im = s7 * x25c_im;
						x24a_re = x24b_re + x25b_im;
						x25a_re = x24b_re - x25b_im;
						x28d_re = s1 * x28e_re;
						x24c_im = x28d_re + x24z_re;
						x28c_im = x28d_re - x24z_re;
						x26c_re = s3 * x26d_re;
						x24b_im = x26c_re + x24c_im;
						x26b_im = x26c_re - x24c_im;
						x25b_re = s7 * x25c_re;
						x24a_im = x25b_re + x24b_im;
						x25a_im = x25b_re - x24b_im;
						x20d_re = s1 * x20e_re;
						x20c_re = x16z_re - x20d_re;
						x16c_re = x16z_re + x20d_re;
						x18c_re = s3 * x18d_re;
						x16b_re = x16c_re + x18c_re;
						x18b_re = x16c_re - x18c_re;
						x17b_re = s7 * x17c_re;
						x16a_re = x16b_re + x17b_re;
						x17a_re = x16b_re - x17b_re;
						x20d_im = s1 * x20e_im;
						x20c_im = x16z_im - x20d_im;
						x16c_im = x16z_im + x20d_im;
						x18c_im = s3 * x18d_im;
						x16b_im = x16c_im + x18c_im;
						x18b_im = x16c_im - x18c_im;
						x17b_im = s7 * x17c_im;
						x16a_im = x16b_im + x17b_im;
						x17a_im = x16b_im - x17b_im;

						out[kk * ispan + 1 * ospan + ll] = x16a_re + x24a_re;
						out[kk * ispan + 1 * ospan + ll + 1] = x16a_im - x24a_im;
						out[kk * ispan + 31 * ospan + ll] = x16a_re - x24a_re;
						out[kk * ispan + 31 * ospan + ll + 1] = x16a_im + x24a_im;
						out[kk * ispan + 15 * ospan + ll] = x17a_re - x25a_re;
						out[kk * ispan + 15 * ospan + ll + 1] = x17a_im - x25a_im;
						out[kk * ispan + 17 * ospan + ll] = x17a_re + x25a_re;
						out[kk * ispan + 17 * ospan + ll + 1] = x17a_im + x25a_im;

						x27b_im = s8 * x27c_im;
						x26a_re = x26b_re + x27b_im;
						x27a_re = x26b_re - x27b_im;
						x27b_re = s8 * x27c_re;
						x26a_im = x26b_im - x27b_re;
						x27a_im = x26b_im + x27b_re;
						x19b_re = s8 * x19c_re;
						x18a_re = x18b_re + x19b_re;
						x19a_re = x18b_re - x19b_re;
						x19b_im = s8 * x19c_im;
						x18a_im = x18b_im + x19b_im;
						x19a_im = x18b_im - x19b_im;

						out[kk * ispan + 7 * ospan + ll] = x18a_re - x26a_re;
						out[kk * ispan + 7 * ospan + ll + 1] = x18a_im - x26a_im;
						out[kk * ispan + 25 * ospan + ll] = x18a_re + x26a_re;
						out[kk * ispan + 25 * ospan + ll + 1] = x18a_im + x26a_im;
						out[kk * ispan + 9 * ospan + ll] = x19a_re + x27a_re;
						out[kk * ispan + 9 * ospan + ll + 1] = x19a_im + x27a_im;
						out[kk * ispan + 23 * ospan + ll] = x19a_re - x27a_re;
						out[kk * ispan + 23 * ospan + ll + 1] = x19a_im - x27a_im;

						x30c_im = s4 * x30d_im;
						x28b_re = x28c_re + x30c_im;
						x30b_re = x28c_re - x30c_im;
						x29b_im = s9 * x29c_im;
						x28a_re = x28b_re + x29b_im;
						x29a_re = x28b_re - x29b_im;
						x30c_re = s4 * x30d_re;
						x28b_im = x28c_im - x30c_re;
						x30b_im = x28c_im + x30c_re;
						x29b_re = s9 * x29c_re;
						x28a_im = x28b_im - x29b_re;
						x29a_im = x28b_im + x29b_re;
						x22c_re = s4 * x22d_re;
						x20b_re = x20c_re + x22c_re;
						x22b_re = x20c_re - x22c_re;
						x21b_re = s9 * x21c_re;
						x20a_re = x20b_re + x21b_re;
						x21a_re = x20b_re - x21b_re;
						x22c_im = s4 * x22d_im;
						x20b_im = x20c_im + x22c_im;
						x22b_im = x20c_im - x22c_im;
						x21b_im = s9 * x21c_im;
						x20a_im = x20b_im + x21b_im;
						x21a_im = x20b_im - x21b_im;

						out[kk * ispan + 3 * ospan + ll] = x20a_re - x28a_re;
						out[kk * ispan + 3 * ospan + ll + 1] = x20a_im - x28a_im;
						out[kk * ispan + 29 * ospan + ll] = x20a_re + x28a_re;
						out[kk * ispan + 29 * ospan + ll + 1] = x20a_im + x28a_im;
						out[kk * ispan + 13 * ospan + ll] = x21a_re + x29a_re;
						out[kk * ispan + 13 * ospan + ll + 1] = x21a_im + x29a_im;
						out[kk * ispan + 19 * ospan + ll] = x21a_re - x29a_re;
						out[kk * ispan + 19 * ospan + ll + 1] = x21a_im - x29a_im;

						x23b_re = s10 * x23c_re;
						x22a_re = x22b_re + x23b_re;
						x23a_re = x22b_re - x23b_re;
						x23b_im = s10 * x23c_im;
						x22a_im = x22b_im + x23b_im;
						x23a_im = x22b_im - x23b_im;
						x31b_im = s10 * x31c_im;
						x30a_re = x30b_re + x31b_im;
						x31a_re = x30b_re - x31b_im;
						x31b_re = s10 * x31c_re;
						x31a_im = x30b_im + x31b_re;
						x30a_im = x30b_im - x31b_re;

						out[kk * ispan + 5 * ospan + ll] = x22a_re + x30a_re;
						out[kk * ispan + 5 * ospan + ll + 1] = x22a_im + x30a_im;
						out[kk * ispan + 27 * ospan + ll] = x22a_re - x30a_re;
						out[kk * ispan + 27 * ospan + ll + 1] = x22a_im - x30a_im;
						out[kk * ispan + 11 * ospan + ll] = x23a_re - x31a_re;
						out[kk * ispan + 11 * ospan + ll + 1] = x23a_im - x31a_im;
						out[kk * ispan + 21 * ospan + ll] = x23a_re + x31a_re;
						out[kk * ispan + 21 * ospan + ll + 1] = x23a_im + x31a_im;
					}
				}
			}
			else
			{ // a single group (kk == 0), computed without twiddle factors
				for (ll = 0; ll < ispan * 2; ll += 2)
				{
					t00_re = in[0 * ispan + ll];
					t00_im = in[0 * ispan + ll + 1];
					t01_re = in[2 * ispan + ll];
					t01_im = in[2 * ispan + ll + 1];
					t02_re = in[4 * ispan + ll];
					t02_im = in[4 * ispan + ll + 1];
					t03_re = in[6 * ispan + ll];
					t03_im = in[6 * ispan + ll + 1];
					t04_re = in[8 * ispan + ll];
					t04_im = in[8 * ispan + ll + 1];
					t05_re = in[10 * ispan + ll];
					t05_im = in[10 * ispan + ll + 1];
					t06_re = in[12 * ispan + ll];
					t06_im = in[12 * ispan + ll + 1];
					t07_re = in[14 * ispan + ll];
					t07_im = in[14 * ispan + ll + 1];
					t08_re = in[16 * ispan + ll];
					t08_im = in[16 * ispan + ll + 1];
					t09_re = in[18 * ispan + ll];
					t09_im = in[18 * ispan + ll + 1];
					t10_re = in[20 * ispan + ll];
					t10_im = in[20 * ispan + ll + 1];
					t11_re = in[22 * ispan + ll];
					t11_im = in[22 * ispan + ll + 1];
					t12_re = in[24 * ispan + ll];
					t12_im = in[24 * ispan + ll + 1];
					t13_re = in[26 * ispan + ll];
					t13_im = in[26 * ispan + ll + 1];
					t14_re = in[28 * ispan + ll];
					t14_im = in[28 * ispan + ll + 1];
					t15_re = in[30 * ispan + ll];
					t15_im = in[30 * ispan + ll + 1];
					t16_re = in[32 * ispan + ll];
					t16_im = in[32 * ispan + ll + 1];
					t17_re = in[34 * ispan + ll];
					t17_im = in[34 * ispan + ll + 1];
					t18_re = in[36 * ispan + ll];
					t18_im = in[36 * ispan + ll + 1];
					t19_re = in[38 * ispan + ll];
					t19_im = in[38 * ispan + ll + 1];
					t20_re = in[40 * ispan + ll];
					t20_im = in[40 * ispan + ll + 1];
					t21_re = in[42 * ispan + ll];
					t21_im = in[42 * ispan + ll + 1];
					t22_re = in[44 * ispan + ll];
					t22_im = in[44 * ispan + ll + 1];
					t23_re = in[46 * ispan + ll];
					t23_im = in[46 * ispan + ll + 1];
					t24_re = in[48 * ispan + ll];
					t24_im = in[48 * ispan + ll + 1];
					t25_re = in[50 * ispan + ll];
					t25_im = in[50 * ispan + ll + 1];
					t26_re = in[52 * ispan + ll];
					t26_im = in[52 * ispan + ll + 1];
					t27_re = in[54 * ispan + ll];
					t27_im = in[54 * ispan + ll + 1];
					t28_re = in[56 * ispan + ll];
					t28_im = in[56 * ispan + ll + 1];
					t29_re = in[58 * ispan + ll];
					t29_im = in[58 * ispan + ll + 1];
					t30_re = in[60 * ispan + ll];
					t30_im = in[60 * ispan + ll + 1];
					t31_re = in[62 * ispan + ll];
					t31_im = in[62 * ispan + ll + 1];

					x00z_re = t00_re + t16_re;
					x16z_re = t00_re - t16_re;
					x00z_im = t00_im + t16_im;
					x16z_im = t00_im - t16_im;
					x01z_re = t01_re + t17_re;
					x17z_re = t01_re - t17_re;
					x01z_im = t01_im + t17_im;
					x17z_im = t01_im - t17_im;
					x02z_re = t02_re + t18_re;
					x18z_re = t02_re - t18_re;
					x02z_im = t02_im + t18_im;
					x18z_im = t02_im - t18_im;
					x03z_re = t03_re + t19_re;
					x19z_re = t03_re - t19_re;
					x03z_im = t03_im + t19_im;
					x19z_im = t03_im - t19_im;
					x04z_re = t04_re + t20_re;
					x20z_re = t04_re - t20_re;
					x04z_im = t04_im + t20_im;
					x20z_im = t04_im - t20_im;
					x05z_re = t05_re + t21_re;
					x21z_re = t05_re - t21_re;
					x05z_im = t05_im + t21_im;
					x21z_im = t05_im - t21_im;
					x06z_re = t06_re + t22_re;
					x22z_re = t06_re - t22_re;
					x06z_im = t06_im + t22_im;
					x22z_im = t06_im - t22_im;
					x07z_re = t07_re + t23_re;
					x23z_re = t07_re - t23_re;
					x07z_im = t07_im + t23_im;
					x23z_im = t07_im - t23_im;
					x08z_re = t08_re + t24_re;
					x24z_re = t08_re - t24_re;
					x08z_im = t08_im + t24_im;
					x24z_im = t08_im - t24_im;
					x09z_re = t09_re + t25_re;
					x25z_re = t09_re - t25_re;
					x09z_im = t09_im + t25_im;
					x25z_im = t09_im - t25_im;
					x10z_re = t10_re + t26_re;
					x26z_re = t10_re - t26_re;
					x10z_im = t10_im + t26_im;
					x26z_im = t10_im - t26_im;
					x11z_re = t11_re + t27_re;
					x27z_re = t11_re - t27_re;
					x11z_im = t11_im + t27_im;
					x27z_im = t11_im - t27_im;
					x12z_re = t12_re + t28_re;
					x28z_re = t12_re - t28_re;
					x12z_im = t12_im + t28_im;
					x28z_im = t12_im - t28_im;
					x13z_re = t13_re + t29_re;
					x29z_re = t13_re - t29_re;
					x13z_im = t13_im + t29_im;
					x29z_im = t13_im - t29_im;
					x14z_re = t14_re + t30_re;
					x30z_re = t14_re - t30_re;
					x14z_im = t14_im + t30_im;
					x30z_im = t14_im - t30_im;
					x15z_re = t15_re + t31_re;
					x31z_re = t15_re - t31_re;
					x15z_im = t15_im + t31_im;
					x31z_im = t15_im - t31_im;

					x00c_re = x00z_re + x08z_re;
					x08c_re = x00z_re - x08z_re;
					x00c_im = x00z_im + x08z_im;
					x08c_im = x00z_im - x08z_im;
					x02c_re = x02z_re + x10z_re;
					x10e_re = x02z_re - x10z_re;
					x02c_im = x02z_im + x10z_im;
					x10e_im = x02z_im - x10z_im;
					x04c_re = x04z_re + x12z_re;
					x12c_re = x04z_re - x12z_re;
					x04c_im = x04z_im + x12z_im;
					x12c_im = x04z_im - x12z_im;
					x06c_re = x06z_re + x14z_re;
					x14e_re = x06z_re - x14z_re;
					x06c_im = x06z_im + x14z_im;
					x14e_im = x06z_im - x14z_im;
					x00b_re = x00c_re + x04c_re;
					x04b_re = x00c_re - x04c_re;
					x02b_re = x02c_re + x06c_re;
					x06b_re = x02c_re - x06c_re;
					x00a_re = x00b_re + x02b_re;
					x02a_re = x00b_re - x02b_re;
					x00b_im = x00c_im + x04c_im;
					x04b_im = x00c_im - x04c_im;
					x02b_im = x02c_im + x06c_im;
					x06b_im = x02c_im - x06c_im;
					x00a_im = x00b_im + x02b_im;
					x02a_im = x00b_im - x02b_im;
					x01c_re = x01z_re + x09z_re;
					x09f_re = x01z_re - x09z_re;
					x01c_im = x01z_im + x09z_im;
					x09f_im = x01z_im - x09z_im;
					x03c_re = x03z_re + x11z_re;
					x11f_re = x03z_re - x11z_re;
					x03c_im = x03z_im + x11z_im;
					x11f_im = x03z_im - x11z_im;
					x05e_re = x05z_re + x13z_re;
					x13e_re = x05z_re - x13z_re;
					x05e_im = x05z_im + x13z_im;
					x13e_im = x05z_im - x13z_im;
					x07e_re = x07z_re + x15z_re;
					x15f_re = x07z_re - x15z_re;
					x07e_im = x07z_im + x15z_im;
					x15f_im = x07z_im - x15z_im;
					x01b_re = x01c_re + x05e_re;
					x05d_re = x01c_re - x05e_re;
					x03b_re = x03c_re + x07e_re;
					x07d_re = x03c_re - x07e_re;
					x01a_re = x01b_re + x03b_re;
					x03a_re = x01b_re - x03b_re;
					x01b_im = x01c_im + x05e_im;
					x05d_im = x01c_im - x05e_im;
					x03b_im = x03c_im + x07e_im;
					x07d_im = x03c_im - x07e_im;
					x01a_im = x01b_im + x03b_im;
					x03a_im = x01b_im - x03b_im;

					out[0 * ospan + ll] = x00a_re + x01a_re;
					out[0 * ospan + ll + 1] = x00a_im + x01a_im;
					out[16 * ospan + ll] = x00a_re - x01a_re;
					out[16 * ospan + ll + 1] = x00a_im - x01a_im;
					out[8 * ospan + ll] = x02a_re + x03a_im;
					out[8 * ospan + ll + 1] = x02a_im - x03a_re;
					out[24 * ospan + ll] = x02a_re - x03a_im;
					out[24 * ospan + ll + 1] = x02a_im + x03a_re;

					x07c_re = x05d_re + x07d_re;
					x05c_re = x05d_re - x07d_re;
					x05b_re = s1 * x05c_re;
					x04a_re = x04b_re + x05b_re;
					x05a_re = x04b_re - x05b_re;
					x07b_re = s1 * x07c_re;
					x06a_im = x06b_re + x07b_re;
					x07a_im = x06b_re - x07b_re;
					x07c_im = x05d_im + x07d_im;
					x05c_im = x05d_im - x07d_im;
					x05b_im = s1 * x05c_im;
					x04a_im = x04b_im + x05b_im;
					x05a_im = x04b_im - x05b_im;
					x07b_im = s1 * x07c_im;
					x06a_re = x06b_im + x07b_im;
					x07a_re = x06b_im - x07b_im;

					out[4 * ospan + ll] = x04a_re + x06a_re;
					out[4 * ospan + ll + 1] = x04a_im - x06a_im;
					out[28 * ospan + ll] = x04a_re - x06a_re;
					out[28 * ospan + ll + 1] = x04a_im + x06a_im;
					out[12 * ospan + ll] = x05a_re - x07a_re;
					out[12 * ospan + ll + 1] = x05a_im + x07a_im;
					out[20 * ospan + ll] = x05a_re + x07a_re;
					out[20 * ospan + ll + 1] = x05a_im - x07a_im;

					x09e_re = x09f_re - x15f_re;
					x15e_re = x09f_re + x15f_re;
					x09e_im = x09f_im - x15f_im;
					x15e_im = x09f_im + x15f_im;
					x11e_re = x11f_re - x13e_re;
					x13d_re = x11f_re + x13e_re;
					x13d_re -= x15e_re;
					x15d_re = s2 * x15e_re;
					x13c_re = x13d_re + x15d_re;
					x15c_re = x13d_re - x15d_re;
					x11e_im = x11f_im - x13e_im;
					x13d_im = x11f_im + x13e_im;
					x13d_im -= x15e_im;
					x15d_im = s2 * x15e_im;
					x13c_im = x13d_im + x15d_im;
					x15c_im = x13d_im - x15d_im;
					x14d_re = x10e_re + x14e_re;
					x10d_re = x10e_re - x14e_re;
					x10c_re = s1 * x10d_re;
					x08b_re = x08c_re + x10c_re;
					x10b_re = x08c_re - x10c_re;
					x14c_re = s1 * x14d_re;
					x14d_im = x10e_im + x14e_im;
					x10d_im = x10e_im - x14e_im;
					x10c_im = s1 * x10d_im;
					x08b_im = x08c_im + x10c_im;
					x10b_im = x08c_im - x10c_im;
					x14c_im = s1 * x14d_im;
					x12b_im = -x12c_re - x14c_re;
					x14b_im = -x12c_re + x14c_re;
					x12b_re = x12c_im + x14c_im;
					x14b_re = x12c_im - x14c_im;
					x09d_re = x09e_re - x11e_re;
					x11d_re = s2 * x11e_re;
					x09c_re = x09d_re + x11d_re;
					x11c_re = x09d_re - x11d_re;
					x09b_re = s3 * x09c_re;
					x08a_re = x08b_re + x09b_re;
					x09a_re = x08b_re - x09b_re;
					x09d_im = x09e_im - x11e_im;
					x11d_im = s2 * x11e_im;
					x09c_im = x09d_im + x11d_im;
					x11c_im = x09d_im - x11d_im;
					x09b_im = s3 * x09c_im;
					x08a_im = x08b_im + x09b_im;
					x09a_im = x08b_im - x09b_im;
					x13b_im = s3 * x13c_im;
					x12a_re = x12b_re + x13b_im;
					x13a_re = x12b_re - x13b_im;
					x13b_re = s3 * x13c_re;
					x12a_im = x12b_im - x13b_re;
					x13a_im = x12b_im + x13b_re;

					out[2 * ospan + ll] = x08a_re + x12a_re;
					out[2 * ospan + ll + 1] = x08a_im + x12a_im;
					out[30 * ospan + ll] = x08a_re - x12a_re;
					out[30 * ospan + ll + 1] = x08a_im - x12a_im;
					out[14 * ospan + ll] = x09a_re - x13a_re;
					out[14 * ospan + ll + 1] = x09a_im - x13a_im;
					out[18 * ospan + ll] = x09a_re + x13a_re;
					out[18 * ospan + ll + 1] = x09a_im + x13a_im;

					x11b_re = s4 * x11c_re;
					x10a_re = x10b_re + x11b_re;
					x11a_re = x10b_re - x11b_re;
					x11b_im = s4 * x11c_im;
					x10a_im = x10b_im + x11b_im;
					x11a_im = x10b_im - x11b_im;
					x15b_im = s4 * x15c_im;
					x14a_re = x14b_re + x15b_im;
					x15a_re = x14b_re - x15b_im;
					x15b_re = s4 * x15c_re;
					x14a_im = x14b_im - x15b_re;
					x15a_im = x14b_im + x15b_re;

					out[6 * ospan + ll] = x10a_re - x14a_re;
					out[6 * ospan + ll + 1] = x10a_im - x14a_im;
					out[26 * ospan + ll] = x10a_re + x14a_re;
					out[26 * ospan + ll + 1] = x10a_im + x14a_im;
					out[10 * ospan + ll] = x11a_re + x15a_re;
					out[10 * ospan + ll + 1] = x11a_im + x15a_im;
					out[22 * ospan + ll] = x11a_re - x15a_re;
					out[22 * ospan + ll + 1] = x11a_im - x15a_im;

					x17g_re = x17z_re - x31z_re;
					x31g_re = x17z_re + x31z_re;
					x17g_im = x17z_im - x31z_im;
					x31g_im = x17z_im + x31z_im;
					x21g_re = x21z_re - x27z_re;
					x27g_re = x21z_re + x27z_re;
					x21g_im = x21z_im - x27z_im;
					x27g_im = x21z_im + x27z_im;
					x23g_re = x23z_re - x25z_re;
					x25g_re = x23z_re + x25z_re;
					x23g_im = x23z_im - x25z_im;
					x25g_im = x23z_im + x25z_im;
					x17f_re = x17g_re - x23g_re;
					x21f_re = s2 * x21g_re;
					x17e_re = x17f_re + x21f_re;
					x21e_re = x17f_re - x21f_re;
					x17f_im = x17g_im - x23g_im;
					x21f_im = s2 * x21g_im;
					x17e_im = x17f_im + x21f_im;
					x21e_im = x17f_im - x21f_im;
					x18f_re = x18z_re - x30z_re;
					x30f_re = x18z_re + x30z_re;
					x18f_im = x18z_im - x30z_im;
					x30f_im = x18z_im + x30z_im;
					x22f_re = x22z_re - x26z_re;
					x26f_re = x22z_re + x26z_re;
					x22f_im = x22z_im - x26z_im;
					x26f_im = x22z_im + x26z_im;
					x18e_re = x18f_re - x22f_re;
					x22e_re = s2 * x22f_re;
					x18d_re = x18e_re + x22e_re;
					x22d_re = x18e_re - x22e_re;
					x18e_im = x18f_im - x22f_im;
					x22e_im = s2 * x22f_im;
					x18d_im = x18e_im + x22e_im;
					x22d_im = x18e_im - x22e_im;
					x19g_im = x19z_im - x29z_im;
					x29g_im = x19z_im + x29z_im;
					x19g_re = x19z_re - x29z_re;
					x29g_re = x19z_re + x29z_re;
					x19f_re = x19g_re - x21g_re;
					x23f_re = s2 * x23g_re;
					x19e_re = x19f_re + x23f_re;
					x23e_re = x19f_re - x23f_re;
					x19f_im = x19g_im - x21g_im;
					x23f_im = s2 * x23g_im;
					x19e_im = x19f_im + x23f_im;
					x23e_im = x19f_im - x23f_im;
					x17d_re = x17e_re - x19e_re;
					x19d_re = s5 * x19e_re;
					x17c_re = x17d_re + x19d_re;
					x19c_re = x17d_re - x19d_re;
					x17d_im = x17e_im - x19e_im;
					x19d_im = s5 * x19e_im;
					x17c_im = x17d_im + x19d_im;
					x19c_im = x17d_im - x19d_im;
					x21d_re = x21e_re - x23e_re;
					x23d_re = s6 * x23e_re;
					x21c_re = x21d_re + x23d_re;
					x23c_re = x21d_re - x23d_re;
					x21d_im = x21e_im - x23e_im;
					x23d_im = s6 * x23e_im;
					x21c_im = x21d_im + x23d_im;
					x23c_im = x21d_im - x23d_im;
					x25f_re = x25g_re - x31g_re;
					x29f_re = s2 * x29g_re;
					x25e_re = x25f_re + x29f_re;
					x29e_re = x25f_re - x29f_re;
					x25f_im = x25g_im - x31g_im;
					x29f_im = s2 * x29g_im;
					x25e_im = x25f_im + x29f_im;
					x29e_im = x25f_im - x29f_im;
					x26e_re = x26f_re - x30f_re;
					x30e_re = s2 * x30f_re;
					x26d_re = x26e_re + x30e_re;
					x30d_re = x26e_re - x30e_re;
					x26e_im = x26f_im - x30f_im;
					x30e_im = s2 * x30f_im;
					x26d_im = x26e_im + x30e_im;
					x30d_im = x26e_im - x30e_im;
					x27f_re = x27g_re - x29g_re;
					x31f_re = s2 * x31g_re;
					x27e_re = x27f_re + x31f_re;
					x31e_re = x27f_re - x31f_re;
					x27f_im = x27g_im - x29g_im;
					x31f_im = s2 * x31g_im;
					x27e_im = x27f_im + x31f_im;
					x31e_im = x27f_im - x31f_im;
					x25d_re = x25e_re - x27e_re;
					x27d_re = s5 * x27e_re;
					x27c_re = x25d_re - x27d_re;
					x25c_re = x25d_re + x27d_re;
					x25d_im = x25e_im - x27e_im;
					x27d_im = s5 * x27e_im;
					x27c_im = x25d_im - x27d_im;
					x25c_im = x25d_im + x27d_im;
					x29d_re = x29e_re - x31e_re;
					x31d_re = s6 * x31e_re;
					x29c_re = x29d_re + x31d_re;
					x31c_re = x29d_re - x31d_re;
					x29d_im = x29e_im - x31e_im;
					x31d_im = s6 * x31e_im;
					x29c_im = x29d_im + x31d_im;
					x31c_im = x29d_im - x31d_im;
					x20e_re = x20z_re - x28z_re;
					x28e_re = x20z_re + x28z_re;
					x20e_im = x20z_im - x28z_im;
					x28e_im = x20z_im + x28z_im;
					x28d_im = s1 * x28e_im;
					x24c_re = x24z_im + x28d_im;
					x28c_re = x24z_im - x28d_im;
					x26c_im = s3 * x26d_im;
					x24b_re = x24c_re + x26c_im;
					x26b_re = x24c_re - x26c_im;
					x25b_im = s7 * x25c_im;
					x24a_re = x24b_re + x25b_im;
					x25a_re = x24b_re - x25b_im;
					x28d_re = s1 * x28e_re;
					x24c_im = x28d_re + x24z_re;
					x28c_im = x28d_re - x24z_re;
					x26c_re = s3 * x26d_re;
					x24b_im = x26c_re + x24c_im;
					x26b_im = x26c_re - x24c_im;
					x25b_re = s7 * x25c_re;
					x24a_im = x25b_re + x24b_im;
					x25a_im = x25b_re - x24b_im;
					x20d_re = s1 * x20e_re;
					x20c_re = x16z_re - x20d_re;
					x16c_re = x16z_re + x20d_re;
					x18c_re = s3 * x18d_re;
					x16b_re = x16c_re + x18c_re;
					x18b_re = x16c_re - x18c_re;
					x17b_re = s7 * x17c_re;
					x16a_re = x16b_re + x17b_re;
					x17a_re = x16b_re - x17b_re;
					x20d_im = s1 * x20e_im;
					x20c_im = x16z_im - x20d_im;
					x16c_im = x16z_im + x20d_im;
					x18c_im = s3 * x18d_im;
					x16b_im = x16c_im + x18c_im;
					x18b_im = x16c_im - x18c_im;
					x17b_im = s7 * x17c_im;
					x16a_im = x16b_im + x17b_im;
					x17a_im = x16b_im - x17b_im;

					out[1 * ospan + ll] = x16a_re + x24a_re;
					out[1 * ospan + ll + 1] = x16a_im - x24a_im;
					out[31 * ospan + ll] = x16a_re - x24a_re;
					out[31 * ospan + ll + 1] = x16a_im + x24a_im;
					out[15 * ospan + ll] = x17a_re - x25a_re;
					out[15 * ospan + ll + 1] = x17a_im - x25a_im;
					out[17 * ospan + ll] = x17a_re + x25a_re;
					out[17 * ospan + ll + 1] = x17a_im + x25a_im;

					x27b_im = s8 * x27c_im;
					x26a_re = x26b_re + x27b_im;
					x27a_re = x26b_re - x27b_im;
					x27b_re = s8 * x27c_re;
					x26a_im = x26b_im - x27b_re;
					x27a_im = x26b_im + x27b_re;
					x19b_re = s8 * x19c_re;
					x18a_re = x18b_re + x19b_re;
					x19a_re = x18b_re - x19b_re;
					x19b_im = s8 * x19c_im;
					x18a_im = x18b_im + x19b_im;
					x19a_im = x18b_im - x19b_im;

					out[7 * ospan + ll] = x18a_re - x26a_re;
					out[7 * ospan + ll + 1] = x18a_im - x26a_im;
					out[25 * ospan + ll] = x18a_re + x26a_re;
					out[25 * ospan + ll + 1] = x18a_im + x26a_im;
					out[9 * ospan + ll] = x19a_re + x27a_re;
					out[9 * ospan + ll + 1] = x19a_im + x27a_im;
					out[23 * ospan + ll] = x19a_re - x27a_re;
					out[23 * ospan + ll + 1] = x19a_im - x27a_im;

					x30c_im = s4 * x30d_im;
					x28b_re = x28c_re + x30c_im;
					x30b_re = x28c_re - x30c_im;
					x29b_im = s9 * x29c_im;
					x28a_re = x28b_re + x29b_im;
					x29a_re = x28b_re - x29b_im;
					x30c_re = s4 * x30d_re;
					x28b_im = x28c_im - x30c_re;
					x30b_im = x28c_im + x30c_re;
					x29b_re = s9 * x29c_re;
					x28a_im = x28b_im - x29b_re;
					x29a_im = x28b_im + x29b_re;
					x22c_re = s4 * x22d_re;
					x20b_re = x20c_re + x22c_re;
					x22b_re = x20c_re - x22c_re;
					x21b_re = s9 * x21c_re;
					x20a_re = x20b_re + x21b_re;
					x21a_re = x20b_re - x21b_re;
					x22c_im = s4 * x22d_im;
					x20b_im = x20c_im + x22c_im;
					x22b_im = x20c_im - x22c_im;
					x21b_im = s9 * x21c_im;
					x20a_im = x20b_im + x21b_im;
					x21a_im = x20b_im - x21b_im;

					out[3 * ospan + ll] = x20a_re - x28a_re;
					out[3 * ospan + ll + 1] = x20a_im - x28a_im;
					out[29 * ospan + ll] = x20a_re + x28a_re;
					out[29 * ospan + ll + 1] = x20a_im + x28a_im;
					out[13 * ospan + ll] = x21a_re + x29a_re;
					out[13 * ospan + ll + 1] = x21a_im + x29a_im;
					out[19 * ospan + ll] = x21a_re - x29a_re;
					out[19 * ospan + ll + 1] = x21a_im - x29a_im;

					x23b_re = s10 * x23c_re;
					x22a_re = x22b_re + x23b_re;
					x23a_re = x22b_re - x23b_re;
					x23b_im = s10 * x23c_im;
					x22a_im = x22b_im + x23b_im;
					x23a_im = x22b_im - x23b_im;
					x31b_im = s10 * x31c_im;
					x30a_re = x30b_re + x31b_im;
					x31a_re = x30b_re - x31b_im;
					x31b_re = s10 * x31c_re;
					x31a_im = x30b_im + x31b_re;
					x30a_im = x30b_im - x31b_re;

					out[5 * ospan + ll] = x22a_re + x30a_re;
					out[5 * ospan + ll + 1] = x22a_im + x30a_im;
					out[27 * ospan + ll] = x22a_re - x30a_re;
					out[27 * ospan + ll + 1] = x22a_im - x30a_im;
					out[11 * ospan + ll] = x23a_re - x31a_re;
					out[11 * ospan + ll + 1] = x23a_im - x31a_im;
					out[21 * ospan + ll] = x23a_re + x31a_re;
					out[21 * ospan + ll + 1] = x23a_im + x31a_im;
				}
			}
			break;

		default:
			if (ispan != ospan / 2)
			{ // several groups, each with its own twiddle factors
				for (kk = 0; kk < mm; kk += 2)
				{
					o00_re = twids[1 * kk * ispan];
					o00_im = twids[1 * kk * ispan + 1];
					o01_re = twids[2 * kk * ispan];
					o01_im = twids[2 * kk * ispan + 1];
					o02_re = twids[3 * kk * ispan];
					o02_im = twids[3 * kk * ispan + 1];
					o03_re = twids[4 * kk * ispan];
					o03_im = twids[4 * kk * ispan + 1];
					o04_re = twids[5 * kk * ispan];
					o04_im = twids[5 * kk * ispan + 1];
					o05_re = twids[6 * kk * ispan];
					o05_im = twids[6 * kk * ispan + 1];
					o06_re = twids[7 * kk * ispan];
					o06_im = twids[7 * kk * ispan + 1];
					o07_re = twids[8 * kk * ispan];
					o07_im = twids[8 * kk * ispan + 1];
					o08_re = twids[9 * kk * ispan];
					o08_im = twids[9 * kk * ispan + 1];
					o09_re = twids[10 * kk * ispan];
					o09_im = twids[10 * kk * ispan + 1];
					o10_re = twids[11 * kk * ispan];
					o10_im = twids[11 * kk * ispan + 1];
					o11_re = twids[12 * kk * ispan];
					o11_im = twids[12 * kk * ispan + 1];
					o12_re = twids[13 * kk * ispan];
					o12_im = twids[13 * kk * ispan + 1];
					o13_re = twids[14 * kk * ispan];
					o13_im = twids[14 * kk * ispan + 1];
					o14_re = twids[15 * kk * ispan];
					o14_im = twids[15 * kk * ispan + 1];
					o15_re = twids[16 * kk * ispan];
					o15_im = twids[16 * kk * ispan + 1];
					o16_re = twids[17 * kk * ispan];
					o16_im = twids[17 * kk * ispan + 1];
					o17_re = twids[18 * kk * ispan];
					o17_im = twids[18 * kk * ispan + 1];
					o18_re = twids[19 * kk * ispan];
					o18_im = twids[19 * kk * ispan + 1];
					o19_re = twids[20 * kk * ispan];
					o19_im = twids[20 * kk * ispan + 1];
					o20_re = twids[21 * kk * ispan];
					o20_im = twids[21 * kk * ispan + 1];
					o21_re = twids[22 * kk * ispan];
					o21_im = twids[22 * kk * ispan + 1];
					o22_re = twids[23 * kk * ispan];
					o22_im = twids[23 * kk * ispan + 1];
					o23_re = twids[24 * kk * ispan];
					o23_im = twids[24 * kk * ispan + 1];
					o24_re = twids[25 * kk * ispan];
					o24_im = twids[25 * kk * ispan + 1];
					o25_re = twids[26 * kk * ispan];
					o25_im = twids[26 * kk * ispan + 1];
					o26_re = twids[27 * kk * ispan];
					o26_im = twids[27 * kk * ispan + 1];
					o27_re = twids[28 * kk * ispan];
					o27_im = twids[28 * kk * ispan + 1];
					o28_re = twids[29 * kk * ispan];
					o28_im = twids[29 * kk * ispan + 1];
					o29_re = twids[30 * kk * ispan];
					o29_im = twids[30 * kk * ispan + 1];
					o30_re = twids[31 * kk * ispan];
					o30_im = twids[31 * kk * ispan + 1];

					istep = kk * RADIXSIZE;

					for (ll = 0; ll < ispan * 2; ll += 2)
					{
						t00_re = in[ispan * (istep + 0) + ll];
						t00_im = in[ispan * (istep + 0) + ll + 1];
						t01_re = o00_re * in[ispan * (istep + 2) + ll] - o00_im * in[ispan * (istep + 2) + ll + 1];
						t01_im = o00_re * in[ispan * (istep + 2) + ll + 1] + o00_im * in[ispan * (istep + 2) + ll];
						t02_re = o01_re * in[ispan * (istep + 4) + ll] - o01_im * in[ispan * (istep + 4) + ll + 1];
						t02_im = o01_re * in[ispan * (istep + 4) + ll + 1] + o01_im * in[ispan * (istep + 4) + ll];
						t03_re = o02_re * in[ispan * (istep + 6) + ll] - o02_im * in[ispan * (istep + 6) + ll + 1];
						t03_im = o02_re * in[ispan * (istep + 6) + ll + 1] + o02_im * in[ispan * (istep + 6) + ll];
						t04_re = o03_re * in[ispan * (istep + 8) + ll] - o03_im * in[ispan * (istep + 8) + ll + 1];
						t04_im = o03_re * in[ispan * (istep + 8) + ll + 1] + o03_im * in[ispan * (istep + 8) + ll];
						t05_re = o04_re * in[ispan * (istep + 10) + ll] - o04_im * in[ispan * (istep + 10) + ll + 1];
						t05_im = o04_re * in[ispan * (istep + 10) + ll + 1] + o04_im * in[ispan * (istep + 10) + ll];
						t06_re = o05_re * in[ispan * (istep + 12) + ll] - o05_im * in[ispan * (istep + 12) + ll + 1];
						t06_im = o05_re * in[ispan * (istep + 12) + ll + 1] + o05_im * in[ispan * (istep + 12) + ll];
						t07_re = o06_re * in[ispan * (istep + 14) + ll] - o06_im * in[ispan * (istep + 14) + ll + 1];
						t07_im = o06_re * in[ispan * (istep + 14) + ll + 1] + o06_im * in[ispan * (istep + 14) + ll];
						t08_re = o07_re * in[ispan * (istep + 16) + ll] - o07_im * in[ispan * (istep + 16) + ll + 1];
						t08_im = o07_re * in[ispan * (istep + 16) + ll + 1] + o07_im * in[ispan * (istep + 16) + ll];
						t09_re = o08_re * in[ispan * (istep + 18) + ll] - o08_im * in[ispan * (istep + 18) + ll + 1];
						t09_im = o08_re * in[ispan * (istep + 18) + ll + 1] + o08_im * in[ispan * (istep + 18) + ll];
						t10_re = o09_re * in[ispan * (istep + 20) + ll] - o09_im * in[ispan * (istep + 20) + ll + 1];
						t10_im = o09_re * in[ispan * (istep + 20) + ll + 1] + o09_im * in[ispan * (istep + 20) + ll];
						t11_re = o10_re * in[ispan * (istep + 22) + ll] - o10_im * in[ispan * (istep + 22) + ll + 1];
						t11_im = o10_re * in[ispan * (istep + 22) + ll + 1] + o10_im * in[ispan * (istep + 22) + ll];
						t12_re = o11_re * in[ispan * (istep + 24) + ll] - o11_im * in[ispan * (istep + 24) + ll + 1];
						t12_im = o11_re * in[ispan * (istep + 24) + ll + 1] + o11_im * in[ispan * (istep + 24) + ll];
						t13_re = o12_re * in[ispan * (istep + 26) + ll] - o12_im * in[ispan * (istep + 26) + ll + 1];
						t13_im = o12_re * in[ispan * (istep + 26) + ll + 1] + o12_im * in[ispan * (istep + 26) + ll];
						t14_re = o13_re * in[ispan * (istep + 28) + ll] - o13_im * in[ispan * (istep + 28) + ll + 1];
						t14_im = o13_re * in[ispan * (istep + 28) + ll + 1] + o13_im * in[ispan * (istep + 28) + ll];
						t15_re = o14_re * in[ispan * (istep + 30) + ll] - o14_im * in[ispan * (istep + 30) + ll + 1];
						t15_im = o14_re * in[ispan * (istep + 30) + ll + 1] + o14_im * in[ispan * (istep + 30) + ll];
						t16_re = o15_re * in[ispan * (istep + 32) + ll] - o15_im * in[ispan * (istep + 32) + ll + 1];
						t16_im = o15_re * in[ispan * (istep + 32) + ll + 1] + o15_im * in[ispan * (istep + 32) + ll];
						t17_re = o16_re * in[ispan * (istep + 34) + ll] - o16_im * in[ispan * (istep + 34) + ll + 1];
						t17_im = o16_re * in[ispan * (istep + 34) + ll + 1] + o16_im * in[ispan * (istep + 34) + ll];
						t18_re = o17_re * in[ispan * (istep + 36) + ll] - o17_im * in[ispan * (istep + 36) + ll + 1];
						t18_im = o17_re * in[ispan * (istep + 36) + ll + 1] + o17_im * in[ispan * (istep + 36) + ll];
						t19_re = o18_re * in[ispan * (istep + 38) + ll] - o18_im * in[ispan * (istep + 38) + ll + 1];
						t19_im = o18_re * in[ispan * (istep + 38) + ll + 1] + o18_im * in[ispan * (istep + 38) + ll];
						t20_re = o19_re * in[ispan * (istep + 40) + ll] - o19_im * in[ispan * (istep + 40) + ll + 1];
						t20_im = o19_re * in[ispan * (istep + 40) + ll + 1] + o19_im * in[ispan * (istep + 40) + ll];
						t21_re = o20_re * in[ispan * (istep + 42) + ll] - o20_im * in[ispan * (istep + 42) + ll + 1];
						t21_im = o20_re * in[ispan * (istep + 42) + ll + 1] + o20_im * in[ispan * (istep + 42) + ll];
						t22_re = o21_re * in[ispan * (istep + 44) + ll] - o21_im * in[ispan * (istep + 44) + ll + 1];
						t22_im = o21_re * in[ispan * (istep + 44) + ll + 1] + o21_im * in[ispan * (istep + 44) + ll];
						t23_re = o22_re * in[ispan * (istep + 46) + ll] - o22_im * in[ispan * (istep + 46) + ll + 1];
						t23_im = o22_re * in[ispan * (istep + 46) + ll + 1] + o22_im * in[ispan * (istep + 46) + ll];
						t24_re = o23_re * in[ispan * (istep + 48) + ll] - o23_im * in[ispan * (istep + 48) + ll + 1];
						t24_im = o23_re * in[ispan * (istep + 48) + ll + 1] + o23_im * in[ispan * (istep + 48) + ll];
						t25_re = o24_re * in[ispan * (istep + 50) + ll] - o24_im * in[ispan * (istep + 50) + ll + 1];
						t25_im = o24_re * in[ispan * (istep + 50) + ll + 1] + o24_im * in[ispan * (istep + 50) + ll];
						t26_re = o25_re * in[ispan * (istep + 52) + ll] - o25_im * in[ispan * (istep + 52) + ll + 1];
						t26_im = o25_re * in[ispan * (istep + 52) + ll + 1] + o25_im * in[ispan * (istep + 52) + ll];
						t27_re = o26_re * in[ispan * (istep + 54) + ll] - o26_im * in[ispan * (istep + 54) + ll + 1];
						t27_im = o26_re * in[ispan * (istep + 54) + ll + 1] + o26_im * in[ispan * (istep + 54) + ll];
						t28_re = o27_re * in[ispan * (istep + 56) + ll] - o27_im * in[ispan * (istep + 56) + ll + 1];
						t28_im = o27_re * in[ispan * (istep + 56) + ll + 1] + o27_im * in[ispan * (istep + 56) + ll];
						t29_re = o28_re * in[ispan * (istep + 58) + ll] - o28_im * in[ispan * (istep + 58) + ll + 1];
						t29_im = o28_re * in[ispan * (istep + 58) + ll + 1] + o28_im * in[ispan * (istep + 58) + ll];
						t30_re = o29_re * in[ispan * (istep + 60) + ll] - o29_im * in[ispan * (istep + 60) + ll + 1];
						t30_im = o29_re * in[ispan * (istep + 60) + ll + 1] + o29_im * in[ispan * (istep + 60) + ll];
						t31_re = o30_re * in[ispan * (istep + 62) + ll] - o30_im * in[ispan * (istep + 62) + ll + 1];
						t31_im = o30_re * in[ispan * (istep + 62) + ll + 1] + o30_im * in[ispan * (istep + 62) + ll];

						x00z_re = t00_re + t16_re;
						x16z_re = t00_re - t16_re;
						x00z_im = t00_im + t16_im;
						x16z_im = t00_im - t16_im;
						x01z_re = t01_re + t17_re;
						x17z_re = t01_re - t17_re;
						x01z_im = t01_im + t17_im;
						x17z_im = t01_im - t17_im;
						x02z_re = t02_re + t18_re;
						x18z_re = t02_re - t18_re;
						x02z_im = t02_im + t18_im;
						x18z_im = t02_im - t18_im;
						x03z_re = t03_re + t19_re;
						x19z_re = t03_re - t19_re;
						x03z_im = t03_im + t19_im;
						x19z_im = t03_im - t19_im;
						x04z_re = t04_re + t20_re;
						x20z_re = t04_re - t20_re;
						x04z_im = t04_im + t20_im;
						x20z_im = t04_im - t20_im;
						x05z_re = t05_re + t21_re;
						x21z_re = t05_re - t21_re;
						x05z_im = t05_im + t21_im;
						x21z_im = t05_im - t21_im;
						x06z_re = t06_re + t22_re;
						x22z_re = t06_re - t22_re;
						x06z_im = t06_im + t22_im;
						x22z_im = t06_im - t22_im;
						x07z_re = t07_re + t23_re;
						x23z_re = t07_re - t23_re;
						x07z_im = t07_im + t23_im;
						x23z_im = t07_im - t23_im;
						x08z_re = t08_re + t24_re;
						x24z_re = t08_re - t24_re;
						x08z_im = t08_im + t24_im;
						x24z_im = t08_im - t24_im;
						x09z_re = t09_re + t25_re;
						x25z_re = t09_re - t25_re;
						x09z_im = t09_im + t25_im;
						x25z_im = t09_im - t25_im;
						x10z_re = t10_re + t26_re;
						x26z_re = t10_re - t26_re;
						x10z_im = t10_im + t26_im;
						x26z_im = t10_im - t26_im;
						x11z_re = t11_re + t27_re;
						x27z_re = t11_re - t27_re;
						x11z_im = t11_im + t27_im;
						x27z_im = t11_im - t27_im;
						x12z_re = t12_re + t28_re;
						x28z_re = t12_re - t28_re;
						x12z_im = t12_im + t28_im;
						x28z_im = t12_im - t28_im;
						x13z_re = t13_re + t29_re;
						x29z_re = t13_re - t29_re;
						x13z_im = t13_im + t29_im;
						x29z_im = t13_im - t29_im;
						x14z_re = t14_re + t30_re;
						x30z_re = t14_re - t30_re;
						x14z_im = t14_im + t30_im;
						x30z_im = t14_im - t30_im;
						x15z_re = t15_re + t31_re;
						x31z_re = t15_re - t31_re;
						x15z_im = t15_im + t31_im;
						x31z_im = t15_im - t31_im;

						x00c_re = x00z_re + x08z_re;
						x08c_re = x00z_re - x08z_re;
						x00c_im = x00z_im + x08z_im;
						x08c_im = x00z_im - x08z_im;
						x02c_re = x02z_re + x10z_re;
						x10e_re = x02z_re - x10z_re;
						x02c_im = x02z_im + x10z_im;
						x10e_im = x02z_im - x10z_im;
						x04c_re = x04z_re + x12z_re;
						x12c_re = x04z_re - x12z_re;
						x04c_im = x04z_im + x12z_im;
						x12c_im = x04z_im - x12z_im;
						x06c_re = x06z_re + x14z_re;
						x14e_re = x06z_re - x14z_re;
						x06c_im = x06z_im + x14z_im;
						x14e_im = x06z_im - x14z_im;
						x00b_re = x00c_re + x04c_re;
						x04b_re = x00c_re - x04c_re;
						x02b_re = x02c_re + x06c_re;
						x06b_re = x02c_re - x06c_re;
						x00a_re = x00b_re + x02b_re;
						x02a_re = x00b_re - x02b_re;
						x00b_im = x00c_im + x04c_im;
						x04b_im = x00c_im - x04c_im;
						x02b_im = x02c_im + x06c_im;
						x06b_im = x02c_im - x06c_im;
						x00a_im = x00b_im + x02b_im;
						x02a_im = x00b_im - x02b_im;
						x01c_re = x01z_re + x09z_re;
						x09f_re = x01z_re - x09z_re;
						x01c_im = x01z_im + x09z_im;
						x09f_im = x01z_im - x09z_im;
						x03c_re = x03z_re + x11z_re;
						x11f_re = x03z_re - x11z_re;
						x03c_im = x03z_im + x11z_im;
						x11f_im = x03z_im - x11z_im;
						x05e_re = x05z_re + x13z_re;
						x13e_re = x05z_re - x13z_re;
						x05e_im = x05z_im + x13z_im;
						x13e_im = x05z_im - x13z_im;
						x07e_re = x07z_re + x15z_re;
						x15f_re = x07z_re - x15z_re;
						x07e_im = x07z_im + x15z_im;
						x15f_im = x07z_im - x15z_im;
						x01b_re = x01c_re + x05e_re;
						x05d_re = x01c_re - x05e_re;
						x03b_re = x03c_re + x07e_re;
						x07d_re = x03c_re - x07e_re;
						x01a_re = x01b_re + x03b_re;
						x03a_re = x01b_re - x03b_re;
						x01b_im = x01c_im + x05e_im;
						x05d_im = x01c_im - x05e_im;
						x03b_im = x03c_im + x07e_im;
						x07d_im = x03c_im - x07e_im;
						x01a_im = x01b_im + x03b_im;
						x03a_im = x01b_im - x03b_im;

						out[kk * ispan + 0 * ospan + ll] = x00a_re + x01a_re;
						out[kk * ispan + 0 * ospan + ll + 1] = x00a_im + x01a_im;
						out[kk * ispan + 16 * ospan + ll] = x00a_re - x01a_re;
						out[kk * ispan + 16 * ospan + ll + 1] = x00a_im - x01a_im;
						out[kk * ispan + 8 * ospan + ll] = x02a_re - x03a_im;
						out[kk * ispan + 8 * ospan + ll + 1] = x02a_im + x03a_re;
						out[kk * ispan + 24 * ospan + ll] = x02a_re + x03a_im;
						out[kk * ispan + 24 * ospan + ll + 1] = x02a_im - x03a_re;

						x07c_re = x05d_re + x07d_re;
						x05c_re = x05d_re - x07d_re;
						x05b_re = s1 * x05c_re;
						x04a_re = x04b_re + x05b_re;
						x05a_re = x04b_re - x05b_re;
						x07b_re = s1 * x07c_re;
						x06a_im = x06b_re + x07b_re;
						x07a_im = x06b_re - x07b_re;
						x07c_im = x05d_im + x07d_im;
						x05c_im = x05d_im - x07d_im;
						x05b_im = s1 * x05c_im;
						x04a_im = x04b_im + x05b_im;
						x05a_im = x04b_im - x05b_im;
						x07b_im = s1 * x07c_im;
						x06a_re = x06b_im + x07b_im;
						x07a_re = x06b_im - x07b_im;

						out[kk * ispan + 4 * ospan + ll] = x04a_re - x06a_re;
						out[kk * ispan + 4 * ospan + ll + 1] = x04a_im + x06a_im;
						out[kk * ispan + 28 * ospan + ll] = x04a_re + x06a_re;
						out[kk * ispan + 28 * ospan + ll + 1] = x04a_im - x06a_im;
						out[kk * ispan + 12 * ospan + ll] = x05a_re + x07a_re;
						out[kk * ispan + 12 * ospan + ll + 1] = x05a_im - x07a_im;
						out[kk * ispan + 20 * ospan + ll] = x05a_re - x07a_re;
						out[kk * ispan + 20 * ospan + ll + 1] = x05a_im + x07a_im;

						x09e_re = x09f_re - x15f_re;
						x15e_re = x09f_re + x15f_re;
						x09e_im = x09f_im - x15f_im;
						x15e_im = x09f_im + x15f_im;
						x11e_re = x11f_re - x13e_re;
						x13d_re = x11f_re + x13e_re;
						x13d_re -= x15e_re;
						x15d_re = s2 * x15e_re;
						x13c_re = x13d_re + x15d_re;
						x15c_re = x13d_re - x15d_re;
						x11e_im = x11f_im - x13e_im;
						x13d_im = x11f_im + x13e_im;
						x13d_im -= x15e_im;
						x15d_im = s2 * x15e_im;
						x13c_im = x13d_im + x15d_im;
						x15c_im = x13d_im - x15d_im;
						x14d_re = x10e_re + x14e_re;
						x10d_re = x10e_re - x14e_re;
						x10c_re = s1 * x10d_re;
						x08b_re = x08c_re + x10c_re;
						x10b_re = x08c_re - x10c_re;
						x14c_re = s1 * x14d_re;
						x14d_im = x10e_im + x14e_im;
						x10d_im = x10e_im - x14e_im;
						x10c_im = s1 * x10d_im;
						x08b_im = x08c_im + x10c_im;
						x10b_im = x08c_im - x10c_im;
						x14c_im = s1 * x14d_im;
						x12b_im = -x12c_re - x14c_re;
						x14b_im = -x12c_re + x14c_re;
						x12b_re = x12c_im + x14c_im;
						x14b_re = x12c_im - x14c_im;
						x09d_re = x09e_re - x11e_re;
						x11d_re = s2 * x11e_re;
						x09c_re = x09d_re + x11d_re;
						x11c_re = x09d_re - x11d_re;
						x09b_re = s3 * x09c_re;
						x08a_re = x08b_re + x09b_re;
						x09a_re = x08b_re - x09b_re;
						x09d_im = x09e_im - x11e_im;
						x11d_im = s2 * x11e_im;
						x09c_im = x09d_im + x11d_im;
						x11c_im = x09d_im - x11d_im;
						x09b_im = s3 * x09c_im;
						x08a_im = x08b_im + x09b_im;
						x09a_im = x08b_im - x09b_im;
						x13b_im = s3 * x13c_im;
						x12a_re = x12b_re + x13b_im;
						x13a_re = x12b_re - x13b_im;
						x13b_re = s3 * x13c_re;
						x12a_im = x12b_im - x13b_re;
						x13a_im = x12b_im + x13b_re;

						out[kk * ispan + 2 * ospan + ll] = x08a_re - x12a_re;
						out[kk * ispan + 2 * ospan + ll + 1] = x08a_im - x12a_im;
						out[kk * ispan + 30 * ospan + ll] = x08a_re + x12a_re;
						out[kk * ispan + 30 * ospan + ll + 1] = x08a_im + x12a_im;
						out[kk * ispan + 14 * ospan + ll] = x09a_re + x13a_re;
						out[kk * ispan + 14 * ospan + ll + 1] = x09a_im + x13a_im;
						out[kk * ispan + 18 * ospan + ll] = x09a_re - x13a_re;
						out[kk * ispan + 18 * ospan + ll + 1] = x09a_im - x13a_im;

						x11b_re = s4 * x11c_re;
						x10a_re = x10b_re + x11b_re;
						x11a_re = x10b_re - x11b_re;
						x11b_im = s4 * x11c_im;
						x10a_im = x10b_im + x11b_im;
						x11a_im = x10b_im - x11b_im;
						x15b_im = s4 * x15c_im;
						x14a_re = x14b_re + x15b_im;
						x15a_re = x14b_re - x15b_im;
						x15b_re = s4 * x15c_re;
						x14a_im = x14b_im - x15b_re;
						x15a_im = x14b_im + x15b_re;

						out[kk * ispan + 6 * ospan + ll] = x10a_re + x14a_re;
						out[kk * ispan + 6 * ospan + ll + 1] = x10a_im + x14a_im;
						out[kk * ispan + 26 * ospan + ll] = x10a_re - x14a_re;
						out[kk * ispan + 26 * ospan + ll + 1] = x10a_im - x14a_im;
						out[kk * ispan + 10 * ospan + ll] = x11a_re - x15a_re;
						out[kk * ispan + 10 * ospan + ll + 1] = x11a_im - x15a_im;
						out[kk * ispan + 22 * ospan + ll] = x11a_re + x15a_re;
						out[kk * ispan + 22 * ospan + ll + 1] = x11a_im + x15a_im;

						x17g_re = x17z_re - x31z_re;
						x31g_re = x17z_re + x31z_re;
						x17g_im = x17z_im - x31z_im;
						x31g_im = x17z_im + x31z_im;
						x21g_re = x21z_re - x27z_re;
						x27g_re = x21z_re + x27z_re;
						x21g_im = x21z_im - x27z_im;
						x27g_im = x21z_im + x27z_im;
						x23g_re = x23z_re - x25z_re;
						x25g_re = x23z_re + x25z_re;
						x23g_im = x23z_im - x25z_im;
						x25g_im = x23z_im + x25z_im;
						x17f_re = x17g_re - x23g_re;
						x21f_re = s2 * x21g_re;
						x17e_re = x17f_re + x21f_re;
						x21e_re = x17f_re - x21f_re;
						x17f_im = x17g_im - x23g_im;
						x21f_im = s2 * x21g_im;
						x17e_im = x17f_im + x21f_im;
						x21e_im = x17f_im - x21f_im;
						x18f_re = x18z_re - x30z_re;
						x30f_re = x18z_re + x30z_re;
						x18f_im = x18z_im - x30z_im;
						x30f_im = x18z_im + x30z_im;
						x22f_re = x22z_re - x26z_re;
						x26f_re = x22z_re + x26z_re;
						x22f_im = x22z_im - x26z_im;
						x26f_im = x22z_im + x26z_im;
						x18e_re = x18f_re - x22f_re;
						x22e_re = s2 * x22f_re;
						x18d_re = x18e_re + x22e_re;
						x22d_re = x18e_re - x22e_re;
						x18e_im = x18f_im - x22f_im;
						x22e_im = s2 * x22f_im;
						x18d_im = x18e_im + x22e_im;
						x22d_im = x18e_im - x22e_im;
						x19g_im = x19z_im - x29z_im;
						x29g_im = x19z_im + x29z_im;
						x19g_re = x19z_re - x29z_re;
						x29g_re = x19z_re + x29z_re;
						x19f_re = x19g_re - x21g_re;
						x23f_re = s2 * x23g_re;
						x19e_re = x19f_re + x23f_re;
						x23e_re = x19f_re - x23f_re;
						x19f_im = x19g_im - x21g_im;
						x23f_im = s2 * x23g_im;
						x19e_im = x19f_im + x23f_im;
						x23e_im = x19f_im - x23f_im;
						x17d_re = x17e_re - x19e_re;
						x19d_re = s5 * x19e_re;
						x17c_re = x17d_re + x19d_re;
						x19c_re = x17d_re - x19d_re;
						x17d_im = x17e_im - x19e_im;
						x19d_im = s5 * x19e_im;
						x17c_im = x17d_im + x19d_im;
						x19c_im = x17d_im - x19d_im;
						x21d_re = x21e_re - x23e_re;
						x23d_re = s6 * x23e_re;
						x21c_re = x21d_re + x23d_re;
						x23c_re = x21d_re - x23d_re;
						x21d_im = x21e_im - x23e_im;
						x23d_im = s6 * x23e_im;
						x21c_im = x21d_im + x23d_im;
						x23c_im = x21d_im - x23d_im;
						x25f_re = x25g_re - x31g_re;
						x29f_re = s2 * x29g_re;
						x25e_re = x25f_re + x29f_re;
						x29e_re = x25f_re - x29f_re;
						x25f_im = x25g_im - x31g_im;
						x29f_im = s2 * x29g_im;
						x25e_im = x25f_im + x29f_im;
						x29e_im = x25f_im - x29f_im;
						x26e_re = x26f_re - x30f_re;
						x30e_re = s2 * x30f_re;
						x26d_re = x26e_re + x30e_re;
						x30d_re = x26e_re - x30e_re;
						x26e_im = x26f_im - x30f_im;
						x30e_im = s2 * x30f_im;
						x26d_im = x26e_im + x30e_im;
						x30d_im = x26e_im - x30e_im;
						x27f_re = x27g_re - x29g_re;
						x31f_re = s2 * x31g_re;
						x27e_re = x27f_re + x31f_re;
						x31e_re = x27f_re - x31f_re;
						x27f_im = x27g_im - x29g_im;
						x31f_im = s2 * x31g_im;
						x27e_im = x27f_im + x31f_im;
						x31e_im = x27f_im - x31f_im;
						x25d_re = x25e_re - x27e_re;
						x27d_re = s5 * x27e_re;
						x27c_re = x25d_re - x27d_re;
						x25c_re = x25d_re + x27d_re;
						x25d_im = x25e_im - x27e_im;
						x27d_im = s5 * x27e_im;
						x27c_im = x25d_im - x27d_im;
						x25c_im = x25d_im + x27d_im;
						x29d_re = x29e_re - x31e_re;
						x31d_re = s6 * x31e_re;
						x29c_re = x29d_re + x31d_re;
						x31c_re = x29d_re - x31d_re;
						x29d_im = x29e_im - x31e_im;
						x31d_im = s6 * x31e_im;
						x29c_im = x29d_im + x31d_im;
						x31c_im = x29d_im - x31d_im;
						x20e_re = x20z_re - x28z_re;
						x28e_re = x20z_re + x28z_re;
						x20e_im = x20z_im - x28z_im;
						x28e_im = x20z_im + x28z_im;
						x28d_im = s1 * x28e_im;
						x24c_re = x24z_im + x28d_im;
						x28c_re = x24z_im - x28d_im;
						x26c_im = s3 * x26d_im;
						x24b_re = x24c_re + x26c_im;
						x26b_re = x24c_re - x26c_im;
						x25b_im = s7 * x25c_im;
						x24a_re = x24b_re + x25b_im;
						x25a_re = x24b_re - x25b_im;
						x28d_re = s1 * x28e_re;
						x24c_im = x28d_re + x24z_re;
						x28c_im = x28d_re - x24z_re;
						x26c_re = s3 * x26d_re;
						x24b_im = x26c_re + x24c_im;
						x26b_im = x26c_re - x24c_im;
						x25b_re = s7 * x25c_re;
						x24a_im = x25b_re + x24b_im;
						x25a_im = x25b_re - x24b_im;
						x20d_re = s1 * x20e_re;
						x20c_re = x16z_re - x20d_re;
						x16c_re = x16z_re + x20d_re;
						x18c_re = s3 * x18d_re;
						x16b_re = x16c_re + x18c_re;
						x18b_re = x16c_re - x18c_re;
						x17b_re = s7 * x17c_re;
						x16a_re = x16b_re + x17b_re;
						x17a_re = x16b_re - x17b_re;
						x20d_im = s1 * x20e_im;
						x20c_im = x16z_im - x20d_im;
						x16c_im = x16z_im + x20d_im;
						x18c_im = s3 * x18d_im;
						x16b_im = x16c_im + x18c_im;
						x18b_im = x16c_im - x18c_im;
						x17b_im = s7 * x17c_im;
						x16a_im = x16b_im + x17b_im;
						x17a_im = x16b_im - x17b_im;

						out[kk * ispan + 1 * ospan + ll] = x16a_re - x24a_re;
						out[kk * ispan + 1 * ospan + ll + 1] = x16a_im + x24a_im;
						out[kk * ispan + 31 * ospan + ll] = x16a_re + x24a_re;
						out[kk * ispan + 31 * ospan + ll + 1] = x16a_im - x24a_im;
						out[kk * ispan + 17 * ospan + ll] = x17a_re - x25a_re;
						out[kk * ispan + 17 * ospan + ll + 1] = x17a_im - x25a_im;
						out[kk * ispan + 15 * ospan + ll] = x17a_re + x25a_re;
						out[kk * ispan + 15 * ospan + ll + 1] = x17a_im + x25a_im;

						x27b_im = s8 * x27c_im;
						x26a_re = x26b_re + x27b_im;
						x27a_re = x26b_re - x27b_im;
						x27b_re = s8 * x27c_re;
						x26a_im = x26b_im - x27b_re;
						x27a_im = x26b_im + x27b_re;
						x19b_re = s8 * x19c_re;
						x18a_re = x18b_re + x19b_re;
						x19a_re = x18b_re - x19b_re;
						x19b_im = s8 * x19c_im;
						x18a_im = x18b_im + x19b_im;
						x19a_im = x18b_im - x19b_im;

						out[kk * ispan + 7 * ospan + ll] = x18a_re + x26a_re;
						out[kk * ispan + 7 * ospan + ll + 1] = x18a_im + x26a_im;
						out[kk * ispan + 25 * ospan + ll] = x18a_re - x26a_re;
						out[kk * ispan + 25 * ospan + ll + 1] = x18a_im - x26a_im;
						out[kk * ispan + 9 * ospan + ll] = x19a_re - x27a_re;
						out[kk * ispan + 9 * ospan + ll + 1] = x19a_im - x27a_im;
						out[kk * ispan + 23 * ospan + ll] = x19a_re + x27a_re;
						out[kk * ispan + 23 * ospan + ll + 1] = x19a_im + x27a_im;

						x30c_im = s4 * x30d_im;
						x28b_re = x28c_re + x30c_im;
						x30b_re = x28c_re - x30c_im;
						x29b_im = s9 * x29c_im;
						x28a_re = x28b_re + x29b_im;
						x29a_re = x28b_re - x29b_im;
						x30c_re = s4 * x30d_re;
						x28b_im = x28c_im - x30c_re;
						x30b_im = x28c_im + x30c_re;
						x29b_re = s9 * x29c_re;
						x28a_im = x28b_im - x29b_re;
						x29a_im = x28b_im + x29b_re;
						x22c_re = s4 * x22d_re;
						x20b_re = x20c_re + x22c_re;
						x22b_re = x20c_re - x22c_re;
						x21b_re = s9 * x21c_re;
						x20a_re = x20b_re + x21b_re;
						x21a_re = x20b_re - x21b_re;
						x22c_im = s4 * x22d_im;
						x20b_im = x20c_im + x22c_im;
						x22b_im = x20c_im - x22c_im;
						x21b_im = s9 * x21c_im;
						x20a_im = x20b_im + x21b_im;
						x21a_im = x20b_im - x21b_im;

						out[kk * ispan + 3 * ospan + ll] = x20a_re + x28a_re;
						out[kk * ispan + 3 * ospan + ll + 1] = x20a_im + x28a_im;
						out[kk * ispan + 29 * ospan + ll] = x20a_re - x28a_re;
						out[kk * ispan + 29 * ospan + ll + 1] = x20a_im - x28a_im;
						out[kk * ispan + 13 * ospan + ll] = x21a_re - x29a_re;
						out[kk * ispan + 13 * ospan + ll + 1] = x21a_im - x29a_im;
						out[kk * ispan + 19 * ospan + ll] = x21a_re + x29a_re;
						out[kk * ispan + 19 * ospan + ll + 1] = x21a_im + x29a_im;

						x23b_re = s10 * x23c_re;
						x22a_re = x22b_re + x23b_re;
						x23a_re = x22b_re - x23b_re;
						x23b_im = s10 * x23c_im;
						x22a_im = x22b_im + x23b_im;
						x23a_im = x22b_im - x23b_im;
						x31b_im = s10 * x31c_im;
						x30a_re = x30b_re + x31b_im;
						x31a_re = x30b_re - x31b_im;
						x31b_re = s10 * x31c_re;
						x31a_im = x30b_im + x31b_re;
						x30a_im = x30b_im - x31b_re;

						out[kk * ispan + 5 * ospan + ll] = x22a_re - x30a_re;
						out[kk * ispan + 5 * ospan + ll + 1] = x22a_im - x30a_im;
						out[kk * ispan + 27 * ospan + ll] = x22a_re + x30a_re;
						out[kk * ispan + 27 * ospan + ll + 1] = x22a_im + x30a_im;
						out[kk * ispan + 11 * ospan + ll] = x23a_re + x31a_re;
						out[kk * ispan + 11 * ospan + ll + 1] = x23a_im + x31a_im;
						out[kk * ispan + 21 * ospan + ll] = x23a_re - x31a_re;
						out[kk * ispan + 21 * ospan + ll + 1] = x23a_im - x31a_im;
					}
				}
			}
			else
			{ // a single group (kk == 0), computed without twiddle factors
				for (ll = 0; ll < ispan * 2; ll += 2)
				{
					t00_re = in[0 * ispan + ll];
					t00_im = in[0 * ispan + ll + 1];
					t01_re = in[2 * ispan + ll];
					t01_im = in[2 * ispan + ll + 1];
					t02_re = in[4 * ispan + ll];
					t02_im = in[4 * ispan + ll + 1];
					t03_re = in[6 * ispan + ll];
					t03_im = in[6 * ispan + ll + 1];
					t04_re = in[8 * ispan + ll];
					t04_im = in[8 * ispan + ll + 1];
					t05_re = in[10 * ispan + ll];
					t05_im = in[10 * ispan + ll + 1];
					t06_re = in[12 * ispan + ll];
					t06_im = in[12 * ispan + ll + 1];
					t07_re = in[14 * ispan + ll];
					t07_im = in[14 * ispan + ll + 1];
					t08_re = in[16 * ispan + ll];
					t08_im = in[16 * ispan + ll + 1];
					t09_re = in[18 * ispan + ll];
					t09_im = in[18 * ispan + ll + 1];
					t10_re = in[20 * ispan + ll];
					t10_im = in[20 * ispan + ll + 1];
					t11_re = in[22 * ispan + ll];
					t11_im = in[22 * ispan + ll + 1];
					t12_re = in[24 * ispan + ll];
					t12_im = in[24 * ispan + ll + 1];
					t13_re = in[26 * ispan + ll];
					t13_im = in[26 * ispan + ll + 1];
					t14_re = in[28 * ispan + ll];
					t14_im = in[28 * ispan + ll + 1];
					t15_re = in[30 * ispan + ll];
					t15_im = in[30 * ispan + ll + 1];
					t16_re = in[32 * ispan + ll];
					t16_im = in[32 * ispan + ll + 1];
					t17_re = in[34 * ispan + ll];
					t17_im = in[34 * ispan + ll + 1];
					t18_re = in[36 * ispan + ll];
					t18_im = in[36 * ispan + ll + 1];
					t19_re = in[38 * ispan + ll];
					t19_im = in[38 * ispan + ll + 1];
					t20_re = in[40 * ispan + ll];
					t20_im = in[40 * ispan + ll + 1];
					t21_re = in[42 * ispan + ll];
					t21_im = in[42 * ispan + ll + 1];
					t22_re = in[44 * ispan + ll];
					t22_im = in[44 * ispan + ll + 1];
					t23_re = in[46 * ispan + ll];
					t23_im = in[46 * ispan + ll + 1];
					t24_re = in[48 * ispan + ll];
					t24_im = in[48 * ispan + ll + 1];
					t25_re = in[50 * ispan + ll];
					t25_im = in[50 * ispan + ll + 1];
					t26_re = in[52 * ispan + ll];
					t26_im = in[52 * ispan + ll + 1];
					t27_re = in[54 * ispan + ll];
					t27_im = in[54 * ispan + ll + 1];
					t28_re = in[56 * ispan + ll];
					t28_im = in[56 * ispan + ll + 1];
					t29_re = in[58 * ispan + ll];
					t29_im = in[58 * ispan + ll + 1];
					t30_re = in[60 * ispan + ll];
					t30_im = in[60 * ispan + ll + 1];
					t31_re = in[62 * ispan + ll];
					t31_im = in[62 * ispan + ll + 1];

					x00z_re = t00_re + t16_re;
					x16z_re = t00_re - t16_re;
					x00z_im = t00_im + t16_im;
					x16z_im = t00_im - t16_im;
					x01z_re = t01_re + t17_re;
					x17z_re = t01_re - t17_re;
					x01z_im = t01_im + t17_im;
					x17z_im = t01_im - t17_im;
					x02z_re = t02_re + t18_re;
					x18z_re = t02_re - t18_re;
					x02z_im = t02_im + t18_im;
					x18z_im = t02_im - t18_im;
					x03z_re = t03_re + t19_re;
					x19z_re = t03_re - t19_re;
					x03z_im = t03_im + t19_im;
					x19z_im = t03_im - t19_im;
					x04z_re = t04_re + t20_re;
					x20z_re = t04_re - t20_re;
					x04z_im = t04_im + t20_im;
					x20z_im = t04_im - t20_im;
					x05z_re = t05_re + t21_re;
					x21z_re = t05_re - t21_re;
					x05z_im = t05_im + t21_im;
					x21z_im = t05_im - t21_im;
					x06z_re = t06_re + t22_re;
					x22z_re = t06_re - t22_re;
					x06z_im = t06_im + t22_im;
					x22z_im = t06_im - t22_im;
					x07z_re = t07_re + t23_re;
					x23z_re = t07_re - t23_re;
					x07z_im = t07_im + t23_im;
					x23z_im = t07_im - t23_im;
					x08z_re = t08_re + t24_re;
					x24z_re = t08_re - t24_re;
					x08z_im = t08_im + t24_im;
					x24z_im = t08_im - t24_im;
					x09z_re = t09_re + t25_re;
					x25z_re = t09_re - t25_re;
					x09z_im = t09_im + t25_im;
					x25z_im = t09_im - t25_im;
					x10z_re = t10_re + t26_re;
					x26z_re = t10_re - t26_re;
					x10z_im = t10_im + t26_im;
					x26z_im = t10_im - t26_im;
					x11z_re = t11_re + t27_re;
					x27z_re = t11_re - t27_re;
					x11z_im = t11_im + t27_im;
					x27z_im = t11_im - t27_im;
					x12z_re = t12_re + t28_re;
					x28z_re = t12_re - t28_re;
					x12z_im = t12_im + t28_im;
					x28z_im = t12_im - t28_im;
					x13z_re = t13_re + t29_re;
					x29z_re = t13_re - t29_re;
					x13z_im = t13_im + t29_im;
					x29z_im = t13_im - t29_im;
					x14z_re = t14_re + t30_re;
					x30z_re = t14_re - t30_re;
					x14z_im = t14_im + t30_im;
					x30z_im = t14_im - t30_im;
					x15z_re = t15_re + t31_re;
					x31z_re = t15_re - t31_re;
					x15z_im = t15_im + t31_im;
					x31z_im = t15_im - t31_im;

					x00c_re = x00z_re + x08z_re;
					x08c_re = x00z_re - x08z_re;
					x00c_im = x00z_im + x08z_im;
					x08c_im = x00z_im - x08z_im;
					x02c_re = x02z_re + x10z_re;
					x10e_re = x02z_re - x10z_re;
					x02c_im = x02z_im + x10z_im;
					x10e_im = x02z_im - x10z_im;
					x04c_re = x04z_re + x12z_re;
					x12c_re = x04z_re - x12z_re;
					x04c_im = x04z_im + x12z_im;
					x12c_im = x04z_im - x12z_im;
					x06c_re = x06z_re + x14z_re;
					x14e_re = x06z_re - x14z_re;
					x06c_im = x06z_im + x14z_im;
					x14e_im = x06z_im - x14z_im;
					x00b_re = x00c_re + x04c_re;
					x04b_re = x00c_re - x04c_re;
					x02b_re = x02c_re + x06c_re;
					x06b_re = x02c_re - x06c_re;
					x00a_re = x00b_re + x02b_re;
					x02a_re = x00b_re - x02b_re;
					x00b_im = x00c_im + x04c_im;
					x04b_im = x00c_im - x04c_im;
					x02b_im = x02c_im + x06c_im;
					x06b_im = x02c_im - x06c_im;
					x00a_im = x00b_im + x02b_im;
					x02a_im = x00b_im - x02b_im;
					x01c_re = x01z_re + x09z_re;
					x09f_re = x01z_re - x09z_re;
					x01c_im = x01z_im + x09z_im;
					x09f_im = x01z_im - x09z_im;
					x03c_re = x03z_re + x11z_re;
					x11f_re = x03z_re - x11z_re;
					x03c_im = x03z_im + x11z_im;
					x11f_im = x03z_im - x11z_im;
					x05e_re = x05z_re + x13z_re;
					x13e_re = x05z_re - x13z_re;
					x05e_im = x05z_im + x13z_im;
					x13e_im = x05z_im - x13z_im;
					x07e_re = x07z_re + x15z_re;
					x15f_re = x07z_re - x15z_re;
					x07e_im = x07z_im + x15z_im;
					x15f_im = x07z_im - x15z_im;
					x01b_re = x01c_re + x05e_re;
					x05d_re = x01c_re - x05e_re;
					x03b_re = x03c_re + x07e_re;
					x07d_re = x03c_re - x07e_re;
					x01a_re = x01b_re + x03b_re;
					x03a_re = x01b_re - x03b_re;
					x01b_im = x01c_im + x05e_im;
					x05d_im = x01c_im - x05e_im;
					x03b_im = x03c_im + x07e_im;
					x07d_im = x03c_im - x07e_im;
					x01a_im = x01b_im + x03b_im;
					x03a_im = x01b_im - x03b_im;

					out[0 * ospan + ll] = x00a_re + x01a_re;
					out[0 * ospan + ll + 1] = x00a_im + x01a_im;
					out[16 * ospan + ll] = x00a_re - x01a_re;
					out[16 * ospan + ll + 1] = x00a_im - x01a_im;
					out[8 * ospan + ll] = x02a_re - x03a_im;
					out[8 * ospan + ll + 1] = x02a_im + x03a_re;
					out[24 * ospan + ll] = x02a_re + x03a_im;
					out[24 * ospan + ll + 1] = x02a_im - x03a_re;

					x07c_re = x05d_re + x07d_re;
					x05c_re = x05d_re - x07d_re;
					x05b_re = s1 * x05c_re;
					x04a_re = x04b_re + x05b_re;
					x05a_re = x04b_re - x05b_re;
					x07b_re = s1 * x07c_re;
					x06a_im = x06b_re + x07b_re;
					x07a_im = x06b_re - x07b_re;
					x07c_im = x05d_im + x07d_im;
					x05c_im = x05d_im - x07d_im;
					x05b_im = s1 * x05c_im;
					x04a_im = x04b_im + x05b_im;
					x05a_im = x04b_im - x05b_im;
					x07b_im = s1 * x07c_im;
					x06a_re = x06b_im + x07b_im;
					x07a_re = x06b_im - x07b_im;

					out[4 * ospan + ll] = x04a_re - x06a_re;
					out[4 * ospan + ll + 1] = x04a_im + x06a_im;
					out[28 * ospan + ll] = x04a_re + x06a_re;
					out[28 * ospan + ll + 1] = x04a_im - x06a_im;
					out[12 * ospan + ll] = x05a_re + x07a_re;
					out[12 * ospan + ll + 1] = x05a_im - x07a_im;
					out[20 * ospan + ll] = x05a_re - x07a_re;
					out[20 * ospan + ll + 1] = x05a_im + x07a_im;

					x09e_re = x09f_re - x15f_re;
					x15e_re = x09f_re + x15f_re;
					x09e_im = x09f_im - x15f_im;
					x15e_im = x09f_im + x15f_im;
					x11e_re = x11f_re - x13e_re;
					x13d_re = x11f_re + x13e_re;
					x13d_re -= x15e_re;
					x15d_re = s2 * x15e_re;
					x13c_re = x13d_re + x15d_re;
					x15c_re = x13d_re - x15d_re;
					x11e_im = x11f_im - x13e_im;
					x13d_im = x11f_im + x13e_im;
					x13d_im -= x15e_im;
					x15d_im = s2 * x15e_im;
					x13c_im = x13d_im + x15d_im;
					x15c_im = x13d_im - x15d_im;
					x14d_re = x10e_re + x14e_re;
					x10d_re = x10e_re - x14e_re;
					x10c_re = s1 * x10d_re;
					x08b_re = x08c_re + x10c_re;
					x10b_re = x08c_re - x10c_re;
					x14c_re = s1 * x14d_re;
					x14d_im = x10e_im + x14e_im;
					x10d_im = x10e_im - x14e_im;
					x10c_im = s1 * x10d_im;
					x08b_im = x08c_im + x10c_im;
					x10b_im = x08c_im - x10c_im;
					x14c_im = s1 * x14d_im;
					x12b_im = -x12c_re - x14c_re;
					x14b_im = -x12c_re + x14c_re;
					x12b_re = x12c_im + x14c_im;
					x14b_re = x12c_im - x14c_im;
					x09d_re = x09e_re - x11e_re;
					x11d_re = s2 * x11e_re;
					x09c_re = x09d_re + x11d_re;
					x11c_re = x09d_re - x11d_re;
					x09b_re = s3 * x09c_re;
					x08a_re = x08b_re + x09b_re;
					x09a_re = x08b_re - x09b_re;
					x09d_im = x09e_im - x11e_im;
					x11d_im = s2 * x11e_im;
					x09c_im = x09d_im + x11d_im;
					x11c_im = x09d_im - x11d_im;
					x09b_im = s3 * x09c_im;
					x08a_im = x08b_im + x09b_im;
					x09a_im = x08b_im - x09b_im;
					x13b_im = s3 * x13c_im;
					x12a_re = x12b_re + x13b_im;
					x13a_re = x12b_re - x13b_im;
					x13b_re = s3 * x13c_re;
					x12a_im = x12b_im - x13b_re;
					x13a_im = x12b_im + x13b_re;

					out[2 * ospan + ll] = x08a_re - x12a_re;
					out[2 * ospan + ll + 1] = x08a_im - x12a_im;
					out[30 * ospan + ll] = x08a_re + x12a_re;
					out[30 * ospan + ll + 1] = x08a_im + x12a_im;
					out[14 * ospan + ll] = x09a_re + x13a_re;
					out[14 * ospan + ll + 1] = x09a_im + x13a_im;
					out[18 * ospan + ll] = x09a_re - x13a_re;
					out[18 * ospan + ll + 1] = x09a_im - x13a_im;

					x11b_re = s4 * x11c_re;
					x10a_re = x10b_re + x11b_re;
					x11a_re = x10b_re - x11b_re;
					x11b_im = s4 * x11c_im;
					x10a_im = x10b_im + x11b_im;
					x11a_im = x10b_im - x11b_im;
					x15b_im = s4 * x15c_im;
					x14a_re = x14b_re + x15b_im;
					x15a_re = x14b_re - x15b_im;
					x15b_re = s4 * x15c_re;
					x14a_im = x14b_im - x15b_re;
					x15a_im = x14b_im + x15b_re;

					out[6 * ospan + ll] = x10a_re + x14a_re;
					out[6 * ospan + ll + 1] = x10a_im + x14a_im;
					out[26 * ospan + ll] = x10a_re - x14a_re;
					out[26 * ospan + ll + 1] = x10a_im - x14a_im;
					out[10 * ospan + ll] = x11a_re - x15a_re;
					out[10 * ospan + ll + 1] = x11a_im - x15a_im;
					out[22 * ospan + ll] = x11a_re + x15a_re;
					out[22 * ospan + ll + 1] = x11a_im + x15a_im;

					x17g_re = x17z_re - x31z_re;
					x31g_re = x17z_re + x31z_re;
					x17g_im = x17z_im - x31z_im;
					x31g_im = x17z_im + x31z_im;
					x21g_re = x21z_re - x27z_re;
					x27g_re = x21z_re + x27z_re;
					x21g_im = x21z_im - x27z_im;
					x27g_im = x21z_im + x27z_im;
					x23g_re = x23z_re - x25z_re;
					x25g_re = x23z_re + x25z_re;
					x23g_im = x23z_im - x25z_im;
					x25g_im = x23z_im + x25z_im;
					x17f_re = x17g_re - x23g_re;
					x21f_re = s2 * x21g_re;
					x17e_re = x17f_re + x21f_re;
					x21e_re = x17f_re - x21f_re;
					x17f_im = x17g_im - x23g_im;
					x21f_im = s2 * x21g_im;
					x17e_im = x17f_im + x21f_im;
					x21e_im = x17f_im - x21f_im;
					x18f_re = x18z_re - x30z_re;
					x30f_re = x18z_re + x30z_re;
					x18f_im = x18z_im - x30z_im;
					x30f_im = x18z_im + x30z_im;
					x22f_re = x22z_re - x26z_re;
					x26f_re = x22z_re + x26z_re;
					x22f_im = x22z_im - x26z_im;
					x26f_im = x22z_im + x26z_im;
					x18e_re = x18f_re - x22f_re;
					x22e_re = s2 * x22f_re;
					x18d_re = x18e_re + x22e_re;
					x22d_re = x18e_re - x22e_re;
					x18e_im = x18f_im - x22f_im;
					x22e_im = s2 * x22f_im;
					x18d_im = x18e_im + x22e_im;
					x22d_im = x18e_im - x22e_im;
					x19g_im = x19z_im - x29z_im;
					x29g_im = x19z_im + x29z_im;
					x19g_re = x19z_re - x29z_re;
					x29g_re = x19z_re + x29z_re;
					x19f_re = x19g_re - x21g_re;
					x23f_re = s2 * x23g_re;
					x19e_re = x19f_re + x23f_re;
					x23e_re = x19f_re - x23f_re;
					x19f_im = x19g_im - x21g_im;
					x23f_im = s2 * x23g_im;
					x19e_im = x19f_im + x23f_im;
					x23e_im = x19f_im - x23f_im;
					x17d_re = x17e_re - x19e_re;
					x19d_re = s5 * x19e_re;
					x17c_re = x17d_re + x19d_re;
					x19c_re = x17d_re - x19d_re;
					x17d_im = x17e_im - x19e_im;
					x19d_im = s5 * x19e_im;
					x17c_im = x17d_im + x19d_im;
					x19c_im = x17d_im - x19d_im;
					x21d_re = x21e_re - x23e_re;
					x23d_re = s6 * x23e_re;
					x21c_re = x21d_re + x23d_re;
					x23c_re = x21d_re - x23d_re;
					x21d_im = x21e_im - x23e_im;
					x23d_im = s6 * x23e_im;
					x21c_im = x21d_im + x23d_im;
					x23c_im = x21d_im - x23d_im;
					x25f_re = x25g_re - x31g_re;
					x29f_re = s2 * x29g_re;
					x25e_re = x25f_re + x29f_re;
					x29e_re = x25f_re - x29f_re;
					x25f_im = x25g_im - x31g_im;
					x29f_im = s2 * x29g_im;
					x25e_im = x25f_im + x29f_im;
					x29e_im = x25f_im - x29f_im;
					x26e_re = x26f_re - x30f_re;
					x30e_re = s2 * x30f_re;
					x26d_re = x26e_re + x30e_re;
					x30d_re = x26e_re - x30e_re;
					x26e_im = x26f_im - x30f_im;
					x30e_im = s2 * x30f_im;
					x26d_im = x26e_im + x30e_im;
					x30d_im = x26e_im - x30e_im;
					x27f_re = x27g_re - x29g_re;
					x31f_re = s2 * x31g_re;
					x27e_re = x27f_re + x31f_re;
					x31e_re = x27f_re - x31f_re;
					x27f_im = x27g_im - x29g_im;
					x31f_im = s2 * x31g_im;
					x27e_im = x27f_im + x31f_im;
					x31e_im = x27f_im - x31f_im;
					x25d_re = x25e_re - x27e_re;
					x27d_re = s5 * x27e_re;
					x27c_re = x25d_re - x27d_re;
					x25c_re = x25d_re + x27d_re;
					x25d_im = x25e_im - x27e_im;
					x27d_im = s5 * x27e_im;
					x27c_im = x25d_im - x27d_im;
					x25c_im = x25d_im + x27d_im;
					x29d_re = x29e_re - x31e_re;
					x31d_re = s6 * x31e_re;
					x29c_re = x29d_re + x31d_re;
					x31c_re = x29d_re - x31d_re;
					x29d_im = x29e_im - x31e_im;
					x31d_im = s6 * x31e_im;
					x29c_im = x29d_im + x31d_im;
					x31c_im = x29d_im - x31d_im;
					x20e_re = x20z_re - x28z_re;
					x28e_re = x20z_re + x28z_re;
					x20e_im = x20z_im - x28z_im;
					x28e_im = x20z_im + x28z_im;
					x28d_im = s1 * x28e_im;
					x24c_re = x24z_im + x28d_im;
					x28c_re = x24z_im - x28d_im;
					x26c_im = s3 * x26d_im;
					x24b_re = x24c_re + x26c_im;
					x26b_re = x24c_re - x26c_im;
					x25b_im = s7 * x25c_im;
					x24a_re = x24b_re + x25b_im;
					x25a_re = x24b_re - x25b_im;
					x28d_re = s1 * x28e_re;
					x24c_im = x28d_re + x24z_re;
					x28c_im = x28d_re - x24z_re;
					x26c_re = s3 * x26d_re;
					x24b_im = x26c_re + x24c_im;
					x26b_im = x26c_re - x24c_im;
					x25b_re = s7 * x25c_re;
					x24a_im = x25b_re + x24b_im;
					x25a_im = x25b_re - x24b_im;
					x20d_re = s1 * x20e_re;
					x20c_re = x16z_re - x20d_re;
					x16c_re = x16z_re + x20d_re;
					x18c_re = s3 * x18d_re;
					x16b_re = x16c_re + x18c_re;
					x18b_re = x16c_re - x18c_re;
					x17b_re = s7 * x17c_re;
					x16a_re = x16b_re + x17b_re;
					x17a_re = x16b_re - x17b_re;
					x20d_im = s1 * x20e_im;
					x20c_im = x16z_im - x20d_im;
					x16c_im = x16z_im + x20d_im;
					x18c_im = s3 * x18d_im;
					x16b_im = x16c_im + x18c_im;
					x18b_im = x16c_im - x18c_im;
					x17b_im = s7 * x17c_im;
					x16a_im = x16b_im + x17b_im;
					x17a_im = x16b_im - x17b_im;

					out[1 * ospan + ll] = x16a_re - x24a_re;
					out[1 * ospan + ll + 1] = x16a_im + x24a_im;
					out[31 * ospan + ll] = x16a_re + x24a_re;
					out[31 * ospan + ll + 1] = x16a_im - x24a_im;
					out[17 * ospan + ll] = x17a_re - x25a_re;
					out[17 * ospan + ll + 1] = x17a_im - x25a_im;
					out[15 * ospan + ll] = x17a_re + x25a_re;
					out[15 * ospan + ll + 1] = x17a_im + x25a_im;

					x27b_im = s8 * x27c_im;
					x26a_re = x26b_re + x27b_im;
					x27a_re = x26b_re - x27b_im;
					x27b_re = s8 * x27c_re;
					x26a_im = x26b_im - x27b_re;
					x27a_im = x26b_im + x27b_re;
					x19b_re = s8 * x19c_re;
					x18a_re = x18b_re + x19b_re;
					x19a_re = x18b_re - x19b_re;
					x19b_im = s8 * x19c_im;
					x18a_im = x18b_im + x19b_im;
					x19a_im = x18b_im - x19b_im;

					out[7 * ospan + ll] = x18a_re + x26a_re;
					out[7 * ospan + ll + 1] = x18a_im + x26a_im;
					out[25 * ospan + ll] = x18a_re - x26a_re;
					out[25 * ospan + ll + 1] = x18a_im - x26a_im;
					out[9 * ospan + ll] = x19a_re - x27a_re;
					out[9 * ospan + ll + 1] = x19a_im - x27a_im;
					out[23 * ospan + ll] = x19a_re + x27a_re;
					out[23 * ospan + ll + 1] = x19a_im + x27a_im;

					x30c_im = s4 * x30d_im;
					x28b_re = x28c_re + x30c_im;
					x30b_re = x28c_re - x30c_im;
					x29b_im = s9 * x29c_im;
					x28a_re = x28b_re + x29b_im;
					x29a_re = x28b_re - x29b_im;
					x30c_re = s4 * x30d_re;
					x28b_im = x28c_im - x30c_re;
					x30b_im = x28c_im + x30c_re;
					x29b_re = s9 * x29c_re;
					x28a_im = x28b_im - x29b_re;
					x29a_im = x28b_im + x29b_re;
					x22c_re = s4 * x22d_re;
					x20b_re = x20c_re + x22c_re;
					x22b_re = x20c_re - x22c_re;
					x21b_re = s9 * x21c_re;
					x20a_re = x20b_re + x21b_re;
					x21a_re = x20b_re - x21b_re;
					x22c_im = s4 * x22d_im;
					x20b_im = x20c_im + x22c_im;
					x22b_im = x20c_im - x22c_im;
					x21b_im = s9 * x21c_im;
					x20a_im = x20b_im + x21b_im;
					x21a_im = x20b_im - x21b_im;

					out[3 * ospan + ll] = x20a_re + x28a_re;
					out[3 * ospan + ll + 1] = x20a_im + x28a_im;
					out[29 * ospan + ll] = x20a_re - x28a_re;
					out[29 * ospan + ll + 1] = x20a_im - x28a_im;
					out[13 * ospan + ll] = x21a_re - x29a_re;
					out[13 * ospan + ll + 1] = x21a_im - x29a_im;
					out[19 * ospan + ll] = x21a_re + x29a_re;
					out[19 * ospan + ll + 1] = x21a_im + x29a_im;

					x23b_re = s10 * x23c_re;
					x22a_re = x22b_re + x23b_re;
					x23a_re = x22b_re - x23b_re;
					x23b_im = s10 * x23c_im;
					x22a_im = x22b_im + x23b_im;
					x23a_im = x22b_im - x23b_im;
					x31b_im = s10 * x31c_im;
					x30a_re = x30b_re + x31b_im;
					x31a_re = x30b_re - x31b_im;
					x31b_re = s10 * x31c_re;
					x31a_im = x30b_im + x31b_re;
					x30a_im = x30b_im - x31b_re;

					out[5 * ospan + ll] = x22a_re - x30a_re;
					out[5 * ospan + ll + 1] = x22a_im - x30a_im;
					out[27 * ospan + ll] = x22a_re + x30a_re;
					out[27 * ospan + ll + 1] = x22a_im + x30a_im;
					out[11 * ospan + ll] = x23a_re + x31a_re;
					out[11 * ospan + ll + 1] = x23a_im + x31a_im;
					out[21 * ospan + ll] = x23a_re - x31a_re;
					out[21 * ospan + ll + 1] = x23a_im - x31a_im;
				}
			}
			break;
		}
	}

/**
//  The Fft class contains methods for computing the Fast Fourier Transform.
*/

    /**
     @me <H>Fft_radixpass_generic</H>

     <P> compute radix-n pass through data
     */
    void radixpass_generic (float x[], float yy[],
                            float wtbl[], int n, int ispan, int dirflag,
                            int nn, float qq[], float cc[]) {
        int i;
        int j, jj, mj;
        int k, ll;
        int mp;
        float s0r, s0i;

        // nothing to do when the pass is smaller than the radix or the stride is empty
        if (n < nn || ispan < 1) {
            return;
        }

        mp = 2*n/nn;
        mj = mp/ispan;
        
        switch(dirflag)
        {
          case FFT_FLAGS_FORWARD:
          {
              // twiddles applied conjugated
              for (j = 0; j < mj; j += 2) {
                  jj = j * nn;
                  for (ll = 0; ll < ispan*2; ll += 2) {
                      qq[0] = x[ispan*(0 + jj) + ll];
                      qq[1] = x[ispan*(0 + jj) + ll + 1];
                      for (i = 1; i < nn; i++) {
                          s0r = wtbl[i*j*ispan];
                          s0i = wtbl[i*j*ispan + 1];
                          qq[2*i] = s0r*x[ispan*(i*2 + jj) + ll] +
                                        s0i*x[ispan*(i*2 + jj) + ll + 1];
                          qq[2*i+1] = s0r*x[ispan*(i*2 + jj) + ll + 1] -
                                          s0i*x[ispan*(i*2 + jj) + ll];
                      }
                      for (i = 0; i < nn; i++) {
                          s0r = 0.0f;
                          s0i = 0.0f;
                          for (k = 0; k < nn; k++) {
                              int idx;

                              idx = 2*(i*nn + k);
                              s0r += cc[idx]*qq[2*k] -
                                         cc[idx+1]*qq[2*k+1];
                              s0i += cc[idx]*qq[2*k+1] +
                                         cc[idx+1]*qq[2*k];
                          }
                          yy[j*ispan + i*mp + ll] = s0r;
                          yy[j*ispan + i*mp + ll + 1] = s0i;
                      }
                  }
              }
              break;
          }
          default:
          {
              // radix matrix applied conjugated
              for (j = 0; j < mj; j += 2) {
                  jj = j * nn;
                  for (ll = 0; ll < ispan*2; ll += 2) {
                      qq[0] = x[ispan*(0 + jj) + ll];
                      qq[1] = x[ispan*(0 + jj) + ll + 1];
                      for (i = 1; i < nn; i++) {
                          s0r = wtbl[i*j*ispan];
                          s0i = wtbl[i*j*ispan + 1];
                          qq[2*i] = s0r*x[ispan*(i*2 + jj) + ll] -
                                        s0i*x[ispan*(i*2 + jj) + ll + 1];
                          qq[2*i+1] = s0r*x[ispan*(i*2 + jj) + ll + 1] +
                                          s0i*x[ispan*(i*2 + jj) + ll];
                      }
                      for (i = 0; i < nn; i++) {
                          s0r = 0.0f;
                          s0i = 0.0f;
                          for (k = 0; k < nn; k++) {
                              int idx;

                              idx = 2*(i*nn + k);
                              s0r += cc[idx]*qq[2*k] +
                                         cc[idx+1]*qq[2*k+1];
                              s0i += cc[idx]*qq[2*k+1] -
                                         cc[idx+1]*qq[2*k];
                          }
                          yy[j*ispan + i*mp + ll] = s0r;
                          yy[j*ispan + i*mp + ll + 1] = s0i;
                      }
                  }
              }
              break;
          }
        }
    }

    /**
     @me <H>Fft_func_scale</H>

     <P> scale the output of the transform.
     */
    void fft_func_scale (float x[], int n, int dirflag, int typeflag, int packflag) {
        // n is the plan size (complex points). A complex transform is scaled by 1/n; a real one by
        // 1/(4n), as its packing doubles the values and it spans 2n real points. Either way a
        // scaled forward transform gives the DFT divided by the number of input points, and a
        // scaled inverse undoes an unscaled forward one.
        if (n < 1) return;
        boolean real = (typeflag == FFT_FLAGS_REAL);
        float f = (float)(real ? 1.0/(4.0*n) : 1.0/n);
        int m = 2*n;
        if (real && dirflag == FFT_FLAGS_FORWARD && packflag == FFT_FLAGS_UNPACKED) m += 2;
        m = Math.min(m, x.length);
        for (int i = 0; i < m; i++) x[i] *= f;
    }

    /**
     @me <H>Fft_pack</H>

     <P> unpack real and imaginary parts for transform of real data.
     */
    void fft_pack (float x[], float wavetable[], int n,
                       int jsign, int packflag) {

        float ffr, ffi;
        int j, k, s;

        if (n < 1) {
            return;
        }
        
        switch(jsign)
        {
          case FFT_FLAGS_FORWARD:
          {
              ffr = x[0];
              ffi = x[1];
              x[0] = 2.0f*(ffr + ffi);
              x[1] = 2.0f*(ffr - ffi);

              for(k=2, j=2*n-2, s=4*n-2; k<=n; k=k+2, j=j-2, s=s-2)
              {
                float xr, xi, xrpyr, xipyi, xrmyr, ximyi, yr, yi, a, b, c, d;

                xr = x[k]; 
                yr = x[j];
                xrpyr = xr + yr; 
                xrmyr = xr - yr;
                xi = x[k+1]; 
                yi = x[j+1];
                xipyi = xi + yi; 
                ximyi = xi - yi;
                a = wavetable[s]; 
                b = wavetable[s+1];
                c = a*xipyi + b*xrmyr; 
                d = b*xipyi - a*xrmyr;
                x[k] = xrpyr + c; 
                x[k+1] = d + ximyi; 
                x[j] = xrpyr - c;
                x[j+1] = d - ximyi;
              }

              switch(packflag)
              {
                case FFT_FLAGS_UNPACKED:
                  x[2*n] = x[1];
                  x[2*n+1] = 0.0f;
                  x[1] = 0.0f;
                  break;
                case FFT_FLAGS_NONYQUIST:
                  x[1] = 0.0f;
                  break;
                default:
                  break;
              }
              
              break;
          }
          case FFT_FLAGS_INVERSE:
          {
              if (packflag == FFT_FLAGS_UNPACKED)
              {
                x[1] = x[2*n];
                x[2*n] = 0.0f;
                x[2*n+1] = 0.0f;
              }
              ffr = x[0];
              ffi = x[1];
              x[0] = ffr + ffi;
              x[1] = ffr - ffi;
              for(k=2, j=2*n-2, s=2*n+2; k<=n; k=k+2, j=j-2, s=s+2)
              {
                float xr, xi, xrpyr, xipyi, xrmyr, ximyi, yr, yi, a, b, c, d;
                
                xr = x[k]; 
                yr = x[j];
                xrpyr = xr + yr; 
                xrmyr = xr - yr;
                xi = x[k+1]; 
                yi = x[j+1];
                xipyi = xi + yi; 
                ximyi = xi - yi;
                a = wavetable[s]; 
                b = wavetable[s+1];
                c = a*xipyi + b*xrmyr; 
                d = b*xipyi - a*xrmyr;
                x[k] = xrpyr + c;
                x[k+1] = d + ximyi; 
                x[j] = xrpyr - c;
                x[j+1] = d - ximyi;
              }
             break;
          }
          default:
             break;
        }
    }

    /**
     @me <H>Fft_work</H>

     <P> computes the fast fourier transform.
     @ignore
     */
    protected final void fft_work (double x[]) {
        System.out.println("fft_work is not implemented for double data in Java.  Use native.");
    }
}
