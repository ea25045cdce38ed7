package nxm.sys.intr;

import java.io.FileWriter;
import java.io.IOException;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.libg.MJGenerateJnlp;

/**
 * GENERATE writes launch files for the shell.
 * <pre>
 *   GENERATE JNLP file [template]
 * </pre>
 * JNLP writes a Java Web Start file that starts NeXtMidas with a command. The settings (COMMAND,
 * OPTS, USENATIVE, JNLPHREF, CODEBASE) come from the template table file if given, and are edited
 * in a form unless the shell is headless or /NOGUI is given. In the form a template name may be
 * given to save the settings for later runs.
 */
public class Generate extends Intrinsic {

	private volatile boolean done = false;

	@Override
	public int open() {
		String func = MA.getU("FUNC");
		if (!func.equals("JNLP")) {
			M.error("Unsupported GENERATE function: " + func);
			return 9;
		}
		String fname = MA.getCS("FILE");
		String tname = MA.getCS("TEMPLATE");
		Table table = (tname.length() > 0) ? Convert.o2t(tname, M) : new Table();
		done = false;
		if (Shell.isHeadless() || MA.getState("/NOGUI")) {
			if (fname.length() == 0)
				M.error("GENERATE JNLP needs a file name");
			writeJnlpFile(fname, null, table);
			return 9;
		}
		MJGenerateJnlp.createJnlpFile(this, fname, tname, table);
		return 0;
	}

	/** Waits until the form is closed. */
	@Override
	public int process() {
		return done ? 9 : -1;
	}

	/**
	 * Writes the JNLP file, and the settings to a template table file when tname is given. A null
	 * file name means the form was cancelled.
	 *
	 * @param fname name of the JNLP file, or null
	 * @param tname name of the template file to save, or null
	 * @param table the settings
	 */
	public void writeJnlpFile(String fname, String tname, Table table) {
		try {
			if (fname == null) {
				M.info("GENERATE JNLP cancelled");
				return;
			}
			String opts = table.getS("OPTS", "SYS");
			String codebase = table.getS("CODEBASE", "");
			String href = table.getS("JNLPHREF", "");
			StringBuilder sb = new StringBuilder(1024);
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			sb.append("<jnlp spec=\"1.0+\"");
			if (codebase.length() > 0)
				sb.append(" codebase=\"").append(xml(codebase)).append('"');
			if (href.length() > 0)
				sb.append(" href=\"").append(xml(href)).append('"');
			sb.append(">\n");
			sb.append("  <information>\n    <title>NeXtMidas</title>\n    <vendor>NeXtMidas</vendor>\n  </information>\n");
			sb.append("  <security>\n    <all-permissions/>\n  </security>\n");
			sb.append("  <resources>\n    <j2se version=\"17+\"/>\n");
			for (String opt : opts.split("[|,:;]")) {
				if (opt.trim().length() > 0)
					sb.append("    <jar href=\"nxm-").append(opt.trim().toLowerCase()).append(".jar\"")
							.append(opt.trim().equalsIgnoreCase("SYS") ? " main=\"true\"" : "").append("/>\n");
			}
			sb.append("  </resources>\n");
			sb.append("  <application-desc main-class=\"nxm.sys.lib.NeXtMidas\">\n");
			sb.append("    <argument>-path=").append(xml(opts)).append("</argument>\n");
			sb.append("    <argument>-nonative=").append(!table.getState("USENATIVE", false)).append("</argument>\n");
			String command = table.getS("COMMAND", "");
			if (command.length() > 0)
				sb.append("    <argument>-command=").append(xml(command)).append("</argument>\n");
			sb.append("  </application-desc>\n</jnlp>\n");
			write(fname, sb.toString());
			if (verbose)
				M.info("Wrote " + fname);
			if (tname != null && tname.length() > 0)
				write(tname, table.toString());
		}
		finally {
			done = true;
		}
	}

	private static void write(String fname, String text) {
		try (FileWriter w = new FileWriter(fname)) {
			w.write(text);
		}
		catch (IOException e) {
			throw new MidasException("Unable to write " + fname, e);
		}
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
