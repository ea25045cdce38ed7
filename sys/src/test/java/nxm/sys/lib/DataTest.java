/*
 * Checks Data, a typed buffer described by a two-letter format (mode then type) and a byte-order
 * rep. The tests cover its static size and promotion rules and its instance getters, setters and
 * conversions. Later tests cover casts to Java arrays, string and packed-bit buffers, comparison
 * within a tolerance, and a HISTOGRAM /BITS run in the shell on a written file.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Data: the format rules (sizes of modes and types, promotion), conversions between formats
 * (rounding, clipping, byte order) and the string and packed buffers.
 */
public class DataTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void formatSizes() {
		// Bytes per atom are scalars per atom times bytes per scalar: CF is 2 × 4 = 8 and VD is 3
		// × 8 = 24.
		assertEquals(8, Data.getBPA("CF"));
		assertEquals(24, Data.getBPA("VD"));
		assertEquals(32, Data.getBPA("4A"));     // 8 characters per A scalar
		assertEquals(80, Data.getBPA("XA"));     // X mode is 10
		assertEquals(256, Data.getBPS('Z'));
		assertEquals(-4, Data.getBPS('N'));      // bit types give minus their bit count
		assertEquals(0, Data.getSPA('0'));
		assertEquals(16, Data.getSPA('T'));
		// Promotion takes the wider mode and the wider type: SI with CF gives CF, and SD with CF
		// gives CD.
		assertEquals("CF", Data.promoteFormat("SI", "CF", null));
		assertEquals("CD", Data.promoteFormat("SD", "CF", null));
		assertEquals('D', Data.promoteType((byte)'F', (byte)'X'));
		assertEquals('L', Data.promoteType((byte)'B', (byte)'L'));
		assertEquals('E', Data.getRep("EEEI"));
		assertEquals('I', Data.getRep("IEEE"));
	}

	@Test
	public void convertFloatToIntRoundsAndClips() {
		Data f = new Data(new float[] {2.5f, -2.5f, 1.4f, 70000f, -1e10f});
		Data i = f.convertTo('I');
		assertEquals("SI", i.getFormat());
		assertEquals(3, i.getI(0));              // halves go away from zero
		assertEquals(-3, i.getI(1));
		assertEquals(1, i.getI(2));
		assertEquals(32767, i.getI(3));          // clipped to the type's range
		assertEquals(-32768, i.getI(4));
		Data b = new Data(new int[] {300}).convertTo('B');
		// Both cases clip: 300 does not fit a byte and becomes 127.
		assertEquals(127, b.getB(0));
		Data x = new Data(new long[] {1234567890123456789L}).convertTo('X');
		assertEquals(1234567890123456789L, x.getX(0));   // long to long stays exact
	}

	@Test
	public void complexConversionKeepsPairs() {
		Data c = new Data("CF", 2);
		// Two CF elements hold four scalars, and setD indexes scalars as real, imaginary, real,
		// imaginary. The conversion keeps 2 elements, each 2 × 8 = 16 bytes.
		c.setD(0, 1.5); c.setD(1, -2.5); c.setD(2, 3); c.setD(3, 4);
		Data d = c.convertTo('D');
		assertEquals("CD", d.getFormat());
		assertEquals(2, d.size);
		assertEquals(16, d.bpe);
		assertEquals(-2.5, d.getD(1), 0);
		assertEquals(4.0, d.getD(3), 0);
		// Element 1 is the second complex pair, whose real part is scalar 2, which holds 3.0.
		Data e = c.getIndex(1);
		assertEquals(1, e.size);
		assertEquals(3.0, e.getD(0), 0);
	}

	@Test
	public void byteOrderFollowsRep() {
		Data big = new Data("SL", 1);
		big.rep = (byte)'I';
		big.setL(0, 0x01020304);
		assertEquals(1, big.buf[0]);
		Data little = new Data("SL", 1);
		little.rep = (byte)'E';
		little.setL(0, 0x01020304);
		assertEquals(4, little.buf[0]);
		Data same = Data.fromBuffer(big.buf, (byte)'I', 0, 1, "SL");
		assertEquals(0x01020304, same.getL(0));
		Data d = new Data("SD", 1);
		d.rep = (byte)'I';
		d.packD(0, Math.PI);
		assertEquals(Math.PI, d.unpackD(0), 0);
	}

	@Test
	public void castAndUncastWriteBack() {
		Data d = new Data("SI", 3);
		short[] s = {1, 2, 3};
		// uncast with true writes the short array into the buffer. A float cast changed to 7.6 is
		// dropped on release and written back as 8 with true, rounded to the short type.
		d.uncast(s, true);
		float[] f = d.castF(true);
		assertEquals(3, f.length);
		f[1] = 7.6f;
		d.uncast(f, false);                      // released only
		assertEquals(2, d.getI(1));
		d.uncast(f, true);
		assertEquals(8, d.getI(1));
		d.setSize(5);                            // grows, contents kept
		assertEquals(3, d.getI(2));
		assertEquals(5, d.castD(true).length);
	}

	@Test
	public void stringAndPackedBuffers() {
		Data s = new Data("hello");
		assertTrue(s.isString());
		assertEquals("hello", s.toString());
		// A string buffer reads its characters as numbers: 'h' is 104.
		assertEquals(104.0, s.getD(0), 0);
		Data a = new Data("2A", 2);
		// 2A is two A scalars of 8 characters, 16 bytes in all; packS pads with blanks.
		a.packS(0, 16, "abc");
		assertEquals("abc", a.unpackS(0, 16));   // trailing blanks dropped
		assertEquals(16, a.bpe);
		Data p = new Data("SP", 12);
		// Bits fill each byte from its high end: bit 0 is 0x80 of byte 0, and bit 9 is 0x40 of
		// byte 1.
		p.setP(0, (byte)1);
		p.setP(9, (byte)1);
		assertEquals((byte)0x80, p.buf[0]);
		assertEquals(0x40, p.buf[1]);
		assertEquals(1, p.getP(9));
		assertEquals(0, p.getP(8));
		// N is a 4-bit signed type, so -3 is held exactly, while 20 clips to the top value 7.
		Data n = new Data("SN", 2);
		n.setD(1, -3);
		assertEquals(-3.0, n.getD(1), 0);
		assertEquals(7.0, new Data("SN", 1, 20.0).getD(0), 0);   // clipped to 7
	}

	@Test
	public void packedFromBufferCopiesOnlyItsBytes() {
		// 16 bits need only 2 of the 4 bytes. 0xA0 gives bit 0 = 1 and bit 1 = 0, and 0x01 gives
		// bit 15 = 1.
		Data p = Data.fromBuffer(new byte[] {(byte)0xA0, 0x01, 0x7F, 0x7F}, (byte)'I', 0, 16, "SP");
		assertEquals(2, p.buf.length);
		assertEquals(1, p.getP(0));
		assertEquals(0, p.getP(1));
		assertEquals(1, p.getP(15));
	}

	@Test
	public void equalsUsesTolerance() {
		Data a = new Data(new double[] {1, 2, 3});
		Data b = new Data(new double[] {1.001, 2, 3.004});
		// The largest difference is 0.004, inside 0.006 but not 0.002. Limiting the compare to 2
		// elements leaves only a 0.001 difference.
		assertTrue(a.equals(b, 0, 0.006));
		assertFalse(a.equals(b, 0, 0.002));
		assertTrue(a.equals(b, 2, 0.002));       // only the first two compared
		assertEquals("1.0,2.0,3.0", a.toString());
	}

	@Test
	public void histogramBitsCountsEachByte() throws IOException {
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		String in = new File(tmp.getRoot(), "hb.tmp").getPath();
		DataFile df = new DataFile(nm.getMidasContext(), in, "1000", "SF", BaseFile.OUTPUT);
		df.open();
		// Six floats are 24 bytes, or 192 bits; the listing splits them into 168 zero bits and 24
		// one bits.
		df.write(new Data(new float[] {1.5f, -2.25f, 3f, 0f, 7.75f, 100f}));
		df.close();
		String out = ShellStartTest.output(nm, "HISTOGRAM \"" + in + "\" ho /BITS /TL=2", "LIST ho");
		assertTrue(out, out.matches("(?s).*0: 168\\s.*1: 24\\s.*"));
	}
}
