package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * A bounded stack of objects (such as the command history of a shell) with a browsing cursor.
 * push adds the newest entry (dropping the oldest when full) and puts the cursor after it; pop
 * removes the newest. peek(-1) steps the cursor one entry older and returns it, peek(1) one entry
 * newer; both return null (and stop) at the ends.
 */
public class Stack {

  private final int max;
  private final List<Object> items = new ArrayList<Object>();
  /** cursor: index of the entry last returned by peek; items.size() when reset */
  private int cursor;

  /** Creates a stack holding at most max entries. */
  public Stack(int max) {
    // Always holds at least one entry, even for max 0 or a negative max.
    this.max = Math.max(1, max);
  }

  /** Adds an entry as the newest, dropping the oldest when full; resets the cursor. */
  public synchronized void push(Object o) {
    if (items.size() == max) items.remove(0);
    items.add(o);
    // The cursor sits one past the newest entry, so peek(-1) returns the newest.
    cursor = items.size();
  }

  /** Removes and returns the newest entry, or null when empty; resets the cursor. */
  public synchronized Object pop() {
    if (items.isEmpty()) return null;
    Object o = items.remove(items.size() - 1);
    cursor = items.size();
    return o;
  }

  /**
   * Moves the cursor by step entries (negative is older) and returns the entry there; with step 0
   * returns the entry at the cursor. At either end returns null and the cursor stays just outside.
   */
  public synchronized Object peek(int step) {
    int i = cursor + step;
    // A cursor of -1 lets the next peek(1) return the oldest entry.
    if (i < 0) { cursor = -1; return null; }
    if (i >= items.size()) { cursor = items.size(); return null; }
    cursor = i;
    return items.get(i);
  }
}
