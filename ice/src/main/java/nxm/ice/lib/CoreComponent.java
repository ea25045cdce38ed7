package nxm.ice.lib;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;

public class CoreComponent extends CoreCommon {
	/**
	 * Value class used to pass arguments to ICE component public interface getter and setter methods.
	 * Value instances hold both mode and type values (as parsed from notation strings
	 * used in ICE component interface definitions) as well as byte array storage.
	 * Byte array storage can be allocated:
	 * 1. via the public constructor
	 * 2. by passing in a byte array argument for the wrapped byte buffer
	 */
	public static class Value {
		public byte[] buf;										// wrapped byte buffer
		public int len;											// length in bytes
		public byte mode;										// first character of mode/type string
		public byte type;										// second character of mode/type string: B, I, L, F, D, S (for string)
		public int spa;											// scalars per array element, from mode
		public int bps;											// bytes-per-scalar from {byte, short, int, float, double}
		public int bpa;											// bytes-per-array
		public int boff;										// byte offset into buffer for the fromX/toX methods

		private int scalars;									// number of scalars held in len bytes of storage, used by converters

		public static final String handleArgs = "i:wen,i:8:woff,i:BPW:wbus,i:ren,i:8:roff,o:BPW:rbus";
		public static final String handleAuto = "getB=i,getI=i,getL=i,getF=i,getCF=io,getCIF=io,getCIFx=i,getCIFy=i,setB=ii,setI=ii,setL=ii,setF=ii,setCF=ii,setCFxy=iii,setCFI=ii,setCFIS2=iii";
		public static final String handleMethod_getB = "$ren=T,$roff=%1,x=1,%0=$rbus,o=1";
		public static final String handleMethod_getI = "$ren=T,$roff=%1,x=1,%0=$rbus,o=1";
		public static final String handleMethod_getL = "$ren=T,$roff=%1,x=1,%0=$rbus,o=1";
		public static final String handleMethod_getF = "$ren=T,$roff=%1,x=1,%0=$rbus,o=1";
		public static final String handleMethod_getCF = "$ren=T,$roff=%1,x=1,%2=$rbus,o=1";
		public static final String handleMethod_getCIF = "$ren=T,$roff=%1,x=1,%2=CI2CF($rbus),o=1";
		public static final String handleMethod_setB = "$wen=T,$woff=%1,$wbus=%2,x=0,o=1";
		public static final String handleMethod_setI = "$wen=T,$woff=%1,$wbus=%2,x=0,o=1";
		public static final String handleMethod_setL = "$wen=T,$woff=%1,$wbus=%2,x=0,o=1";
		public static final String handleMethod_setF = "$wen=T,$woff=%1,$wbus=%2,x=0,o=1";
		public static final String handleMethod_setCF = "$wen=T,$woff=%1,$wbus=%2,x=0,o=1";
		public static final String handleMethod_setCFxy = "$wen=T,$woff=%1,$wbus=muxf(%2,%3),x=0,o=1";
		public static final String handleMethod_setCFI = "$wen=T,$woff=%1,$wbus=CF2CI(%2),x=0,o=1";
		public static final String handleMethod_setCFIS2 = "$wen=T,$woff=0,$wbus=CF2CIS2(%1,%2,%3),x=0,o=1";

		/**Allocate a byte buffer of the size specified by the mode/type string
		 *
		 * @param modeString	mode character followed by type character
		 * @param count			number of array elements
		 * @param dummy			unused, disambiguates against the second constructor
		 */
		public Value(String modeString, int count, int dummy) {		// allocate our own byte array buffer
			this(modeString, count);
		}

		/**Allocate a byte buffer of the size specified by the mode/type string
		 *
		 * @param modeString	mode character followed by type character
		 * @param count			number of array elements
		 */
		public Value(String modeString, int count) {		// allocate our own byte array buffer

			// The mode string needs at least 2 characters, mode first, then type.
			this.mode	= (byte)( modeString.charAt(0) );	// ICE public interface specification mode
			this.type	= (byte)( modeString.charAt(1) );	// ICE public interface specification type

			this.spa	= Data.getSPA(mode);				// set scalars-per-array based on mode
			this.bps	= Data.getBPS(type);				// set bytes-per scalar based on type
			this.bpa	= this.spa * this.bps;				// set bytes-per-array
			this.len	= this.bpa * count;					// set our length in bytes
			// scalars counts every scalar in the storage (count*spa); the toLA/toFA/toDA
			// converters size their arrays from it.
			this.scalars= this.len / this.bps;				// number of scalars held in len bytes of storage, used by converters

			buf = new byte[len];							// allocate our backing store
		}

		/**Construct from external byte buffer
		 *
		 * @param buf
		 * @param mode
		 * @param type
		 * @param boff		byte offset into buffer for the fromX/toX methods
		 * @param count		number of array elements
		 */
		public Value(byte[] buf, byte mode, byte type, int boff, int count) {

			this.buf	= buf;
			this.mode	= mode;							// caller specified
			this.type	= type;							// caller specified
			this.boff	= boff;

			this.spa	= Data.getSPA(mode);			// set scalars-per-array based on mode
			this.bps	= Data.getBPS(type);			// set bytes-per scalar based on type
			this.bpa	= this.spa * this.bps;			// set bytes-per-array
			this.len	= count * bpa;					// set our length in bytes
			this.scalars= this.len / this.bps;			// number of scalars held in len bytes of storage, used by converters
		}

		/**Set the size of an array mode Value
		 * @param size		array element count
		 */
		public void setSize(int size) {		// set array element count (as a length in bytes)

			// This changes only the logical length and never reallocates. A size larger than the
			// buffer is allowed after a message, so later copies that use len can run past buf.
			int sizeBytes = size * bpa;

			if (sizeBytes > len) System.out.println("Value setSize="+size+" with BPA="+bpa+" greater than allocated len="+len);
			len  = sizeBytes;
		}

		/**Set the BytesPerArray of an array mode Value
		 *
		 * @param bpa		bytes per array element
		 */
		public void setBPA(int bpa) {
			// Only bpa changes; len and scalars stay at their old values.
			if (bpa > this.bpa) System.out.println("Value setBPA="+bpa+" greater than allocated BPA="+this.bpa);

			this.bpa = bpa;
		}

		public void fromL(int value) {
			Convert.packL(buf, boff, value);		// store 32-bit integer into buffer
		}

		public void fromF(float value) {
			Convert.packF(buf, boff, value);		// store 32-bit float into buffer
		}

		public void fromD(double value) {
			Convert.packD(buf, boff, value);		// store 64-bit float into buffer
		}

		public void fromS(String value) {
			setS(value);							// store String into buffer
		}

		/**Get first scalar with conversion
		 *
		 * @return	first scalar as int
		 */
		public int toL() {
			// Fast path when the storage type matches. Otherwise the value is converted from
			// element 0, which ignores boff.
			return( type == 'L'	? Convert.unpackL(buf, boff)	: getxL(0) );
		}

		public float toF() {
			return( type == 'F'	? Convert.unpackF(buf, boff)	: (float)getxD(0) );
		}

		public double toD() {
			return( type == 'D'	? Convert.unpackD(buf, boff)	: getxD(0) );
		}

		public String toS() {
			int sLen = len;
			while(sLen > 0 && buf[sLen-1] <= 0x20) --sLen;			// trim trailing control chars and spaces (from C)

			return new String(buf, 0, sLen);
		}

		@Override
		public String toString() {

			if (type == 'S' || type == 'A') return toS();			// String or ByteArray
			else if (type == 'D') return Convert.d2s( toD() );
			else if (type == 'F') return Convert.d2s( toF() );
			return Convert.l2s( toL() );		// Byte, Short, Long
		}

		/**
		 * @param list			comma separated list of items
		 * @param entry			list entry to be stored
		 */
		public void fromList(String list, int entry) {

			// Unlike setS, this writes into the existing buffer, so the item must fit in buf.
			String item = getListItem(list, entry, -2);

			len = item.length();
			Convert.packS(buf, 0, len, item);
		}

		/**Parse value formatted as item and translate to numeric code based on ICE data definition string
		 * @param list*/
		public int toItem(String list) {
			String item = Convert.unpackS(buf, 0, len);

			int code = findListItem(list, item, -2);

			// The item is only reported when the code is below -1; the code is returned either
			// way.
			if (code < -1) System.out.println("Item="+item+" not found in list="+list);

			return code;
		}

		public int toMask(String list) {
			int mask = 0;

			String items = Convert.unpackS(buf, 0, len);

			// "None" and "All" are whole-list keywords, checked without regard to case, that clear
			// or set all 32 bits.
			if (items.equalsIgnoreCase("None"))	return 0x00000000;
			if (items.equalsIgnoreCase("All"  ))	return 0xFFFFFFFF;

			// At most 32 items are read because each one maps to one bit of an int mask.
			for (int i = 0; i < 32; i++) {
				String item = getListItem(items, i, 0);
				// len is reset to each item's length as a side effect, so the Value's length
				// changes after this call.
				len	 = item.length();

				if (item == null || item.length() == 0) continue;			 // skip blank and empty strings
				if (item.equals("Undefined"))	break;						 // list terminator

				int code = findListItem(list, item, 0);

				if (code < 0) System.out.println("Item="+item+" not found in list="+list);
				else mask |= (1<<code);
			}

			return mask;
		}

		/**Convert value to an int array
		 *
		 * @return		int array
		 */
		public int[] toLA() {
			int[] LA	= new int[scalars];

			// This always reads from offset 0 and ignores boff.
			Convert.bb2ja(buf, 0, type, LA, 0, (byte)'I', scalars);

			return LA;
		}

		/**Convert value to a float array
		 *
		 * @return		float array
		 */
		public float[] toFA() {
			float[] FA	= new float[scalars];

			Convert.bb2ja(buf, 0, type, FA, 0, (byte)'F', scalars);

			return FA;
		}

		/**Convert value to a double array
		 *
		 * @return		double array
		 */
		public double[] toDA() {
			double[] DA	= new double[scalars];

			Convert.bb2ja(buf, 0, type, DA, 0, (byte)'D', scalars);

			return DA;
		}

		/**Access to the buffer with conversion to double
		 *
		 * @param	scalar index
		 * @return	datum converted to double
		 */
		public double getxD(int i) {
			switch (type) {
				case 'B':	return getB(i);
				case 'I':	return getI(i);
				case 'L':	return getL(i);
				case 'F':	return getF(i);
				case 'D':	return getD(i);
				// Types other than B, I, L, F and D, strings included, read as 0.
				default:	return 0;
			}
		}

		/**Access to the buffer with conversion to int
		 *
		 * @param	scalar index
		 * @return	datum converted to int
		 */
		public int getxL(int i) {
			switch (type) {
				case 'B':	return getB(i);
				case 'I':	return getI(i);
				case 'L':	return getL(i);
				case 'F':	return (int) getF(i);
				case 'D':	return (int) getD(i);
				default:	return 0;
			}
		}

		public void setS(String value) {
			// The Value becomes a 1-byte-per-scalar string. buf is replaced with a new array, and
			// scalars keeps its old count.
			type = 'S';						// make this a string
			bps = 1;						// bytes per scalar
			spa = 1;						// scalars per array
			bpa = 1;						// bytes per array
			// The bytes come from the platform default charset, so non-ASCII text may not
			// round-trip the same way on every host.
			buf = value.getBytes();			// replaces the buffer with a new one
			len = buf.length;
		}

		public void setB(int i, byte value) {
			buf[i] = value;
		}

		public void setI(int i, short value) {
			// The element index is turned into a byte offset by shifting: 2 bytes for I, 4 for L
			// and F, 8 for D. These setters ignore boff.
			Convert.packI(buf, i<<1, value);
		}

		public void setL(int i, int value) {
			Convert.packL(buf, i<<2, value);
		}

		public void setF(int i, float value) {
			Convert.packF(buf, i<<2, value);
		}

		public void setD(int i, double value) {
			Convert.packD(buf, i<<3, value);
		}

		public void setCF(int i, CoreCommon.CxFloat value) {
			int j = i<<3;					// need to left-shift by 3 because CF takes 8 bytes per entry
			Convert.packF(buf,  j, value.x);
			Convert.packF(buf, j+4, value.y);
		}

