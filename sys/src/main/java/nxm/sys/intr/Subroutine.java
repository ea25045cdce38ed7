package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * SUBROUTINE name starts a subroutine of a macro, which ends with RETURN. Reached in line, the
 * body is skipped.
 */
public class Subroutine extends Intrinsic {

	@Override
	public int process() {
		if (M.macro == null) {
			M.error("No macro executing ...");
			return 9;
		}
		// Reaching SUBROUTINE in sequence never runs the body; it is skipped.
		Procedure.skipBody(this);
		return 9;
	}
}
