package nxm.sys.intr;

import nxm.sys.lib.Args;
import nxm.sys.lib.Intrinsic;

/**
 * PROCEDURE name starts a procedure of a macro (for example a PROCESSMESSAGE handler), which ends
 * with RETURN. The macro runs it from the line after the PROCEDURE; reached in line, the body is
 * skipped.
 */
public class Procedure extends Intrinsic {

	@Override
	public int process() {
		if (M.macro == null) {
			M.error("No macro executing ...");
			return 9;
		}
		skipBody(this);
		return 9;
	}

	/** Reached in line (root level), continues the macro after the RETURN that ends the body. */
	static void skipBody(Intrinsic head) {
		// Below the root level, the PROCEDURE line does nothing and the body runs.
		if (head.M.macro.level > 0) return;
		Args[] lines = head.M.macro.lines;
		// If no RETURN comes before the end or a null line, nextIndex is unchanged and the body
		// runs in line.
		for (int i = head.M.macro.nextIndex; i > 0 && i < lines.length && lines[i] != null; i++) {
			if (lines[i].name.equals("RETURN")) {
				head.M.macro.nextIndex = i + 1;
				return;
			}
		}
	}
}
