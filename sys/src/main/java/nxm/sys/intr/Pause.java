package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Time;

public class Pause extends Intrinsic {

    public int process() {

        // sec: zero or more seconds, or -1, -2
        double sec = MA.getD( "TIME" );

        // At the top level, with no macro running, progress is always shown.
        verbose = verbose || M.macro == null;
  
       	if( sec > 0 ) {
            // Give a message
            if( verbose ) {
                M.print( "Pausing " + sec + " seconds " );
		// Whole seconds are counted with a dot printed each second, then the fractional remainder
		// is slept. For example 2.5 gives two dots and a 0.5 second sleep.
		while( sec >= 1 ) {
		    Time.pause( 1 );
		    M.print( "." );
		    sec -= 1;
                }
                if( sec > 0 )
		    Time.sleep( sec );
		M.print( " done\n" );
            } else {
                Time.pause( sec );
	    }

        } else if( sec == -1 ) {
            // Check if we are in a macro
            if( M.macro == null )
                M.error( "Indefinite PAUSE only functions in a macro" );
	    // Halt further execution of the macro
            M.macro.suspend = 1;

        } else if( sec == -2 ) {
            // Wait for user input. Ignore the input
            MT.getInput( "Press return to continue...", "", -3 );

        } else {
            // 0 and other negative values end up here.
            M.warning( "Unsupport sleep value: " + sec );
	}

        return 9;
    }
}
