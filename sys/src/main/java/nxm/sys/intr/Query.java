package nxm.sys.intr;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Keyable;
import nxm.sys.lib.Args;
import nxm.sys.lib.Command;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;

public class Query extends Intrinsic
{
	// JavaDocs for Filters
	public static final String filterList = "Public,Private,Inherited,Interface,FullSig,Docs";

	// Filter Options Masks
	private static int F_NONE = 0;
	private static int F_PUBLIC = 1;		// List Public and Protected Members [Default]
	private static int F_PRIVATE = 2;		// List Default (Package) and Private Members
	private static int F_INHERIT = 4;		// List Inherited Members, those declared in super base classes
	private static int F_INTER = 8;			// List those declared by any implemented interfaces
	private static int F_FULLSIG = 16;		// Provide Full Signatures of Member Functions
	private static int F_DOCS = 32;		    // JavaDocs Documentation
	private static int F_ALL = F_PUBLIC | F_PRIVATE | F_INHERIT | F_INTER;
	private static int F_ACCESS = F_PUBLIC | F_PRIVATE;			// Used to format those filters related to accessability
	private static int F_INHERIT_INTER = F_INHERIT | F_INTER;   // Used to format those filters related to Inheritance

	// Formating Information
	private static final int DEFAULT_COL_WIDTH = 30;
	private static final int MODIFIER_PUBLIC_PROTECTED = Modifier.PROTECTED | Modifier.PUBLIC;
	private static final String	INDENT = "  ";

	private static boolean pureReflectionCodeOnly = true ;

	private int constMask;
	private int fieldMask;
	private int methodMask;
	private int numRows;
	private int colWidth;
	private String memberName;
	private String listName;
	private String listValue;
	private String csName;
	private String resName;
	private boolean all;
	private boolean startsWith;
	private boolean exactMatch;
	private boolean resultOnly;
    private boolean userFullSig;    // User requested Full Signatures of output

	public int process()
	{
		listValue = null ;
		Class<?> clas = null ;
		Object object = null ;

		// The comparison is zero or less only when the running Java version is 1.7.0 or later, so
		// jdk7plus is false only on older runtimes.
		boolean jdk7plus = StringUtil.compareVersions("1.7.0", Shell.getJavaVersion()) <= 0 ;

        // Check for arguments
        csName = MA.getCS("NAME") ;   // NOTE: Must be ClassName or Object Name
        // NAME is read twice. The case-sensitive form is used for class and command lookup, and
        // the uppercase form for the resource-variable lookup.
        resName = MA.getU("NAME") ;   // NAME may be PATM RESVAR, uppercase required

        listName = MA.getU("/LIST", null) ;
        memberName = MA.getCS("METH") ;
        all = MA.getState("/ALL") ;
        // Giving /PARAMS in any form, even with an empty value, routes the query through the pure
        // reflection path, the same as the static setting does.
        boolean pureReflectionCode = isPureReflectionCodeOnly() || MA.getLength("/PARAMS") >= 0 ;    	
        
        // See if returning result only or listing as well
        resultOnly = (listName != null) ;
        
        // This determines the default for what is listed:
        // 1. Listing via pure reflection, default is List Public, Inherited and Full Signatures
        // 2. Otherwise, default is List Public and Inherited
        // 3. /ALL adds Private and Interface
        int defMask = (pureReflectionCode && !resultOnly)
            ? (F_PUBLIC | F_FULLSIG | F_INHERIT)
            :  F_PUBLIC | F_INHERIT ;
        if (all) defMask |= (F_PRIVATE | F_INTER) ;
        
        // Set the default mask for what is listed:
        defMask = MA.getOptionMask("/MASK", Query.filterList, defMask) ;

        // Check to see if user explicitly requested Full Signature
        int userFullMask = MA.getOptionMask("/MASK", Query.filterList, F_NONE) ;
        userFullSig = ((userFullMask & F_FULLSIG) != 0) ;
        
        // No JavaDocs support for JDK 7+
        if (jdk7plus) defMask &= ~F_DOCS ;
  
        // Set the default mask for each type of element to the current defMask
        methodMask = defMask;
        constMask  = defMask;
        fieldMask  = defMask;
        
        // Override the defaults for fields, methods , constructors, etc
        // This is based on the short cut switch /GETS, /SETS, /FIELDS
        if (MA.getState("/GETS")) {
        	// These shortcuts are applied in order, so if both /GETS and /SETS are given, the SET*
        	// pattern wins. Both shortcuts keep only methods.
        	memberName = "GET*";
        	fieldMask = F_NONE;
        	constMask = F_NONE ;
        }
        if (MA.getState("/SETS")) {
        	memberName = "SET*" ;
        	fieldMask = F_NONE ;
        	constMask = F_NONE ;
        }
        if (MA.getState("/FIELDS")) {
           	methodMask = F_NONE ;
        	constMask = F_NONE ;
        }
        
        // Override the methods, fields, and constructor list values
		methodMask = MA.getOptionMask("/M", Query.filterList, methodMask);
		fieldMask = MA.getOptionMask("/F", Query.filterList, fieldMask);
		constMask = MA.getOptionMask("/C", Query.filterList, constMask);

     
        // Set up terminal display to control list columns, rows per screen
        colWidth = MA.getL("/NC", Query.DEFAULT_COL_WIDTH) ;
        numRows = MA.getL("/NR", M.terminal.getRows()) ;
        // The terminal row count is changed only when /NR was actually given. Otherwise the
        // current row count is just read.
        if (MA.find("/NR")) M.terminal.setRows(numRows) ;
        
        // Query using only the Reflection API
        if (pureReflectionCode) {
            try {
                queryPureReflection() ;
            } catch (Exception e) {
                M.warning("New Query via Reflection code Exception, please report " + e) ;   
            }
            // The reflection path ends the command here. Any exception is only reported as a
            // warning, so the legacy listing below never runs for this query.
            return 9 ;
        }  

        // Filter Options are not applied for JDK 7+, list everything
        if (jdk7plus) methodMask = constMask = fieldMask = Query.F_ALL;

        if (MA.getState("/DEBUG")) System.out.println("Query Name=" + csName + " matche=" + memberName + " MethodMask=" + methodMask
                + " FieldMask=" + fieldMask + " all=" + all);
  
		// Validate we have an object name to Query, else report an error
		if (csName.length() == 0)
			M.error("No object specified") ;

		// Object might be Resource Variable, having an invalid name, test this
		else if ((object = MR.get(resName)) != null) clas = object.getClass() ;

		// If not ResVar as might be Class name string bean or command name (including $$ bean)
		else try {
			// A resource variable takes precedence. The NAME is tried as a fully qualified class
			// name only when no variable of that name holds a value.
			clas = Class.forName(csName) ;
		} catch (Exception e) {
			// Something wrong, likely string bean or command or bad Class name
			// If string $$ name then an Intrinsic? If so, must not process
			// But if $$JAVABEAN as a Command, then fine to process.
			// Parse string and substitute any variables
			Args targs = Shell.parseCommand(M, csName) ;
			Command command = Shell.loadCommand(M, targs) ;
			// For intrinsic and plugin commands, the loaded command instance is kept as the
			// object, so its Chainable links can be followed later.
			switch (command.support) {

			case 'I':
				// Internal intrinsic, query will not process this
				clas = command.getClass() ;
				object = command ;
				break ;

			case 'P':
				// Plugin command, query will likely process the class
				clas = command.getClass() ;
				object = command ;
				break ;

			default:
				// Try looking for this as a Command Name or Java Bean name
				// Note: will give a warning at this point if name has .. in it
				clas = getClass(csName) ;
				break ;
			}

		}

		// Only report an error if we don't have access to the class object
		if (clas == null) M.error("Query Object " + csName + " not found") ;	
		
		// Try locating JavaDocs html
		else {
			// Determine location and file name of html, may be null
			String fileName = getJavaDocsFilename(clas.getName().trim()) ;
			// The message always names a location. Classes outside nxm.* get a generic text
			// instead of a path.
			if (fileName == null) fileName = "API location." ;
			M.info("For best viewing, view API in web browser at " + fileName) ;
	            if (jdk7plus) M.warning("Use of QUERY with JDK 7+ has limited functionality.") ;
		}

		// If List Results into Resource Variable
		// (not checking if there's a matching class, too complicated)
		if (listName != null) {
			// In result mode the legacy path queries only the top class, not its chain. listValue
			// starts null here, so listInfo adds no leading comma.
			doQueryClass(clas, memberName) ;
			MR.put(listName, listValue) ;
		}

		// This is where we call the Class API and the Inheritance Chain
		else {
			doQuery(clas, object);
		}
		return 9 ;
	}
	
