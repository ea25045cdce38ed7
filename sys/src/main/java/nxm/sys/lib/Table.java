package nxm.sys.lib;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import nxm.sys.inc.MapKBT;

/**
 * A keyed, nestable table of values. The text form is a comma separated list of
 * <code>KEY=VALUE</code> entries enclosed in braces, where a value may itself be a table:
 * <pre>
 *   {A=1,B={C=2,D="some text"},E=abc}
 * </pre>
 * Keys are upper-cased unless the table is case sensitive. A key path such as <code>"B.C"</code>
 * reads and writes through sub-tables. Values read from text are numbers (Double), quoted or
 * unquoted strings, times (<code>T:...</code>) or sub-tables.
 * <p>
 * The behaviour is tuned by a mode (the kind of map that holds the entries) and by flags (see
 * {@link #FLAG_NAMES}); both have defaults that can be changed for all new tables (initially mode
 * SLHM, a synchronized insertion ordered map, and the flag AutoReadPrev, so a table linked to a
 * previous one by setPrevious reads through to it).
 */
public class Table implements MapKBT, Serializable {

  private static final long serialVersionUID = 2015110200360L;

  /** Read keys not found here from the previous table */
  public static final int AUTO_READ_PREV = 0x1;
  /** Write keys not found here but found in the previous table to that table */
  public static final int AUTO_WRITE_PREV = 0x2;
  /** Table can not be changed unless an operation passes FORCE */
  public static final int READ_ONLY = 0x8;
  /** Per-operation flag that overrides READ_ONLY */
  public static final int FORCE = 0x10;
  /** Writes of new keys go to the root table */
  public static final int ADD_ROOT = 0x20;
  /** Keys keep their case */
  public static final int CASE_SENSITIVE = 0x40;
  /** Reading a missing key throws a MidasException */
  public static final int EXCEPTION_ON_NULL = 0x80;
  /** Backslashes in quoted text are kept as written */
  public static final int DISABLE_ESCAPE_SEQUENCES = 0x100;
  /** Malformed text throws a MidasException when parsed */
  public static final int CHECK_MALFORMED = 0x400;
  /** Times are written as T:text */
  public static final int SERIALIZE_TIME_AS_TCOLON = 0x800;
  /** A put with an empty key is ignored (else it throws) */
  public static final int IGNORE_EMPTY_INSERTS = 0x1000;
  /** Keys in the form T:NAME convert the value to type T */
  public static final int INLINE_TYPE_CONVERSION = 0x2000;
  /** Values in the form ^NAME or {^NAME} are looked up in this table */
  public static final int INLINE_RESULTS_CONVERSION = 0x4000;
  /** A null value is stored rather than removing the key */
  public static final int PERMIT_NULL = 0x8000;
  /** Whole numbers read from text are kept as Integer or Long */
  public static final int KEEP_JAVA_NUMERIC_TYPE = 0x10000;
  /** The text form starts with the flags of the table */
  public static final int SERIALIZE_WITH_ORIGINAL_FLAGS = 0x20000;
  /** White space around keys and values is kept as written */
  public static final int DISABLE_CONSISTENT_HANDLING_OF_WHITE_SPACE = 0x40000;
  /** Numbers are written by Java's own toString */
  public static final int ONLY_JAVA_NUMERIC_SERIALIZATION = 0x80000;
  /** Keys are written in double quotes */
  public static final int QUOTED_KEYS_SERIALIZATION = 0x100000;
  /** A key with dots is first looked up as a whole */
  public static final int ALLOW_DOTS_IN_KEYS = 0x200000;

  /** Names of the flags, in bit order (bit 0 first). */
  public static final String FLAG_NAMES = "AutoReadPrev,AutoWritePrev,Add,ReadOnly,Force,AddRoot,CaseSensitive,"
      + "ExceptionOnNull,DisableEscapeSequences,OnlyDotIntoSubTables,CheckMalformed,SerializeTimeAsTColon,"
      + "IgnoreEmptyInserts,InlineTypeConversion,InlineResultsConversion,PermitNull,KeepJavaNumericType,"
      + "SerializeWithOriginalFlags,DisableConsistentHandlingOfWhiteSpace,OnlyJavaNumericSerialization,"
      + "QuotedKeysSerialization,AllowDotsInKeys";

  /** Names of the modes (kind of map): Hash, Synchronized Hash, Linked Hash, Synchronized Linked
   *  Hash, Tree and Synchronized Tree map. The index is the mode number. */
  public static final String MODE_NAMES = "HM,SHM,LHM,SLHM,TM,STM";
  /** Mode number of a linked (insertion ordered) hash map */
  public static final int MODE_LHM = 2;
  /** Mode number of a synchronized linked hash map */
  public static final int MODE_SLHM = 3;

  private static final String[] FLAG_LIST = FLAG_NAMES.split(",");
  private static final String[] MODE_LIST = MODE_NAMES.split(",");

  private static volatile int defaultMode = MODE_SLHM;
  private static volatile int defaultFlags = AUTO_READ_PREV;

  /** A function stored under a key: reads, writes and calls go through it. */
  public interface Function {
    /** Runs the function with the given arguments. */
    public Object exec(Object args);
    /** Sets the value behind the function. */
    public void set(Object value);
    /** Gets the value behind the function. */
    public Object get();
  }

  /**
   * Walks a snapshot of the entries of a table: <code>while (ti.getNext()) use(ti.key, ti.value);</code>
   * As a java.util.Iterator it gives the keys (next also sets key and value).
   */
  public static class Iterator implements java.util.Iterator<String> {
    /** The keys, in table order */
    public String[] keys;
    /** The values, parallel to keys */
    public Object[] values;
    /** Number of entries */
    public int size;
    /** Index of the current entry (-1 before the first getNext) */
    public int index = -1;
    /** Key of the current entry */
    public String key;
    /** Value of the current entry */
    public Object value;

    public Iterator(Table t) {
      synchronized (t.lock()) {
        size = t.map.size();
        keys = new String[size];
        values = new Object[size];
        int i = 0;
        for (Map.Entry<String,Object> e : t.map.entrySet()) {
          keys[i] = e.getKey();
          values[i] = e.getValue();
          i++;
        }
      }
    }

