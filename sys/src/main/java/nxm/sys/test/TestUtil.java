package nxm.sys.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import nxm.sys.lib.Data;
import nxm.sys.lib.Table;

public final class TestUtil {

    private TestUtil() { }

    /**
     * Throws a RuntimeException to be used as a test for callers who catch RuntimeExceptions and
     * check to make sure the stack trace contains the correct information.  This method should add
     * two lines to the stack trace, throwRuntimeException and then its caller.
     */
    public static final void throwRuntimeException() {
        // The exception is created here, so this method is the top frame of its stack trace.
        throw new RuntimeException("Sample RuntimeException");
    }

    /**
     * Throws a Runtime Exception from within an anonymous class runnable
     */
    public static final void throwAnonClassRuntimeException() {
        // The anonymous class's run() adds a frame between this method and throwRuntimeException.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                throwRuntimeException();
            }
        };
        r.run();
    }

    /**
     * Throws a RuntimeException from within a nested class's run method.
     */
    public static final void throwNestedClassRuntimeException() {
        Runnable r = new MyRunnable();
        r.run();
    }

    /**
     * This method will throw a RuntimeException when this method's caller calls toString on this
     * method's return value.
     * @return an object whose toString method will throw a runtime exception.
     */
    public static final Object exceptionInToString() {
        // Nothing is thrown here. The exception is raised only when toString is called, for
        // example by string concatenation.
        return new Object() {
            @Override
            public String toString() {
                throw new RuntimeException ("Sample RuntimeException");
            }
        };
    }


    /**
     * Sample class running into the exception.
     */
    public static final class MyRunnable implements Runnable {

        @Override
        public void run() {
            throwRuntimeException();
        }
    }

    /**
     * Create a double array from a comma-separated String
     */
    public static double[] createDoubleArray(String commaSeparatedValues) {
        // An empty input or an empty middle item such as "1,,2" makes Double.valueOf throw
        // NumberFormatException. Trailing empty items are dropped by split.
        String[] sValues = commaSeparatedValues.split(",");
        double[] dArray = new double[sValues.length];
        int i = 0;
        for (String value : sValues) {
            dArray[i++] = Double.valueOf(value);
        }
        return dArray;
    }


    /**
     * Tests whether the two provided tables are equal, meaning they contain the same keys and that
     * each key maps to equal objects.
     *
     * If both are null, this returns true.  If only one is null, this returns false.
     *
     * @param table1 First table
     * @param table2 Second table
     * @return True if these tables are equal, false otherwise
     */
    public static boolean tablesEqual(Table table1, Table table2) {
        if (table1 == null) {
            return table2 == null;
        }
        // Equal key counts plus the one-way subset check below mean both tables hold the same
        // keys.
        if (table2 == null || table1.getKeys().length != table2.getKeys().length) {
            return false;
        }
        return tableSubset(table1, table2);
    }

    /**
     * Tests whether the elements in table1 are equal to the elements in table2.
     *
     * if table1 is a subset of table2, return true, otherwise return false.
     *
     * If both are null, this returns true.
     * if table1 has elements and table2 has nothing, returns false.
     *
     * @param table1 First table
     * @param table2 Second table
     * @return true if table1 elements are equal to the elements in table2.
     */
    public static boolean tableSubset(Table table1, Table table2) {
        if (table1 == null) {
            return table2 == null;
        }
        else if (table2 == null) {
            return false;
        }

        for (String t1_key : table1.getKeys()) {
            if (!table2.containsKey(t1_key)) {
                return false;
            } else {
                Object tab1value = table1.getKey(t1_key);
                Object tab2value = table2.getKey(t1_key);
                // Only a pair of Data values is compared with Data.equals. Any other pair compares
                // by toString text, so values of different types with the same text count as
                // equal.
                if (tab1value instanceof Data && tab2value instanceof Data) {
                    if (!((Data)tab1value).equals((Data)tab2value, 512, 0.006)) {
                        return false;
                    }
                } else if (!table2.getKey(t1_key).toString().equals(table1.getKey(t1_key).toString())) {
                    return false;
                }
            }
        }
        return true;
    }



    /**
     * Generate the list of permutations for the specified input.  For example an input of "a|b"
     * will result in:
     * <ul>
     * <li>a::b</li>
     * <li>b::a</li>
     * </ul>
     *
     * While most of the time the "|" is used between two options, this can handle three or more
     * options as well.
     *
     * @param list options separated by '|'
     * @return comma-separated list of permutations
     */
    public static String getPermutations(String list) {
        // remove leading and trailing permutation characters
        list = (list.charAt(0) == '|') ? list.substring(1) : list;
        // The input must not be empty, or charAt(0) throws. Only one leading and one trailing '|'
        // are removed.
        list = (list.endsWith("|")) ? list.substring(0, list.length()-1) : list;
        // An option containing a comma is split into separate options, because '|' is turned into
        // ',' before splitting.
        list = list.replace('|', ',');

        // split into individual items
        String[] split = list.split(",");

        // compute permutations
        ArrayList<String> allPerms = new ArrayList<String>();
        // This builds every sequence of n options with repetition and keeps only those without
        // repeats. For 3 options, 27 sequences yield 6 permutations.
        strPermutations(split.length, split, "", allPerms);

        // ArrayList.toString gives "[a::b, b::a]". Stripping the brackets leaves items separated
        // by ", ".
        String perms = allPerms.toString();
        perms = perms.substring(1, perms.length()-1);

        return perms;
    }

    private static void strPermutations(final int num, final String[] options, final String currentPermutation, ArrayList<String> result) {
        if (num == 0) {
            // Repeats are found by splitting on "::". Input "a|a" therefore yields no
            // permutations, and an option containing "::" distorts the count.
            String[] components = currentPermutation.split("::");
            Set<String> unique = new HashSet<String>(Arrays.asList(components));
            if (components.length == unique.size()) {
                // there were no duplicates
                result.add(currentPermutation);
            }
        } else {
            for (int i = 0; i < options.length; i++) {
                // This keeps "::" from appearing before the first component.
                String beginning = (currentPermutation.isEmpty()) ? "" : currentPermutation + "::";
                strPermutations(num - 1, options, beginning + options[i], result);
            }
        }
    }
}
