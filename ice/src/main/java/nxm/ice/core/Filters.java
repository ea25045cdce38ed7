/*
 * Designs FIR taps and runs per-sample real and complex filters. genFirKais builds Kaiser-windowed
 * sinc taps using sinx and besselIO, and shifts them to a complex band for band designs.
 * genWindowFilter builds Hann or Hamming windowed real taps through sincfunc, and
 * applyCompensation reshapes an existing tap array in place. Each nested component keeps its own
 * state between process calls: ring buffers with running sums for the smoothers and comb,
 * integrator and comb chains for CxCIC, delay rings for CxIIR and a phase accumulator for
 * CxPhasePLL. Each is configured through its constructor and setters before process is called.
 */
package nxm.ice.core;

import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreLibrary;

public class Filters extends CoreLibrary
{
	/**
	 * Returns sin(x)/x, and returns 1 near x=0, where the quotient would be 0/0.
	 */
	public static double sinx(double x)
	{
		double s = sin(x);
		
		if ((fabs(x) < 1E-20) && (fabs(s) < 1E-20))
			return(1.0);
		else
			return(s/x);
	}
	
	/* Series expansion of the zeroth order modified Bessel function */
	public static double besselIO(double x)
	{
		double s, n, t;
		s = 1.0; n = 0.0; t = 1.0;
		
		// Term k is x^2k over (2*4*...*2k)^2, that is (x/2)^2k/(k!)^2, and terms are added until
		// the newest is below 2e-9 of the sum; for x=0 the first term is 0 and the result is 1.
		do
		{
			n+=2.0;
			t = t*x*x/(n*n);
			s += t;
		} while (!((t-s*2E-9) < 0.0));
		
		return(s);
	}
	
	public static final int FIRKAIS_LOW = 1;
	public static final int FIRKAIS_HIGH = 2;
	public static final int FIRKAIS_BAND = 3;
	
	/* Kaiser windowed FIR design, writes complex taps into imp and returns the number of taps */
	public static int genFirKais(int type, double f1, double f2, double ftnbw, double attn, float imp[], int ntap)
	{
		double h, w, m, fc, efc, xc;
		double A, dTW, betaK;
		int n, nM1;
		double fb = f1;
		
		// For a band design f1 becomes the lowpass prototype cutoff, half of f2, and the original
		// f1 kept in fb becomes the frequency the taps are shifted to.
		if (type==FIRKAIS_BAND) f1 = f2*0.5;
		
		dTW = ftnbw;
		A = attn;
		// m holds this constant only for the tap count; inside the loop it is reused as the tap
		// offset and then as the tap value.
		m = 14.357078426905355;
		betaK = 0.0;
		// ftnbw is the transition width. For example, attn=60 and ftnbw=0.1 give 52/0.718+1.5, so
		// 73 taps.
		n = (int) ((((A-8.0)/(m*dTW/2.0))) + 1.5);
		// A positive ntap overrides the computed count. A count of zero or less writes nothing
		// and returns 0.
		if (ntap > 0) n = ntap;
		if (n <= 0) return(0);
		nM1 = n-1;
		
		// Kaiser beta from the attenuation: attn=60 gives 0.1102*51.3, about 5.65, and below 21
		// beta is 0, which makes every window weight 1.
		if (A > 50.0) betaK = 0.1102*(A-8.7);
		else if (A >= 21.0) betaK = 0.5842*pow(A-21.0, 0.4) + 0.07886*(A-21.0);
		else betaK = 0.0;
		
		efc = 0.5*nM1;
		// The cutoff moves by half the transition width, outward for lowpass and band and inward
		// for highpass.
		fc = (type==FIRKAIS_HIGH)? f1-(0.5*ftnbw) : f1+(0.5*ftnbw);
		// h is half the cutoff, so each tap is 2h*sin(xc*k)/(xc*k), with k the offset from the
		// center efc.
		h = fc / 2.0;
		xc = 2.0 * PI * h;
		
		double den = besselIO(betaK);
		
		for (int i=0; i<n; i++)
		{
			double sh, ch;
			m = i - efc;
			// Only band designs get a nonzero shift; for low and high types ch is 1 and sh is 0,
			// so every odd slot of imp is 0.
			f1 = (type==FIRKAIS_BAND)? fb : 0.0;
			sh = sin((i-efc)*(2*PI*f1/2.0));
			ch = cos((i-efc)*(2*PI*f1/2.0));
			m = sinx(xc * m);
			m *= 2*h;
			// Highpass subtracts the lowpass tap from sinx(PI*k), which is 1 at k=0 and near 0 at
			// other whole offsets; offsets are whole only when n is odd.
			if (type==FIRKAIS_HIGH) m = sinx(PI * (i - efc))-m;
			// Window weight I0(beta*sqrt(1-(k/efc)^2))/I0(beta) is 1 at the center and 1/I0(beta)
			// at both ends.
			w = (besselIO(betaK*sqrt(1-pow((i-efc)/efc,2))))/den;
			// Taps are interleaved real and imaginary, so imp must hold at least 2n floats.
			imp[i+i+0] = (float)(w*m*ch);
			imp[i+i+1] = (float)(w*m*sh);
		}
		
		return(n);
	}
	