		public void setCFxy(int i, float x, float y) {
			int j = i<<3;					// need to left-shift by 3 because CF takes 8 bytes per entry
			Convert.packF(buf,  j, x);
			Convert.packF(buf, j+4, y);
		}

		public void setCFIxy(int i, float x, float y) {
			int j = i<<2;					// need to left-shift by 2 because CIF takes 4 bytes per entry
			// Scaling by 32768 maps [-1, 1) onto signed 16 bits; rint rounds halves to even. The
			// short cast wraps inputs of 1.0 or more instead of clamping them.
			Convert.packI(buf, j,  (short)Math.rint(x*32768) );
			Convert.packI(buf, j+2, (short)Math.rint(y*32768) );
		}

		public void setCFI(int i, CoreCommon.CxFloat value) {
			int j = i<<2;					// need to left-shift by 2 because CIF takes 4 bytes per entry
			Convert.packI(buf,  j, (short)Math.rint(value.x*32768) );
			Convert.packI(buf, j+2, (short)Math.rint(value.y*32768) );
		}

		public void setCFIS2(int scale, CoreCommon.CxFloat value1, CoreCommon.CxFloat value2) {
			// A negative scale shifts 0x8000 right and a positive one shifts it left; for example,
			// -1 gives 0x4000 and 1 gives 0x10000. The result always packs 2 complex values into
			// the first 8 bytes, whatever the element index.
			scale	= (scale < 0)? (0x8000 >> -scale) : (0x8000 << scale);

			Convert.packI(buf,  0, (short)Math.rint( value1.x * scale ) );
			Convert.packI(buf,  2, (short)Math.rint( value1.y * scale ) );
			Convert.packI(buf,  4, (short)Math.rint( value2.x * scale ) );
			Convert.packI(buf,  6, (short)Math.rint( value2.y * scale ) );
		}

		public byte getB(int i) {
			// When the type does not match, this goes through getxL, which reads with the stored
			// type's own offsets and then narrows to byte.
			return type == 'B' ? buf[i] : (byte) getxL(i);
		}

		/**Get short scalar with conversion
		 * @param	scalar index
		 * @return	scalar value with conversion*/
		public short getI(int i) {
			return( type == 'I' ? Convert.unpackI(buf, i<<1) : (short) getxL(i) );
		}

		/**Get integer scalar with conversion
		 * @param	scalar index
		 * @return	scalar value with conversion*/
		public int getL(int i) {
			return( type == 'L' ? Convert.unpackL(buf, i<<2) : getxL(i) );
		}

		/**Get float scalar with conversion
		 * @param	scalar index
		 * @return	scalar value with conversion*/
		public float getF(int i) {
			return( type == 'F' ? Convert.unpackF(buf, i<<2) : (float)getxD(i) );
		}

		/**Get double scalar with conversion
		 * @param	scalar index
		 * @return	scalar value with conversion*/
		public double getD(int i) {
			return( type == 'D' ? Convert.unpackD(buf, i<<3) : getxD(i) );
		}

		public void getCF(int i, CxFloat value) {
			int j = i<<3;					// need to left-shift by 3 because CF takes 8 bytes per entry
			value.x = Convert.unpackF(buf, j);
			value.y = Convert.unpackF(buf, j+4);
		}

		public float getCFx(int i) {
			return Convert.unpackF(buf, i<<3);
		}

		public float getCFy(int i) {
			return Convert.unpackF(buf, (i<<3)+4);
		}

		public void getCIF(int i, CxFloat value) {
			int j = i<<2;					// need to left-shift by 2 because CIF takes 4 bytes per entry
			// Dividing by 32768 turns the signed 16-bit pair back into floats in [-1, 1). This
			// reverses setCFI apart from rounding.
			value.x = (float) Convert.unpackI(buf, j)   / 0x8000;
			value.y = (float) Convert.unpackI(buf, j+2) / 0x8000;
		}

		public float getCIFx(int i) {
			return (float) Convert.unpackI(buf, i<<2)   / 0x8000;
		}

		public float getCIFy(int i) {
			return (float) Convert.unpackI(buf, (i<<2)+2) / 0x8000;
		}

		public char charAt(int i) {
			return (char)buf[i];
		}
	}

	/**Convenience routines returning the first scalar of a Value with conversion
	 *
	 * @param value		value to be converted
	 * @return			first scalar of the value
	 */
	public short V2s (Value value) { return value.getI(0); }

	/**
	 * These helpers always read element 0 with conversion and ignore boff.
	 */
	public int   V2i (Value value) { return value.getL(0); }

	public float V2f (Value value) { return value.getF(0); }

	public double V2d(Value value) { return value.getD(0); }

	/** Complex float Value input interface */
	public interface ValueI {
		/**ICE public interface methods
		 * to enable push model stream processing of typed values
		 */
		          String handleAuto          = "getCF=io";

		// Hand constructed public interface methods
		          String handleMethod_getCF  = "$ren=T,$roff=%1,x=1,%0=$rbus,o=1";
	}	// end of interface ValueI

	/** Complex float Value output interface */
	public interface ValueO {
		/**ICE public interface methods
		 * to enable push model stream processing of typed values
		 */
		          String handleAuto          = "setCF=ii,setCFxy=iii";

		// Hand constructed public interface methods
		          String handleMethod_setCF   = "$wen=T,$woff=%1,$wbus=%2,x=0,o=1";
		          String handleMethod_setCFxy = "$wen=T,$woff=%1,$wbus=muxf(%2,%3),x=0,o=1";
	}	// end of interface ValueO

	public interface ValueIF {
		/**ICE public interface methods
		 * to enable push model stream processing of typed values
		 */
		          String handleMethod_getCF  = "$.ren=T,$.roff=%1,x=1,%0=$.rbus,o=1";
		          String handleMethod_setCF   = "$.wen=T,$.woff=%1,$.wbus=%2,x=0,o=1";
		          String handleMethod_setCFxy = "$.wen=T,$.woff=%1,$.wbus=muxf(%2,%3),x=0,o=1";
	}	// end of interface ValueIF


	public static class Stream {
		public int len;			// storage quantity that can be updated or read
		public int mtl;			// max transfer length
		public int bib;			// bytes in buffer, whether based on length,load/unload,rd/wr updates
		public int roff;		// read offset
		public int woff;		// write offset
		public int wboff;		// write bit offset, for bit-based ops
		public int rboff;		// read  bit offset, for bit-based ops
		public int rper;		// bytes in read operation
		public int wper;		// bytes in write operation
		public int rbpe;		// read bpe (bytes per element for updates)
		public int wbpe;		// write bpe
		public int chn;			// current channel value associated with write range
		public int cvt;			// 0=none, 1=int16-to-int32 (zero low bytes), 2=int12-to-int16
		public int mask;		// address mask for the power-of-2 length
		public boolean wok;		// space available for bpw
		public boolean rok;		// contents available for bpr
		public boolean useNative;
		public byte[] b;
		public byte[] c;		// channel per 4 bytes, size len/4
		public long handle;
		public CxFloat cxt;		// temp intermediate (transpose) storage, allocated on first use
		private int dbgmod, dbgcnt;

		public static final String handleArgs = "b:swaps,b:wok,b:wen,b:#2/8:wsel,b:#2:wbus,b:rok,b:ren,b:#3/8:rsel,b:#3:rbus";
		public static final String handleMethod_rd = "$ren=T,x=2,%1_wen==xn,%1_wbus==$rbus,o=2";
		public static final String handleMethod_wr = "x=0,$wen=T,%1_ren==$wen,$wbus==%1_rbus";

		public Stream() {									// Stream
			this(1024);
		}

		public Stream(int depth) {							// Stream
			this(depth, 32, 32);
		}

		public Stream(int depth, int rwidth, int wwidth) {	// Stream
			this(depth, rwidth, wwidth, false);
		}

		public Stream(int depth, int rwidth, int wwidth, boolean useNative) {	// Stream
			this.len = depth;							// natural power of 2
			// mtl is half the depth. mask is only meaningful when the depth is a power of 2.
			mtl      = this.len / 2;
			mask     = this.len - 1;
			// A new ring is empty, so writes are allowed and rok stays false.
			wok		 = true;							// empty, ready for writes
			rbpe	 = rwidth / 8;
			wbpe	 = wwidth / 8;
			rper	 = rbpe;
			wper	 = wbpe;
			if (useNative) {
				// With native storage b stays null, so only the xgetL and xwrL paths may be used.
				handle   = CoreNative.newStream(len, rwidth, wwidth);
			} else {
				b        = new byte[this.len];
			}
			this.useNative = useNative;
		}

		public int load(DataFile df) {
			int count=0;
			int mlen = roff-woff;
			// An empty ring (bib == 0) can look like roff == woff, so in that case the whole tail
			// up to the buffer end is writable; the write never crosses the wrap point in one
			// call.
			if (mlen < 0 || bib == 0) mlen = len-woff;	// check for empty condition
			// Each load moves at most mtl bytes (half the ring by default), so one read never
			// fills the whole buffer.
			if (mlen > mtl) mlen = mtl;					// clip on DataFile.read maximum length
			if (cvt == 1) {								// expand 16-bit samples to 32-bit with zero low bytes
				// With cvt 1 only half of mlen is read, because every 2-byte sample grows to 4
				// bytes in place; for example, mlen 1024 reads 512 bytes and ends up as 1024.
				int rcnt = mlen >> 1;
				count = df.read(b, woff, rcnt);
				// From here on count is the expanded byte count that update() will advance woff
				// by.
				count <<= 1;
				rcnt = count >> 1;
				int wcnt = count;
				// The expansion runs from the end back to the start, so no source byte is
				// overwritten before it is read. Each 16-bit sample becomes the upper half of a
				// 32-bit slot whose lower bytes are zeroed.
				while(rcnt > 0) {
					b[woff + --wcnt] = b[woff + --rcnt];
					b[woff + --wcnt] = 0;
				}
			} else if (cvt == 2) {						// expand packed 12-bit pairs to 16-bit
				// Every 3 packed bytes hold two 12-bit samples that grow to 4 bytes; for example,
				// mlen 1024 reads 768 bytes and ends up as 1024.
				int rcnt = (mlen >> 2) * 3;
				count	 = df.read(b, woff, rcnt);
				// count is rounded down to whole 3-byte groups, then scaled to the expanded 4-byte
				// size.
				count /= 3; count <<= 2;				// enforce alignment
				// The unpack loop runs over the requested group count, not the count actually
				// read, so groups beyond a short read are unpacked from whatever bytes already sit
				// there.
				rcnt  = (mlen >> 2);					// now write count
				int ri = woff + rcnt * 3;
				int wi = woff + rcnt * 4;
				while(rcnt-- > 0) { ri-=3; wi-=4;
					b[wi + 0] = (byte)(b[ri + 0] << 4);
					b[wi + 1] = (byte)(b[ri + 1] << 4 | b[ri + 0] >>4 & 0x0F);
					b[wi + 2] = (byte)(b[ri + 1] & 0xF0);
					b[wi + 3] = b[ri + 2];
				}
			} else {
				count = df.read(b, woff, mlen);
			}
			// A zero-byte read counts as end of file only for non-stream files; a stream source
			// may just have no data yet, so it returns 0 and the caller can retry.
			if (count == 0 && !df.isStream()) count=-1;		// end of file
			if (count > 0) update(count);
			return count;
		}

		public int unload(DataFile df) {
			int mlen = woff-roff;
			// A full ring (bib == len) can look like woff == roff, so in that case the data runs
			// to the end of the array; like load, this never writes across the wrap point in one
			// call.
			if (mlen < 0 || bib == len) mlen = len-roff; 	// check for full condition
			if (mlen == 0) return 0;						// not ready yet
			int count = df.write(b, roff, mlen);
			if (count > 0) update(-count);
			return count;
		}

