/*
 * Turns a stream of input bits, or an internal counter, into complex baseband samples: each symbol
 * is looked up in a constellation table, pulse-shaped by a polyphase filter, mixed onto a carrier
 * and scaled by gain. Configuration arrives as keyed set calls, and open then sizes the buffers
 * and runs reset to build the scramble sequence, symbol tables, filter ROM and flag word. process
 * drives two phase accumulators, one for symbol timing and one for the carrier, and reads only
 * state prepared by open and reset. Calls go init, set, open, process, close; a set after open may
 * rerun reset.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
 * Holds the sizing constants shared by the four variants; JVM runs the Java CORE below, while CPU,
 * ICE and VHS declare a native alloc.
 */
public class AWG extends CoreFactory {

//	Public Constants
//	Format selparm
    public static final int FLOW = 1;
    public static final int SELFPACE = 1;
    public static final int IFMT = 2;
//	Formating parameters
    public static final int BW = 32;
//	DRAM Definitions
    public static final int OSEQ = 11;
    /**
     * Scramble sequence buffer size (2048); process masks iseq with NSEQ-1, so this must stay a
     * power of two.
     */
    public static final int NSEQ = (1 << OSEQ);
    public static final int OLUT = 10;
    /**
     * Symbol table size (1024); genRotates writes index i*16+k for i up to 15, so 240+nlut-1 must
     * stay below this.
     */
    public static final int NLUT = (1 << OLUT);
    public static final int OFILT = 7;
    /**
     * Filter phases per tap (128); this becomes nrpt, the fractional-phase resolution of the
     * coefficient ROM.
     */
    public static final int NFILT = (1 << OFILT);
    public static final int OTAP = 5;
    /**
     * Maximum taps (32); PTAP (16) is the tap group used for FPGA limits and cper.
     */
    public static final int RTAP = (1 << OTAP);
    public static final int PTAP = (RTAP / 2);
    public static final int HTAP = (RTAP / 4);
    /**
     * FPS cancels between the filter scale rc and fscl, so the overall gain is nrpt*2^(g/6): with
     * g=-6, 128*0.5=64.
     */
    public static final int FPS = 15;
    public static final int LRSPM = 33554467;
    /**
     * Rates above MAXCR are split by setRate into ups=2 half-rate samples; 2*MAXCR is the hard
     * cap.
     */
    public static final int MAXCR = 250000000;
    /**
     * Upper bound 2^24 for the CW sweep length computed in setSpec.
     */
    public static final int OMSEQ = 24;


    /**
     * Pure Java variant; it fixes flow 1 before any init or set.
     */
    public static class JVM extends CORE {

        public JVM() {
            setFlow(FLOW);
        }

    }

    /**
     * The constructor sets the same flow as JVM, but alloc is declared native, so its body comes
     * from a loaded native library.
     */
    public static class CPU extends CoreNative {

        @Override
        public native long alloc();

        public CPU() {
            setFlow(FLOW);
        }

    }

    public static class ICE extends CoreNative {

        @Override
        public native long alloc();

        public ICE() {
            setFlow(FLOW);
        }

    }

    public static class VHS extends CoreNative {

        @Override
        public native long alloc();

        public VHS() {
            setFlow(FLOW);
        }

    }

    /**
     * The modulator state machine; set/get map string keys onto fields, and each setter publishes
     * its changed fields with putVars.
     */
    public static class CORE extends Core implements Modefs {

        /* Public
         */
        public int mod;
        public int map;
        public int scr;
        public int ups;
        public double gain;
        public boolean isFPGA;
        /**
         * olut is bits per symbol from Modems, nlut the number of table entries it filled, and
         * dsss a sequence length that takes effect only above 1.
         */
        public int olut, nlut, dsss;

