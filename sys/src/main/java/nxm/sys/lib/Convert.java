package nxm.sys.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import nxm.sys.inc.DataTypes;
import nxm.sys.inc.MidasReference;

/**
 * Static conversions between strings, numbers, booleans, tables and byte buffers.
 * <p>
 * Naming: <code>a2b</code> converts an <code>a</code> into a <code>b</code>, with the letters
 * <pre>
 *   o=Object s=String d=double f=float x=long l=int i=short b=byte z=boolean n=Number
 *   t=Table  da=double[] ba=byte[] ja=java array bb=byte buffer
 * </pre>
 * Whole number results are rounded to the nearest value (halves away from zero) and clipped to
 * the range of the type. Strings are read as decimal numbers, hex numbers (<code>0x1F</code>) or
 * boolean states (YES/NO, TRUE/FALSE, ON/OFF, T/F, Y/N).
 * <p>
 * Byte buffers are packed and unpacked in a data representation: IEEE (big endian), EEEI
 * (little endian) or VAX (little endian words, VAX floating point); the forms without a
 * representation use the native one of this machine.
 */
public class Convert implements DataTypes {

  /** The representation used by pack/unpack calls that give none */
  public static final byte NATIVE_REP = Data.NATIVE_REP;

  private Convert() { }

  //========================================================================
  //  Midas context
  //========================================================================

  /** @return the Midas context of a reference (Midas, Command, any MidasReference), or the current one */
  public static Midas ref2Midas(Object ref) {
    if (ref instanceof Midas) return (Midas)ref;
    if (ref instanceof MidasReference) {
      Midas m = ((MidasReference)ref).getMidas();
      if (m != null) return m;
    }
    return Shell.getMidasContext();
  }

  /** @return the reference as a MidasReference (the current Midas context when it is none) */
  public static MidasReference ref2MidasReference(Object ref) {
    if (ref instanceof MidasReference) return (MidasReference)ref;
    return Shell.getMidasContext();
  }

  /** @return the results of the Midas context of a reference, or null */
  private static Table results(Object ref) {
    if (ref == null) return null;
    if (ref instanceof Command && ((Command)ref).MR != null) return ((Command)ref).MR;
    Midas m = (ref instanceof Midas) ? (Midas)ref : ((ref instanceof MidasReference) ? ((MidasReference)ref).getMidas() : null);
    return (m == null) ? null : m.results;
  }

  //========================================================================
  //  String to number
  //========================================================================

  /** @return 1 if text names a true state, 0 if it names a false one, else -1 */
  private static int state(String s) {
    String u = "|" + s.trim().toUpperCase() + "|";
    if (trueStates.indexOf(u) >= 0) return 1;
    if (falseStates.indexOf(u) >= 0) return 0;
    return -1;
  }

  /** @return a plain decimal (with exponent) or hex (0x..) number with an optional sign */
  private static double number(String t) throws NumberFormatException {
    char last = t.charAt(t.length() - 1);
    String h = t.startsWith("-") || t.startsWith("+") ? t.substring(1) : t;
    if (h.startsWith("0x") || h.startsWith("0X")) {
      double d = Long.parseUnsignedLong(h.substring(2), 16);
      return t.startsWith("-") ? -d : d;
    }
    // Java's own suffixes (1d, 2f) and hex floats are not numbers here
    if (!((last >= '0' && last <= '9') || last == '.')) throw new NumberFormatException(t);
    return Double.parseDouble(t);
  }

  /**
   * Reads a number from text: decimal (with exponent), hex (0x..), a boolean state (1/0), or a
   * simple arithmetic expression of such numbers (+ - * / and parentheses, e.g. "0+0", "2*(3+1)");
   * null or blank text (an argument left empty) reads as 0.
   * @throws MidasException if the text is none of these
   */
  public static double s2d(String s) {
    if (s == null) return 0.0;
    String t = s.trim();
    if (t.length() == 0) return 0.0;
    try {
      return number(t);
    } catch (NumberFormatException e) {
      // try the other forms
    }
    int st = state(t);
    if (st >= 0) return st;
    if (t.equalsIgnoreCase("NAN")) return Double.NaN;
    if (t.equalsIgnoreCase("INF") || t.equalsIgnoreCase("+INF")) return Double.POSITIVE_INFINITY;
    if (t.equalsIgnoreCase("-INF")) return Double.NEGATIVE_INFINITY;
    int[] pos = {0};
    try {
      double v = expression(t, pos);
      skipBlanks(t, pos);
      if (pos[0] == t.length()) return v;
    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
      // not an expression
    }
    throw new MidasException("Convert: can not read a number from '" + s + "'");
  }

  private static void skipBlanks(String t, int[] pos) {
    while (pos[0] < t.length() && t.charAt(pos[0]) <= ' ') pos[0]++;
  }

  /** expression := term {(+|-) term} */
  private static double expression(String t, int[] pos) {
    double v = term(t, pos);
    while (true) {
      skipBlanks(t, pos);
      if (pos[0] >= t.length()) return v;
      char c = t.charAt(pos[0]);
      if (c == '+') { pos[0]++; v += term(t, pos); }
      else if (c == '-') { pos[0]++; v -= term(t, pos); }
      else return v;
    }
  }

  /** term := factor {(*|/) factor} */
  private static double term(String t, int[] pos) {
    double v = factor(t, pos);
    while (true) {
      skipBlanks(t, pos);
      if (pos[0] >= t.length()) return v;
      char c = t.charAt(pos[0]);
      if (c == '*') { pos[0]++; v *= factor(t, pos); }
      else if (c == '/') { pos[0]++; v /= factor(t, pos); }
      else return v;
    }
  }

  /** factor := (+|-) factor | ( expression ) | number */
  private static double factor(String t, int[] pos) {
    skipBlanks(t, pos);
    char c = t.charAt(pos[0]);
    if (c == '+') { pos[0]++; return factor(t, pos); }
    if (c == '-') { pos[0]++; return -factor(t, pos); }
    if (c == '(') {
      pos[0]++;
      double v = expression(t, pos);
      skipBlanks(t, pos);
      if (t.charAt(pos[0]) != ')') throw new NumberFormatException(t);
      pos[0]++;
      return v;
    }
    int i = pos[0];
    if (t.startsWith("0x", i) || t.startsWith("0X", i)) {
      i += 2;
      while (i < t.length() && Character.digit(t.charAt(i), 16) >= 0) i++;
    } else {
      while (i < t.length() && ((t.charAt(i) >= '0' && t.charAt(i) <= '9') || t.charAt(i) == '.')) i++;
      if (i < t.length() && i > pos[0] && (t.charAt(i) == 'e' || t.charAt(i) == 'E')) {
        int j = i + 1;
        if (j < t.length() && (t.charAt(j) == '+' || t.charAt(j) == '-')) j++;
        if (j < t.length() && t.charAt(j) >= '0' && t.charAt(j) <= '9') {
          i = j;
          while (i < t.length() && t.charAt(i) >= '0' && t.charAt(i) <= '9') i++;
        }
      }
    }
    if (i == pos[0]) throw new NumberFormatException(t);
    double v = number(t.substring(pos[0], i));
    pos[0] = i;
    return v;
  }

