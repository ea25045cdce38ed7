package nxm.sys.libg;

import java.awt.Graphics;

import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.StateVector;

/**
 * A geolocation layer: a ground site, two state vectors (collectors A and B) and the measured
 * time and frequency differences of arrival (TDOA, FDOA, with their uncertainties DTDOA, DFDOA)
 * and link frequencies (FLINK T, A, B) of one event.
 * <p>
 * The site is drawn as a marker named by the layer, with the event values beside it. Each part
 * has a mode: site and state vectors (Off, Current, Track), TDOA and FDOA (Off, Contour, Band);
 * a mode is set by name or by its number (0 for Off). Flags: AutoTFdoa (take the differences
 * from the event file), Labels.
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
	private int siteMode = 1, svecMode = 1, tdoaMode = 1, fdoaMode = 1;
	private int flags = 1;

	public LayerGeo()
	{
		super("GEO");
		scaleable = 0;
		line.setColor(MColor.getColorByIndex(3));
	}

	public void setSite(Position p) { site = p; refresh(); }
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

	public void setFLinkT(double v) { flinkT = v; }
	public double getFLinkT() { return flinkT; }
	public void setFLinkA(double v) { flinkA = v; }
	public double getFLinkA() { return flinkA; }
	public void setFLinkB(double v) { flinkB = v; }
	public double getFLinkB() { return flinkB; }

	private static int mode(String list, String name, int old)
	{
		int i = Parser.find(list, name, 0);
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

	@Override
	public void findRange()
	{
		if (site != null) {
			x1 = site.getLon() - 1; x2 = site.getLon() + 1;
			y1 = site.getLat() - 1; y2 = site.getLat() + 1;
		} else {
			x1 = -180; x2 = 180; y1 = -90; y2 = 90;
		}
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
		if (MP == null || MP.gc == null || site == null || siteMode == 0) return;
		Graphics g = MP.gc;
		MPoint p = new MPoint();
		MP.viewer.rwc2pix(new double[]{site.getLon(), site.getLat(), 0}, p);
		g.setColor(line.getColor());
		Symbol sym = line.getSymbol();
		if (sym != null) sym.draw(p.x, p.y, g);
		else {
			g.drawLine(p.x - 5, p.y, p.x + 5, p.y);
			g.drawLine(p.x, p.y - 5, p.x, p.y + 5);
			g.drawOval(p.x - 4, p.y - 4, 8, 8);
		}
		if ((enable & 2) != 0 || (flags & 2) != 0) {
			String s = (name == null) ? "" : name;
			if (tdoaMode != 0) s += " TDOA=" + (float) tdoa;
			if (fdoaMode != 0) s += " FDOA=" + (float) fdoa;
			g.drawString(s, p.x + 7, p.y - 4);
		}
	}

	@Override
	public String getReadOut(Position p)
	{
		if (site == null) return null;
		return (name == null ? "GEO" : name) + " tdoa=" + (float) tdoa + " fdoa=" + (float) fdoa;
	}
}
