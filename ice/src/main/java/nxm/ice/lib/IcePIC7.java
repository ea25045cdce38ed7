/*
 * Runs a card-side service loop that answers host requests and moves data between host buffers and
 * card buffers. run polls two sources without end: a bus message register, handled by processMsg,
 * and a shared-memory mailbox whose top byte is 0x55, handled by processMessages. It also walks a
 * zero-terminated queue of port descriptor pointers at 0xfd01fe00, passing each one to processDMA.
 * processDMA uses portStart, portStop and the wait4* helpers to program the transfer engine. All
 * state is held in static fields and in the descriptors, so every method assumes a single caller
 * thread.
 */
package nxm.ice.lib;

/**
 * Its static fields persist across loop passes; reset and initAlgorithm set runMode back to 0.
 */
public class IcePIC7 extends IceJVM
{
	/**
	 * Set to 1 by processMsg command 9 when ext is non-negative, and to 0 otherwise.
	 */
	public static int runMode;
	/**
	 * Direction of the last programmed transfer; processDMA drains the engine of that direction
	 * before switching.
	 */
	public static int lastDir;
	/**
	 * Running memory address for adon_rwiob's memory mode; set by adr 4 or 12 and advanced by 4 on
	 * each data access.
	 */
	public static int baddr;
	/**
	 * Byte address of the next queue slot; processDMA advances it by 4 and run rewinds it to the
	 * base when it reaches the zero terminator.
	 */
	public static int dmaqp;
	/**
	 * One-entry cache, used with lastStkOff, so that processDMA repeats the division only when the
	 * descriptor address changes.
	 */
	public static int lastStkLoc;
	public static int lastStkOff;

	/**
	 * The pass counter fcnt is written as a heartbeat on every pass, and to a bus register at the
	 * end of each queue sweep. Before rewinding, the number of slots just visited is stored at
	 * 0xfd01fdf4; for example, dmaqp at 0xfd01fe0c gives 3.
	 */
	public static void run() {
		reset();
		for ( int fcnt = 1; ; fcnt++ ) {
			if ( (arBus(0x2000048) & 0x10000) != 0 ) processMsg();
			if ( (arMem(0xfd000000) >> 24) == 0x55 ) processMessages();
			int ptr = arMem(dmaqp);
			if ( ptr != 0) {
				// Queue slots hold word indexes, so the shift turns them into byte addresses.
				processDMA(ptr << 2);
			} else {
				awMem(0xfd01fdf4, (dmaqp - 0xfd01fe00) >> 2);
				dmaqp = 0xfd01fe00;
				awBus(0x200007c, fcnt);
			}
			awMem(0xfd00fffc, fcnt);
		}
	}

	/**
	 * Decides by the top byte: 0xfd and zero give 0 (memory), anything else gives 1 (bus). For
	 * example, 0x02000048 gives 1 and 0xfd01fe00 gives 0.
	 */
	public static int isBus(int ioadr) {
		int iobase = ioadr & 0xff000000;
		if ( iobase == 0xfd000000 ) return 0;
		if ( iobase != 0 ) return 1;
		return 0;
	}

	/**
	 * Returns at once when bit 0x8000000 is set, the same bit rafifo waits on. Otherwise it spins,
	 * with no timeout, until bit 0x10 clears, then sets bit 4.
	 */
	public static void resetFifo() {
		int cmd = arBus(0x2000048);
		if ( (cmd & 0x8000000) != 0 ) return;
		while ( (cmd & 0x10) != 0 ) cmd = arBus(0x2000048);
		awBus(0x2000048, cmd | 4);
	}

