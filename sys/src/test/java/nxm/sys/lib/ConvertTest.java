/*
 * Checks the static Convert helpers by theme: rounding and clipping to integer types, text forms
 * (hex, booleans, arithmetic expressions), lists and tables, and type guessing from Java objects.
 * It also covers packing values into byte arrays in IEEE, EEEI and VAX order. The last tests
 * convert buffers between type codes, including in place, and copy packed bits.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

/**
 * Convert: text and number rules, rounding and clipping, byte orders and type codes.
 */
public class ConvertTest {

	private static final byte IEEE = (byte)'I';
	private static final byte EEEI = (byte)'E';
	private static final byte VAX = (byte)'V';

	@Test
	public void wholeNumbersRoundHalfAwayFromZeroAndClip() {
		// Halves move away from zero (2.5 to 3, -2.5 to -3), and values clip to the target range.
		// 1e12 becomes the int maximum, -40000 the short minimum, "300" the byte 127, and NaN
		// becomes 0 as a long.
		assertEquals(3, Convert.s2l("2.5"));
		assertEquals(-3, Convert.s2l("-2.5"));
		assertEquals(2, Convert.o2l(2.4999));
		assertEquals(Integer.MAX_VALUE, Convert.s2l("1e12"));
		assertEquals(Short.MIN_VALUE, Convert.o2i(-40000.0));
		assertEquals((byte)127, Convert.o2b("300"));
		assertEquals(0L, Convert.d2x(Double.NaN));
		assertEquals(Long.MAX_VALUE, Convert.d2x(1e30));
		// 2^40 is 1099511627776, which fits because o2x yields 64 bits.
		assertEquals(1L << 40, Convert.o2x("1099511627776"));
	}

	@Test
	public void textForms() {
		assertEquals(16.0, Convert.s2d("0x10"), 0.0);
		// An eight-digit hex is taken as a 32-bit pattern, giving -1, not as a value to clip.
		assertEquals(-1, Convert.s2l("0xFFFFFFFF"));
		assertEquals(255, Convert.o2l("0xff"));
		assertEquals(1.0, Convert.s2d(" TRUE "), 0.0);
		assertEquals(0.0, Convert.s2d("off"), 0.0);
		assertEquals("an empty argument reads as 0", 0, Convert.s2l(" "));
		// Besides plain numbers, text may be an arithmetic expression: 2*(3+1)-2 gives 6.
		assertEquals(0, Convert.s2l("0+0"));
		assertEquals(6.0, Convert.s2d("2*(3+1) - 0x2"), 0.0);
		assertEquals(-0.002, Convert.s2d("-1e-3*2"), 1e-15);
		// o2n accepts only plain numbers and returns null for expressions.
		assertNull("expressions are no plain numbers", Convert.o2n("1+2"));
		// Each malformed form must throw MidasException: letters, two dots, bare 0x, an unclosed
		// parenthesis and a trailing d.
		for (String bad : new String[] {"abc", "1.2.3", "0x", "2*(3", "1d"}) {
			try {
				Convert.s2d(bad);
				fail("read a number from '" + bad + "'");
			} catch (MidasException e) {
				// expected
			}
		}
		// Eight hex digits in two's complement, so -1 becomes all Fs.
		assertEquals("0x0000001F", Convert.l2x(31));
		assertEquals("0xFFFFFFFF", Convert.l2x(-1));
		assertEquals("3", Convert.d2s(3.0));
		// The float 0.1f prints as 0.1, not with the extra digits a widened double would show.
		assertEquals("0.1", Convert.d2s(0.1f));
		assertEquals("2.5", Convert.o2s(2.5));
		// 0.5125 degrees is 30.75 minutes, and 0.75 minutes is 45 seconds, giving -12:30:45.00.
		// 12.9999999 rounds up, and the carry produces 13:00:00.00.
		assertEquals("-12:30:45.00", Convert.deg2dms(-12.5125, "00.00"));
		assertEquals("13:00:00.00", Convert.deg2dms(12.9999999, "00.00"));
	}

