/*
 * Splits a single-frame filter read from a type 1000 file into factor interleaved phases and
 * writes them as frames of a type 2000 file, followed by one filler frame. open sizes both files
 * and buffers. process then runs read1000Filter and create2000 and writes every frame in one call,
 * and close releases the files. filter1000 carries the taps from the read step to the rearranging
 * step.
 */
package nxm.dsp.test;

import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Primitive;

@ProvisionalUseOnly("Minimally tested for educational purposes")
public class filter4newrate extends Primitive {
    private DataFile inFile;
    private DataFile outFile;
    private Data dataBuffer;
    private Data outBuffer;

    private int factor;
    private int inSize;
    private int outSize;
    private int frameSize;
    private int dbpe;
    float[] filter1000;

    public int open() {
        inFile = MA.getDataFile("IN", "1000", "S#", 0);
        inFile.open();
        double inXDelta = inFile.getXDelta();
        double xStart = inFile.getXStart();
        String format = inFile.getFormat();
        inSize = (int) inFile.getSize();
        factor = MA.getL("FACTOR", 1);
        // Each phase holds ceil(inSize/factor) taps. For example, 10 taps with FACTOR 3 give
        // frames of 4, which leaves two slots for zeros.
        frameSize = (int) Math.ceil((double) inSize / (double) factor);
        // Bytes in one output frame.
        dbpe = (int) (inFile.getBPE() * frameSize);

        outFile = MA.getDataFile("OUT", "2000", format, 0);
        outFile.setSubSize(frameSize);
        outFile.setXStart(xStart);
        // One frame spans frameSize input samples, so the spacing between frames is the input
        // spacing times frameSize, while the spacing within a frame stays the input spacing.
        outFile.setXDelta(inXDelta * frameSize);
        outFile.setYDelta(inXDelta);
        outFile.setInternals();
        outFile.open(2);

        dataBuffer = inFile.getDataBuffer(inSize, DOUBLE);
        outSize = factor + 1; // one extra filler frame after the factor frames
        outBuffer = outFile.getDataBuffer(outSize, DOUBLE);

        return 0;
    }

    public int process() {
        read1000Filter();

        create2000();

        // write to output
        outFile.write(outBuffer, (double) 0, outSize);
        return 9;           // nothing more to do
    }

    public int close() {
        inFile.close();
        outFile.close();

        return 0;
    }

    private void read1000Filter() {
        int nGot = inFile.read(dataBuffer, inSize);

        filter1000 = dataBuffer.castF(true);

        if (filter1000.length != inSize)
            throw new MidasException("Failed to read all " + inSize + " elements from filter file - only got "
                    + nGot + " from" + inFile.getName());
    }

    private void create2000() {
        float[] filter2000 = outBuffer.castF(false);

        int i = filter1000.length - 1;
        // Walks the input backwards, so the last taps fill the last slot of each frame in turn.
        // With 10 taps and factor 3, frame 0 gets h0,h3,h6,h9, frame 1 gets 0,h2,h5,h8 and frame 2
        // gets 0,h1,h4,h7.
        for (int tap = frameSize - 1; tap >= 0; tap--) {
            for (int f = 0; f < outSize - 1; f++) {
                filter2000[f * frameSize + tap] = (i >= 0 ? filter1000[i--] : 0); // leading zeros
            }
        }
        // last frame is a filler: the first frame one tap on (a zero first tap), the phase that
        // follows the last frame
        int idxFillerFrame = (outSize-1) * frameSize;
        filter2000[idxFillerFrame] = 0;
        for (int tap = 1; tap < frameSize; tap++)
            filter2000[idxFillerFrame+tap] = filter2000[tap-1];

        outBuffer.uncast(filter2000, true);
    }
}
