/*
 * Shows read-only text in an MJTextArea placed on the widget panel, sized in characters and
 * converted to pixels by the GWidget metrics. On Linux the area sits inside a JScrollPane that
 * scrolls only vertically. In headless mode no text area is created. Resizes and bounds changes
 * keep the area, and the scroll pane if there is one, inside the border and below the title.
 * Painting draws the frame and the title over the panel.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Shell;

public class GText extends GWidget
{
	private MJTextArea mjtext;
	private JScrollPane scrollPane; 
	/**
	 * Static, so it applies to every instance; when true, setBounds(x,y,w,h) re-fits the text once
	 * the vertical scrollbar shows.
	 */
	private static boolean fixTimingIssueWithTextWidth = true;

   /**
    * @param parent GWidget which will contain this GText.
    * @param text Initial text to display.
    * @param aw Requested width of GText.
    * @param ah Requested height of GText.
    * @param mh GW.handleMessage or subclass
    */
	public GText(Object parent, String name, String text, 
                int aw, int ah, int flags, MessageHandler mh)
	{
		super("GText", parent, name, flags, mh);
		// Opened before being added, so the panel already holds its sized text area when it is
		// attached.
		open(name, aw, ah, text);
		addTo(parent);
	}

	public void open(String name, int aw, int ah, String text)
	{ 
		open();
		// Columns times tw gives the width, and rows times th plus ta gives the height; with tw=7,
		// th=14 and ta=11, 40 by 20 gives 280 by 291 pixels.
		super.open(name, aw * tw, ah * th + ta);
		setupTextArea(text, ah, aw);
	}

	public void setupTextArea(String text, int ah, int aw)
	{
		if (headless)
			return;

		// MJTextArea takes rows (ah) before columns (aw).
		mjtext = new MJTextArea(text, ah, aw);
		mjtext.setEditable(false);
		mjtext.setBackground(theme.cwbg);
		mjtext.setForeground(theme.cwfg);
		if (Shell.osname.equals("Linux"))
		{
			scrollPane = new JScrollPane(mjtext);
	        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
	        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			panel.add(scrollPane);
		}
		else
		{
			panel.add(mjtext);
		}
		setBounds();
	}

	/**
	 * This is primarily for the benefit of subclasses which will 
	 * override this method. They should call super.paintComponent,
	 * then whatever they want to paint. 
	 */
	@ProvisionalUseOnly("Treat this as protected and should only be called by subclass paintComponent methods")
	@Override
	public void paintComponent(Graphics g)
	{
		MJTextArea mj = getMJTextArea();
		// Widget attributes are copied to the text area on every paint, before the superclass
		// draws.
		mj.setAttributesGW(this);
		super.paintComponent(g);
		paintTitle(g);
	}

	public void paintTitle(Graphics g)
	{			
		// With no border width, neither the frame nor the title is drawn.
		if (g == null || bw == 0)
			return;

		int bf = 0;
		// Flag 32 selects box style -6 instead of 0 for the outer frame.
		if (is(32))
			bf = -6;

		shadowbox(g, 0, 0, pos.w, pos.h, bf);

		if (titleh > 0)
		{
			// The title bar spans the top border plus the title height, and the title is centred
			// horizontally within it.
			int lh = bw + titleh;
			shadowbox(g, 0, 0, pos.w, lh, -5);
			g.setColor(isEnabled() ? theme.cwfh : disabledColor);
			g.drawString(title, pos.w / 2 - titlew / 2, titleh / 2 + ta / 2);
		}
		g.setColor(isEnabled() ? theme.cfg : disabledColor);

		panel.revalidate();
	}
	
	@Override
	public void setWidgetTheme(Object themeObj)
	{
		super.setWidgetTheme(themeObj);
		if (headless)
			return;

		mjtext.setForeground(theme.getWidgetForeground());
		mjtext.setBackground(theme.getWidgetBackground());
	}

	public void resize(int mode)
	{
		super.resize(mode);
		setBounds();
	}

	private void setBounds()
	{
		// Inner rectangle inside the border and below the title, using the pw by ph size kept by
		// GWidget.
		mjtext.setBounds(bw, bw + titleh, pw, ph);
		if (scrollPane != null)
			scrollPane.setBounds(bw, bw + titleh, pw, ph);
	}

	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
		if (fixTimingIssueWithTextWidth && scrollPane != null) {
			// Following is timing issue to get visibility of vertical scrollbar
			if (scrollPane.getVerticalScrollBar().isVisible()) {
				// The inner size is recomputed from the new outer size: w=300 and bw=2 give
				// pw=296; h=200 with titleh=16 gives ph=180.
				pw = w-bw-bw;	// Get next size after adjusting for scrollbar
				ph = h-bw-bw-titleh;
				mjtext.setBounds(bw, bw + titleh, pw, ph);
				scrollPane.setBounds(bw, bw + titleh, pw, ph);
			}
		}
	}

	public void setValue(String value)
	{
		mjtext.setText(value);
	}

	public Object getValue()
	{
		return(mjtext.getText());
	}

	public void setTheme(Theme theme)
	{
		super.setTheme(theme);
		if (mjtext != null) {
			mjtext.setBackground(theme.cwbg);
			mjtext.setForeground(theme.cwfg);
		}
	}

	@java.lang.Override
	public boolean isStretchable() {
		return true;
	}

	/**
	 * Null in headless mode, since setupTextArea returns before creating it.
	 */
	public MJTextArea getMJTextArea()
	{
		return(mjtext);
	}

	public void setSelectedTextColor(Color c)
	{
		mjtext.setSelectedTextColor(c);
	}

	public Color getSelectedTextColor()
	{
		return(mjtext.getSelectedTextColor());
	}

	public void setSelectionColor(Color c)
	{
		mjtext.setSelectionColor(c);
	}

	public Color getSelectionColor()
	{
		return(mjtext.getSelectionColor());
	}

	/**
	 * The colour name is turned into a Color by MColor.
	 */
	public void setSelectedTextColor(String color)
	{
		setSelectedTextColor(MColor.getColor(color));
	}

	public String getSelectedTextColorString()
	{
		return(MColor.toString(getSelectedTextColor()));
	}

	public void setSelectionColor(String c)
	{
		setSelectionColor(MColor.getColor(c));
	}

	public String getSelectionColorString()
	{
		return(MColor.toString(getSelectionColor()));
	}
	@ProvisionalUseOnly("temporary means of backing out fix")
	public static void setFixTimingIssueWithTextWidth(String useFix) {
		// Any value other than "true", in any letter case, disables the re-fit; a null argument
		// throws NullPointerException.
		fixTimingIssueWithTextWidth = useFix.toLowerCase().equals("true");
	}
}
