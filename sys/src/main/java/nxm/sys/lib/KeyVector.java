package nxm.sys.lib;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.Keyable;

/**
 * An ordered list of keyed values. Unlike a {@link Table} it keeps its entries in the order they
 * were added, may hold a key more than once (see {@link #add}) and gives access by index (0-based).
 * Keys are matched exactly first, then with case ignored.
 */
public class KeyVector implements Keyable {

  private final List<String> keys;
  private final List<Object> values;

  /** Walks a snapshot of the entries: <code>while (kvi.getNext()) use(kvi.key, kvi.value);</code> */
  public static class Iterator {
    /** The keys, in order */
    public final String[] keys;
    /** The values, parallel to keys */
    public final Object[] values;
    /** Number of entries */
    public final int size;
    /** Index of the current entry (-1 before the first getNext) */
    public int index = -1;
    /** Key of the current entry */
    public String key;
    /** Value of the current entry */
    public Object value;

    Iterator(KeyVector kv) {
      // Both lists are copied under the vector's lock, so keys and values stay paired. Later
      // changes to the vector are not seen by this iterator.
      synchronized (kv) {
        size = kv.keys.size();
        keys = kv.keys.toArray(new String[size]);
        values = kv.values.toArray(new Object[size]);
      }
    }

    /** Steps to the next entry, returns false when there is none. */
    public boolean getNext() {
      // Index is left at size and key and value are cleared, so further calls keep returning
      // false.
      if (index + 1 >= size) { index = size; key = null; value = null; return false; }
      index++;
      key = keys[index];
      value = values[index];
      return true;
    }
  }

  /** Creates an empty vector. */
  public KeyVector() {
    this(10);
  }

  /** Creates an empty vector with room for n entries. */
  public KeyVector(int n) {
    // Math.max keeps the capacity at least 1, so zero or a negative n does not reach ArrayList,
    // which would reject a negative capacity.
    keys = new ArrayList<String>(Math.max(1, n));
    values = new ArrayList<Object>(Math.max(1, n));
  }

  /** Appends an entry (even when the key is already present). @return the index of the entry */
  public synchronized int add(String key, Object value) {
    keys.add(key);
    values.add(value);
    return keys.size() - 1;
  }

  /** Replaces the value of the first entry with the key, or appends one. @return the index of the entry */
  public synchronized int put(String key, Object value) {
    int i = findKey(key);
    if (i < 0) return add(key, value);
    values.set(i, value);
    return i;
  }

  /** Sets the key and value of entry i (appends when i is the size). */
  public synchronized void set(int i, String key, Object value) {
    // Only i equal to the size appends; any other index outside 0..size-1 makes List.set throw.
    if (i == keys.size()) { add(key, value); return; }
    keys.set(i, key);
    values.set(i, value);
  }

  /** @return the index of the first entry with the key (exact, then case ignored), or -1 */
  public synchronized int findKey(String key) {
    if (key == null) return -1;
    // An exact match wins over an earlier one differing only in case: with keys "freq","FREQ",
    // findKey("FREQ") gives 1.
    int i = keys.indexOf(key);
    if (i >= 0) return i;
    for (int j = 0; j < keys.size(); j++) if (key.equalsIgnoreCase(keys.get(j))) return j;
    return -1;
  }

  /** @return the index of the first entry with the key (see findKey), or -1 */
  public int find(String key) {
    return findKey(key);
  }

  /** @return the value of the first entry with the key, or null */
  public synchronized Object get(String key) {
    int i = findKey(key);
    return (i < 0) ? null : values.get(i);
  }

  /** @return the value of entry i, or null when out of range */
  public synchronized Object get(int i) {
    return (i < 0 || i >= values.size()) ? null : values.get(i);
  }

  /** @return the key of entry i, or null when out of range */
  public synchronized String getKey(int i) {
    return (i < 0 || i >= keys.size()) ? null : keys.get(i);
  }

  @Override
  public synchronized Object getKey(String key) {
    return get(key);
  }

  @Override
  public synchronized Object setKey(String key, Object value) {
    // Returns the value just given, not the one it replaced.
    put(key, value);
    return value;
  }

  @Override
  public synchronized String[] getKeys() {
    return keys.toArray(new String[keys.size()]);
  }

  /** Removes the first entry with the key. @return its value, or null */
  public synchronized Object remove(String key) {
    int i = findKey(key);
    if (i < 0) return null;
    // The same index is removed from both lists so they stay parallel.
    keys.remove(i);
    return values.remove(i);
  }

  /** Renames the first entry with a key. @return true if it was found */
  public synchronized boolean rename(String oldKey, String newKey) {
    int i = findKey(oldKey);
    if (i < 0) return false;
    // newKey is not checked, so the vector may then hold it twice; findKey returns the earlier
    // entry.
    keys.set(i, newKey);
    return true;
  }

  /** Removes all entries. */
  public synchronized void clear() {
    keys.clear();
    values.clear();
  }

  /** @return the number of entries */
  public synchronized int size() {
    return keys.size();
  }

  /** @return the number of entries */
  public int getSize() {
    return size();
  }

  /** @return a copy (values are shared) */
  public synchronized KeyVector copy() {
    KeyVector kv = new KeyVector(keys.size());
    kv.keys.addAll(keys);
    kv.values.addAll(values);
    return kv;
  }

  /** @return an iterator over a snapshot of the entries */
  public Iterator iterator() {
    // Not synchronized itself; the Iterator constructor takes the lock.
    return new Iterator(this);
  }

  /** Prints the entries, one per line, to standard out. */
  public void dump() {
    dump(System.out);
  }

  /** Prints the entries, one per line, to a stream. */
  public synchronized void dump(PrintStream ps) {
    for (int i = 0; i < keys.size(); i++) ps.println(i + ": " + keys.get(i) + "=" + values.get(i));
  }

  /** @return the entries as {KEY=VALUE,...} in order */
  @Override
  public synchronized String toString() {
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i < keys.size(); i++) {
      if (i > 0) sb.append(',');
      sb.append(keys.get(i)).append('=').append(values.get(i));
    }
    return sb.append('}').toString();
  }
}
