/*
 * Declares only a native VHS core, with no setFlow call.
 */
package nxm.ice.core;

import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class PCIe extends CoreFactory {
	public static class VHS extends CoreNative {
		public native long alloc();
	}
}
