package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The value classes as the shell uses them: a time converted by the TIME command, and a data
 * buffer written to a file with keywords, read back and converted between formats.
 */
public class ValueJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private NeXtMidas shell() {
		return new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
	}

	@Test
	public void timeCommandConvertsTextToSeconds() {
		NeXtMidas nm = shell();
		nm.runCommand("TIMEX 2026:12:12::13:04:05.25 SEC=S T");
		Results res = nm.getMidasContext().results;
		assertEquals(2428232645.25, ((Number)res.get("S")).doubleValue(), 1e-6);
		Time t = (Time)res.get("T");
		assertEquals("2026:12:12::13:04:05.250", t.toString(3));
	}

	@Test
	public void dataAndKeywordsSurviveAFile() throws IOException {
		NeXtMidas nm = shell();
		String name = tmp.getRoot().getPath() + "/ramp.tmp";
		DataFile out = new DataFile(nm.getMidasContext(), name, "1000", "SF", 0);
		out.open(DataFile.OUTPUT);
		out.getKeywordsObject().put("D:GAIN", 2.5);
		out.getKeywordsObject().put("NOTE", "ramp");
		Data d = out.getDataBuffer(5);
		for (int i = 0; i < 5; i++) d.setD(i, i + 0.6);
		out.write(d);
		out.close();

		DataFile in = new DataFile(nm.getMidasContext(), name);
		in.open();
		assertEquals(2.5, in.getKeywordsObject().getD("GAIN", 0.0), 0);
		assertEquals("ramp", in.getKeywordsObject().get("NOTE"));
		Data r = in.getDataBuffer(5);
		assertEquals(5, in.read(r));
		in.close();
		Data l = r.convertTo('L');
		assertEquals("SL", l.getFormat());
		assertTrue(l.equals(new Data(new int[] {1, 2, 3, 4, 5}), 0, 0));
	}
}
