package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FtpResource: files named ftp://host:port/name are read from and written to an FTP
 * server (Apache FtpServer, started here on a free loopback port).
 */
public class FtpResourceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtpServer server;
	private int port;
	private File home;

	@Before
	public void startServer() throws Exception {
		home = tmp.newFolder("ftphome");
		// Port 0 asks the system for a free port, and the socket is closed again so the server can
		// bind to it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(port);
		sf.addListener("default", lf.createListener());
		PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
		// Users are saved to a properties file inside the temporary folder.
		umf.setFile(tmp.newFile("users.properties"));
		UserManager um = umf.createUserManager();
		BaseUser user = new BaseUser();
		user.setName("nxm");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// Without WritePermission the server would refuse the upload of out.txt.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		um.save(user);
		sf.setUserManager(um);
		server = sf.createServer();
		server.start();
	}

	@After
	public void stopServer() {
		// server is still null if startServer failed before creating it.
		if (server != null)
			server.stop();
	}

	private String url(String name) {
		// The braces pass the login to the ftp reader, and the host is the test server's loopback
		// address.
		return "ftp://127.0.0.1:" + port + "/" + name + "{USER=nxm,PASS=secret}";
	}

	@Test
	public void fileIsReadFromAndWrittenToTheServer() throws Exception {
		Files.write(new File(home, "in.txt").toPath(), "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8));
		Midas M = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath()).getMidasContext();

		TextFile in = new TextFile(M, url("in.txt"));
		assertTrue("open for reading", in.open(TextFile.INPUT));
		assertEquals("first line", in.read());
		assertEquals("second line", in.read());
		in.close();

		TextFile out = new TextFile(M, url("out.txt"));
		assertTrue("open for writing", out.open(TextFile.OUTPUT));
		out.writeln("written over ftp");
		out.close();
		File written = new File(home, "out.txt");
		String text = "";
		// The server may finish storing the file after close returns, so this polls up to 50
		// times, 100 ms apart (about 5 s), until the text ends with the newline that writeln
		// added.
		for (int i = 0; i < 50 && !text.endsWith("\n"); i++) {
			if (written.isFile())
				text = new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8);
			if (!text.endsWith("\n"))
				Thread.sleep(100);
		}
		assertEquals("written over ftp\n", text);
	}

	@Test(timeout = 60000, expected = MidasException.class)
	public void wrongPasswordFailsTheOpen() throws Exception {
		Files.write(new File(home, "in.txt").toPath(), "first line\n".getBytes(StandardCharsets.UTF_8));
		Midas M = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath()).getMidasContext();
		TextFile in = new TextFile(M, "ftp://127.0.0.1:" + port + "/in.txt{USER=nxm,PASS=wrong}");
		// The test passes only if open throws MidasException, and the timeout stops a hung login
		// from stalling the run.
		in.open(TextFile.INPUT);                                // login refused: unable to open
	}

	@Test(timeout = 60000)
	public void dataFileIsListedWithItsHeader() throws Exception {
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		// The file is written straight into the server's home folder, then read back through the
		// ftp URL.
		DataFile o = new DataFile(nm.getMidasContext(), new File(home, "sig.tmp").getPath(), "1000", "SF", BaseFile.OUTPUT);
		o.open();
		o.write(new Data(new float[] { 1.5f, -2f, 3.25f }, 1), 3);
		o.getKeywordsObject().put("GAIN", 3.25);                // keywords after the data
		o.close();
		java.io.PrintStream old = System.out;
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		// LIST prints to System.out, so its output is captured in b, and System.out is restored in
		// finally even if a command fails.
		System.setOut(new java.io.PrintStream(b, true));
		String t, u;
		try {
			nm.runCommand("LIST " + url("sig.tmp") + " 0 5");
			t = b.toString();
			b.reset();
			nm.runCommand("LIST " + url("sig.tmp") + " 1 1");	// START and NUM: a stream skips forward
			u = b.toString();
		}
		finally {
			System.setOut(old);
		}
		// LIST 0 5 asks for five elements from index 0, but the file holds three, so only 0..2
		// appear.
		assertTrue(t, t.contains("size 3 ") && t.contains("0: 1.5 ") && t.contains("1: -2 ") && t.contains("2: 3.25 "));
		assertTrue(u, u.contains("1: -2 ") && !u.contains("0: ") && !u.contains("2: "));
	}
}
