package nxm.sys.prim;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.Table;
import nxm.sys.libg.GPrimitive;
import nxm.sys.libg.MWText;

/**
 * Lists the elements of a file: one line per element with its index and its values (the fields
 * of a record), from element START, NUM elements (all by default).
 * <p>
 * The list is shown in a text window titled with the file name, or written to the terminal with
 * /TERM (or when there is no display, or when run to completion, /CMDRUNMODE=RunToCompletion, as
 * STATUS /D runs it). Widgets may be placed in the list window
 * (GCONTROL /PANEL=id of the list).
 */
public class list extends GPrimitive
{
	private DataFile hin;
	private MWText text;
	private Data dbuf;
	private long index, end;
	private boolean toTerm;
	private int spe;

	@Override
	public int open()
	{
		hin = MA.getDataFile("IN");
		hin.open();
		long size = (long) hin.getSize();
		// A negative START is treated as 0.
		index = Math.max(0, MA.getL("START", 0));
		long num = MA.getL("NUM", -1);
		// A negative NUM lists to the end of the data. A stream has no fixed size, so its end is
		// START plus NUM. Otherwise the end is cut at the file size, e.g. size 100, START 90, NUM
		// 20 gives end 100.
		end = (num < 0) ? Long.MAX_VALUE : hin.isStream() ? index + num : Math.min(size, index + num);
		hin.seek((double) index);
		toTerm = MA.getState("/TERM") || nxm.sys.lib.Shell.isHeadless() || MA.getS("/CMDRUNMODE", "").equalsIgnoreCase("RunToCompletion");
		dbuf = hin.getDataBuffer(64);
		// Scalars per element, at least 1. An 8-byte element read into 4-byte scalars prints 2
		// values per line.
		spe = (int) Math.max(1, Math.round(hin.getBPE() / Math.max(1, Data.getBPS(dbuf.type))));
		if (!toTerm) {
			text = new MWText("LIST " + hin.getName(), 2000, 25, 80, 12, 0, this);
			setMWindow(text);
			text.pos.x = 120; text.pos.y = 120;
			text.addTo((Object) null);
		}
		write("File " + hin.getName() + " type " + hin.getType() + " format " + hin.getFormat()
			+ (hin.isPipe() ? "" : " size " + (long) hin.getSize()));
		return 0;
	}

	private void write(String line)
	{
		if (toTerm || text == null || text.mtext == null) M.info(line);
		else text.mtext.add(line);
	}

	@Override
	public int process()
	{
		// a listing on the terminal ends with the data; a list window stays until it is closed
		if (index >= end) return (text == null) ? 9 : -1;
		// At most one 64-element buffer per call, and never past end.
		int want = (int) Math.min(dbuf.size, end - index);
		Table rec = hin.isRecordBased() ? new Table() : null;	// a record file: one record at a time
		int n = (rec != null) ? hin.readDataTable(rec) : hin.read(dbuf, want);
		// Setting end to index makes every later call stop at the first check.
		if (n < 0) { end = index; return (text == null) ? 9 : -1; }
		if (n == 0) return -1;
		for (int i = 0; i < n; i++, index++) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%8d:", index));
			if (rec != null) {	// its fields as the record layout gives them, a vector as its values
				// Each double[] field is replaced by its text, so the table prints the values
				// rather than an array reference.
				for (String k : rec.getKeys()) if (rec.get(k) instanceof double[]) rec.put(k, java.util.Arrays.toString((double[]) rec.get(k)));
				sb.append(' ').append(rec);
			}
			else if (Data.isString(dbuf.type)) sb.append(' ').append(new String(dbuf.buf, dbuf.boff + i * dbuf.bpe, dbuf.bpe).trim());	// text: getD reads bytes
			else for (int s = 0; s < spe; s++) sb.append(' ').append(Convert.d2s(dbuf.getD(i * spe + s)));
			write(sb.toString());
		}
		if (text != null) text.refresh();
		return 0;
	}

	@Override
	public int processMessage(Message msg)
	{
		String n = (msg.name == null) ? "" : msg.name.toUpperCase();
		if (n.equals("WINDOW")) {
			// Closing the list window ends the primitive.
			if ("CLOSED".equals(msg.data) || "CLOSING".equals(msg.data)) setState(9);
			return 0;
		}
		return super.processMessage(msg);
	}

	@Override
	public int close()
	{
		if (hin != null) hin.close();
		if (text != null) text.close();
		return 0;
	}
}
