/*
 * Tests for the plot and its widgets on a real display. The helpers write type 1000, type 2000 and
 * record files into a temporary folder. startPlot launches PLOT in the background and polls until
 * its window shows the expected layers, and most tests then check the plot's ranges, layers,
 * buffers or screen pixels. Other tests build MPlot, dialogs, prompts and tables directly, doing
 * their Swing work on the event thread. Every background command and window a test opens is
 * recorded so closeAll can shut it down. needDisplay skips the class when there is no display and
 * forces HEADLESS to false, and restoreHeadless puts back the previous value.
 */
package nxm.sys.libg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Command;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.prim.plot;

/**
 * The plot: the PLOT command shows files as layers, and the plot window scales, zooms,
 * reads out positions and takes menu choices. Needs a display (run under Xvfb).
 */
public class PlotTest {

	/**
	 * A fresh folder per test, used both for the data files and as each NeXtMidas context's
	 * aux.home.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Windows a test opened itself; closeAll closes each after the test.
	 */
	private final List<MWindow> windows = new ArrayList<>();
	/**
	 * Background commands started by a test; closeAll moves each to state 9 before the windows are
	 * closed.
	 */
	private final List<Command> commands = new ArrayList<>();

	/**
	 * The HEADLESS system property as it was before the class ran, or null when it was unset.
	 */
	private static String headless;

	@BeforeClass
	public static void needDisplay() {
		headless = System.getProperty("HEADLESS");
		// A failed assumption makes JUnit skip every test of the class instead of failing them.
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		// the shell draws only when told it is not headless
		System.setProperty("HEADLESS", "false");
	}

	@AfterClass
	public static void restoreHeadless() {
		// System.setProperty rejects a null value, so an unset property is cleared instead.
		if (headless == null) System.clearProperty("HEADLESS");
		else System.setProperty("HEADLESS", headless);
	}

	@After
	public void closeAll() throws Exception {
		for (Command c : commands) c.setState(9);
		for (MWindow w : windows) w.close();
		// An empty task run with invokeAndWait returns only after every event queued before it,
		// including those posted by the closes above, has run.
		EventQueue.invokeAndWait(() -> { });
	}

	/** Writes a type 1000 file of n float values v(i). */
	private File write1000(String name, int n, double scale) throws IOException {
		File f = new File(tmp.getRoot(), name + ".tmp");
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		DataFile df = new DataFile(nm.getMidasContext(), f.getPath(), "1000", "SF", BaseFile.OUTPUT);
		// With an x step of 0.5, n points span 0 to (n-1)*0.5; for 1000 points that is 499.5, as
		// plotCommandShowsFileAsLineLayer checks.
		df.setXDelta(0.5);
		df.open();
		float[] v = new float[n];
		// A sine with a period of 100 samples and amplitude scale. With scale 2, i=25 gives
		// sin(pi/2)*2 = 2 and i=75 gives -2, so the file's range is exactly -2..2.
		for (int i = 0; i < n; i++) v[i] = (float) (scale * Math.sin(i * 2 * Math.PI / 100));
		df.write(new Data(v));
		df.close();
		return f;
	}

	/** Writes a type 2000 file of lines lines of frame values i+j. */
	private File write2000(String name, int frame, int lines) throws IOException {
		File f = new File(tmp.getRoot(), name + ".tmp");
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		DataFile df = new DataFile(nm.getMidasContext(), f.getPath(), "2000", "SF", BaseFile.OUTPUT);
		// The frame size is the number of values in one line of the raster.
		df.setFrameSize(frame);
		df.open();
		float[] v = new float[frame * lines];
		for (int j = 0; j < lines; j++)
			for (int i = 0; i < frame; i++) v[j * frame + i] = i + j;
		df.write(new Data(v), lines);
		df.close();
		return f;
	}

	/** Writes n elements (records with subr "NAME|FORMAT,...") of d to a file of the type and format. */
	private File writeFile(String name, String type, String format, String subr, Data d, int n) {
		File f = new File(tmp.getRoot(), name + ".tmp");
		// Each call makes its own NeXtMidas context; a null subr leaves the file without
		// subrecords.
		DataFile df = new DataFile(new NeXtMidas("-aux.home=" + tmp.getRoot().getPath()).getMidasContext(), f.getPath(), type, format, BaseFile.OUTPUT);
		if (subr != null) df.setSubRecords(subr);
		df.open();
		df.write(d, n);
		df.close();
		return f;
	}

	/** Starts PLOT in the background and waits until its window shows the layers. */
	private plot startPlot(String args, int layers) throws Exception {
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		Midas M = nm.getMidasContext();
		plot p = (plot) Shell.execBackgroundCommand(M, "PLOT " + args);
		commands.add(p);
		// Polls up to 200 times at 50 ms intervals, about ten seconds. It waits until the window
		// exists, has the file layers plus the grid layer, and its panel is visible. The loop
		// itself never fails; the assertions after it report a timeout.
		for (int i = 0; i < 200 && (p.MP == null || p.MP.getLayers() == null || p.MP.getLayers().size() < layers + 1 || !p.MP.isPanelVisible()); i++)
			Thread.sleep(50);
		assertNotNull("plot window", p.MP);
		assertEquals("layers (with the grid)", layers + 1, p.MP.getLayers().size());
		return p;
	}

