/*
 * Runs a controller-side service loop that polls four sources and dispatches each to its handler:
 * a mailbox in bus registers, a message block in shared memory at 0xFD000000, a zero-terminated
 * queue of DMA descriptor addresses at 0xFD01FE00, and an NVMe request register. Mailbox and
 * message handlers reach bus registers, memory, the command FIFO, JTAG and a bit-clocked two-wire
 * serial link through small helpers, and each posts a reply where the requester reads it. DMA
 * descriptors are IceHW.DMAStruct objects found by address. processDMA advances one descriptor per
 * pass and starts or stops ports through portStart and portStop. Static fields dmaqp, lastDir,
 * runMode, dsgType and baddr carry state between calls, and run calls reset first so the queue
 * pointer and message word start cleared.
 */
package nxm.ice.lib;

/**
 * Inherits from IceJVM the bus and memory accessors, udelay, memz, getObjectAt and the
 * maddr/mdata/saddr/sdata/ioadr/ioctl fields used throughout.
 */
public class IcePIC9 extends IceJVM {
	/**
	 * CF_ALLPM | CF_RESET equals 0xC0000028, the address resetCmdFifo writes; 0x30 and 0x28 are
	 * also the offsets that adon_wrbf and adon_resp combine with side << 30.
	 */
	public static final int	CF_ALLPM	= 0xC0000000;
	public static final int	CF_SLOTS	= 0x28;
	public static final int	CF_SNIFF	= 0x20;
	public static final int	CF_XFER		= 0x30;
	public static final int	CF_RESET	= 0x28;
	/**
	 * Set to 1 by mailbox command 9 with a nonnegative address, and set to 0 by the negative form,
	 * by reset and by initAlgorithm.
	 */
	public static int runMode;
	public static int lastDir;			// direction of the last DMA move
	/**
	 * Byte address for rwiob's memory path: writes to register 4 or 12 set it, and each register-0
	 * word read or written advances it by 4.
	 */
	public static int baddr;			// memory pointer for bus IO
	/**
	 * Byte address of the current entry in the descriptor queue; processDMA adds 4 per entry and
	 * run rewinds it to 0xFD01FE00 when it reads a zero entry.
	 */
	public static int dmaqp;			// DMA queue pointer
	/**
	 * Set by mailbox command 9; portStart adds flag-based control bits only while it is below 6,
	 * and portStop writes 1 to the group power registers when it is positive.
	 */
	public static int dsgType;			// DSG type

	/**
	 * Never returns. Each pass handles at most one mailbox command, one message, one queue entry
	 * and one NVMe request, then stores the pass count, which starts at 1, at 0xFD00FFFC so a
	 * requester can see the loop advancing.
	 */
	public static void
	run()
	{
		int nvmeSts, dmaqe;

		reset();
		// With rst 1 both writes store 1, unlike the -1 form used by mailbox command 9, which
		// writes 1 and then 0.
		resetCmdFifo(1);
		for (int cpTicks = 1;;)
		{
			// Bit 16 of the bus status flags a pending mailbox command.
			if ((arBus(0x2000048) & 0x10000) != 0)
				processMbx();
			// A top byte of 0x55 marks a request; processMessages overwrites the word with an 0xAA
			// reply, so the next pass does not repeat it.
			if ((arMem(0xFD000000) >> 24) == 0x55)
				processMessages();

			// Queue entries hold word addresses, so the shift by 2 gives the descriptor's byte
			// address; processDMA advances dmaqp itself.
			if ((dmaqe = arMem(dmaqp)) != 0) processDMA(dmaqe << 2);
			else {
				/* Queue empty: store its length, rewind it and post the tick count */
				awMem(0xFD01FDF4, (dmaqp - 0xFD01FE00) >> 2);
				dmaqp = 0xFD01FE00;
				awBus(0x200007C, cpTicks);
			}

			// process a pending NVMe request
			nvmeSts = arBus(0x2000080);
			// Bit 6 marks a request; processNVME ends by writing the status with that bit toggled.
			if ((nvmeSts & 0x40) != 0) processNVME(nvmeSts);

			awMem(0xFD00FFFC, cpTicks++);
		}
	}

	/**
	 * Same queue step as run but without posting the tick count; processNVME calls it inside its
	 * wait loops so queued transfers keep moving while it waits.
	 */
	public static void
	processDMAx()
	{
		int dmaqe;

		if ((dmaqe = arMem(dmaqp)) != 0) processDMA(dmaqe << 2);
		else {
			awMem(0xFD01FDF4, (dmaqp - 0xFD01FE00) >> 2);
			dmaqp = 0xFD01FE00;
		}
	}

	/**
	 * Returns 1 for an address whose top byte is nonzero and not 0xFD. Example: 0x02000048 gives
	 * 1, while 0xFD000010 and any address below 0x01000000 give 0.
	 */
	public static int
	isBus(int addr)
	{
		int msw = addr & 0xFF000000;
		if (msw == 0xFD000000) return 0;
		if (msw != 0) return 1;
		return 0;
	}

	/* Reset the FIFO unless bit 27 of the bus status is set */
	public static void
	resetFifo()
	{
		int busSts;

		if (((busSts = arBus(0x2000048)) & 0x8000000) != 0)
			return;
		while ((busSts & 0x10) != 0) busSts = arBus(0x2000048);
		// Reached only after the poll sees bit 4 clear; it ORs bit 2 into that last status value.
		awBus(0x2000048, busSts | 4);
	}

	/**
	 * A negative rst pulses the register 1 then 0; any other value is written twice unchanged.
	 */
	public static void
	resetCmdFifo(int rst)
	{
		awBus(0xC0000028, (rst < 0) ? 1 : rst);
		awBus(0xC0000028, (rst < 0) ? 0 : rst);
	}

