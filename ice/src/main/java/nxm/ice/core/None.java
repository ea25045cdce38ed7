/*
 * Minimal pass-through core: process copies each input word to the output with rdL/wrL while input
 * is readable and output has room. set and get defer entirely to Core. The state goes to -1 after
 * init, 1 after open and 0 after close.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class None extends CoreFactory {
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

	public static class CORE extends Core {
		int
			dummy;
		public int init() {
			halo.state = -1;
			return(0);
		}

		public int set(String par, Value val) {
			return(super.set(par, val));
		}

		public int get(String par, Value val) {
			return(super.get(par, val));
		}

		public int open() {
			halo.state = 0;
			halo.state = 1;
			return(0);
		}

		public int process(Stream sIn, Stream sOut) {
			while (sIn.rok && sOut.wok) sOut.wrL(sIn.rdL());
			return(0);
		}

		public int close() {
			halo.state = 0;
			return(0);
		}
	}
}
