package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;
import java.util.List;

import nxm.sys.inc.Drawable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;

/// <summary>This legend gives information about existing <see cref="MPlot"/> layers
/// and allows toggling layers by their name/label (LMB).</summary>
/// <remarks>
/// <para>Custom implementations of Layer can supply sub-entries, i.e. more than
/// one entry per layer, if they implement
/// <see cref="Layer.getLegendSubEntries"/>.</para>
/// 
/// <para>For a <see cref="LayerDrawable"/> with
/// <see cref="LayerDrawable.isListLayers"/> enabled, all contained
/// <see cref="Drawable"/> instances that are also of type <see cref="Layer"/>
/// are included instead of the drawable in the list of entries.</para>
/// </remarks>
public final class GLegend extends GMenu {

    private MPlot mplot;

    private Entry[] entries;

    private int nentries;

    // default size for items
    private int altwidth = 20;

    private int altheight = 12;
    
    public static final String flagsList = GMenu.flagsList+",Symbol,ReOrder";

    public static final int SYMBOL = 1<<28;
    
    public static final int REORDER = 1<<29;
    
    /// <summary>Called by <see cref="MPlot"/> to have the legend connected to
    /// a plot.</summary>
    /// <param name="parent">The parent of the legend.</param>
    /// <param name="name">The label for the legend in the PLOT.</param>
    /// <param name="mplot">The plot to contain the legend.</param>
    /// <param name="flags">Visual flags, as supported by <see cref="GMenu"/>.</param>
    /// <param name="mh">Optional message handler.</param>
    GLegend(Object parent,String name,MPlot mplot,int flags, MessageHandler mh) 
    { 
        // Extra flag bits 2 and 0x400 are always forced on top of the caller's flags.
        super("GLegend",parent,name,flags | 2 | 0x400,mh);
        open(name,mplot);
        addTo(parent);
    }

    /// <inheritdoc />
    @Override
    public void setCorner(String corner) 
    {
        // Without a plot there is nothing to align to, so the call is ignored.
        if(StringUtil.isNull(corner) || mplot==null) return;
        setCorner(mplot,corner);
    }

    /// <summary>Open an instance of this class for a given plot.</summary>
    /// <param name="name">The legend name (label) for the GLegend.</param>
    /// <param name="mplot">The mplot.</param>
    public void open(String name,MPlot mplot) 
    { 
        this.mplot = mplot;
        
        updateEntries();
        
        setAltSize(altwidth,altheight);
        super.open(name);
        setItems(entries, nentries);
        resize(1);
    }

    protected void setCorner(MPlot plot,String corner) 
    {
        MBox newPos = new MBox(plot.panel.getLocation().x, plot.panel.getLocation().y,pos.w,pos.h);
        // Without a window the plot's panel origin is not used, and the legend is placed relative
        // to 0,0.
        if(plot.MW ==null) 
        { 
            newPos.x=0;
            newPos.y=0;
        }

        corner = corner.trim().toUpperCase();
        switch (corner) 
        {
            // Top-left keeps the plot origin unchanged.
            case "TL", "TOPLEFT" -> {
            }
            case "TR", "TOPRIGHT" -> newPos.x=newPos.x+plot.pos.w-pos.w;
            case "BL", "BOTTOMLEFT" -> newPos.y=newPos.y+plot.pos.h-pos.h;
            case "BR", "BOTTOMRIGHT" -> {
                newPos.x=newPos.x+plot.pos.w-pos.w;
                newPos.y=newPos.y+plot.pos.h-pos.h;
            }
            default -> Shell.warning("GWidget: Unknown corner (" + corner + ")");
        }
        setBounds(newPos);
    }
    
