/*
 * Runs shell commands through a NeXtMidas whose aux home is a fresh temporary folder, so bare file
 * names resolve to the same files that path() builds. writeRamp and assertRamp are a matched pair:
 * one writes 300 samples with x delta 0.25 and a SOURCE keyword, and the other reopens a file and
 * checks all three. Any command that must keep the samples can therefore be checked with one call.
 * Other tests cover record files and SORT, CONVERT, a pipe in a macro, IMPORT, ERASE, FILE DETACH,
 * HEADERMOD and FileName parsing.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Files as the shell uses them: a file written by one primitive and read by another, two
 * primitives joined by a pipe, and file names with paths, extensions, qualifiers and option
 * trees.
 */
public class FileJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call builds a new shell whose aux home is this test's folder, so unqualified names such
	 * as rr land there.
	 */
	private NeXtMidas shell() {
		return new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
	}

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/** Writes 300 samples 0, 1, 2, ... with x delta 0.25 and a keyword. */
	private void writeRamp(Midas M, String name) {
		DataFile o = new DataFile(M, name, "1000", "SF", BaseFile.OUTPUT);
		// Set before open so that the value is part of the header that open writes.
		o.setXDelta(0.25);
		o.open();
		Data d = new Data("SF", 300);
		for (int i = 0; i < 300; i++)
			d.setD(i, i);
		o.write(d, 300);
		o.getKeywordsObject().put("SOURCE", "test");
		o.close();
	}

	private static void assertRamp(Midas M, String name) {
		DataFile i = new DataFile(M, name);
		i.open();
		// Size counts elements. Every 37th sample from 0 to 296 is checked, and a further read at
		// the end returns -1.
		assertEquals(300.0, i.getSize(), 0);
		assertEquals(0.25, i.getXDelta(), 0);
		assertEquals("test", i.getKeywordsObject().get("SOURCE"));
		Data r = i.getDataBuffer(300);
		assertEquals(300, i.read(r, 300));
		for (int k = 0; k < 300; k += 37)
			assertEquals(k, r.getD(k), 0);
		assertEquals(-1, i.read(r, 1));
		i.close();
	}

	@Test
	public void fileWrittenByOnePrimitiveIsSortedByAnother() {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String in = path("ramp.tmp"), copy = path("copy.tmp");
		writeRamp(M, in);
		nm.runCommand("SOURCEFILE " + in + " " + copy);
		assertRamp(M, copy);

		String rec = path("rec.tmp"), sorted = path("sorted.tmp");
		// A record file whose records pair an 8-character NAME with a double VALUE. Four records
		// are written as delta, alpha, charlie, bravo with VALUE 0 to 3.
		DataFile o = new DataFile(M, rec, "3000", "NH", BaseFile.OUTPUT);
		o.setSubRecords("NAME|1A,VALUE|SD");
		o.open();
		String[] names = {"delta", "alpha", "charlie", "bravo"};
		for (int k = 0; k < names.length; k++) {
			Table t = new Table();
			t.put("NAME", names[k]);
			t.put("VALUE", k);
			o.writeDataTable(t);
		}
		o.close();
		// Sorted by NAME, the order is alpha(1), bravo(3), charlie(2), delta(0), so record 1
		// carries VALUE 3. Reading past the fourth record returns null.
		nm.runCommand("SORT " + rec + " " + sorted + " NAME");
		DataFile s = new DataFile(M, sorted);
		s.open();
		assertEquals(4.0, s.getSize(), 0);
		assertEquals("alpha", s.getDataTable(0).get("NAME"));
		assertEquals(3.0, ((Number)s.getDataTable(1).get("VALUE")).doubleValue(), 0);
		assertEquals("delta", s.getDataTable(3).get("NAME"));
		assertNull(s.getDataTable(4));
		s.close();
	}

	@Test
	public void convertChangesByteOrderAndTypeButNotSamples() throws IOException {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String in = path("ramp.tmp"), ieee = path("ieee.tmp"), dbl = path("dbl.tmp");
		writeRamp(M, in);
		nm.runCommand("CONVERT IEEE " + in + " " + ieee);
		nm.runCommand("CONVERT DOUBLE " + in + " " + dbl);
		assertRamp(M, ieee);
		assertRamp(M, dbl);
		DataFile i = new DataFile(M, ieee);
		i.open();
		assertEquals("IEEE", i.getDataRep());
		assertEquals("IEEE", i.getHeadRep());
		i.close();
		try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(ieee, "r")) {
			// Data starts after a 512-byte header in 4-byte floats, so sample 1 sits at 516.
			// RandomAccessFile reads big-endian, so reading 1.0 there confirms IEEE data.
			raf.seek(512 + 4);                                  // sample 1 (1.0f), big endian
			assertEquals(1.0f, raf.readFloat(), 0f);
		}
		DataFile d = new DataFile(M, dbl);
		d.open();
		assertEquals("SD", d.getFormat());
		d.close();
	}

	@Test
	public void pipeCarriesDataBetweenTwoPrimitives() throws IOException {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		String in = path("ramp.tmp"), out = path("piped.tmp");
		writeRamp(M, in);
		File mm = tmp.newFile("pipe.mm");
		// The macro sends the ramp into pipe _ramp and then from the pipe to the output file. Once
		// the pipe is off, it must be gone from M.pipes, where its name is stored upper-cased.
		try (FileWriter w = new FileWriter(mm)) {
			w.write("startmacro\n  pipe on\n  sourcefile " + in + " _ramp\n  sourcefile _ramp " + out
					+ "\n  pipe off\nendmacro\n");
		}
		nm.runCommand("%pipe /MFN=" + mm.getPath());
		assertRamp(M, out);
		assertNull("pipe left behind", M.pipes.get("_RAMP"));
	}

	@Test
	public void eraseRemovesHeaderAndDetachedData() throws IOException {
		// IMPORT/F of 32 zero bytes writes a header rr.tmp plus data rr.det; ERASE must remove
		// both files.
		java.nio.file.Files.write(tmp.newFile("raw.dat").toPath(), new byte[32]);
		NeXtMidas nm = shell();
		nm.runCommand("IMPORT/F raw.dat rr FORMAT=SF");
		assertTrue(new File(path("rr.det")).exists());
		nm.runCommand("ERASE rr");
		assertTrue(!new File(path("rr.tmp")).exists() && !new File(path("rr.det")).exists());
	}

	@Test
	public void detachedDataKeepsItsExtension() throws IOException {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		writeRamp(M, path("b.tmp"));
		// The detached data takes the given extension, and the header still reads as the same
		// ramp.
		nm.runCommand("FILE DETACH b xdat");
		assertTrue(new File(path("b.xdat")).exists());
		assertRamp(M, path("b.tmp"));
		java.nio.file.Files.write(tmp.newFile("raw.dat").toPath(), new byte[] {0, 0, (byte)0xC0, 0x3F});
		// With an empty output name, the header takes the input's root, raw.tmp; its four data
		// bytes read back as 1.5.
		nm.runCommand("IMPORT/F raw.dat \"\" FORMAT=SF");
		DataFile i = new DataFile(M, path("raw.tmp"));
		i.open();
		assertEquals(1.5, i.getData(0).getD(0), 0);
		i.close();
	}

	@Test
	public void detachWithDataCopyPointsTheHeaderAtTheCopy() {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		writeRamp(M, path("c.tmp"));
		nm.runCommand("FILE DETACH/D c");
		// 300 samples of 4 bytes make 1200 bytes of detached data.
		assertEquals(1200, new File(path("c.det")).length());
		assertRamp(M, path("c.tmp"));
	}

	@Test
	public void headermodCreateKeepsSizeAndDetachedData() throws IOException {
		java.nio.file.Files.write(tmp.newFile("raw.det").toPath(), new byte[16]);
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		// 100 CF elements of 8 bytes give 800 bytes. With /DETACH, an existing raw.det must keep
		// its 16 bytes.
		nm.runCommand("HEADERMOD/CREATE h SIZE=100 FORMAT=CF XDELTA=0.5");
		nm.runCommand("HEADERMOD/CREATE/DETACH raw SIZE=4 FORMAT=SF");
		DataFile h = new DataFile(M, path("h.tmp"));
		h.open();
		assertEquals(800.0, h.getDataSize(), 0);
		h.close();
		assertEquals(16, new File(path("raw.det")).length());
	}

	@Test
	public void headermodFormatAndSubsizeKeepTheDataSize() {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		writeRamp(M, path("a.tmp"));
		writeRamp(M, path("b.tmp"));
		// Changing the format to CF or the subsize to 3 changes how the data is split into
		// elements, but the 1200 bytes stay.
		nm.runCommand("HEADERMOD a FORMAT=CF");
		nm.runCommand("HEADERMOD b SUBSIZE=3");
		for (String f : new String[] {"a.tmp", "b.tmp"}) {
			DataFile d = new DataFile(M, path(f));
			d.open();
			assertEquals(1200.0, d.getDataSize(), 0);
			d.close();
		}
	}

	@Test
	public void headermodViewEndsTheKeywordsAtTheAdjunct() {
		NeXtMidas nm = shell();
		writeRamp(nm.getMidasContext(), path("v.tmp"));
		String s = ShellStartTest.output(nm, "HEADERMOD/VIEW v");
		assertEquals(s, 12, s.split("\nKeywords ").length - 1);     // bytes 164 to 255: 11 of 8 and 1 of 4
	}

	@Test
	public void convertInPlaceKeepsTheSamples() {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		writeRamp(M, path("e.tmp"));
		// Converting in place in each direction must keep every sample.
		nm.runCommand("CONVERT IEEE e");
		assertRamp(M, path("e.tmp"));
		nm.runCommand("CONVERT EEEI e");
		assertRamp(M, path("e.tmp"));
	}

	@Test
	public void convertPackedCountsItsBits() {
		NeXtMidas nm = shell();
		Midas M = nm.getMidasContext();
		DataFile o = new DataFile(M, path("p.tmp"), "1000", "SB", BaseFile.OUTPUT);
		o.open();
		Data d = new Data("SB", 6);
		for (int i = 0; i < 6; i++)
			d.setD(i, i - 2);
		o.write(d, 6);
		o.close();
		// Six SB bytes (-2 to 3) become six bits, a data size of 0.75 bytes. The size stays 6, so
		// a read asking for 8 returns 6.
		nm.runCommand("CONVERT PACKED p pk");
		DataFile i = new DataFile(M, path("pk.tmp"));
		i.open();
		assertEquals(0.75, i.getDataSize(), 0);
		assertEquals(6.0, i.getSize(), 0);
		assertEquals(6, i.read(i.getDataBuffer(8), 8));
		i.close();
	}

	@Test
	public void blue2jsonFindsAFileOfTheAuxArea() throws IOException {
		NeXtMidas nm = shell();
		writeRamp(nm.getMidasContext(), path("j.tmp"));
		nm.runCommand("CONVERT BLUE2JSON j j.json");
		String s = new String(java.nio.file.Files.readAllBytes(new File(path("j.json")).toPath()));
		// The JSON output must hold the x delta and the first samples of the ramp.
		assertTrue(s, s.contains("\"XDelta\":0.25") && s.contains("\"FILEDATA\":[0,1,2,"));
	}

	@Test
	public void fileNamesSplitIntoPathRootExtensionAndQualifiers() {
		// The path, root and qualifiers in braces are split apart; the all-upper extension TMP is
		// made lower case.
		FileName fn = new FileName("/data/run/Run1.TMP{PROT=0,AUX=RAM}");
		assertEquals("/data/run/", fn.getPath());
		assertEquals("Run1", fn.getRoot());
		assertEquals("tmp", fn.getExt());                       // upper case only: made lower
		assertEquals("/data/run/Run1.tmp", fn.getFullName());
		assertEquals("RAM", fn.getQualifier("AUX"));
		// a name the shell upper-cased is made lower case; the path is kept
		FileName up = new FileName("/Data/RUN2.TMP");
		assertEquals("/Data/run2.tmp", up.getFullName());
		assertEquals("RUN2.TMP", new FileName("RUN2.TMP", true).getFullName());
		// pipes and URLs
		assertTrue(new FileName("_P1").isPipe());
		assertEquals("http://host/a/", new FileName("http://host/a/b.txt").getPath());
		// an option tree name resolves to the area of that tree
		FileName cnf = new FileName("nxm.sys.cfg.commands.cnf");
		assertEquals("commands", cnf.getRoot());
		assertEquals("cnf", cnf.getExt());
		// Backslashes are turned into slashes so the check holds with either separator.
		assertTrue(cnf.getPath(), cnf.getPath().replace('\\', '/').endsWith("nxm/sys/cfg/"));
		// terminatePath adds the missing trailing slash, and addPathDir joins parts without
		// doubling the slash.
		assertEquals("a/b/", FileName.terminatePath("a/b"));
		assertEquals("a/b/c/", FileName.addPathDir("a/b/", "/c"));
	}

}
