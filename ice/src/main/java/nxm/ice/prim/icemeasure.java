/*
 * Computes one measurement per input frame, chosen by the FUNC argument, and appends it as a table
 * record to OUT. open reads the arguments for the chosen function and stores everything process
 * needs in fields: bin index sets, lengths, thresholds, frequency scaling and a list of spur
 * definitions. Each process call reads one frame from IN1, and from IN2 for MSE and SONET. It
 * computes statistics, mostly from bins sorted by power with the inner sort helper, then formats a
 * "{KEY=value,...}" string into str and inserts it as a record. SONET keeps state across calls: it
 * seeks until enough consecutive frames match, then switches to counting bit errors.
 */
package nxm.ice.prim;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import nxm.ice.lib.MDevIce;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;

/**
 * SystemCOMMAND: icemeasure <br>
 * Spectral, flash, histogram and bit error measurements written as table records.
 */
public class icemeasure extends Primitive {

  /** @const */ private final static String funcList = "Bandwidth,Characterize,Flash,Harmonics,Histogram,Mse,NoiseFloor,Notch,Npr,Sonet,Udp";

  /**
   * Values for func, numbered 1 to 11 in the same order as the names in funcList.
   */
  private final static int BAND  = 1;
  private final static int CHAR  = 2;
  private final static int FLASH = 3;
  private final static int HARM  = 4;
  private final static int HIST  = 5;
  private final static int MSE   = 6;
  private final static int NOISE = 7;
  private final static int NOTCH = 8;
  private final static int NPR   = 9;
  private final static int SONET = 10;
  private final static int UDP   = 11;

  /**
   * Flash mode requires the input to hold exactly this many elements, and writes and reads back
   * exactly this many bytes.
   */
  private final static int FLASHSIZE = 65536;

  // SONET modes
  private final static int MATCH = 24;
  private final static int BER   = 25;

  /**
   * Selected function code, fixed in open and switched on again in every process call.
   */
  private int func;
  private DataFile hi1,hi2;
  private DataFile ho;
  private Data dbi1,dbi2;
  private double fs;
  private double freq1,freq2;
  /**
   * Number of bins excluded near each spectrum edge, computed as 1% of the frame length by
   * detDcInds.
   */
  private int dcend;
  /**
   * Hertz per bin: fs/xfer for complex input, or fs/(2*xfer) for real input, whose bins span only
   * 0 to fs/2.
   */
  private double fpb;
  private double fbw;
  /**
   * Scratch copies of frame values, overwritten and sorted on each process call.
   */
  private double[] data1;
  private double[] data2;
  private double[] datan;
  /**
   * For the spectral modes, 10*log10(fpb), subtracted to turn median bin power into dB per hertz;
   * HIST stores 2^(msb+1) here instead.
   */
  private double adj_val;
  /**
   * Bin index sets built in open; each is paired with the data array of the same suffix, and a
   * clone is sorted alongside it so positions map back to bins.
   */
  private int[] inds1,inds2,indsn;
  /**
   * Position of the median in the descending sort of the matching data array.
   */
  private int medind;
  private int len1 = 0;
  private int len2;
  private int lenn;
  /**
   * Linear power ratio, converted from the dB THRESH argument; for UDP it holds 2^levels instead.
   */
  private double thresh;
  private QuickSort qsort;
  private ArrayList<IceSpur> spurs;
  /**
   * True when the input's X start is negative, meaning bins run from -fs/2 upward; the mapFreq
   * helpers then shift frequencies by fs/2.
   */
  private boolean complex;

  // sonet mode vars
  private int matched;
  private int frames;
  private int mode;
  /**
   * Frame index in IN1 where the current SONET match attempt starts; the seek offset is
   * seek_ind*xfer.
   */
  private int seek_ind;
  /**
   * Element offset into IN2 (skip2 frames times the frame length) that IN2 is rewound to on every
   * new match attempt.
   */
  private long skip;

  /**
   * Shared string: the formatted card alias in FLASH and the result name for the start offset in
   * SONET, before process overwrites it with each frame's record string.
   */
  private String str;

  // histogram vars
  private long bit_accumr[],bit_accumi[];

