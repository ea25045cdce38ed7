/*
 * Checks two helpers used outside the shell. KeyValuePair builds tables and maps whose keys are
 * the parameter names of the lambdas passed to it. BuildProps reads a build.props file under the
 * NMROOT folder and prints expanded values. Each test captures standard output through capture.
 * The BuildProps test sets NMROOT and clears the BuildProps cache both before and after, so cached
 * values from other tests neither leak in nor out.
 */
package nxm.sys;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nxm.sys.inc.KeyValuePair;
import nxm.sys.lib.Table;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tools.BuildProps;

/**
 * KeyValuePair keys read through BCEL from the compiled class, and tools.BuildProps.
 */
public class OutsideLibrariesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Like Runnable but allowed to throw checked exceptions, so a reflective invoke or
	 * BuildProps.main can be passed as a lambda.
	 */
	private interface Body {
		void run() throws Exception;
	}

	/**
	 * Output from body is collected in memory by an autoflushing stream. System.out is restored in
	 * the finally block before the bytes are read. If body throws, the exception propagates and
	 * nothing is returned.
	 */
	private static String capture(Body body) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			body.run();
		}
		finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	@Test
	public void keyValuePairSupportMainPrintsTheParameterName() throws Exception {
		// The class is found by name and its main made accessible. The empty array is cast to
		// Object so invoke passes it as the single String[] argument rather than spreading it as
		// varargs.
		Method main = Class.forName("nxm.sys.inc.KeyValuePairSupport").getMethod("main", String[].class);
		main.setAccessible(true);
		String out = capture(() -> main.invoke(null, (Object) new String[0]));
		assertEquals(">>> ABC=123", out.trim());
	}

	@Test
	public void keyValuePairKeysAreTheLambdaParameterNames() {
		long big = 1L << 40;   // a captured long takes two slots before the parameter
		double scale = 0.5;
		// The Table holds the keys uppercased, as COUNT, RATIO and NAME, while toMap on the last
		// line keeps the parameter name as written, count.
		Table t = KeyValuePair.toTable(count -> big, ratio -> scale * 2, name -> "x");
		assertEquals(3, t.size());
		assertEquals(big, ((Number) t.get("COUNT")).longValue());
		assertEquals(1.0, t.getD("RATIO"), 0.0);
		assertEquals("x", t.getS("NAME"));
		assertEquals("count", KeyValuePair.toMap(count -> 1).keySet().iterator().next());
	}

	@Test
	public void buildPropsMainPrintsExpandedPropertiesOfATree() throws Exception {
		File cfg = tmp.newFolder("nxm", "site", "cfg");
		// This gives 32 or 64, so the append key matches the running JVM, e.g. greet.append.64bit
		// on a 64-bit JVM.
		String bits = System.getProperty("sun.arch.data.model");
		// The Java literal a/b\\\\c writes a/b\\c to the file, which the -p run below must turn
		// into separators.
		Files.write(new File(cfg, "build.props").toPath(), ("who=world\n"
				+ "greet=hello ${who}\n"
				+ "greet.prepend=pre\n"
				+ "greet.append." + bits + "bit=post\n"
				+ "SITE.both=${greet}/${who}\n"
				+ "dir=a/b\\\\c\n").getBytes(StandardCharsets.US_ASCII));
		// setProperty returns the previous value, kept so the finally block can restore or clear
		// it.
		String old = System.setProperty("NMROOT", tmp.getRoot().getPath());
		BuildProps.clearCache();
		try {
			// The prepend and the architecture-specific append wrap the expanded value, giving pre
			// hello world post.
			assertEquals("pre hello world post", capture(() -> BuildProps.main(new String[]{"greet", "site"})).trim());
			// With a third argument the value is printed as a set line. Here ${greet} expands
			// through ${who}, so both becomes hello world/world.
			assertEquals("set V=hello world/world", capture(() -> BuildProps.main(new String[]{"both", "SITE", "V"})).trim());
			String sep = File.separator;
			assertEquals("a" + sep + "b" + sep + "c", capture(() -> BuildProps.main(new String[]{"-p", "dir", "site"})).trim());
			// a tree falls back to SYS (and SYS to the system properties)
			assertEquals(System.getProperty("java.version"), BuildProps.getPropFor("SITE", "java.version"));
			assertEquals(tmp.getRoot().getPath(), BuildProps.getPropFor("SITE", "nmroot"));
		}
		finally {
			if (old == null)
				System.clearProperty("NMROOT");
			else
				System.setProperty("NMROOT", old);
			// Cleared again so later tests don't read this tree's cached values.
			BuildProps.clearCache();
		}
	}
}
