/*
 * Converts values to JSON text and parses JSON text back into values. Writing recurses through
 * write, which turns Tables into ordered maps and Data into a scalar or a list before emitting
 * maps, collections, arrays and scalars; quote escapes every string it emits. Reading goes through
 * readJsonFile, then parse, then a single-use Parser whose cursor i advances over the text, with
 * objects, arrays, strings and numbers each read by their own method.
 */
package nxm.sys.lib;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nxm.sys.inc.MapKBT;

/**
 * Writes values as JSON text and reads JSON text into maps (MapKBT, keeping the key order),
 * lists, Strings, Doubles, Booleans and nulls.
 */
public class JsonUtilities {

  /** How values are written: Auto writes numbers, booleans, maps (Table, Map), lists and arrays as
   *  such and anything else as a string; String writes every scalar as a string. */
  public static enum Mode { Auto, String }

  private JsonUtilities() { }

  /** Returns the JSON text of a value (Mode.Auto). */
  public static CharSequence toJSON (Object obj) {
    return toJSON(obj, Mode.Auto);
  }

  /** Returns the JSON text of a value. */
  public static CharSequence toJSON (Object obj, Mode mode) {
    StringBuilder sb = new StringBuilder();
    write(sb, obj, mode);
    // The builder itself is returned as the CharSequence, so no String copy is made.
    return sb;
  }

  private static void write (StringBuilder sb, Object o, Mode mode) {
    // A null value, at any depth, becomes the bare literal null.
    if (o == null) { sb.append("null"); return; }
    // Tables are rewritten as a LinkedHashMap filled in getKeys order, so they print like maps
    // with their key order kept.
    if (o instanceof Table) o = toMap((Table)o);
    if (o instanceof Map) {
      sb.append('{');
      boolean first = true;
      for (Map.Entry<?,?> e : ((Map<?,?>)o).entrySet()) {
        if (!first) sb.append(',');
        first = false;
        // Keys go through String.valueOf, so a non-String key is written by its toString and a
        // null key as the string "null".
        quote(sb, String.valueOf(e.getKey()));
        sb.append(':');
        write(sb, e.getValue(), mode);
      }
      sb.append('}');
      return;
    }
    if (o instanceof Data) {
      Data d = (Data)o;
      if (d.isString()) { quote(sb, d.toString()); return; }
      // The element count is the product of the three size fields; each element is read as a
      // double through getD.
      int n = d.size * d.ape * d.spa;
      // A one-element Data is written as a bare number, not as a one-item array.
      if (n == 1) { write(sb, d.getD(0), mode); return; }
      List<Object> l = new ArrayList<Object>();
      for (int i=0; i<n; i++) l.add(d.getD(i));
      o = l;
    }
    if (o instanceof Collection) {
      sb.append('[');
      boolean first = true;
      for (Object e : (Collection<?>)o) {
        if (!first) sb.append(',');
        first = false;
        write(sb, e, mode);
      }
      sb.append(']');
      return;
    }
    if (o.getClass().isArray()) {
      sb.append('[');
      for (int i=0, n=Array.getLength(o); i<n; i++) {
        if (i > 0) sb.append(',');
        write(sb, Array.get(o, i), mode);
      }
      sb.append(']');
      return;
    }
    if (mode == Mode.Auto && o instanceof Number) {
      double d = ((Number)o).doubleValue();
      // NaN and infinities have no JSON literal, so they are quoted, e.g. "NaN" or "Infinity".
      if (Double.isNaN(d) || Double.isInfinite(d)) { quote(sb, o.toString()); return; }
      // Whole doubles and floats below 1e15 drop their fraction, so 3.0 prints as 3 while 2.5
      // prints as 2.5; in String mode the same 3.0 would be written as "3.0".
      if ((o instanceof Double || o instanceof Float) && d == Math.rint(d) && Math.abs(d) < 1e15) sb.append((long)d);
      else sb.append(o.toString());
      return;
    }
    if (mode == Mode.Auto && o instanceof Boolean) { sb.append(o.toString()); return; }
    quote(sb, o.toString());
  }

  private static Map<String,Object> toMap (Table t) {
    Map<String,Object> m = new LinkedHashMap<String,Object>();
    for (String k : t.getKeys()) m.put(k, t.get(k));
    return m;
  }

