/*
 * Tests the nxm.sys.test primitives through a NeXtMidas shell whose aux home is a JUnit temporary
 * folder. Helpers write ramp files (type 1000) and event files (type 3000), read any file back as
 * a flat double array, and capture what a command prints to System.out. The nm and M fields are
 * set only by shell(), so every test that runs commands or builds a DataFile calls it first. The
 * timeline and echo2err tests need no shell.
 */
package nxm.sys.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Command;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import nxm.sys.lib.TimeLine;

/** The primitives of nxm.sys.test, each run from the shell as its code sets out. */
public class TestPrimitivesTest {

	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards, so the files written by
	 * one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Stays null until shell() runs; runCommand and output() depend on it.
	 */
	private NeXtMidas nm;
	private Midas M;

	private void shell() {
		// Passes the temporary root as aux.home, so the shell is tied to this test's folder.
		nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		M = nm.getMidasContext();
	}

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/**
	 * Writes samples 0, 1, …, n-1 as SF, with the x delta and time code set on the header before
	 * open().
	 */
	private void writeRamp(String name, int n, double delta, double timeCode) {
		DataFile o = new DataFile(M, name, "1000", "SF", BaseFile.OUTPUT);
		o.setXDelta(delta);
		o.setTimeCode(timeCode);
		o.open();
		Data d = new Data("SF", n);
		for (int i = 0; i < n; i++)
			d.setD(i, i);
		o.write(d, n);
		o.close();
	}

	/** Writes a type 3000 file of events {AMP, EVENT_TIME}, each NAMEd "ev" when named. */
	private void writeEvents(String in, boolean named, double[][] events) {
		// The sub-records are set before open(). When named, a 4-character NAME field comes ahead
		// of AMP and EVENT_TIME.
		DataFile o = new DataFile(M, in, "3000", "NH", BaseFile.OUTPUT);
		o.setSubRecords((named ? "NAME|4A," : "") + "AMP|SD,EVENT_TIME|SD");
		o.open();
		for (double[] e : events) {
			Table t = new Table();
			if (named) t.put("NAME", "ev");
			t.put("AMP", e[0]);
			t.put("EVENT_TIME", e[1]);
			o.writeDataTable(t);
		}
		o.close();
	}

	/**
	 * Reads getSize() elements as doubles ('D'). The result holds got*spa*ape values, so a type
	 * 2000 file of 2 frames of 3 gives 6. A negative count from read is treated as zero.
	 */
	private double[] readAll(String name) {
		DataFile i = new DataFile(M, name);
		i.open();
		int n = (int)i.getSize();
		Data d = i.getDataBuffer(n, (byte)'D');
		int got = i.read(d, n);
		i.close();
		double[] r = new double[Math.max(0, got) * d.spa * d.ape];
		for (int k = 0; k < r.length; k++)
			r[k] = d.getD(k);
		return r;
	}

