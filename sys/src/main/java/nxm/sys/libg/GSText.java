/*
 * Displays read-only HTML text in a widget sized in character cells, aw columns by ah rows plus
 * title space. On Linux the editor pane sits inside a scroll pane, elsewhere directly on the
 * panel. Both are re-placed by setBounds() after every resize. A static switch lets the width be
 * recomputed when the vertical scroll bar shows. A right click closes the widget unless flag 1 is
 * set.
 */
package nxm.sys.libg;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Shell;

public class GSText extends GWidget
{
	// using HTML rendering in JEditorPane
	protected JEditorPane editorPane;
	private JScrollPane scrollPane;
	private static boolean fixTimingIssueWithTextWidth = true;

	public GSText(Object parent, String name, String stext, int aw, int ah, int flags, MessageHandler mh)
	{
		super("GSText", parent, name, flags, mh);
		open(name, aw, ah, stext);
		addTo(parent);
	}

	public void open(String name, int aw, int ah, String stext)
	{
		this.open();
		// Pixel size is derived from character cells, e.g. aw=40 with tw=8 gives 320 pixels wide.
		super.open(name, aw * tw, ah * th + ta);
		setupGSTextArea(stext, aw, ah);
	}

	void setupGSTextArea(String stext, int aw, int ah)
	{
		// A null text is rejected before any Swing component is made.
		if (stext == null)
			throw new IllegalArgumentException("STEXT cannot be null.");

		editorPane = new JEditorPane();
		editorPane.setContentType("text/html");
		editorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		editorPane.setText(stext);
		editorPane.setVisible(true);
		editorPane.setSize(aw * tw, ah * th + ta);
		editorPane.setEditable(false);
		editorPane.setBackground(theme.cwbg);
		editorPane.setForeground(theme.cwfg);
		if (Shell.osname.equals("Linux"))
		{
			scrollPane = new JScrollPane(editorPane);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			panel.add(scrollPane);
		}
		else panel.add(editorPane);
		setBounds();
	}

	public void resize(int mode)
	{
		super.resize(mode);
		setBounds();
	}

	private void setBounds()
	{
		editorPane.setBounds(bw, bw + titleh, pw, ph);
		if (scrollPane != null)
			scrollPane.setBounds(bw, bw + titleh, pw, ph);
	}

	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
		// Only when the switch is on and a vertical scroll bar is showing, the content width is
		// taken from the new width minus both borders.
		if(fixTimingIssueWithTextWidth && scrollPane != null && scrollPane.getVerticalScrollBar().isVisible())
		{
			pw = w - bw - bw;
			editorPane.setBounds(bw, bw + titleh, pw, ph);
			scrollPane.setBounds(bw, bw + titleh, pw, ph);
		}
	}
	
	public void setValue(String value)
	{
		editorPane.setText(value);
	}

	public String getValue()
	{
		return editorPane.getText();
	}

	public void setWidgetTheme(Object o)
	{
		super.setWidgetTheme(o);
		editorPane.setForeground(theme.getWidgetForeground());
		editorPane.setBackground(theme.getWidgetBackground());
	}

	public void setTheme(Theme theme)
	{
		super.setTheme(theme);
		editorPane.setBackground(theme.cwbg);
		editorPane.setForeground(theme.cwfg);
	}

	protected int processEventMessage(String name, int info, Object data)
	{
		// Right click closes unless flag 1 is set; other events return -1.
		if (button == 3 && !is(1))
		{ close(); // right-click closes
			return 1;
		}
		return -1;
	}

	@ProvisionalUseOnly("temporary means of backing out fix")
	public static void setFixTimingIssueWithTextWidth(String useFix)
	{
		// Any case of "true" enables the width fix, other text disables it, and the argument must
		// be non-null.
		fixTimingIssueWithTextWidth = useFix.toLowerCase().equals("true");
	}
	
}
