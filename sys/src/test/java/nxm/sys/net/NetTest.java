/*
 * Starts NeXtMidas shells inside the test JVM and drives the HTTPSERV web server and the RMIF
 * remote interface over loopback, checking the answers through HttpURLConnection, raw sockets or a
 * hand-made datagram peer. The helpers at the end pick free ports, wait until a server listens,
 * write macros and data files, and send or receive small datagrams whose first byte is a function
 * code. One temporary folder made in setUp holds the served files and the aux folders of the
 * shells, and each test removes what it adds. Servers started with /BG stop when their state is
 * set to FINISH, and servers run from a macro end on an EXIT message sent over HTTP.
 */
package nxm.sys.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Command;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.MessageQueue;
import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Table;

/**
 * The web server (httpserv) and the remote interface (rmif) run from the shell, checked over
 * real sockets on loopback.
 */
public class NetTest
{
    /**
     * Shared by all tests: it holds a.txt, whose ten bytes the Content-Length and Range checks
     * count on, and an empty folder named sub that the listing shows.
     */
    static File dir;

    @BeforeClass
    public static void setUp() throws Exception
    {
        System.setProperty("HEADLESS", "true");
        dir = Files.createTempDirectory("nettest").toFile();
        Files.write(new File(dir, "a.txt").toPath(), "hello net\n".getBytes(StandardCharsets.UTF_8));
        new File(dir, "sub").mkdir();
    }

