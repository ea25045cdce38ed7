/*
 * Decimates complex samples: process reads every input sample into vx but writes only one of every
 * dec to the output. idec cycles from 0 to dec-1, and a sample is written only when idec is 0. DEC
 * defaults to 1, which passes every sample. XDIO reports dec as a double, and THROTTLE is only
 * stored and reported.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class NoOp extends CoreFactory {
	public static final int FLOW = 1;
	public static final int BW = 32;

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

	public static class VHS extends CoreNative {
		public VHS() { setFlow(FLOW); }
		public native long alloc();
	}

	public static class CORE extends Core {
		int
			dec,
			throttle,
			mdec, idec;
		Value vx;

		public int init() {
			dec = 1;
			throttle = 0;
			halo.state = -1;
			return(0);
		}

		public int set(String par, Value val) {
			if (isMatch(par, "L:DEC"))           dec = val.toL();
			else if (isMatch(par, "L:THROTTLE")) throttle = val.toL();
			else
				return(super.set(par, val));
			return(0);
		}

		public int get(String par, Value val) {
			if (isMatch(par, "L:DEC"))           val.fromL(dec);
			else if (isMatch(par, "L:THROTTLE")) val.fromL(throttle);
			else if (isMatch(par, "D:XDIO"))     val.fromD(i2d(dec));
			else
				return(super.get(par, val));
			return(0);
		}

		public int open() {
			halo.state = 0;
			mdec = dec - 1;
			idec = 0;
			// One Value reused for every sample read and written.
			vx = new Value("CI", 1);

			halo.state = 1;
			return(0);
		}

		public int process(Stream sIn, Stream sOut) {
			while (sIn.rok && sOut.wok) {
				sIn.rd(vx);
				if (idec == 0) sOut.wr(vx);
				// Example dec=3: mdec=2 and idec runs 0,1,2,0, so the 1st, 4th and 7th samples
				// pass.
				idec = idec == mdec ? 0 : idec+1;
			}

			return(0);
		}

		public int close() {
			halo.state = 0;
			return(0);
		}
	}
}
