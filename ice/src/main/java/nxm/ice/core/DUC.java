package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
 * DUC is a Digital Up Converter designed for both Java and FPGA functionality.
 * It can be used in Ctx mode changing both sample rates and frequencies during
 * data flow. It should be parameterized with the bandwidth factor FBWF of the
 * re-sampling interpolation filter that controls sharpness of the
 * interpolation filter. This will simply multiply the computed filter
 * bandwidth regardless of its value.
 *
 * <pre>
 * Implementation Specific:
 *    NP    Number of ports
 *    BW    Bus width in bits
 *    FLOW  0= Software only, 1= Basic optional fpga or cpu
 *    OTAP  Order of sample DLY in taps (2^OTAP)
 *    RTAP  Max number of filter taps
 *    PTAP  Filter taps per clock cycle
 *    OFILT Order of ROM Filter table
 *    NFILT Number of interpolation filter phases
 * </pre>
 */

public class DUC extends CoreFactory
{
    public final static int NP = 1; // Number of ports

    public final static int BW = 32; // Bus Width in bits
    public final static int FLOW = 1; // Basic software (or simple cpu/fpga if used)

    public final static int OTAP = 5; // Order of DLY in taps
    public final static int RTAP = 32; // Max number of filter taps
    public final static int PTAP = 16; // Filter taps per clock cycle
    public final static int OFILT = 7; // Order of ROM Filter.
    public final static int NFILT = 128; // Number of interpolation filter phases
    public final static int FPS = 15;
    public final static int MAXMON = 1048560; // Max MON point
    public final static int MAXCR = 250000000; // Max Clock rate
    public final static int IKR = 4;
    public final static int OKR = IKR;


    public final static String flgList = "Bypass,CTXF,Debug"; // enable/disable bypass, CTX Change , Debug.
    public final static int PF_BYPASS = 0;
    public final static int PF_CTXF = 1;
    public final static int PF_DEBUG = 2;

    /**
     * Create JVM version of DUC with flow=1.
     */
    public static class JVM extends CORE
    {
        public JVM()
        {
            setFlow(FLOW);
        }
    }

    /**
     * Create native CPU version of DUC, flow=1.
     */
    public static class CPU extends CoreNative
    {
        public native long alloc();

        public CPU()
        {
            setFlow(FLOW);
        }
    }

    /**
     * Create native ICE version of DUC, flow=1.
     */
    public static class ICE extends CoreNative
    {
        public native long alloc();

        public ICE()
        {
            setFlow(FLOW);
        }
    }

    /**
     * Create native VHS version of DUC, flow=1.
     */
    public static class VHS extends CoreNative
    {
        public native long alloc();

        public VHS()
        {
            setFlow(FLOW);
        }
    }

    public static class CORE extends Core
    {
        public double fSi; // Input sample rate in Hz
        public double fS; // Output sample rate in Hz
        public double fbwf; // Bandwidth Factor of TCFilter usually 1.0
        public double fbwn; // Normalized Bandwidth to resampling rate
        public double fC; // Center frequency in Hz
        public double tOff; // Time offset
        public int ups; // Output upsample factor (1 or 2)
        public int bups; // Bandshift for upsample
        public boolean mute;
        public boolean isFPGA;

        double ps; // Interpolator Phase
        double dps; // Interpolator Phase Increment
        double p; // DNCO Phase , map +-1/2 to +-pi
        double dp; // DNCO Phase Increment
        float fscl; // Final Output Scaling Gain
        float lfps;
        int ntap; // Number of filter taps
        int nrpt; // Number of interpolation filter phases
        int mrpt; // Mask for MRPT
        int mmon; // Sample MoN (one less for MoN -1 phasor)
        int ovsr;
        CoreComponent.CxTapBuf vd; // Sample delay line
        CoreComponent.RomF2Di rft; // ROM Filter Table
        int imon;
        int cper;
        int cperi;
        int cups;
        int ifS;
        int flags;
        int upds;
        int ldat;
        boolean cmon;

        public int findMoN (double dps)
        {
            if (dps < 0.0001)
                return 0;
            // Search mon values starting at 2 for the smallest count of steps after which mon*dps
            // lands on a whole number within 1e-12, i.e. the phase sequence repeats exactly. For
            // dps=0.25 this returns 4. Steps below 0.0001 and no match below 2^19 both return 0,
            // meaning no repeat period is used.
            for (int mon = 2; mon < (1 << 19); mon++)
            {
                double q = mon * dps;
                double e = fabs(q - round(q));
                if (e < 1e-12)
                    return mon;
            }
            return 0;
        }

