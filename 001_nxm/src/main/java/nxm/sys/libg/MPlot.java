package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;
import java.text.DecimalFormat;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Format;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.MFormat;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Transform;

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

    public Pix pix= new Pix(4096,0);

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

}
