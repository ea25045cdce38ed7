package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * RETURN ends a SUBROUTINE, PROCEDURE or message handler of a macro: the macro goes back to the
 * line after the call with the results of the caller. At the root level it ends the macro.
 */
public class Return extends Intrinsic {

	@Override
	public int process() {
		if (M.macro == null) {
			M.error("No macro executing ...");
			return 9;
		}
		if (M.macro.level > 0) {
			// Each call level keeps its own return index and caller results; both are restored
			// before the level is dropped.
			M.macro.nextIndex = M.macro.returns[M.macro.level];
			M.results = M.macro.results[M.macro.level];
			M.macro.level--;
		}
		else
			M.macro.nextIndex = -1;
		return 9;
	}
}