        public void setDPS ()
        {
            double dps0 = dps;
            double qsi = dps * fS / ovsr;

            if ((halo.vbpr & 2) != 0)
                System.out.printf("DUC fs=%f mon=%d\n", fS, findMoN(dps0));
            mmon = 0;
            // Round the phase step to the fixed-point grid used by d2dptx, then recompute the
            // input rate that the rounded step really gives. A repeat period is only looked for
            // when rounding changed the rate.
            dps = dptx2d(d2dptx(dps));
            fSi = dps * fS / ovsr;
            if (fSi != qsi)
            {
                mmon = findMoN(dps0);
                if (mmon > 1)
                {
                    // perr is how far mmon rounded steps miss a whole cycle. Above one half,
                    // nudging the fixed-point step by 4 units is tried so the accumulated error
                    // lands closer to a whole number.
                    double perr = frac(dps * mmon);
                    if (perr > 0.5)
                    {
                        dps = dptx2d(d2dptx(dps) + 4);
                        perr = frac(dps * mmon);
                        fSi = dps * fS / ovsr;
                    }
                    if (perr > 0.001 && fSi != qsi)
                        System.out.printf("DUC fS=%18.9f fSi=%18.9f fActual=%18.9f MoN=%d perr=%8.6f\n",
                            fS, qsi, fSi, mmon, perr);
                    // The reported input rate is reset to the unrounded value because the MoN
                    // counter restarts the phasor every period, so the long-run rate matches the
                    // requested one.
                    fSi = dps0 * fS / ovsr;
                }
                else
                    System.out.printf("DUC fS=%18.9f fSi=%18.9f fActual=%18.9f\n", fS, qsi, fSi);
            }
            // The stored value is one less than the period, since process counts imon from 0 up to
            // mmon inclusive.
            mmon = (mmon == 0) ? 0 : mmon - 1;// one less for the MoN counter
            putVars("dps,mmon");
        }

        public void setRate (double dfS)
        {
            // Rates above twice MAXCR are clamped. Above MAXCR the output runs at half the rate
            // with ups=2, e.g. 300e6 gives fS=150e6 and ups=2.
            if (dfS > MAXCR * 2)
            {
                System.out.printf("Desired sample rate = %f limited to max supported rate of %d\n", dfS, MAXCR * 2);
                dfS = MAXCR * 2;
            }
            ups = (dfS > MAXCR) ? 2 : 1; // Allow up to 2 x FSC
            fS = dfS / ups;
        }

        public void setRateIn (double dfSi)
        {
            if (dfSi > 0)
            {
                fSi = dfSi;
            }
        }

        public void setCUPS (int cups)
        {
            // A negative argument derives the output channel from the mute state and band shift: 0
            // when muted, otherwise bups+2, i.e. 1, 2 or 3.
            this.cups = (cups >= 0) ? cups : (mute ? 0 : bups + 2);
            putVars("cups");
        }

        public void setMute (int mute)
        {
            this.mute = (mute != 0);
            setCUPS(-1);
        }

        public void setFcny (double fcny)
        {
            this.bups = 0;
            this.dp = fcny;
            // With 2x output the normalized frequency is split into a quarter-band shift bups (-1,
            // 0, +1) and a residual doubled into the DNCO step. For example, 0.2 gives bups=1 and
            // dp=(0.2-0.25)*2=-0.1.
            if (ups == 2) // shift to -1/4 to +1/4
            {
                if ((this.dp < -.125))
                {
                    this.bups = -1;
                    this.dp = (this.dp + .25) * this.ups;
                }
                else if ((this.dp < +.125))
                {
                    this.bups = 0;
                    this.dp = (this.dp - .0) * this.ups;
                }
                else
                {
                    this.bups = 1;
                    this.dp = (this.dp - .25) * this.ups;
                }
            }
            // This tests the argument, not the shifted field. Out-of-range input keeps the
            // computed dp but clears the band shift.
            if (fcny < -.5 || fcny > +.5) // freq is out of range
            {
                this.bups = 0;
            }
            if (this.isFPGA) // Round to fix point value
                this.dp = dptx2d(d2dptx(this.dp));
            this.cups = mute ? 0 : this.bups + 2;
            // Rebuild the actual center frequency in Hz from the residual step and band shift. For
            // the 0.2 example: (-0.1/2+0.25)*fS*2 = 0.2*fS*ups.
            fC = (this.dp / this.ups + this.bups * .25) * this.fS * this.ups;
            putVars("dp,cups");
        }

