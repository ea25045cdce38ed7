package nxm.sys.lib;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import nxm.sys.inc.Debug;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MidasReference;
import nxm.sys.inc.ShellParent;

/**
 * The NeXtMidas class is a wrapper class for the NeXtMidas interpreter. It does
 * this by encapsulating a {@link Shell}, its {@link Midas} interpreter instance,
 * and the management of NeXtMidas command execution.
 * <p>
 * A shared instance of the NeXtMidas class is obtained via
 * {@link #getGlobalInstance()}.
 * <p>
 * See the {@link #getUsage()} method for the full list of configuration
 * parameter options.
 *
 * @see nxm.sys.lib.Midas
 * @see nxm.sys.lib.Shell
 */
public class NeXtMidas implements ShellParent, MidasReference {

	/**
	 * Constructor flag: {@link #openShell()} always calls {@link Shell#open()}
	 * instead of copying the state of the previously current Shell.
	 */
	static public final int ALWAYS_CALL_SHELL_OPEN = 1;

	/**
	 * Constructor flag: the previously current Shell, if not null, is made current
	 * again at the end of the constructor.
	 */
	static public final int RESTORE_NONNULL_PREV_SHELL = 2;

	/**
	 * The names of the constructor flags.
	 */
	static final String flagList = "AlwaysCallShellOpen,RestoreNonNullPrevShell";

	// Modes passed to the PATH command by addOptionTreeToPathClasspath
	public static enum OptionFlags {

		ADD, ADD_PLUS, PUT;

		@Override
		public String toString() {
			switch (this) {
			case ADD:
				return "ADD";
			case ADD_PLUS:
				return "ADD+";
			case PUT:
				return "PUT";
			default:
				return "";
			}
		}
	}

	// Default AUX entries
	private static final String DEF_WRITE_AUX = "HOME";
	private static final String DEF_READ_AUX = "HOME|RAM|DAT";

	/**
	 * The shared global NeXtMidas instance.
	 */
	private static final NeXtMidas INSTANCE = new NeXtMidas(new Terminal(), NeXtMidas.RESTORE_NONNULL_PREV_SHELL);

	private boolean DEBUG = false;
	private boolean noNative = true;
	private String path = "SYS";

	private Shell shell = null;
	private boolean runInteractiveTextTerminal = false;

	private List<String> executeList = Collections.synchronizedList(new LinkedList<String>());

	private JPanel panel;

	// Set once "--" is seen; the following options are ignored
	private boolean haltOptionsCheck = false;

	/**
	 * Escape encoding applied to option values.
	 */
	private enum EscapeCharMode {
		Percent;
	}

	EscapeCharMode escapeCharMode = null;

	Map<String, String> auxEntries = new LinkedHashMap<String, String>();

	private Terminal terminal = null;

	private final Shell prevShell;

	private final boolean alwaysCallShellOpen;

	private static boolean shellGuiExists = true;

	static {
		// Runs once when the class loads, before INSTANCE is built, so it reads the Shell that is
		// current at load time. If SHELLGUI is missing here, -shell falls back to the text prompt.
		shellGuiExists = Shell.getCurrent().M.dictionary.isDictionaryEntry("SHELLGUI");
	}

	/**
	 * Creates a NeXtMidas process without options.
	 *
	 * @see #NeXtMidas(String...)
	 * @see #openShell()
	 */
	public NeXtMidas() {
		this((String[]) null);
	}

	/**
	 * Creates a NeXtMidas process configured by the given options, with
	 * {@link #ALWAYS_CALL_SHELL_OPEN} set.
	 *
	 * @param options The options, one per String, for example "-path=PATH" or
	 *                "-command=VERSION"
	 *
	 * @see #NeXtMidas()
	 * @see #runShell()
	 * @see #getUsage()
	 */
	public NeXtMidas(String... options) {
		this(new Terminal(), ALWAYS_CALL_SHELL_OPEN, options);
	}

