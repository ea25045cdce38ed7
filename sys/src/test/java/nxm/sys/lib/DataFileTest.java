/*
 * Exercises data files end to end through one shared shell context: each test writes a file into
 * its own temporary folder with an output DataFile, reopens it by name with an input DataFile, and
 * checks the header fields, keywords and samples that come back. Several tests instead run shell
 * commands that write or read such files, then inspect the result the same way. The static context
 * is set up once before any test runs. Every open here is paired with close, so the header and
 * data are on disk before the file is read again.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Data files: the header written and read back, record (type 3000) files, conversion of the
 * data type and byte order on read and write, and the end of a file.
 */
public class DataFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by every test; set once in shell() before the first test and never reassigned.
	 */
	private static Midas M;

	@BeforeClass
	public static void shell() {
		// The instance is not kept; it is created before the context is fetched.
		new NeXtMidas();
		M = Shell.getMidasContext();
	}

	private String path(String name) {
		// JUnit creates the rule's folder fresh for each test and deletes it afterward, so names
		// like rec.tmp never collide between tests.
		return new File(tmp.getRoot(), name).getPath();
	}

	/** Writes n floats 0, 1.5, 3, ... to a type 1000 file. */
	private void writeRamp(String name, String format, int n) {
		// Header fields are set before open. The keywords are put after the write and still reach
		// the file because close runs last, as headerAndKeywordsRoundTrip shows by reading COMMENT
		// and GAIN back.
		DataFile o = new DataFile(M, name, "1000", format, BaseFile.OUTPUT);
		o.setXStart(10);
		o.setXDelta(0.5);
		o.setXUnits(1);
		o.setTimeCode(1000);
		o.open();
		Data d = new Data("SD", n);
		for (int i = 0; i < n; i++)
			d.setD(i, i * 1.5);
		assertEquals(n, o.write(d, n));
		o.getKeywordsObject().put("COMMENT", "ramp");
		o.getKeywordsObject().put("GAIN", 3.25);
		o.close();
	}

	// ---------------------------------------------------------------- header

	@Test
	public void headerAndKeywordsRoundTrip() throws IOException {
		String f = path("ramp.tmp");
		writeRamp(f, "SF", 100);
		// 512 header + 400 data, extended header from the next 512-byte block
		File file = new File(f);
		// 100 SF samples end at byte 912, so the extended header starts at the next 512-byte
		// boundary, 1024, and must hold at least 8 bytes.
		assertTrue(file.length() >= 1024 + 8);
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			byte[] hb = new byte[512];
			raf.readFully(hb);
			assertEquals("BLUE", new String(hb, 0, 4));
			assertEquals("SF", new String(hb, 52, 2));
			byte rep = Data.getRep(new String(hb, 4, 4));
			// The raw header is wrapped as a byte buffer and given the file's own representation,
			// so unpack reads multi-byte fields in the byte order the writer used.
			Data h = new Data(hb, 0, 512, (byte)'B', 1);
			h.rep = rep;
			// The offsets follow from the asserted values: 48 holds the type, 32 the data start
			// right after the header, 40 the data size in bytes (100 samples times 4 is 400), and
			// 264 the X delta.
			assertEquals(1000, h.unpackL(48));
			assertEquals(512.0, h.unpackD(32), 0);
			assertEquals(400.0, h.unpackD(40), 0);
			assertEquals(2, h.unpackL(24));                     // extended header at block 2
			assertEquals(0.5, h.unpackD(264), 0);
		}
		DataFile i = new DataFile(M, f);
		i.open();
		assertEquals(1000, i.getType());
		assertEquals("SF", i.getFormat());
		assertEquals(100.0, i.getSize(), 0);
		assertEquals(10.0, i.getXStart(), 0);
		assertEquals(0.5, i.getXDelta(), 0);
		assertEquals(1, i.getXUnits());
		assertEquals(1000.0, i.getTimeCode(), 0);
		assertEquals("ramp", i.getKeywordsObject().get("COMMENT"));
		assertEquals(3.25, i.getKeywordsObject().getD("GAIN", 0.0), 0);
		// The IO main keyword is not put by writeRamp, so the writer is expected to add it.
		assertEquals("NeXtMidas", i.keywords.getMain("IO"));
		i.close();
		// the same header through the header reader
		DataFileHeader h = new DataFileHeader(i);
		assertEquals(1000, h.getType());
		assertEquals(400.0, h.getDataSize(), 0);
		assertEquals("ramp", h.getExtendedHeaderKeywords().get("COMMENT"));
	}

	@Test
	public void recordFileKeepsLongNamesAndManySubrecords() {
		String f = path("rec.tmp");
		DataFile o = new DataFile(M, f, "3000", "NH", BaseFile.OUTPUT);
		StringBuilder defs = new StringBuilder("NAME|1A,VALUE|SD,MAXSPURFREQ|SL");
		for (int i = 0; i < 30; i++)
			defs.append(",C").append(i).append("|SI");
		o.setSubRecords(defs.toString());
		// The record length is the sum of the field sizes: 8 for 1A, 8 for SD, 4 for SL, and 2 for
		// each of the 30 SI fields, 80 bytes in all.
		assertEquals(8 + 8 + 4 + 30 * 2, o.getRecLength());
		o.open();
		for (int k = 0; k < 3; k++) {
			Table t = new Table();
			t.put("NAME", "row" + k);
			t.put("VALUE", 0.25 * k);
			t.put("MAXSPURFREQ", 1000 + k);
			t.put("C29", 7 * k);
			// Only four of the 33 fields are set, yet each call reports one record written.
			assertEquals(1, o.writeDataTable(t));
		}
		o.close();

		DataFile i = new DataFile(M, f);
		i.open();
		assertEquals(3000, i.getType());
		assertEquals(33, i.getSubSize());
		assertEquals(3.0, i.getSize(), 0);
		assertEquals("MAXSPURFREQ", i.getRecName(2));
		// MAXSPURFREQ follows NAME and VALUE, 8 bytes each, so its offset is 16.
		assertEquals(16, i.getRecOffset(2));
		Table r = i.getDataTable(2);
		assertEquals("row2", r.get("NAME"));
		assertEquals(0.5, ((Number)r.get("VALUE")).doubleValue(), 0);
		assertEquals(1002.0, ((Number)r.get("MAXSPURFREQ")).doubleValue(), 0);
		// Row 2 was written with C29 set to 7 times 2, which is 14.
		assertEquals(14.0, ((Number)r.get("C29")).doubleValue(), 0);
		// Only records 0 to 2 exist, so index 3 yields null rather than throwing.
		assertNull(i.getDataTable(3));
		i.close();
	}

	// ---------------------------------------------------------------- conversion

	@Test
	public void typeIsConvertedOnReadAndWrite() {
		String f = path("ints.tmp");
		DataFile o = new DataFile(M, f, "1000", "SI", BaseFile.OUTPUT);
		o.open();
		Data d = new Data("SD", 4);
		d.setD(0, 1.4);
		d.setD(1, -2.6);
		d.setD(2, 32767);
		d.setD(3, 5);
		o.write(d, 4);                                          // doubles stored as 2-byte ints
		o.close();
		// Four 2-byte ints add 8 bytes after the 512-byte header, and nothing else follows them.
		assertEquals(512 + 8, new File(f).length());

		DataFile i = new DataFile(M, f);
		i.open();
		assertEquals('I', i.getFormatType());
		// The buffer is asked for as float while the file holds ints, so read converts each
		// element.
		Data r = i.getDataBuffer(4, (byte)'F');
		assertEquals(4, i.read(r, 4));
		assertEquals('F', r.type);
		// 1.4 comes back as 1 and -2.6 as -3, so writing to SI rounds to the nearest value; 32767
		// fits exactly.
		assertArrayEquals(new float[] {1, -3, 32767, 5}, r.castF(true), 0f);
		i.close();
	}

	@Test
	public void bigEndianDataReadsBackOnAnyMachine() {
		String f = path("ieee.tmp");
		DataFile o = new DataFile(M, f, "1000", "CF", BaseFile.OUTPUT);
		// Set before open, so the header records IEEE and the reader takes the byte order from it
		// rather than from the machine.
		o.setDataRep("IEEE");
		o.open();
		Data d = new Data("CF", 2);
		// Two CF elements hold four floats, so indices 0 to 3 address the real and imaginary parts
		// in turn.
		for (int i = 0; i < 4; i++)
			d.setD(i, i + 0.5);
		o.write(d, 2);
		o.close();

		DataFile i = new DataFile(M, f);
		i.open();
		assertEquals("IEEE", i.getDataRep());
		assertEquals(2, i.getSPA());
		Data r = i.getDataBuffer(2);
		assertEquals(2, i.read(r, 2));
		// castD flattens each complex element into its two scalars.
		assertArrayEquals(new double[] {0.5, 1.5, 2.5, 3.5}, r.castD(true), 0);
		i.close();
	}

	// ---------------------------------------------------------------- end of file

	@Test
	public void readsStopAtTheEndOfTheFile() {
		String f = path("eof.tmp");
		writeRamp(f, "SF", 10);
		DataFile i = new DataFile(M, f);
		i.open();
		Data r = i.getDataBuffer(4);
		assertEquals(4, i.read(r, 4));
		assertEquals(4, i.read(r, 4));
		assertEquals(2, i.read(r, 4));                          // a short read at the end
		// The third read holds samples 8 and 9, so index 1 is 9 times 1.5, which is 13.5.
		assertEquals(13.5, r.getD(1), 0);
		// Once the data is used up, read returns -1, not 0.
		assertEquals(-1, i.read(r, 4));
		assertEquals(1, i.seek(9.0));
		// After the seek to element 9 only one element remains.
		assertEquals(1, i.read(r, 4));
		byte[] b = new byte[8];
		// The byte-level read also returns -1 at the end.
		assertEquals(-1, i.read(b, 0, 8));
		i.close();
	}

	@Test
	public void protectedFileIsOnlyRewrittenWithProtZero() {
		String f = path("prot.tmp");
		writeRamp(f, "SF", 4);
		DataFile p = new DataFile(M, f);
		p.open(BaseFile.INOUT);
		// close stores the flag, so a later output open of the same name throws a MidasException.
		p.setProtected(true);
		p.close();
		try {
			writeRamp(f, "SF", 2);
			// Reached only if the protected file was overwritten.
			assertTrue("protected file was overwritten", false);
		}
		catch (MidasException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("protected"));
		}
		// The PROT=0 qualifier lets the file open for update while the flag still reads true and
		// the 4 samples remain.
		DataFile u = new DataFile(M, f + "{PROT=0}");
		u.open(BaseFile.INOUT);
		assertTrue(u.getProtected());
		assertEquals(4.0, u.getSize(), 0);
		u.setProtected(false);
		u.close();
		// With the flag cleared, the ramp writer may replace the file with 2 samples.
		writeRamp(f, "SF", 2);
		DataFile i = new DataFile(M, f);
		i.open();
		assertEquals(2.0, i.getSize(), 0);
		i.close();
	}

	@Test
	public void missingInputFileIsAnErrorUnlessOptional() {
		DataFile i = new DataFile(M, path("none.tmp"));
		try {
			i.open(BaseFile.INPUT);
			assertTrue("no error for a missing file", false);
		}
		catch (MidasException e) {
			// A plain INPUT open reports the missing file as the cause of a MidasException.
			assertTrue(e.getCause() instanceof BaseFile.CouldNotFindException);
		}
		// Adding OPTIONAL turns the same case into a false return instead.
		assertFalse(new DataFile(M, path("none.tmp")).open(BaseFile.INPUT | BaseFile.OPTIONAL));
	}

	// ---------------------------------------------------------------- open flags, format lists, names

	@Test
	public void openFlagsFormatListsAndClassNames() {
		// open(flags) with no direction keeps the output direction the file was made with
		String f = path("keep.tmp");
		DataFile o = new DataFile(M, f, "1000", "SF", BaseFile.OUTPUT);
		assertTrue(o.open(0x20000));
		assertTrue(o.isOutput);
		o.close();
		assertTrue(new File(f).exists());
		// 0x40: an optional file that was not named stays closed
		DataFile none = new DataFile(M, "", "1000", "SF", 0x40 | BaseFile.OUTPUT);
		assertFalse(none.open());
		assertFalse(none.isOpen());
		// "-#" takes any mode of numeric data; a leading '-' excludes a format
		assertTrue(DataFile.checkFormat("VF", "-#"));
		assertFalse(DataFile.checkFormat("SA", "-#"));
		assertTrue(DataFile.checkFormat("SB", "S#,-SP"));
		assertFalse(DataFile.checkFormat("SP", "S#,-SP"));
		// An exclusion wins over a wildcard: CD matches C# but is listed with a leading '-'.
		assertFalse(DataFile.checkFormat("CD", "S#,C#,-SD,-CD"));
		// a class name nxm.OPT.AREA.ROOT has no extension until one is set
		BaseFile b = new BaseFile(M, "nxm.sys.lib.DataFile");
		b.setExt("class");
		assertEquals("DataFile.class", b.getName().getName());
		// Backslashes are turned into slashes so the path check holds on Windows as well.
		assertTrue(b.getName().getPath().replace('\\', '/').endsWith("sys/lib/"));
	}

	// ---------------------------------------------------------------- commands that write and read data files

	@Test
	public void convertT2BWithOneFieldWritesType1000OfItsFormat() throws IOException {
		File t = tmp.newFile("s.txt");
		java.nio.file.Files.write(t.toPath(), "  1.5\n -2.25\n  8\n".getBytes());
		// The text has one value per line; the output is expected to be a type 1000 SD file.
		Shell.runCommand(M, "CONVERT T2B IN=" + t.getPath() + " OUT=" + path("s.tmp") + " FORM=D20");
		DataFile i = new DataFile(M, path("s.tmp"));
		i.open();
		assertEquals(1000, i.getType());
		assertEquals("SD", i.getFormat());
		Data d = i.getDataBuffer(3);
		assertEquals(3, i.read(d, 3));
		assertArrayEquals(new double[] { 1.5, -2.25, 8 }, d.castD(true), 0);
		i.close();
	}

	@Test
	public void t5PathGeneratorWritesType5000() {
		Shell.runCommand(M, "T5PATHGENERATOR ELEM=4 RF=ECR OUT=" + path("t5.tmp"));
		DataFile i = new DataFile(M, path("t5.tmp"));
		i.open();
		assertEquals(5000, i.getType());
		// ELEM=4 is expected to give a file of 4 elements.
		assertEquals(4.0, i.getSize(), 0);
		i.close();
	}

	@Test
	public void sddsFileRoundTripKeepsEverySample() {
		String in = path("in16.tmp");
		DataFile o = new DataFile(M, in, "1000", "SI", BaseFile.OUTPUT);
		o.open();
		Data d = new Data("SI", 1024);
		for (int k = 0; k < 1024; k++)
			d.setD(k, k * 37 % 65536 - 32768);
		o.write(d, 1024);
		o.close();
		// The samples go out to SDDS and back into a new file; every one of them must survive both
		// steps unchanged.
		Shell.runCommand(M, "SINKSDDS IN=" + in + " OUT=" + path("sdds.tmp"));
		Shell.runCommand(M, "SOURCESDDS IN=" + path("sdds.tmp") + " OUT=" + path("back.tmp"));
		DataFile i = new DataFile(M, path("back.tmp"));
		i.open();
		Data r = i.getDataBuffer(1024);
		assertEquals(1024, i.read(r, 1024));
		assertArrayEquals(d.castD(true), r.castD(true), 0);
		i.close();
	}

	@Test
	public void icePacketsOfOneLongWriteReadBack() {
		String f = path("ice.tmp");
		DataFile o = new DataFile(M, f, "1000", "SB", BaseFile.OUTPUT);
		// The packet writer must split the single write of nine 16-byte blocks, and the reader
		// must give back exactly the same bytes.
		o.setPacketHandler(new ICEPacket("SB", 16, ICEPacket.FIXED));
		o.open();
		byte[] b = new byte[16 * 9];                            // nine packets in one write
		for (int k = 0; k < b.length; k++) b[k] = (byte)k;
		assertEquals(b.length, o.write(b, 0, b.length));
		o.close();
		DataFile i = new DataFile(M, f);
		i.open();
		byte[] r = new byte[b.length];
		assertEquals(b.length, i.read(r, 0, r.length));
		assertArrayEquals(b, r);
		i.close();
	}

	@Test
	public void statusStoresHeaderValuesByTheirShortNames() {
		String f = path("st.tmp");
		writeRamp(f, "SF", 4);
		// The X start and delta are stored under S6 and D6; writeRamp set them to 10 and 0.5.
		Shell.runCommand(M, "STATUS FILE=" + f + " XS=S6 XD=D6");
		assertEquals(10.0, M.results.getD("S6"), 0);
		assertEquals(0.5, M.results.getD("D6"), 0);
	}

	@Test
	public void convertVaxWritesVaxFloatsAndLittleEndianIntegers() throws IOException {
		String[][] cases = { { "SF", "0xC040000000C10000" }, { "SD", "0xC04000000000000000C1000000000000" }, { "SL", "0x02000000FEFFFFFF" } };
		for (String[] c : cases) {
			DataFile o = new DataFile(M, path("a.tmp"), "1000", c[0], BaseFile.OUTPUT);
			o.open();
			// The same values, 1.5 and -2, go in every case; SL stores 1.5 as 2, hence the choice
			// in the expected array below.
			o.write(new Data(new double[] { 1.5, -2 }), 2);
			o.close();
			Shell.runCommand(M, "CONVERT VAX " + path("a.tmp") + " " + path("v.tmp"));
			byte[] b = java.nio.file.Files.readAllBytes(new File(path("v.tmp")).toPath());
			// Compares the bytes that follow the 512-byte header, one byte for each pair of hex
			// digits: a string of 18 characters gives 18/2-1 = 8 bytes.
			assertEquals(c[1], Convert.bb2hex(b, 512, c[1].length() / 2 - 1));
			DataFile i = new DataFile(M, path("v.tmp"));
			i.open();
			Data r = i.getDataBuffer(2, (byte)'D');
			assertEquals(2, i.read(r, 2));
			assertArrayEquals(new double[] { c[0].equals("SL") ? 2 : 1.5, -2 }, r.castD(true), 0);
			i.close();
		}
	}

	@Test
	public void nativeDataRepQualifierWritesTheMachineRepName() throws IOException {
		Shell.runCommand(M, "HEADERMOD/CREATE " + path("n.tmp") + "{DATAREP=NATIVE} SIZE=4 FORMAT=SF");
		byte[] b = java.nio.file.Files.readAllBytes(new File(path("n.tmp")).toPath());
		String rep = DataFile.repName(Data.NATIVE_REP);
		// The name sits in header bytes 8 to 11; trim removes any padding.
		assertEquals(rep, new String(b, 8, 4).trim());
		DataFile i = new DataFile(M, path("n.tmp"));
		i.open();
		assertEquals(rep, i.getDataRep());
		i.close();
	}

	@Test
	public void zeroDeltaFilesGoThroughAPipe() throws IOException {
		double[] v = { 1, 2, 3, 4, 5, 6.5 };
		StringBuilder mm = new StringBuilder("startmacro\n");
		for (int fs = 0; fs < 6; fs += 3) {                    // type 1000 of X delta 0, type 2000 of Y delta 0
			DataFile o = new DataFile(M, path("z" + fs + ".tmp"), "1000", "SF", BaseFile.OUTPUT);
			o.setFrameSize(fs);
			o.setDelta(0.0);
			o.open();
			// With frame size 0 this writes six elements; with frame size 3 it writes two frames
			// of three.
			o.write(new Data(v), 6 / Math.max(1, fs));
			o.close();
			// Each pass sends the file through the pipe _p0 or _p3 into a second file, so the zero
			// delta has to survive the pipe and the rewrite.
			mm.append("pipe on\nsourcefile file:" + path("z" + fs) + " _p" + fs + "\nsourcefile _p" + fs + " file:" + path("o" + fs) + "\npipe off\n");
		}
		java.nio.file.Files.write(new File(path("zp.mm")).toPath(), (mm + "endmacro\n").getBytes());
		Shell.runCommand(M, "%m /MFN=" + path("zp.mm"));
		for (int fs = 0; fs < 6; fs += 3) {
			DataFile i = new DataFile(M, path("o" + fs + ".tmp"));
			i.open();
			// The zero delta must still be there after the pipe.
			assertEquals(0.0, i.getDelta(), 0);
			Data r = i.getDataBuffer(6 / Math.max(1, fs));
			assertEquals(r.size, i.read(r, r.size));
			assertArrayEquals(v, r.castD(true), 0);
			i.close();
		}
	}
}
