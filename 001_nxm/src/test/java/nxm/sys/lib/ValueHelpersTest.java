package nxm.sys.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

/**
 * StringUtil, KeyObject, KeyVector, Stack, SortedIteration and MFormat (issue 3).
 */
public class ValueHelpersTest {

	/** A plain object whose keys KeyObject reaches by reflection */
	public static class Bean {
		public int count = 3;
		private double rate = 1.5;
		public final String fixed = "f";
		public double getRate() { return rate; }
		public void setRate(double r) { rate = r; }
		public int add(int a, int b) { return a + b; }
	}

	@Test
	public void stringTestsAndEdits() {
		assertTrue(StringUtil.isTrue(" on "));
		assertFalse(StringUtil.isTrue("onx"));
		assertTrue(StringUtil.isFalse("No"));
		assertTrue(StringUtil.isInteger("-12"));
		assertFalse(StringUtil.isInteger("1.0"));
		assertFalse(StringUtil.isInteger("-"));
		assertTrue(StringUtil.isHexInteger("0x1aF"));
		assertFalse(StringUtil.isHexInteger("0x"));
		assertTrue(StringUtil.isNumber("1e-3"));
		assertTrue(StringUtil.isWildcardMatch("A*C?", "abcXcd"));
		assertFalse(StringUtil.isWildcardMatch("A*C?", "abcXc"));
		assertTrue(StringUtil.compareVersions("1.8.0", "1.8.0_20") < 0);
		assertTrue(StringUtil.compareVersions("17.0.2", "1.8.0") > 0);
		assertEquals(0, StringUtil.compareVersions("1.7", "1.7.0"));

		assertEquals("***ab", StringUtil.pad("ab", 5, "L", "*"));
		assertEquals("-ab--", StringUtil.pad("ab", 5, "C", "-"));
		assertEquals("abc", StringUtil.pad("abcdef", 3, "R", " "));
		assertEquals("ab   ", StringUtil.padRight("ab", 5));
		assertEquals("00042", StringUtil.padLeft("42", 5, '0'));
		assertEquals("bcd", StringUtil.range("abcdef", 2, 4));
		assertEquals("cd", StringUtil.between("abcdef", 2, 5));
		assertEquals("", StringUtil.range("abc", 5, 9));
		assertEquals("abc", StringUtil.trim("xxabcyy", "x", "y"));
		assertEquals("a-b.c", StringUtil.subs("a.b.c", ".", "-", false));
		assertEquals("a$b", "x".replaceAll("x", StringUtil.textToReplacement("a$b")));
		assertEquals("a b,c+d", StringUtil.decodePercentEncoding("a%20b%2Cc+d"));
		assertEquals("x\ny & z", StringUtil.html2Text("<b>x</b><br>y &amp; z"));
		assertEquals("/h/ux $NOPE", StringUtil.expandVariables("$HOME/${USER}x $NOPE", mapOf("HOME", "/h", "USER", "u"), 1));
		assertEquals("nested values expand", "/h/bin", StringUtil.expandVariables("${BIN}", mapOf("HOME", "/h", "BIN", "$HOME/bin"), 1));
		assertEquals("3.14", StringUtil.nform(3.14159, "0.00"));
		assertEquals("004", StringUtil.nform(3.6, "%03d"));
	}

	@Test
	public void delimitedLists() {
		assertArrayEquals(new String[] {"a", "b"}, StringUtil.cleanSplit(" a | |b ", "|"));
		assertArrayEquals(new String[] {"a", "\"b,c\"", ""}, StringUtil.split("a,\"b,c\",", ","));
		assertArrayEquals(new String[] {"a", "b"}, StringUtil.split(" a , b"));
		assertEquals("\"c,d\"", StringUtil.parse("a,b,\"c,d\",e", 3, null, false));
		assertEquals("", StringUtil.parse("a,b", 3, null, false));
		assertEquals(3, StringUtil.nelements("a,b,c"));
		assertEquals(0, StringUtil.nelements("  "));
		assertEquals(2, StringUtil.getParsedElementIndex("x,y,z", "Y", false));
		assertEquals(0, StringUtil.select("x,y,z", "w"));
		assertEquals("2", StringUtil.getKeyValue("A=1,B=2", "b", null));
		assertEquals("c", StringUtil.getWordByElement("a  b c", 3, " "));
		assertEquals(9, StringUtil.getOccurrenceOf("a.b.c.d.e", ".", 4) + 2);
		assertEquals("1,2,3", StringUtil.join(new Object[] {1, 2, 3}));
		assertEquals("a;c", StringUtil.toStringBuilder(new String[] {"a", null, "c"}, ";", null, false).toString());
	}

