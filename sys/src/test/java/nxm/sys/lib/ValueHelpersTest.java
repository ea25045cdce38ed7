/*
 * Calls static helpers of StringUtil, KeyObject, SortedIteration and MFormat directly and compares
 * each return value, or its effect on a Bean, with a literal. Bean is the only shared type, and no
 * test keeps state for another.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

/**
 * Rules of StringUtil, KeyObject, SortedIteration and MFormat that jobs rest on and no
 * job test reaches: SEDIT's edits, KEYWORD's name filter, the -encoding=Percent start option,
 * HELP's text of an html page, NEW's keys, FOREACH/SORT, TIMEX/FMT and the sizes of the web file
 * index.
 */
public class ValueHelpersTest {

	/** A plain object whose keys KeyObject reaches by reflection */
	public static class Bean {
		/**
		 * COUNT sets this int directly, so a double key value is rounded: 4.6 becomes 5.
		 */
		public int count = 3;
		/**
		 * Private, so RATE is reached only through getRate and setRate.
		 */
		private double rate = 1.5;
		/**
		 * Final, so setting FIXED has to raise a MidasException.
		 */
		public final String fixed = "f";
		public double getRate() { return rate; }
		public void setRate(double r) { rate = r; }
	}

	@Test
	public void seditEdits() {
		// L puts the padding on the left, C splits it around the text, and a too-long input is cut
		// down to the width.
		assertEquals("***ab", StringUtil.pad("ab", 5, "L", "*"));
		assertEquals("-ab--", StringUtil.pad("ab", 5, "C", "-"));
		assertEquals("abc", StringUtil.pad("abcdef", 3, "R", " "));
		// Positions count from 1 and include both ends: 2..4 of abcdef is bcd, and a start past
		// the end gives an empty string.
		assertEquals("bcd", StringUtil.range("abcdef", 2, 4));
		assertEquals("", StringUtil.range("abc", 5, 9));
		assertEquals("abc", StringUtil.trim("xxabcyy", "x", "y"));
		assertEquals("a-b.c", StringUtil.subs("a.b.c", ".", "-", false));
		// The third comma-separated element keeps the comma inside its quotes, and the quotes stay
		// in the result.
		assertEquals("\"c,d\"", StringUtil.parse("a,b,\"c,d\",e", 3, null, false));
		assertEquals(0, StringUtil.nelements("  "));
		// The key is matched without regard to case.
		assertEquals("2", StringUtil.getKeyValue("A=1,B=2", "b", null));
		assertEquals("3.14", StringUtil.nform(3.14159, "0.00"));
		// %03d rounds 3.6 to 4 before zero padding.
		assertEquals("004", StringUtil.nform(3.6, "%03d"));
	}

	@Test
	public void filterPercentEncodingAndHtmlText() {
		// A matches a, * takes bcX, C matches c and ? takes d. In abcXc no single character is
		// left after the final c.
		assertTrue(StringUtil.isWildcardMatch("A*C?", "abcXcd"));
		assertFalse(StringUtil.isWildcardMatch("A*C?", "abcXc"));
		// + is left as a plus sign; only %xx sequences are decoded.
		assertEquals("a b,c+d", StringUtil.decodePercentEncoding("a%20b%2Cc+d"));
		assertEquals("x\ny & z", StringUtil.html2Text("<b>x</b><br>y &amp; z"));
	}

	@Test
	public void keyObjectSetsKeysByReflection() {
		Bean b = new Bean();
		KeyObject.setKeys(b, new Table("{RATE=2.5,COUNT=4.6}"));
		assertEquals(2.5, b.getRate(), 0.0);
		assertEquals("rounded to the int field", 5, b.count);
		try {
			KeyObject.setKey(b, "FIXED", "x");
			fail("final field was set");
		} catch (MidasException e) {
			// expected
		}
		try {
			KeyObject.setKeys(b, new Table("{NOPE=1}"));
			fail("unknown key was set");
		} catch (MidasException e) {
			// expected
		}
	}

	@Test
	public void keyObjectReadsKeysOfAPrivateCollectionClass() {
		java.util.List<String> list = java.util.Collections.unmodifiableList(Arrays.asList("a", "b"));
		// The list's class is a private nested class of java.util.Collections, yet SIZE and EMPTY
		// still reach size() and isEmpty().
		assertEquals(2, KeyObject.getKey(list, "SIZE"));
		assertEquals(false, KeyObject.getKey(list, "EMPTY"));
	}

	@Test
	public void sortedIterationPutsNumbersFirstAndNullLast() {
		Iterator<Object> it = new SortedIteration(Arrays.asList("b", 3.0, "A", 1, null));
		StringBuilder sb = new StringBuilder();
		while (it.hasNext()) sb.append(it.next()).append(',');
		// The Integer and the Double sort together as numbers ahead of the strings, and null comes
		// last.
		assertEquals("1,3.0,A,b,null,", sb.toString());
	}

	@Test
	public void formatsForTimesAndBytes() throws Exception {
		MFormat bytes = MFormat.getByteFormat();
		assertEquals("100 B", bytes.format(100L));
		// 1536 / 1024 = 1.5 KB; a double argument is accepted as well as a long.
		assertEquals("1.5 KB", bytes.format(1536L));
		assertEquals("2.0 MB", bytes.format(2.0 * 1024 * 1024));

		Time t = new Time("2020:01:02::03:04:05.5");
		assertEquals("2020-01-02T03:04:05.500", MFormat.getDateFormatFor("iso8601", 3).format(t));
		// With an explicit pattern, the three S letters still print milliseconds even though the
		// digit count is 0.
		assertEquals("2020-01-02 03:04:05.500Z", MFormat.getDateFormatFor("yyyy-MM-dd HH:mm:ss.SSS'Z'", 0).format(t));
	}
}
