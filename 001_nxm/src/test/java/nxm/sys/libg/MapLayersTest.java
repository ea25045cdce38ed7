package nxm.sys.libg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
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
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;

/**
 * Plot layers reading shape, GeoJSON and image files (issue 12): PLOT picks the layer from the
 * file class. Needs a display (run under Xvfb).
 */
public class MapLayersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String headless;

	@BeforeClass
	public static void needDisplay() {
		headless = System.getProperty("HEADLESS");
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		System.setProperty("HEADLESS", "false");
	}

	@AfterClass
	public static void restoreHeadless() {
		if (headless == null) System.clearProperty("HEADLESS");
		else System.setProperty("HEADLESS", headless);
	}

	/** Plots the file and returns its base layer once shown (and with data read, if asked). */
	private Layer plotted(File f, boolean withData) throws Exception {
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		plot p = (plot) Shell.execBackgroundCommand(nm.getMidasContext(), "PLOT IN1=\"" + f.getPath() + "\"");
		try {
			for (int i = 0; i < 200 && (p.MP == null || p.MP.getLayers() == null || p.MP.getLayers().size() < 2 || !p.MP.isPanelVisible()); i++)
				Thread.sleep(50);
			assertNotNull("plot window", p.MP);
			Layer base = p.MP.getBaseLayer();
			for (int i = 0; i < 100 && withData && base.ndata == 0; i++) Thread.sleep(50);
			return base;
		}
		finally {
			p.setState(9);
		}
	}

	@Test
	public void shapeGeoJsonAndImageLayers() throws Exception {
		File shp = tmp.newFile("land.shp");
		nxm.sys.lib.FileTypesTest.writeShape(shp, false);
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
		df.setFrameSize(16);
		df.setXDelta(10);
		df.setYDelta(1);
		nxm.sys.lib.Keywords k = df.getKeywordsObject();
		k.put("D:FS", 640.0);
		k.put("D:VRF", 10000.0);
		k.put("D:FNOM", 9000.0);
		k.put("D:SBT_1", 50.0);
		k.put("D:JTIME_1", 0.0);
		k.put("D:SBT_2", 70.0);
		k.put("D:JTIME_2", 4.0);
		df.open();
		df.write(new nxm.sys.lib.Data(new float[16 * 8]), 8);
		df.close();
		Layer2D lay = (Layer2D) plotted(f, true);
		nxm.sys.lib.TuneAdjust t = lay.getTuneAdjustments();
		assertNotNull("tuning keywords found", t);
		assertEquals(1100.0, t.getRF(2.0, 100.0), 1e-9);         // IF + RF offset (1000)
		assertEquals(1120.0, t.getRF(5.0, 100.0), 1e-9);         // + the SBT change after 4 s
		assertEquals(null, t.getRF(-1.0, 100.0));
	}

	/** Writes a record file of a type (5000 ...) with the subrecords recs, one record per row. */
	private File records(String name, String type, String recs, Table... rows) {
		File f = new File(tmp.getRoot(), name);
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		DataFile df = new DataFile(nm.getMidasContext(), f.getPath(), type, "NH", BaseFile.OUTPUT);
		df.setSubRecords(recs);
		df.open();
		for (int i = 0; i < rows.length; i++) df.setData(i, rows[i]);
		df.close();
		return f;
	}

	private static Table row(Object... kv) {
		Table t = new Table();
		for (int i = 0; i < kv.length; i += 2) t.put((String) kv[i], kv[i + 1]);
		return t;
	}

	@Test
	public void t5FileDrawsPointsAtTheirLatLon() throws Exception {
		// records hold POS as (alt, lat, lon), as T5PATHGENERATOR writes them
		File f = records("t5.tmp", "5000", "POS|VD,NAME|2A", row("POS", new double[] { 100, 10, 20 }, "NAME", "P0"),
				row("POS", new double[] { 200, -30, 40 }, "NAME", "P1"));
		LayerT5 lay = (LayerT5) plotted(f, false);
		assertEquals(20, lay.getPoint(0).posLon, 1e-9);
		assertEquals(10, lay.getPoint(0).posLat, 1e-9);
		assertEquals(100, lay.getPoint(0).posAlt, 1e-9);
		assertEquals(40, lay.getPoint(1).posLon, 1e-9);
		assertEquals(-30, lay.getPoint(1).posLat, 1e-9);
	}
}
