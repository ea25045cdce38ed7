/*
 * Smooths frames of integer spectral values with a per-bin exponential average, a peak hold or a
 * hold, and writes each bin as a float, in dB when the Log flag is set. open sizes the buffers and
 * the transfer length, and the first process call only declares buffer lengths. Later calls
 * consume one frame each and emit an output frame once every navg input frames. setPz derives the
 * weights and schedules a reset whenever a count or the scale changes.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

// Vector Integrate & Export float dB results
public class FSVI extends CoreFactory {

  public static final int
    FLOW  =2,     // component operation flow
    BW    =32,    // bandwidth 16/32
    MFFT  =1<<14; // max size of FFT

  public static final String
    flgList="Mag,Log,Exp,Fix,MaxM,PSD,Phase";

  // bit positions in flags
  public static final int
    PF_MAG  =0,
    PF_LOG  =1,
    PF_EXP  =2,
    PF_FIX  =3,
    PF_MAXM =4,
    PF_PSD  =5,
    PF_PHASE=6;

  public static class CPU extends CoreNative {
    public native long alloc();
    public CPU() { setFlow(FLOW); }};

  public static class ICE extends CoreNative {
    public native long alloc();
    public ICE() { setFlow(FLOW); }};

  public static class JVM extends CORE {
    public JVM() { setFlow(FLOW); }};

  public static class CORE extends Core {
    int     nexp, navg, npkp, mavg, iavg, bxfer;
    float   p0, p1, scale, lscl, vadd, vmin;
    int     frame, flags;
    float[] exbuf, avbuf;
    boolean doReset;

    /**
     * p0 is 1/np, where np is npkp*navg when npkp>0, else nexp (or 1 if nexp<=0). For example,
     * nexp=4 gives p0=0.25 and p1=0.75, so each new value adds a quarter.
     */
    public void setPz() {
      int np=nexp<=0?1:nexp;
      if (npkp>0) np=npkp*navg;
      p0=1/(float)np;
      p1=1-p0;
      mavg=navg-1;
      doReset=true;
      putVars("p0,p1,mavg,npkp");
    }

    public int init() {
      frame=256; flags=0;
      scale=1; vadd=0; vmin=1; nexp=1; navg=1;
      halo.state=-1;
      return 0; }

    public int set(String name, CoreComponent.Value val) {
      if      (isMatch(name, "L:FRAME"))frame =val.toL();
      else if (isMatch(name, "L:NEXP")) {nexp =val.toL(); setPz();}
      else if (isMatch(name, "L:NAVG")) {navg =val.toL(); setPz();}
      else if (isMatch(name, "L:NPKP")) {npkp =val.toL(); setPz();}
      else if (isMatch(name, "F:SCALE")){scale=val.toF(); setPz();}
      else if (isMatch(name, "F:VADD")) vadd =val.toF();
      else if (isMatch(name, "F:VMIN")) vmin =val.toF();
      else if (isMatch(name, "L:FLAGS"))flags=val.toL();
      else if (isMatch(name, "S:FLAGS"))flags=val.toMask(flgList);
      else if (isMatch(name, "L:RESET"))doReset=true;
      else return super.set(name, val);
      return 0; }

    public int get(String name, CoreComponent.Value val) {
      if      (isMatch(name, "L:FRAME")) val.fromL(frame);
      else if (isMatch(name, "L:NEXP"))  val.fromL(nexp);
      else    return super.get(name, val);
      return 0; }

    public int open() {
      halo.state=0;
      // The buffers hold MFFT bins, so frame must not exceed MFFT. bxfer is the frame size in
      // bytes, at 4 per value.
      exbuf=new float[MFFT];
      avbuf=new float[MFFT];
      bxfer=frame*4;
      setPz();
      lscl=20; iavg=0;
      halo.prep=true;
      halo.state=1;
      return 0; }

    public int process(CoreComponent.Buffer in, CoreComponent.Buffer out) {
      // The first call only sets the read and write lengths to one frame.
      if (halo.prep) { halo.prep=false; in.rokLen(bxfer); out.wokLen(bxfer); return 0; }
      boolean doRst=doReset;
      boolean dolog=getBit(flags, PF_LOG);
      boolean dMaxM=getBit(flags, PF_MAXM);
      // A reset applies when one was requested, or when MaxM is set with npkp zero.
      if (doRst || (dMaxM && npkp==0)) doRst=true; else doRst=false;
      if (in.rok && out.wok) {
        for (int i=0; i<frame; i++) {
          // Reads the i-th int at byte offset 4*i and applies scale.
          float ftmp=in.getL(i<<2)*scale;
          float val =exbuf[i];
          float ext =val*p1 + ftmp*p0;
          // Order of priority: reset to vmin, then peak hold under MaxM, then the average.
          exbuf[i]=doRst ? vmin :
            (dMaxM&&(ftmp>val)) ? ftmp :
            (npkp<0) ? val : ext ; // negative npkp holds the value
          // Clamped to vmin before log10. With Log set, the output is 20*log10 plus vadd.
          float fvar=exbuf[i]<vmin ? vmin : exbuf[i];
          float flog=log10f(fvar);
          out.setF(i<<2, (dolog ? lscl*flog : fvar) + vadd);
        }
        in.rnxt(bxfer);
        // Input always advances, but output advances only when iavg is 0. With navg=4, one output
        // frame is passed per four input frames, and the others are overwritten.
        if (iavg==0) out.wnxt(bxfer);
        iavg+=iavg>=mavg ? -iavg : 1;
        // A pending reset is cleared only after a frame has applied it.
        if (doRst) doReset=false;
        return 0;
      }
      return 0; }

    public int close() {
      halo.state=0;
      return 0; }
  }
}
