package nxm.sys.lib;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.inc.SpecialLoggingRequired;

@SpecialLoggingRequired
public class Util {
    private Util() {}

    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(Util.class.getName());

    /**
     * Nanoseconds per millisecond.
     */
    public static final int NS_FACTOR = 1_000_000;

    /**
     * Offset added to System.nanoTime() to get UTC time in nanoseconds.
     */
    private static final AtomicLong nsOffset;

    /**
     * Calculate offset of ms and ns time. This doesn't always return accurate
     * results on all platforms but it's good enough to synchronize time
     * quantity.
     *
     * @return the difference between (ms * 1_000_000) and nanoTime
     */
    private static long getNsOffset() {
        // Sync to the next ms.
        long lastMS = System.currentTimeMillis();
        // Busy-waits for the millisecond clock to tick over by exactly one, after at least 100,000
        // spins, so nanoTime is sampled right at a tick edge. For example, ms=2000 and
        // ns=700_000_000 give an offset of 1_300_000_000.
        for (int i = 0;; i++) {
            long ms = System.currentTimeMillis();
            long ns = System.nanoTime();

            if (ms == lastMS + 1 && i >= 100_000)
                return ms * NS_FACTOR - ns;

            lastMS = ms;
        }
    }

    static {
        // avg 20 with the first 5 samples skipped.
        int skip = 5, loops = 20;
        // The first 5 samples are discarded as warm-up and the remaining 20 are averaged.
        long[] offsets = new long[skip + loops];

        for (int i = 0; i < offsets.length; i++)
            offsets[i] = getNsOffset();

        // Summed as BigInteger because 20 offsets of about 1.7e18 each add up past Long.MAX_VALUE
        // (about 9.2e18). Their average always fits back into a long.
        BigInteger sum = BigInteger.ZERO;
        for (int i = skip; i < offsets.length; i++)
            sum = sum.add(BigInteger.valueOf(offsets[i]));

        nsOffset = new AtomicLong(sum.divide(BigInteger.valueOf(loops)).longValueExact());
    }

    /**
     * Returns the UTC time in milliseconds/nanoseconds. For systems that cannot
     * support nanoseconds accuracy, nanoseconds are fabricated to provide
     * increasing time.
     *
     * @return the UTC time in nanoseconds
     */
    public static long currentTimeNano() {
        // Covers calls made during class initialization, before the offset is set; these get
        // millisecond resolution only.
        if (nsOffset == null)
            return System.currentTimeMillis() * NS_FACTOR;
        
        // Retries until the nanosecond estimate falls within the current millisecond, or a shared
        // offset update succeeds.
        while (true) {
            // System.nanoTime + nsOffset would produce nanosecond resolution
            // timestamp.
            // We only reliably need millsisecond resolution.
            long nsOff = nsOffset.get();
            long ns = System.nanoTime() + nsOff;
            long ms = System.currentTimeMillis();
            long ns2ms = ns / NS_FACTOR;

            // Returned only if no other thread changed the offset between the read and this check.
            if (ns2ms == ms) {
                if (nsOffset.get() == nsOff)
                    return ns;
            } else if (ns2ms > ms) {
                // Use nsOff to calculate the accurate time of ms.
                long error = ns - ms * NS_FACTOR;
                // The estimate is ahead of the clock, so the result is clamped to the last
                // nanosecond of the current ms. For example, ms=1000 and ns=1_001_200_000 return
                // 1_000_999_999 and reduce the offset by 600_000.
                long nano = ms * NS_FACTOR + NS_FACTOR - 1;

                // Set to nsOff adjusted by half the error offset; convergent.
                if (nsOffset.compareAndSet(nsOff, nsOff - error / 2))
                    return nano;
            } else {
                // Use nsOff to calculate the accurate time of ms.
                long error = ms * NS_FACTOR - ns;
                // The estimate is behind the clock, so the result is clamped to the first
                // nanosecond of the current ms.
                long nano = ms * NS_FACTOR;

                // Set to nsOff adjusted by half the error offset; convergent.
                if (nsOffset.compareAndSet(nsOff, nsOff + error / 2))
                    return nano;
            }
        }
    }    

