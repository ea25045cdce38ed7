/*
 * Inspects an arbitrary object and lists its readable items as parallel arrays of names, getter,
 * setter and string setter methods, and display values, capped at maxitems. The constructor runs
 * parse, which picks where the names come from by the object's type: Table, Hashtable or KeyVector
 * keys, a given list, a public propertyList field, or every public no-argument get method plus
 * Keyable keys. evaluate must run before getValue returns text. getObject and setObject then read
 * and write items by index or case-insensitive name, reaching the object through the same type
 * tests.
 */
package nxm.sys.lib;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import nxm.sys.inc.Keyable;

//===========================================================================
//nxm.sys.lib.Query - object introspection for any object
//===========================================================================
public class Query {
	private Object  obj;
	/**
	 * Number of filled slots; every array below shares this index, and slots at or past items hold
	 * null or earlier contents.
	 */
	private int     items;
	private int     maxitems;
	/**
	 * Each array is allocated at maxitems; container objects leave the method arrays unfilled, and
	 * vals stays null until evaluate.
	 */
	private String  keys[];
	private String  vals[];
	private Method  sets[];
	private Method  gets[];
	private Method  setS[];
	private String  propertyList;
	public  Query   parent;

	//----------------------------------------------------------------------------
	// Query - constructor
	//----------------------------------------------------------------------------
	public Query(Object obj, String list, int maxitems) {
		this.obj  = obj;
		this.maxitems  = maxitems;
		// An empty list is treated like null, so parse falls through to the field or getter scan.
		if (list != null && list.length() > 0)
			propertyList = list;
		// A negative maxitems fails here with NegativeArraySizeException; zero yields a Query with
		// no items.
		keys = new String [maxitems];
		vals = new String [maxitems];
		sets = new Method [maxitems];
		gets = new Method [maxitems];
		setS = new Method [maxitems];
		parse();
	}

	//----------------------------------------------------------------------------
	// parse - parses the object and obtans the component pieces
	//----------------------------------------------------------------------------
	public void parse() {
		// Resetting the count lets parse be called again to rescan the object, overwriting slots
		// from the start.
		items = 0;
		if (obj instanceof Table) parseT();
		else
		if (obj instanceof Hashtable) parseHT();
		else
		if (obj instanceof KeyVector) parseKV();
		else
		if (propertyList != null)
			parseList(propertyList);
		else {
			try {
				// getField finds only public fields; a missing field, or one that is not a String,
				// lands in the catch and falls back to scanning getters.
				Field field = obj.getClass().getField("propertyList");
				String list = (String)field.get(obj);
				// A null field value also falls back to the getter scan; otherwise Class is
				// prepended so the object's class comes first.
				if (list==null)
					parseClass();
				else	parseList("Class,"+list);
			}
			catch (Exception e) {
				parseClass();
			}
		}
	}

	//----------------------------------------------------------------------------
	// parseClass - parse object into its component parts
	//----------------------------------------------------------------------------
	private void parseClass() {
		Class<?>  clas = obj.getClass();
		Method[] methods = clas.getMethods();
		// getMethods includes inherited public methods such as getClass, so Class becomes an item;
		// getMethods returns them in no fixed order, so item order can differ between runs.
		for (int i=0; i<methods.length && items < maxitems; i++)
		{
			String name = methods[i].getName();
			if (name.length() > 3 && name.startsWith("get")) {
				String key = name.substring(3);
				// Only zero-argument getters qualify; for a Keyable object getKey is left out,
				// because its entries are added by name below.
				if (methods[i].getParameterTypes().length <= 0)
					if (!key.equals("Key") || !(obj instanceof Keyable)) {
						gets[items] = methods[i];
						sets[items] = findSetMethod      (key, i, methods);
						setS[items] = findSetStringMethod(key, i, methods);
						keys[items++]  = key;
					}
			}
		}
		// Keyable names not already present, compared ignoring case, are appended with no getter,
		// so getObject reads them through getKey; the check also covers names appended earlier in
		// this loop, so duplicates are dropped.
		if (obj instanceof Keyable) {
			String[] keyables = ((Keyable)obj).getKeys();
			for (int i=0; i<keyables.length; i++)
			{
				String keyable = keyables[i];
				boolean found = false;
				for (int j=0; j<items && !found; j++)
				if (keyable.equalsIgnoreCase(keys[j]))
					found = true;
				if (!found && items < maxitems)
					keys[items++] = keyable;
			}
		}
	}