	/**
	 * Creates a NeXtMidas process with the given terminal, constructor flags
	 * ({@link #ALWAYS_CALL_SHELL_OPEN}, {@link #RESTORE_NONNULL_PREV_SHELL}) and
	 * options.
	 *
	 * @see #NeXtMidas()
	 * @see #NeXtMidas(String...)
	 * @see #getGlobalInstance()
	 */
	@InternalUseOnly
	public NeXtMidas(Terminal terminal, int flags, String... options) {
		super();
		DEBUG = Convert.o2z(System.getProperty("nextmidas.debug"));

		// NONATIVE defaults to "TRUE" when unset, so native code stays disabled unless the
		// property says otherwise. setNoNative writes the value back so the property and the field
		// agree.
		this.noNative = Convert.o2z(System.getProperty("NONATIVE", "TRUE"));
		this.setNoNative(noNative);
		System.setProperty("NOEXTERNAL", "TRUE");

		this.alwaysCallShellOpen = ((flags & ALWAYS_CALL_SHELL_OPEN) != 0);

		// Captured before the new Shell is created, because constructing a Shell may change which
		// Shell is current.
		this.prevShell = Shell.getCurrent();

		this.shell = new Shell(this);
		// The default AUX entries go in before the options are parsed, so -aux.read and -aux.write
		// given as options overwrite these defaults in auxEntries.
		this.setWriteAux(DEF_WRITE_AUX);
		this.setReadAux(DEF_READ_AUX);

		this.terminal = terminal;
		if (options != null) {
			parseOptions(options);
		}

		// Runs after parseOptions so that AUX entries collected from -aux.<name> options are
		// applied to the opened Shell.
		openShell();

		// Make the Shell that was current before construction current again
		if (this.prevShell != null && (flags & RESTORE_NONNULL_PREV_SHELL) != 0) {
			Shell.setCurrentShell(prevShell);
		}
	}

	/**
	 * Returns the shared global NeXtMidas instance.
	 *
	 * @return The shared NeXtMidas instance.
	 */
	public static NeXtMidas getGlobalInstance() {
		return INSTANCE;
	}

	/**
	 * Launches NeXtMidas from the command line. If no command or script is given,
	 * an interactive shell is started.
	 *
	 * @see #getUsage
	 */
	public static void main(String[] args) {
		// A null terminal is passed here, so getTerminal returns null for this instance.
		NeXtMidas nxm = new NeXtMidas(null, ALWAYS_CALL_SHELL_OPEN, args);

		// Without any -command, -script or similar option, the interactive shell is started
		// instead.
		if (nxm.executeList.isEmpty()) {
			nxm.determineInteractiveShell(false);
		}
		nxm.runShell();
	}

	/**
	 * Runs the queued commands and then, if requested, the interactive text
	 * terminal.
	 *
	 * @see #runCommand(String)
	 */
	public void runShell() {

		// Commands run in the order the options were given. An empty entry, which -help or the
		// text prompt adds, is still passed to runCommand.
		for (String cmd : executeList) {
			this.runCommand(cmd);
		}

		if (runInteractiveTextTerminal) {
			this.shell.process();
		}
	}

	/**
	 * Same as {@link #runShell()}.
	 */
	public void run() {
		runShell();
	}

	/**
	 * Opens the Shell. If there was no previously current Shell, or
	 * {@link #ALWAYS_CALL_SHELL_OPEN} was set, {@link Shell#open()} is called;
	 * otherwise the results and dictionary of the previous Shell are carried over.
	 * The AUX entries are then applied.
	 *
	 * @see #NeXtMidas()
	 * @see #NeXtMidas(String...)
	 */
	public void openShell() {
		// The privilege level is set before open, so it applies to whatever open or the dictionary
		// copy does.
		Shell.setPriv(-1);

		if (this.prevShell == null || alwaysCallShellOpen) {
			shell.open();
		} else {
			// Always true at this point, since the outer branch already excluded a null prevShell.
			if (prevShell != null) {
				shell.M.results.setPrevious(prevShell.M.results);
				// Only the first size slots are copied. The entry array may be larger than the
				// number of entries in use.
				String[] prevDictionaryEntries = Arrays.copyOfRange(prevShell.M.dictionary.entry, 0,
						prevShell.M.dictionary.size);

				shell.M.dictionary.fromArray(prevDictionaryEntries);
			}
		}

		// updateAuxList has to run again after open, because the Shell may have been reset after
		// the constructor's earlier AUX puts.
		if (auxEntries.size() > 0) {
			updateAuxList();
		}
	}

	/**
	 * Executes a command, macro call, or other NeXtMidas command-line expression
	 * on the default panel.
	 *
	 * @see #runCommand(String, JPanel)
	 */
	public Command runCommand(String cmd) {

		return this.runCommand(cmd, panel);
	}