	/**
	 * Reads a four-word request and, unless a case returns early, writes rval to 0x2000070 as the
	 * reply. rval defaults to data. Cases that stream through the FIFO write their own reply
	 * first, because the sender may wait for it before feeding data.
	 */
	public static void processMsg() {
		int cmd = arBus(0x2000060);
		int ext = arBus(0x2000064);
		int data = arBus(0x2000068);
		int data1 = arBus(0x200006c);
		// ext is a word index; ioadr is its byte address.
		int ioadr = ext << 2;
		int rval = data;

		switch ( cmd ) {
		case 1:
			if ( isBus(ioadr) != 0 ) awBus(ioadr, data); else awMem(ioadr, data);
			break;
		case 2:
			rval = isBus(ioadr) != 0 ? arBus(ioadr) : arMem(ioadr);
			wait4dma(16);
			break;
			// read-modify-write
		case 3:
			rval = (arMem(ioadr) & ~data1) | (data & data1);
			awMem(ioadr, rval);
			break;
// BUS block operations through the FIFO
		case 4: {
			// The count is sent as the reply before streaming; data1 bit 4 selects FIFO-to-target
			// (wfifo) or target-to-FIFO (rfifo).
			int cnt = data & 0xffff;
			resetFifo();
			awBus(0x2000070, cnt);
			if ( (data1 & 4) != 0 ) wfifo(ioadr, cnt); else rfifo(ioadr, cnt);
			return;
		}
		case 7:
			rval = data | (ext << 28);
			writemod(rval);
			break;
		case 8: {
			int device = data1 & 0xffff0000;
			// A data1 of 4 or less is a single direct bus write. Otherwise the low half is a byte
			// length that is drained from the FIFO in 4-byte words, or sent through adon_wrb when
			// a device is given in the high half.
			if ( data1 <= 4 ) {
				awBus(ext, data);
				break;
			}
			int length = data1 & 0xffff;
			if ( length > 4 ) resetFifo();
			awBus(0x2000070, 0);
			if ( device != 0 ) {
				adon_wrb(ext, data, length, device);
			} else {
				for ( ; length > 0; length -= 4 ) awBus(ext, rafifo());
			}
			return;
		}
		case 9:
			if ( ext >= 0 ) {
				initMC();
				runMode = 1;
			} else runMode = 0;
			break;
		case 10:
			rval = adon_tc(ioadr, data, data1);
			break;
		case 11:
			rval = adon_mstat(ext);
			break;
		case 12:
			rval = adon_nstat(ext);
			break;
// Update DMA status
		case 13: {
			IceHW.DMAStruct dma1 = (IceHW.DMAStruct) getObjectAt(ioadr);
			if ( dma1.todo != 0 ) {
				dma1.stat = -dma1.stat;
				rval = dma1.hxfer;
			} else rval = 0;
			break;
		}
		case 14:
		case 15: {
			// Moves ext bits 6-7 to address bits 26-27 and keeps the low 6 bits, the same layout
			// writemod uses. For example, ext 0x45 gives 0x4400005.
			int idreg = ((ext & 0xc0) << 20) | 0x400000 | (ext & 0x3f);
			if ( cmd == 14 )
				 awBus(idreg, data);
			else rval = arBus(idreg);
			break;
		}
		case 16:
			resetFifo();
			awBus(0x2000070, 0);
			adon_rwiob(ext, data, data1, false);
			return;
		case 17:
			rval = adon_rwiob(ext, data, data1, true);
			break;
		case 19: {
			IceHW.DMAStruct dma1 = (IceHW.DMAStruct) getObjectAt(ioadr);
			awBus(0x2000078, dma1.hcycle);
			awBus(0x2000074, dma1.hindex);
			int coff = dma1.cindex - dma1.caddr;
			// The card offset is clamped to 16 bits so that stat fits in the upper half. For
			// example, 0x12345 becomes 0xffff.
			if ( coff > 0xffff ) coff = 0xffff;
			rval = coff | (dma1.stat << 16);
			break;
		}
// JTAG commands
		case 20: {
			// ext -10 feeds data FIFO words through dojtagx. -11 shifts cnt memory words, starting
			// at word index data. -12 shifts the first memory word and then zeros, storing each
			// read-back word in place. Any other ext is a single dojtag.
			if ( ext == -10 ) {
				resetFifo();
				awBus(0x2000070, 0);
				for ( int count = 0; count < data; count++ ) {
					dojtagx(0, rafifo(), data1 | 0xf);
				}
				return;
			}
			if ( ext != -11 && ext != -12 ) {
				rval = dojtag(ext, data, data1);
				break;
			}
			int cnt = data1 & 0xffff;
			int ccmd = data1 & 0xffff0000;
			rval = arMem(data << 2);
			for ( int j = 0; j < cnt; j++, data++ ) {
				if ( ext == -11 )
					dojtag(0, arMem(data << 2), ccmd | 0xf);
				if ( ext == -12 ) {
					// The 0xf00 bits in the key make dojtag return the read-back word; clearing
					// rval afterwards means only the first shift sends real data.
					awMem(data << 2, dojtag(0, rval, ccmd | 0xf0f));
					rval = 0;
					}
			}
			break;
		}
		case 22:
			rval = dompio(ext, data, data1);
			break;
		case 23:
			// Replies before the delay and the two writes, so the sender is not held for 10000
			// delay units.
			awBus(0x2000070, rval);
			udelay(10000);
			awBus(0x80000, ext);
			awBus(0x80000, data);
			return;
// MEM DMA operations
		case 26: {
			rval = data1;
			wait4dma(16);
			int mcsr;
			// A negative data1 is a card-bound copy of -data1 units, set up through setupDMAi
			// before the host engine starts. A positive data1 sets up setupDMAo after the host
			// engine finishes. Zero starts the host engine with no card side.
			if ( data1 < 0 ) {
				rval = -data1;
				setupDMAi(1, data | 0x1f, data + rval);
				awBus(0x1008008, 0x2000000);
				mcsr = 0x30;
			} else {
				awBus(0x1008010, 0);
				mcsr = 0x1010;
			}
			// The host address is split: ext<<6 gives the low part, ext>>26 the high bits, and a
			// nonzero high part adds 0x800 to the control word. processDMA splits hadr the same
			// way.
			awBus(0x2000058, (ext << 6));
			int extx = ext >> 26;
			if ( extx > 0 ) mcsr |= 0x800;
			awBus(0x2000044, extx);
			awBus(0x200005c, rval);
			awBus(0x2000048, mcsr);
			wait4dma(256);
			if ( data1 > 0 ) {
				setupDMAo(1, data | 0x1f, data + rval);
				awBus(0x1008008, 0x20000);
				}
			wait4dma(16);
			break;
		}
		case 27:
		case 28: {
			int key = cmd == 27 ? 0xa5a5 : 0xd2d2;
			int ctl = data1 | 0xf;
			dojtag(-2, key, ctl);
			dojtag(-2, ext, ctl);
			dojtag(-2, 0xb4b4, ctl);
			// Only this step carries 0xf00 key bits, so it alone returns read-back data as the
			// reply.
			rval = dojtag(-2, data, 0xf0f | data1);
			dojtag(-2, -1, ctl);
			dojtag(-2, -1, 0xf);
			break;
		}
		case 29:
			resetFifo();
			awBus(0x2000070, 0);
			adon_wriop(ext, data, data1);
			return;
		case 30:
			maddr = ioadr;
			// Passes mdata through aBus and wBus data1 times; a zero or negative data1 does
			// nothing.
			for ( ; data1 > 0; data1-- ) {
				aBus(mdata);
				wBus(mdata);
			}
			break;
		case 31:
			// Bracketed by writes of 0 and 1 to data. Five mdata words go to data1 at offsets 0,
			// 4, 8, 16 and 20, and the word at offset 8 has the value read at data+11 subtracted.
			awBus(data, 0);
			maddr = ioadr;
			awBus(data1, mdata);
			data1 += 4;
			rval = arBus(data + 11);
			awBus(data1, mdata);
			data1 += 4;
			awBus(data1, mdata - rval);
			data1 += 8;
			awBus(data1, mdata);
			data1 += 4;
			awBus(data1, mdata);
			awBus(data, 1);
			break;
		default:
			break;
		}
		awBus(0x2000070, rval);
	}