  /** Appends a JSON string literal. */
  private static void quote (StringBuilder sb, String s) {
    sb.append('"');
    for (int i=0; i<s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        case '\b': sb.append("\\b"); break;
        case '\f': sb.append("\\f"); break;
        default:
          if (c < 0x20) sb.append(String.format("\\u%04x", (int)c));
          else sb.append(c);
      }
    }
    sb.append('"');
  }

  /** Reads a whole text file as a JSON object. */
  public static MapKBT readJsonFile (TextFile tf) {
    boolean close = false;
    // The file is opened only if it was not open already, and only a file opened here is closed
    // again.
    if (!tf.isOpen()) { tf.open(BaseFile.INPUT); close = true; }
    String text = tf.readAll();
    if (close) tf.close();
    Object o = parse(text);
    if (o instanceof MapKBT) return (MapKBT)o;
    throw new MidasException("JSON file " + tf.getURL() + " does not hold an object");
  }

  /** Parses JSON text: objects become MapKBT (in key order), arrays Lists, numbers Doubles. */
  private static Object parse (String text) {
    Parser p = new Parser(text);
    p.ws();
    Object o = p.value();
    p.ws();
    // Text after the first complete value is rejected, so "{} x" fails here.
    if (p.i < p.s.length()) throw p.error("trailing characters");
    return o;
  }

  private static final class Parser {
    final String s;
    int i = 0;
    Parser (String s) { this.s = s; }

    MidasException error (String what) {
      return new MidasException("JSON parse error at " + i + ": " + what);
    }

    void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    Object value() {
      if (i >= s.length()) throw error("unexpected end");
      char c = s.charAt(i);
      switch (c) {
        case '{': return object();
        case '[': return array();
        case '"': return string();
        case 't': expect("true"); return Boolean.TRUE;
        case 'f': expect("false"); return Boolean.FALSE;
        case 'n': expect("null"); return null;
        // Any other character is handed to number, which throws if no number character is found
        // there.
        default: return number();
      }
    }

    void expect (String w) {
      if (!s.startsWith(w, i)) throw error("expected " + w);
      i += w.length();
    }

    MapKBT object() {
      // A LinkedHashMap is supplied so the keys keep the order they had in the text.
      MapKBT m = new MapKBT.AbstractMapKBT(() -> new LinkedHashMap<String,Object>());
      i++;
      ws();
      // An empty object returns at once. After a comma the loop needs a key, so "{"a":1,}" fails
      // with expected a key.
      if (i < s.length() && s.charAt(i) == '}') { i++; return m; }
      while (true) {
        ws();
        if (i >= s.length() || s.charAt(i) != '"') throw error("expected a key");
        String k = string();
        ws();
        if (i >= s.length() || s.charAt(i) != ':') throw error("expected ':'");
        i++;
        ws();
        m.put(k, value());
        ws();
        if (i >= s.length()) throw error("unterminated object");
        char c = s.charAt(i++);
        if (c == '}') return m;
        if (c != ',') throw error("expected ',' or '}'");
      }
    }

    List<Object> array() {
      List<Object> l = new ArrayList<Object>();
      i++;
      ws();
      // An empty array returns at once. A trailing comma, as in "[1,]", sends ']' to number, which
      // fails.
      if (i < s.length() && s.charAt(i) == ']') { i++; return l; }
      while (true) {
        ws();
        l.add(value());
        ws();
        if (i >= s.length()) throw error("unterminated array");
        char c = s.charAt(i++);
        if (c == ']') return l;
        if (c != ',') throw error("expected ',' or ']'");
      }
    }

    String string() {
      StringBuilder sb = new StringBuilder();
      i++;
      while (i < s.length()) {
        char c = s.charAt(i++);
        if (c == '"') return sb.toString();
        if (c == '\\') {
          if (i >= s.length()) break;
          char e = s.charAt(i++);
          switch (e) {
            case 'n': sb.append('\n'); break;
            case 'r': sb.append('\r'); break;
            case 't': sb.append('\t'); break;
            case 'b': sb.append('\b'); break;
            case 'f': sb.append('\f'); break;
            case 'u':
              if (i + 4 > s.length()) throw error("bad escape");
              sb.append((char)Integer.parseInt(s.substring(i, i+4), 16));
              i += 4;
              break;
            // Any other escaped character is kept as it is, so \" gives ", \\ gives \ and \/ gives
            // /.
            default: sb.append(e);
          }
        }
        else sb.append(c);
      }
      // Reached when the text ends before the closing quote or just after a lone backslash.
      throw error("unterminated string");
    }

    Double number() {
      int st = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      // charAt is in range here because value has already checked that i is below the text length.
      if (st == i) throw error("unexpected character '" + s.charAt(i) + "'");
      // The scan only collects number characters; Double.valueOf checks their order, so "1-2" is
      // scanned but fails as bad number.
      try { return Double.valueOf(s.substring(st, i)); }
      catch (NumberFormatException e) { throw error("bad number"); }
    }
  }
}
