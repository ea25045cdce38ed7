package nxm.sys.libg;

import java.awt.Graphics;

import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Table;

//------------------------------------------------------------------------
//    GDialog(Object parent, String name, int pw, int ph, int flags);
// This window consists of a title and a bottom panel contained by an outer
// box describing a panel to host other widgets.
//------------------------------------------------------------------------
public class GDialog extends GWidget implements WidgetPanel {
	protected boolean  needsResize = true;
	private   String   noCloseButtons;
	private   int      sidePad, resizeGrip, contentHeight, grid, dialog;
	private   Table    widgets;
	//-------------------------------------------------------------
	// Bottom button menu.
	//-------------------------------------------------------------
	public  GMenu   gdialog;
	//-------------------------------------------------------------
	private int      minw, minh, maxh, fullh, maxWidgets;
	private boolean  rollup, resizing, popup = true;
	private GWidget  lastWidget;
	private static String defButtonsList = "Submit,Cancel";
	private static String defNoCloseButtons = null;

	/**
	 * Pop-up protocol: the MPlot popupCount raised here is lowered again in close(), so every such
	 * dialog must be closed exactly once.
	 */
	public GDialog(Object parent, String name, int pw, int ph, String buttonsList, String noCloseList, int flags, MessageHandler mh) {
		// Protocol for use as a pop-up dialog (bw != 0)
		super("GDialog", parent, name, 0x10000000, mh);
		this.noCloseButtons = defNoCloseButtons;
		open();
		if (parent instanceof MPlot)
			((MPlot)parent).popupCount++;
		init(buttonsList, noCloseList, pw, ph, flags);
		addTo(parent);
	}

	public GDialog(Object parent, String name, MessageHandler mh) {
		// protocol for use as a main window (bw == 0)
		super("GDialog", parent, name, 0x10000000, mh);
		this.noCloseButtons = defNoCloseButtons;
		popup = false;
		open();
	}

	public GDialog(Object parent, String name, int pw, int ph, int flags, MessageHandler mh) {
		this(parent, name, pw, ph, defButtonsList, defNoCloseButtons, flags, mh);
	}

 	public GDialog(Object parent, String name, Table table, Table config, int flags, MessageHandler mh) {
 		// Dialog Definition Tables
		super("GDialog", parent, name, flags|0x10000000, mh);
		popup = false;
		open();
		setDialog(defButtonsList, -1);
		addTo(parent);
 	}

	protected void init(String buttonsList, String noCloseList, int pw, int ph, int flags) {
		this.flags    = flags;
		// Negative sizes are counts of character cells and zero picks a 300x200 default; if tw
		// were 8, pw of -50 gives 400 pixels.
		if (pw < 0) pw = -pw*tw;
		if (ph < 0) ph = -ph*th;
		if (pw == 0) pw = 300;
		if (ph == 0) ph = 200;
		open(name, pw, ph);
		setDialog(buttonsList, -1);
		setNoCloseButtonsList(noCloseList);
	}

	@Override
	public void close() {
		if (gdialog != null) gdialog.close();
		if (popup && parent instanceof MPlot)
			((MPlot)parent).popupCount--;
		super.close();
	}

	@Override
	public void setup() {
		bw = 4;
		// The bottom button bar is one text line plus border high, while the title bar omits the
		// border.
		dialog = th + ta + bw;
		titleh = th + ta;
		sidePad = bw * 2;
		resizeGrip = 15;
		grid = 5;
		// Outer size wraps the content pane with side padding, title and button bar; with pw of
		// 300 and sidePad of 8, pos.w is 316.
		pos.w = sidePad + pw + sidePad;
		pos.h = titleh + ph + dialog;
        positionDialog();
  		layout();
	}

	private void positionDialog() {
		if (null == gdialog)
			return;
        // Center the dialog horizontally and vertically
        gdialog.pos.x = (pos.w - gdialog.pos.w) / 2;
        // Centres the menu vertically inside the bottom bar, below the content pane.
        gdialog.pos.y = pos.h - dialog + (dialog - gdialog.pos.h) / 2;
		gdialog.setBounds(gdialog.pos);
	}

