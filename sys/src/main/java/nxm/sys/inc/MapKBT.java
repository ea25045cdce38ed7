package nxm.sys.inc;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * MapKBT (MapKeyByType) is a Map with String keys whose values may be retrieved as a certain type through
 * {@link KeyableByType}. Existing maps and Properties objects may be wrapped as a MapKBT.
 */
@SpecialLoggingRequired
@InternalUseOnly
public interface MapKBT extends Map<String,Object>, KeyableByType{
  /**
   * Wraps an immutable empty map, so any mutation through this shared instance throws
   * UnsupportedOperationException.
   */
  MapKBT EMPTY_MAP = new AbstractMapKBT(Collections.emptyMap());

  /** Shorthand for {@link #get(Object)}. */
  @Override default Object getKey(final String key){
    return get(key);
  }

  /** Shorthand for {@link #put(String,Object)}. */
  @Override default Object setKey(final String key, final Object val){
    return put(key, val);
  }

  @Override default Object getO(final String key){
    return get(key);
  }

  /** @return A list of keys in any order that are valid for use with {@link #get(Object)} safely. */
  @Override default String[] getKeys(){
    return getKeys(null);
  }

  /**
   * A key stored with a null value is treated like a missing key and yields def.
   */
  @Override default Object getO(final String key, final Object def){
    final Object obj = get(key);
    return obj == null ? def : obj;
  }

  /** @return Number of keys in map, equivalent to {@link #size()}. */
  default int getSize(){
    return size();
  }

  default Enumeration<String> keys(){
    return Collections.enumeration(keySet());
  }

  /**
   * @return A list of keys in any order that are valid for use with {@link #get(Object)} safely, optionally filtering
   * Values which are accepted into keys via the valueFilter.
   * @param valueFilter Filter to accept or reject a key based on its associated value, or null to return everything.
   */
  default String[] getKeys(final Filter valueFilter){
    // Returns a fresh empty array each time rather than a shared one.
    if(isEmpty())
      return new String[0];
    final Collection<String> keys;
    if(valueFilter == null)
      keys = keySet().stream().collect(Collectors.toList());
    else
      keys = keySet().stream().filter(key -> valueFilter.accept(get(key))).collect(Collectors.toList());
    return keys.toArray(new String[keys.size()]);
  }

  /** @return A comma-separated string containing a list of keys in map, good for using in log messages mostly. */
  default String getKeyList(){
    return getKeyList(null);
  }

  default String getKeyList(final Filter valueFilter){
    if(isEmpty())
      return "";
    if(valueFilter == null)
      return keySet().stream().collect(Collectors.joining(","));
    return keySet().stream().filter(key -> valueFilter.accept(get(key))).collect(Collectors.joining(","));
  }

  /**
   * Return a MapKBT built from the given key-value pairs.
   *
   * @param kvPairs one or more KeyValuePairs of key and value.
   * @return new Map.
   */
  static MapKBT toMap(final KeyValuePair<?>... kvPairs){
    return KeyValuePair.toMap(kvPairs);
  }

  /**
   * Return a MapKBT built from the given key-value pairs.
   *
   * @param kvPairs one or more KeyValuePairs of key and value.
   * @return new Map.
   */
  static MapKBT toMap(final Iterable<KeyValuePair<?>> kvPairs){
    return KeyValuePair.toMap(kvPairs);
  }

  /** Wrap an existing map object as a MapKBT. Any changes to either structure will be reflected in both.
   *
   * @param map Map to be wrapped.
   * @return Reference to wrapped map.
   */
  static MapKBT wrapMap(final Map<String,Object> map){
    if(map == null)
      return null;
    // An existing MapKBT is returned as is. Otherwise the wrapper shares the given map and does
    // not copy it.
    return map instanceof MapKBT ? (MapKBT)map : new AbstractMapKBT(map);
  }

  /** Wrap an existing map object as a MapKBT. Any changes to either structure will be reflected in both.
   *
   * @param map Map to be wrapped, must be of <li>String</li>-key type already.
   * @param <T> type of the object given, expected to be a Map with String keys.
   * @return Reference to wrapped map.
   */
  static <T> MapKBT wrapMap(final T map){
    // Null and MapKBT values pass straight through, and the cast does not allocate.
    if(map == null || map instanceof MapKBT)
      return (MapKBT)map;
    final Map<?,?> castMap;
    try{
      castMap = (Map<?,?>)map;
    }catch(final ClassCastException exc){
      throw new ClassCastException("Expected Map<String,Object> but given " + map.getClass());
    }
    // Every key is checked up front, so wrapping costs time proportional to the map's size. Null
    // keys are allowed, and values are not checked.
    castMap.keySet().forEach(key -> {
      if(key instanceof String || key == null)
        return;
      throw new ClassCastException("Expected Map<String,Object> but given Map<K super " + key.getClass() + ",V>");
    });
    return new AbstractMapKBT((Map<String,Object>)castMap);
  }

