package nxm.sys.inc;

import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;

/**
 * Install specific definitions and settings.
 *
 * Do not change the values of anything in this file unless you really know what you're doing!
 */
public interface Installation {

	// Actual NeXtMidas version stuff
	public static final boolean NM_PRE_RELEASE = false;

	/**
	 * This is the release string reported for the installation.
	 */
	public static final String NM_VERSION = "4.1.4";

	public static final boolean NATIVE = true;          // Compiled code

	public static final boolean XMIDASIF = false;       // Old xmidas interface
	@Deprecated public static final boolean M2KIF = false; // Old midas2k

	public static final boolean DEBUG = false;			// Debugging information for compiles
	public static final boolean DEBUGGER = false;       // Debugger interface

	public static final boolean SWING = true;		// Swing interface

	// Access to Bug Fixes
	@InternalUseOnly("Since NeXtMidas 2.0.1, this has always been meant for internal use only")
	public static final class ApplyBugFix {
		/**
		 * Each flag is read once when the class loads; the property BUGFIX.<name> overrides it and
		 * needs a restart.
		 */
		@InternalUseOnly("Since NeXtMidas 3.1.1, this has always been meant for internal use only")
		public static final boolean GCONTROL_WTHEME_OVERRIDES_THEME = getStatus("GCONTROL_WTHEME_OVERRIDES_THEME", true);
		@InternalUseOnly("Since NeXtMidas 3.1.2, this has always been meant for internal use only")
		public static final boolean KEYWORD_FSET_INTO_EXTENDED_ONLY = getStatus("KEYWORD_FSET_INTO_EXTENDED_ONLY", false);
		@InternalUseOnly("Since NeXtMidas 3.4.2, this has always been meant for internal use only")
		public static final boolean GENERATE_JNLP_PREPEND_JNLP_TO_PROPERTIES = getStatus("GENERATE_JNLP_PREPEND_JNLP_TO_PROPERTIES", true);
		@InternalUseOnly("Since NeXtMidas 3.4.4, this has always been meant for internal use only")
		public static final boolean XGEOPLOT_USE_ORIGINAL_BTEST = getStatus("XGEOPLOT_USE_ORIGINAL_BTEST", getStatus("USE_ORIGINAL_XGEOPLOT_BTEST", false));  // Falls back to the older property name
		@InternalUseOnly("Since NeXtMidas 3.5.1, this has always been meant for internal use only")
		public static final boolean XGEOPLOT_T5REC_MSG_MERGE_PROPERTIES = getStatus("XGEOPLOT_T5REC_MSG_MERGE_PROPERTIES", true);
		@InternalUseOnly("Since NeXtMidas 3.5.0?, this has always been meant for internal use only")
		public static final boolean WORKAROUND_JDK8_JAVADOC_ISSUE = getStatus("WORKAROUND_JDK8_JAVADOC_ISSUE",
				StringUtil.compareVersions("1.8.0", Shell.getJavaVersion()) == 0 && Shell.getJavaUpdateVersion() < 20);  // Defaults on only for Java 1.8.0 before update 20
		@InternalUseOnly("Since NeXtMidas 3.5.3, this has always been meant for internal use only")
		public static final boolean PLOT_LAYERWMS_ALLOW_SPACE_AS_DELIMITER = getStatus("PLOT_LAYERWMS_ALLOW_SPACE_AS_DELIMITER", false);
		@InternalUseOnly("Since NeXtMidas 3.5.4, this has always been meant for internal use only")
		public static final boolean PANEL_REVERT_TO_SHADEDX_PUSHPOP_ICON = getStatus("PANEL_REVERT_TO_SHADEDX_PUSHPOP_ICON", false);
		@InternalUseOnly("Since NeXtMidas 3.5.4, this has always been meant for internal use only")
		public static final boolean JARRESOURCE_ICEDTEA_WEB_WORKAROUND = getStatus("JARRESOURCE_ICEDTEA_WEB_WORKAROUND", isIcedTeaWeb());  // Defaults on when running under IcedTea-Web

		@Deprecated
		public ApplyBugFix() {}

		private static boolean isIcedTeaWeb() {
			// The property is set only under IcedTea-Web, so an empty or missing value means that
			// runtime is not in use.
			final String prop = Shell.getProperty("icedtea-web.bin.name");  // This is set only when running under IcedTea-Web
			return prop != null && prop.length() > 0;
		}

		/**
		 * This field is package-private rather than public, unlike the other flags.
		 */
		@InternalUseOnly("Since NeXtMidas x.y.z, this has always been meant for internal use only")
		static final boolean EXAMPLECOMMAND_BUG_WORKAROUND_BEFORE_JAVA8 = getStatus("EXAMPLECOMMAND_BUG_WORKAROUND_BEFORE_JAVA8", !javaVerGEq("1.8.0"));  // Defaults on for Java versions before 1.8.0

		private static final boolean javaVerGEq(final String ver) {
			// compareVersions(ver, current) <= 0 means current >= ver, so "1.8.0" against "1.8.0"
			// gives true.
			return StringUtil.compareVersions(ver, Shell.getJavaVersion()) <= 0;
		}

		/** Reads the BUGFIX.name property; unset or AUTO gives the default. */
		private static final boolean getStatus(final String name, final boolean def) {
			// Any value other than AUTO, in any case, is passed to StringUtil.isTrue, so values
			// outside the true list count as false.
			final String force = Shell.getProperty("BUGFIX."+name);
			if (force == null || force.equalsIgnoreCase("AUTO")) {
				return def;
			} else {
				return StringUtil.isTrue(force);
			}
		}
	}
}
