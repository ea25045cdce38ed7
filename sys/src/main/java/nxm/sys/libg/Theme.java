package nxm.sys.libg;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;

import nxm.sys.lib.Shell;

/**
 * Colours, font and display options shared by the graphics library.
 * <p>
 * Plot colours: cfg (foreground), cbg (background). Widget colours: cwfg (text), cwbg (face),
 * cwfh (highlighted text), cwbs (shadow), cwms (middle shade), cwti (title text), cwts (title
 * shade).
 * <p>
 * The display options are a bit mask shared by every window, set from the ENV.GRAPHICS
 * property (a number) or by {@link #setOptions(int)}: 4 Swing panels, 8 realtime (synchronous)
 * drawing, 32 double buffering, 128 MidasDisplay with Swing popups, 8192 legacy paint.
 */
public class Theme
{
	/** Default options: Swing panels with double buffering. */
	public static final int DEFAULT_OPTIONS = 4 | 32;

	/**
	 * -1 means not read yet. Any negative value makes the next query call initialize and read
	 * ENV.GRAPHICS again.
	 */
	private static int options = -1;
	/** Pause in seconds before each new frame opens (for slow displays). */
	public static double graphicsDelay = 0;

	private static Theme global;
	/**
	 * -1 means unknown, 0 means a display is available and 1 means headless. The value is set once
	 * by initialize.
	 */
	private static int headlessInitStatus = -1;

	/** Name of the theme */
	public String name;
	/** Plot foreground and background */
	public Color cfg, cbg;
	/** Widget text, face, highlighted text, highlight, shadow, middle shade, title text and title shade */
	public Color cwfg, cwbg, cwfh, cwbh, cwbs, cwms, cwti, cwts;
	/** Font of windows and widgets */
	public Font font;

	/** The default (dark) theme. */
	public Theme() {
		this("DEFAULT");
	}

	/**
	 * Theme by name: DEFAULT or DARK (white on black plots, grey widgets), LIGHT or WHITE (black on
	 * white), or "fg/bg" colour names for the plot colours.
	 */
	public Theme(String name) {
		this.name = (name == null || name.length() == 0) ? "DEFAULT" : name.toUpperCase();
		font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
		cwfg = new Color(0xe8, 0xe8, 0xe8);
		cwbg = new Color(0x38, 0x3c, 0x44);
		cwfh = new Color(0xff, 0xd0, 0x40);
		cwbh = new Color(0x70, 0x74, 0x7c);
		cwbs = new Color(0x1c, 0x1e, 0x22);
		cwms = new Color(0x50, 0x54, 0x5c);
		cwti = Color.white;
		cwts = new Color(0x20, 0x40, 0x70);
		switch (this.name) {
		case "LIGHT": case "WHITE":
			cfg = Color.black; cbg = Color.white; break;
		case "DEFAULT": case "DARK": case "BLACK":
			cfg = Color.white; cbg = Color.black; break;
		default:
			// i > 0 requires text before the slash, so "/RED" or a name without a slash gives
			// white on black. A null colour for either side keeps that side's default.
			int i = this.name.indexOf('/');
			Color f = (i > 0) ? MColor.getColor(this.name.substring(0, i)) : null;
			Color b = (i > 0) ? MColor.getColor(this.name.substring(i + 1)) : null;
			cfg = (f != null) ? f : Color.white;
			cbg = (b != null) ? b : Color.black;
		}
	}

	/** Copy of a theme. */
	public Theme(Theme t) {
		// The Color and Font objects are shared with the source. The fields are only ever
		// reassigned, never changed in place, so changes to the copy do not reach the original.
		name = t.name; font = t.font;
		cfg = t.cfg; cbg = t.cbg; cwfg = t.cwfg; cwbg = t.cwbg; cwfh = t.cwfh; cwbh = t.cwbh;
		cwbs = t.cwbs; cwms = t.cwms; cwti = t.cwti; cwts = t.cwts;
	}

