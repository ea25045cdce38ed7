/*
 * Builds a histogram of one input stream and writes the bin counts as one long-integer output
 * record. open works out the range, bin width and bin count from START, END, DELTA and BINS,
 * falling back to the limits of the input's format, and sizes the output and read buffer. Each
 * process call reads one block, reduces complex samples to a real value and adds to the shared
 * counts and out-of-range tallies. close writes the final counts. In bit mode two bins count clear
 * and set bits instead.
 */
package nxm.sys.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.Primitive;

///////////////////////////////////////////////////////////////////////////////////////////
//
//	=================================================================
//	HISTOGRAM
//	=================================================================
//	Summary:
//
//		Compute a histogram from an input data set, produce an
//		output data set.
//
///////////////////////////////////////////////////////////////////////////////////////////

public class histogram extends Primitive
{
	private DataFile	inFile, outFile;
	private Data		data;
	private double		start, end, delta;
	private int		bins;
	private int[]		counts;
	private boolean		specialInf, specialBit;
	private long		totalCounted, tooSmall, tooLarge;
	private boolean		complex;
	private int		cxmode		= 1;

	public static final int	M_MAG		= 1;
	public static final int	M_PHASE		= 2;
	public static final int	M_REAL		= 3;
	public static final int	M_IMAG		= 4;

	public static final String	modeList	= "Mag,Phase,Real,Imag";

	public int open()
	{
		inFile = MA.getDataFile("IN", "1000", "S#,C#", 1);
		inFile.open();

		start = MA.getD("START");
		end = MA.getD("END");
		delta = MA.getD("DELTA");
		specialInf = false;
		specialBit = MA.getState("/BITS");
		bins = MA.getL("BINS", -1);

		complex = (inFile.getFormatMode() == 'C');

		if (complex)
			cxmode = MA.getSelectionIndex("CXMODE", modeList, cxmode, 0);

		// When END is not above START, the range falls back to the limits of the input's storage
		// type. Float and double also turn on folding of out-of-range values into the end bins,
		// and packed-bit input switches to bit counting.
		if (end <= start) {
			switch (inFile.getFormatType()) {
				case 'D':
					start = -Double.MAX_VALUE;
					end = Double.MAX_VALUE;
					specialInf = true;
					break;
				case 'I':
					start = Short.MIN_VALUE;
					end = Short.MAX_VALUE;
					break;
				case 'L':
					start = Integer.MIN_VALUE;
					end = Integer.MAX_VALUE;
					break;
				case 'B':
					start = Byte.MIN_VALUE;
					end = Byte.MAX_VALUE;
					break;
				case 'N':
					start = -8;
					end = 7;
					break;
				case 'P':
					start = -128;
					end = 127;
					specialBit = true;
					break;
				case 'F':
					start = -Float.MAX_VALUE;
					end = Float.MAX_VALUE;
					specialInf = true;
					break;
				case 'X':
					start = Long.MIN_VALUE;
					end = Long.MAX_VALUE;
					break;
			}
		}

		// With neither a positive DELTA nor a positive BINS, 512 bins span the range.
		if (delta <= 0.0 && bins <= 0)
			bins = 512;

		// Bit counting always uses two bins of width 1: bin 0 for clear bits and bin 1 for set
		// bits. Otherwise, with start 0 and end 10, BINS 6 gives delta 2; with only DELTA 2 given,
		// the same range gives 6 bins.
		if (specialBit) {
			delta = 1.0;
			bins = 2;
		}
		else if (bins > 0)
			// Halving first keeps END minus START finite for the full double range; the result
			// is the same as (end - start) / (bins - 1).
			delta = 2 * ((end / 2 - start / 2) / (bins - 1));
		else
			bins = (int)((end - start) / delta) + 1;

		// Bins are counted below with a half-bin shift, which centres bin k on start + k*delta.
		// With start 0 and delta 1, 0.4 gives bin 0 and 0.6 gives bin 1. Values are halved there
		// too, so a value minus START stays finite.

		outFile = MA.getDataFile("OUT", "1000", "SL", 2);
		outFile.setXUnits(32);
		outFile.setXStart(start);
		outFile.setXDelta(delta);
		outFile.setSize(bins);
		outFile.open();

		// Each read takes as many elements as fit in bufSize bytes, at least one, unless /TL
		// overrides it.
		xfer = Math.max(1, (int)(bufSize / inFile.dbpe));
		xfer = MA.getL("/TL", xfer);

		counts = new int[bins];

		totalCounted = tooSmall = tooLarge = 0;

		// Double and 64-bit integer input go into a double buffer; every other type goes into a
		// float buffer.
		if (inFile.getFormatType() == 'D' || inFile.getFormatType() == 'X')
			data = inFile.getDataBuffer(xfer, (byte)'D');
		else
			data = inFile.getDataBuffer(xfer, (byte)'F');

		return 0;
	}

