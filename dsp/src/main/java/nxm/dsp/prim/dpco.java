package nxm.dsp.prim;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.XmUtil;

/**
 * Use DPCO to generate samples from an instantaneous frequency of a given phase.
 * Note that phase is primarily controlled using the frequency parameters to
 * maintain continuity between files that comprise the instantaneous frequency.
 * A secondary use of the DPCO block is to convert between instantaneous
 * frequency and instantaneous phase using the INFREQ or INPHASE parameters.
 * Note that output of the converted phase and frequency is accomplished with
 * the use of the OUTPHASE and OUTFREQ parameters, respectively.
 * <p>
 * The time/frequency line drifts through nominally 0 time so the line may pass
 * through DC missing it by less than delta frequency.
 *
 * @category DSP_Operations
 */
public class dpco extends Primitive {

    private DataFile	chirpFile,		/* input, spa = 1, real data */
    					freqFile,		/* " */
    					phaseFile;		/* " */
    private double		chirpValue,
    					freqValue,
    					phaseValue;
    private int 		chirpNGot,		/* number of data points read into the buffer */
    					freqNGot,		/* " */
    					phaseNGot;		/* " */
    private Data 		chirpBuf,
    					freqBuf,
    					phaseBuf;
    private DataFile	outSin,		/* output, spa = 1, real data */
    					outCos,		/* " */
    					outCmplx,		/* " data form = cmplx	*/
    					outPhase,		/* " */
    					outFreq;		/* " */
    private Data 		sinOut,
    					cosOut,
    					cmplxOut,
    					phaseOut,
    					freqOut;

    private double		xStart,			/* output x start and delta */
    					xDelta;

    private double		start,			/* starting abscissa for input request */
    					end,			/* ending abscissa for input request */
    					chirpStart,		/* starting abscisa for data in buffer */
    					chirpEnd,		/* ending abscilssa for data in buffer */
    					freqStart,		/* " */
    					freqEnd,		/* " */
    					freqInst,
    					freqInstOld,
    					phaseStart,		/* " */
    					phaseEnd,		/* " */
    					phase,
    					phaseOld,
    					ntogo;

    private int			ntodo;

    private boolean		abscissa,		/* true if ADDRESSING = ABSCISSA */
    					first;			/* true for first I/O */

