package nxm.sys.libm;

/**
 * The data layout is interleaved complex floats: the real part sits at an even index and the
 * imaginary part at the next odd index.
 */
public class Fft extends Operator
{

	// Radix-16 butterfly pass of the FFT.
	void radixpass_16 (float[] in, float[] out, float[] twids, int size, int la, int dirflag)
	{
		// This is one out-of-place pass. It reads 2*size floats of interleaved complex data from
		// in and writes 2*size floats to out; in is only read. la is the length, in complex
		// points, of each block combined here. Blocks are taken sixteen at a time, and each group
		// of sixteen fills one la-point slot in each of sixteen output strides. size is expected
		// to be a multiple of 16*la, giving size/(16*la) groups.
		int RADIXSIZE = 16;
		// s1 is cos(pi/4), s2 is sqrt(2) = 2*s1, s3 is cos(pi/8) and s4 is sin(pi/8). These are
		// the only real multipliers inside the butterfly. Everything else is adds, subtracts, and
		// part swaps for factors of ±i.
		float s1 = 0.70710677F;
		float s2 = 1.4142135F;
		float s3 = 0.9238795F;
		float s4 = 0.38268343F;

		// Returns without touching out. The la check also keeps ospan / ispan below from dividing
		// by zero.
		if ((size < RADIXSIZE) || (la < 1))
		{
			return;
		}

		// ospan is the output stride in floats, one sixteenth of the 2*size floats. Example: size
		// 256 gives ospan 32 floats, which is 16 complex points.
		int ospan = 2 * size / RADIXSIZE;
		int ispan = la;
		// mm is twice the number of groups, because kk advances by 2. Example: size 256 with la 1
		// gives mm 32 and 16 groups; with la 16 it gives mm 2 and one group.
		int mm = ospan / ispan;

		// Only 8 is tested; every other value takes the default branch. Case 8 forms stride 4 as
		// x02a - i*x03a, which is the exp(-2*pi*i*j*k/16) sign. The default branch yields the
		// opposite sign. The two branches share the same twids table.
		switch (dirflag) {
		case 8:
			// dirflag 8 multiplies by the conjugate twiddle factors
			if (ispan != ospan / 2) {
				// kk is 2*g for group g, so kk*ispan is the float offset of this group's
				// 2*ispan-float slot inside every output stride. j*kk*ispan is always even, so
				// each twiddle read starts on a real part. in and out must be different arrays on
				// this path, because group 0 writes out[j*ospan + ...], which is input to a later
				// group. Example: size 256, la 1: out[32] is written by group 0 and in[32] is read
				// by kk 2.
				for (int kk = 0; kk < mm; kk += 2) {
					// Block j (1..15) of group g is scaled by the twiddle at complex index j*g*la,
					// which is float index j*kk*ispan. Block 0 is never scaled. With size 256 and
					// la 1 the largest read is twids[15*30 + 1] = twids[451], so the table must
					// hold at least 452 floats. In general it needs 15*(groups - 1)*la + 1 complex
					// entries.
					float o00_re = twids[1 * kk * ispan];
					float o00_im = twids[1 * kk * ispan + 1];
					float o01_re = twids[2 * kk * ispan];
					float o01_im = twids[2 * kk * ispan + 1];
					float o02_re = twids[3 * kk * ispan];
					float o02_im = twids[3 * kk * ispan + 1];
					float o03_re = twids[4 * kk * ispan];
					float o03_im = twids[4 * kk * ispan + 1];
					float o04_re = twids[5 * kk * ispan];
					float o04_im = twids[5 * kk * ispan + 1];
					float o05_re = twids[6 * kk * ispan];
					float o05_im = twids[6 * kk * ispan + 1];
					float o06_re = twids[7 * kk * ispan];
					float o06_im = twids[7 * kk * ispan + 1];
					float o07_re = twids[8 * kk * ispan];
					float o07_im = twids[8 * kk * ispan + 1];
					float o08_re = twids[9 * kk * ispan];
					float o08_im = twids[9 * kk * ispan + 1];
					float o09_re = twids[10 * kk * ispan];
					float o09_im = twids[10 * kk * ispan + 1];
					float o10_re = twids[11 * kk * ispan];
					float o10_im = twids[11 * kk * ispan + 1];
					float o11_re = twids[12 * kk * ispan];
					float o11_im = twids[12 * kk * ispan + 1];
					float o12_re = twids[13 * kk * ispan];
					float o12_im = twids[13 * kk * ispan + 1];
					float o13_re = twids[14 * kk * ispan];
					float o13_im = twids[14 * kk * ispan + 1];
					float o14_re = twids[15 * kk * ispan];
					float o14_im = twids[15 * kk * ispan + 1];
					// Group g reads 16 consecutive blocks of 2*ispan floats starting at float
					// 32*ispan*g. Block j starts at ispan*(istep + 2*j). Example: size 256, la 1,
					// kk 2 reads in[32..63].
					int istep = kk * 16;
					// ll walks the la complex points of each block, two floats at a time. The
					// fifteen twiddles loaded above apply to every point of the group.
					for (int ll = 0; ll < ispan * 2; ll += 2) {
						float t00_re = in[ispan * (istep + 0) + ll];
						float t00_im = in[ispan * (istep + 0) + ll + 1];
						// This is the product with the conjugate twiddle, (x_re + i*x_im)(o_re -
						// i*o_im). The default branch uses the plain product instead.
						float t01_re = o00_re * in[ispan * (istep + 2) + ll]
								+ o00_im * in[ispan * (istep + 2) + ll + 1];
						float t01_im = o00_re * in[ispan * (istep + 2) + ll + 1]
								- o00_im * in[ispan * (istep + 2) + ll];
						float t02_re = o01_re * in[ispan * (istep + 4) + ll]
								+ o01_im * in[ispan * (istep + 4) + ll + 1];
						float t02_im = o01_re * in[ispan * (istep + 4) + ll + 1]
								- o01_im * in[ispan * (istep + 4) + ll];
						float t03_re = o02_re * in[ispan * (istep + 6) + ll]
								+ o02_im * in[ispan * (istep + 6) + ll + 1];
						float t03_im = o02_re * in[ispan * (istep + 6) + ll + 1]
								- o02_im * in[ispan * (istep + 6) + ll];
						float t04_re = o03_re * in[ispan * (istep + 8) + ll]
								+ o03_im * in[ispan * (istep + 8) + ll + 1];
						float t04_im = o03_re * in[ispan * (istep + 8) + ll + 1]
								- o03_im * in[ispan * (istep + 8) + ll];
						float t05_re = o04_re * in[ispan * (istep + 10) + ll]
								+ o04_im * in[ispan * (istep + 10) + ll + 1];
						float t05_im = o04_re * in[ispan * (istep + 10) + ll + 1]
								- o04_im * in[ispan * (istep + 10) + ll];
						float t06_re = o05_re * in[ispan * (istep + 12) + ll]
								+ o05_im * in[ispan * (istep + 12) + ll + 1];
						float t06_im = o05_re * in[ispan * (istep + 12) + ll + 1]
								- o05_im * in[ispan * (istep + 12) + ll];
						float t07_re = o06_re * in[ispan * (istep + 14) + ll]
								+ o06_im * in[ispan * (istep + 14) + ll + 1];
						float t07_im = o06_re * in[ispan * (istep + 14) + ll + 1]
								- o06_im * in[ispan * (istep + 14) + ll];
						float t08_re = o07_re * in[ispan * (istep + 16) + ll]
								+ o07_im * in[ispan * (istep + 16) + ll + 1];
						float t08_im = o07_re * in[ispan * (istep + 16) + ll + 1]
								- o07_im * in[ispan * (istep + 16) + ll];
						float t09_re = o08_re * in[ispan * (istep + 18) + ll]
								+ o08_im * in[ispan * (istep + 18) + ll + 1];
						float t09_im = o08_re * in[ispan * (istep + 18) + ll + 1]
								- o08_im * in[ispan * (istep + 18) + ll];
						float t10_re = o09_re * in[ispan * (istep + 20) + ll]
								+ o09_im * in[ispan * (istep + 20) + ll + 1];
						float t10_im = o09_re * in[ispan * (istep + 20) + ll + 1]
								- o09_im * in[ispan * (istep + 20) + ll];
						float t11_re = o10_re * in[ispan * (istep + 22) + ll]
								+ o10_im * in[ispan * (istep + 22) + ll + 1];
						float t11_im = o10_re * in[ispan * (istep + 22) + ll + 1]
								- o10_im * in[ispan * (istep + 22) + ll];
						float t12_re = o11_re * in[ispan * (istep + 24) + ll]
								+ o11_im * in[ispan * (istep + 24) + ll + 1];
						float t12_im = o11_re * in[ispan * (istep + 24) + ll + 1]
								- o11_im * in[ispan * (istep + 24) + ll];
						float t13_re = o12_re * in[ispan * (istep + 26) + ll]
								+ o12_im * in[ispan * (istep + 26) + ll + 1];
						float t13_im = o12_re * in[ispan * (istep + 26) + ll + 1]
								- o12_im * in[ispan * (istep + 26) + ll];
						float t14_re = o13_re * in[ispan * (istep + 28) + ll]
								+ o13_im * in[ispan * (istep + 28) + ll + 1];
						float t14_im = o13_re * in[ispan * (istep + 28) + ll + 1]
								- o13_im * in[ispan * (istep + 28) + ll];
						float t15_re = o14_re * in[ispan * (istep + 30) + ll]
								+ o14_im * in[ispan * (istep + 30) + ll + 1];
						float t15_im = o14_re * in[ispan * (istep + 30) + ll + 1]
								- o14_im * in[ispan * (istep + 30) + ll];
						// The first layer pairs blocks j and j+8. Sums feed only the even output
						// strides, and differences feed only the odd ones.
						float x00c_re = t00_re + t08_re;
						float x08c_re = t00_re - t08_re;
						float x00c_im = t00_im + t08_im;
						float x08c_im = t00_im - t08_im;
						float x02c_re = t02_re + t10_re;
						float x10e_re = t02_re - t10_re;
						float x02c_im = t02_im + t10_im;
						float x10e_im = t02_im - t10_im;
						float x04c_re = t04_re + t12_re;
						float x12c_re = t04_re - t12_re;
						float x04c_im = t04_im + t12_im;
						float x12c_im = t04_im - t12_im;
						float x06c_re = t06_re + t14_re;
						float x14e_re = t06_re - t14_re;
						float x06c_im = t06_im + t14_im;
						float x14e_im = t06_im - t14_im;
						float x00b_re = x00c_re + x04c_re;
						float x04b_re = x00c_re - x04c_re;
						float x02b_re = x02c_re + x06c_re;
						float x06b_re = x02c_re - x06c_re;
						float x00a_re = x00b_re + x02b_re;
						float x02a_re = x00b_re - x02b_re;
						float x00b_im = x00c_im + x04c_im;
						float x04b_im = x00c_im - x04c_im;
						float x02b_im = x02c_im + x06c_im;
						float x06b_im = x02c_im - x06c_im;
						float x00a_im = x00b_im + x02b_im;
						float x02a_im = x00b_im - x02b_im;
						float x01c_re = t01_re + t09_re;
						float x09f_re = t01_re - t09_re;
						float x01c_im = t01_im + t09_im;
						float x09f_im = t01_im - t09_im;
						float x03c_re = t03_re + t11_re;
						float x11f_re = t03_re - t11_re;
						float x03c_im = t03_im + t11_im;
						float x11f_im = t03_im - t11_im;
						float x05e_re = t05_re + t13_re;
						float x13e_re = t05_re - t13_re;
						float x05e_im = t05_im + t13_im;
						float x13e_im = t05_im - t13_im;
						float x07e_re = t07_re + t15_re;
						float x15f_re = t07_re - t15_re;
						float x07e_im = t07_im + t15_im;
						float x15f_im = t07_im - t15_im;
						float x01b_re = x01c_re + x05e_re;
						float x05d_re = x01c_re - x05e_re;
						float x03b_re = x03c_re + x07e_re;
						float x07d_re = x03c_re - x07e_re;
						float x01a_re = x01b_re + x03b_re;
						float x03a_re = x01b_re - x03b_re;
						float x01b_im = x01c_im + x05e_im;
						float x05d_im = x01c_im - x05e_im;
						float x03b_im = x03c_im + x07e_im;
						float x07d_im = x03c_im - x07e_im;
						float x01a_im = x01b_im + x03b_im;
						float x03a_im = x01b_im - x03b_im;
						// Stride 0 gets the sum of all sixteen inputs. Stride 8 gets the
						// even-indexed inputs minus the odd-indexed ones.
						out[kk * ispan + 0 * ospan + ll] = x00a_re + x01a_re;
						out[kk * ispan + 0 * ospan + ll + 1] = x00a_im + x01a_im;
						out[kk * ispan + 8 * ospan + ll] = x00a_re - x01a_re;
						out[kk * ispan + 8 * ospan + ll + 1] = x00a_im - x01a_im;
						// Multiplying x03a by -i is done by crossing parts: the real output takes
						// +x03a_im and the imaginary output -x03a_re. The default branch flips
						// both signs.
						out[kk * ispan + 4 * ospan + ll] = x02a_re + x03a_im;
						out[kk * ispan + 4 * ospan + ll + 1] = x02a_im - x03a_re;
						out[kk * ispan + 12 * ospan + ll] = x02a_re - x03a_im;
						out[kk * ispan + 12 * ospan + ll + 1] = x02a_im + x03a_re;
						float x07c_re = x05d_re + x07d_re;
						float x05c_re = x05d_re - x07d_re;
						// Rotations by odd multiples of pi/4 are formed as a sum or difference,
						// then one multiply by s1 per part.
						float x05b_re = s1 * x05c_re;
						float x04a_re = x04b_re + x05b_re;
						float x05a_re = x04b_re - x05b_re;
						float x07b_re = s1 * x07c_re;
						// The suffixes cross here: x06a_im and x07a_im are built from real parts,
						// and x06a_re and x07a_re from imaginary parts. That carries a factor of
						// ±i into the writes to strides 2, 14, 6 and 10. Renaming them by their
						// inputs would break those writes.
						float x06a_im = x06b_re + x07b_re;
						float x07a_im = x06b_re - x07b_re;
						float x07c_im = x05d_im + x07d_im;
						float x05c_im = x05d_im - x07d_im;
						float x05b_im = s1 * x05c_im;
						float x04a_im = x04b_im + x05b_im;
						float x05a_im = x04b_im - x05b_im;
						float x07b_im = s1 * x07c_im;
						float x06a_re = x06b_im + x07b_im;
						float x07a_re = x06b_im - x07b_im;
						out[kk * ispan + 2 * ospan + ll] = x04a_re + x06a_re;
						out[kk * ispan + 2 * ospan + ll + 1] = x04a_im - x06a_im;
						out[kk * ispan + 14 * ospan + ll] = x04a_re - x06a_re;
						out[kk * ispan + 14 * ospan + ll + 1] = x04a_im + x06a_im;
						out[kk * ispan + 6 * ospan + ll] = x05a_re - x07a_re;
						out[kk * ispan + 6 * ospan + ll + 1] = x05a_im + x07a_im;
						out[kk * ispan + 10 * ospan + ll] = x05a_re + x07a_re;
						out[kk * ispan + 10 * ospan + ll + 1] = x05a_im - x07a_im;
						// Odd output strides need factors at odd multiples of pi/8. Here they
						// appear only as ±s2 combinations followed by a single scale by s3 or s4.
						float x09e_re = x09f_re - x15f_re;
						float x15e_re = x09f_re + x15f_re;
						float x09e_im = x09f_im - x15f_im;
						float x15e_im = x09f_im + x15f_im;
						float x11e_re = x11f_re - x13e_re;
						float x13d_re = x11f_re + x13e_re;
						// x13d is adjusted in place before x13c and x15c are formed from it.
						// Moving this subtraction after them would change every odd output stride,
						// since x13c feeds strides 1, 15, 7, 9 and x15c feeds strides 3, 13, 5,
						// 11.
						x13d_re -= x15e_re;
						float x15d_re = s2 * x15e_re;
						float x13c_re = x13d_re + x15d_re;
						float x15c_re = x13d_re - x15d_re;
						float x11e_im = x11f_im - x13e_im;
						float x13d_im = x11f_im + x13e_im;
						x13d_im -= x15e_im;
						float x15d_im = s2 * x15e_im;
						float x13c_im = x13d_im + x15d_im;
						float x15c_im = x13d_im - x15d_im;
						float x14d_re = x10e_re + x14e_re;
						float x10d_re = x10e_re - x14e_re;
						float x10c_re = s1 * x10d_re;
						float x08b_re = x08c_re + x10c_re;
						float x10b_re = x08c_re - x10c_re;
						float x14c_re = s1 * x14d_re;
						float x14d_im = x10e_im + x14e_im;
						float x10d_im = x10e_im - x14e_im;
						float x10c_im = s1 * x10d_im;
						float x08b_im = x08c_im + x10c_im;
						float x10b_im = x08c_im - x10c_im;
						float x14c_im = s1 * x14d_im;
						// x12b is -i times (x12c + x14c) and x14b is -i times (x12c - x14c). The
						// real part comes from the _im terms and the imaginary part from the
						// negated _re terms. This factor is the same in both branches; direction
						// is applied only when results are written out.
						float x12b_im = -x12c_re - x14c_re;
						float x14b_im = -x12c_re + x14c_re;
						float x12b_re = x12c_im + x14c_im;
						float x14b_re = x12c_im - x14c_im;
						float x09d_re = x09e_re - x11e_re;
						float x11d_re = s2 * x11e_re;
						float x09c_re = x09d_re + x11d_re;
						float x11c_re = x09d_re - x11d_re;
						float x09b_re = s3 * x09c_re;
						float x08a_re = x08b_re + x09b_re;
						float x09a_re = x08b_re - x09b_re;
						float x09d_im = x09e_im - x11e_im;
						float x11d_im = s2 * x11e_im;
						float x09c_im = x09d_im + x11d_im;
						float x11c_im = x09d_im - x11d_im;
						float x09b_im = s3 * x09c_im;
						float x08a_im = x08b_im + x09b_im;
						float x09a_im = x08b_im - x09b_im;
						float x13b_im = s3 * x13c_im;
						float x12a_re = x12b_re + x13b_im;
						float x13a_re = x12b_re - x13b_im;
						float x13b_re = s3 * x13c_re;
						float x12a_im = x12b_im - x13b_re;
						float x13a_im = x12b_im + x13b_re;
						// Case 8 puts x08a + x12a in stride 1 and the difference in stride 15. The
						// default branch swaps these, along with 7 and 9, 3 and 13, and 5 and 11.
						out[kk * ispan + 1 * ospan + ll] = x08a_re + x12a_re;
						out[kk * ispan + 1 * ospan + ll + 1] = x08a_im + x12a_im;
						out[kk * ispan + 15 * ospan + ll] = x08a_re - x12a_re;
						out[kk * ispan + 15 * ospan + ll + 1] = x08a_im - x12a_im;
						out[kk * ispan + 7 * ospan + ll] = x09a_re - x13a_re;
						out[kk * ispan + 7 * ospan + ll + 1] = x09a_im - x13a_im;
						out[kk * ispan + 9 * ospan + ll] = x09a_re + x13a_re;
						out[kk * ispan + 9 * ospan + ll + 1] = x09a_im + x13a_im;
						float x11b_re = s4 * x11c_re;
						float x10a_re = x10b_re + x11b_re;
						float x11a_re = x10b_re - x11b_re;
						float x11b_im = s4 * x11c_im;
						float x10a_im = x10b_im + x11b_im;
						float x11a_im = x10b_im - x11b_im;
						float x15b_im = s4 * x15c_im;
						float x14a_re = x14b_re + x15b_im;
						float x15a_re = x14b_re - x15b_im;
						float x15b_re = s4 * x15c_re;
						float x14a_im = x14b_im - x15b_re;
						float x15a_im = x14b_im + x15b_re;
						out[kk * ispan + 3 * ospan + ll] = x10a_re - x14a_re;
						out[kk * ispan + 3 * ospan + ll + 1] = x10a_im - x14a_im;
						out[kk * ispan + 13 * ospan + ll] = x10a_re + x14a_re;
						out[kk * ispan + 13 * ospan + ll + 1] = x10a_im + x14a_im;
						out[kk * ispan + 5 * ospan + ll] = x11a_re + x15a_re;
						out[kk * ispan + 5 * ospan + ll + 1] = x11a_im + x15a_im;
						out[kk * ispan + 11 * ospan + ll] = x11a_re - x15a_re;
						out[kk * ispan + 11 * ospan + ll + 1] = x11a_im - x15a_im;
					}
				}
				// Skips the single-group loop below.
				break;
			}
			// single group: no twiddle multiplication needed
			for (int ll = 0; ll < ispan * 2; ll += 2) {
				// Same butterfly with ospan equal to 2*ispan. Block j starts at float 2*j*ispan
				// and output stride j at j*ospan, so reads and writes use the same float offsets.
				// twids is never read on this path; it covers only group kk 0, whose factors would
				// all come from twids[0].
				float t00_re = in[0 * ispan + ll];
				float t00_im = in[0 * ispan + ll + 1];
				float t01_re = in[2 * ispan + ll];
				float t01_im = in[2 * ispan + ll + 1];
				float t02_re = in[4 * ispan + ll];
				float t02_im = in[4 * ispan + ll + 1];
				float t03_re = in[6 * ispan + ll];
				float t03_im = in[6 * ispan + ll + 1];
				float t04_re = in[8 * ispan + ll];
				float t04_im = in[8 * ispan + ll + 1];
				float t05_re = in[10 * ispan + ll];
				float t05_im = in[10 * ispan + ll + 1];
				float t06_re = in[12 * ispan + ll];
				float t06_im = in[12 * ispan + ll + 1];
				float t07_re = in[14 * ispan + ll];
				float t07_im = in[14 * ispan + ll + 1];
				float t08_re = in[16 * ispan + ll];
				float t08_im = in[16 * ispan + ll + 1];
				float t09_re = in[18 * ispan + ll];
				float t09_im = in[18 * ispan + ll + 1];
				float t10_re = in[20 * ispan + ll];
				float t10_im = in[20 * ispan + ll + 1];
				float t11_re = in[22 * ispan + ll];
				float t11_im = in[22 * ispan + ll + 1];
				float t12_re = in[24 * ispan + ll];
				float t12_im = in[24 * ispan + ll + 1];
				float t13_re = in[26 * ispan + ll];
				float t13_im = in[26 * ispan + ll + 1];
				float t14_re = in[28 * ispan + ll];
				float t14_im = in[28 * ispan + ll + 1];
				float t15_re = in[30 * ispan + ll];
				float t15_im = in[30 * ispan + ll + 1];
				float x00c_re = t00_re + t08_re;
				float x08c_re = t00_re - t08_re;
				float x00c_im = t00_im + t08_im;
				float x08c_im = t00_im - t08_im;
				float x02c_re = t02_re + t10_re;
				float x10e_re = t02_re - t10_re;
				float x02c_im = t02_im + t10_im;
				float x10e_im = t02_im - t10_im;
				float x04c_re = t04_re + t12_re;
				float x12c_re = t04_re - t12_re;
				float x04c_im = t04_im + t12_im;
				float x12c_im = t04_im - t12_im;
				float x06c_re = t06_re + t14_re;
				float x14e_re = t06_re - t14_re;
				float x06c_im = t06_im + t14_im;
				float x14e_im = t06_im - t14_im;
				float x00b_re = x00c_re + x04c_re;
				float x04b_re = x00c_re - x04c_re;
				float x02b_re = x02c_re + x06c_re;
				float x06b_re = x02c_re - x06c_re;
				float x00a_re = x00b_re + x02b_re;
				float x02a_re = x00b_re - x02b_re;
				float x00b_im = x00c_im + x04c_im;
				float x04b_im = x00c_im - x04c_im;
				float x02b_im = x02c_im + x06c_im;
				float x06b_im = x02c_im - x06c_im;
				float x00a_im = x00b_im + x02b_im;
				float x02a_im = x00b_im - x02b_im;
				float x01c_re = t01_re + t09_re;
				float x09f_re = t01_re - t09_re;
				float x01c_im = t01_im + t09_im;
				float x09f_im = t01_im - t09_im;
				float x03c_re = t03_re + t11_re;
				float x11f_re = t03_re - t11_re;
				float x03c_im = t03_im + t11_im;
				float x11f_im = t03_im - t11_im;
				float x05e_re = t05_re + t13_re;
				float x13e_re = t05_re - t13_re;
				float x05e_im = t05_im + t13_im;
				float x13e_im = t05_im - t13_im;
				float x07e_re = t07_re + t15_re;
				float x15f_re = t07_re - t15_re;
				float x07e_im = t07_im + t15_im;
				float x15f_im = t07_im - t15_im;
				float x01b_re = x01c_re + x05e_re;
				float x05d_re = x01c_re - x05e_re;
				float x03b_re = x03c_re + x07e_re;
				float x07d_re = x03c_re - x07e_re;
				float x01a_re = x01b_re + x03b_re;
				float x03a_re = x01b_re - x03b_re;
				float x01b_im = x01c_im + x05e_im;
				float x05d_im = x01c_im - x05e_im;
				float x03b_im = x03c_im + x07e_im;
				float x07d_im = x03c_im - x07e_im;
				float x01a_im = x01b_im + x03b_im;
				float x03a_im = x01b_im - x03b_im;
				out[0 * ospan + ll] = x00a_re + x01a_re;
				out[0 * ospan + ll + 1] = x00a_im + x01a_im;
				out[8 * ospan + ll] = x00a_re - x01a_re;
				out[8 * ospan + ll + 1] = x00a_im - x01a_im;
				out[4 * ospan + ll] = x02a_re + x03a_im;
				out[4 * ospan + ll + 1] = x02a_im - x03a_re;
				out[12 * ospan + ll] = x02a_re - x03a_im;
				out[12 * ospan + ll + 1] = x02a_im + x03a_re;
				float x07c_re = x05d_re + x07d_re;
				float x05c_re = x05d_re - x07d_re;
				float x05b_re = s1 * x05c_re;
				float x04a_re = x04b_re + x05b_re;
				float x05a_re = x04b_re - x05b_re;
				float x07b_re = s1 * x07c_re;
				float x06a_im = x06b_re + x07b_re;
				float x07a_im = x06b_re - x07b_re;
				float x07c_im = x05d_im + x07d_im;
				float x05c_im = x05d_im - x07d_im;
				float x05b_im = s1 * x05c_im;
				float x04a_im = x04b_im + x05b_im;
				float x05a_im = x04b_im - x05b_im;
				float x07b_im = s1 * x07c_im;
				float x06a_re = x06b_im + x07b_im;
				float x07a_re = x06b_im - x07b_im;
				out[2 * ospan + ll] = x04a_re + x06a_re;
				out[2 * ospan + ll + 1] = x04a_im - x06a_im;
				out[14 * ospan + ll] = x04a_re - x06a_re;
				out[14 * ospan + ll + 1] = x04a_im + x06a_im;
				out[6 * ospan + ll] = x05a_re - x07a_re;
				out[6 * ospan + ll + 1] = x05a_im + x07a_im;
				out[10 * ospan + ll] = x05a_re + x07a_re;
				out[10 * ospan + ll + 1] = x05a_im - x07a_im;
				float x09e_re = x09f_re - x15f_re;
				float x15e_re = x09f_re + x15f_re;
				float x09e_im = x09f_im - x15f_im;
				float x15e_im = x09f_im + x15f_im;
				float x11e_re = x11f_re - x13e_re;
				float x13d_re = x11f_re + x13e_re;
				x13d_re -= x15e_re;
				float x15d_re = s2 * x15e_re;
				float x13c_re = x13d_re + x15d_re;
				float x15c_re = x13d_re - x15d_re;
				float x11e_im = x11f_im - x13e_im;
				float x13d_im = x11f_im + x13e_im;
				x13d_im -= x15e_im;
				float x15d_im = s2 * x15e_im;
				float x13c_im = x13d_im + x15d_im;
				float x15c_im = x13d_im - x15d_im;
				float x14d_re = x10e_re + x14e_re;
				float x10d_re = x10e_re - x14e_re;
				float x10c_re = s1 * x10d_re;
				float x08b_re = x08c_re + x10c_re;
				float x10b_re = x08c_re - x10c_re;
				float x14c_re = s1 * x14d_re;
				float x14d_im = x10e_im + x14e_im;
				float x10d_im = x10e_im - x14e_im;
				float x10c_im = s1 * x10d_im;
				float x08b_im = x08c_im + x10c_im;
				float x10b_im = x08c_im - x10c_im;
				float x14c_im = s1 * x14d_im;
				float x12b_im = -x12c_re - x14c_re;
				float x14b_im = -x12c_re + x14c_re;
				float x12b_re = x12c_im + x14c_im;
				float x14b_re = x12c_im - x14c_im;
				float x09d_re = x09e_re - x11e_re;
				float x11d_re = s2 * x11e_re;
				float x09c_re = x09d_re + x11d_re;
				float x11c_re = x09d_re - x11d_re;
				float x09b_re = s3 * x09c_re;
				float x08a_re = x08b_re + x09b_re;
				float x09a_re = x08b_re - x09b_re;
				float x09d_im = x09e_im - x11e_im;
				float x11d_im = s2 * x11e_im;
				float x09c_im = x09d_im + x11d_im;
				float x11c_im = x09d_im - x11d_im;
				float x09b_im = s3 * x09c_im;
				float x08a_im = x08b_im + x09b_im;
				float x09a_im = x08b_im - x09b_im;
				float x13b_im = s3 * x13c_im;
				float x12a_re = x12b_re + x13b_im;
				float x13a_re = x12b_re - x13b_im;
				float x13b_re = s3 * x13c_re;
				float x12a_im = x12b_im - x13b_re;
				float x13a_im = x12b_im + x13b_re;
				out[1 * ospan + ll] = x08a_re + x12a_re;
				out[1 * ospan + ll + 1] = x08a_im + x12a_im;
				out[15 * ospan + ll] = x08a_re - x12a_re;
				out[15 * ospan + ll + 1] = x08a_im - x12a_im;
				out[7 * ospan + ll] = x09a_re - x13a_re;
				out[7 * ospan + ll + 1] = x09a_im - x13a_im;
				out[9 * ospan + ll] = x09a_re + x13a_re;
				out[9 * ospan + ll + 1] = x09a_im + x13a_im;
				float x11b_re = s4 * x11c_re;
				float x10a_re = x10b_re + x11b_re;
				float x11a_re = x10b_re - x11b_re;
				float x11b_im = s4 * x11c_im;
				float x10a_im = x10b_im + x11b_im;
				float x11a_im = x10b_im - x11b_im;
				float x15b_im = s4 * x15c_im;
				float x14a_re = x14b_re + x15b_im;
				float x15a_re = x14b_re - x15b_im;
				float x15b_re = s4 * x15c_re;
				float x14a_im = x14b_im - x15b_re;
				float x15a_im = x14b_im + x15b_re;
				out[3 * ospan + ll] = x10a_re - x14a_re;
				out[3 * ospan + ll + 1] = x10a_im - x14a_im;
				out[13 * ospan + ll] = x10a_re + x14a_re;
				out[13 * ospan + ll + 1] = x10a_im + x14a_im;
				out[5 * ospan + ll] = x11a_re + x15a_re;
				out[5 * ospan + ll + 1] = x11a_im + x15a_im;
				out[11 * ospan + ll] = x11a_re - x15a_re;
				out[11 * ospan + ll + 1] = x11a_im - x15a_im;
			}
			break;

		default:
			// This branch mirrors case 8 exactly, so an edit to the butterfly must be repeated in
			// all four copies. It multiplies by the twiddles as stored rather than conjugated.
			// Each output stride j here receives what case 8 writes to stride 16 - j, for example
			// 2 and 14, 1 and 15, 3 and 13.
			if (ispan != ospan / 2) {
				for (int kk = 0; kk < mm; kk += 2) {
					float o00_re = twids[1 * kk * ispan];
					float o00_im = twids[1 * kk * ispan + 1];
					float o01_re = twids[2 * kk * ispan];
					float o01_im = twids[2 * kk * ispan + 1];
					float o02_re = twids[3 * kk * ispan];
					float o02_im = twids[3 * kk * ispan + 1];
					float o03_re = twids[4 * kk * ispan];
					float o03_im = twids[4 * kk * ispan + 1];
					float o04_re = twids[5 * kk * ispan];
					float o04_im = twids[5 * kk * ispan + 1];
					float o05_re = twids[6 * kk * ispan];
					float o05_im = twids[6 * kk * ispan + 1];
					float o06_re = twids[7 * kk * ispan];
					float o06_im = twids[7 * kk * ispan + 1];
					float o07_re = twids[8 * kk * ispan];
					float o07_im = twids[8 * kk * ispan + 1];
					float o08_re = twids[9 * kk * ispan];
					float o08_im = twids[9 * kk * ispan + 1];
					float o09_re = twids[10 * kk * ispan];
					float o09_im = twids[10 * kk * ispan + 1];
					float o10_re = twids[11 * kk * ispan];
					float o10_im = twids[11 * kk * ispan + 1];
					float o11_re = twids[12 * kk * ispan];
					float o11_im = twids[12 * kk * ispan + 1];
					float o12_re = twids[13 * kk * ispan];
					float o12_im = twids[13 * kk * ispan + 1];
					float o13_re = twids[14 * kk * ispan];
					float o13_im = twids[14 * kk * ispan + 1];
					float o14_re = twids[15 * kk * ispan];
					float o14_im = twids[15 * kk * ispan + 1];
					int istep = kk * 16;
					for (int ll = 0; ll < ispan * 2; ll += 2) {
						float t00_re = in[ispan * (istep + 0) + ll];
						float t00_im = in[ispan * (istep + 0) + ll + 1];
						// This is the plain product (x_re + i*x_im)(o_re + i*o_im), with no
						// conjugation.
						float t01_re = o00_re * in[ispan * (istep + 2) + ll]
								- o00_im * in[ispan * (istep + 2) + ll + 1];
						float t01_im = o00_re * in[ispan * (istep + 2) + ll + 1]
								+ o00_im * in[ispan * (istep + 2) + ll];
						float t02_re = o01_re * in[ispan * (istep + 4) + ll]
								- o01_im * in[ispan * (istep + 4) + ll + 1];
						float t02_im = o01_re * in[ispan * (istep + 4) + ll + 1]
								+ o01_im * in[ispan * (istep + 4) + ll];
						float t03_re = o02_re * in[ispan * (istep + 6) + ll]
								- o02_im * in[ispan * (istep + 6) + ll + 1];
						float t03_im = o02_re * in[ispan * (istep + 6) + ll + 1]
								+ o02_im * in[ispan * (istep + 6) + ll];
						float t04_re = o03_re * in[ispan * (istep + 8) + ll]
								- o03_im * in[ispan * (istep + 8) + ll + 1];
						float t04_im = o03_re * in[ispan * (istep + 8) + ll + 1]
								+ o03_im * in[ispan * (istep + 8) + ll];
						float t05_re = o04_re * in[ispan * (istep + 10) + ll]
								- o04_im * in[ispan * (istep + 10) + ll + 1];
						float t05_im = o04_re * in[ispan * (istep + 10) + ll + 1]
								+ o04_im * in[ispan * (istep + 10) + ll];
						float t06_re = o05_re * in[ispan * (istep + 12) + ll]
								- o05_im * in[ispan * (istep + 12) + ll + 1];
						float t06_im = o05_re * in[ispan * (istep + 12) + ll + 1]
								+ o05_im * in[ispan * (istep + 12) + ll];
						float t07_re = o06_re * in[ispan * (istep + 14) + ll]
								- o06_im * in[ispan * (istep + 14) + ll + 1];
						float t07_im = o06_re * in[ispan * (istep + 14) + ll + 1]
								+ o06_im * in[ispan * (istep + 14) + ll];
						float t08_re = o07_re * in[ispan * (istep + 16) + ll]
								- o07_im * in[ispan * (istep + 16) + ll + 1];
						float t08_im = o07_re * in[ispan * (istep + 16) + ll + 1]
								+ o07_im * in[ispan * (istep + 16) + ll];
						float t09_re = o08_re * in[ispan * (istep + 18) + ll]
								- o08_im * in[ispan * (istep + 18) + ll + 1];
						float t09_im = o08_re * in[ispan * (istep + 18) + ll + 1]
								+ o08_im * in[ispan * (istep + 18) + ll];
						float t10_re = o09_re * in[ispan * (istep + 20) + ll]
								- o09_im * in[ispan * (istep + 20) + ll + 1];
						float t10_im = o09_re * in[ispan * (istep + 20) + ll + 1]
								+ o09_im * in[ispan * (istep + 20) + ll];
						float t11_re = o10_re * in[ispan * (istep + 22) + ll]
								- o10_im * in[ispan * (istep + 22) + ll + 1];
						float t11_im = o10_re * in[ispan * (istep + 22) + ll + 1]
								+ o10_im * in[ispan * (istep + 22) + ll];
						float t12_re = o11_re * in[ispan * (istep + 24) + ll]
								- o11_im * in[ispan * (istep + 24) + ll + 1];
						float t12_im = o11_re * in[ispan * (istep + 24) + ll + 1]
								+ o11_im * in[ispan * (istep + 24) + ll];
						float t13_re = o12_re * in[ispan * (istep + 26) + ll]
								- o12_im * in[ispan * (istep + 26) + ll + 1];
						float t13_im = o12_re * in[ispan * (istep + 26) + ll + 1]
								+ o12_im * in[ispan * (istep + 26) + ll];
						float t14_re = o13_re * in[ispan * (istep + 28) + ll]
								- o13_im * in[ispan * (istep + 28) + ll + 1];
						float t14_im = o13_re * in[ispan * (istep + 28) + ll + 1]
								+ o13_im * in[ispan * (istep + 28) + ll];
						float t15_re = o14_re * in[ispan * (istep + 30) + ll]
								- o14_im * in[ispan * (istep + 30) + ll + 1];
						float t15_im = o14_re * in[ispan * (istep + 30) + ll + 1]
								+ o14_im * in[ispan * (istep + 30) + ll];
						float x00c_re = t00_re + t08_re;
						float x08c_re = t00_re - t08_re;
						float x00c_im = t00_im + t08_im;
						float x08c_im = t00_im - t08_im;
						float x02c_re = t02_re + t10_re;
						float x10e_re = t02_re - t10_re;
						float x02c_im = t02_im + t10_im;
						float x10e_im = t02_im - t10_im;
						float x04c_re = t04_re + t12_re;
						float x12c_re = t04_re - t12_re;
						float x04c_im = t04_im + t12_im;
						float x12c_im = t04_im - t12_im;
						float x06c_re = t06_re + t14_re;
						float x14e_re = t06_re - t14_re;
						float x06c_im = t06_im + t14_im;
						float x14e_im = t06_im - t14_im;
						float x00b_re = x00c_re + x04c_re;
						float x04b_re = x00c_re - x04c_re;
						float x02b_re = x02c_re + x06c_re;
						float x06b_re = x02c_re - x06c_re;
						float x00a_re = x00b_re + x02b_re;
						float x02a_re = x00b_re - x02b_re;
						float x00b_im = x00c_im + x04c_im;
						float x04b_im = x00c_im - x04c_im;
						float x02b_im = x02c_im + x06c_im;
						float x06b_im = x02c_im - x06c_im;
						float x00a_im = x00b_im + x02b_im;
						float x02a_im = x00b_im - x02b_im;
						float x01c_re = t01_re + t09_re;
						float x09f_re = t01_re - t09_re;
						float x01c_im = t01_im + t09_im;
						float x09f_im = t01_im - t09_im;
						float x03c_re = t03_re + t11_re;
						float x11f_re = t03_re - t11_re;
						float x03c_im = t03_im + t11_im;
						float x11f_im = t03_im - t11_im;
						float x05e_re = t05_re + t13_re;
						float x13e_re = t05_re - t13_re;
						float x05e_im = t05_im + t13_im;
						float x13e_im = t05_im - t13_im;
						float x07e_re = t07_re + t15_re;
						float x15f_re = t07_re - t15_re;
						float x07e_im = t07_im + t15_im;
						float x15f_im = t07_im - t15_im;
						float x01b_re = x01c_re + x05e_re;
						float x05d_re = x01c_re - x05e_re;
						float x03b_re = x03c_re + x07e_re;
						float x07d_re = x03c_re - x07e_re;
						float x01a_re = x01b_re + x03b_re;
						float x03a_re = x01b_re - x03b_re;
						float x01b_im = x01c_im + x05e_im;
						float x05d_im = x01c_im - x05e_im;
						float x03b_im = x03c_im + x07e_im;
						float x07d_im = x03c_im - x07e_im;
						float x01a_im = x01b_im + x03b_im;
						float x03a_im = x01b_im - x03b_im;
						out[kk * ispan + 0 * ospan + ll] = x00a_re + x01a_re;
						out[kk * ispan + 0 * ospan + ll + 1] = x00a_im + x01a_im;
						out[kk * ispan + 8 * ospan + ll] = x00a_re - x01a_re;
						out[kk * ispan + 8 * ospan + ll + 1] = x00a_im - x01a_im;
						// Stride 4 here is x02a + i*x03a, the opposite sign of case 8.
						out[kk * ispan + 4 * ospan + ll] = x02a_re - x03a_im;
						out[kk * ispan + 4 * ospan + ll + 1] = x02a_im + x03a_re;
						out[kk * ispan + 12 * ospan + ll] = x02a_re + x03a_im;
						out[kk * ispan + 12 * ospan + ll + 1] = x02a_im - x03a_re;
						float x07c_re = x05d_re + x07d_re;
						float x05c_re = x05d_re - x07d_re;
						float x05b_re = s1 * x05c_re;
						float x04a_re = x04b_re + x05b_re;
						float x05a_re = x04b_re - x05b_re;
						float x07b_re = s1 * x07c_re;
						float x06a_im = x06b_re + x07b_re;
						float x07a_im = x06b_re - x07b_re;
						float x07c_im = x05d_im + x07d_im;
						float x05c_im = x05d_im - x07d_im;
						float x05b_im = s1 * x05c_im;
						float x04a_im = x04b_im + x05b_im;
						float x05a_im = x04b_im - x05b_im;
						float x07b_im = s1 * x07c_im;
						float x06a_re = x06b_im + x07b_im;
						float x07a_re = x06b_im - x07b_im;
						out[kk * ispan + 2 * ospan + ll] = x04a_re - x06a_re;
						out[kk * ispan + 2 * ospan + ll + 1] = x04a_im + x06a_im;
						out[kk * ispan + 14 * ospan + ll] = x04a_re + x06a_re;
						out[kk * ispan + 14 * ospan + ll + 1] = x04a_im - x06a_im;
						out[kk * ispan + 6 * ospan + ll] = x05a_re + x07a_re;
						out[kk * ispan + 6 * ospan + ll + 1] = x05a_im - x07a_im;
						out[kk * ispan + 10 * ospan + ll] = x05a_re - x07a_re;
						out[kk * ispan + 10 * ospan + ll + 1] = x05a_im + x07a_im;
						float x09e_re = x09f_re - x15f_re;
						float x15e_re = x09f_re + x15f_re;
						float x09e_im = x09f_im - x15f_im;
						float x15e_im = x09f_im + x15f_im;
						float x11e_re = x11f_re - x13e_re;
						float x13d_re = x11f_re + x13e_re;
						x13d_re -= x15e_re;
						float x15d_re = s2 * x15e_re;
						float x13c_re = x13d_re + x15d_re;
						float x15c_re = x13d_re - x15d_re;
						float x11e_im = x11f_im - x13e_im;
						float x13d_im = x11f_im + x13e_im;
						x13d_im -= x15e_im;
						float x15d_im = s2 * x15e_im;
						float x13c_im = x13d_im + x15d_im;
						float x15c_im = x13d_im - x15d_im;
						float x14d_re = x10e_re + x14e_re;
						float x10d_re = x10e_re - x14e_re;
						float x10c_re = s1 * x10d_re;
						float x08b_re = x08c_re + x10c_re;
						float x10b_re = x08c_re - x10c_re;
						float x14c_re = s1 * x14d_re;
						float x14d_im = x10e_im + x14e_im;
						float x10d_im = x10e_im - x14e_im;
						float x10c_im = s1 * x10d_im;
						float x08b_im = x08c_im + x10c_im;
						float x10b_im = x08c_im - x10c_im;
						float x14c_im = s1 * x14d_im;
						float x12b_im = -x12c_re - x14c_re;
						float x14b_im = -x12c_re + x14c_re;
						float x12b_re = x12c_im + x14c_im;
						float x14b_re = x12c_im - x14c_im;
						float x09d_re = x09e_re - x11e_re;
						float x11d_re = s2 * x11e_re;
						float x09c_re = x09d_re + x11d_re;
						float x11c_re = x09d_re - x11d_re;
						float x09b_re = s3 * x09c_re;
						float x08a_re = x08b_re + x09b_re;
						float x09a_re = x08b_re - x09b_re;
						float x09d_im = x09e_im - x11e_im;
						float x11d_im = s2 * x11e_im;
						float x09c_im = x09d_im + x11d_im;
						float x11c_im = x09d_im - x11d_im;
						float x09b_im = s3 * x09c_im;
						float x08a_im = x08b_im + x09b_im;
						float x09a_im = x08b_im - x09b_im;
						float x13b_im = s3 * x13c_im;
						float x12a_re = x12b_re + x13b_im;
						float x13a_re = x12b_re - x13b_im;
						float x13b_re = s3 * x13c_re;
						float x12a_im = x12b_im - x13b_re;
						float x13a_im = x12b_im + x13b_re;
						// These are the same values case 8 writes to strides 15 and 1, in swapped
						// order.
						out[kk * ispan + 1 * ospan + ll] = x08a_re - x12a_re;
						out[kk * ispan + 1 * ospan + ll + 1] = x08a_im - x12a_im;
						out[kk * ispan + 15 * ospan + ll] = x08a_re + x12a_re;
						out[kk * ispan + 15 * ospan + ll + 1] = x08a_im + x12a_im;
						out[kk * ispan + 7 * ospan + ll] = x09a_re + x13a_re;
						out[kk * ispan + 7 * ospan + ll + 1] = x09a_im + x13a_im;
						out[kk * ispan + 9 * ospan + ll] = x09a_re - x13a_re;
						out[kk * ispan + 9 * ospan + ll + 1] = x09a_im - x13a_im;
						float x11b_re = s4 * x11c_re;
						float x10a_re = x10b_re + x11b_re;
						float x11a_re = x10b_re - x11b_re;
						float x11b_im = s4 * x11c_im;
						float x10a_im = x10b_im + x11b_im;
						float x11a_im = x10b_im - x11b_im;
						float x15b_im = s4 * x15c_im;
						float x14a_re = x14b_re + x15b_im;
						float x15a_re = x14b_re - x15b_im;
						float x15b_re = s4 * x15c_re;
						float x14a_im = x14b_im - x15b_re;
						float x15a_im = x14b_im + x15b_re;
						out[kk * ispan + 3 * ospan + ll] = x10a_re + x14a_re;
						out[kk * ispan + 3 * ospan + ll + 1] = x10a_im + x14a_im;
						out[kk * ispan + 13 * ospan + ll] = x10a_re - x14a_re;
						out[kk * ispan + 13 * ospan + ll + 1] = x10a_im - x14a_im;
						out[kk * ispan + 5 * ospan + ll] = x11a_re - x15a_re;
						out[kk * ispan + 5 * ospan + ll + 1] = x11a_im - x15a_im;
						out[kk * ispan + 11 * ospan + ll] = x11a_re + x15a_re;
						out[kk * ispan + 11 * ospan + ll + 1] = x11a_im + x15a_im;
					}
				}
				break;
			}
			// single group: no twiddle multiplication needed
			for (int ll = 0; ll < ispan * 2; ll += 2) {
				// Default-direction version of the single-group loop: same addressing and no twids
				// reads, with outputs at stride j matching case 8's stride 16 - j.
				float t00_re = in[0 * ispan + ll];
				float t00_im = in[0 * ispan + ll + 1];
				float t01_re = in[2 * ispan + ll];
				float t01_im = in[2 * ispan + ll + 1];
				float t02_re = in[4 * ispan + ll];
				float t02_im = in[4 * ispan + ll + 1];
				float t03_re = in[6 * ispan + ll];
				float t03_im = in[6 * ispan + ll + 1];
				float t04_re = in[8 * ispan + ll];
				float t04_im = in[8 * ispan + ll + 1];
				float t05_re = in[10 * ispan + ll];
				float t05_im = in[10 * ispan + ll + 1];
				float t06_re = in[12 * ispan + ll];
				float t06_im = in[12 * ispan + ll + 1];
				float t07_re = in[14 * ispan + ll];
				float t07_im = in[14 * ispan + ll + 1];
				float t08_re = in[16 * ispan + ll];
				float t08_im = in[16 * ispan + ll + 1];
				float t09_re = in[18 * ispan + ll];
				float t09_im = in[18 * ispan + ll + 1];
				float t10_re = in[20 * ispan + ll];
				float t10_im = in[20 * ispan + ll + 1];
				float t11_re = in[22 * ispan + ll];
				float t11_im = in[22 * ispan + ll + 1];
				float t12_re = in[24 * ispan + ll];
				float t12_im = in[24 * ispan + ll + 1];
				float t13_re = in[26 * ispan + ll];
				float t13_im = in[26 * ispan + ll + 1];
				float t14_re = in[28 * ispan + ll];
				float t14_im = in[28 * ispan + ll + 1];
				float t15_re = in[30 * ispan + ll];
				float t15_im = in[30 * ispan + ll + 1];
				float x00c_re = t00_re + t08_re;
				float x08c_re = t00_re - t08_re;
				float x00c_im = t00_im + t08_im;
				float x08c_im = t00_im - t08_im;
				float x02c_re = t02_re + t10_re;
				float x10e_re = t02_re - t10_re;
				float x02c_im = t02_im + t10_im;
				float x10e_im = t02_im - t10_im;
				float x04c_re = t04_re + t12_re;
				float x12c_re = t04_re - t12_re;
				float x04c_im = t04_im + t12_im;
				float x12c_im = t04_im - t12_im;
				float x06c_re = t06_re + t14_re;
				float x14e_re = t06_re - t14_re;
				float x06c_im = t06_im + t14_im;
				float x14e_im = t06_im - t14_im;
				float x00b_re = x00c_re + x04c_re;
				float x04b_re = x00c_re - x04c_re;
				float x02b_re = x02c_re + x06c_re;
				float x06b_re = x02c_re - x06c_re;
				float x00a_re = x00b_re + x02b_re;
				float x02a_re = x00b_re - x02b_re;
				float x00b_im = x00c_im + x04c_im;
				float x04b_im = x00c_im - x04c_im;
				float x02b_im = x02c_im + x06c_im;
				float x06b_im = x02c_im - x06c_im;
				float x00a_im = x00b_im + x02b_im;
				float x02a_im = x00b_im - x02b_im;
				float x01c_re = t01_re + t09_re;
				float x09f_re = t01_re - t09_re;
				float x01c_im = t01_im + t09_im;
				float x09f_im = t01_im - t09_im;
				float x03c_re = t03_re + t11_re;
				float x11f_re = t03_re - t11_re;
				float x03c_im = t03_im + t11_im;
				float x11f_im = t03_im - t11_im;
				float x05e_re = t05_re + t13_re;
				float x13e_re = t05_re - t13_re;
				float x05e_im = t05_im + t13_im;
				float x13e_im = t05_im - t13_im;
				float x07e_re = t07_re + t15_re;
				float x15f_re = t07_re - t15_re;
				float x07e_im = t07_im + t15_im;
				float x15f_im = t07_im - t15_im;
				float x01b_re = x01c_re + x05e_re;
				float x05d_re = x01c_re - x05e_re;
				float x03b_re = x03c_re + x07e_re;
				float x07d_re = x03c_re - x07e_re;
				float x01a_re = x01b_re + x03b_re;
				float x03a_re = x01b_re - x03b_re;
				float x01b_im = x01c_im + x05e_im;
				float x05d_im = x01c_im - x05e_im;
				float x03b_im = x03c_im + x07e_im;
				float x07d_im = x03c_im - x07e_im;
				float x01a_im = x01b_im + x03b_im;
				float x03a_im = x01b_im - x03b_im;
				out[0 * ospan + ll] = x00a_re + x01a_re;
				out[0 * ospan + ll + 1] = x00a_im + x01a_im;
				out[8 * ospan + ll] = x00a_re - x01a_re;
				out[8 * ospan + ll + 1] = x00a_im - x01a_im;
				out[4 * ospan + ll] = x02a_re - x03a_im;
				out[4 * ospan + ll + 1] = x02a_im + x03a_re;
				out[12 * ospan + ll] = x02a_re + x03a_im;
				out[12 * ospan + ll + 1] = x02a_im - x03a_re;
				float x07c_re = x05d_re + x07d_re;
				float x05c_re = x05d_re - x07d_re;
				float x05b_re = s1 * x05c_re;
				float x04a_re = x04b_re + x05b_re;
				float x05a_re = x04b_re - x05b_re;
				float x07b_re = s1 * x07c_re;
				float x06a_im = x06b_re + x07b_re;
				float x07a_im = x06b_re - x07b_re;
				float x07c_im = x05d_im + x07d_im;
				float x05c_im = x05d_im - x07d_im;
				float x05b_im = s1 * x05c_im;
				float x04a_im = x04b_im + x05b_im;
				float x05a_im = x04b_im - x05b_im;
				float x07b_im = s1 * x07c_im;
				float x06a_re = x06b_im + x07b_im;
				float x07a_re = x06b_im - x07b_im;
				out[2 * ospan + ll] = x04a_re - x06a_re;
				out[2 * ospan + ll + 1] = x04a_im + x06a_im;
				out[14 * ospan + ll] = x04a_re + x06a_re;
				out[14 * ospan + ll + 1] = x04a_im - x06a_im;
				out[6 * ospan + ll] = x05a_re + x07a_re;
				out[6 * ospan + ll + 1] = x05a_im - x07a_im;
				out[10 * ospan + ll] = x05a_re - x07a_re;
				out[10 * ospan + ll + 1] = x05a_im + x07a_im;
				float x09e_re = x09f_re - x15f_re;
				float x15e_re = x09f_re + x15f_re;
				float x09e_im = x09f_im - x15f_im;
				float x15e_im = x09f_im + x15f_im;
				float x11e_re = x11f_re - x13e_re;
				float x13d_re = x11f_re + x13e_re;
				x13d_re -= x15e_re;
				float x15d_re = s2 * x15e_re;
				float x13c_re = x13d_re + x15d_re;
				float x15c_re = x13d_re - x15d_re;
				float x11e_im = x11f_im - x13e_im;
				float x13d_im = x11f_im + x13e_im;
				x13d_im -= x15e_im;
				float x15d_im = s2 * x15e_im;
				float x13c_im = x13d_im + x15d_im;
				float x15c_im = x13d_im - x15d_im;
				float x14d_re = x10e_re + x14e_re;
				float x10d_re = x10e_re - x14e_re;
				float x10c_re = s1 * x10d_re;
				float x08b_re = x08c_re + x10c_re;
				float x10b_re = x08c_re - x10c_re;
				float x14c_re = s1 * x14d_re;
				float x14d_im = x10e_im + x14e_im;
				float x10d_im = x10e_im - x14e_im;
				float x10c_im = s1 * x10d_im;
				float x08b_im = x08c_im + x10c_im;
				float x10b_im = x08c_im - x10c_im;
				float x14c_im = s1 * x14d_im;
				float x12b_im = -x12c_re - x14c_re;
				float x14b_im = -x12c_re + x14c_re;
				float x12b_re = x12c_im + x14c_im;
				float x14b_re = x12c_im - x14c_im;
				float x09d_re = x09e_re - x11e_re;
				float x11d_re = s2 * x11e_re;
				float x09c_re = x09d_re + x11d_re;
				float x11c_re = x09d_re - x11d_re;
				float x09b_re = s3 * x09c_re;
				float x08a_re = x08b_re + x09b_re;
				float x09a_re = x08b_re - x09b_re;
				float x09d_im = x09e_im - x11e_im;
				float x11d_im = s2 * x11e_im;
				float x09c_im = x09d_im + x11d_im;
				float x11c_im = x09d_im - x11d_im;
				float x09b_im = s3 * x09c_im;
				float x08a_im = x08b_im + x09b_im;
				float x09a_im = x08b_im - x09b_im;
				float x13b_im = s3 * x13c_im;
				float x12a_re = x12b_re + x13b_im;
				float x13a_re = x12b_re - x13b_im;
				float x13b_re = s3 * x13c_re;
				float x12a_im = x12b_im - x13b_re;
				float x13a_im = x12b_im + x13b_re;
				out[1 * ospan + ll] = x08a_re - x12a_re;
				out[1 * ospan + ll + 1] = x08a_im - x12a_im;
				out[15 * ospan + ll] = x08a_re + x12a_re;
				out[15 * ospan + ll + 1] = x08a_im + x12a_im;
				out[7 * ospan + ll] = x09a_re + x13a_re;
				out[7 * ospan + ll + 1] = x09a_im + x13a_im;
				out[9 * ospan + ll] = x09a_re - x13a_re;
				out[9 * ospan + ll + 1] = x09a_im - x13a_im;
				float x11b_re = s4 * x11c_re;
				float x10a_re = x10b_re + x11b_re;
				float x11a_re = x10b_re - x11b_re;
				float x11b_im = s4 * x11c_im;
				float x10a_im = x10b_im + x11b_im;
				float x11a_im = x10b_im - x11b_im;
				float x15b_im = s4 * x15c_im;
				float x14a_re = x14b_re + x15b_im;
				float x15a_re = x14b_re - x15b_im;
				float x15b_re = s4 * x15c_re;
				float x14a_im = x14b_im - x15b_re;
				float x15a_im = x14b_im + x15b_re;
				out[3 * ospan + ll] = x10a_re + x14a_re;
				out[3 * ospan + ll + 1] = x10a_im + x14a_im;
				out[13 * ospan + ll] = x10a_re - x14a_re;
				out[13 * ospan + ll + 1] = x10a_im - x14a_im;
				out[5 * ospan + ll] = x11a_re - x15a_re;
				out[5 * ospan + ll + 1] = x11a_im - x15a_im;
				out[11 * ospan + ll] = x11a_re + x15a_re;
				out[11 * ospan + ll + 1] = x11a_im + x15a_im;
			}
			break;
		}
	}

}
