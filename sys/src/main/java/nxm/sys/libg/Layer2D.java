package nxm.sys.libg;

import java.awt.Color;
import java.awt.image.BufferedImage;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Table;
import nxm.sys.lib.TuneAdjust;
import nxm.sys.prim.plot;

/**
 * A raster layer of a 2-D (type 2000) file: each frame is one line of the image, the value of a
 * point picks its colour from the colour map over the z range of the plot. The x axis runs along
 * the frame and the y axis over the frames. With /TYPE=CONTOUR the layer draws contour lines instead.
 */
public class Layer2D extends Layer
{
	/** Values of the lines held, frame after frame */
	protected float[] fbuf;
	/** Image of the lines held */
	protected BufferedImage image;
	/** Number of lines held and of lines with data */
	protected int lps, nlines;
	/**
	 * These are the z range and map of the cached image. NaN never compares equal, so the first
	 * makeImage call always builds.
	 */
	private double imgz1 = Double.NaN, imgz2 = Double.NaN;
	private int imgcmap = -1;
	private TuneAdjust tuneAdjust;
	/**
	 * The file keywords are examined once; a missing or failed adjustment is not retried.
	 */
	private boolean tuneChecked;

	public Layer2D()
	{
		super("2D");
		zaxis = true;
	}

	@Override
	protected void init(plot mgr, String name, int ord, Layer base)
	{
		super.init(mgr, name, ord, base);
	}

	/**
	 * Qualifiers and switches: CMAP colour map (default Ramp), NC number of colours (default 64),
	 * /LPS lines held (default all lines of the file, at most 1024; -1 all).
	 */
	@Override
	public boolean setFile(PlotFile pf, Table tab, Args MA)
	{
		setFile(pf);
		// The file is applied before the check, so it stays set even when false is returned.
		if (typeClass != 2) return false;
		ncolors = MA.getL("NC", 64);
		cmap = MA.getSelectionIndex("CMAP",
			"GrayScale,Ramp,XRamp,Wheel,Terrain,Multi,T5Layer,MapLine,Grid,Spectrum,XDatalist", 2);
		setColorMap(cmap, ncolors);
		// The frame is at least 1, because it becomes the image width and BufferedImage rejects a
		// width of 0.
		setFrame(Math.max(1, pf.getXFrame()));
		// The total is clamped to 1..Integer.MAX_VALUE, so the int cast cannot overflow and an
		// empty file still counts as one line.
		int total = (int) Math.max(1, Math.min(pf.getSize(), Integer.MAX_VALUE));
		// A file of 5000 lines holds 1024 by default and is paged.
		lps = MA.getL("/LPS", Math.min(total, 1024));
		// -1 takes every line. Outside real-time mode a larger /LPS is cut to the file: /LPS=1000
		// on 300 lines gives 300.
		if (lps == -1 || (!realtime && lps > total)) lps = total;
		setSize(lps);
		setData(pf.getDataBuffer(lps));
		isPaged = !realtime && lps < total;
		return true;
	}

	/** Converts the lines read to floats and measures their z range. */
	@Override
	public void process()
	{
		ndata = 0;
		nlines = 0;
		if (data == null) return;
		nlines = data.size;
		ndata = data.size * Math.max(1, data.ape);
		// Without a plot, mode 0 is used. Modes 5 and 6 are read as mode 1, so each value becomes
		// one float of the raster.
		int mode = (MP == null) ? 0 : MP.mode;
		if (mode == 5 || mode == 6) mode = 1;
		fbuf = data2fa(data, ndata, fbuf, 0, mode);
		// With no values, the previous z range is kept.
		if (ndata > 0) {
			float lo = fbuf[0], hi = fbuf[0];
			for (int i = 1; i < ndata; i++) {
				float v = fbuf[i];
				if (v < lo) lo = v;
				if (v > hi) hi = v;
			}
			z1 = lo;
			z2 = hi;
		}
		// The image is dropped so the next makeImage rebuilds from the new values, even with the
		// same z range and map.
		image = null;
	}