	/** A plot of a line of n points, not connected to a command. */
	private MPlot linePlot(int n) throws Exception {
		// A plot with no command behind it; its size is set before addTo so the window opens at
		// 400 by 300. The cast picks the Object overload of addTo for the null argument.
		MPlot mp = new MPlot("T", null);
		windows.add(mp);
		EventQueue.invokeAndWait(() -> {
			mp.open();
			mp.pos.w = 400; mp.pos.h = 300;
			mp.addTo((Object) null);
		});
		Layer1D lay = new Layer1D();
		float[] v = new float[n];
		// Values i % 10 repeat 0..9, so the y range is 0..9 whatever n is.
		for (int i = 0; i < n; i++) v[i] = i % 10;
		lay.setXAxis(0.0, 1.0);
		lay.setData(new Data(v));
		mp.addLayer("LINE", lay);
		// The layer is processed before rescale so the plot's ranges are taken from its data.
		lay.process();
		mp.rescale(true);
		return mp;
	}

	@Test
	public void plotCommandShowsFileAsLineLayer() throws Exception {
		File f = write1000("sine", 1000, 2.0);
		plot p = startPlot("IN1=" + f.getPath(), 1);
		Layer base = p.MP.getBaseLayer();
		assertTrue(base.getClass().getName(), base instanceof Layer1D);
		assertEquals(1000, base.ndata);
		assertEquals(0.0, p.MP.orx1, 1e-9);
		// 1000 points at an x step of 0.5 end at 999*0.5 = 499.5.
		assertEquals(999 * 0.5, p.MP.orx2, 1e-9);
		assertTrue("y range covers the data", p.MP.ory1 <= -1.99 && p.MP.ory2 >= 1.99);
	}

	@Test
	public void widgetsAddToADialogMadeAsAMainWindow() throws Exception {
		// A null parent makes the dialog its own main window; the handler answers every message
		// with 0.
		GDialog gd = new GDialog(null, "Main", m -> 0);
		windows.add(gd);
		EventQueue.invokeAndWait(() -> {
			gd.addWidget(new GText(null, "A", "one", 10, 1, 0, gd));
			gd.addWidget(new GText(null, "B", "two", 10, 1, 0, gd));
		});
		assertEquals(2, gd.getWidgets().size());
	}

	@Test
	public void gridSheetSizedInPixelsKeepsItsRowsAndColumns() throws Exception {
		GridSheet gs = new GridSheet(3, 2);
		EventQueue.invokeAndWait(() -> gs.setSize(new java.awt.Dimension(400, 300)));
		assertEquals(3, gs.getRowCount());
		assertEquals(2, gs.getColumnCount());
		assertEquals(400, gs.getWidth());
	}

	@Test
	public void largeTableSelectionIsCountedFromTheTopRow() throws Exception {
		// The anonymous subclass supplies the row count of 100 and a column lookup that the table
		// needs but the test does not use.
		LargeJTable t = new LargeJTable() {
			@Override protected long getNumberOfRows() { return 100; }
			@Override long getColumnIndex(String colName) { return 0; }
		};
		assertEquals(0, t.getSelectedRowCount());
		EventQueue.invokeAndWait(() -> {
			// With the top row at 10, selecting absolute row 12 selects view row 12-10 = 2, which
			// both assertions read.
			t.setTopRowIndex(10);
			t.setRowSelectionInterval(12L, 12L);
		});
		assertEquals(2, t.getSelectionModel().getMaxSelectionIndex());
		assertEquals(2, t.getSelectedRow());
	}

	@Test
	public void calendarSelectionIsGivenBackToTheCaller() throws Exception {
		GCalendar cal = new GCalendar(null, "Cal", 0, m -> 0);
		windows.add(cal);
		EventQueue.invokeAndWait(() -> cal.setDate(2024, 3, 15));
		int[] y = {0}, mo = {0}, d = {0};
		// The int and String arrays each receive year, month and day in their first slot; the
		// month comes back one lower than the value passed to setDate.
		cal.getSelection(y, mo, d);
		assertEquals("2024 2 15", y[0] + " " + mo[0] + " " + d[0]);
		String[] sy = {null}, smo = {null}, sd = {null};
		cal.getSelection(sy, smo, sd);
		assertEquals("2024 2 15", sy[0] + " " + smo[0] + " " + sd[0]);
	}

	@Test
	public void secondFileIsAddedAsLayerAndWidensRange() throws Exception {
		File a = write1000("small", 1000, 1.0);
		File b = write1000("large", 1000, 5.0);
		plot p = startPlot("IN1=" + a.getPath() + " IN2=" + b.getPath(), 2);
		assertTrue("range of the larger file", p.MP.ory2 >= 4.99 && p.MP.ory1 <= -4.99);
		// Layer 0 is the grid, and layers 1 and 2 are the two files in the order given.
		assertEquals("second layer has its own colour", false,
			((Layer) p.MP.getLayers().get(1)).getColor().equals(((Layer) p.MP.getLayers().get(2)).getColor()));
	}

