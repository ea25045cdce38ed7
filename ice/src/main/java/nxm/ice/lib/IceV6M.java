/*
 * Adds a table-bank DMA scheme for algorithm type 9 on top of IcePM. openAlgorithm sets runMode to
 * 2 and calls initTBank, which marks modes active in the FTTStruct at 0x480, or at 0x600 when ftt2
 * is set, and loads channel descriptors. processAlgorithm then drives doTBank for the interleaved
 * current stage, for stage-1, and for the second structure, and services both delay slots.
 * closeAlgorithm clears mode bits through exitTBank, and ssBank copies a control word from 0x5E0
 * to 0x80490000.
 */
package nxm.ice.lib;

public class IceV6M extends IcePM
{

        /**
         * Set to 1 when mode 2 opens on a one-stage setup; processAlgorithm then also runs
         * doTBank(4, false), which doTBank maps to the structure at 0x600.
         */
        public static int ftt2;


        public static void initAlgorithm() {
                resetDMA();
                IceHW.FTTStruct ph = (IceHW.FTTStruct)getObjectAt(0x480);  
		ph.stages = 0;
		ftt2 = 0;
                runMode = 0; 
        }

        public static void openAlgorithm(int mode, int algType, int filt) {
                awBus(0x01008008, filt);
                awBus(0x01008004, 0xF0); 
	        // Every open sets runMode 2, but only type 9 sets up the table banks.
	        if (algType == 9) {
	            initTBank(mode);
		}
		runMode = 2;
        }


        public static void processAlgorithm() {
                IceHW.FTTStruct ph = (IceHW.FTTStruct)getObjectAt(0x480);  
		int stage = ph.stages;
		int c_stage = ph.cstage;
	
		// The stage count is used by magnitude here, e.g. -3 runs the interleaved step for cstage
		// and then stage 2; its sign is read elsewhere to offset bases.
		if (stage < 0) stage = -stage;
		if (stage > 1) {
			doTBank(c_stage, true); 
		}
		if (stage > 0) {
			doTBank(stage-1, false); 
		}
		if (ftt2 > 0) {
			doTBank(4, false);
		}
		if (dcfgA != 0) {
                       processDelay(dcfgA, delayA);
                }
                if (dcfgB != 0) {
                       processDelay(dcfgB, delayB);
                }

        }


        public static void closeAlgorithm(int mode, int algType, int filt) {
                awBus(0x0100800C, filt);

		if (algType == 9) {
	            	exitTBank(mode);
	            	udelay(1000);
			runMode = 0; 
		}
                if (arBus(0x01008000) == 0) {
                        resetDMA();
                } 
        }

        public static void modifyAlgorithm(int arg1, int arg2) {
        } 

        /**
         * mode 3 is widened to 7 and ORed into active. mode 2 on a one-stage setup switches to
         * the structure at 0x600. chantop is 1 only when active becomes exactly 2.
         */
        protected static void initTBank(int mode) {
        	IceHW.FTTStruct ph;
        	IceHW.TBStruct ps = null; 
		int p_addr = 0x480;	
                int si, sb, base, active, nact, stage, ofs;
                int chan, slot, wch;

        	ph = (IceHW.FTTStruct)getObjectAt(p_addr);  
		if (mode == 2) {
			if (ph.stages == 1) {
				p_addr = 0x600;	
        			ph = (IceHW.FTTStruct)getObjectAt(p_addr);  
				ftt2 = 1;
			}
		}
                active = ph.active;
		if (mode == 3) mode = 7;
		nact = active | mode;
	
                // For example, mode 3 with nothing active gives nact 7 and chantop 0, while mode 2
                // alone gives nact 2 and chantop 1.
                if (nact == 2) wch = 1;
                else             wch = 0;
	
        	stage = ph.stages;	
        	ph.chantop = wch;	
                ph.active = nact;

                // Resets the blocks at offsets 0x60, 0xB0 and 0x100 to start at channel wch with
                // zero index and phases.
                for (sb = 0; sb < 3; sb++) {   
		    ofs = (sb > 1)? 0x100:((sb > 0)? 0xB0:0x60);
		    si = p_addr + ofs;
        	    ps = (IceHW.TBStruct)getObjectAt(si);  
        	    ps.chan = wch;
                    ps.pindx = 0;
                    ps.tphase = 0;
                    ps.tdphase = 0;
                } 

		// the rest is only set up when nothing was active before
                if (active != 0) return;

        	ph.cstage = 0;
        	ph.lstage = -1;
        	ph.busy = -1;
        	ph.dca0 = null;
        	ph.dca1 = null;
                
		si = p_addr + 0x60;
        	ps = (IceHW.TBStruct)getObjectAt(si);   

        	int nchan = ps.nchan;
        	int pcfg = ps.pcfg;
        	int pstrt = ps.pstrt;
        	int psize = ps.psize;

		// interleave ?
		int cr_inc = (stage > 1)? 2:1;

        	// One table descriptor per channel, starting at pstrt|pcfg and stepping by psize; with
        	// more than one stage, channels use even slots 0, 2, 4.
        	for (chan = 0, slot = 0, base = pstrt|pcfg; 
		     chan < nchan; chan++, slot += cr_inc, base += psize) { 
				int ux = 0;
				// A negative stages count offsets each base. For example, slot 6 adds 0xC0.
				if (ph.stages < 0) 
					ux = (slot & 0xE) << 5;
                    		setupDMAt(slot, base + ux);
             	}
		ph.tbctl = arBus(0x80490000);
		
		if (stage > 1) {
			ssBank(0);
		}
	}

