package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Terminal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tools.BuildProps;

/**
 * HELP: the explain text of a command, and a search of the Lucene index built from the
 * help pages of the explain files.
 */
public class HelpTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String oldRoot;

	/** NMROOT is a folder holding the shipped nxm/sys/cfg/build.props; the help pages go below it. */
	@BeforeClass
	public static void nmroot() throws Exception {
		// A class rule, so one folder serves both tests; it must hold the shipped build.props, or
		// the SYS tree has no configuration under this NMROOT.
		File cfg = tmp.newFolder("nxm", "sys", "cfg");
		try (InputStream in = HelpTest.class.getResourceAsStream("/nxm/sys/cfg/build.props")) {
			Files.copy(in, new File(cfg, "build.props").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The old value is kept for restore(); clearCache makes BuildProps reread from the new
		// root instead of from values cached under another one.
		oldRoot = System.setProperty("NMROOT", tmp.getRoot().getPath() + "/");
		BuildProps.clearCache();
	}

	@AfterClass
	public static void restore() {
		if (oldRoot == null)
			System.clearProperty("NMROOT");
		else
			System.setProperty("NMROOT", oldRoot);
		BuildProps.clearCache();
	}

	/** Runs the commands in a new shell whose terminal answers Q to every question. */
	private static String run(String... cmds) throws Exception {
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		// Answering Q to every prompt ends any paging prompt of HELP, so a test never waits on
		// real console input.
		nm.getMidasContext().terminal = new Terminal(nm.getMidasContext()) {
			@Override
			public String getInput(String prompt, String seed, int flags) {
				return "Q";
			}
		};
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

	@Test
	public void helpOfACommandShowsItsExplainText() throws Exception {
		String out = run("HELP UNITTEST");
		assertTrue(out, out.contains("yields 1 entries"));
		assertTrue(out, out.contains("UNITTEST - Runs the unit test for a set of classes"));
		assertTrue(out, out.contains("/FAILURE"));
		// an entry of a help file (hlp/help.hlp, listed in hlp/mainhelp.hlp)
		out = run("HELP USAGE");
		assertTrue(out, out.contains("Help Entry: SYS_HELP_USAGE"));
		assertTrue(out, out.contains("OPT=name limits the look up to one option tree."));
	}

	@Test
	public void helpSearchFindsThePageOfAWord() throws Exception {
		// Order matters: /BUILD writes the HTML pages, /INDEX builds the Lucene index from those
		// pages, and only then can the search find a page.
		String out = run("HELP/BUILD OPT=SYS", "HELP/INDEX", "HELP/LEGACY=FALSE \"UNITTEST FAILURE\"");
		File help = new File(tmp.getRoot(), "htdocs/help");
		assertTrue(new File(help, "sys_exp_unittest.html").isFile());
		assertTrue(new File(help, "sys_hlp_help_usage.html").isFile());
		assertTrue(out, out.contains("Displaying file: " + new File(help, "sys_exp_unittest.html").getPath()));
		assertTrue(out, out.contains("<RES>           argument RES"));
		// a word in no page
		out = run("HELP/LEGACY=FALSE ZQXWVUTNOWORD");
		// With no match, no page is displayed.
		assertEquals(out, -1, out.indexOf("Displaying file"));
	}
}