	/**
	 * Reads command, word address, data and mask from four mailbox registers; adr is the byte form
	 * of addr. Cases that break post result, which starts as data, to 0x2000070 at the end. Every
	 * early return writes 0x2000070 itself before streaming FIFO data, so the requester always
	 * receives one reply word.
	 */
	public static void
	processMbx()
	{
		int cmd, adr, mask, data, ctl, addr, cnt;

		cmd = arBus(0x2000060);		// command
		addr = arBus(0x2000064);		// address
		data = arBus(0x2000068);		// data
		mask = arBus(0x200006C);		// mask
		adr = addr << 2;

		int result = data;

		switch (cmd)
		{
		case 1:		// single word write
			if (isBus(adr) != 0) awBus(adr, data);
			else awMem(adr, data);
			break;

		case 2:		// single word read
			if (isBus(adr) != 0) result = arBus(adr);
			else result = arMem(adr);
			// Waits until bit 4 of the bus status clears after the read.
			wait4dma(16);
			break;

		case 3:		// read-modify-write
			// Always uses the memory accessors, even for bus addresses. Example: old 0xABCD, mask
			// 0xFF, data 0x12 gives 0xAB12.
			result = arMem(adr);
			result = (result & ~mask) | (data & mask);
			awMem(adr, result);
			break;

		case 4:		// FIFO transfer to/from an address
			// The low 16 bits of data are the count; mask bit 2 selects writing FIFO data to the
			// address, otherwise the address is read into the FIFO.
			cnt = data & 0xFFFF;
			resetFifo();
			awBus(0x2000070, cnt);	// load CMD FIFO counter
			if ((mask & 4) != 0) wfifo(adr, cnt);
			else rfifo(adr, cnt);
			return;

		case 7:		// module register write
			// Moves addr into bits 28-31, which writemod uses to pick the module. Example: addr 1,
			// data 5 gives 0x10000005, written to 0x4400000.
			result = data | (addr << 28);
			writemod(result);
			break;

		case 8:		// IO register read/write
		{
			// Any mask at or below 4, including a negative one, does a single access: mask 0
			// reads, anything else writes data.
			int device = mask >> 16;
			if (mask <= 4) {
				if (mask == 0) result = arBus(addr);
				else awBus(addr, data);
				break;
			}
			cnt = mask & 0xFFFF;
			if (cnt > 4) resetFifo();	// reset FIFO if writing >4 data
			// A zero count issues a burst read, and its response word becomes the reply; otherwise
			// data is echoed and the bytes follow from the FIFO.
			if (cnt == 0) {
				result = adon_rdbf(addr, data, cnt, device);
			}
			awBus(0x2000070, result);
			if (cnt == 0) return;
			/* Write remaining data from the FIFO */
			if (device == 0) {
				// Pulls one FIFO word per 4 bytes; for example, a count of 10 takes 3 words.
				for (; cnt > 0; cnt -= 4) awBus(addr, rafifo());
			} else {
				// device 1 to 3 picks the side in bits 30-31; larger devices go through JTAG.
				if (device <= 3) adon_wrbf(addr, data, cnt, device);
				else adon_wrbj(addr, data, cnt, device << 16);
			}
			return;
		}

		case 9:	// mode switch and DSG type
			// A nonnegative addr clears memory, resets the DMA tables, sets runMode 1 and pulses
			// the command FIFO reset; a negative addr only clears runMode. data becomes dsgType in
			// both cases.
			if (addr >= 0)
			{
				initMC();
				runMode = 1;
				resetCmdFifo(-1);
			}
			else
			{
				runMode = 0;
			}
			dsgType = data;
			break;

		case 10:	// port transfer status
			result = adon_tc(adr, data, mask);
			break;

		case 11:	// master status
			result = adon_mstat(addr);
			break;

		case 12:	// channel status
			result = adon_nstat(addr);
			break;

		case 13:	// DMA status
		{
			IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(adr);
			// For an active descriptor, flips the sign of stat and replies with hxfer; an idle one
			// replies 0.
			if (dma.todo != 0) {
				dma.stat = -dma.stat;
				result = dma.hxfer;
			} else result = 0;
			break;
		}

		case 14:	// module register write
		case 15:	// module register read
			// Moves addr bits 6-7 to bits 26-27, sets bit 22 and keeps the low 6 bits. Example:
			// addr 0x45 gives 0x4400005.
			ctl = ((addr & 0xC0) << 20) | 0x400000 | (addr & 0x3F);
			if (cmd == 14) awBus(ctl, data);
			else result = arBus(ctl);
			break;

		case 16:	// IO burst write
			resetFifo();
			awBus(0x2000070, 0);
			rwiob(addr, data, mask, false);
			return;

		case 17:	// IO burst read
			result = rwiob(addr, data, mask, true);
			break;

		case 19:	// DMA counters/status
		{
			IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(adr);
			// Posts hcycle and hindex to two registers, then packs the card offset, capped at
			// 0xFFFF, with stat in the upper half. Example: offset 0x12345 and stat 1 give
			// 0x1FFFF.
			awBus(0x2000078, dma.hcycle);
			awBus(0x2000074, dma.hindex);
			cnt = dma.cindex - dma.caddr;
			if (cnt > 0xFFFF) cnt = 0xFFFF;
			result = cnt | (dma.stat << 16);
			break;
		}

		case 20:	// JTAG operations
			// addr -10 streams data FIFO words through dojtagx; -11 shifts cnt memory words
			// starting at word data; -12 shifts out the first word and stores each captured word,
			// with zeros after the first; any other addr is one dojtag call.
			if (addr == -10)
			{
				resetFifo();
				awBus(0x2000070, 0);
				for (int m = 0; m < data; m++) dojtagx(0, rafifo(), mask | 0x0F);
				return;
			}
			if (addr == -11 || addr == -12)
			{
				cnt = mask & 0xFFFF;
				ctl = mask & ~0xFFFF;
				// For -11 the reply is the first memory word. For -12 the reply is 0 once the loop
				// has run, and the first word when cnt is 0.
				result = arMem(data << 2);
				for (int m = 0; m < cnt; m++, data++)
				{
					if (addr == -11)
						dojtag(0, arMem(data<<2), ctl | 0x0F);
					if (addr == -12) {
						awMem(data<<2, dojtag(0, result, ctl | 0xF0F));
						result = 0;
					}
				}
				break;
			}
			result = dojtag(addr, data, mask);
			break;

		case 21:	// wait for bus ack
			result = arBusAck(addr, mask);
			break;

		case 22:	// MPIO access
			result = dompio(addr, data, mask);
			break;

		case 23:	// acknowledge, then write two words to 0x700000
			// The reply is posted before the delay and the two writes.
			awBus(0x2000070, result);
			udelay(10000);
			awBus(0x700000, addr);
			awBus(0x700000, data);
			return;

		case 26:	// host DMA transfer
			// The sign of mask picks the direction and its magnitude is the byte count written to
			// 0x200005C. Negative sets up the input engine before the bus transfer using control
			// 0x30. Positive uses control 0x1010 and sets up the output engine after the bus
			// transfer ends.
			wait4dma(16);
			result = mask;
			if (mask < 0) {
				result = -mask;
				setupDMAi(1, data|0x1F, data+result);
				awBus(0x1008008, 0x2000000);
				ctl = 0x30;
			} else {
				awBus(0x1008010, 0);
				ctl = 0x1010;
			}
			awBus(0x2000058, addr<<6);
			// addr bits 26 and up go to 0x2000044, and any nonzero value there adds 0x800 to the
			// control word.
			cnt = addr>>26;
			if (cnt > 0) ctl |= 0x800;
			awBus(0x2000044, cnt);
			awBus(0x200005C, result);
			awBus(0x2000048, ctl);
			wait4dma(256);
			if (mask > 0) {
				setupDMAo(1, data|0x1F, data+result);
				awBus(0x1008008, 0x20000);
			}
			wait4dma(16);
			break;

		case 27:	// JTAG command sequence
		case 28:
			// Command 27 leads with 0xA5A5 and command 28 with 0xD2D2. addr, 0xB4B4 and then data
			// follow, with capture bits 0x0F0F so data's shifted-out value becomes the reply. Two
			// all-ones trailers end the sequence.
			ctl = (cmd == 27) ? 0xA5A5 : 0xD2D2;
			cnt = mask | 0x000F;
			dojtag(-2, ctl, cnt);
			dojtag(-2, addr, cnt);
			dojtag(-2, 0xB4B4, cnt);
			result = dojtag(-2, data, 0x0F0F | mask);
			dojtag(-2, -1, cnt);
			dojtag(-2, -1, 15);
			break;

		case 29:	// IO write operation
			resetFifo();
			awBus(0x2000070, 0);
			adon_wriop(addr, data, mask);
			return;

		case 30:
			for (maddr = adr; mask > 0; mask--) {
				aBus(mdata);
				wBus(mdata);
			}
			break;

		case 31:
			// Writes 0 to data, writes words to mask, mask+4, mask+8, mask+16 and mask+20, with
			// the third reduced by the word read at data + 11, and then writes 1 to data.
			awBus(data, 0);
			maddr = adr;
			awBus(mask, mdata);
			mask += 4;
			result = arBus(data + 11);
			awBus(mask, mdata);
			mask += 4;
			awBus(mask, mdata - result);
			mask += 8;
			awBus(mask, mdata);
			mask += 4;
			awBus(mask, mdata);
			awBus(data, 1);
			break;

		case 32:	// PIO write
			// jvm_rwmem sets the target address with one rwiob call and then moves the bytes with
			// a second.
			result = jvm_rwmem(addr, data, mask, 1);
			break;

		case 33:	// PIO read
			result = jvm_rwmem(addr, data, mask, -1);
			break;

		default:
			break;
		}

		awBus(0x2000070, result);
	}

