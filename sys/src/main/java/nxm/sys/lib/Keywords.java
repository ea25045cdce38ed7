package nxm.sys.lib;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nxm.sys.inc.DataTypes;

/**
 * The keywords of a data file: the main header keywords (short text pairs held in the fixed
 * header) and the extended header keywords (typed values).
 *
 * <p>The extended keywords are also kept packed in {@link #buf} ({@link #size} bytes), ready to
 * be written after the data. Each packed record is:</p>
 * <pre>
 *   int  lkey   record length in bytes, a multiple of 8
 *   short lext  lkey minus the data length
 *   byte ltag   length of the name
 *   byte type   value type: A (text), B, I, L, X, F, D (arrays of numbers)
 *   data        the value
 *   name        ltag characters
 *   padding     to a multiple of 8
 * </pre>
 * <p>Numbers are packed in the order named by the representation given to init (EEEI by
 * default on this machine).</p>
 *
 * <p>A scope selects which keywords get, put, iterator and friends see: "ALL" (extended then
 * main), "MAIN", "EXT", or "NAME=VALUE" for the extended keywords that follow the keyword NAME
 * holding VALUE, up to the next keyword called NAME or SECTION (e.g. "FIELD=2").</p>
 *
 * <p>Text values are returned as String, numeric values as Data (one or more values). A name
 * given to put may carry a type prefix such as "D:TC_WHOLE_1" to store the value in that type.</p>
 */
public class Keywords implements DataTypes {

  /** The packed extended keywords */
  public byte[] buf;
  /** Number of bytes used in buf */
  public int size;

  /** The file these keywords belong to (may be null) */
  private DataFile df;
  /** Byte order of the packed numbers */
  private byte rep = Data.NATIVE_REP;
  /** Extended keywords, in file order */
  private final List<Key> ext = new ArrayList<>();
  /** Main keywords, in file order, when there is no file (else the file's own map is used) */
  private final Map<String,String> ownMain = new LinkedHashMap<>();
  /**
   * Any text other than ALL or MAIN (a NAME=VALUE scope) sees only the extended keywords, within
   * [from,to).
   */
  private String scope = "ALL";
  /** Scope window into ext for NAME=VALUE scopes: [from,to) */
  private int from = 0, to = -1;
  /**
   * Bit 1 adds the value type to Iterator.list lines.
   */
  private int flags;

  /** Room in the fixed header for the main keywords (bytes) */
  public static final int MAIN_LENGTH = 92;

  /** One keyword */
  public static class Key {
    /** The keyword name */
    public String name;
    /** The value: a String for text, a Data for numbers */
    public Object value;
    /** The value type (A, B, I, L, X, F, D) */
    public byte type;
    /** MAIN or EXT */
    public String scope;

    public Key (String name, Object value, byte type, String scope) {
      this.name = name; this.value = value; this.type = type; this.scope = scope;
    }

    @Override
    public String toString () { return name + "=" + valueText(value); }
  }

  /** Walks the keywords of the current scope; getNext() sets name, value and type. */
  public class Iterator implements java.util.Iterator<Key> {
    private final List<Key> keys;
    private int index = 0;
    /** The name of the current keyword */
    public String name;
    /** The value of the current keyword */
    public Object value;
    /** The type of the current keyword */
    public byte type;
    /** The scope of the current keyword (MAIN or EXT) */
    public String scope;

    Iterator (List<Key> keys) { this.keys = keys; }

    @Override
    public boolean hasNext () { return index < keys.size(); }

    @Override
    public Key next () {
      if (!hasNext()) throw new java.util.NoSuchElementException();
      Key k = keys.get(index++);
      name = k.name; value = k.value; type = k.type; scope = k.scope;
      return k;
    }

    /** Moves to the next keyword @return false at the end */
    public boolean getNext () {
      if (!hasNext()) return false;
      next();
      return true;
    }

    /** @return the current keyword as a listing line */
    public String list () {
      return Keywords.list(new AbstractMap.SimpleEntry<String,Object>(name, value), scope, 24, 512, (flags & 1) != 0);
    }

    @Override
    public String toString () { return name + "=" + valueText(value); }
  }

  //--------------Construction-----------------

  public Keywords () {
    // Packs the empty list so buf and size are valid from the start.
    pack();
  }

