/*
 * Frequency-shifts a real or complex input stream block by block, with optional band-limiting and
 * decimation. open works out everything from the arguments: a filter spectrum from a bandwidth
 * design or an impulse-response file, the per-output-sample phasor step that moves inputIF to
 * outputIF, a time offset for the filter delay, and the output's SBT keyword. process reads nfft
 * samples and filters them by FFT multiplication when asked. It then drops the first nbad samples
 * that circular convolution spoils, and mixes and decimates in place before writing. The phasor is
 * kept in fields, so the mixing tone runs on unbroken across blocks.
 */
package nxm.dsp.prim;

import nxm.dsp.lib.FilterFIR;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.Keywords;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Time;
import nxm.sys.libm.Tolerance;

public class tuner extends Primitive {
	/** List of partial processing choices */
	public static final String partialList = "None,All,Start";	
	public static final int P_NONE = 1;
	public static final int P_ALL = 2;
	public static final int P_START = 3;
	
	@InternalUseOnly
	public enum KwdUpdate {
		AUTO,
		INSERT, NONE, IGNORE, UPDATE,
	}
	
	private DataFile hin, hout, hdebug;
	private Data buf, filter;
	private String outFormat, windowName;
	private Double inputIF, outputIF, bandwidth;
	private String resOutputIF;
	private double timeDelta;
	private boolean setTimeDelta;	
	/**
	 * Current mixing phasor and its rotation per output sample; the phasor carries across blocks
	 * so the tone stays continuous.
	 */
	private double phasor_real, phasor_imag, dphasor_real, dphasor_imag;
	/**
	 * nbad is ntaps-1 when filtering and 0 otherwise: the leading samples of each inverse
	 * transform that wrap around and are dropped.
	 */
	private int nfft, decimation, fftFlagsFwd, fftFlagsInv, nbad, partial;
	/**
	 * complex means buf holds interleaved complex samples when process walks it, which is true for
	 * complex input and whenever filtering is on.
	 */
	private boolean doTune, doFilter, extFilter, filterOut, complexIn, complexOut, complex;

	// ===================================================================================================
	
