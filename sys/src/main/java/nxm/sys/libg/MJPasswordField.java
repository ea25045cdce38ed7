/*
 * Password field whose right-button release is turned into an "EXIT" action before normal mouse
 * handling continues; the action goes only to the first registered action listener, and setText
 * leaves the caret after the new text.
 */
package nxm.sys.libg;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/** JPasswordField with the etched border of MJTextField; like it, a release of the right mouse
 *  button fires an "EXIT" action to its (first) action listener.
**/

public class MJPasswordField
	extends JPasswordField
{
	private static final long serialVersionUID = 2012020970312L;

	public MJPasswordField(String seed, int columns)
	{
		super(seed, columns);
		// Enabling mouse events makes releases reach processEvent even when no mouse listener is
		// added.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		enableEvents(AWTEvent.KEY_EVENT_MASK);
		Border outer = BorderFactory.createEtchedBorder(
			Theme.global().cwbh, Theme.global().cwbs);
		Border inner = BorderFactory.createEtchedBorder(
			Theme.global().cwbh, Theme.global().cwbs);
		super.setBorder(BorderFactory.createCompoundBorder(outer, inner));
		super.setEditable(true);
	}

	@Override
	public void processEvent(AWTEvent e)
	{
		if (e.getID() == MouseEvent.MOUSE_RELEASED
				&& SwingUtilities.isRightMouseButton((MouseEvent) e)) {
			// Sent before super.processEvent, so the listener sees EXIT before other mouse
			// listeners see the release.
			processActionEvent(new ActionEvent(this, 0, "EXIT"));
		}
		super.processEvent(e);
	}

	protected void processActionEvent(ActionEvent e)
	{
		ActionListener[] listeners = super.getActionListeners();
		// With no listeners the action is dropped; any later listeners never receive it.
		if (listeners != null && listeners.length > 0 && listeners[0] != null) {
			listeners[0].actionPerformed(e);
		}
	}

	@Override
	public void setText(String str)
	{
		super.setText(str);
		// Null text empties the field, so the caret goes to 0; "abc" puts it at 3.
		super.setCaretPosition((str == null) ? 0 : str.length());
	}
}