	@Test
	public void geoPlotShowsPositionsSentToIt() throws Exception {
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		Midas M = nm.getMidasContext();
		// Stores a SITE table in the results before the geo plot starts.
		nm.runCommand("RESULTS SITE {LAT=38.9,LON=-77.0,ALT=0}");
		nxm.sys.prim.xgeoplot g = (nxm.sys.prim.xgeoplot) Shell.execBackgroundCommand(M, "XGEOPLOT/ID=G1 /VIEW=LatLon");
		commands.add(g);
		for (int i = 0; i < 200 && (g.MP == null || !g.MP.isPanelVisible()); i++) Thread.sleep(50);
		// The messages go straight to the command's processMessage: one creates a point layer, and
		// two records then put the points into layer 1.
		g.processMessage(new Message("T5LAYER", 0, new nxm.sys.lib.Table("{ACTION=CREATE,P1=2}")));
		g.processMessage(new Message("T5REC", 30, new nxm.sys.lib.Table("{LAYER=1,INDEX=1,LAT=51.5,LON=-0.1,ALT=0,NAME=LONDON}")));
		g.processMessage(new Message("T5REC", 30, new nxm.sys.lib.Table("{LAYER=1,INDEX=2,LAT=-33.9,LON=151.2,ALT=0,NAME=SYDNEY}")));
		LayerT5 t5 = null;
		// Polls until the point layer exists, holds a second point and the x range has grown past
		// longitude 151.2; the cast expects layer 1 to be a LayerT5.
		for (int i = 0; i < 100 && (t5 == null || t5.getPoint(1) == null || g.MP.orx2 < 151.2); i++) {
			Thread.sleep(50);
			if (g.MP.getLayers().size() > 1) t5 = (LayerT5) g.MP.getLayers().get(1);
		}
		assertNotNull("point layer made", t5);
		assertEquals("LONDON", t5.getPoint(0).getName());
		// In the LatLon view x holds longitude and y latitude, so the range must enclose both
		// points in each.
		assertTrue("plot range takes the points in", g.MP.orx1 < -0.1 && g.MP.orx2 > 151.2 && g.MP.ory1 < -33.9 && g.MP.ory2 > 51.5);
	}

	@Test
	public void rasterFileGivesImageLayer() throws Exception {
		File f = write2000("raster", 64, 32);
		plot p = startPlot("IN1=" + f.getPath(), 1);
		Layer2D lay = (Layer2D) p.MP.getBaseLayer();
		assertEquals(0.0, lay.z1, 1e-9);
		// z runs from 0 to the largest value i+j, which is 63+31 = 94.
		assertEquals(63 + 31, lay.z2, 1e-9);
		// Mapped over 0..94, the image keeps the raster's 64 by 32 size, and the corner values 0
		// and 94 must get different colours.
		java.awt.image.BufferedImage img = lay.makeImage(0, 94);
		assertEquals(64, img.getWidth());
		assertEquals(32, img.getHeight());
		assertTrue("low and high values differ in colour", img.getRGB(0, 0) != img.getRGB(63, 31));
	}

	@Test
	public void beanPlacesPlotInEmbeddedDisplay() throws Exception {
		File f = write1000("embed", 1000, 1.0);
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		MidasDisplay[] md = new MidasDisplay[1];
		javax.swing.JFrame[] frame = new javax.swing.JFrame[1];
		EventQueue.invokeAndWait(() -> {
			md[0] = new MidasDisplay();
			frame[0] = new javax.swing.JFrame("host");
			frame[0].getContentPane().add(md[0]);
			frame[0].setSize(500, 350);
			frame[0].setVisible(true);
		});
		try {
			// The bean runs PLOT inside the given display under the name W1 instead of opening a
			// frame of its own.
			MidasBean bean = MidasBean.createBean(nm.getMidasContext(), "PLOT IN1=" + f.getPath(), md[0], "W1");
			for (int i = 0; i < 200 && (md[0].getMWindow() == null || md[0].getComponentCount() == 0); i++) Thread.sleep(50);
			assertTrue("the plot window sits in the display", md[0].getMWindow() instanceof MPlot);
			MPlot mp = (MPlot) md[0].getMWindow();
			assertEquals("plot takes the size of the display", md[0].getWidth(), mp.pos.w);
			commands.add(bean.getCommand());
		} finally {
			// The host frame is disposed on the event thread even when an assertion fails.
			EventQueue.invokeAndWait(() -> frame[0].dispose());
		}
	}

	@Test
	public void zoomShowsPartAndUnzoomReturns() throws Exception {
		MPlot mp = linePlot(1000);
		double x1 = mp.rx1, x2 = mp.rx2;
		// The array holds xmin, xmax, ymin and ymax; zoom returns true when it took the new range.
		assertTrue(mp.zoom(new double[]{100, 200, 2, 8}, 0));
		assertEquals(100, mp.rx1, 1e-9);
		assertEquals(200, mp.rx2, 1e-9);
		assertEquals(2, mp.ry1, 1e-9);
		// unzoom brings back the range the plot had before the zoom.
		mp.unzoom();
		assertEquals(x1, mp.rx1, 1e-9);
		assertEquals(x2, mp.rx2, 1e-9);
	}

	@Test
	public void readoutGivesPositionUnderPointer() throws Exception {
		MPlot mp = linePlot(1000);
		mp.zoom(new double[]{0, 100, 0, 10}, 0);
		mp.setup();
		MPoint pix = new MPoint();
		// Maps the world point (50,5) to pixels and places the pointer there; getPosition must map
		// it back to about (50,5).
		mp.viewer.rwc2pix(new double[]{50, 5}, pix);
		mp.px = pix.x;
		mp.py = pix.y;
		Position pos = mp.getPosition();
		assertEquals(50, pos.x, 1.0);
		assertEquals(5, pos.y, 0.2);
		// The readout is made active first, and the formatted text must carry both an x= and a y=
		// value.
		mp.pactive = true;
		String text = mp.formatReadout(0);
		assertTrue(text, text.contains("x=") && text.contains("y="));
	}

