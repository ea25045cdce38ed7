package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Midas;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;

/**
 * RESULTS lists, sets or removes results (the variables of the shell or macro).
 * <pre>
 *   RESULTS                 list all results
 *   RESULTS NAME            list the results matching NAME (* wildcards, A.B for table entries)
 *   RESULTS NAME VALUE      set result NAME to VALUE
 *   RESULTS/DEL NAME        remove result NAME
 * </pre>
 * With /ALL the entries of tables are listed too. The static list methods are used by the other
 * intrinsics that show tables (TABLE, REGISTRY, VERIFY, OPTION).
 */
public class Results extends Intrinsic {

	@Override
	public int process() {
		String name = MA.getU("NAME");
		boolean all = MA.getState("/ALL");
		if (MA.getState("/DEL")) {
			if (name.length() == 0)
				M.error("RESULTS/DEL needs a result name");
			else if (MR.get(name) == null)
				M.warning("Result " + name + " not found");
			else
				MR.remove(name);
		}
		else if (MA.isPresent("VALUE")) {
			MR.put(name, MA.getO("VALUE"));
		}
		else if (name.length() == 0) {
			listMultipleResult(M, MR, "*", 0, all);
		}
		else if (name.indexOf('*') >= 0) {
			int dot = name.lastIndexOf('.');
			Table tbl = (dot > 0) ? MR.getTable(name.substring(0, dot)) : MR;
			if (tbl == null)
				M.warning("Result " + name.substring(0, dot) + " is not a table");
			else
				listMultipleResult(M, tbl, name.substring(dot + 1), 0, all);
		}
		else if (MR.get(name) == null) {
			M.warning("Result " + name + " not found");
		}
		else {
			listSingleResult(M, MR, name, 0, true);
		}
		return 9;
	}

	/**
	 * Lists one entry of a table as "NAME = value"; a table value is followed by its entries when
	 * all is set.
	 *
	 * @param level indent level of the listing
	 */
	public static void listSingleResult(Midas M, Table table, String key, int level, boolean all) {
		doMultiple(M, key, table.get(key), null, level, all, 0, -1, false, true);
	}

	/**
	 * Lists the entries of a table whose names match a pattern (* wildcards).
	 */
	public static void listMultipleResult(Midas M, Table table, String pattern, int level, boolean all) {
		if (table == null) {
			M.warning("No table to list");
			return;
		}
		for (String key : table.getKeys()) {
			if (pattern == null || pattern.equals("*") || matches(pattern, key))
				listSingleResult(M, table, key, level, all);
		}
	}

	/**
	 * Lists a named value, and for a table value its entries.
	 *
	 * @param M        the context
	 * @param name     name shown for the value
	 * @param value    the value (a Table lists its entries)
	 * @param pattern  pattern of the entry names to list (null for all)
	 * @param level    indent level of the listing
	 * @param all      list the entries of tables
	 * @param depth    depth of this value below the first one listed
	 * @param maxDepth deepest level of tables listed (-1 no limit)
	 * @param sort     list the entries in key order
	 * @param display  show the listing (false: nothing is shown)
	 */
	public static void doMultiple(Midas M, String name, Object value, String pattern, int level, boolean all,
			int depth, int maxDepth, boolean sort, boolean display) {
		if (!display)
			return;
		String indent = StringUtil.padRight("", 2 * (level + depth));
		if (value instanceof Table) {
			Table tbl = (Table) value;
			M.println(indent + StringUtil.padRight(name, 12) + " = Table of " + tbl.size() + " entries");
			if (all && (maxDepth < 0 || depth < maxDepth)) {
				String[] keys = tbl.getKeys();
				if (sort)
					java.util.Arrays.sort(keys);
				for (String key : keys) {
					if (pattern == null || pattern.equals("*") || matches(pattern, key))
						doMultiple(M, key, tbl.get(key), null, level, all, depth + 1, maxDepth, sort, display);
				}
			}
		}
		else {
			M.println(indent + StringUtil.padRight(name, 12) + " = " + value);
		}
	}

	private static boolean matches(String pattern, String key) {
		String re = pattern.toUpperCase().replace(".", "\\.").replace("*", ".*").replace("?", ".");
		return key.toUpperCase().matches(re);
	}
}
