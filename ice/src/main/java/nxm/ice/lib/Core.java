package nxm.ice.lib;

import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

// Defines a "Virtual" buffer interface to executable Cores
// Support buffer-to-buffer, buffer-to-stream, array-to-array (invoke)
public class Core extends CoreComponent {
// Core Object Halo Parameters
	public class HALO {
		public int sys, dec, gain, rate, ratio, frame, freq, flag;
		public int user0, user1, user2, user3, user4, user5, user6, user7;
		public int func,fmts,flow,impl,flgs,psize;
		public int status,scid,mcid,ncvar,name1,name2,state,vbpr;
		public boolean prep;
		public int loadOff;
		public long config,setkey,getkey;
		public long init,work,free,set,get,open,process,close;
		}
	public HALO halo = new HALO();
	public String name;

//----------------------------------------------- Public Interface and Methods
	public static Core forName(String name, Args args) {
		return CoreFactory.getCore(name,args);
		}

	public Core() { setFlow(0); }

	public void initSub(int scid,HALO ph) {
		halo.scid = scid;
		halo.vbpr = ph.vbpr;
		halo.impl = ph.impl;
		if(scid > 0) this.init(); // Do not init primary
		}

	public void allocNative(String cfg) {
		System.out.println("Err: Should not be calling allocNative from this implementation");
		} 	// For implementations with native code

	public Buffer getBuffer(int bn,int sizeI,int sizeO) { 	// Return a Buffer Object
		// Any impl above 0 (JVM) counts as native.
		boolean nat = (halo.impl > 0); 		// Is it associated with native code
		return new Buffer(bn*2, sizeI*8, sizeO*8,nat);
		}

	public Buffer getBuffer(int bn,String fi,String fo) {
		int cvt = 0;
		int sizeI = Data.getBPA(fi);	// Get Bytes Per Array (of item) - can be ALL
		int sizeO = Data.getBPA(fo);
		// Equal formats, or NH on either side, need no conversion. Otherwise both strings need at
		// least two characters.
		if(!fi.equals(fo) && !(fi.equals("NH") || fo.equals("NH"))) {
			if((fi.charAt(1) == 'B') && (fo.charAt(1) == 'I'))
				cvt = 1;
			else if( ((fi.equals("CJ")) && (fo.equals("CI"))))
				cvt = 2;
			else if(sizeI != sizeO)
				System.out.println("Buffer format convert "+fi+" to "+fo+" not handled yet");
			}
		Buffer b = getBuffer(bn,sizeI,sizeO);
		b.cvt = cvt;
		return b;
		}

	public void setFlow(int flow) { halo.flow = flow; }

	public int  init()  { return(0); } 	// Core-specific one-time only initialization
	/**
	 * state is 1 while open and 0 after close.
	 */
	public int  open()  { halo.state = 1; return(0); 		} 	// Open Core - Before processing
	public int  process() { 		// Default 1-Step Operation
		System.out.println("This method process() should have been overridden");
		// The sleep keeps a caller that retries on -1 from spinning.
		Time.sleep(1);
		return(-1);
		}
	public int  process(Buffer bi, Buffer bo) { 		// Default Buffer Operation
		// Flow 1 is STREAM, so both buffers must be Stream objects here or the cast fails.
		if(halo.flow == STREAM)	return(process((Stream)bi,(Stream)bo));
		System.out.println("This flow=BUFFER method process(bi,bo) should have been overridden");
		Time.sleep(1);
		return(-1);
		}
	public int  process(Buffer bi, Stream so) { 		// Default Buffer-to-Stream Operation
		System.out.println("This flow=BUFSTR method process(bi,so) should have been overridden");
		Time.sleep(1);
		return(-1);
		}
	public int  process(Stream si,Stream so) { 		// Default Stream-to-Stream Operation
		System.out.println("This flow=STREAM method process(si,so) should have been overridden");
		Time.sleep(1);
		return(-1);
		}
	public int  process(Buffer bi, Stream si,Stream so,Stream sp) { 		// Packet Operation
		System.out.println("This flow=PACKET method process(bi,sip,so,sop) should have been overridden");
		Time.sleep(1);
		return(-1);
		}
	public int  poll() 			// Check for data waiting or can be output
			{ return(0); } 	// Default processing model is synchronous
	public int  close() 		// Close Core
			{ halo.state = 0; return(0); } 	// Default close model

// Case-insensitive key match, ignoring a trailing ? on the key string.
// A "T:" type prefix is stripped, except S: is kept when both sides carry a prefix.
	public boolean isMatch(String keystr,String key) {
		if(keystr.endsWith("?")) keystr = keystr.substring(0,keystr.length()-1); 	// Do not care if found or not
		boolean p1 = (keystr.length() > 2) && ( keystr.charAt(1) == ':'); 	// See if is V: form
		boolean p2 = (key.length() > 2) && ( key.charAt(1) == ':'); 	// See if is V: form
		// Example: "S:X" against "L:X" keeps "S:X" but strips "L:", so they do not match, while
		// "L:X" against "D:X" strips both and matches. A string of two characters or fewer is
		// never stripped.
		if(p1 && ( !p2 || !keystr.startsWith("S:"))) keystr = keystr.substring(2);
		if(p2 && ( !p1 || !key.startsWith("S:"))) key = key.substring(2); // Do not strip S:
		return(key.equalsIgnoreCase(keystr));
		}