	public static void processDMA(int ptr) {
		// Handles one queue entry per call. It first advances dmaqp, so every early return still
		// moves on to the next entry.
		IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(ptr);
// Get PORT and direction
		int dir = dma.dir;
		dmaqp += 4;
// If ready to receive data process only disable bit
		if ( dma.todo == 0 ) {
			 if ( dma.stat > 0 ) portStop(dma);
			 return;
			}
		if ( dma.stat == 0 && (dir <= 0 || dma.todo == -1) ) portStart(dma);

// Reset index registers
		if ( dma.todo == -1 ) {
			if ( dma.master == -1 && dma.hind != 0 ) {
				int hindex = arBus(dma.hind << 2);
				if ( ((hindex & 0xff000000) == 0) && ((dma.hindex & 0xff000000) != 0) ) dma.hcycle++;
				dma.hindex = hindex;
				}
			return;
			}
		int cindp = dir == 3 ? dma.cind : dma.cindp;
		int chaser = arMemSync(cindp << 2);
		// For dir -2 the card pointer is copied into hindex. A backwards step counts as a host
		// wrap, and a chaser of 0 or 1 is replaced by haddr.
		if (dir == -2) {
			if ( chaser < dma.hindex ) {
				if ( chaser <= 1 ) chaser = dma.haddr;
				dma.hcycle++;
				if ( dma.todo > 0 ) --dma.todo;
				}
			dma.hindex = chaser;
			updateHIP(dma, chaser);
			return;
			}
// Determine how much to transfer
		int hend = dma.haddr + dma.hsize;
		int hleft = hend - dma.hindex;	/* amount left in the host buffer */
		// hleft is the smallest of: space to the buffer end, distance to the next 0x4000000
		// boundary, frame size and hxfer. For example, hindex 0x3fffff00 gives wrapm 0x100.
		int wrapm = 0x4000000 - (dma.hindex & 0x3ffffff);
		if ( hleft > wrapm ) hleft = wrapm;
		if ( dma.frame != 0 ) {
			if ( dma.appp == 0 ) dma.appp = (dma.frame & 0xffff) << 3;
			int appp = dma.appp;
			if ( appp < 0 ) appp = -appp;
			if ( hleft > appp ) hleft = appp;
			}
		if ( hleft > dma.hxfer ) hleft = dma.hxfer;
		// The card-side amount is hleft scaled by 16.
		int hxfer1 = hleft << 4;
		int csize = dma.csize;
		int cend = dma.caddr + csize;
		int hindrq = dma.hindex + hleft;						/* next hindex */
		if ( hindrq >= hend ) hindrq = dma.haddr;
		int cindrq = dma.cindex + hxfer1;						/* next cindex */
		if ( cindrq >= cend ) cindrq -= csize;				/* wrap */
		// The chaser is masked to a 64-byte boundary and turned into a word index for comparison
		// with cindex.
		int cptr = (chaser & 0x7fffffc0) >> 2;								/* read from address */
		int cavail = cptr - dma.cindex;								/* may have wrapped */
		// A negative distance means the card pointer has wrapped. Equal pointers on an idle port
		// that has never cycled (dir not 3) mean the whole buffer counts as available.
		if ( cavail < 0 || (cavail == 0 && dma.stat == 0 && dma.ccycle == 0 && dir != 3) ) cavail += csize;
		int cfree = csize - cavail;	/* available free space */
		// Inbound ports (dir < 0) wait for a full hxfer1 of data. A miss is counted when less than
		// a quarter of the buffer is free and there is no framing.
		if ( dir < 0 ) {
			if ( cavail < hxfer1 ) return;
			if ( cfree < (csize >> 2) && dma.frame == 0 ) dma.miss++;
		} else if ( dir != 2 ) {
			if ( dir == 3 ) {
				// For dir 3, stat 0 becomes 3 at start, and the enable is held back until half the
				// buffer is filled. An underrun counts a miss, writes the enable to 0x100800c and
				// sets stat 2. The transfer then runs as dir -3.
				if ( dma.stat != 1 ) {
					if ( dma.stat == 0 ) {
						dma.stat = 3;
						portStart(dma);
						}
					if ( cavail < (csize >> 1) ) return;
					awBus(0x1008008, dma.enb);
					dma.stat = 1;
					}
				dma.fcny = cavail;
				if ( cavail < hxfer1 ) {
					dma.miss++;
					awBus(0x100800c, dma.enb);
					dma.stat = 2;
					}
				int cdelta = (arMemSync(dma.cindp << 2) >> 2) - dma.cindex;
				if ( cdelta >= 0 && cdelta < hxfer1 ) return;
				dir = -3;
			} else if ( dma.todo == -17 ) {
				// Once the card pointer moves, the current cindex is posted at word cindp+1, and
				// the port is started or re-enabled.
				if ( dma.appp == 0 && cptr != dma.cindex ) {
					wait4route(0x20000);
					awMem((dma.cindp+1) << 2, dma.cindex << 2);
					if ( dma.stat == 0 ) {
						dma.stat = 2;
						portStart(dma);
						} else {
						awBus(0x1008008, dma.enb);
						}
					dma.cind = dma.cindex;
					}
				dma.appp = arBus(0x1008000) & dma.enb & 0xff0000;
				if ( cavail != 0 && (cavail < csize>>2) ) return ;
				int stkoff;
				if ( ptr == lastStkLoc ) {
					stkoff = lastStkOff;
				} else  {
					// Treats 48-byte descriptor slots from 0xfd01c000 as an offset into the bus
					// register block at 0x2000080. The result is cached so the division runs only
					// when ptr changes.
					stkoff = _idiv((ptr - 0xfd01c000) & 0xffff, 48);
					lastStkLoc = ptr;
					lastStkOff = stkoff;
				}
				dma.hind = arBusSync(0x2000080 + stkoff);
				int delta = dma.hind - dma.hindex;
				// Waits until the host index has moved at least hxfer past hindex.
				if ( delta >= 0 && delta < dma.hxfer ) return ;
			} else if ( dma.todo == -19 ) {
				if ( dma.stat == 0 && cfree >= csize ) portStart(dma);
				if ( cavail < hxfer1 ) return;
				// After the first host cycle, dir 0 skips engine programming but still advances
				// the indexes. On the first cycle, a cindrq that wraps to caddr is pushed to
				// caddr+csize so that the ccycle check below does not count it.
				if ( dma.hcycle > 0 ) dir = 0;
				else if ( cindrq == dma.caddr ) cindrq += csize;
			} else {
// Non-append ports
				if ( dma.stat == 0 && cfree >= (csize >> 1) ) portStart(dma);
				// Non-append ports keep 0x100 of slack beyond the transfer.
				if ( cavail < hxfer1 + 0x100 ) return;
// increment miss count
				if ( dma.stat != 0 && cfree < (csize >> 2) ) dma.miss++;
			}
		}
// Execute DMA transfer
		boolean transfer = true;
		// With framing, appp counts through the current frame. A negative reload skips frames: the
		// card index advances but the host index stays. For example, frame 0x20004 gives size 0x20
		// and reload -0x20, so each transferred frame is followed by one skipped frame, given
		// enough room and hxfer.
		if ( dma.frame != 0 ) {
			if ( dma.appp <= 0 ) {
				dma.appp += hleft;
				hindrq = dma.hindex;
				transfer = false;
				} else { 
				dma.appp -= hleft;
				if ( dma.appp == 0 ) dma.appp = ((dma.frame & 0xffff) << 3) * (1 - (dma.frame >> 16));
			}
		}
		if ( transfer && dma.todo != -14 ) { 
		// setup MEM<->MC dma 
			int cadr = ((dma.cindex<<2) | (chaser & 0x1f));
			int cadrq = cindrq << 2;
			int hadr = dma.hindex;
			// Before reusing the engine in the other direction, it waits for the previous
			// direction's activity to drain.
			if ( dir != lastDir ) { 
				if ( lastDir <= 0 ) wait4dma(16); else wait4route(0x20000);
				awBus(0x1008010, 0); }
			if ( dir != 0 ) {
				if ( dir < 0) {
					// Inbound lengths are padded to 32 units by starting earlier on both sides,
					// and the card address wraps back into the buffer. For example, hleft 0x45
					// gives pad 0x1b, hleft 0x60 and cadr moved back by 0x6c0.
					int unaligned = hleft & 0x1f;
					if ( unaligned != 0 ) {
						int pad = 0x20 - unaligned;
						hleft += pad;
						hadr -= pad;
						cadr -= (pad << 6);
						if (cadr < (dma.caddr << 2)) cadr += (csize << 2);
						}
					// On a route timeout the error is counted, and the indexes are left unchanged
					// so the same span is retried on a later pass.
					if ( wait4route(0x2000000) < 0) {
					 	unlockDMA(dma);
						return; 
						}
					setupDMAi(1, cadr, cadrq);
					wait4dma(16);
					awBus(0x1008008, 0x2000000);
					} else { 
					if ( dir == 2 )	wait4dma(16); else {
						if ( wait4route(0x20000) < 0) {
						 	unlockDMA(dma);
							return; 
								}
						awBus(0x1008010, 0);
						}
					}
				}
			if ( dir != 0 ) {
				int mcsr = dma.mcsr;
				awBus(0x2000058, (hadr << 6)); 
				awBus(0x2000044, (hadr >> 26));
				awBus(0x200005c, hleft << 6);
				awBus(0x2000048, mcsr);
				wait4dma(256);
				}
			// Outbound card-side descriptors are programmed only after the host engine has
			// finished.
			if (dir == 1) {
				setupDMAo(1, cadr, cadrq);
				awBus(0x1008008, 0x20000);
				}
			updateHIP(dma, dma.hindex);
			lastDir = dir;
		}						  
		if ( cindrq < dma.cindex ) dma.ccycle++;
		dma.cindex = cindrq;
		if ( hindrq < dma.hindex ) {				/* host buffer is wrapped */
			dma.hcycle++;
			if ( dma.todo >= 1 ) --dma.todo;
			if ( dma.todo == 0 && dma.chain != 0 ) {
				int chainAddr = dma.chain << 2;
			    dma.haddr  = arMem(chainAddr);
			    dma.hsize  = arMem(chainAddr += 4);
			    dma.todo   = arMem(chainAddr += 4);
			    dma.chain  = arMem(chainAddr += 4);
				hindrq = dma.haddr;
				}	
			int mcsr = readmod(dma.mcfg);
			if ( (mcsr & 4) != 0 ) {
				dma.err = (mcsr >> 8) & 0xff;
				// A status error code of 0 is stored as 256, so err is still nonzero.
				if ( dma.err == 0 ) dma.err = 256;
				}
			}
		dma.hindex = hindrq;
	}

