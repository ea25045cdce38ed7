package nxm.sys.libg;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JPanel;

import nxm.sys.inc.InternalUseOnly;

/** A Swing panel that hands its painting to the MWindow that owns it.
**/

public class MJPanel
	extends JPanel
	implements ComponentListener
{
	private static final long serialVersionUID = 2012021090312L;

	@InternalUseOnly
	public static final String UNSERIALIZABLE_MJPANEL_OBJECT_MESSAGE =
		"nxm.sys.libg.MJPanel does NOT currently support Java Serialization";

	/** Owning MWindow, if set. **/
	public transient MWindow MW;

	/** Title, drawn while the panel holds no window. **/
	private String title;
	/**
	 * Set by a paint that came before the owner was set; setMWindow reads and clears it.
	 */
	private boolean needrefresh = false;

	public MJPanel()
	{
		this("");
	}

	public MJPanel(String name)
	{
		// No layout manager, so children keep whatever bounds they are given.
		super(null);
		setName(name);
		title = name;
		setOpaque(true);
		setDoubleBuffered(Theme.getOption(32));
	}

	public void setMWindow(MWindow mw)
	{
		MW = mw;
		// A paint that came before the owner was set is made up for with one REFRESH.
		if (needrefresh && MW != null) {
			MW.process("REFRESH", 0, null);
		}
		// Cleared in every case, including when the owner is set to null.
		needrefresh = false;
	}

	public MWindow getMWindow()
	{
		return MW;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	/** Paints through the owning window when this panel is its drawing area. **/
	@Override
	public void paintComponent(Graphics g)
	{
		// With no owner, the panel draws its title and remembers that the owner must repaint once
		// it is set.
		if (MW == null) {
			paintComponentBasic(g, title);
			needrefresh = true;
		} else if (MW.panel == this) {
			MW.process("PAINT", 0, g);
		} else {
			super.paintComponent(g);
		}
	}

	/** Clears the panel and draws an outline with a line of text. **/
	public void paintComponentBasic(Graphics g, String text)
	{
		super.paintComponent(g);
		Dimension d = getSize();
		g.setColor(getForeground());
		// The outline uses width-1 and height-1 so its right and bottom edges fall inside the
		// panel.
		g.drawRect(0, 0, d.width - 1, d.height - 1);
		if (text != null) {
			g.drawString(text, 10, 20);
		}
	}

	@Override
	public boolean isFocusable()
	{
		return true;
	}

	@Override
	public Component add(Component comp)
	{
		// A child added after the owner is set gets the owner's key listener, so key presses in it
		// reach the window. Children added before then do not get it.
		if (MW != null && MW.hkl != null) {
			comp.addKeyListener(MW.hkl);
		}
		return super.add(comp);
	}

	@Override
	public void remove(Component comp)
	{
		// Mirrors add so the child no longer reports keys to the window.
		if (MW != null && MW.hkl != null) {
			comp.removeKeyListener(MW.hkl);
		}
		super.remove(comp);
	}

	// ComponentListener: a panel holding windows keeps its children at its own size

	@Override
	public void componentResized(ComponentEvent e)
	{
	}

	@Override
	public void componentMoved(ComponentEvent e) { }

	@Override
	public void componentShown(ComponentEvent e) { }

	@Override
	public void componentHidden(ComponentEvent e) { }

	// Serialize is unsupported --------------------------------------------

	private void writeObject(ObjectOutputStream oos)
		throws IOException
	{
		// Any attempt to serialize or deserialize throws, whatever the state of the panel.
		throw new UnsupportedOperationException(UNSERIALIZABLE_MJPANEL_OBJECT_MESSAGE);
	}

	private void readObject(ObjectInputStream ois)
		throws IOException, ClassNotFoundException
	{
		throw new UnsupportedOperationException(UNSERIALIZABLE_MJPANEL_OBJECT_MESSAGE);
	}
}
