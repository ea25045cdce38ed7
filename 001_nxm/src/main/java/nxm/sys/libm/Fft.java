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

   public static final int REAL = 1;
   public static final int COMPLEX = 2;
   public static final int FORWARD = 8;
   public static final int INVERSE = 16;
   public static final int PACKED = 32;
   public static final int UNPACKED = 64;
   public static final int NONYQUIST = 128;
   public static final int SCALE = 256;
   public static final int INITPLANS = 1 << 28;
   public static final int FREEPLANS = 1 << 29;
   public static final int VALIDPLAN = 1 << 30;

   private static final int FFT_RADIX_MIN = 2;
   private static final int FFT_RADIX_MAX = 32;

   	private static final int FFT_FLAGS_NULL =		0x00000000;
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
	private static boolean loaded = Shell.loadLibrary("sys", "libm", "Fft");
	private long planp;
	private int fflags;
	private int size;
	private int dir;
	private int nc;
	private int logn;
	private double[] twd;
	private double[] rtwd;
	private float[] twf;
	private float[] rtwf;
	private boolean useNative;
	private boolean useCuda;
	private DataFile hcbi;
	private DataFile hcbo;

	public Fft() {

	}


	public Fft(int size, int fftFlags) {
		init(size, fftFlags);
	}

	@Override
	public int validate(char type, int n, int mode) {
	
		switch(mode) {
		// Mode 33 is PACKED|REAL and 34 is PACKED|COMPLEX. A real input of n points gives n/2
		// output points, and any other mode returns -1.
		case 33:
			n = n/2;
			break;
		 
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
		// Falls back to a one-off Java plan when native math is off or the library did not load.
		boolean useNative = Native.useMath && loaded;
		
		if ( useNative ) {
			processNative(buf, size, flag);
		}
		else {
			Fft op = new Fft(size, flag);
			op.work(buf);
		}
	}
	
	private static native void processNative(Object buf, int size, int flag);
	private static native long initPlan(int size, int flag);
	private static native void workPlan(long planp, Object buf);
	private static native long freePlan(long planp);
	private static native long initPlanCU(int size, int flag);
	private static native void workPlanCU(long planp, Object buf);
	private static native long freePlanCU(long planp);

	/**
	 * The copy is skipped when src and dst are the same array. The transform runs in place on dst
	 * through process, not through this object's plan, and the result is always true.
	 */
	public boolean XX(float[] src, float[] dst, int size, int mode) {
		if ( src != dst ) {
			System.arraycopy(src, 0, dst, 0, size);
		}
		process(dst, size, mode);
		return true;
	}

	/**
	 * Returns the first size at or above the argument for which a plan can be built, constructing
	 * a trial Fft for each candidate.
	 */
	public static int validSize(int size, int flags) {
		while ( true ) {
			try {
				Fft fft = new Fft(size, flags);
				return size;
			} catch ( MidasException me ) {
				size++;
			}
		}
	}

	public void init(int size, int fftFlags) {
	
		fflags = fftFlags;
		this.size = size;
		if ( (fftFlags & COMPLEX) != 0 ) {
			// nc counts complex output points: size for complex, size/2 for real.
			nc = size;
		} else {
			nc = size/2;
		}
		if ( (fftFlags & INVERSE) != 0 ) {
			dir = -1;
		} else {
			dir = 1;
		}

		useNative = Native.useMath && loaded;
		useCuda = useNative && Native.useCuda;

		if ( useNative ) {
			planp = useCuda ? initPlanCU(size, fftFlags) : initPlan(size, fftFlags);
		} else {
			planp = init_internal();
		}
		
		// planp is the native plan handle or the 1/0 result of init_internal; 0 means the size or
		// flags cannot be planned.
		if ( planp == 0 ) {
			throw new MidasException("Problem initializing FFT plan: size=" + size + " flags=" + fftFlags);
		}
	}

	public void setDebugFileIn(Object ref, String filename) {
		hcbi = new DataFile();
		if ( ref instanceof MidasReference ) {
			hcbi.init((MidasReference)ref, filename, "2000", "SF", 0);
		} else {
			hcbi.init(Convert.ref2Midas(ref), filename, "2000", "SF", 0);
		}
		hcbi.setSubSize(size);
		hcbi.setSize(1.0);
		hcbi.open(2);
	}

	public void setDebugFileOut(Object ref, String filename) {
		hcbo = new DataFile();
		if ( ref instanceof MidasReference ) {
			hcbo.init((MidasReference)ref, filename, "2000", "CF", 0);
		} else {
			hcbo.init(Convert.ref2Midas(ref), filename, "2000", "CF", 0);
		}
		hcbo.setSubSize(nc);
		hcbo.setSize(1.0);
		hcbo.open(2);
	}

	public void work(Object buf) {
		if ( hcbi != null ) {
			// The debug input takes size floats of 4 bytes; the output takes nc complex float
			// pairs of 8 bytes.
			hcbi.write(Convert.o2ba(buf), 0, size*4);
		}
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
			// Bytes are read as floats four at a time, transformed and written back into the same
			// array; bytes past the last multiple of 4 are not touched.
			byte bbuf[] = (byte[])buf;
			float fbuf[] = new float[bbuf.length/4];
			Convert.bb2ja(bbuf, 0, (byte)'F', fbuf, 0, (byte)'F', fbuf.length);
			fft_work(fbuf);
			Convert.ja2bb(fbuf, 0, (byte)'F', bbuf, 0, (byte)'F', fbuf.length);
		}
		if ( hcbo != null ) {
			hcbo.write(Convert.o2ba(buf), 0, nc*8);
		}
	}
	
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
			float buf[] = data.castF(true);
			fft_work(buf);
			data.uncast(buf, true);
		}
		if ( hcbo != null ) {
			hcbo.write(data.buf, 0, nc*8);
		}
	}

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

	public void rotateSF(float buf[]) {
		int i = 0;
		int j = 0;
		// Rotates right by size/2-1 elements so the element at size/2+1 lands first; for size 8,
		// b0..b7 becomes b5,b6,b7,b0,b1,b2,b3,b4.
		int k = size/2 + 1;
		
		float first = buf[j++];
		float second = buf[j++];
		while ( k < size ) {
			buf[i++] = buf[k];
			buf[k++] = buf[j++];
		}
		buf[i++] = first;
		buf[i++] = second;
	}

	public void rotateCF(float buf[]) {
		int i = 0;
		int j = 0;
		// The same rotation counted in complex pairs: k = size+2 floats is pair size/2+1.
		int k = size + 2;

		float ar = buf[j++];
		float ai = buf[j++];
		float br = buf[j++];
		float bi = buf[j++];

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

	public void shiftLeftSF(float buf[], int n) {
		int i = size-1;
		int j = size-1;
		// With n = size/2-1 this undoes rotateSF; for size 8 and n 3, b5,b6,b7,b0..b4 returns to
		// b0..b7.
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
		// Complex-pair form of shiftLeftSF; k indexes floats, so it starts at the last float of
		// pair n-1.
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
		// Only native plans are released, and freePlan's return value replaces planp.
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

		// The checks run in order, so later flags win: COMPLEX over REAL, INVERSE over FORWARD,
		// NONYQUIST over UNPACKED over PACKED. With neither type flag the plan is complex and
		// forward.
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

		// A real transform of size points runs as a complex transform of size/2 points, e.g. 1024
		// real points use a 512-point plan.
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

			// fft_genradix leaves passid[i] = i, so this keeps the used radices in ascending order
			// with their counts; fft_work walks the list backwards.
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
			planRadixevenodd = (int) intmod(planRadixevenodd,2); 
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
				// The twiddle table covers the full point count: planSize for complex, 2*planSize
				// (the original size) for real; both buffers get 8 spare floats.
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
					// The generic pass keeps a full complex DFT matrix of n*n entries, e.g. 98
					// floats for a factor of 7.
					planRdxgen_w = new float[nsize*nsize*2];
					fft_generic_matrix(nsize,planRdxgen_w);
				}
				// This becomes planp: 0 makes init throw, and 1 only marks a valid Java plan,
				// which free never hands to the native release.
				return planValidflag == FFT_FLAGS_VALIDPLAN ? 1 : 0;
		}
			
	void fft_work(float ain[])
	{
		
		int iradix, iradixcnt;
		int ii,jj,partialproduct;
		boolean isthesamebuffer = true;//source is the input array
		// Sources start at ain, and the first destination is ain only when the pass count is odd.
		// With an even count the passes alternate ain to work buffer and back. With an odd count
		// the first pass has ain as both source and destination. Either way the last pass writes
		// into ain.
		boolean isthenewbuffer = planRadixevenodd != 0 ;//destination is the input array for an odd pass count
                // Sizes below 2 and invalid plans (planSize 0) leave the buffer untouched.
                if (planSize < 2) return;
			
		// Real inverse transforms call fft_pack before the passes; real forward ones call it after
		// them.
		if(planType == FFT_FLAGS_REAL && planDirection == FFT_FLAGS_INVERSE) {
			fft_pack(ain,planTwidtable,planSize,planDirection,planPacking);	
		}
		partialproduct = planSize;
		
			//the generic pass runs before the radix passes
			if (planRadixgeneric != 0){
				partialproduct=(int)partialproduct/planRadixgeneric;
				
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
			
			// The radix passes run largest radix first, after the generic pass. partialproduct is
			// divided by each radix and ends at 1, e.g. 1000 goes 125, 25, 5, 1.
			for (ii = planRadixcount-1;ii >=0; ii--) {
				iradix = planRadixpassid[ii] > 0 ? planRadixpassid[ii] : 1;
				iradixcnt = planRadixpasscnt[ii];
				for (jj=iradixcnt;jj>0;jj--) {
					partialproduct = (int)partialproduct/iradix;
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
		
		// The argument is not used; factoring starts from planSize, so planSize must be set before
		// each call.
		nsize = (planSize>0) ?  planSize : 0;		
		planRadixgeneric = 0;	// init radixgeneric to 0
		//init the list of pass radix
		for (ii=0; ii<FFT_RADIX_MAX+1; ii++) {			
			planRadixpassid[ii] = ii;
			planRadixpasscnt[ii] = 0;
		}	
		// Radices are tried from largest to smallest, and each is divided out while it still
		// divides; the bounds test uses the remaining factor. Example: 1000 gives one pass of 8
		// and three of 5. 8192 gives one pass of 16 (above 4000, at most one pass) and three of 8.
		// Radix 32 has bounds 0..0 and is never chosen.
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
						nsize = (int)(nsize/ii);	//factor out radix considered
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
			// An odd n gives nfft 0 and so -1.
			nfft =  intmod(n,2) == 0 ? (int)(n/2) : 0;  // a real fft needs an even n
		}
		if (nfft > 0) {
			fft_genradix(nfft);
		} else {
			irtn = -1;

		}
		if (planRadixgeneric > 0) {
			// A generic factor above 101 makes the size invalid, e.g. a complex size of 206 = 2 *
			// 103.
			irtn = planRadixgeneric > 101? -1 : 0;
		}
		
		if(n<1){
			irtn =-1;
		}
		return irtn;	
	}
	
}
