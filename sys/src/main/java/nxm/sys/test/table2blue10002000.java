package nxm.sys.test;

import java.util.List;

import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

/**
 * Copies the DATA list of a configuration table into a type 1000 or 2000 file, with axis settings
 * taken from the same table.
 */
@ProvisionalUseOnly("This was created to create educational and test data and has not been fully tested")

public class table2blue10002000 extends Primitive
{
    private int throttle;
    private double delta,tstart;
    private String form;
    private DataFile hcb;
    private Data data;

    private List<Double> tabData;


    public static final String throttleList = "RealTime,Full,Block";
    private static final int REALTIME = 1;
    private static final int FULL = 2;
    private static final int BLOCK = 3;

    public int open()
    {

        //////////////////////////////////////////////////// SETUP of CONFIG and LOAD TABLE
        Table configTable = MA.getTable("IN"); //get the configuration table introduced with the Table resource IN
        // first parse the Table object config.
        String type = configTable.getS("TYPE", "1000"); // type (1000 or 2000, default to 1000)
        String format = configTable.getS("FORMAT", "SD"); // format (default to SD)
        String xUnits = configTable.getS("XUNITS", "NONE"); // units for X axis
        double xStart = configTable.getD("XSTART", 0.); // start value for X axis
        double xDelta = configTable.getD("XDELTA", 1.); // delta value for X axis

        // With no DATA entry the list is null, and the size computation below throws.
        tabData = configTable.getList("DATA", null); // deconstruct array data from table into local member array


        //////////////////////////////////////////////////// OPEN THE HCB for WRITE
        hcb = MA.getDataFile("OUT", type, format, 0);  // Type = 1000 or 2000
        hcb.setXStart(xStart); hcb.setXDelta(xDelta); hcb.setXUnits(xUnits);
        delta = xDelta; // time per element for real-time pacing
        form = format;
        if (hcb.getType() == 2000) {
        	//Extra fields needed for 2000 files
        	int frameSz = configTable.getL("FRAMESIZE", 1); // frame size for 2000-type file
        	String yUnits = configTable.getS("YUNITS", "NONE"); // units for Y axis
        	double yStart = configTable.getD("YSTART", 0.); // start value for Y axis
        	double yDelta = configTable.getD("YDELTA", 1.); // delta value for Y axis
        	hcb.setFrameSize(frameSz); hcb.setYUnits(yUnits); hcb.setYStart(yStart); hcb.setYDelta(yDelta);
        	delta = yDelta; // time per frame for real-time pacing
        }
        // Size in MIDAS world. Either a xsize or a frame number depending on type
		double size = 0.;
        switch(hcb.getType()) {
        	case 1000: // if file type is 1000
        		size = tabData.size() / hcb.getSPA(); //xsize aka samples
    			break;
        	case 2000: // if file type is 2000
        		size = tabData.size() / (hcb.getSPA() * hcb.getFrameSize()); // number of frames
    			break;
        	default:
        			throw new MidasException("Type " + hcb.getType() + " is not supported");
        }
        // Samples for type 1000, frames for type 2000.
        hcb.setSize(size); // tell the HCB object its size (in samples for type 1000, in frames for type 2000)
        hcb.open(2); // open the HCB for write


        //////////////////////////////////////////////////// SET MORE SETTINGS FROM CONFIG
        throttle = (MA.getState("/RT")) ? REALTIME : FULL; // initialize throttle, real time, or full speed
        // /THROTTLE overrides /RT when given.
        throttle = MA.getChoice("/THROTTLE", throttleList, throttle);
        if (throttle == REALTIME)
            hcb.setTimeAt(Time.current());

        xfer = MA.getL("/TL", 4096); // set transfer length

        // initialize the data buffer from the HCB object
        data = hcb.getDataBuffer(xfer, (byte) 'D'); // get a data buffer to xfer L frames of double format sample elements


        todo(size); //set the end point of processing

        return 0;
    }


    public int process()
    {
        /* pacing */
        if (throttle > 0) {
                if (throttle == REALTIME) {
                    if (tstart == 0) {
                        // Anchors the clock so the record at the current seek position is due now.
                        tstart = Time.current() - hcb.seek()*delta;
                    }
                    if (Time.current() < tstart+hcb.seek()*delta) {
                        return -1; //rtc
                    }
                } else
                        tstart = 0;
                // BLOCK never writes and always returns -1.
                if (throttle == BLOCK) {
                        return -1; //rtc
                }
        }

        /* how many */
        int ndo = todo(); // return the number of samples that still need to be processed
        if (ndo == 0) {
                return 9;
        }


        // Every call copies the ndo elements that start at the current file position, then writes them.
        double[] dbuf = data.castD(false); //cast DataBuffer object data to Java double array
        int per = (hcb.getType() == 2000) ? hcb.getSPA() * hcb.getFrameSize() : hcb.getSPA();
        int off = (int) hcb.seek() * per;
        for (int i = 0; i < ndo * per; i++) {
            dbuf[i] = tabData.get(off + i);//fill write buffer with the numbers.
        }
        data.uncast(dbuf, true); //write the values back to the data buffer
        hcb.write(data,ndo);


        return 0;
    }


    public int close()
    {
    	hcb.close();

        return 0;
    }


    public int restart()
    {
        hcb.close();
        hcb = MA.getDataFile("OUT", hcb, 0);
        hcb.setFormat(form);
        hcb.setSize(todo);
        hcb.open();
        data = hcb.getDataBuffer(xfer, (byte) 'F');
        //reset make sure the process restarts playing at time 0
        tstart = 0;

        return 0;
    }


    public int processReady()
    {
        // Ready checks go to the file only in state 2.
        if (state != 2)
            return 0;
        return hcb.processReady(xfer);
    }


    public void setThrottle(String value)
    {
        throttle = Parser.find(throttleList, value, throttle, 0, 1);
    }


    public void setFormat(String format)
    {
        if (form.equals(format))
            return;

        form = format;

        // force re-initialize
        setState(7);
    }


    public String getThrottle()
    {
        return Parser.get(throttleList, throttle);
    }


    public String getFormat()
    {
        return MA.getS("FORM");
    }

}
