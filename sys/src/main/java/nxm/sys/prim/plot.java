package nxm.sys.prim;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Table;
import nxm.sys.libg.GPrimitive;
import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerUtil;
import nxm.sys.libg.LayerXY;
import nxm.sys.libg.MPlot;
import nxm.sys.libg.MWindow;
import nxm.sys.libg.PrescaleSupport;

/**
 * Plots data files in a window.
 * <p>
 * Every argument named IN1, IN2, ... (or FILE...) is a file plotted as a layer of one plot; the
 * kind of layer follows the file (a line for type 1000, a raster for type 2000, points for type
 * 5000 ...) unless /TYPE asks for another (LINE, RASTER, CONTOUR, MESH, POINT, DOT). A file name
 * may carry qualifiers for its layer in braces, for example {@code sig{X=TIME,Y=AMP}}.
 * <p>
 * Switches: /TYPE plot type, /VIEW view (YX, XY, LatLon, 3DGraph ...), /MODE complex mode (Mag,
 * Real, Phase ...), /AXIS, /READOUT, /OPTIONS, /SCALE, /XMIN /XMAX /YMIN /YMAX /ZMIN /ZMAX
 * ranges, /POS=x,y,w,h window place and size, /TITLE window title, /ID identity (the plot is
 * placed in the display or panel pane of that name in the WIN table of the registry, if any),
 * /PRESCALE the y range from a prescaler's min/max of IN1 (see {@link PrescaleSupport}).
 * <p>
 * Messages from the plot window: a left click marks a point (sent on as MARK, and the position
 * set in the results PLOT.X, PLOT.Y), a drag zooms, the right button unzooms, the middle button
 * opens the menu. Messages to the plot: ZOOM, UNZOOM, REFRESH, VIEW, MODE, OVERLAY (data: a file
 * to add as a layer, or a table of FILE and the range to zoom to), EXIT.
 */
public class plot extends GPrimitive
{
	/** The plot window */
	public MPlot MP;

	/** Plot type from /TYPE: 0 default, 1 LINE, 2 RASTER, 3 CONTOUR, 4 MESH, 5 POINT, 6 DOT */
	protected int plotTypeID;
	private boolean imageFlag;
	private final List<PlotFile> files = new ArrayList<>();
	private int autoFeature;
	private int layerCount = -1;
	/** The prescaling of IN1 (/PRESCALE) until its scale table is applied */
	private PrescaleSupport prescale;

	@Override
	public int open()
	{
		// An empty or missing ID becomes PLOT, which is also the default title and WIN key.
		String id = (getID() == null || getID().length() == 0) ? "PLOT" : getID();
		String title = MA.getS("/TITLE", id);
		MP = new MPlot(title, this);
		setMWindow(MP);
		MP.open();
		MP.setTitle(title);

		// 0 when /TYPE is absent, so each file gets the layer of its own kind.
		plotTypeID = Parser.find(PlotFile.typeList, MA.getS("/TYPE", ""), 0);

		// /PRESCALE (or a PRESCALE qualifier of IN1): the y range comes from the scale table of a prescaler
		PrescaleSupport ps = new PrescaleSupport();
		// The prescaler is kept only if it starts and either opens or already has its scale table;
		// otherwise the plot scales normally.
		if (ps.initPrescale(M, MP, MA, MA.getCS("IN1", "")) && (ps.open() || ps.tryLoadScaleTable())) prescale = ps;

		// the files of the plot
		int ord = 0;
		for (int i = 1; i <= MA.getNArgs(); i++) {
			String key = MA.getKey(i);
			if (key == null) continue;
			String k = key.toUpperCase();
			if (!(k.startsWith("IN") || k.startsWith("FILE"))) continue;
			String fname = MA.getS(key, "");
			if (fname.length() == 0) continue;
			// IN1 waits for the prescaler and is added in process() once the scale table is
			// loaded.
			if (prescale != null && prescale.getNeedWaitToOpenOutInFile() && k.equals("IN1")) continue;
			// ord counts only files that became layers, so colours stay consecutive after a
			// failure.
			if (addFile(key, fname, ++ord) == null) ord--;
		}

		// settings of the view
		Layer base = (MP.getLayers().size() > 1) ? MP.getBaseLayer() : null;
		if (MA.find("/VIEW")) MP.setView(MA.getS("/VIEW"));
		else MP.setView((base != null && base.getDefaultView() > 0) ? base.getDefaultView() : 1);
		if (MA.find("/MODE")) MP.setMode(MA.getS("/MODE"));
		if (MA.find("/AXIS")) MP.setAxis(MA.getS("/AXIS"));
		if (MA.find("/READOUT")) MP.setReadout(MA.getS("/READOUT"));
		if (MA.find("/OPTIONS")) MP.setOptions(MA.getS("/OPTIONS"));
		if (MA.find("/SCALE")) MP.setScale(MA.getS("/SCALE"));

		// Scale first, so applyRange starts from the full range and keeps any bound not given.
		rescale(true);
		applyRange();

		// the place of the window
		MP.setPos(MA.getS("/POS", ""), new int[] {100, 100, 640, 420});
		Object where = findWindow(id);
		if (where instanceof MWindow) {
			// a pane of a panel: the plot fills it
			MWindow pw = (MWindow) where;
			// Done after setPos, so the pane's size wins over /POS.
			MP.pos.x = 0; MP.pos.y = 0; MP.pos.w = pw.pos.w; MP.pos.h = pw.pos.h;
		}
		MP.addTo(where);
		MP.setup();
		MP.refresh();
		return 0;
	}

