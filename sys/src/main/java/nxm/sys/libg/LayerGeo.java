package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;

import nxm.sys.inc.Constants;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.StateVector;
import nxm.sys.lib.Time;
import nxm.sys.lib.Transform;

/**
 * A geolocation layer: a ground site, two state vectors (collectors A and B) and the measured
 * time and frequency differences of arrival (TDOA, FDOA, with their uncertainties DTDOA, DFDOA)
 * and link frequencies (FLINK T, A, B) of one event.
 * <p>
 * The site is drawn as a marker named by the layer, with the event values beside it; the state
 * vectors as the sub-satellite points A and B at the layer's time (at their first state while the
 * time is 0, and for a vector of one state); TDOA as the line on the earth's surface whose range
 * difference to A and B is c*TDOA; FDOA as the line whose Doppler difference at A and B (from
 * their velocities, at FLINK A and B, or FLINK T where these are not positive) is FDOA. Band draws
 * the line and the lines at +-DTDOA (+-DFDOA). The lines are found on a grid over the plot.
 * Each part has a mode: site and state vectors (Off, Current, Track), TDOA and FDOA (Off,
 * Contour, Band); a mode is set by name or by its number (0 for Off). Flags: AutoTFdoa (take
 * the differences from the event file), Labels.
 */
public class LayerGeo extends Layer
{
	public static final String siteModeList = "Off,Current,Track";
	public static final String svecModeList = "Off,Current,Track";
	public static final String doaModeList = "Off,Contour,Band";
	public static final String flagsList = "AutoTFdoa,Labels";

	private Position site;
	private StateVector sva, svb;
	private double tdoa, dtdoa, fdoa, dfdoa;
	private double flinkT, flinkA, flinkB;
	/**
	 * Modes are 0-based indexes into their lists (0 Off, 1 Current or Contour, 2 Track or Band).
	 * Flag bit 2 is Labels, as tested in draw.
	 */
	private int siteMode = 1, svecMode = 1, tdoaMode = 1, fdoaMode = 1;
	private int flags = 1;

	public LayerGeo()
	{
		super("GEO");
		scaleable = 0;
		line.setColor(MColor.getColorByIndex(3));
	}

	/**
	 * A Cartesian site (frame 0) is converted to geodetic in place, so the caller's object
	 * changes.
	 */
	public void setSite(Position p) { if (p != null && p.referenceFrame == 0) p.car2geo(); site = p; refresh(); }
	public Position getSite() { return site; }

	public void setSVA(StateVector sv) { sva = sv; refresh(); }
	public StateVector getSVA() { return sva; }
	public void setSVB(StateVector sv) { svb = sv; refresh(); }
	public StateVector getSVB() { return svb; }

	public void setTdoa(double v) { tdoa = v; refresh(); }
	public double getTdoa() { return tdoa; }
	public void setDTdoa(double v) { dtdoa = v; refresh(); }
	public double getDTdoa() { return dtdoa; }
	public void setFdoa(double v) { fdoa = v; refresh(); }
	public double getFdoa() { return fdoa; }
	public void setDFdoa(double v) { dfdoa = v; refresh(); }
	public double getDFdoa() { return dfdoa; }

	/**
	 * Link frequencies do not refresh. They take effect at the next draw.
	 */
	public void setFLinkT(double v) { flinkT = v; }
	public double getFLinkT() { return flinkT; }
	public void setFLinkA(double v) { flinkA = v; }
	public double getFLinkA() { return flinkA; }
	public void setFLinkB(double v) { flinkB = v; }
	public double getFLinkB() { return flinkB; }

	private static int mode(String list, String name, int old)
	{
		int i = Parser.find(list, name, 0);
		// A name not in the list keeps the old mode.
		return (i > 0) ? i - 1 : old;
	}

	private static String modeName(String list, int m)
	{
		return Parser.get(list, m + 1);
	}

	public void setSiteMode(String m) { siteMode = mode(siteModeList, m, siteMode); refresh(); }
	public void setSiteMode(byte m) { siteMode = m; refresh(); }
	public String getSiteMode() { return modeName(siteModeList, siteMode); }

	public void setSVecMode(String m) { svecMode = mode(svecModeList, m, svecMode); refresh(); }
	public void setSVecMode(byte m) { svecMode = m; refresh(); }
	public String getSVecMode() { return modeName(svecModeList, svecMode); }