  @Override
  public int open() {

    hi1 = MA.getDataFile("IN1");
    hi1.open();
    hi1.setDFS(0);
    // The frame size is the default transfer length; FLASH, HIST, SONET and UDP replace it below
    // before the input buffer is allocated at the end of open.
    xfer = hi1.getFrameSize();
    complex = (hi1.getXStart() < 0) ? true : false;
    hi2 = null;
    ho = MA.getDataFile("OUT","3000","NH",0);

    // In every branch below, a named switch such as FS takes priority over the positional argument
    // of the same role.
    func = MA.getSelectionIndex("FUNC",funcList,0);
    int nargs = MA.getNArgs();
    double tmp;
    str = null;

    switch(func) {
    case BAND:

      if(nargs != 6)
        M.error("Error! Incorrect number of arguments for function: Bandwidth! i.e. icemeasure band "+
                    "<out> <in1> <fs> <fbw> <thresh>");

      // Record columns must match the keys of the string that process formats for this function.
      ho.setSubRecords("MEDIAN|SD,IN|SD,OUT|SD");

      fs = MA.get("FS") == null ? MA.getD(4) : MA.getD("FS");
      if(fs <= 0)
        M.error("You must supply a valid sampling rate!");

      fbw = MA.get("FBW") == null ? MA.getD(5) : MA.getD("FBW");
      if((fbw < 0) || (fbw > 1))
        M.error("Fractional bandwidth (FBW) must be between 0.0 and 1.0!");

      // Threshold is given in dB and stored as a linear power ratio: for example, 10 dB becomes
      // 10.0 and 3 dB about 2.0.
      tmp  = MA.get("THRESH") == null ? MA.getL(6) : MA.getL("THRESH");
      if(tmp < 0)
        M.error("Threshold must be a logarithmic value!");
      thresh = Math.pow(10,tmp/10);

      dcend = detDcInds(xfer);
      // tmp is the in-band width in bins with dcend removed from each side. Example: xfer=1024,
      // fbw=0.5 gives dcend=10 and tmp=492, so inds1 covers bins 266..757 and inds2 holds the
      // other 532 bins.
      tmp = fbw*xfer-2*dcend;
      int end1 = (int)(Math.floor(0.5*(xfer-tmp))+Math.ceil(tmp));
      len1 = end1 - (int)Math.floor(0.5*(xfer-tmp));
      data1 = new double[len1];
      inds1 = new int[len1];
      len2 = xfer-len1;
      data2 = new double[len2];
      inds2 = new int[len2];

      for(int i = 0; i < len1; i++) {
        inds1[i] = i+(int)Math.floor(0.5*(xfer-tmp));
      }

      // inds2 lists the bins below the band, then those above it, in the same order that process
      // copies them into data2.
      for(int i = 0; i < (int)Math.floor(0.5*(xfer-tmp)); i++) {
        inds2[i] = i;
      }

      for(int i = (int)(Math.floor(0.5*(xfer-tmp))+Math.ceil(tmp)), j = (int)Math.floor(0.5*(xfer-tmp)); i < xfer; i++, j++) {
        inds2[j] = i;
      }

      medind = (len1/2);

      qsort = new QuickSort();
      break;
    case CHAR:

      if(nargs != 7)
        M.error("Error! Error! Incorrect number of arguments for function: Characterize! i.e. "+
                    "icemeasure char <out> <in1> <fs> <fbw> <thresh> <freq1>");

      ho.setSubRecords("SNR|SD,SFDR|SD,NF|SD,THRESH|SD,SIG|SD,MAXSPUR|SD,MAXSPURFREQ|SD");

      fs = MA.get("FS") == null ? MA.getD(4) : MA.getD("FS");
      if(fs <= 0)
        M.error("You must supply a valid sampling rate!");

      fbw = MA.get("FBW") == null ? MA.getD(5) : MA.getD("FBW");
      if((fbw < 0) || (fbw > 1))
        M.error("Fractional bandwidth (FBW) must be between 0.0 and 1.0!");

      tmp  = MA.get("THRESH") == null ? MA.getL(6) : MA.getL("THRESH");
      if(tmp < 0)
        M.error("Threshold must be a logarithmic value!");
      thresh = Math.pow(10,tmp/10);

      // Tone frequency in hertz; for complex input it may be negative, and mapFreq shifts it into
      // 0..fs before checking and indexing.
      freq1 = MA.get("FREQ1") == null ? MA.getD(7) : MA.getD("FREQ1");

      // map complex frequency
      tmp = mapFreq(freq1);
      if((tmp > fs) || (tmp < 0))
        M.error("Specified frequency is outside of sampling rate!");

      // calculate hertz per bin
      fpb  = complex ? fs/xfer : 0.5*fs/xfer;
      // Example: real input with fs=100 MHz and xfer=1024 gives fpb of about 48828 Hz and adj_val
      // of about 46.9 dB.
      adj_val = 10.0*Math.log10(fpb);

      dcend = detDcInds(xfer);
      tmp = fbw*xfer-2*dcend;
      int end2 = (int)(Math.floor(0.5*(xfer-tmp))+Math.ceil(tmp));
      len1 = end2 - (int)(Math.floor(0.5*(xfer-tmp)));
      data1 = new double[len1];
      inds1 = new int[len1];

      for(int i = 0; i < len1; i++) {
        inds1[i] = i+(int)Math.floor(0.5*(xfer-tmp));
      }

      medind = (len1/2);

      // The tone's bins span about dcend bins centred on the tone, so they can be skipped when
      // looking for spurs in the band.
      inds2 = fillIndices(mapFreq(freq1),dcend,0);
      len2 = inds2.length;

      qsort = new QuickSort();
      break;
    case FLASH:

      if(nargs != 5)
        M.error("Error! Incorrect number of arguments for function: Bandwidth! i.e. "+
                    "icemeasure flash <out> <in1> <alias> <cardnum>");

      // For flash, the whole input file is one frame, so the size must equal FLASHSIZE and the
      // format must be single bytes.
      xfer = (int)hi1.getSize();
      if(xfer != FLASHSIZE) {
        M.error("File size ("+xfer+") not equal to "+FLASHSIZE);
        return 9;
      }

      if(!hi1.getFormat().equals("SB")) {
        M.error("Input type must be "+"SB");
        return 9;
      }

      ho.setSubRecords("ERROR|SB,SHA1|8A,SHA2|8A");

      str = MA.get("ALIAS") == null ? MA.getCS(4) : MA.getCS("ALIAS");
      int cardnum = MA.get("CARDNUM") == null ? MA.getL(5) : MA.getL("CARDNUM");
      // The alias argument is a format pattern that receives the card number minus one; card 1
      // gives 0.
      str = String.format(str,(cardnum-1));
      break;
    case HARM:

      if(nargs != 8)
        M.error("Error!  Error! Incorrect number of arguments for function: Harmonics! i.e. icemeasure harm "+
                    "<out> <in1> <fs> <thresh> <freq1> <freq2> <order>");

      ho.setSubRecords("SNR|SD,S1S2|SD,SFDR|SD,NF|SD,THRESH|SD,MAXSPURFREQ|SL,MAXSPUR|SD");

      fs = MA.get("FS") == null ? MA.getD(4) : MA.getD("FS");
      if(fs <= 0)
        M.error("You must supply a valid sampling rate!");

      tmp  = MA.get("THRESH") == null ? MA.getL(5) : MA.getL("THRESH");
      if(tmp < 0)
        M.error("Threshold must be a logarithmic value!");
      thresh = Math.pow(10,tmp/10);

      freq1 = MA.get("FREQ1") == null ? MA.getD(6) : MA.getD("FREQ1");

      // map complex frequency
      tmp = mapFreq(freq1);
      if((tmp > fs) || (tmp < 0))
        M.error("First frequency is outside of sampling rate!");

      freq2 = MA.get("FREQ2") == null ? MA.getD(7) : MA.getD("FREQ2");

      // map complex frequency
      tmp = mapFreq(freq2);
      if((tmp > fs) || (tmp < 0))
        M.error("Second frequency is outside of sampling rate!");

      int order  = MA.get("ORDER") == null ? MA.getL(8) : MA.getL("ORDER");

      dcend = detDcInds(xfer);

      // store all indices except dcend bins at each edge for noise calculations
      lenn   = xfer-2*dcend;
      datan = new double[lenn];
      indsn = new int[lenn];

      for(int i = 0, j = dcend; i < lenn; i++, j++) {
        indsn[i] = j;
      }

      // calculate hertz per bin
      fpb  = complex ? fs/xfer : 0.5*fs/xfer;
      adj_val = 10.0*Math.log10(fpb);

      // Bins around each tone; process takes their peaks and excludes them when searching for the
      // largest spur.
      inds1 = fillIndices(mapFreq(freq1),dcend,0);
      len1 = inds1.length;

      inds2 = fillIndices(mapFreq(freq2),dcend,0);
      len2 = inds2.length;

      spurs = new ArrayList<IceSpur>();
      double A,freqc,freqd;

      // create ICE spur objects; real input has bins up to fs/2 only, complex (mapped) up to fs
      double fmax = complex ? fs : 0.5*fs;
      // Harmonic and intermodulation products of orders 2 through order; each product in range
      // becomes an IceSpur and adds FREQ, POW and DBC columns.
      for(int i = 2; i <= order; i++) {

        // make sure that tones remain within bandwidth
        tmp = mapFreq(i*freq1);
        double tmp2 = mapFreq(i*freq2);

        // harmonics
        if((tmp <= fmax) && (tmp > 0)) {
          IceSpur spur = new IceSpur();
          // Passing dcend as start keeps each spur's bins out of the dcend edge bins at either
          // end.
          spur.setIndices(fillIndices(tmp,dcend,dcend));
          spur.setColumn("H"+i+"F1");
          spur.setFreq(unmapFreq(tmp));
          spurs.add(spur);
          ho.addSubRec(spur.getColumn()+"FREQ","SL");
          ho.addSubRec(spur.getColumn()+"POW","SD");
          ho.addSubRec(spur.getColumn()+"DBC","SD");
        }

        if((tmp2 <= fmax) && (tmp2 > 0)) {
          IceSpur spur = new IceSpur();
          spur.setIndices(fillIndices(tmp2,dcend,dcend));
          spur.setColumn("H"+i+"F2");
          spur.setFreq(unmapFreq(tmp2));
          spurs.add(spur);
          ho.addSubRec(spur.getColumn()+"FREQ","SL");
          ho.addSubRec(spur.getColumn()+"POW","SD");
          ho.addSubRec(spur.getColumn()+"DBC","SD");
        }

        // intermodulation products
        if(i % 2 == 0) {
          A  = (i/2);
          tmp = mapFreq(Math.abs(A*freq1 - A*freq2));
          tmp2 = mapFreq(A*freq1 + A*freq2);
          // fs+1 always exceeds fmax, so for even orders the C and D products fail the range
          // checks below and are skipped.
          freqc = fs+1;
          freqd = fs+1;
        }
        else {
          A  = ((i-1)/2);
          tmp = mapFreq((A+1)*freq1 - A*freq2);
          tmp2 = mapFreq((A+1)*freq2 - A*freq1);
          freqc = mapFreq((A+1)*freq1 + A*freq2);
          freqd = mapFreq((A+1)*freq2 + A*freq1);
        }

        if((tmp <= fmax) && (tmp > 0)) {
          IceSpur spur = new IceSpur();
          spur.setIndices(fillIndices(tmp,dcend,dcend));
          spur.setColumn("I"+i+"A");
          spur.setFreq(unmapFreq(tmp));
          spurs.add(spur);
          ho.addSubRec(spur.getColumn()+"FREQ","SL");
          ho.addSubRec(spur.getColumn()+"POW","SD");
          ho.addSubRec(spur.getColumn()+"DBC","SD");
        }

        if((tmp2 <= fmax) && (tmp2 > 0)) {
          IceSpur spur = new IceSpur();
          spur.setIndices(fillIndices(tmp2,dcend,dcend));
          spur.setColumn("I"+i+"B");
          spur.setFreq(unmapFreq(tmp2));
          spurs.add(spur);
          ho.addSubRec(spur.getColumn()+"FREQ","SL");
          ho.addSubRec(spur.getColumn()+"POW","SD");
          ho.addSubRec(spur.getColumn()+"DBC","SD");
        }

        if((freqc <= fmax) && (freqc > 0)) {
          IceSpur spur = new IceSpur();
          spur.setIndices(fillIndices(freqc,dcend,dcend));
          spur.setColumn("I"+i+"C");
          spur.setFreq(unmapFreq(freqc));
          spurs.add(spur);
          ho.addSubRec(spur.getColumn()+"FREQ","SL");
          ho.addSubRec(spur.getColumn()+"POW","SD");
          ho.addSubRec(spur.getColumn()+"DBC","SD");
        }

        if((freqd <= fmax) && (freqd > 0)) {
          IceSpur spur = new IceSpur();
          spur.setIndices(fillIndices(freqd,dcend,dcend));
          spur.setColumn("I"+i+"D");
          spur.setFreq(unmapFreq(freqd));
          spurs.add(spur);
          ho.addSubRec(spur.getColumn()+"FREQ","SL");
          ho.addSubRec(spur.getColumn()+"POW","SD");
          ho.addSubRec(spur.getColumn()+"DBC","SD");
        }
      }

      // Median position is half the full frame length, used as an index into the sorted noise bins
      // of length lenn.
      medind = (xfer/2);
      qsort = new QuickSort();
      break;
    case HIST:
      if(nargs != 5)
        M.error("Error! Incorrect number of arguments for function: Bandwidth! i.e. "+
                    "icemeasure stuck <out> <in1> <bits> <bitsoff>");

      // set parameters
      int bits = MA.get("BITS") == null ? MA.getL(4) : MA.getL("BITS");
      // Example: bits=4 with bitsoff=0 gives msb=3, so indsn becomes {8,4,2,1}, one weight per
      // counted bit, highest first.
      int msb  = bits + (MA.get("BITSOFF") == null ? MA.getL(5) : MA.getL("BITSOFF")) - 1;
      adj_val = (int)Math.pow(2,msb+1); // store full-scale normalization value

      bit_accumr = new long[bits];
      bit_accumi = new long[bits];
      indsn = new int[bits]; // boundaries of significance
      // Columns are REMSB, RE1..RE(bits-1), then IMMSB, IM1..IM(bits-1), matching the keys process
      // emits.
      ho.addSubRec("REMSB","SL");
      indsn[0] = (int)Math.pow(2,msb);

      // put in rest of bit boundary values
      for(int i = 1; i < bits; i++) {
        indsn[i] = (int)Math.pow(2,(msb-i));
        ho.addSubRec("RE"+i,"SL");
      }
      ho.addSubRec("IMMSB","SL");

      for(int i = 1; i < bits; i++) {
        ho.addSubRec("IM"+i,"SL");
      }

      // Histogram frames are read with the /TL transfer length, 0x4000 elements by default.
      xfer = MA.getL("/TL",0x4000);
      break;
    case MSE:
      if(nargs != 5)
        M.error("Error! Error! Incorrect number of arguments for "+
                    "function: Mean Square Error! i.e. icemeasure mse <out> <in1> <in2> <segments>");
      ho.setSubRecords("AVERAGE|SD,WORST|SD");

      hi2 = MA.get("IN2") == null ? MA.getDataFile(4) : MA.getDataFile("IN2");
      hi2.open();
      hi2.setDFS(0);
      // IN2 is read with the same transfer length so both frames cover the same bins.
      dbi2 = hi2.getDataBuffer(xfer);

      int seg = MA.get("SEGMENTS") == null ? MA.getL(5) : MA.getL("SEGMENTS");
      // Segment count below 1 is raised to 1, so indsn always has at least one boundary.
      seg = (seg < 1) ? 1 : seg;

      dcend = detDcInds(xfer);
      len1  = len2 = xfer-2*dcend;

      data1 = new double[len1];
      data2 = new double[len1];

      inds1 = new int[len1];
      for(int i = 0, j = dcend; i < len1; i++, j++) {
        inds1[i] = j;
      }

      // indsn holds absolute end bins of each segment; the last is len1+dcend so the final segment
      // takes any remainder. Example: len1=1004, dcend=10, seg=4 gives step 251 and ends 261, 512,
      // 763, 1014.
      indsn = new int[seg];
      if(seg > 1) {
        int step = (int)(Math.floor(1.0*len1/seg));
        for(int i = 0; i < seg-1; i++) {
          indsn[i] = (i+1)*step + dcend;
        }
      }
      indsn[seg-1] = len1 + dcend;

      qsort = new QuickSort();
      break;
    case NOISE:
      if(nargs != 6)
        M.error("Error! Incorrect number of arguments for function: Noise Floor! i.e. "+
                    "icemeasure noise <out> <in1> <fs> <fbw> <thresh>");

      ho.setSubRecords("NF|SD,THRESH|SD,MAXSPUR|SD,MAXSPURFREQ|SD");

      fs = MA.get("FS") == null ? MA.getD(4) : MA.getD("FS");
      if(fs <= 0)
        M.error("You must supply a valid sampling rate!");

      fbw = MA.get("FBW") == null ? MA.getD(5) : MA.getD("FBW");
      if((fbw < 0) || (fbw> 1))
        M.error("Fractional bandwidth (FBW) must be between 0.0 and 1.0!");

      tmp  = MA.get("THRESH") == null ? MA.getL(6) : MA.getL("THRESH");
      if(tmp < 0)
        M.error("Threshold must be a logarithmic value!");
      thresh = Math.pow(10,tmp/10);

      // calculate hertz per bin
      fpb  = complex ? fs/xfer : 0.5*fs/xfer;
      adj_val = 10.0*Math.log10(fpb);

      dcend = detDcInds(xfer);
      // Clamps fbw to 0..1, so the band width tmp below stays within the frame.
      fbw = (fbw > 1) ? 1 : (fbw < 0) ? 0 : fbw;
      tmp = fbw*xfer-2*dcend;
      end1 = (int)(Math.floor(0.5*(xfer-tmp))+Math.ceil(tmp));
      len1  = end1 - (int)(Math.floor(0.5*(xfer-tmp)));
      data1 = new double[len1];
      inds1 = new int[len1];

      for(int i = 0; i < len1; i++) {
        inds1[i] = i+(int)Math.floor(0.5*(xfer-tmp));
      }

      medind = (len1/2);

      qsort = new QuickSort();
      break;
    case NOTCH:
      if(nargs != 6)
        M.error("Error! Error! Incorrect number of arguments for function: Notch! i.e. "+
                    "icemeasure notch <out> <in1> <fs> <nbw> <fbw>");

      ho.setSubRecords("MEDIAN|SD,NOTCH|SD,TONE|SD");

      fs = MA.get("FS") == null ? MA.getD(4) : MA.getD("FS");
      if(fs <= 0)
        M.error("You must supply a valid sampling rate!");

      double bw  = MA.get("NBW") == null ? MA.getD(5) : MA.getD("NBW");
      if((bw> fs) || (bw< 0))
        M.error("Notch bandwidth must be less than the sampling rate and "+
                    "greater than zero!");

      fbw = MA.get("FBW") == null ? MA.getD(6) : MA.getD("FBW");
      if((fbw< 0) || (fbw > 1))
        M.error("Fractional bandwidth (FBW) must be between 0.0 and 1.0!");

      // calculate hertz per bin
      fpb  = complex ? fs/xfer : 0.5*fs/xfer;

      // Bins within 250 Hz either side of the frame centre xfer/2 (a 500 Hz span) are left out of
      // the notch set.
      int n50 = (int)Math.floor(0.5*(xfer-500.0/fpb));
      int n50e = (int)Math.ceil(0.5*(xfer+500.0/fpb));
      int len50  = n50e-n50;
      // The notch spans bw hertz centred on bin xfer/2; len1 counts its bins minus the excluded
      // central span.
      int nbwe = (int)(Math.ceil(0.5*(xfer+bw/fpb)));
      int nbws = (int)(Math.floor(0.5*(xfer-bw/fpb)));
      len1 = nbwe - nbws - len50;

      inds1 = new int[len1];
      data1 = new double[len1];

      int k = 0;
      for(int j = nbws; j < n50; j++, k++) {
        inds1[k] = j;
      }

      for(int i = n50e; i < nbwe; i++, k++) {
        inds1[k] = i;
      }

      tmp = ((fbw > 1) ? 1 : (fbw < 0) ? 0 : fbw)*xfer;
      int n = (int)Math.floor(0.5*(xfer-tmp));
      int nne = (int)Math.ceil(0.5*(xfer+tmp));
      // The second loop below starts at the last notch bin, so that bin is counted in both sets;
      // the +1 accounts for it.
      len2  = nne-n-(len1+len50)+1;
      if(len2 < 0)
        M.error("FBW ("+fbw+
                    ")value is too small! Please increase!");
      inds2 = new int[len2];
      data2 = new double[len2];

      k = 0;
      for(int i = n; i < inds1[0]; i++, k++) {
        inds2[k] = i;
      }

      for(int i = inds1[len1-1]; i < nne; i++, k++) {
        inds2[k] = i;
      }

      qsort = new QuickSort();
      break;
    case NPR:
      if(nargs != 9)
        M.error("Error! Error! Incorrect number of arguments for function: Noise Power Ratio! i.e. "+
                    "icemeasure npr <out> <in1> <freq1> <bw1> <freq2> <bw2> <freqn> <bwn>");

      ho.setSubRecords("SIGNAL|SD,NOTCH|SD");

      freq1 = MA.get("FREQ1") == null ? MA.getD(4) : MA.getD("FREQ1");
      if((freq1 < 0) || (freq1 > 1))
        M.error("Please specify passband as a percentage into the signal "+
                    "(i.e. 0 < freq1 < 1.0)!");

      double bw1 = MA.get("BW1") == null ? MA.getD(5) : MA.getD("BW1");
      if((bw1< 0) || (bw1> 1))
        M.error("Please specify passband width as a percentage into the signal "+
                    "(i.e. 0 < bw1 < 1.0)!");

      freq2 = MA.get("FREQ2") == null ? MA.getD(6) : MA.getD("FREQ2");
      if((freq2 < 0) || (freq2 > 1))
        M.error("Please specify passband as a percentage into the signal "+
                    "(i.e. 0 < freq2 < 1.0)!");

      double bw2 = MA.get("BW2") == null ? MA.getD(7) : MA.getD("BW2");
      if((bw2< 0) || (bw2> 1))
        M.error("Please specify passband width as a percentage into the signal "+
                    "(i.e. 0 < bw2 < 1.0)!");

      double freqn = MA.get("FREQN") == null ? MA.getD(8) : MA.getD("FREQN");
      if((freqn < 0) || (freqn > 1))
        M.error("Please specify passband as a percentage into the signal "+
                    "(i.e. 0 < freqn < 1.0)!");

      double bwn = MA.get("BWN") == null ? MA.getD(9) : MA.getD("BWN");
      if((bwn< 0) || (bwn> 1))
        M.error("Please specify passband width as a percentage into the signal "+
                    "(i.e. 0 < bwn < 1.0)!");

      // Each band starts at bin ceil(xfer*freq) and has floor(xfer*bw) bins; for example
      // xfer=1000, freq=0.1, bw=0.05 gives bins 100..149.
      inds1 = detInds(freq1,bw1);
      inds2 = detInds(freq2,bw2);
      indsn = detInds(freqn,bwn);

      break;
    case SONET:
      if(nargs != 8)
        M.error("Error! Error! Incorrect number of arguments for function: SONET! i.e. "+
                    "icemeasure sonet <out> <in1> <in2> <skip2> <frame> <cor> <off>");

      ho.setSubRecords("ERRORS|SD,PROC|SD,BER|SD");

      xfer = MA.getL("/TL",0x1000);
      hi2 = MA.get("IN2") == null ? MA.getDataFile(4) : MA.getDataFile("IN2");
      hi2.open();

      hi2.setDFS(0);
      int skip2 = MA.get("SKIP2") == null ? MA.getL(5) : MA.getL("SKIP2");
      xfer = MA.get("FRAME") == null ? MA.getL(6) : MA.getL("FRAME");
      frames = MA.get("COR") == null ? MA.getL(7) : MA.getL("COR");
      // The OFF argument names a result, which is set to -1 until a match start is found; the name
      // is kept in str for process to publish the offset.
      MR.put(str = MA.get("OFF") == null ? MA.getS(8) : MA.getS("OFF"), -1);

      skip = (skip2*xfer);
      dbi2 = hi2.getDataBuffer(xfer);

      // default mode is match mode
      hi2.seek(skip);
      mode = MATCH;
      matched = 0;
      seek_ind = 0;
      break;
    case UDP:
      if(nargs != 4)
        M.error("Error! Error! Incorrect number of arguments for function: UDP! i.e. "+
                    "icemeasure udp <out> <in1> <levels>");

      ho.setSubRecords("MAXDELTA|SD,ERRORS|SI");

      // Example: levels=8 gives thresh=256 and a 256-element frame.
      thresh = MA.get("LEVELS") == null ? Math.pow(2,MA.getL(4)) : Math.pow(2,MA.getL("LEVELS"));
      xfer = (int)thresh;
      break;
    default:
      M.error("Error! Function TBD does not exist! Valid functions are "+funcList);
    }

    ho.open(2);
    // The buffer is sized after each branch has settled xfer, so it follows any override above.
    dbi1 = hi1.getDataBuffer(xfer);

    return 0;
  }