	public static void
	processDMA(int dsa)
	{
		IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(dsa);

		int dir = dma.dir;
		dmaqp += 4;
		if (dma.todo == 0) {
			if (dma.stat > 0) portStop(dma);
			return;
		}
		if (dma.stat == 0 && (dir <= 0 || dma.todo == -1))
			portStart(dma);

		if (dma.todo == -1) {
			if (dma.master == -1 && dma.hind != 0) {
				int hindex = arBus(dma.hind << 2);
				// A new index with a zero top byte after one with a nonzero top byte counts as a
				// wrap.
				if ((hindex & 0xFF000000) == 0 && (dma.hindex & 0xFF000000) != 0) dma.hcycle++;
				dma.hindex = hindex;
			}
			return;
		}

		// dir 3 reads its chaser from cind and the others from cindp, both word addresses shifted
		// to byte form.
		int chaser = arMemSync(((dir == 3) ? dma.cind : dma.cindp) << 2);

		if (dir == -2) {
			// A chaser below the last index means the host buffer wrapped; a chaser of 0 or 1 is
			// replaced by haddr.
			if (chaser < dma.hindex) {
				if (chaser <= 1) chaser = dma.haddr;
				dma.hcycle++;
				if (dma.todo > 0) dma.todo--;
			}
			dma.hindex = chaser;
			updateHIP(dma, chaser);
			return;
		}

		int hlimit = dma.haddr + dma.hsize;
		int hcount = hlimit - dma.hindex;
		// The chunk also stops at the next 0x4000000 boundary. Example: hindex 0x3FFFF00 leaves
		// hcsize 0x100.
		int hcsize = 0x4000000 - (dma.hindex & 0x3FFFFFF);

		if (hcount > hcsize) hcount = hcsize;
		if (dma.frame != 0) {
			// appp is set from the low 16 bits of frame times 8 when it is zero; only its
			// magnitude caps the chunk.
			if (dma.appp == 0) dma.appp = (dma.frame & 0xFFFF) << 3;
			int appp = dma.appp;
			if (appp < 0) appp = -appp;
			if (hcount > appp) hcount = appp;
		}
		if (hcount > dma.hxfer) hcount = dma.hxfer;

		// The card side advances by the host count shifted left 4. Example: hcount 0x100 moves the
		// card index 0x1000.
		int hxfer = hcount << 4;
		int cwrap = dma.csize;
		int climit = dma.caddr + cwrap;
		int nextIndex = dma.hindex + hcount;
		// The host index restarts at haddr when it reaches the end, while the card index wraps by
		// subtracting cwrap, keeping any remainder.
		if (nextIndex >= hlimit) nextIndex = dma.haddr;
		int cnext = dma.cindex + hxfer;
		if (cnext >= climit) cnext -= cwrap;

		// Clears the low 4 bits of the chaser's word offset. A negative difference means the card
		// buffer wrapped, and equality in a fresh non-dir-3 state counts as full. Example: cwrap
		// 0x10000, cindex 0xF000, chaser offset 0x1000 gives 0x2000.
		int cused = ((chaser >> 2) & 0x3FFFFFF0) - dma.cindex;
		if (cused < 0 || (cused == 0 && dma.stat == 0 && dma.ccycle == 0 && dir != 3))
			cused += cwrap;							// FIFO wrapped

		int cfree = cwrap - cused;

		// Inbound needs a full chunk in the buffer; unframed transfers count a miss when less than
		// an eighth of the buffer is free.
		if (dir < 0) {
			if (cused < hxfer) return;
			if (cfree < (cwrap >> 3) && dma.frame == 0) dma.miss++;
		} else if (dir != 2) {
			// dir 3 waits until the buffer is half full before enabling its port. It then needs
			// the re-read chaser to have moved a chunk, and continues as inbound dir -3.
			if (dir == 3) {
				if (dma.stat != 1) {
					if (dma.stat == 0) {
						dma.stat = 3;
						portStart(dma);
					}
					if (cused < (cwrap >> 1)) return;
					awBus(0x1008008, dma.enb);
					dma.stat = 1;
				}
				cused = (arMemSync(dma.cindp << 2) >> 2) - dma.cindex;
				if (cused >= 0 && cused < hxfer) return;	// chaser hasn't moved
				dir = -3;
			} else if (dma.todo == -17) {
				if (dma.stat < 0) portStart(dma);
				if (cused != 0 && cused <= hxfer) return;

				// Reads the host producer index; the distance to hindex, wrapped by hsize, must
				// cover the chunk.
				dma.hind = arBusSync(dma.alg);
				int hused = dma.hind - dma.hindex;
				if (hused < 0) hused += dma.hsize;
				if (hused < hcount) return;					// insufficient data arrived
			} else if (dma.todo == -19) {
				if (dma.stat == 0 && dma.ccycle > 0) portStart(dma);
				if (cused < hxfer) return;					// not enough data to proceed
				if (dma.stat != 0) dir = 0;
			} else if (dma.todo == -23) {
				if (dma.stat == 0) portStart(dma);
				if (cused < hxfer) return;					// not enough data to proceed
				dir = 0;
			} else {
				// The default outbound path starts its port when at least half the buffer is free,
				// and moves only with 256 spare beyond the chunk.
				if (dma.stat == 0 && cfree >= (cwrap >> 1))
					portStart(dma);
				if (cused < (hxfer+256)) return;
				if (dma.stat != 0 && cfree < (cwrap >> 2))
					dma.miss++;
			}
		}

		// With frame set, a positive appp consumes the chunk. A nonpositive appp skips it: the
		// host index stays, but the card index still advances. Example frame 0x20010: packet 0x80,
		// then appp becomes 0x80 * (1 - 2) = -0x80, so packets alternate between moved and
		// skipped; with frame >> 16 equal to 1, appp returns to 0 and is reloaded positive, so
		// every packet moves.
		move: {
			if (dma.frame != 0) {
				if (dma.appp <= 0) {
					dma.appp += hcount;
					nextIndex = dma.hindex;
					break move;
				}
				dma.appp -= hcount;
				if (dma.appp == 0) dma.appp = ((dma.frame & 0xFFFF) << 3) * (1 - (dma.frame >> 16));
			}
			if (dma.todo != -14) {
				int cbus = (dma.cindex << 2) | (chaser & 0x1F);
				int cdst = cnext << 2;
				int haddr = dma.hindex;

				// On a direction change, waits on the engine the previous direction used before
				// clearing 0x1008010.
				if (dir != lastDir) {
					if (lastDir <= 0) wait4dma(16);
					else wait4route(0x20000);
					awBus(0x1008010, 0);
				}

				if (dir != 0) {
					if (dir < 0) {
						int pad;
						// Rounds the count up to 32 by moving the host and card start back by the
						// pad, wrapping the card address. Example: hcount 0x28 gets pad 24 and
						// becomes 0x40.
						if ((pad = hcount & 0x1F) != 0) {
							pad = 32 - pad;
							hcount += pad;
							haddr -= pad;
							cbus -= pad << 6;
							if (cbus < (dma.caddr << 2)) cbus += cwrap << 2;
						}

						// On a route timeout unlockDMA counts an error, and returning before the
						// index update leaves the chunk to be retried on a later visit.
						if (wait4route(0x2000000) < 0) {
							unlockDMA(dma);
							return;
						}
						setupDMAi(1, cbus, cdst);
						wait4dma(16);
						awBus(0x1008008, 0x2000000);
					} else if (dir == 2) {
						wait4dma(16);
					} else {
						if (wait4route(0x20000) < 0) {
							unlockDMA(dma);
							return;
						}
						awBus(0x1008010, 0);
					}
				}

				if (dir != 0) {
					int mcsr = dma.mcsr;
					// Address low bits at << 6, high bits at >> 26, length at << 6, then the
					// descriptor's control word starts the move; wait4dma(256) waits for bit 8 to
					// clear.
					awBus(0x2000058, haddr<<6);
					awBus(0x2000044, haddr>>26);
					awBus(0x200005C, hcount<<6);
					awBus(0x2000048, mcsr);
					wait4dma(256);
				}

				if (dir == 1) {
					setupDMAo(1, cbus, cdst);
					awBus(0x1008008, 0x20000);

					if (dma.todo == -17) {
						if (wait4route(0x20000) < 0) {
							unlockDMA(dma);
						}
						awMem(dma.cindp+1<<2, cnext << 2);
						if (dma.stat > 0) awBus(0x1008008, dma.enb);
						else if (cused != 0 && cfree >= (cwrap >> 1))
							portStart(dma);
					}
				}

				updateHIP(dma, dma.hindex);
				lastDir = dir;
			}
		}

		// The card index moving backwards means it wrapped.
		if (cnext < dma.cindex) dma.ccycle++;
		dma.cindex = cnext;
		if (nextIndex < dma.hindex) {				// host buffer wrapped
			dma.hcycle++;
			if (dma.todo >= 1) dma.todo--;
			if (dma.todo == 0 && dma.chain > 0) {		// load the next chained buffer
				int link = dma.chain << 2;

				dma.haddr = arMem(link);
				dma.hsize = arMem(link += 4);
				dma.todo = arMem(link += 4);
				dma.chain = arMem(link += 4);

				nextIndex = dma.haddr;
			}

			// After each host wrap, module status bit 2 reports an error; err takes bits 8-15, or
			// 256 when they are zero, so it is never left 0.
			int mod = readmod(dma.mcfg);
			if ((mod & 4) != 0) {		// error response
				dma.err = (mod >> 8) & 0xFF;
				if (dma.err == 0) dma.err = 256;
			}
		}
		dma.hindex = nextIndex;
	}