        public void setFreq (double FC)
        {
            double fn = fS * ups; // Get actual frequency range
            setFcny(FC / fn);
        }

        public void setGain (double gain)
        {
            double xg = pow(2, gain / 6.0);

            // A 6 dB gain step doubles the linear scale. The divide by 15 undoes the factor of 15
            // that genFilt builds into the filter gain.
            fscl = d2f(xg * fbwf / FPS);
            putVars("fscl");
        }

        public void setCTXF (boolean val)
        {
            flags = setBit(flags, PF_CTXF, val);
        }

        public void setFilterWidth (double fbwn)
        {
            this.fbwn = fbwn;
        }

        public void setFeedRate (double fSi)
        {
            this.fSi = fSi;
        }

        public void genFilt ()
        {
            int ncof = nrpt * ntap;
            double fc = fbwn * fbwf;
            // The factor nrpt/fc makes up for the prototype gain lost by splitting the filter
            // across nrpt phases and narrowing it by fc. The factor 15 is removed again in
            // setGain.
            float gn = d2f(nrpt * FPS / fc);
            float cof[] = new float[ncof * 2];
            int i;
            int k = 0;

            Filters.genFirKais(1, fc / nrpt, 0, 0.05 / nrpt, 90, cof, ncof);
            // The coefficients are interleaved by phase: tap i of phase j is at cof[2*(i*nrpt+j)].
            // Only every other float is read, because of the stride of 2.
            for (i = 0, k = 0; i < ntap; i++)
                for (int j = 0; j < nrpt; j++, k += 2)
                    rft.set(j, i, cof[k] * gn);
        }

        public int init ()
        {
            ups = 1;
            fbwf = 1.0;
            fbwn = 1.0;
            fS = -1;
            dp = 0;
            dps = 0.25;
            tOff = 0;
            fscl = -1;
            ntap = -1;
            ovsr = 1;
            fSi = -1;
            // FPGA mode is chosen when halo.impl is 5 or more. It makes setFcny round dp to the
            // fixed-point grid.
            isFPGA = (halo.impl >= 5);
            halo.state = -1;
            return 0;
        }

        public int set (String opr, CoreComponent.Value val)
        {
            if (isMatch(opr, "D:FS")) // Sample frequency from source
                setRate(val.toD());
            else if (isMatch(opr, "D:FSO")) // Final Sample frequency out
                setRate(val.toD());
            else if (isMatch(opr, "D:FREQ")) // Frequency Center in Hz
                setFreq(val.toD());
            else if (isMatch(opr, "D:COFF")) // Frequency Center in Hz
                setFreq(val.toD());
            else if (isMatch(opr, "D:FCNY")) // Normalized, 1.0 = fS*ups
                setFcny(val.toD());
            else if (isMatch(opr, "D:FSI")) // Input feed rate
                setRateIn(val.toD());
            else if (isMatch(opr, "D:FSYM")) // Synonym for FSI
                setRateIn(val.toD());
            else if (isMatch(opr, "D:BAUD")) // Synonym for FSI
                setRateIn(val.toD());
            else if (isMatch(opr, "D:FBWF")) // Bandwidth Factor of TCFilter usually 1.0
                fbwf = val.toD();
            else if (isMatch(opr, "D:TOFF")) // TCFilt symbol time offset in samples
                tOff = val.toD();
            else if (isMatch(opr, "L:NTAP")) // Number of filter taps
                ntap = val.toL();
            else if (isMatch(opr, "D:GAIN")) // Gain in dB
                setGain(val.toD());
            else if (isMatch(opr, "L:GAIN")) // Gain in dB
                setGain(val.toD());
            else if (isMatch(opr, "L:CUPS")) // Output channel select
                setCUPS(val.toL());
            else if (isMatch(opr, "L:MUTE")) // Mute output
                setMute(val.toL());
            else
                return super.set(opr, val);
            return 0;
        }