    private static Object doCombineArrays(Class<?> clazz, Object dest, Object first, Object second) {
        int firstLength = Array.getLength(first);
        int secondLength = Array.getLength(second);
        // clazz is used only when allocating; a supplied dest must hold both arrays.
        if (dest == null)
            dest = Array.newInstance(clazz, firstLength + secondLength);
        System.arraycopy(first, 0, dest, 0, firstLength);
        System.arraycopy(second, 0, dest, firstLength, secondLength);
        return dest;
    }
    /**
     * Combine two arrays into one using the first array type or object array type
     * if the two arrays are not of the same type and the first array is not a simple
     * primitive type.
     * @param dest may be null, then one will be allocated based on the information
     *        provided in first and second, otherwise it must be at least the
     *        size of both combined
     * @param first array
     * @param second array
     * @return destination array
     */
    public static Object combineArrays(Object dest, Object first, Object second) {
        Class<?> clazz = null;
        if (dest == null) {
            // Same component types, or a primitive first type, keep that type. Otherwise Object[]
            // is used, e.g. String[] plus Integer[] gives Object[].
            Class<?> firstClass = first.getClass().getComponentType();
            Class<?> secondClass = second.getClass().getComponentType();
            // If both are the same class, or the first class is a primitive,  
            //   then use that class, otherwise use Object
            if (  firstClass.equals(secondClass)
               || firstClass.isPrimitive()
               )
                clazz = firstClass;
            else
                clazz = Object.class;
        }
        return doCombineArrays(clazz, dest, first, second);
    }
    /**
     * @see #combineArrays(Object,Object,Object)
     */
    public static Object combineArrays(Object first, Object second) {
        return combineArrays(null,first,second);
    }
    /**
     * Combine two arrays into one using the supplied component type
     * @param clazz forced component type
     * @see #combineArrays(Object,Object,Object)
     */
    public static Object combineArraysAs(Class<?> clazz, Object first, Object second) {
        return doCombineArrays(clazz, null, first, second);
    }

  /**
   * Reverse an Object array.
   *
   * @param array to be reversed
   * @param startIndex at which to start reversing
   * @return the reversed array, or null if array is null
   */
    public static <T> T[] reverseArray (T[] array, int startIndex) {

        if (array == null) return array;

        // Only elements from startIndex to the end are reversed, e.g. [a,b,c,d] with startIndex 1
        // gives [a,d,c,b].
        int left  = startIndex;          // inclusive
        int right = array.length - 1;    // inclusive

        while (left < right) {
           // swap the values at the left and right indices
           T tmp = array[left];
           array[left]  = array[right];
           array[right] = tmp;

           left++;
           right--;
        }
        return array;
    }

   /**
    * Remove elements from a list.
    *
    * @param list a List (or sub-class) from which elements should be removed
    * @param start index at which removal starts (must be a valid index)
    * @param count number of elements to remove, or negative to remove all
    *     remaining elements
    * @return true if any elements were removed, false otherwise
    *    (e.g. although the operation was correct, it had no effect)
    */
    public static boolean removeListElements(List<?> list, int start, int count) {
         boolean anyRemoved = false;
         // An out-of-range start returns false instead of throwing; this also covers an empty
         // list.
         if (start < 0 || start >= list.size()) return anyRemoved;
         if (count == 0) return anyRemoved;
         if (list.isEmpty()) return anyRemoved;
         if (count < 0) {
             // With start 0, removing everything is done in a single clear().
             if (start == 0)
                 list.clear();
             else
                 while(start < list.size())
                      list.remove(start);
         }
         else 
             for (int i=0; i<count; i++) {
                // A count past the end stops removing silently, and the result is still true.
                if (start < list.size())
                   list.remove(start);
             }
         anyRemoved = true;
         return anyRemoved;
    }

    /**
     * convert the name to an Enum type.
     * First, look for exact match. Then, look for case-insensitive match.
     * Does not match the name against the ordinal().
     * @throws IllegalArgumentException  if no match was found
     * @throws java.util.NullPointerException if name is null
     */
    public static <E extends Enum<E>>  E valueOf(Class<E> enumType, String name) {
        if (enumType == null) throw new NullPointerException("Expected an enumerated type, given null");
        if (name == null) throw new NullPointerException("Cannot convert NULL to instance of "+enumType);
        // getEnumConstants gives null when the class is not an enum.
        E[] enums = enumType.getEnumConstants();
        if (enums == null) throw new IllegalArgumentException("Expected an enumerated type, given "+enumType);
        // Matching uses toString(), not name(), so an enum that overrides toString matches on that
        // text. An exact match wins over a case-insensitive one.
        for (E e : enums)
            if (e.toString().equals(name))
                return e;
        for (E e : enums)
            if (e.toString().equalsIgnoreCase(name))
                return e;
        throw new IllegalArgumentException("Selection '" + name + "' not found in " + StringUtil.join(enums));
    }

