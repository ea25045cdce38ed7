package nxm.sys.libg;

import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import nxm.sys.libm.Tolerance;

public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, MouseWheelListener {
	
	
	// View Type
	@InternalUseOnly("since 3.3.1")
	public int view = 0;
	
	/** axis method flag */
	private int axis = 0;
	
	/** axis scaling flag */
	@InternalUseOnly("since 3.3.1")
	public int scale = 0;
	
	/** axis readout flag */
	private int readout = 0;
	
	/** extended readout flag */
	private int readoutExt = 0;
	
	/** last time of draw of readout */
	private double readoutExtTime = 0;
	
	/** graphics options */
	@Deprecated
	public int options = 0;
	/** pixel space in viewport */
	public int ix1, ix21, iy1, iy21;
	/** current range */
	public double rx1, rx2, ry1, ry2, rz1, rz2;
	/** original range as passed from user */
	public double orx1, orx2, ory1, ory2, orz1, orz2;
	/** current range */
	@Deprecated
	public double frx1, frx2, fry1, fry2, frz1, frz2;
	/** minimum and maximum range used by the y/z scaling modes */
	private double minRange = 50, maxRange = 100;
	
	/** current graphics context */
	@InternalUseOnly
	public Graphics gc;
	
	/** table of extent limits - outer */
	@InternalUseOnly
	public Table outerLimits;
	
	/** table of extent limits - view */
	@InternalUseOnly
	public Table viewLimits;
	
	/** graphics color */
	private Color lastColor;
	/** grid layer */
	private LayerGrid layerGrid;
	/** graphics x base */
	private Layer baseLayer;
	/** graphics legend */
	private GLegend legend;
	/** history of zoom-area */
	private double rstk[] = new double[105];
	
	/** image array */
	private Image images[] = new Image[16];
	
	/** flicker free screen drawing images */
	private Image dbimage, dbimageBackup;
	
	private boolean useDBImageBackup = true;
	private static boolean neverUseDBImageBackup = false;
	
	/** layers */
	@InternalUseOnly("since 3.5.1")
	public KeyVector layers;
	/** features */
	@InternalUseOnly("since 3.5.1")
	public KeyVector features;
	/** cancel flag */
	@InternalUseOnly("since 3.5.1")
	public boolean cancel;
	
	// Graphics Environment
	/** refresh flag */
	private boolean needRefresh, refreshing;
	/** hold refresh flag */
	int holdRefresh = 0;
	/** always clear on refresh in map views */
	static boolean mapRefreshShouldClear = true;
	
	/** readout area box */
	private MBox oarbox = new MBox();
	/** image refresh mode */
	private boolean useBS, useDB;
	/** refresh mode */
	private int refreshMode;
	/** readout information */
	private String plotInfo;
	/** draw cross hair flag */
	private boolean needsDrawCH = false;
	/** axis enlargement factor */
	private double axisBuffer = 1.0E-12;
	
	/** current zoom level */
	private int level;
	/** highest active level */
	private int lastLevel;
	/** plot canvas */
	private PlotCanvas canvas;

    static int LONGITUDE_DEFAULT_MAX = 180;
    static int LONGITUDE_CONTINUOUS_MIN = -180;
    public static int LONGITUDE_RANGE = 360;
    // currently only one elastic feature at a time
    Feature elasticFeature = null;
    private boolean elasticFeatureSelected = false;
    private ResizeBox.Handle elasticHandle = ResizeBox.Handle.NONE;
    private LayerDrawable layerDrawable = null;
    private int numVisibleFeatures = 0;
    private double wmsLevel = -1.0;
    private double llc_orx1 = LONGITUDE_DEFAULT_MAX, llc_orx2 = LONGITUDE_DEFAULT_MIN;
    
    // Bounds adjustment methods
    /**
     * useRange
     * 
     * Resets the current range from the original range (fixed ranges for view 13 and 3D views).
     */
    public void useRange() {
        if (view == 13) {
            rx1 = -1.2;
            rx2 = 1.2;
            ry1 = -1.2;
            ry2 = 1.2;
            frx1 = rx1;
            frx2 = rx2;
            fry1 = ry1;
            fry2 = ry2;
        }
        else if (is3DView()) {	// POLY3
            // View 15 uses a fixed cube of ±2.5, and other 3D views use ±1.2.
            double rangeMax = view == 15 ? 2.5 : 1.2;
            rz1 = ry1 = rx1 = -rangeMax;
            rz2 = ry2 = rx2 = rangeMax;
            // Only a z range that straddles zero is made symmetric, using the larger magnitude.
            // For example -3..5 becomes -5..5.
            if (orz1 <= 0 && orz2 >= 0) { // make original z range symmetric about zero
    			double z=Math.max(orz2,-orz1);
    			orz1=-z; orz2=z;
    		}
            frx1 = rx1;
            frx2 = rx2;
            fry1 = ry1;
            fry2 = ry2;
            frz1 = rz1;
            frz2 = rz2;
        }
        else {
            rx1 = orx1;
            rx2 = orx2;
            if (rx1 == rx2) {
                // A collapsed range is widened by the float ulp of the value, rounded up, so the
                // pad is never below 1. For example 5..5 becomes 4..6 because ulp(5f) is about
                // 4.8e-7, which rounds up to 1.
                double xUlp = Math.ceil(Math.ulp((float) rx1));
                rx1 = rx1 - xUlp;
                rx2 = rx2 + xUlp;
            }
            ry1 = ory1;
            ry2 = ory2;
            if (ry1 == ry2) {
                double yUlp = Math.ceil(Math.ulp((float) ry1));
                ry1 = ry1 - yUlp;
                ry2 = ry2 + yUlp;
            }
            rz1 = orz1;
            rz2 = orz2;
            if (rz1 == rz2){
                double zUlp = Math.ceil(Math.ulp((float) rz1));
                rz1 = rz1 - zUlp;
                rz2 = rz2 + zUlp;
            }
            // Scale bits 0xc act on the y span and always keep one end fixed. With both bits set
            // the span is clamped into [minRange, maxRange] by moving ry1. With the defaults,
            // 0..200 becomes 100..200. Bit 8 alone sets ry1 = ry2 - maxRange, and bit 4 alone sets
            // ry2 = ry1 + minRange.
            if ((scale & 0xc) == 12) {
                if (ry2 - ry1 > maxRange)
                    ry1 = ry2 - maxRange;
                if (ry2 - ry1 < minRange)
                    ry1 = ry2 - minRange;
            } else if ((scale & 0xc) == 8) {
                ry1 = ry2 - maxRange;
            } else if ((scale & 0xc) == 4) {
                ry2 = ry1 + minRange;
            }
            // The z bits apply in this order, so with both set the second step works from the rz1
            // produced by the first.
            if ((scale & 0x20) != 0) {
                rz1 = rz2 - maxRange;
            }
            if ((scale & 0x10) != 0) {
                rz2 = rz1 + minRange;
            }
        }
        // The tiny axis buffer pads x and y only. It is added after the collapsed-range widening.
        rx1 = rx1 - axisBuffer;
        rx2 = rx2 + axisBuffer;
        // In view 14 this rewrites the original x range as well as the current one, so later
        // resets start from the corrected values.
        if (view == 14) {
            if (orx1 < LONGITUDE_CONTINUOUS_MIN) {
                // A start below -180 shifts the window right and keeps its width, with the end at
                // least 180. For example orx1=-200, orx2=100 gives -180..180.
                double invalidShift = LONGITUDE_CONTINUOUS_MIN - rx1;
                rx1 = orx1 = LONGITUDE_CONTINUOUS_MIN;
                rx2 = orx2 = Math.max(rx2 + invalidShift, LONGITUDE_DEFAULT_MAX);
            }
            // A span over 360 keeps orx2 and pulls orx1 up. For example -180..200 gives orx1 =
            // -160, and rx2 is left unchanged.
            if (orx2 - orx1 > LONGITUDE_RANGE) {
                rx1 = orx1 = orx2 - LONGITUDE_RANGE;
            }
        }
        ry1 = ry1 - axisBuffer;
        ry2 = ry2 + axisBuffer;
        // Slot 0 of the zoom stack records the final reset range, so unzooming to level 0 returns
        // here.
        rstk[0] = rx1;
        rstk[1] = rx2;
        rstk[2] = ry1;
        rstk[3] = ry2;
        rstk[4] = rz1;
        rstk[5] = rz2;
        // setup() runs last so it sees the finished range.
        setup();
    }
    
    /**
     * applyUserBounds
     */
    public void applyUserBounds(String type) {
        // Type is case-insensitive. Null or ALL applies both tables, OUTER only outerLimits, and
        // anything starting with VIEW only viewLimits. Only values that differ set a change flag,
        // and nothing is redrawn when no value changed.
        boolean changedView = false;
        boolean changedOuter = false;
        double tmp;
        if (type != null) {
            type = type.toUpperCase();
        }
        if (type == null || type.equals("ALL") || type.equals("OUTER")) {
            if (outerLimits.containsKey("X1")) {
                tmp = outerLimits.getD("X1");
                if (tmp != orx1) {
                    orx1 = tmp;
                    changedOuter = true;
                    if (view == 14) {
                        rstk[0] = llc_orx1 = orx1;
                    }
                }
            }
            if (outerLimits.containsKey("X2")) {
                tmp = outerLimits.getD("X2");
                if (tmp != orx2) {
                    orx2 = tmp;
                    changedOuter = true;
                    if (view == 14) {
                        rstk[1] = orx2;
                        rstk[1] = llc_orx2 = orx2;
                    }
                }
            }
            if (outerLimits.containsKey("Y1")) {
                tmp = outerLimits.getD("Y1");
                if (tmp != ory1) {
                    ory1 = tmp;
                    changedOuter = true;
                }
            }
            if (outerLimits.containsKey("Y2")) {
                tmp = outerLimits.getD("Y2");
                if (tmp != ory2) {
                    ory2 = tmp;
                    changedOuter = true;
                }
            }
            if (outerLimits.containsKey("Z1")) {
                tmp = outerLimits.getD("Z1");
                if (tmp != orz1) {
                    orz1 = tmp;
                    changedOuter = true;
                }
            }
            if (outerLimits.containsKey("Z2")) {
                tmp = outerLimits.getD("Z2");
                if (tmp != orz2) {
                    orz2 = tmp;
                    changedOuter = true;
                }
            }
        }
        if (type == null || type.equals("ALL") || type.startsWith("VIEW")) {
            if (viewLimits.containsKey("X1")) {
                tmp = viewLimits.getD("X1");
                if (tmp != rx1) {
                    rx1 = tmp;
                    changedView = true;
                }
            }
            if (viewLimits.containsKey("X2")) {
                tmp = viewLimits.getD("X2");
                if (tmp != rx2) {
                    rx2 = tmp;
                    changedView = true;
                }
            }
            if (viewLimits.containsKey("Y1")) {
                tmp = viewLimits.getD("Y1");
                if (tmp != ry1) {
                    ry1 = tmp;
                    changedView = true;
                }
            }
            if (viewLimits.containsKey("Y2")) {
                tmp = viewLimits.getD("Y2");
                if (tmp != ry2) {
                    ry2 = tmp;
                    changedView = true;
                }
            }
            if (viewLimits.containsKey("Z1")) {
                tmp = viewLimits.getD("Z1");
                if (tmp != rz1) {
                    rz1 = tmp;
                    changedView = true;
                }
            }
            if (viewLimits.containsKey("Z2")) {
                tmp = viewLimits.getD("Z2");
                if (tmp != rz2) {
                    rz2 = tmp;
                    changedView = true;
                }
            }
        }
        // Equal bounds are padded before the zoom check, so that check never compares zero-width
        // spans.
        if (changedView || changedOuter) {
            checkBounds(changedView, changedOuter);
            if (viewLimits != null && !viewLimits.isEmpty()) {
                checkNeedTreatAsZoom();
            }
            setup();
            refresh();
        }
    }
    
    /**
     * Warnings are shown only for the table that was actually changed.
     */
    private void checkBounds(boolean warnView, boolean warnOuter) {
        checkBounds("RX", warnView);
        checkBounds("RY", warnView);
        checkBounds("ORX", warnOuter);
        checkBounds("ORY", warnOuter);
    }
    
    private void checkBounds(String dim, boolean warn) {
        // The pad is 1% of each bound, with a floor of 1e-12. For example 200..200 becomes
        // 198..202. Zero or negative values fall to the floor, so -200..-200 is padded by only
        // 1e-12.
        double offset = 1.0e-2;
        if (dim.equals("RX") && rx1 == rx2) {
            if (warn) {
                Shell.warning("View X Min and X Max both set to [" + rx1 + "]. Adding 1% of X value to Min and Max.");
            }
            rx1 = rx1 - Math.max(1.0e-12, rx1 * offset);
            rx2 = rx2 + Math.max(1.0e-12, rx2 * offset);
        }
        if (dim.equals("RY") && ry1 == ry2) {
            if (warn) {
                Shell.warning("View Y Min and Y Max both set to [" + ry1 + "]. Adding 1% of Y value to Min and Max.");
            }
            ry1 = ry1 - Math.max(1.0e-12, ry1 * offset);
            ry2 = ry2 + Math.max(1.0e-12, ry2 * offset);
        }
        if (dim.equals("ORX") && orx1 == orx2) {
            if (warn) {
                Shell.warning("X Min and X Max both set to [" + orx1 + "]. Adding 1% of X value to Min and Max.");
            }
            orx1 = orx1 - Math.max(1.0e-12, orx1 * offset);
            orx2 = orx2 + Math.max(1.0e-12, orx2 * offset);
        }
        if (dim.equals("ORY") && ory1 == ory2) {
            if (warn) {
                Shell.warning("Y Min and Y Max both set to [" + ory1 + "]. Adding 1% of Y value to Min and Max.");
            }
            ory1 = ory1 - Math.max(1.0e-12, ory1 * offset);
            ory2 = ory2 + Math.max(1.0e-12, ory2 * offset);
        }
    }
    
    /**
     * At level 0 with user view bounds no larger than the outer bounds, the outer range is pushed
     * as level 0 and the level advanced. The view then acts as a zoom that can be undone.
     */
    private void checkNeedTreatAsZoom() {
        if (level == 0 && viewBoundsLTOuterBounds()) {
            rstk[0] = orx1;
            rstk[1] = orx2;
            rstk[2] = ory1;
            rstk[3] = ory2;
            rstk[4] = orz1;
            rstk[5] = orz2;
            rstk[6] = view;
            level++;
            lastLevel = level;
        }
    }
    
    private boolean viewBoundsLTOuterBounds() {
        double precision = 1.0e-4;
        double xDiff = Math.abs(orx2 - orx1) - Math.abs(rx2 - rx1);
        double yDiff = Math.abs(ory2 - ory1) - Math.abs(ry2 - ry1);
        double zDiff = Math.abs(orz2 - orz1) - Math.abs(rz2 - rz1);
        boolean xlimitsSame = Tolerance.equals(xDiff, 0.0);
        boolean ylimitsSame = Tolerance.equals(yDiff, 0.0);
        boolean zlimitsSame = Tolerance.equals(zDiff, 0.0);
        // Only span widths are compared, not positions. Each axis must be equal within tolerance
        // or narrower by more than 1e-4.
        boolean viewLimitsSmaller = ((xlimitsSame || xDiff > precision) && (ylimitsSame || yDiff > precision));
        if (view == 13 || is3DView()) {
            viewLimitsSmaller &= (zlimitsSame || zDiff > precision);
        }
        return viewLimitsSmaller;
    }
    
    private boolean equalsDataBox(Rectangle r){
    	return r != null && 
    		r.width == ix21 && r.height == iy21 &&
    		r.x == ix1 && r.y == iy1;
    }
    
    @Deprecated
    public synchronized void paint(Graphics g) {
        paintComponent(g);
    }
    
    /**
     * @return the first ancestor container of this panel that is a MidasDisplay instance
     */
    private Container findMidasDisplayParent() {
    	// Returns null when no ancestor is a MidasDisplay.
    	Container container = panel;
    	while(container != null && !(container instanceof MidasDisplay)){
    		container = container.getParent();
    	}
    	return container;
    }
    
    @Override
    @ProvisionalUseOnly("Treat this as protected and should only be called by subclass paintComponent methods")
    public synchronized void paintComponent(Graphics g) {
        super.paintComponent(g);
    	setGraphics(g);
        boolean fresh, clear = true;
        int flags = 1;
        boolean fullSwing;
        int drawmode;
		boolean isRealtime = Theme.getOption(8);
        if (isRealtime && dragging > 0) {
            rubberbox(g.create(), 1);
        }
        // A clip lying wholly inside the readout box redraws only the readout and returns before
        // any data painting.
        Rectangle clip = g.getClipBounds();

        /* Is this a readout refresh */
        if (oarbox.toRectangle().contains(clip)) {
            setAxisReadout(g, plotInfo);
            setExtendedReadout(g);
            readoutExtTime = Time.current();
            return;
        }
        
        // A clip that is not exactly the data box, or dragging without double buffering, needs a
        // full repaint.
        fresh = !equalsDataBox(clip) || (!useDB && dragging > 0);
        
        // While refresh() is drawing into the static image, incremental paints are skipped.
        if (refreshing && !fresh) {
            return;
        }
        fullSwing = SwingUtilities.isEventDispatchThread() && !Theme.getOption(8) && useDB;
        // Full paints use draw mode 0, and other paints reuse the mode stored by the last
        // refresh().
        drawmode = (fresh || fullSwing) ? 0 : refreshMode;

		if (drawmode == 2)
			clear = false;
		// Flag 4 marks drawing over the static image, matching the flags used in refresh().
		if (useBS)
			flags |= 4;
        if ((options & 0x10) != 0) {
            drawCrossHairs(-1);
        }
        if (fresh) {
        	g.setColor(theme.cbg);
        	g.fillRect(0, 0, pos.w, pos.h);
            drawAxis(g);
            if ((options & 8) == 0) {
            	clear = false;
            }
        }
        
        Shape origClip = g.getClip();
        // in needRefresh mode replace the clip, otherwise intersect with it
        if (needRefresh()) {
            g.setClip(ix1, iy1, ix21, iy21);
        }
        else {
            g.clipRect(ix1, iy1, ix21, iy21);
        }
        // Image preference is the double-buffer image when in use, then the static image for this
        // zoom level, then the last good double-buffer image.
        Image image = images[level];
        if (useDB && dbimage != null) {
            image = dbimage;
        }
		if (!neverUseDBImageBackup && useDBImageBackup && image == null && useDB)
			image = dbimageBackup;
        // Only the damaged clip rectangle is copied.
        if ((useBS || useDB) && image != null && clip != null) {
            // only draw the damaged area...keep in mind that images use (0,0) base of the document
            g.drawImage(image, clip.x, clip.y, (clip.x + clip.width), (clip.y + clip.height), clip.x, clip.y, (clip.x + clip.width),
                        (clip.y + clip.height), panel);
            clear = false;
        }

		// paint grids below data
		if ((axis & 0x1000000) == 0 && (axis & 2) != 0)
			drawAxisGrid(g.create());
        // With double buffering the data is already in dbimage, so it is not drawn again.
        if (!useDB)
        	drawDataArea(g, drawmode, clear, flags);        
        if ((options & 0x10) != 0)
            needsDrawCH = true;
        if (fresh && legend != null && legend.getStatus() != -3)
            legend.update();
		if (canvas != null) {
			// graphics hook
			canvas.paintComponent(g);
		}
		// Axis bit 0x1000000 moves the grid from under the data to over the data and rubberbox.
		if ((axis & 0x1000000) != 0 && (axis & 2) != 0) {
			Graphics gtemp = g.create();
			drawAxisGrid(gtemp); // paint over the rubberbox and data
			gtemp.setPaintMode();
			gtemp.dispose();
		}
		if (dragging > 0) {
			rubberbox(g.create(), 1);
		}
		// The caller's clip is restored so the readout below is not cut to the data area.
		g.setClip(origClip);
        if ((readout & 4) != 0 && clip.contains(oarbox.toRectangle()) && !oarbox.toRectangle().contains(clip)) {
            // readout refresh
            setAxisReadout(g, plotInfo);
            setExtendedReadout(g);
            readoutExtTime = Time.current();
        }
    }
    
    private void setExtendedReadout(Graphics g) {
        if (onAxisExtendedReadout()) {
            String rightAxisinfo = formRightAxisInfo();
            setAxisRightReadout(g, rightAxisinfo);
        }
    }

    /**
     * True when extended readout is enabled together with readout bit 4, or when readout bits 8
     * and 2 are both clear.
     */
    private boolean onAxisExtendedReadout() {
        return ((readoutExt & 1) != 0 && (readout & 4) != 0) ||
        ((readout & 8) == 0 && (readout & 2) == 0);
    }

   /**
     * Builds string of extended info for the right-axis: the number of visible Feature objects,
     * the number of visible points and the WMS level, as selected by the extended readout flags.
     */
    private String formRightAxisInfo() {
        String rightAxisinfo = "";
        if ((readoutExt & 2) != 0)
            rightAxisinfo += "#MP_Features:" + numVisibleFeatures;
        if ((readoutExt & 4) != 0 && (layerDrawable != null)) {
            String spacer = "";
            if (!rightAxisinfo.equals("")) {
                spacer += "  ";
            }
            int visiblePoints = layerDrawable.getNumVisiblePoints();
            // A negative count hides the point readout.
            if (visiblePoints >= 0) {
                rightAxisinfo += (spacer + "#Points:" + visiblePoints);
            }
        }
        // The WMS level stays hidden until it is set to a non-negative value.
        if ((readoutExt & 8) != 0 && wmsLevel >= 0.0) {
            String spacer = "";
            if (!rightAxisinfo.equals("")) {
                spacer += "  ";
            }
            // Items are joined with two spaces. For example a level of 0.00123 reads
            // WMS_level:1.230e-03.
            rightAxisinfo += (spacer + "WMS_level:" + String.format("%1.3e", wmsLevel));
        }
        return rightAxisinfo;
    }

	boolean isDisplayingWMSLevel() {
		return (readoutExt & 8) != 0;
	}

	/**
	 * -1 means never set, so a zero level is accepted only as the first value.
	 */
	void setWMSLevel(double wmsLevel) {
		// once a level has been set, ignore a zero level
		if(wmsLevel == 0.0 && this.wmsLevel != -1.0) {
			return;
		}
        this.wmsLevel = wmsLevel;
    }
    
    /** refresh the drawing of the region */
    public void refresh(int drawmode) {
        if (!isPanelVisible()) {
            return;
        }
        // A pending full refresh overrides the requested mode.
        if (needRefresh) {
            drawmode = 0;
        }
        boolean alwaysClearBecauseMap = mapRefreshShouldClear && isMapView();
        // Mode 2 keeps the old pixels unless this is a map view with forced clearing. A fresh
        // redraw needs clearing and a mode other than 1.
        boolean clear = (drawmode != 2 || alwaysClearBecauseMap), fresh = (drawmode != 1 && clear);
        
        cancel = false;
        needRefresh = false;
        useBS = (options & 1) != 0;
        useDB = (options & 0x2000) != 0;
        Image image = images[level];
        
        int w = pos.w;
        int h = pos.h;
        // Size is clamped to at least 1 pixel before any image is created.
        if (w < 1)
            w = 1;
        if (h < 1)
            h = 1;
        /* static image mode */
        if (useBS && (image == null || !clear)) {
            // The static image is drawn only when it must be created or updated incrementally.
            // refreshing makes paintComponent skip incremental paints meanwhile.
            refreshing = true;
            /* get the plot image */
            if (image == null) {
                image = images[level] = panel.createImage(w, h);
            }
            if (image != null) {
                Graphics gbs = image.getGraphics();
                gbs.setClip(ix1, iy1, ix21, iy21);
                drawDataArea(gbs, drawmode, clear, 3);
            }
            refreshing = false;
        }

		// The static image already holds the background, so later layers must not clear it.
		if (useBS)
			clear = false;

		// Stored for paintComponent, which reuses it for incremental paints.
		refreshMode = drawmode;

        /* flicker free mode */
        if (useDB) {
            if (dbimage == null) {
                dbimage = panel.createImage(w, h); /* get the plot image */
            }
            if (dbimage != null) {
                Graphics grt = dbimage.getGraphics();
                grt.setClip(ix1, iy1, ix21, iy21);
                // The static image is copied first so new data lands on top of it.
                if (useBS && image != null) {
                    grt.drawImage(image, 0, 0, panel); /* draw existing image */
                }
                int flags = 1 | (useBS ? 4 : 0);
                drawDataArea(grt, drawmode, clear, flags); /* draw new image */
				// Kept as a fallback for paint when dbimage is null.
				dbimageBackup = dbimage;
            }
        }

		// An incremental realtime refresh without double buffering paints synchronously through
		// the panel's own graphics.
		if (!fresh && (!useDB && Theme.getOption(8))) {
			Graphics grt = panel.getGraphics();
            if (grt == null) {
                return;
            }
			grt.setClip(ix1, iy1, ix21, iy21);
			if (panel.isVisible() && panel.getParent().isVisible()) 
				paint( grt);
		} // default case
        else if (!(fresh || useDB) && panel instanceof JComponent) {
			// paintImmediately is run on the event dispatch thread
			if (EventQueue.isDispatchThread()) {
				((JComponent) panel).paintImmediately(ix1, iy1, ix21, iy21);
			} else {
				// invokeAndWait blocks the caller until the paint finishes, and failures are only
				// logged.
				try {
					// using invokeAndWait to be consistent with paintImmediately
					EventQueue.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							((JComponent) panel).paintImmediately(
									ix1, iy1, ix21, iy21);
						}
					});
				} catch (Exception e) {
					Shell.printStackTrace("Error in MPlot.refresh(..)", e);
				}
			}
        } else if (fresh) {
        	// A fresh refresh repaints the whole panel so the axes are redrawn too.
        	panel.repaint();
        }
        else {
        	// Otherwise only the data area is repainted.
        	panel.repaint(ix1, iy1, ix21, iy21);
        }
    }
    
    
    /** draw the layers and features into the data area */
    private synchronized void drawDataArea(Graphics g, int drawmode, boolean clear, int flags) {
        // gc is valid only during this draw and is reset to null at the end.
        gc = g;
        Color currentColor = g.getColor();
        if (clear) {
        	gc.setColor((options & 8) != 0 ? Color.black : theme.cbg);
            gc.fillRect(ix1, iy1, ix21, iy21);
        }

        gc.setColor(lastColor);
        // ask grid 
        int l1 = layerGrid.ndata > 0 ? 0 : 1;
        // Layer 0 is skipped when layerGrid has no data.
        int i;
        Feature thisFeature;
        // Holding bit 2 suppresses layers, but features are still drawn and counted.
        layerGrid.clearNeedRefresh();
        // draw layers
        if ((holdRefresh & 2) == 0)
            for (i = l1; i < layers.size(); i++)
                doDraw((Layer) layers.get(i), drawmode, flags);
        
        int tempNumVisibleFeatures = 0;
        
        for (i = 0; i < features.size(); i++) {
            thisFeature = (Feature) features.get(i);
            doDraw(thisFeature, drawmode, flags);
            if(thisFeature.isVisible()){
                tempNumVisibleFeatures++;
            }
        }
		
		// An invisible elastic feature loses its selection and handle. A visible one on a
		// non-realtime base layer forces the next refresh to be full.
		if (elasticFeatureSelected && elasticFeature != null){
			if (elasticFeature.isVisible()){
				ResizeBox.drawSelectedBox(elasticFeature);
				if (!baseLayer.realtime){
					needRefresh = true;
				}
			}
			else{
				elasticFeatureSelected = false;
				elasticHandle = ResizeBox.Handle.NONE;
			}
		}
		// The count is published only after every feature is drawn, so the readout never sees a
		// partial count.
		numVisibleFeatures = tempNumVisibleFeatures;
	    gc = null;
	    g.setColor(currentColor);
	}


}
