package nxm.sys.libg;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Table;

/**
 * A layer of positioned points (type 5000 files, and points set by commands such as XGEOPLOT):
 * each point ({@link Point3D}) has a position (longitude, latitude, altitude), and may have a
 * second position, an ellipse, a cone, a time, a name, a symbol and a colour. Points are drawn
 * as their symbol (a small circle by default) with their name beside it.
 * <p>
 * A time window can hide points older or newer than given times.
 */
public class LayerT5 extends Layer
{
	/** Pixel buffer shared by the points while they are projected */
	Pix pix = new Pix(2, 0);
	/** -1 when the second position of a point points the way of its symbol */
	int bVec = -1;
	/** Labels of the popup fields (POS.X, POS.Y, ... ) */
	Table popupLabels = new Table();
	/** Smallest number of points drawn as a cluster */
	public int minimumClusterSize = 3;
	/** Region groups of the points when they are grouped into clusters */
	RegionGroup[][] regionGroups;

	private final List<Point3D> points = new ArrayList<>();
	private boolean geodetic = true;
	private boolean showClusters, formRegions;
	private int autoSelEnable = -1;
	private int selected = -1;
	private int numVisible;
	private String[] metadataFieldNames;
	private double timeOldest = -1, timeNewest = -1;
	private boolean timeWindow;
	private Font fontSmall, fontMedium, fontLarge;
	private Line drawLine;
	private boolean rangeSet;
	/** Extent of the points */
	private double ex1, ex2, ey1, ey2, ez1, ez2;

	public LayerT5()
	{
		super("T5");
		line.setColor(MColor.getColorByIndex(2));
		scaleable = 0;
	}

	/** @param nelem number of points to make room for */
	public LayerT5(int nelem)
	{
		this();
		// The slots start as nulls, and every loop over the points skips null entries.
		for (int i = 0; i < nelem; i++) points.add(null);
	}

	/** Reads the points of a type 5000 file; each record of an element is a field of its point. */
	@Override
	public boolean setFile(PlotFile pf, Table tab, Args MA)
	{
		setFile(pf);
		if (!(pf instanceof DataFile)) return false;
		DataFile df = (DataFile) pf;
		// At most one million elements are read. The buffer holds at least one element so an empty
		// file still gets a buffer, and for an empty file the read is skipped.
		int n = (int) Math.min(pf.getSize(), 1000000);
		Data d = pf.getDataBuffer(Math.max(1, n));
		pf.seek(0);
		int got = (n > 0) ? pf.read(d, n) : 0;
		int nrec = df.getSubSize();
		for (int k = 0; k < got; k++) {
			Table t = new Table();
			for (int r = 0; r < nrec; r++) {
				String rn = df.getRecName(r).trim().toUpperCase();
				// Byte offset of record r in element k. For example, with 64 bytes per element and
				// a record offset of 16, element 2 starts at 144.
				int off = k * d.bpe + df.getRecOffset(r);
				char type = (char) df.getRecFormatType(r);
				if (type == 'A') {
					// ASCII records are read as 8 characters and trimmed.
					t.put(rn, d.unpackS(off, 8).trim());
				} else if (rn.equals("POS") || rn.equals("POSP") || rn.equals("ELPS") || rn.equals("CONE")) {
					double[] v = new double[3];
					int bps = Data.getBPS(type);
					// POS and POSP are stored (alt, lat, lon); Point3D takes them as (lon, lat, alt)
					for (int i = 0; i < 3; i++) v[rn.startsWith("POS") ? 2 - i : i] = Convert.data2d(d, off + i * bps, type);
					t.put(rn, v);
				} else {
					t.put(rn, Convert.data2d(d, off, type));
				}
			}
			// File points go after any points already in the layer.
			setPoint(points.size(), t);
		}
		realtime = false;
		return true;
	}

	@Override
	public int getData(int flag)
	{
		return 0;
	}

	@Override
	public void process()
	{
		ndata = points.size();
	}

	// ------------------------------------------------------------------ points