	/**
	 * New Class Code for Query in NextMeta Classic using
	 * only the Reflection imports.
	 */
	private void queryPureReflection() {
                
		// In result mode listValue must start as an empty string, because every branch below
		// appends "name," to it.
		if (!resultOnly) M.more(1) ;
		else listValue = "" ;
		
		Class<?> clazz = null ;
		
		// Validate we have an object name to Query, else report an error
		if (csName.length() == 0) M.error("No object specified");

		// Object might be Resource Variable, having an invalid name, test this
		Object result = MR.get(resName) ;               
		// A value found in a resource variable is queried by its runtime class. The value itself
		// is passed on so its chain can be followed.
		if (result != null) clazz = result.getClass () ;
		
		// If not ResVar as might be Class name string bean or command name (including $$ bean)
		else try {
			clazz = Class.forName(csName) ;
		} catch (Exception e) {
			// Something wrong, likely string bean or command or bad Class name
			// If string $$ name then an Intrinsic? If so, must not process
			// But if $$JAVABEAN as a Command, then fine to process.
			// Parse string and substitute any variables
			Args targs = Shell.parseCommand(M, csName) ;
			Command command = Shell.loadCommand(M, targs) ;
			switch (command.support) {

			    case 'I':
				// Internal intrinsic, query will not process this
				clazz = command.getClass() ;
				break ;

			    case 'P':
				// Plugin command, query will likely process the class
				clazz = command.getClass() ;
				break ;

			default:
				// Try looking for this as a Command Name or Java Bean name
				// Note: will give a warning at this point if name has .. in it
				clazz = getClass(csName) ;
				break ;
			}
		}
		
		// Only report a Class error if we don't have access to the class object
		if (clazz == null) M.error("Query Object " + csName + " not found") ;  

		// Setting up for matching processing, done once here, used by all below
		setupMatchingRequirements() ;
		
		// Where we process each link in the inheritance chain
		processLinkInChain(clazz, result, "ClassName");	
		
		// Formating results
		if (!resultOnly)
			M.more(9) ;
		else { 
			// Each appended entry ends in a comma, so the last character is dropped. For example,
			// "a,b," becomes "a,b". The check skips this when nothing was collected.
			if (listValue != "")
				listValue = listValue.substring(0, listValue.length()-1); //remove last comma    
			MR.put(listName, listValue);
		}		
	}
	