	//----------------------------------------------------------------------------
	// parseList - parse list of methods in an object
	//----------------------------------------------------------------------------
	private void parseList(String list)
	{
		  Class<?>  clas = obj.getClass();
		Method[] methods = clas.getMethods();
		Parser p = new Parser(list);
		// Names are fetched from the parser by position, starting at 1, until it reports no more
		// or the arrays are full.
		int i = 1;
		while (p.more() && items < maxitems)
		{
			String key = p.get(i);
			String getname = "get"+key;
			// A name with no public zero-argument getter is skipped without taking a slot; for
			// listed names only the exact-type setter is looked up.
			for (int j=0; j<methods.length; j++)
			if (getname.equals(methods[j].getName())) {
				if (methods[j].getParameterTypes().length==0) {
					gets[items] = methods[j];
					sets[items] = findSetMethod(key, j, methods);
					keys[items++]  = key;
					// Setting j to the array length ends the search after the first matching
					// getter.
					j = methods.length;
				}
			}
			i = i + 1;
		}
	}

	//----------------------------------------------------------------------------
	// parseT - parse property into a Table
	//----------------------------------------------------------------------------
	private void parseT()
	{
		 Table t = (Table)obj;
		Enumeration<String> e = t.keys();
		// Keys beyond maxitems are not shown, and their order is whatever the table's enumeration
		// yields.
		items = Math.min(maxitems, t.size());
		for (int i=0; i<items; i++)
			 keys[i] = e.nextElement();
		Table tp = t.getPrevious();
		// A chained previous table adds a getPrev entry when a slot is free.
		if (tp != null && items < maxitems)
			keys[items++] = "getPrev";
	}

	//----------------------------------------------------------------------------
	// parseHT - parse property into a Hashtable
	//----------------------------------------------------------------------------
	private void parseHT()
	{
		Hashtable<String, ?> ht = (Hashtable<String, ?>)obj;
		Enumeration<String> e = ht.keys();
		items = Math.min(maxitems, ht.size());
		for (int i=0; i<items; i++)
			keys[i] = e.nextElement();
	}

	//----------------------------------------------------------------------------
	// parseKV - parse property into a KeyVector
	//----------------------------------------------------------------------------
	private void parseKV()
	{
		KeyVector  kv = (KeyVector)obj;
		// Keys are taken by position, so slot i matches element i, which getObject relies on.
		items = Math.min(maxitems, kv.size());
		for (int i=0; i<items; i++)
			keys[i] = kv.getKey(i);
	}

	//----------------------------------------------------------------------------
	// findSetMethod - look for a set method that matches the given get method
	//----------------------------------------------------------------------------
	private Method findSetMethod(String key, int i, Method[] methods)
	{
		// A setter matches only if its single parameter is exactly the getter's return type; a
		// getter returning int paired with a setter taking Integer yields null.
		Class<?> ret = methods[i].getReturnType();
		String setName = "set"+key;
		for (int j=0; j<methods.length; j++)
		if (setName.equals(methods[j].getName())) {
			Class<?>[] args = methods[j].getParameterTypes();
			if (args.length==1)
			if (ret.equals(args[0]))
				 return methods[j];
		}
		return null;
	}

	//----------------------------------------------------------------------------
	// findSetStringMethod - look for set method matching key for setting strings
	//----------------------------------------------------------------------------
	private Method findSetStringMethod(String key, int i, Method[] methods)
	{
		// key is a String, so this looks for a set method of that name taking a String, whatever
		// the getter's type.
		Class<?> ret = key.getClass();
		String setName = "set"+key;
		for (int j=0; j<methods.length; j++)
		if (setName.equals(methods[j].getName())) {
			Class<?>[] args = methods[j].getParameterTypes();
			if (args.length==1)
			if (ret.equals(args[0]))
				 return methods[j];
		}
		return null;
	}

	//----------------------------------------------------------------------------
	// evaluate - evaluate values from objects
	//----------------------------------------------------------------------------
	public void evaluate() {
		// Containers are summarised by entry count instead of their full text, and a null value
		// becomes an empty string; a Hashtable with 3 entries shows as Hashtable of 3 entries.
		for (int i=0; i<items; i++) {
			String value = "";
			Object object = getObject(i);
			if (object instanceof Hashtable)
				value = "Hashtable of "+((Hashtable)object).size()+" entries";
			else
			if (object instanceof  Table)
				value = "Table of "    +((Table)object).size()+" entries";
			else
			if (object instanceof  KeyVector)
				value = "KeyVector of "+((KeyVector)object).size()+" entries";
			else
			if (object!=null)
				value = object.toString();
			vals[i] = value;
		}
	}

