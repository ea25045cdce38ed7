package nxm.sys.test.junit;

/**
 * A JUnit 3 test class made for UNITTEST (nxm.sys.intr.UnittestTest): one test passes, one fails.
 * Its name does not end in "Test" so that the build's own test run leaves it alone.
 */
public class UnittestSample extends NMTestCase {

	public void testResultsOfTheShell() {
		M.results.put("UT_SAMPLE", 5);
		assertEquals(5, M.results.getL("UT_SAMPLE"));
	}

	public void testDeliberateFailure() {
		// This failure is intended so that UNITTEST has one failing test to report.
		fail("deliberate failure of UnittestSample");
	}
}