	/**
	 * Determine what match method to use, setting custom switches noted
	 */
	private void setupMatchingRequirements() {
	    // Determine Exact Match Type of Query
	    // Call with * matches all
	    // Call with string matches beginning of string       
	    int iAsterisk = memberName.indexOf('*') ;
	    if (iAsterisk == 0 ) {
	        exactMatch = false ;
	        startsWith = false ;     
	    }       
	    else if (iAsterisk > 0) {
	        startsWith = true ;
	        exactMatch = false ;
	        memberName = memberName.substring(0,iAsterisk).toLowerCase() ;
	        // Constructor names never take part in name matching, so constructors are dropped
	        // whenever a specific name or prefix is given.
	        constMask  = F_NONE;  // No Constructurs for memberName startsWith  match
	    }
	    // If queried name happens to be constructor, do only those, ignoring memberName
	    else if ("<init>".equals(memberName.toLowerCase())) { 
	        // The List all constructors in the Class
	        methodMask = fieldMask  = F_NONE;
	        // A query for "<init>" lists only constructors. Public and protected ones are forced
	        // on, even if the masks excluded them.
	        constMask |= F_PUBLIC;         
	        exactMatch = false ;
	        startsWith = false ;
	    }
	    // All other cases, matching full member name
	    else {
	        startsWith = false ;
	        exactMatch = true ;
	        // Member names are lowercased before they are compared, so an exact match ignores
	        // case.
	        memberName = memberName.toLowerCase() ;
	        constMask = F_NONE;  // No Constructurs for exact name match
	    }
	}
	
	/**
	 * Process each link in inheritance chain, until none found
	 */
	private void processLinkInChain(Class<?> clazz, Object object, String title) {
	    // Get the next object in the chain, must be of type chainable 
	    Object nextObj = nextChainedObject(object) ;		   
	    
	    // As part of List, list full class name and any super or interface classes.
	    if (!resultOnly) classInheritanceViaReflection(clazz, title) ;
	    // This note appears only in listing mode. It warns that Keyable classes may route access
	    // through setKey and getKey.
	    if (Keyable.class.isAssignableFrom(clazz) && !resultOnly)
	        M.more(" *** Class implements Keyable, setKey and getKey may override methods ***") ;
	    
	    // List all constructors, fields, methods, and inherited methods do the chain until no more
	    if (constMask != F_NONE)
	    	constructorsViaReflection(clazz) ;
	    if (methodMask != F_NONE)
	    	methodsViaReflection(clazz) ;
	    // Inherited methods are listed whenever the method mask asks for inherited or interface
	    // members. This is independent of the declared-method check just above.
	    if ((methodMask & F_INHERIT_INTER) != 0)
	    	inheritedMethodsViaReflection(clazz) ;
	    if (fieldMask != F_NONE)
	        fieldsViaReflection(clazz) ;
	    
	    // Recursively check the chain for any additional links
	    if ((!resultOnly || exactMatch) && nextObj != null) {
	        if (!resultOnly) M.more("") ;
	        processLinkInChain(nextObj.getClass(), nextObj, "Chained to Class") ;	  
	    }
	}
	
	/**
	 * Query Class using Reflection to determine what this class extends and implements 
	 */
	private void classInheritanceViaReflection(Class<?> clazz, String title) {
	    String implement = "" ;
	    String extend = "";
	    
	    Class<?>[] interfaceArray = clazz.getInterfaces() ;
	    if (interfaceArray.length != 0 ) {
	        // Arrays.toString gives "[interface a.B, interface c.D]". Removing the "interface "
	        // prefixes and the brackets leaves "a.B, c.D".
	        implement = Arrays.toString(interfaceArray).replaceAll("interface ", "");
	        implement = " implements " + implement.substring(1, (implement.length()-1));
	    }
	    
	    Class<?> superClass = clazz.getSuperclass();
	    // java.lang.Object is not shown as a superclass. Interfaces and primitive types have no
	    // superclass, so they get no extends clause.
	    if (superClass != null && Object.class != superClass ) {
	        extend = " extends " + superClass.toString().replace("class ", "");
	    }
	    String listing= clazz.toString() + extend + implement;
	    
	    if (!resultOnly) M.more(title + " -> " + listing);
	}
	
