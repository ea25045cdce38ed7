package nxm.sys.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

// primitive mergefile - copy a file into another
public class mergefile extends Primitive {
private DataFile hi, ho;
private Data data;
int replay;
double offset;

//-----------------------------------------------------------------------------
// open
//-----------------------------------------------------------------------------
@Override
public int open() {
	// open data files
	hi = MA.getDataFile("IN");
	hi.open();
	ho = MA.getDataFile("OUT");
	// When OUT already exists, a differing format or type only warns; the data is still written.
	if (ho.find(-1)) {
		// output file exists, check format and type match
		ho.open(11);
		String fi = hi.getFormat();
		String fo = ho.getFormat();
		if (!fi.equals(fo))
			M.warning("Input format="+fi+" not equal to output format="+fo);
		int ti = hi.getType();
		int to = ho.getType();
		if (ti!=to)
			M.warning("Input type="+ti+" not equal to output type="+to);
	}
	else {
		ho = MA.getDataFile("OUT", hi, 0);
		ho.open();
	}
	// find start position
	offset = MA.getD("/OFFSET");
	// A negative /OFFSET keeps the position the file was opened at.
	if (offset>=0)
		ho.seek(offset);
	// set up block size etc.
	xfer = Math.max(1, (int)(bufSize/hi.dbpe));
	xfer = MA.getL("/TL", xfer);
	data = hi.getDataBuffer(xfer);
	// t/r #replays - default is one pass through data
	replay = MA.getL("/REPLAY", 1);
	// success
	return 0;
	}

//-----------------------------------------------------------------------------
// process
//-----------------------------------------------------------------------------
@Override
public int process() {
	// A negative count ends one pass, so with /REPLAY=3 the input is rewound twice and copied
	// three times. A zero count returns -1 without writing.
	int n = hi.read(data);
	if (n>0)
		ho.write(data.buf, 0, (int)(n*hi.dbpe));
	else if (n==0)
		return(-1);
	else if (--replay<=0)
		return(9);						// finished
	else
		hi.seek(0.0);
	return(0);
	}

//-----------------------------------------------------------------------------
// close
//-----------------------------------------------------------------------------
@Override
public int close() {
	hi.close();
	ho.close();
	return 0;
	}

}
