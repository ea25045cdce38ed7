package nxm.sys.libg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.JTextField;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

/**
 * The base of the control widgets (values, prompts, menus, labels, lists, dialogs ...).
 * <p>
 * A widget is a small window laid out in character cells: tw, th and ta are the width, height
 * and ascent of a character of its font, bw the border, pw by ph the inner size and titleh the
 * height of an optional title bar. A widget reports a change of its value with a message named
 * by its {@link #label} to its message handler ({@link #sendWidgetMessage}), unless the NoMsg
 * flag is set.
 * <p>
 * Flags (the first eight, see {@link #flagsList}): 0x1 Perm (stays open after use), 0x2 Hidden,
 * 0x4 Disabled, 0x8 ReadOnly, 0x10 NoMsg, 0x20 NoBorder, 0x40 InputBorder (always drawn),
 * 0x80 MOBorder (drawn under the pointer). Higher bits: 0x10000000 title bar,
 * 0x20000000 monitors a result, 0x40000000 half width (shares its row in a dialog),
 * 0x80000000 headless.
 */
public class GWidget extends GWidgetModSwap
{
	/** Names of the flag bits common to every widget, in bit order. */
	public static final String flagsList = "Perm,Hidden,Disabled,ReadOnly,NoMsg,NoBorder,InputBorder,MOBorder";

	/** Kind of widget (GValue, GMenu ...) */
	public String type = "GWidget";
	/** Label: name of the messages and of the result the widget sets */
	public String label = "";
	/** Flag bits (see class comment) */
	public int flags;
	/** Border width, character width, height and ascent */
	public int bw = 4, tw = 7, th = 12, ta = 10;
	/** Inner width and height */
	public int pw, ph;
	/** Title bar height and title width */
	public int titleh, titlew;
	/** Height taken off by a compact layout */
	public int compression;
	/** Fixed width, height and line height (0 for natural) */
	public int fixWidth, fixHeight, fixLineHeight;
	/** Owning shell, used for results and monitors */
	public Midas M;
	/** Name of a result monitored by the widget */
	public String monitorName;
	/** Group and units of the widget */
	public String group, units;
	/** Info of the next value message: 1 user, 0 program, -1 monitor */
	public int actionType;
	/** True when the current change comes from the user */
	public boolean userAction;
	/** True when the widget has no display */
	public boolean headless;
	/** Colour of disabled text */
	public Color disabledColor = Color.gray;
	/** Box around the value */
	public MBox bbox = new MBox();
	/** True when the widget parts are Swing components */
	protected boolean useSwing = Theme.getOption(4);
	/** Theme given to the widget parts (null uses the window theme) */
	protected Object widgetTheme;
	/**
	 * This is the widget's own tool tip. While it is set, setTextClip leaves the panel's tool tip
	 * alone.
	 */
	private String toolTip;
	private boolean noAltTitle;
	private boolean enabled = true;

	/** No-argument constructor, for widgets made by name (see {@link #setupBean}). */
	public GWidget()
	{
		super();
	}

	/**
	 * @param type kind of widget
	 * @param parent window, panel or container the widget goes into (null for its own frame)
	 * @param name label of the widget (also its title)
	 * @param flags flag bits
	 * @param mh handler of its messages
	 */
	public GWidget(String type, Object parent, String name, int flags, MessageHandler mh)
	{
		super(name, mh, parent);
		// a widget takes its size from its contents (setup), not the default window size
		pos = new MBox();
		this.type = type;
		this.flags = flags;
		// The label is the name trimmed and upper-cased, while the title keeps the name as given.
		// A null name gives empty strings.
		this.label = (name == null) ? "" : name.trim().toUpperCase();
		this.title = (name == null) ? "" : name;
		// The widget is headless when flag 0x80000000 is set or Shell.isHeadless() reports so.
		headless = (flags & 0x80000000) != 0 || Shell.isHeadless();
	}

	/** Sets up a widget made with the no-argument constructor (BEAN widgets). */
	public void setupBean(String name, Object parent, String title, int flags, MessageHandler mh, Table setTable)
	{
		this.name = (name == null) ? "" : name;
		this.label = this.name.toUpperCase();
		this.title = (title == null) ? this.name : title;
		this.parent = parent;
		this.flags = flags;
		this.mh = mh;
		headless = (flags & 0x80000000) != 0 || Shell.isHeadless();
		// open runs before setup so the cell size is measured before the layout uses it.
		open();
		setup();
	}