	/**
	 * List Constructor Class matching requested mask and members using Reflection
	 */
	private void constructorsViaReflection(Class<?> clazz) {
	    // List the appropriate methods from the chainedObject 
	    String cnstrHeader = "Constructors - all declared with options "
	        + Parser.mask2s(Query.filterList, constMask & F_ACCESS) ;
	    boolean listPublicProtected = (constMask & F_PUBLIC) != 0 ;
	    boolean listDefaultPrivate = (constMask & F_PRIVATE) != 0 ;	               
        Constructor<?>[] cnstrs = clazz.getDeclaredConstructors();
        boolean fullSignature = (constMask & F_FULLSIG) != 0 ;
        // The simple name is taken from the first constructor and reused for all of them. For
        // example, "nxm.sys.lib.Args" becomes "Args". A nested class keeps its '$' part.
        if (cnstrs.length > 0 ) {
          if (!resultOnly) M.more("\n" + cnstrHeader) ;
          boolean firstConstr = true;
          String cname = "";
          for (Constructor<?> cnstr : cnstrs) {
              if (firstConstr) {
                  cname = cnstr.getName() ;
                  int lastDot = cname.lastIndexOf('.') ;
                  cname = cname.substring(lastDot+1) ;   
                  firstConstr = false;
              }
              // Check to see if we list default (package) and private constructors for class
              int modifiers = cnstr.getModifiers() ;
              // The F_PUBLIC bit covers public and protected members. The F_PRIVATE bit covers
              // package-private and private members. Each member is tested against exactly one of
              // the two.
              if (((modifiers & MODIFIER_PUBLIC_PROTECTED) != 0)
                      ? listPublicProtected
                              : listDefaultPrivate) {
                  if (fullSignature) {
                      String modStr = Modifier.toString(modifiers) ;
                      if (modStr != "") modStr = modStr + " " ;
                      String signature = getSignatureListing(cname, cnstr.getParameters()) ;
                      String listing = modStr + signature ;
                      if (!resultOnly)
                          M.more(INDENT + listing) ;
                      else {
                          listValue = listValue + listing + "," ;  	
                      }
                  }                         
                  else {                       
                      // Without full signatures every constructor prints the same simple name,
                      // once for each overload.
                      String listing = cname;
                      if (!resultOnly)
                          M.more(INDENT + listing, colWidth) ;
                      else {
                          listValue = listValue + listing + "," ;  	
                      }
                  }
              }
          }
          if (!resultOnly && !fullSignature) {
              M.more(2) ;
          }
        }
	}
	
	/**
	 * List Methods matching requested mask and members using Reflection
	 */
	private void methodsViaReflection(Class<?> clazz) {
	    String methodHeader = "Methods - all declared with options " + Parser.mask2s(Query.filterList, methodMask & F_ACCESS);
	    boolean listPublicProtected = (methodMask & F_PUBLIC) != 0 ;
	    boolean listDefaultPrivate = (methodMask & F_PRIVATE) != 0 ;
	    ArrayList<String> namesToSort = new ArrayList<String>() ;
	    
	    try {
	        Method[] mthds = clazz.getDeclaredMethods();
	        if (mthds.length > 0) {
	            if (!resultOnly) M.more("\n" + methodHeader);
	            for (Method mthd : mthds) {
	                // Check to see if we list default (package) and private methods for class
	                int modifiers = mthd.getModifiers();
	                if (((modifiers & MODIFIER_PUBLIC_PROTECTED) != 0)
	                        ? listPublicProtected
	                                : listDefaultPrivate) {
	                    String mname = mthd.getName() ;	  
	                    // When a flag is off, its test passes. So with a leading '*' both tests
	                    // pass and every name that passed the access filter is listed.
	                    if ((!startsWith || mname.toLowerCase().startsWith(memberName))
	                            && (!exactMatch || mname.toLowerCase().equals(memberName))) {	      
	                        if ((methodMask & F_FULLSIG) != 0) {
	                            String modStr = Modifier.toString(modifiers) ;
	                            if (modStr != "") modStr = modStr + " " ;
	                            String signature = getSignatureListing(mname, mthd.getParameters());
	                            String rtype = mthd.getReturnType().toString() ;
	                            rtype = rtype.replace("class ", "") ;
	                            String listing = modStr + rtype + " " + signature ;
	                            if (!resultOnly)
	                                M.more(INDENT + listing);
	                            else {
	                                listValue = listValue + listing + "," ;  	
	                            }
	                        }                         
	                        else {                       
	                            // Names are collected and printed sorted only in short form. Full
	                            // signatures are printed in declaration order as they are found.
	                            namesToSort.add(mname);
	                        }   			  
	                    }
	                }
	            }
	            // Query is not listing Full Signatures, so sort and list names now
	            if (!namesToSort.isEmpty()) {
	                sortAndListNames(namesToSort);	        	
	            }  
	        }
	    } catch (Exception e) {
	        M.warning("New Query via Reflection Method code Exception, please report " + e) ;   
	    }
	}
	
	/**
	 * Basic routine to list the Parameters for testing Member signatures
	 */
	private String getSignatureListing(String name, Parameter[] params) {
		String paramStr = "";
		if (params.length > 0 ) {
			paramStr = Arrays.toString(params);
			// Arrays.toString wraps the parameters in brackets. For example, "[int arg0, class
			// java.lang.String arg1]" becomes "int arg0, java.lang.String arg1". Names like arg0
			// appear when the class was compiled without parameter names.
			paramStr = paramStr.substring(1, (paramStr.length()-1));
			paramStr = paramStr.replaceAll("class ", "");
		}
		return name + "(" + paramStr + ")";
	}
	