	/** @return the display or panel pane registered under id in the WIN table, or null */
	protected Object findWindow(String id)
	{
		Object w = M.registry.get("WIN");
		if (!(w instanceof Table)) return null;
		// Upper case first, since panel registers its panes under upper-case names.
		Object o = ((Table) w).get(id.toUpperCase());
		if (o == null) o = ((Table) w).get(id);
		// A panel pane is unwrapped to its window.
		if (o instanceof panel.Pane) return ((panel.Pane) o).MW;
		return o;
	}

	private void applyRange()
	{
		boolean any = false;
		double[] r = {MP.rx1, MP.rx2, MP.ry1, MP.ry2};
		String[] keys = {"/XMIN", "/XMAX", "/YMIN", "/YMAX"};
		for (int i = 0; i < 4; i++) {
			if (MA.find(keys[i])) { r[i] = MA.getD(keys[i]); any = true; }
		}
		if (any) MP.zoom(r, 0);
	}

	/** Scales the plot to its layers again, keeping the z range given by /ZMIN and /ZMAX. */
	private void rescale(boolean reset)
	{
		MP.rescale(reset);
		if (MA.find("/ZMIN")) MP.rz1 = MP.orz1 = MA.getD("/ZMIN");
		if (MA.find("/ZMAX")) MP.rz2 = MP.orz2 = MA.getD("/ZMAX");
	}

	/**
	 * Opens a file and adds it to the plot as a layer.
	 * @param argKey argument the file came from, or null for a file given by name only
	 * @param fname file name, with qualifiers of the layer in braces
	 * @param ord order of the layer in the plot (picks its colour)
	 * @return the layer, or null if the file cannot be plotted
	 */
	public Layer addFile(String argKey, String fname, int ord)
	{
		Table tab = new Table();
		int b = fname.indexOf('{');
		if (b >= 0 && fname.endsWith("}")) {
			// Malformed qualifiers are dropped rather than failing the file.
			try { tab = new Table(fname.substring(b)); } catch (RuntimeException e) { tab = new Table(); }
		}
		PlotFile pf = openPlotFile(argKey, fname);
		if (pf == null) {
			M.warning("PLOT: cannot plot " + fname);
			return null;
		}
		Layer lay = null;
		Function<PlotFile, Layer> f = LayerUtil.getFunction(pf.getClass());
		// Only a DataFile honours /TYPE; other files use a layer maker registered for their class,
		// else their own layer.
		if (pf instanceof DataFile) lay = ((DataFile) pf).getLayer(plotTypeID);
		else if (f != null) lay = f.apply(pf);
		else lay = pf.getLayer();
		if (lay == null) {
			M.warning("PLOT: no layer for the type of " + fname);
			// A file that gives no layer is closed here and never kept in files.
			pf.close();
			return null;
		}
		// The layer name is the bare file name; for example, /data/sig{X=TIME} gives sig. A name
		// starting with a brace is kept whole.
		String lname = pf.getName().toString();
		int slash = Math.max(lname.lastIndexOf('/'), lname.lastIndexOf('\\'));
		if (slash >= 0) lname = lname.substring(slash + 1);
		int brace = lname.indexOf('{');
		if (brace > 0) lname = lname.substring(0, brace);
		initLayer(lay, lname, ord);
		// LayerXY.setFile loads its data but gives false on every path
		if (!lay.setFile(pf, tab, MA) && !(lay instanceof LayerXY)) {
			M.warning("PLOT: cannot plot " + fname + " as " + lay.getClassName());
			pf.close();
			return null;
		}
		if (tab.containsKey("COLOR")) lay.setColor(tab.getS("COLOR"));
		// Reads the first data before the layer is added, so the first scale sees it.
		lay.getData(0);
		// Kept so close() can close every plotted file.
		files.add(pf);
		MP.addLayer(lname, lay);
		return lay;
	}

