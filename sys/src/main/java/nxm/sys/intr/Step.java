package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/** STEP is used to control the next macro line to be executed 
 *  after a WAIT.  STEP may only appear inside a suspended macro.
 * 
 * <b>
 * STEP STEP=integer
 * </b>
 * 
 * <br>Inputs : STEP - the number of lines to advance
 * <br>Outputs: none
 * <br>Remarks:  
 * <br>
 *     Warning: There is no simple utility for determining how many lines
 *     to advance -- you must know the macro you are using and 
 *     modify the target line accordingly.
 */
public class Step extends Intrinsic {

    /**
     * STEP moves the suspended macro forward and sets suspend to -1, so the macro resumes at the
     * new line.
     */
    @Override
    public int process() {
        if ((M.macro == null) || (M.macro.suspend == 0))
            M.error("No macro suspended ...");
        else {
            int step = MA.getL("STEP");
            // The step is relative to nextIndex and may be negative. No bounds are checked.
            M.macro.nextIndex +=  step;
            M.macro.suspend = -1;
        }
        return 9;
    }

}
