/*
 * Implements a NEW command that creates an object or an array from the NAME argument and binds it
 * in the results table under LABEL. Names ending in ']' go to newArray. Any other name is
 * rewritten into a call to its <init> method and run through the inherited doInvoke, after which
 * an optional TABLE sets keys on the new object.
 */
package nxm.sys.intr;

import java.lang.reflect.Array;

import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Util;

public class New extends Invoke {

    @Override
    public int process () {

	String name  = MA.getCS("NAME");
	String label = MA.getU ("LABEL");
	nxm.sys.lib.Table table;
	Object object;

	// For example "int[3]" or "double[]"; for arrays the TABLE argument is read as a string of
	// initial values.
	if (name.endsWith("]")) {
	    object = newArray(name, MA.getS("TABLE"));
	}
	else {
	    table = MA.getTable("TABLE");

	    // construct the argument list by inserting <init> before '('

	    int i = name.indexOf('(');
	    // "Foo(1,2)" becomes "Foo.<init>(1,2)", and a bare "Foo" becomes "Foo.<init>()".
	    if (i > 0) {
		name = name.substring(0, i) + ".<init>" + name.substring(i);
	    }
	    else {
		name += ".<init>()";
	    }

	    object = doInvoke(name, true);

	    if (table != null) {
		KeyObject.setKeys(object, table, args, 0);
	    }
	}

	// try to bind it to label

	MR.put(label, object, args);

	return 9;
    }



    /**
     * Handles two forms: "type[]" with an initial list such as "{1,2,3}", or "type[n][m]..." with
     * sizes and no initial value.
     */
    private Object newArray(String name, String initial) {
	Parser p;
	Class clazz;
	Object val;
	Object array;
	Object obj;


	// try to identify base classname

	try {
	    // The base class is the text before the first '['.
	    clazz = Util.getClass(name.substring(0,name.indexOf('[')));
	} catch (java.lang.ClassNotFoundException e) {
	    throw new MidasException("Could not find base class for '" + name + "'", e);
	}

	// do we have some initial values?

	if (name.endsWith("[]")) {
	    // Without dimensions, the array length comes only from the initial list.
	    if (initial == null) {
		throw new MidasException("No initial value given for array without dimensions");
	    }
	    
	    // check preliminary syntax
	    
	    if (!initial.startsWith("{")) {
		throw new MidasException("Illegal syntax for initial value. Must start with '{'");
	    }
	    if (!initial.endsWith("}")) {
		throw new MidasException("Illegal syntax for initial value. Must end with '}'");
	    }
	    
	    // parse the content

	    p = new Parser(initial.substring(1, initial.length()-1));

	    // create the new array, length is number of 
	    // items returned by parser

	    int len = p.elements();
	    
	    // The length is the number of parsed items, so "{1,2,3}" gives a three-element array.
	    array = Array.newInstance(clazz, len);
	    
	    // Parser items are numbered from 1, hence i+1; each item is converted according to the
	    // primitive component type, with o2o for all other types.
	    for (int i=0; i<len; i++) {
		// get one at a time
		
		obj = p.get(i+1);
		
		// convert appropriately
		
		if      (clazz == byte   .class) val = Convert.o2b(obj, this);
		else if (clazz == short  .class) val = Convert.o2i(obj, this);
		else if (clazz == int    .class) val = Convert.o2l(obj, this);
		else if (clazz == long   .class) val = Convert.o2x(obj, this);
		else if (clazz == float  .class) val = Convert.o2f(obj, this);
		else if (clazz == double .class) val = Convert.o2d(obj, this);
		else if (clazz == boolean.class) val = Convert.o2z(obj, this);
		else if (clazz == char   .class) val = Convert.o2s(obj, this);
		else                             val = Convert.o2o(obj, this);
		
		Array.set(array, i, val);
	    }
	}
	else {
	    // An empty initial string is accepted together with explicit sizes.
	    if (initial != null && initial.length()>0) {
		throw new MidasException("Cannot include both array size and an initial value");
	    }
	    
	    // count the dimensions

	    int[] dimensionVals = new int[32*1024];
	    int dim = 0;
	    int idx = 0;
	    int end = 0;
	    // Each bracket pair adds one size, so "int[2][3]" yields sizes {2,3} and a 2x3 array; the
	    // search resumes from the previous ']'.
	    while ((idx = name.indexOf('[', end)) > 0) {
		end = name.indexOf(']', idx);
		String len = name.substring(idx+1,end);
		dimensionVals[dim++] = Convert.s2l(len, this);
	    }

	    int[] dimensions = new int[dim];
	    // Trims the scratch buffer down to the dimensions actually found.
	    System.arraycopy(dimensionVals,0,dimensions,0,dim);
	    
	    array = Array.newInstance(clazz, dimensions);
	}

	return array;
    }



}
