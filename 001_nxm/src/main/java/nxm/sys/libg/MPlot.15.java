package nxm.sys.libg;
import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.MessageQueue;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.XmlFile;

public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, MouseWheelListener {
    /** Current view type of the plot */
    @InternalUseOnly("since 3.3.1")
    public int view=0;
    private int readout = 0;
    public double rx1, rx2;             // current x1 & x2 range

    /** Original 'x1' & 'x2' values (outer bounds of the x range). */
    public double orx1, orx2;

    private boolean allowDragAndDrop = false;  // Drag & Dropping Source,Target & Listener
    private StringDropTarget stringDropTarget = null;
    private boolean cutsOnPipedLayer2D = false;  // allow cuts on a piped 2D layer
    float[][] archivedFrames = null;			// archived frame data
	private static boolean neverUseDBImageBackup = false;				// for decreased memory usage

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
    	boolean uds=(readout&0x4000000)>0   &&  !isMapView()  &&
    				 view!=10   &&   !is3DView()    &&
    				(units==1 || units==4)
                      &&   Math.abs(t)>100.0;
    	return uds;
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
     private void setXD(double size){ setXDelta(size);}
     private double getXD(){ return getXDelta();}
     private double getXD(int layer){ return getXDelta(layer);}

	public void setUseMousePosition(boolean useMousePosition) {
		this.useMousePosition = useMousePosition;
	}
	private Point currentMMBClickedLocation;

	public boolean hasExtendedRange() {
		return extendedRange;
	}

	public void setCurrentMMBClickedLocation(Point currentMMBClickedLocation) {
		this.currentMMBClickedLocation = currentMMBClickedLocation;
	}
	private boolean useMousePosition = false;
	private boolean extendedRange = false;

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
        double outerBounds = Math.abs(orx1-orx2);
        return zoomedRange/outerBounds;
    }

    /** Allows 'cuts' to be operational for a piped 2D layer. */
    @InternalUseOnly public void setCutsSwitchOnForPipedLayer2D(boolean cutsOnPipedLayer2D){ this.cutsOnPipedLayer2D = cutsOnPipedLayer2D; }
    boolean getCutsSwitchOnForPipedLayer2D(){ return cutsOnPipedLayer2D; }
    private void nullArchivedFrames(){archivedFrames = null;}

    /** Controls whether a map refresh clears the frame. */
    public static void setMapRefreshShouldClear(boolean mapRefreshShouldClear) {
        MPlot.mapRefreshShouldClear = mapRefreshShouldClear;
    }
    /**
     * Static and true by default, shared by all plots.
     */
    static boolean mapRefreshShouldClear = true;

}
