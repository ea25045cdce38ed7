package nxm.sys.intr;

import java.util.Vector;

import nxm.sys.inc.LegacyMethod;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.FileUtil;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Parser;
import nxm.sys.lib.StringUtil;

/**
 * SEDIT applies a string-editing command line to ISTR and either stores the result in the OSTR
 * result or prints it. The static methods below only forward to library code and are kept so older
 * callers still compile.
 */
public class Sedit extends Intrinsic 
{
    private String istr;
    private String ostr;
    private Object obj = null;

    /**
     * Maximum number of warnings when bad commands are used
     */
    private static int numSeditWarns = 3;

    @Override
    public int process()
    {
        // The warning limit is static, so a /NUMWARNS value given to one run stays in force for
        // every later SEDIT in the same JVM until another run sets it again.
        numSeditWarns = MA.getL("/NUMWARNS", numSeditWarns);

        // ISTR is read case-sensitive, so the text to edit keeps its case, while OSTR is read
        // upper-cased because it names a result.
        istr = MA.getCS("ISTR");
        ostr = MA.getU("OSTR");
        boolean dbg = MA.getState("/DEBUG");
        // 16 is the table flag passed on /FORCE
        int tblflags = MA.getState("/FORCE") ? 16 : 0;
        
        // The editing commands start at argument 3, right after ISTR and OSTR, so the library
        // reads every argument from there on as an edit command.
        obj = Convert.processSeditCommandLine(istr, M, MA, 3, dbg);
        
        // An empty OSTR means no result is wanted, so the edited value is echoed to the console.
        if (ostr.length() > 0)
            MR.put(ostr, obj, tblflags);
        else
            M.println("Output string ='" + obj + "'");
            
        // Every intrinsic here returns 9 from its processing step.
        return 9;
    }

