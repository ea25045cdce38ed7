package nxm.ice.prim;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;

public class icepa extends Primitive {

	private DataFile hi, ho;	// instance of input, output DataFile
	private Data dati, dato;	// instance of input, output Data

	private int mode = 1;		// primitive mode: protocol selection
	
	private int spb;			// samples per Bit
	private int hspb;			// half samples per Bit
	private int spms;			// samples per millisecond
	
	private int bufSize = 0x10000;	// desired buffer size
	private double xs;				// time of first byte
	private double xd;				// time delta
	private long offset;			// file offset
	
	private byte[][] cmda = new byte[32][8];
	public static String
		protocolList = "USB2LS,USB2FS,USB2HS,USB3,DP,PCIe,AUX,TGbE",
		usb2cmdList = "OUT,ACK,DATA0,PING,SOF,NYET,DATA2,SPLIT,IN,NAK,DATA1,PRE,SETUP,STALL,MDATA,SE0,RESET",
		usb2smBits = "rsv,rx_recv,rx_dm,rx_dp,intr,tx_se0,tx_data,tx_en";
		
	public static int
		U2_IDLE = 0x0,
		U2_SE0 = 0x10,
		U2_RESET = 0x11,
		U2_LAST = 0x12;

	
	// Initialize
	public int open() {
	
		hi = MA.getDataFile("IN");
		hi.open();

		ho = MA.getDataFile("OUT", "3000", "NH", 0);
		ho.setSubRecords("TIME|SD,RPT|SL,LEN|SL,TYPE|1A,DATA|1A");
		ho.open(2);

		// Primitive mode: select protocol
		mode = MA.getSelectionIndex("MODE", protocolList, mode);
		spb = mode == 2 ? 5 : 40;
		hspb = spb / 2;
		spms = 60000;
		setProgressFeed(hi, "IcePA " + hi.getURL() + " to " + ho.getURL());

		// About 64K bytes per read, and never less than one element.
		xfer = Math.max(1, (int)(bufSize / hi.dbpe));
		xfer = MA.getL("/TL", xfer);

		// Get buffers and prepare task variables
		dati = hi.getDataBuffer(xfer);
		dato = ho.getDataBuffer(1);

		xs = 0;
		xd = hi.getXDelta();
		offset = 0;
		
		// Build fixed-width (8 byte) command names
		Parser ip = new Parser(usb2cmdList);
		// Index 0 is IDLE; list entries 16 and 17 (SE0, RESET) line up with U2_SE0 and U2_RESET.
		for(int ii = 0; ii < U2_LAST; ii++) {
			String cmd;
			if(ii == 0)
				cmd = "IDLE";
			else
				cmd = ip.get(ii);
				
			// Pads to 8 bytes, since writeOut packs TYPE as 8 bytes.
			while(cmd.length() < 8)
				cmd += " ";

			cmda[ii] = cmd.getBytes();
		}
		
		return 0;
	}

	public int process() {
		// Read input
		int recd = hi.read(dati);
		if(recd <= 0)
			return 9;
			
		processUSB(dati.buf, recd);
		
		offset += recd;
		return 0;
	}
	
	// Close file(s)
	public int close() {
		hi.close();
		ho.close();
		return 0;
	}
		
	//	Write one output record
	void writeOut(long offset, int rpt, int len, int id, byte[] data, int dlen) {
		// Record layout: time at 0, RPT at 8, LEN at 12, 8-byte TYPE at 16, DATA at 24.
		Convert.packD(dato.buf, 0, xs + xd * (double)offset);
		Convert.packL(dato.buf, 8, rpt);
		Convert.packL(dato.buf, 12, len);
		Convert.packA(dato.buf, 16, 8, cmda[id]);
		// The whole 8-byte DATA field is written (NUL padded), so a record with fewer data bytes
		// does not keep those of the record before.
		Convert.packA(dato.buf, 24, 8, java.util.Arrays.copyOf(data, dlen));
		ho.write(dato, 1);
	}
	
	/**
	 * 0x20 start value, so a leading 0x20 byte is not a state change.
	 */
	int lbdr = 32;
	int state = 0;
	long start = 0;
	int length = 0;
	int lcmd;
	byte[] bcmd = new byte[0x1000];
	byte[] bdata = new byte[0x1000 / 8 + 1];
	
	// Decode BCMD sequence
	void processUSBcmd() {
		int id = 0, dlen = 0, inp = 1, bit = 1, ltin = 0, slen = 1;

		while(inp < lcmd) {
			// A level change decodes as 0 and no change as 1. This is NRZI as in USB 2.
			bit = (bcmd[inp] == 0) ^ (bcmd[inp-1] == 0) ? 1 : 0;
			if(bit != 0) {
				ltin = 0;
			} else {
				ltin++;
				// After six unchanged samples the next one is a stuffed bit, so it is skipped
				// (this sixth bit is still decoded below).
				if(ltin == 6) {
					ltin = 0;
					inp++;
				}
			}

			// Bit decoding
			int bit0 = slen & 7;
			if(bit0 == 0) bdata[dlen] = 0;
			if(bit == 0) bdata[dlen] |= 1 << bit0;
			if(bit0 == 7) dlen++;

			// By bit 15, bdata[1] holds the PID byte; its low nibble picks the name, and data
			// bytes restart at 0.
			if(slen == 15) {
				id = bdata[1] & 0xF;
				dlen = 0;					// restart data after the PID
			}

			// Next bit in command
			inp++;
			slen++;
		}		
	
		// Emit command with up to 4 data bytes
		if(dlen > 4) dlen = 4;
		String dstr = Convert.bb2hex(bdata, 0, dlen).substring(2);
		while(dstr.length() < 8) dstr += " ";
		byte[] data = dstr.getBytes();
		
		writeOut(start, 1, slen, id, data, 8);
	}
	
	// Process USB2
	void processUSB(byte[] buf, int recd) {
		for(int inp = 0; inp < recd; inp++) {
			byte bbb = buf[inp];
			// Bits 4-5 carry the line state: 0x00 is SE0, 0x30 is invalid. Bytes with bit 7 set
			// are skipped before length or lbdr change.
			int bdr = bbb & 0x30;
			if(bbb < 0) continue;
			if(bdr != lbdr) {
				if(bdr == 0x00) {
					if(state > 0 && lcmd > 0) {
						processUSBcmd();	// process USB command
					}
					
					state = -1;
					start = offset + inp;	// new start
					length = 0;				// reset length

				} else if(state < 0 && bdr != 0x00) {

					// Length is counted in samples, so 120000 samples at 60000 per ms gives 2. A
					// reset shorter than one ms is not written.
					int slen = length / spms;
					if(slen > 0) {
						writeOut(start, 1, slen, U2_RESET, buf, 0);
					}

					state = 0;

				} else if(state == 0 && bdr == 0x10) {
					state = 1;
					start = offset + inp;
					length = 0;
					lcmd = 0;				// start fill
				}
			}

			if(state > 0) {
				// Takes one sample per bit at mid-bit, e.g. samples 20, 60, 100 when spb is 40.
				if(length % spb == hspb) {
					// Samples beyond 0x1000 in one command are dropped.
					if(lcmd < 0x1000) {
						if(bdr == 0x30) {
							bdr = lbdr;
							System.out.println("Bad BDR at " + offset + " " + inp);
						}

						bcmd[lcmd++] = (byte) (bdr == 0x10 ? 1 : 0);
					}
				}
			}

			length++;					// total length
			lbdr = bdr;
		}
	}
}
