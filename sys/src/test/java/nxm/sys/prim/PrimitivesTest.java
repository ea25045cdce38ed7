/*
 * Runs system primitives in NeXtMidas shells on data written to a temporary folder, then checks
 * the files, printed text or UDP packets they produce. Helpers write ramp files, read whole files
 * as doubles, capture System.out while commands run and find free UDP ports; writeRamp, readAll
 * and output are package-visible statics. Background commands (SOURCESDDS, SOURCEFILE, PLOT,
 * XGEOPLOT) are started with Shell.execBackgroundCommand, polled through their state or fields and
 * stopped with setState(9). Tests that open windows skip on a headless JVM and set HEADLESS to
 * false only for their own run.
 */
package nxm.sys.prim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Command;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

/**
 * The system primitives run from the shell on data files made for them (SOURCEFILE, SORT and
 * CONVERT are in nxm.sys.lib.FileJobsTest): HISTOGRAM, MERGEFILE, MAKEDOCS, the SDDS sender and
 * receiver over loopback UDP, SINKRTP, and their own errors.
 */
public class PrimitivesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private NeXtMidas shell() {
		// A fresh shell each call, with its aux home in this test's folder.
		return new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
	}

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/** Writes a type 1000 file of n elements whose scalars are first, first+1, ... */
	static void writeRamp(Midas M, String name, String format, int n, double first) {
		DataFile o = new DataFile(M, name, "1000", format, BaseFile.OUTPUT);
		// Samples are 1 ms apart, so a 1000-sample ramp spans 1 s.
		o.setXDelta(0.001);
		o.open();
		// The buffer holds doubles of the file's kind. A "C" format gives spa = 2, so the ramp
		// fills real/imag pairs: first, first+1, then first+2, first+3, and so on.
		Data d = new Data(format.charAt(0) + "D", n);
		for (int i = 0; i < n * d.spa; i++)
			d.setD(i, first + i);
		o.write(d, n);
		o.close();
	}

	/** Reads all samples of a file as doubles. */
	static double[] readAll(Midas M, String name) {
		DataFile i = new DataFile(M, name);
		i.open();
		// The whole file is read in one buffer, so its size must fit an int.
		int n = (int)i.getSize();
		Data d = i.getDataBuffer(n, (byte)'D');
		int got = i.read(d, n);
		i.close();
		// A negative read count gives an empty array instead of an exception.
		double[] r = new double[Math.max(0, got) * d.spa];
		for (int k = 0; k < r.length; k++)
			r[k] = d.getD(k);
		return r;
	}

	/** Runs commands and returns what they printed. */
	static String output(NeXtMidas nm, String... cmds) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush sends each println straight to the buffer. Only System.out is captured.
		System.setOut(new PrintStream(bytes, true));
		try {
			for (String c : cmds)
				nm.runCommand(c);
		}
		finally {
			// Restored in finally so a throwing command cannot leave System.out redirected.
			System.setOut(old);
		}
		return bytes.toString();
	}

	private static int freePort() throws IOException {
		// Binding port 0 and closing the socket yields a port that was free a moment ago.
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void histogramCountsARampIntoBins() {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String in = path("ramp.tmp"), out = path("hist.tmp");
		writeRamp(M, in, "SF", 300, 0);
		// START=0, END=290 and DELTA=10 give (290 − 0)/10 + 1 = 30 bins, with counts written as
		// SL.
		nm.runCommand("HISTOGRAM " + in + " " + out + " START=0 END=290 DELTA=10");
		DataFile h = new DataFile(M, out);
		h.open();
		assertEquals("SL", h.getFormat());
		assertEquals(30.0, h.getSize(), 0);
		assertEquals(10.0, h.getXDelta(), 0);
		h.close();
		double[] c = readAll(M, out);
		// bin k is centred on 10k: 0..4 in bin 0, 5..14 in bin 1, ..., 295..299 beyond the end
		assertEquals(5, c[0], 0);
		assertEquals(10, c[1], 0);
		assertEquals(10, c[29], 0);
		double sum = 0;
		for (double v : c)
			sum += v;
		// 300 samples less the five (295..299) past the last bin.
		assertEquals(295, sum, 0);
		// BINS wins over DELTA; complex input is reduced to its real part with CXMODE=REAL
		String cx = path("cx.tmp"), hc = path("hc.tmp");
		writeRamp(M, cx, "CF", 8, 1);                        // (1,2) (3,4) ... (15,16)
		// BINS=8 from 1 to 15 gives (15 − 1)/7 = 2 per bin, centred on 1, 3, …, 15. Each real part
		// 1, 3, …, 15 lands in its own bin, and DELTA=99 is ignored.
		nm.runCommand("HISTOGRAM " + cx + " " + hc + " START=1 END=15 BINS=8 DELTA=99 CXMODE=REAL");
		double[] r = readAll(M, hc);
		assertEquals(8, r.length);
		for (double v : r)
			assertEquals(1, v, 0);
	}

	@Test
	public void histogramSkipsValuesOutsideStartAndEndAndCountsThem() {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String in = path("h.tmp"), out = path("ho.tmp");
		DataFile o = new DataFile(M, in, "1000", "SF", BaseFile.OUTPUT);
		o.open();
		// Bins are centred on 0..4: 0 and .4 go to bin 0; .6, 1 and 1.49 to bin 1; 2, 3 and 4 one
		// each; -1 and 5 fall outside, so 8 of the 10 are counted.
		o.write(new Data(new float[]{0, .4f, .6f, 1, 1.49f, 2, 3, 4, -1, 5}), 10);
		o.close();
		String s = output(nm, "HISTOGRAM/VERBOSE " + in + " " + out + " 0 4 1");
		assertEquals("[2.0, 3.0, 1.0, 1.0, 1.0]", java.util.Arrays.toString(readAll(M, out)));
		assertTrue(s, s.contains("Total points          : 10") && s.contains("Counted             : 8"));
	}

	@Test
	public void histogramOfLargeDoublesPutsEachInItsOwnBin() {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String in = path("big.tmp"), out = path("hbig.tmp"), in8 = path("e8.tmp"), out8 = path("he8.tmp");
		DataFile o = new DataFile(M, in, "1000", "SD", BaseFile.OUTPUT);
		o.open();
		o.write(new Data(new double[]{-1e307, 1e307, 3e307}), 3);
		o.close();
		// no START and END: the full double range in 512 bins of 2*MAX/511
		nm.runCommand("HISTOGRAM " + in + " " + out);
		double[] c = readAll(M, out);
		assertEquals(512, c.length);
		assertEquals(1, c[241], 0);
		assertEquals(1, c[270], 0);
		assertEquals(1, c[298], 0);
		// a START of 1e8 keeps its half-bin shift
		o = new DataFile(M, in8, "1000", "SD", BaseFile.OUTPUT);
		o.open();
		o.write(new Data(new double[]{1e8 + 0.4, 1e8 + 0.6, 1e8 + 1.4}), 3);
		o.close();
		// Centres are 1e8, 1e8+1 and 1e8+2: +0.4 falls in bin 0, while +0.6 and +1.4 both fall in
		// bin 1.
		nm.runCommand("HISTOGRAM " + in8 + " " + out8 + " START=1e8 END=100000002 DELTA=1");
		assertEquals("[1.0, 2.0, 0.0]", java.util.Arrays.toString(readAll(M, out8)));
	}

	@Test
	public void wrongArgumentsGiveTheCommandsOwnErrors() {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String rec = path("rec.tmp"), cx = path("cx.tmp");
		// A 3000 file with only NAME and VALUE records and no data, so COLOR is unknown to SORT.
		DataFile o = new DataFile(M, rec, "3000", "NH", BaseFile.OUTPUT);
		o.setSubRecords("NAME|1A,VALUE|SD");
		o.open();
		o.close();
		writeRamp(M, cx, "CF", 4, 0);
		// All three errors appear in one capture, so each command reports its error as text and
		// the next command still runs.
		String out = output(nm, "SORT " + rec + " " + path("s.tmp") + " COLOR",
				"CONVERT SIDEWAYS " + cx + " " + path("c.tmp"),
				"HISTOGRAM " + cx + " " + path("h.tmp") + " CXMODE=SIDEWAYS");
		assertTrue(out, out.contains("SORT: Could not find record COLOR"));
		assertTrue(out, out.contains("Unsupported conversion: SIDEWAYS"));
		// (?s) lets . cross line breaks, so SIDEWAYS only has to come somewhere before
		// [HISTOGRAM].
		assertTrue(out, out.matches("(?s).*SIDEWAYS.*\\[HISTOGRAM\\].*"));
	}

	@Test
	public void mergefileCopiesAndAppends() {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String a = path("a.tmp"), b = path("b.tmp"), out = path("merged.tmp");
		writeRamp(M, a, "SF", 100, 0);
		writeRamp(M, b, "SF", 50, 100);
		// The first merge copies a into the new output file.
		nm.runCommand("MERGEFILE " + a + " " + out);
		// OFFSET=-1 appends after the end: 100 + 50 samples form one ramp 0..149, checked at every
		// seventh sample.
		nm.runCommand("MERGEFILE " + b + " " + out + " /OFFSET=-1");
		double[] m = readAll(M, out);
		assertEquals(150, m.length);
		for (int k = 0; k < 150; k += 7)
			assertEquals(k, m[k], 0);
		// /OFFSET places the data; /REPLAY copies it that many times
		nm.runCommand("MERGEFILE " + b + " " + out + " /OFFSET=10 /REPLAY=2");
		// b (100..149) is written at 10..59 and again at 60..109; 110..149 keep their old values,
		// and the length stays 150.
		m = readAll(M, out);
		assertEquals(150, m.length);
		assertEquals(100, m[10], 0);
		assertEquals(149, m[59], 0);
		assertEquals(100, m[60], 0);
		assertEquals(149, m[109], 0);
		assertEquals(110, m[110], 0);
	}

	@Test
	public void makedocsWritesLinkedPages() throws IOException {
		NeXtMidas nm = shell();
		File src = tmp.newFolder("src"), dest = tmp.newFolder("dest");
		Files.write(new File(src, "intro.html").toPath(),
				"<html><head></head>\n<body>\nHello intro\n</body></html>\n".getBytes());
		Files.write(new File(src, "detail.html").toPath(),
				"<html>\n<body>\nThe details\n</body>\n</html>\n".getBytes());
		File toc = new File(src, "toc.txt");
		try (FileWriter w = new FileWriter(toc)) {
			// The # line is skipped, a quoted title may hold spaces, and the indented entry sits
			// one level down.
			w.write("# pages\nintro.html \"Introduction\"\n  detail.html Details\n");
		}
		nm.runCommand("MAKEDOCS {TITLE=Guide} \"" + src.getPath() + "\" \"" + dest.getPath()
				+ "\" \"" + toc.getPath() + "\"");
		String intro = new String(Files.readAllBytes(new File(dest, "intro.html").toPath()));
		// The page title is the TITLE option, a colon, then the entry's title.
		assertTrue(intro, intro.contains("<title>Guide: Introduction</title>"));
		assertTrue(intro, intro.contains("Hello intro"));
		assertTrue(intro, intro.contains("<a href='detail.html'>Next --&gt;</a>"));
		String detail = new String(Files.readAllBytes(new File(dest, "detail.html").toPath()));
		assertTrue(detail, detail.contains("The details"));
		assertTrue(detail, detail.contains("<a href='intro.html'>&lt;-- Previous</a>"));
		String index = new String(Files.readAllBytes(new File(dest, "index.html").toPath()));
		assertTrue(index, index.contains("<li><a href='intro.html'>Introduction</a></li>"));
		// The indented detail page gets no item of its own in the index list.
		assertTrue(index, !index.contains("<li><a href='detail.html'>"));
		String ignore = new String(Files.readAllBytes(new File(dest, ".gitignore").toPath()));
		// Carriage returns are removed so the check holds with either line ending.
		assertEquals(".gitignore\nindex.html\n/intro.html\n/detail.html\n", ignore.replace("\r", ""));
		// a missing directory is the command's own error
		String err = output(nm, "MAKEDOCS {} \"" + src.getPath() + "\" \"" + path("nodir") + "\" \""
				+ toc.getPath() + "\"");
		assertTrue(err, err.contains("MAKEDOCS: Can not find directory"));
	}

	@Test
	public void explainStubListsTheArgumentsSwitchesAndMessagesOfASource() throws IOException {
		shell();
		File src = tmp.newFile("demo.java"), exp = new File(tmp.getRoot(), "demo.exp");
		// The source names an argument IN (read twice), a switch /TL, a received message STOP and
		// a sent message DONE.
		Files.write(src.toPath(), ("  hi = MA.getDataFile(\"IN\");\n  n = MA.getL(\"/TL\", 5);\n"
				+ "  if (msg.name.equals(\"STOP\")) x();\n  MQ.put(\"DONE\", 0);\n  m = MA.getD(\"IN\");\n").getBytes());
		assertEquals(1, nxm.sys.lib.Generate.genExplainFromSource(src.getPath(), "demo", exp.getPath(), false, false));
		String e = new String(Files.readAllBytes(exp.toPath())).replace("\r", "");
		assertTrue(e, e.startsWith("DEMO - short explanation here\n\n<IN>\t\t - Tag description\n"));
		assertTrue(e, e.contains("  Receive:\n    STOP  \t - Msg description\n  Send:\n    DONE  \t - Msg description"));
		assertTrue(e, e.endsWith("Switches:\n  /TL - Switch description\n"));
		assertEquals("an existing file is kept without overwrite", -2,
				nxm.sys.lib.Generate.genExplainFromSource(src.getPath(), "demo", exp.getPath(), false, false));
	}

	@Test(timeout = 60000)
	public void sddsSenderAndReceiverMoveSamplesOverLoopback() throws Exception {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String in = path("tone.tmp"), out = path("received.tmp");
		writeRamp(M, in, "SI", 2048, -1000);                  // 4 packets of 512 samples
		int rport = freePort(), sport = freePort();
		// The receiver listens on rport and reads SI samples from SDDS packets.
		Command rx = Shell.execBackgroundCommand(M, "SOURCESDDS \"udp://" + rport
				+ "{FORMAT=SI,PACKET=SDDS}\" " + out);
		// Sending starts only once the receiver's state reaches 2; datagrams sent to a port with
		// no bound socket are dropped.
		while (rx.state < 2)
			Thread.sleep(10);
		// Sends from local port sport to the receiver on localhost.
		nm.runCommand("SINKSDDS " + in + " \"udp://" + sport + "/localhost:" + rport + "\"");
		Thread.sleep(500);
		// Allows 500 ms for the packets to arrive, then stops the receiver and waits for it to end
		// (state 4 or -3) so the output file is closed before reading.
		rx.setState(9);
		while (rx.state != 4 && rx.state != -3)
			Thread.sleep(10);
		double[] r = readAll(M, out);
		assertEquals(2048, r.length);
		// Samples every 31st position of the ramp -1000, -999, ….
		for (int k = 0; k < 2048; k += 31)
			assertEquals(k - 1000, r[k], 0);
		// a plain file is not SDDS input
		String err = output(nm, "SOURCESDDS " + in + " " + path("x.tmp"));
		assertTrue(err, err.contains("Input is not an SDDS formatted file"));
	}

	@Test(timeout = 60000)
	public void sinkrtpSendsRtpPacketsToTheHostGiven() throws Exception {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String in = path("audio.tmp"), out = path("rtp.tmp");
		writeRamp(M, in, "SI", 300, -100);                    // a last block of 44
		try (DatagramSocket rx = new DatagramSocket(0)) {
			// A lost packet fails after 10 s instead of blocking the test.
			rx.setSoTimeout(10000);
			int lport = freePort();
			// /TL=128 puts 128 samples in each packet; /PORT sets the local port, and the samples
			// are also written to out.
			nm.runCommand("SINKRTP localhost " + rx.getLocalPort() + " " + in + " " + out
					+ " /TL=128 /PORT=" + lport);
			byte[] b = new byte[2048];
			DatagramPacket p = new DatagramPacket(b, b.length);
			for (int pkt = 0; pkt < 3; pkt++) {
				rx.receive(p);
				// A 16-byte header (12 RTP bytes plus one 4-byte CSRC) plus 2 bytes per sample:
				// 128, 128 and then 300 − 256 = 44 samples, giving 272, 272 and 104 bytes.
				assertEquals(16 + 2 * Math.min(128, 300 - 128*pkt), p.getLength());
				assertEquals(0x81, b[0] & 0xff);                // version 2, one CSRC
				assertEquals(13, b[1]);                         // 16-bit linear payload
				// Checks only the first 44 samples of each packet, every ninth, since the last
				// packet holds no more.
				for (int k = 0; k < 44; k += 9) {
					// Samples are big-endian 16-bit values.
					short v = (short)(((b[16 + 2*k] & 0xff) << 8) | (b[17 + 2*k] & 0xff));
					assertEquals(-100 + pkt*128 + k, v);
				}
			}
		}
		double[] r = readAll(M, out);
		assertEquals(300, r.length);
		// The last sample is -100 + 299 = 199.
		assertEquals(199, r[299], 0);
	}

	@Test(timeout = 60000)
	public void sinkrtpOfAMissingInputEnds() throws Exception {
		NeXtMidas nm = shell();
		try (DatagramSocket rx = new DatagramSocket(0)) {
			// Completes within the timeout and prints the missing path instead of sending.
			String s = output(nm, "SINKRTP localhost " + rx.getLocalPort() + " " + path("nosuch.tmp") + " /PORT=" + freePort());
			assertTrue(s, s.contains("nosuch.tmp does not exist"));
		}
	}

	@Test
	public void thinFrameWritesOnlyTheThinnedFrames() {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String in = path("ramp.tmp"), out = path("thin.tmp");
		writeRamp(M, in, "SF", 20, 0);
		// With /FRAME=5 the 20 samples form four frames. Offset 1, step 2 keeps positions 1 and 3
		// of each, such as 6 and 8 of frame 1.
		nm.runCommand("THIN " + in + " " + out + " 1 2 /FRAME=5");
		String s = output(nm, "LIST " + out);
		assertTrue(s, s.contains("size 4") && s.contains("0: 1 3") && s.contains("1: 6 8") && s.contains("3: 16 18"));
	}

	@Test
	public void thinOfAFramedFileSpacesItsFrames() {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String in = path("frames.tmp"), out = path("thin.tmp");
		DataFile o = new DataFile(M, in, "2000", "SF", BaseFile.OUTPUT);
		o.setFrameSize(4);
		o.open();
		// Six frames of four points, all zero.
		o.write(new Data("SF", 24), 6);
		o.close();
		// Without /FRAME a framed file is thinned by frame: frames 1, 3 and 5 remain, so YStart is
		// 1 and YDelta is 2, while XDelta stays 1.
		nm.runCommand("THIN " + in + " " + out + " 1 2");
		DataFile h = new DataFile(M, out);
		h.open();
		assertEquals(3.0, h.getSize(), 0);
		assertEquals(1.0, h.getYStart(), 0);
		assertEquals(2.0, h.getYDelta(), 0);
		assertEquals(1.0, h.getXDelta(), 0);
		h.close();
	}

	@Test
	public void listShowsTheValuesOfAVectorField() {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String in = path("pts.tmp");
		DataFile o = new DataFile(M, in, "5000", "NH", BaseFile.OUTPUT);
		o.setSubRecords("POS|VD,NAME|4A");
		o.open();
		Table t = new Table();
		t.put("POS", new double[]{1, 2.5, -3});
		t.put("NAME", "P1");
		o.writeDataTable(t);
		o.close();
		String s = output(nm, "LIST " + in);
		// A vector field is printed as a quoted array.
		assertTrue(s, s.contains("POS=\"[1.0, 2.5, -3.0]\""));
	}

	@Test
	public void listShowsTheTextOfAsciiElements() {
		NeXtMidas nm = shell();
		String in = path("names.tmp");
		DataFile o = new DataFile(nm.getMidasContext(), in, "1000", "SA", BaseFile.OUTPUT);
		o.open();
		// 16 bytes as two eight-byte text elements; the NULs padding the first one are not
		// printed.
		o.write(new Data("abc\0\0\0\0\0xyz12345".getBytes(), 0, 16, (byte)'A', 1), 2);
		o.close();
		String s = output(nm, "LIST " + in);
		assertTrue(s, s.contains("0: abc") && s.contains("1: xyz12345"));
	}

	@Test
	public void sortOfAType1000FileSortsItsValues() {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String in = path("s.tmp"), out = path("so.tmp");
		DataFile o = new DataFile(M, in, "1000", "SD", BaseFile.OUTPUT);
		o.open();
		o.write(new Data(new double[]{3, 1, 4, 1, 5}), 5);
		o.close();
		// A leading minus sorts in descending order, and the duplicate 1 is kept.
		nm.runCommand("SORT " + in + " " + out + " -VALUE");
		assertEquals("[5.0, 4.0, 3.0, 1.0, 1.0]", java.util.Arrays.toString(readAll(M, out)));
	}

	@Test
	public void listOfAPipeShowsNoSize() throws IOException {
		NeXtMidas nm = shell();
		String in = path("ramp.tmp");
		writeRamp(nm.getMidasContext(), in, "SD", 3, 0);
		File mm = tmp.newFile("lp.mm");
		try (FileWriter w = new FileWriter(mm)) {
			// The macro turns pipes on so _p is a pipe, and LIST reads it while sourcefile writes
			// it.
			w.write("startmacro\n  pipe on\n  sourcefile " + in + " _p\n  list _p /term\n  pipe off\nendmacro\n");
		}
		String s = output(nm, "%lp /MFN=" + mm.getPath());
		// For a pipe LIST prints the format but no size; the last element is 2.
		assertTrue(s, s.contains("format SD [LIST]") && s.contains("2: 2"));
	}

	@Test(timeout = 30000)
	public void sourcefileOnetopPlaysOnceThenWaitsAtTheTop() throws Exception {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String in = path("tone.tmp");
		writeRamp(M, in, "SF", 300, 0);                        // 3 blocks of /TL=100, 0.1 s each
		sourcefile s = (sourcefile)Shell.execBackgroundCommand(M, "SOURCEFILE " + in + " "
				+ path("out.tmp") + " /TL=100 /REPLAY=ONETOP");
		// Polls for up to 5 s for pause to become nonzero.
		for (int k = 0; k < 500 && s.pause == 0; k++)
			Thread.sleep(10);
		assertEquals("reopened at the top after the first pass, and paused", 1, s.pause);
		s.setState(9);
	}

	@Test(timeout = 30000)
	public void sourcefileStopEndsTheRegionAndItRestartsAtStart() throws Exception {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String in = path("ramp.tmp"), out = path("out.tmp");
		writeRamp(M, in, "SF", 20, 0);
		sourcefile s = (sourcefile)Shell.execBackgroundCommand(M, "SOURCEFILE " + in + " " + out + " 2 10 /TL=4");
		// 300 ms is expected to give at least three passes (36 values) before the stop.
		Thread.sleep(300);
		s.setState(9);
		// Waits for state 4 before reading, so the output file is complete.
		while (s.state != 4)
			Thread.sleep(10);
		double[] r = readAll(M, out);
		assertTrue(r.length >= 36);
		for (int k = 0; k < 36; k++)
			assertEquals(2 + k % 12, r[k], 0);                // 2..13 over and over
	}

	@Test(timeout = 60000)
	public void plotPansWhenTheScrollBarOfAZoomedPlotIsClicked() throws Exception {
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		String headless = System.getProperty("HEADLESS");
		System.setProperty("HEADLESS", "false");
		try {
			NeXtMidas nm = shell();
			Midas M = nm.getMidasContext();
			String in = path("ramp.tmp");
			writeRamp(M, in, "SF", 1000, 0);
			// 1000 samples at 1 ms span 0..1 s; the view is zoomed to 0.2..0.4.
			plot p = (plot)Shell.execBackgroundCommand(M, "PLOT " + in + " /XMIN=0.2 /XMAX=0.4");
			while (p.MP == null || !p.MP.isPanelVisible())
				Thread.sleep(20);
			// A further 500 ms lets the first draw set rx1 before it is read.
			Thread.sleep(500);
			double x1 = p.MP.rx1;
			// a click below the plot area, right of its centre, pans to the right
			int x = (p.MP.ix1 + 3 * p.MP.ix2) / 4, y = p.MP.iy2 + 3;
			// Dispatched on the event thread with invokeAndWait, so the press is handled as a real
			// one.
			EventQueue.invokeAndWait(() -> p.MP.panel.dispatchEvent(new MouseEvent(p.MP.panel,
					MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
			for (int k = 0; k < 100 && p.MP.rx1 == x1; k++)
				Thread.sleep(20);
			// The left edge has to move more than 0.01 s to the right.
			assertTrue(x1 + " -> " + p.MP.rx1, p.MP.rx1 > x1 + 0.01);
			p.setState(9);
		}
		finally {
			if (headless == null) System.clearProperty("HEADLESS");
			else System.setProperty("HEADLESS", headless);
		}
	}

	@Test
	public void convertTbl2bWritesARecordPerRowOfTheTable() {
		NeXtMidas nm = shell();
		String out = path("rows.tmp");
		// Each inner table becomes one record with AMP and NAME fields.
		nm.runCommand("CONVERT TBL2B {R1={AMP=1.5,NAME=ab},R2={AMP=-3,NAME=cd}} " + out);
		String s = output(nm, "LIST " + out);
		assertTrue(s, s.contains("0: {AMP=1.5,NAME=ab}") && s.contains("1: {AMP=-3,NAME=cd}"));
		// FORM gives each key its own format, also to a key (N) that begins another (NAME)
		nm.runCommand("CONVERT TBL2B {R1={NAME=ab,N=3}} " + out + " FORM=NAME=2A|N=SI");
		DataFile d = new DataFile(nm.getMidasContext(), out);
		d.open();
		// NAME keeps 2A and N gets SI, even though NAME begins with N.
		assertEquals("2A SI", d.getRecFormat(0) + " " + d.getRecFormat(1));
		d.close();
	}

	@Test
	public void convertPackedKeepsOneBitPerSample() {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String in = path("bytes.tmp"), out = path("bits.tmp");
		writeRamp(M, in, "SB", 8, -2);                         // -2 -1 0 1 2 3 4 5
		nm.runCommand("CONVERT PACKED " + in + " " + out);
		double[] b = readAll(M, out);
		// Only 0 gives a 0 bit; every nonzero value, negative ones included, gives 1.
		assertEquals("[1.0, 1.0, 0.0, 1.0, 1.0, 1.0, 1.0, 1.0]", java.util.Arrays.toString(b));
	}

	@Test
	public void convertSvinterpOfAnEciFileWritesEciPositions() {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String eci = path("eci.tmp"), out = path("interp.tmp");
		// Three ECI state vectors of a fixed ground point, 60 s apart.
		nm.runCommand("CONVERT LLA2ECI {ALT=1000,LAT=10,LON=20} " + eci + " OPTIONS={ELEM=3,DELTA=60}");
		// Interpolates at 0, 60 and 120 s; STOP=121 keeps 120 inside the range.
		nm.runCommand("CONVERT SVINTERP " + eci + " " + out + " OPTIONS={} TIMESPEC={START=0,STOP=121,DELTA=60}");
		double[][] pos = new double[2][];
		for (int f = 0; f < 2; f++) {
			DataFile d = new DataFile(M, (f == 0) ? eci : out);
			d.open();
			assertEquals("ECI", d.getReferenceFrame());
			pos[f] = (double[])d.getDataTable(2.0).get("POS");     // at 120 s
			d.close();
		}
		for (int k = 0; k < 3; k++)
			assertEquals(pos[0][k], pos[1][k], 1e-3);
	}

	@Test
	public void convertEciOfAGroundPointHasItsCentripetalAcceleration() {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String ecr = path("ecr.tmp"), eci = path("eci.tmp"), back = path("back.tmp");
		// Two ECR vectors 60 s apart, starting at J1950 second 2e9.
		nm.runCommand("CONVERT LLA2ECR {ALT=1000,LAT=30,LON=45} " + ecr + " OPTIONS={ELEM=2,DELTA=60,START=2000000000}");
		nm.runCommand("CONVERT ECI " + ecr + " " + eci);
		nm.runCommand("CONVERT ECR " + eci + " " + back);
		DataFile d = new DataFile(M, eci);
		d.open();
		Table r = d.getDataTable(1.0);
		d.close();
		double[] p = (double[])r.get("POS"), a = (double[])r.get("ACC");
		// Earth's rotation rate, 7.2921158553e-5 rad/s, squared.
		double w2 = 7.2921158553e-5 * 7.2921158553e-5;
		assertEquals(-w2 * p[0], a[0], 1e-9);                 // a = w x (w x r)
		// In ECI a point fixed on Earth accelerates toward the axis, so a = -w² times its x and y.
		assertEquals(-w2 * p[1], a[1], 1e-9);
		d = new DataFile(M, back);
		d.open();
		a = (double[])d.getDataTable(1.0).get("ACC");
		d.close();
		// Back in ECR that acceleration is gone: its x, y part is zero.
		assertEquals(0, Math.hypot(a[0], a[1]), 1e-9);
	}

	@Test
	public void convertCartesianOfAGeodeticFileGivesBackTheEcrPositions() throws IOException {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String ecr = path("ecr.tmp"), geo = path("geo.tmp"), car = path("car.tmp");
		nm.runCommand("CONVERT LLA2ECR {ALT=1000,LAT=30,LON=45} " + ecr + " OPTIONS={ELEM=2,DELTA=60,START=2000000000}");
		nm.runCommand("CONVERT GEODETIC " + ecr + " " + geo);
		nm.runCommand("CONVERT CARTESIAN " + geo + " " + car);
		double[][] pos = new double[3][];
		String[] names = {ecr, geo, car};
		for (int f = 0; f < 3; f++) {
			DataFile d = new DataFile(M, names[f]);
			d.open();
			pos[f] = (double[])d.getDataTable(1.0).get("POS");
			d.close();
		}
		assertEquals(30, pos[1][1], 1e-9);                     // (alt, lat, lon) on disk
		for (int k = 0; k < 3; k++)
			assertEquals(pos[0][k], pos[2][k], 1e-6);
		nm.runCommand("CONVERT SV2KML " + geo + " " + path("geo.kml") + " OPTIONS={}");
		String k = new String(Files.readAllBytes(new File(path("geo.kml")).toPath()));
		// KML lists lon, lat, alt; the latitude may come back as 29.999… after conversion.
		assertTrue(k, k.matches("(?s).*<coordinates>45\\.0,(29\\.999\\d*|30\\.0),1000\\.0\\d*</coordinates>.*"));
	}

	@Test
	public void convertSv2blueKeepsTheTimesOfTheStateVector() {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String sv = path("sv.tmp"), out = path("blue.tmp");
		nm.runCommand("CONVERT LLA2ECR {ALT=0,LAT=0,LON=0} " + sv + " OPTIONS={ELEM=3,DELTA=60,START=2000000000}");
		nm.runCommand("CONVERT SV2BLUE " + sv + " " + out);
		DataFile d = new DataFile(M, out);
		d.open();
		assertEquals(5001, d.getType());
		// The file time is the START of the state vectors, and XDelta is their DELTA.
		assertEquals(2e9, d.getTime().getSec(), 1e-6);
		assertEquals(60.0, d.getXDelta(), 0);
		d.close();
	}

	/** The KML text of CONVERT SV2KML in the given FORMAT, from 14:00 to 14:02 of ten state vectors a minute apart. */
	private String sv2kml(String kmlName, String format) throws IOException {
		NeXtMidas nm = shell();
		String sv = path("sv.tmp"), kml = path(kmlName);
		nm.runCommand("CONVERT LLA2ECR {ALT=0,LAT=10,LON=20} " + sv + " OPTIONS={ELEM=10,DELTA=60,START=2000043000}");
		// BEGIN=50400 is 14 × 3600 s and END=50520 is 120 s later, so the window is 14:00 to
		// 14:02.
		nm.runCommand("CONVERT SV2KML " + sv + " " + kml + " OPTIONS={BEGIN=50400,END=50520,FORMAT=" + format + "}");
		return new String(Files.readAllBytes(new File(kml).toPath()));
	}

	@Test
	public void convertSv2kmlSpansBeginToEndInUtcHours() throws IOException {
		String k = sv2kml("sv.kml", "LineString");
		assertTrue(k, k.contains("<begin>1950-01-01T14:00:00Z</begin>") && k.contains("<end>1950-01-01T14:02:00Z</end>"));
		// Longitude 20, latitude 10, altitude 0 appears once for each of the three minutes.
		assertEquals(k, 3, k.split("20.0,10.0,0.0").length - 1);
	}

	@Test
	public void convertSv2kmlPointsCarryTheirOwnTimes() throws IOException {
		String k = sv2kml("svp.kml", "POINT");
		// One <when> per point: 14:00, 14:01 and 14:02.
		assertEquals(k, 3, k.split("<when>").length - 1);
		assertTrue(k, k.contains("<when>1950-01-01T14:00:00Z</when>") && k.contains("<when>1950-01-01T14:01:00Z</when>")
				&& k.contains("<when>1950-01-01T14:02:00Z</when>"));
	}

	@Test(timeout = 60000)
	public void xgeoplotPutsAClickIntoItsMtagResults() throws Exception {
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		String headless = System.getProperty("HEADLESS");
		System.setProperty("HEADLESS", "false");
		try {
			NeXtMidas nm = shell();
			Midas M = nm.getMidasContext();
			nm.runCommand("RESULTS SITE {LAT=10,LON=25,ALT=0}");
			// /MTAG asks for the click's X and Y under the names CX and CY.
			xgeoplot g = (xgeoplot)Shell.execBackgroundCommand(M, "XGEOPLOT SITE /VIEW=LatLon /MTAG=(X:CX,Y:CY)");
			while (g.MP == null || !g.MP.isPanelVisible())
				Thread.sleep(20);
			Thread.sleep(500);
			// Clicks the centre of the plot area.
			int x = (g.MP.ix1 + g.MP.ix2) / 2, y = (g.MP.iy1 + g.MP.iy2) / 2;
			EventQueue.invokeAndWait(() -> g.MP.panel.dispatchEvent(new MouseEvent(g.MP.panel,
					MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
			// Polls up to 2 s for XM.CX, then checks that it equals PLOT.X and that XM.CY equals
			// PLOT.Y.
			for (int k = 0; k < 100 && M.results.get("XM.CX") == null; k++)
				Thread.sleep(20);
			assertEquals(M.results.getD("PLOT.X"), M.results.getD("XM.CX"), 0);
			assertEquals(M.results.getD("PLOT.Y"), M.results.getD("XM.CY"), 0);
			g.setState(9);
		}
		finally {
			if (headless == null) System.clearProperty("HEADLESS");
			else System.setProperty("HEADLESS", headless);
		}
	}
}