	// ------------------------------------------------------------------ life cycle and layout

	/** Makes the panel and measures the font. */
	@Override
	public void open()
	{
		// The theme must exist before the font is taken from it.
		if (theme == null) theme = Theme.global();
		if (!headless) super.open();
		if (font == null) font = theme.getFont();
		// Without font metrics, the default cell of 7 by 12 with ascent 10 stays.
		if (fm != null) {
			tw = fm.charWidth('0');
			th = fm.getHeight();
			ta = fm.getAscent();
		}
		// A fixed line height overrides the font height.
		if (fixLineHeight > 0) th = fixLineHeight;
		bw = is(32) ? 0 : 4;
		titlew = stringWidth(title);
		// The title bar is a line and a half high. For example, th 12 and ta 10 give 17.
		titleh = is(0x10000000) ? th + ta / 2 : 0;
		if (panel != null && !headless) {
			panel.setBackground(theme.cwbg);
			panel.setForeground(theme.cwfg);
		}
	}

	/** Opens with an inner size of w by h pixels. */
	public void open(String name, int w, int h)
	{
		// The panel is made only once, and later calls only resize.
		if (panel == null) open();
		if (name != null) setTitle(name);
		pw = w;
		ph = h;
		setup();
	}

	/** Computes pos from the inner size; subclasses lay out their parts here. */
	@Override
	public void setup()
	{
		if (status == -2) status = 1;
		// For example, bw 4, pw 100 and ph 20 with no title give 108 by 28.
		pos.w = bw + pw + bw;
		pos.h = bw + titleh + ph + bw;
		// fixWidth only widens the widget, while fixHeight replaces the height outright.
		if (fixWidth > pos.w) pos.w = fixWidth;
		if (fixHeight > 0) pos.h = fixHeight;
		layout();
	}

	/** Applies pos to the panel, through the widget panel that holds the widget if there is one. */
	public void layout()
	{
		// A widget inside a widget panel is laid out by that panel, unless it is the panel itself.
		if (getWidgetPanel() != null && WidgetPanel.isWidgetPanel(getWidgetPanel()) && getWidgetPanel() != this) {
			WidgetPanel.layoutWidgetViaReflection(getWidgetPanel(), this);
		}
		if (panel != null) {
			// A framed widget sizes its frame. Otherwise the panel bounds are set only when one of
			// them differs.
			if (frame != null) {
				setBounds(pos.x, pos.y, pos.w, pos.h);
			} else if (panel.getWidth() != pos.w || panel.getHeight() != pos.h
					|| panel.getX() != pos.x || panel.getY() != pos.y) {
				panel.setBounds(pos.x, pos.y, pos.w, pos.h);
			}
		}
	}

	@Override
	public void resize(int mode)
	{
		// Once the panel has a size, that size replaces pos. Before then, pos is kept.
		if (panel != null && panel.getWidth() > 0) {
			pos.w = panel.getWidth();
			pos.h = panel.getHeight();
		}
		// The inner size is what remains inside the border and the title bar.
		pw = pos.w - bw - bw;
		ph = pos.h - bw - bw - titleh;
		refresh();
	}

	@Override
	public void setSize(int w, int h)
	{
		pos.w = w;
		pos.h = h;
		pw = w - bw - bw;
		ph = h - bw - bw - titleh;
		super.setSize(w, h);
	}

	/** Places the widget: into a widget panel (dialog, panel command), a window, or its own frame. */
	@Override
	public void addTo(Object parent)
	{
		if (parent != null) this.parent = parent;
		Object p = this.parent;
		// A plot primitive is replaced by its window when it has one.
		if (p instanceof GPrimitive || p instanceof nxm.sys.lib.GPrimitive) {
			MWindow mw = GPrimitive.getMWindowViaReflection(p);
			if (mw != null) p = mw;
		}
		// A widget panel takes the widget itself, so the window placement below is skipped.
		if (p != this && p != null && WidgetPanel.isWidgetPanel(p)) {
			setWidgetPanel((nxm.sys.inc.WidgetPanel) p);
			WidgetPanel.addWidgetViaReflection(p, this);
			if (status == -2) status = 1;
			return;
		}
		// without a parent the widget waits to be placed by whoever made it
		if (p == null) return;
		// A headless widget, or one without a panel, has nothing to attach.
		if (headless || panel == null) {
			if (status == -2) status = 1;
			return;
		}
		// Any other kind of parent puts the widget at no less than 100,100.
		if (!(p instanceof MWindow) && !(p instanceof Container)) {
			pos.x = Math.max(pos.x, 100);
			pos.y = Math.max(pos.y, 100);
		}
		super.addTo(p);
	}

