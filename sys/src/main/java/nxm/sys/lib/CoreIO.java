package nxm.sys.lib;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * File name services of a Midas context: names of files in the areas of option trees (CFG, MCR,
 * EXP, ...) and of AUX directories, listing of directories, and the IO resource of a name.
 * <p>
 * IO options (see {@link IOOptions}) switch special behaviours on; they are read from the IOOPTIONS
 * property or environment variable, a list of option names separated by | , or blanks.
 */
public class CoreIO
{
	/** Behaviours that can be switched on through the IOOPTIONS property. */
	public enum IOOptions
	{
		SuppressInvalidTimeLineEntryErrors,
		FileIONoAbort,
		SameTimelineKeywords,
		DoublePropagateTimelineKeywordsInPipe,
		DisableTimeLineAutoCorrectNoOffset0Entry,
		DisablePipeRestartTimeLinesFix,
		ShapeFileBooleanAsString,
		ClassBasedLoggerShouldUseMidasLogger,
		SetKeywordDefaultFlatValueToFalse
	}

	private final Midas M;

	public CoreIO(Midas midas)
	{
		M = midas;
	}

	// ********************************************************************
	// Names
	// ********************************************************************

	/**
	 * Returns the full name of a file. With an option tree the file is in the area of that tree,
	 * for example name("CFG","COMMANDS","CNF","SYS") gives ".../nxm/sys/cfg/commands.cnf". With the
	 * option "AUX" the area is an AUX name, for example name("HOMEPATH","FOO","MM","AUX") gives
	 * "&lt;homepath&gt;/foo.mm". With no option the trees of OPT.PATH are searched in order for the
	 * file. An empty name gives the folder, ending in a separator. Names and extensions given all in
	 * upper case are made lower case.
	 */
	public String name(String area, String name, String ext, String option)
	{
		String fname = fileName(name, ext);
		String dir;
		if (option == null || option.length() == 0) {
			dir = null;
			// The first tree on the path that has the area is the fallback. It is used when the
			// file exists in none of them, or when the name is empty and no search is done.
			String first = null;
			String path = M.results.getS("OPT.PATH");
			// With OPT.PATH unset only the SYS tree is searched; the entries are comma separated
			// and trimmed.
			for (String opt : (path == null ? "SYS" : path).split(",")) {
				String d = OptionTree.getOptPath(opt.trim(), area);
				if (d == null)
					continue;
				if (first == null)
					first = d;
				// An empty name skips the existence test, so the folder of the first tree with the
				// area is returned.
				if (fname.length() > 0 && fexists(d + fname)) {
					dir = d;
					break;
				}
			}
			if (dir == null)
				dir = first;
			if (dir == null)
				throw new MidasException("No option tree on the path for area " + area);
		}
		else if (option.equalsIgnoreCase("AUX")) {
			dir = getAuxPath(area);
			// An AUX that is not defined is taken as a folder name itself and gets a separator
			// appended.
			if (dir == null)
				dir = terminate(area);
		}
		else {
			dir = OptionTree.getOptPath(option, area);
			if (dir == null)
				throw new MidasException("Option tree [" + option.toUpperCase() + "] not found");
		}
		return dir + fname;
	}

	private static String fileName(String name, String ext)
	{
		if (name == null || name.length() == 0)
			return "";
		name = lowerIfUpper(name);
		if (ext == null || ext.length() == 0)
			return name;
		ext = lowerIfUpper(ext);
		// The extension is not added twice, and the test ignores case: ("a.CNF","cnf") gives
		// "a.CNF", while ("COMMANDS","CNF") gives "commands.cnf".
		if (name.toLowerCase().endsWith("." + ext.toLowerCase()))
			return name;
		return name + "." + ext;
	}

	private static String lowerIfUpper(String s)
	{
		// Only names without lower case letters are changed: "FOO" gives "foo", but "Foo" stays as
		// it is.
		return s.equals(s.toUpperCase()) ? s.toLowerCase() : s;
	}

	private static String terminate(String path)
	{
		// A trailing ":" counts as terminated, so a scheme root such as "ram:" gets no slash.
		if (path.endsWith(":") || path.endsWith("/") || path.endsWith(File.separator))
			return path;
		return path + "/";
	}

	// ********************************************************************
	// AUX
	// ********************************************************************

	/**
	 * @return the path of an AUX (results AUX.&lt;name&gt;) ending in a separator, or null if the
	 *         AUX is not defined
	 */
	public String getAuxPath(String aux)
	{
		if (aux == null || aux.length() == 0)
			return null;
		Object value = M.results.get("AUX." + aux.toUpperCase());
		// A Table under the AUX key is not a path, so it gives null like an undefined AUX.
		if (value == null || value instanceof Table)
			return null;
		String path = value.toString();
		if (path.length() == 0)
			return null;
		return terminate(path);
	}

