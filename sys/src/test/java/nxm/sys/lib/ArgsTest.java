/*
 * Exercises Args, the parsed argument list of one command line. Every list is built against a
 * single shared Midas, whose results feed caret substitution and the IF tests. Each test builds a
 * list through args() with a table of NAME=default entries and checks how positions, switches,
 * defaults, carets, selections, masks and logical tests resolve.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The rules of a command line's argument list: positions, names, switches, defaults, carets and
 * the logical tests of IF/WHILE.
 */
public class ArgsTest {

  /**
   * Shared by all tests, so results put here (NUM, TEN, FLAG) stay set for any test that runs
   * later.
   */
  private static final Midas M = new Midas();

  /**
   * The varargs are the argument table; "IN=" names a position with no default, and "COUNT=3"
   * gives one.
   */
  private static Args args(String line, String... defaults) {
    return new Args(M, line, "TEST", "SYS", 'I', "3+", defaults);
  }

  @Test
  public void positionsNamesAndSwitches() {
    // /GLUED is attached to the command name yet still reads as a switch. The /MFN value keeps its
    // own slashes, while the /VERBOSE that follows is still parsed as a separate switch.
    Args a = args("TEST/GLUED=7 first, \"Mixed Case\" COUNT=12 /X=1/Y /MFN=/a/b/c.mm/VERBOSE",
        "IN=", "TEXT=", "COUNT=3");
    assertEquals(3, a.getNArgs());
    assertEquals("IN", a.getKey(1));
    assertEquals("TEXT", a.getKey(2));
    assertEquals("COUNT", a.getKey(3));
    // Unquoted text is upper-cased by getS while getCS keeps its case. P1 reaches the same first
    // position as its table name IN.
    assertEquals("FIRST", a.getS("IN"));
    assertEquals("first", a.getCS("P1"));
    assertEquals("Mixed Case", a.getS("TEXT"));
    assertEquals("MIXED CASE", a.getU(2));
    assertEquals(12, a.getL("COUNT"));
    assertEquals(7, a.getL("/GLUED"));
    assertEquals(1, a.getL("/X"));
    assertTrue(a.getState("/Y"));
    // A switch given without a value holds the STATE_SWITCH_VAL marker, which getS reads as an
    // empty string rather than the default.
    assertSame(Args.STATE_SWITCH_VAL, a.getO("/Y"));
    assertEquals("", a.getS("/Y", "def"));
    assertEquals("/a/b/c.mm", a.getCS("/MFN"));
    assertTrue(a.getState("/VERBOSE"));
    assertFalse(a.find("/NOTGIVEN"));
    assertEquals("def", a.getS("/NOTGIVEN", "def"));
    // Names come back in the order they were written, including the one glued to the command.
    assertArrayEquals(new String[] {"/GLUED", "/X", "/Y", "/MFN", "/VERBOSE"}, a.getAllSwitchNames());
    // The raw text starts after the command name and its glued switch.
    assertEquals("first, \"Mixed Case\" COUNT=12 /X=1/Y /MFN=/a/b/c.mm/VERBOSE", a.getRawArgs());
  }

  @Test
  public void emptyAndMissingArgumentsTakeDefaults() {
    // Empty slots between commas count as not given, so FUNC keeps ALL and LIST fills the second
    // slot, LABEL. The trailing comma adds nothing, so the count is 2.
    Args a = args("MACROFUNC,,LIST,", "FUNC=ALL", "LABEL=", "COUNT=5");
    assertEquals(2, a.getNArgs());
    assertFalse(a.find("FUNC"));
    assertEquals("ALL", a.getU("FUNC"));
    assertEquals("LIST", a.getU("LABEL"));
    assertEquals(5, a.getL("COUNT"));
    assertEquals(9, a.getL("OTHER", 9));
    // A value that comes only from the table default is not given: get returns null and getLength
    // returns -1. put makes COUNT given, which raises the count to 3.
    assertNull(a.get("COUNT"));
    assertEquals(-1, a.getLength("COUNT"));
    a.put("COUNT", "8");
    assertEquals(8, a.getL("COUNT"));
    assertEquals(3, a.getNArgs());
  }