	/** Places the widget in a plot (dialogs and menus over a plot). */
	public void addTo(MPlot plot)
	{
		addTo((Object) plot);
		if (panel != null && plot.panel != null) {
			// The widget is centred over the plot, or placed at its corner when larger. For
			// example, a 100 pixel widget in a 400 pixel plot gets x 150.
			pos.x = Math.max(0, (plot.pos.w - pos.w) / 2);
			pos.y = Math.max(0, (plot.pos.h - pos.h) / 2);
			panel.setBounds(pos.x, pos.y, pos.w, pos.h);
			// Z order 0 draws the panel above the plot's other components.
			plot.panel.setComponentZOrder(panel, 0);
			plot.panel.repaint();
		}
	}

	/** Adds a component on top of the widget panel. */
	public void addOn(Component c)
	{
		if (panel != null && c != null) panel.add(c, 0);
	}

	@Override
	public void close()
	{
		if (status == -3) return;
		super.close();
		// EXIT is sent only for a widget with neither NoMsg nor Perm set and with no parent.
		if (mh != null && (flags & 0x10) == 0 && (flags & 0x1) == 0 && parent == null)
			mh.processMessage(new Message("EXIT", 0, label, mh, this));
	}

	@Override
	public void display(int mode)
	{
		if (panel != null) panel.setVisible(mode != -3);
		super.display(mode);
	}

	// ------------------------------------------------------------------ flags

	/** @return true if any bit of mask is set */
	public boolean is(int mask)
	{
		// Any bit of the mask counts, so is(GAUGE | SLIDER) is true for either flag.
		return (flags & mask) != 0;
	}

	/** Sets (state true) or clears the bits of mask. */
	public void setFlag(int mask, boolean state)
	{
		if (state) flags |= mask;
		else flags &= ~mask;
	}

	/** @return true if any bit of mask is set (same as {@link #is(int)}) */
	public boolean getFlag(int mask)
	{
		return is(mask);
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
		setup();
		refresh();
	}

	public int getFlags()
	{
		return flags;
	}

	public boolean isEnabled()
	{
		// A widget is enabled only when the enabled field is true and the Disabled bit (0x4) is
		// clear.
		return enabled && !is(4);
	}

	public void setEnabled(boolean state)
	{
		enabled = state;
		refresh();
	}

	/** @return true if a dialog may stretch the widget to fill its height */
	public boolean isStretchable()
	{
		return false;
	}

	// ------------------------------------------------------------------ text and drawing

	/** @return the width of the string in the widget font */
	public int stringWidth(String s)
	{
		if (s == null) return 0;
		if (fm != null) return fm.stringWidth(s);
		// Without metrics every character is tw wide, so "Gain" with tw 7 is 28 pixels.
		return s.length() * tw;
	}

	public void setColor(Graphics g, Color c)
	{
		// A disabled widget draws in disabledColor. A null colour leaves the current one.
		if (g != null && c != null) g.setColor(isEnabled() ? c : disabledColor);
	}

	/**
	 * Sets the clip for text drawn at x to the inside of the widget (within its border), and
	 * shows text that does not fit there in full as the tool tip of the widget (unless it has a
	 * tool tip of its own).
	 */
	public void setTextClip(Graphics g, Container c, String text, int x)
	{
		if (g == null) return;
		int w = (c != null && c.getWidth() > 0) ? c.getWidth() : pos.w;
		int h = (c != null && c.getHeight() > 0) ? c.getHeight() : pos.h;
		// The clip covers the inside of the border, at full height.
		g.setClip(bw, 0, Math.max(0, w - 2 * bw), h);
		if (toolTip == null && c instanceof JComponent && text != null) {
			// Text counts as cut when it ends past the inner right edge.
			boolean cut = x + stringWidth(text) > w - bw;
			String tip = ((JComponent) c).getToolTipText();
			// The tip is set only when it changes, and removed only when it is this text, so a
			// different tip is kept.
			if (cut && !text.equals(tip)) ((JComponent) c).setToolTipText(text);
			else if (!cut && text.equals(tip)) ((JComponent) c).setToolTipText(null);
		}
	}