  /** @param df the file whose keywords these are; its main header keywords are used as the
   *  main keywords */
  public Keywords (DataFile df) {
    this.df = df;
    pack();
  }

  /** @return the main keywords: those of the file, or this object's own */
  private Map<String,String> main () {
    // A file without a main keyword map falls back to this object's own map.
    Map<String,String> m = (df != null)? df.getMainKeywords() : null;
    return (m != null)? m : ownMain;
  }

  /** @return the representation ('E', 'I', ...) of the numbers packed in buf */
  public byte getRep () { return rep; }

  /** Replaces the extended keywords by those packed in buf (nbytes bytes, or none for null),
   *  numbers in the representation rep ('I' IEEE, 'E' EEEI, ...). */
  public void init (byte[] buf, int nbytes, byte rep) {
    // Any representation other than these four is replaced by the native one.
    this.rep = (rep == IEEE || rep == EEEI || rep == VAX || rep == CRAY)? rep : Data.NATIVE_REP;
    ext.clear();
    if (buf != null) {
      // nbytes is capped at the buffer length.
      Data d = new Data(buf, 0, Math.min(nbytes, buf.length), BYTE, 1);
      d.rep = this.rep;
      int off = 0;
      // A record needs at least the 8 header bytes.
      while (off + 8 <= d.size) {
        int lkey = d.unpackL(off);
        int lext = d.unpackI(off+4);
        // Masked to read the name length as 0..255.
        int ltag = d.unpackB(off+6) & 0xff;
        byte t = d.unpackB(off+7);
        int ldata = lkey - lext;
        // A record that is too short, or that runs past the end, stops parsing. Keywords read so
        // far are kept. lkey of at least 8 also ensures off always advances.
        if (lkey < 8 || ldata < 0 || off + lkey > d.size || off + 8 + ldata + ltag > d.size) break;
        String name = new String(buf, off+8+ldata, ltag);
        Object v;
        if (t == ASCII) v = new String(buf, off+8, ldata);
        else {
          int bps = Data.getBPS(t);
          // A type with no known element size is skipped by its record length.
          if (bps <= 0) { off += lkey; continue; }
          // ldata/bps whole elements are read; any partial trailing element is dropped.
          v = Data.fromBuffer(buf, this.rep, off+8, ldata/bps, "S"+(char)t);
        }
        ext.add(new Key(name, v, t, "EXT"));
        off += lkey;
      }
    }
    // Old window indexes no longer match the new list, so the scope goes back to ALL.
    resetScope();
    pack();
  }

  /** Rebuilds buf from the extended keywords */
  private void pack () {
    int n = 0;
    for (Key k : ext) n += recordLength(k);
    byte[] b = new byte[n];
    Data d = new Data(b, 0, n, BYTE, 1);
    d.rep = rep;
    int off = 0;
    for (Key k : ext) {
      byte[] data = valueBytes(k);
      byte[] tag = k.name.getBytes();
      int lkey = recordLength(k);
      d.packL(off, lkey);
      // lext covers header, name and padding. Example: 3 doubles (24 bytes) named "TC" give
      // 8+24+2=34, rounded to lkey 40, so lext 16.
      d.packI(off+4, (short)(lkey - data.length));
      // Names are cut at 255 bytes here and in recordLength, so both agree.
      d.packB(off+6, (byte)Math.min(tag.length, 255));
      d.packB(off+7, k.type);
      System.arraycopy(data, 0, b, off+8, data.length);
      System.arraycopy(tag, 0, b, off+8+data.length, Math.min(tag.length, 255));
      off += lkey;
    }
    buf = b;
    size = n;
  }

  private int recordLength (Key k) {
    int n = 8 + valueBytes(k).length + Math.min(k.name.getBytes().length, 255);
    // Rounds up to a multiple of 8, e.g. 34 to 40.
    return (n + 7) / 8 * 8;
  }

  /** @return the value's bytes in the keyword's representation */
  private byte[] valueBytes (Key k) {
    if (k.value instanceof Data) {
      Data s = (Data)k.value;
      // Every element, scalar or not, is written as a scalar in the packing representation.
      int n = s.size * s.ape * s.spa;
      Data v = new Data("S"+(char)s.type, n);
      v.rep = rep;
      boolean fl = (s.type == FLOAT || s.type == DOUBLE);
      // Float types go through getD; the others go through getX rather than a double.
      for (int i = 0; i < n; i++) { if (fl) v.setD(i, s.getD(i)); else v.setX(i, s.getX(i)); }
      return v.buf;
    }
    return String.valueOf(k.value).getBytes();
  }

