package nxm.sys.intr;

import java.util.Arrays;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Parser;

/**
 * A class for performing method calls and storing the return values
 * in the MR.
 * <p>INVOKE LABEL FUNC  stores the result of FUNC under LABEL
 * <p>INVOKE LABEL1=FUNC1 LABEL2=FUNC2 ...  stores each result under its label
 * <p>A FUNC has the form "name.method(args)" where name is an object in the
 * MR (or REG.name) or, failing that, a class name.
 */
public class Invoke extends Intrinsic {

protected boolean moreVerbose = false; // Produce more output than verbose.
protected boolean debug = false;

@Override
public int open()   {
    // /VERBOSE adds per-label output only when verbose is already on.
    if (verbose)
        moreVerbose = MA.getState("/VERBOSE");
    debug = MA.getState("/DEBUG");
    return 0;
} // End of open

@Override
public int process() {
    String label = MA.getU("LABEL");
    String func  = MA.getQ("FUNC");
    String firstKey = MA.getKey(1);
    // Old mode applies when both LABEL and FUNC are given, or when there are exactly two arguments
    // whose first key is LABEL or P1. Arguments are then read by position.
    boolean oldSchool = !isEmpty(label) && !isEmpty(func)
			|| MA.getNArgs() == 2 && (firstKey.equals("LABEL") || firstKey.equals("P1"));
    if (oldSchool) {
        // try the old Label-function calling mode
        label = MA.getU(1);
        func  = MA.getQ(2);
        Object value = doInvoke(func, false);
        outputResults(label, value);
    }
    else {
        // Multiple Label=method calls
        // assume all args are passed as VALUEs with labels
        int argCount = 0;
        // In the other mode every argument is KEY=FUNC, and the key becomes the label.
        while (argCount < MA.getNArgs()) {
            String key = MA.getKey(++argCount);
            label = key;
            func  = MA.getQ(key);
            Object value = doInvoke(func, false);
            outputResults(label, value);
        }
    }
    return 9;
} // End of process

private boolean isEmpty(String str) {
    return (str == null || str.length() == 0);
}
private void outputResults(String label, Object value) {
    // An empty label stores nothing. The value is still printed as ANSWER when verbose is on.
    if (!isEmpty(label)) {
    MR.put(label, value);
    }
    if (verbose) {
    	if (isEmpty(label)) {
    		M.println("Invoke: ANSWER = "+value);
    	}
    	else if (moreVerbose) {
    		M.println("Invoke: "+label+" = "+value);
        }
    }
}

/** Invokes a method on an object from the MR, or on a class
 * if no such object is found.
 * @param func name with any parentheses, whose arguments hopefully don't have
 * any additional parentheses.
 * @param assumeClassName set true to avoid lookup in MR and use class instead
 * @return a (typed) Object from the method.
 */
protected Object doInvoke(String func, boolean assumeClassName) {
	Object root = null;
	Object [] args = null;
        int funcLen = func.length();
        int iLparen = func.indexOf('(');
        if (iLparen < 0)
            iLparen = funcLen; // had no parentheses
        else {
            // The last ')' must be the final character. Arguments run from the first '(' up to it.
            int iRparen = func.lastIndexOf(')');
            if (iRparen < funcLen-1)
                M.error("Missing closing right parenthesis ')' or extra character(s) after it.");
        }
	// The dot is searched only before '(', so dots inside arguments are ignored. For example,
	// "Math.max(1.5,2)" gives name "Math" and method "max". A missing or leading dot is an error.
	int i = func.substring(0, iLparen).lastIndexOf('.'); // be careful with args
	if (i <= 0)
            M.error("Malformed function string: '"+func+"'");
	String name = func.substring(0, i);
	// Lookup order is the name upper-cased in the results table, then REG.<NAME>, then a class
	// loaded with the name exactly as given.
	if (!assumeClassName && !name.equals("") && (root = MR.get(name.toUpperCase())) == null) {
		// not found under its name in the MR
                assumeClassName = true;
        	if ((root = MR.get("REG."+name.toUpperCase())) != null) {
		    	assumeClassName = false; // found in MR as REG.<name>
		}
	}
	if (assumeClassName) { // try to load a class
	    // a class is used as the root for static calls
	    ClassLoader loader = this.getClass().getClassLoader();
	    if (debug)
                M.info("Loading "+name+" using ClassLoader="+loader);
            // Load failures are dropped here and reported by the root == null check below.
            try {
                java.lang.Class<?> c = loader.loadClass(name);
                root = c;
            } catch (Exception e) {
            }
	}
	if (root == null)
            M.error("Could not find Object named: "+name);
	if (iLparen < funcLen) {
            // For "x.f(1,2)" the argument text is "1,2" and the method is "f".
            args = parseArgs(func.substring(iLparen + 1, func.length() - 1));
            func = func.substring(i + 1, iLparen);
	}
	else {
            args = null;
            func = func.substring(i + 1);
	}
	if (moreVerbose)
            M.type("doInvoke() calling KeyObject.getKey() root="+root+" func="+func+" args[]="+Arrays.toString(args));
        return KeyObject.getKey(root, func, args, this);
} // end of doInvoke

/** Return arguments as an array of Objects. */
private Object[] parseArgs(String str) {
    Parser parser = new Parser(str);
    parser.clean(false);
    Object[] objs = new Object[parser.elements()];
    for (int i = 0; i < objs.length; i++)
        objs[i] = Convert.s2o(parser.get(i + 1), '_', this);
    return objs;
}

} // End of Class