	@Test
	public void booleansNumbersAndLists() {
		// o2z is strict: Yes and 0.5 are true, 0 is false, and maybe throws. s2state instead falls
		// back to its default, and o2bool gives false.
		assertTrue(Convert.o2z("Yes"));
		assertFalse(Convert.o2z("0"));
		assertTrue(Convert.o2z(0.5));
		try {
			Convert.o2z("maybe");
			fail("maybe is not a state");
		} catch (MidasException e) {
			// expected
		}
		assertTrue(Convert.s2state("maybe", true));
		assertFalse(Convert.s2state("n", true));
		assertFalse(Convert.o2bool("maybe", null));

		assertNull(Convert.o2n("abc"));
		assertNull(Convert.o2n("TRUE"));
		assertEquals(12.0, Convert.o2n(" 12 ").doubleValue(), 0.0);

		// The index picks one list element after trimming spaces: index 1 of "1, 2 ,3" is 2. An
		// index out of range (5) returns the default -1, and arrays are indexed the same way.
		assertEquals(2.0, Convert.o2d("1, 2 ,3", 1, -1), 0.0);
		assertEquals(-1.0, Convert.o2d("1,2", 5, -1), 0.0);
		assertEquals(7.0, Convert.o2d(new double[] {5, 7}, 1, -1), 0.0);
		// assertEquals counts NaN as equal to NaN, so this checks that the default is returned for
		// text that is not a number.
		assertEquals(Double.NaN, Convert.o2d("x", null, Double.NaN), 0.0);
		// Surrounding parentheses are allowed; one element that is not a number makes the whole
		// result null.
		assertArrayEquals(new double[] {1, 2.5, 3}, Convert.o2da("(1, 2.5 ,3)"), 0.0);
		assertNull(Convert.o2da("1,b"));
	}

	@Test
	public void tablesAndTypeCodes() {
		assertEquals("{A=1,B=2}", Convert.o2t("A=1,B=2").toString());
		// Keys are upper-cased, so k becomes K.
		assertEquals("{K=v}", Convert.o2t(Collections.singletonMap("k", "v")).toString());
		assertNull(Convert.o2t(null));
		try {
			Convert.o2tStrict("{A=1");
			fail("strict table accepted bad text");
		} catch (MidasException e) {
			// expected
		}

		// Type F with three list values gives SF data of size 3.
		Data d = (Data)Convert.o2o("1,2,3", 'F', null);
		assertEquals("SF", d.getFormat());
		assertEquals(3, d.getSize());
		assertEquals(3.0, d.getD(2), 0.0);
		// Double gives D, Integer gives L, String gives S and Table gives T. An unknown class
		// returns the first fallback, '_'.
		assertEquals('D', Convert.guessType(1.0, '_', 'S'));
		assertEquals('L', Convert.guessType(1, '_', 'S'));
		assertEquals('S', Convert.guessType("x", '_', 'S'));
		assertEquals('T', Convert.guessType(new Table(), '_', 'S'));
		assertEquals('_', Convert.guessType(new Object(), '_', 'S'));
		assertEquals("\"quoted\" text loses its quotes", "q", Convert.s2o("\"q\"", '_', null));
		assertTrue(Convert.s2o("{A=1}", '_', null) instanceof Table);
	}

