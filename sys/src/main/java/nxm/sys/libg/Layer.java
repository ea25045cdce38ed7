package nxm.sys.libg;

import java.awt.Color;

import nxm.sys.inc.Drawable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;

/**
 * The base of the plot layers: one set of data drawn by an {@link MPlot}.
 * <p>
 * A layer holds its data ({@link #data}, read from the plot file {@link #pf}), the axes of the
 * data (xstart/xdelta, ystart/ydelta, zstart/zdelta with frame and size), the range of the data
 * in view (x1..x2, y1..y2, z1..z2, with a1..a2 the range used for auto scaling) and the full
 * range of the file (fx1..fz2). The plot asks a layer in this order: {@link #getData(int)} reads
 * new data, {@link #process()} converts it for drawing, {@link #findRange()} and
 * {@link #findFullRange()} measure it, and {@link #draw(int)} draws it.
 * <p>
 * Enable bits ({@link #enableList}): 1 Global (drawn), 2 Labels, 4 BStore (drawn in the backing
 * store), 8 Thin, 16 Base, 32 Zoom, 64 FastBase, 128 FastZoom.
 */
public abstract class Layer implements Drawable, MessageHandler
{
	/** Names of the enable bits */
	public static final String enableList = "Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom";
	/** Extra margin given around 3-D graphs */
	public static double threeDGraphMarginFactor = 1.1;

	/** Plot that draws the layer */
	public MPlot MP;
	/** Plot command that made the layer (null for a layer made by name) */
	protected plot mgr;
	/** Shell reference of the layer */
	protected Midas ref;
	/** Plot file of the data */
	public PlotFile pf;
	/** Name, kind and tag of the layer */
	public String name;
	public String type = "";
	public String tag = "";
	/** Group (name of the drawable layer that holds this layer) */
	protected String group;
	/** Line, colour map and number of colours */
	public Line line;
	public Color[] colors;
	public int ncolors, cmap;
	/** Data buffer, number of elements in it, elements per frame and frames */
	public Data data;
	public int ndata, frame, size = 1;
	/** Type class of the file (1, 2, 3 ...) */
	public int typeClass;
	/** Enable bits */
	public int enable = 3;
	/** Mask of the scale modes the layer takes part in */
	public int scaleable = -1;
	/** True if the layer has a z axis */
	public boolean zaxis;
	/** True for piped (streaming) data and for data paged in from a file */
	public boolean realtime, isPaged;
	/** True after a reset, until new data is read */
	public boolean isReset = true;
	/** Element of the file where the data held starts, and true once a paged file is read to its end */
	protected double fseek;
	protected boolean isDone;
	/** Elements the buffer holds from a stream, elements in it, and elements read in all */
	private int capacity, filled;
	private long streamed;
	private Data sbuf;
	/** Axes of the data */
	public double xstart, xdelta = 1, ystart, ydelta = 1, zstart, zdelta = 1;
	public int xunits, yunits, zunits;
	/** Range of the data in view, range used to auto scale, and full range */
	public double x1, x2 = 1, y1, y2 = 1, z1, z2 = 1, a1, a2 = 1;
	public double fx1, fx2 = 1, fy1, fy2 = 1, fz1, fz2 = 1;
	/** Time shown (for layers of time-ordered frames) */
	public double time;
	/** Feature marking the layer, features and groups of a drawable layer */
	public Feature feature;
	public KeyVector layFeatures = new KeyVector();
	public FeatureGroupMap featureGroups;

	protected boolean needRefresh = true;
	protected boolean needsRescale;
	private boolean timeAlign;
	private boolean useMPlotZMin, useMPlotZMax;
	private int autoscaleBuffers = 1;
	private double[] autoMins, autoMaxs;
	private int autoIndex, autoCount;
	private boolean closed;

	public Layer()
	{
		line = new Line(this);
		setColorMap(6, 16);
	}

	/** @param type kind of the layer (1D, Image, POLY ...) */
	public Layer(String type)
	{
		this();
		this.type = (type == null) ? "" : type;
	}

