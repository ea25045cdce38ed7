package nxm.sys.lib;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import nxm.sys.inc.DataTypes;

/**
 * A typed buffer of data samples.
 *
 * <p>The samples are held as raw bytes in {@link #buf}, starting at byte offset {@link #boff}, in
 * the byte order named by {@link #rep}. The format is a two letter code: the first letter is the
 * mode (S=1 scalar per atom, C=2, V=3, Q=4, M=9, T=16, X=10, A=32, or a digit 1..9), the second
 * the type (D=8 byte double, F=4 byte float, X=8 byte long, L=4 byte int, I=2 byte int, J=2 byte
 * int, B=1 byte, A=8 character string, Z=256 character string, N=4 bit nibble, P=1 bit packed).
 * For example "CF" is a complex float with 2 scalars of 4 bytes per atom.</p>
 *
 * <p>An element holds {@link #ape} atoms (more than one for framed or record data); the buffer
 * holds {@link #size} elements of {@link #bpe} bytes each.</p>
 *
 * <p>Scalar accessors (getD, setF, ...) take the index of a scalar counted from boff; the pack and
 * unpack methods take a byte offset counted from boff.</p>
 */
public class Data implements DataTypes {

  /** The machine byte order: 'E' (EEEI, little endian) or 'I' (IEEE, big endian) */
  public static final byte NATIVE_REP = (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)? IEEE : EEEI;

  /** The raw bytes of the samples */
  public byte[] buf;
  /** Byte offset of the first element in buf */
  public int boff;
  /** Number of elements */
  public int size;
  /** Mode of the samples ('S','C',... or '1'..'9') */
  public byte mode = SCALAR;
  /** Type of the scalars ('D','F','L',...) */
  public byte type = BYTE;
  /** Byte order of the samples in buf (EEEI or IEEE) */
  public byte rep = NATIVE_REP;
  /** Scalars per atom */
  public int spa = 1;
  /** Bytes per scalar (1 for the bit types, which are packed) */
  public int bps = 1;
  /** Bytes per atom */
  public int bpa = 1;
  /** Atoms per element */
  public int ape = 1;
  /** Bytes per element */
  public int bpe = 1;

  /** An object (such as the Time of the first sample) carried with the buffer */
  private Object header;

  //--------------Static format rules-----------------

  /** Bytes per scalar of a type. The bit types give minus their bit count: P=-1, N=-4.
   *  @param type the type letter
   *  @return the bytes per scalar, 0 for an unknown type */
  public static int getBPS (char type) {
    // Bit types return minus their bit count so callers can tell them from byte-sized types;
    // setFormatFields takes the absolute value.
    switch (type) {
      case 'B': case 'H': return 1;
      case 'I': case 'J': case 'U': return 2;
      case 'L': case 'V': case 'F': return 4;
      case 'X': case 'D': return 8;
      case 'A': return 8;
      case 'Z': return 256;
      case 'N': return -4;
      case 'P': return -1;
      case 'O': case 'S': case 'T': return 8;
      default: return 0;
    }
  }

  public static int getBPS (byte type) {
    return getBPS ((char)type);
  }

  /** Scalars per atom of a mode: S=1, C=2, V=3, Q=4, M=9, X=10, T=16, A=32, digits for themselves.
   *  @param mode the mode letter
   *  @return the scalars per atom, 0 for an unknown mode */
  public static int getSPA (char mode) {
    switch (mode) {
      case 'S': return 1;
      case 'C': return 2;
      case 'V': return 3;
      case 'Q': return 4;
      case 'M': return 9;
      case 'X': return 10;
      case 'T': return 16;
      case 'A': return 32;
      default:
        // A digit mode stands for its own count, so '0' gives 0, the same as an unknown mode.
        if (mode >= '0' && mode <= '9') return mode - '0';
        return 0;
    }
  }

  public static int getSPA (byte mode) {
    return getSPA ((char)mode);
  }

  /** Bytes per atom of a format, e.g. 8 for "CF", 32 for "4A". For the bit types the result is
   *  minus the bit count.
   *  @param format the two letter format
   *  @return the bytes per atom */
  public static int getBPA (String format) {
    if (format == null || format.length() < 2) return 0;
    // E.g. "CF" gives 2*4=8, "4A" gives 4*8=32, and "SP" gives 1*-1=-1.
    return getSPA (format.charAt(0)) * getBPS (format.charAt(1));
  }

  /** @return the representation code for a name such as "EEEI" or "IEEE" (its first letter) */
  public static byte getRep (String rep) {
    if (rep == null || rep.length() == 0) return NATIVE_REP;
    rep = rep.toUpperCase();
    // Matched by prefix after upper-casing, so "ieee" works; unknown names give NATIVE_REP.
    if (rep.startsWith("EEEI")) return EEEI;
    if (rep.startsWith("IEEE")) return IEEE;
    if (rep.startsWith("VAX")) return VAX;
    if (rep.startsWith("CRAY")) return CRAY;
    return NATIVE_REP;
  }

