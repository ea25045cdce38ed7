package nxm.sys.lib;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.KeyValuePair;
import nxm.sys.inc.MapKBT;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.inc.SpecialLoggingRequired;

/**
 * Static helpers for logging through java.util.logging, with optional routing
 * of INFO and higher messages to Midas. <br>
 * Loggers are looked up by the name of the calling class (or the given class)
 * and cached.
 */
@ProvisionalUseOnly("Not fully tested and API could change")
@SpecialLoggingRequired
public final class LogUtilities {
	private LogUtilities() {
	}

	/**
	 * Sentinel compared by reference in the _log helpers. It is never handed to a LogRecord,
	 * because it is replaced by a one-element array holding the single param.
	 */
	@SuppressWarnings("javadoc")
	private static final Object[] ONE_ARG = new Object[] {};
	/**
	 * A null parameter array, so LogRecord gets no parameters at all.
	 */
	@SuppressWarnings("javadoc")
	private static final Object[] NO_ARGS = null;
	
	/**
	 * Value 600 sits between CONFIG (700) and FINE (500), so it is below INFO and never routed to
	 * Midas.
	 */
	public static final Level VERBOSE = new Level("VERBOSE", 600) {
		private static final long serialVersionUID = 315666203327385033L;
    };
    
	/**
	 * 200 sits below FINEST (300), so it is only emitted when the logger level is ALL or 200 or
	 * lower.
	 */
	public	static final Level DEBUG = new Level("DEBUG", 200) {
		private static final long serialVersionUID = 315666203327385033L;
	};
	
	/**
	 * 1100 is above SEVERE. It passes the INFO threshold for Midas but matches no severity case
	 * there, so it is not sent.
	 */
	public	static final Level ADMIN = new Level("ADMIN", 1100) {
		private static final long serialVersionUID = 315666203327385033L;
	};
	
	public static final Level Level_VERBOSE = VERBOSE;
	public static final Level Level_DEBUG   = DEBUG;
	public static final Level Level_ADMIN   = ADMIN;

	private static final Logger LOG = Logger.getLogger(LogUtilities.class.getName());
	/**
	 * These must equal the int values of INFO, WARNING and SEVERE, because midasLog switches on
	 * exact values.
	 */
	private static final int INFO_INT_LEVEL = 800;
	private static final int WARNING_INT_LEVEL = 900;
	private static final int SEVERE_INT_LEVEL = 1000;
	private static final int NOT_AVAILABLE = -1; // as input parameter (line number -1 is interpreted in a special way)
	@SuppressWarnings("javadoc")
	private static final Map<String, Logger> LOGGERS = Collections.synchronizedMap(new WeakHashMap<>(128));
	private static final Logger GLOBAL = Logger.getGlobal();

	private static final Method demandLogger;
	private static final String JDK_17_INACCESSIBLEOBJECTEXCEPTION_CLASS_STRING = "class java.lang.reflect.InaccessibleObjectException";

	static { // To access Logger.demandLogger(.) we must relax the java security
				// using command line
		// --add-opens java.logging/java.util.logging=ALL-UNNAMED
		Method _demandLogger = null;
		// Needs the java.logging package opened to the unnamed module. Without that, setAccessible
		// throws and demandLogger stays null, so plain Logger.getLogger is used instead.
		try {
			_demandLogger = java.util.logging.Logger.class.getDeclaredMethod("demandLogger", String.class, String.class, Class.class);
			_demandLogger.setAccessible(true);
		} catch (Throwable t) {
			// The exception class is compared by its toString text instead of with instanceof, so
			// this also compiles and runs on JDKs that lack InaccessibleObjectException.
			if (t.getClass().toString().equals(JDK_17_INACCESSIBLEOBJECTEXCEPTION_CLASS_STRING)) {
				LOG.log(Level.WARNING,
						"java.lang.reflect.InaccessibleObjectException: To use Logger.demandLogger(..) add this jvm option: --add-opens java.logging/java.util.logging=ALL-UNNAMED");
			} else {
				LOG.log(Level.FINE, "Could not use Logger.demandLogger(..)", t);
			}
			_demandLogger = null;
		}
		// Assigned exactly once, after the try, so that the static final is definitely assigned on
		// both paths.
		demandLogger = _demandLogger;
	}

	/**
	 * Init all resources
	 */
    @ProvisionalUseOnly("Not fully tested and API could change")
	public static void initLogUtilities() {
		// this is just to force the static{} code to run and start the
		// initialization sequence
	}

	/**
	 * Reset all resources, clearing the cached loggers. <br>
	 * We recommended not to call this method manually.
	 */
    @ProvisionalUseOnly("Not fully tested and API could change")
	public static void resetLogUtilities() {
		initLogUtilities();
		// Dropping the cache forces later calls to look loggers up again, after a configuration
		// reload.
		LOGGERS.clear();
	}

	/**
	 * Use this method to load the LOGGING resources from a property map. <br>
	 * For details, see under the JavaDoc for
	 * {@link #loadLoggingProperties(Properties, boolean)} but the default is to
	 * use the LOGGING- prefix in property names.
	 * 
	 * @param propMap
	 *            the input map
	 * @return the loaded Properties
	 */
    @ProvisionalUseOnly("Not fully tested and API could change")
	public static Properties loadLoggingProperties(MapKBT propMap) {
		return loadLoggingProperties(propMap, true);
	}

	/**
	 * Use this method to load the LOGGING resources from a property map.
	 * 
	 * @param propMap
	 *            the input map
	 * @param hasPrefix
	 *            the prefix flag
	 * @return the loaded Properties
	 */
    @ProvisionalUseOnly("Not fully tested and API could change")
	public static Properties loadLoggingProperties(MapKBT propMap, boolean hasPrefix) {
		Properties properties = PropsUtilities.loadProps(propMap);
		loadLoggingProperties(properties, hasPrefix);
		return properties;
	}