	/**
	 * Connects the layer to a plot command: name, order of the layer in the plot (which picks its
	 * colour) and the layer it replaces (null if none).
	 */
	protected void init(plot mgr, String name, int ord, Layer base)
	{
		this.mgr = mgr;
		if (mgr != null) {
			MP = mgr.MP;
			ref = mgr.M;
		}
		// Names are kept in upper case.
		this.name = (name == null) ? null : name.toUpperCase();
		if (base != null) {
			enable = base.enable;
			// The line of the replaced layer is copied and given this layer as parent.
			line = base.line.copy();
			line.setParent(this);
		}
		// This is set after any line swap so the line in use gets the plot. MP is null when there
		// is no plot command.
		line.setPlot(MP);
	}

	/** Connects the layer to a plot command (calls {@link #init}, which subclasses extend). */
	public final void attach(plot mgr, String name, int ord, Layer base)
	{
		init(mgr, name, ord, base);
	}

	public void setRef(Midas M)
	{
		ref = M;
	}

	// ------------------------------------------------------------------ file and data

	/** Takes the axes, units and type of a plot file. */
	public void setFile(PlotFile pf)
	{
		this.pf = pf;
		if (pf == null) return;
		// Without a DataFile, the class comes from the type number. For example, 2000 gives 2.
		typeClass = (pf instanceof DataFile) ? ((DataFile) pf).typeClass : pf.getType() / 1000;
		realtime = pf.isStream();
		xstart = pf.getXStart();
		xdelta = pf.getXDelta();
		xunits = pf.getXUnits();
		ystart = pf.getYStart();
		ydelta = pf.getYDelta();
		yunits = pf.getYUnits();
		frame = pf.getXFrame();
		tag = pf.getTag();
		// A name given earlier is kept. Only an empty one takes the file name.
		if (name == null || name.length() == 0) name = pf.getName().toString().toUpperCase();
	}

	/**
	 * Takes a plot file with the qualifiers of its table and the arguments of the plot command.
	 * @return true if the layer can plot the file
	 */
	public boolean setFile(PlotFile pf, Table tab, Args MA)
	{
		setFile(pf);
		// Buffer of 1 to 32768 elements. An empty file still gets 1, and a file of 100000 gets
		// 32768.
		int n = (int) Math.min(Math.max(1, pf.getSize()), 32768);
		setData(pf.getDataBuffer(n));
		return true;
	}

	/** @return the plot file of the layer */
	public PlotFile getFile()
	{
		return pf;
	}

	public void setData(Data data)
	{
		this.data = data;
		// A new buffer restarts the stream fill from empty, and its size becomes the stream
		// capacity.
		capacity = (data == null) ? 0 : data.size;
		filled = 0;
		needRefresh = true;
	}

	public Data getData()
	{
		return data;
	}

	/**
	 * Reads the data available from the file into the data buffer. A file is read once; a paged
	 * file is read again from the element at the start of the view (x, or y for the lines of a
	 * type 2000 file) when the view has moved from the part held. From a stream the elements
	 * available are added at the end of the buffer, the oldest ones moving out when it is full,
	 * so the buffer always holds the latest elements; the start of the axis along the elements
	 * (x, or y for frames of a type 2000 file) follows them.
	 * @param flag 0 first read after a reset, 1 later reads
	 * @return 1 if data was read, 0 if none (or the data is complete), -1 when a stream has ended
	 */
	public int getData(int flag)
	{
		if (pf == null || data == null || !pf.isOpen()) return 0;
		if (realtime) return getStreamData();
		int want = Math.max(1, data.size);
		// A file that is not paged is read only once per reset.
		if (!isReset && !isPaged) return 0;
		double at = 0;
		if (isPaged && MP != null) {
			boolean y = typeClass == 2;
			double d = y ? pf.getYDelta() : pf.getXDelta();
			double v = y ? Math.min(MP.ry1, MP.ry2) : Math.min(MP.rx1, MP.rx2);
			// First element of the page, at the low edge of the view, clamped to 0..size-want so a
			// full page still fits. For example, start 0, delta 0.5 and view low 10 give 20. With
			// size 1000 and want 256, any view past 372 gives 744.
			at = Math.max(0, Math.min(Math.floor((v - (y ? pf.getYStart() : pf.getXStart())) / ((d == 0) ? 1 : d)), pf.getSize() - want));
			// The same page is not read again, except on the first read after a reset (flag 0).
			if ((!isReset || flag == 1) && at == fseek) return 0;
		}
		pf.seek(at);
		double avail = pf.avail();
		if (avail <= 0) return 0;
		fseek = pf.seek();
		int n = pf.read(data, (int) Math.min(want, avail));
		if (n <= 0) return 0;
		// The size is shortened so later steps see only the elements actually read.
		if (n < data.size) data.setSize(n);
		// The axis start moves with the page. With fseek 20 and delta 0.5, the start is the file
		// start plus 10.
		if (isPaged && typeClass == 2) ystart = pf.getYStart() + fseek * ydelta;
		else if (isPaged) xstart = pf.getXStart() + fseek * xdelta;
		isReset = false;
		process();
		needRefresh = true;
		return 1;
	}

