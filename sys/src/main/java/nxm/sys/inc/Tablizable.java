package nxm.sys.inc;

import nxm.sys.lib.Table;

/**
 * An object that can describe itself as a Table of its key-name settings (the table can be used
 * to build a like object again, see KeyObject).
 */
public interface Tablizable {

  /**
   * @return a table of this object's settings
   */
  public Table toTable();
}