	@Override
	public void resize(int mode) {
		super.resize(mode);

		// Keep the dialog within the parent window, but no shorter than its widgets need
		if (parent instanceof MWindow) {	// within MDI frame
			MWindow mw = (MWindow)parent;
			// Never taller than the enclosing MWindow, but never shorter than the stacked widgets
			// need.
			if (pos.h > mw.pos.h) {
				pos.h = Math.max(mw.pos.h, minDialogHeight());
			}
		}
		pw = pos.w - sidePad - sidePad;
		ph = pos.h - titleh - dialog;
		// While rolled up only the title shows, so widgets are not repositioned.
		if (rollup) return;
		positionDialog();
		// Layout other widget in the panel
		if ((null == widgets) || (widgets.size() <= 1))
			return;
		Table.Iterator iter = widgets.iterator();
		GWidget lw = gdialog;
		// Index 0 is always the button menu put first by setDialog, so content widgets start at 1.
		for (int i = 1; i < iter.size; i++) {
			GWidget w = (GWidget)iter.values[i];
			// Only a stretchable last widget is grown to reach the top of the button bar.
			if ((i == iter.size - 1) && w.isStretchable())
				w.pos.h = pos.h - dialog - w.pos.y;
			int ww = pw;
			int wh = w.pos.h;
			if (w.is(0x40000000))
				ww = pw / 2;
			// A widget following a half-width one takes the right half; pw - pw/2 covers an odd
			// width, so pw of 301 splits into 150 and 151.
			if (lw != null && lw.is(0x40000000)) {
				w.pos.x = sidePad + pw / 2;
				ww = pw - pw / 2;
			}
			w.fixWidth(ww);
			if ((ww != w.pos.w) || (wh != w.pos.h)) {
				// need to resize a prompt
				w.pos.w = ww;
				w.pos.h = wh;
			}
			w.setBounds(w.pos);
			lw = w;
		}
	}

	private int minDialogHeight() {
		// Calculate minimum height that will allow all the widgets in this dialog to be laid out vertically
		int h = (gdialog == null || gdialog.is(0x40000000)) ? titleh : titleh + gdialog.pos.h;
		// Add the heights of the other widgets in the panel
		if ((null == widgets) || (widgets.size() <= 1)) {
			return h;
		}
		Table.Iterator iter = widgets.iterator();
		GWidget lw = gdialog;
		for (int i = 1; i < iter.size; i++) {
			GWidget w = (GWidget) iter.values[i];
			int wh = w.pos.h;
			if (!w.is(0x40000000))
				h += w.pos.h;
		}
		return h;
	}

	@Override
	public void setWidgetTheme(Object theme) {
		super.setWidgetTheme(theme);
		if (gdialog != null)
			gdialog.setWidgetTheme(theme);
	}

	@Override
	@Deprecated
	public void paint()
	{
		refresh();
	}

	@Override@ProvisionalUseOnly("Treat this as protected and should only be called by subclass paintComponent methods")
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Nothing to draw without a graphics context or border
		if ((g == null) || (bw == 0)) return;
		int x, y;
		x = y = 0;
		int w, h, th, td;
		w = pos.w;
		h = pos.h;
		th = titleh;
		td = dialog;

		// Draw gradient title bar background (and bottom bar unless rolled up)
		int t = (int)(1*th*0.15);
		for (int i = 1; i < th; i++) {
			if (i < t) g.setColor(MColor.getColorMix(theme.cwbg, theme.cwbs, (double)i/t));
			else g.setColor(MColor.getColorMix(theme.cwbs, theme.cwms, (double)(i-t)/(th-t-1)));
			g.drawLine(x, y+i, x+w, y+i);
			// The same rows, counted from the bottom, paint the button bar.
			if (!rollup) g.drawLine(x, h-i, x+w, h-i);
		}
		g.drawLine(x, y, w, y);

		// Draw title text within top bar
		g.setColor(theme.getWidgetTitle());
		g.drawString(title, w/2-titlew/2, th/2 + ta/2);

		int arw = tw * 2 / 3;
		int yo = rollup ? -arw : arw;
		// Arrow points up when expanded and down when rolled up.
		shadowarrow(g, pos.w-3*arw, th/2+yo, arw, (rollup ? 'd' : 'u'));

		if (rollup) return;

		// Background gray area framed within maximum dimensions
		g.setColor(theme.cwms);
		g.fillRect(x, y+th, w, h-2*th+1);
		g.drawLine(x, h, w, h);
		g.drawLine(w-1, y, w-1, y+h);

		// Framing collar
		g.setColor(theme.cwbg);
		g.drawLine(x, y, x, y+h);
		g.drawLine(w-1, y, w-1, y+h);

		// Framing collar surrounding content area
		g.setColor(theme.cwbs);
		g.drawLine(x+sidePad, y+th-1, w-sidePad-2, y+th-1);
		g.drawLine(x+sidePad-1, y+th, x+sidePad-1, h-td-1);

		// Resize grip
		g.setColor(theme.cwts);
		for (int i = 1; i < resizeGrip; i += 4)
			g.drawLine(w-bw-i, h-bw, w-bw, h-bw-i);

