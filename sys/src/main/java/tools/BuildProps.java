package tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Properties for one option tree, cached per upper-cased name, with values that may reference
 * other keys via ${var}; every tree other than SYS falls back to SYS, and SYS falls back to system
 * properties.
 */
public final class BuildProps extends Properties {

	private static final long serialVersionUID = 2011051700292L;

	private static final int MAX_NESTED_LEVEL = 10;

    private static final String ARCH_BIT = BuildProps.getArchType() + "bit";

	static final String[] PREPEND_SUFFIXES = new String[]{
			".prepend." + ARCH_BIT,
			".prepend"};

	static final String[] APPEND_SUFFIXES = new String[]{
			".append",
			".append." + ARCH_BIT};

	private static Hashtable<String, BuildProps> allBuildProps = new Hashtable<String, BuildProps>();

	private long lastModified = 0;
	private File propertyFile;
	private final String optNameUC;

	/**
	 * The build.props configuration file for the specified option tree (<CODE>opt</CODE>)
	 * is loaded on top of the SYS option tree's properties.  If the
	 * object <CODE>ref</CODE> is given, the path to the file is obtained
	 * via its reflection method <CODE>getOptPath(String,String)</CODE>,
	 * otherwise the <CODE>build.props</CODE> file is
	 * expected to be in the [nmRoot]/nxm/[opt]/cfg directory.
	 */
	private BuildProps(String opt, Object ref) {
		// Building any non-SYS tree first loads and caches SYS through getPropsFor.
		super(opt.equalsIgnoreCase("SYS") ? System.getProperties() : BuildProps.getPropsFor("SYS"));
		optNameUC = opt.toUpperCase();
		try {
			String fileName = BuildProps.getNmRoot() + File.separator + "nxm" + File.separator + opt.toLowerCase() + File.separator + "cfg" + File.separator + "build.props";
			if (ref != null) {
				Method getOptPathMethod = ref.getClass().getMethod("getOptPath", new Class[]{String.class, String.class});
				// The path returned by getOptPath is used as a prefix and must already end with a
				// separator.
				fileName = "" + (getOptPathMethod.invoke(ref, new Object[]{opt, "cfg"})) + "build.props";
			}
			propertyFile = new File(fileName);
			if (propertyFile.exists()) {
				lastModified = propertyFile.lastModified();
				this.load(new FileInputStream(propertyFile));
			}
		} catch (Exception exception) {
			throw new RuntimeException("Unable to load properties file for the [" + optNameUC + "] option tree.", exception);
		}

		put("nmroot", BuildProps.getNmRoot());
		put("nmlibpath", BuildProps.getNmLibPath());

		// Registered in the cache only after a successful load, so a failed load is retried on the
		// next lookup.
		allBuildProps.put(optNameUC, this);
	}

	public static void clearCache() {
			allBuildProps.clear();
	}

	private static String getNmRoot() {
		String nmroot = System.getProperty("NMROOT");
		if (nmroot == null) {
			String errmsg = "ERROR: The value of NMROOT is undefined." +
					" Try running this application again with '-DNMROOT=???' specified" +
					" (where ??? is the path to your NMROOT).";
			System.err.println(errmsg);
			try {
				// The pause lets the message be seen before the JVM exits; the throw only
				// satisfies the compiler.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			System.exit(-1);
			throw new RuntimeException(errmsg);
		}
		return nmroot;
	}

	/**
	 * Get a CLASSPATH like string with all the jar files in the jar directories.
	 *
	 * @deprecated
	 */
	@Deprecated
	private static String getNmLibPath() {
		File jars[] = BuildProps.getNmLibs();

		StringBuffer classpath = new StringBuffer();
		if (jars.length > 0) {
			classpath.append(jars[0]);
			for (int i = 1; i < jars.length; i++) {
				classpath.append(File.pathSeparator).append(jars[i]);
			}
		}
		return classpath.toString();
	}

	/**
	 * Find all the jars that should be put in a -classpath specification.
     *
	 * @deprecated
	 */
	@Deprecated
	private static File[] getNmLibs() {
		File nxmDir = new File(BuildProps.getNmRoot() + File.separator + "nxm");
		File optDirs[] = nxmDir.listFiles();

		ArrayList<String> dirs = new ArrayList<String>();
		Hashtable<String, File> jars = new Hashtable<String, File>();

		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar")
						&& !name.startsWith("nxm-");
			}
		};

