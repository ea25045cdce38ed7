/*
 * Turns a stream of 32-bit input words carrying ICE, VRT-style data and context, or headerless
 * packets into a continuous output word stream. It keeps a picosecond output clock in step with
 * packet timestamps. CORE does the work: set and open configure rates, flags and the clock. Each
 * process call then runs one step of a state machine that writes pad words, passes payload
 * through, or parses the next header, sharing clock, length, state and counter fields across
 * calls. JVM selects the Java CORE; CPU, ICE and VHS declare a native alloc with the same flow.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class UDAT extends CoreFactory {
/**
 * Each PT_ value is its position in this list minus one, so Auto maps to -1.
 */
public static final String pktList = "Auto,None,Noop,ICE,SDDS,VRT,VRTL,VRTW,VRTX,VRTD";
public static final int PT_AUTO = -1;
public static final int PT_NONE = 0;
public static final int PT_NOOP = 1;
public static final int PT_ICE = 2;
public static final int PT_SDDS = 3;
public static final int PT_VRT = 4;
public static final int PT_VRTL = 5;
public static final int PT_VRTW = 6;
public static final int PT_VRTX = 7;
public static final int PT_VRTD = 8;
/**
 * The PF_ numbers are bit positions in flags, in the same order as the names in this list.
 */
public static final String flgList = "Fill,Time,OUID,DBG,FB3,AnySID,Bypass,CTXF,xSR,xIF,xRF,xGAIN";
public static final int PF_FILL = 0;
public static final int PF_TIME = 1;
public static final int PF_OUID = 2;
public static final int PF_DBG = 3;
public static final int PF_FB3 = 4;
public static final int PF_ANYSID = 5;
public static final int PF_BYPASS = 6;
public static final int PF_CTXF = 7;
public static final int PF_XSR = 8;
public static final int PF_XIF = 9;
public static final int PF_XRF = 10;
public static final int PF_XGAIN = 11;

public static class JVM extends CORE {
    {setFlow(FLOW);}
};

public static class CPU extends CoreNative {
    {setFlow(CORE.FLOW);}
    native public long alloc();
};
public static class ICE extends CoreNative {
    {setFlow(CORE.FLOW);}
    native public long alloc();
};
public static class VHS extends CoreNative{
    {setFlow(CORE.FLOW);}
    native public long alloc();
};

