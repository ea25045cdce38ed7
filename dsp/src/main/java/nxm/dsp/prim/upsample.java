/*
 * Raises the sample rate by an integer factor: each input sample is followed by factor-1 copies of
 * a fill value, and the output XDelta is divided by factor. With factor 3 and fill 0, samples a, b
 * become a, 0, 0, b, 0, 0.
 */
package nxm.dsp.prim;

import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

@ProvisionalUseOnly("This was created for educational purposes and has been minimally tested")
public class upsample extends Primitive {
	
	private DataFile inFile;
	private DataFile outFile;
	private Data dataBuffer;
	private Data outBuffer;
	private int factor;
	private float fillValue;
	
	@Override
	public int open() {
		inFile = MA.getDataFile("IN", "1000", "S#", 0);
		inFile.open();
		double inXDelta = inFile.getXDelta();
		factor = MA.getL("FACTOR", 1);
		fillValue = MA.getF("FILLVALUE", 0.0F);
		outFile = MA.getDataFile("OUT", inFile, 0);
		outFile.open();
		outFile.setXDelta(inXDelta / factor);
		int xfer = MA.getL("/TL", 1024);
		dataBuffer = inFile.getDataBuffer(xfer, DOUBLE);
		// Holds factor times the input transfer length, enough for one expanded block.
		outBuffer  = outFile.getDataBuffer(xfer * factor, DOUBLE);
		return 0;
	}

	@Override
	public int process() {
		int status = 0;
		int numRead = inFile.read(dataBuffer);
		if (numRead < 0) {
			status = 9;
		} else if (numRead == 0) {
			status = -1;
		} else {
			int numOutput = upSample(numRead);
			if (numOutput > 0) {
				outFile.write(outBuffer, numOutput);
			}
		}
		return status;
	}
	
	private int upSample(int numRead) {
		float[] fbuf = dataBuffer.castF(true);
		float[] outBuf = outBuffer.castF(false);
		// numRead*factor outputs; a factor of 1 copies the input unchanged.
		int numOutput = numRead * factor;
		for (int i = 0; i < numRead; ++i) {
			int outIndex = i * factor;
			outBuf[outIndex] = fbuf[i];
			for (int z = 1; z < factor; ++z) {
				outBuf[outIndex + z] = fillValue;
			}
		}
		outBuffer.uncast(outBuf, true);

		return numOutput;
	}
	
	@Override
	public int close() {
		inFile.close();
		outFile.close();
		return 0;
	}

}