        /* Private
         */
        double ps, dps, p, dp;
        /**
         * lfps holds the previous fractional symbol phase, so a drop in phase marks a symbol
         * boundary.
         */
        float fscl, lfps;
        /**
         * flgs packs eight booleans that process unpacks once per call; pr indexes one of 16
         * rotated table copies and advances by princ each symbol.
         */
        int bpw, iper, nper, mper, flgs, pr, princ, mlut;
        float xlut[], ylut[];
        /**
         * din is the counter used as data when flag bit 0 or 2 is set; dinc is added to it shifted
         * right by 6, so 64 increments move din by one.
         */
        int din, dinc, ntap, nrpt, ntot;
        boolean zseq;
        CoreComponent.CxTapBuf vd;
        CoreComponent.RomF2Di rft;
        /**
         * seq holds the scramble words, iseq walks 0..mseq, and imon counts 0..mmon for the
         * symbol-phase reset.
         */
        int scrvec, seq[], iseq, mseq, di, db, imon, mmon;
        int cups, cper, ifbd, mfbd;

        /* Public
         */
        public double midx;
        /**
         * fS is the internal sample rate, already divided by ups; get reports fS*ups.
         */
        public double fS;
        public double fSym;
        public double tOff;
        public double fC;
        public double fbwf;
        /**
         * obpw overrides bits per symbol; a negative value falls back to olut.
         */
        public int obpw;
        /**
         * Mod applied by the last reset; -1 until the first one, so the first reset always builds
         * the filter.
         */
        public int lmod;
        public int bups;
        public int fbd;
        public int mtap;
        public boolean mute;


        public void dump(String s) {
            System.out.printf("set=%s fsym=%f dps=%f nper=%d imon=%d mmon=%d cper=%d cups=%d mseq=%d bpw=%d flgs=%d\n",
                    s, fSym, dps, nper, imon, mmon, cper, cups,
                    mseq, bpw, flgs);
        }

        /**
         * Returns the smallest multiplier mn in [2, 2^20) that makes dps*mn an integer within
         * 1e-12, or 0; for dps=0.3 the products 0.6, 0.9... first reach 3 at mn=10.
         */
        public int findMoN(double dps) {
            int mn;
            double ts;
            if (dps < 0.0001) {
                return 0;
            }
            for (mn = 2; mn < (1 << 20); mn++) {
                ts = dps * mn;
                if (fabs(ts - round(ts)) < 1.0e-12) {
                    return mn;
                }
            }
            return 0;
        }

        /**
         * Builds a Kaiser low-pass with cutoff fbwc/nper/nrpt and loads it into rft as ntap taps
         * by nrpt phases; only the even slots of filt are read. For ntap 7, nrc is 7*128=896.
         */
        public void genFilt() {
            int n, i, nrc = nrpt * ntap, irc = nrpt / 2;
            float rc, filt[];
            double fbwf1, fbwc;
            if (ntot <= 0) {
                return;
            }
            rc = d2f(nrpt * FPS / fbwf);
            filt = new float[2 * nrc];
            // Modes 4 and 5 size the bandwidth from the modulation index rather than fbwf.
            fbwc = mod == 4 ? (2.0 * midx) : fbwf;
            fbwc = mod == 5 ? (4.0 * midx) : fbwc;
            fbwf1 = fbwc;
            Filters.genFirKais(1, fbwf1 / nper / nrpt,
                    0.0, 0.05 / nrpt, 90.0, filt, nrc);
            rft.clear();
            for (i = n = 0; n < ntap; n++) {
                for (int m = 0; m < nrpt; m++, i += 2) {
                    rft.set(m, n, filt[i] * rc);
                }
            }
            // For mod 8 a second copy is written at tap offset 8 and shifted half a symbol (64 of
            // 128 phases); process selects it through the mfil flag, and open caps ntap at 7 so
            // the copies do not overlap.
            if (mod == 8) {
                for (i = n = 0; n < ntap; n++) {
                    for (int m = 0; m < nrpt; m++, i += 2) {
                        rft.set((m + irc), (n + 8), filt[i] * rc);
                    }
                }
            }
            // The default divider comes from the sample-to-bandwidth ratio; an explicit fbd wins,
            // e.g. fbd=8 with ups=2 gives mfbd 3, which get L:FBD reports back as (3+1)*2=8.
            mfbd = d2i(fS / (1.5 * fbwf1 * fSym)) - 1;
            mfbd = fbd > 0 ? (fbd / ups - 1) : mfbd;
            putVars("rft,mfbd");
        }