  //--------------Scope-----------------

  /** @return the current scope */
  public String getScope () { return scope; }

  /** Sets the scope (ALL, MAIN, EXT or NAME=VALUE) @return 1 if set, 0 if there is no such scope */
  public int setScope (String s) {
    if (s == null || s.length() == 0 || s.equalsIgnoreCase("ALL")) { scope = "ALL"; resetWindow(); return 1; }
    String u = s.toUpperCase();
    if (u.equals("MAIN") || u.equals("EXT") || u.equals("EXTENDED")) {
      scope = u.startsWith("EXT")? "EXT" : "MAIN";
      resetWindow();
      return 1;
    }
    int eq = s.indexOf('=');
    // With no '=' or an empty name, the scope is left unchanged.
    if (eq <= 0) return 0;
    String name = s.substring(0, eq).trim().toUpperCase(), value = s.substring(eq+1).trim();
    for (int i = 0; i < ext.size(); i++) {
      Key k = ext.get(i);
      // Values are compared as trimmed text with case ignored; only the first match is used.
      if (k.name.equalsIgnoreCase(name) && valueText(k.value).trim().equalsIgnoreCase(value)) {
        int j = i+1;
        while (j < ext.size() && !ext.get(j).name.equalsIgnoreCase(name) && !ext.get(j).name.equalsIgnoreCase("SECTION")) j++;
        scope = name + "=" + value;
        from = i+1;
        to = j;
        return 1;
      }
    }
    return 0;
  }

  private void resetScope () { scope = "ALL"; resetWindow(); }

  private void resetWindow () { from = 0; to = -1; }

  /** @return the index range [from,to) of ext in the current scope */
  private int end () { return (to < 0)? ext.size() : Math.min(to, ext.size()); }

  /**
   * Only MAIN hides the extended keywords.
   */
  private boolean seesExt () { return !scope.equals("MAIN"); }

  private boolean seesMain () { return scope.equals("ALL") || scope.equals("MAIN"); }

  /** Sets the listing flags (1 shows the value types) */
  public void setFlags (int flags) { this.flags = flags; }

  /** Sets the listing flags from text: a number, or TYPE to show the value types */
  public void setFlags (String s) {
    s = s.trim().toUpperCase();
    if (s.length() == 0) flags = 0;
    else if (s.matches("[0-9]+")) flags = Integer.parseInt(s);
    else flags = s.contains("TYPE")? 1 : 0;
  }

  //--------------Reading-----------------

  private int findExt (String name) {
    // The search is limited to the scope window.
    for (int i = from, e = end(); i < e; i++) if (ext.get(i).name.equalsIgnoreCase(name)) return i;
    return -1;
  }

  private String findMain (String name) {
    // Case is ignored; the returned key has the stored spelling, for later get and remove.
    for (Map.Entry<String,String> m : main().entrySet()) if (m.getKey().equalsIgnoreCase(name)) return m.getKey();
    return null;
  }

  /** @return the keyword called name in the current scope, or null */
  public Key find (String name) {
    name = stripType(name);
    // Extended keywords are searched first, so in ALL one hides a main keyword of the same name.
    if (seesExt()) {
      int i = findExt(name);
      if (i >= 0) return ext.get(i);
    }
    if (seesMain()) {
      String m = findMain(name);
      // A new Key each time; changing it does not change the main header.
      if (m != null) return new Key(m, main().get(m), ASCII, "MAIN");
    }
    return null;
  }

  /** @return the value of a keyword (String for text, Data for numbers) or null */
  public Object get (String name) {
    Key k = find(name);
    return (k == null)? null : k.value;
  }

  /** @return the value of a main header keyword or null */
  public String getMain (String name) {
    String m = findMain(stripType(name));
    return (m == null)? null : main().get(m);
  }

  /** @return the (first) value of a keyword as a number, def if missing or not a number */
  public Double getD (String name, Double def) {
    Object v = get(name);
    if (v instanceof Data) {
      Data d = (Data)v;
      // Text Data or an empty value gives def.
      if (d.size > 0 && !d.isString()) return d.getD(0);
      return def;
    }
    if (v != null) {
      try { return Double.valueOf(v.toString().trim()); }
      catch (NumberFormatException e) { return def; }
    }
    return def;
  }