	public void setTdoaMode(String m) { tdoaMode = mode(doaModeList, m, tdoaMode); refresh(); }
	public void setTdoaMode(byte m) { tdoaMode = m; refresh(); }
	public String getTdoaMode() { return modeName(doaModeList, tdoaMode); }

	public void setFdoaMode(String m) { fdoaMode = mode(doaModeList, m, fdoaMode); refresh(); }
	public void setFdoaMode(byte m) { fdoaMode = m; refresh(); }
	public String getFdoaMode() { return modeName(doaModeList, fdoaMode); }

	/** Sets the flags by names ("+Labels", "-AutoTFdoa", or a list). */
	public void setFlags(String names) { flags = Parser.mask(flagsList, names, flags); refresh(); }
	public String getFlags() { return Parser.mask2s(flagsList, flags); }

	/** Switching the layer on scales the plot to it. */
	@Override
	public void setEnable(int state)
	{
		// Bit 1 of state means on.
		needsRescale = (state & 1) != 0;
		super.setEnable(state);
	}

	/** @return the state {x, y, z, vx, vy, vz, ...} (ECR) of sv at the layer's time */
	private double[] state(StateVector sv)
	{
		// Time 0 or a single-state vector uses the start state.
		return sv.getState((time == 0 || sv.getSize() < 2) ? sv.getStartTime() : new Time(time));
	}

	/** @return the sub-satellite point {alt, lat, lon} of sv, or null */
	private double[] subPoint(StateVector sv)
	{
		if (sv == null) return null;
		double[] s = state(sv);
		Transform.car2geo(s, 1, 1);
		return s;
	}

	/** The extent of the site and the sub-satellite points, 10 degrees wider (else the earth). */
	@Override
	public void findRange()
	{
		// Starts inverted so the first point sets the bounds. With no points x1 stays above x2,
		// and the whole earth is used. Example: a lone site at lat 40, lon -100 gives x -110..-90
		// and y 30..50.
		x1 = y1 = 180; x2 = y2 = -180;
		for (double[] p : new double[][]{(site == null) ? null : new double[]{0, site.getLat(), site.getLon()}, subPoint(sva), subPoint(svb)}) {
			if (p == null) continue;
			x1 = Math.min(x1, p[2] - 10); x2 = Math.max(x2, p[2] + 10);
			y1 = Math.min(y1, p[1] - 10); y2 = Math.max(y2, p[1] + 10);
		}
		x1 = Math.max(x1, -180); x2 = Math.min(x2, 180); y1 = Math.max(y1, -90); y2 = Math.min(y2, 90);
		if (x1 >= x2) { x1 = -180; x2 = 180; y1 = -90; y2 = 90; }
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
		Graphics g = MP.gc;
		MPoint p = new MPoint();
		// Contours go first so the markers are drawn over them.
		if (sva != null && svb != null && (tdoaMode != 0 || fdoaMode != 0)) drawContours(g);
		g.setColor(Color.green);
		for (int k = 0; k < 2 && svecMode != 0; k++) {
			double[] s = subPoint(k == 0 ? sva : svb);
			if (s == null) continue;
			MP.viewer.rwc2pix(new double[]{s[2], s[1], 0}, p);
			g.fillRect(p.x - 3, p.y - 3, 7, 7);
			g.drawString(k == 0 ? "A" : "B", p.x + 6, p.y - 4);
		}
		if (site == null || siteMode == 0) return;
		MP.viewer.rwc2pix(new double[]{site.getLon(), site.getLat(), 0}, p);
		g.setColor(line.getColor());
		Symbol sym = line.getSymbol();
		if (sym != null) sym.draw(p.x, p.y, g);
		else {
			g.drawLine(p.x - 5, p.y, p.x + 5, p.y);
			g.drawLine(p.x, p.y - 5, p.x, p.y + 5);
			g.drawOval(p.x - 4, p.y - 4, 8, 8);
		}
		// The label shows when enable bit 2 or the Labels flag is set.
		if ((enable & 2) != 0 || (flags & 2) != 0) {
			String s = (name == null) ? "" : name;
			if (tdoaMode != 0) s += " TDOA=" + (float) tdoa;
			if (fdoaMode != 0) s += " FDOA=" + (float) fdoa;
			g.drawString(s, p.x + 7, p.y - 4);
		}
	}

