package nxm.sys.prim;

import java.util.Random;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;

/**
 * Finds the range of the values of a file before it is plotted, so the plot can scale to all of
 * the data at once.
 * <p>
 * The range goes into {@link #table} (and into the result named by /RES, if given) as Y1 and Y2
 * for a type 1000 file, or Z1 and Z2 for a type 2000 file (the values of its frames). With OUT
 * the input is also copied to OUT while it is read (so a pipe can be plotted after scaling), and
 * with /SCALEKW=name the range is kept as that keyword of OUT. /RANDOM=p reads only a random p
 * percent of the elements of a file (p &lt; 0: at most -p elements, evenly spread).
 */
public class prescaler extends Primitive
{
	/** The range found: Y1,Y2 (type 1000) or Z1,Z2 (type 2000) */
	public final Table table = new Table();

	private DataFile hin, hout;
	private Data dbuf;
	private String kwName;
	private int percent;
	private double stride = 1, next;
	private long index;
	private double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
	private boolean is2000;
	/**
	 * A fixed seed, so /RANDOM samples the same elements on every run.
	 */
	private final Random random = new Random(1);

	@Override
	public int open()
	{
		hin = MA.getDataFile("IN");
		hin.open();
		is2000 = hin.getType() / 1000 == 2;
		percent = MA.getL("/RANDOM", 100);
		kwName = MA.getS("/SCALEKW", "");
		String out = MA.getS("OUT", "");
		if (out.length() > 0) {
			hout = MA.getDataFile("OUT", hin, 0);
			hout.open();
		}
		double size = hin.getSize();
		// Evenly spread sampling is used only without OUT. For example, 10000 elements with
		// /RANDOM=-1000 give stride 10.
		if (percent < 0 && size > -percent && hout == null) stride = size / -percent;
		dbuf = hin.getDataBuffer(Math.max(1, xfer));
		return 0;
	}

	@Override
	public int process()
	{
		int n = hin.read(dbuf);
		if (n < 0) return 9;
		if (n == 0) return -1;
		// OUT gets every element; sampling limits only the range.
		if (hout != null) hout.write(dbuf, n);
		// Values per element; for example, an 8-byte element of 4-byte values gives 2.
		int spe = (int) Math.max(1, Math.round(hin.getBPE() / Math.max(1, Data.getBPS(dbuf.type))));
		for (int i = 0; i < n; i++, index++) {
			// Only 1 to 99 samples at random; 0, 100 or above reads all.
			if (percent > 0 && percent < 100 && random.nextInt(100) >= percent) continue;
			if (stride > 1) {
				if (index < next) continue;
				next += stride;
			}
			for (int s = 0; s < spe; s++) {
				double v = dbuf.getD(i * spe + s);
				// NaN values never widen the range.
				if (Double.isNaN(v)) continue;
				if (v < lo) lo = v;
				if (v > hi) hi = v;
			}
		}
		return 0;
	}

	@Override
	public int close()
	{
		// False when no value was read, so an empty input leaves the table untouched.
		if (lo <= hi) {
			// the table object is shared with whoever started the prescaler, so it is filled in place
			Table t = table;
			t.put(is2000 ? "Z1" : "Y1", lo);
			t.put(is2000 ? "Z2" : "Y2", hi);
			String res = MA.getS("/RES", "");
			if (res.length() > 0) MR.put(res, t);
			// The keyword holds the table as text.
			if (hout != null && kwName.length() > 0) hout.getKeywordsObject().put(kwName, t.toString());
		}
		if (hin != null) hin.close();
		if (hout != null) hout.close();
		return 0;
	}
}
