/*
 * Checks the UNITTEST command by running it through a NeXtMidas shell while System.out is
 * captured. Each test matches the printed report and, where RES= is given, reads the summary table
 * the command leaves in the context's results. The three cases are a sample class with one pass
 * and one failure, a plain class whose test class is looked up so that its untested methods count
 * as missing, and a class name that cannot be loaded.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Table;

import org.junit.Test;

/** UNITTEST runs a JUnit 3 test class made for it (nxm.sys.test.junit.UnittestSample). */
public class UnittestTest {

	/**
	 * Swaps System.out for an auto-flushing buffer so the command's report can be matched. The
	 * finally restores the real stream even if runCommand throws; without it, later tests would
	 * print into a buffer nobody reads.
	 */
	private static String run(NeXtMidas nm, String cmd) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			nm.runCommand(cmd);
		}
		finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	@Test
	public void unittestReportsAPassAndAFailure() throws Exception {
		NeXtMidas nm = new NeXtMidas();
		String out = run(nm, "UNITTEST/VERBOSE/FAILURE=FALSE nxm.sys.test.junit.UnittestSample");
		// (?s) lets .* cross the newlines of the multi-line report, and \\.+ absorbs the dot
		// padding, whose length varies with the method name.
		assertTrue(out, out.matches("(?s).*Testing testResultsOfTheShell\\(\\) \\.+PASS.*"));
		assertTrue(out, out.matches("(?s).*Testing testDeliberateFailure\\(\\) \\.+FAIL.*"));
		assertTrue(out, out.contains("Ran 2 JUnit tests, 1 failed. (0 known drs, 0 exceptions, 0 missing)"));

		// The second run uses the same shell and stores its summary under UT in the context's
		// results, where the table is read back.
		run(nm, "UNITTEST nxm.sys.test.junit.UnittestSample RES=UT");
		Table res = (Table) nm.getMidasContext().results.get("UT");
		assertEquals("FAILED SOME TESTS", res.getS("MSG"));
		assertEquals(2, res.getL("TEST_COUNT"));
		assertEquals(1, res.getL("FAILURE_COUNT"));
		// STATUS is -1 when a test failed; the next test shows 1 when all passed.
		assertEquals(-1, res.getL("STATUS"));
	}

	@Test
	public void classNameFindsItsTestClassAndUntestedMethodsAreMissingNotFailed() throws Exception {
		NeXtMidas nm = new NeXtMidas();
		String out = run(nm, "UNITTEST/VERBOSE nxm.sys.osgi.NeXtMidasActivator RES=UT");
		assertTrue(out, out.matches("(?s).*Testing findOptRoot\\(\\): No test method found \\.+MISS.*"));
		Table res = (Table) nm.getMidasContext().results.get("UT");
		assertEquals(res.toString(), "PASSED ALL TESTS", res.getS("MSG"));
		assertEquals(1, res.getL("STATUS"));
		assertEquals(0, res.getL("FAILURE_COUNT"));
		// start, stop, getDefault, findOptRoot, findBundleForOpt, listOptionTreeBundles, getDebug
		assertEquals(7, res.getL("MISSING_COUNT"));
	}

	@Test
	public void unknownTestClassIsReportedAsFailed() throws Exception {
		// A class that cannot be instantiated runs no tests but still counts as one failure and
		// one exception.
		String out = run(new NeXtMidas(), "UNITTEST nxm.sys.test.junit.NoSuchSample");
		assertTrue(out, out.contains("Unable to instantiate test class nxm.sys.test.junit.NoSuchSample"));
		assertTrue(out, out.contains("Ran 0 JUnit tests, 1 failed. (0 known drs, 1 exceptions, 0 missing)"));
	}
}
