/*
 * Wraps an MJText list component in a widget and reports clicks on its lines as widget messages.
 * The constructors size the widget in character units, build the MJText and fill it from a parsed
 * string or a string array, then attach the widget to its parent. MJText calls back into
 * actionPerformed, which turns a SELECT into a message carrying the line index and its text.
 */
package nxm.sys.libg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Parser;

public class GList extends GWidget implements ActionListener 
{
    /// <summary>Flags used by GList.</summary>
    public static final String flagsList = GWidget.flagsList+",Multiple,Fifo,Tree,Columns,NoSelect,NoHilite,BackLite,Input,Text,Wrap,Color,Banner,AddPlus,Logger";
    
    /// <summary>Allow multiple selections.</summary>
    public static final int MULT = 1 << (8); // 256

    /// <summary>Creates a FIFO list.</summary>
    public static final int FIFO = 1 << (9); // 512

    /// <summary>Creates a TREE structured list.</summary>
    public static final int TREE = 1 << (10); // 1024

    /// <summary>Creates a list with multiple Columns.</summary>
    public static final int COLS = 1 << (11); // 2048

    /// <summary>Data in the list can NOT be selected.</summary>
    public static final int NOSEL = 1 << (12); // 4096

    /// <summary>No highlighting.</summary>
    public static final int NOHIL = 1 << (13); // 8192

    public static final int MOMENT = 1 << (14); // 16384

    /// <summary>Used as an input value.</summary>
    public static final int INPUT = 1 << (15); // 32768

    /// <summary>Color cell content.</summary>
    public static final int COLOR = 1<< (16); // 65536
    
    /// <summary>Display items as a banner.</summary>
    public static final int BANNER = 1 << (17);
    
    /// <summary>The text component for this list.</summary>
    public MJText list;
    
    int selected = -1;

    public GList(Object parent,String name,String items,int aw,int ah,int flags,MessageHandler mh) 
    {
        // The base widget must be built before open, because open reads the character metrics tw,
        // th and ta.
        super("GList",parent,name,flags,mh);
        open(name,aw,ah,items);
        addTo(parent);
    }

    public GList(Object parent,String name,String[] items,int aw,int ah,int flags,MessageHandler mh) 
    {
        super("GList",parent,name,flags,mh);
        // Passing null text skips parsing; the array is added afterwards because addItems needs
        // the list that open has just created.
        open(name,aw,ah,null);
        addItems(items);
        addTo(parent);
    }

    public void open(String name,int aw,int ah,String text) 
    {
        open();
        // Width and height are given in characters and turned into pixels; for example aw=20 with
        // tw=8 gives 160 pixels.
        super.open(name,aw*tw,ah*th+ta);
        setupList(aw,ah,text);
    }

    public void setupList(int aw,int ah,String text) 
    {
        // Shifting flags right by 8 moves the list flags into the low bits, so MULT becomes 1 and
        // FIFO becomes 2 for MJText.
        list = new MJText(256,aw,ah,12,theme,flags >> 8);
        list.setMWindow(this);
        
        if(text!=null) {
        // Each token from the parser becomes one line of the list.
        Parser p = new Parser(text);
        while(p.more())
            list.add(p.next());
        }
        
        list.addActionListener(this);
        
        panel.add(list);
    }
     
    @Override
    public void resize(int mode) 
    {
        super.resize(mode);
    }

    @Override
    public void setBounds(int x, int y, int w, int h) 
    {
        super.setBounds(x,y,w,h);
        // The list fills the inner area: pos.w=200 with bw=4 gives pw=192, and the title height is
        // taken out of ph.
        pw = pos.w-bw-bw;
        ph = pos.h-titleh;
        // The list is null until setupList runs, so bounds set before then only move the widget
        // itself.
        if(list!=null) list.setBounds(bw,bw+titleh,pw,ph);
    }
    
    @Override
    public void setValue(String value) { list.add(value); };
    @Override
    public Object getValue() { return list.getSelectedItem(); }
    public String[] getValues() { return list.getSelectedItems(); }

    @Override
    public void setTheme(Theme theme) 
    {
        super.setTheme(theme);
        list.setTheme(theme);
    }

    public void addItem(String item) 
    {
        list.add(item);
    }

    public void addItems(String[] items) 
    {
        for(int i =0;i<items.length;i++) 
            list.add(items[i]);
    }
    
    public void removeItems() 
    {
        list.removeAll();
    }

    @Override
    public boolean isStretchable() { return true; }
    
    // called by MJText
    @Override
    public void actionPerformed(ActionEvent e) { 
       String action = e.getActionCommand();
       // MJText passes the chosen line index in the event modifiers, so a negative value means no
       // line and sends nothing.
       int item = e.getModifiers();
       if(action.equals("SELECT") && item>=0 && !is(16)) 
       { 
           String text = list.getLine(item);
           sendWidgetMessage(label,item,text);
       }
     }
    
}
