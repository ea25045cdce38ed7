/*
 * Checks that the shell's commands read data from several kinds of resource chosen by the file
 * name. Most tests first call ramp, which builds a fresh NeXtMidas whose aux.home is the temporary
 * folder and writes a small type 1000 file of counting values. They then pass command lines
 * through run and check the named results with result, or the captured text. The HTTP and HTTPS
 * tests serve the file from a JDK server on a loopback port and stop it in a finally block.
 * Process-wide settings the commands change, such as HTTPAUTH entries and SSL defaults, are put
 * back there too.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Resource kinds picked by the file name: a ram: file, a URL on loopback, a jar or zip
 * member and a class path resource, each read by the shell's commands.
 */
public class ResourceJobsTest {

	/**
	 * JUnit makes a new folder for each test and deletes it afterwards; it holds the data files
	 * and serves as aux.home.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by ramp or directly by a test before run or result is called; both use it.
	 */
	private NeXtMidas nm;

	/**
	 * Gives the commands and this test's shell to ShellStartTest.output and returns its text,
	 * which the assertions use as their failure message or match against.
	 */
	private String run(String... cmds) throws IOException {
		return ShellStartTest.output(nm, cmds);
	}

	/**
	 * Reads a value that a command stored by name; for example, SIZE=N in a STATUS line is read
	 * back here as "N".
	 */
	private Object result(String name) {
		return nm.getMidasContext().results.get(name);
	}

	/** Writes a type 1000 file of the values 0..n-1. */
	private File ramp(String name, int n) throws IOException {
		// Replaces nm, so a test that calls ramp always works in a new context rooted at this
		// test's folder.
		nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		File f = new File(tmp.getRoot(), name);
		DataFile df = new DataFile(nm.getMidasContext(), f.getPath(), "1000", "SF", BaseFile.OUTPUT);
		df.open();
		float[] v = new float[n];
		// Element k holds the value k, so a listing line "k: v" shows directly which input element
		// reached the output.
		for (int i = 0; i < n; i++) v[i] = i;
		df.write(new Data(v));
		df.close();
		return f;
	}

	@Test
	public void ramFileWrittenAndReadBack() throws IOException {
		File in = ramp("in.tmp", 10);
		// THIN with 1 2 on the ten values 0..9 keeps 1,3,5,7,9, which is five elements with XDELTA
		// doubled to 2, and LIST shows the last as "4: 9". The copy and STATUS then name ram:half
		// and c without the .tmp extension.
		String out = run("THIN \"" + in.getPath() + "\" ram:half.tmp 1 2",
				"STATUS ram:half.tmp SIZE=N XDELTA=D",
				"LIST ram:half.tmp", "FILE COPY ram:half \"" + tmp.getRoot() + "/c.tmp\"", "STATUS c SIZE=C");
		assertEquals(out, 5.0, Convert.o2d(result("N")), 0);
		assertEquals(2.0, Convert.o2d(result("D")), 0);
		// (?s) lets . match line breaks, so the pattern finds the listing line anywhere in the
		// multi-line output.
		assertTrue(out, out.matches("(?s).*4: 9.*"));
		assertEquals(out, 5.0, Convert.o2d(result("C")), 0);
	}

	@Test
	public void copyWithMakesFolders() throws IOException {
		File in = ramp("in.tmp", 4);
		// The sub/dir folders do not exist yet; /M has FILE COPY create them, and the check
		// compares the copy's length with the source bytes.
		String out = run("FILE COPY/M \"" + in.getPath() + "\" \"" + tmp.getRoot() + "/sub/dir/c2.tmp\"");
		assertTrue(out, Files.readAllBytes(in.toPath()).length == new File(tmp.getRoot(), "sub/dir/c2.tmp").length());
	}

