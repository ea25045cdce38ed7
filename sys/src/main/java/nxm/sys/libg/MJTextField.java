/*
 * A text field with the theme's doubled etched border. A right-button release builds an "EXIT"
 * action event and hands it to the first registered action listener only. setText also moves the
 * caret to the end of the new text.
 */
package nxm.sys.libg;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;

/** JTextField with an etched border that fires an "EXIT" action on a
*** right-button release.
**/

public class MJTextField
	extends JTextField
{
	private static final long serialVersionUID = 2012020970311L;

	public MJTextField(String seed, int columns)
	{
		super(seed, columns);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		enableEvents(AWTEvent.KEY_EVENT_MASK);
		Border outer = BorderFactory.createEtchedBorder(
			Theme.global().cwbh, Theme.global().cwbs);
		Border inner = BorderFactory.createEtchedBorder(
			Theme.global().cwbh, Theme.global().cwbs);
		super.setBorder(BorderFactory.createCompoundBorder(outer, inner));
		super.setEditable(true);
	}

	// Events -------------------------------------------------------------

	public void processEvent(AWTEvent e)
	{
		if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			if (SwingUtilities.isRightMouseButton((MouseEvent)e)) {
				// The event is passed with id 0 and the command "EXIT".
				processActionEvent(new ActionEvent(this, 0, "EXIT"));
			}
		}
		// The mouse event still reaches the superclass, so normal clicks keep their usual effect.
		super.processEvent(e);
	}

	protected void processActionEvent(ActionEvent e)
	{
		ActionListener[] listeners = super.getActionListeners();
		// With no listeners the event is dropped. With several, all but the first are ignored.
		if (listeners != null && listeners.length > 0) {
			ActionListener listener = listeners[0]; // expect only one
			if (listener != null) {
				listener.actionPerformed(e);
			}
		}
	}

	// Other methods -------------------------------------------------------

	public void setText(String str)
	{
		super.setText(str);
		// The caret goes to the end of the new text: "abc" puts it at 3, and null puts it at 0.
		if (StringUtil.compareVersions("1.5.0", Shell.getJavaVersion()) <= 0) {
			// caret positioning only on Java 1.5 and up
			super.setCaretPosition((str == null) ? 0 : str.length());
		}
	}

}
