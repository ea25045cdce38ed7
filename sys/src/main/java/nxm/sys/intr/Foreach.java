package nxm.sys.intr;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Keywords;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.SortedIteration;
import nxm.sys.lib.TextFile;

/**
 * Runs one FOREACH step per call: process() picks a source from FUNC and loads the first item into
 * ITEM, and each later doNext() loads the next one until the source runs dry.
 */
public class Foreach extends Intrinsic {
	private Enumeration<?> enumeration;
	private Iterator<?> iterator;
    private Keywords.Iterator kwi;
    private KeyVector.Iterator kvi;
	private DataFile df;
	private TextFile tf;
	private Object[] array;
	private Parser list;
	private String item;
	private Map<?,?> map;
	private boolean reverse;
	private Data data;
	private int index;
	private int size;
	private boolean doValues;

	@Override
	public int process() {
		// Every source field is reset first because doNext() takes the first non-null source, so a
		// field left over from an earlier run would be iterated instead of the new one.
		enumeration = null;
		iterator = null;
        kwi = null;
        kvi = null;
		df = null;
		tf = null;
		array = null;
		list = null;
		map = null;
		data = null;
		index = 0;
		size = 0;
		index = 0;

		// Outside a macro there is no loop to drive, so the command is rewritten as a
		// FOREACH...ENDFOR macro and run, and this call does nothing else.
		if (M.macro == null) {// Not inside a macro, so no iteration.
								// Create and transfer to FOREACH macro.
			String cmd = Macrofunc.enterIntrMacroText(M, "%foreach", MA.getRaw(), "endfor");
			Shell.runCommand(M, cmd);
			return 9;
		}

		String func = MA.getU("FUNC");
		boolean sort = MA.getState("/SORT");
		item = MA.getU("ITEM");
		reverse = MA.getState("/REV");
		// "/V" inside FUNC and the /VAL switch both mean values, so either form picks a map's
		// values instead of its keys.
		doValues = func.indexOf("/V") >= 0 || MA.getState("/VAL"); // old or
																	// new
																	// indication

		if (func.startsWith("INTA")) {// INTABLE or INTAB

            Object obj = MA.getO("IN");
            if ( obj instanceof KeyVector ) {
            	kvi = ((KeyVector) obj).iterator();
            } else {
    			nxm.sys.lib.Table tab = MA.getTable("IN");
    			if (tab == null) {
    				M.error("No table found for INTAB option");
    			}
    			// A KeyVector is walked with its own iterator; any other table is walked over keys
    			// or values, in sorted order when /SORT is set.
    			Collection<?> col = doValues ? tab.values() : tab.keySet();
    			iterator = sort ? new SortedIteration(col): col.iterator();
            }
		} else if (func.startsWith("INDF") || func.startsWith("INF")) {// INFILE
			df = MA.getDataFile("IN");
			df.open();
			data = df.getDataBuffer(1);
		} else if (func.startsWith("INTF")) {// INTFILE TextFile
			tf = MA.getTextFile("IN");
			tf.open(8192);
		} else if (func.startsWith("INLI")) {// INLIST
			list = new Parser(MA.getS("IN"));
			list.setUseSpaceDelimiter(false);
			// For lists and sizes with /REV, index starts at size and counts down, so doNext()
			// decides direction from reverse and the current index.
			size = list.elements();
			index = reverse ? size : 0;
		} else if (func.startsWith("INSI")) {// INSIZE
			size = MA.getL("IN"); // size is used for more than list
			index = reverse ? size : 0; // index will be incremented on "next"
		} else if (func.startsWith("INKW")) {// INKEYWORDS
			df = MA.getDataFile("IN");
			df.open();
			String scope = MA.getU("/SCOPE");
			if ((scope.length() > 0) && (df.keywords.setScope(scope)==0))
				M.error("Could not set scope to " + scope);
			// Keywords are read once into an iterator and the file is closed right away, so df
			// stays null and doNext() never reads data records for INKEYWORDS.
			kwi = df.keywords.iterator();
			df.close();
			df = null;
		} else if (func.startsWith("IN")) {
			Object obj = MA.getO("IN");
			if (obj instanceof Data) {
				// A Data argument is turned into a vector first so it can then match the Map,
				// Collection or array checks below.
				obj = ((Data) obj).toVector(); // convert now to get a useable
												// internal type.
            }
            if ( obj instanceof Map)
                obj = doValues ? ((Map<?,?>) obj).values() : ((Map<?,?>) obj).keySet();
            if ( obj instanceof Collection)
                obj = ((Collection<?>) obj).iterator();
			if (obj instanceof Iterator) {
				iterator = (Iterator) obj;
			} else if (obj instanceof Object[]) {
				array = (Object[]) obj;
			} else if (obj instanceof Enumeration) {
				enumeration = (Enumeration<?>)obj;
			} else  {
				M.error("FOREACH: Type not supported with IN function.");
			}
			if ( array != null )
				index = reverse ? array.length : 0;
		} else
			M.error("Unsupported function: " + func);

		// When the source is empty on the first step, the macro is told to jump past the loop
		// body, which lies after the ENDFOR.
		if (!doNext())
			M.macro.nextIndex = (nextIndex + 1); // May need to skip
													// post ENDFOR
		return 9;
	}

	/**
	 * Process next item by the macro
	 * 
	 * @return true if more work called by macro
	 */
	public boolean doNext() {
        Object key;
        String line;
		if (enumeration != null && enumeration.hasMoreElements()) {
            key = enumeration.nextElement();
            // For the enumeration source, doValues looks the key up in map when one is set.
            if (doValues && map != null)
                MR.put(item, map.get(key)); // as Object
            else
                MR.put(item, key);
		} else if (iterator != null && iterator.hasNext()) {
			MR.put(item, iterator.next());
        }
        else if ( kvi != null && kvi.getNext())
        {
            if (doValues)
                MR.put(item, kvi.value);
            else
                MR.put(item, kvi.key); //TODO: decide it numeric should be converted to Integer.
        }
        else if ( kwi != null && kwi.getNext()) {
            MR.put(item,kwi);
		} else if (df != null && df.read(data) > 0) {
			MR.put(item, data);
        } else if ( tf != null && (line = tf.readProper()) != null) {
			MR.put(item, line);
		} else if (list != null && !reverse && index < size) {
			// list.get is called with the pre-incremented index, so forward items are read at
			// 1..size; reverse reads size down to 1.
			MR.put(item, list.get(++index));
		} else if (list != null && reverse && index > 0) {
			MR.put(item, list.get(index--));
		} else if (array != null && !reverse && index < array.length) {
			// Array and size sources use zero-based indices: forward is 0..n-1 and reverse uses a
			// pre-decrement, so with n=3 reverse gives 2, 1, 0.
			MR.put(item, array[index++]);
		} else if (array != null && reverse && index > 0) {
			MR.put(item, array[--index]);
		} else if (size > 0 && !reverse && index < size) {
			MR.put(item, index++);
		} else if (size > 0 && reverse && index > 0) {
			MR.put(item, --index);
		} else {
			// Open files are closed only once the loop ends; none of the earlier branches close
			// them.
			if (df != null)
				df.close();
			if (tf != null)
				tf.close();
			return false; // no more work to be done by macro
		}
		return true; // more work to be done by macro
	}
	
	/**
	 * An unclosed FOREACH is closed by an implied ENDFOR.
	 */
	public String autoTerminate() { return "ENDFOR"; }

}
