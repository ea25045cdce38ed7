/*
 * Drives the PLOT and XGEOPLOT primitives in real windows to check which layer each input file
 * gets and what it draws. Each test writes its input into the temporary folder: shape and dbf,
 * GeoJSON, PNG, a framed float file with tuning keywords, or record files of type 5000 and 5011.
 * It then starts the plot as a background command in a fresh NeXtMidas shell, polls until the
 * panel is shown, and inspects the layers or grabs the screen with Robot. The command is stopped
 * with setState(9) in a finally block. The class is skipped on a headless JVM, and HEADLESS is
 * forced to false while it runs and restored afterward.
 */
package nxm.sys.libg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;
import nxm.sys.prim.xgeoplot;

/**
 * Plot layers reading shape, GeoJSON and image files: PLOT picks the layer from the
 * file class. Needs a display (run under Xvfb).
 */
public class MapLayersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The HEADLESS property as it was before the class ran, or null if unset, so restoreHeadless
	 * can put it back.
	 */
	private static String headless;

	@BeforeClass
	public static void needDisplay() {
		// The old value is saved before the assumption. JUnit 4 still runs the @AfterClass method
		// when a @BeforeClass assumption fails, and restoreHeadless needs this value then.
		headless = System.getProperty("HEADLESS");
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		// Forced to false so the plot windows that the tests wait for are shown.
		System.setProperty("HEADLESS", "false");
	}

	@AfterClass
	public static void restoreHeadless() {
		// An unset property is cleared again rather than left as false.
		if (headless == null) System.clearProperty("HEADLESS");
		else System.setProperty("HEADLESS", headless);
	}

	/** Plots the file and returns its base layer once shown (and with data read, if asked). */
	private Layer plotted(File f, boolean withData) throws Exception {
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		// The path is quoted so a folder name with spaces stays one argument.
		plot p = (plot) Shell.execBackgroundCommand(nm.getMidasContext(), "PLOT IN1=\"" + f.getPath() + "\"");
		try {
			// Polls for up to 200 × 50 ms = 10 s until the window exists, holds at least two
			// layers and shows its panel. A timeout does not fail here; the assertions below catch
			// it.
			for (int i = 0; i < 200 && (p.MP == null || p.MP.getLayers() == null || p.MP.getLayers().size() < 2 || !p.MP.isPanelVisible()); i++)
				Thread.sleep(50);
			assertNotNull("plot window", p.MP);
			Layer base = p.MP.getBaseLayer();
			// When data is asked for, waits up to another 5 s for the base layer to report data
			// read.
			for (int i = 0; i < 100 && withData && base.ndata == 0; i++) Thread.sleep(50);
			return base;
		}
		finally {
			// Stops the plot even when an assertion fails, so no window outlives the call; the
			// returned layer can still be inspected.
			p.setState(9);
		}
	}

	@Test
	public void shapeGeoJsonAndImageLayers() throws Exception {
		File shp = tmp.newFile("land.shp");
		nxm.sys.lib.FileTypesTest.writeShape(shp, false);
		// The dbf shares the shape file's base name and holds one record, so the shape layer
		// reports one item.
		nxm.sys.lib.FileTypesTest.writeDbf(tmp.newFile("land.dbf"), new String[][] { { "Square", "1", "20240101" } });
		Layer lay = plotted(shp, true);
		assertTrue(lay.getClass().getName(), lay instanceof LayerShape);
		assertEquals(1, lay.ndata);

		File js = new File(tmp.getRoot(), "pins.geojson");
		Files.write(js.toPath(), ("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"name\":\"A\"},"
				+ "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[1,2],[3,4],[5,2]]}}]}").getBytes(StandardCharsets.UTF_8));
		lay = plotted(js, false);
		assertTrue(lay.getClass().getName(), lay instanceof LayerGeoJSON);

		File png = new File(tmp.getRoot(), "dot.png");
		// A tiny 6×4 RGB image with one red pixel, enough to be a valid PNG.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(6, 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
		img.setRGB(1, 1, 0xff0000);
		javax.imageio.ImageIO.write(img, "png", png);
		lay = plotted(png, false);
		assertTrue(lay.getClass().getName(), lay instanceof LayerImage);
	}

	@Test
	public void rasterWithTuningKeywordsReadsOutRf() throws Exception {
		File f = new File(tmp.getRoot(), "tuned.tmp");
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		nxm.sys.lib.DataFile df = new nxm.sys.lib.DataFile(nm.getMidasContext(), f.getPath(), "2000", "SF", nxm.sys.lib.BaseFile.OUTPUT);
		// Sixteen points per frame; eight frames are written below.
		df.setFrameSize(16);
		df.setXDelta(10);
		df.setYDelta(1);
		nxm.sys.lib.Keywords k = df.getKeywordsObject();
		k.put("D:FS", 640.0);
		k.put("D:VRF", 10000.0);
		k.put("D:FNOM", 9000.0);
		k.put("D:SBT_1", 50.0);
		// SBT steps from 50 at JTIME 0 to 70 at JTIME 4.
		k.put("D:JTIME_1", 0.0);
		k.put("D:SBT_2", 70.0);
		k.put("D:JTIME_2", 4.0);
		df.open();
		// 16 × 8 zeros fill the eight frames; only the keywords matter here.
		df.write(new nxm.sys.lib.Data(new float[16 * 8]), 8);
		df.close();
		Layer2D lay = (Layer2D) plotted(f, true);
		nxm.sys.lib.TuneAdjust t = lay.getTuneAdjustments();
		assertNotNull("tuning keywords found", t);
		assertEquals(1100.0, t.getRF(2.0, 100.0), 1e-9);         // IF + RF offset (1000)
		// 70 − 50 = 20 more than at 2 s, because 5 s is past JTIME_2 = 4.
		assertEquals(1120.0, t.getRF(5.0, 100.0), 1e-9);         // + the SBT change after 4 s
		// A time before the first JTIME gives null rather than a frequency.
		assertEquals(null, t.getRF(-1.0, 100.0));
	}

	/** Writes a record file of a type (5000 ...) with the subrecords recs, one record per row. */
	private File records(String name, String type, String recs, Table... rows) {
		File f = new File(tmp.getRoot(), name);
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		DataFile df = new DataFile(nm.getMidasContext(), f.getPath(), type, "NH", BaseFile.OUTPUT);
		// The subrecord layout has to be set before open, so the header carries it.
		df.setSubRecords(recs);
		df.open();
		// Row i becomes record i.
		for (int i = 0; i < rows.length; i++) df.setData(i, rows[i]);
		df.close();
		return f;
	}

	private static Table row(Object... kv) {
		Table t = new Table();
		// Arguments come in key, value pairs; keys must be Strings, and an odd count runs past the
		// array.
		for (int i = 0; i < kv.length; i += 2) t.put((String) kv[i], kv[i + 1]);
		return t;
	}

	/** @return true if a pixel of colour c lies within 2 pixels of p in img */
	private static boolean near(BufferedImage img, MPoint p, Color c) {
		// Scans the 5×5 box around p, skipping pixels outside the image. ARGB ints are compared
		// exactly, so a blended edge pixel does not count.
		for (int x = p.x - 2; x <= p.x + 2; x++)
			for (int y = p.y - 2; y <= p.y + 2; y++)
				if (x >= 0 && y >= 0 && x < img.getWidth() && y < img.getHeight() && img.getRGB(x, y) == c.getRGB()) return true;
		return false;
	}

	@Test
	public void t5FileDrawsPointsAtTheirLatLon() throws Exception {
		// records hold POS as (alt, lat, lon), as T5PATHGENERATOR writes them
		File f = records("t5.tmp", "5000", "POS|VD,NAME|2A", row("POS", new double[] { 100, 10, 20 }, "NAME", "P0"),
				row("POS", new double[] { 200, -30, 40 }, "NAME", "P1"));
		LayerT5 lay = (LayerT5) plotted(f, false);
		// Index 2 of POS is taken as longitude, index 1 as latitude and index 0 as altitude.
		assertEquals(20, lay.getPoint(0).posLon, 1e-9);
		assertEquals(10, lay.getPoint(0).posLat, 1e-9);
		assertEquals(100, lay.getPoint(0).posAlt, 1e-9);
		assertEquals(40, lay.getPoint(1).posLon, 1e-9);
		assertEquals(-30, lay.getPoint(1).posLat, 1e-9);
	}

	@Test
	public void t5PointKeepsItsEllipsoidWhenCopied() throws Exception {
		File f = records("t5e.tmp", "5000", "POS|VD,NAME|2A", row("POS", new double[] { 100, 10, 20 }, "NAME", "P0"));
		LayerT5 lay = (LayerT5) plotted(f, false);
		// Point 0 gains an ELLIPSOID of six values, and copyPoint must carry it over to point 1.
		lay.mergePoint(0, row("ELLIPSOID", new double[] { 3, 2, 1, 10, 20, 30 }));
		lay.copyPoint(0, 1);
		nxm.sys.lib.Data e = (nxm.sys.lib.Data) lay.getPoint(1).toTable().get("ELLIPSOID");
		assertArrayEquals(new double[] { 3, 2, 1, 10, 20, 30 }, e.castD(true), 0);
	}

	@Test
	public void xgeoplotDrawsSiteSatellitesAndContours() throws Exception {
		// c is the speed of light in m/s and f a 1 GHz carrier.
		double c = 299792458, f = 1e9;
		// fromGeo takes (alt, lat, lon): A and B are at geostationary height over the equator at
		// -90 and -110, and q is on the ground.
		Position a = Position.fromGeo(35786e3, 0, -90), b = Position.fromGeo(35786e3, 0, -110), q = Position.fromGeo(0, 20, -95);
		double[] pa = { a.x, a.y, a.z }, pb = { b.x, b.y, b.z }, va = { 10, 20, 3 }, vb = { -5, 8, -3 };
		// TDOA and FDOA that the point q (lat 20, lon -95) gives
		double ra = Math.sqrt((a.x - q.x) * (a.x - q.x) + (a.y - q.y) * (a.y - q.y) + (a.z - q.z) * (a.z - q.z));
		double rb = Math.sqrt((b.x - q.x) * (b.x - q.x) + (b.y - q.y) * (b.y - q.y) + (b.z - q.z) * (b.z - q.z));
		double tdoa = (ra - rb) / c;
		// f/c times the range rate of B from q minus that of A, each rate being the velocity
		// projected on the unit vector from q.
		double fdoa = f / c * (-(va[0] * (a.x - q.x) + va[1] * (a.y - q.y) + va[2] * (a.z - q.z)) / ra
				+ (vb[0] * (b.x - q.x) + vb[1] * (b.y - q.y) + vb[2] * (b.z - q.z)) / rb);
		String sv = "TIME|SD,POS|VD,VEL|VD";
		File sva = records("sva.tmp", "5000", sv, row("TIME", 0.0, "POS", pa, "VEL", va));
		File svb = records("svb.tmp", "5000", sv, row("TIME", 0.0, "POS", pb, "VEL", vb));
		Position s = Position.fromGeo(0, 30, -100);
		// One 5011 event carrying the computed TDOA and FDOA as the first of two values, with the
		// carrier, the site position and both satellites' positions and velocities.
		File ev = records("ev.tmp", "5011", "MODE|8B,FLAG|2L,TIME|CD,TDOA|CD,FDOA|CD,FRQT|SD,FRQA|SD,FRQB|SD,POSS|VD,POSA|VD,VELA|VD,POSB|VD,VELB|VD",
				row("MODE", new double[] { 1, 1, 1, 1 }, "TDOA", new double[] { tdoa, 0 }, "FDOA", new double[] { fdoa, 0 }, "FRQT", f,
						"FRQA", -1.0, "FRQB", -1.0, "POSS", new double[] { s.x, s.y, s.z }, "POSA", pa, "VELA", va, "POSB", pb, "VELB", vb));
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		// XGEOPLOT reads its first argument, SITE, from this results table.
		nm.runCommand("RESULTS SITE {LAT=30,LON=-100,ALT=0}");
		// /ID=XG names the command so the MESSAGE SEND lines can reach it; the two state-vector
		// files are joined by |.
		xgeoplot g = (xgeoplot) Shell.execBackgroundCommand(nm.getMidasContext(), "XGEOPLOT/ID=XG SITE " + sva + "|" + svb);
		try {
			for (int i = 0; i < 200 && (g.MP == null || g.MP.getLayers() == null || g.MP.getLayers().size() < 2 || !g.MP.isPanelVisible()); i++) Thread.sleep(50);
			// Messages are sent only after the panel shows, so XGEOPLOT is ready to take them.
			nm.runCommand("MESSAGE SEND \"\" XG NEWFILE 4 {FILENAME=" + ev + "}");
			nm.runCommand("MESSAGE SEND \"\" XG SETD 1 {OBJECT=EVENT,VALUE=1}");
			// the plot takes the extent of the site and of A and B (10 degrees wider)
			for (int i = 0; i < 100 && Math.abs(g.MP.rx1 + 120) > 1e-9; i++) Thread.sleep(50);
			assertEquals(-120, g.MP.rx1, 1e-9);
			assertEquals(40, g.MP.ry2, 1e-9);
			MPoint p = new MPoint();
			// Converts lon -95, lat 20 to the pixel where both contours should cross.
			g.MP.viewer.rwc2pix(new double[] { -95, 20, 0 }, p);
			BufferedImage img = null;
			// Grabs the panel from the screen every 50 ms for up to 5 s. The body always runs at
			// least once because img starts null, so img is set before the asserts.
			for (int i = 0; i < 100 && (img == null || !near(img, p, Color.cyan)); i++) {
				Thread.sleep(50);
				img = new Robot().createScreenCapture(new Rectangle(g.MP.panel.getLocationOnScreen(), g.MP.panel.getSize()));
			}
			assertTrue("TDOA line through q", near(img, p, Color.cyan));
			// Magenta is checked on the same capture, with no wait of its own.
			assertTrue("FDOA line through q", near(img, p, Color.magenta));
			g.MP.viewer.rwc2pix(new double[] { -100, 30, 0 }, p);
			// The site is drawn in the colour of layer 1 at its own lon/lat.
			assertTrue("site marker", near(img, p, ((Layer) g.MP.getLayers().get(1)).getColor()));
		}
		finally {
			g.setState(9);
		}
	}

	@Test
	public void wmsMapKeepsItsColoursAtDefaultBrightness() throws Exception {
		BufferedImage map = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		// An 8×8 image in one colour, so any map pixel can be compared exactly.
		for (int i = 0; i < 64; i++) map.setRGB(i % 8, i / 8, 0xC86432);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(map, "png", png);
		// Port 0 on loopback lets the system pick a free port, read back from getAddress.
		com.sun.net.httpserver.HttpServer hs = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		hs.createContext("/wms", ex -> {
			// A capabilities request gets XML naming one layer, base; any other request gets the
			// PNG.
			byte[] b = ex.getRequestURI().getQuery().contains("GetCapabilities")
				? "<WMS_Capabilities><Capability><Layer><Name>base</Name></Layer></Capability></WMS_Capabilities>".getBytes() : png.toByteArray();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		hs.start();
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		plot p = (plot) Shell.execBackgroundCommand(nm.getMidasContext(), "PLOT/ID=P1");
		try {
			for (int i = 0; i < 200 && (p.MP == null || !p.MP.isPanelVisible()); i++) Thread.sleep(50);
			// Adds the WMS layer to the plot named P1; it becomes layer 1.
			nm.runCommand("LAYER WMS LW P1 {URL=http://127.0.0.1:" + hs.getAddress().getPort() + "/wms}");
			LayerWMS lw = (LayerWMS) p.MP.getLayers().get(1);
			// The base layer is enabled and then refreshed so a map is fetched.
			lw.findAvailableLayer("base").put("LOCAL_ENABLED", true);
			lw.refresh();
			MPoint c = new MPoint();
			// The pixel at world (0, 0); the whole image has one colour, so any point inside the
			// map would do.
			p.MP.viewer.rwc2pix(new double[] { 0, 0, 0 }, c);
			BufferedImage img = null;
			for (int i = 0; i < 100 && (img == null || !near(img, c, new Color(0xC86432))); i++) {
				Thread.sleep(50);
				img = new Robot().createScreenCapture(new Rectangle(p.MP.panel.getLocationOnScreen(), p.MP.panel.getSize()));
			}
			// The status is the assertion text, so a failed fetch shows its message.
			assertTrue(lw.getStatus(), lw.getStatus().startsWith("Map"));
			assertTrue("the map's own colour", near(img, c, new Color(0xC86432)));
		}
		finally {
			p.setState(9);
			// The server stops only after the plot, so the plot cannot be left waiting on it.
			hs.stop(0);
		}
	}
}