 //**********************   BEGIN LEGACY METHODS   ***********************;
    /**
     * prefer use of method in library
     * Class: {@link Convert#processSeditCommandLine(String, Midas, Args, int, boolean)}
     */
    @LegacyMethod("use method in library "
            + "Class: nxm.sys.lib.Convert.processSeditCommandLine(String, Midas, Args, int, boolean)")
    public static Object processCommandLine(String inputString, 
                                          Midas M, Args MA, 
                                          int nextArgIndex, 
                                          boolean dbg) {
        // Forwards unchanged, with the same argument order, so behaviour matches the library
        // version.
        return Convert.processSeditCommandLine(inputString, M, MA, nextArgIndex,  dbg);
    }

    
    /**
     * prefer use of method in library
     * Class: {@link StringUtil#convertNullsToEmpty(Object)}
     */
    @LegacyMethod("use method in library Class: nxm.sys.lib.StringUtil.convertNullsToEmpty(Object)")
    public static Object convertNullsToEmpty(Object obj) {
        return StringUtil.convertNullsToEmpty(obj);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#getKeyValue(String, String, String)}
     */
    @LegacyMethod("use method in library Class: nxm.sys.lib.StringUtil.StringUtil#getKeyValue(String, String, String)")
    public static String getKeyValue(String inString, String tag, String delim) {
        return StringUtil.getKeyValue(inString, tag, delim);
    }
    
    /**
     * prefer use of method in library
     * Class: {@link StringUtil#parse(String, int, String, boolean)}
     */
    @LegacyMethod("use method in library Class: "
            + "xm.sys.lib.StringUtil.parse(String, int, String, boolean)")
    public static String parse(String string, int element, boolean clean) {
        // A null delimiter is passed, so this form uses whatever default delimiter the library
        // applies.
        return StringUtil.parse(string, element, null, clean);
    }
 
    /**
     * prefer use of method in library
     * Class: {@link StringUtil#parse(String, int, String, boolean)}
     */
    @LegacyMethod("use method in library Class: " +
            "nxm.sys.lib.StringUtil.parse(String, int, String, boolean)")
    public static String parse(String string, int element, String delim, boolean clean) {
        return StringUtil.parse(string, element, delim, clean);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#parseAll(String, int, String, boolean)}
     */
    @LegacyMethod("use method in library "
            + "Class:o nxm.sys.lib.StringUtil.parseAll(String, int, String, boolean)")
    public static String[] parseAll(String string, int elements, boolean clean) {
        // Unlike the four-argument form, this one calls parseString and not parseAll.
        return StringUtil.parseString(string, elements, clean);
    }
    
    /**
     * prefer use of method in library
     * Class: {@link StringUtil#parseAll(String, int, String, boolean)}
     */
    @LegacyMethod("use method in library "
            + "Class: nxm.sys.lib.StringUtil.parseAll(String, int, String, boolean)")
    public static String[] parseAll(String string, int elements, String delim, boolean clean) {
        return StringUtil.parseAll(string, elements, delim, clean);
    }

    /**
     * prefer use of method in library
     * Class: {@link Args#parseCommand(Midas, String)}
     */
    @LegacyMethod("use method in library Class: "
            + "nxm.sys.lib.Args.parseCommand(Midas, String)")
    public static Args parseArgs(String string, Midas M) {
        // The library method takes its arguments in the reverse order, Midas first and then the
        // string.
        return Args.parseCommand(M, string);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#getParsedElementIndex(String, String, boolean)}
     */
    @LegacyMethod("use method in library Class: "
            + "nxm.sys.lib.StringUtil.getParsedElementIndex(String, String, boolean)")
    public static int parsedIndex(String string, String item, boolean clean) {
        return StringUtil.getParsedElementIndex(string, item, clean);
    }

    /**
     * prefer use of method in library
     * Class: {@link Parser#mask(String, String, int)}
     */
    @LegacyMethod("use method in library Class: "
            + "nxm.sys.lib.Parser.mask(String, String, int)")
    public static int mask(String string, String items) {
        // The trailing 0 is passed as the third mask argument, so this form always uses that
        // setting.
        return Parser.mask(string, items, 0);
    }

    /**
     * prefer use of method in library
     * Class: {@link Args#evaluateCarets}
     */
    @LegacyMethod("use method in library Class: "
            + "nxm.sys.lib.Args.evaluateCarets(String)")
    public static String carets(String string, Args args) {
        // Carets are evaluated against the given Args and not against any static state, so the
        // caller's argument table decides the substitutions.
        return args.evaluateCarets(string);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#cleanString(String)}
     */
    @LegacyMethod("use method in library Class: "
            + "nxm.sys.lib.StringUtil.cleanString(String)")
    public static String clean(String string) {
        return StringUtil.cleanString(string);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#subs(String, String, String, boolean)}
     */
    @LegacyMethod("use method in library Class: "
            + "nxm.sys.lib.StringUtil.subs(String, String, String, boolean)")
    public static String subs(String string, String find, String replace, boolean all) {
        return StringUtil.subs(string, find, replace, all);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#length(String, int)} 
     */
    @LegacyMethod("use method in library Class: "
            + "nxm.sys.lib.StringUtil.length(String, int)")
    public static int length(String string, int index) {
        return StringUtil.length(string, index);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#lengthElement(String, int)}
     */
    @LegacyMethod("use method in library "
            + "Class: nxm.sys.lib.StringUtil.length(String, int)"
            + " in 3.9.2")
    public static int lengthElement(String string, int index) {
        return StringUtil.lengthElement(string, index);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#getStringInRange(String, int, int)}
     */
    @LegacyMethod("use method in library "
            + "Class: nxm.sys.lib.StringUtil.getStringInRange(String, int, int)")
    public static String getStringInRange(String inString, int imin, int imax) {
        return StringUtil.getStringInRange(inString, imin, imax);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#getStringInRange(String, int, int)}
     */
    @LegacyMethod("use method in library "
            + "Class: nxm.sys.lib.StringUtil.getStringInRange(String, int, int)")
    public static String range(String string, int imin, int imax) {
        return StringUtil.range(string, imin, imax);
    }
    
    /**
     * prefer use of method in library
     * Class: {@link StringUtil#split(String,String)}
     */
    @LegacyMethod("use method in library "
            + "Class: nxm.sys.lib.StringUtil.split(String,String)")
    public static String[] split(String val, String delim) {
        return StringUtil.split(val, delim);
    }
    
    /**
     * prefer use of method in library
     * Class: {@link StringUtil#join(Object[],String)}
     */
    @LegacyMethod("use method in library "
            + "Class: nxm.sys.lib.StringUtil.join(Object[],String)")
    public static String join(Object[] vals, String delim) {
        return StringUtil.join(vals, delim);
    }
    
    /**
     * prefer use of method in library
     * Class: {@link StringUtil#join(Object[],String)}
     */
    @LegacyMethod("use method in library "
            + "Class: nxm.sys.lib.StringUtil.join(Object[],String)")
    public static String join(Vector<?> vals, String delim) {
        // The Vector is copied to an array first so the array form of join can be used, and a null
        // Vector throws here.
        return StringUtil.join(vals.toArray(), delim);
    }
    
    /**
     * prefer use of Java method
     * Class: {@link String#trim()}
     */
    @LegacyMethod("use Java method: nxm.sys.lib.StringUtil.trim()")
    public static String strim(String string) {
        // A null string throws NullPointerException here, because String.trim is called directly.
        return string.trim();
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#trim(String,String,String)}
     */
    
    @LegacyMethod("use method in library "
            + "Class: nxm.sys.lib.StringUtil.trim(String,String,String)")
    public static String trim(String string, String before, String after) {
        return StringUtil.trim(string, before, after);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#nform(double, String)}
     */
    @LegacyMethod("use method in library "
            + "Class: nxm.sys.lib.StringUtil.nform(double, String)")
    public static String nform(double dval, String pattern) {
        return StringUtil.nform(dval, pattern);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#pad(String, int, String, String)}
     */
    @LegacyMethod("use method in library Class: "
            + "nxm.sys.lib.StringUtil.pad(String, int, String, String)")
    public static String pad(String string, int newLen, String dir, String padStr) {
        return StringUtil.pad(string, newLen, dir, padStr);
    }

    /**
     * prefer use of method in library
     * Class: {@link FileUtil#head(String)}
     */
    @LegacyMethod("use method in library Class: "
            + "nxm.sys.lib.FileUtil.head(String)")
    public static String head(String string) {
        return FileUtil.head(string);
    }

    /**
     * prefer use of method in library
     * Class: {@link FileUtil#tail(String)}
     */
    @LegacyMethod("use method in library Class: "
            + "nxm.sys.lib.FileUtil.tail(String)")
    public static String tail(String string) {
        return FileUtil.tail(string);
    }

    /**
     * prefer use of method in library
     * Class: {@link FileUtil#root(String)}
     */
    @LegacyMethod("use method in library Class: nxm.sys.lib.FileUtil.root(String)")
    public static String root(String string) {
        return FileUtil.root(string);
    }

    /**
     * prefer use of method in library
     * Class: {@link FileUtil#ext(String)}
     */
    @LegacyMethod("use method in library Class: "
            + "nxm.sys.lib.FileUtil.ext(String)")
    public static String ext(String string) {
        return FileUtil.ext(string);
    }

    /**
     * prefer use of Java method
     * Class: {@link String#toUpperCase()} 
     */
    @LegacyMethod("use Java method: java.lang.String.toUpperCase()")

    public static String upcase(String string) {
        // Uses the JVM default locale, so upper-casing some letters can depend on the platform.
        return string.toUpperCase();
    }

    /**
     * prefer use of Java method
     * Class: {@link String#toLowerCase()} 
     */
    @LegacyMethod("use Java method: java.lang.String.toLowerCase()")
    public static String locase(String string) {
        // Uses the JVM default locale, like upcase.
        return string.toLowerCase();
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#nelements(String)}
     */
    @LegacyMethod("use method in library Class: "
            + "nxm.sys.lib.StringUtil.nelements(String)")
    public static int nelements(String string) {
        return StringUtil.nelements(string);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#nelements(String, char)}
     */
    @LegacyMethod("use method in library Class: "
            + "nxm.sys.lib.StringUtil.nelements(String, char)")
     public static int nelements(String string, char delim) {
        return StringUtil.nelements(string, delim);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#nelements(String, String)}
     */
    @LegacyMethod("use method in library Class: "
            + "nxm.sys.lib.StringUtil.nelements(String, String)")
    public static int nelements(String string, String delim) {
        return StringUtil.nelements(string, delim);
    }

    /**
     * prefer use of Java method
     * Class: {@link String#indexOf(String)}
     */

    @LegacyMethod("use Java method: java.lang.String.indexOf(String)")
    public static int search(String string, String item) {
        // Returns -1 when the item is not found, and 0 when the item is empty.
        return string.indexOf(item);
    }

    /**
     * prefer use of Java method
     * Class: {@link String#lastIndexOf(String)}
     */

    @LegacyMethod("use Java method: java.lang.String.lastIndexOf(String)")
    public static int bsearch(String string, String item) {
        // Returns -1 when the item is not found, and the string length when the item is empty.
        return string.lastIndexOf(item);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#getOccurrenceOf(String, String, int)}
     */
    @LegacyMethod("use method in library "
            + "Class: nxm.sys.lib.StringUtil.getOccurrenceOf(String, String, int)")
    public static int getOccurrenceOf(String inString, String subString, int n) {
        return StringUtil.getOccurrenceOf(inString, subString, n);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#selectElement(String, String)}
     */
    @LegacyMethod("use method in library "
            + "Class: nxm.sys.lib.StringUtil.selectElement(String, String)")
    public static int selectElement(String inString, String subString) {
        return StringUtil.selectElement(inString, subString);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#select(String, String)}
     */
    
    @LegacyMethod("use method in library "
            + "Class: nxm.sys.lib.StringUtil.select(String, String)")
    public static int select(String inString, String subString) {
        return StringUtil.select(inString, subString);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#getWordByElement}
     */

    @LegacyMethod("use method in library "
            + "Class: nxm.sys.lib.StringUtil.getWordByElement(String, int, String)2")
    public static String getWordByElement(String inString, int elemNum, String delimString) {
        return StringUtil.getWordByElement(inString, elemNum, delimString);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#between(String, int, int)} 
     */
    @LegacyMethod("use method in library "
            + "Class: nxm.sys.lib.StringUtil.between(String, int, int)")
    public static String getSubStringBetween(String inString, int imin, int imax) {
        return StringUtil.between(inString, imin, imax);
    }
    
    /**
     * prefer use of method in library
     * Class: {@link StringUtil#substring(String, int, int)} 
     */
    @LegacyMethod("use method in library "
            + "Class: nxm.sys.lib.StringUtil.substring(String, int, int)")
    public static String getStringBetween(String inString, int imin, int imax) {
        return StringUtil.substring(inString, imin, imax);
    }

    /**
     * prefer use of method in library
     * Class: {@link StringUtil#getWordByString(String, String)} 
     */
    @LegacyMethod("use method in library "
            + "Class: nxm.sys.lib.StringUtil.getWordByString(String, String)")
    public static String getWordByString(String inString, String subString) {
        return StringUtil.getWordByString(inString, subString);
    }
    
    /**
     * prefer use of method in library
     * Class: {@link StringUtil#stripQuotes(String)} 
     */
    @LegacyMethod("use method in library "
            + "Class: nxm.sys.lib.StringUtil.stripQuotes(String)")
    public static String strip(String string) {
        return StringUtil.stripQuotes(string);
    }
//************************   END LEGACY METHODS   ***********************;
}