	/**
	 * Executes a command, macro call, or other NeXtMidas command-line expression on
	 * a given {@link JPanel panel}.
	 *
	 * @see #runCommand(String)
	 */
	public Command runCommand(String cmd, JPanel panel) {
		if (DEBUG) {
			debug("running command: [[" + cmd + "]]" + (panel == null ? "" : " on panel = " + panel));
		}
		Command command = shell.runCommand(cmd, panel);
		return command;
	}

	/**
	 * Returns the option tree path found on the classpath by
	 * {@link OptionTreeAutoLoaderService}.
	 */
	@InternalUseOnly
	public String addOptionTreePathUsingSPI() {

		OptionTreeAutoLoaderService option = OptionTreeAutoLoaderService.getInstance();
		String path = option.optionTreePathFromClasspath();

		return path;
	}

	/**
	 * Runs "OPTION,&lt;opt&gt;,CLASSPATH" for each given option tree name and then
	 * updates the PATH with the given {@link OptionFlags} mode.
	 *
	 * @return True if the OPTION and PATH commands were run, or false otherwise.
	 */
	public boolean addOptionTreeToPathClasspath(String optName, OptionFlags optFlag) {

		boolean pathUpdated = false;

		if (optName != null && optName.length() > 0) {
			if (optFlag == null) {
				shell.M.warning("No enumeration option flag specified");
			} else
			// Checks for enumeration
			if (optFlag.toString() == null) {
				shell.M.warning("The OptionFlag is not a valid option " + "[ADD,ADD+,PUT");
			} 
			
			else {
				// Convert to uppercase
				String optVal = optName.toUpperCase();

				Parser parse = new Parser(optVal);
				String[] opts = parse.getArray(parse.elements());

				for (String opt : opts) {
					String optCommand = "OPTION," + opt + ",CLASSPATH";
					runCommand(optCommand);
				}

				String flag = optFlag.toString();
				String npath = "PATH," + flag + ",\"" + optVal + "\"";
				runCommand(npath);

				pathUpdated = true;
			}
		} else {
			shell.M.warning("No Option Tree specified");
		}

		return pathUpdated;
	}


	/**
	 * Sets whether native code is disabled, and updates the NONATIVE system
	 * property accordingly.
	 *
	 * @param value True if native code is disabled, or false if native code is
	 *              enabled.
	 * @see #getNoNative()
	 */

	public void setNoNative(boolean value) {
		this.noNative = value;
		System.setProperty("NONATIVE", Boolean.toString(noNative));
	}

	/**
	 * Returns whether native code is disabled.
	 *
	 * @return True if native code is disabled, or false if native code is enabled.
	 */
	public boolean getNoNative() {
		return noNative;
	}

	/**
	 * Replaces all the | , : ; separators with the separator specified.
	 */
	private static String replaceSeparators(String value, char sep) {
		return value.replace('|', sep).replace(',', sep).replace(':', sep).replace(';', sep);
	}

	/**
	 * Parses command-line options (see {@link #getUsage()}). Options following
	 * "--" are ignored.
	 */
	public void parseOptions(String... options) {
		// Debug tracker
		int ii = 0;

		for (String option : options) {
			// "--" is still passed to parseOption below, but by then the halt flag is set, so it
			// and everything after it are skipped.
			if ("--".equals(option)) {
				// Stops processing further arguments
				haltOptionsCheck = true;
			}
			if (DEBUG) {
				debug("  parseOptions() checking arg " + (ii++) + ": [[" + option + "]]");
			}
			parseOption(option);
		}

		// Both the halt flag and the encoding mode are reset, so they apply only within a single
		// parseOptions call.
		haltOptionsCheck = false;
		escapeCharMode = null;
		if (DEBUG) {
			debug("  Commands to execute list: " + executeList);
		}
	}

	/**
	 * Parses options defined within a {@link Table}; entries without a value are
	 * passed as flags.
	 */
	public void parseOptions(Table options) {
		String[] keys = options.getKeys();
		String[] args = new String[keys.length];
		int index = 0;

		for (String key : keys) {
			Object value = options.get(key);
			if (value == null) {
				// A null value becomes a bare flag such as "-shell". Any other value is converted
				// to a string and written after "=".
				args[index++] = "-" + key;
			} else {
				args[index++] = "-" + key + "=" + value;
			}
		}
		parseOptions(args);
	}