	/**
	 * List Fields matching requested mask and members using Reflection
	 */
	private void fieldsViaReflection(Class<?> clazz) {
	    // List the appropriate fields from the chainedObject             
	    String fieldHeader = "Fields - all declared with options "
	        + Parser.mask2s(Query.filterList, fieldMask & F_ACCESS) ;
	    // The header is printed only once something matches, so a class with no matching fields
	    // prints nothing at all.
	    boolean needHeader = !resultOnly ;
	    boolean listPublicProtected = (fieldMask & F_PUBLIC) != 0 ;
	    boolean listDefaultPrivate = (fieldMask & F_PRIVATE) != 0 ;
	    ArrayList<String> namesToSort = new ArrayList<String>() ;

	    Field[] fields = clazz.getDeclaredFields();
        if ( fields.length > 0 ) {
            for (Field fld : fields) {
                // Check to see if we list default (package) and private fields for class
                int modifiers = fld.getModifiers();
                if (((modifiers & MODIFIER_PUBLIC_PROTECTED) != 0)
                        ? listPublicProtected
                                : listDefaultPrivate) {
                    String fname = fld.getName();
                    if ((!startsWith || fname.toLowerCase().startsWith(memberName))
                            && (!exactMatch || fname.toLowerCase().equals(memberName))) {
                        // Only list header for group if there will be something to list
                        if (needHeader) {
                            M.more("\n" + fieldHeader) ;
                            needHeader = false ;
                        }
                        if ((fieldMask & F_FULLSIG) != 0) {
                            String modStr = Modifier.toString(modifiers);
                            if (modStr != "") modStr = modStr + " ";
                            String ftype = fld.getType().toString();
                            ftype = ftype.replace("class ", "");
                            
                            // Check for constants and get their value
                            String value="";
                            // Only static final fields show a value. They are read with get(null)
                            // after access is forced open. Any failure, including a null value,
                            // leaves the value text empty.
                            if ((modifiers & Modifier.FINAL)!=0 && (modifiers & Modifier.STATIC)!=0) {
                            	fld.setAccessible(true);
                            	try {
                            		value = " = " + fld.get(null).toString();
                            	} catch (Exception e) {}
                            }                         
                            String listing = modStr + ftype + " " + fname + value;
                            if (!resultOnly)
                                M.more(INDENT + listing) ;
                            else {
                                listValue = listValue + listing + "," ;  	
                            }
                        }                         
                        else {                       
                            namesToSort.add(fname);
                        }   			
                    }
                }
            }
        }
        // Query is not listing Full Signatures, so sort and list names now
        if (!namesToSort.isEmpty()) {
            sortAndListNames(namesToSort);	        
        }
	}
	
	/**
	 * List Inherited Methods matching requested mask and members using Reflection
	 */
	private void inheritedMethodsViaReflection(Class<?> clazz) {
	    // List the appropriate methods from the chainedObject             
	    String methodHeader = "Inherited Methods - declared with options "
	        + Parser.mask2s(Query.filterList, methodMask & F_INHERIT_INTER) ;
	    boolean needHeader = !resultOnly ;
	    boolean notListInherited = (methodMask & F_INHERIT) == 0 ;
	    boolean notListInterface = (methodMask & F_INTER) == 0 ;
	    ArrayList<String> namesToSort = new ArrayList<String>() ;

	    try {
	        // getMethods returns only public methods, including those inherited from superclasses
	        // and interfaces. Methods declared in this class or in Object are skipped.
	        Method[] mthds = clazz.getMethods();
	        if ( mthds.length > 0 ) {
	            for (Method mthd : mthds) {
	                Class<?> mthdClass = mthd.getDeclaringClass();
	                if (!mthdClass.equals(clazz) && Object.class != mthdClass) {		   
	                    boolean isInterface = mthdClass.isInterface() ; 
	                    // Interface methods always pass the inheritance test. When F_INTER is off,
	                    // an interface method is still listed if it is a default method.
	                    if ((!notListInherited || isInterface)
	                            && (!notListInterface || !isInterface || mthd.isDefault())) {
	                        String mname = mthd.getName() ;
	                        if ((!startsWith || mname.toLowerCase().startsWith(memberName))
	                                && (!exactMatch || mname.toLowerCase().equals(memberName))) {
	                            // Only list header for group if there will be something to list
	                            if (needHeader) {
	                                M.more("\n" + methodHeader) ;
	                                needHeader = false ;
	                            }
	                            // Here full signatures depend only on an explicit FullSig request,
	                            // not on the default mask. This keeps the inherited list short
	                            // unless the user asks for it.
	                            if (userFullSig) {
	                                // The list Modifiers, Signature and Return Type
	                                int modifiers = mthd.getModifiers();	                        		  
	                                String modStr = Modifier.toString(modifiers) ;
	                                String signature = getSignatureListing(mname, mthd.getParameters());
	                                String rtype = mthd.getReturnType().toString() ;
	                                rtype = rtype.replace("class ", "") ;
	                                // Unlike the other listings, a space is always added after the
	                                // modifiers, even when there are none.
	                                String listing = modStr + " " + rtype + " " + signature ;
	                                if (!resultOnly)
	                                    M.more(INDENT + listing);
	                                else {
	                                    listValue = listValue + listing + "," ;  	
	                                }
	                            }
	                            else {	
	                                namesToSort.add(mname);
	                            }
	                        }
	                    }
	                }
	            }
	            // Query did not list Full Signatures, so sort and list names now
	            if (!namesToSort.isEmpty()) {
	                sortAndListNames(namesToSort);	        	
	            }
	        }
	    } catch (Exception e) {
	        M.warning("New Query via Reflection Inherited Method code Exception, please report " + e) ;   
	    }
	}
	
