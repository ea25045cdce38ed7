/*
 * Gives each test a fresh shell with its aux home in a temporary folder, then checks the files the
 * commands leave there. One test runs a $ command at once and sends a $$ command to the host
 * script named by ENV.MSF. The others write a messages.cfg under xm/cfg, point CONVERT at the
 * folder with /XMDISK, and read the table and include files written to xm/cfg and xm/inc.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs that speak to other programs: OS commands run by the shell ($ lines), OS commands
 * left for a host script (ENV.MSF) and the message tables and include files that CONVERT makes
 * for a host option tree from its messages.cfg.
 */
public class HostJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private NeXtMidas shell() {
		return new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
	}

	@Test
	public void osCommandsRunNowOrGoToTheHostScript() throws IOException {
		NeXtMidas nm = shell();
		String out = ShellStartTest.output(nm, "$echo ran-here");
		assertTrue(out, out.contains("ran-here"));
		File msf = new File(tmp.getRoot(), "job");
		// Once ENV.MSF is set, the $$ line is written to that script, with .bat added to its name,
		// instead of being run.
		out = ShellStartTest.output(nm, "RESULTS ENV.MSF \"" + msf.getPath() + "\"", "$$echo for-later");
		assertTrue(out, !out.contains("for-later"));
		assertEquals("echo for-later", new String(Files.readAllBytes(new File(msf.getPath() + ".bat").toPath())).trim());
	}

	@Test
	public void messageTablesAndIncludesFromMessagesCfg() throws IOException {
		File cfg = new File(tmp.getRoot(), "xm/cfg"), inc = new File(tmp.getRoot(), "xm/inc");
		// Both folders must exist before CONVERT writes into them.
		assertTrue(cfg.mkdirs() && inc.mkdirs());
		// Text after ! on a field line becomes that tag's COMMENT in the table, and MOVER reaches
		// POSINFO's LAT only through TRACK.
		Files.write(new File(cfg, "messages.cfg").toPath(), ("! test messages\n"
				+ "NAME POSINFO     ! a position\nD:LAT, D:LON, SHARED\n"
				+ "NAME TRACK\nL:ID\nUSES POSINFO\nSHARED\nF:SPEED, A:TAG  ! speed and tag\n"
				+ "NAME MOVER\nUSES TRACK\n").getBytes(StandardCharsets.US_ASCII));
		NeXtMidas nm = shell();
		String disk = " /XMDISK=\"" + tmp.getRoot().getPath() + "\"";
		String out = ShellStartTest.output(nm, "CONVERT MSGCFG2TBL SYS" + disk, "CONVERT MSGCFG2INC SYS" + disk,
				"TABLE Q LOAD \"" + new File(cfg, "qmessages.tbl").getPath() + "\"");
		Table q = (Table) nm.getMidasContext().results.get("Q");
		assertTrue(out, q != null);
		assertEquals("=POS", q.getS("POSINFO.NAME"));
		assertEquals("D", q.getS("POSINFO.TYPE"));
		assertEquals("6", q.getS("POSINFO.NSLOTS"));             // 16 bytes in 8-byte slots + 4
		assertEquals("H", q.getS("TRACK.TYPE"));
		// TRACK's own L field, then POSINFO's two D fields, then F and A.
		assertEquals("L2DFA", q.getS("TRACK.TYPES"));
		assertEquals("19", q.getS("TRACK.NSLOTS"));              // 32 bytes + 15 header slots
		assertEquals("D", q.getS("MOVER.TAGS.LAT.TYPE"));        // shared tags pass on
		assertEquals("speed and tag", q.getS("TRACK.TAGS.TAG.COMMENT"));
		String decl = new String(Files.readAllBytes(new File(inc, "qmessdecl.inc").toPath()));
		assertTrue(decl, decl.contains("record /MQH_TRACK/"));
		// The other include files are only checked for being non-empty.
		for (String f : new String[] { "qmessages.inc", "qmessdef.inc", "qmessdecl.h", "qmessdef.h", "qmessdef.hh" })
			assertTrue(f, new File(inc, f).length() > 0);
	}

	@Test
	public void cHeaderInitializerIsComplete() throws IOException {
		File cfg = new File(tmp.getRoot(), "xm/cfg"), inc = new File(tmp.getRoot(), "xm/inc");
		assertTrue(cfg.mkdirs() && inc.mkdirs());
		Files.write(new File(cfg, "messages.cfg").toPath(), "NAME TRACK\nL:ID, F:SPEED\n".getBytes(StandardCharsets.US_ASCII));
		ShellStartTest.output(shell(), "CONVERT MSGCFG2INC SYS /XMDISK=\"" + tmp.getRoot().getPath() + "\"");
		String h = new String(Files.readAllBytes(new File(inc, "qmessdef.h").toPath()));
		int at = h.indexOf("#define mqh_TRACK_INIT {");
		assertTrue(h, at >= 0);
		// Only the #define line is checked, from its start to the end of that line.
		String init = h.substring(at, h.indexOf('\n', at));
		assertTrue(init, init.startsWith("#define mqh_TRACK_INIT {0,16,'H',15,"));   // type as a char
		assertTrue(init, init.endsWith(" '}}"));                                   // types[] and the struct closed
	}
}
