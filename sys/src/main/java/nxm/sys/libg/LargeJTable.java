/*
 * Extends JTable so that a table can address rows by long index, even though Swing itself only
 * ever sees a window of int rows. The window begins at topRow, and view or model row numbers are
 * turned into real rows by adding topRow. Selection is kept in a LargeTableSelectionModel as a
 * sorted, sparse list of RowSelection entries plus a BitSet of columns. Two ListSelectionModel
 * adapters route Swing's int calls into that model, shifting row indices by topRow. A RowHeader
 * table draws row labels, and a VertScrollBar maps a fixed 1..10001 range onto topRow. Subclasses
 * supply the row count and the column lookup by name.
 */
package nxm.sys.libg;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.BitSet;
import java.util.Collections;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import nxm.sys.lib.Parser;

/** Base class for large tables. */
public abstract class LargeJTable extends JTable {

private static final boolean DEBUG_SCROLL_BAR = false;

// action to perform for cell click
protected static final int CELL_ACTION_SELECT = 1;
protected static final int CELL_ACTION_ROW    = 2;
protected static final int CELL_ACTION_COL    = 3;
protected static final int CELL_ACTION_NONE   = 4;

// action to perform for row label click
protected static final int ROW_ACTION_SELECT = 1;
protected static final int ROW_ACTION_NONE   = 2;

// action to perform for column click
protected static final int COL_ACTION_SELECT = 1;
protected static final int COL_ACTION_SORT   = 2;
protected static final int COL_ACTION_NONE   = 3;

// actions as strings
protected static final String cellClickActionList = "Select,Row,Col,None";
protected static final String rowClickActionList = "Select,None";
protected static final String colClickActionList = "Select,Sort,None";

// default actions
protected static final String CELL_ACTION_DEFAULT_STR = "SELECT";
protected static final String ROW_ACTION_DEFAULT_STR = "SELECT";
protected static final String COL_ACTION_DEFAULT_STR = "SORT";

// default actions
protected int cellAction = CELL_ACTION_SELECT;
protected int rowAction = ROW_ACTION_SELECT;
/**
 * Columns default to SORT, so getColumnSelectionAllowed is false until the column click action is
 * set to Select.
 */
protected int colAction = COL_ACTION_SORT;

// true: select cells on event; false: select on request only
private boolean autoSelect = true;

// row labels
private RowHeader rowHeader = new RowHeader(this);

// selection model
private LargeTableSelectionModel tableSelModel = new LargeTableSelectionModel(this);

// first visible row
private long topRow = 0;

// scrollbar
private VertScrollBar vertScrollBar = new VertScrollBar(this);

public LargeJTable() {this((TableModel) null);}
public LargeJTable(TableModel tblModel) {this(tblModel, null);}
public LargeJTable(TableModel tblModel, TableColumnModel colModel) {
  this(tblModel, colModel, null);
  }
/**
 * All the shorter constructors end here, and each passes a null JTable selection model to super,
 * so JTable asks createDefaultSelectionModel for one.
 */
public LargeJTable(TableModel tblModel, TableColumnModel colModel,
  LargeListSelectionModel selModel) {
  // JTable's constructor runs before this class's field initializers, so rowHeader, tableSelModel
  // and vertScrollBar are still null during this call. That is why createDefaultSelectionModel,
  // resizeAndRepaint and setRowHeight test for null.
  super(tblModel, colModel, null);
  // Once super returns, the field initializer has replaced the LargeTableSelectionModel built
  // during construction. Installing its row model here keeps the table's selection model and
  // tableSelModel the same object.
  if(selModel == null) setSelectionModel(tableSelModel.getRowSelModel());
  else setSelectionModel(selModel);
  }

public boolean getAutoSelect() {return autoSelect;}
public void setAutoSelect(boolean autoselect) {autoSelect = autoselect;}

/**
 * A null string restores the default, Select. "COLUMN" is rewritten to the list entry "Col" before
 * lookup, with the match made case-insensitively as the default "SELECT" string shows.
 */
public void setCellClickAction(String str) {
  if(str == null) str = CELL_ACTION_DEFAULT_STR;
  else if(str.equalsIgnoreCase("COLUMN")) str = "COL"; // allow synonym
  // The names in cellClickActionList are in the same order as CELL_ACTION_SELECT through
  // CELL_ACTION_NONE (1 to 4), and getCellClickAction reads a name back by that number through
  // Parser.get. The current action is passed along as an argument to the lookup.
  cellAction = Parser.find(cellClickActionList, str, cellAction, 0, 1);
  }
public void setRowClickAction(String str) {
  if(str == null) str = ROW_ACTION_DEFAULT_STR;
  rowAction = Parser.find(rowClickActionList, str, rowAction, 0, 1);
  }
public void setColClickAction(String str) {
  if(str == null) str = COL_ACTION_DEFAULT_STR;
  colAction = Parser.find(colClickActionList, str, colAction, 0, 1);
  }
public String getCellClickAction() {
  return Parser.get(cellClickActionList, cellAction);
  }
/**
 * Kept final so that it always agrees with getCellSelectionAllowed, which subclasses may override.
 */
public final boolean isCellClickActionSelect() {
  return getCellSelectionAllowed();
  }
public boolean isCellClickActionRow() {return cellAction == CELL_ACTION_ROW;}
public boolean isCellClickActionCol() {return cellAction == CELL_ACTION_COL;}
public String getRowClickAction() {
  return Parser.get(rowClickActionList, rowAction);
  }
public String getColClickAction() {
  return Parser.get(colClickActionList, colAction);
  }

/**
 * Also switches autoSelect. Disabling therefore stops both the cell click action and event-driven
 * selection, while programmatic changes made with msg false still go through.
 */
public void setCellSelectionAllowed(boolean allowed) {
  if(allowed) setCellClickAction(CELL_ACTION_DEFAULT_STR);
  else setCellClickAction("NONE");
  setAutoSelect(allowed);
  }
public boolean getCellSelectionAllowed() {
  return cellAction == CELL_ACTION_SELECT;
  }
/**
 * Swing's row selection flag is mapped onto rowAction: true sets Select and false sets None.
 * JTable's own field is never touched, so getRowSelectionAllowed reads rowAction back.
 */
@Override
public void setRowSelectionAllowed(boolean allowed) {
  if(allowed) setRowClickAction(ROW_ACTION_DEFAULT_STR);
  else setRowClickAction("NONE");
  }
@Override
public boolean getRowSelectionAllowed() {return rowAction == ROW_ACTION_SELECT;}
/**
 * true sets the default column action, which is SORT, not SELECT, so getColumnSelectionAllowed
 * stays false after setColumnSelectionAllowed(true).
 */
@Override
public void setColumnSelectionAllowed(boolean allowed) {
  if(allowed) setColClickAction(COL_ACTION_DEFAULT_STR);
  else setColClickAction("NONE");
  }
@Override
public boolean getColumnSelectionAllowed() {
  return colAction == COL_ACTION_SELECT;
  }

@Override
protected ListSelectionModel createDefaultSelectionModel() {
  // Called from JTable's constructor while tableSelModel is still null. The model built here is
  // then replaced when the field initializer runs.
  if(tableSelModel == null) tableSelModel = new LargeTableSelectionModel(this);
  return tableSelModel.getRowSelModel();
  }
/**
 * Both the table-level model and Swing's selection model are switched together, so their row
 * selection stays one object. setSelectionModel still rejects a row model that is not a
 * LargeListSelectionModel.
 */
public void setTableSelectionModel(LargeTableSelectionModel sm) {
  tableSelModel = sm;
  setSelectionModel(sm.getRowSelModel());
  }
public LargeTableSelectionModel getTableSelectionModel() {
  return tableSelModel;
  }

@Override
public void resizeAndRepaint() {
  super.resizeAndRepaint();
  // Row labels and column headers are separate components, so a resize or repaint of the table
  // must reach them as well.
  if(rowHeader != null) rowHeader.repaint();
  if(tableHeader != null) tableHeader.repaint();
  }

/** Returns the model index of the specified view index.*/
public int getModelRowIndex(final int viewIndex) {return viewIndex;}

/** Returns the actual row index corresponding to model index, taking
 *  the top row index into account. For virtual tables, this index must
 *  correspond to the position in the actual (real) table. */
public long getRealRowIndex(final int modelIndex) {
  // For example, with the top row at 1000, model row 5 is real row 1005.
  return modelIndex + getTopRowIndex();
  }

/** Returns the model row index corresponding to the given actual index.
 *  If the actual index is an index to a virtual table, then the returned
 *  index must correspond to the index into a table model containing just
 *  the rows visible in the table. */
public int getModelRowIndex(final long realIndex) {
  // Inverse of getRealRowIndex: with the top row at 1000, real row 1005 gives 5. A real row above
  // the window gives a negative result, and a difference beyond int range is truncated by the
  // cast.
  return (int) (realIndex - getTopRowIndex());
  }

/** Returns the view row index corresponding to the specified model index.*/
public int getViewRowIndex(final int modelIndex) {return modelIndex;}

/** Returns the model column index of the specified view index. */
public int getModelColIndex(int viewIndex) {
  // Columns are not windowed, so only Swing's column reordering is undone here.
  return convertColumnIndexToModel(viewIndex);
  }

/** Always returns the column index */
public long getRealColIndex(int modelIndex) {return modelIndex;}

/** Always returns the column index */
public int getModelColIndex(long realIndex) {return (int) realIndex;}

public int getViewColIndex(int modelIndex) {
  return convertColumnIndexToView(modelIndex);
  }

public long getTopRowIndex() {return topRow;}
public void setTopRowIndex(long index) {
  final int GAP = 0;
  // Clamps the index to [0, rows - visible rows]. With 1000 rows and 40 visible, 2000 becomes 960
  // and -5 becomes 0. With 10 rows and 40 visible, the upper bound is -30, so any index becomes 0.
  long newTopRow = Math.max(0, Math.min(
    getNumberOfRows() - getNumberOfVisibleRows() + GAP, index));
  // Only a real change triggers the revalidate and repaint of the table, the row labels and the
  // scroll bar.
  if(topRow != newTopRow) {
    topRow = newTopRow;
    revalidate();
    repaint();
    rowHeader.repaint();
    vertScrollBar.revalidate();
    }
  }

abstract protected long getNumberOfRows();
/**
 * Counts only whole rows that fit the viewport, or the table's own size when it is not inside a
 * scroll pane. A 400-pixel extent with 16-pixel rows gives 25.
 */
protected int getNumberOfVisibleRows() {
  Dimension viewSize = null;
  if(getScrollPane() == null || getScrollPane().getViewport() == null) {
    viewSize = getSize();
    }
  else viewSize = getScrollPane().getViewport().getExtentSize();
  return viewSize.height / getRowHeight();
  }

protected String getRowID(final long row) {
  // A negative row stands for the total row count, so getRowID(-1) on a 1,000,000-row table
  // returns "1000000".
  return String.valueOf(row < 0? getNumberOfRows() : row);
  }
protected String getColID(final long col) {
  String str = null;
  // A negative column returns the longest column name in the model; otherwise the index passes
  // through getModelColIndex(long), which only casts it.
  if(col < 0) {
    // longest column name
    for(int i = 0; i < getColumnCount(); i++) {
      String nm = getColumnName(i);
      if(str == null || nm.length() > str.length()) str = nm;
      }
    }
  else str = getColumnName(getModelColIndex(col));
  return str;
  }
  
/** Causes a table cell to be visible, with the specified row
 *  at the top and the specified column at the left. */
public void showCell(long row, long column) {
  // The column index is mapped to the model and then to the view, because the cell rect needs the
  // column's view position.
  int col = getViewColIndex(getModelColIndex(column));
  setTopRowIndex(row);
  // setTopRowIndex has already put the requested row at the top of the window, where it sits as
  // view row 0. Scrolling to row 0 in the given column therefore only has to adjust the horizontal
  // position.
  scrollRectToVisible(getCellRect(0, col, true));
  }

/**
 * Takes real row and model column indices; the int overload below adds the top row offset before
 * calling here.
 */
public boolean isCellSelected(long row, long col) {
  return tableSelModel.isCellSelected(row, col);
  }
/**
 * Both bounds are real indices and go to the row selection model as a SET, which first clears the
 * whole selection.
 */
public void setRowSelectionInterval(long start, long end) {
  tableSelModel.getRowSelModel().setSelectionInterval(start, end);
  }
/**
 * Adds to the current selection through an ADD change, without clearing.
 */
public void addRowSelectionInterval(long start, long end) {
  tableSelModel.getRowSelModel().addSelectionInterval(start, end);
  }

/** Select a row.
 *  @param row row index in actual table at which to select (use real index for virtual tables)
 *  @param col column index in model at which to select
 *  @param togglePress whether Ctrl key is being pressed
 *  @param shiftPress whether Shift key is being pressed */
public void changeSelection(long row, long col, boolean togglePress,
  boolean shiftPress) {
  tableSelModel.changeSelection(row, col, togglePress, shiftPress);
  }

@Override
public boolean editCellAt(int model_row, int model_column) {
  return super.editCellAt(model_row, model_column);
  }
@Override
public boolean editCellAt(int model_row, int model_column, EventObject e) {
  return super.editCellAt(model_row, model_column, e);
  }
/** Causes the cell to be edited */
public boolean editCellAt(long row, long column) {
  // Moves the window first so that the row is inside it, then edits at the window-relative row.
  // With 1000 rows and 40 visible, row 990 puts the top at 960, and the row becomes index 30.
  showCell(row, column);
  return super.editCellAt(getModelRowIndex(row), getModelColIndex(column));
  }
/** Causes the cell to be edited */
public boolean editCellAt(long row, long column, EventObject e) {
  showCell(row, column);
  return editCellAt(getModelRowIndex(row), getModelColIndex(column), e);
  }

/** Returns the selection model */
protected LargeListSelectionModel getLargeSelectionModel() {
  // Reads JTable's field directly; getSelectionModel is final here and calls this method.
  ListSelectionModel model = super.getSelectionModel();
  if(!(model instanceof LargeListSelectionModel)) {
    throw new RuntimeException(getClass().getName() +
      ": invalid selection model found.");
    }
  return (LargeListSelectionModel) model;
  }

public void setRowLabelsVisible(final boolean visible) {
  // The work runs later on the event thread. A call made before the table is placed in a scroll
  // pane takes effect if the table is placed before the task runs; if the task finds no scroll
  // pane, it does nothing.
  SwingUtilities.invokeLater(new Runnable() {
    @Override
    public void run() {
      JScrollPane scrollPane = getScrollPane();
      if(scrollPane != null) {
        if(visible) scrollPane.setRowHeaderView(getRowHeader());
        else scrollPane.setRowHeaderView(null);
        }
      }
    });
  }
public void setColLabelsVisible(final boolean visible) {
  SwingUtilities.invokeLater(new Runnable() {
    @Override
    public void run() {
      JScrollPane scrollPane = getScrollPane();
      if(scrollPane != null) {
        if(visible) scrollPane.setColumnHeaderView(getTableHeader());
        else scrollPane.setColumnHeaderView(null);
        }
      }
    });
  }

/**
 * A table inside a scroll pane has a JViewport as its parent, so the pane is the viewport's
 * parent. A table placed directly in a JScrollPane is found as well. Anything else returns null.
 */
protected JScrollPane getScrollPane() {
  Component parent = getParent();
  if(parent != null && parent instanceof JViewport) parent = parent.getParent();
  return (parent != null && parent instanceof JScrollPane)? 
    (JScrollPane) parent : null;
  }

/** Sets height of all rows */
@Override
public void setRowHeight(int rowHeight) {
  super.setRowHeight(rowHeight);
  // The row labels must use the same height as the rows, or they drift out of line with them.
  // rowHeader is null while JTable's constructor sets its initial height.
  if(rowHeader != null) rowHeader.setRowHeight(rowHeight);
  }
protected RowHeader getRowHeader() {return rowHeader;}
protected VertScrollBar getVertScrollBar() {return vertScrollBar;}

protected int getTextWidth() {
  // The width of '0' serves as the per-character width when the row label column is sized.
  return getFontMetrics(getFont()).charWidth('0');
  }

/**
 * Both the start and end indices are converted with getRealRowIndex, so both get the top row offset.
 */
@Override
public final void setRowSelectionInterval(int start, int end) {
  // Swing passes window-relative indices. With the top at 200, a call for 3 to 7 selects real rows
  // 203 to 207.
  this.setRowSelectionInterval(getRealRowIndex(start), getRealRowIndex(end));
}
@Override
final public void addRowSelectionInterval(int start, int end) {
  // Same offset conversion as setRowSelectionInterval, but through ADD, so existing selections
  // stay.
  this.addRowSelectionInterval(getRealRowIndex(start), getRealRowIndex(end));
}

@Override
final public void changeSelection(int row, int col, boolean togglePress,
  boolean shiftPress) {
  // convert the row and column indices to reflect the true number of
  //   rows and columns in this table, taking the top row index into acct
  changeSelection(getRealRowIndex(row), getRealColIndex(col), togglePress,
    shiftPress);
  }

@Override
public boolean isCellSelected(int row, int col) {
  // Used by JTable when it paints: the view row becomes a real row, so painting reflects the long
  // selection model.
  return tableSelModel.isCellSelected(getRealRowIndex(row), getRealColIndex(col));
  }

/** Returns model object, which is actually a LargeListSelectionModel */
@Override
final public ListSelectionModel getSelectionModel() {
  // Returns the same object Swing holds. Since setSelectionModel only accepts a
  // LargeListSelectionModel, the check in getLargeSelectionModel passes for models installed
  // through it.
  return getLargeSelectionModel();
  }
/**
 * Goes straight to DESELECT with msg false. DESELECT is handled outside the autoSelect test, so it
 * clears both rows and columns whatever autoSelect is.
 */
@Override
public void clearSelection() {tableSelModel.clearSelection(false);}

/** Parameter must be a LargeListSelectionModel */
@Override
public void setSelectionModel(ListSelectionModel newModel) {
  // Only LargeListSelectionModel instances are accepted; anything else throws. JTable's own calls
  // at construction pass the model from createDefaultSelectionModel, which qualifies.
  if(newModel instanceof LargeListSelectionModel) {
    super.setSelectionModel(newModel);
    }
  else {
    throw new IllegalArgumentException(getClass().getName() +
      ": invalid selection model found.");
    }
  }

/** Returns model object, which is actually a LargeTableModel */
public LargeTableModel getLargeTableModel() {
  TableModel model = super.getModel();
  // Returns null, rather than throwing, when the model is a plain TableModel.
  return (model instanceof LargeTableModel)? (LargeTableModel) model : null;
  }

/**
 * Intersects [top, btm] with the window [topRow, topRow + visible rows], in real indices. A
 * negative btm means to the last row. With the top at 100 and 25 visible, 90..110 gives {100,
 * 110}, and 200..300 gives null.
 */
protected long[] getRowsVisible(long top, long btm) {
  if(top < 0) top = 0;
  if(btm < 0) btm = getNumberOfRows();
  long min = getTopRowIndex();
  long max = min + getNumberOfVisibleRows();
  long[] range = null;
  if(top <= max && btm >= min) {
    range = new long[] {Math.max(top, min), Math.min(btm, max)};
    }
  return range;
  }
  
/**
 * Same overlap, turned into window-relative ints: {100, 110} with the top at 100 becomes {0, 10}.
 * Returns null when nothing overlaps.
 */
protected int[] getModelRowsVisible(long top, long btm) {
  long[] range = getRowsVisible(top, btm);
  int[] rows = null;
  if(range != null) {
    rows = new int[] {getModelRowIndex(range[0]), getModelRowIndex(range[1])};
    }
  return rows;
  }

/** Convert from column name to column number */
abstract long getColumnIndex(String colName);

/** ListSelectionEvent equivalent that allows use of a long integer as a
 *  range value. */
public static class LargeListSelectionEvent extends ListSelectionEvent {
  