  /** @return true for the string types A and Z */
  public static boolean isString (byte type) {
    return type == ASCII || type == ASCII256;
  }

  /** @return true if type is one of the data types of DATA_TYPE_LIST */
  public static boolean validType (char type) {
    // A comma never counts as a type.
    return type != ',' && DATA_TYPE_LIST.indexOf(type) >= 0;
  }

  /** Order of the numeric types from the narrowest to the widest */
  private static final String PROMOTE_ORDER = "PNBIJLXFD";

  /** @return the type that holds the values of both types: D beats all, F with X gives D,
   *  otherwise the wider of the two */
  public static byte promoteType (byte type1, byte type2) {
    // A type outside PROMOTE_ORDER (such as A) loses to the other one; if both are outside, type2
    // is returned.
    int i1 = PROMOTE_ORDER.indexOf(type1), i2 = PROMOTE_ORDER.indexOf(type2);
    if (i1 < 0) return type2;
    if (i2 < 0) return type1;
    // PROMOTE_ORDER alone would rank F above X; this pair is sent to D instead.
    if ((type1 == FLOAT && type2 == XLONG) || (type1 == XLONG && type2 == FLOAT)) return DOUBLE;
    return (i1 >= i2)? type1 : type2;
  }

  /** Promotes formats: the mode with the most scalars and the promoted type of the non-null
   *  formats, e.g. ("SI","CF",null) gives "CF" and ("SD","CF",null) gives "CD".
   *  @return the promoted format */
  public static String promoteFormat (String f1, String f2, String f3) {
    String[] fs = {f1, f2, f3};
    char m = 0;
    byte t = 0;
    for (String f : fs) {
      if (f == null || f.length() < 2) continue;
      char fm = f.charAt(0);
      if (m == 0 || getSPA(fm) > getSPA(m)) m = fm;
      t = (t == 0)? (byte)f.charAt(1) : promoteType(t, (byte)f.charAt(1));
    }
    // No argument with at least two letters gives null.
    if (m == 0) return null;
    return "" + m + (char)t;
  }

  /** Makes a Data of n atoms in the given format from the bytes at b[off], held in rep order.
   *  @return the new Data */
  public static Data fromBuffer (byte[] b, byte rep, int off, int n, String format) {
    Data d = new Data (format, n);
    d.rep = rep;
    // Copies no more than remains in b past off; a short input leaves the tail of the new buffer
    // zero.
    System.arraycopy (b, off, d.buf, 0, Math.min(d.nbytes(d.size), b.length-off));
    return d;
  }

  //--------------Constructors-----------------

  /** An empty scalar byte buffer */
  public Data () {
    setFormatFields ('S', BYTE);
    buf = new byte[0];
  }

  /** A buffer of size elements in format (such as "SF", "CD", "4A") */
  public Data (String format, int size) {
    // The format needs two letters; an unknown type throws a MidasException from setFormatFields.
    setFormatFields (format.charAt(0), (byte)format.charAt(1));
    this.size = size;
    buf = new byte[nbytes(size)];
  }

  /** A buffer of size elements in format, every scalar set to value */
  public Data (String format, int size, Double value) {
    this (format, size);
    // A null value leaves every scalar zero.
    if (value != null) for (int i = 0, n = nscalars(); i < n; i++) setD(i, value);
  }

  /** A string buffer of type A, one character per element */
  public Data (String s) {
    this (s, false);
  }

  /** A string buffer, of type Z (ASCII256) if z is true, else of type A */
  public Data (String s, boolean z) {
    // getBytes uses the platform default charset.
    byte[] b = s.getBytes();
    setString (b, z? ASCII256 : ASCII);
  }

  public Data (byte v)   { this (new byte[]{v}); }
  public Data (short v)  { this (new short[]{v}); }
  public Data (int v)    { this (new int[]{v}); }
  public Data (long v)   { this (new long[]{v}); }
  public Data (float v)  { this (new float[]{v}); }
  public Data (double v) { this (new double[]{v}); }

  public Data (byte[] v)   { this ("SB", v.length); fromArray(v); }
  public Data (short[] v)  { this ("SI", v.length); fromArray(v); }
  public Data (int[] v)    { this ("SL", v.length); fromArray(v); }
  public Data (long[] v)   { this ("SX", v.length); fromArray(v); }
  public Data (float[] v)  { this ("SF", v.length); fromArray(v); }
  public Data (double[] v) { this ("SD", v.length); fromArray(v); }

