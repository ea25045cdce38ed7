package nxm.sys.libg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.Drawable;
import nxm.sys.inc.IDable;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.PlotFile;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Format;
import nxm.sys.lib.GeodeticUtil;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.MFormat;
import nxm.sys.lib.Message;
import nxm.sys.lib.MessageQueue;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.Time;
import nxm.sys.lib.Transform;
import nxm.sys.lib.TuneAdjust;
import nxm.sys.lib.XmlFile;
import nxm.sys.libm.Tolerance;

/**
 * The MPlot provides plotting of data layers and features.
 * <br>
 * Several different visualization modes are available to the MPlot:
 * <br>
 * <br>
 * <b>View:</b> Determines the overall dimensionality and coordinate system of the displayed data.
 * <br>
 * <b>Mode:</b> Determines what component of the multi-dimensional data will be displayed.
 * <br>
 * <b>Time:</b> Determines which index of the time axis will be displayed.
 * <br>
 * <b>Scale:</b> Determines whether or not to auto-scale the range of data.
 * <br>
 * <b>Options:</b> Determines if certain cursor routines are available.
 * <br>
 * <b>Readout:</b> Specifies what information is to be associated with the cursor position.
 * <br>
 * <br>
 * Data is stored in different types of {@link Layer layers}. At creation, there is one Layer which
 * is a {@link LayerGrid}. Unless a base layer is set, the layer at index 1 is used as the base layer.
 */
