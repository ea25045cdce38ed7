package nxm.ice.lib;

public class IceK8M extends IcePM {

	public static int ftt2;

	public static void initAlgorithm()
	{
		resetDMA();
		/* get address of FTT structure in AiC */
		IceHW.FTTStruct ftt = (FTTStruct) getObjectAt(0x480);
		ftt.stages = 0;
		ftt2 = 0;
		runMode = 0;
	}

	public static void openNet(int port, int mode)
	{
		boolean use8 = mode == 7;
		// don is 3+port in mode 7, else 5+port. The shift (1<<24)<<don below needs don at most 7,
		// since a larger shift drops the bit.
		int don = (use8 ? 4 : 6) - 1 + port;
		int dval = don << 20;
		/* enable DMA and config DMA controller */
		setupDMAno(don, dval | 0x8, -1);
		/* AiC remap recv handshake */
		awBus(0x1008008, 0x00010000);
		/* enable DMA and config DMA controller */
		setupDMAi(don, dval | 0x8, -1);
		/* AiC remap recv handshake to selected channel */
		awBus(0x1008008, (1 << 24) << don);
	}

	public static void openAlgorithm(int mode, int algType, int flags)
	{
		int ibit = 0x00F0;
		awBus(0x1008004, arBus(0x1008004) | ibit);
		awBus(0x1008008, flags);
		if (algType == 9) initTBank(mode);
		runMode = 2;
	}

	static public void processAlgorithm()
	{
		int fstage, cstage;
		IceHW.FTTStruct ftt = (FTTStruct) getObjectAt(0x480);
		// A negative stages value counts by its magnitude here; the sign only selects the per-pair
		// sector offset.
		fstage = ftt.stages < 0 ? -ftt.stages : ftt.stages;
		cstage = ftt.cstage;
		if (fstage > 1) doTBank(cstage, true);
		if (fstage > 0) doTBank(fstage - 1, false);
		if (ftt2 > 0) doTBank(4, false);
		if (dcfgA != 0) processDelay(dcfgA, delayA);
		if (dcfgB != 0) processDelay(dcfgB, delayB);
	}

	public static void closeAlgorithm(int mode, int algType, int flags)
	{
		awBus(0x100800c, flags);
		if (algType == 9) {
			exitTBank(mode);
			udelay(1000);
		}
		runMode = 0;
		if (arBus(0x1008000) == 0) resetDMA();
	}

	public static void modifyAlgorithm(int addr, int count)
	{
	}

	protected static void initTBank(int mode)
	{
		int fmode, fold, fstage, i, j, fchan, nchan, pcfg, pstrt, psize;
		int ftbo = 0x480;
		/* get address of FTT structure in AiC */
		IceHW.FTTStruct ftt = (FTTStruct) getObjectAt(ftbo);
		// Event mode with a single stage uses the second FTT at 0x600, which processAlgorithm
		// reaches through doTBank(4) as its stage 0.
		if (mode == 2 && ftt.stages == 1) { /* Event Mode */
			ftbo = 0x600;
			ftt = (FTTStruct) getObjectAt(ftbo);
			ftt2 = 1;
		}
		fmode = ftt.active;
		fold = fmode;
		// Mode 3 is widened to all three bits. fchan below is 1 only when the combined mode is
		// exactly 2.
		if (mode == 3) mode = 7;
		fmode |= mode;
		fchan = fmode == 2 ? 1 : 0;
		fstage = ftt.stages;
		ftt.chantop = fchan;
		ftt.active = fmode;
		/* loop round 3 Disks */
		for (i = 0; i < 3; i++) {
			/* get address of TB structure in FTT */
			int ti = i > 1 ? 64 << 2 : i > 0 ? 44 << 2 : 24 << 2;
			TBStruct tbank = (TBStruct) getObjectAt(ftbo+ ti);
			tbank.chan = fchan;
			tbank.pindx = 0;
			tbank.tphase = 0;
			tbank.tdphase = 0;
		}
		/* only the first activation sets up the channels */
		if (fold != 0) return;
		/* setup Disk0 only */
		/* init some ftt fields now */
		ftt.cstage = 0;
		ftt.lstage = -1;
		ftt.busy = -1;
		ftt.dca0 = null;
		ftt.dca1 = null;
		/* get address of TB structure in FTT */
		TBStruct tbank = (TBStruct) getObjectAt(ftbo + (24 << 2));
		nchan = tbank.nchan;
		pcfg = tbank.pcfg;
		pstrt = tbank.pstrt;
		psize = tbank.psize;
		// Multi-stage setups step two channels at a time, leaving the odd channels to the cast
		// phase of doTBank.
		i = fstage > 1 ? 2 : 1;
		/* loop round all channels */
		for (fchan = 0, j = 0, pstrt |= pcfg; j < nchan; j++, fchan += i, pstrt += psize) {
			// A negative stages value adds 256 bytes per channel pair: fchan 2 or 3 adds 0x100,
			// and 4 or 5 adds 0x200.
			setupDMAt(fchan, pstrt + (ftt.stages < 0 ? (fchan & 0x000E) << 7 : 0));
		}
		ftt.tbctl = arBus(0x80490000);
		if (fstage > 1) ssBank(0);
	}