	/**
	 * Use this method to load the LOGGING resources from a property file.
	 * 
	 * @param propsFile a path to the loadable property file
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void loadLoggingProperties(String propsFile) {
		loadLoggingProperties(PropsUtilities.loadProps(propsFile), true);
	}
	
	/**
	 * Use this method to load the LOGGING resources from the input Properties.
	 * 
	 * @param props the input properties
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void loadLoggingProperties(Properties props) {
		loadLoggingProperties(props, true);
	}
	
	/**
	 * Use this method to load the LOGGING resources from a property file.
	 * 
	 * @param propsFile a path to the loadable property file
	 * @param hasPrefix the prefix flag
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void loadLoggingProperties(String propsFile, boolean hasPrefix) {
		loadLoggingProperties(PropsUtilities.loadProps(propsFile), hasPrefix);
	}

	/**
	 * Use this method to load the LOGGING resources from the input Properties. <br>
	 * When hasPrefix is set, the properties with the prefix "LOGGING-" are
	 * extracted first. The resulting properties are then passed to
	 * LogManager.getLogManager().readConfiguration(..) according to Java Logging
	 * infrastructure. <br>
	 * 
	 * @param props the properties to use
	 * @param hasPrefix an indication whether the properties contain a prefix "LOGGING-" or not
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void loadLoggingProperties(Properties props, boolean hasPrefix) {
		// With hasPrefix, only "LOGGING-" entries are kept, presumably with the prefix stripped.
		// Otherwise the whole Properties object is passed to LogManager.
		Properties logProps = hasPrefix ? PropsUtilities.extractProps(props, "LOGGING-", false) : props;
		try {
			// readConfiguration takes a stream, so the properties are serialised with store() and
			// read back in.
			StringWriter out = new StringWriter();
			logProps.store(out, null);
			ByteArrayInputStream in = new ByteArrayInputStream(out.toString().getBytes());
			// The cache is cleared before reading, so no logger from the previous configuration is
			// reused from LOGGERS.
			resetLogUtilities(); // reset log so config is loaded in a clean environment
			LogManager.getLogManager().readConfiguration(in);
		} catch (IOException | SecurityException e) {
			// IO and security failures are rethrown unchecked. The previous configuration stays
			// active only if readConfiguration failed before resetting.
			throw new RuntimeException("Unable to load logging properties", e);
		}
	}
	
	@InternalUseOnly
	// internal helper method:
	public static Map<String, String> propsAsMap(Properties props) {

		if (props == null) {
			return null;
		}

		// propertyNames() also includes keys inherited from default Properties.
		Enumeration<?> e = props.propertyNames();
		TreeMap<String, String> map = new TreeMap<String, String>();
		while (e.hasMoreElements()) {
			String key = e.nextElement().toString();
			String val = props.getProperty(key);
			if (val != null) {
				val = val.replace("\n", "\\n").replace("\r", "\\r").replace("\f", "\\f");
			}
			map.put(key, val);
		}

		return map;
	}

	/**
	 * Log a message with the specified class as Logger name. <br>
	 * It will log a message if the given level is loggable at the given logger
	 * level. A convenience method that does the Logger.getLogger(clazz.getName())
	 * for you so you don't need to create and cache a Logger instance in your
	 * class.
	 * 
	 * @param clazz the class to use for fetching the logger
	 * @param level the input level
	 * @param msg   the message to log
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Class<?> clazz, Level level, String msg) {
		_log_with_class(clazz, null, level, msg, null, null, NO_ARGS);
	}

	/**
	 * Log a message with the specified logger name and input parameters. <br>
	 * It will log a message if the given level is loggable at the given logger
	 * level. A convenience method that does the Logger.getLogger(clazz.getName())
	 * for you so you don't need to create and cache a Logger instance in your
	 * class.
	 * 
	 * @param clazz the class to use for fetching the logger
	 * @param level the input level
	 * @param msg   the message to log
	 * @param param log message parameter
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
    public static void log(Class<?> clazz, Level level, String msg, Object param) {
		_log_with_class(clazz, null, level, msg, null, param, ONE_ARG);
	}

	/**
	 * Log a message with the specified logger name and input parameters. <br>
	 * It will log a message if the given level is loggable at the given logger
	 * level. A convenience method that does the Logger.getLogger(clazz.getName())
	 * for you so you don't need to create and cache a Logger instance in your
	 * class.
	 * 
	 * @param clazz the class to use for fetching the logger
	 * @param level the input level
	 * @param msg   the message to log
	 * @param params log message parameters
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Class<?> clazz, Level level, String msg, Object... params) {
		_log_with_class(clazz, null, level, msg, null, null, params);
	}

	/**
	 * Log a message with the specified logger name and input parameters. <br>
	 * It will log a message if the given level is loggable at the given logger
	 * level. A convenience method that does the Logger.getLogger(clazz.getName())
	 * for you so you don't need to create and cache a Logger instance in your
	 * class.
	 * 
	 * @param clazz the class to use for fetching the logger
	 * @param level the message level
	 * @param msg the message to log
	 * @param thrown the Throwable associated with the log message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Class<?> clazz, Level level, String msg, Throwable thrown) {
		_log_with_class(clazz, null, level, msg, thrown, null, NO_ARGS);
	}

	/**
	 * Log a message with the specified logger name and input parameters. <br>
	 * It will log a message if the given level is loggable at the given logger
	 * level. A convenience method that does the Logger.getLogger(clazz.getName())
	 * for you so you don't need to create and cache a Logger instance in your
	 * class.
	 * 
	 * @param clazz the class to use for fetching the logger
	 * @param level the message level
	 * @param msg   the message to log
	 * @param thrown the Throwable associated with the log message
	 * @param param a parameter to the message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
    public static void log(Class<?> clazz, Level level, String msg, Throwable thrown, Object param) {
		_log_with_class(clazz, null, level, msg, thrown, param, ONE_ARG);
	}

	/**
	 * Log a message with the specified logger name and input parameters. <br>
	 * It will log a message if the given level is loggable at the given logger
	 * level. A convenience method that does the Logger.getLogger(clazz.getName())
	 * for you so you don't need to create and cache a Logger instance in your
	 * class.
	 * 
	 * @param clazz the class to use for fetching the logger
	 * @param level the message level
	 * @param msg the message to log
	 * @param thrown the Throwable associated with the log message
	 * @param params parameters to the message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Class<?> clazz, Level level, String msg, Throwable thrown, Object... params) {
		_log_with_class(clazz, null, level, msg, thrown, null, params);
	}

	/**
	 * Log a message lazy, which is only done of the given level
	 * is loggable at the given logger level.
	 * 
	 * @param clazz the class to use for fetching the logger
	 * @param level the message level
	 * @param msgSupplier the message to log
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Class<?> clazz, Level level, Supplier<String> msgSupplier) {
		_log_with_class(clazz, null, level, null, msgSupplier);
	}

	/**
	 * Log a message lazy, which is only done of the given level
	 * is loggable at the given logger level.
	 * 
	 * @param clazz the class to use for fetching the logger
	 * @param level the message level
	 * @param thrown the Throwable associated with the log message
	 * @param msgSupplier the message to log
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Class<?> clazz, Level level, Throwable thrown, Supplier<String> msgSupplier) {
		_log_with_class(clazz, null, level, thrown, msgSupplier);
	}

	/**
	 * Log a message with the specified logger name and input parameters. <br>
	 * It will log a message if the given level is loggable at the given logger
	 * level. A convenience method that does the Logger.getLogger(clazz.getName())
	 * for you so you don't need to create and cache a Logger instance in your
	 * class.
	 * 
	 * @param clazz the class to use for fetching the logger
	 * @param midas the input midas object to use for logging if severity is above configuration
	 * @param level the message level
	 * @param msg the message to log
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Class<?> clazz, Midas midas, Level level, String msg) {
		_log_with_class(clazz, midas, level, msg, null, null, NO_ARGS);
	}

	/**
	 * Log a message with the specified logger name and input parameters. <br>
	 * It will log a message if the given level is loggable at the given logger
	 * level. A convenience method that does the Logger.getLogger(clazz.getName())
	 * for you so you don't need to create and cache a Logger instance in your
	 * class.
	 * 
	 * @param clazz the class to use for fetching the logger
	 * @param midas the input midas object to use for logging if severity is above configuration
	 * @param level the message level
	 * @param msg the message to log
	 * @param params parameters to the message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Class<?> clazz, Midas midas, Level level, String msg, Object params) {
		_log_with_class(clazz, midas, level, msg, null, params, ONE_ARG);
	}

	/**
	 * Log a message with the specified logger name and input parameters. <br>
	 * It will log a message if the given level is loggable at the given logger
	 * level. A convenience method that does the Logger.getLogger(clazz.getName())
	 * for you so you don't need to create and cache a Logger instance in your
	 * class.
	 * 
	 * @param clazz the class to use for fetching the logger
	 * @param midas the input midas object to use for logging if severity is above configuration
	 * @param level the message level
	 * @param msg the message to log
	 * @param params parameters to the message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Class<?> clazz, Midas midas, Level level, String msg, Object... params) {
		_log_with_class(clazz, midas, level, msg, null, null, params);
	}

	/**
	 * Log a message with the specified logger name and input parameters. <br>
	 * It will log a message if the given level is loggable at the given logger
	 * level. A convenience method that does the Logger.getLogger(clazz.getName())
	 * for you so you don't need to create and cache a Logger instance in your
	 * class.
	 * 
	 * @param clazz the class to use for fetching the logger
	 * @param midas the input midas object to use for logging if severity is above configuration
	 * @param level the message level
	 * @param msg the message to log
	 * @param thrown the Throwable associated with the log message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Class<?> clazz, Midas midas, Level level, String msg, Throwable thrown) {
		_log_with_class(clazz, midas, level, msg, thrown, null, NO_ARGS);
	}

	/**
	 * Log a message lazy, which is only done of the given level
	 * is loggable at the given logger level.
	 * 
	 * @param clazz the class to use for fetching the logger
	 * @param midas the input midas object to use for logging if severity is above configuration
	 * @param level the message level
	 * @param msgSupplier a message supplier which supplies the message when needed
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Class<?> clazz, Midas midas, Level level, Supplier<String> msgSupplier) {
		_log_with_class(clazz, midas, level, null, msgSupplier);
	}

	/**
	 * Log a message lazy, which is only done of the given level
	 * is loggable at the given logger level.
	 * 
	 * @param clazz the class to use for fetching the logger
	 * @param midas the input midas object to use for logging if severity is above configuration
	 * @param level the message level
	 * @param thrown the Throwable associated with the log message
	 * @param msgSupplier a message supplier which supplies the message when needed
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Class<?> clazz, Midas midas, Level level, Throwable thrown, Supplier<String> msgSupplier) {
		_log_with_class(clazz, midas, level, thrown, msgSupplier);
	}

	/**
	 * Log a message at the given level with the Logger that has the same name as
	 * the caller class.<br>
	 * 
	 * @param level the message level
	 * @param msg the message to log
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Level level, String msg) {
		_log(null, level, msg, null, null, NO_ARGS);
	}

	/**
	 * Log a message at the given level with the Logger that has the same name as
	 * the caller class.<br>
	 * 
	 * @param level the message level
	 * @param msg the message to log
	 * @param param a parameter to the message 
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Level level, String msg, Object param) {
		_log(null, level, msg, null, param, ONE_ARG);
	}

	/**
	 * Log a message at the given level with the Logger that has the same name as
	 * the caller class.<br>
	 * 
	 * @param level the message level
	 * @param msg the message to log
	 * @param params parameter to the message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Level level, String msg, Object... params) {
		_log(null, level, msg, null, null, params);
	}

	/**
	 * Log a message at the given level with the Logger that has the same name as
	 * the caller class.<br>
	 * 
	 * @param level the message level
	 * @param msg the message to log
	 * @param thrown the Throwable associated with the log message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Level level, String msg, Throwable thrown) {
		_log(null, level, msg, thrown, null, NO_ARGS);
	}

	/**
	 * Log a message at the given level with the Logger that has the same name as
	 * the caller class.<br>
	 * 
	 * @param level the message level
	 * @param msg the message to log
	 * @param thrown the Throwable associated with the log message
	 * @param param a parameter to the message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Level level, String msg, Throwable thrown, Object param) {
		_log(null, level, msg, thrown, param, ONE_ARG);
	}

	/**
	 * Log a message at the given level with the Logger that has the same name as
	 * the caller class.<br>
	 * 
	 * @param level the message level
	 * @param msg the message to log
	 * @param thrown the Throwable associated with the log message
	 * @param params parameters to the message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Level level, String msg, Throwable thrown, Object... params) {
		_log(null, level, msg, thrown, null, params);
	}

	/**
	 * Log a message at the given level with the Logger that has the same name as
	 * the caller class.<br>
	 * 
	 * @param midas the input midas object to use for logging if severity is above configuration
	 * @param level the message level
	 * @param msg the message to log
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Midas midas, Level level, String msg) {
		_log(midas, level, msg, null, null, NO_ARGS);
	}

	/**
	 * Log a message at the given level with the Logger that has the same name as
	 * the caller class.<br>
	 * 
	 * @param midas the input midas object to use for logging if severity is above configuration
	 * @param level the message level
	 * @param msg the message to log
	 * @param params parameters to the message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Midas midas, Level level, String msg, Object params) {
		_log(midas, level, msg, null, params, ONE_ARG);
	}

	/**
	 * Log a message at the given level with the Logger that has the same name as
	 * the caller class.<br>
	 * 
	 * @param midas the input midas object to use for logging if severity is above configuration
	 * @param level the message level
	 * @param msg the message to log
	 * @param params parameters to the message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void log(Midas midas, Level level, String msg, Object... params) {
		_log(midas, level, msg, null, null, params);
	}

	/**
	 * Log a message to the level with the highest severity.
	 * 
	 * @param level1 the first level
	 * @param msg1 the first level message
	 * @param level2 the second level
	 * @param msg2 the second level message
	 * @param params parameters to the message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void logEither(Level level1, String msg1, Level level2, String msg2, Object... params) {
		_log(null, Objects.requireNonNull(level1), msg1, null, null, params, Objects.requireNonNull(level2), msg2, null, null, params);
	}

	/**
	 * Log a message to the level with the highest severity.
	 * 
	 * @param level1 the first level
	 * @param msg1 the first level message
	 * @param params1 parameters to the message
	 * @param level2 the second level
	 * @param msg2 the second level message
	 * @param params2 parameters to the message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void logEither(Level level1, String msg1, Object params1, Level level2, String msg2, Object... params2) {
		_log(null, Objects.requireNonNull(level1), msg1, null, params1, ONE_ARG, Objects.requireNonNull(level2), msg2, null, null, params2);
	}

	/**
	 * Log a message to the level with the highest severity.
	 * 
	 * @param level1 the first level
	 * @param msg1 the first level message
	 * @param params1 parameters to the message
	 * @param level2 the second level
	 * @param msg2 the second level message
	 * @param params2 parameters to the message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void logEither(Level level1, String msg1, Object[] params1, Level level2, String msg2, Object... params2) {
		_log(null, Objects.requireNonNull(level1), msg1, null, null, params1, Objects.requireNonNull(level2), msg2, null, null, params2);
	}

	/**
	 * Log a message to the level with the highest severity.
	 * 
	 * @param level1 the first level
	 * @param msg1 the first level message
	 * @param thrown1 the Throwable associated with the log message
	 * @param params1 parameters to the message
	 * @param level2 the second level
	 * @param msg2 the second level message
	 * @param thrown2 the Throwable associated with the log message
	 * @param params2 parameters to the message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void logEither(Level level1, String msg1, Throwable thrown1, Object params1, Level level2, String msg2, Throwable thrown2,
			Object... params2) {
		_log(null, Objects.requireNonNull(level1), msg1, thrown1, params1, ONE_ARG, Objects.requireNonNull(level2), msg2, thrown2, null, params2);
	}

	/**
	 * Log a message to the level with the highest severity.
	 * 
	 * @param level1 the first level
	 * @param msg1 the first level message
	 * @param thrown1 the Throwable associated with the log message
	 * @param params1 parameters to the message
	 * @param level2 the second level
	 * @param msg2 the second level message
	 * @param thrown2 the Throwable associated with the log message
	 * @param params2 parameters to the message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void logEither(Level level1, String msg1, Throwable thrown1, Object[] params1, Level level2, String msg2, Throwable thrown2,
			Object... params2) {
		_log(null, Objects.requireNonNull(level1), msg1, thrown1, null, params1, Objects.requireNonNull(level2), msg2, thrown2, null, params2);
	}

	/**
	 * Log a message to the level with the highest severity.
	 * 
	 * @param midas the input midas object to use for logging if severity is above configuration
	 * @param level1 the first level
	 * @param msg1 the first level message
	 * @param level2 the second level
	 * @param msg2 the second level message
	 * @param params parameters to the message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void logEither(Midas midas, Level level1, String msg1, Level level2, String msg2, Object... params) {
		_log(midas, Objects.requireNonNull(level1), msg1, null, null, params, Objects.requireNonNull(level2), msg2, null, null, params);
	}

	/**
	 * Log a message to the level with the highest severity.
	 * 
	 * @param midas the input midas object to use for logging if severity is above configuration
	 * @param level1 the first level
	 * @param msg1 the first level message
	 * @param params1 parameters to the message
	 * @param level2 the second level
	 * @param msg2 the second level message
	 * @param params2 parameters to the message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void logEither(Midas midas, Level level1, String msg1, Object params1, Level level2, String msg2, Object... params2) {
		_log(midas, Objects.requireNonNull(level1), msg1, null, params1, ONE_ARG, Objects.requireNonNull(level2), msg2, null, null, params2);
	}

	/**
	 * Log a message to the level with the highest severity.
	 * 
	 * @param midas the input midas object to use for logging if severity is above configuration
	 * @param level1 the first level
	 * @param msg1 the first level message
	 * @param params1 parameters to the message
	 * @param level2 the second level
	 * @param msg2 the second level message
	 * @param params2 parameters to the message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void logEither(Midas midas, Level level1, String msg1, Object[] params1, Level level2, String msg2, Object... params2) {
		_log(midas, Objects.requireNonNull(level1), msg1, null, null, params1, Objects.requireNonNull(level2), msg2, null, null, params2);
	}

	/**
	 * For an uncaught exception at a Thread level, log the event
	 * at a Level.SEVERE.
	 * 
	 * @param t the thread for which the Exception was thrown
	 * @param e the Throwable associated with the log message
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void logUncaughtException(Thread t, Throwable e) {
		// The thread name fills {0}, and the throwable is attached to the record.
		log(Level.SEVERE, "Caught exception in {0}", e, t.getName());
	}

	/**
	 * Log a SEVERE message.
	 * 
	 * @param msg the message to log
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void severe(String msg) {
		log(Level.SEVERE, msg);
	}

	/**
	 * Log a WARNING message.
	 * 
	 * @param msg the message to log
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void warning(String msg) {
		log(Level.WARNING, msg);
	}

	/**
	 * Log an INFO message.
	 * 
	 * @param msg the message to log
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void info(String msg) {
		log(Level.INFO, msg);
	}

	/**
	 * Log a CONFIG message.
	 * 
	 * @param msg the message to log
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void config(String msg) {
		log(Level.CONFIG, msg);
	}

	/**
	 * Log a VERBOSE message.
	 * 
	 * @param msg the message to log
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void verbose(String msg) {
		log(Level_VERBOSE, msg);
	}

	/**
	 * Log a FINE message.
	 * 
	 * @param msg the message to log
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void fine(String msg) {
		log(Level.FINE, msg);
	}

	/**
	 * Log a FINER message.
	 * 
	 * @param msg the message to log
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void finer(String msg) {
		log(Level.FINER, msg);
	}

	/**
	 * Log a FINEST message.
	 * 
	 * @param msg the message to log
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void finest(String msg) {
		log(Level.FINEST, msg);
	}

	/**
	 * Log a DEBUG message.
	 * 
	 * @param msg the message to log
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static void debug(String msg) {
		log(Level_DEBUG, msg);
	}

	private static void _log(Midas midas, Level level, String msg, Throwable thrown, Object param, Object[] params) {
		_log(midas, level, msg, thrown, param, params, null, null, null, null, null);
	}

	private static void _log_with_class(Class<?> clazz, Midas midas, Level level, String msg, Throwable thrown, Object param, Object[] params) {
		_log_with_class(clazz, midas, level, msg, thrown, param, params, null, null, null, null, null);
	}

	private static void _log_with_class(Class<?> clazz, Midas midas, Level level, Throwable thrown, Supplier<String> msgSupplier) {
		_log_with_class(clazz, midas, level, thrown, msgSupplier, null, null, null);
	}

	/**
	 * Logger lookup is keyed by the caller's class name, found by walking the stack past
	 * LogUtilities. When no caller can be found, the global logger is used.
	 */
	private static void _log(Midas midas, Level level1, String msg1, Throwable thrown1, Object param1, Object[] params1, Level level2, String msg2, Throwable thrown2, Object param2, Object[] params2) {
		StackTraceElement caller = CallStackUtil.getCaller(LogUtilities.class);
		Logger log;
		if (caller == null || caller.getClassName() == null) {
			log = GLOBAL;
		} else {
			// This get/put pair on the synchronised map is not atomic. Concurrent first use of a
			// class may create the logger twice, and the later put wins.
			log = LOGGERS.get(caller.getClassName());
			if (log == null) {
				log = getLogger(caller);
				LOGGERS.put(caller.getClassName(), log);
			}
		}

		// When two alternatives are given, the one with the higher severity wins, and only that
		// level is checked against the logger. On a tie, level1 is used.
		if (level2 != null && level1.intValue() < level2.intValue()) {
			if (!log.isLoggable(level2)) {
				return;
			}
			// set level 2 fields
			level1 = level2;
			msg1 = msg2;
			thrown1 = thrown2;
			param1 = param2;
			params1 = params2;
		} else if (!log.isLoggable(level1)) {
			return;
		}

		// assertion: logger is necessary loggable
		// resolve the single parameter in an Object array parameter
		if (params1 == ONE_ARG) {
			params1 = new Object[] { param1 };
		}

		_logRecord(midas, caller, level1, msg1, thrown1, params1, log);

	}

