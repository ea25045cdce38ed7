package nxm.ice.lib;

public class IceK8P extends IcePM {


   public static int ftt2;

   public static void initAlgorithm() {
      resetDMA();
      IceHW.FTTStruct ftt = (IceHW.FTTStruct)getObjectAt(0x480);
      ftt.stages = 0;
      ftt2 = 0;
      runMode = 0;
   }

   public static void openAlgorithm(int mode, int algType, int awMask) {
      awBus(0x01008008, awMask);
      awBus(0x01008004, 0xf0);
      if (algType == 9) initTBank(mode);
      runMode = 2;
   }

   public static void processAlgorithm() {
      IceHW.FTTStruct ftt = (IceHW.FTTStruct)getObjectAt(0x480);
      int fstages = ftt.stages;
      // A negative stage count selects interleaved channel addressing; only its size matters here.
      if (fstages < 0) fstages = 0 - fstages;
      int cstage = ftt.cstage;
      if (fstages > 1) doTBank(cstage, true);
      if (fstages > 0) doTBank(fstages-1, false);
      if (ftt2 > 0) doTBank(4, false);

      if (dcfgA != 0) processDelay(dcfgA, delayA);
      if (dcfgB != 0) processDelay(dcfgB, delayB);
   }

   public static void closeAlgorithm(int mode, int algType, int awMask) {
      awBus(0x0100800C, awMask);
      if (algType == 9) {
         exitTBank(mode);
         udelay(1000);
         runMode = 0;
      }
      if (arBus(0x01008000) == 0) resetDMA();

   }

   public static void modifyAlgorithm(int addr, int count){ }

   /**
    * Initialize the three bank descriptors and, on first activation,
    * the DMA channels.
    */
   protected static void initTBank(int mode) {
      int tbi = 0x480;
      IceHW.FTTStruct ftt = (IceHW.FTTStruct)getObjectAt(tbi);
      IceHW.TBStruct tb;

      // A second open with mode 2 over a single-stage bank uses the second descriptor block at
      // 0x600.
      if ((mode == 2) && (ftt.stages == 1)) { // start the 2nd bank
         tbi = 0x600;
         ftt = (IceHW.FTTStruct)getObjectAt(tbi);
         ftt2 = 1;
      }
      int active = ftt.active;
      // Mode 3 is widened to 7 so that all three mode bits are set at once.
      if (mode == 3) mode = 7;
      int nactive = active | mode;
      // Channel 1 starts only when mode 2 is the sole active mode.
      int chan = (nactive == 2) ? 1 : 0;
      int fstages = ftt.stages;
      ftt.chantop = chan;
      ftt.active = nactive;
      int chaninc = (fstages > 1) ? 2 : 1;

      for (int i = 0; i < 3; i++) {
         int ofs = (i > 1) ? 0x100 : (i > 0) ? 0xb0 : 0x60;
         tb = (IceHW.TBStruct)getObjectAt(tbi + ofs);
         tb.chan = chan;
         tb.pindx = 0;
         tb.tphase = 0;
         tb.tdphase = 0;
      }
      // only the first activation sets up the DMA channels
      if (active != 0) return;
      ftt.cstage = 0;
      ftt.lstage = -1;
      ftt.busy = -1;
      ftt.dca0 = null;
      ftt.dca1 = null;

      tb = (IceHW.TBStruct)getObjectAt(tbi + 0x60);
      int nchan = tb.nchan;
      int pcfg  = tb.pcfg;
      int pstrt = tb.pstrt;
      int psize = tb.psize;
      int dca = pcfg | pstrt;
      int ichan = 0;
      for (int i = 0; i < nchan; i++) {
         // With negative stages, each channel pair is offset by 0x100 bytes, e.g. ichan 2 adds
         // 0x100.
         setupDMAt(ichan, dca+(ftt.stages < 0 ? ((ichan & 0xe) << 7) : 0));
         ichan += chaninc;
         dca += psize;
      }
      ftt.tbctl = arBus(0x80490000);
      if (fstages > 1) ssBank(0);
   }