	/**
	 * Adds a file given by name (with qualifiers in braces) as a layer; a layer of the same
	 * name is replaced.
	 */
	public Layer setFile(String fname)
	{
		return addFile(null, fname, MP.getLayers().size());
	}

	/**
	 * Overlays a file: the message data is the file name, or a table with FILE and optional
	 * XMIN, XMAX, YMIN, YMAX to zoom to after the file is added.
	 */
	public void openFileWithLimits(Message msg)
	{
		Table t = (msg.data instanceof Table) ? (Table) msg.data : null;
		String fname = (t != null) ? t.getS("FILE", "") : Convert.o2s(msg.data);
		if (fname == null || fname.length() == 0) return;
		Layer lay = setFile(fname);
		if (lay == null) return;
		rescale(true);
		// Zooms only if at least one limit is given; otherwise the full rescaled range stays.
		if (t != null && (t.containsKey("XMIN") || t.containsKey("XMAX") || t.containsKey("YMIN") || t.containsKey("YMAX")))
			MP.zoom(t, 0);
		MP.refresh();
	}

	/** Connects a layer to this plot. */
	protected void initLayer(Layer lay, String name, int ord)
	{
		lay.attach(this, name, ord, null);
	}

	private PlotFile openPlotFile(String argKey, String fname)
	{
		PlotFile pf = null;
		try {
			// A file that is not a PlotFile, or that fails to open as one, falls back to a
			// DataFile.
			BaseFile bf = (argKey != null) ? MA.getFile(argKey) : BaseFile.getInstanceFor(M, fname);
			if (bf instanceof PlotFile) pf = (PlotFile) bf;
		} catch (RuntimeException e) {
			pf = null;
		}
		if (pf == null) pf = (argKey != null) ? MA.getDataFile(argKey) : new DataFile(M, fname);
		if (pf == null) return null;
		// Opened only when not already open; a failed open counts as unplottable.
		if (!pf.isOpen() && !pf.open(1)) return null;
		return pf;
	}

	@Override
	public int process()
	{
		if (MP == null || MP.getStatus() == -3) return 9;
		if (prescale != null && prescale.tryLoadScaleTable()) {
			// the prescaler is done: plot the file it gives, then take its range
			if (prescale.getNeedWaitToOpenOutInFile()) addFile(null, prescale.getInFileAfterPrescale(), 1);
			rescale(true);
			prescale.processScaleTable();
			prescale = null;
			// Records the current count, so the next pass does not treat these layers as new.
			layerCount = MP.getLayers().size();
			MP.refresh(0);
			return 0;
		}
		boolean newData = false, rescale = false;
		// layerCount starts at -1, so the first pass always counts as added and rescales.
		int nlay = MP.getLayers().size();
		boolean added = nlay != layerCount;
		if (added) {
			layerCount = nlay;
			rescale = true;
		}
		// Entry 0 is skipped here, as in open().
		for (int i = 1; i < nlay; i++) {
			Layer lay = (Layer) MP.getLayers().get(i);
			if (lay == null) continue;
			// a layer given its file elsewhere (LAYER) has not read it yet
			if (added && !lay.realtime && lay.ndata == 0) lay.getData(0);
			if (lay.getNeedsRescale()) rescale = true;
			// a paged file is read again when the view moved past the part held
			if (lay.isPaged && !added && lay.getData(1) > 0) {
				MP.reset(-1);
				MP.refresh(0);
				return 0;
			}
			if (!lay.realtime) continue;
			int st = lay.getData(1);
			if (st > 0) newData = true;
		}
		if (rescale && !newData) {
			// layers came or changed their extent: scale again (keeping a zoom)
			rescale(MP.getZoomLevel() == 0);
			MP.refresh(0);
			return 0;
		}
		if (newData) {
			// new data of a stream: scale to it unless the user zoomed
			rescale(MP.getZoomLevel() == 0);
			MP.refresh(1);
			return 0;
		}
		if (MP.needRefresh()) {
			MP.refresh(0);
			return 0;
		}
		// -1 when there is nothing to do this pass.
		return -1;
	}