  /** Create a new, mutable MapKBT. */
  @InternalUseOnly static MapKBT newMap(){
    // Backed by a TreeMap, so keys iterate in sorted order and a null key throws on put or get.
    return new AbstractMapKBT();
  }

  /** Shorthand to return an unmodifiable, empty MapKBT. */
  @InternalUseOnly static MapKBT emptyMap(){
    return EMPTY_MAP;
  }

  @InternalUseOnly static MapKBT unmodifiableMap(final Map<String,Object> map){
    // Read-only view of map: later changes to map show through, and writes throw.
    return new AbstractMapKBT(Collections.unmodifiableMap(map));
  }

  @InternalUseOnly static MapKBT synchronizedMap(final Map<String,Object> map){
    return new AbstractMapKBT(Collections.synchronizedMap(map));
  }

  @InternalUseOnly static MapKBT singletonMap(final String key, final Object val){
    return new AbstractMapKBT(Collections.singletonMap(key,val));
  }

  /**
   * Return Properties object wrapped as a MapKBT. Changes to either structure will be reflected in both.
   *
   * @param props Properties object or any kind to wrap.
   * @return Reference to props in a MapKBT interface.
   */
  @InternalUseOnly static MapKBT wrapProperties(final Properties props){
    return props == null ? null : new PropsImpl(props);
  }

  @FunctionalInterface @InternalUseOnly interface ToMapKBT{
    MapKBT toMapKBT();
  }

  /**
   * Iterate over map and return a new list of all sub maps that contain a key with value by the name "keyName".
   * The map itself is checked for "keyName", and its sub maps are searched as well.
   * At the point where a sub map will be added, we don't search deeper for additional values of the key.
   *
   * @param map map to search, maps are only sub maps if they are values of a key within its super-map.
   * @param keyName key to search for in super map, or in maps that are direct values of a key in the super map.
   * @return List of maps that hold "keyName" as a key, or empty list,
   */
  @InternalUseOnly static ArrayList<Map> getSubMapsWithKey(final Map map, final String keyName){
    // Only values stored directly in a map are searched. Once a sub-map holds keyName, its own
    // nested maps are not searched further, but the top map's sub-maps always are.
    final ArrayList<Map> mapsWithEntry = new ArrayList<>();
    // Include the map itself if it holds "keyName"
    if(map.containsKey(keyName))
      mapsWithEntry.add(map);
    for(final Object key : map.keySet())
      if(map.get(key) instanceof Map){
        final Map subMap = (Map)map.get(key);
        if(subMap.containsKey(keyName)){
          mapsWithEntry.add(subMap);
        }else{
          // keyName is not in direct submap, does submap contain a nested submap that contains "keyName"?
          final ArrayList<Map> subMapsWithEntry = getSubMapsWithKey(subMap,keyName);
          for(final Map subMapWithEntry : subMapsWithEntry)
            mapsWithEntry.add(subMapWithEntry);
        }
      }
    return mapsWithEntry;
  }

  /**
   * Forwards every Map operation, the defaults included, to the wrapped map. Equality, hash code
   * and text therefore match the backing map, and behaviour follows its own rules.
   */
  class AbstractMapKBT implements MapKBT{
    protected final Map<String,Object> map;

    @InternalUseOnly public AbstractMapKBT(){
      this(new TreeMap<>());
    }

    /**
     * Support derivatives of MapKBT being imbedded with any map they wish, with minimum re-implementation of basic map
     * functions, since map operations are as simple as forwarding calls to methods defined in this class.
     * @param map must not be null
     */
    @InternalUseOnly public AbstractMapKBT(final Map<String,Object> map){
      // The map is shared, not copied.
      this.map = Objects.requireNonNull(map);
    }

    /**
     * Create a MapKBT around any map instance supplied.
     * @param cons supplier for map around which we're constructing a MapKBT, or null for a new TreeMap
     */
    public AbstractMapKBT(final Supplier<Map<String,Object>> cons){
      // A null supplier gives a new TreeMap, but a supplier that returns null fails in the
      // delegated constructor.
      this(cons != null ? cons.get() : new TreeMap<>());
    }

    /**
     * Support simple creation of another MapKBT around a supplied map.
     * @param cons supplier for map around which we're constructing a MapKBT
     * @return new AbstractMapKBT around the supplied map.
     */
    public MapKBT newMap(final Supplier<Map<String,Object>> cons){
      return new AbstractMapKBT(cons);
    }

    @Override public void putAll(final Map<? extends String,? extends Object> source){
      map.putAll(source);
    }

    @Override public void forEach(final BiConsumer<? super String,? super Object> action){
      map.forEach(action);
    }

    @Override public void replaceAll(final BiFunction<? super String,? super Object,? extends Object> function){
      map.replaceAll(function);
    }