	@Test
	public void filesListsEachNameOfABarList() throws IOException {
		File in = ramp("d1.tmp", 1);
		// zz.tmp is a third matching-looking file that the bar list d1|dd does not name, so it
		// must stay out of the result.
		Files.copy(in.toPath(), new File(tmp.getRoot(), "dd.tmp").toPath());
		Files.copy(in.toPath(), new File(tmp.getRoot(), "zz.tmp").toPath());
		run("FILES d1|dd /LIST=L /NAMEONLY");
		assertEquals("d1.tmp,dd.tmp", String.valueOf(result("L")));
	}

	@Test
	public void urlOnLoopbackIsRead() throws IOException {
		byte[] bytes = Files.readAllBytes(ramp("in.tmp", 6).toPath());
		// Port 0 lets the system choose a free port, which is read back from getAddress when the
		// URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data/in.tmp", ex -> {
			// A HEAD request gets headers only: a length of -1 tells HttpServer no body follows.
			// Any other method gets the exact file length and the bytes.
			boolean head = ex.getRequestMethod().equals("HEAD");
			ex.sendResponseHeaders(200, head ? -1 : bytes.length);
			if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data/in.tmp";
			// LIST with 3 2 must show elements 3 and 4 and stop before element 5.
			String out = run("STATUS " + url + " SIZE=N", "LIST " + url + " 3 2");
			assertEquals(out, 6.0, Convert.o2d(result("N")), 0);
			assertTrue(out, out.matches("(?s).*3: 3.*4: 4.*"));
			assertTrue(out, !out.contains("5: 5"));
		}
		finally {
			// Stopping with a zero delay in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void jarMemberIsRead() throws IOException {
		File in = ramp("in.tmp", 4);
		File jar = new File(tmp.getRoot(), "pack.jar");
		// The jar holds one entry, dat/in.tmp, whose bytes are the ramp file, so the member must
		// read exactly like the file.
		try (java.util.jar.JarOutputStream jo = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jar))) {
			jo.putNextEntry(new java.util.jar.JarEntry("dat/in.tmp"));
			jo.write(Files.readAllBytes(in.toPath()));
			jo.closeEntry();
		}
		// The standard jar URL form: the jar's file URL, then "!/", then the entry path inside the
		// jar.
		String member = "jar:file:" + jar.getPath() + "!/dat/in.tmp";
		// THIN with a start of 3 on the four values 0..3 leaves a first element of 3, listed as
		// "0: 3".
		String out = run("STATUS " + member + " SIZE=N", "THIN " + member + " ram:copy.tmp 3", "LIST ram:copy.tmp");
		assertEquals(out, 4.0, Convert.o2d(result("N")), 0);
		assertTrue(out, out.matches("(?s).*0: 3.*"));
	}

	@Test
	public void protectedUrlIsReadWithHttpauthCredentials() throws IOException {
		byte[] bytes = Files.readAllBytes(ramp("in.tmp", 3).toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		com.sun.net.httpserver.HttpContext ctx = server.createContext("/safe/in.tmp", ex -> {
			boolean head = ex.getRequestMethod().equals("HEAD");
			ex.sendResponseHeaders(200, head ? -1 : bytes.length);
			if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
			ex.close();
		});
		// Basic authentication on this context accepts only the one user and password pair tested
		// below.
		ctx.setAuthenticator(new com.sun.net.httpserver.BasicAuthenticator("nm") {
			@Override
			public boolean checkCredentials(String user, String pw) {
				return user.equals("ann") && pw.equals("secret");
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/safe/in.tmp";
		try {
			// Before any credentials are added, STATUS must fail to get the size, so nothing is
			// stored under NO.
			String out = run("STATUS " + url + " SIZE=NO");
			assertTrue(out, nm.getMidasContext().results.get("NO") == null);
			// The credentials are registered for the /safe/ folder URL, which is a prefix of the
			// file's URL, and only take effect once HTTPAUTH ENABLE runs.
			out = run("HTTPAUTH ADD \"http://127.0.0.1:" + server.getAddress().getPort() + "/safe/\" ann secret",
					"HTTPAUTH ENABLE", "STATUS " + url + " SIZE=N");
			assertEquals(out, 3.0, Convert.o2d(result("N")), 0);
		}
		finally {
			// Removes and turns off the credentials even when an assertion fails, so later
			// commands in this JVM do not send them.
			run("HTTPAUTH CLEAR", "HTTPAUTH DISABLE");
			server.stop(0);
		}
	}

	@Test
	public void insecureSslReadsAnHttpsUrlButLeavesTheDefaultContextChecking() throws Exception {
		byte[] bytes = Files.readAllBytes(ramp("in.tmp", 5).toPath());
		File ks = new File(tmp.getRoot(), "srv.p12");
		// Runs the running JDK's keytool to make a self-signed RSA key for CN=localhost in a
		// PKCS12 store in the temporary folder.
		Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", ks.getPath(),
				"-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
		// Reads all of keytool's merged output before waitFor, so the process cannot block on a
		// full pipe.
		kt.getInputStream().readAllBytes();
		assertEquals(0, kt.waitFor());
		java.security.KeyStore k = java.security.KeyStore.getInstance("PKCS12");
		try (java.io.InputStream in = new java.io.FileInputStream(ks)) { k.load(in, "secret".toCharArray()); }
		javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, "secret".toCharArray());
		javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext.getInstance("TLS");
		// Null trust managers and random source take the JDK defaults; the server only needs its
		// own key.
		sc.init(kmf.getKeyManagers(), null, null);
		com.sun.net.httpserver.HttpsServer server = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(sc));
		server.createContext("/in.tmp", ex -> {
			boolean head = ex.getRequestMethod().equals("HEAD");
			ex.sendResponseHeaders(200, head ? -1 : bytes.length);
			if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
			ex.close();
		});
		server.start();
		// Saves the process-wide SSL defaults that SSLCONFIGURE/INSECURE may change, so the
		// finally block can restore them for other tests.
		javax.net.ssl.SSLContext def = javax.net.ssl.SSLContext.getDefault();
		javax.net.ssl.SSLSocketFactory urlDef = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
		javax.net.ssl.HostnameVerifier hostDef = javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier();
		try {
			int port = server.getAddress().getPort();
			String out = run("SSLCONFIGURE/INSECURE", "STATUS https://127.0.0.1:" + port + "/in.tmp SIZE=N");
			assertEquals(out, 5.0, Convert.o2d(result("N")), 0);     // the URL connection trusts the server
			// A socket from the default context must still reject the self-signed certificate.
			// This shows the insecure setting reached the URL connection without loosening the
			// default context.
			try (javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket)javax.net.ssl.SSLContext.getDefault()
					.getSocketFactory().createSocket("127.0.0.1", port)) {
				assertThrows(javax.net.ssl.SSLHandshakeException.class, s::startHandshake);
			}
		}
		finally {
			javax.net.ssl.SSLContext.setDefault(def);
			javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(urlDef);
			javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(hostDef);
			server.stop(0);
		}
	}

	@Test
	public void classPathResourceIsRead() throws IOException {
		nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		// Reads the first line of commands.cnf from the class path into L, then loads ctags.tbl
		// from the class path into a table named C.
		String out = run("FILE OPEN T classpath:nxm/sys/cfg/commands.cnf", "FILE READ T L", "FILE CLOSE T",
				"TABLE C LOAD classpath:nxm/sys/cfg/ctags.tbl");
		assertTrue(out, String.valueOf(result("L")).startsWith("! Command table of the SYS option tree"));
		assertTrue(out, result("C") instanceof Table);
	}

	@Test
	public void writeThatFailsThrowsFromTheResourceStream() {
		nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		// A class path resource opened for input; its output stream exists but must refuse data.
		IOResource r = IOResource.getInstance(nm.getMidasContext(), IOResource.UNKNOWN,
				"classpath:nxm/sys/cfg/ctags.tbl", IOResource.DIR_INPUT, null);
		OutputStream os = r.getOutputStream();                  // a class path resource takes no output
		// Both write overloads, the array one and the single byte one, must throw IOException
		// instead of dropping the bytes.
		assertThrows(IOException.class, () -> os.write(new byte[4]));
		assertThrows(IOException.class, () -> os.write(7));
	}
}