  @Override
  public int process() {

    // A negative read count ends processing with 9; every other path returns 0.
    final int nread = hi1.read(dbi1);
    if(nread < 0)
      return 9;
    // castD gives the frame as doubles; dbi1.uncast at the end pairs with this call, and SONET
    // match mode returns after its own uncast calls.
    final double[] A  = dbi1.castD(true);

    switch(func) {
    case BAND:

      // MEDIAN,IN,OUT
      int in1 = inds1[0];
      // in2 is one past the last in-band bin, the first index of the upper out-of-band block.
      int in2 = inds1[len1-1]+1;

      System.arraycopy(A,in1,data1,0,len1);

      int[] inds  = inds1.clone();
      // The sort is descending, so data1[0] is the strongest in-band bin and data1[medind] the
      // median.
      qsort.sort(data1,inds,len1);

      double median = data1[medind],tmpaccum;
      double threshval = median*thresh;

      int nin = -1;
      // Counts bins at or above median*thresh from the top, stopping at the median; for example
      // thresh 10 dB counts bins at least ten times the median power.
      while((++nin < medind) && !(data1[nin] < threshval)) {}

      double inpercent = 100.0*nin/len1;
      double outpercent = 0.0;

      if(len2 > 0) {
        // Out-of-band values are copied below-band first, then above-band, matching the order of
        // inds2.
        System.arraycopy(A,0,data2,0,in1);
        System.arraycopy(A,in2,data2,in1,xfer-in2);

        inds = inds2.clone();
        qsort.sort(data2,inds,len2);

        in2 = -1;
        // outpercent ends as the count of out-of-band bins at or above the threshold, as a percent
        // of the whole frame xfer, not of len2.
        while((++in2 < len2) && !(data2[in2] < threshval))
          outpercent = 100.0*(in2+1)/xfer;
      }

      str = String.format("{MEDIAN=%f,IN=%f,OUT=%f}",10.0*Math.log10(median),
                          inpercent,outpercent);
      break;
    case CHAR:

      // SNR,SFDR,NF,THRESH,SIG,MAXSPUR,MAXSPURFREQ
      double signal = Double.MIN_VALUE;
      int ind1 = 0;

      for(int i = 0; i < len2; i++) {
        if(signal < A[inds2[i]]) {
          signal = A[inds2[i]];
        }
      }

      System.arraycopy(A,inds1[0],data1,0,len1);
      inds = inds1.clone();
      qsort.sort(data1,inds,len1);
      in1   = inds2[0];
      in2   = inds2[len2-1];
      median = data1[medind];
      threshval = median*thresh;
      tmpaccum = Double.MIN_VALUE;
      int maxind = -1;

      // The first sorted bin outside the tone's contiguous range in1..in2 is the largest spur;
      // maxind records its bin for the frequency.
      for(int i = 0; i < len1; i++) {
        if((inds[i] >= in1) && (inds[i] <= in2))
          continue;
        tmpaccum = data1[i];

        maxind   = inds[i];
        break;
      }

      // Counts in-band, non-tone bins above threshold, only through the upper half of the sort.
      for(int i = 0; i < medind; i++) {
        if(data1[i] < threshval)
          break; // didn't have to look for every value for percentages!
        if((inds[i] >= in1) && (inds[i] <= in2))
          continue;
        ind1++;
      }

      double sig = 10*Math.log10(signal);
      double maxspur = 10*Math.log10(tmpaccum);
      // Noise floor in dB per hertz. Example: median 1e-6 (-60 dB) with adj_val 46.9 gives NF of
      // about -106.9.
      double noise = 10.0*Math.log10(median)-adj_val;

      str = String.format("{SNR=%s,SFDR=%s,NF=%s,THRESH=%s,SIG=%s,MAXSPUR=%s,MAXSPURFREQ=%s}",
                          sig-noise,sig-maxspur,noise,100.0*ind1/len1,
                          sig,maxspur,freqFromInd(maxind));
      break;
    case FLASH:

      // ERROR,SHA1,SHA2
      int error;

      // Every flash frame opens the card through the alias, resets it, writes the frame's bytes
      // with setKey, reads the same count back with getKey, then closes.
      MDevIce alias = new MDevIce(MA,str);
      if(alias.open() <= 0) {
        M.error("Cannot open alias: "+str);
        return 9;
      }

      if(alias.reset(0) <= 0) {
        M.error("Cannot reset card");
        return 9;
      }

      if(alias.setKey(0,0x8000,dbi1.buf,FLASHSIZE) <= 0) {
        M.error("Cannot set flash");
        return 9;
      }

      byte[] buf = new byte[FLASHSIZE];
      if(alias.getKey(0,0x8000,buf,FLASHSIZE) <= 0) {
        M.error("Cannot get flash");
        return 9;
      }

      alias.close();

      // ERROR is 0 only when every byte read back equals the byte written.
      error = Arrays.equals(dbi1.buf,buf) ? 0 : 1;

      // The SHA1 and SHA2 columns hold SHA-256 hex digests of the written and read-back bytes, in
      // that order.
      str = String.format("{ERROR=%s,SHA1=%s,SHA2=%s}",error,
                          checkSum(dbi1.buf,FLASHSIZE),checkSum(buf,FLASHSIZE));
      break;
    case HARM:

      // SNR,S1S2,SFDR,NF,THRESH,MAXSPURFREQ,MAXSPUR
      signal = Double.MIN_VALUE;
      double signalc = Double.MIN_VALUE;
      double tmp2;

      // find peak power of both tones
      for(int i = 0; i < len1; i++) {
        if(signal < A[inds1[i]])
          signal = A[inds1[i]];
      }

      for(int i = 0; i < len2; i++) {
        if(signalc < A[inds2[i]])
          signalc = A[inds2[i]];
      }

      String spur_gen = "";

      // For each spur, its peak power over its bins, written as FREQ in whole hertz, POW in dB and
      // DBC relative to tone 1. Example: tone 1 power 1.0 and spur 0.001 give DBC -30.
      for(int i = 0; i < spurs.size(); i++) {
        tmp2 = Double.MIN_VALUE;
        final int[] spurInds = spurs.get(i).getIndices();
        for(int j = 0; j < spurInds.length; j++) {
          if(tmp2 < A[spurInds[j]])
            tmp2 = A[spurInds[j]];
        }

        spurs.get(i).setMaxPower(tmp2,-1);
        spur_gen = String.format("%s,%sFREQ=%d",spur_gen,spurs.get(i).getColumn(),(int)spurs.get(i).getFreq());
        spur_gen = String.format("%s,%sPOW=%.02f",spur_gen,spurs.get(i).getColumn(),
                                 10.0*Math.log10(spurs.get(i).getMaxPower()));
        spur_gen = String.format("%s,%sDBC=%.02f",spur_gen,spurs.get(i).getColumn(),
                                 -10.0*Math.log10(signal/spurs.get(i).getMaxPower()));
      }

      // indsn is contiguous from dcend, so one array copy fills datan with all noise bins.
      System.arraycopy(A,indsn[0],datan,0,lenn);
      inds = indsn.clone();
      qsort.sort(datan,inds,lenn);
      in1   = inds1[0];
      in2   = inds1[len1-1];
      int in1c  = inds2[0];
      int in2c  = inds2[len2-1];
      tmp2 = Double.MIN_VALUE;
      median = datan[medind];
      threshval = median*thresh;
      maxind = -1;
      double thresholded = 0;

      // The largest spur is the first sorted noise bin outside both tone ranges.
      for(int i = 0; i < lenn; i++) {
        if(((inds[i]<in1) || (inds[i]>in2)) && ((inds[i]<in1c) || (inds[i]>in2c))) {
          tmp2 = datan[i];
          maxind  = inds[i];
          break;
        }
      }

      for(int i = 0; i < medind; i++) {
        if(datan[i] < threshval)
          break;
        if(((inds[i]<in1) || (inds[i]>in2)) && ((inds[i]<in1c) || (inds[i]>in2c)))
          thresholded++;
      }

      // SNR adds adj_val so it compares tone power with noise per hertz; S1S2 is tone 1 over tone
      // 2 in dB.
      str = String.format("{SNR=%.02f,S1S2=%.02f,SFDR=%.02f,NF=%02f,THRESH=%.02f,MAXSPURFREQ=%d,MAXSPUR=%.02f%s}",
                          10.0*Math.log10(signal/median)+adj_val,10.0*Math.log10(signal/signalc),
                          10.0*Math.log10(signal/tmp2),10.0*Math.log10(median)-adj_val,
                          100.0*thresholded/lenn,(int)freqFromInd(maxind),
                          10.0*Math.log10(tmp2),spur_gen);
      break;
    case HIST:

      int lengthi = bit_accumr.length;

      // reset all bins
      for(int i = 0; i < lengthi; i++) {
        bit_accumr[i] = bit_accumi[i] = 0;
      }

      int ai,bi;
      // Input is read as interleaved real and imaginary pairs, so 2*nread values are scanned;
      // negative values count as 0.
      for(int i = 0; i < 2*nread; i+=2) {
        ai = (int)((A[i]   >= 0.0) ? A[i]   : 0);
        bi = (int)((A[i+1] >= 0.0) ? A[i+1] : 0);

        // Each weight, highest first, is counted when the value reaches it, and the value is
        // reduced modulo it. Example with {8,4,2,1} and 13: counts weights 8, 4 and 1, leaving 5,
        // then 1, then 0.
        for(int j = 0; j < lengthi; j++) {
          if(ai >= indsn[j]) {
            bit_accumr[j]++;
            ai %= indsn[j];
          }
          if(bi >= indsn[j]) {
            bit_accumi[j]++;
            bi %= indsn[j];
          }
        }
      }

      str = "{REMSB="+bit_accumr[0]+",IMMSB="+bit_accumi[0];

      for(int i = 1; i < lengthi; i++) {
        str = str+",RE"+i+"="+bit_accumr[i]+",IM"+i+"="+bit_accumi[i];
      }
      str = str+"}";
      break;
    case MSE:

      // AVERAGE,WORST
      if(hi2.read(dbi2) < 0)
        return 9;
      final double[] B = dbi2.castD(true);

      double mean1 = 0;
      double mean2 = 0;
      for(int i = 0; i < len1; i++) {
        // Square roots of both frames over the same bins; the means give alpha, which scales IN2
        // to IN1's mean level.
        data1[i] = Math.sqrt(A[inds1[i]]);
        data2[i] = Math.sqrt(B[inds1[i]]); // sqrt to decrease dynamic range
        mean1 += data1[i]/len1;
        mean2 += data2[i]/len1;
      }

      dbi2.uncast(B,false);

      double alpha = mean1/mean2;
      double worst = -1;
      double average = 0;
      double accum1,accum2,beta;

      // normalize is 1/(bins per segment * mean1^2), so each segment's squared error is relative
      // to IN1's power.
      double normalize = 1.0*len1/indsn.length;
      normalize *= mean1*mean1; // get actual power for comparison in dB
      normalize = 1.0/normalize;

      in1 = inds1[0];

      // in1 walks absolute bin numbers up to each segment end in indsn, while p walks the matching
      // position in data1 and data2.
      int p = 0;
      for(int i = 0; i < indsn.length; i++) {
        accum1 = accum2 = 0;
        while(in1 < indsn[i]) {
          accum1 += data1[p];
          accum2 += data2[p];
          in1++;
          p++;
        }

        // beta is the squared difference of the segment sums after scaling IN2 by alpha; WORST is
        // its largest value and AVERAGE its mean over segments.
        beta = Math.pow((accum1-alpha*accum2),2)*normalize;
        if(worst < beta)
          worst = beta;
        average += beta;
      }
      str = String.format("{AVERAGE=%f,WORST=%f}",1.0*average/indsn.length,worst);
      break;
    case NOISE:

      // NF,THRESH,MAXSPUR,MAXSPURFREQ
      System.arraycopy(A,inds1[0],data1,0,len1);
      inds  = inds1.clone();
      qsort.sort(data1,inds,len1);
      median = data1[medind];
      threshval = median*thresh;
      ind1 = 0;

      while(ind1 < medind) {
        if(data1[ind1] < threshval)
          break;
        ind1++;
      }

      // THRESH uses ind1+1 bins; MAXSPUR and its frequency come from the top sorted in-band bin.
      str = String.format("{NF=%f,THRESH=%f,MAXSPUR=%f,MAXSPURFREQ=%f}",
                          10.0*Math.log10(median)-adj_val,
                          100.0*(ind1+1)/len1,
                          10.0*Math.log10(data1[0]),freqFromInd(inds[0]));
      break;
    case NOTCH:

      // MEDIAN,NOTCH,TONE
      for(int i = 0; i < len1; i++) data1[i] = A[inds1[i]];
      for(int i = 0; i < len2; i++) data2[i] = A[inds2[i]];

      inds  = inds1.clone();
      qsort.sort(data1,inds,len1);
      int[] inds3 = inds2.clone();
      qsort.sort(data2,inds3,len2);

      // find peak tone power
      double peak = Double.MIN_VALUE;
      // The peak scan runs over every bin from the first to the last notch bin, so it includes the
      // central 500 Hz span left out of inds1.
      for(int i = inds1[0]; i < inds1[len1-1]; i++) {
        if(peak < A[i])
          peak = A[i];
      }

      str = String.format("{MEDIAN=%f,NOTCH=%f,TONE=%f}",
                          10.0*Math.log10(data2[len2/2]),
                          10.0*Math.log10(data1[len1/2]),10.0*Math.log10(peak));
      break;
    case NPR:

      // SIGNAL,NOTCH
      double sig1 = 0.0;
      // Mean power of each band; SIGNAL is band 1 over band 2 and NOTCH is band 1 over the noise
      // band, both in dB.
      for(int i = 0; i < inds1.length; i++) {
        sig1 += A[inds1[i]];
      }

      sig1 = sig1/inds1.length;

      double sig2 = 0.0;
      for(int i = 0; i < inds2.length; i++)
        sig2 += A[inds2[i]];

      sig2  = sig2/inds2.length;

      double sign = 0.0;
      for(int i = 0; i < indsn.length; i++)
        sign += A[indsn[i]];

      sign  = sign/indsn.length;

      str = String.format("{SIGNAL=%f,NOTCH=%f}",10.0*Math.log10(sig1/sig2),
                          10.0*Math.log10(sig1/sign));
      break;
    case UDP:

      // MAXDELTA,ERRORS
      double deltaval,maxdelta = 0.0;
      int errors = 0;

      // Deltas equal to 2*thresh-1 (511 when levels=8) are skipped; any other delta above 1 counts
      // as an error, and MAXDELTA is the largest delta not skipped.
      for(int i = 1; i < A.length; i++) {
        deltaval = Math.abs(A[i]-A[i-1]);
        if(deltaval != 2*thresh-1) {
          if(deltaval > maxdelta)
            maxdelta = deltaval;
          if(deltaval > 1.0)
            errors++;
        }
      }

      str = String.format("{MAXDELTA=%f,ERRORS=%s}",maxdelta,errors);
      break;
    case SONET:
      final int nread2 = hi2.read(dbi2);
      // Only the shorter of the two reads is compared; if either read returns nothing, processing
      // ends with 9.
      len1 = (nread2 > nread) ? nread : nread2;
      if(len1 <= 0)
        return 9;
      final double[] B2 = dbi2.castD(true);

      switch(mode) {
      case MATCH:
        // find first match
        for(int i = 0; i < len1; i++) {
          // On the first differing element, the match restarts one frame further into IN1, IN2 is
          // rewound to skip, and no record is written.
          if(A[i] != B2[i]) {
            matched = 0;
            seek_ind++;
            hi1.seek(seek_ind*xfer);
            hi2.seek(skip);

            dbi1.uncast(A,false);
            dbi2.uncast(B2,false);

            return 0;
          }
        }

        dbi1.uncast(A,false);
        dbi2.uncast(B2,false);
        matched++;

        // switch modes
        if(matched >= frames) {
          mode = BER;
          hi1.seek(seek_ind*xfer);
          hi2.seek(skip);

          MR.put(str,seek_ind*xfer); // start offset
        }
        return 0;
      case BER:

        // compute bit errors
        double errors2 = 0.0;
        // Bit error mode counts differing elements per frame; BER is their percentage of the
        // elements compared.
        for(int i = 0; i < len1; i++) {
          if(A[i] != B2[i])
            errors2++;
        }

        // bits compared
        double proc = 0.0 + len1;

        dbi2.uncast(B2,false);
        str = String.format("{ERRORS=%s,PROC=%s,BER=%.02f}",errors2,proc,100.0*(errors2/proc));
        break;
      }
      break;
    default:
      str = null;
      M.error("Got through to default case!!");
    }

    // The "{KEY=value,...}" string in str is parsed into a Table and appended as one output
    // record.
    ho.insertData(-1.0,new Table(str));
    dbi1.uncast(A,false);
    return 0;
  }

