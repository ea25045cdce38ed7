package nxm.sys.intr;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import nxm.sys.lib.Args;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Macro;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;

/**
 * MACROFUNC works on an executing macro.
 * <pre>
 *   MACROFUNC [NAME] LIST [NUM]   list the lines of the macro around the next line to run
 *                                 (NUM lines before and after, default 5)
 * </pre>
 * NAME is the registry name of the macro; empty means the current macro. The macro shell uses it
 * to show where a suspended macro stands.
 */
public class Macrofunc extends Intrinsic {

	@Override
	public int process() {
		String name = MA.getU("NAME");
		String func = MA.getU("FUNC");
		Macro macro = M.macro;
		if (name.length() > 0) {
			Object obj = M.registry.get(name);
			macro = (obj instanceof Macro) ? (Macro) obj : null;
		}
		if (macro == null) {
			M.error("No macro executing ...");
			return 9;
		}
		if (func.equals("LIST")) {
			int num = MA.getL("NUM", 5);
			Args[] lines = macro.getLines();
			int next = macro.getNextIndex();
			int first = Math.max(1, next - num);
			// The listing stops early at the end of the array or at the first null line.
			for (int i = first; i <= next + num && lines != null && i < lines.length && lines[i] != null; i++) {
				String mark = (i == next) ? "--> " : "    ";
				M.println(mark + i + ": " + lines[i].cmdline);
			}
		}
		else {
			M.error("Unsupported MACROFUNC function: " + func);
		}
		return 9;
	}

	/**
	 * Turns a block command typed at the shell (for example FOREACH ... ENDFOR) into a macro: the
	 * lines of the block are read from the terminal up to the closing word, written to a temporary
	 * macro file and the command that runs it, sharing the results of the shell, is returned.
	 *
	 * @param M    the context
	 * @param name name of the macro, for example "%foreach"
	 * @param args the command line of the block command (or only its arguments)
	 * @param end  the word that closes the block, for example "endfor"
	 * @return the command line that runs the macro
	 */
	public static String enterIntrMacroText(Midas M, String name, String args, String end) {
		String verb = name.startsWith("%") ? name.substring(1) : name;
		StringBuilder text = new StringBuilder(256);
		// args is the whole command line of the block command (with its verb) or only its arguments
		String head = args.trim().split("[ ,/]", 2)[0];
		text.append("startmacro\n");
		if (!head.equalsIgnoreCase(verb))
			text.append(verb).append(' ');
		text.append(args).append('\n');
		// depth counts open blocks of the same verb, so a nested block's closing word does not end
		// the outer one. The closing line itself is kept in the text.
		int depth = 1;
		while (depth > 0) {
			String line = M.terminal.getInput(verb.toUpperCase() + "> ", "", 0);
			// On end of input the closing word is still added, so the macro text closes its block.
			if (line == null || M.terminal.atEnd()) {
				M.warning("End of input before " + end.toUpperCase());
				text.append(end).append('\n');
				break;
			}
			String first = line.trim().split("[ ,/]", 2)[0];
			if (first.equalsIgnoreCase(verb))
				depth++;
			else if (first.equalsIgnoreCase(end))
				depth--;
			text.append(line).append('\n');
		}
		text.append("endmacro\n");
		try {
			// The temporary file is removed when the JVM exits.
			File file = File.createTempFile(verb.toLowerCase(), ".mm");
			file.deleteOnExit();
			try (FileWriter fw = new FileWriter(file)) {
				fw.write(text.toString());
			}
			return "%" + verb.toUpperCase() + "/SHAREMASK=RESULTS /MFN=" + file.getPath();
		}
		catch (IOException e) {
			throw new MidasException("Unable to write the " + verb + " macro", e);
		}
	}
}