        /**
         * Advances one stage by at most one DMA transfer. c_stage 4 selects the structure at 0x600
         * as stage 0. It returns early when nothing is active, when the two words of the
         * descriptor recorded at a_addr differ, or when less than xfer separates the block index
         * from the current source position. Otherwise the interleaved path reprograms phases and
         * table slots, then output DMA omod is pointed at the next window and the channel
         * advances.
         */
        protected static void doTBank(int c_stage, boolean intlv) {
        	IceHW.FTTStruct ph;
        	IceHW.TBStruct ps, pd; 
		int p_addr;	

                int a_addr, active, offs, ux;
		int omod, chan, chtop, src, base, bank, dst, wx;
		int pmask, pindx, pxfer;
		boolean odd;

		int lstage;
	
		p_addr = 0x480;
		if (c_stage == 4) {
			p_addr = 0x600;
			c_stage = 0;
		}

        	ph = (IceHW.FTTStruct)getObjectAt(p_addr);  
                active = ph.active;
		if (active == 0) return;
        	// Interleaved and plain passes keep separate descriptor-address words, at 0x15C and
        	// 0x158 past the structure.
        	if (intlv) a_addr = p_addr + 0x15C;
		else	   a_addr = p_addr + 0x158;
		
		src = arMem(a_addr);
        	if (src != 0) {
			if (dmaSync(src) != 0) {
				return;
			}
		}
		
        	if (c_stage == 0) {
                	wx = 0x60;
		} 
	        else if (c_stage == 1) {
        	        wx = 0xB0;
		}
                else {
        	        wx = 0x100;
       		}
        	pd = (IceHW.TBStruct)getObjectAt(p_addr + wx);  
        	ps = (IceHW.TBStruct)getObjectAt(p_addr + wx + 0x50);   

             	chan = pd.chan;
             	chtop = ph.chantop;

                // odd picks omodb for odd channels, except when all three mode bits are active.
                odd = ((chan & 1) != 0) && (active != 7);
                
		if (intlv) omod = 7;
                else if (odd) 
                        omod = ph.omodb;
                else    omod = ph.omoda;
		
		// clear active bank
		if (c_stage == ph.busy) {
		     	awBus(0x0100800C, 1 << omod+24);
			ph.busy = -1;
		     	if (chan == chtop) {
                        	ps.pindx = (ps.pindx + pd.prod) & ps.pmask;
		    	}
		     	ssBank(0);
		}
		
		// don't start if active
		if (intlv && (ph.busy >= 0)) {
			return;
		}
				
		// Stage 0 reads the source from the channel's table descriptor, slot 2*chan when
		// interleaved; later stages use getBase at chantop and otherwise ph.addr from the previous
		// call.
		if (c_stage == 0)
		     	src = arMem( 0xFD800000 + (intlv?((chan<<1)<<2):(chan<<2)));
		else if (chan == chtop) 
		     	src = getBase(pd, chan);
		else	src = ph.addr;

             	pmask = pd.pmask;
             	pindx = pd.index;
             	pxfer = pd.xfer;
             	int psize = pd.psize;

             	// The amount available is the source position minus the index, wrapped by psize,
             	// e.g. psize 0x1000, index 0xF00 and position 0x100 give 0x200.
             	wx = (src & pmask) - pindx;
             	if (wx < 0) wx += psize;
		if (wx < pxfer) {
			if (intlv) {
				if (chan == chtop) {
					if (ph.stages > 2) {
						// With more than two stages, a short interleaved pass at chantop toggles
						// cstage between 0 and 1.
						ph.cstage = 1 - ph.cstage;
					}
				}
			}
                       	return;
		}

		if (intlv) {
	     		ssBank(0);

			if (chan == chtop) {
                		ph.base = getBase(ps, chan);
			}
                	base = ph.base;

                        wx = ps.psize;
                	if (active != 7) wx <<= 1;
	
		     	lstage = ph.lstage;
			int incr = ps.phinc;
			int dinc = ps.dphinc;
			int phase = ps.tphase;
			int dphase = ps.tdphase;
			int wph = phase;
			int addr = 0x80000000;
			int cinc = 0x00010000;
			int nch = ps.mchan << 1;
                	// Loops once per mixed channel over odd slots 1, 3, 5. Bus registers at
                	// 0x80000000 plus 0x10000 per channel get the negated increment only on a
                	// stage change, and the phase only at chantop.
                	for (int sa = 1; sa < nch; sa += 2) { 
				if (c_stage != lstage) {
			     		awBus(addr+24, -incr);
				}
			     	if (chan == chtop) {
			     		awBus(addr+28, -wph);
                        	}	
			     	wph = wph + dphase;
				setupDMAt(sa, base);
				incr += dinc;
				base += wx;
				addr += cinc;
			}

		     	if (chan == chtop) {
                        	ps.tphase  += ps.tphinc;
                        	ps.tdphase += ps.tdphinc;
                	}	

                	if (active == 3) {
                        	if (odd) {
                                	base -= ps.psize;
                        	}
                        	else {
                                	base = ph.base+ps.psize;
                	 	}
                	}

			// Only stage 0 with more than two stages passes -1 to ssBank; every other case passes
			// 1.
			wx = (c_stage == 0)? -1:1;
                	if (wx < 0 && (ph.stages <= 2)) wx = 1;
		     	ssBank(wx);

			ph.lstage = c_stage;
			ph.busy = c_stage;
			ph.base = base;
		}
	
		// start DMA
		ux = 0;
                if (ph.stages < 0) {
                        ux = (chan & 0xE) << 5;
                }
                // A negative stage count adds (chan & 0xE) << 5, the same offset initTBank
                // applied; the window end wraps with pmask.
                offs = pindx + ux;
                wx = (offs + pxfer) & pmask;
		
		bank = src & ~pmask;
		dst = 0xFD803F00 + (omod<<3);
		awMem(dst+0, bank + offs);
		awMem(dst+4, bank + wx);
	
		awBus(0x01008008, 1 << omod+24);
		
		// increment to next source 
             	if ((active & 3) != 3) chan++;
		chan++;
		if (chan >= pd.nchan) {
			chan = chtop;
                    pd.index = (pindx + pd.cons) & pmask;
		}

                // increment to next dest.
                if (c_stage > 0) {
			wx = src + psize;
               		if ((active & 3) != 3) {
                        	wx += psize;
	        	}
			ph.addr = wx;
		}
		pd.chan = chan;

		// Saves the output descriptor address so the next call can check it with dmaSync.
		awMem(a_addr, dst);
		
       }