	//----------------------------------------------------------------------------
	// getItems - get the number of items in this Query object
	//----------------------------------------------------------------------------
	public int getItems() {
		return items;
	}

	//----------------------------------------------------------------------------
	// getName - get a name from this Query object
	//----------------------------------------------------------------------------
	public String getName(int i) {
		// No check against items: unfilled slots below maxitems give null and larger indexes
		// throw.
		return keys[i];
	}

	//----------------------------------------------------------------------------
	// getValue - get value from this Query object
	//----------------------------------------------------------------------------
	public String getValue(int i) {
		// Returns null until evaluate has run for this slot.
		return vals[i];
	}

	//----------------------------------------------------------------------------
	// getGetMethod - returns the i'th get method for this object
	//----------------------------------------------------------------------------
	public Method getGetMethod(int i) {
		return gets[i];
	}

	//----------------------------------------------------------------------------
	// getSetMethod - returns the i'th set method for this object
	//----------------------------------------------------------------------------
	public Method getSetMethod(int i) {
		return sets[i];
	}

	//----------------------------------------------------------------------------
	// getSetStringMethod - returns the i'th set string method for this object
	//----------------------------------------------------------------------------
	public Method getSetStringMethod(int i) {
		return setS[i];
	}

	//----------------------------------------------------------------------------
	// getObject - get an object from this Query object
	//----------------------------------------------------------------------------
	public Object getObject(String key) {
		// Returns the first case-insensitive match; null means either no such name or a null
		// value.
		for (int i=0; i<items; i++)
		if (key.equalsIgnoreCase(keys[i]))
			return getObject(i);
		return null;
	}

	//----------------------------------------------------------------------------
	// getObject - get an object from this Query object
	//----------------------------------------------------------------------------
	public Object getObject(int i) {
		Object  object = null;
		try {
			String key = keys[i];
			// Table and Hashtable are read by key, KeyVector by position, other objects through
			// the getter, then Keyable.getKey for names without one.
			if (obj instanceof Table)
				object = ((Table)obj).getKey(key); else
			if (obj instanceof KeyVector)
				object = ((KeyVector)obj).get(i);  else
			if (obj instanceof Hashtable)
				object = ((Hashtable)obj).get(key);  else
			if (gets[i] != null)
				object = gets[i].invoke(obj, (Object[])null); else
			if (obj instanceof Keyable)
				object = ((Keyable)obj).getKey(key);
			else	object = null;
		} catch (Exception e) {  }
		// Any failure, including an exception from the invoked getter, is swallowed and yields
		// null.
		return   object;
	}

	//----------------------------------------------------------------------------
	// getObject - returns the object being queried
	//----------------------------------------------------------------------------
	public Object getObject() {
		return   obj;
	}

	//----------------------------------------------------------------------------
	// setObject - set the value in the i'th object
	//----------------------------------------------------------------------------
	public void setObject(String key, Object value) {
		// Unlike the lookup, every matching slot is written, not only the first.
		for (int i=0; i<items; i++)
		if (key.equalsIgnoreCase(keys[i]))
			setObject(i, value);
	}

	//----------------------------------------------------------------------------
	// setObject - set the value in the i'th object
	//----------------------------------------------------------------------------
	public void setObject(int i, Object value) {
		// Any exception from conversion or invocation is caught and ignored, so a failed write is
		// silent.
		try {
			// The new value is converted by the Convert helper picked by the class of the current
			// value; if the current value is null or of another type, it is passed on unchanged.
			Object object = getObject(i);
			if      (object instanceof String)
				value = Convert.o2s(value);
			else if (object instanceof Double)
				value = Convert.o2d(value);
			else if (object instanceof Float)
				value = Convert.o2f(value);
			else if (object instanceof Integer)
				value = Convert.o2l(value);
			else if (object instanceof Short)
				value = Convert.o2i(value);
			else if (object instanceof Byte)
				value = Convert.o2b(value);

			// With a setter, a String value goes to the string setter when one exists, otherwise
			// to the typed setter; without one, only Keyable objects are written, and container
			// objects that are not Keyable are left as they are.
			if (sets[i] != null) {
				Object[] args = new Object[1];
				args[0] = value;
				if (value instanceof String && setS[i] != null)
					setS[i].invoke(obj, args);
				else
					sets[i].invoke(obj, args);
			}
			else
			if (obj instanceof Keyable)
				((Keyable)obj).setKey(keys[i], value);
		} catch (Exception e) { }
	}
}
