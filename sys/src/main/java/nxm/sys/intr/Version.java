package nxm.sys.intr;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.OptionTree;

/**
 * VERSION shows the version of NeXtMidas (option tree SYS) or of another option tree (the first
 * line of its version.txt). /ALL shows the verbose version (NMROOT, Java and OS) and the version
 * of every tree on the path. /RES=name keeps the version text as a result.
 */
public class Version extends Intrinsic {

	@Override
	public int process() {
		String opt = MA.getU("OPT");
		String label = MA.getU("/RES", "");
		String text;
		if (MA.getState("/ALL")) {
			StringBuilder sb = new StringBuilder(NeXtMidas.getVerboseVersion());
			String path = MR.getS("OPT.PATH");
			for (String o : (path == null ? "" : path).split(",")) {
				if (o.length() > 0 && !o.equals("SYS"))
					sb.append('\n').append(treeVersion(o));
			}
			text = sb.toString();
		}
		else if (opt.length() == 0 || opt.equals("SYS"))
			text = NeXtMidas.getVersion();
		else
			text = treeVersion(opt);
		if (label.length() > 0)
			MR.put(label, text);
		else
			M.println(text);
		return 9;
	}

	/** @return "OPT version x", from the first line of the tree's version.txt */
	private String treeVersion(String opt) {
		String root = OptionTree.getOptPath(opt, "");
		if (root == null) {
			M.warning("Option tree [" + opt + "] not found");
			return opt + " version unknown";
		}
		String fname = root + "version.txt";
		try (InputStream in = (fname.startsWith("jar:") || fname.startsWith("file:")) ? new URL(fname).openStream()
				: new java.io.FileInputStream(fname)) {
			String line = new BufferedReader(new InputStreamReader(in)).readLine();
			return opt + " version " + (line == null ? "unknown" : line.trim());
		}
		catch (Exception e) {
			return opt + " version unknown";
		}
	}
}