  public double getD (String name, double def) {
    return getD(name, Double.valueOf(def));
  }

  /** @return the value of a keyword as an int, def if missing or not a number */
  public int getL (String name, int def) {
    Double d = getD(name, (Double)null);
    // Rounded: 2.5 gives 3, -2.5 gives -2.
    return (d == null)? def : (int)Math.round(d);
  }

  /** @return the units of a keyword, held in the keyword name+".UNITS", or def */
  public Integer getUnitsFor (String name, Integer def) {
    Double d = getD(name + ".UNITS", (Double)null);
    return (d == null)? def : Integer.valueOf((int)Math.round(d));
  }

  /** @return the names in a scope (ALL, MAIN, EXT) that start with prefix (any case) */
  public String[] getKeys (String scope, String prefix) {
    List<String> l = new ArrayList<>();
    // A null prefix matches every name.
    String p = (prefix == null)? "" : prefix.toUpperCase();
    for (Map.Entry<String,Object> e : getAll(scope, false))
      if (e.getKey().toUpperCase().startsWith(p)) l.add(e.getKey());
    return l.toArray(new String[0]);
  }

  /** @return the keywords of the current scope */
  private List<Key> keys () {
    List<Key> l = new ArrayList<>();
    // The extended Keys are the stored objects; the main ones are new.
    if (seesExt()) l.addAll(ext.subList(from, end()));
    if (seesMain()) for (Map.Entry<String,String> m : main().entrySet()) l.add(new Key(m.getKey(), m.getValue(), ASCII, "MAIN"));
    return l;
  }

  /** @return an iterator over the keywords of the current scope */
  public Iterator iterator () {
    return new Iterator(keys());
  }

  /** Sets the scope, then @return an iterator over it */
  public Iterator iterator (String scope) {
    // If the scope does not exist, the previous scope stays in force.
    setScope(scope);
    return iterator();
  }

  /** @return the name and value pairs of a scope (the current scope is left as it was), sorted
   *  by name if sort is set */
  public List<Map.Entry<String,Object>> getAll (String scope, boolean sort) {
    String s = this.scope;
    // setScope changes scope and window, so both are saved and restored afterwards.
    int f = from, t = to;
    List<Map.Entry<String,Object>> l = new ArrayList<>();
    if (setScope(scope) != 0) for (Key k : keys()) l.add(new AbstractMap.SimpleEntry<String,Object>(k.name, k.value));
    this.scope = s; from = f; to = t;
    // Sorting is by name with case significant.
    if (sort) l.sort(Comparator.comparing(Map.Entry::getKey));
    return l;
  }

  /** @return the keywords of the current scope in a Table; dotted names make nested tables
   *  unless flat is set */
  public Table makeTable (boolean flat) {
    Table t = flat? new Table(Table.getDefaultModeInt(), Table.getDefaultFlagsInt() | Table.ALLOW_DOTS_IN_KEYS) : new Table();
    for (Key k : keys()) t.put(k.name, k.value);
    return t;
  }

  /** @return the keywords of the current scope in a flat Table */
  public Table makeTable () {
    return makeTable(true);
  }

  //--------------Listing-----------------

  /** @return a listing line for one keyword: the name padded to nameWidth, then the value cut
   *  to maxLength characters */
  public static String list (Map.Entry<String,Object> kwd, String scope, int nameWidth, int maxLength) {
    return list(kwd, scope, nameWidth, maxLength, false);
  }

  private static String list (Map.Entry<String,Object> kwd, String scope, int nameWidth, int maxLength, boolean types) {
    StringBuilder sb = new StringBuilder(kwd.getKey());
    Object v = kwd.getValue();
    if (types) sb.append(" (").append((v instanceof Data)? ""+(char)((Data)v).type : "A").append(')');
    while (sb.length() < nameWidth) sb.append(' ');
    String s = valueText(v);
    // A maxLength of zero or less keeps the whole value.
    if (maxLength > 0 && s.length() > maxLength) s = s.substring(0, maxLength) + "...";
    return sb.append(" = ").append(s).toString();
  }

  private static String valueText (Object v) {
    return (v == null)? "" : v.toString();
  }

  //--------------Writing-----------------

