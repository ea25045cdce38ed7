package nxm.sys.libg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.MouseInfo;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.Drawable;
import nxm.sys.inc.IDable;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Convert;
import nxm.sys.lib.GeodeticUtil;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.MFormat;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Time;
import nxm.sys.lib.Transform;
import nxm.sys.lib.TuneAdjust;

public class MPlot
  extends MWindow
  implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, MouseWheelListener
{
public @InternalUseOnly("since 3.3.1") int view;
private int axis;
public @InternalUseOnly("since 3.3.1") int mode;
private int readout;
private double readoutExtTime;
public @Deprecated int options;

// Pixel dimensions
public @InternalUseOnly("since 3.3.1") int tw; //...width of typical character
private int ta;

// Plot area box
public int ix1, iy1, ix2, iy2;
public double rx1, ry1, rx2, ry2;

private double time;

// gc of axis graphics context, useful so that child objects can draw outside of MWindow lifecycle
public @InternalUseOnly Graphics gc; 
public volatile int popupCount = 0;


/** Format used for cursor readout */
private DecimalFormat nf = new DecimalFormat("###0.###");
/** Scale factor of numbers used in cursor readout */
private int xMult = 0, yMult = 0;
// The precision of the cursor readout
private int precision = 3;

// Current Mouse position (actual of snapped)
private Position mp = new Position();
// "Typed-in" position, default reference for deltas
private Position mt = new Position();
// Marked mouse position
private Position mm;
private double xOff = 0.0, yOff= 0.0;

private int crossX, crossY;
private Color lastColor;

private Layer baseLayer;
private boolean showDeltas;
private String userCursor = null;
public @InternalUseOnly("since 3.5.1") KeyVector layers;
public @InternalUseOnly("since 3.5.1") KeyVector features;

private boolean needRefresh;

int holdRefresh = 0;

private int xUnitsID = 0, yUnitsID = 0;

// Old Alt Readout Box
private MBox oarbox = new MBox();

private String plotInfo;

// Used to indicate whether crosshairs are currently drawn
private boolean drawnCH = false;
private boolean needsDrawCH = false;

@Deprecated
public int dRangeUnits = 1;

private PlotCanvas canvas;
static int LONGITUDE_DEFAULT_MAX = 180;
public static int LONGITUDE_RANGE = 360;


/** Draws the given drawable object.
    @param drawmode   Draw mode passed to the drawable
    @param dc         Drawable (widget)  to draw
    @category GUI
*/
public synchronized void drawOverlay(int drawmode, Drawable dc) {
	dc.draw(drawmode);
}

private void drawAxisGrid(Graphics g) {
	int gridAxis = 3;
	drawAxis(g, gridAxis);
}

public void drawCrossHairs(int mode) {
	
	List<Component> gwidgets = new ArrayList<>();
	for (Component comp : panel.getParent().getComponents()){
		if (comp instanceof MJPanel && ((MJPanel)comp).MW instanceof GWidget && comp.getBounds().intersects(panel.getBounds()) && comp.isShowing())
			gwidgets.add((MJPanel)comp);
	}
	// While a popup is open, skip drawing if the pointer is over an overlapping widget
	if (popupCount>0)  for (Component comp : gwidgets)  
		try {
			// Returns without drawing if the pointer is inside any overlapping widget. A widget
			// that stops showing makes getLocationOnScreen throw, and that widget is then skipped.
			if (MouseInfo.getPointerInfo().getLocation().x < comp.getLocationOnScreen().x ||
					MouseInfo.getPointerInfo().getLocation().x > comp.getLocationOnScreen().x + comp.getWidth() ||
					MouseInfo.getPointerInfo().getLocation().y < comp.getLocationOnScreen().y ||
					MouseInfo.getPointerInfo().getLocation().y > comp.getLocationOnScreen().y + comp.getHeight())
				;
			else return;
		} catch (IllegalComponentStateException e) {}
		
	Graphics _g = panel.getGraphics();
    // XOR mode makes a second draw of the same line erase it, so the old crosshair is removed by
    // redrawing it at the stored crossX/crossY. Those coordinates must not change while a
    // crosshair is on screen.
    _g.setXORMode(crossHairsColor);
		
		// Erase the previous
	if (drawnCH && mode<=0 && crossX > ix1 && crossX < ix2 && crossY > iy1 && crossY < iy2)
    {
      // Lines stop at ix2-1 and iy2-1 so they stay inside the plot box.
      _g.drawLine(ix1, crossY, ix2 - 1, crossY);
      _g.drawLine(crossX, iy1, crossX, iy2 - 1);
      drawnCH = false;
    }

    // The position is taken from px/py only after erasing. Taking it earlier would leave the old
    // lines on screen.
    if (!drawnCH){
    	crossX=px;
    	crossY=py;
    }

    if (!drawnCH && mode>=0 && crossX > ix1 && crossX < ix2 && crossY > iy1 && crossY < iy2)
    {
      _g.drawLine(ix1, crossY, ix2 - 1, crossY);
      _g.drawLine(crossX, iy1, crossX, iy2 - 1);
      drawnCH = true;
      needsDrawCH = false;
    }
    _g.setPaintMode();
    _g.dispose();
    
	// The XOR lines are painted over overlapping widgets, so those widgets are repainted.
	for (Component comp : gwidgets){
    	((MJPanel)comp).repaint();
    }
}

public void setCrossHairsColor(String col) {
	setCrossHairsColor(MColor.getColor(col));
}

public void setCrossHairsColor(Color c) {
	crossHairsColor = c;
}


public boolean needCrossHairRefresh(){
	return (needsDrawCH);
}

public void updateCursor() {
	// Options bit 0x10 enables crosshair redraw on cursor update.
	if ((options & 0x10) != 0) drawCrossHairs(0);
}

@Override
public void setCursor(String cursor) {
	setCursor(cursor,true);
}

public void setCursor(String cursor,boolean sticky)
{
  // Only sticky cursors are remembered for getUserCursor.
  if (sticky) userCursor = cursor;
  super.setCursor(cursor);
}

public String getUserCursor() {
	return userCursor;
}

public void setColor(Color color)
{
  // Without a graphics context the color is neither applied nor recorded.
  if (gc == null) return;
  gc.setColor(color);
  lastColor = color;
}



@Override
public boolean isPanelVisible() {
	// A zero-size panel counts as hidden, so needRefresh() is false for it.
	return super.isPanelVisible() && panel.getHeight() >= 1 && panel.getWidth() >= 1;
}

public boolean needRefresh() {
	return isPanelVisible() && (needRefresh || needLayerRefresh() || needFeatureRefresh());
}

public boolean needLayerRefresh() {
	// holdRefresh bit 2 suspends layer refresh, and bit 1 suspends feature refresh.
	if ((holdRefresh&2) != 0) return false;
	return needRefresh(layers);
}

public boolean needFeatureRefresh() {
	if ((holdRefresh&1) != 0) return false;
	return needRefresh(features);
}

/**
 * Starts from the plot-level flag and checks every drawable without stopping early. Each drawable
 * that needs refresh and has enable bit 4 set triggers reset(-1).
 */
private boolean needRefresh(KeyVector kv) {
	boolean nr = needRefresh;
	for (int i=0; i < kv.size(); i++) {
		Drawable d = (Drawable)kv.get(i);
		if (d != null && d.getNeedRefresh()) {
			if ((d.getEnable()&4) != 0) reset(-1);
			nr = true;
		}
	}
	return nr;
}
public void addCanvas() {
	if (canvas == null) canvas = new PlotCanvas(this);
}

public void removeCanvas() {
	canvas = null;
}

public PlotCanvas getCanvas() {
	return canvas;
}

/** Clears the plot.
	@category GUI
*/
@Override
@Deprecated
public void clear() {
  clear(g);
}


@Override
public void clear(Graphics g) {
  if (g != null) g.clearRect(0, 0, pos.w, pos.h);
}

public void clearData() {
	for (int i=0; i < layers.size(); i++) {
		((Layer)layers.get(i)).clear();
	}
	refresh(0);
}

public void setShowDeltas(boolean val) {
	showDeltas = val;
}
/** Returns  flag indicating whether deltas are shown
	@category GUI
*/
public boolean isShowDeltas() {
	return showDeltas;
}
public boolean getShowDeltas() { return isShowDeltas(); }

/** Sets X offset value, that simply adds a shift to the plot, leaving the X
	data intact; repaints when the value changes
	@category GUI
	@param xoff offset
*/
@ProvisionalUseOnly("minimally tested")
public void setXOff(double xoff) {
	// Compared before assigning, so an unchanged offset causes no repaint.
	boolean redraw = xoff != xOff;
	xOff = xoff;
	if (redraw) panel.repaint();
}

@ProvisionalUseOnly("not tested")
public void setYOff(double yoff) {
	yOff = yoff;
}



/** @category GUI */
public String formatReadout(int mode) {
	String xUnits = "", yUnits="";
	if ((readout&0x1000000) != 0) {
		xUnits = getXUnitsString();
		yUnits = getYUnitsString();
	}
	String plotName = "Plot ", layerInfo = "", _plotInfo = "";
	Position mb = mt; // Last Position in double units
	// Readout bit 1 enables the readout. Mode 0 on an inactive plot also clears plotInfo.
	if ((readout&1) == 0 || (mode == 0 && !pactive)) {
		plotInfo = ""; return "";
	}
	if (mh instanceof IDable) plotName += ((IDable)mh).getID() + " ";
	// Modes other than 0 and 9 measure deltas from the box corner. Otherwise deltas are measured
	// from the marked position, if one is set.
	boolean deltas = (mode != 0 && mode != 9);
	if (deltas) {
		getPosition(box.x, box.y, mb);
	} else if (mm != null) {
		mb = mm;
		deltas = true;
	}
	int dms = (readout&0x800000) != 0? -1: 0; // deg/min/sec formatting
	int rng = 0;
	// dRangeUnits 3, 2 and 1 select the nmi, km and m styles of formNumber.
	if (dRangeUnits == 3) rng = -2;
	else if (dRangeUnits == 2) rng = -6;
	else if (dRangeUnits == 1)  rng = -7;
	int xfmt = useDateString(xUnitsID, mp.x+xOff)? -3: xUnitsID;
	int yfmt = useDateString(yUnitsID, mp.y+yOff)? -3: yUnitsID;
	int dfmt = 0;

	// Bit 0x20000000 overrides any earlier setShowDeltas call each time this runs.
	setShowDeltas((readout&0x20000000) != 0);
	if (isMapView()) {
		double normalizedLon = mp.lon;
		// With extended range, longitudes above 180 are shown wrapped. For example, 190 is shown
		// as -170.
		if (view == 14 && hasExtendedRange() && mp.lon > LONGITUDE_DEFAULT_MAX) {
			normalizedLon -= LONGITUDE_RANGE;
		}
		if ((readout&0x100) != 0) _plotInfo += " Lat=" + formNumber(mp.lat, 0, dms);
		if ((readout&0x10) != 0) _plotInfo += " Lon=" + formNumber(normalizedLon, 0, dms);
		if ((readout&0x10000) != 0) _plotInfo += " t=" + formTime(time);
		if (deltas) {
			if ((readout&0x200) != 0) _plotInfo += " dLat=" + formNumber(mp.lat-mb.lat, 0, dms);
			if ((readout&0x20) != 0) _plotInfo += " dLon=" + formNumber(mp.lon-mb.lon, 0, dms);
			if ((readout&0x100000) != 0) {
				double r =  Transform.greatArc(mp, mb);
				int rexp = getTicExp(r, r);
				_plotInfo += " dRange=" + formNumber(r, rexp, rng);
			}
			if ((readout&0x10000000) != 0) {
				double azimuth = GeodeticUtil.computeCourse(mb, mp);
				int azExp = getTicExp(azimuth, azimuth);
				_plotInfo += " Azi=" + formNumber(azimuth, azExp, -1);
			}
		}
	} else if ((readout&0x400000) != 0) {
		if ((readout&0x10) != 0) _plotInfo += " ix=" + getXIndex(mp.x);
		if ((readout&0x100) != 0) _plotInfo += " iy=" + getYIndex(mp.y);
		if (deltas) {
			if ((readout&0x20) != 0) _plotInfo += " idx=" + (getXIndex(mp.x) - getXIndex(mb.x));
			if ((readout&0x200) != 0) _plotInfo += " idy=" + (getYIndex(mp.y) - getYIndex(mb.y));
		}
	} else if (view != 15) {
		int xexp = getTicExp(rx1+xOff,rx2+xOff);
		int yexp = getTicExp(ry1+yOff,ry2+yOff);
	
		String xName = "x";
		if (baseLayer instanceof Layer2D) {
			TuneAdjust tuneAdjustments = ((Layer2D)baseLayer).getTuneAdjustments();
			if (tuneAdjustments != null) {
				Double rf = tuneAdjustments.getRF(mp.y, mp.x);
				if (rf != null) {
					_plotInfo += " rf=" + formNumber(rf.doubleValue(), xexp, xfmt, xMult) + " " + xUnits;
					xName = "if";
				}
			}
		}
		
		if ((readout&0x10) != 0) _plotInfo += " " + xName + "=" + formNumber(mp.x+xOff, xexp, xfmt, xMult) + " " + xUnits;
		if ((readout&0x100) != 0) _plotInfo += " y=" + formNumber(mp.y+yOff, yexp, yfmt, yMult) + " " + yUnits;
		if ((readout&0x10000) != 0) _plotInfo += " t=" + formTime(mp.t);
		if ((readout&0x80) != 0) _plotInfo += " ix=" +getXIndex(mp.x);
		if ((readout&0x800) != 0) _plotInfo += " iy=" + getYIndex(mp.y);
		if (this.mode == 6 && (readout&0x100000) != 0) {
			double rp, rb;
			rp = Math.sqrt(mp.x*mp.x + mp.y*mp.y);
			rb = Math.sqrt(mb.x*mb.x + mb.y*mb.y);
			_plotInfo += " r=" + formNumber(rp, xexp, xfmt, xMult) + " " + xUnits;
			if (deltas) _plotInfo += " dr=" + formNumber(rp-rb, xexp, xfmt, xMult) + " " + xUnits;
		}
		if (deltas) {
			// Exponents come from the size of the delta, not from the visible range.
			xexp = getTicExp(mp.x-mb.x, mb.x-mp.x);
			yexp = getTicExp(mp.y-mb.y, mb.y-mp.y);
			if ((readout&0x20) != 0) _plotInfo += " dx=" + formNumber(mp.x-mb.x, xexp, xfmt, xMult) + " " + xUnits;
			if ((readout&0x200) != 0) _plotInfo += " dy=" + formNumber(mp.y-mb.y, yexp, yfmt, yMult) + " " + yUnits;
			// When dx is zero the double division gives Infinity or NaN rather than throwing.
			if ((readout&0x400)  != 0) _plotInfo += " dy/dx=" + formNumber((mp.y-mb.y)/(mp.x-mb.x), yexp, dfmt, yMult) + " " + yUnits;
			if ((readout&0x20000)  != 0) _plotInfo += " dt=" + formTime(mp.t-mb.t);
			if ((readout&0x2000)  != 0) _plotInfo += " dz=" + formNumber(mp.z-mb.z, 0, dfmt);
		}
	}

	if ((readout&0x2000000) != 0 && (!deltas)) _plotInfo += " View=" + getView();

	for (int i=0; i < layers.size(); i++) {
		String tmpx = ((Layer)layers.get(i)).getReadOut(mp);
		if (tmpx != null) layerInfo += " / " + tmpx;
	}
	if (_plotInfo.length() > 0) {
		// Every piece starts with a space. The first one is dropped, so " x=1 y=2" becomes "(x=1
		// y=2)".
		_plotInfo = _plotInfo.substring(1);
		_plotInfo = "(" + _plotInfo + ")" + layerInfo;
	} else {
		_plotInfo = layerInfo;
	}
	String readoutString = plotName + _plotInfo;

	// A null plotInfo makes setAxisReadout draw only the box background.
	if (mode == -9) readoutString = _plotInfo = null;
	if ((readout&8) != 0) setAltTitle(readoutString + "   " + formRightAxisInfo());
	if ((readout&2) != 0) setStatusBar(readoutString + "   " + formRightAxisInfo());
	if ((readout&4) != 0) {
		refresh(oarbox);
	}

	plotInfo = _plotInfo;
	return readoutString;
}

public void updateReadoutExtIfStale() {
	if (onAxisExtendedReadout() && Time.current() - readoutExtTime > 0.1) { // check readoutExtTime is stale
		refresh(oarbox);
	}
}
private String formTime(double t) {
	// Zero prints as "0" instead of as a formatted time.
	if (t == 0) return "0";
	return formTime(t, 1, precision);
}

/*----------------------------------------------------------------------------/ 
/                                                                            / 
/                                COORDINATE TRANSFORMS                       / 
/                                                                            / 
/----------------------------------------------------------------------------*/
/** Internal function to compute X index for value x */
private long getXIndex(double x) {
	Layer lay = getBaseLayer();
	if (lay == null) {
		return 0;
	}
	long n;
	double d;
	// Paged layers take start and delta from pf instead of the layer fields.
	if (lay.isPaged) {
		d = lay.pf.getXDelta();
		if (d == 0) d = 1;
		// Adding 0.5 and then casting rounds positive values to nearest, e.g. 2.6 gives 3. The
		// cast truncates toward zero, so -2.6 gives -2. A zero delta is treated as 1.
		n = (long)((x - lay.pf.getXStart()) / d + 0.5);
	} else {
		d = lay.xdelta;
		if (d == 0) d = 1;
		n = (long)((x - lay.xstart) / d + 0.5);
	}
	return n;
}

/** Internal function to compute Y index for value y */
private long getYIndex(double y) {
	Layer lay = getBaseLayer();
	if (lay == null) return 0;
	double d = lay.ydelta;
	if (d == 0) d = 1;
	long n = (long)((y - lay.ystart) / d + 0.5);
	return n;
}

/** String formatting for readout, converts double t into string value. 
	@category GUI
*/
public String formNumber(double t, int texp, int units) { return formNumber(t, texp, units, 0); }

public String formNumber(double t, int texp, int units, int mult) 
{
  String tmp;
  double tmul;

 // Units -3, -4 and -5 format magnitudes above 100 as time. Smaller values fall through as plain
 // numbers.
 if (units == -1) return Convert.deg2dms(t, "00.00");
 if (units == -3) {
		if (Math.abs(t) > 100) return formTime(t, 1, precision);
		units = 1;
	}
	if (units == -4) {
	 if (Math.abs(t) > 100) return formTime(t, 8, -1);
	 units = 1;
	}
	if (units == -5) {
		if (Math.abs(t) > 100) return formTime(t, 9, -1);
		units = 1;
	}
	
	// Units -2 and -6 rescale the value and print it without an exponent.
	if (units == -2) {
	 t *= 0.0005399568034557236;
	 texp = 0;
	}
	if (units == -6) {
	 t /= 1000.0;
	 texp = 0;
	}
	// Toggle with Fortran Format Scientific Notation Vs Java (Engineering)
	if ((readout&0x08000000) == 0x08000000) {
	 tmul = Math.pow((double)10, -texp);
	 tmp = nf.format(t * tmul);
	 if (texp-mult != 0) tmp += "E" + (texp-mult);
	} else {
	 tmul = Math.pow((double)10, -mult);
	 tmp = nf.format(t * tmul);
	}
	if (units != 0) {
	 if (units == -6) tmp += "km";
	 else if (units == -7) tmp += "m";
	 else if (units == -2) tmp += "nmi";
	}
	return tmp;
}

private String formTime(double t, int defaultFormat, int dp) {
	MFormat mformat = getDateFormat(true, defaultFormat, dp);
	String tmpstr;
	// The magnitude is formatted and "-" is prefixed afterwards.
	boolean neg = t < 0;
    if (neg) t = -t;
    
    try {
		Time timeObj = new Time(t);
		StringBuffer sb = mformat.format(timeObj, new StringBuffer(), null);
		tmpstr = sb.toString();
    } catch (Exception e) {
    	e.printStackTrace();
      Shell.warning("MPlot.formTime: error formtting time.  Using default." + e.getMessage());
      tmpstr = nxm.sys.lib.Time.format(t, defaultFormat, dp);
    }
	// Drops a leading all-zero date part of 10 characters.
	if (tmpstr.startsWith("00:00:00::")) tmpstr = tmpstr.substring(10);
	// Cuts the text at the first ".000".
	int ip = tmpstr.indexOf(".000");
	if (ip > 0) tmpstr =  tmpstr.substring(0,ip);
	if (neg) tmpstr = "-" + tmpstr;
	return tmpstr;
}

private void setAxisReadout(Graphics g, String plotInfo) {
	g.setColor(theme.cbg);
	g.fillRect(oarbox.x, oarbox.y, oarbox.w, oarbox.h);
	g.setColor(theme.cfg);
	if (plotInfo == null) return;
	// The baseline sits ta/3 above the bottom of the box.
	g.drawString(plotInfo, tw, oarbox.y+oarbox.h - ta/3 );
}

/** Internal function to draw the right axis readout text after the plot readout. */
private void setAxisRightReadout(Graphics g, String rightAxisInfo) {
	g.setColor(theme.cbg);
	g.setColor(theme.cfg);
	int plotInfoLen = plotInfo == null? 0: plotInfo.length();
	int readoutEnd = oarbox.x + plotInfoLen*tw;
  	// Right-aligns the text in the box. If it would overlap the plot readout (estimated at tw per
  	// character), it starts one character after that readout.
  	int xLoc = oarbox.w - tw*rightAxisInfo.length();
	if (xLoc < readoutEnd) {
		xLoc = readoutEnd + tw;
	}
	g.drawString(rightAxisInfo, xLoc, oarbox.y+oarbox.h - ta/3 );
}


@Deprecated
public void drawAxis() {
  drawAxis(g, axis);
}

public void drawAxis(Graphics g) {
  drawAxis(g, axis);
}


}
