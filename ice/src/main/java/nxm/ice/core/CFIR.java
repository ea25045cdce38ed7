/*
 * Filters a stream of complex samples through a 22-tap complex FIR whose taps come from one of
 * three fixed tables or from a single unit tap. Settings given through set are kept on the CORE
 * instance. open allocates the tap tables, the history window and the I/O buffers, and only then
 * builds the taps through setEq, so an EQ value set before open takes effect at open. process then
 * reads NP samples at a time, shifts them into the history window, and writes NP filtered outputs
 * scaled back by 1/CSCL.
 */
package nxm.ice.core;

import nxm.dsp.prim.firkais;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
Complex FIR equalizer with selectable roll-off compensation (0, 6, 12 or 15 dB),
processing NP complex samples per pass.
*/
public class CFIR extends CoreFactory {
public static final int    FLOW=1;
public static final int    ONP=1;
public static final int    NP=2;                       // Samples per process pass
public static final int    BW=64;
public static final int    RTAP=32;                    // Default ntap
public static final int    NCTAP=22;                   // Complex EQ Taps
/**
 * History window length: the 22 tap positions plus room for the NP samples shifted in on each
 * pass, giving 24 entries.
 */
public static final int    NCTAPX=NCTAP+NP;
/**
 * Taps are stored multiplied by this value (16) and outputs are multiplied by its inverse, so a
 * unit tap appears in the table as 16.
 */
public static final int    CSCL=16;                    // Filter Scale * 16

/**
 * JVM runs the Java CORE below, while CPU and ICE get their instance from the native alloc.
 */
public static class JVM extends CORE {{ setFlow(1); }}
public static class CPU extends CoreNative {{ setFlow(1); }
    public native long alloc();}
public static class ICE extends CoreNative {{ setFlow(1); }
    public native long alloc();}

/**
 * Each table holds 44 values, which are 22 interleaved complex taps with the real part at the even
 * index and the imaginary part at the odd one; setEq reads pair i from 2i and 2i+1.
 */
public static final double[] EQFILT_6DB={
    1.3318773e-03, -0.0e+00, -2.600332e-03, 6.3422725e-05,
    4.8201275e-03, -1.2684545e-04, -8.562068e-03, 3.1711368e-04,
    1.4714073e-02, -6.3422736e-04, -2.4481175e-02, 1.2050319e-03,
    3.9639205e-02, -2.2197957e-03, -6.393011e-02, 4.2493227e-03,
    1.0585253e-01, -8.752337e-03, -1.9686416e-01, 2.295903e-02,
    6.135515e-01, -1.6718231e-01, 6.48878e-01, 1.2361091e-01,
    -2.0047925e-01, -5.898314e-03, 1.06994145e-01, -5.073818e-04,
    -6.437407e-02, 1.3953e-03, 3.9829474e-02, -1.2684547e-03,
    -2.4544597e-02, 9.5134095e-04, 1.47774955e-02, -6.9765e-04,
    -8.6254915e-03, 4.4395908e-04, 4.8201275e-03, -2.536909e-04,
    -2.600332e-03, 1.2684545e-04, 1.3318773e-03, -6.3422725e-05
};
public static final double[] EQFILT_12DB={
    1.3437333e-03, -3.7325924e-05, -2.5754888e-03, 1.1197778e-04,
    4.8150443e-03, -2.2395556e-04, -8.584962e-03, 4.8523702e-04,
    1.4706414e-02, -9.331481e-04, -2.444848e-02, 1.7543184e-03,
    3.9602805e-02, -3.2846814e-03, -6.382733e-02, 6.308081e-03,
    1.0570701e-01, -1.3176052e-02, -1.9644634e-01, 3.5496954e-02,
    6.100549e-01, -2.7303913e-01, 6.520839e-01, 2.2746417e-01,
    -2.0077613e-01, -1.5378281e-02, 1.0705075e-01, 2.1275778e-03,
    -6.434989e-02, 3.7325924e-04, 3.9864086e-02, -8.584963e-04,
    -2.4523133e-02, 8.2117034e-04, 1.4781066e-02, -5.972148e-04,
    -8.584962e-03, 4.1058517e-04, 4.8150443e-03, -2.6128147e-04,
    -2.5754888e-03, 1.493037e-04, 1.3437333e-03, -7.465185e-05
};
public static final double[] EQFILT_15DB={
    1.3215624e-03, -5.7459238e-05, -2.5856656e-03, 1.436481e-04,
    4.826576e-03, -2.872962e-04, -8.590156e-03, 5.745924e-04,
    1.4709565e-02, -1.0917255e-03, -2.4420176e-02, 2.0685326e-03,
    3.9618142e-02, -3.8784987e-03, -6.3808486e-02, 7.4409717e-03,
    1.0563881e-01, -1.5600183e-02, -1.962233e-01, 4.2376187e-02,
    6.0820603e-01, -3.3125252e-01, 6.539436e-01, 2.845956e-01,
    -2.0093496e-01, -2.0570407e-02, 1.0710402e-01, 3.5912024e-03,
    -6.4383075e-02, -1.436481e-04, 3.984798e-02, -6.607812e-04,
    -2.4535095e-02, 7.1824045e-04, 1.4767024e-02, -5.745924e-04,
    -8.590156e-03, 4.0221465e-04, 4.826576e-03, -2.5856658e-04,
    -2.5856656e-03, 1.436481e-04, 1.3215624e-03, -8.618886e-05
};

public static class CORE extends Core {
    public    int          eq;
    public    int          ntap;
    public    int          nrpt;
    public    int          gain;
    public    double       fwf;
    boolean      bypass;
    CoreCommon.CxFloat[]    vi;      /// input (internal)
    CoreCommon.CxFloat[]    vo;      /// output (internal)
    float[]      cftx;    /// forward filter table (real)
    float[]      cfty;    /// forward filter table (imag)
    CoreCommon.CxFloat[]    cdt;     /// filter data (window)
    float        cscl;    /// Output scale factor

