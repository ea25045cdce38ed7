package nxm.sys.libg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Message;
import nxm.sys.lib.Shell;

/**
 * The base of every window drawn by the graphics library (plots, widgets, text windows).
 * <p>
 * An MWindow is not itself a component: it owns a drawing {@link #panel} (an {@link MJPanel},
 * or an {@link MPanel} when the theme does not ask for Swing) that hands its painting back to
 * {@link #paintComponent(Graphics)}, and it listens to the mouse, the keyboard and the size of
 * that panel. Mouse and window events are passed to {@link #process(String,int,Object)} by name
 * (BUTTON, POINTER, DRAG, DRAGBOX, KEYPRESS, WINDOW, PAINT, REFRESH), which hands them to
 * {@link #preprocess(String,int,Object,MouseEvent)}; by default these become messages for the
 * message handler {@link #mh}.
 * <p>
 * A window given no container is placed in a frame of its own ({@link MJFrame}); otherwise its
 * panel is added to the parent's panel or container.
 * <p>
 * Status: -2 created, 0 hidden, 1 shown and active, -3 closed.
 */
public class MWindow implements MessageHandler, MouseListener, MouseMotionListener, KeyListener,
		ComponentListener, FocusListener {

	/** Name of the window (title of its frame) */
	public String name = "";
	/** Handler that receives the messages of this window */
	public MessageHandler mh;
	/** The parent this window was added to (frame, window, container or owner) */
	public Object parent;
	/** The top window whose frame holds this window (itself for a window in its own frame) */
	public MWindow MW;
	/** Drawing area of the window */
	public Container panel;
	/** Own frame, if the window has one */
	public nxm.sys.inc.MidasFrame frame;
	/** Position and size of the panel */
	public MBox pos = new MBox(0, 0, 400, 300);
	/** Drag box: start point in x,y and extent in w,h (negative while dragging up/left) */
	public MBox box = new MBox();
	/** Last pointer position in panel pixels */
	public int px, py;
	/** Last mouse button pressed (1 left, 2 middle, 3 right) */
	public int button;
	/** Drag state: >0 rubber box of that button, <0 drag consumed by a subclass, 0 none */
	public int dragging;
	/** Window status: -2 created, 0 hidden, 1 active, -3 closed */
	public int status = -2;
	/** Colours of the window */
	public Theme theme;
	/** Graphics context of the current paint */
	public Graphics g;
	/** Font of the window and its metrics */
	public Font font;
	public FontMetrics fm;
	/** Key listener giving on-line help (F1) */
	@InternalUseOnly
	public HelpKeyListener hkl;
	/** True while the pointer is inside the panel */
	public boolean pactive;
	/** Key code of the last key pressed */
	public int keycode;
	/** Event filter mask: NoMouse,NoKeyBoard,NoIconify,NoMove,NoRefresh,NoPushPop,NoMiddleMouse */
	public int eventFilter;
	/** Mask of warnings to give */
	public int warningsMask;
	/** Colour of the cross hairs (drawn in XOR mode) */
	public Color crossHairsColor = Color.white;
	/** True while a scroll bar is being dragged */
	public boolean isScrolling;
	/** True when the window sits in a MidasDisplay that pops out with Swing */
	public boolean isMidasDisplayWithSwingPopups;

	/** Window title and the alternate title shown after it */
	protected String title = "";
	protected String altTitle;
	/** Status bar text */
	protected String statusBar;
	/** Frame holding this window while it is popped out of its container */
	private MJFrame popFrame;
	private Container popParent;
	private boolean listening;
	/** Size of the panel the window was last laid out for */
	private int laidW = -1, laidH = -1;

	/**
	 * A window is its own top window until addTo places it inside another.
	 */
	public MWindow() {
		MW = this;
	}

	public MWindow(String name, MessageHandler mh) {
		this(name, mh, null);
	}

	public MWindow(String name, MessageHandler mh, Object parent) {
		// A null name becomes "", which is also the first title.
		this.name = (name == null) ? "" : name;
		this.title = this.name;
		this.mh = mh;
		this.parent = parent;
		MW = this;
		theme = Theme.global();
	}

	// ------------------------------------------------------------------ life cycle

	/** Makes the drawing panel, the font and the listeners. A second call does nothing new. */
	public void open() {
		if (theme == null) theme = Theme.global();
		if (hkl == null) hkl = new HelpKeyListener(this);
		if (panel == null && !Shell.isHeadless()) {
			// The theme option chooses the MJPanel over the MPanel.
			if (Theme.getOption(4)) {
				MJPanel p = new MJPanel(name);
				p.setMWindow(this);
				panel = p;
			} else {
				MPanel p = new MPanel(name);
				p.setMWindow(this);
				panel = p;
			}
			panel.setBackground(theme.cbg);
			panel.setForeground(theme.cfg);
			panel.setSize(pos.w, pos.h);
		}
		if (font == null) font = theme.getFont();
		if (panel != null) {
			panel.setFont(font);
			fm = panel.getFontMetrics(font);
			addListeners();
		}
		// A closed window that is opened again counts as created.
		if (status == -3) status = -2;
	}

	private void addListeners() {
		// open may be called again. The flag keeps each listener registered once, since otherwise
		// every event would arrive twice.
		if (listening || panel == null) return;
		listening = true;
		panel.addMouseListener(this);
		panel.addMouseMotionListener(this);
		panel.addKeyListener(this);
		panel.addKeyListener(hkl);
		panel.addComponentListener(this);
		panel.addFocusListener(this);
		panel.setFocusable(true);
	}

	/** Places the window: a null parent or a plain owner gives it a frame of its own. */
	public void addTo(Object parent) {
		if (panel == null) open();
		if (parent != null) this.parent = parent;
		Object p = this.parent;
		// With no panel the window stays hidden.
		if (panel == null) { status = 0; return; }	// headless
		if (p instanceof MidasDisplay) {
			((MidasDisplay) p).add(this);
			status = 1;
			return;
		}
		// A window is never added to its own panel. A nested window shares the top window of its
		// parent.
		if (p instanceof MWindow && ((MWindow) p).panel != null && p != this) {
			MWindow pw = (MWindow) p;
			MW = pw.MW;
			pw.panel.add(panel);
			panel.setBounds(pos.x, pos.y, pos.w, pos.h);
		} else if (p instanceof Container && !(p instanceof Window)) {
			MW = this;
			((Container) p).add(panel);
		} else if (p instanceof nxm.sys.inc.MidasFrame) {
			frame = (nxm.sys.inc.MidasFrame) p;
			frame.setMWindow(this);
			frame.add(panel);
			frame.display(1);
		} else {
			openFrame();
		}
		status = 1;
		panel.setVisible(true);
		refresh();
	}

	/** Opens a frame of its own at pos, titled with the window title. */
	protected void openFrame() {
		MW = this;
		// An x or y of zero or less puts the frame at 20 or 30 instead.
		MJFrame f = new MJFrame(getFullTitle(), new MBox(pos.x <= 0 ? 20 : pos.x, pos.y <= 0 ? 30 : pos.y, pos.w, pos.h));
		frame = f;
		f.setMWindow(this);
		f.getContentPane().setLayout(new java.awt.BorderLayout());
		f.add(panel);
		f.pack();
		// The frame is sized after pack, when its insets are known, so the content area is exactly
		// pos.w by pos.h.
		f.setSize(pos.w + f.getInsets().left + f.getInsets().right, pos.h + f.getInsets().top + f.getInsets().bottom);
		f.display(1);
	}

	/** Shows the window (mode 1 front, 0 back, -1 iconified, -3 hidden, 2 maximized). */
	public void display(int mode) {
		if (frame != null) frame.display(mode);
		else if (panel != null) panel.setVisible(mode != -3);
		// Any mode but -3 marks the window active, iconified included.
		status = (mode == -3) ? 0 : 1;
	}

	/** Closes the window: the frame is disposed and the panel removed from its parent. */
	public void close() {
		// Closing a second time does nothing.
		if (status == -3) return;
		status = -3;
		// frame is read into f before it is cleared below, because the disposal may run later on
		// the event thread.
		final Object f = frame;
		Runnable r = () -> {
			if (popFrame != null) { popFrame.dispose(); popFrame = null; }
			if (f instanceof Window) ((Window) f).dispose();
			else if (panel != null && panel.getParent() != null) {
				Container c = panel.getParent();
				c.remove(panel);
				c.repaint();
			}
		};
		// The AWT work runs at once on the event thread or in headless mode, and is queued
		// otherwise.
		if (EventQueue.isDispatchThread() || Shell.isHeadless()) r.run();
		else EventQueue.invokeLater(r);
		frame = null;
	}

	public int getStatus() { return status; }

	// ------------------------------------------------------------------ geometry

	/**
	 * Sets pos from x,y,w,h given as text (as /POS gives it, in parentheses or not); the values not
	 * given are taken from def.
	 */
	public void setPos(String s, int[] def)
	{
		// def is copied and needs at least four entries, and values not given keep def. "(10,20)"
		// with def 0,0,400,300 gives pos 10,20,400,300.
		int[] p = def.clone();
		if (s.startsWith("(") && s.endsWith(")")) s = s.substring(1, s.length() - 1);
		String[] v = s.split(",");
		// An empty string leaves all four values at def.
		if (s.length() > 0) for (int i = 0; i < v.length && i < 4; i++) p[i] = Convert.s2l(v[i].trim());
		pos.x = p[0]; pos.y = p[1]; pos.w = p[2]; pos.h = p[3];
	}

	/** Sets the position and size of the panel (screen position of the content for a frame). */
	public void setBounds(int x, int y, int w, int h) {
		pos.x = x; pos.y = y; pos.w = w; pos.h = h;
		if (frame != null) {
			frame.setBounds(new MBox(pos));
			if (frame instanceof MJFrame) ((MJFrame) frame).resizePanel();
		} else if (panel != null) {
			// The panel is left alone when it already has these bounds.
			if (panel.getX() != x || panel.getY() != y || panel.getWidth() != w || panel.getHeight() != h)
				panel.setBounds(x, y, w, h);
		}
	}

	public void setBounds(MBox b) { setBounds(b.x, b.y, b.w, b.h); }

	public void setSize(int w, int h) {
		setBounds(pos.x, pos.y, w, h);
		// After setBounds the frame is resized by its insets, so its content area is w by h.
		if (frame instanceof Window) {
			Window f = (Window) frame;
			java.awt.Insets in = f.getInsets();
			f.setSize(w + in.left + in.right, h + in.top + in.bottom);
		}
		resize(1);
	}

	public void setLocation(int x, int y) { setBounds(x, y, pos.w, pos.h); }

	/** Called after the size changed: the layout is redone and the window redrawn. */
	public void resize(int mode) {
		setup();
		refresh();
	}

	/** Computes the layout of the window from its size; subclasses extend it. */
	public void setup() { }

	/** @return true when the panel is on the screen */
	public boolean isPanelVisible() {
		return panel != null && panel.isShowing();
	}

	// ------------------------------------------------------------------ titles

	public void setTitle(String title) {
		this.title = (title == null) ? "" : title;
		updateFrameTitle();
	}

	public String getTitle() { return title; }

	/** Sets the text shown after the title in the frame (for example a readout). */
	public void setAltTitle(String alt) {
		altTitle = alt;
		updateFrameTitle();
	}

	public void setStatusBar(String text) {
		statusBar = text;
		if (panel instanceof JComponent) ((JComponent) panel).setToolTipText(null);
	}

	private String getFullTitle() {
		// The alt title follows after two spaces: "Plot" and "x=3" give "Plot  x=3".
		return (altTitle == null || altTitle.length() == 0) ? title : title + "  " + altTitle;
	}

	private void updateFrameTitle() {
		if (frame instanceof Frame) {
			final Frame f = (Frame) frame;
			final String t = getFullTitle();
			// Frame titles are only set on the event thread.
			if (EventQueue.isDispatchThread()) f.setTitle(t);
			else EventQueue.invokeLater(() -> f.setTitle(t));
		}
		if (panel instanceof MJPanel) ((MJPanel) panel).setTitle(title);
	}

	// ------------------------------------------------------------------ painting

	public void setGraphics(Graphics g) { this.g = g; }

	public Graphics getGraphics() { return g; }

	/** Paints the background; subclasses call this first, then draw their own parts. */
	public void paintComponent(Graphics g) {
		setGraphics(g);
		if (g == null || theme == null) return;
		g.setColor(theme.cbg);
		// Fills pos.w by pos.h, the size the window was laid out for, not the panel size.
		g.fillRect(0, 0, pos.w, pos.h);
		g.setColor(theme.cfg);
		if (font != null) g.setFont(font);
	}

	@Deprecated
	public void paint(Graphics g) { paintComponent(g); }

	/** Asks for a full repaint. */
	@Deprecated
	public void paint() { refresh(); }

	/** Asks for a repaint of the whole window. */
	public void refresh() {
		if (panel != null) panel.repaint();
	}

	/** Asks for a repaint of one box of the window. */
	public void refresh(MBox b) {
		// One more pixel each way, since drawRect of w by h covers w+1 by h+1 pixels.
		if (panel != null && b != null) panel.repaint(b.x, b.y, b.w + 1, b.h + 1);
	}

	public void clear() { clear(g); }

	public void clear(Graphics g) {
		if (g != null) {
			g.setColor(theme.cbg);
			g.fillRect(0, 0, pos.w, pos.h);
		}
	}

	/** Draws (mode 1) the rubber box of the drag in XOR mode. */
	public void rubberbox(Graphics g, int mode) {
		if (g == null) return;
		// reform works on a copy, so box keeps its signed extent for further DRAG events.
		MBox b = new MBox(box);
		b.reform();
		// In XOR mode, drawing the same box twice erases it.
		g.setXORMode(theme == null ? Color.black : theme.cbg);
		g.setColor(theme == null ? Color.white : theme.cfg);
		g.drawRect(b.x, b.y, b.w, b.h);
		g.setPaintMode();
		// The graphics passed in is disposed here, and callers must not draw with it afterwards.
		g.dispose();
	}

	/** Draws a 3-D looking box; flag 0 raised, -1 sunken, -2 frame, -5 title bar, -6 flat. */
	public void shadowbox(Graphics g, int x, int y, int w, int h, int flag) {
		if (g == null || theme == null) return;
		Color light = theme.cwbg.brighter(), dark = theme.cwbs;
		// The title bar is filled with cwts and gets no edges.
		if (flag == -5) {
			g.setColor(theme.cwts);
			g.fillRect(x, y, w, h);
			return;
		}
		// Raised and sunken boxes are filled one pixel inside the edge. Flag -2 draws edges only.
		if (flag >= 0 || flag == -1) {
			g.setColor(theme.cwbg);
			g.fillRect(x + 1, y + 1, w - 2, h - 2);
		}
		if (flag == -6) {
			g.setColor(theme.cwms);
			g.drawRect(x, y, w - 1, h - 1);
			return;
		}
		boolean sunken = (flag == -1);
		g.setColor(sunken ? dark : light);
		g.drawLine(x, y, x + w - 1, y);
		g.drawLine(x, y, x, y + h - 1);
		g.setColor(sunken ? light : dark);
		g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
	}

	/** Draws a 3-D looking box with a bevel depth pixels wide (0 or 1 for one pixel). */
	public void shadowbox(Graphics g, int x, int y, int w, int h, int flag, int depth)
	{
		int d = Math.max(1, depth);
		// Only the outer ring gets the given flag. The inner rings of a raised box use -2, so the
		// inside is not filled again.
		for (int i = 0; i < d; i++) shadowbox(g, x + i, y + i, w - 2 * i, h - 2 * i, i == 0 ? flag : (flag >= 0 ? -2 : flag));
	}

	/** Draws a 3-D looking box with the graphics of the current paint. */
	public void shadowbox(int x, int y, int w, int h, int flag)
	{
		shadowbox(g, x, y, w, h, flag);
	}

	/** Sets the drawing colour of the current paint. */
	public void setColor(Color c)
	{
		if (g != null && c != null) g.setColor(c);
	}

	/**
	 * Draws a vertical slider: a trough of w by h at x,y and a thumb at fraction f (0 top, 1 bottom).
	 * Flags: 1 thumb active (being dragged), 2 draw the trough, 4 draw arrows at the ends.
	 */
	public static void drawVSlider(int x, int y, int w, int h, double f, int flags, Graphics g, Theme theme) {
		if (g == null) return;
		if (theme == null) theme = Theme.global();
		int arrow = (flags & 4) != 0 ? w : 0;
		if ((flags & 2) != 0) {
			g.setColor(theme.cwbs);
			g.fillRect(x, y, w, h);
		}
		if (arrow > 0) {
			g.setColor(theme.cwfg);
			int cx = x + w / 2;
			g.fillPolygon(new int[]{x + 1, x + w - 1, cx}, new int[]{y + arrow - 2, y + arrow - 2, y + 1}, 3);
			g.fillPolygon(new int[]{x + 1, x + w - 1, cx}, new int[]{y + h - arrow + 2, y + h - arrow + 2, y + h - 1}, 3);
		}
		// The thumb is at least 6 pixels high, or an eighth of the track between the arrows. With
		// h 100, w 10, arrows and f 0.5: arrow 10, th 10, ty = y + 10 + 70*0.5 = y + 45.
		int th = Math.max(6, (h - 2 * arrow) / 8);
		// NaN counts as 0 and f is clamped to 0..1, so the thumb never leaves the track.
		double ff = Math.max(0.0, Math.min(1.0, Double.isNaN(f) ? 0 : f));
		int ty = y + arrow + (int) ((h - 2 * arrow - th) * ff);
		g.setColor((flags & 1) != 0 ? theme.cwfh : theme.cwms);
		g.fillRect(x + 1, ty, w - 2, th);
	}

	// ------------------------------------------------------------------ cursor and focus

	/** Sets the pointer shape by name: Default, Crosshair, Hand, Move, Text, Wait or <dir>Resize. */
	public void setCursor(String cursor) {
		if (panel == null || cursor == null) return;
		String c = cursor.toUpperCase();
		int type = Cursor.DEFAULT_CURSOR;
		if (c.startsWith("CROSS")) type = Cursor.CROSSHAIR_CURSOR;
		else if (c.startsWith("HAND")) type = Cursor.HAND_CURSOR;
		else if (c.equals("MOVE")) type = Cursor.MOVE_CURSOR;
		else if (c.startsWith("TEXT")) type = Cursor.TEXT_CURSOR;
		else if (c.startsWith("WAIT")) type = Cursor.WAIT_CURSOR;
		else if (c.endsWith("RESIZE")) {
			// Names are matched upper-cased, so "neResize" gives NE. An unknown direction gives
			// the move cursor, and any other name the default one.
			String d = c.substring(0, c.length() - 6);
			switch (d) {
			case "N": case "TOP": type = Cursor.N_RESIZE_CURSOR; break;
			case "S": case "BOTTOM": type = Cursor.S_RESIZE_CURSOR; break;
			case "E": case "RIGHT": type = Cursor.E_RESIZE_CURSOR; break;
			case "W": case "LEFT": type = Cursor.W_RESIZE_CURSOR; break;
			case "NE": case "TOPRIGHT": type = Cursor.NE_RESIZE_CURSOR; break;
			case "NW": case "TOPLEFT": type = Cursor.NW_RESIZE_CURSOR; break;
			case "SE": case "BOTTOMRIGHT": type = Cursor.SE_RESIZE_CURSOR; break;
			case "SW": case "BOTTOMLEFT": type = Cursor.SW_RESIZE_CURSOR; break;
			default: type = Cursor.MOVE_CURSOR;
			}
		}
		panel.setCursor(Cursor.getPredefinedCursor(type));
	}

	/** Requests the keyboard focus for the panel. */
	public void getFocus() {
		if (panel != null) panel.requestFocusInWindow();
	}

	public void setTheme(Theme theme) {
		if (theme == null) return;
		this.theme = theme;
		if (panel != null) {
			panel.setBackground(theme.cbg);
			panel.setForeground(theme.cfg);
		}
		refresh();
	}

	// ------------------------------------------------------------------ push / pop

	/** @return true while the window is popped out of its container into a frame of its own */
	public boolean isPopped() { return popFrame != null; }

	public void pop(int mode) { pop(mode, null); }

	/**
	 * Pops the panel out of its container into a frame (mode 1), pushes it back (mode 0), or
	 * toggles (mode -1).
	 */
	public void pop(int mode, GraphicsDevice device) {
		if (panel == null) return;
		if (mode < 0) mode = isPopped() ? 0 : 1;
		if (mode == 1 && !isPopped()) {
			// The former parent is kept so that mode 0 can put the panel back.
			popParent = panel.getParent();
			if (popParent != null) popParent.remove(panel);
			popFrame = new MJFrame(title, new MBox(pos), device == null ? null : device.getDefaultConfiguration());
			popFrame.setMWindow(this);
			popFrame.getContentPane().setLayout(new java.awt.BorderLayout());
			popFrame.add(panel);
			popFrame.display(1);
			if (popParent != null) popParent.repaint();
		} else if (mode == 0 && isPopped()) {
			popFrame.remove(panel);
			popFrame.dispose();
			popFrame = null;
			if (popParent != null) {
				popParent.add(panel);
				popParent.validate();
				popParent.repaint();
			}
		}
		// The layout is redone in every mode, even when nothing was popped or pushed.
		resize(1);
	}

	// ------------------------------------------------------------------ events

	/** Handles an event of the window: PAINT, REFRESH and WINDOW here, the rest through preprocess. */
	public int process(String name, int info, Object data) {
		switch (name) {
		case "PAINT":
			paintComponent((Graphics) data);
			return 1;
		case "REFRESH":
			refresh();
			return 1;
		case "WINDOW":
			if ("CLOSING".equals(data)) {
				// The handler sees WINDOW while the window is still open, and EXIT after it is
				// closed.
				if (mh != null) mh.processMessage(new Message("WINDOW", info, data, mh, this));
				close();
				if (mh != null) mh.processMessage(new Message("EXIT", 0, null, mh, this));
				return 1;
			}
			if ("ICONIFIED".equals(data) || "CLOSED".equals(data)) status = 0;
			else if ("OPENED".equals(data) || "DEICONIFIED".equals(data)) status = 1;
			if (mh != null) mh.processMessage(new Message("WINDOW", info, data, mh, this));
			return 1;
		default:
			return preprocess(name, info, data);
		}
	}

	public int process(String name, int info) { return process(name, info, null); }

	public int preprocess(String name, int info, Object data) {
		return preprocess(name, info, data, null);
	}

	/** Turns an event into a message for the handler; subclasses rename or convert it first. */
	public int preprocess(String name, int info, Object data, MouseEvent e) {
		// NOOP events are never forwarded.
		if (mh != null && !name.equals("NOOP")) mh.processMessage(new Message(name, info, data, mh, this));
		return 1;
	}

	/** Handles a message sent to this window; answers the ones it knows. */
	@Override
	public int processMessage(Message msg) {
		switch (msg.name) {
		case "REFRESH": refresh(); return 1;
		case "CLOSE": case "EXIT": close(); return 1;
		case "TITLE": setTitle(String.valueOf(msg.data)); return 1;
		default: return 0;
		}
	}

	/** Ends a drag that a subclass consumed (scroll or pan). */
	protected void stopScroll() {
		isScrolling = false;
		dragging = 0;
	}

	private static int buttonOf(MouseEvent e) {
		// Any button that is neither middle nor right counts as 1.
		if (SwingUtilities.isMiddleMouseButton(e)) return 2;
		if (SwingUtilities.isRightMouseButton(e)) return 3;
		return 1;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if ((eventFilter & 1) != 0) return;
		// Bit 1 of the mask blocks the mouse. Bit 0x40 drops only the middle button.
		if (buttonOf(e) == 2 && (eventFilter & 0x40) != 0) return;
		px = e.getX(); py = e.getY();
		button = buttonOf(e);
		// Each press starts a new drag box at the pointer with no extent and clears the drag
		// state.
		box.setBounds(px, py, 0, 0);
		dragging = 0;
		if (panel != null) panel.requestFocusInWindow();
		process("BUTTON", button, e);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if ((eventFilter & 1) != 0) return;
		px = e.getX(); py = e.getY();
		boolean first = (dragging == 0);
		box.w = px - box.x;
		box.h = py - box.y;
		// The first DRAG of a gesture carries the button and later ones its negative. A handler
		// that sets dragging nonzero during the first one takes the drag over, and no rubber box
		// is drawn.
		preprocess("DRAG", first ? button : -button, box, e);
		// a drag nobody consumed becomes a rubber box of the pressed button
		if (first && dragging == 0) dragging = button;
		if (dragging > 0 && panel != null) panel.repaint();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if ((eventFilter & 1) != 0) return;
		px = e.getX(); py = e.getY();
		if (dragging > 0) {
			int b = dragging;
			box.w = px - box.x;
			box.h = py - box.y;
			// Moves of two pixels or less in both directions count as a click. A press at 10,10
			// released at 12,11 gives w 2, h 1 and no DRAGBOX.
			if (Math.abs(box.w) > 2 || Math.abs(box.h) > 2) {
				dragging = -b;
				// The handler gets a copy of the box, so it may keep it while box is reused by the
				// next press.
				preprocess("DRAGBOX", b, new MBox(box), e);
			}
			dragging = 0;
			if (panel != null) panel.repaint();
		} else if (dragging < 0) {
			stopScroll();
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) { }

	@Override
	public void mouseEntered(MouseEvent e) {
		pactive = true;
		if (status == 0 || status == -2) status = 1;
	}

	@Override
	public void mouseExited(MouseEvent e) {
		pactive = false;
		// Info -1 tells the handler that the pointer left, while moves send 0.
		if ((eventFilter & 1) == 0) process("POINTER", -1, null);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		if ((eventFilter & 1) != 0) return;
		px = e.getX(); py = e.getY();
		pactive = true;
		process("POINTER", 0, null);
	}

	/** A key pressed becomes a KEYPRESS event with the key code as info. */
	@Override
	public void keyPressed(KeyEvent e) {
		// The key code is kept even when the keyboard is filtered out.
		keycode = e.getKeyCode();
		if ((eventFilter & 2) != 0) return;
		process("KEYPRESS", keycode, e);
	}

	@Override
	public void keyReleased(KeyEvent e) { }

	@Override
	public void keyTyped(KeyEvent e) { }

	/** The panel changed its size (by a frame, a layout or setBounds): the window lays itself out again. */
	@Override
	public void componentResized(ComponentEvent e) {
		// a window still being built (not on the screen yet) is laid out by whoever places it
		if (panel == null || !panel.isShowing()) return;
		int w = panel.getWidth(), h = panel.getHeight();
		// The starting -1 sizes make the first real size always lay the window out. Later events
		// with an unchanged size are ignored.
		if (w != laidW || h != laidH) {
			laidW = w; laidH = h;
			pos.w = w; pos.h = h;
			resize(1);
		}
	}

	@Override
	public void componentMoved(ComponentEvent e) { }

	@Override
	public void componentShown(ComponentEvent e) {
		// A closed window stays closed when its panel is shown or hidden.
		if (status != -3) status = 1;
		refresh();
	}

	@Override
	public void componentHidden(ComponentEvent e) {
		if (status != -3) status = 0;
	}

	@Override
	public void focusGained(FocusEvent e) { pactive = true; }

	@Override
	public void focusLost(FocusEvent e) { }

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + "]";
	}

	/** @return the component that holds the drawing of this window */
	public Component getComponent() { return panel; }
}
