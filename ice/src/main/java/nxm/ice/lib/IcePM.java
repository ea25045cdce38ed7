/*
 * Runs a device-side polling loop that serves host messages from a mailbox at 0xFD000000 and
 * commands from a bus command FIFO, and programs DMA descriptors. run resets DMA and the FIFO
 * once, then on each pass handles any pending mailbox message, calls processAlgorithm while
 * runMode is 2, serves the FIFO when it reports entries, and bumps the heartbeat word. Static
 * fields carry state between calls: runMode, the two delay slots set by setupDelay, and the debug
 * words that wdbg publishes. Hardware access goes through helpers and the maddr/mdata pair
 * inherited from IceJVM.
 */
package nxm.ice.lib;

public class IcePM extends IceJVM
{
        public static final int CF_SNIFF     = 0x04020000;
        public static final int CF_RESET     = 0x04020008;
        public static final int CF_SLOTS     = 0x04020008;
        public static final int CF_XFER      = 0x04020010;

        public static int runMode;
        /**
         * Delay slots filled by setupDelay, A for an even master channel and B for an odd one; a
         * zero dcfg means the slot is unused.
         */
        public static int dcfgA, dcfgB, delayA, delayB;
        public static int dbg1, dbg2, dbg3;


        public static void run() {
                int mgen = 0x01CE0123; // heartbeat counter, written to the mailbox each pass

                awMem(HBT, mgen);
                reset();
                resetCmdFifo(1);
                while (true) {
                        processMessages();
                        if (runMode == 2) {
                                processAlgorithm();
                        }
			// The low 12 bits of CF_SLOTS are treated as the count of FIFO entries, so the FIFO is
			// only looked at when that count is nonzero.
			int cp = arBusSync(CF_SLOTS) & 0xFFF;
                        if (cp > 0) {
				int cpsniff = arBus(CF_SNIFF);

                                // A sniff word without 0x1CE in its top 12 bits is logged through
                                // cleanupCmdFifo instead of parsed; otherwise its low 4 bits set
                                // the entry count needed first, e.g. sniff 0x1CE00003 waits until
                                // cp reaches 3.
                                if ((cpsniff & 0xFFF00000) != 0x1CE00000) {
                                        cleanupCmdFifo();
                                }
				else {
		     			if (cp >= (cpsniff & 0xF)) {
                                        	processCmdFifo();
				 	}
                                }
                        }
                        awMem(HBT, mgen++);
                }
        }

        public static void wdbg() {
                awMem(0x300, dbg1);
                awMem(0x304, dbg2);
                awMem(0x308, dbg3);
        }

        /**
         * A negative sflg pulses CF_RESET with 1 then 0; any other value is written twice as
         * given, so run's call writes 1 twice.
         */
        public static void resetCmdFifo(int sflg) {
                awBus(CF_RESET, (sflg < 0) ? 1 : sflg);
                awBus(CF_RESET, (sflg < 0) ? 0 : sflg);
        }

        public static void cleanupCmdFifo() {
                dbg2 = arBus(CF_RESET);
                dbg3 = arBus(CF_XFER);
                wdbg();
        }

        /**
         * Reads a header and a target offset from CF_XFER. Header 0x1ce10004 is a write of cl
         * bytes (4 to 0x100) whose words all go to soffset. Header 0x1ce20002 reads soffset and
         * sends 0x1ce30002 and the value back through CF_XFER. Any other header is dropped after
         * the two reads.
         */
        public static void processCmdFifo() {      
                int cmd = arBus(CF_XFER);
                int soffset = rBus(); 

                if (cmd == 0x1ce10004) {
                	int cl = rBus(); 
               		int cdata = rBus(); 

		     	if ((cl < 4) || (cl > 0x100)) {
                        	cleanupCmdFifo();
                        	return;
                     	}
                     	aBus(soffset);
                     	awBus(soffset, cdata);
			// cl counts bytes and the first word is already written, e.g. cl 12 leaves two more
			// words to fetch.
			cl -= 4;
		     	while (cl > 0) {
				// Waits with no time limit until the FIFO reports an entry, so a write does not
				// return until every word has arrived.
				while (true) {
					if ((arBusSync(CF_SLOTS) & 0xFFF) > 0) {
						break;
					}
				}
                        	awBus(soffset, arBus(CF_XFER));
				cl -= 4;
		     	}
	     	}	
		else if (cmd == 0x1ce20002) {
		     	aBus(soffset);
                     	int cdata = arBus(soffset);
		     	awBus(CF_XFER, 0x1ce30002); 
		     	awBus(CF_XFER, cdata);
		}
        }

