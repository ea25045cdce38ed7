package nxm.sys.osgi;

import java.net.URL;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.OptionTree;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

/** 
 *  Interface between NeXtMidas and the embedded OSGi framework.
 */
public class NeXtMidasActivator implements BundleActivator, OptionTree.OptionTreeFinder
{
    /**
     * The constructor
     */
    public NeXtMidasActivator() { }

    private static NeXtMidasActivator sharedInstance;
    private BundleContext context;
    private PackageAdmin packageAdmin;
    private int debugLevel = 0;

    /**
     *  Called when the bundle is started.
     */
    public void start(BundleContext context) throws Exception
    {
        // debugLevel is read from the context only below, so this message appears only if setDebug
        // was called before start.
        if (debugLevel > 0)
            log("start()");

        sharedInstance = this;
        this.context   = context;
        // Reads the framework property "<class name>.debug". A missing or non-integer value keeps
        // the current level. The NONATIVE default that follows leaves an existing value as it is.
        setDebug(getDebugProperty(context));

        // Default NONATIVE to FALSE when it is not already set
        if (System.getProperty("NONATIVE") == null)
                System.setProperty("NONATIVE", "FALSE");

        ServiceReference ref = context.getServiceReference(PackageAdmin.class.getName());

        // Without a PackageAdmin service, findBundleForOpt always returns null, so no option roots
        // are found.
        packageAdmin = ref == null ? null : (PackageAdmin)context.getService(ref);

        // Registered after packageAdmin is set, so the first findOptRoot call can already resolve
        // bundles.
        OptionTree.registerOptionTreeFinder(this);
        if (debugLevel > 1)
            listOptionTreeBundles();
    }

    /**
     *  Called when the bundle is stopped.
     */
    public void stop(BundleContext context) throws Exception
    {
        if (debugLevel > 0)
            log("stop()");

        // After stop, getDefault returns null.
        sharedInstance = null;
        this.context   = null;
    }

    /**
     * Returns the shared instance
     */
    public static NeXtMidasActivator getDefault()
    {
        return sharedInstance;
    }

    /**
     *  Return the root absolute URL to the location of
     *  the option tree that contains the commands.cnf file.
     */
    @Override
    public String findOptRoot(String opt)
    {
        // Option names are matched in lowercase. Option "ABC" maps to bundle "nxm.abc" and to the
        // resource "nxm/abc/cfg/commands.cnf".
        opt = opt.toLowerCase();

         Bundle   bundle = findBundleForOpt(opt, null);

        if (bundle != null)
        {
            String  resname  = "nxm/" + opt + "/cfg/commands.cnf";
            URL     commands_cnf = bundle.getResource(resname);

            if (commands_cnf != null)
            {
                String  urlstr = commands_cnf.toString();
                // The root is the URL text before the resource path, so
                // "X/nxm/abc/cfg/commands.cnf" gives "X/".
                int     index = urlstr.lastIndexOf(resname);
                return urlstr.substring(0, index);
            }
            else if (debugLevel > 0)
                log("Found bundle for [" + opt.toUpperCase() + "], but unable to find " + resname);
        }

        return null;
    }

    /**
     * Find the bundle associated with an option name.
     * The optName will be converted to lowercase during the support.
     * @param   optName         The name of the option.
     * @param   versionRange    The version range of the option bundle.
     * @return                  A bundle object or the value null.
     */
    public Bundle findBundleForOpt(String optName, String versionRange)
    {
        if (packageAdmin == null)
            return null;

        optName = optName.toLowerCase();

        // A null versionRange accepts any version.
        Bundle[]    bundles = packageAdmin.getBundles("nxm." + optName, versionRange);

        // Only the first element of the returned array is used. An empty array or null gives null.
        if (bundles != null)
        {
            // Use the first matching bundle
            for (Bundle bundle : bundles)
                return bundle;
        }

        return null;
    }

    public void listOptionTreeBundles()
    {
        for(Bundle bundle : context.getBundles())
        {
            if (bundle.getSymbolicName().startsWith("nxm."))
                log("bundle: " + bundle);
        }
    }

    /**
     *  Get the debug level.
     *  <br> 0 indicates no messages.
     *  <br> 1 indicates minimal messages.
     *  <br> 2 indicates lots of messages.
     */
    @InternalUseOnly("Since NeXtMidas 3.3.0")
    public int getDebug()
    {
        return debugLevel;
    }

    /**
     *  Set the debug level.  The default value is 0 indicating no messages.
     *  <br> 0 indicates no messages.
     *  <br> 1 indicates minimal messages.
     *  <br> 2 indicates lots of messages.
     *  @param level Specifies 0, 1, or 2 as above.
     */
    @InternalUseOnly("Since NeXtMidas 3.3.0")
    public void setDebug(int level)
    {
        debugLevel = level;
    }

    private int getDebugProperty(BundleContext context)
    {
        String val = context.getProperty(this.getClass().getName() + ".debug");
        if (val != null)
        {
            try {
                return Integer.parseInt(val);
            } catch (NumberFormatException e) { }
        }

        return debugLevel;
    }

    private void log(CharSequence msg)
    {
        System.out.println("NeXtMidasActivator: " + msg);
    }
}
