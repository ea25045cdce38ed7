/*
 * Starts NeXtMidas shells as they would run and checks what reaches standard output: OS commands,
 * results shared between commands, macro files given by path or by -script, recovery after an
 * unknown command, -command and -cmd options in order, the PATH command, the version and debug
 * options, a refused option, and a separate JVM that reads commands from stdin until EXIT. Output
 * is caught by swapping System.out in output and in capture, and both restore it in a finally.
 * Shells made here point aux.home at the test's temporary folder.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start of the shell: options, the text prompt, commands, results, macros, errors
 * and EXIT.
 */
public class ShellStartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the commands in a new shell and returns what they printed. */
	static String output(NeXtMidas nm, String... cmds) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush is on, so each println lands in bytes at once.
		System.setOut(new PrintStream(bytes, true));
		try {
			for (String cmd : cmds)
				nm.runCommand(cmd);
		}
		finally {
			// System.out is restored even when a command throws, so later tests print normally.
			System.setOut(old);
		}
		return bytes.toString();
	}

	private NeXtMidas shell() throws IOException {
		// The TemporaryFolder rule deletes this folder after each test, so AUX files never outlive
		// it.
		return new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
	}

	@Test
	public void intrinsicPrintsItsOutput() throws IOException {
		String out = output(shell(), "OS echo hello-from-os");
		assertTrue(out, out.contains("hello-from-os"));
	}

	@Test
	public void resultSetByOneCommandIsReadByTheNext() throws IOException {
		NeXtMidas nm = shell();
		nm.runCommand("RESULTS COUNT 41");
		// Only the IF is captured; the RESULTS command ran before the capture.
		String out = output(nm, "IF ^COUNT GT 40");
		assertTrue(out, out.contains("Logical test = true"));
	}

	@Test
	public void macroFileRunsItsLines() throws IOException {
		File mm = tmp.newFile("twolines.mm");
		// The macro sets FIRST, sets SECOND from ^FIRST, and prints SECOND.
		write(mm, "startmacro\nresults FIRST 1\nresults SECOND ^FIRST\nresults SECOND\nendmacro\n");
		NeXtMidas nm = shell();
		// /MFN points the macro at this file.
		String out = output(nm, "%twolines /MFN=" + mm.getPath());
		assertTrue(out, out.matches("(?s).*SECOND\\s+= 1.*"));
		// FIRST is set inside the macro and must be absent from the shell's results afterward.
		assertNull("macro results stay in the macro", nm.getMidasContext().results.get("FIRST"));
	}

	@Test
	public void macroFromScriptOptionSeesItsResults() throws IOException {
		File mm = tmp.newFile("say.mm");
		write(mm, "startmacro\nresults X 7\nresults X\nendmacro\n");
		// -script makes runShell run the macro.
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath(), "-script=" + mm.getPath());
		String out = capture(() -> nm.runShell());
		assertTrue(out, out.matches("(?s).*X\\s+= 7.*"));
	}

	@Test
	public void unknownCommandGivesShellErrorAndShellGoesOn() throws IOException {
		NeXtMidas nm = shell();
		// All three commands run in one captured shell; the two after the error show that the
		// shell keeps going.
		String out = output(nm, "NOSUCHCOMMAND 1 2", "RESULTS AFTER 5", "RESULTS AFTER");
		assertTrue(out, out.contains("Command not found: NOSUCHCOMMAND"));
		assertTrue(out, out.matches("(?s).*AFTER\\s+= 5.*"));
	}

	@Test
	public void commandOptionsRunInOrder() throws IOException {
		// The three options set A to 1, then to 2, then print it; "= 2" shows that they ran in the
		// given order.
		NeXtMidas nm = new NeXtMidas("-command=RESULTS A 1", "-cmd=RESULTS A 2", "-command=RESULTS A");
		String out = capture(() -> nm.runShell());
		assertTrue(out, out.matches("(?s).*A\\s+= 2.*"));
	}

	@Test
	public void pathCommandLoadsOptionTreeCommands() throws IOException {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		assertEquals("SYS", M.results.getS("OPT.PATH"));
		assertTrue(M.dictionary.isDictionaryEntry("TIMER"));
		// An unknown tree is not added, so OPT.PATH stays SYS.
		nm.runCommand("PATH ADD+ NOSUCHTREE");
		assertEquals("SYS", M.results.getS("OPT.PATH"));
		assertNotNull(OptionTree.getOptPath("SYS", "CFG"));
	}

	@Test
	public void textShellReadsStdinUntilExitWithStatusZero() throws Exception {
		// A new JVM runs the NeXtMidas main class with this test's class path, so the text shell
		// reads real stdin.
		ProcessBuilder pb = new ProcessBuilder(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "nxm.sys.lib.NeXtMidas"));
		// Merging stderr into stdout leaves one stream to read, so a full stderr pipe cannot block
		// the child.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		// Closing stdin after the write ends the input; the line after EXIT must never run, which
		// is why NEVER is checked absent.
		try (OutputStream in = p.getOutputStream()) {
			in.write("RESULTS Z 3\nRESULTS Z\nEXIT\nRESULTS NEVER 1\n".getBytes(StandardCharsets.UTF_8));
		}
		// The output is read fully before waitFor, so a full output pipe cannot stall the child.
		String out = readAll(p.getInputStream());
		// waitFor returns false if the process is still running after 60 s.
		assertTrue("shell did not end", p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(out, 0, p.exitValue());
		assertTrue(out, out.matches("(?s).*Z\\s+= 3.*"));
		assertFalse(out, out.contains("NEVER"));
	}

	static String capture(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			r.run();
		}
		finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	static void write(File f, String text) throws IOException {
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			b.write(buf, 0, n);
		// The text is decoded only after all bytes are in, so a UTF-8 character split across two
		// reads stays whole.
		return b.toString("UTF-8");
	}

	@Test
	public void versionAndDebugOptionsRunTheirCommands() {
		// -version prints the version, -debug=trace sets the debug level, and -command=DEBUG
		// prints that level.
		NeXtMidas nm = new NeXtMidas("-version", "-debug=trace", "-command=DEBUG");
		String out = capture(() -> nm.runShell());
		assertTrue(out, out.contains(NeXtMidas.getVersion()));
		assertTrue(out, out.contains("Debug = |Trace|"));
		assertEquals(256, nm.getMidasContext().debug);
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownStartOptionIsRefused() {
		// The constructor itself throws, before any shell runs.
		new NeXtMidas("-nosuchoption=1");
	}
}