	@Test
	public void menuChoiceChangesMode() throws Exception {
		MPlot mp = linePlot(100);
		// The menu lists the modes in order starting with Mag; select(2, 1) picks the second
		// entry, Phase, which the plot stores as mode 2.
		GMenu menu = new GMenu(mp, "Mode", "Mag,Phase,Real,Imag,RnI,RvI,10Log,20Log,X,Y,Z", mp.mode, 0, mp);
		menu.select(2, 1);
		assertEquals("Phase chosen", 2, mp.mode);
		assertEquals("menu closes after a choice", -3, menu.getStatus());
	}

	@Test
	public void widgetValueReachesHandler() throws Exception {
		List<Message> got = new ArrayList<>();
		MessageHandler mh = m -> { got.add(m); return 0; };
		// A prompt with flags 0 sends its value to the handler under the upper-cased prompt name.
		GPrompt prompt = new GPrompt(null, "Name", "abc", 10, 0, mh);
		prompt.setAction("xyz");
		assertEquals(1, got.size());
		assertEquals("NAME", got.get(0).name);
		assertEquals("xyz", got.get(0).data);
		GPrompt quiet = new GPrompt(null, "Quiet", "abc", 10, 0x10, mh);
		quiet.setAction("no");
		assertEquals("NoMsg flag sends nothing", 1, got.size());
	}

	@Test
	public void panelHoldsWidgetsAndNamedPanes() throws Exception {
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		Midas M = nm.getMidasContext();
		// Two named panes are asked for; the command also makes an APP pane, giving three in all.
		nxm.sys.prim.panel pan = (nxm.sys.prim.panel) Shell.execBackgroundCommand(M, "PANEL/ID=PANEL TITLE=Demo PANES=PA|PB");
		commands.add(pan);
		for (int i = 0; i < 200 && (pan.MW == null || !pan.MW.isPanelVisible()); i++) Thread.sleep(50);
		assertEquals("APP and two panes", 3, pan.getPanesArray().length);
		// The registry's WIN table lists the panes by name, so PB can be looked up there.
		Object win = M.registry.get("WIN");
		assertTrue("panes are in the WIN table", win instanceof nxm.sys.lib.Table && ((nxm.sys.lib.Table) win).get("PB") != null);
		// GCONTROL adds one DVALUE widget named GAIN to the running panel.
		nm.runCommand("GCONTROL DVALUE GAIN TITLE=Gain P1=0.5 P2=0 P3=1 P4=0.1");
		assertEquals(1, pan.getWidgets().length);
		GWidget w = pan.getWidgets()[0];
		assertTrue("the widget sits in the panel window", w.panel.getParent() == pan.MW.panel);
		// The widget's right edge must not pass the left edge of the first named pane.
		assertTrue("widget left of the panes", w.pos.x + w.pos.w <= pan.getPanesArray()[1].MW.pos.x);
	}

	@Test
	public void panelTakesParenthesisedPos() throws Exception {
		// HEADLESS is true for this test only and is set back to false, the class value, in
		// finally.
		System.setProperty("HEADLESS", "true");
		try {
			NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
			nxm.sys.prim.panel pan = (nxm.sys.prim.panel) Shell.execBackgroundCommand(nm.getMidasContext(), "PANEL/ID=PANEL/POS=(10,20,500,300) TITLE=Demo PANES=PA|PB");
			commands.add(pan);
			// Polls until the panel has its three panes, then checks that all four numbers of the
			// bracketed /POS reached the window.
			for (int i = 0; i < 200 && pan.getPanesArray().length < 3; i++) Thread.sleep(50);
			assertEquals("(10,20,500,300)", "10,20,500,300", pan.MW.pos.x + "," + pan.MW.pos.y + "," + pan.MW.pos.w + "," + pan.MW.pos.h);
		} finally {
			System.setProperty("HEADLESS", "false");
		}
	}

	@Test
	public void complexDataConvertsByPlotMode() {
		Layer1D lay = new Layer1D();
		// Two floats per element make complex values: (3,4) and (0,-2).
		Data d = new Data(new float[]{3, 4, 0, -2}, 2);
		// In mode 1 the magnitudes are sqrt(3*3+4*4) = 5 and sqrt(0+4) = 2.
		float[] mag = lay.data2fa(d, 2, null, 0, 1);
		assertEquals(5.0f, mag[0], 1e-6);
		assertEquals(2.0f, mag[1], 1e-6);
		float[] ph = lay.data2fa(d, 2, null, 0, 2);
		assertEquals((float) Math.atan2(-2, 0), ph[1], 1e-6);
		// In mode 8 the test expects 20*log10 of the magnitude, 20*log10(5) for the first element.
		float[] db = lay.data2fa(d, 2, null, 0, 8);
		assertEquals((float) (20 * Math.log10(5)), db[0], 1e-5);
		float[] auto = lay.data2fa(d, 2, null, 0, 0);
		assertEquals("mode 0 shows the magnitude of complex data", 5.0f, auto[0], 1e-6);
	}

	@Test
	public void exitToPlotDisposesItsFrame() throws Exception {
		File f = write1000("sine", 200, 1.0);
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		plot p = (plot) Shell.execBackgroundCommand(nm.getMidasContext(), "PLOT/ID=P1 " + f.getPath());
		for (int i = 0; i < 200 && (p.MP == null || !p.MP.isPanelVisible()); i++) Thread.sleep(50);
		java.awt.Window w = (java.awt.Window) p.MP.frame;
		// The command is not recorded in commands: the EXIT message sent to ID P1 ends it, and the
		// loop waits until its frame is no longer displayable.
		nm.runCommand("MESSAGE SEND \"\" P1 EXIT");
		for (int i = 0; i < 200 && w.isDisplayable(); i++) Thread.sleep(50);
		assertTrue("frame disposed", !w.isDisplayable());
	}

