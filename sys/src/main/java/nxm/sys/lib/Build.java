package nxm.sys.lib;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.tools.DocumentationTool;
import javax.tools.ToolProvider;

/**
 * Build support of the option trees: the build properties of a tree (cfg/build.properties) and
 * the JavaDocs of its sources.
 */
public class Build
{
	/**
	 * Stays null until setMidasContext is called; context() then falls back to the shell's shared
	 * context.
	 */
	private static Midas M;

	private Build() { }

	/** Sets the context used for messages. */
	public static void setMidasContext(Midas midas)
	{
		M = midas;
	}

	private static Midas context()
	{
		// A null argument to setMidasContext also restores this fallback.
		return (M != null) ? M : Shell.getSharedMidasContext();
	}

	/**
	 * @return a build property of an option tree (from its cfg/build.properties), or null
	 */
	public static String getPropertyStatic(String opt, String key)
	{
		Properties props = getProperties(opt);
		return (props == null) ? null : props.getProperty(key);
	}

	private static Properties getProperties(String opt)
	{
		String cfg = OptionTree.getOptPath(opt, "CFG");
		if (cfg == null)
			return null;
		String fname = cfg + "build.properties";
		Properties props = new Properties();
		// A CFG path inside a jar can only be read through its URL. Any other path is opened as a
		// plain file.
		try (InputStream in = fname.startsWith("jar:") ? new URL(fname).openStream()
				: new java.io.FileInputStream(fname)) {
			props.load(in);
		}
		catch (Exception e) {
			// An unreadable or missing file is reported the same way as a tree with no CFG path.
			// Every property then reads as null.
			return null;
		}
		return props;
	}

	/**
	 * Builds the JavaDocs of the packages nxm.&lt;opt&gt;.* of a tree. The sources are taken from the
	 * build property "src.dir", else from the src/main/java folder next to the classes folder.
	 *
	 * @param opt   option tree name
	 * @param jddir output folder (null for NMROOT/htdocs/api/)
	 * @param debug show the javadoc command
	 * @return 0 on success, else the javadoc status (or -1 if no sources or no javadoc tool)
	 */
	public static int compileDocs(String opt, String jddir, boolean debug)
	{
		Midas midas = context();
		if (jddir == null)
			jddir = Shell.getNmRoot() + "htdocs" + File.separator + "api" + File.separator;
		String src = getPropertyStatic(opt, "src.dir");
		if (src == null) {
			String root = Shell.getNmRoot();
			// Backslashes are turned into slashes first so Windows paths match too. For example
			// ".../target/classes/" becomes ".../src/main/java/".
			if (root != null && root.replace('\\', '/').contains("target/classes"))
				src = root.replace('\\', '/').replace("target/classes", "src/main/java");
		}
		if (src == null || !new File(src).isDirectory()) {
			midas.warning("No sources found to build the JavaDocs of [" + opt + "]");
			return -1;
		}
		DocumentationTool tool = ToolProvider.getSystemDocumentationTool();
		if (tool == null) {
			midas.warning("No javadoc tool in this Java runtime");
			return -1;
		}
		new File(jddir).mkdirs();
		List<String> cmd = new ArrayList<String>();
		cmd.add("-quiet");
		cmd.add("-Xdoclint:none");
		cmd.add("-d");
		cmd.add(jddir);
		cmd.add("-sourcepath");
		cmd.add(src);
		cmd.add("-classpath");
		// The running class path is handed on so that references to classes outside the documented
		// sources still resolve.
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("-subpackages");
		// For example, opt "Sys" documents nxm.sys and every package below it.
		cmd.add("nxm." + opt.toLowerCase());
		if (debug)
			midas.info("javadoc " + String.join(" ", cmd));
		// The null streams make the tool use System.in, System.out and System.err.
		int status = tool.run(null, null, null, cmd.toArray(new String[cmd.size()]));
		if (status != 0)
			midas.warning("javadoc ended with status " + status + " for [" + opt + "]");
		return status;
	}
}
