package nxm.dsp.prim;

import java.text.NumberFormat;
import java.util.StringTokenizer;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.ICEPacket;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import nxm.sys.libm.Fft;
import nxm.sys.libm.Window;

/**
 * Cyclic spectral primitive. Each processed block of nfft input samples is windowed and FFT'd,
 * then accumulated into a PSD and an auto spectrum sxx. For each cycle frequency, the block is
 * cross-correlated with a copy of itself shifted by that frequency, and the result is normalized
 * into a coherence spectrum. One coherence file per cycle frequency, a PSD file and a report
 * record are written every nacc_coher_max*nacc_norm_max processed blocks.
 */
public class cyclofunc extends Primitive
{

// debug flags
  private static final int DEBUG_BASIC  = 1;  // debug output for psd function
  private static final int DEBUG_EXTRA  = 2;  // more debug output
  private static final int DEBUG_STATROT= 4;  // Window,statistics,rotation
  private static final int DEBUG_FFT    = 8;  // Fourier transform
  private static final int DEBUG_SXXPSD =16;  // PSD computation
  private static final int DEBUG_COHER  =32;  // coherence
  private static final int DEBUG_NCOHER =64;  // normalized coherence
// parameters
  private static final int max_ncyclo=10;     // maximum number of cycle frequencies
  private static final int max_fft_size=4194394;// maximum FFT size
  private static final int med_fft_size=1024; // 2^10 default    **
  private static final int min_fft_size=16;   // 2^4             **
  private static final int max_xlate_taps=11; // up to 11 taps to narrow comb

  private static final float floorval=(float)1.e-15;// floor for normalization

  private static final double sqrt2o2=Math.sqrt(2.0)/2.0;// used in "smoothing"

// r report table format
  private static final String rptSubrecordFormat=
   "FILE/XA,NCYC/SD,FREQ/9D,FTSZ/SD,AVGS/SD,OVLP/SD,TTAG/SD,TDUR/SD,TINC/SD,SIZE/SD,SAMP/SD,MEAN/SD,MMAX/SD,MMIN/SD,VARI/SD,VMAX/SD,VMIN/SD";

// global variables->open calling parameters
  private DataFile    hin;        // time domain input file
  private DataFile    hpsd;       // PSD output file
  private DataFile    hrpt;       // PSD-time report output file
  private ICEPacket   pkt;        // input packet handler (null, if input not packetized)
  private int         debug;      // debug control
  private int         thinfact;   // input thinning factor
  private int         thincnt;    // input thinning counter
  private boolean     log_smooth; // true ==> smooth spectra/coherence spectra
  private boolean     log_magout; // true ==> magnitude coherence output
  private boolean     log_normalize;// true ==> normalize data
  private double      dminpwr;    // minimum power gating threshold
  private String      c_wind;     // frequency domain window name
  private int         num_xlate_taps;// frequency translation filter taps
  private float       rwhiten;    // scaled whitening constant
  private float       rwhiten_avg;// scaled whitening constant for time averaged data
  private double      dsmooth;    // smoothing, 0==no smoothing >0 ==> smoothing bandwidth
  private int         izerobins;  // number of 0-ed low frequency bins
  private double      dfrqbgn;    // input frequency start (scale=0)
  private int         ifrqbgn;    //      frequency bin (scale=1)
  private double      dfrqend;    // input frequency end (scale=0)
  private int         ifrqend;    //      frequency bin (scale=1)
  private String      name_realtime;//  real time name
  private int         mode_realtime;// real time mode: 0==default, 1==now, 2==specified

  private int         nfft;       // FFT size used to compute PSD
  private double      doverlap;   // FFT overlap (0.<= value < 1.)
  private boolean     log_navg;   // true ==> integration parameter is a result
  private int         navg;       // number of averages = ncoher_max*nnorm_max
  private String      c_navg;     // string (number or result name)
  private int         nacc_coher; // current count of coherence computations
  private int         nacc_coher_max;// coherence integration average
  private int         nacc_norm;  // current count of coherence normalizations
  private int         nacc_norm_max;// normalized coherence integration average

// global variables->set by calling parameters or generated variables
  private int         ncyclo;     // number of cycle frequencies
  private double      dxstart;    // output frequency start
  private int         isubsize;   // output spectra size
  private CycRecord[] Cyc;        // cycle frequency parameters
  private DataFile[]  hCyc;       // coherence output file
  private Data        grab;       // data input
  private float[]     win;        // frequency domain window
  private Data        sxx;        // complex signal x auto spectrum
  private Data        psd;        // PSD output
  private Data        wddat;      // windowed data
  private double      dcons_len;  // consolidation length
  private double      dfsamp;     // input sample rate
  private Table       Rpt;        // report table
  private Fft         fft;        // fft handler
  String              name_navg;

// Cycle record for each cycle frequency
  class CycRecord
  {
    Data   syy;                // autospectra of Y-channels
    Data   csxy;               // cross spectrum signal X * signal Y
    Data   cnmsxy;             // normalized coherence spectrum
    Data   mag;                // magnitude of result
    double cycfreq;            // (cycles/sec) freq used to translate data
    double blkphas;            // accumulated phase (in cycles) for blocks.
    int    nfft;               // cycle psd: FFT size
    int    nfft2;              // cycle psd: FFT size / 2
    int    ffttype;            // FFT type
    int    nshift;             // offset shift (cycfreq*xdelta/blocksize bins)
    int    nsmth;              // frequency domain smoothing constant
    int    ntaps;              // number of taps in filter response
    float[]cxlo;               // frequency translation filter
    boolean isrslt;            // true ==> cycle frequency is a result
    String nmrslt;             // result name

    CycRecord()
    {
      cxlo = new float[2*num_xlate_taps];  // for complex components
    }
  }

// other global variables
  private int         gnum=0;     // grab counter
  private double      ttag=0.0;   // elapsed time tag
  private double      dst_rsum;   // global sum for input data (for mean computation)
  private double      dst_isum;   // global sum for input data (for mean computation)
  private double      dst_sqsum;  // global square sum (for variance computation)
  Statistics          Stat;       // statistics structure
  private boolean     log_gate;   // if true, then zero spectral output until above threshold
  private boolean     log_init_psd; // if true, then current spectrum is first coherence spectra
  private boolean     log_init_sxx; // if true, then current spectrum is first coherence spectra
  private boolean     log_init_sxy; // if true, then current spectrum is first coherence spectra
  private boolean     log_init_nmsxy;// if true, then current spectrum is first normalized coherence spectra

  private class Statistics
  {
    public double mean;
    public double mmax;
    public double mmin;
    public double vari;
    public double vmax;
    public double vmin;
    public int ntot;
    public int nsub;
    Statistics()
    {
      mean=0.0;
      mmax=-1.e20;
      mmin=1.e20;
      vari=0.0;
      vmax=-1.e20;
      vmin=1.e20;
      ntot=0;
      nsub=nfft;
    }
  }