        /**
         * Only mods 9, 10 and 11 get rotated copies; other mods leave princ 0, so pr stays 0 and
         * db always selects the unrotated table.
         */
        public void genRotates() {
            int i, k, nv = 16, be, odd = 0;
            be = mod == 11 ? 1 : 0;
            if (mod == 11) {
                princ = 2;
            } else if (mod == 9) {
                princ = 2;
            } else if (mod == 10) {
                princ = 6;
            } else {
                princ = 0;
                return;
            }
            for (i = 0; i < nv; i++) {
                float cf;
                // Mod 11 uses angle i/8 for copy i; mods 9 and 10 alternate between angle 0 on
                // even copies and princ/16 on odd ones.
                if (be != 0) {
                    cf = (float) i / (nv / 2);
                } else if (odd != 0) {
                    cf = (float) princ / (float) nv;
                } else {
                    cf = 0.0f;
                }
                float idl = coscf(cf);
                float idm = sincf(cf);
                for (k = 0; k < nlut; k++) {
                    float xlkl = xlut[k], ylkl = ylut[k];
                    // Copy i lands at offset i*16 and is rotated from the base entries at offset
                    // 0.
                    xlut[(i << 4) + k] = xlkl * idl - ylkl * idm;
                    ylut[(i << 4) + k] = xlkl * idm + ylkl * idl;
                }
                // rotation is applied on every other symbol
                odd = (odd == 0) ? 1 : 0;
            }
            // From here pr steps by 1 per symbol through the 16 copies; princ held 2 or 6 only to
            // set the angle.
            princ = 1;
        }

        /**
         * Rounds dps to its fixed-point form and rebuilds fSym from it. If rounding changed the
         * rate and the requested dps repeats after mn samples, ps is forced back to 0 once every
         * mn samples so the average rate stays exact.
         */
        public void setDPS() {
            int i;
            double fsv;
            double dps0 = dps;
            i = dsss > 1 ? dsss : nper;
            fsv = fS * dps / i;
            dps = dptx2d(d2dptx(dps));
            fSym = fS * dps / i;
            mmon = 0;
            if (fSym != fsv) {
                mmon = findMoN(dps0);
                if (mmon > 1) {
                    double perr = frac(dps * mmon);
                    if ((perr > 0.5)) {
                        // Adding 4 fixed-point units moves the error below half a cycle before it
                        // is checked again.
                        dps = dptx2d(d2dptx(dps) + 4);
                        perr = frac(dps * mmon);
                        fSym = fS * dps / i;
                    }
                    if ((perr > 0.001) && (fSym != fsv)) {
                        System.out.printf("AWG" + " fS=%18.9f fSym=%18.9f fActual=%18.9f MoN=%d perr=%8.6f\n", fS, fsv, fSym, mmon, perr);
                    }
                    // The reported fSym stays at the request, because the mmon reset corrects the
                    // drift.
                    fSym = fS * dps0 / i;
                } else if ((halo.vbpr & 1) != 0) {
                    System.out.printf("AWG" + " fS=%18.9f fSym=%18.9f fActual=%18.9f\n", fS, fsv, fSym);
                }
            }
            // Stored as mn-1 because process counts imon from 0 through mmon; for dps=0.3 it
            // stores 9, a reset every 10 samples.
            mmon = (mmon == 0) ? 0 : (mmon - 1);
            flgs = setBit(flgs, 4, mmon > 0);
            putVars("dps,mmon,flgs");
        }

        /**
         * The divisor is dsss when spreading, otherwise nper; fS=100e6, fsym=10e6 and nper=1 give
         * dps=0.1, a symbol every 10 samples.
         */
        public void setFsym(double fsym) {
            int i = dsss > 1 ? dsss : nper;
            fSym = fsym;
            dps = i * fSym / fS;
            setDPS();
        }