	/**
	 * Sort and List Name in for when those Names were found using reflection
	 * @param namesToSort
	 */
	private void sortAndListNames(ArrayList<String> namesToSort) {		
        if (!namesToSort.isEmpty()) {
            String[] sortedNames = namesToSort.toArray(new
                    String[namesToSort.size()]) ;
            // The sort is plain String order, so uppercase names come before lowercase ones.
            Arrays.sort(sortedNames);

            // Listing Names to sysout or if requested into result string
            for (String listing : sortedNames) {
                if (!resultOnly)
                    M.more(INDENT + listing, colWidth) ;
                else {
                    listValue = listValue + listing + "," ;  	
                }
            }
        }
        // This runs even when the list is empty, so listing mode always ends the group with this
        // call.
        if (!resultOnly) M.more(2) ;
	}

	public Object nextChainedObject( Object object )
	{
		Object nextObject = null ;
		// Only Chainable objects continue the chain. A null object or any other type ends it.
		if (object instanceof Chainable)
		{
			nextObject = ((Chainable)object).getNextLink() ;
		}

		return nextObject ;			// Return null meaning no more in chain to interrogate
	}
	
	/**
	 * Change whether pure Code was used or Java Meta data was used to provide 
	 * correct listings for full signatures of fields and methods.
	 * @param enable Set to true or false
	 */
	public static void setPureReflectionCodeOnly(boolean enable) {
		// This is static, so it applies to every Query instance in the process.
		pureReflectionCodeOnly = enable;
	}

	/**
	 * Returns whether Pure Reflection Code is being used by Query
	 * @return true if pure Reflection code is being used.
	 */
	public static boolean isPureReflectionCodeOnly() {
		return pureReflectionCodeOnly;
	}
	
	/**
	 * Construct the JavaDocs file name for a class.
	 * Restricted to nxm.* classes, returns null otherwise.
	 * Compares nxm* classes names to represent the same directory path.
	 */
	private String getJavaDocsFilename(String fname) {
		if (fname == null) return null;
		String fileName = fname;
		// All our provided APIs begin with nxm. and module based package
		// Internal Java classes and Extensions (javax.*,com.*) usage restricted
		if (fileName.startsWith("nxm.")) {
			// All NMC packages follow pattern nxm.name.[libname.]{libclassname}
			String opt = fileName.substring(4,fileName.indexOf('.',4)) ;
			fileName = Shell.getNmRoot() + "htdocs" + java.io.File.separator
					+"api" + java.io.File.separator
					+ opt + java.io.File.separator
					+ fileName ;
			fileName = fileName.replace('.', java.io.File.separatorChar) + ".html" ;					
		} else fileName = null;
		return fileName;
	}

	/**
	 * Do Query information based on clas.
	 */
	public void doQuery( Class<?> clas, Object object )
	{
		M.terminal.more(1) ;
		doQuery( clas,object,"ClassName" ) ;
		M.terminal.more(9) ;
	}
	
	/**
	 * Do Query information based on clas.
	 * Recursive for getting all chains. First pass starts with object
	 * to instantiate the object pointed to in the chain and proceeds
	 * on from there.
	 */
	private void doQuery( Class<?> clas, Object object, String title )
	{
		// Get the next object in the chain, must be of type chainable.
		Object nextObj = nextChainedObject( object ) ;

		M.more( title + " -> " + clas.getName() ) ;
		if ( Keyable.class.isAssignableFrom( clas ) ){
			M.more( " *** Class implements Keyable, setKey and getKey may override methods ***" ) ;
		}

		doQueryClass( clas, memberName ) ;
		M.more(2) ;

		// Recursively check the chain for any additional links
		if (nextObj != null) {
			M.more("") ;
			doQuery(nextObj.getClass(), nextObj, "Chained to Class") ;	
		}
	}

