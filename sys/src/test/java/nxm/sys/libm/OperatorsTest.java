/*
 * Checks the math operators mostly through DataOp calls that fill an output Data, then reads it
 * back with castD/castL or getD/getL and compares the values exactly or within a small delta. A
 * few tests call an operator's process method directly on an array of rows; the row checked
 * afterwards is the last one. Each test builds its own Data objects, so the tests share no state
 * and can run in any order.
 */
package nxm.sys.libm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataOp;

/**
 * The math library through DataOp: operator rules (broadcast of one-value operands, complex and
 * mixed modes, integer paths), the window shapes and an FFT of a tone.
 */
public class OperatorsTest {

	/**
	 * Builds a Data from the given doubles; d(1) gives a one-value operand that the operators
	 * spread over every element.
	 */
	private static Data d (double... v) { return new Data(v); }

	@Test
	public void subtractAndSumBroadcast() {
		Data c = new Data("SD", 3);
		DataOp.sub(d(10, 20, 30), d(1), c);                  // one-value B is used for all
		// castD(true) reads the output as doubles, and delta 0 demands exact values: 10-1, 20-1
		// and 30-1 are exact in double.
		assertArrayEquals(new double[] {9, 19, 29}, c.castD(true), 0);
		// The trailing 3 is the element count, so the results are 100-1, 100-2 and 100-3.
		DataOp.sub(d(100), d(1, 2, 3), c, 3);                // one-value A as well
		assertArrayEquals(new double[] {99, 98, 97}, c.castD(true), 0);
		Data b = d(1, 2, 3);
		// b is both input and output, so its starting 1, 2, 3 are replaced by 1+10, 2+20 and 3+30.
		DataOp.sum(d(10, 20, 30), b);                        // B = B + A reads B
		assertArrayEquals(new double[] {11, 22, 33}, b.castD(true), 0);
		Data l = new Data(new int[] {5, 6});
		// l is input A and the output at once; 5-7 gives -2 in the first slot, read back as an
		// int.
		DataOp.sub(l, new Data(new int[] {7}), l);           // int path
		assertEquals(-2, l.getL(0));
	}

	@Test
	public void complexModes() {
		Data a = new Data("CD", 2), b = new Data("CD", 2), c = new Data("CD", 2);
		// uncast stores interleaved real and imaginary parts, so a holds 5+6i and 7+8i, and b
		// holds 1+2i and 3+4i.
		a.uncast(new double[] {5, 6, 7, 8}, true);
		b.uncast(new double[] {1, 2, 3, 4}, true);
		DataOp.sub(a, b, c);                                  // mode CCC
		assertArrayEquals(new double[] {4, 4, 4, 4}, c.castD(true), 0);
		// (5+6i)-(1-2i) = 4+8i and (7+8i)-(3-4i) = 4+12i.
		DataOp.sub(a, b, c, 2, Operator.CGC);                 // b conjugated
		assertArrayEquals(new double[] {4, 8, 4, 12}, c.castD(true), 0);
		// 5+6i minus 1 gives 4+6i, and 7+8i minus 2 gives 5+8i.
		DataOp.sub(a, d(1, 2), c);                            // complex minus real keeps imag
		assertArrayEquals(new double[] {4, 6, 5, 8}, c.castD(true), 0);
		Data z = new Data("CF", 2);
		// The real floats 3 and 4 become complex values with zero imaginary parts.
		DataOp.cmplx(new Data(new float[] {3, 4}), z);
		assertArrayEquals(new double[] {3, 0, 4, 0}, z.castD(true), 0);
	}

	@Test
	public void comparisonsBitsAndClip() {
		Data c = new Data("SD", 3);
		// True gives 1 and false gives 0: 1>=2 fails, while 2>=2 and 3>=2 hold.
		DataOp.run(OpId.GE, d(1, 2, 3), d(2), c, -1, -1);
		assertArrayEquals(new double[] {0, 1, 1}, c.castD(true), 0);
		// NaN is never equal to itself, so the third result is 0 even though both sides hold NaN.
		DataOp.run(OpId.EQ, d(1, 2, Double.NaN), d(1, 3, Double.NaN), c, -1, -1);
		assertArrayEquals(new double[] {1, 0, 0}, c.castD(true), 0);
		Data i = new Data("SL", 2);
		// 1100 & 1010 = 1000, which is 8; 10 & 10 stays 10.
		DataOp.run(OpId.BAND, new Data(new int[] {12, 10}), new Data(new int[] {10}), i, -1, -1);
		assertArrayEquals(new int[] {8, 10}, i.castL(true));
		// 1100 ^ 1010 = 0110, which is 6; 10 ^ 10 is 0.
		DataOp.run(OpId.BXOR, new Data(new int[] {12, 10}), new Data(new int[] {10}), i, -1, -1);
		assertArrayEquals(new int[] {6, 0}, i.castL(true));
		// In two's complement ~x is -x-1, so ~0 = -1 and ~5 = -6.
		DataOp.run(OpId.BNOT, new Data(new int[] {0, 5}), i, -1, -1);
		assertArrayEquals(new int[] {-1, -6}, i.castL(true));
		// The low 8 bits are reversed: 00000001 becomes 10000000 (128) and 00000110 becomes
		// 01100000 (96).
		DataOp.run(OpId.BREV, new Data(new int[] {1, 6}), i, -1, -1, 8);
		assertArrayEquals(new int[] {128, 96}, i.castL(true));
		// -5 is clipped to -2 and 5 to 2, while 0.5 passes unchanged.
		DataOp.run(OpId.CLIP, d(-5, 0.5, 5), d(-2), c, -1, -1);   // limit is |B|
		assertArrayEquals(new double[] {-2, 0.5, 2}, c.castD(true), 0);
	}

