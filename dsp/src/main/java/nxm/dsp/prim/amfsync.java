/*
 * Recovers a clock from an amplitude-modulated input and resamples the input at that clock. open()
 * sizes the blocks and builds a windowed cosine and sine pair at the BRATE frequency. When the
 * current block is used up, process() slides in a new one and takes its magnitude (or |real| or
 * |imag|). It then correlates that magnitude against the pair every decfac samples, storing a
 * clock phase in cycles. next_clock() turns neighbouring phases into the time and spacing of
 * coming ticks, and process() copies the nearest input sample at each tick, sup_fact times per
 * tick, into output blocks. close() writes what is left and the stored phases.
 */
package nxm.dsp.prim;

import nxm.dsp.lib.Complex;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

// Class to resolve amplitude modulated signals to resolve the
// underlying clock.

public class amfsync extends Primitive {

  private DataFile inputFile, outputFile, syncOutFile;
  private Data inputBuffer, outputBuffer, syncOutBuffer;
  private boolean cxin = false;
  private int nget;
  private double p_start;
  private double bufstart;

  /**
   * pp_delta is the time between phase estimates (decfac input samples); pstep_nominal is the
   * clock cycles expected over that time, pp_delta times BRATE.
   */
  private double pp_delta, pstep_nominal;
  private int nextout;
  /**
   * ifirst is the absolute 1-based input index of the block's first sample, indlast the last
   * absolute index resampling may reach before a new block is read, rfirst the fractional absolute
   * index of the next tick.
   */
  private double ifirst, indlast, rfirst;
  private int ngot;
  /**
   * nhave counts samples in the block, npts the phases stored from phasebuf[1], ncleft the ticks
   * still valid for the current time_step.
   */
  private int nhave, npts, ncleft;
  private int lfilt, decfac;
  private float cbufin[][];
  private float cbufout[][];
  private float magbuf[], bufin[], bufout[];
  private int kfilt;
  /**
   * indbase is ifirst - 1; subtracting it from an absolute index gives the 1-based position in the
   * block buffers.
   */
  private double istart, indbase;
  private int blksize;
  private int outblk;
  private String sync_mode;
  private int pbufsize;
  private float[] phasebuf;
  private boolean syncout;

  private float[] cfilt;
  private float[] sfilt;

  /**
   * time_now, time_step and ncleft receive next_clock's results; timelast is the time of the last
   * tick emitted.
   */
  private double timelast, time_now, time_step;
  private double pri, xx_delta1;
  private int sup_fact;
  private double x_start1;
  private float sumr, sumi;

  private boolean[] warn;	// one-shot warning flags

  private static final int L_BBUF = 524288; // byte budget for the input block
  private static final int L_RBUF = 131072; // number of floats in the real buffers
  private static final int L_CBUF = 65536;  // number of complexes in the complex buffers

  private static final int PBUFSIZE_MAX = 4096;

  private static final int REAL = 0;
  private static final int IMAG = 1;