		/**
		 * This is the one place where offsets, the fill level and the rok/wok flags move together.
		 * Every rd/wr method must call it exactly once, with bytes written (positive) or bytes
		 * read (negative).
		 */
		public void update(int n) {							// positive n for writes, negative n for reads
			bib += n;
			if (n > 0) {
				// The channel tag is recorded per 4-byte word at the write position before that
				// position moves on, so getC() at the matching read offset returns the channel it
				// was written with.
				if (c != null) c[woff>>2] = (byte)chn;
				woff += n;
				// The wrap subtracts len only once, so one step must not be larger than len.
				if (woff >= len) woff -= len;
			} else {
				if (dbgmod != 0) {
					// This prints the word at the read offset every dbgmod bytes read, before the
					// read offset moves past it.
					if ((dbgcnt % dbgmod) == 0) System.out.printf("Stream cnt=%x value=%x\n",dbgcnt,Convert.unpackL(b, roff));
					dbgcnt += -n;
				}
				roff += -n;
				if (roff >= len) roff -= len;
			}
			// rper and wper set how much fill or free space counts as ready, so single-byte moves
			// can leave rok false while there is still data in the ring.
			rok = bib >= rper;
			wok = (len-bib) >= wper;
		}

		public void rd(Value p) {
			// Stream reads and writes copy straight from roff or woff and do not wrap. A transfer
			// that crosses the end of b throws instead of wrapping, so callers must keep transfers
			// aligned with the ring size.
			System.arraycopy(b, roff, p.buf, 0, p.len);
			update(-p.len);
		}

		/**Stream read of typed Value but from multiple contiguous array elements. Implicit conversions not supported.
		 * @param p		buffer of value
		 * @param n		number of array elements
		 */
		public void rdx(Value p, int n) {
			// This copies n whole elements with no type conversion. p.buf must hold bps*spa*n
			// bytes.
			System.arraycopy(b, roff, p.buf, 0, p.bps*p.spa*n);
			update(-p.bps*p.spa*n);
		}

		/** Reading floating point scalars from streams
		 *
		 * @return	float scalar
		 */
		public float rdF() {
				float value = Convert.unpackF(b, roff);
				update(-4);
				return value;
		}

		/** Peek at integer scalar in stream
		 *
		 * @return	integer scalar
		 */
		public int pkL() {
				// This reads without calling update, so roff, bib and rok stay unchanged.
				return Convert.unpackL(b, roff);		// peek
		}

		/**
		 * @return an int
		 */
		public int rdL() {
				int value = Convert.unpackL(b, roff);
				update(-4);
				return value;
		}

		/** Reading short scalars from streams
		 *
		 * @return	short scalar
		 */
		public int rdI() {
				short value = Convert.unpackI(b, roff);
				update(-2);
				return value;
		}

		/** Reading byte scalars from streams
		 *
		 * @return	byte scalar
		 */
		public byte rdB() {
				byte value = b[roff];
				update(-1);
				return value;
		}

		/**Read multi-bit slice
		 *
		 * @param n		number of bits returned
		 * @return		integer
		 */
		public int rdBits(int n) {
			int value = 0, bit, offset = rboff;
			for (int i=0; i<n; i++) {
				// Bits are taken least significant first from the current byte. rboff keeps the
				// bit position between calls.
				bit = b[roff] & (1 << offset);
				if (bit != 0) value |= (1 << i);
				// The read offset moves forward only once all 8 bits of a byte are used, so a
				// partly used byte stays at roff for the next call.
				if (++offset == 8) { update(-1); offset = 0; }
			}
			rboff = offset;
			return value;
		}

		/**Read signed complex integer
		 * @param cxr		real/imaginary integer:CxShort
		 */
		public void rdCI(CxShort cxr) {
			cxr.x = Convert.unpackI(b, roff +0);
			cxr.y = Convert.unpackI(b, roff +2);
			update(-4);
		}

		/**Read signed complex integer
		 * @param cxr		real/imaginary integer:CxInt
		 */
		public void rdCL(CxInt cxr) {
			cxr.x = Convert.unpackL(b, roff + 0);
			cxr.y = Convert.unpackL(b, roff + 4);
			update(-8);
		}

		/**Read float complex
		 * @param cxr		real/imaginary floating point:CxFloat
		 */
		public void rdCF(CxFloat cxr) {
			cxr.x = Convert.unpackF(b, roff + 0);
			cxr.y = Convert.unpackF(b, roff + 4);
			update(-8);
		}

		/**Read integer complex to float complex
		 * @param cxr		real/imaginary floating point:CxFloat
		 */
		public void rdCIF(CxFloat cxr) {
			// Dividing by 0x8000 scales a signed 16-bit value to roughly [-1, 1); for example,
			// 16384 becomes 0.5.
			cxr.x = (float)Convert.unpackI(b, roff +0) / 0x8000;
			cxr.y = (float)Convert.unpackI(b, roff +2) / 0x8000;
			update(-4);
		}

		/**Read integer complex array (tuple) as float complex array
		 * @param cxarr		real/imaginary floating point:CxFloat array
		 * @param n			number of elements in tuple
		 */
		public void rdCIFA(CxFloat[] cxarr, int n) {
			for (int i=0; i<n; i++) rdCIF(cxarr[i]);
		}

		/**Read integer complex array (tuple) as float complex array
		 * @param arr		real/imaginary floating point:Value
		 * @param n			number of elements in tuple
		 */
		public void rdCIFx(Value arr, int n) {
			// The scratch CxFloat is shared by rdCIFx and wrCFIx, so those calls must not overlap.
			if (cxt == null) cxt = new CxFloat();
			for (int i=0; i<n; i++) {
				rdCIF(cxt);
				arr.setCF(i, cxt);
			}
		}

		public void wr(Value p) {
			System.arraycopy(p.buf, 0, b, woff, p.len);
			update(p.len);
		}

		/**Stream write of typed Value but from multiple contiguous array elements. Implicit conversions not supported.
		 * @param p		buffer of value
		 * @param n		number of array elements
		 */
		public void wrx(Value p, int n) {
			// With n == 0 the method returns before update, so rok and wok are not refreshed.
			if (n == 0) return;
			int len = p.bps*p.spa*n;
			System.arraycopy(p.buf, 0, b, woff, len);
			update(len);
		}

		public void wrX(long value) {
			Convert.packX(b,woff, value);
			update(8);
		}

		public void wrF(float value) {
			Convert.packF(b,woff, value);
			update(4);
		}

		public void wrL(int value) {
			Convert.packL(b,woff, value);
			update(4);
		}

		public void wrI(short value) {
			Convert.packI(b,woff, value);
			update(2);
		}

		public void wrB(byte value) {
			b[woff] = value;
			update(1);
		}

		public void wrLCS(int value, int chn, int swaps) {
			// The channel array has one tag per 4-byte word of the ring.
			if (c == null) c = new byte[len>>2];				// allocate on first use
			this.chn = (byte)chn;

			// swaps 1 swaps bytes within each 16-bit half and swaps 2 reverses all 4 bytes; any
			// other value writes the word as given.
			if(swaps == 1) value = bswap2s(value);
			else if(swaps == 2) value = bswap4(value);

			Convert.packL(b,woff, value);
			update(4);
		}

		/**Write value from rightmost bits
		 * LSB is first in, first out driven from bit offset wboff
		 *
		 * @param n		number of bits in value
		 * @param value		value to write, using only rightmost n bits
		 */
		public void wrBits(int n, int value) {
			// Writes go least significant bit first into the byte at woff. Bits are set or cleared
			// one by one, so bits above the current offset keep their old values until they are
			// written.
			int offset = this.wboff;
			for (int i=0; i<n; i++) {
				if ((value & 1) == 0)	b[woff] &= ~(1<<offset);
				else					b[woff] |=  (1<<offset);
				if (++offset == 8) { update(1); offset = 0; }
				value >>= 1;
			}
			this.wboff = offset;
		}

		/**Write signed complex integer
		 * @param cxr		real/imaginary integer:CxShort
		 */
		public void wrCI(CxShort cxr) {
			Convert.packI(b, woff +0, cxr.x);
			Convert.packI(b, woff +2, cxr.y);
			update(4);
		}

		/**Write float complex
		 * @param cxr		real/imaginary floating point:cxFloat
		 */
		public void wrCF(CxFloat cxr) {
			Convert.packF(b, woff +0, cxr.x);
			Convert.packF(b, woff +4, cxr.y);
			update(8);
		}

		public void wrCFx(CxFloat cxr, int n) {
			// For n <= 0 nothing is written. Any positive n writes exactly one element.
			if (n <= 0) return;
			Convert.packF(b, woff +0, cxr.x);
			Convert.packF(b, woff +4, cxr.y);
			update(8);
		}

		/**Write float complex as integer complex
		 * @param cxr		real/imaginary floating point:cxFloat
		 */
		public void wrCFI(CxFloat cxr) {
			// This scales by 32768 and rounds to nearest. The short cast wraps instead of
			// clamping, so 1.0 becomes -32768.
			Convert.packI(b, woff +0, (short)Math.round( cxr.x * 0x8000 ) );
			Convert.packI(b, woff +2, (short)Math.round( cxr.y * 0x8000 ) );
			update(4);
		}

		/**Write float complex array (tuple) as integer complex array
		 * @param cxarr		real/imaginary floating point:CxFloat array
		 * @param n			number of elements in tuple
		 */
		public void wrCFIA(CxFloat[] cxarr, int n) {
			for (int i=0; i<n; i++) wrCFI(cxarr[i]);
		}

		/**Write CF Value elements as integer complex
		 * @param arr	CF array
		 * @param n		number of elements
		 */
		public void wrCFIx(Value arr, int n) {
			if (cxt == null) cxt = new CxFloat();
			for (int i=0; i<n; i++) {
				arr.getCF(i, cxt);
				wrCFI(cxt);
			}
		}

		/**Write float complex as shifted integer complex
		 * @param cxr		real/imaginary floating point:cxFloat
		 * @param shift		shift in bit positions
		 */
		public void wrCFIS(CxFloat cxr, int shift) {
			// The scale is 0x8000 shifted by shift, so positive shifts raise the gain. A negative
			// shift count is masked by Java to its low 5 bits, not treated as a right shift.
			int scale = (0x8000 << shift);
			Convert.packI(b, woff +0, (short)Math.round( cxr.x * scale ) );
			Convert.packI(b, woff +2, (short)Math.round( cxr.y * scale ) );
			update(4);
		}

		/**Write float complex array (tuple) as shifted integer complex array
		 * @param cxarr		real/imaginary floating point:CxFloat array
		 * @param shift		shift in bit positions
		 * @param n			number of elements in tuple
		 */
		public void wrCFISA(CxFloat[] cxarr, int shift, int n) {
			for (int i=0; i<n; i++) wrCFIS(cxarr[i], shift);
		}

		/**Write float complex as byte complex
		 * @param cxr		real/imaginary floating point:cxFloat
		 */
		public void wrCFB(CxFloat cxr) {
			// This scales to signed 8-bit. 1.0 times 0x80 is 128, which the byte cast wraps to
			// -128.
			Convert.packB(b, woff +0, (byte)Math.round( cxr.x * 0x80 ) );
			Convert.packB(b, woff +1, (byte)Math.round( cxr.y * 0x80 ) );
			update(2);
		}

		/**Write float complex array (tuple) as byte complex array
		 * @param cxarr		real/imaginary floating point:CxFloat array
		 * @param n			number of elements in tuple
		 */
		public void wrCFBA(CxFloat[] cxarr, int n) {
			for (int i=0; i<n; i++) wrCFB(cxarr[i]);
		}

		public void wrCFxy(float x, float y) {
			Convert.packF(b, woff +0, x);
			Convert.packF(b, woff +4, y);
			update(8);
		}

		public void wrCIxy(int x, int y) {
			Convert.packI(b, woff +0, (short)x);
			Convert.packI(b, woff +2, (short)y);
			update(4);
		}

		/**Set Stream channel value associated with write range
		 * @param chn	channel integer associated with write range of the Stream
		 */
		public void setC(int chn) {
			if (c == null) c = new byte[len>>2];		// allocate on first use

			this.chn = chn;
		}

		public int getC() {
			// When no channel array was ever set up, this falls back to the last channel value
			// set.
			return (c != null)? (int)c[roff>>2] : chn;
		}

		public int xgetL(int offset) {
			if(useNative) return CoreNative.xgetL(handle,offset);
			else return Convert.unpackL(b, woff+offset & mask);
		}

		public void xwrL(int value) {
			if(useNative) CoreNative.xwrL(handle,value);
			else wrL(value);
		}

		public void setDebug(int dbgmod) {
			this.dbgmod = dbgmod;
			dbgcnt = 0;
		}