  /** Splits "T:NAME" into the type letter (0 if none; S: is a string, as A:) */
  private static byte typeOf (String name) {
    // A prefix needs a letter, a colon and at least one more character: "D:TC" gives D. An unknown
    // letter gives 0 and the name is kept with its colon.
    char c = (name.length() > 2 && name.charAt(1) == ':')? Character.toUpperCase(name.charAt(0)) : 0;
    if (c == 'S') return (byte)'A';
    return ("ABILXFD".indexOf(c) >= 0)? (byte)c : 0;
  }

  private static String stripType (String name) {
    return (typeOf(name) != 0)? name.substring(2) : name;
  }

  /** @return the value in the keyword form for type t (0: from the value) */
  private static Key makeKey (String name, Object value, byte t) {
    // Text Data becomes a String; arrays and boxed numbers become Data.
    if (value instanceof Data && ((Data)value).isString()) value = value.toString();
    else if (value instanceof byte[]) value = new Data((byte[])value);
    else if (value instanceof short[]) value = new Data((short[])value);
    else if (value instanceof int[]) value = new Data((int[])value);
    else if (value instanceof long[]) value = new Data((long[])value);
    else if (value instanceof float[]) value = new Data((float[])value);
    else if (value instanceof double[]) value = new Data((double[])value);
    else if (value instanceof Double) value = new Data((Double)value);
    else if (value instanceof Float) value = new Data((Float)value);
    else if (value instanceof Long) value = new Data((Long)value);
    else if (value instanceof Integer) value = new Data((Integer)value);
    else if (value instanceof Short) value = new Data((Short)value);
    else if (value instanceof Byte) value = new Data((Byte)value);
    // With no type prefix, the type comes from the value.
    if (t == 0) t = (value instanceof Data)? ((Data)value).type : ASCII;
    if (t == ASCII) return new Key(name, valueText(value), ASCII, "EXT");
    Data d;
    if (value instanceof Data) d = ((Data)value).convertTo((char)t);
    else {
      // Text is read as a comma list: "1, 2,3" gives three values. Text that is not a number makes
      // parseDouble throw.
      String[] p = valueText(value).trim().split("\\s*,\\s*");
      d = new Data("S"+(char)t, p.length);
      for (int i = 0; i < p.length; i++) d.setD(i, Double.parseDouble(p[i]));
    }
    return new Key(name, d, t, "EXT");
  }

  /** Sets a keyword: an existing one of that name in the scope is replaced, else it is added
   *  (a main header keyword when the scope is MAIN). */
  public void put (String name, Object value) {
    // In the MAIN scope the value is stored as text in the main header.
    if (scope.equals("MAIN")) { putMain(name, valueText(value), true); return; }
    Key k = makeKey(stripType(name), value, typeOf(name));
    int i = findExt(k.name);
    if (i >= 0) ext.set(i, k);
    else insert(k);
    // buf is rebuilt after every change so it matches ext.
    pack();
  }

  public void put (String name, String value) { put(name, (Object)value); }

  public void put (String name, double value) { put(name, (Object)Double.valueOf(value)); }

  /** Adds a keyword, even when one of that name exists */
  public void add (String name, Object value) {
    if (scope.equals("MAIN")) { putMain(name, valueText(value), true); return; }
    insert(makeKey(stripType(name), value, typeOf(name)));
    pack();
  }

  private void insert (Key k) {
    // Adds at the end of the scope window, and grows the window, so a keyword added in a
    // NAME=VALUE scope stays inside it.
    int e = end();
    ext.add(e, k);
    if (to >= 0) to++;
  }

  /** Puts every entry of map (as put does) */
  public void putAll (Map<String,?> map) {
    for (Map.Entry<String,?> e : map.entrySet()) put(e.getKey(), e.getValue());
  }

  /** Adds every entry of map (as add does) */
  public void addAll (LinkedHashMap<String,Object> map) {
    for (Map.Entry<String,Object> e : map.entrySet()) add(e.getKey(), e.getValue());
  }