	/**
	 * Builds the control word cr from the saved copy at 0xFD01FFB4 with bits 5-7 cleared, using
	 * the running enables merged with this descriptor's enb. It writes cr to memory and 0x1008004,
	 * records the side's port status at 0xFD01FFE8, applies and clears the module setting saved at
	 * 0xFD01FFF0, and enables the port by stat.
	 */
	public static void
	portStart(IceHW.DMAStruct dma)
	{
		int expProgIF;
		int cr, mcuPortEn, side;
		int cdpConf1, portSts;

		side = getside(dma);
		int dir =  dma.dir;
		mcuPortEn = arBus(0x1008000);

		expProgIF = (mcuPortEn | dma.enb);
		cr = arMem(0xFD01FFB4) & ~0xE0;

		// Each group is powered or zeroed only when it goes from no active enables to some.
		if ((dma.feed & 0xF) != 0) {
			if ((expProgIF & 0x40003A00) != 0 && (mcuPortEn & 0x40003A00) == 0)
				awBus(0x40000000, 1);

			if ((expProgIF & 0x8000C500) != 0 && (mcuPortEn & 0x8000C500) == 0)
				awBus(0x80000000, 1);

			if ((expProgIF & 0x1200) != 0 && (mcuPortEn & 0x1200) == 0)
				awBus2z(0x40000010);
			if ((expProgIF & 0x2800) != 0 && (mcuPortEn & 0x2800) == 0)
				awBus2z(0x40000014);
			if ((expProgIF & 0x4100) != 0 && (mcuPortEn & 0x4100) == 0)
				awBus2z(0x80000010);
			if ((expProgIF & 0x8400) != 0 && (mcuPortEn & 0x8400) == 0)
				awBus2z(0x80000014);
		}

		// Bit 7 is set unless both 0x400000 and 0x800000 are enabled.
		if ((expProgIF & 0x400000) == 0 || (expProgIF & 0x800000) == 0)
			cr |= 0x80;

		// Bit 5 is set when exactly one of the two enable groups has bits set.
		if (((expProgIF & 0x4045153) != 0) != ((expProgIF & 0x808A8AC) != 0))
			cr |= 0x20;

		if ((dma.mcfg & 0x200000) != 0) {
			cr |= 0x20;
			if ((expProgIF & 0x99) != 0) cr |= 0x40;
		}

		// With flag bit 31 and dsgType below 6, inbound sets bit 25; outbound sets bit 24 and
		// enables bit 16 unless flag bit 20 is set.
		if (dsgType < 6 && (dma.flags & 0x80000000) != 0) {
			if (dir < 0) cr |= 0x02000000;
			else if ((dma.flags & 0x100000) == 0) {
				cr |= 0x01000000;
				awBus(0x1008008, 1 << 16);
			}
		}

		if (dir == -2) {
			// dir -2 seeds the word at cindp ^ 0x10 with haddr, or with 0 when only one pass is
			// left.
			awMem((dma.cindp^0x10) << 2, (dma.todo == 1) ? 0 : dma.haddr);
			cr |= 0x100000;
		}

		awMem(0xFD01FFB4, cr);
		awBus(0x1008004, cr);

		// Side 2 reads status at 0x8000004 and the others at 0x4000004; the write 3 bytes below
		// happens only when a module setting was saved.
		expProgIF = (side == 2) ? 0x8000004 : 0x4000004;
		cdpConf1 = arMem(0xFD01FFF0);		// saved module setting
		if (cdpConf1 != 0) awBus(expProgIF-3, 0);

		portSts = arBusSync(expProgIF);

		if (side == 3 && (dma.mcfg & 0x80000000) != 0) {
			portSts += arBus(0x8000004);
		}

		// A fresh port enables all of enb; stat -1 enables only its low 24 bits.
		if (dma.stat == 0) awBus(0x1008008, dma.enb);
		if (dma.stat == -1) awBus(0x1008008, dma.enb & 0xFFFFFF);

		writemod(cdpConf1);
		awMem(0xFD01FFE8, portSts);
		awMem(0xFD01FFF0, 0);

		// stat 3 is kept so processDMA still waits for a half-full buffer before the full enable.
		if (dma.stat != 3) dma.stat = 1;

		if (dir < 0) updateHIP(dma, 0);
		else {
			if (dma.todo > 0 || dma.todo == -17) dma.chain = -1;
			if (dma.todo == -11) {
				dma.stat = -1;
				dma.todo = 1;
			}
		}
	}

	/**
	 * For an outbound transfer with a chain below 0 and no feed, the first call publishes cindex
	 * after cindp and sets chain -2. While the port's enable bits stay set it returns early, so
	 * later queue visits call it again. Afterwards it disables the port, restores the side's saved
	 * module setting, zeroes the host index pointer, and clears bits 20-21 and 24-25 of cr once
	 * nothing is enabled.
	 */
	public static void
	portStop(IceHW.DMAStruct dma)
	{
		int edp_enb, side;

		edp_enb = dma.enb;
		side = getside(dma);
		int en1ctl = arBus(0x1008000);

		if (dma.dir > 0 && dma.chain < 0 && dma.feed == 0) {
			if (dma.chain == -1) {
				dma.chain = -2;
				awMem(dma.cindp+1 << 2, dma.cindex << 2);
			}
			if ((edp_enb & arBus(0x1008000)) != 0) {
				return;
			}
		}

		// Upper-byte enables are cleared first, followed by udelay(100).
		if (dma.dir > 0 && (edp_enb & 0xFF000000) != 0) {
			awBus(0x100800C, edp_enb & 0xFF000000);
			udelay(100);
		}

		dma.stat = 0;
		int notenb = getenb();
		// stat is zeroed first so this descriptor drops out of getenb. The kept enb bits are those
		// where getenb's mask and the live register differ.
		int enabled = edp_enb & (notenb ^ en1ctl);

		if ((dma.feed & 0xF) != 0) {
			// Group power is set to 1 when dsgType is positive and to 0 otherwise, and only when
			// no remaining enable uses the group.
			int isParon = (dsgType > 0) ? 1 : 0;

			if ((notenb & 0x40003A00) == 0 && (en1ctl & 0x40003A00) != 0)
				awBus(0x40000000, isParon);

			if ((notenb & 0x8000C500) == 0 && (en1ctl & 0x8000C500) != 0)
				awBus(0x80000000, isParon);
		}

		awBus((side == 2) ? 0x8000001 : 0x4000001, 0);
		awBus(0x100800C, enabled);
		if (side == 3) side = 1;
		// Side 3 maps to side 1, so the restored word is at 0xFD01FFF4 for sides 1 and 3 and at
		// 0xFD01FFF8 for side 2.
		writemod(arMem(0xFD01FFF0 + (side << 2)));
		updateHIP(dma, 0);

		/* Nothing active any more */
		if (notenb == 0) {
			int cr = arMem(0xFD01FFB4) & 0xFCCFFFFF;
			awMem(0xFD01FFB4, cr);
			awBus(0x1008004, cr);
		}
	}