		dirs.add(BuildProps.getNmRoot() + File.separator + "jars");

		if (optDirs != null) {
			for (File dir : optDirs) {
				dirs.add(dir.getAbsolutePath() + File.separator + "jars");
			}
		}

		dirs.add(System.getProperty("javahome") + File.separator + "lib");

		for (String dir : dirs) {
			File jarDir = new File(dir);
			if (jarDir.exists() && jarDir.isDirectory()) {
				File files[] = jarDir.listFiles(filter);
				for (File file : files) {
					// Keyed by file name, so a jar of the same name in a later directory replaces
					// an earlier one; order of the result follows the hashtable, not the directory
					// list.
					jars.put(file.getName(), file);
				}
			}
		}
		return jars.values().toArray(new File[0]);
	}

	/**
	 * Detect if there have been any changes to the properties file
	 * that this was loaded from since this BuildProps was loaded.
	 */
	private void checkForChanges() {
		try {
			// A reload loads on top of the existing entries, so keys removed from the file keep
			// their old values.
			if (propertyFile.lastModified() > lastModified) {
				if (propertyFile.exists()) {
					lastModified = propertyFile.lastModified();
					this.load(new FileInputStream(propertyFile));
				}
			}
		} catch (Exception e) {
			BuildProps.warn("BuildProps.checkForChanges: unable to check for changes to properties file: " + propertyFile);
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Get a SYS property, the same as getPropFor("SYS", prop).
	 */
	public static final String getSysProp(String prop) {
		return BuildProps.getPropFor("SYS", prop);
	}

	/**
	 * Get a SYS path from the properties, this equivalent to getPathFor("SYS", prop).
	 */
	public static final String getSysPath(String prop) {
		return BuildProps.getPathFor("SYS", prop);
	}

	/**
	 * Returns the property made available in the named <CODE>opt</CODE> configuration, or its parent's.
	 */
	public static final String getPropFor(String opt, String prop) {
		return BuildProps.getPropFor(opt, prop, null);
	}

	/**
	 * Get the property from the named option tree, or its parent's.
	 *
	 * @param opt  the named option tree to supply the build.props.
	 * @param prop the property to get.
	 * @param obj  optional object providing getOptPath(String,String) to locate the build.props.
	 */
	public static final String getPropFor(String opt, String prop, Object obj) {
		return BuildProps.getPropsFor(opt, obj).getProperty(prop);
	}

	/**
	 * Get a OPT path from the properties.
	 */
	public static final String getPathFor(String opt, String prop) {
		return BuildProps.getPathFor(opt, prop, null);
	}

	/**
	 * Get a OPT path from the properties.
	 *
	 * @param opt  the named option tree to supply the build.props.
	 * @param prop the property to get.
	 * @param obj  optional object providing getOptPath(String,String) to locate the build.props.
	 */
	public static final String getPathFor(String opt, String prop, Object obj) {
		return BuildProps.getPropsFor(opt, obj).getPath(prop);
	}

	/**
	 * Return the BuildProps for the named option tree.
	 */
	public static final BuildProps getPropsFor(String opt) {
		return BuildProps.getPropsFor(opt, null);
	}

	/**
	 * Returns the BuildProps for the specified option tree.  If a Properties object
	 * had already been loaded for that option tree, it returns that Properties, otherwise
	 * it first reads in the default properties file for that opt.
	 *
	 * @param opt the named option tree to supply the build.props.
	 * @param obj optional object providing getOptPath(String,String) to locate the build.props.
	 */
	public static final BuildProps getPropsFor(String opt, Object obj) {

		if (opt == null)
			throw new NullPointerException("option tree cannot be null!");

		// Lookups are case-insensitive on the tree name.
		BuildProps props = allBuildProps.get(opt.toUpperCase());

		if (props != null) {
			props.checkForChanges();
		} else {
			props = new BuildProps(opt, obj);
		}

		return props;
	}

	private String expandVariables(String value, int nestedLevel) {
		if (value == null) return value;

		int lenValue = value.length();
		int jj = lenValue;

		int iDollar;
		// Expand ${var} references from the end of the value backwards
		for (; (iDollar = value.lastIndexOf('$', jj)) >= 0; jj = iDollar - 1) {
			String expandedValue = null;
			int iEnd;
			if (iDollar + 1 < lenValue && value.charAt(iDollar + 1) == '{') {
				iEnd = value.indexOf('}', iDollar);
				// No '}' after the '$' makes indexOf return -1, which this catches.
				if (iEnd < (iDollar + 1)) {
					throw new RuntimeException(
							"Error loading property. Syntax Error: Can not evaluate variable: Missing '}' character in ("
									+ " "
									+ value + " ).");
				}
				String varName = value.substring(iDollar + 2,
						iEnd);
				// Each nested reference adds one level; past MAX_NESTED_LEVEL a cyclic definition
				// such as a=${a} stops here instead of recursing forever.
				if (nestedLevel >= MAX_NESTED_LEVEL) {
					throw new RuntimeException(
							"Error loading property. Too many nested levels ["
									+ nestedLevel
									+ "] trying to expand variable(s) in property ["
									+ varName
									+ "] from value ["
									+ value
									+ "]. Check for any recursive property variables to expand.");
				}

				// The referenced value is itself expanded, which is how nesting depth grows.
				expandedValue = getProperty(varName, nestedLevel + 1);

				if (expandedValue == null) {
					throw new RuntimeException(
							"Error loading property. Unknown variable '${"
									+ varName + "}'.");
				}

				iEnd++;
			} else {
				// A '$' not followed by '{' is kept literally and the scan moves on.
				if (jj < 1)

					continue;

				iEnd = iDollar + jj + 1;
			}

			if (expandedValue != null) {
				if (iEnd < lenValue) {
					expandedValue = expandedValue + value.substring(iEnd);
				}

				// When the reference started the string, nothing precedes it to splice back in.
				if (iDollar == 0) {
					return expandedValue;
				}

				value = value.substring(0, iDollar)
						+ expandedValue;

				lenValue = value.length();
			}

		}

		return value;
	}

	/**
	 * Get the variable expanded property value.
	 */
	@Override
	public final String getProperty(String key) {
		return getProperty(key, 0);
	}

	/**
	 * Get the variable expanded property value, limiting recursive variable
	 * expansion to MAX_NESTED_LEVEL. Keys starting with "env." are read from
	 * the system properties.
	 */
	private final String getProperty(String key, int nestedLevel) {
		String prop = null;
		try {
			// env.X reads system property X directly and skips the change check.
			if (key.startsWith("env.")) {
				prop = System.getProperty(key.substring(4));
			} else {
				checkForChanges();
				prop = super.getProperty(key);
			}
		} catch (RuntimeException exception) {
			BuildProps.warn("Unable to get '" + key + "' property. " + exception.getMessage());
			prop = null;
		}
		return expandVariables(prop, nestedLevel);
	}

	/**
	 * Get the {@link #getProperty(String)} string value, preferring the OPT.key form,
	 * with the values of the key plus each of the supplied prepend suffixes prepended
	 * and each of the append suffixes appended, separated by spaces.
	 * Returns null if no value is found.
	 */
	public final String getProperty(String key, String[] prependSuffixes, String[] appendSuffixes) {

		// The tree-qualified key OPT.key wins over the plain key for every suffix as well as the
		// base value.
		String optDotKey = optNameUC + "." + key;

		StringBuilder sb = new StringBuilder();

		// Prepend sufixes.
		if (prependSuffixes != null) {
			for (String suffix : prependSuffixes) {
				String val = getProperty(optDotKey + suffix);
				if (val == null)
					val = getProperty(key + suffix);
				if (val != null && val.length() > 0) {
					sb.append(val).append(" ");
				}
			}
		}

		String val = getProperty(optDotKey);
		if (val == null)
			val = getProperty(key);
		if (val != null && val.length() > 0) {
			sb.append(val);
		}

		// Append sufixes.
		if (appendSuffixes != null) {
			for (String suffix : appendSuffixes) {
				val = getProperty(optDotKey + suffix);
				if (val == null)
					val = getProperty(key + suffix);
				if (val != null && val.length() > 0) {
					sb.append(" ").append(val);
				}
			}
		}

		// Empty values are skipped, so a key with no value anywhere returns null rather than "".
		return sb.length() == 0 ? null : sb.toString();
	}

	/**
	 * Get the property with any path separators changed
	 * to the current system's path separator.
	 */
	public final String getPath(String key) {
		return getPath(key, null);
	}

	/**
	 * Get the property with any path separators changed
	 * to the current system's path separator.
	 */
	public final String getPath(String key, String def) {

		// This two-argument form is the inherited Properties lookup with a default, not the suffix
		// form.
		String prop = getProperty(key, def);

		if (prop != null) {
			// Both '/' and '\' become the platform separator; on Windows the replacement string
			// needs the doubled escape.
			if (!File.separator.equals("\\")) {
				prop = prop.replaceAll("[\\\\/]", File.separator);
			} else {
				prop = prop.replaceAll("[\\\\/]", "\\\\");
			}
		}
		return prop;
	}

	/**
	 * Print a warning message to stderr.
	 */
	private final static void warn(CharSequence msg) {
		System.err.println("WARN: " + msg);
	}

	/**
	 * Detects if the JavaVM considers this a 32-bit or 64-bit system.
	 *
	 * @return 32 or 64
	 */
	static String getArchType() {
		String bits = System.getProperty("sun.arch.data.model");
		// sun.arch.data.model can be missing on some JVMs, so os.arch is mapped by name instead;
		// unknown names are assumed 32-bit.
		if (bits == null || bits.length() == 0 || bits.equalsIgnoreCase("unknown")) {
			String arch = System.getProperty("os.arch");
			if (arch.equals("i386")) {
				bits = "32";
			} else if (arch.equals("x86")) {
				bits = "32";
			} else if (arch.equals("ppc")) {
				bits = "32";
			} else if (arch.equals("arm")) {
				bits = "32";
			} else if (arch.equals("sparc")) {
				bits = "64";
			} else if (arch.equals("amd64")) {
				bits = "64";
			} else if (arch.equals("alpha")) {
				bits = "64";
			} else if (arch.equals("x86_64")) {
				bits = "64";
			} else {
                BuildProps.warn("Could not determine if '" + arch + "' was 32-Bit or 64-Bit, assuming 32-Bit.");
			    bits = "32";
			}
		}
		return bits;
	}

	public static void main(String[] args) {

		boolean error = false;
		boolean convert = false;
		String prop = null;
		String opt = "sys";

		// Accepted forms are PROP, PROP OPT, PROP OPT VNAME, and the same prefixed with -p; "-p
		// PROP" alone uses the SYS tree.
		if (args == null || args.length == 0) {
			System.err.println("ERROR: No property specified.");
			error = true;
		} else if (args.length == 1) {
			prop = args[0];
		} else if (args.length == 2) {
			if (args[0].equals("-p")) {
				convert = true;
				prop = args[1];
			} else {
				prop = args[0];
				opt = args[1];
			}
		} else if (args.length == 3) {
			if (args[0].equals("-p")) {
				convert = true;
				prop = args[1];
				opt = args[2];
			} else {
				prop = args[0];
				opt = args[1];
				System.out.print("set " + args[2] + "=");
			}
		} else if (args.length == 4 && args[0].equals("-p")) {
			convert = true;
			prop = args[1];
			opt = args[2];
			System.out.print("set " + args[3] + "=");
		} else {
			System.err.println("ERROR: Invalid number of arguments.");
			error = true;
		}


		if (!error) {
			String value;
			if (convert) {
				value = BuildProps.getPathFor(opt, prop);
			} else {			
				// Without -p the value includes the prepend and append suffix variants for this
				// JVM's bit width.
				value = BuildProps.getPropsFor(opt).getProperty(prop, PREPEND_SUFFIXES, APPEND_SUFFIXES);
			}
			System.out.println(value);
		} else {
			System.err.println();
            System.err.println("tools.BuildProps usage: [-p] PROPERTY [OPT [VNAME]]");
            System.err.println("  Gets the value of the <PROPERTY> from the build.props");
            System.err.println("  file of the <OPT> option tree (default is SYS).");
            System.err.println();
			System.err.println("  -p  Translates any path separators in the prop to");
			System.err.println("      that of the current system.");
			System.err.println("");
			System.err.println("      If optional VNAME is specified it will print out the");
			System.err.println("      property value in a 'set VNAME=' syntax (used by");
            System.err.println("      the Windows shell scripts).");
			System.exit(-1);
		}
	}
}
