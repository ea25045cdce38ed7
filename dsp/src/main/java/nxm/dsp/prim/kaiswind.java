/*
 * Designs a Kaiser-windowed FIR filter entirely inside open. It reads the filter type, edge,
 * bandwidth, transition width and attenuation, and takes the folding frequency from INPUTREF's
 * sample spacing or from FOLD. kaiswin computes the taps into dbw using window_bessio_d and
 * firwindow_sinc. open writes them as one 1000 file centred on time zero, stores the tap count in
 * the /TAPRSLT result and returns 9, so no processing follows.
 */
package nxm.dsp.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

/*
 * Computes the finite impulse response of a filter with a Kaiser window
 * function.
 *
 * Calls: window_bessio_d, firwindow_sinc
 */
public class kaiswind extends Primitive
{
	public static final String typeList = "LowPass,HighPass,BandPass";
	public static final int LOW = 1;
	public static final int HIGH = 2;
	public static final int BAND = 3;

	/**
	 * Upper tap count; also the size of the work buffers.
	 */
	public static final int MAXTAPS = 131072;

	private DataFile ho;
	private DataFile hi;
	private Data dbw;

	private int type;
	private int ntap;
	private int intap;
	private int maxtaps = MAXTAPS;

	boolean debug;
	boolean inref;
	boolean cmplx;

	private double freq1;
	private double freq2;
	private double freq3;
	private double fold;
	private double attndb;
	/**
	 * Transition bandwidth; defaults to 1% of fold, e.g. 5 for fold 500.
	 */
	private double tnbw;
	private double fcntr;
	private double fpass;

	private static final int REAL = 0;
	private static final int IMAG = 1;
	private String taprslt;

	public int open()
	{
		debug = MA.getState("/DEBUG");
		if(debug)
			System.out.println("Running kaiswin with db=" + attndb + " and ntap=" + ntap);
		cmplx = MA.getState("/CMPLX", false);
		// /NTAPS defaults to maxtaps, which lets kaiswin choose the count; a smaller value fixes
		// it.
		intap = MA.getL("/NTAPS", maxtaps);
		if(intap > maxtaps)
		{
			M.warning("Maximum number of taps exceeded. Using default maximum of 131072");
			intap = maxtaps;
		}
		taprslt = MA.getU("/TAPRSLT");

		type = MA.getSelectionIndex("TYPE", typeList, LOW);
		if(type <= 0)
			M.error("Unknown filter type: " + MA.getU("TYPE"));
		freq1 = MA.getD("FREQ");
		freq2 = MA.getD("BW");
		freq3 = MA.getD("TRANS", -1.0);

		if(MA.isPresent("INPUTREF"))
		{
			hi = MA.getDataFile("INPUTREF", "1000,2000", "S#,C#", 0);
			hi.open();
			// An INPUTREF spacing of 0.001 gives fold 500.
			fold = 0.5 * (1.0 / hi.getXDelta());
			hi.close();
		}
		else
		{
			fold = MA.getD("FOLD");
			if(fold <= 0.0)
				M.error("Must specify folding frequency");
		}

		attndb = MA.getD("ATTEN", 60.0);

		// A band-pass is a low-pass of half the bandwidth shifted to FREQ: FREQ 200 and BW 50 give
		// fcntr 200 and fpass 25.
		if(type == BAND)
		{
			fcntr = freq1;
			fpass = 0.5 * freq2;
		}
		else
		{
			fcntr = 0.0;
			fpass = freq1;
		}
		if(freq3 == -1.0)
			tnbw = 0.01 * fold;
		else
			tnbw = freq3;

		ho = MA.getDataFile("OUT", "1000", "SF", 0);
// set up the format as complex if required
		if(cmplx)
		{
			ho.setFormatMode(COMPLEX);
			dbw = new Data("CF", maxtaps);
		}
		else
			dbw = new Data("SF", maxtaps);

// setup output file for the initial case where Ntap is unknown
		ho.setXStart((double)(intap - 1) * (-0.25 / fold));
		ho.setXDelta(0.5 / fold);
		ho.setSize(intap);
		ho.open(2);

// a negative tap count forces the requested number of taps
		if(intap != maxtaps)
			ntap = -1 * intap;
		else
			ntap = intap;

		if(debug)
		{
			System.out.println("intap: " + intap);
			System.out.println("ntap: " + ntap);
			System.out.println("type: " + type);
			System.out.println("freq1: " + freq1);
			System.out.println("freq2: " + freq2);
			System.out.println("freq3: " + freq3);
			System.out.println("attndb: " + attndb);
			System.out.println("fcntr: " + fcntr);
			System.out.println("fpass: " + fpass);
			System.out.println("tnbw: " + tnbw);
		}

		// kaiswin leaves the final count in ntap; the axis then starts (ntap-1)/2 spacings before
		// zero, e.g. fold 500 and 363 taps give spacing 0.001 and start -0.181.
		kaiswin(dbw, ntap);
// setup output file
		ho.setXStart((double)(ntap - 1) * (-0.25 / fold));
		ho.setXDelta(0.5 / fold);
		ho.setSize(ntap);
		ho.write(dbw, ntap);
		ho.close();
		// The count goes to the /TAPRSLT result; returning 9 ends the primitive without a process
		// step.
		MR.put(taprslt, ntap);
		return(9);
	}