	/**
	 * ORs the base mask at 0xFD01FFAC with enb of each queued descriptor whose stat is nonzero,
	 * walking the queue to its zero entry.
	 */
	public static int
	getenb()
	{
		int result = arMem(0xFD01FFAC);
		int dsa = 0xFD01FE00;
		int entry;

		while ((entry = arMem(dsa)) != 0) {
			IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(entry << 2);
			if (dma.stat != 0) result |= dma.enb;
			dsa += 4;
		}

		return result;
	}

	/**
	 * Uses mcfg bits 28-29 when nonzero, otherwise an odd port gives 1 and an even port 2.
	 * Example: mcfg 0x30000000 gives 3.
	 */
	public static int
	getside(IceHW.DMAStruct dma)
	{
		int side = (dma.mcfg >> 28) & 3;

		if (side == 0) {
			side = ((dma.port & 1) != 0) ? 1 : 2;
		}

		return side;
	}

	/**
	 * A host index pointer of 0x28000 or below means no pointer, so nothing is written.
	 */
	public static void
	updateHIP(IceHW.DMAStruct dma, int val)
	{
		if (dma.hindp <= 0x28000) return;
		awBus(dma.hindp << 2, val);
	}

	/**
	 * Clears status bit 4 if set and counts an error on the descriptor.
	 */
	public static void
	unlockDMA(IceHW.DMAStruct dma)
	{
		int mbUnit = arBus(0x2000048);

		if ((mbUnit & 0x10) != 0) awBus(0x2000048, mbUnit & ~0x10);
		dma.err++;
	}

	/**
	 * Shifts side into bits 28-29 as a mask, so side 3 matches either bit; returns the OR of mcfg
	 * over running descriptors on that side.
	 */
	public static int
	adon_mstat(int side)
	{
		int stat = 0;
		side = side << 28;

		int dsa = 0xFD01FE00;
		int entry;
		while ((entry = arMem(dsa)) != 0) {
			IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(entry << 2);
			if (dma.stat != 0 && (dma.mcfg & side) != 0) stat |= dma.mcfg;
			dsa += 4;
		}

		return stat;
	}

	public static int
	adon_nstat(int master)
	{
		int stat = 0;
		// Master 2 gives (0x27000+0x30)<<2 = 0x9C0C0. Another port with this master sets bit
		// 16+((port-1)>>1), so port 5 sets bit 18.
		int addr = (0x27000 + (master-1)*0x30) << 2;

		int dsa = 0xFD01FE00;
		int entry;
		while ((entry = arMem(dsa)) != 0) {
			IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(entry << 2);
			if (entry << 2 == addr) {
				stat |= dma.dec-1;
				if (dma.todo != 0) stat |= 0x8000;
			} else if (dma.master == master)
				stat |= 1 << (16 + (((dma.port-1) >> 1) & 0xF));
			dsa += 4;
		}

		return stat;
	}

	/**
	 * Returns the poll count once the mask bits clear, with 10-unit delays after 4096 polls; after
	 * 0xFFF0 polls it writes the mask to 0x100800C and returns -1.
	 */
	public static int
	wait4route(int mask)
	{
		int m;

		for (m=0; m < 0xFFF0; m++) {
			if ((arBus(0x1008000) & mask) == 0) return m;
			if (m > 4096) udelay(10);
		}

		awBus(0x100800C, mask);
		return -1;
	}

	/**
	 * Also returns as soon as status bit 7 is set; returns -1 after 0xFFF0 polls.
	 */
	public static int
	wait4dma(int mask)
	{
		int m, mbUnit;

		for (m=0; ; m++) {
			mbUnit = arBus(0x2000048);
			if ((mbUnit & mask) == 0) return m;
			if ((mbUnit & 0x80) != 0) return m;
			if (m > 0xFFF0) return -1;
			if (m > 4096) udelay(10);
		}
	}

	public static void
	initMC()
	{
		memz(0, 0x1FFF);
		resetDMA();
	}

	/**
	 * Each word waits while status bit 28 is set, without counting. Addresses with hibits positive
	 * (0x00100000 to 0x7FFFFFFF) reload the transfer block before every 16 words, with ioctl
	 * 0x10040 and ioadr stepping by 64.
	 */
	public static void
	wfifo(int ioadr, int count)
	{
		int hibits, blk;

		hibits = ioadr & 0xFFF00000;
		blk = 64;

		maddr = (hibits > 0) ? 0xFD01FF40 : ioadr;
		for (int n=0; n < count;) {
			if ((arBusSync(0x2000048) & 0x10000000) != 0) continue;

			if (hibits > 0 && (n & 0x0F) == 0) {
				maddr = 0xFD01FF40;
				IcePIC9.ioadr = ioadr;
				ioctl = 0x10040;
				ioadr += blk;
				maddr = 0xFD01FF40;
			}

			awBus(0x2000000, mdata);
			n++;
		}
	}

	/**
	 * Spins while status bit 27 is set, then returns the FIFO word.
	 */
	public static int
	rafifo()
	{
		while ((arBus(0x2000048) & 0x8000000) != 0);
		return arBus(0x2000000);
	}

	/**
	 * Mirror of wfifo with ioctl 0x20040, reloading the block after every 16 words read instead of
	 * before.
	 */
	public static void
	rfifo(int ioadr, int count)
	{
		int hibits, blk;

		hibits = ioadr & 0xFFF00000;
		blk = 64;

		maddr = (hibits > 0) ? 0xFD01FF40 : ioadr;
		for (int n=0; n < count;) {
			if ((arBusSync(0x2000048) & 0x8000000) != 0) continue;
			mdata = arBus(0x2000000);
			n++;

			if (hibits > 0 && (n & 0x0F) == 0) {
				maddr = 0xFD01FF40;
				IcePIC9.ioadr = ioadr;
				ioctl = 0x20040;
				ioadr += blk;
				maddr = 0xFD01FF40;
			}
		}
	}

	/* Module register write, module selected by bits 28-29 */
	protected static void
	writemod(int data)
	{
		// Zero means no module write, so portStart and portStop leave the module alone when no
		// setting was saved.
		if (data == 0) return;
		int m_addr = ((data >> 28) & 3) << 26;
		m_addr |= 0x400000;
		awBus(m_addr, data);
	}

	/* Module register read, module selected by bits 28-29 */
	protected static int
	readmod(int data)
	{
		if (data == 0) return 0;

		int m_addr = ((data >> 28) & 3) << 26;
		m_addr |= 0x400000;
		data = arBus(m_addr);

		return data;
	}

	/**
	 * Waits for the busy bit before loading data and mask, and does not wait for the shift it
	 * starts.
	 */
	public static void
	dojtagx(int ctl, int data, int mask)
	{
		awBus(0x800000, ctl);
		while ((arBus(0x80000C) & 1) != 0) ;
		awBus(0x800004, data);
		awBus(0x800008, mask);
	}

	/**
	 * Waits for the shift to finish; returns data unchanged unless mask bits 8-11 request the
	 * captured word.
	 */
	public static int
	dojtag(int ctl, int data, int mask)
	{
		awBus(0x800000, ctl);
		awBus(0x800004, data);
		awBus(0x800008, mask);
		while ((arBus(0x80000C) & 1) != 0) ;
		if ((mask & 0xF00) == 0) return data;
		return arBus(0x800000);
	}

	/**
	 * adr bits 24-31 pick the device index and bits 16-23 the device address with bit 0 cleared;
	 * bit 15 adds a register byte from bits 8-14. Negative cnt restarts with the read bit and
	 * packs -cnt bytes low first. Example: adr 0x01A00010, cnt -2 sends 0xA0, 0x10, then 0xA1, and
	 * reads two bytes into bits 0-15.
	 */
	public static int
	dompio(int adr, int data, int cnt)
	{
		boolean gpioMode = ((adr & 0x8000) != 0);
		int devx = (adr >> 24) & 0xFF;
		int ioadr = ((adr >> 16) & 0xFF) & 0xFE;

		mpc_ssa(devx, 1);						// start
		mpc_dwr(devx, ioadr);						// device address
		if (gpioMode)
			mpc_dwr(devx, (adr >> 8) & 0x7F);	// optional register byte
		mpc_dwr(devx, adr & 0xFF);

		if (cnt < 0) {
			cnt = -cnt;
			data = 0;
			mpc_ssa(devx, -1);					// stop
			mpc_ssa(devx, 1);					// restart for read
			mpc_dwr(devx, ioadr | 1);
			for (int m=0; m < cnt; m++)			// last byte flagged
				data |= mpc_drd(devx, (m==cnt-1) ? 1 : 0) << (m << 3);
		} else if (cnt > 0) {
			for (int m=0; m < cnt; m++) {
				mpc_dwr(devx, data);
				data = data >> 8;
			}
		}

		mpc_ssa(devx, -1);						// stop
		return data;
	}

