/*
 * Wraps a predicate with the type it expects and an optional text description, so that named
 * filter tests can be kept in a string-keyed map. The static addKeyFunction and predicateCreator
 * methods build entries either from a supplied predicate or from an operator word plus an expected
 * value, which predicateTypeCreator turns into a typed lambda. passesFilter looks up or takes an
 * entry, converts the tested value to the predicate's type, and runs the test. Any conversion
 * failure or exception during the test yields false rather than propagating.
 */
package nxm.sys.lib;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import nxm.sys.inc.InternalUseOnly;

/**
 * Internal Use Only, used in internal filter functions.
 * 
 * This class wraps a generically typed Predicate, which takes a single parameter and
 * returns a boolean on whether the parameter passes a test, together with the type
 * it tests. An example predicate may be something like
 * {@code o -> ((String)o).startsWith("TARGET")}.
 * PredicateType objects are stored in maps keyed by name, and the lambda can be
 * represented as a short string to describe what matches the filter.
 */
@InternalUseOnly
public class PredicateType{

private Type type;
private Class <?> typeClass;
private Predicate<?> predicate;
private	String lambdaString = "";
/**
 * extendedDebug copies debug when the class initialises, so changing debug later does not change
 * it.
 */
private static boolean debug=false;
private static boolean extendedDebug=debug;

@InternalUseOnly
public PredicateType (Predicate<?> predicate, Type type) {
	this.predicate = predicate;
	this.type = type;
	// A Type that is not a Class, such as a parameterized type, makes the cast throw, leaving
	// typeClass null.
	try {
		typeClass = (Class<?>)type;
		} 
	catch (ClassCastException e) { /* type is not a Class, typeClass stays null */ }
	}

@InternalUseOnly
public PredicateType (Predicate<?> predicate, Type type,String lambdaExpression) {
	this(predicate,type);
	this.lambdaString = lambdaExpression;
	}

@InternalUseOnly
public Type getType() {
	return this.type;
	}

@InternalUseOnly
public Class<?> getTypeClass() {
	return this.typeClass;
	}

@InternalUseOnly
public Predicate<?> getPredicate() {
	return this.predicate;
	}

@InternalUseOnly
public String getLambdaString() {
	return this.lambdaString;
	}

@InternalUseOnly
public static void addKeyFunction(Map<String,PredicateType> map,String key, Predicate<?> pred,Type type) {
	PredicateType pt = new PredicateType(pred,type);
	map.put(key,pt);
	}

@InternalUseOnly
public static void addKeyFunction(Map<String,PredicateType> map,String key, Predicate<?> pred,Type type,String description) {
	if(extendedDebug) System.out.println("addKeyFunction key:"+key+" type:"+type);
	PredicateType pt = new PredicateType(pred,type,description);
	map.put(key,pt);
	}

/**
 * Unknown operators only log a warning and leave the map unchanged, but a non-numeric expected
 * value for a numeric operator throws NumberFormatException out of this method.
 */
@InternalUseOnly
public static void addKeyFunction( Map<String,PredicateType> map, String key, String predTest,String predExpected) {
	PredicateType pt = predicateTypeCreator(predTest,predExpected);
	if (pt!=null)
		map.put(key,pt);
	else
		LogUtilities.warning("NO entry was added to the filter map for key "+key+" , as PredicateType.predicateTypeCreator did not find :"+predTest);
	}

@InternalUseOnly
public static void addKeyFunction( Map<String,PredicateType> map, String key,String predString) {
	// Only a space at index 2 or later splits the string; "GT  5" trims to test "GT" and expected
	// "5", while a string with no space goes to the no-argument creator.
	predString=predString.trim();
	int spaceIdx = predString.indexOf(" ");
	boolean hasExpected = spaceIdx > 1 ? true : false;
	String predTest= hasExpected ? predString.substring(0, spaceIdx) : predString;
	String predExpected= hasExpected ? predString.substring(spaceIdx + 1).trim() : "";
	PredicateType pt = hasExpected ? predicateTypeCreator(predTest,predExpected) : predicateTypeCreator(predTest);
	if (pt!=null)
		map.put(key,pt);
	else
		LogUtilities.warning("NO entry was added to the filter map for key "+key+" , as PredicateType.predicateTypeCreator did not find :"+predTest);
	}

@InternalUseOnly
public static void addKeyFunction( Map<String, PredicateType> map, String key,double min, double max) {
	PredicateType pt = predicateTypeCreator(min, max);
	if (pt!=null)
		map.put(key, pt);
	else
		LogUtilities.warning("NO entry was added to the filter map for key "+key);
	}

/**
 * A null or empty expected value selects the no-argument creator, so only ISNULL and NISNULL can
 * succeed then; an unknown operator gives null.
 */
public static Predicate<?> predicateCreator(String predTest, String predExpected) {
	PredicateType pt = predExpected!=null && ! predExpected.isEmpty() ?
			predicateTypeCreator(predTest,predExpected) : predicateTypeCreator(predTest);
	if(pt!=null)
		return pt.getPredicate();
	else 
		return null;
	}

// Private methods that create the predicates

private static PredicateType predicateTypeCreator(String predTest) {
	// These two predicates receive an Optional, which passesFilter builds from the tested value,
	// empty for null.
	switch(predTest) {
		case "ISNULL"	-> {
			Predicate<Optional<?>> isNull = o -> ! o.isPresent();
			return new PredicateType(isNull,Optional.class,predTest);
			}
		case "NISNULL"	-> {
			Predicate<Optional<?>> nIsNull = o -> o.isPresent();
			return new PredicateType(nIsNull,Optional.class,predTest);
			}
		default -> {
			LogUtilities.warning("PredicateType predicate creator without expected value did not find :"+predTest);
			return null;
			}

		}
	}

private static PredicateType predicateTypeCreator(String predTest,String predExpected) {
	String defaultDescription  = predTest+" "+predExpected;
	switch(predTest) {
		// Double.equals compares bit patterns, so NaN equals NaN here while 0.0 and -0.0 are not
		// equal.
		case "EQ", "==" -> {
			Double expected = Double.valueOf(predExpected);
			Predicate<Double> eq = d -> d.equals(expected);
			return new PredicateType(eq,double.class,defaultDescription);
			}
		case "NE","!=" -> {
			Double expected = Double.valueOf(predExpected);
			Predicate<Double> neq = d -> !(d.equals(expected));
			return new PredicateType(neq,double.class,defaultDescription);
			}
		case "GT", ">" -> { 
	    	Double expected = Double.valueOf(predExpected);
			Predicate<Double> gt = d -> (d > expected);
			return new PredicateType(gt,double.class,defaultDescription); 
			}
		case "LT", "<" -> {
	    	Double expected = Double.valueOf(predExpected);
			Predicate<Double> lt = d -> (d < expected);
			return new PredicateType(lt,double.class,defaultDescription);
			}
		case "GE", ">=" -> {
	    	Double expected = Double.valueOf(predExpected);
			Predicate<Double> ge = d -> (d >= expected);
			return new PredicateType(ge,double.class,defaultDescription);
			}
		case "LE","<=" -> {
	    	Double expected = Double.valueOf(predExpected);
			Predicate<Double> le = d -> (d <= expected);
			return new PredicateType(le,double.class,predTest+" "+predExpected);
			}
		// Double to within 1e-6
		case "EQ/T","EQT" -> {
	    	Double expected = Double.valueOf(predExpected);
			// Passes when the difference is below 1e-6; with expected 2.5, 2.5000005 passes and
			// 2.500002 fails.
			Predicate<Double> eqt = d -> Math.abs(d-expected)< 1e-6;					
			return new PredicateType(eqt,double.class,predTest+" "+predExpected);
			}
		case "NEQ/T","NEQT" -> {
	    	Double expected = Double.valueOf(predExpected);
			Predicate<Double> nEqt = d -> !(Math.abs(d-expected)< 1e-6);					
			return new PredicateType(nEqt,double.class,predTest+" "+predExpected);
			}
		case "EQS" , "SEQS" -> {
			String expected = predExpected;
			Predicate<String> eqs = s -> s.equals(expected);
			return new PredicateType(eqs,String.class,defaultDescription);
			}
		case "NSEQS" ,"NEQS" -> {
			String expected = predExpected;
			Predicate<String> nEqs = s -> !s.equals(expected);
			return new PredicateType(nEqs,String.class,defaultDescription);
			}
		case "STARTS" -> {
			String expected = predExpected;
			Predicate<String> starts = s -> s.startsWith(expected);
			return new PredicateType(starts,String.class,defaultDescription);
			} 
		case "NSTARTS" -> {
			String expected = predExpected;
			Predicate<String> nStarts = s -> !s.startsWith(expected);
			return new PredicateType(nStarts,String.class,defaultDescription);
			}
		case "ENDS" -> {
			String expected = predExpected;
			Predicate<String> ends = s -> s.endsWith(expected);
			return new PredicateType(ends,String.class,defaultDescription);
			}
		case "NENDS" -> {
			String expected = predExpected;
			Predicate<String> nEnds = s -> !s.endsWith(expected);
			return new PredicateType(nEnds,String.class,defaultDescription);
			}
		case "SUBS" -> {
			String expected = predExpected;
			// The containment runs the other way from CONTAINS/S: the tested string passes when it
			// occurs inside the expected value, so with expected "ABCD" the value "BC" passes.
			Predicate<String> subs = s -> expected.contains(s);
			return new PredicateType(subs,String.class,defaultDescription);
			}
		case "NSUBS" -> {
			String expected = predExpected;
			Predicate<String> nSubs = s -> !expected.contains(s);
			return new PredicateType(nSubs,String.class,defaultDescription);
			}
		case "CONTAINS/S" -> {
			String expected = predExpected;
			Predicate<String> containsS = s -> s.contains(expected);
			return new PredicateType(containsS,String.class,defaultDescription);
			}
		case "NCONTAINS/S" -> {
			String expected = predExpected;
			Predicate<String> nContainsS = s -> !s.contains(expected);
			return new PredicateType(nContainsS,String.class,defaultDescription);
			}
		case "CONTAINS/K" ,"CONTAINS" -> {
			String expected = predExpected;
			// Passes when the tested Table has the expected key; passesFilter first tries to
			// convert non-Table values strictly.
			Predicate<Table> contains = t -> t.containsKey(expected);
			return new PredicateType(contains,Table.class,defaultDescription);
			}
		case "NCONTAINS/K" , "NCONTAINS" -> {
			String expected = predExpected;
			Predicate<Table> nContains = t -> !t.containsKey(expected);
			return new PredicateType(nContains,Table.class,defaultDescription);
			}
		case "MAXDTIME2CUR"-> {
			Double expected = Double.valueOf(predExpected);
			// The tested double is turned into a Time and compared by Time.diff against the
			// current time; the test reads the clock on each call, so the same value can pass now
			// and fail later.
			Predicate<Double> time2Cur = d -> Time.currentTime().diff(new Time(d)) < expected;					
			return new PredicateType(time2Cur,double.class,"d -> Time.currentTime().diff(new Time(d)) < expected");
			}	
		case "MAXTIME2CUR" -> {
			Double expected = Double.valueOf(predExpected);
			Predicate<Time> time2Cur = t -> Time.currentTime().diff(t)  < expected;				
			return new PredicateType(time2Cur,Time.class,"t -> Time.currentTime().diff(t) < expected");
			}					
		case "MAXSTDTIME2CUR" -> {
			Double expected = Double.valueOf(predExpected);
			// The string is parsed in the STD time format; a string that fails to parse makes the
			// exception land in passesFilter, which returns false.
			Predicate<String> time2Cur = s -> Time.currentTime().diff(new Time(s,Time.STD)) < expected;					
			return new PredicateType(time2Cur,String.class,"s -> Time.currentTime().diff(new Time(s,Time.STD)) < expected");
			}		
		case "MAXISOTIME2CUR" -> {
			Double expected = Double.valueOf(predExpected);
			Predicate<String> time2Cur = s -> Time.currentTime().diff(new Time(s,Time.ISO8601)) <   expected;					
			return new PredicateType(time2Cur,String.class,"s -> Time.currentTime().diff(new Time(s,Time.ISO8601)) < expected");
			}				
		default -> {
			LogUtilities.warning("PredicateType predicate creator with expected value did not find :"+predTest);
			return null;
			}

		}
	
}

private static PredicateType predicateTypeCreator(Double min,Double max) {
	// Both bounds are exclusive; with min 0 and max 10, 5 passes while 0 and 10 fail.
	Predicate<Double> pred = d -> (d < max) && (d > min);
	return new PredicateType(pred,double.class,"d -> (d.doubleValue() < max) && (d.doubleValue() > min");
	}
 
@InternalUseOnly
public static boolean passesFilter(Map<String,PredicateType> mapPT,String key,Object testVal) {
	PredicateType pt = mapPT.get(key);
	return(passesFilter(pt,testVal));
	}

/**
 * Conversions are chosen by the predicate's type and tried in order, so a null value reaches the
 * double, String or Table branch before the null branch when the predicate has one of those types.
 */
@SuppressWarnings("unchecked")
public static boolean passesFilter(PredicateType pt,Object testVal) {
	if(extendedDebug) System.out.println("passesFilter Predicate:"+pt+" testVal:"+testVal);
	Type predType=pt.getType();
	Class <?> predClass = pt.getTypeClass();
	try {
		// Convert testVal to the type of the predicate before testing it,
		// the first test converts any value convertible to Double
		if(!(testVal instanceof Double) && (predType==double.class || predType==Double.class)) {
			Double testValDouble=null;
			try {
				// isNumber check is by converting the type to a Double
				testValDouble=Convert.o2d(testVal,null,Double.NaN);
				} 
			catch (MidasException e) { return(false); }
			return((Boolean)passesFilter(pt,predType,testValDouble));
			}
		// String types  
		else if(!(testVal instanceof String) && (predType==String.class)) {
			// A value with no string form gives null and fails the filter.
			String testValString = Convert.o2s(testVal,null,null);
			if(extendedDebug) System.out.println("converting testVal:"+testVal+" to:"+testValString);
			if (testValString==null) 
				return(false);
			return((Boolean)passesFilter(pt,predType,testValString));
			}
			
		// table types
		else if(!(testVal instanceof Table) && (predType==Table.class)) {
			Table testValTable = null;
			try { testValTable = Convert.o2tStrict(testVal); }
			catch (MidasException e) { return(false); };
			if (testValTable==null) 
				return(false);
			return((Boolean)passesFilter(pt,predType,testValTable));
			}
		// Time class,  
		else if (testVal instanceof Number && predType==Time.class) {
			// Any Number is turned into seconds through its decimal string, so an Integer 5
			// becomes the Time for 5.0.
			Time testTime = new Time(Double.valueOf(testVal.toString()));
			return((Boolean)passesFilter(pt,predType,testTime));
			} 
		// null values only pass an explicit ISNULL / NISNULL check
		else if (testVal==null) {
			// Only ISNULL and NISNULL predicates see a null, as an empty Optional; every other
			// type fails.
			if(predType==Optional.class) {
				Optional<?> nullOptional= Optional.empty();
				return((Boolean)passesFilter(pt,predType,nullOptional));
				}
			return false;
			}
		else if (predType==Optional.class) {
			// Non-null values are wrapped so that ISNULL fails and NISNULL passes.
			return((Boolean)passesFilter(pt,predType,Optional.of(testVal)));
			}
		// class check before testing the predicate
		if((testVal.getClass()==predClass)
			&&(predClass==null || !predClass.isAssignableFrom(testVal.getClass())) ){
			if(debug) System.out.println(new StringBuilder().
					append("CLASS_NOT_MATCH: classes not match testVal:").append(testVal)
					.append(" testVal.class:").append(testVal.getClass())
					.append(" predType").append(predType)
					.append(" predClass:").append(predClass)
					.append(" pred:").append(pt)
					.toString());
			return(false);
			}
		else
			return((Boolean)passesFilter(pt,predType,testVal));
		}
	catch (Exception e) { Shell.warning("PredicateType Filter Check threw exception for testVal:"+testVal+
				" with PredicateType:"+pt+ " exception:"+e); }
	return(false);

	}

/**
 * The type argument only fixes T for the unchecked cast and the debug output; the predicate is
 * applied to testVal as is.
 */
private static <T> boolean passesFilter(PredicateType pt,T type,T testVal) {
	Predicate<T> pred = (Predicate<T>) (pt.getPredicate());
	if(debug) System.out.println("testVal class:"+(testVal!=null ? testVal.getClass() : null)+" type:"+type+" pred:"+pred);
	return(pred.test(testVal));
	}

@InternalUseOnly
public static Map<String,PredicateType> getNewPredicateTypeMap() {
	return(new HashMap<String,PredicateType>());
	}

@Override
public String toString() {
	// With a description the lambda's text is shown, otherwise the predicate object's default
	// string.
	if(lambdaString.isEmpty())
		return("PredicateType={Type="+type+",Predicate="+predicate+"}");
	else
		return("PredicateType={Type="+type+", lambdaString=\""+lambdaString+"\"}");
	}
}