  /** Sets a main header keyword. The main keywords are stored as "name=value" plus a null each
   *  and must fit in MAIN_LENGTH bytes; one that does not fit is left out (with a warning if
   *  warn is set). @return true if stored */
  public boolean putMain (String name, String value, boolean warn) {
    String m = findMain(name);
    String old = (m == null)? null : main().get(m);
    String key = (m == null)? name : m;
    // The value is stored first, then measured, and undone if the keywords no longer fit.
    main().put(key, value);
    if (mainLength() > MAIN_LENGTH) {
      // Putting back an existing key keeps its place in the LinkedHashMap.
      if (old != null) main().put(key, old);
      else main().remove(key);
      if (warn) Shell.warning("Main header keyword " + name + " does not fit in the " + MAIN_LENGTH + " bytes of the header");
      return false;
    }
    return true;
  }

  public boolean putMain (String name, String value) { return putMain(name, value, true); }

  /** @return the bytes the main keywords take in the header */
  public int mainLength () {
    int n = 0;
    // Counts characters: "A" with "1" takes 1+1+1+1=4.
    for (Map.Entry<String,String> e : main().entrySet()) n += e.getKey().length() + 1 + e.getValue().length() + 1;
    return n;
  }

  /** Removes the keyword called name from the current scope (all of that name) */
  public void delete (String name) {
    name = stripType(name);
    if (seesExt()) {
      int i;
      // Each removal shrinks the window end, so every keyword of that name inside it goes.
      while ((i = findExt(name)) >= 0) { ext.remove(i); if (to >= 0) to--; }
      pack();
    }
    if (seesMain()) deleteMain(name);
  }

  /** Same as delete */
  public void remove (String name) { delete(name); }

  /** Removes a main header keyword */
  public void deleteMain (String name) {
    String m = findMain(name);
    if (m != null) main().remove(m);
  }

  /** Removes all keywords of the current scope */
  public void clear () {
    if (seesMain()) main().clear();
    if (seesExt()) {
      ext.subList(from, end()).clear();
      // The window is left empty at from, so later adds land in the same place.
      if (to >= 0) to = from;
      pack();
    }
  }

  //--------------Text files-----------------

  /** Writes the keywords of the current scope, one "name=value" a line; main keywords come
   *  after a "[MAIN]" line and extended ones after "[EXT]", with a type prefix such as "D:" for
   *  numbers. */
  public void dump (TextFile tf) {
    if (seesMain()) {
      tf.writeln("[MAIN]");
      for (Map.Entry<String,String> e : main().entrySet()) tf.writeln(e.getKey() + "=" + e.getValue());
    }
    if (seesExt()) {
      tf.writeln("[EXT]");
      for (Key k : ext.subList(from, end()))
        tf.writeln(((k.type == ASCII)? "" : (char)k.type + ":") + k.name + "=" + valueText(k.value));
    }
  }

  /** Reads keywords written by dump (lines before any section go to the current scope) */
  public void load (TextFile tf) {
    load(tf, false);
  }

  /** Reads keywords written by dump, all into the extended keywords */
  public void loadExt (TextFile tf) {
    load(tf, true);
  }

  private void load (TextFile tf, boolean extOnly) {
    // Lines before any section line follow the current scope.
    boolean isMain = scope.equals("MAIN") && !extOnly;
    Set<String> seen = new HashSet<>();
    String line;
    while ((line = tf.read()) != null) {
      String t = line.trim();
      if (t.length() == 0 || t.startsWith("!") || t.startsWith("#")) continue;
      // For loadExt a [MAIN] line is ignored and its lines go to the extended keywords.
      if (t.equalsIgnoreCase("[MAIN]")) { isMain = !extOnly; continue; }
      if (t.equalsIgnoreCase("[EXT]")) { isMain = false; continue; }
      int eq = line.indexOf('=');
      if (eq <= 0) continue;
      // The name is trimmed; the value keeps its spaces.
      String name = line.substring(0, eq).trim(), value = line.substring(eq+1);
      if (isMain) putMain(name, value, true);
      else {
        Key k = makeKey(stripType(name), value, typeOf(name));
        // The first occurrence of a name in the text replaces an existing keyword. Later repeats
        // are added, so duplicates in the text are kept.
        int i = seen.add(k.name.toUpperCase())? findExt(k.name) : -1;
        if (i >= 0) ext.set(i, k); else insert(k);
      }
    }
    // Packed once at the end rather than per line.
    pack();
  }

  @Override
  public String toString () {
    StringBuilder sb = new StringBuilder();
    for (Key k : keys()) sb.append(k.name).append('=').append(valueText(k.value)).append('\n');
    return sb.toString();
  }
}
