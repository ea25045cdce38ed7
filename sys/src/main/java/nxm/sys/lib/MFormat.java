package nxm.sys.lib;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats for values shown to users: times in a named time format (Std, Acq, Epoch, Norad, TCR,
 * Vax, Filename, HMS, YMD, ISO8601, Full_Std, AcqDate, AcqTime, see {@link Time#FORMATS}) or in a
 * SimpleDateFormat pattern (UTC), and byte counts (B, KB, MB, GB, TB in steps of 1024).
 * A time format accepts a Time, a Date or a Number (seconds since J1950).
 */
public abstract class MFormat extends Format {

  private static final long serialVersionUID = 1L;

  /**
   * The order matters: index u is the power of 1024 for the unit, from B (1024^0) to PB (1024^5).
   * Both format and parse use the index this way.
   */
  private static final String[] BYTE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

  /** @return a format of byte counts such as "512 B", "1.5 KB", "2.0 MB" */
  public static MFormat getByteFormat() {
    return new ByteFormat();
  }

  /** @return a time format for a format name or SimpleDateFormat pattern (fraction digits as the format chooses) */
  public static MFormat getDateFormatFor(String fmt) {
    return getDateFormatFor(fmt, -1);
  }

  /**
   * @return a time format for a format name (see Time.FORMATS, case ignored) or a SimpleDateFormat
   * pattern, with dp decimals of a second for the named formats (dp &lt; 0 for automatic)
   */
  public static MFormat getDateFormatFor(String fmt, int dp) {
    // A null name gives a null format, not an exception, so callers must check the result.
    if (fmt == null) return null;
    // Names are matched after trimming and without regard to case. A pattern that equals a format
    // name is always taken as that name.
    for (String name : Time.FORMATS.split(",")) {
      if (name.equalsIgnoreCase(fmt.trim())) return new NamedTimeFormat(name, dp);
    }
    // Any text that is not a format name is taken as a SimpleDateFormat pattern. A bad pattern
    // throws from the constructor, not later at format time.
    return new PatternTimeFormat(fmt);
  }

  @Override
  public Object parseObject(String source, ParsePosition pos) {
    // The rest of the text from the index must parse as a whole. On success the index moves to the
    // end of the text.
    int start = pos.getIndex();
    try {
      Object o = parse(source.substring(start));
      pos.setIndex(source.length());
      return o;
    } catch (RuntimeException e) {
      // Any RuntimeException from parse is turned into an error index at the start and a null
      // result. Format.parseObject(String) then reports this as a ParseException.
      pos.setErrorIndex(start);
      return null;
    }
  }

  /** Parses the whole text. @throws RuntimeException when it does not parse */
  protected abstract Object parse(String s);

  /** Appends text to a buffer, updating a field position if one is given. */
  protected static StringBuffer append(String s, StringBuffer sb, FieldPosition pos) {
    // The field position covers exactly the appended text, measured from the buffer length before
    // the append.
    if (pos != null) {
      pos.setBeginIndex(sb.length());
      pos.setEndIndex(sb.length() + s.length());
    }
    return sb.append(s);
  }

  /** Time in a named format */
  private static final class NamedTimeFormat extends MFormat {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final int dp;

    NamedTimeFormat(String name, int dp) {
      this.name = name;
      this.dp = dp;
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer sb, FieldPosition pos) {
      Time t = Time.toTime(obj);
      // An object that does not convert to a Time still appends an empty string, so pos is still
      // set.
      return append((t == null) ? "" : t.toString(name, dp), sb, pos);
    }

    @Override
    protected Object parse(String s) {
      return new Time(s.trim(), name);
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /** Time in a SimpleDateFormat pattern (UTC) */
  private static final class PatternTimeFormat extends MFormat {
    private static final long serialVersionUID = 1L;
    private final String pattern;

    PatternTimeFormat(String pattern) {
      this.pattern = pattern;
      // The instance is only built to check the pattern; an invalid pattern throws
      // IllegalArgumentException here.
      new SimpleDateFormat(pattern, Locale.US); // checks the pattern
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer sb, FieldPosition pos) {
      Time t = Time.toTime(obj);
      // Unlike the named formats, a time that does not convert appends nothing and leaves pos
      // unchanged.
      if (t == null) return sb;
      // A new instance is made on each call because SimpleDateFormat is not thread-safe. It is set
      // to UTC so the output does not depend on the host time zone.
      SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      // Date takes milliseconds since 1970. The floor rounds a fractional millisecond toward the
      // earlier time.
      long ms = (long)Math.floor(Time.toJ1970(t.getWSec()) + t.getFSec() * 1000.0);
      return append(f.format(new Date(ms)), sb, pos);
    }

    @Override
    protected Object parse(String s) {
      return new Time(s.trim(), pattern);
    }

    @Override
    public String toString() {
      return pattern;
    }
  }

  /** Byte counts */
  private static final class ByteFormat extends MFormat {
    private static final long serialVersionUID = 1L;

    @Override
    public StringBuffer format(Object obj, StringBuffer sb, FieldPosition pos) {
      double v = Convert.o2d(obj);
      int u = 0;
      // The sign is kept and only the magnitude is compared. For example 1536 becomes 1.5 in unit
      // KB, and 512 stays in B. Values beyond PB stay in PB.
      while (Math.abs(v) >= 1024 && u < BYTE_UNITS.length - 1) { v /= 1024; u++; }
      // Units above B use one decimal and Locale.US, so the decimal point is always '.'. For
      // example 2097152 gives "2.0 MB".
      String s = (u == 0) ? Convert.d2x(v) + " " + BYTE_UNITS[0] : String.format(Locale.US, "%.1f %s", v, BYTE_UNITS[u]);
      return append(s, sb, pos);
    }

    @Override
    protected Object parse(String s) {
      // The unit is found as the first suffix that matches, searching from PB down to KB. For
      // example "1.5 kb" becomes 1.5 * 1024, which rounds to 1536. Text with no unit is taken as
      // bytes.
      String t = s.trim().toUpperCase();
      int u = BYTE_UNITS.length - 1;
      while (u > 0 && !t.endsWith(BYTE_UNITS[u])) u--;
      // Plain "B" is only checked here, because the loop above stops at index 0. "100B" and "100"
      // both give 100.
      if (t.endsWith("B")) t = t.substring(0, t.length() - BYTE_UNITS[u].length()).trim();
      return Math.round(Convert.s2d(t) * Math.pow(1024, u));
    }

    @Override
    public String toString() {
      return "Bytes";
    }
  }

  /** @throws ParseException when the text does not parse */
  @Override
  public Object parseObject(String source) throws ParseException {
    // Empty text always throws, because the parse position stays at index 0 even when parse
    // succeeds.
    return super.parseObject(source);
  }
}
