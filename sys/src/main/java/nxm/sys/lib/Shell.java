package nxm.sys.lib;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.MidasReference;
import nxm.sys.inc.ShellParent;

/**
 * The Shell hosts the command interpreter of a Midas context: it builds the context at
 * {@link #open()} (ENV, AUX and OPT results, the command dictionary from the commands.cnf of every
 * option tree on the PATH), turns command lines into {@link Args} and {@link Command} objects
 * ({@link #parseCommand(Midas, String)}, {@link #loadCommand(Midas, Args)},
 * {@link #execCommand(Midas, Command)}) and runs the interactive text prompt ({@link #process()}).
 * <p>
 * The Shell made current last (see {@link #setCurrentShell(Shell)}) gives the static context used by
 * library code through {@link #getMidasContext()}.
 *
 * @see NeXtMidas
 * @see Macro
 */
public class Shell implements MidasReference, MessageHandler
{
	/** Operating system name, for example "Linux". */
	public static final String osname = System.getProperty("os.name", "Linux");
	/** Operating system type: "UNIX" or "DOS". */
	public static final String ostype = osname.toLowerCase().startsWith("windows") ? "DOS" : "UNIX";
	/** Short platform tag: first three letters of the OS in lower case and the address size, e.g. "lin64". */
	public static final String ostag = osname.replace(" ", "").substring(0, Math.min(3, osname.replace(" ", "").length())).toLowerCase()
			+ (System.getProperty("os.arch", "").contains("64") ? "64" : "32");
	/** Native data representation: 'E' (EEEI, little endian) or 'I' (IEEE, big endian). */
	public static final byte rep = (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) ? (byte) 'E' : (byte) 'I';
	/** Native data representation name: "EEEI" or "IEEE". */
	public static final String osrep = (rep == 'E') ? "EEEI" : "IEEE";

	/** Privilege mask of the process (bit 1 = OS commands, 16 = native code); see {@link #getPriv(int)}. */
	public static int privs = 0;

	/** Shell wide options, for example PATH (the option tree list set by the PATH command). */
	public static final Table options = new Table();

	/** The prompt of the interactive text shell. */
	public static final String PROMPT = "nM> ";

	/**
	 * current is volatile so it can be read without a lock; shared is only touched inside the
	 * synchronized getSharedMidasContext.
	 */
	private static volatile Shell current;
	private static Midas shared;
	private static volatile boolean shellInit = false;
	private static volatile boolean interactive = false;

	/** The Midas context of this shell. */
	public Midas M;
	/** The front end that owns this shell (NeXtMidas, ...), may be null. */
	public ShellParent parent;

	private final Stack history = new Stack(256);
	private JPanel panel;
	private volatile boolean exit = false;

	/**
	 * Creates a shell with its own Midas context, for example the suspend shell of a macro. It is
	 * made current only when no shell is current yet.
	 */
	public Shell()
	{
		M = new Midas();
		M.registry.table = new Table();
		// Only the first shell created becomes current here; later no-argument shells, such as a
		// macro's suspend shell, leave it alone.
		if (current == null)
			current = this;
	}

	/**
	 * Creates the shell of a front end and makes it the current shell. Call {@link #open()} before
	 * running commands.
	 */
	public Shell(ShellParent parent)
	{
		this();
		this.parent = parent;
		// A front-end shell always replaces the current shell.
		current = this;
	}

	// ********************************************************************
	// Current shell and shared context
	// ********************************************************************

	public static Shell getCurrent()
	{
		return current;
	}

	public static void setCurrentShell(Shell shell)
	{
		current = shell;
	}

	/** @return the Midas context of the current shell (a stand alone one if there is no shell) */
	public static Midas getMidasContext()
	{
		Shell s = current;
		return (s != null) ? s.M : getSharedMidasContext();
	}

	/** @return the context shared by library code: the current shell's, else a stand alone one */
	public static synchronized Midas getSharedMidasContext()
	{
		Shell s = current;
		if (s != null)
			return s.M;
		// Created lazily and kept, so library code running without any shell shares one context.
		if (shared == null)
			shared = new Midas();
		return shared;
	}

	@Override
	public Midas getMidas()
	{
		return M;
	}

	public static boolean isShellInit()
	{
		return shellInit;
	}

	/** @return true unless an interactive prompt is running (commands are given once) */
	public static boolean isOneShot()
	{
		return !interactive;
	}

