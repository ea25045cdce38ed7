package nxm.sys.net;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;

import nxm.sys.lib.Shell;

/**
 *  A class that maintains a lookup table to match web pages with credentials.
 *  <p>
 *  This class implements the singleton pattern.  There is only one private
 *  instance of the class.  It is retrieved with the {@link #getInstance()} method.
 *  <p>
 *  This class maintains a lookup table that will match URLs with credentials
 *  using the following steps:
 *  <ol>
 *  <li> Look for an exact match on the requested URL.
 *  <li> Look for a URL that matches the beginning of the requested URL.
 *  <li> If the callback is defined, use it to get authentication credentials.
 *       the callback is responsible for any caching entailed.
 *  <li> If the callback is not defined or returned <code>null</code>, then
 *       no credentials are returned.
 *  </ol>
 *  <p>
 *  The method {@link #put(String,String,String)} is used to put new credential
 *  entries into the lookup table.  The method {@link #remove(String)} is used
 *  to remove an entry out of the lookup table.  The method {@link #clear()} is
 *  used to clear all entries in the lookup table.
 *  <p>
 *  The method {@link #enable(boolean)} is used to enable this instance.
 *  Once enabled, this instance calls the <code>setDefault()</code> method.
 *  So any subsequent <code>HttpURLConnection</code> will also be authenticated
 *  with this instance.
 *  <p>
 *  When debugging is enabled with {@link #setDebug(boolean)}, this class
 *  logs all credentials returned (the password is shown only by its length).
 *  <p>
 *  In summary use the following steps:
 *  <ol>
 *  <li>  Optionally enable the debug mode of the authenticator.
 *        HttpAuthenticator.setDebug(true);
 *  <li>  Optionally set the default callback.
 *        HttpAuthenticator.getInstance().setCallback(myCallback);
 *  <li>  Optionally set the default authenticator credentials.
 *        HttpAuthenticator.getInstance().put(myURL, myUser, myPassword);
 *  <li>  Enable the authenticator.
 *        HttpAuthenticator.getInstance().enable(true);
 *  </ol>
 *  Optionally, there is a callback mechanism provided with {@link #setCallback(CallbackIF)}.
 *  The callback receives the details of the authentication request and
 *  returns the credentials to use.  By default it is not set.  It is meant to be set
 *  by the application.  This could be as simple as just providing the credentials for all cases.
 *  <p>
 *  Any credentials returned by the callback are not cached.  If client wants to
 *  cache them for future use, then perform a {@link #put} before returning.
 */
public class HttpAuthenticator extends Authenticator
{
    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final HttpAuthenticator  INSTANCE = new HttpAuthenticator();

    /**
     * Static, so the debug flag is shared and can be set before getInstance is first called.
     */
    private static boolean                      debug = false;
    private boolean                             enabled = false;
    private TreeMap<String, PasswordAuthentication> credentialsMap;
    private CallbackIF                          callback = null;

    private HttpAuthenticator()
    {
        credentialsMap = new TreeMap<String, PasswordAuthentication>(ReverseComparator.getInstance());
    }

    /**
     *  Return the one and only instance of this class.
     */
    public static HttpAuthenticator getInstance()
    {
        return INSTANCE;
    }

    /**
     *  Set whether to debug the message or not.
     */
    public static void setDebug(boolean val)
    {
        debug = val;
    }

    /**
     *  Return whether debugging is enabled or not.
     */
    public static boolean getDebug()
    {
        return debug;
    }

    /**
     *  Clear the contents of this authenticator.
     */
    public synchronized void clear()
    {
        credentialsMap.clear();
    }

    /**
     *  Add a username and password to be returned for the given URL.
     *  @param  url          The URL in an absolute path
     *                       The partial full url string is primarily matched first on a
     *                       complete match first, and then on prefix match on the reversed list.
     *  @param  username     The user name
     *  @param  password     The password
     */
    public synchronized void put(String url, String username, String password)
    {
        // Every key goes through String.compareTo in the comparator, so a null URL could be
        // neither stored nor looked up.
        if (url == null)
            throw new NullPointerException("URL cannot not be null.");
        if (password == null)
            throw new NullPointerException("Password cannot not be null.");

        PasswordAuthentication  value = new PasswordAuthentication(username, password.toCharArray());

        credentialsMap.put(url, value);        
    }

    /**
     *  Remove the entry with the given URL only from the map.
     *  @param  url          The URL in an absolute path
     *                       The partial full URL string is primarily matched first on a
     *                       complete match first, and then on prefix match on the reversed list.
     */
    public synchronized void remove(String url)
    {
        credentialsMap.remove(url);
    }