	@Test
	public void sendxZoomsThePlot() throws Exception {
		File f = write1000("sine", 200, 1.0);
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		plot p = (plot) Shell.execBackgroundCommand(nm.getMidasContext(), "PLOT/ID=P1 " + f.getPath());
		commands.add(p);
		for (int i = 0; i < 200 && (p.MP == null || !p.MP.isPanelVisible()); i++) Thread.sleep(50);
		// SENDX gives the ZOOM message a table of limits, and the loop polls until the x range has
		// taken them.
		nm.runCommand("MESSAGE SENDX \"\" P1 ZOOM 0 {XMIN=10,XMAX=20}");
		for (int i = 0; i < 200 && p.MP.rx2 != 20; i++) Thread.sleep(50);
		assertEquals(10, p.MP.rx1, 1e-9);
		assertEquals(20, p.MP.rx2, 1e-9);
	}

	@Test
	public void prescaleSetsTheRangeOfTheWholeFile() throws Exception {
		File f = write1000("sine", 1000, 2.0);
		// Without prescaling, only the first 10 points read would set the range; /PRESCALE must
		// give the file's full range of -2..2.
		plot p = startPlot("/PRESCALE/FS=10 " + f.getPath(), 1);
		for (int i = 0; i < 200 && p.MP.ry2 < 1.9; i++) Thread.sleep(50);
		assertEquals("min of the file, not of the 10 points read", -2.0, p.MP.ry1, 1e-6);
		assertEquals(2.0, p.MP.ry2, 1e-6);
	}

	@Test
	public void layerCommandGivesTheLayerItsFile() throws Exception {
		File a = write1000("small", 1000, 1.0);
		File b = write1000("large", 1000, 5.0);
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		plot p = (plot) Shell.execBackgroundCommand(nm.getMidasContext(), "PLOT/ID=P1 " + a.getPath());
		commands.add(p);
		for (int i = 0; i < 200 && (p.MP == null || !p.MP.isPanelVisible()); i++) Thread.sleep(50);
		// Adds a second 1D layer reading the larger file, named here without its folder, and polls
		// until the y range has widened to about ±5.
		nm.runCommand("LAYER 1D L2 P1 {FILE=" + b.getName() + "}");
		for (int i = 0; i < 200 && p.MP.ry2 < 4.99; i++) Thread.sleep(50);
		assertEquals(1000, ((Layer) p.MP.getLayers().get(2)).ndata);
		assertTrue("range of the layer's file", p.MP.ry1 <= -4.99 && p.MP.ry2 >= 4.99);
	}

	@Test
	public void fileModeGivesScalarsPerElementToPolygonsAndRnI() throws Exception {
		float[] cf = new float[200];
		// Real parts are i/10 and imaginary parts -i/20 for even i from 0 to 198, so the real
		// parts reach 19.8 and the imaginary parts reach -9.9.
		for (int i = 0; i < 200; i += 2) { cf[i] = i / 10f; cf[i + 1] = -i / 20f; }
		plot p = startPlot("/MODE=RnI " + writeFile("cf", "1000", "CF", null, new Data(cf, 2), 100).getPath(), 1);
		// RnI covers both parts, so the range -9.9..19.8 is only reached if the last of the 100
		// points was scanned.
		assertEquals("all 100 points scanned", -9.9, p.MP.ry1, 1e-5);
		assertEquals(19.8, p.MP.ry2, 1e-5);
		// polygons: count and colour, bounding box min and max, then the points
		float[] poly = {4, 1, 0, 0, 10, 5, 0, 0, 10, 0, 10, 5, 0, 5, 3, 2, 20, 10, 30, 20, 20, 10, 30, 10, 25, 20};
		// Thirteen complex elements: (4,1), box (0,0) to (10,5), then four corners; then (3,2),
		// box (20,10) to (30,20), then three points ending at (25,20).
		File pf = writeFile("poly", "1999", "CF", null, new Data(poly, 2), 13);
		p = startPlot(pf.getPath(), 1);
		assertTrue(p.MP.getBaseLayer() instanceof LayerPoly);
		assertEquals(0, p.MP.orx1, 1e-9);
		// The x range spans both boxes, from 0 to 30, and the top of the second box sets y to 20.
		assertEquals(30, p.MP.orx2, 1e-9);
		assertEquals(20, p.MP.ory2, 1e-9);
		File kml = new File(tmp.getRoot(), "poly.kml");
		new NeXtMidas("-aux.home=" + tmp.getRoot().getPath()).runCommand("CONVERT POLY2KML " + pf.getPath() + " " + kml.getPath());
		String k = new String(java.nio.file.Files.readAllBytes(kml.toPath()));
		// KML coordinates are written as x,y, so a corner of the first polygon and the last point
		// of the second must both appear.
		assertTrue(k, k.contains("10.0,5.0") && k.contains("25.0,20.0"));
	}

