/*
 * Tests how Shell reads command text: abbreviations from the command table, the name;tree/switches
 * form, % macros and $ OS commands, which class loadCommand builds, file names that M.io builds
 * for option trees and AUX areas, the option path helpers, command-table lines turned into
 * dictionary entries, and warnings with ANSI colors on. Each test instance has its own NeXtMidas
 * and the context M taken from it.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rules of the command lookup, the option trees and the file names of areas.
 */
public class ShellRulesTest {

	private final NeXtMidas nm = new NeXtMidas();
	private final Midas M = nm.getMidasContext();

	@Test
	public void abbreviationsFollowTheCommandTable() {
		// Both words start with H; H alone must give HISTORY, and HISTOG must give HISTOGRAM.
		assertEquals("HISTORY", Shell.parseCommand(M, "H SQ").name);
		assertEquals("HISTOGRAM", Shell.parseCommand(M, "HISTOG IN OUT").name);
		assertEquals("ELSE", Shell.parseCommand(M, "ELSE").name);
		assertEquals("ELSEIF", Shell.parseCommand(M, "ELSEIF A EQ B").name);
		assertEquals("", Shell.parseCommand(M, "TI").name);
		// An unknown command still parses and gets the support code 'U'.
		assertEquals('U', Shell.parseCommand(M, "NOSUCH").support);
	}

	@Test
	public void verbFormsGiveTreeSupportAndArguments() {
		// The text after ';' names the tree, and the switches follow the '/'; T1 fills the LABEL
		// argument.
		Args a = Shell.parseCommand(M, "timer;sys/VERBOSE,ELAPSE,T1");
		assertEquals("TIMER", a.name);
		assertEquals("SYS", a.option);
		assertEquals('I', a.support);
		assertEquals("T1", a.getU("LABEL"));
		// Asking for TIMER in the DSP tree gives an empty name.
		assertEquals("", Shell.parseCommand(M, "TIMER;DSP SET").name);
		// A % prefix gives a macro, 'M', in the AUX tree; a $ prefix gives an OS command, 'O'.
		Args m = Shell.parseCommand(M, "%mymacro 1");
		assertEquals('M', m.support);
		assertEquals("AUX", m.option);
		assertEquals('O', Shell.parseCommand(M, "$ls -l").support);
	}

	@Test
	public void commandClassesComeFromTheirArea() {
		assertEquals("nxm.sys.intr.Timer", Shell.loadCommand(M, Shell.parseCommand(M, "TIMER SET")).getClass().getName());
		assertEquals("nxm.sys.test.message_echo",
				Shell.loadCommand(M, Shell.parseCommand(M, "MESSAGE_ECHO")).getClass().getName());
		assertTrue(Shell.loadCommand(M, Shell.parseCommand(M, "%x")) instanceof Macro);
	}

	@Test
	public void areaNamesOfTreesAndAux() {
		// The SYS tree gives the directory; cfg/commands.cnf comes out lower-cased, while
		// Timer.java keeps its case.
		assertTrue(M.io.name("CFG", "COMMANDS", "CNF", "SYS").endsWith("nxm/sys/cfg/commands.cnf"));
		assertTrue(M.io.name("intr", "Timer", "java", "SYS").endsWith("nxm/sys/intr/Timer.java"));
		M.results.put("AUX.HOMEPATH", "/x/y");
		// For AUX the directory comes from the result AUX.HOMEPATH, and the name and the type are
		// lower-cased.
		assertEquals("/x/y/foo.mm", M.io.name("HOMEPATH", "FOO", "MM", "AUX"));
		assertNull(M.io.getAuxPath("NOSUCHAUX"));
		try {
			// An unknown tree throws a MidasException whose message names it.
			M.io.name("CFG", "COMMANDS", "CNF", "NOSUCHTREE");
			assertTrue("an unknown tree must be refused", false);
		}
		catch (MidasException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NOSUCHTREE"));
		}
	}

	@Test
	public void pathListsAreNormalizedWithSys() {
		// Lists joined by |, : or ; come back upper-cased and comma-joined, with SYS appended when
		// it is absent.
		assertEquals("DSP,ICE,SYS", OptionTree.getOptsHelper("dsp|ice", null, false));
		// SYS:DSP;SYS gives SYS,DSP: the repeated SYS is dropped and the first order is kept.
		assertEquals("SYS,DSP", OptionTree.getOptsHelper("SYS:DSP;SYS", null, false));
		assertEquals("SYS", OptionTree.getOptsHelper(null, null, false));
		assertNull(OptionTree.findOptRoot("NOSUCHTREE"));
	}

	@Test
	public void dictionaryEntriesComeFromTableLines() {
		// The '*' marks the abbreviation length, here 3 for TIM, and the expected entry has the
		// '*' removed.
		assertEquals("TIM*ER;SYS:3,I,2,FUNC=,LABEL=".replace("*", ""),
				Shell.toDictionaryEntry("TIM*ER          I,2     FUNC=,LABEL=", "SYS"));
		assertEquals("GO;SYS:2,I,1,STEP=0", Shell.toDictionaryEntry("GO  I,1  STEP=0", "SYS"));
		// A line starting with ! gives null.
		assertNull(Shell.toDictionaryEntry("! comment", "SYS"));
		assertEquals("PANEL;SYS:3,P,2,TITLE=Panel,PANES=", Shell.toDictionaryEntry("pan*el P,2 TITLE=Panel,PANES=", "SYS"));
	}

	@Test
	public void coloredMessagesStillReachTheTerminal() {
		// setUseANSIColors is static, so the finally turns it off again for the other tests.
		Midas.setUseANSIColors(true);
		try {
			String out = ShellStartTest.capture(() -> M.warning("colored text"));
			assertTrue(out, out.contains("WARN: colored text"));
		}
		finally {
			Midas.setUseANSIColors(false);
		}
	}
}
