/*
 * In a text macro with nesting level above zero, a label starting with END resumes at that level's
 * saved return index, restores its results and drops one level.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

public class Label extends Intrinsic {
	public int process() {
		if (M.macro != null && M.macro.isTxt()) {
			String label = MA.getU(1);

			if (M.macro.level > 0 && label.startsWith("END")) {
				M.macro.nextIndex = M.macro.returns[M.macro.level];
				M.results = M.macro.results[M.macro.level];
				M.macro.level--;
			}
		}

		return 9;
	}
}
