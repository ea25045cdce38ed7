/*
 * Implements a single-line text prompt: a title, a small configure diamond and a value area, laid
 * out left to right by setup(). The current value lives in seed. A Swing text field covers the
 * value area only while edit is true; otherwise paintComponent draws seed as plain text. Pressing
 * Enter in the field, a right click, or a reply from the file dialog stores the value and calls
 * sendMessage, which sends a widget message and can also copy seed into M.results under
 * monitorName, where poll() reads outside changes back. When both filt and raux are non-null, a
 * left click on the value area opens a GFiles dialog whose GFILE reply becomes the new value.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;

/**
* Text prompt widget.
* GPrompt also acts as a file chooser (via GFiles) when both a filter
* and an aux list are set.
*/

public class GPrompt extends GWidget implements ActionListener
{
	/**
	 * Current value of the prompt; it is the text put into the field when editing starts and the
	 * text that is reported.
	 */
	private String seed;
	private JTextField jtexti;
	/**
	 * Pixel width of the prompt title; setup() uses it as the width of the title box.
	 */
	private int pw;
	private int maxheight; // max top or bottom width
	private int maxwidthl; // max left side width
	private int digits = 10;
	private int mouseMode = 0;
	/**
	 * True while the Swing text field is on the panel and taking input; false while the value is
	 * only painted.
	 */
	private boolean edit = true;
	private boolean isSetup = false;
	private MBox bp; // prompt box
	private MBox bt; // text input box
	private MBox bc; // config box
	/**
	 * Sizes in characters and the filter and aux list are passed to GFiles when the prompt acts as
	 * a file chooser.
	 */
	private int aw; // auxw in characters
	private int ah; // auxh in characters
	private String raux;
	private String filt;
	private GFiles gf = null;

	public static final String flagsList = GWidget.flagsList + 
		",Password,LimitChars,NoWarn";
	public static final int PASSWORD = 256; // Password
	public static final int LIMITCHARS = 512; // Limit Character
	public static final int NOWARN = 1024; // 0x400 Suppress Warning Message if Limit Chars is On

	public GPrompt(Object parent, String name, String seed, int digits, int flags, MessageHandler mh)
	{	super("GPrompt", parent, name, flags, mh);
		open(name, seed, digits);
		addTo(parent);
	}

	/**
	 * Uses the field default of 10 characters for the width of the value area.
	 */
	public GPrompt(Object parent, String name, String seed, int flags, MessageHandler mh)
	{	super("GPrompt", parent, name, flags, mh);
		open(name, seed, digits);
		addTo(parent);
	}

	/**
	* Creates a prompt that acts as a file chooser when both 'filt' and 'raux' are set.
	*/

	public GPrompt(Object parent, String name, String seed, String filt, String raux, Midas M, int aw, int ah, int flags, MessageHandler mh)
	{	super("GFile", parent, name, flags, mh);
		this.filt = filt;
		this.raux = raux;
		this.M = M;
		this.aw = aw;
		this.ah = ah;
		open(name, seed, digits);
		addTo(parent);
	}

	@Override
	public void setWidgetTheme(Object o)
	{
		super.setWidgetTheme(o);
		if (jtexti!=null)
		{	jtexti.setForeground(theme.cwfg);
			jtexti.setBackground(theme.cwbg);
		}
	}

	public void open(String name, String seed, int digits)
	{	super.open();
		this.digits = digits;
		// With LIMITCHARS set, a starting value longer than digits is cut down here, so the field
		// never starts over the limit.
		this.seed = is(LIMITCHARS)?truncateText(seed,digits,true):seed;
		pw = stringWidth(title);
		setupTextField();
		resize(1);
	}