	public static double sincfunc(double x)
	{
		double s = sin(x);
		double y = 1.0;
		
		// Returns 1 when either x or sin(x) is within 1e-20 of zero, otherwise sin(x)/x.
		if ((fabs(s) > 1E-20) && (fabs(x) > 1E-20)) y = s/x;
		return(y);
	}	
	
	public static float[] genWindowFilter(int len, int window, int type, double f1, double f2, double fs)
	{
		float dataf[] = new float[len];
		
		final int HANN=1, HAMMING=2;
		double w, h, n1, n2, efc;
		int i;
		
		// Cutoffs are normalized to the sample rate: f1=1000 and fs=8000 give n1=0.125 and a
		// center tap of 0.25 before the window; any type other than FIRKAIS_HIGH gives the
		// lowpass.
		n1 = f1/fs;
		n2 = f2/fs;
		efc = 0.5*(len-1);
		
		for (i=0; i<len; i++)
		{
			w = 1;
			// i runs from 0 to 2*efc, so Hann ends at 0 and Hamming at 0.08. Any other window value
			// leaves w at 1.
			if (window==HANN) w = (0.50 - 0.50*cos(i*PI/efc));
			if (window==HAMMING) w = (0.54 - 0.46*cos(i*PI/efc));
			h = 2.0*n1*sincfunc(2.0*PI*n1*(i-efc));
			if (type==FIRKAIS_HIGH) h = sincfunc(PI*(i-efc))-h;
			dataf[i] = (float) (w*h);
		}
		return(dataf);
	}
	
	/* Circular three tap correction of the taps in place */
	public static int applyCompensation(float x, float imp[], int len)
	{
		// The kernel -x/2, 1+x, -x/2 sums to 1, so the sum of the taps is unchanged; x=0.2 gives
		// -0.1, 1.2, -0.1.
		float c3m1 = -x/2.0f;
		float c3 = 1.0f+x;
		float c3p1 = -x/2.0f;
		float im1, i0, i1, ib;
		int i;
		
		// The array is circular: the last tap precedes imp[0], and the original imp[0], saved in
		// ib because imp[0] is overwritten by then, follows the last tap; len must be at least 1.
		i0 = imp[len-1];
		i1 = imp[0];
		ib = i1;
		
		for (i=0; i<len; i++)
		{
			// im1 and i0 carry the original values of taps already overwritten, so each output
			// uses only input values.
			im1 = i0;
			i0 = i1;
			i1 = (i==(len-1))? ib : imp[i+1];
			imp[i] = (im1*c3m1 + i0*c3 + i1*c3p1);
		}
		return(len);
	}
	
	public static int genLinearSlope(double slope, float imp[], int len)
	{
		return(len);
	}
	
	/**
	 * Moving average of the last len samples, kept as a running sum fx over a ring of 2^order
	 * floats; until len samples have passed, the missing ones count as ival.
	 */
	public static class Smooth extends CoreComponent
	{
		int mlen, mask, offa, offb;
		float scale, ax[], ival;
		double fx;
		boolean full;
		
