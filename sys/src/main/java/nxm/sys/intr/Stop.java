package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * STOP causes execution of the current macro to cease. In pipe mode,
 * the pipe mode is set to 5 instead.
 * 
 * 
 */
public class Stop extends Intrinsic {

    @Override
    public int process() {
        // In pipe mode only the pipe mode changes, so the macro line index and the macro state
        // stay as they were.
        if (M.macro == null)
              M.warning( "No macro executing ..." );
        else if (M.pipeMode != 0)
            M.pipeMode = 5;
        else {
            // -1 means no next line, and state 9 stops the macro.
            M.macro.nextIndex = -1;
            String text = MA.getU( "TEXT" );
            if (text.length() > 0)
                M.warning( text );
            M.macro.setState( 9 );
        }
        return 9;
    }

}