	// ********************************************************************
	// Opening the context
	// ********************************************************************

	/**
	 * Builds the context: ENV, AUX, OPT, RAM and REG results, the option trees of the parent's
	 * PATH and the command dictionary.
	 */
	public void open()
	{
		Results MR = M.results;
		// Without a parent only the SYS tree is used and no terminal is set here.
		String aux = (parent != null) ? parent.getAux() : null;
		String opts = (parent != null) ? parent.getOpts() : OptionTree.getOptsHelper("SYS", null, false);
		Terminal term = (parent != null) ? parent.getTerminal() : null;
		if (term != null) {
			term.M = M;
			M.terminal = term;
		}
		M.terminal.setShell(this);
		M.registry.put("MAIN", this);

		Table env = new Table();
		env.put("OSTYPE", ostype);
		env.put("OSNAME", osname);
		env.put("OSTAG", ostag);
		env.put("OSREP", osrep);
		env.put("USER", System.getProperty("user.name", ""));
		env.put("HOSTNAME", getHostName());
		env.put("HOSTADDR", getHostAddr());
		env.put("JAVAVERSION", getJavaVersion());
		env.put("VERIFY", M.getVerify());
		env.put("DEBUG", M.getDebug());
		env.put("NMROOT", nonNull(getNmRoot()));
		MR.put("ENV", env);

		String cwd = (parent != null) ? parent.getCWD() : null;
		if (cwd == null)
			cwd = FileUtil.terminatePath(System.getProperty("user.dir"));
		String home = (parent != null) ? parent.getHome() : null;
		if (home == null)
			home = cwd;
		Table auxTable = new Table();
		auxTable.put("CWD", cwd);
		auxTable.put("HOME", home);
		auxTable.put("HOMEPATH", cwd);
		auxTable.put("RAM", "ram:");
		String dat = OptionTree.getOptPath("SYS", "DAT");
		auxTable.put("DAT", dat != null ? dat : cwd);
		String write = "HOME";
		String read = "HOME|RAM|DAT";
		if (aux != null) {
			String[] wr = aux.trim().split(" +");
			// aux holds "WRITE READ" separated by blanks, and "null" or a missing word keeps the
			// default; "HOME HOME|DAT" gives WRITE=HOME and READ=HOME|DAT.
			if (wr.length > 0 && wr[0].length() > 0 && !wr[0].equals("null"))
				write = wr[0];
			if (wr.length > 1 && !wr[1].equals("null"))
				read = wr[1];
		}
		auxTable.put("WRITE", write);
		auxTable.put("READ", read);
		MR.put("AUX", auxTable);

		MR.put("OPT", new Table());
		MR.put("RAM", M.pipes);
		MR.put("REG", M.registry.table);

		StringBuilder path = new StringBuilder();
		// Text after '=' in an entry is ignored here. A tree not found is warned about and left
		// off PATH, so PATH keeps the given order of the trees found.
		for (String opt : opts.split(",")) {
			int eq = opt.indexOf('=');
			String name = (eq > 0 ? opt.substring(0, eq) : opt).trim().toUpperCase();
			if (name.length() == 0)
				continue;
			String root = OptionTree.findOptRoot(name);
			if (root == null) {
				M.warning("Option tree [" + name + "] not found on the classpath");
				continue;
			}
			OptionTree.defineOptionTree(M, name, root);
			loadHandlers(name);
			if (path.length() > 0)
				path.append(',');
			path.append(name);
		}
		// Runs after every tree is defined, since loading the dictionary looks up each tree's CFG
		// area.
		setPath(M, path.toString());
		shellInit = true;
	}

	/**
	 * Sets OPT.PATH (and the shell option PATH) and loads the command dictionary from the
	 * commands.cnf of every option tree on it. The first tree of the path wins for a command
	 * defined in several trees.
	 */
	public static void setPath(Midas M, String path)
	{
		M.results.put("OPT.PATH", path);
		options.put("PATH", path);
		loadDictionary(M, path);
	}

