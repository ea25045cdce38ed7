/*
 * A window whose panel is an MJText text component built from the line, size, font and flag
 * arguments. In headless mode nothing is built and mtext stays null. setTheme passes any new theme
 * on to the text component.
 */
package nxm.sys.libg;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Shell;

/** Generates a Window for text (with the MJText component).
**/

public class MWText
	extends MWindow
{
	@InternalUseOnly
	public MJText mtext;

	public MWText(String name, int lines, int rows, int cols, int fontsize, 
	              int flags, MessageHandler mh)
	{
		super(name, mh);

		if (!Shell.isHeadless()) {
			setupText(lines, rows, cols, fontsize, flags);
		}
	}

	private void setupText(
		int lines, int rows, int cols, int fontsize, int flags)
	{
		this.mtext = new MJText(
			lines, rows, cols, fontsize, 
			Theme.global(), flags);
		// The text component becomes the window's panel, and the window takes its size.
		this.panel = this.mtext;
		setSize(this.mtext.getWidth(), this.mtext.getHeight());
		this.mtext.setMWindow(this);
	}

	public void setTheme(Theme theme)
	{
		super.setTheme(theme);
		if (this.mtext != null) {
			this.mtext.setTheme(theme);
		}
	}

}
