package nxm.sys.lib;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nxm.sys.inc.ShellParent;

/**
 * Option trees (SYS, DSP, ICE, ...). A tree is a folder nxm/&lt;opt&gt;/ holding cfg/, mcr/, exp/, ... and
 * is marked by its command table cfg/commands.cnf. Trees are found on the classpath (folders or jars)
 * or defined with a path by the OPTION command. A defined tree is kept in the results as
 * OPT.&lt;NAME&gt; = path, and the list of trees searched for commands as OPT.PATH (first one wins).
 * <p>
 * The information table of a tree holds NAME, PATH (as defined), CFGROOT (the tree folder, ending in
 * a separator), NXMROOT (the folder or jar above nxm/), TYPE (UNDER_NMROOT, CLASSPATH, JAR_FILE,
 * DIRECTORY, BACK_LINK or ERROR) and LINK (true when PATH is a symbolic link).
 */
public class OptionTree
{
	/** Finds the root of an option tree by other means than the classpath (for example OSGi bundles). */
	public interface OptionTreeFinder
	{
		/**
		 * @return the root URL above nxm/&lt;opt&gt;/cfg/commands.cnf, or null when not found
		 */
		String findOptRoot(String opt);
	}

	/**
	 * A copy-on-write list lets findOptRoot iterate the finders while another thread registers
	 * one, without locking.
	 */
	private static final List<OptionTreeFinder> finders = new CopyOnWriteArrayList<OptionTreeFinder>();

	private OptionTree() { }

	public static void registerOptionTreeFinder(OptionTreeFinder finder)
	{
		// A new finder goes to the front, so the finder registered last is asked first. A finder
		// already present, by equals, is not added twice.
		if (finder != null && !finders.contains(finder))
			finders.add(0, finder);
	}

	/**
	 * Returns the root above nxm/ of the option tree: first from the registered finders, then from
	 * the classpath resource nxm/&lt;opt&gt;/cfg/commands.cnf. For example "file:/x/classes/" or
	 * "jar:file:/x/nxm.jar!/".
	 *
	 * @return the root URL, ending in '/', or null when the tree is not found
	 */
	public static String findOptRoot(String opt)
	{
		if (opt == null || opt.length() == 0)
			return null;
		for (OptionTreeFinder finder : finders) {
			String root = finder.findOptRoot(opt);
			if (root != null)
				return root;
		}
		// The resource path is lower case, so "SYS" and "sys" find the same tree.
		String resname = "nxm/" + opt.toLowerCase() + "/cfg/commands.cnf";
		URL url = null;
		// The context class loader is tried first, then the loader of this class, so code loaded
		// by either loader is found.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null)
			url = cl.getResource(resname);
		if (url == null)
			url = OptionTree.class.getClassLoader().getResource(resname);
		if (url == null)
			return null;
		String urlstr = url.toString();
		// Cutting off the resource name leaves the root. For example
		// "jar:file:/x/nxm.jar!/nxm/sys/cfg/commands.cnf" becomes "jar:file:/x/nxm.jar!/".
		return urlstr.substring(0, urlstr.lastIndexOf(resname));
	}

	/**
	 * Defines (or redefines) an option tree. The path may be the tree folder itself
	 * (.../nxm/&lt;opt&gt;/), the folder or jar above nxm/, or a classpath root from
	 * {@link #findOptRoot(String)}.
	 *
	 * @return true if a tree already on OPT.PATH moved, so the shell must be restarted to reload it
	 */
	public static boolean defineOptionTree(Midas M, String optName, String path)
	{
		if (optName == null || optName.length() == 0)
			throw new MidasException("No option tree name given");
		if (path == null || path.length() == 0)
			throw new MidasException("No path given for option tree [" + optName + "]");
		String name = optName.toUpperCase();
		String oldPath = M.results.getS("OPT." + name);
		// The old root must be computed before the put below replaces the old path.
		String oldRoot = (oldPath == null) ? null : getCfgRoot(name, oldPath);

		// The path is stored even when no cfg folder is found there; that case only warns.
		M.results.put("OPT." + name, path);
		String newRoot = getCfgRoot(name, path);
		if (newRoot == null)
			M.warning("Option tree [" + name + "] has no cfg" + File.separator + " folder under " + path);

		String optPath = M.results.getS("OPT.PATH");
		boolean onPath = optPath != null && Parser.findIndex(optPath, name) > 0;
		// A first definition, a tree not on OPT.PATH, or a redefinition to the same folder never
		// asks for a restart.
		return onPath && oldRoot != null && !oldRoot.equals(newRoot);
	}