  /** Reads a number, resolving a result name (in the context of ref) when the text is not a number. */
  public static double s2d(String s, Object ref) {
    Object r = resolve(s, ref);
    return (r instanceof String) ? s2d((String)r) : o2d(r);
  }

  /** @return text read as a long (decimal rounded and clipped; hex 0x.. taken as the bit pattern) */
  public static long s2x(String s) {
    if (s == null) return 0L;
    String t = s.trim();
    try {
      return Long.parseLong(t.startsWith("+") ? t.substring(1) : t);
    } catch (NumberFormatException e) {
      // other forms
    }
    if (StringUtil.isHexInteger(t)) {
      try {
        return Long.parseUnsignedLong(t.substring(2), 16);
      } catch (NumberFormatException e) {
        throw new MidasException("Convert: hex number too long '" + s + "'");
      }
    }
    return d2x(s2d(t));
  }

  /** @return text read as a long, where hex (0x..) is read as an unsigned 64 bit value */
  public static long s2xl(String s) {
    return s2x(s);
  }

  /** @return text read as an int (decimal rounded and clipped; hex 0x.. of up to 8 digits taken as the bit pattern) */
  public static int s2l(String s) {
    long x = s2x(s);
    if (s != null && StringUtil.isHexInteger(s.trim()) && (x >>> 32) == 0) return (int)x;
    return x2l(x);
  }

  /** Reads an int, resolving a result name (in the context of ref) when the text is not a number. */
  public static int s2l(String s, Object ref) {
    Object r = resolve(s, ref);
    return (r instanceof String) ? s2l((String)r) : o2l(r);
  }

  /**
   * @return text read as a boolean: a state (YES/NO, TRUE/FALSE, ON/OFF, T/F, Y/N) or a number (true when &gt; 0)
   * @throws MidasException for any other text
   */
  public static boolean s2z(String s) {
    if (s == null) return false;
    int st = state(s);
    if (st >= 0) return st == 1;
    return s2d(s) > 0;
  }

  /** @return text read as a boolean, or def when the text is empty or not a state/number */
  public static boolean s2state(String s, boolean def) {
    if (s == null || s.trim().length() == 0) return def;
    int st = state(s);
    if (st >= 0) return st == 1;
    try {
      return s2d(s) > 0;
    } catch (MidasException e) {
      return def;
    }
  }

  /**
   * Converts text to an object of a type code: '_' guesses (number, table, quoted string, result
   * name in the context of ref, else the text), other codes as in {@link #o2o(Object, char, Object)}.
   */
  public static Object s2o(String s, char type, Object ref) {
    if (s == null) return null;
    if (type != '_') return o2o(s, type, ref);
    String t = s.trim();
    if (t.length() >= 2 && (t.charAt(0) == '"' && t.charAt(t.length() - 1) == '"')) return t.substring(1, t.length() - 1);
    if (t.startsWith("{") && t.endsWith("}")) return new Table(t);
    Number n = o2n(t);
    if (n != null) return n;
    Table res = results(ref);
    if (res != null && t.length() > 0 && Results.validNameLength(t, 0) == t.length() && res.containsKey(t)) return res.get(t);
    return s;
  }

  /** Looks a text up as a result name when it is not a number. */
  private static Object resolve(String s, Object ref) {
    if (s == null || o2n(s) != null) return s;
    Table res = results(ref);
    if (res != null) {
      String t = s.trim();
      if (t.startsWith("^")) t = t.substring(1);
      if (t.length() > 0 && Results.validNameLength(t, 0) == t.length()) {
        Object v = res.get(t);
        if (v != null) return v;
      }
    }
    return s;
  }

  //========================================================================
  //  Number to number (rounding and clipping)
  //========================================================================

  /** @return d rounded to the nearest long, halves away from zero, clipped to the long range (NaN gives 0) */
  public static long d2x(double d) {
    if (Double.isNaN(d)) return 0;
    if (d >= 9.223372036854775807E18) return Long.MAX_VALUE;
    if (d <= -9.223372036854775808E18) return Long.MIN_VALUE;
    return (d < 0) ? -(long)Math.floor(-d + 0.5) : (long)Math.floor(d + 0.5);
  }