		@Override
		public String toString() {
			return "Stream"
					+" len="+len+" woff="+woff+" wok="+wok+" roff="+roff+" rok="+rok;
		}

	}	// end of class Stream

	/** random access buffer that supports statically parameterized bytes-per-element
	 *  relevant storage values are publicly visible
	 */
	public static class Buffer extends Stream {

		public Buffer(int depth, int rwidth, int wwidth, boolean useNative) {	// BufferI
			super(depth, rwidth, wwidth, useNative);
		}

		public void setBPE(int bpe) {
			rbpe = bpe;
			wbpe = bpe;
			// update(0) leaves the offsets and fill level unchanged and only recomputes rok and
			// wok.
			update(0);					// update rok/wok
		}

		public void rd(int idx, Value p) {
			// Unlike getB and setB, the Value copies do not mask the index, so they must not run
			// past the end of b.
			System.arraycopy(b, roff+idx, p.buf, 0, p.len);
		}

		public void wr(int idx, Value p) {
			System.arraycopy(p.buf, 0, b, woff+idx, p.len);
		}

		/** IO methods for random access
		 * Get methods read relative to the read offset, set methods write relative to the write offset
		 * Offsets are masked to stay within buffer bounds, e.g, setF(4095,value)
		 */
		public byte getB(int idx) {				// read from Stream (no updating) relative to rptr
			// Java's + binds tighter than &, so the sum roff+idx is masked, which wraps the index
			// around the ring.
			return Convert.unpackB(b, roff+idx & mask);
		}

		public void setB(int idx, byte value) {	// write to Stream (no updating) relative to wptr
			Convert.packB(b,woff+idx & mask, value);
		}

		public int getL(int idx) {				// read from Stream (no updating)
			return Convert.unpackL(b, roff+idx & mask);
		}

		public void setL(int idx, int value) {	// write to Stream (no updating)
			Convert.packL(b,woff+idx & mask, value);
		}

		public float getF(int idx) {			// read from Stream (no updating)
			return Convert.unpackF(b, roff+idx & mask);
		}

		public void setF(int idx, float value) {	// write to Stream (no updating)
			Convert.packF(b,woff+idx & mask, value);
		}

		public long getX(int idx) {				// read from Stream (no updating)
			// This puts the word at idx+4 into the high half. The low word is taken unsigned, so
			// its top bit does not lower the high half.
			long valueH = Convert.unpackL(b, roff+idx+4 & mask);
			long valueL = Convert.unpackL(b, roff+idx & mask) & 0xFFFFFFFFL;
			return (valueH << 32) + valueL;
		}

		public void setX(int idx, long value) {	// write to Stream (no updating)
			Convert.packX(b,woff+idx & mask, value);
		}

		public void rokLen(int len) {		// e.g., control packet length
			rper = len;
		}

		public void wokLen(int len) {
			wper = len;
		}

		/**
		 * This moves the read pointer forward by n bytes. Counts handed to update are byte counts,
		 * not element counts.
		 */
		public void rnxt(int n) {			// address increment (not length)
			update(-n);
		}

		public void wnxt(int n) {
			update(n);
		}

		@Override
		public String toString() {
			return "Buffer"
					+" len="+len+" woff="+woff+" wok="+wok+" roff="+roff+" rok="+rok;
		}

	}	// end of class Buffer

	/** fixed length byte-wide queue, requires power-of-2 depth
	 */
	public static class Queue {
		public int len;			// length of queue
		public int bpe;
		public int shft;
		public int roff;		// read offset
		public int woff;		// write offset
		public int mask;
		public int afull;		// almost full
		public int aempty;		// almost empty
		public boolean wok;		// space available for bpw
		public boolean rok;		// contents available for bpr
		public byte[] b;

		public static final String handleArgs = "o:wok,i:wen,i:BPW:wbus,o:rok,i:ren,o:BPW:rbus";
		public static final String handleAuto = "rd=o,rdB,rdI,rdL,rdF,rdD,rdCF=o,rok,wr=i,wrB=i,wrI=i,wrL=i,wrF=i,wrD=i,wrCF=i,wok";
		public static final String handleMethod_wr = "x=0,$wen==T,$wbus==%1_rbus";
		public static final String handleMethod_wrB = "x=0,$wen==T,$wbus==%1";
		public static final String handleMethod_wrI = "x=0,$wen==T,$wbus==%1";
		public static final String handleMethod_wrL = "x=0,$wen==T,$wbus==%1";
		public static final String handleMethod_wrF = "x=0,$wen==T,$wbus==%1";
		public static final String handleMethod_wrD = "x=0,$wen==T,$wbus==%1";
		public static final String handleMethod_wrCF = "x=0,$wen==T,$wbus==%1";
		public static final String handleMethod_rd = "$ren==T,x=0,%1_wen=T,%1_wbus==$rbus,o=0";
		public static final String handleMethod_rdB = "$ren==T,x=0,%0==$rbus,o=0";
		public static final String handleMethod_rdI = "$ren==T,x=0,%0==$rbus,o=0";
		public static final String handleMethod_rdL = "$ren==T,x=0,%0==$rbus,o=0";
		public static final String handleMethod_rdF = "$ren==T,x=0,%0==$rbus,o=0";
		public static final String handleMethod_rdD = "$ren==T,x=0,%0==$rbus,o=0";
		public static final String handleMethod_rdCF = "$ren==T,x=0,%1==$rbus,o=0";
		public static final String handleMethod_wok = "x=0,%0==$wok,o=0";
		public static final String handleMethod_rok = "x=0,%0==$rok,o=0";

		public Queue(int depth, int width, int afull, int aempty) {
			// The width in bits is rounded up to whole bytes; for example, width 12 gives bpe 2.
			bpe = (width + 7) / 8;
			len = depth * bpe;
			// The mask arithmetic needs depth*bpe to be a power of 2, as the class comment states.
			mask= len - 1;
			// shft is log2 of bpe rounded up, and turns a byte distance into an element count for
			// the fill calculation.
			shft= 0; while(1<<shft < bpe) shft++;
			roff= 0;
			woff= 0;
			rok	= false;
			wok	= true;		// have space
			this.afull	= afull;
			this.aempty	= aempty;
			b   = new byte[this.len];
		}

		public void update(int n) {
			// Each write or read moves the pointer by exactly one element whatever the size of n;
			// only the sign of n matters.
			if (n > 0) woff = (woff + bpe) & mask;
			if (n < 0) roff = (roff + bpe) & mask;

			// The fill level is measured in elements modulo the ring. A completely full queue
			// reads as 0, the same as empty, so afull must stay below depth.
			int fill = ((woff - roff) & mask) >> shft;
			// Writes are allowed while the fill is at or below afull. Reads are allowed once the
			// fill is above aempty.
			wok = fill <= afull;
			rok = fill > aempty;
		}

		public boolean rok() {
			return rok;
		}

		public boolean wok() {
			return wok;
		}

		public void wr(Value p) {
			// This copies exactly bpe bytes, so p.buf must hold at least one element.
			System.arraycopy(p.buf, 0, b, woff, bpe);
			update(1);
		}

		public void wrB(int value) {
			b[woff] = (byte)value;
			update(1);
		}

		public void wrI(int value) {
			Convert.packI(b, woff, (short)value);
			update(1);
		}

		public void wrL(int value) {
			Convert.packL(b, woff, value);
			update(1);
		}

		public void wrF(float value) {
			Convert.packF(b, woff, value);
			update(1);
		}

		public void wrD(double value) {
			Convert.packD(b, woff, value);
			update(1);
		}

		public void wrCF(CxFloat cxr) {
			Convert.packF(b, woff +0, cxr.x);
			Convert.packF(b, woff +4, cxr.y);
			update(1);
		}

		public void rd(Value p) {
			System.arraycopy(b, roff, p.buf, 0, bpe);
			update(-1);
		}

		public byte rdB() {
			byte value = b[roff];
			update(-1);
			return value;
		}

		public short rdI() {
			short value = Convert.unpackI(b, roff);
			update(-1);
			return value;
		}

		public int rdL() {
			int value = Convert.unpackL(b, roff);
			update(-1);
			return value;
		}

		public float rdF() {
			float value = Convert.unpackF(b, roff);
			update(-1);
			return value;
		}

		public double rdD() {
			double value = Convert.unpackD(b, roff);
			update(-1);
			return value;
		}

		public void rdCF(CxFloat cxr) {
			cxr.x = Convert.unpackF(b, roff +0);
			cxr.y = Convert.unpackF(b, roff +4);
			update(-1);
		}

		@Override
		public String toString() {
			return "Queue"
					+" len="+len+" woff="+woff+" wok="+wok+" roff="+roff+" rok="+rok;
		}

	}	// end of class Queue

	/** byte addressed RAM with Value based and scalar read/write interfaces
	 */
	public static class Ram {
		public  byte[] b;
		public  int WA, WB;			// data bus bit widths
		public  int OL;				// length in bytes is 2**OL
		private int AL, ML;			// length AL, length mask is ML = AL-1
		private int len;

		public static final String handleArgs = "i:wr,c:32:wdma,i:#1:wadr,i:#2:wbus,NL2,i:rd,d:32:rdma,i:#1:radr,o:#3:rbus,o:8:rbusb";
		public static final String handleAuto = "rd=io,wr=ii,rdB=i,wrB=ii,rdI=i,wrI=ii,rdL=i,wrL=ii,rdF=i,wrF=ii,wrX=ii";
		public static final String handleMethod_wr = "x=0,$wr=T,$wadr=%1,$wbus=%2";
		public static final String handleMethod_rd = "$rd=T,$radr=%1,x=2,%2=$rbus,o=3";
		public static final String handleMethod_wrB = "x=0,$wr=T,$wadr=%1,$wbus=%2";
		public static final String handleMethod_rdB = "$rd=T,$radr=%1,x=2,%0=$rbusb,o=3";
		public static final String handleMethod_wrI = "x=0,$wr=T,$wadr=%1,$wbus=%2";
		public static final String handleMethod_rdI = "$rd=T,$radr=%1,x=2,%0=$rbus,o=3";
		public static final String handleMethod_wrL = "x=0,$wr=T,$wadr=%1,$wbus=%2";
		public static final String handleMethod_rdL = "$rd=T,$radr=%1,x=2,%0=$rbus,o=3";
		public static final String handleMethod_wrF = "x=0,$wr=T,$wadr=%1,$wbus=%2";
		public static final String handleMethod_rdF = "$rd=T,$radr=%1,x=2,%0=$rbus,o=3";
		public static final String handleMethod_wrX = "$wr=T,$wadr=%1,$wbus=%2,x=1,$wr=T,$wadr=%1+4,$wbus=%2>>32";

		public Ram(int depth, int widthA, int widthB) {
			this.OL = depth;		// natural power of 2
			// depth is a log2 value here: OL 10 gives 1024 bytes.
			this.AL = 1 << OL;
			this.ML = AL -1 ;		// mask from wadr[OL..0]
			this.WA = widthA;
			this.WB = widthB;
			this.len= 1<<OL;
			b       = new byte[len];
		}

		// Value-based methods
		public void rd(int adr, Value p) {		// read width based on p buffer allocation
			// Value copies do not mask adr, unlike the scalar accessors, so adr plus p.len must
			// stay inside b.
			System.arraycopy(b, adr, p.buf, 0, p.len);
		}

		public void wr(int adr, Value p) {		// write width based on p buffer allocation
			System.arraycopy(p.buf, 0, b, adr, p.len);
		}

		// individual access
		public byte rdB(int adr) {
			// Masking makes every address wrap within the RAM, but a multi-byte access at the last
			// few bytes can still run past the end.
			adr &= ML;
			return b[adr];
		}

		public short rdI(int adr) {
			adr &= ML;
			return Convert.unpackI(b, adr);
		}

		public int rdL(int adr) {
			adr &= ML;
			return Convert.unpackL(b, adr);
		}

		public float rdF(int adr) {
			adr &= ML;
			return Convert.unpackF(b, adr);
		}

		public void wrB(int adr, int value) {
			adr &= ML;
			b[adr] = (byte)value;
		}

		public void wrI(int adr, short value) {
			adr &= ML;
			Convert.packI(b, adr, value);
		}

		public void wrL(int adr, int value) {
			adr &= ML;
			Convert.packL(b, adr, value);
		}

