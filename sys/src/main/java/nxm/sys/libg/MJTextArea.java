/*
 * A monospaced, word-wrapping text area that turns mouse and keyboard input into messages for an
 * optional MessageHandler set by setMessageHandler. A release of the middle or right mouse button
 * sends a "MENU" message, and a middle-button press is consumed. Ctrl+X, Ctrl+C and Ctrl+V become
 * "TEXTBOX" messages carrying CUT, COPY or PASTE, and those key events are consumed. The
 * overridden setRows and setColumns resize the component in pixels, which is why open goes through
 * the superclass versions. Java serialization is refused in both directions.
 */
package nxm.sys.libg;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;
import nxm.sys.lib.Shell;

/** Monospace font JTextArea.
*** This is a JTextArea <B>WITHOUT</B> scrollbars.
**/

public class MJTextArea
	extends JTextArea
	implements MessageHandler, KeyListener
{
	private static final long serialVersionUID = 2012020960311L;

	@InternalUseOnly
	public static final String UNSERIALIZABLE_MJTEXTAREA_OBJECT_MESSAGE =
		"nxm.sys.libg.MJTextArea does NOT currently support Java Serialization";

	/**
	 * Holds no handler until setMessageHandler is called; while it is null, the menu and clipboard
	 * messages are dropped but the key events are still consumed.
	 */
	private transient MessageHandler mh;

	/** Line separator for this architecture/OS combination. **/
	static final String lineSep = getLineSep();

	/** Get line separator for this system, as a String. **/
	private static String getLineSep()
	{
		// System.getProperty can throw a SecurityException, so any failure falls back to "\n".
		try {
			return System.getProperty("line.separator");
		}
		catch (Exception ex) {}
		return "\n";
	}

	public MJTextArea(String text)
	{
		// Defaults to 20 rows by 80 columns.
		this(text, 20, 80);
	}

	public MJTextArea(String text, int rows, int cols)
	{
		super(text, rows, cols);
		// Runs before the key listener is added, so the styling and event masks are in place
		// first.
		open(rows, cols);
		addKeyListener(this);
	}

	public void open(int rows, int cols)
	{
		Font font = new Font("monospaced", Font.PLAIN, 12);

		// Calls the JTextArea versions to set the row and column counts, not this class's
		// overrides that set a pixel size.
		super.setRows(rows);
		super.setColumns(cols);
		super.setEditable(true);
		super.setEnabled(true);
		super.setFont(font);
		super.setLineWrap(true);
		super.setWrapStyleWord(true);

		Border outer = BorderFactory.createEtchedBorder(
			Theme.global().cwbh, Theme.global().cwbs);
		Border inner = BorderFactory.createEtchedBorder(
			Theme.global().cwbh, Theme.global().cwbs);
		super.setBorder(BorderFactory.createCompoundBorder(outer, inner));

		// Enabling the masks routes mouse and key events through processEvent even when no
		// listener is registered for them.
		enableEvents();

		return;
	}

	private void enableEvents()
	{
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		enableEvents(AWTEvent.KEY_EVENT_MASK);
	}

	public void processEvent(AWTEvent e)
	{
		if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			InputEvent ie = (InputEvent)e;
			String msgName = null;
			// A left-button release gives no message. Middle and right both map to "MENU", and any
			// other button only logs a warning.
			if (!SwingUtilities.isLeftMouseButton((MouseEvent)e)) {
				if (SwingUtilities.isMiddleMouseButton((MouseEvent)e)) {
					msgName = "MENU";
				}
				else if (SwingUtilities.isRightMouseButton((MouseEvent)e)) {
					msgName = "MENU";
				}
				else {
					Shell.warning("Got an event, ? button ID = " + e.getID());
				}
			}
			// Nothing is sent when no handler is set or when the button gave no message name.
			if (mh != null && msgName != null) {
				mh.processMessage(new Message(msgName,0,null,mh,this));
			}
		}
		else
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			if (SwingUtilities.isMiddleMouseButton((MouseEvent)e)) {
				// swallow the middle-button paste
				((MouseEvent)e).consume();
			}
		}

		// Every event still reaches the superclass after these checks, so ordinary selection and
		// editing keep working.
		super.processEvent(e);
	}

	/**
	 * Takes its colors from the window's theme; setAttributesGW uses the widget theme's colors
	 * instead.
	 */
	public void setAttributes(MWindow mw)
	{
		super.setBackground(mw.theme.cbg);
		super.setForeground(mw.theme.cfg);
	}

	public void setAttributesGW(GWidget mw)
	{
		super.setBackground(mw.theme.cwbs);
		super.setForeground(mw.theme.cwfg);
	}

	public void setAttributes(Container panel)
	{
		Color cb = panel.getBackground();
		super.setBackground(cb);
		Color cf = panel.getForeground();
		super.setForeground(cf);
	}

	public void setMessageHandler(MessageHandler mh)
	{
		this.mh = mh;
	}

	/**
	 * Passes null for the message id and parent.
	 */
	public int processMessage(Message msg)
	{
		return processMessage(msg, null, null);
	}

	public int processMessage(Message msg, Object msgid, Object parent)
	{
		// Returns 1 for the six recognised names and -1 for any other; a recognised name changes
		// nothing.
		int stat = 1;

		if (msg.name.equals("MJTEXT.CFG"))
			;
		else
		if (msg.name.equals("AXIS"))
			;
		else
		if (msg.name.equals("MODE"))
			;
		else
		if (msg.name.equals("SCALE"))
			;
		else
		if (msg.name.equals("SCALERANGE"))
			;
		else
		if (msg.name.equals("OPTIONS"))
			;
		else
			stat = -1;

		return stat;
	}

	/** Append string followed by a line separator. **/
	public void appendLine(String str)
	{
		// Uses the platform separator, so on Windows each line ends in "\r\n".
		super.append(str + lineSep);
	}

	// KeyListener methods ----------------------------------------------

	public void keyPressed(KeyEvent e)
	{
		// Uses the extended modifier mask, so Ctrl combined with other modifiers still matches.
		if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0) {
			if (e.getKeyCode() == KeyEvent.VK_X) {
				if (mh != null) {
					mh.processMessage(new Message("TEXTBOX", 0, "CUT"));
				}
				// Consuming the event stops the text area's own key bindings from acting, even
				// when no handler receives the message.
				e.consume();
			}
			else
			if (e.getKeyCode() == KeyEvent.VK_C) {
				if (mh != null) {
					mh.processMessage(new Message("TEXTBOX", 0, "COPY"));
				}
				e.consume();
			}
			else
			if (e.getKeyCode() == KeyEvent.VK_V) {
				if (mh != null) {
					mh.processMessage(new Message("TEXTBOX", 0, "PASTE"));
				}
				e.consume();
			}
		}
	}

	public void keyReleased(KeyEvent e)
	{
		return;
	}

	public void keyTyped(KeyEvent e)
	{
		return;
	}

	/**
	 * The pixel height is rows times the font's point size: 20 rows in the 12-point font give 240
	 * pixels, and the width is unchanged. Zero or a negative count throws.
	 */
	public void setRows(int rows) {
		if (rows > 0) {
			this.setSize(this.getWidth(), rows*(this.getFont().getSize()));
		} else {
			throw new IllegalArgumentException("Invalid size given ("+ rows +
				"), size must be no less than 0.");
		}
	}

	/**
	 * The pixel width is cols times the font's point size: 80 columns at 12 points give 960
	 * pixels, and the height is unchanged.
	 */
	public void setColumns(int cols) {
		if (cols > 0) {
			this.setSize(cols*(this.getFont().getSize()), this.getHeight());
		} else {
			throw new IllegalArgumentException("Invalid size given ("+ cols +
				"), size must be no less than 0.");
		}
	}

	/** Serialize is unsupported. **/
	private void writeObject(ObjectOutputStream oos)
		throws IOException
	{
		// The handler field is transient and the Swing state is not written, so serialization is
		// refused outright.
		throw new UnsupportedOperationException(
			UNSERIALIZABLE_MJTEXTAREA_OBJECT_MESSAGE);
	}

	/** Serialize is unsupported. **/
	private void readObject(ObjectInputStream ois)
		throws IOException, ClassNotFoundException
	{
		throw new UnsupportedOperationException(
			UNSERIALIZABLE_MJTEXTAREA_OBJECT_MESSAGE);
	}

}
