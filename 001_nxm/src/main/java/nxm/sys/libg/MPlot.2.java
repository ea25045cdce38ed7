package nxm.sys.libg;
import java.awt.Point;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;
import java.text.DecimalFormat;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.MFormat;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Time;
import nxm.sys.libm.Tolerance;

/**
 *  Plot window that displays data and graphs under 
 * several NxM data representations.
 */
public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, MouseWheelListener {
	/** View type.
	 */
	@InternalUseOnly("since 3.3.1")
	public int view=0;
	@Deprecated
	public int viewLast;
	@InternalUseOnly("since 3.3.1")
	public int mode=0;
	@InternalUseOnly("since 3.3.1")
	public int modeLast,scale=0;
	private int axis=0,readout=0,readoutExt=0;
	private int READOUT_OPTION_MAIN=0x0001,READOUT_OPTION_EXT=0x0002;
	/** raw integer ranges */
	public int ix1,ix2,iy1,iy2;
	/** double ranges for the axes */
	public double rx2, ry1, ry2, rz1, rz2, orx2, ory1, ory2, orz1, orz2;

	private double minRange = 50.0,maxRange = 100.0,time;
	public static int DATE_FORMAT_SIMPLEDATEFORMAT = 97;
	public static int DATE_FORMAT_AUTO = 98;
	public static int DATE_FORMAT_DEFAULT = 99;
	private int dateFormat = DATE_FORMAT_DEFAULT;
	private MFormat dateMFormat;
	private boolean axisIndex=false;
	private DecimalFormat nf = new DecimalFormat("###0.###");
	private int userView=0,precision=3;
	/** layer whose values determine the range. */
	private Layer baseLayer;
	@InternalUseOnly("since 3.5.1")
	public KeyVector layers , features ;
	@InternalUseOnly("since 3.5.1")
	public View viewer,view2D;
	@InternalUseOnly("since 3.5.1")
	public View3D view3D;
	@InternalUseOnly("since 3.5.1")
	public ViewGeo viewGeo;
	@InternalUseOnly("since 3.5.1")
	public ViewPolar viewPolar;
	@InternalUseOnly("since 3.5.1")
	public ViewMercader viewMerc;
	@InternalUseOnly("since 3.5.1")
	public boolean xvy, is2D;
	private boolean isSwing=Theme.getOption(4);
	private int zUnitsID = 0;
	@InternalUseOnly("since 3.3.1")
	public int initValues=0x00;
	@Deprecated
	public int dRangeUnits=1;
	private int level;
	private boolean extendedRange=false;
	private Point currentMMBClickedLocation;
	@InternalUseOnly
	public static double FEATURE_SELECT_TOLERANCE = 0.05;
	private boolean baseIsLayer2DorImage;

	/**
 	 * Sets the baseLayer attribute of the MPlot object
 	 *
 	 */

	@InternalUseOnly
	public void setBaseLayer(Layer lay){
		if (null!=baseLayer)
			if (baseLayer.equals(lay)) return;
		// Class names are compared as strings, so subclasses of these layer types do not count.
		baseIsLayer2DorImage = ("Layer2D".equals(lay.getClassName()) || "LayerImage".equals(lay.getClassName()));
		baseLayer=lay;
	}

    /** returns true when lay is the layer on whoes values the range is determined 
     * <p>Default: first added layer.</p>
     */
	boolean isActingBaseLayer (Layer lay) {
		if (null==lay) return false;
		if (null==lay.name) return false;
		// Layers are matched by name; with no base layer set, the layer at index 1 acts as base.
		if (null!=baseLayer)
			return lay.name.equals(baseLayer.name);
		KeyVector layers=getLayers();
		Layer layer1=(layers!=null?(Layer)layers.get(1):null);
		if (null==layer1) return false;
		return lay.name.equals(layer1.name);
	}

	public KeyVector getLayers() { return layers; }
	public KeyVector getFeatures() { return features;}

	public Feature getSelectedFeature() {
		if (currentMMBClickedLocation == null) return null;
		MPoint pix = new MPoint(currentMMBClickedLocation.x, currentMMBClickedLocation.y);
		int[] pixLoc = new int[] {pix.x, pix.y};
		Feature closest = null;
		double closestDist = Double.MAX_VALUE;
		// Selection radius is 5% of the plot diagonal; an 800x600 pixel area allows 50 pixels.
		double maxDist = distanceBetween2DPoints(new int[] {ix1, iy1}, new int[] {ix2, iy2}) * FEATURE_SELECT_TOLERANCE ;

		for (int i = 0; i < features.size(); i++) {
			Feature currFeature = (Feature)features.get(i);
			double distance = distanceBetween2DPoints(pixLoc, currFeature.getPixelXY());
			// Strict less-than keeps the first feature on ties. With no features the result is
			// null.
			if (distance < closestDist) {
				closest = currFeature;
				closestDist = distance;
			}
		}
		// Only the nearest feature is tested for containing the pixel; a hit is returned
		// regardless of distance.
		boolean within = (closest!=null? closest.isAtPix(pix,-1,-1):false);
		if (closestDist <maxDist || within) return closest;

		return null;
	}

	private double distanceBetween2DPoints (int[] p1, int[] p2) {
		int xdelta = p1[0] - p2[0];
		int ydelta = p1[1] - p2[1];

		return Math.sqrt((double)(xdelta * xdelta + ydelta * ydelta));
	}

    /** Returns true when the Swing theme option is set.
     */
	public boolean isSwing () { return isSwing; }

    public boolean isAxisIndex() { return axisIndex;}
    public void setAxisIndex(boolean val) { axisIndex = val;}
    /**
     *  Sets window view and subsequent processing with zoom.
     */
    public boolean setView (int arg) { return setView(arg,true,false); }
	/**
	 * Sets the view attribute of the MPlot object
	 *
	 */

	public boolean setView (int arg, boolean doReset){ return setView(arg,doReset,false); }
	public boolean setView (int arg, boolean doReset, boolean forceReset){
		// initValues bits record which settings were set explicitly: 1 axis, 2 view, 4 mode, 8
		// scale, 0x10 time, 0x20 readout. They are set even when the value is unchanged.
		initValues|=2;
		// A repeated view is ignored unless a reset is asked for on a view the user did not
		// choose, or forceReset is set.
		if (arg==view) if ((!doReset || userView==view) && !forceReset) return false;
		view=arg;
		// A reset records the view as the user's choice and clears zoom before the viewer changes.
		if (doReset) { userView=view;unzoom(0,true);reset(-1);}
		if (view==13) {
            if (null==viewGeo) viewGeo=new ViewGeo(this);
            viewer=viewGeo;
        } else if (view==10) {
            if (null==viewPolar) viewPolar=new ViewPolar(this);
            viewer=viewPolar;
        } else if (view==9 || view==15) {
            if (null==view3D) view3D=new View3D(this);
            viewer=view3D;
            if (view==15) view3D.rotate(new double[]{60.0, 180.0, 110.0});
		} else if (view==12) {
			// The Mercator viewer is rebuilt on every switch, unlike the cached viewers.
			viewMerc = new ViewMercader(this);
			viewer = viewMerc;
		} else viewer=view2D;
        is2D = (viewer==view2D) || (viewer==viewMerc);
        xvy = (view>=5 && view<=8);
        // The viewer must be set before setup, layer update and findRange, because these depend on
        // it.
        setup();
        for (int i=0;i<layers.size();i++) ((Layer)layers.get(i)).update();
		findRange();
		if (doReset) {
			useRange();
			setXYZUnits(-1,-1,zUnitsID,false);
		}
		// The extended range flag survives only in view 14.
		if (view!=14) extendedRange=false;
		setup(); refresh();
		viewLast = view;
		return true;
    }

    public boolean setView (String arg) {
		int v =Parser.find("YX,iYX,YiX,iYiX,XY,iXY,XiY,iXiY,XYZ,Polar,LatLon,Mercator,Geodetic,LatLonContinuous,3DGraph",arg,0,0,2);
		return setView(v);
    }
	/**
	 * Sets the mode attribute of the MPlot object
	 *
	 */

	public boolean setMode (int arg) { return setMode(arg,true); }
	public boolean setMode (int arg,boolean rescale){
		initValues|=4;
		// The mode is stored before the comparison, so it changes even when false is returned.
		mode=arg;
		if (mode==modeLast) return false;
		for (int i=0;i<layers.size();i++) ((Layer)layers.get(i)).update();
		if (rescale) rescale(true);
		modeLast=mode;
		return true;
	}
	public boolean setMode (String arg) {
		int m=Parser.find("Mag,Phase,Real,Imag,RnI,RvI,10Log,20Log,X,Y,Z",arg,0,0,2);
		return setMode(m,true);
	}
	public void rescale (boolean doReset){
		findRange();
		if (doReset) {useRange(); reset(-1);}
		refresh();
    }
	/**
	 * Sets the time attribute of the MPlot object
	 *
	 */

	public double getTime(){ return time; }
    public boolean setTime (double arg){
		initValues|=0x10;
		if (arg==time) return false;
		// Layers receive the new time before the field changes.
		for (int i=0;i<layers.size();i++) ((Layer)layers.get(i)).setTime(arg);
		time=arg;
		refresh();
		return true;
	}

	public void setDateFormat(int arg) {
		dateFormat = arg;
	}
	
	/** Sets the date format (see Time::toString() for details) */
	public void setDateFormat(String arg) {
		if ("AUTO".equals(arg.toUpperCase())) {dateFormat = DATE_FORMAT_AUTO;}
		else if ("DEFAULT".equals(arg.toUpperCase())) {dateFormat = DATE_FORMAT_DEFAULT;}
		else {
			dateFormat = Parser.find("Std,Acq,Epoch,Norad,TCR,Vax,Filename,HMS,YMD,ISO8601,Full_Std,AcqDate,AcqTime",arg,0);
			// An unknown name is treated as a java date pattern.
			if (dateFormat < 0) { 
				dateFormat = DATE_FORMAT_SIMPLEDATEFORMAT;
				//Non standard string - treat as a java String 
				dateMFormat = MFormat.getDateFormatFor(arg);
			}
		}
	}
	public int getDateFormat() {
		return dateFormat;
	}
	
	/**
	 *  Looks up the correct date format to use based on dateFormat and the passed in defaultFormat
	 *  
	 * @param deriveFormat
	 * @param defaultFormat the default date format to use if dateFormat=DEFAULT
	 */
	private MFormat getDateFormat(boolean deriveFormat, int defaultFormat, int dp) {
		MFormat returnFormat;
		if (deriveFormat) {
			if (dateFormat == DATE_FORMAT_AUTO) {
				//Check if times are the same, and if so use HMS for the axis format
				String tmin = Time.toString(getTMin(),9);
				String tmax = Time.toString(getTMax(),9);
				// Times rendered identically at 9 digits mean the data spans no distinguishable
				// time, so a different format is used.
				if (tmin.equals(tmax))
					returnFormat = MFormat.getDateFormatFor(Parser.get("Std,Acq,Epoch,Norad,TCR,Vax,Filename,HMS,YMD,ISO8601,Full_Std,AcqDate,AcqTime", 8),dp);
				else 
					returnFormat = MFormat.getDateFormatFor(Parser.get("Std,Acq,Epoch,Norad,TCR,Vax,Filename,HMS,YMD,ISO8601,Full_Std,AcqDate,AcqTime", 1),dp);
 			}
			else if (dateFormat == DATE_FORMAT_DEFAULT)
				returnFormat = MFormat.getDateFormatFor(Parser.get("Std,Acq,Epoch,Norad,TCR,Vax,Filename,HMS,YMD,ISO8601,Full_Std,AcqDate,AcqTime", defaultFormat),dp);
			else if (dateFormat == DATE_FORMAT_SIMPLEDATEFORMAT)
 				returnFormat = dateMFormat;
			else
				returnFormat = MFormat.getDateFormatFor(Parser.get("Std,Acq,Epoch,Norad,TCR,Vax,Filename,HMS,YMD,ISO8601,Full_Std,AcqDate,AcqTime", dateFormat),dp);
		} else {
			// Without derivation the stored dateFormat is ignored.
			returnFormat = MFormat.getDateFormatFor(Parser.get("Std,Acq,Epoch,Norad,TCR,Vax,Filename,HMS,YMD,ISO8601,Full_Std,AcqDate,AcqTime", defaultFormat),dp);
		}
		return returnFormat;
	}
	/**
	 * Gets the axis attribute of the MPlot object
	 *
	 */

	public int getAxis(){ return axis; }

    public boolean setAxis (int arg){
		initValues|=1;
		if (arg==axis) return false;
		axis=arg;
		setup(); refresh();
		return true;
    }

    public boolean setAxis (String arg){
		if (arg.equals("MODIFY")) {configure("AXIS.CFG"); return false;}
		int flag=0,i=arg.indexOf('|');
		// Presets take a '|' suffix that adds options on top; other strings are applied as a mask
		// to the current axis flags.
		if (arg.startsWith("DEF")) flag=505789;
		else if (arg.startsWith("UNL")) flag=472893;
		else if (arg.startsWith("NUM")) flag=279631;
		else if (arg.startsWith("FRA")) flag=209725;
		else if (arg.startsWith("TF")) flag=226109;
		else if (arg.startsWith("BF")) flag=471869;
		else if (arg.startsWith("TRF")) flag=227133;
		else if (arg.startsWith("BRF")) flag=472893;
		else if (arg.startsWith("TLF")) flag=226173;
		else if (arg.startsWith("BLF")) flag=471933;
		if (flag==0) flag=Parser.mask("Show,Grid,Hscroll,Vscroll,Laxis,Ltics,Lnumbers,Llabels,Raxis,Rtics,Rnumbers,Rlabels,Taxis,Ttics,Tnumbers,Tlabels,Baxis,Btics,Bnumbers,Blabels,Oaxis,Otics,Onumbers,Olabels,gridFront,RotateVals,AutoRotate",arg,axis);
		else if (i>0) flag=Parser.mask("Show,Grid,Hscroll,Vscroll,Laxis,Ltics,Lnumbers,Llabels,Raxis,Rtics,Rnumbers,Rlabels,Taxis,Ttics,Tnumbers,Tlabels,Baxis,Btics,Bnumbers,Blabels,Oaxis,Otics,Onumbers,Olabels,gridFront,RotateVals,AutoRotate","+"+arg.substring(i),flag);
		return setAxis(flag);
    }

	/**
	 * Gets the readout attribute of the MPlot object
	 *
	 */

	public int getReadout() { return readout; }
	public String getReadoutStr() {
    return Parser.mask2s("Show,onStatus,onAxis,onTitle,X,dX,1/X,iX,Y,dY,dY/dX,iY,Z,dZ,dZ/dX,iZ,T,dT,1/T,1/dT,dRange,ExtPrec,Index,DMS,Units,View,DateString,Scientific,Azimuth,AlwaysDeltas,dRangeUnits>", readout);
	}
	/**
	 * Sets the readout attribute of the MPlot object
	 *
	 */

	public boolean setReadout (int arg){ return setReadout(arg,READOUT_OPTION_MAIN);}
	private boolean setReadout (int arg, int readoutOption){
		// This local shadows the field and holds either the main or the extended readout mask,
		// chosen by readoutOption.
		int readout=0;
		if (readoutOption==READOUT_OPTION_MAIN) readout=this.readout;
		else if (readoutOption==READOUT_OPTION_EXT) readout=readoutExt;
		initValues|=0x20;
		int axisFlag=readout&0x04;
		boolean anyChanges=true;
		if (arg==readout) anyChanges=false;
		else {
			// Clearing readout bit 0x8000000 while the axis autorotate bit is off switches
			// autorotate on.
			if ( (readout&0x8000000)!=0 && (arg&0x8000000)==0 && ((axis&0x4000000)==0)) setAxis("+autorotate");
			// Toggling ExtPrec (0x200000) moves precision between 3 and 6.
			if ((readout&0x200000)==0x200000) {
				if ((arg&0x200000)!=0x200000) setPrecision(3);
			} else if ((arg&0x200000)==0x200000) setPrecision(6);
			readout=arg;
			if (readoutOption==READOUT_OPTION_MAIN) this.readout=readout;
			else if (readoutOption==READOUT_OPTION_EXT) readoutExt = readout;
		}
		// A change in the onAxis bit (0x04) changes the layout and needs a hard refresh, except
		// when status is -2. The readout is reformatted even when nothing changed.
		if ((readout&0x04) != axisFlag && status!=-2) hardRefresh();
	    formatReadout(0);
	    return anyChanges;
	}
	public boolean setReadout (String arg){
		int readout=Parser.mask("Show,onStatus,onAxis,onTitle,X,dX,1/X,iX,Y,dY,dY/dX,iY,Z,dZ,dZ/dX,iZ,T,dT,1/T,1/dT,dRange,ExtPrec,Index,DMS,Units,View,DateString,Scientific,Azimuth,AlwaysDeltas,dRangeUnits>",arg,this.readout);
		return setReadout(readout,READOUT_OPTION_MAIN);
	}
	
	public boolean setReadoutExt (String arg){
		int readout=Parser.mask("Show,Features,Points,WMS_level,RF",arg,readoutExt);
		return setReadout(readout,READOUT_OPTION_EXT);
	}

	public int getReadoutExt(){
		return readoutExt;
	}
	
	/**
	 * Sets the ReadoutFormat attribute of the MPlot object
	 *
	 */

	public boolean setReadoutFormat(String format){
		boolean valid=true;
		if ( format.equalsIgnoreCase("default")) setPrecision(3);
		else try {
			// An invalid pattern leaves the current format in place and returns false.
			nf = new DecimalFormat(format);
		} catch (IllegalArgumentException e) {
			valid=false;
		}
		return valid;
	}
	/**
	 * Gets the dRangeUnits as a int.
	 * 
	 * @see #setDRangeUnits
	 * @see #getDRangeUnits
	 */
 	
	public int getDRangeUnitsInt() {
		return dRangeUnits;
	}
	/**
	 * Gets the dRangeUnits attribute of the MPlot object
	 * 
	 * @see #setDRangeUnits
	 * @see #getDRangeUnitsInt
	 */
 	
	public String getDRangeUnits() {
		return Parser.get("M,KM,NMI",dRangeUnits);
	}
	/**
	 * Sets the dRangeUnits attribute of the MPlot object
	 * 
	 * @param units
	 * @see #setDRangeUnits
	 * @see #getDRangeUnits
	 */
	 
	public boolean setDRangeUnits(int units) {
		boolean ok=false;
		// Non-positive unit indices are rejected and the current units kept.
		if (units>0) {
			dRangeUnits = units;
			ok = true;
		}
		return ok;
	}
	/**
	 * Sets the dRangeUnits attribute of the MPlot object
	 * 
	 * @param units
	 * @see #setDRangeUnits
	 * @see #getDRangeUnits
	 */
	 
	public boolean setDRangeUnits(String units) {
		int iUnits = Parser.find("M,KM,NMI",units,0,0,2);
		return setDRangeUnits(iUnits);
	}
	/**
	 * Gets the precision attribute of the MPlot object
	 *
	 */

	public int getPrecision(){
		return precision;
	}

	/**
	 * Sets the precision attribute of the MPlot object
	 *
	 */

	public boolean setPrecision(int prec){
		if (precision==prec) return false;
		precision=prec;
		// Precision 6 is tied to the ExtPrec readout bit, keeping the two in step.
		if (prec==6) readout|=0x200000;
		else         readout&=~0x200000;
		if (prec<=0) nf = new DecimalFormat("###0");
		else {
			String tmp="###0.";
			while (0<prec--) tmp=tmp+"#";
			nf = new DecimalFormat(tmp);
		}
		return true;
	}

	/**
	 * Sets the scale attribute of the MPlot object
	 *
	 */

	public boolean setScale (int arg){
		initValues|=8;
		if (arg==scale) return false;
		scale=arg;
		setup(); refresh();
		return true;
	}

	public boolean setScale (String arg){
		int flag;
		// An empty string keeps the current scale; FULL and AUTO map to the same flags.
		if (arg.length()==0) flag=scale;
		else if (arg.equals("FIX")) flag=0;
		else if (arg.equals("FULL")) flag=3;
		else if (arg.equals("AUTO")) flag=3;
		else if (arg.equals("RANGE")) flag=12;
		else flag=Parser.mask("AutoMin,AutoMax,MinRange,MaxRange,MinZRange,MaxZRange,NoAverage,ExpandOnly",arg,scale);
		return setScale(flag);
	}

	public boolean setRange (double arg){
		// A fixed range turns on MaxRange unless a max-range bit (0x28) is already set.
		if ((scale&0x28)==0) scale|=8;
		return setMaxRange(arg);
	}
	public double getMaxRange () { return maxRange; }
	public boolean setMaxRange (double arg){
		if (Tolerance.equals(arg,maxRange)) return false;
		maxRange=arg; return true;
	}
	
	public double getMinRange () { return minRange; }
	public boolean setMinRange (double arg){
		if (Tolerance.equals(arg,minRange)) return false;
		minRange=arg; return true;
	}
	public boolean autoScale (int mask, boolean eval){
		double a1=0, a2=0;
		boolean zaxis=false, rescale=false;
		// Layers are indexed from 1, and bit n of mask selects layer n. The first layer's range
		// seeds a1 and a2, later layers widen them.
		for (int n=1;n<layers.size();n++){
			Layer lay = (Layer)layers.get(n);
			if (lay==null) continue;
			if ((scale&lay.scaleable)!=0)
				if ((mask&(1<<n))!=0) {
				if (eval) lay.findRange();
				if (n==1) {
					a1=lay.a1;
					a2=lay.a2;
				} else {
					a1=Math.min(a1,lay.a1);
					a2=Math.max(a2,lay.a2);
				}
				zaxis|=lay.zaxis;
			}
		}
		// Range limits keep a2 fixed and move a1; for example a1=0, a2=200, maxRange=100 gives
		// a1=100. Value 12 is what setScale("RANGE") stores.
		if ((scale&0xc)==12) {
			if ((a2-a1)>maxRange) a1=a2-maxRange;
			if ((a2-a1)<minRange) a1= a2 - minRange;
		} else if ((scale&0xc)==8) a1 = a2 - maxRange;
		else if ((scale&0xc)==4) a2 = a1 + minRange;

		if (zaxis) {
			// The margin r is 5% of the current z span. A bound grows by r when data passes it and
			// shrinks only when data falls more than 2r inside, so small changes cause no rescale.
			double r=0.05*(orz2-orz1);
			if ((scale&0xe)!=0){
				// With bit 0x40 the upper bound snaps exactly to the data, with no margin.
				if ((scale&0x40)!=0) {
					orz2=a2;
					rz2=a2;
					rescale=true;
				} else if (a2 > orz2) {
					rz2 = orz2 = a2+r;
					rescale=true;
				} else if (a2 < orz2-r*2) {
					rz2 = orz2 = a2+r;
					rescale=true;
				} else if (!Tolerance.equalsWithTolerance(rz2, orz2)) {
					rz2 = orz2;
					rescale=true;
				}
			}
			if ((scale&0xd) != 0) {
				if ((scale&0x40)!=0) {
					orz1=a1;
					rz1=a1;
					rescale=true;
				} else if (a1 < orz1) {
					rz1 = orz1 = a1-r;
					rescale=true;
				} else if (a1 > orz1+r*2) {
					rz1 = orz1 = a1-r;
					rescale=true;
				} else if (!Tolerance.equalsWithTolerance(rz1, orz1)) {
					rz1 = orz1;
					rescale=true;
				}
			}
			// A zero-width range is widened by the float ulp rounded up, which is 1 for magnitudes
			// below 2^24, so the axis keeps a nonzero span.
			if (rz1==rz2) {
				double zUlp = Math.ceil(Math.ulp((float)rz1));
				rz1-=zUlp;
				rz2+=zUlp;
			}
			
		} else {
			// The y bounds return to their stored values only while the x range is extended past
			// orx2.
			boolean xmargin = (rx2>orx2+0.01);
			// Example: ory1=0 and ory2=100 give r=5; a2=110 moves ory2 to 115, a2=80 (below 90)
			// moves it to 85, and a2=95 leaves it.
			double r=0.05*(ory2-ory1);
			if ((scale&0xe)!=0){
				if (a2 > ory2) {
					ry2 = ory2 = a2+r;
					rescale=true;
				} else if (a2 < ory2-r*2) {
					ry2 = ory2 = a2+r;
					rescale=true;
				} else if (ry2>ory2+0.00001 && xmargin) {
					ry2 = ory2;
					rescale=true;
				}
			}
			if ((scale&0xd)!=0) {
				if (a1 < ory1) {
					ry1 = ory1 = a1-r;
					rescale=true;
				} else if (a1 > ory1+r*2) {
					ry1 = ory1 = a1-r;
					rescale=true;
				} else if (ry1<ory1-0.00001 && xmargin) {
					ry1 = ory1;
					rescale=true;
				}
			}
			if (ry1==ry2) {
				double yUlp = Math.ceil(Math.ulp((float)ry1));
				ry1-=yUlp;
				ry2+=yUlp;
			}
			
		}
        // Only a y rescale at level 0 reports true and triggers setup; view 15 always re-runs
        // setup.
        rescale = ((rescale && !zaxis) && level==0);
        if (rescale || view==15) setup();
        return rescale;
    }
}
