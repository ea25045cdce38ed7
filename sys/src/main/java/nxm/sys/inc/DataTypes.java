package nxm.sys.inc;

import java.util.HashMap;
import java.util.Map;

public interface DataTypes {
	/**
	 * The values are wrapped in '|' so a whole token can be found with a search for "|"+token+"|"
	 * without matching part of another token.
	 */
	public static final String trueStates = "|Y|YES|T|TRUE|ON|";
	public static final String falseStates = "|N|NO|F|FALSE|OFF|";
	public static final String repList = "IEEE,EEEI,VAX,CRAY";
	public static final String modeList = "S,C,V,Q,M,X,T,A,1,2,3,4,5,6,7,8,9";
	public static final String numericTypeList = "D,F,X,L,I,B,N,P";
	public static final String typeList = "D,F,X,L,I,B,N,P,A";

	/** Modes */
  public static final String DATA_MODE_LIST = "SCVQMTA";
  public static final String MULT_DATA_MODE_LIST = "123456789X";

  /** Numeric Data Types */
	public static final String NUMERIC_DATA_TYPE_LIST = "DFXLIJBNP";
	/**
	 * The ',' splits the list: letters before it are the base types and letters after it are extra
	 * ones.
	 */
	public static final String DATA_TYPE_LIST = "DFXLIJBNPA,Z";
	public static final String EXTENDED_DATA_TYPE_LIST =  "DFXLIJBNPA,ZUV";
	/**
	 * 'Z' appears twice in this list, and 'V' and 'C' also stand for other codes, so an index into
	 * the string does not name exactly one type.
	 */
	public static final String RESULT_TYPE_LIST = "DFXLIJBNPA,ZSOTZVCKH";  // needs to be updated when elements are added
	public static final String CONVERT_TYPE_LIST = "DFXLIJBNPA,ZSOTZVCKH_UQ";  // needs to be updated when elements are added

	/** Modes of data samples */
	public static final byte SCALAR = 'S';
	public static final byte COMPLEX = 'C';
	public static final byte VECTOR = 'V';
	public static final byte QUAD = 'Q';
	public static final byte MATRIX = 'M';
	public static final byte XMODE = 'X';
	public static final byte TRANSMATRIX = 'T';
	public static final byte AMODE = 'A';

	/** Packed and nibble are modes and formats */
	public static final byte PACKED = 'P';
	public static final byte NIBBLE = 'N';
	public static final byte ULAW = 'u';
	public static final byte ALAW = 'a';

	/** Types of data samples */
	public static final byte BYTE = 'B';
	public static final byte JINT = 'J';
	public static final byte INT = 'I';
	/**
	 * Some letters are shared: 'V' is both ULONG and XMVALUE, 'Z' both BOOL and ASCII256, and 'N'
	 * both NIBBLE and NUMBER, so context decides the meaning.
	 */
	public static final byte UINT = 'U';
	public static final byte LONG = 'L';
	public static final byte ULONG = 'V';
	public static final byte XLONG = 'X';
	public static final byte FLOAT = 'F';
	public static final byte DOUBLE = 'D';
	public static final byte BOOL = 'Z';
	public static final byte NONHOMOGENEOUS = 'H';
	public static final byte NUMBER = 'N';
	public static final byte ASCII = 'A';   // ASCII character stream
	public static final byte ASCII256 = 'Z';  // ASCII256 stream
	public static final byte STRING = 'S';  // String array
	public static final byte OBJECT = 'O';  // Object array, of arb types
	public static final byte TABLE = 'T';   // Table array
	public static final byte XMVALUE = 'V'; // XMValue array
	public static final byte XMVALUE_LIST = 'C'; // XMValue List array
	public static final byte XMVALUE_KVLIST = 'K'; // XMValue KVList array
	public static final byte XMVALUE_TABLE = 'H'; // XMValue Table array

	/**
	 * 'V' and 'C' are used here as representation codes, separate from the data type letters.
	 */
	public static final byte IEEE = (byte) 'I';         // '_Endian=IEEE_'
	public static final byte EEEI = (byte) 'E';         // '_Endian=EEEI_'
	public static final byte VAX = (byte) 'V';          // '_Endian=VAX_'
	public static final byte CRAY = (byte) 'C';         // '_Endian=CRAY_'

	// Constants representing the limits of data values
	public static final double DMIN = -1e37;
	public static final double DMAX = 1e37;
	public static final float FMIN = -1e37F;
	public static final float FMAX = 1e37F;
	/**
	 * XMIN is -(2^63-1) rather than Long.MIN_VALUE, and LMIN is likewise one above
	 * Integer.MIN_VALUE, so each range is symmetric.
	 */
	public static final long XMIN = -9223372036854775807L;
	public static final long XMAX = 9223372036854775807L;
	public static final int LMIN = -2147483647;
	public static final int LMAX = 2147483647;
	public static final short IMIN = -32768;
	public static final short IMAX = 32767;
	public static final byte BMIN = -128;
	public static final byte BMAX = 127;
	// Nibble is a packed byte with 4 bits significant
	public static final byte NMAX = 7;
	public static final byte NMIN = -8;

	/** Boxed number class for each numeric data type */
	public static final Map<Byte, Class<?>> numberTypes = createNumberTypes();

	/**
	 * The letters name storage widths, not Java type names: 'I' maps to Short (16 bit), 'L' to
	 * Integer (32 bit) and 'X' to Long (64 bit).
	 */
	static Map<Byte, Class<?>> createNumberTypes(){
		Map<Byte, Class<?>> nums = new HashMap<>();

		nums.put(INT, Short.class);
		nums.put(JINT, Short.class);
		nums.put(DOUBLE, Double.class);
		nums.put(LONG, Integer.class);
		nums.put(BYTE, Byte.class);
		nums.put(XLONG, Long.class);
		nums.put(FLOAT, Float.class);

		return nums;
	}
}
