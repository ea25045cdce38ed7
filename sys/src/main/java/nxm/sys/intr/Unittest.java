package nxm.sys.intr;

import java.util.ArrayList;
import java.util.Hashtable;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestListener;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import nxm.sys.lib.FileName;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.TextFile;
import nxm.sys.test.junit.NMTestCase;

/**
 * Runs the unit test for a set of classes given a supported M option
 * or a single test class.
 */
public class Unittest extends Intrinsic
{
    
    /** Lengths used when formatting the output lines for unit test results **/
    public static final int OUTPUT_OVERHEAD_LENGTH = 12;
    public static final int OUTPUT_LENGTH = 68;

    /** Flag appended to tests that failed or threw an exception **/
    private static final String ERR_FLAG = " <--";

    /** Print stack trace on test error **/
    private boolean showError;
    /** Print stack trace on test failure **/
    private boolean showFailure;
    /** Print full stack trace when showing the error or failure message. **/
    private boolean showTrace;
    /**
     * Name of the global memory variable where the results are stored. Empty if
     * none is specified.
     **/
    private String results;

    /** Total number of tests performed **/
    private int tests;
    /** Total number of failures during testing **/
    private int failures;
    /** Total number of execptions thrown during testing **/
    private int errors;
    /** Number of tests skipped as known DRs **/
    private int broken;
    /** Number of tests that were missing test methods **/
    private int missing;

    /** Tests to perform **/
    private TestSuite testSuite;
    /** Index of next test **/
    private int nextTest;

    /** Set up to do testing. **/
    public int open()
    {
        String toTest = MA.getQ("OPT", "SYS").trim();
        // Any dot marks the argument as a class name and not as an option name, so option names
        // must not contain a dot.
        boolean isSingleClass = toTest.indexOf(".") >= 0;

        showError = MA.getState("/ERROR", true);
        showFailure = MA.getState("/FAILURE", true);
        showTrace = MA.getState("/ST", false);
        results = MA.getS("RES").trim();

        tests = 0;
        failures = 0;
        errors = 0;
        broken = 0;
        missing =0;
        nextTest = 0;

        if (isSingleClass) {
            // toTest is the classname of a test class (a suite of test cases)
            if (toTest.indexOf(".test.junit.") < 0 && toTest.startsWith("nxm.")) {
                // assume it's a full name, but, doesn't have '.test.junit'
                int index = toTest.indexOf('.', 4);
                toTest = toTest.substring(0, index) + ".test.junit"
                        + toTest.substring(index) + "Test";
            }
            testSuite = new TestSuite();
            testSuite.addTest(buildTestSuite(toTest));
        } else {
            // toTest is the name of a supported option (such as SYS)
            testSuite = buildOptionTestSuite(toTest);
        }

        return 0;
    }

    /** Perform the individual test cases. **/
    public int process()
    {
        int status = 0;
        // One top-level test runs for each process() call; status 9 is returned once all of them
        // have run.
        if (nextTest >= testSuite.testCount()) {
            status = 9;
        } else {
            // Set up the NMTestResult so we can print the errors, failures and the pass message
            NMTestResult results = new NMTestResult();
            results.addListener(new NMTestListener());
            String msg = "Testing " + testSuite.testAt(nextTest) + " ";
            if (verbose) {
                M.info(msg);
            }
            testSuite.testAt(nextTest).run(results);
            if (verbose) {
                // Outside verbose mode the earlier "Testing ..." text is kept as the summary line.
                msg = "    Results of testing " + testSuite.testAt(nextTest);
            }
            if (results.wasSuccessful()) {
                M.info(StringUtil.padRight(msg, OUTPUT_LENGTH, '.') + "..PASS");
            } else {
                M.warning(StringUtil.padRight(msg, OUTPUT_LENGTH, '.')
                    + "..FAIL" + ERR_FLAG);
            }

            // These counts build up across process() calls and are reported in close().
            tests += results.runCount();
            failures += results.failureCount();
            errors += results.errorCount();
            missing += results.missingCount();
            nextTest++;
        }
        return status;
    }