    /**
     * Open
     */
    public int open() {

    	String addressing = MA.getS("ADDRESSING");
    	xDelta = MA.getD("DELTA");
    	xStart = MA.getD("START");

    	/* check addressing */

    	abscissa = addressing.equals("ABSCISSA") || addressing.startsWith("AB");

    	/* get number of elements, compute end */

    	double numPoints = Math.rint(MA.getD("ELEM"));
    	double origNumPoints = numPoints;
    	double xEnd = xStart + (numPoints - 1) * xDelta;

    	String _inFreq = MA.getO("INFREQ",0).toString();
    	String _inPhase = MA.getO("INPHASE",0).toString();
    	String _inChirp = MA.getO("INCHIRP",0).toString();

    	/* freqency input, may be file or constant */

    	if(StringUtil.isNumber(_inFreq)) {
    		freqFile = null;
    		freqValue = Convert.o2d(_inFreq);
    	} else {
    		freqFile = MA.getDataFile("INFREQ", "1000","S#,-SP", 1);
    		freqValue = 0.0;
    	}

    	/* phase input, may be file or constant */

    	if(StringUtil.isNumber(_inPhase)) {
    		phaseFile = null;
    		phaseValue = Convert.o2d(_inPhase);
    	} else {
    		phaseFile = MA.getDataFile("INPHASE", "1000","S#,-SP", 1);
    		phaseValue = 0.0;
    	}

    	/* chirp input, may be file or constant */

    	if(StringUtil.isNumber(_inChirp)) {
    		chirpFile = null;
    		chirpValue = Convert.o2d(_inChirp);
    	} else {
    		chirpFile = MA.getDataFile("INCHIRP", "1000","S#,-SP", 1);
    		chirpValue = 0.0;
    	}

    	/*
    	 * check ranges, set 1-upped abscissas - if any of the files are constant
    	 * allow increment, when we actually do the work the output increment
    	 * will be used
    	 */

    	if(freqFile != null) {
    		freqFile.open();
    		if (abscissa) {
    			// A file sampled finer than the output is rejected; coarser files are interpolated
    			// up to the output rate.
    			if (freqFile.getXDelta() < xDelta) {
    				throw new MidasException("Frequency file increment too small");
    			}
    			xStart = Math.max(freqFile.getXStart(), xStart);
    			// Each abscissa-mode file can only narrow the output range, by raising the start
    			// or lowering the end to its own extent.
    			xEnd = Math.min(freqFile.getXStart() + freqFile.getSize() * freqFile.getXDelta(), xEnd);
    		} else {
    			// Without abscissa addressing the file is read by index and its abscissa is forced
    			// to the output's, so only its length limits the count.
    			freqFile.setXStart(xStart);
    			freqFile.setXDelta(xDelta);
    			numPoints = Math.min(freqFile.getSize(), numPoints);
    		}
    	}

    	if(phaseFile != null) {
    		phaseFile.open();
    		if (abscissa) {
    			if (phaseFile.getXDelta() < xDelta) {
    				throw new MidasException("Phase file increment too small");
    			}
    			xStart = Math.max(phaseFile.getXStart(), xStart);
    			xEnd = Math.min(phaseFile.getXStart() + phaseFile.getSize() * phaseFile.getXDelta(), xEnd);
    		} else {
    			phaseFile.setXStart(xStart);
    			phaseFile.setXDelta(xDelta);
    			numPoints = Math.min(phaseFile.getSize(), numPoints);
    		}
    	}

    	if(chirpFile != null) {
    		chirpFile.open();
    		if (abscissa) {
    			if (chirpFile.getXDelta() < xDelta) {
    				throw new MidasException("Chirp file increment too small");
    			}
    			xStart = Math.max(chirpFile.getXStart(), xStart);
    			xEnd = Math.min(chirpFile.getXStart() + chirpFile.getSize() * chirpFile.getXDelta(), xEnd);
    		} else {
    			chirpFile.setXStart(xStart);
    			chirpFile.setXDelta(xDelta);
    			numPoints = Math.min(chirpFile.getSize(), numPoints);
    		}
    	}

    	/* recompute number of points from the abscissa range */

    	if (abscissa) {
    		if (freqFile == null && phaseFile == null && chirpFile == null) {
    			// With only constants the range is unchanged, so rounding just removes floating
    			// error from the ELEM-based end.
    			numPoints = Math.rint((xEnd - xStart) / xDelta + 1.0);
    		} else {
    			// With input files the count is truncated instead of rounded, so no output sample
    			// lies past the shortest input; 10.9 gives 10 points.
    			numPoints = (int)((xEnd - xStart) / xDelta + 1.0);
    		}
    	}

    	if(numPoints <= 0.0) {
    		throw new MidasException("Input files outside output abscissa range");
    	}
    	// The count is rounded in abscissa mode, so this compares whole numbers unless ELEM was
    	// changed.
    	if(numPoints != origNumPoints) {
    		M.warning("Number of points reduced from " + origNumPoints + " to " + numPoints);
    	}

    	/* now open output files and fill in abscissa */

    	outSin = openOutputDataFile("OUTSIN", "SF", numPoints);
    	outCos = openOutputDataFile("OUTCOS", "SF", numPoints);
    	outPhase = openOutputDataFile("OUTPHASE", "SF", numPoints);
    	outFreq = openOutputDataFile("OUTFREQ", "SF", numPoints);
    	outCmplx = openOutputDataFile("OUTCOMPLEX", "CF", numPoints);

    	/* shift the frequency output start by one sample */

    	outFreq.setXStart(outFreq.getXStart() + outFreq.getXDelta());

    	/* check we have something to do */

    	if(!outSin.isOpen() && !outCos.isOpen() && !outCmplx.isOpen() && !outPhase.isOpen() && !outFreq.isOpen()) {
    		M.warning("No output files specified");
    		// Returning 9 from open ends the primitive before any buffers are allocated.
    		return 9;
    	}

    	/* allocate input and output buffers */

    	xfer = MA.getL("/TL", 16384);

    	freqBuf = new Data("SD", xfer, Double.valueOf(freqValue));
    	// A constant phase is given in degrees and held in cycles, so 90 becomes 0.25, matching
    	// the per-read division of file phase by 360.
    	phaseBuf = new Data("SD", xfer, Double.valueOf(phaseValue / 360.0));
    	chirpBuf = new Data("SD", xfer, Double.valueOf(chirpValue));

    	freqOut = new Data("SD", xfer);
    	sinOut = new Data("SD", xfer);
    	cosOut = new Data("SD", xfer);
    	phaseOut = new Data("SD", xfer);
    	cmplxOut = new Data("CD", xfer);

    	/* initialize read abscissas, allocate per file data buffer */

    	if(freqFile != null) {
    		freqFile.buffer = freqFile.getDataBuffer(xfer, 'D');
    		// One sample before xStart is below any block end, so the first process() call always
    		// reads.
    		freqEnd = xStart - 1;	/* force reading */
    	}
    	if(phaseFile != null) {
    		phaseFile.buffer = phaseFile.getDataBuffer(xfer,'D');
    		phaseEnd = xStart - 1;	/* force reading */
    	}
    	if(chirpFile != null) {
    		chirpFile.buffer = chirpFile.getDataBuffer(xfer,'D');
    		chirpEnd = xStart - 1;	/* force reading */
    	}

    	/* initialize phase and instantaneous frequency state */

    	phase = 0.0;
    	phaseOld = 0.0;
    	freqInst = 0.0;
    	freqInstOld = 0.0;

    	ntogo = numPoints;
    	ntodo = (int)Math.min(ntogo, xfer);

    	// Start one block before xStart because process() advances start and end by ntodo*xDelta
    	// before every read, so the first block begins at xStart.
    	start = xStart - ntodo * xDelta;
    	end = xStart - xDelta;
    	first = true;

    	return 0;
    }