 // Check a keystring to see if it is a match for submodule v_... given keystr=v_key
	public boolean isSubMatch(String kstr,String key) {
		int i = kstr.indexOf('_'); 	// See if qualified by submodule/prefix
		// "V_GAIN" matches key "V". With no _ after the first character, nothing matches.
		if(i <= 0) return false;
		return(isMatch(kstr.substring(0,i),key));
		}

	public String subKey(String kstr) { 		// Return key without V_ portion
		int i = kstr.indexOf('_'); 	// See if qualified by submodule/prefix
		// With no prefix, or a leading _, the result is an empty key.
		if(i <= 0) return "";
		return kstr.substring(i+1);
		}

// Basic Set/Get Data and Value Primitives
	public int set(String key,Value val) { 		// Change value
		// Submodules refuse every set with -1 before any key is examined.
		if(halo.scid > 0) 		// Submodule (cannot override primary)
			return(-1);
		// startsWith also accepts longer keys that begin with NAME.
		if(key.startsWith("NAME") || key.startsWith("S:NAME"))
			return(0); 	// No need to also set the name
		else if(key.equals("ICE.CONFIG")) {
			System.out.println("Setting the key="+key+" to "+val);
			return(0); }
		// Keys that no override handles reach this point and throw instead of returning -1.
		throw new MidasException("Problem setting key="+key+" to value="+val);
		}
	public synchronized int  set(String key,Data d)
		{ return(set(key,new Value(d.buf,d.mode,d.type,0,d.size))); }

	public int  set(String key,String val)
		{ return(set(key,new Data(val))); }
	public int  set(String key,double val)
		{ return(set(key,new Data(val))); }
	public int  set(String key,float val)
		{ return(set(key,new Data(val))); }
	public int  set(String key,int val)
		{ return(set(key,new Data(val))); }
	/**
	 * Booleans are stored as 1 or 0.
	 */
	public int  set(String key,boolean val)
		{ return(set(key,new Data(val?1:0))); }

	public int  set(String key,float[] val)
		{ return(set(key,new Data(val))); }
	public int  set(String key,int[] val)
		{ return(set(key,new Data(val))); }
	public int  set(String key,short[] val)
		{ return(set(key,new Data(val))); }
	public int  set(String key,byte[] val)
		{ return(set(key,new Data(val))); }

// Set keys from keypairs of a keystring of the form
// Key1="Value",Key2=Value2,Key3={[1,2,3],[4,5,6]}
	public int setKeyFile(String keystr,boolean vb) {
		return(setKeyTable(null,Convert.o2t(keystr,Shell.getMidasContext()),vb));
		}
	public int setKeyTable(String prefix,Table t,boolean vb) {
		int nk=0;
		t.setMode("KV");
		String[] ky = t.getKeys();
		for (int i=0; i<ky.length; i++) {
			String key = ky[i];
			Object obj = t.get(key);
			// A nested table recurses with its own key as the submodule prefix. Its count is not
			// added to nk.
			if(obj instanceof Table)
				setKeyTable(key,(Table) obj,vb);
			else if(obj != null && !obj.equals("") && !obj.equals("NULL") && !key.endsWith("?")) {
				Data d = t.getData(key);
				// The second format character is the type, and A is set as S.
				String ftyp = (d.getFormat()).substring(1,2);
				if(ftyp.equals("A")) ftyp = "S";
				if(prefix != null)
					key = prefix+"_"+key;
				// Example: under table key "V", an entry GAIN whose type is F becomes "F:V_GAIN".
				// Types other than S, L, F and D get no prefix.
				if("SLFD".indexOf(ftyp) >= 0)
					key = ftyp+":"+key;
				if(vb) System.out.println("Set Key="+key+" Value="+obj);
				set(key,d);
				nk++;
				}
			}
		return(nk);
	}

//  Basic Set/Get Data Primitives
	public int get(String key,Value val) { 		// Get value for key
		if(halo.scid > 0)		// Submodule
			return(-1);
		// BOGUS keys succeed with 0 and leave val untouched.
		if(key.startsWith("BOGUS")) {
			}
		else if (key.equals("NAME") || key.equals("S:NAME"))
			val.fromS(name);
		else if (key.endsWith("?"))
			return(-1);
		else if (key.equals("TIME") || key.equals("D:TIME"))
			val.fromD(Time.current());
		else if (key.equals("SSM") || key.equals("F:SSM"))
			val.fromF((float) Time.currentTime().getSoD());
		else {
			System.out.println("Core get of key="+key+" not handled");
			return(-1);
			}
		return(0);
	}

