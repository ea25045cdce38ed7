package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Parser;

/**
 * Turns command echoing and related verify functions on or off.
 */
public class Verify extends Intrinsic implements nxm.sys.inc.Verify {

    
	/**
	 * Turns command echoing on or off
	 * <P><B>VERIFY (STATE = ...)...</B>
	 * <P>where
	 * <DL>
	 *	<DD> STATE determines echoing cmmands; without it the current
	 *	     ENV.VERIFY setting is listed
	 * </DL>
	 */
	public int open()
	{
	    // Without STATE the current ENV.VERIFY setting is listed and nothing is changed.
	    if (!MA.find("STATE")) {
	        Results.listSingleResult(M, M.results, "ENV.VERIFY", 0, true);
	        return 9;
	    }
		boolean state = MA.getZ("STATE");
		String func = MA.getS("FUNC");
	    if (state) {
	        M.setVerify("+" + func);
	    } else {
	        M.setVerify("-" + func);
	    }
	    // ENV.VERIFY is refreshed from M.verify, turning the mask back into names, so it stays in
	    // step after the change.
	    MR.put("ENV.VERIFY", 
	            Parser.mask2s("Commands,Switches,Qualifiers,Controls,Beep,Break",  
	                    M.verify), 16);
	    return 0;
	}
}