    /** Steps to the next entry, returns false when there is none. */
    public boolean getNext() {
      if (index + 1 >= size) {
        index = size;
        key = null;
        value = null;
        return false;
      }
      index++;
      key = keys[index];
      value = values[index];
      return true;
    }

    /** @return the key of the current entry */
    public String getKey() {
      return key;
    }

    /** @return the value of the current entry */
    public Object getValue() {
      return value;
    }

    /** @return true if getNext will find another entry */
    @Override
    public boolean hasNext() {
      return index + 1 < size;
    }

    /** Steps to the next entry. @return its key */
    @Override
    public String next() {
      if (!getNext()) throw new java.util.NoSuchElementException();
      return key;
    }
  }

  /** The entries */
  protected Map<String,Object> map;
  /** Mode number (see MODE_NAMES) */
  protected int mode;
  /** Flags (see FLAG_NAMES) */
  protected int flags;
  /** Object this table refers to (a Results table refers to its Midas context) */
  protected Object ref;
  /** Functions by name */
  protected Hashtable<String,Function> fht;
  /** The previous table in a chain of tables */
  protected Table prev;

  //========================================================================
  //  Constructors
  //========================================================================

  /** Creates an empty table with the default mode and flags. */
  public Table() {
    this(defaultMode, defaultFlags);
  }

  /** Creates an empty table of the given mode with the default flags. */
  public Table(int mode) {
    this(mode, defaultFlags);
  }

  /** Creates an empty table of the given mode and flags. */
  public Table(int mode, int flags) {
    this.mode = checkMode(mode);
    this.flags = flags & ~FORCE;
    this.map = newMap(this.mode);
  }

  /** Creates an empty table of the given mode and flags, given by name (e.g. "SLHM", "AutoReadPrev|CaseSensitive"). */
  public Table(String mode, String flags) {
    this(modeOf(mode), flagsOf(flags));
  }

  /** Creates a table from its text form. */
  public Table(String str) {
    this(str, defaultFlags);
  }

  /** Creates a table from its text form with the given flags. */
  public Table(String str, int flags) {
    this(defaultMode, flags);
    if (str != null) parse(str, 0, str.length());
  }

  /** Creates a table from a text file holding its text form. */
  public Table(TextFile tf) {
    this(tf, defaultFlags);
  }

  /** Creates a table from a text file holding its text form, with the given flags. */
  public Table(TextFile tf, int flags) {
    this(defaultMode, flags);
    fromTextFile(tf);
  }

  //========================================================================
  //  Modes and flags
  //========================================================================

  private static int checkMode(int mode) {
    if (mode < 0 || mode >= MODE_LIST.length) throw new MidasException("Table: invalid mode " + mode);
    return mode;
  }

  private static Map<String,Object> newMap(int mode) {
    switch (mode) {
      case 0: return new HashMap<String,Object>();
      case 1: return Collections.synchronizedMap(new HashMap<String,Object>());
      case 2: return new LinkedHashMap<String,Object>();
      case 4: return new TreeMap<String,Object>();
      case 5: return Collections.synchronizedMap(new TreeMap<String,Object>());
      default: return Collections.synchronizedMap(new LinkedHashMap<String,Object>());
    }
  }

  /** @return the object to synchronize compound operations on */
  private Object lock() {
    return map;
  }

  /** @return the mode number for a mode name or number given as text */
  private static int modeOf(String mode) {
    if (mode == null) return defaultMode;
    String s = mode.trim();
    for (int i = 0; i < MODE_LIST.length; i++) {
      if (MODE_LIST[i].equalsIgnoreCase(s)) return i;
    }
    if (StringUtil.isInteger(s)) return checkMode(Integer.parseInt(s));
    throw new MidasException("Table: invalid mode " + mode + " (one of " + MODE_NAMES + ")");
  }

  /** @return the name of a mode number */
  private static String modeName(int mode) {
    return MODE_LIST[checkMode(mode)];
  }

  /**
   * Returns the flag bits of flag names joined by '|', ',' or '+' (case does not matter). A number
   * is taken as the bits themselves.
   */
  private static int flagsOf(String flags) {
    if (flags == null) return 0;
    String s = flags.trim();
    if (s.length() == 0) return 0;
    if (StringUtil.isInteger(s)) return Integer.parseInt(s);
    if (s.startsWith("0x") || s.startsWith("0X")) return (int)Long.parseLong(s.substring(2), 16);
    int bits = 0;
    for (String name : s.split("[|,+]")) {
      name = name.trim();
      if (name.length() == 0) continue;
      int i = 0;
      while (i < FLAG_LIST.length && !FLAG_LIST[i].equalsIgnoreCase(name)) i++;
      if (i == FLAG_LIST.length) throw new MidasException("Table: invalid flag " + name + " (one of " + FLAG_NAMES + ")");
      bits |= (1 << i);
    }
    return bits;
  }

