/*
 * Interpolates a complex input stream up to the output rate fS with a polyphase FIR. open derives
 * the phase step dps from fSi and fS, rounds it in setDPS, builds the coefficient table in genFilt
 * and sets the output scale. process then runs a fractional phase accumulator that reads a new
 * input sample each time the phase wraps, and forms every output from ntap coefficients chosen by
 * that phase. Rates, taps and width take effect at the next open, while a gain recomputes fscl at
 * once.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

// fs          is output sample rate
// fbwn        is filter width normalized to fs
// fbwf        is filter width function

// DUCV for fS < 250MHz
/** Digital up-converter with variable rate interpolation. */
public class DUCV extends CoreFactory {

  public static final int
    NP   =1,     // number of parallel outputs
    BW   =32,    // bandwidth 16/32
    FLOW =1,     // component operation flow
    OTAP =5,     // taps on phase axis
    RTAP =32,    // taps for 1st stage of filter
    PTAP =32,    // taps for 2nd stage of filter
    OFILT=7,     // fbits on output of first filter
    NFILT=128,   // 1st stage filter number of phases
    FPS  =OFILT, // output frac bits before interp
    MAXMON=1048575,// max MoN
    MAXCR =250000000, // max cr for fpga implementation
    IKR   =4,    // Input  implementation kernel rep
    OKR   =4;    // Output implementation kernel rep

  public static class CPU extends CoreNative {
    public native long alloc();
    public CPU() { setFlow(FLOW); }};

  public static class ICE extends CoreNative {
    public native long alloc();
    public ICE() { setFlow(FLOW); }};

  public static class VHS extends CoreNative {
    public native long alloc();
    public VHS() { setFlow(FLOW); }};

  public static class JVM extends CORE {
    public JVM() { setFlow(FLOW); }};

  public static class CORE extends Core {
    public double fS,fSi,fbwf,fbwn;
    public boolean isFPGA;
    double  ps, dps;
    float   fscl, lfps;
    int     ntap;
    int     nrpt, mrpt;
    CoreComponent.CxTapBuf vd;
    CoreComponent.RomF2Di rft;
    int   imon, mmon;
    int ovsr;

    /**
     * Returns the smallest m from 2 up to 2^19-1 for which m*dps is within 1e-12 of an integer, or
     * 0 when there is none or dps is below 0.0001. For dps=0.25 the loop stops at m=4, since
     * 4*0.25=1.
     */
    public int findMoN(double dps) {
      // gen MoN for given ps shift
      int mon=0;
      if (dps <  0.0001) return 0;
      for (int m=2; m<1<<19; m++) {
        double perr = fabs(m*dps-round(m*dps));
        if (perr < 1e-12) {mon=m; break;} }
      return mon; }

    /**
     * Rounds dps through its fixed-point form. When that changes the implied input rate, it finds
     * the period MoN of the exact step so that process can reset the phase every MoN outputs. If
     * the rounded step leaves more than half a unit of drift per period, it is raised by 4
     * fixed-point units. fSi is then restored to the requested rate, and mmon is stored as MoN-1
     * because process counts imon from 0 to mmon.
     */
    public void setDPS() {
      double dps0=dps;
      double fSxx=fS*dps/ovsr;
      if (0!=(halo.vbpr&2)) System.out.printf("DUC fs=%f mon=%d\n", fS, findMoN(dps0));
      mmon=0;
      dps=dptx2d(d2dptx(dps)); fSi=fS*dps/ovsr;
      if (fSi != fSxx) {
        mmon=findMoN(dps0);
        if (mmon > 1) {
          double perr = frac(dps*mmon);
          if (perr>0.5) {dps=dptx2d(d2dptx(dps)+4); perr=frac(dps*mmon); fSi=fS*dps/ovsr;}
          if ((perr>0.001)&&(fSi != fSxx)) System.out.printf("DUC fS=%18.9f fSi=%18.9f fActual=%18.9f MoN=%d perr=%8.6f\n", fS, fSxx, fSi, mmon, perr);
          fSi=dps0*fS/ovsr; }
        else System.out.printf("DUC fS=%18.9f fSi=%18.9f fActual=%18.9f\n", fS, fSxx, fSi); }
      mmon=mmon==0?0:mmon-1;
      putVars("dps,mmon"); }

    public void setGain(double gain) {
      // The gain changes by a factor of 2 every 6 units. The default of -3 with fbwf=1 gives fscl
      // = 0.7071/7, about 0.101.
      fscl=d2f(pow(2, gain/6)*fbwf/FPS);
      putVars("fscl"); }

    /**
     * Only stored; the filter is rebuilt from it at the next open.
     */
    public void setFilterWidth(double width) {
      fbwn=width; }

    /**
     * dps is not recomputed until open.
     */
    public void setFeedRate(double fSi) {
      this.fSi=fSi; }

    /**
     * Designs one Kaiser lowpass of nrpt*ntap taps with cutoff fbw/nrpt and splits it into nrpt
     * phases: tap itt*nrpt+pnum goes to phase pnum, coefficient itt. taps is read at stride 2, and
     * each tap is scaled by nrpt*FPS/fbw, which is 128*7/1=896 with the default widths.
     */
    public void genFilt() {
      int     nt=nrpt*ntap;
      double  fbw=fbwn*fbwf;
      float   filscl= d2f(nrpt*FPS/fbw); // calculate FIR filter gain
      float[] taps= new float[2*nt];
      Filters.genFirKais(1, fbw/nrpt, 0, 0.05/nrpt, 90, taps, nt);
      int     itap=0;
      for (int itt=0; itt<ntap; itt++)
        for (int pnum=0; pnum<nrpt; pnum++, itap+=2) {
          rft.set(pnum, itt, taps[itap]*filscl); }}

