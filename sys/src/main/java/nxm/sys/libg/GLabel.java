package nxm.sys.libg;

import java.awt.Graphics;

import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;

/// <summary>GLabel provides an interactive title label.</summary>
/// <remarks>
/// Besides showing a title, GLabel responds to user interactions: clicking
/// with the left mouse-button toggles its open/closed state, the middle button
/// configures it and the right button offers a menu of the active states.
/// </remarks>
public class GLabel extends GWidget 
{
    private int pw;

    /**
     * Positive values count as open when painting; zero and below draw the title dimmed.
     */
    private int active; // 0 == closed

    /**
     * Order matters: index i (1-based) maps to state i+activeOffset, so Collapsed is -3 and Toggle
     * is 4.
     */
    public static final String activeList = "Collapsed,AlwaysClosed,Hidden,Closed,Open,AlwaysOpen,Collapsable,Toggle";

    /**
     * Chosen so that Closed maps to 0 and Open to 1; Parser indices are recovered as
     * active-activeOffset.
     */
    private static final int activeOffset = -4;

    public static final int aCOLLAPSED = activeOffset+1;

    public static final int aALWAYSCLOSED = activeOffset+2;

    public static final int aHIDDEN = activeOffset+3;

    public static final int aCLOSED = activeOffset+4;

    public static final int aOPEN = activeOffset+5;

    public static final int aALWAYSOPEN = activeOffset+6;

    public static final int aCOLLAPSABLE = activeOffset+7;

    public static final int aTOGGLE = activeOffset+8;
    
    public GWidget lastWidget = null;

    /// <summary>Create a new GLabel.</summary>
    /// <param name="parent">The parent of the GLabel.</param>
    /// <param name="name">The string name of the GLabel.</param>
    /// <param name="active">The active state
    /// (one of <see cref="aCOLLAPSED"/>, <see cref="aALWAYSCLOSED"/>,
    /// <see cref="aHIDDEN"/>, <see cref="aCLOSED"/>, <see cref="aOPEN"/>,
    /// <see cref="aALWAYSOPEN"/>, <see cref="aCOLLAPSABLE"/> or
    /// <see cref="aTOGGLE"/>)</param>
    /// <param name="flags">Visual flags (see <see cref="GWidget.flagsList"/>
    /// for details).</param>
    /// <param name="mh">The optional message handler.</param>
    public GLabel(Object parent,String name,int active,int flags, MessageHandler mh) 
    {
        super("GLabel",parent,name,flags, mh);
        // Sets the state before addTo so the parent lays out a widget with its final size.
        open(name,active);
        addTo(parent);
    }

    public GLabel(Object parent,String name,String active,int flags, MessageHandler mh) 
    {
        super("GLabel",parent,name,flags, mh);
        open(name,getActiveID(active));
        addTo(parent);
    }

    
    public void open(String name,int active) 
    {
        super.open();
        this.active = active;
        pw = stringWidth(title);
        setup();
    }
    
    /// <inheritdoc />
    @Override
    public void setup() 
    {
        // Flag 32 drops the border; otherwise 4 pixels sit on each side of the title.
        bw = is(32) ? 0 : 4; 
        pos.w = bw+pw+bw; 
        if(fixWidth > pos.w)
            pos.w = fixWidth;
        // One text line tall plus borders, less any compression the parent requests.
        pos.h = bw + th+ta+bw-compression; // border + 1*widget line height + border

        layout();
    }

    /// <inheritdoc />
    @Deprecated
    @Override
    public void paint() 
    {
        refresh();
    }    
    
    /// <inheritdoc />
    @ProvisionalUseOnly("Treat this as protected and should only be called by subclass paintComponent methods")
    @Override
    public void paintComponent(Graphics g) 
    {
        super.paintComponent(g);
        
        if (g==null) return;

        // With flag 32 the shadow box uses a different bevel setting, matching the borderless
        // layout.
        int bf = is(32) ? -5 : 0;
        
        boolean open = (active>0);
        shadowbox(g,0,0,pos.w,pos.h,bf);
        
        // center text
        int tx = (pos.w)/2-pw/2; 
        int ty = pos.h/2+ta/2;
        setColor(g,open ? theme.cwfh : theme.cwfh.darker());
        g.drawString(title,tx,ty);
        // The arrow is drawn only when the label is at least ten arrow widths wider than the
        // title, so it never overlaps the text.
        int aw = tw*2/3;

        setColor(g,theme.cfg);
        if(!isFixed() && isEnabled()) {
            int yo = open ? aw : -aw;
            if(pos.w>pw+5*2*aw)
                shadowarrow(g,pos.w-3*aw,pos.h/2+yo,aw,open ? 'u' : 'd');
        }
    }

