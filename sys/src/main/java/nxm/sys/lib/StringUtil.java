package nxm.sys.lib;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import nxm.sys.inc.DataTypes;

/**
 * Static helpers for strings: tests (numbers, states, empty), splitting and joining, padding,
 * element access in delimited lists (1-based, as in the shell), ranges and simple markup.
 */
public class StringUtil {

  /** A shared empty array of strings */
  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  /** Deepest nesting of variables expanded by {@link #expandVariables(String, Map, int)} */
  private static final int MAX_NESTED_LEVEL = 10;

  /**
   * Only static helpers; no instances.
   */
  private StringUtil() { }

  //========================================================================
  //  Tests
  //========================================================================

  /** @return true for null or the text "null" (any case) */
  public static boolean isNull(String s) {
    return s == null || s.equalsIgnoreCase("null");
  }

  /** @return true for null or text that is empty after trimming */
  public static boolean isEmpty(String s) {
    return s == null || s.trim().isEmpty();
  }

  /** @return true for null or an object whose text is empty */
  public static boolean isNullOrEmpty(Object o) {
    return o == null || o.toString().isEmpty();
  }

  /** @return true if the text is a true state (Y, YES, T, TRUE, ON; any case) */
  public static boolean isTrue(String s) {
    return s != null && s.trim().length() > 0 && DataTypes.trueStates.contains("|" + s.trim().toUpperCase() + "|");
  }

  /** @return true if the text is a false state (N, NO, F, FALSE, OFF; any case) */
  public static boolean isFalse(String s) {
    return s != null && s.trim().length() > 0 && DataTypes.falseStates.contains("|" + s.trim().toUpperCase() + "|");
  }

  /** @return true if the text is a number (decimal with optional exponent, or hex 0x..) */
  public static boolean isNumber(String s) {
    return s != null && Convert.o2n(s) != null;
  }

  /** @return true if the text is a whole decimal number with an optional sign (no blanks) */
  public static boolean isInteger(String s) {
    if (s == null || s.isEmpty()) return false;
    int i = (s.charAt(0) == '-' || s.charAt(0) == '+') ? 1 : 0;
    // A lone sign with no digits is not an integer.
    if (i == s.length()) return false;
    for (; i < s.length(); i++) if (s.charAt(i) < '0' || s.charAt(i) > '9') return false;
    return true;
  }

  /** @return true if the text is a hex number 0x.. (at least one hex digit) */
  public static boolean isHexInteger(String s) {
    // A length under 3 rejects a bare "0x" with no digits.
    if (s == null || s.length() < 3 || !(s.startsWith("0x") || s.startsWith("0X"))) return false;
    for (int i = 2; i < s.length(); i++) if (Character.digit(s.charAt(i), 16) < 0) return false;
    return true;
  }