public static class CORE extends Core {
public static final int FLOW = 3;
public static final int SELFPACE = 1;
public static final int IKR = 8;
public static final int OKR = 4;
public static final int OFMT = 5;
public static final int BW = 32;
/**
 * Default class id, applied when ouid is not positive at open; DIFI replaces ouid for the VRTD
 * type and is the class id accepted for header form 24.
 */
public static final  int OUID = 1068407;
public static final  int DIFI = 6971934;

/**
 * A ctime above 60 is taken as an absolute time in seconds, otherwise as an offset added to the
 * time given to setTime.
 */
public double ctime;
public double srate;
public int bits;
public int ptype;
public int bpa;
public int cflags;
/**
 * pkty is the type process decodes; ptype becomes pkty only in startup, or in open for NOOP, so
 * until then pkty stays NONE and process consumes nothing.
 */
int pkty;
int flags;
int sid;
int pinc;

/**
 * Output clock as whole seconds and picoseconds (cwsec, cpsec), next packet timestamp (nwsec,
 * npsec), and mpsec, the picoseconds per second used for wrapping.
 */
int cwsec;
int nwsec;
long cpsec;
long npsec;
long mpsec;
/**
 * Packed counters: bits 3..0 packets, 7..4 sequence gaps, 11..8 discards while ahead, 15..12 pad
 * bursts, 19..16 remaining length capped at 15, 23..20 context packets, 30..24 unknown headers,
 * bit 31 read-ready.
 */
int counts;

int nseq;
int swaps;
/**
 * length counts payload words still to handle from the current packet.
 */
int length;
int ifix;
int mfix;
int nfix;
int pad;

/**
 * pstate: 1 after padding, 2 passing payload, 3 headerless framing, 4 header parsed, 5 context
 * packet, 9 still discarding a packet.
 */
int pstate;
int npinc;
int ouid;
int pass;
int vctx;
int dbps;
int maxfer;

/**
 * Splits the time into whole seconds and picoseconds, e.g. sec=100.25 with ctime=0 gives
 * cwsec=100, cpsec=250000000000, and clears the next-packet time so none is pending.
 */
public void setTime(double sec)
// Offset by current time
{double now = (ctime > 60) ? ctime : (sec + ctime);
 cwsec = d2i(floor(now));
 cpsec = d2l(frac(now) * 1e12);
 nwsec = 0;
 npsec = 0;
 putVars("cwsec,cpsec,nwsec,npsec");
}

public void startup(double sec)
// Offset by current time
{setTime(sec);
 poll();
 pkty = ptype;
 putVars("pkty");
}

/**
 * Finds integer picoseconds per 32-bit word plus a fixup adding nfix picoseconds every mfix+1
 * words. For fs=3e6, bpa=4: tpa=333333.33, npinc=333333; the loop stops at mfix=3 (tpi=1.0,
 * nfix=1), and after the decrement mfix=2, giving one extra picosecond every third word.
 */
public void setPhaseInc(double fs) {
double tpa    = 1e12/fs/bpa*4;
nfix = mfix = 0;
// The small offset keeps a value a hair under an integer from losing a whole picosecond.
npinc = d2i(floor(tpa+1.0e-3));
if(Math.abs(tpa-npinc) > 1.0e-3) {
    for(mfix=1;mfix<=16;mfix++) {
        double tpi  = mfix*(tpa-npinc);
        nfix   = d2i(round(tpi));
        if(fabs(tpi-nfix) < 1.0e-3) break;
        }
    // The loop stops one past the useful multiplier, because ifix counts 0..mfix; with no break
    // the result is 16, the unreachable case below.
    mfix--;
    }

if(mfix == 16) {
    System.out.printf("Fixup for UDAT fractional pinc=%f at fs=%f not achievable\n",
      tpa, fs);
    nfix = mfix = 0;
    }
else if(mfix > 0) {
    System.out.printf("Fixup for UDAT fractional pinc=%f nfix=%d mfix=%d\n",
            tpa, nfix, mfix);
    }
}

public boolean isAsync() {
    return((ptype != PT_NOOP) && getBit(flags,PF_TIME));
    }

public double getRate() {
    return(srate);
    }

public boolean getCTXF() {
    return(getBit(flags, PF_CTXF));
    }

/**
 * Rebuilds flags from cflags each time, so derived bits clear when their cause goes away. FB3
 * follows three-byte samples, ANYSID a stream id of 0xffff, and vctx bits 24..27 add the SR, IF,
 * RF and gain context fields.
 */
private void setFlags() {
flags = cflags;
flags = setBit(flags, PF_FB3,    (bpa == 3));
flags = setBit(flags, PF_ANYSID, (sid == 0xffff));

flags = setBit(flags, PF_XSR,   getBit(flags, PF_XSR)   || getBit(vctx, 24));
flags = setBit(flags, PF_XIF,   getBit(flags, PF_XIF)   || getBit(vctx, 25));
flags = setBit(flags, PF_XRF,   getBit(flags, PF_XRF)   || getBit(vctx, 26));
flags = setBit(flags, PF_XGAIN, getBit(flags, PF_XGAIN) || getBit(vctx, 27));

/* Enable CTXF if any context field is selected */
flags = setBit(flags, PF_CTXF, getBit(flags, PF_CTXF)   || getBit(flags, PF_XSR)   ||
     getBit(flags, PF_XIF)    || getBit(flags, PF_XRF)   ||
     getBit(flags, PF_XGAIN));

flags = setBit(flags, PF_OUID, getBit(flags, PF_OUID) && (ouid >= 0));
putVars("flags");
}

/**
 * sid=-1 becomes 0xffff in open, which sets ANYSID; bits=-16 gives four bytes per sample.
 */
public int init()
{
  pkty = PT_NONE;
  ptype = PT_NOOP;
  sid = -1;
  ctime = 0;
  srate = -1;
  bits = -16;
  pad = 0;
  ouid = 0;
  maxfer = 256;
  halo.state = -1;
  return(0);
}
/**
 * VCTX and FLAGS rebuild flags at once; L:PKTY changes ptype, not the decoded pkty.
 */
public int set(String name, CoreComponent.Value val)
{
if(isMatch(name, "S:PT"))              ptype = val.toItem(pktList);
else if(isMatch(name, "L:PKTY"))       ptype = val.toL();
else if(isMatch(name, "L:SID"))        sid = val.toL();
else if(isMatch(name, "L:OUID"))       ouid = val.toL();
else if(isMatch(name, "L:BITS"))       bits = val.toL();
else if(isMatch(name, "L:PAD"))        pad = val.toL();
else if(isMatch(name, "D:CTIME"))      ctime = val.toD();
else if(isMatch(name, "D:SRATE"))      srate = val.toD();
else if(isMatch(name, "L:MAXFER"))     maxfer = val.toL();
else if(isMatch(name, "L:VCTX"))       {vctx = val.toL(); setFlags();}
else if(isMatch(name, "L:FLAGS"))      {cflags = val.toL(); setFlags();}
else if(isMatch(name, "S:FLAGS"))      {cflags = val.toMask(flgList); setFlags();}
else if(isMatch(name, "D:STARTUP"))    {startup(val.toD());}
else return(super.set(name, val));
return(0);
}

/**
 * L:PKTY reports the requested ptype and D:STARTUP the ctime setting.
 */
public int get(String name, CoreComponent.Value val)
{
if(isMatch(name, "L:PKTY"))            val.fromL(ptype);
else if(isMatch(name, "L:SID"))        val.fromL(sid);
else if(isMatch(name, "L:VCTX"))       val.fromL(vctx);
else if(isMatch(name, "L:FLAGS"))      val.fromL(flags);
else if(isMatch(name, "D:STARTUP"))    val.fromD(ctime);
else return(super.get(name, val));
return(0);
}

/**
 * sid must be masked and bpa computed before setPhaseInc and setFlags use them. Negative bits
 * counts two values per sample: -16 gives bpa=4, while 8 gives 1.
 */
public int open() {
halo.state = 0;
sid &= 0xffff;
bpa = (bits < 0) ? 2 * -bits / 8  : bits / 8;
dbps = iabs(bits) - 1;

nseq = 0;
counts = 0;
length = 0;
swaps  = 0;
nwsec  = 0;
npsec  = 0;
mpsec = d2l(1e12);

pstate = 0;

if(ptype == PT_VRTD)   ouid = DIFI;
if(ptype == PT_NOOP)   {bpa = 4; pkty = ptype;}
else {
    if(srate < 1e6) System.out.printf("Sample Rate=%f too low for UDAT counters\n",srate);
    }

setTime(cpuTime());
setPhaseInc(srate);
pinc = npinc;
setFlags();
// ouid gets its default after setFlags, so an ouid of 0 still keeps OUID matching on.
if(ouid <= 0) ouid = OUID;
// prep makes the first process call only set the read size of maxfer words, in bytes.
halo.prep  = true;
if((halo.vbpr & 1) != 0) {
    System.out.printf("UDAT pkty=%d:%d srate=%f bits=%d flags=%04x\n",
        ptype, pkty, srate, bits, flags);
    }
halo.state = 1;
return(0);
}

public int process(CoreComponent.Buffer ibuf, CoreComponent.Stream o) {
if(halo.prep) {
    halo.prep = false;
    ibuf.rokLen(maxfer << 2);
    return(0);
    }
boolean fill   = getBit(flags, PF_FILL);
boolean time   = getBit(flags, PF_TIME);
boolean ouidf  = getBit(flags, PF_OUID);
boolean dbg    = getBit(flags, PF_DBG);
boolean fb3    = getBit(flags, PF_FB3);
boolean anysid = getBit(flags, PF_ANYSID);
boolean bypas  = getBit(flags, PF_BYPASS);
boolean ctxf   = getBit(flags, PF_CTXF);
boolean xsr    = getBit(flags, PF_XSR);
boolean xif    = getBit(flags, PF_XIF);
boolean xrf    = getBit(flags, PF_XRF);
boolean xgain  = getBit(flags, PF_XGAIN);

boolean none   = pkty == PT_NONE;
boolean noop   = pkty == PT_NOOP;
boolean ice    = (pkty == PT_AUTO) || (pkty == PT_ICE);
boolean sdds   = pkty == PT_SDDS;
boolean vrt    = (pkty == PT_AUTO) || (pkty >= PT_VRT);

boolean rok    = ibuf.rok;
int pinc       = this.pinc;
boolean lena   = length > 0;
boolean full   = length >= maxfer;
// Payload words allowed this call: none without ready input, else the rest of the packet up to
// maxfer.
int fer_counts = (!rok) ? 0 : (!full) ? length : maxfer;
boolean wN     = nwsec > 0;
int dwsec      = cwsec - nwsec;
long dpsec     = cpsec - npsec;
boolean ahead  = dwsec > 0;
boolean behind = dwsec < 0;
boolean wEQ    = !ahead && !behind;
// big: the clock is more than four words past the packet time; little: more than one word before
// it; realh and reall carry these across whole seconds.
boolean big    = dpsec > (pinc << 2);
boolean little = dpsec < -pinc;
boolean newpkt = wEQ && !big && !little;
boolean realh  = ahead  || (wEQ && big);
boolean reall  = behind || (wEQ && little);


// cdrop: the clock is behind a pending timestamp, so pad words advance it; cpad: after a header
// the clock is already past the packet time, so its payload is discarded below.
boolean cfill  = fill && !rok;
boolean cdrop  = time &&  wN && reall;
boolean cpad   = pstate == 4 && time && realh;
boolean good9  = pstate == 9;


// count is the padding span in picoseconds: normally 256 words, cut at the second boundary or the
// next packet time. With pinc=1000000 and cpsec=999900000000, pe passes mpsec and count=100000000,
// i.e. 100 words.
long pe        = cpsec + (pinc << 8);
boolean end    =  pe > npsec;
boolean mend   = pe > mpsec;
int got        = 0;
boolean Nnew   = wN && wEQ && end && !cfill;
int count      = mend ? l2i(mpsec - cpsec) :
                 Nnew ? l2i(npsec - cpsec) : (pinc << 8);
long pthresh   = pinc << 3;

boolean start  = (cdrop || cfill || cpad || good9) && !(noop || none);


int sid        = this.sid;
int pad        = this.pad;
int bpause     = 0;
int fixfrac    = 0;

if((halo.vbpr & 2) != 0) {
    System.out.printf("Top  Cur w=%08x p=%012x  Nxt w=%08x p=%012x  Counts=%x Pad=%x Fill=%x Drop=%x rOk=%x wOk=%x cnt=%d\n",
                   cwsec, cpsec, nwsec, npsec, counts, (cdrop) ? 1 : 0, (cfill) ? 1 : 0, (cpad) ? 1 : 0,
                   (ibuf.rok) ? 1: 0, (o.wok) ? 1 : 0, got);
    }

if(start) {
        pstate = 1;
        got = count;
        // Pads until count is spent or output blocks; with FB3 it keeps writing, even when
        // blocked, until bpause returns to 0, so words go out in threes. The second argument
        // becomes 1 once under eight words remain.
        for(;(o.wok && got > 0) || bpause != 0;got -= pinc) {
            cpsec += pinc;
            bpause = (!fb3) ? 0 : (bpause == 2) ? 0 : bpause + 1;
            // fixfrac gathers nfix per mfix+1 words and is added to cpsec at the end of the call.
            fixfrac = (ifix == mfix) ? fixfrac + nfix : fixfrac;
            ifix = (ifix == mfix) ? 0 : ifix + 1;
            o.wrLCS(pad, (got < pthresh) ? 1 : 0, 0);
            }
        got = 0;
        counts = setBits(counts, 15, 12, getBits(counts, 15, 12) + 1);
        }

else if(lena) {
        pstate = 2;
        for(got = 0; o.wok && got < fer_counts; got++, cpsec += pinc) {
        fixfrac  = (ifix == mfix) ?  fixfrac + nfix : fixfrac;
        ifix = (ifix == mfix) ?  0 : ifix + 1;
        // swaps carries the width-based choice from the last data header; the second argument is 1
        // for the packet's last eight words.
        o.wrLCS(ibuf.getL(got << 2), (length < (long)8) ? 1 : 0, swaps);
        length--;
        }
    ibuf.rnxt(got << 2);
    }

else if(rok && noop)  {pstate = 3; length = maxfer;}
else if(rok && !none) {
    pstate = 4;
    int dlen    = 0;
    int hdr0    = ibuf.getL(0);
    int hdr1    = ibuf.getL(4);
    int hdr2    = ibuf.getL(8);

    // A class id must match ouid only when OUID is set and hdr0 bit 3 says one is present.
    boolean anyo = (ouidf && getBit(hdr0, 3)) ? false : true;
    boolean hcid= getBit(hdr0, 3);
    // Bits 6..5 above 1, or bit 4 set, mark the extended header: the stream id sits in the upper
    // half of hdr1 rather than in hdr2.
    boolean xhdr= (getBits(hdr0, 6, 5) > 1) ? true : getBit(hdr0, 4);

    boolean ids = bswap2(xhdr ? getBits(hdr1, 31, 16) : getBits(hdr2, 15,  0))  == sid;
    // The low byte of hdr0 selects the form: 28 and 8 are data forms checked in hdr2 or hdr1, 24
    // is checked against DIFI, 73 is context.
    boolean t28 = (getBits(hdr0,  7,  0) == 28) && ((bswap4(hdr2) == ouid) || anyo);
    boolean t8  = (getBits(hdr0,  7,  0) ==  8) && ((bswap4(hdr1) == ouid) || anyo);
    boolean t24 = (getBits(hdr0,  7,  0) == 24) && ((bswap4(hdr2) == DIFI) || anyo);
    boolean t73 = (getBits(hdr0,  7,  0) == 73) && ((bswap4(hdr2) == ouid) || anyo);
    boolean iice = ice && (hdr0 == 0x676665);
    boolean vrtd= vrt && (t28 | t8 | t24) && (ids || anysid);
    boolean ctxd= vrt && t73 && (ids || anysid);
    int c       = 0;
    int cseq = 0;
    int boff   = 0;

// The header is 64 bytes; payload bytes are ci times co, e.g. ci=1024, co=4 gives 4096 bytes (1024
// words); co of 0 or 1 gives ci.
if(iice) {
    boff   = 64;
    cseq   = getBits(hdr1,   7,   0);
    int ci = getBits(hdr2,  13,   0);
    dlen   = getBits(hdr2,  13,   0);
    sid    = getBits(ibuf.getL(12), 31, 16);
    int co = getBits(ibuf.getL(16), 27, 24);
    for(c = 1; c < co; dlen += ci, c++);
    }

else if(vrtd) {
    // Header is 20 bytes, 24 with a class id, 28 extended; offt removes four trailing bytes. A
    // size of 256 words with all three gives 1024-28-4=992 bytes, 248 words.
    int offt   = getBit(hdr0, 2) ? 4 : 0;
    boff   = hcid ? (xhdr ? 28 : 24) : 20;
    cseq   = getBits(hdr0, 11, 8);
    // Sequence numbers are four bits, so nseq is wrapped before comparing.
    nseq   &= 0xf;
    dlen   = (bswap2(getBits(hdr0, 31, 16)) << 2) - boff - offt;
    int hd3    = ibuf.getL(12);
    boolean spin = t28 ? getBit(hd3, 22) : t8 ? getBit(hdr2, 22) : true;
    int dbits    = t28 ? getBits(hd3, 27, 24) : t8 ? getBits(hdr2, 27, 24) : dbps;
    // The timestamp sits in the last three header words: seconds, then upper 8 and lower 32
    // picosecond bits.
    if(time || dbg) {
        nwsec = bswap4(ibuf.getL(boff - 12));
        int p0 = ibuf.getL(boff -  8);
        npsec = setBits(npsec, 39, 32, bswap4(p0));
        npsec = setBits(npsec, 31,  0, bswap4(ibuf.getL(boff - 4)));
        }
    swaps = setBit(swaps, 0, (dbits == 15) & spin);
    swaps = setBit(swaps, 1, (dbits >  15) & spin);
    swaps = setBit(swaps, 2, (dbits == 11) & spin);
    if((halo.vbpr & 2) != 0) System.out.printf("New Cur w=%08x p=%012x  Nxt w=%08x p=%012x\n",
            cwsec, cpsec, nwsec, npsec);
    }
else if(ctxd) {
    // Context packets are skipped whole, boff being the top byte of hdr0 times four; with ctxf the
    // indicator word goes out with marker 2 before and after the chosen fields.
    pstate     = 5;
    boff    = getBits(hdr0, 31, 24) << 2;
    int coff   = 20 + (hcid ? 8 : 0);
    if(ctxf) {
        int bx = brev4(bswap4(ibuf.getL(coff)));
        if((halo.vbpr & 1) != 0) System.out.printf("UDAT Ctx bx=%08x coff=%d len=%d\n", bx, coff, boff);
        o.wrLCS(bx, 2, 0);
        // coff steps past every present field whether sent or not; IF, RF and SR are 64-bit values
        // shifted right 20, gain is shifted right 7.
        coff += 4 + (getBits(bx, 2, 2) << 3) + (getBits(bx, 1, 1) << 2);
        if(getBit(bx, 3) && xif) {
            int b0 = ibuf.getL(coff + 0);
            int b1 = ibuf.getL(coff + 4);
            int bc = l2i(ii2l(bswap4(b0), bswap4(b1)) >> 20);
            if((halo.vbpr & 1) != 0) System.out.printf("UDAT Ctx IF bc=%d\n", bc);
            o.wrLCS(bc, 3, 0);
            }
        coff += 8 * getBits(bx, 3, 3);
        if(getBit(bx, 4) && xrf) {
            int b0 = ibuf.getL(coff + 0);
            int b1 = ibuf.getL(coff + 4);
            int bc = l2i(ii2l(bswap4(b0), bswap4(b1)) >> 20);
            if((halo.vbpr & 1) != 0) System.out.printf("UDAT Ctx RF bc=%d\n", bc);
            o.wrLCS(bc, 4, 0);
            }
        coff += 8 * (getBits(bx, 4, 4) + getBits(bx, 5, 5) + getBits(bx, 6, 6)) + 4 * getBits(bx, 7, 7);
        if(getBit(bx, 8) && xgain) {
            int b0   = ibuf.getL(coff + 0);
            int bc   = bswap4(b0) >> 7;
            if((halo.vbpr & 1) != 0) System.out.printf("UDAT Ctx GAIN bc=%d\n", bc);
            o.wrLCS(bc, 8, 0);
            }
        coff += 4 * (getBits(bx, 8, 8) + getBits(bx, 9, 9));
        if(getBit(bx, 10) && xsr) {
            int b0 = ibuf.getL(coff + 0);
            int b1 = ibuf.getL(coff + 4);
            int bc = l2i(ii2l(bswap4(b0), bswap4(b1)) >> 20);
            if((halo.vbpr & 1) != 0) System.out.printf("UDAT Ctx SR bc=%d\n", bc);
            o.wrLCS(bc, 10, 0);
            }
        o.wrLCS(bx, 2, 0);
        o.setC(0);
        }
    counts = setBits(counts, 23, 20, getBits(counts, 23, 20) + 1);
    }

else {
    // An unknown header skips one word, so the next call resyncs a word later.
    boff    = 4;
    counts = setBits(counts, 30, 24, getBits(counts, 30, 24) + 1);
    if((halo.vbpr & 1) != 0) System.out.printf("UDAT Unknown Hdr=0x%08x\n", hdr0);
    }

 // Only the header is consumed here; later calls pass or discard the payload through length.
 ibuf.rnxt(boff);
 /* Done with the bytes in packet */
 if(dlen > 0) {
    length = dlen >> 2;
    counts = setBits(counts, 3, 0, getBits(counts, 3, 0) + 1); /* Count a new packet   */
    // An unexpected sequence number counts as a gap; the expectation then follows this packet.
    if(cseq != nseq)  counts = setBits(counts, 7, 4, getBits(counts, 7, 4) + 1); // Bump the drop count
    nseq  = cseq + 1;
    o.setC(0);
    }
 }

if(cpad || good9) {
    // Discards up to fer_counts payload words unwritten; pstate 9 repeats this on later calls
    // until length reaches 0.
    if(fer_counts > 0) {ibuf.rnxt(fer_counts << 2); length -= fer_counts;}
    pstate = (length == 0) ?  1 : 9;
    if(cpad) {counts = setBits(counts, 11, 8, getBits(counts, 11, 8) + 1);}
}

counts = setBits(counts, 19, 16, (length > 15) ? 15 : getBits(length, 3, 0));
counts = setBit( counts, 31, rok);

// A single wrap moves excess picoseconds into whole seconds.
cpsec += fixfrac;
if(cpsec >= mpsec) {cpsec -= mpsec; cwsec++;}

// The trace prints once every 15 calls as pass cycles 0..14.
if(pass == 0) {
    counts = counts;
    cwsec = cwsec;
    cpsec = cpsec;
    nwsec = nwsec;
    npsec = npsec;
    if((halo.vbpr & 2) != 0)
        System.out.printf("Upd  Counts=%x   Nxt w=%08x p=%012x   Cur w=%08x p=%012x   pstate=%d cnt=%d pass=%d\n",
            counts, nwsec, npsec, cwsec, cpsec, pstate, 0, pass);
    }
pass = (pass >= 14) ? 0 : pass + 1;
return(0);
}

public int close()
{halo.state = 0;
return(0);
}

/**
 * Returns 5 for types above NOOP, else 0; status prints only with Time or DBG set.
 */
public int poll() {
    double ct = cpuTime();
    int  wi   = d2i(floor(ct));
    long pp   = d2l(frac(ct) * 1.0e12);

    if(ptype > PT_NOOP) {
        if(getBit(flags, PF_TIME) || getBit(flags, PF_DBG)) {
            getVars("cwsec,cpsec,nwsec,npsec,counts");
                System.out.printf("Poll EECLFDSU=%08x  Cpu=%08x:%012x  Nxt=%08x:%012x  Cur=%08x:%012x\n",
                    counts, wi, pp, nwsec, npsec, cwsec, cpsec);
                }
        return(5);
        }
    return(0);
    }
}
}
