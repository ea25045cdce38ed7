/*
 * Runs the raw argument line as an external command through Foreign.runInternal without waiting,
 * sending its stdout and stderr to the results named by /STDOUT and /STDERR, and stores the
 * returned status under /EXITSTATUS when that switch is given.
 */
package nxm.sys.intr;

import nxm.sys.lib.Foreign;
import nxm.sys.lib.Intrinsic;

public class Os extends Intrinsic {

    public int process() {
        String cmdline = MA.getRawArgs();

        String resname_stdout = MA.getU( "/STDOUT", null );
        String resname_stderr = MA.getU( "/STDERR", null );
        String resname_exit = MA.getU( "/EXITSTATUS", null );
        boolean wait = false;

        int exitStatus = Foreign.runInternal( M, cmdline, wait, resname_stdout, resname_stderr );

        if ( resname_exit != null ) {
            M.results.put( resname_exit, exitStatus );
        }

        return 9;
    }

}