		public void setLength(int len)
		{
			// len is capped at mask, one less than the ring size, because at full size the read
			// slot would equal the write slot and return the sample just stored.
			if (len > mask)
			{
				System.out.printf("Smoother length reduced from desired len=%d to max len=%d\n", len, mask);
				len = mask;
			}
			scale = 1.0f/len;
			offa = 0;
			// offb trails offa by len slots: order 3 and len 7 give offb=1, and after wrapping the
			// slot read there holds the sample written seven steps earlier.
			offb = (offa-len) & mask;
			full = false;
			// Clearing fx and ival here means setInitial must be called after setLength, as the
			// constructor does.
			fx = 0.0;
			ival = 0.0f;
		}
		
		public void setInitial(float v)
		{
			ival = v;
			// fx becomes len*ival, the sum of a ring filled with ival, so the output starts from
			// ival.
			fx = ival/scale;
		}
		
		public Smooth(int order)
		{
			mlen = (1 << order);
			mask = mlen-1;
			ax = new float[mlen];
			setLength(mlen-1);
			setInitial(0.0f);
		}
		
		public static final String handleArgs = "sets,i:process_ena,i:fptx:fin,i:valid,o:fptx:process_ret";
		public static final String handleMethod_process = "$process_ena=T,$fin=%1,$valid=%2,x=3,%0=$process_ret";
		public static final String handleAuto = "sets,process=iix3";
		
		public float process(float xc, boolean fq)
		{
			float xo, yo;
			xo = xc;
			ax[offa] = xo;
			// Until the ring has gone round once, the sample leaving the window is taken as ival.
			xo = (full)? ax[offb] : ival;
			full = full || (offb == mask);
			// When fq is false the pointers and the sum stay put, so the stored sample is
			// overwritten on the next call and the output repeats.
			if (fq)
			{
				offa = (offa+1)&mask;
				offb = (offb+1)&mask;
				fx += f2d(xc-xo);
			}
			yo = d2f(fx*scale);
			return(yo);
		}
	}

	/**
	 * Integer moving average of power-of-two length: the mean is the running sum lx shifted right
	 * by olen, and until the ring fills, leaving samples count as zero.
	 */
	public static class SmoothP2 extends CoreComponent
	{
		int mlen, mask, offa, offb, olen, lx, ax[];
		boolean full;
		
		public void reset()
		{
			int len = (1 << olen);
			offa = 0;
			offb = (offa-len) & mask;
			full = false;
			lx = 0;
		}
		
		public void setLength(int len)
		{
			int p2 = 1;
			olen = 0;
			
			// olen becomes the smallest exponent with 2^olen >= len, so len=10 gives p2=16 and
			// olen=4; the rounded length must not exceed the ring size set in the constructor.
			for (; p2 < len; p2*=2, olen++);
			
			if (p2 != len) System.out.printf("Smoother length modified from desired len=%d to power2 len=%d\n", len, p2);
			reset();
		}
		
		public SmoothP2(int olen)
		{
			mlen = (1 << olen);
			mask = mlen-1;
			ax = new int[mlen];
			this.olen = olen;
			reset();
		}
		
		public static final String handleArgs = "sets,i:process_ena,i:fptx:fin,i:valid,o:fptx:process_ret";
		public static final String handleMethod_process = "$process_ena=T,$fin=%1,$valid=%2,x=3,%0=$process_ret";
		public static final String handleAuto = "sets,process=iix3";
		
		public float process(float xc, boolean fq)
		{
			float yo;
			int kx, kox;
			kx = kox = F2K(xc);
			// Unlike Smooth, the new sample is stored only when fq is true, and only after the old
			// one at offb is read.
			kx = (full)? ax[offb] : 0;
			full = full || (offb == mask);
			if (fq)
			{
				ax[offa] = kox;
				offa = (offa+1)&mask;
				offb = (offb+1)&mask;
				lx += kox-kx;
			}
			// The shift is arithmetic, so negative sums round toward minus infinity.
			yo = K2F(lx >> olen);
			return(yo);
		}
	}
	