	/**
	 * Computes the enable set as it will be after this port starts, and resets each feed group
	 * only on its transition from no bits to some bits.
	 */
	public static void portStart(IceHW.DMAStruct dma ) {
		int side = getside(dma);
		int dir = dma.dir;
		int en0 = arBus(0x1008000);
		int en1 = en0 | dma.enb;
		// The control word is kept at 0xfd01ffb4 and copied to 0x1008004. The memory copy is what
		// later calls read and modify.
		int cr = arMem(0xfd01ffb4) & ~0xe0;
		if ( ((dma.feed) & 0xf) != 0 ) {
			if ( ( en1 & 0x40003a00) != 0  && (en0 & 0x40003a00) == 0 )  awBus(0x40000000, 1);
			if ( ( en1 & 0x8000c500) != 0  && (en0 & 0x8000c500) == 0 )  awBus(0x80000000, 1); 
			if ( ( en1 & 0x1200) != 0  && (en0 & 0x1200) == 0 )  awBus2z(0x40000010); 
			if ( ( en1 & 0x2800) != 0  && (en0 & 0x2800) == 0 )  awBus2z(0x40000014);
			if ( ( en1 & 0x4100) != 0  && (en0 & 0x4100) == 0 )  awBus2z(0x80000010);
			if ( ( en1 & 0x8400) != 0  && (en0 & 0x8400) == 0 )  awBus2z(0x80000014);
		}
		if ( ( (en1 & 0x4045153 )!=0) != ( (en1 & 0x808a8ac ) != 0) ) cr |= 0x20;
		if ( (en1 & 0x400000) == 0 || (en1 & 0x800000 ) == 0 ) cr |= 0x80;
		if ( (dma.mcfg & 0x200000) != 0 ) { 
			cr |= 0x20;
			if ( (en1 & 0x99) != 0 ) cr |= 0x40;
		}
		if ( (dma.flags & 0x80000000) != 0 ) {
			if ( dir < 0 ) cr |= (1 << 25); else if ( (dma.flags & 0x100000) == 0 ) { 
				cr |= (1 << 24);
				awBus(0x1008008, 0x10000);
				}
			}

		if ( dir == 2 ) {
			cr |= (0x200000);
			}
		if ( dir == -2 ) {
			// A dir -2 port seeds the neighbouring index word with haddr, or with 0 when only one
			// pass is left.
			awMem((dma.cindp ^ 0x10) << 2, dma.todo == 1 ? 0 : dma.haddr);
			cr |= (1<<20); }
		awMem(0xfd01ffb4, cr); 
		awBus(0x1008004, cr);
		int iobase = side == 2 ? 0x8000004 : 0x4000004 ; 
		// A pending word at 0xfd01fff0 is applied once through writemod and then cleared. The
		// hardware address read here is saved at 0xfd01ffe8.
		int mcsr = arMem(0xfd01fff0);
		if ( mcsr != 0) awBus(iobase-3, 0);
		int hadr = arBusSync(iobase);
		if (side == 3 && (dma.mcfg & (1<<31)) != 0) hadr += arBus(0x8000004);
		// The enable is written only for stat 0. The dir 3 path sets stat 3 before calling, so its
		// enable waits for the half-full check.
		if ( dma.stat == 0 ) awBus(0x1008008, dma.enb); 
		writemod(mcsr);
		awMem(0xfd01ffe8, hadr);
		awMem(0xfd01fff0, 0);
		if ( dma.stat != 3 ) dma.stat = 1;
		if ( dir < 0 ) updateHIP(dma, 0); else {
			if ( dma.todo > 0 || dma.todo == -17 ) dma.alg = 1;
			if ( dma.todo == -11 ) { 
				 dma.stat = -1;
				 dma.todo = 1;
			 		} 
			}
	}