	private int getStreamData()
	{
		// A capacity of 0 (null or empty buffer when set) falls back to the current size.
		if (capacity <= 0) capacity = Math.max(1, data.size);
		double avail = pf.avail();
		// Nothing to read while the stream is still running gives 0. Once it has stopped, -1 marks
		// the end.
		if (avail <= 0) return (pf.isStream() && !pf.isStreaming()) ? -1 : 0;
		int n = (int) Math.min(avail, capacity);
		// The read buffer is reused and only made again when a larger read needs it.
		if (sbuf == null || sbuf.size < n) sbuf = pf.getDataBuffer(n);
		int got = pf.read(sbuf, n);
		if (got <= 0) return (got < 0) ? -1 : 0;
		int bpe = Math.max(1, sbuf.bpe);
		// Keep the newest old elements that still fit beside the new ones. With capacity 100,
		// filled 80 and got 50, keep is 50. Since got never exceeds capacity, keep is never below
		// 0.
		int keep = Math.min(filled, capacity - got);
		// The size is raised to the capacity before copying so the buffer spans every slot
		// written. It is cut back to filled below.
		data.setSize(capacity);
		// This slides the last keep elements to the front, dropping the oldest. Nothing moves when
		// everything is kept or nothing is kept. In the example above, elements 30..79 move to
		// 0..49.
		if (keep < filled && keep > 0)
			System.arraycopy(data.buf, data.boff + (filled - keep) * bpe, data.buf, data.boff, keep * bpe);
		System.arraycopy(sbuf.buf, sbuf.boff, data.buf, data.boff + keep * bpe, got * bpe);
		filled = keep + got;
		streamed += got;
		data.size = filled;
		// Element number in the stream of the first element held. For example, 500 read in all
		// with 100 held gives 400. The axis start below follows it.
		fseek = streamed - filled;
		if (typeClass == 2) ystart = pf.getYStart() + fseek * ydelta;
		else xstart = pf.getXStart() + fseek * xdelta;
		isReset = false;
		process();
		needRefresh = true;
		return 1;
	}

	/** Converts the data for drawing; the default counts the elements. */
	public void process()
	{
		// Elements times scalars per frame element. For example, 10 frames of 512 give 5120.
		ndata = (data == null) ? 0 : data.size * Math.max(1, data.ape);
	}

	/** Re-reads and re-converts the data after a change of the plot mode or view. */
	public void update()
	{
		process();
		needRefresh = true;
	}

