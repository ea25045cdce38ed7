package nxm.sys.intr;

import java.util.ArrayList;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Args;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Macro;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.TextFile;

public class Explain extends Intrinsic implements AsciiMap {

	//sections that are not looked up as function names in explain files
	private static final String[] RESERVED_SECTIONS = {
		  "FUNCTIONS",
		  "FUNCTION",
		  "SEEALSO",
		  "SEE ALSO",
		  "MESSAGES",
		  "EXAMPLES",
		  "SWITCHES"};

	@Override
	public int process() {
		String fname;
		boolean dbg = MA.getState("/DEBUG", (M.debug & 0x20) != 0);
		verbose = MA.getState("/VERBOSE", false);
		String name = MA.getU("NAME");
		String sect = MA.getU("SECTION");
		int rowCount = MA.getL("/NR", -1);
		boolean generate = MA.getState("/GEN", false);
		boolean overWrite = MA.getState("/NEW", false);
		boolean check = MA.getState("/CHECK", false);
		boolean doWarn = MA.getState("/WARN", true);
		String outResName = MA.getU("/OUT", null);

		Args args = Shell.parseCommand(M, name);
		// An empty parsed name means the dictionary has no such command, so there is nothing to
		// explain.
		if (args.name.equals("")) {
			M.warning("'" + name + "' is not in the command dictionary. No explain file is available.");
			return 9;
		}

		// A leading '%' names an explain file under HOMEPATH with the AUX option instead of the
		// EXP area.
		if (args.name.startsWith("%"))
			fname = M.io.name("HOMEPATH", args.name.substring(1), "EXP", "AUX");
		else
			fname = M.io.name("EXP", args.name, "EXP", args.option);

		if (generate) {
			String fullSourceName = getFullSourceName(args);
			// A result of -2 means the file exists and /NEW was not given; -1 means an existing
			// file could not be overwritten.
			int status = nxm.sys.lib.Generate.genExplainFromSource(fullSourceName, args.name, fname, overWrite, doWarn);
			if (status == -2)
				M.warning(fname + " already exists, use /NEW to overwrite");
			else if (status == -1)
				M.warning("Unable to overwrite existing file " + fname + " check permissions.");
		}
		else if (check) {
			String fullSourceName = getFullSourceName(args);

			// Without /OUT the missing count has nowhere to go, so warnings are forced on to
			// report it.
			doWarn |= (outResName == null);
			int numMissing = checkExplainFile(args.name, fname, fullSourceName, doWarn, dbg);
			if (outResName != null)
				MR.put(outResName, numMissing);
		}
		else {
			// Section headings in the file are written "See Also", so the one-word form given on
			// the command line is mapped to it.
			if ((sect != null) && (sect.equalsIgnoreCase("SeeAlso")))
				sect = "See Also";
			showExplainFile(name, fname, sect, rowCount);
		}
		return 9;
	}