		Table.Iterator e = widgets.iterator();
		// Shows any widget not yet displayed; widgets must already exist, which setDialog ensures.
		for (int i = 0; i < e.size; i++) {
			GWidget w2 = (GWidget)e.values[i];
			if (w2.status != 1)
				w2.display(1);
		}
	}

	// Creates the bottom button menu and registers it as the first widget.
	public void setDialog(String buttonsList, int item) {
		if (null == widgets)
			widgets = new Table();
		// Calling this again replaces the menu under the same "DIALOG" key.
		gdialog = new GMenu(null, "DIALOG", buttonsList, item, 0x25 | 0x1030200, this);
		GWidget w = gdialog;
		minw = Math.max(minw, w.pos.w);
		// The pane is widened to at least the button menu before setup() sizes the window from pw.
		if (minw > pw) pw = minw;
		w.MW      = this;
		w.parent  = this;
		w.setWidgetPanel(this);
		widgets.put("DIALOG", w);
		setup();
		addOn(w.panel);
		// addWidget reads lastWidget to place a widget beside a half-width one.
		lastWidget = w;
	}

	@Override
	public Object addWidget(GWidget w) {
		if (null == widgets)
			widgets = new Table();
		// A widget beside a half-width one needs room for both in the minimum width.
		minw = Math.max(minw, w.pos.w + (lastWidget != null && lastWidget.is(0x40000000) ? lastWidget.pos.w : 0 ));
		w.MW      = this;
		w.parent  = this;
		w.setFlag(37, true);
		w.setWidgetPanel(this);
		int ww = pw;
		int wh = w.pos.h;
		w.pos.x = sidePad;
		w.pos.y = contentHeight + titleh;
		// A half-width widget leaves contentHeight unchanged so the next widget lands on the same
		// row.
		if (w.is(0x40000000))
			ww = pw / 2;
		else
			contentHeight += wh;
		if (lastWidget != null && lastWidget.is(0x40000000)) {
			w.pos.x = sidePad + pw / 2;
			ww = pw / 2;
		}
		minh = Math.max(minh, contentHeight);
		// Content that reaches the pane height grows the pane and the window.
		if (contentHeight >= ph) {
			// Expand dialog height
			ph = contentHeight;
			setup();
			refresh();
		} else if (widgets.size() == maxWidgets) {
			wh = ph - w.pos.y;	// Constrain max number of widgets
		}
		if ((ww != w.pos.w) || (wh != w.pos.h)) {
			w.pos.w = ww;
			w.pos.h = wh;
		}
		w.setBounds(w.pos);
		w.MW.panel.add(w.panel);
		if (status == 1)
			w.display(1);
		widgets.put(w.label, w);
		lastWidget = w;
		// Each add re-lays out the whole dialog unless a subclass clears needsResize.
		if (needsResize) {
			layout();
			resize(1);
		}
		return w;
	}

	@Override
	public void layoutWidget(GWidget w) {
		// Layout is handled by addWidget and resize
	}

	public Table getWidgets() { return widgets; }

	@Override
	protected int processEventMessage(String name, int info, Object data) {
		if (name.equals("DRAG")) {
			MBox box = (MBox)data;
			if (resizing) {
				// Resizing never goes below the minimum content plus chrome; changes within grid
				// pixels are ignored to avoid repaint churn.
				int nw = Math.max(minw + sidePad + sidePad, box.x + box.w + resizeGrip);
				int nh = Math.max(minh + titleh + dialog, box.y + box.h + resizeGrip);
				if (Math.abs(nw - pos.w) > grid || Math.abs(nh - pos.h) > grid) {
					pos.w = nw;
					pos.h = nh;
					resize(1);
					refresh();
				}
			} else if (box.y > pos.h - dialog/2 && box.x > pos.w - dialog/2) {
				resizing = true;
			} else if (dragging == 1 && (Math.abs(box.w) > grid || Math.abs(box.h) > grid)) {
				pos.x += box.w;
				pos.y += box.h;
				setBounds(pos);
				dragging = 0;
			}
			return 1;
		} else if (name.equals("DRAGBOX") && resizing) {
			resizing = false;
			return 1;

		} else if (name.equals("BUTTON") && info == 1 && py < titleh) {
			// A click in the title toggles rollup; fullh keeps the expanded height for restoring.
			rollup = !rollup;
			if (rollup) {
				fullh = pos.h;
				pos.h = titleh;
			} else {
				pos.h = fullh;
			}
			resize(1);
			refresh();
			return 1;
		}
		return -1;
	}

	@Override
	public int processMessage(Message msg) {
		if (msg.name.equals("DIALOG")) {
			String cmd = (String)msg.data;
			// Send action message
			if (!cmd.equalsIgnoreCase("CANCEL")) {
				Table msgTab = getWidgets();
				int info = gdialog.getItemIndex(cmd);
				sendWidgetMessage(label, info, msgTab);
			}
			// Auto close, unless disabled by flag or by the no-close button list
			if (!is(1) && isCloseButton(cmd))
				close();
		}
		return 1;
	}

	public String getButtonsList() {
		return gdialog.getItems();
	}

	public String getNoCloseButtonsList() {
		return noCloseButtons;
	}

	public boolean isCloseButton(String name) {
		boolean close = true;
		// With no no-close list every button closes; a negative find means the name is not listed.
		if (null != noCloseButtons)
			close = Parser.find(noCloseButtons, name, -1) < 0;
		return close;
	}

	public void setButtonsList(String csv) {
		gdialog.setItems(csv);
	}

	public void setNoCloseButtonsList(String csv) {
		noCloseButtons = csv;
	}

	public void setMaxWidgets(int n) { maxWidgets = n; }
}
