package nxm.sys.test.junit;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import nxm.sys.lib.Midas;

/**
 * Base class of the JUnit (3 style) unit tests run by UNITTEST. A test class tests one class of an
 * option tree and is named after it: the tests of nxm.&lt;opt&gt;.&lt;pkg&gt;.&lt;Name&gt; are in
 * nxm.&lt;opt&gt;.test.junit.&lt;pkg&gt;.&lt;Name&gt;Test, one public <code>testXxx()</code> method
 * per test. {@link #buildTestSet(Midas, String)} makes one test case per test method, plus a
 * {@link MissingTest} for every public method of the tested class that has no test method.
 */
public abstract class NMTestCase extends TestCase
{
    /** The failure thrown by a {@link MissingTest}; counted as missing, not as a failure. */
    public static final AssertionFailedError MISSING_TEST_ERROR =
            new AssertionFailedError("No test method found");

    /** The Midas context of the command running the tests. */
    protected Midas M;

    /** Full name of the class under test. */
    private String testedClass;

    /**
     * Used by newInstance when the test class has no String constructor; the test name is set
     * afterwards with setName.
     */
    public NMTestCase() { }

    public NMTestCase(String name)
    {
        super(name);
    }

    /** @return the full name of the class under test, e.g. "nxm.sys.lib.Convert" */
    public String getTestedClass()
    {
        return testedClass;
    }

    /** @return the tested class and the test name, e.g. "nxm.sys.lib.Convert.testS2d()" */
    @Override
    public String toString()
    {
        return testedClass + "." + getName() + "()";
    }

    /**
     * Builds the test cases of a test class: one per public no-argument <code>test*</code> method
     * (in name order), then one {@link MissingTest} per public method of the tested class that no
     * test method names (e.g. no <code>testS2d*</code> for <code>s2d</code>).
     *
     * @param M         the Midas context given to every test case
     * @param className full name of the test class (a subclass of NMTestCase)
     * @return the test cases
     * @throws ClassNotFoundException if the class is not found, is no NMTestCase or can not be
     *                                instantiated
     */
    public static NMTestCase[] buildTestSet(Midas M, String className) throws ClassNotFoundException
    {
        Class<?> cls = Class.forName(className);
        // An abstract class, or one that is no NMTestCase, is reported as ClassNotFoundException,
        // so callers handle one exception type.
        if (!NMTestCase.class.isAssignableFrom(cls) || Modifier.isAbstract(cls.getModifiers())) {
            throw new ClassNotFoundException(className + " is not a concrete " + NMTestCase.class.getName());
        }
        String tested = getTestedClassName(className);

        Method[] methods = cls.getMethods();
        // getMethods returns methods in no particular order, so sorting by name keeps the run
        // order the same from run to run.
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        List<NMTestCase> set = new ArrayList<NMTestCase>();
        List<String> testNames = new ArrayList<String>();
        for (Method m : methods) {
            // Only public, non-static, void, no-argument methods named test* become tests. Other
            // methods are ignored.
            if (m.getName().startsWith("test") && m.getParameterCount() == 0
                    && m.getReturnType() == Void.TYPE && !Modifier.isStatic(m.getModifiers())) {
                NMTestCase test = newInstance(cls, m.getName());
                test.M = M;
                test.testedClass = tested;
                set.add(test);
                // Lower-cased so the match against tested method names ignores case, e.g. testS2d
                // covers s2d.
                testNames.add(m.getName().toLowerCase());
            }
        }

        // Public methods of the tested class without a test method
        Class<?> testedCls = null;
        try {
            testedCls = Class.forName(tested);
        } catch (ClassNotFoundException | LinkageError e) {
            testedCls = null;   // nothing to check
        }
        if (testedCls != null) {
            // The TreeSet keeps one entry per name, so overloads give a single MissingTest, in
            // name order.
            TreeSet<String> names = new TreeSet<String>();
            for (Method m : testedCls.getDeclaredMethods()) {
                // getDeclaredMethods leaves out inherited methods, so only methods declared by the
                // tested class itself need tests.
                if (Modifier.isPublic(m.getModifiers()) && !m.isSynthetic()) {
                    names.add(m.getName());
                }
            }
            for (String name : names) {
                String prefix = ("test" + name).toLowerCase();
                boolean found = false;
                for (String t : testNames) {
                    // This is a prefix match, so one test method can cover several names. A method
                    // named "s" counts as tested by testS2d.
                    if (t.startsWith(prefix)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    NMTestCase test = new MissingTest(name);
                    test.M = M;
                    test.testedClass = tested;
                    set.add(test);
                }
            }
        }
        return set.toArray(new NMTestCase[set.size()]);
    }

    /**
     * The class tested by a test class: ".test.junit" is taken out of the name and a final "Test"
     * dropped, so "nxm.sys.test.junit.lib.ConvertTest" tests "nxm.sys.lib.Convert".
     */
    private static String getTestedClassName(String className)
    {
        String name = className;
        int index = name.indexOf(".test.junit.");
        if (index >= 0) {
            name = name.substring(0, index) + name.substring(index + ".test.junit".length());
        }
        // A name that is only "Test" stays as it is.
        if (name.endsWith("Test") && name.length() > 4) {
            name = name.substring(0, name.length() - 4);
        }
        return name;
    }

    private static NMTestCase newInstance(Class<?> cls, String testName) throws ClassNotFoundException
    {
        try {
            NMTestCase test;
            try {
                Constructor<?> c = cls.getConstructor(String.class);
                test = (NMTestCase) c.newInstance(testName);
            } catch (NoSuchMethodException e) {
                test = (NMTestCase) cls.getConstructor().newInstance();
            }
            // Set even after the String constructor, so the name is right even if a subclass
            // constructor ignores its argument.
            test.setName(testName);
            return test;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new ClassNotFoundException("Can not instantiate " + cls.getName(), e);
        }
    }

    /** Stands for a public method of the tested class that has no test method. */
    public static final class MissingTest extends NMTestCase
    {
        /**
         * The name is the tested method's name, so toString gives e.g.
         * "nxm.sys.lib.Convert.s2d()".
         */
        public MissingTest(String name)
        {
            super(name);
        }

        @Override
        protected void runTest()
        {
            // Always the same instance, so a runner can recognise a missing test by identity. Its
            // stack trace comes from class initialisation, not from this test.
            throw MISSING_TEST_ERROR;
        }
    }
}