  /** A float buffer with spa scalars per atom (2 makes it complex) */
  public Data (float[] v, int spa) {
    // E.g. 10 floats with spa 2 give a "CF" buffer of 5 elements.
    this (modeOf(spa) + "F", v.length/Math.max(1,spa));
    fromArray(v);
  }

  /** A buffer over nbytes bytes of b starting at boff (the array is used, not copied), of the
   *  given type and scalars per atom. */
  public Data (byte[] b, int boff, int nbytes, byte type, int spa) {
    // String types ignore spa: one byte per element.
    if (isString(type)) setString (null, type);
    else setFormatFields (modeOf(spa).charAt(0), type);
    buf = b;
    this.boff = boff;
    // Size rounds down; bytes past the last whole element are not counted.
    size = (bpe > 0)? nbytes / bpe : 0;
  }

  private static String modeOf (int spa) {
    switch (spa) {
      case 1: return "S";
      case 2: return "C";
      case 3: return "V";
      case 4: return "Q";
      case 9: return "M";
      case 10: return "X";
      case 16: return "T";
      case 32: return "A";
      // Counts 1..9 not listed above become a digit mode; 0, negatives and counts of 11 or more
      // fall back to "S".
      default: return (spa > 0 && spa < 10)? ""+(char)('0'+spa) : "S";
    }
  }

  private void setString (byte[] b, byte t) {
    mode = SCALAR;
    type = t;
    spa = 1; bps = 1; bpa = 1; ape = 1; bpe = 1;
    if (b != null) {
      buf = b;
      size = b.length;
    }
  }

  /** Sets mode, type and the sizes that follow from them; string types count characters. */
  private void setFormatFields (char m, byte t) {
    mode = (byte)m;
    type = t;
    if (isString(t)) {
      bps = 1;
      // String types count characters as scalars: "SA" gives spa 8, "4A" gives spa 32, each of one
      // byte.
      spa = Math.max(1, getSPA(m) * getBPS(t));
    } else {
      // Taking the absolute value makes P and N one byte per scalar here; nbytes works out their
      // real packed size from bits().
      bps = Math.abs(getBPS(t));
      spa = getSPA(m);
      if (bps == 0) throw new MidasException("Unknown data type " + (char)t);
      // An unknown mode is treated as one scalar per atom.
      if (spa == 0) spa = 1;
    }
    bpa = spa * bps;
    // Uses the current ape, so a record length set earlier survives a format change.
    bpe = ape * bpa;
  }

  /** Number of bits per scalar for the bit types (P, N), else 0 */
  private int bits () {
    return (type == PACKED)? 1 : (type == NIBBLE)? 4 : 0;
  }

  /** Bytes needed for n elements */
  private int nbytes (int n) {
    int b = bits();
    // Bit types round up to whole bytes, with the bit count computed in long: 10 P scalars need
    // (10+7)/8 = 2 bytes, 3 N scalars need (12+7)/8 = 2.
    if (b > 0) return (int)(((long)n * ape * spa * b + 7) / 8);
    return n * bpe;
  }

  /** Number of scalars held (size*ape*spa) */
  private int nscalars () {
    return size * ape * spa;
  }

  private void ensure (int nb) {
    // Sizes count from boff; growth keeps the contents, and the buffer never shrinks.
    if (buf == null) buf = new byte[boff + nb];
    else if (buf.length < boff + nb) buf = Arrays.copyOf(buf, boff + nb);
  }

  //--------------Format access-----------------

  public int getSize () { return size; }

  /** Sets the number of elements, growing the buffer (contents kept) when needed */
  public void setSize (int n) {
    size = n;
    ensure (nbytes(n));
  }

  public String getFormat () { return "" + (char)mode + (char)type; }

  public byte getFormatType () { return type; }

  public byte getFormatMode () { return mode; }

  public int getAPE () { return ape; }

  /** Changes the type, keeping size and mode; the bytes are not converted (see convertTo) */
  public void setType (byte t) {
    // Going from a numeric to a string type resets all sizes to one byte but keeps buf and size.
    if (isString(t) && !isString(type)) setString (null, t);
    else setFormatFields ((char)mode, t);
    ensure (nbytes(size));
  }

  /** Same as setType */
  public void setFormatType (byte t) { setType (t); }

  /** Sets the scalars per atom (1 real, 2 complex, ...), keeping the type and the bytes: the
   *  size changes so that the buffer covers the same bytes (a CF buffer of n elements becomes an
   *  SF buffer of 2n elements). */
  public void setSPA (int n) {
    // Counts below 1 or equal to the current spa change nothing.
    if (n < 1 || n == spa) return;
    int bytes = size * bpe;
    if (!isString(type)) mode = (byte)modeOf(n).charAt(0);
    spa = n;
    bpa = spa*bps;
    bpe = ape*bpa;
    // Rounds down: 3 SF elements (12 bytes) set to spa 2 give 1 CF element.
    size = bytes / bpe;
  }