	/**
	 * Query a specific class for the members.  Wildcarded ('*') is ok.
	 */
	private void doQueryClass( Class<?> clazz, String name ){

		String constHeader = "Constructors - all declared with options " + Parser.mask2s(Query.filterList, constMask) ;
		String methodHeader = "Methods - all declared with options " + Parser.mask2s(Query.filterList, methodMask) ;
		String fieldHeader = "Fields - all declared with options " + Parser.mask2s(Query.filterList, fieldMask) ;

		List<Constructor<?>> consts = new ArrayList<Constructor<?>>() ;
		List<Method> methods = new ArrayList<Method>() ;
		List<Field> fields = new ArrayList<Field>() ;

		// It's a wildcard, so populate the lists with the appropriate fields,
		// methods, etc.
		if( name.indexOf( "*" ) >= 0 ){
			// Handle the list of public constructors
			consts.addAll( Arrays.asList( clazz.getConstructors() ) ) ;

			// Handle the list of public methods including inherited
			methods.addAll( Arrays.asList( clazz.getMethods() ) ) ;

			// Handle the list of public fields
			fields.addAll( Arrays.asList( clazz.getFields() ) ) ;

			// Handle the list of non-public constructors
			consts.addAll( (Collection<? extends Constructor<?>>) removePublic( clazz.getDeclaredConstructors() ) ) ;

			// Handle the list of non-public methods
			methods.addAll( (Collection<? extends Method>) removePublic( clazz.getDeclaredMethods() ) ) ;

			// Handle the list of non-public fields
			fields.addAll( (Collection<? extends Field>) removePublic( clazz.getDeclaredFields() ) ) ;

			// To take care of all the masking and the wildcards, populate the
			// appropriate lists based on filter options and wildcards.
			String[] sortedConsts = sortNames( clazz, consts.toArray( new Member[0] ), name, constMask ) ;
			String[] sortedMethods = sortNames( clazz, methods.toArray( new Member[0] ), name, methodMask ) ;
			String[] sortedFields = sortNames( clazz, fields.toArray( new Member[0] ), name, fieldMask ) ;

			// List the appropriate information
			listInfo( constHeader, sortedConsts, clazz, constMask ) ;
			listInfo( methodHeader, sortedMethods, clazz, methodMask ) ;
			listInfo( fieldHeader, sortedFields, clazz, fieldMask ) ;
		}
		else if( clazz.equals( nxm.sys.lib.Table.class ) || clazz.equals( KeyVector.class ) ){
			M.more( " *** Only getKey and setKey can be used ***" ) ;
			M.more(2) ;
		}
		// Finally see if it's some array type?  Well, "array" type is handled
		// via getClass().getSize().  So notify the user to do so?
		else if( clazz.isArray() ){
			M.more( " *** Only getSize() and array access methods can be used ***" ) ;
			M.more(2) ;
		}
		else {
			// Determine whether a regular member query or something more specific
			// like a method or an array element or a getXXX and setXXX method.

			// The name has to exist, thus default to * if all else fails
			String key = name.equals("*") ? null : name ;
			Class<?>[] types = null ;
			// findMembers resolves the name against the class. The results are then split by kind
			// so each kind can be filtered with its own mask.
			Member[] members = KeyObject.findMembers( clazz, key, types, false ) ;

			// Arrange so members can be sorted and listed
			for (Member member : members) {
				if (member instanceof Constructor<?>) consts.add((Constructor<?>) member) ;
				else if (member instanceof Method) methods.add((Method) member) ;
				else if (member instanceof Field) fields.add((Field) member) ;
			}

			// To take care of all the masking and the wildcards, populate the
			// appropriate lists based on filter options and wildcards.
			String[] sortedConsts = sortNames( clazz, consts.toArray( new Member[0] ), name, constMask ) ;
			String[] sortedMethods = sortNames( clazz, methods.toArray( new Member[0] ), name, methodMask ) ;
			String[] sortedFields = sortNames( clazz, fields.toArray( new Member[0] ), name, fieldMask ) ;

			// List the appropriate information
			listInfo( constHeader, sortedConsts, clazz, constMask ) ;
			listInfo( methodHeader, sortedMethods, clazz, methodMask ) ;
			listInfo( fieldHeader, sortedFields, clazz, fieldMask ) ;
		}
	}

	/**
	 * Remove public entries from members
	 */
	private static List<? extends Member> removePublic( Member[] members )
	{
		List<Member> list = new ArrayList<Member>() ;
		for (Member member : members) {
			if ( !Modifier.isPublic( member.getModifiers() ) ) {
				list.add( member ) ;
			}
		}

		return list ;
	}

	/**
	 * List the members
	 */
	private void listInfo( String header, String[] list, Class<?> clazz, int mask )
	{
		// A zero mask means this group was switched off, so neither the listing nor the result
		// string gets its entries.
		if( mask == 0 )return ;

		// The following is for the "setting" a query list result
		if( listName != null )
		{
			for (int i = 0; i < list.length; i ++)
			{
				// The first entry is stored as is, and later ones are joined with a leading comma,
				// so the result has no trailing comma.
				if( listValue == null )
				{
					listValue = list[i] ;
				}
				else
				{
					listValue = listValue + "," + list[i] ;
				}
			}
		}

		// The following is for the listing of the query
		else
		{
			M.more( " " + header + " (" + list.length + ") -> " ) ;
			for (int i = 0; i < list.length; i ++)
			{
				M.more( INDENT + list[i] , colWidth) ;
			}
			M.more(2) ;
		}
	}

	/**
	 * Get the class types to use to check for methods
	 * The passed in types must match exactly, that is
	 * a subclass of A will not match!!
	 */
	private static Class<?>[] getTypes( String args )
	{
		Class<?>[] params = null ;

		// Get the parameter types if any
		args = args.trim() ;
		// Surrounding parentheses are optional. "(int, String)" and "int, String" give the same
		// result.
		if( args.startsWith( "(" ) && args.endsWith( ")" ) ){
			args = args.substring( 1, args.length() - 1 ) ;
		}

		String[] paramStrs = args.split( "," ) ;
		// An empty list, such as "()", gives a zero-length array, which matches only members with
		// no parameters. An unknown type gives null, and then sortNames accepts every overload
		// with a matching name.
		if( paramStrs.length != 1 || paramStrs[0].trim().length() != 0 ){
			params = new Class[paramStrs.length] ;
	
			for( int i = 0; i < params.length; i++ ){
				params[i] = getClass( paramStrs[i].trim() ) ;
				
				if( params[i] == null ){
					Shell.warning( "Unknown type '" + paramStrs[i] + "'." ) ;
					// Not worth processing other parameters
					params = null ;
					break ;
				}
			}
		}
		// Although there is a parameter list ON PURPOSE, we assume that
		// something will match (e.g. "()").
		else
		{
			// Lets get to a non-null but length 0 array.
			params = new Class[0] ;
		}

		return params ;
	}