	/**
	 * Exponential smoother: on each qualified sample val decays by scale = 1-2^-shift (shift=4
	 * gives 0.9375) and takes in the input passed through mulfp2 by 8 and divfp2 by shift; the
	 * output is val passed through divfp2 by 8.
	 */
	public static class SmoothP2X extends CoreComponent
	{
		int shift, mshft;
		float scale;
		float val=0.0f;
		
		public SmoothP2X(int shft)
		{
			shift = shft;
			scale = 1.0f-1.0f/(1 << shift);
		}
		
		public void reset()
		{
			val = 0.0f;
		}

		public static final String handleArgs = "sets,i:process_ena,i:fptx:fin,i:valid,o:fptx:process_ret";
		public static final String handleMethod_process = "$process_ena=T,$fin=%1,$valid=%2,x=1,%0=$process_ret";
		public static final String handleAuto = "sets,process=iix1";
		
		public float process(float x1, boolean fq)
		{
			if (fq) val = val*scale + divfp2(mulfp2(x1,8),shift);
			return(divfp2(val,8));
		}
	}
	
	/**
	 * Complex CIC decimator: O_CIC integrators in 64-bit sums run on every input, and every decm+1
	 * inputs O_CIC comb stages run on the integrator output shifted by coarse, and the result is
	 * shifted by fine.
	 */
	public static class CxCIC extends CoreComponent
	{
		int O_CIC, O_DEC;
		int decm, coarse, fine, count;
		long pix[], piy[];
		int pox[], poy[], pdx[], pdy[];
		
		public void setGain(int gdb)
		{
			int g;
			// About one shift per 6 dB: dec=16 and gdb=0 give 9+5*2=19, gdb=12 lowers it to 17,
			// negative totals clamp to 0, and from 32 up coarse stays 31 and the rest goes to
			// fine.
			g = (int) (9.0+5.0*log2((decm+1)/4.0))-d2i((double) gdb/6.0);
			if (g < 0) g = 0;
			if (g >= 32)
			{
				coarse = 31;
				fine = g-31;
			} else
			{
				coarse = g;
				fine = 0;
			}
		}
		
		public void setDecimation(int dec)
		{
			// decm is the countdown reload, one less than the decimation; the gain is reset to 0
			// dB, so setGain must follow setDecimation.
			decm = dec-1;
			count = decm;
			setGain(0);
		}
		
		public CxCIC(int O_CIC, int O_DEC)
		{
			this.O_CIC = O_CIC;
			this.O_DEC = O_DEC;
			
			pix = new long[O_CIC+1];
			piy = new long[O_CIC+1];
			pox = new int[O_CIC+1];
			poy = new int[O_CIC+1];
			pdx = new int[O_CIC+1];
			pdy = new int[O_CIC+1];
			setDecimation(1 << O_DEC);
		}
		
		public static final String handleAuto = "sets,process=iox4";
		public static final String handleMethod_process = "$process_ena=T,$fi=%1,x=4,%2=$fo,%0=$process_ret";
		public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,o:process_ret";
		
		public boolean process(CoreCommon.CxFloat in, CoreCommon.CxFloat out)
		{
			int i;
			// Going from the top index down, each integrator adds the previous call's value of the
			// stage below it, so each stage adds one sample of delay.
			for (i=O_CIC; i>=0; i--)
			{
				pix[i] = (i==0)? s2l(F2I(in.x)) : pix[i]+pix[i-1];
				piy[i] = (i==0)? s2l(F2I(in.y)) : piy[i]+piy[i-1];
			}
			
			boolean fq = (count == 0);
			
			// count runs from decm down to 0, so an output comes on every dec-th call, the first
			// on the dec-th call after setDecimation.
			count = (count==0)? decm : count-1;
			
			if (fq)
			{
				long px1 = pix[O_CIC] >> coarse, py1 = piy[O_CIC] >> coarse;
				// In the same descending order pdx keeps each comb's earlier value, so stage i
				// takes its input stage's previous output minus that stage's output one step
				// before.
				for (i=O_CIC; i>=0; i--)
				{
					pdx[i] = pox[i]; pdy[i] = poy[i];
					pox[i] = (i==0)? l2i(px1) : pox[i-1]-pdx[i-1];
					poy[i] = (i==0)? l2i(py1) : poy[i-1]-pdy[i-1];
				}
				out.x = K2F(pox[O_CIC] >> fine);
				out.y = K2F(poy[O_CIC] >> fine);
			}

			return(fq);
		}
	}
	
