package nxm.dsp.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.Primitive;
import nxm.sys.libm.Fft;
import nxm.sys.libm.MMath;

/**
 * Fast correlation. Takes the short input view and auto correlates it with
 * the long input in continuous mode.
 *
 * @category signal_Analysis
 */
public class fastcorrelate extends Primitive {

	private DataFile	hi, hf, ho;

	private Data		dbw,		/* work buffer */
	dbf,		/* filter buffer */
	dbm; /* /MUX output */
	private int 		nfft,		/* FFT size */
	nfir,		/* length of filter */
	nbins,		/* number of frequency bins */
	flags,		/* FFT flags */
	bias,		/* abscissa offset of the short input in points */
	keep,		/* number of points to keep per xfer */
	over,		/* number of points to discard per xfer */
	pad1,		/* zero padding before first buffer */
	pad2;		/* zero padding for terminal partial buffer */

	private boolean		mux,		/* multiplexed output flag	*/
	pad,		/* zero pad flag	*/
	cxm;		/* indicates complex autocorrelation */

	private Fft			fft,		/* FFT context */
	ifft;	/* IFFT context */

	private double		scale;		/* combined scale and normalization factor */

	public int open() {

		/* open the file, check for complex data */

		hi = MA.getDataFile("IN", "1000", "S#,C#,-SD,-CD", 0);
		hi.open();

		hf = MA.getDataFile("FIR", "1000", "S#,C#,-SD,-CD", 0);
		hf.open();

		cxm = (hi.spa == 2 || hf.spa== 2);

		/* get qualifiers */

		mux = MA.getState("/MUX");
		pad = MA.getState("/PAD",false) || mux;
		if(mux && cxm) M.error("Cannot /MUX with complex input file");

		/* compute dimensions and check specified filter length. Generally the
		 * filter should be no larger than half the FFT length.
		 */
		double size1 = hi.getSize();
		double size2 = hf.getSize();
		nfir = (int) size2;
		// The FFT holds at least twice the filter length so that each block keeps at least as many
		// points as it overlaps, with a floor of 32768.
		nfft = Math.max(1 << 15, MMath.power2GE(2 * nfir));
		if(MA.getState("/FFT")) {
			nfft = MA.getL("/FFT");
			M.deprecate("FASTCORRELATE: Use of /FFT is deprecated. Use /NFFT instead.");
		}
		nfft = MA.getL("/NFFT",nfft);

		double size3 = size1 - size2 + 1;
		if(size3 <= 0.0)
			M.error("input length [" + size1 + "]" +
			" is not longer than short (FIR) input [" + size2 + "]");

		/* compare for unequal abscissa deltas */

		double hiXDelta = hi.getXDelta();
		double hfXDelta = hf.getXDelta();
		if(hiXDelta != hfXDelta) {
			M.warning("Abscissa deletas of inputs are unequal: " + hiXDelta + " vs " + hfXDelta);
		}

		/* compute over, keep and bias parameters */

		over = nfir - 1;
		// Overlap-save: each FFT block repeats nfir-1 points from the last block, so only
		// nfft-over new output points come out per block.
		keep = nfft - over;
		bias = (int) Math.round(hf.getXStart() / hfXDelta);

		if(pad) {
			pad1 = pad2 = over;
		} else {
			pad1 = pad2 = 0;
		}

		/* set scale and transform parameters */

		if(cxm) {
			flags = 2;
			scale = 1.0 / nfft;		/* normalize only */
			nbins = nfft;
		} else {
			flags = 65;
			// The real packed transform needs an extra factor of 4 besides the 1/nfft inverse
			// normalization.
			scale = 1.0 / (4 * nfft);	/* scale for packing, normalize for inversion */
			nbins = nfft / 2 + 1;
		}

		fft = new Fft(nfft,flags | 8);
		ifft = new Fft(nfft,flags | 0x10);

		/* fill in output file parameters */

		ho = MA.getDataFile("OUT", hi, 0);

		// A full correlation gives size1-nfir+1 points; padding adds over points at each end.
		ho.setSize(size1 - over + pad1 + pad2);

		double outXStart = pad ? (hi.getXStart() - hf.getXStart() - pad1 * hi.getXDelta()):
			(hi.getXStart() - hf.getXStart());

		ho.setXStart(outXStart);

		if(cxm || mux) ho.setFormatMode(COMPLEX);

		String outFormat = (char) ho.getFormatMode() + "F";

		outFormat = Data.promoteFormat(hi.getFormat(),hf.getFormat(),outFormat);

		ho.setFormat(outFormat);

		ho.open();

		/* set read parameters */

		hi.setXferLength(nfft);
		hi.setConsLength(keep);

		/* allocate data buffers, they are single format to conserve space */

		String bufFormat = Data.promoteFormat(outFormat,"CF",null);
		dbw = new Data(bufFormat, nbins);
		dbf = new Data(bufFormat, nbins);

		if(mux) {
			dbm = new Data(bufFormat, nfft);
		}

		return 0;
	}

