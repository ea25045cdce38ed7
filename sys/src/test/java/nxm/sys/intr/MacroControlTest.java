/*
 * Writes small macros to temporary .mm files and runs them in a NeXtMidas shell, checking control
 * flow by the values the macros print with results. runMacro uses a new shell each time.
 * runMacroIn and output take a given shell, so a test can read state left after a macro or answer
 * prompts through ScriptTerminal. Printing is captured by swapping System.out, and has matches a
 * regex anywhere in it, across lines.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Terminal;

/**
 * Control flow of macros: IF/ELSE, GOTO/LABEL, FOREACH, SWITCH, STOP, TRAP, GLOBAL, STARTMACRO
 * arguments, and the macro-only intrinsics.
 */
public class MacroControlTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs a macro of the given body lines and returns what the shell printed. */
	private String runMacro(String args, String... body) throws IOException {
		return runMacroIn(new NeXtMidas("-aux.home=" + tmp.getRoot().getPath()), args, body);
	}

	private String runMacroIn(NeXtMidas nm, String args, String... body) throws IOException {
		// System.nanoTime gives each macro its own name, since TemporaryFolder.newFile fails on a
		// name that already exists.
		File mm = tmp.newFile("m" + System.nanoTime() + ".mm");
		StringBuilder sb = new StringBuilder();
		for (String line : body)
			sb.append(line).append('\n');
		try (FileWriter w = new FileWriter(mm)) {
			w.write(sb.toString());
		}
		// /MFN points %m at the file just written. Extra arguments follow it, e.g. %m /MFN=... 7
		// HELLO.
		return output(nm, "%m /MFN=" + mm.getPath() + (args.isEmpty() ? "" : " " + args));
	}

	/**
	 * Runs the commands in order on the given shell and returns all they printed. System.out is
	 * restored in the finally block even if a command throws.
	 */
	static String output(NeXtMidas nm, String... cmds) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			for (String cmd : cmds)
				nm.runCommand(cmd);
		}
		finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	private static void has(String out, String regex) {
		assertTrue(out, out.matches("(?s).*" + regex + ".*"));
	}

	@Test
	public void ifElseChoosesOneBranch() throws IOException {
		// N is 3, so if N gt 5 fails and elseif N gt 2 picks MID.
		String out = runMacro("", "startmacro", "results N 3",
				"if N gt 5", "  results WHICH BIG", "elseif N gt 2", "  results WHICH MID",
				"else", "  results WHICH SMALL", "endif", "results WHICH", "endmacro");
		has(out, "WHICH\\s+= MID");
	}

	@Test
	public void gotoJumpsToLabel() throws IOException {
		// goto skips results A 2, so A still prints as 1.
		String out = runMacro("", "startmacro", "results A 1", "goto SKIP", "results A 2",
				"label SKIP", "results A", "endmacro");
		has(out, "A\\s+= 1");
	}

	@Test
	public void gotoUnknownLabelIsAnError() throws IOException {
		String out = runMacro("", "startmacro", "goto NOWHERE", "endmacro");
		has(out, "Label name NOWHERE not found");
	}

	@Test
	public void foreachRunsBodyForEachItem() throws IOException {
		// LIST starts empty and each pass appends the item, giving ABC after A, B and C.
		String out = runMacro("", "startmacro", "results LIST \"\"",
				"foreach X inlist \"A,B,C\"", "  results LIST ^LIST^X", "endfor",
				"results LIST", "endmacro");
		has(out, "LIST\\s+= ABC");
	}

	@Test
	public void foreachGivesTheValuesOfAnEnumeration() throws IOException {
		// /VAL makes foreach take the values the StringTokenizer yields, the two tokens a and b,
		// appended in turn.
		String out = runMacro("", "startmacro", "new ST java.util.StringTokenizer(\"a,b\",\",\")", "results L \"\"",
				"foreach X in ST /VAL", "  results L ^L^X", "endfor", "results L", "endmacro");
		has(out, "L\\s+= AB");
	}

	@Test
	public void switchGetsMacroSwitchValue() throws IOException {
		// /MODE=FAST on the %m line is a switch of the macro, and switch GET copies its value into
		// M1.
		String out = runMacro("/MODE=FAST", "startmacro", "switch GET MODE M1", "results M1", "endmacro");
		has(out, "M1\\s+= FAST");
	}

	@Test
	public void stopEndsMacroWithItsText() throws IOException {
		String out = runMacro("", "startmacro", "results A 1", "stop \"stopped here\"", "results A 2",
				"endmacro");
		// The stop text shows as an uppercased warning, and the line after stop never runs.
		has(out, "WARN: STOPPED HERE");
		assertFalse(out, out.contains("A            = 2"));
	}

	@Test
	public void trapSendsErrorInMessageHandlerToLabel() throws IOException {
		// ECHO sends the message back to processmsg_testmessage. Inside it, trap ERROR sends the
		// failure of nosuchcommand to HANDLER, so R ends as TRAPPED rather than REACHED.
		String out = runMacro("", "startmacro", "results R START", "pipe on", "message_echo/id=ECHO 42 1 1",
				"sendto ECHO MSG_TEST 7", "pipe off", "results R", "endmacro",
				"procedure processmsg_testmessage", "trap ERROR HANDLER", "nosuchcommand",
				"results R REACHED", "return", "label HANDLER", "results R TRAPPED", "return");
		has(out, "Command not found: NOSUCHCOMMAND");
		has(out, "R\\s+= TRAPPED");
	}

	@Test
	public void startmacroArgumentsBecomeResults() throws IOException {
		// The values 7 and HELLO fill the STARTMACRO arguments in order, COUNT then WORD.
		String out = runMacro("7 HELLO", "startmacro L:COUNT WORD", "results COUNT", "results WORD", "endmacro");
		has(out, "COUNT\\s+= 7");
		has(out, "WORD\\s+= HELLO");
	}

	@Test
	public void globalMakesResultVisibleAfterMacro() throws IOException {
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		// The same shell is kept so the result can be read after the macro returns.
		runMacroIn(nm, "", "startmacro", "global KEEP", "results KEEP 5", "endmacro");
		String out = output(nm, "results KEEP");
		has(out, "KEEP\\s+= 5");
	}

	@Test
	public void globalAtTheShellKeepsTheResult() {
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		// The expected line is the results format, with the name padded to a fixed width before
		// the equals sign.
		assertEquals("A            = 3", output(nm, "RESULTS A 3", "GLOBAL A", "RESULTS A").trim());
	}

	@Test
	public void macroOnlyCommandsWarnAtTheShell() throws IOException {
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		// Exactly three of the five commands must print No macro executing. Splitting with limit
		// -1 gives one more piece than the number of matches.
		String out = output(nm, "STOP", "TRAP ERROR X", "GOTO X", "GO", "STEP");
		assertEquals(out, 3, out.split("No macro executing", -1).length - 1);
		has(out, "No macro suspended");
	}

	/** A terminal that answers prompts with the given lines, then with end of input. */
	static class ScriptTerminal extends Terminal {
		/**
		 * Lines are handed out front first, and poll gives null once they run out.
		 */
		private final java.util.LinkedList<String> lines;

		ScriptTerminal(String... lines) {
			this.lines = new java.util.LinkedList<String>(java.util.Arrays.asList(lines));
		}

		@Override
		public String getInput(String prompt, String seed, int flags) {
			return lines.poll();
		}
	}

	private NeXtMidas scripted(String... input) {
		// The terminal is given to the constructor, so this shell's prompts are answered from the
		// script.
		return new NeXtMidas(new ScriptTerminal(input), NeXtMidas.ALWAYS_CALL_SHELL_OPEN,
				"-aux.home=" + tmp.getRoot().getPath());
	}

	@Test
	public void suspendedMacroResumesWithGo() throws IOException {
		// pause -1 suspends the macro. The script first prints A, still 1, then sends GO, which
		// resumes the macro to set and print 2.
		String out = runMacroIn(scripted("RESULTS A", "GO"), "", "startmacro", "results A 1", "pause -1",
				"results A 2", "results A", "endmacro");
		has(out, "Entering macro suspend mode");
		has(out, "A\\s+= 1.*A\\s+= 2");
	}

	@Test
	public void stepSkipsLinesOfSuspendedMacro() throws IOException {
		// The script answers the suspend prompt with STEP 1 and then GO, and the macro must end
		// with B at 2.
		String out = runMacroIn(scripted("STEP 1", "GO"), "", "startmacro", "results B 0", "pause -1",
				"results B 1", "results B 2", "results B", "endmacro");
		has(out, "B\\s+= 2");
	}

	@Test
	public void messageGoesToPrimitiveAndBackInPipe() throws IOException {
		// ECHO is started with 42, and when the message comes back ^MSG.INFO sets GOT to 42.
		String out = runMacro("", "startmacro", "results GOT 0", "pipe on", "message_echo/id=ECHO 42 1 1",
				"sendto ECHO MSG_TEST 7", "pipe off", "results GOT", "endmacro",
				"procedure processmsg_testmessage", "results GOT ^MSG.INFO", "return");
		has(out, "GOT\\s+= 42");
	}

	@Test
	public void pipeOnRunsSubroutineInitOnce() throws IOException {
		// subroutine INIT appends T to S when pipe on starts. The trailing \s in the check means S
		// must be exactly I, not II.
		String out = runMacro("", "startmacro", "results S \"\"", "results T I", "pipe on", "pipe off",
				"results S", "endmacro", "subroutine INIT", "results S ^S^T", "return");
		has(out, "S\\s+= I\\s");
	}

	@Test
	public void updateRefusesIllegalName() throws IOException {
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		has(output(nm, "UPDATE 1BAD"), "Illegal command name '1BAD'");
	}

	@Test
	public void updateAutoWritesNewCommandWithoutNullDefaults() throws IOException {
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		// OPTION/CREATE makes a tree UPT in the temporary folder, so UPDATE/AUTO writes its own
		// nxm/upt/cfg/commands.cnf there.
		output(nm, "OPTION/CREATE UPT \"" + tmp.getRoot().getPath() + "/\"", "UPDATE/AUTO NEWCMD 2 M UPT");
		String cnf = new String(java.nio.file.Files.readAllBytes(new File(tmp.getRoot(), "nxm/upt/cfg/commands.cnf").toPath()));
		has(cnf, "NEWCMD\\s+M,2\\s+,");
		assertFalse(cnf, cnf.contains("null"));
	}

	@Test
	public void foreachAtShellReadsItsBodyFromTerminal() throws IOException {
		// At the shell, FOREACH reads body lines from the terminal until ENDFOR, then runs them
		// for a and then b.
		String out = output(scripted("RESULTS X", "ENDFOR"), "FOREACH X INLIST \"a,b\"");
		has(out, "X\\s+= a.*X\\s+= b");
	}

	@Test
	public void foreachAtShellSeesShellResults() {
		// FOREACH I IN T walks the keys of the table T set at the shell, A then B.
		String out = output(scripted("RESULTS I", "ENDFOR"), "RESULTS T {A=1,B=2}", "FOREACH I IN T");
		has(out, "I\\s+= A.*I\\s+= B");
	}

	/**
	 * The timeout fails the test if pipe off never returns after the panel gets its exit message.
	 */
	@Test(timeout = 30000)
	public void pipeOffReturnsAfterAPanel() throws IOException {
		String out = runMacro("", "startmacro", "pipe on", "panel/id=PANEL title=X", "gcontrol button B1 p1=\"Go,Stop\"",
				"message send \"\" PANEL exit", "pipe off", "results DONE YES", "results DONE", "endmacro");
		has(out, "DONE\\s+= YES");
	}

	@Test(timeout = 30000)
	public void backgroundMacroWithIdGetsMessage() throws IOException {
		File mm = tmp.newFile("bm.mm");
		try (FileWriter w = new FileWriter(mm)) {
			w.write("startmacro\nmessage getw m /wait=5\nresults m\nendmacro\n");
		}
		String out = output(new NeXtMidas("-aux.home=" + tmp.getRoot().getPath()),
				"%m/BG/ID=BM /MFN=" + mm.getPath(), "pause 0.5", "message send M BM HELLO", "pause 1");
		has(out, "M\\s+= Message: NAME=HELLO");
	}

}
