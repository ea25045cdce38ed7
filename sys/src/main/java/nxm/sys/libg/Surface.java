/*
 * Holds a surface plot's draw type and colour table and changes them in response to menu and
 * prompt messages, calling layer.refresh() after each change. configure opens a menu whose choices
 * come back through processMessage as SURFACE.CFG messages, and those can open further COLORMAP
 * menus or COLORS prompts.
 */
package nxm.sys.libg;

import java.awt.Color;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;

public class Surface implements MessageHandler {
	
	public static final String typeList = "Fill,Mesh,Dot,Contour";
	/**
	 * The type codes are powers of two in the same order as the names in typeList.
	 */
	public static final int FILL = 1;
	public static final int MESH = 2;
	public static final int DOTS = 4;
	public static final int CONT = 8;
	
	public int type = FILL;
	public int ncolors, cmap;
	public Color[] colors;
	public Layer layer;
	public MPlot MP;

	public void setType( final int value ) { type=value; refresh(); }
	public void setType( final String value ) {
		setType(Parser.mask(typeList,value,type));
	}

	public void configure() {
		new GMenu(MP,"Surface.cfg",typeList+",ColorMap>,Colors>",type,0x400,this);
	}
	
	/**
	 * Returns 1 when the message name is handled and 0 otherwise. Under SURFACE.CFG, the two
	 * submenu entries open a further menu or prompt, and any other choice passes msg.info to
	 * setType.
	 */
	public int processMessage( final Message msg ) {
		if (msg.name.equals("SURFACE.CFG")) {
   			String text = (String)msg.data;
   			if (text.equals("COLORMAP>")) {
   				new GMenu(MP,"Colormap","GrayScale,Ramp,XRamp,Wheel,Terrain,Multi,T5Layer,MapLine,Grid,Spectrum,XDatalist",cmap,0,this);
   			} else if (text.equals("COLORS>")) {
   				new GPrompt(MP,"Colors","",0,this);
   			} else {
   				setType(msg.info);
   			}
	    
	    } else if (msg.name.equals("COLORMAP")) { setColorMap(msg.info);
	    } else if (msg.name.equals("COLORS")) { setColors((String)msg.data);
	    } else if (msg.name.equals("TYPE")) { setType((String)msg.data);
	    } else { return 0; }
		return 1;
	}
	
	public void setColors( final String value ) {
		// An empty string leaves the colours unchanged; otherwise ncolors is one less than the
		// length of the new table.
		if (value.length() == 0) return;
		colors = MColor.getColorMap(value, -1);
		ncolors = colors.length-1;
		refresh();
	}
	public void setColorMap( final int value ) { setColorMap(value, -1); }
	/**
	 * -1 reuses the current map. Only maps 1 to 11 are accepted, and an unchanged map and count are
	 * skipped to avoid a needless refresh.
	 */
	public void setColorMap( int value, final int ncolors ) {
		if (value == -1) value = cmap;
		if (value < 1 || value > 11) return;
		if (value == cmap && ncolors == this.ncolors) return;
		cmap = value;
		colors = MColor.getColorMap(value, ncolors);
		this.ncolors = colors.length-1;
		refresh();
	}
	
	public void refresh() {
		layer.refresh();
	}
	
}