    @Override public Object computeIfAbsent(final String key, final Function<? super String,? extends Object>mappingFunction){
      return map.computeIfAbsent(key,mappingFunction);
    }

    @Override public Object computeIfPresent(final String key, final BiFunction<? super String,? super Object,
        ? extends Object> remappingFunction){
      return map.computeIfPresent(key,remappingFunction);
    }

    @Override public Object compute(final String key,final BiFunction<? super String,? super Object,? extends Object>
        remappingFunction){
      return map.compute(key,remappingFunction);
    }

    @Override public Object merge(final String key, final Object value, final BiFunction<? super Object,? super Object,
        ? extends Object> remappingFunction){
      return map.merge(key,value,remappingFunction);
    }

    @Override public boolean equals(final Object obj){
      return map.equals(obj);
    }

    @Override public int hashCode(){
      return map.hashCode();
    }

    @Override public String toString(){
      return map.toString();
    }

    @Override public int size(){
      return map.size();
    }

    @Override public boolean isEmpty(){
      return map.isEmpty();
    }

    @Override public boolean containsKey(final Object key){
      return map.containsKey(key);
    }

    @Override public boolean containsValue(final Object value){
      return map.containsValue(value);
    }

    @Override public Object get(final Object key){
      return map.get(key);
    }

    @Override public Object put(final String key, final Object value){
      return map.put(key,value);
    }

    @Override public Object remove(final Object key){
      return map.remove(key);
    }

    @Override public void clear(){
      map.clear();
    }

    @Override public Set<String> keySet(){
      return map.keySet();
    }

    @Override public Collection<Object> values(){
      return map.values();
    }

    @Override public Set<Entry<String,Object>> entrySet(){
      return map.entrySet();
    }

    @Override public Object getOrDefault(final Object key, final Object defaultValue){
      return map.getOrDefault(key,defaultValue);
    }

    @Override public boolean remove(final Object key, final Object value){
      return map.remove(key,value);
    }

    @Override public boolean replace(final String key, final Object oldValue, final Object newValue){
      return map.replace(key,oldValue,newValue);
    }

    @Override public Object replace(final String key, final Object value){
      return map.replace(key,value);
    }

    @Override public Object putIfAbsent(final String key, final Object value){
      return map.putIfAbsent(key,value);
    }
  }

  /**
   * View over Properties that only exposes entries whose key and value are both Strings, including
   * entries from the defaults chain, as Properties.stringPropertyNames and getProperty report
   * them.
   */
  @InternalUseOnly class PropsImpl implements MapKBT{
    private final Properties props;

    @InternalUseOnly public PropsImpl(final Properties props){
      this.props = Objects.requireNonNull(props);
    }

    @Override public void putAll(final Map<? extends String,? extends Object> source){
      props.putAll(source);
    }

    @Override public boolean equals(final Object obj){
      // Compares entry snapshots, so a plain Map with the same String pairs is equal to this view.
      return obj instanceof Map && entrySet().equals(((Map)obj).entrySet());
    }

    @Override public Set<Entry<String,Object>> entrySet(){
      // Builds a new set of immutable entries on every call, so changes to it or through it do not
      // reach props.
      final Set<Entry<String,Object>> entrySet = new LinkedHashSet<>(props.size());
      keySet().forEach(key -> entrySet.add(new AbstractMap.SimpleImmutableEntry<>(key,props.getProperty(key))));
      return entrySet;
    }

    @Override public Collection<Object> values(){
      final Collection<Object> values = new ArrayList<>(props.size());
      keySet().forEach(key -> values.add(props.getProperty(key)));
      return values;
    }

    @Override public int hashCode(){
      return props.hashCode();
    }

    @Override public String toString(){
      return props.toString();
    }

    @Override public int size(){
      // Counts only String-named properties, including those from defaults, so the result can
      // differ from props.size().
      return keySet().size();
    }

    @Override public boolean isEmpty(){
      return keySet().isEmpty();
    }

    @Override public boolean containsKey(final Object key){
      return keySet().contains(key);
    }

    @Override public boolean containsValue(final Object value){
      return values().contains(value);
    }

    @Override public Object get(final Object key){
      // A null key throws NullPointerException here. getProperty returns null when the value is
      // not a String, and it falls back to the defaults.
      return props.getProperty(key.toString());
    }

    @Override public Object put(final String key, final Object value){
      // Writes go to props itself and accept any value type, but a non-String value then becomes
      // invisible to get and keySet.
      return props.put(key,value);
    }

    @Override public Object remove(final Object key){
      return props.remove(key);
    }

    @Override public Set<String> keySet(){
      return props.stringPropertyNames();
    }

    @Override public void clear(){
      // Iterates over the name set and removes each name from props itself. Entries that exist
      // only in defaults are not removed and stay visible after clear.
      keySet().forEach(key -> remove(key));
    }

  }
}