        /**
         * Above MAXCR the rate runs as two samples per step: 300e6 gives ups=2 and fS=150e6.
         */
        public void setRate(double desiredRate) {
            if (desiredRate > MAXCR * 2) {
                System.out.printf("Desired sample rate = %f limited to max supported rate of %d\n",
                        desiredRate, MAXCR * 2);
                desiredRate = MAXCR * 2;
            }
            ups = desiredRate > MAXCR ? 2 : 1;
            fS = desiredRate / ups;
        }

        /**
         * A negative argument derives the code: 0 when muted, else bups+2 (1, 2 or 3).
         */
        public void setCUPS(int a) {
            cups = a >= 0 ? a : (mute ? 0 : (bups + 2));
            putVars("cups");
        }

        public void setMute(int a) {
            mute = a != 0;
            setCUPS(-1);
        }

        /**
         * dpv is in cycles per full-rate sample. With ups=2 it is split into a quarter-rate band
         * (bups -1, 0 or 1) plus a residual scaled by 2: dpv=0.2 gives bups 1 and
         * dp=(0.2-0.25)*2=-0.1, and fC works back to 0.2*fS*2.
         */
        public void setFcny(double dpv) {
            bups = 0;
            dp = dpv;
            if (ups == 2) {
                if (dpv < -0.125) {
                    bups = -1;
                    dp = (dpv + 0.25) * ups;
                } else if (dpv < 0.125) {
                    bups = 0;
                    dp = (dpv - 0.00) * ups;
                } else {
                    bups = 1;
                    dp = (dpv - 0.25) * ups;
                }
            }
            // Out-of-range requests keep the computed dp but drop the band offset.
            if (dpv < -0.5 || dpv > 0.5) {
                bups = 0;
            }
            // The FPGA path rounds dp to its fixed-point step, so fC reflects the step actually
            // used.
            if (isFPGA) {
                dp = dptx2d(d2dptx(dp));
            }
            cups = mute ? 0 : (bups) + 2;
            fC = (dp / ups + bups * 0.25) * fS * ups;
            putVars("dp,cups");
        }

        public void setFreq(double freq) {
            setFcny(freq / (fS * ups));
        }

        /**
         * Gain follows 6 per doubling of amplitude, with 3 less for mods 4 and up and 3 more for
         * mods above 8; g=-3 at mod 7 gives 2^-1.
         */
        public void setGain(double g) {
            gain = g;
            g -= mod >= 4 ? 3 : 0;
            g -= mod > 8 ? 3 : 0;
            fscl = d2f(pow(2.0, g / 6.0) * fbwf / FPS);
            putVars("fscl");
        }

        /**
         * Acts only for mod 1 with a known fS. A positive midx enables a sweep whose step period
         * is fS*dps/midx/65536 samples, clamped to [1, 2^24] and stored minus 1 as the iseq limit.
         */
        public void setSpec(double midxdef) {
            boolean cw = false;
            int MAXMSEQ = (1 << OMSEQ);
            midx = midxdef;
            if (mod == 1) {
                if (fS > 0) {
                    mseq = 0;
                    if (midx > 0) {
                        cw = true;
                        mseq = d2i(fS * dps / midx / (1L << 16));
                        if (mseq < 1) {
                            System.out.printf("Unable " + "to perform CW sweep parameters min="
                                    + ("%d" + "\n"), mseq);
                            mseq = 1;
                        }
                        if (mseq > MAXMSEQ) {
                            System.out.printf("Unable " + "to perform CW sweep parameters max="
                                    + ("%d" + "\n"), mseq);
                            mseq = MAXMSEQ;
                        }
                    }
                    flgs = setBit(flgs, 5, cw);
                    mseq = mseq > 0 ? (mseq - 1) : mseq;
                    putVars("flgs,mseq");
                    if (!cw) {
                        dinc = 0;
                    }
                    putVars("dinc");
                }
            }
        }