  /** @return the names of the set flag bits joined by '|' */
  private static String flagNames(int flags) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < FLAG_LIST.length; i++) {
      if ((flags & (1 << i)) != 0) {
        if (sb.length() > 0) sb.append('|');
        sb.append(FLAG_LIST[i]);
      }
    }
    return sb.toString();
  }

  /** Sets the mode used by new tables (name or number). */
  public static void setDefaultMode(String mode) { defaultMode = modeOf(mode); }
  /** @return the mode used by new tables */
  public static int getDefaultModeInt() { return defaultMode; }
  /** @return the name of the mode used by new tables */
  public static String getDefaultModeName() { return modeName(defaultMode); }
  /** Sets the flags used by new tables (names joined by '|'). */
  public static void setDefaultFlags(String flags) { defaultFlags = flagsOf(flags) & ~FORCE; }
  /** @return the flags used by new tables, as names joined by '|' */
  public static String getDefaultFlags() { return flagNames(defaultFlags); }
  /** @return the flags used by new tables */
  public static int getDefaultFlagsInt() { return defaultFlags; }

  /** Changes the mode of this table, keeping its entries (and their order where the new mode has one). */
  public void setMode(String mode) { setMode(modeOf(mode)); }

  /** Changes the mode of this table, keeping its entries. */
  private void setMode(int mode) {
    Map<String,Object> m = newMap(checkMode(mode));
    synchronized (lock()) {
      m.putAll(map);
    }
    this.map = m;
    this.mode = mode;
  }

  /** @return the mode name of this table */
  public String getModeName() { return modeName(mode); }
  /** Sets the flags of this table (names joined by '|'). */
  public void setFlags(String flags) { setFlags(flagsOf(flags)); }
  /** Sets the flags of this table. */
  public void setFlags(int flags) { this.flags = flags & ~FORCE; }
  /** @return the flags of this table as names joined by '|' */
  public String getFlags() { return flagNames(flags); }
  /** @return the flags of this table */
  public int getFlagsInt() { return flags; }

  private boolean has(int flag) { return (flags & flag) != 0; }

  //========================================================================
  //  Chain of tables
  //========================================================================

  /** Sets the previous table, read (and written) by the AutoReadPrev and AutoWritePrev flags. */
  public void setPrevious(Table t) {
    for (Table p = t; p != null; p = p.prev) {
      if (p == this) throw new MidasException("Table: previous table would make a loop");
    }
    this.prev = t;
  }

  /** @return the previous table, or null */
  public Table getPrevious() { return prev; }

  /** @return the first table of the chain of previous tables (this one when there is none) */
  public Table getRoot() {
    Table t = this;
    while (t.prev != null) t = t.prev;
    return t;
  }

  /** @return true if t is one of the previous tables of this one */
  private boolean isPrevious(Table t) {
    for (Table p = prev; p != null; p = p.prev) if (p == t) return true;
    return false;
  }

  //========================================================================
  //  Keys and paths
  //========================================================================

  /** @return the key as stored (upper case unless case sensitive), trimmed */
  protected String normKey(String key) {
    if (key == null) return null;
    String k = has(DISABLE_CONSISTENT_HANDLING_OF_WHITE_SPACE) ? key : key.trim();
    return has(CASE_SENSITIVE) ? k : k.toUpperCase();
  }

  /** @return index of the first path separator of a key, or -1 */
  private int splitIndex(String key) {
    int i = key.indexOf('.');
    if (i == 0) return -1;
    return i;
  }

  /**
   * Checks this table and its sub-tables for keys that hold a dot (such keys can not be reached
   * as a path). A table holding one gets the AllowDotsInKeys flag, so the key is read whole, and a
   * warning names the first such key.
   * @param name the name the table is known by (for the warning)
   * @return true if a key with a dot was found
   */
  public boolean hasDotsInKeys(String name) {
    String found = dottedKey(this, name);
    if (found != null) Shell.warning("Table " + found + " has a key with a dot; keys with dots are read whole");
    return found != null;
  }

  /** @return the path of the first key with a dot under t (marking the tables that hold one), or null */
  private static String dottedKey(Table t, String path) {
    String first = null;
    for (String k : t.getKeys()) {
      Object v = t.map.get(k);
      if (k.indexOf('.') >= 0) {
        t.flags |= ALLOW_DOTS_IN_KEYS;
        if (first == null) first = path + "." + k;
      }
      if (v instanceof Table && v != t) {
        String sub = dottedKey((Table)v, path + "." + k);
        if (first == null) first = sub;
      }
    }
    return first;
  }

  /** Splits a "T:NAME" key into its type and name when inline type conversion is on, else returns 0. */
  private char inlineType(String key) {
    if (!has(INLINE_TYPE_CONVERSION) || key.length() < 3 || key.charAt(1) != ':') return 0;
    char t = Character.toUpperCase(key.charAt(0));
    if (nxm.sys.inc.DataTypes.CONVERT_TYPE_LIST.indexOf(t) < 0 || t == ',') return 0;
    return t;
  }

  /** Looks a value up by key or path, with the chain of previous tables. */
  private Object lookup(String key, boolean useKeyObject) {
    if (key == null) return null;
    String k = normKey(key);
    Object v;
    boolean found;
    synchronized (lock()) {
      v = map.get(k);
      found = (v != null) || map.containsKey(k);
    }
    if (found) {
      // A previous table stored as value makes the key live in that table (see Global)
      if (v instanceof Table && v != this && isPrevious((Table)v)) return ((Table)v).lookup(key, useKeyObject);
      if (v instanceof Function) return ((Function)v).get();
      return v;
    }
    if (fht != null) {
      Function f = fht.get(k);
      if (f == null) f = fht.get(key);
      if (f != null) return f.get();
    }
    int i = splitIndex(k);
    if (i > 0) {
      String head = k.substring(0, i);
      String rest = key.trim().substring(i + 1);
      Object sub = lookup(head, useKeyObject);
      if (sub != null) return getFrom(sub, rest, useKeyObject);
      return null;
    }
    if (prev != null && has(AUTO_READ_PREV)) return prev.lookup(key, useKeyObject);
    return null;
  }

  /** Reads a path from a value that is not necessarily a table. */
  private static Object getFrom(Object sub, String rest, boolean useKeyObject) {
    if (sub instanceof Table) return ((Table)sub).lookup(rest, useKeyObject);
    if (sub instanceof Map) return ((Map<?,?>)sub).get(rest);
    if (sub instanceof nxm.sys.inc.Keyable) return ((nxm.sys.inc.Keyable)sub).getKey(rest);
    if (useKeyObject) return KeyObject.getKey(sub, rest);
    return null;
  }

  /**
   * Gets the value of a key or path, or null. A path reads through sub-tables, maps, Keyable
   * objects and other objects (by their keys, see KeyObject), e.g. "REG.PLOT.NAME".
   */
  @Override
  public Object get(Object key) {
    if (key == null) return null;
    String k = key.toString();
    char t = inlineType(k);
    Object v = (t != 0) ? lookup(k.substring(2), true) : lookup(k, true);
    if (v == null && has(EXCEPTION_ON_NULL) && !containsKey(k)) throw new MidasException("Table: key " + k + " not found");
    if (t != 0 && v != null) v = inlineConvert(v, t, ref);
    return v;
  }

  /** Converts a value to a type code of a "T:NAME" key: numbers to the boxed Java type of the code. */
  private static Object inlineConvert(Object v, char t, Object ref) {
    switch (t) {
      case 'D': return Convert.o2d(v, ref);
      case 'F': return Convert.o2f(v, ref);
      case 'X': return Convert.o2x(v, ref);
      case 'L': return Convert.o2l(v, ref);
      case 'I': return Convert.o2i(v, ref);
      case 'B': return Convert.o2b(v, ref);
      case 'Z': return Convert.o2z(v, ref);
      default: return Convert.o2o(v, t, ref);
    }
  }

  /** Gets the value of a key or path, or null. */
  public Object get(String key) {
    return get((Object)key);
  }

  /** Gets the value of a key or path (as get, without inline type conversion). */
  public Object getx(String key) {
    Object v = lookup(key, true);
    if (v == null && has(EXCEPTION_ON_NULL)) throw new MidasException("Table: key " + key + " not found");
    return v;
  }

  @Override
  public Object getKey(String key) {
    if (key.equals("getPrev")) return prev;	// the Query entry of the previous table
    return get(key);
  }

  @Override
  public Object getO(String key) {
    return get(key);
  }

  @Override
  public Object getO(String key, Object def) {
    Object v = get(key);
    return (v == null) ? def : v;
  }

  /** @return the value as text (whole numbers without a fraction, as Convert.o2s), or def */
  @Override
  public String getS(String key, String def) {
    Object v = get(key);
    return (v == null) ? def : Convert.o2s(v);
  }

  /** @return the value as a string, or null */
  public String getString(String key) {
    return getS(key, null);
  }

  /** @return the value as a table (converted from its text form where needed), or null */
  public Table getTable(String key) {
    return getTable(key, null);
  }

  /** @return the value as a table (converted from its text form where needed), or def */
  public Table getTable(String key, Table def) {
    Object v = get(key);
    if (v == null) return def;
    return Convert.o2t(v, ref);
  }

  /** @return the value as a Data buffer, or null */
  public Data getData(String key) {
    Object v = get(key);
    if (v == null) return null;
    return Convert.o2data(v);
  }

  @Override
  public boolean containsKey(Object key) {
    if (key == null) return false;
    String k = key.toString();
    if (inlineType(k) != 0) k = k.substring(2);
    String nk = normKey(k);
    if (map.containsKey(nk)) return true;
    if (fht != null && fht.containsKey(nk)) return true;
    int i = splitIndex(nk);
    if (i > 0) {
      Object sub = lookup(nk.substring(0, i), false);
      String rest = k.trim().substring(i + 1);
      if (sub instanceof Table) return ((Table)sub).containsKey(rest);
      if (sub instanceof Map) return ((Map<?,?>)sub).containsKey(rest);
      if (sub != null) return getFrom(sub, rest, false) != null;
      return false;
    }
    if (prev != null && has(AUTO_READ_PREV)) return prev.containsKey(k);
    return false;
  }

  /** @return true if the key or path is in the table */
  public boolean containsKey(String key) {
    return containsKey((Object)key);
  }

  @Override
  public boolean containsValue(Object value) {
    synchronized (lock()) {
      return map.containsValue(value);
    }
  }

  //========================================================================
  //  Writing
  //========================================================================

  @Override
  public Object put(String key, Object value) {
    return put(key, value, 0);
  }

  /**
   * Puts a value under a key or path. The op flags are added to the table flags for this call
   * (e.g. FORCE to write a read-only table).
   */
  public Object put(String key, Object value, int op) {
    return put(key, value, op, null);
  }

  /** Puts a value with op flags (see {@link #put(String, Object, int)}) for a caller (see {@link #put(String, Object, Args)}). */
  public Object put(String key, Object value, int op, Object caller) {
    if (key == null) throw new MidasException("Table: null key");
    int fl = flags | op;
    if ((fl & READ_ONLY) != 0 && (fl & FORCE) == 0) throw new MidasException("Table: can not put " + key + " into a read-only table");
    char t = inlineType(key);
    if (t != 0) {
      key = key.substring(2);
      if (value != null) value = inlineConvert(value, t, (caller != null) ? caller : ref);
    }
    String k = normKey(key);
    if (k.length() == 0) {
      if ((fl & IGNORE_EMPTY_INSERTS) != 0) return null;
      throw new MidasException("Table: empty key");
    }
    if (fht != null) {
      Function f = fht.get(k);
      if (f != null) { f.set(value); return null; }
    }
    Object old;
    synchronized (lock()) {
      old = map.get(k);
      boolean here = old != null || map.containsKey(k);
      if (old instanceof Function) { ((Function)old).set(value); return null; }
      if (old instanceof Table && old != value && old != this && isPrevious((Table)old)) {
        return ((Table)old).put(key, value, op, caller);
      }
      // A key linked to this table itself (GLOBAL at the root) already lives here
      if (value == this) return old;
      if (!here && !((fl & ALLOW_DOTS_IN_KEYS) != 0)) {
        int i = splitIndex(k);
        if (i > 0) {
          String head = k.substring(0, i);
          String rest = key.trim().substring(i + 1);
          Object sub = lookup(head, false);
          if (sub == null) {
            Table nt = new Table(mode, flags & ~(READ_ONLY));
            nt.ref = ref;
            putLocal(head, nt, fl);
            sub = nt;
          }
          return putInto(sub, rest, value, op);
        }
      }
      if (!here && prev != null) {
        if ((fl & AUTO_WRITE_PREV) != 0 && prev.containsKey(key)) return prev.put(key, value, op);
        if ((fl & ADD_ROOT) != 0) return getRoot().put(key, value, op);
      }
      return putLocal(k, value, fl);
    }
  }

  /**
   * Puts a value under a key or path for the arguments of a command, which are the context of
   * inline type conversions ("T:NAME" keys).
   */
  public Object put(String key, Object value, Args args) {
    return put(key, value, 0, args);
  }


  private Object putLocal(String k, Object value, int fl) {
    if (value == null && (fl & PERMIT_NULL) == 0) return map.remove(k);
    return map.put(k, value);
  }

  private static Object putInto(Object sub, String rest, Object value, int op) {
    if (sub instanceof Table) return ((Table)sub).put(rest, value, op);
    if (sub instanceof nxm.sys.inc.Keyable) return ((nxm.sys.inc.Keyable)sub).setKey(rest, value);
    if (sub instanceof Map) {
      @SuppressWarnings("unchecked")
      Map<String,Object> m = (Map<String,Object>)sub;
      return m.put(rest, value);
    }
    KeyObject.setKey(sub, rest, value);
    return null;
  }

  /** Puts a value under a key or path, writing into objects by their keys where needed. */
  public Object putx(String key, Object value) {
    return put(key, value, 0);
  }

  @Override
  public Object setKey(String key, Object value) {
    return put(key, value);
  }

  /** Puts a value only if the key is not in the table yet. @return true if it was put */
  public boolean addIfNotPresent(String key, Object value) {
    synchronized (lock()) {
      if (containsKey(key)) return false;
      put(key, value);
      return true;
    }
  }

  /** Puts the entries of another table that are not in this one yet. */
  public void addIfNotPresent(Table t) {
    if (t == null) return;
    Iterator ti = t.iterator();
    while (ti.getNext()) addIfNotPresent(ti.key, ti.value);
  }

  @Override
  public void putAll(Map<? extends String,? extends Object> m) {
    for (Map.Entry<? extends String,? extends Object> e : m.entrySet()) put(e.getKey(), e.getValue());
  }

  @Override
  public Object remove(Object key) {
    return remove(key == null ? null : key.toString(), 0);
  }

  /** Removes a key or path. */
  public Object remove(String key) {
    return remove(key, 0);
  }

  /** Removes a key or path; the op flags are added to the table flags for this call. */
  public Object remove(String key, int op) {
    if (key == null) return null;
    int fl = flags | op;
    if ((fl & READ_ONLY) != 0 && (fl & FORCE) == 0) throw new MidasException("Table: can not remove " + key + " from a read-only table");
    String k = normKey(key);
    synchronized (lock()) {
      if (map.containsKey(k)) return map.remove(k);
    }
    int i = splitIndex(k);
    if (i > 0) {
      Object sub = lookup(k.substring(0, i), false);
      String rest = key.trim().substring(i + 1);
      if (sub instanceof Table) return ((Table)sub).remove(rest, op);
      if (sub instanceof Map) return ((Map<?,?>)sub).remove(rest);
    }
    return null;
  }

  @Override
  public void clear() {
    clear(0);
  }

  /** Removes all entries; the op flags are added to the table flags for this call. */
  public void clear(int op) {
    int fl = flags | op;
    if ((fl & READ_ONLY) != 0 && (fl & FORCE) == 0) throw new MidasException("Table: can not clear a read-only table");
    map.clear();
  }

  /** @return copies of the entries, in order (call with the lock held) */
  private List<Map.Entry<String,Object>> snapshot() {
    List<Map.Entry<String,Object>> entries = new ArrayList<Map.Entry<String,Object>>(map.size());
    for (Map.Entry<String,Object> e : map.entrySet()) entries.add(new java.util.AbstractMap.SimpleEntry<String,Object>(e));
    return entries;
  }

  /** Renames the keys matching a regular expression (String.replaceAll rules), keeping the order. */
  public void modifyKeys(String regex, String replacement) {
    synchronized (lock()) {
      List<Map.Entry<String,Object>> entries = snapshot();
      Map<String,Object> m = newMap(mode);
      for (Map.Entry<String,Object> e : entries) m.put(normKey(e.getKey().replaceAll(regex, replacement)), e.getValue());
      map.clear();
      map.putAll(m);
    }
  }

  /** Sorts the entries by key (ascending, or descending when reverse). A tree mode table stays in key order. */
  public void sortByKey(boolean reverse) {
    synchronized (lock()) {
      List<Map.Entry<String,Object>> entries = snapshot();
      Comparator<Map.Entry<String,Object>> c = Map.Entry.comparingByKey();
      entries.sort(reverse ? c.reversed() : c);
      map.clear();
      for (Map.Entry<String,Object> e : entries) map.put(e.getKey(), e.getValue());
    }
  }

  /** Adds the entries of another table to this one (values of t win). */
  public void merge(Table t) {
    if (t == null) return;
    Iterator ti = t.iterator();
    while (ti.getNext()) put(ti.key, ti.value);
  }

  /**
   * Returns a new table holding the entries of t1 and t2, values of t2 winning. When recurse is set,
   * sub-tables present in both are merged the same way instead of replaced.
   */
  public static Table merge(Table t1, Table t2, boolean recurse) {
    Table out = (t1 != null) ? t1.copy() : new Table();
    if (t2 == null) return out;
    Iterator ti = t2.iterator();
    while (ti.getNext()) {
      Object v = ti.value;
      Object old = out.map.get(out.normKey(ti.key));
      if (recurse && v instanceof Table && old instanceof Table) {
        out.putLocal(out.normKey(ti.key), merge((Table)old, (Table)v, true), out.flags | FORCE);
      } else {
        out.putLocal(out.normKey(ti.key), (v instanceof Table) ? ((Table)v).copy() : v, out.flags | FORCE);
      }
    }
    return out;
  }

  //========================================================================
  //  Map views and sizes
  //========================================================================

  @Override
  public int size() { return map.size(); }
  @Override
  public int getSize() { return map.size(); }
  @Override
  public boolean isEmpty() { return map.isEmpty(); }
  @Override
  public Set<String> keySet() { return map.keySet(); }
  @Override
  public Collection<Object> values() { return map.values(); }
  @Override
  public Set<Map.Entry<String,Object>> entrySet() { return map.entrySet(); }

  @Override
  public String[] getKeys() {
    synchronized (lock()) {
      return map.keySet().toArray(new String[0]);
    }
  }

  /** @return the values as strings, in key order */
  public String[] getValuesS() {
    synchronized (lock()) {
      String[] s = new String[map.size()];
      int i = 0;
      for (Object v : map.values()) s[i++] = Convert.o2s(v);
      return s;
    }
  }

  /** @return an iterator over a snapshot of the entries */
  public Iterator iterator() {
    return new Iterator(this);
  }

  /** @return a deep copy (sub-tables are copied, other values shared) */
  public Table copy() {
    Table t = new Table(mode, flags);
    t.ref = (ref == this) ? t : ref;
    t.prev = prev;
    synchronized (lock()) {
      for (Map.Entry<String,Object> e : map.entrySet()) {
        Object v = e.getValue();
        t.map.put(e.getKey(), (v instanceof Table && v != this && !isPrevious((Table)v)) ? ((Table)v).copy() : v);
      }
    }
    return t;
  }

  //========================================================================
  //  Text form
  //========================================================================

  /** Parses the text form of a table held in bytes [start,end) into this table. */
  public void fromBytes(byte[] buf, int start, int end) {
    String s = new String(buf, start, end - start, java.nio.charset.StandardCharsets.UTF_8);
    parse(s, 0, s.length());
  }

  /** Adds the entries of table text (with or without braces) to this table. */
  public void append(String str) {
    if (str != null) parse(str, 0, str.length());
  }

  /** Parses the text form of a table held in bytes into this table. */
  public void fromBytes(byte[] buf) {
    fromBytes(buf, 0, buf.length);
  }

  /** @return the text form of this table as bytes */
  public byte[] toBytes() {
    return toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }

  /** Reads the text form of a table from a text file into this table. */
  public void fromTextFile(TextFile tf) {
    boolean wasOpen = tf.isOpen;
    if (!wasOpen && !tf.open(BaseFile.INPUT)) throw new MidasException("Table: can not open " + tf);
    String[] lines = tf.readAllLines();
    if (!wasOpen) tf.close();
    fromLines(lines);
  }

  /** Parses lines of text (comments starting with '!', '#' or '//' are skipped). */
  void fromLines(String[] lines) {
    StringBuilder sb = new StringBuilder();
    for (String line : lines) {
      String s = stripComment(line);
      if (s.trim().length() == 0) continue;
      sb.append(s).append('\n');
    }
    String s = sb.toString();
    parse(s, 0, s.length());
  }

  private static String stripComment(String line) {
    String t = line.trim();
    if (t.startsWith("!") || t.startsWith("#") || t.startsWith("//")) return "";
    return line;
  }

  /** Writes the text form of this table to a text file, one entry per line. */
  public void toTextFile(TextFile tf) {
    boolean wasOpen = tf.isOpen;
    if (!wasOpen && !tf.open(BaseFile.OUTPUT)) throw new MidasException("Table: can not open " + tf);
    for (String line : toLines(0)) tf.writeln(line);
    if (!wasOpen) tf.close();
  }

  private List<String> toLines(int indent) {
    List<String> lines = new ArrayList<String>();
    String pad = StringUtil.padRight("", indent);
    lines.add(pad + "{");
    Iterator ti = iterator();
    while (ti.getNext()) {
      String k = keyText(ti.key);
      if (ti.value instanceof Table && ti.value != this) {
        List<String> sub = ((Table)ti.value).toLines(indent + 2);
        lines.add(pad + "  " + k + "=" + sub.get(0).trim());
        lines.addAll(sub.subList(1, sub.size()));
        lines.set(lines.size() - 1, lines.get(lines.size() - 1) + (ti.index + 1 < ti.size ? "," : ""));
      } else {
        lines.add(pad + "  " + k + "=" + valueText(ti.value, false) + (ti.index + 1 < ti.size ? "," : ""));
      }
    }
    lines.add(pad + "}");
    return lines;
  }

  /**
   * Parses table text (with or without the outer braces) from str[start,end) into this table.
   * Entries are separated by ',' or new lines (or '&amp;' when there are no braces, as in a URL query).
   */
  protected void parse(String str, int start, int end) {
    String s = str.substring(start, end).trim();
    boolean braces = s.startsWith("{");
    if (braces) {
      int close = matchClose(s, 0);
      if (close < 0) {
        if (has(CHECK_MALFORMED)) throw new MidasException("Table: missing '}' in " + str);
        s = s.substring(1);
      } else {
        if (close != s.length() - 1 && has(CHECK_MALFORMED) && s.substring(close + 1).trim().length() > 0) {
          throw new MidasException("Table: text after '}' in " + str);
        }
        s = s.substring(1, close);
      }
    }
    if (s.startsWith("FLAGS:") || s.startsWith("flags:")) {
      // Written with SerializeWithOriginalFlags: {FLAGS:n;...}
      int semi = s.indexOf(';');
      if (semi > 0) {
        flags = flagsOf(s.substring(6, semi)) & ~FORCE;
        s = s.substring(semi + 1);
      }
    }
    for (String entry : splitTop(s, braces ? ",\n\r" : ",\n\r&")) {
      String e = entry.trim();
      if (e.length() == 0) continue;
      int eq = indexTop(e, '=');
      if (eq == 0 || (eq < 0 && has(CHECK_MALFORMED))) throw new MidasException("Table: malformed entry '" + e + "' in " + str);
      if (eq < 0) {
        // a key without a value (as in {A,B}) is kept with an empty value
        put(e, "", FORCE);
        continue;
      }
      String key = e.substring(0, eq).trim();
      if (key.length() > 1 && key.charAt(0) == '"' && key.charAt(key.length() - 1) == '"') key = unquote(key);
      String vtext = has(DISABLE_CONSISTENT_HANDLING_OF_WHITE_SPACE) ? entry.substring(entry.indexOf('=') + 1) : e.substring(eq + 1).trim();
      Object value = parseValue(vtext);
      if (has(ALLOW_DOTS_IN_KEYS)) putLocal(normKey(key), value, flags | FORCE);
      else put(key, value, FORCE);
    }
  }

  /** Converts the text of one value. */
  protected Object parseValue(String v) {
    String t = v.trim();
    if (t.startsWith("{") && matchClose(t, 0) == t.length() - 1) {
      Table sub = new Table(mode, flags);
      sub.ref = ref;
      sub.parse(t, 0, t.length());
      return sub;
    }
    if (t.length() >= 2 && t.charAt(0) == '"' && t.charAt(t.length() - 1) == '"' && closingQuote(t, 0) == t.length() - 1) {
      return unquote(t);
    }
    if (t.length() > 2 && (t.startsWith("T:") || t.startsWith("t:"))) {
      try {
        return Time.toTime(t.substring(2));
      } catch (RuntimeException e) {
        return v;
      }
    }
    if (t.length() > 0 && isNumber(t)) {
      if (has(KEEP_JAVA_NUMERIC_TYPE) && StringUtil.isInteger(t)) {
        long l = Long.parseLong(t.startsWith("+") ? t.substring(1) : t);
        if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) return (int)l;
        return l;
      }
      return Double.valueOf(t);
    }
    if (has(INLINE_RESULTS_CONVERSION) && t.length() > 1 && t.charAt(0) == '^' && prev != null) {
      Object r = prev.get(t.substring(1));
      if (r != null) return r;
    }
    return has(DISABLE_CONSISTENT_HANDLING_OF_WHITE_SPACE) ? v : t;
  }

  private static boolean isNumber(String t) {
    char c = t.charAt(0);
    if (!((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.')) return false;
    char last = t.charAt(t.length() - 1);
    if (!((last >= '0' && last <= '9') || last == '.')) return false;
    try {
      Double.parseDouble(t);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /** @return index of the '}' closing the '{' at index i (quotes and nesting respected), or -1 */
  private static int matchClose(String s, int i) {
    int depth = 0;
    for (int j = i; j < s.length(); j++) {
      char c = s.charAt(j);
      if (c == '"') {
        j = closingQuote(s, j);
        if (j < 0) return -1;
      } else if (c == '{') {
        depth++;
      } else if (c == '}') {
        if (--depth == 0) return j;
      }
    }
    return -1;
  }

  /** @return index of the quote closing the one at i (backslash escapes skipped), or -1 */
  private static int closingQuote(String s, int i) {
    for (int j = i + 1; j < s.length(); j++) {
      char c = s.charAt(j);
      if (c == '\\') j++;
      else if (c == '"') return j;
    }
    return -1;
  }

  /** @return the index of the first c outside quotes and brackets, or -1 */
  private static int indexTop(String s, char c) {
    int depth = 0;
    for (int j = 0; j < s.length(); j++) {
      char x = s.charAt(j);
      if (x == '"') {
        int q = closingQuote(s, j);
        if (q < 0) return -1;
        j = q;
      } else if (x == '{' || x == '(' || x == '[') {
        depth++;
      } else if (x == '}' || x == ')' || x == ']') {
        if (depth > 0) depth--;
      } else if (x == c && depth == 0) {
        return j;
      }
    }
    return -1;
  }

  /** Splits s at the given separators found outside quotes and brackets. */
  private static List<String> splitTop(String s, String seps) {
    List<String> out = new ArrayList<String>();
    int depth = 0;
    int from = 0;
    for (int j = 0; j < s.length(); j++) {
      char x = s.charAt(j);
      if (x == '"') {
        int q = closingQuote(s, j);
        if (q < 0) break;
        j = q;
      } else if (x == '{' || x == '(' || x == '[') {
        depth++;
      } else if (x == '}' || x == ')' || x == ']') {
        if (depth > 0) depth--;
      } else if (depth == 0 && seps.indexOf(x) >= 0) {
        out.add(s.substring(from, j));
        from = j + 1;
      }
    }
    out.add(s.substring(from));
    return out;
  }

  /** Removes the quotes around a string and resolves its escape sequences. */
  private String unquote(String q) {
    String s = q.substring(1, q.length() - 1);
    if (has(DISABLE_ESCAPE_SEQUENCES) || s.indexOf('\\') < 0) return s;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\\' || i + 1 == s.length()) { sb.append(c); continue; }
      char n = s.charAt(++i);
      switch (n) {
        case 'n': sb.append('\n'); break;
        case 't': sb.append('\t'); break;
        case 'r': sb.append('\r'); break;
        case 'b': sb.append('\b'); break;
        case 'f': sb.append('\f'); break;
        case 'u':
          if (i + 4 < s.length()) {
            try {
              sb.append((char)Integer.parseInt(s.substring(i + 1, i + 5), 16));
              i += 4;
              break;
            } catch (NumberFormatException e) {
              // not an escape: keep as written
            }
          }
          sb.append('\\').append(n);
          break;
        default: sb.append(n); break;
      }
    }
    return sb.toString();
  }

  /** Quotes a string, escaping quotes, backslashes and control characters. */
  private static String quote(String s) {
    StringBuilder sb = new StringBuilder(s.length() + 2);
    sb.append('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\t': sb.append("\\t"); break;
        case '\r': sb.append("\\r"); break;
        default: sb.append(c);
      }
    }
    return sb.append('"').toString();
  }

  /** @return true if a string must be quoted to read back as one value (text that looks like a number reads back as a number) */
  private static boolean needsQuotes(String s) {
    if (s.length() == 0) return false;
    if (Character.isWhitespace(s.charAt(0)) || Character.isWhitespace(s.charAt(s.length() - 1))) return true;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == ',' || c == '=' || c == '{' || c == '}' || c == '"' || c == '\n' || c == '\r' || c == '&'
          || c == '(' || c == ')' || c == '[' || c == ']' || c == '\\' || c == '\t') return true;
    }
    return s.startsWith("T:") || s.startsWith("t:") || s.startsWith("^");
  }

  private String keyText(String k) {
    if (has(QUOTED_KEYS_SERIALIZATION) || needsQuotes(k)) return quote(k);
    return k;
  }

  /** @return the text form of one value */
  private String valueText(Object v, boolean quoteAll) {
    if (v == null) return "";
    if (v instanceof Table) return (v == this) ? "{...}" : ((Table)v).toText(quoteAll);
    if (v instanceof Double || v instanceof Float) {
      double d = ((Number)v).doubleValue();
      if (!has(ONLY_JAVA_NUMERIC_SERIALIZATION) && d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long)d);
      return v.toString();
    }
    if (v instanceof Number) return v.toString();
    if (v instanceof Time) {
      String s = v.toString();
      return has(SERIALIZE_TIME_AS_TCOLON) ? "T:" + s : (needsQuotes(s) ? quote(s) : s);
    }
    String s = v.toString();
    if (quoteAll && !(v instanceof Boolean)) return quote(s);
    return needsQuotes(s) ? quote(s) : s;
  }

  private String toText(boolean quoteAll) {
    StringBuilder sb = new StringBuilder();
    sb.append('{');
    if (has(SERIALIZE_WITH_ORIGINAL_FLAGS)) sb.append("FLAGS:").append(flags).append(';');
    Iterator ti = iterator();
    while (ti.getNext()) {
      if (ti.index > 0) sb.append(',');
      sb.append(keyText(ti.key)).append('=').append(valueText(ti.value, quoteAll));
    }
    return sb.append('}').toString();
  }

  /** @return the text form, as <code>{KEY=VALUE,...}</code> */
  @Override
  public String toString() {
    return toText(false);
  }

  /** @return the text form with every string value quoted (escape sequences used inside) */
  public String getEscapedString() {
    return toText(true);
  }

  /** Prints the entries, one per line, to standard out. */
  public void dump() {
    dump(System.out);
  }

  /** Prints the entries, one per line, to a stream. */
  public void dump(PrintStream ps) {
    for (String line : toLines(0)) ps.println(line);
  }

  //========================================================================
  //  Other file forms
  //========================================================================

  /**
   * Loads a table from a resource or file of table text named like "nxm.sys.dat.name.tbl" (a class
   * path resource) or a file name, read through a TextFile of the command.
   */
  public static Table fromTableFile(Object ref, String name) {
    TextFile tf = new TextFile(ref, name);
    Table t = new Table();
    t.fromTextFile(tf);
    return t;
  }

  /**
   * Reads a table from the lines of a table file in the Opal layout: one <code>KEY = VALUE</code>
   * per line, where a line <code>KEY = {</code> opens a sub-table closed by a line <code>}</code>.
   * Keys are upper-cased unless keepCase.
   */
  public static Table fromOpalFile(String[] lines, boolean keepCase) {
    int fl = keepCase ? (defaultFlags | CASE_SENSITIVE) : (defaultFlags & ~CASE_SENSITIVE);
    Table t = new Table(defaultMode, fl);
    t.fromLines(lines);
    return t;
  }

  /** Reads a table from a file in the Opal layout (see {@link #fromOpalFile(String[], boolean)}). */
  public static Table fromOpalFile(Object ref, FileName fn, boolean keepCase) {
    TextFile tf = new TextFile(ref, fn);
    if (!tf.open(BaseFile.INPUT)) throw new MidasException("Table: can not open " + fn);
    String[] lines = tf.readAllLines();
    tf.close();
    return fromOpalFile(lines, keepCase);
  }

  /**
   * Reads a configuration file of sections: a line <code>[NAME]</code> starts the sub-table NAME,
   * lines <code>key=value</code> (or <code>key: value</code>) add to the current section (to the
   * top table before the first section); values are read as in the table text (numbers, quoted text). Lines starting with '#' or ';' are comments. When a section
   * name repeats, its entries are merged into the earlier one if merge is set, else the later
   * section replaces it. Keys keep their case if cs.
   */
  public static Table fromConfigFile(String[] lines, boolean cs, boolean merge) {
    int fl = cs ? (defaultFlags | CASE_SENSITIVE) : (defaultFlags & ~CASE_SENSITIVE);
    Table top = new Table(MODE_LHM, fl | ALLOW_DOTS_IN_KEYS);
    Table cur = top;
    for (String raw : lines) {
      String line = raw.trim();
      if (line.length() == 0 || line.startsWith("#") || line.startsWith(";")) continue;
      if (line.startsWith("[") && line.endsWith("]")) {
        String name = line.substring(1, line.length() - 1).trim();
        Table old = (Table)(top.map.get(top.normKey(name)) instanceof Table ? top.map.get(top.normKey(name)) : null);
        if (old != null && merge) {
          cur = old;
        } else {
          cur = new Table(MODE_LHM, fl | ALLOW_DOTS_IN_KEYS);
          top.putLocal(top.normKey(name), cur, fl);
        }
        continue;
      }
      int eq = line.indexOf('=');
      int colon = line.indexOf(':');
      int i = (eq < 0) ? colon : (colon < 0 ? eq : Math.min(eq, colon));
      if (i <= 0) {
        if ((fl & CHECK_MALFORMED) != 0) throw new MidasException("Table: malformed config line " + raw);
        continue;
      }
      String key = line.substring(0, i).trim();
      String val = line.substring(i + 1).trim();
      cur.putLocal(cur.normKey(key), cur.parseValue(val), fl);
    }
    return top;
  }

  /** @return the lines of a configuration file holding this table (see {@link #fromConfigFile}) */
  public String[] toConfigFile() {
    List<String> out = new ArrayList<String>();
    List<String> sections = new ArrayList<String>();
    Iterator ti = iterator();
    while (ti.getNext()) {
      if (ti.value instanceof Table) sections.add(ti.key);
      else out.add(ti.key + "=" + configValue(ti.value));
    }
    for (String name : sections) {
      if (out.size() > 0) out.add("");
      out.add("[" + name + "]");
      Iterator si = ((Table)map.get(name)).iterator();
      while (si.getNext()) out.add(si.key + "=" + configValue(si.value));
    }
    return out.toArray(new String[out.size()]);
  }

  private String configValue(Object v) {
    if (v == null) return "";
    String s = valueText(v, false);
    return (v instanceof String && s.startsWith("\"")) ? (String)v : s;
  }
}