	public int get(String key,Data d)
		{ return(get(key,new Value(d.buf,d.mode,d.type,0,d.size))); }

	public int get(String key,Data d,int offset,int asize)
		{ return(get(key,new Value(d.buf,d.mode,d.type,offset,asize))); }

	public Data get(String key,byte ftype) {
		Data d = new Data(); 	// Returns data object of size 1 of ftype
		d.setType(ftype);
		d.setSize(1);
		// Null signals an unhandled key. getS, getD, getF, getL and getState dereference the
		// result, so they throw in that case.
		if(get(key,d) < 0) return(null);
		return(d);
		}

	public Data get(String key) { 		// Get data W/Format Given
		byte ftype = 'L'; 	// Default type of Long
		// "F:SSM" is read as a float, while a bare "SSM" defaults to L.
		if(key.indexOf(':') == 1)
			ftype = (byte) key.charAt(0);
		return(get(key,ftype));
		}
	public String getS(String key)
		{ return(get(key,(byte) 'S').toString()); }
	public double getD(String key)
		{ return(get(key,(byte) 'D').toD()); }
	public float getF(String key)
		{ return(get(key,(byte) 'F').toF()); }
	public int getL(String key)
		{ return(get(key,(byte) 'L').toL()); }
	public boolean getState(String key)
		{ return(get(key,(byte) 'L').toL() > 0); }

// Build a data array of data values specified by a list of variable names
// In the form "(name1,name2,...)"
	public int getList(String list,Data d) { 		// Get value from key list into d
		int i,nc=0;
		int np = 0;
		int slen = list.length();
		// A leading ( is skipped, and the last character, taken as the closing ), is excluded.
		if(list.charAt(0) == '(') { np = 1; slen--; }
		while(np < slen) { 		// Parse the input name list
			i = list.indexOf(',',np);
			if(i < 0) i = slen;
			String key = list.substring(np,i);
			char ftyp = 'F';
			// Every name needs at least two characters. Names without a prefix default to F.
			if(key.charAt(1) == ':')	// Get format if not default
				ftyp = key.charAt(0);
			// nc is the running offset into d. A failed get adds no space, so later values move
			// up. For "(F:A,D:B)", A goes at 0 and B follows A's size.
			if( get(key,d,nc,1) >= 0)		// Get value to this location
				nc += Data.getBPS(ftyp);
			np = i+1;
			}
		// Returns the sum of the Data.getBPS sizes stored, or 0 if none were stored.
		return(nc);
		}

// Check a keyword list for a match against the given mask
	public boolean isSet(String key,String klist,int mi) {
		// True when any bit of mi is among those Parser.mask gives for key in klist.
		return( (mi & Parser.mask(key,klist,0)) != 0);
		}

// Get the proper underlying DATA TYPE for this implementation
	public byte getDataType() { return(CoreFactory.getDataType(halo.impl));	}

// Functions available to Cores {can be overridden}
	public static int getFormats(String fmt) { 	// Format Flag for a format string
		int flg = 0;
		char ftype = fmt.charAt(0);
		char fpres = fmt.charAt(1);
		// An unlisted type letter leaves flag 0, which is the same flag as I.
		if(fpres == 'I') flg = 0;
		else if(fpres == 'B') flg = 1;
		else if(fpres == 'N') flg = 2;
		else if(fpres == 'P') flg = 3;
		else if(fpres == 'L') flg = 4;
		else if(fpres == 'X') flg = 5;
		else if(fpres == 'F') flg = 6;
		else if(fpres == 'D') flg = 7;
		if(ftype == 'C') flg |= 0x8; 		// Fill in complex format
		return(flg);
	}

	public static int getFormats(String fmt1,String fmt2) { 		// Get Formats Flag
		// Formats are packed one per byte. For example, ("CI","SF") gives 0x08 | 0x06<<8 = 0x0608.
		int flg = getFormats(fmt1) << 0 |
				  getFormats(fmt2) << 8 ;
		return(flg);
		}