	@Test
	public void xyPlotOfRecordTagsIsKept() throws Exception {
		double[] xy = new double[100];
		// x = 50+3i runs from 50 to 197, and y = i*i/10-10 from -10 to 49*49/10-10 = 230.1.
		for (int i = 0; i < 50; i++) { xy[2 * i] = 50 + 3 * i; xy[2 * i + 1] = i * i / 10.0 - 10; }
		File f = writeFile("xy", "3000", "NH", "ABSC|SD,VAL|SD", new Data(xy), 50);
		// The braces after the file name pick the record fields for the x and y axes.
		plot p = startPlot(f.getPath() + "{X=ABSC,Y=VAL}", 1);
		assertTrue(p.MP.getBaseLayer() instanceof LayerXY);
		assertEquals(50, p.MP.orx1, 1e-9);
		assertEquals(197, p.MP.orx2, 1e-9);
		assertEquals(-10, p.MP.ory1, 1e-9);
		assertEquals(230.1, p.MP.ory2, 1e-9);
	}

	@Test(timeout = 30000)
	public void statusListsDataToTheTerminalWithADisplay() throws Exception {
		File f = writeFile("st", "1000", "SF", null, new Data(new float[]{0, 1.5f, 3, 4.5f}), 4);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.PrintStream old = System.out;
		// System.out is captured with auto-flush and restored in finally, because STATUS prints
		// there.
		System.setOut(new java.io.PrintStream(out, true));
		try {
			new NeXtMidas("-aux.home=" + tmp.getRoot().getPath()).runCommand("STATUS " + f.getPath() + " /D=3");
		} finally {
			System.setOut(old);
		}
		// Index 2 of 0, 1.5, 3, 4.5 is 3; with /D=3 the fourth value, 4.5, must not be printed.
		assertTrue(out.toString(), out.toString().contains("2: 3 [DATALIST]") && !out.toString().contains("4.5"));
	}

	@Test
	public void thinFrameThinsWithinTheFramesOfA2000File() throws Exception {
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		File o = new File(tmp.getRoot(), "o.tmp"), o1 = new File(tmp.getRoot(), "o1.tmp");
		// Inside each 6-value frame, a start of 1 and a step of 2 keep positions 1, 3 and 5. Frame
		// j holds i+j, so it becomes j+1, j+3 and j+5: three values per frame, four frames.
		nm.runCommand("THIN " + write2000("fr", 6, 4) + " " + o + " 1 2 /FRAME=6");
		nm.runCommand("THIN " + write1000("one", 24, 1.0) + " " + o1 + " 1 2 /FRAME=6");
		DataFile h = new DataFile(nm.getMidasContext(), o.getPath());
		h.open();
		Data d = h.getDataBuffer(4);
		assertEquals(4, h.read(d, 4));
		h.close();
		for (int j = 0; j < 4; j++)
			for (int i = 0; i < 3; i++) assertEquals("frame " + j, j + 2 * i + 1, d.getD(3 * j + i), 0);
		h = new DataFile(nm.getMidasContext(), o1.getPath());
		h.open();
		// The file is opened only to load its header, which getYDelta reads after the close.
		h.close();
		// Thinning a 1000 file with /FRAME=6 gives it frames whose y step is 6 times the input x
		// step of 0.5.
		assertEquals("frame delta: 6 x delta 0.5", 3.0, h.getYDelta(), 0);
	}

	@Test
	public void csvFileIsPlottedColumnByColumn() throws Exception {
		File f = tmp.newFile("t.csv");
		// Two numeric columns and a text column in three rows; the asserted ranges show TIME on x
		// (0..2) and AMP on y (-2..7).
		java.nio.file.Files.write(f.toPath(), "TIME,AMP,NAME\n0,1.5,a\n1,-2,b\n2,7,c\n".getBytes());
		plot p = startPlot(f.getPath(), 1);
		assertEquals(3, p.MP.getBaseLayer().ndata);
		assertEquals(2, p.MP.orx2, 1e-9);
		assertEquals(-2, p.MP.ory1, 1e-9);
		assertEquals(7, p.MP.ory2, 1e-9);
		// a scatter layer of two columns given after the file
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		p = (plot) Shell.execBackgroundCommand(nm.getMidasContext(), "PLOT/ID=P1");
		commands.add(p);
		for (int i = 0; i < 200 && (p.MP == null || !p.MP.isPanelVisible()); i++) Thread.sleep(50);
		// The Scatter layer takes AMP for x and TIME for y, so the ranges come out swapped from
		// the plot above.
		nm.runCommand("LAYER Scatter L2 P1 {FILE=t.csv,X=AMP,Y=TIME}");
		for (int i = 0; i < 200 && p.MP.orx1 > -2; i++) Thread.sleep(50);
		assertEquals(-2, p.MP.orx1, 1e-9);
		assertEquals(7, p.MP.orx2, 1e-9);
		assertEquals(2, p.MP.ory2, 1e-9);
	}

	@Test
	public void graph3DShowsZUpAndGridPointsAsXYZ() throws Exception {
		plot p = startPlot("/VIEW=3DGraph " + write1000("g3", 100, 1.0).getPath(), 1);
		View3D v = p.MP.view3D;
		// Room for two projected points.
		Pix pix = new Pix(2, 0);
		// as LayerGrid gives them: dim 0, points of x,y,z
		v.rwc2pix(new double[]{v.xcenter, v.ycenter, v.zcenter + 1, v.xcenter, v.ycenter + 1, v.zcenter}, 0, 0, 2, pix);
		int cy = (p.MP.iy1 + p.MP.iy2) / 2;
		// Screen y grows downward, so a point one unit up in z must sit at least 20 pixels above
		// the middle row of the plot area.
		assertTrue("z points up: " + pix.y[0] + " " + cy, pix.y[0] < cy - 20);
		assertTrue("y is read", Math.abs(pix.x[1] - pix.x[0]) > 20);
	}