	private void showExplainFile(String name, String fname, String section, int rowCount) {
		int start = 0;
		int end = 0;
		String syntax = M.dictionary.getSyntax(name);
		TextFile file = new TextFile(M, fname);
		if (!file.open(33)) {
			M.println("No Explain file found for command: '" + name + "'");
			return;
		}

		// read the file and store lines in ArrayList

		ArrayList<String> fileLines = new ArrayList<String>();
		String text;

		while ((text = file.read()) != null)
			fileLines.add(text);

		// The syntax block is appended after the file text so that a full display always ends with
		// the command's dictionary syntax.
		fileLines.add("");
		fileLines.add("Syntax: ");
		fileLines.add("  " + syntax);
		fileLines.add("");
		file.close();

		String[] lines = fileLines.toArray(StringUtil.EMPTY_STRING_ARRAY);


		// determine the start and end of the explistrings based on the section string

		if ((section == null) || (section.length() == 0)) {
			start = 0;
			end = lines.length - 1;
		}
		else {
			boolean inFunction = false;
			String funcName = section.trim().toUpperCase();
			section = funcName;
			if (!section.endsWith(":")) {
				section += ":";
			}

			// Reserved names are never looked up as function entries, so "FUNCTIONS" finds the
			// section heading itself rather than a function called FUNCTIONS.
			for (String reservedSection : RESERVED_SECTIONS) {
				if (funcName.equals(reservedSection)) {
					funcName = null;
					break;
				}
			}

			// A plain section is matched on a line that begins with "NAME:". A function name is
			// matched only on indented lines inside a FUNCTION: or FUNCTIONS: block, after cutting
			// the entry at its first '<', ':' or '-'. For example, "  FOO<x> - does y" compares as
			// "FOO".
			for (start=0; start < lines.length; start++) {
				String line = lines[start].toUpperCase();
				if (inFunction) {
					if (line.startsWith(" ") || line.startsWith("\t") || line.equals("")) {
						if (line.startsWith(" ")) {
							line = line.trim();
							int index = line.indexOf("<");
							if (index > 0) {
								line = line.substring(0, index).trim();
							}
							index = line.indexOf(":");
							if (index > 0) {
								line = line.substring(0, index).trim();
							}
							index = line.indexOf("-");
							if (index > 0) {
								line = line.substring(0, index).trim();
							}
							if (line.equals(funcName)) {
								break;
							}
						}
					}
					else {
						inFunction = false;
					}
				}
				else {
					if (line.startsWith(section)) {
						break;
					}
					if ((line.startsWith("FUNCTION:") || line.startsWith("FUNCTIONS:"))) {
						inFunction = (funcName != null);
					}
				}
			}

			// Extends the section over the indented, tab-led or blank lines that follow it. It
			// stops just before the first unindented line, unless that line begins another entry
			// with the same section heading.
			for (end=start+1; end < lines.length; end++) {
				String line = lines[end].toUpperCase();
				if (!line.startsWith(" ") && !line.startsWith("\t") && !line.equals("") && !line.startsWith(section)) {
					end--;
					break;
				}
			}

			// The loop leaves start at lines.length when nothing matched. The last index is one of
			// the blank lines appended above, so a match there also counts as not found.
			boolean found = (start < lines.length - 1);
			boolean inLine = found && (lines[start].trim().length() > section.length());
			// Falls back to showing the whole file when the section was not found, or when it was
			// found but no lines follow it and the heading line itself holds no text after the
			// section name.
			if (!found || ((end <= start) && !inLine)) {
				start = 0;
				end = lines.length - 1;
			}
			else
				end = Math.min(end, lines.length - 1);
		}

		// save the current row count and then display using the /Nrows value

		int oldRowCount = M.terminal.getRows();
		M.terminal.setRows(rowCount);
		M.moreString(lines, start, end);
		M.terminal.setRows(oldRowCount);
		return;
	}


