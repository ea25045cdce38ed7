package nxm.sys.libg;

import java.util.concurrent.locks.ReentrantLock;

import nxm.sys.inc.ListFile;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Table;

/**
 * A layer of the records (columns) of a type 3000 or 6000 file (or of a CSV file): each record chosen by the
 * trace list is drawn as one line against the element index, in its own colour.
 * The trace list has the form |A|B|C| (record names) or * for all records.
 */
public class LayerMulti extends Layer
{
	/** Names of the records, and their values (record, element); hidden records are null */
	protected String[] recNames = new String[0];
	protected double[][] recData = new double[0][];
	/** True once the current frame has been drawn */
	protected boolean frameDrawn;
	private int[] recOffsets = new int[0];
	private char[] recFormats = new char[0];
	private String traces = "*";
	private final ReentrantLock drawLock = new ReentrantLock();

	public LayerMulti()
	{
		super("Multi");
	}

	protected LayerMulti(String type)
	{
		super(type);
	}

	/** @return a new layer of this kind (the layer made for CSV files) */
	public static Layer getLayer()
	{
		return new LayerMulti();
	}

	/** Qualifier TRACES (or T) picks the records drawn. */
	@Override
	public boolean setFile(PlotFile pf, Table tab, Args MA)
	{
		setFile(pf);
		if (isCsv()) {
			// a CSV file: its columns are the records, its rows the elements
			ListFile lf = (ListFile) pf;
			int nrec = lf.getRecordDefCount();
			recNames = new String[nrec];
			recFormats = new char[nrec];
			for (int i = 0; i < nrec; i++) {
				// Names are trimmed and upper-cased, as the trace list is, so matching ignores
				// case.
				recNames[i] = lf.getRecordDef(i).getS("NAME").trim().toUpperCase();
				// Only the second character of FORMAT is kept. A FORMAT shorter than two
				// characters throws StringIndexOutOfBoundsException.
				recFormats[i] = lf.getRecordDef(i).getS("FORMAT").charAt(1);
			}
			recData = new double[nrec][];
			// TRACES wins over T when both are given.
			String tr = (tab == null)? null : tab.getS("TRACES", tab.getS("T", null));
			if (tr != null) setTraces(tr);
			setColorMap(6, Math.max(2, nrec));
			return true;
		}
		if (!(pf instanceof DataFile)) {
			warning("LayerMulti needs a record (type 3000 or 6000) file: " + pf);
			return false;
		}
		DataFile df = (DataFile) pf;
		int nrec = df.getSubSize();
		recNames = new String[nrec];
		recOffsets = new int[nrec];
		recFormats = new char[nrec];
		for (int i = 0; i < nrec; i++) {
			recNames[i] = df.getRecName(i).trim().toUpperCase();
			recOffsets[i] = df.getRecOffset(i);
			recFormats[i] = (char) df.getRecFormatType(i);
		}
		recData = new double[nrec][];
		String t = null;
		if (tab != null) t = tab.getS("TRACES", tab.getS("T", null));
		if (t != null) setTraces(t);
		// The element count is held between 1 and 1,000,000.
		int total = (int) Math.max(1, Math.min(pf.getSize(), 1000000));
		// A realtime file reads /LPS elements per pass, 1024 by default.
		setSize(realtime ? MA.getL("/LPS", 1024) : total);
		setData(pf.getDataBuffer(size));
		setColorMap(6, Math.max(2, nrec));
		return true;
	}

	/** Sets the records drawn: |A|B| or * for all. */
	public void setTraces(String trace)
	{
		// A null or empty list means all records.
		traces = (trace == null || trace.length() == 0) ? "*" : trace.toUpperCase();
		if (data == null && ndata > 0) process();	// a CSV file is read again for the records shown
		refresh();
	}

	public String getTraces()
	{
		return traces;
	}

	/** @return true if record i is drawn (records of text are never drawn) */
	public boolean show(int i)
	{
		if (i < 0 || i >= recNames.length) return false;
		if (i < recFormats.length && Data.isString((byte) recFormats[i])) return false;
		if (traces.equals("*")) return true;
		// Names are matched between bars, so A does not match AB. The list must therefore start
		// and end with |; in |A|B, B is never found.
		return traces.contains("|" + recNames[i] + "|");
	}

	/** @return true for a CSV file (a ListFile that is no DataFile): its rows are read as tables */
	private boolean isCsv()
	{
		return pf instanceof ListFile && !(pf instanceof DataFile);
	}

	@Override
	public int getData(int flag)
	{
		// a CSV file has no data buffer: its rows are read when first asked for
		if (data == null && ndata == 0 && isCsv()) {
			process();
			needRefresh = true;
			return 1;
		}
		return super.getData(flag);
	}