    /**
     * The magnitude of rolloff picks 0, 6, 12 or 15 dB, and a negative rolloff conjugates the taps. Before
     * open the tables are absent, so only eq is recorded and open applies it. An unsupported value
     * prints a message and leaves eq at its previous value.
     */
    public void setEq(int rolloff) {
        int ap=(rolloff<0)?-rolloff:rolloff;
        double[] EQFILT=null;
        if(cftx==null){ eq=rolloff; return; }
        if(ap!=0 && ap!=6 && ap!=12 && ap!=15){ System.out.printf("Unsupported EQ rollOff=%d dB\n", rolloff); return; }
        // Clearing all 22 entries first matters for the 0 dB case, which sets only entry 0;
        // without it, taps from an earlier table would remain.
        for(int i=0;i<NCTAP;i++){ cftx[i]=0; cfty[i]=0; }
        int nt=0;
        // With one tap of 16 and cscl of 1/16, each output equals its input sample; for example,
        // 3+2i sums to 48+32i and is scaled back to 3+2i.
        if(ap==0)      { nt=1;      cftx[0]=CSCL; }
        else if(ap==6) { EQFILT=EQFILT_6DB;  nt=NCTAP; }
        else if(ap==12){ EQFILT=EQFILT_12DB; nt=NCTAP; }
        else if(ap==15){ EQFILT=EQFILT_15DB; nt=NCTAP; }
        else { System.out.printf("Unsupported EQ rollOff=%d dB\n", rolloff); return; }
        if(nt>1 && EQFILT!=null){
            for(int i=0;i<nt;i++){
                cftx[i]=d2f(CSCL*EQFILT[i+i+0]);
                cfty[i]=d2f(CSCL*EQFILT[i+i+1]);
            }
            // Negating the imaginary parts conjugates every tap; for example, rolloff -6 uses
            // EQFILT_6DB with the signs of cfty flipped.
            if(rolloff<0) {
                for(int i=0;i<nt;i++) cfty[i]=-cfty[i];
            }
        }
        eq=rolloff;
    }
    @Override
    public int init() {
        ntap=RTAP;
        bypass=false;
        fwf=1.0;
        // 1/16 = 0.0625, which undoes the CSCL factor built into the taps.
        cscl=1.0f/CSCL;
        // The state is -1 after init, 0 while opening, 1 once open, and 0 again after close.
        halo.state=-1;
        return 0;
    }

