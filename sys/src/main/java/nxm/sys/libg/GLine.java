package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;

import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Shell;

/**
 * Create a horizontal GLine with a given color, thickness, line size (percent of the panel width), position (left,
 * right or center) and optional flags.
 */
public class GLine extends GWidget
{
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int CENTER = 3;
	
	/**
	 * Read from the global theme when the class loads, so later theme changes do not alter this
	 * default.
	 */
	public static final Color DEF_COLOR = Theme.global().cfg;
	
	// the color for the GLine
	private Color color = DEF_COLOR;

	public static final int DEF_THICKNESS = 4;

	private int thickness = DEF_THICKNESS;

	private int percent = 100;

	public static final int DEF_LINE_POS = CENTER;

	private int linePos = DEF_LINE_POS;

	/**
	 * No-arg constructor.
	 */
	public GLine()
	{
	}

	public GLine(Object parent, String name, Color color, int thickness, int percent, int linePos, int flags,
			MessageHandler mh)
	{
		super("GLine", parent, name, flags, mh);
		// set the thickness
		if (thickness > 0)
		{
			this.thickness = thickness;
		}

		// Values outside 0..100 keep the default of 100; setPercent does not apply this check.
		if (percent >= 0 && percent <= 100)
		{
			this.percent = percent;
		}

		// A null color keeps the default, like thickness and position; setColor later calls
		// getRGB on this field.
		if (color != null)
		{
			this.color = color;
		}

		if (linePos == LEFT || linePos == RIGHT || linePos == CENTER)
			this.linePos = linePos;

		this.open();
		this.addTo(parent);
	}

	@Override
	public void open()
	{
		super.open();
		setSize();
	}

	private void setSize()
	{
		// The height is the line thickness plus both borders plus 2 pixels of padding above and
		// below.
		panel.setSize(pw, this.thickness + bw + bw + 2 + 2);
	}

	@Override
	public void setup()
	{
		// Status -2 is moved to 1 before sizing.
		if (status == -2)
		{
			status = 1;
		}
		
		setSize();
		bw = is(32) ? 0 : 4;

		// make room for title
		if (is(268435456))
		{
			titleh = th + ta;
			bw = 4;
		}
		else
		{
			titleh = 0;
		}
		
		if (pw>0 && thickness>0) {
		pos.w = pw;
		pos.h = thickness+bw+bw+2+2;
		}
		
		layout();
	}

	@Deprecated
	@Override
	public void paint()
	{
		refresh();
	}

	@ProvisionalUseOnly("Treat this as protected and should only be called by subclass paintComponent methods")
	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		shadowbox(g, 0, 0, pw, ph, -2);

		// Clipped 4 pixels in from the sides and 2 from the top and bottom, so the fill stays
		// inside the shadow box.
		g.setClip(4, 2, pw - 8, panel.getHeight() - 4);

		g.setColor(color);

		int panelWidth = panel.getWidth();
		
		// calculate the width of the line
		int lineWidth = (int) (panelWidth * (percent/100.0));

		// find center for the panel
		int panelCenter = panelWidth / 2;
		
		int x1;
		// determine starting x point
		switch (this.linePos)
		{
			case RIGHT:
				x1 = panelWidth - lineWidth;
				break;
			case CENTER:
				x1 = panelCenter - lineWidth / 2;
				break;
			case LEFT:
			default:
				x1 = 0;
		}

		// fill the rectangle with the given color starting at x1, using lineWidth as the width and the thickness as
		// the height.
		g.fillRect(x1, 0, lineWidth, this.thickness);
	}

	public void setColor(String color)
	{
		this.setColor(MColor.getColor(color));
	}
	
	@Override
	public void setColor(Color color)
	{
		if (color.getRGB() != this.color.getRGB())
		{
			this.color = color;
			panel.repaint();
		}
	}

	public Color getColor()
	{
		return color;
	}

	public String getColorString()
	{
		return MColor.toString(color);
	}

	public void setThickness(int pix)
	{
		if (pix != thickness && pix > 0)
		{
			thickness = pix;
			// must change widget height
			setSize();
			panel.repaint();
		}
	}

	public int getThickness()
	{
		return this.thickness;
	}

	public void setLinePos(String pos)
	{
		pos = pos.toUpperCase();
		int iPos = -1;
		switch(pos) {
			case "LEFT": iPos = LEFT; break;
			case "RIGHT": iPos = RIGHT; break;
			case "CENTER": iPos = CENTER; break;
			default: 
				Shell.warning("Invalid Line Position given: '" + pos + "'. Position must be 'LEFT', 'RIGHT', or 'CENTER'.");	
		}
		// An invalid name leaves iPos at -1, so the position stays unchanged after the warning.
		if (iPos > 0 && iPos != linePos)
		{
			linePos = iPos;
			panel.repaint();
		}
	}

	public String getLinePos()
	{
		switch(this.linePos) {
			case LEFT: return "LEFT";
			case RIGHT: return "RIGHT";
			case CENTER: default: return "CENTER";
		}
	}

	public void setPercent(int val)
	{
		if (percent != val)
		{
			percent = val;
			panel.repaint();
		}
	}

	public int getPercent()
	{
		return percent;
	}

	public static int getLinePosValue(String pos)
	{
		switch (pos.toUpperCase())
		{
			case "LEFT":	return LEFT;
			case "RIGHT":	return RIGHT;
			case "CENTER":
			// Unknown names map to CENTER silently, unlike setLinePos, which warns.
			default:		return CENTER;
		}
	}

	@Override
	protected int processEventMessage(String name, int info, Object data)
	{
		// Only the right button is acted on, and it closes the line unless flag bit 1 is set.
		if (button==3 && !is(1))
		{
			this.close();
			return 1;
		}
		return -1;
	}
}