    /**
     * Test whether two values are logically equal (make sure that no null value is ever met).
     *
     * @param val1 value 1 (expected, but can be null)
     * @param val2 value 2 (actual, but can be null)
     * @return  true if values are equal (or both are null), false otherwise
     */
    public static boolean equals( Object val1, Object val2 ) {
        boolean equal = true;
        if ( val1 != val2 ) {
            if ( val1 == null || val2 == null )
                equal = false;
            else {
                // obviously they aren't the same object; just try to see if they happen to be the same type of number
                Number num1 = Convert.o2n(val1);
                Number num2 = Convert.o2n(val2);
                // Numbers compare by double value with ==, so two distinct NaN objects are
                // unequal.
                if ( num1 != null && num2 != null ) {
                    equal = num1.doubleValue() == num2.doubleValue();
                }
                else {
                    // Non-numbers compare by string form, so different types with equal toString()
                    // are equal.
                    String s1 = val1.toString();
                    String s2 = val2.toString();
                    equal = s1.equals(s2);
                }
            }
        }
        return equal;
    }

    /**
     * Compares two values for natural ordering. Numbers are compared by their
     * double values, anything else by its string form. Returns a negative
     * value, 0 or a positive value if less than, equal or greater than.
     *
     * @param val1 object for comparison
     * @param val2 object for comparison
     * @return negative, 0 or positive if less than, equal or greater than respectively.
     */
    public static int compare( Object val1, Object val2 ) {
        int comp;
        // Identity covers both being null.
        if ( val1 == val2 ) // includes nulls
            comp = 0;
        else {
            // obviously they aren't the same object; just try to see if they happen to be the same type of number
            Number num1 = Convert.o2n(val1);
            Number num2 = Convert.o2n(val2);
            if ( num1 != null && num2 != null ) {
                // Double.compare puts NaN above all values and -0.0 below 0.0, unlike the == used
                // by equals().
                comp = Double.compare(num1.doubleValue(),num2.doubleValue());
            }
            else {
                String s1 = val1.toString();
                String s2 = val2.toString();
                comp = s1.compareTo(s2);
            }
        }
        return comp;
    }

    /**
     * Retrieves a simple form of a class name from an object. If a class name
     * was obtained from an anonymous class reference, the non-numeric suffix is
     * fetched if present. top$1.inner becomes inner; top$1 remains top$1.
     *
     * @param obj object
     * @return simple class name (null if obj is null)
     */
    public static String getClassName( Object obj ) {
        return obj == null ? null : getClassName(obj.getClass());
    }

    /**
     * Retrieves a simple form of a class name from an object. If a class name
     * was obtained from an anonymous class reference, the non-numeric suffix is
     * fetched if present. top$1.inner becomes inner; top$1 remains top$1.
     *
     * @param clazz class or interface
     * @return simple Java class name
     */
    public static String getClassName( Class<?> clazz ) {
        String name = clazz.getName();
        // Proxy class names are returned whole, package included.
        if ( Proxy.isProxyClass(clazz) ) return name;
        int i;
        if ( (i = name.lastIndexOf('.')) > 0 )
            name = name.substring(i + 1);
        // Only the first '$' after position 0 splits the name, e.g. Top$Inner$Deep becomes
        // Inner$Deep.
        if ( (i = name.indexOf('$')) > 0 ) {
            String tmp = name.substring(i + 1);
            if ( !StringUtil.isInteger(tmp) ) name = tmp;
        }
        return name;
    }

