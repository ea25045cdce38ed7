/*
 * Finds peaks in each frame of float samples and writes a hit list after the frame. Each sample is
 * copied to the output unless Strip is set, then loaded into a sliding-window StatBuf. A hit
 * starts when the window mid exceeds thresh times the window min, and ends when the mid drops
 * below its value at the start. Each hit's integrated total and packed position go into hitv/hiti,
 * kept in descending order by addToSort when Sort is set. On a frame's last sample, process
 * switches to writing ntop+1 slot pairs, resuming across calls if the output fills; open must run
 * first to clamp limits and allocate buffers.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class MFPP extends CoreFactory {
	public static final int FLOW = 1;
	public static final int BW   = 32;
	// Engine port maxima
	public static final int OHIT = 8;
	/**
	 * MHIT equals 1 << OHIT; MTOP takes this value as the ceiling on NTOP, and open sizes the hit
	 * arrays to MTOP+1.
	 */
	public static final int MHIT = 256;
	public static final int OTOP = OHIT;
	public static final int MTOP = MHIT;
	public static final int OWIN = 6;						// log2(Sliding Window Width)
	public static final int MWIN = 1 << OWIN;		// Maximum sliding window width
	public static final int OFFT = 14;					// log2(FFT Size)
	public static final int MFFT = 1 << OFFT;		// MAximum FFT Size
	public static final int PIPE = 1;

	public static class JVM extends CORE {
		public JVM() { setFlow(FLOW); }
	}

	public static class CPU extends CoreNative {
		public CPU() { setFlow(FLOW); }
		public native long alloc();
	}

	public static class ICE extends CoreNative {
		public ICE() { setFlow(FLOW); }
		public native long alloc();
	}

	public static class CORE extends Core {
		/**
		 * Name order matches the F_ bit indices below, which process tests with getBit.
		 */
		public final static String flgList = "Bypass,Strip,Tag,Log,Peak,Sort,Diff,HiThresh";
		public final static int
			F_BYPASS		= 0,
			F_STRIP			= 1,
			F_TAG				= 2,
			F_LOG				= 3,
			F_PEAK			= 4,
			F_SORT			= 5,
			F_DIFF			= 6,
			F_HITHRESH	= 7
			;
		float
			thresh,				// Threshold ratio
			vthresh,
			tmin;					// Minimum integrated hit value to report
		int
			frame,				// Input frame size
			mframe,				// Index of the last sample in a frame
			nwin,					// Sliding window width
			ntop,					// Top count (k)
			flags;				// Option flags
		int
			itop,					// Number of peak values to publish
			count,				// Sample counter
			iup,					// Rising edge index
			edgeL,				// Local left edge
			edgeR;				// Local right edge
		float
			vtot,					// Segment total
			vhit,					// Sample value of apparent hit
			vnf;					// Nominal noise floor estimate
		boolean
			cntovr,				// Counter overflow
			isUp;					// Segment is rising
		StatBuf sbuf;
		int[] hiti;
		float[] hitv;

		// Add a value and tag to the array of peaks
		public int addToSort(int last, float val, int tag) {
			for (int j = last; j >= 0; --j) {
				boolean
					place = (j==last) || (val > hitv[j]),
					cplace = (j > 0) && (val > hitv[j-1]);
				if (cplace) {
					hiti[j] = hiti[j-1];
					hitv[j] = hitv[j-1];
				} else {
					if (place) {
						hiti[j] = tag;
						hitv[j] = val;
					}
				}
			}

			// Once last reaches ntop it stays there, so each later insert lands in the spare slot
			// ntop, where the smallest value is overwritten by the next call.
			if (last < ntop) last++;
			return last;
		}

		public int init() {
			thresh = 2.0f;
			frame = 256;
			// Default top count is 64 hits.
			ntop = MTOP / 4;
			tmin = 0;

			halo.state = -1;
			return(0);
		}

		public int set(String par, Value val) {
			if (isMatch(par, "L:FRAME"))             frame = val.toL();
			else if (isMatch(par, "L:WIDTH"))        nwin = val.toL();
			else if (isMatch(par, "L:NTOP"))         ntop = val.toL();
			else if (isMatch(par, "F:THRESH"))       thresh = val.toF();
			else if (isMatch(par, "F:TMIN"))         tmin = val.toF();
			else if (isMatch(par, "S:FLAGS"))        flags = val.toMask(flgList);
			else
				return(super.set(par, val));

			return(0);
		}

		public int get(String par, Value val) {
			if (isMatch(par, "L:FRAME"))             val.fromL(frame);
			else if (isMatch(par, "L:WIDTH"))        val.fromL(nwin);
			else
				return(super.get(par, val));

			return(0);
		}

		public int open() {
			halo.state = 0;

			if (nwin > MWIN) {
				System.out.printf("Sliding window width=%d limited to max=%d\n", nwin, MWIN);
				nwin = MWIN;
			}

			if (ntop > MTOP) {
				System.out.printf("Number peaks=%d limited to max=%d\n", ntop, MTOP);
				ntop = MTOP;
			}

			sbuf = new StatBuf(OWIN); sbuf.setLength(nwin);
			// One extra slot: index ntop is read when the tag word is output
			hiti = new int[MTOP + 1];
			hitv = new float[MTOP + 1];

			cntovr = false;
			// A zero top count forces bypass, which keeps count at 0 so no peak list is emitted.
			if (ntop == 0) flags |= (1 << F_BYPASS);
			// Stored as a reciprocal so process tests mid*vthresh > min; with thresh 2.0 a hit
			// starts when the mid is more than twice the min.
			vthresh = 1 / thresh;
			count = 0;
			mframe = frame-1;

			itop = 0;
			if ((halo.vbpr&1) != 0) System.out.printf("MFPP frame=%d ntop=%d flags=%x\n", frame, ntop, flags);

			halo.state = 1;
			return(0);
		}

		public int process(Stream sIn, Stream sOut) {
			int
				ti;
			float
				tmpff,		// New Float
				tmpt0,		// Mid value
				tmpt1,		// Min value
				tmpt5,		// Max value
				tmpv2;		// Output value

			// Get Flags
			boolean
				fBypass = getBit(flags, F_BYPASS),
				fStrip = getBit(flags, F_STRIP),
				fTag = getBit(flags, F_TAG),
				fLog = getBit(flags, F_LOG),
				fPeak = getBit(flags, F_PEAK),
				fSort = getBit(flags, F_SORT),
				fDiff = getBit(flags, F_DIFF),
				fHiThresh = getBit(flags, F_HITHRESH);

			while (sIn.rok && sOut.wok) {
				// The peak list for the finished frame is still being written because the output
				// filled, so no samples are read until the second loop completes it.
				if (cntovr) break;
				boolean
					completeWin = (count >= nwin) && (edgeR == 0);
				// Set on the frame's last sample; e.g. frame=256 gives mframe=255, so the 256th
				// sample sets cntovr and wraps count to 0, which the output loop then uses as its
				// slot index.
				cntovr = count >= mframe;
				int
					leftcount = count - (nwin >> 1);

				count += 1;
				if (fBypass || (count > mframe)) count = 0;

				// The sample
				tmpff = sIn.rdF();
				if (!fStrip) sOut.wrL(fp2i(tmpff));

				// Calculate the statistics
				sbuf.load(tmpff);
				tmpt0 = sbuf.getMid();

				tmpt1 = fPeak	? sbuf.getMinM(0x0)
											: sbuf.getMinM(-1);
				tmpt5 =	sbuf.getMaxM(1);		

				float
					tmpvd = fDiff					? tmpt0 - tmpt1
																: tmpt0 - vnf;
				float
					tmpth = mulff(tmpt0, vthresh);
				// With Log the threshold is mid minus thresh instead of mid divided by thresh.
				tmpth = fLog					? tmpt0 - thresh : tmpth;
				
				boolean
					fstart = completeWin && (tmpth > tmpt1),
					fstop = cntovr || (tmpt0 < vhit),
					rover	= fHiThresh && (tmpt5 - tmpt0) > thresh;
				// While a hit is rising, only the HiThresh test (window max minus mid above
				// thresh) can restart it; a restart recaptures iup, vtot and vhit but keeps the
				// noise floor from the first start.
				fstart = isUp					? rover : fstart;

				int
					itest;

				if (isUp && (fstop)) {
					int itmp = sbuf.getMinI(1);
					edgeR = itmp;
					itmp = imin(edgeL, edgeR);
					// Packs the start into the upper 16 bits and the width into the lower; e.g.
					// leftcount=100, edges 2 and 3, iup=90 gives itmp=2 and (102 << 16) | 88.
					itest = ((leftcount + itmp) << Short.SIZE) | (iup - itmp);

					// Hits whose total is below tmin are dropped.
					if (vtot < tmin) { }
					else
						if (fSort) {
							itop = addToSort(itop, vtot, itest);
						} else
							if (itop < ntop) {
								hiti[itop] = itest;
								hitv[itop] = vtot;
								itop += 1;
							}

					isUp = false;
					vtot = 0;
				} else if (fstart) {
					iup = leftcount;
					vtot = tmpvd;
					vhit = tmpt0;
					// Noise floor is captured only at a fresh start; without Diff the integrand is
					// mid minus this value.
					if (!isUp) vnf = tmpt1;
					edgeL = sbuf.getMinI(-1);
					isUp = true;
				} else if (!isUp) {
					// edgeR counts down one per sample after a hit.
					if (edgeR > 0) edgeR -= 1;
				} else 
					if (fPeak) {
						// Peak keeps the largest integrand; otherwise vtot sums it over the hit.
						if (tmpvd > vtot) vtot = tmpvd;
					} else
						vtot += tmpvd;
			}

			// Writes ntop+1 (tag, value) pairs: slots below itop carry hits, later slots zeros,
			// and the last slot carries itop and vtot only when Tag is set; cntovr turns false on
			// that last slot, ending the list.
			while (sOut.wok && cntovr) {
				cntovr = count < ntop;
				boolean
					gapfill = count < itop,
					slast = count == ntop;

				ti = hiti[count];
				tmpff = hitv[count];

				// count returns to 0 after the last slot, ready for the next frame.
				count = count < ntop ? count + 1 : 0;
				if (!slast || fTag) {
					ti = slast								? itop
									: gapfill ? ti : 0x0;
					tmpv2 = slast							? vtot
									: gapfill ? tmpff : 0x0;
					sOut.wrL(ti);
					sOut.wrL(fp2i(tmpv2));
					vtot += tmpff;
				}

				// The hit count clears so the next frame starts an empty list.
				if (slast) itop = 0;
			}

			return(0);
		}

		public int close() {
			halo.state = 0;
			return(0);
		}
	}
}