    private void updateEntries()
    {
        // The array is sized for one entry per layer, but sub-entries and list layers can need
        // more; addLayerToList grows it on demand.
        int nlayers = mplot.layers.getSize();

        if(entries==null || entries.length<nlayers) 
            entries = new Entry[nlayers];

        nentries = 0;
        for (int i = 0; i < nlayers; i++) 
        {
            Layer lay = (Layer)mplot.layers.get(i);
            // Such a layer is replaced by its Layer drawables; any drawable that is not a Layer is
            // skipped.
            if (lay instanceof LayerDrawable && ((LayerDrawable)lay).isListLayers())
            {
                LayerDrawable layerDrawables = (LayerDrawable)lay;
                List<Drawable> drawables = layerDrawables.getDrawablesInstance();
                for (Drawable drawable : drawables)
                        if (drawable instanceof Layer)
                            addLayerToList((Layer)drawable);
            }
            else
                addLayerToList(lay);
        }
        
        //nullify remaining entries
        for (int i = nentries; i < entries.length; i++)
            entries[i] = null;
    }
    
    private void addLayerToList(Layer lay)
    {
        Entry ent = lay.getLegendEntry();
        Entry[] sent = lay.getLegendSubEntries();
        int num = sent == null ? 1 : sent.length + 1;
        // Grows with 8 spare slots to limit reallocation when many layers add sub-entries.
        if (nentries+num > entries.length)
        {
            Entry[] temp = new Entry[nentries+num+8];
            System.arraycopy(entries, 0, temp, 0, nentries);
            entries = temp;
        }
        // The layer's own entry is stored first, followed directly by its sub-entries.
        entries[nentries++] = ent;
        if (sent != null)
        {
            System.arraycopy(sent, 0, entries, nentries, sent.length);
            nentries += sent.length;
        }
    }

    /// <inheritdoc />
    @Override
    public void select(int i,int button) 
    {
        if(button==3) 
        {
            close();
        } else 
        {
            // Menu item indices are 1-based, while entries is 0-based.
            entries[i-1].toggle();
            refresh();
        }
    }

    /// <inheritdoc />
    @Override
    public void selectAlt(int i,int button) 
    {
        if(button==3) 
        {
            close();
        } else 
        {
            entries[i-1].configure();
            refresh();
        }
    }

    /// <inheritdoc />
    @Override
    boolean isToggled(int i) 
    {
        return entries[i-1].isEnabled();
    }
    
    @Override
    int getIndent(int i)
    {
        return entries[i-1].getIndent();
    }

    /// <inheritdoc />
    @Override
    @Deprecated
    protected void refreshItemAlt(int i,MBox pos) 
    { 
        refreshItemAlt(g, i, pos);
    }

     @Override
    protected void refreshItemAlt(Graphics g,int i,MBox pos) 
    {
        Entry ent = entries[i-1];
        Color[] colors = ent.getCMap();
        Line line = ent.getLine().copy();
        int x1 = pos.x, x2 = pos.x+pos.w, x = (x1+x2)/2, y1 = pos.y, y = pos.y+pos.h/2;
        // A color map is used only when it has at least 3 elements. Element 0 is skipped and one
        // line is drawn for each remaining color.
        if(colors!=null && colors.length-1>1) 
        {
            int ncolors = colors.length-1;
            double scale = 2; // number of pixels per color
            // Small maps are drawn 2 pixels apart and centered vertically. Maps too large for that
            // are spread over the full height, e.g. h=12 with 8 colors gives a spacing of 12/7 ≈
            // 1.7 pixels.
            if(ncolors<pos.h/2) 
                y1 += (pos.h-2*(ncolors-1))/2;
            else scale = (double)pos.h/(ncolors-1);
            
            for(int c=0;c<ncolors;c++)
                drawLegendLine(x,y1+(int)(c*scale),x1,x2,line,colors[c+1],g);
        } else 
        {
            drawLegendLine(x,y,x1,x2,line,ent.getColor(),g);
        }
        g.setColor(theme.cwfg);
    }

    protected void drawLegendLine(int x,int y,int x1,int x2,Line lin,Color c, 
            Graphics g) {
        g.setColor(c);
        Symbol sym = lin.getSymbol();
        int type = lin.getTypeInt();
        // Bit 1 of the line type draws the line and bit 0x20 draws the symbol at the center, so
        // either one can appear alone.
        if((type & Line.SOLID)!=0)
        g.drawLine(x1,y,x2,y);
        if((type & Line.SYMBOL)!=0 && sym!=null)
        sym.draw(x,y,g,3);
    }
    
    /// <inheritdoc />
    @Override
    public String getLegend() 
    { 
        return "(LM=Toggle,MM=Configure,RM=Exit)";
    }