  @Test
  public void tableNamesLikePnBelongToTheirPosition() {
    // Here P1 is a table name for the second slot, so it takes E1 rather than the first argument.
    // P2 is missing and falls back to the supplied 5.0.
    Args a = args("REGISTRY FINISH E1", "FUNC=SHOW", "P1=", "P2=");
    assertEquals("E1", a.getS("P1"));
    assertEquals(5.0, a.getD("P2", 5.0), 0.0);
    Args b = args("REGISTRY", "FUNC=SHOW", "P1=", "P2=");
    assertEquals("SHOW", b.getU("FUNC"));
    assertEquals("", b.getS("P1"));
    // without table names Pn is the n-th argument
    assertEquals("B", args("CMD a b").getU("P2"));
  }

  @Test
  public void caretsAreReadFromResultsEachTime() {
    // Carets are resolved when read, not when parsed. ^^ yields a literal caret, ^{num} marks off
    // a name inside text (4 then .5 gives 4.5), and an unknown name keeps its caret text.
    Args a = args("TEST ^NUM, x^^y, ^{num}.5, ^NOSUCH");
    M.results.put("NUM", "4");
    assertEquals(4, a.getL(1));
    assertEquals("X^Y", a.getS(2));
    assertEquals(4.5, a.getD(3), 0.0);
    assertEquals("^NOSUCH", a.getCS(4));
    M.results.put("NUM", "6");
    assertEquals(6, a.getL(1));
    // a result name is read as its value by the numeric getters
    M.results.put("TEN", "10");
    // TEN is not a number, but getL looks it up in results and reads 10.
    assertEquals(10, args("TEST TEN").getL(1));
  }

  @Test
  public void selectionsAndMasks() {
    Args a = args("TEST /PACK=zero /OPER=DC /MASK=+RESULTS /BAD=NOPE");
    // Matching ignores case, and the third argument shifts the index. Zero is the third entry and
    // with 1 it gives 3; DC is the second entry and with 0 it gives 1. With the switch absent,
    // this call returns 2.
    assertEquals(3, a.getSelectionIndex("/PACK", "Unpack,DC,Zero", 1));
    assertEquals(1, a.getSelectionIndex("/OPER", "Unpack,DC,Zero", 0, -1));
    assertEquals(2, a.getSelectionIndex("/NONE", "Unpack,DC,Zero", 2));
    // PIPES is bit 1 and RESULTS bit 2; the leading + adds RESULTS to the default 1, giving 3.
    assertEquals(3, a.getOptionMask("/MASK", "PIPES,RESULTS", 1));
    try {
      a.getSelectionIndex("/BAD", "Unpack,DC,Zero", 1);
      fail("an unknown selection must be an error");
    } catch (MidasException expected) {
      // expected
    }
  }

  @Test
  public void logicalTests() {
    // Sets FLAG in the shared results so that IF FLAG and IF FLAG VALID have a value to test.
    M.results.put("FLAG", "TRUE");
    // The compound AND needs both sides: 1 LT 2 holds, and abc equals ABC under EQS. The trailing
    // THEN is accepted.
    assertTrue(args("IF 1 LT 2 AND abc EQS ABC THEN").logicalTest());
    assertFalse(args("IF 3 LT 2 OR \"x\" NES \"x\"").logicalTest());
    assertTrue(args("IF 2 GE 2").logicalTest());
    assertTrue(args("IF FLAG VALID").logicalTest());
    // NVALID is true for a name that has no result. A bare 0 fails and ELSE always passes.
    assertTrue(args("IF NOSUCHRESULT NVALID").logicalTest());
    assertTrue(args("IF FLAG").logicalTest());
    assertFalse(args("IF 0").logicalTest());
    assertTrue(args("ELSE").logicalTest());
    assertTrue(Args.isUnaryTest("VALID"));
    assertTrue(Args.isCompoundTest("or"));
    assertFalse(Args.isCompoundTest("EQ"));
    try {
      args("IF 1 XX 2").logicalTest();
      fail("an unknown test operator must be an error");
    } catch (MidasException expected) {
      // expected
    }
  }

  @Test
  public void switchesPassToAnotherList() {
    Args parent = args("MAC /A=1 /B");
    Args child = args("STARTMACRO /A=2");
    // The child's own /A=2 is kept over the parent's 1, while /B, which the child lacks, is copied
    // over.
    parent.propagateSwitchesTo(child);
    assertEquals(2, child.getL("/A"));
    assertTrue(child.getState("/B"));
    // getNoState returns the given default for an unset switch and false once the switch is set.
    assertTrue(child.getNoState("/NOTSET", true));
    assertFalse(child.getNoState("/B", true));
  }
}
