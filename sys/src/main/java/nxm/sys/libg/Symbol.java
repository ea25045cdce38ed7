package nxm.sys.libg;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A marker drawn at a point of a plot: Aero, Arrow, Circle, Cross, Diamond, Dot, Plus, Square,
 * Star, Triangle, UTri, DTri, RTri, LTri, the letters A..D, Ascii-TEXT (the text itself), or an
 * image ({@link IconSymbol}, named ICON:path or by a path ending in .png, .gif or .jpg).
 * <p>
 * A symbol has a size in pixels, may be filled, and turns by its heading (degrees clockwise from
 * up; the angle is the same turn in radians counter-clockwise).
 */
public class Symbol
{
	protected String name;
	protected int size = 6;
	protected boolean filled;
	protected float heading;

	public Symbol(String name, int size)
	{
		// A null name becomes CROSS. Names are upper-cased so the case labels in draw match
		// however the name was written.
		this.name = (name == null) ? "CROSS" : name.toUpperCase();
		this.size = size;
	}

	/**
	 * @return the symbol of that name and size, or null for NONE, NULL or an empty name
	 */
	public static Symbol get(String name, int size)
	{
		if (name == null) return null;
		String n = name.trim();
		String u = n.toUpperCase();
		if (u.length() == 0 || u.equals("NONE") || u.equals("NULL")) return null;
		// The path is cut from the trimmed original (n, not u), so it keeps its case. substring(5)
		// drops the "ICON:" prefix.
		if (u.startsWith("ICON:")) return new IconSymbol(n.substring(5), size);
		if (u.endsWith(".PNG") || u.endsWith(".GIF") || u.endsWith(".JPG")) return new IconSymbol(n, size);
		// CROSS and X get the Cross subclass, which always draws a plain X and ignores heading and
		// filled.
		if (u.equals("CROSS") || u.equals("X")) return new Cross(size);
		if (u.startsWith("ASCII-")) return new Symbol("ASCII-" + n.substring(6), size);
		// Names that draw does not know are still accepted here. One-character names draw as text,
		// and any other name draws as an X.
		return new Symbol(u, size);
	}

	/** @return a symbol from a Symbol (itself), a name, or null */
	public static Symbol getSymbol(Object obj)
	{
		if (obj == null) return null;
		if (obj instanceof Symbol) return (Symbol) obj;
		// Any non-Symbol object goes by its toString and gets the default size of 6.
		return get(obj.toString(), 6);
	}

	public static Symbol getSymbol(String name)
	{
		return get(name, 6);
	}

	public String getName()
	{
		return name;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		// Negative sizes become 0 here, but the constructor stores size as given.
		this.size = Math.max(0, size);
	}

	public boolean isFilled()
	{
		return filled;
	}

	public void setFilled(boolean filled)
	{
		this.filled = filled;
	}

	/** @return the heading in degrees clockwise from up */
	public float getHeading()
	{
		return heading;
	}

	public void setHeading(float deg)
	{
		heading = deg;
	}

	/** @return the turn of the symbol in radians (counter-clockwise) */
	public float getAngle()
	{
		// Example: heading 90 gives 270 degrees, which is 3π/2. Heading 0 gives 2π, not 0.
		return (float) Math.toRadians(360.0 - heading);
	}

	/** Draws the symbol centred at x,y in the current colour. */
	public void draw(int x, int y, Graphics g)
	{
		draw(x, y, g, size);
	}