	@Override
	public void findRange()
	{
		int n = Math.max(1, frame);
		x1 = xstart;
		x2 = xstart + (n - 1) * xdelta;
		if (x1 > x2) { double t = x1; x1 = x2; x2 = t; }
		// A real-time layer spans all lines held, so its y range does not change as lines arrive.
		int nl = Math.max(1, realtime ? size : nlines);
		y1 = ystart;
		y2 = ystart + (nl - 1) * ydelta;
		if (y1 > y2) { double t = y1; y1 = y2; y2 = t; }
		// A flat range is widened by 0.5 on each side. One point at x 3 gives 2.5 to 3.5.
		if (x1 == x2) { x1 -= 0.5; x2 += 0.5; }
		if (y1 == y2) { y1 -= 0.5; y2 += 0.5; }
		if (z1 == z2) { z1 -= 0.5; z2 += 0.5; }
		// the auto scale range of a raster is its z range; its y range stays the lines
		double ya = y1, yb = y2;
		autoScale4FindRange(z1, z2);
		y1 = ya;
		y2 = yb;
	}

	@Override
	public void findFullRange()
	{
		fx1 = x1; fx2 = x2;
		fy1 = y1; fy2 = y2;
		fz1 = z1; fz2 = z2;
		if (pf != null && !realtime) {
			// The full y range covers every line of the file, not only those held. With ystart 0,
			// ydelta 2 and 100 lines it is 0 to 198; x and z keep the current ranges.
			double total = pf.getSize();
			fy1 = pf.getYStart();
			fy2 = fy1 + (total - 1) * pf.getYDelta();
			if (fy1 > fy2) { double t = fy1; fy1 = fy2; fy2 = t; }
		}
	}