    public static Constructor<?> getConstructor( String signature, boolean except ) {
        Constructor<?> constructor;
        try {
            // Expects Class(type,...); missing parentheses throw inside the try and follow the
            // except rule.
            int open = signature.indexOf('(');
            int close = signature.indexOf(')');
            String className = signature.substring(0,open).trim();
            String typeNames = signature.substring(open+1,close).trim();
            Class<?> clazz = Class.forName(className);
            Class<?>[] types = getTypes(typeNames);
            constructor = clazz.getConstructor(types);
        }
        catch( Exception e ) {
            if (except)
                throw new MidasException("Unable to load method "+signature, e);
            constructor = null;
        }
        return constructor;
    }

    /**
     * Loads/verifies the method named by a signature of the form
     * package.Class.method(type,...). Returns null if not found, with an
     * exception if such was requested.
     *
     * @param signature method signature
     * @param except if true throw exception instead of simply returning null
     * @return Method (maybe null)
     */
    public static Method getMethod( String signature, boolean except ) {
        Method method;
        try {
            int open = signature.indexOf('(');
            int close = signature.indexOf(')');
            // find last dot in the class name; there should be one before the open paren
            // but since maybe the class has no package, find the last dot before openparen
            int dot = signature.lastIndexOf('.',open);
            // For a.B.m(int[]) the class is a.B, the method m and the types int[].
            String className = signature.substring(0,dot).trim();
            String methodName = signature.substring(dot+1, open).trim();
            String typeNames = signature.substring(open+1,close).trim();
            Class<?> clazz = Class.forName(className);
            Class<?>[] types = getTypes(typeNames);
            method = clazz.getMethod(methodName, types);
        }
        catch( Exception e ) {
            if (except)
                throw new MidasException("Unable to load method "+signature, e);
            method = null;
        }
        return method;
    }

    /**
     * Loads/verifies the public field named by a signature of the form
     * package.Class.field. Returns null if not found, with an exception if
     * such was requested.
     *
     * @param signature field signature
     * @param except if true throw exception instead of simply returning null
     * @return Field (maybe null)
     */
    public static Field getField( String signature, boolean except ) {
        Field field;
        try {
            // the field name follows the last dot
            int dot = signature.lastIndexOf('.');
            // Without a dot, lastIndexOf gives -1 and substring throws; this is handled like any
            // other failure.
            String className = signature.substring(0,dot).trim();
            String fieldName = signature.substring(dot+1).trim();
            Class<?> clazz = Class.forName(className);
            field = clazz.getField(fieldName);
        }
        catch( Exception e ) {
            if (except)
                throw new MidasException("Unable to load field "+signature, e);
            field = null;
        }
        return field;
    }

    private static Class<?>[] getTypes( String typeNames ) throws ClassNotFoundException {
        // An empty list means no parameters; spaces around the commas are allowed.
        String[] args = typeNames.length() == 0 ? new String[0] : typeNames.split("\\s*[,]\\s*");
        Class<?>[] types = new Class<?>[args.length];
        for( int i=0; i < types.length; i++ )
            types[i] = getClass(args[i]);
        return types;
    }

    public static Class<?> getClass( String name ) throws ClassNotFoundException {
        int arrayCount = 0;
        char symbol = 'L';
        Class<?> clazz = null;
        // Counts trailing [] pairs, e.g. int[][] gives 2.
        while( name.endsWith("[]") ) {
            arrayCount++;
            name = name.substring(0,name.length()-2).trim();
        }
        if ( name.equals("byte") ) {
            clazz = byte.class;
            symbol = 'B';
        }
        if ( name.equals("short") ) {
            clazz = short.class;
            symbol = 'S';
        }
        if ( name.equals("int") ) {
            clazz = int.class;
            symbol = 'I';
        }
        if ( name.equals("long") ) {
            clazz = long.class;
            symbol = 'J';
        }
        if ( name.equals("float") ) {
            clazz = float.class;
            symbol = 'F';
        }
        if ( name.equals("double") ) {
            clazz = double.class;
            symbol = 'D';
        }
        if ( name.equals("boolean") ) {
            clazz = boolean.class;
            symbol = 'Z';
        }
        if ( name.equals("char") ) {
            clazz = char.class;
            symbol = 'C';
        }
        // if array of primitive, then must use primitive class spec
        if ( arrayCount > 0 ) {
            String arraySpec = StringUtil.padRight("", arrayCount, '[');
            if ( symbol == 'L' )
                clazz = Class.forName(arraySpec+"L"+name+";");
            else
                clazz = Class.forName(arraySpec+symbol);
        }
        // Primitive names are resolved above because Class.forName cannot load them.
        return clazz != null ? clazz : Class.forName(name);
    }

