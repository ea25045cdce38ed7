package nxm.sys.lib;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import nxm.sys.inc.Keyable;

/**
 * A point in time, held as whole seconds plus a fractional second since the J1950 epoch
 * (1950:01:01::00:00:00 UTC), so that long spans keep sub-nanosecond resolution.
 *
 * <p>The standard text form is "yyyy:mm:dd::hh:mm:ss.fff". The named formats are, by index
 * (as in the list "Std,Acq,Epoch,Norad,TCR,Vax,Filename,HMS,YMD,ISO8601,Full_Std,AcqDate,AcqTime"):</p>
 * <pre>
 *   1 Std       2026:12:12::13:04:05.250
 *   2 Acq       20261212:13:04:05.250      (acquisition date and time)
 *   3 Epoch     2420254245.250             (seconds since J1950)
 *   4 Norad     26346.54450520833          (two digit year and day of year with fraction)
 *   5 TCR       346:13:04:05.250           (day of year and time of day)
 *   6 Vax       12-DEC-2026:13:04:05.250
 *   7 Filename  20261212_130405
 *   8 HMS       13:04:05.250
 *   9 YMD       2026:12:12
 *  10 ISO8601   2026-12-12T13:04:05.250
 *  11 Full_Std  2026:12:12::13:04:05.250000000000
 *  12 AcqDate   20261212
 *  13 AcqTime   13:04:05.250
 * </pre>
 * <p>Leap seconds are not counted.</p>
 */
public class Time implements Comparable<Time>, Keyable {

  /** Name of the standard format */
  public static final String STD = "STD";
  /** Name of the ISO 8601 format */
  public static final String ISO8601 = "ISO8601";
  /** The named formats, in the order of their index (1 based) */
  public static final String FORMATS = "Std,Acq,Epoch,Norad,TCR,Vax,Filename,HMS,YMD,ISO8601,Full_Std,AcqDate,AcqTime";

  /** Seconds from J1950 to J1970 (the Unix epoch) */
  public static final double J1970 = 631152000.0;
  /**
   * Every day is taken as exactly this many seconds, since leap seconds are not counted.
   */
  private static final double SPD = 86400.0;
  private static final LocalDate D1950 = LocalDate.of(1950, 1, 1);
  private static final String[] MONTHS = {"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"};
  /** Decimal places shown when none are given (trailing zeros dropped) */
  private static final int DEFAULT_DP = 6;

  /**
   * getKey also accepts the aliases SEC, JUL, Y and FN, which are not listed here.
   */
  private static final String[] KEYS = {"MJS","WSEC","FSEC","JD","MJD","YEAR","MONTH","DAY","DOY","HOUR","MINUTE","SECOND",
                                        "SOD","SOY","STD","ISO8601","TOFILENAME","YMD","HMS"};

  /**
   * Invariant: wsec is a whole number and 0 <= fsec < 1. fromJ1950 keeps this, and compareTo,
   * equals and the text forms rely on it.
   */
  private double wsec;
  private double fsec;

  //--------------Constructors-----------------

  /** The epoch itself (1950:01:01::00:00:00) */
  public Time () { }

  /** @param sec seconds since J1950 */
  public Time (double sec) { fromJ1950(sec, 0.0); }

  /** @param wsec whole seconds since J1950 @param fsec fractional seconds (any value, normalised) */
  public Time (double wsec, double fsec) { fromJ1950(wsec, fsec); }

  public Time (Double sec) { this (sec.doubleValue()); }

  public Time (Double wsec, Double fsec) { this (wsec.doubleValue(), fsec.doubleValue()); }

  public Time (Time t) { fromTime(t); }

  /** A time ticks*delta seconds after epoch (exact for large tick counts) */
  public Time (long ticks, Time epoch, double delta) {
    fromTime(epoch);
    // As a double, ticks*delta loses low digits once ticks is large, so it is used only to pick
    // the whole seconds.
    double s = ticks * delta;
    double w = Math.floor(s);
    // the part of ticks*delta lost to rounding in s is recovered in the fraction
    double f = new BigDecimal(ticks).multiply(new BigDecimal(delta)).subtract(new BigDecimal(w)).doubleValue();
    fromJ1950(wsec + w, fsec + f);
  }

  /** Parses a time string in any of the formats that parse accepts (see {@link #parse}) */
  public Time (String s) { parse(s, null); }

  /** Parses a time string in the named format (STD, ISO8601, ...) or a SimpleDateFormat pattern */
  public Time (String s, String fmt) { parse(s, fmt); }

