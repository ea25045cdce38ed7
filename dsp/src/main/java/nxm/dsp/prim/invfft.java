/*
 * Turns spectra back into time-domain frames. Each transfer read from IN is one frame of nfft
 * bins: a slice of a 1000 file, or one row of a 2000 file. processInput can expand a half spectrum
 * into a conjugate-symmetric one, run it through Fft, divide out the window, trim it to the kept
 * samples and write one row of the 2000 OUT file. open must run first to fix nfft, nin,
 * keepSamples and the buffers. setNFft stores NFFT and sets state 7, in which open keeps the
 * current OVER and WIN instead of reading them.
 */
package nxm.dsp.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Primitive;
import nxm.sys.libm.Fft;

public class invfft extends Primitive
{
	private static final String windowList = DataOp.windowList;

	/**
	 * /PARTIAL choices, indexed from 1 in list order; process uses them to decide whether a frame
	 * with fewer points than expected is still transformed.
	 */
	private static final String partialList = "None,All,Start";
	private static final int P_NONE = 1;
	private static final int P_ALL = 2;
	private static final int P_START = 3;

	/**
	 * /PACK layouts of a half spectrum used with /REAL: Unpack holds bins 0 to nfft/2, while DC
	 * and Zero hold bins 0 to nfft/2-1, DC carrying the Nyquist value as the imaginary part of bin
	 * 0.
	 */
	private static final String packList = "Unpack,DC,Zero";
	private static final int P_UNPACK = 1;
	private static final int P_DC = 2;
	private static final int P_ZERO = 3;

	private DataFile hi1;
	private DataFile ho1;

	private Data dbi1;
	private Data dbf1;
	private Data dbw;
	private Data dba1;
	private Data db;
	private Data dbr1;
	private Data dbr2;
	private Data dbo;

	private int nfft;
	private int nin;
	/**
	 * Bin count passed to fft.unrotate before the transform; 0 skips that step.
	 */
	private int nrot;
	private int nout;
	private int stride;

	private int pack;
	private int partial;
	private double over;
	/**
	 * Samples kept from each output frame, (1 - over) * nfft, set by setOverlap; it is also the
	 * output row length.
	 */
	private int keepSamples;

	private double size;

	private boolean cxm;
	private boolean out1d;
	private boolean outReal;
	private boolean in2d;
	private boolean dp;
	private boolean deRotate;
	private Fft fft;

	private String wname;

