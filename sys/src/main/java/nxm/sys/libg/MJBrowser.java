package nxm.sys.libg;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

import nxm.sys.lib.Shell;

/** A simple HTML viewer (for help pages): shows a page given by URL or file path and follows
 *  the links clicked in it.
**/

public class MJBrowser
	extends JScrollPane
{
	private static final long serialVersionUID = 2012021190311L;

	private final JEditorPane pane;

	public MJBrowser()
	{
		pane = new JEditorPane();
		// The pane must stay uneditable, because a JEditorPane reports hyperlink clicks only when
		// it cannot be edited.
		pane.setEditable(false);
		pane.setContentType("text/html");
		pane.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
				setPage(e.getURL());
			}
		});
		setViewportView(pane);
	}

	/** Shows the page at a URL. @return true if it could be read */
	public boolean setPage(URL url)
	{
		try {
			pane.setPage(url);
			return true;
		} catch (IOException e) {
			Shell.warning("MJBrowser: cannot show " + url + ": " + e.getMessage());
			return false;
		}
	}

	/** Shows the page at a URL or file path. @return true if it could be read */
	public boolean setPage(String path)
	{
		if (path == null) return false;
		try {
			URL url = (path.indexOf(':') > 1) ? new URL(path) : new File(path).toURI().toURL();
			return setPage(url);
		} catch (IOException e) {
			Shell.warning("MJBrowser: bad page '" + path + "': " + e.getMessage());
			return false;
		}
	}

	/** Shows an HTML text. */
	public void setText(String html)
	{
		pane.setContentType("text/html");
		pane.setText(html);
		pane.setCaretPosition(0);
	}

	public String getText()
	{
		return pane.getText();
	}
}
