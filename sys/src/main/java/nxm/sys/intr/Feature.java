/*
 * Creates a feature object by class name, applies keys from the TABLE argument and the command
 * arguments, stores it in the results under LABEL, and optionally adds it to a plot found in the
 * registry. On a headless system, a nonzero headless init status throws unless /HEADLESS or the
 * theme option asks for headless mode.
 */
package nxm.sys.intr;

import java.awt.HeadlessException;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Shell;
import nxm.sys.libg.Theme;
import nxm.sys.prim.plot;

public class Feature extends Intrinsic {
    /**
     * Creates a feature and optionally attaches it to a plot.
     */
    @Override
    public int process() {
        nxm.sys.lib.Table table = null;
        nxm.sys.libg.Feature feature = null;

        String name = MA.getS("NAME");
        String label = MA.getU("LABEL");
        String plotid = MA.getU("PLOT");
        table = MA.getTable("TABLE");

        // short names refer to feature classes in nxm.sys.libg

        if (name.indexOf(".") < 0)
            name = "nxm.sys.libg.Feature" + name;

        /* Check for headless operation - some features are not supported */
        if (Shell.isHeadless()) {
            boolean headlessSwitch = MA.getState("/HEADLESS");
            // Either the /HEADLESS switch or the theme option indicates that headless mode
            // was requested.
            boolean userSpecHeadless = headlessSwitch || Theme.getOption(1);
            if (!userSpecHeadless) {
                if (Theme.getHeadlessInitStatus() != 0) {
                    String warningText = "/HEADLESS not set on a headless " +
                            "system. Error Code: " + Theme.getHeadlessInitStatus();
                    HeadlessException headlessEx = new HeadlessException(warningText);
                    throw headlessEx;
                }
            }
        }

        try {
            // A NAME without a dot, such as X, was prefixed above to load nxm.sys.libg.FeatureX.
            // The class needs a public no-argument constructor.
            feature = (nxm.sys.libg.Feature) Class.forName(name).getConstructor().newInstance();
            feature.setRef(M);
        } catch (Exception e) {
            M.error(e);
        }

        // Keys are set before the result is stored, so the stored feature already carries them.
        KeyObject.setKeys(feature, table, args, 0);

        MR.put(label, feature, args);

        if (plotid != null && plotid.length() > 0) {
            // The registry entry is cast to plot. An unknown id leaves the feature stored but
            // unattached.
            plot plot1 = (plot) M.registry.get(plotid);
            if (plot1 != null)  {          // Attach to a plot
                // A default name is given only when none was set from the keys.
                if (feature.getName() == null) {
                    feature.setName(getDefaultFeatureName(plot1, label));
                }
                plot1.MP.addFeature(feature);
            }
        }
        return 9;
    }

    /**
     * Uses the trimmed label when no feature in the plot has that key. A blank or duplicate label,
     * such as "A" when "A" exists, falls back to an automatic FEATURE_ name with a warning.
     */
    private String getDefaultFeatureName(plot plot1, String label) {
        String featureName = "";

        if (label.trim().length() > 0) {
            boolean nameInUse = (plot1.MP.features.findKey(label.trim()) >= 0);
            if (!nameInUse)
                featureName = label.trim();
        }

        if (featureName.length() == 0) {
            featureName = plot1.getAutoFeatureName("FEATURE_");
            M.warning("No unique name given for FEATURE, " +
                    "using " + featureName);
        }

        return featureName;
    }
}