	/**
	 * Converts n elements of data into floats for plot mode mode: 0 or 3 Real (magnitude for
	 * complex data when 0), 1 Mag, 2 Phase, 4 Imag, 5 RnI (every scalar), 6 RvI (pairs of real and
	 * imaginary), 7 10Log, 8 20Log, 9 X, 10 Y, 11 Z (one component of vector data).
	 * @return the float array (buf when large enough, else a new one)
	 */
	public float[] data2fa(Data data, int n, float[] buf, int off, int mode)
	{
		if (data == null) return buf;
		int spa = Math.max(1, data.spa);
		int nscal = data.size * Math.max(1, data.ape) * spa;
		n = Math.min(n, nscal / spa);
		// Mode 0 shows magnitude for complex data (two scalars per element) and the real part
		// otherwise.
		if (mode == 0) mode = (spa == 2) ? 1 : 3;
		// Floats needed: n*spa for RnI, n*2 for RvI, else n, all after off. For example, 100
		// complex elements in RvI at off 0 need 200.
		int need = off + ((mode == 5) ? n * spa : (mode == 6) ? n * 2 : n);
		// When buf is too short, a new array is made and nothing before off is kept. Callers must
		// use the returned array.
		if (buf == null || buf.length < need) buf = new float[need];
		for (int i = 0; i < n; i++) {
			int k = i * spa;
			double re = data.getD(k);
			double im = (spa > 1) ? data.getD(k + 1) : 0.0;
			double v;
			switch (mode) {
			case 1: v = (spa > 1) ? Math.sqrt(re * re + im * im) : Math.abs(re); break;
			case 2: v = Math.atan2(im, re); break;
			case 4: v = im; break;
			case 5:
				for (int s = 0; s < spa; s++) buf[off + i * spa + s] = (float) data.getD(k + s);
				continue;
			case 6:
				buf[off + 2 * i] = (float) re;
				buf[off + 2 * i + 1] = (float) im;
				continue;
			// Power, floored at 1e-20 so a zero gives -200 rather than minus infinity. For complex
			// data, 10Log of the power equals 20Log of the magnitude.
			case 7: v = 10 * Math.log10(Math.max(1e-20, (spa > 1) ? re * re + im * im : Math.abs(re))); break;
			case 8: v = 20 * Math.log10(Math.max(1e-20, (spa > 1) ? Math.sqrt(re * re + im * im) : Math.abs(re))); break;
			case 9: v = re; break;
			case 10: v = (spa > 1) ? im : 0; break;
			case 11: v = (spa > 2) ? data.getD(k + 2) : 0; break;
			default: v = re;
			}
			buf[off + i] = (float) v;
		}
		return buf;
	}

	// ------------------------------------------------------------------ axes

	public void setXAxis(double start, double delta)
	{
		xstart = start;
		// A zero delta becomes 1 so the axis has width and can be divided by.
		xdelta = (delta == 0) ? 1 : delta;
		needRefresh = true;
	}

	public void setYAxis(double start, double delta)
	{
		ystart = start;
		ydelta = (delta == 0) ? 1 : delta;
		needRefresh = true;
	}

	public void setXStart(double start) { xstart = start; }

	public double getXStart() { return xstart; }
	public double getXDelta() { return xdelta; }
	public double getYStart() { return ystart; }
	public double getYDelta() { return ydelta; }
	public double getZStart() { return zstart; }

	public int getXUnits() { return xunits; }
	public int getYUnits() { return yunits; }
	public int getZUnits() { return zunits; }
	public void setXUnits(int u) { xunits = u; }
	public void setYUnits(int u) { yunits = u; }
	public void setZUnits(int u) { zunits = u; }

	/** Sets the number of elements per frame (0 for all). */
	public void setFrame(int frame)
	{
		this.frame = frame;
		needRefresh = true;
	}

	/** Sets the number of frames (lines) held at once. */
	public void setSize(int size)
	{
		this.size = Math.max(1, size);
		needRefresh = true;
	}

	public int getSize() { return size; }

	/** @return true if data along axis (1 x, 2 y) is paged in from the file */
	public boolean isPaged(int axis)
	{
		// Type class 2 files are paged along y, all others along x.
		return isPaged && axis == ((typeClass == 2) ? 2 : 1);
	}

	// ------------------------------------------------------------------ range

	/** Measures the data in view; the default spans the frame along x and 0..1 along y. */
	public void findRange()
	{
		// The elements of one frame span n-1 steps. For example, xstart 10, xdelta 0.5 and frame 5
		// give 10..12.
		int n = (frame > 0) ? frame : Math.max(1, ndata);
		x1 = xstart;
		x2 = xstart + (n - 1) * xdelta;
		// A negative delta gives a falling axis, so the ends are swapped.
		if (x1 > x2) { double t = x1; x1 = x2; x2 = t; }
		if (x1 == x2) { x1 -= 0.5; x2 += 0.5; }
		a1 = y1;
		a2 = y2;
	}

	/** Measures the full range of the file of the layer (see {@link #findFullRange(PlotFile)}). */
	public void findFullRange()
	{
		findFullRange(pf);
	}

	/**
	 * Measures the full range of a file: the range in view, widened along x to all elements of
	 * the file when it is not a stream.
	 */
	public void findFullRange(PlotFile pf)
	{
		fx1 = x1; fx2 = x2;
		fy1 = y1; fy2 = y2;
		fz1 = z1; fz2 = z2;
		// A stream keeps growing, so its full range stays the range in view.
		if (pf != null && !realtime && pf.getSize() > 0) {
			// min/max are used because a negative delta puts b below a.
			double a = pf.getXStart(), b = a + (pf.getSize() - 1) * pf.getXDelta();
			fx1 = Math.min(fx1, Math.min(a, b));
			fx2 = Math.max(fx2, Math.max(a, b));
		}
	}

