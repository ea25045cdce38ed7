/*
 * Builds a bit-level framing, scrambling and forward-error-correction encoder core, offered as a
 * Java model and three native variants that share one flow setting. Settings come in through set
 * and are read back through get. init marks the core unopened, so resetAll does nothing until open
 * sizes the lookup table and calls it. resetAll unpacks the FEC table descriptor and derives the
 * flag bits that process reads. process takes each word from a shift sequence, a header, pad data,
 * a CRC or the input, may scramble it, shifts it through an encoder register and writes
 * lookup-table bits out.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class RFP extends CoreFactory {

	public static class JVM	extends CORE
	{	public JVM() { setFlow(FLOW); }
	}
	public static class CPU	extends CoreNative
	{	public CPU() { setFlow(FLOW); }
		@Override
		public native long alloc();
	}
	public static class ICE	extends CoreNative
	{	public ICE() { setFlow(FLOW); }
		@Override
		public native long alloc();
	}
	public static class VHS	extends CoreNative
	{	public VHS() { setFlow(FLOW); }
		@Override
		public native long alloc();
	}

	public static final int	FLOW = 1;

	public static final int		IFMT=0x04,	// input CHR
			OFMT=0x02,	// output CHR
			SELFPACE = 0x01;

	public final static int	BW = 32,	// data I/O port bitwidth
			MO = 9,
			OLUT = 12,
			NLUT = (1 << OLUT),
			ICEHDR = 0x701ce50f,
			ICEPAD = 0x801ce50f,
			PADDAT = 0x1cebad00,
			LRSPB = 0x0040_0081,
			LRSPM = 0x0200_0023,
			MSEQ = (1 << 24) - 1,	// 24-bit max sequence length
			MTU = 1536;
	public static class CORE	extends Core implements Modefs
	{	public int	rfp,	fec,	scr,	bpw,	upp,	lrsl;
	int	shft,	mask,	gmask,	ipunc,	mpunc;
	int	iseq,	mseq,	cseq,	lseq,	errs;
	int	padcnt,	pktcnt,	elut[];
	int	ilen,	olen,	flgs;
	int	scrc,	scrv;
	boolean	inPad;
	int	lrsi,	lrsc,	lrsp;
	int	uv,	bi,	crc,	nin;
	@Override
	                 public
	int	set(String n, CoreComponent.Value v)
	{ if(isMatch(n,"S:RFP"	)) { rfp=v.toItem("NONE,ICE,ETH,DVBS,DVBX,GSM");                }
	else	if(isMatch(n,"S:FEC"	)) { fec=v.toItem("NONE,REP1,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23,DTCM23");	resetAll(); }
	else	if(isMatch(n,"S:SCR"	)) { scr=v.toItem("NONE,LRS,V35,IES");                    }
	else	if(isMatch(n,"L:BPW"	))   bpw=v.toL();
	else	if(isMatch(n,"L:LRSP"	))     lrsp=v.toL();
	else	if(isMatch(n,"L:LRSI"	))   lrsi=v.toL();
	else	if(isMatch(n,"L:LRSL"	))   lrsl=v.toL();
	else	if(isMatch(n,"L:VFLG"	)  );	// ignore
	else	if(isMatch(n,"L:ERRS"	))   errs=v.toL();
	else	if(isMatch(n,"L:UPP"	))   upp=v.toL();
	else	if(isMatch(n,"S:FLAGS"	))   flgs=v.toMask(flgList);
	else	if(isMatch(n,"L:FLAGS"	))   flgs=v.toL();
	else	return super.set(n,v);
		return 0;
	}
	@Override
	                    public
	int	get(String n, CoreComponent.Value v)
	{ if(isMatch(n,"L:RFP"	))	 v.fromL(rfp);
	else	if(isMatch(n,"L:FEC"	))	 v.fromL(fec);
	else	if(isMatch(n,"L:SCR"	))	 v.fromL(scr);
	else	if(isMatch(n,"L:NIN"	))	 v.fromL(getNin());
	else	if(isMatch(n,"L:ERRS"	))	 v.fromL(errs);
	else	return super.get(n,v);
		return 0;
	}
	@Override
	                 public
	int	init()
	{	rfp = fec = flgs = 0;
		scr = bpw =  -1;
		halo.state = -1;
	return 0;
	}
	public
	boolean	isGen() { return bpw==0; }
	public
	void	optimize() { if(getBit(flgs,0)) elut = new int[8]; }
	@Override
	                 public
	int	open()
	{	halo.state = 0;
		elut = new int[NLUT];
		resetAll();
		// Sequence length is lrsl when positive, else MSEQ with flag bit 3 set, else 12288; ICE
		// framing forces 2048+64=2112. The CRC slot cseq is 32 bits before the end, for example
		// 12288-32=12256.
		mseq = lrsl>0 ? lrsl : getBit(flgs,3) ? MSEQ : 12288;
		if(rfp==RFP_ICE) 	mseq = 2048+64;
		iseq = 0;
		lseq = mseq;
		cseq = lseq - 32;
		optimize();
	if((halo.vbpr&1)!=0) System.out.printf("RFP rfp=%d fec=%d scr=%x bpw=%d ilen=%d olen=%d flgs=%x punc=%d\n", rfp,fec,scr,bpw,ilen,olen,flgs,mpunc+1);
		halo.state = 1;
	return 0;
	}
	public
	void	resetAll()
	{	if(halo.state < 0)	return;
		// unpack FEC LUT descriptor: input bits, output bits, shift mask, puncture period
		int	feclut = Modems.getFECLUT(fec,upp,elut,null);
			// The descriptor packs input bits in bits 0-7, output bits in 8-15, a 12-bit register
			// mask from bit 16 and the puncture period from bit 28; gmask keeps the low ilen bits,
			// so ilen=1 gives 1.
			ilen = (feclut>>0)  & 0xff;
			olen = (feclut>>8) & 0xff;
			mask = (feclut>>16) & 0xfff;
			mpunc= (feclut>>28) & 0xf;
			gmask = (1 <<ilen) -1;
			shft = 0;
			ipunc = mpunc;
			lrsc = lrsi;
		// Zero or -1 selects the default LRSPM polynomial.
		if(lrsp==0 || lrsp==-1)	lrsp = LRSPM;
	if(lrsl>=MSEQ+1) System.out.printf("Err: LSR repeat length=%d too long max=%d\n", lrsl, MSEQ+1);
		// An unset scrambler (-1 from init) becomes item 3 when FEC is NONE and item 0 otherwise.
		if(scr <0)	scr = fec==0? 3: 0;
		if(scr>1)
		{	flgs |= 4;	// scrambler
		// Without FEC the scrambler runs one bit in and one bit out.
		if(fec==0) olen = ilen = 1;
		}
	if(rfp==0 && fec==0 && scr<=1 && bpw!=0)
		flgs |= 1;	// bypass
	// Generator mode (bpw 0) turns on the LRS bit without framing and the Pad bit with it.
	if(bpw==0 && rfp==0)
		flgs |= 8;
	if(bpw==0 && rfp!=0)
		flgs |= 32;
	if(rfp== RFP_ICE)
		flgs |= 32;
	if(fec>=FEC_TCM)
		flgs |= 16;
	if(getBit(flgs,0))
		olen = ilen = 32;
	if(halo.impl==6)
		flgs |= 2;
	// Outside impl 6, ICE framing adds mask 64, read by process as rtpad.
	if(halo.impl!=6 && rfp==RFP_ICE)
		flgs |= 64;
	putVars("elut,ilen,olen,mask,gmask,mpunc,flgs");
	}
	@Override
	                public
	int	close()
	{	halo.state = 0;
	return 0;
	}
	public static final String	flgList =
	                  "Bypass,RealTime,Scrambler,LRS,TCM,Pad";
	public static final int	FLG_BYPASS	= 1,
				FLG_REALTIME	= 2,
				FLG_SCRAMBLER	= 3,
				FLG_LRS		= 4,
				FLG_TCM		= 5,
				FLG_PAD		= 6;
	public
	int	getNin()
	{ getVars("nin");
	return nin;
	}
	@Override
	                    public
	int	process(CoreComponent.Stream ins, CoreComponent.Stream outs)
	{	// flag bit indices are one below the FLG_* mask positions
		boolean	bypass	= getBit(flgs,0),
			sent	= getBit(flgs,1)||getBit(flgs,3)||getBit(flgs,5),	// keep generating without input
			scram	= getBit(flgs,2),
			lrs	= getBit(flgs,3),
			tcm	= getBit(flgs,4),
			pad	= getBit(flgs,5),
			rtpad	= getBit(flgs,6);
		// bypass: straight 32-bit copy
			while(bypass && ins.rok && outs.wok) { outs.wrBits(32,ins.rdL());	nin++; }
		while(!bypass && outs.wok && (ins.rok||sent))
			{	boolean	SOF =  iseq   ==32;
				boolean	PKT = (iseq&31)==0;
			if(lrs)
			{ lrsc = iseq==0? lrsi: iLRSP(lrsc,lrsp);
			  bi   = lrsc;
			}
			else	if((iseq&31)!=0)	bi >>= ilen;
			else	if(iseq==cseq)		bi = crc;
			else	if(iseq==0)
			{	// frame header: pad frame when idle, otherwise data frame
				// Counters are 4-bit and sit in bits 24-27, so padcnt 15 wraps to 0; with rtpad a
				// pad frame is inserted once pktcnt reaches 5.
				boolean	isPad = (pad&&!ins.rok) || (rtpad&&(pktcnt==5));
				if(isPad)
				{	bi = ICEPAD|(padcnt<<24);
					padcnt = (padcnt+1) & 0xf;
					if(rtpad)	pktcnt++;
				}
				else
				{	bi = ICEHDR|(pktcnt<<24);
					pktcnt = (pktcnt+1) & 0xf;
				}
				inPad = isPad;
				// The CRC starts as the complement of the header, and each later pad or data word
				// is XORed in.
				crc = ~bi;
			}
			else	if(inPad)
			{	bi = PADDAT|padcnt;
				padcnt = (padcnt+1) & 0xf;
				crc ^= bi;
			}
			else
			{	bi = ins.rdL();
				crc ^= bi;
				nin++;
			}
			// The first 24 bits of each sequence bypass the scrambler and hold its state at zero.
			boolean	early = iseq<24;
			int	siseq = iseq+ ilen;
				// iseq wraps to 0 on reaching lseq; with ilen=1 and lseq=12288 it runs 0 to 12287.
				iseq  = siseq>=lseq? 0: siseq;
 
			int	scrb = getBits(bi,0,0) ^ (early?0: getBits(scrv,3,3)^ getBits(scrv,20,20)^ (scrc==31? 1: 0));
				scrc = early?0: getBit(scrv,1) != getBit(scrv,9)? 0: scrc+1;
				scrv =  early?0: ((scrv<<1) | scrb<<1);
			int	xt = tcm?	getBits(bi,1,1):
				     scram && !early? scrb	: bi&gmask,
				uu = getBits(bi,0,0);
				shft = (shft<<1) & mask | xt;
			int	index = ipunc<<MO | shft;
				// The puncture phase cycles 0..mpunc and forms the high part of the table index.
				ipunc = ipunc>=mpunc? 0: ipunc+1;
			int	data = elut[index];
				if(tcm) {
				uv ^= uu << getBits(data,1,1);
			int	outdin = (getBits(data,1,0) | (getBit(uv,getBits(data,1,1))? 4: 0));
				outs.wrBits(3, outdin); continue;
			} else	outs.wrBits(olen-getBits(data,8,8), getBits(data,7,0));
			}
		nin = nin;
		return 0;
	}
}
}