        /**
         * Handles mailbox headers whose low byte is 0x77: bits 8 to 23 give a byte count, the next
         * word is taken as the address, and mdata is read into sdata once per 4 bytes. For
         * example, header 0x55000877 gives cl 8 and two reads. The header is then overwritten with
         * 0xAA0000aa.
         */
        public static void processWRB(int cmm) {
                int csad = 0xFD000000;
                int cl = (cmm >> 8) & 0xFFFF; 
                int addr;

		maddr = csad+4;
		addr = mdata;
		saddr = addr;
                while (cl > 0) {   
                   	sdata = mdata;
                   	cl -= 4;
                }
		maddr = csad;
		mdata = 0xAA0000aa;
        }

        /**
         * Returns at once unless the header's top byte is 0x55. Otherwise three argument words
         * follow: arg1 bits 0 to 5 pick the command and bits 16 and up the byte length, and data
         * sits from 0xFD000010. Afterwards the header becomes 0xaa0000aa with the reply length
         * from bit 8, which write commands set to 0.
         */
        public static void processMessages() {
                maddr = 0xFD000000;
                int cmm = mdata;
                int arg0, arg1, arg2, len, count;
                int addr, cmd, mode, algType, filt, dcfg, dl;

                if ((cmm >> 24) != 0x55) {
                        return;
                }
                if ((cmm & 0xFF) == 0x77) {
                        processWRB(cmm);   
                        return;
                }
                arg0 = mdata;
                arg1 = mdata;
                arg2 = mdata;
                // For example, arg1 0x00200003 gives cmd 3 (memr), len 0x20 and count 8.
                cmd  = arg1 & 0x3F;
                len = arg1 >> 16;
                addr = 0xFD000010;
                count = len >> 2;

                switch (cmd) {
                case 0x01:
                        busr(arg2, addr, count);
                        break;
                case 0x02:
                        busw(arg2, addr, count);
                        len = 0;
                        break;
                case 0x03:
                        memr(arg2, addr, count);
                        break;
                case 0x04:
                        memw(arg2, addr, count);
                        len = 0;
                        break;
                case 0x06:
                        initAlgorithm();
                        if (arg2 ==-1) {
                                resetCmdFifo(arg2);
                        }
                        break;
                case 0x07:
                        modifyAlgorithm(addr, count);
                        break;
                case 0x08:
                case 0x09:
                        mode = arg2 & 0xFFFF;
                        algType = arg2 >> 16;
                        filt = mdata;
                        dcfg = mdata;
                        dl = mdata;
			if (dcfg != 0) {
                                setupDelay(dcfg, dl);
			}			 
			if (cmd == 0x08) {
                                openAlgorithm(mode, algType, filt);
			}
			else {
                                closeAlgorithm(mode, algType, filt);
			}
                        break;
		// default only matches unlisted numbers and still writes the reply header with len
		// unchanged.
		default:
			break;     

		case 0x0E:
                        busrwm(arg2, addr, count);
			break;
		case 0x0F:
                        memi(addr, count);
                        len = 0;
			break;
                }
                maddr = 0xFD000000;
                mdata = 0xaa0000aa | (len << 8); 
        }

        public static void initAlgorithm() {
                resetDMA();
                runMode = 0; 
                dcfgA = 0; 
                dcfgB = 0; 
        }

        public static void openAlgorithm(int mode, int algType, int filt) {
                awBus(0x01008008, filt);
        }

        public static void processDelays() {
                if (dcfgA != 0) {
                       processDelay(dcfgA, delayA);
                }
                if (dcfgB != 0) {
                       processDelay(dcfgB, delayB);
                }
        }
   
        /**
         * Splits dcfg into ctl (bits 0 to 7), mas (8 to 11) and sas (12 to 15), e.g. 0x3205 gives
         * ctl 5, mas 2, sas 3. An even mas stores into slot A and sets bit 27 of ctl; both
         * descriptors are then written with ctl and -1.
         */
        public static void setupDelay(int dcfg, int dl) {
                int mas = (dcfg >> 8) & 0xF;
                int sas = (dcfg >> 12) & 0xF;
                int ctl = dcfg & 0xFF;

		if ((mas & 1) == 0) {
                	dcfgA = dcfg;
                	delayA = dl;
                	ctl |= 0x08000000;
		}
		else {
                	dcfgB = dcfg;
                	delayB = dl;
		}
		setupDMAo(mas, ctl, -1);
		setupDMAi(sas, ctl, -1);
        }

