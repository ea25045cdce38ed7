package nxm.sys.lib;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import nxm.sys.inc.MapKBT;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.inc.SpecialLoggingRequired;

/**
 * PropsUtilities static class provides utility methods for working with
 * properties/configuration files, with a few additional methods oriented
 * to string parsing, even though that is not normally considered part
 * of properties processing in general.
 */
@SpecialLoggingRequired
public class PropsUtilities {
   /**
    * Current hostname, discovered at class initialization time, and not
    * likely to change. The same host could have multiple names, but done
    * like this, we can be sure we are always using the same single value.
    */
   public static final String HOSTNAME;
   
   /**
    * leading part of the current hostname, everything before the 
    * first '.' if any, else the whole hostname
    */
   public static final String HOST;

   /**
    * Process ID string (as a decimal number.)
    */
   public static final String PID;

   public static final String SYSTEM_PROPS = "-- SYSTEM_PROPS --";

   /**
    * These markers are compared by identity in getPropValue, so only these exact instances mean
    * "required". A freshly boxed Long.MIN_VALUE or an equal string does not match.
    */
   public static final String REQUIRED_STRING = String.valueOf("-- REQUIRED_STRING --");
   public static final Long REQUIRED_LONG = Long.MIN_VALUE;
   public static final Integer REQUIRED_INTEGER = Integer.MIN_VALUE;
   public static final Double REQUIRED_DOUBLE = Double.NaN;
   public static final Boolean REQUIRED_BOOLEAN = new Boolean(false);

   static {
	   // The runtime name is commonly "pid@host". For example, "1234@box" gives pid "1234" and an
	   // alternative hostname of "box". Without '@' the pid is "0000" and there is no alternative.
	   String mxName = ManagementFactory.getRuntimeMXBean().getName();
	   int i = mxName.indexOf('.');
	   int j = mxName.indexOf('@');
	   String name = (i < 0 ? mxName : mxName.substring(0, i)); //process id on some systems//
	   String altHostname = (j < 0 ? null: mxName.substring(j+1));
	   String pid  = (j < 0 ? "0000": name.substring(0, j));
      String hostname;
      try {
         InetAddress ia = InetAddress.getLocalHost();
         hostname = ia.getHostName();
      } catch (UnknownHostException e) {
         hostname = null;
      }

      //---- try to avoid getting a name for loopback - but accept if all ----//
      //---- we can get is 127.0.0.1    e.g. could use mxName if all else fails//
      if (hostname == null || hostname.isEmpty()) 
			hostname = altHostname;
		// A real name from the runtime name is preferred over a numeric address from InetAddress.
		if (altHostname != null && !altHostname.isEmpty() && !isIP(altHostname))
			if (isIP(hostname))
				hostname = altHostname;
		// A missing name or the loopback address falls back to "localhost".
		if (hostname == null || hostname.isEmpty() || hostname.equals("127.0.0.1"))
			hostname = "localhost";

	   i = hostname.indexOf('.');
      String host = (i > 0 ? hostname.substring(0, i) : hostname);
      HOSTNAME = hostname;
      HOST = host;
      PID  = pid;
   }

   //---- not intended to be instantiated ----//
   private PropsUtilities() {
   }

   //----------------------------------------------------------------------------
   // interface
   //----------------------------------------------------------------------------

   /**
    * Loads properties from supplied file.
    * Value <code>"-- SYSTEM_PROPS --"</code> may be used as shortcut to get System.getProperties.
    * @param propsFile properties file.
    * @return loaded properties
    */
   public static Properties loadProps(String propsFile) {
      return loadProps(propsFile, null, (String)null);
   }

   /**
    * Loads properties from supplied file and sets default values according to loaded default properties from different
    * location: All properties from loaded default file are placed to returned properties as default values.
    * If such location cannot be read, throws runtime exception.
    * @param propsFile properties file.
    * @param defProps location for default values
    * @return loaded properties
    */
   public static Properties loadProps(String propsFile, String defProps) {
      return loadProps(propsFile, null, defProps);
   }

   /**
    * Similar to {@link #loadProps(String, String)}, but the default values are given directly as properties
    * instead of a location to load them from.
    * @param propsFile properties file.
    * @param defProps default values
    * @return loaded properties
    */
   public static Properties loadProps(String propsFile, Properties defProps) {
      return loadProps(propsFile, defProps, (String)null);
   }

