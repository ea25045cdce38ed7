package nxm.sys.libg;

import java.awt.Graphics;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;

/**
 * A menu of items: a pop-up list, a choice, a row of buttons or a list of toggles.
 * <p>
 * Choosing item i (counted from 1) sends a message named by the label of the menu, with info i
 * and the item name in upper case as data; a toggle menu (flag Toggle, 0x400) sends the mask of
 * the items that are on as info instead (bit i-1 for item i). An item ending in '&gt;' opens a
 * sub menu: it is always sent by name. A pop-up closes after a choice unless flag Perm is set;
 * the right button closes it.
 * <p>
 * The menu flags (after the widget flags): 0x100 Choice, 0x200 Button, 0x400 Toggle,
 * 0x10000 NoTitle, 0x20000 AutoColumns (all items in one row), 0x4000000 Output (the choice is
 * also put in the results of the shell under the label).
 */
public class GMenu extends GWidget
{
	/**
	 * Keep the constants below in step with this list: each one is the bit at its name's place
	 * counted from 0x100, so Choice is 0x100, NoTitle 0x10000 and Output 0x4000000.
	 */
	public static final String flagsList = GWidget.flagsList
		+ ",Choice,Button,Toggle,Cascade,Sticky,Embed,Horizontal,Inline,NoTitle,AutoColumns"
		+ ",Dialog,Exclusive,Popup,Scroll,Sort,Icon,Separator,Hover,Output,Wrap";

	public static final int CHOICE = 0x100;
	public static final int BUTTON = 0x200;
	public static final int TOGGLE = 0x400;
	public static final int NOTITLE = 0x10000;
	public static final int AUTOCOLUMNS = 0x20000;
	public static final int OUTPUT = 0x4000000;

	/** Items of the menu */
	protected String[] items = new String[0];
	/** Current item (1-based, 0 for none) */
	protected int item;
	/** Mask of the items that are on (toggle menus) */
	protected int mask;
	/** Number of columns (0 for one) */
	protected int ncols;
	/** Width and height of one item and the top of the first one */
	protected int iw, ih, iy0;
	/** Size of the area left of each item for alternate drawing (0 for none) */
	protected int altw, alth;
	/** Item under the pointer (1-based, 0 for none) */
	protected int hover;

	/**
	 * @param parent window the menu pops up in (null: placed later by the caller)
	 * @param name title and label of the menu
	 * @param list comma-separated items
	 * @param def current item (1-based), or the mask of a toggle menu
	 * @param flags flag bits
	 * @param mh handler of the messages
	 */
	public GMenu(Object parent, String name, String list, int def, int flags, MessageHandler mh)
	{
		super("GMenu", parent, name, flags, mh);
		// A toggle menu reads def as its on mask, any other menu as the current item.
		if (is(TOGGLE)) mask = def;
		else item = def;
		setItemList(list);
		open(name);
		if (parent != null) addTo(parent);
	}

	/** For menus of a kind of their own, which set their items themselves. */
	protected GMenu(String type, Object parent, String name, int flags, MessageHandler mh)
	{
		super(type, parent, name, flags, mh);
	}

	/** Opens the menu under a title. */
	public void open(String name)
	{
		open();
		if (name != null) title = name;
		titlew = stringWidth(title);
		setup();
	}

	private void setItemList(String list)
	{
		// Items are split on commas and trimmed but empty ones are kept, so "a,,b" has three
		// items.
		if (list == null || list.trim().length() == 0) {
			items = new String[0];
			return;
		}
		String[] parts = list.split(",");
		for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
		items = parts;
	}