   /**
    * Process one stage of the bank descriptors.
    */
   protected static void doTBank(int cstage, boolean isfir) {
      // Stage 4 is a pseudo-stage for the second bank at 0x600; it runs the same logic as stage 0
      // of that bank.
      int tbi = cstage == 4 ? 0x600 : 0x480;
      IceHW.FTTStruct ftt = (IceHW.FTTStruct)getObjectAt(tbi);
      if (cstage == 4) {
         cstage = 0;
      }
      int active = ftt.active;
      if (active == 0) return;
	
      // check DMA chain for availability
      int dofs = isfir ? 0x15c : 0x158;
      // A nonzero word here is the DMA descriptor slot used last time for this chain; if that
      // transfer has not synced yet, the whole stage is skipped until a later pass.
      int mofs = arMem(tbi+dofs);
      if (mofs != 0) {
         if (dmaSync(mofs) != 0) return;
      }
      int tboffs = (cstage == 0) ? 0x60 : (cstage == 1) ? 0xb0 : 0x100;
      IceHW.TBStruct tb  = (IceHW.TBStruct)getObjectAt(tbi + tboffs);
      IceHW.TBStruct tb2 = (IceHW.TBStruct)getObjectAt(tbi + tboffs + 0x50);

      int chan = tb.chan;
      int chantop = ftt.chantop;
      boolean odd = ((chan & 0x1) != 0) && (active != 7);

      // select the output module
      int omod = isfir ? 7 : odd ? ftt.omodb : ftt.omoda;

      // The output module is released only on the pass after the one that started it, so busy
      // stays set across one call.
      if (cstage == ftt.busy) { // free previous output module
         awBus(0x0100800C, 0x1000000 << omod);
         ftt.busy = -1;
         if (chan == chantop) {
            tb2.pindx = (tb2.pindx + tb.prod) & tb2.pmask;
         }
         ssBank(0);
      }

      // A FIR pass cannot start while another stage still holds the output module.
      if (isfir && (ftt.busy >= 0)) return;

      int dca;
      if (cstage == 0) { // new data, check for proper address
         int dcaofs = 0xfd800000 + ((isfir ? (chan << 1) : chan) << 2);
         dca = arMem(dcaofs);
      } else { // additional, retrieve the address
         dca = (chan == chantop) ? getBase(tb, chan) : ftt.addr;
      }
      // check availability
      int pmask = tb.pmask;
      int pindx = tb.index;
      int smask = dca & pmask;
      int chlen = tb.xfer;
      int psize = tb.psize;

      // Free space in the circular buffer, with wrap handled by adding psize; e.g. psize 0x1000,
      // index 0xf00, smask 0x100 gives 0x200.
      int avail = smask - pindx;
      if (avail < 0) avail += psize;
      // With too little data there is no transfer; on the top channel with more than two stages,
      // cstage flips so the other stage is tried next.
      if (avail < chlen) {
         if (isfir && (chan == chantop) && (ftt.stages > 2)) ftt.cstage = (1 - ftt.cstage);
         return;
      }
      
      if (isfir) {
         // setup target channels and freq/phases
         ssBank(0);
         if (chan == chantop) ftt.base = getBase(tb2, chan);
         int pcam = 0x80000000;
         int dmac = ftt.base;
         int psize2 = tb2.psize;
         // Unless all three bits are active, channels are interleaved, so each module's stride is
         // twice the bank size.
         if (active != 0x7) psize2 <<= 1;
         int lstage = ftt.lstage;
         int inc  = tb2.phinc;
         int dinc = tb2.dphinc;
         int phb  = tb2.tphase;
         int dphb = tb2.tdphase;
         int tph = phb;
         int step = 0x10000;
         int nmod = tb2.mchan << 1;
         for (int i = 1; i < nmod; i+=2) {
            // The phase increment is only rewritten when the stage changed since the last trigger.
            if (cstage != lstage) awBus(pcam+0x18, -inc);
            if (chan == chantop) awBus(pcam+0x1c, -tph); // channel
            tph += dphb;
            setupDMAt(i, dmac);
            inc += dinc;
            dmac += psize2;
            pcam += step;
         }
         if (chan == chantop) {
            tb2.tphase = phb + tb2.tphinc;
            tb2.tdphase = dphb + tb2.tdphinc;
         }
         if (active == 0x3) {
            if (odd) dmac -= tb2.psize;
            else        dmac = ftt.base + tb2.psize;
         }

         // trigger modules
         ssBank((cstage == 0) && (ftt.stages > 2) ? -1 : 1);
         ftt.lstage = cstage;
         ftt.busy = cstage;
         ftt.base = dmac;
      }

      // setup descriptor
      int offs = pindx + ((((ftt.stages < 0 ? chan : 0) & 0xe) << 7));
      int epoin = (offs + chlen) & pmask;
      int pbase = dca & ~pmask;

      int dmaofs = 0xfd803f00 + (omod << 3);
      awMem(dmaofs+0x0, pbase + offs);
      awMem(dmaofs+0x4, pbase + epoin);

      // trigger DMA chain
      awBus(0x01008008, 0x1000000 << omod);

      // update parameters
      if ((active & 0x3) != 0x3) chan++;
      chan++;
      // After the last channel, the read index advances by cons and wraps with pmask.
      if (chan >= tb.nchan) {
         chan = chantop;
         pindx += tb.cons;
         tb.index = pindx & pmask;
      }

      // increment pointers and update registers
      if (cstage > 0) {
         dca += psize;
         if ((active & 3) != 3) dca += psize;
         ftt.addr = dca;
      }
      tb.chan = chan;
      // Recording the descriptor slot lets the next call wait on this transfer first.
      awMem(tbi+dofs, dmaofs);

   }
   /**
    * Stop running bank descriptors for the given mode.
    */
   protected static void exitTBank(int mode) {
      IceHW.FTTStruct ftt = (IceHW.FTTStruct)getObjectAt(0x480);
      // Modes above 2 clear all three mode bits, matching mode 3 becoming 7 in initTBank.
      if (mode > 2) mode = 7;
      if (mode == 2) ftt2 = 0;
      int active = ftt.active;
      active &= (~mode);
      ftt.active = active;
      // Bank control is reset only once no mode is still active.
      if (active != 0) return;
      if (ftt.stages > 1) ssBank(0);
   }

   static int getBase(IceHW.TBStruct tb, int chan) {
      return tb.pcfg | (tb.pstrt + (tb.psize * chan) + tb.pindx);
   }

   static void ssBank(int bank) {
      int val = arMem(0x5e0);
      // A negative bank clears bit 15; zero clears bit 0; a positive bank writes the saved value
      // unchanged.
      if (bank < 0) val &= 0x7fff;
      if (bank == 0) val &= (~1);
      awBus(0x80490000, val); // BTCTL register
   }

}