	@Test
	public void contourTypeDrawsLinesNotTheRaster() throws Exception {
		File f = new File(tmp.getRoot(), "hill.tmp");
		DataFile df = new DataFile(new NeXtMidas("-aux.home=" + tmp.getRoot().getPath()).getMidasContext(), f.getPath(), "2000", "SF", BaseFile.OUTPUT);
		df.setFrameSize(64);
		df.open();
		float[] v = new float[64 * 48];
		for (int i = 0; i < v.length; i++) v[i] = (float) Math.exp(-(Math.pow(i % 64 - 32, 2) + Math.pow(i / 64 - 24, 2)) / 200);
		df.write(new Data(v), 48);
		df.close();
		plot p = startPlot("/TYPE=CONTOUR " + f.getPath(), 1);
		MPoint c = new MPoint();
		p.MP.viewer.rwc2pix(new double[]{32, 24, 0}, c);
		java.awt.image.BufferedImage img = null;
		int lit = 0;
		for (int i = 0; i < 100 && lit == 0; i++) {
			Thread.sleep(50);
			// Captures the plot panel from the screen and counts the non-black pixels on the row
			// through the peak, from the peak to the right edge; it polls until any are lit.
			img = new java.awt.Robot().createScreenCapture(new java.awt.Rectangle(p.MP.panel.getLocationOnScreen(), p.MP.panel.getSize()));
			for (int x = c.x; x < p.MP.ix2; x++) if ((img.getRGB(x, c.y) & 0xffffff) != 0) lit++;
		}
		assertEquals("the top of the hill is not filled", 0, img.getRGB(c.x, c.y) & 0xffffff);
		// Between 8 and 40 lit pixels means level rings cross the row. A filled raster would light
		// the whole row, and the assertion above needs the peak pixel black.
		assertTrue("rings cross the line to the edge: " + lit, lit >= 8 && lit < 40);
	}

	@Test
	public void pagedFileIsReadWhereTheViewMoves() throws Exception {
		// Each value equals its own index, so a buffered value shows which file element it came
		// from.
		float[] v = new float[100000];
		for (int i = 0; i < v.length; i++) v[i] = i;
		plot p = startPlot(writeFile("big", "1000", "SF", null, new Data(v), v.length).getPath(), 1);
		Layer1D lay = (Layer1D) p.MP.getBaseLayer();
		assertTrue(lay.isPaged);
		Thread.sleep(500);	// the plot's first pass scales it to the file
		// Panning to x 60000..80000 must move the layer's page so it starts at element 60000.
		p.processMessage(new Message("PANXY", 0, new double[]{60000, 80000, 0, 100000}, p.MP, p));
		for (int i = 0; i < 100 && lay.xstart != 60000; i++) Thread.sleep(50);
		assertEquals(60000, lay.xstart, 0);
		assertEquals(60000, lay.fbuf[0], 0);
		// Panning to the end must load a page whose last buffered value is element 99999, the
		// file's last.
		p.processMessage(new Message("PANXY", 0, new double[]{90000, 100000, 0, 100000}, p.MP, p));
		for (int i = 0; i < 100 && lay.xstart == 60000; i++) Thread.sleep(50);
		assertEquals("the last page ends with the file", 99999, lay.fbuf[lay.ndata - 1], 0);
		// the lines of a 2000 file are paged along y: the plot gets a vertical scroll bar
		Layer ras = startPlot(write2000("tall", 8, 1100).getPath(), 1).MP.getBaseLayer();
		// The raster is 1100 lines of 8 values each.
		assertTrue(ras.isPaged(2) && !ras.isPaged(1));
	}

	@Test
	public void zRangeOfTheSwitchesIsKept() throws Exception {
		plot p = startPlot("/ZMIN=-50 /ZMAX=200 " + write2000("zr", 64, 32).getPath(), 1);
		// The sleep lets the first scaling pass run, so the check shows the switch values survive
		// it.
		Thread.sleep(500);	// the plot's first pass scales it to the file
		assertEquals(-50, p.MP.rz1, 0);
		assertEquals(200, p.MP.rz2, 0);
	}
	@Test
	public void contourOfANoisyGridStaysInItsBuffer() {
		// /TYPE=CONTOUR traces 10 levels; a noisy grid crosses far more cells than four values a node
		java.util.Random r = new java.util.Random(5);
		float[] v = new float[64 * 48];
		for (int i = 0; i < v.length; i++) v[i] = r.nextFloat();
		Contour c = new Contour();
		c.setXAxis(0, 1, 64);
		c.setYAxis(0, 1, 48);
		c.setZAxis(1 / 11.0, 1 / 11.0, 10);
		// process returns how many values it put in out, which must be at least one and at most
		// the buffer's length.
		int n = c.process(v);
		assertTrue("values " + n, n > 0 && n <= c.out.length);
		int j = 0;
		while (j + 6 < n) j += 6 + 2 * (int) c.out[j];
		assertEquals("the polygons fill the values given", n, j);
	}

	@Test
	public void xyFileWithNoRecordsGivesTheDefaultRange() throws Exception {
		// A record file with no records, so the layer has no x or y values to scan.
		File f = writeFile("xy0", "3000", "NH", "ABSC|SD,VAL|SD", new Data(new double[0]), 0);
		plot p = startPlot(f.getPath() + "{X=ABSC,Y=VAL}", 1);
		assertTrue(p.MP.getBaseLayer() instanceof LayerXY);
		LayerXY lay = (LayerXY) p.MP.getBaseLayer();
		lay.findRange();
		assertEquals(0, lay.getXMin(), 0);
		// With nothing to scan, findRange gives an x range of 0 to 1.
		assertEquals(1, lay.getXMax(), 0);
	}

