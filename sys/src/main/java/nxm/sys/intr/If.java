package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * IF evaluates a logical test for strings and numbers.
 */
public class If extends Intrinsic {

@Override
public int process() {
	boolean test = MA.logicalTest();
	if (M.macro == null) { // only display results if not running in a macro
	    M.info("Logical test = " + test);
	}
	// walk the following ELSE/ENDIF lines until a test succeeds
	for (int sub = nextIndex; sub > 0 && !test; sub = ((Intrinsic) M.macro.lines[sub].cmd).nextIndex) {
		// Execution resumes after the first ELSE line whose test holds. The chain ends at an index
		// of zero or less.
		M.macro.nextIndex = sub + 1;
		// check if an else-if statement is true
		test = M.macro.lines[sub].logicalTest();
		if (test) {
		    M.macro.lines[sub].cmd.verify();
		}
	}
	return 9;
}
} // End of Class : If