	/**
	 * Swaps System.out for a byte buffer while the command runs. The finally block restores the
	 * old stream even if runCommand throws.
	 */
	private String output(String cmd) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			nm.runCommand(cmd);
		}
		finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	@Test
	public void argabbrevKeepsFullNamesApart() {
		shell();
		nm.runCommand("ARGABBREV T_ CMAP=two CM=one");
		assertEquals("ONE", M.results.getS("T_CM"));
		assertEquals("TWO", M.results.getS("T_CMAP"));
		nm.runCommand("ARGABBREV P_ alpha beta");
		assertEquals("ALPHA", M.results.getS("P_CM"));
		assertEquals("BETA", M.results.getS("P_CMAP"));
	}

	@Test
	public void addjitterCopiesSamplesWithATimeline() {
		shell();
		String in = path("in.tmp"), out = path("jit.tmp");
		writeRamp(in, 40, 1.0, 1000.0);
		nm.runCommand("ADDJITTER " + in + " " + out + " 0.5");
		double[] r = readAll(out);
		assertEquals(40, r.length);
		for (int k = 0; k < 40; k++)
			assertEquals(k, r[k], 0);
		DataFile o = new DataFile(M, out);
		o.open();
		Time t0 = o.getTimeAt(0.0, null);
		assertEquals(1000.0, t0.getSec(), 1e-6);
		o.close();
	}

	@Test
	public void isreadytesterReadsWholeBuffersThenTheRest() {
		shell();
		String in = path("ready.tmp");
		writeRamp(in, 4096 * 2 + 100, 1.0, 0);
		String out = output("ISREADYTESTER " + in);
		// With a limit of -1, split keeps trailing empty pieces, so the piece count minus one
		// equals the number of matches. 4096*2+100 = 8292 samples give two full reads and then
		// 100.
		assertEquals(out, 2, out.split("Read 4096 elements", -1).length - 1);
		assertTrue(out, out.contains("Read 100 elements"));
	}

	@Test(timeout = 30000)
	public void msgsenderSendsAfterEveryRateRead() throws Exception {
		shell();
		String in = path("msg.tmp");
		writeRamp(in, 100, 1.0, 0);
		// MSGSENDER sends NAME with DATA after every RATE-th read
		final List<Message> got = new ArrayList<>();
		MessageHandler h = new MessageHandler() {
			@Override
			public int processMessage(Message msg) {
				synchronized (got) {
					got.add(msg);
				}
				return 0;
			}
		};
		// Loads the command and runs it directly rather than through runCommand, so the handler is
		// attached before run(). /TL=10 on 100 samples gives 10 reads, and a message every 2nd
		// read makes 5.
		Command s = Shell.loadCommand(M, Shell.parseCommand(M, "MSGSENDER " + in + " HELLO 2 \"some data\" /TL=10"));
		s.setMessageHandler(h);
		s.run();
		assertEquals(5, got.size());
		assertEquals("HELLO", got.get(0).getName());
		assertEquals("some data", got.get(0).getData());
		assertSame(s, got.get(0).getFrom());
	}

	@Test
	public void table2blueWritesTheTableData() {
		shell();
		Table cfg = new Table();
		cfg.put("TYPE", "2000");
		cfg.put("FORMAT", "SF");
		cfg.put("XDELTA", 0.5);
		cfg.put("FRAMESIZE", 3);
		// Six values at frame size 3 make the 2 frames checked below.
		cfg.put("DATA", new ArrayList<>(Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0, 6.0)));
		M.results.put("CFG", cfg);
		String out = path("t2b.tmp");
		// CFG names the Table stored in M.results just above.
		nm.runCommand("TABLE2BLUE10002000 CFG " + out);
		DataFile o = new DataFile(M, out);
		o.open();
		assertEquals(2000, o.getType());
		assertEquals(2.0, o.getSize(), 0);
		assertEquals(3, o.getFrameSize());
		assertEquals(0.5, o.getXDelta(), 0);
		o.close();
		double[] r = readAll(out);
		assertEquals(6, r.length);
		assertEquals(6.0, r[5], 0);
	}

	@Test
	public void timeslicerKeepsTheLargestAmplitudePerBin() {
		shell();
		String in = path("events.tmp"), out = path("slices.tmp");
		writeEvents(in, true, new double[][]{{1, 5}, {3, 7}, {2, 25}, {9, 55}, {4, 131}});
		nm.runCommand("TIMESLICER " + in + " 10 100 " + out);
		double[] r = readAll(out);
		// frame 0 (0..100): bin 0 holds max(1,3), bin 2 holds 2, bin 5 holds 9; frame 1: bin 3 holds 4
		assertEquals(20, r.length);
		assertEquals(3, r[0], 0);
		assertEquals(2, r[2], 0);
		assertEquals(9, r[5], 0);
		// The event at time 131 falls in frame 1 (100..200) and bin (131-100)/10 = 3, so its slot
		// is 10 + 3 = 13.
		assertEquals(4, r[13], 0);
		// Bins that no event reaches stay 0.
		assertEquals(0, r[1], 0);
	}

	@Test
	public void table2blueWritesAListLongerThanItsTransferLength() {
		shell();
		Table cfg = new Table();
		List<Double> list = new ArrayList<>();
		for (int i = 0; i < 10; i++)
			list.add(i * 1.5);
		cfg.put("DATA", list);
		M.results.put("CFG", cfg);
		String out = path("t2bl.tmp");
		// /TL=4 moves the 10 values in transfers of 4, 4 and 2, and all of them must still arrive
		// in order.
		nm.runCommand("TABLE2BLUE10002000 CFG " + out + " /TL=4");
		double[] r = readAll(out);
		assertEquals(10, r.length);
		for (int k = 0; k < 10; k++)
			assertEquals(k * 1.5, r[k], 0);
	}

	@Test
	public void timeslicerTakesRecordsWithoutAName() {
		shell();
		String in = path("noname.tmp"), out = path("nnslices.tmp");
		writeEvents(in, false, new double[][]{{1, 5}, {3, 7}, {2, 25}});
		nm.runCommand("TIMESLICER " + in + " 10 100 " + out);
		double[] r = readAll(out);
		// Three events, all before time 100, fill a single frame of 10 bins.
		assertEquals(10, r.length);
		assertEquals(3, r[0], 0);
		assertEquals(2, r[2], 0);
	}

	@Test
	public void timelineBadTimeEndsOneStepAfterTheLastGoodEntry() {
		Time start = new Time(1000.0);
		// offsets 0..50 by 10 of 0.1 s, each step 0.11 s more: 30 at 0.63 s, then 50 at 0.63+0.2+0.11
		TimeLine tl = TestTimelineCreator.timelineBadTime(0.01, 1, start, 60, 10);
		assertEquals(6, tl.getSize());
		assertEquals(0.94, tl.getTimeAt(50) - 1000, 1e-9);
		// two offsets: the bad entry at 0, the good one at 10
		tl = TestTimelineCreator.timelineBadTime(0.01, 1, start, 20, 10);
		assertEquals(2, tl.getSize());
		assertEquals(0.21, tl.getTimeAt(10) - 1000, 1e-9);
	}

	@Test(timeout = 60000)
	public void commutateInterleavesThinnedCopies() {
		shell();
		String in = path("com.tmp"), out = path("comm.tmp");
		writeRamp(in, 9, 1.0, 0);
		// /SAVETEMP keeps the thinned part files, named with the part_ prefix inside the temporary
		// folder.
		nm.runCommand("COMMUTATE " + in + " 3 " + out + " \"" + path("part_") + "\" /SAVETEMP");
		DataFile o = new DataFile(M, out);
		o.open();
		assertEquals(2000, o.getType());
		assertEquals(3, o.getFrameSize());
		o.close();
		double[] r = readAll(out);
		assertEquals(Arrays.toString(r), 9, r.length);
		// Frame k holds every 3rd sample starting at k: 0,3,6 then 1,4,7 then 2,5,8.
		double[] want = {0, 3, 6, 1, 4, 7, 2, 5, 8};
		for (int k = 0; k < 9; k++)
			assertEquals(want[k], r[k], 0);
	}

	@Test
	public void plotellipsetesterWritesTheSymbolInItsOwnField() {
		shell();
		String out = path("pe.tmp");
		nm.runCommand("PLOTELLIPSETESTER 1 ECR " + out + " /SYMBOL=CROSS");
		String s = output("LIST " + out);
		// LIST prints record 0 with POS first, and SYMBOL must appear as a separate last field set
		// from /SYMBOL=CROSS.
		assertTrue(s, s.contains("0: {POS=\"[0.0, ") && s.contains(",SYMBOL=CROSS}"));
	}

	@Test
	public void echo2errAndNativeSizes() {
		// Swaps System.err so that the words echo2err prints can be compared. The finally block
		// puts the old stream back.
		PrintStream old = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setErr(new PrintStream(bytes, true));
		try {
			echo2err.main(new String[]{"one", "two"});
		}
		finally {
			System.setErr(old);
		}
		// The two arguments come back joined by one space; trim drops the line ending.
		assertEquals("one two", bytes.toString().trim());
		// without the native library only NATIVE=false is given
		assertEquals("{NATIVE=false}", test_cdefs.getSizeofNativeTypes().toString().replace(" ", ""));
	}
}
