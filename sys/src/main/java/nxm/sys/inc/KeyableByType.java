package nxm.sys.inc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Time;

/**
 * Typed getters built on getO. Every getter returns its default only when the value is null; any
 * other value goes through the matching Convert call.
 */
public interface KeyableByType extends Keyable{
  //Primitive datatype support

  /** @return The value for key, or zero if not set. */
  default byte getB(final String key){
    return getB(key, (byte)0);
  }

  /** @return The value for key, or default if not set. */
  default byte getB(final String key, final byte def){
    final Object obj = getO(key);
    if(obj == null)
      return def;
    return Convert.o2b(obj);
  }

  /**
   * The boxed default may be null, which lets callers tell an unset key from a zero value.
   */
  @InternalUseOnly default Byte getB(final String key, final Byte def){
    final Object obj = getO(key);
    if(obj == null)
      return def;
    return Convert.o2b(obj);
  }

  /** @return The value for key, or zero if not set. */
  default short getI(final String key){
    return getI(key, (short)0);
  }

  /** @return The value for key, or default if not set. */
  default short getI(final String key, final short def){
    final Object obj = getO(key);
    if(obj == null)
      return def;
    return Convert.o2i(obj);
  }

  @InternalUseOnly default Short getI(final String key, final Short def){
    final Object obj = getO(key);
    if(obj == null)
      return def;
    return Convert.o2i(obj);
  }

  /** @return The value for key, or zero if not set. */
  default int getL(final String key){
    return getL(key, 0);
  }

  /** @return The value for key, or default if not set. */
  default int getL(final String key, final int def){
    final Object obj = getO(key);
    if(obj == null)
      return def;
    return Convert.o2l(obj);
  }

  @InternalUseOnly default Integer getL(final String key, final Integer def){
    final Object obj = getO(key);
    if(obj == null)
      return def;
    return Convert.o2l(obj);
  }

  /** @return The value for key, or zero if not set. */
  default long getX(final String key){
    return getX(key, 0L);
  }

  /** @return The value for key, or default if not set. */
  default long getX(final String key, final long def){
    final Object obj = getO(key);
    if(obj == null)
      return def;
    return Convert.o2x(obj);
  }

  @InternalUseOnly default Long getX(final String key, final Long def){
    final Object obj = getO(key);
    if(obj == null)
      return def;
    return Convert.o2x(obj);
  }

  /** @return The value for key, or zero if not set. */
  default float getF(final String key){
    return getF(key, 0);
  }

  /** @return The value for key, or default if not set. */
  default float getF(final String key, final float def){
    final Object obj = getO(key);
    if(obj == null)
      return def;
    return Convert.o2f(obj);
  }

  @InternalUseOnly default Float getF(final String key, final Float def){
    final Object obj = getO(key);
    if(obj == null)
      return def;
    return Convert.o2f(obj);
  }

  /** @return The value for key, or zero if not set. */
  default double getD(final String key){
    return getD(key, 0.0);
  }

  /** @return The value for key, or default if not set. */
  default double getD(final String key, final double def){
    final Object obj = getO(key);
    if(obj == null)
      return def;
    return Convert.o2d(obj);
  }

  @InternalUseOnly default Double getD(final String key, final Double def){
    final Object obj = getO(key);
    if(obj == null)
      return def;
    return Convert.o2d(obj);
  }

  /**
   * The default here is an Integer zero, so the declared type of the result depends on whether the
   * key was set.
   */
  @InternalUseOnly default Number getN(final String key){
    return getN(key, 0);
  }

  @InternalUseOnly default Number getN(final String key, final Number def){
    final Object obj = getO(key);
    return obj == null ? def : Convert.o2n(obj);
  }

  /** @return The value for key, or null if not set. */
  default String getS(final String key){
    return getS(key, null);
  }

  /** @return The value for key as a string, or default if not set. */
  default String getS(final String key, final String def){
    final Object obj = getO(key);
    // Any non-null value is turned into text with toString, so non-String values are never
    // rejected.
    return obj == null ? def : obj.toString();
  }

