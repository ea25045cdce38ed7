package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Parser;

/**
 * DEBUG shows or changes the debug mask of the context.
 * <pre>
 *   DEBUG                  show the debug mask
 *   DEBUG ON  list         switch the listed debug items on (for example TRACE|DEPRECATE)
 *   DEBUG OFF list         switch them off (ALL for every item)
 *   DEBUG SET list         the mask becomes the listed items
 * </pre>
 * The items are IO, Macro, Pipes, Graphics, Results, Primitive, Shell, Args, Trace, Deprecate and
 * SuperTrace. The new mask is kept as ENV.DEBUG; /QUIET does not show it.
 */
public class Debug extends Intrinsic {

	@Override
	public int process() {
		String func = MA.getU("FUNC");
		// Commas become '|' so both separators work. ON, OFF and prefix then handle the list as a
		// '|' list.
		String list = MA.getU("MASK").replace(',', '|');
		boolean quiet = MA.getState("/QUIET");
		// ON and OFF pass each item with a '+' or '-' prefix, so only the listed items change. SET
		// builds a whole new mask from the list.
		if (func.equals("ON"))
			M.setDebug(prefix("+", list));
		else if (func.equals("OFF"))
			M.setDebug(prefix("-", list));
		else if (func.equals("SET"))
			M.setDebug(Parser.mask(nxm.sys.inc.Debug.debugList, list, 0));
		else if (func.length() > 0) {
			M.error("Unsupported DEBUG function: " + func);
			return 9;
		}
		// Only a function that changed the mask saves it. A bare DEBUG just shows the mask.
		if (func.length() > 0)
			nxm.sys.inc.Debug.saveGlobalDebugSettings(MR, M.debug);
		if (!quiet)
			M.println("Debug = " + M.getDebug());
		return 9;
	}

	/** Puts the prefix before every item of a | list. */
	private static String prefix(String p, String list) {
		StringBuilder sb = new StringBuilder();
		for (String item : list.split("\\|")) {
			// Empty items from doubled or trailing separators are dropped, so "A||B" with "+"
			// gives "+A|+B".
			if (item.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append('|');
			sb.append(p).append(item);
		}
		return sb.toString();
	}
}