	/**
	 * Disables a port's enable bits, turning off a shared group only when no remaining active port
	 * uses it.
	 */
	public static void portStop(IceHW.DMAStruct dma) {
		int enb = dma.enb;
		int side = getside(dma);
		int cfg = arBus(0x1008000);
		// Output ports with an algorithm running post their final cindex once (alg 1 to 2). They
		// keep returning while their enable bit is still set, so the stop completes on a later
		// pass.
		if ( dma.dir > 0 && dma.alg > 0 ) {
				if ( dma.feed == 0 ) {
					if ( dma.alg == 1 ) {
						dma.alg = 2;
						awMem((dma.cindp+1)<<2, dma.cindex << 2);
						}
					if ( (enb & arBus(0x1008000)) != 0) return; 
				}
			}
		if ( dma.dir > 0 && (enb & 0xff000000) != 0 ) {
			awBus(0x100800c, enb & 0xff000000);
			udelay(100);
		}
		// stat is cleared before getenb, so this port's own bits are excluded.
		dma.stat = 0;
		int notenb = getenb();
		// Clears only those of this port's bits that are set in hardware and not held by another
		// active port.
		int enabled = enb & (notenb ^ cfg);
        if ( (notenb & 0x40003a00) == 0 && (cfg & 0x40003a00) != 0  ) awBus(0x40000000, 0);
        if ( (notenb & 0x8000c500) == 0 && (cfg & 0x8000c500) != 0  ) awBus(0x80000000, 0);
		awBus(side == 2 ? 0x8000001 : 0x4000001, 0);
		awBus(0x100800c, enabled);
		if (side == 3) side = 1;
		// Side 3 shares side 1's pending word.
		writemod(arMem(0xfd01fff0 + (side<<2)));
		updateHIP(dma, 0);
		if ( notenb == 0 ) { 
			// With no active ports, clears bits 20, 21, 24 and 25: the direction bits portStart
			// sets.
			awMem(0xfd01ffb4, (arMem(0xfd01ffb4)) & 0xfccfffff ); 
		}
	}

/* OR the enable bits of all active ports */
	public static int getenb() {
		int enb = 0;
		// Stops at the first zero slot. Any nonzero stat, including a negative one, counts as
		// active.
		for(int offset=0; true ; offset += 4) {
			int ptr = arMem(0xfd01fe00+offset);
			if ( ptr == 0 ) return enb;
			IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt((ptr<<2));
			if ( dma.stat != 0 ) enb |= dma.enb;
			}
	}

	public static int getside(IceHW.DMAStruct dma) {
		// Side is taken from mcfg bits 28-29; when they are 0, odd ports give 1 and even ports
		// give 2.
		int side = (dma.mcfg >> 28) & 3;
		if ( side == 0 ) {
			side = ((dma.port & 1) != 0) ? 1 : 2;
			}
		return side;
	}

	public static void updateHIP(IceHW.DMAStruct dma, int newindex) {
		// Host pointer words at or below 0x28000 are treated as absent and are not written.
		if ( dma.hindp <= 0x28000 ) return;
		awBus((dma.hindp << 2), newindex); 
	}

	public static void unlockDMA(IceHW.DMAStruct dma) {
		// Clears status bit 0x10 if it is set, and counts the failure in err.
		int stat = arBus(0x2000048);
		if ( (stat & 0x10) != 0 ) {
			awBus(0x2000048, stat & ~0x10);
			}
		++dma.err;
	}

/* OR of the mcfg words of all active ports on the given side */
	public static int adon_mstat(int side) {
		int resp = 0;
		// Side 1 tests bit 28, 2 tests bit 29 and 3 tests either; side 0 matches nothing and gives
		// 0.
		side = side << 28;
		int offset = 0;
		int ptr;
		while ( (ptr=arMem(0xfd01fe00+offset)) != 0 ) {
			IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(ptr<<2);
			if ( dma.stat != 0  && (dma.mcfg & side) != 0) {
				resp = resp | dma.mcfg;
				}
				offset += 4;
			}
		return resp;
	}

/* return channel specific output */
	public static int adon_nstat(int master) {
		int resp = 0;
		int entry = (0x27000 + (master - 1) * 48) << 2;
		int offset = 0;
		int ptr;
		while ( (ptr=arMem(0xfd01fe00+offset)) != 0 ) {
			ptr = ptr << 2;
			IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(ptr);
			if ( ptr == entry ) { 
				resp |= dma.dec - 1;
				if ( dma.todo != 0 ) resp |= (1 << 15);
				} else {
				if ( dma.master == master ) resp |= (1 << (16 + (((dma.port - 1) >> 1) & 0xf) ));
				}
				offset += 4;
			}
		return resp;
	}

	public static int wait4route(int enablebit) {
		// Returns the poll count once the bit clears, and slows to a 10-unit delay after 4096
		// polls. On timeout it writes the bit to the disable register and returns -1.
		for ( int cntr = 0; cntr < 0xfff0; ++cntr ) {
			if ( (arBus(0x1008000) & enablebit) == 0 ) return cntr;
			if (cntr > 4096) udelay(10); 
			}
		awBus(0x100800c, enablebit);
		return -1;
	}

	public static int wait4dma(int statbit) {
		int cntr=0, rval;
		while ( true ) {
			rval = arBus(0x2000048);
			if ( (rval & statbit) == 0 ) return cntr;
			// Bit 0x80 also ends the wait, returning the count rather than -1.
			if ( (rval & 0x80) != 0 ) return cntr;
			if ( cntr > 0xfff0 ) return -1;
			if ( cntr > 4096 ) udelay(10);
			++cntr;
		}
    }

	public static void initMC() {
		memz(0, 0x1fff);
		resetDMA();
	}

