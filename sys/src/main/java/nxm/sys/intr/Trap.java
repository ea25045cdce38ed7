package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * The TRAP intrinsic is intended to run only from within a command
 * procedure. It sets or clears the trap handler of the running macro.
 */
public class Trap extends Intrinsic {

	/**
	Turns traps off, on or modifies them.
	<P><B>TRAP [TYPE=&lt;text&gt;] [LABEL=&lt;text&gt;] </B>
	<P>where TYPE is the trap type; supported types are
	ERROR, ON, WARNING, and OFF. When TYPE is ERROR, ON or WARNING
	the trap handler is set to LABEL. OFF turns the trap handler off.
	<P><B>Qualifiers :</B>
	<DL>
	 <DT> QUIET </DT>
	 <DD> Passed on to the trap handler as its quiet flag
	</DL> */
	public int process() {
		String type = MA.getS("TYPE");
		String label = MA.getS("LABEL");
		boolean quiet = MA.getState("QUIET");
		
	    // A macro is needed before any change is made, so outside a command procedure nothing
	    // happens except the warning.
	    if (M.macro == null) {
	        M.warning("No macro executing ...");

	    } else if (type.startsWith("ERR") || type.equals("ON")) {
	        M.macro.setTrapHandler(label, quiet);

	    } else if (type.startsWith("WARN")) {
	        M.macro.setTrapHandler(label, quiet);

	    } else if (type.equals("OFF")) {
	        // The handler is set to the literal label OFF, not to the LABEL argument.
	        M.macro.setTrapHandler("OFF", quiet);

	    } else {
	        // An unknown type is reported as information only and gives no error.
	        M.info("Unsupported trap type=" + type);
	    }

		// The value 9 is returned on every path, including the one where nothing changed.
		return 9;
	}

}
