package nxm.sys.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.OptionTree;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * NeXtMidasActivator in Apache Felix: a bundle made here (option tree "nxm.webdemo",
 * activated by NeXtMidasActivator) is started, the option tree is found in it, a shell runs a macro
 * of that tree, and the bundle and framework stop.
 */
public class NeXtMidasActivatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String CNF = "nxm/webdemo/cfg/commands.cnf";

	private File bundleJar() throws Exception {
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		a.putValue(Constants.BUNDLE_SYMBOLICNAME, "nxm.webdemo");
		a.putValue(Constants.BUNDLE_VERSION, "1.0.0");
		a.putValue(Constants.BUNDLE_ACTIVATOR, NeXtMidasActivator.class.getName());
		a.putValue(Constants.IMPORT_PACKAGE, "nxm.sys.osgi,org.osgi.framework");
		File jar = tmp.newFile("webdemo.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
			out.putNextEntry(new JarEntry(CNF));
			out.write("! demo tree\nWEBHELLO        M,0\n".getBytes(StandardCharsets.US_ASCII));
			out.closeEntry();
			out.putNextEntry(new JarEntry("nxm/webdemo/mcr/webhello.mm"));
			out.write("startmacro\nglobal WEB_RUN\nresults WEB_RUN 7\nendmacro\n".getBytes(StandardCharsets.US_ASCII));
			out.closeEntry();
		}
		return jar;
	}

	@Test
	public void activatorStartsAndStopsInFelix() throws Exception {
		Map<String, String> cfg = new HashMap<String, String>();
		cfg.put(Constants.FRAMEWORK_STORAGE, tmp.newFolder("felix-cache").getPath());
		// Cleaning the cache on first init keeps a bundle installed by an earlier run from being
		// reused.
		cfg.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// The bundle imports nxm.sys.osgi, so the system bundle must export it from the class
		// path; the activator the framework creates is then the same class whose getDefault() the
		// test reads.
		cfg.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "nxm.sys.osgi");
		cfg.put(NeXtMidasActivator.class.getName() + ".debug", "2");
		// Read before the framework starts, because starting the bundle sets NONATIVE to FALSE
		// when it was unset; the finally clears it only in that case.
		String nonative = System.getProperty("NONATIVE");
		Framework fw = new FrameworkFactory().newFramework(cfg);
		fw.start();
		try {
			Bundle b = fw.getBundleContext().installBundle(bundleJar().toURI().toString());
			b.start();
			assertEquals(Bundle.ACTIVE, b.getState());
			NeXtMidasActivator act = NeXtMidasActivator.getDefault();
			assertNotNull("started by the framework", act);
			assertEquals(2, act.getDebug());
			if (nonative == null)
				assertEquals("FALSE", System.getProperty("NONATIVE"));

			// the option tree is found in its bundle
			String root = OptionTree.findOptRoot("WEBDEMO");
			assertNotNull(root);
			assertEquals(b, act.findBundleForOpt("WEBDEMO", null));
			// root is a URL of the bundle's root, so appending CNF reads the entry written into
			// the jar.
			try (InputStream in = new URL(root + CNF).openStream()) {
				assertTrue(new String(in.readAllBytes(), StandardCharsets.US_ASCII).startsWith("! demo tree"));
			}
			// a tree with no bundle is left to the class path
			assertNull(act.findOptRoot("SYS"));

			// the shell starts and runs while the activator is registered
			NeXtMidas nm = new NeXtMidas();
			nm.runCommand("RESULTS OSGI_RUN 1");
			assertEquals(1, nm.getMidasContext().results.getL("OSGI_RUN"));
			// and a command of the bundle's tree once the tree is on the path
			nm.runCommand("PATH ADD+ WEBDEMO");
			// WEBHELLO is named in commands.cnf and runs mcr/webhello.mm, which sets the global
			// WEB_RUN to 7.
			nm.runCommand("WEBHELLO");
			assertEquals(7, nm.getMidasContext().results.getL("WEB_RUN"));

			b.stop();
			assertNull("stopped", NeXtMidasActivator.getDefault());
		}
		finally {
			fw.stop();
			// Waits at most 10 s, so the class path check below runs after the framework has
			// stopped.
			fw.waitForStop(10000);
			if (nonative == null)
				System.clearProperty("NONATIVE");
		}
		// the trees on the class path are still found once the framework is gone
		assertNotNull(OptionTree.findOptRoot("SYS"));
	}
}
