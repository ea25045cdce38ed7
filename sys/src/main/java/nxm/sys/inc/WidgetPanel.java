package nxm.sys.inc;

import nxm.sys.libg.GWidget;

/**
 * A panel that holds and lays out GWidgets.
 */
@LimitedFutureSupport("Being replaced by libg.WidgetPanel. See JDK_Modularity_User_Action_Required.xlxs for more details - since 3.9.2") 
public interface WidgetPanel {
  /**
   * <code>addWidget</code> takes a <code>nxm.sys.libg.GWidget</code> and places it 
   * in the WidgetPanel.
   * @param widget nxm.sys.libg.GWidget to be placed
   * @return an object describing the placement
   */
  public Object addWidget(GWidget widget);

  /**
   * <code>layoutWidget</code> positions the widget.
   * @param widget nxm.sys.libg.GWidget to be positioned
   */
  public void layoutWidget(GWidget widget);
}