    private static void addOsArchEntries(Map<String,List<String>> map, String... entries) {
        List<String> list = Arrays.asList(entries);
        for (String e : list) {
            // Every alias maps to the same list, whose first element is the canonical name.
            map.put(e,list); // Exact.
            map.put(e.toLowerCase(),list); // Lower.
            map.put(e.toUpperCase(),list); // Upper.

            if (e.contains(" ")) {
                // Underscore variants are added because getOSName turns spaces into underscores,
                // and that output must look up again.
                e = e.replace(' ','_'); // To alternate separator.

                map.put(e,list); // Exact.
                map.put(e.toLowerCase(),list); // Lower.
                map.put(e.toUpperCase(),list); // Upper.
            }
        }
    }

    private static final Map<String,List<String>> OS_LIST;
    private static final Map<String,List<String>> ARCH_LIST;

    static {
        Map<String,List<String>> os = new LinkedHashMap<>();
        Map<String,List<String>> arch = new LinkedHashMap<>();

        // The first item is our name.  The others are "os.name"/"os.arch"
        // values (lower case, upper case and alternate separators are
        // automatically included).

        addOsArchEntries(os,"FreeBSD","freebsd");                                   // "os.name": FreeBSD
        addOsArchEntries(os,"Linux","linux");                                       // "os.name": Linux
        addOsArchEntries(os,"Mac OS X","mac os x","Mac_OS_X","mac_os_x");           // "os.name": Mac OS X
        addOsArchEntries(os,"SunOS","sunos");                                       // "os.name": SunOS
        addOsArchEntries(os,"Windows","windows");                                   // "os.name": Windows x86 (.*)?

        addOsArchEntries(arch,"ppc");                                               // "os.arch": ppc
        addOsArchEntries(arch,"sparc");                                             // "os.arch": sparc
        addOsArchEntries(arch,"sparcv9");                                           // "os.arch": sparcv9
        addOsArchEntries(arch,"x86","i386","i686");                                 // "os.arch": x86
        addOsArchEntries(arch,"x86_64","amd64");                                    // "os.arch": x86_64

        // For JARs containing multiple architectures.
        arch.put("universal",Arrays.asList("universal","i386","x86","x86_64"));
        // Added directly, so only these two spellings match.
        arch.put("UNIVERSAL",Arrays.asList("universal","i386","x86","x86_64"));

        // Read-only after initialization.
        OS_LIST = Collections.unmodifiableMap(os);
        ARCH_LIST = Collections.unmodifiableMap(arch);
    }

    public static String getOSName(String os) {
        if (os == null || os.isEmpty())
            os = Shell.getProperty("os.name");

        // The canonical entry is lowercased with spaces made underscores, e.g. Mac OS X gives
        // mac_os_x and Windows 10 gives windows.
        return getOSList(os).get(0).toLowerCase().replace(' ','_');
    }

    public static String getArchName(String arch) {
        if (arch == null || arch.isEmpty())
            arch = Shell.getProperty("os.arch");

        // An unknown architecture is returned as given, lowercased.
        return getArchList(arch).get(0).toLowerCase().replace(' ','_');
    }

    /**
     * Returns the OS list, removes trailing information (version # for example)
     * as long as the full name does not match an entry.
     */
    public static List<String> getOSList(String os) {
        os = os.trim();

        return getOSList(os,os);
    }

    private static List<String> getOSList(String os, String def) {
        // Keys hold only exact, lower and upper case, so mixed case like LiNuX does not match.
        List<String> list = OS_LIST.get(os.trim());

        if (list != null)
            return list;

        int i;

        // Drops the last word and retries, e.g. Windows 10 becomes Windows. Underscores are then
        // tried the same way.
        if ( (i = os.lastIndexOf(' ')) > 0)
            return getOSList(os.substring(0,i),def);

        if ( (i = os.lastIndexOf('_')) > 0)
            return getOSList(os.substring(0,i),def);

        // When nothing matches, the whole original name is returned alone.
        return Arrays.asList(def);
    }

