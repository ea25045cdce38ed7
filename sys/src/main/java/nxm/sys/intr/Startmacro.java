/*
 * Runs as the first step of a macro: it checks that a macro is executing at root level, copies the
 * parent macro's switches onto this macro's arguments, and then sets the message log and pipe
 * modes from its own switches.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

public class Startmacro extends Intrinsic
{
    public Startmacro() { }

    @Override
    public int process()
    {
        if (M.macro == null)
            M.error( "No macro executing ..." );
        else if (M.macro.level != 0)
            M.error( "Macro not at root level - structural error ..." );
        Midas pM = M.macro.getParentContext();
        // The parent's args must exist before switches are copied.
        if (pM != null && pM.macro != null && pM.macro.args != null)
             pM.macro.args.propagateSwitchesTo(M.macro.args);

        // With no /MSGLOG switch this sets the log to null.
        M.msglog = MA.getS( "/MSGLOG", null );
        if (MA.getState("/PIPE"))
            Shell.runCommand(M, "PIPE,ON");
        if (MA.getState("/XPIPE"))
            Shell.runCommand(M, "XPIPE,ON");

        return 9;	
    }
}