  /**
   * Open the amfsync primitive.
   */
  public int open() {
    double brate;

    brate = MA.getD("BRATE");
    pri = 1.0 / brate;

    lfilt = MA.getL("LFILT");
    sync_mode = MA.getS("SYNC_MODE");
    sup_fact = Math.max(MA.getL("SUP_FACT"), 1);

    inputFile = MA.getDataFile("IN", "1000", "S#,-SP,C#", 0);
    inputFile.open();
    cxin = inputFile.getSPA() == 2;
    x_start1 = inputFile.getXStart();
    xx_delta1 = inputFile.getXDelta();
    double asize1 = inputFile.getSize();
    // Output length is input duration over the symbol period times sup_fact, e.g. 10000 samples at
    // 0.001 s, BRATE 100, SUP_FACT 2 give 10*100*2 = 2000.
    double asize = asize1 * xx_delta1 / pri * sup_fact;

    if (lfilt < 128) {
      M.warning("AMFSYNC - BPF length increased to 128");
      lfilt = 128;
    }
    else if (lfilt > 131072) {
      M.warning("AMFSYNC - BPF length too large, decreased.");
      lfilt = 131072;
    }
    // Phases are taken every quarter filter length, so successive windows overlap by three
    // quarters.
    decfac = lfilt / 4;

    blksize = Math.min(L_BBUF / (int)Math.max(inputFile.getBPE(), 4.0)
		       + lfilt*3/4, L_BBUF / (int)Math.max(inputFile.getBPE(), 4.0));
    if (blksize < lfilt)
      M.error("Buffer too short for filter");
    // blksize is trimmed to lfilt plus whole decfac hops, e.g. 65536 with lfilt 128: kfilt =
    // (65536-128)/32 = 2044, blksize = 128 + 2044*32 = 65536.
    kfilt = (blksize - lfilt) / decfac;
    blksize = lfilt + kfilt * decfac;

    outblk = MA.getL("/OTL", -1);
    outblk = Math.min(L_RBUF, outblk);
    // A missing or negative /OTL gives -1 after the cap, so the write threshold falls back to half
    // a block.
    if (outblk < 0)
      outblk = blksize / 2;

    outputFile = MA.getDataFile("OUT", inputFile, 0);
    outputFile.setXDelta(pri / sup_fact);
    outputFile.setSize(asize);
    // Output ticks start half a symbol after the input start.
    outputFile.setXStart(inputFile.getXStart() + 0.5 * pri);

    outputFile.open();

    String syncName = MA.getS("SYNCOUT");
    syncout = !(syncName.equals(""));

    // Each phase is stamped with the centre time of its filter window.
    p_start = x_start1 + (lfilt - 1.0) * 0.5 * xx_delta1;
    pp_delta = xx_delta1 * (lfilt / 4);

    if (syncout) {
      syncOutFile = MA.getDataFile("SYNCOUT", "1000", "SF", 0);
      syncOutFile.setXStart(p_start);
      syncOutFile.setXDelta(pp_delta);
      syncOutFile.open();
    }

    // An underscore-led SYNCOUT name sizes the phase buffer to about one block of estimates,
    // clamped to 2..PBUFSIZE_MAX, e.g. 65536/32 = 2048.
    if (syncout && (syncName.charAt(0) == '_') && (pp_delta != 0.0f)) {
      pbufsize = (int)(blksize * xx_delta1 / pp_delta);
      pbufsize = Math.min(Math.max(pbufsize, 2), PBUFSIZE_MAX);
    }
    else
      pbufsize = PBUFSIZE_MAX;

    double t;
    sumr=sumi=0.0f;
    cfilt=new float[lfilt+1];
    sfilt=new float[lfilt+1];
    // cfilt and sfilt, indexed 1..lfilt, are a 1+cos window times a cosine and sine at BRATE, with
    // t symmetric about the centre; removing their means makes a constant magnitude correlate to
    // zero.
    for (int i=1;i<=lfilt;i++) {
      t=i-(lfilt+1.0)/2.0;
      cfilt[i]=(float)((1.0f+Math.cos(t*2.0f * Math.PI/lfilt))*
		       Math.cos(t*xx_delta1*brate*2.0f * Math.PI));
      sumr+=cfilt[i];
      sfilt[i]=(float)((1.0f+Math.cos(t*2.0f * Math.PI/lfilt))*
		       Math.sin(t*xx_delta1*brate*2.0f * Math.PI));
      sumi+=sfilt[i];
    }
    sumr /= (float)lfilt; sumi /= (float)lfilt;
    for (int i=1;i<=lfilt;i++) {
      cfilt[i]-=sumr;
      sfilt[i]-=sumi;
    }

  p_start = x_start1 + (lfilt - 1.0) * 0.5 * xx_delta1;
    bufstart = p_start;
    pp_delta = xx_delta1 * decfac;
    pstep_nominal = pp_delta * brate;

    nextout = 1;
    ifirst = 1.0;
    indlast = 0.0;
    rfirst = 1.0;
    ngot = 0;
    nget = 0;

    nhave = npts = ncleft = 0;

    // One period before the input, so the first nominal tick falls on x_start1.
    timelast = x_start1 - pri;

    warn = new boolean[5];

    // warn[0] is unused; entries 1 to 4 make each warning print once.
    for (int i=1; i<=4; i++)
      warn[i] = true;

    inputBuffer = inputFile.getDataBuffer(blksize, FLOAT);
    outputBuffer = outputFile.getDataBuffer(blksize, FLOAT);
    if (syncout)
      syncOutBuffer = syncOutFile.getDataBuffer(pbufsize, FLOAT);

    cbufin = new float[L_CBUF + 1][2];
    cbufout = new float[L_CBUF + 1][2];
    magbuf = new float[L_RBUF + 1];
    bufin = new float[L_RBUF + 1];
    bufout = new float[L_RBUF + 1];
    phasebuf = new float[PBUFSIZE_MAX + 3];

    return 0;
  }