	protected static void doTBank(int cstage, boolean cast)
	{
		FTTStruct ftt;
		TBStruct tbank;
		int ftbo, tbi, fmode, fchan, mask, ii, tcba, dca, smask, tadr,
			cons, inc, tbadr, tda0, tda1, xfer, psize, mcba, off, toff, i;
		ftbo = 0x480;
		if (cstage == 4) ftbo = 0x600;
		ftt = (FTTStruct) getObjectAt(ftbo);
		if (cstage == 4) cstage = 0;
		fmode = ftt.active;
		if (fmode == 0) return;
		tcba = cast ? 87 << 2 : 86 << 2;
		tcba += ftbo;
		mcba = arMem(tcba);
		// tcba, word 86 or 87 of the FTT, holds the register pair last started; the final awMem
		// stores a nonzero value there. While it is set, nothing new starts until dmaSync returns
		// zero.
		if (mcba != 0) {
			if (dmaSync(mcba) != 0) return;
		}
		tbi = cstage == 0 ? 24 << 2 : cstage == 1 ? 44 << 2 : 64 << 2;
		/* get address of TB structure in FTT */
		tbank = (TBStruct) getObjectAt(ftbo+ tbi);
		/* get address of next TB structure in FTT */
		TBStruct tb2 = (TBStruct) getObjectAt(ftbo + tbi + (20 << 2));
		fchan = tbank.chan;
		int chantl = ftt.chantop;
		int odd = 0;
		if ((fchan & 0x1) != 0) odd = 1; // Odd channels
		if (fmode == 0x7) odd = 0;
		int omcba = cast ? 0x07 : odd != 0 ? ftt.omodb : ftt.omoda;
		if (cstage == ftt.busy) { // Free Output Fifo
			awBus(0x0100800C, 1 << 24 << omcba);
			ftt.busy = -1;
			if (fchan == chantl) { /* fixup master consumer */
				tb2.pindx += tbank.prod;
				tb2.pindx &= tb2.pmask;
			}
			ssBank(0);
		}
		// While an output FIFO is still held, a new cast waits, so a cast spans two calls.
		if (cast && ftt.busy >= 0) return; // Cast done in two phases
		if (cstage == 0) {
			ii = fchan;
			if (cast) ii <<= 1;
			ii <<= 2;
			dca = arMem(0xFD800000 + ii);
		} else {
			if (fchan == chantl) dca = getBase(tbank, fchan);
			else dca = ftt.addr;	// Slave Disc Addr
		}
		mask = tbank.pmask;
		cons = tbank.index;
		xfer = tbank.xfer;
		psize = tbank.psize;
		smask = dca & mask;
		// Free space between producer and consumer, wrapped by psize. For example, with psize
		// 0x1000, cons 0xF00 and a producer offset of 0x100, the space is 0x200.
		ii = smask - cons;
		if (ii < 0) ii += psize;
		if (ii < xfer) { // Not Enuf Room in DMA or Fifo
			if (cast && fchan == chantl && ftt.stages > 2) ftt.cstage = 1 - ftt.cstage;
			return;
		}
		if (cast) { // Fifo to DMA Bcast Phase 1
			ssBank(0);
			if (fchan == chantl) {
				tbadr = getBase(tb2, fchan); // Master Output Addr
				ftt.base = tbadr;
			}
			tbadr = ftt.base;
			inc = tb2.psize;
			if (fmode != 7) inc <<= 1;
			ii = ftt.lstage;
			int ph0 = tb2.phinc;
			int dph0 = tb2.dphinc;
			int ph = tb2.tphase;
			int dph = tb2.tdphase;
			int oph = ph;
			int tchan = tb2.mchan << 1;
			// Covers odd channels only, with register blocks 0x10000 apart from 0x80000000. The
			// output phase is reset only when this stage differs from the last one.
			for (i = 1, off = 0x80000000, toff = 0x00010000; i < tchan; i += 2, off += toff) {
				/* diag bus addr register */
				if (cstage != ii) awBus(off + 0x18, -ph0); /* reset out tphase */
				if (fchan == chantl) {
					awBus(off + 0x1C, -ph); /* diff in add tphase */
				}
				ph += dph;
				setupDMAt(i, tbadr); // Restart Disc Channel
				ph0 += dph0;
				tbadr += inc;
			}
			if (fchan == chantl) {
				tb2.tphase = oph + tb2.tphinc;
				tb2.tdphase = dph + tb2.tdphinc;
			}
			if (fmode == 3) { // Disc1 is in Parity Mode
				if ((fchan & 0x1) != 0) tbadr -= tb2.psize;
				else tbadr = ftt.base + tb2.psize;
			}
			ssBank(cstage == 0 && ftt.stages > 2 ? -1 : 1);
			ftt.lstage = cstage; // Last Stage in Pipeline
			ftt.busy = cstage; // Stage that has FIFO Output
			ftt.base = tbadr; // Slave Stage Start Addr
		}
		/* transfer start offset, with sector offset per channel pair */
		tadr = cons + (((ftt.stages < 0 ? fchan : 0) & 0x000E) << 7);
		/* transfer end offset */
		tda1 = tadr + xfer & mask;
		/* calc SRAM base */
		tda0 = dca & ~mask;
		/* DMA register pair of the selected channel */
		inc = 0xFD803F00 + (omcba << 3);
		/* DMA disk0 start pointer */
		awMem(0 + inc, tda0 + tadr);
		/* DMA disk0 final pointer  +ve edge run */
		awMem(4 + inc, tda0 + tda1);
		/* AiC remap  run to selected disk channel */
		awBus(0x1008008, 1 << 24 << omcba);
		/* skip the parity channel unless in parity mode */
		if ((fmode & 0x3) != 3) fchan++;
		// Advances by two to skip the parity channel, or by one in parity mode. Wrapping back to
		// chantl moves the consumer index on by tbank.cons.
		fchan++;
		if (fchan >= tbank.nchan) {
			fchan = chantl;
			tbank.index = (cons + tbank.cons) & mask;
		}
		if (cstage > 0) {
			dca += psize;
			if ((fmode & 0x3) != 3) dca += psize;
			ftt.addr = dca; // Slave Disc Addr
		}
		/* update output path */
		tbank.chan = fchan; // Stage Output Channel Number
		awMem(tcba, inc); //  Non Zero
	}

	protected static void exitTBank(int mode)
	{
		FTTStruct ftt = (FTTStruct) getObjectAt(0x480);
		int fmode = ftt.active;
		if (mode > 2) mode = 0x7;
		if (mode == 2) ftt2 = 0;
		fmode &= ~mode;
		ftt.active = fmode;
		if (fmode != 0) return;
		if (ftt.stages > 1) {
			ssBank(0);
		}
	}

	static int getBase(TBStruct tbank, int fchan)
	{
		// For example, psize 0x400, fchan 2, pstrt 0x1000, pindx 0x80 and pcfg 0x40000000 give
		// 0x40001880.
		int tdata = tbank.psize * fchan;
		tdata += tbank.pstrt;
		tdata += tbank.pindx;
		tdata |= tbank.pcfg;
		return tdata;
	}

	static void ssBank(int stage)
	{
		// 0x5E0 is word 88 past the FTT at 0x480. A negative stage keeps the low 15 bits, stage 0
		// clears bit 0, and a positive stage writes the value back unchanged.
		int d = arMem(0x000005E0);
		if (stage < 0) d &= 0x00007FFF;
		if (stage == 0) d &= ~0x00000001;
		awBus(0x80490000, d);
	}
}
