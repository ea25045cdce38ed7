package nxm.sys.intr;

import java.util.regex.Pattern;

import nxm.sys.lib.CommandLine;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.TextFile;

/**
 * This intrinsic allows users to create or modify dcl commands.
 * <P><B>UPDATE (name) [NARGS] [SUPPORT] [OPTION]</B>
 * <P>where the command name may include already existing defaults,
 * the number of arguments, the support and the option the command should
 * be stored under. If any of these options are not specified on
 * the command line the user will be prompted.
 * <P>After updating, the command paths are reloaded (PATH,REDO).
 * <h3>Qualifiers:</h3>
 * <DL>
 * <DT>/[NO]AUTO
 * <DD>Allows prompting for entries not given by the user. When AUTO
 * is selected, the program does not prompt for any missing parameters
 * but stores the command using the existing arguments.
 * <DT>/[NO]DELETE</DT>
 * <DD>When specified, the given command is removed from the commands
 * file. Implies AUTO.
 * </DL>
 */
public class Update extends Intrinsic {

    /**
     * The regular expression pattern to which a command name should be applied
     * in order to be considered valid. A command name is valid if the set of
     * characters it contains are only those characters that may appear in
     * variable names.
     */
    private static final Pattern CMD_NAME_REGEX = 
            Pattern.compile("[A-Z_][A-Z0-9_]*([*][A-Z0-9_]*)?");

    CommandLine OldCmdLine;
    CommandLine CurCmdLine;
    String path;
    boolean done;

	/** Creates or modifies a dcl command. **/
	public int process () {
		done = false;
		boolean delete = MA.getState("/DELETE");
		boolean autoUpdate = MA.getState("/AUTO") || delete;
		String commandName = MA.getS("NAME");
		String support = MA.getS("SUPPORT");
		String sargs = MA.getS("NARGS");
		// Get the option entered after semi-colon in commandName
		String opt = "";

		// If the dictionary knows the name, the full stored name is used; anything after a ; in
		// the input becomes the option.
		commandName = getCommandName(commandName);
		int iSemi = commandName.indexOf(";");
		if ( iSemi >= 0 ) {
			opt = commandName.substring( iSemi + 1 );
			commandName = commandName.substring( 0, iSemi );
		}

		if ( commandName.length() == 0 ) {
			commandName = promptUser( "Command name", "", null );
			if ( ( commandName == null ) || ( commandName.length() == 0 ) ) {
				throw new MidasException(
				        "UPDATE: No command name specified.");
			}
			commandName = commandName.toUpperCase();
		}

		// check for invalid inputs first
		if ( commandName.endsWith(".MM") || commandName.endsWith(".JAVA")
		        || commandName.endsWith(".FOR")	) {
		    throw new MidasException("UPDATE: Illegal command name '" 
		            + commandName + "'. Do not include "
		            + "file extension when calling UPDATE.");
		} else if (!CMD_NAME_REGEX.matcher(commandName).matches()) {
			throw new MidasException("UPDATE: Illegal command name '" 
			        + commandName + "'. Command names must start "
			        + "with a letter and may only include letters (A-Z) numbers "
			        + "(0-9) and the underscore (_).");
		}
		String savedOpt = opt;
		// An OPT argument overrides the option given after ; in the name; a warning is shown only
		// when the two differ.
		opt = MA.getS("OPT", opt);
		if ( ! savedOpt.equals("") && !savedOpt.equalsIgnoreCase(opt)) {
			M.warning("Option '" + savedOpt + "' on command name "
					+ "overridden by OPT=" + opt);
		}
		
		path = "" + M.results.get("OPT.PATH");
		// check to see if user wants to set this default for a different opt
		// sub-environment; if so, then go to that tree
		if (!autoUpdate && ((opt != null) && !opt.equals(""))) {
			path = opt;
		}
		OldCmdLine = new CommandLine(commandName, path);

		if (OldCmdLine.isInCommandsFile(path)) {
			CurCmdLine = OldCmdLine;
		} else {
			CurCmdLine =  
					new CommandLine(commandName, opt, support, sargs, ",");
		}

		// get option, support, etc from InputCommandLine
		if ((opt != null) && (opt.equals("") == false)) {
			CurCmdLine.setOption(opt);
		}
		if (MA.isPresent("SUPPORT")) {
			CurCmdLine.setSupport(support);
		}
		
		if (MA.isPresent("NARGS")) {
			CurCmdLine.setNargsString(sargs);
		}
		
	    int commandNumber = M.dictionary.findMatch(commandName);

	    // NARGS from the dictionary entry is used when no NARGS is given on the command line.
	    if (commandNumber != -1 && !MA.isPresent("NARGS")) {  
	        nxm.sys.lib.Table tbl = M.dictionary.getEntry(commandNumber);
            if (tbl != null && tbl.containsKey("NARGS")) {
                CurCmdLine.setNargsString(tbl.getS("NARGS"));
            }
		}

		String defs = ",";
		boolean anyDefaultsPresent = false;
		int nargs = CurCmdLine.getNargs();
		String defStr;

		for (int i=1; i<=nargs; i++) {
			defStr = MA.getS("DEF" + i);
			// A null or empty value counts as not given.
			if (defStr == null || defStr.length() == 0) {
				// fall back to the current command's default
			    defStr = CurCmdLine.getDefault(i);
			} else {
				anyDefaultsPresent = true;
			}
		    defs = defs.concat(defStr + ",");
		}

		// only need to set if there are defaults; if not, default "," is ok
		if (anyDefaultsPresent) { 
			CurCmdLine.setDefaults(defs);
		}

		if ( !autoUpdate && !done ) {
			prompt( commandName ); // prompt user for missing info
		}

		// done is set by a prompt that got no answer, and then no file is written.
		if ( !done ) {  // user gave no value at some prompt; so, no updating
			updateCommand( delete );
			Shell.runCommand(M, "PATH,REDO");
		}
		return 9;
	}

