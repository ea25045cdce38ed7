package nxm.sys.prim;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import nxm.sys.lib.Message;
import nxm.sys.lib.Table;
import nxm.sys.libg.GPanelSetup;
import nxm.sys.libg.GPrimitive;
import nxm.sys.libg.GWidget;
import nxm.sys.libg.MJPanel;
import nxm.sys.libg.MPanel;
import nxm.sys.libg.MWindow;
import nxm.sys.libg.WidgetPanel;

/**
 * Opens a panel window: a column of control widgets on the left and named panes on the right in
 * which other graphics commands place their windows.
 * <p>
 * Arguments: TITLE of the window, PANES a list of pane names, separated by | (or by commas in
 * quotes), laid out in a grid of
 * /COLS columns). Each pane is put in the WIN table of the registry under its name, so a plot
 * started with /ID=name draws in it. Widgets made by GCONTROL with /PANEL=id of this panel
 * (PANEL by default) are stacked in the control column, /CW pixels wide. /POS=x,y,w,h places
 * the window. The panel ends when its window is closed or it is sent EXIT.
 */
public class panel extends GPrimitive implements WidgetPanel
{
	/** A place for a window inside the panel: its name, its title and the window that shows it. */
	public class Pane
	{
		public String name;
		public String title;
		public MWindow MW;

		Pane(String name, String title, MWindow mw)
		{
			this.name = name;
			this.title = title;
			this.MW = mw;
		}

		@Override
		public String toString() { return "Pane[" + name + "]"; }
	}

	private final List<Pane> panes = new ArrayList<>();
	private final List<GWidget> widgets = new ArrayList<>();
	private int controlWidth, controlHeight, ncols;
	private static final int GAP = 4;

	@Override
	public int open()
	{
		String title = MA.getS("TITLE", "Panel");
		String paneList = MA.getS("PANES", "");
		// At least one column, so the grid arithmetic in layoutPanes never divides by zero.
		ncols = Math.max(1, MA.getL("/COLS", 1));
		GPanelSetup main = new GPanelSetup(title, this);
		setMWindow(main);
		main.open();
		main.setTitle(title);
		main.setPos(MA.getS("/POS", ""), new int[] {100, 100, paneList.length() > 0 ? 900 : 300, paneList.length() > 0 ? 560 : 360});
		controlWidth = MA.getL("/CW", paneList.length() > 0 ? 240 : main.pos.w);

		// Entry 0 is always the whole panel (APP) and is never put in the WIN table; loops over
		// panes start at 1 for that reason.
		panes.add(new Pane("APP", title, main));
		Table win = getWinTable();
		if (paneList.length() > 0) {
			// Names may be split by commas or |, and empty names are skipped. The WIN key is upper
			// case, while the title keeps the case as given. With a repeated name, the later pane
			// replaces the earlier in the table, but both stay in the list.
			for (String pn : paneList.split("[,|]")) {
				String n = pn.trim();
				if (n.length() == 0) continue;
				GPanelSetup pw = new GPanelSetup(n, this);
				pw.open();
				pw.setTitle(n);
				Pane pane = new Pane(n.toUpperCase(), n, pw);
				panes.add(pane);
				win.put(pane.name, pane);
			}
		}
		// The main window must be placed before its panel is used below; with no panel, the panes
		// are never embedded.
		main.addTo((Object) null);
		if (main.panel != null) {
			for (int i = 1; i < panes.size(); i++) {
				MWindow pw = panes.get(i).MW;
				if (pw.panel == null) continue;
				main.panel.add(pw.panel);
				// Makes the pane a child of the main window, so it is shown inside it.
				pw.MW = main;
				pw.status = 1;
				pw.panel.addComponentListener(new ComponentAdapter() {
					// Keeps the windows placed in this pane filling it whenever the pane changes
					// size.
					@Override public void componentResized(ComponentEvent e) { fillChildren(pw); }
				});
			}
			main.panel.addComponentListener(new ComponentAdapter() {
				@Override public void componentResized(ComponentEvent e) { layoutPanes(); }
			});
		}
		layoutPanes();
		return 0;
	}

	private Table getWinTable()
	{
		Object w = M.registry.get("WIN");
		if (w instanceof Table) return (Table) w;
		Table t = new Table();
		M.registry.put("WIN", t);
		return t;
	}

	/** Places the panes in a grid right of the control column. */
	private synchronized void layoutPanes()
	{
		MWindow main = MW;
		if (main == null || main.panel == null) return;
		// Before the window is shown, its size is 0, so the size from /POS is used instead.
		int w = main.panel.getWidth() > 0 ? main.panel.getWidth() : main.pos.w;
		int h = main.panel.getHeight() > 0 ? main.panel.getHeight() : main.pos.h;
		int np = panes.size() - 1;
		if (np <= 0) return;
		// The control column takes at most half the width. For example, w=900, h=560, /CW=240, 3
		// panes and 2 columns give x0=244, rows=2, pw=(900-244-8)/2=324 and ph=(560-12)/2=274.
		int x0 = Math.min(controlWidth, w / 2) + GAP;
		int rows = (np + ncols - 1) / ncols;
		// Never smaller than 10 pixels, even when the window is tiny.
		int pw = Math.max(10, (w - x0 - GAP * ncols) / ncols);
		int ph = Math.max(10, (h - GAP * (rows + 1)) / rows);
		for (int i = 0; i < np; i++) {
			MWindow m = panes.get(i + 1).MW;
			int c = i % ncols, r = i / ncols;
			m.setBounds(x0 + c * (pw + GAP), GAP + r * (ph + GAP), pw, ph);
			fillChildren(m);
		}
	}