	public static void wfifo(int adr, int size ) {
		// hibits > 0 only for addresses below 0x80000000 with some of the top 12 bits set. Those
		// go through the ioadr/ioctl window at 0xfd01ff40, which is refilled every 16 words while
		// adr advances 64 bytes. Other addresses are accessed directly through maddr.
		int hibits = adr & 0xfff00000;
		int incln = 64;
		maddr = hibits > 0 ? 0xfd01ff40 : adr;
		int j = 0;
		while ( j < size ) {
			// A word is sent only while bit 0x10000000 is clear; the loop spins with no timeout.
			if ( (arBusSync(0x2000048) & 0x10000000) == 0 ) {
				if ( hibits > 0 && (j & 15) == 0 ) {
					maddr = 0xfd01ff40;
					ioadr = adr;
					ioctl = 0x10040;
					adr += incln;
					maddr = 0xfd01ff40;
					}
				awBus(0x2000000, mdata);
				j++;
				}
			}
	}

	public static int rafifo() {
		while ( (arBus(0x2000048) & 0x8000000) != 0 ) {};
		return arBus(0x2000000);
    }

	public static void rfifo(int adr, int size ) {
		int hibits = adr & 0xfff00000;
		int incln = 64;
		maddr = hibits > 0 ? 0xfd01ff40 : adr;
		int j = 0;
		while ( j < size ) {
			// Reads a word only while bit 0x8000000 is clear. The window is refilled after each
			// 16th word, because the counter is bumped before the test.
			if ( (arBusSync(0x2000048) & 0x8000000) == 0 ) {
				mdata = arBus(0x2000000);
				j++;
				if ( hibits > 0 && (j & 15) == 0 ) {
					maddr = 0xfd01ff40;
					ioadr = adr; 
					ioctl = 0x20040;
					adr += incln; 
					maddr = 0xfd01ff40;
					}
				}
			}
	}

	protected static void writemod(int data) {
		// Zero means nothing is pending. Bits 28-29 pick the target; for example, 0x20000005 is
		// written at 0x8400000.
		if ( data == 0 ) return;
		awBus((((data >> 28) & 3) << 26) | 0x400000, data);
	}

	protected static int readmod (int data) {
		if ( data == 0 ) return 0;
		return arBus((((data >> 28) & 3) << 26) | 0x400000);
	}

	public static void dojtagx(int ctl, int data, int key) {
		// Waits for busy bit 0 before loading data and key, so the call returns without waiting
		// for completion.
		awBus(0x800000, ctl);
		while ( (arBus(0x80000c) & 1) != 0 ) {};
		awBus(0x800004, data);
    	awBus(0x800008, key);
	}

	public static int dojtag(int ctl, int data, int key) {
		awBus(0x800000, ctl);
		awBus(0x800004, data);
		awBus(0x800008, key);
		while ( (arBus(0x80000c) & 1) != 0 ) {};
		// Key bits in 0xf00 request read-back; otherwise the sent data is returned.
		if ( (key & 0xf00) != 0 ) data = arBus(0x800000);
		return data;
	}

/* reads -data1 bytes into data0 if data1 < 0, writes data1 bytes of data0 if data1 > 0 */
	public static int dompio(int io, int data0, int data1) {
		// io holds the port in bits 24-31, the address byte (bit 0 cleared) in bits 16-23, an
		// optional byte in bits 8-14 used when bit 15 is set, and a final byte in bits 0-7.
		int pnum = (io >> 24) & 0xff;
		int ioadr = (io >> 16) & 0xfe;
		mpc_ssa(pnum, 1);
		mpc_dwr(pnum, ioadr);
		if ( (io & 0x8000) != 0 ) mpc_dwr(pnum, (io >> 8) & 0x7f);
		mpc_dwr(pnum, io & 0xff);
		if ( data1 < 0 ) {
			data1 = -data1;
			data0 = 0;
			mpc_ssa(pnum, -1);				  /* reinitialize */
			mpc_ssa(pnum, 1);
			mpc_dwr(pnum, ioadr|1);
			for (int reps = 0; reps < data1 ; reps ++) {
				// Bytes fill from the low end. For example, data1 -2 puts the first byte in bits
				// 0-7 and the second in bits 8-15, and flags the last one.
				data0 |= (mpc_drd(pnum, (reps == (data1-1)) ? 1 : 0 ) << (reps << 3));
			}
		} else {
			// Writes send the low byte first; a data1 of 0 transfers nothing and returns data0
			// unchanged.
			if ( data1 > 0 ) {
				for (int reps = 0; reps < data1 ; reps ++) {
					mpc_dwr(pnum, data0);
					data0 >>= 8;
				}
			}
		}
		mpc_ssa(pnum, -1);
		return data0;
	}

/* MPC33 basic access functions - read bits if dir <= 0 */
	public static int mpc_acc(int port, int data, int dir) {
		if ( dir > 0 ) {
			// Each access, read or write, is followed by a 3-unit delay. Reads return the register
			// shifted right by port+8.
			awBus(0x80000c, (port << 4) | data);
			} else { 
			data = (arBus(0x80000c) >> (port + 8));
			}
		udelay(3);
		return data;
	}

/* MPC33 basic subroutines */
	public static void mpc_ssa( int port, int how ) {
		// Start and end use the same two codes in opposite order; how 0 sends 5 alone.
		if ( how > 0 ) {							 /* start I/O */
			mpc_acc( port, 15, 1);
			mpc_acc( port, 13, 1);
			} else {
			if ( how < 0 ) {						 /* end I/O */
				mpc_acc(port, 13, 1);
				mpc_acc(port, 15, 1);
				} else {
				mpc_acc(port, 5, 1);
				}
		}
	}

	public static void mpc_dwr( int port, int data ) {
		mpc_acc(port, 12, 1);
		for ( int i = 0; i < 8 ; i++ ) {
			// Sends most significant bit first; a 1 bit adds 2 to each of the three codes around
			// the 0xd pulse.
			int mpio = (data & 0x80) != 0 ? 2 : 0;
			mpc_acc(port, (0xc|mpio), 1);
			mpc_acc(port, (0xd|mpio), 1);
			mpc_acc(port, (0xc|mpio), 1);
			data <<= 1;
			}
		mpc_acc(port, 4, 1);
		mpc_acc(port, 5, 1);
		mpc_acc(port, 12, 1);
	}