	public void setupTextField()
	{	edit = !is(1) && !is(8);
		this.setup();
		// In headless mode no field is made and jtexti stays null; setWidgetTheme checks for this,
		// the colour accessors below do not.
		if (headless) return;

		if (is(PASSWORD) && !isFileChooser())
			jtexti = new MJPasswordField(seed, digits);
		else
			jtexti = new MJTextField(seed, digits);

		jtexti.setFont(font);
		jtexti.setForeground(theme.cwfg);
		jtexti.setBackground(theme.cwbg);
		jtexti.addActionListener(this);
		// The field is added only when editable; otherwise paintComponent draws seed in its place.
		if (edit)
		{	panel.add(jtexti,0);
			jtexti.requestFocus();
		}

		// The limiting document replaces the field's own after construction, so the seed is
		// written again, this time through the limit check.
		if (is(LIMITCHARS))
		{	jtexti.setDocument(new MPlainDocument(digits));
			jtexti.setText(seed);
		}
	}

	/**
	 * Lays out three boxes left to right, each starting where the previous one ends. For example,
	 * with bw=4, tw=8, pw=40, th=12 and digits=10: bp.x=12, bc.x=52, bc.w=20, bt.x=72, bt.w=80, so
	 * pos.w=72+80+8+4=164. Height shrinks by compression when not editing.
	 */
	public void setup()
	{	int h = th + ta - (edit?0:compression); // size of internal region

		if (is(32)) bw = 0;
		else			bw = 4;

		bp = new MBox(bw + tw, bw, pw, h); // prompt
		bc = new MBox(bp.x + bp.w, bw, th + tw, h); // config
		bt = new MBox(bc.x + bc.w, bw, tw * digits, h); // text input

		bbox = new MBox(bt.x-3, bt.y+ta/2+2, bt.w+5, bt.h-ta/2-6); // 3px padding
		pos.w = bt.x + bt.w + tw + bw; // widgetwidth
		// A fixed width larger than the computed one widens only the value box, keeping the title
		// and config boxes in place.
		if(fixWidth > pos.w)
		{	pos.w = fixWidth;
			bt.w = pos.w - bt.x - tw - bw;
		}
		// setting geometry
		pos.h = bw + h + bw;
		this.layout();
		isSetup = true;
	}

	public void setTitle(String title)
	{
		this.title = title;
		// Before the first setup() only the width is stored, because open() computes pw and calls
		// setup() itself.
		pw = titlew = stringWidth(title);
		if(isSetup)
		{
			setup();
			refresh();
		}
	}

	public void resize(int mode)
	{	super.resize(mode);
		// Stretches the value box to whatever width resize left, keeping one character and the
		// border on the right.
		bt.w = pos.w-bt.x-bw-tw;
		placeTextInput(bc,jtexti);
	}

	@Deprecated
	public void paint()
	{ refresh(); }

	/** Treat this as protected and should only be called by subclass paintComponent methods **/
	@Override
	@ProvisionalUseOnly("Treat this as protected and should only be called by subclass paintComponent methods")
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		int bf = 0;
		// Flag 32 also sets bw to 0 in setup(), so the shadow box is drawn without a frame there.
		if (is(32)) bf = -2;
		shadowbox(g,0,0,pos.w,pos.h,bf);

		int ty = pos.h / 2 + ta / 2;
		setColor(g,theme.cwti);
		setTextClip(g, panel, title, bt.x);
		g.drawString(title, bp.x, ty);

		setColor(g,theme.cwfg);
		if (!edit) // paint text in place of the text input area
		{
			// A password prompt paints echo characters instead of the stored text.
			String tmpstr = (jtexti instanceof MJPasswordField) ? getFillChars():seed;
			setTextClip(g,panel,tmpstr,bt.x);
			g.drawString(tmpstr,bt.x,ty);
		}
		setValueBox(bt.x - 3, bt.y + ta / 2, bt.w + 5, bt.h - ta / 2 - 4);
		drawValueBox(g, 1);