        /**
         * Skips while bit sas+24 of 0x01008000 is set. Otherwise the lead of cwp over crp is taken
         * modulo 0x08000000, e.g. cwp 0x100 and crp 0x07FFFF00 give 0x200, and once it exceeds dl
         * by more than 4096 the slave read pointer moves 4096 ahead.
         */
        public static void processDelay(int dcfg, int dl)
        {         
		int mas, sas, ccr, dccr, cwp, crp, va;
		
                mas = (dcfg >> 8) & 0xF;
                sas = (dcfg >> 12) & 0xF;

		ccr = 1 << (sas + 24);
		if ((arBus(0x01008000) & ccr) != 0) {
			return;
		}
		cwp = arMemSync(0xFD803F40 + (mas * 8));
		crp = arMemSync(0xFD803F00 + (sas * 8));
		dccr = cwp - crp;
		if (dccr < 0) dccr += 0x08000000;
		if ((dccr - dl) > 4096) {
			// advance the read pointer, keeping its wrap bit
                	va = (crp & 0x08000000) | ((crp + 4096) & 0x07FFFFFF); 
		     	awMem(0xFD803F00 + (sas * 8) + 4, va);
			awBus(0x01008008, ccr);
		}
        }

        public static void processAlgorithm() {
        }

        public static void closeAlgorithm(int mode, int algType, int filt) {
                awBus(0x0100800C, filt);

                if (arBus(0x01008000) == 0) {
                        resetDMA();
                } 
        }

        public static void modifyAlgorithm(int arg1, int arg2) {
        } 

        /**
         * A zero header has top byte 0, so processMessages sees no pending message afterwards.
         */
        protected static void reset() {
		resetDMA();
                runMode = 0;
                awMem(0xFD000000, 0);
        }

        /**
         * Pulses 0x01008000 with -1 twice around udelay(20), clears 8 input, 8 output and 32 table
         * descriptors, then re-arms output descriptors 2 and 3 with control 0x02.
         */
        protected static void resetDMA() {
		int sa;

                awBus(0x01008000, -1);
                udelay(20);
                awBus(0x01008000, -1);

                for (sa = 0; sa < 8; sa++) {
                        setupDMAi(sa, 0, 0);
                }
                for (sa = 0; sa < 8; sa++) {
                        setupDMAo(sa, 0, 0);
                }
                for (sa = 0; sa < 32; sa++) {
                        setupDMAt(sa, 0);
                }
                awBus(0x01008004, 0x20); 

                setupDMAo(2, 0x02, -1);
                setupDMAo(3, 0x02, -1);
        }

        /**
         * The descriptor helpers write a control word and a second word at a base plus 8 bytes per
         * index, or one word per 4 bytes at 0xFD800000 for setupDMAt; processDelay and IceV6M read
         * these addresses back.
         */
        static void setupDMAno(int sa, int cw, int rw) {
                maddr = 0xFD803FC0 + (sa * 8);
                mdata = cw;
                mdata = rw;
        }

        static void setupDMAo(int sa, int cw, int rw) {
                maddr = 0xFD803F40 + (sa * 8);
                mdata = cw;
                mdata = rw;
        }

        static void setupDMAi(int sa, int cw, int rw) {
                maddr = 0xFD803F00 + (sa * 8);
                mdata = cw;
                mdata = rw;
        }

        static void setupDMAt(int sa, int cw) {
                maddr = 0xFD800000 + (sa * 4);
                mdata = cw;
        }

        /**
         * Returns the difference of two consecutive words at addr. Zero means they match.
         */
        protected static int dmaSync(int addr) {
                maddr = addr;
                int rv = mdata;
                return rv - mdata;
        }

	/**
	 * Returns the number of polls taken once no bit of rr is set in 0x01008000. The first 257
	 * polls run back to back and later ones wait udelay(10). After 4080 polls it writes rr to
	 * 0x0100800C and returns -1.
	 */
	public static int wait4route(int rr) {
                final int  TIMEOUT  = 4080;
		int dr, cd;
 
		for (cd = 0; cd < TIMEOUT; cd++) {
			dr = arBus(0x01008000);
			if ((rr & dr) == 0)
			     return cd;
			if (cd > 256) {
				udelay(10);
			}
		}
		awBus(0x0100800C, rr);
		return -1;
	}


}
