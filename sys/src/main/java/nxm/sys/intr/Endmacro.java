package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * ENDMACRO ends the executing macro. With the pipe still running the macro first waits, as for
 * PIPE OFF, until its primitives are done, and then ends.
 */
public class Endmacro extends Intrinsic {

	@Override
	public int process() {
		if (M.macro == null) {
			M.error("No macro executing ...");
			return 9;
		}
		if (M.pipeMode == 1 || M.pipeMode == 2) {
			// wait for the pipe, then run this line again
			M.macro.setPipeMode(4);
			// Stepping back makes this ENDMACRO run again after the pipe wait, and that second run
			// ends the macro.
			M.macro.nextIndex--;
			return 9;
		}
		M.macro.nextIndex = -1;
		return 9;
	}
}
