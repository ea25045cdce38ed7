package nxm.sys.intr;

import nxm.sys.lib.FileName;
import nxm.sys.lib.Intrinsic;

/** 
The Homepath class supports the HOMEPATH
command which allows the user to view and change the current HomePath that is set
up by the Shell.
@see Shell
@see AuxFile
*/
public class Homepath extends Intrinsic
{
   public int process()
   {
	   String path = MA.getS("PATH");
	   String opt = MA.getS("OPT");
	   boolean s = MA.getState("/CWD", false);
       // /CWD sets _TRACKCWD_ and copies the current CWD into the homepath. Without /CWD, tracking
       // is removed.
       if (s) {
    	   MR.put("AUX._TRACKCWD_", true, 16, this);
    	   MR.put("AUX.HOMEPATH", MR.getS("AUX.CWD"));
       } else {
    	   MR.remove("AUX._TRACKCWD_");
       }

	   // RESTORE puts back the saved OLDHOMEPATH and removes it, so a second RESTORE only warns.
	   if (path.equals("RESTORE") || MA.getState("/RESTORE")) {
		   String oldpath = MR.getS("OLDHOMEPATH");
		   if (oldpath != null) {
			   MR.put("AUX.HOMEPATH", oldpath);
			   path = oldpath;
		   } else {
			   M.warning("Result OLDHOMEPATH not found");
		   }
		   MR.remove("OLDHOMEPATH");
	   } else if (path.length() > 0) {
		   // /STORE is on by default and saves the previous homepath for RESTORE.
		   if (MA.getState("/STORE", true)) {
			   String oldpath = MR.getS("AUX.HOMEPATH");
			   MR.put("OLDHOMEPATH", oldpath);
		   }
		   if (opt.length() > 0) {
			   path = M.io.name(path, "", "", opt);
		   } else if (path.equals("TEST")) {
			   path = M.io.name("test", "", "", "SYS");
		   } else {
	   		   // Other paths are resolved to a full name and terminated as a path.
	   		   FileName fn = MA.getFileName("PATH");
			   path = fn.getFullName();
			   path = FileName.terminatePath(path);
		   }
		   MR.put("AUX.HOMEPATH", path);
	   } else {
		   // Path was a zero length string, so fetch existing path
		   path = MR.getS("AUX.HOMEPATH");
		   // An empty PATH only shows the current value.
		   verbose = true;
	   }
       if (verbose) M.println("HomePath = "+path);
       // The existence check is skipped with /NOWARN. A missing path only warns and stays set.
       if (!MA.getState("/NOWARN", false) && !M.io.exists(path)) {
    	   M.warning("Specified HomePath does not exist: "+path);
       }

	   return 9;
   }
}