	public static int mpc_drd(int port, int last) {
		int mpio, data = 0;
		for ( int i = 0 ; i < 8 ; ++i ) {
			mpc_acc(port, 4, 1);
			mpc_acc(port, 5, 1);
			// Bit 1 of the shifted read is sampled, most significant bit first.
			if ( (mpc_acc(port, 0, -1) & 2) != 0 ) data |= (1 << (7-i) );
			}
		// After the eight bits, one more clocked bit is sent, carrying 2 only for the last byte.
		mpio = (last != 0) ? 2 : 0;
		mpc_acc(port, 4, 1);
		mpc_acc(port, (0xc|mpio), 1);
		mpc_acc(port, (0xd|mpio), 1);
		mpc_acc(port, (0xc|mpio), 1);
		mpc_acc(port, 12, 1);
		return data;
	}
	
	protected static int dmaSync(int addr) {
		maddr = addr;
		// Reads mdata twice and returns the first read minus the second.
		return mdata - mdata;
    }

	protected static void reset() {
		// Clears the queue head and the mailbox word, so that run sees no pending entries or
		// messages.
		awBus(0x1008000, -1);
		awBus(0x1008010, 0);
		dmaqp = 0xfd01fe00;
		awMem(dmaqp, 0);
		awMem(0xfd000000, 0);
		runMode = 0;
	}

	protected static void resetDMA()	{
		awBus(0x1008000, -1);
		udelay(20);
		awBus(0x1008000, -1);
	    // Clears the descriptor areas written by setupDMAi (0xfd803f00), setupDMAo (0xfd803f40)
	    // and setupDMAt (0xfd800000), plus two more blocks.
	    memz(0xfd803f00, 4 * 4);
	 	memz(0xfd803f40, 2 * 8);
		memz(0xfd800000, 4 * 16);
	    memz(0xfd803f80, 4 * 4);
	    memz(0xfd803fc0, 4 * 4);
		awBus(0x1008004, 0);
	}

	static void setupDMAo(int index, int source, int destination) {
		// Each index has an 8-byte entry, source then destination; index 1 is at 0xfd803f48.
		maddr = 0xfd803f40 + (index<<3);
		mdata = source;
		mdata = destination;
	}
	
	static void setupDMAi(int index, int source, int destination) {
		maddr = 0xfd803f00 + (index<<3);
		mdata = source;
		mdata = destination;
	}

	static int getDMAi(int index) {
		// Returns the entry's source word.
		maddr = 0xfd803f00 + (index<<3);
		return mdata;
	}

	static void setupDMAt(int index, int tastart) {
		maddr = 0xfd800000 + (index << 2);
		mdata = tastart;
	}

	static void user2jcmd(int cmd) {
		// Maps cmd bits 29-30 to a shift of 22, 18 or 14, or to a fixed word when both are set.
		// For example, bits 01 give k 18.
		int extrazero = (cmd >> 27) & 0xc;
		int k = 22 - extrazero;	
		if (extrazero == 12) 
			dojtag(0x380000df, 0xf03000ff, cmd | 0xf);
		else
			dojtag(0x380000df, (0x3fc3<<k) | 0xff, cmd | 0xf);
		}
		
	public static void processMessages() {
		// Reads three consecutive mailbox words from 0xfd000004: one skipped, one holding the
		// command in bits 0-5 and a byte length in bits 16-31, and one address. Payloads start at
		// 0xfd000010, and enable is reused as a word count.
		maddr = 0xfd000004;
		int index = mdata;	/* first mailbox word is read and skipped */
		int enable = mdata;
		int addr = mdata;
		int cmd = enable & 0x3f;
		int len = (enable >> 16) & 0xffff;
		enable = len >> 2;
		int buffer0 = 0xfd000010;
		switch (cmd) {
		case 1 :
			busr(addr, buffer0, enable);
			break;
		case 2 : 
			busw(addr, buffer0, enable);
			// Write commands zero len, so their reply carries no length.
			len = 0;
			break;
		case 3 :
			memr(addr, buffer0, enable);
			break;
		case 4 :
			memw(addr, buffer0, enable);
			len = 0;
			break;
		case 6 :
				initAlgorithm();
				break;
		case 8 :
		case 9 : {
				int channel = addr & 0xffff;
				int align = addr >> 16;
				int data = mdata;
				if ( cmd == 8 ) openAlgorithm(channel, align, data);
				else closeAlgorithm(channel, align, data);
				break;
				}
		case 14 :
			busrwm(addr, buffer0, enable);
			break;
		case 15 :
			memi(buffer0, enable);
			len = 0;
			break;
		default :
			break;
		}
		maddr = 0xfd000000;
		// The reply overwrites the mailbox head and drops the 0x55 top byte, so run does not
		// process the same message twice.
		mdata = 0xaa0000aa | (len << 8) ; 
	}

	public static void initAlgorithm() {
		resetDMA();
		runMode = 0; 
	}
		   
	public static void openAlgorithm(int channel, int align, int arm9int) {
		// Writes the given bits to the enable register.
		awBus(0x1008008, arm9int);
	}

	public static void processAlgorithm() {
	}

	public static void closeAlgorithm(int channel, int align, int arm9int) {
		awBus(0x100800c, arm9int);
		// Resets the DMA tables once no enable bits remain set.
		if ( arBus(0x1008000) == 0) resetDMA();
	}

	public static void modifyAlgorithm(int wrkpt, int chlist) {
	}

	protected static void awBus2z(int sadr) {
			// Zeroes two words 8 bytes apart through saddr/sdata.
			saddr = sadr;
			sdata = 0;
			saddr = sadr + 8;
			sdata = 0;
	}