  @Override
  public int close() {
    hi1.close();
    ho.close();
    // hi2 is set only by the MSE and SONET branches of open, so it is closed only then.
    if(hi2 != null)
      hi2.close();
    return 9;
  }

  /**
   * Shifts a frequency by fs/2 for complex input so that -fs/2..fs/2 maps to 0..fs, the bin order;
   * for example fs=100 and -20 gives 30. Real input is returned as is.
   */
  private double mapFreq(double in) {
    return complex ? in+0.5*fs : in;
  }

  /**
   * Inverse of mapFreq, used to report spur frequencies in the input's own frequency range.
   */
  private double unmapFreq(double in) {
    return complex ? in-0.5*fs : in;
  }

  /**
   * Hertz at a bin; for complex input fs/2 is subtracted. Example: complex fs=1024 Hz, xfer=1024,
   * bin 600 gives 88 Hz.
   */
  private double freqFromInd(int in) {
    return complex ? in*fpb-0.5*fs : in*fpb;
  }

  /**
   * Returns the bins within about dc/2 bins of a mapped frequency, clamped to start..xfer-start-1.
   * Example: fpb=1, freq=100, dc=10, start=0 gives bins 95..105.
   */
  private int[] fillIndices(double freq, int dc, int start) {
    // A frequency outside 0..fs yields the single bin 0 without a warning, while a window that is
    // empty after clamping yields bin 0 with a warning.
    if((freq < 0) || (freq >= fs)) {
      int[] indices = new int[1];
      indices[0] = 0;
      return indices;
    }

    freq /= fpb;
    int ind1 = (int)Math.floor(freq-0.5*dc);
    int ind2 = (int)Math.ceil(freq+0.5*dc);

    ind1 = (ind1 < start) ? start : ind1;
    ind2 = (ind2 >= xfer-(start+1)) ? xfer-(start+1) : ind2;

    if((ind1 >= xfer) || (ind2 <= 0) || (ind2 < ind1)) {
      M.warning("Signal falls outside of sampling rate!!!");
      int[] indices = new int[1];
      indices[0] = 0;
      return indices;
    }

    int[] indices = new int[ind2-ind1+1];
    int p = 0;
    for(int i = ind1; i <= ind2; i++, p++) {
      indices[p] = i;
    }
    return indices;
  }