	@Override
	public int open() {
		nfft = MA.getL("/FFT", 8192);
		windowName = MA.getS("/WIND", "HANN");
		// CFREQ takes precedence and INPUTIF is only its fallback; with both absent inputIF stays
		// null and tuning is never set up.
		inputIF = MA.getD("CFREQ", MA.getD("INPUTIF", null));					// cfreq could be null
		bandwidth = MA.getD("BW", MA.getD("BANDWIDTH", null));					// bw could be null
		decimation = MA.getL("DECIMATION", 1);
		resOutputIF = MA.getU("ACTOUTPUTIF", null);								// NULL means don't put actual frequency
		setTimeDelta = MA.getZ("/SETDELAY", true);

		hin = MA.isPresent("INFILE") ? MA.getDataFile("INFILE") : MA.getDataFile("INPUT");
		partial = MA.getSelectionIndex("/PARTIAL", partialList, P_NONE);

		buf = new Data("CF", nfft*2);
		outputIF = null;
		extFilter = filterOut = doFilter = complex = doTune = false;
		timeDelta = 0.0D;
		nbad = 0;
		fftFlagsFwd = 72;
		fftFlagsInv = 18;
		if (resOutputIF != null && resOutputIF.isEmpty()) {
			resOutputIF = null;
		}

		// filtering-related
		DataFile hfilter = null;
		double tolr = 1.0E-8;
		String kwdSBT = MA.getS("/SBT", "");
		KwdUpdate kwdUpdate = MA.getSelection("/KWDUPDATE", KwdUpdate.AUTO);		
		// /TAPS falls back to /NTAP, then to nfft/8, which is 1024 for the default 8192-point FFT.
		int ntaps = MA.getL("/TAPS", MA.getL("/NTAP", nfft / 8));

		// sbtuner may give either a bandwidth or a filter file in BWIMPRESP
		if (this instanceof sbtuner) {
			if (MA.isPresent("BWIMPRESP") && bandwidth == null) {
				try {
					bandwidth = MA.getD("BWIMPRESP");
				} catch (MidasException ex) {
					hfilter = MA.getDataFile("BWIMPRESP");
				}
			}
		}
		if (MA.isPresent("IMPRESP")) {
			if (bandwidth != null) M.warning("Don't specify both <BANDWIDTH> (or <BW>) and <IMPRESP>, <IMPRESP> overrides");
			if (hfilter != null)   M.warning("Don't specify both <BANDWIDTH> (or <BW>) and <IMPRESP>, <IMPRESP> overrides");
			if (MA.isPresent("FILTOUT")) M.warning("Don't specify both <IMPRESP> and <FILTOUT>, <IMPRESP> overrides");
			// Setting hfilter here selects the external-filter path below, so IMPRESP wins over
			// any bandwidth design or BWIMPRESP file.
			hfilter = MA.getDataFile("IMPRESP");
		}

		// Some parameter checking
		if (MA.isPresent("INFILE"))				M.deprecate("Since 2.9.1, use of 'INFILE=' is deprecated. Please use 'INPUT='");
		if (MA.isPresent("OUTFILE"))			M.deprecate("Since 2.9.1, use of 'OUTFILE=' is deprecated. Please use 'OUTPUT='");
		if (MA.isPresent("IMP_RESPONSE"))		throw new MidasException("Use of IMP_RESPONSE= was deprecated in NeXtMidas 2.9.1 and has been removed, use IMPRESP=");
		if (MA.isPresent("/PH"))				throw new MidasException("Use of /PH= is not currently supported.");
		if (! setTimeDelta) 					M.deprecate("Since 3.3.1, use of '/SETDELAY=FALSE' is deprecated.");
		
		// open main input file
		hin.open();
		if (hin.spa == 2) {
			fftFlagsFwd |= 2;
			complex = complexIn = true;
		} else {
			fftFlagsFwd |= 1;
			complexIn = false;
		}
		
		// open filter file
		if (bandwidth != null || hfilter != null) {
			if (hfilter != null) {
				extFilter = true;
				hfilter.open();
			}
			doFilter = true;
			complex = true;						// must be complex because of filtering
			// FILTOUT only records an internally designed filter; filterOut stays false if that
			// file fails to open.
			if (! extFilter && MA.isPresent("FILTOUT")) {
				hfilter = MA.getDataFile("FILTOUT", hin, 2);
				hfilter.setFormat("CF");
				hfilter.open();
				filterOut = hfilter.isOpen();
			}
		}

		// open output file
		outFormat = MA.getS("OUTFORMAT", hin.getFormat());
		if (outFormat.equals("SD")) outFormat = "SF";		// older names
		if (outFormat.equals("CD")) outFormat = "CF";
		if (MA.isPresent("OUTPUT") || MA.isPresent("OUTFILE")) {
			hout = MA.isPresent("OUTFILE") ? MA.getDataFile("OUTFILE", hin, 2) : MA.getDataFile("OUTPUT", hin, 2);
			hout.setFormat(outFormat);
			hout.setXDelta(hin.getXDelta() * decimation);		// output X_Delta depends on decimation
			hout.open();
			complexOut = hout.spa == 2;
		} else {												// allow no output by omitting OUTPUT
			hout = null;
			complexOut = false;
		}

		// determine if we are tuning
		if (inputIF != null) {
			String outIF = MA.getS("OUTPUTIF", "");
			outputIF = outIF.isEmpty() ? inputIF : MA.getD("OUTPUTIF");
			if (Tolerance.equalsWithTolerance(inputIF, outputIF, tolr)) {
				doTune = false;
				outputIF = inputIF;
			} else {
				// An OUTPUTIF of -1 asks for a default: 0 for complex output, or a quarter of the
				// input rate for real output, e.g. 0.25/1e-4 = 2500 for an input XDelta of 1e-4.
				if (Tolerance.equalsWithTolerance(outputIF, -1.0D, tolr)) {
					outputIF = complexOut ? 0.0D : 0.25D / hin.getXDelta();
				}
				// Phase step per output sample, with decimation folded in: tuning 1000 down to 0
				// with XDelta 1e-4 and decimation 2 gives -1000*2π*1e-4*2 = -0.4π radians.
				double dphase = (outputIF - inputIF) * (2.0D * Math.PI) * hin.getXDelta() * decimation;
				dphasor_real = Math.cos(dphase);
				dphasor_imag = Math.sin(dphase);
				phasor_real = 1.0D;
				phasor_imag = 0.0D;
				doTune = true;
			}
		}
		
		// setup filtering
		if (doFilter) {
			if (extFilter) {
				filter = hfilter.getDataBuffer(nfft*2, (byte) 'F');
				ntaps = hfilter.read(filter);
				// real taps are made complex, as the transform below takes complex taps
				if (hfilter.spa == 1) { DataOp.cmplx(filter, filter, ntaps, 33); filter.setSPA(2); }
				// Negated filter start plus one step, scaled by the ratio of input to filter
				// sample spacing; it inverts the XStart written to FILTOUT below, so a saved
				// filter read back through IMPRESP at the same spacing gives the same delay.
				timeDelta = - (hfilter.getXStart() + hfilter.getXDelta()) * (hin.getXDelta() / hfilter.getXDelta());
			} else {
				FilterFIR f = FilterFIR.initBandPass(M, ntaps, inputIF, bandwidth, hin.getNyquist(), 
					decimation, complexOut, true, true, windowName, 1.0D);
				filter = new Data(f.makeFilter(nfft*2), 2);
				timeDelta = f.getDelay(hin.getXDelta());
				if (filterOut) {
					if (setTimeDelta) {
						hfilter.setXStart(-timeDelta - hin.getXDelta());
					}
					hfilter.setXDelta(hin.getXDelta());
					hfilter.setXUnits(1);
					hfilter.write(filter, ntaps);
				}
			}
			// Folds a 1/nfft factor into the taps, then zero-pads them to nfft points and
			// transforms them, so filter ends up holding the frequency response that process
			// multiplies into each block.
			DataOp.mul(filter, new Data(1.0D / nfft), filter, ntaps, 530);
			DataOp.fill(filter, ntaps, 0.0, nfft - ntaps);
			DataOp.fft(filter, nfft, 10);
			// Overlap-save: with ntaps taps, the first ntaps-1 outputs of each circular
			// convolution wrap around from the block's end and are discarded.
			nbad = ntaps - 1;
			complex = true;
		}

		// adjust SBT keyword
		if (setTimeDelta && hout != null) {
			// Shifts the output start by the same timeDelta that process adds to each block's time
			// header.
			hout.setXStart(hout.getXStart() + timeDelta);
		}
		if (hout != null && doTune && kwdUpdate != KwdUpdate.IGNORE) {
			if (kwdUpdate == KwdUpdate.AUTO) {
				// The keyword name then defaults to SBT for either outcome.
				kwdUpdate = kwdSBT.isEmpty() ? KwdUpdate.NONE : KwdUpdate.UPDATE;
			}
			if (kwdSBT.isEmpty()) {
				kwdSBT = "SBT";
			}
			Keywords kwds = hout.getKeywordsObject();
			Double oldSBT = kwds.getD(kwdSBT, null);
			boolean hasSBT = (oldSBT != null);
			double fsIn = 1.0D / hin.getXDelta();
			double fsOut = fsIn / decimation;
			double fMinIn = complexIn ? -fsIn / 2 : 0.0D;
			double fMinOut = complexOut ? -fsOut / 2 : 0.0D;
			double fbwIn = fsIn / 2 - fMinIn;
			double fbwOut = fsOut / 2 - fMinOut;
			double ftune = (outputIF-inputIF);
			// Old SBT (or 0) plus the shift of band centre from input to output, minus the tune;
			// the centre is 0 for complex data and fs/4 for real. E.g. real input at fsIn 10000
			// and complex output tuned from 2500 to 0: 0 - 2500 - (-2500) = 0, so SBT is
			// unchanged.
			double newSBT = (oldSBT != null) ? 
				  oldSBT + (fMinOut + (fbwOut / 2)) - (fMinIn + (fbwIn / 2)) - ftune
				: 0.0D + (fMinOut + (fbwOut / 2)) - (fMinIn + (fbwIn / 2)) - ftune;
			// INSERT always writes, UPDATE writes only over an existing keyword, and NONE never
			// writes but warns if one exists; AUTO is already resolved at this point.
			switch (kwdUpdate) {
				case INSERT: kwds.put(kwdSBT, new Data(newSBT)); break;
				case UPDATE: if (hasSBT) { kwds.put(kwdSBT, new Data(newSBT)); } break;
				case  NONE: if (hasSBT) M.warning("Skipping update for " + kwdSBT); break;
				default: throw new AssertionError("Unexpected KwdUpdate." + kwdUpdate);
			}
			if (kwds.find("SBT_OFFSET_CORRECT") != null) {
				M.warning("Skipping update for (Platinum) SBT_* keywords.");
			}
		}
		
		// adjust input transfer and consume lengths
		hin.xferLength = nfft;
		// Each read transfers a full nfft block, while the consume length leaves out the nbad
		// spoiled samples, rounded down to whole decimation steps: nfft 8192, nbad 1023 and
		// decimation 4 give (7169/4)*4 = 7168.
		hin.consLength = ((hin.xferLength - nbad) / decimation) * decimation;
		
		// finish up, test for tuning real inputs
		if (doTune && (! doFilter) && ! complex) {
			throw new MidasException("You must filter a real input to tune it!");
		}
		if (resOutputIF != null) {
			MR.put(resOutputIF, outputIF);
		}
		if (hfilter != null) hfilter.close();
		return hout != null ? 0 : 9;
	}