  //--------------Static helpers-----------------

  /** @return the current time in seconds since J1950 */
  public static double current () {
    Instant n = Instant.now();
    // Held in one double near 2.4e9 seconds, the result resolves only about 0.5 microseconds.
    // fromCurrent keeps the nanoseconds in fsec instead.
    return n.getEpochSecond() + J1970 + n.getNano()*1e-9;
  }

  /** @return the current time */
  public static Time currentTime () {
    return new Time().fromCurrent();
  }

  /** Sleeps for sec seconds (no sleep for 0 or less) */
  public static void sleep (double sec) {
    if (sec <= 0) return;
    // The nanosecond argument must be in 0..999999, so it is the part below a millisecond: 1.0025
    // s gives 1002 ms and 500000 ns.
    try { Thread.sleep((long)(sec*1000), (int)((sec*1e9) % 1000000)); }
    catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

  /** Waits for sec seconds (same as sleep) */
  public static void pause (double sec) {
    sleep(sec);
  }

  /** @return the current time of day as "hh:mm:ss.sss", used to tag log lines */
  public static String tag () {
    // Format 8 is HMS, shown here with 3 decimals.
    return format(current(), 8, 3);
  }

  /** @return a new Time sec seconds after t */
  public static Time add (Time t, double sec) {
    return new Time(t).addSec(sec);
  }

  /** @return a new Time sec seconds after t (seconds since J1950) */
  public static Time add (double t, double sec) {
    return new Time(t).addSec(sec);
  }

  /** @param sec seconds since J1950 @return milliseconds since 1970, as File.lastModified gives */
  public static double toJ1970 (double sec) {
    return (sec - J1970) * 1000.0;
  }

  /** Converts an object to a Time: a Time (returned as is), a Number (seconds since J1950), a
   *  Date, a Data (its first value, or its text) or a String (parsed).
   *  @return the Time, or null for null */
  public static Time toTime (Object o) {
    if (o == null) return null;
    if (o instanceof Time) return (Time)o;
    if (o instanceof Number) return new Time(((Number)o).doubleValue());
    if (o instanceof Date) return new Time().fromJ1970ms(((Date)o).getTime());
    if (o instanceof Data) {
      Data d = (Data)o;
      return d.isString()? new Time(d.toString().trim()) : new Time(d.toD());
    }
    return new Time(o.toString().trim());
  }

  /** Same as toTime(o), with text read in the format of index fmt of FORMATS (e.g. 10 for
   *  ISO8601) */
  public static Time toTime (Object o, int fmt) {
    if (o instanceof String) {
      String[] names = FORMATS.split(",");
      // An index outside 1..13 gives no format, so the general parser is used.
      String f = (fmt >= 1 && fmt <= names.length)? names[fmt-1] : null;
      return new Time(((String)o).trim(), f);
    }
    return toTime(o);
  }

  public static Time toTime (String s) {
    return (s == null)? null : new Time(s.trim());
  }

  /** @return sec (seconds since J1950) in the standard format with default decimals */
  public static String toString (double sec) {
    return new Time(sec).toString();
  }

  /** @return sec (seconds since J1950) in the standard format with dp decimals */
  public static String toString (double sec, int dp) {
    return new Time(sec).toString(dp);
  }

  /** @param flag 0 for the standard format, 1 for hh:mm:ss{.sss} (hours may pass 24 for spans
   *  of more than a day, and a negative value gets a leading '-') @return sec as text */
  public static String toString (double sec, int flag, int dp) {
    if (flag == 1) {
      String sign = (sec < 0)? "-" : "";
      Time t = new Time(Math.abs(sec));
      String[] f = t.roundedFraction(dp);
      // Hours are not wrapped at 24: 90061.5 with dp 1 gives "25:01:01.5", and -3661 gives
      // "-01:01:01".
      long w = (long)t.wsec + Long.parseLong(f[0]);
      return sign + pad2(w / 3600) + ":" + pad2((w / 60) % 60) + ":" + pad2(w % 60) + f[1];
    }
    return new Time(sec).toString(dp);
  }

  /** @return sec in the named format (see the class comment) with dp decimals */
  public static String toString (double sec, String fmt, int dp) {
    return new Time(sec).toString(fmt, dp);
  }

  /** @param fmt index of the format in FORMATS (1 = Std) @return sec as text */
  public static String format (double sec, int fmt, int dp) {
    return new Time(sec).format(fmt, dp);
  }

  //--------------Setting-----------------

  /** Sets this from whole and fractional seconds since J1950 (normalised so 0 &lt;= fsec &lt; 1)
   *  @return this */
  public Time fromJ1950 (double w, double f) {
    // Example: w = 10.5, f = 0.75 gives wf = 10, f = 1.25, ff = 1, so wsec = 11 and fsec = 0.25.
    double wf = Math.floor(w);
    f += (w - wf);
    double ff = Math.floor(f);
    wsec = wf + ff;
    fsec = f - ff;
    // A tiny negative f such as -1e-17 gives ff = -1, and f - ff then rounds to exactly 1.0 in
    // double, so the carry is done here.
    if (fsec >= 1.0) { wsec += 1; fsec = 0; }
    return this;
  }

  /** Same as fromJ1950 @return this */
  public Time fromJ1950x (double w, double f) {
    return fromJ1950(w, f);
  }

  /** @param sec seconds since 1970 @return this */
  public Time fromJ1970 (double sec) {
    double w = Math.floor(sec);
    return fromJ1950(w + J1970, sec - w);
  }

  /** @param ms milliseconds since 1970 @return this */
  public Time fromJ1970ms (long ms) {
    // floorDiv keeps the fraction non-negative before 1970: -1500 ms gives -2 s and 0.5.
    long s = Math.floorDiv(ms, 1000L);
    return fromJ1950(s + J1970, (ms - s*1000L) * 0.001);
  }

  /** @return this, set to the current time */
  public Time fromCurrent () {
    Instant n = Instant.now();
    return fromJ1950(n.getEpochSecond() + J1970, n.getNano()*1e-9);
  }

  /** @return this, set to t */
  public Time fromTime (Time t) {
    wsec = t.wsec;
    fsec = t.fsec;
    return this;
  }

  /** @return this, moved sec seconds on */
  public Time addSec (double sec) {
    double w = Math.floor(sec);
    return fromJ1950(wsec + w, fsec + (sec - w));
  }

  /** Moves this back to a whole multiple of sec seconds since J1950 @return this */
  public Time floor (int sec) {
    // sec must be positive. Division by zero gives a non-finite wsec. Math.floor moves times
    // before J1950 back to the earlier multiple.
    wsec = Math.floor(wsec / sec) * sec;
    fsec = 0;
    return this;
  }

  /** Keeps only the time since the last whole multiple of sec seconds @return this */
  public Time modulo (int sec) {
    // fsec is kept, and for positive sec the result has 0 <= wsec < sec.
    wsec = wsec - Math.floor(wsec / sec) * sec;
    return this;
  }

  /** Rounds to the nearest multiple of sec seconds (sec below 1 must divide a second)
   *  @return this */
  public Time round (double sec) {
    if (sec <= 0) return this;
    if (sec >= 1.0) {
      // Example: wsec 150, fsec 0.6, sec 60 gives 30.6/60 = 0.51, which rounds to one step, so the
      // result is 120 + 60 = 180.
      double t = Math.rint(((wsec % sec) + fsec) / sec) * sec;
      return fromJ1950(wsec - (wsec % sec), t);
    }
    // Example: sec 0.001 gives n = 1000. fsec 0.9996 rounds to 1.0, which fromJ1950 carries into
    // wsec.
    double n = Math.rint(1.0 / sec);
    return fromJ1950(wsec, Math.rint(fsec * n) / n);
  }

  //--------------Getting-----------------

  /** @return seconds since J1950 (as one double, so with less resolution than getWSec+getFSec) */
  public double getSec () { return wsec + fsec; }

  /** @return whole seconds since J1950 */
  public double getWSec () { return wsec; }

  /** @return fractional seconds (0 &lt;= fsec &lt; 1) */
  public double getFSec () { return fsec; }

  /** @return seconds this - t */
  public double diff (Time t) {
    // The whole and fractional parts are subtracted apart, so close times keep the fraction's
    // resolution.
    return (wsec - t.wsec) + (fsec - t.fsec);
  }

  /** @return the number of whole ticks of delta seconds from epoch to this (rounded) */
  public long toTimeTicks (Time epoch, double delta) {
    BigDecimal d = new BigDecimal(wsec - epoch.wsec).add(new BigDecimal(fsec - epoch.fsec));
    // delta must be non-zero, or the BigDecimal division throws ArithmeticException. Halves round
    // to the even tick.
    return d.divide(new BigDecimal(delta), 0, RoundingMode.HALF_EVEN).longValue();
  }

  @Override
  public int compareTo (Time t) {
    int c = Double.compare(wsec, t.wsec);
    return (c != 0)? c : Double.compare(fsec, t.fsec);
  }

  @Override
  public boolean equals (Object o) {
    return (o instanceof Time) && compareTo((Time)o) == 0;
  }

  @Override
  public int hashCode () {
    return Double.hashCode(wsec) * 31 + Double.hashCode(fsec);
  }

  /**
   * floor puts times before J1950 on the previous day, so sod stays in 0..86399. Example: wsec -1
   * gives day -1 and sod 86399.
   */
  private long days () { return (long)Math.floor(wsec / SPD); }

  private LocalDate date () { return D1950.plusDays(days()); }

  /** @return whole seconds since midnight */
  private long sod () { return (long)(wsec - days()*SPD); }

  /** @return the year, e.g. 2026 */
  public int getYear () { return date().getYear(); }

  /** @return the month (1..12) */
  public int getMonth () { return date().getMonthValue(); }

  /** @return the day of the month (1..31) */
  public int getDay () { return date().getDayOfMonth(); }

  /** @return seconds since J1950 of the start of this time's year */
  public double getYiS () {
    return LocalDate.of(getYear(), 1, 1).toEpochDay()*SPD - D1950.toEpochDay()*SPD;
  }

  /** @return seconds since midnight */
  public double getSoD () { return sod() + fsec; }

  /** @return seconds since the start of this time's year */
  public double getSoY () {
    return (wsec - getYiS()) + fsec;
  }

  /** @return the Greenwich hour angle of the vernal equinox (mean sidereal time) in radians,
   *  0 to 2 pi, from the IAU 1982 expression */
  public double getGHA () {
    // Julian date of J1950 is 2433282.5, J2000 is 2451545.0
    double d = (wsec - 18262.5*SPD) / SPD + fsec / SPD;           // days since J2000
    // Julian centuries of 36525 days since J2000.
    double tu = d / 36525.0;
    double gmst = 280.46061837 + 360.98564736629*d + 0.000387933*tu*tu - tu*tu*tu/38710000.0;
    // Java % keeps the sign of the dividend, so times before J2000 give a negative value, which
    // the next line lifts into 0..360.
    gmst = gmst % 360.0;
    if (gmst < 0) gmst += 360.0;
    return Math.toRadians(gmst);
  }

  //--------------Text-----------------

  /** Rounds the fraction to dp places (dp &lt; 0: DEFAULT_DP places, trailing zeros dropped)
   *  @return {carry ("0" or "1"), ".ddd" or ""} */
  private String[] roundedFraction (int dp) {
    boolean trim = dp < 0;
    if (trim) dp = DEFAULT_DP;
    // BigDecimal(fsec) is the exact binary value of the fraction, and at most 20 places are kept.
    // HALF_UP can reach 1, e.g. 0.9996 at 3 places gives carry "1" and ".000".
    BigDecimal f = new BigDecimal(fsec).setScale(Math.min(dp, 20), RoundingMode.HALF_UP);
    String carry = "0";
    if (f.compareTo(BigDecimal.ONE) >= 0) { carry = "1"; f = f.subtract(BigDecimal.ONE); }
    String s = f.toPlainString();
    int i = s.indexOf('.');
    // With dp 0 the value has no point, so the fraction text is empty.
    s = (i < 0)? "" : s.substring(i);
    if (trim) {
      int e = s.length();
      while (e > 0 && s.charAt(e-1) == '0') e--;
      // Only the point is left, so it is dropped too: ".250000" becomes ".25", and ".000000"
      // becomes "".
      if (e == 1) e = 0;
      s = s.substring(0, e);
    }
    return new String[]{carry, s};
  }

  /** @return the index (1 based) of a format name in FORMATS (any case), 0 if not one */
  private static int formatIndex (String fmt) {
    if (fmt == null) return 0;
    String[] names = FORMATS.split(",");
    for (int i = 0; i < names.length; i++) if (names[i].equalsIgnoreCase(fmt.trim())) return i+1;
    return 0;
  }

  private static String pad2 (long v) { return (v < 10)? "0"+v : ""+v; }

  private static String pad (long v, int n) {
    String s = Long.toString(v);
    while (s.length() < n) s = "0" + s;
    return s;
  }

  /** @return this in the standard format with the default decimals */
  @Override
  public String toString () { return toString(-1); }

  /** @return this in the standard format with dp decimals (dp &lt; 0 for up to 6 without trailing
   *  zeros) */
  public String toString (int dp) { return format(1, dp); }

  /** @return this in the named format (Std, ISO8601, ... see FORMATS) with dp decimals */
  public String toString (String fmt, int dp) {
    int i = formatIndex(fmt);
    return format((i > 0)? i : 1, dp);
  }

  /** @param fmt a name of FORMATS, or a SimpleDateFormat pattern (UTC; more than three 'S' show
   *  the fraction beyond milliseconds) @return this as text */
  public String toString (String fmt) {
    int i = formatIndex(fmt);
    if (i > 0) return format(i, -1);
    SimpleDateFormat f = new SimpleDateFormat(createHighPrecisionSimpleDateFormat(fmt), Locale.US);
    f.setTimeZone(TimeZone.getTimeZone(ZoneOffset.UTC));
    // fsec is cut down to whole milliseconds, not rounded. Any finer digits come only from the
    // quoted run made by createHighPrecisionSimpleDateFormat.
    long ms = (long)(wsec - J1970) * 1000L + (long)Math.floor(fsec * 1000.0);
    return f.format(new Date(ms));
  }

  /** Same as format(fmt, dp): this in the format of index fmt of FORMATS (1 = Std, 10 = ISO8601)
   *  with dp decimals */
  public String toString (int fmt, int dp) {
    return format(fmt, dp);
  }

  /** @param fmt index of the format in FORMATS (1 = Std) @return this as text */
  public String format (int fmt, int dp) {
    String[] f = roundedFraction(dp);
    // The rounding carry is added before the date is taken, so 2026:12:31::23:59:59.9996 with dp 3
    // prints as 2027:01:01::00:00:00.000.
    Time t = new Time(wsec + Long.parseLong(f[0]), 0.0);
    String fr = f[1];
    LocalDate d = t.date();
    long s = t.sod();
    String ymd = pad(d.getYear(),4) + ":" + pad2(d.getMonthValue()) + ":" + pad2(d.getDayOfMonth());
    String hms = pad2(s/3600) + ":" + pad2((s/60)%60) + ":" + pad2(s%60);
    switch (fmt) {
      case 2:  return ymd.replace(":", "") + ":" + hms + fr;
      case 3: {
        if (dp < 0) return Long.toString((long)t.wsec) + fr;
        // This rounds the exact sum of both parts rather than the carried t.
        return new BigDecimal(wsec).add(new BigDecimal(fsec)).setScale(dp, RoundingMode.HALF_UP).toPlainString();
      }
      case 4: {
        // This is the day of year with the fraction of the day: 346 + 47045.25/86400 =
        // 346.5445052083.
        double doy = d.getDayOfYear() + (sod() + fsec) / SPD;
        String x = new BigDecimal(doy).setScale((dp < 0)? 8 : dp, RoundingMode.HALF_UP).toPlainString();
        int dot = x.indexOf('.');
        String di = (dot < 0)? x : x.substring(0, dot);
        // The two-digit year and three-digit day are joined: "26" + "346" + ".54450521".
        return pad(d.getYear() % 100, 2) + pad(Long.parseLong(di), 3) + ((dot < 0)? "" : x.substring(dot));
      }
      case 5:  return pad(d.getDayOfYear(), 3) + ":" + hms + fr;
      case 6:  return pad2(d.getDayOfMonth()) + "-" + MONTHS[d.getMonthValue()-1] + "-" + pad(d.getYear(),4) + ":" + hms + fr;
      case 7:  return ymd.replace(":", "") + "_" + hms.replace(":", "");
      case 8:  return hms + fr;
      case 9:  return ymd;
      case 10: return ymd.replace(':', '-') + "T" + hms + fr;
      // With no decimals given, Full_Std shows 12 places.
      case 11: return (dp < 0)? format(1, 12) : ymd + "::" + hms + fr;
      case 12: return ymd.replace(":", "");
      case 13: return hms + fr;
      // Std, and any index outside 1..13, use the standard form.
      default: return ymd + "::" + hms + fr;
    }
  }

  /** Makes a SimpleDateFormat pattern show this time's fraction beyond milliseconds: a run of
   *  more than three 'S' (fraction digits) is replaced by the quoted digits of this time.
   *  @return the pattern to use (null for null, named formats unchanged) */
  public String createHighPrecisionSimpleDateFormat (String fmt) {
    if (fmt == null) return null;
    StringBuilder sb = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < fmt.length(); ) {
      char c = fmt.charAt(i);
      // A doubled quote toggles twice, so an escaped quote leaves the quoted state unchanged.
      if (c == '\'') { quoted = !quoted; sb.append(c); i++; continue; }
      if (!quoted && c == 'S') {
        int j = i;
        while (j < fmt.length() && fmt.charAt(j) == 'S') j++;
        int n = j - i;
        // Runs of up to three 'S' are left to SimpleDateFormat, which shows milliseconds.
        if (n > 3) {
          BigDecimal f = new BigDecimal(fsec).setScale(n, RoundingMode.HALF_UP);
          // The value is clamped to all nines (0.999999 for six 'S') because the seconds field is
          // printed separately by SimpleDateFormat and cannot take a carry.
          if (f.compareTo(BigDecimal.ONE) >= 0) f = BigDecimal.ONE.subtract(BigDecimal.ONE.movePointLeft(n));
          String fr = f.toPlainString();
          sb.append('\'').append(fr.substring(fr.indexOf('.')+1)).append('\'');
        } else sb.append(fmt, i, j);
        i = j;
        continue;
      }
      sb.append(c);
      i++;
    }
    return sb.toString();
  }