	public static int getFormats(String fmt1,String fmt2,String fmt3) { 		// Get Formats Flag 
		int flg = getFormats(fmt1) << 0 |
				  getFormats(fmt2) << 8 |
				  getFormats(fmt3) << 16 ;
		return(flg);
		}

	public int getFormatBits(int stflg,int io) { 		// Get Bits Per Array for format/stream
		// Each format occupies one byte of the flag, with io counting from 1: io=1 reads bits 0-7
		// and io=2 reads bits 8-15.
		int stypp = (stflg >> ((io-1)*8)) & 0xFF;
		int num = 1;
		// Complex doubles the count. For example, "CI" gives 0x08, so 2*16 = 32 bits per array.
		if((stypp & 0x8) != 0) { 	// Size is in number of pairs for complex
			num = 2;
			stypp &= 0x7; 	// Get just kind of format
			}
		switch (stypp) {
			case(0):				// Integer format
				num *= 16;
				break;
			case(1):				// Byte format
				num *= 8;
				break;
			case(2):				// Nibble format
				num *= 4;
				break;
			case(4):				// Long Format
				num *= 32;
				break;
			case(5):				// Integer I*8
				num *= 64;
				break;
			case(6):				// Single precision
				num *= 32;
				break;
			case(7):				// Double precision
				num *= 64;
				break;
			case(3):				// Packed bit format
				num *= 1;
				break;
			}
		return(num);
		}

	public int getFormatBytes(int stflg,int io) { 		// Get Bytes Per Array for format IO
		int np = getFormatBits(stflg,io) >> 3;
		// Packed bits (1 or 2 bits) and nibbles (4 or 8 bits) shift down to 0 bytes, so they are
		// raised to 1.
		if(np <= 0) np = 1; 			// At least 1 byte per array
		return(np);
		}

	public int getFormatBytes(int io)
		{ return(getFormatBytes(halo.fmts,io)); }
	public int getFormatBits(int io)
		{ return(getFormatBits(halo.fmts,io)); }

	public int getFormatMode(int stflg,int io) { 		// Get data mode for format IO
		int stypp = stflg >> ((io-1)*8);
		stypp = stypp & 0xFF;
		int mode = 1;
		if((stypp & 0x8) != 0) mode = 2; 	// Complex Format
		return(mode);
		}

	public int getFormatMode(int io)
		{ return(getFormatMode(halo.fmts,io)); }

	public int setFormats(String fmt1,String fmt2) {
		halo.fmts = getFormats(fmt1,fmt2);
		return(halo.fmts);
		}

	public int setSCID(int scid) {
		halo.scid = scid;
		return(halo.scid);
		}

	public int setMCID(int mcid) {
		halo.mcid = mcid;
		return(halo.mcid);
		}

	public int setTraceMode(int mode) {
		// Trace mode occupies bits 24 and up. It is ORed in, so bits set earlier are never
		// cleared.
		halo.flgs = halo.flgs | (mode << 24);
		return(halo.flgs);
		}

	public int getTraceData(int what) { return(0); }
	public void getVars(String var) { }
	public void putVars(String var) { }
	public void upDate(String entity) { }

	public int load(Stream s,DataFile df) { 	// Load Stream from DataFile, CVT types
		if(halo.impl > 0) {
			long sp = CoreNative.loadStreamBuffer(s.handle);
			int navail = CoreNative.loadStreamAvail(s.handle);
			navail = df.read(sp,0,navail);
			// Float data is converted in place after reading, for impl 5 and 6.
			if((df.getFormatType() == 'F') && (halo.impl >= CoreFactory.CORE_TYPE_FPGA))
				CoreNative.fp2fptx(sp,navail);
			return CoreNative.loadStreamStatus(s.handle,navail);
			}
		return(s.load(df));
		}

	public int unload(Stream s,DataFile df) { 	// Unload Stream into DataFile, CVT types
		if(halo.impl > 0) {
			long sp = CoreNative.unloadStreamBuffer(s.handle);
			int ndata = CoreNative.unloadStreamAvail(s.handle);
			// For writing, the conversion runs before the write, the reverse of the order in load.
			if((df.getFormatType() == 'F') && (halo.impl >= CoreFactory.CORE_TYPE_FPGA))
				CoreNative.fptx2fp(sp,ndata);
			ndata = df.write(sp,0,ndata);
			return CoreNative.unloadStreamStatus(s.handle,ndata);
			}
		return(s.unload(df));
		}

	}
// ========================================= End of Core Superclass Definition