	/** Draws the symbol centred at x,y with size s pixels. */
	public void draw(int x, int y, Graphics g, int s)
	{
		if (g == null) return;
		// Integer halving with a floor of 1, so size 0 or 1 still draws. Size 7 gives r 3, so
		// shapes span 6 pixels.
		int r = Math.max(1, s / 2);
		Graphics2D g2 = (g instanceof Graphics2D) ? (Graphics2D) g : null;
		AffineTransform old = null;
		// Rotation needs Graphics2D. On a plain Graphics, or with heading 0, the symbol is drawn
		// unrotated and no transform is saved.
		if (g2 != null && heading != 0) {
			old = g2.getTransform();
			// Java2D turns positive angles from +x toward +y. With y pointing down on screen, that
			// is clockwise, which matches the heading.
			g2.rotate(Math.toRadians(heading), x, y);
		}
		switch (name) {
		case "CIRCLE":
			if (filled) g.fillOval(x - r, y - r, 2 * r, 2 * r);
			else g.drawOval(x - r, y - r, 2 * r, 2 * r);
			break;
		case "DOT":
			// DOT ignores both size and filled and is always a 3x3 disc.
			g.fillOval(x - 1, y - 1, 3, 3);
			break;
		case "PLUS":
			g.drawLine(x - r, y, x + r, y);
			g.drawLine(x, y - r, x, y + r);
			break;
		case "SQUARE":
			if (filled) g.fillRect(x - r, y - r, 2 * r, 2 * r);
			else g.drawRect(x - r, y - r, 2 * r, 2 * r);
			break;
		case "DIAMOND":
			poly(g, new int[]{x, x + r, x, x - r}, new int[]{y - r, y, y + r, y});
			break;
		case "TRIANGLE": case "UTRI":
			poly(g, new int[]{x - r, x + r, x}, new int[]{y + r, y + r, y - r});
			break;
		case "DTRI":
			poly(g, new int[]{x - r, x + r, x}, new int[]{y - r, y - r, y + r});
			break;
		case "RTRI":
			poly(g, new int[]{x - r, x - r, x + r}, new int[]{y - r, y + r, y});
			break;
		case "LTRI":
			poly(g, new int[]{x + r, x + r, x - r}, new int[]{y - r, y + r, y});
			break;
		case "ARROW":
			// The arrow points up before rotation: a shaft from y+r to y-r, with its head between
			// y-r/2 and the tip at y-r.
			g.drawLine(x, y + r, x, y - r);
			poly(g, new int[]{x - r / 2, x + r / 2, x}, new int[]{y - r / 2, y - r / 2, y - r});
			break;
		case "AERO":
			g.drawLine(x, y - r, x, y + r);
			g.drawLine(x - r, y, x + r, y);
			g.drawLine(x - r / 2, y + r, x + r / 2, y + r);
			break;
		case "STAR": {
			int[] xs = new int[10], ys = new int[10];
			for (int i = 0; i < 10; i++) {
				// There are 10 vertices 36 degrees apart, starting straight up. Even indices lie
				// on radius r and odd ones on 0.45r. y is subtracted because screen y grows
				// downward.
				double a = Math.PI / 2 + i * Math.PI / 5;
				double rr = (i % 2 == 0) ? r : r * 0.45;
				xs[i] = x + (int) Math.round(rr * Math.cos(a));
				ys[i] = y - (int) Math.round(rr * Math.sin(a));
			}
			poly(g, xs, ys);
			break;
		}
		default:
			// Text is centred horizontally. Adding half the ascent to the baseline roughly centres
			// it vertically.
			if (name.startsWith("ASCII-") || name.length() == 1) {
				String t = name.startsWith("ASCII-") ? name.substring(6) : name;
				int w = g.getFontMetrics().stringWidth(t);
				g.drawString(t, x - w / 2, y + g.getFontMetrics().getAscent() / 2);
			} else {
				// The X branch also covers the name "ICON" when an image symbol has no image.
				g.drawLine(x - r, y - r, x + r, y + r);
				g.drawLine(x - r, y + r, x + r, y - r);
			}
		}
		// The saved transform is restored so the rotation does not carry over to later drawing on
		// the same Graphics.
		if (old != null) g2.setTransform(old);
	}

	private void poly(Graphics g, int[] xs, int[] ys)
	{
		if (filled) g.fillPolygon(xs, ys, xs.length);
		else g.drawPolygon(xs, ys, xs.length);
	}

	@Override
	public String toString()
	{
		return name;
	}

	/** An X-shaped cross. */
	public static class Cross extends Symbol
	{
		public Cross()
		{
			this(6);
		}

		public Cross(int size)
		{
			super("CROSS", size);
		}

		@Override
		public void draw(int x, int y, Graphics g, int s)
		{
			if (g == null) return;
			int r = Math.max(1, s / 2);
			g.drawLine(x - r, y - r, x + r, y + r);
			g.drawLine(x - r, y + r, x + r, y - r);
		}
	}

	/** A symbol drawn as an image (read from a file or resource path). */
	public static class IconSymbol extends Symbol implements Icon
	{
		private final ImageIcon icon;
		private final String path;

		public IconSymbol(String path, int size)
		{
			super("ICON", size);
			this.path = path;
			ImageIcon ic = null;
			// The path is tried first as a class-path resource, then as a file. If neither is
			// found, icon stays null and draw falls back to the X.
			java.net.URL url = Symbol.class.getClassLoader().getResource(path);
			if (url != null) ic = new ImageIcon(url);
			else if (new java.io.File(path).exists()) ic = new ImageIcon(path);
			icon = ic;
		}

		@Override
		public String getName()
		{
			return "ICON:" + path;
		}

		@Override
		public int getIconWidth()
		{
			// Without an image, the icon reports the symbol size for both width and height.
			return (icon == null) ? size : icon.getIconWidth();
		}

		@Override
		public int getIconHeight()
		{
			return (icon == null) ? size : icon.getIconHeight();
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			if (icon != null) icon.paintIcon(c, g, x, y);
		}

		@Override
		public void draw(int x, int y, Graphics g, int s)
		{
			if (g == null) return;
			if (icon == null) {
				super.draw(x, y, g, s);
				return;
			}
			Image im = icon.getImage();
			// The image is centred on x,y at its own pixel size; s and heading are not applied.
			g.drawImage(im, x - getIconWidth() / 2, y - getIconHeight() / 2, null);
		}
	}

	/** A small check box icon, ticked or not (for lists of switches). */
	public static class CheckBox implements Icon
	{
		private final boolean checked;
		private static final int SIZE = 12;

		public CheckBox(boolean checked)
		{
			this.checked = checked;
		}

		@Override
		public int getIconWidth() { return SIZE; }

		@Override
		public int getIconHeight() { return SIZE; }

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			// The antialiasing hint and the colour are set on the caller's Graphics and stay set
			// after painting.
			if (g instanceof Graphics2D)
				((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(c == null ? java.awt.Color.black : c.getForeground());
			// drawRect covers width+1 by height+1 pixels, so SIZE-1 keeps the box within SIZE x
			// SIZE.
			g.drawRect(x, y, SIZE - 1, SIZE - 1);
			if (checked) {
				Polygon p = new Polygon(new int[]{x + 2, x + 5, x + 10}, new int[]{y + 6, y + 9, y + 2}, 3);
				g.drawPolyline(p.xpoints, p.ypoints, 3);
			}
		}
	}
}
