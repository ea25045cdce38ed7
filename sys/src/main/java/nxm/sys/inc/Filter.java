package nxm.sys.inc;

/**
 * Accepts or rejects an object, for example a table value when listing the keys of a table.
 */
public interface Filter {

  /**
   * @param entry the object to test
   * @return true to accept it, false to reject it
   */
  public boolean accept(Object entry);
}
