/*
 * Tests Parser on command-line text: splitting into elements while keeping quoted, bracketed and
 * backticked parts whole, the clean mode that squeezes blanks and upper-cases outside quotes,
 * static look-ups of items in comma lists, switch parsing into a Table, and bit masks built from
 * item lists. A NeXtMidas is created once before the tests.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Parsing rules of Parser: elements of a command line, clean-up, list look-up and masks.
 */
public class ParserTest {

	@BeforeClass
	public static void context() {
		new NeXtMidas();                                        // a Midas context for warnings
	}

	@Test
	public void elementsKeepQuotesBracketsAndBackticksTogether() {
		// Seven elements, split on commas and blanks; the empty one between the two commas counts,
		// and the quoted, bracketed and backticked parts stay single elements despite their inner
		// commas and blanks.
		Parser p = new Parser("A,\"b, c\" (x y,z) `p q` [1 2],,LAST");
		assertEquals(7, p.elements());
		assertArrayEquals(new String[] { "A", "\"b, c\"", "(x y,z)", "`p q`", "[1 2]", "", "LAST" }, p.getArray(0));
		// Indexes start at 1, so element 7 is LAST.
		assertEquals("LAST", p.get(7));
		assertEquals("(x y,z)", p.get(3));                    // going back rescans
		// next continues after the last get, so after get(3) it returns element 4.
		assertEquals("`p q`", p.next());
		// An index past the last element gives an empty string.
		assertEquals("", p.get(9));
		Parser open = new Parser("F(a, b");
		assertEquals(1, open.elements());                      // an open bracket runs to the end
		assertEquals("F(a, b", open.get(1));
		Parser bar = new Parser("a|b c", '|');
		// With space splitting off only '|' splits, so "b c" stays one element.
		bar.setUseSpaceDelimiter(false);
		assertArrayEquals(new String[] { "a", "b c" }, bar.getArray(0));
	}

	@Test
	public void cleanCollapsesBlanksAndUpperCasesOutsideQuotes() {
		Parser p = new Parser("  cmd   a ,  \"x  y\"  {k = v}  ", true);
		// Runs of blanks become single commas between elements and unquoted text is upper-cased,
		// but the quoted text keeps its case and its double blank.
		assertEquals("CMD,A,\"x  y\",{K = V}", p.getAll());
		assertEquals(4, p.elements());
		// With false as the third argument the case is kept, while the elements are still joined
		// with commas.
		Parser keep = new Parser("Cmd  b", true, false);
		assertEquals("Cmd,b", keep.getAll());
		assertEquals("A\"b c\"D", Parser.toUpperCaseWithQuotes("a\"b c\"d"));
		// The '=' inside the quotes is skipped; the first unquoted one is at index 5.
		assertEquals(5, Parser.findUnquoted('=', "\"a=b\"=c"));
	}

	@Test
	public void listLookUps() {
		String list = "ALPHA,BETA,BE,GAMMA";
		// Results are 1-based; "AL" matches ALPHA as a prefix.
		assertEquals(1, Parser.find(list, "AL", 0));
		assertEquals(3, Parser.find(list, "BE", 0));            // the whole item wins over a prefix
		// BET is a prefix only of BETA, which is item 2.
		assertEquals(2, Parser.find(list, "BET", 0));
		assertEquals(4, Parser.find(list, "gam", 0));           // case is ignored on a second pass
		assertEquals(-1, Parser.find(list, "DELTA", 0));
		assertEquals(9, Parser.find(list, "DELTA", 0, 10));
		assertEquals(7, Parser.find(list, "7", 0));             // numbers stand for themselves
		// An empty name returns the given default, 5.
		assertEquals(5, Parser.find(list, "", 5));
		assertEquals("GAMMA", Parser.find(list, "G", "none"));
		assertEquals("none", Parser.find(list, "X", "none"));
		assertEquals("BETA", Parser.get(list, 2));
		assertEquals("", Parser.get(list, 9));
		assertEquals("ALPHA", Parser.get(list, 0, -1));
		// Here '|' and ',' both separate items, so B is item 2 with case ignored.
		assertEquals(2, Parser.findIndex("a|b,c", "B"));
		assertEquals(-1, Parser.findIndex("a|b,c", "d"));
		// With true the case must match: "c" is found and "C" is not, giving 9; with false "C" is
		// found as well.
		assertEquals(13, Parser.findIndex("a.b c", "c", -1, 10, ". ", true));
		assertEquals(13, Parser.findIndex("a.b c", "C", -1, 10, ". ", false));
		assertEquals(9, Parser.findIndex("a.b c", "C", -1, 10, ". ", true));
		Table sw = new Table();
		// A switch without a value is stored as TRUE and one with '=' keeps its text.
		assertEquals(3, Parser.switchString("CMD/A/B=2", sw));
		assertEquals("TRUE", sw.getS("A"));
		assertEquals("2", sw.getS("B"));
	}

	@Test
	public void masksFromItemLists() {
		String list = "IO,Macro,Pipes,Graphics,Results";
		// Items are bits by position: IO 0x1, Macro 0x2, Pipes 0x4, Graphics 0x8 and Results 0x10,
		// so io|pipes gives 0x5.
		assertEquals(0x5, Parser.mask(list, "io|pipes", 0x10));          // a plain list ignores the default
		// A leading + starts from the default: 0x10 plus Macro gives 0x12.
		assertEquals(0x12, Parser.mask(list, "+macro", 0x10));
		assertEquals(0x10, Parser.mask(list, "-macro", 0x12));
		// Starting from 0x11, ~io clears IO to give 0x10, then +pipes adds 0x4 and +macro adds
		// 0x2, giving 0x16.
		assertEquals(0x16, Parser.mask(list, "~io|+pipes|+macro", 0x11));  // ~ flips, + adds
		assertEquals(0x1F, Parser.mask(list, "ALL", 0));
		// DEF starts from 0x11 and +macro adds 0x2, giving 0x13.
		assertEquals(0x13, Parser.mask(list, "DEF|+macro", 0x11));
		assertEquals(0, Parser.mask(list, "NONE", 0x11));
		// An empty text returns the default unchanged.
		assertEquals(0x11, Parser.mask(list, "", 0x11));
		// Hex text is taken as it is, even with a bit beyond the five items.
		assertEquals(0x40, Parser.mask(list, "0x40", 0));
		assertEquals(0x8, Parser.mask(list, "GRAPHICS", 0));
		assertEquals("|IO|Results|", Parser.mask2s(list, 0x11));
		// mask2s of 0x0A names Macro and Graphics, and mask of that text gives 0x0A back.
		assertEquals(Parser.mask(list, Parser.mask2s(list, 0x0A), 0), 0x0A);
	}

	@Test
	public void cleanOfACharArrayWithAnOpenQuoteRunsToItsEnd() {
		Parser p = new Parser("say \"hello".toCharArray());
		p.clean();
		// The unclosed quote runs to the end of the text, so "hello stays one element and keeps
		// its case.
		assertEquals("SAY,\"hello", p.getAll());
	}
}
