package nxm.sys.intr;

import nxm.sys.lib.Command;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Time;

public class Pipe extends Intrinsic {

    String func, controls;

    public int process() {

        func = MA.getU( "FUNC" );

        if( func.equals( "INIT" ) || func.equals( "ON" ) ) {
            setPipeMode( Midas.PINIT );
            if( MA.find( "/PANEL" ) ) {
                String switches = "/MSGID=MAIN/SETUP=" + MA.getS( "/SETUP" );
                if( MA.find( "/CONTROLS" ) ) switches += "/CONTROLS=" + MA.getS( "/CONTROLS" );
                Shell.runCommand( M, "PANEL" + switches );
	    }

        } else if( func.equals( "RUN" ) ) {
            setPipeMode( Midas.PRUN );

        } else if( func.equals( "PAUSE" ) ) {
            setPipeMode( Midas.PPAUSE );

        } else if( func.equals( "WAIT" ) ) {
            setPipeMode( Midas.PWAIT );

        } else if( func.equals( "WAITFOR" ) ) {
            setPipeMode( Midas.PWAIT );
            String regname = MA.getU( 2 );
            if( M.macro == null ) {
                M.warning( "No macro running" );
	    } else if( M.registry.get( regname ) == null ) {
                M.warning( "WaitFor command " + regname + " not found in registry" );
	    } else {
                // The name is stored in uppercase so that it matches the registry lookup above.
                M.macro.waitFor = regname;
	    }

        } else if( func.equals( "STOP" ) ) {
            setPipeMode( Midas.PSTOP );

        } else if( func.equals( "OFF" ) ) {
            // This can be called from main or from a sub macro
            nxm.sys.lib.Table mreg = M.registry.table;
            // At the main level the command blocks until only MAIN is left in the registry, with
            // no timeout.
            if( M.macro == null ) {
                // At main: go into wait mode
                setPipeMode( Midas.PWAIT );
                // Now wait until only main is left in the registry
                while( mreg.size() > 1 )
                    Time.sleep( 0.1 );
            } else if( M.pipeMode == Midas.PRUN || M.pipeMode == Midas.PINIT ) {
                // In a macro with the pipe running: go into wait mode
                setPipeMode( Midas.PWAIT );
                // Now redo this command
                M.macro.nextIndex--;
                return 9;
            }
            setPipeMode( Midas.POFF );
            // The status stays -3 while the shutdown runs and is reset to 0 at the end.
            M.status = -3;
            if( M.macro != null && M.macro.getRegistry() != null ) {
                // First remove all non-executing commands so we can just wait on a size of 1 (ie main)
                mreg = M.macro.getRegistry();
                nxm.sys.lib.Table.Iterator ti = mreg.iterator();
                while( ti.getNext() ) {
                    // Commands that are not executing (state 0) and non-Command entries are
                    // dropped, so a registry size of 1 means only MAIN remains.
                    if( ! ( ti.value instanceof Command ) || ((Command)ti.value).state == 0 )
                        mreg.remove( ti.key );
		}
	    }
            if( mreg != null ) {
                // Give the remaining commands a short time to finish
                for( int i=0; i<20 && mreg.size() > 1; i++ )
                    Time.sleep( 0.1 );
            }
	    if( mreg.size() > 1 ) {
                nxm.sys.lib.Table.Iterator ti = mreg.iterator();
                while( ti.getNext() ) {
                    if( ! ti.key.equals( "MAIN" ) )
                        M.warning( "Timeout closing " + ti.value );
		}
	    }

                // Remove remaining references to the shared pipes
                // However we should NOT do this if the macro said to keep them with sharepipes
                if( M.macro != null && ! M.macro.isShared( 1 ) )
                    removePipes();
            M.status = 0;

        } else {
            M.error( "Unsupported pipe function: " + func );
	}
        return 9;
    }

    private void removePipes() {
         for( String key : M.pipes.getKeys() ) {
             Object obj = M.pipes.get( key );
             if( obj instanceof nxm.sys.lib.Pipe )
                 M.pipes.remove( key );
	}
    }
    private void setPipeMode( int mode ) {
        if( M.macro != null )
            M.macro.setPipeMode( mode );
        M.pipeMode = mode;
    }
}