    /**
     * Each recognised key returns 0 and other keys go to the superclass; EQ goes through setEq so
     * the taps are rebuilt at once when the core is already open.
     */
    public int set(String n, CoreComponent.Value v) {
        if(isMatch(n,"L:GAIN")) gain=v.toL();
        else if(isMatch(n,"L:EQ")) setEq(v.toL());
        else if(isMatch(n,"L:NTAP")) ntap=v.toL();
        else return super.set(n,v);
        return 0;
    }
    public int get(String n, CoreComponent.Value v) {
        if(isMatch(n,"L:GAIN")) v.fromL(gain);
        else if(isMatch(n,"L:NTAP")) v.fromL(ntap);
        else return super.get(n,v);
        return 0;
    }

    /** Generates a Kaiser lowpass prototype; the taps are not applied to the filter tables. */
    public void genFilt() {
        int   n=nrpt*ntap;	// total filter length
        int   pl=(RTAP)-ntap;
        double f=fwf;
        float[] flta=new float[n*2];
        firkais.generate(1, f/nrpt, 0, 0.05/nrpt, 80, flta, n, false);
    }

    @Override
    public int open() {
        halo.state=0;
        cftx=new float[NCTAP];
        cfty=new float[NCTAP];
        cdt=new CoreCommon.CxFloat[NCTAPX];
        for(int i=0;i<NCTAPX;i++) cdt[i]=new CoreCommon.CxFloat();
        vi=new CoreCommon.CxFloat[NP]; for(int i=0;i<NP;i++)  vi[i]=new CoreCommon.CxFloat();
        vo=new CoreCommon.CxFloat[NP]; for(int i=0;i<NP;i++)  vo[i]=new CoreCommon.CxFloat();
        // This must follow the table allocation, because setEq fills the taps only once cftx is
        // non-null.
        setEq(eq);
        System.out.printf("CFIR ntap=%d NP=%d eq=%d byp=%d\n",
            ntap, NP, eq, bypass?1:0);
        halo.state=1;
        return 0;
    }

    public int process(CoreComponent.Stream i, CoreComponent.Stream o) {
        // Each pass consumes NP input samples and produces NP outputs; the loop stops as soon as
        // either stream cannot proceed.
        while(i.rok && o.wok) {
            /* shuffle history, insert */
            i.rdCIFA(vi,NP);		// input
            // The loop runs from the top down so that cdt[n-NP] is read before it is overwritten;
            // entries shift up by NP, the newest sample vi[NP-1] lands in cdt[0], and vi[0] lands
            // in cdt[1].
            for(int n=NCTAPX-1;n>=0;--n){
                dupcc(n<NP?vi[NP-1-n]:cdt[n-NP],cdt[n]);
            }
            // for each output
            for(int op=0;op<NP;op++){
                CoreCommon.CxFloat sum=CoreCommon.CxFloat.stk(); sum.x=0; sum.y=0;
                // filter operation (full-complex)
                for(int tp=0;tp<NCTAP;tp++){
                    CoreCommon.CxFloat lc=CoreCommon.CxFloat.stk(), sd=CoreCommon.CxFloat.stk(),
                        pd=CoreCommon.CxFloat.stk(),ad=CoreCommon.CxFloat.stk();
                    lc.x=cftx[tp];
                    lc.y=cfty[tp];
                    // Output op starts at cdt[NP-1-op], so vo[0] lines up with vi[0] in cdt[1] and
                    // vo[1] with vi[1] in cdt[0]; the highest index used is 1+21=22, which is
                    // inside the 24-entry window.
                    CoreCommon.CxFloat src=cdt[(NP-1-op)+tp]; // complex source pointer
                    pd.x=lc.x*src.x;
                    pd.y=lc.y*src.y;
                    ad.x=lc.x*src.y;
                    ad.y=lc.y*src.x;
                    // These lines form the complex product of tap and sample: the real part is
                    // tr*sr - ti*si and the imaginary part is tr*si + ti*sr.
                    sum.x+=pd.x-pd.y;
                    sum.y+=ad.x+ad.y;
                }
                // Scale and output
                mulcf(sum,cscl,vo[op]);
            }
            o.wrCFIA(vo,NP);	// output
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