	/** Makes the windows placed in a pane fill it. */
	private static void fillChildren(MWindow pane)
	{
		if (pane.panel == null) return;
		int w = pane.panel.getWidth(), h = pane.panel.getHeight();
		for (Component c : pane.panel.getComponents()) {
			MWindow child = (c instanceof MJPanel) ? ((MJPanel) c).MW : (c instanceof MPanel) ? ((MPanel) c).MW : null;
			// Skips the pane itself and any child already at its size, so repeated resize events
			// do not redo the layout.
			if (child != null && child != pane && (child.pos.w != w || child.pos.h != h)) {
				child.setBounds(0, 0, w, h);
				child.resize(1);
			}
		}
	}

	/** Adds a widget to the control column. @return the widget */
	@Override
	public synchronized Object addWidget(GWidget widget)
	{
		MWindow main = MW;
		widget.parent = this;
		widget.MW = main;
		widgets.add(widget);
		if (main != null && main.panel != null && widget.panel != null) {
			int w = Math.max(widget.pos.w, 20);
			// Matches the column width used by layoutPanes; with no panes, the column is the whole
			// window.
			int cw = (panes.size() > 1) ? Math.min(controlWidth, main.pos.w / 2) : main.pos.w;
			widget.fixWidth(cw - 2 * GAP);
			w = Math.max(widget.pos.w, cw - 2 * GAP);
			widget.pos.x = GAP;
			// controlHeight is the sum of h+GAP over the widgets so far, so each new widget lands
			// below the last.
			widget.pos.y = GAP + controlHeight;
			controlHeight += widget.pos.h + GAP;
			widget.setBounds(widget.pos.x, widget.pos.y, w, widget.pos.h);
			main.panel.add(widget.panel);
			widget.resize(1);
			if (widget.status == -2) widget.status = 1;
			main.panel.validate();
			main.panel.repaint();
		}
		return widget;
	}

	/** Lays the control column out again after a widget changed its size. */
	@Override
	public synchronized void layoutWidget(GWidget widget)
	{
		int y = GAP;
		for (GWidget w : widgets) {
			if (w.panel == null) continue;
			w.pos.x = GAP;
			w.pos.y = y;
			// Bounds are set only when changed, so no extra resize events are raised.
			if (w.panel.getY() != y || w.panel.getHeight() != w.pos.h || w.panel.getWidth() != w.pos.w)
				w.panel.setBounds(w.pos.x, w.pos.y, w.pos.w, w.pos.h);
			y += w.pos.h + GAP;
		}
		// This keeps controlHeight equal to the sum of h+GAP, the same rule addWidget follows.
		controlHeight = y - GAP;
	}

	/** @return the panes: the whole panel first (APP), then the named panes */
	public synchronized Pane[] getPanesArray()
	{
		// Returns a copy taken under the lock, so callers can iterate without holding it.
		return panes.toArray(new Pane[0]);
	}

	/** @return the widgets of the control column */
	public synchronized GWidget[] getWidgets()
	{
		return widgets.toArray(new GWidget[0]);
	}

	/**
	 * @param name pane name (APP for the whole panel)
	 * @return a PNG picture of the pane, or null if there is no such pane
	 */
	public ByteArrayOutputStream handleMobileRequest(String name)
	{
		Pane pane = null;
		// Matching ignores case; if names repeat, the last match wins.
		for (Pane p : getPanesArray()) if (p.name.equalsIgnoreCase(name)) pane = p;
		if (pane == null || pane.MW == null || pane.MW.panel == null) return null;
		Container c = pane.MW.panel;
		// BufferedImage rejects a zero width or height, which a pane not yet shown has.
		int w = Math.max(1, c.getWidth()), h = Math.max(1, c.getHeight());
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.createGraphics();
		c.printAll(g);
		g.dispose();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", baos);
		} catch (IOException e) {
			// A failed encoding gives null, the same as an unknown pane.
			return null;
		}
		return baos;
	}

	/** Draws a pane that holds no window yet: its name, so the layout can be seen. */
	public void paintComponent(GPanelSetup gp, Graphics g)
	{
		// Only named panes are drawn this way, never the main window.
		if (g == null || gp.panel == null || gp == MW) return;
		if (gp.panel.getComponentCount() == 0) {
			g.setColor(gp.theme.cfg);
			g.drawRect(0, 0, gp.pos.w - 1, gp.pos.h - 1);
			g.drawString(gp.getTitle(), 8, 16);
		}
	}

	@Override
	public int process()
	{
		if (MW == null || MW.status == -3) return 9;
		return -1;
	}

	@Override
	public int processMessage(Message msg)
	{
		String n = (msg.name == null) ? "" : msg.name.toUpperCase();
		if (n.equals("WINDOW")) {
			if ("CLOSED".equals(msg.data)) setState(9);
			return 0;
		}
		if (n.equals("REFRESH")) {
			if (MW != null) MW.refresh();
			return 0;
		}
		return super.processMessage(msg);
	}

	@Override
	public int close()
	{
		Table win = getWinTable();
		for (int i = 1; i < panes.size(); i++) {
			Pane p = panes.get(i);
			// Only entries still pointing at this pane are removed, so a pane registered later
			// under the same name by someone else stays.
			if (win.get(p.name) == p) win.remove(p.name);
		}
		if (win.size() == 0) M.registry.remove("WIN");	// a macro's pipe ends when the registry is back to its static entries
		// Iterates over a copy of the widget list.
		for (GWidget w : getWidgets()) w.close();
		if (MW != null) MW.close();
		return 0;
	}
}
