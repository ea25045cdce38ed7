package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * ELSE ends the branch before it in an IF block: reached at the end of a branch that ran, it
 * continues after the ENDIF of the block. The branches themselves are chosen by IF.
 *
 * @see If
 */
public class Else extends Intrinsic {

	@Override
	public int process() {
		if (M.macro == null) {
			M.error("No macro executing ...");
			return 9;
		}
		skipToEndif(this);
		return 9;
	}

	/**
	 * Follows the chain of ELSEIF/ELSE/ENDIF lines from a clause of an IF block and continues the
	 * macro after its ENDIF.
	 */
	static void skipToEndif(Intrinsic clause) {
		// Each clause line's nextIndex links to the next clause line of its block. The walk
		// follows those links until it reaches the ENDIF line.
		int sub = clause.nextIndex;
		while (sub > 0 && !clause.M.macro.lines[sub].name.equals("ENDIF"))
			sub = ((Intrinsic) clause.M.macro.lines[sub].cmd).nextIndex;
		// A chain that ends at 0 or less without an ENDIF leaves the macro's next line unchanged.
		if (sub > 0)
			clause.M.macro.nextIndex = sub + 1;
	}
}