  /** Makes each element a record of len bytes (as for record based files) */
  public void setRecLength (int len) {
    bpe = len;
    // ape is len/bpa only when bpa divides len, so SF with len 12 gives ape 3; with len 10, ape is
    // 1 and bpe stays 10.
    ape = (bpa > 0 && len % bpa == 0)? len / bpa : 1;
    ensure (size*bpe);
  }

  public boolean isString () { return isString(type); }

  public Object getHeader () { return header; }

  public void setHeader (Object h) { header = h; }

  //--------------Raw pack/unpack (byte offsets from boff)-----------------

  private boolean big () { return rep == IEEE || rep == CRAY; }

  public byte unpackB (int off) { return buf[boff+off]; }

  public short unpackI (int off) {
    int i = boff+off;
    // The low byte is masked with 0xff so its sign bit is not spread over the high byte; the high
    // byte keeps the sign.
    if (big()) return (short)((buf[i] << 8) | (buf[i+1] & 0xff));
    return (short)((buf[i+1] << 8) | (buf[i] & 0xff));
  }

  public int unpackL (int off) {
    int i = boff+off;
    if (big()) return (buf[i] << 24) | ((buf[i+1] & 0xff) << 16) | ((buf[i+2] & 0xff) << 8) | (buf[i+3] & 0xff);
    return (buf[i+3] << 24) | ((buf[i+2] & 0xff) << 16) | ((buf[i+1] & 0xff) << 8) | (buf[i] & 0xff);
  }

  public long unpackX (int off) {
    // Each half is masked to unsigned before combining so the low word cannot set the high bits.
    long a = unpackL(off) & 0xffffffffL, b = unpackL(off+4) & 0xffffffffL;
    return big()? (a << 32) | b : (b << 32) | a;
  }

  public float unpackF (int off) {
    // VAX floats have their own bit layout and go through Convert; VAX integers use the
    // little-endian branches.
    if (rep == VAX) return Convert.unpackF(buf, boff+off, rep);
    return Float.intBitsToFloat(unpackL(off));
  }

  public double unpackD (int off) {
    if (rep == VAX) return Convert.unpackD(buf, boff+off, rep);
    return Double.longBitsToDouble(unpackX(off));
  }

  /** @return the len characters at off, without trailing blanks and nulls */
  public String unpackS (int off, int len) {
    // Clipped to the end of buf; trailing nulls and blanks are dropped.
    int i = boff+off, n = Math.min(len, buf.length - i);
    while (n > 0 && (buf[i+n-1] == 0 || buf[i+n-1] == ' ')) n--;
    return new String(buf, i, Math.max(n,0));
  }

  public void packB (int off, byte v) { buf[boff+off] = v; }

  public void packI (int off, short v) {
    int i = boff+off;
    if (big()) { buf[i] = (byte)(v >> 8); buf[i+1] = (byte)v; }
    else { buf[i+1] = (byte)(v >> 8); buf[i] = (byte)v; }
  }

  public void packL (int off, int v) {
    int i = boff+off;
    if (big()) { buf[i] = (byte)(v >> 24); buf[i+1] = (byte)(v >> 16); buf[i+2] = (byte)(v >> 8); buf[i+3] = (byte)v; }
    else { buf[i+3] = (byte)(v >> 24); buf[i+2] = (byte)(v >> 16); buf[i+1] = (byte)(v >> 8); buf[i] = (byte)v; }
  }

  public void packX (int off, long v) {
    int hi = (int)(v >> 32), lo = (int)v;
    if (big()) { packL(off, hi); packL(off+4, lo); }
    else { packL(off, lo); packL(off+4, hi); }
  }

  public void packF (int off, float v) {
    if (rep == VAX) Convert.packF(buf, boff+off, v, rep);
    else packL(off, Float.floatToIntBits(v));
  }

  public void packD (int off, double v) {
    if (rep == VAX) Convert.packD(buf, boff+off, v, rep);
    else packX(off, Double.doubleToLongBits(v));
  }

  /** Writes s into len bytes at off, cut or padded with blanks */
  public void packS (int off, int len, String s) {
    int i = boff+off;
    // Each char is cast to a byte, so only its low 8 bits are kept.
    for (int j = 0; j < len; j++) buf[i+j] = (j < s.length())? (byte)s.charAt(j) : (byte)' ';
  }

  //--------------Scalar access (scalar index from boff)-----------------

