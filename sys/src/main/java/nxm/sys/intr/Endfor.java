package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * ENDFOR closes a FOREACH loop: while the FOREACH has another item the macro goes back to the
 * first line of the loop, otherwise it goes on after the ENDFOR.
 *
 * @see Foreach
 */
public class Endfor extends Intrinsic {

	@Override
	public int process() {
		if (M.macro == null) {
			M.error("No macro executing ...");
			return 9;
		}
		// nextIndex is the line of the FOREACH of this loop, set when the macro was loaded
		Foreach loop = (Foreach) M.macro.lines[nextIndex].cmd;
		// When the loop has another item, the macro continues just after the FOREACH line.
		// Otherwise nextIndex is left as is and the macro goes on after this line.
		if (loop.doNext())
			M.macro.nextIndex = nextIndex + 1;
		return 9;
	}
}