	/** Allocates the buffers of the records shown (n values each); hidden ones are dropped. */
	protected void updateRecData(double[][] data, int n)
	{
		for (int i = 0; i < data.length; i++) {
			// A hidden record frees its buffer, and a shown one keeps its buffer when the length
			// still matches.
			if (!show(i)) data[i] = null;
			else if (data[i] == null || data[i].length != n) data[i] = new double[n];
		}
	}

	/** Takes the values of the records shown out of the data read. */
	@Override
	public void process()
	{
		boolean csv = isCsv();
		if (data == null && !csv) { ndata = 0; return; }
		// If another thread holds the lock, the pass is skipped and the previous values stay.
		if (!lock()) return;
		try {
			if (csv) {
				// the rows of a CSV file are its elements
				ListFile lf = (ListFile) pf;
				int nrow = (int) lf.getNumberOfRows();
				updateRecData(recData, nrow);
				for (int k = 0; k < nrow; k++) {
					Table row = lf.getDataTable(k);
					for (int i = 0; i < recData.length; i++) {
						Object v = row.get(lf.getRecordDef(i).getS("NAME"));
						// A cell that is not a Double becomes NaN.
						if (recData[i] != null) recData[i][k] = (v instanceof Double) ? (Double) v : Double.NaN;
					}
				}
				ndata = frame = nrow;
				frameDrawn = false;
				return;
			}
			int n = data.size;
			// A change in the number of records reallocates the whole table.
			if (recData.length != recNames.length) recData = new double[recNames.length][];
			updateRecData(recData, n);
			for (int r = 0; r < recData.length; r++) {
				if (recData[r] == null || r >= recOffsets.length) continue;
				// Element k of record r is read at k*data.bpe + recOffsets[r]. With bpe 16 and
				// offset 8, element 2 is read at 40.
				for (int k = 0; k < n && k < recData[r].length; k++)
					recData[r][k] = Convert.data2d(data, k * data.bpe + recOffsets[r], recFormats[r]);
			}
			ndata = n;
			frame = n;
			frameDrawn = false;
		} finally {
			unlock();
		}
	}

	@Override
	public void findRange()
	{
		x1 = xstart;
		// The x range is at least one delta wide even for 0 or 1 elements. With xstart 0, xdelta
		// 0.5 and ndata 11 it runs from 0 to 5.
		x2 = xstart + Math.max(1, ndata - 1) * xdelta;
		if (x1 > x2) { double t = x1; x1 = x2; x2 = t; }
		boolean first = true;
		// Without any shown value the range stays 0 to 1.
		double lo = 0, hi = 1;
		for (int r = 0; r < recData.length; r++) {
			if (recData[r] == null) continue;
			for (int k = 0; k < ndata && k < recData[r].length; k++) {
				double v = recData[r][k];
				if (first) { lo = hi = v; first = false; }
				else { if (v < lo) lo = v; if (v > hi) hi = v; }
			}
		}
		z1 = 0; z2 = 1;
		autoScale4FindRange(lo, hi);
	}

	@Override
	public void draw(int mode)
	{
		super.draw(mode);
		if (MP == null || ndata <= 0 || !lock()) return;
		try {
			Line lin = line.copy();
			int c = 0;
			for (int r = 0; r < recData.length; r++) {
				if (recData[r] == null) continue;
				// Index 0 of the color map is never used. With 4 colors, records get 1, 2, 3, 1
				// and so on.
				if (colors != null && colors.length > 1) lin.setColor(colors[c % (colors.length - 1) + 1]);
				c++;
				MP.drawLine(recData[r], 0, 1, Math.min(ndata, recData[r].length), lin, xstart, xdelta);
			}
			frameDrawn = true;
		} finally {
			unlock();
		}
	}

	@Override
	public String getReadOut(nxm.sys.lib.Position p)
	{
		if (ndata <= 0 || xdelta == 0) return null;
		// Rounds to the nearest element. For example, xstart 0, xdelta 2 and p.x 4.9 give k 2.
		int k = (int) Math.round((p.x - xstart) / xdelta);
		if (k < 0 || k >= ndata) return null;
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < recData.length; r++) {
			if (recData[r] == null || k >= recData[r].length) continue;
			if (sb.length() > 0) sb.append(' ');
			// The float cast shortens the printed value.
			sb.append(recNames[r]).append('=').append((float) recData[r][k]);
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/** Takes the drawing lock without waiting. @return true if taken */
	public boolean lock()
	{
		// This never blocks, so process() and draw() skip their work while another thread holds
		// the lock.
		return drawLock.tryLock();
	}

	public void unlock()
	{
		// Does nothing when this thread holds no lock, so it may follow a failed lock().
		if (drawLock.isHeldByCurrentThread()) drawLock.unlock();
	}

	@Override
	public boolean clear()
	{
		// The record buffers are kept and only the count is reset, so the next process() refills
		// them.
		ndata = 0;
		frameDrawn = false;
		needRefresh = true;
		return true;
	}
}