	public double getX1() { return x1; }
	public double getX2() { return x2; }
	public double getY1() { return y1; }
	public double getY2() { return y2; }

	/**
	 * Takes a new y range, averaged over the last buffers when auto scale averaging is active
	 * (see {@link #setAutoscaleBuffersMaxActive(int)}), and sets a1..a2 from it.
	 */
	protected void autoScale4FindRange(double ymin, double ymax)
	{
		// Averaging only applies to streams. It keeps a ring of the last autoscaleBuffers ranges.
		if (autoscaleBuffers > 1 && realtime) {
			// A new count drops the history and starts the ring again.
			if (autoMins == null || autoMins.length != autoscaleBuffers) {
				autoMins = new double[autoscaleBuffers];
				autoMaxs = new double[autoscaleBuffers];
				autoIndex = autoCount = 0;
			}
			autoMins[autoIndex] = ymin;
			autoMaxs[autoIndex] = ymax;
			autoIndex = (autoIndex + 1) % autoscaleBuffers;
			if (autoCount < autoscaleBuffers) autoCount++;
			double s1 = 0, s2 = 0;
			// The average uses only the ranges taken so far. After 2 calls with 4 buffers, it is
			// the mean of 2.
			for (int i = 0; i < autoCount; i++) { s1 += autoMins[i]; s2 += autoMaxs[i]; }
			ymin = s1 / autoCount;
			ymax = s2 / autoCount;
		}
		// A flat range is widened to one unit. Both values 3 give 2.5..3.5.
		if (ymin == ymax) { ymin -= 0.5; ymax += 0.5; }
		y1 = ymin;
		y2 = ymax;
		// y1..y2 keep the data range. Only the auto scale range a1..a2 takes the z limits of the
		// plot.
		if (zaxis) {
			if (useMPlotZMin && MP != null) ymin = MP.rz1;
			if (useMPlotZMax && MP != null) ymax = MP.rz2;
		}
		a1 = ymin;
		a2 = ymax;
	}

	/** Sets how many buffers the auto scale averages over (1 for none). */
	public void setAutoscaleBuffersMaxActive(int n)
	{
		autoscaleBuffers = Math.max(1, n);
		autoMins = autoMaxs = null;
	}

	/**
	 * @return the factor of the plot mode for values shown in log form: 10/ln(10) for 10Log
	 * (mode 7), 20/ln(10) for 20Log (mode 8), else 1
	 */
	public double setScale(Data data, int mode)
	{
		// 10/ln(10) is about 4.343. It turns a natural log into decibels.
		if (mode == 7) return 10.0 / Math.log(10.0);
		if (mode == 8) return 20.0 / Math.log(10.0);
		return 1.0;
	}

	public void setUseMPlotZMin(boolean state) { useMPlotZMin = state; }
	public void setUseMPlotZMax(boolean state) { useMPlotZMax = state; }

	/** Measures the data again and flags the plot for a new scale. */
	public void rescale()
	{
		findRange();
		needsRescale = false;
	}

	public boolean getNeedsRescale()
	{
		return needsRescale;
	}

	@Override
	public double getXMin() { return x1; }
	@Override
	public double getXMax() { return x2; }
	@Override
	public double getYMin() { return y1; }
	@Override
	public double getYMax() { return y2; }
	@Override
	public double getZMin() { return z1; }
	@Override
	public double getZMax() { return z2; }

	// ------------------------------------------------------------------ drawing

	/** Draws the layer; the base only marks it drawn, subclasses draw their data after calling it. */
	@Override
	public void draw(int mode)
	{
		needRefresh = false;
		if (line != null) line.clearNeedRefresh();
	}

	@Override
	public void refresh()
	{
		needRefresh = true;
		if (MP != null) MP.refresh();
	}

	/** Resets the layer for a fresh draw. @return true */
	@Override
	public boolean reset()
	{
		isReset = true;
		// A reset lets the next getData read again.
		isDone = false;
		return true;
	}

	/** Drops the data held. @return true if the layer was cleared */
	public boolean clear()
	{
		ndata = 0;
		needRefresh = true;
		return true;
	}