		drawArrows(g);
	}

	private String getFillChars()
	{
		if(!(jtexti instanceof MJPasswordField))
			return seed;
		// Builds one echo character per character of seed, e.g. seed "abc" with echo '*' gives
		// "***".
		return StringUtil.padRight("", seed.length(), ((MJPasswordField)jtexti).getEchoChar());
	}

	private void drawArrows(Graphics g)
	{	drawDiamond(g, bc.x + bc.w / 2, bc.y + bc.h / 2, tw * 2 / 3, mouseMode);
	}

	// this gets seed
	public void actionPerformed(ActionEvent e)
	{	String text = jtexti.getText();
		// Takes the field off the panel before setup() rebuilds the layout with the shorter
		// non-editing height, then reports the value.
		panel.remove(jtexti);
		panel.requestFocus();
		seed = text;
		edit = false;
		setup(); // show the text
		sendMessage();
		// Flag 1 keeps the prompt open after a value is entered; without it the prompt closes once
		// the message is sent.
		if (!is(1)) close();
	}

	/**
	 * Sets the action type and value, then reports the value as if the user had entered it.
	 */
	public void setAction(String text)
	{	setActionType();
		setValue(text);
		sendMessage();
	}

	// seed gets changed
	public void setValue(String value)
	{
		// Same truncation as open(), so programmatic values obey LIMITCHARS too; file-chooser
		// prompts are exempt inside truncateText.
		if(is(LIMITCHARS))
			value = truncateText(value,digits,true);
		seed = value;
		refresh();
	}

	public Object getValue()
	{	return seed;
	}

	/**
	 * Keeps the first limit characters, e.g. "abcdef" with limit 4 becomes "abcd", and with
	 * feedback logs the kept text.
	 */
	private String truncateText(String text, int limit, boolean feedback)
	{
		if(isFileChooser()) return text; //don't truncate filenames
		if(text.length() <= limit)
			return text;
		String result = text.substring(0, limit);
		if(feedback)
			Shell.info("GPrompt: Input text '" + result + "' truncated due to limit of " + limit + " characters");
		return result;
	}

	/**
	 * With flag 536870912 set, seed is also stored in M.results under monitorName, which is the
	 * entry poll() watches.
	 */
	private void sendMessage()
	{	if (is(536870912))
			M.results.put(monitorName,seed);
		sendWidgetMessage(label,actionType,seed);
	}

	public boolean poll()
	{
		// Returns true and sends a message with action type -1 only when the results entry exists
		// and differs from seed.
		if (monitorName!=null && is(536870912))
		{
			String newval = M.results.getS(monitorName);
			if (newval != null &&
				!newval.equals(seed))
			{	setValue(newval);
				sendWidgetMessage(label, -1, newval);
				return true;
			}
		}
		return false;
	}

	/**
	 * mouseMode 4 means the pointer is over the title or config area, and 8 means over the value
	 * area; both are set by processEventMessage.
	 */
	public String getLegend()
	{	if (mouseMode==0) return "";
		if (mouseMode==4) return "(MM=Configure)";
		return "(LM=Edit,RM=Edit)";
	}

	/**
	 * POINTER events update mouseMode and the readout, then return -1 because they are not BUTTON.
	 * BUTTON events take the first matching branch: right click sends and closes, left click past
	 * the config box opens GFiles for a file chooser, middle click left of the config box
	 * configures, and any click on the value area starts editing. Every BUTTON returns 1.
	 */
	@Override
	public int processEventMessage(String name, int info, Object data)
	{	int mm;
		//mm defaults to 0 for no action:

		if (name.equals("POINTER"))
		{	if (info>=0 && !is(8))
			{	if (px > bc.x+bc.w) mm = 8;
				else mm = 4;
			}
			else mm = 0;

			// Only the config box is repainted when the mode changes; an info of 0 becomes 1
			// before the readout is formatted.
			if (mm != mouseMode)
			{	mouseMode = mm;
				refresh(bc);
				if (info==0) info = 1;
			}
			if (is(128) && Math.abs(info)==9) refreshValue();
			formatReadOut(info);
		}
		if (!name.equals("BUTTON")) return -1;

		if (info==3 && !is(1)) // right-click without edit field
		{	sendMessage(); // posted, close now
			close();
		}
		else if(info == 1 && px > bc.x && isFileChooser())
		{	gf = new GFiles(parent, "GFILE", seed, filt, raux, M, aw, ah, flags & ~1, this);
		}
		else if (info==2 && px<bc.x) // middle button: configure
		{	configure();
		}
		else if (info>0 && px>bt.x && !is(8) && !edit) // (edit box will send message)
		{	edit = true;
			// setup() runs with edit true so the layout has full height before the field is placed
			// on the panel.
			setup();
			// The field is refilled from seed, so text typed earlier and not committed is
			// discarded.
			jtexti.setText(seed);
			panel.add(jtexti,0);
			placeTextInput(bc,jtexti); // add (text input area)
			jtexti.requestFocus();
		}
		return 1;
	}

	public boolean isFileChooser()
	{
		// Both the filter and the aux list must be non-null; setting only one leaves a plain
		// prompt.
		return(this.filt != null && this.raux != null);
	}

	/**
	 * Processes configuration and file chooser messages.
	 *
	 * @param msg Message to process
	 */
	@Override
	public int processMessage(Message msg)
	{
		// A status of -3 makes the prompt ignore every message.
		if (status == -3) return -1;
		if (msg.name.equals("GPROMPT.CFG"))
		{	flags = msg.info;
			setup();
			refresh();
		}
		else if (msg.name.equals("GFILE"))
		{
			// gf is set only when GFiles was opened from a left click, and GFiles is given this
			// prompt as its handler, so its reply arrives here.
			filt = gf.getFilter();
			raux = gf.getAuxList();
			setAction((String)msg.data);
			// Flag 1 keeps the prompt open after a file is chosen, as in actionPerformed.
			if (!is(1)) close();
		}
		else return super.processMessage(msg);
		return -1;
	}

	public void setAux(String aux)
	{
		raux = aux;
	}

	public String getAux()
	{
		return raux;
	}

	public void setFilter(String filt)
	{
		this.filt = filt;
	}

	public String getFilter()
	{
		return filt;
	}

	public String getSeed()
	{
		return seed;
	}

	public int getDigits()
	{
		return digits;
	}

	public String toString()
	{
		return toList((String)getValue(),"");
	}

	public void setSelectedTextColor(Color c)
	{
		jtexti.setSelectedTextColor(c);
	}

	public Color getSelectedTextColor()
	{
		return jtexti.getSelectedTextColor();
	}

	public void setSelectionColor(Color c)
	{
		jtexti.setSelectionColor(c);
	}

	public Color getSelectionColor()
	{
		return jtexti.getSelectionColor();
	}

	public void setSelectedTextColor(String color)
	{
		this.setSelectedTextColor(MColor.getColor(color));
	}

	public String getSelectedTextColorString()
	{
		return MColor.toString(this.getSelectedTextColor());
	}

	public void setSelectionColor(String c)
	{
		this.setSelectionColor(MColor.getColor(c));
	}

	public String getSelectionColorString()
	{
		return MColor.toString(this.getSelectionColor());
	}

	/**
	 * Text document that accepts an insert only when the whole string fits within the limit. For
	 * example, with limit 10 and 8 characters present, a 3-character paste is rejected entirely
	 * rather than cut to 2.
	 */
	public class MPlainDocument extends PlainDocument
	{
        private static final long serialVersionUID = 2012021000311L;
		private int limit;

		public MPlainDocument(int limit)
		{
			super();
			this.limit = limit;
		}

		public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
		{
			// A null insert is ignored; a rejected insert warns unless NOWARN is set.
			if (str == null)
				return;
 			else if ((this.getLength() + str.length()) <= limit)
				super.insertString(offset, str, attr);
			else if ((flags & NOWARN)==0) M.warning("GPrompt: Text not accepted. Character limit of " + digits + " has been reached.");
		}
	}//end of MPlainDocument class
}