  /** @return The value for key as a boolean, as evaluated by {@link #getState(String, boolean)}. */
  @InternalUseOnly default boolean getZ(final String key){
    return getState(key, false);
  }

  /** @return The value for key as a boolean, as evaluated by {@link #getState(String, boolean)}. */
  @InternalUseOnly default boolean getZ(final String key, final boolean def){
    return getState(key, def);
  }

  @InternalUseOnly default Boolean getZ(final String key, final Boolean def){
    return getState(key, def);
  }

  /**
   * Return the boolean state identified by a key. Strings recognized by {@link StringUtil#isTrue} or
   * {@link StringUtil#isFalse} are interpreted accordingly. For all other values, it will evaluate as a decimal,
   * and any value greater than 0 will be true, and anything else false.
   *
   * @return boolean state, or false if key doesn't map to anything.
   */
  default boolean getState(final String key){
    return getState(key, false);
  }

  /** @return boolean state, or def if key doesn't map to anything. */
  default boolean getState(final String key, final boolean def){
    // The value is read as text first. Only when it is neither a known true word nor a known false
    // word is it parsed again as a number.
    final String state = getS(key, null);
    if(state == null) // Key not found. Return default
      return def;
    if(StringUtil.isTrue(state)) // Is state recognizable? Return its value
      return true;
    if(StringUtil.isFalse(state))
      return false;
    // Text that is not numeric depends on how Convert.o2d handles it. A value of 0.5 counts as
    // true, while 0 and negative numbers count as false.
    return getD(key) > 0; // Neither recognized? Return >0 as boolean.
  }

  /**
   * Unlike the primitive overload, Boolean and Number values are tested directly, and empty text
   * falls back to def instead of being converted.
   */
  default Boolean getState(final String key, final Boolean def){
    // A null def is returned as is for a missing key, so this can return null.
    final Object obj = getO(key);
    if(obj == null)
      return def;
    if(obj instanceof Boolean)
      return (Boolean)obj;
    if(obj instanceof Number)
      return ((Number)obj).doubleValue() > 0;
    // Neither Boolean nor Number = assume obj.toString() is intended to be evaluated as a boolean
    final String state = obj.toString();
    if(StringUtil.isEmpty(state)) // Empty value. Return default
      return def;
    if(StringUtil.isTrue(state)) // Is state recognizable? Return its value
      return true;
    if(StringUtil.isFalse(state))
      return false;
    final double dblValue = Boolean.TRUE.equals(def) ? getD(key, 1) : getD(key, 0);
    return dblValue > 0; // Neither recognized? Return >0 as boolean.
  }

  /**
   * Returns the opposite of {@link #getState(String)} for a key.
   * @see {@link #getState(String)}
   */
  default boolean getNoState(final String key){
    return getNoState(key, false);
  }

  /**
   * Returns the opposite of {@link #getState(String, boolean)} for a key.
   * @see {@link #getState(String)}
   */
  default boolean getNoState(final String key, final boolean def){
    // The default is inverted before the call so that a missing key still yields def. For
    // def=false, getState(key,true) gives true, and negating it gives false.
    return !getState(key, !def);
  }

  /** @return The value for key, or null if not set. Default implement is {@code getO(key, null)} */
  default Object getO(final String key){
    return getO(key, null);
  }

  /** @return The value for key, or def if not set. */
  Object getO(String key, Object def);

  /**
   * Return a list out of the object value under a given key. Will not attempt to convert a
   * singleton object to a list, or split a String value. For configuration
   * lookups, use {@link #getList(String, List, Set)},
   * <code>getList(key, def, EnumSet.of(ConvertFlags.SingletonToCollection, ConvertFlags.SplitString))</code>.
   *
   * @param key whose value to parse into a list.
   * @param <T> type of element in list.
   * @return List parsed from object, or null if not found.
   */
  default <T> List<T> getList(final String key){
    return getList(key, null);
  }

  /**
   * Return a list out of the object value under a given key. Will not attempt to convert a
   * singleton object to a list, or split a String value. For configuration
   * lookups, use {@link #getList(String, List, Set)},
   * <code>getList(key, def, EnumSet.of(ConvertFlags.SingletonToCollection, ConvertFlags.SplitString))</code>.
   *
   * @param key whose value to parse into a list.
   * @param def list to return if key has no value.
   * @param <T> type of element in list.
   * @return List parsed from object, or def if not found.
   */
  @InternalUseOnly default <T> List<T> getList(final String key, final List<T> def){
    return getList(key, def, null);
  }

