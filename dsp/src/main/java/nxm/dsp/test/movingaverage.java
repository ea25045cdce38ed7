package nxm.dsp.test;

import java.util.Arrays;

import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

@ProvisionalUseOnly("This was created for educational purposes and has been minimally tested")
// TODO: make this support in place and multiple channels and adjust appropriately
public class movingaverage extends Primitive {
    private DataFile inFile;
    private DataFile outFile;
    private Data dataBuffer;
    private Data outBuffer;

    private int length;
    /**
     * Last length input samples, oldest first; previous[i] is the sample dropped when output i of
     * the next buffer is formed.
     */
    private float[] previous;
    private float savedOutput;
    private int previousToFill;
    private boolean debug;

    public int open() {
        inFile = MA.getDataFile("IN", "1000", "S#", 0);
        inFile.open();

        outFile = MA.getDataFile("OUT", inFile, 0);                // no influence from operation parameters
        outFile.open();

        length = MA.getL("LENGTH", 101);
        previous = new float[length];
        // The first length-1 samples only prime previous, so total output is the input count minus
        // length-1.
        previousToFill = length - 1;

        int xfer = MA.getL("/TL", 1024);
        dataBuffer = inFile.getDataBuffer(xfer, DOUBLE);
        // TODO do we need input buffer that's bigger so we can make sure we read the entire frame (buffer - frame remainder) before starting?
        outBuffer = outFile.getDataBuffer(xfer, DOUBLE);

        // debug instrumentation
        debug = MA.find("/DEBUG");

        return 0;
    }

    public int process() {
        int status = 0;
        int numRead = inFile.read(dataBuffer);

        // A negative read ends the primitive; an empty read returns -1 and leaves all state
        // untouched.
        if (numRead < 0) {
            status = 9;
        } else if (numRead == 0) {
            status = -1;
        } else {
            int numOutput = performMovingAverage(numRead);

            if (numOutput > 0) {
                outFile.write(outBuffer, numOutput); // could be 0 if previous buffer not yet complete on first record
            }
        }
        return status;
    }

    /**
     * Convert numRead elements in the file to a smaller numOutput elements based on averaging
     *
     * @param numRead number of input elements to convert to output
     * @return number of output elements
     */
    private int performMovingAverage(int numRead) {
        float[] fbuf = dataBuffer.castF(true);
        float[] outBuf = outBuffer.castF(false);
        int numOutput = numRead;
        int numFilling = Math.min(numRead, previousToFill);
        if(previousToFill > 0) {
            // This goes negative when the buffer is shorter than what still must be primed; the
            // fill then stays incomplete and 0 is returned.
            numOutput -= previousToFill;

            if(!fillInitialPreviousBuffer(fbuf, numFilling)) return 0;
            else if(numOutput == 0) return 0;
        }

        // Each output is the previous average plus (newest - dropped)/length; with length 3 and
        // input 1,2,3,4, savedOutput is 1 and the outputs are 2 then 3.
        outBuf[0] = savedOutput + (fbuf[numFilling] - previous[0])/length;
        if(debug)
            System.out.println("first output:" + outBuf[0] + "= savedOutput:" + savedOutput
                    + " + (fbuf[" + numFilling + "] - previous[0]) / length:"
                    + length);
        int numPreviousToUse = Math.min(length, numOutput);
        // The first min(length, numOutput) outputs drop samples still held in previous.
        for(int i=1; i < numPreviousToUse; i++) {
            outBuf[i] = outBuf[i-1] + (fbuf[i +numFilling] - previous[i]) / length;
        }
        // Later outputs drop samples from this buffer, length positions back.
        for(int i=length; i < numOutput; i++) {
            outBuf[i] = outBuf[i-1] + (fbuf[i +numFilling] - fbuf[i-length+numFilling]) / length;
        }
        savedOutput = outBuf[numOutput-1];

        // update previous by shifting elements over by rest of the numOutput performed and putting fbuf elements at end
        int numPreviousUnused = length-numPreviousToUse;
        if(numPreviousUnused > 0) {
            // copy portion of previous that will be used next time to start of buffer
            System.arraycopy(previous, numPreviousToUse , previous, 0, numPreviousUnused);
        }
        // copy the newest input elements to the end of previous
        System.arraycopy(fbuf, numRead-(length-numPreviousUnused) , previous, numPreviousUnused, numPreviousToUse);

        outBuffer.uncast(outBuf, true);
        return numOutput;
    }

    private boolean fillInitialPreviousBuffer(float[] fbuf, int numFilling) {
        boolean filled = false;
        // Filling starts at 1, so previous[0] stays 0 and the first output is the true mean of the
        // first length samples.
        int startFillIndex = length - previousToFill;
        int fbufIdx = 0;
        for(int i=startFillIndex; i < numFilling+startFillIndex; i++, fbufIdx++)
            previous[i] = fbuf[fbufIdx];
        startFillIndex += numFilling;

        previousToFill -= numFilling;
        if(previousToFill == 0) { // done filling so compute the initial average from previous
            savedOutput = 0;
            // Starts at 1 because previous[0] is the implicit zero sample.
            for(int i=1; i < length; i++)
                savedOutput += previous[i];
            savedOutput /= (float) length;
            filled = true;
            if(debug)
                System.out.println("previous buffer initialized - saved output:" + savedOutput
                 + " previous:" + Arrays.toString(previous));
        }
        return filled;
    }

    public int close() {
        inFile.close();
        outFile.close();

        return 0;
    }
}