	private String getCommandName(String cmdName) {
        Parser p = M.dictionary.findParser(cmdName);

        if (p!=null) {
            String tmp = p.get(1);
            int i = tmp.indexOf(';');
            // Assumes the first parser field holds a ;, and keeps the text before it.
            return tmp.substring(0, i);
        }
		return cmdName;
	}

	/**
	 * Prompt user for missing input.
	 * @param commandName
	 */
	public void prompt(String commandName)
	{
		// ask user for option if not entered in command
		if ( !MA.isPresent("OPT") ) {
		    String opt = CurCmdLine.getOption();
		    // With no option set, the first entry of the comma-separated path is offered as the
		    // default.
		    if (opt.equals("") && (path != null)) {
		        int index = path.indexOf(",");
		        if (index != -1) {
		            opt = path.substring(0, index);
		        } else {
		            opt = path;
		        }
		    }
			opt = promptUser( 
			        "Option tree (USER, SITE, UCL, etc):", 
			        opt,
			        "Invalid option tree entered" );
			if ((opt == null) || (opt == "")) {
				done = true;  // quit
			} else {
				CurCmdLine.setOption( opt );
			}
		}
		
		// make sure the cmd line opt (maybe a path) contains the opt given
		if ( path.toUpperCase().indexOf( CurCmdLine.getOption().toUpperCase() )
				< 0 ) {
			M.error( CurCmdLine.getOption() + " is not in path " + path );
		}
		
		// ask for the command abbreviation
		String nameAbbrev = CurCmdLine.getAbbrevName();
		String nameFull = CurCmdLine.getName();
		// A * after the first character already fixes the abbreviation, so no prompt is shown.
		if (commandName.indexOf("*") <= 0) {
			nameAbbrev = promptUser( 
			        nameFull + " Abbreviation:", 
			        nameAbbrev,
					"Invalid name abbreviation entered" );
		}
		CurCmdLine.setAbbrevName( nameAbbrev );
		
		// ask user for support if not entered in command
		if ( !MA.isPresent("SUPPORT")) {
			String support = CurCmdLine.getSupport();
			if ((support == null) || (support == "")) {
				support = "M";
			}
			support = promptUser( 
			        "Support (Any of: IPMHDOU)", 
			        support, 
			        "Invalid support entered" );
			if ((support == null) || (support == "")) {
				done = true;  // quit
			} else {
				support = support.trim().toUpperCase();
				if (CommandLine.isValidSupport(support) == false) {
					M.error("Invalid support '" + support + "' entered. "
							+ "Valid supports are " 
							+ CommandLine.getValidSupports());
				}
				CurCmdLine.setSupport( support );
			}
		}
		
		// ask user for nargs if not entered in command
		if ( !MA.isPresent("NARGS") ) {
			String sargs = CurCmdLine.getNargsString();
			sargs = promptUser( 
			        "Number of arguments",
			        sargs,
					"Invalid NARGS entered" );
			if ((sargs == null) || (sargs == "") ) {
				done = true;  // quit
			} else {
				CurCmdLine.setNargsString( sargs );
			}
		}
		
		// always need a defaults line; if no defs then needs to set defaults 
		// to ',' (not ',blank field,')
		String defs = ",";
		String token;
		int nargs = CurCmdLine.getNargs();
		for (int i=1; i<= nargs; i++) {
			token = CurCmdLine.getDefault(i);
			if (!MA.isPresent("DEF" + i)) {
				if (token == null) {
					token = "";
				}
				token = promptUser( 
				        "Default (TAG=value or - to remove) " + i, 
				        token, 
				        "Invalid default value entered");
			} 
			// A - answer clears that default but keeps its comma slot, so later arguments stay in
			// their positions.
			if ( token.equals("-")) {
				defs = defs.concat(",");
				// remove parameter
			} else {
				defs = defs.concat(token + ",");
			}
		}
		
		CurCmdLine.setDefaults(defs);
	}
	
