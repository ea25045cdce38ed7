package nxm.sys.intr;

import nxm.sys.lib.FileName;
import nxm.sys.lib.Intrinsic;

/**
 * Parse a file name (or path) into appropriate parts.
 *
 * Create a new file name from specified parts. The parts are the same as above
 * but the order of parameters is different.
 */

public class Fname extends Intrinsic
  { public int process()
    { if ( MA.getState("/PARSE") )
      { String label = MA.getCS("LABEL");
        // AREA, NAME and EXT here are names of result labels, not values, and each receives one
        // part of LABEL.
        String area  = MA.getU("AREA");
        String name  = MA.getU("NAME");
        String ext   = MA.getU("EXT");
        FileName fn  = new FileName(label);

        MR.put(area, fn.getPath());
        MR.put(name, fn.getRoot());
        MR.put(ext,  fn.getExt());
      }//if
      else
      { FileName.FNCase fnCase = MA.getSelection("/FNCASE", FileName.getDefaultFNCase() );
        String label  = MA.getU("LABEL");
        String opt    = MA.getS("OPT");
        String area   = MA.getS("AREA");
        String name   = MA.getCS("NAME");
        String ext    = MA.getCS("EXT");

        // Building mode takes its parts in the order opt, area, name, ext, unlike the parse mode
        // outputs.
        FileName fname = FileName.getFileName(opt,area,name,ext,fnCase);

        // With no LABEL the built name is printed instead of stored.
        if ( label.isEmpty() ) M.println("Filename := "+fname);
        else                   MR.put(label, fname.toString());
      }
      return 9;
    }
  }
