package nxm.sys.libg;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import nxm.sys.lib.Table;

/**
 * The plot's view settings: limits given as tables. Needs a display (run under Xvfb).
 */
public class ViewJobsTest {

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

	@Test
	public void limitTablesKeyedMinMaxAreRead() throws Exception {
		MPlot mp = new MPlot("T", null);
		EventQueue.invokeAndWait(mp::open);
		try {
			mp.setViewLimits(new Table("{XMIN=2,XMAX=5}"));
			mp.setOuterLimits(new Table("{YMIN=-3,YMAX=7}"));
			assertEquals(2, mp.getViewLimits("X1"), 1e-9);
			assertEquals(5, mp.getViewLimits("X2"), 1e-9);
			assertEquals(-3, mp.getOuterLimits("Y1"), 1e-9);
			assertEquals(7, mp.getOuterLimits("Y2"), 1e-9);
		}
		finally {
			mp.close();
			EventQueue.invokeAndWait(() -> { });
		}
	}
}