	/**
	 * <em>(Internal use only)</em> Parses a single NeXtMidas command-line option
	 * of the form "key" or "key=value".
	 */
	public void parseOption(String option) {

		if (haltOptionsCheck == false) {
			String key = option;
			String value = null;
			int indexEQ = option.indexOf('=');

			// Splitting happens only when '=' comes after position 0. A leading "=x" is kept whole
			// as the key, and that key is rejected as illegal.
			if (indexEQ > 0) {
				key = option.substring(0, indexEQ).trim();
				value = option.substring(indexEQ + 1).trim();
			}

			setOption(key, value);
		}
	}

	public void setOption(String key, String value) {

		// The leading '-' is optional
		if (key.charAt(0) != '-')
			key = "-" + key;

		// Decoding applies only to options that follow a -encoding=Percent option in the same
		// parseOptions call.
		if (escapeCharMode == EscapeCharMode.Percent) {
			value = StringUtil.decodePercentEncoding(value);
		}

		if ("-aux.read".equalsIgnoreCase(key)) {
			setReadAux(value);
		} else if ("-aux.write".equalsIgnoreCase(key)) {
			setWriteAux(value);
		} else if (key.length() > 5 && "-aux.".equalsIgnoreCase(key.substring(0, 5))) {
			String auxName = key.substring(5).toUpperCase();
			auxEntries.put(auxName, value);
		} else if ("-nonative".equalsIgnoreCase(key)) {
			// A bare "-nonative" counts as true.
			setNoNative((value == null || Convert.o2z(value)) ? true : false);
		} else if ("-headless".equalsIgnoreCase(key)) {
			// No value means true
			Boolean headless = (value == null || Convert.o2z(value)) ? true : false;
			try {
				System.setProperty("HEADLESS", headless.toString());
			} catch (Exception e) {
				throw new RuntimeException("Cannot set HEADLESS value", e);
			}
		} else if ("-path".equalsIgnoreCase(key)) {
			this.path = value;
		} else if ("-command".equalsIgnoreCase(key) || "-cmd".equalsIgnoreCase(key)) {
			executeList.add(value);
		} else if ("-shell".equalsIgnoreCase(key)) {
			determineInteractiveShell(false);
		} else if ("-prompt".equalsIgnoreCase(key)) {
			determineInteractiveShell(true);
		} else if ("-script".equalsIgnoreCase(key)) {
			if (value != null)
				executeList.add(getMacroCmd(value));
		} else if ("-debug".equalsIgnoreCase(key)) {
			// Clear all debug flags first
			executeList.add("debug/quiet off all");

			String debugCmd;
			if (value == null) {
				debugCmd = "debug on deprecate";
			} else {
				debugCmd = "debug/quiet on " + value;
			}

			executeList.add(debugCmd);
		} else if ("-encoding".equalsIgnoreCase(key)) {
			if (value == null || value.length() == 0) {
				escapeCharMode = null;
			} else if (value.equalsIgnoreCase("None")) {
				escapeCharMode = null;
			} else if (value.equalsIgnoreCase("Percent")) {
				escapeCharMode = EscapeCharMode.Percent;
			} else if (value.equalsIgnoreCase("%")) {
				escapeCharMode = EscapeCharMode.Percent;
			} else {
				throw new IllegalArgumentException("Illegal parameter " + key + "=" + value);
			}
		} else if ("-version".equalsIgnoreCase(key) || "-v".equalsIgnoreCase(key)) {
			executeList.add("VERSION SYS");
		} else if ("-verboseversion".equalsIgnoreCase(key) || "-vv".equalsIgnoreCase(key)) {
			executeList.add("VERSION/ALL");
		} else if (("-help".equalsIgnoreCase(key) || "-h".equalsIgnoreCase(key)) || "-?".equals(key)) {
			// An empty command is queued; running it is what produces the help output.
			executeList.add("");
		} else {
			throw new IllegalArgumentException("Illegal parameter " + key + "=" + value);
		}
	}