	@Test
	public void keyObjectReachesKeysByReflection() {
		Bean b = new Bean();
		assertEquals(3, KeyObject.getKey(b, "COUNT"));
		assertEquals(1.5, KeyObject.getKey(b, "rate"));
		assertEquals(5, KeyObject.getKey(b, "add", new Object[] {"2", 3}, null));
		assertEquals(7.0, KeyObject.getKey(Math.class, "max", new Object[] {2.0, 7.0}, null));
		assertEquals(7L, KeyObject.getKey(Math.class, "max", new Object[] {2L, 7L}, null));
		assertEquals(4, KeyObject.getKey(new int[4], "SIZE"));
		assertNull(KeyObject.getKey(b, "NOPE"));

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
		KeyObject.setKeys(b, new Table("{NOPE=1,COUNT=8}"), null, 1);
		assertEquals(8, b.count);

		Table t = new Table("{A={B=2}}");
		KeyObject.setKey(t, "A.C", 3);
		assertEquals(3, t.getL("A.C"));
	}

	@Test
	public void keyVectorStackAndSortedIteration() {
		KeyVector kv = new KeyVector();
		kv.add("a", 1);
		kv.add("a", 2);
		kv.put("b", 3);
		kv.put("a", 4);
		assertEquals("{a=4,a=2,b=3}", kv.toString());
		assertEquals(2, kv.findKey("B"));
		assertTrue(kv.rename("b", "c"));
		kv.remove("a");
		assertEquals("{a=2,c=3}", kv.toString());
		KeyVector.Iterator kvi = kv.iterator();
		assertTrue(kvi.getNext());
		assertEquals("a", kvi.key);
		assertEquals(2, kvi.value);

		Stack st = new Stack(3);
		for (String s : new String[] {"1", "2", "3", "4", "5"}) st.push(s);
		assertEquals("5", st.peek(-1));
		assertEquals("4", st.peek(-1));
		assertEquals("3", st.peek(-1));
		assertNull("oldest entry was dropped", st.peek(-1));
		assertEquals("3", st.peek(1));
		assertEquals("5", st.pop());
		assertEquals("4", st.pop());
		assertEquals("3", st.pop());
		assertNull(st.pop());

		Iterator<Object> it = new SortedIteration(Arrays.asList("b", 3.0, "A", 1, null));
		StringBuilder sb = new StringBuilder();
		while (it.hasNext()) sb.append(it.next()).append(',');
		assertEquals("1,3.0,A,b,null,", sb.toString());
	}

	@Test
	public void formatsForTimesAndBytes() throws Exception {
		MFormat bytes = MFormat.getByteFormat();
		assertEquals("100 B", bytes.format(100L));
		assertEquals("1.5 KB", bytes.format(1536L));
		assertEquals("2.0 MB", bytes.format(2.0 * 1024 * 1024));
		assertEquals(1536L, bytes.parseObject("1.5 KB"));

		Time t = new Time("2020:01:02::03:04:05.5");
		assertEquals("2020-01-02T03:04:05.500", MFormat.getDateFormatFor("iso8601", 3).format(t));
		assertEquals("2020-01-02 03:04:05.500Z", MFormat.getDateFormatFor("yyyy-MM-dd HH:mm:ss.SSS'Z'", 0).format(t));
		Time back = Time.toTime(MFormat.getDateFormatFor("yyyy-MM-dd HH:mm:ss", 0).parseObject("2020-01-02 03:04:05"));
		assertEquals(t.getSec() - 0.5, back.getSec(), 1e-6);
	}

	private static java.util.Map<String, String> mapOf(String... kv) {
		java.util.Map<String, String> m = new java.util.HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}
}
