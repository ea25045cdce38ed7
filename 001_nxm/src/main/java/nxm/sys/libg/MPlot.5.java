package nxm.sys.libg;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Table;

public class MPlot extends MWindow implements  MessageHandler,DataTypes,Constants,Chainable,ImageObserver,MouseWheelListener {

	@InternalUseOnly("since 3.3.1")
    public int view = 0;
	private int axis = 0;
	@InternalUseOnly("since 3.3.1")
    public int mode = 0;
	@InternalUseOnly("since 3.3.1")
    public int scale = 0;
	private int readout = 0;
	private int readoutExt = 0;
	private int READOUT_OPTION_MAIN = 1;
	private int READOUT_OPTION_EXT = 2;
	@Deprecated
	public int options = 0;
	public int ix1,ix2,ix21;      // plot screen dimensions
	public int iy1,iy2,iy21;      // plot screen dimensions
	public double rx1,rx2;        // current view min/max
	public double ry1,ry2;        // current view min/max
	public double rz1,rz2;        // current view min/max
	private double brx,bry;          // starting view center
	private double brxd,bryd;        // starting half view width/height
	public double orx1,orx2;      // original data min/max
	public double ory1,ory2;      // original data min/max
	public double orz1,orz2;      // original data min/max
	private double minRange=50;
	private double maxRange=100;
	private boolean dblClickZoom = false;
	
	public volatile int popupCount = 0;

	private double [] bvp = new double[3];
	private double [] nvp = new double[3];

	private Position mm;
	private int scroll;
	private int isx,isxd,isxy,isy,isyd,isyx;
	private boolean isLowHScroll = false;
	private boolean isHighHScroll = false;
	private boolean isLowVScroll = false;
	private boolean isHighVScroll = false;
	private GLegend legend;
	private boolean showDeltas;
	int scaleAvg = 8;
	
	
	@InternalUseOnly("since 3.5.1")
    public KeyVector layers;
	@InternalUseOnly("since 3.5.1")
    public KeyVector features;

	@InternalUseOnly("since 3.5.1")
    public View viewer;
	@InternalUseOnly("since 3.5.1")
    public View3D view3D;
	@InternalUseOnly("since 3.5.1")
    public ViewGeo viewGeo;
	@InternalUseOnly("since 3.5.1")
    public boolean xvy;
	private boolean needRefresh;
	private int zmode=0;

	@Deprecated
	public int dRangeUnits = 1;

	private int lmbButton = 3;
	private int mmbButton = 2;
	private int rmbButton = 4;

	Feature elasticFeature = null;
	private boolean elasticFeatureSelected = false;
	private ResizeBox.Handle elasticHandle = ResizeBox.Handle.NONE;
	
	private LayerDrawable layerDrawable = null;
	
	private int wmsLayerCnt;

	public void configure(String menuname) {
		if (menuname.equals("VIEW")) {
			new GMenu(this,"View","YX,iYX,YiX,iYiX,XY,iXY,XiY,iXiY,XYZ,Polar,LatLon,Mercator,Geodetic,LatLonContinuous,3DGraph",view,0,this);
		} else if (menuname.equals("SCALE")) {
			int cfg = 144;
			GDialog gd = (GDialog)new GDialog(null,"ScaleDialog",340,120,"Apply,Submit,Cancel","Apply",0,this);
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
}