	public int process()
	{
		int		n;

		// A negative read count returns 9 and an empty read returns -1.
		n = inFile.read(data);
		if (n < 0)
			return 9;
		if (n == 0)
			return -1;

		// The complex conversions write back into the same buffer, leaving n real values to count.
		if (complex) {
			switch (cxmode) {
				case M_MAG:
					DataOp.mag(data, data, n, 18);
					break;
				case M_PHASE:
					DataOp.phase(data, data, n, 18);
					break;
				 case M_REAL:
				 	DataOp.real(data, data, n, 18);
				 	break;
				 case M_IMAG:
				 	DataOp.imag(data, data, n, 18);
				 	break;
				 default:
				 	DataOp.mag(data, data, n, 18);
				 	break;
			 }
		}

		// Each byte of the n samples adds its set bits to bin 1 and its clear bits to bin 0. For
		// example, a byte of 5 adds 2 to bin 1 and 6 to bin 0.
		if (specialBit) {
			byte	b;
			int	i, pop;

			int bps = Data.getBPS(data.type);
			for (i = 0; i < n * bps; ++i) {		/* count bits from the buffer */
				b = data.getB(i);
				pop = ((b >> 0) & 1) + ((b >> 1) & 1) + ((b >> 2) & 1)
				    + ((b >> 3) & 1) + ((b >> 4) & 1) + ((b >> 5) & 1)
				    + ((b >> 6) & 1) + ((b >> 7) & 1);
				counts[0] += 8 - pop;
				counts[1] += pop;
			}
			totalCounted += n * bps;
		}
		else if (data.type == 'D') {
			double[]	dbuf;
			double		val;
			int		i, bin;

			dbuf = data.castD(true);
			for (i = 0; i < n; ++i) {
				val = dbuf[i];
				// With start 0 and delta 2, a value of 3 gives floor(1.5 + 0.5) = 2, so bin 2
				// covers 3 up to but not including 5.
				bin = (int)Math.floor((val / 2 - start / 2) / delta * 2 + 0.5);
				if (bin < 0)
					++tooSmall;
				else if (bin >= bins)
					++tooLarge;
				else
					++counts[bin];
			}
			data.uncast(dbuf, false);

			totalCounted += n;
		}
		else {
			float[]		fbuf;
			float		val;
			int		i, bin;

			fbuf = data.castF(true);
			for (i = 0; i < n; ++i) {
				val = fbuf[i];
				bin = (int)Math.floor((val / 2 - start / 2) / delta * 2 + 0.5);
				if (bin < 0)
					++tooSmall;
				else if (bin >= bins)
					++tooLarge;
				else
					++counts[bin];
			}
			data.uncast(fbuf, false);

			totalCounted += n;
		}

		// Folding the tallies into the end bins and resetting them means close reports nothing
		// skipped for float and double defaults.
		if (specialInf) {
			counts[0] += tooSmall;
			counts[bins - 1] += tooLarge;
			tooSmall = tooLarge = 0;
		}

		// On piped input the cumulative counts are written after every block; close writes them
		// once more.
		if (inFile.isPipe())
			outFile.write(new Data(counts));

		return 0;
	}

	public int close()
	{
		long		totalPoints, totalSkipped;

		inFile.close();
		outFile.write(new Data(counts));
		outFile.close();

		if (verbose) {
			totalSkipped = tooSmall + tooLarge;
			totalPoints = totalCounted;
			totalCounted -= totalSkipped;

			M.println("Input file            : " + inFile.getName());
			M.println("Output file           : " + outFile.getName());
			M.println("Start                 : " + start);
			M.println("End                   : " + end);
			M.println("Delta                 : " + delta);
			M.println("Bins                  : " + bins);
			M.println("Total points          : " + totalPoints);
			M.println("  Counted             : " + totalCounted);
			M.println("  Skipped (total)     : " + totalSkipped);
			M.println("  Skipped (N < start) : " + tooSmall);
			M.println("  Skipped (N > end)   : " + tooLarge);
		}

		return 0;
	}
}