  /** @return scalar i as a double, in any numeric type */
  public double getD (int i) {
    switch (type) {
      // The index is shifted by log2 of the scalar size: scalar 5 of a D buffer is at byte 40.
      case DOUBLE: return unpackD(i << 3);
      case FLOAT:  return unpackF(i << 2);
      case XLONG:  return unpackX(i << 3);
      case LONG:   return unpackL(i << 2);
      // Unsigned types are masked so a stored 0xFFFFFFFF reads as 4294967295, not -1.
      case ULONG:  return unpackL(i << 2) & 0xffffffffL;
      case INT: case JINT: return unpackI(i << 1);
      case UINT:   return unpackI(i << 1) & 0xffff;
      case BYTE:   return buf[boff+i];
      case NIBBLE: return getN(i);
      case PACKED: return getP(i);
      // String types read each character as a signed byte value.
      case ASCII: case ASCII256: return buf[boff+i];
      default: throw new MidasException("Can not read type " + (char)type);
    }
  }

  /** @return scalar i as a long (exact for the integer types) */
  public long getX (int i) {
    switch (type) {
      case XLONG:  return unpackX(i << 3);
      case LONG:   return unpackL(i << 2);
      case ULONG:  return unpackL(i << 2) & 0xffffffffL;
      case INT: case JINT: return unpackI(i << 1);
      case UINT:   return unpackI(i << 1) & 0xffff;
      case BYTE: case ASCII: case ASCII256: return buf[boff+i];
      case NIBBLE: return getN(i);
      case PACKED: return getP(i);
      // D and F reach here and are rounded with halves away from zero.
      default: return round(getD(i));
    }
  }

  public float getF (int i) { return (type == FLOAT)? unpackF(i << 2) : (float)getD(i); }
  public int getL (int i) { return (int)getX(i); }
  public short getI (int i) { return (short)getX(i); }
  /** @return byte i of the buffer (from boff), which is scalar i of the byte types */
  public byte getB (int i) { return buf[boff+i]; }

  /** @return bit i (0 or 1) of packed data, bits taken from the high bit of each byte down */
  public byte getP (int i) {
    if (type != PACKED) return (byte)(getX(i) != 0 ? 1 : 0);
    // Bit 0 is the high bit of byte 0: i=10 reads byte 1 shifted right by 5.
    return (byte)((buf[boff + (i >> 3)] >> (7 - (i & 7))) & 1);
  }

  /** @return nibble i (signed, -8..7), the high nibble of each byte first */
  private byte getN (int i) {
    int b = buf[boff + (i >> 1)];
    int v = ((i & 1) == 0)? (b >> 4) & 0xf : b & 0xf;
    // Sign-extends the 4 bits: 0xF reads as -1 and 0x8 as -8.
    return (byte)((v << 28) >> 28);
  }

  /** Rounds to the nearest integer (halves away from zero) as the integer types store floating
   *  values */
  private static long round (double d) {
    // Math.round rounds halves toward positive infinity (-2.5 gives -2); mirroring negatives makes
    // -2.5 give -3. NaN gives 0.
    return (d < 0)? -Math.round(-d) : Math.round(d);
  }

  /** Sets scalar i; for the integer types the value is rounded and clipped to the type's range */
  public void setD (int i, double v) {
    switch (type) {
      case DOUBLE: packD(i << 3, v); break;
      case FLOAT:  packF(i << 2, (float)v); break;
      case XLONG:  setX(i, round(v)); break;
      // Clipping before rounding makes out-of-range values saturate instead of wrapping in setX;
      // NaN passes the clip and is stored as 0.
      case LONG:   setX(i, round(clip(v, LMIN, LMAX))); break;
      case ULONG:  setX(i, round(clip(v, 0, 4294967295.0))); break;
      case INT: case JINT: setX(i, round(clip(v, IMIN, IMAX))); break;
      case UINT:   setX(i, round(clip(v, 0, 65535))); break;
      case NIBBLE: setX(i, round(clip(v, NMIN, NMAX))); break;
      // BYTE, the string types and P are clipped to the byte range; for P, setX then sets the bit
      // for any non-zero value.
      default:     setX(i, round(clip(v, BMIN, BMAX)));
    }
  }

  private static double clip (double v, double min, double max) {
    return (v < min)? min : (v > max)? max : v;
  }

  public void setF (int i, float v) { setD(i, v); }

  /** Sets scalar i from a long, cut to the width of the type */
  public void setX (int i, long v) {
    switch (type) {
      case DOUBLE: packD(i << 3, v); break;
      case FLOAT:  packF(i << 2, v); break;
      case XLONG:  packX(i << 3, v); break;
      case LONG: case ULONG: packL(i << 2, (int)v); break;
      case INT: case JINT: case UINT: packI(i << 1, (short)v); break;
      case BYTE: case ASCII: case ASCII256: buf[boff+i] = (byte)v; break;
      case NIBBLE: {
        int j = boff + (i >> 1);
        // Even indexes take the high nibble; the other nibble of the byte is kept.
        if ((i & 1) == 0) buf[j] = (byte)((buf[j] & 0x0f) | ((v & 0xf) << 4));
        else buf[j] = (byte)((buf[j] & 0xf0) | (v & 0xf));
        break;
      }
      case PACKED: setP(i, (byte)(v != 0 ? 1 : 0)); break;
      default: throw new MidasException("Can not write type " + (char)type);
    }
  }

