/*
 * Checks how debug settings change what the shell prints. start() runs a full shell with standard
 * output captured, while the DEBUG command test reuses one NeXtMidas instance through
 * ShellStartTest.output so a setting carries over from one call to the next. Two tests call
 * SampleFormatter directly on log records, and the last one starts a separate JVM so that a
 * logging configuration file is in force from start-up.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Trace and debug output from the shell's debug settings: the -debug start option and
 * the DEBUG command.
 */
public class DebugJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Starts a shell with the options, runs its start commands and returns what it printed. */
	private String start(String... options) {
		String[] all = new String[options.length + 1];
		// Every run gets the temporary folder as aux.home, ahead of the caller's options.
		all[0] = "-aux.home=" + tmp.getRoot().getPath();
		System.arraycopy(options, 0, all, 1, options.length);
		java.io.PrintStream old = System.out;
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		// Autoflush is on so nothing is left in the buffer when the old stream comes back.
		System.setOut(new java.io.PrintStream(bytes, true));
		try {
			new NeXtMidas(all).runShell();
		}
		finally {
			// Restored in finally, so a failing shell does not leave later tests printing into
			// this buffer.
			System.setOut(old);
		}
		return bytes.toString();
	}

	@Test
	public void traceOptionAddsTheStackToErrors() {
		String missing = "-command=STATUS \"" + new File(tmp.getRoot(), "missing.tmp").getPath() + "\"";
		String plain = start(missing);
		assertTrue(plain, plain.contains("does not exist"));
		// Without the trace option no stack frame lines are printed.
		assertFalse(plain, plain.contains("\tat ") || plain.contains("  at nxm."));
		String traced = start("-debug=Trace", missing);
		// With Trace, a Status.open frame follows the message; (?s) lets .* match across lines.
		assertTrue(traced, traced.matches("(?s).*does not exist.*\\n +at nxm\\.sys\\.intr\\.Status\\.open.*"));
	}

	@Test
	public void debugCommandSwitchesMacroEchoAndDeprecations() throws IOException {
		File mm = tmp.newFile("two.mm");
		Files.write(mm.toPath(), "startmacro\nresults A 1\nresults B 2\nendmacro\n".getBytes(StandardCharsets.US_ASCII));
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		String quiet = ShellStartTest.output(nm, "%two /MFN=" + mm.getPath());
		// Macro echo is off by default, so the macro's second line is not printed.
		assertFalse(quiet, quiet.contains("results B 2"));
		String echoed = ShellStartTest.output(nm, "DEBUG ON MACRO", "%two /MFN=" + mm.getPath(), "DEBUG OFF MACRO",
				"%two /MFN=" + mm.getPath());
		assertTrue(echoed, echoed.contains("Debug = |Macro|"));
		assertTrue(echoed, echoed.matches("(?s).*INFO: 3 results B 2.*"));
		// The line is printed once: in the run with echo on, not in the run after DEBUG OFF MACRO.
		assertTrue(echoed, echoed.indexOf("results B 2") == echoed.lastIndexOf("results B 2"));

		File a = tmp.newFile("a.txt"), b = new File(tmp.getRoot(), "b.txt");
		String rename = "FILE RENAME \"" + a.getPath() + "\" \"" + b.getPath() + "\" /F";
		String noNote = ShellStartTest.output(nm, rename);
		assertFalse(noNote, noNote.contains("deprecated"));
		// Renames b back to a, so a exists afterwards.
		String note = ShellStartTest.output(nm, "DEBUG ON DEPRECATE", "FILE RENAME \"" + b.getPath() + "\" \"" + a.getPath() + "\" /F");
		assertTrue(note, note.contains("DEPRECATE: FILE: /F command switch is deprecated"));
		assertTrue(a.exists());
	}

	@Test
	public void sampleFormatterFillsTheParametersOfARecord() {
		java.util.logging.LogRecord rec = new java.util.logging.LogRecord(java.util.logging.Level.INFO, "{0} of {1} done");
		rec.setParameters(new Object[] { 3, 4 });
		String s = new SampleFormatter().format(rec);
		assertTrue(s, s.endsWith(" INFO: 3 of 4 done\n"));
	}

	@Test
	public void sampleFormatterWritesTheExceptionOfARecord() {
		java.util.logging.LogRecord rec = new java.util.logging.LogRecord(java.util.logging.Level.SEVERE, "failed");
		rec.setThrown(new IllegalStateException("disk gone"));
		String s = new SampleFormatter().format(rec);
		// \R matches any line break, so the stack line matches whichever separator is used.
		assertTrue(s, s.matches("(?s).*SEVERE: failed\n.*IllegalStateException: disk gone\\R\tat .*"));
	}

	@Test
	public void messagesGoToJavaLoggingWhenItsConfigEnablesIt() throws Exception {
		File log = new File(tmp.getRoot(), "nm.log"), props = new File(tmp.getRoot(), "log.props");
		Files.write(props.toPath(), ("handlers=java.util.logging.FileHandler\n"
				+ "java.util.logging.FileHandler.pattern=" + log.getPath().replace('\\', '/') + "\n"
				+ "java.util.logging.FileHandler.formatter=java.util.logging.SimpleFormatter\n"
				+ "nxm.sys.lib.NeXtMidas.enable=true\n").getBytes(StandardCharsets.US_ASCII));
		String vm = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The class path falls back to java.class.path when the surefire property is not set.
		Process p = new ProcessBuilder(vm, "--add-opens", "java.logging/java.util.logging=ALL-UNNAMED",
				"-Djava.util.logging.config.file=" + props.getPath(), "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"nxm.sys.lib.NeXtMidas", "-aux.home=" + tmp.getRoot().getPath(),
				"-command=STATUS \"" + new File(tmp.getRoot(), "missing.tmp").getPath() + "\"")
				.redirectErrorStream(true).start();
		// Reads until the process closes its output; the wait below then bounds how long it may
		// take to exit.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(out, p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
		// With the handler enabled, the error goes to the log file and not to the terminal.
		assertFalse(out, out.contains("does not exist"));           // not on the terminal
		String logged = new String(Files.readAllBytes(log.toPath()));
		assertTrue(logged, logged.matches("(?s).*nxm\\.sys\\.lib\\.NeXtMidas.*SEVERE: File .*missing.tmp does not exist.*"));
	}
}
