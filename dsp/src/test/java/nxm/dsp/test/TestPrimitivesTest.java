/*
 * Checks that MOVINGAVERAGE, run by name from a shell with SYS and DSP on its path, outputs the
 * mean of each three consecutive samples of a 20-sample float file.
 */
package nxm.dsp.test;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.NeXtMidas;

/** The primitives of nxm.dsp.test, run by name from the shell through the DSP command table. */
public class TestPrimitivesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void movingaverageGivesTheMeanOfEachLengthSamples() {
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath(), "-path=SYS,DSP");
		Midas M = nm.getMidasContext();
		String in = new File(tmp.getRoot(), "in.tmp").getPath(), out = new File(tmp.getRoot(), "ma.tmp").getPath();
		DataFile o = new DataFile(M, in, "1000", "SF", BaseFile.OUTPUT);
		o.open();
		Data d = new Data("SF", 20);
		for (int i = 0; i < 20; i++)
			d.setD(i, i * i % 7);
		o.write(d, 20);
		o.close();
		nm.runCommand("MOVINGAVERAGE IN=" + in + " OUT=" + out + " 3 /TL=8");
		DataFile r = new DataFile(M, out);
		r.open();
		Data v = r.getDataBuffer(20, (byte)'D');
		// A window of 3 over 20 samples has 20-3+1 = 18 full positions.
		assertEquals(18, r.read(v, 20));
		r.close();
		for (int i = 2; i < 20; i++)
			assertEquals((i * i % 7 + (i - 1) * (i - 1) % 7 + (i - 2) * (i - 2) % 7) / 3.0, v.getD(i - 2), 1e-6);
	}
}
