/*
 * Declares a frame that receives AWT window and component events and adds sizing, display and
 * MWindow access.
 */
package nxm.sys.inc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;

import nxm.sys.libg.MBox;
import nxm.sys.libg.MWindow;

@LimitedFutureSupport("Being replaced by nxm.sys.libg.MidasFrame. See JDK_Modularity_User_Action_Required.xlxs for more details - since 3.9.2")
public interface MidasFrame extends
        WindowListener,
        ComponentListener {


    /**
     * Takes bounds as an MBox rather than an AWT Rectangle.
     */
    public void setBounds(MBox bounds);

    public void resizePanel();

    public Dimension getSize();

    public void display(int display);

    public MWindow getMWindow();

    public void setMWindow(MWindow window);

    public Component add(Component comp);

}
