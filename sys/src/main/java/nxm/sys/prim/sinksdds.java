package nxm.sys.prim;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.SDDSPacket;
import nxm.sys.lib.Time;
import nxm.sys.lib.UdpResource;

/*
 *  Primitive: sinksdds
 *
 *  Sink SDDS files from a source such as an MSTP SDDS input.
 */

public class sinksdds extends Primitive {

	//locals
	private DataFile hi;
	private DataFile ho;
	private Data data;

	private SDDSPacket pkho;
	private SDDSPacket pkh;

	//cm's
	private boolean rt, wrap, swap, inputIsSDDS;

	private double tdelta, tstart;

	//variables
	private Time time;

	//open the files
	public int open() {

		//what file are we reading?
		hi = MA.getDataFile("IN","1000","SN,SB,SI",0);
		hi.open();

		//create a default SDDS header to fill even if we don't have one
		pkh = new SDDSPacket();
		pkh.setFormat(hi.getFormat());

		//now we have one or we got one as packet handler
		pkho = (SDDSPacket) hi.getPacketHandler();
		// SDDS input passes its own headers through. Otherwise the fresh pkh is attached to the
		// output and its time code and count are filled in per write.
		inputIsSDDS = pkho !=null;

		//if we have a pkh, we need to write it out
		//if we don't, the pkh we init has to be injected on the out stream
		ho = MA.getDataFile("OUT",hi,0);
		if(inputIsSDDS)
			pkh = pkho;
		else
			ho.setPacketHandler(pkh);
		ho.open();

		//turn off the packet handler's UDP mode when writing to a UDP resource
		if(ho.io instanceof UdpResource) {
			pkh.setUDP(false);
		}

		//cm's
		wrap = MA.getState("/WRAP");
		rt = MA.getState("/RT");

		//iterate buffer size
		xfer = (int) (1024 / hi.dbpe);
		// Reads about 1024 bytes at a time. For example, dbpe 2 gives 512 elements.
		data = hi.getDataBuffer(xfer);

		//need to swap bytes on little endian systems
		swap = (data.bps==2) && !Convert.isBigEndian(data.rep);

		//get the timestamps from the input file
		tdelta = hi.getDelta();
		tstart = 0.0;

		//grab the current UTC time to include in time tags
		time = hi.getTime();
		if(time.getWSec()==0.0)
			time.fromCurrent();

		//a certain amount of confusion between dt and tick rate?
		if(rt && tdelta>=0.1)
			M.warning("Realtime with dt>0.1 ?");

		return 0;
	}

	public int process() {

		//no warning here - we're supposed to spin
		if(rt) {
			// In realtime mode the clock starts only once a full packet is available. After that,
			// each write waits until the wall clock reaches tstart plus elements written times
			// tdelta.
			if(tstart==0.0 && hi.avail()<xfer)
				return -1;
			if(tstart==0.0)
				tstart = Time.current();
			if(Time.current()<tstart+ho.seek()*tdelta)
				return -1;
		}

		int n = hi.read(data);
		if(n>0) {
			if(swap)
				Convert.swap2(data.buf,0,n);
			// Short reads are dropped so every output packet is full size.
			if(n<xfer) {
				M.warning("Partial packet of "+n+" elements not output");
			} else {
				if(inputIsSDDS) {
					ho.write(data);
				} else {			//inject SDDS packet into stream
					// The time code is stamped before the write. The count and time then advance
					// by one packet, xfer*tdelta seconds.
					pkh.setTC(0,tdelta,time.getWSec(),time.getFSec());
					ho.write(data);
					pkh.upCount();
					time.addSec(xfer*tdelta);
				}
			}
		} else if(n==0) {
			return -1; //try again
		//we've reached the end of the file
		} else {	
			// Wrap rewinds only seekable file or jar input. Anything else ends at end of data.
			if(wrap && (hi.isFile() || hi.isJarFile())) {
				hi.seek(0.0);
			} else {
				return 9;
			}
		}
		return 0;
	}

	public int close() {
		hi.close();
		ho.close();

		return 0;
	}
	
}