        /**
         * The generator restarts from the same seed each call, so a reset reproduces the sequence;
         * dsss must not exceed NSEQ.
         */
        public void genSeq() {
            int i, rg;
            int lrs = ~123456;
            mseq = 2045;
            if (mod == 1) {
                scr = 0;
                mseq = 1;
                seq[0] = 0;
                setSpec(midx);
            } else if (dsss > 1) {
                mseq = dsss;
                for (i = 0; i < mseq; i++) {
                    seq[i] = lrs & 0x1;
                    lrs = iLRSP(lrs, LRSPM);
                }
            } else {
                // Scramble 1 advances the generator 8 steps per word and keeps 10 bits; other
                // settings fill zeros, which leave di unchanged under the XOR.
                for (i = 0; i < mseq; i++) {
                    if (scr == 1) {
                        for (rg = 0; rg < 8; rg++) {
                            lrs = iLRSP(lrs, LRSPM);
                        }
                    } else {
                        lrs = 0;
                    }
                    seq[i] = lrs & 0x000003ff;
                }
            }
            // mseq becomes the last valid index, matching the iseq < mseq wrap in process.
            mseq--;
        }

        /**
         * Modes 4 and 5 give each symbol nper steps and a 2*nper cycle: midx=1 at mod 5 gives nper
         * 4, and iper runs 0..7 with a new symbol at 0 and 4.
         */
        public void genMod() {
            switch (mod) {
                case 4:
                    nper = (int) (midx * 2);
                    mper = (2 * nper - 1);
                    break;
                case 5:
                    nper = (int) (midx * 4);
                    mper = (2 * nper - 1);
                    break;
                default:
                    nper = 1;
                    mper = 0;
                    break;
            }
            olut = Modems.getBitsPerSym(mod);
            nlut = Modems.getSymbolMap(mod, map, 1.0, midx, nper, xlut, ylut);
            mlut = nlut - 1;
            // Mod 0 reads 32 raw bits, which sets flag bit 1 so the raw value bypasses the table.
            bpw = mod == 0 ? 32 : (obpw >= 0 ? obpw : olut);
            dinc = 0;
        }

        /**
         * Gain first, because fscl depends on fbwf.
         */
        public void setFBWF(double fbwf1) {
            fbwf = fbwf1;
            setGain(gain);
            genFilt();
        }

        /**
         * Order matters: the tables and nper must exist before setFsym recomputes dps, and
         * genRotates must copy the fresh table.
         */
        public void reset() {
            genMod();
            genSeq();
            flgs = 0;
            // Bit 0 runs without input, 1 bypasses the table, 2 uses the counter, 3 selects the
            // offset filter, 4 enables the mmon reset, 5 the sweep, 6 the iper rotation, and 7
            // spreading.
            flgs = setBit(flgs, 0, bpw == 0);
            flgs = setBit(flgs, 1, bpw == 32);
            flgs = setBit(flgs, 2, mod == 1);
            flgs = setBit(flgs, 3, mod == 8);
            flgs = setBit(flgs, 4, mmon > 0);
            flgs = setBit(flgs, 5, (mod == 1) && (midx > 0));
            flgs = setBit(flgs, 6, (mper > 0));
            flgs = setBit(flgs, 7, dsss > 1);
            setFsym(fSym);
            if (mod <= 5 || lmod <= 5) {
                genFilt();
            }
            setGain(gain);
            genRotates();
            // Recording mod stops set from calling reset again for the same mod.
            lmod = mod;
            pr = 0;
            putVars("seq,mseq,nper,mper,dinc");
            putVars("xlut,ylut,mlut,bpw,ntot");
            putVars("flgs,princ,pr");
        }

