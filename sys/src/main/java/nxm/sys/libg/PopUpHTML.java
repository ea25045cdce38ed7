package nxm.sys.libg;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JWindow;

import nxm.sys.lib.Table;

/** A small window beside the pointer of a plot that lists the entries of a table as an HTML
 *  table (for example the properties of a selected map object). Closed by {@link #close()} or by
 *  a click in it.
**/

public class PopUpHTML
{
	private JWindow window;

	public PopUpHTML(Table table, MPlot MP)
	{
		// Without a showing panel nothing is built and window stays null, so close() does nothing.
		// getLocationOnScreen below also needs a showing component.
		if (MP == null || MP.panel == null || !MP.panel.isShowing()) return;
		final String html = toHTML(table);
		final Component owner = MP.panel;
		final Point p = new Point(MP.px + 12, MP.py + 12);
		Runnable r = () -> {
			JEditorPane pane = new JEditorPane("text/html", html);
			pane.setEditable(false);
			window = new JWindow(javax.swing.SwingUtilities.getWindowAncestor(owner));
			window.getContentPane().add(new JScrollPane(pane));
			pane.addMouseListener(new java.awt.event.MouseAdapter() {
				@Override public void mouseClicked(java.awt.event.MouseEvent e) { close(); }
			});
			window.pack();
			// Caps the packed size at 400 by 300 pixels, and the scroll pane shows the rest.
			window.setSize(Math.min(window.getWidth(), 400), Math.min(window.getHeight(), 300));
			Point s = owner.getLocationOnScreen();
			window.setLocation(s.x + p.x, s.y + p.y);
			window.setVisible(true);
		};
		// Swing components belong on the event dispatch thread. A caller already on it gets the
		// window built at once.
		if (EventQueue.isDispatchThread()) r.run();
		else EventQueue.invokeLater(r);
	}

	/** @return the table as an HTML table of key and value rows */
	public static String toHTML(Table table)
	{
		StringBuilder sb = new StringBuilder("<html><body><table border=1 cellspacing=0>");
		if (table != null) {
			for (Object key : table.getKeys()) {
				sb.append("<tr><td><b>").append(escape(String.valueOf(key))).append("</b></td><td>")
				  .append(escape(String.valueOf(table.get(String.valueOf(key))))).append("</td></tr>");
			}
		}
		return sb.append("</table></body></html>").toString();
	}

	private static String escape(String s)
	{
		// The ampersand must be replaced first, or the entities added for < and > would be escaped
		// a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Closes the window. */
	public void close()
	{
		Runnable r = () -> {
			if (window != null) {
				window.dispose();
				window = null;
			}
		};
		if (EventQueue.isDispatchThread()) r.run();
		else EventQueue.invokeLater(r);
	}
}
