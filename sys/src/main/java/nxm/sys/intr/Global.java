package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Table;

/**
 * Make specified data variables global or push down to parent menu
 *
 */
public class Global extends Intrinsic
{
  public int process () {
    int i, ic;
    String label;
    Table rt;
    
    // Names go in the root table, or one level up with /PARENT.
    rt = MR.getRoot();
    if( MA.getState("/PARENT")) rt = MR.getPrevious();

    for(i=1;i<=MA.nargs;i++) {
        label = MA.getU(i);
        ic = label.indexOf(':'); // remove type cast if present. TODO: pass type cast to
                               // put with flag
        if( ic >= 0)
        {   M.warning("Ignored typing of global variable "+label);
            // A type prefix such as "L:NAME" is dropped, leaving only "NAME".
            label = label.substring(ic+1);
          }
        MR.put(label,rt);
      }
      
    if( MA.getState("/READALL") ) {
        // /READALL sets flag 1 on the results table.
        MR.setFlags( 1);
    }
    return 9;
  }
}