	/**
	 * Loads the command dictionary from the commands.cnf of every option tree of a comma list.
	 * A dictionary entry reads "NAME;OPT:ABBR,SUPPORT,NARGS,DEFAULT1,DEFAULT2,...".
	 */
	public static void loadDictionary(Midas M, String path)
	{
		Dictionary dict = M.dictionary;
		dict.clear();
		String[] opts = path.split(",");
		// Trees are inserted last to first, so the first tree on the path is inserted last.
		for (int i = opts.length - 1; i >= 0; i--) {
			String opt = opts[i].trim().toUpperCase();
			if (opt.length() == 0)
				continue;
			String fname = OptionTree.getOptPath(opt, "CFG");
			if (fname == null) {
				M.warning("Option tree [" + opt + "] not found, its commands are not loaded");
				continue;
			}
			fname += "commands.cnf";
			for (String line : readLines(fname)) {
				String entry = toDictionaryEntry(line, opt);
				if (entry != null)
					dict.insert(entry);
			}
			dict.genAlpha();
		}
		dict.genAlpha();
	}

	/**
	 * Puts the entries of a tree's cfg/Handlers.props (key=class name, e.g.
	 * RESOURCE.RAMD=nxm.ice.lib.RamDiskStandIn) in {@link Registry#handlers}; most trees have none.
	 */
	private static void loadHandlers(String opt)
	{
		String fname = OptionTree.getOptPath(opt, "CFG") + "Handlers.props";
		Properties props = new Properties();
		// A colon past index 1 means a URL; a drive letter such as "C:" has its colon at index 1
		// and is read as a file.
		try (InputStream in = (fname.indexOf(':') > 1) ? new URL(fname).openStream() : new java.io.FileInputStream(fname)) {
			props.load(in);
		}
		catch (IOException e) {
			// Most trees have no Handlers.props, so a read failure is silent and registers
			// nothing.
			return;
		}
		for (String key : props.stringPropertyNames())
			Registry.handlers.put(key, props.getProperty(key).trim());
	}

	/** Turns a commands.cnf line ("TIM*ER  I,2  FUNC=,LABEL=") into a dictionary entry. */
	static String toDictionaryEntry(String line, String opt)
	{
		String text = line.trim();
		// Blank lines and lines starting with !, # or ; are comments.
		if (text.length() == 0 || "!#;".indexOf(text.charAt(0)) >= 0)
			return null;
		Parser p = new Parser(text);
		p.clean(false);
		String raw = p.get(1).toUpperCase();
		String sup = p.get(2).toUpperCase();
		String nargs = p.get(3);
		if (raw.length() == 0 || sup.length() == 0)
			return null;
		int star = raw.indexOf('*');
		// The star marks the shortest accepted abbreviation and is removed from the name; without
		// one, the full name must be typed. "TIM*ER I,2 FUNC=,LABEL=" in SYS gives
		// "TIMER;SYS:3,I,2,FUNC=,LABEL=".
		String name = (star > 0) ? raw.substring(0, star) + raw.substring(star + 1) : raw;
		int abbr = (star > 0) ? star : name.length();
		StringBuilder sb = new StringBuilder(64);
		sb.append(name).append(';').append(opt).append(':').append(abbr).append(',').append(sup).append(',')
				.append(nargs.length() == 0 ? "0" : nargs);
		// Re-selects the third element so curoffset and curlength describe it; the +1 skips the
		// separator after it, and the remaining text is copied as the defaults.
		p.get(3);
		int rest = p.curoffset + p.curlength + 1;
		if (rest < p.length)
			sb.append(',').append(new String(p.buffer, rest, p.length - rest));
		return sb.toString();
	}

