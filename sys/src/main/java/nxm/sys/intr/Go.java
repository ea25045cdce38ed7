package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * Restart a macro which had been suspended within a macro.
 * 
 */
public class Go extends Intrinsic
{
public int process()
 {
   // Works only while a macro is suspended.
   if( M.macro!=null && M.macro.suspend!=0 )
   {
     int step = MA.getL( "STEP");
     // STEP moves the resume point forward by that many lines.
     M.macro.nextIndex += step;
     M.macro.suspend=0;
    }
   else M.error("No macro suspended ...");
   return 9;
 }
}
