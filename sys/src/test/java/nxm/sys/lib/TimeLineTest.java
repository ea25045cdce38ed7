/*
 * Tests TimeLine on its own. An entry is recorded only when the given time differs by more than
 * the tolerance from the time that the last entry and the rate predict. Look-ups map an offset to
 * a time and a time back to an offset. The tests also cover purging, wrap-around of a fixed
 * buffer, growth, round trips through keywords and through data, interpolation between entries,
 * and edits that insert into a wrapped buffer. Offsets count bytes, as the comments on the
 * constructor calls say.
 */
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
		// The arguments are the entry capacity, the seconds per byte and the tolerance in seconds;
		// the first entry returns true.
		assertTrue(tl.setTimeAt(0, t0));
		// The prediction at 4000 is 4 s; 4.05 s differs by 0.05 s, under the 0.1 s tolerance, so
		// no entry is made.
		assertFalse(tl.setTimeAt(4000, Time.add(t0, 4.05)));   // within tolerance of 4 s
		// The prediction at 8000 is 8 s and the given time is 10 s.
		assertTrue(tl.setTimeAt(8000, Time.add(t0, 10)));       // a 2 s jump is recorded
		assertEquals(2, tl.getSize());
		// 9500 is 1500 bytes past the entry at 8000: 10 + 1.5 gives 11.5 s.
		assertEquals(11.5, tl.getTimeAt(9500, null).diff(t0), 1e-9);
		// 3000 uses the first entry: 0 + 3.0 gives 3 s.
		assertEquals(3.0, tl.getTimeAt(3000, null).diff(t0), 1e-9);
		// 11 s is 1 s after the 10 s entry, which is 1000 bytes past 8000.
		assertEquals(9000, tl.getOffsetAt(Time.add(t0, 11)), 1e-6);
		tl.purge(8500);                                         // keeps the entry at 8000
		assertEquals(1, tl.getSize());
		// The prediction at 12000 is 14 s from the 8000 entry; 20 s is recorded.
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
		// The entries go out as keywords and come back through fromPlatinumKeywords; both entries,
		// and the 1 µs part of the second time, must survive.
		k.putAll(tl.toPlatinumKeywords(t0, 1e-6, 8));
		TimeLine back = TimeLine.fromPlatinumKeywords(k, 8e-3, 8);
		assertEquals(2, back.getSize());
		assertEquals(10.000001, back.getTimeAt(8000, null).diff(t0), 1e-9);
	}

	@Test
	public void interpolationBetweenEntries() {
		TimeLine tl = new TimeLine(10, 1e-3, 0.1);             // 1 ms per byte
		Time t0 = new Time("2026:01:01");
		tl.setTimeAt(0, t0);
		// The prediction at 1000 is 1 s and the given time is 2 s.
		tl.setTimeAt(1000, Time.add(t0, 2));                    // 1 s late
		tl.setTimeAt(2000, Time.add(t0, 3.5));                  // 0.5 s late
		// Without interpolation, offset 500 is 0 s plus 500 × 1 ms.
		assertEquals(0.5, tl.getTimeAt(500, null).diff(t0), 1e-9);       // from the entry by dt
		assertEquals(500, tl.getOffsetAt(Time.add(t0, 0.5)), 1e-6);
		tl.setUseInterpolation(true);
		// With interpolation the time runs from 0 s at offset 0 to 2 s at offset 1000, so 500
		// gives 1.0 s and 0.5 s maps back to 250.
		assertEquals(1.0, tl.getTimeAt(500, null).diff(t0), 1e-9);       // between entries
		assertEquals(250, tl.getOffsetAt(Time.add(t0, 0.5)), 1e-6);
		assertEquals(2.5, tl.getTimeAt(1500, null).diff(t0), 1e-9);      // not toward the newest
		assertEquals(4.0, tl.getTimeAt(2500, null).diff(t0), 1e-9);      // past the newest by dt
		// An offset before the first entry gives a time of 0 s, and a time before it gives offset
		// 0.
		assertEquals(0.0, tl.getTimeAt(-1, null).getSec(), 0);           // before the first entry
		assertEquals(0.0, tl.getOffsetAt(Time.add(t0, -1)), 0);
	}

	@Test
	public void wrapsWhenFullAndGrowsWhenResizable() {
		Time t0 = new Time("2026:01:01");
		TimeLine fixed = new TimeLine(2, 1e-3, 0.1);
		TimeLine grow = new TimeLine(TimeLine.GROW_AS_NEEDED, 1e-3, 0.1);
		for (int k = 0; k < 3; k++) {
			// Each step of 1000 bytes is given 2 s instead of 1 s, so every call records an entry.
			fixed.setTimeAt(k * 1000, Time.add(t0, 2 * k));
			grow.setTimeAt(k * 1000, Time.add(t0, 2 * k));
		}
		assertEquals(2, fixed.getSize());                       // the oldest entry is dropped
		// With the entry at 0 dropped, offset 0 lies before the oldest entry and gives 0.
		assertEquals(0.0, fixed.getTimeAt(0, null).getSec(), 0);
		// 1500 uses the entry at 1000, which is 2 s, plus 0.5 s.
		assertEquals(2.5, fixed.getTimeAt(1500, null).diff(t0), 1e-9);
		assertEquals(3, grow.getSize());
		TimeLine back = new TimeLine(TimeLine.GROW_AS_NEEDED, 1e-3, 0.1);
		// toData and fromData carry the entries across, with t0 as the reference time.
		back.fromData(grow.toData(), t0);
		assertEquals(3, back.getSize());
		assertEquals(4.0, back.getTimeAt(2000, null).diff(t0), 1e-9);
		assertEquals(1000, back.getOffsetAt(Time.add(t0, 2)), 1e-6);
	}

	@Test
	public void earlierOffsetIsNotAppendedWhenEditingIsOff() {
		TimeLine tl = new TimeLine(10, 1e-3, 0.1);             // 1 ms per byte
		Time t0 = new Time("2026:01:01");
		for (int k = 0; k < 3; k++) tl.setTimeAt(k * 1000, Time.add(t0, 2 * k));
		// Offset 500 lies before the last entry at 2000; with editing off it is refused and the
		// line is unchanged.
		assertFalse(tl.setTimeAt(500, 1, Time.add(t0, 0.2), TimeLine.NotifyInvalidEntry.WARNING));
		assertEquals(3, tl.getSize());
		// 2500 still uses the entry at 2000, which is 4 s, plus 0.5 s.
		assertEquals(4.5, tl.getTimeAt(2500, null).diff(t0), 1e-9);
	}

	@Test
	public void editingInsertsIntoAWrappedBuffer() {
		TimeLine tl = new TimeLine(8, 1e-3, 0.1);
		tl.setEditingEnabled(true);
		Time t0 = new Time("2026:01:01");
		// Eleven entries in eight slots drop the entries at 0, 1000 and 2000.
		for (int k = 0; k < 11; k++) tl.setTimeAt(k * 1000, Time.add(t0, 2 * k));   // wraps: 3000 is the oldest
		// The prediction from the 3000 entry at 6 s is 6.5 s; 7 s differs by 0.5 s, so it is
		// recorded and placed between 3000 and 4000.
		assertTrue(tl.setTimeAt(3500, Time.add(t0, 7)));                            // between 3000 and 4000
		assertEquals(7.0, tl.getTimeAt(3500, null).diff(t0), 1e-9);
		// The look-up that follows must return the new 12.5 s at 6000.
		assertTrue(tl.setTimeAt(6000, Time.add(t0, 12.5)));                         // the entry in the last slot
		assertEquals(12.5, tl.getTimeAt(6000, null).diff(t0), 1e-9);
	}
}