  /**
   * Process loads of data.
   */
  public int process() {
    int nsave;
    double index;
    float[] inputWork, outbuf, syncWork;

    // A new block is read once the next tick's rounded index reaches indlast; a short read on the
    // previous pass means input is exhausted, so 9 is returned.
    if (Math.round(rfirst) >= indlast) {
      if (ngot < nget)
	return 9;

      // The last lfilt - decfac samples start the window at hop kfilt+1, which this block cannot
      // complete, so they move to the front.
      nsave = Math.min(lfilt - decfac, nhave);
      if (cxin) {
	if (nsave > L_CBUF)
	  M.error("nsave too large complex");

	for (int i = 1; i <= nsave; i++) {
	  cbufin[i][REAL] = cbufin[(kfilt + 1) * decfac + i][REAL];
	  cbufin[i][IMAG] = cbufin[(kfilt + 1) * decfac + i][IMAG];
	  magbuf[i] = magbuf[(kfilt + 1) * decfac + i];
	}
      }
      else {

	if (nsave > L_RBUF)
	  M.error("nsave too large real");

	for (int i = 1; i <= nsave; i++) {
	  bufin[i] = bufin[(kfilt + 1) * decfac + i];
	  magbuf[i] = magbuf[(kfilt + 1) * decfac + i];
	}
      }

      // ifirst advances by the samples dropped, keeping absolute indices continuous across blocks.
      ifirst = ifirst + (double)nhave - nsave;
      istart = ifirst + (double)nsave;
      indbase = ifirst - 1.0;
      nget = blksize - nsave;

      if (cxin) {
	if (nsave + nget > L_CBUF)
	  M.error("grab too large complex");
      }
      else if (nsave + nget > L_RBUF)
	M.error("grab too large real");

      ngot = inputFile.read(inputBuffer, nget);
      if (ngot == 0)
	return -1;		// finished

      if (cxin) {
	inputWork = inputBuffer.castF(true);
	int j = ((nsave + 1));
        try {
          for (int i = 0; i < ngot*2; i+=2) {
            cbufin[j][REAL] = inputWork[i];
            cbufin[j][IMAG] = inputWork[i+1];
            j++;
          }
        }
        catch (ArrayIndexOutOfBoundsException e) {
          M.error("amfsync: array index of cbufin or inputWork out of bounds");
        }

	inputBuffer.uncast(inputWork, false);
	if (sync_mode.equalsIgnoreCase("REA"))
	  for (int i = nsave + 1; i <= nsave + ngot; i++)
	    magbuf[i] = Math.abs(cbufin[i][REAL]);
	else if (sync_mode.equalsIgnoreCase("IMA"))
	  for (int i = nsave + 1; i <= nsave + ngot; i++)
	    magbuf[i] = Math.abs(cbufin[i][IMAG]);
        else
	  for (int i = (nsave + 1); i <= nsave + ngot; i++)
            magbuf[i] = Complex.cabs(cbufin[i][0], cbufin[i][1]);
      }
      else {

	inputWork = inputBuffer.castF(true);
	int j = nsave + 1;
	for (int i = 0; i < ngot; i++)
	  bufin[j++] = inputWork[i];

	inputBuffer.uncast(inputWork, false);
	for (int i = nsave + 1; i <= nsave + ngot; i++)
	  magbuf[i] = Math.abs(bufin[i]);
      }

      nhave = nsave + ngot;
      // After a full read, resampling stops inside the saved tail at block position
      // (kfilt+2)*decfac; after a short read every sample held is usable.
      if (ngot == nget)
	indlast = indbase + (kfilt + 2) * decfac;
      else
	indlast = indbase + nhave;

      // Near the limit, all but the last two phases go to SYNCOUT and those two move to slots 1
      // and 2, so next_clock can still interpolate across the seam; bufstart advances by the
      // phases dropped.
      if (npts >= 2 && (npts + kfilt) >= Math.min(outblk,pbufsize)) {
	if (syncout) {
	  syncWork = syncOutBuffer.castF(false);
	  for (int i = 0; i < (npts - 2) && i < phasebuf.length -1; i++)
	    syncWork[i] = phasebuf[i + 1];
	  syncOutBuffer.uncast(syncWork, true);
	  syncOutFile.write(syncOutBuffer, npts - 2);
	}
	phasebuf[1] = phasebuf[npts - 1];
	phasebuf[2] = phasebuf[npts];
	bufstart = bufstart + (double)(npts - 2) * pp_delta;
	npts = 2;
      }

      // One phase per full window in the block, in cycles within ±0.5, or 0 when both sums are
      // zero.
      int k, klast = (nhave - lfilt) / decfac;
      for (k = 0; k <= klast; k++) {
	sumr=sumi=0.0f;
	for (int i=1;i<=lfilt;i++) {
	  sumr+=magbuf[i+decfac*k]*cfilt[i];
	  sumi+=magbuf[i+decfac*k]*sfilt[i];
	}
	npts++;
	if (npts > pbufsize)
	  M.error("store past end of phase buf");

	if (sumi == 0.0f && sumr == 0.0f)
	  phasebuf[npts] = 0.0f;
	else
	  phasebuf[npts] = (float)(-Math.atan2(sumi, sumr) / (2.0 * Math.PI));
      }
    }

    // step sizes of the current clock interval, kept across calls via time_step
    double rstep = time_step / xx_delta1, rfstep = rstep / sup_fact;

    // next_clock returns nothing; it sets time_now, time_step and ncleft, read below.
    if (ncleft < 1) {
      next_clock(timelast, time_now, time_step, ncleft);
      if (ncleft < 1) {
	M.warning("AMFSYNC: Serious bug after next_clock");
	ncleft = 1;
      }
      rstep = time_step / xx_delta1;
      rfstep = rstep / sup_fact;
      rfirst = (time_now - x_start1) / xx_delta1 + 1.0;
      timelast = time_now - time_step;
    }

    // Ticks that fit before indlast, e.g. indlast 1000, rfirst 900.2, rstep 10: (1000-900)/10+1 =
    // 11; nloop also stops at ncleft and the output room.
    int ndleft = (int)((indlast - Math.round(rfirst)) / rstep + 1.0);
    int nloop = Math.min(ndleft, Math.min(ncleft, blksize + 1 - nextout));

    if (nextout < 1) {
      if (warn[1]) {
	M.warning("Increasing nextout to 1");
	nextout = 1;
	warn[1] = false;
      }
    }
    else if ((nextout + nloop - 1) > L_RBUF) {
      if (warn[2]) {
	M.warning("nloop too large, reducing");
	nloop = L_RBUF - nextout + 1;
	warn[2] = false;
      }
    }

    if (cxin) {
      int j;
      for (int i = 0; i <= (nloop * sup_fact - 1); i++) {
	// Adding 0.5 before truncating picks the nearest sample, e.g. rfirst 900.7 and indbase 640
	// give 901.2 - 640, so j = 261.
	index = 0.5 + rfirst + (double)i * rfstep;
	j = (int)(index - indbase);
	if (j < 1) {
	  if (warn[3])
	    M.warning("Trying to get data before start of input");
	  j = 1;
	  warn[3] = false;
	}
	else if (j > L_RBUF) {
	  if (warn[4])
	    M.warning("Trying to get data past end of input");
	  j = L_RBUF;
	  warn[4] = false;
	}

	if ((nextout + i) > L_CBUF)
	  M.error("nextout too large cx");
        try {
          cbufout[(nextout + i)][0] = cbufin[j][0];
          cbufout[(nextout + i)][1] = cbufin[j][1];
        }
        catch (ArrayIndexOutOfBoundsException e) {
          M.error("amfsync: cbufout or cbufin array out of bounds");
          return 9;
        }
      }
    }
    else {

      for (int i = 0; i <= (nloop * sup_fact - 1); i++) {
	index = 0.5 + rfirst + (double)i * rfstep;
	int j = (int)(index - indbase);
	if (j < 1) {
	  if (warn[3])
	    M.warning("Trying to get data before start of input");
	  j = 1;
	  warn[3] = false;
	}
	else if (j > L_RBUF) {
	  if (warn[4])
	    M.warning("Trying to get data past end of input");
	  j = L_RBUF;
	  warn[4] = false;
	}

	if ((nextout + i) > L_RBUF)
	  M.error("Nextout too large re");
	bufout[(nextout + i)] = bufin[j];
      }
    }

    // Tick counters advance by nloop, output slots by nloop*sup_fact.
    nextout += nloop * sup_fact;
    ncleft -= nloop;
    rfirst += (double)nloop * rstep;
    timelast += (double)nloop * time_step;

    // Past outblk, slots 1 to nextout-1 are packed (interleaved for complex), written, and filling
    // restarts at slot 1.
    if (nextout > outblk) {
      if (nextout > blksize)
	M.error("nextout too big");

      if (cxin) {
	outbuf = outputBuffer.castF(false);
	int count = 0;
	for (int i = 1; i <= (nextout - 1); i++) {
          outbuf[count++] = cbufout[i][0];
          outbuf[count++] = cbufout[i][1];
        }
	outputBuffer.uncast(outbuf, true);
      }
      else {
	outbuf = outputBuffer.castF(false);
	int count = 0;
	for (int i = 1; i <= (nextout - 1); i++)
          outbuf[count++] = bufout[i];
	outputBuffer.uncast(outbuf, true);
      }

      outputFile.write(outputBuffer, nextout - 1);
      nextout = 1;
    }

    return 0;	// success
  }