	@Override
	public int process() {
		int nout, i, j, ngot = hin.read(buf);
		if (ngot == 0) return -1;
		if (ngot <  0) return 9;
		if (doFilter) {
			// zero pad input, forward transform, perform filtering, backward transform
			DataOp.fill(buf, ngot, 0.0, nfft - ngot);
			DataOp.fft(buf, nfft, fftFlagsFwd);
			if (! complexIn) {
				// For real input the upper half of the spectrum is rebuilt from the lower half,
				// giving a full complex spectrum for the multiply.
				reflect(buf);
			}
			DataOp.mul(buf, filter, buf, nfft, 546);
			DataOp.fft(buf, nfft, fftFlagsInv);
		}
		float[] fbuf = buf.castF(true);					// NOTE: non-const as this will be the output data
		// Outputs left after dropping nbad and decimating, e.g. (8192-1023)/4 = 1792.
		nout = (ngot - nbad) / decimation;
		if (doTune) {
			// Reads complex pairs from index nbad*2 and writes outputs in place from the start of
			// the same array; the write index never passes the read index.
			for (i = nbad*2, j = 0; j < nout*(complexOut?2:1); ) {
				// re is saved because, when the two indexes meet, the real-part write overwrites
				// fbuf[i] before the imaginary part is computed from it.
				float re = fbuf[i];
				fbuf[j++] = (float) ((double) re*phasor_real - (double) fbuf[i+1]*phasor_imag);
				if (complexOut) {
					fbuf[j++] = (float) ((double) fbuf[i+1]*phasor_real + (double) re*phasor_imag);
				}
				double rtemp = phasor_real*dphasor_real - phasor_imag*dphasor_imag;
				double itemp = phasor_imag*dphasor_real + phasor_real*dphasor_imag;
				phasor_real = rtemp;
				phasor_imag = itemp;
				// Runs at most once: it skips decimation-1 further samples (two floats each when
				// complex), but only while more outputs remain.
				for (i += 2; i < fbuf.length && j < nout*(complexOut?2:1); ) {
					i += complex ? 2*(decimation-1) : decimation-1;
					break;
				}
			}
		} else {
			// Without tuning, copies the real part, plus the imaginary part for complex output,
			// steps past the imaginary float when complex, and then skips samples the same way.
			for (i = nbad*2, j = 0; j < nout*(complexOut?2:1); ) {
				fbuf[j++] = fbuf[i++];
				if (complexOut) fbuf[j++] = fbuf[i];
				if (complex) i++;
				for (;i < fbuf.length && j < nout*(complexOut?2:1); ) {
					i += complex ? 2*(decimation-1) : decimation-1;
					break;
				}
			}
		}
		buf.uncast(fbuf, true);			// done
		ngot -= nbad;
		// Partial mode pads a short block with zeros up to the output count of a full block. Start
		// mode does this only for the first block.
		if (nout < hin.consLength / decimation && (partial == P_ALL || partial == P_START)) {
			// Zeros run from the last written float onward; the full-block count is
			// consLength/decimation, e.g. 7168/4 = 1792.
			for (i = j; i < fbuf.length; i++) buf.setF(i, 0.0f);
			nout = hin.consLength / decimation;
		}
		if (partial == P_START) partial = P_NONE;
		if (nout > 0) {
			Object hdr = buf.getHeader();
			// remove any present TIME header, add timeDelta if it exists
			if (! setTimeDelta) {
				buf.setHeader(null);
			} else if (hdr instanceof Time) {
				buf.setHeader(((Time) hdr).addSec(timeDelta));
			}
			hout.write(buf, nout);
		}
		return 0;
	}

	@Override
	public int close() {
		hin.close();
		if (hout != null) hout.close();
		if (hdebug != null) hdebug.close();
		if (resOutputIF != null) {
			MR.put(resOutputIF, outputIF);
		}
		return 0;
	}

	/**
	 * Bin nfft-i gets the conjugate of bin i for i from 1 to nfft/2-1, e.g. bins 7, 6 and 5 from
	 * 1, 2 and 3 when nfft is 8; bins 0 and nfft/2 are left as they are.
	 */
	private void reflect(Data buffer) {
		float[] fbuf = buffer.castF(true);						// non-const
		int j1, j2;
		for (int i = 1; i < nfft/2; i++) {
			j1 = (nfft-i)*2;
			j2 = i*2;
			fbuf[j1++] =  fbuf[j2++];
			fbuf[j1]   = -fbuf[j2];
		}
		buffer.uncast(fbuf, true);
	}

}