	/**
	 * Complex moving average over a ring of 2^order samples with running sums fx and fy; process
	 * returns false until the ring has been filled once.
	 */
	public static class CxComb extends CoreComponent
	{
		int off, lenm1;
		float fx, fy, scale, ax[], ay[];
		boolean full;
		
		public void setLength(int len)
		{
			// Only the wrap point and scale change: len must not exceed 2^order, and stored
			// samples and sums are kept.
			lenm1 = len-1;
			scale = 1.0f / len;
		}
		
		public CxComb(int order)
		{
			int len = (1 << order);
			ax = new float[1 << order];
			ay = new float[1 << order];
			full = false;
			lenm1 = len-1;
			scale = 1.0f / len;
			off = 0;
		}
		
		public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,o:process_ret";
		public static final String handleMethod_process = "$process_ena=T,$fi=%1,x=4,%2=$fo,%0=$process_ret";
		public static final String handleAuto = "sets,process=iox4";
		
		public boolean process(CoreCommon.CxFloat ci, CoreCommon.CxFloat co)
		{
			// Before the ring is full the leaving sample counts as zero, so early outputs ramp up
			// from 0 while still dividing by the full length.
			float ax1 = (full)? ax[off] : 0f;
			float ay1 = (full)? ay[off] : 0f;
			float x1 = ci.x;
			float y1 = ci.y;
			ax[off] = ci.x;
			ay[off] = ci.y;
			fx = fx + x1 - ax1;
			fy = fy + y1 - ay1;
			co.x = fx*scale;
			co.y = fy*scale;
			// full turns true after the write to the last slot, so the len-th call is the first to
			// return true.
			full = full || (off == lenm1);
			off = (off < lenm1)? off+1 : 0;
			return(full);
		}
	}
	
	/**
	 * Complex first-order section: out = b0*(in + B*prevIn) - A*prevOut, with A = a1 + j*a2 and B
	 * = b1 + j*b2 as stored; the caller passes the previous input and output.
	 */
	public static class CxIIRStageO1 extends CoreComponent
	{
		float b0, b1, b2, a1, a2;
		
		public void open(int sc, float b0, float a1, float b1, float a2, float b2)
		{
			this.b0 = b0;
			// Feedback and feed-forward coefficients are stored negated and multiplied by sc,
			// while b0 is kept as given.
			this.b1 = -sc*b1;
			this.b2 = -sc*b2;
			this.a1 = -sc*a1;
			this.a2 = -sc*a2;
		}
		
		public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,i:fptx:axM,i:fptx:ayM,i:fptx:naxM,i:fptx:nayM,o:process_ret";
		public static final String handleMethod_process = "$process_ena=T,$fi=%1,$axM=%3,$ayM=%4,$naxM=%5,$nayM=%6,x=2,%2==$fo,%0=$process_ret";
		public static final String handleAuto = "sets,process=iOiiiix2";
		
		public int process(CoreCommon.CxFloat ci, CoreCommon.CxFloat co, float axM, float ayM, float naxM, float nayM)
		{
			float a, b, x1, y1, x2, y2;
			x2 = naxM; y2 = nayM;
			a = x2*a1 - y2*a2;
			b = x2*a2 + y2*a1;
			x1 = axM; y1 = ayM;
			x2 = x1*b1 - y1*b2;
			y2 = x1*b2 + y1*b1;
			x1 = ci.x + x2;
			y1 = ci.y + y2;
			co.x = x1*b0 - a;
			co.y = y1*b0 - b;
			return(1);
		}
	}
	
