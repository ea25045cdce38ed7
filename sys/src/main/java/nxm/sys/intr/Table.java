package nxm.sys.intr;

import java.util.Arrays;
import java.util.TreeSet;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.Util;
import nxm.sys.lib.XmlFile;

// Performs a table function (list, copy, create, merge, load, save, ...) selected by FUNC=.
public class Table extends Intrinsic {
    /**
     * Functions in this set never read TAB= as an input table; for most of them TAB= names the
     * output result. Matching is exact, so each modifier combination such as LOAD/O/C needs its
     * own entry.
     */
    private static final TreeSet<String> FUNCS_TABLE_NOT_INPUT = new TreeSet<String>(Arrays.asList(
		"CREATE",
		"GETDEFAULTFLAGS",
		"GETDEFAULTMODE",
		"LOAD",
		"LOAD/O",
		"LOAD/O/C",
		"LOAD/C/O",
		"LOAD/T",
		"LOAD/X",
		"LOADCFG",
		"LOADCFG/C",
		"LOADCFG/D",
		"LOADCFG/C/D",
		"LOADCFG/D/C",
		"MERGE",
		"MERGE/L",
		"MERGE/R",
		"SETDEFAULTFLAGS",
		"SETDEFAULTMODE"
	));
    
    // Keep the table flags list in order, even if you have to break it down into different strings.
    private static final String flagsList = "AutoReadPrev,AutoWritePrev,Add,ReadOnly,Force,AddRoot,CaseSensitive,ExceptionOnNull,DisableEscapeSequences,OnlyDotIntoSubTables,CheckMalformed,SerializeTimeAsTColon,IgnoreEmptyInserts,InlineTypeConversion,InlineResultsConversion,PermitNull,KeepJavaNumericType,SerializeWithOriginalFlags,DisableConsistentHandlingOfWhiteSpace,OnlyJavaNumericSerialization,QuotedKeysSerialization,AllowDotsInKeys";
	