	/**
	 * Makes a theme from an object: a Theme, or a name as for {@link #Theme(String)}.
	 * @return the theme, or null for null
	 */
	public static Theme toTheme(Object obj) {
		if (obj == null) return null;
		if (obj instanceof Theme) return (Theme) obj;
		String s = obj.toString().trim();
		// A blank string gives null, not the default theme.
		if (s.length() == 0) return null;
		return new Theme(s);
	}

	/** @return the theme shared by all windows that were given no theme of their own */
	public static synchronized Theme global() {
		if (global == null) initialize();
		return global;
	}

	/** Makes the global theme from the ENV.THEME property and the options from ENV.GRAPHICS. */
	public static synchronized void initialize() {
		if (global == null) {
			String t = null;
			// LinkageError is caught too, so the theme falls back to DEFAULT when the shell cannot
			// be reached.
			try { t = Shell.getProperty("ENV.THEME"); } catch (RuntimeException | LinkageError e) { t = null; }
			global = new Theme(t);
		}
		// Options already set by setOptions (zero or more) are kept; ENV.GRAPHICS is read only
		// while unset.
		if (options < 0) {
			options = DEFAULT_OPTIONS;
			try {
				String g = Shell.getProperty("ENV.GRAPHICS");
				// Integer.decode accepts decimal, 0x or # hex, and octal with a leading 0.
				// Example: "0x24" is 36, which is 4|32. A malformed number throws and falls back
				// to the default.
				if (g != null && g.trim().length() > 0) options = Integer.decode(g.trim());
			} catch (RuntimeException | LinkageError e) {
				options = DEFAULT_OPTIONS;
			}
		}
		if (headlessInitStatus < 0) headlessInitStatus = GraphicsEnvironment.isHeadless() ? 1 : 0;
	}

	/** @return true if every bit of mask is set in the display options */
	public static boolean getOption(int mask) {
		if (options < 0) initialize();
		// Every bit is required. With options 4, getOption(4|32) is false.
		return (options & mask) == mask;
	}

	public static int getOptions() {
		if (options < 0) initialize();
		return options;
	}

	public static void setOptions(int opts) { options = opts; }

	/** @return 0 when a display is available, 1 when the graphics run headless */
	public static int getHeadlessInitStatus() {
		if (headlessInitStatus < 0) initialize();
		return headlessInitStatus;
	}

	/** @return true when no display is available */
	public static boolean isHeadless() {
		return getHeadlessInitStatus() != 0;
	}

	public Font getFont() { return font; }

	public Color getWidgetTitle() { return cwti; }
	public Color getWidgetForeground() { return cwfg; }
	public Color getWidgetBackground() { return cwbg; }

	/**
	 * Makes sure text stays readable: when the widget text and face colours are (almost) the
	 * same, the text takes the colour opposite to the face. A colour given replaces the face first.
	 * @param background new widget face colour, or null to keep it
	 * @param adjustText true to adjust the text colours too
	 */
	public void adjustThemeColorVisibilityIssues(Color background, boolean adjustText) {
		if (background != null) cwbg = background;
		if (!adjustText) return;
		// distance is the sum of the channel differences, from 0 to 765. Example: greys 40 and 60
		// differ by 60, which is below 64, so the text is replaced.
		if (distance(cwfg, cwbg) < 64) cwfg = contrast(cwbg);
		if (distance(cwfh, cwbg) < 64) cwfh = contrast(cwbg);
		if (distance(cfg, cbg) < 64) cfg = contrast(cbg);
	}

	private static int distance(Color a, Color b) {
		return Math.abs(a.getRed() - b.getRed()) + Math.abs(a.getGreen() - b.getGreen()) + Math.abs(a.getBlue() - b.getBlue());
	}

	private static Color contrast(Color c) {
		// Rec. 601 luma weights. For the default face (56,60,68): (16744+35220+7752)/1000 = 59,
		// which gives white.
		return (c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114) / 1000 > 128 ? Color.black : Color.white;
	}

	@Override
	public String toString() { return name; }
}