		public void wrF(int adr, float value) {
			adr &= ML;
			Convert.packF(b, adr, value);
		}

		@Override
		public String toString() {
			return "Ram"
					+" len="+(1<<OL)+" widthA="+WA+" widthB="+WB;
		}

	}	// end of class Ram


	public static class RamRWC {
		public byte[] b;
		public int WA, WB;				// data bus bit widths
		public int OL;					// length in bytes per channel is 2**OL
		private int AL, ML;				// length AL, mask is ML = AL-1
		public int OC;					// number of channels is 2**OC
		private int AC, MC;				// channel count AC, channel mask is MC = AC-1
		private int chn;
		private int len;

		public static final String handleArgs = "i:wr,c:32:wdma,i:#4:wchn,i:#1:wadr,i:#2:wbus,NL2,i:rd,d:32:rdma,i:#4:rchn,i:#1:radr,o:#3:rbus,o:8:rbusb";
		public static final String handleAuto = "rd=io,wr=ii,rdB=i,wrB=ii,rdF=i,wrF=ii,setC=i";
		public static final String handleMethod_setC = "x=0,$rchn=%1,$wchn=%1";
		public static final String handleMethod_wr = "x=0,$wr=T,$wadr=%1,$wbus=%2";
		public static final String handleMethod_rd = "$rd=T,$radr=%1,x=2,%2=$rbus,o=3";
		public static final String handleMethod_wrB = "x=0,$wr=T,$wadr=%1,$wbus=%2";
		public static final String handleMethod_rdB = "$rd=T,$radr=%1,x=2,%0=$rbusb,o=3";
		public static final String handleMethod_wrF = "x=0,$wr=T,$wadr=%1,$wbus=%2";
		public static final String handleMethod_rdF = "$rd=T,$radr=%1,x=2,%0=$rbus,o=3";

		public RamRWC(int depth, int widthA, int widthB, int ncl) {
			this.WA = widthA;
			this.WB = widthB;
			this.OL = depth;			// natural power of 2
			this.AL = 1 << OL;
			this.ML = AL -1 ;			// mask from wadr[OL..0]
			this.OC = ncl;
			this.AC = 1 << OC;
			this.MC = AC -1 ;			// mask from ch[OC..0]
			// The storage holds one region of 2^OL bytes per channel; for example, OL 8 with OC 2
			// gives 4 regions of 256 bytes, 1024 bytes in all.
			this.len= 1<<(OL+OC);
			b       = new byte[len];
			chn     = 0;
		}

		public void setC(int chn) {
			this.chn = chn;
		}

		public void rd(int adr, Value p) {		// read width based on p buffer allocation
			// chn<<OL picks the channel region and adr is ORed into it, so adr must already be
			// below 2^OL or it spills into another channel's region.
			System.arraycopy(b, chn<<OL|adr, p.buf, 0, p.len);
		}

		public void wr(int adr, Value p) {		// write width based on p buffer allocation
			System.arraycopy(p.buf, 0, b, chn<<OL|adr, p.len);
		}

		// individual access
		public byte rdB(int adr) {
			adr &= ML;
			return b[chn<<OL|adr];
		}

		public float rdF(int adr) {
			adr &= ML;
			return Convert.unpackF(b, chn<<OL|adr);
		}

		public void wrB(int adr, int value) {
			adr &= ML;
			b[chn<<OL|adr] = (byte)value;
		}

		public void wrF(int adr, float value) {
			adr &= ML;
			Convert.packF(b, chn<<OL|adr, value);
		}

		@Override
		public String toString() {
			return "Ram"
					+" len="+(1<<OL)+" chn="+(1<<OC);
		}

	}	// end of class RamRWC




	/** pure transfer methods between RAMs, Buffers and Streams
	 * flags select byte swapping and 12/16-bit repacking
	 */
	public static class Dma {
		public int flags;
		public static int SWP2 = 0x0001;
		public static int SWP4 = 0x0002;
		public static int C12T16 = 0x0004;
		public static int C16T12 = 0x0008;

		public static final String handleArgs = "i:start,i:#1:cnt,s:8:flags,o:shrd,o:busy,NL2,i:rok,i:#1:radr,i:#2:rbus,d:32:rdma,NL2,i:wok,i:#1:wadr,o:#2:wbus,o:32:wdma";
		public static final String handleAuto = "r2r=iioii,r2b=iioii,b2r=iioii,b2b=iioii,b2s=iioii,r2s=iioii,addReader=i,sync=,setFlags=i";
		public static final String handleMethod_r2r = "$start=T,$radr=%2,$wadr=%4,$cnt=%5,x=0,$rok=%1_rok,%1_rdma==$rdma,$rbus=%1_rbus,$wok=%3_wok,%3_wdma=$wdma,%3_wbus=$wbus,a=$busy";
		public static final String handleMethod_r2b = "$start=T,$radr=%2,$wadr=%4,$cnt=%5,x=0,$rok=%1_rok,%1_rdma==$rdma,$rbus=%1_rbus,$wok=%3_wok,%3_dma=$wdma,%3_bus=$wbus,a=$busy";
		public static final String handleMethod_b2r = "$start=T,$radr=%2,$wadr=%4,$cnt=%5,x=0,$rok=%1_rok,%1_dma==$rdma,$rbus=%1_bus,$wok=%3_wok,%3_wdma=$wdma,%3_wbus=$wbus,a=$busy";
		public static final String handleMethod_b2b = "$start=T,$radr=%2,$wadr=%4,$cnt=%5,x=0,$rok=%1_rok,%1_dma==$rdma,$rbus=%1_bus,$wok=%3_wok,%3_dma=$wdma,%3_bus=$wbus,a=$busy";
		public static final String handleMethod_b2s = "$start=T,$radr=%2,$wadr=%4,$cnt=%5,x=0,$rok=%1_rok,%1_dma==$rdma,$rbus=%1_bus,$wok=%3_wok,%3_wen=$wdma[31],%3_wbus=$wbus,a=$busy";
		public static final String handleMethod_r2s = "$start=T,$radr=%2,$wadr=%4,$cnt=%5,x=0,$rok=%1_rok,%1_rdma==$rdma,$rbus=%1_rbus,$wok=%3_wok,%3_wen=$wdma[31],%3_wbus=$wbus,a=$busy";
		public static final String handleMethod_addReader = "$shrd==%1_rd";
		public static final String handleMethod_sync = "s=1,a=$busy";
		public static final String handleMethod_setFlags = "$flags=%1";

		public Dma(int fifoDepth, int fifoLineW) {	// Dma is a pseudo-element
		}

		/** bulk transfer methods
		 * len parameter is in Bytes for all combinations
		 */
		public void r2r(RamRWC srcRam, int srcAddr, RamRWC dstRam, int dstAddr, int len) {	// R->R copy
			// The channel bits are part of the source address before ba2ba masks it against the
			// full array length, so a transfer that runs past a channel region carries on into the
			// next channel.
			ba2ba(srcRam.b, srcRam.chn << srcRam.OL | srcAddr,     srcRam.len,
				  dstRam.b, dstRam.chn << dstRam.OL | dstAddr,     dstRam.len, len);
		}

		public void b2b(Buffer srcBuf, int srcAddr, Buffer dstBuf, int dstAddr, int len) {	// B->B copy
			ba2ba(srcBuf.b, srcBuf.roff+srcAddr, srcBuf.len,
				  dstBuf.b, dstBuf.woff+dstAddr, dstBuf.len, len);
		}

		public void b2r(Buffer srcBuf, int srcAddr, RamRWC dstRam, int dstAddr, int len) {	// B->R copy, len is in Bytes
			// len0 is the number of bytes that run past the end of the destination channel region;
			// for example, AL 256, address 250 and len 16 give len0 10. Those bytes wrap to the
			// start of the same channel.
			int len0 = (dstAddr & dstRam.ML) + len - dstRam.AL;		// wrapping length
			if (len0 > 0) len -= len0;

			System.arraycopy(srcBuf.b, srcBuf.roff+srcAddr, dstRam.b, dstRam.chn<<dstRam.OL | dstAddr & dstRam.ML, len);
			if (len0 > 0) {
				System.arraycopy(srcBuf.b, srcBuf.roff+srcAddr+len, dstRam.b, dstRam.chn<<dstRam.OL, len0);
			}
		}

		public void r2b(RamRWC srcRam, int srcAddr, Buffer dstBuf, int dstAddr, int len) {	// R->B copy
			// This splits the copy the same way as b2r: whatever runs past the end of the source
			// channel region is read again from the start of that channel.
			int len0 = (srcAddr & srcRam.ML) + len - srcRam.AL;		// wrapping length
			if (len0 > 0) len -= len0;

			System.arraycopy(srcRam.b, srcRam.chn<<srcRam.OL | srcAddr & srcRam.ML, dstBuf.b, dstBuf.woff+dstAddr, len);	// wrap correctly
			if (len0 > 0) {
				System.arraycopy(srcRam.b, srcRam.chn<<srcRam.OL, dstBuf.b, dstBuf.woff+dstAddr+len, len0);
			}
		}

		public void b2s(Buffer srcBuf, int srcAddr, Stream dstStream, int dstAddr, int len) {	// B->S copy
			ba2bs(srcBuf.b, srcBuf.roff+srcAddr, srcBuf.len, dstStream.b, dstStream.woff,   dstStream.len, len, dstStream);
		}

		/**
		 * Unlike b2s, this does not call stream.update, so the stream's write offset and rok/wok
		 * stay where they were after the copy.
		 */
		public void r2s(RamRWC srcRam, int srcAddr, Stream dstStream,   int dstAddr, int len) {	// R->S copy, only supports SWP2 and does not update the stream
			ba2ba(srcRam.b,      srcRam.chn << srcRam.OL | srcAddr, srcRam.len,
				  dstStream.b, dstStream.woff,   dstStream.len, len);
		}


		/** byte array to byte array copy with optional 2-byte swap
		 * src and dst addresses are masked so they wrap within each array
		 *
		 * @param src	SOURCE byte array
		 * @param aso	address offset into source byte array
		 * @param asl	address length of source byte array, must be power of 2
		 * @param dst	DESTINATION byte array
		 * @param ado	address offset into destination byte array
		 * @param adl	address length of destination byte array, must be power of 2
		 * @param len	length of data
		 */
		private void ba2ba(byte[] src, int aso, int asl, byte[] dst, int ado, int adl, int len) {

			int as_m = (asl -1);						// address masks: a power of 2
			int ad_m = (adl -1);
			int s2 = (flags & SWP2) != 0 ? 1 : 0;		// optimize condition evaluation

			// Each pass copies the longest run that fits before either array's end. The addresses
			// are masked again at the top of the next pass, so a transfer can wrap any number of
			// times.
			while (len > 0) {							// handle address wrapping for circular buffers

				int n = len;
				int aus = aso & as_m; aso  = aus;		// mask addresses into array range
				int aud = ado & ad_m; ado  = aud;

				// Truncating at the source end and then at the destination end means each
				// arraycopy stays inside both arrays.
				if (aus + n > asl) n = asl - aus;		// if needed, truncate on source array end
				if (aud + n > adl) n = adl - aud;		// if needed, truncate on destination array end, remainder in next pass

				System.arraycopy(src, aus, dst, aud, n);
				// The swap runs on each copied chunk separately, so a 2-byte pair split across a
				// wrap point is not swapped as a pair.
				if (s2 != 0) Convert.swap2(dst, aud, n >> 1);

				aso += n;
				ado += n;
				len -= n;
			}
		}