        /**
         * Defaults only; fS=-1 marks the rate as unset, and state -1 keeps set from calling reset
         * before open.
         */
        @Override
        public int init() {
            mod = 0;
            lmod = -1;
            midx = 1.0;
            fbwf = 1.0;
            fS = -1.0;
            dp = 0;
            dps = 0.25;
            tOff = 0;
            gain = -3.0;
            ntap = -1;
            obpw = -1;
            iseq = 0;
            scr = -1;
            map = -1;
            nper = 1;
            mper = 0;
            ups = 1;
            bups = 0;
            fbd = -1;
            dsss = 1;
            mfbd = 0;
            flgs = 0;
            isFPGA = halo.impl >= 5;
            halo.state = -1;
            return 0;
        }

        /**
         * midx and fSym are recorded first so that a change can force a rebuild for modes 4 and 5.
         */
        @Override
        public int set(String key, CoreComponent.Value v) {
            double midxv = midx;
            double fsymv = fSym;
            if (isMatch(key, "S:SHAPE")) {
                mod = v.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,128APSK,256APSK,16CQAM,64CQAM,128CQAM,256CQAM,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
            } else if (isMatch(key, "D:MIDX")) {
                setSpec(v.toD());
            } else if (isMatch(key, "D:SPEC")) {
                setSpec(v.toD());
            } else if (isMatch(key, "S:MOD")) {
                mod = v.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,128APSK,256APSK,16CQAM,64CQAM,128CQAM,256CQAM,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
            } else if (isMatch(key, "L:MOD")) {
                mod = v.toL();
            } else if (isMatch(key, "S:MAP")) {
                map = v.toItem("LINEAR,BRGC,BRGCIB,BRGCIX,BRGCIY,BRGCIXY,BRGCNT,BRGCBE");
            } else if (isMatch(key, "S:SCR")) {
                scr = v.toItem("NONE,LRS,V35,IES");
            } else if (isMatch(key, "D:FS")) {
                setRate(v.toD());
            } else if (isMatch(key, "D:FREQ")) {
                setFreq(v.toD());
            } else if (isMatch(key, "D:COFF")) {
                setFreq(v.toD());
            } else if (isMatch(key, "D:FCNY")) {
                setFcny(v.toD());
            } else if (isMatch(key, "D:FSYM")) {
                setFsym(v.toD());
            } else if (isMatch(key, "D:BAUD")) {
                setFsym(v.toD());
            } else if (isMatch(key, "D:FBWF")) {
                setFBWF(v.toD());
            } else if (isMatch(key, "D:TOFF")) {
                tOff = v.toD();
            } else if (isMatch(key, "L:NTAP")) {
                ntap = v.toL();
            } else if (isMatch(key, "L:BPW")) {
                obpw = v.toL();
            } else if (isMatch(key, "L:FBD")) {
                fbd = v.toL();
            } else if (isMatch(key, "L:DSSL")) {
                dsss = v.toL();
            } else if (isMatch(key, "D:GAIN")) {
                setGain(v.toD());
            } else if (isMatch(key, "L:GAIN")) {
                setGain(v.toD());
            } else if (isMatch(key, "L:CUPS")) {
                setCUPS(v.toL());
            } else if (isMatch(key, "L:MUTE")) {
                setMute(v.toL());
            } else if (isMatch(key, "L:RESET")) {
                // lmod 0 forces a reset on the next check unless mod is also 0.
                lmod = 0;
            } else {
                return super.set(key, v);
            }
            // Only after open does a change rerun reset: a new mod, or a new midx or fSym in modes
            // 4 and 5, where nper and the filter depend on them.
            if (halo.state > 0) {
                if ((mod >= 4 && mod <= 5)
                        && ((midx != midxv) || (fSym != fsymv))) {
                    lmod = 0;
                }
                if ((lmod >= 0) && (mod != lmod)) {
                    reset();
                }
            }
            return 0;
        }