	/**
	 * Create and add handler to the input classname.
	 * 
	 * @param className the className to use for the handler
	 * @param handler the handler to use
	 */
	@InternalUseOnly
	public static void createAndAddHandler(String className, Handler handler) {
		Logger log = LOGGERS.get(className);
		if (log == null) {
			log = getLogger(className);
			LOGGERS.put(className, log);
		}
		log.addHandler(handler);
	}

	/**
	 * Same selection as the caller-based _log, but the logger comes from the given class. The
	 * stack frame is captured only after the level check, so filtered calls skip the stack walk.
	 */
	private static void _log_with_class(Class<?> clazz, Midas midas, Level level1, String msg1, Throwable thrown1, Object param1, Object[] params1, Level level2, String msg2, Throwable thrown2, Object param2, Object[] params2) {
		Logger log = LOGGERS.get(clazz.getName());
		if (log == null) {
			log = getLogger(clazz.getName());
			LOGGERS.put(clazz.getName(), log);
		}

		if (level2 != null && level1.intValue() < level2.intValue()) {
			if (!log.isLoggable(level2)) {
				return;
			}
			// set level 2 fields
			level1 = level2;
			msg1 = msg2;
			thrown1 = thrown2;
			param1 = param2;
			params1 = params2;
		} else if (!log.isLoggable(level1)) {
			return;
		}

		// assertion: logger is necessary loggable
		// resolve the single parameter in an Object array parameter
		if (params1 == ONE_ARG) {
			params1 = new Object[] { param1 };
		}

		StackTraceElement caller = CallStackUtil.getCallerByClass(clazz);
		_logRecord(midas, caller, level1, msg1, thrown1, params1, log);
	}

