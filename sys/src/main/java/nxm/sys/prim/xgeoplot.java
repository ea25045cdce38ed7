package nxm.sys.prim;

import java.awt.Color;
import java.util.concurrent.atomic.AtomicInteger;

import nxm.sys.inc.Installation;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.XGeoPlotIF;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.MaskValue;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.StateVector;
import nxm.sys.lib.Table;
import nxm.sys.lib.Util;
import nxm.sys.lib.XmUtil;
import nxm.sys.libg.Feature;
import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerGeo;
import nxm.sys.libg.LayerT5;
import nxm.sys.libg.Line;
import nxm.sys.libg.MColor;
import nxm.sys.libg.MPlot;

/** xgeoplot class
 * 
 * Primitive to emulate the XGEOplot geoLocation plot utility.
 * 
 **/

public class xgeoplot extends plot implements XGeoPlotIF  {
	
    private enum T5REC_MODMASK_BITS {
    	
        // have them listed from RTL to LTR, with the RT most first line 0, next line1, etc	
    	
		ALT,				// 0
		LAT,				// 1
		LON,				// 2
		NAME,				// 3
		AZIM,				// 4
		ELEV,				// 5
		ROLL,				// 6
		R,					// 7
		A,					// 8
		B,					// 9
		COLOR,				// 10
		SYMBOL,				// 11
		SIZE,				// 12
		CONE,				// 13
		INVERT				// 14
    }
    
    private enum T5TEXT_MODMASK_BITS {
    	
        // have them listed from RTL to LTR, with the RT most first line 0, next line1, etc
		
		ALT,				// 0
		LAT,				// 1
		LON,				// 2
		NAME,				// 3
		TEXT,				// 4
		COLOR,				// 5
		SYMBOL,				// 6
		SIZE,				// 7
		INVERT				// 8
    }

	private boolean debug = false;							// debug messages set to true
	private String resName_XCLICK = null;					// optional result name for X mouse clicks
	private String resName_YCLICK = null;					// optional result name for Y mouse clicks
	
	private LayerGeo geoLayers[] = null;
	private StateVector stateVectors[] = null;
	private String markerName = null;
	private double referenceTime = 0;						// reference time
	
	private static final int XGEO_SETVIEW_LATLON     = 1;	// XM SETVIEW info, LATLON setting
	private static final int XGEO_SETVIEW_PERSPECTIVE= 2;	// XM SETVIEW info, perspective view
	private static final int XGEO_SETVIEW_SVA        = 3;	// XM SETVIEW info, SVA view
	private static final int XGEO_SETVIEW_SVB        = 4;	// XM SETVIEW info, SVB view
	
	private static AtomicInteger t5AutoNameCounter = new AtomicInteger(1);

    
	@Override
	public int open() {
		int status = super.open();

		debug      = MA.getState("/DEBUG",debug);
		String xmTitle = MA.getCS("/XN", "XGEOPLOT");
		String mtag = MA.getS("/MTAG",null);								// mtag (parse result names)
		parseMTAG(mtag);

		MW.setTitle(xmTitle);
		info("mtag " + mtag + " res names X -> " + resName_XCLICK + ", Y -> " + resName_YCLICK);
		
		String siteFile = MA.getS("SITE","SITE");							// site file
		Position sitePos = new Position(M,siteFile);
		info("SITE FILE = " + siteFile + ", pos " + sitePos);

		String svString = MA.getRaw("SV");									// SV file(s) string
		if (svString == null) svString = "";								// no SV files is OK, use an empty string
		Args.SplitArg splitSVs = MA.getSplitArg(svString,'|');
		int numSVs = splitSVs.getFields();
		info("State Vectors " + svString + " # = " + numSVs);
		
		if (numSVs > 0) {
			stateVectors = new StateVector[numSVs];
			for(int i=0;i<splitSVs.getFields();i++) {
				stateVectors[i] = new StateVector(M,splitSVs.getField(i));
				debug("SV[" + i + "] = " + stateVectors[i]);
			}			
		}
		
		// get reference time. Currently not used
		referenceTime = MA.getD("REFTIME",referenceTime);

		// open up the geo layers
		initGeoLayers(sitePos);

		return status;
	}
	
    @Override
    public int processMessage(Message msg) {
		boolean fromMe = (msg.from == this);
        boolean fromMPlot = (msg.from instanceof MPlot);
		int retStatus = 0;
		String msgName = msg.getName();

		// High-rate UI messages are left out of debug output.
		if (debug && !"POINTER".equals(msgName) && !"FOCUS".equals(msgName) && !"REFRESH".equals(msgName) && !"DRAG".equals(msgName) && !"RESIZE".equals(msgName) && !"PAINT".equals(msgName)) {
			debug("got message " + msg.getName() + " from " + Util.getClassName(msg.from) + " fid " + msg.getFromID() + " info " + msg.info + " data " + msg.data);
			debug("  fromMe? " + fromMe + " from MPlot " + fromMPlot);
		}

		// The messages this class sends to itself are handled first. Messages from the plot widget
		// always go to the parent, and anything unhandled falls back to it.
		if (fromMe) {
			// sent message from me
			if (!processMessageFromMe(msg)) {
				// don't process, so use parent
				retStatus = super.processMessage(msg);
			}
			
		} else if (fromMPlot) {
			// let parent handle point/click/setd from mplot
			retStatus = super.processMessage(msg);
			
		} else {
			// message from external entity
			if (!processExternalMessage(msg)) {
				// don't process, so use parent
				retStatus = super.processMessage(msg);
			}
		}
		
		return retStatus;
    }

	/** process message from me, see if we handle it, if not, send it up (return false)
	 * 
	 * @param msg *
	 * @return true if handled, false if not handled **/
	private boolean processMessageFromMe(Message msg) {
		boolean processed = true;
		if (msg.getName().equals("MARK")) {
			Position pos = (Position)msg.data;
			// This needs MTAG to have set both result names. Otherwise the keys become "XM.null".
			MR.put("XM." + resName_XCLICK,pos.getLon());
			MR.put("XM." + resName_YCLICK,pos.getLat());
		} else {
			processed = false;
		}
		return processed;
	}
	
