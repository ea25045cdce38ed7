/*
 * Copies a data file to an output, negating every second float when keywords mark the data
 * spectrally inverted or /FORCEINVERSION asks for it; on interleaved complex samples this mirrors
 * the spectrum. open finds the inversion keyword and rewrites it on the output, then process
 * copies block by block.
 */
package nxm.dsp.prim;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Keywords;
import nxm.sys.lib.Primitive;

public class uprightspectrum extends Primitive {

	private DataFile inFile;
	private DataFile outFile;
	private Data dataBuffer;
	private boolean invertData = false;
	/**
	 * One row per keyword convention: keyword name, type prefix, then the upright, inverted and
	 * remaining values.
	 */
	static final String KEYWORDS_VALUES[][] = {
		{"SNAP_SPECTRAL_SENSE", "S:", "NORMAL", "INVERTED"  , "NONE"  , "INVALID" },
		{"DATA_INVERSION_FLAG", "L:", "0"     , "1"         , "2"     , "-1"      }
	};
	static final int KEYWORD_NAME  = 0;
	static final int KEYWORD_TYPE  = 1;
	static final int UPRIGHT_NAME  = 2;
	static final int INVERTED_NAME = 3;
	
	static final int BLUE_INDEX     = 0;
	static final int PLATINUM_INDEX = 1;
	
	
	@Override
	public int open() {
		inFile = MA.getDataFile("IN", "1000", "", 0);
		inFile.open();
		
		// Check the keywords to see if the data is inverted.
		int kwNum = -1;
		String keyword;
		String dataInversion;
		
		// Tries rows in order and stops at the first keyword present; kwNum ends on that row, or
		// on the last row if none is found.
		do {
			keyword = KEYWORDS_VALUES[++kwNum][KEYWORD_NAME];
			dataInversion = Convert.o2s(inFile.getKeyWord(keyword));
		} while (dataInversion == null && kwNum < KEYWORDS_VALUES.length - 1);
		// Only the inverted value sets invertData; NONE, INVALID or any other value leaves it
		// false.
		if (dataInversion != null && dataInversion.equals(KEYWORDS_VALUES[kwNum][INVERTED_NAME])) {
			invertData = true;			
		}
		
		// Override the keyword with a Parameter.
		invertData = MA.getState("/FORCEINVERSION", invertData);
				
		outFile = MA.getDataFile("OUT", inFile, 0);
		outFile.open();
		if (invertData) {
			// Add a comment to the output file.
			Keywords kw = outFile.getKeywordsObject();
			kw.put("UPRIGHTSPECTRUM_COMMENT", "This data has been uprighted by the UPRIGHTSPECTRUM command");
			
			// Handle data inversion and related keywords.
			if (invertData && dataInversion != null) {
				// The keyword, prefixed by the row's type, gets the upright value and an ORIG_
				// copy records the inverted one, e.g. DATA_INVERSION_FLAG 1 becomes 0 with
				// ORIG_DATA_INVERSION_FLAG 1.
				kw.put(KEYWORDS_VALUES[kwNum][KEYWORD_TYPE] + keyword, KEYWORDS_VALUES[kwNum][UPRIGHT_NAME]);
				kw.put(KEYWORDS_VALUES[kwNum][KEYWORD_TYPE] + "ORIG_" + keyword, KEYWORDS_VALUES[kwNum][INVERTED_NAME]);
			}
		}
		int xfer = MA.getL("/TL", 1024);
		dataBuffer = inFile.getDataBuffer(xfer);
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
			if (invertData) {
				invertData(numRead);
			}
			outFile.write(dataBuffer, numRead);
		}
		return status;
	}

	
	private void invertData(int numRead) {
		float[] fbuf = dataBuffer.castF(true);		// NOTE: non-const
		// For interleaved complex data the odd indexes are imaginary parts, so negating them
		// conjugates every sample.
		for (int i = 1; i < fbuf.length; i += 2) {
			fbuf[i] = -fbuf[i];
		}
		dataBuffer.uncast(fbuf, true);
	}
	
	
	@Override
	public int close() {
		inFile.close();
		outFile.close();
		return 0;
	}

}