    /// <summary>Get the legend string for the label.</summary>
    @Override
    public String getLegend()
    { 
        return isFixed() ? "(LM=Fixed)" : "(LM=Open/Close)";
    }

    /// <summary>Return true if the GLabel is a FIXED (ALWAYSOPEN | ALWAYSCLOSED) label.</summary>
     public boolean isFixed() {return active==2 || active==-2;}

    /// <summary>Set the title string in the GLabel.</summary>
    /// <param name="title">The title string.</param>
    @Override
    public void setTitle(String title) 
    {
        // The width is measured before the superclass call, which may repaint or lay out using pw.
        pw = stringWidth(title);
        super.setTitle(title);
    }

    /// <summary>Process an interactive event.</summary>
    /// <param name="name">The event identifier (i.e., "BUTTON" or "POINTER").</param>
    /// <param name="info">The event information (the button number for "BUTTON").</param>
    /// <param name="data">Optional event data (not used currently).</param>
    /// <returns>1 to indicate the button event was processed here, -1 otherwise.</returns>
     @Override
    public int processEventMessage(String name,int info,Object data) 
    {
        if(name.equals("POINTER")) formatReadOut(info);
        if(name.equals("BUTTON")) 
        {
            if(info==1) 
                setActive(toggledActive(), 1);
            else if(info==2)
                configure();
            else if(info==3) 
                new GMenu(parent,"GLabel.active",activeList,active-activeOffset,0,this);
            formatReadOut(info);
            return 1;
        }
        return -1;
    }
     @Override
     public int processMessage(Message msg)
     {
         if (msg.name.equals("GLABEL.CFG"))
         {
             flags = msg.info;
             setup();
             refresh();
         }
         else if (msg.name.equals("GLABEL.ACTIVE"))
         {
             // The message carries a 1-based list index, which is converted back to a state value
             // here.
             setActive(msg.info + activeOffset);
         }
         // Every message is reported as handled, including ones with other names.
         return 1;
     }
     @Override
     public Object getValue()
     {
         return Parser.get(activeList, active-activeOffset);
     }

     @Override
     public void setValue(String value)
     {
         setActive(getActiveID(value), 0);
     }

     @Override
     public void setAction(String value)
     {
         this.setActionType();
         setActive(getActiveID(value), 1);
     }

     public void setActive(int value)
     {
         setActive(value,1);
     }
    public void setActive(int value,int flag) 
    {
        if(value!=active) 
        {
            // Toggle is a request, not a stored state; it resolves against the current state. When
            // the resolved state equals the current one, active is reassigned but nothing else
            // changes.
            if(value==aTOGGLE)
                value = toggledActive();
            active = value;
            refresh();
            // A flag of 0 updates silently, as setValue does, so programmatic changes do not echo
            // back as widget messages.
            if(flag >0) 
                sendWidgetMessage(label, active, getValue());
            layout();
        }
    }
    
    /**
     * Open and Closed swap, Collapsed opens and Collapsable collapses; every other state maps to
     * itself.
     */
    private int toggledActive()
    {
        int tactive = active;
        if (active == aOPEN)
            tactive = aCLOSED;
        else if (active == aCLOSED)
            tactive = aOPEN;
        else if (active == aCOLLAPSED)
            tactive = aOPEN;
        else if (active == aCOLLAPSABLE)
            tactive = aCOLLAPSED;
        return tactive;
    }

    public int getActive() {return active;}

    /// <inheritdoc />
    @Override
    public Object setKey(String key,Object value) 
    {
        if(key.equals("VALUE"))         setValue(Convert.o2s(value));
        else if(key.equals("ACTIVE"))   setActive(Convert.o2l(value));
        else                            value = super.setKey(key,value);
        return value;
    }

    /// <inheritdoc />
    @Override
    public Object getKey(String key) 
    {
        Object value;
        if(key.equals("VALUE")) value = getValue();
        else if(key.equals("ACTIVE"))   value = Convert.l2o(active);
        else                            value = super.getKey(key);
        return value;
    }

    /// <inheritdoc />
    @Override
    public String toString() 
    {
        return toList((String)getValue(),activeList);
    }

    private int getActiveID(String value)
    {
        // The current state is passed as the fallback for the lookup. Results at or below
        // activeOffset mean no match, and those fall back to Open with a warning.
        int id = Parser.find(activeList, value, active, activeOffset);
        if (id <= activeOffset)
        {
            Shell.warning("GCONTROL LABEL: Unknown active state '" + value + "' using default.");
            id = aOPEN;
        }
        return id;
    }

}