	public int open()
	{
		hi1 = MA.getDataFile("IN", "1000,2000", "S#,C#", 0);
		hi1.open(131072);

		in2d = (hi1.typeClass == 2);
		outReal = MA.getState("/REAL", false);

		if(in2d)
			pack = MA.getSelectionIndex("/PACK", packList, P_ZERO);
		else
			pack = MA.getSelectionIndex("/PACK", packList, P_UNPACK);

		// NFFT of -1 makes the whole input one frame.
		nfft = MA.getL("NFFT");
		if(nfft == -1)
			nfft = (int)hi1.getSize();
		nin = MA.getL("/TL", nfft);
		if(nin != nfft)
			throw new MidasException("Transfer lengths other than FFT size not yet implemented.");
		// With /REAL only the non-negative half of the spectrum is read: nfft 1024 gives 513 bins
		// for Unpack and 512 for DC or Zero.
		if(outReal)
		{
			if(pack == P_UNPACK)
				nin = (nfft / 2) + 1;
			else
				nin = (nfft / 2);
		}

		out1d = MA.getState("/1D");
		partial = MA.getSelectionIndex("/PARTIAL", partialList, P_START);

		if(state != 7)
		{
			over = MA.getD("OVER");
			wname = MA.getS("WIN");
		}

		double delf = hi1.getXDelta();
		double delx = 0.0;
		cxm = (hi1.spa == 2);
		double dely;
		double stry;
		// A 2000 input gives one frame per row, so its row length replaces nin, and its row axis,
		// moved back half a row, becomes the output row axis.
		if(in2d)
		{
			nin = hi1.getSubSize();
			dely = hi1.getYDelta();
			stry = hi1.getYStart();
			stry -= (hi1.getYDelta() / 2.0);
			hi1.setFS(0);
		}
		else
		{
			dely = hi1.getYDelta();
			stry = hi1.getYStart();
			setOverlap(over);
			// For 1000 input the time spacing follows from the bin spacing: delf 1 Hz and nfft
			// 1024 give delx 1/1024 s, and with over 0.5 each row keeps 512 samples, so dely is
			// 0.5 s.
			delx = 1.0 / (delf * nfft);
			stride = keepSamples;
			dely = delx * stride;
			stry = hi1.getXStart();
		}

		hi1.setXferLength(nin);
		hi1.setConsLength(nin);

		setOverlap(over);

		size = hi1.size;

		int flags = 16;
		byte dtype = dp ? DOUBLE : FLOAT;
		String cform = dp ? "CD" : "CF";
		String sform = dp ? "SD" : "SF";
		deRotate = MA.getState("/ROTATE", true);
		if(!outReal)
		{
			nout = nfft;
			nrot = (nfft / 2) - 1;
			flags |= 2;
			pack = 0;
			if(!deRotate)
				nrot = 0;
		}
		else
		{
			nout = nfft;
			nrot = 0;
			flags |= 2;
		}
		fft = new Fft(nfft, flags);

		String oform = outReal ? sform : cform;
		// One output row per input frame: 10240 elements with nin 1024 give 10 rows, never fewer
		// than 1; /1D gives a single row.
		double osize = out1d ? 1.0 : Math.max(1.0, Math.floor(size / nin));
		ho1 = MA.getDataFile("OUT", "2000", oform, 0);
		ho1.propagate(hi1, "TIMECODE|KEYWORDS");
		ho1.setSubSize(keepSamples);
		ho1.setXStart(0.0);
		ho1.setXDelta(1.0 / (delf * nfft));
		ho1.setXUnits(1);
		ho1.setYStart(stry);
		ho1.setYDelta(dely);
		if(!out1d)
			ho1.setYUnits(1);
		ho1.setSize(osize);
		ho1.open(131136);

// setup the window
		setWindow(wname);
		dbi1 = hi1.getDataBuffer(nin, dtype);
		dbf1 = new Data(cform, nout);
// if overlap is nonzero, create a buffer that holds the output truncated to the kept samples
		if(over > 0.0)
			dbo = new Data(cform, nout);
		dbr1 = new Data(cform, nout);
		// dbr1 is scratch for the window division; dbr2 receives the real part for /REAL output.
		dbr2 = new Data(sform, nout);
		dba1 = ho1.getDataBuffer(1, dtype);
		return(0);
	}

	public int process()
	{
		int stat = 0;
		// A closed input counts as no data.
		int n1 = hi1.isOpen ? hi1.read(dbi1) : 0;
		// A negative count ends the primitive with status 9.
		if(n1 < 0)
		{
			stat = 9;
			return(stat);
		}
		// An empty pipe gives no frame yet.
		if(n1 == 0)
			return(-1);
		if(outReal)
			n1 = nfft;
		if(outReal)
		{
			// Short frames pass unless /PARTIAL is None; Start lets only the first frame through
			// before the end of process() switches it to None.
			if((n1 == nfft) || (partial != P_NONE))
			{
				if(hi1.isOpen)
					processInput(n1, ho1, dbi1, dbf1, dba1);
			}
		}
		else
		{
			if((n1 == nin) || (partial != P_NONE))
			{
				if(hi1.isOpen)
					processInput(n1, ho1, dbi1, dbf1, dba1);
			}
		}
		// /1D stops after the first frame by returning 9.
		if(out1d)
			stat = 9;
		if(partial == P_START)
			partial = P_NONE;
		return(stat);
	}