		private void ba2bs(byte[] src, int aso, int asl, byte[] dst, int ado, int adl, int len, Stream stream) {

			int as_m = (asl -1);						// address masks: a power of 2
			int ad_m = (adl -1);
			int aus = aso & as_m;
			int aud = ado & ad_m;

			// The mode flags are checked in priority order SWP2, C16T12, C12T16. When more than
			// one is set, only the first takes effect.
			if ((flags & SWP2) != 0)	{
				for (int i=0; i<len; i+=2) {
					dst[aud] = src[aus+1];
					dst[aud+1] = src[aus];
					aus+=2; aus&=as_m;
					aud+=2; aud&=ad_m;
				}
			}
			else if ((flags & C16T12) != 0) {
				for (int i=0; i<len; i+=4) {
					// Each 4 input bytes (two 16-bit samples) pack into 3 output bytes, keeping
					// the top 12 bits of each sample.
					dst[aud++] = (byte)(src[aus+1] << 4 & 0xF0 | src[aus+0] >>4 & 0x0F);
					aud&=ad_m;
					dst[aud++] = (byte)(src[aus+2] & 0xF0 | src[aus+1] >>4 & 0x0F);
					aud&=ad_m;
					dst[aud++] = src[aus+3];
					aud&=ad_m; aus+=4; aus&=as_m;
				}
				// After packing, len is the number of bytes written, and that is what the stream
				// advances by; for example, 8 bytes in gives 6 out.
				len = len / 4 * 3;
			}
			else if ((flags & C12T16) != 0) {
				for (int i=0; i<len; i+=3) {
					byte b0 = src[aus++]; aus&=as_m;		// LSB
					byte b1 = src[aus++]; aus&=as_m;
					byte b2 = src[aus++]; aus&=as_m;		// MSB
					// Each 3 packed bytes become two samples, each left-aligned in 16 bits with
					// the low 4 bits zero. This matches cvt 2 in Stream.load.
					dst[aud++] = (byte)(b0 << 4);
					dst[aud++] = (byte)(b1 << 4 & 0xF0 | b0 >>4 & 0x0F);
					dst[aud++] = (byte)(b1 & 0xF0);
					// Here the destination offset is masked only after all four bytes are written,
					// so the four output bytes must not cross the end of dst.
					dst[aud++] = b2; aud&=ad_m;
				}
				len = len / 3 * 4;
			}
			else {
				for (int i=0; i<len; i++) {
					dst[aud++] = src[aus++]; aus&=as_m;
					aud&=ad_m;
				}
			}
			// The stream advances by the output byte count. bib and the channel tag are updated
			// the same way as for a direct write.
			stream.update(len);
		}

		public void setFlags(int flags) {
			this.flags = flags;
		}

		/** placeholders to allow resource constructors */
		public static void sync() {}
		public static void addReader(Object reader) 	{}
	}	// end of class Dma

	/** RomF: float lookup table
	 */
	public static class RomF {
		int N, M, L;			// table steps M, length L=M+2
		public float[] data;

		public static final String handleArgs = "sets,noinit,i:ren,i:#1:rM[#2],o:fptx:rbus[#2]";
		public static final String handleAuto = "get=i,set=ii";
		public static final String handleMethod_get = "$ren==T,$rM[IX]==%1,x=0,%0==$rbus[IX],o=1";

		public RomF(int M, int noinit) {
			// The constructor argument is log2 of the table size, and the table keeps 2 extra
			// entries past it; for example, M 6 gives 66 floats.
			this.M	= (1 << M);
			this.L	= this.M + 2;
			data	= new float[L];
		}

		public void clear() {
			for (int i=0; i<L; i++) {
				data[i] = 0;
			}
		}

		/**simple set operator used only for initializing romF elements
		 * @param i		index
		 * @param f		value
		 */
		public void set(int i, float f) {
			data[i] = f;
		}

		/**returns the table entry at index i
		 * @param i		index
		 * @return		table value
		 */
		public float get(int i) {
			return data[i];
		}

		@Override
		public String toString() {
			return "RomF M="+M;
		}

	}	// end of class RomF

	/** 2-D float lookup table
	 */
	public static class RomF2D {
		int N, M, L;			// row length N, row count M, length L=N*M+4
		public float[] data;

		public static final String handleArgs = "sets,noinit,i:ren,i:#1:rN,i:#2:rM[#3],o:fptx:rbus[#3]";
		public static final String handleAuto = "get=ii,set=iii";
		public static final String handleMethod_get = "$ren==T,$rN==%1,$rM[IX]==%2,x=0,%0==$rbus[IX],o=1";

		public RomF2D(int N, int M, int noinit) {
			this.N	= (1 << N);
			this.M	= (1 << M);
			// N and M are log2 sizes. Four spare floats follow the N*M grid, and get/set do not
			// check bounds against it.
			this.L	= this.N*this.M +4;		// some spare elements at the end
			data	= new float[L];
		}

		public void clear() {
			for (int i=0; i<L; i++) data[i] = 0;
		}

		/**simple set operator used only for initializing romF elements
		 * @param n		column index
		 * @param m		row index
		 * @param f		value
		 */
		public void set(int n, int m, float f) {
			data[m*N + n]= f;
		}

		/**returns the table entry at column n of row m
		 * @param n		column index
		 * @param m		row index
		 * @return		table value
		 */
		public float get(int n, int m) {
			return data[m*N + n];
		}

		@Override
		public String toString() {
			return "RomF2D N="+N+" M="+M;
		}

	}	// end of class RomF2D

	/** 2-D ROM with linear interpolation between samples
	 */
	public static class RomF2Di {
		int N, M, L, MC;				// L includes linearization element
		public float[] data;

		public static final String handleArgs = "sets,noinit,i:renr,i:fptx:rNr,i:#1:rN,i:#2:rM[#3],o:fptx:rbus[#3]";
		public static final String handleAuto = "getrN=ii,getrN_NP=iii,getrNc=iiio,set=iii";
		public static final String handleMethod_getrN = "$renr==T,$rNr==%1,$rM[IX]==%2,x=1,%0==$rbus[IX],o=2";
		public static final String handleMethod_getrN_NP = "$renr==T,$rNr[%3]==%1,$rM[IX]==%2,x=1,%0==$rbus[%3][IX],o=2";
		public static final String handleMethod_getrNc = "$renr==T,$rNr==%1,$rM[IX]==%2,$cx==%3,x=1,%4==$rbus[IX],o=3";

		public RomF2Di(int N, int M, int ntap) {
			this.N	= (1 << N);
			this.M	= (1 << M);
			// One extra element after the grid holds y[i+1] for the last sample, so interpolating
			// the final cell stays in bounds. data has L+1 entries, and data[L] is the clamp value
			// that getrN returns.
			this.L	= this.N*this.M +1;		// N*M + linearization terminator element for (y[m+1]-[ym])

			// Half the third constructor argument is the row offset to the imaginary rows.
			this.MC = ntap /2;			// row offset of the imaginary part used by getrNc
			this.data = new float[L +1];
		}

		public void clear() {
			for (int i=0; i<L; i++) data[i] = 0;
		}

        /**simple set operator used only for initializing romF elements
         * setting the last element also sets the linearization element by extrapolation
         * @param n		column index
         * @param m		row index
         * @param f		value
         */
		public void set(int n, int m, float f) {

			int i = m*N + n;
			// Out-of-range writes are reported and dropped. Writes at exactly L-1 also fill the
			// extrapolation slot.
			if (i >= L) {
				System.out.println("RomF2D set out of range: N="+N+" M="+M+" n="+n+" m="+m);
				return;
			}
			data[i] = f;
			// Setting the last grid entry also fills the overrun slot by linear extrapolation
			// (2*y[last] - y[last-1]). A later write that changes y[last-1] does not refresh it.
			if (++i == L) data[i] = 2*data[i-1] - data[i-2];		// init overrun element, ie y[m+1]
		}

		/**interpolated table value at x*N in row m
		 * @param x		float value < 1.0
		 * @param m		row index
		 * @return		interpolated value for 'x'
		 */
		public float getrN(float x, int m) {
			// x is a fraction of the row length: with N 64, x 0.25 lands at column 16. The
			// fractional remainder is the interpolation weight.
			float xv = x * N;
			int i = (int)xv;
			i += m*N;

			// Indexes past the table return the extrapolated end value instead of throwing.
			// Negative x or m is not caught here.
			if (i >= L) return data[L];		// prevent buffer overrun from x > 1.0

			xv -= i - m*N;
			// Interpolation reaches into the next row at the end of each row except the last.
			return data[i] + xv * (data[i+1] - data[i]);	// data[i+1] requires linearization element
		}

		/**interpolated complex table value at x*N in row m
		 * @param x		float value < 1.0
		 * @param m		row index
		 * @param cx		if true, the imaginary part is read from row m+MC, otherwise it equals the real part
		 * @param result	complex result
		 */
		public void getrNc(float x, int m, boolean cx, CxFloat result) {
			result.x = getrN(x, m);
			result.y = cx? getrN(x, m+MC) : result.x;
		}

		@Override
		public String toString() {
			return "RomF2Di N="+N+" M="+M;
		}

	}	// end of class RomF2Di

	public static class RomF2Di_NP extends RomF2Di {
		public static final String handleArgs = "sets,noinit,i:renr,i:fptx:rNr[#4],i:#1:rN,i:#2:rM[#3],o:fptx:rbus[#4][#3]";

		public RomF2Di_NP(int N, int M, int ntap, int NP, int noinit) {
			super(N, M, ntap);
		}
	}	// end of class RomF2Di_NP

	public static class RomF2Di_CX extends RomF2Di {
		public static final String handleArgs = "sets,noinit,i:renr,i:fptx:rNr,i:#1:rN,i:#2:rM[#3],i:cx,o:CxFptx:rbus[#3]";

		public RomF2Di_CX(int N, int M, int ntap) {
			super(N, M, ntap);
		}
	}	// end of class RomF2Di_CX

	/** float tap delay buffer
	 */
	public static class TapBuf {
		int N;					// native length
		int IW;					// extra capacity beyond N
		int n;					// length

		public float data[];

		public static final String handleArgs = "noinit,i:load,i:fptx:wbus,i:ren[#3],i:#1:radr[#3],o:fptx:rbus[#3]";
		public static final String handleAuto = "load=i,loadA=ii,get=i";
		public static final String handleMethod_load = "$load==T,$wbus==%1";
		public static final String handleMethod_loadA = "$load==T,$wbus==%1";
		public static final String handleMethod_get = "$ren[IX]==T,$radr[IX]==%1,x=0,%0=$rbus[IX],o=1";

		public TapBuf(int N, int M, int nulL, int noinit) {
			this.N	= 1 << N;
			this.IW = M;
			// The buffer holds N taps plus IW spare entries. setLength can shorten the active part
			// but never make it longer than N+IW.
			n= this.N+IW;		// inited to native length
			data    = new float[n];
		}

		public void setLength(int n) {
			// The length is clamped to N and then IW is always added back, so n is the active
			// shift length including the spare entries.
			this.n = imin(n, N);
			if (n > N) System.out.println("TapBuffer limited from "+n+" to "+ this.n +" taps");
			this.n += IW;				// automatic extra capacity
		}

		/** simple shift mechanism
		 *
		 * @param o		new value
		 */
		public void load(float o) {
			// Shifting from the top down moves every sample one step older without overwriting any
			// first; the oldest sample falls off.
			for (int i = n-1; i > 0; i--)
				data[i] = data[i-1];

			data[0] = o;
		}

		public void loadA(float[] InPtr, int numtaps) {
			// A block of numtaps samples shifts the history by numtaps. The inputs are stored in
			// reverse order, so the last input element ends up at index 0 as the newest.
			for (int i = n-1; i >= numtaps; i--)
				data[i] = data[i-numtaps];

			int i = numtaps -1;
			int j = 0;
			while(0 <= i) data[i--] = InPtr[j++];
		}

		public float get(int addr) {
			return data[addr];
		}

		@Override
		public String toString() {
			return "TapBuf N="+N;
		}

	}	// end of class TapBuf

	/** Complex tap delay buffer
	 */
	public static class CxTapBuf {
		int N;					// native length
		int IW;					// extra capacity beyond N
		int n;					// length
		int NH;					// half of native length

		public float datax[], datay[];

		public static final String handleArgs = "noinit,i:4:stride,i:split,i:load,i:CxFptx:wbus,i:ren[#3],i:#1:radr[#3],o:CxFptx:rbus[#3]";
		public static final String handleAuto = "load=i,loadA=ii,get=io,get2=ioo,get_vs=ioi,getrN_NPO=iioi,set=ii,setxy=iii";
		public static final String handleMethod_load = "$load==T,$wbus==%1";
		public static final String handleMethod_loadA = "$load==T,$wbus==%1";
		public static final String handleMethod_get = "$stride==#2,$ren[IX]==T,$radr[IX]==%1,x=0,%2=$rbus[IX],o=1";
		public static final String handleMethod_get2 = "$stride==#2,$ren[IX]==T,$radr[IX]==%1,x=0,%2=$rbus[IX],%3=$rbus2[IX],o=1";
		public static final String handleMethod_get_vs = "$stride==%3,$ren[IX]==T,$radr[IX]==%1,x=0,%2=$rbus[IX],o=1";
		public static final String handleMethod_getrN_NPO = "$ren[%4][IX]==T,$radr[%4][IX]==%2,$fps[%4]==%1,x=0,%3=$rbus[%4][IX],o=1";