	@Test
	public void unaryScaledOps() {
		Data b = new Data("SD", 2);
		// The last argument scales the input from degrees to radians, and tan(±45°) is ±1.
		DataOp.tan(d(45, -45), b, Math.PI/180);
		assertArrayEquals(new double[] {1, -1}, b.castD(true), 1e-12);
		Data c = new Data("SD", 1);
		// atan2(1,-1) is 3π/4, a second-quadrant angle, and the scale turns it into 135 degrees.
		DataOp.atan2(d(1), d(-1), c, 180/Math.PI);
		assertEquals(135, c.getD(0), 1e-12);
		// Ceiling rounds toward positive infinity, so -1.5 becomes -1.
		DataOp.run(OpId.CEIL, d(-1.5), c, -1, -1);
		assertEquals(-1, c.getD(0), 0);
		Data w = new Data("SD", 4);
		// Only the last two outputs are checked: 3+2π wraps back to 3, and 4, above π, becomes
		// 4-2π.
		DataOp.run(OpId.WRAP, d(3, -3, 3 + 2*Math.PI, 4), w, -1, -1);
		assertEquals(3, w.getD(2), 1e-12);
		assertEquals(4 - 2*Math.PI, w.getD(3), 1e-12);
		double[][] t = {{3, -3, 3}, new double[3]};
		// The input jumps from 3 to -3; adding 2π to -3 gives 2π-3, which lies next to 3, and the
		// last 3 is kept.
		new Wrap(1, Math.PI).process(t, 3, 0x11);              // unwrap removes the jump
		assertArrayEquals(new double[] {3, 2*Math.PI - 3, 3}, t[1], 1e-12);
	}

	@Test
	public void bigIntComplexKeepsItsMagnitude() {
		Data a = new Data("CL", 1);
		// Each part is 50000, so re²+im² = 5e9, which is past Integer.MAX_VALUE (about 2.1e9).
		a.uncast(new int[] {50000, 50000}, true);              // squares pass the int range
		Data b = new Data("SL", 1);
		DataOp.dblog(a, b);
		assertEquals(96, b.getL(0));                           // 10*log10(5e9) = 96.99
		DataOp.dblogb(a, b);
		assertEquals(96, b.getL(0));
		DataOp.mag(a, b);
		// sqrt(5e9) ≈ 70710.68, and the int output drops the fraction, as it does for the 96.99
		// above.
		assertEquals(70710, b.getL(0));
		Data p = new Data("CL", 1);
		// polar puts the magnitude in the first slot of its complex output.
		DataOp.polar(a, p);
		assertEquals(70710, p.getL(0));
	}

	@Test
	public void moduloOfAnExactMultipleIsZero() {
		Data c = new Data("SD", 2);
		// -6 gives 0 rather than 3, and -7 gives 2, so both results lie in 0 to 2.
		DataOp.run(OpId.MODULOF, d(-6, -7), d(3), c, -1, -1);
		assertArrayEquals(new double[] {0, 2}, c.castD(true), 0);
		DataOp.run(OpId.MODULOE, d(-6, -7), d(-3), c, -1, -1);
		assertArrayEquals(new double[] {0, 2}, c.castD(true), 0);
	}

	@Test
	public void selectOfOneValueSourcesFillsEveryOutput() {
		double[][] x = {{5}, {9}, {1}, new double[3]};
		// Each source row holds one value that serves all three outputs; the result 5 comes from
		// the first row, and the return value is the count processed.
		assertEquals(3, Operators.get(OpId.SEL).process(x, 3, 4369));
		assertArrayEquals(new double[] {5, 5, 5}, x[3], 0);
		int[][] l = {{5}, {9}, {1}, new int[3]};
		assertEquals(3, Operators.get(OpId.SEL).process(l, 3, 4369));
		assertArrayEquals(new int[] {5, 5, 5}, l[3]);
	}