    /**
     *  Enable this instance to be the default authenticator unique to the JVM.
     */
    public synchronized HttpAuthenticator enable(boolean enable)
    {
        // Disabling clears the JVM-wide default authenticator, whichever one is installed, and
        // returns null instead of this instance.
        enabled = enable;

        if (enable)
        {
            Authenticator.setDefault(this);
            return this;
        }
        else
        {
            Authenticator.setDefault(null);
            return null;
        }
    }

    /**
     *  Return whether this authenticator has been enabled.
     */
    public boolean getEnabled()
    {
        return enabled;
    }

    @Override
    public String toString()
    {
        StringBuilder   sb = new StringBuilder();

        sb.append("HttpAuthenticator: ");
        // Only the entry count is printed, so no credentials appear in this text.
        sb.append(enabled ? "enabled " : "disabled ");
        sb.append("with " + credentialsMap.size() + " entries, callback=");
        sb.append(callback);
        return sb.toString();
    }

    /**
     *  Find the credentials for the requesting URL: first an exact match, then the
     *  longest stored prefix of the URL, and finally the callback (if set).
     */
    @Override
    protected synchronized PasswordAuthentication getPasswordAuthentication()
    {
        // Stored entries always win over the callback, and an exact key wins over any prefix.
        String                  urlStr = getRequestingURL().toString();

        // Attempt both a direct match and a partial match
        PasswordAuthentication  result = credentialsMap.get(urlStr);

        if (result != null)
        {
            if (debug)
                debug("found exact URL match. key=" + urlStr + " credentials= " + toDebugStr(result));
            return result;
        }

        if (!credentialsMap.isEmpty())
        {
            // We apparently didn't have an exact match so lets try for partial match.
            // The map is sorted in reverse lexicographic order, so the tail map holds
            // all keys that are lexicographically less than the URL, longest prefix first.
            // Choose the first partial match since we have a reverse order.
            SortedMap<String,PasswordAuthentication> sortedMap = credentialsMap.tailMap(urlStr);

            // Keys that sort between the URL and its prefixes but are not prefixes fail the
            // startsWith test, so the scan may pass several keys before a match.
            for (String key : sortedMap.keySet())
            {
                if (urlStr.startsWith(key))
                {
                    result = sortedMap.get(key);
                    if (debug)
                        debug("found prefix match, key=" + key + " credentials= " + toDebugStr(result));
                    return result;
                }
            }
        }

        // We don't have an exact match or a partial match so get the callback to
        // give us the info to authenticate.  Don't store the info in list since
        // the callback is responsible for any caching.
        if (callback != null)
        {
            // Callback results are not stored. A null result falls through as no credentials.
            result =callback.authenticate(getRequestingHost(), getRequestingSite(),
                                          getRequestingPort(), getRequestingProtocol(),
                                          getRequestingPrompt(), getRequestingScheme(),
                                          getRequestingURL(), getRequestorType());
            if (debug)
                debug("Result from callback, url=" + urlStr + " credentials= " + toDebugStr(result));
            return result;
        }

        // With no match and no callback, null tells the JDK that no credentials are available.
        return null;
    }

    private static final String toDebugStr(PasswordAuthentication credential)
    {
        if (credential == null)
            return "null";
        // Only the password length is shown, for example "user / *8" for an eight-character
        // password.
        return credential.getUserName() + " / " + "*" + credential.getPassword().length;
    }

    private static final void debug(String msg)
    {
        Shell.writeln("HttpAuthenticator: " + msg);
    }

    /**
     *  Set the callback and return the previous one.
     */
    public CallbackIF setCallback(CallbackIF newCallback)
    {
        CallbackIF  prev = callback;

        callback = newCallback;
        return prev;
    }

    /**
     *  A comparator that uses the natural <code>String.compareTo( )</code> in the
     *  opposite direction.  This comparator is designed for use as the comparator in
     *  a TreeMap.  It provides the ability to do partial matches on long keys.
     */
    static final class ReverseComparator implements Comparator<String>
    {
        private static final ReverseComparator INSTANCE = new ReverseComparator();

        private ReverseComparator() {}

        public static ReverseComparator getInstance()
        {
            return INSTANCE;
        }

        @Override
        public int compare(String s1, String s2)
        {
            // String.compareTo returns a char or length difference, never Integer.MIN_VALUE, so
            // the negation cannot overflow.
            return -s1.compareTo(s2);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            // All instances compare equal and share one constant hash code, which keeps equals and
            // hashCode consistent.
            return true;
        }

        @Override
        public int hashCode()
        {
            return 71;
        }
    }

    /**
     *  A callback interface that is designed to support authentication.  Primarily this
     *  is used to handle multiple password authentications.
     */
    public interface CallbackIF
    {
        /**
         * The arguments are the values of the matching Authenticator getters for the current
         * request. Returning null offers no credentials.
         */
        PasswordAuthentication authenticate(
                String host,
                InetAddress site,
                int port,
                String protocol,
                String prompt,
                String scheme,
                URL url,
                RequestorType reqType);
    }
}