  /**
   * Close the amfsync primitive.
   */
  public int close() {
    float[] outbuf;

    if (nextout > 1) {
      if (nextout > blksize)
	M.error("nextout too big");

      if (cxin) {
	outbuf = outputBuffer.castF(false);
	int count = 0;
	for (int i = 1; i <= (nextout - 1); i++) {
          outbuf[count++] = cbufout[i][0];
          outbuf[count++] = cbufout[i][1];
        }
	outputBuffer.uncast(outbuf, true);
      }
      else {
	outbuf = outputBuffer.castF(false);
	int count = 0;
	for (int i = 1; i <= (nextout - 1); i++)
          outbuf[count++] = bufout[i];
	outputBuffer.uncast(outbuf, true);
      }
      outputFile.write(outputBuffer, nextout - 1);
      outputFile.flush();
    }

    inputFile.close();
    outputFile.close();

    // Writes every stored phase, including the two kept at the last flush.
    if (syncout) {
      float syncBuf[] = syncOutBuffer.castF(false);
      int count = 0;
      for (int i = 1; i <= npts; i++)
        syncBuf[count++] = phasebuf[i];
      syncOutBuffer.uncast(syncBuf, true);
      syncOutFile.write(syncOutBuffer, npts);
      syncOutFile.close();
    }
    return 0;
  }