  /**
   * Return a list out of the object value under a given key. For configuration lookups,
   * use <code>getList(key, def, EnumSet.of(ConvertFlags.SingletonToCollection, ConvertFlags.SplitString))</code>.
   *
   * @param key whose value to parse into a list.
   * @param def list to return if key has no value.
   * @param convertFlags Set of flags instructing how parsing of a non-collection may be attempted.
   * @param <T> type of element in list.
   * @return List parsed from object, or def if not found.
   */
  @InternalUseOnly default <T> List<T> getList(final String key, final List<T> def,
      final Set<ConvertFlags>convertFlags){
    // Passing 1 asks for List-shaped output from string splitting and singleton conversion. Other
    // Collection values come back unchanged and are copied below.
    final Collection<T> col = getCollection(key, def, 1, convertFlags);
    if(col == null || col instanceof List)
      return (List<T>)col;
    // The copy breaks the link to the stored collection. A List value, by contrast, is the stored
    // object itself.
    return new ArrayList<>(col); // Value was a non-list collection, copy into a list
  }

  /**
   * Return a collection out of the object value under a given key, without converting a singleton or a
   * String value. The collection may be sorted or unsorted.
   * No guarantees may be made about the collection which should only be held for immediate use.
   *
   * @param key whose value to parse into a collection.
   * @param <T> type of element in collection.
   * @return Collection parsed from object value, or null if entry has no value.
   */
  @InternalUseOnly default <T> Collection<T> getCollection(final String key){
    return getCollection(key, null);
  }

  /**
   * Return an arbitrary collection out of the object value under a given key. The following code is
   * like a {@link #getList(String)}, except results aren't guaranteed to be random accessed, and the order
   * may be undefined.
   *
   * @param key whose value to parse into a collection.
   * @param def collection to return if key has no value.
   * @param <T> type of element in collection.
   * @return Collection parsed from object, or def if not found.
   */
  @InternalUseOnly default <T> Collection<T> getCollection(final String key, final Collection<T> def){
    return getCollection(key, def, 0, null);
  }

  /**
   * Return a set out of the object value under a given key. The order returned will be unspecified. A
   * singleton object or a String value will not be converted.
   * For configuration lookups, use {@link #getSet(String, Set, Set)},
   * <code>getSet(key, def, EnumSet.of(ConvertFlags.SingletonToCollection, ConvertFlags.SplitString))</code>.
   *
   * @param key used for extracting an object from the map safely.
   * @param <T> type of element in set.
   * @return Set parsed from object, or null if not found.
   */
  @InternalUseOnly default <T> Set<T> getSet(final String key){
    return getSet(key, null);
  }

  /**
   * Return a set out of the object value under a given key. A singleton object or a String value will
   * not be converted. For configuration
   * lookups, use <code>getSet(key, def, EnumSet.of(ConvertFlags.SingletonToCollection,
   * ConvertFlags.SplitString))</code>.
   *
   * @param key used for extracting an object from the map safely.
   * @param def set to return if key has no value.
   * @param <T> type of element in set.
   * @return Set parsed from object, or def if not found.
   */
  @InternalUseOnly default <T> Set<T> getSet(final String key, final Set<T> def){
    return getSet(key, def, null);
  }

  /**
   * Return a set out of the object value under a given key. Use to turn a configuration value into a set. Convert
   * a singleton to a set, or split a String into multiple set items. The order of elements in set retrieved
   * may be unpredictable.
   *
   * @param key used for extracting an object from the map safely.
   * @param def set to return if key has no value.
   * @param convertFlags Set of flags to search for when parsing a non-collection value.
   * @param <T> type of element in set.
   * @return Set parsed from object, or def if not found.
   */
  @InternalUseOnly default <T> Set<T> getSet(final String key, final Set<T> def, final Set<ConvertFlags>convertFlags){
    // Passing -1 makes string splitting produce a TreeSet and a singleton produce a singleton set,
    // so no copy is needed in those cases.
    final Collection<T> col = getCollection(key, def, -1, convertFlags);
    if(col == null || col instanceof Set)
      return (Set<T>)col;
    return new HashSet<>(col); // Value was a non-set collection or array, copy into a set
  }

