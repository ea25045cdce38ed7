package nxm.sys.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates a snapshot of a collection in sorted order: numbers by value before other items, then
 * the other items by their text (case ignored, then exact). Null items come last.
 */
public class SortedIteration implements Iterator<Object> {

  private final List<Object> items;
  private int next;

  /** Creates an iteration over a sorted copy of a collection. */
  public SortedIteration(Collection<?> col) {
    items = new ArrayList<Object>(col);
    // Sorting a copy means later changes to the collection do not affect the iteration.
    items.sort(SortedIteration::compare);
  }

  /** Orders two items (numbers first by value, then text case ignored, nulls last). */
  static int compare(Object a, Object b) {
    // This also makes two nulls equal.
    if (a == b) return 0;
    if (a == null) return 1;
    if (b == null) return -1;
    boolean na = a instanceof Number;
    boolean nb = b instanceof Number;
    // Numbers compare as doubles, so Integer 2 and Double 2.0 tie.
    if (na && nb) return Double.compare(((Number)a).doubleValue(), ((Number)b).doubleValue());
    if (na) return -1;
    if (nb) return 1;
    String sa = a.toString();
    String sb = b.toString();
    int c = sa.compareToIgnoreCase(sb);
    // Exact order breaks case-only ties, so the result is always the same: "A" comes before "a".
    return (c != 0) ? c : sa.compareTo(sb);
  }

  @Override
  public boolean hasNext() {
    return next < items.size();
  }

  @Override
  public Object next() {
    if (next >= items.size()) throw new NoSuchElementException();
    return items.get(next++);
  }
}