	/**
	 * Removes an option tree from the definitions.
	 *
	 * @return true if the tree was defined
	 */
	public static boolean removeOptionTree(Midas M, String optName)
	{
		String name = optName.toUpperCase();
		if (M.results.getS("OPT." + name) == null) {
			M.warning("Option tree [" + name + "] is not defined.");
			return false;
		}
		M.results.remove("OPT." + name);
		return true;
	}

	/**
	 * Returns a table with an information table for every defined option tree, keyed by name.
	 */
	public static Table getAllOptions(Midas M)
	{
		Table all = new Table();
		Table opts = (M == null) ? null : M.results.getTable("OPT");
		if (opts == null)
			return all;
		for (String key : opts.getKeys()) {
			// OPT.PATH is the search list, not a tree, so it gets no information table.
			if (key.equals("PATH"))
				continue;
			Table info = getInfo(key, M, false, false);
			if (info != null)
				all.put(key, info);
		}
		return all;
	}

	/**
	 * Returns the information table of a defined option tree (see the class comment), or null if
	 * the tree is not defined and not on the classpath.
	 *
	 * @param verbose tell what was found
	 * @param check   warn when the tree has no cfg folder
	 */
	public static Table getInfo(String optName, Midas M, boolean verbose, boolean check)
	{
		String name = optName.toUpperCase();
		String path = (M == null) ? null : M.results.getS("OPT." + name);
		// An undefined tree is looked up on the classpath, so PATH in the table may then be a URL
		// root.
		if (path == null)
			path = findOptRoot(name);
		if (path == null)
			return null;

		String cfgRoot = getCfgRoot(name, path);
		Table info = new Table();
		info.put("NAME", name);
		info.put("PATH", path);
		info.put("CFGROOT", cfgRoot == null ? stripFile(FileUtil.terminatePath(path)) : cfgRoot);
		String type;
		String nxmRoot;
		if (cfgRoot == null) {
			type = "ERROR";
			nxmRoot = path;
			if (check)
				M.warning("Option tree [" + name + "] at " + path + " has no cfg folder");
		}
		else {
			// This cuts "nxm/<opt>/" off the tree folder, so "/x/nxm/sys/" gives "/x/". Math.max
			// keeps a tree folder shorter than that suffix from giving a negative index.
			nxmRoot = cfgRoot.substring(0, Math.max(0, cfgRoot.length() - ("nxm/" + name.toLowerCase() + "/").length()));
			String nmroot = Shell.getNmRoot();
			// The jar tests come before the "file:" test, so a path like "file:/x/nxm.jar" is
			// typed as a jar and not as a classpath folder.
			if (path.startsWith("jar:") || path.endsWith(".jar") || path.contains(".jar!"))
				type = "JAR_FILE";
			else if (path.startsWith("file:"))
				type = "CLASSPATH";
			else if (nmroot != null && cfgRoot.equals(nmroot + "nxm/" + name.toLowerCase() + "/"))
				type = "UNDER_NMROOT";
			else if (isLink(path) && !stripFile(FileUtil.terminatePath(path)).equals(cfgRoot))
				type = "BACK_LINK";
			else
				type = "DIRECTORY";
		}
		info.put("NXMROOT", nxmRoot);
		info.put("TYPE", type);
		info.put("LINK", isLink(path));
		if (verbose && M != null)
			M.info("Option tree [" + name + "] " + type + " at " + info.getS("CFGROOT"));
		return info;
	}

	/**
	 * Returns the path of an area of an option tree, for example getOptPath("SYS","CFG") gives
	 * ".../nxm/sys/cfg/". An empty area (or ".") gives the tree folder.
	 *
	 * @return the path ending in '/', or null if the tree is not known
	 */
	public static String getOptPath(String opt, String area)
	{
		if (opt == null || opt.length() == 0)
			return null;
		String name = opt.toUpperCase();
		Midas M = Shell.isShellInit() ? Shell.getMidasContext() : null;
		String path = (M == null) ? null : M.results.getS("OPT." + name);
		// A defined path without a cfg folder falls through to the classpath lookup rather than
		// returning null.
		String cfgRoot = (path == null) ? null : getCfgRoot(name, path);
		if (cfgRoot == null) {
			String root = findOptRoot(name);
			if (root == null)
				return null;
			cfgRoot = getCfgRoot(name, root);
			if (cfgRoot == null)
				return null;
		}
		if (area == null || area.length() == 0 || area.equals("."))
			return cfgRoot;
		return cfgRoot + area.toLowerCase() + "/";
	}