    /** Clean-up after testing and display results. **/
    public int close()
    {
        String summary =
                "Ran " + tests + " JUnit tests, " + (failures + errors)
                        + " failed. (" + broken + " known drs, " + errors
                        + " exceptions, " + missing + " missing)";
        String message;
        int status;
        // Failures and errors decide the status; known-broken tests and missing tests do not.
        if (failures == 0 && errors == 0) {
            message = "PASSED ALL TESTS";
            status = 1;
        } else {
            message = "FAILED SOME TESTS";
            status = -1;
        }
        // When RES names a result, the summary goes only into that table and nothing is printed.
        if ((results != null) && (results.length() > 0)) {
            // Put the results in global memory
            nxm.sys.lib.Table res = new nxm.sys.lib.Table();
            res.put("MSG", message);
            res.put("STATUS", status);
            res.put("SUMMARY", summary);
            res.put("TEST_COUNT", tests);
            res.put("FAILURE_COUNT", (failures + errors));
            res.put("ERROR_COUNT", errors);
            res.put("BROKEN_COUNT", broken);
            res.put("MISSING_COUNT", missing );
            MR.put(results, res);
        } else {
            // Display the results
            if (failures == 0 && errors == 0) {
                M.info(summary);
            } else {
                M.warning(summary);
            }
        }

        return 0;
    }

    /**
     * A utility method that takes the name of an M option and returns the
     * corresponding test suite.
     * 
     * @param option
     *            the option for which to get the test suite
     * @return The corresponding test suite.
     */
    public TestSuite buildOptionTestSuite(String option)
    {
        ArrayList<String> testClasses = new ArrayList<String>();
        TestSuite testSuite = new TestSuite();
        String name;

        option = option.toLowerCase();
        String testPath = Shell.getOptPath(option, "TEST");
        // look for unittest_config.tbl file and read testClasses from there
        String configFile =
                FileName.addPathRoot(FileName.addPathDir(testPath, "junit"),
                    "unittest_config.tbl");
        String optUpperCase = option.toUpperCase();
        String msg;

        TextFile tf = new TextFile(M, configFile);
        // A missing config file is not counted as an error; tf is still read below, so read() has
        // to cope with a file that was never opened.
        if (!tf.exists()) {
            // User may have supplied option w/o test directory -- ignore
            msg =
                    "No unit test configuration file found for option "
                            + optUpperCase;
            M.info(StringUtil.padRight(msg, OUTPUT_LENGTH, '.') + "..MISS");
        } else if (!tf.open(33)) {
            msg =
                    "Error in loading unit test configuration for option "
                            + optUpperCase;
            M.warning(StringUtil.padRight(msg, OUTPUT_LENGTH, '.') + "..FAIL");
            errors++;
        }
        int indexEq;
        int index;
        String className;
        String params;
        for (String line = tf.read(); line != null; line = tf.read()) {
            line = line.trim();
            // Blank lines and lines starting with ! are skipped as comments.
            if (line.startsWith("!") || line.length() <= 0) {
                continue;
            }
            indexEq = line.indexOf('=');
            name = null;
            params = null;
            // Possible syntax: simpleTestName=BROKEN
            if (indexEq < 0) {
                name = line;
                params = null;
            } else {
                name = line.substring(0, indexEq).trim();
                // The value after = is upper-cased, so broken, Broken and BROKEN are all accepted.
                params = line.substring(indexEq + 1).trim().toUpperCase();
            }

            if (params == null || params.length() == 0) {
                className = "nxm." + option + ".test.junit." + name;
                testClasses.add(className);
            } else if (params.equals("BROKEN")) {
                index = name.lastIndexOf("Test");
                className =
                        (index <= 0) ? "nxm." + option + "." + name
                                : "nxm." + option + "." + name.substring(0, index);

                msg = className + ": Test skipped - known DR. ";
                M.info(StringUtil.padRight(msg, OUTPUT_LENGTH, '.') + "..BROK");
                broken++;
            } else {
                // Any specifier other than empty or BROKEN stops the build through M.error.
                M.error("Unknown test specifier (" + line + ") expected '"
                        + name + "' or '" + name + "=BROKEN'.");
            }
        }
        tf.close();

        for (String testClass : testClasses) {
            TestSuite test = buildTestSuite(testClass);
            testSuite.addTest(test);
        }

        return testSuite;
    }