  public void setL (int i, int v) { setX(i, v); }
  public void setI (int i, short v) { setX(i, v); }
  public void setB (int i, byte v) { setX(i, v); }

  /** Sets bit i of packed data (any non-zero value sets it) */
  public void setP (int i, byte v) {
    if (type != PACKED) { setX(i, v); return; }
    int j = boff + (i >> 3), m = 0x80 >> (i & 7);
    // E.g. i=10 uses mask 0x20 in byte 1.
    buf[j] = (byte)((v != 0)? (buf[j] | m) : (buf[j] & ~m));
  }

  /** @return scalar i boxed in the Number class of the type (Double, Float, Long, Integer,
   *  Short or Byte) */
  public Number getNumber (int i) {
    switch (type) {
      case DOUBLE: return getD(i);
      case FLOAT:  return getF(i);
      case XLONG: case ULONG: return getX(i);
      case LONG:   return getL(i);
      case INT: case JINT: return getI(i);
      // UINT is boxed as an Integer because values up to 65535 do not fit a Short; the default
      // boxes B, N, P and the string types as a Byte.
      case UINT:   return (int)getX(i);
      default:     return (byte)getX(i);
    }
  }

  /** Sets scalar i from a Number; integers are kept exact */
  public void setNumber (int i, Number v) {
    // Double and Float go through setD (rounded and clipped); every other Number goes through
    // longValue and setX (cut, not clipped).
    if (v instanceof Double || v instanceof Float) setD(i, v.doubleValue());
    else setX(i, v.longValue());
  }

  /** @return element i as a Data of one element in the same format */
  public Data getIndex (int i) {
    Data d = new Data();
    d.copyFormat(this);
    d.size = 1;
    // The bytes are copied, but the header object is shared with this buffer.
    d.buf = Arrays.copyOfRange(buf, boff + i*bpe, boff + (i+1)*bpe);
    return d;
  }

  private void copyFormat (Data o) {
    mode = o.mode; type = o.type; rep = o.rep;
    spa = o.spa; bps = o.bps; bpa = o.bpa; ape = o.ape; bpe = o.bpe;
    header = o.header;
  }

  //--------------Whole value conversions-----------------

  /** @return the text of a string buffer, else the first value as a number (0 if empty) */
  private double firstD () {
    // The text must parse as a number, or NumberFormatException is thrown.
    if (isString()) return Double.parseDouble(toString().trim());
    return (nscalars() > 0)? getD(0) : 0;
  }

  private long firstX () {
    if (isString()) {
      String s = toString().trim();
      // Integer text is parsed exactly; anything else goes through a double and is rounded, so
      // "2.5" gives 3.
      try { return Long.parseLong(s); }
      catch (NumberFormatException e) { return round(Double.parseDouble(s)); }
    }
    return (nscalars() > 0)? getX(0) : 0;
  }

  public double toD () { return firstD(); }
  public float toF () { return (float)firstD(); }
  /**
   * D and F are rounded from their double value rather than truncated.
   */
  public long toX () { return (type == DOUBLE || type == FLOAT)? round(firstD()) : firstX(); }
  public int toL () { return (int)toX(); }
  public short toI () { return (short)toX(); }
  public byte toB () { return (byte)toX(); }

  /** @return the first value in the Number class of the type */
  public Number toNumber () {
    if (isString()) return firstD();
    return getNumber(0);
  }

  /** Copies the values, converted to the element type of array, into array
   *  (a byte[], short[], int[], long[], float[] or double[]) */
  public void toArray (Object array) {
    // Only the shorter of the two lengths is copied; any remaining array slots are left as they
    // were.
    int n = Math.min(nscalars(), java.lang.reflect.Array.getLength(array));
    if (array instanceof double[]) { double[] a = (double[])array; for (int i = 0; i < n; i++) a[i] = getD(i); }
    else if (array instanceof float[]) { float[] a = (float[])array; for (int i = 0; i < n; i++) a[i] = getF(i); }
    else if (array instanceof long[]) { long[] a = (long[])array; for (int i = 0; i < n; i++) a[i] = getX(i); }
    else if (array instanceof int[]) { int[] a = (int[])array; for (int i = 0; i < n; i++) a[i] = getL(i); }
    else if (array instanceof short[]) { short[] a = (short[])array; for (int i = 0; i < n; i++) a[i] = getI(i); }
    else if (array instanceof byte[]) { byte[] a = (byte[])array; for (int i = 0; i < n; i++) a[i] = (byte)getX(i); }
    else throw new MidasException("Data.toArray of unsupported array " + array.getClass().getName());
  }