       /**
        * Clears the closed mode's bits from active, with any mode above 2 clearing all three. Mode
        * 2 drops ftt2, and when nothing stays active on a multi-stage setup bank bit 0 is cleared.
        */
       protected static void exitTBank(int mode) {
        	IceHW.FTTStruct ph;
                int active;
		int p_addr = 0x480;	

        	ph = (IceHW.FTTStruct)getObjectAt(p_addr);  
		if (mode > 2) mode = 7;
		if (mode == 2) ftt2 = 0;
        	active = ph.active & (~mode);
        	ph.active = active;

		if (active == 0) {
                	if (ph.stages > 1) ssBank(0);
		}
	}

	/**
	 * For example, pstrt 0x1000, psize 0x400, chan 2 and pindx 8 give pcfg|0x1808.
	 */
	static int getBase(IceHW.TBStruct pd, int chan) {
		int a = pd.pcfg|(pd.pstrt+(pd.psize*chan)+pd.pindx);
                return a;
        }

	/**
	 * Takes the word at 0x5E0 and writes it to 0x80490000. A negative stage keeps the low 15 bits,
	 * zero clears bit 0, and a positive stage leaves it unchanged.
	 */
	static void ssBank(int stage) {
		int p_addr = 0x80490000;	
		int ctl = arMem(0x5E0);
		if (stage < 0) ctl &= 0x7FFF;
		if (stage == 0) ctl &= 0xFFFFFFFE;
	        awBus(p_addr, ctl);
	}
}
