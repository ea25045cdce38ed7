/*
 * Builds small binary and text files in a temporary folder, then drives the shell through run with
 * STATUS, FILE OPEN, INVOKE and CONVERT commands and checks the objects those commands store in
 * the results table. The static writers lay out shape and dbf bytes by hand and are public, so
 * other tests can build the same files. One NeXtMidas shell is made on the first run call and kept
 * for the rest of the test. result therefore works only after a run, and tests that build a
 * DataFile call run() with no commands first to get a context.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File types read by the shell's commands: STATUS and FILE OPEN pick the file class by
 * extension (shape with its dbf table, dbf, GeoJSON, image, zip, jar, tar); CONVERT BLUE2IMG writes an
 * image.
 */
public class FileTypesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Null until the first run call, then shared by every later call in the same test.
	 */
	private NeXtMidas nm;

	private String run(String... cmds) throws IOException {
		// Pointing the aux home at the temporary folder gives each test an empty home of its own.
		if (nm == null) nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		return ShellStartTest.output(nm, cmds);
	}

	private Object result(String name) {
		// Commands such as STATUS X=T or INVOKE ROW store their answers in the results table under
		// the names they are given.
		return nm.getMidasContext().results.get(name);
	}

	private String path(String name) {
		// Quoting keeps a path with spaces as one command argument.
		return "\"" + new File(tmp.getRoot(), name).getPath() + "\"";
	}

	/** A shape file of a square polygon (0..1 x 0..1), a multipoint (not read) and a point (5,6). */
	public static void writeShape(File shp) throws IOException {
		writeShape(shp, true);
	}

	/** A shape file of the square polygon, and with others also the multipoint and the point. */
	public static void writeShape(File shp, boolean others) throws IOException {
		// Sizes: a 100-byte file header, the polygon record 136 (8 header + 4 type + 32 box + 4
		// parts + 4 points + 4 part start + 5 points × 16), the multipoint 64 and the point 28, so
		// with others the file is 328 bytes.
		ByteBuffer b = ByteBuffer.allocate(100 + 136 + (others ? 64 + 28 : 0));
		// The length field counts 16-bit words, so 328 bytes gives 164; this field and offset 0
		// are big endian, the rest of the header little endian.
		b.order(ByteOrder.BIG_ENDIAN).putInt(0, 9994).putInt(24, b.capacity() / 2);
		// Shape type 5 is what STATUS reports as Polygon in the test below.
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 5);
		// The header box (xmin, ymin, xmax, ymax) grows to 5,6 when the point (5,6) is written,
		// and is the unit square otherwise.
		b.putDouble(36, 0).putDouble(44, 0).putDouble(52, others ? 5 : 1).putDouble(60, others ? 6 : 1);
		b.position(100);
		// Record header: number 1 and a content length of 64 words (128 bytes), both big endian.
		b.order(ByteOrder.BIG_ENDIAN).putInt(1).putInt(64);
		// Polygon content: type 5, box 0..1, one part, five points, with the part starting at
		// point 0.
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(5).putDouble(0).putDouble(0).putDouble(1).putDouble(1).putInt(1).putInt(5).putInt(0);
		// A closed ring: the fifth point repeats the first.
		double[] xy = { 0, 0, 0, 1, 1, 1, 1, 0, 0, 0 };
		for (double v : xy) b.putDouble(v);
		if (others) {
			// Record 2 has 28 words (56 bytes): type 8, a box, a count of 1 and one point at
			// (9,9).
			b.order(ByteOrder.BIG_ENDIAN).putInt(2).putInt(28);
			b.order(ByteOrder.LITTLE_ENDIAN).putInt(8).putDouble(9).putDouble(9).putDouble(9).putDouble(9).putInt(1).putDouble(9).putDouble(9);
			// Record 3 has 10 words (20 bytes): type 1, then x 5 and y 6.
			b.order(ByteOrder.BIG_ENDIAN).putInt(3).putInt(10);
			b.order(ByteOrder.LITTLE_ENDIAN).putInt(1).putDouble(5).putDouble(6);
		}
		Files.write(shp.toPath(), b.array());
	}

	/** A dbf table with NAME (C 10), POP (N 6) and DAY (D) and the given rows. */
	public static void writeDbf(File dbf, String[][] rows) throws IOException {
		String[] names = { "NAME", "POP", "DAY" };
		char[] types = { 'C', 'N', 'D' };
		int[] lens = { 10, 6, 8 };
		// A record is one deletion-flag byte plus 10 + 6 + 8 field bytes = 25; data starts after
		// the 32-byte header, three 32-byte descriptors and a one-byte terminator, at 129.
		int recSize = 1 + 10 + 6 + 8, start = 32 + 3 * 32 + 1;
		ByteBuffer b = ByteBuffer.allocate(start + rows.length * recSize).order(ByteOrder.LITTLE_ENDIAN);
		// Version byte, record count, header length and record length, little endian.
		b.put(0, (byte) 3).putInt(4, rows.length).putShort(8, (short) start).putShort(10, (short) recSize);
		for (int f = 0; f < 3; f++) {
			byte[] n = names[f].getBytes(StandardCharsets.US_ASCII);
			for (int i = 0; i < n.length; i++) b.put(32 + 32 * f + i, n[i]);
			// In each descriptor the name fills bytes 0..10, the type sits at 11 and the length at
			// 16.
			b.put(32 + 32 * f + 11, (byte) types[f]).put(32 + 32 * f + 16, (byte) lens[f]);
		}
		// Ends the descriptor list at byte 128.
		b.put(start - 1, (byte) 0x0D);
		for (int r = 0; r < rows.length; r++) {
			// The leading space is the not-deleted flag; NAME is left aligned, POP and DAY right
			// aligned. Each value must fit its width, because a longer one shifts the later fields
			// and can run past the buffer.
			String rec = " " + String.format("%-10s%6s%8s", rows[r][0], rows[r][1], rows[r][2]);
			byte[] rb = rec.getBytes(StandardCharsets.US_ASCII);
			for (int i = 0; i < rb.length; i++) b.put(start + r * recSize + i, rb[i]);
		}
		Files.write(dbf.toPath(), b.array());
	}

	@Test
	public void shapeFileWithItsTableReadThroughFileOpen() throws IOException {
		writeShape(tmp.newFile("land.shp"));
		// The dbf shares the shape file's base name, and the test expects shape 0 to take its row
		// from it.
		writeDbf(tmp.newFile("land.dbf"), new String[][] { { "Square", "42", "20240315" }, { "Many", "0", "20240101" }, { "Spot", "7", "20231201" } });
		String out = run("STATUS " + path("land.shp") + " SHAPETYPE=T",
				"FILE OPEN/R S " + path("land.shp"),
				"INVOKE IN S.getShapesContaining(0,0.5,0.25)",
				"INVOKE NEAR S.getShapesNear(0,6,5,1000)",
				"FILE OPEN/R D " + path("land.dbf"),
				"INVOKE ROW D.getDataTable(2)");
		assertEquals(out, "Polygon", result("T"));
		ShapeFile sf = (ShapeFile) result("S");
		assertEquals(3, sf.getShapes().length);
		// Each INVOKE stores the list it returns, and exactly one shape comes back for each query.
		assertEquals(1, ((List<?>) result("IN")).size());
		assertEquals(1, ((List<?>) result("NEAR")).size());
		// Shape 0's table is row 0 of land.dbf, and its date field is compared as seconds of a
		// Midas Time.
		Table row = sf.getShapes()[0].getDataTable();
		assertEquals("Square", row.getS("NAME").trim());
		assertEquals(42.0, row.getD("POP"), 0);
		assertEquals(new Time("2024:03:15").getSec(), row.getD("DAY"), 0);
		// getDataTable on the dbf is zero-based, so index 2 is the third row, Spot.
		assertEquals(out, "Spot", ((Table) result("ROW")).getS("NAME").trim());
	}

	@Test
	public void dbfRowWithBlankDateAndNumberIsRead() throws IOException {
		// The blank fields are all spaces, yet the row must still read, with null for POP and DAY
		// rather than zero.
		writeDbf(tmp.newFile("gaps.dbf"), new String[][] { { "Blank", "", "" }, { "Spot", "7", "20231201" } });
		String out = run("FILE OPEN/R D " + path("gaps.dbf"), "INVOKE ROW D.getDataTable(0)");
		Table row = (Table) result("ROW");
		assertNotNull(out, row);
		assertEquals("Blank", row.getS("NAME").trim());
		assertNull(row.get("POP"));
		assertNull(row.get("DAY"));
	}

	@Test
	public void geoJsonMultiPolygonOfOnePolygonKeepsItsVertices() throws IOException {
		// A single four-point ring inside a MultiPolygon must come back flat as x,y pairs in
		// order, 8 values.
		Files.write(new File(tmp.getRoot(), "one.geojson").toPath(), ("{\"type\":\"FeatureCollection\",\"features\":["
				+ "{\"type\":\"Feature\",\"geometry\":{\"type\":\"MultiPolygon\",\"coordinates\":"
				+ "[[[[0,0],[0,4],[4,4],[0,0]]]]}}]}").getBytes(StandardCharsets.UTF_8));
		String out = run("FILE OPEN G " + path("one.geojson"), "INVOKE OBJ G.getGeoJSONObjects()");
		GeoJSONObjects.GeoJSONPolygon poly = ((GeoJSONObjects) result("OBJ")).getGeoJSONPolygons().get(0);
		assertArrayEquals(out, new double[] { 0, 0, 0, 4, 4, 4, 0, 0 }, poly.getOuterBoundary(), 0);
	}

	@Test
	public void geoJsonFeaturesReadThroughFileOpen() throws IOException {
		// Three features: a point with a name property, a MultiLineString of two lines (3 and 2
		// points) and a Polygon with one hole.
		Files.write(new File(tmp.getRoot(), "places.geojson").toPath(), ("{\"type\":\"FeatureCollection\",\"features\":["
				+ "{\"type\":\"Feature\",\"properties\":{\"name\":\"Pin\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[5,6]}},"
				+ "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"MultiLineString\",\"coordinates\":"
				+ "[[[0,0],[1,1],[2,0]],[[3,3],[4,4]]]}},"
				+ "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":"
				+ "[[[0,0],[0,4],[4,4],[0,0]],[[1,1],[1,2],[2,2],[1,1]]]}}]}").getBytes(StandardCharsets.UTF_8));
		String out = run("FILE OPEN G " + path("places.geojson"), "INVOKE OBJ G.getGeoJSONObjects()");
		GeoJSONObjects g = (GeoJSONObjects) result("OBJ");
		assertEquals(out, 1, g.getGeoJSONPoints().size());
		// The lower-case property name is read back as NAME from the point's table.
		assertEquals("Pin", g.getGeoJSONPoints().get(0).toTable().getS("NAME"));
		assertEquals(6.0, g.getGeoJSONPoints().get(0).getCoords()[1], 0);
		// Each line of the MultiLineString becomes its own line string: 3 points give 6 values and
		// 2 points give 4.
		assertEquals(2, g.getGeoJSONLineStrings().size());
		assertEquals(6, g.getGeoJSONLineStrings().get(0).getCoords().length);
		assertEquals(4, g.getGeoJSONLineStrings().get(1).getCoords().length);
		GeoJSONObjects.GeoJSONPolygon poly = g.getGeoJSONPolygons().get(0);
		// The outer ring of 4 points gives 8 values, and the second ring becomes the one inner
		// boundary.
		assertEquals(8, poly.getOuterBoundary().length);
		assertEquals(1, poly.getInnerBoundaries().length);
	}

	@Test
	public void imageWrittenByConvertIsReadByStatus() throws IOException {
		File in = new File(tmp.getRoot(), "ramp.tmp");
		// Makes the shell with no commands so nm has a context for the DataFile.
		run();
		DataFile df = new DataFile(nm.getMidasContext(), in.getPath(), "2000", "SF", BaseFile.OUTPUT);
		// A frame size of 8 and four frames of 8 floats (values 0..31) should give an image 8 wide
		// and 4 high.
		df.setFrameSize(8);
		df.open();
		float[] v = new float[8 * 4];
		for (int i = 0; i < v.length; i++) v[i] = i;
		df.write(new Data(v), 4);
		df.close();
		String out = run("CONVERT BLUE2IMG " + path("ramp.tmp") + " " + path("ramp.png"),
				"STATUS " + path("ramp.png") + " XFRAME=W YFRAME=H FORMAT=F");
		assertEquals(out, 8.0, Convert.o2d(result("W")), 0);
		assertEquals(4.0, Convert.o2d(result("H")), 0);
		assertEquals("png", String.valueOf(result("F")).toLowerCase());
	}

	@Test
	public void zipAndJarListTheirEntries() throws IOException {
		// The same zip bytes are written under each extension, so only the extension picks the
		// reader.
		for (String ext : new String[] { "zip", "jar" }) {
			File z = new File(tmp.getRoot(), "pack." + ext);
			try (java.util.zip.ZipOutputStream zo = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(z))) {
				for (String n : new String[] { "one.txt", "sub/two.txt" }) {
					zo.putNextEntry(new java.util.zip.ZipEntry(n));
					zo.write(n.getBytes(StandardCharsets.US_ASCII));
					zo.closeEntry();
				}
			}
			String out = run("STATUS " + path("pack." + ext) + " NUMENTRIES=N" + ext);
			// The result is read back under the upper-case name, NZIP or NJAR.
			assertEquals(out, 2.0, Convert.o2d(result("N" + ext.toUpperCase())), 0);
		}
	}

	@Test
	public void paxTarListsItsFilesOnly() throws IOException {
		// python's default tar: a pax header (type x) gives the path of the file after it
		String pax = "21 path=dir/long.txt\n";
		// Seven 512-byte blocks: the pax header at 0 and its data at 512, the long.txt header at
		// 1024 with its 2 data bytes in the block at 1536, the b.txt header at 2048 (size 0), and
		// two zero blocks to end the archive.
		byte[] tar = new byte[512 * 7];
		// pax.length() is 21 (3 + 17 + 1), the same as the record's leading length, which counts
		// the whole record.
		String[][] heads = { { "0", "././@PaxHeader", "x", "" + pax.length() }, { "1024", "long.txt", "0", "2" }, { "2048", "b.txt", "0", "0" } };
		for (String[] h : heads) {
			int off = Integer.parseInt(h[0]);
			System.arraycopy(h[1].getBytes(StandardCharsets.US_ASCII), 0, tar, off, h[1].length());
			// The size goes in 11 octal digits at offset 124 and the type flag at 156, and the
			// name starts at offset 0.
			System.arraycopy(String.format("%011o", Integer.parseInt(h[3])).getBytes(StandardCharsets.US_ASCII), 0, tar, off + 124, 11);
			tar[off + 156] = (byte) h[2].charAt(0);
		}
		System.arraycopy(pax.getBytes(StandardCharsets.US_ASCII), 0, tar, 512, pax.length());
		Files.write(new File(tmp.getRoot(), "two.tar").toPath(), tar);
		String out = run("FILE OPEN/R T " + path("two.tar"), "INVOKE E T.getEntries()");
		Object[] e = (Object[]) result("E");
		// The pax header is not listed, and its path replaces the plain name long.txt of the entry
		// that follows it.
		assertEquals(out, 2, e.length);
		assertEquals("dir/long.txt", e[0].toString());
	}

	@Test
	public void statusGivesASubrecordByIndexOrName() throws IOException {
		run();
		// An empty type 3000 file; only its header with two SD subrecords is read back.
		DataFile df = new DataFile(nm.getMidasContext(), new File(tmp.getRoot(), "rec.tmp").getPath(), "3000", "NH", BaseFile.OUTPUT);
		df.setSubRecords("POSX|SD,POSY|SD");
		df.open();
		df.close();
		// SR(2) picks a subrecord by one-based index (2 is POSY), and C(POSX) picks one by name.
		String out = run("STATUS " + path("rec.tmp") + " SR(2)=C C(POSX)=D");
		assertEquals(out, "POSY", ((Table) result("C")).getS("NAME"));
		assertEquals(out, "POSX", ((Table) result("D")).getS("NAME"));
	}
}