    public int init() {
      // Negative fS, fSi, ntap and fscl mark values not yet set; open replaces each of them with a
      // default.
      fbwf=1; fbwn=1; fS=-1; dps=0.25; fscl=-1;
      ntap=-1; ovsr=1; fSi=-1; isFPGA=halo.impl>=5;
      halo.state=-1;
      return 0; }

    public int set(String name, CoreComponent.Value val) {
      // FS and FSO both set the output rate. A gain given as D or L goes through setGain, so open
      // keeps it instead of the default.
      if      (isMatch(name, "D:FS"))    fS    =val.toD();
      else if (isMatch(name, "D:FSI"))   fSi   =val.toD();
      else if (isMatch(name, "D:FSO"))   fS    =val.toD();
      else if (isMatch(name, "D:FBWF"))  fbwf  =val.toD();
      else if (isMatch(name, "L:NTAP"))  ntap  =val.toL();
      else if (isMatch(name, "D:GAIN"))  setGain(val.toD());
      else if (isMatch(name, "L:GAIN"))  setGain(val.toD());
      else return super.set(name, val);
      return 0; }

    public int get(String name, CoreComponent.Value val) {
      if      (isMatch(name, "D:FS"))    val.fromD(fS);
      else if (isMatch(name, "D:FSO"))   val.fromD(fS);
      else if (isMatch(name, "D:FSI"))   val.fromD(fSi);
      else if (isMatch(name, "D:XDO"))   val.fromD(1.0/fS);
      else    return super.get(name, val);
      return 0; }

    public int open() {
      halo.state=0;
      // With no rates set, both default to 1e6, giving dps=ovsr=1, which is one input per output.
      if (fSi < 0) fSi=1000000;
      if (fS  < 0) fS=fSi;
      dps=fSi*ovsr/fS;
      setDPS();
      if (ntap <=  0) ntap=imin(RTAP, PTAP);
      if (ntap > RTAP) { System.out.printf("Warn ntap=%d limited to ntap=%d for this compile\n", ntap, RTAP); ntap = RTAP; }
      // Prints a warning only; fS and ntap are left unchanged.
      if (fS > MAXCR) System.out.printf("Number taps=%d at fS=%f too large for FPGA load NP=%d PTAP=%d RTAP=%d\n", ntap, fS, NP, PTAP, RTAP);
      if (fscl < 0) setGain(-3);
      nrpt=NFILT; mrpt=nrpt-1;
      vd = new CoreComponent.CxTapBuf(OTAP, NP, RTAP, 0);
      vd.setLength(ntap);
      rft = new CoreComponent.RomF2Di(OFILT, OTAP, RTAP);
      // Must come after rft is allocated and nrpt and ntap are set, since it reads all three.
      genFilt();
      // lfps=1 makes the first pass read an input, since fps is below 1.
      lfps=1; ps=0; imon=1;
      if ((halo.vbpr&1)!=0) System.out.printf("DUCV fSi=%f fS=%f fbwn=%f fbwf=%f fscl=%f mmon=%d ntap=%d NP=%d\n",
        fSi, fS, fbwn, fbwf, fscl, mmon, ntap, NP);
      halo.state=1;
      return 0; }

    public int process(CoreComponent.Stream in, CoreComponent.Stream out) {
      int k;
      CoreCommon.CxFloat.stk();
      CoreCommon.CxFloat ia=CoreCommon.CxFloat.stk(), id=CoreCommon.CxFloat.stk();
      CoreCommon.CxFloat.stk();
      CoreCommon.CxFloat.stk();
      CoreCommon.CxFloat od=CoreCommon.CxFloat.stk();
      int monon=mmon>0?1:0;
      while (in.rok && out.wok)                  // while data
      {
        // fps is the phase used for this output. ps then advances by dps, or is forced to 0 once
        // per MoN outputs when mmon>0, so rounding in dps cannot accumulate. With dps=0.25 the
        // phases run 0, 0.25, 0.5, 0.75, 0, and the fps<=lfps test reads one input per four
        // outputs.
        float fps= fracf(d2f(ps));
        ps= monon==0||imon!=0?frac(ps+dps): 0 ;
        // imon counts up to mmon, then wraps to 0.
        imon+=imon>=mmon ?-imon:1;
        boolean ifg= fps<=lfps;
        lfps=fps;
        if (ifg) {                            // gate  read
          in.rdCIF(id);
          vd.load(id); }
        float lps=lfps;
        ia.x=0; ia.y=0;                           // init fir accumulators
        for (k=0; k<ntap; k++)                 // loop over taps for each channel
        {
          CoreCommon.CxFloat.stk();
          CoreCommon.CxFloat ib=CoreCommon.CxFloat.stk();
          // Coefficient for tap k, interpolated at the current phase lps.
          float ck=rft.getrN(lps,k);       // get interp coef
          vd.get(k, ib);                       // read data
          ia.x  += ck*ib.x; ia.y+=ck*ib.y;     // fir accumulate
        }
        // The FIR sum is scaled by fscl before it is written.
        mulcf(ia, fscl, od);
        out.wrCFI(od);
      }
      return 0; }

    public int close() {
      halo.state=0;
      return 0;
    }
  }

}
