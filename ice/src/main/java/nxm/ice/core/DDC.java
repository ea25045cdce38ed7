package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class DDC extends CoreFactory
{
    public final static int FLOW   =    1;                  // flow precision
    public final static int NP     =    1;                  /* number of channels */

    public final static int SIBW   =   32;                  // sample input bit width
    public final static int SOBW   =   32;                  // sample output bit width

    public final static int OCIC   =    5;                  // output CIC stages
    public final static int ODEC   =   10;                  // output CIC decimation bits 

    public final static int OTAP   =    8;                  // frequency table size
    public final static int RTAP   =  256;                  // maximum resampler taps
    public final static int PTAP   =    8;                  // number of peaks

    public static final int OAGC   =   12;                  // agc holdoff bits
    public final static int FPS    =   31;                  // 1.0 in S31 format
    public final static int MAXCR  = 250000000;

    public static class CORE extends Core {                 // declare tunable digital down converter (DDC)
        // configurable variables
        public double fs;                                   // sample frequency in Hz
        public double fbwf;                                 // bandwidth fraction of fs from bandwidth
        public double dbwf;                                 // bandwidth fraction of fs
        public float alpha;                                 // resampling filter alpha
        public int gain;                                    // gain in 6 dB steps

        // working variables
        double p, dp;                                       // oscillator phase, phase increment
        float fscl;                                         // scale factor including filter gain
        int ntap, cdec, ndec, ups, mdec, idec, oagc;        // taps, CIC and resampler decimation, upsampling, decimation counter, AGC passes
        int pass, maxpass, count, maxcount;                 // channel process pass (AGC holdoff value), maxpass
        float blkSum, AMDes, amd;                           // measured block power for AGC, AGC target as set and as compensated
        boolean cntovr;                                     // counter overflow
        Filters.CxCIC cic;                                  // cascaded integrator comb decimating filter
        CoreComponent.CxTapBuf vd;                          // tuning and filtering vector
        CoreComponent.RomF rft;                             // tuning and filtering table

        public void setFreq(double f) {
            dp = -f / fs;
            putVars( "dp" );
        }

        public void setFcny(double f) {
            dp = -f;
            putVars( "dp" );
        }

        /**
         * Decimation is split between the CIC (cdec) and the resampler (ndec). For example
         * fs=120e6, dbwf=1.5 and bw=5e6 give ndec=16, so cdec=8, ndec=2 and fbwf=5e6/15e6=0.333.
         * Above 3 the total cdec*ndec is always even, so ndec=7 becomes 3*2=6.
         */
        public void setBW(double bw) {                      
            ups = 1; cdec = 1;
            ndec = d2i( fs / (dbwf * bw) );
            // If the bandwidth needs no decimation, the input is upsampled by 2 with zero samples
            // inserted in process().
            if(ndec < 1) { ndec = 1; ups = 2; }
            if(ndec > 3) { cdec = ndec >> 1; ndec = 2; }
            // Bandwidth as a fraction of the CIC output rate, which is the rate the resampler
            // filter runs at.
            fbwf = (bw / (fs * ups / cdec));
            if ((halo.vbpr & 1) != 0)
                System.out.printf("DDC.setBW fs=%f bw=%f bwf=%f ups=%d cdec=%d ndec=%d\n", fs, bw, dbwf, ups, cdec, ndec);
        }

        public double getRatio() {
            // Output samples per input sample, e.g. ups=1, cdec=8, ndec=2 gives 1/16.
            return 1.0d * ups / (cdec * ndec);
        }

        public double getDelay() {
            final double g1Delay = 3.5d;
            final double g2Delay = 2.5d;
            // Input samples consumed while the AGC holds off output (oagc blocks of maxcount
            // outputs), less the CIC and filter group delays.
            double sio = maxcount * oagc * cdec * ndec;     // delay samples in
            if(cdec == 1) sio -= g2Delay * cdec * ndec;
            else sio -= (g1Delay + g2Delay * cdec * ndec);
            // ntap/2 is integer division; the filter delay is in CIC output samples, so it is
            // scaled by cdec to input samples.
            return (sio - ntap/2 * cdec) / fs;              // io sec at input sample rate
        }

        public void setDec(int dec) {
            ups = 1; cdec = 1;
            ndec = dec;
            if(ndec > 3) { cdec = ndec >> 1; ndec = 2; }
            fbwf = 0.8d;                                    // 80% of 1/2 bandwidth
        }

        public void setGain(double gain) {
            // Whole 6 dB steps go to the CIC gain and the remainder becomes the float scale. For
            // example gain=14 gives g6=12 and a factor of 2^(2/6), about 1.26.
            int g6 = 6 * d2i( gain / 6 );
            cic.setGain( g6 );
            // Divides by the same i2f(FPS) factor that genFilt multiplies the taps by, so the two
            // cancel.
            fscl = d2f( pow(2, (gain - g6)/6) ) / i2f( FPS );
            putVars( "fscl" );
        }

        public void genFilt() {
            int ntap = this.ntap;
            double fbwf = this.fbwf;
            float scale = i2f( FPS );                       // 1.0

            float aa;                                       // alpha for resampler compensation
            if(alpha > 0.0f) aa = alpha;
            else if(cdec == 2) aa = 0.20f;
            else if(cdec == 3) aa = 0.30f;
            else
                aa = 0.40f;

            float[] ft = new float[ntap * 2];                   // allocate temporary filter table
            // Generates 2*ntap coefficients into ft.
            Filters.genFirKais( 1, fbwf, 0, 0.01, 70, ft, ntap );

            // Keeps every other coefficient in place. This is only safe in ascending order, since
            // n+n >= n never overwrites an unread entry.
            for(int n = 0; n < ntap; n++) {
                ft[n] = ft[n+n];
            }
            // Droop compensation only applies when the CIC decimates.
            if(cdec > 1) {
               Filters.applyCompensation( aa, ft, ntap );
            }
            for(int n = 0; n < ntap; n++) {                 // transfer filter to Java rft
                rft.set(n, ft[n] * scale);
            }
        }

        public int init() {                             // set defaults
            fs = -1.0d; dbwf = 1.5d; dp = 0.0d; ntap = 128; gain = 0; alpha = -1.0f; AMDes = 0.7071f;
            setDec( 1 );
            maxcount = 4096;
            // -1 marks the core as not yet opened; fs=-1 means FS must be set before open.
            halo.state = -1;
            return 0;                        
        }

        public int set(String var, CoreComponent.Value val)         // set variable from JVM
        {
            if( isMatch( var, "D:FS" ) ) {
                fs = val.toD();
            }
            else if( isMatch( var, "D:FREQ" ) ) {
                setFreq( val.toD() );
            }
            else if( isMatch( var, "D:FCNY" ) ) {
                setFcny( val.toD() );
            }
            else if( isMatch( var, "D:BW" ) ) {
                setBW( val.toD() );
            }
            else if( isMatch( var, "L:DEC" ) ) {
                setDec( val.toL() );
            }
            else if( isMatch( var, "D:FBWF" ) ) fbwf = val.toD();
            else if( isMatch( var, "D:DBWF" ) ) dbwf = val.toD();
            else if( isMatch( var, "L:NTAP" ) ) ntap = val.toL();
            else if( isMatch( var, "L:GAIN" ) ) gain = val.toL();
            else if( isMatch( var, "L:AGC"  ) ) oagc = val.toL();
            else if( isMatch( var, "F:AMDES")) AMDes = val.toF();
            else if( isMatch( var, "F:ALPHA") ) alpha = val.toF();
            else if( isMatch( var, "L:MAXPASS")) maxpass = val.toL();
            else return super.set(var, val);                // not handled
            return 0;
        }

        public int get(String var, CoreComponent.Value val)         // get variable for JVM
        {
            if( isMatch( var, "D:FS" ) ) {
                val.fromD( fs );
            }
            else if( isMatch( var, "D:FREQ" ) ) {
                val.fromD( -dp * fs );
            }
            else if( isMatch( var, "D:RATIO" ) ) {
                val.fromD( getRatio() );
            }
            else if( isMatch( var, "D:XDIO" ) ) {
                val.fromD( 1.0d / getRatio() );
            }
            else if( isMatch( var, "D:XSIO" ) ) {
                val.fromD( getDelay() );
            }
            else if( isMatch( var, "L:NTAP" ) ) val.fromL( ntap );
            else if( isMatch( var, "L:GAIN" ) ) val.fromL( gain );
            else return super.get(var, val);                // not handled
            return 0;
        }

        public int open() {                             // open tunable resampling DDC
            halo.state = 0;

            // Allocation order matters: setGain needs cic and genFilt writes into rft.
            cic = new Filters.CxCIC( OCIC, ODEC );          // allocate integrator decimator
            cic.setDecimation( cdec );                      // set decimation
            vd = new CoreComponent.CxTapBuf( OTAP, 1, PTAP, 0 );    // allocate resampler input data buffer
            vd.setLength( ntap );

            rft = new CoreComponent.RomF( OTAP, OTAP );     // allocate resampler filter table
            genFilt();                                      // generate filter
            setGain( gain );                                // configure gain

            // The compensated target is taken from AMDes as set, so each open scales it once.
            amd = AMDes;
            if (oagc > 0)
                amd *= d2f( pow( 2.0, (gain / 6) ) );       // for now, compensate for constant gain

            // idec counts down from ndec-1 so that one output is made per ndec CIC outputs. The AGC
            // starts its holdoff and measurement again.
            p = 0.0d; mdec = ndec - 1; idec = mdec;
            pass = 0; count = 0; cntovr = false; blkSum = 0.0f;

            System.out.printf("DDC Fs=%f Fc=%f cdec=%d ndec=%d" +
                                " fbwf=%f ntap=%d mc=%d NP=%d\n", 
                            fs, -fs * dp, cdec, ndec, fbwf, ntap, maxcount, NP);
            halo.state = 1;
            return 0;                                       // all is good
        }

        public int process(CoreComponent.Stream is, CoreComponent.Stream os)
        {
            CoreCommon.CxFloat co = CoreCommon.CxFloat.stk(), ai = CoreCommon.CxFloat.stk(), x = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat y = CoreCommon.CxFloat.stk(), cx_acc = CoreCommon.CxFloat.stk(), m = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat m2 = CoreCommon.CxFloat.stk();

            boolean rdy;

            // The AGC update runs at the start of the call after a block of maxcount outputs ends,
            // because the loop below stops as soon as cntovr is set.
            if(cntovr == true) {
                // Capping pass at 4096 keeps it from overflowing.
                pass = 1 + pass; if(pass >= 4096) pass = 4096;
                // While pass <= oagc, fscl is rescaled from the measured block level toward AMDes.
                if(pass <= oagc) {
                    float rms = divfp2(blkSum, 12);         // power
                    rms = invf( rms );                      // rcp((S20.12) power)
                    fscl *= amd;                            // apply AMDes
                    fscl *= rms;                            // apply measured rcp power as pure gain
                    blkSum = 0.0f;
                }
                count = 0;
                cntovr = false;
            }
            // No output is written until oagc blocks have passed. getDelay includes this holdoff.
            rdy = (pass >= oagc);                           // data should be ready
            while(is.rok && os.wok && !cntovr)
            {
                if(ups == 2 && getBit(count, 0)) {
                    ai.x = 0.0f; ai.y = 0.0f;               // pass zeros on odd count
                }
                else {
                    is.rdCIF(ai);                           // ddc input sample
                }
                // p stays in [0,1) cycles. dp=-f/fs shifts f down to 0 Hz, e.g. f=10e6 and
                // fs=100e6 give dp=-0.1.
                float ph = d2f(p); p = frac(p + dp);        // set oscillator phase
                sincoscf(ph, co);
                mulcc(ai, co, x);                           // mix

                if( cic.process( x, y ) ) {
                    vd.load(y);                             // update resampling vd
                    boolean f = idec == 0;
                    idec = f ? mdec : idec-1;
                    if(f) {
                        cx_acc.x = 0.0f; cx_acc.y = 0.0f;   // zero accumulator
                        for(int t = 0; t < ntap; t++) {
                            CoreCommon.CxFloat tmp = CoreCommon.CxFloat.stk();            // for now, no tap buffering
                            float rft_t = rft.get(t);       // get filter coeficient (table)
                            
                            vd.get(t, tmp);                 // for now, no buffering
                            cx_acc.x += rft_t * tmp.x;      // re += tap * data
                            cx_acc.y += rft_t * tmp.y;      // im += tap * data
                        }
                        mulcf( cx_acc, fscl, m );

                        if(rdy == true)
                            os.wrCFI( m );
                        // Sums output magnitudes only during the AGC measurement passes.
                        if(pass < oagc) {
                            m2.x = m.x * m.x;
                            m2.y = m.y * m.y;
                            float rp = sqrtf((m2.x + m2.y));
                            blkSum += rp;
                        }
                        count++; cntovr = (count >= maxcount);
                    }
                }
            }
            return 0;
        }

        public int close() {                            // close tunable resampling DDC
            halo.state = 0;
            return 0;
        }
    }

    public static class JVM extends CORE 
    {
        public JVM() { this.setFlow( FLOW ); }
    }

    public static class VHS extends CoreNative
    {
        public native long alloc();
        public VHS() { this.setFlow( FLOW ); }
    }

    public static class ICE extends CoreNative
    {
        public native long alloc();
        public ICE() { this.setFlow( FLOW ); }
    }

    public static class CPU extends CoreNative
    {
        public native long alloc();
        public CPU() { this.setFlow( FLOW ); }
    }

}
