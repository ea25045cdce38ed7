/*
 * Bridges Midas messages into java.util.logging by mapping each message type to a logging Level
 * and writing it to one logger named after the NeXtMidas class. A static bootstrap instance is
 * made at class load only when the log manager's enable property is true. setGlobalInstance later
 * reloads the logging configuration from a Midas resource, installs a new global instance when the
 * reloaded configuration enables logging, and returns the instance that was in place before.
 * File-oriented Logger operations are no-ops or unsupported, since all output goes through
 * java.util.logging.
 */
package nxm.sys.lib;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.LogManager;

import nxm.sys.inc.InternalUseOnly;

@InternalUseOnly("Instantiated by Midas class based on logging properties, should not be accessed directly")
public class MidasToJavaLog extends Logger {

  public final static String LOG_CLASS = NeXtMidas.class.getName();
  public final static java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(LOG_CLASS);

  static final MidasToJavaLog BOOTSTRAP_JAVALOGGER = MidasToJavaLog.getBootstrapLogger();
  /**
   * Starts as the bootstrap instance, which is null when logging was not enabled at load, so
   * getGlobalInstance can return null.
   */
  private static MidasToJavaLog LOGGER = BOOTSTRAP_JAVALOGGER;

  MidasToJavaLog() {
    this((Midas)null);
  }

  MidasToJavaLog(Midas midas) {
    super(midas);
  }

  @Override
  public void processMessage(Midas midas, CharSequence type, CharSequence text, CharSequence from) {
    String _type = type == null ? "TEXT" : type.toString();
    String _text = text == null ? "" : text.toString();
    String _from = from == null ? null : from.toString();
    
    // The literal source UNKNOWN is passed on as no source method.
    if (_from != null && _from.equals("UNKNOWN")) {
      _from = null;
    }
    
    Level level;
    // For example, WARN and WARNING both become WARNING, ERROR becomes SEVERE, and a null type
    // becomes TEXT and so INFO.
    if (_type.equals("DEPRECATE") || _type.equals("CONFIG")) {
      level = Level.CONFIG;
    } else if (_type.equals("WARNING") || _type.equals("WARN")) {
      level = Level.WARNING;
    } else if (_type.equals("ERROR")) {
      level = Level.SEVERE;
    } else { // all other message types are logged as INFO
      level = Level.INFO;
    }
    
    // The source string is passed to logp as the source method name, with the fixed class name as
    // the source class.
    LOG.logp(level, LOG_CLASS, _from, _text);
  }
  
  /**
   * Any failure while reading the property is printed to standard error and yields null, so class
   * initialisation still completes.
   */
  private static MidasToJavaLog getBootstrapLogger() {
    try {
      // Step 1: Get the log manager, without it we can't get a logger.
      LogManager mgr = LogManager.getLogManager();
      
      if (mgr == null) {
        return null;
      }

      // Step 2a: Check for the enable property being set.
      String enable = mgr.getProperty("nxm.sys.lib.NeXtMidas.enable");
      
      if (enable == null || !StringUtil.isTrue(enable)) {
        return null;
      }

      // Step 2b: Logging is enabled.
      return new MidasToJavaLog();
      
    } catch (Throwable t) {
      System.err.println("Unable to initialize logging: "+t);
      t.printStackTrace();
    }
    
    return null;
  }
  
  static MidasToJavaLog setGlobalInstance(Midas midas, String javaUtilLoggingConfigUrl) {
    MidasToJavaLog previous = LOGGER;
    try {
      System.setProperty("java.util.logging.config.file", javaUtilLoggingConfigUrl);

      LogManager mgr = LogManager.getLogManager();

      IOResource iores = midas.io.findResource(javaUtilLoggingConfigUrl, -1);

      // A missing resource is raised as FileNotFoundException, an IOException, so it is reported
      // through the same MidasException as a read failure.
      if (iores == null || !iores.exists()) {
        throw new FileNotFoundException();
      }

      if (!iores.open()) {
        throw new IOException("Unable to open logging config file (for read)");
      }

      // readConfiguration resets the existing logging setup and replaces it with the properties
      // read from this stream.
      mgr.readConfiguration(iores.getInputStream());

      iores.close();

      String enable = mgr.getProperty("nxm.sys.lib.NeXtMidas.enable");

      // If the reloaded configuration does not enable logging, the previous global instance stays
      // in place.
      if (enable != null && StringUtil.isTrue(enable)) {
        LOGGER = new MidasToJavaLog(midas);
      }
    } catch (IOException io) {
      throw new MidasException("Unable to read logging config file at "+javaUtilLoggingConfigUrl, io);
    }
      
    return previous;
  }
                                     
  public static MidasToJavaLog getGlobalInstance() {
  	return(LOGGER);
  }
  
  @Override
  public void open(Object fn) { throw new UnsupportedOperationException(); }

  @Override
  public void flush() { }

  @Override
  public void close() { }

  @Override
  public void saveOff() { }

  @Override
  public int getSize() { return(-1); }
}