	/**
	* The checkExplainFile method is used to check the explain file for a
	* command to see if there are missing entries associated with the
	* source file for the command.
	*
	* @param cmdName The name of the command to be checked.
	* @param fullExpName The file name of the explain file.
	* @param fullSourceName The file name of the source file.
	* @param doWarn If true warnings will be printed.
	* @param dbg If true debugging messages will be printed.
	* @return The number of missing entries.
	*/
	public int checkExplainFile(String cmdName, String fullExpName, String fullSourceName, boolean doWarn, boolean dbg) {

		if (dbg)
			System.out.println("EXPLAIN: Checking explain file " + fullExpName + " in source file " + fullSourceName + " warn? " + doWarn);

		// get all the parms from the source file

		SourceParser sourceParser = new SourceParser(fullSourceName, doWarn, dbg);


		// read in the explain file to a list

		TextFile expFile = new TextFile(M, fullExpName);
		ArrayList<String> expList = new ArrayList<String>();

		if (expFile.open(33)) {
			for (String line = expFile.read(); line != null; line = expFile.read()) {
				expList.add(line);
			}
		}
		else {
			M.warning("could not open file: " + fullExpName);
		}
		expFile.close();

		if (dbg)
			System.out.println("EXPLAIN CHECK: Number of lines in explain file = " + expList.size());


		/////// parameters ///////

		int missingParms = 0;
		String[] params = sourceParser.getParameters();
		if (params != null) {
			for (int p = 0; p < params.length; p++) {

				if (dbg)
					System.out.println("EXPLAIN CHECK: PARAMETER[" + p + "] " + params[p]);

				String line = "";
				boolean foundReference = false;
				int l = 0;

				for (l = 0; l < expList.size(); l++) {
					line = "" + expList.get(l);
					foundReference = lineStartsWithParam(line, params[p]);
					if (foundReference)
						break;
				}

				if (foundReference) {
					if (dbg)
						System.out.println("EXPLAIN CHECK: found reference to " + params[p] + " at line " + l +  " in file");
				}
				else {
					if (doWarn)
						M.warning("Did not find reference to parameter " + params[p]);
					missingParms++;
				}
			}
		}
		else {
			if (verbose)
				M.info("No command line parameters found in source");
		}

		/////// receive messages to intrinsic ///////

		int missingRxMsgs = 0;
		String[] rxMsgs = sourceParser.getReceiveMessages();
		if (rxMsgs != null) {
			for (int p = 0; p < rxMsgs.length; p++) {

				if (dbg)
					System.out.println("EXPLAIN CHECK: PARAMETER[" + p + "] " + rxMsgs[p]);

				String line = "";
				boolean foundReference = false;
				int l = 0;

				for (l = 0; l < expList.size(); l++) {
					line = "" + expList.get(l);
					// Message and switch names count as documented when any trimmed line begins
					// with the name, ignoring case.
					foundReference = line.trim().toUpperCase().startsWith(rxMsgs[p].toUpperCase());
					if (foundReference)
						break;
				}

				if (foundReference) {
					if (dbg)
						System.out.println("EXPLAIN CHECK: found reference to " + rxMsgs[p] + " at line " + l +  " in file");
				}
				else {
					if (doWarn)
						M.warning("Did not find reference to RX message " + rxMsgs[p]);
					missingRxMsgs++;
				}
			}
		}
		else {
			if (verbose)
				M.info("No receive messages found in source");
		}



		/////// send messages from intrinsic ///////

		int missingSendMsgs = 0;
		String[] sendMsgs = sourceParser.getSendMessages();
		if (sendMsgs != null) {
			for (int p = 0; p < sendMsgs.length; p++) {

				if (dbg)
					System.out.println("EXPLAIN CHECK: PARAMETER[" + p + "] " + sendMsgs[p]);

				String line = "";
				boolean foundReference = false;
				int l = 0;

				for (l = 0; l < expList.size(); l++) {
					line = "" + expList.get(l);
					foundReference = line.trim().toUpperCase().startsWith(sendMsgs[p].toUpperCase());
					if (foundReference)
						break;
				}

				if (foundReference) {
					if (dbg)
						System.out.println("EXPLAIN CHECK: found reference to " + sendMsgs[p] + " at line " + l +  " in file");
				}
				else {
					if (doWarn)
						M.warning("Did not find reference to TX message " + sendMsgs[p]);
					missingSendMsgs++;
				}
			}
		}
		else {
			if (verbose)
				M.info("No send messages found in source");
		}


		/////// switches ///////

		int missingSwitches = 0;
		String[] switches = sourceParser.getSwitches();
		if (switches != null) {
			for (int s = 0; s < switches.length; s++) {

				if (dbg)
					System.out.println("EXPLAIN CHECK: Switch[" + s + "] " + switches[s]);

				String line = "";
				boolean foundReference = false;
				int l = 0;

				for (l = 0; l < expList.size(); l++) {
					line = "" + expList.get(l);
					foundReference = line.trim().toUpperCase().startsWith(switches[s].toUpperCase());
					if (foundReference)
						break;
				}

				if (foundReference) {
					if (dbg)
						System.out.println("EXPLAIN CHECK: found reference to " + switches[s] + " at line " + l +  " in file");
				}
				else {
					if (doWarn)
						M.warning("Did not find reference to switch " + switches[s]);
					missingSwitches++;
				}
			}
		}
		else {
			if (verbose)
				M.info("No SWITCHES found in source");
		}


		return missingParms + missingRxMsgs + missingSendMsgs + missingSwitches;
	}