	private static List<String> readLines(String fname)
	{
		List<String> lines = new ArrayList<String>();
		InputStream in = null;
		try {
			if (fname.indexOf(':') > 1)
				in = new URL(fname).openStream();
			else
				in = new java.io.FileInputStream(new File(fname));
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = br.readLine()) != null)
				lines.add(line);
		}
		catch (IOException e) {
			// An unreadable file warns and yields no lines, so that tree adds no commands.
			getSharedMidasContext().warning("Unable to read " + fname + ": " + e);
		}
		finally {
			if (in != null)
				try { in.close(); } catch (IOException e) { }
		}
		return lines;
	}

	// ********************************************************************
	// Running commands
	// ********************************************************************

	/**
	 * Runs a command line in this shell's context: EXIT and QUIT end the interactive prompt, an
	 * empty line prints the usage, any error is reported and the shell goes on. With TIMER ON the
	 * time the command took is shown.
	 *
	 * @return the command run, or null
	 */
	public Command runCommand(String cmdline, JPanel panel)
	{
		if (panel != null)
			this.panel = panel;
		if (cmdline == null)
			return null;
		String line = cmdline.trim();
		if (line.length() == 0) {
			M.println(NeXtMidas.getUsage());
			return null;
		}
		history.push(line);
		// EXIT and QUIT are recognised even with text after a blank, comma or slash.
		String verb = line.split("[ ,/]", 2)[0].toUpperCase();
		if (verb.equals("EXIT") || verb.equals("QUIT")) {
			exit = true;
			return null;
		}
		// With TIMER ON the time each command took is shown after it
		boolean timed = M.timer != 0;
		long start = System.currentTimeMillis();
		try {
			return runCommand(M, line);
		}
		catch (Throwable e) {
			M.printStackTrace(e);
			return null;
		}
		finally {
			if (timed && M.timer != 0)
				M.println("Command time = " + 0.001 * (System.currentTimeMillis() - start) + " seconds");
		}
	}

	/** Same as {@link #runCommand(String, JPanel)} on the last panel given. */
	public Command runCommand(String cmdline)
	{
		return runCommand(cmdline, panel);
	}

	/**
	 * Parses, loads and runs a command line in the given context. Errors are thrown to the caller.
	 *
	 * @return the command run
	 */
	public static Command runCommand(Midas M, String cmdline)
	{
		Args args = parseCommand(M, cmdline);
		Command cmd = loadCommand(M, args);
		execCommand(M, cmd);
		return cmd;
	}

	/** Starts cmd in its own MidasThread, registered first so the registry finds it at once. */
	private static void startThread(Midas M, Command cmd)
	{
		MidasThread t = new MidasThread(M, cmd);
		cmd.thread = t;
		// Registered before start so the registry finds the command as soon as its thread runs.
		cmd.register();
		t.start();
	}

	/**
	 * Parses, loads and starts a command line in its own thread.
	 *
	 * @return the command started
	 */
	public static Command execBackgroundCommand(Midas M, String cmdline)
	{
		Args args = parseCommand(M, cmdline);
		Command cmd = loadCommand(M, args);
		// An unknown verb fails here at once instead of inside a background thread.
		if (cmd.support == 'U')
			throw new MidasException("Command not found: " + getVerb(cmdline).toUpperCase());
		startThread(M, cmd);
		return cmd;
	}

	/**
	 * Turns a command line into an argument list: the verb (first element) is looked up in the
	 * dictionary ("NAME;OPT" asks for one option tree, "%name" is a macro of the HOMEPATH AUX and
	 * "$..." an OS command). An unknown verb gives support 'U' and an empty name.
	 */
	public static Args parseCommand(Midas M, String cmdline)
	{
		String line = cmdline.trim();
		String verb = getVerb(line).toUpperCase();
		String opt = null;
		// "NAME;OPT" restricts the lookup to one option tree; the index > 0 test leaves a leading
		// ';' in the verb.
		int isc = verb.indexOf(';');
		if (isc > 0) {
			opt = verb.substring(isc + 1);
			verb = verb.substring(0, isc);
		}
		String name = "";
		String option = "";
		char support = 'U';
		String nargs = "0+";
		String[] defaults = new String[0];

		if (verb.startsWith("$")) {
			name = verb;
			option = "SYS";
			support = 'O';
		}
		else if (verb.startsWith("%") && verb.length() > 1) {
			name = verb;
			option = "AUX";
			support = 'M';
		}
		else {
			Parser entry = findEntry(M, verb, opt);
			if (entry != null) {
				String nameOptAbbr = entry.get(1);
				name = nameOptAbbr.substring(0, nameOptAbbr.indexOf(';'));
				option = nameOptAbbr.substring(nameOptAbbr.indexOf(';') + 1, nameOptAbbr.indexOf(':'));
				String sup = entry.get(2);
				support = (sup.length() > 0) ? sup.charAt(0) : 'U';
				nargs = entry.get(3);
				int n = entry.elements();
				// Element 1 is "NAME;OPT:ABBR", 2 the support and 3 nargs; every element after the
				// third is a default argument.
				defaults = new String[Math.max(0, n - 3)];
				for (int i = 4; i <= n; i++)
					defaults[i - 4] = entry.get(i);
			}
		}
		return new Args(M, line, name, option, support, nargs, defaults);
	}

	/** Returns the dictionary entry for a verb, optionally in one option tree, or null. */
	private static Parser findEntry(Midas M, String verb, String opt)
	{
		Dictionary dict = M.dictionary;
		if (verb.length() == 0)
			return null;
		if (opt == null || opt.length() == 0)
			return dict.findParser(verb);
		for (int i = 0; i < dict.size; i++) {
			String e = dict.entry[i];
			int isc = e.indexOf(';');
			int ico = e.indexOf(':');
			int icm = e.indexOf(',');
			if (isc < 0 || ico < 0 || icm < 0)
				continue;
			// The verb must be a prefix of the name, no longer than it, and at least the
			// abbreviation length. "TIMER;SYS:3,..." matches TIM, TIME and TIMER with opt SYS, but
			// not TI.
			if (e.startsWith(verb) && verb.length() <= isc && e.substring(isc + 1, ico).equals(opt)
					&& verb.length() >= Convert.s2l(e.substring(ico + 1, icm)))
				return new Parser(e);
		}
		return null;
	}

	/** The first element of a command line: text up to a blank, comma or slash. */
	static String getVerb(String line)
	{
		line = line.trim();
		int n = 0;
		while (n < line.length()) {
			char c = line.charAt(n);
			// A blank or any control character ends the verb; a slash ends it only past the first
			// character, so a leading slash stays part of it.
			if (c <= ' ' || c == ',' || (c == '/' && n > 0))
				break;
			n++;
		}
		return line.substring(0, n);
	}

	/**
	 * Makes the command object of an argument list: intrinsics are nxm.&lt;opt&gt;.intr.&lt;Name&gt;,
	 * primitives nxm.&lt;opt&gt;.prim.&lt;name&gt;, macros {@link Macro}, OS commands {@link Foreign}.
	 * The command gets its arguments and is checked in to the context. An unknown command gives a
	 * command with support 'U' whose run gives the error "Command not found".
	 */
	public static Command loadCommand(Midas M, Args args)
	{
		Command cmd;
		String name = args.name;
		String pkg = "nxm." + args.option.toLowerCase() + ".";
		switch (args.support) {
		case 'I':
			// Intrinsic classes are capitalised (TIMER gives Timer), primitive classes are all
			// lower case (nxm.sys.prim.timer).
			cmd = (Command) newInstance(pkg + "intr." + name.charAt(0) + name.substring(1).toLowerCase(),
					pkg + "test." + name.charAt(0) + name.substring(1).toLowerCase());
			break;
		case 'P':
			cmd = (Command) newInstance(pkg + "prim." + name.toLowerCase(), pkg + "test." + name.toLowerCase());
			break;
		case 'M':
			cmd = new Macro();
			break;
		case 'O':
			cmd = new Foreign();
			break;
		default:
			cmd = new Unresolved(getVerb(args.cmdline).toUpperCase());
			break;
		}
		cmd.setArgs(args);
		// Args and command refer to each other before checkin.
		args.cmd = cmd;
		cmd.checkin(M);
		return cmd;
	}

	/**
	 * The command of a line whose verb is not in the dictionary: running it gives the error
	 * "Command not found", through the error handling of intrinsics (a macro can TRAP it).
	 */
	static class Unresolved extends Intrinsic
	{
		private final String verb;

		Unresolved(String verb)
		{
			this.verb = verb;
		}

		@Override
		public int process()
		{
			M.error("Command not found: " + verb);
			return 9;
		}
	}

	/** Creates the command object of the first class found (the test area is tried second). */
	private static Object newInstance(String className, String testClassName)
	{
		Class<?> clazz;
		try {
			clazz = Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			try {
				clazz = Class.forName(testClassName);
			}
			catch (ClassNotFoundException e2) {
				throw new MidasException("Command class " + className + " not found");
			}
		}
		try {
			return clazz.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e) {
			// An exception from the constructor arrives wrapped; its cause is reported instead.
			Throwable t = (e.getCause() != null) ? e.getCause() : e;
			throw new MidasException("Unable to create " + clazz.getName() + ": " + t, t);
		}
	}

	/**
	 * Runs a loaded command (echoed first when VERIFY is on): in a macro with the pipe on a pipable
	 * command joins the macro's pipeline; at the shell with the pipe on, or with /BG, it runs in
	 * its own thread; otherwise it runs to completion in this thread.
	 */
	public static void execCommand(Midas M, Command cmd)
	{
		if (cmd == null)
			return;
		// VERIFY echoes each command run (an OS command echoes itself)
		if (M.verify != 0 && !(cmd instanceof Foreign))
			cmd.verify();
		// The cmd != M.macro test keeps a macro from adding itself to its own pipeline.
		if (M.macro != null && M.pipeMode != Midas.POFF && cmd.isPipable() && cmd != M.macro) {
			M.macro.addCommand(cmd);
		}
		else if ((M.macro == null && M.pipeMode != Midas.POFF && cmd.isPipable()) || cmd.args.getState("/BG")) {
			startThread(M, cmd);
			// at the shell the pipe's commands open in the order given, as a macro opens them
			while (M.macro == null && M.pipeMode != Midas.POFF && (cmd.state == 0 || cmd.state == 1) && cmd.thread.isAlive())
				Time.sleep(0.01);
		}
		else {
			cmd.run();
		}
	}

	/**
	 * The interactive text prompt: reads lines from the terminal and runs them until EXIT, QUIT or
	 * the end of input. A suspend shell of a macro also returns once the macro is resumed (GO or
	 * STEP).
	 */
	public void process()
	{
		Terminal term = M.terminal;
		// The previous flag is restored on the way out, so leaving a nested prompt keeps the outer
		// one interactive.
		boolean wasInteractive = interactive;
		interactive = true;
		exit = false;
		try {
			while (!exit) {
				String line = term.getInput(PROMPT, "", 0);
				if (line == null || term.atEnd())
					break;
				line = line.trim();
				if (line.length() == 0)
					continue;
				runCommand(line, panel);
				// A macro's suspend shell returns once the macro is resumed, that is once suspend
				// has dropped to 0 or below.
				if (M.macro != null && M.macro.suspend <= 0)
					break;
			}
		}
		finally {
			interactive = wasInteractive;
		}
	}

	/** @return the command history of this shell (newest last) */
	public Stack getHistory()
	{
		return history;
	}

	/**
	 * An AUX left out of the default FILES listing: RAM (not a folder) and AUX names with no path.
	 */
	public boolean isExcludedAux(String aux)
	{
		return aux.equals("RAM") || M.io.getAuxPath(aux) == null;
	}

	/** A message to MAIN (the shell in REG) waits on the shell's queue for MESSAGE GET. */
	public int processMessage(Message msg)
	{
		return M.queue.put(msg);
	}

	// ********************************************************************
	// Messages
	// ********************************************************************

	public static void info(CharSequence text)
	{
		getSharedMidasContext().info(text);
	}

	public static void warning(CharSequence text)
	{
		getSharedMidasContext().warning(text);
	}

	public static void deprecate(CharSequence text)
	{
		getSharedMidasContext().deprecate(text);
	}

	public static void printStackTrace(Throwable e)
	{
		getSharedMidasContext().printStackTrace(e);
	}

	public static void printStackTrace(CharSequence msg, Throwable e)
	{
		getSharedMidasContext().printStackTrace(msg, e);
	}

	public static void writeln(CharSequence text)
	{
		getSharedMidasContext().println(text);
	}

	public static void print(Object value)
	{
		getSharedMidasContext().println(String.valueOf(value));
	}

	public static void beep()
	{
		// When headless, the BEL control character is printed instead of the toolkit beep.
		if (isHeadless())
			getSharedMidasContext().print("\007");
		else
			Toolkit.getDefaultToolkit().beep();
	}

	// ********************************************************************
	// Environment
	// ********************************************************************

	/** @return a system property, else the environment variable of that name, else null */
	public static String getProperty(String key)
	{
		String value = System.getProperty(key);
		if (value == null) {
			try {
				value = System.getenv(key);
			}
			catch (SecurityException e) {
				value = null;
			}
		}
		return value;
	}

	/** Headless unless the HEADLESS property is false and a display is there. */
	public static boolean isHeadless()
	{
		// HEADLESS defaults to true, so a display is used only when the property is set false.
		return Convert.o2z(System.getProperty("HEADLESS", "true")) || GraphicsEnvironment.isHeadless();
	}

	public static boolean isWindows()
	{
		return ostype.equals("DOS");
	}

	/** True when the NEXTOPT environment (X-Midas AUX numbers) is in use. */
	public static boolean isNeXtOpt()
	{
		return Import.getEnv("NEXTOPT") != null;
	}

	/**
	 * True when any bit of mask is set in privs.
	 */
	public static boolean getPriv(int mask)
	{
		return (privs & mask) != 0;
	}

	public static void setPriv(int mask)
	{
		// Replaces the whole mask; the bits are not added to the current ones.
		privs = mask;
	}

	/**
	 * The root folder above nxm/ of the running installation: the current shell's parent's, else
	 * the NMROOT property, else the root of the SYS option tree.
	 *
	 * @return the root ending in a separator, or null
	 */
	public static String getNmRoot()
	{
		Shell s = current;
		String root = null;
		if (s != null && s.parent != null)
			root = s.parent.getNmRoot();
		if (root == null)
			root = System.getProperty("NMROOT", OptionTree.findOptRoot("SYS"));
		if (root == null)
			return null;
		// A "file:" prefix is stripped unless the root lies in a jar, so "file:/opt/nm/" becomes
		// "/opt/nm/".
		if (root.startsWith("file:") && !root.contains(".jar"))
			root = root.substring(5);
		return FileUtil.terminatePath(root);
	}

	/** @return the path of an area of an option tree, see {@link OptionTree#getOptPath(String, String)} */
	public static String getOptPath(String opt, String sub)
	{
		return OptionTree.getOptPath(opt, sub);
	}

	/** @return the names of the defined option trees, PATH order first */
	public static String[] getKnownOptionTrees()
	{
		Midas midas = getMidasContext();
		List<String> names = new ArrayList<String>();
		String path = midas.results.getS("OPT.PATH");
		if (path != null)
			for (String n : path.split(","))
				if (n.length() > 0)
					names.add(n);
		String[] keys = OptionTree.getAllOptions(midas).getKeys();
		// Trees not on PATH follow in alphabetical order, and names already listed are not
		// repeated.
		Arrays.sort(keys);
		for (String k : keys)
			if (!names.contains(k))
				names.add(k);
		return names.toArray(new String[names.size()]);
	}

	/** @return the Java version, for example "17.0.2" or "1.8.0_312" */
	public static String getJavaVersion()
	{
		return System.getProperty("java.version", "0");
	}

	/** @return the major Java version: 8 for "1.8.0_312", 17 for "17.0.2" */
	public static int getJavaMajorVersion()
	{
		// "1.8.0_312" splits into 1,8,0,312 and the leading 1 moves major to 8; "17.0.2" gives 17.
		String[] parts = getJavaVersion().split("[._\\-+]");
		int major = toInt(parts[0]);
		if (major == 1 && parts.length > 1)
			major = toInt(parts[1]);
		return major;
	}

	/** @return the update of the Java version: 312 for "1.8.0_312", 2 for "17.0.2" */
	public static int getJavaUpdateVersion()
	{
		String v = getJavaVersion();
		int iu = v.indexOf('_');
		// "1.8.0_312" gives 312, "17.0.2" gives 2 and "17" gives 0.
		if (iu > 0)
			return toInt(v.substring(iu + 1).split("[^0-9]")[0]);
		String[] parts = v.split("[.\\-+]");
		return parts.length > 2 ? toInt(parts[2]) : 0;
	}

	private static int toInt(String s)
	{
		try {
			// Only leading digits count; an empty or non-numeric part gives 0.
			return Integer.parseInt(s.replaceAll("[^0-9].*", ""));
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Creates an object of a class by name, or warns and returns null. */
	public static Object getInstanceForClassName(String className)
	{
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e) {
			warning("Unable to create an instance of " + className + ": " + e);
			return null;
		}
	}

	/**
	 * Loads the native library of a class (for example "nxm.sys.libm.Fft" loads "Fft"). Native
	 * code is off when NONATIVE is true, and a library that is not there gives false.
	 */
	public static boolean loadLibrary(String className)
	{
		int i = className.lastIndexOf('.');
		return loadNative(className.substring(i + 1));
	}

	/** Loads the native library of a class given as option, area and name ("sys","libm","Fft"). */
	public static boolean loadLibrary(String opt, String area, String name)
	{
		// Only the name is used; opt and area do not change which library loads.
		return loadNative(name);
	}

	private static boolean loadNative(String name)
	{
		// NONATIVE defaults to TRUE, so native libraries load only when it is set false.
		if (Convert.o2z(System.getProperty("NONATIVE", "TRUE")))
			return false;
		try {
			System.loadLibrary(name);
			return true;
		}
		catch (Throwable e) {
			return false;
		}
	}

	private static String getHostName()
	{
		try {
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e) {
			return "localhost";
		}
	}

	private static String getHostAddr()
	{
		try {
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception e) {
			return "127.0.0.1";
		}
	}

	private static String nonNull(String s)
	{
		return s == null ? "" : s;
	}
}