    @AfterClass
    public static void tearDown()
    {
        new File(dir, "a.txt").delete();
        new File(dir, "sub").delete();
        // Deletes any files the tests left behind, such as the macro files, before removing the
        // folder itself.
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    //------------------------------------------------------------------------

    /** The file source lists a directory and serves a file; a missing file gets the error page. */
    @Test
    public void httpservServesListingFileAndErrorPage() throws Exception
    {
        int port = freePort();
        NeXtMidas nm = new NeXtMidas();
        // /BG runs the server in the background so that runCommand returns, and the source named
        // files maps URLs under /files/ to dir.
        Command serv = nm.runCommand("HTTPSERV/BG "+port+" files \""+dir.getAbsolutePath()+"\"");
        // The server opens its socket on its own schedule, so the first request waits until a
        // connection succeeds.
        waitForPort(port);
        try {
            String[] r = get("http://localhost:"+port+"/files/");
            assertEquals("200", r[0]);
            assertTrue(r[1], r[1].contains("Index of /files/") && r[1].contains("a.txt") && r[1].contains("sub/"));

            r = get("http://localhost:"+port+"/files/a.txt");
            assertEquals("200", r[0]);
            assertEquals("hello net\n", r[1]);

            r = get("http://localhost:"+port+"/files/missing.txt");
            assertEquals("404", r[0]);
            assertTrue(r[1], r[1].contains("404 Not Found") && r[1].contains("/files/missing.txt"));

            // A source name that is not known also gets 404.
            r = get("http://localhost:"+port+"/nosuchsource");
            assertEquals("404", r[0]);

            // Outside the served directory
            r = raw(port, "GET /files/../../etc/passwd HTTP/1.0\r\n\r\n");
            // The path climbs out of dir, and the answer must carry the error text and no line of
            // the system password file.
            assertTrue(r[1], r[1].contains("File Not Found") && !r[1].contains("root:"));

            // HEAD: headers only
            r = raw(port, "HEAD /files/a.txt HTTP/1.0\r\n\r\n");
            // 10 is the length of "hello net\n", while the answer holds no body.
            assertTrue(r[1], r[1].startsWith("HTTP/1.0 200") && r[1].contains("Content-Length: 10") && !r[1].contains("hello"));

            // Range: the rest of the file from byte 6
            r = raw(port, "GET /files/a.txt HTTP/1.0\r\nRange: bytes=6-\r\n\r\n");
            // Bytes 6 to 9 of the ten-byte file are "net\n", and they follow the blank line that
            // ends the headers.
            assertTrue(r[1], r[1].startsWith("HTTP/1.0 206") && r[1].contains("Content-Range: bytes 6-9/10")
                       && r[1].endsWith("\r\n\r\nnet\n"));
            r = raw(port, "GET /files/a.txt HTTP/1.0\r\nRange: bytes=10-\r\n\r\n");	// past the end
            // A start of 10 equals the file length, so no byte can be sent and the answer is 416.
            assertTrue(r[1], r[1].startsWith("HTTP/1.0 416"));

            r = raw(port, "BOGUS\r\n\r\n");
            // A request line without a path or version gets 400.
            assertTrue(r[1], r[1].startsWith("HTTP/1.0 400"));

            r = get("http://localhost:"+port+"/System");
            assertTrue(r[1], r[0].equals("200") && r[1].contains("Java"));
        }
        finally {
            // Runs even when an assertion fails, so no server outlives the test.
            serv.setState("FINISH");
        }
    }

    /** The Files source lists the directory page of a web server like this one (http://), and the RAM area. */
    @Test
    public void httpservFilesListsWebDirectoryOfHServer() throws Exception
    {
        int port = freePort();
        NeXtMidas nm = new NeXtMidas();
        // Creates an empty type 1000 SF file in the RAM area, opened and closed at once, so that
        // the RAM listing checked below has an entry.
        DataFile df = new DataFile(nm.getMidas(), "ram:ramlist", "1000", "SF", BaseFile.OUTPUT);
        df.open();
        df.close();
        Command serv = nm.runCommand("HTTPSERV/BG "+port+" files \""+dir.getAbsolutePath()+"\" /AUXLIST=HOME|RAM");
        waitForPort(port);
        try {
            String r = get("http://localhost:"+port+"/Files/*/http://localhost:"+port+"/files/")[1];
            assertTrue(r, r.contains("<a href='a.txt'>a.txt</a>") && r.contains("<a href='sub/'>sub/</a>"));
            // The listing of the RAM area shows the file made above with its name in upper case.
            r = get("http://localhost:"+port+"/Files/filesPage.html?AuxRAM")[1];
            assertTrue(r, r.contains(">RAMLIST</a>"));
        }
        finally {
            serv.setState("FINISH");
        }
    }

    /** Under a macro: the /HOMEPAGE, the results query, a message the macro receives (its table %7B-escaped), the mobile page. */
    @Test
    public void httpservAnswersQueryMessageAndMobilePage() throws Exception
    {
        int port = freePort();
        // Runs inside a macro, so that Message requests reach the macro and Results shows what it
        // received; /HOMEPAGE sets the frame target of the root page.
        Thread t = httpservInMacro("webmac", "/HOMEPAGE=\"/files/a.txt\" "+port+" files \""+dir.getAbsolutePath()+"\"", port);

        String[] r = get("http://localhost:"+port+"/");
        assertTrue(r[1], r[1].contains("<frame src='/files/a.txt' name='dataFrame'>"));
        // %7B and %7D are the URL escapes of { and }, so DATA arrives as the table {FOO=42}, as
        // the echoed answer shows.
        r = get("http://localhost:"+port+"/Message/?NAME=HELLO&INFO=7&DATA=%7BFOO=42%7D");
        assertEquals("200", r[0]);
        assertEquals("MSG?NAME=HELLO&INFO=7&DATA={FOO=42}", r[1]);

        String res = "";
        // The macro handles the message on its own thread, so this polls up to 50 times, 100 ms
        // apart, until the results show it.
        for (int i = 0; i < 50 && !res.contains("HELLO"); i++) {
            Thread.sleep(100);
            res = get("http://localhost:"+port+"/Results/MSG")[1];
        }
        assertTrue(res, res.contains(">HELLO<") && res.contains(">7<"));
        res = get("http://localhost:"+port+"/Results/MSG/Data")[1];
        assertTrue(res, res.contains(">FOO<") && res.contains(">42"));
        r = get("http://localhost:"+port+"/Results/getPrev");	// the link to the previous (global) results
        assertTrue(r[1], r[0].equals("200") && r[1].contains(">ENV<"));

        r = get("http://localhost:"+port+"/Mobile/Home");
        // The page names the running macro with its % prefix.
        assertTrue(r[1], r[0].equals("200") && r[1].contains("Mobile NextMidas Server") && r[1].contains("%WEBMAC"));

        get("http://localhost:"+port+"/Message/?NAME=EXIT");
        t.join(10000);
        assertTrue("macro did not end on EXIT", !t.isAlive());
    }

    /** A page marked for server side processing keeps its non-ASCII text whole; a Set without a command is answered. */
    @Test
    public void httpservServesProcessedPageWithNonAsciiTextAndAnswersEmptySet() throws Exception
    {
        File web = new File(dir, "pp");
        web.mkdir();
        // é, è and û take two bytes each in UTF-8, so any byte-to-char slip while processing the
        // page would change the text.
        String page = "<html><!-- NMSSPP=ON --> Caf\u00e9 cr\u00e8me br\u00fbl\u00e9e</html>\n";
        Files.write(new File(web, "pp.html").toPath(), page.getBytes(StandardCharsets.UTF_8));
        int port = freePort();
        // The leading space separates the port from httpserv in the macro line, since no switch
        // comes first here.
        Thread t = httpservInMacro("ppmac", " "+port+" web \""+web.getAbsolutePath()+"\"", port);
        try {
            String[] r = get("http://localhost:"+port+"/web/pp.html");
            assertEquals("200", r[0]);
            assertEquals(page, r[1]);
            r = get("http://localhost:"+port+"/Results/Set");
            assertEquals("200", r[0]);
            // An empty Set is answered with an Ack link that carries an empty table.
            assertEquals("/Results/Ack?{}", r[1]);
        }
        finally {
            get("http://localhost:"+port+"/Message/?NAME=EXIT");
            // Waits for the macro to end before the page it served is deleted.
            t.join(10000);
            new File(web, "pp.html").delete();
            web.delete();
        }
    }

    /** Both shells number their channels from 1: each copies the other's file over its channel 1. */
    @Test
    public void rmifChannelsOfOneNumberCopyBothWays() throws Exception
    {
        File da = new File(dir, "bwA"), db = new File(dir, "bwB");
        // Each shell reads and writes in its own folder, so a copied file appears as name.tmp
        // beside the other shell's files.
        NeXtMidas nmA = shellIn(da, "a");
        NeXtMidas nmB = shellIn(db, "b");
        // The patterns i and 3i+1 make the two files differ, so a copy sent the wrong way fails
        // the comparison.
        write4000(nmA, "froma", 1, 0);
        write4000(nmB, "fromb", 3, 1);
        Rmif ra = new Rmif(nmA.getMidas(), null, new MessageQueue(nmA.getMidas(), null));
        Rmif rb = new Rmif(nmB.getMidas(), null, new MessageQueue(nmB.getMidas(), null));
        try {
            // Port 0 lets the system pick the port; open returns the bound port, which A's remote
            // entry then names.
            int pb = rb.open("localhost", 0, 1);
            ra.open("localhost", 0, 1);
            Rmif.Remote r = ra.openRemote(new Table("{HOST=localhost,PORT="+pb+",ID=B}"));
            // A asks for B's fromb on channel 1 now, but B can ask for froma only once it sees A's
            // link opened, which happens inside the loop.
            ra.addChannel(r, 1, "fromb");
            File outA = new File(da, "fromb.tmp"), outB = new File(db, "froma.tmp");
            boolean added = false;
            // 4512 bytes is a full copy: a 512-byte header and 4000 data bytes. No background
            // command steps the remotes, so the loop steps them by hand, at most 200 turns of 50
            // ms.
            for (int i = 0; i < 200 && (outA.length() < 4512 || outB.length() < 4512); i++) {
                ra.checkRemotes(); ra.serveProperties(); rb.checkRemotes(); rb.serveProperties();
                // remoteList stays empty until A's link reaches B, and only then can B address A.
                if (!added && !rb.remoteList().isEmpty() && rb.remoteList().get(0).isOpened()) {
                    rb.addChannel(rb.remoteList().get(0), 1, "froma");
                    added = true;
                }
                Thread.sleep(50);
            }
            ra.closeChannel(1);
            rb.closeChannel(1);
            // Each copy must match its source byte for byte, in both directions.
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(db, "fromb.tmp").toPath()),
                                               Files.readAllBytes(outA.toPath())));
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(da, "froma.tmp").toPath()),
                                               Files.readAllBytes(outB.toPath())));
        }
        finally {
            ra.close();
            rb.close();
            deleteDirs(da, db);
        }
    }

    /** A compound RTCP datagram, a sender report then a receiver report, hands each block to its callback. */
    @Test
    public void datagramDataHandsEachRtcpBlockToItsCallback() throws Exception
    {
        int port = freePort();
        // The test expects that, with RTP on and RTCP not ignored, RTCP blocks reach the callbacks
        // registered below.
        DatagramData dd = new DatagramData("localhost", port);
        dd.setRTP(true);
        dd.setRTCPIgnore(false);
        // Slots for what the sender report and receiver report callbacks receive; the other
        // callbacks do nothing.
        final byte[][] got = new byte[2][];
        dd.registerRTCPCB(new DatagramData.RTCPCallBack() {
            public void RTCP_SR(byte[] sr) { got[0] = sr; }
            public void RTCP_RR(byte[] rr) { got[1] = rr; }
            public void RTCP_SDES(byte[] sdes) { }
            public void RTCP_BYE(String reason) { }
            public void RTCP_APP(String name, byte[] app) { }
            public void RTCP_Other(byte type, byte[] data) { }
        });
        assertTrue(dd.open());
        byte[] b = new byte[36];
        // In RTCP the length field counts 32-bit words minus one, so 6 means 28 bytes, and the
        // second block starts at index 28.
        b[0] = (byte)0x80; b[1] = (byte)0xC8; b[3] = 6;         // sender report of 7 words
        for (int i = 4; i < 28; i++) b[i] = (byte)i;
        // A length of 1 means 8 bytes, at indexes 28 to 35, so the datagram is 36 bytes long.
        b[28] = (byte)0x81; b[29] = (byte)0xC9; b[31] = 1;      // receiver report of 2 words
        for (int i = 32; i < 36; i++) b[i] = (byte)(100+i);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName("localhost"), port));
            // A single read takes the compound datagram and hands both blocks on before it
            // returns.
            dd.read(new byte[2048]);
        }
        finally {
            dd.close();
        }
        // Each callback gets its whole block, header included.
        assertTrue(java.util.Arrays.equals(java.util.Arrays.copyOfRange(b, 0, 28), got[0]));
        assertTrue(java.util.Arrays.equals(java.util.Arrays.copyOfRange(b, 28, 36), got[1]));
    }

    /** Two shells linked by rmif on loopback: a SET message with a value goes from one to the other. */
    @Test
    public void rmifSendsMessageAndValueBetweenShells() throws Exception
    {
        checkRmifLink("");
    }

    /** The same with the state machine version of the remote interface on both sides. */
    @Test
    public void rmifStateMachineSendsMessageAndValue() throws Exception
    {
        checkRmifLink("/STATM");
    }

    /**
     * Runs the two-shell message check with sw, either empty or "/STATM", added to both RMIF
     * command names.
     */
    private void checkRmifLink(String sw) throws Exception
    {
        // Three ports: B's RMIF, B's web server used to read B's results, and A's RMIF.
        int portB = freePort(), httpB = freePort(), portA = freePort();
        // "/STATM" gives the macro name rmifbstatm, so the two tests write separate files; B's
        // RMIF lists only HELLO with Q:, which the NOTLISTED check relies on.
        File mm = macro("rmifb"+sw.replace("/", "").toLowerCase(),
                "startmacro",
                "  pipe on",
                "    rmif"+sw+" "+portB+" Q:HELLO /MSGID=MAIN",
                "    httpserv "+httpB+" files \""+dir.getAbsolutePath()+"\"",
                "  pipe off",
                "endmacro",
                "procedure processMessage",
                "return");
        NeXtMidas nmB = new NeXtMidas();
        Thread tB = runInThread(nmB, "%"+mm.getName().replace(".mm", "")+" /MFN="+mm.getAbsolutePath());
        // The answer on B's web port shows that B's macro is running; the RMIF link is checked
        // separately below.
        waitForPort(httpB);

        NeXtMidas nmA = new NeXtMidas();
        // A's RMIF gets "" as its second argument and a remote table pointing at B's port,
        // registered under the ID PEER.
        Command rmifA = nmA.runCommand("RMIF"+sw+"/BG "+portA+" \"\" {HOST=localhost,PORT="+portB+",ID=PEER}");
        try {
            Rmif.Remote peer = null;
            // Polls for up to 10 s until the PEER entry exists in A's registry and reports the
            // link opened.
            for (int i = 0; i < 100 && (peer == null || !peer.isOpened()); i++) {
                Thread.sleep(100);
                Object o = nmA.getMidas().registry.get("PEER");
                if (o instanceof Rmif.Remote) peer = (Rmif.Remote)o;
            }
            assertTrue("link not opened: "+peer, peer != null && peer.isOpened());

            // A link test first: 4 come back, and the messages after it still go through.
            java.io.PrintStream old = System.out;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            System.setOut(new java.io.PrintStream(bo, true));
            try {
                nmA.runCommand("MESSAGE SEND ID=PEER NAME=TESTLINK INFO=4");
                for (int i = 0; i < 50 && !bo.toString().contains("received="); i++) Thread.sleep(100);
            }
            finally { System.setOut(old); }
            // The trailing space keeps a count such as received=40 from matching.
            assertTrue(bo.toString(), bo.toString().contains("received=4 "));
            nmA.runCommand("MESSAGE SEND ID=PEER NAME=SET INFO=5 DATA={FOO=42}");
            String res = "";
            for (int i = 0; i < 50 && !res.contains("FOO"); i++) {
                Thread.sleep(100);
                res = get("http://localhost:"+httpB+"/Results/MSG")[1];
            }
            assertTrue(res, res.contains(">SET<") && res.contains(">5<"));
            res = get("http://localhost:"+httpB+"/Results/MSG/Data")[1];
            assertTrue(res, res.contains(">FOO<") && res.contains(">42"));

            // A message name without a Q: property on B is not taken; one with it is.
            nmA.runCommand("MESSAGE SEND ID=PEER NAME=NOTLISTED INFO=0 DATA={X=1}");
            // A message that should not arrive cannot be waited for, so a fixed pause comes before
            // checking that SET is still the last message.
            Thread.sleep(500);
            res = get("http://localhost:"+httpB+"/Results/MSG")[1];
            assertTrue(res, res.contains(">SET<"));
            nmA.runCommand("MESSAGE SEND ID=PEER NAME=HELLO INFO=3 DATA={BAR=9}");
            for (int i = 0; i < 50 && !res.contains(">HELLO<"); i++) {
                Thread.sleep(100);
                res = get("http://localhost:"+httpB+"/Results/MSG")[1];
            }
            assertTrue(res, res.contains(">HELLO<") && res.contains(">3<"));

        }
        finally {
            // Stops A's RMIF, ends B's macro with EXIT, and waits for B's thread.
            rmifA.setState("FINISH");
            get("http://localhost:"+httpB+"/Message/?NAME=EXIT");
            tB.join(10000);
        }
    }

    /**
     * The RDP rules of Rmif against a hand-made peer: a PING restart is answered by PONG, OPEN by
     * a receipt and OPENED; packets that arrive out of order are handed on in sequence order and
     * a repeated packet only once; an unanswered packet is sent again until its receipt comes.
     */
    @Test
    public void rmifKeepsSequenceOrderAndRetriesUntilReceipt() throws Exception
    {
        NeXtMidas nm = new NeXtMidas();
        MessageQueue q = new MessageQueue(nm.getMidas(), null);
        Rmif rmif = new Rmif(nm.getMidas(), null, q);
        // Port 0 lets the system choose; open returns the bound UDP port.
        int port = rmif.open("localhost", 0, 1);
        assertTrue(port > 0);
        // The peer is a plain datagram socket driven by hand with send and recv; the 3 s timeout
        // makes a missing answer fail instead of hang.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(3000);
            send(peer, port, 109, 105, -1, 0, null);                    // PING, restart
            assertEquals(110, recv(peer)[0]);                           // PONG
            send(peer, port, 105, 0, 0, 0, null);                       // OPEN, seq 0
            // The receipt and OPENED can arrive in either order, so each is picked out by its
            // first byte.
            byte[] a = recv(peer), b = recv(peer);
            byte[] opened = (a[0] == 115) ? a : b;
            assertEquals(123, ((a[0] == 115) ? b : a)[0]);              // RECEIPT of the OPEN
            assertEquals(115, opened[0]);                               // OPENED, seq 0, not receipted

            // Seq 2 arrives before seq 1 and must be held back; the repeat of seq 1 carries retry
            // byte 1.
            send(peer, port, 101, 0, 2, 0, "{B=2}");                    // seq 2 before seq 1
            send(peer, port, 101, 0, 1, 0, "{A=1}");
            send(peer, port, 101, 0, 1, 1, "{A=1}");                    // seq 1 again (retry)
            // Every packet, including the repeat, gets a receipt, so three receipts come back.
            for (int i = 0; i < 3; i++) assertEquals(123, recv(peer)[0]);
            Thread.sleep(300);
            StringBuilder names = new StringBuilder();
            // Drains the queue, adding each message name plus its A or B value, so SET with {A=1}
            // shows as SET1.
            for (Message m; (m = q.get()) != null; )
                names.append(m.name).append(!(m.data instanceof Table) ? "" : ((Table)m.data).getS("A", "")+((Table)m.data).getS("B", "")).append(' ');
            assertEquals("OPEN SET1 SET2 ", names.toString());

            // The OPENED had no receipt: sent again with retry 1, then no more once receipted.
            Thread.sleep(300);
            // While OPENED has no receipt, checkRemotes reports at least one and sends it again.
            assertTrue(rmif.checkRemotes() >= 1);
            byte[] again = recv(peer);
            assertEquals(115, again[0]);
            // Byte 5 is the retry count, where send also puts it.
            assertEquals(1, again[5]);
            // The receipt of OPENED: function 123 with the receipted function 115 in the info
            // byte.
            send(peer, port, 123, 115, 0, 0, null);
            Thread.sleep(800);
            // With the receipt in, nothing is left for checkRemotes to send.
            assertEquals(0, rmif.checkRemotes());
        }
        finally {
            rmif.close();
        }
    }

    /** A channel copies a data file of one shell (header and data) into the other shell. */
    @Test
    public void rmifChannelCopiesDataFile() throws Exception
    {
        File da = new File(dir, "chA"), db = new File(dir, "chB");
        NeXtMidas nmB = shellIn(db, "b");
        write4000(nmB, "chdata", 1, 0);
        Rmif rb = new Rmif(nmB.getMidas(), null, new MessageQueue(nmB.getMidas(), null));
        NeXtMidas nmA = shellIn(da, "a");
        Rmif ra = new Rmif(nmA.getMidas(), null, new MessageQueue(nmA.getMidas(), null));
        try {
            int pb = rb.open("localhost", 0, 1);
            ra.open("localhost", 0, 1);
            // A opens a remote to B and asks for B's chdata on channel 1; the copy lands in A's
            // folder as chdata.tmp.
            Rmif.Remote r = ra.openRemote(new Table("{HOST=localhost,PORT="+pb+",ID=B}"));
            ra.addChannel(r, 1, "chdata");
            File out = new File(da, "chdata.tmp");
            // Steps both ends by hand until the copy reaches the full 4512 bytes, at most 100
            // turns of 50 ms.
            for (int i = 0; i < 100 && out.length() < 4512; i++) {
                ra.checkRemotes(); ra.serveProperties(); rb.checkRemotes(); rb.serveProperties();
                Thread.sleep(50);
            }
            ra.closeChannel(1);
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(db, "chdata.tmp").toPath()),
                                               Files.readAllBytes(out.toPath())));
        }
        finally {
            ra.close();
            rb.close();
            deleteDirs(da, db);
        }
    }

    /** RMIF/STATM sends CLOSE to its opened server remote when it closes, before its socket shuts. */
    @Test
    public void rmifStateMachineSendsCloseOnClose() throws Exception
    {
        NeXtMidas nm = new NeXtMidas();
        RmifSM rmif = new RmifSM(nm.getMidas(), null, new MessageQueue(nm.getMidas(), null));
        int port = rmif.open("localhost", 0, 1);
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(3000);
            // The remote is the test's socket, so the test itself answers the PING and OPEN
            // handshake.
            Rmif.Remote r = rmif.openRemote(new Table("{HOST=localhost,PORT="+peer.getLocalPort()+"}"));
            assertEquals(109, recv(peer)[0]);                           // PING
            send(peer, port, 110, 105, -1, 0, null);                    // PONG
            assertEquals(105, recv(peer)[0]);                           // OPEN
            send(peer, port, 115, 0, 0, 0, null);                       // OPENED
            // Waits up to 1 s until the remote has seen the OPENED.
            for (int i = 0; i < 50 && !r.isOpened(); i++) Thread.sleep(20);
            rmif.close();
            byte[] p;
            // Skips the receipts of the packets the peer sent; the next packet must be CLOSE.
            do p = recv(peer); while (p[0] == 123);
            assertEquals(106, p[0]);                                    // CLOSE
        }
        finally {
            // Also reached when an assertion fails before the close inside the try.
            rmif.close();
        }
    }

    /** RMIF/STATM lets go of the pipe it serves when it closes, so the writer is not held by a reader gone. */
    @Test
    public void rmifStateMachineReleasesServedPipeOnClose() throws Exception
    {
        NeXtMidas nm = new NeXtMidas();
        // A name starting with _ is a pipe of this shell, which is later found among the shell's
        // pipes as _SPIPE.
        DataFile w = new DataFile(nm.getMidas(), "_spipe", "1000", "SF", BaseFile.OUTPUT);
        w.open();
        RmifSM rmif = new RmifSM(nm.getMidas(), null, new MessageQueue(nm.getMidas(), null));
        int port = rmif.open("localhost", 0, 1);
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Only sends; this socket has no timeout and reads nothing.
            send(peer, port, 109, 105, -1, 0, null);                    // PING, restart
            send(peer, port, 105, 0, 0, 0, null);                       // OPEN, seq 0
            send(peer, port, 105, 1, 1, 0, "_spipe");                   // OPEN of channel 1
            Thread.sleep(300);
            // These 400 bytes are written while the channel is served, before RMIF closes.
            w.write(new byte[400], 0, 400);
        }
        finally {
            rmif.close();
        }
        // Looked up after close, so the check sees the state RMIF left behind.
        nxm.sys.lib.Pipe pipe = (nxm.sys.lib.Pipe)nm.getMidas().pipes.get("_SPIPE");
        assertEquals(pipe.getSize(), pipe.avail(0), 0);                 // no reader holds the 400 bytes
        w.close();
    }

    /** A channel named by a path is not served (CLOSED, no header): channels serve the AUX areas only. */
    @Test
    public void rmifServesNoChannelNamedByAPath() throws Exception
    {
        NeXtMidas nm = new NeXtMidas();
        String path = new File(dir, "pout").getAbsolutePath();
        // The data file is written under an absolute path rather than an aux area name.
        write4000(nm, path, 1, 0);
        Rmif rmif = new Rmif(nm.getMidas(), null, new MessageQueue(nm.getMidas(), null));
        int port = rmif.open("localhost", 0, 1);
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(3000);
            send(peer, port, 105, 0, 0, 0, null);                       // OPEN, seq 0
            send(peer, port, 105, 1, 1, 0, path);                       // OPEN of channel 1
            byte[] p;
            // Skips receipts and the link's OPENED (info byte 0); the first other packet answers
            // the request for channel 1.
            do p = recv(peer); while (p[0] == 123 || (p[0] == 115 && p[2] == 0));
            assertEquals(116, p[0]);                                    // CLOSED, not DHDR
        }
        finally {
            rmif.close();
        }
    }

    /** A served channel whose data fails (a pipe not running) is closed and reported CLOSED to the peer. */
    @Test
    public void rmifReportsServedChannelClosedOnDataError() throws Exception
    {
        NeXtMidas nm = new NeXtMidas();
        Rmif rmif = new Rmif(nm.getMidas(), null, new MessageQueue(nm.getMidas(), null));
        int port = rmif.open("localhost", 0, 1);
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(3000);
            send(peer, port, 105, 0, 0, 0, null);                       // OPEN, seq 0
            // _nopipe names a pipe that nothing runs, so serving channel 1 fails.
            send(peer, port, 105, 1, 1, 0, "_nopipe");                  // OPEN of channel 1
            Thread.sleep(300);
            // checkRemotes steps the served channels, where the data error is found.
            rmif.checkRemotes();
            byte[] p;
            // Reads until a CLOSED; byte 2 carries the channel number, where send puts the info
            // byte.
            do p = recv(peer); while (p[0] != 116);
            assertEquals(1, p[2]);                                      // CLOSED of channel 1
        }
        finally {
            rmif.close();
        }
    }

    /** Rmif and RMIF/STATM stop serving a channel that their peer closes: no data follows the CLOSED. */
    @Test
    public void rmifStopsServingAClosedChannel() throws Exception
    {
        File db = new File(dir, "sB");
        NeXtMidas nm = shellIn(db, "b");
        write4000(nm, "sdata", 1, 0);
        MessageQueue q = new MessageQueue(nm.getMidas(), null);
        // Both classes run the same packet script against one queue, with the RmifSM used through
        // an Rmif variable.
        for (Rmif rmif : new Rmif[] { new Rmif(nm.getMidas(), null, q), new RmifSM(nm.getMidas(), null, q) }) {
            int port = rmif.open("localhost", 0, 1);
            try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                peer.setSoTimeout(500);
                send(peer, port, 109, 105, -1, 0, null);                // PING, restart
                send(peer, port, 105, 0, 0, 0, null);                   // OPEN, seq 0
                send(peer, port, 105, 1, 1, 0, "sdata");                // OPEN of channel 1
                // Channel 1 is closed with seq 2, right after its OPEN.
                send(peer, port, 106, 1, 2, 0, null);                   // CLOSE of channel 1
                Thread.sleep(300);
                rmif.checkRemotes();
                boolean data = false;
                // Reads until the 500 ms timeout ends the loop; any packet with function 112
                // counts as data.
                try { while (true) data |= (recv(peer)[0] == 112); }
                catch (java.net.SocketTimeoutException e) { }
                assertTrue("DBUF after CLOSE from "+rmif.getClass().getSimpleName(), !data);
            }
            finally {
                rmif.close();
            }
        }
        deleteDirs(db);
    }

    /**
     * RMIF/STATM without /MSGID on both shells: the channel named on A's command line before the
     * link is open copies B's file once it opens.
     */
    @Test
    public void rmifStateMachineWithoutHandlerCopiesChannel() throws Exception
    {
        File da = new File(dir, "cA"), db = new File(dir, "cB");
        NeXtMidas nmB = shellIn(db, "b");
        // Keeps the 4000 bytes to compare against the copy.
        byte[] d = write4000(nmB, "chsm", 1, 0);
        NeXtMidas nmA = shellIn(da, "a");
        int portB = freePort();
        Command rb = nmB.runCommand("RMIF/STATM/BG "+portB);
        // A names the channel chsm after the remote table, before the link is open.
        Command ra = nmA.runCommand("RMIF/STATM/BG "+freePort()+" \"\" {HOST=localhost,PORT="+portB+",ID=PEER} chsm");
        File out = new File(da, "chsm.tmp");
        try {
            // Waits until the copy reaches full size, then 500 ms more so that any extra bytes
            // would show.
            for (int i = 0; i < 100 && out.length() < 4512; i++) Thread.sleep(50);
            Thread.sleep(500);
            byte[] got = Files.readAllBytes(out.toPath());
            // The copy must be exactly 4512 bytes, with the part after its 512-byte header equal
            // to B's bytes.
            assertTrue("got "+got.length, got.length == 4512
                       && java.util.Arrays.equals(d, java.util.Arrays.copyOfRange(got, 512, 4512)));
        }
        finally {
            ra.setState("FINISH");
            rb.setState("FINISH");
            // Gives both servers time to stop before their folders are removed.
            Thread.sleep(500);
            deleteDirs(da, db);
        }
    }

    /**
     * SDDS packets kept by SOURCESDDS/STRIP=false (headers and data) and sent again by SINKSDDS
     * arrive as they were sent.
     */
    @Test
    public void sddsPacketsRecordedWithHeadersReplayAsSent() throws Exception
    {
        String path = new File(dir, "sdds").getAbsolutePath();
        byte[][] sent = new byte[2][1080];
        for (int k = 0; k < 2; k++) {
            // The two 1080-byte packets differ in byte 3 and in their data from byte 56, so a swap
            // or a mix shows.
            sent[k][0] = (byte)0x82; sent[k][1] = 0x10; sent[k][3] = (byte)(5+k); sent[k][4] = 0x40;
            for (int i = 56; i < 1080; i++) sent[k][i] = (byte)(i*7+k);
        }
        NeXtMidas nm = new NeXtMidas();
        int rport = freePort();
        Command rx = nm.runCommand("SOURCESDDS/BG/STRIP=false \"udp://"+rport+"{FORMAT=SI,PACKET=SDDS}\" \""+path+"\"");
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            s.setSoTimeout(5000);
            while (rx.state < 2) Thread.sleep(10);
            for (byte[] b : sent) s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), rport));
            Thread.sleep(500);
            rx.setState("FINISH");
            Thread.sleep(500);
            // Without /BG, SINKSDDS replays the file from a free local port to the test socket's
            // port.
            nm.runCommand("SINKSDDS \""+path+"\" \"udp://"+freePort()+"/localhost:"+s.getLocalPort()+"\"");
            // Each datagram received must equal the packet sent, header included.
            for (byte[] b : sent) assertTrue(java.util.Arrays.equals(b, recv(s)));
        }
        finally {
            // The recorded data sits in the file with a .tmp ending.
            new File(path+".tmp").delete();
        }
    }

    /**
     * Builds an 8-byte header: the function in byte 0, info in byte 2, sequence in byte 4, retry
     * in byte 5, and the other header bytes 0, followed by the UTF-8 data. The values are cast to
     * byte, so a seq of -1 goes out as 0xFF.
     */
    static void send(DatagramSocket s, int port, int func, int info, int seq, int retry, String data) throws Exception
    {
        byte[] d = (data == null) ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[8+d.length];
        b[0] = (byte)func; b[2] = (byte)info; b[4] = (byte)seq; b[5] = (byte)retry;
        System.arraycopy(d, 0, b, 8, d.length);
        s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
    }

    /**
     * Blocks until a datagram arrives or the socket's timeout passes, and returns only the bytes
     * received, at most 2048.
     */
    static byte[] recv(DatagramSocket s) throws Exception
    {
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        s.receive(p);
        return java.util.Arrays.copyOf(p.getData(), p.getLength());
    }

    //------------------------------------------------------------------------

    /** A shell whose files (aux a, read and written) are in the folder d, made here. */
    static NeXtMidas shellIn(File d, String a)
    {
        d.mkdir();
        // The aux area named a points at d, with a trailing slash, and serves both reading and
        // writing.
        return new NeXtMidas("-aux."+a+"="+d.getAbsolutePath()+"/", "-aux.read="+a, "-aux.write="+a);
    }

    /** Writes the type 1000 SF file name of the 4000 bytes m*i+c, and returns them. */
    static byte[] write4000(NeXtMidas nm, String name, int m, int c)
    {
        DataFile df = new DataFile(nm.getMidas(), name, "1000", "SF", BaseFile.OUTPUT);
        df.open();
        byte[] d = new byte[4000];
        // Values wrap modulo 256: with m=3, c=1 and i=100 the value 301 is stored as 45.
        for (int i = 0; i < d.length; i++) d[i] = (byte)(m*i+c);
        df.write(d, 0, d.length);
        df.close();
        return d;
    }

    /** Deletes the folders and the files in them. */
    static void deleteDirs(File... ds)
    {
        for (File d : ds) {
            for (File f : d.listFiles()) f.delete();
            d.delete();
        }
    }

    static int freePort() throws Exception
    {
        // Binding port 0 makes the system choose a free port; the socket is then closed and the
        // number returned for a server to bind.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /**
     * Tries to connect every 100 ms for up to 10 s, then fails the test with the port in the
     * message.
     */
    static void waitForPort(int port) throws Exception
    {
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", port)) { return; }
            catch (Exception e) { Thread.sleep(100); }
        }
        throw new AssertionError("nothing listens on port "+port);
    }

    /**
     * Writes the lines, each ending in a newline, to name.mm in dir.
     */
    static File macro(String name, String... lines) throws Exception
    {
        File f = new File(dir, name+".mm");
        Files.write(f.toPath(), (String.join("\n", lines)+"\n").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Runs HTTPSERV with these switches and arguments in a macro of this name that takes its messages; returns once the port answers. */
    static Thread httpservInMacro(String name, String args, int port) throws Exception
    {
        File mm = macro(name,
                "startmacro",
                "  pipe on",
                "    httpserv"+args,
                "  pipe off",
                "endmacro",
                "procedure processMessage",
                "return");
        // The macro blocks its own thread, which the test joins after sending EXIT.
        Thread t = runInThread(new NeXtMidas(), "%"+name+" /MFN="+mm.getAbsolutePath());
        waitForPort(port);
        return t;
    }

    static Thread runInThread(NeXtMidas nm, String cmd)
    {
        // A daemon thread, so a macro that never ends does not keep the JVM running.
        Thread t = new Thread(() -> nm.runCommand(cmd));
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** GET: {status, body}. */
    static String[] get(String url) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        // For codes of 400 and above the body comes from the error stream, which can be null, and
        // then the body is empty.
        int code = c.getResponseCode();
        InputStream in = (code >= 400) ? c.getErrorStream() : c.getInputStream();
        String body = (in == null) ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        c.disconnect();
        return new String[] { ""+code, body };
    }

    /** A raw request: {"", whole answer}. */
    static String[] raw(int port, String request) throws Exception
    {
        try (Socket s = new Socket("localhost", port)) {
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            s.getInputStream().transferTo(bo);
            // Reads the whole answer, status line and headers included, until the server closes
            // the connection; the request went out as ISO-8859-1.
            return new String[] { "", bo.toString("UTF-8") };
        }
    }
}