	@Test
	public void limitedPromptSendsItsSeedOnEnter() throws Exception {
		List<Message> got = new ArrayList<>();
		// LIMITCHARS set; actionPerformed with no event acts like pressing Enter and must send the
		// unedited seed text.
		GPrompt prompt = new GPrompt(null, "Name", "abc", 10, GPrompt.LIMITCHARS, m -> { got.add(m); return 0; });
		EventQueue.invokeAndWait(() -> prompt.actionPerformed(null));
		assertEquals("NAME", got.get(0).name);
		assertEquals("abc", got.get(0).data);
	}
	@Test
	public void dialogsClosedOnAPlotLeaveNoPopupOpen() throws Exception {
		MPlot mp = linePlot(100);
		EventQueue.invokeAndWait(() -> {
			// A table dialog and a query are opened on the plot and closed at once; the plot's
			// popup count must drop back to zero.
			new GDialog(mp, "Tab", new nxm.sys.lib.Table(), null, 0, mp).close();
			new GQuery(mp, "Query", mp, 0, mp).close();
		});
		assertEquals(0, mp.popupCount);
	}

	@Test
	public void limitTablesKeyedMinMaxAreRead() throws Exception {
		MPlot mp = new MPlot("T", null);
		windows.add(mp);
		EventQueue.invokeAndWait(mp::open);
		// Tables keyed XMIN/XMAX and YMIN/YMAX are read back under the names X1, X2, Y1 and Y2.
		mp.setViewLimits(new nxm.sys.lib.Table("{XMIN=2,XMAX=5}"));
		mp.setOuterLimits(new nxm.sys.lib.Table("{YMIN=-3,YMAX=7}"));
		assertEquals(2, mp.getViewLimits("X1"), 1e-9);
		assertEquals(5, mp.getViewLimits("X2"), 1e-9);
		assertEquals(-3, mp.getOuterLimits("Y1"), 1e-9);
		assertEquals(7, mp.getOuterLimits("Y2"), 1e-9);
	}

	@Test
	public void filesCfgChoiceSetsThePathOption() throws Exception {
		Midas M = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath()).getMidasContext();
		GFiles gf = new GFiles(null, "Files", "", null, null, M, 0, 0, 0, m -> 0);
		windows.add(gf);
		// The message data "PATH" is the chosen menu entry, and the 1 is its item number.
		gf.processMessage(new Message("GFILES.CFG", 1, "PATH"));	// item 1, Path
		assertTrue("Path set", gf.is(GFiles.O_PATH));
		// PASSWORD, a GPrompt flag, must stay clear, so the choice set only the path option.
		assertTrue("no other flag set", !gf.is(GPrompt.PASSWORD));
	}

	@Test
	public void zStartOffsetsZAndLeavesY() throws Exception {
		MPlot mp = linePlot(100);
		Layer lay = mp.getBaseLayer();
		mp.setZStart(5);
		assertEquals(0, lay.getYStart(), 0);
		// setZStart moves the layer's z start to 5, and its y start stays at 0.
		assertEquals(5, lay.getZStart(), 0);
	}

	@Test
	public void fileGivenTheWrapperLookupGetsItsOwnLayer() throws Exception {
		// The empty anonymous subclass is a class of its own, so registering a layer function for
		// it leaves plain DataFile untouched.
		DataFile df = new DataFile(new NeXtMidas().getMidasContext(), write1000("wrap", 10, 1.0).getPath()) { };
		LayerUtil.addFunction(df.getClass(), LayerUtil::plotFileWrapperGetLayer);
		df.open();
		Layer lay = LayerUtil.getFunction(df.getClass()).apply(df);
		df.close();
		assertTrue(lay instanceof Layer1D);
	}

	@Test
	public void surfaceTakesTheLastColourMapsOfItsMenu() {
		Surface s = new Surface();
		s.layer = new Layer1D();
		// A COLORMAP message with item 11 must set the surface's colour map to 11.
		s.processMessage(new Message("COLORMAP", 11, "XDatalist"));
		assertEquals(11, s.cmap);
	}

	@Test
	public void popupBlockingTheMacroOnlyWaitsForTheAnswer() throws Exception {
		MJPopup pop = MJPopup.createOk(null, "Ask", javax.swing.JOptionPane.PLAIN_MESSAGE, "Go on?");
		// A one-shot Swing timer stands in for the user: 300 ms later it finds the showing dialog
		// titled Ask and sets its option pane's value to 0, as an OK press would.
		javax.swing.Timer ok = new javax.swing.Timer(300, e -> {	// the user presses OK
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w.isShowing() && w instanceof javax.swing.JDialog && "Ask".equals(((javax.swing.JDialog) w).getTitle()))
					((javax.swing.JOptionPane) ((javax.swing.JDialog) w).getContentPane().getComponent(0)).setValue(0);
		});
		ok.setRepeats(false);
		ok.start();
		// Blocks until the answer arrives, after which getValue must give OK.
		pop.display(MJPopup.BLOCK_MACRO);
		assertEquals("OK", pop.getValue());
		EventQueue.invokeAndWait(pop::dispose);
	}
}
