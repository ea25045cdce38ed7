package nxm.sys.inc;

/**
 * An object whose values can be read and set by index, like an array.
 */
public interface Indexable {

  /**
   * @param index the index (0-based)
   * @return the value at that index
   */
  public Object getIndex(int index);

  /**
   * @param index the index (0-based)
   * @param value the new value
   */
  public void setIndex(int index, Object value);

  /**
   * @return the number of values
   */
  public int getSize();
}
