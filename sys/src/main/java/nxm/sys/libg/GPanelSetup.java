/*
 * A setup window for a panel primitive, holding the primitive it configures.
 */
package nxm.sys.libg;

import java.awt.Graphics;

import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.prim.panel;

/**
 * Setup/configuration window for <see cref="panel"/> primitives.
 */
public class GPanelSetup extends MWindow
{
    /**
     * The <see cref="panel"/> to configure.
     */
    public final panel panelPrim;
    
    public GPanelSetup(String titlebar, panel panelPrim)
    {
        super(titlebar, panelPrim);
        this.panelPrim = panelPrim;
    }
    
    @ProvisionalUseOnly("Treat this as protected and should only be called by subclass paintComponent methods")
    @Override
    public void paintComponent(Graphics g)
    {
        // The window paints first, so anything the primitive draws with this window's graphics
        // lands on top.
        super.paintComponent(g);
        this.panelPrim.paintComponent(this, g);
    }
}