  /**
   * Return a sorted set out of the object value under a given key. The order returned will be sorted, and if the
   * value was a string or single object, will be independent of the order given.
   * For configuration lookups, use <code>getSortedSet(key)</code> instead of <code>new ArrayList(getSortedSet())</code>
   *
   * @param key used for extracting an object from the map safely.
   * @param <T> type of element in set.
   * @return Set parsed from object, or null if not found.
   */
  @InternalUseOnly default <T> SortedSet<T> getSortedSet(final String key){
    return getSortedSet(key, null);
  }

  /**
   * Return a sorted set out of the object value under a given key. The order returned will be sorted, and if the
   * value was a string or single object, will be independent of the order given.
   *
   * @param key used for extracting an object from the map safely.
   * @param def set to return if key has no value.
   * @param <T> type of element in set.
   * @return Set parsed from object, or def if not found.
   */
  @InternalUseOnly default <T> SortedSet<T> getSortedSet(final String key, final SortedSet<T> def){
    return getSortedSet(key, def, null);
  }

  /**
   * Return a sorted set out of the object value under a given key. The order returned will be sorted, and if the
   * value was a string or single object, will be independent of the order given.
   *
   * @param key used for extracting an object from the map safely.
   * @param def set to return if key has no value.
   * @param convertFlags Set of flags to search for when parsing a non-collection value.
   * @param <T> type of element in set.
   * @return Set parsed from object, or def if not found.
   */
  @InternalUseOnly default <T> SortedSet<T> getSortedSet(final String key, final SortedSet<T> def,
      final Set<ConvertFlags>convertFlags){
    final Collection<T> col = getCollection(key, def, -2, convertFlags);
    if(col == null || col instanceof SortedSet)
      return (SortedSet<T>)col;
    // A singleton set from getCollection is not a SortedSet, so it is copied here. The elements
    // must be mutually Comparable.
    return new TreeSet(col); // Value was a non-sorted collection or array, copy into a sorted set
  }

  /**
   * Return a collection object out of the object value under a given key. No guarantees are made if the object
   * was a singleton, array, or collection, object types may return the same as object references with the same
   * collection type.
   * <p>
   * The parameter <code>listOrSet</code> is set to 1 for list, -1 for unordered set, -2 for sorted set, or set
   * to 0 when any collection type will do. If asking for conversion from a collection object, or array, use
   * {@link #getList(String, List, Set)}, or {@link #getSet(String, Set, Set)},
   * or {@link #getSortedSet(String, SortedSet, Set)} instead, as they will copy into the requested
   * collection type.
   * <p>
   * The set of convertFlags informs whether a singleton, or a String object, may be converted into a collection
   * by a certain policy. For example a configuration lookup may be converted into a list of object referring to
   * entries by using <code>EnumSet.of(ConvertFlags.SingletonToCollection, ConvertFlags.SplitString)</code>.
   * <p>
   * If the key maps to an object and any conversion was requested, the collection returned will be new.
   *
   * @param key used for extracting an object from the map safely.
   * @param def collection to return if key has no value.
   * @param listOrSet 1 for list, -1 for unordered set, -2 for sorted set, or 0 for any collection.
   * @param convertFlags Set of flags to search for when parsing a non-collection value.
   * @param <T> type of element in collection returned or in collection to be converted.
   * @return collection we can iterate elements over, or def if key has no value.
   * @throws RuntimeException if the value can't be converted to a collection.
   */
  @InternalUseOnly default <T> Collection<T> getCollection(final String key, final Collection<T> def, final int listOrSet,
      final Set<ConvertFlags>convertFlags){
    // The checks run in order: missing key, Collection, Data, object array, then flag-driven
    // conversion. A stored Collection or array is handed back without conversion, whatever
    // listOrSet asks for.
    final Object obj = getO(key);
    if(obj == null)
      return def;
    if(obj instanceof Collection)
      return (Collection<T>)obj;
    if(obj instanceof Data)
      return (Collection<T>)((Data)obj).toVector();
    // The result is a fixed-size view backed by the stored array, so set writes through and add
    // throws. Primitive arrays do not match Object[] and fall through to the flags.
    if(obj instanceof Object[])
      return Arrays.asList((T[])obj);
    // With no flags, any non-collection value is an error rather than an empty result.
    if(convertFlags == null)
      throw new RuntimeException("Could not convert " + obj.getClass() + " to Collection: " + obj);
    if(convertFlags.contains(ConvertFlags.SplitString)){
      // With SplitString, any value, numbers included, is converted through toString. This branch
      // takes precedence over SingletonToCollection.
      final String str = obj.toString().trim();
      if(str.isEmpty())
        return listOrSet > 0 ? Collections.emptyList() : Collections.emptySortedSet();
      final String[] vals = StringUtil.split(str);
      // Listing and "any collection" keep the split order, including duplicates. Set requests get
      // a sorted, de-duplicated TreeSet, even for an unordered set request.
      if(listOrSet >= 0)
        return (Collection<T>)Arrays.asList(vals);
      final Set<String> set = new TreeSet<>();
      Collections.addAll(set, vals);
      return (Collection<T>)set;
    }
    if(convertFlags.contains(ConvertFlags.SingletonToCollection))
      return listOrSet >= 0 ? Collections.singletonList((T)obj) : Collections.singleton((T)obj);
    throw new RuntimeException("Could not convert " + obj.getClass() + " to Collection: " + obj);
  }