		public CxTapBuf(int N, int M, int nulL, int noinit) {
			this.N	= 1 << N;
			// NH is half the native length; no method shown reads it.
			this.NH = this.N >> 1;
			this.IW = M;
			n= this.N +IW;		// inited to native length
			datax   = new float[n];
			datay   = new float[n];
		}

		public void setLength(int n) {
			this.n = imin(n, N);
			if (n > N) System.out.println("CxTapBuffer limited from "+n+" to "+ this.n +" taps");
			this.n += IW;				// automatic extra capacity
		}

		/**
		 * The stride is only checked against N and then dropped.
		 */
		public void setStride(int n) {		// only checked, otherwise ignored
			if (n > N) System.out.println("CxTapBuffer stride limited from "+n+" to "+ this.N+ " taps");
		}

		/** simple shift mechanism
		 *
		 * @param o		new value
		 */
		public void load(CxFloat o) {
			for (int i = n-1; i > 0; i--) {
				datax[i] = datax[i-1];
				datay[i] = datay[i-1];
			}

			datax[0] = o.x;
			datay[0] = o.y;
		}

		public void loadA(CxFloat[] InArr, int numtaps) {
			for (int i = n-1; i >= numtaps; i--) {
				datax[i] = datax[i-numtaps];
				datay[i] = datay[i-numtaps];
			}

			int i = numtaps -1;
			int j = 0;
			while(0 <= i) {
				datax[i] = InArr[j].x;
				datay[i] = InArr[j].y;
				i--;
				j++;
			}
		}

		/** get complex value at address
		 *
		 * @param addr
		 * @param p
		 */
		public void get(int addr, CxFloat p) {
			p.x = datax[addr];
			p.y = datay[addr];
		}

		public void get2(int addr, CxFloat p, CxFloat q) {
			p.x = datax[addr+0];
			p.y = datay[addr+0];
			q.x = datax[addr+1];
			q.y = datay[addr+1];
		}

		/** get complex value at index i, offset back by the integer part of idx when i is positive
		 *
		 * @param idx	offset
		 * @param i		index
		 * @param p		result
		 */
		public void getrN(float idx, int i, CxFloat p) {
			int iv = (int)idx;

			// The integer part of idx is taken off the index only when i is positive; with i <= 0
			// the raw index is used.
			if (i > 0) i -= iv;

			p.x = datax[i];
			p.y = datay[i];
		}

		public void set(int addr, CxFloat value) {		// used for input bank loading only
			datax[addr] = value.x;
			datay[addr] = value.y;
		}

		public void setxy(int addr, float realpart, float imagpart) {		// used for input bank loading only
			datax[addr] = realpart;
			datay[addr] = imagpart;
		}

		public void print() {
	        float xx = 0.0f, yy = 0.0f;
			System.out.print("Taps ");
			// The sums cover only the active taps and leave out the IW spare entries.
			for (int i=0; i < n-IW; i++) {
				System.out.printf("(%7.3f,%6.3f) ", datax[i], datay[i]);
				xx += datax[i];
				yy += datay[i];
			}
	        System.out.printf(" [%d] (%7.3f,%6.3f)\n", n, xx, yy);
		}

		public void getSum(CxFloat sum) {
	        float xx = 0.0f, yy = 0.0f;
			for (int i=0; i < n-IW; i++) {
				xx += datax[i];
				yy += datay[i];
			}
			sum.x = xx;
			sum.y = yy;
		}

		@Override
		public String toString() {
			return "CxTapBuf N="+N;
		}

	}	// end of class CxTapBuf

	public static class CxTapBuf_NP extends CxTapBuf {
		public static final String handleArgs = "noinit,i:4:stride,i:split,i:load,i:CxFptx:wbus[#5],i:ren[#3],i:#1:radr[#3],o:CxFptx:rbus[#3]";

		public CxTapBuf_NP(int N, int M, int nulL, int NP, int noinit) {
			super(N, M, nulL, noinit);
		}
	}	// end of class CxTapBuf_NP


	public static class CxTapBuf_NP2 extends CxTapBuf {
		public static final String handleArgs = "noinit,i:4:stride,i:load,i:CxFptx:wbus[#5],i:ren[#3],i:#1:radr[#3],o:CxFptx:rbus[#3],o:CxFptx:rbus2[#3]";

		public CxTapBuf_NP2(int N, int M, int nulL, int NP, int noinit) {
			super(N, M, nulL, noinit);
		}
	}	// end of class CxTapBuf_NP2


	public static class CxTapBuf_NPO extends CxTapBuf {
		public static final String handleArgs = "noinit,i:load,i:CxFptx:wbus,i:fptx:fps[#5],i:ren[#5][#3],i:#1:radr[#5][#3],o:CxFptx:rbus[#5][#3]";

		public CxTapBuf_NPO(int N, int M, int nulL, int NP, int noinit) {
			super(N, M, nulL, noinit);
		}
	}	// end of class CxTapBuf_NPO



	/** simple statistics collection buffer
	 *
	 */
	public static class StatBuf {
		int N;					// native length
		int n;					// length
		int m;					// mid-range
		public float[] data;

		public static final String handleArgs = "sets,noinit,i:load,i:fptx:vbus,i:intx:mode,i:domid,o:fptx:omid,i:domin,i:dominm,o:fptx:omin,i:domax,i:domaxm,o:fptx:omax,i:domini,o:intx:omini";
		public static final String handleAuto = "load=i,getMid=,getMin=,getMax=,getMinM=i,getMaxM=i,getMinI=i";
		public static final String handleMethod_load = "$load==T,$vbus==%1,o=1";
		public static final String handleMethod_getMid = "$domid==T,x=0,%0=$omid,o=1";
		public static final String handleMethod_getMin = "$domin==T,x=0,%0=$omin,o=4";
		public static final String handleMethod_getMax = "$domax==T,x=0,%0=$omax,o=4";
		public static final String handleMethod_getMinM = "$dominm==T,$mode=%1,x=0,%0=$omin,o=4";
		public static final String handleMethod_getMaxM = "$domaxm==T,$mode=%1,x=0,%0=$omax,o=4";
		public static final String handleMethod_getMinI = "$domini==T,$mode=%1,x=0,%0=$omini,o=4";

		public StatBuf(int N) {		// length can be specified here or set via setLength
			this.N	= 1 << N;
			this.n	= this.N;		// inited to native length
			data	= new float[this.N];
		}

		public void setLength(int n) {
			this.n = imin(n, N);
			// m is the mid-point used by getMid, the filtered min/max and getMinI. It is only set
			// by setLength, so it stays 0 until setLength is called.
			this.m = this.n >>1;		// for getMid & qualified MinFilt
			if (n > N) System.out.println("Vector limited from "+n+" to "+ this.n +" taps");
		}

		/** simple shift mechanism
		 * @param o		new value
		 */
		public void load(float o) {
			for (int i = n-1; i > 0; i--) data[i] = data[i-1];

			data[0] = o;
		}

		/** element at the array mid-point
		 *
		 * @return mid point
		 */
		public float getMid() {
			return data[m];
		}

		/** minimum value for entire array
		 *
		 * @return minimum element in array
		 */
		public float getMin() {
			float min = data[0];
			for (int i=1; i < n; i++) {
				if (data[i] < min) min = data[i];
			}
			return min;
		}

		/** maximum value for entire array
		 *
		 * @return maximum element in array
		 */
		public float getMax() {
			float max = data[0];
			for (int i=1; i < n; i++) {
				if (data[i] > max) max = data[i];
			}
			return max;
		}

		/** filtered minimum value on one or both sides of the mid point
		 *
		 * @param mode qualifies search to left (+1), center (0), or right(-1) side of mid point
		 * @return filtered minimum element
		 */
		public float getMinM(int mode) {		// direction of left or right side
			// A positive mode scans indices 1..m-1 and a negative mode scans m..n-2. Mode 0 takes
			// the larger of the two filtered minima.
			if (mode > 0) return getMinFilt(1, m);
			if (mode < 0) return getMinFilt(m, n-1);
			else	return fmaxf(getMinFilt(   1, m),
					 			 getMinFilt(   m, n-1));
		}

		/** filtered maximum value on one or both sides of the mid point
		 *
		 * @param mode qualifies search to left (+1), center (0), or right(-1) side of mid point
		 * @return filtered maximum element
		 */
		public float getMaxM(int mode) {		// direction of left or right side
			// This mirrors getMinM: mode 0 takes the smaller of the two filtered maxima on either
			// side of the mid-point.
			if (mode > 0) return getMaxFilt(1, m);
			if (mode < 0) return getMaxFilt(m, n-1);
			else	return fminf(getMaxFilt(   1, m),
					 			 getMaxFilt(   m, n-1));
		}

		public float getMinFilt(int start, int limit) {
			// Each point is replaced by the largest of itself and its two neighbours before the
			// minimum is taken, which suppresses single-sample dips. start must be at least 1 and
			// limit at most n-1 so the neighbours stay in range.
			float min = 1e32f;
			for (int i=start; i < limit; ++i) {
				float p = data[i];
				if (data[i-1] > p) p = data[i-1];
				if (data[i+1] > p) p = data[i+1];
				if (p < min) min = p;
			}
			return min;
		}

		public float getMaxFilt(int start, int limit) {
			// Each point is replaced by the smallest of itself and its two neighbours before the
			// maximum is taken, which suppresses single-sample spikes.
			float max = -1e32f;
			for (int i=start; i < limit; ++i) {
				float p = data[i];
				if (data[i-1] < p) p = data[i-1];
				if (data[i+1] < p) p = data[i+1];
				if (p > max) max = p;
			}
			return max;
		}

		public int getMinI(int mode) {	// number of elements from mid point to detected min
			int i = 0;
			int j = m;						// midpoint
			float min = data[j];

			// This walks from the mid-point in the direction of mode (+1 or -1) while values keep
			// falling or stay equal, and returns the number of steps taken, at most m-2.
			for (i=1; i < m-1; i++) {
				if (data[j] <= min) {
					min = data[j];
					j += mode;
				}
				else {
					break;
				}
			}
			return i;
		}

		@Override
		public String toString() {
			return "StatBuf N="+N;
		}

	}	// end of class StatBuf

	/** float RAM buffer with optional read-only mode
	 */
	public static class RamBuf {
		int N;				// native length
		int n;				// length
		public float data[];
		boolean rdOnly;

		public static final String handleArgs = "sets,noinit,i:wen[#3],i:#1:wadr[#3],i:fptx:wbus[#2],i:ren[#3],i:#1:radr[#3],o:fptx:rbus[#3],i:rdonly";
		public static final String handleAuto = "set=ii,get=i";
		public static final String handleMethod_set = "$wen[IX]==T,$wadr[IX]==%1,wbus[IX]==%2";
		public static final String handleMethod_get = "$ren[IX]==T,$radr[IX]==%1,x=0,%0=$rbus[IX],o=1";
		public static final String handleMethod_setRdOnly = "x=0,$rdonly=%1";

		public RamBuf(int N, int nulL, int noinit) {
			this.N	= 1 << N;
			data    = new float[this.N];
		}

		// i/f methods
		public void setLength(int n) {
			this.n = imin(n, N);
			if (n > N) System.out.println("RamBuffer limited from "+n+" to "+ this.n +" taps");
		}

		public void setRdOnly(boolean rdOnly) {
			this.rdOnly	= rdOnly;
		}

		public void set(int addr, float p) {
			if (rdOnly) return;

			data[addr] = p;
		}

		public float get(int addr) {
			return data[addr];
		}

		@Override
		public String toString() {
			return "RamBuf N="+N;
		}

	}	// end of class RamBuf

	/** complex RAM buffer with per-component read-only mode
	 */
	public static class CxRamBuf {
		int N,	    n;		// native and current length
		int rdOnly; 		// x: 0x01, y: 0x02
		DataFile df;
		public float datax[], datay[];

