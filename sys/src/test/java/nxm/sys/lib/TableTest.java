/*
 * Tests Table and Results: parsing of the {KEY=value} text form with nesting, quotes and bare
 * words, strict checking only under CHECK_MALFORMED, round trips through toString,
 * getEscapedString and bytes, dotted paths that build sub-tables, read-only tables, chains of
 * previous tables, typed keys in Results, merging, sorting, key renaming and config-file forms,
 * and an iterator that survives removals. Keys are upper-cased unless the table is case sensitive,
 * as several asserts show.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Table: the text form, paths, flags, the chain of tables and the iterator that PIPE's
 * shutdown removes entries under.
 */
public class TableTest {

	@Test
	public void parsesNestedQuotedAndBareText() {
		// Blanks around keys and values are trimmed and nested braces become sub-tables; the
		// quoted value keeps its comma, '=', escaped quote and newline, and the bare W keeps its
		// inner blank.
		Table t = new Table("{ A = 1 , B={C=2,D={E=x}}, S=\"a,b=c\\\"q\\n\", W=  two words  ,N=\"12\"}");
		assertEquals(5, t.size());
		// A bare number is stored as a Double.
		assertEquals(Double.valueOf(1), t.get("A"));
		assertEquals("x", t.get("B.D.E"));
		assertEquals("a,b=c\"q\n", t.get("S"));
		assertEquals("two words", t.get("W"));
		assertEquals("quoted numbers stay text", "12", t.get("N"));
		// Keys keep their order of insertion.
		assertArrayEquals(new String[] {"A", "B", "S", "W", "N"}, t.getKeys());

		// no braces, query style '&', keys without a value
		assertEquals("hello", new Table("NAME=hello&INFO=3").getS("NAME"));
		// Without braces, comma-separated pairs parse too, and getL turns 3.0 into 3.
		assertEquals(3, new Table("XMIN=1, XMAX=3").getL("XMAX"));
		// Bare keys are kept with no value, and with CASE_SENSITIVE the lower-case name is kept as
		// given.
		Table keysOnly = new Table("{clk,rst}", Table.CASE_SENSITIVE);
		assertTrue(keysOnly.containsKey("clk"));
		assertFalse(keysOnly.containsKey("CLK"));
	}

	@Test
	public void malformedTextThrowsOnlyWhenChecked() {
		// An unclosed brace, a key with no '=' and an empty key must each throw under
		// CHECK_MALFORMED.
		String[] bad = {"{A=1,B", "{A=1,B}", "{=3}"};
		for (String s : bad) {
			try {
				new Table(s, Table.CHECK_MALFORMED);
				fail("accepted " + s);
			} catch (MidasException e) {
				// expected
			}
		}
		// Without the flag, the well-formed part of the text is kept.
		assertEquals(1, new Table("{A=1,B").getL("A"));
	}

	@Test
	public void textFormReadsBackToTheSameTable() {
		Table t = new Table("{A=1,B={C=2.5},S=\"1,2\",N=\"7\",E=,T=abc}");
		// toString drops quotes that are not needed, so N becomes 7 and only S keeps its quotes
		// for its comma; whole numbers print without .0.
		assertEquals("{A=1,B={C=2.5},S=\"1,2\",N=7,E=,T=abc}", t.toString());
		assertEquals(t.toString(), new Table(t.toString()).toString());
		// getEscapedString quotes every text value, so "7", the empty E and abc keep quotes while
		// numbers stay bare.
		assertEquals("{A=1,B={C=2.5},S=\"1,2\",N=\"7\",E=\"\",T=\"abc\"}", t.getEscapedString());
		Table back = new Table();
		// toBytes and fromBytes must give back the same text form.
		back.fromBytes(t.toBytes());
		assertEquals(t.toString(), back.toString());
	}

	@Test
	public void bytesWithNonAsciiTextReadBack() {
		Table t = new Table("{UNITS=\u00b0C,CITY=Z\u00fcrich}");
		Table back = new Table();
		back.fromBytes(t.toBytes());                           // the degree sign and the umlaut take two bytes each
		assertEquals("\u00b0C", back.getS("UNITS"));
		assertEquals("Z\u00fcrich", back.getS("CITY"));
	}

	@Test
	public void pathsCreateFindAndRemoveSubTables() {
		Table t = new Table();
		// A dotted key builds the POS sub-table; each part is upper-cased, so pos.x and POS.Y
		// share one sub-table.
		t.put("pos.x", 1.5);
		t.put("POS.Y", 2);
		assertEquals("{POS={X=1.5,Y=2}}", t.toString());
		assertTrue(t.containsKey("Pos.X"));
		assertFalse(t.containsKey("POS.Z"));
		assertEquals(1.5, t.getD("POS.X"), 0.0);
		// Removing by path leaves the sub-table with its other key.
		t.remove("POS.X");
		assertEquals("{POS={Y=2}}", t.toString());

		assertFalse("paths never leave dotted keys", t.hasDotsInKeys("T"));
		// With ALLOW_DOTS_IN_KEYS the dot stays part of the key and no sub-table is made.
		Table dots = new Table(Table.MODE_LHM, Table.ALLOW_DOTS_IN_KEYS);
		dots.put("A.B", 1);
		assertArrayEquals(new String[] {"A.B"}, dots.getKeys());
		assertEquals(1, dots.getL("A.B"));

		// The mode and the flags can be given by name.
		Table cs = new Table("SLHM", "CaseSensitive");
		cs.put("Type", 1);
		assertNull(cs.get("TYPE"));
		assertEquals(1, cs.getL("Type"));
		assertEquals("CaseSensitive", cs.getFlags());
		assertEquals("SLHM", cs.getModeName());
	}

