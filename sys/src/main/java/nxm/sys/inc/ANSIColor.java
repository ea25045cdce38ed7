package nxm.sys.inc;

/**
* ANSIColor - Utility class to represent the ANSI colors.
*/
public class ANSIColor {
	/**
	 * ANSI code representing the value with the color we are trying to
	 * display escaped.
	 */
	String value = "\u001b[0m";  // Start with 'no color changes'

  /**
   * Default constructor which basically just displays the system default code.
   */
	public ANSIColor() {  }

  /**
   * Construct an ANSIColor object to represent the given escaped terminal code.
   * @param colorString			ANSI code
   */
	public ANSIColor(String colorString) { value=colorString; }

	/**
	 * Return the Escaped Color code, or 'ANSI code for change in color'.
	 * @return Escaped colorCode.
	 */
	@Override
	public String toString() {return value; }

	/**
	 * DEFAULT keeps the reset code "ESC[0m", so printing it after a colored string returns the
	 * terminal to its normal colors.
	 */
	public final static ANSIColor DEFAULT = new ANSIColor();
	/**
	 * Each color code begins with attribute 0, which clears any bold or other attribute before the
	 * foreground color 30 to 37 is set.
	 */
	public final static ANSIColor BLACK = new ANSIColor("\u001b[0;30m");
	public final static ANSIColor RED =	new ANSIColor("\u001b[0;31m");
	public final static ANSIColor GREEN = new ANSIColor("\u001b[0;32m");
	public final static ANSIColor YELLOW = new ANSIColor("\u001b[0;33m");
	public final static ANSIColor BLUE = new ANSIColor("\u001b[0;34m");
	public final static ANSIColor MAGENTA = new ANSIColor("\u001b[0;35m");
	/**
	 * PURPLE is the same instance as MAGENTA, so comparing the two with == gives true.
	 */
	public final static ANSIColor PURPLE = MAGENTA;
	public final static ANSIColor CYAN = new ANSIColor("\u001b[0;36m");
	public final static ANSIColor WHITE = new ANSIColor("\u001b[0;37m");
}