	@Override
	public void paintComponent(Graphics g)
	{
		setGraphics(g);
		if (g == null) return;
		g.setColor(theme.cwbg);
		g.fillRect(0, 0, pos.w, pos.h);
		if (font != null) g.setFont(font);
	}

	/** Draws a small 3-D arrow pointing up (u), down (d), left (l) or right (r). */
	public void shadowarrow(Graphics g, int x, int y, int w, char dir)
	{
		if (g == null) return;
		int[] xs, ys;
		switch (dir) {
		case 'u': xs = new int[]{x - w, x + w, x}; ys = new int[]{y + w / 2, y + w / 2, y - w / 2}; break;
		case 'd': xs = new int[]{x - w, x + w, x}; ys = new int[]{y - w / 2, y - w / 2, y + w / 2}; break;
		case 'l': xs = new int[]{x + w / 2, x + w / 2, x - w / 2}; ys = new int[]{y - w, y + w, y}; break;
		default:  xs = new int[]{x - w / 2, x - w / 2, x + w / 2}; ys = new int[]{y - w, y + w, y};
		}
		g.fillPolygon(xs, ys, 3);
		g.setColor(theme.cwbs);
		g.drawPolygon(xs, ys, 3);
	}

	/** Draws the up/down diamond of a value; mode 1 lights the upper half, 2 the lower. */
	public void drawDiamond(Graphics g, int x, int y, int r, int mode)
	{
		if (g == null) return;
		g.setColor(mode == 1 ? theme.cwfh : theme.cwms);
		g.fillPolygon(new int[]{x - r, x + r, x}, new int[]{y, y, y - r}, 3);
		g.setColor(mode == 2 ? theme.cwfh : theme.cwms);
		g.fillPolygon(new int[]{x - r, x + r, x}, new int[]{y, y, y + r}, 3);
	}

	/**
	 * Draws a horizontal slider: a groove of width w at x,y (height h, 0 for a thin groove) and a
	 * knob at fraction p (0 left, 1 right). Flag 1 lights the knob.
	 */
	public void sliderbox(Graphics g, int x, int y, int w, int h, double p, int flags)
	{
		if (g == null) return;
		// The groove is at least 2 pixels high.
		int gh = Math.max(2, h);
		g.setColor(theme.cwbs);
		g.fillRect(x, y - gh / 2, w, gh);
		// NaN puts the knob at the centre, and other fractions are held to 0..1.
		double f = Double.isNaN(p) ? 0.5 : Math.max(0.0, Math.min(1.0, p));
		int kw = Math.max(4, tw), kh = Math.max(6, th / 2);
		// The knob travels w - kw so it stays inside the groove. For example, w 200, tw 7 and p
		// 0.5 put it at x + 96.
		int kx = x + (int) ((w - kw) * f);
		g.setColor((flags & 1) != 0 ? theme.cwfh : theme.cwms);
		g.fillRect(kx, y - kh / 2, kw, kh);
		g.setColor(theme.cwfg);
		g.drawRect(kx, y - kh / 2, kw - 1, kh - 1);
	}

	public void setValueBox(int x, int y, int w, int h)
	{
		bbox.setBounds(x, y, w, h);
	}

	/**
	 * Draws the border of the value box: always with InputBorder (0x40), under the pointer with
	 * MOBorder (0x80), and when mode is 2.
	 */
	public void drawValueBox(Graphics g, int mode)
	{
		if (g == null) return;
		// Mode 2 forces the border. GValue draws with mode 1.
		boolean show = is(0x40) || (is(0x80) && pactive) || mode == 2;
		if (!show) return;
		g.setColor(pactive ? theme.cwfh : theme.cwbs);
		g.drawRect(bbox.x, bbox.y, bbox.w, bbox.h);
	}

	/** Places a text input field over box b (right of it, filling the inner width). */
	public void placeTextInput(MBox b, JTextField field)
	{
		if (field == null || b == null) return;
		int x = b.x + b.w;
		// The field starts right of b and ends one character plus the border short of the right
		// edge. It is at least one character wide.
		int w = Math.max(tw, pos.w - x - bw - tw);
		field.setBounds(x, b.y, w, b.h);
		if (field.getParent() != null) field.getParent().repaint();
	}