	public static int adon_tc(int adr, int dev, int dir) {
		IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(adr);
		int abase = 0;
		int xbase;
		// Picks the status base from the mcfg sign bit and a status probe, or from dev parity.
		// abase 0x80 is added to the later count only on the fallback base.
		if ((dma.mcfg & 0x80000000) != 0) {
			xbase = 0x4400000;
			if ( (arBus(xbase) & 0x80) == 0 ) {
				xbase = 0x8400000;
				abase = 0x80;
				}
			} else {
			xbase = 0x400000 | (((dev & 1) != 0) ? 0x4000000 : 0x8000000 );
			}
		int chsts = arBus(xbase);
		// An inactive channel returns 0 without writing the record.
		if ( (chsts & 0x80) == 0 ) return 0;
		int cindex = dma.cindex;
		int ccycle = dma.ccycle;
		int hindex = dma.hindex;
		int hcycle = dma.hcycle;
		// Writes an 8-word record at 0xfd01ffc0: cindex, ccycle, hcycle, four channel words, then
		// hindex.
		maddr = 0xfd01ffc0;
		mdata = cindex;
		mdata = ccycle;
		mdata = hcycle;
		if ( dir == 7 ) {
			int reg = xbase + 0x80 + 8;
			// The channel's register block moves by 64 when chsts bit 0x40 is clear; the non-7
			// path moves by 0x10 instead.
			if ( (chsts & 0x40) == 0 ) reg += 64;
			int nsize = 0x3 & arBus(reg);
			reg += 4;
			mdata = arBus(reg);
			reg += 4;
			mdata = arBus(reg);
			reg += 4;
			mdata = arBus(reg);
			reg += 4;
			int count = abase + arBus(reg);
			// The count is scaled by nsize: 0 shifts by 3, 1 by 2, anything else by 1.
			count = nsize == 0 ? count << 3 : (nsize == 1 ? count << 2 : count << 1);
			mdata = count;
		} else {
			xbase += 0x20;
			xbase =(chsts & 0x40) == 0 ? xbase + 0x10 : xbase;
			mdata = arBus(xbase);
			xbase += 4;
			mdata = arBus(xbase);
			xbase += 4;
			mdata = arBus(xbase);
			xbase += 4;
			mdata = arBus(xbase);
			xbase += 4;
			}
		mdata = hindex;
		return chsts;
		}

	public static void user2done (int devnum) {
	// Ends a device sequence started by user2jcmd.
	dojtag (0xff, -1, devnum | 1);
	awBus (0x800008, 0); }

	public static int adon_rwiob(int adr, int data, int size, boolean rd) {
		int result = rd ? 0 : data;
		int device = adr & 0xffff0000;
		adr = adr & 0xffff;
		// Device bit 0x10000000 selects card memory through baddr. adr 4 or 12 sets baddr, adr 0
		// reads or writes one word and advances it, and any other adr returns 0 on read.
		if ( (device & 0x10000000) != 0 ) {
				if ( rd ) { 
					if ( adr == 0 ) { 
						result = arMem(baddr);
						baddr += 4; }
						
					} else {
					for (int j = 0; j < size; j += 4) {
						if ( size > 4 ) data = rafifo();
						if ((adr == 4) || (adr == 12)) baddr = data; else {
						if (adr == 0) {
							awMem(baddr, data );
							baddr += 4; }
						}
					}
					}
			} else {
			user2jcmd(device);

			int k, cmd;

			// The address bytes are swapped into the command; for example, a write to adr 0x1234
			// gives 0x2340312.
			cmd = (rd ? 0xe000300 : 0x2000300) | (adr>>8) | ((adr&0xff)<<16) ;
			if ( rd ) {
				dojtag(0, cmd, device|0xf);
				k = 0;
				// At least one byte is read even when size is 0. Bytes fill from the low end, and
				// the last one uses 0x500.
				do {
					cmd = (k+1==size)? 0x500: 0xc00;
					result |= (dojtag(0, cmd, device|0x303) & 0xff) << (k<<3); 
					} while (++k < size);
				}else{
				for (k = 0; k < size; k++) {
					// The command is reissued every 4 bytes, and a fresh FIFO word is taken then
					// when size is over 4.
					if ( (k & 0x3) == 0 ) {
					   dojtag(0, cmd, device|0xf);
					   if ( size > 4 ) data = rafifo(); 
					   }
					dojtag(0, 0x800 | (data&0xff), device|3);
					data >>= 8;
					}
				}
			user2done(device);
			}
			return result;
		}

	public static int adon_wriop(int addr, int data, int length) {
		int data1 = data;
		int device = addr & 0xffff0000;
		int adr = addr & 0xffff;
		user2jcmd (device);

		int cmd = 0x2000300 | (adr >> 8) | ((adr & 0xff)<<16);
		// Sends length*2 bytes in 4-byte groups that alternate between a FIFO word and the fixed
		// data word. For example, length 4 sends one FIFO word followed by data.
		for (int k=0, tot = length<<1; k < tot; k++) {
			 if ((k & 0x3) == 0) {
				if ((k & 0x4) == 0) {
				 dojtag(0, cmd, device|0xf);
				 data = rafifo(); } else data=data1; }
			dojtag(0, 0x800 | (data&0xff), device|3);
			data >>= 8;
		}
		user2done(device);
		return data1;
	}

	public static void prep_rwdata(int device, int len, boolean write) {
		// Sends three setup words, with len placed from bit 4.
		int key = device | 0xf;
		dojtag(0x0, 0x60042, key);
		dojtag(0x0, 0x80008 | (len << 4), key); 
		dojtag(0x0, write ? 0x60102 : 0x60002, key);
	}

	public static int adon_rddata(int device) {
		int result = 0;
		for (int i = 0; i < 32; i += 16) {
			int data = dojtag(0x0, 0xd000d, device|0xf0f); 
			// Keeps bits 8-15 and 24-31 of each read as one 16-bit half, low half first.
			data = ((data >> 8) & 0xff) | ((data >> 16) & 0xff00);
			result = result | (data << i); 
			}
		return result;
	}

	public static void adon_wrdata(int device, int data) {
		for (int i = 0; i < 2; i++) {
			// Sends the low 16 bits first, with the high byte placed at bits 20-27 and the low
			// byte at bits 4-11.
			int write = 0xc000c | ((data & 0xff00)<<12) | ((data & 0xff)<<4);
			dojtag(0x0, write, device|0xf); data >>= 16; }
	}

	public static int adon_wrb(int addr, int data, int length, int device) {
		int result = length;
		int write = 0x55000077 | (length << 8);
		user2jcmd (device);
		prep_rwdata(device, 4, false);
		adon_wrdata(device, addr);
		if ( length <= 4 ) {
			adon_wrdata(device, data);
		} else {
			for ( ; length > 0; length -= 4) adon_wrdata(device, rafifo());
		}	
		prep_rwdata(device, 0, true);
		adon_wrdata(device, write);
		// Polls up to 1000 times for 0xaa. Success within the first 102 polls returns length;
		// after that, result holds minus the last poll number above 100.
		for (int k = 0; k < 1000; k++) {
			if ( (adon_rddata(device) & 0xff) == 0xaa ) break;
			if ( k > 100 ) result = -k;
			}
		user2done(device);
		return result;
	}
}