	/**
	 * Create a list of Modifier members that match the glob name according to
	 * the masks.  No further processing of the ArrayList of Strings is done.
	 */
	private static String[] sortNames( Class<?> clazz, Member[] objArray, String memberName, int mask )
	{
		ArrayList<String> nameList = new ArrayList<String>();

		boolean all = memberName.equals("*" ) ;
		
		// A parameter list means an exact match is requested
		boolean exact = memberName.indexOf( '(' ) >= 0 ;
		boolean fullSig = (mask & F_FULLSIG) != 0;

		// If the member is glob matching then we reset the member name
		// to everything before the star.
		int istar = memberName.indexOf("*");
		if( istar > 0 ){
			memberName = memberName.substring( 0, istar ) ;
		}

		// Needed to do reflection code later on.
		Class<?>[] params = null ;
		if( exact ){
			int pStart = memberName.indexOf( '(' ) ;
			int pEnd = memberName.indexOf( ')' ) ;
			if( pEnd > 0 ){
				params = getTypes( memberName.substring( pStart + 1, pEnd ) ) ;
			}
			memberName = memberName.substring( 0, pStart ).trim() ;
		}
		
		// In the event of star globbing
		String memberNameUC = memberName.toUpperCase();
		String memberNameCS = memberName;

		// Process
		try
		{
			for (int i = 0; i < objArray.length; i++)
			{
				Member member = objArray[i];

				String sig = member.toString();
				String name = member.getName();
				int mods = member.getModifiers();

				String signame = fullSig ? sig : name;
				// A member declared by an interface counts only as an interface member, not as an
				// inherited one, so F_INHERIT and F_INTER filter it independently.
				boolean isInherited = member.getDeclaringClass() != clazz;
				boolean isInterface = isInherited && member.getDeclaringClass().isInterface();
				if (isInterface) isInherited = false;
				
				// Constructors are matched under the name "<init>". The displayed text still uses
				// the real name or signature.
				if (member instanceof Constructor<?>) name = "<init>";

				// Retain only those elements in the result that match the Modifier
				// Filters.  A false MaskFilter result means we don't list that
				// modifier at all.
				if ((!Modifier.isPrivate(mods) || (mask & F_PRIVATE) != 0)
				 && (!Modifier.isPublic(mods)  || (mask & F_PUBLIC) != 0)
				 && (!isInherited || (mask & F_INHERIT) != 0)
				 && (!isInterface || (mask & F_INTER) != 0))
				{
					// All takes precedence
					if (all) nameList.add(signame ) ;

					// Matching fields has no ()
					else if (member instanceof Field && name.equals(memberNameCS)) {
						nameList.add(signame);
					}

					// Matching constructor or method name with ()
					else if (exact && name.equals(memberNameCS)) {
						if (params != null) {
							Class<?>[] methParams = null;
							if (member instanceof Method) {
								methParams = ((Method) member).getParameterTypes();
							}
							else if (member instanceof Constructor<?>) {
								methParams = ((Constructor<?>) member).getParameterTypes();
							}
							else {
								// Treat this like a full signatuire
								nameList.add(sig);
								break;
							}

							// They can match when the length is zero.
							if (methParams.length == params.length) {
								boolean match = true;

								// Types must be equal, not just assignable, so a subclass argument
								// type does not match.
								for( int j = 0; j < params.length; j++ )
								{
									match = match && params[j].equals( methParams[j] ) ;
								}

								if (match) nameList.add( signame ) ;
							}
						}
						else nameList.add( signame ) ;
					}

					// Star globbed member name case, works for fields as well as methods
					else if (!exact && name.toUpperCase().startsWith(memberNameUC))
					{
						nameList.add( signame ) ;
					}
				}
			}
		}
		catch( IllegalArgumentException e )
		{
			Shell.warning( "Can not load an array of " + objArray.getClass() ) ;
		}

		// Create a String array representation of the list and sort it.
		String[] sortedList = nameList.toArray( new String[0] );
		Arrays.sort( sortedList );

		return sortedList;
	}

	/**
	 * If a specific command has been used instead (without the $ of course),
	 * examine the package from which it was derived
	 */
	private static Class<?> getClass( String className )
	{
		// Prefixes are tried in order and the first class that loads wins. The empty prefix comes
		// first, so fully qualified names take precedence.
		final String[] PACKAGE_SEARCH =
		{
				"",
				"java.lang.",
				"java.util.",
				"nxm.sys.inc.",
				"nxm.sys.lib.",
				"nxm.sys.libg.",
				"nxm.sys.libm.",
				"nxm.sys.net."
		} ;
		
		Class<?> clazz = null ;
		// Primitive type names are mapped directly because Class.forName cannot load them. For a
		// matched primitive, the package search below is skipped.
		if (className.equals("long")) 		clazz = long.class;
		if (className.equals("int")) 		clazz = int.class;
		if (className.equals("short")) 		clazz = short.class;
		if (className.equals("char")) 		clazz = char.class;
		if (className.equals("byte")) 		clazz = byte.class;
		if (className.equals("double")) 	clazz = double.class;
		if (className.equals("float")) 		clazz = float.class;
		if (className.equals("boolean")) 	clazz = boolean.class;

		for( int i = 0; clazz == null && i < PACKAGE_SEARCH.length; i++ ){
			try
			{
				clazz = Class.forName( PACKAGE_SEARCH[i] + className ) ;
			}
			catch( Exception e )
			{
				// Do nothing
			}
		}

		return clazz ;
	}
}