	/** @return the names of the read AUX list (AUX.READ) */
	public String[] getAuxList()
	{
		String read = M.results.getS("AUX.READ");
		if (read == null || read.length() == 0)
			return new String[0];
		return read.split("[|,]");
	}

	/** @return the name of the write AUX (AUX.WRITE) */
	public String getWriteAux()
	{
		return M.results.getS("AUX.WRITE");
	}

	// ********************************************************************
	// Resources
	// ********************************************************************

	/**
	 * @return the IO resource of a name (file, URL, pipe, ...) for the direction given
	 *         (IOResource.DIR_INPUT, ...)
	 */
	public IOResource findResource(String name, int dir)
	{
		return findResource(name, dir, "", null, false);
	}

	/**
	 * Returns the IO resource of a name.
	 *
	 * @param name      the resource name or URL
	 * @param dir       the direction (IOResource.DIR_INPUT, ...)
	 * @param ext       extension added when the name has none ("" for none)
	 * @param quals     resource qualifiers, or null
	 * @param mustExist throw an error if the resource does not exist
	 */
	public IOResource findResource(String name, int dir, String ext, Table quals, boolean mustExist)
	{
		if (name == null)
			return null;
		String url = name;
		// The extension is added only when the last path segment has no dot: "d.x/f" with "mm"
		// gives "d.x/f.mm", while "d/f.tmp" is kept.
		if (ext != null && ext.length() > 0 && url.indexOf('.', url.lastIndexOf('/') + 1) < 0)
			url = url + "." + ext;
		IOResource res = IOResource.getInstance(M, IOResource.UNKNOWN, url, dir, quals);
		// With mustExist, a name that gives no resource at all fails in the same way as one that
		// does not exist.
		if (mustExist && (res == null || !res.exists()))
			throw new MidasException("Resource " + url + " not found");
		return res;
	}

	/** @return the IO resource of a file name (a pipe name gives its RAM pipe resource, a ram: file
	 *  its root name) */
	public IOResource findResource(FileName fn, int dir)
	{
		return findResource(fn, dir, "", null, false);
	}

	/**
	 * Returns the IO resource of a file name; the qualifiers of the name are added to the ones
	 * given.
	 */
	public IOResource findResource(FileName fn, int dir, String ext, Table quals, boolean mustExist)
	{
		if (fn == null)
			return null;
		Table q = fn.getQualifierTable();
		// The given qualifiers are put last, so they win over the qualifiers of the name on the
		// same key.
		if (quals != null) {
			Table all = new Table();
			if (q != null)
				for (String key : q.getKeys())
					all.put(key, q.get(key));
			for (String key : quals.getKeys())
				all.put(key, quals.get(key));
			q = all;
		}
		// The order of the tests matters: a pipe name wins over a "ram:" path, and only a name
		// with no path is searched for.
		String url = fn.isPipe() ? "ram:" + fn.getName()
				: fn.getPath().equalsIgnoreCase("ram:") ? "ram:" + fn.getRoot()
				: fn.getPath().length() == 0 ? new BaseFile(M, fn).findResource(dir).getURL() : fn.getFullName();	// in the AUX areas, as the file finds it
		return findResource(url, dir, ext, q, mustExist);
	}

	/** @return true if a file or folder of that name exists */
	public boolean exists(String path)
	{
		if (path == null || path.length() == 0)
			return false;
		IOResource res = findResource(path, IOResource.DIR_INPUT);
		return res != null && res.exists();
	}

	/** Same as {@link #exists(String)}. */
	public boolean find(String path)
	{
		return exists(path);
	}

	/** @return true if a file (not a folder) of that name exists */
	public boolean fexists(String path)
	{
		if (path == null || path.length() == 0)
			return false;
		// Local files are tested directly on disk, without making a resource.
		if (IOResource.getType(path) == IOResource.FILE)
			return fexists(path, false);
		IOResource res = findResource(path, IOResource.DIR_INPUT);
		return res != null && res.exists() && !res.isContainer();
	}

	/**
	 * @param path     a local file name (a "file:" prefix is allowed)
	 * @param allowDir count folders too
	 * @return true if the file exists
	 */
	public static boolean fexists(String path, boolean allowDir)
	{
		if (path == null)
			return false;
		if (path.startsWith("file:"))
			path = path.substring(5);
		File f = new File(path);
		return f.exists() && (allowDir || !f.isDirectory());
	}

	/** @return true if a folder of that name exists */
	public boolean dexists(String path)
	{
		if (path == null || path.length() == 0)
			return false;
		if (IOResource.getType(path) == IOResource.FILE) {
			String p = path.startsWith("file:") ? path.substring(5) : path;
			return new File(p).isDirectory();
		}
		IOResource res = findResource(path, IOResource.DIR_INPUT);
		return res != null && res.exists() && res.isContainer();
	}