  @InternalUseOnly enum ConvertFlags{SingletonToCollection, SplitString}

  /**
   * Return the map value for key. If value is already map, don't allocate, just cast, no copy.
   * Otherwise convert it into a map by {@link Convert#o2t(Object)}.
   *
   * @param key used for extracting an object from the map safely.
   * @param <K> key type
   * @param <V> value type
   * @return Map we can iterate over.
   */
  @InternalUseOnly default <K, V> Map<K, V> getMap(final String key){
    return getMap(key, null);
  }

  /**
   * Return the map value for key. If value is already map, don't allocate, just cast, no copy.
   * Otherwise convert it into a map by {@link Convert#o2t(Object)}.
   *
   * @param key used for extracting an object from the map safely.
   * @param def map to return if key has no value.
   * @param <K> key type
   * @param <V> value type
   * @return Map we can iterate over.
   */
  @InternalUseOnly default <K, V> Map<K, V> getMap(final String key, final Map<K, V> def){
    final Object obj = getO(key);
    if(obj == null)
      return def;
    // A stored Map is returned without a copy, so edits reach the stored value. Other values are
    // converted by Convert.o2t.
    return obj instanceof Map ? (Map<K, V>)obj : (Map<K, V>)Convert.o2t(obj);
  }

  /**
   * Return the map value for key as a key-by-type supporting map. This allows for type-checked retrieval.
   *
   * @param key used for extracting an object from the map safely.
   * @return Map we can iterate over.
   */
  @InternalUseOnly default MapKBT getMapKBT(final String key){
    return getMapKBT(key, null);
  }

  /**
   * Return the map value for key as a key-by-type supporting map. This allows for type-checked retrieval.
   *
   * @param key used for extracting an object from the map safely.
   * @param def map to return if no value.
   * @return Map we can iterate over.
   */
  @InternalUseOnly default MapKBT getMapKBT(final String key, final Map<String, Object> def){
    // A null def with a missing key gives null, because wrapMap passes null through.
    return MapKBT.wrapMap(getMap(key, def));
  }

  /** @return Time object for queried key value. */
  @InternalUseOnly default Time getTime(final String key){
    return getTime(key, null);
  }

  /** @return Time object for queried key value, or def if not set. */
  @InternalUseOnly default Time getTime(final String key, final Time def){
    final Object val = getO(key);
    // Conversion is left to Time.toTime, including for a value that cannot be read as a time.
    return val == null ? def : Time.toTime(val);
  }
}
