/*
 * Chains two sub-cores, with RFP.CORE writing into a private stream sa that AWG.CORE reads to
 * produce the output. Each parameter goes to rfp, then awg, then the base Core, stopping at the
 * first non-negative result. open opens both sub-cores, allocates sa with SSZ=512, and asks rfp
 * whether it generates data. The CPU, ICE and VHS variants allocate natively.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class MOD extends CoreFactory {
	public static final int FLOW = 1;
	public static final int SELFPACE = 1;
	public static final int BW = 32;
	public final static int
		IKR = 4,									// Input Kernel Rate
		OKR = 4,									// Output Kernel Rate
		MC = 1,										// Max number of channels processed / kernel
		SSZ = 512									// Stream buffer Size
		;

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

	public static class CORE extends Core implements Modefs {
		AWG.CORE awg;
		RFP.CORE rfp;
		Stream sa;
		boolean gen;

		public int init() {
			rfp = new RFP.CORE();
			// Each sub-core is initialised with this core's halo, rfp with 1 and awg with 2.
			rfp.initSub(1, halo);

			awg = new AWG.CORE();
			awg.initSub(2, halo);

			halo.state = -1;
			return(0);
		}

		public int set(String par, Value val) {
			// rfp gets first claim on a name that awg also accepts.
			if (rfp.set(par, val) >= 0) {
			} else if (awg.set(par, val) >= 0) {
			} else
				return(super.set(par, val));

			return(0);
		}

		public int get(String par, Value val) {
			if (rfp.get(par, val) >= 0) {
			} else if (awg.get(par, val) >= 0) {
			} else
				return(super.get(par, val));

			return(0);
		}

		public int open() {
			halo.state = 0;

			rfp.open();
			awg.open();

			sa = new Stream(SSZ, 32, 32);
			gen = rfp.isGen();

			halo.state = 1;
			return(0);
		}

		public int process(Stream sIn, Stream sOut) {
			// With gen set the loop runs on output space alone, so rfp can feed sa without sIn
			// having data.
			while ((gen || sIn.rok) && sOut.wok) {
				rfp.process(sIn, sa);
				awg.process(sa, sOut);
			}

			return(0);
		}

		public int close() {
			rfp.close();
			awg.close();

			halo.state = 0;
			return(0);
		}
	}
}
