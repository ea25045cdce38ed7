package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TimeLine: entries only where the time leaves the tolerance, look-up both ways, purging, and
 * the keyword forms.
 */
public class TimeLineTest {

	@BeforeClass
	public static void context() {
		new NeXtMidas();                                        // a Midas context for warnings
	}

	@Test
	public void entriesLookupAndPurge() {
		TimeLine tl = new TimeLine(10, 1e-3, 0.1);             // 1 ms per byte
		Time t0 = new Time("2026:01:01");
		assertTrue(tl.setTimeAt(0, t0));
		assertFalse(tl.setTimeAt(4000, Time.add(t0, 4.05)));   // within tolerance of 4 s
		assertTrue(tl.setTimeAt(8000, Time.add(t0, 10)));       // a 2 s jump is recorded
		assertEquals(2, tl.getSize());
		assertEquals(11.5, tl.getTimeAt(9500, null).diff(t0), 1e-9);
		assertEquals(3.0, tl.getTimeAt(3000, null).diff(t0), 1e-9);
		assertEquals(9000, tl.getOffsetAt(Time.add(t0, 11)), 1e-6);
		tl.purge(8500);                                         // keeps the entry at 8000
		assertEquals(1, tl.getSize());
		assertTrue(tl.setTimeAt(12000, Time.add(t0, 20)));
		assertEquals(2, tl.getSize());
		assertEquals(10.0, tl.getTimeAt(8000, null).diff(t0), 1e-9);
		assertEquals(20.0, tl.getTimeAt(12000, null).diff(t0), 1e-9);
	}

	@Test
	public void platinumKeywordsRoundTrip() {
		TimeLine tl = new TimeLine(10, 1e-3, 1e-6);
		Time t0 = new Time("2026:01:01::00:00:00.25");
		tl.setTimeAt(0, t0);
		tl.setTimeAt(8000, Time.add(t0, 10.000001));
		Keywords k = new Keywords();
		k.putAll(tl.toPlatinumKeywords(t0, 1e-6, 8));
		TimeLine back = TimeLine.fromPlatinumKeywords(k, 8e-3, 8);
		assertEquals(2, back.getSize());
		assertEquals(10.000001, back.getTimeAt(8000, null).diff(t0), 1e-9);
	}
}
