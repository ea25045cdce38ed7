/*
 * Drives the intrinsic commands one test at a time, typing each command as text into a NeXtMidas
 * shell. Each test checks either the printed output or the values left in the results table. setUp
 * gives every test a fresh shell whose home area and HOMEPATH are a new temporary folder, so files
 * made there are found by plain names. Output is captured by swapping System.out around the
 * commands and matched with has, and numeric results are compared through num. One test starts a
 * separate JVM and another a background plot, and both wait for them.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.NeXtMidas;

/**
 * One test per intrinsic command of nxm.sys.intr, run through the shell as typed at the prompt.
 */
public class IntrinsicTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private NeXtMidas nm;
	private String home;

	@Before
	public void setUp() {
		// The trailing separator lets q and makeDataFile append bare file names.
		home = tmp.getRoot().getPath() + File.separator;
		nm = new NeXtMidas("-aux.home=" + home);
		nm.runCommand("HOMEPATH \"" + home + "\" /NOWARN");
	}

	/** Runs the commands and returns what they printed. */
	private String run(String... cmds) {
		// The shell's printing lands in memory, and the finally block restores System.out even
		// when a command throws.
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

	/**
	 * Returns a value that the commands left in the shell's results table, or null if there is
	 * none.
	 */
	private Object result(String name) {
		return nm.getMidasContext().results.get(name);
	}

	private static void has(String out, String regex) {
		// (?s) lets . match newlines, and the wrapping .* means the pattern only has to occur
		// somewhere. The whole output serves as the failure message.
		assertTrue(out, out.matches("(?s).*" + regex + ".*"));
	}

	/** @return the quoted full name of a file in the home folder */
	private String q(String name) {
		return "\"" + home + name + "\"";
	}

	private static double num(Object value) {
		// Going through String.valueOf lets a Double, an Integer or a numeric string compare
		// alike, e.g. 4 and 4.0 both give 4.0.
		return Double.parseDouble(String.valueOf(value));
	}

	/** Makes an empty type 1000 data file in the home folder and returns its quoted name. */
	private String makeDataFile(String name) {
		// The braces carry the header fields TYPE=1000 and FORMAT=SF. The file appears on disk
		// with a .tmp extension, which is why later commands use the name without one.
		run("FILE OPEN/D/W DF \"" + home + name + "{TYPE=1000,FORMAT=SF}\"", "FILE CLOSE DF");
		assertTrue(new File(home + name + ".tmp").exists());
		return q(name);
	}

	@Test
	public void explainShowsExplainFileAndSyntax() {
		String out = run("EXPLAIN TIMER");
		has(out, "TIMER - ");
		has(out, "Syntax:\\s+TIMER;SYS <FUNC> <LABEL>");
		// An unknown name reports that it is missing from the command dictionary.
		has(run("EXPLAIN NOSUCHCMD"), "not in the command dictionary");
	}

	@Test
	public void fileWritesAndReadsTextFile() {
		run("FILE OPEN/T/W TF " + q("notes.txt"), "FILE WRITE TF \"line one\"", "FILE CLOSE TF",
				"FILE OPEN/T TF " + q("notes.txt"), "FILE READ TF LINE", "FILE CLOSE TF");
		assertEquals("line one", result("LINE"));
		// After FILE CLOSE the handle TF is no longer in the results.
		assertEquals(null, result("TF"));
	}

	@Test
	public void filesListsMatchingFiles() throws IOException {
		tmp.newFile("a1.txt");
		tmp.newFile("b2.dat");
		// The second argument is an extension filter, so b2.dat is left out.
		String out = run("FILES * txt AUX=HOME");
		has(out, "a1\\.txt");
		assertFalse(out, out.contains("b2.dat"));
	}

	@Test
	public void filesFirstFindErasesOnlyTheFirstMatch() throws IOException {
		tmp.newFile("e1.txt");
		tmp.newFile("e2.txt");
		// With /R=FIRSTFIND, /E erases only one of the two .txt files, so exactly one remains.
		run("FILES * txt AUX=HOME /R=FIRSTFIND /E");
		assertEquals(1, tmp.getRoot().list((dir, name) -> name.endsWith(".txt")).length);
	}

	@Test
	public void findGivesFullName() throws IOException {
		tmp.newFile("found.txt");
		run("FIND " + q("found.txt") + " FULL");
		assertEquals(new File(home, "found.txt").getPath(), result("FULL"));
	}

	@Test
	public void fnameParsesAndBuildsNames() {
		// /x/y/abc.tmp is split into the results A, N and E, with N abc and E tmp. The second call
		// builds a name from tree, area, name and extension.
		run("FNAME/PARSE /x/y/abc.tmp A N E", "FNAME FN OPT=SYS AREA=CFG NAME=commands EXT=cnf");
		assertEquals("abc", result("N"));
		assertEquals("tmp", result("E"));
		assertTrue(String.valueOf(result("FN")), String.valueOf(result("FN")).endsWith("nxm/sys/cfg/commands.cnf"));
	}

	@Test
	public void headermodChangesHeaderField() {
		String f = makeDataFile("hm");
		String out = run("HEADERMOD " + f + " XDELTA=0.5", "STATUS " + f);
		// STATUS prints the header, where the X delta line shows the value just set.
		has(out, "X delta : 0\\.5");
	}

	@Test
	public void historyListsPreviousCommands() {
		// HISTORY TIM lists earlier commands matching TIM, so the TIMER line shows and the RESULTS
		// line doesn't.
		String out = run("TIMER SET", "RESULTS X 1", "HISTORY TIM");
		has(out, " TIMER SET");
		assertFalse(out, out.contains(" RESULTS X 1"));
	}

	@Test
	public void homepathSetsPercentMacroFolder() throws IOException {
		File sub = tmp.newFolder("macros");
		try (FileWriter w = new FileWriter(new File(sub, "hi.mm"))) {
			// global HI keeps the result after the macro returns, so result can read it.
			w.write("startmacro\nglobal HI\nresults HI 1\nendmacro\n");
		}
		run("HOMEPATH \"" + sub.getPath() + "\"", "%HI");
		// HOMEPATH stores the path with a trailing separator and leaves the previous home in
		// OLDHOMEPATH.
		assertEquals(sub.getPath() + File.separator, result("AUX.HOMEPATH"));
		assertEquals(home, result("OLDHOMEPATH"));
		assertEquals(1.0, num(result("HI")), 0.0);
	}

	@Test
	public void importReadsEnvironmentVariable() {
		// DEF= supplies the value used when the variable is not set.
		run("IMPORT PATH P", "IMPORT NOSUCHVARIABLE_X Q DEF=dflt");
		assertEquals(System.getenv("PATH"), result("P"));
		assertEquals("dflt", result("Q"));
	}

	@Test
	public void invokeCallsJavaMethod() {
		run("INVOKE L java.lang.Math.max(3,4)");
		assertEquals(4.0, num(result("L")), 0.0);
	}

	@Test
	public void keywordPutsAndGetsKeyword() {
		String f = makeDataFile("kw");
		run("KEYWORD PUT " + f + " MYKEY \"hello\"", "KEYWORD GET " + f + " MYKEY KV");
		assertEquals("hello", String.valueOf(result("KV")));
	}

	@Test
	public void keywordTcdelDeletesTimeLineKeywords() {
		String f = makeDataFile("tc");
		// Three time-line keywords and an unrelated MYKEY are written. After TCDEL, MYKEY must
		// remain and TCSAMPLE_1 must be gone.
		run("KEYWORD PUT " + f + " TCSAMPLE_1 1 TC_WHOLE_1 100 TC_FRAC_1 0 MYKEY 5", "KEYWORD TCDEL " + f);
		String out = run("KEYWORD LIST " + f);
		has(out, "MYKEY");
		assertFalse(out, out.contains("TCSAMPLE_1"));
	}

	@Test
	public void newCreatesObject() {
		run("NEW LST java.util.ArrayList");
		assertTrue(String.valueOf(result("LST")), result("LST") instanceof java.util.ArrayList);
	}

	@Test
	public void optionListsAndFindsTrees() {
		has(run("OPTION"), "<1> SYS\\s+= ");
		// /FIND with a result name must leave something in ROOT for the SYS tree.
		run("OPTION SYS /FIND=ROOT");
		assertNotNull(result("ROOT"));
		has(run("OPTION NOSUCHTREE /FIND"), "Unable to find option tree \\[NOSUCHTREE\\]");
	}

	@Test
	public void pauseWaits() {
		long t0 = System.currentTimeMillis();
		String out = run("PAUSE 0.3");
		// A 250 ms bound for a 0.3 s pause leaves room for clock granularity.
		assertTrue(System.currentTimeMillis() - t0 >= 250);
		has(out, "Pausing 0\\.3 seconds");
		// A negative pause is refused outside a macro.
		has(run("PAUSE -1"), "Indefinite PAUSE only functions in a macro");
	}

	@Test
	public void pipeChecksItsFunction() {
		has(run("PIPE XYZ"), "Unsupported pipe function: XYZ");
		run("PIPE ON");
		// pipeMode is read straight from the context: 1 after ON, 0 after OFF.
		assertEquals(1, nm.getMidasContext().pipeMode);
		run("PIPE OFF");
		assertEquals(0, nm.getMidasContext().pipeMode);
	}

	@Test
	public void queryShowsClass() {
		has(run("QUERY java.lang.String"), "ClassName -> class java.lang.String[\\s\\S]*public int length\\(\\)");
	}

	/**
	 * The timeout fails the test if REGISTRY FINISH never returns.
	 */
	@Test(timeout = 30000)
	public void registryFinishesRunningCommand() {
		// MESSAGE_ECHO runs in pipe mode under the id E1, and REGISTRY COPY registers it again as
		// E2.
		run("PIPE ON", "MESSAGE_ECHO/ID=E1 1 1 20", "REGISTRY COPY E1 E2");
		has(run("REGISTRY SHOW E1"), "REG.E1\\s+= MESSAGE_ECHO");
		has(run("REGISTRY SHOW"), "REG\\s+= Table");
		long t0 = System.currentTimeMillis();
		// FINISH must end E1 within the 10-second bound below, without a timeout or error message.
		String out = run("REGISTRY FINISH E1", "PIPE OFF");
		assertFalse(out, out.contains("timed out") || out.contains("ERROR"));
		assertTrue(System.currentTimeMillis() - t0 < 10000);
		// After finishing E1, neither E1 nor its copy E2 is in the registry.
		has(run("REGISTRY SHOW E1", "REGISTRY SHOW E2"), "E1 not found.*E2 not found");
	}

	@Test
	public void resultsSetsListsAndDeletes() {
		run("RESULTS A 5");
		has(run("RESULTS A"), "A\\s+= 5");
		run("RESULTS/DEL A");
		has(run("RESULTS A"), "Result A not found");
	}

	@Test
	public void seditStoresEditedString() {
		run("SEDIT \"hello world\" OUT");
		assertEquals("hello world", result("OUT"));
	}

	@Test
	public void sendtoUnknownIdWarns() {
		has(run("SENDTO NOSUCH HELLO"), "Unable to send Msg=HELLO to Id=NOSUCH");
	}

	@Test
	public void messageToMainWaitsForMessageGetAtShell() {
		// Sending to MAIN lets MESSAGE GET at the shell read the message into M, whose text shows
		// name and info.
		run("MESSAGE SEND \"\" MAIN MYMSG 3", "MESSAGE GET M");
		has(String.valueOf(result("M")), "NAME=MYMSG .*INFO=3");
	}

	@Test
	public void setseedSetsSeed() {
		has(run("SETSEED 12345 /VERBOSE"), "Seed is 12345");
		// 99999999 is above 2**26 - 1 = 67108863, so it is refused.
		has(run("SETSEED 99999999"), "exceeds 2\\*\\*26 - 1");
	}

	@Test
	public void startmacroNeedsMacro() {
		has(run("STARTMACRO"), "No macro executing");
	}

	@Test
	public void statusGivesFileValues() {
		String f = makeDataFile("st");
		run("STATUS " + f + " SIZE1");
		// A freshly made file holds no data, so SIZE1 is 0.
		assertEquals(0.0, num(result("SIZE1")), 0.0);
		has(run("STATUS " + f), "Type\\s+:\\s+1000\\s+Format : SF");
	}

	@Test
	public void statusListsFirstRecordsWithTheirFields() {
		// A type 3000 file is written directly through DataFile. It holds four records made from
		// tables, r0 to r3, with VALUE k*2.5, that is 0, 2.5, 5 and 7.5.
		nxm.sys.lib.DataFile o = new nxm.sys.lib.DataFile(nm.getMidasContext(), home + "rec.tmp", "3000", "NH",
				nxm.sys.lib.BaseFile.OUTPUT);
		o.setSubRecords("NAME|1A,VALUE|SD");
		o.open();
		for (int k = 0; k < 4; k++)
			o.writeDataTable(new nxm.sys.lib.Table("{NAME=r" + k + ",VALUE=" + k * 2.5 + "}"));
		o.close();
		// /D=3 shows records 0 to 2. Record 2 prints with VALUE 5 and record 3 is absent.
		String out = run("STATUS " + q("rec") + " /D=3");
		has(out, "2: \\{NAME=r2,VALUE=5\\}");
		assertFalse(out, out.contains("3: {"));
	}

	@Test
	public void syntaxShowsArguments() {
		has(run("SYNTAX TIMER"), "TIMER;SYS <FUNC> <LABEL>");
	}

	@Test
	public void tableCreatesAndReadsKeys() {
		run("TABLE T1 CREATE {A=1,B=2}", "TABLE T1 GETKEY B V");
		assertEquals(2.0, num(result("V")), 0.0);
		has(run("TABLE T1 LIST"), "A\\s+= 1");
	}

	@Test
	public void timerMeasuresElapsedTime() {
		run("TIMER SET", "PAUSE 0.2", "TIMER ELAPSE T");
		// A 0.15 s bound for a 0.2 s pause allows for clock granularity.
		assertTrue(num(result("T")) >= 0.15);
		has(run("TIMER NONSENSE"), "Bad argument to timer: NONSENSE");
		// With TIMER ON each command prints its run time, so a 0.1 s pause shows a time from 0.1
		// to 0.9.
		has(run("TIMER ON", "PAUSE 0.1"), "Command time = 0\\.[1-9]");
		assertFalse(run("TIMER OFF", "PAUSE 0.1").contains("Command time"));
	}

	@Test
	public void timelineisvalidFlagsABadFirstOffset() {
		String f = makeDataFile("tl");
		// With the first time-line entry at sample 5, the check stores Boolean.FALSE in OK.
		run("KEYWORD PUT " + f + " TCSAMPLE_1 5 TC_WHOLE_1 100 TC_FRAC_1 0", "TIMELINEISVALID " + f + " RESULT=OK");
		assertEquals(Boolean.FALSE, result("OK"));
	}

	@Test
	public void timexConvertsTimes() {
		run("TIMEX 2020:01:02::03:04:05 YEAR=Y");
		// YEAR may come back as 2020 or 2020.0, so ".0" is stripped before comparing.
		assertEquals("2020", String.valueOf(result("Y")).replace(".0", ""));
		String f = makeDataFile("tx");
		// FILE= writes the converted time into the header, which STATUS shows as the time code.
		has(run("TIMEX 2020:01:02::03:04:05 FILE=" + f, "STATUS " + f), "Time code\\s+:\\s+2\\.2090862");
	}

	@Test
	public void verifySetsVerifyMask() {
		run("VERIFY ON COMMANDS");
		// After VERIFY ON COMMANDS, ENV.VERIFY holds the Commands flag and each command is echoed
		// with a VERIFY: prefix.
		has(run("VERIFY"), "ENV.VERIFY\\s+= \\|Commands\\|");
		has(run("RESULTS A 1"), "VERIFY: RESULTS A 1");
	}

	@Test
	public void eraseDeletesFile() throws IOException {
		File f = tmp.newFile("gone.txt");
		run("ERASE " + q("gone.txt"));
		assertFalse(f.exists());
		// A second erase of the same name finds nothing and says so.
		has(run("ERASE " + q("gone.txt")), "not found to erase");
	}


	@Test
	public void helpAndUpdatePromptsEndWithTheInput() throws Exception {
		for (String in : new String[] { "HELP\n", "UPDATE\n" }) {
			// A separate JVM runs the shell's main on the same class path, so the prompts read
			// real standard input. Merging stderr into stdout lets the Exception check see both
			// streams.
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					System.getProperty("java.class.path"), "nxm.sys.lib.NeXtMidas").redirectErrorStream(true).start();
			p.getOutputStream().write(in.getBytes());
			// Closing stdin after one line gives the prompt end of input. The process must still
			// exit with status 0.
			p.getOutputStream().close();
			// Reading all output before waitFor keeps the child from blocking on a full pipe.
			String out = new String(p.getInputStream().readAllBytes());
			assertEquals(out, 0, p.waitFor());
			has(out, "(explore \\?|No command name specified)");
			assertFalse(out, out.contains("Exception"));
		}
	}

	@Test
	public void plotTakesPositionInParentheses() {
		// /BG runs the plot in the background under the id PL. The 2 s pause comes before
		// ^{REG.PL.MW.POS} is read into PX, and FINISH then ends the plot.
		run("PLOT/BG/ID=PL " + makeDataFile("pf") + " /POS=(10,20,300,200)", "PAUSE 2", "RESULTS PX ^{REG.PL.MW.POS}",
				"REGISTRY FINISH PL");
		assertEquals("MBOX[X=10,Y=20,W=300,H=200]", String.valueOf(result("PX")));
	}
}