	/** process external message, see if we handle it, if not, send it up (return false)
	 * 
	 * @param msg *
	 * @return true if handled, false if not handled 
	 **/
	private boolean processExternalMessage(Message msg) {
		boolean processed = true;
		
		try {
			if (msg.getName().equals("T5REC") || msg.getName().equals("T5TEXT")) {
				processT5TEXTorT5REC(msg);
			} else if (msg.getName().equals("T5LAYER")){
				processT5LAYER(msg);
			} else if (msg.getName().equals("TRACE")) {
				processTRACE(msg);
			} else if (msg.getName().equals("MARKER")) {
				processMARKER(msg);
			} else if (msg.getName().equals("SETD")) {
				// set data message - used to enable/disable features
				processSETD(msg);
			} else if (msg.getName().equals("NEWFILE")) {
				// new file message
				processNEWFILE(msg);
			} else if (msg.getName().equals("REREAD")) {
				// REREAD data file on next render
				processREREAD(msg);
			} else if (msg.getName().equals("SETVIEW")) {
				// set view
				processSETVIEW(msg);
			} else if (msg.getName().equals("ZOOM")) {
				// set zoom
				processZOOM(msg);
			} else if (msg.getName().equals("OVERLAY")) {
                openFileWithLimits(msg);
			} else {
				processed = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			warn("Could not process " + msg.getName() + " message - exception " + e);				
		}
		
		return processed;
	}

	private int processREREAD(Message msg) {
	int status = 0;
	Layer layer;
	
        if (msg.info == 0) {    
                // Layer 0 is skipped because the plot's layer list is 1-based.
                for (int n=1; n<MP.layers.getSize(); n++) {
                    layer = (Layer)MP.layers.get(n);
                    print("REREAD - > Layer = " + layer + ", file " + layer.getFile().getURL());
		    Table layerTable = getLayerTable(layer, ""+msg.data);
		    layer.close();
                    // Each layer is reopened from its own URL with the qualifier table appended,
                    // which keeps the previous color unless the message overrides it.
                    setFile(layer.getFile().getURL() + layerTable.toString());
		}
	} else {
           	layer = getLayer(msg.info);
		if (layer != null) {
                        print("REREAD - > Layer = " + layer + ", file='" + layer.getFile().getURL() + "'");
			Table layerTable = getLayerTable(layer, ""+msg.data);
			layer.close();
			setFile(layer.getFile().getURL() + layerTable.toString());
		}else {
			warn("REREAD Could not find layer number" + msg.info);
		}
	}
		return status;
	}

	/** 
	 * Get the layer table data object. Set the COLOR tag
	 * to the previous color from the layer (if one is not
	 * specified in the file name). Also merge in any qualifier
	 * tags from the file name.
	 *  
	 * @param layer
	 * @param fileStr
	 * @return the layer table
	 */
	private Table getLayerTable(Layer layer, String fileStr) {
		FileName fname = new FileName(fileStr);
		Table qualTable = fname.getQualifierTable();
		Color prevColor = layer.getLine().getColor();

		Table tempTab = new Table();
		// The old color goes in first so that a COLOR qualifier in the merged table can replace
		// it.
		tempTab.put("COLOR",MColor.toString(prevColor));

		Table layerTable = new Table();
		layerTable.put("LAYER", tempTab);

		if (qualTable != null) {
			layerTable.merge(qualTable);
		}
		
		return layerTable;
	}

	private int processSETD(Message msg) {
		int modMask;
		String key;
		int status = 0;

		Table dataTab = Convert.o2t(msg.data);
		key = dataTab.getS("OBJECT");
		double dval = dataTab.getD("VALUE");

		debug("Processing " + msg.getName() + " info " + msg.info + " key " + key + " dval " + dval);
		modMask = (int)dval;

		if (key.equals("LAYER") && msg.info >= 0) {
			status = processSETD_LAYER(msg.info,modMask);
		} else if (key.equals("EVENT") && msg.info > 0){
			status = processSETD_EVENT(msg.info,modMask);
		} else {
			warn("Unrecognized key: " + key + " for SETD message");
		}
		return status;
	}
	
	private int processSETD_LAYER(int layNum, int modMask) {
		Layer layer;

		layer = getLayer(layNum);
		if (layer != null) {
			debug("SETD_LAYER for layer '" + layer.getClass() + "'");
			// The mask value selects the action. 0 disables the layer globally, 1 enables it, and
			// anything above 1 is read as bit flags, each adding one enable name to a
			// '|'-delimited string.
			if (modMask == 0) {
				layer.setEnable("-GLOBAL");
			}
			if (modMask == 1) {
				layer.setEnable("+GLOBAL");
			}
			if (modMask > 1) {
				StringBuffer sb = new StringBuffer("|");

				// Bits 1 through 4 reuse the SETVIEW constants only for their numbers. They map to
				// GLOBAL, LABELS, BSTORE and BASE, not to view settings.
				if (btest(modMask,XGEO_SETVIEW_LATLON))
					sb.append("GLOBAL|");
				if (btest(modMask,XGEO_SETVIEW_PERSPECTIVE))
					sb.append("LABELS|");
				if (btest(modMask,XGEO_SETVIEW_SVA))
					sb.append("BSTORE|");
				if (btest(modMask,XGEO_SETVIEW_SVB))
					sb.append("BASE|");
				if (btest(modMask,5))
					sb.append("ZOOM|");
				if (btest(modMask,6))
					sb.append("FASTBASE|");
				if (btest(modMask,7))
					sb.append("FASTZOOM|");
				debug("Enables string '" + sb + "'");
				layer.setEnable(sb.toString());
			}
		} else {
			warn("Could not find layer number " + layNum + ", # layers = " + MP.getLayers().size());
		}

		return 0;
	}

	private int processSETD_EVENT(int eventNum, int modMask) {
		int glNum = eventNum - 1;				// make events zero based

		// Event numbers are 1-based, and SETD only routes here when info > 0. A null geoLayers,
		// which happens when fewer than two state vectors exist, throws here and is caught
		// upstream.
		if (glNum <= geoLayers.length-1) {
			LayerGeo geoLay = geoLayers[glNum];

			if (modMask == 0) {
				geoLay.setEnable("-GLOBAL");
			}
			if (modMask == 1) {
				geoLay.setEnable("+GLOBAL");
			}
			if (modMask > 1) {
				StringBuffer sb = new StringBuffer("|");

				if (btest(modMask,XGEO_SETVIEW_LATLON))
					sb.append("GLOBAL|");
				if (btest(modMask,XGEO_SETVIEW_PERSPECTIVE))
					sb.append("LABELS|");
				if (btest(modMask,XGEO_SETVIEW_SVA))
					sb.append("BSTORE|");
				if (btest(modMask,XGEO_SETVIEW_SVB))
					sb.append("BASE|");
				if (btest(modMask,5))
					sb.append("ZOOM|");
				if (btest(modMask,6))
					sb.append("FASTBASE|");
				if (btest(modMask,7))
					sb.append("FASTZOOM|");
				debug("Enables string '" + sb + "'");
				geoLay.setEnable(sb.toString());			
			}
		} else {
			warn("SETD_EVENT - Invalid event number " + eventNum + " num events = " + geoLayers.length);
		}
		return 0;
	}

	private int processNEWFILE(Message msg) {
		int retStatus = 0;
		Table dataTab = Convert.o2t(msg.data);
		int fileTypes = msg.info;
		String filenames = dataTab.getS("FILENAME");

		// process new file event, 0 = both, 2 = state vectors, 4 = event
		if (fileTypes == 0) fileTypes = 3;				// allow new event and state vectors

		switch (fileTypes) {
		case 3:
			retStatus = processNEWFILE_EVENT(filenames);
			// fall through to load the state vectors as well
		case 2:
			retStatus = processNEWFILE_STATEVECTOR(filenames);
			break;
		case 4:
			retStatus = processNEWFILE_EVENT(filenames);
			break;			
		}

		return 0;
	}

	/**
	 * process newfile event command. This uses a '|' separated list
	 * of event files. This overwrites any existing GEO layers so that
	 * you go from event 1 -> event n. If n < total # of events, you
	 * need to disable those events.
	 * 
	 * @param filenames '|' separated list of event files
	 * @return 0
	 */
	private int processNEWFILE_EVENT(String filenames) {
		debug("Processing NEWFILE event " + filenames);
		Args.SplitArg sa = MA.getSplitArg(filenames,'|');
		int numEvents = sa.getFields();

		if (numEvents > 0) {
			for(int i=0;i< numEvents;i++) {
				String name = sa.getField(i);
				debug("Event[" + i + "] = " + name);

				loadEventFile(name);
			}
		}
		return 0;
	}

	/**
	 * process newfile state vector command. This uses a '|' separated list
	 * of state vector files.
	 * 
	 * Note: should add catch to re-init GEO layers in case the number
	 * of state vectors is different than the previous. This is a 
	 * topic TBD
	 * 
	 * @param filenames '|' separated list of state vector files
	 * @return 0
	 */
	private int processNEWFILE_STATEVECTOR(String filenames) {
		debug("Processing NEWFILE state vector " + filenames);
		warn("------------> TBD -- how to process new state vectors...");
		Args.SplitArg sa = MA.getSplitArg(filenames,'|');
		int numSVs = sa.getFields();

		if (numSVs > 0) {
			// The array is replaced with empty slots and no StateVector is built from the names,
			// so later use of stateVectors sees nulls.
			stateVectors = new StateVector[numSVs];

			for(int i=0;i< numSVs;i++) {
				String name = sa.getField(i);
				debug("SV[" + i + "] = " + name);
			}			
		} else {
			warn("No files found in string " + filenames);
		}
		return 0;
	}

	/** process marker event
	 * 
	 * @param msg 
	 * @return 0
	 */
	private int processMARKER(Message msg) {
		int colorNum = msg.info;
		Table dataTab = Convert.o2t(msg.data);
		String oldMarkerName = markerName;
		Feature marker = null;

		// if there is no marker name set, set it to "MARKER" (from the XM MARK message)
		if (markerName == null) {
			debug("MARKER - creating feature for PLOT ...");
			markerName = new String("MARKER");
			
			// create a new feature and add to the plot's feature table using the markerName
			marker = new Feature();
			marker.setType("OSYMBOL");
			MP.addFeature(markerName,marker);
		} else {
			// get the existing marker from the features table
			debug("MARKER - getting '" + markerName + "' feature from PLOT ...");
			marker = (Feature)MP.getFeatures().get(markerName);
		}
		debug("MARKER - marker name '" + markerName + "' marker " + marker);
		
		if (dataTab != null) {
			debug("MARKER - setting X = " + dataTab.getD("VAL2") + " Y = " + dataTab.getD("VAL1") +" Z = " + dataTab.getD("VAL3"));
			// -999 means "leave unchanged" for lat and lon. Alt and text change only when their
			// keys are present.
			double lat = dataTab.getD("VAL1",-999);
			double lon = dataTab.getD("VAL2",-999);
			double alt = dataTab.getD("VAL3");
			String newMarkerName = dataTab.getS("VAL4","");
			String text = dataTab.getS("VAL5");

			if (lon != -999)
				marker.setX(lon);
			if (lat != -999)
				marker.setY(lat);
			if (dataTab.containsKey("VAL3"))
				marker.setZ(alt);
			if (!newMarkerName.equals("")) {
				debug("MARKER --------==============> newMarkerName '" + newMarkerName + "'");
				marker.setName(newMarkerName);
			}
			if (dataTab.containsKey("VAL5"))
				marker.setText(text);
			debug("Lat " + dataTab.getD("VAL1") + " lon " + dataTab.getD("VAL2") + " alt " + dataTab.getD("VAL3") + " markerName " + markerName + " colornum " + colorNum + " text '" + dataTab.getS("VAL5") + "'");				
        }
		
		// Positive values pick a color number, and anything else resets the marker to red.
		if (colorNum > 0) {
			marker.getLine().setColor(colorNum);
			
		} else {
			marker.getLine().setColor("RED");
		}
		return 0;
	}

	private int processT5TEXTorT5REC(Message msg) {
		int index, offset;
		boolean mergeAllPoints;
		Table dataTab = Convert.o2t(msg.data);
		int layerNum = dataTab.getL("LAYER");
		int modMask = msg.info;
		String maskStr = dataTab.getS("MODMASK");

		if (maskStr != null && maskStr.length() != 0) {			
			if (msg.getName().equals("T5REC")){
				MaskValue<T5REC_MODMASK_BITS> maskVal = MaskValue.fromString(maskStr, T5REC_MODMASK_BITS.class);
				// The mask string sets enum bits starting at ALT = 0, but the tests below start at
				// bit 1 for ALT. Doubling shifts every bit up by one so that ALT lands on bit 1,
				// LAT on 2, LON on 3, and so on. For example, a mask with only LAT (value 2)
				// becomes 4, and btest(4, 2) is true.
				modMask = maskVal.getHexValue() * 2;
			}
			else {
				MaskValue<T5TEXT_MODMASK_BITS> maskVal = MaskValue.fromString(maskStr, T5TEXT_MODMASK_BITS.class);
				modMask = maskVal.getHexValue() * 2;
			} 
		}
		// INDEX is 1-based and becomes offset 0-based. INDEX 0 is a special value meaning every
		// point in the layer, which leaves offset at -1.
		index = dataTab.getL("INDEX");		// 1 based to 0 based index
		offset = index-1;
		mergeAllPoints = (index == 0);
		debug(msg.getName() + " - Layer number " + layerNum + " index " + index + " allpts? " + mergeAllPoints + " mod mask " + modMask + " DATA: " + dataTab);

        Table rowTab = new Table();
		Table posTab = new Table();
		
		// process flags if it's a T5 point - bit numbering corresponds to the mask table
		
		// set position
		if (btest(modMask,1))
			posTab.put("ALT",dataTab.getD("ALT"));
		if (btest(modMask,2))
			posTab.put("LAT",dataTab.getD("LAT"));
		if (btest(modMask,3))
			posTab.put("LON",dataTab.getD("LON"));
		
		if (btest(modMask,4))
			rowTab.put("NAME", dataTab.getS("NAME"));
		
		if (msg.getName().equals("T5REC")) {
			double range = dataTab.getD("R");
			Table posPTab = new Table();
			Table elpsTab = new Table();
			Table coneInfoTab = new Table();

			// check for POSP table or ELPS table
			if (range == -1) {
				// In POSP the angles go under the ALT, LAT and LON keys in this order: AZIM under
				// ALT, ELEV under LAT, ROLL under LON.
				if (btest(modMask,5))
					posPTab.put("ALT",dataTab.getD("AZIM"));
				if (btest(modMask,6))
					posPTab.put("LAT",dataTab.getD("ELEV"));
				if (btest(modMask,7))
					posPTab.put("LON",dataTab.getD("ROLL"));
			} else if(range == 0) {
				// ellipse table
				if (btest(modMask,9))
					elpsTab.put("SEMIMAJOR", dataTab.getD("A"));
				if (btest(modMask, 10))
					elpsTab.put("SEMIMINOR", dataTab.getD("B"));
				if (btest(modMask, 5))
					elpsTab.put("TILT", dataTab.getD("AZIM"));
			} else {
				warn("T5REC: POSP conversion from Az El Roll Range(R) SemiMajor(A) SemiMinor(B) is not implemented yet");
				if (btest(modMask,5))
					coneInfoTab.put("AZIM", dataTab.getD("AZIM"));
				if (btest(modMask,6))
					coneInfoTab.put("ELEV", dataTab.getD("ELEV"));
				if (btest(modMask,7))
					coneInfoTab.put("ROLL", dataTab.getD("ROLL"));
				coneInfoTab.put("HEIGHT",range);
				if (btest(modMask, 9))
					coneInfoTab.put("SEMIMAJOR", dataTab.getD("A"));
				if (btest(modMask, 10))
					coneInfoTab.put("SEMIMINOR", dataTab.getD("B"));
			}
			
			// check if there are flag values to set
			Table flagTab = new Table();
			if (btest(modMask, 11))
				flagTab.put("COLOR", dataTab.getB("COLOR"));
			if (btest(modMask, 12))
				flagTab.put("SYMBOLID", dataTab.getB("SYMBOL"));
			if (btest(modMask, 13))
				flagTab.put("SYMBOLSIZE", dataTab.getB("SIZE"));
			if (btest(modMask, 14))
				flagTab.put("CONE", dataTab.getB("CONE"));
			if (btest(modMask, 15))
				flagTab.put("INVERT", dataTab.getB("INVERT"));
			// todo - label
			
			if (posTab.getSize() > 0)
				rowTab.put("POS", posTab);
			if (posPTab.getSize() > 0) 
				rowTab.put("POSP", posPTab);
			if (elpsTab.getSize() > 0) 
				rowTab.put("ELPS", elpsTab);
			if (flagTab.getSize() > 0)
				rowTab.put("FLAG", flagTab);
			
		} else {
			// must be text ...
			// set the text if the bit is set
			debug(msg.getName() + " SYMBOL id " + dataTab.getB("SYMBOL") + " name " + XmUtil.getXmSymbolName(dataTab.getB("SYMBOL")) );			
	        Table flagTab = new Table();
			debug(msg.getName() + " data table " + dataTab);
			// T5TEXT bit numbers here are the enum positions plus one after doubling: TEXT is bit
			// 5, COLOR 6, SYMBOL 7, SIZE 8, INVERT 9. INVERT is tested at bit 9.
			if (btest(modMask,5))
				rowTab.put("NOTE", dataTab.getS("TEXT"));
			if (btest(modMask,6))
				flagTab.put("COLOR",dataTab.getB("COLOR"));
			if (btest(modMask,7))
				flagTab.put("SYMBOLID", dataTab.getB("SYMBOL"));
			if (btest(modMask,8)) {
				flagTab.put("SYMBOLSIZE", dataTab.getB("SIZE"));
			}
			if (btest(modMask,9)) {
				flagTab.put("INVERT", dataTab.getB("INVERT"));
			}
			// todo - label
			
			if (posTab.getSize() > 0)
				rowTab.put("POS", posTab);
			if (flagTab.getSize() > 0) 
				rowTab.put("FLAG", flagTab);
		}

		debug(msg.getName() + " ROW " + rowTab + " layer at " + layerNum + " " + getLayer(layerNum));
		
		// getLayer returns null for layer number 0. In that case the warning below dereferences
		// null, and the exception is caught in processExternalMessage.
		Layer layer = getLayer(layerNum);
		if (layer instanceof LayerT5) {
		    LayerT5 layt5 = (LayerT5) layer;

		    // without the merge bug fix, keep using the old implementation
		    if (!Installation.ApplyBugFix.XGEOPLOT_T5REC_MSG_MERGE_PROPERTIES){
					layt5.setPoint(offset, rowTab);
		    }else{
					if (!mergeAllPoints) {
						layt5.mergePoint(offset, rowTab);
					} else {
						// case wherein layer num, index == 0
						// Merge tab with all points in layer
						layt5.mergeAllPoints(rowTab);
					}
		    }
		}
		else M.warning("The layer I got, " + layer.getName() + ", is not the right type, LayerT5");

        return 0;
	}
	
	private int processT5LAYER(Message msg) {
		Table dataTab = Convert.o2t(msg.data);
        String action = dataTab.getS("ACTION");
        int layerNum = msg.info;
        
        if (action.equals("CREATE")) {
            int nelem = dataTab.getL("P1");
            LayerT5 createdT5 = new LayerT5(nelem);
            
            // The counter is shared across instances, so layer names T5_1, T5_2, … stay unique
            // process-wide.
            createdT5.setName("T5_" + t5AutoNameCounter.getAndIncrement());
            
            MP.addLayer(createdT5);
        }
        else if (action.equals("DELETE")) {
            // P1 and P2 are 1-based. A P2 of -1 is kept as -1, while any other P2 is shifted down
            // by one. For example, P1 = 3 and P2 = 5 delete offsets 2 through 4.
            int indexFirstDelete = dataTab.getL("P1")-1;
            int indexLastDelete = dataTab.getL("P2");
            indexLastDelete = (indexLastDelete == -1 ? -1 : indexLastDelete - 1) ;
            
            if (indexLastDelete != -1 && indexLastDelete < indexFirstDelete) M.error("T5LAYER DELETE Message has P2 less than P1:" + msg);

            Layer layer = getLayer(layerNum);
            
            if (layer instanceof LayerT5) {
                LayerT5 layt5 = (LayerT5)layer;
                layt5.deletePoints(indexFirstDelete,indexLastDelete);
            }
            else M.warning("The layer I got, " + layer.getName() + ", is not the right type, LayerT5");
        }
        else if (action.equals("COPY")) {
            int indexOriginal = dataTab.getL("P1")-1;
            int indexForCopy = dataTab.getL("P2")-1;
            
            Layer layer = getLayer(layerNum);
    		    if (layer instanceof LayerT5) {
        		    LayerT5 layt5 = (LayerT5)layer;
        		    layt5.copyPoint(indexOriginal, indexForCopy);
    		    }
    		    else M.warning("The layer I got, " + layer.getName() + ", is not the right type, LayerT5");
        }
        else {
            warn("Unsupported T5LAYER message action: " + action);
        }
		
		return 0;
	}
	
	/** trace an overlay line: set color, radius, symbol and thickness of
	 * the line of the layer given by msg.info
	 *   
	 *   @param msg 
	 *   @return 0
	 *    
	 * */
	private int processTRACE(Message msg) {
		int layerNum;
		Layer lay = null;
		Table dataTab = Convert.o2t(msg.data);
		layerNum = msg.info;
		lay = getLayer(layerNum);
		debug("TRACE: layer number " + layerNum + " layer " + lay);

		if (lay != null) {
			int colorNum = dataTab.getL("COLOR");
			// COLOR 999 leaves the line untouched.
			if (colorNum == 999) {
				M.warning("Special processing for TRACE with COLOR=999 is TBD");
			} else {
				Line line = lay.getLine();
	            String symbol;

				debug("Current line " + line);

				debug("Current symbol " + line.getSymbol());
				if (line.getSymbol() != null) {
					debug("Current symbol name " + line.getSymbol().getName());
					// LINETYPE is read but not used.
					dataTab.getL("LINETYPE");
					int thickness = dataTab.getL("THICK");
					symbol = dataTab.getS("SYMBOL");
					symbol = convertXMSymbolToNXM(symbol,line.getSymbol().getName());
					int radius = dataTab.getL("RADIUS");
					line.setColor(colorNum);
					line.setRadius(radius);
					line.setSymbol(symbol);				// must be a string like PLUS or CIRCLE
					if (thickness > 0)
						line.setThickness(thickness);
					debug("New line " + line);					
				} else {
					warn("TRACE - SYMBOL is NULL, WHY????????????");
				}
			}
		}
		return 0;
	}

	/** Converts an XMTrace xm_symbols field string to an NXM symbol
	 * defined by the Feature_Symbols class.
	 * 
	 * In the case of an NXM symbol that is not supported by XMTrace
	 * this routine will return def as is. It will not return any of the
	 * additional NXM symbols, such as DIAMOND, ellipses etc.
	 * 
	 * @param xmsym
	 * @param def symbol returned when xmsym is empty or not converted
	 * @return the NXM symbol name */
	public String convertXMSymbolToNXM(String xmsym, String def) {
		String symbol = def;
		
		// M_SEARCH looks for xmsym inside the keyword, so partial names match. For example, "CIRC"
		// matches CIRCLES, and "TRIANGLES" is tested before "ITRIANGLES" can match.
		if (xmsym.length() !=0) {
			if (M_SEARCH("NONE",xmsym))
				symbol = "NONE";
			else if (!xmsym.equals("X") && M_SEARCH("PIXELS",xmsym)) {
				M.warning("PIXEL symbol is TBD");
			}else if (M_SEARCH("CIRCLES",xmsym)) {			
				symbol = "CIRCLE";
			}else if (M_SEARCH("SQUARES",xmsym)) {
				symbol = "SQUARE";
			}else if (xmsym.equals("+")) {
				symbol = "PLUS";
			}else if (xmsym.equals("X")) {
				symbol = "CROSS";
			}else if (M_SEARCH("TRIANGLES",xmsym)) {
				symbol = "TRIANGLE";
			}else if (M_SEARCH("ITRIANGLES",xmsym)) {
				symbol = "UTRIANGLE";
			} else if (xmsym.startsWith("ASCII:")) {
				// This strips the "ASCII:" prefix of 6 characters.
				symbol = "ASCII-" + xmsym.substring(6);		// e.g. ASCII:A becomes ASCII-A in NXM
			} else {
				M.warning("TRACE unknown symbol " + xmsym + " ignored.");
			}
		}
		return symbol;
	}

	/** M_SEARCH - search to see if a substring occurs in a master string
	 * 
	 * @param master
	 * @param sub
	 * @return true if found, false if not
	 */
	private boolean M_SEARCH(String master, String sub) {
		return master.indexOf(sub) >= 0;
	}

	private int processSETVIEW(Message msg) {
		Table dataTab = Convert.o2t(msg.data);
		debug(" SETVIEW -> data " + msg.data);

		Table zTab = new Table();
		zTab.put("XMIN", dataTab.getD("VAL1"));
		zTab.put("XMAX", dataTab.getD("VAL2"));
		zTab.put("YMIN", dataTab.getD("VAL3"));
		zTab.put("YMAX", dataTab.getD("VAL4"));

		debug(" SETVIEW -> zoom table " + zTab);
		
		// The view switches only when it is not already the requested one. The zoom applies
		// whether or not it does.
		if (msg.info == XGEO_SETVIEW_LATLON && !MP.getView().equals("LatLon")) {
			MP.setView("LatLon");						// try to lock this view
		} else if (msg.info == XGEO_SETVIEW_PERSPECTIVE && !MP.getView().equals("Geodetic")) {			
			MP.setView("Geodetic");						// try to set perspective view; note that geod is a nxm view, not perspective view
		}
		
		if (MP.zoom(zTab, 0)) {
			MP.refresh();
		}
		return 0;
	}
	
	private int processZOOM(Message msg) {
		Table zTab = Convert.o2t(msg.data);

		if (MP.zoom(zTab, 0)) {
			MP.refresh();
		}
		return 0;
	}

	private String getLayerName(int lnum) {
		Layer lay = getLayer(lnum);
		
		return lay.getName();
	}
	/**
	 * return the specific layer
	 * 
	 * @param lnum layer number, negative numbers count back from the last layer
	 * @return the layer, or null if the layer number is invalid
	 */
	private Layer getLayer(int lnum) {
			Layer lay = null;
			int layerNum = lnum;

			// Note: Layers array in MPlot.java is 1-based.
			//       Other lists/arrays may be 0-based

          // dump all layers with names
			for (int n=1; n<MP.layers.size(); n++) {
				Layer tmplay = (Layer) MP.layers.get(n);
				debug("Layer num " + n + " = " + tmplay);
			}
			
			// Negative numbers count back from the end, so -1 gives size()-1, the last entry,
			// because the list is 1-based. Index 0 is rejected. Numbers at or past size() are
			// passed straight to get().
			if (layerNum < 0) {
				// count back from the last layer
				layerNum = MP.layers.size() + layerNum;
			}
			if (layerNum > 0) {
				lay = (Layer)MP.layers.get(layerNum);		// use real layer array
			} else {
				M.warning("Invalid layer number " + lnum);
			}
			return lay;
	}
	
	/** parse MTAG string, looking for the following options in the form (X:{val},Y:{val}):
	 * 
	 * X  X mouse clicks
	 * Y  Y mouse clicks
	 * Z  Z mouse clicks (rez result)
	 * XY overlay - one XY local overlay value from {{mtagX},{mtagY}}
	 * X+Y linked overlay plots in XM with mtagX1,mtagY1,mtagX2,mtagY2... etc sent to XM using XX_OVERLAY_LINKED_MODE
	 * 
	 * Only X and Y are handled, the others give a warning.
	 * @param mtag_in
	 */
	private void parseMTAG(String mtag_in) {
		if (mtag_in == null) return;
		
		try {
			// A valid form is "(X:name,Y:name)". Without the parentheses nothing is set.
			if (mtag_in.startsWith("(") && mtag_in.endsWith(")")) {
				String mtag = mtag_in.substring(1, mtag_in.length()-1);
				
				Parser p = new Parser(mtag,',');
				while (p.more()) {
					String str = p.next();
					if (str.startsWith("X:")) {
						resName_XCLICK = str.substring(2);
					} else if (str.startsWith("Y:")) {
						resName_YCLICK = str.substring(2);
					} else if (str.startsWith("Z:")) {
						warn("Do not handle MTAG string " + str + " yet");
					} else if (str.startsWith("XY:")) {
						warn("Do not handle MTAG string " + str + " yet");
					} else if (str.startsWith("X+Y:")) {
						warn("Do not handle MTAG string " + str + " yet");
					} else {
						warn("Unrecognized MTAG string " + str);						
					}
				}
			} else {
				M.warning("Unable to parse MTAG='" + mtag_in + "' . It should start and end with parenthesis");
			}
		} catch(Exception e) {
			warn("Unable to set result names from string " + mtag_in);
		}
	}

	/**
	 * open up state vectors and geo layers
	 * 
	 * @param sitePos
	 */
	public void initGeoLayers(Position sitePos) {

		if (stateVectors != null && stateVectors.length > 0) {
			int numGeoLayers = getNumLayerGeos(stateVectors.length);
			geoLayers = new LayerGeo[numGeoLayers];

			// Each pair (i, j) with i < j gets its own slot k, so all n(n-1)/2 slots are filled
			// in order: for 3 vectors that is 3 slots with 3 filled.
			int k = 0;
			for(int i=0;i<stateVectors.length;i++) {
				for(int j=i+1;j<stateVectors.length;j++) {
					debug("Initializing GEO layers " + i + " and " + j);
					geoLayers[k] = initGeoLayer("GEO" + (k+1),sitePos,stateVectors[i],stateVectors[j]);
					geoLayers[k].setEnable("-GLOBAL");
					// have to add layer to MPlot to register with MPlot
					MP.addLayer(geoLayers[k]);
					k++;
				}
			}			
		} else {
			geoLayers = null;
		}
	}
	
	/**
	 * The count is the number of vector pairs, n(n-1)/2: 2 gives 1, 3 gives 3, 4 gives 6. Fewer
	 * than 2 gives 0, and more than 4 is an error.
	 */
	public int getNumLayerGeos(int numSVs) {
		int numLGs = 0;

		if (numSVs > 1) {
			if (numSVs == 2)
				numLGs = 1;
			else if (numSVs == 3)
				numLGs = 3;
			else if (numSVs == 4)
				numLGs = 6;
			else {
				M.error("Too many state vectors " + numSVs);
			}
		}
		return numLGs;
	}

	public LayerGeo initGeoLayer(String name, Position sitePos, StateVector sv1, StateVector sv2) {
		LayerGeo lg = new LayerGeo();

		lg.setName(name);
		lg.setSite(sitePos);
		lg.setSiteMode("Current");
		lg.setSVecMode("Current");
		lg.setTdoaMode("Contour");
		lg.setFdoaMode("Contour");
		// The FLINK values are set far out of range so they act as unset until an event file
		// supplies real ones.
		lg.setFLinkT(1.e8);
		lg.setFLinkA(-1.e8);
		lg.setFLinkB(-1.e8);
		lg.setSVA(sv1);
		lg.setSVB(sv2);
		return lg;
	}

	/** change the state vectors used by the GEO layers */
	public void changeStateVectors() {

		// With no GEO layers, new ones are built around a default Position rather than the site.
		if (geoLayers == null) {
			initGeoLayers(new Position());
		} else if (stateVectors != null && stateVectors.length > 0) {
			// change state vectors in existing GEO layers, pair (i, j) in slot k as in initGeoLayers
			int k = 0;
			for(int i=0;i<stateVectors.length;i++) {
				debug("Changing state vectors GEO layer " + i);
				for(int j=i+1;j<stateVectors.length;j++) {
					debug("Initializing GEO layers " + i + " and " + j);
					geoLayers[k].setSVA(stateVectors[i]);
					geoLayers[k].setSVB(stateVectors[j]);
					k++;
				}
			}			
		} else {
			geoLayers = null;
		}

	}

	
	/** load an event file
	 * 
	 * The geo layers should be pre-loaded with flags disabled and
	 * geodetic projection mode to start...
	 * 
	 * @param eventFileName
	 */
	public void loadEventFile(String eventFileName) {
		debug("Load Event file " + eventFileName);		

		try {
			// The file is opened with the 5011 layout. Its MODE, FLAG, TIME, TDOA, FDOA, POSS,
			// POSA, VELA, POSB and VELB fields are read per record below.
			DataFile hevent = new DataFile(M, eventFileName, "5011", "NH", 0);
			hevent.open(1);

			String referenceFrame = hevent.getReferenceFrame();
			int numEvents = (int)hevent.getSize();

			debug("Event file reference frame '" + referenceFrame + "', num events " + numEvents);
			LayerGeo lg = null;

			if (numEvents > 0) {				
				for(int offset = 0;offset < numEvents;offset++) {

					// Records beyond the existing GEO layers get a fresh LayerGeo that is
					// configured here but never added to the plot.
					if (geoLayers != null && offset < geoLayers.length) {
						lg = geoLayers[offset];
					} else {
						debug("Creating a new GEO layer for offset " + offset);
						lg = new LayerGeo();
						lg.setName("GEO" + (offset+1));
					}
					debug("------------------------------------------------------------------");
					debug("Changing attributes for layer " + lg.getName());
					Table tab = hevent.getDataTable(offset);
					debug("Event table '" + tab + "'");
					Data dataMode = tab.getData("MODE");
					
					byte gsMode = dataMode.getB(0);
					byte tdMode = dataMode.getB(1);
					byte fdMode = dataMode.getB(2);
					byte svMode = dataMode.getB(3);
					byte iballa = dataMode.getB(4);
					byte iballb = dataMode.getB(5);
					debug("MODE -> gsmode=" + gsMode + " tdmode=" + tdMode + " fdmode=" + fdMode + " svmode=" + svMode + " iballa=" + iballa + " iballb=" + iballb);
 
					Data dataFlag = tab.getData("FLAG");
					int enables = dataFlag.getL(0);
					int flags = dataFlag.getL(1);
					debug("FLAG: first long, enable=" + enables + " 2nd long flags=" + flags);
					
					Data dataTIME = tab.getData("TIME");
					double time = dataTIME.getD(0);
					double dtime = dataTIME.getD(1);
					debug("TIME/DTIME old " + lg.getTime() + " dtime??? new -> " + time + " / " + dtime);

					Data dataTDOA = tab.getData("TDOA");
					double tdoa = dataTDOA.getD(0);
					double dtdoa = dataTDOA.getD(1);
					debug("TDOA/DTDOA old -> " + lg.getTdoa() + " " + lg.getDTdoa() + " new -> " + tdoa + " / " + dtdoa);
						
					Data dataFDOA = tab.getData("FDOA");
					double fdoa = dataFDOA.getD(0);
					double dfdoa = dataFDOA.getD(1);
					debug("FDOA/DFDOA old -> " + lg.getFdoa() + " " + lg.getDFdoa() + " new -> " + fdoa + " / " + dfdoa);

					// FLINK values are read as scalars, while most other fields are read as arrays
					// of several elements.
					double flinkt = tab.getD("FRQT");
					double flinka = tab.getD("FRQA");
					double flinkb = tab.getD("FRQB");						
					debug("FLINK (old) -> t=" + lg.getFLinkT() + " a=" + lg.getFLinkA() + " b=" + lg.getFLinkB());
					debug("FLINK (new) -> t=" + flinkt + " a=" + flinka + " b=" + flinkb);

					Data dataPOSS = tab.getData("POSS");
					double xs = dataPOSS.getD(0);
					double ys = dataPOSS.getD(1);
					double zs = dataPOSS.getD(2);					
					Position sitePos = new Position();
					sitePos.setCar(xs, ys, zs);						
					debug("SITE POS old=" + lg.getSite().toString(1));
					debug("SITE POS new=" + sitePos.toString(1));

					Data dataPOSA = tab.getData("POSA");
					Data dataVELA = tab.getData("VELA");
					double xa = dataPOSA.getD(0);
					double ya = dataPOSA.getD(1);
					double za = dataPOSA.getD(2);
					double vxa = dataVELA.getD(0);
					double vya = dataVELA.getD(1);
					double vza = dataVELA.getD(2);
					StateVector sva = new StateVector();
					// set position, add velocity
					sva.setCar(xa, ya, za);
					// The A vector stores velocity as string keys, while the B vector uses setVel.
					sva.setKey("VX", ""+vxa);
					sva.setKey("VY", ""+vya);
					sva.setKey("VZ", ""+vza);
					debug("SVA old=" + lg.getSVA());
					debug("SVA new=" + sva);

					Data dataPOSB = tab.getData("POSB");
					Data dataVELB = tab.getData("VELB");
					double xb = dataPOSB.getD(0);
					double yb = dataPOSB.getD(1);
					double zb = dataPOSB.getD(2);
					double vxb = dataVELB.getD(0);
					double vyb = dataVELB.getD(1);
					double vzb = dataVELB.getD(2);
					StateVector svb = new StateVector();
					// set position, add velocity
					svb.setCar(xb, yb, zb);
					svb.setVel(vxb, vyb, vzb);
					debug("SVB old=" + lg.getSVB());
					debug("SVB new=" + svb);
					
					String oldModes = "Site=" + lg.getSiteMode() + ", TDOA=" + lg.getTdoaMode() + ", FDOA=" + lg.getFdoaMode() + ", SVEC=" + lg.getSVecMode();
					lg.setSiteMode(gsMode);
					lg.setTdoaMode(tdMode);
					lg.setFdoaMode(fdMode);
					lg.setSVecMode(svMode);
					String newModes = "Site=" + lg.getSiteMode() + ", TDOA=" + lg.getTdoaMode() + ", FDOA=" + lg.getFdoaMode() + ", SVEC=" + lg.getSVecMode();
					debug("MODES: old=" + oldModes);
					debug("MODES: new=Site  " + newModes);
					
					lg.setFlags("-AUTOTFDOA");
					
					lg.setTime(time);
					lg.setTdoa(tdoa);
					lg.setDTdoa(dtdoa);
					lg.setFdoa(fdoa);
					lg.setDFdoa(dfdoa);
					lg.setFLinkT(flinkt);
					lg.setFLinkA(flinka);
					lg.setFLinkB(flinkb);

					lg.setSVA(sva);
					lg.setSVB(svb);
					lg.setSite(sitePos);
				}
				// close is reached only when the file has records and no exception occurred, so an
				// empty or failing file is left open.
				if (hevent != null)			// clean up
					hevent.close();

			} else {
				warn("Event file " + eventFileName + " size is <= 0, no events");
			}

		} catch (Exception e) {
			e.printStackTrace();
			warn("Unable to load event file " + eventFileName);
		}

	}

	/** btest - returns true if a bit is set in an integer (similar to batest in C) 
	 * 
	 * If ApplyBugFix.XGEOPLOT_USE_ORIGINAL_BTEST is set to true, use the original
	 * implementation in case the new algorithm introduces a regression to some
	 * other algorithm which assumes the incorrect value of bitValue is used
	 * 
	 * @param val
	 * @param bit
	 * @return true if the bit is set
	 */
	public static boolean btest(int val, int bit)
	{
		// Bit positions are 0-based, so bit 1 tests mask value 2. When the installation flag
		// selects the older behaviour, bit n tests 1 << (n-1) instead, so bit 1 tests value 1.
		// Every caller's bit numbers shift meaning with this flag.
		int bitValue = 1 << bit;
		
		if (Installation.ApplyBugFix.XGEOPLOT_USE_ORIGINAL_BTEST)
		{
			bitValue = 1 << (bit-1);
		}
		
		return (val & bitValue) != 0;
		
	}
	
	/** Returns the number the next automatically named T5 layer will get.
	 */
	@InternalUseOnly
	public int getNextNumForLayerName() {
	    return t5AutoNameCounter.get();
	}
	
	public void print(String str) {
		System.out.println("XGEO: " + str);
	}

	public void info(String str) {
		M.info("XGEO: " + str);
	}

	public void warn(String str) {
		M.warning("XGEO: " + str);
	}

	public void debug(String str) {
		if (debug) 
			System.out.println("XGEO: " + str);
	}

}
