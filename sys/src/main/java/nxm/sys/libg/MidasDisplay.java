package nxm.sys.libg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ComponentEvent;

/** Basic framework for the Display master within the Midas command.
**/

public class MidasDisplay
	extends MJPanel
{
	private static final long serialVersionUID = 2012020910311L;

	/** Create display panel. **/
	public MidasDisplay()
	{
		this("MidasDisplay");
	}

	/** Create display panel. **/
	protected MidasDisplay(String name) {
		super(name);

		setBackground(Color.black);
		setForeground(Color.red);
		setSize(100,100);
		setPreferredSize(new Dimension(100,100));
		setLayout(new GridLayout(1,1));
		// Listens to its own resizes so it can resize the attached window.
		addComponentListener(this); // MidasDisplay, not MWindow
		Theme.initialize();
	}

	// Paint

	public void paintComponent(Graphics g)
	{
		// With no children, paints a notice instead of the normal content.
		if (this.getComponents().length == 0) {
			// Inform user that the window is closed
			paintComponentBasic(g, this.getTitle() + 
				": Close Popup to push back into panel");
			return;
		}
		super.paintComponent(g);
	}

	// Methods

	void add(MWindow mw)
	{
		// A window with no owner becomes its own owner.
		if (mw.MW == null) {
			mw.MW = mw;
		}
		this.setMWindow(mw);
		mw.isMidasDisplayWithSwingPopups =
			Theme.getOption(128);
		mw.setSize(this.getWidth(), this.getHeight());
		add(mw.panel);
		mw.process("REFRESH", 0);
	}

	// ComponentListener
	public void componentResized(ComponentEvent e)
	{
		// The window follows resizes only while its panel is visible.
		if (MW != null && MW.isPanelVisible()) {
			MW.setSize(getWidth(), getHeight());
		}
	}

	// Object ---------------------------------------------------

	public String toString()
	{
		return this.getClass().getName();
	}

}