        public int get (String opr, CoreComponent.Value val)
        {
            if (isMatch(opr, "D:FS")) // sample rate
                val.fromD(fS);
            else if (isMatch(opr, "D:FSO")) // Final Sample frequency out
                val.fromD(fS);
            else if (isMatch(opr, "D:FSI")) // Input feed rate
                val.fromD(fSi);
            else if (isMatch(opr, "D:FSYM")) // Synonym for FSI
                val.fromD(fSi);
            else if (isMatch(opr, "D:FREQ")) // Frequency in Hz
                val.fromD((dp / ups + bups * .25) * fS * ups);
            else if (isMatch(opr, "D:XDO")) // Output delta
                val.fromD(1.0 / fS);
            else
                return super.get(opr, val);
            return 0;
        }

        public int open ()
        {
            halo.state = 0;
            if (fSi < 0.0)
                fSi = 1e6;// Input Rate
            if (fS < 0.0)
                fS = fSi;
            // The phasor step is the ratio of input to output rate. For example, 1e6 in and 4e6
            // out gives 0.25, so a new input sample is loaded every 4 outputs. A ratio of exactly
            // 1.0 turns on bypass below.
            dps = fSi * ovsr / fS;
            setDPS();
            // This cper is only used to pick the default tap count: one PTAP bank per clock cycle
            // available, at most 2. It is recomputed from ntap below.
            cper = imax(1, imin(2, d2i(MAXCR / fS)));
            if (ntap <= 0)
                ntap = imin(RTAP, PTAP * cper);
            if (ntap > RTAP)
            {
                System.out.printf("Warn ntap=%d limited to ntap=%d for this compile\n",
                    ntap, RTAP);
                ntap = RTAP;
            }

            /*********************************************************************
             ** Determine cycles needed at final clock rate
             *********************************************************************/
            cper = (ntap + PTAP - 1) / PTAP;
            // This only warns. The tap count is kept even when the FPGA could not run it at this
            // rate.
            if (fS > MAXCR / cper)
            {
                System.out.printf("Number taps=%d at fS=%f too large for FPGA load NP=%d PTAP=%d RTAP=%d\n",
                    ntap, fS, NP, PTAP, RTAP);

            }
            int rtap = cper * (PTAP);
            cperi = cper;
            if (fscl < 0)
                setGain(-3);
            nrpt = NFILT; // Max number of subsamples for interpolation
            mrpt = nrpt - 1; // Mask for MRPT
            vd = new CoreComponent.CxTapBuf(OTAP, NP, PTAP, 0); // Del line
            vd.setLength(ntap); // Set length
            rft = new CoreComponent.RomF2Di(OFILT, OTAP, PTAP); // Filter Rom
            genFilt();
            lfps = 1.0f;
            ps = 0.0; // Interpolator Phasor
            p = 0.0;
            imon = 1;
            ifS = d2i(fS); // Integer sample rate
            ldat = 0; // last data
            // Bypass depends on dps being exactly 1.0 after setDPS rounding. process still ignores
            // it while CTX mode is on.
            flags = setBit(flags, PF_BYPASS, (dps == 1.0));
            if ((halo.vbpr & 1) != 0)
                System.out.printf("DUC fSi=%f fS=%f fbwn=%f fbwf=%f fscl=%f mmon=%d ntap=%d cper=%d ups=%d flags=%x NP=%d\n",
                    fSi, fS, fbwn, fbwf, fscl, mmon, ntap, cper, ups, flags, NP);
            halo.state = 1;
            return 0;
        }