  private final long firstRow;
  private final long lastRow;
  
  public LargeListSelectionEvent(Object source, long firstRow, long lastRow,
    boolean isAdjusting) {
    // ListSelectionEvent only holds ints, so values above Integer.MAX_VALUE are capped for the
    // base class. The full long range is kept for getFirstRow and getLastRow.
    super(source, (int) Math.min(Integer.MAX_VALUE, firstRow),
      (int) Math.min(Integer.MAX_VALUE, lastRow), isAdjusting);
    this.firstRow = firstRow;
    this.lastRow = lastRow;
    }
  public long getFirstRow() {return firstRow;}
  public long getLastRow() {return lastRow;}
  @Override
  public int getFirstIndex() {return super.getFirstIndex();}
  @Override
  public int getLastIndex() {return super.getLastIndex();}
  }

/**
 * One-column JTable that draws row labels beside the main table. Its row count, row heights,
 * selection and key handling all come from the owning LargeJTable.
 */
public static class RowHeader extends JTable {

private final LargeJTable table;
private long lastRow = -1;
/**
 * -1 means the label width has not yet been computed.
 */
private int cellWidth = -1;

private RowHeader(final LargeJTable table) {
  this.table = table;
  RowHeaderModel model = new RowHeaderModel(table, this);
  setModel(model);
  // Shares the table's selection model at construction, so a row label click selects through the
  // same TableRowSelectionModel.
  setSelectionModel(table.getSelectionModel());
  setDefaultRenderer(String.class, model);
  }

/**
 * A label shows as selected only when its whole row is selected. The table's isRowSelected reaches
 * isRowSelected(long) through the row model's isSelectedIndex, with the top row offset added.
 */
@Override
public boolean isRowSelected(int row) {return table.isRowSelected(row);}
@Override
public int getRowHeight(int row) {return table.getRowHeight(row);}
@Override
public Dimension getPreferredScrollableViewportSize() {
  // Recomputes the label width each time the scroll pane lays out the header, so the width follows
  // the current row count.
  return new Dimension(getCellWidth(true), table.getHeight());
  }
@Override
public void changeSelection(int row, int column, boolean toggle,
  boolean extend) {
  // A label click selects the whole row: column -1 leads doAddCellSelection to treat it as a row
  // click, governed by the row click action.
  table.changeSelection(row, -1, toggle, extend);
  }

@Override
public void processMouseEvent(MouseEvent me) {
  // A right-button event clears the table selection before normal processing.
  if(me.getButton() == MouseEvent.BUTTON3) table.clearSelection();
  super.processMouseEvent(me);
  }

@Override
public void processKeyEvent(KeyEvent ke) {
  // Keys typed on the row labels go to the main table, so navigation behaves the same in both.
  table.processKeyEvent(ke);
  }

private int getCellWidth(boolean update) {
  // update true forces a recomputation; otherwise the cached width is used once it has been set.
  if(update || cellWidth < 0) {
    final int PAD = 2;
    int charWidth = table.getTextWidth();
    // Sized to the label of the last row plus two characters of padding. With 1,000,000 rows,
    // "999999" gives 6 + 2 = 8 characters, so 56 pixels when '0' is 7 pixels wide.
    int strLength = table.getRowID(table.getNumberOfRows() - 1).length() + PAD;
    int newWidth = strLength * charWidth;
    if(newWidth != cellWidth) {
      // A new width fires a structure change on the table model, so the columns are rebuilt with
      // the new size. The new width is stored only after that.
      table.getLargeTableModel().fireStructureChanged();
      cellWidth = newWidth;
      }
    }
  return cellWidth;
  }

public RowHeaderModel getRowHeaderModel() {return (RowHeaderModel) getModel();}

/** Provides access to fire methods of enclosing instance. */
protected static class RowHeaderModel extends AbstractTableModel
  implements TableCellRenderer, TableModelListener {
    
  private final RowHeader rowHeader;
  private final LargeJTable table;
  
  public RowHeaderModel(LargeJTable table, RowHeader header) {
    this.table = table;
    rowHeader = header;
    }
  @Override
  public void fireTableRowsUpdated(int start, int end) {
    super.fireTableRowsUpdated(start, end);
    }
  @Override
  public void fireTableRowsInserted(int start, int end) {
    super.fireTableRowsInserted(start, end);
    }
  @Override
  public void fireTableRowsDeleted(int start, int end) {
    super.fireTableRowsDeleted(start, end);
    }
  @Override
  public void fireTableStructureChanged() {
    super.fireTableStructureChanged();
    }

  @Override
  public int getColumnCount() {return 1;}
  /**
   * Label rows mirror the table's row count, which is the window size, not the total.
   */
  @Override
  public int getRowCount() {return table.getRowCount();}
  @Override
  public Class<?> getColumnClass(int col) {return String.class;}
  
  @Override
  public Object getValueAt(int row, int col) {
    // Label row r shows the ID of real row r + topRow, so the labels follow the scroll position.
    return table.getRowID(table.getRealRowIndex(row));
    }
  
  @Override
  public void tableChanged(TableModelEvent evt) {
    // Forwards events heard from a table model unchanged, so that listeners on this header model
    // see the same changes.
    fireTableChanged(evt);
    }
  
  /** Renders a row label with the table header renderer */
  @Override
  public Component getTableCellRendererComponent(JTable table, Object val,
    boolean isSelected, boolean hasFocus, int row, int col) {
    // size the label to the row height and the row header cell width
    TableCellRenderer renderer = table.getTableHeader().getDefaultRenderer();
    // The parameter table is the row header JTable, whose header supplies the renderer; this.table
    // is the LargeJTable, which supplies the row height.
    int height = this.table.getRowHeight(row);
    int width = rowHeader.getCellWidth(false);
    Component comp = renderer.getTableCellRendererComponent(table, val,
      isSelected, hasFocus, row, col);
    ((JComponent) comp).setPreferredSize(new Dimension(width, height));
    return comp;
    }
}
}

/** Handles all selection behavior, but delegate basic selection to
 *  row or column List Selection models */
public static class LargeTableSelectionModel {

/**
 * Names for the selection change types, in the same order as ANCHOR through DESELECT (1 to 5).
 */
public static final String selectionList = "Anchor,Click,ShiftClick,CtrlClick,Deselect";
  
/**
 * -1 means no anchor or lead; doExtendCellSelection then uses the clicked cell as the anchor.
 */
private long rowAnchor = -1;
private long rowLead = -1;
private long colAnchor = -1;
private long colLead = -1;
  
/** Selected rows. A row whose getColSet() returns null is selected in its
 *  entirety; otherwise only the individual columns in its set are
 *  selected. */
private final Vector<RowSelection> rowSet = new Vector<RowSelection>();

/** Selected columns */
private final BitSet colSet = new BitSet();

/**
 * Adapters that show this model through Swing's ListSelectionModel API, one for rows with the top
 * row offset and one for columns.
 */
private final TableRowSelectionModel rowSelModel;
private final TableColSelectionModel colSelModel;
private final LargeJTable table;

/** Selection change types. */
protected static final int ANCHOR = 1;
protected static final int CLICK = 2;
protected static final int CTRL_CLICK = 3;
protected static final int SHIFT_CLICK = 4;
protected static final int DESELECT = 5;

// like list selection model, but allow use of long indices
protected static final int SET = -1;
/**
 * Interval operations use negative codes so that they never collide with the click types. DESELECT
 * is shared by both switches.
 */
protected static final int ADD = -2;
protected static final int REMOVE = -3;
  
protected LargeTableSelectionModel(LargeJTable table) {
  this.table = table;
  rowSelModel = new TableRowSelectionModel(this, table);
  colSelModel = new TableColSelectionModel(this, table);
  }

public LargeListSelectionModel getRowSelModel() {return rowSelModel;}
public LargeListSelectionModel getColSelModel() {return colSelModel;}

protected LargeJTable getTable() {return table;}
protected LargeTableModel getLargeTableModel() {
  return getTable().getLargeTableModel();
  }

@Override
public String toString() {
  StringBuilder str = new StringBuilder(128);
  str.append(getClass().getName());
  str.append(": SelectColumns(");
  str.append(colSet);
  str.append("),");
  for(RowSelection rowsel : rowSet) str.append(" ").append(rowsel);
  return str.toString();
  }

/**
 * A new array, but it holds the live RowSelection objects, so changing their column sets changes
 * the selection itself.
 */
protected RowSelection[] getCurrentSelection() {
  return rowSet.toArray(new RowSelection[0]);
  }

/** Return true if the entire row is selected */
public final boolean isRowSelected(long row) {return isCellSelected(row, -1);}
public final boolean isColSelected(long col) {return isCellSelected(-1, col);}

public boolean isCellSelected(long row, long col) {
  boolean selected = false;
  // With a negative row, only the column BitSet counts, and a negative column is never selected.
  if(row < 0) selected = col >= 0 && colSet.get((int) col);
  else {
    RowSelection rowSelection = getRowSel(row);
    if(rowSelection != null) {
      // An entry with no column set means the whole row is selected, whatever the column.
      selected = rowSelection.getColSet() == null;
      if(!selected && col >= 0) {
        // A partly selected row matches a column in the global colSet or in its own set. A row
        // with no entry returns false, even when its column is in colSet.
        selected = colSet.get((int) col) || 
          rowSelection.getColSet().get((int) col);
        }
      }
    }
  return selected;
  }

/** Fire single cell selection change */
protected void fireCellSelectionChange(long row, long col) {
  // Single cells go through the row-range hook with the row as both bounds.
  fireRowSelectionChange(row, row, col);
  }
protected final void fireRowSelectionChange(long row) {
  fireRowSelectionChange(row, row, -1);
  }
protected final void fireRowSelectionChange(long topRow, long btmRow) {
  fireRowSelectionChange(topRow, btmRow, -1);
  }
/**
 * The column is not used here; the row model fires one event for the rows. Subclasses can override
 * this hook, which the BitSet overload calls once per column.
 */
protected void fireRowSelectionChange(long topRow, long btmRow, long colSel) {
  rowSelModel.fireSelectionChange(topRow, btmRow, false);
  }
protected final void fireRowSelectionChange(long topRow, long btmRow,
  BitSet colSel) {
  if(colSel == null) fireRowSelectionChange(topRow, btmRow);
  else {
    // Walks the set bits. A set of three columns calls the hook three times over the same row
    // range.
    for(int col = colSel.nextSetBit(0); col >= 0;
      col = colSel.nextSetBit(col + 1)) fireRowSelectionChange(topRow, btmRow, col);
    }
  }
protected final void fireColSelectionChange(long col) {
  colSelModel.fireSelectionChange(col, col, false);
  }
protected void fireColSelectionChange(long startCol, long endCol) {
  colSelModel.fireSelectionChange(startCol, endCol, false);
  }

/**
 * Goes through changeCellSelection, so msg says whether it counts as user initiated. DESELECT
 * leaves the anchor and lead as they are.
 */
public final void clearSelection(boolean msg) {
  changeCellSelection(-1, -1, DESELECT, msg);
  }
protected void doClearSelection(boolean msg) {
  doClearRowSelection(msg);
  doClearColSelection(msg);
  }
protected void doClearRowSelection(boolean msg) {
  if(!rowSet.isEmpty()) {
    // The bounds are read before clearing, since both getters return -1 once rowSet is empty. They
    // give the range the change event covers.
    long firstRow = getFirstRowSelected();
    long lastRow = getLastRowSelected();
    rowSet.clear();
    fireRowSelectionChange(firstRow, lastRow);
    }
  }
protected void doClearColSelection(boolean msg) {
  if(!colSet.isEmpty()) {
    long firstCol = getFirstColSelected();
    long lastCol = getLastColSelected();
    colSet.clear();
    fireColSelectionChange(firstCol, lastCol);
    }
  }

/** Change selection as a result of user clicking cells.
 *  @param row row index in actual table at which to select (use real index for virtual tables)
 *  @param col column index in model at which to select
 *  @param toggle whether Ctrl key is being pressed
 *  @param extend whether Shift key is being pressed */
public final void changeSelection(long row, long col, boolean toggle,
  boolean extend) {
  // Maps Swing's key state to a change type. In multiple-interval mode, Ctrl+Shift gives ANCHOR
  // (only the anchor moves), Ctrl gives CTRL_CLICK, Shift gives SHIFT_CLICK and a plain click
  // gives CLICK. Single mode always gives CLICK.
  int mode = rowSelModel.getSelectionMode();
  int type = 0;
  if(mode == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION) {
    if(toggle) {
      if(extend) type = ANCHOR;
      else type = CTRL_CLICK;
      }
    else if(extend) type = SHIFT_CLICK;
    else type = CLICK;
    }
  else if(mode == ListSelectionModel.SINGLE_SELECTION) type = CLICK;
  else {
    // SINGLE_INTERVAL_SELECTION
    type = extend? SHIFT_CLICK : CLICK;
    }
  changeCellSelection(row, col, type, true);
  }

/** Change selection from either a mouse press or e.g. programmatic call to
 *  selection model methods 
 *  @param row row index on the actual table at which to perform action (use real index for virtual tables)
 *  @param col column index on the table model at which to perform action
 *  @param type type of action (click, shift-click, etc.)
 *  @param msg true if this is a user initiated event */
protected void changeCellSelection(long row, long col, int type, boolean msg) {
  // A user event (msg true) changes the selection only when autoSelect is on. Programmatic calls
  // (msg false) always go through.
  if(table.autoSelect || !msg) {
    switch(type) {
      case ANCHOR:
        break;
      case CLICK:
        doClearSelection(msg);
        doAddCellSelection(row, row, col, col, msg);
        break;
      case SHIFT_CLICK:
        // extend from the current anchor
        doExtendCellSelection(row, col, msg);
        break;
      case CTRL_CLICK:
        doToggleCellSelection(row, col, msg);
        break;
      }
    }
  // DESELECT is outside the autoSelect test, so clearing works even when clicks do not select.
  if(type == DESELECT) {
    doClearSelection(msg);
    }
  // Every type but SHIFT_CLICK and DESELECT moves the anchor and lead to this cell, even when
  // autoSelect blocked the selection change. A later Shift-click then extends from here.
  if(type != SHIFT_CLICK && type != DESELECT) {
    // reset anchor and lead
    setRowAnchor(row);
    setRowLead(row);
    setColAnchor(col);
    setColLead(col);
    }
  }

/**
 * Row interval changes come from TableRowSelectionModel. cols is null, so each row is selected or
 * removed whole. SET clears rows and columns first.
 */
protected void changeRowSelection(long indexTop, long indexBtm, int type, boolean msg) {
  switch(type) {
    case SET:
      doClearSelection(msg);
      doAddRowSelection(indexTop, indexBtm, (BitSet) null, msg);
      break;
    case ADD:
      doAddRowSelection(indexTop, indexBtm, (BitSet) null, msg);
      break;
    case REMOVE:
      doRemoveRowSelection(indexTop, indexBtm, (BitSet) null, msg);
      break;
    case DESELECT:
      doClearSelection(msg);
      break;
    }
  }
protected void changeColSelection(long col1, long col2, int type,
  boolean msg) {
  switch(type) {
    case SET:
      // SET has no break: it clears everything and then runs into ADD to select col1..col2.
      doClearSelection(msg);
    case ADD:
      doAddColSelection(col1, col2, msg);
      break;
    case REMOVE:
      doRemoveColSelection(col1, col2, msg);
      break;
    case DESELECT:
      doClearSelection(msg);
      break;
    }
  }
protected void doExtendCellSelection(long row, long col, boolean msg) {
  // extend to cover this cell
  if(getRowAnchor() < 0) setRowAnchor(row);
  if(getColAnchor() < 0) setColAnchor(col);
  // The rectangle spans from the anchor to the clicked cell. With the anchor at (10, 2) and a
  // click at (4, 5), rows 4..10 by columns 2..5 are selected after a clear.
  long rowStart = Math.min(getRowAnchor(), row);
  long rowEnd = Math.max(getRowAnchor(), row);
  long colStart = Math.min(getColAnchor(), col);
  long colEnd = Math.max(getColAnchor(), col);
  doClearSelection(msg);
  doAddCellSelection(rowStart, rowEnd, colStart, colEnd, msg);
  }
/**
 * isCellSelected also counts a whole-row selection. Ctrl-clicking a cell in a fully selected row
 * goes to remove, and doRemoveRowSelection leaves such rows unchanged.
 */
protected void doToggleCellSelection(long row, long col, boolean msg) {
  // toggle value of this cell
  if(isCellSelected(row, col)) {
    doRemoveCellSelection(row, row, col, col, msg);
    }
  else doAddCellSelection(row, row, col, col, msg);
  }
public void doAddCellSelection(long topRow, long btmRow, long col1, long col2,
  boolean msg) {
  boolean ignore = false;
  // topRow < 0 marks a column header click and col1 < 0 a row label click. Each is allowed only
  // when its click action is Select.
  if(topRow < 0) ignore = table.colAction != COL_ACTION_SELECT;
  else if(col1 < 0) ignore = table.rowAction != ROW_ACTION_SELECT;
  else {
    // now what to select depends on cellAction settings
    if(table.cellAction == CELL_ACTION_ROW) {
      // select all cells in the row; note col1 and col2 are ignored
      col1 = -1;
      col2 = -1;
      }
    else if(table.cellAction == CELL_ACTION_COL) {
      // select all cells on columns col1 through col2
      topRow = -1;
      btmRow = -1;
      }
    else if(table.cellAction != CELL_ACTION_SELECT) {
      // any other cell action is NONE
      ignore = true;
      }
    }
  if(!ignore) {
    BitSet set = null;
    // Builds the column set col1..col2. Clicking cell (5, 2) with the Select action gives {2}, and
    // the call adds row 5 with that set.
    if(col1 >= 0 && col2 >= col1) {
      set = new BitSet((int) col2);
      set.set((int) col1, (int) col2 + 1);
      }
    // Rows -1..-1 (a column action) become every row 0..rows-1, each given the column set.
    if(topRow == -1 && btmRow == -1 && table != null) {
      topRow = 0;
      btmRow = table.getNumberOfRows() - 1;
      }
    doAddRowSelection(topRow, btmRow, set, msg);
    }
  }
protected void doAddRowSelection(long topRow, long btmRow, BitSet cols,
  boolean msg) {
  // rowSet stays sorted by row: a new entry goes in at its binary search point with its own clone
  // of cols. An existing entry is either widened to the whole row or ORed with cols.
  for(long row = topRow; row <= btmRow; row++) {
    RowSelection rowSel = getRowSel(row);
    if(rowSel == null) {
      // row not yet selected; add an entry for this row with its own column set
      rowSet.add(getRowSelIndex(row),
        new RowSelection(row, cols == null? null : (BitSet) cols.clone()));
      }
    else if(cols == null || rowSel.getColSet() == null) {
      // either side selects the whole row
      rowSel.setColSet(null);
      }
    else rowSel.getColSet().or(cols);
    }
  // Fires once per selected column, or once for the whole rows when cols is null.
  fireRowSelectionChange(topRow, btmRow, cols);
  }
public void doAddColSelection(long col1, long col2, boolean msg) {
  // col2 is inclusive, hence + 1 as BitSet's end bound. Columns are cast to int.
  colSet.set((int) col1, (int) col2 + 1);
  fireColSelectionChange(col1, col2);
  }

public void doRemoveCellSelection(long topRow, long btmRow, long col1,
  long col2, boolean msg) {
  // A negative column removes whole rows; otherwise the columns col1..col2 are removed from each
  // row.
  if(col1 < 0) doRemoveRowSelection(topRow, btmRow, (BitSet) null, msg);
  else {
    BitSet cols = new BitSet();
    cols.set((int) col1, (int) col2 + 1);
    doRemoveRowSelection(topRow, btmRow, cols, msg);
    }
  }
public void doRemoveRowSelection(long topRow, long btmRow, BitSet cols,
  boolean msg) {
  for(long row = topRow; row <= btmRow; row++) {
    RowSelection rowSel = getRowSel(row);
    if(rowSel != null) {
      // A null cols drops the row's entry, whether it was selected whole or in part.
      if(cols == null) rowSet.remove(getRowSelIndex(row));
      else if(rowSel.getColSet() == null) {
        // row selected in its entirety is left unchanged
        }
      else {
        // An entry whose columns all match is dropped; otherwise only those columns are cleared
        // from its set.
        if(cols.equals(rowSel.getColSet())) rowSet.remove(getRowSelIndex(row));
        else rowSel.getColSet().andNot(cols);
        }
      }
    }
  fireRowSelectionChange(topRow, btmRow, cols);
  }
public void doRemoveColSelection(long col1, long col2, boolean msg) {
  colSet.clear((int) col1, (int) col2 + 1);
  fireColSelectionChange(col1, col2);
  }

/**
 * rowSet is sorted by index, so the first and last entries hold the smallest and largest selected
 * rows.
 */
public long getFirstRowSelected() {
  return rowSet.isEmpty()? -1 : rowSet.get(0).getIndex();
  }
public long getFirstColSelected() {return colSet.nextSetBit(0);}
public long getLastRowSelected() {
  return rowSet.isEmpty()? -1 : rowSet.get(rowSet.size() - 1).getIndex();
  }
/**
 * Walks every set bit to find the highest; -1 when no column is selected.
 */
public long getLastColSelected() {
  int last = -1;
  if(!colSet.isEmpty()) {
    for(int i = colSet.nextSetBit(0); i >= 0; i = colSet.nextSetBit(i+1)) {
      last = i;
       }
    }
  return last;
  }

public boolean isRowSelectionEmpty() {return rowSet.isEmpty();}
public boolean isColSelectionEmpty() {return colSet.isEmpty();}

/**
 * getRowSelIndex returns the insertion point, so an entry there is a match only if its index
 * equals the row.
 */
private RowSelection getRowSel(long index) {
  int i = getRowSelIndex(index);
  RowSelection rowSel = null;
  if(i < rowSet.size()) {
    rowSel = rowSet.get(i);
    if(rowSel.getIndex() != index) rowSel = null;
    }
  return rowSel;
  }
private int getRowSelIndex(long index) {
  int i = 0;
  if(rowSet.size() > 0 && index >= 0) {
    // The key is a Long, so the search calls RowSelection.compareTo with a Number. A negative
    // index, or an empty rowSet, gives 0.
    i = Collections.binarySearch(rowSet, Long.valueOf(index));
    // A miss returns -(insertion point) - 1, and this turns it back into the insertion point used
    // by add.
    if(i < 0) i = -i - 1;
    }
  return i;
  }

private final void setAnchor(long row, long col) {
  setRowAnchor(row);
  setColAnchor(col);
  }
private final void setLead(long row, long col) {
  setRowLead(row);
  setColLead(col);
  }

public long getRowAnchor() {return rowAnchor;}
public long getRowLead() {return rowLead;}
public long getColAnchor() {return colAnchor;}
public long getColLead() {return colLead;}

public void setRowAnchor(long rowIndex) {
  rowAnchor = rowIndex;
  }
public void setRowLead(long rowIndex) {
  rowLead = rowIndex;
  }
public void setColAnchor(long colIndex) {
  colAnchor = colIndex;
  }
public void setColLead(long colIndex) {
  colLead = colIndex;
  }
}

/**
 * Renderer variant that receives long row and column indices together with the LargeJTable.
 */
public static interface LargeTableCellRenderer extends TableCellRenderer {
public Component getTableCellRendererComponent(LargeJTable table, Object value,
  boolean isSelected, boolean hasFocus, long row, long column);
}

/**
 * Editor variant that receives long row and column indices together with the LargeJTable.
 */
public static interface LargeTableCellEditor extends TableCellEditor {
public Component getTableCellEditorComponent(LargeJTable table, Object value,
  boolean isSelected, long row, long column);
}

/** Large row selection model: changes row and column labels to long */
public static interface LargeListSelectionModel extends ListSelectionModel {
/**
 * Long-index versions of the ListSelectionModel calls; the indices are real rows or model columns.
 */
public void setSelectionInterval(long index0, long index1);
public void addSelectionInterval(long index0, long index1);
public void removeSelectionInterval(long index0, long index1);

public long getFirstSelectionIndex();
public long getLastSelectionIndex();
public boolean isSelectedIndex(long index);

public long getSelectionAnchor();
public void setSelectionAnchor(long index);

public long getSelectionLead();
public void setSelectionLead(long index);

public void insertIndexInterval(long index, long length,
  boolean before);
public void removeIndexInterval(long index0, long index1);
}

/** Table model with long indices and fire methods for change
 *  notifications. */
public static interface LargeTableModel extends TableModel {
/**
 * Long-index versions of the table model access, plus fire methods the table uses, such as
 * fireStructureChanged when the row label width changes.
 */
public boolean isCellEditable(long row, long column);
public Object getValueAt(long row, long column);
public void setValueAt(Object value, long row, long column);
public void fireNeedsRedraw(long firstRow, long lastRow);
public void fireRowsInserted(long firstRow, long lastRow);
public void fireRowsDeleted(long firstRow, long lastRow);
public void fireStructureChanged();
}

// Selection Listener
public static class SelectionListener {
  }

/** Row selection model that delegates to the table selection model, with
 *  int indices offset by the top row index. */
private static class TableRowSelectionModel extends DefaultListSelectionModel 
  implements LargeListSelectionModel {

/**
 * Every selection state lives in tsm; this class keeps no selection of its own.
 */
protected final LargeTableSelectionModel tsm;
protected final LargeJTable table;

public TableRowSelectionModel(LargeTableSelectionModel tsm, LargeJTable table) {
  this.tsm = tsm;
  this.table = table;
  // Multiple intervals by default; changeSelection reads this mode to map key state to click
  // types.
  setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
  }
@Override
public void setSelectionInterval(long index0, long index1) {
  tsm.changeRowSelection(index0, index1, LargeTableSelectionModel.SET, true);
  }
@Override
public void addSelectionInterval(long index0, long index1) {
  tsm.changeRowSelection(index0, index1, LargeTableSelectionModel.ADD, true);
  }
@Override
public void removeSelectionInterval(long index0, long index1) {
  tsm.changeRowSelection(index0, index1, LargeTableSelectionModel.REMOVE, true);
  }
@Override
public void clearSelection() {
  tsm.changeRowSelection(-1, -1, LargeTableSelectionModel.DESELECT, true);
  }
@Override
public boolean isSelectionEmpty() {return tsm.isRowSelectionEmpty();}
@Override
public boolean isSelectedIndex(long row) {return tsm.isRowSelected(row);}
@Override
public long getFirstSelectionIndex() {return tsm.getFirstRowSelected();}
@Override
public long getLastSelectionIndex() {return tsm.getLastRowSelected();}

@Override
public long getSelectionAnchor() {return tsm.getRowAnchor();}
@Override
public long getSelectionLead() {return tsm.getRowLead();}
@Override
public void setSelectionAnchor(long index) {tsm.setRowAnchor(index);}
@Override
public void setSelectionLead(long index) {tsm.setRowLead(index);}

@Override
public void insertIndexInterval(long index, long length, boolean before) {
  // not used
  }
@Override
public void removeIndexInterval(long index0, long index1) {
  // not used
  }

/**
 * Int indices from Swing are relative to the window; adding the top row gives real rows.
 */
protected long getOffset() {return table.getTopRowIndex();}

/** Convert row index to real index */
@Override
final public boolean isSelectedIndex(int row) {
  // With the top at 500, Swing's query for row 3 checks real row 503.
  return isSelectedIndex(getOffset() + row);
  }
@Override
final public int getAnchorSelectionIndex() {
  // Anchor and lead are kept as real rows and are shifted back into the window for Swing. They can
  // be negative when the anchor is above the window.
  return (int) (getSelectionAnchor() - getOffset());
  }
@Override
final public int getLeadSelectionIndex() {
  return (int) (getSelectionLead() - getOffset());
  }
@Override
final public void setLeadSelectionIndex(int index) {
  setSelectionLead(getOffset() + index);
  }
@Override
final public void setAnchorSelectionIndex(int index) {
  setSelectionAnchor(getOffset() + index);
  }
@Override
final public void insertIndexInterval(int index, int length,
  boolean before) {
  insertIndexInterval(getOffset() + index, length, before);
  }
@Override
final public void setSelectionInterval(int index0, int index1) {
  // Both bounds get the offset, so a Swing drag over rows 2..6 with the top at 100 selects real
  // rows 102..106.
  setSelectionInterval(getOffset() + index0, getOffset() + index1);
  }
@Override
final public void addSelectionInterval(int index0, int index1) {
  addSelectionInterval(index0 + getOffset(), index1 + getOffset());
  }
@Override
final public void removeIndexInterval(int index0, int index1) {
  removeIndexInterval(index0 + getOffset(), index1 + getOffset());
  }
@Override
final public void removeSelectionInterval(int index0, int index1) {
  removeSelectionInterval(index0 + getOffset(), index1 + getOffset());
  }
@Override
final public int getMaxSelectionIndex() {
  // view-relative like the others; -1 also when every selected row is above the top row
  return (int) Math.min(Integer.MAX_VALUE, Math.max(-1, getLastSelectionIndex() - getOffset()));
  }
@Override
final public int getMinSelectionIndex() {
  // With the top at 100 and rows 90..150 selected, max is 50 and min is max(0, -10) = 0. When
  // every selected row is above the window, max is -1 and the min with it also gives -1.
  return Math.min(getMaxSelectionIndex(), (int) Math.max(0, getFirstSelectionIndex() - getOffset()));
  }

public void fireSelectionChange(long topRow, long btmRow, boolean adjusting) {
  // Real rows are changed back to window-relative ints before the ListSelectionModel event is
  // fired; rows above the window come out negative.
  int start = (int) (topRow - getOffset());
  int end = (int) (btmRow - getOffset());
  fireValueChanged(start, end, adjusting);
  }
}

/**
 * Reuses the row adapter for columns: calls go to the column operations of the selection model,
 * and getOffset is 0 since columns are not windowed.
 */
private static class TableColSelectionModel extends TableRowSelectionModel {

public TableColSelectionModel(LargeTableSelectionModel tsm, LargeJTable table) {
  super(tsm, table);
  }
@Override
public void setSelectionInterval(long index0, long index1) {
  tsm.changeColSelection(index0, index1, LargeTableSelectionModel.SET, true);
  }
@Override
public void addSelectionInterval(long index0, long index1) {
  tsm.changeColSelection(index0, index1, LargeTableSelectionModel.ADD, true);
  }
@Override
public void removeSelectionInterval(long index0, long index1) {
  tsm.changeColSelection(index0, index1, LargeTableSelectionModel.REMOVE, true);
  }
@Override
public void clearSelection() {
  tsm.changeColSelection(-1, -1, LargeTableSelectionModel.DESELECT, true);
  }
@Override
public boolean isSelectionEmpty() {return tsm.isColSelectionEmpty();}
@Override
public boolean isSelectedIndex(long col) {return tsm.isColSelected(col);}
@Override
public long getFirstSelectionIndex() {return tsm.getFirstColSelected();}
@Override
public long getLastSelectionIndex() {return tsm.getLastColSelected();}

@Override
public long getSelectionAnchor() {return tsm.getColAnchor();}
@Override
public long getSelectionLead() {return tsm.getColLead();}
@Override
public void setSelectionAnchor(long index) {tsm.setColAnchor(index);}
@Override
public void setSelectionLead(long index) {tsm.setColLead(index);}

@Override
public void insertIndexInterval(long index, long length,
  boolean before) {
  // not used
  }
@Override
public void removeIndexInterval(long index0, long index1) {
  // not used
  }

@Override
protected long getOffset() {return 0;}
}

/** Associates a row with a set of selected columns, so that large
 *  numbers of rows can be selected with sparse storage. */
protected static class RowSelection implements Comparable<Object> {
  
