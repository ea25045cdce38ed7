/*
 * An AWT panel with no layout manager that hands its painting to an attached MWindow as "PAINT"
 * messages. If it paints before a window is attached, it draws an outline and its name and records
 * that a refresh is owed. setMWindow then sends "REFRESH" once. While a window is attached,
 * children added or removed get the window's key listener added or removed. Serialization is
 * refused.
 */
package nxm.sys.libg;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import nxm.sys.inc.InternalUseOnly;

/** A Panel that hands its painting to an MWindow.
**/

public class MPanel
	extends Panel
{
	private static final long serialVersionUID = 2012021090311L;

	@InternalUseOnly
	public static final String UNSERIALIZABLE_MPANEL_OBJECT_MESSAGE =
		"nxm.sys.libg.MPanel does NOT currently support Java Serialization";

	/** Owning MWindow, if set. **/
	public transient MWindow MW;

	private String registryName;
	private boolean needrefresh = false;

	public MPanel()
	{
		// With a null layout, children keep whatever bounds they are given.
		setLayout(null);
	}

	public MPanel(String name)
	{
		this();
		registryName = name;
	}

	public void setMWindow(MWindow mw)
	{
		MW = mw;
		// Sends the owed REFRESH only if a placeholder paint happened before the window was
		// attached, then clears the flag.
		if (needrefresh) {
			MW.process("REFRESH", 0, null);
		}
		needrefresh = false;
	}

	public void update(Graphics g)
	{
		// Calls paint directly, skipping AWT's default background clear in update.
		paint(g);
	}

	public void paint(Graphics g)
	{
		// A placeholder frame is drawn with the name at (10,20) until a window is attached.
		if (MW == null) {
			Dimension d = getSize();
			g.setClip(0, 0, d.width, d.height);
			g.drawRect(0, 0, d.width, d.height);
			if (registryName != null) {
				g.drawString(registryName, 10, 20);
			}
			needrefresh = true;
		} else {
			MW.process("PAINT", 0, g);
		}
		// The superclass paint still runs so child components are drawn over the panel.
		super.paint(g);
	}

	public boolean isFocusable()
	{
		return true;
	}

	// Add adapters --------------------------------------------------------

	public Component add(Component comp)
	{
		// The key listener is attached only if the window is set at add time; components added
		// earlier never receive it.
		if (MW != null) {
			comp.addKeyListener(MW.hkl);
		}
		return super.add(comp);
	}

	public Component add(String name, Component comp)
	{
		if (MW != null) {
			comp.addKeyListener(MW.hkl);
		}
		return super.add(name, comp);
	}

	public Component add(Component comp, int index)
	{
		if (MW != null) {
			comp.addKeyListener(MW.hkl);
		}
		return super.add(comp, index);
	}

	public void add(Component comp, Object constraints)
	{
		if (MW != null) {
			comp.addKeyListener(MW.hkl);
		}
		super.add(comp, constraints);
	}

	public void add(Component comp, Object constraints, int index)
	{
		if (MW != null) {
			comp.addKeyListener(MW.hkl);
		}
		super.add(comp, constraints, index);
	}

	// Remove adapters -----------------------------------------------------

	public void remove(Component comp)
	{
		// Only detaches the listener if a window is set when the component is removed.
		if (MW != null) {
			comp.removeKeyListener(MW.hkl);
		}
		super.remove(comp);
	}

	public void removeNotify()
	{
		super.removeNotify();
	}

	// Serialize is unsupported --------------------------------------------

	private void writeObject(ObjectOutputStream oos)
		throws IOException
	{
		throw new UnsupportedOperationException(
			UNSERIALIZABLE_MPANEL_OBJECT_MESSAGE);
	}

	private void readObject(ObjectInputStream ois)
		throws IOException, ClassNotFoundException
	{
		throw new UnsupportedOperationException(
			UNSERIALIZABLE_MPANEL_OBJECT_MESSAGE);
	}

}
