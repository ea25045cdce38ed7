/*
 * Looks for FILE and stores its location under the FULLNAME result, or prints it. /URL keeps the
 * URL form; otherwise the path is made canonical. The result is an empty string when the file is
 * not found.
 */
package nxm.sys.intr;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.FileUtil;
import nxm.sys.lib.Intrinsic;

/**
 * Search for a file and return the fully-qualified path name.
 */

public class Find extends Intrinsic
  { public int process()
    { BaseFile  bf = MA.getFile("FILE");
      String fnLabel = MA.getU("FULLNAME",null);
      boolean getUrl = MA.getState("/URL", false);
      String fullName = "";

      if ( bf.find(-1) )
      { fullName = bf.getURL();
        if ( !getUrl ) {
          fullName = FileUtil.getCanonicalPath(fullName);
        }
      }

      if ( fnLabel != null )
      { MR.put(fnLabel,fullName);
        // Storing a result turns printing off by default, but /VERBOSE can turn it back on.
        verbose = false;
      }

      verbose = MA.getState("/VERBOSE", verbose);
      if ( verbose ) M.println(fullName);

      return 9;
    }
  }
