package nxm.sys.prim;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.SDDSPacket;

/*
 *  Primitive: sourcesdds
 *
 *  Send SDDS files to a sink such as a MSTP SDDS output.
 */

public class sourcesdds extends Primitive {

	//locals
	private DataFile hi;
	private DataFile ho;
	private Data data;

	private SDDSPacket pkho;
	private SDDSPacket pkh = new SDDSPacket();

	//cm's
	private boolean strip=false;
	private boolean swap, live;

	//open the files
	public int open() {

		String fname;

		//what file are we reading?
		hi = MA.getDataFile("IN","1000","SN,SB,SI",0);
		fname = hi.getURL();

		live = fname.startsWith("udp://");
		hi.open();

		//what file are we writing.
		ho = MA.getDataFile("OUT",hi,0);

		//check the input has an SDDS packet handler
		//do this before you open hout
		if(hi.getPacketHandler() ==null) {
			M.error("Input is not an SDDS formatted file");
		}

		// /STRIP defaults to true, which removes the SDDS handler so the output carries only
		// sample data.
		strip = MA.getState("/STRIP", true);
		if(strip)
			ho.setPacketHandler(null);
		ho.open();

		//setup buffer
		xfer = (int) (1024/hi.dbpe);
		// About 1024 bytes per read, sized from bytes per element.
		data = hi.getDataBuffer(xfer);

		//need to swap bytes on little endian systems
		swap = (data.bps==2) && !Convert.isBigEndian(data.rep);

		return 0;
	}

	public int process() {

		// A positive count is written, 0 means retry later, and a negative count ends the
		// primitive with 9.
		int n = hi.read(data);
		if(n>0) {
			if(swap)
				Convert.swap2(data.buf,0,n);
			ho.write(data);
			return 0;
		} else if(n==0) {
			return -1; //try again
		} else {
			return 9;
		}
	}

	public int close() {
		hi.close();
		ho.close();

		return 0;
	}
	
}