	@Test
	public void readOnlyTablesNeedForce() {
		Table t = new Table(Table.MODE_LHM, Table.READ_ONLY);
		try {
			t.put("A", 1);
			fail("read only table was written");
		} catch (MidasException e) {
			// expected
		}
		// FORCE writes past READ_ONLY, and removal also needs FORCE.
		t.put("A", 1, Table.FORCE);
		try {
			t.remove("A");
			fail("read only table lost a key");
		} catch (MidasException e) {
			// expected
		}
		t.remove("A", Table.FORCE);
		assertTrue(t.isEmpty());
	}

	@Test
	public void chainedTablesReadPreviousAndRedirectGlobals() {
		Table root = new Table("{G=7}");
		Table child = new Table();
		// Once a previous table is set, a missing key is read from it.
		child.setPrevious(root);
		assertEquals(7, child.getL("G"));
		// Per the message below, setFlags(0) clears AutoReadPrev, so the read from root stops.
		child.setFlags(0);
		assertNull("AutoReadPrev is off", child.get("G"));
		assertEquals(root, child.getRoot());

		// a previous table stored as the value makes the key live there (GLOBAL)
		child.put("V", root);
		// Because V's value is the previous table, the write of 9 lands in root, and child reads
		// it from there.
		child.put("V", 9);
		assertEquals(9, root.getL("V"));
		assertEquals(9, child.getL("V"));

		try {
			// root already comes before child in the chain, so making child its previous would
			// close a loop.
			root.setPrevious(child);
			fail("loop of previous tables");
		} catch (MidasException e) {
			// expected
		}
	}

	@Test
	public void resultsFlagsTypeKeysAndIgnoreEmptyNames() {
		Results r = new Results();
		// The L: prefix stores the value as a whole number, 3.6 rounded to 4, and D: reads it back
		// as a double.
		r.put("L:NUM", "3.6");
		assertEquals(Integer.valueOf(4), r.get("NUM"));
		assertEquals(Double.valueOf(4.0), r.get("D:NUM"));
		// Results ignore an empty name, so the size stays 1, while a plain Table throws.
		r.put("", 5);
		assertEquals(1, r.size());
		// Putting null removes the key unless PERMIT_NULL is set.
		r.put("NUM", null);
		assertFalse("null removes without PermitNull", r.containsKey("NUM"));
		r.setFlags(Table.PERMIT_NULL);
		r.put("N", null);
		assertTrue(r.containsKey("N"));
		// Setting PERMIT_NULL must leave every bit of 0x7000 set in the flags of the Results.
		assertTrue("Results keep their own flags", (r.getFlagsInt() & 0x7000) == 0x7000);
		try {
			new Table().put("", 1);
			fail("empty key accepted");
		} catch (MidasException e) {
			// expected
		}
	}

	@Test
	public void mergeSortRenameAndConfigForms() {
		Table a = new Table("{A=1,B={C=2,D=3}}");
		Table b = new Table("{B={C=5},E=6}");
		// With true, sub-tables merge key by key, so D survives; with false, b's B replaces a's
		// whole B.
		assertEquals("{A=1,B={C=5,D=3},E=6}", Table.merge(a, b, true).toString());
		assertEquals("{A=1,B={C=5},E=6}", Table.merge(a, b, false).toString());
		assertEquals("inputs unchanged", "{A=1,B={C=2,D=3}}", a.toString());

		Table s = new Table("{C=1,A=2,B=3}");
		// false sorts ascending and true sorts descending.
		s.sortByKey(false);
		assertEquals("{A=2,B=3,C=1}", s.toString());
		s.sortByKey(true);
		assertEquals("{C=1,B=3,A=2}", s.toString());
		// The pattern is a regular expression matched against each key, so only the key B is
		// renamed and it keeps its position.
		s.modifyKeys("^B$", "Z");
		assertEquals("{C=1,Z=3,A=2}", s.toString());

		// # lines are skipped, '=' and ':' both separate, [Sec] opens a section and the later
		// [SEC] adds to it, and keys are upper-cased; with true as the third argument the repeated
		// sections are merged.
		Table cfg = Table.fromConfigFile(new String[] {"# comment", "top=1", "[Sec]", "a=x", "b: y z", "[SEC]", "c=3"}, false, true);
		assertEquals("merged sections", "{TOP=1,SEC={A=x,B=y z,C=3}}", cfg.toString());
		// toConfigFile writes the top keys first, then a blank line before the section.
		assertArrayEquals(new String[] {"TOP=1", "", "[SEC]", "A=x", "B=y z", "C=3"}, cfg.toConfigFile());
		// With false, the second [SEC] replaces the first.
		assertEquals("{SEC={C=3}}", Table.fromConfigFile(new String[] {"[SEC]", "a=x", "[SEC]", "c=3"}, false, false).toString());
	}

	@Test
	public void iteratorWalksASnapshot() {
		Table t = new Table("{A=1,B=2,C=3}");
		// Removing each key while it is visited must not disturb the walk, and after the end
		// getNext keeps returning false.
		Table.Iterator ti = t.iterator();
		StringBuilder sb = new StringBuilder();
		while (ti.getNext()) {
			sb.append(ti.key).append(ti.value);
			t.remove(ti.key);
		}
		// Values parsed from text are Doubles, so they append as 1.0, 2.0 and 3.0.
		assertEquals("A1.0B2.0C3.0", sb.toString());
		assertTrue(t.isEmpty());
		assertFalse(ti.getNext());
	}
}