	public int process() {

		/* load filter when filter data is available */
		if(hf.avail() > 0) {
			loadFilter();
		}

		/* read input buffer, leaving pad1 zeroed points at the front */

		dbw.setSPA(hi.spa);

		if(pad1 > 0) {			// something to zero at the front of the work buffer
			DataOp.zero(dbw,0,pad1);
			// Shifts the read target past the zeroed lead-in; the transfer and consume lengths
			// shrink by pad1 so the buffer still holds nfft points.
			dbw.boff = pad1 * dbw.bpe;
			hi.setXferLength(nfft - pad1);
			hi.setConsLength(keep - pad1);
		}

		int n = hi.read(dbw);

		if(n == 0) {
			return -1;							// quit looping
		}
		if(n < 0) {
			return 9;							// close from error state
		}

		if(pad1 > 0) {
			dbw.boff = 0;						// lower address even if zero
			hi.setXferLength(nfft);
			hi.setConsLength(keep);
			// pad1 is cleared after the first block, so only the first read gets the leading
			// zeros.
			n += pad1;							// count zero for pad i.e. complete buffer
			pad1 = 0;
		}

		// padd any near end of file buffer
		if(n < nfft) {
			// A short tail with no more than the overlap and no end padding gives no new output
			// points.
			if(n <= over && pad2 <= 0) {
				return 9;						// nothing left to do
			}
			DataOp.zero(dbw,n, nfft - n);
			// End zeros count as input only up to pad2, so the trailing padded output has at most
			// over points.
			n = Math.min(nfft,n + pad2);				// count zero padding but constrain to nfft
		}

		// convert real input to complex when correlating complex data
		if(cxm && (hi.spa == 1)) {
			DataOp.cmplx(dbw,dbw,nfft,33);
		}

		// /MUX multiplex the real complex
		if(mux) {
			// Real input goes into the even float slots of the multiplexed buffer, shifted by the
			// filter's abscissa offset so it lines up with the correlation.
			DataOp.copy(dbw,(-bias * 4), 4,
					dbm, 0, 8,				// real copy
					4,n - over);
		}

		fft.work(dbw);
		dbw.setSPA(2);

		// Multiplies the block spectrum by the filter spectrum; the mode selects the product
		// DataOp uses for correlation.
		DataOp.mul(dbw,dbf,dbw,nbins,674);

		ifft.work(dbw);

		if(mux) {
			dbw.setSPA(1);
			DataOp.copy(dbw,0, 4,
					dbm, 4, 8,
					4, n - over);
			ho.write(dbm, n - over);
		} else {

			dbw.setSPA(ho.spa);
			ho.write(dbw, n - over);
		}

		return 0;
	}

	public int close() {
		fft.free();
		ifft.free();
		hi.close();
		hf.close();
		ho.close();
		return 0;
	}

	/**
	 * Private function to load, scale and transform the filter.
	 */
	private void loadFilter() {

		float fscale = (float) scale;

		// load the filter buffer
		dbf.setSPA(hf.spa);

		int read = hf.read(dbf, nfir);

		// Filter length follows what was actually read, so a short filter read changes the
		// overlap, keep and padding used later.
		over = read - 1;
		keep = nfft - over;

		if(pad) {
			pad1 = pad2 = over;
		}

		fscale *= MA.getF("/SCALE",1.0F);
		Data dbs = new Data(fscale);
		DataOp.mul(dbf,dbs,dbf,read);		// rescale the filter

		if(cxm && (hf.spa == 1)) {
			DataOp.cmplx(dbf,dbf,nfft,33);
		}

		fft.work(dbf);
		dbf.setSPA(2);
	}

	/**
	 * Get NFFT.
	 */
	public int getNFft() {
		return nfft;
	}

	/**
	 * Set NFFT. Sets /NFFT and resets the primitive.
	 */
	public void setNFft(int value) {
		if(value == nfft) return;
		MA.put("/NFFT","" + value);
		setState(7);
	}
}