    /**
     * Returns the architecture list, or simply the entry string alone (only
     * because we don't predict every possible architecture).
     */
    public static List<String> getArchList(String arch) {
        List<String> list = ARCH_LIST.get(arch.trim());

        return (list != null) ? list : Arrays.asList(arch);
    }

    /**
     * Returns the name of the native JAR for the given option, OS and
     * architecture. A null or empty OS or architecture defaults to the
     * current platform.
     */
    public static String getNativeJarName(String opt, String os, String arch) {
        if (StringUtil.isNull(os) || os.isEmpty())
            os = getOSName(null);

        if (StringUtil.isNull(arch) || arch.isEmpty())
            arch = getArchName(null);

        // For example, opt X on Linux x86_64 gives nxm-x-native-linux-x86_64.jar.
        return "nxm-"+opt.toLowerCase()+"-native-"+os+"-"+arch+".jar";
    }

    /**
     * Returns a simplified class name, one without its package name.
     *
     * @return class name without its package (null if clazz is null)
     */
    public static <T> String getShortClassName(Class<T> clazz) {
        if (clazz == null)
            return null;

        String className = clazz.getCanonicalName();
        Package pkg = clazz.getPackage();
        // Strips the package plus its dot, e.g. a.b.Outer.Inner becomes Outer.Inner.
        return (pkg == null) ? className : className.substring(pkg.getName().length()+1);
    }

    /**
     * Returns the first element of the sorted, ordered, or sequential set.
     * @return first element or null
     */
    @ProvisionalUseOnly("until fully tested")
    @SuppressWarnings("unchecked")
    public static <T>T first(Collection<T> c) {
        if (c == null) return null;
        if (c.isEmpty()) return null;
        if (c instanceof Deque)
            return ((Deque<T>)c).getFirst();
        if (c instanceof List)
            return ((List<T>)c).get(0);
        if (c instanceof SortedSet)
            return ((SortedSet<T>)c).first();
        // Other collections use iteration order, which a HashSet does not define.
        return c.iterator().next();
    }

    /**
     * Returns the last element of the sorted, ordered, or sequential set.
     * @return last element or null
     */
    @ProvisionalUseOnly("until fully tested")
    @SuppressWarnings("unchecked")
    public static <T>T last(Collection<T> c) {
        if (c == null) return null;
        if (c.isEmpty()) return null;
        if (c instanceof Deque)
            return ((Deque<T>)c).getLast();
        if (c instanceof List)
            return ((List<T>)c).get(c.size()-1);
        if (c instanceof SortedSet)
            return ((SortedSet<T>)c).last();
        // Walks the whole collection, so this takes linear time.
        Iterator<T> i = c.iterator();
        T v = i.next();
        while (i.hasNext())
            v = i.next();
        return v;
    }