	@Test
	public void pseudoRandomIntsAreNotAllZero() {
		int[][] l = {new int[8]};
		// Returns the 8 elements written; the next check only requires that at least one of them
		// is not zero.
		assertEquals(8, Operators.get(OpId.RANDOMP).process(l, 8, Operator.S));
		assertFalse(java.util.Arrays.equals(new int[8], l[0]));
	}

	@Test
	public void intArraysCompareUnderARelativeTolerance() {
		// A difference of 1 on 1000000 is 1e-6, under 1e-5; a difference of 100 is 1e-4, over it.
		assertTrue(Tolerance.equalsWithTolerance(new int[] {1000000}, 0, new int[] {1000001}, 0, 1, 1e-5));
		assertFalse(Tolerance.equalsWithTolerance(new int[] {1000000}, 0, new int[] {1000100}, 0, 1, 1e-5));
	}

	@Test
	public void windows() {
		// A positive length gives a periodic Hann window: 0.5-0.5cos(2πi/4) for i = 0 to 3 is 0,
		// 0.5, 1, 0.5.
		float[] per = Window.get("HANN", 4, 1.0);
		assertArrayEquals(new float[] {0, 0.5f, 1, 0.5f}, per, 1e-6f);
		// Five points with the ends both at zero: 0.5-0.5cos(2πi/4) for i = 0 to 4, times 2, is 0,
		// 1, 2, 1, 0.
		float[] sym = Window.get("HANN", -5, 2.0);              // symmetric, scaled
		assertArrayEquals(new float[] {0, 1, 2, 1, 0}, sym, 1e-6f);
		assertEquals(1.0f, Window.get("BLAC", -3, 1.0)[1], 1e-6f);   // 0.42 + 0.5 + 0.08
		// A window name that is not known gives null instead of an array.
		assertNull(Window.get("nosuchwindow", 4, 1.0));
		// NONE gives a flat window, with each value equal to the scale 1.0.
		assertEquals(1.0, DataOp.getWindow("NONE", 3, 1.0, null).getD(2), 0);
	}

	@Test
	public void fftOfToneLandsInItsBin() {
		int n = 48;                                             // 3 * 16: radix 3 and 16 passes
		Data d = new Data("CF", n);
		for (int i = 0; i < n; i++) {
			// A complex tone of 7 cycles over 48 samples, with the cosine as the real part and the
			// sine as the imaginary part.
			double ph = 2*Math.PI*7*i/n;
			d.setD(2*i, Math.cos(ph));
			d.setD(2*i+1, Math.sin(ph));
		}
		DataOp.fft(d, n, Fft.COMPLEX | Fft.FORWARD);
		int peak = 0;
		for (int i = 1; i < n; i++)
			if (Math.hypot(d.getD(2*i), d.getD(2*i+1)) > Math.hypot(d.getD(2*peak), d.getD(2*peak+1))) peak = i;
		assertEquals(7, peak);
		// An unscaled forward transform adds the 48 unit samples in phase at bin 7, so the peak is
		// n, and bin 3 gets nothing.
		assertEquals(n, Math.hypot(d.getD(2*peak), d.getD(2*peak+1)), 1e-3);
		assertEquals(0, Math.hypot(d.getD(2*3), d.getD(2*3+1)), 1e-3);
	}

	@Test
	public void scaledRealFftRoundTrip() {
		int n = 16;
		// The two extra floats hold the n/2+1 = 9 complex bins of the unpacked real output, 18
		// floats in all.
		float[] x = new float[n+2];
		for (int i = 0; i < n; i++) x[i] = (float)Math.cos(2*Math.PI*3*i/n) + 1;
		float[] y = x.clone();
		new Fft(n, Fft.REAL | Fft.FORWARD | Fft.UNPACKED | Fft.SCALE).work(x);
		// SCALE divides by n: the constant offset 1 gives 16/16 in the real part of bin 0.
		assertEquals(1.0, x[0], 1e-6);                          // mean
		assertEquals(0.5, x[6], 1e-6);                          // bin 3: half the cosine amplitude
		new Fft(n, Fft.REAL | Fft.FORWARD | Fft.UNPACKED).work(y);
		// Forward without scaling and inverse with scaling apply 1/n exactly once, so the samples
		// come back.
		new Fft(n, Fft.REAL | Fft.INVERSE | Fft.UNPACKED | Fft.SCALE).work(y);
		for (int i = 0; i < n; i++) assertEquals(Math.cos(2*Math.PI*3*i/n) + 1, y[i], 1e-5);
	}
}
