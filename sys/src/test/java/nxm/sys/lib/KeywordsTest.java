/*
 * Exercises Keywords in memory for packing, typed values, scopes and the main header limit, and
 * through a TextFile for dump and load. Packed records are checked by their bytes in buf, then by
 * reading the same buffer into a second Keywords with the same byte order and with the other one.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Keywords: the packed extended header records (layout and byte order), typed values, scopes
 * and the main header size limit.
 */
public class KeywordsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void packedRecordsReadBackInOtherByteOrder() {
		Keywords k = new Keywords();
		k.init(null, 0, (byte)'I');                          // big endian records
		k.put("COMMENT", "hello");
		k.put("D:TC_WHOLE_1", 12.0);
		k.put("L:COUNT", "1, 2, 3");
		// Each record is padded to a multiple of 8 bytes, so the total size is too.
		assertEquals(0, k.size % 8);
		// first record: lkey 24 (8 + 5 data + 7 name, padded), lext 19, ltag 7, type A
		assertEquals(24, (k.buf[2] & 0xff) * 256 + (k.buf[3] & 0xff));
		assertEquals(19, k.buf[5]);
		assertEquals(7, k.buf[6]);
		assertEquals('A', k.buf[7]);
		Keywords r = new Keywords();
		r.init(k.buf, k.size, (byte)'I');
		assertEquals("hello", r.get("COMMENT"));
		assertEquals(12.0, r.getD("TC_WHOLE_1", 0.0), 0);
		Data c = (Data)r.get("COUNT");
		assertEquals('L', c.type);
		// The text "1, 2, 3" with the L: prefix is stored as integers, not as a string.
		assertArrayEquals(new int[] {1, 2, 3}, c.castL(true));
		Keywords wrong = new Keywords();
		wrong.init(k.buf, k.size, (byte)'E');               // misread order gives no keywords
		assertNull(wrong.get("COMMENT"));
	}

	@Test
	public void putReplacesAddAppendsAndDeleteRemovesAll() {
		Keywords k = new Keywords();
		k.put("A", "1");
		k.add("A", "2");
		k.put("A", "3");                                    // replaces the first only
		// put replaced the first A and the A from add remains, so two keys are named A.
		assertEquals(2, k.getKeys("EXT", "A").length);
		assertEquals("3", k.get("A"));
		assertEquals(3, k.getL("A", 0));
		// A missing name returns the given default.
		assertEquals(7, k.getL("MISSING", 7));
		k.remove("A");
		// remove deletes every record named A, leaving size 0.
		assertNull(k.find("A"));
		assertEquals(0, k.size);
	}

	@Test
	public void fieldScopeSeesItsSectionOnly() {
		Keywords k = new Keywords();
		LinkedHashMap<String,Object> m = new LinkedHashMap<>();
		m.put("SECTION", "XDATALIST");
		m.put("FIELDS", "2");
		m.put("FIELD", "1");
		m.put("SUBR", "LAT");
		// LinkedHashMap keeps insertion order, so SECTION, FIELDS, FIELD=1 and SUBR=LAT go in
		// first, ahead of FIELD=2 and SUBR=LON.
		k.addAll(m);
		k.add("FIELD", "2");
		k.add("SUBR", "LON");
		// setScope returns 1 when FIELD=2 exists and 0 for FIELD=3, and in that scope the iterator
		// sees only SUBR=LON.
		assertEquals(1, k.setScope("FIELD=2"));
		Keywords.Iterator it = k.iterator();
		assertTrue(it.getNext());
		assertEquals("SUBR", it.name);
		assertEquals("LON", it.value);
		assertFalse(it.getNext());
		assertEquals(0, k.setScope("FIELD=3"));
		k.setScope("ALL");
		// In ALL scope, get returns the first SUBR, which is LAT.
		assertEquals("LAT", k.get("SUBR"));
		List<Map.Entry<String,Object>> all = k.getAll("EXT", true);
		assertEquals("FIELD", all.get(0).getKey());           // sorted
	}

	@Test
	public void mainKeywordsMustFitTheHeader() {
		Keywords k = new Keywords();
		assertTrue(k.putMain("IO", "X", false));
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 100; i++) big.append('x');
		// A 100-character value does not fit the main header, so putMain returns false and stores
		// nothing.
		assertFalse(k.putMain("BIG", big.toString(), false));
		assertNull(k.getMain("BIG"));
		assertEquals("X", k.get("IO"));                       // ALL scope sees main keywords
		k.setScope("EXT");
		assertNull(k.get("IO"));
		Table t = new Keywords().makeTable();
		assertEquals(0, t.size());
	}

	@Test
	public void dumpThenLoadKeepsRepeatedNames() throws IOException {
		new NeXtMidas();                                        // a Midas context for the text file
		Keywords k = new Keywords();
		k.add("FIELD", "1");
		k.add("SUBR", "LAT");
		k.add("FIELD", "2");
		k.add("SUBR", "LON");
		String f = tmp.newFile("keys.txt").getPath();
		TextFile out = new TextFile(f);
		out.open(TextFile.OUTPUT);
		k.dump(out);
		out.close();
		Keywords r = new Keywords();
		TextFile in = new TextFile(f);
		in.open(TextFile.INPUT);
		r.load(in);                                           // as KEYWORD FPUT reads it
		in.close();
		// Loading keeps the order and the repeats: FIELD and SUBR each appear twice.
		assertEquals("FIELD=1\nSUBR=LAT\nFIELD=2\nSUBR=LON\n", r.toString());
	}
}