	/** Draws the TDOA and FDOA lines: the values on a grid of n by n cells over the plot, a line
	 *  through each cell whose corners lie on both sides of the level. */
	private void drawContours(Graphics g)
	{
		// 201 by 201 points, each computing both TDOA and FDOA, on every draw.
		int n = 200;
		double lon1 = Math.max(MP.rx1, -180), lat1 = Math.max(MP.ry1, -90);
		double dlon = (Math.min(MP.rx2, 180) - lon1) / n, dlat = (Math.min(MP.ry2, 90) - lat1) / n;
		double[] a = state(sva), b = state(svb);
		// A link frequency that is not positive falls back to FLINK T.
		double fa = (flinkA > 0) ? flinkA : flinkT, fb = (flinkB > 0) ? flinkB : flinkT;
		double[][] td = new double[n + 1][n + 1], fd = new double[n + 1][n + 1];
		for (int i = 0; i <= n; i++) {
			for (int j = 0; j <= n; j++) {
				double[] e = {0, lat1 + j * dlat, lon1 + i * dlon};
				Transform.geo2car(e, 1, 1);
				double ra = Math.sqrt((a[0] - e[0]) * (a[0] - e[0]) + (a[1] - e[1]) * (a[1] - e[1]) + (a[2] - e[2]) * (a[2] - e[2]));
				double rb = Math.sqrt((b[0] - e[0]) * (b[0] - e[0]) + (b[1] - e[1]) * (b[1] - e[1]) + (b[2] - e[2]) * (b[2] - e[2]));
				// Positive where the point is farther from A than from B.
				td[i][j] = (ra - rb) / Constants.SPEED_OF_LIGHT;
				// Doppler -f/c dr/dt of the range from the point to each satellite
				fd[i][j] = (-fa * (a[3] * (a[0] - e[0]) + a[4] * (a[1] - e[1]) + a[5] * (a[2] - e[2])) / ra
						+ fb * (b[3] * (b[0] - e[0]) + b[4] * (b[1] - e[1]) + b[5] * (b[2] - e[2])) / rb) / Constants.SPEED_OF_LIGHT;
			}
		}
		// k=0 draws the measured value whenever the mode is not Off. k=-1 and k=1 draw the
		// uncertainty edges only in Band mode.
		for (int k = -1; k <= 1; k++) {
			g.setColor(Color.cyan);
			if ((k == 0) ? tdoaMode != 0 : tdoaMode == 2) contour(g, td, tdoa + k * dtdoa, lon1, dlon, lat1, dlat);
			g.setColor(Color.magenta);
			if ((k == 0) ? fdoaMode != 0 : fdoaMode == 2) contour(g, fd, fdoa + k * dfdoa, lon1, dlon, lat1, dlat);
		}
	}

	private void contour(Graphics g, double[][] v, double level, double lon1, double dlon, double lat1, double dlat)
	{
		// The fifth entry repeats the first, so edge e runs from corner e to corner e+1 around the
		// cell.
		int[] ci = {0, 1, 1, 0, 0}, cj = {0, 0, 1, 1, 0};
		double[] q = new double[8];
		MPoint p1 = new MPoint(), p2 = new MPoint();
		for (int i = 0; i < v.length - 1; i++) {
			for (int j = 0; j < v.length - 1; j++) {
				int k = 0;
				for (int e = 0; e < 4; e++) {
					double c = v[i + ci[e]][j + cj[e]] - level, d = v[i + ci[e + 1]][j + cj[e + 1]] - level;
					// No sign change means no crossing on this edge. A value exactly on the level
					// counts as non-negative.
					if ((c < 0) == (d < 0)) continue;
					// Linear interpolation along the edge. For c=-1 and d=3, t=0.25.
					double t = c / (c - d);
					q[k++] = lon1 + dlon * (i + ci[e] + t * (ci[e + 1] - ci[e]));
					q[k++] = lat1 + dlat * (j + cj[e] + t * (cj[e + 1] - cj[e]));
				}
				// Crossings are joined in pairs: two give one segment, and a saddle with four
				// gives two. At most four crossings fit in q.
				for (int m = 0; m + 3 < k; m += 4) {
					MP.viewer.rwc2pix(new double[]{q[m], q[m + 1], 0}, p1);
					MP.viewer.rwc2pix(new double[]{q[m + 2], q[m + 3], 0}, p2);
					g.drawLine(p1.x, p1.y, p2.x, p2.y);
				}
			}
		}
	}

	@Override
	public String getReadOut(Position p)
	{
		if (site == null) return null;
		// A readout is given only once a site is set.
		return (name == null ? "GEO" : name) + " tdoa=" + (float) tdoa + " fdoa=" + (float) fdoa;
	}
}
