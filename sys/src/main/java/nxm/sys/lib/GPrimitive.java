/*
 * Base for graphics commands that draw into an MWindow held in MW. The window is the command's
 * next chain link and its panel serves as the graphics container; checkout closes and drops the
 * window after the base checkout.
 */
package nxm.sys.lib;

import java.awt.Container;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.LimitedFutureSupport;
import nxm.sys.libg.MWindow;
import nxm.sys.libg.Theme;

/**
 * The base class for graphics commands that display in an MWindow.
 */

@LimitedFutureSupport(
  "Being replaced by nxm.sys.libg.GPrimitive - see JDK_Modularity_Action_Required.pdf for " +
  "details - since 3.9.2")
public class GPrimitive extends Command implements Chainable,Constants
{
@InternalUseOnly("since 3.5.3, use getMWindow() or setMWindow")
public MWindow MW;

  static {
    Theme.initialize();
  }

public Object getNextLink() { return MW; }
public Object getPrevLink() { return null ; }
public boolean isPipable()  { return true ;}

public void checkout()
{ super.checkout() ;
  // Clearing MW afterwards makes getGraphicsContainer and getNextLink return null.
  if ( MW != null ) MW.close();
  MW = null ;
}
public Container getGraphicsContainer()
{ return MW == null ? null : MW.panel;
}

public MWindow getMWindow(){ return MW ;}

protected void setMWindow( MWindow mw){ MW = mw ;}

}