        /**
         * Rates are reported at the full output rate: D:FS gives fS*ups and D:XDO its reciprocal.
         */
        @Override
        public int get(String key, CoreComponent.Value v) {
            if (isMatch(key, "D:FS")) {
                v.fromD(fS * ups);
            } else if (isMatch(key, "D:XDO")) {
                v.fromD(1.0 / (fS * ups));
            } else if (isMatch(key, "D:FSYM")) {
                v.fromD(fSym);
            } else if (isMatch(key, "D:FREQ")) {
                v.fromD(fC);
            } else if (isMatch(key, "L:CUPS")) {
                v.fromL(cups);
            } else if (isMatch(key, "L:MOD")) {
                v.fromL(mod);
            } else if (isMatch(key, "L:FBD")) {
                v.fromL((mfbd + 1) * ups);
            } else if (isMatch(key, "S:MODLIST")) {
                v.fromS("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,128APSK,256APSK,16CQAM,64CQAM,128CQAM,256CQAM,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
            } else if (isMatch(key, "S:MAPLIST")) {
                v.fromS("LINEAR,BRGC,BRGCIB,BRGCIX,BRGCIY,BRGCIXY,BRGCNT,BRGCBE");
            } else if (isMatch(key, "S:SCRLIST")) {
                v.fromS("NONE,LRS,V35,IES");
            } else {
                return super.get(key, v);
            }
            return 0;
        }

        /**
         * Fixes defaults, sizes the buffers and clamps ntap before reset, since genFilt and the
         * tap buffer depend on ntap.
         */
        @Override
        public int open() {
            halo.state = 0;
            scr = scr < 0 ? 0 : scr;
            map = map < 0 ? 2 : map;
            seq = new int[NSEQ];
            xlut = new float[NLUT];
            ylut = new float[NLUT];
            mtap = isFPGA ? PTAP : RTAP;
            // With no explicit count, mod 0 takes mtap, modes 4 and 5 take 21, and other mods take
            // 7.
            ntap = ntap <= 0 ? (mod <= 0 ? (mtap)
                    : ((mod == 4 || mod == 5) ? 21 : 7)) : ntap;
            if (ntap >= 8 && mod == 8) {
                System.out.printf(
                        "Warn ntap=%d limited to ntap=%d for OQPSK\n",
                        ntap, 7);
                ntap = 7;
            }
            if (ntap > RTAP) {
                System.out.printf(
                        "Warn ntap=%d limited to ntap=%d for this compile\n",
                        ntap, RTAP);
                ntap = RTAP;
            }
            // Tap groups rounded up: 21 taps give (21+15)/16 = 2.
            cper = (ntap + PTAP - 1) / PTAP;
            // The FPGA tap limit grows with headroom below MAXCR: fS=125e6 gives msps 2 and 32
            // taps. An unset fS makes the ratio negative, so msps becomes 1.
            int msps = imax(1, d2i((double) MAXCR / fS));
            mtap = isFPGA ? (PTAP * msps) : RTAP;
            if (ntap > mtap) {
                System.out.printf("Number taps=%d" + " at fS=%f too large max=%d for FPGA load PTAP=%d RTAP=%d\n",
                        ntap, fS, mtap, PTAP, RTAP);
                ntap = mtap;
                cper = (ntap / PTAP);
            }
            nrpt = NFILT;
            ntot = ntap;
            vd = new CoreComponent.CxTapBuf(OTAP, 1, PTAP, 0);
            vd.setLength(ntap);
            rft = new CoreComponent.RomF2Di(OFILT, OTAP, PTAP);
            reset();
            setCUPS(-1);
            pr = 0;
            ps = p = 0.0;
            di = 0;
            // With lfps at 1, the first sample counts as a symbol boundary, so a symbol is loaded
            // before any output.
            lfps = 1;
            iper = 0;
            ifbd = 0;
            imon = 1;
            scrvec = 0;
            // True, so the first spreading run reads an input word.
            zseq = true;
            if ((halo.vbpr & 1) != 0) {
                System.out.printf("AWG"
                        + " mod=%d fSym=%f fS=%f fbwf=%f mmon=%d ntap=%d bpw=%d fbd=%d cper=%d\n",
                        mod, fSym, fS, fbwf, mmon, ntap, bpw, (mfbd + 1) * ups, cper);
            }
            halo.state = 1;
            return 0;
        }

        /**
         * Runs while output has room and either input is ready or the counter supplies data. Each
         * pass produces one sample, and a new symbol is loaded only when the fractional phase
         * wraps.
         */
        @Override
        public int process(final CoreComponent.Stream in, final CoreComponent.Stream out) {
            int i, piper;
            CoreCommon.CxFloat lt = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat s = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat sc = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat v = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat dt = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat td = CoreCommon.CxFloat.stk();
            boolean frf, rst, symok, mfil, monc, gvec, cwmd, imod, intf;
            frf = getBit(flgs, 0);
            rst = getBit(flgs, 1);
            symok = getBit(flgs, 2);
            mfil = getBit(flgs, 3);
            monc = getBit(flgs, 4);
            cwmd = getBit(flgs, 5);
            imod = getBit(flgs, 6);
            intf = getBit(flgs, 7);
            out.setC(cups);
            while ((frf || in.rok) && out.wok) {
                float fps = fracf(d2f(ps));
                // Phase is sampled before the advance: with dps=0.25, fps runs 0, .25, .5, .75, 0,
                // so a symbol starts every fourth sample.
                ps = monc && imon == 0 ? 0.0 : frac(ps + dps);
                imon = imon < mmon ? imon + 1 : 0;
                boolean sym = fps < lfps;
                lfps = fps;
                if (sym) {
                    gvec = iper == 0 || iper == nper;
                    piper = iper;
                    iper = iper < mper ? iper + 1 : 0;
                    // In modes 4 and 5 new data enters only at the start of each half cycle; with
                    // spreading, every symbol takes a new chip.
                    if (gvec || intf) {
                        scrvec = seq[iseq & (NSEQ - 1)];
                        iseq = iseq < mseq ? iseq + 1 : 0;
                        // With spreading, input is read only when a sequence pass completes, so
                        // one data word spans dsss chips.
                        if (frf | symok) {
                            di = din & (NLUT - 1);
                        } else if (!intf | zseq) {
                            di = in.rdBits(bpw);
                        }
                        zseq = iseq == 0;
                        din += dinc >> 6;
                        // In the sweep, each full pass of the sequence raises the counter step.
                        if (cwmd && zseq) {
                            dinc++;
                        }
                    }
                    // The XOR with the scramble word picks the point, and the upper bits pick the
                    // rotated copy: the iper phase in modes 4 and 5, otherwise pr.
                    db = ((scrvec ^ di) & mlut) | ((imod ? piper : pr) << 4);
                    pr += princ;
                    pr &= 15;
                    lt.x = xlut[db];
                    lt.y = ylut[db];
                    s.x = CI2Fx(di);
                    s.y = CI2Fy(di);
                    vd.load(rst ? s : lt);
                }
                v.x = v.y = 0.0f;
                // Polyphase FIR: each tap's coefficient comes from the fractional phase fps, and
                // the real and imaginary parts are multiplied separately.
                for (i = 0; i < ntot; i++) {
                    CoreCommon.CxFloat coef = CoreCommon.CxFloat.stk();
                    CoreCommon.CxFloat tap = CoreCommon.CxFloat.stk();
                    rft.getrNc(fps, i, mfil, coef);
                    vd.get(i, tap);
                    v.x += coef.x * tap.x;
                    v.y += coef.y * tap.y;
                }
                // The carrier uses the unwrapped sum, and the stored phase wraps to keep it
                // bounded.
                float ph = d2f(p + dp);
                p = frac(p + dp);
                sincoscf(ph, sc);
                boolean fbd = ifbd == mfbd;
                ifbd = ifbd == mfbd ? 0 : ifbd + 1;
                mulcc(v, sc, dt);
                mulcf(dt, fscl, td);
                out.wrCFI(td);
            }
            return 0;
        }

        /**
         * State 0 stops later set calls from triggering reset until the next open.
         */
        @Override
        public int close() {
            halo.state = 0;
            return 0;
        }

    }

}