	private void processInput(int n, DataFile ho, Data dbi, Data dbf, Data dba)
	{
		try
		{
			// dbf takes the input's element type so the copy keeps the data real or complex as
			// read.
			dbf.setSPA(dbi.spa);
			DataOp.copy(dbi, dbf);
			// /REAL rebuilds a full spectrum: input bin k (1 to nin-1) goes to bin nfft-k and the
			// upper half is conjugated; with nfft 8 and Unpack, bins 1 to 4 land in 7 down to 4
			// and bins 5 to 7 are conjugated.
			if(outReal)
			{
				if(pack == P_DC)
				{
					DataOp.copy(dbi, dbi.bpe, dbi.bpe, dbf, (nfft - 1) * dbf.bpe, -dbf.bpe, dbf.bpe, nin - 1);
					for(int i = nfft / 2; i < nfft; i++)
						dbf.setF(2 * i + 1, -dbf.getF(2 * i + 1));
					// The Nyquist value, held in float 1 (imaginary part of bin 0), moves to float
					// nfft, the real part of bin nfft/2; bin 0's imaginary part is then cleared.
					dbf.setF(nfft, dbf.getF(1));
					dbf.setF(1, 0.0f);
				}
				else if(pack == P_ZERO)
				{
					DataOp.copy(dbi, dbi.bpe, dbi.bpe, dbf, (nfft - 1) * dbf.bpe, -dbf.bpe, dbf.bpe, nin - 1);
					// Zero layout sets bin nfft/2 to zero.
					DataOp.zero(dbf, nfft / 2, 1);
					for(int i = nfft / 2; i < nfft; i++)
						dbf.setF(2 * i + 1, -dbf.getF(2 * i + 1));
				}
				else
				{
					DataOp.copy(dbi, dbi.bpe, dbi.bpe, dbf, (nfft - 1) * dbf.bpe, -dbf.bpe, dbf.bpe, nin - 1);
					for(int i = (nfft / 2) + 1; i < nfft; i++)
						dbf.setF(2 * i + 1, -dbf.getF(2 * i + 1));
				}
			}
			// A short frame is zero padded up to nfft points.
			if(n < nfft)
				DataOp.zero(dbf, n, nfft - n);
			if(cxm && (dbi.spa == 1))
				DataOp.cmplx(dbf, dbf, nfft, 33);
			if(nrot != 0)
				fft.unrotate(dbf, nrot);
			fft.work(dbf);

			// Dividing by dbw removes the window; setWindow put 1.0 where dbw is near zero so the
			// quotient stays finite.
			if(!wname.equalsIgnoreCase("none"))
			{
				DataOp.copy(dbf, dbr1);
				DataOp.div(dbr1, dbw, dbf);
			}
			dbf.setSPA(2);

			db = dbf;
			// With overlap only the first keepSamples points are written, 512 of 1024 for over
			// 0.5.
			if(keepSamples < nfft)
			{
				DataOp.copy(dbf, dbo);
				dbo.setSize(keepSamples);
				db = dbo;
			}
			if(outReal)
			{
				DataOp.real(db, dbr2);
				db = dbr2;
			}
			ho.write(db);
		}
		catch(Exception e)
		{
			// A failure is printed and that frame is not written; process carries on with the next
			// read.
			e.printStackTrace();
		}
	}

	public int close()
	{
		fft.free();
		if(out1d)
		{
			if(ho1.isOpen)
				ho1.setFS(0);
		}
		hi1.close();
		ho1.close();
		return(0);
	}

	public int processReady()
	{
		// Readiness is reported only in state 2; otherwise 0.
		if(state != 2)
			return(0);
		// The result is the lesser of what the input reports for nin-point reads and what the
		// output reports for one write.
		int n = hi1.processReady(nin);
		if(ho1.isOpen)
			n = Math.min(n, ho1.processReady(1));
		return(n);
	}

	public void setOverlap(double value)
	{
		over = value;
		// over 0.25 with nfft 1024 keeps 768 samples; over of 1 or more keeps none.
		keepSamples = Math.max(0, (int)(((1.0 - over) * nfft)));
	}

	public int getNFft()
	{
		return(nfft);
	}

	public void setNFft(int value)
	{
		if(value == nfft)
			return;
		MA.put("NFFT", ""+value);
		// In state 7, open keeps the current OVER and WIN values.
		setState(7);
	}

	public void setWindow(String value)
	{
		// The window has nfft points, one per transformed point.
		int nwind = nfft;
		wname = value;
		dbw = DataOp.getWindow(wname, nwind, 1.0, M);
// To avoid dividing by zero while applying the window, set all near-zero values to 1.0
		for(int i = 0; i < dbw.getSize(); i++)
		{
			if(Math.abs(dbw.getF(i)) < 0.0001)
				dbw.setF(i, 1.0f);
		}
	}
}
