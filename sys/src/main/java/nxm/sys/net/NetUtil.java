/*
 * Resolves host names to fully qualified names: when the system host name has no dot, each
 * candidate DNS domain is appended in turn, and the first result that resolves back to the same
 * address wins; otherwise the canonical name is used. getDomainNames supplies the candidates. It
 * reads /etc/resolv.conf on UNIX or parses ipconfig output on DOS, and caches the list in a static
 * field guarded by synchronization.
 */
package nxm.sys.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Foreign;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.TextFile;

/**
 *  Useful static functions for getting fully qualified domain names.
 */
@InternalUseOnly
public final class NetUtil
{
    /**
     * Null until the first getDomainNames call that stores a result; the guess from the local host
     * name is returned without being stored, so that path is recomputed on each call.
     */
    private static String[] domainNames;

    private NetUtil() { }

    /**
     *  Get the fully qualified host name on the local machine. Return the
     *  system created name canonical name as a last resort.
     */
    public static String getLocalHost() throws UnknownHostException
    {
        return getFQDN(InetAddress.getLocalHost());
    }
  
    /**
     *  Get the fully qualified host name for a given host.
     */
    public static String getFQDN(String name)
    {
        try
        {
            // Names that StringUtil.isNull accepts come back unchanged, and an unknown host or a
            // security refusal also returns the name as given.
            return StringUtil.isNull(name) ? name : getFQDN(InetAddress.getByName(name));
        }
        catch (UnknownHostException e) {}
        catch (SecurityException e) {}
	    return name;
    }

    /**
     *  Get the fully qualified host name using <code>InetAddress</code>.
     *  Return the canonical name as a last resort.
     */
    public static String getFQDN(InetAddress hostAddr)
    {
        if (hostAddr == null)
            return null;
        
        String          hostName = hostAddr.getHostName();
        String          address  = hostAddr.getHostAddress();

        // A name that already contains a dot is treated as fully qualified and no domain search is
        // done.
        if (hostName.contains("."))
            return hostName;

        for (String domainName : getDomainNames())
        {
            try
            {
                String      testName = hostName + "." + domainName;
                InetAddress testHost = InetAddress.getByName(testName);

                // A candidate is kept only if it resolves to the same address text; for example,
                // host "alpha" with domain "lab.net" yields "alpha.lab.net". Mismatches and lookup
                // errors fall through to the next domain.
                if (address.equals(testHost.getHostAddress()))
                    return testName;
            }
            catch (Exception e) { }
        }

        String          canonical = hostAddr.getCanonicalHostName();

        // When the canonical lookup gives back only the numeric address, the short host name is
        // preferred over it.
        return canonical.equals(address) ? hostName : canonical;
    }

    @InternalUseOnly
    private static synchronized String[] getDomainNames()
    {
        if (domainNames != null)
            return domainNames;

        if (Shell.ostype.equals("UNIX"))
        {
            TextFile        tf = new TextFile(null, "/etc/resolv.conf");

            if (tf.open(32))
            {
                String          domain = null;
                String[]        search = null;
                String[]        lines  = tf.readAllLines();

                for (String line : lines)
                {
                    // Only a '#' after the first column strips a trailing comment; a line starting
                    // with '#' is kept, but it matches neither keyword, so it is ignored.
                    int     i = line.indexOf('#');

                    // Skip comments
                    if (i > 0)
                        line = line.substring(0, i);
                    line = line.trim();

                    if (line.startsWith("domain ") || line.startsWith("domain\t"))
                    {
                        // Both keywords are six letters long, so substring(6) drops the keyword; a
                        // later line overwrites an earlier one.
                        domain = line.substring(6).trim();
                    }
                    else if (line.startsWith("search ") || line.startsWith("search\t"))
                    {
                        search = line.substring(6).trim().split("[ \t]+");
                        // At most six search domains are kept.
                        if (search.length > 6)
                            search = Arrays.copyOf(search, 6);
                    }
                }

                tf.close();

                // A search list takes precedence over a single domain entry.
                if (search != null)
                    return domainNames = search;
                else if (domain != null)
                    return domainNames = new String[] { domain };
            }

            try
            {
                // As a last resort try to guess the domain name from the local host name
                InetAddress localAddr = InetAddress.getLocalHost();
                String      localHost = localAddr.getCanonicalHostName();
                int         index     = localHost.indexOf('.');

                // For example, a canonical name "alpha.lab.net" gives {"lab.net"}; a name without
                // a dot gives no guess.
                if (index > 0)
                    return new String[] { localHost.substring(index+1) };
            } catch (Exception e) { }
        }

        else if (Shell.ostype.equals("DOS"))
        {
            StringBuilder   out = new StringBuilder();
            StringBuilder   err = new StringBuilder();
            // Output is parsed only when the command exits with status 0.
            int             status = Foreign.runInternal("ipconfig /all", out, err);
            String          domain = null;
            List<String>    search = new ArrayList<String>();

            if (status == 0)
            {
                String  lastName = null;
                String  lines[] = out.toString().split("\r\n");

                for (String line : lines)
                {
                    line = line.trim();
                    if (line.isEmpty())
                    {
                        // A blank line ends the current entry
                        lastName = null;
                        continue;
                    }

                    String  name;
                    String  value;
                    int     index = line.indexOf(':');

                    // A line without a colon inherits the previous entry's name, so a suffix
                    // search list spread over several lines collects every suffix.
                    if (index < 0)
                    {
                        // Continuation line of the previous entry
                        name  = lastName;
                        value = line;
                    }
                    else
                    {
                        name  = line.substring(0, index).trim().toLowerCase();
                        value = line.substring(index+1).trim();
                    }

                    if (!value.isEmpty() && name != null && !name.isEmpty())
                    {
                        if (name.startsWith("primary dns suffix"))
                            domain = value;
                        else if (name.startsWith("dns suffix search list"))
                        {
                            String[]    vals = value.split("[ \t]+");
                            search.addAll(Arrays.asList(vals));
                        }
                    }
                    lastName = name;
                }

                // Search suffixes win over the primary DNS suffix.
                if (!search.isEmpty())
                    return domainNames = search.toArray(StringUtil.EMPTY_STRING_ARRAY);
                else if (domain != null)
                    return domainNames = new String[] { domain };
            }
        }

        // An empty array is cached when nothing is found, so later calls skip the search and
        // getFQDN goes straight to the canonical name.
        return domainNames = StringUtil.EMPTY_STRING_ARRAY;
    }
}