	// this method with supplier for the message also has Throwable so we don't
	// have to resolve the Supplier twice.
	private static void _log_with_class(Class<?> clazz, Midas midas, Level level1, Throwable thrown1, Supplier<String> msgSupplier1, Level level2, Throwable thrown2, Supplier<String> msgSupplier2) {
		Logger log = LOGGERS.get(clazz.getName());
		if (log == null) {
			log = getLogger(clazz.getName());
			LOGGERS.put(clazz.getName(), log);
		}

		if (level2 != null && level1.intValue() < level2.intValue()) {
			if (!log.isLoggable(level2)) {
				return;
			}
			// set level 2 fields
			level1 = level2;
			msgSupplier1 = msgSupplier2;
			thrown1 = thrown2;
		} else if (!log.isLoggable(level1)) {
			return;
		}

		StackTraceElement caller = CallStackUtil.getCallerByClass(clazz);
		// A supplier-based record has no parameters, so braces in the supplied text are never
		// formatted.
		_logRecord(midas, caller, level1, msgSupplier1.get(), thrown1, null, log);
	}

	/**
	 * Builds and dispatches one record after the loggable check already passed. Supplier
	 * parameters are resolved here so that they are only evaluated when the message is really
	 * emitted.
	 */
	private static void _logRecord(Midas midas, StackTraceElement caller, Level level, String msg, Throwable thrown, Object[] params, Logger log) {

		// see if we need to resolve Supplier<String> objects in the params
		if (params != null) {
			// replace Supplier<String> for actual parameter
			for (int i = 0; i < params.length; i++) {
				if (params[i] instanceof Supplier<?>) {
					// The params array is overwritten in place. A varargs array passed by the
					// caller therefore holds the resolved values afterwards.
					params[i] = ((Supplier<?>) params[i]).get();
				}
			}
		}

		boolean classBasedLoggerShouldUseMidasLogger = false;

		// The routing option is read only once the Shell is initialised. Before that, every level
		// goes to java.util.logging.
		if (Shell.isShellInit()) {
			classBasedLoggerShouldUseMidasLogger = Shell.getMidasContext().io.isOptionSet(CoreIO.IOOptions.ClassBasedLoggerShouldUseMidasLogger);
		}

		// Only INFO (800) and above can go to Midas. FINE, VERBOSE (600) and lower always produce
		// a LogRecord.
		if (level.intValue() >= INFO_INT_LEVEL && classBasedLoggerShouldUseMidasLogger) {
			midasLog(midas, level, caller.getClassName(), caller.getMethodName(), caller.getLineNumber(), msg, params);
		} else {
			// The EnhancedLogRecord constructor stamps a nanosecond Instant, so records built here
			// carry sub-millisecond time.
			EnhancedLogRecord rec = new EnhancedLogRecord(level, msg);
			rec.setResourceBundle(log.getResourceBundle());
			rec.setResourceBundleName(log.getResourceBundleName());
			rec.setParameters(params);
			rec.setThrown(thrown);

			// Source fields come from the captured stack frame rather than being inferred later by
			// LogRecord. Without a frame they are cleared explicitly.
			if (caller != null) {
				rec.setSourceClassName(caller.getClassName());
				rec.setSourceMethodName(caller.getMethodName());
				rec.setSourceLineNumber(caller.getLineNumber());
				rec.setSourceFileName(caller.getFileName());
			} else {
				rec.setSourceClassName(null);
				rec.setSourceMethodName(null);
				rec.setSourceLineNumber(null);
				rec.setSourceFileName(null);
			}

			log.log(rec);
		}

	}