  /** @return d rounded to the nearest int, clipped */
  public static int d2l(double d) { return x2l(d2x(d)); }
  /** @return d rounded to the nearest short, clipped */
  public static short d2i(double d) { return x2i(d2x(d)); }
  /** @return d rounded to the nearest byte, clipped */
  public static byte d2b(double d) { return x2b(d2x(d)); }
  /** @return x clipped to the int range */
  public static int x2l(long x) { return (int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, x)); }
  /** @return x clipped to the short range */
  public static short x2i(long x) { return (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, x)); }
  /** @return x clipped to the byte range */
  public static byte x2b(long x) { return (byte)Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, x)); }

  //========================================================================
  //  Number to string
  //========================================================================

  /** @return the shortest text of a double; whole numbers have no fraction ("3" not "3.0") */
  public static String d2s(double d) {
    if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long)d);
    return Double.toString(d);
  }

  /** @return the shortest text of a float; whole numbers have no fraction */
  public static String d2s(float f) {
    if (f == Math.rint(f) && Math.abs(f) < 1e7) return Long.toString((long)f);
    return Float.toString(f);
  }

  /** @return the decimal text of an int */
  public static String l2s(int l) { return Integer.toString(l); }

  /** @return an int as a boxed object */
  public static Object l2o(int l) { return Integer.valueOf(l); }

  /** @return an int as 8 hex digits with a 0x prefix (e.g. 0x0000001F) */
  public static String l2x(int l) {
    String h = Integer.toHexString(l).toUpperCase();
    return "0x" + "00000000".substring(h.length()) + h;
  }

  /** @return n bytes from off as hex digits with a 0x prefix, first byte first */
  public static String bb2hex(byte[] b, int off, int n) {
    StringBuilder sb = new StringBuilder(2 + 2 * n);
    sb.append("0x");
    for (int i = 0; i < n; i++) {
      int v = b[off + i] & 0xFF;
      sb.append(Character.toUpperCase(Character.forDigit(v >> 4, 16)));
      sb.append(Character.toUpperCase(Character.forDigit(v & 15, 16)));
    }
    return sb.toString();
  }

  /** @return degrees as [-]D:MM:SS with the seconds formatted by a pattern like "00.00" */
  public static String deg2dms(double deg, String secFormat) {
    String sign = (deg < 0) ? "-" : "";
    double a = Math.abs(deg);
    int d = (int)a;
    double mf = (a - d) * 60;
    int m = (int)mf;
    double s = (mf - m) * 60;
    java.text.DecimalFormat df = new java.text.DecimalFormat(secFormat == null ? "00" : secFormat,
        java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US));
    String ss = df.format(s);
    // carry when the seconds round up to 60
    if (Double.parseDouble(ss) >= 60) {
      ss = df.format(0);
      m++;
      if (m == 60) { m = 0; d++; }
    }
    return sign + d + ":" + (m < 10 ? "0" : "") + m + ":" + ss;
  }

  /** @return degrees as [-]D&deg;MM'SS.SS" */
  public static String deg2dmsUnicode(double deg) {
    String[] p = deg2dms(deg, "00.00").split(":");
    return p[0] + "\u00B0" + p[1] + "'" + p[2] + "\"";
  }

  //========================================================================
  //  Object conversions
  //========================================================================

  /** @return the number held by an object (Number, Boolean, Data, Time, text of a plain decimal or hex number), or null when it holds none */
  public static Number o2n(Object o) {
    if (o == null) return null;
    if (o instanceof Number) return (Number)o;
    if (o instanceof Boolean) return ((Boolean)o) ? 1 : 0;
    if (o instanceof Data) {
      Data d = (Data)o;
      if (d.getSize() < 1 || d.isString()) return null;
      return d.getNumber(0);
    }
    if (o instanceof Time) return ((Time)o).getSec();
    if (o instanceof CharSequence) {
      String t = o.toString().trim();
      if (t.length() == 0) return null;
      char c = t.charAt(0);
      if (!((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.')) return null;
      try {
        return number(t);
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * @return an object as a double: Number, Boolean (1/0), Data (first element), Time (seconds), text (see s2d)
   * @throws MidasException when it holds no number
   */
  public static double o2d(Object o) {
    if (o == null) return 0.0;
    if (o instanceof Number) return ((Number)o).doubleValue();
    if (o instanceof Boolean) return ((Boolean)o) ? 1 : 0;
    if (o instanceof Data) return ((Data)o).toD();
    if (o instanceof Time) return ((Time)o).getSec();
    if (o instanceof double[] && ((double[])o).length > 0) return ((double[])o)[0];
    if (o instanceof float[] && ((float[])o).length > 0) return ((float[])o)[0];
    if (o instanceof int[] && ((int[])o).length > 0) return ((int[])o)[0];
    return s2d(o.toString());
  }

  /** @return o as a double, with text resolved as a result name in the context of ref */
  public static double o2d(Object o, Object ref) {
    if (o instanceof String) return s2d((String)o, ref);
    return o2d(o);
  }

  /** @return o as a double, or def when it is null or holds no number */
  public static double o2d(Object o, Object ref, double def) {
    if (o == null) return def;
    try {
      return o2d(o, ref);
    } catch (RuntimeException e) {
      return def;
    }
  }

  /** @return the double at index i of a list (array, Data, List, Table values, comma separated text), or def */
  public static double o2d(Object o, int i, double def) {
    Object e = element(o, i);
    if (e == null) return def;
    try {
      return o2d(e);
    } catch (RuntimeException ex) {
      return def;
    }
  }

  /** @return element i of a list-like object, or null */
  private static Object element(Object o, int i) {
    if (o == null || i < 0) return null;
    if (o instanceof double[]) return (i < ((double[])o).length) ? ((double[])o)[i] : null;
    if (o instanceof float[]) return (i < ((float[])o).length) ? ((float[])o)[i] : null;
    if (o instanceof int[]) return (i < ((int[])o).length) ? ((int[])o)[i] : null;
    if (o instanceof long[]) return (i < ((long[])o).length) ? ((long[])o)[i] : null;
    if (o instanceof short[]) return (i < ((short[])o).length) ? ((short[])o)[i] : null;
    if (o instanceof Object[]) return (i < ((Object[])o).length) ? ((Object[])o)[i] : null;
    if (o instanceof List) return (i < ((List<?>)o).size()) ? ((List<?>)o).get(i) : null;
    if (o instanceof Data) {
      Data d = (Data)o;
      int n = d.getSize() * Math.max(1, d.spa) * Math.max(1, d.ape);
      return (i < n) ? d.getD(i) : null;
    }
    if (o instanceof Table) {
      Object[] v = ((Table)o).values().toArray();
      return (i < v.length) ? v[i] : null;
    }
    if (o instanceof Number) return (i == 0) ? o : null;
    String s = o.toString().trim();
    if (s.startsWith("(") && s.endsWith(")")) s = s.substring(1, s.length() - 1);
    if (s.startsWith("{") && s.endsWith("}")) return element(new Table(s), i);
    String[] p = s.split(",", -1);
    if (i >= p.length || p[i].trim().length() == 0) return null;
    return p[i].trim();
  }

  /** @return o as a float */
  public static float o2f(Object o) {
    if (o instanceof Float) return (Float)o;
    return (float)o2d(o);
  }

  /** @return o as a float, with text resolved as a result name in the context of ref */
  public static float o2f(Object o, Object ref) { return (float)o2d(o, ref); }

  /** @return o as a long, rounded */
  public static long o2x(Object o) {
    if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) return ((Number)o).longValue();
    if (o instanceof CharSequence) return s2x(o.toString());
    if (o instanceof Data) return ((Data)o).toX();
    return d2x(o2d(o));
  }

  /** @return o as a long, with text resolved as a result name in the context of ref */
  public static long o2x(Object o, Object ref) {
    if (o instanceof String) {
      Object r = resolve((String)o, ref);
      return o2x(r);
    }
    return o2x(o);
  }

  /** @return o as an int, rounded and clipped */
  public static int o2l(Object o) { return (o instanceof CharSequence) ? s2l(o.toString()) : x2l(o2x(o)); }
  /** @return o as an int (text held as a CharSequence) */
  public static int o2l(CharSequence o) { return (o == null) ? 0 : s2l(o.toString()); }
  /** @return text as an int */
  public static int o2l(String o) { return (o == null) ? 0 : s2l(o); }
  /** @return the first element of a Data as an int */
  public static int o2l(Data o) { return x2l(o2x(o)); }
  /** @return o as an int, with text resolved as a result name in the context of ref */
  public static int o2l(Object o, Object ref) { return x2l(o2x(o, ref)); }
  /** @return o as a short, rounded and clipped */
  public static short o2i(Object o) { return x2i(o2x(o)); }
  /** @return o as a short, with text resolved as a result name in the context of ref */
  public static short o2i(Object o, Object ref) { return x2i(o2x(o, ref)); }
  /** @return o as a byte, rounded and clipped */
  public static byte o2b(Object o) { return x2b(o2x(o)); }
  /** @return o as a byte, with text resolved as a result name in the context of ref */
  public static byte o2b(Object o, Object ref) { return x2b(o2x(o, ref)); }

  /**
   * @return o as a boolean: Boolean, Number (&gt; 0), text (state or number, see s2z)
   * @throws MidasException for text that is neither
   */
  public static boolean o2z(Object o) {
    if (o == null) return false;
    if (o instanceof Boolean) return (Boolean)o;
    if (o instanceof Number) return ((Number)o).doubleValue() > 0;
    if (o instanceof Data) return ((Data)o).toD() > 0;
    return s2z(o.toString());
  }

  /** @return text as a boolean */
  public static boolean o2z(String s) { return s2z(s); }

  /** @return o as a boolean, with text resolved as a result name in the context of ref */
  public static boolean o2z(Object o, Object ref) {
    if (o instanceof String) {
      String s = (String)o;
      if (state(s) >= 0) return state(s) == 1;
      return o2z(resolve(s, ref));
    }
    return o2z(o);
  }

  /** @return o as a boolean, false for null or text that is not a state or number */
  public static boolean o2bool(Object o, Object ref) {
    if (o == null) return false;
    try {
      return o2z(o, ref);
    } catch (MidasException e) {
      return false;
    }
  }

  /** @return o as text (null stays null; whole doubles have no fraction) */
  public static String o2s(Object o) {
    if (o == null) return null;
    if (o instanceof String) return (String)o;
    if (o instanceof Double) return d2s((Double)o);
    if (o instanceof Float) return d2s((float)(Float)o);
    if (o instanceof char[]) return new String((char[])o);
    if (o instanceof byte[]) return new String((byte[])o);
    return o.toString();
  }

  /** @return o as text, with text resolved as a result name in the context of ref */
  public static String o2s(Object o, Object ref) {
    if (o instanceof String && ((String)o).startsWith("^")) return o2s(resolve((String)o, ref));
    return o2s(o);
  }

  /** @return o as text, or def when null */
  public static String o2s(Object o, Object ref, String def) {
    if (o == null) return def;
    return o2s(o, ref);
  }

  /**
   * @return o as a table: a Table as it is, a Map or Keyable copied, table text parsed, null for null
   * @see #o2t(Object, Object)
   */
  public static Table o2t(Object o) {
    return o2t(o, null);
  }

  /**
   * @return o as a table. Text that is not table text (no '=') is first looked up as a result name
   * in the context of ref, then read as a table file when it ends in ".tbl"; null when it is none
   * (or the file does not exist)
   */
  public static Table o2t(Object o, Object ref) {
    if (o == null) return null;
    if (o instanceof Table) return (Table)o;
    if (o instanceof Map) {
      Table t = new Table();
      for (Map.Entry<?,?> e : ((Map<?,?>)o).entrySet()) t.put(String.valueOf(e.getKey()), e.getValue());
      return t;
    }
    if (o instanceof nxm.sys.inc.Keyable) {
      nxm.sys.inc.Keyable k = (nxm.sys.inc.Keyable)o;
      Table t = new Table();
      String[] keys = k.getKeys();
      if (keys != null) for (String key : keys) {
        Object v = k.getKey(key);
        if (v != null) t.put(key, v);
      }
      return t;
    }
    if (o instanceof TextFile) return new Table((TextFile)o);
    String s = o2s(o).trim();
    if (s.startsWith("{") || s.indexOf('=') > 0) return new Table(s);
    if (s.length() == 0) return new Table();
    if (ref != null) {
      Table res = results(ref);
      String name = s.startsWith("^") ? s.substring(1) : s;
      if (res != null && Results.validNameLength(name, 0) == name.length() && !name.toLowerCase().endsWith(".tbl")) {
        Object v = res.get(name);
        return (v == null) ? null : o2t(v, null);
      }
    }
    if (s.toLowerCase().endsWith(".tbl")) {
      TextFile tf = new TextFile(ref, s);
      return tf.exists() ? new Table(tf) : null;
    }
    return null;
  }

  /**
   * @return o as a table, requiring real table text
   * @throws MidasException when o is not a table, map or well formed table text
   */
  public static Table o2tStrict(Object o) {
    if (o == null) return null;
    if (o instanceof Table || o instanceof Map) return o2t(o);
    String s = o.toString().trim();
    if (!s.startsWith("{") || !s.endsWith("}")) throw new MidasException("Convert: not a table: " + s);
    return new Table(s, Table.getDefaultFlagsInt() | Table.CHECK_MALFORMED);
  }

  /** @return o as a Data buffer (Data as it is, numbers and arrays copied, text as ASCII) */
  public static Data o2data(Object o) {
    if (o == null) return null;
    if (o instanceof Data) return (Data)o;
    if (o instanceof Double) return new Data((double)(Double)o);
    if (o instanceof Float) return new Data((float)(Float)o);
    if (o instanceof Long) return new Data((long)(Long)o);
    if (o instanceof Integer) return new Data((int)(Integer)o);
    if (o instanceof Short) return new Data((short)(Short)o);
    if (o instanceof Byte) return new Data((byte)(Byte)o);
    if (o instanceof double[]) return new Data((double[])o);
    if (o instanceof float[]) return new Data((float[])o);
    if (o instanceof int[]) return new Data((int[])o);
    if (o instanceof long[]) return new Data((long[])o);
    if (o instanceof short[]) return new Data((short[])o);
    if (o instanceof byte[]) return new Data((byte[])o);
    if (o instanceof Number) return new Data(((Number)o).doubleValue());
    if (o instanceof Boolean) return new Data((byte)(((Boolean)o) ? 1 : 0));
    String s = o.toString();
    Number n = o2n(s);
    if (n != null) return new Data(n.doubleValue());
    double[] d = o2da(s);
    if (d != null) return new Data(d);
    return new Data(s);
  }

  /** @return the value of a Data element at byte offset off in format type (D,F,X,L,I,B) */
  public static double data2d(Data data, int off, char type) {
    switch ((byte)type) {
      case DOUBLE: return data.unpackD(off);
      case FLOAT: return data.unpackF(off);
      case XLONG: return data.unpackX(off);
      case LONG: return data.unpackL(off);
      case INT: case JINT: return data.unpackI(off);
      case BYTE: return data.unpackB(off);
      default: throw new MidasException("Convert: data2d does not support type " + type);
    }
  }

  /** @return o as a double array (arrays, Data, lists, table values, comma separated text in optional brackets) */
  public static double[] o2da(Object o) {
    if (o == null) return null;
    if (o instanceof double[]) return (double[])o;
    if (o instanceof float[]) { float[] f = (float[])o; double[] d = new double[f.length]; for (int i = 0; i < f.length; i++) d[i] = f[i]; return d; }
    if (o instanceof int[]) { int[] f = (int[])o; double[] d = new double[f.length]; for (int i = 0; i < f.length; i++) d[i] = f[i]; return d; }
    if (o instanceof long[]) { long[] f = (long[])o; double[] d = new double[f.length]; for (int i = 0; i < f.length; i++) d[i] = f[i]; return d; }
    if (o instanceof short[]) { short[] f = (short[])o; double[] d = new double[f.length]; for (int i = 0; i < f.length; i++) d[i] = f[i]; return d; }
    if (o instanceof Data) {
      Data dd = (Data)o;
      int n = dd.getSize() * Math.max(1, dd.spa) * Math.max(1, dd.ape);
      double[] d = new double[n];
      for (int i = 0; i < n; i++) d[i] = dd.getD(i);
      return d;
    }
    if (o instanceof Number) return new double[] { ((Number)o).doubleValue() };
    Collection<?> c = null;
    if (o instanceof Collection) c = (Collection<?>)o;
    else if (o instanceof Table) c = ((Table)o).values();
    else if (o instanceof Object[]) c = java.util.Arrays.asList((Object[])o);
    if (c != null) {
      double[] d = new double[c.size()];
      int i = 0;
      for (Object e : c) d[i++] = o2d(e);
      return d;
    }
    String s = o.toString().trim();
    if ((s.startsWith("(") && s.endsWith(")")) || (s.startsWith("[") && s.endsWith("]"))) s = s.substring(1, s.length() - 1);
    if (s.startsWith("{") && s.endsWith("}")) return o2da(new Table(s));
    if (s.length() == 0) return new double[0];
    String[] p = s.split(",");
    double[] d = new double[p.length];
    try {
      for (int i = 0; i < p.length; i++) d[i] = s2d(p[i]);
    } catch (MidasException e) {
      return null;
    }
    return d;
  }

  /** @return o as bytes: byte arrays as they are, numeric arrays and Data packed in the native representation, text as its bytes */
  public static byte[] o2ba(Object o) {
    if (o == null) return null;
    if (o instanceof byte[]) return (byte[])o;
    if (o instanceof Data) {
      Data d = (Data)o;
      if (d.boff == 0 && d.getSize() * d.bpe == d.buf.length) return d.buf;
      byte[] b = new byte[Math.max(0, d.getSize() * d.bpe)];
      System.arraycopy(d.buf, d.boff, b, 0, b.length);
      return b;
    }
    if (o instanceof float[]) { float[] a = (float[])o; byte[] b = new byte[a.length * 4]; ja2bb(a, 0, FLOAT, b, 0, FLOAT, a.length); return b; }
    if (o instanceof double[]) { double[] a = (double[])o; byte[] b = new byte[a.length * 8]; ja2bb(a, 0, DOUBLE, b, 0, DOUBLE, a.length); return b; }
    if (o instanceof int[]) { int[] a = (int[])o; byte[] b = new byte[a.length * 4]; ja2bb(a, 0, LONG, b, 0, LONG, a.length); return b; }
    if (o instanceof short[]) { short[] a = (short[])o; byte[] b = new byte[a.length * 2]; ja2bb(a, 0, INT, b, 0, INT, a.length); return b; }
    if (o instanceof long[]) { long[] a = (long[])o; byte[] b = new byte[a.length * 8]; for (int i = 0; i < a.length; i++) packX(b, 8 * i, a[i]); return b; }
    return o.toString().getBytes();
  }

  /**
   * Converts an object to a type code: D F X L I B (and N, P, J) give a Data of that type, 'S' and
   * 'A' text, 'T' and 'H' a table, 'Z' a Boolean, 'O' and 'V' the object as it is, and '_' guesses
   * from text (see {@link #s2o(String, char, Object)}).
   */
  public static Object o2o(Object o, char type, Object ref) {
    if (o == null) return null;
    switch (Character.toUpperCase(type)) {
      case '_':
        return (o instanceof String) ? s2o((String)o, '_', ref) : o;
      case 'D': case 'F': case 'X': case 'L': case 'I': case 'J': case 'B': case 'N': case 'P': {
        char t = Character.toUpperCase(type);
        if (o instanceof Data && ((Data)o).type == (byte)t) return o;
        double[] d;
        if (o instanceof String) {
          Object r = resolve((String)o, ref);
          d = o2da(r);
          if (d == null) throw new MidasException("Convert: can not convert '" + o + "' to type " + t);
        } else {
          d = o2da(o);
          if (d == null) d = new double[] { o2d(o) };
        }
        if (t == 'N') t = 'D';
        Data out = new Data("S" + t, d.length);
        for (int i = 0; i < d.length; i++) out.setD(i, d[i]);
        return out;
      }
      case 'S': case 'A':
        return o2s(o, ref);
      case 'T': case 'H':
        return o2t(o, ref);
      case 'Z':
        return o2z(o, ref);
      default:
        return o;
    }
  }

  /** Converts an object by guessing its type from text (see s2o). */
  public static Object o2o(Object o, Object ref) {
    return o2o(o, '_', ref);
  }

  /**
   * Guesses the type code of a value: D F X L I B for numbers (by class), 'T' for tables and maps,
   * the type of a Data, 'S' (or strDef) for text, 'Z' for a Boolean, else def.
   */
  public static char guessType(Object o, char def, char strDef) {
    if (o == null) return def;
    if (o instanceof Double) return 'D';
    if (o instanceof Float) return 'F';
    if (o instanceof Long) return 'X';
    if (o instanceof Integer) return 'L';
    if (o instanceof Short) return 'I';
    if (o instanceof Byte) return 'B';
    if (o instanceof Number) return 'D';
    if (o instanceof Data) return (char)((Data)o).type;
    if (o instanceof Table || o instanceof Map) return 'T';
    if (o instanceof CharSequence) return strDef;
    return def;
  }

  //========================================================================
  //  Byte buffers
  //========================================================================

  /** @return true if a representation stores the most significant byte first */
  public static boolean isBigEndian(byte rep) {
    return rep == IEEE || rep == CRAY;
  }

  private static boolean little(byte rep) {
    return !(rep == IEEE || rep == CRAY);
  }

  /** Reverses the byte order of n 2-byte words starting at off. */
  public static void swap2(byte[] b, int off, int n) {
    for (int i = 0, j = off; i < n; i++, j += 2) {
      byte t = b[j]; b[j] = b[j + 1]; b[j + 1] = t;
    }
  }

  /** Reverses the byte order of n 4-byte words starting at off. */
  public static void swap4(byte[] b, int off, int n) {
    for (int i = 0, j = off; i < n; i++, j += 4) {
      byte t = b[j]; b[j] = b[j + 3]; b[j + 3] = t;
      t = b[j + 1]; b[j + 1] = b[j + 2]; b[j + 2] = t;
    }
  }

  /** Reverses the byte order of n 8-byte words starting at off. */
  public static void swap8(byte[] b, int off, int n) {
    for (int i = 0, j = off; i < n; i++, j += 8) {
      for (int k = 0; k < 4; k++) {
        byte t = b[j + k]; b[j + k] = b[j + 7 - k]; b[j + 7 - k] = t;
      }
    }
  }

  /** @return the byte at off */
  public static byte unpackB(byte[] b, int off) { return b[off]; }
  /** Stores a byte at off. */
  public static void packB(byte[] b, int off, byte v) { b[off] = v; }
  /** @return the 1-byte character at off */
  public static char unpackC(byte[] b, int off) { return (char)(b[off] & 0xFF); }
  /** Stores a character as one byte at off. */
  public static void packC(byte[] b, int off, char c) { b[off] = (byte)c; }

  /** @return the 16 bit integer at off, native representation */
  public static short unpackI(byte[] b, int off) { return unpackI(b, off, NATIVE_REP); }

  /** @return the 16 bit integer at off in a representation */
  public static short unpackI(byte[] b, int off, byte rep) {
    if (little(rep)) return (short)((b[off] & 0xFF) | (b[off + 1] << 8));
    return (short)((b[off + 1] & 0xFF) | (b[off] << 8));
  }

  /** Stores a 16 bit integer at off, native representation. */
  public static void packI(byte[] b, int off, short v) { packI(b, off, v, NATIVE_REP); }

  /** Stores a 16 bit integer at off in a representation. */
  public static void packI(byte[] b, int off, short v, byte rep) {
    if (little(rep)) { b[off] = (byte)v; b[off + 1] = (byte)(v >> 8); }
    else { b[off + 1] = (byte)v; b[off] = (byte)(v >> 8); }
  }

  /** @return the 32 bit integer at off, native representation */
  public static int unpackL(byte[] b, int off) { return unpackL(b, off, NATIVE_REP); }

  /** @return the 32 bit integer at off in a representation */
  public static int unpackL(byte[] b, int off, byte rep) {
    if (little(rep)) return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | (b[off + 3] << 24);
    return (b[off + 3] & 0xFF) | ((b[off + 2] & 0xFF) << 8) | ((b[off + 1] & 0xFF) << 16) | (b[off] << 24);
  }

  /** Stores a 32 bit integer at off, native representation. */
  public static void packL(byte[] b, int off, int v) { packL(b, off, v, NATIVE_REP); }

  /** Stores a 32 bit integer at off in a representation. */
  public static void packL(byte[] b, int off, int v, byte rep) {
    if (little(rep)) { b[off] = (byte)v; b[off + 1] = (byte)(v >> 8); b[off + 2] = (byte)(v >> 16); b[off + 3] = (byte)(v >> 24); }
    else { b[off + 3] = (byte)v; b[off + 2] = (byte)(v >> 8); b[off + 1] = (byte)(v >> 16); b[off] = (byte)(v >> 24); }
  }

  /** @return the 64 bit integer at off, native representation */
  public static long unpackX(byte[] b, int off) { return unpackX(b, off, NATIVE_REP); }

  /** @return the 64 bit integer at off in a representation */
  public static long unpackX(byte[] b, int off, byte rep) {
    long lo = unpackL(b, off + (little(rep) ? 0 : 4), rep) & 0xFFFFFFFFL;
    long hi = unpackL(b, off + (little(rep) ? 4 : 0), rep);
    return (hi << 32) | lo;
  }

  /** Stores a 64 bit integer at off, native representation. */
  public static void packX(byte[] b, int off, long v) { packX(b, off, v, NATIVE_REP); }
  /** Stores an int as a 64 bit integer at off, native representation. */
  public static void packX(byte[] b, int off, int v) { packX(b, off, (long)v, NATIVE_REP); }

  /** Stores a 64 bit integer at off in a representation. */
  public static void packX(byte[] b, int off, long v, byte rep) {
    packL(b, off + (little(rep) ? 0 : 4), (int)v, rep);
    packL(b, off + (little(rep) ? 4 : 0), (int)(v >>> 32), rep);
  }

  /** @return the float at off, native representation */
  public static float unpackF(byte[] b, int off) { return unpackF(b, off, NATIVE_REP); }

  /** @return the float at off in a representation (VAX F floating for VAX) */
  public static float unpackF(byte[] b, int off, byte rep) {
    if (rep == VAX) {
      long bits = ((long)(unpackI(b, off, EEEI) & 0xFFFF) << 16) | (unpackI(b, off + 2, EEEI) & 0xFFFF);
      return (float)vax2d(bits, 8, 23);
    }
    return Float.intBitsToFloat(unpackL(b, off, rep));
  }

  /** Stores a float at off, native representation. */
  public static void packF(byte[] b, int off, float v) { packF(b, off, v, NATIVE_REP); }

  /** Stores a float at off in a representation (VAX F floating for VAX). */
  public static void packF(byte[] b, int off, float v, byte rep) {
    if (rep == VAX) {
      long bits = d2vax(v, 8, 23);
      packI(b, off, (short)(bits >> 16), EEEI);
      packI(b, off + 2, (short)bits, EEEI);
      return;
    }
    packL(b, off, Float.floatToIntBits(v), rep);
  }

  /** @return the double at off, native representation */
  public static double unpackD(byte[] b, int off) { return unpackD(b, off, NATIVE_REP); }

  /** @return the double at off in a representation (VAX D floating for VAX) */
  public static double unpackD(byte[] b, int off, byte rep) {
    if (rep == VAX) {
      long bits = 0;
      for (int w = 0; w < 4; w++) bits = (bits << 16) | (unpackI(b, off + 2 * w, EEEI) & 0xFFFF);
      return vax2d(bits, 8, 55);
    }
    return Double.longBitsToDouble(unpackX(b, off, rep));
  }

  /** Stores a double at off, native representation. */
  public static void packD(byte[] b, int off, double v) { packD(b, off, v, NATIVE_REP); }

  /** Stores a double at off in a representation (VAX D floating for VAX). */
  public static void packD(byte[] b, int off, double v, byte rep) {
    if (rep == VAX) {
      long bits = d2vax(v, 8, 55);
      for (int w = 3; w >= 0; w--, bits >>>= 16) packI(b, off + 2 * w, (short)bits, EEEI);
      return;
    }
    packX(b, off, Double.doubleToLongBits(v), rep);
  }

  /** Decodes VAX floating point bits (sign, ebits exponent biased by 128, fbits fraction with hidden 0.1 bit). */
  private static double vax2d(long bits, int ebits, int fbits) {
    int e = (int)((bits >>> fbits) & ((1 << ebits) - 1));
    if (e == 0) return 0.0;
    boolean neg = ((bits >>> (fbits + ebits)) & 1) != 0;
    double frac = 1.0 + (bits & ((1L << fbits) - 1)) / (double)(1L << fbits);
    double v = Math.scalb(frac, e - 129);
    return neg ? -v : v;
  }

  /** Encodes a value as VAX floating point bits (see vax2d), clipping to the VAX range. */
  private static long d2vax(double v, int ebits, int fbits) {
    if (v == 0 || Double.isNaN(v)) return 0;
    long sign = (v < 0) ? 1L << (fbits + ebits) : 0;
    double a = Math.abs(v);
    int exp = Math.getExponent(a);
    if (exp < -1022) exp = -1022;
    int e = exp + 129;
    if (e < 1) return 0;
    if (e > 255) return sign | ((1L << (fbits + ebits)) - 1);
    double frac = a / Math.scalb(1.0, exp) - 1.0;
    long f = Math.round(frac * (1L << fbits));
    if (f >= (1L << fbits)) { f = 0; e++; if (e > 255) return sign | ((1L << (fbits + ebits)) - 1); }
    return sign | ((long)e << fbits) | f;
  }

  /** @return len bytes at off as text, stopping at the first NUL and dropping trailing blanks */
  public static String unpackS(byte[] b, int off, int len) {
    int n = 0;
    while (n < len && off + n < b.length && b[off + n] != 0) n++;
    int e = n;
    while (e > 0 && b[off + e - 1] == ' ') e--;
    return new String(b, off, e, java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  /** Stores text in len bytes at off, padded with blanks (cut to len). */
  public static void packS(byte[] b, int off, int len, String s) {
    int n = (s == null) ? 0 : Math.min(len, s.length());
    for (int i = 0; i < n; i++) b[off + i] = (byte)s.charAt(i);
    for (int i = n; i < len; i++) b[off + i] = ' ';
  }

  /** Stores bytes in len bytes at off, padded with NULs (cut to len). */
  public static void packA(byte[] b, int off, int len, byte[] s) {
    int n = (s == null) ? 0 : Math.min(len, s.length);
    if (n > 0) System.arraycopy(s, 0, b, off, n);
    for (int i = n; i < len; i++) b[off + i] = 0;
  }

  /** @return the number of bytes per scalar of a type (0 for packed bits) */
  private static int bps(byte type) {
    switch (type) {
      case DOUBLE: case XLONG: return 8;
      case FLOAT: case LONG: return 4;
      case INT: case JINT: return 2;
      case BYTE: return 1;
      case PACKED: return 0;
      default: throw new MidasException("Convert: unsupported scalar type " + (char)type);
    }
  }

  /** @return the scalar at index i of a buffer of a type, native representation */
  private static double getScalar(byte[] b, int boff, byte type, int i) {
    switch (type) {
      case DOUBLE: return unpackD(b, boff + 8 * i);
      case FLOAT: return unpackF(b, boff + 4 * i);
      case XLONG: return unpackX(b, boff + 8 * i);
      case LONG: return unpackL(b, boff + 4 * i);
      case INT: case JINT: return unpackI(b, boff + 2 * i);
      case BYTE: return b[boff + i];
      case PACKED: return (b[boff + (i >> 3)] >> (7 - (i & 7))) & 1;
      default: throw new MidasException("Convert: unsupported scalar type " + (char)type);
    }
  }

  /** Stores a scalar at index i of a buffer of a type (rounded and clipped for whole types). */
  private static void setScalar(byte[] b, int boff, byte type, int i, double v) {
    switch (type) {
      case DOUBLE: packD(b, boff + 8 * i, v); break;
      case FLOAT: packF(b, boff + 4 * i, (float)v); break;
      case XLONG: packX(b, boff + 8 * i, d2x(v)); break;
      case LONG: packL(b, boff + 4 * i, d2l(v)); break;
      case INT: case JINT: packI(b, boff + 2 * i, d2i(v)); break;
      case BYTE: b[boff + i] = d2b(v); break;
      case PACKED: b[boff + (i >> 3)] = (byte)((v != 0) ? (b[boff + (i >> 3)] | (0x80 >> (i & 7))) : (b[boff + (i >> 3)] & ~(0x80 >> (i & 7)))); break;
      default: throw new MidasException("Convert: unsupported scalar type " + (char)type);
    }
  }

  /**
   * Converts n scalars of type btype in a buffer (from byte offset boff) to n scalars of type otype
   * in another buffer (from byte offset ooff), both in the native representation. Whole number
   * results are rounded and clipped. The buffers may be the same.
   */
  public static void type(byte[] bbuf, int boff, byte btype, byte[] obuf, int ooff, byte otype, int n) {
    if (btype == otype && btype != PACKED) {
      System.arraycopy(bbuf, boff, obuf, ooff, n * bps(btype));
      return;
    }
    if (bps(otype) >= bps(btype) && bbuf == obuf && ooff >= boff) {
      for (int i = n - 1; i >= 0; i--) setScalar(obuf, ooff, otype, i, getScalar(bbuf, boff, btype, i));
    } else {
      for (int i = 0; i < n; i++) setScalar(obuf, ooff, otype, i, getScalar(bbuf, boff, btype, i));
    }
  }

  /** Converts n scalars of type btype in a buffer to a double array of type atype ('D'). */
  public static void bb2ja(byte[] b, int boff, byte btype, double[] a, int aoff, byte atype, int n) {
    for (int i = 0; i < n; i++) a[aoff + i] = getScalar(b, boff, btype, i);
  }

  /** Converts n scalars of type btype in a buffer to a float array. */
  public static void bb2ja(byte[] b, int boff, byte btype, float[] a, int aoff, byte atype, int n) {
    for (int i = 0; i < n; i++) a[aoff + i] = (btype == FLOAT) ? unpackF(b, boff + 4 * i) : (float)getScalar(b, boff, btype, i);
  }

  /** Converts n scalars of type btype in a buffer to an int array (rounded, clipped). */
  public static void bb2ja(byte[] b, int boff, byte btype, int[] a, int aoff, byte atype, int n) {
    for (int i = 0; i < n; i++) a[aoff + i] = (btype == LONG) ? unpackL(b, boff + 4 * i) : d2l(getScalar(b, boff, btype, i));
  }

  /** Converts n scalars of type btype in a buffer to a short array (rounded, clipped). */
  public static void bb2ja(byte[] b, int boff, byte btype, short[] a, int aoff, byte atype, int n) {
    for (int i = 0; i < n; i++) a[aoff + i] = d2i(getScalar(b, boff, btype, i));
  }

  /** Converts n floats to scalars of type btype in a buffer. */
  public static void ja2bb(float[] a, int aoff, byte atype, byte[] b, int boff, byte btype, int n) {
    for (int i = 0; i < n; i++) setScalar(b, boff, btype, i, a[aoff + i]);
  }

  /** Converts n doubles to scalars of type btype in a buffer. */
  public static void ja2bb(double[] a, int aoff, byte atype, byte[] b, int boff, byte btype, int n) {
    for (int i = 0; i < n; i++) setScalar(b, boff, btype, i, a[aoff + i]);
  }

  /** Converts n ints to scalars of type btype in a buffer. */
  public static void ja2bb(int[] a, int aoff, byte atype, byte[] b, int boff, byte btype, int n) {
    for (int i = 0; i < n; i++) {
      if (btype == LONG) packL(b, boff + 4 * i, a[aoff + i]);
      else setScalar(b, boff, btype, i, a[aoff + i]);
    }
  }

  /** Converts n shorts to scalars of type btype in a buffer. */
  public static void ja2bb(short[] a, int aoff, byte atype, byte[] b, int boff, byte btype, int n) {
    for (int i = 0; i < n; i++) setScalar(b, boff, btype, i, a[aoff + i]);
  }

  /** @return a float array for a buffer of floats; filled with its values when copy, else only sized */
  public static float[] castF(byte[] b, boolean copy) {
    float[] f = new float[b.length / 4];
    if (copy) bb2ja(b, 0, FLOAT, f, 0, FLOAT, f.length);
    return f;
  }

  /** @return a short array for a buffer of 16 bit integers; filled with its values when copy, else only sized */
  public static short[] castI(byte[] b, boolean copy) {
    short[] s = new short[b.length / 2];
    if (copy) for (int i = 0; i < s.length; i++) s[i] = unpackI(b, 2 * i);
    return s;
  }

  /** Stores a float array (from castF) back into its buffer when copy. */
  public static void uncast(float[] f, byte[] b, boolean copy) {
    if (copy) ja2bb(f, 0, FLOAT, b, 0, FLOAT, Math.min(f.length, b.length / 4));
  }

  /** Stores a short array (from castI) back into its buffer when copy. */
  public static void uncast(short[] s, byte[] b, boolean copy) {
    if (copy) for (int i = 0; i < s.length && 2 * i + 1 < b.length; i++) packI(b, 2 * i, s[i]);
  }

  //========================================================================
  //  SEDIT
  //========================================================================

  /**
   * Applies the string editing commands given in the arguments (from index next on) to a string,
   * left to right, and returns the result. Each argument is a command <code>NAME</code> or
   * <code>NAME=VALUE</code> / <code>NAME=(a,b)</code>:
   * <pre>
   *   UPCASE LOCASE CLEAN STRIM STRIP           case, white space, quotes
   *   TRIM=(before,after)                       drop leading/trailing characters of the sets
   *   SUBS=(find,replace) SUBSALL=(find,replace)
   *   RANGE=(i1,i2)                             1-based inclusive characters
   *   PARSE=n  PARSE=(n,delim)                  element n of a delimited list
   *   PAD=(len,dir,str)                         dir L, R or C
   *   NFORM=pattern                             format the string as a number
   *   GETKEYVALUE=(tag,delim)                   value of tag=value in the string
   *   HEAD TAIL ROOT EXT                        parts of a file name
   *   LENGTH NELEMENTS SEARCH=item BSEARCH=item numbers about the string
   * </pre>
   * An unknown command gives a warning and is skipped.
   */
  public static Object processSeditCommandLine(String str, Midas M, Args MA, int next, boolean dbg) {
    Object obj = str;
    for (int i = next; i <= MA.nargs; i++) {
      String key = MA.getKey(i);
      String arg = MA.getCS(i);
      String cmd = arg;
      String val = null;
      if (key != null && !key.equals("P" + i)) {
        // given as NAME=VALUE, which the arguments keep as key and value
        cmd = key;
        val = arg;
        arg = key + "=" + val;
      } else {
        if (arg == null || arg.length() == 0) continue;
        int eq = arg.indexOf('=');
        if (eq > 0) { cmd = arg.substring(0, eq); val = arg.substring(eq + 1); }
      }
      cmd = cmd.trim().toUpperCase();
      String[] p = (val == null) ? new String[] { "" } : seditArgs(val);
      String s = (obj == null) ? "" : obj.toString();
      switch (cmd) {
        case "UPCASE": obj = s.toUpperCase(); break;
        case "LOCASE": case "LOWCASE": obj = s.toLowerCase(); break;
        case "CLEAN": obj = StringUtil.cleanString(s); break;
        case "STRIM": obj = s.trim(); break;
        case "STRIP": obj = StringUtil.stripQuotes(s); break;
        case "TRIM": obj = (p.length >= 2) ? StringUtil.trim(s, p[0], p[1]) : StringUtil.trim(s, p[0], p[0]); break;
        case "SUBS": obj = StringUtil.subs(s, p[0], p.length > 1 ? p[1] : "", false); break;
        case "SUBSALL": obj = StringUtil.subs(s, p[0], p.length > 1 ? p[1] : "", true); break;
        case "RANGE": obj = StringUtil.range(s, s2l(p[0]), p.length > 1 ? s2l(p[1]) : s.length()); break;
        case "PARSE": obj = StringUtil.parse(s, s2l(p[0]), p.length > 1 ? p[1] : null, false); break;
        case "PAD": obj = StringUtil.pad(s, s2l(p[0]), p.length > 1 ? p[1] : "R", p.length > 2 ? p[2] : " "); break;
        case "NFORM": obj = StringUtil.nform(s2d(s), val); break;
        case "GETKEYVALUE": obj = StringUtil.getKeyValue(s, p[0], p.length > 1 ? p[1] : null); break;
        case "HEAD": obj = FileUtil.head(s); break;
        case "TAIL": obj = FileUtil.tail(s); break;
        case "ROOT": obj = FileUtil.root(s); break;
        case "EXT": obj = FileUtil.ext(s); break;
        case "LENGTH": obj = Integer.valueOf(s.length()); break;
        case "NELEMENTS": case "NELEM": obj = Integer.valueOf(StringUtil.nelements(s)); break;
        case "SEARCH": obj = Integer.valueOf(s.indexOf(p[0])); break;
        case "BSEARCH": obj = Integer.valueOf(s.lastIndexOf(p[0])); break;
        default:
          M.warning("SEDIT: unknown edit command " + cmd);
          continue;
      }
      if (dbg) M.info("SEDIT " + arg + " -> '" + obj + "'");
    }
    return obj;
  }

  /** Splits the value of a SEDIT command: (a,b,c) or a single value, quotes removed. */
  private static String[] seditArgs(String v) {
    String t = v.trim();
    if (t.startsWith("(") && t.endsWith(")")) t = t.substring(1, t.length() - 1);
    List<String> out = new ArrayList<String>();
    StringBuilder cur = new StringBuilder();
    boolean q = false;
    for (int i = 0; i < t.length(); i++) {
      char c = t.charAt(i);
      if (c == '"') { q = !q; continue; }
      if (c == ',' && !q) { out.add(cur.toString()); cur.setLength(0); continue; }
      cur.append(c);
    }
    out.add(cur.toString());
    return out.toArray(new String[out.size()]);
  }
}
