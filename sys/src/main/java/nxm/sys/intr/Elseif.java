package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * ELSEIF test [THEN] opens another branch of an IF block. IF evaluates the tests; reached at the
 * end of a branch that ran, ELSEIF continues after the ENDIF of the block.
 *
 * @see If
 */
public class Elseif extends Intrinsic {

	@Override
	public int process() {
		if (M.macro == null) {
			M.error("No macro executing ...");
			return 9;
		}
		// A branch that ran falls through to this line, so the rest of the block is skipped
		// exactly as for ELSE.
		Else.skipToEndif(this);
		return 9;
	}
}