	@Override
	public void setup()
	{
		if (status == -2) status = 1;
		bw = is(32) ? 0 : 2;
		boolean showTitle = !is(NOTITLE) && title != null && title.length() > 0;
		titleh = showTitle ? th + 2 : 0;
		titlew = stringWidth(title);
		// At least one slot is laid out, so an empty menu still has a row and cols is never 0 in
		// the division below.
		int n = Math.max(1, items.length);
		int cols = is(AUTOCOLUMNS) ? n : (ncols > 0 ? Math.min(ncols, n) : 1);
		int wmax = 0;
		for (int i = 1; i <= items.length; i++) wmax = Math.max(wmax, stringWidth(getItemText(i)) + getIndent(i) * tw);
		iw = wmax + 2 * tw + altw;
		ih = Math.max(th + 2, alth);
		iy0 = bw + titleh;
		// Rounds up, e.g. 7 items in 3 columns give 3 rows.
		int rows = (n + cols - 1) / cols;
		// The panel is at least as wide as the title plus one character on each side.
		pw = Math.max(cols * iw, titlew + 2 * tw);
		ph = rows * ih;
		pos.w = bw + pw + bw;
		pos.h = bw + titleh + ph + bw;
		// A fixed width larger than the natural one is shared out evenly over the columns.
		if (fixWidth > pos.w) {
			pos.w = fixWidth;
			pw = pos.w - bw - bw;
			iw = pw / cols;
		}
		// Kept for getItemBox and resize, which need the column count actually used.
		ncolsUsed = cols;
		layout();
	}

	private int ncolsUsed = 1;

	@Override
	public void resize(int mode)
	{
		super.resize(mode);
		// A wider panel widens the items to fill it; they never get narrower than the width from
		// setup.
		if (ncolsUsed > 0 && pw > 0) iw = Math.max(iw, pw / ncolsUsed);
	}

	/** Pops up at the pointer when placed in a plot or other window that is not a widget panel. */
	@Override
	public void addTo(Object parent)
	{
		super.addTo(parent);
		Object p = this.parent;
		// Only a menu placed straight into the panel of a plain window, without a frame of its
		// own, pops up at the pointer.
		if (p instanceof MWindow && !WidgetPanel.isWidgetPanel(p) && panel != null && frame == null
				&& ((MWindow) p).panel == panel.getParent()) {
			MWindow mw = (MWindow) p;
			// Clamped to stay inside the window, e.g. window width 300, menu width 100 and pointer
			// at 250 give x 200.
			pos.x = Math.max(0, Math.min(mw.px, mw.pos.w - pos.w));
			pos.y = Math.max(0, Math.min(mw.py, mw.pos.h - pos.h));
			panel.setBounds(pos.x, pos.y, pos.w, pos.h);
			// Z order 0 draws the menu above the other children of the window.
			mw.panel.setComponentZOrder(panel, 0);
			mw.panel.repaint();
		}
	}