	/**
	* The lineStartsWithParam method returns true if the explain file
	* line starts with the parameter name within angle brackets, e.g.,
	* parm = NAME; line=<NAME> ...
	*
	* @param line The line in the explain file to check.
	* @param parm The parameter name, without the angle brackets.
	* @return The status: true if line starts with parm
	*  and false otherwise.
	*/
	private static boolean lineStartsWithParam(String line, String parm) {
		String cleanLine = cleanExpLine(line);
		// The line is upper-cased, so the name is too (parameter names come from the source as
		// written). The bracket-list check further down compares case-insensitively.
		String prefix = ("<" + parm + ">").toUpperCase();

		// easy check for case <PARM>

		boolean status = (cleanLine.startsWith(prefix));
		if (!status) {

			// easy check for case [PARM]

			prefix = ("[" + parm + "]").toUpperCase();
			status = (cleanLine.startsWith(prefix));
		}

		// check for case [a or b] = we can also check parms listed in brackets

		if (!status && cleanLine.startsWith("[")) {
			int commaIndex = cleanLine.indexOf(',');
			int bracketIndex = cleanLine.indexOf(']');
			if ((bracketIndex > 0) && (commaIndex > 0)) {
				if (commaIndex < bracketIndex) {
					Parser parser = new Parser(cleanLine.substring(1, bracketIndex).trim());
					for (int i = 1; !status && (i <= parser.elements()); i++) {
						status = (parm.equalsIgnoreCase(parser.get(i)));
					}
				}
			}
		}

		return status;
	}


	/**
	* The cleanExpLine method does the following to an explain file line:
	* + Trims leading and trailing spaces.
	* + Converts all characters to upper case
	*
	* @param line The expalain file line to be cleaned
	*/
	private static String cleanExpLine(String line) {
		return line.trim().toUpperCase();
	}



	private String getFullSourceName(Args args) {
		String fullSourceName = null;

		char support = args.support;
		String name = args.name;
		String option = args.option;

		if (support == 'M') {
			name = name.toLowerCase();
			fullSourceName = Macro.getFileName(M, name, option);
		}
		else if (support == 'P') {
			name = name.toLowerCase();
			fullSourceName = M.io.name("prim", name, "java", option);
		}
		else if (support == 'I') {
			name = name.substring(0,1) + name.substring(1).toLowerCase();
			fullSourceName = M.io.name("intr", name, "java", option);
		}
		else if (support == 'N') {
			name = name.toLowerCase();
			fullSourceName = M.io.name("nat", name, "c", option);
		}
		else {
			M.warning("Command support " + support + " not supported");
		}
		return fullSourceName;
	}

	/**
	* Collects the parameter, switch and message names used in the source
	* file for a command.
	*/
	private class SourceParser {
		private String[] tags = StringUtil.EMPTY_STRING_ARRAY;
		private String[] rxMsgs = StringUtil.EMPTY_STRING_ARRAY;
		private String[] sendMsgs = StringUtil.EMPTY_STRING_ARRAY;
		private String[] switches = StringUtil.EMPTY_STRING_ARRAY;
		private boolean warn = true;
		private boolean dbg = false;

		public SourceParser(String fullSourceName) {
			this(fullSourceName, true, false);
		}
		public SourceParser(String fullSourceName, boolean warn, boolean dbg) {
			this.dbg = dbg;
			this.warn = warn;
			load(fullSourceName);
		}

		public String[] getParameters() {
			return tags;
		}

		public String[] getReceiveMessages() {
			return rxMsgs;
		}

		public String[] getSendMessages() {
			return sendMsgs;
		}

		public String[] getSwitches() {
			return switches;
		}