	/**
	 * Attempts to obtain a user's valid input. The prompt string is suffixed
	 * with the default value <code>'def'</code>. The value of
	 * <code>'def'</code> is returned if the user's input is empty. If the
	 * user's input starts with a '[', '!', or '^' a warning is shown and the
	 * input is treated as empty.
	 * @param prompt the prompt message
	 * @param def user's default input value
	 * @param warnMsg warning message to be displayed when def is null
	 * @return a valid user's input
	 */
	private String promptUser(String prompt, String def, String warnMsg) {
	    if (def != null) {
	        prompt += " [" + def + "] -> ";
	    }
	    // The input is checked for a leading !, [ or ^ and is then treated as empty, so the
	    // default is used.
	    String strInput = M.terminal.getInput(prompt, "", 2);
	    if (strInput.startsWith("!") || strInput.startsWith("[")
	            || strInput.startsWith("^")) {
	        Shell.warning("Invalid input. Setting to default, if applicable");
            strInput = "";
        }
	    if (strInput.length() == 0) {
	        // Returns null when the input is empty and there is no default; callers treat null as
	        // a request to quit.
	        strInput = def;
	        if (def == null) {
	            M.warning( warnMsg );
	        }
	    }
		return strInput;
	}
	
	/**
	 * Fetch the default command template.  This is a file containing the
	 * standard command line for commands in the tree.
	 * 
	 * @return the lines of the template file
	 */
	private String[] getTemplate() {
		String fname = M.io.name("CFG", "commands", "template", "SYS");
		TextFile infile = new TextFile(M, fname);
		String[] lines = null;
		if ( infile.open( 32 ) ) {
			lines = infile.readAllLines();
		} else {
			lines = new String[0];
		}
		infile.close();
		return lines;
	}
	
	/**
	 * Update the command tree with new info.
	 * @param delete Delete command
	 */
	private void updateCommand( boolean delete ) {
		boolean updated = false;
		String fname = M.io.name("CFG", "commands", "cnf", CurCmdLine.getOption());
		TextFile infile = new TextFile( M, fname );
		TextFile outfile = new TextFile( M, fname );
		
		String cmdName = CurCmdLine.getName();
		String[] lines = null;
		
		// A command file that does not exist yet is started from the template lines.
		if ( !infile.exists() ) {
			// file does not exist so duplicate (copy and change) template file
			lines = getTemplate();
		} else {  // file exists so put into memory
			infile.open( 8193 );
			lines = infile.readAllLines();
		}
		infile.close();
		outfile.open( 8194 );

		for (String line : lines) {
			CommandLine tempCL = new CommandLine(line);
			String curname = tempCL.getName();
			// Lines are assumed sorted by name: the command goes in before the first line whose
			// name is not smaller, and a line with an equal name is dropped, which replaces or
			// deletes it.
			int comparison = curname.compareTo(cmdName);
			if ( comparison >= 0 && !updated ) {
				if ( !delete ) {
					writeCommand( outfile );
				}
				if ( comparison > 0 ) { // name is larger than current line
					outfile.writeln( line );
				}
				updated = true;
			} else {
				outfile.writeln( line );
			}
		}
		// A name larger than every existing line is added at the end.
		if ( !updated && !delete ) {
			writeCommand( outfile );
		}
		outfile.close();
	}

	/**
	 * Write the command line to the given file
	 * @param outfile the file to which the CommandLine is to be written
	 */
	private void writeCommand( TextFile outfile ) {
		outfile.writeln( CurCmdLine.getCommandLine() );
	}

	
}