	/**
	 * Returns the option trees of a path list (separators | , : ;) as a comma list in upper case,
	 * SYS being added at the end when missing. With withPaths each name is followed by
	 * "=&lt;tree folder&gt;".
	 */
	public static String getOptsHelper(String path, ShellParent parent, boolean withPaths)
	{
		if (path == null || path.trim().length() == 0)
			path = "SYS";
		// '|', ':' and ';' all become commas, so "dsp:ice" gives "DSP,ICE,SYS".
		String[] names = path.toUpperCase().replace('|', ',').replace(':', ',').replace(';', ',').split(",");
		StringBuilder sb = new StringBuilder();
		boolean hasSys = false;
		for (String n : names) {
			n = n.trim();
			if (n.length() == 0 || Parser.findIndex(sb.toString(), n) > 0)
				continue;
			// SYS keeps its place when it is listed. Otherwise it is added after all the others.
			hasSys |= n.equals("SYS");
			append(sb, n, withPaths);
		}
		if (!hasSys)
			append(sb, "SYS", withPaths);
		return sb.toString();
	}

	private static void append(StringBuilder sb, String name, boolean withPaths)
	{
		if (sb.length() > 0)
			sb.append(',');
		sb.append(name);
		if (withPaths)
			sb.append('=').append(getOptPath(name, ""));
	}

	/**
	 * Returns the tree folder (ending in '/', without "file:") for a defined path, or null when no
	 * cfg folder is found there.
	 */
	static String getCfgRoot(String name, String path)
	{
		String lc = name.toLowerCase();
		String p = path;
		// A bare jar path becomes a jar URL, so "/x/a.jar" is tried as "jar:file:/x/a.jar!/".
		if (p.endsWith(".jar"))
			p = "jar:" + (p.startsWith("file:") ? p : "file:" + p) + "!/";
		// Backslashes become '/' so the "cfg/" and "nxm/<opt>/" suffixes below also work on
		// Windows paths.
		p = FileUtil.terminatePath(p).replace('\\', '/');
		if (!p.endsWith("/"))
			p = p + "/";
		String sub = "nxm/" + lc + "/";
		// The path is tried first as the tree folder itself, then as the folder above nxm/. Inside
		// a jar only cfg/commands.cnf counts as the marker; a bare cfg/ folder counts only outside
		// jars.
		if (exists(p + "cfg/commands.cnf") || (!p.startsWith("jar:") && exists(p + "cfg/")))
			return stripFile(p);
		if (exists(p + sub + "cfg/commands.cnf") || (!p.startsWith("jar:") && exists(p + sub + "cfg/")))
			return stripFile(p + sub);
		return null;
	}

	private static String stripFile(String p)
	{
		// A path naming a jar keeps its "file:" prefix.
		if (p.startsWith("file:") && !p.contains(".jar"))
			p = p.substring(5);
		return p;
	}

	private static boolean exists(String p)
	{
		// A colon past index 1 marks a URL scheme. A colon at index 1 is taken as a drive letter
		// such as "C:", and that path is checked as a file.
		if (p.indexOf(':') > 1 && !p.startsWith("file:")) {
			try {
				URL url = new URL(p);
				java.net.URLConnection con = url.openConnection();
				// Opening and closing the stream shows the resource exists; any exception counts
				// as absent.
				con.getInputStream().close();
				return true;
			}
			catch (Exception e) {
				return false;
			}
		}
		return new File(stripFile(p)).exists();
	}

	private static boolean isLink(String path)
	{
		// Jar paths are never reported as links, and any failure of the check also gives false.
		if (path.startsWith("jar:") || path.contains(".jar"))
			return false;
		try {
			return java.nio.file.Files.isSymbolicLink(new File(stripFile(path)).toPath().normalize());
		}
		catch (Exception e) {
			return false;
		}
	}
}