		/**
		 * Returns 1 when the source file was read and -1 when it could not be opened.
		 */
		private int load(String fullSourceName) {

			String switchesString = null;
			String tagsString = null;
			String rxMsgString = null;
			String sendMsgString = null;
			String mastring;
			String msgstr;
			int status = -1;
			TextFile tfi = new TextFile(M, fullSourceName);

			if (tfi.open(33)) {
				String tagName;
				String line;
				int linenum = 0;

				while((line = tfi.read()) != null) {
					linenum++;

					int iMA = -1;
					int iMSG = -1;
					int iMSGSend = -1;

					// the line cannot be commented out

					if (!line.trim().startsWith("//") && !line.trim().startsWith("/*")) {
						iMA = paramIndex(line);
						iMSG = rxMsgIndex(line);
						iMSGSend = sendMsgIndex(line);
					}

					if (iMA >= 0) {
						mastring = line.substring(iMA);
						tagName = nxm.sys.lib.Generate.getTagNameFromString(mastring);
						if (tagName == null) {
							if (warn) {
								M.warning("could not find param tag in string '" + mastring + "'");
								M.warning("Line " + linenum + ": " + line);
							}
						}
						else if (tagName.startsWith("/")) {
							if (dbg)
								System.out.println("SP: Found switch '" + tagName + "'");
							if (switchesString == null) {
								switchesString = tagName;
							}
							else {
								// Duplicates are found by substring search, so a name that is part
								// of an earlier one (/A after /AB) is dropped.
								if (switchesString.indexOf(tagName) < 0)
									switchesString += ("," + tagName);
							}
						}
						else {
							if (dbg)
								System.out.println("SP: Found param '" + tagName + "'");
							if (tagsString == null) {
								tagsString = tagName;
							}
							else {
								if (tagsString.indexOf(tagName) < 0)
									tagsString += ("," + tagName);
							}
						}
					}

					if (iMSG >= 0) {
						msgstr = line.substring(iMSG);
						tagName = nxm.sys.lib.Generate.getTagNameFromString(msgstr);
						if (tagName == null) {
							if (warn) {
								M.warning("WARN: could not find msg tag in string '" + msgstr + "'");
								M.warning("Line " + linenum + ": " + line);
							}
						}
						else {
							if (rxMsgString == null) {
								if (dbg)
									System.out.println("SP: Found RX msg '" + tagName + "'");
								rxMsgString = tagName;
							}
							else {
								if (dbg)
									System.out.println("SP: Found RX msg '" + tagName + "'");
								// The trailing comma in this test never matches the last name in
								// the list, so the most recent name can be appended again.
								if (rxMsgString.indexOf(tagName + ",") < 0)
									rxMsgString += ("," + tagName);
							}
						}
					}

					if (iMSGSend >= 0) {
						msgstr = line.substring(iMSGSend);
						tagName = nxm.sys.lib.Generate.getTagNameFromString(msgstr);
						if (tagName == null) {
							if (warn) {
								M.warning("could not find msg tag in string '" + msgstr + "'");
								M.warning("Line " + linenum + ": " + line);
							}
						}
						else {
							if (sendMsgString == null) {
								if (dbg)
									System.out.println("SP: Found TX msg '" + tagName + "'");
								sendMsgString = tagName;
							}
							else {
								if (sendMsgString.indexOf(tagName + ",") < 0) {
									if (dbg)
										System.out.println("SP: Found TX msg '" + tagName + "'");
									sendMsgString += ("," + tagName);
								}
							}
						}
					}
				}
				// The lists are built only if the source opened. Otherwise they stay as empty
				// arrays, so the getters never return null in that case.
				tags = StringUtil.cleanSplit(tagsString, ",");
				rxMsgs = StringUtil.cleanSplit(rxMsgString, ",");
				sendMsgs = StringUtil.cleanSplit(sendMsgString, ",");
				switches = StringUtil.cleanSplit(switchesString, ",");
				status = 1;
				tfi.close();
			}
			return status;
		}

		public int paramIndex(String line) {
			return line.indexOf("MA.");
		}

		/**
		 * A startsWith test counts as a received message so that names matched by prefix are also
		 * checked.
		 */
		public int rxMsgIndex(String line) {
			// normal check
			int index = line.indexOf("msg.name.equals(");
			if (index >= 0)
				return index;

			// handle case where there is a space between parens
			index = line.indexOf("msg.name.equals (");
			if (index >= 0)
				return index;

			// possible wild card
			index = line.indexOf("msg.name.startsWith(");
			if (index >= 0)
				return index;

			// handle case where there is a space between parens
			index = line.indexOf("msg.name.startsWith (");
			return index;
		}

		public int sendMsgIndex(String line) {
			int index = line.indexOf("MQ.put(");
			if (index >= 0)
				return index;
			else
				// handle case where there is a space between parens
				index = line.indexOf("MQ.put (");
			return index;
		}
	}

}