public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable,
        ImageObserver, MouseWheelListener {
	/** View */
    @InternalUseOnly("since 3.3.1") public int view=0;
    
    private int axis = 0;
    /** Mode */
    @InternalUseOnly("since 3.3.1") public int mode=0;
    /** Scale */
    @InternalUseOnly("since 3.3.1") public int scale=0;

    private int readout = 0;
    private int readoutExt = 0;
    /**
     * Passed as the second argument of setReadout to choose between the main readout bits (R_) and
     * the extended ones (R_EXT_). open() uses MAIN.
     */
    private int READOUT_OPTION_MAIN = 1;
    private int READOUT_OPTION_EXT = 2;
    private double readoutExtTime = 0.0;

    /* Options list. */
    public final static String optionsList =
        "BStore,Axes,Mark,Contrast,CrossHairs,XCut,YCut,ZCut,StillZoom,BlockZoom,Pager,All," +
        "Auto2D,DBuffer,NearInt,DragZoom";
    /**
     * Bit n matches the zero-based entry n of optionsList (BStore is 1, DragZoom is 1<<15). Keep
     * the list and the constants in step.
     */
    public final static int O_BSTORE     = 1;
    public final static int O_AXES       = 2;
    public final static int O_MARK       = 4;
    public final static int O_CONTRAST   = 8;
    public final static int O_CROSS      = 16;
    public final static int O_XCUT       = 32;
    public final static int O_YCUT       = 64;
    public final static int O_ZCUT       = 128;
    public final static int O_STILL      = 256;
    public final static int O_BLOCK      = 512;
    public final static int O_PAGER      = 1024;
    public final static int O_ALL        = 2048;
    public final static int O_AUTO2D     = 4096;
    public final static int O_DBUFFER    = 8192;
    public final static int O_NEARINT    = 16384;
    public final static int O_DRAGZOOM   = 32768;

    public final static int O_DEFAULT    = 0;

    @Deprecated public int options=0;
    
    @InternalUseOnly public static double FEATURE_SELECT_TOLERANCE = 0.05;
    
    /** Previous view. */
    @Deprecated public int viewLast;

    /** Previous mode value. */
    @InternalUseOnly("since 3.3.1") public int modeLast;

    /** Character width of the plot font. */
	@InternalUseOnly("since 3.3.1") public int tw;
	/** Height of the plot font. */
	@InternalUseOnly("since 3.3.1") public int th;
	private int ta;
    public int ix1, ix2, ix21;
    public int iy1, iy2, iy21;
    public int iz1, iz2;
    private int iz21;
    private int ndx, ndy, ndz;
    private double rx,ry,rz;
    public double rx1, rx2, ry1, ry2, rz1, rz2;
    public double mxx,myy,mxb,myb;
    private double mzz,mzb;
    private double brx,bry;
    private double brxd,bryd;

    // Original plot ranges.
    public double orx1, orx2;
    public double ory1, ory2;
    public double orz1, orz2;

    @Deprecated public double frx1;
    @Deprecated public double frx2;
    @Deprecated public double fry1;
    @Deprecated public double fry2;
    @Deprecated public double frz1;
    @Deprecated public double frz2;

    private double minRange = 50.0;
    private double maxRange = 100.0;
    
    private double time;

    /** Selects Date formatting with the {@link java.text.SimpleDateFormat} facility */
    public static int DATE_FORMAT_SIMPLEDATEFORMAT=0x61;
    /** Selects automatic Date formatting */
    public static int DATE_FORMAT_AUTO = DATE_FORMAT_SIMPLEDATEFORMAT +1;
    /** Selects default Date formatting. */
    public static int DATE_FORMAT_DEFAULT = DATE_FORMAT_AUTO +1;

    /**
     * Captures DATE_FORMAT_DEFAULT as it stood when this plot was constructed.
     */
    private int dateFormat = DATE_FORMAT_DEFAULT;
    private MFormat dateMFormat;

    /** The graphics context for the MPlot. */
    @InternalUseOnly
    public Graphics gc;
   
    /** Default zoom percentage. */
    private static final float DEF_ZOOM_PERCENTAGE = 0.5f;
    /** Zoom adjustment. */
    private float zoomAdjust = 0.1f; // 10%
     /** Zoom multiplier. */
    private float zoomMult = 5.0f ;
    /** Allow double click zoom. */
    private boolean dblClickZoom=false;
    /** Allow mouse wheel zoom. */
    private boolean mouseWheelZoom=false;
    /** Zoom percentage */
    private float zoomPercent = DEF_ZOOM_PERCENTAGE; // amount of zoom = 50%
    /** Allow zoom retention */
    private boolean  zoomKeep = false;

    /** Key bindings. */
    private Table keyMap;

    /** Keep track of # of clicks - need for mouse click */
    private int clickCount = 0;

    private boolean zoomed = false;

    /**
     * Volatile so that a change made on one thread is seen on others without locking.
     */
    public volatile int popupCount=0; // Popup in progress flag

    /** @exclude */
    @InternalUseOnly public Table outerLimits;

    /** @exclude */
    @InternalUseOnly public Table viewLimits;

    private boolean axisIndex = false;

    /** Allow drag and drop on this plot. */
    private boolean allowDragAndDrop = false;

    /** Drop target for text drops.  */
    private StringDropTarget stringDropTarget = null;

    private int maxcmp=128;

    private double bvp[] = new double[3];            // viewpoint in box coordinate
    private double nvp[] = new double[3];

    private DecimalFormat nf = new DecimalFormat("###0.###");
    private Format xnf = new Format("###0.###"); // standard format
    private Format ynf = new Format("###0.###");

    private int userView=0;
    private int xMult=0;
    private int yMult=0;

   private int precision = 3;

    private Position mp = new Position();
    private Position mt = new Position();
    private Position mm;
    private double xOff = 0;
    private double yOff = 0;

    private double[] edata, cdata;
    private Transform et,ctp,ctq;
    private int ediv = 60;

    /** crossX, and crossY values to be remembered for use with cross hairs. */
    private int crossX, crossY;

    /** Current scroll control value. */
    private int scroll;

    /** Bounding stuff */
    private int isx, isxd, isxy;
    private int isy, isyd, isyx;

    /** Allow horizontal scroller start over 0 flag. */
    private boolean isLowHScroll = false;

    /** Allow horizontal scroller end over limit flag. */
    private boolean isHighHScroll = false;

    /** Allow vertical scroller start over 0 flag. */
    private boolean isLowVScroll = false;

    /** Allow vertical scroller end over limit flag. */
    private boolean isHighVScroll = false;

    private Line lastLine;
    private Color lastColor;
    private LayerGrid layerGrid;

    /** Nominal pixels per bin when averaging down. */
    int scaleAvg = 8;

	static final int MAX_NOAVERAGE_AUTOL = 256;

    private double[] rstk = new double[105] ;

    private Image[] images = new Image[16];
    private Image dbimage;
    private Image dbimageBackup;
    private boolean useDBImageBackup = true;
    private static boolean neverUseDBImageBackup = false;

    /** The various graphics layers for this plot.
     * @exclude
     */
    @InternalUseOnly("since 3.5.1") public KeyVector layers;

    /** The various Features.
     * @exclude
     */
    @InternalUseOnly("since 3.5.1") public KeyVector features;

    /** The current View object.
     * @exclude
     */
    @InternalUseOnly("since 3.5.1")   public View viewer;

    /** The default 2D View object.
     * @exclude
     */
    @InternalUseOnly("since 3.5.1") public View view2D;


    /** The 3D View object.
     * @exclude
     */
    @InternalUseOnly("since 3.5.1") public View3D view3D;

    /** The lat/lon View object.
     * @exclude
     */
    @InternalUseOnly("since 3.5.1") public ViewGeo viewGeo;

    /** The polar View object.
     * @exclude
     */
    @InternalUseOnly("since 3.5.1") public ViewPolar viewPolar;


    /** The mercator View object.
     * @exclude
     */
    @InternalUseOnly("since 3.5.1") public ViewMercader viewMerc;

    /** Swap the axis? (X => Y, Y => X)
     * @exclude
     */
    @InternalUseOnly("since 3.5.1") public boolean xvy;

    /** Is this plot in 2D mode?
     * @exclude
     */
    @InternalUseOnly("since 3.5.1") public boolean is2D;

	@InternalUseOnly("since 3.5.1") public boolean cancel;

	private boolean needRefresh;
	private boolean refreshing;

	public static final String holdRefreshList = "Features,Layers,Canvas";
	public static final int HOLD_FEATURE_REFRESHES = 1;
	public static final int HOLD_LAYER_REFRESHES = 2;
	public static final int HOLD_CANVAS_REFRESHES = 4;
	int holdRefresh = 0;
	static boolean mapRefreshShouldClear = true;

    public Pix pix= new Pix(MAXPIX,0);

    /** Pixels for a top pixel color. */
    public Pix tpix = new Pix(4,1);

	private boolean isSwing = Theme.getOption(4);
	private int zmode = 0;

	private boolean resizing;

	// units ID's
	private int xUnitsID =0;
	private int yUnitsID =0;
	private int zUnitsID =0;
	private boolean unitsInit =false;

    /** All purpose <code>MBox</code>. */
    private MBox oarbox = new MBox();
	private boolean useBS, useNBS, useDB; 
	
	
	private int refreshMode;

	private String plotInfo;

	  /**
	   * The default readout format is identical to the three-place format.
	   */
	  private static final String READOUT_FORMAT_3PLACES = "###0.###";
	  private static final String READOUT_FORMAT_6PLACES = "###0.######";
	  private static final String READOUT_FORMAT_DEFAULT = "###0.###";
          
	/**
	 * These match the 0..1 ranges that open() assigns.
	 */
	private final double DEF_MIN_BOUNDS = 0.0;  // default minimum axis base limit
	private final double DEF_MAX_BOUNDS = 1.0;	// default maximum axis base limit

	/** Sets the CHRefresh state to DRAW, paint/draw the
	 * CrossHairs as soon as possible.
	 */
	public final static int CH_DRAW = 1;

	/** Sets the CHRefresh state to REDRAW, repaint the
	 * CrossHairs as soon as possible.
	 */
	public final static int CH_REDRAW = 0;

	/** Sets the CHRefresh state to UNDRAW, unpaint/undraw the
	 * CrossHairs as soon as possible.
	 */
	public final static int CH_UNDRAW = -1;

	/** Is the CrossHair drawn?  False by default. */
	private boolean drawnCH = false;

	/** Set when the CrossHairs still need to be drawn. */
	private boolean needsDrawCH = false;

	private double axisBuffer = 0.000000000001;

	/** Initial state flags (see the I_ constants). */
	@InternalUseOnly("since 3.3.1")
    public int initValues =0;

    public final static int I_AXIS  = 1;
    public final static int I_VIEW  = 2;
    public final static int I_MODE  = 4;
    public final static int I_SCALE = 8;
    public final static int I_TIME  = 16;
    public final static int I_READOUT  = 32;

    public final static String viewList =
        "YX,iYX,YiX,iYiX,XY,iXY,XiY,iXiY,XYZ," +
        "Polar,LatLon,Mercator,Geodetic,LatLonContinuous,3DGraph";

    /** Linear Y vs X.  */
	public final static int V_YX             = 1;

	/** Linear Y vs i(X).  */
	public final static int V_IYX            = 2;

	/** Linear iY vs X.  */
	public final static int V_YIX            = 3;

	/** Linear iY vs iX.  */
	public final static int V_IYIX           = 4;

	/** Linear X vs Y.  */
	public final static int V_XY             = 5;

	/** Linear i(X) vs Y.  */
	public final static int V_IXY            = 6;

	/** Linear X vs iY.  */
	public final static int V_XIY            = 7;

	/** Linear iX vs iY.  */
	public final static int V_IXIY           = 8;

	/** Linear XYZ.  */
	public final static int V_XYZ            = 9;

	/** Polar r vs theta. */
	public final static int V_POLAR          = 10;

	/** Geographical lat vs lon. */
	public final static int V_LATLON         = 11;

	/** Mercator lat vs lon. */
	public final static int V_MERCATOR       = 12;

	/** Geodetic x vs y. */
	public final static int V_GEODETIC       = 13;

	/** Continuous geographical lat vs lon. */
	public final static int V_LATLONCONTINUOUS      = 14;

	/** 3D graph */
	public final static int V_3DGRAPH = 15;

	/* All choices list. */
    public final static String modeList =
        "Mag,Phase,Real,Imag,RnI,RvI,10Log,20Log,X,Y,Z";

    /** Magnitude. */
	public final static int M_MAG   = 1;
	/** Phase. */
	public final static int M_PHASE = 2;
	/** Real. */
	public final static int M_REAL  = 3;
	/** Imaginary. */
	public final static int M_IMAG  = 4;
	/** Real and Imaginary. */
	public final static int M_RNI   = 5;
	/** Real as x vs. Imaginary as y. */
	public final static int M_RVI   = 6;
	/** 10(log(v)). */
	public final static int M_10LOG = 7;
	/** 20(log(v)). */
	public final static int M_20LOG = 8;
	/** X value. */
	public final static int M_VX    = 9;
	/** Y value. */
	public final static int M_VY    = 10;
	/** Z value. */
	public final static int M_VZ    = 11;

    public final static String drangeunitsList ="M,KM,NMI";
    
    @Deprecated
    public final static String dRangeUnitsList = drangeunitsList;

    /**
     * Codes are one-based positions in drangeunitsList.
     */
    public static final int U_METERS           = 1;
    public static final int U_KILOMETERS       = 2;
    public static final int U_NAUTICAL_MILES   = 3;

    public static final int DEF_DRANGE_UNITS   = U_METERS;

    
    @Deprecated
    public int dRangeUnits = DEF_DRANGE_UNITS;

/** List of available readout choices. */
	public final static String readoutList =
		"Show,onStatus,onAxis,onTitle,X,dX,1/X,iX,Y,dY,dY/dX,iY,Z,dZ,dZ/dX,iZ,T,dT,1/T,1/dT,dRange,ExtPrec,Index,"
		+ "DMS,"
		+ "Units,"
		+ "View,DateString,Scientific,Azimuth,AlwaysDeltas,dRangeUnits>";

		
		public final static String readoutListExt = "Show,Features,Points,WMS_level,RF";
		public final static String shortReadoutListExt = "Show,Features";
	
	/**
	 * Bit n matches the zero-based entry n of readoutList, so R_FREQ (1<<19) is the "1/dT" entry.
	 * Inserting a name into the list shifts every later bit.
	 */
	public final static int R_SHOW       = 1 << 0;	
	public final static int R_ONSTATUS   = 1 << 1;
	public final static int R_ONAXIS     = 1 << 2;
	public final static int R_ONTITLE    = 1 << 3;
	public final static int R_X          = 1 << 4;
	public final static int R_DX         = 1 << 5;
	public final static int R_XINV       = 1 << 6;
	public final static int R_IX         = 1 << 7;
	public final static int R_Y          = 1 << 8;
	public final static int R_DY         = 1 << 9;
	public final static int R_DYDX       = 1 << 10;
	public final static int R_IY         = 1 << 11;
	public final static int R_Z          = 1 << 12;
	public final static int R_DZ         = 1 << 13;
	public final static int R_DZDX       = 1 << 14;
	public final static int R_IZ         = 1 << 15;
	public final static int R_T          = 1 << 16;
	public final static int R_DT         = 1 << 17;
	public final static int R_TINV       = 1 << 18;
	public final static int R_FREQ       = 1 << 19;
	public final static int R_DR         = 1 << 20;
	public final static int R_EP         = 1 << 21;
	public final static int R_INDEX      = 1 << 22;
	public final static int R_DMS        = 1 << 23;
	public final static int R_UNITS      = 1 << 24;
	public final static int R_VIEW       = 1 << 25;
	public final static int R_DATESTRING = 1 << 26;
	public final static int R_SCIENTIFIC = 1 << 27;
	public final static int R_AZIMUTH    = 1 << 28;
	public final static int R_ALWAYSDELTAS = 1 << 29;
	
	/**
	 * Bit n matches the zero-based entry n of readoutListExt.
	 */
	public final static int R_EXT_SHOW = 1;
	public final static int R_EXT_FEATURE = 1<<1;
	public final static int R_EXT_POINT = 1<<2;	
    public final static int R_EXT_WMS_LEVEL = 1<<3;
    public final static int R_EXT_RASTER_RF = 1<<4;
    
	/** Default readout settings.  */
	public final static int R_DEFAULT = R_SHOW + R_ONSTATUS + R_ONTITLE + R_X + R_DX +
                                 R_Y + R_DY + R_DR + R_VIEW + R_DATESTRING + R_SCIENTIFIC;

	/* All scaling modes. */
    public final static String scaleList =
        "AutoMin,AutoMax,MinRange,MaxRange,MinZRange,MaxZRange,NoAverage,ExpandOnly";
	/**
	 * Bit n matches the zero-based entry n of scaleList.
	 */
	public final static int S_MIN       = 1;
	public final static int S_MAX       = 2;
	public final static int S_MINRANGE  = 4;
	public final static int S_MAXRANGE  = 8;
	public final static int S_MINZRANGE = 16;
	public final static int S_MAXZRANGE = 32;
	public final static int S_NOAVERAGE = 64;
	public final static int S_EXPANDONLY = 128;
	/**
	 * S_AUTO is S_MIN|S_MAX (1+2) and S_RANGE is S_MINRANGE|S_MAXRANGE (4+8). S_DEFAULT equals
	 * S_AUTO.
	 */
	public final static int S_AUTO      = 3;
	public final static int S_RANGE     = 12;
	public final static int S_DEFAULT   = 3;

	/** Enable Options. */
	public static final String enableList = "Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom";
	/**
	 * Bit n matches the zero-based entry n of enableList; EN_DEFAULT (0xff) sets all eight.
	 */
	public static final int EN_GLOBAL  = 0x1;
	public static final int EN_LABELS  = 0x2;
	public static final int EN_BSTORE  = 0x4;
	public static final int EN_THIN    = 0x8;
	public static final int EN_BASE = 0x10;
	public static final int EN_ZOOM = 0x20;
	public static final int EN_FASTBASE = 0x40;
	public static final int EN_FASTZOOM = 0x80;
	public static final int EN_DEFAULT = 0xff;

	/** Axis options. */
    public final static String axisList =
        "Show,Grid,Hscroll,Vscroll,Laxis,Ltics,Lnumbers,Llabels,Raxis,"+
		"Rtics,Rnumbers,Rlabels,Taxis,Ttics,Tnumbers,Tlabels,Baxis,Btics,"+
		"Bnumbers,Blabels,Oaxis,Otics,Onumbers,Olabels,gridFront,RotateVals,AutoRotate";
    /**
     * Bit n matches the zero-based entry n of axisList, from Show (0x1) up to AutoRotate (1<<26).
     */
    public final static int G_SHOW     = 0x1;
    public final static int G_GRID     = 0x2;
    public final static int H_SBAR     = 0x4;
    public final static int V_SBAR     = 0x8;
    public final static int L_AXIS     = 0x10;
    public final static int L_TICS     = 0x20;
    public final static int L_NUMS     = 0x40;
    public final static int L_LABS     = 0x80;
    public final static int R_AXIS     = 0x100;
    public final static int R_TICS     = 0x200;
    public final static int R_NUMS     = 0x400;
    public final static int R_LABS     = 0x800;
    public final static int T_AXIS     = 0x1000;
    public final static int T_TICS     = 0x2000;
    public final static int T_NUMS     = 0x4000;
    public final static int T_LABS     = 0x8000;
    public final static int B_AXIS     = 0x10000;
    public final static int B_TICS     = 0x20000;
    public final static int B_NUMS     = 0x40000;
    public final static int B_LABS     = 0x80000;
    public final static int O_AXIS     = 0x100000;
    public final static int O_TICS     = 0x200000;
    public final static int O_NUMS     = 0x400000;
    public final static int O_LABS     = 0x800000;
    public final static int G_GRIDFRONT = 0x1000000;
    public final static int O_ROTATEVALS = 0x2000000;
    public final static int O_AUTOROTATE = 0x4000000;
    
    /** Button actions. */
    public final static String buttonActionList =
        "NONE,MENU,MARK_MESSAGE,UNZOOM";

	/**
	 * Codes are one-based positions in buttonActionList (NONE=1 ... UNZOOM=4).
	 */
	private static final int BTN_NONE = 1;

	private static final int BTN_MENU = 2;

	private static final int BTN_MARK_MESSAGE = 3;

	private static final int BTN_UNZOOM = 4;

	private static final int LMB_DEFAULT = BTN_MARK_MESSAGE;
	
	private static final int MMB_DEFAULT = BTN_MENU;

	private static final int RMB_DEFAULT = BTN_UNZOOM;
	
	private int lmbButton = LMB_DEFAULT;
	private int mmbButton = MMB_DEFAULT;
	private int rmbButton = RMB_DEFAULT;
	
	/** Axis menu selections. */
	public final static String axisMenu = "Default,Unlabeled,Numbered,Frame,TFrame,BFrame,TRFrame,BRFrame,TLFrame,BLFrame,~Grid,~Show,Modify,~Gridfront,~RotateVals,~AutoRotate";

	/**
	 * OR of the four axis-line bits: L_AXIS|R_AXIS|T_AXIS|B_AXIS = 0x10+0x100+0x1000+0x10000 =
	 * 69904.
	 */
	public final static int ALL_AXIS   = 69904;

    /**
     * 1634 = 0x662 = G_GRID|L_TICS|L_NUMS|R_TICS|R_NUMS, so the grid bit is included along with
     * the left and right tics and numbers.
     */
    public final static int V_TICS     = 1634;
    /**
     * 417794 = 0x66002 = G_GRID|T_TICS|T_NUMS|B_TICS|B_NUMS, the top and bottom counterpart of
     * V_TICS.
     */
    public final static int H_TICS     = 417794;

	/**
	 * Each A_ preset is an OR of the axis bits above; 505789 = 0x7B7BD, for example. A_UNLABELED
	 * and A_BRFRAME hold the same value, so the setting read back cannot tell them apart.
	 */
	private static final int A_DEFAULT=505789;

	private static final int A_UNLABELED=472893;
	
	private static final int A_FRAMED=209725;

	private static final int A_NUMBERED=279631;

	private static final int A_TFRAME=226109;

	private static final int A_BFRAME=471869;

	private static final int A_BRFRAME=472893;

	private static final int A_TRFRAME=227133;
	
	private static final int A_BLFRAME=471933;

	private static final int A_TLFRAME=226173;
	
	private String customXAxisLabel = null;
	private String customYAxisLabel = null;
	private String customZAxisLabel = null;

	/**
	 * DO_CHECK is the empty set; the others are single bits that can be ORed.
	 */
	static final int DO_CHECK = 0;
	static final int DO_DRAW = 1;
	static final int DO_BS = 2;
	static final int DO_NBS = 4;
	static final int DO_FORCE_DRAW = 8;

    /**
     * These are plain codes, not flags. PANXY happens to equal PANX|PANY, but SCROLLX (4) onward
     * do not combine.
     */
    private static final int PANX = 1;
    private static final int PANY = 2;
    private static final int PANXY = 3;
    private static final int SCROLLX = 4;
    private static final int SCROLLY = 5;
    private static final int PAN3D = 6;
	private static final int PANGEO = 7;
	private static final int ZOOM = 8;
	private static final int ZOOMIO = 9;
	
	/**
	 * Continues the sequence after ZOOMIO (9).
	 */
	private static final int PAN3DGRAPH = 0xa;
    private int level;
    private int lastLevel;

    /**
     * XY_ZOOM (3) is X_ZOOM|Y_ZOOM.
     */
    public static final int X_ZOOM = 1;
    public static final int Y_ZOOM = 2;

    private static final int XY_ZOOM = 3;

	/**
	 * Equals -90 degrees.
	 */
	private static final double VERT_ROTATION = -Math.PI/2;
	
	/* Protected grid elements. */
    private static final int CHAR_WIDTH = 6;
    private static final int CHAR_HEIGHT = 10;

         private static final int LEVPARAM = 7;

    /** Maximum zoom level depth */
    private static final int MAXLEV = 15;

    /** Maximum zoom pixels */
    private static final int MAXPIX = 4096;

    static final int MSG_CONSUMED = 1;
    
    private PlotCanvas canvas;
	private boolean useMousePosition = false;
	static int LONGITUDE_DEFAULT_MIN=-180;
	static int LONGITUDE_DEFAULT_MAX=180;

	static int LONGITUDE_CONTINUOUS_MIN=-180;
	/**
	 * This span is 720 degrees, twice LONGITUDE_RANGE, so longitudes past 180 can be shown without
	 * wrapping.
	 */
	static int LONGITUDE_CONTINUOUS_MAX=540;

	/**
	 * Must equal LONGITUDE_DEFAULT_MAX - LONGITUDE_DEFAULT_MIN (180 - -180). These fields are not
	 * final, so changing one alone breaks that equality. HIGH_ZOOM_MXX is computed once from this
	 * value when the class loads, and later changes do not alter it.
	 */
	public static int LONGITUDE_RANGE=360;
	
	static int LATITUDE_DEFAULT_MIN=-90;
	static int LATITUDE_DEFAULT_MAX=90;
	
	/**
	 * Must equal LATITUDE_DEFAULT_MAX - LATITUDE_DEFAULT_MIN (90 - -90).
	 */
	public static int LATITUDE_RANGE=180;
	
	private boolean extendedRange=false;
	
	private FeatureGroupMap featureGroups;
	
	Feature elasticFeature = null; // the click-selected Feature
	private boolean elasticFeatureSelected = false; // elastic feature is currently selected 
	private ResizeBox.Handle elasticHandle = ResizeBox.Handle.NONE;
	/** The location of the mouse cursor after a click of the middle mouse button. */
	private Point currentMMBClickedLocation;
    static private int doubleClickInterval;
    private static boolean maxMapOnDragBox;
     static   {
          // The desktop property is read only when not headless. If it is absent or not a Number,
          // 400 ms is used.
          Object val = null;
          if (!Shell.isHeadless()) val = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
          if (val instanceof Number) doubleClickInterval = ((Number)val).intValue();
          else doubleClickInterval = 400;
          // Always true as set here; nothing in this class changes it.
          maxMapOnDragBox = true;
     }
    
    private LayerDrawable layerDrawable = null;
    private int numVisibleFeatures = 0;

	private double wmsLevel = -1;

	// Integer division, as LONGITUDE_RANGE is an int.
	static final double HIGH_ZOOM_MXX = Integer.MAX_VALUE / LONGITUDE_RANGE;
	static final double HIGH_ZOOM_GEO_MXX = 8.947848529166667E8;
	static final double HIGH_ZOOM_GEO_MIN_SEMIS = 100000;

	/**
	 * Starts inverted, with the low bound at 180 and the high bound at -180.
	 */
	private double llc_orx1 = LONGITUDE_DEFAULT_MAX;
	private double llc_orx2 = LONGITUDE_DEFAULT_MIN;
	private boolean dragboxAdjustment = false;
	private int wmsLayerCnt;
	private boolean baseIsLayer2DorImage;

	public enum ellipseAxis{X,Y,Z};
	private Layer baseLayer;

	private GLegend legend;
	private String userCursor = null;

	private boolean showDeltas;

	private boolean cutsOnPipedLayer2D=false;

	float[][] archivedFrames = null;
	int archivedFramesWriteIdx=0;
	
	public MPlot(String name, MessageHandler mh) {
          super(name, mh);
	    }


	/**
	 * super.open() runs first so that fm can be read. If fm is null, tw, th and ta keep their
	 * previous values.
	 */
	@Override
	public void open() {
	    super.open(); 
		
		this.addMouseWheelListener();

		if (fm != null) {
		tw = fm.charWidth('0');
		th = fm.getHeight(); // font height
		ta = fm.getAscent();
		}
		lastLevel = 0;
		level = 0;
		view=0;
		ndz = 5;
		ndy = 5;
		ndx = 5;

		// The current, original and deprecated ranges are all reset to 0..1 on every open.
		frz1 = 0;
		fry1 = 0;
		frx1 = 0;

		orz1 = 0;
		ory1 = 0;
		orx1 = 0;

		rz1 = 0;
		ry1 = 0;
		rx1 = 0;

		frz2 = 1;
		fry2 = 1;
		frx2 = 1;

		orz2 = 1;
		ory2 = 1;
		orx2 = 1;

		rz2 = 1;
		ry2 = 1;
		rx2 = 1;

		// The tables and vectors must exist before addLayer and the setters below use them.
		outerLimits = new Table();
		viewLimits = new Table();

		layers = new KeyVector(16);
		
		features = new KeyVector(16);
		
		featureGroups = new FeatureGroupMap();
		
		// LayerGrid
		this.layerGrid=new LayerGrid();
		// GRID is added first, so any base-layer fallback at index 1 refers to the next layer
		// added after it.
		addLayer("GRID", layerGrid); // adds the layer to this plot

		// viewer and view2D are assigned before setView and the other setters run.
		viewer = view2D = new View(this);

		setView(view);
		
		setMode(0);
		
		setAxis(A_DEFAULT);
		
		setTime(0);
		
		setScale(S_DEFAULT);
		
		// With Theme option 32 set, double buffering is on by default; otherwise no options are
		// set.
		int smartDefault = Theme.getOption(32) ? O_DBUFFER : O_DEFAULT;
		setOptions(smartDefault); 

		setReadout(R_DEFAULT,READOUT_OPTION_MAIN);
	
		setup();
		// Cleared only after every setter above has run.
		initValues=0;
	}

	/**
	 * The legend is closed and dropped before the superclass closes. The null check makes a repeat
	 * close harmless.
	 */
	@Override
	public void close() {
	    if(legend != null) legend.close();
	    legend = null;

	    super.close(); 
	}

/**
 * An explicitly set base layer takes priority. Otherwise layer 1 is used, which requires at least
 * one layer added after GRID.
 */
public Layer getBaseLayer() {
	if(null != baseLayer)
		return baseLayer;
	return (Layer) getLayers().get(1);
}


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
		if (arg.startsWith("DEF")) flag=A_DEFAULT;
		else if (arg.startsWith("UNL")) flag=A_UNLABELED;
		else if (arg.startsWith("NUM")) flag=A_NUMBERED;
		else if (arg.startsWith("FRA")) flag=A_FRAMED;
		else if (arg.startsWith("TF")) flag=A_TFRAME;
		else if (arg.startsWith("BF")) flag=A_BFRAME;
		else if (arg.startsWith("TRF")) flag=A_TRFRAME;
		else if (arg.startsWith("BRF")) flag=A_BRFRAME;
		else if (arg.startsWith("TLF")) flag=A_TLFRAME;
		else if (arg.startsWith("BLF")) flag=A_BLFRAME;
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


		//use setOptions() instead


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
			String limitKey = translateLimitsKey(key);
			setOuterLimits(limitKey, tbl.getD(key));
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
			String limitKey = translateLimitsKey(key);
			setViewLimits(limitKey, tbl.getD(key));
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
        	lay.zstart = d;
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
            int i = level * LEVPARAM;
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
		// Works in Mercator units so the aspect matches the projected map. The end of this method
		// converts back to latitude.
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


	public void configure(String menuname) {
		if (menuname.equals("VIEW")) {
			new GMenu(this,"View","YX,iYX,YiX,iYiX,XY,iXY,XiY,iXiY,XYZ,Polar,LatLon,Mercator,Geodetic,LatLonContinuous,3DGraph",view,0,this);
		} else if (menuname.equals("SCALE")) {
			int cfg = 144;
			GDialog gd = new GDialog(null,"ScaleDialog",340,120,"Apply,Submit,Cancel","Apply",0,this);
			gd.needsResize = false;
			new GMenu(gd,"Flags   ","AutoMin,AutoMax,MinRange,MaxRange,MinZRange,MaxZRange,NoAverage,ExpandOnly",
					scale,cfg|0x400|0x2000|0x40000,this);
			new GValue(gd,"XMin",orx1,-1e37,1e37,1,cfg|0x40000000,this);
			new GValue(gd,"XMax",orx2,-1e37,1e37,1,cfg,this);
			new GValue(gd,"YMin",ory1,-1e37,1e37,1,cfg|0x40000000,this);
			new GValue(gd,"YMax",ory2,-1e37,1e37,1,cfg,this);
			new GValue(gd,"ZMin",orz1,-1e37,1e37,1,cfg|0x40000000,this);
			new GValue(gd,"ZMax",orz2,-1e37,1e37,1,cfg,this);
			new GValue(gd,"ViewXMin",rx1,-1e37,1e37,1,cfg|0x40000000,this);
			new GValue(gd,"ViewXMax",rx2,-1e37,1e37,1,cfg,this);
			new GValue(gd,"ViewYMin",ry1,-1e37,1e37,1,cfg|0x40000000,this);
			new GValue(gd,"ViewYMax",ry2,-1e37,1e37,1,cfg,this);
			new GValue(gd,"ViewZMin",rz1,-1e37,1e37,1,cfg|0x40000000,this);
			new GValue(gd,"ViewZMax",rz2,-1e37,1e37,1,cfg,this);
			new GValue(gd,"MinRange",minRange,0,100000,1,cfg|0x40000000,this);
			new GValue(gd,"MaxRange",maxRange,0,100000,1,cfg,this);
			new GValue(gd,"ScaleAvg",scaleAvg,0,100,1,cfg,this);
			new GMenu(gd,"Force Rescale","TRUE, FALSE",2,cfg|0x100|0x2000|0x40000,this);

			popupCount++;
			gd.needsResize = true;
			gd.addTo(this);
		} else if (menuname.equals("MODE")) {
			new GMenu(this,"Mode","Mag,Phase,Real,Imag,RnI,RvI,10Log,20Log,X,Y,Z",mode,0,this);
		} else if (menuname.equals("AXIS")) {
			new GMenu(this,"Axis","Default,Unlabeled,Numbered,Frame,TFrame,BFrame,TRFrame,BRFrame,TLFrame,BLFrame,~Grid,~Show,Modify,~Gridfront,~RotateVals,~AutoRotate",0,0,this);
		} else if (menuname.equals("AXIS.CFG")) {
			new GMenu(this,"Axis.cfg","Show,Grid,Hscroll,Vscroll,Laxis,Ltics,Lnumbers,Llabels,"+
					"Raxis,Rtics,Rnumbers,Rlabels,Taxis,Ttics,Tnumbers,Tlabels,"+
					"Baxis,Btics,Bnumbers,Blabels,Oaxis,Otics,Onumbers,Olabels,gridFront,RotateVals,AutoRotate",
					axis,1024,this);
		} else if (menuname.equals("READOUT")) {
			new GMenu(this,"Readout","Show,onStatus,onAxis,onTitle,X,dX,1/X,iX,Y,dY,dY/dX,iY,Z,dZ,dZ/dX,iZ,T,dT,1/T,1/dT,dRange,ExtPrec,Index,DMS,Units,View,DateString,Scientific,Azimuth,AlwaysDeltas,dRangeUnits>",readout,1024,this);
		} else if (menuname.equals("READOUTEXT")) {
			String currentList = "Show,Features";
			// Points is offered only with a layer drawable or WMS layers; WMS_level is offered
			// only with WMS layers.
			if(layerDrawable!=null||wmsLayerCnt>0) {
				currentList+=",Points";
			}
			if(wmsLayerCnt>0) {
				currentList+=",WMS_level";
			}
			new GMenu(this,"ReadoutExt",currentList,readoutExt,1024,this);
		} else if (menuname.equals("OPTIONS")) {
			new GMenu(this,"Options","BStore,Axes,Mark,Contrast,CrossHairs,XCut,YCut,ZCut,StillZoom,BlockZoom,Pager,All,Auto2D,DBuffer,NearInt,DragZoom",options,1024,this);
		} else if (menuname.equals("LEGEND")) {
			createLegend();
		} else if (menuname.equals("LAYERS")) {
			createLegend();
		}
	}

	public GWidget createLegend() {
		// A legend whose status is -3 is not closed again before being replaced.
		if (legend != null && legend.getStatus() != -3) legend.close();
		legend = new GLegend(this,"Legend",this,0,this);
		return legend;
	}
	public GLegend getLegend() { return legend; }

	/** Method called from mouse events to process information.
	Updates the panel status before passing the event on.
	Do not use.
	 */
	@Override
	@Deprecated
	public int process(String name,int info,Object data) {
		// Status is only updated from -2 or 0. Focus is requested only when the parent is a Frame.
		if (status == -2 || status == 0) {
			if (isPanelVisible()) {
				if (parent instanceof Frame) {
					getFocus();
				}
				status = 1;
			} else
			status = 0;
		}
		return super.process(name,info,data);
	}

	/** Method called from mouse events to process button, pointer and drag information.
	This method may reformat the mouse data (box,point) to an appropriate data format.
	You should be careful if you need to use the mouse data in the message.
	First check onto the type of the data to get it right.
	 */
	@Override
	public int preprocess(String name,int info,Object data) {
		return preprocess(name,info,data,null);
	}
	@Override
	public int preprocess(String name,int info,Object data,MouseEvent e) {
		Object origData = data;

		switch (name) {
		case "BUTTON":
			zmode = 0;				// disable possible drag commands
			switch (info) {
			case MouseEvent.BUTTON1:	// standard left button press
				name = Parser.get("NONE,MENU,MARK_MESSAGE,UNZOOM",lmbButton);
				{
					if (elasticFeature != null && "MARK_MESSAGE".contentEquals(name)) { // click
						elasticFeatureSelected = elasticFeature.isAtPosition(getPosition(), 0, 0);
						needRefresh = true;
					}
				}
				// A click in a scroll margin pans by its offset from the plot centre. If both
				// scroll bits are set, the vertical result replaces the horizontal one.
				if ((scroll & 1) != 0 && (py > iy2 || py < iy1)) {
					name = xvy ? "PANY" : "PANX";
					data = pan2rwc((ix2+ix1)/2-px,0);
				}
				if ((scroll & 2) != 0 && (px < ix1 || px > ix2)) {
					name = xvy ? "PANX" : "PANY";
					data = pan2rwc(0,(iy2+iy1)/2-py);
				}
				// Only a click strictly inside the plot area toggles the mark. A second click
				// clears it unless deltas are shown, in which case it re-anchors.
				if (px > ix1 && px < ix2 && py > iy1 && py < iy2) {
					if (mm != null && !showDeltas) {
						mm = null;
					} else {
						mm = getPosition().cloneOf();
					}
					formatReadout(0);
				}
				break;
			case MouseEvent.BUTTON2:	// default middle button is menu
				name = Parser.get("NONE,MENU,MARK_MESSAGE,UNZOOM",mmbButton);
				if (data instanceof MouseEvent) {
					setCurrentMMBClickedLocation(((MouseEvent)data).getPoint());
				}
				break;
			case MouseEvent.BUTTON3:	// right button, unless double-click zoom is on
				if (!dblClickZoom) name = Parser.get("NONE,MENU,MARK_MESSAGE,UNZOOM",rmbButton);
				break;
			}
			// A button mapped to NONE is consumed without sending a message.
			if (name.equals("NONE")) return 1;
			break;
		case "POINTER":
			if (elasticFeatureSelected) {
				elasticHandle = ResizeBox.getHandle(elasticFeature, px, py);
				String cursor = ResizeBox.cursorFromHandle(elasticHandle);
				setCursor(cursor);
			}
			break;
		case "DRAGBOX":

			// On release, dragging holds the negated button, so this test is for a right-button
			// drag.
			if (dragging == -MouseEvent.BUTTON3) {	// right mouse button
				if (view == 14) name = "NOOP";
			}
			box.reform();
			data = box2rwc(box);
			dragging = 0;				// disable possible drag commands
			zmode = 0;
			// Releasing a resize handle sends the feature table instead of the box. info is
			// cleared so the left-button zoom below does not rename it.
			if (elasticHandle != ResizeBox.Handle.NONE) {
				elasticHandle = ResizeBox.Handle.NONE;
				data = elasticFeature.toTable();
				name = "RESIZEBOX";
				info = 0;
			} else if (view == 13) {
				double [] rwc1 = new double [3];
				double [] rwc2 = new double [3];
				MPoint pix1 = new MPoint(box.x,box.y);
				MPoint pix2 = new MPoint(box.x+box.w,box.y+box.h);
				viewGeo.pix2rwc(pix1,rwc1);
				viewGeo.pix2rwc(pix2,rwc2);
				// Pixel y grows downward, so the lower corner pixel gives the smaller y
				// coordinate.
				DragBox boxObj = new DragBox(rwc1[0],rwc2[0],rwc2[1],rwc1[1],(double [])data);
				data = boxObj;	
			} else {
				DragBox boxObj = new DragBox((double [])data);
				double top = getPosition(box.x,box.y).t,bot = getPosition(box.x+box.w,box.y+box.h).t;
				boxObj.setT1(top); boxObj.setT2(bot);
				// TMin and TMax are ordered whatever direction the box was dragged.
				boxObj.setTMin(bot < top ? bot : top); boxObj.setTMax(top > bot ? top : bot);
				data = boxObj;	
			}

			if (info == MouseEvent.BUTTON1) {	// standard left button: zoom
				name = "ZOOM";
			}
			break;

		case "DRAG":

			// The button number is the low two decimal digits of info, e.g. 103 gives 3.
			int buttNum = info%100;
			if (elasticFeatureSelected && buttNum == 1 && elasticHandle != ResizeBox.Handle.NONE) {
				int isConsumed = ResizeBox.processDrag(elasticFeature, elasticHandle);
				if (isConsumed == 1) return 1;
			}
		
			if (zmode == 0 && info > 0) {	// still space for a new command
				boolean dragWhenUnzoomed = buttNum == 2 && view == 14;
				if (buttNum == 2) {			// middle button
					zmode = 3;
				} else if (buttNum != 2 && (scroll & 1) != 0 &&	// Axis/Scroll
						Math.abs(box.y-isxy) < 8 && (isHighHScroll || box.x > isx-isxd) && (isLowHScroll || box.x < isx+isxd)) { // topH
					zmode = 4;
				} else if (buttNum != 2 && (scroll & 2) != 0 &&	// axis scroll
						Math.abs(box.x-isyx) < 8 && (isHighVScroll || box.y > isy-isyd) && (isLowVScroll || box.y < isy+isyd)) { // leftV
					zmode = 5;
				} else if (buttNum == 3 && (options & 0x8000) != 0 &&  // zcut
						(double)box.x/pos.w > 0.8) {
					zmode = 9;
				} else if (buttNum == 3 && view == 13) {
					zmode = 7;
				} else if (buttNum == 3 && is3DView()) {
					zmode = 6;
				}
				// With no scroll bars, outside the geo and 3D views, only the middle-button case
				// in view 14 keeps its mode.
				if (scroll == 0 && view != 13 && !is3DView() && !dragWhenUnzoomed) zmode = 0;
				// A negative zmode marks a plain drag of button info. Since info is positive here,
				// the block below always runs.
				if (zmode == 0) zmode = -info;
				if (zmode != 0) {		// drag will be consumed
					dragging = -zmode;
					// Record the starting view and observer so later DRAG events can be measured
					// against the drag start.
					brx = (rx1 + rx2)/2;
					bry = (ry1 + ry2)/2;
					brxd = (rx2-rx1)/2;
					bryd = (ry2-ry1)/2;
					viewer.getObserver(bvp);
				}
			}
			switch (zmode) {

			case 3 :		// pan arbitrary view (middle mouse pressed)
				name = "PANXY";
				data = panb2rwc(box.w,box.h);
				break;

			case 4 :		// pan arbitrary horizontal (upper scroll)
				isScrolling = true;
				name = "PANXY";
				data = scroll2rwc(box.w,0);
				break;

			case 5 :		// pan arbitrary vertical (left scroll)
				isScrolling = true;
				name = "PANXY";
				data = scroll2rwc(0,box.h);
				break;

			case 6 :			// pan 3D represent
			{
				name = "PANOBS";
				data = null;
				// Rotation is scaled so a drag across the shorter side of the plot area at its
				// centre gives 180; x and y map the pointer to -1..1 across the plot area.
				double factor = 1.0/Math.min(ix21,iy21);
				double x = 2.0*(px-ix1)/ix21-1;
				double y = 2.0*(py-iy1)/iy21-1;
				// The weight is 1 at the centre and 0 at or beyond radius 1. At the centre, drags
				// turn nvp[1] and nvp[2] only and nvp[0] is 0; near the rim the drag feeds nvp[0]
				// instead.
				double z = Math.max(0,1-Math.sqrt(x*x+y*y));
				nvp[1] = z*180*(box.x-px)*factor;
				nvp[2] = z*180*(py-box.y)*factor;
				nvp[0] = (z-1)*180*((box.x-px)*y+(py-box.y)*x)*factor;
				// Moving the box origin to the pointer makes the next DRAG event yield only the
				// new increment, since rotate is applied per event.
				box.x = px; box.y = py;
				view3D.rotate(nvp);
			}
			break;

			case 7 :			// Geo pan 
			{
				name = "PANOBS";
				data = nvp;
				// Geo pan is absolute from bvp, taken at drag start. Dragging the full panel
				// height shifts the observer by 180.
				double factor = 180.0/pos.h;
				nvp[0] = bvp[0]-box.w*factor;
				nvp[1] = bvp[1]+box.h*factor;
				nvp[2] = bvp[2];
			}

			break;
			case 9 :			// zcut pan
			{
				name = "PANXY";
				// The offset is the drag height as a fraction of the plot height, e.g. half the
				// height gives panz2rwc(-2).
				double factor = (double)box.h/Math.abs(iy2-iy1);
				data = panz2rwc(-4*factor);
			}
				break;
			}

			break;

		default:
			break;
		}
		// NOOP suppresses the message. ORIG_MSG_DATA keeps the data as received, before conversion
		// to world coordinates.
		if (mh != null && !name.equals("NOOP")) {
			Table quals = new Table();
			quals.put("ORIG_MSG_DATA", origData);
			if (e != null && origData != null && origData instanceof MBox) {
				quals.put("MODIFIERS", e.getModifiersEx());
			}
			mh.processMessage(new Message(name,info,data,mh,this,quals));
		}
		return 1;
	}

	@InternalUseOnly("Prototype in progress")
	public void setElasticFeature(Feature feature) {
		// A feature is added only if no feature of that name is present yet.
		if (feature != null && features.findKey(feature.getName()) == -1) {
			addFeature(feature);
		}
		elasticFeature = feature;
		elasticFeatureSelected = false;
		elasticHandle = ResizeBox.Handle.NONE;
		needRefresh = true;
	}

	@InternalUseOnly("Prototype in progress")
	public void clearElasticFeature() {
		elasticFeature = null;
		elasticFeatureSelected = false;
		elasticHandle = ResizeBox.Handle.NONE;
		needRefresh = true;
	}
	
	@Override
	protected void stopScroll() {
		isScrolling = false;
		dragging = 0;
		zmode = 0;
	}

	/** Processes a message. */
	@Override
	public int processMessage(Message msg) { return processMessage(msg,null,null); }
	public int processMessage(Message msg,Object msgid,Object parent) {
		switch (msg.name) {
		case "MPLOT.CFG":	configure(Convert.o2s(msg.data)); break;
		case "VIEW":		setView(Convert.o2s(msg.data)); break;
		case "AXIS":		setAxis(Convert.o2s(msg.data)); break;
		case "AXIS.CFG":	setAxis(msg.info); break;
		case "MODE":		setMode(Convert.o2s(msg.data)); break;
		case "SCALE":		setScale(Convert.o2s(msg.data)); break;
		case "SCALEDIALOG":	applyScaleValues(Convert.o2t(msg.data)); break;
		case "DRANGEUNITS":	setDRangeUnits((String)msg.data); break;
		
		//			options
		case "OPTIONS":
			if (setOptions(msg.info)) refresh();
			break;

		case "READOUTEXT":
			if (setReadout(msg.info,READOUT_OPTION_EXT)) refresh();
			break;
			
		//			readout
		case "READOUT":
			// The dRangeUnits entry opens a submenu instead of changing readout flags.
			if ("DRANGEUNITS>".equals(msg.data)) {
				new GMenu(this,"dRangeUnits","M,KM,NMI",dRangeUnits,0,this);
			} else if (setReadout(msg.info,READOUT_OPTION_MAIN)) refresh();
			break;
		case "LEGEND.ALT":
			Layer lay = (Layer)layers.get(Convert.o2s(msg.data));
			// An unknown layer name is ignored.
			if(lay!=null) {
				lay.configure();
			}
			break;
		case "LEGEND":
			lay = (Layer)layers.get(Convert.o2s(msg.data));
			if(lay!=null) {
				// A layer with enable bit 4 triggers reset(-1) before bit 0 is toggled.
				if ((lay.enable&4) != 0) reset(-1);
				lay.enable ^= 1;
				refresh();
			}
			break;
		default:
			return super.processMessage(msg);
		}
		return 1;
	}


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
			lmbButton = findButtonAction(tbl.getS("LMB"), lmbButton, LMB_DEFAULT);
			mmbButton = findButtonAction(tbl.getS("MMB"), mmbButton, MMB_DEFAULT);
			rmbButton = findButtonAction(tbl.getS("RMB"), rmbButton, RMB_DEFAULT);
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

/**
 * Zoom and key-driven navigation: adjusts the visible range, keeps it within the outer
 * bounds, and handles zoom percentages.
 */


  /* zoom and pan methods */

  @Override
  public void keyPressed(final KeyEvent evt) {
    super.keyPressed(evt);
    // When bit value 2 of eventFilter is set, only the superclass handles the key.
    if ((eventFilter & 2) != 0) return;
    String direction = null;
    float multiplier = 1.0f;
    Message om = null;
    // Upper-cased to match the upper-cased texts stored by setKeyMapTable; keyMap must be non-null
    // here. The branches are tested in order, so if two actions share one key text, the earlier
    // one wins.
    String key = KeyEvent.getKeyText(keycode).toUpperCase();
    if (key.equals(keyMap.getS("LEFT"))) {
      direction = "LEFT";
    } else if (key.equals(keyMap.getS("RIGHT"))) {
      direction = "RIGHT";
    } else if (key.equals(keyMap.getS("UP"))) {
      direction = "UP";
    } else if (key.equals(keyMap.getS("DOWN"))) {
      direction = "DOWN";
    } else if (key.equals(keyMap.getS("PAGEUP"))) {
      direction = "UP";
      multiplier = zoomMult;
    } else if (key.equals(keyMap.getS("PAGEDOWN"))) {
      direction = "DOWN";
      multiplier = zoomMult;
    } else if (key.equals(keyMap.getS("HOME"))) {
      direction = "LEFT";
      multiplier = zoomMult;
    } else if (key.equals(keyMap.getS("END"))) {
      direction = "RIGHT";
      multiplier = zoomMult;
    }
    if (direction != null) {
      // Page and Home/End keys pan by zoomAdjust*zoomMult of the span, which is 0.1*5 = 0.5 with
      // the defaults. adjustZoom passes this through checkZoomPercent, so a product of 1 or more,
      // such as 0.3*5, is replaced by 0.5.
      adjustZoom(direction, zoomAdjust * multiplier);
      // Navigation keys return here so they never also send a zoom or cut message.
      return;
    }
    if (key.equals(keyMap.getS("IN")) || key.equals(keyMap.getS("ADD")) || key.equals(keyMap.getS("PLUS"))) {
      om = new Message("ZOOMIN", 0, getZoomPercentage(), new Table("{PERCENT=" + getZoomPercentage() + "}"));
    } else if (key.equals(keyMap.getS("OUT")) || key.equals(keyMap.getS("MINUS")) || key.equals(keyMap.getS("SUBTR"))) {
      om =
          new Message("ZOOMOUT", 0, getZoomPercentage(), new Table("{PERCENT=" + getZoomPercentage() + "}"));
    } else if (key.equals(keyMap.getS("XCUT"))) {
      Table tab = new Table("{IX=" + px + ", IY=" + py + "}");
      om = new Message("XCUT", 0, tab);
    } else if (key.equals(keyMap.getS("YCUT"))) {
      Table tab = new Table("{IX=" + px + ", IY=" + py + "}");
      om = new Message("YCUT", 0, tab);
    } else if (key.equals("X")) {
      Table tab = new Table("{IX=" + px + ", IY=" + py + "}");
      om = new Message("XCUT", 0, tab);
    } else if (key.equals("Y")) {
      Table tab = new Table("{IX=" + px + ", IY=" + py + "}");
      om = new Message("YCUT", 0, tab);
    }
    if (om != null) {
      mh.processMessage(om);
    }
  }

  /**
   * Set the key mappings for adjusting the zoom.
   *
   * @param tab
   *          The key mapping table of key texts, such as {LEFT=Left, RIGHT=Right}.
   */
  public void setKeyMapTable(Table tab) {
    // Each call replaces all previous mappings, and a null table yields the defaults only.
    keyMap = new Table();
    if (tab == null) tab = new Table();
    keyMap.put("LEFT", tab.getS("LEFT", KeyEvent.getKeyText(KeyEvent.VK_LEFT)).toUpperCase());
    keyMap.put("RIGHT", tab.getS("RIGHT", KeyEvent.getKeyText(KeyEvent.VK_RIGHT)).toUpperCase());
    keyMap.put("UP", tab.getS("UP", KeyEvent.getKeyText(KeyEvent.VK_UP)).toUpperCase());
    keyMap.put("DOWN", tab.getS("DOWN", KeyEvent.getKeyText(KeyEvent.VK_DOWN)).toUpperCase());
    // IN and ADD default to the same key, as do OUT and SUBTR.
    keyMap.put("IN", tab.getS("IN", KeyEvent.getKeyText(KeyEvent.VK_ADD)).toUpperCase());
    keyMap.put("PLUS", tab.getS("PLUS", KeyEvent.getKeyText(KeyEvent.VK_EQUALS)).toUpperCase());
    keyMap.put("ADD", tab.getS("ADD", KeyEvent.getKeyText(KeyEvent.VK_ADD)).toUpperCase());
    keyMap.put("OUT", tab.getS("OUT", KeyEvent.getKeyText(KeyEvent.VK_SUBTRACT)).toUpperCase());
    keyMap.put("MINUS", tab.getS("MINUS", KeyEvent.getKeyText(KeyEvent.VK_MINUS)).toUpperCase());
    keyMap.put("SUBTR", tab.getS("SUBTR", KeyEvent.getKeyText(KeyEvent.VK_SUBTRACT)).toUpperCase());
    keyMap.put("PAGEUP", tab.getS("PAGEUP", KeyEvent.getKeyText(KeyEvent.VK_PAGE_UP)).toUpperCase());
    keyMap.put("HOME", tab.getS("HOME", KeyEvent.getKeyText(KeyEvent.VK_HOME)).toUpperCase());
    keyMap.put("END", tab.getS("END", KeyEvent.getKeyText(KeyEvent.VK_END)).toUpperCase());
    keyMap.put("PAGEDOWN", tab.getS("PAGEDOWN", KeyEvent.getKeyText(KeyEvent.VK_PAGE_DOWN)).toUpperCase());
    // XCUT and YCUT have no default and are stored only when supplied.
    String s1 = tab.getS("XCUT");
    String s2 = tab.getS("YCUT");
    if (s1 != null) keyMap.put("XCUT", s1.toUpperCase());
    if (s2 != null) keyMap.put("YCUT", s2.toUpperCase());
  }

  /**
   * Zoom in at the point of the mouse.
   *
   * @return Returns true if the zoom was successful.
   */
  public boolean zoomInAtMouse() {
    Position p = getPosition(this.px, this.py);
    // zoomAdjust is used as the span ratio without checkZoomPercent; with 0.1, the span shrinks to
    // a tenth around the mouse.
    return zoomInOutAtPoint(p.x, p.y, zoomAdjust);
  }

  /**
   * Zoom in at the specified point.
   *
   * @param x
   *          The model x coordinate for the center of the zoom.
   * @param y
   *          The model y coordinate for the center of the zoom.
   * @param percent
   *          The zoom percentage to use in the operation.
   * @return true if the zoom was successful.
   */
  public boolean zoomInAtPoint(double x, double y, float percent) {
    percent = checkZoomPercent(percent);
    // After checkZoomPercent the ratio is below 1, so this always narrows the span.
    return zoomInOutAtPoint(x, y, percent);
  }

  /**
   * Zoom out at the point of the mouse.
   *
   * @return true if the zoom was successful.
   */
  public boolean zoomOutAtMouse() {
    Position p = getPosition(this.px, this.py);
    // The reciprocal widens the span; with zoomAdjust 0.1, it grows tenfold before clamping to the
    // outer bounds.
    return zoomInOutAtPoint(p.x, p.y, 1 / zoomAdjust);
  }

  /**
   * Zoom out at the point specified.
   *
   * @param x
   *          The model x coordinate for the center of the zoom.
   * @param y
   *          The model y coordinate for the center of the zoom.
   * @param percent
   *          The zoom percentage to use in the operation.
   * @return true if the zoom was successful.
   */
  public boolean zoomOutAtPoint(double x, double y, float percent) {
    percent = checkZoomPercent(percent);
    // checkZoomPercent keeps percent inside (0,1), so 1/percent is always above 1; 0.5 doubles the
    // span.
    return zoomInOutAtPoint(x, y, 1 / percent);
  }

  /**
   * Perform the zoom by calculating the new zoom (rx1, rx2, ry1 and ry2) based on the selected
   * point.
   * @param x The x selection point.
   * @param y The y selection point.
   * @param percent The percent to zoom in or out.
   */
  private boolean zoomInOutAtPoint(double x, double y, float percent) {
    double oldXDelta, oldYDelta, newXDelta, newYDelta;
    oldXDelta = rx2 - rx1;
    oldYDelta = ry2 - ry1;
    newXDelta = oldXDelta * percent;
    newYDelta = oldYDelta * percent;
    // percent is the ratio of new to old span, centered on (x, y). Each edge is clamped on its
    // own, so near a bound the view shrinks instead of shifting: with a new span of 50 centered at
    // x=10 and orx1=0, the result is 0..35.
    rx1 = x - newXDelta / 2;
    rx2 = x + newXDelta / 2;
    ry1 = y - newYDelta / 2;
    ry2 = y + newYDelta / 2;
    if (rx1 < orx1) rx1 = orx1;
    if (rx2 > orx2) rx2 = orx2;
    if (ry1 < ory1) ry1 = ory1;
    if (ry2 > ory2) ry2 = ory2;
    // Only the edges change here; zoomed, the levels and rstk are left as they are.
    setup();
    refresh();
    return true;
  }

  /**
   * Set the plot zoom in response to the mouse wheel.
   *
   * @param val
   *          The value of this activator.
   */
  public void setMouseWheelZoom(boolean val) {
    this.mouseWheelZoom = val;
  }

  /**
   * Determine if the mouse wheel is set to zoom in/zoom out.
   *
   * @return Returns true if it is an active zoom in/zoom out activator.
   */
  public boolean getMouseWheelZoom() {
    return mouseWheelZoom;
  }

  /**
   * Set the plot zoom in response to a double-click.
   *
   * @param val
   *          The value of this activator.
   */
  public void setDblClickZoom(boolean val) {
    this.dblClickZoom = val;
  }

  /**
   * Is the mouse double-click set to zoom in/zoom out?
   *
   * @return Returns true if it is an active zoom in/zoom out activator.
   */
  public boolean getDblClickZoom() {
    return dblClickZoom;
  }

  /**
   * Set the zoom adjustment factor for a single key-stroke's zoom (not for page up/down).
   *
   * @param value
   *          The value of this adjustment factor.
   */
  public void setZoomAdjust(float value) {
    this.zoomAdjust = value;
  }

  /**
   * Get the zoom adjustment factor for a single key-stroke's zoom (not for page up/down).
   *
   * @return The value of this adjustment factor.
   */
  public float getZoomAdjust() {
    return zoomAdjust;
  }

  /**
   * Get the zoom percentage the plot is zoomed in or out at upon a ZOOMIN/ZOOMOUT
   * message.
   *
   * @return The zoom percentage the plot zooms in or out at once.
   */
  public float getZoomPercentage() {
    return this.zoomPercent;
  }

  /**
   * Set the zoom percentage the plot is zoomed in or out at upon a ZOOMIN/ZOOMOUT
   * message. This must be greater than 0 and at most 1; other values are ignored.
   *
   * @param percent
   *          The zoom percentage the plot zooms in or out at once.
   */
  public void setZoomPercentage(float percent) {
    if (percent > 0 && percent <= 1) this.zoomPercent = percent;
  }

  /**
   * Set the zoom multiplier when shifting zoom in one direction (L,R,U,D) for multiple steps.
   *
   * @param mult
   *          The zoom multiplier.
   */
  public void setZoomMult(float mult) {
    this.zoomMult = mult;
  }

  /**
   * Get the zoom multiplier when shifting zoom in one direction (L,R,U,D) for multiple steps.
   *
   * @return The zoom multiplier.
   */
  public float getZoomMult() {
    return zoomMult;
  }

  /**
   * Set true to keep the current zoom when a replot occurs.
   * @param keep True to keep the current zoom.
   */
  @InternalUseOnly
  public void setZoomKeep(boolean keep) {
    this.zoomKeep = keep;
  }

  /**
   * Get the value of zoom keep.
   * @see #setZoomKeep(boolean)
   */
  @InternalUseOnly
  public boolean getZoomKeep() {
    return zoomKeep;
  }

  /**
   * Adjust the plot's zoom by shifting direction.
   *
   * @param dir
   *          The direction of movement, must be capitalized: <code>"UP"</code>, <code>
   *          "DOWN"</code>, <code>"LEFT"</code>, <code>"RIGHT"</code>
   *
   * @return true if the zoom adjusted.
   */
  public boolean adjustZoom(String dir) {
    return adjustZoom(dir, zoomAdjust);
  }

  /**
   * Adjust the plot's zoom by a factor using a shift direction.
   *
   * @param dir
   *          The direction of movement, must be capitalized: <code>"UP"</code>, <code>
   *          "DOWN"</code>, <code>"LEFT"</code>, <code>"RIGHT"</code>
   *
   * @param percent
   *          The percentage of adjustment.
   *
   * @return true if the zoom adjusted.
   */
  public boolean adjustZoom(String dir, float percent) {
    // prevent illegal adjust events when plot is zoomed all the way out.
    if (Tolerance.equals(rx1, orx1) && Tolerance.equals(rx2, orx2) && Tolerance.equals(ry1, ory1)
        && Tolerance.equals(ry2, ory2)) return false;

    // if percent is too high or low, fall back to the default.
    percent = checkZoomPercent(percent);

    double rx1Temp = rx1, rx2Temp = rx2, ry1Temp = ry1, ry2Temp = ry2;
    // The shift is a fraction of the current span: a span of 100 with percent 0.1 moves both edges
    // by 10.
    double rxDelta = rx2 - rx1, ryDelta = ry2 - ry1, amtX = rxDelta * percent, amtY =
        ryDelta * percent;

    double[] obj = new double[4];

    // Calculate new zoom values depending on direction shift.
    if (dir.equals("UP")) {
      ry1Temp = ry1 + amtY;
      ry2Temp = ry2 + amtY;
    } else if (dir.equals("DOWN")) {
      ry1Temp = ry1 - amtY;
      ry2Temp = ry2 - amtY;
    } else if (dir.equals("LEFT")) {
      rx1Temp = rx1 - amtX;
      rx2Temp = rx2 - amtX;
    } else if (dir.equals("RIGHT")) {
      rx1Temp = rx1 + amtX;
      rx2Temp = rx2 + amtX;
    }

    // PANXY carries the edges in the order x1, x2, y1, y2; the view is moved by the message
    // handler, not here.
    obj[0] = rx1Temp;
    obj[1] = rx2Temp;
    obj[2] = ry1Temp;
    obj[3] = ry2Temp;
    Message msg = new Message("PANXY", 2, obj);
    mh.processMessage(msg);

    return true;
  }

  /**
   * Rolls the borders if the window is trying to zoom outside of the rx1,rx2 coordinates in
   * lat/lon view.
   *
   * @return An array containing the correct rx1, rx2, ry1, ry2 coordinates.
   */
  private double[] adjustBorders(double rx1Temp, double rx2Temp, double ry1Temp, double ry2Temp) {
    // Outside lat/lon view the proposed edges are returned unchanged.
    if (!isLatLonView()) return new double[] {rx1Temp, rx2Temp, ry1Temp, ry2Temp};

    double rxDelta = rx2 - rx1, ryDelta = ry2 - ry1;
    double orxDelta = orx2 - orx1;
    double oryDelta = ory2 - ory1;
    // Negative when the current left edge lies inside the outer bound; for example, orx1=-180 and
    // rx1=-170 give -10.
    double margin = orx1 - rx1;

    if (view != 14) {
      if (rx1Temp < orx1) {
        rx1Temp = orx1;
        // The window is pushed back inside the outer bounds, keeping the smaller of the outer
        // width and the current width. With outer bounds -180..180 and a width of 40, a left edge
        // at -190 gives -180..-140.
        rx2Temp = rx1Temp + Math.min(orxDelta, rxDelta);
      }
      if (rx2Temp > orx2) {
        rx2Temp = orx2;
        rx1Temp = rx2Temp - Math.min(orxDelta, rxDelta);
      }
      if (ry1Temp < ory1) {
        ry1Temp = ory1;
        ry2Temp = ry1Temp + Math.min(oryDelta, ryDelta);
      }
      if (ry2Temp > ory2) {
        ry2Temp = ory2;
        ry1Temp = ry2Temp - Math.min(oryDelta, ryDelta);
      }
    }
    // If we are in lon/lat continuous view, we need to roll the longitude lines
    // when we zoom out beyond the longitude range -180 to 540.
    else {


      // A proposed range wider than the current one by more than 0.0001 is a zoom out. It is
      // rolled by 360 when past 540 or below -180; otherwise it is set to exactly 360 wide. The
      // outer bounds then become the 360-degree window starting at the new left edge.
      if (rx2Temp - rx1Temp > rxDelta + 0.0001) {
        if (rx2Temp > LONGITUDE_CONTINUOUS_MAX) {
          rx2Temp -= LONGITUDE_RANGE;
          rx1Temp -= LONGITUDE_RANGE;
        } else if (rx1Temp < LONGITUDE_CONTINUOUS_MIN) {
          rx1Temp += LONGITUDE_RANGE;
          rx2Temp += LONGITUDE_RANGE;
        } else rx2Temp = rx1Temp + LONGITUDE_RANGE;
        orx1 = rx1Temp;
        orx2 = rx1Temp + LONGITUDE_RANGE;

        // rstk[0..1] record the x edges that zoomInOut later uses for clamping and revert.
        rstk[0] = rx1;
        rstk[1] = rx2;
      } else if (rx1Temp < orx1 - margin) {
        orx1 = rx1Temp + margin;
        while (orx1 < LONGITUDE_CONTINUOUS_MIN) orx1 += LONGITUDE_RANGE;
        rx1Temp = orx1 - margin;
        rx2Temp = rx1Temp + rxDelta;

        // update orx1 and orx2 appropriately when you hit the -180 or 540 longitude boundaries,
        // because
        // you will be rolling the borders of the graph.
        orx2 = orx1 + LONGITUDE_RANGE;

        rstk[0] = rx1Temp;
        rstk[1] = rx2Temp;
      } else if (rx2Temp > orx2 + margin) {
        // This mirrors the left case: orx2 wraps down by 360 until it is at most 540, and orx1
        // follows 360 below it.
        orx2 = rx2Temp - margin;
        while (orx2 > LONGITUDE_CONTINUOUS_MAX) orx2 -= LONGITUDE_RANGE;
        rx2Temp = orx2 + margin;
        rx1Temp = rx2Temp - rxDelta;

        // update orx1 and orx2 appropriately when you hit the -180 or 540 longitude boundaries,
        // because
        // you will be rolling the borders of the graph.
        orx1 = orx2 - LONGITUDE_RANGE;

        rx2Temp = orx2 + margin;
        rx1Temp = rx2Temp - rxDelta;

        rstk[0] = rx1Temp;
        rstk[1] = rx2Temp;
      }
      if (ry1Temp < ory1) {
        ry1Temp = ory1;
        ry2Temp = ry1Temp + Math.min(oryDelta, ryDelta);
      }
      if (ry2Temp > ory2) {
        ry2Temp = ory2;
        ry1Temp = ry2Temp - Math.min(oryDelta, ryDelta);
      }

      /* Reset the bounds - global and local */
      setOuterLimits(getOuterBounds());
      setViewLimits(this.getViewLimits());

    }
    return new double[] {rx1Temp, rx2Temp, ry1Temp, ry2Temp};
  }

  /**
   * Zoom in by the pre-set level (default 50%).
   */
  public boolean zoomIn() {
    return zoomIn(getZoomPercentage());
  }

  /**
   * Zoom in by the percentage defined. This must be between 0-1, with zooming in more
   * when the percentage is closer to 1.
   *
   * @return Returns true if the zoom was successful.
   */
  public boolean zoomIn(float percent) {
    // Ensure the percentage is between 0-1, then adjust to the zoom in/out ratio.
    percent = checkZoomPercent(percent);
    // The span is multiplied by 1-percent: 0.5 halves it, and 0.8 leaves 20% of it. zoomIn(-1) is
    // not a revert, because checkZoomPercent turns -1 into 0.5.
    percent = 1 - percent;
    return zoomInOut(percent);
  }

  /**
   * Zoom out by the pre-set level (default 50%).
   */
  public boolean zoomOut() {
    return zoomOut(getZoomPercentage());
  }

  /**
   * Zoom out by the percentage defined. This must be between 0-1, with zooming out less
   * when the percentage is closer to 0.
   *
   * <p>When you pass -1 for the percentage, it reverts zoom to the original state.</p>
   *
   * @return Returns true if the zoom was successful.
   */
  public boolean zoomOut(float percent) {
    // If the plot is totally zoomed out, don't zoom out any more.
    double p = .00001; // account for rounding error.
    if ((rx1 < orx1 + p && rx1 > orx1 - p) && (rx2 < orx2 + p && rx2 > orx2 - p)
        && (ry1 < ory1 + p && ry1 > ory1 - p) && (ry2 < ory2 + p && ry2 > ory2 - p)) return false;
    // -1 must be passed on before checkZoomPercent, which would turn it into 0.5. Because the
    // full-zoom-out test runs first, a revert is refused when the view already matches the outer
    // bounds.
    if (percent == -1) return zoomInOut(percent);

    // Ensure the percentage is between 0-1, then adjust to the zoom in/out ratio.
    percent = checkZoomPercent(percent);
    // The span is multiplied by 1/(1-percent): 0.5 doubles it, and 0.8 makes it five times wider.
    percent = (1 / (1 - percent));
    return zoomInOut(percent);
  }

  /**
   * Checks that the passed in percentage is between 0 and 1 (exclusive), and sets it to the
   * default if it is not.
   * @param percent The percentage in question.
   */
  private float checkZoomPercent(float percent) {
    // Both 0 and 1 are rejected. The fallback is the constant 0.5, not the stored zoomPercent.
    if (percent <= 0 || percent >= 1) {
      Shell.warning("Invalid percentage: " + percent +
          ". ZOOM IN/OUT percentages must be greater than 0 and less than 1. Setting to default: " +
          0.5f);
      percent = 0.5f;
    }
    return percent;
  }

  /**
   * Do a zoom in or out.
   * @param percent Percent to zoom in or out. Less than one is zoom in. Greater than one is zoom out.
   * @return Returns true if the zoom was successful.
   */
  private boolean zoomInOut(float percent) {
    boolean ok = true;

    // If the percentage is -1, zoom all the way out, revert state.
    if (percent == -1) {
      // rstk[0..5] hold x1, x2, y1, y2, z1, z2; revert copies them back and resets both zoom
      // levels to 0.
      rx1 = rstk[0]; rx2 = rstk[1]; ry1 = rstk[2]; ry2 = rstk[3]; rz1 = rstk[4]; rz2 = rstk[5];
      setViewLimits("X1", rx1); setViewLimits("X2", rx2); setViewLimits("Y1", ry1); setViewLimits("Y2", ry2);
      setViewLimits("Z1", rz1); setViewLimits("Z2", rz2);
      zoomed = false;
      setup();
      refresh();
      reset(-1);
      lastLevel = level = 0;
      return true;
    }

    double oldXDelta, oldYDelta, centerX, centerY, newXDelta, newYDelta;
    oldXDelta = Math.abs(rx2 - rx1);
    oldYDelta = Math.abs(ry2 - ry1);
    centerX = rx1 + oldXDelta / 2;
    centerY = ry1 + oldYDelta / 2;
    newXDelta = oldXDelta * percent;
    newYDelta = oldYDelta * percent;

    /* center the zoom on the mouse, else zoom about the center of the current view */
    boolean centeringOnMouse = false;

    // Calculate the new minimum and maximum x and y for the plot.
    double rx1New, rx2New, ry1New, ry2New;
    rx1New = rx1;
    rx2New = rx2;
    ry1New = ry1;
    ry2New = ry2;
    if (useMousePosition) {
      // Zoom with respect to the mouse.
      // Calculate the center of the plot based on the location of the mouse.
      int mousePixelX =
          (int) MouseInfo.getPointerInfo().getLocation().getX() - panel.getLocationOnScreen().x;
      int mousePixelY =
          (int) MouseInfo.getPointerInfo().getLocation().getY() - panel.getLocationOnScreen().y;
      Position mousePos = getPosition(mousePixelX, mousePixelY);
      // Mouse centering applies only when the pointer lies strictly inside both the current view
      // and the outer bounds; otherwise the zoom falls back to the view center.
      centeringOnMouse =
          mousePos.x > Math.max(orx1, rx1) && mousePos.x < Math.min(orx2, rx2)
              && mousePos.y > Math.max(ory1, ry1) && mousePos.y < Math.min(ory2, ry2);
      if (centeringOnMouse) {
        boolean onLeft = (mousePos.x - rx1 < rx2 - mousePos.x);
        boolean onTop = (mousePos.y - ry1 < ry2 - mousePos.y);
        if (onLeft) {
          // The edge nearer the mouse moves toward it by the zoom ratio, so the mouse keeps its
          // relative place in the view. With rx1=0, rx2=100, the mouse at 20 and percent 0.5, the
          // new range is 10..60, and 20 stays 20% from the left.
          rx1New = mousePos.x - percent * (mousePos.x - rx1);
          rx2New = rx1New + newXDelta;
        } else {
          rx2New = mousePos.x + percent * (rx2 - mousePos.x);
          rx1New = rx2New - newXDelta;
        }
        if (onTop) {
          ry1New = mousePos.y - percent * (mousePos.y - ry1);
          ry2New = ry1New + newYDelta;
        } else {
          ry2New = mousePos.y + percent * (ry2 - mousePos.y);
          ry1New = ry2New - newYDelta;
        }
      }
    }

    if (!centeringOnMouse) {
      // Zoom with respect to the center of the current zoom.
      rx1New = centerX - newXDelta / 2;
      rx2New = centerX + newXDelta / 2;
      ry1New = centerY - newYDelta / 2;
      ry2New = centerY + newYDelta / 2;
    }
    // If the new range is empty, leave the view unchanged.
    if (ry1New - ry2New == 0 || rx1New - rx2New == 0) return true;
    rx1 = rx1New;
    rx2 = rx2New;
    ry1 = ry1New;
    ry2 = ry2New;

    // Ensure zoom does not go out of max range for the plot.
    if (rstk[0] < rstk[1]) {
      if (rx1 < rstk[0]) {
        rx1 = rstk[0];
        ok = false;
      }
      if (rx2 > rstk[1]) {
        rx2 = rstk[1];
        ok = false;
      }
    } else {
      if (rx1 > rstk[0]) {
        rx1 = rstk[0];
        ok = false;
      }
      if (rx2 < rstk[1]) {
        rx2 = rstk[1];
        ok = false;
      }
    }
    if (rstk[2] < rstk[3]) {
      if (ry1 < rstk[2]) ry1 = rstk[2];
      if (ry2 > rstk[3]) ry2 = rstk[3];
    } else {
      if (ry1 > rstk[2]) ry1 = rstk[2];
      if (ry2 < rstk[3]) ry2 = rstk[3];
    }
    setViewLimits("X1", rx1);
    setViewLimits("X2", rx2);
    setViewLimits("Y1", ry1);
    setViewLimits("Y2", ry2);

    // zoomed tells whether the zoom stayed inside the x limits saved in rstk.
    zoomed = ok;
    setup();
    refresh();
    return ok;
  }

  /**
   * Zoom to the given boundaries, recording the zoom in the history.
   *
   * @param rxy
   *          The boundaries of the zoom [x1, x2, y1, y2].
   *
   * @param mode
   *          The mode of zoom behaviour.
   */
  public boolean zoom(Object rxy, int mode) {
    return zoom(rxy, mode, true);
  }


public boolean zoom(Object rxy, int mode, boolean history)
{
    // Each history level takes 7 slots of rstk, and rstk holds 105 = 15 * 7 values, so only levels
    // 0 through 14 can be saved. At level 15 the zoom is refused.
    if (this.level >= MAXLEV)
        return false;

    double x1 = rx1, x2 = rx2, y1 = ry1, y2 = ry2,
        lon1 = -180.0, lon2 = 180.0,
        lat1 = -90.0, lat2 = 90.0;

    // mode 0 zooms both axes (bit 1 = X, bit 2 = Y)
    if (mode == 0) mode = 3;
    boolean xZoom = (mode & 1) != 0;
    boolean yZoom = (mode & 2) != 0;
    boolean cutOffZoomToVisibleArea = false;

    if      (rxy instanceof DragBox)
    {
        dragboxAdjustment = true;
        DragBox dragbox = (DragBox) rxy;
        cutOffZoomToVisibleArea = true;

        if (view == 13)
        {
            x1 = dragbox.getGeoXMin();
            x2 = dragbox.getGeoXMax();
            y1 = dragbox.getGeoYMin();
            y2 = dragbox.getGeoYMax();

            lon1 = dragbox.getXMin();
            lon2 = dragbox.getXMax();
            lat1 = dragbox.getYMin();
            lat2 = dragbox.getYMax();
        }
        else
        {
            x1 = dragbox.getXMin();
            x2 = dragbox.getXMax();
            y1 = dragbox.getYMin();
            y2 = dragbox.getYMax();
        }
    }
    else if (rxy instanceof Data || rxy instanceof double[])
    {
        x1 = Convert.o2d(rxy,0,rx1);
        x2 = Convert.o2d(rxy,1,rx2);
        y1 = Convert.o2d(rxy,2,ry1);
        y2 = Convert.o2d(rxy,3,ry2);

        if (view == 13)
        {
            lon1 = Convert.o2d(rxy, 4, -180.0);
            lon2 = Convert.o2d(rxy, 5,  180.0);
            // Index 6 holds the upper latitude and index 7 the lower one. This is the reverse of
            // the X and Y pairs.
            lat1 = Convert.o2d(rxy, 7,  -90.0);
            lat2 = Convert.o2d(rxy, 6,   90.0);
        }
    }
    else
    {
        Table tab = Convert.o2t(rxy);
        if (tab != null)
        {
            // The XMIN-style keys take precedence over the X1-style keys. If neither key is
            // present, the current range is kept.
            x1 = tab.getD("XMIN", tab.getD("X1", rx1));
            x2 = tab.getD("XMAX", tab.getD("X2", rx2));
            y1 = tab.getD("YMIN", tab.getD("Y1", ry1));
            y2 = tab.getD("YMAX", tab.getD("Y2", ry2));
        }
    }

    // This is captured before any switch to view 12 below, so the history keeps the view that was
    // in effect before this zoom.
    int oldView = this.view;
    if (this.view == 13 && (this.options & 0x1000) != 0)
    {
        double LIMIT = 15;
        // With LIMIT 15, this gives 162.5 for longitude and 72.5 for latitude.
        double LON_LIMIT = 180 - LIMIT - 2.5; 
        double LAT_LIMIT =  90 - LIMIT - 2.5; 

        // A box at most 15 degrees on each side, with no edge beyond those limits, switches to
        // view 12 and uses the lon/lat box directly. For example, lon 10..20 and lat 40..50
        // qualifies, but lat 70..80 does not.
        if (Math.abs(lon1 - lon2) <= LIMIT && Math.abs(lat1 - lat2) <= LIMIT
                && !(Math.abs(lon1) > LON_LIMIT || Math.abs(lon2) > LON_LIMIT || Math.abs(lat1) > LAT_LIMIT || Math.abs(lat2) > LAT_LIMIT))
        {
            this.setView(12, false);

            x1 = lon1;
            x2 = lon2;
            y1 = lat1;
            y2 = lat2;
        }
    }

    // Only a DragBox sets cutOffZoomToVisibleArea, so typed ranges are never clipped here.
    if (this.isLatLonView() && cutOffZoomToVisibleArea)
    {

        double zoomBoundXMin = Math.max(Math.min(this.rx1, this.rx2), Math.min(this.orx1, this.orx2));
        double zoomBoundXMax = Math.min(Math.max(this.rx1, this.rx2), Math.max(this.orx1, this.orx2));
        double zoomBoundYMin = Math.max(Math.min(this.ry1, this.ry2), Math.min(this.ory1, this.ory2));
        double zoomBoundYMax = Math.min(Math.max(this.ry1, this.ry2), Math.max(this.ory1, this.ory2));

        // A box lying wholly outside the overlap of the current and outer ranges is rejected, and
        // no history is pushed.
        if ((xZoom && (x2 < zoomBoundXMin || x1 > zoomBoundXMax)) || (yZoom && (y2 < zoomBoundYMin || y1 > zoomBoundYMax)))
            return false;

        // Saves the outer X range at the first zoom, so unzoom can restore it when returning to
        // level 0 in view 14.
        if (this.level == 0 && this.view == 14)
        {
            llc_orx1 = orx1;
            llc_orx2 = orx2;
        }

        x1 = Math.max(x1, Math.max(this.rx1, this.orx1));
        x2 = Math.min(x2, Math.min(this.rx2, this.orx2));
        y1 = Math.max(y1, Math.max(this.ry1, this.ory1));
        y2 = Math.min(y2, Math.min(this.ry2, this.ory2));
    }

    if (history)
    {
        lastLevel = level;
        int i = this.level * LEVPARAM;

        // At level 0 after an earlier zoom, slot 0 keeps its saved ranges so the original extent
        // survives. The view is always recorded.
        if (this.level > 0 || !zoomed)
        {
            rstk[i+0] = rx1;
            rstk[i+1] = rx2;
            rstk[i+2] = ry1;
            rstk[i+3] = ry2;
            rstk[i+4] = rz1;
            rstk[i+5] = rz2;
        }

        rstk[i+6] = oldView;
        this.level++;
        lastLevel = this.level;
    }

    if (xZoom)
    {
        // The zoomed range is stored in ascending order whatever order the box gave.
        this.rx1 = Math.min(x1,x2);
        this.rx2 = Math.max(x2,x1) ;
        this.setUserLimits("X1", this.rx1, false);
        this.setUserLimits("X2", this.rx2, false);
    }

    if (yZoom)
    {
        this.ry1 = Math.min(y1,y2);
        this.ry2 = Math.max(y2,y1) ;
        this.setUserLimits("Y1", this.ry1, false);
        this.setUserLimits("Y2", this.ry2, false);
    }

    setup();
    return true;
}

/**
 * In view 11, this moves the X window back inside the outer range and keeps its width. For
 * example, outer -180..180 with rx 100..220 becomes 60..180. A window wider than the outer range
 * is centred instead: a width of 400 over 360 gives -200..200. Y is handled the same way in views
 * 11 and 14.
 */
private void shiftMoreLatLonMap()
{ 

    double xRange       =           rx2  -           rx1;
    double yRange       =           ry2  -           ry1;
    double xOuterRange  = this.orx2  - this.orx1 ;
    double yOuterRange  = this.ory2  - this.ory1 ;

    boolean xRangeNotFull = xRange < xOuterRange;
    boolean yRangeNotFull = yRange < yOuterRange;

    if (this.view == 11)
    {
        if (xRangeNotFull)
        {
            if (rx2 > this.orx2)
            {
                rx1 =  this.orx2 - xRange;
                rx2 =  this.orx2;
            }
            else if (rx1 < this.orx1)
            {
                rx1 =  this.orx1;
                rx2 =  this.orx1 + xRange;
            }
        }
        else
        {
            double margin = (xRange - xOuterRange) / 2;

            rx1 =  this.orx1 - margin;
            rx2 =  this.orx2 + margin;
        }
    }

    if (this.view == 11 || this.view == 14)
    {
        if (yRangeNotFull)
        {
            if (ry2 > this.ory2)
            {
                ry1 =  this.ory2 - yRange;
                ry2 =  this.ory2;
            }
            else if (ry1 < this.ory1)
            {
                ry1 =  this.ory1;
                ry2 =  this.ory1 + yRange;
            }
        }
        else
        {
            double margin = (yRange - yOuterRange) / 2;

            ry1 =  this.ory1 - margin;
            ry2 =  this.ory2 + margin;
        }
    }

}

public boolean unzoom()
{
    return this.unzoom(level-1);
}

public boolean unzoom(int newlevel)
{
    return this.unzoom(newlevel, false);
}

/**
 * Restores the ranges saved at slot newlevel. Nothing happens unless newlevel is below the current
 * level. With doReset set, the saved view is not reapplied.
 */
private boolean unzoom(int newlevel, boolean doReset)
{
    if (this.level > 0 && this.level > newlevel)
    {
        lastLevel = this.level;
        this.level = newlevel;
        int i = this.level * LEVPARAM;
        this.rx1 = rstk[i+0];
        this.rx2 = rstk[i+1];
        this.ry1 = rstk[i+2];
        this.ry2 = rstk[i+3];
        this.rz1 = rstk[i+4];
        this.rz2 = rstk[i+5];

        if (this.view == 14)
        {
            if (this.level <= 0)
            {
                this.rx1 = this.orx1 = llc_orx1;
                this.rx2 = this.orx2 = llc_orx2;
                this.ry1 = this.ory1;
                this.ry2 = this.ory2;
            }

            reset(-1);
        }

        this.viewLimits.clear();
        setup();

        // When setView reports false, refresh is called so the restored ranges are still drawn.
        if (!doReset && setView((int)rstk[i+6], false) == false)
            refresh();

        lastLevel = this.level; 

        return true;
    }

    return false;
}

public void addLayer(String name, Layer layer)
{
    // Names are upper-cased here and in removeLayer, so lookups match regardless of the caller's
    // case.
    layer.setName(name.toUpperCase());
    this.addLayer(layer);
}

public void addLayer(Layer layer) 
{
    layer.setMPlot(this);

    if (layerDrawable == null && layer instanceof LayerDrawable)
        layerDrawable = (LayerDrawable) layer;

    String parentName = layer.getGroup();

    if (parentName != null && parentName.isEmpty() == false)
    {
        // A layer whose group names an existing layer is nested in that drawable and never enters
        // the layers table. An unknown group falls back to top level.
        LayerDrawable parent = (LayerDrawable) this.layers.get(parentName);

        if (parent != null)
        {
            parent.addDrawable(layer);

            if (this.baseLayer == null)
                layer.makeBaseLayer();
        }
        else
        {
            this.addToLayersArray(layer);
        }
    }
    else
    {
        this.addToLayersArray(layer);
    }

    if (zoomKeep == false)
        this.reset(-1);

    // Units are taken only once, from the first layer that is a base layer when it is added.
    if (this.unitsInit == false && layer.isBaseLayer())
    {
        this.setXYZUnits(layer.getXUnits(), layer.getYUnits(), layer.getZUnits(), true);
        unitsInit = true;
    }
}

private void addToLayersArray(Layer lay)
{
    this.layers.put(lay.name, lay);

    if (lay.getClassName().equals("LayerWMS")) wmsLayerCnt++;

    // A layer becomes base only if there is no base yet or it replaces the base of the same name,
    // and only once at least two layers exist.
    if ((this.baseLayer == null || (this.baseLayer != null && this.baseLayer.name.equals(lay.name))) && this.layers.size() >= 2)
        lay.makeBaseLayer();
}

public void removeLayer(String name)
{
    if (name == null) return;
    name = name.toUpperCase();

    // GRID can never be removed.
    if (name.equals("GRID")) return;

    Layer lay = (Layer) this.layers.get(name);

    // Removing the base layer drops archived frames and clears baseLayer. The next qualifying
    // layer added can then become base.
    if (lay != null && lay.isBaseLayer())
    {
        this.nullArchivedFrames();
    }

    if (lay != null)
    {
        if ("LayerWMS".equals(lay.getClassName())) wmsLayerCnt--;
        lay.close();
    }

    if (lay != null && lay.isBaseLayer())
        this.baseLayer = null;

    this.layers.remove(name);

    if (zoomKeep == false)
        this.reset(-1);
}

public void addFeature(String name, Feature feature)
{
    feature.setName(name.toUpperCase());
    this.addFeature(feature);
}

public void addFeature(Feature feature) 
{
    Layer lay = this.getBaseLayer();
    PlotFile pf = null;

    if (lay != null)
        pf = lay.pf;

    // This only warns; the feature is still added.
    if (lay != null && lay.typeClass == 1 && feature.isType(2) && pf != null && this.getOption(O_ALL) && lay.frame < lay.pf.getSize())
    {
        double elems = lay.pf.getSize();
        int frameSize = lay.frame;

        Shell.warning("FrameSize=" + frameSize + " and No. of Elements=" + elems
            + ". When using '/ALL' switch, Data Features on Layer 1D plots do not display if frame size is less than number of elements in file"
            + ". Use '/FS=' to increase frame size greater than "
            + elems + ", if possible.");
    }

    feature.setPlot(this);

    Layer featLayer = feature.getLayer();    

    // Features placed on a LayerDrawable live in that drawable, not in the features table.
    // removeFeature cannot find them there.
    if (featLayer instanceof LayerDrawable)
         ((LayerDrawable) featLayer).addDrawable(feature);
    else features.put(feature.getName().toUpperCase(), feature);

    needRefresh = true;
}

public void addFeatureToGroup(Feature feature)
{
    String groupName = feature.getGroup();

    // A feature without a group is not added to any group.
    if (groupName == null)
    {
        Shell.warning("Feature need group name to added to FeatureGroup " + feature);
    }
    else if (this.featureGroups.get(feature.getGroup()) != null)
    {
        this.featureGroups.addFeatureToGroup(feature, this.featureGroups.get(feature.getGroup()));
    }
    else
    {
        this.featureGroups.addFeatureToGroup(feature, new FeatureGroup(feature));
    }
}

@InternalUseOnly
public void moveFeatureToGroup(String oldGroup, Feature feature)
{
    this.featureGroups.moveFeatureToGroup(oldGroup, feature);
}

@InternalUseOnly
public void moveAllFeatures(String oldGroup, String newGroup)
{
    this.featureGroups.moveAllFeatures(oldGroup, newGroup);
}

@InternalUseOnly
public Map<String, FeatureGroup> getFeatureGroups()
{
    return this.featureGroups;
}

public void addFeature(Table tfeats) 
{
    Table.Iterator ti = tfeats.iterator();
    for (int i = 0; i < ti.size; i++)
    {
        this.addFeature((Feature)ti.values[i]);
    }
}

public void removeFeature(String name)
{
    name = name.toUpperCase();

    Feature feature = (Feature) this.features.get(name);
    if (feature == null) return;

    if (feature.getGroup() != null && !feature.getGroup().isEmpty())
    {
       FeatureGroup fg = this.featureGroups.get(feature.getGroup());
       if (fg != null)
           fg.removeFeature(feature);
    }

    this.features.remove(name);

    this.refresh();
}

public void removeAllFeatures()
{
    this.features.clear();
    this.featureGroups.clear();
    this.refresh();
}

public void loadFeatures(String filename)
{
    FileName fnFilename = new FileName(filename, FileName.FNCase.KeepCase);

    TextFile tf = new TextFile(fnFilename);
    Table t = new Table();
    t.fromTextFile(tf);

    this.loadFeatures(t);
}

public void loadFeatures(Table table)
{
    Table.Iterator ti = table.iterator();
    for (int i = 0; i < ti.size; i++)
    {
        Table ft = Convert.o2t(ti.values[i]);
        Feature f = new Feature(ft);
        this.addFeature(f);
    }
}

public void saveFeatures(String filename)
{
    // ".tbl" is added only when the name contains no dot at all. For example, "out" becomes
    // "out.tbl".
    if (filename.indexOf( '.') < 0)
        filename += ".tbl";

    Table ft = new Table();

    for (int i = 0; i < this.features.size(); i++)
    {
        Feature f = (Feature) features.get(i);
        ft.put(f.getName(), f.toTable());
    }

    FileName fnFilename = new FileName(filename, FileName.FNCase.KeepCase);
    TextFile tf = new TextFile(fnFilename);
    ft.toTextFile(tf);
    Shell.info("Saved FEATURES to: " + tf.getURL());
}

/**
 * images holds one cached image per zoom level. A negative n clears all 16. When unzooming, the
 * images from lastLevel down to level+1 are cleared. Otherwise only images[n] is cleared.
 */
public void reset(int n)
{
    boolean unzooming = this.level < lastLevel;

    boolean imgnulled = false;

    if (n < 0)
    {
        for (int i = 0; i < this.images.length; i++)
            images[i] = null;
    }
    else if (unzooming)
    {
        for (int i = lastLevel; i > this.level; i--)
            images[i] = null;
    }
    else images[n] = null;

    dbimage = null;

    if (unzooming && n >= 0 && images[n] != null)
        imgnulled = true;
}

public void resetForRefresh()
{
    if ((options & 1) == 0)
    {
        // Index 0 is skipped, and layers are reset only when options bit 1 is clear.
        for (int i = 1; i < layers.size(); i++)
            ((Layer) layers.get(i)).reset();
    }
}

/**
 * Flag 1 draws, flag 2 keeps only drawables where inbs is set, and flag 4 keeps only the others;
 * if both are set, flag 4 wins. Flag 8 draws even when filtered out. The return value reports the
 * filter result, not whether drawing happened.
 */
boolean doDraw(Drawable d, int drawmode, int flags)
{
    if (d == null) return false;

    int en = d.getEnable();

    // enable bit 1: drawable is enabled
    if ((en & 1) == 0)
    {
        // A disabled drawable is still marked refreshed during a draw pass, so it is not requested
        // again.
        if ((flags & DO_DRAW) != 0)
            d.clearNeedRefresh();

        return false;
    }

    boolean doit = true;
    boolean inbs = (this.options & 1) != 0 && (en & 4) != 0;

    if ((flags & DO_BS) != 0)
        doit = inbs;

    if ((flags & DO_NBS) != 0)
        doit = !inbs;

    if ((flags & DO_DRAW) != 0 && (doit || (flags & DO_FORCE_DRAW) != 0))
    {
        // Cached line and colour state is cleared so settings do not carry over from the previous
        // drawable.
        lastColor = null;
        lastLine = null;
        if (drawmode == 0)
            d.reset();
        d.draw(drawmode);
    }

    return doit;
}

public void findRange()
{
    // Index 0 counts toward the range only in view 13.
    int istart = 1;
    if (view == 13)
        istart = 0;

    for (int i = istart; i < this.layers.size(); i++)
    {
        Layer layer = (Layer) this.layers.get(i);

        // Flags 0 only test the enable bit. Nothing is drawn.
        if (!doDraw(layer, 0, 0)) continue;

        layer.rescale();

        // The first layer seeds the outer range, and later layers only widen it.
        if (i == istart)
        {
            this.orx1 = layer.x1;
            this.orx2 = layer.x2;
            this.ory1 = layer.y1;
            this.ory2 = layer.y2;
            this.orz1 = layer.z1;
            this.orz2 = layer.z2;
        }
        else
        {
            if (layer.x1 < this.orx1) this.orx1 = layer.x1;
            if (layer.x2 > this.orx2) this.orx2 = layer.x2;
            if (layer.y1 < this.ory1) this.ory1 = layer.y1;
            if (layer.y2 > this.ory2) this.ory2 = layer.y2;
            if (layer.z1 < this.orz1) this.orz1 = layer.z1;
            if (layer.z2 > this.orz2) this.orz2 = layer.z2;
        }

        layer.findFullRange();

        if (i == istart)
        {
            this.frx1 = layer.fx1;
            this.frx2 = layer.fx2;
            this.fry1 = layer.fy1;
            this.fry2 = layer.fy2;
            this.frz1 = layer.fz1;
            this.frz2 = layer.fz2;
        }
        else
        {
            if (layer.fx1 < this.frx1) this.frx1 = layer.fx1;
            if (layer.fx2 > this.frx2) this.frx2 = layer.fx2;
            if (layer.fy1 < this.fry1) this.fry1 = layer.fy1;
            if (layer.fy2 > this.fry2) this.fry2 = layer.fy2;
            if (layer.fz1 < this.frz1) this.frz1 = layer.fz1;
            if (layer.fz2 > this.frz2) this.frz2 = layer.fz2;
        }

        // Option 0x800 replaces the outer range with the full data range.
        if ((this.options & 0x800) != 0)
        {
            this.orx1 = this.frx1;
            this.orx2 = this.frx2;
            this.ory1 = this.fry1;
            this.ory2 = this.fry2;
            this.orz1 = this.frz1;
            this.orz2 = this.frz2;
        }
    }

    if (this.view == 10)
    {
        // View 10 uses a square centred on the origin. For example, ory -3..5 gives -5..5 on both
        // axes.
        double r = Math.max(Math.abs(this.ory1), Math.abs(this.ory2));
        this.orx1 = -r;
        this.orx2 =  r;
        this.ory1 = -r;
        this.ory2 =  r;
    }
}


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
	return (long)((y - lay.ystart) / d + 0.5);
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
	 t *= METERS2NM;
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


	/**
	 * Draws the axis frame, tick marks, tick labels, scroll indicators and unit captions
	 * selected by the bits set in axis.
	 */
	private int drawAxis(Graphics g, int axis) {
		// A null context or a clear bit 0x1 draws nothing.
		if (g == null) return 0;
		if ((axis & 0x1) == 0) return 0;

		int texp, tic, ix1l, ix2r, lastLeft, lastRight, tsl, x1, x2;
		double dtic, rtic, tic1, rx;
		String tmpstr, prefix;
		int tlast, iy1t, iy2b, lastTop, lastBtm, y1, y2;
		double ticDeltaY;
		boolean xUseDateString, yUseDateString;
		int labelOffset = 5;
		boolean isTopmostLabel, isBtmmostLabel;
		boolean isOpposite, isLeftmostLabel, isRightmostLabel;
		String xDateTxt = "", yDateTxt = "";
		boolean isNextToTopLabel, isNextToBtmLabel, threeCharFromLastLabel;
		float newSize;
		Font	curFont, f;
		int ip, tl;
		String tmpstrp;

		// The frame sits outside the data area, 4 pixels on the left and top and 2 on the right
		// and bottom.
		ix1l = ix1 - 4; ix2r = ix2 + 2; iy1t = iy1 - 4; iy2b = iy2 + 2;
		boolean rvi = (mode == 6) ? true : false;
		int xUnits = rvi ? getYUnits() : xvy ? getYUnits() : getXUnits();
		int yUnits = rvi ? getYUnits() : xvy ? getXUnits() : getYUnits();

		// Draw axis
		Graphics _g = g;
		Color gridc = new Color(0x505050);
		_g.setColor(theme.cfg);
		if ((axis & 0x10) != 0) _g.drawLine(ix1l, iy1t, ix1l, iy2b);
		if ((axis & 0x100) != 0) _g.drawLine(ix2r, iy1t, ix2r, iy2b);

		if ((axis & 0x1000) != 0) _g.drawLine(ix1l, iy1t, ix2r, iy1t);
		if ((axis & 0x10000) != 0) _g.drawLine(ix1l, iy2b, ix2r, iy2b);

		// View 0 draws only the frame.
		if (view == 0) return (0);

		// Draw ticks and things on x-axis
		if ((axis & H_TICS) != 0) {
			if (xvy) {
				dtic = getTicDelta(ry1, ry2, ndy);
				tic1 = getTicStart(ry1, ry2, dtic);
				texp = getTicExp(ry1, ry2);
				rx = ry2;
				isOpposite = (myy < 0);
			} else {
				dtic = getTicDelta(rx1, rx2, ndx);
				// The start is found in offset coordinates and shifted back, so ticks fall on
				// round values of rx + xOff.
				tic1 = getTicStart(rx1 + xOff, rx2 + xOff, dtic) - xOff;
				texp = getTicExp(rx1 + xOff, rx2 + xOff);
				rx = rx2;
				isOpposite = (mxx < 0);
			}
			xUseDateString = useDateString(xUnits, tic1);

			// Draw tic marks on x-axis
			lastLeft = ix1l;
			lastRight = ix2r;
			int myexp;
			double tmul;
			// With readout bit 0x8000000, values are scaled to the tick exponent and "E" plus
			// (texp - xMult) is shown once. Otherwise they are scaled by 10^-xMult and no exponent
			// is shown.
			if ((readout & 0x8000000) == 0x8000000) {
				myexp = texp - xMult; tmul = Math.pow(10, -texp);
			} else {
				myexp = 0; tmul = Math.pow(10, -xMult);
			}
			// The label pattern gains one fraction digit per decade below 1, and one for a 2.5
			// step. A step of 0.05 gives "#0.##"; 2.5 gives "#0.#".
			double dtmp = tmul * dtic;
			if (dtmp < 1 || Math.abs(dtmp-2.5)<0.1) {
				tmpstr = "#0.";
			} else {
				tmpstr = "#0";
			}
			while (dtmp < 1 || Math.abs(dtmp-2.5)<0.1) {
				tmpstr += "#"; dtmp *= 10;
			}
			DecimalFormat hticnf = new DecimalFormat(tmpstr);
			// A zero step, or one too small to change tic1 in double precision, would make the
			// tick loop never end.
			if ((dtic != 0) && (tic1+dtic != tic1)) {
				boolean isLatLonContinuousView = view == 14;
				for (rtic = tic1; rtic <= rx; rtic += dtic) {
					tic = xvy ? getiy(rtic) : getix(rtic);
					// Draw little tick marks here
					if ((axis & 0x2000) != 0) _g.drawLine(tic, iy1t, tic, iy1t - 3); // Top
					if ((axis & 0x20000) != 0) _g.drawLine(tic, iy2b, tic, iy2b + 3); // Bottom

					// Do grids in the background
					if ((axis & 0x2) != 0) {
						_g.setColor(gridc);
						_g.drawLine(tic, iy1, tic, iy2);
						_g.setColor(theme.cfg);
					}

					// Figure out the number's width.
					if ((axis & 0x44000) != 0) {
						if (xUseDateString) {
							tmpstr = formNumber(rtic + xOff, 0, -4);
						} else if (isLatLonContinuousView) {
							double displayTic = rtic * tmul;
							tmpstr = hticnf.format(displayTic);
							// In view 14, ticks past 180 show the wrapped value with the original
							// in parentheses when orx2 exceeds 180. For example, 200 gives
							// "-160(200)".
							if ((orx2 > LONGITUDE_DEFAULT_MAX) && (displayTic > LONGITUDE_DEFAULT_MAX)) {
								displayTic = displayTic - LONGITUDE_RANGE;
								tmpstr = hticnf.format(displayTic) + "(" + tmpstr + ")";
							}
						} else {
							tmpstr = hticnf.format((rtic + xOff) * tmul);
						}
						// Width assumes every character is tw pixels wide.
						tsl = tw * tmpstr.length();
						x1 = tic - tsl / 2;

						// A label overlapping the previous one is skipped unless it is the end
						// label, which is clamped to the edge. With a negative scale the axis is
						// reversed, so the ends swap.
						if (x1 < lastLeft) {
							isLeftmostLabel = !isOpposite ? rtic <= tic1 : rtic + dtic > rx;
							if (!isLeftmostLabel) continue;
							x1 = lastLeft;
						}
						if (x1 + tsl > lastRight) {
							isRightmostLabel = !isOpposite ? rtic + dtic > rx : rtic <= tic1;
							if (!isRightmostLabel) continue;
							// The end label drops its parenthesized part so it fits against the
							// edge.
							if (isLatLonContinuousView) {
								int startExtendedPortion = tmpstr.indexOf('(');
								if (startExtendedPortion >= 0) {
									tmpstr = tmpstr.substring(0, startExtendedPortion);
									tsl = tw * tmpstr.length();
								}
							}
							x1 = lastRight - tsl;
							// This leaves four characters of room for the exponent on a reversed
							// axis.
							if (isOpposite && myexp != 0) {
								x1 = x1 - tw * 4;
							}
						}
						if (isOpposite){
							lastRight = x1 - tw / 2;
						} else {
							lastLeft = x1 + tw / 2 + tsl;
						}

						if ((axis & 0x4000) != 0) {
							_g.drawString(tmpstr, x1, iy1t - labelOffset);
						}
						if ((axis & 0x40000) != 0) {
							_g.drawString(tmpstr, x1, iy2b + ta + labelOffset);
						}
						// Only the first tick gets the exponent or date suffix.
						if (rtic != tic1) continue;

						x2 = x1 + tsl + tw;
						prefix = "";
						if (xUseDateString) {
							if (rtic > 86400)
								xDateTxt = " [" + formNumber(rtic, 0, -5) + "]";
							else
								xDateTxt = "";
						} else if (myexp != 0) {
							prefix = "E" + myexp;
							if (!isOpposite)
								lastLeft = lastLeft + tw * 3;
						}
						if ((axis & 0x4000) != 0) {
							_g.drawString(prefix, x2, iy1t - labelOffset);
						}
						if ((axis & 0x40000) != 0) {
							_g.drawString(prefix, x2, iy2b + ta + labelOffset);
						}
					}
				}
			}
		}

		// Draw ticks and things on y-axis
		if ((axis & V_TICS) != 0) {
			if (xvy) {
				dtic = getTicDelta(rx1, rx2, ndx);
				tic1 = getTicStart(rx1, rx2, dtic);
				texp = getTicExp(rx1, rx2);
				rx = rx2;
				isOpposite = (mxx < 0);
				// This is the pixel gap between adjacent ticks. It decides whether labels next to
				// the ends fit.
				ticDeltaY = Math.abs(getix(tic1) - getix(tic1 + dtic));
			} else {
				dtic = getTicDelta(ry1, ry2, ndy);
				tic1 = getTicStart(ry1, ry2, dtic);
				texp = getTicExp(ry1, ry2);
				rx = ry2;
				isOpposite = (myy < 0);
				ticDeltaY = Math.abs(getiy(tic1) - getiy(tic1 + dtic));
			}
			// Draw tic marks on y-axis
			yUseDateString = useDateString(yUnits, tic1);
			lastTop = iy1t;
			lastBtm = iy2b;
			// Starting far away means the first label is never suppressed as too close.
			tlast = 10000;
			int myexp;
			double tmul;
			if ((readout & 0x8000000) == 0x8000000) {
				myexp = texp - yMult; tmul = Math.pow(10, -texp);
			} else {
				myexp = 0; tmul = Math.pow(10, -yMult);
			}
			double dtmp = tmul * dtic;
			if (dtmp < 1 || Math.abs(dtmp-2.5)<0.1) {
				tmpstr = "#0.";
			} else {
				tmpstr = "#0";
			}
			while (dtmp < 1 || Math.abs(dtmp-2.5)<0.1) {
				tmpstr += "#"; dtmp *= 10;
			}
			DecimalFormat vticnf = new DecimalFormat(tmpstr);
			if ((dtic != 0) && (tic1+dtic != tic1)) {
				for (rtic = tic1; rtic <= rx; rtic += dtic) {
					tic = xvy ? getix(rtic) : getiy(rtic);
					// Draw little tick marks here
					if ((axis & 0x20) != 0) _g.drawLine(ix1l, tic, ix1l - 3, tic);	// Left
					if ((axis & 0x200) != 0) _g.drawLine(ix2r, tic, ix2r + 3, tic);	// Right

					// Do grids in the background
					if ((axis & 0x2) != 0) {
						_g.setColor(gridc);
						_g.drawLine(ix1, tic, ix2, tic);
						_g.setColor(theme.cfg);
					}

					// Figure out the number's width.
					if ((axis & 0x440) != 0) {
						isTopmostLabel = isOpposite ? rtic + dtic >= rx : rtic <= tic1;
						isBtmmostLabel = isOpposite ? rtic <= tic1 : rtic + dtic >= rx;
						if (yUseDateString) {
							tmpstr = formNumber(rtic, 0, -4);
							tsl = tw * tmpstr.length();
							y1 = tic - tsl / 2;
							if (rtic > 86400)
								yDateTxt = " [" + formNumber(rtic, 0, -5) + "]";
							else
								yDateTxt = "";
							// Date labels are drawn only if they fit wholly in the remaining
							// space; they are never clamped.
							if (y1 >= lastTop && y1 + tsl <= lastBtm) {
								if (isOpposite)
									lastBtm = y1 - tw / 2;
								else
									lastTop = y1 + tw / 2 + tsl;
								if ((axis & 0x40) != 0) drawVerticalText(_g, tmpstr, ix1l - 4 * tw, y1);
								if ((axis & 0x400) != 0) drawVerticalText(_g, tmpstr, ix2r + 3 + tw, y1);
							}
						} else {
							// Labels within three text heights of the last drawn one are skipped
							// unless at an end.
							threeCharFromLastLabel = Math.abs(tic - tlast) < ta * 3;
							y2 = y1 = tic - 2;
							tmpstr = vticnf.format(rtic * tmul);
							// This trims a run of zero decimals, so "12.000000" becomes "12".
							ip = tmpstr.indexOf(".000000");
							if (ip > 0) tmpstr = tmpstr.substring(0, ip);
							if ((axis & 0x2000000) != 0) {
								if (myexp != 0) {
									// A zero label gets no exponent.
									if (Double.parseDouble(tmpstr) != 0)
										tmpstr = tmpstr + "E" + myexp;
								}
								tsl = tw * tmpstr.length();
								y1 = tic - tsl / 2;
								// End labels are clamped into the remaining space; other
								// overflowing labels are skipped.
								if (y1 < lastTop) {
									if (isTopmostLabel && lastTop + tsl < lastBtm)
										y1 = lastTop;
									else
										continue;
								} else if (y1 + tsl > lastBtm) {
									if (isBtmmostLabel && lastBtm - tsl > lastTop)
										y1 = lastBtm - tsl;
									else
										continue;
								}
								if (isOpposite) {
									lastBtm = y1 - tw / 2;
								} else {
									lastTop = y1 + tw / 2 + tsl;
								}
								if ((axis & 0x40) != 0) drawVerticalText(_g, tmpstr, ix1l - 3 * tw, y1);
								if ((axis & 0x400) != 0) drawVerticalText(_g, tmpstr, ix2r + 3 + tw, y1);
							} else if (!threeCharFromLastLabel || (isTopmostLabel || isBtmmostLabel)) {
								isNextToTopLabel = isOpposite ? rtic + 2 * dtic >= rx && !isTopmostLabel
																: rtic - dtic <= tic1 && !isTopmostLabel;
								isNextToBtmLabel = isOpposite ? rtic - dtic <= tic1 && !isBtmmostLabel
																: rtic + 2 * dtic >= rx && !isBtmmostLabel;

								if (ticDeltaY >= ta * 3 || !(isNextToTopLabel || isNextToBtmLabel)) {
									tl = tmpstr.length();
									if (rtic == tic1 && tl > 4 && (axis & 0x4000000) != 0)
										return drawAxis(g, axis | 0x2000000);
									int y1withOffsetForXAxisTick = (axis & H_TICS) == 0 ? 0 : 3;
									if ((axis & 0x4000) == 0 && y1 - ta < (lastTop + 3)) {
										y2 = y1 = lastTop - y1withOffsetForXAxisTick + ta;
									}
									// Long labels with a decimal point are split over rows.
									// "12.345678" gives "12" on the tick, ".345" below it and
									// "678" below that, each fraction row padded with zeros.
									if (tl > 4 && (ip = tmpstr.indexOf('.')) > 0) {
										y2 = tic + ta;
										tmpstrp = tmpstr.substring(ip, Math.min(ip+4, tl));
										while (tmpstrp.length() < 4) tmpstrp += '0';
										if ((axis & 0x40) != 0) _g.drawString(tmpstrp, ix1l - 4 * tw - 2, y2);
										if ((axis & 0x400) != 0) _g.drawString(tmpstrp, ix2r + 3, y2);
										if (tl > ip + 4) {
											y2 = tic + ta + ta;
											tmpstrp = tmpstr.substring(ip + 4, Math.min(ip + 7, tl));
											while (tmpstrp.length() < 3) tmpstrp += '0';
											if ((axis & 0x40) != 0) _g.drawString(tmpstrp, ix1l - 3 * tw - 2, y2);
											if ((axis & 0x400) != 0) _g.drawString(tmpstrp, ix2r + tw + 3, y2);
											tmpstr = tmpstr.substring(0, ip + 4);
										}
										tmpstr = tmpstr.substring(0, ip);
										tl = tmpstr.length();
									}
									// A label still longer than 4 characters is drawn 2 points
									// smaller. The font is restored so later text is unaffected.
									if (tl > 4) {
										curFont = _g.getFont();
										newSize = curFont.getSize() - 2;
										f = curFont.deriveFont(newSize);
										_g.setFont(f);
										if ((axis & 0x40) != 0) _g.drawString(tmpstr, ix1l - 4 * tw - 2, y1);
										if ((axis & 0x400) != 0) _g.drawString(tmpstr, ix2r + 2, y1);
										_g.setFont(curFont);
									} else if (tl < 4) {
										if ((axis & 0x40) != 0) _g.drawString(tmpstr, ix1l - 3 * tw - 2, y1);
										if ((axis & 0x400) != 0) _g.drawString(tmpstr, ix2r + tw + 3, y1);
									} else {
										if ((axis & 0x40) != 0) _g.drawString(tmpstr, ix1l - 4 * tw - 2, y1);
										if ((axis & 0x400) != 0) _g.drawString(tmpstr, ix2r + 3, y1);
									}
									// The exponent goes under the last label, below any fraction
									// rows.
									if (rtic + dtic > rx) {
										prefix = "";
										if (myexp != 0) prefix = "E" + myexp;
										if ((axis & 0x40) != 0) _g.drawString(prefix, ix1l - 4 * tw, y2 + th);
										if ((axis & 0x400) != 0) _g.drawString(prefix, ix2r + 3 + tw, y2 + th);
									}
									// Only drawn labels update the spacing reference.
									tlast = tic;
								}
							}
						}
					}
				}
			}
		}

		// Draw scroll indicators
		isyx = isxy = -100;
		if (((scroll & 1) > 0) && ((axis & 0x4) != 0)) {
			if ((axis & 0x40000) != 0) {
				isxy = iy2b;
			} else if ((axis & 0x4000) != 0) {
				isxy = iy1t;
			} else if ((axis & 0x10000) != 0) {
				isxy = iy2b;
			} else if ((axis & 0x1000) != 0) {
				isxy = iy1t;
			}
			// The thumb is clamped to the plot range.
			x1 = Math.max(ix1, isx - isxd);
			x2 = Math.min(ix2, isx + isxd);
			if (isxy > 0) {
				isLowHScroll = x2 <= ix1;
				isHighHScroll = x1 >= ix2;
				// The thumb is at least 8 pixels. When it is past the high end, it is drawn ending
				// at x2.
				_g.drawRect((isHighHScroll ? x2 - 7 : x1 - 1), isxy - 2, Math.max(x2-x1, 8), 4);
				_g.setColor(theme.cwfh);
				_g.drawLine(Math.min(x1, x2-2), isxy, Math.min(x2-2, x1+2), isxy);
				_g.setColor(theme.cfg);
			}
		}

		if (((scroll & 2) > 0) && ((axis & 0x8) != 0)) {
			if ((axis & 0x400) != 0) {
				isyx = ix2r;
			} else if ((axis & 0x40) != 0) {
				isyx = ix1l;
			} else if ((axis & 0x100) != 0) {
				isyx = ix2r;
			} else if ((axis & 0x10) != 0) {
				isyx = ix1l;
			}
			y1 = Math.max(iy1, isy - isyd);
			y2 = Math.min(iy2, isy + isyd);
			if (isyx > 0) {
				isLowVScroll = y2 <= iy1;
				isHighVScroll = y1 >= iy2;
				_g.drawRect(isyx - 2, (isHighVScroll ? y2 - 7 : y1 - 1), 4, Math.max(y2-y1, 8));
				_g.setColor(theme.cwfh);
				_g.drawLine(isyx, Math.min(y1, y2-2), isyx, Math.min(y2-2, y1+2));
				_g.setColor(theme.cfg);
			}
		}

		// Tickless drawing of strings.
		if (((axis & 0x88880) != 0) && is2D) {
			String xu, yu;
			// With xvy, the custom labels swap axes along with the data.
			if (xvy) {
				if (customXAxisLabel != null) {
					yu = customXAxisLabel;
				} else {
					yu = DataFile.getUnitsName(getXUnits(), xnf.getCmult());
				}
				if (customYAxisLabel != null) xu = customYAxisLabel;
					else xu = DataFile.getUnitsName(getYUnits(), ynf.getCmult());
			} else {
				if (customXAxisLabel != null) {
					xu = customXAxisLabel;
				} else {
					xu = DataFile.getUnitsName(getXUnits(), xnf.getCmult());
				}
				if (customYAxisLabel != null) yu = customYAxisLabel;
					else yu = DataFile.getUnitsName(getYUnits(), ynf.getCmult());
			}
			int top = iy1t - 4;
			int bottom = iy2b + 4 + 10;
			int left = ix1l - 6 - 10;
			int right = ix2r + 4;
			if ((axis & 0x4000) != 0) top -= 12;
			if ((axis & 0x40000) != 0) bottom += 12;
			if ((axis & 0x40) != 0) left -= tw * 4;
			if ((axis & 0x400) != 0) right += tw * 4;

			int offset;
			// A caption is skipped when its units are 0 or 30 and no custom label replaces it.
			boolean skipXu = (xUnits == 0 || xUnits == 30) &&
					((xvy && (customYAxisLabel == null)) || (!xvy && (customXAxisLabel == null)));
			boolean skipYu = (yUnits == 0 || yUnits == 30) &&
					((xvy && (customXAxisLabel == null)) || (!xvy && (customYAxisLabel == null)));
			if (!skipXu) {
				xu = xu + xDateTxt;
				// Centering assumes 6 pixels per character.
				offset = (ix2r - ix1l - xu.length() * CHAR_WIDTH) / 2;
				if ((axis & 0x8000) != 0) _g.drawString(xu, ix1 + offset, top);	// Top
				if ((axis & 0x80000) != 0) _g.drawString(xu, ix1l + offset, bottom);  // Bottom
			}
			if (!skipYu) {
				yu = yu + yDateTxt;
				// For a 200-pixel height and 10 characters, offset is -70, so the text starts at
				// iy1t + 70.
				offset = (iy1t - iy2b + yu.length() * CHAR_WIDTH) / 2;
				if ((axis & 0x80) != 0) drawVerticalText(_g, yu, left, iy1t - offset);	// Left
				if ((axis & 0x800) != 0) drawVerticalText(_g, yu, right, iy1t - offset);  // Right
			}
		}

		return (0);
	}


	/**
	 * Draws the string bottom-up in a font rotated -90 degrees, one char per call, stepping a
	 * fixed 6 px whatever the font size. The caller's font is restored before returning.
	 */
	private static void drawVerticalText(Graphics g, String str, int x, int y) {
		Graphics2D g2d = (Graphics2D) g;
		AffineTransform transform = AffineTransform.getRotateInstance(VERT_ROTATION);
		Font oldFont = g2d.getFont();
		Font newFont = oldFont.deriveFont(transform);
		g2d.setFont(newFont);
		int offset = y + str.length() * CHAR_WIDTH;
		for (int i = 0; i < str.length(); i++) {
			g2d.drawChars(str.toCharArray(), i, 1, x + 10, offset);
			offset -= CHAR_WIDTH;
		}
		g2d.setFont(oldFont);
	}

	/**
	 * Calculates the tick label exponent for a tick delta.
	 *
	 * @param dmin
	 *            Min data value
	 * @param dmax
	 *            Max data value
	 * @return tick label exponent
	 */
	public int getTicExp(double dmin, double dmax) {
		double absmax = Math.max(Math.abs(dmin), Math.abs(dmax));
		if (absmax == 0.0) {
			return 0;
		}
		// 0.1447648 is 1/(3·ln 10), so this is log10(absmax/2)/3, giving the power-of-1000 group.
		// Casting truncates toward zero, so values below 1 need the extra step down. Example:
		// absmax=5000 gives 1.13, so 1 and exponent 3; absmax=0.005 gives -0.87, so 0, then -1 and
		// exponent -3.
		int kengr = (int) (0.1447648 * Math.log(absmax / 2.0));
		if (absmax < 1.0) {
			kengr--;
		}
		return kengr * 3;
	}

	/**
	 * Compute tick interval step delta.
	 *
	 * @param dmin
	 *            Minimum y value
	 * @param dmax
	 *            Maximum y value
	 * @param ndiv
	 *            Number of y tick marks
	 * @return Tick step delta
	 */
	public double getTicDelta(double dmin, double dmax, int ndiv) {
		// 1/ln 10, which turns Math.log into log10.
		final double LN2LOG10 = 0.43429448190325;
		double dran;
		double df, sig;
		double nsig;
		double ddf;
		double dtic;

		if (dmax == dmin) {
			dtic = 1.0;
		} else {
			/* Compute range */
			dran = Math.abs(dmax - dmin);
			/* Compute nearest tick */
			df = dran / (double) ndiv;
			// Keeps log() away from zero and underflow; any step this small is treated as 1e-36.
			if (df < 1.0E-36) {
				sig = -36.0;
			} else {
				sig = LN2LOG10 * Math.log(df);
			}
			nsig = Math.floor(sig);
			sig = Math.pow(10.0, nsig);
			// ddf lies in [1,10) and picks a 1, 2, 2.5, 5 or 10 multiple of the power of ten.
			// Example: range 100, ndiv 7 gives df=14.29, sig=10, ddf=1.43, step 10. ndiv must be
			// positive.
			ddf = df / sig;
			if (sig == 0.0) {
				dtic = 1.0;
			} else if (ddf < 1.75) {
				dtic = sig;
			} else if (ddf < 2.25) {
				dtic = 2.0 * sig;
			} else if (ddf < 3.5) {
				dtic = 2.5 * sig;
			} else if (ddf < 7.0) {
				dtic = 5.0 * sig;
			} else {
				dtic = 10.0 * sig;
			}
		}
		return dtic;
	}

	/**
	 * Compute tick interval start position.
	 *
	 * @param dmin
	 *            Minimum y value
	 * @param dmax
	 *            Maximum y value
	 * @param dtic
	 *            y-interval step delta
	 * @return The location of first y tick
	 */
	public double getTicStart(double dmin, double dmax, double dtic) {
		// The padding makes the floor act as a ceiling when dmax > dmin and as a floor otherwise,
		// with a 0.005-tick tolerance. Example, rising with dtic=1: dmin=2.3 gives floor(3.295)=3;
		// dmin=-2.3 gives floor(-2.305)+1=-2. Falling with dmin=2.3 gives floor(2.305)=2.
		double dpad, dtic1;

		/* cover range */
		if (dmax > dmin) {
			if (dmin >= 0.0) {
				dpad = 0.995;
			} else {
				dpad = -0.005;
			}
		} else if (dmin >= 0.0) {
			dpad = 0.005;
		} else {
			dpad = -0.995;
		}
		dtic = Math.abs(dtic);
		dtic1 = dtic * Math.floor(dmin / dtic + dpad);
		// Negative pads sit one tick low, so add one tick back.
		if (dmin < 0.0) {
			dtic1 += dtic;
		}
		return (dtic1);
	}

	/**
	 * Set the contrast mode
	 *
	 * @param mode
	 *            Contrast mode, 1 enable, 0 disable, -1 toggle
	 */
	public void setContrast(int mode) {
		// Contrast is bit 8 of options. Other mode values change nothing, and refresh runs only
		// when the bit actually flips.
		int oldoptions = options;
		if (mode == 0) {
			options &= ~8;
		}
		if (mode == 1) {
			options |= 8;
		}
		if (mode == -1) {
			options ^= 8;
		}
		if (options != oldoptions) {
			refresh();
		}
	}

	/**
	 * Convert data x to screen coordinate.
	 *
	 * @param x
	 *            Data x-coordinate.
	 * @return Screen x-coordinate.
	 */
	public int getix(double x) {
		return (int) (x * mxx + mxb);
	}

	/**
	 * Convert data y to screen coordinate.
	 *
	 * @param y
	 *            Data y-coordinate.
	 * @return Screen y-coordinate.
	 */
	public int getiy(double y) {
		// View 12 maps y nonlinearly through viewMerc; every other view, and getix always, use the
		// linear mx/b form.
		if (view == 12) {
			return viewMerc.ry2iy(y);
		} else {
			return (int) (y * myy + myb);
		}
	}

	/**
	 * Draw circle. The center and the radius of a circle are given in arc
	 * degrees.
	 *
	 * @param lon
	 *            Point longitude in arc degrees
	 * @param lat
	 *            Point latitude in arc degrees
	 * @param radius
	 *            Radius of circle in arc degrees
	 * @param div
	 *            Number of divisions
	 * @param line
	 *            Line parameters
	 */
	public void drawCircleLonLat(double lon, double lat, double radius, int div, Line line) {
		drawCircleLonLat(lon, lat, radius, div, line, gc);
	}

	public void drawCircleLonLat(double lon, double lat, double radius, int div, Line line, Graphics gc) {
		// div must be positive; -1 selects 90. The buffer holds div+1 lon/lat pairs so the outline
		// can be closed.
		if (div == -1) {
			div = 90;
		}
		int len = (div + 1) * 2;
		double[] buf = new double[len];
		double ang = 0.0;
		// At a pole the circle is a line of constant latitude, and the bearing formula below does
		// not apply.
		if (lat >= 90.0 || lat <= -90.0) {
			double deg = 360.0 / div;
			for (int i = 0; i < buf.length && !cancel;) {
				buf[i + 0] = ang;
				buf[i + 1] = (lat == 90.0) ? 90.0 - radius : -90.0 + radius;
				i += 2;
				ang += deg;
			}
		} else {
			// 2π/div is the bearing step. Each point is the spherical destination at angular
			// distance radius on bearing ang from the centre.
			double w = TWOPI / (double) div;
			double latRad = Math.toRadians(lat);
			double sinLat = Math.sin(latRad);
			double cosLat = Math.cos(latRad);
			double d = Math.toRadians(radius);
			double cosD = Math.cos(d);
			double sinD = Math.sin(d);
			for (int i = 0; i < len && !cancel;) {
				double yRad = Math.asin(sinLat * cosD + cosLat * sinD * Math.cos(ang));
				double xRad = Math.atan2(Math.sin(ang) * sinD * cosLat, cosD - sinLat * Math.sin(yRad));
				buf[i + 0] = Math.toDegrees(xRad) + lon;
				buf[i + 1] = Math.toDegrees(yRad);
				i += 2;
				ang += w;
			}
		}
		// Overwrite the last point with the first so the outline closes exactly, free of rounding
		// in ang.
		buf[len - 2] = buf[0];
		buf[len - 1] = buf[1];
		drawLine(buf, 0, 2, buf.length / 2, line, 18, gc, true);
	}

	/**
	 * Draw series of lines given in longitude/latitude coordinates.
	 *
	 * @param buf
	 *            Input data buffer
	 * @param off
	 *            Input offset
	 * @param dim
	 *            Input dimension
	 * @param npts
	 *            Number of locations
	 * @param line
	 *            Line parameters
	 */
	public void drawLineLonLat(double[] buf, int off, int dim, int npts, Line line) {
		drawLine(buf, off, dim, npts, line, 18);
	}

	/**
	 * Plots series of 2D data on the screen.
	 *
	 * @param buf
	 *            Input data buffer
	 * @param off
	 *            Input offset
	 * @param dim
	 *            Input dimension
	 * @param npts
	 *            Number of locations
	 * @param line
	 *            Line parameters
	 * @param xstart
	 *            Start X value
	 * @param xdelta
	 *            Delta between input X-values
	 * @return End offset
	 */
	public int drawLine(float[] buf, int off, int dim, int npts, Line line, double xstart, double xdelta) {

		int n, d;

		// Each pass converts as many points as pix holds. The loop moves on by pix.off points, so
		// rwc2pix must consume at least one.
		while (npts > 0 && buf != null) {
			n = viewer.rwc2pix(buf, off, dim, npts, pix, xstart, xdelta);
			int pt1 = (xvy ? pix.x[Math.max(0, n - 1)] : pix.x[0]);
			int pt2 = (xvy ? pix.x[0] : pix.x[Math.max(0, n - 1)]);
			// d is the chunk's pixel span, kept at least 1 to avoid dividing by zero.
			d = Math.max(1, Math.abs(pt2 - pt1));

			// A negated count tells drawPixels that the chunk is dense. Example: 4000 points over
			// 20 px is 200 per pixel, above maxcmp 128.
			if (n > 256 && n / d > maxcmp) {
				n = -n;
			}
			if (xvy) {
				drawPixels(pix.y, pix.x, n, line);
			} else {
				drawPixels(pix.x, pix.y, n, line);
			}
			npts -= pix.off;
			off += dim * pix.off;
		}
		return off;
	}

	/**
	 * Plots series of 2D data on the screen.
	 *
	 * @param buf
	 *            Input data buffer
	 * @param off
	 *            Input offset
	 * @param dim
	 *            Input dimension
	 * @param npts
	 *            Number of locations
	 * @param line
	 *            Line parameters
	 * @param xstart
	 *            Start X value
	 * @param xdelta
	 *            Delta between input X-values
	 * @return End offset
	 */
	public int drawLine(double[] buf, int off, int dim, int npts, Line line, double xstart, double xdelta) {

		int n, d;

		while (npts > 0 && buf != null) {
			n = viewer.rwc2pix(buf, off, dim, npts, pix, xstart, xdelta);
			int pt1 = (xvy ? pix.x[Math.max(0, n - 1)] : pix.x[0]);
			int pt2 = (xvy ? pix.x[0] : pix.x[Math.max(0, n - 1)]);
			d = Math.max(1, Math.abs(pt2 - pt1));

			if (n > 256 && n / d > maxcmp) {
				n = -n;
			}
			if (xvy) {
				drawPixels(pix.y, pix.x, n, line);
			} else {
				drawPixels(pix.x, pix.y, n, line);
			}
			npts -= pix.off;
			off += dim * pix.off;
		}
		return off;
	}

	/**
	 * Sets the maximum compression
	 *
	 * @param value
	 *            Max compression
	 */
	public void setMaxCompression(int value) {
		maxcmp = value;
	}

	/**
	 * Plots series of 2D data on the screen.
	 *
	 * @param buf
	 *            Input data buffer
	 * @param off
	 *            Input offset
	 * @param dim
	 *            Input dimension
	 * @param npts
	 *            Number of locations
	 * @param line
	 *            Line parameters
	 * @return End offset
	 */
	public int drawLine(float[] buf, int off, int dim, int npts, Line line) {
		return drawLine(buf, off, dim, npts, line, 0);
	}

	/**
	 * Plots series of 2D data on the screen.
	 *
	 * @param buf
	 *            Input data buffer
	 * @param off
	 *            Input offset
	 * @param dim
	 *            Input dimension
	 * @param npts
	 *            Number of locations
	 * @param line
	 *            Line parameters
	 * @return End offset
	 */
	public int drawLine(double[] buf, int off, int dim, int npts, Line line) {
		return drawLine(buf, off, dim, npts, line, 16);
	}

	int drawLine(double[] buf, int off, int dim, int npts, Line line, boolean highZoomFix) {
		return drawLine(buf, off, dim, npts, line, 16, highZoomFix);
	}

	/**
	 * Plots series of 2D data on the screen.
	 *
	 * @param buf
	 *            Input buffer
	 * @param off
	 *            Input offset
	 * @param dim
	 *            Input dimension
	 * @param npts
	 *            Number of locations
	 * @param line
	 *            Line parameters
	 * @param pixFlags
	 *            Pixel conversion flags
	 * @return End offset
	 */
	private int drawLine(float[] buf, int off, int dim, int npts, Line line, int pixFlags) {

		int n;
		pix.flags = pixFlags;

		while (npts > 0 && buf != null) {
			n = viewer.rwc2pix(buf, off, dim, npts, pix);
			if (xvy) {
				drawPixels(pix.y, pix.x, n, line);
			} else {
				drawPixels(pix.x, pix.y, n, line);
			}
			npts -= pix.off;
			off += dim * pix.off;
			// When rwc2pix keeps a saved run in sx/sy, it is drawn as a 2-point segment after the
			// main run.
			if (pix.save) {
				if (xvy) {
					drawPixels(pix.sy, pix.sx, 2, line);
				} else {
					drawPixels(pix.sx, pix.sy, 2, line);
				}
				pix.save = false;
			}
		}
		// Cleared so later calls that set no flags start at 0.
		pix.flags = 0;

		return off;
	}

	int drawLineContour(double[] buf, int off, int dim, int npts, Line line) {
		int n;
		pix.flags = 16;
		while (npts > 0 && buf != null) {
			n = viewer.rwc2pix(buf, off, dim, npts, pix);
			if (xvy) {
				drawPixels(pix.y, pix.x, n, line);
			} else {
				drawPixels(pix.x, pix.y, n, line);
			}
			npts -= pix.off;
			off += dim * pix.off;
			if (pix.save) {
				if (xvy) {
					// Contours draw the saved run with pix.n points, not 2.
					drawPixels(pix.sy, pix.sx, pix.n, line);
				} else {
					drawPixels(pix.sx, pix.sy, pix.n, line);
				}
				pix.save = false;
			}
		}
		pix.flags = 0;

		return off;
	}

	/**
	 * Plots series of 2D data on the screen.
	 *
	 * @param buf
	 *            Input buffer
	 * @param off
	 *            Input offset
	 * @param dim
	 *            Input dimension
	 * @param npts
	 *            Number of locations
	 * @param line
	 *            Line parameters
	 * @param pixFlags
	 *            Pixel conversion flags
	 * @return End offset
	 */
	private int drawLine(double[] buf, int off, int dim, int npts, Line line, int pixFlags) {
		return drawLine(buf, off, dim, npts, line, pixFlags, gc, false);
	}

	int drawLine(double[] buf, int off, int dim, int npts, Line line, int pixFlags, boolean highZoomFix) {
		return drawLine(buf, off, dim, npts, line, pixFlags, gc, highZoomFix);
	}

	int drawLine(double[] buf, int off, int dim, int npts, Line line, int pixFlags, Graphics gc) {
		return drawLine(buf, off, dim, npts, line, pixFlags, gc, false);
	}

	int drawLine(double[] buf, int off, int dim, int npts, Line line, int pixFlags, Graphics gc, boolean highZoomFix) {

		int n, dn, ns, dns;
		pix.flags = pixFlags;
		boolean resetPix = false;


		// Past this zoom, mxx times the full longitude range reaches Integer.MAX_VALUE, so int
		// pixels could overflow. Such lines are converted to double pixels (DPix) and trimmed to
		// the view. This applies only when highZoomFix is set.
		boolean highZoomMXX, trimToVisibleLine;
		if (view == 13) {
			/* Geodetic view uses its own zoom threshold */
			highZoomMXX = mxx >= HIGH_ZOOM_GEO_MXX;
		} else {
			highZoomMXX = mxx >= HIGH_ZOOM_MXX;
		}
		trimToVisibleLine = highZoomFix && highZoomMXX;
		DPix dpix = null;
		boolean isContinuous = (view == 14);
		if (trimToVisibleLine) {
			dpix = new DPix(npts, 0);
			dpix.flags = pixFlags;
		}
		while (npts > 0 && buf != null) {
			ns = 2;
			dn = 0;
			dns = 2;
			// Type 8 lines in views 11, 12 and 14 take the clipping conversion; everything else
			// uses the plain one.
			if ((view != 11 && !isContinuous && view != 12) || !line.isTypeSet(8)) {
				if (!trimToVisibleLine) {
					n = viewer.rwc2pix(buf, off, dim, npts, pix, line.isTypeSet(8));
				} else {
					n = viewer.rwc2dpix(buf, off, dim, npts, dpix);
				}
			} else {
				if (!trimToVisibleLine) {
					n = viewer.rwc2pix(buf, off, dim, npts, pix, line.isTypeSet(8));
				} else {
					n = viewer.rwc2dpixClip(buf, off, dim, npts, this, dpix);
					if (!isContinuous) {
						ns = dpix.n;
					}
				}
				// This path replaces pix with a fresh 4096 buffer at the end.
				resetPix = true;
			}
			if (!trimToVisibleLine) {
				if (xvy) {
					drawPixels(pix.y, pix.x, n, line, gc);
				} else {
					drawPixels(pix.x, pix.y, n, line, gc);
				}
				npts -= pix.off;
				off += dim * pix.off;
				if (pix.save) {
					if (xvy) {
						drawPixels(pix.sy, pix.sx, pix.n, line, gc);
					} else {
						drawPixels(pix.sx, pix.sy, pix.n, line, gc);
					}
					pix.save = false;
				}
			} else {
				// Type 8 is clipped as a polygon against the view rectangle. When no edge crosses
				// it, allOrNone decides whether the view lies wholly inside (draw the view) or
				// wholly outside (draw nothing).
				if (line.isTypeSet(8)) {
					boolean isViewAreaInsidePolygon = false;
					Rectangle2D.Double viewBounds = new Rectangle2D.Double(ix1, iy1, ix21, iy21);
					GeometricUtil.LineSegmentGroup[] intersectingLineSegGrp = GeometricUtil.polygonRectangleIntersect(dpix.x, dpix.y, dpix.off, 0, viewBounds);
					if (intersectingLineSegGrp == null) {
						intersectingLineSegGrp = GeometricUtil.allOrNone(dpix.x, dpix.y, dpix.off, 0, viewBounds);
						if (intersectingLineSegGrp == null) {
							return off;
						}
						isViewAreaInsidePolygon = true;
					}
					// A single crossing group is closed along the view border by connectTheDots.
					if (intersectingLineSegGrp.length <= 1 && !isViewAreaInsidePolygon) {
						int[][] lineSegmentGroup = GeometricUtil.connectTheDots(intersectingLineSegGrp[0].xcoords, intersectingLineSegGrp[0].ycoords,
								intersectingLineSegGrp[0].entry, intersectingLineSegGrp[0].exit, viewBounds, dpix.x, dpix.y, npts, 0);
						if (xvy) {
							drawPixels(lineSegmentGroup[1], lineSegmentGroup[0], lineSegmentGroup[1].length, line, gc);
						} else {
							drawPixels(lineSegmentGroup[0], lineSegmentGroup[1], lineSegmentGroup[1].length, line, gc);
						}
						if (dpix.save) {
							intersectingLineSegGrp = GeometricUtil.polygonRectangleIntersect(dpix.sx, dpix.sy, dpix.off, 0, viewBounds);
							if (intersectingLineSegGrp == null) {
								return off;
							}
							lineSegmentGroup = GeometricUtil.connectTheDots(intersectingLineSegGrp[0].xcoords, intersectingLineSegGrp[0].ycoords,
									intersectingLineSegGrp[0].entry, intersectingLineSegGrp[0].exit, viewBounds, dpix.sx, dpix.sy, npts, 0);
							for (int i = 0; i < intersectingLineSegGrp.length; i++) {
								if (xvy) {
									drawPixels(lineSegmentGroup[1], lineSegmentGroup[0], lineSegmentGroup[1].length, line, gc);
								} else {
									drawPixels(lineSegmentGroup[0], lineSegmentGroup[1], lineSegmentGroup[1].length, line, gc);
								}
								dpix.save = false;
							}
						}
					} else {
						for (int i = 0; i < intersectingLineSegGrp.length; i++) {
							if (xvy) {
								drawPixels(intersectingLineSegGrp[i].ycoords, intersectingLineSegGrp[i].xcoords, intersectingLineSegGrp[i].ycoords.length, line, gc);
							} else {
								drawPixels(intersectingLineSegGrp[i].xcoords, intersectingLineSegGrp[i].ycoords, intersectingLineSegGrp[i].ycoords.length, line, gc);
							}
						}
						if (dpix.save) {
							intersectingLineSegGrp = GeometricUtil.polygonRectangleIntersect(dpix.sx, dpix.sy, dpix.off, 0, viewBounds);
							if (intersectingLineSegGrp == null) {
								return off;
							}
							for (int i = 0; i < intersectingLineSegGrp.length; i++) {
								if (xvy) {
									drawPixels(intersectingLineSegGrp[i].ycoords, intersectingLineSegGrp[i].xcoords, intersectingLineSegGrp[i].ycoords.length, line, gc);
								} else {
									drawPixels(intersectingLineSegGrp[i].xcoords, intersectingLineSegGrp[i].ycoords, intersectingLineSegGrp[i].ycoords.length, line, gc);
								}
								dpix.save = false;
							}
						}
					}
				} else {

					// Other lines are split into int pixel groups that fit the view; each group's
					// saved run is drawn as 2 points.
					Pix[] lineGrps = viewer.dpix2viewablePix(dpix, n, 0);
					if (lineGrps != null) {
						for (int g = 0; g < lineGrps.length; g++) {
							if (xvy) {
								drawPixels(lineGrps[g].y, lineGrps[g].x, lineGrps[g].n, line, gc);
							} else {
								drawPixels(lineGrps[g].x, lineGrps[g].y, lineGrps[g].n, line, gc);
							}
							if (lineGrps[g].save) {
								if (xvy) {
									drawPixels(lineGrps[g].sy, lineGrps[g].sx, dns, line, gc);
								} else {
									drawPixels(lineGrps[g].sx, lineGrps[g].sy, dns, line, gc);
								}
								dpix.save = false;
							}
						}
					}
				}
				npts -= dpix.off;
				off += dim * dpix.off;
			}
		}
		pix.flags = 0;
		if (resetPix) {
			// pix.flags is already 0 here, so the new buffer starts clear.
			pix = new Pix(MAXPIX, pix.flags);
		}

		return off;
	}

	/**
	 * Draws a vertical line at point pos in user coordinates. The line spans
	 * the plot's Y range.
	 *
	 * @param x
	 *            Line position, X axis
	 * @return 1 if the line is drawn -- x is in range, otherwise 0
	 */
	public int drawVertical(double x) {

		// Only positions strictly inside ix1..ix2 are drawn; the line stops 2 px short of iy2.
		int ix = (int) (x * mxx + mxb);

		if (ix > ix1 && ix < ix2 && gc != null) {
			gc.drawLine(ix, iy1, ix, iy2 - 2);
			return 1;
		}
		return 0;
	}

	/**
	 * Draws horizontal line at point pos in user coordinates. The line spans
	 * the plot's X range.
	 *
	 * @param y
	 *            Line position, Y axis
	 * @return 1 if the line is drawn -- y is in range, otherwise 0
	 */
	public int drawHorizontal(double y) {

		// Maps y linearly, as getiy does for every view but 12. Only rows strictly inside iy1..iy2
		// are drawn.
		int iy = (int) (y * myy + myb);
		if (iy > iy1 && iy < iy2 && gc != null) {
			gc.drawLine(ix1, iy, ix2 - 2, iy);
			return 1;
		}
		return 0;
	}

	/**
	 * Draw ellipse. The center of an ellipse is given in arc degrees and the
	 * radii semiMajor and semiMinor in scene units. The extra attribute tilt
	 * specifies clockwise rotation of a semi-major axis in arc degrees.
	 *
	 * @param lon
	 *            Point longitude in arc degrees
	 * @param lat
	 *            Point latitude in arc degrees
	 * @param alt
	 *            Point altitude above MSL
	 * @param semiMajor
	 *            Semi-major axis scene units
	 * @param semiMinor
	 *            Semi-minor axis scene units
	 * @param tilt
	 *            Clockwise rotation of a semi-major axis in arc degrees
	 * @param div
	 *            Number of divisions
	 * @param line
	 *            Line construct
	 * @return Number of ellipse sides actually drawn
	 */
	public int drawEllipse(double lon, double lat, double alt, double semiMajor, double semiMinor, double tilt, int div, Line line) {
		return drawEllipse(lon, lat, alt, semiMajor, semiMinor, tilt, div, line, gc, false);
	}

	int drawEllipse(double lon, double lat, double alt, double semiMajor, double semiMinor, double tilt, int div, Line line, boolean highZoomFix) {
		return drawEllipse(lon, lat, alt, semiMajor, semiMinor, tilt, div, line, gc, highZoomFix);
	}

	/**
	 * Draw ellipse. The center of an ellipse is given in arc degrees and the
	 * radii semiMajor and semiMinor in scene units. The extra attribute tilt
	 * specifies clockwise rotation of a semi-major axis in arc degrees.
	 *
	 * @param lon
	 *            Point longitude in arc degrees
	 * @param lat
	 *            Point latitude in arc degrees
	 * @param alt
	 *            Point altitude above MSL
	 * @param semiMajor
	 *            Semi-major axis scene units
	 * @param semiMinor
	 *            Semi-minor axis scene units
	 * @param tilt
	 *            Clockwise rotation of a semi-major axis in arc degrees
	 * @param div
	 *            Number of divisions
	 * @param line
	 *            Line construct
	 * @param gc
	 *            Graphics context
	 * @return Number of ellipse sides actually drawn
	 */
	public int drawEllipse(double lon, double lat, double alt, double semiMajor, double semiMinor, double tilt, int div, Line line, Graphics gc) {
		return drawEllipse(lon, lat, alt, semiMajor, semiMinor, tilt, div, line, gc, false);
	}

	int drawEllipse(double lon, double lat, double alt, double semiMajor, double semiMinor, double tilt, int div, Line line, Graphics gc, boolean highZoomFix) {
		int elen, j, i;
		// et and edata are kept between calls. edata only grows, to (div+1)*3 doubles.
		double maxdiv = ediv;

		/* Create elliptic transformation */
		if (et == null) {
			et = new Transform();
		}
		et.setTOP(alt, lat, lon, tilt, 0.0, 0.0);

		// Inverse squared semi-axes; a zero axis makes these infinite.
		double a2i = 1.0 / (semiMajor * semiMajor);
		double b2i = 1.0 / (semiMinor * semiMinor);

		// For -1, div is sized from the on-screen distance between the centre and the end of the
		// semi-major axis: max(delta/4, 1)*8, capped at ediv. Example: delta=20 px gives 40;
		// delta=100 px gives 200, capped to 60.
		if (div == -1) {
			DPix centerD = new DPix(1, 64);
			DPix pointD = new DPix(1, 64);
			double[] location = new double[3];
			location[0] = Math.sqrt(1 / a2i);
			location[1] = 0;
			location[2] = 0;
			Transform.top2ecr(location, 1, 1, et);
			Transform.car2geo(location, 1, 1);

			getPoint(lon, lat, alt, centerD);
			getPoint(location[2], location[1], location[0], pointD);

			double delta = Math.max(Math.abs(centerD.x[0] - pointD.x[0]), Math.abs(centerD.y[0] - pointD.y[0]));
			maxdiv = Math.max(delta / 4.0, 1.0) * 8.0;

			// Under 2 px the ellipse is drawn as a single point, and 1 is returned.
			if (delta < 2) {
				setColor(line.getColor());
				if (gc == null) {
					return 0;
				}
				if (view == 13) {
					centerD.flags = 1;
					getPoint(lon, lat, alt, centerD);
				}
				gc.drawLine((int) centerD.x[0], (int) centerD.y[0], (int) centerD.x[0], (int) centerD.y[0]);
				return 1;
			}
		}
		// Any other negative div uses ediv; div must not be 0.
		if (div < 0) {
			div = (int) Math.min(maxdiv, (double) ediv);
		}

		elen = (div + 1) * 3;
		if (edata == null || edata.length < elen) {
			edata = new double[elen];
		}

		final double dtheta = TWOPI / (double) div;

		for (j = 0, i = 0; i < div; i++) {
			double theta = i * dtheta;
			double ctheta = Math.cos(theta);
			double stheta = Math.sin(theta);
			// Polar radius of an ellipse, 1/sqrt(cos²/a² + sin²/b²). Example: a=2, b=1 at 90
			// degrees gives 1. Points lie in the local tangent plane, z=0.
			double r = Math.sqrt(1 / (a2i * ctheta * ctheta + b2i * stheta * stheta));
			edata[j++] = r * ctheta;
			edata[j++] = r * stheta;
			edata[j++] = 0;
		}

		Transform.top2ecr(edata, 1, div, et);
		Transform.car2geo(edata, 1, div);
		Transform.all2lla(edata, div);

		// j is div*3 here; copying the first point closes the outline, which is why div+1 points
		// are drawn.
		for (i = 0; i < 3; i++) {
			edata[j++] = edata[i];
		}
		drawLine(edata, 0, 3, div + 1, line, 18, gc, highZoomFix);

		return div;
	}


/*
 * The ellipse slice and cone geometry, the pixel and compressed-pixel drawing, and the image
 * drawing with its longitude wrap handling.
 */

//---------------------------------------------------------------------------


//---------------------------------------------------------------------------


//---------------------------------------------------------------------------


	/**
	 * Perform drawing of one slice of an ellipsoid. The slice lies in the plane where the
	 * discretized axis is held at its semi-radius.
	 * @param  pos 		center of the ellipsoid
	 * @param  isGeodeticData If the data is geodetic it is calculated in the TOP frame at pos and later converted to lon/lat/alt
	 * @param  semis 	The length of the semi-radii along the X, Y, and Z axes 
	 * @param  axisDiscretized the axis that is held fixed for the slice
	 * @param  yprTMatrix rotation matrix applied to each point of the slice
	 * @param  div      number of segments for the slice (negative=>ediv)
	 * @param  line     line attributes
	 * @param  gc       Graphics Context (needed for print rendering)
	 * @param  highZoomFix passed on to drawLine
	 * @return number of segments drawn
	 */
	int drawEllipsoidSliceXYZ(Position pos, boolean isGeodeticData, double[] semis,ellipseAxis axisDiscretized, double[][] yprTMatrix, int div,
			Line line, Graphics gc, boolean highZoomFix)
	{
		if (div < 0)
			div = ediv;
		
		//declare variables needed for loop
		int elen = (div + 1) * 3;
		// The buffer is kept between calls and only grows; with the default 60 segments it holds
		// 183 doubles for 60 points plus the closing point.
		if (edata == null || edata.length < elen) edata = new double[elen];
		
		double dtheta = 2 * Math.PI / div;
		if (edata == null || edata.length < elen) edata = new double[elen];
		dtheta = 2 * Math.PI / div;
		
		
		 //Initialize variables we use
        double a2i, b2i, a2, b2, theta, ctheta, stheta, r;

        
        // Picks the two semi-radii that span the slice plane; the remaining axis is the one held
        // fixed.
        switch (axisDiscretized) {
        case Z:
        	a2 = semis[0] * semis[0]; a2i = 1. / a2;
            b2 = semis[1] * semis[1]; b2i = 1. / b2;
        	break;
        	
        case Y: 
            a2 = semis[0] * semis[0]; a2i = 1. / a2; 
            b2 = semis[2] * semis[2]; b2i = 1. / b2;
        	break;
        	
        default:
        case X: 
            a2 = semis[1] * semis[1]; a2i = 1. / a2; 
            b2 = semis[2] * semis[2]; b2i = 1. / b2;
        }
        
        int j = 0;
        double _x,_y,_z;
        double xT,yT,zT;
        for (int i=0; i < div; i++)
        {
            theta = i*dtheta;
            ctheta = Math.cos(theta);
            stheta = Math.sin(theta);
            // Polar radius of an ellipse with semi-axes a and b; with a=2 and b=1 it is 2 at
            // theta=0 and 1 at theta=pi/2.
            r = Math.sqrt(1./(a2i * ctheta * ctheta + b2i * stheta * stheta));
            switch (axisDiscretized) {
            case Z:
                _x = r * ctheta;
                _y = r * stheta;
                _z = semis[2];
            	break;
            	
            case Y: 
            	_x = r * ctheta;
                _y = semis[1];
                _z = r * stheta;
            	break;
            	
            default:
            case X:
            	_y = r * ctheta;
                _z = r * stheta;
                _x = semis[0];
            }
            
            // Rotate the point with the given matrix
            xT = _x * yprTMatrix[0][0] + _y * yprTMatrix[0][1] + _z * yprTMatrix[0][2];
            yT = _x * yprTMatrix[1][0] + _y * yprTMatrix[1][1] + _z * yprTMatrix[1][2];
            zT = _x * yprTMatrix[2][0] + _y * yprTMatrix[2][1] + _z * yprTMatrix[2][2];
            
            // Compute the coordinates taking into account the ellipsoid center
            // unless the data is converted from the TOP frame below
            edata[j++] = isGeodeticData ? xT : xT + pos.x; 
            edata[j++] = isGeodeticData ? yT : yT + pos.y;
            edata[j++] = isGeodeticData ? zT : zT + pos.z;
        }
        
        // Geodetic points were built around the TOP origin at pos, so the center is not added;
        // they go TOP to ECR to geo to lon/lat/alt in place.
        if (isGeodeticData) {
	        et = new Transform();
	        et.setTOP(pos.alt, pos.lat, pos.lon, 0., 0., 0.);
	        Transform.top2ecr(edata,1,div,et);
	        Transform.car2geo(edata,1,div);
	        Transform.all2lla(edata, div);
        }
        
        // Add the beginning point to end so the slice is closed
        for (int i = 0; i < 3; i++) {
        	// The closing point is copied after conversion, so it is already in the output frame;
        	// j equals div*3 here.
        	edata[j++] = edata[i];
        }
        
        // Draw ellipse slice
        drawLine(edata,0,3,div+1,line,18,gc,highZoomFix);
        
		return div;
	}
	
	/**
	 * Draw an ellipse on the map, with the tilt passed to drawEllipse as 90-tilt.
	 * @param lon geodetic longitude of ellipse center (degrees)
	 * @param lat geodetic latitude of ellipse center (degrees)
	 * @param alt geodetic altitude of ellipse center (same units as semiMajor and semiMinor axes)
	 * @param semiMajor semi-major axis
	 * @param semiMinor semi-minor axis
	 * @param tilt tilt of the ellipse (degrees)
	 * @param div number of segments around ellipse
	 * @param line line attributes
	 * @param gc Graphics Context (needed for print rendering)
	 * @return the result of drawEllipse
	 */
	public int drawEllipseOnMap(double lon, double lat, double alt, double semiMajor, double semiMinor, double tilt, 
			 int div, Line line, Graphics gc)
	{
		// The tilt is passed on as its complement, so a tilt of 30 reaches drawEllipse as 60.
		return drawEllipse(lon, lat, alt, semiMajor, semiMinor, 90.-tilt, div, line, gc);
	}
//---------------------------------------------------------------------------

	/**
	 * Draw multiple "flat" cones on the map or in 3D perspective. A number of cuts
	 * parallel to the base can be specified to help with frame clipping.
	 * 
	 * @param p position of vertex (center of cone face)
	 * @param q position of theta-axis of cone
	 * @param cut number of cuts across sides of cone, -1 to trim the cone to the geodetic surface
	 * @param div number of segments
	 * @param angle interior angle (degrees)
	 * @param range distance from vertex to center of base
	 * @param line attributes
	 * @return number of cuts drawn.
	 */
	public int drawCone(Position p, Position q, int cut, int div, double angle, double range, Line line)
	{ 
		return drawCone(p, q, cut, div, angle, range, line, 1);
	}
	
	/** see {@link #drawCone(Position, Position, int, int, double, double, Line)}
	 * 
	 * @param highZoomFix passed on to drawLine
	 */
	int drawCone(Position p, Position q, int cut, int div, double angle, double range, Line line, boolean highZoomFix)
	{ 	
		return drawCone(p, q, cut, div, angle, range, line, 1, highZoomFix);
	}
	
	/**
	 * Draw multiple "flat" cones on the map or in 3D perspective. A number of cuts
	 * parallel to the base can be specified to help with frame clipping.
	 * 
	 * @param p position of vertex (center of cone face)
	 * @param q position of theta-axis of cone
	 * @param cut number of cuts across sides of cone, -1 to trim the cone to the geodetic surface
	 * @param div number of segments
	 * @param angle interior angle (degrees)
	 * @param range distance from vertex to center of base
	 * @param mode clipping model passed to Transform.clipAtEarth. A value of <code>-1</code> draws
	 *             the mode 1 cone and then the mode 0 cone with a copy of the line set to type 2.
	 * @param line attributes
	 * @return number of cuts drawn.
	 */
	public int drawCone(Position p, Position q, int cut, int div, double angle, double range, Line line, int mode)
	{ 
		return drawCone(p, q, cut, div, angle, range, line, mode, false);
	}
	
	/**
	 * This method is the same as the above method but takes in an added parameter
	 * 
	 * @param p Position of vertex (center of cone face)
	 * @param q Position of theta-axis of cone
	 * @param cut Number of cuts across sides of cone, -1 to trim the cone to the geodetic surface
	 * @param div Number of segments
	 * @param angle Interior angle (degrees)
	 * @param range Distance from vertex to center of base
	 * @param line Attributes to use when drawing cone
	 * @param mode clipping model passed to Transform.clipAtEarth
	 * @param highZoomFix passed on to drawLine
	 * @return number of cuts drawn.
	 */
	int drawCone(Position p, Position q, int cut, int div, double angle,
			double range, Line line, int mode, boolean highZoomFix)
	{
		// With no line nothing is drawn and cut is returned as given, even -1.
		if (line == null) return cut;
		
		// The dotted pass uses a copy so the caller's line keeps its type.
		if(mode == -1)
		{	//Draw the mode 1 cone first, then the mode 0 cone
			drawCone(p,q,cut,div,angle,range,line,1, highZoomFix);
			mode = 0;
			//Second call needs to be dotted
			line = line.copy();
			line.setType(2);
		}
		
		boolean trimToGeoSurface = false;
		// Trimming to the surface always uses a single section.
		if (cut == -1)
		{
			trimToGeoSurface = true;
			cut = 1;
		}
		
		// Declare values to be used in loop
		int ii = 0;
		
		// Each section holds npts records: its center, then div+1 circle points with the first
		// point repeated to close the ring; one apex record follows all sections. For div=36 and
		// cut=3 that gives npts=38, nrec=115 and elen=345 doubles.
		int npts = div + 2;
		int nrec = npts * cut + 1;
		int elen = nrec * 3;
		int i, j;   
	    double xp, yp, zp, r;
		double x = 0.;
	    double y = 0.;
	    double z = 0.;
	    double theta, cr, cz, factor;
	    double rclip = 6.388137E06;
        double[] data = new double[3];
	    
        if (ctp == null) ctp = new Transform();
        if (ctq == null) ctq = new Transform();
        if (cdata == null || cdata.length < elen) cdata = new double[elen];
        
	    // Set up the top frame at p
        if (p.referenceFrame != 1) p.car2geo();
		ctp.setTOP(p.alt, p.lat, p.lon);

		// Find the origin of q's top frame in p's top frame
        if (q.referenceFrame != 1)q.car2geo();
		ctq.setTOP(q.alt, q.lat, q.lon);
		data[2] = data[1] = data[0] = 0.;
		// The origin of q's frame, expressed in p's frame, gives the direction of the cone axis.
		Transform.top2top(data, 1, 1, ctq, ctp);
		xp = data[0];
		yp = data[1];
		zp = data[2];
		r = Math.sqrt(xp * xp + yp * yp + zp * zp);
		
		double azim = 0.;
		double elev = 0.;
		double roll = 0.;
		
		// Orientation angles in degrees
		if (xp != 0 || zp != 0)
			elev = RAD2DEG * Math.atan2( -xp, zp );
		else
			elev = 0.;
		// The ratio is clamped because rounding can push it just outside the domain of asin.
		if (r != 0)
			roll = RAD2DEG * Math.asin(Math.min(1, Math.max( -1, -yp/r )));
		else
			roll = 0.;
		 
        // The cone is built along the z axis of this rotated frame.
        ctp.setTOP(p.alt, p.lat, p.lon, azim, elev, roll);
		
		// A zero or negative range keeps the distance from p to q as the length.
		if (range > 0.) r = range;

		double dtheta = 2 * Math.PI / div;

		// Radius of the base for the given angle
		cr = r * Math.tan(DEG2RAD * angle);
		// A negative range puts the base at the vertex and the apex at r
		if (range < 0.)
			cz = 0;
		else
			cz = r;
		
		// Set first element of cdata to the center of the base
		cdata[ii] = 0.;
		cdata[ii+1] = 0.;
		cdata[ii+2] = cz;
		ii += 3;
		for (i = 0; i <= div; i++)
		{        // Calc points on the base circle
			theta = i * dtheta;
			cdata[ii]   = cr * Math.cos(theta);
			cdata[ii+1] = cr * Math.sin(theta);
			cdata[ii+2] = cz;
			ii += 3;
		}
		// Inner rings scale the base section toward the axis by factor; with cut=3 the factors are
		// 2/3 and 1/3. jj walks the base records from the start, so the center (0,0) stays at 0,
		// and the extra jj++ skips the z value.
		for (j = 1; j < cut; j++)
		{        // Calc points on circles
			factor = (double)((cut) - j)/ cut;
			if(range < 0.)
				cz = (1. - factor) * r;
			else
				cz = factor * r;
			int jj = 0;
			for (i = 0; i < npts; i++)
			{        // parallel to base
				cdata[ii]   = cdata[jj++] * factor;
				cdata[ii+1] = cdata[jj++] * factor;
				cdata[ii+2] = cz;
				ii += 3;
				jj++;
			}
		}
		// Closing apex point
		if(range < 0.)
			cz = r;
		else
			cz = 0.;
		cdata[ii]   = 0.;
		cdata[ii+1] = 0.;
		cdata[ii+2] = cz;
		ii += 3;
		// Transform the cone to the geocentric frame
		Transform.top2ecr(cdata, 1, nrec, ctp);
		
	    // Keep the closing apex point for clipping
        for (i=0; i < 3; i++) data[i] = cdata[elen - 3 + i];

		// Now cut each section
		j = 0; i = 0;
		// Only a section whose center lies inside rclip is clipped.
		while(j < cut)
		{
            x = cdata[i + 0];
            y = cdata[i + 1];
            z = cdata[i + 2];
            r = Math.sqrt(x*x + y*y + z*z);
            // check if we need to clip edges
            if((r < rclip))
            {
            	// Clip this section at the earth
            	Transform.clipAtEarth(cdata, i, npts, data, mode, trimToGeoSurface, p, angle);
            }
            j++;
            i += npts * 3;
		}

		Transform.car2geo(cdata, 1, nrec);
		Transform.all2lla(cdata, nrec);
		
		if (trimToGeoSurface && Transform.getUseLegacyConeCode())
		{
			// Set the altitude of the first npts points to 0
			int j1 = 0;
			// Index 5 is the altitude of record 1, so records 1 through npts get altitude 0; with
			// cut forced to 1 these are the base ring points and the closing apex.
			int i1 = 5;
			while (j1 < npts)
			{
				cdata[i1] = 0.;
				j1++;
				i1 += 3;
			}
		}
		

		// Start at index 3 to skip each section's center, so only the div+1 ring points are drawn;
		// the apex record is never drawn.
		j = 0; i = 3;
		while(j < cut)
		{
			// Draw cone
			drawLine(cdata, i, 3, div+1, line,18,highZoomFix);
			j++;
			i += npts * 3;
		}
		return cut;
	}

//---------------------------------------------------------------------------

	/** Render pixels with current style. */
	public int drawPixels(int[] pax, int[] pay, int n, Line line)
	{
		return drawPixels(pax, pay, n, line, gc);
	}

	/** Render pixels with current style. */
	public int drawPixels(int[] pax, int[] pay, int n, Line line, Graphics gc)
	{
		if (line == null) return n;
		if (gc == null) return 0;
		// Graphics state is pushed only when a different line is used or the line asks for a
		// refresh.
		if (line != lastLine || line.getNeedRefresh())
		{
			line.updateGraphics(gc);
			line.clearNeedRefresh();
			lastLine = line;
		}
		setColor(line.getColor());
		// A negative count selects the compressed form with -n points.
		if (n < 0) return drawCompressedPixels(pax, pay, -n, line);
		// Fast draw
		int type = line.getTypeInt();
		// Type exactly 1 takes the polyline path and skips all other bits.
		if (type == 1)
		{
			gc.drawPolyline(pax, pay, n);
			return n;
		}
		// Polygon drawing
		if ((type & 8) != 0)
			if (n > 0)
			{
				// The fill uses the fill color, and the outline color is restored for the bits
				// below.
				setColor(line.getFillColor());
				gc.fillPolygon(pax, pay, n);
				setColor(line.getColor());
			}
		// General line drawing
		if ((type & 1) != 0)
			gc.drawPolyline(pax, pay, n);
		// Individual pixels
		if ((type & 2) != 0)
			for (int i=0; i < n; i++)
				gc.drawLine(pax[i],pay[i],pax[i],pay[i]);
		// Dots
		if ((type & 4) != 0)
		{
			// Each circle fits a 2r by 2r box centered on the point; r=3 gives a 6x6 box starting
			// at x-3, y-3.
			int r = line.getRadius();
			int d = r * 2;
			for (int i=0; i < n; i++)
				gc.drawOval(pax[i]-r, pay[i]-r, d, d);
		}
		// Vertical
		if ((type & 0x10) != 0)
			for (int i=0; i < n; i++)
				gc.drawLine(pax[i],pay[i],pax[i],iy2);
		// Symbol
		if ((type & 0x20) != 0)
		{
			Symbol sym = line.getSymbol();
			if (sym != null)
				for (int i=0; i < n; i++)
					sym.draw(pax[i],pay[i],gc);
		}
		return n;
	}

	/** Render pixels in compressed form. */
	public int drawCompressedPixels(int[] pax, int[] pay, int n, Line line)
	{
		if (gc == null) return 0;
		int type = line.getTypeInt();
		// Line drawing
		if ((type & 1) != 0)
		{
			// The swap makes the grouping follow the other array and the segments horizontal; the
			// swap after the loop restores the arrays for the point drawing below.
			if (xvy) {int[] tmp=pax; pax=pay; pay=tmp; }
			for (int i=0; i < n;)
			{
				int x = pax[i];
				int y2, y1 = y2 = pay[i];
				// Points must come grouped by x; each run of equal x becomes one vertical segment
				// from its lowest to its highest y.
				for (; i < n && pax[i] == x; i++)
				{
					int y = pay[i];
					if (y < y1)
						y1 = y;
					else if (y > y2)
						y2 = y;
				}
				if (xvy)
					gc.drawLine(y1,x,y2,x);
				else gc.drawLine(x,y1,x,y2);
			} if (xvy) {int[] tmp=pax; pax=pay; pay=tmp; }
		}
		// Point drawing
		boolean pnt = (type & 2) != 0;	// Points
		boolean dot = (type & 4) != 0;	// Dots
		boolean sym = (type & 0x20) != 0;// Symbols
		if (pnt || dot || sym)			// Special access for points
		{
			int r = line.getRadius();
			int d = r*2;
			int _iy2 = iy2;
			// A negative iy2 would make the array allocation throw, so nothing is drawn.
			if (_iy2 < 0) return 0;
			// yb marks the rows hit in one column; rows are cleared as they are drawn, so one
			// array serves every column. Row 0 and rows at or past iy2 are never marked.
			boolean[] yb = new boolean[_iy2];
			for (int i=0; i < n; )
			{
				int x = pax[i];
				for (; i < n && pax[i] == x; i++)
				{
					int y = pay[i];
					if (y > 0 && y < _iy2) yb[y] = true;
				}
				for (int y=iy1; y < _iy2; y++)
					if (yb[y])
					{
						if (pnt) gc.drawLine(x,y,x,y);
						if (dot) gc.drawOval(x-r,y-r,d,d);
						if (sym) line.getSymbol().draw(x,y,gc);
						yb[y] = false;
					}
			}
		}
		return n;
	}

//---------------------------------------------------------------------------

	/** draw Image on main map between the given bounds (degrees) */
	public void drawImage(BufferedImage img, double north, double south, double east, double west){
		boolean debug = false; //this var controls whether to display "debug statements"

		  MPoint nwpx = new MPoint();
		  MPoint sepx = new MPoint();
		  double[] northWest = {west,north,0};
		  double[] southEast = {east,south,0};
		  int h = img.getHeight();
		  int w = img.getWidth();
		  // 10e-6 is 1e-5 degrees.
		  double p = 10e-6; //keeps points just inside the left/right bounds
		  // Only view 14 takes its left bound from orx1; the right bound is always one full range
		  // further.
		  double leftBounds = (viewer.MP.view == 14) ? viewer.MP.orx1 : LONGITUDE_DEFAULT_MIN;
		  double rightBounds = leftBounds+LONGITUDE_RANGE;
		  //sometimes an image can be large enough to cross over the date line so we need to adjust for that
		  boolean imageCrossBounds = Math.abs(west - east) > LONGITUDE_RANGE/2;
		  boolean crossOrigBounds = imageCrossBounds;
		  double unwrappedEast = imageCrossBounds?east+LONGITUDE_RANGE:east;
		  if(debug){
			  System.out.println("crossDateLine ="+imageCrossBounds);
			  System.out.println("east="+east);
			  System.out.println("west="+west);
			  System.out.println("viewer.mp.rx1="+viewer.MP.rx1);
			  System.out.println("viewer.mp.rx2="+viewer.MP.rx2);
			  System.out.println("viewer.mp.orx1="+viewer.MP.orx1);
			  System.out.println("viewer.mp.orx2="+viewer.MP.orx2);
		  }
		  boolean reversed = false;
		  double reversedWidth = 0;
		  
		  double smallest = west;
		  double largest = unwrappedEast;
		  
		  if(west > unwrappedEast){ //Flip values
			  smallest = unwrappedEast;
			  largest = west;
			  reversedWidth = Math.max(east, west) - Math.min(east, west);
			  reversed = true;
		  }
		  if(viewer.MP.view == 14 && viewer.MP.hasExtendedRange())
		  {
			  boolean crossesRightBounds = (smallest < rightBounds && largest > rightBounds);
			  boolean crossesLeftBounds = (smallest < leftBounds && largest > leftBounds);
			  // In an extended view, a wrapped image that crosses neither bound is shifted by a
			  // full range and drawn in one piece; an unwrapped image that straddles a bound is
			  // split instead.
			  if(imageCrossBounds && !(crossesRightBounds || crossesLeftBounds)){
			    east+=LONGITUDE_RANGE;
				imageCrossBounds = false;
				southEast[0]=east;
			  }
			  else if(!imageCrossBounds && (crossesRightBounds || crossesLeftBounds)) //If left but not right or vice versa
			  {
				imageCrossBounds = true; //set it (it might be false at this point)
				//Need to check if coordinates were reversed and if so, flip them
				if(reversed){
					northWest[0]=east;
					southEast[0]=west;
				}
			  }
		  } else if (imageCrossBounds && reversed) {
			  northWest[0]=east;
			  southEast[0]=west;
		  }
		  
		  if(debug) System.out.println("imageCrossBounds = "+imageCrossBounds);
		  if(debug) System.out.println("east after latloncheck="+east);
		  boolean isViewGeo = (viewer instanceof ViewGeo);
		  if(!isViewGeo && imageCrossBounds) {
			  // Split the image at the bounds and draw both parts
			  double max = rightBounds;
			  double min = leftBounds;
			  
			  double[] newSouthEast = {max-p,south,0};
			  double[] newNorthWest = {min+p,north,0};
			  
			  double supplementalRange = crossOrigBounds?LONGITUDE_RANGE:0;
			  
			  double totalWidth = reversed?reversedWidth:east+supplementalRange-west;
			  
			  //size of the abrupt jumps in drawing space only if maximum is actually part of the jump
			  double continuousAdjust = (max > LONGITUDE_DEFAULT_MAX+p && !(max-(reversed?east:west) <= totalWidth))?LONGITUDE_RANGE:0;

			  if(debug) System.out.println("TotalWidth = "+totalWidth+" max:"+max+" continuousAdjust:"+continuousAdjust);
			  
			  // continuousAdjust takes a full range off when the right bound lies past the default
			  // maximum.
			  double partialWidth = newSouthEast[0] - continuousAdjust - ((reversed)?east:west);
		      
			  //If the change would cause the width added to exceed the total, fix the change to match
			  if(partialWidth > totalWidth || partialWidth<0)
			  {
				  partialWidth =  totalWidth - (newSouthEast[0] - ((reversed)?east:west)); //Set the new width to remaining width
			  }
			  
			  double ratio = partialWidth/totalWidth;
			  int newWidth = (int) (w*ratio);
			  if(debug) System.out.println("newSouthEast[0]="+newSouthEast[0]);
			  if(debug) System.out.println("west = "+west);
			  if(debug) System.out.println("ratio1 = "+ratio);
			  if(debug) System.out.println("newWidth = "+newWidth);
		      viewer.rwc2pix(reversed?newNorthWest:northWest, nwpx);
		      viewer.rwc2pix(reversed?southEast:newSouthEast, sepx);
			  // When reversed, the split column is counted from the right edge of the image.
			  int splitLocationOfImage = (reversed)?(w-newWidth):newWidth;
			  gc.drawImage(img, reversed?sepx.x:nwpx.x, nwpx.y, reversed?nwpx.x:sepx.x, sepx.y, 0, 0, splitLocationOfImage, h, this);
		      if(debug) System.out.println("ratio2 = "+ratio);
		      if(debug) System.out.println("newWidth = "+newWidth);
		     //Now draw the rest of the image past the split
		      viewer.rwc2pix(reversed?northWest:newNorthWest, nwpx);
		      viewer.rwc2pix(reversed?newSouthEast:southEast, sepx);
		      // The second part takes the source columns from the split to the right edge and
		      // draws them from the left bound.
		      gc.drawImage(img, reversed?sepx.x:nwpx.x, nwpx.y, reversed?nwpx.x:sepx.x, sepx.y, splitLocationOfImage, 0, w, h,this);
		  }else{ //draw the image in one piece
		      viewer.rwc2pix(northWest, nwpx);
		      viewer.rwc2pix(southEast, sepx);
		      if(isViewGeo)
	    	 	  forceKeepWhenOneSideVisible(nwpx, sepx, northWest, southEast);
		      if(debug) System.out.println("nwpx.x="+nwpx.x+", nwpx.y="+nwpx.y+", sepx.x="+sepx.x+", sepx.y="+sepx.y+"h="+h+"w="+w);
		      gc.drawImage(img, nwpx.x, nwpx.y, sepx.x, sepx.y, 0, 0, w, h, this);
		  }
		  if(debug) System.out.println("\n\n");
	}
	
	
	//When only one corner of the image projected to a pixel, project the other
	//corner again with tpix flags 64 set, then set the flags back to 1
	private void forceKeepWhenOneSideVisible(MPoint nwpx, MPoint sepx, double[] northWest,
											double[] southEast) {
		// A corner projected to (0,0) is taken as not visible.
		boolean visNW = nwpx.x != 0 || nwpx.y != 0;
		boolean visSE = sepx.x != 0 || sepx.y != 0;
		  if (visNW && !visSE) {
			  // The flags are always set back to 1, not to their value before the call.
			  tpix.flags = 64;
		      viewer.rwc2pix(southEast, sepx);
			  tpix.flags = 1;
		  } else if (visSE && !visNW) {
			  tpix.flags = 64;
		      viewer.rwc2pix(northWest, nwpx);
			  tpix.flags = 1;
		  }
	}


	public void drawImage(Image im, int[] pixels, boolean mercator, double xstart, double xdelta, int nx, double ystart, double ydelta, int ny) {
		// With no drawing surface set, nothing is drawn and no error is raised.
		if (gc == null) {
			return;
		}
		double gx1, gx2, gy1, gy2, gridBox[];
    	int[] tx = new int[4];
    	int[] ty = new int[4];

    	// The end is the centre of the last cell; for example, xstart = 0, xdelta = 2, nx = 5 give
    	// gx2 = 8.
    	gx1 = xstart;
		gx2 = xstart + (nx - 1) * xdelta;
		gy1 = ystart;
		gy2 = ystart + (ny - 1) * ydelta;

		// View 14 hands the whole image to the BufferedImage overload, with y bounds first and x
		// bounds in reverse order. pixels is ignored on this path.
		if (view == 14) {
			drawImage(GraphicsUtil.toBufferedImage(im), gy1, gy2, gx2, gx1);
			return;
		}

		// Mercator rows are converted to latitude for clipping and back afterwards. This is needed
		// because the index arithmetic below works in the image's own ystart/ydelta units.
		if (mercator) {
			gy1 = ViewMercader.mer2lat(gy1);
		}
        if (mercator) {
            gy2 = ViewMercader.mer2lat(gy2);
        }

     // adjust to range to draw then check to see if have to draw
		gridBox = getXYGrid(xdelta > 0? gx1: gx2, xdelta > 0? gx2: gx1, ydelta > 0? gy1: gy2, ydelta > 0? gy2: gy1);
		gx1 = gridBox[0];
		gx2 = gridBox[1];
		gy1 = gridBox[2];
		gy2 = gridBox[3];

        if (mercator) {
		gy1 = ViewMercader.lat2mer(gy1);
		}
		
		if (mercator) {
			gy2 = ViewMercader.lat2mer(gy2);
		}
					
		int jx1 = 0;
		int jx2 = nx;
		int jy1 = 0;
		int jy2 = ny;
		
		boolean outofrange;

		// Don't draw anything if trying to image outside range
		if (xdelta > 0.) {
			outofrange = xstart > gx2 || xstart + nx * xdelta < gx1;
			// The +0.49 rounds the first visible cell to nearest, and the +1.51 makes an exclusive
			// end that includes the last touched cell. For example, xstart = 0, xdelta = 1 and
			// gx1..gx2 = 2.6..7.2 give jx1 = 3 and jx2 = 8.
			jx1 = Math.max(jx1, (int) ((gx1 - xstart) / xdelta + 0.49));
			jx2 = Math.min(jx2, (int) ((gx2 - xstart) / xdelta + 1.51));
		} else {
			outofrange = xstart < gx1 || xstart + nx * xdelta > gx2;
			jx1 = Math.max(jx1, (int) ((gx2 - xstart) / xdelta + 0.49));
			jx2 = Math.min(jx2, (int) ((gx1 - xstart) / xdelta + 1.51));
		}
		// cancel is rechecked after each axis so a pending cancel skips all drawing.
		if (outofrange || cancel) {
			return;
		}
		if (ydelta > 0.) {
			outofrange = ystart > gy2 || ystart + ny * ydelta < gy1;
			jy1 = Math.max(jy1, (int)((gy1 - ystart) / ydelta + 0.49));
			jy2 = Math.min(jy2, (int)((gy2 - ystart) / ydelta + 1.51));
		} else {
			outofrange = ystart < gy1 || ystart + ny * ydelta > gy2;
			jy1 = Math.max(jy1, (int) ((gy2 - ystart) / ydelta + 0.49));
			jy2 = Math.min(jy2, (int) ((gy1 - ystart) / ydelta + 1.51));
		}
		if (outofrange || cancel) {
			return;
		}

		int _ix1, _iy1, _ix2, _iy2;
		// When flipped, x data maps to vertical pixels through mxx/mxb and y data to horizontal
		// pixels. The -.5 puts destination edges half a cell before each index, so a cell is
		// centred on its coordinate.
		if (xvy) {
			_iy1 = (int) (mxx * (xstart + (jx1 - .5) * xdelta) + mxb);
			_iy2 = (int) (mxx * (xstart + (jx2 - .5) * xdelta) + mxb);
			_ix1 = (int) (myy * (ystart + (jy1 - .5) * ydelta) + myb);
			_ix2 = (int) (myy * (ystart + (jy2 - .5) * ydelta) + myb);
			gc.drawImage(im, _ix1, _iy1, _ix2, _iy2, jx1, jy1, jx2, jy2, this);
		} else if (is2D && view != 12 && !mercator) {
			_ix1 = (int) (mxx * (xstart + (jx1 - .5) * xdelta) + mxb);
			_ix2 = (int) (mxx * (xstart + (jx2 - .5) * xdelta) + mxb);
			_iy1 = (int) (myy * (ystart + (jy1 - .5) * ydelta) + myb);
			_iy2 = (int) (myy * (ystart + (jy2 - .5) * ydelta) + myb);
			gc.drawImage(im, _ix1, _iy1, _ix2, _iy2, jx1, jy1, jx2, jy2, this);
		} else {
			// Each cell is projected corner by corner through viewer and filled as a polygon. This
			// handles views whose pixel mapping is not a plain scale and offset.
			BufferedImage bi = null;
			// Without a pixels array, im must be a BufferedImage, or the cast throws
			// ClassCastException.
			boolean usePixels = pixels != null;
            boolean hasAlpha = !usePixels;
            if (!usePixels) {
                bi = (BufferedImage) im;
			}
			int jx21 = jx2 - jx1;
			// step through the image cells at roughly one cell per pixel
			double factor = 1/mxx;
			if (view == 13) {
				factor /= 0.008726646259971648;
			}
			if (is3DView()) {
				factor /= view3D.getScale();
			}
            factor /= xdelta;
            // Adding 0.3 before truncating means a fraction rounds up only from 0.7. The stride is
            // never below 1.
            int jd = Math.max (1, (int) (factor + 0.3));
	        // nx0 counts polygons per row and nx1 counts corner points. Integer division drops
	        // leftover cells at the right edge; for example, 10 cells with jd = 3 give 3 polygons.
	        int nx0 = (jx2 - jx1) / jd;
			int nx1 = (nx0 + 1);
			int nx3 = nx1 * 3;
			Pix pa = new Pix (nx1, 1);
			Pix pb = new Pix (nx1, 1);
			double[] dbuf = new double[nx3];
			// Starting one row early makes the first pass only project corner points into p1 and
			// draw nothing. That row then becomes p0, so every drawn row has a previous row to
			// pair with.
			int jy = jy1 - 1;
			int k = 0;

            while (jy < jy2 && !cancel) {
				double y = ystart + (jy + 1) * ydelta;
                if (mercator) {
                    y = ViewMercader.mer2lat(y);
                }
				int i;
				// x and z are written only on the first pass. Later rows overwrite just the y
				// slots, so the x and z values from the first pass are reused.
				if (jy < jy1) {
	                int jx = jx1;
	                for (i = 0; i < nx3;) {
	                    dbuf[i++] = xstart + jx * xdelta;
	                    dbuf[i++] = y;
	                    dbuf[i++] = 0;
	                    jx += jd;
	                }
				} else {
	                for (i = 1; i < nx3; i += 3) {
	                    dbuf[i] = y;
	                }
				}
				// alternate the two pixel rows: p0 holds the previous row, p1 the current one
				Pix p0, p1;
                // k flips every row, so the row projected now becomes the previous row next time
                // without copying arrays.
                if (k == 0) {
					p0 = pa;
					p1 = pb;
				} else {
					p0 = pb;
					p1 = pa;
				}

				viewer.rwc2pix (dbuf, 0, 3, nx1, p1);
				if (jy >= jy1) {
	            	int jx = jx1;
	                // Corners go p0[i], p0[i+1], p1[i+1], p1[i], so the outline walks around the
	                // cell instead of crossing itself.
	                for (i = 0; i < nx0; i++) {
	                    tx[0] = p0.x[i];
	                    tx[1] = p0.x[i + 1];
	                    tx[2] = p1.x[i + 1];
	                    tx[3] = p1.x[i];
	                    ty[0] = p0.y[i];
	                    ty[1] = p0.y[i + 1];
	                    ty[2] = p1.y[i + 1];
	                    ty[3] = p1.y[i];
	                    // in view 13 skip cells with any corner at pixel x 0
	                    if (view != 13 || tx[0] != 0 && tx[1] != 0 && tx[2] != 0 && tx[3] != 0) {
	                        // pixels is row-major with stride nx, so jx and jy must stay inside
	                        // the nx-by-ny image. A pixels array is drawn without alpha; getRGB
	                        // colours keep theirs.
	                        int color = usePixels? pixels[jx + jy * nx]: bi.getRGB(jx, jy);
	                        gc.setColor(new Color(color, hasAlpha));
	                        gc.fillPolygon(tx, ty, 4);
	                    }
	                    jx += jd;
	                }
	            }
                // The stride derived from x is reused in y, so rows are thinned by the same jd.
                jy += jd;
                k = 1 - k;
	        }
		}
    }

	// imageObserver method
	@Override
	public boolean imageUpdate (Image img, int infoflags, int x, int y, int width, int height) {
        return true; // no need to wait
	}

    public int dataMode() {
        // The base plot always reports 1. Otherwise option bit 0x200 wins over 0x100.
        if (level == 0) {
            return 1;
        }
        if ((options & 0x200) != 0) {
            return 0;
        }
        if ((options & 0x100) != 0) {
            return -1;
        }
        return 1;
    }

	/**
	 * Find position at the current pixel location.
	 * @return Position specified in real world coordinates.
     */
    public Position getPosition() {
        // Every call fills and returns the same shared Position, so a later call overwrites what
        // an earlier caller holds.
        getPosition(px, py, mp);
        return mp;
    }

	/**
	 * Find position of given pixel in graph.
	 * @param px, py pixel x and y position
	 * @return Position specified in real world coordinates.
	 */
	public Position getPosition(int px, int py) {
		Position p = new Position ();
        getPosition(px, py, p);
        return p;
	}

    /**
     * Find Position in world coordinates of given pixel depending on view.
     * @param px, py pixel x and y position
     * @param p Position to fill
     */
    public void getPosition(int px, int py, Position p) {
        double[] rwc = new double[3];
        MPoint _pix = new MPoint(px, py);
        if (view == 12) {
            viewer.pix2rwc(_pix, rwc);
        } else {
            view2D.pix2rwc(_pix, rwc);
        }

        p.x = rwc[0];
        p.y = rwc[1];
        p.z = 0;
        p.t = -1;

        Layer lay = getBaseLayer();
        if (lay != null) {
            // The base layer may refine the position. t stays -1 unless the layer sets it.
            p = lay.getPositionMPlot(px, py, p);
        }
        if (p.t == -1) {
            // A positive time wins; otherwise the x coordinate stands in.
            p.t = time > 0? time: p.x; // x axis of plot is often time so use it if don't have something better
        }
        if (view == 13) {
            viewGeo.pix2rwc(_pix, rwc);
            p.lon = rwc[0];
            p.lat = rwc[1];
            p.alt = rwc[2];
        } else {
            p.lon = p.x;
            p.lat = p.y;
            p.alt = 0;
        }
        // getPoint reads this frame. Frame 1 means map views, frame 2 means view 15, and 0 means
        // anything else.
        if (isMapView()) {
            p.referenceFrame = 1;
        } else if (view == 15) {
            p.referenceFrame = 2;
        } else {
            p.referenceFrame = 0;
        }
    }

    /**
	 * Find pixel in current view given a position in real world coordinates.
	 * @param p Position in real world coordinates
	 * @return MPoint (int x and y) in pixels
     */
    public MPoint getPoint(Position p) {
        MPoint _pix = new MPoint();
        getPoint(p, _pix);
        return _pix;
    }
    
	public int getPoint(Position p, MPoint pix) {
		if (p.referenceFrame == 1) {
       	return getPoint(p.getLon(), p.getLat(), p.getAlt(), pix);
		}
		if (isMapView()) {
			// This converts the caller's Position in place before reading lon/lat/alt.
			p.car2geo();
   	    return getPoint(p.getLon(), p.getLat(), p.getAlt(), pix);
		}
    	return getPoint(p.getX(), p.getY(), p.getZ(), pix);
    }

    /**
     * Find pixel in current view given a position in real world coordinates.
     * @param p Position in real world coordinates
     * @param pix gets the double precision pixel coordinates
     */
    int getPoint(Position p, DPix pix) {
		// Unlike the MPoint overload, frame 2 here is also read as lon/lat/alt.
		if (p.referenceFrame == 1 || p.referenceFrame == 2) {
       	return getPoint(p.getLon(), p.getLat(), p.getAlt(), pix);
		}
		if (isMapView()) {
			p.car2geo();
   	    	return getPoint(p.getLon(), p.getLat(), p.getAlt(), pix);
		}
    	return getPoint(p.getX(), p.getY(), p.getZ(), pix);
    }
    /**
	 * Find pixel in current view given a position in world coordinates.
	 * @param x 
     * @param y 
     * @param z
     * @param pix gets the results
     */
    public int getPoint(double x, double y, double z, MPoint pix) {
        double[] rwc = new double[3];
        rwc[0] = x;
        rwc[1] = y;
        rwc[2] = z;
		return viewer.rwc2pix (rwc, pix);
	}

    /**
     * Find pixel in current view given a position in world coordinates.
     */
    int getPoint(double x, double y, double z, DPix pix) {
        double[] rwc = new double[3];
        rwc[0] = x;
        rwc[1] = y;
        rwc[2] = z;
        return viewer.rwc2dpix (rwc, pix);
    }
    
    int getPoint(double x, double y, double z, MPoint pix, boolean rangeAdjust) {
        double[] rwc = new double[3];
        rwc[0] = x;
        rwc[1] = y;
        rwc[2] = z;
		// rangeAdjust is passed on only in view 14.
		if (view == 14) {
        return viewer.rwc2pix (rwc, pix, rangeAdjust);
		}
		return viewer.rwc2pix (rwc, pix);
    }

    int getPoint(double x, double y, double z, DPix pix, boolean rangeAdjust) {
        double[] rwc = new double[3];
        rwc[0] = x;
        rwc[1] = y;
        rwc[2] = z;
        return viewer.rwc2dpix (rwc, pix);

    }

	/**
	 * Set number of segments used to draw ellipse the larger the number the smoother the ellipse looks.
	 */
	public void setEllipseDiv(int value) {
	    // A larger count draws smoother ellipses; the plot refreshes right away.
	    ediv = value;
	    refresh();
	}

	/**
	 * Get current view type.
	 */
	public String getView() {
	    // Names must stay in the order of the view numbers tested throughout this class.
	    return Parser
	            .get("YX,iYX,YiX,iYiX,XY,iXY,XiY,iXiY,XYZ,Polar,LatLon,Mercator,Geodetic,LatLonContinuous,3DGraph",
	                    view);
	}

	/**
	 * Get current complex display mode.
	 */
	public String getMode() {
	    return Parser.get(
	            "Mag,Phase,Real,Imag,RnI,RvI,10Log,20Log,X,Y,Z", mode);
	}

	/**
	 * True if current view is any type of map view.
	 */
	public boolean isMapView() {
	    return view == 13 || view == 12
	            || view == 11
	            || view == 14;
	}

    /**
     * True if using latitude/longitude, as opposed to mercator or other projection
     */
    boolean isLatLonView() {
        return view == 11 || view == 14;
    }

    /**
     * This covers every view from 1 to 15, so view 0 is not standard.
     */
    boolean isStandardView() {
        return view == 11 || view == 14 || view == 13 ||
        view == 12 || view == 15 || view == 9 || view == 10 ||
        isStandardXYView();
    }

    boolean isStandardXYView() {
        return view == 8 || view == 4 || view == 6 || view == 2 || view == 7 ||
                view == 3 || view == 5 || view == 1;
    }
	/**
	 * Get the next links in chain. This is used by the SYSTEM.
	 */
	@Override
	public Object getNextLink ()
	{
		return getBaseLayer ();
	}

    /**
     * Get the previous links in chain. This is used by the SYSTEM.
     */
    @Override
    public Object getPrevLink () {
        return mh;
    }

    /**
     * Centers and zooms with respect to the original ranges
     * @param xCenter the relative center wrt to X original range, ranging [0,1]
     * @param yCenter the relative center wrt to Y original range, ranging [0,1]
     * @param xZoom the relative zoom wrt X original range, ranging [0,1]
     * @param yZoom the relative zoom wrt Y original range, ranging [0,1]
     */
    public void centerAndZoom (double xCenter, double yCenter, double xZoom, double yZoom) {
        double xMin = orx1;
        double xMax = orx2;
        double yMin = ory1;
        double yMax = ory2;
        // For example, orx1..orx2 = 0..100 with xCenter 0.5 and xZoom 0.2 zooms to 40..60.
        double xCtr = xCenter == 0 ? xMin : (xMax - xMin) * xCenter + xMin;
        double yCtr = yCenter == 0 ? yMin : (yMax - yMin) * yCenter + yMin;
        double xDelta = (xMax - xMin) * xZoom / 2;
        double yDelta = (yMax - yMin) * yZoom / 2;
        zoom(new double[]{xCtr - xDelta, xCtr + xDelta, yCtr - yDelta, yCtr + yDelta}, 0);
        hardRefresh();
    }

    /**
	 * Return string name of X units being used to label tics.
	 * @see Format
	 */
	public String getXUnitsString() {
		return xnf.getCmult() + xnf.getUnits();
	}

    /**
	 * Return string name of Y units being used to label tics.
	 * @see Format
	 */
	public String getYUnitsString() {
		return ynf.getCmult() + ynf.getUnits();
	}

	/**
	 * Get x units ID.
	 */
	public int getXUnits() {
        // Map views 11, 12 and 14 report fixed units and ignore xUnitsID.
        if (view != 11 && view != 14 && view != 12) {
		    return xUnitsID;
        }
		return 61;
	}

	/**
	 * Get y units ID.
	 */
	public int getYUnits() {
        if (view != 11 && view != 14 && view != 12) {
		    return yUnitsID;
        }
		return 60;
	}

	/**
	 * Get z units ID.
	 */
	public int getZUnits() {
		return zUnitsID; 
	}

    /**
     * Set X multiplier for unit labels.
     *
     * @param mult Multiplier as an exponent of 10 (e.g. -3 for milli, 6 for Mega)
     */
    public void setXMult (int mult) {
        setMult(mult, 'X');
    }

    /**
     * Set X multiplier for unit labels.
     *
     * @param mult Multiplier as a string (e.g. "milli", "Mega")
     */
    public void setXMult(String mult) {
        setMult(mult, 'X');
    }

    /**
	 * Set multiplier for unit labels for given axis.
	 * @param obj Multiplier (e.g. "milli", "Mega").
	 * @param axis Axis identifier (e.g. X or Y).
	 */
	public void setMult (Object obj, char axis) {
        if (axis == 'X') {
            // Units are read before the format is rebuilt, and the exponent is read back from the
            // parsed multiplier. An axis other than X or Y only refreshes.
            xnf = new Format("###0.### " + "?" + DataFile.getUnitsNameShort(getXUnits()));
            xnf.setExp(obj);
            xMult = xnf.getExp();
        } else if (axis == 'Y') {
            ynf = new Format("###0.### " + "?" + DataFile.getUnitsNameShort(getYUnits()));
            ynf.setExp(obj);
            yMult = ynf.getExp();
        }
        refresh();
    }

    /**
     * Set Y multiplier for unit labels.
     *
     * @param mult Multiplier as a string (e.g. "milli", "Mega")
     */
    public void setYMult(String mult) {
        setMult(mult, 'Y');
    }

    /**
     * Set Y multiplier for unit labels.
     *
     * @param mult Multiplier as an exponent of 10 (e.g. -3 for milli, 6 for Mega)
     */
    public void setYMult(int mult) {
        setMult(mult, 'Y');
    }

    /**
	 * Set multiplier for unit labels for given axis.
	 * @param mult Multiplier as an exponent of 10
	 * @param axis Axis identifier (e.g. X or Y).
	 */
	public void setMult (int mult, char axis) {
        if (axis == 'X') {
		xnf = new Format ("###0.### " + "?" + DataFile.getUnitsNameShort (getXUnits ()));
            xnf.setExp(mult);
		xMult = mult;
        } else if (axis == 'Y') {
            ynf = new Format ("###0.### " + "?" + DataFile.getUnitsNameShort (getYUnits ()));
            ynf.setExp(mult);
            yMult = mult;
        }
		refresh ();
	}

    /**
     * Set X units of plot
     *
     * @param units One of the base units CV or SI unit as found in DataFile.getUnitsXXX (ID) call.
     */
    public void setXUnits(int units) {
        setXUnits(units, true);
    }

    /**
     * Set X units of plot
     */
    public void setXUnits(String units) {
        setXUnits(units.equalsIgnoreCase("DEFAULT") ? -1 : DataFile.getUnitsID(units), true);
    }

    private boolean setXUnits(int units, boolean refresh) {
        // A negative value picks the base layer's units when more than one layer is present,
        // otherwise 0. The plot refreshes only on a real change.
        if (units < 0) {
            units = layers.size() > 1? getBaseLayer().getXUnits(): 0;
        }
        boolean xUnitsChanged = units != xUnitsID;
        if (xUnitsChanged) {
            xUnitsID = units;
            if (refresh) {
                refresh();
            }
        }
        return xUnitsChanged;
    }

    /**
     * Set Y units of plot
     *
     * @param units One of the base units CV or SI unit as found in DataFile.getUnitsXXX (ID) call.
     */
    public void setYUnits(int units) {
        setYUnits(units, true);
    }

    /**
     * Set Y units of plot
     */
    public void setYUnits(String units) {
        setYUnits(units.equalsIgnoreCase("DEFAULT") ? -1 : DataFile.getUnitsID(units), true);
    }

    private boolean setYUnits(int units, boolean refresh) {
        if (units < 0) {
            units = layers.size() > 1? getBaseLayer().getYUnits(): 0;
        }
        boolean yUnitsChanged = units != yUnitsID;
        if (yUnitsChanged) {
            yUnitsID = units;
            if (refresh) {
                refresh();
            }
        }
        return yUnitsChanged;
    }

    /**
     * Set Z units of plot
     *
     * @param units One of the base units CV or SI unit as found in DataFile.getUnitsXXX (ID) call.
     */
    public void setZUnits(int units) {
        setZUnits(units, true);
    }

    /**
     * Set Z units of plot
     */
    public void setZUnits(String units) {
        setZUnits(units.equalsIgnoreCase("DEFAULT") ? -1 : DataFile.getUnitsID(units), true);
    }

    private boolean setZUnits(int units, boolean refresh) {
        if (units < 0) {
            units = layers.size() > 1? getBaseLayer().getZUnits(): 0;
        }
        boolean zUnitsChanged = units != zUnitsID;
        if (zUnitsChanged) {
            zUnitsID = units;
            if (refresh) {
                refresh();
            }
        }
        return zUnitsChanged;
    }

    public boolean setXYZUnits(int xunits, int yunits, int zunits, boolean refresh) {
        // All three setters always run, so at most one refresh follows.
        boolean xUnitsChanged = setXUnits(xunits, false);
        boolean yUnitsChanged = setYUnits(yunits, false);
        boolean zUnitsChanged = setZUnits(zunits, false);
        boolean unitsChanged = xUnitsChanged || yUnitsChanged || zUnitsChanged;
        if (refresh && unitsChanged) {
            refresh();
        }
        return unitsChanged;
    }

    /**
     * Set X axis label of plot to be displayed in the rendering area. The default units label will be used instead in case
     * of invalid parameters.
     * @param label Axis label.
     */
    public void setXAxisLabel(String label) {
        // The current custom Y label is passed back so it is kept.
        setAxisLabels(label, customYAxisLabel);
    }

    /**
	 * Get X axis label of plot.
     * @return Default label or custom axis if set up.
	 */
    public String getXAxisLabel() {
        return customXAxisLabel != null ? customXAxisLabel : DataFile.getUnitsName(xUnitsID);
    }

    /**
     * Set Y axis label of plot to be displayed in the rendering area. The default units label will be used instead in case
     * of invalid parameters.
     * @param label Axis label.
     */
    public void setYAxisLabel(String label) {
        setAxisLabels(customXAxisLabel, label);
    }

    /**
     * Get Y axis label of plot.
     * @return Default label or custom axis if set up.
     */
    public String getYAxisLabel() {
        return customYAxisLabel != null ? customYAxisLabel : DataFile.getUnitsName(yUnitsID);
    }

    /**
     * Set Z axis label of plot to be displayed in the rendering area. The default units label will be used instead in case
     * of invalid parameters.
     * @param label Axis label.
     */
    public void setZAxisLabel(String label) {
        setAxisLabels(customXAxisLabel, customYAxisLabel, label);
    }

    /**
     * Get Z axis label of plot.
     * @return Default label or custom axis if set up.
     */
    public String getZAxisLabel() {
        return customZAxisLabel != null ? customZAxisLabel : DataFile.getUnitsName(zUnitsID);
    }

    /**
     * Set labels for X/Y-axis of plot to be displayed in the rendering area. The default units label will be used instead in case
     * of null parameters.
     *
     * @param xLabel Label for X axis. Default x-axis label will be used if null or empty.
     * @param yLabel Label for Y axis. Default y-axis label will be used if null or empty.
     */
    public void setAxisLabels(String xLabel, String yLabel) {
        // An empty label clears the custom label, and the default units name is used again.
        if (xLabel == null || !xLabel.equals(customXAxisLabel)) {
            customXAxisLabel = xLabel != null && !xLabel.isEmpty() ? xLabel : null;
        }
        if (yLabel == null || !yLabel.equals(customYAxisLabel)) {
            customYAxisLabel = yLabel != null && !yLabel.isEmpty() ? yLabel : null;
        }
        // Labels only need a repaint, not a refresh.
        panel.repaint();
    }

    /**
     * Set labels for X, Y, and Z-axis of plot to be displayed in the rendering area. The default units label will be used
     * instead in case of null parameters.
     *
     * @param xLabel Label for X axis. Default x-axis label will be used if null or empty.
     * @param yLabel Label for Y axis. Default y-axis label will be used if null or empty.
     * @param zLabel Label for Z axis. Default z-axis label will be used if null or empty.
     */
    private void setAxisLabels(String xLabel, String yLabel, String zLabel) {
        if (xLabel == null || !xLabel.equals(customXAxisLabel)) {
            customXAxisLabel = xLabel != null && !xLabel.isEmpty() ? xLabel : null;
        }
        if (yLabel == null || !yLabel.equals(customYAxisLabel)) {
            customYAxisLabel = yLabel != null && !yLabel.isEmpty() ? yLabel : null;
        }
        if (zLabel == null || !zLabel.equals(customZAxisLabel)) {
            customZAxisLabel = zLabel != null && !zLabel.isEmpty() ? zLabel : null;
        }
        panel.repaint();
    }
    /**
     * Get the number of frames used to compute the scale when autoscaling.
     */
    public int getScaleAvg() {
        return scaleAvg;
    }

    /**
     * Set the number of frames for scale averaging
     */
    public void setScaleAvg(int scaleAvg) {
        this.scaleAvg = scaleAvg;

        // The 256 cap applies only while scale bit 0x40 is set. Layers from index 1 on are
        // updated; other values are stored uncapped.
        if ((scale & 0x40) != 0) {
            if (this.scaleAvg > 256) {
                Shell.warning("MPlot.setScaleAverage: autoscale length capped to max for NOAVERAGE:256 user specified:"
                        + this.scaleAvg);
                this.scaleAvg = 256;
            }
            Layer lay;
            for (int n = 1; n < layers.size(); n++) {
                lay = (Layer) layers.get(n);
                lay.setAutoscaleBuffersMaxActive(this.scaleAvg);
            }
        }
    }


    /**
     * Set whether the map is maximized after a drag box.
     */
    public static void setMaxMapOnDragBox(boolean maximizeMap) {
        maxMapOnDragBox = maximizeMap;
    }

    public void setDrawingSurface(BufferedImage img) {
        // Slopes are pixels per unit. For example, width 800 over -180..180 gives mxx ≈ 2.22 and
        // mxb = 400. An empty range makes the slope infinite.
        mxx = ((double) img.getWidth()) / (rx2 - rx1);
        myy = ((double) img.getHeight()) / (ry2 - ry1);
        mxb = -(rx1 * mxx);
        myb = -(ry1 * myy);
    	final double p = 1e-5;
    	// This is set only in view 14, when x passes the default longitude limits by more than p.
    	// It is never cleared here.
    	if (( rx1 < LONGITUDE_DEFAULT_MIN  - p || rx2 > LONGITUDE_DEFAULT_MAX + p) && view == 14) {

    			extendedRange = true;
    			}
    	// Each call replaces gc, so later drawing goes to the newest image.
    	gc = img.createGraphics();
    }

    public void setUseDBImageBackup(boolean useDBImageBackup) {
        this.useDBImageBackup = useDBImageBackup;
    }


    /** Controls usage of a flag which will decrease memory consumption at the cost of slightly reduced performance. */
    public static void setNeverUseDBImageBackup(boolean neverUseBackupIfNull){
    	// Static, so this setting applies to every MPlot.
    	neverUseDBImageBackup = neverUseBackupIfNull;
	}

    /** Determines whether or not to use a date string for the time value, based on the 'readout' flags,
     *  the view type and the units.
     * @param units The units of the time value.
     * @param t The time value.
     * @return True if should use a date string, false if not (e.g. use the actual number)
     */
    private boolean useDateString(int units, double t){
    	// True only when readout bit 0x4000000 is set, the view is not a map, 3D or type 10 view,
    	// units is 1 or 4, and |t| exceeds 100; for example t=50 always gives false.
    	return (readout&0x4000000)>0   &&  !isMapView()  &&
    				 view!=10   &&   !is3DView()    &&
    				(units==1 || units==4)
                      &&   Math.abs(t)>100.0;
    }

    public void hardRefresh(){
    	resetForRefresh();resize();refresh(0);
    }

    public void setDragAndDrop(boolean allow,MessageQueue mq){
    	allowDragAndDrop = allow;
    	// The target is built once, so later calls keep the first queue, and passing false leaves
    	// an existing target attached to the panel.
    	if(allow && stringDropTarget==null)
           stringDropTarget = new StringDropTarget(MW.panel,mq);
    }
    public boolean isDragAndDropEnabled(){return allowDragAndDrop;}
    /** Drop target that turns a dropped string into a Table and posts it as a DROPDATA message */
    private class StringDropTarget implements DropTargetListener{
    	private DropTarget dt = null;
    	private String str = null;
        private MessageQueue mq = null;
    	public StringDropTarget(Component comp,MessageQueue mq) {
            this.mq = mq;
    		dt = new DropTarget(comp,3,this);    // DnDConstants.ACTION_COPY_OR_MOVE=3
    	}

        @Override
    	public void drop(DropTargetDropEvent dtde) {
    			try {
    				Transferable tr = dtde.getTransferable();
    				if(tr.isDataFlavorSupported(DataFlavor.stringFlavor)){
    					dtde.acceptDrop(3);
    					str = (String) tr.getTransferData(DataFlavor.stringFlavor);
    					// This inner catch means a parse failure is only printed and the drop is
    					// still completed below.
    					try{
                            Table t;
                            // Parsed as XML only when "<XML>" starts within the first 10
                            // characters; anything else goes to the Table string constructor.
                            if(str.indexOf("<XML>")!=-1 && str.indexOf("<XML>")<10){
                                Table xmlT = new Table();
                                XmlFile.fromXML(str,xmlT);
                                t = xmlT.getTable("XML");
                            }else{
                                t = new Table(str);
                            }
                            // A null table posts no DROPDATA message.
                            if(t !=null) mq.put("DROPDATA", 0, t, "MAIN");
    					}catch(Exception e){
                            Shell.printStackTrace("MPlot Exception in dropData",e);
                        }
    					dtde.getDropTargetContext().dropComplete(true);
    				}
    			} catch(Exception e) {Shell.printStackTrace(e);}
    	   	}
        @Override
    	public void dragEnter(DropTargetDragEvent dtde) {
    		dtde.acceptDrag(3);
    	}
        @Override
    	public void dragExit(DropTargetEvent dte){}
        @Override
    	public void dragOver(DropTargetDragEvent dtde){}
        @Override
    	public void dropActionChanged(DropTargetDragEvent dtde){}
    }

     @Deprecated
	 public double getXS(){return getXStart();} 
     private void setXS(double value){ setXStart(value);}
     private double getXS(int layer){ return getXStart(layer);}
     private void setXD(double d){ setXDelta(d);}
     private double getXD(){ return getXDelta();}
     private double getXD(int layer){ return getXDelta(layer);}

	public void setUseMousePosition(boolean useMousePosition) {
		this.useMousePosition = useMousePosition;
	}

	public boolean hasExtendedRange() {
		return extendedRange;
	}

	public void setCurrentMMBClickedLocation(Point currentMMBClickedLocation) {
		this.currentMMBClickedLocation = currentMMBClickedLocation;
	}

    public boolean is3DView() {
        // View types 15 and 9 count as 3D; they also disable date strings in readouts.
        return view==15 || view==9;
    }

    /**
     * Fraction of the outer x range now shown, e.g. orx1=0, orx2=100, rx1=20, rx2=70 gives 50/100
     * = 0.5. At most one side is clamped to the outer bounds. If orx1 equals orx2 the division
     * yields Infinity or NaN.
     */
    double getZoomLevelAsDecimal() {
        double x1ToUse = rx1;
        double x2ToUse = rx2;
        if (rx1 < orx1) x1ToUse = orx1;
        else if (rx2 > orx2) x2ToUse = orx2;
        double zoomedRange = Math.abs(x1ToUse-x2ToUse);
        double outerRange = Math.abs(orx1-orx2);
        return zoomedRange/outerRange;
    }

    /** Allows 'cuts' to be operational for a piped 2D layer. */
    @InternalUseOnly public void setCutsSwitchOnForPipedLayer2D(boolean cutsOnPipedLayer2D){ this.cutsOnPipedLayer2D = cutsOnPipedLayer2D; }
    boolean getCutsSwitchOnForPipedLayer2D(){ return cutsOnPipedLayer2D; }
    private void nullArchivedFrames(){archivedFrames = null;}

    /** Controls whether a map refresh clears the frame. */
    public static void setMapRefreshShouldClear(boolean mapRefreshShouldClear) {
        MPlot.mapRefreshShouldClear = mapRefreshShouldClear;
    }

}