	@Override
    public int process() {
        nxm.sys.lib.Table tab = null;
        String func = MA.getU("FUNC", "LIST");
        String label;  // value label
        
        // If this is a TABLE function that can work with an input table, get the input table. Usually input tables
        // are specified via TAB=. However sometimes the input table is specified via a differently named keyword.
        // In particular the MERGE function requires two input tables.
        if (!FUNCS_TABLE_NOT_INPUT.contains(func)) {
            tab = MA.getTable("TAB");
            // EQUALS accepts a missing TAB= because its comparison treats a null table as a valid
            // operand.
            if (tab == null && !func.equals("EQUALS")) {
				M.error("TABLE: TAB= is required for FUNC=" + func);
			}
        }
        
		// LOADCFG must be tested before the startsWith("LOAD") branch, or LOAD would catch it.
		if (func.equals("LIST")) {
            Results.listMultipleResult(M, tab, "*", 0, true);
		} else if (func.equals("COPY")) {
            label = MA.getUQ("P3");
            // The result is rebuilt from the string form, so it is a separate object from the
            // source table.
            nxm.sys.lib.Table tabout = new nxm.sys.lib.Table(tab.toString());
            MR.put(label, tabout);
		} else if (func.equals("CREATE")) {
            label = MA.getUQ("TAB");
            nxm.sys.lib.Table newtab;
            if (MA.isPresent("P3")) {
				newtab = MA.getTable("P3");
			} else {
				newtab = new nxm.sys.lib.Table();
			}
            MR.put(label, newtab);
		} else if (func.startsWith("MERGE")) { // Func can be MERGE, MERGE/R, MERGE/L
            nxm.sys.lib.Table tab2 = MA.getTable("P3");
            if (tab2 == null) {
				M.warning("Missing table1 -> Usage: 'TABLE <out> MERGE <table1> <table2>'");
			}

            nxm.sys.lib.Table tab3 = MA.getTable("P4");
            if (tab3 == null) {
				M.warning("Missing table2 -> Usage: 'TABLE <out> MERGE <table1> <table2>'");
			}
			
			// Merge non-recursively by default. If the MERGE/R version was invoked, merge recursively.
			boolean recurse = false;
			// func starts with MERGE, so any "/R" is found past index 0. MERGE and MERGE/L both
			// merge non-recursively.
			if (func.indexOf("/R")>0) {
				recurse = true;
			}
			
			nxm.sys.lib.Table tabout = nxm.sys.lib.Table.merge(tab2, tab3, recurse);
			String label2 = MA.getUQ("TAB");
			MR.put(label2, tabout);
        } else if (func.equals("EQUALS")) {
            // Are two tables equal?
            nxm.sys.lib.Table tab2 = MA.getTable("P3");
            label = MA.getU("P4");
            boolean equal = true;
            // If both tables are non-null, check for all-around equality.
            // If both tables are the same object, they are equal. Pretty
            //      obvious, I guess.
            // If both tables are different objects, we need to iterate
            //      through both to check for same keys and same values.
            if (tab != tab2) {
                // When both are null, tab == tab2 and the tables count as equal. When only one is
                // null, they are unequal.
                if (tab == null || tab2 == null) {
                    equal = false;  // one table is null, the other isn't
                } else {
                    // Because the sizes match, walking only tab's keys is enough for the value
                    // check.
                    if (tab.size() != tab2.size()) {
                        equal = false;
                    } else {
                        String[] keys = tab.getKeys();
                        // The loop stops at the first value that differs.
                        for (int i = 0; equal && i < keys.length; i++) {
                            equal = Util.equals(tab.getO(keys[i]), tab2.getO(keys[i]));
                        }
                    }
                }
            }
            // An empty or missing P4 prints the result instead of storing it.
            if (label != null && label.length() != 0) {
				MR.put(label, equal);
			} else {
				M.println("Table: Equal=" + equal);
			}
        } else if (func.equals("GETKEY")) {
            String key = MA.getU("P3");
            // Without P4 the key is listed rather than stored.
            label = MA.getU("P4", null);
            Object value = tab.getx(key);
            if (label != null)
                MR.put(label, value);
            else
                Results.listSingleResult(M, tab, key, 0, true);
        } else if (func.equals("SETKEY")) {
            String key = MA.getU("P3");
            Object value = MA.getO("P4", null);
            tab.putx(key, value);
        } else if (func.equals("SETMODE")) {
            String tabMode = MA.getS("P3");
            tab.setMode(tabMode);
        } else if (func.equals("GETMODE")) {
            String modeName = tab.getModeName();
            MR.setKey(MA.getU("P3"), modeName);
            if (verbose) {
				M.info("Table mode = " + modeName);
			}
        } else if (func.equals("SETFLAGS")) {
            String tabFlags = MA.getS("P3");
            tab.setFlags(tabFlags);
        } else if (func.equals("GETFLAGS")) {
            String tabFlags = tab.getFlags();
            MR.setKey(MA.getU("P3"), tabFlags);
            if (verbose) {
				M.info("Table flags = " + tabFlags);
			}
        } else if (func.equals("SETDEFAULTMODE")) {
            String tabMode = MA.getS("P3");
            nxm.sys.lib.Table.setDefaultMode(tabMode);
        } else if (func.equals("GETDEFAULTMODE")) {
            String defModeName = nxm.sys.lib.Table.getDefaultModeName();
            MR.setKey(MA.getU("P3"), defModeName);
            if (verbose) {
				M.info("Default table mode = " + defModeName);
			}
        } else if (func.equals("SETDEFAULTFLAGS")) {
            String tabFlags = MA.getS("P3");
            nxm.sys.lib.Table.setDefaultFlags(tabFlags);
        } else if (func.equals("GETDEFAULTFLAGS")) {
            String defTableFlags = nxm.sys.lib.Table.getDefaultFlags();
            MR.setKey(MA.getU("P3"), defTableFlags);
            if (verbose) {
				M.info("Default table flags = " + defTableFlags);
			}
        } else if (func.equals("GETSIZE")) {
            int tabSize = tab.getSize();
            MR.setKey(MA.getU("P3"), Convert.l2o(tabSize));
            if (verbose) {
				M.info("Table size = " + tabSize);
			}
        } else if (func.equals("GETESCAPEDSTRING")) {
             MR.setKey(MA.getU("P3"), tab.getEscapedString());
        } else if (func.startsWith("GETKEYS")) { // Can only be GETKEYS, GETKEYS/S, GETKEYS/R
            String[] keys = tab.getKeys();
            if (func.indexOf("/R") > 0) {
                // Reverses in place by swapping the ends toward the middle. With 5 keys, 0 and 4
                // swap, then 1 and 3, and 2 stays.
                for (int i = 0; i < keys.length / 2; ++i) {
                    String temp = keys[i];
                    keys[i] = keys[keys.length-i-1];
                    keys[keys.length-i-1] = temp;
                }
            }
            
			Object value;
			// /S joins the keys into one comma-separated string; otherwise the array itself is
			// stored.
			if (func.indexOf("/S") > 0) {
				value = StringUtil.join(keys, ",");
			} else {
				value = (Object) keys;
			}

            MR.setKey(MA.getU("P3"), value);
        } else if (func.startsWith("GETVALUESS")) { // GETVALUESS or GETVALUESS/S
            String[] values = tab.getValuesS();

			Object value;
			if (func.indexOf("/S") > 0) {
				value = StringUtil.join(values, ",");
			} else {
				value = (Object) values;
			}

            MR.setKey(MA.getU("P3"), value);
        } else if (func.startsWith("SORT")) { // SORT,SORT/R,SORT/K
            // Modifiers are found with indexOf, so /R works in either position, as in SORT/R/K or
            // SORT/K/R.
            boolean reverse = func.indexOf("/R") > 0;
            if (func.indexOf("/K") > 0) {
                tab.sortByKey(reverse);
			} else if (func.indexOf("/V") > 0) {
                M.warning("TABLE: Function SORT/V not implemented yet.");
            } else {
				// Not sorting by either the keys or values!
                M.error("TABLE: The SORT function requires either the /K or /V modifier.");
			}
        } else if (func.startsWith("LOADCFG")) { // LOADCFG or LOADCFG/C for case-sensitive key names
			TextFile inFile = MA.getTextFile("P3");
			// Modifiers are found anywhere in func. /D is passed on as the merge argument.
			boolean cs = func.contains("/C"); // /C is for case-sensitive
			boolean merge = func.contains("/D");
			inFile.open(8192);
			String[] allLines = inFile.readAllLines();
			inFile.close();
			MR.put(MA.getUQ("TAB"), nxm.sys.lib.Table.fromConfigFile(allLines, cs, merge));
        } else if (func.equals("SAVECFG")) {
			tab = MA.getTable("TAB");
			TextFile outFile = MA.getTextFile("P3");
			outFile.open(2);
			String[] allLines = tab.toConfigFile();
			for (String line: allLines) {
				outFile.writeln(line);
			}
			outFile.close();
        } else if (func.startsWith("LOAD")) { // LOAD,LOAD/X,LOAD/T,LOAD/O
			
			// Flags on the loaded table are only overridden when /FLAGS is given explicitly. The
			// mask below falls back to the default flags.
			boolean hasFlags = MA.isPresent("/FLAGS");
			// Each name's position in flagsList selects its bit, which is why that order must not
			// change.
			int tabFlags = MA.getOptionMask("/FLAGS", flagsList, nxm.sys.lib.Table.getDefaultFlagsInt());
			nxm.sys.lib.Table inTable = null;
			// First load the file as a table if we're loading a regular NA file in Table format.
			if (func.indexOf("/T") > 0) {
				if (hasFlags) {
					inTable = new nxm.sys.lib.Table(MA.getTextFile("P3"), tabFlags);
				} else {
					inTable = new nxm.sys.lib.Table(MA.getTextFile("P3"));
				}
			} else if (func.indexOf("/X") > 0) {
				// If we're reading an xml file, parse it, convert it to a table, and return the table.
				inTable = XmlFile.fastXmlFileToTable(MA.getTextFile("P3"));
			} else if (func.indexOf("/O") > 0) { // If doing a LOAD/O = (TABLE format)
				inTable = nxm.sys.lib.Table.fromOpalFile(this, MA.getFileName("P3"), func.contains("/C")); // /C is for case-sensitive
			} else {
				// Plain LOAD takes P3 as an existing table.
				inTable = MA.getTable("P3");
			}
            
			// Applied after loading so /FLAGS also covers the /X, /O and plain paths, which take
			// no flags argument.
			if (hasFlags) {
				inTable.setFlags(tabFlags);
			}
			
            label = MA.getUQ("TAB");
            MR.put(label, inTable);
		} else if (func.equals("SAVE")) { // save this table to the given text file.
			boolean hasFlags = MA.isPresent("/FLAGS");
			int tabFlags = MA.getOptionMask("/FLAGS", flagsList, nxm.sys.lib.Table.getDefaultFlagsInt());
			if (hasFlags) {
				tab.setFlags(tabFlags);
			}
				
			TextFile outFile = MA.getTextFile("P3");
			// Dump the table to a file!
			tab.toTextFile(outFile);
        } else if (func.equals("KEYMOD")) {
            String regexToReplace = MA.getU("P3");
            String replacement = MA.getU("P4");
            tab.modifyKeys(regexToReplace, replacement);
        } else {
			M.error("Unsupported table function: " + func);
		}
        return 9;
    }
    
    // This is a wrapper for the new Table.fromOpalFile() with a String[]. This method is deprecated.
    @Deprecated
    @InternalUseOnly
    public static nxm.sys.lib.Table loadOpalTable(TextFile in, boolean keepCase) {
		in.open(1);
		String[] lines = in.readAllLines();
		in.close();
		// The actual parsing is done by the String[] overload.
		return nxm.sys.lib.Table.fromOpalFile(lines, keepCase);
	}
}