        public int process (CoreComponent.Stream strI, CoreComponent.Stream strO)
        {
            CoreCommon.CxFloat xi = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat ak = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat ci = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat co = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat kc = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat cT;
            int phasBypass = getBit(flags, PF_BYPASS) && !getBit(flags, PF_CTXF) ? 1 : 0;
            boolean ctxf = getBit(flags, PF_CTXF);
            int eot = 0;
            boolean monon = (mmon > 0);

            strO.setC(cups);
            if (phasBypass != 0)
            {
                while (strI.rok && strO.wok)
                    strO.wrL(strI.rdL());
            }
            else
            {
                // In CTX mode the loop stops at any item on a channel above 1, so control words
                // are handled between data samples and never read as samples.
                while (strI.rok && strO.wok && eot == 0 && (!ctxf || strI.getC() <= 1))
                {
                    float fps = fracf(d2f(ps));

                    // When a MoN period is active, the phasor is forced back to 0 at each period
                    // start, which stops the rounding error in dps from drifting.
                    ps = (monon && imon == 0) ? 0.0 : frac(ps + dps);
                    imon = (imon < mmon) ? imon + 1 : 0;
                    // After a sample-rate change, the period length is learned by watching for the
                    // phasor to wrap back near 0, within 8 fixed-point units. mmon then becomes
                    // the observed count.
                    if (cmon && imon > 2)
                    {
                        if (d2dptx(ps) < 8)// roll over to less than slop
                        {
                            eot = 1;
                            mmon = imon - 2;
                        }
                    }
                    if (cmon && imon >= (MAXMON))
                    {
                        eot = 1;
                        mmon = 0;
                    }

                    //**** LOAD NEW SAMPLE DATA AS PHASOR CROSSES 0.0
                    int updt = (fps <= lfps) ? 1 : 0;

                    lfps = fps;
                    if (updt != 0) // Only Update Sample on Interpolation boundaries
                    {
                        strI.rdCIF(xi);
                        vd.load(xi);
                    }

                    // ********* INTERPOLATED DOT-PRODUCT ***************
                    float lps = lfps;

                    ak.x = ak.y = 0;
                    for (int i = 0; i < ntap; i++)
                    {
                        CoreCommon.CxFloat.stk();
                        CoreCommon.CxFloat tp = CoreCommon.CxFloat.stk();

                        float kk = rft.getrN(lps, i);

                        vd.get(i, tp);
                        cT = tp;
                        ak.x += kk * cT.x;
                        ak.y += kk * cT.y;
                    }

                    // ******* DDS SIN COS ****************************
                    cT = ak;

                    // The DNCO phase is read before it is advanced, so the first output uses phase
                    // 0 after open.
                    float ph = d2f(this.p);

                    this.p = frac(this.p + dp);
                    sincoscf(ph, kc);
                    mulcc(cT, kc, ci);
                    mulcf(ci, fscl, co);
                    strO.wrCFI(co);
                }

                if (eot != 0)
                {
                    cmon = false;
                    // Rebase imon so counting continues within the newly learned period.
                    imon -= mmon + 1;
                }

                //********* Process pending channel change ***************
                while (strI.rok && ctxf && strI.getC() > 1) // process pending channel changes
                {
                    int ichn = strI.getC(); // Get Channel
                    int idat = strI.rdL(); // Channel data

                    if ((halo.vbpr & 1) != 0)
                        System.out.printf("DUC change chn=%d dat=%d at %d with mmon=%d\n", ichn, idat, 0, mmon);
                    if (ichn == 3 || ichn == 4 || ichn == 10)
                    {
                        // The control data is a frequency in Hz, turned into a step normalized to
                        // the integer output rate. Channels 3 and 4 use it as the DNCO step, and
                        // channel 10 uses it as a new input rate.
                        double dp = divii(idat, ifS);

                        if (ichn == 3)
                        {
                            this.dp = dp;
                            if ((halo.vbpr & 1) != 0)
                                System.out.printf("DUC  Ctx chn=%d IF=%d dp=%x\n", ichn, idat, d2x(dp));
                        }
                        if (ichn == 4)
                        {
                            this.dp = dp;
                            if ((halo.vbpr & 1) != 0)
                                System.out.printf("DUC  Ctx chn=%d RF=%d dp=%x\n", ichn, idat, d2x(dp));
                        }
                        // A repeated sample-rate value is ignored. A new one moves the step up by
                        // one fixed-point unit and restarts period learning, capped by MAXMON.
                        if (ichn == 10 && idat != ldat)
                        {
                            ldat = idat;
                            dps = dptx2d(d2dptx(dp) + 1);
                            cmon = true;
                            this.mmon = MAXMON;
                            this.imon = 0;
                            System.out.printf("DUC  Ctx chn=%d SR=%d dp=%x\n", ichn, idat, d2x(dp));
                        }
                    }
                    if (ichn == 8 && (halo.vbpr & 1) != 0)
                        System.out.printf("DUC  Ctx chn=%d GAIN=%d fscl=%x\n", ichn, idat, f2x(fscl));
                    // The low 16 bits count processed control words and the high 16 bits keep the
                    // last channel above 2. poll reads the result back.
                    upds = setBits(upds, 15, 0, getBits(upds, 15, 0) + 1);
                    if (ichn > 2)
                        upds = setBits(upds, 31, 16, ichn);
                }
            }
            return 0;
        }

        public int close ()
        {
            halo.state = 0;
            return 0;
        }

        /**
         * Poll most up to date member variables
         * @return return code.
         */
        public int poll ()
        {
            getVars("upds");

            if ((halo.vbpr & 2) != 0)
                System.out.printf("DUC upds=%08x\n", upds);
            return 1;
        }
    }
}
