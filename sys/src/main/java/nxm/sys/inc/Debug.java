package nxm.sys.inc;

import nxm.sys.lib.Parser;
import nxm.sys.lib.Results;
import nxm.sys.lib.Shell;

public interface Debug {
	/** @category Debugging */
	final int IO = 1;
	/** @category Debugging */
	final int MACRO = 2;
	/** @category Debugging */
	final int PIPES = 4;
	/** @category Debugging */
	final int GRAPHICS = 8;
	/** @category Debugging */
	final int RESULTS = 16;
	/** @category Debugging */
	final int PRIMITIVE = 32;
	/** @category Debugging */
	final int SHELL = 64;
	/** @category Debugging */
	final int ARGS = 128;
	/** @category Debugging */
	final int TRACE = 256;
	/** @category Debugging */
	final int DEPRECATE = 512;
	/** @category Debugging */
	final int SUPERTRACE = 1024;

	/**
	 * Item n of this list matches bit 2^n of the masks above, so IO is bit 1 and SuperTrace is
	 * 1024. Keep both in the same order.
	 */
	final String debugList = "IO,Macro,Pipes,Graphics,Results,Primitive,Shell,Args,Trace,Deprecate,SuperTrace";

	/**
	 * Sets the shared context mask first, then records the same mask as names under ENV.DEBUG in
	 * the results.
	 */
	static @InternalUseOnly void saveGlobalDebugSettings(final Results MR, final int debugMask) {
		Shell.getSharedMidasContext().setDebug(debugMask);
		MR.put("ENV.DEBUG", Parser.mask2s(debugList, debugMask), RESULTS);
	}
}