	/**
	 * Write message to Midas with the caller's class, method and line number.
	 * @param midas the midas instance
	 * @param level the logging level 
	 * @param msg the message
	 * @param params optional message parameters
	 */
	public static void midasLog(Midas midas, java.util.logging.Level level, String msg, Object[] params) {
		// The frame is taken outside LogUtilities so that "from" names the real caller.
		StackTraceElement caller = CallStackUtil.getCaller(LogUtilities.class);
		midasLog(midas, level, caller.getClassName(), caller.getMethodName(), caller.getLineNumber(), msg, params);
	}

	/**
	 * Maps the three standard levels onto Midas message severities 0, 1 and 2. Any other value of
	 * 800 or more, such as ADMIN (1100), passes the threshold but matches no case and is dropped
	 * silently.
	 */
	private static void midasLog(Midas midas, Level level, String sourceClass, String sourceMethod, int lineNumber, String msg, Object[] params) {

		int intLogLevel = level.intValue();

		if (intLogLevel < INFO_INT_LEVEL) {
			// only messages of INFO level and up are sent through Midas
			return;
		}

		if (midas == null) {
			// With no explicit Midas, the shell context is used.
			midas = Shell.getMidasContext();
		}

		// NOT_AVAILABLE (-1) drops the ":line" suffix. For example, line 42 gives
		// "pkg.Cls.run:42", while -1 gives "pkg.Cls.run".
		String from = (lineNumber == NOT_AVAILABLE) ? sourceClass + "." + sourceMethod : sourceClass + "." + sourceMethod + ":" + lineNumber;

		// replacement of {0}, {1} .. {n} with parameters
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				msg = msg.replace("{" + i + "}", String.valueOf(params[i]));
			}
		}

		// The switch matches exact int values, so a custom Level must equal 800, 900 or 1000 to
		// reach Midas.
		switch (intLogLevel) {
			case INFO_INT_LEVEL:
				midas.message(msg, Midas.INFO, from);
				break;
			case WARNING_INT_LEVEL:
				midas.message(msg, Midas.WARNING, from);
				break;
			case SEVERE_INT_LEVEL:
				midas.message(msg, Midas.ERROR, from);
		}

	}

	/**
	 * Get lazy string from object.
	 * Since this is a LAZY evaluation, unused arguments are never created for better performance.
	 * 
	 * @param obj the object to convert
	 * @return the supplier instance
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static Supplier<String> lazyToString(Object obj) {
		// Serialisation happens only if a log call resolves the supplier, which only occurs once
		// the level is loggable.
		return () -> _toJSON(obj);
	}

	/**
	 * Get lazy string from a Properties object.
	 * Since this is a LAZY evaluation, unused arguments are never created.
	 * 
	 * @param props the Properties to convert
	 * @return the supplier instance
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static Supplier<String> lazyToString(Properties props) {
		return () -> _toJSON(propsAsMap(props));
	}

	/**
	 * Get lazy string from a byte array.
	 * Since this is a LAZY evaluation, unused arguments are never created for better performance.
	 * 
	 * @param buf the byte array
	 * @return the supplier instance
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static Supplier<String> lazyToString(byte[] buf) {
		// -1 selects the whole array in _toJSON.
		return () -> _toJSON(buf, 0, -1);
	}

	/**
	 * Get lazy string from a char array.
	 * Since this is a LAZY evaluation, unused arguments are never created for better performance.
	 * 
	 * @param buf the char array
	 * @return the supplier instance
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static Supplier<String> lazyToString(char[] buf) {
		return () -> _toJSON(buf, 0, -1);
	}

	/**
	 * Get lazy string from a byte array range.
	 * Since this is a LAZY evaluation, unused arguments are never created for better performance.
	 * 
	 * @param buf the byte array
	 * @param off the offset in buf
	 * @param len the number of bytes to use from buf starting at off
	 * @return the supplier instance
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static Supplier<String> lazyToString(byte[] buf, int off, int len) {
		return () -> _toJSON(buf, off, len);
	}

	/**
	 * Get lazy string from a char array range.
	 * Since this is a LAZY evaluation, unused arguments are never created for better performance.
	 * 
	 * @param buf the char array
	 * @param off the offset in buf
	 * @param len the number of chars to use from buf starting at off
	 * @return the supplier instance
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static Supplier<String> lazyToString(char[] buf, int off, int len) {
		return () -> _toJSON(buf, off, len);
	}

	/**
	 * A null object yields "null". A conversion failure is returned inside angle brackets instead
	 * of thrown, so that logging never fails because of a bad argument.
	 */
	private static String _toJSON(Object obj) {

		if (obj == null) {
			return "null";
		} else {
			try {
				return JsonUtilities.toJSON(obj, JsonUtilities.Mode.Auto).toString();
			} catch (final Exception e) {
				// the conversion failure is reported in place of the value
				return "<" + e + ">";
			}
		}

	}

	/**
	 * A negative len means the whole array, counted from index 0 and not from off. A nonzero off
	 * with len < 0 therefore runs past the end and is reported as the bracketed exception text.
	 */
	private static String _toJSON(byte[] buf, int off, int len) {

		if (buf == null) {
			return "null";
		} else {
			try {
				if (len < 0) {
					len = buf.length;
				}
				// new String(byte[]...) decodes with the platform charset.
				return JsonUtilities.toJSON(new String(buf, off, len)).toString();
			} catch (final Exception e) {
				// the conversion failure is reported in place of the value
				return "<" + e + ">";
			}
		}

	}
	
	private static String _toJSON(char[] buf, int off, int len) {

		if (buf == null) {
			return "null";
		} else {
			try {
				if (len < 0) {
					len = buf.length;
				}
				return JsonUtilities.toJSON(new String(buf, off, len)).toString();
			} catch (final Exception e) {
				// the conversion failure is reported in place of the value
				return "<" + e + ">";
			}
		}

	}

	// the reflective Logger.demandLogger(..), or null if it is not accessible
	@InternalUseOnly
	public static Method getDemandLogger() { return demandLogger; }

	// logger named after the calling class
	@InternalUseOnly
	public static Logger getLogger() {
		// Resolves the first frame outside LogUtilities. Unlike _log, it does not fall back to the
		// global logger when no frame is found.
		return getLogger(CallStackUtil.getCaller(LogUtilities.class));
	}

	/**
	 * Prefers the reflective Logger.demandLogger so that the logger is bound to the calling
	 * class's module. If that call fails, for example because Class.forName cannot load the name,
	 * it falls back to Logger.getLogger with a warning.
	 */
	private static Logger getLogger(StackTraceElement caller) {
		if (demandLogger != null) {
			try {
				Class<?> callingClass = Class.forName(caller.getClassName());
				return (Logger) demandLogger.invoke(null, caller.getClassName(), null, callingClass);
			} catch (Throwable t) {
				LOG.log(Level.WARNING, "Unable to use demandLogger", t);
				return Logger.getLogger(caller.getClassName());
			}
		} else {
			return Logger.getLogger(caller.getClassName());
		}
	}

	/**
	 * Same as the frame-based variant but keyed directly by a class name. The name must be
	 * loadable by Class.forName for demandLogger to be used.
	 */
	private static Logger getLogger(String className) {
		if (demandLogger != null) {
			try {
				Class<?> callingClass = Class.forName(className);
				return (Logger) demandLogger.invoke(null, className, null, callingClass);
			} catch (Throwable t) {
				LOG.log(Level.WARNING, "Unable to use demandLogger", t);
				return Logger.getLogger(className);
			}
		} else {
			return Logger.getLogger(className);
		}
	}

	/**
	 * Create a new Extra object with no arguments assigned.
	 * @return the created Extra instance
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static Extra extra() {
		return new Extra();
	}

	/**
	 * Create a new Extra object with input arguments assigned.
	 * @param extraArgs the input arguments
	 * @return the created Extra instance
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static Extra extra(KeyValuePair<?>... extraArgs) {
		return new Extra(extraArgs);
	}

	/**
	 * Create a new Extra object that wraps the input map.
	 * @param map the map to wrap
	 * @return the created Extra instance
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static Extra asExtra(Map<String, Object> map) {
		return new Extra(map);
	}

	/**
	 * Create a new Extra object that represents the input file.
	 * @param file the file to use
	 * @return the created Extra instance
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static Extra asExtra(BaseFile file) {
		// The name is stored both under the FILE_ prefix and as a plain FILENAME entry. This
		// overload reads file.getName(), so a null BaseFile throws here.
		Extra extra = asExtra("FILE", file);
		extra.put("FILENAME", file.getName());
		return extra;
	}
	
	/**
	 * Create a new Extra object from a File.
	 * @param file a file in the file system
	 * @return the Extra instance
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static Extra asExtra(File file) {
		Extra extra = asExtra("FILE", file);
		extra.put("FILENAME", file);
		return extra;
	}

	/**
	 * Create a new Extra object from a Path.
	 * @param path a path in the file system
	 * @return the Extra instance
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static Extra asExtra(Path path) {
		Extra extra = asExtra("FILE", path);
		extra.put("FILENAME", path);
		return extra;
	}

	/**
	 * Create a new Extra object from the given file with a prefix.
	 * @param prefix the prefix to use
	 * @param path the path to use
	 * @return the created Extra instance
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static Extra asExtra(String prefix, Path path) {
		// A null Path is passed on as a null File, which stores only FILE_NAME = "null" text.
		return asExtra(prefix, path == null ? null : path.toFile()); // TODO: use Path directly to get attributes
	}
	
	/**
	 * Create a new Extra object from the given file with a prefix.
	 * @param prefix the prefix to use
	 * @param file the file to use
	 * @return the created Extra instance
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static Extra asExtra(String prefix, BaseFile file) {
		Extra extra = new Extra();
		// "now" is sampled once, so all *_SINCE values in this Extra share the same reference
		// time.
		double now = Time.current();
		if (file != null) {
			extra.put(prefix + "_NAME", file.getName());
			extra.put(prefix + "_SIZE", file.getSize());
			// Existence, length and modification time are only read when the file has an io
			// object.
			if (file.io != null) {
				Time time = file.io.lastModifiedTime();
				extra.put(prefix + "_EXISTS", file.io.exists());
				extra.put(prefix + "_LENGTH", file.io.getLength());
				if (time != null) {
					extra.put(prefix + "_LAST_MODIFIED", time);
					extra.put(prefix + "_LAST_MODIFIED_J1950", time.getSec());
					extra.put(prefix + "_LAST_MODIFIED_SINCE", now - time.getSec());
				}
			}
			// DataFile entries add the time at the first and at the end index. The duration is
			// end.diff(start), in whatever units Time.diff returns.
			if (file instanceof DataFile) {
				DataFile df = (DataFile) file;
				Time start = df.getTimeAt(0, null);
				Time end = df.getTimeAt(df.getSize(), null);
				extra.put(prefix + "_TIME", start);
				extra.put(prefix + "_TIME_J1950", start.getSec());
				extra.put(prefix + "_TIME_SINCE", now - start.getSec());
				extra.put(prefix + "_DURATION", end.diff(start));
			}
		} else {
			// The cast selects put(String, Object), so null is stored as a single value and not as
			// a varargs array.
			extra.put(prefix + "_NAME", (Object) null);
		}
		return extra;
	}

	/**
	 * Create a new Extra object from the given file with a prefix.
	 * @param prefix the prefix to use
	 * @param file the file to use
	 * @return the created Extra instance
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static Extra asExtra(String prefix, File file) { // TODO: unify with Path!
		Extra extra = new Extra();
		double now = Time.current();
		// Objects.toString stores "null" text for a null file, unlike the BaseFile variant, which
		// stores a real null.
		extra.put(prefix + "_NAME", Objects.toString(file));
		if (file != null) {
			long t = file.lastModified();
			extra.put(prefix + "_EXISTS", file.exists());
			extra.put(prefix + "_LENGTH", file.length());
			// File.lastModified returns 0 when the file is missing or unreadable, so no time
			// entries are added in that case.
			if (t > 0) {
				// seconds from 1950 to 1970 plus the file time in seconds
				Time time = new Time(Time.J1970 + t * 0.001);
				extra.put(prefix + "_LAST_MODIFIED", time);
				extra.put(prefix + "_LAST_MODIFIED_J1950", time.getSec());
				extra.put(prefix + "_LAST_MODIFIED_SINCE", now - time.getSec());
			}
		}
		return extra;
	}

	/**
	 * Create a Duration stamper with the name "DURATION"
	 * @return the created Duration object
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static Duration duration() {
		return duration("DURATION");
	}

	/**
	 * Create a Duration stamper with the given name
	 * @param name the name to use 
	 * @return the created Duration object
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static Duration duration(String name) {
		return new Duration(name);
	}

	/**
	 * Create a single-entry extra.
	 * @param key the key to use
	 * @param val the value to use for the key
	 * @return the extra singleton created
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static Extra singletonExtra(String key, Object val) {
		// A singleton map may reject later put calls on this Extra, depending on how MapKBT wraps
		// it.
		return new LogUtilities.Extra(MapKBT.singletonMap(key, val));
	}

	/**
	 * Fills the "{}" placeholders of the message with the parameters in order;
	 * parameters left over are appended, separated by a space.
	 * 
	 * @param msg the message
	 * @param params optional parameters
	 * @return string based on msg and parameters
	 */
	@InternalUseOnly // not designed to be used directly
	public static String buildMessage(String msg, Object...params) {
		// Arrays.asList throws on a null params array. Each "{}" is filled left to right by a
		// literal replacement. For example, ("a {} b", 1, 2) gives "a 1 b 2".
		for (Object param : Arrays.asList(params)) {
			if (msg.contains("{}")) {
				// quoteReplacement keeps "$" and "\\" in parameter text from being read as regex
				// group references.
				msg = msg.replaceFirst("\\{\\}", Matcher.quoteReplacement(parseParam(param)));
			} else {
				msg = msg.concat(" " + parseParam(param));
			}
		}
		return msg;
	}

	/**
	 * Lists are rendered recursively as "[x, y]". An empty list gives just "]", because the
	 * opening bracket is only added before the first element.
	 */
	private static String parseParam(Object param) {
		if (param == null) {
			return "null";
		}
		if (param instanceof List) {
			StringBuilder list = new StringBuilder();
			((List<?>) param).forEach(o -> {
				if (!list.toString().isEmpty()) {
					list.append(", ");
				} else {
					list.append("[");
				}
				list.append(parseParam(o));
			});
			list.append("]");
			return list.toString();
		}
		return param.toString();
	}

	@InternalUseOnly
	public static String indentBlock(String msg) {
		return indentBlock(msg, 1);
	}

	@InternalUseOnly
	public static String indentBlock(String msg, int indentLevel) {
		StringBuilder out = new StringBuilder();
		// The split uses the platform line separator as a regex, so "\n" input on Windows stays
		// one line. Every line, including the first, is preceded by a new line and indentLevel
		// tabs.
		String[] lines = msg.split(System.lineSeparator());
		for (int i = 0; i < lines.length; i++) {
			out.append(System.lineSeparator());
			for (int j = 0; j < indentLevel; j++) {
				out.append("\t");
			}
			out.append(lines[i]);
		}
		return out.toString();
	}

	/**
	 * Extra holds key-value pairs in a map. <br>
	 * Used in log APIs as the last object in a parameter list to catch special
	 * key-value pairs, parsed by the enhanced log handlers. <br>
	 * <br>
	 * Specification of a key with a "(S)" suffix is a special mechanism which
	 * maintains both the key without the suffix and the key with "S" at the end.
	 * If a single value is held, the key without "S" is assigned the value and the
	 * key with "S" a collection holding that value. If two or more values are
	 * held, the key without "S" is set to null while the key with "S" is assigned
	 * a set of all values ({@link LinkedHashSet2} or {@link TreeSet2}).
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static class Extra {
		/**
		 * Exactly one of extraArgs and extraMap is set at construction. getExtra builds the map
		 * lazily from extraArgs on first use.
		 */
		private final KeyValuePair<?>[] extraArgs;
		private MapKBT extraMap;

		Extra() {
			this(new TreeMap<String, Object>());
		}

		Extra(Map<String, Object> map) {
			extraArgs = null;
			this.extraMap = MapKBT.wrapMap(map);
		}

		Extra(KeyValuePair<?>... extraArgs) {
			this.extraArgs = extraArgs;
			this.extraMap = null;
		}

		/**
		 * Get the extra as a MapKBT object.
		 * @return extra as MapKBT
		 */
		@ProvisionalUseOnly("Not fully tested and API could change")
		public MapKBT getExtra() {
			// Once built, the map replaces the pairs for every later read and write.
			if (this.extraMap == null) {
				if (this.extraArgs != null && this.extraArgs.length != 0) {
					this.extraMap = MapKBT.wrapMap(KeyValuePair.toMap(this.extraArgs));
				} else {
					this.extraMap = MapKBT.newMap();
				}
			}
			return this.extraMap;
		}

		/**
		 * Put all entries from input map into this Extra map.
		 * @param map the input map
		 */
		@ProvisionalUseOnly("Not fully tested and API could change")
		public final void putAll(Map<String, ? extends Object> map) {
			getExtra().putAll(map);
		}

		/**
		 * Put all entries from input Extra into this Extra map.
		 * @param extra the input Extra 
		 */
		@ProvisionalUseOnly("Not fully tested and API could change")
		public final void putAll(Extra extra) {
			putAll(extra.getExtra());
		}

		/**
		 * Add entry to this Extra map. No entry added if input val is null. 
		 * @param key the key
		 * @param val the value
		 */
		@ProvisionalUseOnly("Not fully tested and API could change")
		public final void add(String key, Object val) {
			put(key, val, true);
		}

		/**
		 * Add entry to this Extra map. No entry added if input vals is null. 
		 * @param key the key
		 * @param vals a collection of values
		 */
		@ProvisionalUseOnly("Not fully tested and API could change")
		public final void add(String key, Collection<?> vals) {
			put(key, vals, true);
		}

		/**
		 * Add entry to this Extra map. 
		 * @param key the key
		 * @param vals an array of values
		 */
		@ProvisionalUseOnly("Not fully tested and API could change")
		public final void add(String key, Object... vals) {
			put(key, Arrays.asList(vals), true);
		}

		/**
		 * Add or override entry to this Extra map. 
		 * @param key the key
		 * @param val the value
		 */
		@ProvisionalUseOnly("Not fully tested and API could change")
		public final void put(String key, Object val) {
			put(key, val, false);
		}

		/**
		 * Add or override entry to this Extra map. 
		 * @param key the key
		 * @param vals the vals to put
		 */
		@ProvisionalUseOnly("Not fully tested and API could change")
		public final void put(String key, Object... vals) {
			put(key, Arrays.asList(vals), false);
		}

		/**
		 * Add or override entry to this Extra map. 
		 * @param key the key
		 * @param val the collection to use
		 */
		@ProvisionalUseOnly("Not fully tested and API could change")
		public final void put(String key, Collection<?> val) {
			put(key, val, false);
		}

		@ProvisionalUseOnly("Not fully tested and API could change")
		protected void put(String key, Object val, boolean add) {
			if (add && val == null) {
				return;
			}
			// A "(S)" key maintains two entries. For "TAG(S)", adding "a" and then "b" gives
			// TAG=null and TAGS={a, b}. Adding "a" twice leaves TAG=a and TAGS={a}.
			if (key.endsWith("(S)")) {
				String single = key.substring(0,key.length()-3);
				String multiple = single + "S";
				MapKBT e = getExtra();
				if (!add) {
					// put replaces any earlier set, even one gathered with add.
					e.put(multiple, Collections.singleton(val));
					e.put(single, val);
					return;
				}
				Set<?> s;
				if (e.containsKey(multiple)) {
					s = merge(e.getCollection(multiple), val);
				} else if (e.containsKey(single)) {
					// The existing single value is merged after the new one, so the set order
					// becomes new-then-old.
					s = merge(Collections.singleton(val), e.get(single));
				} else {
					e.put(multiple, Collections.singleton(val));
					e.put(single, val);
					return;
				}
				// A merge that only hit a duplicate leaves one element, so the single key is
				// restored.
				if (s.size() == 1) {
					e.put(multiple, Collections.singleton(val));
					e.put(single, val);
				} else {
					e.put(multiple, s);
					e.put(single, null);
				}
			} else {
				getExtra().put(key, val);
			}
		}

		@ProvisionalUseOnly("Not fully tested and API could change")
		protected void put(String key, Collection<?> c, boolean add) {
			if (key.endsWith("(S)")) {
				String single = key.substring(0,key.length()-3);
				String multiple = single + "S";
				MapKBT e = getExtra();
				if (add) {
					if (c == null || c.isEmpty()) {
						return;
					}
					if (e.containsKey(multiple)) {
						c = merge(e.getCollection(multiple), c);
					} else if (e.containsKey(single)) {
						c = merge(c, e.get(single));
					}
				}
				// With put, a null or multi-element collection clears the single key. A
				// one-element collection also sets it to that element.
				if (c != null && c.size() == 1) {
					e.put(multiple, c);
					e.put(single, Util.first(c));
				} else {
					e.put(multiple, c);
					e.put(single, null);
				}
			} else {
				if (!add || c != null) {
					getExtra().put(key, c);
				}
			}
		}

		/**
		 * Returns a mutable LinkedHashSet2 when elements are added. An existing LinkedHashSet2 in
		 * the map is extended in place, and insertion order is kept.
		 */
		private static Set<?> merge(Collection<?> a, Collection<?> b) {
			if (a.isEmpty()) {
				return setOf(b);
			} else if (b.isEmpty()) {
				return setOf(a);
			} else if (a instanceof LinkedHashSet2) {
				((LinkedHashSet2) a).addAll(b);
				return (Set<?>) a;
			} else {
				LinkedHashSet2 set = new LinkedHashSet2(a);
				set.addAll(b);
				return set;
			}
		}

		/**
		 * A TreeSet2 is only extended when the new value has the same class as its first element.
		 * Otherwise the values are copied into a LinkedHashSet2 to avoid comparing unlike types.
		 */
		private static Set<?> merge(Collection<?> a, Object b) {
			if (a instanceof LinkedHashSet2) {
				LinkedHashSet2 s = (LinkedHashSet2) a;
				s.add(b);
				return s;
			} else if (a instanceof TreeSet2) {
				// Util.first on an empty TreeSet2 is not guarded here.
				if (Util.first(a).getClass() == b.getClass()) {
					TreeSet2 s = (TreeSet2) a;
					s.add((Comparable<?>) b);
					return s;
				}
			}
			return merge(a, Collections.singleton(b));
		}

		/**
		 * An existing Set is returned as-is and may be immutable, such as a singleton. An empty
		 * collection gives an immutable empty set.
		 */
		private static Set<?> setOf(Collection<?> c) {
			if (c instanceof Set<?>) {
				return (Set<?>)c;
			} else if (c.isEmpty()) {
				return Collections.emptySortedSet();
			} else {
				return new LinkedHashSet2(c);
			}
		}

		/**
		 * Remove an entry from this Extra map. 
		 * @param key the key to remove
		 * @return the removed value, or null
		 */
		@ProvisionalUseOnly("Not fully tested and API could change")
		public final Object remove(String key) {
			return getExtra().remove(key);
		}

		/**
		 * Get an entry from this Extra map. 
		 * @param key the key to get
		 * @return the value attached to the key, or null
		 */
		@ProvisionalUseOnly("Not fully tested and API could change")
		public final Object get(String key) {
			return getExtra().get(key);
		}

		/**
		 * Create text representation of this Extra map. 
		 * @return the text representing this Extra
		 */
		@Override
		@ProvisionalUseOnly("Not fully tested and API could change")
		public final String toString() {
			return getExtra().toString();
		}
	}

	/**
	 * A helper class for stamping logs with a duration, i.e. how long
	 * an activity took since the creation of this object.
	 * @see #extra()
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static class Duration extends Extra {
		private final String name;
		private final long start;

		Duration(String name) {
			this.name = name;
			// Wall-clock milliseconds, so a system clock change alters the measured duration.
			this.start = System.currentTimeMillis();
		}
	
		/**
		 * Get the extra for current instant, with duration replaced for current instant.
		 * @return the extra representing current instant
		 */
		@Override
		@ProvisionalUseOnly("Not fully tested and API could change")
		public MapKBT getExtra() {
			MapKBT extraMap = super.getExtra();
			Number val = Util.round(Double.valueOf(getDurationMS() * 0.001) , 3);
			extraMap.put(this.name, val);
			return extraMap;
		}

		/**
		 * Get the duration in milliseconds since the creation of this instance.
		 * @return the duration in milliseconds
		 */
		public long getDurationMS() {
			return System.currentTimeMillis() - this.start;
		}
	}

	/**
	 * Interface for enhanced logging.
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static interface EnhancedLogInfo {
		/**
		 * Get the instant to use for the log message.
		 * @return the instant to use
		 */
		@ProvisionalUseOnly("Not fully tested and API could change")
		public Instant getInstant();
		/**
		 * Get the line number in the source file for which the log message was created.
		 * @return the line number for the log message
		 */
		@ProvisionalUseOnly("Not fully tested and API could change")
		public default Integer getSourceLineNumber() {
			return null;
		}
		/**
		 * Get the file name for which the log message was created.
		 * @return the file name for the log message
		 */
		@ProvisionalUseOnly("Not fully tested and API could change")
		public default String getSourceFileName() {
			return null;
		}
	}

	/**
	 * Basic implementation of the EnhancedLogInfo interface.
	 */
	@ProvisionalUseOnly("Not fully tested and API could change")
	public static class EnhancedLogRecord extends LogRecord implements EnhancedLogInfo {
		private static final long serialVersionUID = 5000238113247900758L;
		private Integer sourceLineNumber;
		private String sourceFileName;
		private Instant instant;
		/**
		 * Create a basic enhanced log record.
		 * @param level the level to use
		 * @param msg the message to use
		 */
		@ProvisionalUseOnly("Not fully tested and API could change")
		public EnhancedLogRecord(Level level, String msg) {
			// super sets millis first. setInstant then replaces it with a nanosecond-resolution
			// instant and keeps LogRecord's millis in step.
			super(level, msg);
			setInstant(null);
		}
		/**
		 * Set the line number of the source file for this log message.
		 * @param val the value to use
		 */
		@ProvisionalUseOnly("Not fully tested and API could change")
		public void setSourceLineNumber(Integer val) {
			// Negative line numbers, such as -1 or -2 from StackTraceElement for unknown or native
			// frames, are stored as null.
			this.sourceLineNumber = (val != null && val >= 0) ? val : null;
		}
		/**
		 * Get the line number of the source file for this log message.
		 * @return the line number of the source file for this log message
		 */
		@Override
		@ProvisionalUseOnly("Not fully tested and API could change")
		public Integer getSourceLineNumber() {
			return sourceLineNumber;
		}
		/**
		 * Set the source file name for this log message.
		 * @param val the value to use
		 */
		@ProvisionalUseOnly("Not fully tested and API could change")
		public void setSourceFileName(String val) {
			this.sourceFileName = val;
		}
		/**
		 * Get the source file name for this log message.
		 * @return the source file name for this log message
		 */
		@Override
		public String getSourceFileName() {
			return sourceFileName;
		}
		@Override
		public Instant getInstant() {
			return instant;
		}
		/**
		 * Get the millisecond time for the instant associated with this instance.
		 */
		@Override
		public final long getMillis() {
			// Derived from instant, so getMillis and getInstant always agree. This relies on
			// setInstant having run in the constructor before any call.
			return instant.toEpochMilli();
		}
		/**
		 * Set the time instant using the millisecond value. This will effectively reset
		 * the instant stored in this object.
		 */
		@Override
		public final void setMillis(long ms) {
			setInstant(Instant.ofEpochMilli(ms));
		}
		/**
		 * Set the instant for this log message.
		 * @param ts the instant to use, or null for the current time
		 */
		public void setInstant(Instant ts) {
			// Util.currentTimeNano is taken as nanoseconds since the epoch.
			// Instant.ofEpochSecond(0, n) normalises them into seconds and nanoseconds.
			this.instant = (ts != null ? ts  : Instant.ofEpochSecond(0, Util.currentTimeNano()));
			super.setMillis(instant.toEpochMilli());
		}
		
	}

	/**
	 * Marker type: merge extends a TreeSet2 in place only for values of the same class.
	 */
	static class TreeSet2 extends TreeSet<Comparable<?>> {
		private static final long serialVersionUID = 1960306712106128519L;

		TreeSet2(Collection<Comparable<?>> c) { super(c); }
	}

	/**
	 * Marker type: merge extends a LinkedHashSet2 in place. Other set types are copied first.
	 */
	static class LinkedHashSet2 extends LinkedHashSet<Object> {
		private static final long serialVersionUID = 1314040165671785607L;

		LinkedHashSet2(Collection<?> c) { super(c); }
	}
}