	@Override
	public boolean getNeedRefresh()
	{
		// A pending change in the line also counts as a need to redraw.
		return needRefresh || (line != null && line.getNeedRefresh());
	}

	@Override
	public void clearNeedRefresh()
	{
		needRefresh = false;
		if (line != null) line.clearNeedRefresh();
	}

	/** Draws the data between x1 and x2 with line lin. @return number of points drawn */
	public int drawDataSegment(Line lin, double x1, double x2)
	{
		return 0;
	}

	/** @return the view that suits the layer (0 the default Y against X view) */
	public int getDefaultView()
	{
		return 0;
	}

	/** Frees the file and data of the layer. */
	public void close()
	{
		if (closed) return;
		// A second close does nothing.
		closed = true;
		// Only a layer made by a plot command closes its file.
		if (pf != null && pf.isOpen() && !(mgr == null)) {
			try { pf.close(); } catch (RuntimeException e) { /* already closed */ }
		}
		data = null;
		ndata = 0;
	}

	// ------------------------------------------------------------------ readout

	/** @return text for the readout at position p, or null for none */
	public String getReadOut(Position p)
	{
		return null;
	}

	/** Fills p with the position at pixel x,y of the plot. @return p */
	public Position getPositionMPlot(int x, int y, Position p)
	{
		return p;
	}

	/** @return the time at pixel x,y, or 0 when the layer has no time axis */
	public double getTime(int x, int y)
	{
		if (pf == null) return 0.0;
		Position p = (MP == null) ? null : MP.getPosition(x, y);
		return (p == null) ? 0.0 : pf.getTimeAt(p.x);
	}

	/** @return the x position of time t */
	public double getPosAtTime(double t)
	{
		if (pf == null) return t;
		double d = pf.getDelta();
		double t0 = pf.getTimeAt(0);
		// x = xstart + (t-t0)/d*xdelta. For example, t0 100, d 0.5, t 101 and xdelta 2 give
		// xstart+4.
		return (d == 0) ? xstart : xstart + (t - t0) / d * xdelta;
	}

	/** @return the y value at x position x, or 0 when the layer has none */
	public double getNearestYValue(double x)
	{
		return 0.0;
	}

	public void setTimeAlign(boolean state) { timeAlign = state; needRefresh = true; }

	public boolean isTimeAlign() { return timeAlign; }

	public void setTime(double t) { time = t; needRefresh = true; }

	public double getTime() { return time; }

	// ------------------------------------------------------------------ line and colours

	@Override
	public Line getLine()
	{
		return line;
	}

	public void setLine(Line line)
	{
		if (line == null) return;
		this.line = line;
		line.setParent(this);
		refresh();
	}

	/** @return the colour of the line */
	public Color getColor()
	{
		return (line == null) ? null : line.getColor();
	}

	public void setColor(Color c) { line.setColor(c); refresh(); }

	public void setColor(String color) { line.setColor(color); refresh(); }

	public void setColor(int index) { line.setColor(index); refresh(); }

	/** Sets the colours of the colour map from a list of colour names. */
	public void setColors(String list)
	{
		if (list == null) return;
		String[] s = list.split(",");
		// With "red,green" the map has 3 entries and ncolors becomes 2.
		Color[] c = new Color[s.length + 1];
		c[0] = (MP != null && MP.theme != null) ? MP.theme.cbg : Color.black;
		for (int i = 0; i < s.length; i++) c[i + 1] = MColor.getColor(s[i].trim());
		setColorMap(c);
	}

	/** Sets the colour map by number with n colours (n &lt;= 0 keeps the current count, or 16). */
	public void setColorMap(int cmap, int n)
	{
		this.cmap = cmap;
		if (n <= 0) n = (ncolors > 0) ? ncolors : 16;
		ncolors = n;
		colors = MColor.getColorMap(cmap, n);
		// Entry 0 is the background (see setColors), so the count excludes it.
		if (colors != null) ncolors = Math.max(1, colors.length - 1);
		needRefresh = true;
	}

	public void setColorMap(int cmap)
	{
		setColorMap(cmap, ncolors);
	}

