package nxm.sys.libg;

import java.awt.Graphics;

import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.ProvisionalUseOnly;

/// <summary>GPanel is a widget that holds an <see cref="MWindow"/>.</summary>
public class GPanel extends GWidget 
{
    private MWindow window;

    /**
     * A value of -1 means no size is saved, that is, the window is not popped out.
     */
    private int saveHeight = -1;

    private int saveWidth = -1;

    /// <summary>Create a new GPanel.</summary>
    /// <param name="parent">The parent of the GPanel.</param>
    /// <param name="name">The string name of the GPanel.</param>
    /// <param name="pw">The width of the panel (in pixels).</param>
    /// <param name="ph">The height of the panel (in pixels).</param>
    /// <param name="flags">Visual flags.</param>
    /// <param name="mh">The optional message handler.</param>
    public GPanel(Object parent,String name,int pw,int ph,int flags, MessageHandler mh) 
    {
        super("GPanel",parent,name,flags, mh);
        open(name,pw,ph);
        addTo(parent);
    }

    /// <inheritdoc />
    @Override
    public void setup() 
    {
        super.setup();
        setWindowSize(false);
        
        layout();
    }

    /// <inheritdoc />
    @Override
    public void resize(int mode) 
    {
        super.resize(mode);
        setWindowSize(false);
    }

    /// <summary>Add and pin a window to the GPANEL.</summary>
    /// <param name="mw">The window for the content.</param>
    /// <remarks>All instances of MWindow or any subclass may be used.</remarks>
    public void addWindow(MWindow mw) 
    {
        panel.add(mw.panel);
        window = mw;
        // Forced so that a newly added window is sized even if it is already popped out.
        setWindowSize(true);
        mw.resize(1);
    }

    private void setWindowSize(boolean force) 
    {
        // A popped-out window keeps its own bounds unless the sizing is forced.
        if(window!=null && (!window.isPopped() || force)) {
        if(is(32)) // inset 4 pixels on each side
            window.setBounds(bw+4, bw+titleh, pw-4-4, ph);
        else window.setBounds(bw, bw+titleh, pw, ph);
        }
    }

    protected void updateSize(boolean pop) 
    {
        // The size is saved only on the first pop, so a repeated pop does not overwrite it with
        // the 1x1 size.
        if(pop && saveWidth==-1 && saveHeight==-1) 
        {
            saveHeight = pos.h; saveWidth = pos.w; 
            // The panel shrinks to 1x1 instead of 0 while its window is out.
            setSize(1,1);
        } else if(!pop) 
        {
            setSize(saveWidth,saveHeight);
            saveWidth = -1; saveHeight = -1;
        }
        layout();
    }

    @Deprecated
    @Override
    public void paint() {
        refresh();
    }
    
    @ProvisionalUseOnly("Treat this as protected and should only be called by subclass paintComponent methods")
    @Override
    public void paintComponent(Graphics g) 
    {
        super.paintComponent(g);

        if(is(32)) 
            shadowbox(g,0,0,pw,ph,-2);
    }

    /// <summary>Return useful object information.</summary>
    @Override
    public String toString() {return "GPanel=[window="+window+"]";}

}