    /**
     * A utility method that takes the classname of a set of JUnit tests and
     * returns the corresponding test suite.
     * 
     * @param className
     *            the classname of desired set of JUnit tests
     * @return The corresponding test suite.
     */
    public TestSuite buildTestSuite(String className)
    {
        TestSuite suite = new TestSuite(className);
        String msg;
        try {
            NMTestCase[] set = NMTestCase.buildTestSet(M, className);
            for (int i = 0; i < set.length; i++) {
                suite.addTest(set[i]);
            }
            // The suite takes its name from the first case's toString, with the text from ( onward
            // cut off and then the final dotted part removed.
            if (set.length > 0) {
                // Just drop the test method name to leave the name of the test class.
                String name = set[0].toString();
                int index = name.lastIndexOf('(');
                if (index > 0) {
                    name = name.substring(0, index);
                    index = name.lastIndexOf('.');
                    if (index > 0) {
                        name = name.substring(0, index);
                    }
                }
                suite.setName(name);
            }
        } catch (ClassNotFoundException exception) {
            msg = "Unable to instantiate test class " + className + ". ";
            M.warning(StringUtil.padRight(msg, OUTPUT_LENGTH, '.') + "..FAIL");
            errors++;
        }

        return suite;
    }

    protected class NMTestListener implements TestListener
    {

        /**
         * Each running test keeps its own result, so the per-method PASS or FAIL is judged apart
         * from the totals for the whole suite.
         */
        protected Hashtable<Test, NMTestResult> activeTests;

        public NMTestListener() {
            activeTests = new Hashtable<Test, NMTestResult>();
        }

        @Override
        public void addError(Test test, Throwable error)
        {
            NMTestResult testResult = activeTests.get(test);
            testResult.addError(test, error);
            if (showError) {
                M.printStackTrace("TEST ERROR", error, showTrace);
            }
        }

        @Override
        public void addFailure(Test test, AssertionFailedError error)
        {
            NMTestResult testResult = activeTests.get(test);
            testResult.addFailure(test, error);
            // The missing-test marker error is counted but no stack trace is printed for it.
            if (error != NMTestCase.MISSING_TEST_ERROR) {
                if (showFailure) {
                    M.printStackTrace("TEST FAILURE", error, showTrace);
                }
            }
        }

        @Override
        public void endTest(Test test)
        {
            NMTestResult testResult = activeTests.remove(test);
            // Just drop the testClassName to leave the name of the test method.
            String name = test.toString().substring(((NMTestCase) test).getTestedClass().length() + 1);
            String msg = "    Testing " + name + " ";
            if (test instanceof NMTestCase.MissingTest) {
                // report missing only when verbose
                msg = "    Testing " + name + ": No test method found ";
                if (verbose) {
                    M.info(StringUtil.padRight(msg, OUTPUT_LENGTH, '.')
                        + "..MISS");
                }
            } else if (testResult.wasSuccessful()) {
                // don't report success when not verbose
                if (verbose) {
                    M.info(StringUtil.padRight(msg, OUTPUT_LENGTH, '.')
                        + "..PASS");
                }
            } else {
                // Always report failure
                M.warning(StringUtil.padRight(msg, OUTPUT_LENGTH, '.')
                    + "..FAIL");
            }
        }

        @Override
        public void startTest(Test test)
        {
            activeTests.put(test, new NMTestResult());
        }
    }

    private static class NMTestResult extends TestResult
    {
        private int fMissing = 0;

        @Override
        public void addFailure(Test test, AssertionFailedError t)
        {
            // Marker failures are kept out of the failure count, so missing tests never make
            // wasSuccessful() return false.
            if (t == NMTestCase.MISSING_TEST_ERROR) {
                fMissing++;
            } else {
                super.addFailure(test, t);
            }
        }

        private int missingCount()
        {
            return fMissing;
        }
    }
}
