package nxm.sys.libg;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/** A sheet of cells in rows and columns (a spreadsheet view). Rows and columns are counted
 *  from 1; 0 means none (no selection).
**/

public class GridSheet
	extends JScrollPane
{
	private static final long serialVersionUID = 2012021190313L;

	/** Implemented by the owner of a grid sheet (for example the command showing it). */
	public interface GridSheetReference
	{
		GridSheet getGridSheet();
	}

	private final DefaultTableModel model;
	private final JTable table;

	public GridSheet(int rows, int cols)
	{
		model = new DefaultTableModel(Math.max(0, rows), Math.max(0, cols));
		table = new JTable(model);
		table.setCellSelectionEnabled(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setViewportView(table);
	}

	public GridSheet()
	{
		this(10, 5);
	}

	public int getRowCount() { return model.getRowCount(); }

	public int getColumnCount() { return model.getColumnCount(); }

	/** Grows the sheet to at least rows by cols. */
	public void setSheetSize(int rows, int cols)
	{
		if (cols > model.getColumnCount()) model.setColumnCount(cols);
		if (rows > model.getRowCount()) model.setRowCount(rows);
	}

	/** @return the value of cell row,col (1-based), or null outside the sheet */
	public Object getCell(int row, int col)
	{
		if (row < 1 || col < 1 || row > model.getRowCount() || col > model.getColumnCount()) return null;
		return model.getValueAt(row - 1, col - 1);
	}

	/** @return the selected row (1-based), 0 for none */
	public int getSelectedRow() { return table.getSelectedRow() + 1; }

	/** @return the selected column (1-based), 0 for none */
	public int getSelectedColumn() { return table.getSelectedColumn() + 1; }

	public JTable getTable() { return table; }
}