	/** @return the image of the lines held, coloured over the z range z1..z2 */
	public BufferedImage makeImage(double zmin, double zmax)
	{
		// Nothing to draw gives null, and draw then skips the image.
		if (fbuf == null || frame <= 0 || nlines <= 0 || colors == null) return null;
		// The cache holds only while process, setColorMap and clear drop the image whenever values
		// or colours change.
		if (image != null && zmin == imgz1 && zmax == imgz2 && cmap == imgcmap) return image;
		int w = frame, h = nlines;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Entry 0 of the map is never used, so nc is the map size less one, and at least 1.
		int nc = Math.max(1, colors.length - 1);
		// zmin..zmax maps onto colour 0..nc-1. With nc 64 and z 0..63 the scale is 1. A flat or
		// inverted range gives 0, so every point takes the first colour.
		double scale = (zmax > zmin) ? (nc - 1) / (zmax - zmin) : 0;
		int[] row = new int[w];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int k = j * w + i;
				// Points past ndata, such as the rest of a partly filled line, take the colour of
				// zmin.
				float v = (k < ndata) ? fbuf[k] : (float) zmin;
				// The +0.5 rounds, and the clamps give values outside the range the end colours.
				int ci = (int) ((v - zmin) * scale + 0.5);
				if (ci < 0) ci = 0;
				if (ci > nc - 1) ci = nc - 1;
				Color c = colors[ci + 1];
				// A null map entry is drawn black.
				row[i] = (c == null) ? 0 : c.getRGB();
			}
			// Line j becomes image row j.
			img.setRGB(0, j, w, 1, row, 0, w);
		}
		image = img;
		imgz1 = zmin;
		imgz2 = zmax;
		imgcmap = cmap;
		return img;
	}

	@Override
	public void setColorMap(int cmap, int n)
	{
		super.setColorMap(cmap, n);
		// The image is dropped so the new colours take effect on the next draw.
		image = null;
	}

	@Override
	public void draw(int mode)
	{
		super.draw(mode);
		if (MP == null || ndata <= 0) return;
		// The plot's z range is used when it is a proper range; a flat, inverted or NaN one falls
		// back to the layer's z1..z2.
		double zmin = MP.rz1, zmax = MP.rz2;
		if (!(zmax > zmin)) { zmin = z1; zmax = z2; }
		// Plot type 3 draws contour lines instead of the image.
		if (mgr != null && mgr.getPlotTypeID() == 3) {
			drawContours(zmin, zmax);
			if (feature != null) feature.draw(mode);
			return;
		}
		BufferedImage img = makeImage(zmin, zmax);
		if (img == null) return;
		MP.drawImage(img, null, false, xstart, xdelta, frame, ystart, ydelta, nlines);
		if (feature != null) feature.draw(mode);
	}

	/** Draws (/TYPE=CONTOUR) the lines of 10 levels evenly inside zmin..zmax, each in the colour of its level. */
	private void drawContours(double zmin, double zmax)
	{
		Contour c = new Contour();
		c.setXAxis(xstart, xdelta, frame);
		c.setYAxis(ystart, ydelta, nlines);
		// The step is a tenth... one eleventh of the range, starting one step above zmin, so no
		// level lies on zmin or zmax. For 0..110 the levels are 10, 20 up to 100.
		c.setZAxis(zmin + (zmax - zmin) / 11, (zmax - zmin) / 11, 10);
		int n = c.process(fbuf), nc = Math.max(1, colors.length - 1);
		Line lin = line.copy();
		// Each record holds six header values, with the point count at j and the level at j+1,
		// followed by count x,y pairs. A record of 4 points takes 6+8 = 14 floats.
		for (int j = 0; j + 6 < n; j += 6 + 2 * (int) c.out[j]) {
			// The level's place in the range picks the colour past entry 0. Level 100 of 0..110
			// with nc 64 gives index 57, which is map entry 58.
			lin.setColor(colors[1 + (int) ((c.out[j + 1] - zmin) / (zmax - zmin) * (nc - 1))]);
			MP.drawLine(c.out, j + 6, 2, (int) c.out[j], lin);
		}
	}

	/** @return the value at x,y of the plot, or NaN outside the data */
	public double getValue(double x, double y)
	{
		if (fbuf == null || frame <= 0) return Double.NaN;
		// Rounding picks the nearest point, so a position half a step past the last point still
		// reads it.
		int i = (int) Math.round((x - xstart) / xdelta);
		int j = (int) Math.round((y - ystart) / ydelta);
		if (i < 0 || i >= frame || j < 0 || j >= nlines) return Double.NaN;
		int k = j * frame + i;
		// A point in a line not yet filled has no value.
		return (k < ndata) ? fbuf[k] : Double.NaN;
	}

	@Override
	public String getReadOut(nxm.sys.lib.Position p)
	{
		double v = getValue(p.x, p.y);
		if (Double.isNaN(v)) return null;
		return "z=" + (float) v;
	}

	@Override
	public boolean clear()
	{
		ndata = 0;
		nlines = 0;
		image = null;
		// The refresh flag makes the plot redraw the now empty layer.
		needRefresh = true;
		return true;
	}

	/**
	 * @return the tuning adjustments from the keywords of the file (FS, VRF, FNOM, SBT), or null
	 * when the file has none
	 */
	public TuneAdjust getTuneAdjustments()
	{
		if (!tuneChecked) {
			tuneChecked = true;
			if (pf instanceof DataFile) {
				try {
					TuneAdjust t = new TuneAdjust(((DataFile) pf).getKeywordsObject(), xstart, ystart);
					if (t.isTuneAdjustAvailable()) tuneAdjust = t;
				} catch (RuntimeException e) {
					// A failure while reading the keywords leaves no adjustments, and tuneChecked
					// keeps it from being tried again.
					tuneAdjust = null;
				}
			}
		}
		return tuneAdjust;
	}
}