  //--------------Parsing-----------------

  /** Parses s into this. With no format (or STD) accepted forms are:
   *  "yyyy:mm:dd::hh:mm:ss.fff" (any tail of the time may be left out), "yyyy:mm:dd",
   *  "yyyy-mm-dd[Thh:mm:ss.fff][Z]", "dd-MON-yyyy[:hh:mm:ss.fff]", "yyyymmdd_hhmmss",
   *  "yyyymmdd:hh:mm:ss.fff", "hh:mm:ss.fff" (from the epoch) and a number of seconds since J1950.
   *  Other formats: a name of FORMATS or a SimpleDateFormat pattern (UTC). */
  private void parse (String s, String fmt) {
    if (s == null) throw new MidasException("Null time string");
    s = s.trim();
    if (fmt != null && fmt.length() > 0) {
      int i = formatIndex(fmt);
      if (i == 4) { parseNorad(s); return; }
      if (i == 3) { fromJ1950(0, 0); addExact(s); return; }
      if (i == 5) { parseTCR(s); return; }
      // A name that is not in FORMATS and is not STD is treated as a SimpleDateFormat pattern. The
      // other named formats fall through to the general parser below.
      if (i <= 0 && !fmt.equalsIgnoreCase(STD)) { parsePattern(s, fmt); return; }
    }
    String u = s.toUpperCase(Locale.US);
    try {
      // The numeric check is skipped for Acq and AcqDate, since "20261212" would otherwise be read
      // as seconds since J1950.
      if (formatIndex(fmt) != 2 && formatIndex(fmt) != 12
          && (u.matches("[+-]?[0-9]*\\.?[0-9]+([E][+-]?[0-9]+)?") || u.matches("[+-]?[0-9]+\\."))) {
        fromJ1950(0, 0);
        addExact(u);
        return;
      }
      // This is checked before the ISO and VAX forms, since "::" appears only in the standard
      // form.
      int dd = u.indexOf("::");
      if (dd >= 0) {                                    // yyyy:mm:dd::hh:mm:ss.fff
        setDate(u.substring(0, dd).split(":"));
        addHMS(u.substring(dd+2));
        return;
      }
      if (u.matches("[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}([T ].*)?")) {   // ISO 8601
        // The separator that is absent gives -1, so the larger index is the one present.
        int t = Math.max(u.indexOf('T'), u.indexOf(' '));
        setDate(((t < 0)? u : u.substring(0, t)).split("-"));
        if (t >= 0) addHMS(u.substring(t+1).replace("Z", ""));
        return;
      }
      if (u.matches("[0-9]{1,2}-[A-Z]{3}-[0-9]{4}.*")) {            // VAX
        // The second '-' is searched for from index 3, past a day of one or two digits, and 5 more
        // characters cover "-yyyy". Example: "12-DEC-2026:13:04" gives "12-DEC-2026".
        String[] p = u.substring(0, u.indexOf('-', 3) + 5).split("-");
        int m = 1;
        while (m <= 12 && !MONTHS[m-1].equals(p[1])) m++;
        if (m > 12) throw new MidasException("Bad month in time " + s);
        setDate(new String[]{p[2], ""+m, p[0]});
        String rest = u.substring(u.indexOf('-', 3) + 5);
        // rest begins with the separator after the year, which is skipped.
        if (rest.length() > 1) addHMS(rest.substring(1));
        return;
      }
      if (u.matches("[0-9]{8}_[0-9]{6}(\\.[0-9]*)?")) {             // Filename
        setDate(new String[]{u.substring(0,4), u.substring(4,6), u.substring(6,8)});
        // substring(13) keeps the seconds together with any fraction after them.
        addHMS(u.substring(9,11) + ":" + u.substring(11,13) + ":" + u.substring(13));
        return;
      }
      if (u.matches("[0-9]{8}(:.*)?")) {                            // Acq
        setDate(new String[]{u.substring(0,4), u.substring(4,6), u.substring(6,8)});
        if (u.length() > 9) addHMS(u.substring(9));
        return;
      }
      String[] p = u.split(":");
      // Only three fields with a four-digit first field are read as a date. Anything else is
      // hh:mm:ss counted from the epoch.
      if (p.length == 3 && p[0].length() == 4) { setDate(p); return; }   // yyyy:mm:dd
      fromJ1950(0, 0);                                  // hh:mm:ss from the epoch
      addHMS(u);
    }
    catch (NumberFormatException | ArrayIndexOutOfBoundsException | java.time.DateTimeException e) {
      throw new MidasException("Bad time string '" + s + "'", e);
    }
  }

