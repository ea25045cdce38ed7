package nxm.sys.libg;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;
import javax.swing.Timer;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Table;

public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, MouseWheelListener {

	@InternalUseOnly("since 3.3.1")
	public int view = 0;

	@InternalUseOnly("since 3.3.1")
	public int scale = 0;

	// in pixel coordinates
	public int ix1, ix2; // left, right
	public int iy1, iy2; // top, bottom

	// current view range
	public double rx1, rx2;
	public double ry1, ry2;
	public double rz1, rz2; // range in user units

	public double mxx, myy; // scale factors
	public double mxb, myb; // base offsets

	/**
	 * This box is the anchor for drag-pan, scroll and zoom. Its size is set by the half-widths,
	 * not by the current view.
	 */
	private double brx, bry; // base range center
	private double brxd, bryd; // base range delta/2
	public double orx1, orx2;
	public double ory1, ory2;
	public double orz1, orz2; // original range in user units

	@Deprecated
	public double frx1, frx2;
	@Deprecated
	public double fry1, fry2;

	private double minRange = 50.0;
	private double maxRange = 100.0;
	private boolean dblClickZoom = false;
	private boolean mouseWheelZoom = false;
	private int clickCount = 0;

	int scaleAvg = 8;

	@InternalUseOnly("since 3.5.1")
	public View viewer;
	@InternalUseOnly("since 3.5.1")
	public ViewMercader viewMerc;
	@InternalUseOnly("since 3.5.1")
	public boolean xvy; // flags when the x and y axes are switched

	@InternalUseOnly("since 3.5.1")
	public boolean cancel;

	private boolean needRefresh;
	int holdRefresh = 0;

	private int lmbButton = 3;
	private int mmbButton = 2;
	private int rmbButton = 4;

	public static int LONGITUDE_RANGE = 360;
	public static int LATITUDE_RANGE = 180;

	private static int doubleClickInterval;
	private boolean baseIsLayer2DorImage;

	/**
	 * Change checks run in a fixed order, and each later group overrides the flags set by earlier
	 * ones. A new scale asks to find and use a range. A changed user limit cancels the find but
	 * still uses the range. A changed view limit cancels the use, so the typed view is kept. FORCE
	 * RESCALE overrides all of them.
	 */
	private void applyScaleValues(Table t) {

		boolean doFindRange = false;
		boolean doUseRange = false;

		int tmpScale = ((GMenu) t.get("FLAGS")).getItemIndex();
		if (tmpScale != scale) {
			scale = tmpScale;
			doFindRange = true;
			doUseRange = true;
		}

		double tmporx1 = Convert.o2d(((GValue) t.get("XMIN")).getValue());
		double tmporx2 = Convert.o2d(((GValue) t.get("XMAX")).getValue());
		double tmpory1 = Convert.o2d(((GValue) t.get("YMIN")).getValue());
		double tmpory2 = Convert.o2d(((GValue) t.get("YMAX")).getValue());
		double tmporz1 = Convert.o2d(((GValue) t.get("ZMIN")).getValue());
		double tmporz2 = Convert.o2d(((GValue) t.get("ZMAX")).getValue());

		double tmprx1 = Convert.o2d(((GValue) t.get("VIEWXMIN")).getValue());
		double tmprx2 = Convert.o2d(((GValue) t.get("VIEWXMAX")).getValue());
		double tmpry1 = Convert.o2d(((GValue) t.get("VIEWYMIN")).getValue());
		double tmpry2 = Convert.o2d(((GValue) t.get("VIEWYMAX")).getValue());
		double tmprz1 = Convert.o2d(((GValue) t.get("VIEWZMIN")).getValue());
		double tmprz2 = Convert.o2d(((GValue) t.get("VIEWZMAX")).getValue());

		// changed user limits are used instead of finding a new range
		if (tmporx1 != orx1) {
			orx1 = tmporx1;
			setUserLimits("X1", orx1, true);
			doFindRange = false;
			doUseRange = true;
		}

		if (tmporx2 != orx2) {
			orx2 = tmporx2;
			setUserLimits("X2", orx2, true);
			doFindRange = false;
			doUseRange = true;
		}

		if (tmpory1 != ory1) {
			ory1 = tmpory1;
			setUserLimits("Y1", ory1, true);
			doFindRange = false;
			doUseRange = true;
		}

		if (tmpory2 != ory2) {
			ory2 = tmpory2;
			setUserLimits("Y2", ory2, true);
			doFindRange = false;
			doUseRange = true;
		}

		if (tmporz1 != orz1) {
			orz1 = tmporz1;
			setUserLimits("Z1", orz1, true);
			doFindRange = false;
			doUseRange = true;
		}

		if (tmporz2 != orz2) {
			orz2 = tmporz2;
			setUserLimits("Z2", orz2, true);
			doFindRange = false;
			doUseRange = true;
		}

		// changed view limits are kept instead of resetting to the user range

		if (tmprx1 != rx1) {
			rx1 = tmprx1;
			setUserLimits("X1", rx1, false);
			doUseRange = false;
		}

		if (tmprx2 != rx2) {
			rx2 = tmprx2;
			setUserLimits("X2", rx2, false);
			doUseRange = false;
		}

		if (tmpry1 != ry1) {
			ry1 = tmpry1;
			setUserLimits("Y1", ry1, false);
			doUseRange = false;
		}

		if (tmpry2 != ry2) {
			ry2 = tmpry2;
			setUserLimits("Y2", ry2, false);
			doUseRange = false;
		}

		if (tmprz1 != rz1) {
			rz1 = tmprz1;
			setUserLimits("Z1", rz1, false);
			doUseRange = false;
		}

		if (tmprz2 != rz2) {
			rz2 = tmprz2;
			setUserLimits("Z2", rz2, false);
			doUseRange = false;
		}

		minRange = Convert.o2d(((GValue) t.get("MINRANGE")).getValue());
		maxRange = Convert.o2d(((GValue) t.get("MAXRANGE")).getValue());
		scaleAvg = Convert.o2l(((GValue) t.get("SCALEAVG")).getValue());

		boolean forceRescale = Convert.o2s(((GMenu) t.get("FORCE RESCALE")).getValue()).equals("TRUE");

		if (forceRescale || doFindRange) {
			findRange();
		}
		if (forceRescale || doUseRange) {
			useRange();
		}
		setup();
		refresh();
	}

	@Override
	public void refresh() {
		// This only flags the plot for redraw and cancels any drawing in progress. It does no
		// drawing itself.
		cancel = true;
		needRefresh = true;
	}

	public boolean setHoldRefresh(String arg) {
		return setHoldRefresh(Parser.mask("Features,Layers,Canvas", arg, holdRefresh));
	}

	public boolean setHoldRefresh(int arg) {
		// This returns true only when the mask actually changed.
		if (arg != holdRefresh) {
			holdRefresh = arg;
			return true;
		}
		return false;
	}

	public String getHoldRefresh() {
		String res = Parser.mask2s("Features,Layers,Canvas", holdRefresh);
		// An empty mask string is reported as NONE.
		return res.equals("|") ? "NONE" : res;
	}

	public Table getButtonAction() {
		Table tbl = new Table();
		tbl.put("LMB", Parser.get("NONE,MENU,MARK_MESSAGE,UNZOOM", lmbButton));
		tbl.put("MMB", Parser.get("NONE,MENU,MARK_MESSAGE,UNZOOM", mmbButton));
		tbl.put("RMB", Parser.get("NONE,MENU,MARK_MESSAGE,UNZOOM", rmbButton));
		return tbl;
	}

	public void setButtonAction(Table tbl) {
		if (tbl != null) {
			lmbButton = findButtonAction(tbl.getS("LMB"), lmbButton, 3);
			mmbButton = findButtonAction(tbl.getS("MMB"), mmbButton, 2);
			rmbButton = findButtonAction(tbl.getS("RMB"), rmbButton, 4);
		}
	}

	private int findButtonAction(String val, int current, int def) {
		int action = current;

		// A null value keeps the current action, and DEFAULT restores the given default. An
		// unknown name throws instead of falling back.
		if (val != null) {
			if (val.equalsIgnoreCase("DEFAULT")) {
				action = def;
			} else {
				action = Parser.find("NONE,MENU,MARK_MESSAGE,UNZOOM", val, def);
				if (action < 0) {
					throw new MidasException("MPlot: Invalid buttonAction '" + val + "', valid options are '" + "NONE,MENU,MARK_MESSAGE,UNZOOM" + "'.");
				}
			}
		}
		return action;
	}

	public boolean pantw(Object rtw, int mode) {
		return panTimeWindow(rtw, mode);
	}

	public boolean panTimeWindow(Object rtw, int mode) {
		double t1 = Convert.o2d(rtw, 0, 0.0);
		double t2 = Convert.o2d(rtw, 1, 1.0);

		Layer ly = getBaseLayer();
		if (ly != null && ly.pf instanceof DataFile) {
			DataFile df = (DataFile) ly.pf;
			// When both values are nonzero, t1 is snapped to a sample time. A positive t2 is a
			// duration after t1, and a negative t2 is a window ending at t1. For example, if t1
			// snaps to 10 and t2 = -4, the bounds are 6..10. If either value is zero, the whole
			// file is shown: start 0, delta 0.5 and size 100 give 0..50.
			if (t1 != 0.0 && t2 != 0.0) {
				t1 = df.getStart() + df.getDelta() * df.getIndexAt(t1);
				if (t2 > 0.0) {
					t2 = t1 + t2;
				} else {
					t1 = t1 + t2;
					t2 = t1 - t2;
				}
			} else {
				t1 = df.getStart();
				t2 = t1 + df.getDelta() * df.getSize();
			}
			// Files with typeClass 2 pan the y axis, and all others pan the x axis.
			if (df.typeClass == 2) {
				setYBounds(t1, t2);
			} else {
				setXBounds(t1, t2);
			}
			return true;
		}
		return false;
	}

	public boolean panxy(Object rxy, int mode) {
		double x1 = Convert.o2d(rxy, 0, rx1);
		double x2 = Convert.o2d(rxy, 1, rx2);
		double y1 = Convert.o2d(rxy, 2, ry1);
		double y2 = Convert.o2d(rxy, 3, ry2);

		// Keep the requested bounds within the allowed range for 2D/image layers and map views

		if (baseIsLayer2DorImage || isMapView()) {
			if (baseIsLayer2DorImage) {
				// 2D and image layers are clamped to the union of the original and full ranges,
				// one edge at a time.
				x1 = Math.max(Math.min(orx1, frx1), x1);
				x2 = Math.min(Math.max(orx2, frx2), x2);
				y1 = Math.max(Math.min(ory1, fry1), y1);
				y2 = Math.min(Math.max(ory2, fry2), y2);
			} else if (!isLatLonView()) {
				double range_multiple_allowed;

				switch (view) {
				case 9:
					range_multiple_allowed = 2.5;
					break;
				case 10:
					range_multiple_allowed = 2;
					break;
				case 12:
					range_multiple_allowed = 2;
					break;
				case 13:
					range_multiple_allowed = 2.7;
					break;
				case 15:
					range_multiple_allowed = 1;
					break;
				default:
					range_multiple_allowed = 1;
					break;
				}

				// First condition min limit, Second condition max limit
				if (x1 < Math.min((frx1 * range_multiple_allowed), rx1) || x2 > Math.min(x2, (Math.max(frx2 * range_multiple_allowed, rx2)))) {
					x1 = rx1;
					x2 = rx2;
				}
				if (y1 < Math.min((fry1 * range_multiple_allowed), ry1) || y2 > Math.min(y2, (Math.max(fry2 * range_multiple_allowed, ry2)))) {
					y1 = ry1;
					y2 = ry2;
				}
			} else {
				// In lat/lon views, x is checked only for view 11, while y is always checked.
				if (view == 11 && (x1 < Math.min(orx1, rx1) || x2 > Math.min(x2, (Math.max(orx2, rx2))))) {
					x1 = rx1;
					x2 = rx2;
				}

				if (y1 < Math.min(ory1, ry1) || y2 > Math.min(y2, (Math.max(ory2, ry2)))) {
					y1 = ry1;
					y2 = ry2;
				}

				// View 14 always goes through adjustBorders. Other lat/lon views do so only when
				// the span exceeds both 360 in x and 180 in y.
				if (view == 14 || x2 - x1 > LONGITUDE_RANGE && y2 - y1 > LATITUDE_RANGE) {
					// x2-x1>360 && y2-y1>180
					double[] convertedValues = adjustBorders(x1, x2, y1, y2);
					x1 = convertedValues[0];
					x2 = convertedValues[1];
					y1 = convertedValues[2];
					y2 = convertedValues[3];
				}
			}
		}

		// Mode 1 sets x only, mode 2 sets y only, and any other mode sets both.
		if (mode == 1) {
			setXBounds(x1, x2);
		} else if (mode == 2) {
			setYBounds(y1, y2);
		} else {
			setXYBounds(x1, x2, y1, y2);
		}
		return true;
	}

	@InternalUseOnly
	public boolean panxy_orig(Object rxy, int mode) {
		double x1 = Convert.o2d(rxy, 0, rx1);
		double x2 = Convert.o2d(rxy, 1, rx2);
		double y1 = Convert.o2d(rxy, 2, ry1);
		double y2 = Convert.o2d(rxy, 3, ry2);

		if (isStandardView()) {
			if (isLatLonView()) {
				if (view == 11 && (x1 < Math.min(orx1, rx1) || x2 > Math.min(x2, (Math.max(orx2, rx2))))) {
					x1 = rx1;
					x2 = rx2;
				}

				if (y1 < Math.min(ory1, ry1) || y2 > Math.min(y2, (Math.max(ory2, ry2)))) {
					y1 = ry1;
					y2 = ry2;
				}

				if (view == 14 || x2 - x1 > LONGITUDE_RANGE && y2 - y1 > LATITUDE_RANGE) {
					// x2-x1>360 && y2-y1>180
					double[] convertedValues = adjustBorders(x1, x2, y1, y2);
					x1 = convertedValues[0];
					x2 = convertedValues[1];
					y1 = convertedValues[2];
					y2 = convertedValues[3];
				}
			} else if (isStandardXYView()) {
				if (x1 < Math.min(frx1, rx1) || x2 > Math.min(x2, (Math.max(frx2, rx2)))) {
					x1 = rx1;
					x2 = rx2;
				}
				if (y1 < Math.min(fry1, ry1) || y2 > Math.min(y2, (Math.max(fry2, ry2)))) {
					y1 = ry1;
					y2 = ry2;
				}
			} else {
				double range_multiple_allowed;

				switch (view) {
				case 9:
					range_multiple_allowed = 2.5;
					break;
				case 10:
					range_multiple_allowed = 2;
					break;
				case 12:
					range_multiple_allowed = 2;
					break;
				case 13:
					range_multiple_allowed = 2.7;
					break;
				case 15:
					range_multiple_allowed = 2;
					break;
				default:
					range_multiple_allowed = 1;
					break;
				}

				// Here an out-of-range request rejects the whole pan and returns false, without
				// changing any bounds.
				if (x1 < (frx1 * range_multiple_allowed)) {
					return false;
				}
				if (x2 > (frx2 * range_multiple_allowed)) {
					return false;
				}
				if (y1 < (fry1 * range_multiple_allowed)) {
					return false;
				}
				if (y2 > (fry2 * range_multiple_allowed)) {
					return false;
				}
			}
		} // isStandardView

		if (mode == 1) {
			setXBounds(x1, x2);
		} else if (mode == 2) {
			setYBounds(y1, y2);
		} else {
			setXYBounds(x1, x2, y1, y2);
		}
		return true;
	}

	public boolean panx(Object rx) {
		double x1 = Convert.o2d(rx, 0, rx1);
		double x2 = Convert.o2d(rx, 1, rx2);
		setXBounds(x1, x2);
		return true;
	}

	public boolean pany(Object ry) {
		double y1 = Convert.o2d(ry, 0, ry1);
		double y2 = Convert.o2d(ry, 1, ry2);
		setYBounds(y1, y2);
		return true;
	}

	public boolean panobs(Object arg) {
		reset(-1);
		return viewer.setObserver(Convert.o2da(arg));
	}

	private double[] box2rwc(MBox box) {
		double[] nbox = new double[4];
		nbox[0] = getrx(box.x, box.y);
		nbox[1] = getrx(box.x + box.w, box.y + box.h);
		nbox[2] = getry(box.x, box.y);
		nbox[3] = getry(box.x + box.w, box.y + box.h);
		return nbox;
	}

	/**
	 * This moves the base box by the drag, keeping its half-widths brxd and bryd. The sign is
	 * negated so the content follows the mouse. With mxx = 2, dx = 10 moves x by -5. When xvy is
	 * set, vertical pixels drive x.
	 */
	private double[] panb2rwc(int dx, int dy) {
		double drx, dry, nbox[] = new double[4];
		if (xvy) {
			drx = -(double) dy / mxx;
			dry = -(double) dx / myy;
		} else {
			drx = -(double) dx / mxx;
			dry = -(double) dy / myy;
		}
		nbox[0] = brx + drx - brxd;
		nbox[1] = brx + drx + brxd;
		nbox[2] = bry + dry - bryd;
		nbox[3] = bry + dry + bryd;
		return nbox;
	}

	/**
	 * Scroll offsets are not negated, and they are scaled by the view/full ratio. With the view at
	 * half the full range (fx = 0.5), one pixel moves twice as far as in a drag.
	 */
	private double[] scroll2rwc(int dx, int dy) {
		double drx, dry, nbox[] = new double[4];
		double fx = (rx2 - rx1) / (frx2 - frx1);
		double fy = (ry2 - ry1) / (fry2 - fry1);
		if (xvy) {
			drx = dy / (mxx * fx);
			dry = dx / (myy * fy);
		} else {
			drx = dx / (mxx * fx);
			dry = dy / (myy * fy);
		}
		nbox[0] = brx + drx - brxd;
		nbox[1] = brx + drx + brxd;
		nbox[2] = bry + dry - bryd;
		nbox[3] = bry + dry + bryd;

		if (baseIsLayer2DorImage || isMapView()) {
			// Check nbox elements and update as needed
			double minX = Math.min(frx1, orx1);
			double maxX = Math.max(frx2, orx2);
			double minY = Math.min(fry1, ory1);
			double maxY = Math.max(fry2, ory2);
			// This slides the box back inside the allowed range while keeping its current width.
			if (nbox[0] < minX) {
				nbox[0] = minX;
				nbox[1] = minX + (rx2 - rx1);
			} else if (nbox[1] > maxX) {
				nbox[1] = maxX;
				nbox[0] = maxX - (rx2 - rx1);
			}
			if (nbox[2] < minY) {
				nbox[2] = minY;
				nbox[3] = minY + (ry2 - ry1);
			} else if (nbox[3] > maxY) {
				nbox[3] = maxY;
				nbox[2] = maxY - (ry2 - ry1);
			}
		}

		return nbox;
	}

	/**
	 * This pan is relative to the current view rather than the base box.
	 */
	private double[] pan2rwc(int dx, int dy) {
		double drx, dry, nbox[] = new double[4];
		if (xvy) {
			drx = -(double) dy / mxx;
			dry = -(double) dx / myy;
		} else {
			drx = -(double) dx / mxx;
			dry = -(double) dy / myy;
		}
		nbox[0] = rx1 + drx;
		nbox[1] = rx2 + drx;
		nbox[2] = ry1 + dry;
		nbox[3] = ry2 + dry;
		return nbox;
	}

	/**
	 * A positive factor widens the box by (1 + f), and a factor of zero or less narrows it by 1/(1
	 * - f). For example, f = 1 doubles the half-widths and f = -1 halves them. f = 0 leaves the
	 * box unchanged.
	 */
	private double[] panz2rwc(double factor) {
		double nbox[] = new double[4];
		if (factor > 0) {
			factor = 1 + factor;
		} else {
			factor = 1 / (1 - factor);
		}
		nbox[0] = brx - brxd * factor;
		nbox[1] = brx + brxd * factor;
		nbox[2] = bry - bryd * factor;
		nbox[3] = bry + bryd * factor;
		return nbox;
	}

	// given ix1,iy1,mxx,myy,[rx1...rz1] return rx,ry
	private double getrdx() {
		return getrx(px, py) - getrx(box.x, box.y);
	}

	private double getrx() {
		return getrx(px, py);
	}

	/**
	 * This is the inverse of pixel = r * mxx + mxb. A zero scale returns 0 instead of dividing by
	 * zero.
	 */
	public double getrx(int ix, int iy) {
		int i = xvy ? iy : ix;
		if (mxx == 0) {
			return 0;
		}
		return (i - mxb) / mxx;
	}

	private double getrdy() {
		return getry(px, py) - getry(box.x, box.y);
	}

	private double getry() {
		return getry(px, py);
	}

	public double getry(int ix, int iy) {
		int i = xvy ? ix : iy;
		if (myy == 0) {
			return 0;
		} else if (view == 12) {
			return viewMerc.iy2ry(iy);
		} else {
			return (i - myb) / myy;
		}
	}

	// given pixel px,py return rx,ry and the base layer time
	private double[] getrxyz(int px, int py) {
		double[] buf = new double[4];
		buf[0] = getrx(px, py);
		buf[1] = getry(px, py);
		buf[2] = 0;
		buf[3] = 0;

		Layer lay = getBaseLayer();

		if (lay != null) {
			buf[3] = lay.getTime(px, py);
		}
		return buf;
	}

	/**
	 * The comparison is strict, so pixels on the plot edges count as out of range.
	 */
	public boolean isInRange(int x, int y) {
		return x > ix1 && x < ix2 && y > iy1 && y < iy2;
	}

	private void addMouseWheelListener() {
		if (panel != null) {
			panel.addMouseWheelListener(this);
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if ((eventFilter & 1) != 0 || !mouseWheelZoom) {
			// Filter out events and nothing to do if mouseWheelZoom is false.
		} else {
			float percent = getZoomPercentage();
			Message msg = new Message("ZOOMIN", 0, percent, new Table("{PERCENT=" + percent + "}"));
			// Positive rotation zooms out, and any other rotation zooms in by the same percentage.
			if (e.getWheelRotation() > 0) {
				msg.name = "ZOOMOUT";
			}
			mh.processMessage(msg);
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if ((eventFilter & 1) != 0) {
			return;
		}
		super.mouseClicked(e);
		clickCount = e.getClickCount();

		// The decision is deferred by one double-click interval so that a second click can raise
		// clickCount to 2 first. The timer is single-shot, and it is started only on the first
		// click of a sequence.
		if (dblClickZoom && clickCount == 1) {
			Timer zoomTimer = new Timer(doubleClickInterval, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// This reads the button current when the timer fires, not the button of the
					// first click.
					MPlot.this.checkClickCount(MPlot.this.button);
				}
			});
			zoomTimer.setRepeats(false);
			zoomTimer.start();
		}
	}

	private void checkClickCount(int button) {
		// Since this runs only from the zoom timer, single-click unzoom happens only while
		// dblClickZoom is on.
		if (clickCount == 1 && button == 3) {
			// UNZOOM TO INITIAL VALUES IF SINGLE CLICK
			if (mh != null) {
				mh.processMessage(new Message("UNZOOM", button, null, mh, this));
			}
		} else if (clickCount == 2 && dblClickZoom) {
			String msgName = null;
			if (button == 1) {
				zoomInAtMouse();
				msgName = "DBLCLICKZOOM";
			} else if (button == 3) {
				zoomOutAtMouse();
				msgName = "DBLCLICKUNZOOM";
			} else {
				return;
			}

			// The message reports the view range after the zoom has been applied.
			Table data = new Table("XMIN=" + rx1 + ", XMAX=" + rx2 + ", YMIN=" + ry1 + ", YMAX=" + ry2);
			if (mh != null) {
				mh.processMessage(new Message(msgName, 0, data));
			}
		}
	}
}
