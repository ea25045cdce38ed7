package nxm.sys.inc;

import nxm.sys.lib.Table;

/**
 * A file that can be listed and edited as rows (records) of fields, each field described by a
 * record definition table (NAME, FORMAT, OFFSET, ...). Text files, DBF tables, zip archives and
 * data files are list files.
 */
public interface ListFile {

  /**
   * Opens the file.
   * @param flags the open flags (input, output, ...)
   * @return true if opened
   */
  public boolean open(int flags);

  /** Closes the file. */
  public void close();

  /** @return the text that heads a listing of this file */
  public String listHeader();

  /**
   * @param start the first element (row) to list
   * @param elements the number of elements to list
   * @param format the output format, or null
   * @param flags the listing flags
   * @return the listed text, or null at the end of the file
   */
  public String listElements(double start, int elements, String format, int flags);

  /**
   * @param lineWidth the width of a line of the listing
   * @param format the output format, or null
   * @param flags the listing flags
   * @return the number of elements that fit on one line
   */
  public int listElementsPerLine(int lineWidth, String format, int flags);

  /** @return the number of rows */
  public double getNumberOfRows();

  /** @return true if the rows can not be changed */
  public boolean getProtected();

  /** @return the row at the offset as a table of field values */
  public Table getDataTable(double offset);

  /** Sets the row at the offset from a table of field values. @return the status */
  public int setData(double offset, Table table);

  /** Sets one field of the row at the offset. */
  public void setData(double offset, String fieldName, Object value);

  /** Inserts a row at the offset. */
  public void insertData(double offset, Object value);

  /** Removes the row at the offset. */
  public void removeData(double offset);

  /** Removes count rows from the offset. */
  public void removeData(double offset, long count);

  /** @return the number of record definitions (fields) */
  public int getRecordDefCount();

  /** Sets the record definitions from a table of tables. */
  public void setRecordDefs(Table defs);

  /** @return the record definitions as a table of tables */
  public Table getRecordDefs();

  /** @return the definition of field i (0-based) */
  public Table getRecordDef(int i);
}