	/**
	 * Writes put devx above the 4-bit code; reads return 0x80000C shifted right by devx + 8. Every
	 * access ends with udelay(3).
	 */
	public static int
	mpc_acc(int devx, int cmd, int w_r)
	{
		if (w_r > 0) {
			awBus(0x80000C, (devx << 4) | cmd);
		} else {
			cmd = arBus(0x80000C) >> (devx + 8);
		}
		udelay(3);

		return cmd;
	}

	/**
	 * A positive cmd sends code 15 then 13, a negative one 13 then 15, and zero sends 5.
	 */
	public static void
	mpc_ssa(int devx, int cmd)
	{
		if (cmd > 0) {
			mpc_acc(devx, 15, 1);
			mpc_acc(devx, 13, 1);
		} else if (cmd < 0) {
			mpc_acc(devx, 13, 1);
			mpc_acc(devx, 15, 1);
		} else {
			mpc_acc(devx, 5, 1);
		}
	}

	public static void
	mpc_dwr(int devx, int dwr)
	{
		int sdaval, bitc;

		mpc_acc(devx, 12, 1);

		// Sends bits most significant first: bit 1 of the code carries the value while bit 0 goes
		// 0, 1, 0.
		for (bitc = 0; bitc < 8; bitc++, dwr = dwr << 1) {
			sdaval = ((dwr & 0x80) != 0) ? 2 : 0;
			mpc_acc(devx, sdaval | 0xC, 1);
			mpc_acc(devx, sdaval | 0xD, 1);
			mpc_acc(devx, sdaval | 0xC, 1);
		}

		mpc_acc(devx, 4, 1);
		mpc_acc(devx, 5, 1);
		mpc_acc(devx, 12, 1);
	}

	public static int
	mpc_drd(int devx, int end)
	{
		int result = 0;

		// Samples bit 1 after each code 4 then 5 pair, most significant bit first.
		for (int bitc = 0; bitc < 8; bitc++) {
			mpc_acc(devx, 4, 1);
			mpc_acc(devx, 5, 1);
			if ((mpc_acc(devx, 0, -1) & 2) != 0) {
				result |= (1 << (7 - bitc));
			}
		}

		// A nonzero end sends bit 1 high on the final clock; dompio sets it for the last byte
		// only.
		int sdaval = (end != 0) ? 2 : 0;
		mpc_acc(devx, 4, 1);
		mpc_acc(devx, sdaval | 0xC, 1);
		mpc_acc(devx, sdaval | 0xD, 1);
		mpc_acc(devx, sdaval | 0xC, 1);
		mpc_acc(devx, 12, 1);

		return result;
	}

	/* Reads two consecutive words at addr and returns their difference */
	protected static int
	dmaSync(int addr)
	{
		maddr = addr;
		return mdata - mdata;
	}

	protected static void
	reset()
	{
		awBus(0x1008000, -1);
		awBus(0x1008010, 0);
		dmaqp = 0xFD01FE00;
		awMem(dmaqp, 0);					// empty DMA queue
		awMem(0xFD000000, 0);				// no pending message
		runMode = 0;
	}

	/**
	 * Clears the five engine tables: input at 0xFD803F00, output at 0xFD803F40, setupDMAt's at
	 * 0xFD800000, setupDMAa's at 0xFD803F80, and 0xFD803FC0.
	 */
	protected static void
	resetDMA()
	{
		awBus(0x1008000, -1);
		udelay(20);
		awBus(0x1008000, -1);
		memz(0xFD803F00, 16);
		memz(0xFD803F40, 16);
		memz(0xFD800000, 64);
		memz(0xFD803F80, 16);
		memz(0xFD803FC0, 16);
		awBus(0x1008004, 0);
	}

	/**
	 * Each channel has an 8-byte slot written source then destination; for example, channel 1 of
	 * setupDMAi uses 0xFD803F08.
	 */
	static void
	setupDMAa(int chan, int src, int dst)
	{
		maddr = 0xFD803F80+(chan<<3);
		mdata = src;
		mdata = dst;
	}

	/**
	 * Re-reads the slot until it reaches dst or the count runs out; returning 0 means it timed
	 * out.
	 */
	static int
	waitDMAa(int chan, int dst, int timeout)
	{
		do maddr = 0xFD803F80+(chan<<3);
		 while ((mdata < dst) && (--timeout > 0));
		return timeout;
	}

	static void
	setupDMAo(int chan, int src, int dst)
	{
		maddr = 0xFD803F40+(chan<<3);
		mdata = src;
		mdata = dst;
	}

	static void
	setupDMAi(int chan, int src, int dst)
	{
		maddr = 0xFD803F00+(chan<<3);
		mdata = src;
		mdata = dst;
	}

	static int
	getDMAi(int chan)
	{
		maddr = 0xFD803F00+(chan<<3);
		return mdata;
	}

	static void
	setupDMAt(int chan, int tastart)
	{
		maddr = 0xFD800000+(chan<<2);
		mdata = tastart;
	}

	/* Load the user JTAG instruction for the addressed device */
	static void
	user2jcmd(int d)
	{
		int sa = (d >> 27) & 0xC;
		int shft = 22-sa;

		if (sa == 12) {
			dojtag(0x380000DF, 0xF03000FF, d | 0xF);
		} else {
			dojtag(0x380000DF, (0x3FC3 << shft) | 0xFF, d | 0xF);
		}
	}

	/*
	 * Message protocol listener on the shared SRAM
	 */
	public static void
	processMessages()
	{
		int index, payload, msgAdr, addr;

		maddr = 0xFD000004;
		index = mdata;				// first word is not used

		payload = mdata;
		addr = mdata;

		int type = payload & 0x3F;
		int len = (payload >> 16) & 0xFFFF;
		int cnt = len >> 2;
		msgAdr = 0xFD000010;

		switch (type)
		{
		case 1:
			busr(addr, msgAdr, cnt);
			break;
		case 2:
			busw(addr, msgAdr, cnt);
			len = 0;
			break;
		case 3:
			memr(addr, msgAdr, cnt);
			break;
		case 4:
			memw(addr, msgAdr, cnt);
			len = 0;
			break;
		case 6:
			initAlgorithm();
			break;
		case 8:
		case 9:
		{
			int nAlgorithm = addr & 0xFFFF;
			int partId = addr >> 16;
			// Open and close messages take a config word from the next read.
			int cfg = mdata;
			if (type == 8) openAlgorithm(nAlgorithm, partId, cfg);
			else closeAlgorithm(nAlgorithm, partId, cfg);
			break;
		}
		case 14:
			busrwm(addr, msgAdr, cnt);
			break;
		case 15:
			memi(msgAdr, cnt);
			len = 0;
			break;
		default:
			break;
		}

		maddr = 0xFD000000;
		// Write-type messages zero len, so no data is returned. Example: len 8 gives 0xAA0008AA,
		// and replacing the 0x55 top byte stops run from reprocessing the message.
		mdata = (0xAA0000AA | (len << 8));
	}

	public static void
	initAlgorithm()
	{
		resetDMA();
		runMode = 0;
	}

	public static void
	modifyAlgorithm(int algId, int ctx) {}

	/**
	 * Disables the ctx bits and resets the DMA tables once no enables remain.
	 */
	public static void
	closeAlgorithm(int algId, int partId, int ctx)
	{
		awBus(0x100800C, ctx);
		if ((arBus(0x1008000) == 0)) resetDMA();
	}

	public static void
	processAlgorithm() {}

	public static void
	openAlgorithm(int algId, int partId, int ctx)
	{
		awBus(0x1008008, ctx);
	}