	/** Sets the colour map by name (GrayScale, Ramp, XRamp, Wheel, Terrain ...). */
	public void setColorMap(String name)
	{
		if (name == null) return;
		int i = Parser.find("GrayScale,Ramp,XRamp,Wheel,Terrain,Multi,T5Layer,MapLine,Grid,Spectrum,XDatalist", name, 0);
		// A positive index from the list picks a numbered map. Any other name is passed to MColor.
		if (i > 0) setColorMap(i, ncolors);
		else setColorMap(MColor.getColorMap(name, ncolors));
	}

	public void setColorMap(Color[] colors)
	{
		if (colors == null) return;
		this.colors = colors;
		ncolors = Math.max(1, colors.length - 1);
		needRefresh = true;
	}

	public Color[] getColorMap() { return colors; }

	/** Reverses the colour map. */
	public void invertColorMap()
	{
		if (colors != null) colors = MColor.reverseColorMap(colors);
		refresh();
	}

	// ------------------------------------------------------------------ feature and legend

	/** @return the feature marking the layer, made on first use */
	public Feature getFeature()
	{
		if (feature == null) {
			feature = new Feature();
			feature.setName(name);
			if (MP != null) feature.setMPlot(MP);
		}
		return feature;
	}

	public GLegend.Entry getLegendEntry()
	{
		return new GLegend.Entry(this);
	}

	/** @return extra legend entries of the layer, or null */
	public GLegend.Entry[] getLegendSubEntries()
	{
		return null;
	}

	/** Switches the layer on or off. */
	public void toggle()
	{
		// This flips only the Global bit.
		enable ^= 1;
		refresh();
	}

	/** Opens the configuration menu of the layer line. */
	public void configure()
	{
		if (line != null) line.configure();
	}

	// ------------------------------------------------------------------ enable

	@Override
	public void setEnable(int state)
	{
		enable = state;
		refresh();
	}

	/** Sets the enable bits by names ("+Labels" adds, "-Labels" removes, a list replaces). */
	@Override
	public void setEnable(String list)
	{
		setEnable(Parser.mask(enableList, list, enable));
	}

	@Override
	public int getEnable()
	{
		return enable;
	}

	@Override
	public String getEnableString()
	{
		return Parser.mask2s(enableList, enable);
	}

	/** @return true if the bits of val are all set (-1: the layer is enabled) */
	@Override
	public boolean isEnabled(int val)
	{
		// -1 tests only the Global bit. Other values need all their bits, so isEnabled(6) needs
		// both Labels and BStore.
		if (val == -1) return (enable & 1) != 0;
		return (enable & val) == val;
	}

	/** @return true if the layer is enabled and its plot shows it */
	public boolean isVisible()
	{
		return (enable & 1) != 0 && MP != null && MP.isPanelVisible();
	}

	/**
	 * Handles a mouse message of the plot (type: the kind of message, from the mouse buttons);
	 * layers whose objects can be selected override this.
	 */
	public void processMouseMessage(Message msg, int type)
	{
	}

	@Override
	public boolean isAtPosition(Position p, int xtol, int ytol)
	{
		return false;
	}

	// ------------------------------------------------------------------ base layer and plot

	/** Makes this layer the base layer of its plot (the one whose axes the plot shows). */
	public void makeBaseLayer()
	{
		if (MP != null) MP.setBaseLayer(this);
	}

	public boolean isBaseLayer()
	{
		return MP != null && MP.getBaseLayer() == this;
	}

	@Override
	public MPlot getMPlot()
	{
		return MP;
	}

	@Override
	public void setMPlot(MPlot mplot)
	{
		MP = mplot;
		if (line != null) line.setPlot(mplot);
	}

	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getGroup()
	{
		return group;
	}

	public void setGroup(String group)
	{
		this.group = group;
	}

	/** @return the simple name of the class of the layer */
	public String getClassName()
	{
		return getClass().getSimpleName();
	}

	public String getType()
	{
		return type;
	}

	/** Messages to a layer: ENABLE (data: names) and REFRESH. */
	@Override
	public int processMessage(Message msg)
	{
		if (msg.name.equalsIgnoreCase("ENABLE")) setEnable(Convert.o2s(msg.data));
		else if (msg.name.equalsIgnoreCase("REFRESH")) refresh();
		else return 0;
		return 1;
	}

	/** Reports a problem of the layer. */
	public void warning(String text)
	{
		if (ref != null) ref.warning(text);
		else Shell.warning(text);
	}

	@Override
	public String toString()
	{
		return getClassName() + "[" + name + "]";
	}
}