    /// <summary>Update legend information.</summary>
    void update() 
    {
        updateEntries();
        setItems(entries, nentries);
        refresh();
    }
    /// <summary>
    /// Stores data for an entry in the legend.
    /// </summary>
    public static class Entry
    {
        private final Layer layer;
        
        /// <summary>
        /// Constructor.
        /// </summary>
        /// <param name="layer">The layer for this entry.</param>
        public Entry(Layer layer)
        {
            this.layer = layer;
        }
        
        /// <summary>
        /// The <see cref="Layer"/> associated with this Entry
        /// </summary>
        public final Layer getLayer()
        {
            return this.layer;
        }
        /// <summary>
        /// The name associated with this Entry
        /// </summary>
        /// <remarks>
        /// Defaults to <see cref="Layer.getName"/>
        /// </remarks>
        public String getName()
        {
            return this.layer.getName();
        }
        
        /// <summary>
        /// The indentation of this Entry
        /// </summary>
        /// <remarks>
        /// Defaults to 0
        /// </remarks>
        public int getIndent()
        {
            return 0;
        }

        /// <summary>
        /// The line for the legend item
        /// </summary>
        /// <remarks>
        /// Defaults to <see cref="Layer.getLine"/>
        /// </remarks>
        public Line getLine()
        {
            return this.layer.getLine();
        }
        /// <summary>
        /// The one color to draw for the legend item
        /// </summary>
        /// <remarks>
        /// Defaults to the color of the layer's line
        /// </remarks>
        public Color getColor()
        {
            return this.layer.getLine().getColor();
        }
        
        /// <summary>
        /// The color map for this legend item
        /// </summary>
        /// <remarks>
        /// Defaults to <see cref="Layer.colors"/>
        /// </remarks>
        public Color[] getCMap()
        {
            return this.layer.colors;
        }
        
        /// <summary>
        /// True if this legend item is enabled, false otherwise
        /// </summary>
        /// <remarks>
        /// Defaults to the layer's enable flag
        /// </remarks>
        public boolean isEnabled()
        {
            return ((this.layer.enable & 1) != 0);
        }
        /// <summary>
        /// The string representation of this legend item, via <see cref="getName"/>
        /// </summary>
        @Override
        public String toString()
        {
            return this.getName();
        }
        
        /// <summary>
        /// Used to toggle this legend item
        /// </summary>
        /// <remarks>
        /// Defaults to <see cref="Layer.toggle"/>
        /// </remarks>
        public void toggle()
        {
            this.layer.toggle();
        }
        
        /// <summary>
        /// Used to configure this legend item
        /// </summary>
        /// <remarks>
        /// Defaults to <see cref="Layer.configure"/>
        /// </remarks>
        public void configure()
        {
            this.layer.configure();
        }
    }
    
    /// <summary>
    /// Implementation of <see cref="Entry"/> with additional information
    /// </summary>
    /// <remarks>
    /// Used in case a <see cref="Layer"/> creates additional legend information.
    /// </remarks>
    public static class SubEntry extends Entry
    {
        private final String name;
        private final int indent;
        private final Line line;
        private final Color color;
        private final Color[] cmap;
        private final boolean enabled;
        
        public SubEntry(Layer layer, String name, int indent, Line line, Color color, Color[] cmap, boolean enabled)
        {
            super(layer);
            this.name = name;
            this.indent = indent;
            this.line = line;
            this.color = color;
            this.cmap = cmap;
            this.enabled = enabled;
        }
        
        @Override
        public String getName()
        {
            return this.name;
        }
        
        @Override
        public int getIndent()
        {
            return this.indent;
        }

        @Override
        public Line getLine()
        {
            // A null line or color falls back to the layer's value, but a null cmap is returned as
            // is, which means a single color is drawn.
            return this.line != null ? this.line : super.getLine();
        }
        
        @Override
        public Color getColor()
        {
            return this.color != null ? this.color : super.getColor();
        }
        
        @Override
        public Color[] getCMap()
        {
            return this.cmap;
        }
        
        @Override
        public boolean isEnabled()
        {
            return this.enabled && super.isEnabled();
        }
    }
}