  public void toArray (double[] array) { toArray ((Object)array); }

  /** Fills the buffer from a primitive array (converting to the buffer type), the size becoming
   *  length/spa elements. */
  public void fromArray (Object array) {
    int n = java.lang.reflect.Array.getLength(array);
    // Size is length/(ape*spa): 6 doubles into a CD buffer give 3 elements.
    setSize (n / Math.max(1, ape*spa));
    if (array instanceof double[]) { double[] a = (double[])array; for (int i = 0; i < n; i++) setD(i, a[i]); }
    else if (array instanceof float[]) { float[] a = (float[])array; for (int i = 0; i < n; i++) setD(i, a[i]); }
    else if (array instanceof long[]) { long[] a = (long[])array; for (int i = 0; i < n; i++) setX(i, a[i]); }
    else if (array instanceof int[]) { int[] a = (int[])array; for (int i = 0; i < n; i++) setX(i, a[i]); }
    else if (array instanceof short[]) { short[] a = (short[])array; for (int i = 0; i < n; i++) setX(i, a[i]); }
    else if (array instanceof byte[]) {
      byte[] a = (byte[])array;
      // Byte arrays are copied raw into byte and string buffers.
      if (type == BYTE || isString()) System.arraycopy(a, 0, buf, boff, n);
      else for (int i = 0; i < n; i++) setX(i, a[i]);
    }
    else throw new MidasException("Data.fromArray of unsupported array " + array.getClass().getName());
  }

  public void fromArray (short[] array) { fromArray ((Object)array); }

  /** Puts s in the first element of a string buffer (padded with blanks); a one character per
   *  element string buffer takes the length of s. */
  public void fromString (String s) {
    if (!isString()) setType (ASCII);
    // With one character per element, the buffer is replaced by the bytes of s and boff reset to
    // 0.
    if (bpe == 1 && ape == 1) {
      size = s.length();
      buf = s.getBytes();
      boff = 0;
    } else {
      // Otherwise only the first element is written.
      if (size < 1) setSize(1);
      packS (0, bpe, s);
    }
  }

  /** @return a copy of the buffer converted to type t (same mode and size); values going to an
   *  integer type are rounded and clipped to its range */
  public Data convertTo (char t) {
    if (t == type) return copy();
    Data d = new Data ("" + (char)mode + t, size);
    // Keeps the record layout: ape is copied and bpe recomputed from the new bytes per atom.
    d.ape = ape; d.bpe = d.ape*d.bpa; d.ensure(d.nbytes(size));
    int n = nscalars();
    // Integer to X goes through long so 64-bit values above 2^53 are not rounded through a double.
    boolean exact = (t == 'X' && type != DOUBLE && type != FLOAT);
    for (int i = 0; i < n; i++) {
      if (exact) d.setX(i, getX(i));
      else d.setD(i, getD(i));
    }
    d.header = header;
    return d;
  }

  /** @return a deep copy (the bytes start at offset 0 of the copy) */
  public Data copy () {
    Data d = new Data();
    d.copyFormat(this);
    d.size = size;
    // The copy starts at offset 0 and holds only the element bytes past boff.
    d.buf = Arrays.copyOfRange(buf, boff, boff + Math.max(nbytes(size), 0));
    return d;
  }

  /** @return the scalars as a list of Numbers */
  public List<Number> toList () {
    int n = nscalars();
    List<Number> l = new ArrayList<>(n);
    for (int i = 0; i < n; i++) l.add(getNumber(i));
    return l;
  }

  /** @return the atoms as lists of their spa scalars */
  public List<List<Number>> toListSPA () {
    int n = size*ape;
    List<List<Number>> l = new ArrayList<>(n);
    for (int i = 0, k = 0; i < n; i++) {
      List<Number> a = new ArrayList<>(spa);
      for (int j = 0; j < spa; j++) a.add(getNumber(k++));
      l.add(a);
    }
    return l;
  }

  /** @return the elements of a string buffer as strings (or the numbers as text) */
  public List<String> toStringList () {
    List<String> l = new ArrayList<>();
    if (isString()) {
      // With one byte per element the whole buffer is a single string.
      if (bpe == 1) l.add(toString());
      else for (int i = 0; i < size; i++) l.add(unpackS(i*bpe, bpe));
    }
    else for (Number v : toList()) l.add(v.toString());
    return l;
  }

  /** @return the values as a Vector (the text elements of a string buffer, else Numbers) */
  public Vector<Object> toVector () {
    Vector<Object> v = new Vector<>();
    if (isString()) v.addAll(toStringList());
    else v.addAll(toList());
    return v;
  }