	private void kaiswin(Data odata, int ntaps)
	{
		float[][] buf = new float[maxtaps][2];
		float[] outbuf = odata.castF(false);
		double fsamp = 2.0 * fold;
		// mtaps keeps the request: negative means a forced count, maxtaps means choose.
		int mtaps = ntaps;

		// Estimates the count from attenuation and transition width: atten 60, tnbw 10 and fsamp
		// 1000 give 52 / 0.14357 + 0.5 + 1 = 363.7, so 363 taps; an estimate above mtaps yields 0.
		if((fsamp != 0.0) && (tnbw != 0.0))
		{
			float tmpr8 = (float)(((attndb - 8.0) / (14.357078426905355 * tnbw / fsamp)) + 0.5) + 1.0f;
			ntaps = (int)tmpr8;
			if(ntaps > mtaps)
				ntaps = 0;
			else if(tmpr8 > Integer.MAX_VALUE)
				M.error("Unreasonable input parameters given, please reconsider.");
		}
		else
			ntaps = 0;

		// A forced count replaces the estimate, which was set to 0 because any estimate exceeds a
		// negative mtaps.
		if(mtaps < 0)
			ntaps = -1 * mtaps;

// if highpass and even, make the number of taps odd unless it was forced
		if(type == HIGH)
		{
			// An odd count puts a tap exactly at the centre, which the high-pass response below
			// relies on.
			if((ntaps % 2) == 0)
				ntaps++;
			if(mtaps < 0)
				ntaps = -1 * mtaps;
		}

// Kaiser beta from the stopband attenuation
		double beta;
		// atten 60 gives beta 0.1102 * 51.3 = 5.65, atten 40 gives about 3.40, and below 21 beta 0
		// makes the window flat.
		if(attndb > 50.0)
			beta = 0.1102 * (attndb - 8.7);
		else if(attndb >= 21.0 && attndb <= 50.0)
			beta = 0.5842 * Math.pow((attndb - 21.0), 0.4) + 0.07886 * (attndb - 21.0);
		else
			beta = 0.0;
		// Centre tap position: 2.0 for 5 taps, 181 for 363.
		double dalpha = 0.5 * (ntaps - 1.0);

// compute filter points
		double fcut = 0.0;
		double wcut = 0.0;
		if(ntaps > 0)
		{
			// The cut-off sits mid-transition: a low-pass with fpass 100, tnbw 10 and fsamp 1000
			// gives fcut 0.105 and wcut 0.660; a high-pass puts it below fpass instead.
			if(type == HIGH)
				fcut = (fpass - 0.5 * tnbw) / fsamp;
			else
				fcut = (fpass + 0.5 * tnbw) / fsamp;
			wcut = (TWOPI * fcut);
		}
// compute window over bandpassed (real) data
		double bessio_of_beta = window_bessio_d(beta);
		if(bessio_of_beta <= 0.0)
			bessio_of_beta = 1.0E-20;
		double dpcos;
		double dpsin;
		double dresp;
		double dwind;
		double bess_arg_top;

		if(type != BAND)
			fcntr = 0.0;

// the taps are centered on zero; lo shifts the response to the center frequency
		double strt = (-0.5 * (ntaps - 1)) - 1.0;
		// strt + i + 1 equals i - dalpha, so the modulation phase is zero at the centre tap: 5
		// taps give strt -3 and offsets -2 to 2.
		double lo = (TWOPI * (fcntr / fsamp));

		if(debug)
		{
			System.out.println("fsamp: " + fsamp);
			System.out.println("beta: " + beta);
			System.out.println("dalpha: " + dalpha);
			System.out.println("fcut: " + fcut);
			System.out.println("wcut: " + wcut);
			System.out.println("bessio_of_beta: " + bessio_of_beta);
			System.out.println("strt: " + strt);
			System.out.println("lo: " + lo);
			System.out.println("ultimately ntaps: " + ntaps);
		}

		int jj = 0;
		for(int i = 0; i < ntaps; i++)
		{
			dpcos = Math.cos(lo * (strt + (i + 1)));
			dpsin = Math.sin(lo * (strt + (i + 1)));
			// High-pass is a unit impulse minus the low-pass: with odd ntaps, i - dalpha is an
			// integer, so the first sinc is 1 at the centre and 0 elsewhere.
			if(type == HIGH)
				dresp = firwindow_sinc(Math.PI * (i - dalpha)) - (2.0 * fcut * firwindow_sinc(wcut * (i - dalpha)));
			else
				dresp = (2.0 * fcut * firwindow_sinc(wcut * (i - dalpha)));
			// The window falls from 1 at the centre to 1 / I0(beta) at both end taps.
			bess_arg_top = beta * Math.sqrt(1.0 - Math.pow(((i - dalpha) / dalpha), 2.0));
			dwind = (float)(window_bessio_d(bess_arg_top) / bessio_of_beta);
			buf[i][REAL] = (float)(dwind * dresp * dpcos);
			buf[i][IMAG] = (float)(dwind * dresp * dpsin);

			// Complex output interleaves real and imaginary parts; real output keeps the cosine
			// part, doubled for band-pass since the cosine splits the gain between the positive
			// and negative centre frequencies.
			if(cmplx)
			{
				outbuf[jj++] = buf[i][REAL];
				outbuf[jj++] = buf[i][IMAG];
			}
			else
			{
				float scale = 1.0f;
				if(type == BAND)
					scale = 2.0f;
				outbuf[i] = buf[i][REAL] * scale;
			}
		}
		odata.uncast(outbuf, true);
		// The field ntap receives the final count for open.
		ntap = ntaps;
	}

/*
 * Modified Bessel function of the first kind, order zero, by power series.
 */
	private double window_bessio_d(double x)
	{
		double de;
		double sde;
		double e;
		double t = 1.0E-12;
		double xi;
		double y;

		// Sums the squares of (x/2)^k / k! for k up to 25, stopping once a term falls below 1e-12
		// of the total; x of 0 gives 1.
		y = 0.5 * x;
		e = 1.0;
		de = 1.0;
		for(int i = 1; i < 26; i++)
		{
			xi = i;
			de = de * (y / xi);
			sde = de * de;
			e = e + sde;
			if(((e * t) - sde) > 0.0)
				break;
		}
		return(e);
	}

/*
 * Returns sin(darg)/darg, or 1.0 for an argument at zero.
 */
	private double firwindow_sinc(double darg)
	{
		double dnum;
		double dsinc;

		dnum = Math.sin(darg);
		// Arguments within 1e-20 of zero return 1.0, the limit of the ratio.
		if(darg < 1.0E-20 && darg > -1.0E-20 && dnum < 1.0E-20 && dnum > -1.0E-20)
			dsinc = 1.0;
		else
			dsinc = (dnum / darg);
		return(dsinc);
	}
}
