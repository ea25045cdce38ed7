/*
 * Follows a file on an ICE RamDisk as a circular buffer. open maps it, requires its length to be a
 * multiple of the transfer length, and starts the output pointer at the header's input byte count.
 * process re-reads the header only when less than one transfer is pending, returns -1 if still
 * short, and otherwise reports the next block and advances.
 */
package nxm.ice.prim;

import nxm.ice.lib.DevIce;
import nxm.ice.lib.RamDiskResource;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

public class icertmon extends Primitive {

	private int xfer = 0x100000;
	private DataFile hr;
	private long iPtr;
	private long oPtr;
	private long vsize;
	private long vaddr;
	private DevIce.DmaMap map;

	public int open() {
	
		hr = MA.getDataFile("IN", "1000,2000", "S#,C#", 0);
		hr.open();

		if(hr.io instanceof RamDiskResource) {
			map = ((RamDiskResource)(hr.io)).map;
		} else {
			M.error("Input file must exist on an ICE RamDisk mount point");
		}

		map.setPaged(false);
		
		vsize = map.bytes;
		vaddr = map.getVirtualAddress(0, (int) vsize);
		xfer = MA.getL("/TL", xfer);
		
		if(vsize % xfer != 0) {
			M.error("Input file length must be a multiple of the transfer length");
		}
		
		updateRTF();
		oPtr = iPtr;
		return 0;
	}

	public int process() {
	
		if(iPtr - oPtr < xfer) {
			updateRTF();
			if(iPtr - oPtr < xfer) {
				return -1;
			}
		}
		
		// Wraps into the buffer, e.g. vsize 0x400000 and oPtr 0x500000 give voff 0x100000.
		long voff = oPtr % vsize;
		
		System.out.printf("Processing data at voff=%x optr=%x iptr=%x\n", voff, oPtr, iPtr);
		
		oPtr += xfer;
		return 0;
	}

	public int close() {
		hr.close();
		return 0;
	}
	
	// Re-read the file header to get the current input byte pointer
	private void updateRTF() {
		hr.ioh.read(hr.hb, 0, DataFile.HEADER_SIZE, 0);
		iPtr = (long) hr.getInByte();
	}
}