	// ------------------------------------------------------------------ drawing

	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (g == null) return;
		shadowbox(g, 0, 0, pos.w, pos.h, is(32) ? -6 : 0);
		if (titleh > 0) {
			shadowbox(g, bw, bw, pw, titleh, -5);
			g.setColor(theme.cwts == null ? theme.cwfg : theme.getWidgetTitle());
			g.drawString(title, bw + (pw - titlew) / 2, bw + ta + 1);
		}
		for (int i = 1; i <= items.length; i++) {
			MBox b = getItemBox(i);
			// An item is shown as on if its toggle bit is set, or if it is the current item in any
			// menu but a plain button menu.
			boolean on = is(TOGGLE) ? isToggled(i) : (i == item && (is(CHOICE) || !is(BUTTON)));
			if (is(BUTTON)) shadowbox(g, b.x + 1, b.y + 1, b.w - 2, b.h - 2, i == hover ? -1 : 0);
			else if (on || i == hover) {
				g.setColor(i == hover ? theme.cwbs : theme.cwms);
				g.fillRect(b.x, b.y, b.w, b.h);
			}
			if (altw > 0) refreshItemAlt(g, i, new MBox(b.x + 2, b.y + 1, altw - 4, b.h - 2));
			setColor(g, on ? theme.cwfh : theme.cwfg);
			String s = getItemText(i);
			// Button labels are centered; other labels start after the alternate area, one
			// character of padding and the indent.
			int tx = is(BUTTON) ? b.x + (b.w - stringWidth(s)) / 2 : b.x + altw + tw + getIndent(i) * tw;
			g.drawString(s, tx, b.y + (b.h + ta) / 2 - 1);
			// Sub menu items get no check box.
			if (is(TOGGLE) && !items[i - 1].endsWith(">")) {
				int r = Math.max(3, ta / 3);
				int cx = b.x + altw + tw / 2, cy = b.y + b.h / 2;
				if (on) g.fillRect(cx - r / 2, cy - r / 2, r, r);
				else g.drawRect(cx - r / 2, cy - r / 2, r, r);
			}
		}
	}

	/** Draws the alternate area of item i (for example a legend line); nothing by default. */
	@Deprecated
	protected void refreshItemAlt(int i, MBox pos)
	{
		refreshItemAlt(g, i, pos);
	}

	protected void refreshItemAlt(Graphics g, int i, MBox pos)
	{
	}

	/** @return the box of item i (1-based) in the panel */
	public MBox getItemBox(int i)
	{
		int c = Math.max(1, ncolsUsed);
		// Items fill rows first, e.g. with 3 columns item 5 is in row 1, column 1 (from 0).
		int r = (i - 1) / c, k = (i - 1) % c;
		return new MBox(bw + k * iw, iy0 + r * ih, iw, ih);
	}

	/** @return the item (1-based) at pixel x,y, or 0 */
	public int getItemAt(int x, int y)
	{
		for (int i = 1; i <= items.length; i++) {
			MBox b = getItemBox(i);
			if (b.contains(x, y)) return i;
		}
		return 0;
	}

	// ------------------------------------------------------------------ events

	@Override
	protected int processEventMessage(String name, int info, Object data)
	{
		if (name.equals("POINTER")) {
			// A negative info clears the hover instead of looking up the item.
			int h = (info < 0) ? 0 : getItemAt(px, py);
			if (h != hover) {
				hover = h;
				refresh();
			}
			formatReadOut(info);
			return 1;
		}
		if (name.equals("BUTTON")) {
			int i = getItemAt(px, py);
			if (i == 0) {
				// A click outside all items only matters for the right button, which closes the
				// menu unless flag bit 1 is set.
				if (info == 3 && !is(1)) close();
				return 1;
			}
			userAction = true;
			// A click in the area left of an item goes to selectAlt instead of select.
			if (altw > 0 && px < getItemBox(i).x + altw) selectAlt(i, info);
			else select(i, info);
			return 1;
		}
		return -1;
	}

	/** Chooses item i with mouse button (1 left, 2 middle, 3 right). */
	public void select(int i, int button)
	{
		if (i < 1 || i > items.length) return;
		// In pop-up and toggle menus the right button closes instead of choosing; in button and
		// choice menus it chooses like any other button.
		if (button == 3 && !is(BUTTON | CHOICE)) {
			if (!is(1)) close();
			return;
		}
		String it = items[i - 1];
		setActionType();
		if (is(TOGGLE) && !it.endsWith(">")) {
			// Only items 1 to 32 have bits of their own: Java takes int shift counts mod 32, so
			// item 33 flips the bit of item 1.
			mask ^= (1 << (i - 1));
			refresh();
			// The results are updated before the message is sent, so they already hold the new
			// choice.
			output();
			sendWidgetMessage(label, mask, it.toUpperCase());
			return;
		}
		item = i;
		refresh();
		output();
		// Button and choice menus send the item as written; the others send it in upper case.
		sendWidgetMessage(label, i, (is(BUTTON | CHOICE)) ? it : it.toUpperCase());
		// Only pop-up menus close after a choice, and not if flag bit 1 is set.
		if (!is(1) && !is(BUTTON | CHOICE)) close();
	}

	/** Chooses the alternate area of item i; the same as select by default. */
	public void selectAlt(int i, int button)
	{
		select(i, button);
	}

	private void output()
	{
		if (is(OUTPUT) && M != null && M.results != null) M.results.put(label, getValue());
	}

	@Override
	public String getLegend()
	{
		return is(TOGGLE) ? "(LM=Toggle,RM=Close)" : "(LM=Select,RM=Close)";
	}

	// ------------------------------------------------------------------ items and values

	/** @return true if item i is on in a toggle menu */
	boolean isToggled(int i)
	{
		return i >= 1 && i <= 32 && (mask & (1 << (i - 1))) != 0;
	}

	/** @return the indentation of item i in characters */
	int getIndent(int i)
	{
		return 0;
	}

	/** @return the text shown for item i */
	protected String getItemText(int i)
	{
		return items[i - 1];
	}

	/** Replaces the items by a comma-separated list. */
	public void setItems(String list)
	{
		setItemList(list);
		// Dropped if it no longer exists; a toggle mask is kept as it is.
		if (item > items.length) item = 0;
		setup();
		refresh();
	}

	/** Replaces the items by the names of the first n legend entries. */
	public void setItems(GLegend.Entry[] entries, int n)
	{
		String[] s = new String[Math.max(0, n)];
		// A null entry gives an empty item name.
		for (int i = 0; i < n; i++) s[i] = (entries[i] == null) ? "" : entries[i].getName();
		items = s;
		setup();
		refresh();
	}

	/** @return the items as a comma-separated list */
	public String getItems()
	{
		return String.join(",", items);
	}

	public int getItemCount()
	{
		return items.length;
	}

	/** @return item i (1-based), or "" */
	public String getItem(int i)
	{
		return (i >= 1 && i <= items.length) ? items[i - 1] : "";
	}

	/** @return the current item (1-based), or the mask of a toggle menu */
	public int getItemIndex()
	{
		return is(TOGGLE) ? mask : item;
	}

	/** @return the index (1-based) of the named item ignoring case, or 0 */
	public int getItemIndex(String name)
	{
		if (name == null) return 0;
		for (int i = 0; i < items.length; i++) if (items[i].equalsIgnoreCase(name.trim())) return i + 1;
		return 0;
	}

	/** @return the current item name, or the names of the items on in a toggle menu */
	@Override
	public Object getValue()
	{
		if (is(TOGGLE)) {
			return Parser.mask2s(getItems(), mask);
		}
		return getItem(item);
	}

	/** Sets the current item by name (a toggle menu takes a list of names to turn on). */
	@Override
	public void setValue(String value)
	{
		if (value == null) return;
		if (is(TOGGLE)) {
			mask = Parser.mask(getItems(), value, mask);
		} else {
			int i = getItemIndex(value);
			// A number is taken only when no item has that name, e.g. "2" picks item 2 unless an
			// item is called "2".
			if (i == 0 && value.length() > 0 && Character.isDigit(value.charAt(0))) i = Convert.s2l(value);
			if (i > 0) item = i;
		}
		refresh();
	}

	/** Sets the current item by number (1-based), or the mask of a toggle menu. */
	public void setValue(int value)
	{
		if (is(TOGGLE)) mask = value;
		else item = value;
		refresh();
	}

	/** Sets the number of columns (0 for one column, or one row with AutoColumns). */
	public void setColumns(int n)
	{
		ncols = Math.max(0, n);
		// An explicit column count turns AutoColumns off.
		if (n > 0) flags &= ~AUTOCOLUMNS;
		setup();
	}

	/** Reserves an area of w by h pixels left of each item for alternate drawing. */
	public void setAltSize(int w, int h)
	{
		altw = Math.max(0, w);
		alth = Math.max(0, h);
	}

	/** Moves the menu to a corner (TL, TR, BL, BR) of its parent window. */
	public void setCorner(String corner)
	{
		if (corner == null || !(parent instanceof MWindow)) return;
		MWindow mw = (MWindow) parent;
		MBox b = new MBox(0, 0, pos.w, pos.h);
		String c = corner.trim().toUpperCase();
		// Any other corner name leaves that side at 0, so unknown names go to the top left.
		if (c.equals("TR") || c.equals("TOPRIGHT") || c.equals("BR") || c.equals("BOTTOMRIGHT")) b.x = mw.pos.w - pos.w;
		if (c.equals("BL") || c.equals("BOTTOMLEFT") || c.equals("BR") || c.equals("BOTTOMRIGHT")) b.y = mw.pos.h - pos.h;
		setBounds(b);
	}

	@Override
	public Object getKey(String key)
	{
		switch (key.toUpperCase()) {
		case "ITEMS": return getItems();
		case "ITEM": return Convert.l2o(getItemIndex());
		default: return super.getKey(key);
		}
	}

	@Override
	public Object setKey(String key, Object value)
	{
		switch (key.toUpperCase()) {
		case "ITEMS": setItems(Convert.o2s(value)); return value;
		case "ITEM": setValue(Convert.o2l(value)); return value;
		default: return super.setKey(key, value);
		}
	}

	@Override
	public String toString()
	{
		return toList(Convert.o2s(getValue()), getItems());
	}

	/** Processes the answer of a sub menu. */
	@Override
	public int processMessage(Message msg)
	{
		return super.processMessage(msg);
	}
}
