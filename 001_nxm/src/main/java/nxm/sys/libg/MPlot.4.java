package nxm.sys.libg;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver,
        MouseWheelListener
{
	// view axis
	@InternalUseOnly("since 3.3.1")
	public int	view = 0;
	private int	axis = 0;

	// label formating options
	private int	readout = 0;
	@Deprecated
	public int	options = 0;

	// labels and text bounds
	@InternalUseOnly("since 3.3.1")
	public int	tw;
	@InternalUseOnly("since 3.3.1")
	public int	th;

	// inner size and offsets
	public int	ix1;
	public int	ix2;
	public int	ix21;
	public int	iy1;
	public int	iy2;
	public int	iy21;
	public int	iz1;
	public int	iz2;

	// real range
	public double	rx1;
	public 	double	rx2;
	public double	ry1;
	public double	ry2;
	public double	rz1;
	public double	rz2;

	public double	mxx;
	public double	myy;
	public double	mxb;
	public double	myb;
	private double	mzz;
	private double	mzb;

	// default min/max range
	public  double	orx1;
	public  double	orx2;
	public double	ory1;
	public double	ory2;

	// full range
	@Deprecated
	public double	frx1;
	@Deprecated
	public double	frx2;
	@Deprecated
	public double	fry1;
	@Deprecated
	public double	fry2;

	// track if we have been zoomed
	private boolean  zoomed = false;

	// outer range limits
	@InternalUseOnly
	public Table	outerLimits;
	
	// viewing range limits
	@InternalUseOnly
	public Table	viewLimits;
	
	// paging information. auto setup by setup function
	private int	scroll;

	// most recent start pos
	private int	isx;
	private int	isxd;
	private int	isy;
	private int	isyd;

	// zoom stack
	private double rstk[] = new double[15 * 7];

	// all the layers associated with this plot 
	@InternalUseOnly("since 3.5.1")
	public KeyVector	layers;
	
	// current viewer
	@InternalUseOnly("since 3.5.1")
	public View	viewer;
	
	// x versus y axis switch
	@InternalUseOnly("since 3.5.1")
	public boolean	xvy;

	// some functions set this to request a redraw
	private boolean needRefresh;

	// set while resizing
	private boolean resizing;

	// old r area
	private MBox oarbox = new MBox();

	// zoom levels
	private int  level;

	// the drawing panel
	private PlotCanvas	canvas;

	static int LONGITUDE_DEFAULT_MIN = -180;
    static int LONGITUDE_DEFAULT_MAX = 180;
    static int LONGITUDE_CONTINUOUS_MIN = -180;

    /**
     * Evaluates to 540 (180 + 360), so a continuous longitude axis may run up to one full extra
     * turn past the default maximum.
     */
    static int LONGITUDE_CONTINUOUS_MAX = LONGITUDE_DEFAULT_MAX
			+ (LONGITUDE_DEFAULT_MAX - LONGITUDE_DEFAULT_MIN);

    /**
     * Full longitude span, 360 degrees.
     */
    public static int LONGITUDE_RANGE = LONGITUDE_DEFAULT_MAX
			- LONGITUDE_DEFAULT_MIN;
    
       
    private boolean extendedRange = false;

    private static boolean maxMapOnDragBox;
    

    /** Signals the Layer offset in X.This calls refresh(). */
    public void setXStart(double d){
		if(layers == null){
			Shell.warning("No Layer plotted. Cannot set XStart.");
			return;
		}
		Layer lay = getBaseLayer();
        if(lay == null){
            return;
        }
        unzoom(0);
        // Keeps the current span and moves only its start.
        this.setXBounds(d, d + Math.abs(rx2 - rx1), true, false);
        for(int i = 0; i < layers.size(); i++){
        	lay = (Layer)layers.get(i);
        	lay.setXAxis(d, lay.xdelta);
        }
        refresh();
    }
    
    
    /** Returns it. */
    public double getXStart(){
    	if (layers == null || getBaseLayer() == null){
    		Shell.warning("MPlot: No Layer plotted. Cannot get XStart value. Returning NaN");
    		return Double.NaN;
    	}
        return getBaseLayer().getXStart();
    }
    
    /** Returns it. */
    public double getXStart(int layer){
        return ((Layer)layers.get(layer)).getXStart();
    }

    /** Offset the Layers in Y, This calls refresh(). */
    public void setYStart(double d){
    	Layer lay = getBaseLayer();
        if(lay == null){
            return;
        }
        unzoom(0);
        this.setYBounds(d, d + Math.abs(ry2 - ry1), true, false);
        for(int i = 0; i < layers.size(); i++){
        	lay = (Layer)layers.get(i);
        	lay.setYAxis(d, lay.ydelta);
        }
        refresh();
    }

    /** Returns it. */
    public double getYStart(){
        return this.getBaseLayer().getYStart();
    }
    
    /** Returns it. */
    public double getYStart(int layer){
        return ((Layer)layers.get(layer)).getYStart();
    }

    /** Offset the Layers in Z. Requests a redraw. */
    public void setZStart(double d){
    	Layer lay = getBaseLayer();
        if(lay == null){
            return;
        }
        unzoom(0);
        this.setZMin(d);
        for(int i = 0; i < layers.size(); i++){
        	lay = (Layer)layers.get(i);
        	lay.setYAxis(d, lay.zdelta);
        }
        needRefresh = true;
    }

    /** Returns it. */
    public double getZStart(){
        return this.getBaseLayer().getZStart();
    }
    
    /** Returns it. */
    public double getZStart(int layer){
        return ((Layer)layers.get(layer)).getZStart();
    }

    /** Sets the Layers X delta value and recalculate other values. This calls refresh(). */
    public void setXDelta(double d){
    	Layer lay = getBaseLayer();
        if(lay == null){
            return;
        }
        unzoom(0);

        // Uses an even frame count for centering. Example: frame 101, xd 0.5 and a negative xstart
        // give xs=-25 and rx2=-25+50.5=25.5, because the end uses the odd frame.
        int frame = lay.frame;
        frame &= ~1;
        double xd = d;
        double xs = lay.xstart;
        if(xs < 0)
            xs = -xd * frame / 2;
        rx1 = xs;
        orx1 = xs;
        orx2 = rx2 = rx1 + xd * lay.frame;
        setup();
        for(int i = 0; i < layers.size(); i++)
            ((Layer)layers.get(i)).setXAxis(xs, xd);

        refresh();
    }

    /** Returns it. */
    public double getXDelta(){
        return this.getBaseLayer().getXDelta();
    }

    /** Returns it. */
    public double getXDelta(int layer){
        return ((Layer)layers.get(layer)).getXDelta();
    }


    /******************************************
	 * Zoom Handling					      *
	 ******************************************/
 
	
	// cleared after each aspect adjustment
	private boolean dragboxAdjustment = false;
	
    /** Returns the DragBox of the current zoom level. A new object is created for each call. */
        public final DragBox getZoomBounds(){
		return getZoomBounds(level);
    }

	/** Returns the DragBox of the specified zoom level. A new object is created for each call. <ul>
	 *  <li>If=current level, returns the current bounds.
	 *  <li>If>current level, returns the bounds saved on the zoom stack for the current level. Max stack size is 15.
	 * 	<li>Otherwise returns null*/
    public DragBox getZoomBounds(int zoomLevel){
        DragBox boxObj = null;
        if(zoomLevel == level){
            boxObj = new DragBox(this.rx1, this.rx2, this.ry1, this.ry2);
        }else if(zoomLevel >= 0 && zoomLevel > level){
            // The stack holds 7 values per level for up to 15 levels; the first four are x1, x2,
            // y1, y2.
            int i = level * 7;
            boxObj = new DragBox(rstk[i + 0], rstk[i + 1], rstk[i + 2], rstk[i + 3]);
        }
        return boxObj;
    }

    /** Returns the current zoom level.*/
        public int getZoomLevel(){
		return level;
    }

    
    
	
	/** Resize handler. <ul>
	 * <li>Reset the size of the data area. 
	 * <li>All zoom level is reseted. See {@link MPlot#reset(int)}.
	 * <li>The data is not re calculated, simply re-painted.
	 *<li> Calls setup() && refresh() && panel.revalidate();<ul> 
	 * <li> <b> always put in super.resize() in subclass</b>. */
    public void resize(){
        // The resizing flag makes setAspect take its limit-aware branch instead of the plain
        // recentering used otherwise.
        int zoomLevel = -1;
        reset(zoomLevel);
		resizing = true;
		setup();
		resizing = false;
		refresh();
		if(MW != null)
			MW.panel.revalidate();
		else
			panel.revalidate();
    }
	
	// calculate tick mark and set variables
    /** Calculates some plot area parameters. Brings the data to fit in the plot area.
	 *  Also sets up the scroll state for the current view.
	 *  Then calls <code> reset(level); canvas.needUpdate(); </code> */
    @Override
    public void setup(){
    	viewer.setup();
		// inner size
		ix1 = 0;
		ix2 = pos.w;
		iy1 = 0;
		iy2 = pos.h;
		// Readout strip along the bottom, th pixels high.
		oarbox.setBounds(0,pos.h - th, pos.w, th);

		// setup axis and readout if enabled
		if((axis & 1) != 0){

			// axis tick length
			if((axis & 0xd0) != 0)
				ix1 += 6;
			if((axis & 0xd00) != 0)
				ix2 -= 6;
			if((axis & 0xd000) != 0)
				iy1 += 6;
			if((axis & 0xd0000) != 0)
				iy2 -= 6;

			// tick text length
			if((axis & 0x40) != 0) // left big
				ix1 += tw * 4;
			if((axis & 0x80) != 0) // left small
				ix1 += th + 4; // with label
			if((axis & 0x400) != 0)
				ix2 -= tw * 4;
			if((axis & 0x800) != 0)
				ix2 -= th; // with label
			if((axis & 0x4000) != 0)
				iy1 += th;
			if((axis & 0x8000) != 0)
				iy1 += th; // with label
			if((axis & 0x40000) != 0)
				iy2 -= th;
			if((axis & 0x80000) != 0)
				iy2 -= th; // with label

			// bottom readout
			if((readout & 4) != 0)
				iy2 -= th;
		}

		// setup data range
		ix21 = ix2 - ix1;
		iy21 = iy2 - iy1;

		// adjust view for aspect ratio
		setAspect();

		// setup the mapping variables
		if(xvy){
			
			// Transposed: real y runs across the horizontal pixels and real x down the vertical
			// ones.
			myy = (ix2 - ix1) / (ry2 - ry1);
			myb = ix1 - ry1 * myy;
			if(view == 7 || view == 8){
				myy = -myy;
				myb = ix2 - ry1 * myy;
			}
			mxx = (iy1 - iy2) / (rx2 - rx1);
			mxb = iy2 - rx1 * mxx;
			if(view == 6 || view == 8){
				mxx = -mxx;
				mxb = iy1 - rx1 * mxx;
			}
		}
		else{ 
			// Handle longitude special cases
			
			// complex statement just to handle <-180 or >180 edge cases
			double p = 0.12;
			if(this.view==14){
				if( (this.rx1<(LONGITUDE_DEFAULT_MIN-p) || this.rx2 >(LONGITUDE_DEFAULT_MAX+p)) && view == 14 ){
					this.extendedRange = true;
				}
				
				if ((this.rx1<this.orx1-p ||this.rx2>this.orx2+p) ){ // x axis extends past the default range

					if( (this.rx2 - this.rx1) < (this.LONGITUDE_RANGE - p )){ // x axis is < full longitude range

						// Example: rx1=-200, rx2=-100 becomes rx1=160, rx2=260, with default range
						// 160..520.
						if( this.rx1 < LONGITUDE_CONTINUOUS_MIN - p) {  // updated axis is below -180
							//Slide everything up
							this.orx1 = this.rx1 + LONGITUDE_RANGE ;
							this.rx1 = orx1;
							this.rx2 = this.rx2 + LONGITUDE_RANGE ;
							this.orx2 = this.rx1 + LONGITUDE_RANGE ;
						} else if( this.rx2 > LONGITUDE_CONTINUOUS_MAX + p ){ // updated axis is above the continuous maximum

							//Slide everything down
							this.orx2 = this.rx2 - LONGITUDE_RANGE  ;
							this.rx2	 = orx2;
							this.rx1 = this.rx1 - LONGITUDE_RANGE  ;
							this.orx1 = this.rx2 - LONGITUDE_RANGE    ;

						} else if( this.rx1 < this.orx1 - p )
						{ // axis starts to left of current axis
							this.orx1 = this.rx1 ;
							this.orx2 = this.orx1 + LONGITUDE_RANGE ;
							
						}else if( this.rx2 > this.orx2 + p) // axis extends to right of current axis
						{
							this.orx2 = this.rx2 ;
							this.orx1 = this.orx2 - LONGITUDE_RANGE ;
						}
					} else if( (this.orx2 - this.orx1) < (this.rx2 - this.rx1 - p) ) { // default range is smaller than x axis, recenter it
						// Recenters the default window on the view's middle, first moving a
						// negative middle up one turn or a middle above 360 down one turn, then
						// setting orx1=midX-180 and orx2=midX+180.
						double midX = (this.rx2 + this.rx1 )/2;
						if( midX < 0){
							midX += LONGITUDE_RANGE;
							this.rx1 += LONGITUDE_RANGE;
							this.rx2 += LONGITUDE_RANGE;
						} else if(midX > (LONGITUDE_CONTINUOUS_MAX - LONGITUDE_DEFAULT_MAX )) {
							midX -= LONGITUDE_RANGE;
							this.rx1 -= LONGITUDE_RANGE;
							this.rx2 -= LONGITUDE_RANGE;
						}

						this.orx1 = midX + LONGITUDE_DEFAULT_MIN;
						this.orx2 = midX + LONGITUDE_DEFAULT_MAX;

					}

				}
				
			}
			
			// Pixel = real * mxx + mxb. Example: ix 0..400 over rx 0..100 gives mxx=4, mxb=0. For
			// views 3 and 4 it gives mxx=-4, mxb=400, so rx1 lands on ix2.
			mxx = (ix2 - ix1) / (rx2 - rx1);
			mxb = ix1 - rx1 * mxx;
			if(view == 3 || view == 4){
				mxx = -mxx;
				mxb = ix2 - rx1 * mxx;
			}
			// The scale is negative because pixel y grows downward, so ry1 maps to iy2 (the
			// bottom) and ry2 to iy1.
			myy = (iy1 - iy2) / (ry2 - ry1);
			myb = iy2 - ry1 * myy;
			if(view == 2 || view == 4){
				myy = -myy;
				myb = iy1 - ry1 * myy;
			}
		}
		mzz = (iz2 - iz1) / (rz2 - rz1);
		mzb = iz1 - rz1 * mzz;
		
		// format paging range
		formatReadout(0); 
		
		// calculate paging variables
		double sxm = ((this.rx1 + this.rx2) * 0.5 - frx1) / (frx2 - frx1);
		double sxd = ((this.rx2 - this.rx1) * 0.5) / (frx2 - frx1);
		double sym = ((this.ry1 + this.ry2) * 0.5 - fry1) / (fry2 - fry1);
		double syd = ((this.ry2 - this.ry1) * 0.5) / (fry2 - fry1);

		if(xvy){

			// transposed
			isxd = (int) (syd * ix21);
			isyd = (int) (sxd * iy21);
			if(view == 7 || view == 8)
				isx = ix2 - (int) (sym * ix21);
			else
				isx = ix1 + (int) (sym * ix21);
			if(view == 6 || view == 8)
				isy = iy1 + (int) (sxm * iy21);
			else
				isy = iy2 - (int) (sxm * iy21);

		} else{

			// normal
			isxd = (int) (sxd * ix21);
			isyd = (int) (syd * iy21);
			if(view == 3 || view == 4)
				isx = ix2 - (int) (sxm * ix21);
			else
				isx = ix1 + (int) (sxm * ix21);
			if(view == 2 || view == 4)
				isy = iy1 + (int) (sym * iy21);
			else
				isy = iy2 - (int) (sym * iy21);
		}

		// Paging half-extents are never less than 10 pixels, even for a very narrow view.
		isxd = Math.max(isxd, 10);
		isyd = Math.max(isyd, 10);

		// check for paging
		scroll = 0;
		Layer lay = getBaseLayer();
		if(lay != null && lay.isPaged(1) && (orx1 != frx1 || orx2 != frx2))
			scroll |= xvy ? 2 : 1;
		if(lay != null && lay.isPaged(2) && (ory1 != fry1 || ory2 != fry2))
			scroll |= xvy ? 1 : 2;
		// Any zoom enables paging on both axes, whatever the layer's paging flags say.
		if(level > 0 || zoomed)
			scroll = 3;

		reset(level);
		if(canvas != null)
			canvas.needUpdate();
	}
	

    /** Adjust the range according to the dimension of the plot area in pixel
      * when option bit 0x4000 is set, then keeps the aspect ratio for views 9 and above. */
	public void setAspect(){
		// Snaps units-per-pixel to a whole multiple or fraction of the layer's sample delta.
		// Example: xdelta=1 with 0..1000 across 400 pixels gives 2.5 per pixel; ratio 0.4 < 1, so
		// floor(3.5)=3 and rx2 becomes 1200.
		if((options & 0x4000) != 0){
			Layer lay = getBaseLayer();
			if(lay == null )
				return;

			// x axis will be adjusted up
			double rdelta = Math.abs(lay.xdelta);
			double pdelta = Math.abs((rx2 - rx1) / (ix2 - ix1));
			double ratio = rdelta / pdelta;
			if(ratio >= 1){
				pdelta = rdelta / Math.floor(rdelta / pdelta);
			} else{
				pdelta = rdelta * Math.floor((pdelta / rdelta) + 1);
			}
			rx2 = rx1 + (ix2 - ix1) * pdelta * ((rx2>rx1)?1:-1);
						
			// y axis will be adjusted down 
			rdelta = Math.abs(lay.ydelta);
			pdelta = Math.abs((ry2 - ry1) / (iy2 - iy1));
			ratio = rdelta / pdelta;
			if(ratio >= 1){
				pdelta = rdelta / Math.floor(rdelta / pdelta);
			} else{
				// Unlike x, this uses floor without +1, so y rounds to fewer units per pixel.
				// Example: 2.5 becomes 2.
				pdelta = rdelta * Math.floor(pdelta / rdelta);
			}
			ry2 = ry1 + (iy2 - iy1) * pdelta * ((ry2>ry1)?1:-1);
		}
	
		// views below 9 need no aspect adjustment
		if(view < 9)
			return;
		
		// Mercator should be in units of lat so that it 
        // doesn't try to zoom and then readjust
		double lat_ry1 = ry1;
		double lat_ry2 = ry2;
		// Works in Mercator units so the aspect matches the projected map. Lines 718-719 convert
		// back to latitude.
		if(view == 12)
		{
			ry1 = ViewMercader.lat2mer(ry1);
			ry2 = ViewMercader.lat2mer(ry2);
		}
			
		double xx = (ix2 - ix1) / (rx2 - rx1);
		double yy = (iy1 - iy2) / (ry2 - ry1);
		// Ratio of pixels per y unit to pixels per x unit. Example: 400x200 pixels showing 0..360
		// by -90..90 gives 1.11 / 1.11 = 1, so nothing changes.
		double ratio = -yy / xx;
		// fix if NaN and bound limits
		if(Double.isNaN(ratio))
			 ratio=1;
		ratio = Math.max(-Double.MAX_VALUE, ratio);
		ratio = Math.min( (Double.MAX_VALUE), ratio);
		
		// A zero ratio would divide by zero further down, so the smallest positive double is used
		// instead.
		if(ratio ==0){
			ratio = Double.MIN_VALUE;
		}
		
		// automatically adjust aspect ratio
		if(!resizing){
         // Ratios within 1% of 1 are left alone. Otherwise the range whose units get more pixels
         // is widened about its centre.
         if(ratio>1.01){
			double d1 = (ry1 + ry2) / 2;
			double d2 = (ry2 - ry1) / 2;
			ry1 = d1 - d2 * ratio;
			ry2 = d1 + d2 * ratio;
         }
         else if(ratio<.99)		
         {
            double d1 = (rx1 + rx2) / 2;
            double d2 = (rx2 - rx1) / 2;
            rx1 = d1 - d2 /ratio;
            rx2 = d1 + d2 /ratio;
         }
		}
		else{
			
			// Precedence is view limits, then outer limits, then the full range (keys X1, X2, Y1,
			// Y2).
			double outrMap_rx1 = (outerLimits.containsKey("X1"))?(outerLimits.getD("X1")):this.frx1;
			double outrMap_rx2 = (outerLimits.containsKey("X2"))?(outerLimits.getD("X2")):this.frx2;
			double outrMap_ry1 = (outerLimits.containsKey("Y1"))?(outerLimits.getD("Y1")):this.fry1;
			double outrMap_ry2 = (outerLimits.containsKey("Y2"))?(outerLimits.getD("Y2")):this.fry2;
			
			double vMap_rx1 = (viewLimits.containsKey("X1"))?(viewLimits.getD("X1")):outrMap_rx1;
			double vMap_rx2 = (viewLimits.containsKey("X2"))?(viewLimits.getD("X2")):outrMap_rx2;
			double vMap_ry1 = (viewLimits.containsKey("Y1"))?(viewLimits.getD("Y1")):outrMap_ry1;
			double vMap_ry2 = (viewLimits.containsKey("Y2"))?(viewLimits.getD("Y2")):outrMap_ry2;
			
			// viewing limit ranges
			double xFullRange = vMap_rx2-vMap_rx1;
			double yFullRange = vMap_ry2-vMap_ry1;
			
			
			boolean visibleXAxis = ix2 > ix1;
			boolean xAxisPositive = rx2 > rx1 && visibleXAxis; 
			// Compares the allowed range with the shown span; a value below 1 means the view shows
			// more than the limits allow.
			double xPercentFilled =(xAxisPositive )? xFullRange/(rx2-rx1):1;
			

			boolean visibleYAxis = iy2>iy1;
			boolean yAxisPositive = lat_ry2 > lat_ry1 && visibleYAxis;
			double yPercentFilled = (yAxisPositive )? yFullRange/(lat_ry2-lat_ry1):1;

			boolean bothAxesVisible = visibleXAxis && visibleYAxis;

			
			// Within 1% counts as exactly filled, which avoids repeated small corrections.
			if(yPercentFilled >.99 )
				yPercentFilled = 1;
			if(xPercentFilled >.99)
				xPercentFilled = 1;
			boolean yOversized = yPercentFilled < 1;
			boolean xOversized = xPercentFilled < 1;
			
			double ratio_y_portion = 1;
			double ratio_x_portion = 1;
			// The aspect correction is split between axes so that neither grows past its viewing
			// limits where the other can absorb the rest.
			if(Math.abs(ratio)>1.001  && bothAxesVisible ) // user shrinking vertical compress the horizontal
			{
				if(ratio < 1/xPercentFilled )
				{
					ratio_x_portion = ratio ;
					ratio_y_portion = 1;
				}else if(ratio >= 1/xPercentFilled && xPercentFilled > 0 )
				{
					ratio_x_portion = 1/xPercentFilled;
					ratio_y_portion = ratio / xPercentFilled;
				}
			}else if(Math.abs(ratio)<.999 && bothAxesVisible ) // user is increasing y range
			{
				if(ratio > yPercentFilled )
				{
					ratio_y_portion = ratio;
					ratio_x_portion = 1;
				}else if(ratio < yPercentFilled){
					ratio_y_portion = yPercentFilled;
					ratio_x_portion = ratio / yPercentFilled;
				}
			}else if(!bothAxesVisible || ratio < 0 )
			{
				ratio_x_portion = ratio;
			}
				
			if(ratio_y_portion>1.01 || (yOversized && ratio_y_portion<.99) )
			{
				double d1 = (ry1 + ry2) / 2;
				double d2 = (ry2 - ry1) / 2;
				// A zero half-span would keep the range collapsed whatever the scale factor.
				if(d2 == 0){
					d2 = Double.MIN_VALUE;
				}
				ry1 = d1 - d2 * ratio_y_portion;
				ry2 = d1 + d2 * ratio_y_portion;
				
				// Clamped to half of MAX_VALUE so ry2 - ry1 stays finite.
				ry1 = Math.max(-Double.MAX_VALUE/2, ry1);
				ry1 = Math.min((Double.MAX_VALUE/2), ry1);
				ry2 = Math.min( (Double.MAX_VALUE/2), ry2);
				ry2 = Math.max(-Double.MAX_VALUE/2, ry2);
				
				// limit to min max
				if(ry1<=ory1 && ry2>=ory2){
					double margin2 = (( this.ory1-ry1 )+( ry2-ory2  ))/2;
					ry1 = ory1-margin2;
					ry2 = ory2+margin2;
				}
				
			}

			if(ratio_x_portion<.99 || (xOversized && ratio_x_portion>1.01) )
         {
				double d1 = (rx1 + rx2) / 2;
				double d2 = (rx2 - rx1) / 2;
				if(d2 == 0){
					d2 = Double.MIN_VALUE;
				}
				rx1 = d1 - d2/ratio_x_portion;
				rx2 = d1 + d2/ratio_x_portion;
				
				// Clamped to half of MAX_VALUE so rx2 - rx1 stays finite.
				rx1 = Math.max(-Double.MAX_VALUE/2, rx1);
				rx1 = Math.min((Double.MAX_VALUE/2), rx1);
				rx2 = Math.min( (Double.MAX_VALUE/2), rx2);
				rx2 = Math.max(-Double.MAX_VALUE/2, rx2);
				
				// if current display covers orx1 to orx2, center that range
				if(rx1<=this.orx1 && rx2>=this.orx2 ){

					double margin2 = (( this.orx1-rx1 )+( rx2-this.orx2  ))/2;
					rx1 = this.orx1-margin2;
					rx2 = this.orx2+margin2;
				}
			}

		}
		
		// shift the lat/lon map after a drag box adjustment
		if( this.maxMapOnDragBox && this.isLatLonView() && this.dragboxAdjustment ){ 
			shiftMoreLatLonMap();
		}
		
		// Cleared on every call, so the map shift applies only to the one adjustment that follows
		// a drag box.
		this.dragboxAdjustment = false;
		
		// convert mercator back to lat to keep internal mapping equations unchanged 
		if(view == 12)
		{
			ry1 = ViewMercader.mer2lat(ry1);
			ry2 = ViewMercader.mer2lat(ry2);
		}
		
	}
	
	/** Opens and display result of a GMenu. */
    public void configure(){
		new GMenu(this, "MPlot.cfg", "View,Scale,CxMode,Axis,Readout,ReadoutExt,Options", 0, 0, this);
	}


}