		public static final String handleArgs = "sets,noinit,i:wen[#3],i:#1:wadr[#3],i:CxFptx:wbus[#2],i:ren[#3],i:#1:radr[#3],o:CxFptx:rbus[#3],i:rdonly";
		public static final String handleAuto = "set=ii,get=io,setxy=iii,setRdOnly=i,setLength=i";
		public static final String handleMethod_set = "$wen[IX]==T,$wadr[IX]==%1,$wbus[IX]==%2";
		public static final String handleMethod_get = "$ren[IX]==T,$radr[IX]==%1,x=0,%2=$rbus[IX],o=1";
		public static final String handleMethod_setRdOnly = "x=0,$rdonly==%1";

		public CxRamBuf(int N, int nulL, int noinit) {

			this.N	= 1 << N;
			datax   = new float[this.N];
			datay   = new float[this.N];
		}

		// i/f methods
		public void setLength(int n) {
			this.n = imin(n, N);
			if (n > N) System.out.println("RamBuffer limited from "+n+" to "+ this.n +" taps");
		}

		public void setRdOnly(int rdOnly) {
			this.rdOnly	= rdOnly;
		}

		/** get complex value at address
		 *
		 * @param addr
		 * @param p
		 */
		public void get(int addr, CxFloat p) {
			p.x = datax[addr];
			p.y = datay[addr];
		}

		public void set(int addr, CxFloat value) {
			// rdOnly bit 0 protects the real part and bit 1 protects the imaginary part; the other
			// part can still be written.
			if ((rdOnly & 1)==0) datax[addr] = value.x;
			if ((rdOnly & 2)==0) datay[addr] = value.y;
		}

		public void setxy(int addr, float realpart, float imagpart) {
			if ((rdOnly & 1)==0) datax[addr] = realpart;
			if ((rdOnly & 2)==0) datay[addr] = imagpart;
		}

		public void print() {
	        float xx = 0.0f, yy = 0.0f;
			System.out.print("Taps ");
			for (int i=0; i < n; i++) {
				System.out.printf("(%7.3f,%6.3f) ", datax[i], datay[i]);
				xx += datax[i];
				yy += datay[i];
			}
	        System.out.printf(" [%d] (%7.3f,%6.3f)\n", n, xx, yy);
		}

		public void getSum(CxFloat sum) {
	        float xx = 0.0f, yy = 0.0f;
			for (int i=0; i < n; i++) {
				xx += datax[i];
				yy += datay[i];
			}
			sum.x = xx;
			sum.y = yy;
		}

		public void dump(String name) {
			if (df == null) {
				// The output file is opened on the first dump only. Every later call appends
				// another n complex samples to the same file, and flush pushes each block out.
				df = new DataFile(null, name, "1000", "CF", 0, 128.0, null);
				df.setFS(n); df.setXUnits(1); df.setYUnits(1);
				df.open(DataFile.OUTPUT);				// open for output
			}

			byte[] b = new byte[8];
			for(int i=0; i < n; i++) {
				Convert.packF(b,0, datax[i]);
				Convert.packF(b,4, datay[i]);
				df.write(b,0, 8);
			}
			df.flush();
		}

		@Override
		public String toString() {
			return "RamBufCF N="+N;
		}
	}	// end of class CxRamBuf

	/** stream to stream processing hook, returns -1 when not implemented
	 */
	public int process(Stream p, Stream q) { return -1; }



	/** simple delay line for double and float values
	 *
	 */
	public static class DelayLine {
		double[] dar;
		float[] far;
		float[] fai;
		int n;

		public DelayLine(int N) {
			this.n = N;
			dar = new double[n+1];
			far = new float[n+1];
			fai = new float[n+1];
	System.out.println("New DelayLine size="+n);
		}

		public double loadD(double o) {
			// Shifting toward index 0 returns the sample loaded n calls earlier. Each array has
			// n+1 entries, so N 0 passes the input straight through.
			for (int i = 0; i < n; i++)
				dar[i] = dar[i+1];

			dar[n] = o;
			return dar[0];
		}

		public float loadF(float o) {
			for (int i = 0; i < n; i++)
				far[i] = far[i+1];

			far[n] = o;
			return far[0];
		}
	}	// end of class DelayLine


	public static class Viterbi {
		public static final String handleArgs = "noinit,i:load,i:uint12:bi,i:uint4:pflg,i:uint8:vflg,o:uint4:bo";
		public static final String handleAuto = "process=iii";
		public static final String handleMethod_process = "$load==T,$bi==%1,$pflg==%2,$vflg==%3,x=0,%0=$bo,o=1";

		public int process(int bi, int pflg, int vflg) {
			if ((vflg & 0x40) != 0)	System.out.printf("Viterbi bi=%08x pflg=%02x vflg=%02x\n",bi,pflg,vflg);
			// The input is returned with bit 3 set; vflg bit 6 only turns on the trace print.
			return bi |= 8;
		}
	}

	public static class DAT2PKT {
		public static final String handleArgs = "noinit,i:load,i:uint32:bi,i:uint8:flags";
		public static final String handleAuto = "process=ii";
		public static final String handleMethod_process = "$load==T,$bi==%1,$flags==%2,x=0";

		public int process(int bi, int flags) {
			return bi |= 8;
		}
	}

	public interface StreamI {
		String handleArgs = "o:rok,i:ren,o:BWP:rsel,o:BW:rbus";
		String handleAuto = "rd=o,rdx=oi,rdCI=o,rdCL=o,rdCF=o,rdCIF=o,rdCIFA=oi,rdCIFx=oi,rdBits=i,rdB=,rdL=,pkL=,rdF=,getC=";
		String handleMethod_rd = "$ren=T,x=2,%1_wen==xn,%1_wbus==$rbus,o=2";
		String handleMethod_rdx = "$ren=T,x=2,%1_wen==xn,%1_wbus==$rbus,o=2";
		String handleMethod_rdCI = "$ren=T,x=2,%1=$rbus,o=3";
		String handleMethod_rdCL = "$ren=T,x=2,%1=$rbus,o=3";
		String handleMethod_rdCF = "$ren=T,x=2,%1=$rbus,o=3";
		String handleMethod_rdCIF = "$ren=T,x=2,%1=CI2CF($rbus),o=3";
		String handleMethod_rdCIFA = "$ren=T,x=2,t=CIB2CFA_task(%2)($rbus,%1),o=3";
		String handleMethod_rdCIFx = "$ren=T,x=2,t=CIB2CFx_task(%2)($rbus,%1_wbus),o=3";
		String handleMethod_rdBits = "$ren=T,$bits=%1,x=2,%0=$rbus,o=3";
		String handleMethod_rdB = "$ren=T,x=2,%0=$rbus,o=3";
		String handleMethod_rdI = "$ren=T,x=2,%0=$rbus,o=3";
		String handleMethod_rdL = "$ren=T,x=2,%0=$rbus,o=3";
		String handleMethod_pkL = "$ren=F,x=2,%0=$rbus,o=3";
		String handleMethod_rdF = "$ren=T,x=2,%0=$rbus,o=3";
		String handleMethod_getC = "x=0,%0=$rsel";
	}

	public interface StreamO {
		String handleArgs = "o:wok,i:wen,i:BWP:wsel,i:BW:wbus";
		String handleAuto = "wr=i,wrx=ii,wrCI=i,wrCF=i,wrCFx=ii,wrCFB=i,wrCFBA=ii,wrCFI=i,wrCFIA=ii,wrCFIAX=iii,wrCFIx=ii,wrCFIS=ii,wrCFISA=iii,wrCFxy=ii,wrCIxy=ii,wrBits=ii,wrB=i,wrL=i,wrLCS=iii,wrX=i,wrF=i,setC=i";
		String handleMethod_wr = "x=0,$wen=T,%1_ren==$wen,$wbus==%1_rbus";
		String handleMethod_wrx = "x=0,$wen=%2,%1_ren==$wen,$wbus==%1_rbus";
		String handleMethod_wrCI = "x=0,$wen=T,$wbus=%1";
		String handleMethod_wrCF = "x=0,$wen=T,$wbus=%1";
		String handleMethod_wrCFx = "x=0,$wen=%2,$wbus=%1";
		String handleMethod_wrCFB = "x=0,$wen=T,$wbus=CF2CB(%1)";
		String handleMethod_wrCFBA = "x=0,$wen=T,t=CFA2CBB_task(%2)(%1,$wbus)";
		String handleMethod_wrCFI = "x=0,$wen=T,$wbus=CF2CI(%1)";
		String handleMethod_wrCFIA = "x=0,$wen=T,t=CFA2CIB_task(%2)(%1,$wbus)";
		String handleMethod_wrCFIAX = "x=0,$wen=T,t=CFA2CIB_task(%2,%3)(%1,$wbus)";
		String handleMethod_wrCFIx = "x=0,$wen=T,t=CFx2CIB_task(%2)(%1_rbus,$wbus)";
		String handleMethod_wrCFIS = "x=0,$wen=T,$wbus=CF2CIS(%1,%2)";
		String handleMethod_wrCFISA = "x=0,$wen=T,t=CFA2CIBS_task(%3)(%1,%2,$wbus)";
		String handleMethod_wrCFxy = "x=0,$wen=T,$wbus=muxf(%1,%2)";
		String handleMethod_wrCIxy = "x=0,$wen=T,$wbus=muxs(%1,%2)";
		String handleMethod_wrBits = "x=0,$wen=T,$bits=%1,$wbus=%2";
		String handleMethod_wrB = "x=0,$wen=T,$wbus=%1";
		String handleMethod_wrI = "x=0,$wen=T,$wbus=%1";
		String handleMethod_wrL = "x=0,$wen=T,$wbus=%1";
		String handleMethod_wrF = "x=0,$wen=T,$wbus=%1";
		String handleMethod_wrX = "x=0,$wen=T,$wbus=%1";
		String handleMethod_wrLCS = "x=0,$wen=T,$wbus=%1,$wsel=%2,$swaps=%3";
		String handleMethod_setC = "x=0,$wsel=%1";
	}

	public interface BufferI {
		String handleArgs = "o:rok,i:rd,d:32:dma,i:nxt,i:AW:adr,o:AW:len,o:BW:bus,o:8:busb";
		String handleAuto = "rd=io,rnxt=i,getX=i,getF=i,getL=i,getB=i,setC=i,rptr=i,setBPE=i,rokLen=i";
		String handleMethod_rd = "$rd=T,$adr=%1,x=2,%2.bus=$bus,o=3";
		String handleMethod_rnxt = "$nxt=T,$adr=%1";
		String handleMethod_getX = "$rd=T,$adr=%1,x=2,%0=$bus,o=3";
		String handleMethod_getL = "$rd=T,$adr=%1,x=2,%0=$bus,o=3";
		String handleMethod_getF = "$rd=T,$adr=%1,x=2,%0=$bus,o=3";
		String handleMethod_getB = "$rd=T,$adr=%1,x=2,%0=$busb,o=3";
		String handleMethod_setC = "x=0,$sel=%1";
		String handleMethod_setBPE = "$nxt=F,$adr=%1";
		String handleMethod_rokLen = "$len=%1";
	}

	public interface BufferO {
		String handleArgs = "o:wok,i:wr,c:32:dma,i:nxt,i:AW:adr,o:AW:len,i:BW:bus";
		String handleAuto = "wr=ii,wnxt=i,setX=ii,setF=ii,setL=ii,setB=ii,setC=i,wptr=i,setBPE=i,wokLen=i";
		String handleMethod_wr = "x=0,$wr=T,$adr=%1,$bus=%2.bus";
		String handleMethod_wnxt = "$nxt=T,$adr=%1";
		String handleMethod_setX = "x=0,$wr=T,$adr=%1,$bus=%2";
		String handleMethod_setF = "x=0,$wr=T,$adr=%1,$bus=%2";
		String handleMethod_setL = "x=0,$wr=T,$adr=%1,$bus=%2";
		String handleMethod_setB = "x=0,$wr=T,$adr=%1,$bus=%2";
		String handleMethod_setC = "x=0,$sel=%1";
		String handleMethod_setBPE = "$nxt=F,$adr=%1";
		String handleMethod_wokLen = "$len=%1";
	}
}