	/** Sets point i from a table (NAME, POS, POSP, TIME, SYMBOL, COLOR ...); the list grows to fit. */
	public synchronized void setPoint(int i, Table t)
	{
		// A negative index or a null table is ignored.
		if (i < 0 || t == null) return;
		while (points.size() <= i) points.add(null);
		Point3D p = new Point3D(t, this);
		p.indexInPointsObject = i;
		points.set(i, p);
		ndata = points.size();
		needsRescale = true;
		refresh();
	}

	/** Changes the fields of point i given in the table; a missing point is made. */
	public synchronized void mergePoint(int i, Table t)
	{
		if (i < 0 || t == null) return;
		Point3D p = (i < points.size()) ? points.get(i) : null;
		if (p == null) { setPoint(i, t); return; }
		// Fields in t replace the point's own fields and the rest are kept. The whole point is
		// then rebuilt through setPoint.
		Table full = p.toTable();
		for (Object key : t.getKeys()) full.put(key.toString(), t.get(key.toString()));
		setPoint(i, full);
	}

	/** Merges a table of point tables keyed by index. */
	public synchronized void mergeAllPoints(Table all)
	{
		if (all == null) return;
		for (Object key : all.getKeys()) {
			Object v = all.get(key.toString());
			// Keys are parsed as point indexes. Entries whose value is not a table are skipped.
			if (v instanceof Table) mergePoint(Convert.s2l(key.toString()), (Table) v);
		}
	}

	/** Copies point from to index to. */
	public synchronized void copyPoint(int from, int to)
	{
		Point3D p = getPoint(from);
		// The copy goes through a table, so the two indexes hold separate Point3D objects.
		if (p != null) setPoint(to, p.toTable());
	}

	/** Deletes the points from index first through index last (-1: through the last point). */
	public synchronized void deletePoints(int first, int last)
	{
		if (first < 0) first = 0;
		if (last < 0 || last >= points.size()) last = points.size() - 1;
		// Removing from the end keeps the indexes still to be removed from shifting. If first is
		// greater than last, nothing is removed.
		for (int k = last; k >= first; k--) points.remove(k);
		// Later points have moved down, so their stored indexes are renumbered.
		for (int i = 0; i < points.size(); i++) if (points.get(i) != null) points.get(i).indexInPointsObject = i;
		ndata = points.size();
		rangeSet = false;
		// The extent is rebuilt from the remaining points. With none left it stays unset, and
		// findRange falls back to the whole globe.
		for (Point3D p : points) if (p != null) updateRange(p);
		needsRescale = true;
		refresh();
	}

	public synchronized Point3D getPoint(int i)
	{
		return (i >= 0 && i < points.size()) ? points.get(i) : null;
	}

	/** Connects the points made before the layer had a plot to the plot too. */
	@Override
	public synchronized void setMPlot(MPlot mplot)
	{
		super.setMPlot(mplot);
		rangeSet = false;
		for (int i = 0; i < points.size(); i++) {
			Point3D p = points.get(i);
			if (p == null) continue;
			// Each point is remade from its own fields so that it is built while the layer has its
			// plot.
			Point3D q = new Point3D(p.toTable(), this);
			q.indexInPointsObject = i;
			points.set(i, q);
		}
	}

	/** Widens the extent of the points to the bounds of point p. */
	void updateRange(Point3D p)
	{
		// The first point sets the extent, and later points only widen it.
		if (!rangeSet) {
			ex1 = p.minLon; ex2 = p.maxLon;
			ey1 = p.minLat; ey2 = p.maxLat;
			ez1 = p.minAlt; ez2 = p.maxAlt;
			rangeSet = true;
		} else {
			ex1 = Math.min(ex1, p.minLon); ex2 = Math.max(ex2, p.maxLon);
			ey1 = Math.min(ey1, p.minLat); ey2 = Math.max(ey2, p.maxLat);
			ez1 = Math.min(ez1, p.minAlt); ez2 = Math.max(ez2, p.maxAlt);
		}
	}

