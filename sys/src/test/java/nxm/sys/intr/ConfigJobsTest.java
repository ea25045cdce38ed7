/*
 * Runs shell commands that read configuration files, each in a fresh NeXtMidas shell whose home
 * area is a temporary folder. The tests check both the printed output and the shell's results
 * table. The run helper passes each command in order to runCommand while capturing System.out,
 * restoring it in a finally block.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Table;

/**
 * Shell jobs that read configuration files: a .txt macro (with the control tag table),
 * TABLE LOADCFG into a new table.
 */
public class ConfigJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String run(NeXtMidas nm, String... cmds) {
		java.io.PrintStream old = System.out;
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(bytes, true));
		try {
			for (String cmd : cmds) nm.runCommand(cmd);
		}
		finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	@Test
	public void txtMacroRunsFromHomeArea() throws IOException {
		Files.write(new File(tmp.getRoot(), "steps.txt").toPath(),
				"startmacro\nresults A 4\nresults B ^A\nresults B\nendmacro\n".getBytes(StandardCharsets.US_ASCII));
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		// HOMEPATH with a trailing slash points the percent-macro lookup at the temporary folder,
		// so %steps finds steps.txt there.
		String out = run(nm, "HOMEPATH \"" + tmp.getRoot().getPath() + "/\"", "%steps");
		assertFalse(out, out.contains("ERROR") || out.contains("WARN"));
		// (?s) lets .* cross the newlines of the captured output.
		assertTrue(out, out.matches("(?s).*B\\s+= 4.*"));
	}

	@Test
	public void loadcfgMakesANewTable() throws IOException {
		File cfg = new File(tmp.getRoot(), "app.cfg");
		// Keys after the [net] heading are read back as NET.PORT and NET.HOST, while top, before
		// any heading, stays as TOP.
		Files.write(cfg.toPath(), "# settings\ntop = 1\n[net]\nport = 8080\nhost = \"local\"\n".getBytes(StandardCharsets.US_ASCII));
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		String out = run(nm, "TABLE CFG LOADCFG \"" + cfg.getPath() + "\"");
		// LOADCFG leaves the new table in the results under the name given on the command line,
		// CFG.
		Table t = (Table) nm.getMidasContext().results.get("CFG");
		assertTrue(out, t != null);
		// The number comes back as a double, 8080.0, and host loses its quotes.
		assertEquals(8080.0, t.getD("NET.PORT"), 0);
		assertEquals("local", t.getS("NET.HOST"));
		assertEquals(1.0, t.getD("TOP"), 0);
	}
}