	/**
	 * The NeXtMidas usage message.
	 */
	public static String getUsage() {
		return "Usage: [-options]*\n" + "\n" + "where options include:\n" + //
				"  -aux.<auxname>=<value>  Define a disk AUX entry to a path or URL\n" + //
				"  -aux.read=<auxlist>     Set the read AUX list\n" + //
				"  -aux.write=<aux>        Set the write AUX\n" + //
				"  -cmd=<command>          Alias for -command\n" + //
				"  -command=<command>      A command with any necessary arguments to execute.\n" + //
				"  -debug=<value>          Set debug to masked value (deprecate, trace, etc.)\n" + //
				"  -encoding=<type>        Set the type of escape char enocding (\"NONE\", \n" + //
				"                          \"Percent\", or \"%\")\n" + //
				"  -headless=[true|false]  Set HEADLESS mode\n" + //
				"  -help, -h, -?           Print this usage help message\n" + //
				"  -nonative=[true|false]  Disable(true)/enable(false) native code\n" + //
				"  -path=<path>            Set the PATH\n" + //
				"  -prompt                 Enter the NeXtMidas 'nM>' terminal shell prompt\n" + //
				"                          (executed after all commands and/or scripts)\n" + //
				"  -script=<macro>         Run a NeXtMidas macro from HOMEPATH, unless using an\n"+
				"                          absolute path, \"nxm\" dot syntax, or a URL\n" + //
				"  -shell                  Open a NeXtMidas SHELLGUI (or -prompt if\n" + //
				"                          graphics is not available)\n" + //
				"  -verboseversion, -vv    Print out the verbose version of NeXtMidas, Java, etc.\n" + //
				"  -version, -v            Print out the NeXtMidas version\n" + //
				"\n" + //
				"Note: Multiple -command and -script options can be specified to run a series of\n" + //
				"      commands. They will be executed in the order specified (left to right).\n";
	}

	/**
	 * Returns the current version of NeXtMidas. An informal format is used.
	 */
	public static String getVersion() {
		return "NeXtMidas version 4.1.4";
	}

	/*
	 * Returns the version together with NMROOT, the Java version and OS system
	 * info.
	 */
	public static String getVerboseVersion() {
		StringBuilder sb = new StringBuilder(256);
		sb.append(getVersion()).append("\nNMROOT: ").append(INSTANCE.getNmRoot());
		sb.append("\nJava version: ").append(Shell.getProperty("java.version")).append(", class version: ")
				.append(Shell.getProperty("java.class.version")).append(", vendor: ")
				.append(Shell.getProperty("java.vendor"));
		sb.append("\nOS name: ").append(Shell.getProperty("os.name")).append(", version: ")
				.append(Shell.getProperty("os.version")).append(", arch: ").append(Shell.getProperty("os.arch"));

		return sb.toString();
	}

	// Queues the SHELLGUI when graphics are available, otherwise the text prompt
	private void determineInteractiveShell(boolean forceTextTerminal) {
		// The GUI is used only when the text prompt is not forced, the Shell is not headless, and
		// SHELLGUI was found at class load.
		if (!forceTextTerminal && !Shell.isHeadless() && shellGuiExists) {
			executeList.add("SHELLGUI;SYS");
		} else {
			runInteractiveTextTerminal = true;
			// Queues an empty command as well as enabling the prompt that runShell starts after
			// the queued commands.
			executeList.add("");
		}
	}


	/**
	 * Sets the AUX read list. Any of the | , : ; separators may be used.
	 *
	 * @param readAuxList The list of AUX names to read from
	 *
	 * @see #getAuxPath(String)
	 */
	public void setReadAux(String readAuxList) {
		// All separators are normalized to '|'. For example "HOME,RAM:DAT" is stored as
		// "HOME|RAM|DAT".
		auxEntries.put("READ", replaceSeparators(readAuxList, '|'));
		updateAuxList();
	}

	/**
	 * Sets the AUX write entry.
	 *
	 * @see #getAuxPath(String)
	 * @see #setReadAux(String)
	 */
	public void setWriteAux(String writeAuxName) {
		auxEntries.put("WRITE", writeAuxName);
		updateAuxList();
	}

	public void addAuxEntry(String auxName, String path) {
		auxName = auxName.toUpperCase();
		// The AUX entry is stored even when the path does not exist; a missing path only produces
		// a warning.
		shell.M.results.put("AUX." + auxName, path, 48);

		boolean exists = shell.M.io.dexists(path);
		if (!exists) {
			shell.M.warning("Specified path for AUX entry [" + auxName + "] does not exist at " + path);
		}
	}

	public void removeAuxEntry(String auxName) {
		auxName = auxName.toUpperCase();
		shell.M.results.remove("AUX." + auxName, 48);
	}

	public String getAuxPath(String auxName) {
		auxName = auxName.toUpperCase();
		return shell.M.results.getS("AUX." + auxName);
	}