  /** The row index of this selection, on the actual table. */
  private long index;
  
  /** The selected columns in this row; null if the whole row is selected */
  private BitSet set;
  
  /**
   * A row with no column set is selected whole.
   */
  public RowSelection(long index) {this(index, null);}
  public RowSelection(long index, BitSet set) {
    this.index = index;
    this.set = set;
    }
  public long getIndex() {return index;}
  public BitSet getColSet() {return set;}
  
  public void setIndex(long row) {index = row;}
  public void setColSet(BitSet cs) {
    set = cs;
    }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Folds the long index into an int the usual way: the high 32 bits are XORed with the low
    // ones.
    result = prime * result + (int) (index ^ (index >>> 32));
    result = prime * result + ((set == null) ? 0 : set.hashCode());
    return result;
    }
  @Override
  public boolean equals(Object obj) {
    if(this == obj) return true;
    if(obj == null) return false;
    if(getClass() != obj.getClass()) return false;
    final RowSelection other = (RowSelection) obj;
    if(index != other.index) return false;
    if(set == null) {
      if(other.set != null) return false;
      }
    else if(!set.equals(other.set)) return false;
    return true;
    }
  @Override
  public int compareTo(Object o) {
    // compares against either a row index or another RowSelection
    long diff = 0;
    if(o instanceof Number) {
      // Also compares with a plain Number, which lets getRowSelIndex search rowSet with a Long
      // key.
      diff = getIndex() - ((Number) o).longValue();
      }
    else {
      diff = getIndex() - ((RowSelection) o).getIndex();
      }
    // The long difference is clamped, not cast, so its sign survives. A difference of 2^32 would
    // cast to 0 and report equal; clamped, it gives Integer.MAX_VALUE.
    return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, diff));
    }
  @Override
  public String toString() {
    // For example, "SelectRow(row=7, cells=ALL)", or "SelectRow(row=7, cells={1, 2})" when only
    // some columns are set.
    String str = null;
    if(getColSet() == null) {
      str = "SelectRow(row=" + getIndex() + ", cells=ALL)";
      }
    else str = "SelectRow(row=" + getIndex() + ", cells=" + getColSet() + ")";
    return str;
    }
  }
  
