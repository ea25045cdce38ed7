package nxm.sys.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

/**
 * Thins a file: copies every INC-th element of IN, starting at element START, to OUT.
 * <p>
 * The header of OUT follows IN, with the element spacing (delta) multiplied by INC and the start
 * moved to element START. Works on files and pipes; a frame of a type 2000 file counts as one
 * element. /FRAME=n thins within frames of n elements instead (the elements of the frames of a
 * type 2000 IN): element START, START+INC, ... of each frame, the frame delta of a type 1000 IN
 * being n times its delta.
 */
public class thin extends Primitive
{
	private DataFile hin, hout;
	private int start, inc, frame, ape;
	private Data dbuf, dout;
	private long index;
	private volatile boolean finishing;

	@Override
	public int open()
	{
		hin = MA.getDataFile("IN");
		hin.open();
		start = Math.max(0, MA.getL("START", 0));
		inc = Math.max(1, MA.getL("INC", 1));
		frame = MA.getL("/FRAME", 0);
		hout = MA.getDataFile("OUT", hin, 0);
		if (frame > 0) {
			// Output elements per frame are ceil((frame-start)/inc). For example, frame 10, start
			// 2 and inc 3 give (10-2+2)/3 = 3, which are elements 2, 5 and 8. A start past the
			// frame gives 0.
			int nout = Math.max(0, (frame - start + inc - 1) / inc);
			hout.setFrameSize(nout);
			hout.setXStart(hin.getXStart() + start * hin.getXDelta());
			hout.setXDelta(hin.getXDelta() * inc);
			if (hin.getXFrame() <= 0) hout.setYDelta(frame * hin.getXDelta());
		} else {
			hout.setStart(hin.getStart() + start * hin.getDelta());
			hout.setDelta(hin.getDelta() * inc);
		}
		hout.open();
		// A read holds one frame in frame mode, else xfer elements, and never fewer than 1.
		int n = Math.max(1, (frame > 0) ? frame : xfer);
		ape = Math.max(1, hin.getXFrame());
		dbuf = hin.getDataBuffer(n);
		// In frame mode each read element may be a type 2000 frame of ape elements, so dout holds
		// n*ape.
		dout = hout.getDataBuffer((frame > 0) ? n * ape : n);
		index = 0;
		return 0;
	}

	@Override
	public int process()
	{
		int n = hin.read(dbuf);
		if (n < 0) { finishing = true; return 9; }
		if (n == 0) return -1;
		int bpe = (int) hin.getBPE();
		if (frame > 0) { n *= ape; bpe /= ape; }	// within frames: element by element of a type 2000 IN
		int m = 0;
		for (int i = 0; i < n; i++) {
			// In frame mode k restarts at each frame; otherwise it counts from the start of IN
			// across calls.
			long k = (frame > 0) ? i % frame : index + i;
			if (k >= start && (k - start) % inc == 0) {
				System.arraycopy(dbuf.buf, dbuf.boff + i * bpe, dout.buf, dout.boff + m * bpe, bpe);
				m++;
			}
		}
		if (frame <= 0) index += n;
		// In frame mode m counts elements, so m / frame size gives whole frames: 6 elements at 3
		// per frame write 2.
		if (m > 0) hout.write(dout, (frame > 0) ? m / hout.getFrameSize() : m);
		return 0;
	}

	@Override
	public int close()
	{
		finishing = true;
		if (hin != null) hin.close();
		if (hout != null) hout.close();
		return 0;
	}

	/** @return true once the input is used up (the output is complete or being closed) */
	public boolean finishing()
	{
		return finishing || state >= 3;
	}
}
