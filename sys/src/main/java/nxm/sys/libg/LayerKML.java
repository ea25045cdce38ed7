package nxm.sys.libg;

import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.KmlFile;
import nxm.sys.lib.Table;

/**
 * A map layer of the placemarks of a KML file: a placemark with one point is drawn as a marker
 * with its name, one with more points as a line through them (longitude, latitude).
 */
public class LayerKML extends Layer
{
	private final List<KmlFile.Placemark> marks = new ArrayList<>();

	public LayerKML()
	{
		super("KML");
		line.setColor(MColor.getColorByIndex(4));
	}

	/** @return a new layer of this kind (the layer made for KML files) */
	public static Layer getLayer()
	{
		return new LayerKML();
	}

	@Override
	public boolean setFile(PlotFile pf, Table tab, Args MA)
	{
		setFile(pf);
		// The base setFile runs first, even for a file that then returns false.
		if (!(pf instanceof KmlFile)) return false;
		// The list is cleared first, so a new file replaces the placemarks instead of adding to
		// them.
		marks.clear();
		marks.addAll(((KmlFile) pf).getPlacemarks());
		// ndata counts placemarks, not points.
		ndata = marks.size();
		realtime = false;
		return true;
	}

	@Override
	public int getData(int flag)
	{
		return 0;
	}

	@Override
	public void process()
	{
		ndata = marks.size();
	}

	@Override
	public void findRange()
	{
		boolean first = true;
		for (KmlFile.Placemark p : marks) {
			// Coordinates are longitude, latitude, altitude triples. Altitude is ignored, and i+1
			// < length skips a trailing lone value.
			for (int i = 0; i + 1 < p.coords.length; i += 3) {
				double lon = p.coords[i], lat = p.coords[i + 1];
				if (first) { x1 = x2 = lon; y1 = y2 = lat; first = false; }
				else {
					x1 = Math.min(x1, lon); x2 = Math.max(x2, lon);
					y1 = Math.min(y1, lat); y2 = Math.max(y2, lat);
				}
			}
		}
		// With no coordinates the range falls back to the whole globe.
		if (first) { x1 = -180; x2 = 180; y1 = -90; y2 = 90; }
		// A single point is widened by 0.5 each way so the span is never zero. For example,
		// longitude 10 gives 9.5 to 10.5.
		if (x1 == x2) { x1 -= 0.5; x2 += 0.5; }
		if (y1 == y2) { y1 -= 0.5; y2 += 0.5; }
		z1 = 0; z2 = 1;
		a1 = y1; a2 = y2;
	}

	@Override
	public int getDefaultView()
	{
		return 11;
	}

	@Override
	public void draw(int mode)
	{
		super.draw(mode);
		if (MP == null || MP.gc == null) return;
		Line lin = line.copy();
		for (KmlFile.Placemark p : marks) {
			// Only whole triples count, so a trailing partial triple is not drawn.
			int n = p.coords.length / 3;
			if (n == 0) continue;
			double[] xy = new double[2 * n];
			for (int i = 0; i < n; i++) {
				xy[2 * i] = p.coords[3 * i];
				xy[2 * i + 1] = p.coords[3 * i + 1];
			}
			if (n > 1) MP.drawLine(xy, 0, 2, n, lin);
			MPoint pix = new MPoint();
			// Markers and names are placed at the first point.
			MP.viewer.rwc2pix(new double[]{xy[0], xy[1], 0}, pix);
			MP.gc.setColor(lin.getColor());
			if (n == 1) {
				Symbol s = lin.getSymbol();
				if (s != null) s.draw(pix.x, pix.y, MP.gc);
				else MP.gc.fillOval(pix.x - 3, pix.y - 3, 6, 6);
			}
			// Names are drawn only when bit 2 of enable is set.
			if ((enable & 2) != 0 && p.name != null && p.name.length() > 0) MP.gc.drawString(p.name, pix.x + 5, pix.y - 3);
		}
	}
}