/**
 * Vertical scroll bar whose model drives topRow instead of pixel offsets.
 */
protected static class VertScrollBar extends JScrollBar {
public VertScrollBar(LargeJTable table) {
  super(JScrollBar.VERTICAL);
  setModel(new VertScrollBarModel(this, table));
  // The increments are pinned: the setters ignore their argument and store the fixed UNIT_INC and
  // BLOCK_INC, which the getters also return.
  setUnitIncrement(0);
  setBlockIncrement(0);
  }
@Override
public int getUnitIncrement() {return VertScrollBarModel.UNIT_INC;}
@Override
public int getBlockIncrement() {return VertScrollBarModel.BLOCK_INC;}
@Override
public void setUnitIncrement(int inc) {super.setUnitIncrement(getUnitIncrement());}
@Override
public void setBlockIncrement(int inc) {super.setBlockIncrement(getBlockIncrement());}
@Override
public void setValue(int value) {
  // The model's value depends on topRow, which changes inside the call, so the bar is laid out and
  // painted again.
  super.setValue(value);
  revalidate();
  repaint();
  }
}

/**
 * Range model that treats the value as a position in 1..10001, scaled to the total rows. Values
 * far outside that range are read as unit or block steps, so topRow moves by whole rows.
 */
private static class VertScrollBarModel extends DefaultBoundedRangeModel {