    /**
     * Process
     */
    public int process() { 

    	// ntogo counts samples still to produce; once it reaches zero the primitive ends.
    	if(ntogo <= 0.0) {
    		return 9;
    	}

    	start += ntodo * xDelta;
    	end += ntodo * xDelta;

    	ntodo = (int)Math.min(ntogo, xfer);
    	ntogo -= ntodo;

    	/* fill input buffers as necessary */

    	if(freqFile != null) {
    		if(freqEnd < end) {	/* if not within current buffer */
    			// Index of the file sample at or below the block start; the buffer reloads only
    			// when the block end passes the last sample read.
    			int index = (int) ((start - freqFile.getXStart()) / freqFile.getXDelta());
    			if (abscissa) {
    				freqNGot = freqFile.read(freqFile.buffer, index, xfer);
    			} else {
    				freqNGot = freqFile.read(freqBuf, index, xfer);
    			}
    			freqStart = freqFile.getXStart() + index * freqFile.getXDelta();
    			freqEnd = freqStart + (freqNGot - 1) * freqFile.getXDelta();
    		}

    		/* interpolate */

    		if(abscissa) {
    			// Resamples the file data onto this block's output abscissas into the working
    			// buffer.
    			XmUtil.interpd(
    					freqNGot,
    					freqStart,
    					freqFile.getXDelta(),
    					freqFile.buffer,
    					ntodo,
    					start,
    					xDelta,
    					freqBuf, 1, 1);
    		}
    	}

    	if(phaseFile != null) {
    		if(phaseEnd < end) {
    			int index = (int) ((start - phaseFile.getXStart()) / phaseFile.getXDelta());
    			if (abscissa) {
    				phaseNGot = phaseFile.read(phaseFile.buffer, index, xfer);

    				/* convert to cycles */

    				double[] _phase = phaseFile.buffer.castD(true);
    				for (int j = 0; j < phaseNGot; j++) {
    					_phase[j] = _phase[j] / 360.0;
    				}
    				phaseFile.buffer.uncast(_phase, true);
    			} else {
    				phaseNGot = phaseFile.read(phaseBuf, index, xfer);
    				double[] _phase = phaseBuf.castD(true);
    				for (int j = 0; j < phaseNGot; j++) {
    					_phase[j] = _phase[j] / 360.0;
    				}
    				phaseBuf.uncast(_phase, true);
    			}
    			phaseStart = phaseFile.getXStart() + index * phaseFile.getXDelta();
    			phaseEnd = phaseStart + (phaseNGot - 1) * phaseFile.getXDelta();
    		}

    		/* interpolate */

    		if(abscissa) {
    			XmUtil.interpd(
    					phaseNGot,
    					phaseStart,
    					phaseFile.getXDelta(),
    					phaseFile.buffer,
    					ntodo,
    					start,
    					xDelta,
    					phaseBuf,1,1);
    		}
    	}

    	if(chirpFile != null) {
    		if(chirpEnd < end) {
    			int index = (int) ((start - chirpFile.getXStart()) / chirpFile.getXDelta());
    			if (abscissa) {
    				chirpNGot = chirpFile.read(chirpFile.buffer, index, xfer);
    			} else {
    				chirpNGot = chirpFile.read(chirpBuf, index, xfer);
    			}

    			chirpStart = chirpFile.getXStart() + index * chirpFile.getXDelta();
    			chirpEnd = chirpStart + (chirpNGot - 1) * chirpFile.getXDelta();
    		}

    		/* interpolate */

    		if(abscissa) {
    			XmUtil.interpd(
    					chirpNGot,
    					chirpStart,
    					chirpFile.getXDelta(),
    					chirpFile.buffer,
    					ntodo,
    					start,
    					xDelta,
    					chirpBuf,1,1);
    		}
    	}

    	/* generate the phase and frequency components of the frequency */

    	double[] _chirpIn = chirpBuf.castD(true);
    	double[] _freqIn = freqBuf.castD(true);
    	double[] _phaseIn = phaseBuf.castD(true);

    	double[] _freqOut = freqOut.castD(false);
    	double[] _phaseOut = phaseOut.castD(false);

    	for(int j = 0; j < ntodo; j++) {
    		double phaseTemp = _phaseIn[j];

    		/* take out full cycles */

    		phaseTemp = phaseTemp - Math.rint(phaseTemp);
    		phase = phase + phaseTemp - phaseOld;
    		// Wraps the running phase into about -0.5 to 0.5 cycles so it never grows without
    		// bound.
    		phase -= Math.rint(phase);		/* reduce to a single cycle */

    		_phaseOut[j] = phase;		/* save phase for output */
    		phaseOld = phaseTemp;

    		/* compute moving instantaneous frequency */

    		freqInst += _chirpIn[j] * xDelta;
    		_freqOut[j] = _freqIn[j] + (freqInst + freqInstOld) * 0.5;

    		/* Pseudo correction for the rotation bias. */
    		/* This avoids the DC line and in this case places the time-frequency
    		 * line so the first point goes through the origin. This avoids the
    		 * line going between the two point closest to the origin, a
    		 * problem more evident in the complex output data. */
    		phaseTemp = _freqOut[j] * xDelta;
    		// Keeping only the fractional cycle of the phase advance per sample stops large
    		// frequency times delta products from building up.
    		phaseTemp = phaseTemp - Math.rint(phaseTemp);
    		phase += phaseTemp;

    		freqInstOld = freqInst;
    	}

    	/* uncast all of the buffers */

    	chirpBuf.uncast(_chirpIn,false);
    	freqBuf.uncast(_freqIn,false);
    	phaseBuf.uncast(_phaseIn,false);

    	freqOut.uncast(_freqOut,outFreq.isOpen());

    	/* convert phase into sine and cosine and write out, creating the complex
    	 * version if necessary */

    	if(outCmplx.isOpen() || outSin.isOpen() || outCos.isOpen()) {

    		double[] _cosOut = cosOut.castD(false);
    		double[] _sinOut = sinOut.castD(false);
    		double[] _cmplxOut = cmplxOut.castD(false);

    		for(int j = 0; j < ntodo; j++) {
    			// Phase is held in cycles, so multiplying by 2*pi gives radians.
    			_cosOut[j] = Math.cos(_phaseOut[j] * CYC2RAD);
    			_sinOut[j] = Math.sin(_phaseOut[j] * CYC2RAD);
    			_cmplxOut[j*2+0] = _cosOut[j];
    			_cmplxOut[j*2+1] = _sinOut[j];
    		}

    		cosOut.uncast(_cosOut, outCos.isOpen());
    		sinOut.uncast(_sinOut, outSin.isOpen());
    		cmplxOut.uncast(_cmplxOut, outCmplx.isOpen());

    		/* write out the sine/cosine and I/Q files */

    		if(outSin.isOpen()) outSin.write(sinOut, ntodo);
    		if(outCos.isOpen()) outCos.write(cosOut, ntodo);
    		if(outCmplx.isOpen()) outCmplx.write(cmplxOut, ntodo);

    	}

    	/* Export phase, convert from cycles to degrees truncating the +-180
    		line by subtracting a cycle so the range becomes -180 to 180 */

    	if(outPhase.isOpen()) {
    		for(int j = 0; j < ntodo; j++) {
    			// The wrapped phase can be just above 0.5 cycle; moving it down by one cycle keeps
    			// the degree output within -180 to 180.
    			if(_phaseOut[j] > 0.5) {
    				_phaseOut[j] -= 1.0;
    			}
    			_phaseOut[j] *= 360.0;
    		}
    		phaseOut.uncast(_phaseOut,true);
    		outPhase.write(phaseOut, ntodo);
    	} else {
    		phaseOut.uncast(_phaseOut,false);
    	}

    	if(outFreq.isOpen()) {
    		if(first) {
    			// Advancing the buffer offset by one element skips the first frequency sample
    			// once, then the offset is restored for later blocks.
    			freqOut.boff += freqOut.bpe;
    			outFreq.write(freqOut, ntodo - 1);
    			first = false;
    			freqOut.boff -= freqOut.bpe;
    		} else {
    			outFreq.write(freqOut, ntodo);
    		}
    	}

    	return 0;
    }