  /**
   * Builds a contiguous run of floor(xfer*percent) bins starting at ceil(xfer*off); both arguments
   * are fractions of the frame.
   */
  private int[] detInds(double off, double percent) {
    int in1 = (int)Math.ceil(xfer*off);
    int inds[] = new int[(int)Math.floor(xfer*percent)];
    for(int i = 0; i < inds.length; i++) {
      inds[i] = i + in1;
    }
    return inds;
  }

  private int detDcInds(int len) {
    // One percent of the length, rounded down: 1024 gives 10, and any length below 100 gives 0.
    return (int)Math.floor(0.01*len);
  }

  // compute checksum
  private String checkSum(byte[] buf, int length) {
    // Returns the SHA-256 digest as lower-case hex, two digits per byte; it returns null if the
    // digest fails.
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(buf,0,length);
      byte[] mdbytes = md.digest();

      StringBuffer sb = new StringBuffer();
      for(int i = 0; i < mdbytes.length; i++) {
        sb.append(String.format("%02x",mdbytes[i] & 0xff));
      }
      return sb.toString();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  // data structure to store ICE tones
  private class IceSpur {
    private int   inds[] = null;
    private double freq   = 0;
    private double maxpow = 0;
    private int   maxind = -1;
    private String column = null;

    public IceSpur() {}

    public void setIndices(int[] inds) {
      this.inds = inds;
    }

    /**
     * process passes -1 as maxind, so only the power carries a result.
     */
    public void setMaxPower(double maxpow, int maxind) {
      this.maxpow = maxpow;
      this.maxind = maxind;
    }

    public void setColumn(String column) {
      this.column = column;
    }

    public void setFreq(double freq) {
      this.freq = freq;
    }

    public int[] getIndices() {
      return inds;
    }

    public double getMaxPower() {
      return maxpow;
    }

    public int getMaxInd() {
      return maxind;
    }

    public String getColumn() {
      return column;
    }

    public double getFreq() {
      return freq;
    }
  }

  /**
   * Quick sort
   *
   */
  private class QuickSort {

    private double[] out;
    private int[]  ind;

    public void sort(double[] out, int[] ind, int len) {
      this.out = out;
      this.ind = ind;
      quicksortInds(0,len-1);
    }

    public void sort(double[] out, int len) {
      this.out = out;
      quicksort(0,len-1);
    }

    private void quicksortInds(int lo, int hi) {

      int i = lo;
      int j = hi;
      // Middle-element pivot; i stops at values not above it and j at values not below it, then
      // the two are swapped, which keeps larger values to the left.
      double pivot = out[lo+(hi-lo)/2];

      while (i <= j) {
        while(out[i] > pivot)
          i++;

        while(out[j] < pivot)
          j--;

        if(i <= j) {
          swapInds(i,j);
          i++;
          j--;
        }
      }

      // Each side is sorted recursively once the two scans have crossed.
      if (lo < j)
        quicksortInds(lo,j);
      if (i < hi)
        quicksortInds(i,hi);
    }

    private void quicksort(int lo, int hi) {

      int i = lo;
      int j = hi;
      double pivot = out[lo+(hi-lo)/2];

      while (i <= j) {
        while(out[i] > pivot)
          i++;

        while(out[j] < pivot)
          j--;

        if(i <= j) {
          swap(i,j);
          i++;
          j--;
        }
      }

      if (lo < j)
        quicksort(lo,j);
      if (i < hi)
        quicksort(i,hi);
    }

    /**
     * Swaps values and their bin indices together, keeping each value paired with its bin.
     */
    private void swapInds(int a, int b) {
      double  tmp1 = out[a];
      int tmp2 = ind[a];
      out[a] = out[b];
      out[b] = tmp1;
      ind[a] = ind[b];
      ind[b] = tmp2;
    }

    private void swap(int a, int b) {
      double tmp = out[a];
      out[a] = out[b];
      out[b] = tmp;
    }
  }
}
