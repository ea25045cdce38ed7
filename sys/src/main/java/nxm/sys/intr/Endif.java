package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * ENDIF closes an IF block; the macro goes on with the next line.
 *
 * @see If
 */
public class Endif extends Intrinsic {

	@Override
	public int process() {
		// Nothing to do here. ENDIF only marks the end of the block for IF, ELSE and ELSEIF to
		// find.
		return 9;
	}
}