	/**
	 * Lists the entries of a folder whose names match a name pattern and an extension.
	 *
	 * @param path the folder
	 * @param name name pattern with * wildcards (null, "" or "*" for all)
	 * @param ext  extension (null, "" or "*" for all, "dir" for folders only)
	 * @return the entry names, sorted, or null when the folder cannot be listed
	 * <p>
	 * Lists "a|b" of names and of extensions are paired in order, each name listed with its
	 * extension (one entry of either list goes with every entry of the other).
	 */
	public String[] listFiles(String path, String name, String ext)
	{
		if ((name != null && name.indexOf('|') >= 0) || (ext != null && ext.indexOf('|') >= 0)) {
			// The split limit of -1 keeps trailing empty entries, so "a|" pairs its empty second
			// name with the extension and lists all names.
			String[] names = (name == null ? "" : name).split("\\|", -1);
			String[] exts = (ext == null ? "" : ext).split("\\|", -1);
			// The TreeSet sorts the merged names and drops those found by more than one pair.
			TreeSet<String> all = new TreeSet<String>();
			for (int i = 0; i < Math.max(names.length, exts.length); i++) {
				// The last entry of the shorter list is reused: names "a|b" with ext "mm" list
				// a.mm and b.mm.
				String[] l = listFiles(path, names[Math.min(i, names.length - 1)], exts[Math.min(i, exts.length - 1)]);
				// If any one listing fails, the whole result is null.
				if (l == null)
					return null;
				all.addAll(Arrays.asList(l));
			}
			return all.toArray(new String[all.size()]);
		}
		final boolean dirs = ext != null && ext.equalsIgnoreCase("dir");
		final boolean anyExt = !dirs && (ext == null || ext.length() == 0 || ext.equals("*"));
		// Example: name "foo*" with ext "mm" gives "foo*.mm"; for folders or any extension no
		// extension is appended.
		final String pattern = (name == null || name.length() == 0 ? "*" : name) + ((dirs || anyExt) ? "" : "." + ext);
		return list(path, new FilenameFilter() {
			@Override
			public boolean accept(File dir, String entry) {
				if (dirs)
					return new File(dir, entry).isDirectory() && matches(pattern, entry);
				if (anyExt)
					return matches(pattern, entry) || matches(pattern + ".*", entry);
				return matches(pattern, entry);
			}
		});
	}

	/** Lists the entries of a folder given as a file name, see {@link #listFiles(String, String, String)}. */
	public String[] listFiles(FileName path, String name, String ext)
	{
		return (path == null) ? null : listFiles(path.getFullName(), name, ext);
	}

	/**
	 * Lists the entries of a folder matching a pattern such as "*.mm" (null for all entries).
	 *
	 * @return the entry names, sorted, or null when the folder cannot be listed
	 */
	public String[] listFiles(String path, final String filter)
	{
		return list(path, new FilenameFilter() {
			@Override
			public boolean accept(File dir, String entry) {
				return filter == null || matches(filter, entry);
			}
		});
	}

	private String[] list(String path, FilenameFilter filter)
	{
		if (path == null)
			return null;
		IOResource res = findResource(path, IOResource.DIR_INPUT);
		// The RAM area "ram:" is no folder, but lists its ram files
		boolean ram = res instanceof RamResource && ((RamResource)res).name.length() == 0;
		if (res == null || (!ram && (!res.exists() || !res.isContainer())))
			return null;
		String[] names = res.getEntryList(filter);
		// The entry list may be null and is then returned as null.
		if (names != null)
			Arrays.sort(names);
		return names;
	}

	/** Case-insensitive match of a name against a pattern with * and ? wildcards. */
	static boolean matches(String pattern, String text)
	{
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*')
				re.append(".*");
			else if (c == '?')
				re.append('.');
			else if (Character.isLetterOrDigit(c))
				re.append(c);
			else
				re.append('\\').append(c);
		}
		// String.matches tests the whole name, not just a part of it.
		return text.toLowerCase().matches(re.toString().toLowerCase());
	}

	// ********************************************************************
	// IO options
	// ********************************************************************

	/** @return the IO options switched on (the IOOPTIONS property), "" if none */
	public String getOptions()
	{
		String opts = Shell.getProperty("IOOPTIONS");
		return opts == null ? "" : opts;
	}

	/** @return true if the IO option is switched on */
	public boolean isOptionSet(IOOptions option)
	{
		// Options are read again on every call and may be separated by any run of |, commas or
		// blanks. Names are compared without regard to case.
		for (String s : getOptions().split("[|, ]+"))
			if (s.equalsIgnoreCase(option.name()))
				return true;
		return false;
	}
}