  private static final int MIN_VALUE = 1;
  private static final int MAX_VALUE = 10001;
  /**
   * Adding UNIT_INC to a position in 1..10001 gives at least 10,000,001, and subtracting it gives
   * a value from -9,999,999 to -9,989,999. updateValue reads those bands as one row down or up.
   */
  private static final int UNIT_INC = +10000000;
  /**
   * BLOCK_INC steps land at or above 100,000,001 or below -10,000,000, which updateValue reads as
   * block moves.
   */
  private static final int BLOCK_INC = +100000000;
  private static final double BLOCK_OVERLAP = 0.8;
  private static final int MIN_EXTENT = 0;
  private static final int MAX_EXTENT = 10000;

  private final VertScrollBar scrollBar;
  private final LargeJTable table;
  
  public VertScrollBarModel(VertScrollBar scrollBar, LargeJTable table) {
    // Starts at value 1, extent 0, range 1..10001; the overrides below keep min and max fixed.
    super(MIN_VALUE, MIN_EXTENT, MIN_VALUE, MAX_VALUE);
    this.scrollBar = scrollBar;
    this.table = table;
    }
  @Override
  public int getExtent() {
    // Visible rows as a share of the range: 40 of 1,000,000 rows gives 0, and 40 of 100 rows gives
    // 4000.
    int pos = getRelativePos(table.getNumberOfVisibleRows(), 0);
    return pos;
    }
  @Override
  public int getValue() {
    // The thumb position comes from topRow, not stored state: top 500,000 of 1,000,000 rows gives
    // (int) 5000.5 = 5000.
    int pos = getRelativePos(table.getTopRowIndex(), MIN_VALUE);
    return pos;
    }
  /**
   * Range bounds and extent ignore callers; they always come from MIN_VALUE, MAX_VALUE and the row
   * counts.
   */
  @Override
  public void setMinimum(int min) {}
  @Override
  public void setMaximum(int max) {}
  @Override
  public void setExtent(int vis) {}
  @Override
  public void setValue(int val) {
    // Routed through setRangeProperties, so that every value change moves topRow first.
    setRangeProperties(val, getExtent(), MIN_VALUE, MAX_VALUE, getValueIsAdjusting());
    }
  @Override
  public void setRangeProperties(int val, int ext, int min, int max, boolean adj) {
    // The incoming value moves topRow, then the stored range is rebuilt from the new topRow; the
    // ext, min and max arguments are dropped.
    updateValue(val);
    super.setRangeProperties(getValue(), getExtent(), MIN_VALUE, MAX_VALUE, adj);
    scrollBar.revalidate();
    scrollBar.repaint();
    }
  @Override
  public void setValueIsAdjusting(boolean flag) {
    // Rebuilds the range from the current topRow with the new adjusting flag, keeping the stored
    // value in step with the table.
    super.setRangeProperties(getValue(), getExtent(), MIN_VALUE, MAX_VALUE, flag);
    scrollBar.revalidate();
    scrollBar.repaint();
    }
  private void updateValue(int value) {
    double totalRows = table.getNumberOfRows();
    double topRow = table.getTopRowIndex();
    // block increment and decrement move by the visible rows, less overlap
    double size = table.getNumberOfVisibleRows() * BLOCK_OVERLAP;
    // For thumb drags: value 5001 on a 1,000,000-row table gives 5000 / 10000 * 1,000,000 =
    // 500,000.
    double pos = (((double) value) - 1) / (MAX_VALUE - MIN_VALUE) * totalRows;
    double row = 0;
    boolean ignore = false;
    String type = null;
    // Bands are tested from largest down. A block step moves by 80% of the visible rows, so 25
    // visible rows move 20.
    if(value >= BLOCK_INC) {
      type = "BLOCK_INC";
      row = topRow + size;
      }
    else if(value >= UNIT_INC) {
      type = "UNIT_INC";
      row = topRow + 1;
      }
    else if(value >= MIN_VALUE) {
      type = "TRACK";
      row = pos;
      }
    else if(value == 0) {
      // A value of 0 leaves topRow as it is.
      type = "IGNORE";
      // ignore the call
      row = topRow;
      ignore = true;
      }
    else if(value >= -UNIT_INC) {
      type = "UNIT_DEC";
      row = topRow - 1;
      }
    else {
      type = "BLOCK_DEC";
      row = topRow - size;
      }
    // The target row is rounded; setTopRowIndex then clamps it into [0, rows - visible].
    row = Math.round(row);
    if(!ignore) table.setTopRowIndex((long) row);
    }
  private int getRelativePos(long row, int def) {
    double totalRows = table.getNumberOfRows();
    int pos = def;
    // With no rows, def is returned, which avoids dividing by zero.
    if(totalRows > 0) pos = (int) (((double) row) / totalRows * MAX_VALUE);
    return pos;
    }
  }
}