  //--------------Cast to and from Java arrays-----------------
  // A cast returns a Java array holding all size*ape*spa scalars of the buffer, converted to the
  // array type. The flag tells whether the values are wanted (true) or the array only takes
  // output; the values are always filled in, so an operator that also reads its output (such as
  // sum) sees them. uncast with true stores the array back into the buffer; with false it only
  // releases it. A double or float cast of a buffer of that very type stands for the buffer's own
  // storage: an uncast of it on another buffer stores it back into the buffer it came from only.
  private static final Map<Object,Data> owners = Collections.synchronizedMap(new WeakHashMap<>());

  public double[] castD (boolean fill) {
    double[] a = new double[nscalars()];
    toArray ((Object)a);
    if (type == DOUBLE) owners.put(a, this);
    return a;
  }

  public float[] castF (boolean fill) {
    float[] a = new float[nscalars()];
    toArray ((Object)a);
    if (type == FLOAT) owners.put(a, this);
    return a;
  }

  public int[] castL (boolean fill) {
    int[] a = new int[nscalars()];
    toArray ((Object)a);
    return a;
  }

  public short[] castI (boolean fill) {
    short[] a = new short[nscalars()];
    toArray ((Object)a);
    return a;
  }

  public byte[] castB (boolean fill) {
    byte[] a = new byte[nscalars()];
    toArray ((Object)a);
    return a;
  }

  public void uncast (double[] a, boolean store) {
    // The entry is removed first, so a second uncast of the same array stores into the buffer it
    // is called on. When another buffer owns the array, the values go back to that buffer even
    // when store is false.
    Data d = owners.remove(a);
    if (d != null && d != this) d.uncast(a, true);
    else if (store) { int n = Math.min(a.length, nscalars()); for (int i = 0; i < n; i++) setD(i, a[i]); }
  }

  public void uncast (float[] a, boolean store) {
    Data d = owners.remove(a);
    if (d != null && d != this) d.uncast(a, true);
    else if (store) { int n = Math.min(a.length, nscalars()); for (int i = 0; i < n; i++) setD(i, a[i]); }
  }

  public void uncast (int[] a, boolean store) {
    if (store) { int n = Math.min(a.length, nscalars()); for (int i = 0; i < n; i++) setX(i, a[i]); }
  }

  public void uncast (short[] a, boolean store) {
    if (store) { int n = Math.min(a.length, nscalars()); for (int i = 0; i < n; i++) setX(i, a[i]); }
  }

  public void uncast (byte[] a, boolean store) {
    if (store) { int n = Math.min(a.length, nscalars()); for (int i = 0; i < n; i++) setX(i, a[i]); }
  }

  //--------------Object-----------------

  /** Compares the formats, sizes and the first n scalars (all if n &lt;= 0 or larger than the
   *  buffer), numbers to within tol.
   *  @return true if they match */
  public boolean equals (Data d, int n, double tol) {
    if (d == null) return false;
    if (isString() || d.isString()) return toString().equals(d.toString());
    // A different spa or scalar count never matches, whatever n is.
    if (spa != d.spa || nscalars() != d.nscalars()) return false;
    int m = nscalars();
    if (n > 0 && n < m) m = n;
    for (int i = 0; i < m; i++) {
      double a = getD(i), b = d.getD(i);
      // Written as !(<=) so a NaN on one side fails the test; two NaNs count as equal.
      if (!(Math.abs(a - b) <= tol) && !(Double.isNaN(a) && Double.isNaN(b))) return false;
    }
    return true;
  }

  @Override
  public boolean equals (Object o) {
    // Type is checked here as well, since the value compare alone matches SF 1.0 with SD 1.0.
    return (o instanceof Data) && equals((Data)o, 0, 0.0) && ((Data)o).type == type;
  }

  @Override
  public int hashCode () {
    // Hashes the element bytes from boff.
    return Arrays.hashCode(Arrays.copyOfRange(buf, boff, boff + nbytes(size)));
  }

  /** @return the string of a string buffer (up to the first null, trailing blanks kept), else
   *  the values separated by commas */
  @Override
  public String toString () {
    if (isString()) {
      // Stops at the first null; trailing blanks are cut only when elements are longer than one
      // byte.
      int n = Math.min(nbytes(size), buf.length - boff), e = 0;
      while (e < n && buf[boff+e] != 0) e++;
      if (bpe > 1) while (e > 0 && buf[boff+e-1] == ' ') e--;
      return new String(buf, boff, e);
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0, n = nscalars(); i < n; i++) {
      if (i > 0) sb.append(',');
      sb.append(getNumber(i));
    }
    return sb.toString();
  }
}
