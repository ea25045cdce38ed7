/*
 * Bins time-stamped records into frames of peak amplitudes and writes each frame as one row of a
 * 2000-type output. open looks up the amplitude and event-time fields, sets up the output axes,
 * then switches the input to raw bytes so that each read returns one whole record. Each process
 * call handles one record. close writes the frame still in progress.
 */
package nxm.sys.test;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

public class timeslicer extends Primitive {

    private final static String NAME_TAG = "NAME";
    private final static String AMP_TAG = "AMP";
    private final static String TIME_TAG = "EVENT_TIME";
    private DataFile hi;
    private Data data_in;
    private DataFile ho;
    private Data data_out;
    private int frameSize;
    private double frameStart;
    private double frameTimeLength;
    private double binTimeLength;
    private int bName = -1;
    private int bAmp = -1;
    private int bTime = -1;
    private String fName = null;
    private int num_subrec;
    private int recLength;

    public int open() {
        hi = MA.getDataFile("IN");

        hi.open();

        int iName = hi.findRec(NAME_TAG);
        int iAmp = hi.findRec(AMP_TAG);
        int iTime = hi.findRec(TIME_TAG);
        // An offset of -1 marks a field that the input does not have.
        bName = (iName >= 0) ? (int) hi.getCompOffset(iName) : -1;
        bAmp = (iAmp >= 0) ? (int) hi.getCompOffset(iAmp) : -1;
        bTime = (iTime >= 0) ? (int) hi.getCompOffset(iTime) : -1;

        fName = (iName >= 0) ? hi.getCompFormat(iName) : null;

        double xStart = hi.getXStart();
        frameStart = xStart;
        frameSize = MA.getI("FS");
        frameTimeLength = MA.getI("TIME_PER_FRAME");
        // For example, TIME_PER_FRAME 10 and FS 100 give bins 0.1 long.
        binTimeLength = frameTimeLength / frameSize;
        data_in = new Data("SB", recLength);
        recLength = hi.getRecLength();
        num_subrec = hi.getSubSize();

        data_out = new Data("SD", frameSize);
        ho = MA.getDataFile("OUT", "2000", "SD", 0);
        ho.setSubSize(frameSize);
        ho.setXStart(xStart);
        ho.setXDelta(binTimeLength);
        ho.setXUnits(1);
        ho.setYStart(xStart);
        ho.setYDelta(frameTimeLength);
        ho.setYUnits(1);
        ho.setInternals();
        ho.open(2);

        // Re-read the input as raw bytes, one record per element
        data_in = new Data("SB", recLength);
        // The size is converted to bytes, so 50 records of 24 bytes become 1200 elements.
        double old_size = hi.size;
        hi.setFormat("SB");
        hi.setType(1000);
        hi.setFS(0);
        hi.setSize(old_size * recLength);

        return 0;

    }

    public int process() {

	int n = hi.read(data_in, recLength);
	// A zero count means the input is used up, and -1 ends processing.
	if (n == 0) return -1;
	if (n < 0) return 9;

	int len = (bName >= 0) ? Data.getBPA(fName) : 0;
	if (bName >= 0) data_in.unpackS(bName, len);
	double amp = data_in.unpackD(bAmp);
	double time = data_in.unpackD(bTime);

	// The finished frame is written, and the loop writes one empty frame for each frame the event
	// skips. With frameStart 0, length 10 and time 35, frame 0 is written, then frames 10 and 20,
	// and frameStart ends at 30.
	if (time > frameStart + frameTimeLength) {
	    ho.write(data_out);
	    data_out = new Data("SD", frameSize);
	    frameStart += frameTimeLength;

	    while (time > frameStart + frameTimeLength) {
		ho.write(data_out);
		frameStart += frameTimeLength;
	    }
	}

	// With time 33.25, frameStart 30 and bin length 0.1, this gives bin 32.
	int bin = (int)((time - frameStart) / binTimeLength);
	bin = Math.min(frameSize - 1, bin);  // May end up in the last frame


	double currentValue = data_out.getD(bin*data_out.getAPE());

	// Each bin keeps only the largest amplitude seen so far.
	if (amp > currentValue) {
	    data_out.setD(bin*data_out.getAPE(), amp);
	}

	return 0;
    }

    public int close() {
	// This writes the last partial frame, but only when the input was not empty.
	if (hi.getSize() > 0) {
	    ho.write(data_out);
	}

	hi.close();
	ho.close();

	return 0;
    }

}