   private static Properties loadProps(String propsFile, Properties defaults, String defProps) {
      // A defaults location is loaded through the same path, so it may itself be SYSTEM_PROPS.
      // Given defaults are not copied into the result; they are only looked up through it.
      final Properties def =  defProps == null ? defaults : loadProps(defProps, null,(String)null);
      final Properties result = new Props(def);

      // A null or empty file name yields properties that hold only the defaults.
      if (propsFile != null && !propsFile.isEmpty()) {
         if (propsFile.equals(SYSTEM_PROPS)) {
            // Copies the system properties as they are at call time. Later System changes are not
            // seen.
            System.getProperties().stringPropertyNames().forEach(name -> result.setProperty(name, System.getProperty(name)));
         } else {
            try (final InputStream in = FileUtil.getInputStreamFor(propsFile)){
               result.load(in);
            } catch (IOException e) {
               throw new RuntimeException("Unable to load properties from '"+ propsFile +"'", e);
            }
         }
      }
      return result;
   }

   @ProvisionalUseOnly("API could change")
   public static Properties loadProps(MapKBT propMap) {
      final Properties result = new Props();
      for (String key : propMap.getKeys()) {
         // Every value is stored as its toString() form.
         final String value = propMap.get(key).toString();
         result.setProperty(key, value);
      }
      return result;
   }

   /**
    * Extracts properties which starts with given name.
    * @param props the properties
    * @param prefix prefix of name to extracted
    * @param keep the name for the target properties is not modified
    * @return list of properties which name starts with given prefix
    */
   public static Properties extractProps(final Properties props, final String prefix, final boolean keep) {
      final Properties p = new Props();
      // With keep false the prefix is stripped. For example, prefix "db." turns "db.url" into
      // "url".
      final int len = keep ? 0 : prefix.length();
      props.stringPropertyNames().forEach(name -> {
         if (name.startsWith(prefix))
            p.setProperty(name.substring(len), props.getProperty(name));
      });
      return p;
   }

   //
   // utility methods - which go beyond properties get/load/set, but associated
   // with the same theme, as text or String related
   //

   /**
    * Return given property value in native type, or use default if not found.
    * @param props properties
    * @param name name of property to be fetched
    * @param def default value to be used when property value is missing.
    * @param <T> native type of given default value
    * @return value of given property
    * @throws NullPointerException thrown to indicate that a required property is missing.
    */
   public static <T> T getPropValue(Properties props, String name, T def) {
      // def must not be null, because the target type is taken from its runtime class.
      return getPropValue(props, name, def, (Class<T>) def.getClass(), false);
   }

   /**
    * Returns property value as an instance of specified type.
    * @param props properties
    * @param name name of property to be fetched
    * @param type expected type of property value
    * @param <T> expected type of property value
    * @return value of given property
    */
   public static <T> T getPropValue(Properties props, String name, Class<T> type) {
      return getPropValue(props, name, null, type, false);
   }

   /**
    * Like {@link #getPropValue(Properties, String, Object)} but when value is missing in the properties, it is assigned
    * with given default value.
    * @param props properties
    * @param name name of property to be fetched
    * @param def default value to be used when property value is missing.
    * @param <T> native type of given default value
    * @return value of given property
    */
   public static <T> T usePropValue(Properties props, String name, T def) {
      return getPropValue(props, name, def, (Class<T>)def.getClass(), true);
   }

   /**
    * The same as {@link #getPropValue(Properties, String, Class)} but when value is missing in the properties, it is
    * assigned with an empty value.
    * @param props properties
    * @param name name of property to be fetched
    * @param type expected type of property value
    * @param <T> expected type of property value
    * @return value of given property
    */
   public static <T> T usePropValue(Properties props, String name, Class<T> type) {
      return getPropValue(props, name, null, type, true);
   }

