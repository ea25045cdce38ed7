package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

// extract a float signal from a complex stream with optional exponential averaging
/* Algorithm:
Start with a complex data stream, in lptx or integer format.
Multiply by a scale factor
  Converts to (mag2, mag or Re)
Optional exp moving average or peak hold
Clip at vmin
Optional log
Output as a float value
 */
public class CXFA extends CoreFactory {
public static final int    FLOW=1;
public static final int    SIBW=64;
public static final int    SOBW=32;
/**
 * exbuf and avbuf are MFFT long, so frame must lie between 1 and 16384.
 */
public static final int    MFFT=16384;                  /// max fft size

// flags
 public static final String flgList=
    "Real,Imag,Mag,Phase,Mag2,Log,Exp,Fix,Lptx,MaxM";  /// Output flags
 public static final int    PF_REAL=0;          /// output real value
 public static final int    PF_IMAG=1;          /// output imag value
 public static final int    PF_MAG=2;           /// output mag value
 public static final int    PF_PHASE=3;         /// output angle value
 public static final int    PF_MAG2=4;          /// output mag2 value
 public static final int    PF_LOG=5;           /// output log.
 public static final int    PF_EXP=6;           /// exponential
 public static final int    PF_FIX=7;
 public static final int    PF_LPTX=8;          /// input is lptx format
 public static final int    PF_MAXM=9;          /// maxm selected

public static class JVM extends CORE {{ setFlow(1); }}
public static class CPU extends CoreNative {{ setFlow(1); }
    public native long alloc();}
public static class ICE extends CoreNative {{ setFlow(1); }
    public native long alloc();}

public static class CORE extends Core {
    int    nexp;        /// number of exp avg frames
    int    navg;        /// number of frames per output
    float  scale;       /// Input Scale
    int    flags;
    int    frame;       /// frame size
    int    npkp;        /// peak averaging length, <0 holds the average
    int    mavg;        /// navg-1
    int    iavg;
    int    mframe;      /// frame-1
    int    indx;        /// index into exbuf
    float  p0;          /// new sample weight
    float  p1;          /// history weight
    float  logscl;
    float  vadd;
    float  vmin;
    float  exbuf[];
    float  avbuf[];
    boolean doReset;    /// reset request flag

    /**
     * Per-sample weights: p0=1/nx for the new value and p1=1-p0 for the history. With nexp=4,
     * p0=0.25 and p1=0.75; nexp of 0 or less counts as 1. Each NEXP, NAVG or NPKP set recomputes
     * them from the current values.
     */
    public void setPz() {
        int ne=(nexp<=0)?1:nexp;
        int nx=ne;
        // Peak mode averages over npkp*navg samples: npkp=2 and navg=8 give p0=1/16 and p1=15/16.
        if(npkp>0) nx=npkp*navg;
        p0=1.f/(float)nx;
        p1=1.f-p0;
        mavg=navg-1;
        doReset=true;
        putVars("p0,p1,mavg,npkp");
    }
    public int init() {
        /* fixed */
        frame=1<<8;
        flags=0;
        scale=1.f;
        vadd=0;
        vmin=1.f;
        nexp=1;
        navg=1;
        halo.state=-1;
        return 0;
    }

    public int set(String n, CoreComponent.Value v) {
        boolean hit=true;
        if(isMatch(n,"L:FRAME")) frame=v.toL();
        else if(isMatch(n,"L:NEXP")) { nexp=v.toL(); setPz(); }
        else if(isMatch(n,"L:NAVG")) { navg=v.toL(); setPz(); }
        else if(isMatch(n,"L:NPKP")) { npkp=v.toL(); setPz(); }
        else if(isMatch(n,"F:SCALE"))scale=v.toF();
        else if(isMatch(n,"F:VADD")) vadd=v.toF();
        else if(isMatch(n,"F:VMIN")) vmin=v.toF();
        else if(isMatch(n,"L:FLAGS"))flags=v.toL();
        else if(isMatch(n,"S:FLAGS"))flags=v.toMask(flgList);
        else if(isMatch(n,"L:RESET"))   doReset=true;
        else hit=false;
        if(!hit) return super.set(n,v);
        return 0;
    }
    public int get(String n, CoreComponent.Value v) {
        if(isMatch(n,"L:FRAME"))v.fromL(frame);
        else if(isMatch(n,"L:NEXP"))v.fromL(nexp);
        else return super.get(n,v);
        return 0;
    }

    @Override
    public int open() {
        halo.state=0;
        /* init local vars */
        exbuf=new float[MFFT];
        avbuf=new float[MFFT];
        // mframe is fixed here, so a FRAME set after open takes effect only on the next open.
        mframe=frame-1;
        setPz();
        logscl=10.f;
        iavg=0;
        indx=0;
        halo.prep=true;
        halo.state=1;
        return 0;
    }

    public int process(CoreComponent.Stream i, CoreComponent.Stream o) {
        float x,y,v,f,a,d;
        CoreCommon.CxInt ci=CoreCommon.CxInt.stk();
        // The flag is cleared at frame end only if it was already set when this call began; a
        // request arriving mid-call carries over.
        boolean doReset=this.doReset;
        boolean dReal=getBit(flags,PF_REAL);
        boolean dMag=getBit(flags,PF_MAG);
        boolean dMag2=getBit(flags,PF_MAG2);
        boolean dLog=getBit(flags,PF_LOG);
        boolean dLptx=getBit(flags,PF_LPTX);
        boolean dMaxM=getBit(flags,PF_MAXM);
        boolean dMaxM1=getBit(flags,PF_MAXM) && npkp==0;
        while(i.rok && o.wok) {
            i.rdCL(ci); // raw long cx
            // scale cx, lptx2f() input if selected
            x=scale*(dLptx?lptx2f(ci.x):ci.x);
            y=scale*(dLptx?lptx2f(ci.y):ci.y);
            // Only Real and Mag are tested; any other selection, including Imag and Phase, yields
            // mag2.
            if(dReal)       v=x; /// load real
            else if(dMag)   v=sqrtf((x*x)+(y*y));
            else v=(x*x)+(y*y);         /// mag2
            // exponential moving average
            f=exbuf[indx];
            a=f*p1+v*p0;
            // Tested in this order: MaxM with npkp 0 wins over peak capture, then hold, then the
            // average.
            if(dMaxM1)      exbuf[indx]=vmin;
            else if(dMaxM&&v>f) exbuf[indx]=v;        /// maxm & peak
            else if(npkp<0) exbuf[indx]=f;        /// hold
            else            exbuf[indx]=a;/// avg
            // log
            f=(exbuf[indx]<vmin)? vmin : exbuf[indx];
            d=log10f(f);
            // logscl=10 gives dB: a mag2 of 100 outputs 20.
            if(dLog)      f=logscl*d;
            // output @Divider
            if(iavg==mavg) { o.wrF(f+vadd); }
            // index
            if(indx>=mframe)      indx=0;
            else                  { indx++; continue; }        // wait for indx==0
            if(iavg>=mavg)        iavg=0;
            else                  iavg++;
            if(doReset)           this.doReset=false;
            break;
        }
        return 0;
    }
    @Override
    public int close() {
        halo.state=0;
        return 0;
    }
}

}