  /**
   * Compares version texts part by part as numbers ("1.8.0_20" has parts 1, 8, 0, 20; missing
   * parts count as 0; a part that is not a number compares as text).
   * @return negative, zero or positive as v1 is older, equal or newer than v2
   */
  public static int compareVersions(String v1, String v2) {
    String[] a = (v1 == null) ? EMPTY_STRING_ARRAY : v1.trim().split("[._\\-+]");
    String[] b = (v2 == null) ? EMPTY_STRING_ARRAY : v2.trim().split("[._\\-+]");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      // Missing or empty parts count as "0", so "1.8" equals "1.8.0" and "1..2" equals "1.0.2".
      String x = (i < a.length && !a[i].isEmpty()) ? a[i] : "0";
      String y = (i < b.length && !b[i].isEmpty()) ? b[i] : "0";
      int c;
      // Parts compare as numbers when both are digits, so "1.10" is newer than "1.9"; as text it
      // would be older.
      if (isInteger(x) && isInteger(y)) c = Long.compare(Long.parseLong(x), Long.parseLong(y));
      else c = x.compareTo(y);
      if (c != 0) return c;
    }
    return 0;
  }

  /**
   * @return true if the text matches a pattern where '*' stands for any characters and '?' for one
   * character (case ignored)
   */
  public static boolean isWildcardMatch(String pattern, String s) {
    if (pattern == null || s == null) return false;
    return wild(pattern.toUpperCase(), 0, s.toUpperCase(), 0);
  }

  /**
   * Each '*' tries every split point of the rest of the text, from taking nothing up to the whole
   * tail, so "A*" matches "A" and "*B" matches "AB".
   */
  private static boolean wild(String p, int i, String s, int j) {
    while (i < p.length()) {
      char c = p.charAt(i);
      if (c == '*') {
        while (i < p.length() && p.charAt(i) == '*') i++;
        if (i == p.length()) return true;
        // k runs up to s.length() inclusive so that a star can match an empty tail.
        for (int k = j; k <= s.length(); k++) if (wild(p, i, s, k)) return true;
        return false;
      }
      if (j >= s.length() || (c != '?' && c != s.charAt(j))) return false;
      i++;
      j++;
    }
    // The pattern is used up, so the match holds only if the text is used up too.
    return j == s.length();
  }

  //========================================================================
  //  Changes
  //========================================================================

  /** @return an empty string for null, null entries of an array replaced by empty strings, else the object */
  public static Object convertNullsToEmpty(Object o) {
    if (o == null) return "";
    if (o instanceof String[]) {
      // The array is copied so that the caller's array keeps its nulls.
      String[] a = ((String[])o).clone();
      for (int i = 0; i < a.length; i++) if (a[i] == null) a[i] = "";
      return a;
    }
    return o;
  }

  /** @return text with surrounding double (or single) quotes removed */
  public static String stripQuotes(String s) {
    // A single character is never stripped, even if it is a lone quote.
    if (s == null || s.length() < 2) return s;
    char c = s.charAt(0);
    // Both ends must carry the same quote, so "'a\"" is returned unchanged.
    if ((c == '"' || c == '\'') && s.charAt(s.length() - 1) == c) return s.substring(1, s.length() - 1);
    return s;
  }

  /** @return text with the leading characters found in before and trailing ones found in after removed */
  public static String trim(String s, String before, String after) {
    if (s == null) return null;
    int i = 0;
    int j = s.length();
    // i < j and j > i keep the two scans from crossing, so text made only of trimmed characters
    // gives "".
    if (before != null) while (i < j && before.indexOf(s.charAt(i)) >= 0) i++;
    if (after != null) while (j > i && after.indexOf(s.charAt(j - 1)) >= 0) j--;
    return s.substring(i, j);
  }

  /** @return text with every find replaced by replace (plain text, not patterns) */
  public static String replaceAll(String s, String find, String replace) {
    if (s == null || find == null || find.isEmpty()) return s;
    return s.replace(find, replace == null ? "" : replace);
  }

  /** @return text with the first (or every, if all) find replaced by replace (plain text) */
  public static String subs(String s, String find, String replace, boolean all) {
    if (s == null || find == null || find.isEmpty()) return s;
    if (all) return replaceAll(s, find, replace);
    int i = s.indexOf(find);
    if (i < 0) return s;
    return s.substring(0, i) + (replace == null ? "" : replace) + s.substring(i + find.length());
  }

  /** @return text made safe as a regular expression replacement ('$' and '\' taken literally) */
  public static String textToReplacement(String s) {
    return (s == null) ? "" : Matcher.quoteReplacement(s);
  }

  /**
   * @return text cleaned as a command line: runs of white space outside quotes become one ','
   * and letters outside quotes are upper-cased
   */
  public static String cleanString(String s) {
    if (s == null) return null;
    Parser p = new Parser(s, true);
    return new String(p.buffer, 0, p.length);
  }

  /**
   * Expands <code>${NAME}</code> and <code>$NAME</code> with the values of a map (values are expanded
   * in turn, up to MAX_NESTED_LEVEL deep). Unknown names are left as written.
   * @param level the nesting level of this call (callers give 0 or 1)
   */
  public static String expandVariables(String s, Map<String,String> vars, int level) {
    if (s == null || vars == null || s.indexOf('$') < 0) return s;
    // Each expanded value is expanded at level + 1, so a variable whose value names itself throws
    // here instead of looping forever.
    if (level > MAX_NESTED_LEVEL) throw new MidasException("Too many nested levels expanding variables in " + s);
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      if (c == '$' && i + 1 < s.length()) {
        String name = null;
        int end = i;
        if (s.charAt(i + 1) == '{') {
          int close = s.indexOf('}', i + 2);
          // With no closing brace, name stays null and the '$' is copied as plain text.
          if (close > 0) { name = s.substring(i + 2, close); end = close + 1; }
        } else {
          int j = i + 1;
          while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) j++;
          // A bare name runs while letters, digits or '_' follow, so "$A.x" looks up "A"; a lone
          // '$' is kept.
          if (j > i + 1) { name = s.substring(i + 1, j); end = j; }
        }
        // Names that are unknown or map to null fall through and are copied one character at a
        // time, leaving "$NAME" as written.
        if (name != null && vars.get(name) != null) {
          // With A = "x$B" and B = "y", the text "$A!" becomes "xy!".
          sb.append(expandVariables(vars.get(name), vars, level + 1));
          i = end;
          continue;
        }
      }
      sb.append(c);
      i++;
    }
    return sb.toString();
  }

  /** @return text with %XX escapes decoded as UTF-8 bytes ('+' is kept) */
  public static String decodePercentEncoding(String s) {
    if (s == null || s.indexOf('%') < 0) return s;
    // Bytes are gathered before decoding, so a multi-byte escape such as "%C3%A9" becomes one
    // character.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // A '%' without two hex digits after it is kept as written, as in "100%" or "%zz".
      if (c == '%' && i + 2 < s.length()
          && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
        out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
        i += 2;
      } else {
        byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
      }
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  /** @return text with the HTML special characters escaped and new lines as &lt;br&gt; */
  public static String toHTML(String s) {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        // '&' is escaped in the same pass as the other characters, so the entities added here are
        // never escaped twice.
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\n': sb.append("<br>\n"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** @return HTML as plain text: line breaking tags become new lines, other tags are dropped, entities decoded */
  public static String html2Text(String s) {
    if (s == null) return null;
    // Line-breaking tags become new lines first because the next pattern removes every remaining
    // tag.
    String t = s.replaceAll("(?i)<\\s*(br|/p|p|/tr|/h[1-6]|/li|/div)\\b[^>]*>", "\n");
    t = t.replaceAll("(?s)<[^>]*>", "");
    // "&amp;" is decoded last so that "&amp;lt;" gives "&lt;" and not "<".
    return t.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ")
        .replace("&#39;", "'").replace("&amp;", "&");
  }

  /** Formats a number by a pattern: a printf pattern ("%8.3f") or a decimal pattern ("0.00"). */
  public static String nform(double d, String pattern) {
    if (pattern == null || pattern.isEmpty()) return Convert.d2s(d);
    if (pattern.indexOf('%') >= 0) {
      // The integer conversions d, x, X and o reject a double in String.format, so for those the
      // value first goes through Convert.d2x.
      if (pattern.matches(".*%[-+ 0,#]*[0-9]*[dxXo].*")) return String.format(pattern, Convert.d2x(d));
      return String.format(pattern, d);
    }
    // Locale.US fixes '.' as the decimal separator whatever the default locale is.
    return new java.text.DecimalFormat(pattern, java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US)).format(d);
  }

  //========================================================================
  //  Padding
  //========================================================================

  /** @return text padded with blanks on the right to at least n characters */
  public static String padRight(String s, int n) { return padRight(s, n, ' '); }

  /** @return text padded with c on the right to at least n characters */
  public static String padRight(String s, int n, char c) {
    StringBuilder sb = new StringBuilder(s == null ? "" : s);
    while (sb.length() < n) sb.append(c);
    return sb.toString();
  }

  /** Appends text padded with c on the right to at least n characters. @return sb */
  public static StringBuilder padRight(StringBuilder sb, String s, int n, char c) {
    String t = (s == null) ? "" : s;
    sb.append(t);
    // The padding counts only the appended text, not what sb already holds.
    for (int i = t.length(); i < n; i++) sb.append(c);
    return sb;
  }

  /** @return text padded with blanks on the left to at least n characters */
  public static String padLeft(String s, int n) { return padLeft(s, n, ' '); }

  /** @return text padded with c on the left to at least n characters */
  public static String padLeft(String s, int n, char c) {
    String t = (s == null) ? "" : s;
    StringBuilder sb = new StringBuilder();
    for (int i = t.length(); i < n; i++) sb.append(c);
    return sb.append(t).toString();
  }

  /**
   * @return text brought to exactly len characters: cut, or padded with repeats of pad on the
   * side given by dir ("L" left, "C" both, else right)
   */
  public static String pad(String s, int len, String dir, String pad) {
    String t = (s == null) ? "" : s;
    // A negative length is treated as 0, giving "".
    if (len < 0) len = 0;
    String p = (pad == null || pad.isEmpty()) ? " " : pad;
    String d = (dir == null) ? "R" : dir.trim().toUpperCase();
    // When cutting, "L" keeps the rightmost len characters and every other direction keeps the
    // leftmost.
    if (t.length() >= len) return d.startsWith("L") ? t.substring(t.length() - len) : t.substring(0, len);
    int n = len - t.length();
    if (d.startsWith("C")) {
      // With an odd count the extra pad goes on the right: 5 pads give 2 on the left and 3 on the
      // right.
      int left = n / 2;
      return repeat(p, left) + t + repeat(p, n - left);
    }
    return d.startsWith("L") ? repeat(p, n) + t : t + repeat(p, n);
  }

  private static String repeat(String p, int n) {
    // p must not be empty or this loop never ends; pad() always passes at least " ".
    StringBuilder sb = new StringBuilder(n);
    while (sb.length() < n) sb.append(p);
    // A multi-character pad is cut to fit: repeat("ab", 5) gives "ababa".
    sb.setLength(n);
    return sb.toString();
  }

  //========================================================================
  //  Splitting and joining
  //========================================================================

  /** @return the comma separated parts of text, trimmed */
  public static String[] split(String s) {
    String[] p = split(s, ",");
    for (int i = 0; i < p.length; i++) p[i] = p[i].trim();
    return p;
  }

  /**
   * @return the parts of text between the delimiter (plain text, not a pattern); delimiters inside
   * double quotes do not split; empty parts are kept
   */
  public static String[] split(String s, String delim) {
    if (s == null) return EMPTY_STRING_ARRAY;
    if (delim == null || delim.isEmpty()) return new String[] { s };
    List<String> out = new ArrayList<String>();
    boolean q = false;
    int from = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // A double quote toggles the quoted state and stays in the part, so "a,\"b,c\"" gives a and
      // "b,c" with its quotes.
      if (c == '"') q = !q;
      else if (!q && s.startsWith(delim, i)) {
        out.add(s.substring(from, i));
        // Skips the rest of a multi-character delimiter; the loop's i++ moves past its last
        // character.
        i += delim.length() - 1;
        from = i + 1;
      }
    }
    // The final part is always added, so "a," gives "a" and "", and "" gives one empty part.
    out.add(s.substring(from));
    return out.toArray(new String[out.size()]);
  }

  /** @return the parts of text between the delimiter (plain text), trimmed, empty parts dropped */
  public static String[] cleanSplit(String s, String delim) {
    if (s == null) return EMPTY_STRING_ARRAY;
    List<String> out = new ArrayList<String>();
    int from = 0;
    while (true) {
      // With no delimiter the whole text, trimmed, is the only part, unless it is blank.
      int i = (delim == null || delim.isEmpty()) ? -1 : s.indexOf(delim, from);
      String part = (i < 0) ? s.substring(from) : s.substring(from, i);
      if (!part.trim().isEmpty()) out.add(part.trim());
      if (i < 0) break;
      from = i + delim.length();
    }
    return out.toArray(new String[out.size()]);
  }

  /** @return the texts of the values joined by ',' */
  public static String join(Object[] vals) { return join(vals, ","); }

  /** @return the texts of the values joined by ',' */
  public static String join(String[] vals) { return join((Object[])vals, ","); }

  /** @return the texts of the values joined by delim (null values as "null") */
  public static String join(Object[] vals, String delim) {
    if (vals == null) return "";
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < vals.length; i++) {
      if (i > 0) sb.append(delim);
      sb.append(vals[i]);
    }
    return sb.toString();
  }

  /** @return the values joined by delim */
  public static String join(String[] vals, String delim) { return join((Object[])vals, delim); }

  /**
   * Appends the items joined by delim to sb (a new one when null), leaving out null (and, if
   * skipEmpty, empty) items. @return the builder
   */
  public static StringBuilder toStringBuilder(String[] items, String delim, StringBuilder sb, boolean skipEmpty) {
    StringBuilder out = (sb == null) ? new StringBuilder() : sb;
    boolean first = true;
    if (items != null) for (String s : items) {
      if (s == null || (skipEmpty && s.isEmpty())) continue;
      if (!first) out.append(delim);
      out.append(s);
      first = false;
    }
    return out;
  }

  //========================================================================
  //  Elements of delimited lists (1-based)
  //========================================================================

  private static Parser parser(String s, String delim, boolean clean) {
    // Only the first character of delim splits the list.
    Parser p = (delim == null || delim.isEmpty()) ? new Parser(s) : new Parser(s, delim.charAt(0));
    if (clean) p.clean(false);
    return p;
  }

  /** @return element n (1-based) of a list split at delim (',' when null), or "" when there is none */
  public static String parse(String s, int n, String delim, boolean clean) {
    if (s == null) return "";
    Parser p = parser(s, delim, clean);
    // n is checked against the element count before get, so an out-of-range n gives "" and not an
    // error.
    if (n < 1 || n > p.elements()) return "";
    return p.get(n);
  }

  /** @return the first n elements (all when n &lt;= 0) of a list split at delim (',' when null) */
  public static String[] parseAll(String s, int n, String delim, boolean clean) {
    if (s == null) return EMPTY_STRING_ARRAY;
    Parser p = parser(s, delim, clean);
    int m = p.elements();
    // n only shortens the result; asking for more elements than exist returns them all.
    if (n > 0 && n < m) m = n;
    String[] out = new String[m];
    for (int i = 0; i < m; i++) out[i] = p.get(i + 1);
    return out;
  }

  /** @return the first n elements (all when n &lt;= 0) of a comma separated list */
  public static String[] parseString(String s, int n, boolean clean) {
    return parseAll(s, n, null, clean);
  }

  /** @return the 1-based index of item in a comma separated list (case ignored), or 0 */
  public static int getParsedElementIndex(String s, String item, boolean clean) {
    if (s == null || item == null) return 0;
    String[] e = parseAll(s, 0, null, clean);
    for (int i = 0; i < e.length; i++) if (e[i].trim().equalsIgnoreCase(item.trim())) return i + 1;
    return 0;
  }

  /** @return the number of elements of a comma separated list (0 for empty text) */
  public static int nelements(String s) {
    // Blank text counts as no elements, not as one empty element.
    if (s == null || s.trim().isEmpty()) return 0;
    return new Parser(s).elements();
  }

  /** @return the number of elements of a list split at delim */
  public static int nelements(String s, char delim) {
    if (s == null || s.trim().isEmpty()) return 0;
    return new Parser(s, delim).elements();
  }

  /** @return the number of elements of a list split at the first character of delim */
  public static int nelements(String s, String delim) {
    if (delim == null || delim.isEmpty()) return nelements(s);
    return nelements(s, delim.charAt(0));
  }

  /** @return the length of element i (1-based) of a comma separated list, of the whole text for i = 0 */
  public static int length(String s, int i) {
    if (s == null) return 0;
    // An index of 0 or less gives the length of the whole text.
    if (i <= 0) return s.length();
    return parse(s, i, null, false).length();
  }

  /** @return the length of element i (1-based) of a comma separated list (same as length) */
  public static int lengthElement(String s, int i) {
    return length(s, i);
  }

  /** @return the value of tag in text of tag=value entries split at delim (',' when null), or null */
  public static String getKeyValue(String s, String tag, String delim) {
    if (s == null || tag == null) return null;
    // Because split ignores delimiters inside double quotes, a value written as tag="a,b" stays
    // whole and loses its quotes.
    for (String e : split(s, (delim == null || delim.isEmpty()) ? "," : delim)) {
      int eq = e.indexOf('=');
      // eq > 0 skips entries with no '=' or an empty key; the first matching tag wins.
      if (eq > 0 && e.substring(0, eq).trim().equalsIgnoreCase(tag.trim())) return stripQuotes(e.substring(eq + 1).trim());
    }
    return null;
  }

  /** @return the 0-based index of the n-th (1-based) occurrence of sub in text, or -1 */
  public static int getOccurrenceOf(String s, String sub, int n) {
    if (s == null || sub == null || sub.isEmpty() || n < 1) return -1;
    int i = -1;
    for (int k = 0; k < n; k++) {
      // The search restarts one character after the last hit, so overlapping hits count: "aa"
      // occurs twice in "aaa", and the second is at 1.
      i = s.indexOf(sub, i + 1);
      if (i < 0) return -1;
    }
    return i;
  }

  /** @return the 1-based number of the element of a comma separated list equal to sub (case ignored), or 0 */
  public static int select(String s, String sub) {
    return getParsedElementIndex(s, sub, false);
  }

  /** @return the 1-based number of the first element of a comma separated list containing sub, or 0 */
  public static int selectElement(String s, String sub) {
    if (s == null || sub == null) return 0;
    String[] e = parseAll(s, 0, null, false);
    for (int i = 0; i < e.length; i++) if (e[i].contains(sub)) return i + 1;
    return 0;
  }

  /** @return word n (1-based) of text split at any of the characters of delims, or "" */
  public static String getWordByElement(String s, int n, String delims) {
    if (s == null || n < 1) return "";
    String d = (delims == null || delims.isEmpty()) ? " " : delims;
    int count = 0;
    int i = 0;
    while (i < s.length()) {
      while (i < s.length() && d.indexOf(s.charAt(i)) >= 0) i++;
      int j = i;
      while (j < s.length() && d.indexOf(s.charAt(j)) < 0) j++;
      if (j > i && ++count == n) return s.substring(i, j);
      i = j;
    }
    return "";
  }

  /** @return the first comma separated element of text that contains sub, or null */
  public static String getWordByString(String s, String sub) {
    if (s == null || sub == null) return null;
    for (String e : split(s, ",")) if (e.contains(sub)) return e.trim();
    return null;
  }

  //========================================================================
  //  Ranges
  //========================================================================

  /** @return characters imin to imax (1-based, inclusive) of text, clipped to the text */
  public static String range(String s, int imin, int imax) {
    if (s == null) return null;
    int a = Math.max(1, imin);
    // Positions are clipped to the text: "abcdef" from 0 to 4 gives "abcd" and from 2 to 4 gives
    // "bcd"; an empty span gives "".
    int b = Math.min(s.length(), imax);
    return (b < a) ? "" : s.substring(a - 1, b);
  }

  /** @return characters imin to imax (1-based, inclusive) of text, clipped to the text */
  public static String getStringInRange(String s, int imin, int imax) {
    return range(s, imin, imax);
  }

  /** @return the characters strictly between positions imin and imax (1-based), clipped to the text */
  public static String between(String s, int imin, int imax) {
    // Both end positions are left out: "abcdef" between 1 and 4 gives "bc".
    return range(s, imin + 1, imax - 1);
  }

  /** @return characters from imin (0-based, inclusive) to imax (exclusive), clipped to the text */
  public static String substring(String s, int imin, int imax) {
    if (s == null) return null;
    int a = Math.max(0, imin);
    int b = Math.min(s.length(), imax);
    // A reversed or empty span gives "" instead of throwing.
    return (b <= a) ? "" : s.substring(a, b);
  }
}