	@Test
	public void byteOrders() {
		byte[] b = new byte[8];
		// IEEE writes the high byte first; reading the same bytes as EEEI reverses them into
		// 0x04030201.
		Convert.packL(b, 0, 0x01020304, IEEE);
		assertEquals("0x01020304", Convert.bb2hex(b, 0, 4));
		assertEquals(0x04030201, Convert.unpackL(b, 0, EEEI));
		// -2 as a short is 0xFFFE. EEEI writes FE then FF, and reading those bytes as IEEE gives
		// 0xFEFF, which is -257.
		Convert.packI(b, 0, (short)-2, EEEI);
		assertEquals("0xFEFF", Convert.bb2hex(b, 0, 2));
		assertEquals((short)-257, Convert.unpackI(b, 0, IEEE));
		Convert.packX(b, 0, 0x0102030405060708L, IEEE);
		assertEquals("0x0102030405060708", Convert.bb2hex(b, 0, 8));
		assertEquals(0x0807060504030201L, Convert.unpackX(b, 0, EEEI));
		Convert.packD(b, 0, -0.15625, IEEE);
		assertEquals(-0.15625, Convert.unpackD(b, 0, IEEE), 0.0);
		// Reversing the eight bytes of one double lets the IEEE-packed value read back unchanged
		// in EEEI order.
		Convert.swap8(b, 0, 1);
		assertEquals(-0.15625, Convert.unpackD(b, 0, EEEI), 0.0);

		// VAX F and D floating: exponent bias 128 with a hidden 0.1 bit, 16 bit words
		Convert.packF(b, 0, -3.25f, VAX);
		assertEquals("0x50C10000", Convert.bb2hex(b, 0, 4));
		assertEquals(-3.25f, Convert.unpackF(b, 0, VAX), 0f);
		Convert.packD(b, 0, 1.5, VAX);
		assertEquals("0xC040000000000000", Convert.bb2hex(b, 0, 8));
		assertEquals(1.5, Convert.unpackD(b, 0, VAX), 0.0);
		Convert.packF(b, 0, 0f, VAX);
		assertEquals(0f, Convert.unpackF(b, 0, VAX), 0f);

		// The six-byte field is padded with blanks, and unpackS drops them again.
		Convert.packS(b, 0, 6, "AB");
		assertEquals("AB", Convert.unpackS(b, 0, 6));
		assertEquals(' ', (char)b[5]);
	}

	@Test
	public void bufferTypeConversionRoundsAndClips() {
		byte[] buf = new byte[16];
		Convert.ja2bb(new float[] {1.6f, -2.5f, 40000f, -40000f}, 0, (byte)'F', buf, 0, (byte)'F', 4);
		Convert.type(buf, 0, (byte)'F', buf, 0, (byte)'I', 4);
		short[] s = new short[4];
		Convert.bb2ja(buf, 0, (byte)'I', s, 0, (byte)'I', 4);
		assertArrayEquals(new short[] {2, -3, 32767, -32768}, s);

		// widening in place works from the end
		Convert.type(buf, 0, (byte)'I', buf, 0, (byte)'D', 2);
		double[] d = new double[2];
		Convert.bb2ja(buf, 0, (byte)'D', d, 0, (byte)'D', 2);
		assertArrayEquals(new double[] {2, -3}, d, 0.0);

		byte[] fb = new byte[8];
		Convert.ja2bb(new float[] {1.5f, 2.5f}, 0, (byte)'F', fb, 0, (byte)'F', 2);
		// castF gives a float array of the buffer's values. uncast with false leaves the buffer as
		// it was, while true writes the 9 back.
		float[] f = Convert.castF(fb, true);
		assertArrayEquals(new float[] {1.5f, 2.5f}, f, 0f);
		f[1] = 9f;
		Convert.uncast(f, fb, false);
		assertEquals(2.5f, Convert.unpackF(fb, 4), 0f);
		Convert.uncast(f, fb, true);
		assertEquals(9f, Convert.unpackF(fb, 4), 0f);
	}

	@Test
	public void packedBitsCopyToPackedBits() {
		byte[] pb = new byte[2];
		// 12 bits span a byte and a half; the low nibble of the second byte is zero in both source
		// and result.
		Convert.type(new byte[] {(byte)0xA5, (byte)0xF0}, 0, (byte)'P', pb, 0, (byte)'P', 12);
		assertEquals("0xA5F0", Convert.bb2hex(pb, 0, 2));
	}
}