	/** Shows the legend (mouse button help) of the widget in the window title while the pointer is in. */
	public void formatReadOut(int info)
	{
		// There is no readout when it is disabled, when there is no window, or when the widget is
		// its own window without a frame.
		if (noAltTitle || MW == null || MW == this && frame == null) return;
		// A negative info, from the pointer leaving, clears the readout.
		MW.setAltTitle(info < 0 ? "" : label + " " + getLegend());
	}

	/** @return help on the mouse buttons of the widget */
	public String getLegend()
	{
		return "";
	}

	/** @return the value and choices in list form: value followed by the choices in braces */
	public String toList(String value, String list)
	{
		// With no list only the value is returned, and a null value gives "".
		if (list == null || list.length() == 0) return (value == null) ? "" : value;
		return value + " {" + list + "}";
	}

	// ------------------------------------------------------------------ values and messages

	public Object getValue()
	{
		return null;
	}

	public String getValueString()
	{
		return Convert.o2s(getValue());
	}

	public void setValue(String value)
	{
	}

	/** Sets the value as if the user chose it, so the message goes out. */
	public void setAction(String value)
	{
		setActionType();
		setValue(value);
		sendWidgetMessage(label, actionType, getValue());
	}

	/** Takes the action type of the next message from who made the change. */
	public void setActionType()
	{
		// The user mark is consumed here, so only the next message after a user change has type 1.
		actionType = userAction ? 1 : 0;
		userAction = false;
	}

	public void setActionType(int type)
	{
		actionType = type;
	}

	/** Sends the message name with info and data to the handler, unless NoMsg is set. */
	public void sendWidgetMessage(String name, int info, Object data)
	{
		// The message is dropped when NoMsg (0x10) is set or there is no handler.
		if (is(0x10) || mh == null) return;
		mh.processMessage(new Message(name, info, data, mh, this));
	}

	/** Updates the value from the monitored result. @return true if it changed */
	public boolean poll()
	{
		return false;
	}

	/** Takes the value from the monitored result and redraws. */
	public void refreshValue()
	{
		if (poll()) refresh();
	}

	/** Opens the configuration menu of the flags; the answer comes as message TYPE.CFG. */
	public void configure()
	{
		if (headless) return;
		new GMenu(parent, type + ".cfg", getFlagsList(), flags, 0x400, this);
	}

	/** @return the flag names of the widget class (its static flagsList) */
	public String getFlagsList()
	{
		try {
			// getField finds the public static flagsList of the runtime class or its nearest
			// superclass, so a subclass extends the names by redeclaring it.
			Field f = getClass().getField("flagsList");
			return (String) f.get(null);
		} catch (ReflectiveOperationException | ClassCastException e) {
			return flagsList;
		}
	}

	/** Handles an event of the widget. @return 1 if handled, -1 if not */
	protected int processEventMessage(String name, int info, Object data)
	{
		if (name.equals("BUTTON") && info == 2) {
			configure();
			return 1;
		}
		if (name.equals("POINTER")) formatReadOut(info);
		return -1;
	}

	@Override
	public int preprocess(String name, int info, Object data, MouseEvent e)
	{
		if (processEventMessage(name, info, data) >= 0) return 1;
		return 1;
	}

	@Override
	public int processMessage(Message msg)
	{
		// The name is matched without case, so GVALUE.CFG matches type GValue.
		if (msg.name.equalsIgnoreCase(type + ".CFG")) {
			setFlags(msg.info);
			return 1;
		}
		return super.processMessage(msg);
	}