	/**
	 * Second-order section with real coefficients, run on the real and imaginary parts separately;
	 * b2 and a2 are the squared magnitudes of the pairs given, so with sc=2 the denominator 1 +
	 * a1/z + a2/z^2 is the product of the factors for that complex root and its conjugate.
	 */
	public static class CxIIRStageO2 extends CoreComponent
	{
		float b0, b1, b2, a1, a2;
		
		public void open(int sc, float b0, float a1, float b1, float a2, float b2)
		{
			this.b0 = b0;
			this.b1 = -sc*b1;
			this.b2 = b1*b1 + b2*b2;
			this.a1 = -sc*a1;
			this.a2 = a1*a1 + a2*a2;
		}
		
		public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,i:fptx:axM,i:fptx:ayM,i:fptx:naxM,i:fptx:nayM,i:fptx:ax2M,i:fptx:ay2M,i:fptx:nax2M,i:fptx:nay2M,o:process_ret";
		public static final String handleMethod_process = "$process_ena=T,$fi=%1,$axM=%3,$ayM=%4,$naxM=%5,$nayM=%6,$ax2M=%7,$ay2M=%8,$nax2M=%9,$nay2M=%10,x=3,%2==$fo,%0=$process_ret";
		public static final String handleAuto = "sets,process=iOiiiiiiiix3";
		
		public int process(CoreCommon.CxFloat ci, CoreCommon.CxFloat co, float axM, float ayM, float naxM, float nayM, float ax2M, float ay2M, float nax2M, float nay2M)
		{
			float a, b, x1, y1, x2, y2;
			x2 = nax2M; y2 = nay2M;
			// naxM/nayM are the output one step back and nax2M/nay2M two steps back; axM and ax2M
			// play the same roles for the input.
			a = naxM*a1 + x2*a2;
			b = nayM*a1 + y2*a2;
			x1 = ax2M; y1 = ay2M;
			x2 = axM*b1 + x1*b2;
			y2 = ayM*b1 + y1*b2;
			x1 = ci.x + x2;
			y1 = ci.y + y2;
			co.x = x1*b0 - a;
			co.y = y1*b0 - b;
			return(1);
		}
	}

	/**
	 * Cascade of three CxIIRStageO1 sections; four ring buffers hold each stage's input and output
	 * history, read STR calls back.
	 */
	public static class CxIIR extends CoreComponent
	{
		int ORD, STR, LEN, LENM1, iN, iM, i2M;
		float ax1[], ay1[], ax2[], ay2[], ax3[], ay3[], ax4[], ay4[];
		CxIIRStageO1 s1, s2, s3;
		CoreCommon.CxFloat c1, c2;
		
		public CxIIR(int ORD, int STR)
		{
			this.ORD = ORD;
			this.STR = STR;
			// With LEN = 2*STR and iM starting STR slots from iN, the slot read at iM was written
			// STR calls earlier, and for the first STR calls it still holds the zero from
			// allocation.
			LEN = STR * 2;
			LENM1 = LEN-1;
			s1 = new CxIIRStageO1();
			s2 = new CxIIRStageO1();
			s3 = new CxIIRStageO1();
			c1 = new CoreCommon.CxFloat();
			c2 = new CoreCommon.CxFloat();
			ax1 = new float[LEN]; ay1 = new float[LEN];
			ax2 = new float[LEN]; ay2 = new float[LEN];
			ax3 = new float[LEN]; ay3 = new float[LEN];
			ax4 = new float[LEN]; ay4 = new float[LEN];
		}
		