    // -------------------------------------------------------------------------
    /**
     * returns elements as immutable hash set
     */
    @SafeVarargs
    public static <T> Set<T> asSet(T... vals) {
        // Duplicates collapse, and the returned set cannot be modified.
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(vals)));
    }

    // -------------------------------------------------------------------------
    /**
     * returns elements as immutable tree set
     */
    @SafeVarargs
    public static <T> SortedSet<T> asSortedSet(T... vals) {
        // Elements must be mutually Comparable; a TreeSet rejects null with NullPointerException.
        return Collections.unmodifiableSortedSet(new TreeSet<>(Arrays.asList(vals)));
    }

    /**
     * Create a new thread factory for instantiating threads that belong to a
     * common master thread group, so that they can be interrupted at once.
     * Uncaught exceptions are logged.
     *
     * @param name master thread group name
     * @return a thread factory that instantiates grouped threads
     */
    public static ThreadFactory newThreadFactory(String name) {
        Objects.requireNonNull(name);
        // All threads are children of the same group.
        final ThreadGroup threadGroup = new ThreadGroup(name);
        return (r) -> {
            Thread thread = new Thread(threadGroup,r);
            thread.setUncaughtExceptionHandler((t, e) -> {
                LOG.log(Level.SEVERE, "Uncaught exception in "+t.getName(), e);
            });
            return thread;
        };
    }

    /**
     * Report any rejected execution of runnables by {@link ThreadPoolExecutor} instances.
     * @param name is included in the message
     * @return a handler that logs a message including the name
     */
    @ProvisionalUseOnly("until fully tested")
    public static RejectedExecutionHandler newRejectedExecutionHandler(String name) {
        Objects.requireNonNull(name);
        // The array fills the {0}, {1} and {2} placeholders.
        return (r,ex) -> LOG.log(Level.SEVERE, "{0}: Rejected execution of {1} by {2}", new Object[]{name,r,ex});
    }

    // -------------------------------------------------------------------------
    /**
     * Scales a value; same as round(val, scale).
     *
     * @return Number value rounded to a given scale. It will be a BigDecimal,
     *         Double, Long or Integer, depending on val.
     */
    public static Number scale(Number val, int scale) {
        return round(val, scale);
    }

    /**
     * Rounds a val to a given scale with the HALF_EVEN rounding mode, without
     * keeping the sign and with fast=1. See
     * round(Number,int,RoundingMode,boolean,int).
     *
     * @param val value to be rounded (may be null)
     * @param scale number of places to the right of the decimal point
     * @return Number value rounded to a given scale
     */
    public static Number round(Number val, int scale) {
        return round(val, scale, RoundingMode.HALF_EVEN, false, 1);
    }

    /**
     * Rounds a value to a given scale and rounding mode.
     *
     * @param val value to be rounded (may be null)
     * @param scale number of places to the right of the decimal point
     * @param mode Java 7 rounding mode: RoundingMode
     * @param keepSign signum will be preserved if rounding causes zero
     *        (default is false)
     * @param fast 1 or more returns integer values (for a non-negative scale)
     *        and a double zero unchanged; below 2 a result for a negative
     *        scale is returned with scale 0
     * @return Number value rounded to a given scale. It will be a BigDecimal,
     *         Double, Long or Integer, depending on val.
     */
    public static Number round(Number val, int scale, RoundingMode mode, boolean keepSign, int fast) {

        if ( val == null ) return null;
        BigDecimal num;
        if ( val instanceof Byte || val instanceof Short || val instanceof Integer || val instanceof Long
          || val instanceof AtomicInteger
          || val instanceof AtomicLong
        ) {
            // Integral values come back unchanged, e.g. round(7, 2) returns the Integer 7 and not
            // 7.00.
            if ( fast >= 1 && scale >= 0 ) return val;
            num = BigDecimal.valueOf(val.longValue());
        }
        else if ( val instanceof Double || val instanceof Float ) {
            double v = val.doubleValue();
            // Infinity and NaN have no BigDecimal form, so they are returned as a Double even when
            // val was a Float.
            if (Double.isInfinite(v))
                return v;
            if (Double.isNaN(v))
                return v;
            // A zero is returned as is, so -0.0 keeps its sign.
            if ( v == 0.0 && fast >= 1 ) return v;
            // valueOf goes through Double.toString, so 0.1 stays exactly 0.1 instead of its binary
            // expansion.
            num = BigDecimal.valueOf(v);
        }
        else if ( val instanceof BigDecimal ) {
            num = (BigDecimal)val;
        }
        else if ( val instanceof BigInteger ) {
            num = new BigDecimal(val.toString());
        }
        else {
            try {
               // Other Number types are parsed from toString(). If that fails, Infinity and NaN
               // return as a Double, and anything else rethrows the parse error.
               num = new BigDecimal(val.toString());
            } catch(NumberFormatException e) {
                try {
                    double v = val.doubleValue();
                    if (Double.isInfinite(v))
                        return v;
                    if (Double.isNaN(v))
                        return v;
                } catch (NumberFormatException nfe)
                {}
                throw e;
            }
        }

        // From here the result is always a BigDecimal, e.g. 2.345 at scale 2 with HALF_EVEN gives
        // 2.34.
        BigDecimal dec = num.setScale(scale, mode);
        // keepSign swaps a zero result for the smallest unit carrying the original sign, e.g.
        // -0.004 at scale 2 gives -0.01.
        if (  keepSign
           && dec.signum() != num.signum() // must have been rounded down to zero
           )
            dec = BigDecimal.valueOf(num.signum(),scale);

        // For a negative scale, return with scale 0 unless fast is 2 or more.
        return (fast < 2 && scale < 0) ? dec.setScale(0,mode) : dec;
    }

}