	@Override
	public void findRange()
	{
		// With no extent: longitude -180..180, latitude -90..90, altitude 0..1.
		if (!rangeSet) { x1 = -180; x2 = 180; y1 = -90; y2 = 90; z1 = 0; z2 = 1; }
		else {
			// a margin of 5% keeps the points at the edges (and their names) inside the plot
			double mx = Math.max(0.5, 0.05 * (ex2 - ex1)), my = Math.max(0.5, 0.05 * (ey2 - ey1));
			x1 = ex1 - mx; x2 = ex2 + mx;
			y1 = ey1 - my; y2 = ey2 + my;
			// A flat altitude range is widened by 1 so the z range is never empty.
			z1 = ez1; z2 = (ez2 > ez1) ? ez2 : ez1 + 1;
		}
		a1 = y1;
		a2 = y2;
	}

	// ------------------------------------------------------------------ drawing

	@Override
	public synchronized void draw(int mode)
	{
		super.draw(mode);
		if (MP == null || MP.gc == null) return;
		// A line from setDrawingConfig is used for this one draw only and is cleared below.
		Line lin = (drawLine != null) ? drawLine : line.copy();
		int nv = 0;
		for (Point3D p : points) {
			if (p == null || !inTimeWindow(p)) continue;
			drawPoint(lin, p, null, 255);
			// The count is taken after drawPoint, because drawPoint prepares the point before its
			// hidden state is read.
			if (!p.isHidden()) nv++;
		}
		numVisible = nv;
		drawLine = null;
	}

	/** Draws point p with line lin (colour from the point when it has one), alpha 0..255. */
	void drawPoint(Line lin, Point3D p, Graphics g, int alpha)
	{
		Graphics gc = (g != null) ? g : MP.gc;
		if (gc == null) return;
		// The point is prepared before its hidden state and pixel position are read.
		p.prep(false);
		if (p.isHidden()) return;
		Color c = (p.directColor != null) ? p.directColor : lin.getColor();
		// A point with no colour, drawn with a line that has none, is drawn in white.
		if (c == null) c = Color.white;
		if (alpha < 255) c = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
		// The selected point is drawn in the inverse of its colour.
		gc.setColor(p.indexInPointsObject == selected ? MColor.invert(c) : c);
		int x = p._ixPos, y = p._iyPos;
		if (p.symbol != null) p.symbol.draw(x, y, gc);
		else {
			// The default circle has a radius of at least 4 pixels.
			int r = Math.max(4, lin.getRadius());
			gc.fillOval(x - r, y - r, 2 * r, 2 * r);
		}
		String nm = p.getName();
		// Names are drawn only when bit 2 of enable is set, 5 pixels right of and 3 pixels above
		// the point.
		if ((enable & 2) != 0 && nm != null && nm.length() > 0) gc.drawString(nm, x + 5, y - 3);
	}

	/** Shows the fields of point i in a popup list. */
	public void drawPopup(int i)
	{
		Point3D p = getPoint(i);
		if (p == null || MP == null) return;
		// The braces of the table text are shown as spaces.
		new GMenu(MP, p.getName(), p.toTable().toString().replace('{', ' ').replace('}', ' '), 0, 0x1, null);
	}

	/** @return {distance in pixels, index} of the point nearest to pixel p, or null */
	public synchronized int[] getNearestPosition(Point p)
	{
		int best = -1, dist = Integer.MAX_VALUE;
		for (int i = 0; i < points.size(); i++) {
			Point3D q = points.get(i);
			// Hidden points and points outside the time window are never picked. The pixel
			// positions are those of the last draw.
			if (q == null || q.isHidden() || !inTimeWindow(q)) continue;
			int dx = q._ixPos - p.x, dy = q._iyPos - p.y;
			// The distance is truncated to whole pixels. On a tie the lower index wins, because
			// only a strictly smaller distance replaces the best.
			int d = (int) Math.sqrt(dx * dx + dy * dy);
			if (d < dist) { dist = d; best = i; }
		}
		return (best < 0) ? null : new int[]{dist, best};
	}

