package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.OptionTree;
import nxm.sys.lib.Shell;

/**
 * PATH shows or changes the list of option trees searched for commands (the result OPT.PATH, the
 * first tree wins) and reloads the command dictionary.
 * <pre>
 *   PATH                 show the path
 *   PATH SET|PUT list    the path becomes the list of trees
 *   PATH ADD list        the trees are put in front of the path
 *   PATH ADD+ list       the trees are put at the end of the path
 *   PATH REDO            reload the commands of the trees on the path
 * </pre>
 * A list holds tree names separated by | , : or ; (for example "DSP|ICE"). A tree that is not
 * defined yet is looked up on the classpath.
 */
public class Path extends Intrinsic {

	@Override
	public int process() {
		String func = MA.getU("FUNC");
		String path = MR.getS("OPT.PATH");
		if (path == null)
			path = "";

		StringBuilder sb = new StringBuilder();
		// Argument 1 is FUNC, so tree lists start at 2. Quotes are stripped, and several arguments
		// are joined with commas.
		for (int i = 2; i <= MA.getNArgs(); i++) {
			String s = MA.getU(i).replace("\"", "");
			if (s.length() > 0)
				sb.append(sb.length() > 0 ? "," : "").append(s);
		}
		// All list separators become commas, so "DSP|ICE", "DSP:ICE" and "DSP;ICE" give the same
		// list.
		String list = sb.toString().replace('|', ',').replace(':', ',').replace(';', ',');

		String newPath;
		if (func.length() == 0 || func.equals("SHOW") || func.equals("LIST")) {
			M.println("PATH = " + path);
			return 9;
		}
		else if (func.equals("REDO")) {
			newPath = path;
		}
		else if (func.equals("SET") || func.equals("PUT")) {
			newPath = join(list, "");
		}
		else if (func.equals("ADD")) {
			newPath = join(list, path);
		}
		else if (func.equals("ADD+")) {
			newPath = join(path, list);
		}
		else {
			M.error("Unsupported PATH function: " + func);
			return 9;
		}
		// This is also reached when every named tree was unknown, so the path stays as it was.
		if (newPath.length() == 0) {
			M.warning("PATH not changed: no option tree given");
			return 9;
		}
		Shell.setPath(M, newPath);
		if (verbose)
			M.println("PATH = " + newPath);
		return 9;
	}

	/** Joins two tree lists, keeping the first occurrence of each tree that is defined or found. */
	private String join(String first, String second) {
		StringBuilder sb = new StringBuilder();
		String all = first + "," + second;
		for (String name : all.split(",")) {
			name = name.trim().toUpperCase();
			// Both sides are wrapped in commas so that DSP is not taken as already present just
			// because DSPX is.
			if (name.length() == 0 || ("," + sb + ",").contains("," + name + ","))
				continue;
			// A tree that is not defined yet but is found on the classpath gets defined here,
			// before the path is set.
			if (MR.getS("OPT." + name) == null) {
				String root = OptionTree.findOptRoot(name);
				if (root == null) {
					M.warning("Option tree [" + name + "] not found, left out of the PATH");
					continue;
				}
				OptionTree.defineOptionTree(M, name, root);
			}
			if (sb.length() > 0)
				sb.append(',');
			sb.append(name);
		}
		return sb.toString();
	}
}