  private void next_clock(double time_last, double t_next, double tstep,
      int nsyms) {
    int bindex, ioff;
    double phase1, phase2, time1, tleft, pdif, phasint;
    int MAXINT = Integer.MAX_VALUE;

    // Nominal tick one period after the last; bindex is the 1-based phase slot holding it.
    t_next = time_last + pri;
    bindex = (int)((t_next - bufstart) / pp_delta + 1);
    // Before the first stored phase, ticks are aligned to the fractional phase at slot 1, shifted
    // by the whole periods nearest time_last and kept at or after x_start1, with nominal steps up
    // to bufstart.
    if (bindex < 1) {
      t_next = bufstart - (phasebuf[1] % 1.0f) * pri;
      ioff = (int)Math.round((time_last - t_next) / pri);
      t_next += (double)ioff * pri;
      if (t_next < x_start1) {
	ioff = (int)((x_start1 - t_next) / pri) + 1;
	t_next += (double)ioff * pri;
      }
      tstep = pri;
      nsyms = (int)((bufstart - t_next) / pri + 1);
    }
    else if (bindex >= npts) {
      tstep = pri;
      nsyms = MAXINT;
    }
    else {
      phase1 = phasebuf[bindex];
      time1 = bufstart + (double)(bindex - 1) * pp_delta;
      phase2 = phasebuf[bindex + 1];
      pdif = phase2 - phase1;
      // The difference is unwrapped to lie within half a cycle of the expected advance, e.g.
      // pstep_nominal 3.2 and raw -0.75 give -0.75 + round(3.95) = 3.25.
      pdif += (double)Math.round(pstep_nominal - pdif);
      // A zero phase advance gives no measurable period, so the nominal step is used.
      if (pdif == 0.0)
	pdif = pstep_nominal;
      // The tick moves by the interpolated phase's offset from its nearest whole cycle.
      phasint = phase1 + pdif * (t_next - time1) / pp_delta;
      t_next = time_last - (phasint - Math.round(phasint) - 1.0) * pri;
      tleft = time1 + pp_delta - t_next;
      if (tleft < 0.0)
	tleft += pp_delta;
      // The period follows from cycles per pp_delta; nsyms counts ticks to this interval's end,
      // with tleft wrapped by one pp_delta once the tick has passed it.
      tstep = pp_delta / pdif;
      nsyms = (int)(tleft / tstep + 1);
    }

    time_now = t_next;
    time_step = tstep;
    ncleft = nsyms;
  }
}