	// ------------------------------------------------------------------ properties

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		// A null or empty label keeps the old one.
		if (label != null && label.length() > 0) this.label = label.toUpperCase();
	}

	@Override
	public void setTitle(String title)
	{
		super.setTitle(title);
		titlew = stringWidth(this.title);
		refresh();
	}

	public void setMidas(Midas M)
	{
		this.M = M;
	}

	/** Monitors result name: the widget follows the result and sets it when changed. */
	public void setMonitor(String name)
	{
		if (name == null || name.length() == 0) return;
		monitorName = name;
		// poll and sendMessage in GValue test this monitor bit.
		flags |= 0x20000000;
	}

	public void setGroup(String group)
	{
		if (group != null && group.length() > 0) this.group = group;
	}

	public String getGroup()
	{
		return group;
	}

	public void setUnits(String units)
	{
		if (units != null && units.length() > 0) this.units = units;
	}

	public void fixLineHeight(int h)
	{
		if (h <= 0) return;
		fixLineHeight = h;
		// th is set now as well as stored, so both the layout and a later open use it.
		th = h;
		setup();
	}

	public void fixHeight(int h)
	{
		if (h <= 0) return;
		fixHeight = h;
		setup();
	}

	/** Fixes the width of the widget; a widget with no inner width yet takes it as its width. */
	public void fixWidth(int w)
	{
		if (w <= 0) return;
		fixWidth = w;
		// A widget with no inner width yet takes the whole fixed width as its inner width.
		if (pw <= 0) pw = w;
		setup();
	}

	/** Sets the font size in points (0 keeps it). */
	public void setFontSize(int size)
	{
		if (size <= 0 || font == null) return;
		// The float argument of deriveFont sets the point size.
		font = font.deriveFont((float) size);
		if (panel != null) {
			panel.setFont(font);
			fm = panel.getFontMetrics(font);
			tw = fm.charWidth('0');
			th = fm.getHeight();
			ta = fm.getAscent();
		}
		titlew = stringWidth(title);
		setup();
	}

	public void setToolTipText(String text)
	{
		toolTip = text;
		if (panel instanceof JComponent) ((JComponent) panel).setToolTipText(text);
	}

	public String getToolTipText()
	{
		return toolTip;
	}

	public void setNoAltTitle(boolean state)
	{
		noAltTitle = state;
	}

	/** Sets the theme of the widget: a Theme or a theme name. */
	public void setTheme(Object theme)
	{
		Theme t = Theme.toTheme(theme);
		if (t != null) setTheme(t);
	}

	@Override
	public void setTheme(Theme theme)
	{
		super.setTheme(theme);
		if (panel != null) {
			panel.setBackground(theme.cwbg);
			panel.setForeground(theme.cwfg);
		}
	}

	/** Sets the colours of the widget parts from a Theme or theme name; null keeps them. */
	public void setWidgetTheme(Object themeObj)
	{
		if (themeObj == null) return;
		widgetTheme = themeObj;
		Theme t = Theme.toTheme(themeObj);
		if (t != null) {
			theme = new Theme(theme == null ? t : theme);
			theme.cwfg = t.cwfg; theme.cwbg = t.cwbg; theme.cwfh = t.cwfh; theme.cwbh = t.cwbh;
			theme.cwbs = t.cwbs; theme.cwms = t.cwms; theme.cwti = t.cwti; theme.cwts = t.cwts;
			if (panel != null) {
				panel.setBackground(theme.cwbg);
				panel.setForeground(theme.cwfg);
			}
			refresh();
		}
	}

	public Object getWidgetTheme()
	{
		return widgetTheme;
	}

	/** @return a property by name: VALUE, LABEL, TITLE, FLAGS, ENABLED, X, Y, W, H, GROUP, UNITS */
	public Object getKey(String key)
	{
		switch (key.toUpperCase()) {
		case "VALUE": return getValue();
		case "LABEL": return label;
		case "TITLE": return title;
		case "FLAGS": return Convert.l2o(flags);
		case "ENABLED": return isEnabled();
		case "X": return Convert.l2o(pos.x);
		case "Y": return Convert.l2o(pos.y);
		case "W": return Convert.l2o(pos.w);
		case "H": return Convert.l2o(pos.h);
		case "GROUP": return group;
		case "UNITS": return units;
		case "STATUS": return Convert.l2o(status);
		default: return null;
		}
	}

	/** Sets a property by name (see {@link #getKey}); ACTION sets the value as a user action. */
	public Object setKey(String key, Object value)
	{
		switch (key.toUpperCase()) {
		case "VALUE": setValue(Convert.o2s(value)); break;
		case "ACTION": setAction(Convert.o2s(value)); break;
		case "LABEL": setLabel(Convert.o2s(value)); break;
		case "TITLE": setTitle(Convert.o2s(value)); break;
		case "FLAGS": setFlags(Convert.o2l(value)); break;
		case "ENABLED": setEnabled(Convert.o2z(value)); break;
		case "GROUP": setGroup(Convert.o2s(value)); break;
		case "UNITS": setUnits(Convert.o2s(value)); break;
		case "TOOLTIP": setToolTipText(Convert.o2s(value)); break;
		default: return null;
		}
		// Returns the value when the key was known, and null otherwise.
		return value;
	}

	@Override
	public String toString()
	{
		return toList(getValueString(), "");
	}
}
