package nxm.dsp.prim;

import nxm.dsp.lib.Morph;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

public class morph extends Primitive
{
	public static final String operList = "NOOP,MIN,MAX,MEAN,MEDIAN,MMIN,MMAX,OPEN,CLOSE,ANGOPEN,ANGCLOSE";
	private static final int O_NOOP = 0;
	private static final int O_MIN = 1;
	private static final int O_MAX = 2;
	private static final int O_MEAN = 3;
	private static final int O_MEDIAN = 4;
	private static final int O_MMIN = 5;
	private static final int O_MMAX = 6;
	private static final int O_OPEN = 7;
	private static final int O_CLOSE = 8;
	private static final int O_ANGOPEN = 9;
	private static final int O_ANGCLOSE = 10;

	DataFile hi;
	DataFile ho;
	Data dbi;
	Data dbo;
	int oper;
	int width1;
	int width2;
	int width;
	int hwidth;
	int cons;
	int boff;
	int iter;
	int ndata;
	double alpha;
	double[] vt;

	public int open()
	{
		hi = MA.getDataFile("IN", "1000,2000", "S#", 0);
		hi.open();
		oper = MA.getSelectionIndex("OPER", operList, 0, -1);
		// With ADDR, widths are in x units and get converted to samples: 0.01 at delta 0.001 gives
		// 10.
		if(MA.getState("ADDR"))
		{
			double xd = hi.getXDelta();
			width1 = (int)Math.round(MA.getD("WIDTH1") / xd);
			width2 = (int)Math.round(MA.getD("WIDTH2", MA.getD("WIDTH1")) / xd);
		}
		else
		{
			width1 = MA.getL("WIDTH1");
			width2 = MA.getL("WIDTH2", width1);
		}
		iter = MA.getL("ITER");
		alpha = MA.getD("ALPHA");
		ho = MA.getDataFile("OUT", hi, 0);
		ho.open(66);
		if(hi.typeClass == 1)
		{
			ndata = (int)hi.getSize();
			xfer = MA.getL("/TL", Math.min(32768, ndata));
		}
		else
		{
			ndata = hi.getSubSize();
			xfer = ndata;
			hi.setDFS(0);
			ho.setDFS(0);
		}

		// A two-pass operation reaches as far as both widths together.
		width = (oper >= O_MMIN)? width1 + width2 : Math.max(width1, width2);
		hwidth = width / 2;
		// Successive reads overlap by the hwidth samples trimmed at each side, so every output
		// point sees a full neighbourhood. The value is -1 when one transfer holds all the data.
		cons = xfer < ndata ? xfer - 2*hwidth : -1;

		hi.setXferLength(xfer);
		hi.setConsLength(cons);

		dbi = hi.getDataBuffer(xfer, DOUBLE);
		dbo = ho.getDataBuffer(xfer, DOUBLE);
		vt = new double[xfer];
		return(0);
	}

	public int process()
	{
		int n = hi.read(dbi);
		if(n == 0)
			return(-1);
		if(n < 0)
			return(9);

		// NOOP or zero widths copy the input through unchanged.
		if((oper == O_NOOP) || ((width1 == 0) && (width2 == 0)))
			ho.write(dbi, n);
		else
		{
			double[] vi = dbi.castD(true);
			double[] vo = dbo.castD(false);

			switch(oper)
			{
			case O_MIN:
				Morph.min(vi, vo, n, width1);
				break;
			case O_MAX:
				Morph.max(vi, vo, n, width1);
				break;
			case O_MEAN:
				Morph.mean(vi, vo, n, width1);
				break;
			case O_MEDIAN:
				Morph.median(vi, vo, n, width1);
				break;
			case O_MMIN:
				// vt holds the first pass of each two-stage operation.
				Morph.mean(vi, vt, n, width1);
				Morph.min(vt, vo, n, width2);
				break;
			case O_MMAX:
				Morph.mean(vi, vt, n, width1);
				Morph.max(vt, vo, n, width2);
				break;
			case O_OPEN:
				Morph.min(vi, vt, n, width1);
				Morph.max(vt, vo, n, width2);
				break;
			case O_CLOSE:
				Morph.max(vi, vt, n, width1);
				Morph.min(vt, vo, n, width2);
				break;
			}

			dbi.uncast(vi, false);
			dbo.uncast(vo, true);

			// Trims the overlap: from the second block on, skips hwidth leading samples, and drops
			// hwidth trailing samples of a full block (a short block is the last).
			if(cons > 0)
			{
				dbo.boff = boff * dbo.bpe;
				n -= boff;
				ndata -= cons;
				if(n + boff == xfer)
					n -= hwidth;
				ho.write(dbo, n);
				dbo.boff = 0;
				boff = hwidth;
			}
			else
				ho.write(dbo, n);
		}
		return(0);
	}

	public int close()
	{
		hi.close();
		ho.close();
		return(0);
	}
}