	@Override
	public int close()
	{
		for (PlotFile pf : files) {
			// Each file is closed on its own, so one failure does not leave the rest open.
			try { if (pf.isOpen()) pf.close(); } catch (RuntimeException e) { /* already closed */ }
		}
		files.clear();
		if (MP != null) MP.close();
		return 0;
	}

	/** Handles the messages of the plot window and the control messages sent to the plot. */
	@Override
	public int processMessage(Message msg)
	{
		// window events arrive on the display thread; they are handled on the plot's own thread
		if (!thisIsMe() && queue != null && state > 0 && state < 4) {
			// Queued only while the plot's own thread runs (states 1 to 3); otherwise the message
			// is handled on the calling thread.
			queue.put(msg);
			return 0;
		}
		String n = (msg.name == null) ? "" : msg.name.toUpperCase();
		switch (n) {
		// from the window the info of a zoom is the mouse button: both axes are zoomed; from
		// elsewhere it is the zoom mode (1 x, 2 y, 0 or 3 both)
		case "ZOOM": MP.zoom(msg.data, (msg.from == MP) ? 0 : msg.info); MP.refresh(); return 0;
		case "UNZOOM": MP.unzoom(); MP.refresh(); return 0;
		case "PANXY": case "PANX": case "PANY": MP.panxy(msg.data, 0); MP.refresh(); return 0;
		case "PANOBS": MP.panobs(msg.data); MP.refresh(); return 0;
		case "ZOOMIN": MP.zoomIn(); MP.refresh(); return 0;
		case "ZOOMOUT": MP.zoomOut(); MP.refresh(); return 0;
		case "MENU": MP.configure(); return 0;
		case "REFRESH": MP.refresh(); return 0;
		case "OVERLAY": case "FILE": openFileWithLimits(msg); return 0;
		case "VIEW": MP.setView(Convert.o2s(msg.data)); return 0;
		case "MODE": MP.setMode(Convert.o2s(msg.data)); return 0;
		case "POINTER":
			MP.getPosition();
			MP.formatReadout(0);
			return 0;
		case "MARK_MESSAGE": case "MARK": {
			// A clone, so later pointer moves do not change the marked point.
			Position p = (msg.data instanceof Position) ? (Position) msg.data : MP.getPosition().cloneOf();
			MR.put("PLOT.X", p.x);
			MR.put("PLOT.Y", p.y);
			MP.formatReadout(0);
			// a click comes back as MARK from the plot itself (XGEOPLOT takes it for /MTAG), which is sent on
			if (n.equals("MARK_MESSAGE")) return processMessage(new Message("MARK", msg.info, p, this, this));
			// MARK from anywhere else is passed on to the listeners of the plot.
			sendMessage("MARK", msg.info, p);
			return 0;
		}
		case "WINDOW":
			if ("CLOSED".equals(msg.data)) setState(9);
			return 0;
		case "EXIT": case "CLOSE":
			setState(9);
			return 0;
		default:
			return super.processMessage(msg);
		}
	}

	/** Handles a message sent directly to a plot (MESSAGE SENDX): it is queued for the plot as SEND does. */
	public static int processMessage(plot p, Message msg, boolean direct)
	{
		// direct is ignored; the result is that of the queue put.
		return p.queue.put(msg);
	}

	/** @return the plot type from /TYPE (0 default, 1 LINE, 2 RASTER, 3 CONTOUR, 4 MESH, 5 POINT, 6 DOT) */
	public int getPlotTypeID()
	{
		return plotTypeID;
	}

	/** Marks the plot as showing an image (so it keeps the image aspect). */
	public void setImageFlag(boolean state)
	{
		imageFlag = state;
	}

	/** @return a name with the prefix not yet used by a feature or layer of the plot */
	public String getAutoFeatureName(String prefix)
	{
		String name;
		do {
			// The counter is never reset, so names are not reused, and both features and layers
			// are checked. The first name is prefix1.
			name = prefix + (++autoFeature);
		} while (MP.features.findKey(name) >= 0 || MP.getLayers().findKey(name) >= 0);
		return name;
	}

	@Override
	public MWindow getMWindow()
	{
		return MP;
	}
}
