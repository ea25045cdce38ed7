/*
 * Implements the REGISTRY command over M.registry and the REG results. SHOW lists entries or one
 * named entry, showing a macro's own registry; START, STOP, RUN, PAUSE, FINISH and ABORT set a
 * registered command's state, and some of them poll every 0.1 s until a target state or a timeout;
 * WAIT polls until the command leaves states 0 and 1; COPY stores an entry under a second name.
 * SET and GET only warn.
 */
package nxm.sys.intr;

import nxm.sys.lib.Command;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Macro;
import nxm.sys.lib.Time;

// **********************************************************************************
// **************************** REGISTRY Command  **********************************
// **********************************************************************************
public class Registry extends Intrinsic {

    String func, p1, p2;
    boolean all;

    public int process() {

        func = MA.getU( "FUNC" );
        p1 = MA.getU( "P1" );
        p2 = MA.getU( "P2" );
        all = MA.getState( "/ALL" );

	// *********** REGISTRY SHOW *********************************
        if( func.equals( "SHOW" ) ) {
	    // An empty P1 lists the whole REG result, with /ALL passed to the listing.
	    if( p1.length() == 0 ) {
                // Display the whole REG contents as a list
                Results.listSingleResult( M, M.results, "REG", 0, all );
            } else {
                // Lookup the name
                Object cmd = M.results.get( "REG." + p1 );
                // A Macro entry is shown through its own registry; any other entry is listed as a
                // single result.
                if( cmd == null )
                    M.warning( "REGISTRY: " + p1 + " not found." );
                else if( cmd instanceof Macro )
                    // Display the named sub macro
                    Results.listMultipleResult( M, ((Macro)cmd).getRegistry(), "*", 0, true );
	        else
                    Results.listSingleResult( M, M.results, "REG." + p1, 0, all );
                }
	}

	// *********** REGISTRY SET *********************************
	else if( func.equals( "SET" ) ) {
                M.warning( func + " function: not yet CODED" );
        }

	// *********** REGISTRY GET *********************************
	else if( func.equals( "GET" ) ) {
                M.warning( func + " function: not yet CODED" );
        }

	// *********** REGISTRY START,STOP,FINISH,RUN,PAUSE,ABORT *********************************
	else if( func.equals( "START" ) || func.equals( "STOP" ) || func.equals( "RUN" ) ||
                 func.equals( "PAUSE" ) || func.equals( "FINISH" ) || func.equals( "ABORT" ) )  {
                Command cmd = M.registry.getCommand(p1, 0);
		if( cmd == null ) M.error( "Command " + p1 + " not found in registry" );
		cmd.setState( func );

                // The timeout is taken from /TIMEOUT, then P2 read as a number, then 5.0 seconds.
                double timeout = MA.getD( "/TIMEOUT", MA.getD( "P2", 5.0 ) );

                // If stopping, wait until it is really stopped.
                if( func.equals( "FINISH" ) || func.equals( "ABORT" ) ) {
                    // FINISH and ABORT wait for state 4; with the 5 s default this is about fifty
                    // 0.1 s polls.
                    while( timeout >= 0 && cmd.state != 4 ) {
                        Time.sleep( 0.1 );
                        timeout -= 0.1;
	            }
		}

                // If starting or running, wait until it is really running.
                if( func.equals( "START" ) || func.equals( "RUN" ) ) {
                    // START and RUN wait for state 2; STOP and PAUSE set the state without
                    // waiting.
                    while( timeout >= 0 && cmd.state != 2 ) {
                        Time.sleep( 0.1 );
                        timeout -= 0.1;
	            }
		}

		// The timeout drops below zero only when polling ran out, so a negative timeout given by
		// the user skips waiting and always warns.
		if( timeout < 0 )
                    M.warning( "Command " + p1 + " to " + func + " timed out" );

	}

	// *********** REGISTRY WAIT *********************************
	else if( func.equals( "WAIT" ) ) {
                // This causes the registry to wait on a registered commands state so that commands can be linked
                Command cmd = M.registry.getCommand( p1, 0 );
		if( cmd == null ) M.error( "Command " + p1 + " not found in registry" );
                double timeout = MA.getD( "/TIMEOUT", MA.getD( "P2", 5.0 ) );
                // Waits while the command is in state 0 or 1, letting a macro hold until a
                // registered command has moved past them.
                while( timeout >= 0 && ( cmd.state == 0 || cmd.state == 1 ) ) {
                    Time.sleep( 0.1 );
                    timeout -= 0.1;
		}
		if( timeout < 0 )
                    M.warning( "Command " + p1 + " to " + func + " timed out" );
	}

	// *********** REGISTRY COPY *********************************
        else if( func.startsWith( "COPY" ) ) {
            // Copy one registry entry to another name
            Object entry = M.registry.get( p1 );
            // startsWith accepts any function beginning with COPY; the same object is stored under
            // P2, so both names refer to one entry.
            if( entry == null ) M.error( "Object not in registry" );
            else M.registry.put( p2, entry );

	}
        else
            M.warning( "Unsupported function: " + func );
        return 9;
	}
}