  private void setDate (String[] p) {
    if (p.length < 3) throw new MidasException("Bad date in time " + String.join(":", p));
    int y = Integer.parseInt(p[0].trim());
    // Years below 100 are read as two digits: 26 becomes 2026 and 75 becomes 1975. "0026" also
    // parses to 26 and so becomes 2026.
    if (y < 100) y += (y < 50)? 2000 : 1900;
    LocalDate d = LocalDate.of(y, Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
    fromJ1950((d.toEpochDay() - D1950.toEpochDay()) * SPD, 0.0);
  }

  /** Adds "hh[:mm[:ss.fff]]" */
  private void addHMS (String t) {
    t = t.trim();
    if (t.length() == 0) return;
    String[] p = t.split(":");
    long h = Long.parseLong(p[0].trim());
    long m = (p.length > 1)? Long.parseLong(p[1].trim()) : 0;
    // Hours and minutes are not range checked, so "25:70" moves past the day and the hour.
    wsec += h*3600 + m*60;
    if (p.length > 2) addExact(p[2].trim());
  }

  /** Adds a decimal number of seconds, keeping all the digits of its fraction */
  private void addExact (String v) {
    if (v.length() == 0) return;
    BigDecimal b = new BigDecimal(v.startsWith("+")? v.substring(1) : v);
    // FLOOR keeps the fraction in [0,1) for negative values: -1.25 gives -2 and 0.75.
    BigDecimal w = b.setScale(0, RoundingMode.FLOOR);
    fromJ1950(wsec + w.doubleValue(), fsec + b.subtract(w).doubleValue());
  }

  private void parseNorad (String s) {
    BigDecimal b = new BigDecimal(s.trim());
    // Example: 26346.5445 gives yy = 26 (year 2026 through setDate) and doy = 346.5445.
    int yy = b.intValue() / 1000;
    BigDecimal doy = b.subtract(new BigDecimal(yy*1000L));
    setDate(new String[]{""+yy, "1", "1"});
    // Day 1 is January 1, so (doy - 1) days of 86400 seconds are added.
    BigDecimal sec = doy.subtract(BigDecimal.ONE).multiply(new BigDecimal(86400));
    addExact(sec.toPlainString());
  }

  private void parseTCR (String s) {
    int i = s.indexOf(':');
    int doy = Integer.parseInt(s.substring(0, i).trim());
    fromJ1950(0, 0);
    // This runs just after the reset to the epoch, so the year is always 1950 and TCR times are
    // placed in that year.
    setDate(new String[]{""+getYear(), "1", "1"});
    wsec += (doy - 1) * SPD;
    addHMS(s.substring(i+1));
  }

  private void parsePattern (String s, String fmt) {
    SimpleDateFormat f = new SimpleDateFormat(fmt, Locale.US);
    f.setTimeZone(TimeZone.getTimeZone(ZoneOffset.UTC));
    try {
      fromJ1970ms(f.parse(s).getTime());
    }
    catch (java.text.ParseException e) {
      throw new MidasException("Unable to parse time '" + s + "' with format " + fmt, e);
    }
  }

  //--------------Files-----------------

  /** Sets this from the time code of a file's header @return this */
  public Time fromTimeCode (DataFile hcb) {
    return fromTime(hcb.getTime());
  }

  /** Writes this as the time code of a file's header */
  public void toTimeCode (DataFile hcb) {
    hcb.setTime(this);
  }

  /** Sets this from a file's acquisition keywords ACQDATE (yyyymmdd) and ACQTIME (hh:mm:ss.fff)
   *  @return this */
  public Time fromAcqDate (DataFile hcb) {
    Object d = hcb.keywords.get("ACQDATE"), t = hcb.keywords.get("ACQTIME");
    if (d == null) throw new MidasException("No ACQDATE keyword in " + hcb);
    // The "AcqDate" name skips the numeric check, and the joined "yyyymmdd:hh:mm:ss" text matches
    // the Acq form.
    parse(d.toString().trim() + ((t == null)? "" : ":" + t.toString().trim()), "AcqDate");
    return this;
  }

  /** Writes this as the acquisition keywords ACQDATE and ACQTIME of a file */
  public void toAcqDate (DataFile hcb) {
    hcb.keywords.put("ACQDATE", format(12, -1));
    hcb.keywords.put("ACQTIME", format(13, -1));
  }

  /** Sets this from the file's quadwords 9 (year) and 10 (seconds of year) @return this */
  public Time fromQuadwords (DataFile hcb) {
    // The year goes through setDate, so a two-digit value is widened by the same rule.
    setDate(new String[]{""+(int)hcb.getQuadword(9), "1", "1"});
    return addSec(hcb.getQuadword(10));
  }

  /** Writes this as the file's quadwords 9 (year), 10 (seconds of year) and 11 (GHA) */
  public void toQuadwords (DataFile hcb) {
    hcb.setQuadword(9, getYear());
    hcb.setQuadword(10, getSoY());
    // GHA is written for readers of the file but is not read back by fromQuadwords.
    hcb.setQuadword(11, getGHA());
  }

  //--------------Keys-----------------

  private static double toD (Object v) {
    return (v instanceof Number)? ((Number)v).doubleValue() : Double.parseDouble(v.toString().trim());
  }

  @Override
  public String[] getKeys () { return KEYS.clone(); }

  /** Keys: MJS (seconds since J1950), WSEC, FSEC, JD (Julian date), MJD, YEAR, MONTH, DAY, DOY,
   *  HOUR, MINUTE, SECOND, SOD (seconds of day), SOY, STD, ISO8601, TOFILENAME, YMD, HMS. */
  @Override
  public Object getKey (String key) {
    switch (key.toUpperCase()) {
      case "MJS": case "SEC": return getSec();
      case "WSEC": return wsec;
      case "FSEC": return fsec;
      // 2433282.5 is the Julian date of J1950. MJD is JD - 2400000.5, which makes the MJD constant
      // 33282.0.
      case "JD": case "JUL": return 2433282.5 + (wsec + fsec) / SPD;
      case "MJD": return 33282.0 + (wsec + fsec) / SPD;
      case "YEAR": case "Y": return getYear();
      case "MONTH": return getMonth();
      case "DAY": return getDay();
      case "DOY": return date().getDayOfYear();
      case "HOUR": return (int)(sod() / 3600);
      case "MINUTE": return (int)((sod() / 60) % 60);
      case "SECOND": return (sod() % 60) + fsec;
      case "SOD": return sod() + fsec;
      case "SOY": return getSoY();
      case "STD": return toString();
      case "ISO8601": return format(10, -1);
      case "TOFILENAME": case "FN": return format(7, 0);
      case "YMD": return format(9, 0);
      case "HMS": return format(8, -1);
      default: return null;
    }
  }

  /** Keys: MJS/SEC (seconds since J1950), WSEC, FSEC, STD (a time string) */
  @Override
  public Object setKey (String key, Object value) {
    switch (key.toUpperCase()) {
      case "MJS": case "SEC": fromJ1950(toD(value), 0); return value;
      // The current fsec is kept, and any fraction in value is carried into it.
      case "WSEC": fromJ1950(toD(value), fsec); return value;
      case "FSEC": fromJ1950(wsec, toD(value)); return value;
      case "STD": fromTime(toTime(value)); return value;
      default: return null;
    }
  }
}
