/*
 * Holds one widget panel reference on a window subclass: setWidgetPanel stores it and
 * getWidgetPanel returns it unchanged, while both constructors leave all other setup to the window
 * superclass.
 */
package nxm.sys.libg;

import nxm.sys.inc.LimitedFutureSupport;
import nxm.sys.inc.MessageHandler;

/**
 * Widget Mod Swap
 * @category infrastructure
 * @nxm.classterm WidgetPanel
 */
class GWidgetModSwap extends MWindow {

	/**
	 * Public, so callers may assign it directly without the setter; it stays null until set.
	 */
	@LimitedFutureSupport("Type is going to change from nxm.sys.inc.WidgetPanel to nxm.sys.libg.WidgetPanel")
	public nxm.sys.inc.WidgetPanel wp;

	public GWidgetModSwap() {}

	public GWidgetModSwap(String name, MessageHandler mh, Object parent) {
		super(name, mh, parent);
	}

	public void setWidgetPanel(nxm.sys.inc.WidgetPanel wp) {this.wp = wp;}
	@LimitedFutureSupport("Use getGWidgetPanel() - since 3.9.2 for JDK modularity")
	public nxm.sys.inc.WidgetPanel getWidgetPanel() {return wp;}

}
