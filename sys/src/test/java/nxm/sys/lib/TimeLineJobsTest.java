/*
 * Writes small data files with a time line through DataFile, then reads them back with shell
 * commands and with the file's own look-ups. The first test writes four blocks with a 5 s jump and
 * checks the STATUS /TIME listing, the TIMELINEISVALID result and the time of given elements. The
 * second checks a row of the CSV that TIMELINEISVALID writes.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The time line of a data file from the commands that use it: written with the data,
 * listed by STATUS /TIME, checked by TIMELINEISVALID and followed by the file's time look-ups.
 */
public class TimeLineJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void timeLineWrittenListedAndValidated() throws IOException {
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		File f = new File(tmp.getRoot(), "tl.tmp");
		Time t0 = new Time("2026:01:01::00:00:00");
		DataFile df = new DataFile(nm.getMidasContext(), f.getPath(), "1000", "SF", BaseFile.OUTPUT);
		// An xdelta of 0.001 gives 1 ms per element.
		df.setXDelta(0.001);
		df.setTimeCode(t0.getSec());
		df.open();
		float[] v = new float[100];
		for (int k = 0; k < 4; k++) {
			// a jump of 5 s before the third block
			df.setTimeAt(Time.add(t0, k * 0.1 + (k >= 2 ? 5 : 0)), TimeLine.NotifyInvalidEntry.WARNING);
			// Each block holds 100 elements, so block k starts at element 100k; the times given
			// are 0, 0.1, 5.2 and 5.3 s after t0.
			df.write(new Data(v));
		}
		df.close();
		String out = ShellStartTest.output(nm, "STATUS \"" + f.getPath() + "\" /TIME",
				"TIMELINEISVALID \"" + f.getPath() + "\" RESULT=OK");
		// The listing must show the entry at the jump, 5.2 s after t0.
		assertTrue(out, out.contains("2026:01:01::00:00:05.2"));
		assertEquals(out, Boolean.TRUE, nm.getMidasContext().results.get("OK"));
		DataFile in = new DataFile(nm.getMidasContext(), f.getPath());
		in.open();
		// Element 150 at 1 ms per element lies 0.15 s after t0, before the jump.
		assertEquals(0.15, in.getTimeAt(150.0, new Time()).diff(t0), 1e-9);
		// Element 250 lies 50 elements after the jump entry at element 200 and 5.2 s, giving 5.25
		// s.
		assertEquals(5.25, in.getTimeAt(250.0, new Time()).diff(t0), 1e-6);   // kept to the microsecond
		in.close();
	}

	@Test
	public void timeLineIsValidExpectsTimesFromTheElementDelta() throws IOException {
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		File f = new File(tmp.getRoot(), "sd.tmp"), csv = new File(tmp.getRoot(), "sd.csv");
		Time t0 = new Time("2026:01:01::00:00:00");
		DataFile df = new DataFile(nm.getMidasContext(), f.getPath(), "1000", "SD", BaseFile.OUTPUT);
		// At 0.5 s per element and 10 elements per block, the second block starts 5 s in by the
		// element delta, but it is given 6 s.
		df.setXDelta(0.5);
		df.setTimeCode(t0.getSec());
		df.open();
		for (int k = 0; k < 2; k++) {
			df.setTimeAt(Time.add(t0, k * 6.0), TimeLine.NotifyInvalidEntry.WARNING);
			df.write(new Data(new double[10]));
		}
		df.close();
		nm.runCommand("TIMELINEISVALID \"" + f.getPath() + "\" CSVOUT=\"" + csv.getPath() + "\"");
		String row = java.nio.file.Files.readAllLines(csv.toPath()).get(2);
		// Row 2 of the CSV must show the 5.000 s expected from the element delta and the delta
		// 0.5.
		assertTrue(row, row.contains("2026:01:01::00:00:05.000") && row.contains(",0.5,"));   // element 10 at 10*0.5 s
	}
}
