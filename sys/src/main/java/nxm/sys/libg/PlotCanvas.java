package nxm.sys.libg;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** A transparent drawing sheet over the data area of a plot.
 *
 *  Programs draw on it through {@link #getGraphics()}, in plot pixels; the plot paints the sheet
 *  over its data every time it paints. When the plot changes its layout (size, range, view),
 *  the drawing no longer matches the data, so the sheet is cleared.
 */

public class PlotCanvas {
	private final MPlot MP;
	private BufferedImage sheet;

	public PlotCanvas(MPlot MP) {
		this.MP = MP;
	}

	/** Marks the sheet out of date after a change of the plot layout, and clears it. */
	public synchronized void needUpdate() {
		sheet = null;
	}

	/** @return a graphics context of the sheet, sized to the plot (dispose it when done) */
	public synchronized Graphics2D getGraphics() {
		// BufferedImage rejects a width or height below 1, so an empty plot still gets a 1 by 1
		// sheet.
		int w = Math.max(1, MP.pos.w), h = Math.max(1, MP.pos.h);
		// A size change replaces the sheet with a blank one, dropping what was drawn.
		if (sheet == null || sheet.getWidth() != w || sheet.getHeight() != h) {
			sheet = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		}
		return sheet.createGraphics();
	}

	/** Paints the sheet over the plot. */
	public synchronized void paintComponent(Graphics g) {
		if (g == null || sheet == null) return;
		g.drawImage(sheet, 0, 0, null);
	}
}