	/** @return the number of points inside the box */
	public synchronized int countPointsInRange(double lon1, double lon2, double lat1, double lat2)
	{
		int n = 0;
		for (Point3D p : points)
			if (p != null && inTimeWindow(p) && p.posLon >= lon1 && p.posLon <= lon2 && p.posLat >= lat1 && p.posLat <= lat2) n++;
		return n;
	}

	/** @return the number of points drawn last time */
	public int getNumVisiblePoints()
	{
		return numVisible;
	}

	/** @return the latest time of a point, or 0 */
	public synchronized double getLatestPointTime()
	{
		double t = 0;
		// Times of 0 or less never count, so with no timed points the result is 0.
		for (Point3D p : points) if (p != null && p.getTime() > t) t = p.getTime();
		return t;
	}

	/**
	 * Hides points outside a time window: older than oldest or newer than newest (-1 leaves that
	 * side open). Mode 1 takes the times relative to the latest point.
	 */
	public void setTimeWindow(double oldest, double newest, int mode)
	{
		double ref = (mode == 1) ? getLatestPointTime() : 0;
		// For example, in mode 1 with a latest time of 1000, an oldest of 60 gives 940 and a
		// newest of 0 gives 1000. A negative result leaves that side open.
		timeOldest = (oldest < 0) ? -1 : (mode == 1 ? ref - oldest : oldest);
		timeNewest = (newest < 0) ? -1 : (mode == 1 ? ref - newest : newest);
		timeWindow = true;
		refresh();
	}

	public void turnOffTimeWindow()
	{
		timeWindow = false;
		refresh();
	}

	private boolean inTimeWindow(Point3D p)
	{
		if (!timeWindow) return true;
		double t = p.getTime();
		// Both bounds are inclusive, and a bound below 0 is open.
		if (timeOldest >= 0 && t < timeOldest) return false;
		if (timeNewest >= 0 && t > timeNewest) return false;
		return true;
	}

	// ------------------------------------------------------------------ settings

	public boolean isGeodeticData() { return geodetic; }

	public boolean isShowClusters() { return showClusters; }

	public void setShowClusters(boolean state) { showClusters = state; refresh(); }

	public void setFormRegions(boolean state) { formRegions = state; }

	/** @return the mask of the mouse message types that select points (-1 all) */
	public int getAutoSelEnable() { return autoSelEnable; }

	public void setSelectedIndex(int i) { selected = i; refresh(); }

	public int getSelectedIndex() { return selected; }

	/** Takes the line the points are drawn with next time. */
	public void setDrawingConfig(Line lin) { drawLine = lin; }

	public void setMetadataFieldNames(String[] names) { metadataFieldNames = names; }

	/** Sets the fonts of the cluster counts from the plot font. */
	public void setClusterFontSizes()
	{
		// Without a plot font, a 12-point sans serif font is the base. Only its face is kept,
		// since the sizes are set below.
		Font f = (MP != null && MP.font != null) ? MP.font : new Font(Font.SANS_SERIF, Font.PLAIN, 12);
		fontSmall = f.deriveFont(Font.BOLD, 9f);
		fontMedium = f.deriveFont(Font.BOLD, 11f);
		fontLarge = f.deriveFont(Font.BOLD, 14f);
	}

	/**
	 * The fonts are made on first use.
	 */
	public Font getNumberFontSmall() { if (fontSmall == null) setClusterFontSizes(); return fontSmall; }
	public Font getNumberFontMedium() { if (fontMedium == null) setClusterFontSizes(); return fontMedium; }
	public Font getNumberFontLarge() { if (fontLarge == null) setClusterFontSizes(); return fontLarge; }

	@Override
	public boolean isVisible()
	{
		// The layer is visible while bit 1 of enable is set.
		return (enable & 1) != 0;
	}

	@Override
	public int getDefaultView()
	{
		return 11;
	}

	@Override
	public boolean clear()
	{
		// Only the list change is made under the lock. The count and extent are reset after it.
		synchronized (this) { points.clear(); }
		ndata = 0;
		rangeSet = false;
		refresh();
		return true;
	}
}
