package nxm.sys.libg;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.FileName;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;
import nxm.sys.libm.Tolerance;

public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, MouseWheelListener {

	//properties
	@InternalUseOnly ("since 3.3.1")
	public int view = 0;
	@Deprecated
	public int options = 0;
		//use setOptions() instead

	//plot area bounds in pixels
	public int ix1, ix2;
	public int iy1, iy2;

	//x axis divisions
	private int ndx;
	//y axis divisions
	private int ndy;
	//z axis divisions
	private int ndz;

	//current x bounds
	public double rx1, rx2;
	//current y bounds
	public double ry1, ry2;
	//current z bounds
	public double rz1, rz2;

	//outer x bounds
	public double orx1, orx2;
	//outer y bounds
	public double ory1, ory2;

	//true outer-most limits
	//keys: X1, X2, Y1, Y2, Z1, Z2
	@InternalUseOnly
	public Table outerLimits;
	//current view limits
	//keys: X1, X2, Y1, Y2, Z1, Z2
	@InternalUseOnly
	public Table viewLimits;


	@InternalUseOnly ("since 3.5.1")
	public KeyVector layers; //data layers in the MPlot

	@InternalUseOnly ("since 3.5.1")
	public ViewGeo viewGeo; //geo viewing attributes


	private double axisBuffer = 0.000000000001; //very small amount (1.0E-12)

	private int level;

	/**
	 * set options for user actions on the plot.
	 * @see #setOptions(String)
	 * */
	public boolean setOptions(int arg) {
		// An unchanged mask returns false and skips setup().
		if (arg == this.options)
			return false;

		// Any XCut (0x20) or YCut (0x40) bit sends a cut message and returns true without storing
		// the mask or calling setup(). XCut wins when both are set.
		if (checkForCut(arg))
			return true;

		//warn about backing store and realtime due to potential artifacts
		if ((arg&1)!=0) {
			for (int i=1; i < this.layers.size(); i++) {
				Layer lay = (Layer) layers.get(i);
				if (lay.realtime && lay.isEnabled(-1)) {
					Shell.warning("Backing Store not recommended for Realtime (piped) data due to potential Graphics artifacts! lay = " + lay + " enable = " + lay.getEnableString());
				}
			}
		}

		this.options = arg;
		
		// Bit 0x2000 is DBuffer, the 14th name in the mask list.
		if ((this.options&0x2000)==0 && !Theme.getOption(8))
			Shell.warning("Turning off image double buffering when running with regular Swing graphics may cause graphical lock-up or sluggishness - options are now set to: " + getOptions() + " for " + this.title);

		// setup() runs only after the new mask is stored, so it sees the new options.
		this.setup();
		return true;
	}//setOptions()

	private String getOptions() {
		return Parser.mask2s("BStore,Axes,Mark,Contrast,CrossHairs,XCut,YCut,ZCut,StillZoom,BlockZoom,Pager,All,Auto2D,DBuffer,NearInt,DragZoom", this.options);
	}

	/**
	 * Only the first '|'-separated token without a leading +, - or ~ is checked, and empty tokens
	 * are skipped. The warning fires only when the whole argument would clear a bit that is set
	 * now. It only warns; the options are still applied.
	 */
	private void validateOptions(String arg) {
		String[] arr = arg.split("\\|");
		for (String value : arr) {
			//options without any +|-|~ will overwrite everything!
			//check if any
			if (value.length() < 1 || value.substring(0,1).matches("(\\+|\\-|\\~).*")) {
				continue;
			}
			else {
				if ((Parser.mask("BStore,Axes,Mark,Contrast,CrossHairs,XCut,YCut,ZCut,StillZoom,BlockZoom,Pager,All,Auto2D,DBuffer,NearInt,DragZoom", arg, this.options) & this.options) != this.options) {
					Shell.warning("MPlot.setOptions: Setting options without +|-|~, overriding previous option of " + getOptions() + " with " + arg);
				}
				break;
			}
		}//for
	}

	public boolean setOptions(String arg) {
		// The prefix check runs only when bit 2 of warningsMask is set.
		if ((warningsMask&2) != 0)
			validateOptions(arg);

		return setOptions(Parser.mask("BStore,Axes,Mark,Contrast,CrossHairs,XCut,YCut,ZCut,StillZoom,BlockZoom,Pager,All,Auto2D,DBuffer,NearInt,DragZoom", arg, this.options));
	}

	public boolean getOption(int mask) {
		return (options&mask) != 0;
	}
	//checkForCut - called by setOptions() to send an XCUT or YCUT message when a cut option is requested
	private boolean checkForCut(int arg) {
		boolean isXCut = (arg & 0x20) != 0;
		boolean isYCut = (arg & 0x40) != 0;
		if (isXCut || isYCut) {
			Message msg = null;
			// The message carries the current px and py as IX and IY.
			Table data = new Table("{IX="+this.px+", IY="+this.py+"}");
			if (isXCut)
				msg = new Message("XCUT", 0, data);
			else if (isYCut)
				msg = new Message("YCUT", 0, data);
			if (msg != null) {
				this.mh.processMessage(msg);
				return true;
			}
		}//if () cut flags set
		return false;
	}//checkForCut()

	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		// The range is recomputed only when level is 0. setup() always runs after the resize.
		if (level == 0)
			this.useRange();
		this.setup();
	}

	//translate a limits key such as XMIN or XMAX into the corresponding X1 or X2
		//i.e. Keys: X1, X2, Y1, Y2, Z1, Z2
	private String translateLimitsKey(String key) {
		// For example, "xmin" becomes "X1" and "Ymax" becomes "Y2". Any key ending in MIN or MAX
		// maps to its first letter plus 1 or 2, so "AMIN" becomes "A1" and setUserLimits rejects
		// it. Other keys come back in their original case.
		String res = key.toUpperCase();
			//IF KEY IS ALREADY COMPATIBLE, then return it as is
		if (res.equals("X1") || res.equals("X2") ||
			res.equals("Y1") || res.equals("Y2") ||
			res.equals("Z1") || res.equals("Z2")) {
			return res;
			}
		else if (res.endsWith("MIN")) {
			res = res.charAt(0) + "1";
		} else if (res.endsWith("MAX")) {
			res = res.charAt(0) + "2";
		} else {
			res = key;
		}
		return res;
	}

	/**
	 * Defines the outer bounds of the plot.
	 * Keys: X1, X2, Y1, Y2, Z1, Z2, XMIN, XMAX, YMIN, YMAX, ZMIN, ZMAX.
	 *
	 * Outer bounds represent a true limit of plot data.
	 */
	public void setOuterLimits(String key, double value) {
		key = translateLimitsKey(key);
		setUserLimits(key, value, true);
	}

	/**
	 * Defines the outer bounds of the plot via a Table.
	 * Keys: X1, X2, Y1, Y2, Z1, Z2, XMIN, XMAX, YMIN, YMAX, ZMIN, ZMAX.
	 *
	 * Outer bounds represent a true limit of plot data.
	 */
	public void setOuterLimits(Table tbl) {
		for (String key : tbl.getKeys()) {
			key = translateLimitsKey(key);
			setOuterLimits(key, tbl.getD(key));
		}
	}

	public Table getOuterLimits() {
		return outerLimits;
	}

	public Table getOuterBounds() {
		Table outerBounds = new Table();
		outerBounds.put("X1", this.orx1);
		outerBounds.put("X2", this.orx2);
		outerBounds.put("Y1", this.ory1);
		outerBounds.put("Y2", this.ory2);
		return outerBounds;
	}

	public double getOuterLimits(String key) {
		// The key is not translated here, so only X1, X2, Y1, Y2, Z1 or Z2 match.
		return outerLimits.getD(key);
	}

	/**
	 * Defines the view bounds of the plot.
	 * Keys: X1, X2, Y1, Y2, Z1, Z2, XMIN, XMAX, YMIN, YMAX, ZMIN, ZMAX.
	 *
	 * View bounds represent the starting point for the plot when it is initially
	 * displayed. Note that the user can still zoom out to the outer bounds of the plot.
	 */
	public void setViewLimits(String key, double value) {
		key = translateLimitsKey(key);
		setUserLimits(key, value, false);
	}

	/**
	 * Defines the view bounds of the plot via a Table.
	 * Keys: X1, X2, Y1, Y2, Z1, Z2, XMIN, XMAX, YMIN, YMAX, ZMIN, ZMAX.
	 *
	 * View bounds represent the starting point for the plot when it is initially
	 * displayed. Note that the user can still zoom out to the outer bounds of the plot.
	 */
	public void setViewLimits(Table tbl) {
		for (String key : tbl.getKeys()) {
			key = translateLimitsKey(key);
			setViewLimits(key, tbl.getD(key));
		}
	}

	public Table getViewLimits() {
		return viewLimits;
	}

	public double getViewLimits(String key) {
		return viewLimits.getD(key);
	}

	/**
	 * sets the outer or view limits as entered by the user.
	 * Minimum X and Y limits are lowered, and maximum X and Y limits raised, by the axis buffer.
	 * @param key - string key to set the bound for
	 * @param value - the new limit
	 * @param outer - true to set an outer limit, false to set a view limit
	 */
	public void setUserLimits(String key, double value, boolean outer) {
		key = translateLimitsKey(key);

		// Only X and Y are widened; Z limits are stored exactly as given. For example, X1 = 5 is
		// stored as 5 - 1e-12 and X2 = 10 as 10 + 1e-12. Each call adds the buffer again.
		if (key.equals("X1") || key.equals("Y1")) { // == min
			value = value - axisBuffer;
		}
		else if (key.equals("X2") || key.equals("Y2")) { // == max
			value = value + axisBuffer;
		}

		if (key.equals("X1") || key.equals("X2") ||	key.equals("Y1") ||
			key.equals("Y2") ||	key.equals("Z1") || key.equals("Z2")) {
			if (outer) {
				outerLimits.put(key, value);
			}
			else {
				viewLimits.put(key, value);
			}
		}
		else {
			Shell.warning("Invalid bounds identifier [" + key + "]. Must be in X1, X2, Y1, Y2, Z1, Z2, XMIN, XMAX, YMIN, YMAX, ZMIN, or ZMAX.");
		}
	}

	public void removeLimit(String key, boolean outer) {
		key = translateLimitsKey(key);

		if (key.equals("X1") || key.equals("X2") ||	key.equals("Y1") ||
				key.equals("Y2") ||	key.equals("Z1") || key.equals("Z2")) {
			if (outer) {
				outerLimits.remove(key);
			}
			else {
				viewLimits.remove(key);
			}
		}
		else {
			Shell.warning("Invalid bounds identifier [" + key + "]. Must be in X1, X2, Y1, Y2, Z1, Z2, XMIN, XMAX, YMIN, YMAX, ZMIN, or ZMAX.");
		}
	}

	/**
	 * Load limits from a previously saved limits text file.
	 * @param filename File to load.
	 */
	public void loadLimits(String filename) {
		FileName fnFilename = new FileName(filename, FileName.FNCase.KeepCase);
		TextFile tf = new TextFile(fnFilename);
		Table t = new Table();

		// Parse the Table
		t.fromTextFile(tf);

		// Load the limits from the Table
		loadLimits(t);
	}

	/**
	 * Load limits from a compatible Table (saved by saveLimits).
	 * @param table Table of limits.
	 */
	public void loadLimits(Table table) {
		Object outerBoundsTbl, viewLimitsTbl;

		if (table == null) {
			return;
		}

		outerBoundsTbl = table.get("OUTERBOUNDS");
		viewLimitsTbl = table.get("VIEWLIMITS");

		// Entries that are missing or are not Tables are ignored. Outer limits are applied before
		// view limits.
		if (outerBoundsTbl instanceof Table) {
			setOuterLimits((Table)outerBoundsTbl);
			applyUserBounds("OUTER");
		}
		if (viewLimitsTbl instanceof Table) {
			setViewLimits((Table)viewLimitsTbl);
			applyUserBounds("VIEW");
		}
	}

	/**
	 * Saves the limits for an MPlot to a text file.
	 *
	 * @param filename The name of the text file to save to
	 *
	 */
	public void saveLimits(String filename) {
		TextFile tf;
		Table lt;
		FileName fnFilename;

		// ".tbl" is added only when the name contains no dot at all.
		if (filename.indexOf('.') < 0) {
			filename += ".tbl";
		}

		lt = new Table();
		// Outer bounds are written from orx1..ory2, so only X and Y are saved and any Z outer
		// limit is lost. View limits are written from the table as stored, with the axis buffer
		// already included.
		lt.put("OUTERBOUNDS", getOuterBounds());
		lt.put("VIEWLIMITS", viewLimits);

		fnFilename = new FileName(filename, FileName.FNCase.KeepCase);
		tf = new TextFile(fnFilename);
		lt.toTextFile(tf);

		Shell.info("Saved OUTERBOUNDS and VIEWLIMITS to: " + tf.getURL());
	}

	public double getOuterXMin() {
		return orx1;
	}

	public double getOuterXMax() {
		return orx2;
	}

	public void setAxisBuffer(double value) {
		axisBuffer = value;
	}

	public double getAxisBuffer() {
		return axisBuffer;
	}

	public void setXMin(double r1) {
		// Keeps the current width. For example, with rx1 = 2 and rx2 = 10, setXMin(5) gives 5..13.
		// Only X1 is written to the view limits, though rx2 still moves.
		setXBounds(r1, (r1 + rx2 - rx1), true, false);
	}

	public void setX1(double r1) {
		setXMin(r1);
	}

	public void setXMax(double r2) {
		// Goes through the two-argument form, so both X1 and X2 are written to the view limits.
		setXBounds(rx1, r2);
	}

	public void setX2(double r2) {
		setXMax(r2);
	}

	public void setXBounds(double r1, double r2) {
		setXBounds(r1, r2, true, true);
	}

	private void setXBounds(double r1, double r2, boolean applyX1, boolean applyX2) {
		// Skips the work only when nothing changes and the bounds are not the 0..1 pair; bounds of
		// 0 or 1 are always re-applied.
		if (r1 == rx1 && rx1 != 0  && r2 == rx2 && rx2 != 1) {
			// Nothing to do here.
			return;
		}

		double tmprx1;
		double tmprx2;

		// Arguments may come in either order.
		tmprx1 = Math.min(r1, r2);
		tmprx2 = Math.max(r1, r2);


		// A minimum of exactly 0, or a maximum of exactly 1, is always stored, even when within
		// tolerance of the current bound.
		if (tmprx1 == 0 || !Tolerance.equals(tmprx1, rx1)) {
			rx1 = tmprx1;
			if (applyX1)
				setUserLimits("X1", rx1, false);
		}
		if (tmprx2 == 1 || !Tolerance.equals(tmprx2, rx2)) {
			rx2 = tmprx2;
			if (applyX2)
				setUserLimits("X2", rx2, false);
		}

		// Runs after rx1 and rx2 are assigned, so it sees the new values.
		checkBounds("RX", true);

		setup();
		refresh();
	}

	public double[] getXBounds() {
		double[] xview = new double[2];
		xview[0] = rx1;
		xview[1] = rx2;

		return xview;
	}

	@Deprecated
	public void setX(double r1, double r2) {
		setXBounds(r1, r2);
	}

	public double getXMin() {
		return rx1;
	}

	public double getX1() {
		return getXMin();
	}

	public double getXMax() {
		return rx2;
	}

	public double getX2() {
		return getXMax();
	}

	public void setY1(double r1) {
		setYMin(r1);
	}

	public void setYMin(double r1) {
		// Keeps the current height, the same way setXMin keeps the width.
		setYBounds(r1, (r1 + ry2 - ry1), true, false);
	}

	public void setY2(double r2) {
		setYMax(r2);
	}

	public void setYMax(double r2) {
		setYBounds(ry1, r2);
	}

	@Deprecated
	public void setY(double r1, double r2) {
		setYBounds(r1, r2);
	}

	public void setYBounds(double r1, double r2) {
		setYBounds(r1, r2, true, true);
	}

	private void setYBounds(double r1, double r2, boolean applyY1, boolean applyY2) {
		if (r1 == ry1 && ry1 != 0  && r2 == ry2 && ry2 != 1) {
			// Nothing to do here.
			return;
		}

		double tmpry1;
		double tmpry2;
		tmpry1 = Math.min(r1, r2);
		tmpry2 = Math.max(r1, r2);


		if (tmpry1 == 0 || !Tolerance.equals(tmpry1, ry1)) {
			ry1 = tmpry1;
			if (applyY1)
				setUserLimits("Y1", ry1, false);
		}
		if (tmpry2 == 1 || !Tolerance.equals(tmpry2, ry2)) {
			ry2 = tmpry2;
			if (applyY2)
				setUserLimits("Y2", ry2, false);
		}

		checkBounds("RY", true);

		setup();
		refresh();
	}

	public double[] getYBounds() {
		double[] yview = new double[2];
		yview[0] = ry1;
		yview[1] = ry2;

		return yview;
	}

	public double getY1() {
		return getYMin();
	}

	public double getYMin() {
		return ry1;
	}

	public double getY2() {
		return getYMax();
	}

	public double getYMax() {
		return ry2;
	}

	public double getT1() {
		return getTMin();
	}

	public double getTMin() { // If a layer exists, use its time. If not, default to ry1.
		double t = ry1;
		Layer lay = getBaseLayer();
		if (lay != null) {
			// The times come from the base layer at the plot-area corners (ix1,iy1) and (ix2,iy2).
			t = lay.getTime(ix1, iy1);
		}
		return t;
	}

	public double getT2() {
		return getTMax();
	}

	public double getTMax() { // If a layer exists, use its time. If not, default to ry2.
		double t = ry2;
		Layer lay = getBaseLayer();
		if (lay != null) {
			t = lay.getTime(ix2, iy2);
		}
		return t;
	}

	public void setXYBounds(double x1, double x2, double y1, double y2) {
			setXYBounds(x1, x2, y1, y2, true);
	}

	public void setXYBounds(double x1, double x2, double y1, double y2, boolean refresh) {
		double tmprx1 = Math.min(x1, x2);
		double tmprx2 = Math.max(x1, x2);
		double tmpry1 = Math.min(y1, y2);
		double tmpry2 = Math.max(y1, y2);

		double tmprx1ForBounds = tmprx1;
		double tmprx2ForBounds = tmprx2;
		double tmpry1ForBounds = tmpry1;
		double tmpry2ForBounds = tmpry2;

		// for this view, the stored limits are clamped to the outer bounds
		if (this.view == 14) {
			// Only the stored limits are clamped; rx1..ry2 keep the unclamped values.
			tmprx1ForBounds = Math.max(tmprx1ForBounds, this.orx1);
			tmprx2ForBounds = Math.min(tmprx2ForBounds, this.orx2);
			tmpry1ForBounds = Math.max(tmpry1ForBounds, this.ory1);
			tmpry2ForBounds = Math.min(tmpry2ForBounds, this.ory2);
 		}

		if (tmprx1 == 0 || !Tolerance.equals(rx1, tmprx1)) {
			rx1 = tmprx1;
			this.setUserLimits("X1", tmprx1ForBounds, false);
		}
		if (tmprx2 == 1 || !Tolerance.equals(rx2, tmprx2)) {
			rx2 = tmprx2;
			this.setUserLimits("X2", tmprx2ForBounds, false);
		}
		if (tmpry1 == 0 || !Tolerance.equals(ry1, tmpry1)) {
			ry1 = tmpry1;
			this.setUserLimits("Y1", tmpry1ForBounds, false);
		}
		if (tmpry2 == 1 || !Tolerance.equals(ry2, tmpry2)) {
			ry2 = tmpry2;
			this.setUserLimits("Y2", tmpry2ForBounds, false);
		}

		checkBounds("RX", true);
		checkBounds("RY", true);

		if (refresh) {
			setup();
			refresh();
		}
	}

	public void setXY(double x1, double x2, double y1, double y2) {
		setXYBounds(x1, x2, y1, y2, true);
	}

	public void setXY(double x1, double x2, double y1, double y2, boolean refresh) {
		setXYBounds(x1, x2, y1, y2, refresh);
	}

	public double[] getXY() {
		return getXYBounds();
	}

	public double[] getXYBounds() {
		double[] nbox = new double[4];
		nbox[0] = rx1;
		nbox[1] = rx2;
		nbox[2] = ry1;
		nbox[3] = ry2;
		return nbox;
	}

	public double[] getXYGrid(double gx1, double gx2, double gy1, double gy2) {

		double ax1 = rx1;
		double ax2 = rx2;
		double ay1 = ry1;
		double ay2 = ry2;

		// Clamps to the longitude range -180..180 and the latitude range -90..90.
		if (this.view == 11 || this.view == 12) {
			ax1 = Math.max(ax1, -180.);
			ax2 = Math.min(ax2, 180.);
			ay1 = Math.max(ay1, -90.);
			ay2 = Math.min(ay2, 90.);
		}
		else if (this.view == 14) {
			ax1 = Math.max(ax1, orx1);
			ax2 = Math.min(ax2, orx2);
			ay1 = Math.max(ay1, -90.);
			ay2 = Math.min(ay2, 90.);
		}
		else if (this.view == 13) {
			//max = min = current position
			Position p = getPosition(ix1, iy1);
			ax1 = ax2 = p.lon;
			ay1 = ay2 = p.lat;

			//expand
			p = getPosition(ix2, iy1);
			ax1 = Math.min(ax1, p.lon);
			ax2 = Math.max(ax2, p.lon);
			ay1 = Math.min(ay1, p.lat);
			ay2 = Math.max(ay2, p.lat);

			p = getPosition(ix2, iy2);
			ax1 = Math.min(ax1, p.lon);
			ax2 = Math.max(ax2, p.lon);
			ay1 = Math.min(ay1, p.lat);
			ay2 = Math.max(ay2, p.lat);

			p = getPosition(ix1, iy2);
			ax1 = Math.min(ax1, p.lon);
			ax2 = Math.max(ax2, p.lon);
			ay1 = Math.min(ay1, p.lat);
			ay2 = Math.max(ay2, p.lat);

			//add current mid points to check northern hemisphere, southern hemisphere bulge
			int ixh = (ix1+ix2)/2;
			int iyh = (iy1+iy2)/2;

			p = getPosition(ixh, iy1);
			ax1 = Math.min(ax1, p.lon);
			ax2 = Math.max(ax2, p.lon);
			ay1 = Math.min(ay1, p.lat);
			ay2 = Math.max(ay2, p.lat);

			p = getPosition(ixh, iy2);
			ax1 = Math.min(ax1, p.lon);
			ax2 = Math.max(ax2, p.lon);
			ay1 = Math.min(ay1, p.lat);
			ay2 = Math.max(ay2, p.lat);

			p = getPosition(ix1, iyh);
			ax1 = Math.min(ax1, p.lon);
			ax2 = Math.max(ax2, p.lon);
			ay1 = Math.min(ay1, p.lat);
			ay2 = Math.max(ay2, p.lat);

			p = getPosition(ix2, iyh);
			ax1 = Math.min(ax1, p.lon);
			ax2 = Math.max(ax2, p.lon);
			ay1 = Math.min(ay1, p.lat);
			ay2 = Math.max(ay2, p.lat);

			//check too-spread
			if (ax2 - ax1 > 180) {
				//more than half the longitudes are covered, so use all of them
				//and extend to the pole of the viewed hemisphere
				ax1 = -180;
				ax2 = 180;
				if (viewGeo.lat > 0) ay2 = 90;
				else ay1 = -90;
			}
		}
		// The result is the overlap of the requested grid box and the view box. When they don't
		// overlap, the minimum exceeds the maximum.
		double[] gridBox = new double[4];
		gridBox[0] = Math.max(gx1, ax1);
		gridBox[1] = Math.min(gx2, ax2);
		gridBox[2] = Math.max(gy1, ay1);
		gridBox[3] = Math.min(gy2, ay2);
		return gridBox;
	}

	public void setZ1(double r1) {
		setZMin(r1);
	}

	public void setZMin(double r1) {
		setZBounds(r1, (r1 + rz2 - rz1), true, false);
	}

	public void setZ2(double r2) {
		setZMax(r2);
	}

	public void setZMax(double r2) {
		// Only the Z2 flag is passed, so layers get their max flag turned on but not their min
		// flag.
		setZBounds(rz1, r2, false, true);
	}

	public void setZBounds(double r1, double r2) {
		setZBounds(r1, r2, true, true);
	}

	/**
	 * There is no early return, so every call refreshes. The apply flags only control the
	 * per-layer flags; both Z limits are stored whenever they change.
	 */
	private void setZBounds(double r1, double r2, boolean applyZ1, boolean applyZ2) {
		double tmprz1;
		double tmprz2;
		tmprz1 = Math.min(r1, r2);
		tmprz2 = Math.max(r1, r2);

		if (tmprz1 == 0 || !Tolerance.equals(rz1, tmprz1)) {
			rz1 = tmprz1;
			setUserLimits("Z1", rz1, false);
		}
		if (tmprz2 == 1 || !Tolerance.equals(rz2, tmprz2)) {
			rz2 = tmprz2;
			setUserLimits("Z2", rz2, false);
		}

		// Starts at index 1, so layer 0 is never flagged. Flags are only turned on here, never
		// off.
		for (int i=1; i < layers.size(); i++) {
			Layer l = (Layer) layers.get(i);
			if (applyZ1) {
				//turn on - we HAVE set a zmin
				l.setUseMPlotZMin(true);
			}
			if (applyZ2) {
				//turn on - we HAVE set a zmax
				l.setUseMPlotZMax(true);
			}
		}

		setup();
		refresh();
	}

	public double[] getZBounds() {
		double[] zview = new double[2];
		zview[0] = rz1;
		zview[1] = rz2;
		return zview;
	}

	@Deprecated
	public void setZ(double r1, double r2) {
		setZBounds(r1, r2);
	}

	public double getZ1() {
		return getZMin();
	}

	public double getZMin() {
		return rz1;
	}

	public double getZ2() {
		return getZMax();
	}

	public double getZMax() {
		return rz2;
	}

	public void setTimeAlign(boolean val) {
		// Starts at index 2; null entries are skipped.
		for (int i=2; i < this.getLayers().getSize(); i++) {
			Layer lay = (Layer) this.getLayers().get(i);
			if (lay != null)
				lay.setTimeAlign(val);
		}
	}

	public boolean isTimeAlign() {
		// Fewer than 3 layers means there are none from index 2 on.
		if (this.getLayers().getSize() < 3) {
			return false;
		}
		else {
			for (int i=2; i < this.getLayers().getSize(); i++) {
				Layer lay = (Layer) this.getLayers().get(i);
				if (lay.isTimeAlign())
					return true;
			}
		}
		return false;
	}

	public void setDiv(int x, int y, int z) {
		setAxisDiv(x, y, z);
	}

	public void setAxisDiv(int x, int y, int z) {
		this.ndx = x;
		this.ndy = y;
		this.ndz = z;
	}

	public void setFS(int frame) {
		setFrameSize(frame);
	}

	public void setFrameSize(int frame) {
		Layer lay = getBaseLayer();
		// Does nothing when there is no base layer. Otherwise every layer gets the frame,
		// including layer 0.
		if (lay == null) return;
		for (int i=0; i < this.layers.size(); i++) {
			lay = (Layer) this.layers.get(i);
			lay.setFrame(frame);
		}
		refresh();
	}

	public void setRXD(double freq) {
		setRXDelta(freq);
	}

	public void setRXDelta(double freq) {
		Layer lay = getBaseLayer();
		if (lay == null) return;
		
		// Clears the low bit so the frame is even. For example, frame 513 becomes 512, and freq
		// 1000 then gives an x delta of 1000/2/512, about 0.977. A frame of 0 or 1 becomes 0,
		// which makes the delta infinite, or NaN when freq is 0.
		int frame = lay.frame & ~1;
		
		setXDelta(freq/2/frame);
	}
}