   private static <T> T getPropValue(Properties props, String name, T def, Class<T> type, boolean set) {
      String str = props.getProperty(name, null);
      // An empty value is treated the same as a missing one.
      if (str == null || str.isEmpty()) {
         if (def == REQUIRED_STRING || def == REQUIRED_LONG || def == REQUIRED_INTEGER || def == REQUIRED_DOUBLE || def == REQUIRED_BOOLEAN) {
            throw new NullPointerException("Missing required property '"+ name +"'");
         }
         if (set) {
            // Stores the default back so that later readers see it. A null default is stored as an
            // empty string.
            props.setProperty(name, def == null ? "" : def.toString());
         }
         return def;
      }
      try {
         Object val = null;
         if (type == String.class)        val = (Object) str;
         if (type == Double.class)        val = (Object) Double.valueOf(str);
         if (type == Float.class)         val = (Object) Float.valueOf(str);
         if (type == Long.class)          val = (Object) Long.valueOf(str);
         if (type == Integer.class)       val = (Object) Integer.valueOf(str);
         if (type == Short.class)         val = (Object) Short.valueOf(str);
         if (type == Byte.class)          val = (Object) Byte.valueOf(str);
         if (type == Boolean.class)       val = (Object) Boolean.valueOf(str);
         // Only the first character is used, and the rest is ignored.
         if (type == Character.class)     val = (Object) str.charAt(0);
         // Enum names must match exactly, including case.
         if (Enum.class.isAssignableFrom(type)) val = (Object) Enum.valueOf((Class)type, str);
         if (val != null) {
            if (set) {
               props.setProperty(name, val.toString());
            }
            return type.cast(val);
         }
      } catch (IllegalArgumentException e) {
         final IllegalArgumentException ex = new NumberFormatException("Invalid value for property '" + name
                 + "', expected value of type " + type.getName() + " but given: " + str);
         ex.setStackTrace(e.getStackTrace());
         throw ex;
      }
      // Reached for types with no conversion above.
      throw new IllegalArgumentException("Invalid type: "+ type);
   }

   /**
    * Returns true if address looks like an ip address, false otherwise. Enclosed in brackets
    * is presumed an ip address, due to the complications of IPV6.
    *
    * @param addr address string
    * @return true if ip address, false otherwise
    */
   private static boolean isIP(String addr) {
      // True for any string made only of digits and dots, including the empty string.
      if (addr.startsWith("[") && addr.endsWith("]"))
         return true;
      for (int i = 0; i < addr.length(); i++) {
         char c = addr.charAt(i);
         if (c != '.' && (c < '0' || c > '9'))
            return false;
      }
      return true;
   }

   /**
    * Like properties, but resolves ${name} references in values, and supplies HOME, HOST,
    * HOSTNAME, PID and USER when they are not set.
    */
   public static class Props extends Properties {
      private static final long serialVersionUID = 4112578634029874840L;

      public Props() { }

      public Props(Properties defaults) {
         super(defaults);
      }

      /*
       * (non-Javadoc)
       * @see java.util.Properties#getProperty(java.lang.String, java.lang.String)
       */
      @Override
      public final String getProperty(String key, String def) {
         // Properties' two-argument lookup calls the one-argument getProperty below, so defaults
         // still get ${} resolution and the built-in names.
         return super.getProperty(key, def);
      }

      /*
       * (non-Javadoc)
       * @see java.util.Properties#getProperty(java.lang.String)
       */
      @Override
      public String getProperty(String key) {
         // Built-in names apply only when the key is absent. USER and HOME read user.name and
         // user.home from these properties and their defaults, not from System.
         final String value = super.getProperty(key);
         if (value == null) {
            switch (key) {
               case "HOSTNAME": return PropsUtilities.HOSTNAME;
               case "HOST": return PropsUtilities.HOST;
               case "PID": return PropsUtilities.PID;
               case "USER": return getProperty("user.name");
               case "HOME": return getProperty("user.home");
            }
            return null;
         }
         return resolve(value);
      }

      private String resolve(final String value) {
         final int i = value.indexOf("${");
         if (i < 0)
            return value;
         int j = -1;
         // Counts nested braces to find the matching '}'. For example, "${a${b}}x" gives the tag
         // "a${b}" and the rest "x".
         for (int n = 1, k = i+2; j < 0 && k < value.length(); k += 1) {
            switch (value.charAt(k)) {
               case '{':
                  n += 1;
                  break;
               case '}':
                  n -= 1;
                  if (n == 0) {
                     j = k;
                  }
            }
         }
         // An unclosed "${" leaves the value unchanged from that point on.
         if (j < 0)
            return value;
         final String tag = value.substring(i + 2, j);
         // An unknown tag is kept literally as "${tag}". The text after the reference is resolved
         // recursively.
         final String val = getProperty(tag, "${"+ tag +"}");
         return value.substring(0, i) + val + resolve(value.substring(j + 1));
      }
   }
}