	/* Two zero stores, at addr and addr+8 */
	protected static void
	awBus2z(int addr)
	{
		saddr = addr;
		sdata = 0;
		saddr = addr + 8;
		sdata = 0;
	}

	/* End the user JTAG command */
	public static void
	user2done(int devnum)
	{
		dojtag(0xFF, -1, devnum|0x1);
		awBus(0x800008, 0);
	}

	/* General read/write IO bulk of data */
	public static int
	rwiob(int adr, int data, int cnt, boolean rd)
	{
		int result = rd ? 0 : data;
		int device = adr & 0xFFFF0000;
		int reg = adr & 0x0000FFFF;
		boolean rd8x8 = ((device >> 16) & 7) > 2;

		if ((device & 0x10000000) != 0) {
			if (rd) {
				if (reg == 0) {
					result = arMem(baddr);
					baddr += 4;
				}
			} else {
				for (int count = 0; count < cnt; count += 4) {
					if (cnt > 4) data = rafifo();
					if (reg == 4 || reg == 12) baddr = data;
					else if (reg == 0) {
						awMem(baddr, data);
						baddr += 4;
					}
				}
			}
		} else {
			user2jcmd(device);
			int hdr;
			if (rd8x8) {
				hdr = 0x60002 | ((reg & 0xFF00) << 12) | ((reg & 0xFF) << 4);
			} else {
				hdr = (rd ? 0xE000300 : 0x2000300) | (reg >> 8) | ((reg & 0xFF) << 16);
			}

			if (rd) {
				dojtag(0, hdr, device | 0xF);
				int count = 0;
				do {
					int ctrl;
					if (rd8x8) ctrl = 9;
					else ctrl = (count+1 == cnt) ? 0x500 : 0xC00;
					int val = dojtag(0, ctrl, device | 0x303);
					if (rd8x8) val = val>>8;
					result |= (val & 0xFF) << (count << 3);
				} while (++count < cnt);
			} else {
				// Writes resend the header every 4 bytes and take a new FIFO word each time when
				// cnt exceeds 4.
				for (int count = 0; count < cnt; count++) {
					if ((count & 3) == 0) {
						dojtag(0, hdr, device | 0xF);
						if (cnt > 4) data = rafifo();
					}
					int ctrl;
					if (rd8x8) ctrl = 8 | ((data & 0xFF) << 4);
					else ctrl = 0x800 | (data & 0xFF);
					dojtag(0, ctrl, device | 3);
					data = data>>8;
				}
			}
			user2done(device);
		}

		return result;
	}

	/* General write IO bulk of data */
	public static int
	adon_wriop(int adr, int data, int p2)
	{
		int data2wr = data;			// save initial data
		int device = adr & 0xFFFF0000;
		int adf = adr & 0x0000FFFF;
		user2jcmd(device);
		int rwHdr = 0x2000300 | (adf>>8);
		rwHdr |= (adf & 0xFF)<<16;
		int tot = p2<<1;
		int count = 0;
		while (count < tot) {
			if (((count&3) == 0)) {
				if (((count&4) == 0)) {
					dojtag(0,rwHdr,device|0xF);
					data = rafifo();
				} else data = data2wr;
			}
			dojtag(0,0x800 | (data & 0xFF),device|3);
			data = data>>8;
			count += 1;
		}
		user2done(device);
		return data2wr;
	}

	/**
	 * be goes into bits 4 and up of the 0x80008 length word; write selects 0x60102 and read
	 * 0x60002.
	 */
	public static void
	prep_rwdata(int device, int be, boolean write)
	{
		int key = device|0xF;
		int dtype = (write) ? 0x60102 : 0x60002;
		dojtag(0,0x60042,key);
		int lenCmd = be<<4;
		lenCmd = 0x80008|lenCmd;
		dojtag(0,lenCmd,key);
		dojtag(0,dtype,key);			// enable read or write
	}

	/* returns 4 bytes of data */
	public static int
	adon_rddata(int device)
	{
		int key = device|0x0F0F;
		int rwdata;
		int data = 0;
		int c=0;
		while (c < 32) {	// two 16 bit chunks
			rwdata = dojtag(0,0xD000D,key);
			// Takes captured bits 8-15 and 24-31 as one 16-bit chunk, with the first chunk low.
			rwdata = ((rwdata>>8) & 0xFF) | ((rwdata>>16) & 0xFF00);
			data = data | rwdata<<c;
			c += 16;
		}
		return data;
	}

	/* sends 4 bytes of data */
	public static void
	adon_wrdata(int device, int data)
	{
		int key = device|0x0F;
		int rwdata;
		int rwHdr = 0xC000C;
		int counter = 0;
		while (counter < 2) {	// two 16 bit chunks
			// Example chunk 0xABCD is sent as 0xABC0CDC.
			rwdata = rwHdr | ((data & 0xFF00)<<12) | ((data & 0xFF)<<4);
			dojtag(0,rwdata,key);
			data = data>>16;
			counter++;
		}
	}

	/*
	 * Burst bulk of data writer
	 */
	public static int
	adon_wrbf(int addr, int data, int p2, int mode)
	{
		int result = p2;
		int icsr;
		icsr = (mode << 30) | 0x30;
		awBus(icsr, 0x1CE10004);
		wBus(addr);
		wBus(p2);
		if (p2 <= 4) wBus(data);
		else {
			while (p2 > 0) {
				awBus(icsr,rafifo());
				p2 -= 4;
			}
		}
		return result;
	}

	/**
	 * Polls up to locnt times. A nonzero low 12 bits at offset 0x28 mean a word is waiting; after
	 * header 0x1CE30002, the next word is returned. Exhausting the count returns 0xFFFF9999.
	 */
	public static int
	adon_resp(int side, int locnt)
	{
		int cfs = 0;
		boolean mch = false;					// header seen
		int icsr = side << 30;
		while (locnt > 0) {
			cfs = arBusSync(icsr | 0x28);
			if ((cfs & 0xFFF) > 0) {
				cfs = arBus(icsr | 0x30);
				if (mch) break;
				if (cfs == 0x1CE30002) mch = true;
			} else udelay(10);
			locnt--;
		}
		if (locnt <= 0) cfs = 0xFFFF9999;
		return cfs;
	}

	public static int
	adon_rdbf(int addr, int data, int p2, int mode)
	{
		int icsr;

		icsr = (mode << 30) | 0x30;
		awBus(icsr, 0x1CE20002);
		wBus(addr);
		return adon_resp(mode, 8000);
	}

	/**
	 * JTAG version of adon_wrbf with command word 0x55000077 | (p2 << 8). Polls up to 1000 reads
	 * for a low byte of 0xAA; once past 100 tries the result holds minus the try count, for
	 * example -149 when 0xAA arrives on read 150.
	 */
	public static int
	adon_wrbj(int addr, int data, int p2, int device)
	{
		int result = p2;
		int write = 0x55000077 | (p2 << 8);
		user2jcmd(device);
		prep_rwdata(device,4,false);
		adon_wrdata(device,addr);
		if (p2 <= 4) {
			adon_wrdata(device,data);
		} else {
			while (p2 > 0) {
				adon_wrdata(device,rafifo());
				p2 -= 4;
			}
		}
		prep_rwdata(device,0,true);
		adon_wrdata(device,write);
		// wait for the 0xAA response
		for (int locnt = 0; locnt < 1000 && (adon_rddata(device) & 0xFF) != 0xAA; locnt++) {
			if (locnt > 100) result = -locnt;	// signal failure
		}
		user2done(device);
		return result;
	}