		public void open(int ORD, float k, float[] a, float[] b)
		{
			// The gain k is split evenly, with each stage's b0 the cube root of 8k: k=1 gives 2
			// per stage and 8 in all.
			float sc = powf(k*8.0f,1.0f/3);
			if (ORD == 3)
			{
				// Order 3 reads coefficients 0 to 4, and order 5 reads 0, 1, 4, 5 and 8; any other
				// order only prints a message and leaves the stage coefficients as they were.
				s3.open(1,sc,a[4],b[4],0.0f,0.0f);
				s2.open(1,sc,a[2],b[2],a[3],b[3]);
				s1.open(1,sc,a[0],b[0],a[1],b[1]);
			} else if (ORD == 5)
			{
				s3.open(1,sc,a[8],b[8],0.0f,0.0f);
				s2.open(2,sc,a[4],b[4],a[5],b[5]);
				s1.open(2,sc,a[0],b[0],a[1],b[1]);
			} else System.out.printf("Unsupported IIR filter order=%d\n", ORD);
			
			// Only the ring indices are reset; samples already in the buffers stay.
			iN = 0; iM = LEN-STR; i2M = 0;
		}
		
		public static final String handleArgs = "sets,i:process_ena,i:CxFptx:ci,o:CxFptx:co,o:process_ret";
		public static final String handleMethod_process = "$process_ena=T,$ci=%1,x=10,%2=$co,%0=$process_ret";
		public static final String handleAuto = "sets,process=iox10";
		
		public int process(CoreCommon.CxFloat ci, CoreCommon.CxFloat co)
		{
			// Each stage's output is written at iN into the next buffer, which is also the input
			// history the following stage reads.
			ax1[iN] = ci.x; ay1[iN] = ci.y;
			s1.process(ci,c1,ax1[iM],ay1[iM],ax2[iM],ay2[iM]);
			ax2[iN] = c1.x; ay2[iN] = c1.y;
			s2.process(c1,c2,ax2[iM],ay2[iM],ax3[iM],ay3[iM]);
			ax3[iN] = c2.x; ay3[iN] = c2.y;
			s3.process(c2,co,ax3[iM],ay3[iM],ax4[iM],ay4[iM]);
			ax4[iN] = co.x; ay4[iN] = co.y;
			iN = (iN==LENM1)? 0 : iN+1;
			iM = (iM==LENM1)? 0 : iM+1;
			i2M = (i2M==LENM1)? 0 : i2M+1;
			return(1);
		}
	}
	
	/**
	 * Phase tracker: each input's phase is compared with the accumulator nco, the wrapped error
	 * feeds a loop filter whose state uF steps nco, and the updated nco is returned.
	 */
	public static class CxPhasePLL extends CoreComponent
	{
		int BNSHF = 20;
		float B0, B1, adl;
		double uF, nco;
		
		public void setup(double k, double z, double os, double T)
		{
			double k2,Wn,sc;
			// z=1 and os=4 give Wn of about 0.785 and sc of about 10.2.
			Wn = ((z*PI)/os);
			k2 = k/(Wn*Wn);
			sc = (2.0*os)/Wn;

			// B0 and B1 are pre-scaled by mulfp2 with BNSHF, and process undoes this with divp2 on
			// uF.
			B0 = mulfp2((float) ((1.0/(2.0*k2*T*T))*(1.0+1.0/tan(1.0/(2.0*sc*T)))),BNSHF);
			B1 = mulfp2((float) ((1.0/(2.0*k2*T*T))*(1.0-1.0/tan(1.0/(2.0*sc*T)))),BNSHF);
			
			// Only the filter state is cleared; nco keeps its value.
			adl = 0.0f;
			uF = 0.0;
		}
		
		public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:fptx:process_ret";
		public static final String handleMethod_process = "$process_ena=T,$fi=%1,x=4,%0=$process_ret";
		public static final String handleAuto = "sets,process=ix4";
		
		public float process(CoreCommon.CxFloat ci)
		{
			float x1, x2, e1;
			double tF;
			x1 = atan2cf(ci.y,ci.x);
			x2 = d2f(nco);
			e1 = wrapf(x1-x2);
			
			tF = divp2(uF,BNSHF);

			// nco moves by uF before this error is added, so an error first changes the phase on
			// the next call.
			nco = frac(nco+tF);
			// uF sums B0*e[n] + B1*e[n-1], with adl holding the previous error.
			uF += f2d(B0*e1+B1*adl);
			adl = e1;
			
			return(d2f(nco));
		}
	}
}
