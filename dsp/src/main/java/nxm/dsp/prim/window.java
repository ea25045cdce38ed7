/*
 * Writes one window of SIZE points, generated by name and scaled, to a file; all the work happens
 * in open, which closes the file and returns 9.
 */
package nxm.dsp.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.Primitive;

public class window extends Primitive {

	@Override
	public int open() {
		String name = MA.getS("NAME");
		int size = MA.getL("SIZE");
		boolean sym = MA.getState("/SYM");
		double scale = MA.getD("/SCALE", 1.0);
		// /SYM is passed to the window generator as a negative size.
		Data data = DataOp.getWindow(name, sym ? -size : size, scale, M);
		DataFile hcb = MA.getDataFile("OUT", "1000", "SF", 0);
		hcb.setSize(size);
		hcb.open();
		hcb.write(data);
		hcb.close();
		return 9;
	}

}