	/**
	 * Chooses the channel base and returns 0 if its bit 7 is clear; otherwise writes cindex,
	 * ccycle, hcycle, four register words and hindex from 0xFD01FFC0 and returns the status.
	 */
	public static int
	adon_tc(int adr, int dev, int dir)
	{
		int xbase;
		int nsize;

		IceHW.DMAStruct dsd = (IceHW.DMAStruct) getObjectAt(adr);
		int xsel = 0;
		// With mcfg bit 31 set, 0x4400000 is tried first and 0x8400000 is the fallback with 0x80
		// added to the count; otherwise odd dev uses 0x4400000 and even dev 0x8400000.
		if ((dsd.mcfg & 0x80000000) != 0) {
			xbase = 0x4400000;
			if ((arBus(xbase) & 0x80) == 0) {
				xbase = 0x8400000;
				xsel = 0x80;
			}
		} else {
			xbase = 0x400000 | (((dev & 1) != 0) ? 0x4000000 : 0x8000000);
		}

		int chsts = arBus(xbase);
		if ((chsts & 0x80) == 0) return 0;
		int cindex = dsd.cindex;
		int ccycle = dsd.ccycle;
		int hindex = dsd.hindex;
		int hcycle = dsd.hcycle;

		maddr = 0xFD01FFC0;
		mdata = cindex;
		mdata = ccycle;
		mdata = hcycle;
		if (dir == 7) {
			int reg = xbase + 128 + 8;
			if ((chsts & 0x40) == 0) reg += 0x40;
			nsize = 3 & arBus(reg);
			reg += 4;
			mdata = arBus(reg);
			reg += 4;
			mdata = arBus(reg);
			reg += 4;
			mdata = arBus(reg);
			int count = xsel + arBus(reg + 4);
			// The low 2 bits of the first word scale the count: 0 by 8, 1 by 4, others by 2.
			if (nsize == 0) count = count<<3;
			else if (nsize == 1) count = count<<2;
			else count = count<<1;
			mdata = count;
		} else {
			int reg = xbase + 0x20;
			if ((chsts & 0x40) == 0) reg += 0x10;
			mdata = arBus(reg);
			reg += 4;
			mdata = arBus(reg);
			reg += 4;
			mdata = arBus(reg);
			reg += 4;
			mdata = arBus(reg);
		}
		mdata = hindex;
		return chsts;
	}

	/*
	 * 1..4 bytes read/write through rwiob
	 */
	public static int
	jvm_rwmem(int adr, int data, int ctl, int dir)
	{
		// The low 8 bits of ctl are the byte count and the rest name the device; the address goes
		// first as 2 bytes to register 4, then data through register 0.
		int p2 = ctl & 0xFF;			// byte count
		int p3 = ctl & 0xFFFFFF00;
		rwiob(p3 | 4, adr, 2, false);
		if (dir > 0) {
			rwiob(p3, data, p2, false);
		} else {
			data = rwiob(p3, 0, p2, true);
		}
		return data;
	}

	public static int
	jvm_rmem(int adr, int p2)
	{
		return jvm_rwmem(adr, 0, p2, -1);
	}

	public static int
	jvm_wmem(int adr, int data, int p2)
	{
		return jvm_rwmem(adr, data, p2, 1);
	}

	/**
	 * Moves count 512-byte blocks in chunks of up to 256 blocks through staging buffers rotating
	 * over four 1 MB regions (0x100000 to 0x400000). Sense 0x41 has the drive fill the buffer with
	 * command 0x1CE0003D, then sends it to the host through the input engine. Sense 0x42 pulls
	 * from the host, then sends command 0x1CE0003E.
	 */
	public static void
	processNVME(int flags)
	{
		int dmaEn = 0;
		int nxfer = 0;
		int maxBlk = 256;
		int bigBlk = 512;

		int busSt = arBusSync(0x2000080);
		int count = busSt >> 16;			// blocks to move
		int mode = (busSt>>8) & 0x00FF;
		int sense = busSt & 0xFF;
		int local = arBus(0x2000084);
		int remote = arBus(0x2000088);
		int blksiz = arBus(0x200008C);
		int base = arBus(0x2000090);
		int remoteHi = blksiz >> 16;
		int localHi = blksiz & 0xFFFF;
		int chan2 = 7;

		while (count > 0) {
			int nblk = count;
			boolean dual = false;
			int chan, ladr, ladrHi;

			// Mode 3 takes the channel from local bit 8 and a block offset from the low 8 bits;
			// channel 0 at offset 0 with at least 512 blocks runs both channels, doubling hblk.
			if (mode == 3) {
				chan = (local >> 8) & 1;
				int offset = local & 0xFF;
				dual = chan == 0 && offset == 0 && count >= bigBlk;
				if (offset + nblk > maxBlk) nblk = maxBlk - offset;
				ladr = ((localHi << 31) | ((local >> 1) & 0x7FFFFF00) | offset) + base;
				ladrHi = localHi >> 1;
			} else {
				chan = mode - 1;
				if (nblk > maxBlk) nblk = maxBlk;
				ladr = local + base;
				ladrHi = localHi;
			}
			// Adds one to the high word when the sum is nonnegative and below base.
			if (ladr >= 0 && ladr < base) ladrHi++;		// carry into high word

			int hblk = nblk;
			int dmaChan, cmdPort;
			if (chan == 1) {
				dmaChan = 7;
				dmaEn = 0x80000000;
				cmdPort = 0x80000034;
			} else if (dual) {
				dmaChan = 6;
				dmaEn = 0xC0000000;
				cmdPort = 0xC0000034;
				hblk = nblk << 1;
			} else {
				dmaChan = 6;
				dmaEn = 0x40000000;
				cmdPort = 0x40000034;
			}

			int buf = ((nxfer & 3) + 1) << 20;
			int bufEnd = buf + (nblk << 9);
			int buf2 = buf + 0x20008;
			int bufEnd2 = buf + (hblk << 9);
			int bufStart = buf | 8;

			if (nxfer == 0) {
				wait4dma(16);
				wait4route(0x20000);
			}

			if (sense == 0x41) {
				setupDMAa(chan, bufStart, -1);
				if (dual) setupDMAa(1, buf2, -1);
				awBus(cmdPort, 0x1CE0003D);
				wBus(nblk);
				wBus(ladr);
				wBus(ladrHi);
				// One budget of 10000 tries covers both channel waits; exhausting it sets 0x80 in
				// the reply and ends the loop.
				int tries = 10000;
				while (waitDMAa(chan, bufEnd, 16) == 0 && tries > 0) {
					tries--;
					lastDir = 0;
					processDMAx();
				}
				if (dual) {
					while (waitDMAa(1, bufEnd2, 16) == 0 && tries > 0) {
						tries--;
						lastDir = 0;
						processDMAx();
					}
				}
				if (tries <= 0) {
					busSt |= 0x80;			// flag timeout
					break;
				}
				wait4dma(16);
				awBus(0x1008010, 0);
				awBus(0x2000058, remote << 9);
				awBus(0x2000044, (remoteHi << 9) | (remote >> 23));
				awBus(0x200005C, hblk << 9);
				setupDMAi(1, bufStart, bufEnd2 + 256);
				awBus(0x1008008, 0x2000000);
				awBus(0x2000048, 0x30);
				lastDir = -1;
			}
			if (sense == 0x42) {
				awBus(0x1008010, 0);
				awBus(0x2000058, remote << 9);
				awBus(0x2000044, (remoteHi << 9) | (remote >> 23));
				awBus(0x200005C, hblk << 9);
				awBus(0x2000048, 0x1010);
				lastDir = 1;
				wait4dma(256);
				setupDMAo(1, bufStart, bufEnd2);
				awBus(0x1008008, 0x20000);
				wait4route(0x20000);
				processDMAx();
				wait4dma(16);
				wait4route(0x20000);
				wait4route(dmaEn);
				awBus(cmdPort, 0x1CE0003E);
				wBus(nblk);
				wBus(ladr);
				wBus(ladrHi);
				setupDMAi(dmaChan, bufStart, bufEnd);
				if (dual) setupDMAi(chan2, buf2, bufEnd2);
				awBus(0x1008008, dmaEn);
			}

			count -= hblk;
			remote += hblk;
			local += hblk;
			// Carries into localHi when local wraps past hblk.
			if (local >= 0 && local < hblk) localHi++;
			nxfer += dual ? 2 : 1;
		}
		if (sense == 0x41) wait4dma(16);
		if (sense == 0x42) wait4route(dmaEn);
		// Toggles bit 6, the request flag run checks.
		awBus(0x2000080, busSt ^ 0x40);
		lastDir = 0;
	}

}