  private static final class RealTime {
    public static final int DEFAULT  =0; // use input time as normal
    public static final int NOW      =1; // use current system time
    public static final int SPECIFIED=2; // use a specified time
  }

/**
 * Reads switches, opens the input and all outputs, and sizes every buffer from nfft. The ordering
 * matters: num_xlate_taps must be set before any CycRecord is built, because the constructor sizes
 * cxlo from it. nfft must also be set before Statistics is built.
 */
public int open()
{
  int flags;

  debug=MA.getL("/DEBUG");
  // Without /DEBUG, getL returns -1. Treating that as all flags set would enable every dump, so -1
  // is mapped to 0.
  if (-1==debug) {debug=0;};
  if (0!=(debug&DEBUG_EXTRA)) debug|=DEBUG_BASIC;// extra implies basic

  if (MA.find("/SMOOTH")) {log_smooth=true;} else {log_smooth=false;}

  if (MA.find("/MAGOUT")) {log_magout=true;} else {log_magout=false;}

  if (MA.find("/NORM"  )) {log_normalize=true;} else {log_normalize=false;}

  dminpwr=MA.getD("/MINPWR",1.e-20);

  c_wind=MA.getString("/WIND","BH61",0);

  num_xlate_taps=MA.getL("/NTAPS",5);
  // Taps are made odd and clamped to 3..11: 4 becomes 5, and 12 becomes 13 and then 11.
  // accum_coher relies on a centre tap with one neighbour on each side.
  if (0==num_xlate_taps%2)
  {
    num_xlate_taps++;   // taps must be odd number
  }
  num_xlate_taps=Math.min(Math.max(3,num_xlate_taps),max_xlate_taps);

  rwhiten=(float)MA.getD("/WHITE",1.e-14);
  rwhiten=(float)Math.min(Math.max(0.0,rwhiten),1.0);

  dsmooth=MA.getD("/SMOOTH",0.10);
  // A bare /SMOOTH switch reads as 1.0. That is taken to mean the default bandwidth 0.10, not the
  // full 1.0.
  if (1.==dsmooth) {dsmooth=0.10;}  // convert /SMOOTH parameter back to default
  dsmooth=Math.min(Math.max(0.0,dsmooth),1.0);

  izerobins=MA.getL("/ZEROBINS",3);
  izerobins=Math.min(Math.max(0,izerobins),16);

  // input frequency start//stop.
  //   ==0.      ==> use original output psd start//stop (set below)
  //   <0. OR >0.==> specified value
  if (MA.find("/FRQBGN"))
  {
    dfrqbgn=MA.getD("/FRQBGN");
    ifrqbgn=0;
  }
  else
  {
    dfrqbgn=0.;
    ifrqbgn=-1;
  }
  if (MA.find("/FRQEND"))
  {
    dfrqend=MA.getD("/FRQEND");
    ifrqend=0;
  }
  else
  {
    dfrqend=0.;
    ifrqend=-1;
  }

  // real time function for report file
  if (MA.find("/REALTIME"))
  {
    name_realtime=MA.getU("/REALTIME");
    if (name_realtime.length()>0)// specified real time
    {    
      mode_realtime=RealTime.SPECIFIED;
    }
    else// default real time is now.
    {
      mode_realtime=RealTime.NOW;
    }
  }
  else// default mode: use time from time series file
  {    
    mode_realtime=RealTime.DEFAULT;
  } 

  thinfact=MA.getL("/THINFACT",1);
  thinfact=Math.max(1,thinfact);
  thincnt=0;

  hin=MA.getDataFile("IN","1000|2000","S#|C#|-SP|-CP",0);
  hin.open();
  if (hin.typeClass>1)
  {
   hin.setType(1000);// change input file type to general type with putd/getd...
  }
  pkt=(ICEPacket)hin.getPacketHandler();
  if (null==pkt)
  {
    M.info("Input file is not packetized: "+hin.getTag());
  }

  nfft=MA.getL("NFFT");
  if (nfft<=1) {nfft=med_fft_size;}
  // nfft is clamped to 16..max_fft_size, and values up to 1 select 1024.
  nfft=Math.min(max_fft_size,Math.max(min_fft_size,nfft));
  if (0!=(debug&DEBUG_BASIC)) {M.info("FFT size: "+nfft);}
  grab=hin.getDataBuffer(nfft);// input buffer for fft: always nfft size

  doverlap=MA.getD("OVERLAP",0.0);
  // Overlap is held below 1 so that the consumed length (1-overlap)*nfft stays positive.
  doverlap=Math.min(Math.max(0.0,doverlap),0.999999);
  if (0!=(debug&DEBUG_BASIC)) {M.info("Overlap: "+doverlap);}

  name_navg=MA.getU("INTEGRATE");
  c_navg=MR.getS(name_navg);
  if (null!=c_navg) {log_navg=true;} else {c_navg=name_navg;log_navg=false;}// privately save result name
  // INTEGRATE is "ncoher|nnorm", optionally quoted. If parsing fails, both stay 0 and are then
  // raised to 1.
  String noBars = c_navg.replace('|', ' ');
  String noQuotes = noBars.replace('"',' ');
  nacc_coher_max=0;nacc_norm_max=0;
  try
  {
     StringTokenizer tokens= new StringTokenizer(noQuotes);
     nacc_coher_max=Integer.parseInt(tokens.nextToken());
     nacc_norm_max =Integer.parseInt(tokens.nextToken());
  }
  catch (Exception tokensException) { M.warning("Invalid integration parameter");}
  nacc_coher_max=Math.min(Math.max(1,nacc_coher_max),Integer.MAX_VALUE);
  nacc_norm_max=Math.min(Math.max(1,nacc_norm_max),Integer.MAX_VALUE);
  // The product is taken in double and capped at Integer.MAX_VALUE so it cannot overflow int.
  // Example: "8|4" gives navg=32.
  navg=(int)Math.min((double)nacc_coher_max*(double)nacc_norm_max,Integer.MAX_VALUE);
  // Whitening grows with ncoher^2 because csxy and syy are raw sums over ncoher blocks.
  rwhiten_avg=rwhiten*nacc_coher_max*nacc_coher_max;
  if (0!=(debug&DEBUG_EXTRA)) M.info("navg,ncoher,nnorm: "+navg+" "+nacc_coher_max+" "+nacc_norm_max);

// parse the frequency parameters
  // count the cycle frequencies "n1|n2| ... |nn"
  ncyclo=0;
  String cycloParam = MA.getU("CFREQ");
  try 
  {
     // First pass only counts the '|'-separated entries so the array can be sized. The count is
     // capped at max_ncyclo.
     StringTokenizer tokens= new StringTokenizer(cycloParam,"|");
     while(tokens.hasMoreTokens())
     {
        ncyclo++;
        tokens.nextToken();
     }
  }
  catch (Exception tokensException) {} // ignore this condition
  if (ncyclo>max_ncyclo) {ncyclo=max_ncyclo;M.warning("Too many cycle frequencies specified.");}
  // setup and save the number or name--isrslt flag is false if a number
  Cyc = new CycRecord[ncyclo];
  try 
  {
     StringTokenizer tokens= new StringTokenizer(cycloParam,"|");
     for(int cycloNum=0; cycloNum<ncyclo; cycloNum++)
     {
        Cyc [cycloNum]         = new CycRecord();
        Cyc [cycloNum].nmrslt  = tokens.nextToken();
        // An entry that names an existing result is read from it and re-checked after every
        // output. Otherwise it is parsed as a number. A parse failure leaves that entry at 0 and
        // the remaining entries are still read.
        if (null == MR.get(Cyc [cycloNum].nmrslt) ) // this is a number
        {
           Cyc [cycloNum].isrslt = false;
           try { Cyc [cycloNum].cycfreq = Double.parseDouble(Cyc [cycloNum].nmrslt); }
           catch (NumberFormatException e) { M.warning("Invalid cycle frequency: "+Cyc [cycloNum].nmrslt); }
        }
        else // this is a result
        {
           Cyc [cycloNum].isrslt = true;
           Cyc [cycloNum].cycfreq = MR.getD(Cyc [cycloNum].nmrslt);
        }
     }
  }
  catch (Exception tokensException) {} // ignore this condition
  if (0!=(debug&DEBUG_EXTRA))
  {
    M.info("ncyclo: "+ncyclo);
    for (int i=0; i<ncyclo; i++) M.info(Cyc[i].nmrslt+"\t"+Cyc [i].isrslt+"\t"+Cyc [i].cycfreq);
  }

  flags=8;
  if (hin.getFormatMode()==COMPLEX)
  {
    // Complex input gives a two-sided spectrum with nfft bins and DC at bin nfft/2-1. Example:
    // nfft=1024 and XDelta=1e-3 give a start of -511/1.024, about -499.02 Hz. Real input keeps
    // nfft/2+1 bins starting at 0.
    dxstart=-(double)(nfft/2-1)/(hin.getXDelta()*(double)nfft);// center is dc componet
    isubsize=nfft;
    flags|=2;
  }
  else
  {
    dxstart=0.0;
    isubsize=nfft/2+1;
    flags|=1;
  }

  fft=new nxm.sys.libm.Fft();
  fft.init(nfft,flags);

  hCyc = new DataFile[ncyclo];
  // open one output file for each cycle freq result
  for (int i=0; i<ncyclo; i++)
  {
     // get the correct file name to show the file
     String fileName = MA.getS("OUT");
     // With several cycle frequencies, the files become OUT_01, OUT_02 and so on.
     if (ncyclo>1) // if more than one file, incement names with 01, 02, ...
     {
          NumberFormat f = NumberFormat.getInstance() ; 
          f.setMinimumIntegerDigits (2) ; 
          fileName =fileName + "_"+f.format(i+1) ;
     }
     if (log_magout)
     {
        hCyc[i]=new DataFile(M,fileName,"2000","SF",66,1.,null);
     }
     else
     {
        hCyc[i]=new DataFile(M,fileName,"2000","CF",66,1.,null);
     }
     hCyc[i].setXDelta(1./(hin.getXDelta()*(double)nfft));
     hCyc[i].setXStart(dxstart);
     hCyc[i].setXUnits(3);

     // Frame spacing is the input time consumed per output frame. Example: dt=1e-3, overlap 0.5,
     // nfft 1024 and navg 32 give 16.384 s. YStart sits at the middle of the first frame.
     hCyc[i].setYDelta(hin.getXDelta()*(1.-doverlap)*(double)(nfft*navg));
     hCyc[i].setYStart(hin.getXStart()+0.5*hCyc[i].getYDelta());
     hCyc[i].setYUnits(1);

     hCyc[i].setSubSize(isubsize);

     hCyc[i].setTimeCode(hin.getTimeCode());
     hCyc[i].open();
  }

// psd file
  hpsd=MA.getDataFile("PSDOUT","2000","SF",66,1.,null);
  hpsd.setXDelta(1./(hin.getXDelta()*(double)nfft));
  hpsd.setXStart(dxstart);
  hpsd.setXUnits(3);
  hpsd.setYDelta(hin.getXDelta()*(1.-doverlap)*(double)(nfft*navg));
  hpsd.setYStart(hin.getXStart()+0.5*hpsd.getYDelta());
  hpsd.setYUnits(1);
  hpsd.setSubSize(isubsize);
  hpsd.setTimeCode(hin.getTimeCode());
  hpsd.open();

// report file
  hrpt=MA.getDataFile("RPTOUT",null,66);
  hrpt.setXDelta(hin.getXDelta()*(1.-doverlap)*(double)(nfft*navg));
  hrpt.setXStart(hin.getXStart()+0.5*hrpt.getYDelta());
  hrpt.setType(3000);
  hrpt.setSubRecords(rptSubrecordFormat);
  hrpt.setTimeCode(hin.getTimeCode());
  hrpt.open();

// various Data areas
  sxx=new Data("SF",nfft);
  psd=hpsd.getDataBuffer(hpsd.getSubSize());
  if (hin.getFormatMode()==COMPLEX)// wddat
  {
    wddat=new Data("CF",nfft);
  }
  else
  {
    // Real FFT output needs nfft+2 floats so bin nfft/2 can hold its own real/imag pair.
    wddat=new Data("SF",nfft+2);
  }

  for (int i=0; i<ncyclo; i++)// Data areas for cycle spectra outputs
  {
    Cyc[i].cnmsxy=new Data("CF",hCyc[i].getSubSize());
    Cyc[i].mag=new Data("SF",hCyc[i].getSubSize());
    Cyc[i].csxy=new Data("CF",hCyc[i].getSubSize());
    Cyc[i].syy=new Data("SF",hCyc[i].getSubSize());
  }

  // The window folds in 1/(nfft*navg), so the summed psd over navg blocks comes out averaged.
  win=Window.get(c_wind,nfft,1./(float)(nfft*navg));// window accounts for normalization

// convert input start/stop frequencies to bin numbers
  if (ifrqbgn==-1) {dfrqbgn=hpsd.getXStart();}
  if (ifrqend==-1) {dfrqend=hpsd.getXStart()+(hpsd.getFrameSize()-1)*hpsd.getXDelta();}

  // Frequencies become bin indices relative to the PSD start. They are clamped to the frame and
  // bgn is kept at or below end. Example: start 0, delta 0.977, 100 Hz gives bin 102.
  dfrqbgn=(dfrqbgn-hpsd.getXStart())/Math.max(1.e-20,hpsd.getXDelta());// bin number
  dfrqend=(dfrqend-hpsd.getXStart())/Math.max(1.e-20,hpsd.getXDelta());
  ifrqbgn=(int)Math.min(Math.max(0.,dfrqbgn),Integer.MAX_VALUE);
  ifrqend=(int)Math.min(Math.max(0.,dfrqend),Integer.MAX_VALUE);
// make sure within a reasonable range
  ifrqbgn=Math.min(Math.max(0,ifrqbgn),hpsd.getFrameSize()-1);
  ifrqend=Math.min(Math.max(0,ifrqend),hpsd.getFrameSize()-1);
  ifrqbgn=Math.min(ifrqbgn,ifrqend);//make sure bgn <= end

  if (0!=(debug&DEBUG_EXTRA)) M.info("Freq Start/Stop Bins: "+ifrqbgn+"\t"+ifrqend);

  hin.setXferLength(nfft);

  // The phase advance per block uses the consumed length. That is (1-overlap)*nfft when
  // overlapping (1024 at 0.5 gives 512) and nfft otherwise.
  if (doverlap>0.0)
  {
    hin.setConsLength((int)((1.-doverlap)*nfft));
    dcons_len=hin.getConsLength();
  }
  else {hin.setConsLength(-1); dcons_len=(int)((1.-doverlap)*nfft);}

  for (int i=0; i<ncyclo; i++)
  {
     Cyc[i].ntaps=num_xlate_taps; // filter taps for frequency translator
     Cyc[i].nshift=gen_xlate_taps(Cyc[i].cxlo,Cyc[i].ntaps,Cyc[i].cycfreq,hin.getXDelta());// frequencies in bins
  }

  dfsamp=1./hin.getXDelta();

  // compute smooth bins for each cyclo frequency
  for (int i=0; i<ncyclo; i++)
  {
     // The smoothing width in bins is dsmooth*cycfreq/binwidth, clamped to 1..nshift. Example:
     // 0.1*100/0.977 = 10.24, giving 10.
     Cyc[i].nsmth=(int)(dsmooth*Cyc[i].cycfreq/(dfsamp/(double)(nfft)));
     Cyc[i].nsmth=Math.min(Math.max(1,Cyc[i].nsmth),Cyc[i].nshift);
     Cyc[i].blkphas=0.0;
     if (0!=(debug&DEBUG_BASIC)) M.info("Bin offset: "+Cyc[i].nshift+"\t"+Cyc[i].nsmth);
  }       

  Rpt=new Table(2);// init report
  try 
  {
        // Report keys and types are taken from the NAME/TYPE pairs in rptSubrecordFormat.
        StringTokenizer tokens= new StringTokenizer(rptSubrecordFormat,",");
        StringTokenizer key   = null;
        while(tokens.hasMoreTokens())
        {
           key= new StringTokenizer(tokens.nextToken(),"/");
           Rpt.setKey(key.nextToken(),key.nextToken());
        }
  }
  catch (Exception rptException) 
  { M.info("Error parsing "+rptSubrecordFormat);}

  // The file name is truncated to 80 characters.
  Rpt.put("FILE",(hin.getURL().length()<80)?hin.getURL():hin.getURL().substring(0,80));
  Rpt.put("NCYC",ncyclo);
  Rpt.put("FREQ",0);
  Rpt.put("FTSZ",(double)(nfft));
  Rpt.put("AVGS",(double)(navg));
  Rpt.put("OVLP",doverlap);
  Rpt.put("TTAG",0.0);ttag=0.0;
  Rpt.put("TDUR",0.0);
  Rpt.put("TINC",0.0);
  Rpt.put("SIZE",0.0);
  Rpt.put("SAMP",0.0);
  Rpt.put("MEAN",0.0);
  Rpt.put("MMAX",0.0);
  Rpt.put("MMIN",0.0);
  Rpt.put("VARI",0.0);
  Rpt.put("VMAX",0.0);
  Rpt.put("VMIN",0.0);

  // When the time is not taken from the input, SIZE is -1.
  if (mode_realtime==RealTime.SPECIFIED)// time from a result->use that
  {
    Rpt.put("SIZE",(double)(-1));// indicates single mode
    if (null==MR.get(name_realtime))
    {
      M.warning("Time result not found: "+name_realtime);
    }
    else
    {
      Rpt.put("TTAG",MR.getD(name_realtime));
    }
  }
  else if (mode_realtime==RealTime.NOW)// time from the current system time
  {
    Rpt.put("SIZE",(double)(-1));// indicates single mode
    Rpt.put("TTAG",Time.current());
  }
  else
  {
    Rpt.put("SIZE",hin.getSize());
    // The first time tag is backed off by one output period, (1-overlap)*nfft*navg samples, from
    // the current input offset.
    ttag=hin.getXStart()+(hin.getOffset()-(1-doverlap)*(nfft*navg))*hin.getXDelta();//in seconds
    Rpt.put("TTAG",ttag);
  }
  Rpt.put("TDUR",hpsd.getYDelta());
  Rpt.put("TINC",hin.getXDelta());
  Rpt.put("SAMP",hin.getOffset());
 
  // set up statistics structure
  Stat=new Statistics();
  
  dst_rsum=0.0;
  dst_isum=0.0;
  dst_sqsum=0.0;
  log_gate=false;
  log_init_psd=true;
  log_init_sxx=true;
  log_init_sxy=true;
  log_init_nmsxy=true;
  nacc_coher=0;
  nacc_norm=0;
  return 0;
}

/**
 * Handles one input block. Returns -1 for no data or a thinned-out block, 9 when the read fails,
 * and 0 otherwise. Output happens only when nacc_norm reaches nacc_norm_max.
 */
public int process()
{
  int n;
  int istat;

  n=hin.read(grab);
  // Each block is read before the thinning test, so skipped blocks still advance the input.
  thincnt++;
  if (thincnt<thinfact) return -1;// skip until the thinning count is reached
  thincnt=0;

  gnum++;
  if (0!=(debug&(DEBUG_STATROT|DEBUG_FFT|DEBUG_SXXPSD|DEBUG_COHER|DEBUG_NCOHER)))
  {
    M.info("**************************************************************");
  }
  if (0!=(debug&(DEBUG_STATROT|DEBUG_FFT|DEBUG_SXXPSD|DEBUG_COHER|DEBUG_NCOHER)))
  {
    M.info("grab "+gnum+" got "+n);
  }
  if (n>0)
  {
// main pipeline

    istat=win_stat_rot(win,grab,wddat,n);// mean square for power gating
    // debug output
    if (0!=(debug&DEBUG_STATROT))
    {
      M.info("wddat after win_stat_rot"); 
      float [] x = wddat.castF(true);   
      if (hin.getFormatMode() == COMPLEX)
      {
        for (int i=0; i<10; i++) M.info("  "+i+", ("+x[2*i]+","+x[2*i+1]+")");
        if (n < nfft) 
        {
          for (int i=n-5; i<n+5; i++) M.info("  "+i+", ("+x[2*i]+","+x[2*i+1]+")");
        }
        for (int i=nfft-10; i<nfft; i++) M.info("  "+i+", ("+x[2*i]+","+x[2*i+1]+")");    
      }
      else
      {
        for (int i=0; i<10; i++) M.info("  "+i+", "+x[i] );
        if (n < nfft) 
        {
          for (int i=n-5; i<n+5; i++) M.info("  "+i+", "+x[i]);
        }
        for (int i=nfft-10; i<nfft; i++) M.info("  "+i+", "+x[i]);  
      }
      wddat.uncast(x,true);
    }
    // Stat keeps block sums. The mean divides by total samples, while min/max are per-block sums
    // divided later by nsub.
    Stat.mean += dst_rsum;
    Stat.vari += dst_sqsum;
    Stat.ntot += nfft;
    Stat.nsub = nfft;
    if (0!=(debug&DEBUG_STATROT))
    {
       M.info("Stat.mean "+Stat.mean);
       M.info("Stat.vari "+Stat.vari);
       M.info("Stat.ntot "+Stat.ntot);
       M.info("Stat.nsub "+Stat.nsub);
    }
    if (dst_rsum  > Stat.mmax) Stat.mmax = dst_rsum;
    if (dst_rsum  < Stat.mmin) Stat.mmin = dst_rsum;
    if (dst_sqsum > Stat.vmax) Stat.vmax = dst_sqsum;
    if (dst_sqsum < Stat.vmin) Stat.vmin = dst_sqsum;

    if (istat<0)
    {
      M.warning("Unknown input data type: "+hin.getFormat());
    }

    // Power gate: a block whose sum of squares is at most nfft*dminpwr skips the FFT and all
    // accumulation. Example: nfft=1024 with the default 1e-20 gives 1.024e-17. Gated blocks still
    // count toward nacc_coher.
    if (dst_sqsum>(double)(nfft)*dminpwr)
    {
      log_gate=false;
    }
    else
    {
      log_gate=true;
    }

    if (!log_gate)
    {
      fft.work(wddat);// wddat: re-arranged FFT output: cfft equivalent

      if (hin.getFormatMode()==COMPLEX)
      {
        // Moves bin 0 to the end, which is the one-bin left rotation paired with the (-1)^k window
        // in win_stat_rot.
        float b0r=wddat.getF(0);
        float b0i=wddat.getF(1);
        DataOp.copy(wddat,1,wddat,0,wddat.getSize()-1);
        wddat.setF(2*(wddat.getSize()-1),b0r);
        wddat.setF(2*(wddat.getSize()-1)+1,b0i);
      }
      else
      {
        // move the last real component to the end, clear its packed slot
        float [] x = wddat.castF(true);  
        // The packed real FFT keeps the bin nfft/2 real part in x[1]. It is moved to its own slot
        // so every bin reads as a re/im pair.
        x[nfft]=x[1];
        x[1]=0.0f;
        wddat.uncast(x,true);
      }
      if (0!=(debug&DEBUG_FFT))
      {
        M.info("after fft"); 
        float [] x = wddat.castF(true);   
        for (int j=0; j<10; ++j)
        System.out.println(j+"\t("+x[2*j]+","+x[2*j+1]+")");
        for (int j=nfft-10; j<nfft; ++j)
        System.out.println(j+"\t("+x[2*j]+","+x[2*j+1]+")");
        wddat.uncast(x,true);
      }

      // accum_sxx_psd, sxx and psd accumulation
      float ftemp=(float)1.;
// normalize the pass through spectrum from first fft
      if (log_normalize)
      {
        // /NORM scales the spectrum to unit RMS input using the block's mean square. The 1e-20
        // floor prevents division by zero.
        ftemp=(float)(1./Math.sqrt(Math.max(1.e-20,dst_sqsum/Stat.nsub)));
       }
// then apply window and accumulate

      istat=accum_sxx_psd(wddat,sxx,psd,ftemp,hpsd.getSubSize(),izerobins);

      if (0!=(debug&DEBUG_SXXPSD))
      {
        M.info("after accum_sxx_psd"); 
        M.info("sxx");
        
        float [] x = sxx.castF(true);   

        for (int i=0; i<20; i++) M.info("\t"+i+"\t"+x[i]);
        for (int i=hpsd.getSubSize()-10; i<hpsd.getSubSize(); i++) M.info("\t"+i+"\t"+x[i]);
	sxx.uncast(x,true);
        M.info("psd");
        x = psd.castF(true);   
        for (int i=0; i<10; i++) M.info("\t"+i+"\t"+x[i]);
        for (int i=hpsd.getSubSize()-10; i<hpsd.getSubSize(); i++) M.info("\t"+i+"\t"+x[i]);
	psd.uncast(x,true);
      }
    }//if (!log_gate)

    nacc_coher++; 

// process each cycle period
    for (int i=0; i<ncyclo; i++)
    {
      if (0!=(debug&(DEBUG_COHER|DEBUG_NCOHER)))M.info("cycle\t"+i);

      // The block phase drops by cycfreq*dt*consumed samples and is reduced modulo 1, so it stays
      // within (-1,1). Example: 100 Hz, 1e-3 s and 512 samples give 51.2 cycles, which leaves
      // -0.2.
      Cyc[i].blkphas=(Cyc[i].blkphas-Cyc[i].cycfreq*hin.getXDelta()*dcons_len)%1.0;// phase accumulator (one complex multiply)

      if (!log_gate)
      {
          float[] cxphase=new float[2];
          cxphase[0]=(float)Math.cos(Cyc[i].blkphas*2.*Math.PI);cxphase[1]=(float)Math.sin(Cyc[i].blkphas*2.*Math.PI);

          if (0!=(debug&DEBUG_COHER))M.info(" blkphas ("+cxphase[0]+","+cxphase[1]+")");

          istat=accum_coher(wddat,Cyc[i].csxy,Cyc[i].syy,Cyc[i],
                            cxphase,hCyc[i].getSubSize(),
                            nacc_coher_max,ifrqbgn,ifrqend);
        // indicates coherence accumulation completed for all i cycle frequencies
        if (i>=ncyclo-1)  log_init_sxy=false;
      }

      // After ncoher blocks, each coherence sum is normalized into cnmsxy. At the last cycle
      // frequency the flags are reset, so the next block overwrites sxx and csxy, and nacc_norm
      // advances once per group.
      if (nacc_coher>=nacc_coher_max)
      {
        if (!log_gate)
        {
          istat=accum_norm(Cyc[i].csxy,sxx,Cyc[i].syy,Cyc[i].cnmsxy,Cyc[i],
                         hCyc[i].getSubSize(),
                         nacc_coher_max,nacc_norm_max,rwhiten_avg,ifrqbgn,ifrqend);
          // indicates coherence norm accumulation completed for all i cycle frequencies
          if (i>=ncyclo-1)  log_init_nmsxy=false;
        }

        // indicates spectra initialized for all i cycle frequencies
        if (i>=ncyclo-1)
        {
          log_init_sxx=true;// now we can accumulate sxx again.
          log_init_sxy=true;// now we can accumulate sxy again.
          nacc_coher=0;
          nacc_norm++;
        }
      }//if (nacc_coher>=nacc_coher_max)
    } // end for (int i=0 each cycle frequencies loop

    if (nacc_norm>=nacc_norm_max) //output a result
    {
      for (int i=0; i<ncyclo; i++)
      {
         // If nothing was normalized in this period (all gated), zeros are written.
         if (log_init_nmsxy)
         {
           DataOp.zero(Cyc[i].cnmsxy,0,Cyc[i].cnmsxy.getSize());
         }
         else if ((log_smooth)||(log_magout))
         {
            istat=clean_cycspec(Cyc[i].cnmsxy,Cyc[i].mag,hCyc[i].getSubSize(),
                             ifrqbgn,ifrqend,Cyc[i].nsmth,log_smooth,log_magout);
         }
         if (hCyc[i].getFormat().startsWith("C"))
         {
            hCyc[i].write(Cyc[i].cnmsxy,1);
         }
         else
         {
            hCyc[i].write(Cyc[i].mag,1);
         }
      } // end for each cycle frequency

      // If no block reached the PSD in this period, the PSD is filled with a floor derived from
      // dminpwr instead of stale data.
      if (log_init_psd)// complete initialization: calibration emphasized
      {
        double ftemp=dminpwr/(double)(Math.max(1,navg*nfft));// update when navg changes
        ftemp=0.2021311785*ftemp*ftemp;
        DataOp.fill(psd,0,ftemp,hpsd.getSubSize());
      }

      if (izerobins>0)// fill with original entries
      {
        // Edge bins zeroed in sxx are filled in the PSD by copying the nearest kept bin.
        DataOp.fill(psd,0,psd.getF(izerobins),izerobins);
        DataOp.fill(psd,hpsd.getSubSize()-izerobins,psd.getF(hpsd.getSubSize()-izerobins-1),izerobins);
      }

      hpsd.write(psd,1);

      if (hrpt.isOpen())
      {
        // The mean is per sample over all blocks in the period, and ntot below 1 is treated as 1.
        double mean = Stat.mean/Math.max(1.,(double)Stat.ntot);
        Rpt.put("MEAN",mean);
        Rpt.put("VARI",Stat.vari/Math.max(1.,(double)Stat.ntot) - mean*mean);
        Rpt.put("MMAX",Stat.mmax/Math.max(1.,(double)Stat.nsub));
        Rpt.put("mmin",Stat.mmin/Math.max(1.,(double)Stat.nsub));
        Rpt.put("vmax",Stat.vmax/Math.max(1.,(double)Stat.nsub));
        Rpt.put("vmin",Stat.vmin/Math.max(1.,(double)Stat.nsub));
        for (int i=0; i<ncyclo; i++)
        {
          String f1= new String("FREQ(");
          String f2 = f1.concat(String.valueOf(i));
          String f3 = f2.concat(")");
          Rpt.put(f3,Cyc[i].cycfreq);
        }
        Rpt.put("AVGS",navg);
        Rpt.put("SAMP",hin.getOffset());

        switch (mode_realtime)
        {
        case RealTime.DEFAULT:
          Rpt.put("SIZE",hin.getSize());
          ttag=hin.getXStart()+(hin.getOffset()-(1-doverlap)
               *(nfft*navg))*hin.getXDelta();
          Rpt.put("TTAG",ttag);
          break;
        case RealTime.NOW:// current system time
        // In NOW mode the current time is assigned to ttag.
        ttag=Time.current();
        Rpt.put("SIZE",(double)(-1));
        Rpt.put("TTAG",ttag);
          break;
        case RealTime.SPECIFIED:
          Rpt.put("SIZE",(double)(-1));
          Rpt.put("TTAG",0.);// user modifies in CE
          break;
        }
        hrpt.setData(hrpt.getOffset(),Rpt);

        Stat.mean=0.0;
        Stat.mmax=-1.e20;
        Stat.mmin=1.e20;
        Stat.vari=0.0;
        Stat.vmax=-1.e20;
        Stat.vmin=1.e20;
        Stat.ntot=0;
        Stat.nsub=nfft;
      }// if (hrpt.isOpen())

	// update cycle frequency (number/result)
	for (int i=0; i<ncyclo; i++)  
	{
	   // A cycle frequency that is a result is re-read once per output. A change larger than 1e-10
	   // rebuilds the taps, shift and smoothing, resets the phase and clears that cycle's
	   // accumulators.
	   if (Cyc[i].isrslt)// update of a result read the result.
	   {
		double ddval=MR.getD(Cyc[i].nmrslt);
		if (Math.abs(Cyc[i].cycfreq-ddval)>=1.e-10)// value changed
		{
		  Cyc[i].cycfreq=ddval;
		  Cyc[i].nshift=gen_xlate_taps(Cyc[i].cxlo,Cyc[i].ntaps,Cyc[i].cycfreq,hin.getXDelta());// frequencies in bins
		  Cyc[i].blkphas=0.0;// reset the block phase
		  Cyc[i].nsmth=(int)(dsmooth*Cyc[i].cycfreq/(dfsamp/(double)(nfft)));
		  Cyc[i].nsmth=Math.min(Math.max(1,Cyc[i].nsmth),Cyc[i].nshift);

		  DataOp.fill(Cyc[i].cnmsxy,0,(float)(0.0),Cyc[i].cnmsxy.getSize());
		  DataOp.fill(Cyc[i].csxy,0,(float)(0.0),Cyc[i].csxy.getSize());
		  DataOp.fill(Cyc[i].syy,0,(float)(0.0),Cyc[i].syy.getSize());

		} // end if (Math.abs(Cyc[i].cycfreq-ddval)>=1.e-10)// value changed
	   }// if (Cyc[i].isrslt)
	} // for (int i=0; i<ncyclo; i++)

	// update number of averages
	if (log_navg)// update of the navg number/result
	{
	      String aaval=MR.getS(name_navg);
	      // A changed INTEGRATE result is re-parsed as in open(), and the window normalization is
	      // rebuilt for the new navg. File frame spacing is not updated.
	      if (0!=aaval.compareTo(c_navg))// state changed
	      {
		c_navg=aaval;// update c_navg
		String noBars = c_navg.replace('|', ' ');
		String noQuotes = noBars.replace('"',' ');
		nacc_coher_max=0;nacc_norm_max=0;
		try
		{
		   StringTokenizer tokens= new StringTokenizer(noQuotes);
		   nacc_coher_max=Integer.parseInt(tokens.nextToken());
		   nacc_norm_max =Integer.parseInt(tokens.nextToken());
		}
		catch (Exception tokensException) { M.warning("Invalid integration parameter");}
		nacc_coher_max=Math.min(Math.max(1,nacc_coher_max),Integer.MAX_VALUE);
		nacc_norm_max=Math.min(Math.max(1,nacc_norm_max),Integer.MAX_VALUE);
		navg=(int)Math.min((double)nacc_coher_max*(double)nacc_norm_max,Integer.MAX_VALUE);
		rwhiten_avg=rwhiten*nacc_coher_max*nacc_coher_max;
		// update the window
		win=Window.get(c_wind,nfft,1./(float)(nfft*navg));
	      }// if (0!=aaval.compareTo(c_navg))// state changed
	}// if (log_navg)// update of the navg number/result

        // signal completing intialization
        log_init_psd=true;
        log_init_sxx=true;
        log_init_sxy=true;
        log_init_nmsxy=true;
        nacc_coher=0;
        nacc_norm=0;
    }//if (nacc_norm>=nacc_norm_max)--->output a result message

  }
  else if (n==0)
  {
    return -1;
  }
  else // (n<0)
  {
    return 9;
  }

  return 0;
}

public int close()
{
  // Closes the input and every output file, including each cycle-frequency file.
  hin.close();
  for (int i=0; i<ncyclo; i++)  hCyc[i].close();
  hpsd.close();
  hrpt.close();

  return 0;
}

// compute stats / data as float->faster calculations
int win_stat_rot(float[] awin,Data dadat,Data daout,int n)
{
// Windows one input block into daout as float and sets dst_rsum, dst_isum and dst_sqsum, the sums
// of the real part, the imaginary part and |x|^2 over the block. It returns n, or -1 for an
// unhandled format, in which case the output is zeroed.
int    i;
float  aval;
float  aval2;
float []asfout;
short []sibuf;
byte  []sbbuf;
double[]sdbuf;
float []sfbuf;
int   []slbuf;
String cfmt;
  int   retVal;

  retVal=n;
  if (0!=(debug&DEBUG_STATROT))M.info("win_stat_rot nelem "+n+", n "+daout.getSize());

  asfout=daout.castF(true);

  dst_rsum=0.0;
  dst_isum=0.0;
  dst_sqsum=0.0;

  cfmt=dadat.getFormat();
  if (cfmt.startsWith("SF"))
  {
    sfbuf=dadat.castF(true);
    for (i=0; i<n; i++)
    {
      dst_rsum+=(double)sfbuf[i];
      dst_sqsum+=(double)(sfbuf[i]*sfbuf[i]);
      asfout[i]=awin[i]*sfbuf[i];
    }
    dadat.uncast(sfbuf,true);
  }
  else if (cfmt.startsWith("SB"))
  {
    sbbuf=dadat.castB(true);
    for (i=0; i<n; i++)
    {
      asfout[i]=(float)sbbuf[i];
      dst_rsum+=(double)asfout[i];
      dst_sqsum+=(double)(asfout[i]*asfout[i]);
      asfout[i]=awin[i]*asfout[i];
    }
    dadat.uncast(sbbuf,true);
  }
  else if (cfmt.startsWith("SI"))
  {
    sibuf=dadat.castI(true);
    for (i=0; i<n; i++)
    {
      asfout[i]=(float)sibuf[i];
      dst_rsum+=(double)asfout[i];
      dst_sqsum+=(double)(asfout[i]*asfout[i]);
      asfout[i]=awin[i]*asfout[i];
    }
    dadat.uncast(sibuf,true);
  }
  else if (cfmt.startsWith("SL"))
  {
    slbuf=dadat.castL(true);
    for (i=0; i<n; i++)
    {
      asfout[i]=(float)slbuf[i];
      dst_rsum+=(double)asfout[i];
      dst_sqsum+=(double)(asfout[i]*asfout[i]);
      asfout[i]=awin[i]*asfout[i];
    }
    dadat.uncast(slbuf,true);
  }
  else if (cfmt.startsWith("SD"))
  {
    sdbuf=dadat.castD(true);
    for (i=0; i<n; i++)
    {
      asfout[i]=(float)sdbuf[i];
      dst_rsum+=(double)asfout[i];
      dst_sqsum+=(double)(asfout[i]*asfout[i]);
      asfout[i]=awin[i]*asfout[i];
    }
    dadat.uncast(sdbuf,true);
  }
  else if (cfmt.startsWith("CB"))
  {
    sbbuf=dadat.castB(true);
    // Complex formats take two samples per pass. The second sample's window sign is negated, so
    // the block is multiplied by (-1)^k. That moves DC to bin nfft/2 after the FFT. The complex
    // FFT output is then rotated left by one bin in process(), putting DC at bin nfft/2-1 to match
    // dxstart.
    for (i=0; i<n; i+=2)
    {
      aval=(float)sbbuf[i*2];
      aval2=(float)sbbuf[i*2+1];
      dst_rsum+=(double)aval;
      dst_isum+=(double)aval2;
      dst_sqsum+=(double)(aval*aval+aval2*aval2);
      asfout[i*2]=awin[i]*aval;
      asfout[i*2+1]=awin[i]*aval2;

      aval=(float)sbbuf[i*2+2];
      aval2=(float)sbbuf[i*2+3];
      dst_rsum+=(double)aval;
      dst_isum+=(double)aval2;
      dst_sqsum+=(double)(aval*aval+aval2*aval2);
      asfout[i*2+2]=-awin[i+1]*aval;
      asfout[i*2+3]=-awin[i+1]*aval2;
    }
    dadat.uncast(sbbuf,true);
  }
  else if (cfmt.startsWith("CI"))
  {
    sibuf=dadat.castI(true);
    for (i=0; i<n; i+=2)
    {
      aval=(float)sibuf[i*2];
      aval2=(float)sibuf[i*2+1];
      dst_rsum+=(double)aval;
      dst_isum+=(double)aval2;
      dst_sqsum+=(double)(aval*aval+aval2*aval2);
      asfout[i*2]=awin[i]*aval;
      asfout[i*2+1]=awin[i]*aval2;

      aval=(float)sibuf[i*2+2];
      aval2=(float)sibuf[i*2+3];
      dst_rsum+=(double)aval;
      dst_isum+=(double)aval2;
      dst_sqsum+=(double)(aval*aval+aval2*aval2);
      asfout[i*2+2]=-awin[i+1]*aval;
      asfout[i*2+3]=-awin[i+1]*aval2;
    }
    dadat.uncast(sibuf,true);
  }
  else if (cfmt.startsWith("CL"))
  {
    slbuf=dadat.castL(true);
    for (i=0; i<n; i+=2)
    {
      aval=(float)slbuf[i*2];
      aval2=(float)slbuf[i*2+1];
      dst_rsum+=(double)aval;
      dst_isum+=(double)aval2;
      dst_sqsum+=(double)(aval*aval+aval2*aval2);
      asfout[i*2]=awin[i]*aval;
      asfout[i*2+1]=awin[i]*aval2;

      aval=(float)slbuf[i*2+2];
      aval2=(float)slbuf[i*2+3];
      dst_rsum+=(double)aval;
      dst_isum+=(double)aval2;
      dst_sqsum+=(double)(aval*aval+aval2*aval2);
      asfout[i*2+2]=-awin[i+1]*aval;
      asfout[i*2+3]=-awin[i+1]*aval2;
    }
    dadat.uncast(slbuf,true);
  }
  else if (cfmt.startsWith("CF"))
  {
    sfbuf=dadat.castF(true);
    for (i=0; i<n; i+=2)
    {
      aval=sfbuf[i*2];
      aval2=sfbuf[i*2+1];
      dst_rsum+=(double)aval;
      dst_isum+=(double)aval2;
      dst_sqsum+=(double)(aval*aval+aval2*aval2);
      asfout[i*2]=awin[i]*aval;
      asfout[i*2+1]=awin[i]*aval2;

      aval=sfbuf[i*2+2];
      aval2=sfbuf[i*2+3];
      dst_rsum+=(double)aval;
      dst_isum+=(double)aval2;
      dst_sqsum+=(double)(aval*aval+aval2*aval2);
      asfout[i*2+2]=-awin[i+1]*aval;
      asfout[i*2+3]=-awin[i+1]*aval2;
    }
    dadat.uncast(sfbuf,true);
  }
  else if (cfmt.startsWith("CD"))
  {
    sdbuf=dadat.castD(true);
    for (i=0; i<n; i+=2)
    {
      aval=(float)sdbuf[i*2];
      aval2=(float)sdbuf[i*2+1];
      dst_rsum+=(double)aval;
      dst_isum+=(double)aval2;
      dst_sqsum+=(double)(aval*aval+aval2*aval2);
      asfout[i*2]=awin[i]*aval;
      asfout[i*2+1]=awin[i]*aval2;

      aval=(float)sdbuf[i*2+2];
      aval2=(float)sdbuf[i*2+3];
      dst_rsum+=(double)aval;
      dst_isum+=(double)aval2;
      dst_sqsum+=(double)(aval*aval+aval2*aval2);
      asfout[i*2+2]=-awin[i+1]*aval;
      asfout[i*2+3]=-awin[i+1]*aval2;
    }
    dadat.uncast(sdbuf,true);
  }
  else
  {
    if (cfmt.startsWith("C"))
    {
      for (i=0; i<2*n; i++) {asfout[i]=(float)(0.0);}
    }
    else
    {
      for (i=0; i<n; i++) {asfout[i]=(float)(0.0);}
    }
    retVal=-1;// indicates problem
  }

// zero beyond n to avoid circular effects
  if (n<daout.getSize())
  {
    if (cfmt.startsWith("C"))
    {
      for (i=2*n; i<2*(daout.getSize()); i++) {asfout[i]=(float)(0.0);}
    }
    else
    {
      for (i=n; i<daout.getSize(); i++) {asfout[i]=(float)(0.0);}
    }
  }

  daout.uncast(asfout,true);

  return retVal;
}

// generate the frequency translation filter taps
int gen_xlate_taps(float[] cxresp,int ntaps,double dfreq,double dtincr)
{
// Builds the frequency-translation filter for a shift of |dfreq| Hz and returns the bin shift
// (nmax). The sign of dfreq is dropped, so -f and +f give the same taps. Example: nfft=1024 and
// dtincr=1e-3 give a bin width of about 0.977 Hz, so dfreq=100 peaks near bin 102.4 and returns
// 102.
double  dstrt,darg,ang;
float   fmax,ftest;
int     i,nmax,ilow,ihigh;
nxm.sys.libm.Fft fft;
Data        cxbuf;// fft input buffer
float[]     cxbuf1;// same buffer cast as a float


  // A new buffer and a new FFT of size nfft are allocated on every call. This happens in open()
  // and again whenever a result-driven cycle frequency changes.
  cxbuf=new Data("CF",nfft);// fft input buffer
  cxbuf1=cxbuf.castF(true);

// create response for desired xlate frequency in complex pairs

// create the tap frequencies: standard c routine with 1 multiply
  dstrt=-0.5*(nfft-1);
  // The tone is sampled symmetrically about the block centre (dstrt=-(nfft-1)/2). This keeps the
  // peak bin's phase independent of where the block starts.
  darg=2.0*Math.PI*Math.abs(dfreq)*dtincr;

  for (i=0; i<nfft; i++)
  {
    ang=darg*(dstrt+i);
    cxbuf1[2*i  ]=(float)Math.cos(ang);// fft in place
    cxbuf1[2*i+1]=(float)Math.sin(ang);
  }
  cxbuf.uncast(cxbuf1,true);
// create the impulse response (divide by nfft later)
  fft=new nxm.sys.libm.Fft(nfft,10);
  fft.work(cxbuf);// fft in place
  cxbuf1=cxbuf.castF(true);

// locate the maximum magnitude in the lower half
  fmax=0.0f;nmax=0;
  // Only the lower half of the bins is searched, so nmax is always below nfft/2. With ">=", ties
  // go to the higher bin.
  for (i=0; i<nfft/2; i++)
  {
    ftest=cxbuf1[2*i]*cxbuf1[2*i]+cxbuf1[2*i+1]*cxbuf1[2*i+1];
    if (ftest>=fmax) {fmax=ftest;nmax=i;}
  }
  if (0!=(debug&DEBUG_EXTRA)) M.info("nmax,fmax: "+nmax+"\t"+fmax);

// save the maximum bin response
  int nctap = ntaps/2;
  for (i=0; i<=nctap; i++)
  {
// wrap low
    ilow=nmax-i;ihigh=nmax+i;
    if (ilow<0) {ilow+=nfft;}
    if (ihigh>=nfft) {ihigh-=nfft;}
    cxresp[2*(nctap+i  )]=cxbuf1[2*ilow];
    cxresp[2*(nctap+i)+1]=cxbuf1[2*ilow+1];
    cxresp[2*(nctap-i  )]=cxbuf1[2*ihigh];
    cxresp[2*(nctap-i)+1]=cxbuf1[2*ihigh+1];
  }
  if (0!=(debug&DEBUG_EXTRA))
  {
    M.info("key tap: 0 ("+cxbuf1[0]+","+cxbuf1[1]+")");
    M.info("key tap: 1 ("+cxbuf1[2]+","+cxbuf1[3]+")");
    M.info("key tap: "+(nfft-2)+" ("+cxbuf1[2*(nfft-2)]+","+cxbuf1[2*(nfft-2)+1]+")");
    M.info("key tap: "+(nfft-1)+" ("+cxbuf1[2*(nfft-1)]+","+cxbuf1[2*(nfft-1)+1]+")");
    for (i=0; i<ntaps; i++)
    {
      M.info("i,ntaps,ctap: "+i+"\t"+ntaps+"\t("+cxresp[2*i]+","+cxresp[2*i+1]+")");
    }
  }

// scale impulse by 1/nfft and generate the complex conjugate
  fmax=(float)1./(float)(nfft);
  for (i=0; i<ntaps; i++)
  {
    cxresp[2*i  ]= (fmax*cxresp[2*i]);
    cxresp[2*i+1]=-(fmax*cxresp[2*i+1]);
  }
  cxbuf.uncast(cxbuf1,true);
  return nmax;
}

// compute the auto spectrum with full frame size and return decimated version
int accum_sxx_psd(Data dcfft,Data dfsxx,Data dfpsd,
                  float fscale,int n,int iedge)
{
// Accumulates |X|^2 into both psd and sxx over n bins. psd never sees fscale, while sxx and the
// FFT bins get fscale^2 and fscale. Each init flag decides, independently, whether its array is
// overwritten or added to, and it is cleared on first use.
float [] fpsd;
float [] fsxx;
float [] cfft;
float  ftemp;
float  fscalesq;
int    i;

  fpsd=dfpsd.castF(true);
  fsxx=dfsxx.castF(true);
  cfft=dcfft.castF(true);

  if (0!=(debug&DEBUG_SXXPSD))
  {
    M.info("cfft "+dcfft.getSize()+", "+dcfft.getFormat());
    M.info("fsxx "+dfsxx.getSize()+", "+dfsxx.getFormat());
    M.info("fpsd "+dfpsd.getSize()+", "+dfpsd.getFormat());
    M.info("n "+n);
    M.info("fscale "+fscale);
  }

  if (fscale!=1.)
  {
    fscalesq=fscale*fscale;
    if ((!log_init_sxx)&&(!log_init_psd))// normal path
    {
      for (i=0; i<n; i++)
      {
        ftemp=cfft[2*i]*cfft[2*i]+cfft[2*i+1]*cfft[2*i+1];
        fpsd[i]+=ftemp;
        fsxx[i]+=fscalesq*ftemp;
        cfft[2*i]=fscale*cfft[2*i];
        cfft[2*i+1]=fscale*cfft[2*i+1];
      }
    }
    else if ((log_init_sxx)&&(!log_init_psd))
    {
      log_init_sxx=false;
      for (i=0; i<n; i++)
      {
        ftemp=cfft[2*i]*cfft[2*i]+cfft[2*i+1]*cfft[2*i+1];
        fpsd[i]+=ftemp;
        fsxx[i]=fscalesq*ftemp;
        cfft[2*i]=fscale*cfft[2*i];
        cfft[2*i+1]=fscale*cfft[2*i+1];
      }
    }
    else if ((!log_init_sxx)&&(log_init_psd))
    {
      log_init_psd=false;
      for (i=0; i<n; i++)
      {
        ftemp=cfft[2*i]*cfft[2*i]+cfft[2*i+1]*cfft[2*i+1];
        fpsd[i]=ftemp;
        fsxx[i]+=fscalesq*ftemp;
        cfft[2*i]=fscale*cfft[2*i];
        cfft[2*i+1]=fscale*cfft[2*i+1];
      }
    }
    else if ((log_init_sxx)&&(log_init_psd))
    {
      log_init_sxx=false;
      log_init_psd=false;
      for (i=0; i<n; i++)
      {
        ftemp=cfft[2*i]*cfft[2*i]+cfft[2*i+1]*cfft[2*i+1];
        fpsd[i]=ftemp;
        fsxx[i]=fscalesq*ftemp;
        cfft[2*i]=fscale*cfft[2*i];
        cfft[2*i+1]=fscale*cfft[2*i+1];
      }
    }
  }// if (fscale!=1)
  else
  {
    if ((!log_init_sxx)&&(!log_init_psd))// normal path
    {
      for (i=0; i<n; i++)
      {
        ftemp=cfft[2*i]*cfft[2*i]+cfft[2*i+1]*cfft[2*i+1];
        fpsd[i]+=ftemp;
        fsxx[i]+=ftemp;
      }
    }
    else if ((log_init_sxx)&&(!log_init_psd))
    {
      log_init_sxx=false;
      for (i=0; i<n; i++)
      {
        ftemp=cfft[2*i]*cfft[2*i]+cfft[2*i+1]*cfft[2*i+1];
        fpsd[i]+=ftemp;
        fsxx[i]=ftemp;
      }
    }
    else if ((!log_init_sxx)&&(log_init_psd))
    {
      log_init_psd=false;
      for (i=0; i<n; i++)
      {
        ftemp=cfft[2*i]*cfft[2*i]+cfft[2*i+1]*cfft[2*i+1];
        fpsd[i]=ftemp;
        fsxx[i]+=ftemp;
      }
    }
    else if ((log_init_sxx)&&(log_init_psd))
    {
      log_init_sxx=false;
      log_init_psd=false;
      for (i=0; i<n; i++)
      {
        ftemp=cfft[2*i]*cfft[2*i]+cfft[2*i+1]*cfft[2*i+1];
        fpsd[i]=ftemp;
        fsxx[i]=ftemp;
      }
    }
  }// else (fscale==1)

// zero the edges post processing formation of spectrum--eliminates mean and avoids edge effects
  if (iedge>0)
  {
    for (i=0; i<iedge; i++)
    {
      fsxx[i]=(float)(0.0);
      cfft[2*i  ]=(float)(0.0);
      cfft[2*i+1]=(float)(0.0);

      fsxx[n-1-i]=(float)(0.0);
      cfft[2*(n-1-i)  ]=(float)(0.0);
      cfft[2*(n-1-i)+1]=(float)(0.0);
    }
  }

  dfpsd.uncast(fpsd,true);
  dfsxx.uncast(fsxx,true);
  dcfft.uncast(cfft,true);

  return n;
}

// compute joint spectral components within freq range
int accum_coher(Data dcsxx,Data dcsxy,Data dfsyy,CycRecord Cinf,
                float[] crotat, int n, int nacc_max,
                int ibinbgn,int ibinend)
{
// Accumulates the cycle cross spectrum for one cycle frequency. y at bin i is the filtered
// spectrum around bin i-nshift, since tap ii reads bin ii+i+noff = i-nshift+(ii-nctap). Each bin
// forms x[i]*conj(y), rotated by the block phase, and stores it at i-nbck, so the output sits half
// a shift below the input bin. When log_init_sxy is true, values are overwritten instead of added.
int   i,ii;
float csyyre,csyyim,abscsyymax;
float[]     csyy;
float[]     csxy;
float[]     fsyy;
float[]     csxx;
int         nctap;//center tap
int         nbck;//lookback range
int         noff;//offset range (from beginning data)
int         istrt;//start bin
int         istop;//stop bin

  csyy=new float[2];
  csxy=dcsxy.castF(true);
  fsyy=dfsyy.castF(true);
  csxx=dcsxx.castF(true);
  nctap= Cinf.ntaps/2;// center tap
  // nbck is nshift rounded up to half: nshift=102 gives 51, nshift=5 gives 3.
  nbck = Cinf.nshift-Cinf.nshift/2;// lookback range
  noff =-Cinf.nshift-nctap;// offset range (from beginning data)
  // Starting at nshift keeps i-nshift non-negative before any tap offset is added.
  istrt=Math.max(Cinf.nshift,ibinbgn+nbck);// start/stop bins
  istop=Math.min(ibinend+nbck,n);
  istrt=Math.min(istrt,istop);//make sure bgn <= end


// debug
  if (0!=(debug&DEBUG_COHER))
  {
    M.info("accum_coher:");
    M.info(" ibinbgn "+ibinbgn);
    M.info(" ibinend "+ibinend);
    M.info(" n       "+n);
    M.info(" ntaps   "+Cinf.ntaps);
    M.info(" nshift  "+Cinf.nshift);
    M.info(" nctap   "+nctap);
    M.info(" nbck    "+nbck);
    M.info(" noff    "+noff);
    M.info(" istrt   "+istrt);
    M.info(" istop   "+istop);
    M.info(" min     "+(nctap-1+istrt+noff));
    M.info(" max     "+(nctap+1+istop+noff));
    M.info("nacc_max "+nacc_max);
  }

  // Single-block path. Only the centre tap and its two neighbours are used, whatever ntaps is, and
  // each product is forced to unit magnitude. The result is a phase-only sum, and syy is not
  // touched.
  if (nacc_max<=1)// use only fft size to avoid wrap: 3 = max taps
  {
    if (istrt-nbck<0) {istrt=nbck;    if (0!=(debug&DEBUG_COHER))M.info("coher: new istrt "+istrt);}// account for window shift nshift
    if (istop-nbck>=n) {istop=n-1+nbck;if (0!=(debug&DEBUG_COHER))M.info("coher: new istop "+istop);}

    // The lowest tap read is bin i-nshift-1. istrt is raised until that index is 0 or more.
    if (nctap-1+istrt+noff<0)
    {
      istrt=1-nctap-noff;
      if (0!=(debug&DEBUG_COHER))M.info("coher: new istrt, min "+istrt+", "+(nctap-1+istrt+noff));
    }
    // The highest tap read is bin i-nshift+1. istop is lowered until that index is below n.
    if (nctap+1+istop+noff>=n)
    {
      istop=n-nctap-2-noff;
      if (0!=(debug&DEBUG_COHER))M.info("coher: new istop, max "+istop+", "+(nctap+1+istop+noff));
    }
    if (istop>=n) {istop=n-1;} // final check with two if's
    if (0!=(debug&DEBUG_COHER))M.info("centered "+(istrt+nctap+noff)+", "+(istop+nctap+noff));

    if (!log_init_sxy)
    {
      for (i=istrt; i<=istop; i++)
      {
// excess components beyond zero dropped here (in the if statements)
         csyy[0] = Cinf.cxlo[2*nctap]*csxx[2*(nctap+i+noff)]  - Cinf.cxlo[2*nctap+1]*csxx[2*(nctap+i+noff)+1];
         csyy[1] = Cinf.cxlo[2*nctap]*csxx[2*(nctap+i+noff)+1]+ Cinf.cxlo[2*nctap+1]*csxx[2*(nctap+i+noff)];

         csyy[0]+= Cinf.cxlo[2*(nctap-1)]*csxx[2*(nctap-1+i+noff)]  - Cinf.cxlo[2*(nctap-1)+1]*csxx[2*(nctap-1+i+noff)+1];
         csyy[1]+= Cinf.cxlo[2*(nctap-1)]*csxx[2*(nctap-1+i+noff)+1]+ Cinf.cxlo[2*(nctap-1)+1]*csxx[2*(nctap-1+i+noff)];

         csyy[0]+= Cinf.cxlo[2*(nctap+1)]*csxx[2*(nctap+1+i+noff)]  - Cinf.cxlo[2*(nctap+1)+1]*csxx[2*(nctap+1+i+noff)+1];
         csyy[1]+= Cinf.cxlo[2*(nctap+1)]*csxx[2*(nctap+1+i+noff)+1]+ Cinf.cxlo[2*(nctap+1)+1]*csxx[2*(nctap+1+i+noff)];

          // csyyre/csyyim is x[i]*conj(y): re = xr*yr + xi*yi, im = xi*yr - xr*yi.
          csyyre = csxx[2*i]*csyy[0]+csxx[2*i+1]*csyy[1];
          csyyim =-csxx[2*i]*csyy[1]+csxx[2*i+1]*csyy[0];

          // Rotates by the block phase so that contributions from successive blocks stay phase
          // aligned.
          csyy[0] =csyyre*crotat[0]-csyyim*crotat[1];// csyy rotated: Color Doppler
          csyy[1] =csyyre*crotat[1]+csyyim*crotat[0];

          // get the spectral magnitude of the reference Y (for normalized coherence)
          // can't use sxy*conj(sxy) by itself--this is composite (as if from both 
          // arms of a wide-band integrator.
          abscsyymax=1.e-15f;
          abscsyymax=Math.max((float)Math.sqrt(csyy[0]*csyy[0]+csyy[1]*csyy[1]),abscsyymax);
          csxy[2*(i-nbck)  ]+=csyy[0]/abscsyymax;// sxy*conj(sxy) force +real along bins
          csxy[2*(i-nbck)+1]+=csyy[1]/abscsyymax;// ditto
      }
    }
    else// put results directly in output array csxy
    {
      for (i=istrt; i<=istop; i++)
      {
// excess components beyond zero dropped here (in the if statements)
         csyy[0] = Cinf.cxlo[2*nctap]*csxx[2*(nctap+i+noff)]  - Cinf.cxlo[2*nctap+1]*csxx[2*(nctap+i+noff)+1];
         csyy[1] = Cinf.cxlo[2*nctap]*csxx[2*(nctap+i+noff)+1]+ Cinf.cxlo[2*nctap+1]*csxx[2*(nctap+i+noff)];

         csyy[0]+= Cinf.cxlo[2*(nctap-1)]*csxx[2*(nctap-1+i+noff)]  - Cinf.cxlo[2*(nctap-1)+1]*csxx[2*(nctap-1+i+noff)+1];
         csyy[1]+= Cinf.cxlo[2*(nctap-1)]*csxx[2*(nctap-1+i+noff)+1]+ Cinf.cxlo[2*(nctap-1)+1]*csxx[2*(nctap-1+i+noff)];

         csyy[0]+= Cinf.cxlo[2*(nctap+1)]*csxx[2*(nctap+1+i+noff)]  - Cinf.cxlo[2*(nctap+1)+1]*csxx[2*(nctap+1+i+noff)+1];
         csyy[1]+= Cinf.cxlo[2*(nctap+1)]*csxx[2*(nctap+1+i+noff)+1]+ Cinf.cxlo[2*(nctap+1)+1]*csxx[2*(nctap+1+i+noff)];

          csyyre = csxx[2*i]*csyy[0]+csxx[2*i+1]*csyy[1];
          csyyim =-csxx[2*i]*csyy[1]+csxx[2*i+1]*csyy[0];

          csyy[0] =csyyre*crotat[0]-csyyim*crotat[1];// csyy rotated: Color Doppler
          csyy[1] =csyyre*crotat[1]+csyyim*crotat[0];

          // get the spectral magnitude of the reference Y (for normalized coherence)
          // can't use sxy*conj(sxy) by itself--this is composite (as if from both 
          // arms of a wide-band integrator.
          abscsyymax=1.e-15f;
          abscsyymax=Math.max((float)Math.sqrt(csyy[0]*csyy[0]+csyy[1]*csyy[1]),abscsyymax);

          csxy[2*(i-nbck)  ]=csyy[0]/abscsyymax;// sxy*conj(sxy) force +real along bins
          csxy[2*(i-nbck)+1]=csyy[1]/abscsyymax;// ditto
      }// for (i=istrt; i<=istop; i++)
    }// if (!log_init_sxy)
  }// if (nacc_max<=1)
  else// use a bigger range
  {
    // Multi-block path. All ntaps taps are used, sums are left raw, and fsyy collects |y|^2.
    // accum_norm later divides by sqrt(sxx*syy).
    if (istrt-nbck<0) {istrt=nbck;    if (0!=(debug&DEBUG_COHER))M.info("coher: new istrt "+istrt);}// account for window shift nshift
    if (istop-nbck>=n) {istop=n-1+nbck;if (0!=(debug&DEBUG_COHER))M.info("coher: new istop "+istop);}

    if (istrt+noff<0)
    {
      istrt=-noff;
      if (0!=(debug&DEBUG_COHER))M.info("coher: new istrt, min "+istrt+", "+(istrt+noff));
    }
    // The highest read index is ntaps-1+istop+noff. istop is lowered so that it stays below n.
    if (Cinf.ntaps+istop+noff>=n)
    {
      istop=n-Cinf.ntaps-noff;
      if (0!=(debug&DEBUG_COHER))M.info("coher: new istop, max "+istop+","+(Cinf.ntaps+istop+noff));
    }
    if (istop>=n) {istop=n-1;} // final check with two if's
    if (0!=(debug&DEBUG_COHER))M.info("centered "+(istrt+nctap+noff)+", "+(istop+nctap+noff));

    if (!log_init_sxy)
    {
      for (i=istrt; i<=istop; i++)
      {
         csyy[0]=0.0f;
         csyy[1]=0.0f;
         for (ii=0; ii<Cinf.ntaps; ii++)
         {
            csyy[0]+= Cinf.cxlo[2*ii]*csxx[2*(ii+i+noff)]  - Cinf.cxlo[2*ii+1]*csxx[2*(ii+i+noff)+1];
            csyy[1]+= Cinf.cxlo[2*ii]*csxx[2*(ii+i+noff)+1]+ Cinf.cxlo[2*ii+1]*csxx[2*(ii+i+noff)];
         }

          csyyre = csxx[2*i]*csyy[0]+csxx[2*i+1]*csyy[1];
          csyyim =-csxx[2*i]*csyy[1]+csxx[2*i+1]*csyy[0];
          csxy[2*(i-nbck)]  +=csyyre*crotat[0]-csyyim*crotat[1];// Color Doppler
          csxy[2*(i-nbck)+1]+=csyyre*crotat[1]+csyyim*crotat[0];
          // fsyy is indexed by the input bin i, not by i-nbck. accum_norm compensates by reading
          // fsyy[i+nbck].
          fsyy[i]+=csyy[0]*csyy[0]+csyy[1]*csyy[1];// save the correlation for norm
      }
    }
    else
    {
      for (i=istrt; i<=istop; i++)
      {
         csyy[0]=0.0f;
         csyy[1]=0.0f;
         for (ii=0; ii<Cinf.ntaps; ii++)
         {
            csyy[0]+= Cinf.cxlo[2*ii]*csxx[2*(ii+i+noff)]  - Cinf.cxlo[2*ii+1]*csxx[2*(ii+i+noff)+1];
            csyy[1]+= Cinf.cxlo[2*ii]*csxx[2*(ii+i+noff)+1]+ Cinf.cxlo[2*ii+1]*csxx[2*(ii+i+noff)];
         }

          csyyre = csxx[2*i]*csyy[0]+csxx[2*i+1]*csyy[1];
          csyyim =-csxx[2*i]*csyy[1]+csxx[2*i+1]*csyy[0];
          csxy[2*(i-nbck)]  =csyyre*crotat[0]-csyyim*crotat[1];
          csxy[2*(i-nbck)+1]=csyyre*crotat[1]+csyyim*crotat[0];
          fsyy[i]=csyy[0]*csyy[0]+csyy[1]*csyy[1];// save the correlation for norm
      }
    }
  }//if (nacc_max<=1) else
    
    if (0!=(debug&DEBUG_COHER))
    {
      M.info("accum_coher:");
      M.info("  sxy");
      for (int j=0 ; j<istrt+10 ; ++j)
        M.info("\t"+j+"\t("+csxy[2*j]+","+csxy[2*j+1]+")" );
      for (int j=istop-10 ; j<istop ; ++j)
        M.info("\t"+j+"\t("+csxy[2*j]+","+csxy[2*j+1]+")" );
       if (nacc_coher_max>1)
       {
          M.info("  syy");
          for (int j=0 ; j<istrt+10 ; ++j)
             M.info("\t"+j+"\t"+fsyy[j] );
          for (int j=istop-10 ; j<istop ; ++j)
             M.info("\t"+j+"\t"+fsyy[j] );
       }
    }

  
// update input-output array in case buffers are not in-place
  dcsxy.uncast(csxy,true);
  dfsyy.uncast(fsyy,true);
  dcsxx.uncast(csxx,true);

  return n;
}

// normalized joint spectral components within frequency range
int accum_norm(Data dcsxy,Data dfsxx,Data dfsyy,Data dcnmsxy,
               CycRecord Cinf,int n,int ncoher_max,int nnorm_max,
               float rwhite,int ibinbgn,int ibinend)
{
// Folds one finished coherence group into the normalized spectrum cnmsxy over bins
// ibinbgn..ibinend. The first call after an output overwrites, and later calls add.
int     i;
float []csxy;
float []fsxx;
float []fsyy;
float []cnmsxy;
int     nbck;
int     istrt,istop;
float   fsxymax,rscale;

  csxy=dcsxy.castF(true);
  fsxx=dfsxx.castF(true);
  fsyy=dfsyy.castF(true);
  cnmsxy=dcnmsxy.castF(true);

  if (ncoher_max<=1)// normalized above
  {
    // Here ncoher_max is at most 1 and accum_coher already produced unit-magnitude terms, so the
    // only scaling is 1/nnorm_max. Example: nnorm_max=4 gives 0.25 per group.
    rscale=1/(float)(nnorm_max*Math.max(1,ncoher_max));// normalize to maximum signal power
    M.info("rscale="+rscale);
    if (!log_init_nmsxy)// accumulate onto the previous result
    {
      for (i=ibinbgn; i<=ibinend; i++)
      {
        cnmsxy[2*i  ]+=rscale*csxy[2*i];
        cnmsxy[2*i+1]+=rscale*csxy[2*i+1];
      }
    }
    else
    {
      for (i=ibinbgn; i<=ibinend; i++)
      {
        cnmsxy[2*i  ]=rscale*csxy[2*i];
        cnmsxy[2*i+1]=rscale*csxy[2*i+1];
      }
    }
  }
  else// normalize after sufficient fft's
  {
    // nbck matches accum_coher's output shift and is at least 1. sxx[i+nbck] and syy[i+nbck] are
    // the power terms for output bin i.
    nbck =Math.max(1,Cinf.nshift-Cinf.nshift/2);// lookback range, at least 1
    istrt=ibinbgn;// start/stop bins
    istop=Math.min(ibinend,n-nbck+1);
    istrt=Math.min(istrt,istop);//make sure bgn <= end
    rscale=1/(float)Math.max(1,nnorm_max);// normalize to maximum signal power
    if (istrt+nbck<0)
    {
      istrt=-nbck;
      if (0!=(debug&DEBUG_NCOHER))M.info("ncoher: new istrt "+istrt);
    }
    if (istop+nbck>=n) 
    {
      istop=n-nbck-1;
      if (0!=(debug&DEBUG_NCOHER))M.info("ncoher: new istop "+istop);
    }
    if (!log_init_nmsxy)// normal
    {
        for (i=istrt; i<=istop; i++)
        {
          // rwhite (rwhiten scaled by ncoher_max^2) is added under the root so low-power bins do
          // not blow up. floorval then bounds the divisor from below.
          fsxymax=(float)Math.sqrt(fsxx[i+nbck]*fsyy[i+nbck]+rwhite);
          fsxymax=Math.max(fsxymax,floorval);
          cnmsxy[2*i  ]+=(rscale*csxy[2*i  ])/fsxymax;
          cnmsxy[2*i+1]+=(rscale*csxy[2*i+1])/fsxymax;
        }
    }
    else// first integration
    {
        for (i=istrt; i<=istop; i++)
        {
          fsxymax=(float)Math.sqrt(fsxx[i+nbck]*fsyy[i+nbck]+rwhite);
          fsxymax=Math.max(fsxymax,floorval);
          cnmsxy[2*i  ]=(rscale*csxy[2*i  ])/fsxymax;
          cnmsxy[2*i+1]=(rscale*csxy[2*i+1])/fsxymax;
        }
    }
  }

  if (0!=(debug&DEBUG_NCOHER))
  {
    M.info("accum_norm cnmsxy");
    M.info("rwhiten_avg "+rwhiten_avg);
    for (int j=0 ; j<10 ; ++j)
     M.info("\t"+j+"\t("+cnmsxy[2*j]+","+cnmsxy[2*j+1]+")" );
    for (int j=n-10 ; j<n ; ++j)
     M.info("\t"+j+"\t("+cnmsxy[2*j]+","+cnmsxy[2*j+1]+")" );
  }// cnmsxy completed

  dcsxy.uncast(csxy,true);
  dfsxx.uncast(fsxx,true);
  dfsyy.uncast(fsyy,true);
  dcnmsxy.uncast(cnmsxy,true);

  return n;
}

// cleanup cycle spec for output
int clean_cycspec(Data dcspec,Data dfspec,int n,int ibgn,int iend,int nwin,
                  boolean log_dosmooth,boolean log_dopower)
{
// Final shaping of a coherence spectrum. When smoothing is on, a one-pole IIR runs backward and
// then forward over all n bins, and bins outside ibgn..iend are zeroed. When a power output is
// wanted, the magnitude goes to fspec.
float []cspec;
float []fspec;
int     i;

  cspec=dcspec.castF(true);
  fspec=dfspec.castF(true);

  if (log_dosmooth)
  {
    // The pole weight shrinks as the smoothing width grows. Example: nwin=10 gives
    // sqrt(0.7071*10)=2.66, so fbeta is about 0.376. nwin below 2 gives fbeta=1, which means no
    // smoothing.
    float fbeta=(float)(1./Math.max(1.,Math.sqrt((sqrt2o2)*nwin)));
    float fbetai=1.f-fbeta;
    float [] ctemp=new float[2];

// do smoothing along frequency
    ctemp[0]=0.0f;
    ctemp[1]=0.0f;
    for (i=n-1; i>=0; i--)
    {
      ctemp[0]=fbetai*ctemp[0]+fbeta*cspec[2*i  ];// one iir app
      ctemp[1]=fbetai*ctemp[1]+fbeta*cspec[2*i+1];
      cspec[2*i  ]=ctemp[0];// save the backward smoothed spectrum
      cspec[2*i+1]=ctemp[1];
    }
    if (log_dopower)
    {
      // The forward pass starts from the state left at bin 0 by the backward pass, not from zero.
      // This makes the two passes one continuous filter.
      for (i=0; i<n; i++) // finish the double smoothing and computer power
      {
        ctemp[0]=fbetai*ctemp[0]+fbeta*cspec[2*i  ];// one iir app
        ctemp[1]=fbetai*ctemp[1]+fbeta*cspec[2*i+1];
        fspec[i]=(float)Math.sqrt(ctemp[0]*ctemp[0]+ctemp[1]*ctemp[1]);
      }
      for (i=iend+1; i<n; i++) {fspec[i]=(float)(0.0);}
      for (i=0; i<ibgn; i++){fspec[i]=(float)(0.0);}
    }
    else// do the double smoothing in cspec
    {
      for (i=0; i<n; i++) // finish the double smoothing
      {
        ctemp[0]=fbetai*ctemp[0]+fbeta*cspec[2*i  ];// one iir app
        ctemp[1]=fbetai*ctemp[1]+fbeta*cspec[2*i+1];
        cspec[2*i  ]=ctemp[0];// save the double smoothed spectrum
        cspec[2*i+1]=ctemp[1];
      }
      for (i=iend+1; i<n; i++) {cspec[2*i]=(float)(0.0);cspec[2*i+1]=(float)(0.0);}
      for (i=0; i<ibgn; i++){cspec[2*i]=(float)(0.0);cspec[2*i+1]=(float)(0.0);}
    }
  }

  // Unsmoothed power is simply |cspec| inside the bin range and zero outside it.
  if ((log_dopower)&&(!log_dosmooth))
  {
    for (i=0; i<ibgn; i++){fspec[i]=(float)(0.0);}
    for (i=ibgn; i<=iend; i++)
    {
      fspec[i]=(float)Math.sqrt(cspec[2*i]*cspec[2*i]+
                                cspec[2*i+1]*cspec[2*i+1]);
    }
    for (i=iend+1; i<n; i++) {fspec[i]=(float)(0.0);}
  }

  dcspec.uncast(cspec,true);
  dfspec.uncast(fspec,true);

  return n;
}

}