	private void updateAuxList() {
		for (Map.Entry<String, String> e : auxEntries.entrySet()) {
			// The map keeps insertion order, so entries are written in the order they were first
			// added. READ and WRITE are re-put on every call.
			shell.M.results.put("AUX." + e.getKey(), e.getValue(), 48);
		}
	}

	// Builds a macro call named after the file root, with /MFN set to the URL
	private String getMacroCmd(String url) {
		String macroName = FileName.getRoot(url);

		// For example a URL of "/x/foo.mm" gives "%foo /MFN=/x/foo.mm", assuming getRoot strips
		// the directory and extension.
		String cmd = "%" + macroName + " /MFN=" + url;

		return cmd;
	}

	/**
	 * Sets the debug mask of the Shell's Midas context and saves it as the global
	 * debug settings.
	 *
	 * @param optionMask The debug options to enable.
	 */
	public void setDebug(String optionMask) {
		int debugIntMask = Parser.mask("IO,Macro,Pipes,Graphics,Results,Primitive,Shell,Args,Trace,Deprecate,SuperTrace",
				optionMask, Debug.DEPRECATE);

		shell.M.setDebug(debugIntMask);
		Debug.saveGlobalDebugSettings(shell.M.results, debugIntMask);
	}

	/**
	 * Returns the debug settings of the Shell's Midas context.
	 *
	 * @see #setDebug(String)
	 */
	public String getDebug() {
		return shell.M.getDebug();
	}

	 public void setHeadless(boolean isHeadless) {
	        try {
	            Boolean headless = isHeadless;
	            System.setProperty("HEADLESS", headless.toString());
	        } catch (Exception e) {
	            throw new RuntimeException("Cannot set HEADLESS value", e);
	        }
	    }

	    public boolean isHeadless() {
	        // Counts as headless when HEADLESS is unset.
	        String headlessString = System.getProperty("HEADLESS", "true");
	        Boolean isHeadless = Boolean.valueOf(headlessString);
	        return isHeadless;
	    }

	public void setPath(String newPath) {
		path = newPath;
		runCommand("PATH SET " + newPath);
	}

	public String getPath() {
		// A global PATH that differs from the local field takes precedence, for example after a
		// PATH command. The local value is used only when no global PATH exists.
		String globalPath = Shell.options.getS("PATH");
		if (globalPath == null)
			return path;
		else if (!globalPath.equals(path))
			return globalPath;
		else
			return path;
	}

	@Override
	public String getNmRoot() {

		// NMROOT property, else the root of the SYS option tree
		String nmroot = System.getProperty("NMROOT", OptionTree.findOptRoot("SYS"));
		// The "file:" prefix is stripped only for directory paths; jar URLs are kept whole.
		if (nmroot.startsWith("file:") && !nmroot.contains(".jar")) {
			nmroot = nmroot.substring(5, nmroot.length());
		}
		return nmroot;
	}

	@Override
	public String getAux() {
		// AUX
		String write = Convert.o2s(shell.M.results.get("AUX.WRITE"));
		String read = Convert.o2s(shell.M.results.get("AUX.READ"));
		// A missing entry shows up as whatever Convert.o2s returns for null.
		return write + " " + read;
	}

	@Override
	public String getOpts() {
		return OptionTree.getOptsHelper(path, this, false);
	}

	@Override
	public String getCWD() {
		String cwd = System.getProperty("user.dir");
		if (cwd != null)
			cwd = FileUtil.terminatePath(cwd);
		return cwd;
	}

	@Override
	public String getNMS() {
		return Shell.getProperty("NMSTARTUP.USER");
	}

	@Override
	public String getHome() {
		String home = System.getenv("HOME");
		if (home == null)
			home = Shell.getProperty("user.home");
		if (home != null)
			home = FileUtil.terminatePath(home);
		return home;
	}

	@Override
	public String getServer() {
		return null;
	}

	@Override
	public String getTheme() {
		return Shell.getProperty("ENV.THEME");
	}

	@Override
	public String getStyle() {
		return Shell.getProperty("ENV.STYLE");
	}

	@Override
	public Terminal getTerminal() {
		return terminal;
	}

	private final void debug(String msg) {
		// Plain System.out debug output
		System.out.println("DEBUG: " + msg);
	}

	public Shell getShell() {
		return shell;
	}

	public Midas getMidasContext() {
		return shell.M;
	}

	@Override
	public Midas getMidas() {
		return shell.M;
	}

}