    /**
     * Close
     */
    public int close() {

    	if(phaseFile != null) {
    		phaseFile.close();
    		phaseFile = null;
    	}

    	if(freqFile != null) {
    		freqFile.close();
    		freqFile = null;
    	}

    	if(chirpFile != null) {
    		chirpFile.close();
    		chirpFile = null;
    	}

    	if(outSin != null) {
    		outSin.close();
    		outSin = null;
    	}

    	if(outCos != null) {
    		outCos.close();
    		outCos = null;
    	}

    	if(outCmplx != null) {
    		outCmplx.close();
    		outCmplx = null;
    	}

    	if(outPhase != null) {
    		outPhase.close();
    		outPhase = null;
    	}

    	if(outFreq != null) {
    		outFreq.close();
    		outFreq = null;
    	}

    	return 0;
    }

    /**
     * Open an output file with the given format and size, using the output abscissa.
     */
    private DataFile openOutputDataFile(String name, String format, double size) {
    	// The file's abscissa comes from the output start and delta, which open() may have
    	// narrowed to the input files' range.
    	DataFile df = MA.getDataFile(name, "1000", format, 66);
    	df.setSize(size);
    	df.setXStart(xStart);
    	df.setXDelta(xDelta);
    	df.setXUnits(1);
    	df.open();
    	return df;
    }

}
