package nxm.sys.libm;

/**
 * Fast Fourier transform operator. The pass below works on float arrays that hold complex values
 * as interleaved re, im pairs, so complex index k sits at floats 2k and 2k + 1.
 */
public class Fft extends Operator
{
	// Radix-32 butterfly pass over interleaved complex data (re, im pairs).
	// dirflag 8 applies the twiddle factors conjugated; any other value applies them as stored.
	void radixpass_32(float[] in, float[] out, float[] twids, int size, int la, int dirflag)
	{
		// The body is unrolled by hand for exactly 32 legs, with 32 fixed output blocks and the
		// s1..s10 scalings. Changing this value alone only moves ospan and istep and breaks the
		// layout.
		final int RADIXSIZE = 32;

		// The s values are tied together: s1 squared is 0.5, s2 = 2*s1, s5 = 2*s3 and s6 = 2*s4.
		// Each pair (s3, s4), (s7, s8) and (s9, s10) has squares that sum to 1, for example
		// 0.9238795² + 0.3826834² ≈ 0.8535534 + 0.1464466. The factored butterfly steps below
		// depend on these relations, so no single value can be edited alone.
		final float s1 = 0.70710677F;
		final float s2 = 1.4142135F;
		final float s3 = 0.9238795F;
		final float s4 = 0.38268343F;
		final float s5 = 1.847759F;
		final float s6 = 0.76536685F;
		final float s7 = 0.98078525F;
		final float s8 = 0.19509032F;
		final float s9 = 0.8314696F;
		final float s10 = 0.55557024F;

		// A size below 32 would make ospan 0 or 1, and an la of 0 would make mm a division by
		// zero. Both cases return before touching out, and so does a negative la.
		if (size < RADIXSIZE || la < 1)
			return;

		// Every t and x local is assigned before it is read in each ll step, as Java's
		// definite-assignment rule requires for loop bodies, so no value carries over from one
		// point to the next.
		int kk, ll, istep;
		int ospan, ispan, mm;
		// o00 through o30 hold the twiddles for legs 1 through 31 of the current group. Leg 0 is
		// used as read, with no multiply.
		float o00_re, o00_im, o01_re, o01_im, o02_re, o02_im, o03_re, o03_im, o04_re, o04_im, o05_re, o05_im, o06_re, o06_im, o07_re, o07_im, o08_re, o08_im, o09_re, o09_im, o10_re, o10_im, o11_re, o11_im, o12_re, o12_im, o13_re, o13_im, o14_re, o14_im, o15_re, o15_im;
		float o16_re, o16_im, o17_re, o17_im, o18_re, o18_im, o19_re, o19_im, o20_re, o20_im, o21_re, o21_im, o22_re, o22_im, o23_re, o23_im, o24_re, o24_im, o25_re, o25_im, o26_re, o26_im, o27_re, o27_im, o28_re, o28_im, o29_re, o29_im, o30_re, o30_im;
		float t00_re, t00_im, t01_re, t01_im, t02_re, t02_im, t03_re, t03_im, t04_re, t04_im, t05_re, t05_im, t06_re, t06_im, t07_re, t07_im, t08_re, t08_im, t09_re, t09_im, t10_re, t10_im, t11_re, t11_im, t12_re, t12_im, t13_re, t13_im, t14_re, t14_im, t15_re, t15_im;
		float t16_re, t16_im, t17_re, t17_im, t18_re, t18_im, t19_re, t19_im, t20_re, t20_im, t21_re, t21_im, t22_re, t22_im, t23_re, t23_im, t24_re, t24_im, t25_re, t25_im, t26_re, t26_im, t27_re, t27_im, t28_re, t28_im, t29_re, t29_im, t30_re, t30_im, t31_re, t31_im;
		float x00z_re, x00z_im, x01z_re, x01z_im, x02z_re, x02z_im, x03z_re, x03z_im, x04z_re, x04z_im, x05z_re, x05z_im, x06z_re, x06z_im, x07z_re, x07z_im, x08z_re, x08z_im, x09z_re, x09z_im, x10z_re, x10z_im, x11z_re, x11z_im, x12z_re, x12z_im, x13z_re, x13z_im, x14z_re, x14z_im, x15z_re, x15z_im;
		float x16z_re, x16z_im, x17z_re, x17z_im, x18z_re, x18z_im, x19z_re, x19z_im, x20z_re, x20z_im, x21z_re, x21z_im, x22z_re, x22z_im, x23z_re, x23z_im, x24z_re, x24z_im, x25z_re, x25z_im, x26z_re, x26z_im, x27z_re, x27z_im, x28z_re, x28z_im, x29z_re, x29z_im, x30z_re, x30z_im, x31z_re, x31z_im;
		float x00c_re, x08c_re, x00c_im, x08c_im, x02c_re, x10e_re, x02c_im, x10e_im, x04c_re, x12c_re, x04c_im, x12c_im, x06c_re, x14e_re, x06c_im, x14e_im;
		float x00b_re, x04b_re, x02b_re, x06b_re, x00a_re, x02a_re, x00b_im, x04b_im, x02b_im, x06b_im, x00a_im, x02a_im;
		float x01c_re, x09f_re, x01c_im, x09f_im, x03c_re, x11f_re, x03c_im, x11f_im, x05e_re, x13e_re, x05e_im, x13e_im, x07e_re, x15f_re, x07e_im, x15f_im;
		float x01b_re, x05d_re, x03b_re, x07d_re, x01a_re, x03a_re, x01b_im, x05d_im, x03b_im, x07d_im, x01a_im, x03a_im;
		float x07c_re, x05c_re, x05b_re, x04a_re, x05a_re, x07b_re, x06a_im, x07a_im, x07c_im, x05c_im, x05b_im, x04a_im, x05a_im, x07b_im, x06a_re, x07a_re;
		float x09e_re, x15e_re, x09e_im, x15e_im, x11e_re, x13d_re, x15d_re, x13c_re, x15c_re, x11e_im, x13d_im, x15d_im, x13c_im, x15c_im;
		float x14d_re, x10d_re, x10c_re, x08b_re, x10b_re, x14c_re, x14d_im, x10d_im, x10c_im, x08b_im, x10b_im, x14c_im;
		float x12b_im, x14b_im, x12b_re, x14b_re;
		float x09d_re, x11d_re, x09c_re, x11c_re, x09b_re, x08a_re, x09a_re, x09d_im, x11d_im, x09c_im, x11c_im, x09b_im, x08a_im, x09a_im;
		float x13b_im, x12a_re, x13a_re, x13b_re, x12a_im, x13a_im;
		float x11b_re, x10a_re, x11a_re, x11b_im, x10a_im, x11a_im, x15b_im, x14a_re, x15a_re, x15b_re, x14a_im, x15a_im;
		float x17g_re, x31g_re, x17g_im, x31g_im, x21g_re, x27g_re, x21g_im, x27g_im, x23g_re, x25g_re, x23g_im, x25g_im;
		float x17f_re, x21f_re, x17e_re, x21e_re, x17f_im, x21f_im, x17e_im, x21e_im;
		float x18f_re, x30f_re, x18f_im, x30f_im, x22f_re, x26f_re, x22f_im, x26f_im;
		float x18e_re, x22e_re, x18d_re, x22d_re, x18e_im, x22e_im, x18d_im, x22d_im;
		float x19g_im, x29g_im, x19g_re, x29g_re;
		float x19f_re, x23f_re, x19e_re, x23e_re, x19f_im, x23f_im, x19e_im, x23e_im;
		float x17d_re, x19d_re, x17c_re, x19c_re, x17d_im, x19d_im, x17c_im, x19c_im;
		float x21d_re, x23d_re, x21c_re, x23c_re, x21d_im, x23d_im, x21c_im, x23c_im;
		float x25f_re, x29f_re, x25e_re, x29e_re, x25f_im, x29f_im, x25e_im, x29e_im;
		float x26e_re, x30e_re, x26d_re, x30d_re, x26e_im, x30e_im, x26d_im, x30d_im;
		float x27f_re, x31f_re, x27e_re, x31e_re, x27f_im, x31f_im, x27e_im, x31e_im;
		float x25d_re, x27d_re, x27c_re, x25c_re, x25d_im, x27d_im, x27c_im, x25c_im;
		float x29d_re, x31d_re, x29c_re, x31c_re, x29d_im, x31d_im, x29c_im, x31c_im;
		float x20e_re, x28e_re, x20e_im, x28e_im;
		float x28d_im, x24c_re, x28c_re, x26c_im, x24b_re, x26b_re, x25b_im, x24a_re, x25a_re;
		float x28d_re, x24c_im, x28c_im, x26c_re, x24b_im, x26b_im, x25b_re, x24a_im, x25a_im;
		float x20d_re, x20c_re, x16c_re, x18c_re, x16b_re, x18b_re, x17b_re, x16a_re, x17a_re;
		float x20d_im, x20c_im, x16c_im, x18c_im, x16b_im, x18b_im, x17b_im, x16a_im, x17a_im;
		float x27b_im, x26a_re, x27a_re, x27b_re, x26a_im, x27a_im;
		float x19b_re, x18a_re, x19a_re, x19b_im, x18a_im, x19a_im;
		float x30c_im, x28b_re, x30b_re, x29b_im, x28a_re, x29a_re;
		float x30c_re, x28b_im, x30b_im, x29b_re, x28a_im, x29a_im;
		float x22c_re, x20b_re, x22b_re, x21b_re, x20a_re, x21a_re;
		float x22c_im, x20b_im, x22b_im, x21b_im, x20a_im, x21a_im;
		float x23b_re, x22a_re, x23a_re, x23b_im, x22a_im, x23a_im;
		float x31b_im, x30a_re, x31a_re, x31b_re, x31a_im, x30a_im;

		// ospan is measured in floats: 2*size/32, so each of the 32 output blocks holds size/32
		// complex values. For size = 1024, ospan = 64.
		ospan = 2 * size / RADIXSIZE;
		ispan = la;
		// mm is floats per block divided by la, and mm/2 is the number of groups, because kk steps
		// 0, 2, ..., mm - 2. For size = 1024 and la = 4, mm = 16, which gives 8 groups of 4
		// complex points each.
		mm = ospan / ispan;

		// Case 8 multiplies each leg by the conjugate of its twiddle, and every other dirflag
		// value multiplies by the twiddle itself. The butterfly arithmetic between loads and
		// stores is the same in all four loops. Where case 8 stores an expression in output block
		// j, the default case stores that same expression in block (32 - j) mod 32; for example,
		// block 1 here is block 31 there. Any change to an intermediate formula has to be made in
		// all four loops.
		switch (dirflag)
		{
		case 8:
			// ispan equal to ospan/2 makes mm equal to 2. That leaves one group, kk = 0, and every
			// twiddle read would be twids[0] and twids[1]. The branch below skips the multiply,
			// which matches the general loop only when that entry holds 1 and 0.
			if (ispan != ospan / 2)
			{ // several groups, each with its own twiddle factors
				// kk counts in floats: group g has kk = 2g, so kk*ispan is the float offset of the
				// group's complex slot g*la inside each output block.
				for (kk = 0; kk < mm; kk += 2)
				{
					// The twiddle for leg p (1..31) of group g is complex entry p*g*la, read at
					// float offset p*kk*ispan. kk is even, so the offset always starts on a real
					// part. The largest offset is 31*(mm - 2)*la + 1, so twids needs at least
					// 31*(mm - 2)*la + 2 floats: 1738 for size = 1024 and la = 4. The values are
					// loaded once per group and reused for all la points of that group.
					o00_re = twids[1 * kk * ispan];
					o00_im = twids[1 * kk * ispan + 1];
					o01_re = twids[2 * kk * ispan];
					o01_im = twids[2 * kk * ispan + 1];
					o02_re = twids[3 * kk * ispan];
					o02_im = twids[3 * kk * ispan + 1];
					o03_re = twids[4 * kk * ispan];
					o03_im = twids[4 * kk * ispan + 1];
					o04_re = twids[5 * kk * ispan];
					o04_im = twids[5 * kk * ispan + 1];
					o05_re = twids[6 * kk * ispan];
					o05_im = twids[6 * kk * ispan + 1];
					o06_re = twids[7 * kk * ispan];
					o06_im = twids[7 * kk * ispan + 1];
					o07_re = twids[8 * kk * ispan];
					o07_im = twids[8 * kk * ispan + 1];
					o08_re = twids[9 * kk * ispan];
					o08_im = twids[9 * kk * ispan + 1];
					o09_re = twids[10 * kk * ispan];
					o09_im = twids[10 * kk * ispan + 1];
					o10_re = twids[11 * kk * ispan];
					o10_im = twids[11 * kk * ispan + 1];
					o11_re = twids[12 * kk * ispan];
					o11_im = twids[12 * kk * ispan + 1];
					o12_re = twids[13 * kk * ispan];
					o12_im = twids[13 * kk * ispan + 1];
					o13_re = twids[14 * kk * ispan];
					o13_im = twids[14 * kk * ispan + 1];
					o14_re = twids[15 * kk * ispan];
					o14_im = twids[15 * kk * ispan + 1];
					o15_re = twids[16 * kk * ispan];
					o15_im = twids[16 * kk * ispan + 1];
					o16_re = twids[17 * kk * ispan];
					o16_im = twids[17 * kk * ispan + 1];
					o17_re = twids[18 * kk * ispan];
					o17_im = twids[18 * kk * ispan + 1];
					o18_re = twids[19 * kk * ispan];
					o18_im = twids[19 * kk * ispan + 1];
					o19_re = twids[20 * kk * ispan];
					o19_im = twids[20 * kk * ispan + 1];
					o20_re = twids[21 * kk * ispan];
					o20_im = twids[21 * kk * ispan + 1];
					o21_re = twids[22 * kk * ispan];
					o21_im = twids[22 * kk * ispan + 1];
					o22_re = twids[23 * kk * ispan];
					o22_im = twids[23 * kk * ispan + 1];
					o23_re = twids[24 * kk * ispan];
					o23_im = twids[24 * kk * ispan + 1];
					o24_re = twids[25 * kk * ispan];
					o24_im = twids[25 * kk * ispan + 1];
					o25_re = twids[26 * kk * ispan];
					o25_im = twids[26 * kk * ispan + 1];
					o26_re = twids[27 * kk * ispan];
					o26_im = twids[27 * kk * ispan + 1];
					o27_re = twids[28 * kk * ispan];
					o27_im = twids[28 * kk * ispan + 1];
					o28_re = twids[29 * kk * ispan];
					o28_im = twids[29 * kk * ispan + 1];
					o29_re = twids[30 * kk * ispan];
					o29_im = twids[30 * kk * ispan + 1];
					o30_re = twids[31 * kk * ispan];
					o30_im = twids[31 * kk * ispan + 1];

					// istep is 32*kk, so ispan*(istep + 2m) equals (32g + m)*2*la floats. Leg m of
					// group g therefore starts at complex point (32g + m)*la: the input holds the
					// 32 legs of a group one after another, each la points long.
					istep = kk * RADIXSIZE;

					// ll walks the la complex points of one leg in float steps of 2. The same ll
					// offset is used for all 32 legs and all 32 output blocks.
					for (ll = 0; ll < ispan * 2; ll += 2)
					{
						// For size = 1024, la = 4 and the last group (kk = 14), leg 31 starts at
						// float 4*(448 + 62) = 2040. The reads therefore end at float 2047, the
						// last float of a 2*size input.
						t00_re = in[ispan * (istep + 0) + ll];
						t00_im = in[ispan * (istep + 0) + ll + 1];
						// With w = o00 and x the loaded value, this forms conj(w)*x: re = wr*xr +
						// wi*xi, im = wr*xi - wi*xr. The default case flips the sign of both wi
						// terms to form w*x.
						t01_re = o00_re * in[ispan * (istep + 2) + ll] + o00_im * in[ispan * (istep + 2) + ll + 1];
						t01_im = o00_re * in[ispan * (istep + 2) + ll + 1] - o00_im * in[ispan * (istep + 2) + ll];
						t02_re = o01_re * in[ispan * (istep + 4) + ll] + o01_im * in[ispan * (istep + 4) + ll + 1];
						t02_im = o01_re * in[ispan * (istep + 4) + ll + 1] - o01_im * in[ispan * (istep + 4) + ll];
						t03_re = o02_re * in[ispan * (istep + 6) + ll] + o02_im * in[ispan * (istep + 6) + ll + 1];
						t03_im = o02_re * in[ispan * (istep + 6) + ll + 1] - o02_im * in[ispan * (istep + 6) + ll];
						t04_re = o03_re * in[ispan * (istep + 8) + ll] + o03_im * in[ispan * (istep + 8) + ll + 1];
						t04_im = o03_re * in[ispan * (istep + 8) + ll + 1] - o03_im * in[ispan * (istep + 8) + ll];
						t05_re = o04_re * in[ispan * (istep + 10) + ll] + o04_im * in[ispan * (istep + 10) + ll + 1];
						t05_im = o04_re * in[ispan * (istep + 10) + ll + 1] - o04_im * in[ispan * (istep + 10) + ll];
						t06_re = o05_re * in[ispan * (istep + 12) + ll] + o05_im * in[ispan * (istep + 12) + ll + 1];
						t06_im = o05_re * in[ispan * (istep + 12) + ll + 1] - o05_im * in[ispan * (istep + 12) + ll];
						t07_re = o06_re * in[ispan * (istep + 14) + ll] + o06_im * in[ispan * (istep + 14) + ll + 1];
						t07_im = o06_re * in[ispan * (istep + 14) + ll + 1] - o06_im * in[ispan * (istep + 14) + ll];
						t08_re = o07_re * in[ispan * (istep + 16) + ll] + o07_im * in[ispan * (istep + 16) + ll + 1];
						t08_im = o07_re * in[ispan * (istep + 16) + ll + 1] - o07_im * in[ispan * (istep + 16) + ll];
						t09_re = o08_re * in[ispan * (istep + 18) + ll] + o08_im * in[ispan * (istep + 18) + ll + 1];
						t09_im = o08_re * in[ispan * (istep + 18) + ll + 1] - o08_im * in[ispan * (istep + 18) + ll];
						t10_re = o09_re * in[ispan * (istep + 20) + ll] + o09_im * in[ispan * (istep + 20) + ll + 1];
						t10_im = o09_re * in[ispan * (istep + 20) + ll + 1] - o09_im * in[ispan * (istep + 20) + ll];
						t11_re = o10_re * in[ispan * (istep + 22) + ll] + o10_im * in[ispan * (istep + 22) + ll + 1];
						t11_im = o10_re * in[ispan * (istep + 22) + ll + 1] - o10_im * in[ispan * (istep + 22) + ll];
						t12_re = o11_re * in[ispan * (istep + 24) + ll] + o11_im * in[ispan * (istep + 24) + ll + 1];
						t12_im = o11_re * in[ispan * (istep + 24) + ll + 1] - o11_im * in[ispan * (istep + 24) + ll];
						t13_re = o12_re * in[ispan * (istep + 26) + ll] + o12_im * in[ispan * (istep + 26) + ll + 1];
						t13_im = o12_re * in[ispan * (istep + 26) + ll + 1] - o12_im * in[ispan * (istep + 26) + ll];
						t14_re = o13_re * in[ispan * (istep + 28) + ll] + o13_im * in[ispan * (istep + 28) + ll + 1];
						t14_im = o13_re * in[ispan * (istep + 28) + ll + 1] - o13_im * in[ispan * (istep + 28) + ll];
						t15_re = o14_re * in[ispan * (istep + 30) + ll] + o14_im * in[ispan * (istep + 30) + ll + 1];
						t15_im = o14_re * in[ispan * (istep + 30) + ll + 1] - o14_im * in[ispan * (istep + 30) + ll];
						t16_re = o15_re * in[ispan * (istep + 32) + ll] + o15_im * in[ispan * (istep + 32) + ll + 1];
						t16_im = o15_re * in[ispan * (istep + 32) + ll + 1] - o15_im * in[ispan * (istep + 32) + ll];
						t17_re = o16_re * in[ispan * (istep + 34) + ll] + o16_im * in[ispan * (istep + 34) + ll + 1];
						t17_im = o16_re * in[ispan * (istep + 34) + ll + 1] - o16_im * in[ispan * (istep + 34) + ll];
						t18_re = o17_re * in[ispan * (istep + 36) + ll] + o17_im * in[ispan * (istep + 36) + ll + 1];
						t18_im = o17_re * in[ispan * (istep + 36) + ll + 1] - o17_im * in[ispan * (istep + 36) + ll];
						t19_re = o18_re * in[ispan * (istep + 38) + ll] + o18_im * in[ispan * (istep + 38) + ll + 1];
						t19_im = o18_re * in[ispan * (istep + 38) + ll + 1] - o18_im * in[ispan * (istep + 38) + ll];
						t20_re = o19_re * in[ispan * (istep + 40) + ll] + o19_im * in[ispan * (istep + 40) + ll + 1];
						t20_im = o19_re * in[ispan * (istep + 40) + ll + 1] - o19_im * in[ispan * (istep + 40) + ll];
						t21_re = o20_re * in[ispan * (istep + 42) + ll] + o20_im * in[ispan * (istep + 42) + ll + 1];
						t21_im = o20_re * in[ispan * (istep + 42) + ll + 1] - o20_im * in[ispan * (istep + 42) + ll];
						t22_re = o21_re * in[ispan * (istep + 44) + ll] + o21_im * in[ispan * (istep + 44) + ll + 1];
						t22_im = o21_re * in[ispan * (istep + 44) + ll + 1] - o21_im * in[ispan * (istep + 44) + ll];
						t23_re = o22_re * in[ispan * (istep + 46) + ll] + o22_im * in[ispan * (istep + 46) + ll + 1];
						t23_im = o22_re * in[ispan * (istep + 46) + ll + 1] - o22_im * in[ispan * (istep + 46) + ll];
						t24_re = o23_re * in[ispan * (istep + 48) + ll] + o23_im * in[ispan * (istep + 48) + ll + 1];
						t24_im = o23_re * in[ispan * (istep + 48) + ll + 1] - o23_im * in[ispan * (istep + 48) + ll];
						t25_re = o24_re * in[ispan * (istep + 50) + ll] + o24_im * in[ispan * (istep + 50) + ll + 1];
						t25_im = o24_re * in[ispan * (istep + 50) + ll + 1] - o24_im * in[ispan * (istep + 50) + ll];
						t26_re = o25_re * in[ispan * (istep + 52) + ll] + o25_im * in[ispan * (istep + 52) + ll + 1];
						t26_im = o25_re * in[ispan * (istep + 52) + ll + 1] - o25_im * in[ispan * (istep + 52) + ll];
						t27_re = o26_re * in[ispan * (istep + 54) + ll] + o26_im * in[ispan * (istep + 54) + ll + 1];
						t27_im = o26_re * in[ispan * (istep + 54) + ll + 1] - o26_im * in[ispan * (istep + 54) + ll];
						t28_re = o27_re * in[ispan * (istep + 56) + ll] + o27_im * in[ispan * (istep + 56) + ll + 1];
						t28_im = o27_re * in[ispan * (istep + 56) + ll + 1] - o27_im * in[ispan * (istep + 56) + ll];
						t29_re = o28_re * in[ispan * (istep + 58) + ll] + o28_im * in[ispan * (istep + 58) + ll + 1];
						t29_im = o28_re * in[ispan * (istep + 58) + ll + 1] - o28_im * in[ispan * (istep + 58) + ll];
						t30_re = o29_re * in[ispan * (istep + 60) + ll] + o29_im * in[ispan * (istep + 60) + ll + 1];
						t30_im = o29_re * in[ispan * (istep + 60) + ll + 1] - o29_im * in[ispan * (istep + 60) + ll];
						t31_re = o30_re * in[ispan * (istep + 62) + ll] + o30_im * in[ispan * (istep + 62) + ll + 1];
						t31_im = o30_re * in[ispan * (istep + 62) + ll + 1] - o30_im * in[ispan * (istep + 62) + ll];

						// The first split pairs leg m with leg m + 16. The sums x00z..x15z feed
						// only even output blocks, and the differences x16z..x31z feed only odd
						// ones.
						x00z_re = t00_re + t16_re;
						x16z_re = t00_re - t16_re;
						x00z_im = t00_im + t16_im;
						x16z_im = t00_im - t16_im;
						x01z_re = t01_re + t17_re;
						x17z_re = t01_re - t17_re;
						x01z_im = t01_im + t17_im;
						x17z_im = t01_im - t17_im;
						x02z_re = t02_re + t18_re;
						x18z_re = t02_re - t18_re;
						x02z_im = t02_im + t18_im;
						x18z_im = t02_im - t18_im;
						x03z_re = t03_re + t19_re;
						x19z_re = t03_re - t19_re;
						x03z_im = t03_im + t19_im;
						x19z_im = t03_im - t19_im;
						x04z_re = t04_re + t20_re;
						x20z_re = t04_re - t20_re;
						x04z_im = t04_im + t20_im;
						x20z_im = t04_im - t20_im;
						x05z_re = t05_re + t21_re;
						x21z_re = t05_re - t21_re;
						x05z_im = t05_im + t21_im;
						x21z_im = t05_im - t21_im;
						x06z_re = t06_re + t22_re;
						x22z_re = t06_re - t22_re;
						x06z_im = t06_im + t22_im;
						x22z_im = t06_im - t22_im;
						x07z_re = t07_re + t23_re;
						x23z_re = t07_re - t23_re;
						x07z_im = t07_im + t23_im;
						x23z_im = t07_im - t23_im;
						x08z_re = t08_re + t24_re;
						x24z_re = t08_re - t24_re;
						x08z_im = t08_im + t24_im;
						x24z_im = t08_im - t24_im;
						x09z_re = t09_re + t25_re;
						x25z_re = t09_re - t25_re;
						x09z_im = t09_im + t25_im;
						x25z_im = t09_im - t25_im;
						x10z_re = t10_re + t26_re;
						x26z_re = t10_re - t26_re;
						x10z_im = t10_im + t26_im;
						x26z_im = t10_im - t26_im;
						x11z_re = t11_re + t27_re;
						x27z_re = t11_re - t27_re;
						x11z_im = t11_im + t27_im;
						x27z_im = t11_im - t27_im;
						x12z_re = t12_re + t28_re;
						x28z_re = t12_re - t28_re;
						x12z_im = t12_im + t28_im;
						x28z_im = t12_im - t28_im;
						x13z_re = t13_re + t29_re;
						x29z_re = t13_re - t29_re;
						x13z_im = t13_im + t29_im;
						x29z_im = t13_im - t29_im;
						x14z_re = t14_re + t30_re;
						x30z_re = t14_re - t30_re;
						x14z_im = t14_im + t30_im;
						x30z_im = t14_im - t30_im;
						x15z_re = t15_re + t31_re;
						x31z_re = t15_re - t31_re;
						x15z_im = t15_im + t31_im;
						x31z_im = t15_im - t31_im;

						// The sums are split again by m and m + 8. x00c, x02c, x04c, x06c and
						// x01c, x03c, x05e, x07e feed the blocks that are multiples of 4, while
						// the differences formed here feed blocks 2, 6, ..., 30.
						x00c_re = x00z_re + x08z_re;
						x08c_re = x00z_re - x08z_re;
						x00c_im = x00z_im + x08z_im;
						x08c_im = x00z_im - x08z_im;
						x02c_re = x02z_re + x10z_re;
						x10e_re = x02z_re - x10z_re;
						x02c_im = x02z_im + x10z_im;
						x10e_im = x02z_im - x10z_im;
						x04c_re = x04z_re + x12z_re;
						x12c_re = x04z_re - x12z_re;
						x04c_im = x04z_im + x12z_im;
						x12c_im = x04z_im - x12z_im;
						x06c_re = x06z_re + x14z_re;
						x14e_re = x06z_re - x14z_re;
						x06c_im = x06z_im + x14z_im;
						x14e_im = x06z_im - x14z_im;
						x00b_re = x00c_re + x04c_re;
						x04b_re = x00c_re - x04c_re;
						x02b_re = x02c_re + x06c_re;
						x06b_re = x02c_re - x06c_re;
						// x00a adds up every even-numbered leg and x01a every odd-numbered leg.
						// Block 0 therefore gets the plain sum of all 32 legs after the twiddle
						// step, and block 16 gets even legs minus odd legs, in both directions.
						x00a_re = x00b_re + x02b_re;
						x02a_re = x00b_re - x02b_re;
						x00b_im = x00c_im + x04c_im;
						x04b_im = x00c_im - x04c_im;
						x02b_im = x02c_im + x06c_im;
						x06b_im = x02c_im - x06c_im;
						x00a_im = x00b_im + x02b_im;
						x02a_im = x00b_im - x02b_im;
						x01c_re = x01z_re + x09z_re;
						x09f_re = x01z_re - x09z_re;
						x01c_im = x01z_im + x09z_im;
						x09f_im = x01z_im - x09z_im;
						x03c_re = x03z_re + x11z_re;
						x11f_re = x03z_re - x11z_re;
						x03c_im = x03z_im + x11z_im;
						x11f_im = x03z_im - x11z_im;
						x05e_re = x05z_re + x13z_re;
						x13e_re = x05z_re - x13z_re;
						x05e_im = x05z_im + x13z_im;
						x13e_im = x05z_im - x13z_im;
						x07e_re = x07z_re + x15z_re;
						x15f_re = x07z_re - x15z_re;
						x07e_im = x07z_im + x15z_im;
						x15f_im = x07z_im - x15z_im;
						x01b_re = x01c_re + x05e_re;
						x05d_re = x01c_re - x05e_re;
						x03b_re = x03c_re + x07e_re;
						x07d_re = x03c_re - x07e_re;
						x01a_re = x01b_re + x03b_re;
						x03a_re = x01b_re - x03b_re;
						x01b_im = x01c_im + x05e_im;
						x05d_im = x01c_im - x05e_im;
						x03b_im = x03c_im + x07e_im;
						x07d_im = x03c_im - x07e_im;
						x01a_im = x01b_im + x03b_im;
						x03a_im = x01b_im - x03b_im;

						// Block j starts at float j*ospan, and inside it this group owns floats
						// kk*ispan through kk*ispan + 2*la - 1. Stores come in pairs, j and 32 - j
						// (or 0 and 16), built from one sum and one difference. As a check, with
						// every leg equal to 1 + 0i and unit twiddles, block 0 gets 32 and every
						// other block gets 0.
						out[kk * ispan + 0 * ospan + ll] = x00a_re + x01a_re;
						out[kk * ispan + 0 * ospan + ll + 1] = x00a_im + x01a_im;
						out[kk * ispan + 16 * ospan + ll] = x00a_re - x01a_re;
						out[kk * ispan + 16 * ospan + ll + 1] = x00a_im - x01a_im;
						// Multiplying x03a by -i is done by swapping its parts: x02a - i*x03a has
						// real part x02a_re + x03a_im and imaginary part x02a_im - x03a_re. The
						// default case stores this same value in block 24.
						out[kk * ispan + 8 * ospan + ll] = x02a_re + x03a_im;
						out[kk * ispan + 8 * ospan + ll + 1] = x02a_im - x03a_re;
						out[kk * ispan + 24 * ospan + ll] = x02a_re - x03a_im;
						out[kk * ispan + 24 * ospan + ll + 1] = x02a_im + x03a_re;

						// Each s1 product scales a sum or difference of two values, so s1*(a - b)
						// costs one multiply where s1*a - s1*b would cost two.
						x07c_re = x05d_re + x07d_re;
						x05c_re = x05d_re - x07d_re;
						x05b_re = s1 * x05c_re;
						x04a_re = x04b_re + x05b_re;
						x05a_re = x04b_re - x05b_re;
						x07b_re = s1 * x07c_re;
						x06a_im = x06b_re + x07b_re;
						x07a_im = x06b_re - x07b_re;
						x07c_im = x05d_im + x07d_im;
						x05c_im = x05d_im - x07d_im;
						x05b_im = s1 * x05c_im;
						x04a_im = x04b_im + x05b_im;
						x05a_im = x04b_im - x05b_im;
						x07b_im = s1 * x07c_im;
						// x06a_re is built from imaginary parts and x06a_im from real parts. This
						// swap stands in for a multiply by ±i, so the signs in the block 4, 12, 20
						// and 28 stores depend on it.
						x06a_re = x06b_im + x07b_im;
						x07a_re = x06b_im - x07b_im;

						out[kk * ispan + 4 * ospan + ll] = x04a_re + x06a_re;
						out[kk * ispan + 4 * ospan + ll + 1] = x04a_im - x06a_im;
						out[kk * ispan + 28 * ospan + ll] = x04a_re - x06a_re;
						out[kk * ispan + 28 * ospan + ll + 1] = x04a_im + x06a_im;
						out[kk * ispan + 12 * ospan + ll] = x05a_re - x07a_re;
						out[kk * ispan + 12 * ospan + ll + 1] = x05a_im + x07a_im;
						out[kk * ispan + 20 * ospan + ll] = x05a_re + x07a_re;
						out[kk * ispan + 20 * ospan + ll + 1] = x05a_im - x07a_im;

						// The remaining even-half terms, x09f, x11f, x13e and x15f, need the
						// non-trivial scalings. They are combined first so that each s2, s3 and s4
						// multiply serves two output pairs.
						x09e_re = x09f_re - x15f_re;
						x15e_re = x09f_re + x15f_re;
						x09e_im = x09f_im - x15f_im;
						x15e_im = x09f_im + x15f_im;
						x11e_re = x11f_re - x13e_re;
						x13d_re = x11f_re + x13e_re;
						// x13d ends as x11f + x13e - x15e. x15e must already hold its new value
						// here, which is why it is computed two steps up.
						x13d_re -= x15e_re;
						x15d_re = s2 * x15e_re;
						x13c_re = x13d_re + x15d_re;
						x15c_re = x13d_re - x15d_re;
						x11e_im = x11f_im - x13e_im;
						x13d_im = x11f_im + x13e_im;
						x13d_im -= x15e_im;
						x15d_im = s2 * x15e_im;
						x13c_im = x13d_im + x15d_im;
						x15c_im = x13d_im - x15d_im;
						x14d_re = x10e_re + x14e_re;
						x10d_re = x10e_re - x14e_re;
						x10c_re = s1 * x10d_re;
						x08b_re = x08c_re + x10c_re;
						x10b_re = x08c_re - x10c_re;
						x14c_re = s1 * x14d_re;
						x14d_im = x10e_im + x14e_im;
						x10d_im = x10e_im - x14e_im;
						x10c_im = s1 * x10d_im;
						x08b_im = x08c_im + x10c_im;
						x10b_im = x08c_im - x10c_im;
						x14c_im = s1 * x14d_im;
						// x12b = -i*(x12c + x14c) and x14b = -i*(x12c - x14c), written as a swap
						// of parts with a sign change instead of a multiply.
						x12b_im = -x12c_re - x14c_re;
						x14b_im = -x12c_re + x14c_re;
						x12b_re = x12c_im + x14c_im;
						x14b_re = x12c_im - x14c_im;
						// x09c*s3 equals s3*x09e + s4*x11e, and x11c*s4 equals s4*x09e - s3*x11e.
						// This works because s3*(s2 - 1) = s4 and s4*(s2 + 1) = s3 (0.9238795 *
						// 0.4142135 ≈ 0.3826834). A single scaling of each sum thus gives both
						// weighted mixes.
						x09d_re = x09e_re - x11e_re;
						x11d_re = s2 * x11e_re;
						x09c_re = x09d_re + x11d_re;
						x11c_re = x09d_re - x11d_re;
						x09b_re = s3 * x09c_re;
						x08a_re = x08b_re + x09b_re;
						x09a_re = x08b_re - x09b_re;
						x09d_im = x09e_im - x11e_im;
						x11d_im = s2 * x11e_im;
						x09c_im = x09d_im + x11d_im;
						x11c_im = x09d_im - x11d_im;
						x09b_im = s3 * x09c_im;
						x08a_im = x08b_im + x09b_im;
						x09a_im = x08b_im - x09b_im;
						// x13c and x15c use the same s2 factoring on x11f + x13e and x15e.
						// Applying s3 here and s4 further down gives the matching pair of mixes.
						// x12a = x12b - i*s3*x13c and x13a = x12b + i*s3*x13c, with the -i again
						// done by swapping parts.
						x13b_im = s3 * x13c_im;
						x12a_re = x12b_re + x13b_im;
						x13a_re = x12b_re - x13b_im;
						x13b_re = s3 * x13c_re;
						x12a_im = x12b_im - x13b_re;
						x13a_im = x12b_im + x13b_re;

						out[kk * ispan + 2 * ospan + ll] = x08a_re + x12a_re;
						out[kk * ispan + 2 * ospan + ll + 1] = x08a_im + x12a_im;
						out[kk * ispan + 30 * ospan + ll] = x08a_re - x12a_re;
						out[kk * ispan + 30 * ospan + ll + 1] = x08a_im - x12a_im;
						out[kk * ispan + 14 * ospan + ll] = x09a_re - x13a_re;
						out[kk * ispan + 14 * ospan + ll + 1] = x09a_im - x13a_im;
						out[kk * ispan + 18 * ospan + ll] = x09a_re + x13a_re;
						out[kk * ispan + 18 * ospan + ll + 1] = x09a_im + x13a_im;

						// s4 completes the s3/s4 pair started above: x11c*s4 is s4*x09e - s3*x11e.
						x11b_re = s4 * x11c_re;
						x10a_re = x10b_re + x11b_re;
						x11a_re = x10b_re - x11b_re;
						x11b_im = s4 * x11c_im;
						x10a_im = x10b_im + x11b_im;
						x11a_im = x10b_im - x11b_im;
						x15b_im = s4 * x15c_im;
						x14a_re = x14b_re + x15b_im;
						x15a_re = x14b_re - x15b_im;
						x15b_re = s4 * x15c_re;
						x14a_im = x14b_im - x15b_re;
						x15a_im = x14b_im + x15b_re;

						out[kk * ispan + 6 * ospan + ll] = x10a_re - x14a_re;
						out[kk * ispan + 6 * ospan + ll + 1] = x10a_im - x14a_im;
						out[kk * ispan + 26 * ospan + ll] = x10a_re + x14a_re;
						out[kk * ispan + 26 * ospan + ll + 1] = x10a_im + x14a_im;
						out[kk * ispan + 10 * ospan + ll] = x11a_re + x15a_re;
						out[kk * ispan + 10 * ospan + ll + 1] = x11a_im + x15a_im;
						out[kk * ispan + 22 * ospan + ll] = x11a_re - x15a_re;
						out[kk * ispan + 22 * ospan + ll + 1] = x11a_im - x15a_im;

						// The odd half, x16z..x31z, is combined the same way as the even half but
						// one level deeper. It pairs m with 32 - m (17 with 31, 21 with 27, 23
						// with 25) and then uses s5 and s6 before the final s7..s10 scalings.
						x17g_re = x17z_re - x31z_re;
						x31g_re = x17z_re + x31z_re;
						x17g_im = x17z_im - x31z_im;
						x31g_im = x17z_im + x31z_im;
						x21g_re = x21z_re - x27z_re;
						x27g_re = x21z_re + x27z_re;
						x21g_im = x21z_im - x27z_im;
						x27g_im = x21z_im + x27z_im;
						x23g_re = x23z_re - x25z_re;
						x25g_re = x23z_re + x25z_re;
						x23g_im = x23z_im - x25z_im;
						x25g_im = x23z_im + x25z_im;
						x17f_re = x17g_re - x23g_re;
						x21f_re = s2 * x21g_re;
						x17e_re = x17f_re + x21f_re;
						x21e_re = x17f_re - x21f_re;
						x17f_im = x17g_im - x23g_im;
						x21f_im = s2 * x21g_im;
						x17e_im = x17f_im + x21f_im;
						x21e_im = x17f_im - x21f_im;
						x18f_re = x18z_re - x30z_re;
						x30f_re = x18z_re + x30z_re;
						x18f_im = x18z_im - x30z_im;
						x30f_im = x18z_im + x30z_im;
						x22f_re = x22z_re - x26z_re;
						x26f_re = x22z_re + x26z_re;
						x22f_im = x22z_im - x26z_im;
						x26f_im = x22z_im + x26z_im;
						x18e_re = x18f_re - x22f_re;
						x22e_re = s2 * x22f_re;
						x18d_re = x18e_re + x22e_re;
						x22d_re = x18e_re - x22e_re;
						x18e_im = x18f_im - x22f_im;
						x22e_im = s2 * x22f_im;
						x18d_im = x18e_im + x22e_im;
						x22d_im = x18e_im - x22e_im;
						x19g_im = x19z_im - x29z_im;
						x29g_im = x19z_im + x29z_im;
						x19g_re = x19z_re - x29z_re;
						x29g_re = x19z_re + x29z_re;
						x19f_re = x19g_re - x21g_re;
						x23f_re = s2 * x23g_re;
						x19e_re = x19f_re + x23f_re;
						x23e_re = x19f_re - x23f_re;
						x19f_im = x19g_im - x21g_im;
						x23f_im = s2 * x23g_im;
						x19e_im = x19f_im + x23f_im;
						x23e_im = x19f_im - x23f_im;
						x17d_re = x17e_re - x19e_re;
						// This step uses the same factoring as s3 and s4: s7*(s5 - 1) ≈ s9
						// (0.98078525 * 0.847759 ≈ 0.8314696) and s8*(s5 + 1) ≈ s10. So x17c*s7
						// below equals s7*x17e + s9*x19e, and x19c*s8 equals s8*x17e - s10*x19e.
						x19d_re = s5 * x19e_re;
						x17c_re = x17d_re + x19d_re;
						x19c_re = x17d_re - x19d_re;
						x17d_im = x17e_im - x19e_im;
						x19d_im = s5 * x19e_im;
						x17c_im = x17d_im + x19d_im;
						x19c_im = x17d_im - x19d_im;
						x21d_re = x21e_re - x23e_re;
						// With s6: s9*(s6 - 1) ≈ -s8 and s10*(s6 + 1) ≈ s7. So x21c*s9 equals
						// s9*x21e - s8*x23e, and x23c*s10 equals s10*x21e - s7*x23e.
						x23d_re = s6 * x23e_re;
						x21c_re = x21d_re + x23d_re;
						x23c_re = x21d_re - x23d_re;
						x21d_im = x21e_im - x23e_im;
						x23d_im = s6 * x23e_im;
						x21c_im = x21d_im + x23d_im;
						x23c_im = x21d_im - x23d_im;
						x25f_re = x25g_re - x31g_re;
						// x25, x26, x27, x29, x30 and x31 use the same s2, s5 and s6 factoring as
						// x17..x23 above. The two groups differ only in which pair sums enter.
						x29f_re = s2 * x29g_re;
						x25e_re = x25f_re + x29f_re;
						x29e_re = x25f_re - x29f_re;
						x25f_im = x25g_im - x31g_im;
						x29f_im = s2 * x29g_im;
						x25e_im = x25f_im + x29f_im;
						x29e_im = x25f_im - x29f_im;
						x26e_re = x26f_re - x30f_re;
						x30e_re = s2 * x30f_re;
						x26d_re = x26e_re + x30e_re;
						x30d_re = x26e_re - x30e_re;
						x26e_im = x26f_im - x30f_im;
						x30e_im = s2 * x30f_im;
						x26d_im = x26e_im + x30e_im;
						x30d_im = x26e_im - x30e_im;
						x27f_re = x27g_re - x29g_re;
						x31f_re = s2 * x31g_re;
						x27e_re = x27f_re + x31f_re;
						x31e_re = x27f_re - x31f_re;
						x27f_im = x27g_im - x29g_im;
						x31f_im = s2 * x31g_im;
						x27e_im = x27f_im + x31f_im;
						x31e_im = x27f_im - x31f_im;
						x25d_re = x25e_re - x27e_re;
						x27d_re = s5 * x27e_re;
						x27c_re = x25d_re - x27d_re;
						x25c_re = x25d_re + x27d_re;
						x25d_im = x25e_im - x27e_im;
						x27d_im = s5 * x27e_im;
						x27c_im = x25d_im - x27d_im;
						x25c_im = x25d_im + x27d_im;
						x29d_re = x29e_re - x31e_re;
						x31d_re = s6 * x31e_re;
						x29c_re = x29d_re + x31d_re;
						x31c_re = x29d_re - x31d_re;
						x29d_im = x29e_im - x31e_im;
						x31d_im = s6 * x31e_im;
						x29c_im = x29d_im + x31d_im;
						x31c_im = x29d_im - x31d_im;
						x20e_re = x20z_re - x28z_re;
						x28e_re = x20z_re + x28z_re;
						x20e_im = x20z_im - x28z_im;
						x28e_im = x20z_im + x28z_im;
						// From here the x24 chain builds real results from imaginary inputs and
						// the reverse. Together with the sign changes around it, this takes the
						// place of multiplying by ±i, and the signs in the block 1, 15, 17 and 31
						// stores depend on it.
						x28d_im = s1 * x28e_im;
						x24c_re = x24z_im + x28d_im;
						x28c_re = x24z_im - x28d_im;
						x26c_im = s3 * x26d_im;
						x24b_re = x24c_re + x26c_im;
						x26b_re = x24c_re - x26c_im;
						x25b_im = s7 * x25c_im;
						x24a_re = x24b_re + x25b_im;
						x25a_re = x24b_re - x25b_im;
						x28d_re = s1 * x28e_re;
						x24c_im = x28d_re + x24z_re;
						x28c_im = x28d_re - x24z_re;
						x26c_re = s3 * x26d_re;
						x24b_im = x26c_re + x24c_im;
						x26b_im = x26c_re - x24c_im;
						x25b_re = s7 * x25c_re;
						x24a_im = x25b_re + x24b_im;
						x25a_im = x25b_re - x24b_im;
						x20d_re = s1 * x20e_re;
						x20c_re = x16z_re - x20d_re;
						x16c_re = x16z_re + x20d_re;
						x18c_re = s3 * x18d_re;
						x16b_re = x16c_re + x18c_re;
						x18b_re = x16c_re - x18c_re;
						x17b_re = s7 * x17c_re;
						x16a_re = x16b_re + x17b_re;
						x17a_re = x16b_re - x17b_re;
						x20d_im = s1 * x20e_im;
						x20c_im = x16z_im - x20d_im;
						x16c_im = x16z_im + x20d_im;
						x18c_im = s3 * x18d_im;
						x16b_im = x16c_im + x18c_im;
						x18b_im = x16c_im - x18c_im;
						x17b_im = s7 * x17c_im;
						x16a_im = x16b_im + x17b_im;
						x17a_im = x16b_im - x17b_im;

						// Blocks 1 and 31 share x16a and x24a, and blocks 15 and 17 share x17a and
						// x25a. In case 8 the imaginary part takes x24a_im with the opposite sign
						// to the real part.
						out[kk * ispan + 1 * ospan + ll] = x16a_re + x24a_re;
						out[kk * ispan + 1 * ospan + ll + 1] = x16a_im - x24a_im;
						out[kk * ispan + 31 * ospan + ll] = x16a_re - x24a_re;
						out[kk * ispan + 31 * ospan + ll + 1] = x16a_im + x24a_im;
						out[kk * ispan + 15 * ospan + ll] = x17a_re - x25a_re;
						out[kk * ispan + 15 * ospan + ll + 1] = x17a_im - x25a_im;
						out[kk * ispan + 17 * ospan + ll] = x17a_re + x25a_re;
						out[kk * ispan + 17 * ospan + ll + 1] = x17a_im + x25a_im;

						// s8 scales x27c and x19c, giving the mixes worked out above. The x26/x27
						// pair again swaps parts to fold in ±i.
						x27b_im = s8 * x27c_im;
						x26a_re = x26b_re + x27b_im;
						x27a_re = x26b_re - x27b_im;
						x27b_re = s8 * x27c_re;
						x26a_im = x26b_im - x27b_re;
						x27a_im = x26b_im + x27b_re;
						x19b_re = s8 * x19c_re;
						x18a_re = x18b_re + x19b_re;
						x19a_re = x18b_re - x19b_re;
						x19b_im = s8 * x19c_im;
						x18a_im = x18b_im + x19b_im;
						x19a_im = x18b_im - x19b_im;

						// Blocks 7 and 25 share x18a and x26a, and blocks 9 and 23 share x19a and
						// x27a.
						out[kk * ispan + 7 * ospan + ll] = x18a_re - x26a_re;
						out[kk * ispan + 7 * ospan + ll + 1] = x18a_im - x26a_im;
						out[kk * ispan + 25 * ospan + ll] = x18a_re + x26a_re;
						out[kk * ispan + 25 * ospan + ll + 1] = x18a_im + x26a_im;
						out[kk * ispan + 9 * ospan + ll] = x19a_re + x27a_re;
						out[kk * ispan + 9 * ospan + ll + 1] = x19a_im + x27a_im;
						out[kk * ispan + 23 * ospan + ll] = x19a_re - x27a_re;
						out[kk * ispan + 23 * ospan + ll + 1] = x19a_im - x27a_im;

						// The s4 and s9 scalings finish the x28 and x20 chains. As above, x28
						// results take real parts from imaginary inputs.
						x30c_im = s4 * x30d_im;
						x28b_re = x28c_re + x30c_im;
						x30b_re = x28c_re - x30c_im;
						x29b_im = s9 * x29c_im;
						x28a_re = x28b_re + x29b_im;
						x29a_re = x28b_re - x29b_im;
						x30c_re = s4 * x30d_re;
						x28b_im = x28c_im - x30c_re;
						x30b_im = x28c_im + x30c_re;
						x29b_re = s9 * x29c_re;
						x28a_im = x28b_im - x29b_re;
						x29a_im = x28b_im + x29b_re;
						x22c_re = s4 * x22d_re;
						x20b_re = x20c_re + x22c_re;
						x22b_re = x20c_re - x22c_re;
						x21b_re = s9 * x21c_re;
						x20a_re = x20b_re + x21b_re;
						x21a_re = x20b_re - x21b_re;
						x22c_im = s4 * x22d_im;
						x20b_im = x20c_im + x22c_im;
						x22b_im = x20c_im - x22c_im;
						x21b_im = s9 * x21c_im;
						x20a_im = x20b_im + x21b_im;
						x21a_im = x20b_im - x21b_im;

						// Blocks 3 and 29 share x20a and x28a, and blocks 13 and 19 share x21a and
						// x29a.
						out[kk * ispan + 3 * ospan + ll] = x20a_re - x28a_re;
						out[kk * ispan + 3 * ospan + ll + 1] = x20a_im - x28a_im;
						out[kk * ispan + 29 * ospan + ll] = x20a_re + x28a_re;
						out[kk * ispan + 29 * ospan + ll + 1] = x20a_im + x28a_im;
						out[kk * ispan + 13 * ospan + ll] = x21a_re + x29a_re;
						out[kk * ispan + 13 * ospan + ll + 1] = x21a_im + x29a_im;
						out[kk * ispan + 19 * ospan + ll] = x21a_re - x29a_re;
						out[kk * ispan + 19 * ospan + ll + 1] = x21a_im - x29a_im;

						// s10 pairs with the s9 mixes worked out for x21c and x23c. x31a_im and
						// x30a_im swap their usual order, which is the ±i fold for this pair.
						x23b_re = s10 * x23c_re;
						x22a_re = x22b_re + x23b_re;
						x23a_re = x22b_re - x23b_re;
						x23b_im = s10 * x23c_im;
						x22a_im = x22b_im + x23b_im;
						x23a_im = x22b_im - x23b_im;
						x31b_im = s10 * x31c_im;
						x30a_re = x30b_re + x31b_im;
						x31a_re = x30b_re - x31b_im;
						x31b_re = s10 * x31c_re;
						x31a_im = x30b_im + x31b_re;
						x30a_im = x30b_im - x31b_re;

						// Blocks 5 and 27 share x22a and x30a, and blocks 11 and 21 share x23a and
						// x31a. These are the last stores for this ll point.
						out[kk * ispan + 5 * ospan + ll] = x22a_re + x30a_re;
						out[kk * ispan + 5 * ospan + ll + 1] = x22a_im + x30a_im;
						out[kk * ispan + 27 * ospan + ll] = x22a_re - x30a_re;
						out[kk * ispan + 27 * ospan + ll + 1] = x22a_im - x30a_im;
						out[kk * ispan + 11 * ospan + ll] = x23a_re - x31a_re;
						out[kk * ispan + 11 * ospan + ll + 1] = x23a_im - x31a_im;
						out[kk * ispan + 21 * ospan + ll] = x23a_re + x31a_re;
						out[kk * ispan + 21 * ospan + ll + 1] = x23a_im + x31a_im;
					}
				}
			}
			else
			{ // a single group (kk == 0), computed without twiddle factors
				// This loop handles the single group. For each ll, leg m is read from float 2m*la
				// + ll and block j is written at float j*ospan + ll = 2j*la + ll, which are the
				// same 32 slots. All 32 loads finish before the first store, so this branch gives
				// the same result when in and out are one array.
				for (ll = 0; ll < ispan * 2; ll += 2)
				{
					// Example: size = 1024 means la = 32 here and ospan = 64. Leg 31 is read at
					// float 1984 + ll, the slot that block 31 is later written to.
					t00_re = in[0 * ispan + ll];
					t00_im = in[0 * ispan + ll + 1];
					t01_re = in[2 * ispan + ll];
					t01_im = in[2 * ispan + ll + 1];
					t02_re = in[4 * ispan + ll];
					t02_im = in[4 * ispan + ll + 1];
					t03_re = in[6 * ispan + ll];
					t03_im = in[6 * ispan + ll + 1];
					t04_re = in[8 * ispan + ll];
					t04_im = in[8 * ispan + ll + 1];
					t05_re = in[10 * ispan + ll];
					t05_im = in[10 * ispan + ll + 1];
					t06_re = in[12 * ispan + ll];
					t06_im = in[12 * ispan + ll + 1];
					t07_re = in[14 * ispan + ll];
					t07_im = in[14 * ispan + ll + 1];
					t08_re = in[16 * ispan + ll];
					t08_im = in[16 * ispan + ll + 1];
					t09_re = in[18 * ispan + ll];
					t09_im = in[18 * ispan + ll + 1];
					t10_re = in[20 * ispan + ll];
					t10_im = in[20 * ispan + ll + 1];
					t11_re = in[22 * ispan + ll];
					t11_im = in[22 * ispan + ll + 1];
					t12_re = in[24 * ispan + ll];
					t12_im = in[24 * ispan + ll + 1];
					t13_re = in[26 * ispan + ll];
					t13_im = in[26 * ispan + ll + 1];
					t14_re = in[28 * ispan + ll];
					t14_im = in[28 * ispan + ll + 1];
					t15_re = in[30 * ispan + ll];
					t15_im = in[30 * ispan + ll + 1];
					t16_re = in[32 * ispan + ll];
					t16_im = in[32 * ispan + ll + 1];
					t17_re = in[34 * ispan + ll];
					t17_im = in[34 * ispan + ll + 1];
					t18_re = in[36 * ispan + ll];
					t18_im = in[36 * ispan + ll + 1];
					t19_re = in[38 * ispan + ll];
					t19_im = in[38 * ispan + ll + 1];
					t20_re = in[40 * ispan + ll];
					t20_im = in[40 * ispan + ll + 1];
					t21_re = in[42 * ispan + ll];
					t21_im = in[42 * ispan + ll + 1];
					t22_re = in[44 * ispan + ll];
					t22_im = in[44 * ispan + ll + 1];
					t23_re = in[46 * ispan + ll];
					t23_im = in[46 * ispan + ll + 1];
					t24_re = in[48 * ispan + ll];
					t24_im = in[48 * ispan + ll + 1];
					t25_re = in[50 * ispan + ll];
					t25_im = in[50 * ispan + ll + 1];
					t26_re = in[52 * ispan + ll];
					t26_im = in[52 * ispan + ll + 1];
					t27_re = in[54 * ispan + ll];
					t27_im = in[54 * ispan + ll + 1];
					t28_re = in[56 * ispan + ll];
					t28_im = in[56 * ispan + ll + 1];
					t29_re = in[58 * ispan + ll];
					t29_im = in[58 * ispan + ll + 1];
					t30_re = in[60 * ispan + ll];
					t30_im = in[60 * ispan + ll + 1];
					t31_re = in[62 * ispan + ll];
					t31_im = in[62 * ispan + ll + 1];

					x00z_re = t00_re + t16_re;
					x16z_re = t00_re - t16_re;
					x00z_im = t00_im + t16_im;
					x16z_im = t00_im - t16_im;
					x01z_re = t01_re + t17_re;
					x17z_re = t01_re - t17_re;
					x01z_im = t01_im + t17_im;
					x17z_im = t01_im - t17_im;
					x02z_re = t02_re + t18_re;
					x18z_re = t02_re - t18_re;
					x02z_im = t02_im + t18_im;
					x18z_im = t02_im - t18_im;
					x03z_re = t03_re + t19_re;
					x19z_re = t03_re - t19_re;
					x03z_im = t03_im + t19_im;
					x19z_im = t03_im - t19_im;
					x04z_re = t04_re + t20_re;
					x20z_re = t04_re - t20_re;
					x04z_im = t04_im + t20_im;
					x20z_im = t04_im - t20_im;
					x05z_re = t05_re + t21_re;
					x21z_re = t05_re - t21_re;
					x05z_im = t05_im + t21_im;
					x21z_im = t05_im - t21_im;
					x06z_re = t06_re + t22_re;
					x22z_re = t06_re - t22_re;
					x06z_im = t06_im + t22_im;
					x22z_im = t06_im - t22_im;
					x07z_re = t07_re + t23_re;
					x23z_re = t07_re - t23_re;
					x07z_im = t07_im + t23_im;
					x23z_im = t07_im - t23_im;
					x08z_re = t08_re + t24_re;
					x24z_re = t08_re - t24_re;
					x08z_im = t08_im + t24_im;
					x24z_im = t08_im - t24_im;
					x09z_re = t09_re + t25_re;
					x25z_re = t09_re - t25_re;
					x09z_im = t09_im + t25_im;
					x25z_im = t09_im - t25_im;
					x10z_re = t10_re + t26_re;
					x26z_re = t10_re - t26_re;
					x10z_im = t10_im + t26_im;
					x26z_im = t10_im - t26_im;
					x11z_re = t11_re + t27_re;
					x27z_re = t11_re - t27_re;
					x11z_im = t11_im + t27_im;
					x27z_im = t11_im - t27_im;
					x12z_re = t12_re + t28_re;
					x28z_re = t12_re - t28_re;
					x12z_im = t12_im + t28_im;
					x28z_im = t12_im - t28_im;
					x13z_re = t13_re + t29_re;
					x29z_re = t13_re - t29_re;
					x13z_im = t13_im + t29_im;
					x29z_im = t13_im - t29_im;
					x14z_re = t14_re + t30_re;
					x30z_re = t14_re - t30_re;
					x14z_im = t14_im + t30_im;
					x30z_im = t14_im - t30_im;
					x15z_re = t15_re + t31_re;
					x31z_re = t15_re - t31_re;
					x15z_im = t15_im + t31_im;
					x31z_im = t15_im - t31_im;

					x00c_re = x00z_re + x08z_re;
					x08c_re = x00z_re - x08z_re;
					x00c_im = x00z_im + x08z_im;
					x08c_im = x00z_im - x08z_im;
					x02c_re = x02z_re + x10z_re;
					x10e_re = x02z_re - x10z_re;
					x02c_im = x02z_im + x10z_im;
					x10e_im = x02z_im - x10z_im;
					x04c_re = x04z_re + x12z_re;
					x12c_re = x04z_re - x12z_re;
					x04c_im = x04z_im + x12z_im;
					x12c_im = x04z_im - x12z_im;
					x06c_re = x06z_re + x14z_re;
					x14e_re = x06z_re - x14z_re;
					x06c_im = x06z_im + x14z_im;
					x14e_im = x06z_im - x14z_im;
					x00b_re = x00c_re + x04c_re;
					x04b_re = x00c_re - x04c_re;
					x02b_re = x02c_re + x06c_re;
					x06b_re = x02c_re - x06c_re;
					x00a_re = x00b_re + x02b_re;
					x02a_re = x00b_re - x02b_re;
					x00b_im = x00c_im + x04c_im;
					x04b_im = x00c_im - x04c_im;
					x02b_im = x02c_im + x06c_im;
					x06b_im = x02c_im - x06c_im;
					x00a_im = x00b_im + x02b_im;
					x02a_im = x00b_im - x02b_im;
					x01c_re = x01z_re + x09z_re;
					x09f_re = x01z_re - x09z_re;
					x01c_im = x01z_im + x09z_im;
					x09f_im = x01z_im - x09z_im;
					x03c_re = x03z_re + x11z_re;
					x11f_re = x03z_re - x11z_re;
					x03c_im = x03z_im + x11z_im;
					x11f_im = x03z_im - x11z_im;
					x05e_re = x05z_re + x13z_re;
					x13e_re = x05z_re - x13z_re;
					x05e_im = x05z_im + x13z_im;
					x13e_im = x05z_im - x13z_im;
					x07e_re = x07z_re + x15z_re;
					x15f_re = x07z_re - x15z_re;
					x07e_im = x07z_im + x15z_im;
					x15f_im = x07z_im - x15z_im;
					x01b_re = x01c_re + x05e_re;
					x05d_re = x01c_re - x05e_re;
					x03b_re = x03c_re + x07e_re;
					x07d_re = x03c_re - x07e_re;
					x01a_re = x01b_re + x03b_re;
					x03a_re = x01b_re - x03b_re;
					x01b_im = x01c_im + x05e_im;
					x05d_im = x01c_im - x05e_im;
					x03b_im = x03c_im + x07e_im;
					x07d_im = x03c_im - x07e_im;
					x01a_im = x01b_im + x03b_im;
					x03a_im = x01b_im - x03b_im;

					// The stores match those of the multi-group loop with the kk*ispan offset at
					// 0.
					out[0 * ospan + ll] = x00a_re + x01a_re;
					out[0 * ospan + ll + 1] = x00a_im + x01a_im;
					out[16 * ospan + ll] = x00a_re - x01a_re;
					out[16 * ospan + ll + 1] = x00a_im - x01a_im;
					out[8 * ospan + ll] = x02a_re + x03a_im;
					out[8 * ospan + ll + 1] = x02a_im - x03a_re;
					out[24 * ospan + ll] = x02a_re - x03a_im;
					out[24 * ospan + ll + 1] = x02a_im + x03a_re;

					x07c_re = x05d_re + x07d_re;
					x05c_re = x05d_re - x07d_re;
					x05b_re = s1 * x05c_re;
					x04a_re = x04b_re + x05b_re;
					x05a_re = x04b_re - x05b_re;
					x07b_re = s1 * x07c_re;
					x06a_im = x06b_re + x07b_re;
					x07a_im = x06b_re - x07b_re;
					x07c_im = x05d_im + x07d_im;
					x05c_im = x05d_im - x07d_im;
					x05b_im = s1 * x05c_im;
					x04a_im = x04b_im + x05b_im;
					x05a_im = x04b_im - x05b_im;
					x07b_im = s1 * x07c_im;
					x06a_re = x06b_im + x07b_im;
					x07a_re = x06b_im - x07b_im;

					out[4 * ospan + ll] = x04a_re + x06a_re;
					out[4 * ospan + ll + 1] = x04a_im - x06a_im;
					out[28 * ospan + ll] = x04a_re - x06a_re;
					out[28 * ospan + ll + 1] = x04a_im + x06a_im;
					out[12 * ospan + ll] = x05a_re - x07a_re;
					out[12 * ospan + ll + 1] = x05a_im + x07a_im;
					out[20 * ospan + ll] = x05a_re + x07a_re;
					out[20 * ospan + ll + 1] = x05a_im - x07a_im;

					x09e_re = x09f_re - x15f_re;
					x15e_re = x09f_re + x15f_re;
					x09e_im = x09f_im - x15f_im;
					x15e_im = x09f_im + x15f_im;
					x11e_re = x11f_re - x13e_re;
					x13d_re = x11f_re + x13e_re;
					x13d_re -= x15e_re;
					x15d_re = s2 * x15e_re;
					x13c_re = x13d_re + x15d_re;
					x15c_re = x13d_re - x15d_re;
					x11e_im = x11f_im - x13e_im;
					x13d_im = x11f_im + x13e_im;
					x13d_im -= x15e_im;
					x15d_im = s2 * x15e_im;
					x13c_im = x13d_im + x15d_im;
					x15c_im = x13d_im - x15d_im;
					x14d_re = x10e_re + x14e_re;
					x10d_re = x10e_re - x14e_re;
					x10c_re = s1 * x10d_re;
					x08b_re = x08c_re + x10c_re;
					x10b_re = x08c_re - x10c_re;
					x14c_re = s1 * x14d_re;
					x14d_im = x10e_im + x14e_im;
					x10d_im = x10e_im - x14e_im;
					x10c_im = s1 * x10d_im;
					x08b_im = x08c_im + x10c_im;
					x10b_im = x08c_im - x10c_im;
					x14c_im = s1 * x14d_im;
					x12b_im = -x12c_re - x14c_re;
					x14b_im = -x12c_re + x14c_re;
					x12b_re = x12c_im + x14c_im;
					x14b_re = x12c_im - x14c_im;
					x09d_re = x09e_re - x11e_re;
					x11d_re = s2 * x11e_re;
					x09c_re = x09d_re + x11d_re;
					x11c_re = x09d_re - x11d_re;
					x09b_re = s3 * x09c_re;
					x08a_re = x08b_re + x09b_re;
					x09a_re = x08b_re - x09b_re;
					x09d_im = x09e_im - x11e_im;
					x11d_im = s2 * x11e_im;
					x09c_im = x09d_im + x11d_im;
					x11c_im = x09d_im - x11d_im;
					x09b_im = s3 * x09c_im;
					x08a_im = x08b_im + x09b_im;
					x09a_im = x08b_im - x09b_im;
					x13b_im = s3 * x13c_im;
					x12a_re = x12b_re + x13b_im;
					x13a_re = x12b_re - x13b_im;
					x13b_re = s3 * x13c_re;
					x12a_im = x12b_im - x13b_re;
					x13a_im = x12b_im + x13b_re;

					out[2 * ospan + ll] = x08a_re + x12a_re;
					out[2 * ospan + ll + 1] = x08a_im + x12a_im;
					out[30 * ospan + ll] = x08a_re - x12a_re;
					out[30 * ospan + ll + 1] = x08a_im - x12a_im;
					out[14 * ospan + ll] = x09a_re - x13a_re;
					out[14 * ospan + ll + 1] = x09a_im - x13a_im;
					out[18 * ospan + ll] = x09a_re + x13a_re;
					out[18 * ospan + ll + 1] = x09a_im + x13a_im;

					x11b_re = s4 * x11c_re;
					x10a_re = x10b_re + x11b_re;
					x11a_re = x10b_re - x11b_re;
					x11b_im = s4 * x11c_im;
					x10a_im = x10b_im + x11b_im;
					x11a_im = x10b_im - x11b_im;
					x15b_im = s4 * x15c_im;
					x14a_re = x14b_re + x15b_im;
					x15a_re = x14b_re - x15b_im;
					x15b_re = s4 * x15c_re;
					x14a_im = x14b_im - x15b_re;
					x15a_im = x14b_im + x15b_re;

					out[6 * ospan + ll] = x10a_re - x14a_re;
					out[6 * ospan + ll + 1] = x10a_im - x14a_im;
					out[26 * ospan + ll] = x10a_re + x14a_re;
					out[26 * ospan + ll + 1] = x10a_im + x14a_im;
					out[10 * ospan + ll] = x11a_re + x15a_re;
					out[10 * ospan + ll + 1] = x11a_im + x15a_im;
					out[22 * ospan + ll] = x11a_re - x15a_re;
					out[22 * ospan + ll + 1] = x11a_im - x15a_im;

					x17g_re = x17z_re - x31z_re;
					x31g_re = x17z_re + x31z_re;
					x17g_im = x17z_im - x31z_im;
					x31g_im = x17z_im + x31z_im;
					x21g_re = x21z_re - x27z_re;
					x27g_re = x21z_re + x27z_re;
					x21g_im = x21z_im - x27z_im;
					x27g_im = x21z_im + x27z_im;
					x23g_re = x23z_re - x25z_re;
					x25g_re = x23z_re + x25z_re;
					x23g_im = x23z_im - x25z_im;
					x25g_im = x23z_im + x25z_im;
					x17f_re = x17g_re - x23g_re;
					x21f_re = s2 * x21g_re;
					x17e_re = x17f_re + x21f_re;
					x21e_re = x17f_re - x21f_re;
					x17f_im = x17g_im - x23g_im;
					x21f_im = s2 * x21g_im;
					x17e_im = x17f_im + x21f_im;
					x21e_im = x17f_im - x21f_im;
					x18f_re = x18z_re - x30z_re;
					x30f_re = x18z_re + x30z_re;
					x18f_im = x18z_im - x30z_im;
					x30f_im = x18z_im + x30z_im;
					x22f_re = x22z_re - x26z_re;
					x26f_re = x22z_re + x26z_re;
					x22f_im = x22z_im - x26z_im;
					x26f_im = x22z_im + x26z_im;
					x18e_re = x18f_re - x22f_re;
					x22e_re = s2 * x22f_re;
					x18d_re = x18e_re + x22e_re;
					x22d_re = x18e_re - x22e_re;
					x18e_im = x18f_im - x22f_im;
					x22e_im = s2 * x22f_im;
					x18d_im = x18e_im + x22e_im;
					x22d_im = x18e_im - x22e_im;
					x19g_im = x19z_im - x29z_im;
					x29g_im = x19z_im + x29z_im;
					x19g_re = x19z_re - x29z_re;
					x29g_re = x19z_re + x29z_re;
					x19f_re = x19g_re - x21g_re;
					x23f_re = s2 * x23g_re;
					x19e_re = x19f_re + x23f_re;
					x23e_re = x19f_re - x23f_re;
					x19f_im = x19g_im - x21g_im;
					x23f_im = s2 * x23g_im;
					x19e_im = x19f_im + x23f_im;
					x23e_im = x19f_im - x23f_im;
					x17d_re = x17e_re - x19e_re;
					x19d_re = s5 * x19e_re;
					x17c_re = x17d_re + x19d_re;
					x19c_re = x17d_re - x19d_re;
					x17d_im = x17e_im - x19e_im;
					x19d_im = s5 * x19e_im;
					x17c_im = x17d_im + x19d_im;
					x19c_im = x17d_im - x19d_im;
					x21d_re = x21e_re - x23e_re;
					x23d_re = s6 * x23e_re;
					x21c_re = x21d_re + x23d_re;
					x23c_re = x21d_re - x23d_re;
					x21d_im = x21e_im - x23e_im;
					x23d_im = s6 * x23e_im;
					x21c_im = x21d_im + x23d_im;
					x23c_im = x21d_im - x23d_im;
					x25f_re = x25g_re - x31g_re;
					x29f_re = s2 * x29g_re;
					x25e_re = x25f_re + x29f_re;
					x29e_re = x25f_re - x29f_re;
					x25f_im = x25g_im - x31g_im;
					x29f_im = s2 * x29g_im;
					x25e_im = x25f_im + x29f_im;
					x29e_im = x25f_im - x29f_im;
					x26e_re = x26f_re - x30f_re;
					x30e_re = s2 * x30f_re;
					x26d_re = x26e_re + x30e_re;
					x30d_re = x26e_re - x30e_re;
					x26e_im = x26f_im - x30f_im;
					x30e_im = s2 * x30f_im;
					x26d_im = x26e_im + x30e_im;
					x30d_im = x26e_im - x30e_im;
					x27f_re = x27g_re - x29g_re;
					x31f_re = s2 * x31g_re;
					x27e_re = x27f_re + x31f_re;
					x31e_re = x27f_re - x31f_re;
					x27f_im = x27g_im - x29g_im;
					x31f_im = s2 * x31g_im;
					x27e_im = x27f_im + x31f_im;
					x31e_im = x27f_im - x31f_im;
					x25d_re = x25e_re - x27e_re;
					x27d_re = s5 * x27e_re;
					x27c_re = x25d_re - x27d_re;
					x25c_re = x25d_re + x27d_re;
					x25d_im = x25e_im - x27e_im;
					x27d_im = s5 * x27e_im;
					x27c_im = x25d_im - x27d_im;
					x25c_im = x25d_im + x27d_im;
					x29d_re = x29e_re - x31e_re;
					x31d_re = s6 * x31e_re;
					x29c_re = x29d_re + x31d_re;
					x31c_re = x29d_re - x31d_re;
					x29d_im = x29e_im - x31e_im;
					x31d_im = s6 * x31e_im;
					x29c_im = x29d_im + x31d_im;
					x31c_im = x29d_im - x31d_im;
					x20e_re = x20z_re - x28z_re;
					x28e_re = x20z_re + x28z_re;
					x20e_im = x20z_im - x28z_im;
					x28e_im = x20z_im + x28z_im;
					x28d_im = s1 * x28e_im;
					x24c_re = x24z_im + x28d_im;
					x28c_re = x24z_im - x28d_im;
					x26c_im = s3 * x26d_im;
					x24b_re = x24c_re + x26c_im;
					x26b_re = x24c_re - x26c_im;
					x25b_im = s7 * x25c_im;
					x24a_re = x24b_re + x25b_im;
					x25a_re = x24b_re - x25b_im;
					x28d_re = s1 * x28e_re;
					x24c_im = x28d_re + x24z_re;
					x28c_im = x28d_re - x24z_re;
					x26c_re = s3 * x26d_re;
					x24b_im = x26c_re + x24c_im;
					x26b_im = x26c_re - x24c_im;
					x25b_re = s7 * x25c_re;
					x24a_im = x25b_re + x24b_im;
					x25a_im = x25b_re - x24b_im;
					x20d_re = s1 * x20e_re;
					x20c_re = x16z_re - x20d_re;
					x16c_re = x16z_re + x20d_re;
					x18c_re = s3 * x18d_re;
					x16b_re = x16c_re + x18c_re;
					x18b_re = x16c_re - x18c_re;
					x17b_re = s7 * x17c_re;
					x16a_re = x16b_re + x17b_re;
					x17a_re = x16b_re - x17b_re;
					x20d_im = s1 * x20e_im;
					x20c_im = x16z_im - x20d_im;
					x16c_im = x16z_im + x20d_im;
					x18c_im = s3 * x18d_im;
					x16b_im = x16c_im + x18c_im;
					x18b_im = x16c_im - x18c_im;
					x17b_im = s7 * x17c_im;
					x16a_im = x16b_im + x17b_im;
					x17a_im = x16b_im - x17b_im;

					out[1 * ospan + ll] = x16a_re + x24a_re;
					out[1 * ospan + ll + 1] = x16a_im - x24a_im;
					out[31 * ospan + ll] = x16a_re - x24a_re;
					out[31 * ospan + ll + 1] = x16a_im + x24a_im;
					out[15 * ospan + ll] = x17a_re - x25a_re;
					out[15 * ospan + ll + 1] = x17a_im - x25a_im;
					out[17 * ospan + ll] = x17a_re + x25a_re;
					out[17 * ospan + ll + 1] = x17a_im + x25a_im;

					x27b_im = s8 * x27c_im;
					x26a_re = x26b_re + x27b_im;
					x27a_re = x26b_re - x27b_im;
					x27b_re = s8 * x27c_re;
					x26a_im = x26b_im - x27b_re;
					x27a_im = x26b_im + x27b_re;
					x19b_re = s8 * x19c_re;
					x18a_re = x18b_re + x19b_re;
					x19a_re = x18b_re - x19b_re;
					x19b_im = s8 * x19c_im;
					x18a_im = x18b_im + x19b_im;
					x19a_im = x18b_im - x19b_im;

					out[7 * ospan + ll] = x18a_re - x26a_re;
					out[7 * ospan + ll + 1] = x18a_im - x26a_im;
					out[25 * ospan + ll] = x18a_re + x26a_re;
					out[25 * ospan + ll + 1] = x18a_im + x26a_im;
					out[9 * ospan + ll] = x19a_re + x27a_re;
					out[9 * ospan + ll + 1] = x19a_im + x27a_im;
					out[23 * ospan + ll] = x19a_re - x27a_re;
					out[23 * ospan + ll + 1] = x19a_im - x27a_im;

					x30c_im = s4 * x30d_im;
					x28b_re = x28c_re + x30c_im;
					x30b_re = x28c_re - x30c_im;
					x29b_im = s9 * x29c_im;
					x28a_re = x28b_re + x29b_im;
					x29a_re = x28b_re - x29b_im;
					x30c_re = s4 * x30d_re;
					x28b_im = x28c_im - x30c_re;
					x30b_im = x28c_im + x30c_re;
					x29b_re = s9 * x29c_re;
					x28a_im = x28b_im - x29b_re;
					x29a_im = x28b_im + x29b_re;
					x22c_re = s4 * x22d_re;
					x20b_re = x20c_re + x22c_re;
					x22b_re = x20c_re - x22c_re;
					x21b_re = s9 * x21c_re;
					x20a_re = x20b_re + x21b_re;
					x21a_re = x20b_re - x21b_re;
					x22c_im = s4 * x22d_im;
					x20b_im = x20c_im + x22c_im;
					x22b_im = x20c_im - x22c_im;
					x21b_im = s9 * x21c_im;
					x20a_im = x20b_im + x21b_im;
					x21a_im = x20b_im - x21b_im;

					out[3 * ospan + ll] = x20a_re - x28a_re;
					out[3 * ospan + ll + 1] = x20a_im - x28a_im;
					out[29 * ospan + ll] = x20a_re + x28a_re;
					out[29 * ospan + ll + 1] = x20a_im + x28a_im;
					out[13 * ospan + ll] = x21a_re + x29a_re;
					out[13 * ospan + ll + 1] = x21a_im + x29a_im;
					out[19 * ospan + ll] = x21a_re - x29a_re;
					out[19 * ospan + ll + 1] = x21a_im - x29a_im;

					x23b_re = s10 * x23c_re;
					x22a_re = x22b_re + x23b_re;
					x23a_re = x22b_re - x23b_re;
					x23b_im = s10 * x23c_im;
					x22a_im = x22b_im + x23b_im;
					x23a_im = x22b_im - x23b_im;
					x31b_im = s10 * x31c_im;
					x30a_re = x30b_re + x31b_im;
					x31a_re = x30b_re - x31b_im;
					x31b_re = s10 * x31c_re;
					x31a_im = x30b_im + x31b_re;
					x30a_im = x30b_im - x31b_re;

					out[5 * ospan + ll] = x22a_re + x30a_re;
					out[5 * ospan + ll + 1] = x22a_im + x30a_im;
					out[27 * ospan + ll] = x22a_re - x30a_re;
					out[27 * ospan + ll + 1] = x22a_im - x30a_im;
					out[11 * ospan + ll] = x23a_re - x31a_re;
					out[11 * ospan + ll + 1] = x23a_im - x31a_im;
					out[21 * ospan + ll] = x23a_re + x31a_re;
					out[21 * ospan + ll + 1] = x23a_im + x31a_im;
				}
			}
			break;

		// Here each leg is multiplied by its twiddle as stored, and each result expression lands
		// in block (32 - j) mod 32 of where case 8 puts it. All arithmetic between loads and
		// stores is the same as in case 8.
		default:
			// The group rule is the same as in case 8: mm equal to 2 means the one group kk = 0,
			// which is handled below without a multiply.
			if (ispan != ospan / 2)
			{ // several groups, each with its own twiddle factors
				for (kk = 0; kk < mm; kk += 2)
				{
					// The twiddle indices match case 8 exactly; only the sign of the wi terms in
					// the multiply differs.
					o00_re = twids[1 * kk * ispan];
					o00_im = twids[1 * kk * ispan + 1];
					o01_re = twids[2 * kk * ispan];
					o01_im = twids[2 * kk * ispan + 1];
					o02_re = twids[3 * kk * ispan];
					o02_im = twids[3 * kk * ispan + 1];
					o03_re = twids[4 * kk * ispan];
					o03_im = twids[4 * kk * ispan + 1];
					o04_re = twids[5 * kk * ispan];
					o04_im = twids[5 * kk * ispan + 1];
					o05_re = twids[6 * kk * ispan];
					o05_im = twids[6 * kk * ispan + 1];
					o06_re = twids[7 * kk * ispan];
					o06_im = twids[7 * kk * ispan + 1];
					o07_re = twids[8 * kk * ispan];
					o07_im = twids[8 * kk * ispan + 1];
					o08_re = twids[9 * kk * ispan];
					o08_im = twids[9 * kk * ispan + 1];
					o09_re = twids[10 * kk * ispan];
					o09_im = twids[10 * kk * ispan + 1];
					o10_re = twids[11 * kk * ispan];
					o10_im = twids[11 * kk * ispan + 1];
					o11_re = twids[12 * kk * ispan];
					o11_im = twids[12 * kk * ispan + 1];
					o12_re = twids[13 * kk * ispan];
					o12_im = twids[13 * kk * ispan + 1];
					o13_re = twids[14 * kk * ispan];
					o13_im = twids[14 * kk * ispan + 1];
					o14_re = twids[15 * kk * ispan];
					o14_im = twids[15 * kk * ispan + 1];
					o15_re = twids[16 * kk * ispan];
					o15_im = twids[16 * kk * ispan + 1];
					o16_re = twids[17 * kk * ispan];
					o16_im = twids[17 * kk * ispan + 1];
					o17_re = twids[18 * kk * ispan];
					o17_im = twids[18 * kk * ispan + 1];
					o18_re = twids[19 * kk * ispan];
					o18_im = twids[19 * kk * ispan + 1];
					o19_re = twids[20 * kk * ispan];
					o19_im = twids[20 * kk * ispan + 1];
					o20_re = twids[21 * kk * ispan];
					o20_im = twids[21 * kk * ispan + 1];
					o21_re = twids[22 * kk * ispan];
					o21_im = twids[22 * kk * ispan + 1];
					o22_re = twids[23 * kk * ispan];
					o22_im = twids[23 * kk * ispan + 1];
					o23_re = twids[24 * kk * ispan];
					o23_im = twids[24 * kk * ispan + 1];
					o24_re = twids[25 * kk * ispan];
					o24_im = twids[25 * kk * ispan + 1];
					o25_re = twids[26 * kk * ispan];
					o25_im = twids[26 * kk * ispan + 1];
					o26_re = twids[27 * kk * ispan];
					o26_im = twids[27 * kk * ispan + 1];
					o27_re = twids[28 * kk * ispan];
					o27_im = twids[28 * kk * ispan + 1];
					o28_re = twids[29 * kk * ispan];
					o28_im = twids[29 * kk * ispan + 1];
					o29_re = twids[30 * kk * ispan];
					o29_im = twids[30 * kk * ispan + 1];
					o30_re = twids[31 * kk * ispan];
					o30_im = twids[31 * kk * ispan + 1];

					istep = kk * RADIXSIZE;

					for (ll = 0; ll < ispan * 2; ll += 2)
					{
						t00_re = in[ispan * (istep + 0) + ll];
						t00_im = in[ispan * (istep + 0) + ll + 1];
						// With w = o00 and x the loaded value, this forms w*x: re = wr*xr - wi*xi,
						// im = wr*xi + wi*xr.
						t01_re = o00_re * in[ispan * (istep + 2) + ll] - o00_im * in[ispan * (istep + 2) + ll + 1];
						t01_im = o00_re * in[ispan * (istep + 2) + ll + 1] + o00_im * in[ispan * (istep + 2) + ll];
						t02_re = o01_re * in[ispan * (istep + 4) + ll] - o01_im * in[ispan * (istep + 4) + ll + 1];
						t02_im = o01_re * in[ispan * (istep + 4) + ll + 1] + o01_im * in[ispan * (istep + 4) + ll];
						t03_re = o02_re * in[ispan * (istep + 6) + ll] - o02_im * in[ispan * (istep + 6) + ll + 1];
						t03_im = o02_re * in[ispan * (istep + 6) + ll + 1] + o02_im * in[ispan * (istep + 6) + ll];
						t04_re = o03_re * in[ispan * (istep + 8) + ll] - o03_im * in[ispan * (istep + 8) + ll + 1];
						t04_im = o03_re * in[ispan * (istep + 8) + ll + 1] + o03_im * in[ispan * (istep + 8) + ll];
						t05_re = o04_re * in[ispan * (istep + 10) + ll] - o04_im * in[ispan * (istep + 10) + ll + 1];
						t05_im = o04_re * in[ispan * (istep + 10) + ll + 1] + o04_im * in[ispan * (istep + 10) + ll];
						t06_re = o05_re * in[ispan * (istep + 12) + ll] - o05_im * in[ispan * (istep + 12) + ll + 1];
						t06_im = o05_re * in[ispan * (istep + 12) + ll + 1] + o05_im * in[ispan * (istep + 12) + ll];
						t07_re = o06_re * in[ispan * (istep + 14) + ll] - o06_im * in[ispan * (istep + 14) + ll + 1];
						t07_im = o06_re * in[ispan * (istep + 14) + ll + 1] + o06_im * in[ispan * (istep + 14) + ll];
						t08_re = o07_re * in[ispan * (istep + 16) + ll] - o07_im * in[ispan * (istep + 16) + ll + 1];
						t08_im = o07_re * in[ispan * (istep + 16) + ll + 1] + o07_im * in[ispan * (istep + 16) + ll];
						t09_re = o08_re * in[ispan * (istep + 18) + ll] - o08_im * in[ispan * (istep + 18) + ll + 1];
						t09_im = o08_re * in[ispan * (istep + 18) + ll + 1] + o08_im * in[ispan * (istep + 18) + ll];
						t10_re = o09_re * in[ispan * (istep + 20) + ll] - o09_im * in[ispan * (istep + 20) + ll + 1];
						t10_im = o09_re * in[ispan * (istep + 20) + ll + 1] + o09_im * in[ispan * (istep + 20) + ll];
						t11_re = o10_re * in[ispan * (istep + 22) + ll] - o10_im * in[ispan * (istep + 22) + ll + 1];
						t11_im = o10_re * in[ispan * (istep + 22) + ll + 1] + o10_im * in[ispan * (istep + 22) + ll];
						t12_re = o11_re * in[ispan * (istep + 24) + ll] - o11_im * in[ispan * (istep + 24) + ll + 1];
						t12_im = o11_re * in[ispan * (istep + 24) + ll + 1] + o11_im * in[ispan * (istep + 24) + ll];
						t13_re = o12_re * in[ispan * (istep + 26) + ll] - o12_im * in[ispan * (istep + 26) + ll + 1];
						t13_im = o12_re * in[ispan * (istep + 26) + ll + 1] + o12_im * in[ispan * (istep + 26) + ll];
						t14_re = o13_re * in[ispan * (istep + 28) + ll] - o13_im * in[ispan * (istep + 28) + ll + 1];
						t14_im = o13_re * in[ispan * (istep + 28) + ll + 1] + o13_im * in[ispan * (istep + 28) + ll];
						t15_re = o14_re * in[ispan * (istep + 30) + ll] - o14_im * in[ispan * (istep + 30) + ll + 1];
						t15_im = o14_re * in[ispan * (istep + 30) + ll + 1] + o14_im * in[ispan * (istep + 30) + ll];
						t16_re = o15_re * in[ispan * (istep + 32) + ll] - o15_im * in[ispan * (istep + 32) + ll + 1];
						t16_im = o15_re * in[ispan * (istep + 32) + ll + 1] + o15_im * in[ispan * (istep + 32) + ll];
						t17_re = o16_re * in[ispan * (istep + 34) + ll] - o16_im * in[ispan * (istep + 34) + ll + 1];
						t17_im = o16_re * in[ispan * (istep + 34) + ll + 1] + o16_im * in[ispan * (istep + 34) + ll];
						t18_re = o17_re * in[ispan * (istep + 36) + ll] - o17_im * in[ispan * (istep + 36) + ll + 1];
						t18_im = o17_re * in[ispan * (istep + 36) + ll + 1] + o17_im * in[ispan * (istep + 36) + ll];
						t19_re = o18_re * in[ispan * (istep + 38) + ll] - o18_im * in[ispan * (istep + 38) + ll + 1];
						t19_im = o18_re * in[ispan * (istep + 38) + ll + 1] + o18_im * in[ispan * (istep + 38) + ll];
						t20_re = o19_re * in[ispan * (istep + 40) + ll] - o19_im * in[ispan * (istep + 40) + ll + 1];
						t20_im = o19_re * in[ispan * (istep + 40) + ll + 1] + o19_im * in[ispan * (istep + 40) + ll];
						t21_re = o20_re * in[ispan * (istep + 42) + ll] - o20_im * in[ispan * (istep + 42) + ll + 1];
						t21_im = o20_re * in[ispan * (istep + 42) + ll + 1] + o20_im * in[ispan * (istep + 42) + ll];
						t22_re = o21_re * in[ispan * (istep + 44) + ll] - o21_im * in[ispan * (istep + 44) + ll + 1];
						t22_im = o21_re * in[ispan * (istep + 44) + ll + 1] + o21_im * in[ispan * (istep + 44) + ll];
						t23_re = o22_re * in[ispan * (istep + 46) + ll] - o22_im * in[ispan * (istep + 46) + ll + 1];
						t23_im = o22_re * in[ispan * (istep + 46) + ll + 1] + o22_im * in[ispan * (istep + 46) + ll];
						t24_re = o23_re * in[ispan * (istep + 48) + ll] - o23_im * in[ispan * (istep + 48) + ll + 1];
						t24_im = o23_re * in[ispan * (istep + 48) + ll + 1] + o23_im * in[ispan * (istep + 48) + ll];
						t25_re = o24_re * in[ispan * (istep + 50) + ll] - o24_im * in[ispan * (istep + 50) + ll + 1];
						t25_im = o24_re * in[ispan * (istep + 50) + ll + 1] + o24_im * in[ispan * (istep + 50) + ll];
						t26_re = o25_re * in[ispan * (istep + 52) + ll] - o25_im * in[ispan * (istep + 52) + ll + 1];
						t26_im = o25_re * in[ispan * (istep + 52) + ll + 1] + o25_im * in[ispan * (istep + 52) + ll];
						t27_re = o26_re * in[ispan * (istep + 54) + ll] - o26_im * in[ispan * (istep + 54) + ll + 1];
						t27_im = o26_re * in[ispan * (istep + 54) + ll + 1] + o26_im * in[ispan * (istep + 54) + ll];
						t28_re = o27_re * in[ispan * (istep + 56) + ll] - o27_im * in[ispan * (istep + 56) + ll + 1];
						t28_im = o27_re * in[ispan * (istep + 56) + ll + 1] + o27_im * in[ispan * (istep + 56) + ll];
						t29_re = o28_re * in[ispan * (istep + 58) + ll] - o28_im * in[ispan * (istep + 58) + ll + 1];
						t29_im = o28_re * in[ispan * (istep + 58) + ll + 1] + o28_im * in[ispan * (istep + 58) + ll];
						t30_re = o29_re * in[ispan * (istep + 60) + ll] - o29_im * in[ispan * (istep + 60) + ll + 1];
						t30_im = o29_re * in[ispan * (istep + 60) + ll + 1] + o29_im * in[ispan * (istep + 60) + ll];
						t31_re = o30_re * in[ispan * (istep + 62) + ll] - o30_im * in[ispan * (istep + 62) + ll + 1];
						t31_im = o30_re * in[ispan * (istep + 62) + ll + 1] + o30_im * in[ispan * (istep + 62) + ll];

						x00z_re = t00_re + t16_re;
						x16z_re = t00_re - t16_re;
						x00z_im = t00_im + t16_im;
						x16z_im = t00_im - t16_im;
						x01z_re = t01_re + t17_re;
						x17z_re = t01_re - t17_re;
						x01z_im = t01_im + t17_im;
						x17z_im = t01_im - t17_im;
						x02z_re = t02_re + t18_re;
						x18z_re = t02_re - t18_re;
						x02z_im = t02_im + t18_im;
						x18z_im = t02_im - t18_im;
						x03z_re = t03_re + t19_re;
						x19z_re = t03_re - t19_re;
						x03z_im = t03_im + t19_im;
						x19z_im = t03_im - t19_im;
						x04z_re = t04_re + t20_re;
						x20z_re = t04_re - t20_re;
						x04z_im = t04_im + t20_im;
						x20z_im = t04_im - t20_im;
						x05z_re = t05_re + t21_re;
						x21z_re = t05_re - t21_re;
						x05z_im = t05_im + t21_im;
						x21z_im = t05_im - t21_im;
						x06z_re = t06_re + t22_re;
						x22z_re = t06_re - t22_re;
						x06z_im = t06_im + t22_im;
						x22z_im = t06_im - t22_im;
						x07z_re = t07_re + t23_re;
						x23z_re = t07_re - t23_re;
						x07z_im = t07_im + t23_im;
						x23z_im = t07_im - t23_im;
						x08z_re = t08_re + t24_re;
						x24z_re = t08_re - t24_re;
						x08z_im = t08_im + t24_im;
						x24z_im = t08_im - t24_im;
						x09z_re = t09_re + t25_re;
						x25z_re = t09_re - t25_re;
						x09z_im = t09_im + t25_im;
						x25z_im = t09_im - t25_im;
						x10z_re = t10_re + t26_re;
						x26z_re = t10_re - t26_re;
						x10z_im = t10_im + t26_im;
						x26z_im = t10_im - t26_im;
						x11z_re = t11_re + t27_re;
						x27z_re = t11_re - t27_re;
						x11z_im = t11_im + t27_im;
						x27z_im = t11_im - t27_im;
						x12z_re = t12_re + t28_re;
						x28z_re = t12_re - t28_re;
						x12z_im = t12_im + t28_im;
						x28z_im = t12_im - t28_im;
						x13z_re = t13_re + t29_re;
						x29z_re = t13_re - t29_re;
						x13z_im = t13_im + t29_im;
						x29z_im = t13_im - t29_im;
						x14z_re = t14_re + t30_re;
						x30z_re = t14_re - t30_re;
						x14z_im = t14_im + t30_im;
						x30z_im = t14_im - t30_im;
						x15z_re = t15_re + t31_re;
						x31z_re = t15_re - t31_re;
						x15z_im = t15_im + t31_im;
						x31z_im = t15_im - t31_im;

						x00c_re = x00z_re + x08z_re;
						x08c_re = x00z_re - x08z_re;
						x00c_im = x00z_im + x08z_im;
						x08c_im = x00z_im - x08z_im;
						x02c_re = x02z_re + x10z_re;
						x10e_re = x02z_re - x10z_re;
						x02c_im = x02z_im + x10z_im;
						x10e_im = x02z_im - x10z_im;
						x04c_re = x04z_re + x12z_re;
						x12c_re = x04z_re - x12z_re;
						x04c_im = x04z_im + x12z_im;
						x12c_im = x04z_im - x12z_im;
						x06c_re = x06z_re + x14z_re;
						x14e_re = x06z_re - x14z_re;
						x06c_im = x06z_im + x14z_im;
						x14e_im = x06z_im - x14z_im;
						x00b_re = x00c_re + x04c_re;
						x04b_re = x00c_re - x04c_re;
						x02b_re = x02c_re + x06c_re;
						x06b_re = x02c_re - x06c_re;
						x00a_re = x00b_re + x02b_re;
						x02a_re = x00b_re - x02b_re;
						x00b_im = x00c_im + x04c_im;
						x04b_im = x00c_im - x04c_im;
						x02b_im = x02c_im + x06c_im;
						x06b_im = x02c_im - x06c_im;
						x00a_im = x00b_im + x02b_im;
						x02a_im = x00b_im - x02b_im;
						x01c_re = x01z_re + x09z_re;
						x09f_re = x01z_re - x09z_re;
						x01c_im = x01z_im + x09z_im;
						x09f_im = x01z_im - x09z_im;
						x03c_re = x03z_re + x11z_re;
						x11f_re = x03z_re - x11z_re;
						x03c_im = x03z_im + x11z_im;
						x11f_im = x03z_im - x11z_im;
						x05e_re = x05z_re + x13z_re;
						x13e_re = x05z_re - x13z_re;
						x05e_im = x05z_im + x13z_im;
						x13e_im = x05z_im - x13z_im;
						x07e_re = x07z_re + x15z_re;
						x15f_re = x07z_re - x15z_re;
						x07e_im = x07z_im + x15z_im;
						x15f_im = x07z_im - x15z_im;
						x01b_re = x01c_re + x05e_re;
						x05d_re = x01c_re - x05e_re;
						x03b_re = x03c_re + x07e_re;
						x07d_re = x03c_re - x07e_re;
						x01a_re = x01b_re + x03b_re;
						x03a_re = x01b_re - x03b_re;
						x01b_im = x01c_im + x05e_im;
						x05d_im = x01c_im - x05e_im;
						x03b_im = x03c_im + x07e_im;
						x07d_im = x03c_im - x07e_im;
						x01a_im = x01b_im + x03b_im;
						x03a_im = x01b_im - x03b_im;

						// Blocks 0 and 16 map to themselves under j to 32 - j, so these two stores
						// are the same as in case 8.
						out[kk * ispan + 0 * ospan + ll] = x00a_re + x01a_re;
						out[kk * ispan + 0 * ospan + ll + 1] = x00a_im + x01a_im;
						out[kk * ispan + 16 * ospan + ll] = x00a_re - x01a_re;
						out[kk * ispan + 16 * ospan + ll + 1] = x00a_im - x01a_im;
						// Here x03a is multiplied by +i: the real part is x02a_re - x03a_im and
						// the imaginary part is x02a_im + x03a_re. Case 8 stored this value in
						// block 24 and x02a - i*x03a in block 8.
						out[kk * ispan + 8 * ospan + ll] = x02a_re - x03a_im;
						out[kk * ispan + 8 * ospan + ll + 1] = x02a_im + x03a_re;
						out[kk * ispan + 24 * ospan + ll] = x02a_re + x03a_im;
						out[kk * ispan + 24 * ospan + ll + 1] = x02a_im - x03a_re;

						x07c_re = x05d_re + x07d_re;
						x05c_re = x05d_re - x07d_re;
						x05b_re = s1 * x05c_re;
						x04a_re = x04b_re + x05b_re;
						x05a_re = x04b_re - x05b_re;
						x07b_re = s1 * x07c_re;
						x06a_im = x06b_re + x07b_re;
						x07a_im = x06b_re - x07b_re;
						x07c_im = x05d_im + x07d_im;
						x05c_im = x05d_im - x07d_im;
						x05b_im = s1 * x05c_im;
						x04a_im = x04b_im + x05b_im;
						x05a_im = x04b_im - x05b_im;
						x07b_im = s1 * x07c_im;
						x06a_re = x06b_im + x07b_im;
						x07a_re = x06b_im - x07b_im;

						// Block 4 here gets what case 8 wrote to block 28, and block 12 what it
						// wrote to block 20. The same holds for every pair below.
						out[kk * ispan + 4 * ospan + ll] = x04a_re - x06a_re;
						out[kk * ispan + 4 * ospan + ll + 1] = x04a_im + x06a_im;
						out[kk * ispan + 28 * ospan + ll] = x04a_re + x06a_re;
						out[kk * ispan + 28 * ospan + ll + 1] = x04a_im - x06a_im;
						out[kk * ispan + 12 * ospan + ll] = x05a_re + x07a_re;
						out[kk * ispan + 12 * ospan + ll + 1] = x05a_im - x07a_im;
						out[kk * ispan + 20 * ospan + ll] = x05a_re - x07a_re;
						out[kk * ispan + 20 * ospan + ll + 1] = x05a_im + x07a_im;

						x09e_re = x09f_re - x15f_re;
						x15e_re = x09f_re + x15f_re;
						x09e_im = x09f_im - x15f_im;
						x15e_im = x09f_im + x15f_im;
						x11e_re = x11f_re - x13e_re;
						x13d_re = x11f_re + x13e_re;
						x13d_re -= x15e_re;
						x15d_re = s2 * x15e_re;
						x13c_re = x13d_re + x15d_re;
						x15c_re = x13d_re - x15d_re;
						x11e_im = x11f_im - x13e_im;
						x13d_im = x11f_im + x13e_im;
						x13d_im -= x15e_im;
						x15d_im = s2 * x15e_im;
						x13c_im = x13d_im + x15d_im;
						x15c_im = x13d_im - x15d_im;
						x14d_re = x10e_re + x14e_re;
						x10d_re = x10e_re - x14e_re;
						x10c_re = s1 * x10d_re;
						x08b_re = x08c_re + x10c_re;
						x10b_re = x08c_re - x10c_re;
						x14c_re = s1 * x14d_re;
						x14d_im = x10e_im + x14e_im;
						x10d_im = x10e_im - x14e_im;
						x10c_im = s1 * x10d_im;
						x08b_im = x08c_im + x10c_im;
						x10b_im = x08c_im - x10c_im;
						x14c_im = s1 * x14d_im;
						x12b_im = -x12c_re - x14c_re;
						x14b_im = -x12c_re + x14c_re;
						x12b_re = x12c_im + x14c_im;
						x14b_re = x12c_im - x14c_im;
						x09d_re = x09e_re - x11e_re;
						x11d_re = s2 * x11e_re;
						x09c_re = x09d_re + x11d_re;
						x11c_re = x09d_re - x11d_re;
						x09b_re = s3 * x09c_re;
						x08a_re = x08b_re + x09b_re;
						x09a_re = x08b_re - x09b_re;
						x09d_im = x09e_im - x11e_im;
						x11d_im = s2 * x11e_im;
						x09c_im = x09d_im + x11d_im;
						x11c_im = x09d_im - x11d_im;
						x09b_im = s3 * x09c_im;
						x08a_im = x08b_im + x09b_im;
						x09a_im = x08b_im - x09b_im;
						x13b_im = s3 * x13c_im;
						x12a_re = x12b_re + x13b_im;
						x13a_re = x12b_re - x13b_im;
						x13b_re = s3 * x13c_re;
						x12a_im = x12b_im - x13b_re;
						x13a_im = x12b_im + x13b_re;

						// Block 2 here gets x08a - x12a, which case 8 wrote to block 30.
						out[kk * ispan + 2 * ospan + ll] = x08a_re - x12a_re;
						out[kk * ispan + 2 * ospan + ll + 1] = x08a_im - x12a_im;
						out[kk * ispan + 30 * ospan + ll] = x08a_re + x12a_re;
						out[kk * ispan + 30 * ospan + ll + 1] = x08a_im + x12a_im;
						out[kk * ispan + 14 * ospan + ll] = x09a_re + x13a_re;
						out[kk * ispan + 14 * ospan + ll + 1] = x09a_im + x13a_im;
						out[kk * ispan + 18 * ospan + ll] = x09a_re - x13a_re;
						out[kk * ispan + 18 * ospan + ll + 1] = x09a_im - x13a_im;

						x11b_re = s4 * x11c_re;
						x10a_re = x10b_re + x11b_re;
						x11a_re = x10b_re - x11b_re;
						x11b_im = s4 * x11c_im;
						x10a_im = x10b_im + x11b_im;
						x11a_im = x10b_im - x11b_im;
						x15b_im = s4 * x15c_im;
						x14a_re = x14b_re + x15b_im;
						x15a_re = x14b_re - x15b_im;
						x15b_re = s4 * x15c_re;
						x14a_im = x14b_im - x15b_re;
						x15a_im = x14b_im + x15b_re;

						out[kk * ispan + 6 * ospan + ll] = x10a_re + x14a_re;
						out[kk * ispan + 6 * ospan + ll + 1] = x10a_im + x14a_im;
						out[kk * ispan + 26 * ospan + ll] = x10a_re - x14a_re;
						out[kk * ispan + 26 * ospan + ll + 1] = x10a_im - x14a_im;
						out[kk * ispan + 10 * ospan + ll] = x11a_re - x15a_re;
						out[kk * ispan + 10 * ospan + ll + 1] = x11a_im - x15a_im;
						out[kk * ispan + 22 * ospan + ll] = x11a_re + x15a_re;
						out[kk * ispan + 22 * ospan + ll + 1] = x11a_im + x15a_im;

						x17g_re = x17z_re - x31z_re;
						x31g_re = x17z_re + x31z_re;
						x17g_im = x17z_im - x31z_im;
						x31g_im = x17z_im + x31z_im;
						x21g_re = x21z_re - x27z_re;
						x27g_re = x21z_re + x27z_re;
						x21g_im = x21z_im - x27z_im;
						x27g_im = x21z_im + x27z_im;
						x23g_re = x23z_re - x25z_re;
						x25g_re = x23z_re + x25z_re;
						x23g_im = x23z_im - x25z_im;
						x25g_im = x23z_im + x25z_im;
						x17f_re = x17g_re - x23g_re;
						x21f_re = s2 * x21g_re;
						x17e_re = x17f_re + x21f_re;
						x21e_re = x17f_re - x21f_re;
						x17f_im = x17g_im - x23g_im;
						x21f_im = s2 * x21g_im;
						x17e_im = x17f_im + x21f_im;
						x21e_im = x17f_im - x21f_im;
						x18f_re = x18z_re - x30z_re;
						x30f_re = x18z_re + x30z_re;
						x18f_im = x18z_im - x30z_im;
						x30f_im = x18z_im + x30z_im;
						x22f_re = x22z_re - x26z_re;
						x26f_re = x22z_re + x26z_re;
						x22f_im = x22z_im - x26z_im;
						x26f_im = x22z_im + x26z_im;
						x18e_re = x18f_re - x22f_re;
						x22e_re = s2 * x22f_re;
						x18d_re = x18e_re + x22e_re;
						x22d_re = x18e_re - x22e_re;
						x18e_im = x18f_im - x22f_im;
						x22e_im = s2 * x22f_im;
						x18d_im = x18e_im + x22e_im;
						x22d_im = x18e_im - x22e_im;
						x19g_im = x19z_im - x29z_im;
						x29g_im = x19z_im + x29z_im;
						x19g_re = x19z_re - x29z_re;
						x29g_re = x19z_re + x29z_re;
						x19f_re = x19g_re - x21g_re;
						x23f_re = s2 * x23g_re;
						x19e_re = x19f_re + x23f_re;
						x23e_re = x19f_re - x23f_re;
						x19f_im = x19g_im - x21g_im;
						x23f_im = s2 * x23g_im;
						x19e_im = x19f_im + x23f_im;
						x23e_im = x19f_im - x23f_im;
						x17d_re = x17e_re - x19e_re;
						x19d_re = s5 * x19e_re;
						x17c_re = x17d_re + x19d_re;
						x19c_re = x17d_re - x19d_re;
						x17d_im = x17e_im - x19e_im;
						x19d_im = s5 * x19e_im;
						x17c_im = x17d_im + x19d_im;
						x19c_im = x17d_im - x19d_im;
						x21d_re = x21e_re - x23e_re;
						x23d_re = s6 * x23e_re;
						x21c_re = x21d_re + x23d_re;
						x23c_re = x21d_re - x23d_re;
						x21d_im = x21e_im - x23e_im;
						x23d_im = s6 * x23e_im;
						x21c_im = x21d_im + x23d_im;
						x23c_im = x21d_im - x23d_im;
						x25f_re = x25g_re - x31g_re;
						x29f_re = s2 * x29g_re;
						x25e_re = x25f_re + x29f_re;
						x29e_re = x25f_re - x29f_re;
						x25f_im = x25g_im - x31g_im;
						x29f_im = s2 * x29g_im;
						x25e_im = x25f_im + x29f_im;
						x29e_im = x25f_im - x29f_im;
						x26e_re = x26f_re - x30f_re;
						x30e_re = s2 * x30f_re;
						x26d_re = x26e_re + x30e_re;
						x30d_re = x26e_re - x30e_re;
						x26e_im = x26f_im - x30f_im;
						x30e_im = s2 * x30f_im;
						x26d_im = x26e_im + x30e_im;
						x30d_im = x26e_im - x30e_im;
						x27f_re = x27g_re - x29g_re;
						x31f_re = s2 * x31g_re;
						x27e_re = x27f_re + x31f_re;
						x31e_re = x27f_re - x31f_re;
						x27f_im = x27g_im - x29g_im;
						x31f_im = s2 * x31g_im;
						x27e_im = x27f_im + x31f_im;
						x31e_im = x27f_im - x31f_im;
						x25d_re = x25e_re - x27e_re;
						x27d_re = s5 * x27e_re;
						x27c_re = x25d_re - x27d_re;
						x25c_re = x25d_re + x27d_re;
						x25d_im = x25e_im - x27e_im;
						x27d_im = s5 * x27e_im;
						x27c_im = x25d_im - x27d_im;
						x25c_im = x25d_im + x27d_im;
						x29d_re = x29e_re - x31e_re;
						x31d_re = s6 * x31e_re;
						x29c_re = x29d_re + x31d_re;
						x31c_re = x29d_re - x31d_re;
						x29d_im = x29e_im - x31e_im;
						x31d_im = s6 * x31e_im;
						x29c_im = x29d_im + x31d_im;
						x31c_im = x29d_im - x31d_im;
						x20e_re = x20z_re - x28z_re;
						x28e_re = x20z_re + x28z_re;
						x20e_im = x20z_im - x28z_im;
						x28e_im = x20z_im + x28z_im;
						x28d_im = s1 * x28e_im;
						x24c_re = x24z_im + x28d_im;
						x28c_re = x24z_im - x28d_im;
						x26c_im = s3 * x26d_im;
						x24b_re = x24c_re + x26c_im;
						x26b_re = x24c_re - x26c_im;
						x25b_im = s7 * x25c_im;
						x24a_re = x24b_re + x25b_im;
						x25a_re = x24b_re - x25b_im;
						x28d_re = s1 * x28e_re;
						x24c_im = x28d_re + x24z_re;
						x28c_im = x28d_re - x24z_re;
						x26c_re = s3 * x26d_re;
						x24b_im = x26c_re + x24c_im;
						x26b_im = x26c_re - x24c_im;
						x25b_re = s7 * x25c_re;
						x24a_im = x25b_re + x24b_im;
						x25a_im = x25b_re - x24b_im;
						x20d_re = s1 * x20e_re;
						x20c_re = x16z_re - x20d_re;
						x16c_re = x16z_re + x20d_re;
						x18c_re = s3 * x18d_re;
						x16b_re = x16c_re + x18c_re;
						x18b_re = x16c_re - x18c_re;
						x17b_re = s7 * x17c_re;
						x16a_re = x16b_re + x17b_re;
						x17a_re = x16b_re - x17b_re;
						x20d_im = s1 * x20e_im;
						x20c_im = x16z_im - x20d_im;
						x16c_im = x16z_im + x20d_im;
						x18c_im = s3 * x18d_im;
						x16b_im = x16c_im + x18c_im;
						x18b_im = x16c_im - x18c_im;
						x17b_im = s7 * x17c_im;
						x16a_im = x16b_im + x17b_im;
						x17a_im = x16b_im - x17b_im;

						// Block 17 here gets x17a - x25a, which case 8 wrote to block 15. Blocks
						// 15 and 17 trade places, as do all j and 32 - j.
						out[kk * ispan + 1 * ospan + ll] = x16a_re - x24a_re;
						out[kk * ispan + 1 * ospan + ll + 1] = x16a_im + x24a_im;
						out[kk * ispan + 31 * ospan + ll] = x16a_re + x24a_re;
						out[kk * ispan + 31 * ospan + ll + 1] = x16a_im - x24a_im;
						out[kk * ispan + 17 * ospan + ll] = x17a_re - x25a_re;
						out[kk * ispan + 17 * ospan + ll + 1] = x17a_im - x25a_im;
						out[kk * ispan + 15 * ospan + ll] = x17a_re + x25a_re;
						out[kk * ispan + 15 * ospan + ll + 1] = x17a_im + x25a_im;

						x27b_im = s8 * x27c_im;
						x26a_re = x26b_re + x27b_im;
						x27a_re = x26b_re - x27b_im;
						x27b_re = s8 * x27c_re;
						x26a_im = x26b_im - x27b_re;
						x27a_im = x26b_im + x27b_re;
						x19b_re = s8 * x19c_re;
						x18a_re = x18b_re + x19b_re;
						x19a_re = x18b_re - x19b_re;
						x19b_im = s8 * x19c_im;
						x18a_im = x18b_im + x19b_im;
						x19a_im = x18b_im - x19b_im;

						out[kk * ispan + 7 * ospan + ll] = x18a_re + x26a_re;
						out[kk * ispan + 7 * ospan + ll + 1] = x18a_im + x26a_im;
						out[kk * ispan + 25 * ospan + ll] = x18a_re - x26a_re;
						out[kk * ispan + 25 * ospan + ll + 1] = x18a_im - x26a_im;
						out[kk * ispan + 9 * ospan + ll] = x19a_re - x27a_re;
						out[kk * ispan + 9 * ospan + ll + 1] = x19a_im - x27a_im;
						out[kk * ispan + 23 * ospan + ll] = x19a_re + x27a_re;
						out[kk * ispan + 23 * ospan + ll + 1] = x19a_im + x27a_im;

						x30c_im = s4 * x30d_im;
						x28b_re = x28c_re + x30c_im;
						x30b_re = x28c_re - x30c_im;
						x29b_im = s9 * x29c_im;
						x28a_re = x28b_re + x29b_im;
						x29a_re = x28b_re - x29b_im;
						x30c_re = s4 * x30d_re;
						x28b_im = x28c_im - x30c_re;
						x30b_im = x28c_im + x30c_re;
						x29b_re = s9 * x29c_re;
						x28a_im = x28b_im - x29b_re;
						x29a_im = x28b_im + x29b_re;
						x22c_re = s4 * x22d_re;
						x20b_re = x20c_re + x22c_re;
						x22b_re = x20c_re - x22c_re;
						x21b_re = s9 * x21c_re;
						x20a_re = x20b_re + x21b_re;
						x21a_re = x20b_re - x21b_re;
						x22c_im = s4 * x22d_im;
						x20b_im = x20c_im + x22c_im;
						x22b_im = x20c_im - x22c_im;
						x21b_im = s9 * x21c_im;
						x20a_im = x20b_im + x21b_im;
						x21a_im = x20b_im - x21b_im;

						// Block 3 here gets x20a + x28a, which case 8 wrote to block 29.
						out[kk * ispan + 3 * ospan + ll] = x20a_re + x28a_re;
						out[kk * ispan + 3 * ospan + ll + 1] = x20a_im + x28a_im;
						out[kk * ispan + 29 * ospan + ll] = x20a_re - x28a_re;
						out[kk * ispan + 29 * ospan + ll + 1] = x20a_im - x28a_im;
						out[kk * ispan + 13 * ospan + ll] = x21a_re - x29a_re;
						out[kk * ispan + 13 * ospan + ll + 1] = x21a_im - x29a_im;
						out[kk * ispan + 19 * ospan + ll] = x21a_re + x29a_re;
						out[kk * ispan + 19 * ospan + ll + 1] = x21a_im + x29a_im;

						x23b_re = s10 * x23c_re;
						x22a_re = x22b_re + x23b_re;
						x23a_re = x22b_re - x23b_re;
						x23b_im = s10 * x23c_im;
						x22a_im = x22b_im + x23b_im;
						x23a_im = x22b_im - x23b_im;
						x31b_im = s10 * x31c_im;
						x30a_re = x30b_re + x31b_im;
						x31a_re = x30b_re - x31b_im;
						x31b_re = s10 * x31c_re;
						x31a_im = x30b_im + x31b_re;
						x30a_im = x30b_im - x31b_re;

						out[kk * ispan + 5 * ospan + ll] = x22a_re - x30a_re;
						out[kk * ispan + 5 * ospan + ll + 1] = x22a_im - x30a_im;
						out[kk * ispan + 27 * ospan + ll] = x22a_re + x30a_re;
						out[kk * ispan + 27 * ospan + ll + 1] = x22a_im + x30a_im;
						out[kk * ispan + 11 * ospan + ll] = x23a_re + x31a_re;
						out[kk * ispan + 11 * ospan + ll + 1] = x23a_im + x31a_im;
						out[kk * ispan + 21 * ospan + ll] = x23a_re - x31a_re;
						out[kk * ispan + 21 * ospan + ll + 1] = x23a_im - x31a_im;
					}
				}
			}
			else
			{ // a single group (kk == 0), computed without twiddle factors
				// This is the single-group loop for the default direction. It reads and writes the
				// same 32 slots per ll as its case 8 counterpart; only the block order of the
				// results is reversed.
				for (ll = 0; ll < ispan * 2; ll += 2)
				{
					t00_re = in[0 * ispan + ll];
					t00_im = in[0 * ispan + ll + 1];
					t01_re = in[2 * ispan + ll];
					t01_im = in[2 * ispan + ll + 1];
					t02_re = in[4 * ispan + ll];
					t02_im = in[4 * ispan + ll + 1];
					t03_re = in[6 * ispan + ll];
					t03_im = in[6 * ispan + ll + 1];
					t04_re = in[8 * ispan + ll];
					t04_im = in[8 * ispan + ll + 1];
					t05_re = in[10 * ispan + ll];
					t05_im = in[10 * ispan + ll + 1];
					t06_re = in[12 * ispan + ll];
					t06_im = in[12 * ispan + ll + 1];
					t07_re = in[14 * ispan + ll];
					t07_im = in[14 * ispan + ll + 1];
					t08_re = in[16 * ispan + ll];
					t08_im = in[16 * ispan + ll + 1];
					t09_re = in[18 * ispan + ll];
					t09_im = in[18 * ispan + ll + 1];
					t10_re = in[20 * ispan + ll];
					t10_im = in[20 * ispan + ll + 1];
					t11_re = in[22 * ispan + ll];
					t11_im = in[22 * ispan + ll + 1];
					t12_re = in[24 * ispan + ll];
					t12_im = in[24 * ispan + ll + 1];
					t13_re = in[26 * ispan + ll];
					t13_im = in[26 * ispan + ll + 1];
					t14_re = in[28 * ispan + ll];
					t14_im = in[28 * ispan + ll + 1];
					t15_re = in[30 * ispan + ll];
					t15_im = in[30 * ispan + ll + 1];
					t16_re = in[32 * ispan + ll];
					t16_im = in[32 * ispan + ll + 1];
					t17_re = in[34 * ispan + ll];
					t17_im = in[34 * ispan + ll + 1];
					t18_re = in[36 * ispan + ll];
					t18_im = in[36 * ispan + ll + 1];
					t19_re = in[38 * ispan + ll];
					t19_im = in[38 * ispan + ll + 1];
					t20_re = in[40 * ispan + ll];
					t20_im = in[40 * ispan + ll + 1];
					t21_re = in[42 * ispan + ll];
					t21_im = in[42 * ispan + ll + 1];
					t22_re = in[44 * ispan + ll];
					t22_im = in[44 * ispan + ll + 1];
					t23_re = in[46 * ispan + ll];
					t23_im = in[46 * ispan + ll + 1];
					t24_re = in[48 * ispan + ll];
					t24_im = in[48 * ispan + ll + 1];
					t25_re = in[50 * ispan + ll];
					t25_im = in[50 * ispan + ll + 1];
					t26_re = in[52 * ispan + ll];
					t26_im = in[52 * ispan + ll + 1];
					t27_re = in[54 * ispan + ll];
					t27_im = in[54 * ispan + ll + 1];
					t28_re = in[56 * ispan + ll];
					t28_im = in[56 * ispan + ll + 1];
					t29_re = in[58 * ispan + ll];
					t29_im = in[58 * ispan + ll + 1];
					t30_re = in[60 * ispan + ll];
					t30_im = in[60 * ispan + ll + 1];
					t31_re = in[62 * ispan + ll];
					t31_im = in[62 * ispan + ll + 1];

					x00z_re = t00_re + t16_re;
					x16z_re = t00_re - t16_re;
					x00z_im = t00_im + t16_im;
					x16z_im = t00_im - t16_im;
					x01z_re = t01_re + t17_re;
					x17z_re = t01_re - t17_re;
					x01z_im = t01_im + t17_im;
					x17z_im = t01_im - t17_im;
					x02z_re = t02_re + t18_re;
					x18z_re = t02_re - t18_re;
					x02z_im = t02_im + t18_im;
					x18z_im = t02_im - t18_im;
					x03z_re = t03_re + t19_re;
					x19z_re = t03_re - t19_re;
					x03z_im = t03_im + t19_im;
					x19z_im = t03_im - t19_im;
					x04z_re = t04_re + t20_re;
					x20z_re = t04_re - t20_re;
					x04z_im = t04_im + t20_im;
					x20z_im = t04_im - t20_im;
					x05z_re = t05_re + t21_re;
					x21z_re = t05_re - t21_re;
					x05z_im = t05_im + t21_im;
					x21z_im = t05_im - t21_im;
					x06z_re = t06_re + t22_re;
					x22z_re = t06_re - t22_re;
					x06z_im = t06_im + t22_im;
					x22z_im = t06_im - t22_im;
					x07z_re = t07_re + t23_re;
					x23z_re = t07_re - t23_re;
					x07z_im = t07_im + t23_im;
					x23z_im = t07_im - t23_im;
					x08z_re = t08_re + t24_re;
					x24z_re = t08_re - t24_re;
					x08z_im = t08_im + t24_im;
					x24z_im = t08_im - t24_im;
					x09z_re = t09_re + t25_re;
					x25z_re = t09_re - t25_re;
					x09z_im = t09_im + t25_im;
					x25z_im = t09_im - t25_im;
					x10z_re = t10_re + t26_re;
					x26z_re = t10_re - t26_re;
					x10z_im = t10_im + t26_im;
					x26z_im = t10_im - t26_im;
					x11z_re = t11_re + t27_re;
					x27z_re = t11_re - t27_re;
					x11z_im = t11_im + t27_im;
					x27z_im = t11_im - t27_im;
					x12z_re = t12_re + t28_re;
					x28z_re = t12_re - t28_re;
					x12z_im = t12_im + t28_im;
					x28z_im = t12_im - t28_im;
					x13z_re = t13_re + t29_re;
					x29z_re = t13_re - t29_re;
					x13z_im = t13_im + t29_im;
					x29z_im = t13_im - t29_im;
					x14z_re = t14_re + t30_re;
					x30z_re = t14_re - t30_re;
					x14z_im = t14_im + t30_im;
					x30z_im = t14_im - t30_im;
					x15z_re = t15_re + t31_re;
					x31z_re = t15_re - t31_re;
					x15z_im = t15_im + t31_im;
					x31z_im = t15_im - t31_im;

					x00c_re = x00z_re + x08z_re;
					x08c_re = x00z_re - x08z_re;
					x00c_im = x00z_im + x08z_im;
					x08c_im = x00z_im - x08z_im;
					x02c_re = x02z_re + x10z_re;
					x10e_re = x02z_re - x10z_re;
					x02c_im = x02z_im + x10z_im;
					x10e_im = x02z_im - x10z_im;
					x04c_re = x04z_re + x12z_re;
					x12c_re = x04z_re - x12z_re;
					x04c_im = x04z_im + x12z_im;
					x12c_im = x04z_im - x12z_im;
					x06c_re = x06z_re + x14z_re;
					x14e_re = x06z_re - x14z_re;
					x06c_im = x06z_im + x14z_im;
					x14e_im = x06z_im - x14z_im;
					x00b_re = x00c_re + x04c_re;
					x04b_re = x00c_re - x04c_re;
					x02b_re = x02c_re + x06c_re;
					x06b_re = x02c_re - x06c_re;
					x00a_re = x00b_re + x02b_re;
					x02a_re = x00b_re - x02b_re;
					x00b_im = x00c_im + x04c_im;
					x04b_im = x00c_im - x04c_im;
					x02b_im = x02c_im + x06c_im;
					x06b_im = x02c_im - x06c_im;
					x00a_im = x00b_im + x02b_im;
					x02a_im = x00b_im - x02b_im;
					x01c_re = x01z_re + x09z_re;
					x09f_re = x01z_re - x09z_re;
					x01c_im = x01z_im + x09z_im;
					x09f_im = x01z_im - x09z_im;
					x03c_re = x03z_re + x11z_re;
					x11f_re = x03z_re - x11z_re;
					x03c_im = x03z_im + x11z_im;
					x11f_im = x03z_im - x11z_im;
					x05e_re = x05z_re + x13z_re;
					x13e_re = x05z_re - x13z_re;
					x05e_im = x05z_im + x13z_im;
					x13e_im = x05z_im - x13z_im;
					x07e_re = x07z_re + x15z_re;
					x15f_re = x07z_re - x15z_re;
					x07e_im = x07z_im + x15z_im;
					x15f_im = x07z_im - x15z_im;
					x01b_re = x01c_re + x05e_re;
					x05d_re = x01c_re - x05e_re;
					x03b_re = x03c_re + x07e_re;
					x07d_re = x03c_re - x07e_re;
					x01a_re = x01b_re + x03b_re;
					x03a_re = x01b_re - x03b_re;
					x01b_im = x01c_im + x05e_im;
					x05d_im = x01c_im - x05e_im;
					x03b_im = x03c_im + x07e_im;
					x07d_im = x03c_im - x07e_im;
					x01a_im = x01b_im + x03b_im;
					x03a_im = x01b_im - x03b_im;

					// Blocks 0 and 16 hold the plain and alternating sums of the 32 legs, as in
					// case 8.
					out[0 * ospan + ll] = x00a_re + x01a_re;
					out[0 * ospan + ll + 1] = x00a_im + x01a_im;
					out[16 * ospan + ll] = x00a_re - x01a_re;
					out[16 * ospan + ll + 1] = x00a_im - x01a_im;
					// x02a + i*x03a goes to block 8 here and x02a - i*x03a to block 24, the
					// reverse of case 8.
					out[8 * ospan + ll] = x02a_re - x03a_im;
					out[8 * ospan + ll + 1] = x02a_im + x03a_re;
					out[24 * ospan + ll] = x02a_re + x03a_im;
					out[24 * ospan + ll + 1] = x02a_im - x03a_re;

					x07c_re = x05d_re + x07d_re;
					x05c_re = x05d_re - x07d_re;
					x05b_re = s1 * x05c_re;
					x04a_re = x04b_re + x05b_re;
					x05a_re = x04b_re - x05b_re;
					x07b_re = s1 * x07c_re;
					x06a_im = x06b_re + x07b_re;
					x07a_im = x06b_re - x07b_re;
					x07c_im = x05d_im + x07d_im;
					x05c_im = x05d_im - x07d_im;
					x05b_im = s1 * x05c_im;
					x04a_im = x04b_im + x05b_im;
					x05a_im = x04b_im - x05b_im;
					x07b_im = s1 * x07c_im;
					x06a_re = x06b_im + x07b_im;
					x07a_re = x06b_im - x07b_im;

					out[4 * ospan + ll] = x04a_re - x06a_re;
					out[4 * ospan + ll + 1] = x04a_im + x06a_im;
					out[28 * ospan + ll] = x04a_re + x06a_re;
					out[28 * ospan + ll + 1] = x04a_im - x06a_im;
					out[12 * ospan + ll] = x05a_re + x07a_re;
					out[12 * ospan + ll + 1] = x05a_im - x07a_im;
					out[20 * ospan + ll] = x05a_re - x07a_re;
					out[20 * ospan + ll + 1] = x05a_im + x07a_im;

					x09e_re = x09f_re - x15f_re;
					x15e_re = x09f_re + x15f_re;
					x09e_im = x09f_im - x15f_im;
					x15e_im = x09f_im + x15f_im;
					x11e_re = x11f_re - x13e_re;
					x13d_re = x11f_re + x13e_re;
					x13d_re -= x15e_re;
					x15d_re = s2 * x15e_re;
					x13c_re = x13d_re + x15d_re;
					x15c_re = x13d_re - x15d_re;
					x11e_im = x11f_im - x13e_im;
					x13d_im = x11f_im + x13e_im;
					x13d_im -= x15e_im;
					x15d_im = s2 * x15e_im;
					x13c_im = x13d_im + x15d_im;
					x15c_im = x13d_im - x15d_im;
					x14d_re = x10e_re + x14e_re;
					x10d_re = x10e_re - x14e_re;
					x10c_re = s1 * x10d_re;
					x08b_re = x08c_re + x10c_re;
					x10b_re = x08c_re - x10c_re;
					x14c_re = s1 * x14d_re;
					x14d_im = x10e_im + x14e_im;
					x10d_im = x10e_im - x14e_im;
					x10c_im = s1 * x10d_im;
					x08b_im = x08c_im + x10c_im;
					x10b_im = x08c_im - x10c_im;
					x14c_im = s1 * x14d_im;
					x12b_im = -x12c_re - x14c_re;
					x14b_im = -x12c_re + x14c_re;
					x12b_re = x12c_im + x14c_im;
					x14b_re = x12c_im - x14c_im;
					x09d_re = x09e_re - x11e_re;
					x11d_re = s2 * x11e_re;
					x09c_re = x09d_re + x11d_re;
					x11c_re = x09d_re - x11d_re;
					x09b_re = s3 * x09c_re;
					x08a_re = x08b_re + x09b_re;
					x09a_re = x08b_re - x09b_re;
					x09d_im = x09e_im - x11e_im;
					x11d_im = s2 * x11e_im;
					x09c_im = x09d_im + x11d_im;
					x11c_im = x09d_im - x11d_im;
					x09b_im = s3 * x09c_im;
					x08a_im = x08b_im + x09b_im;
					x09a_im = x08b_im - x09b_im;
					x13b_im = s3 * x13c_im;
					x12a_re = x12b_re + x13b_im;
					x13a_re = x12b_re - x13b_im;
					x13b_re = s3 * x13c_re;
					x12a_im = x12b_im - x13b_re;
					x13a_im = x12b_im + x13b_re;

					out[2 * ospan + ll] = x08a_re - x12a_re;
					out[2 * ospan + ll + 1] = x08a_im - x12a_im;
					out[30 * ospan + ll] = x08a_re + x12a_re;
					out[30 * ospan + ll + 1] = x08a_im + x12a_im;
					out[14 * ospan + ll] = x09a_re + x13a_re;
					out[14 * ospan + ll + 1] = x09a_im + x13a_im;
					out[18 * ospan + ll] = x09a_re - x13a_re;
					out[18 * ospan + ll + 1] = x09a_im - x13a_im;

					x11b_re = s4 * x11c_re;
					x10a_re = x10b_re + x11b_re;
					x11a_re = x10b_re - x11b_re;
					x11b_im = s4 * x11c_im;
					x10a_im = x10b_im + x11b_im;
					x11a_im = x10b_im - x11b_im;
					x15b_im = s4 * x15c_im;
					x14a_re = x14b_re + x15b_im;
					x15a_re = x14b_re - x15b_im;
					x15b_re = s4 * x15c_re;
					x14a_im = x14b_im - x15b_re;
					x15a_im = x14b_im + x15b_re;

					out[6 * ospan + ll] = x10a_re + x14a_re;
					out[6 * ospan + ll + 1] = x10a_im + x14a_im;
					out[26 * ospan + ll] = x10a_re - x14a_re;
					out[26 * ospan + ll + 1] = x10a_im - x14a_im;
					out[10 * ospan + ll] = x11a_re - x15a_re;
					out[10 * ospan + ll + 1] = x11a_im - x15a_im;
					out[22 * ospan + ll] = x11a_re + x15a_re;
					out[22 * ospan + ll + 1] = x11a_im + x15a_im;

					x17g_re = x17z_re - x31z_re;
					x31g_re = x17z_re + x31z_re;
					x17g_im = x17z_im - x31z_im;
					x31g_im = x17z_im + x31z_im;
					x21g_re = x21z_re - x27z_re;
					x27g_re = x21z_re + x27z_re;
					x21g_im = x21z_im - x27z_im;
					x27g_im = x21z_im + x27z_im;
					x23g_re = x23z_re - x25z_re;
					x25g_re = x23z_re + x25z_re;
					x23g_im = x23z_im - x25z_im;
					x25g_im = x23z_im + x25z_im;
					x17f_re = x17g_re - x23g_re;
					x21f_re = s2 * x21g_re;
					x17e_re = x17f_re + x21f_re;
					x21e_re = x17f_re - x21f_re;
					x17f_im = x17g_im - x23g_im;
					x21f_im = s2 * x21g_im;
					x17e_im = x17f_im + x21f_im;
					x21e_im = x17f_im - x21f_im;
					x18f_re = x18z_re - x30z_re;
					x30f_re = x18z_re + x30z_re;
					x18f_im = x18z_im - x30z_im;
					x30f_im = x18z_im + x30z_im;
					x22f_re = x22z_re - x26z_re;
					x26f_re = x22z_re + x26z_re;
					x22f_im = x22z_im - x26z_im;
					x26f_im = x22z_im + x26z_im;
					x18e_re = x18f_re - x22f_re;
					x22e_re = s2 * x22f_re;
					x18d_re = x18e_re + x22e_re;
					x22d_re = x18e_re - x22e_re;
					x18e_im = x18f_im - x22f_im;
					x22e_im = s2 * x22f_im;
					x18d_im = x18e_im + x22e_im;
					x22d_im = x18e_im - x22e_im;
					x19g_im = x19z_im - x29z_im;
					x29g_im = x19z_im + x29z_im;
					x19g_re = x19z_re - x29z_re;
					x29g_re = x19z_re + x29z_re;
					x19f_re = x19g_re - x21g_re;
					x23f_re = s2 * x23g_re;
					x19e_re = x19f_re + x23f_re;
					x23e_re = x19f_re - x23f_re;
					x19f_im = x19g_im - x21g_im;
					x23f_im = s2 * x23g_im;
					x19e_im = x19f_im + x23f_im;
					x23e_im = x19f_im - x23f_im;
					x17d_re = x17e_re - x19e_re;
					x19d_re = s5 * x19e_re;
					x17c_re = x17d_re + x19d_re;
					x19c_re = x17d_re - x19d_re;
					x17d_im = x17e_im - x19e_im;
					x19d_im = s5 * x19e_im;
					x17c_im = x17d_im + x19d_im;
					x19c_im = x17d_im - x19d_im;
					x21d_re = x21e_re - x23e_re;
					x23d_re = s6 * x23e_re;
					x21c_re = x21d_re + x23d_re;
					x23c_re = x21d_re - x23d_re;
					x21d_im = x21e_im - x23e_im;
					x23d_im = s6 * x23e_im;
					x21c_im = x21d_im + x23d_im;
					x23c_im = x21d_im - x23d_im;
					x25f_re = x25g_re - x31g_re;
					x29f_re = s2 * x29g_re;
					x25e_re = x25f_re + x29f_re;
					x29e_re = x25f_re - x29f_re;
					x25f_im = x25g_im - x31g_im;
					x29f_im = s2 * x29g_im;
					x25e_im = x25f_im + x29f_im;
					x29e_im = x25f_im - x29f_im;
					x26e_re = x26f_re - x30f_re;
					x30e_re = s2 * x30f_re;
					x26d_re = x26e_re + x30e_re;
					x30d_re = x26e_re - x30e_re;
					x26e_im = x26f_im - x30f_im;
					x30e_im = s2 * x30f_im;
					x26d_im = x26e_im + x30e_im;
					x30d_im = x26e_im - x30e_im;
					x27f_re = x27g_re - x29g_re;
					x31f_re = s2 * x31g_re;
					x27e_re = x27f_re + x31f_re;
					x31e_re = x27f_re - x31f_re;
					x27f_im = x27g_im - x29g_im;
					x31f_im = s2 * x31g_im;
					x27e_im = x27f_im + x31f_im;
					x31e_im = x27f_im - x31f_im;
					x25d_re = x25e_re - x27e_re;
					x27d_re = s5 * x27e_re;
					x27c_re = x25d_re - x27d_re;
					x25c_re = x25d_re + x27d_re;
					x25d_im = x25e_im - x27e_im;
					x27d_im = s5 * x27e_im;
					x27c_im = x25d_im - x27d_im;
					x25c_im = x25d_im + x27d_im;
					x29d_re = x29e_re - x31e_re;
					x31d_re = s6 * x31e_re;
					x29c_re = x29d_re + x31d_re;
					x31c_re = x29d_re - x31d_re;
					x29d_im = x29e_im - x31e_im;
					x31d_im = s6 * x31e_im;
					x29c_im = x29d_im + x31d_im;
					x31c_im = x29d_im - x31d_im;
					x20e_re = x20z_re - x28z_re;
					x28e_re = x20z_re + x28z_re;
					x20e_im = x20z_im - x28z_im;
					x28e_im = x20z_im + x28z_im;
					x28d_im = s1 * x28e_im;
					x24c_re = x24z_im + x28d_im;
					x28c_re = x24z_im - x28d_im;
					x26c_im = s3 * x26d_im;
					x24b_re = x24c_re + x26c_im;
					x26b_re = x24c_re - x26c_im;
					x25b_im = s7 * x25c_im;
					x24a_re = x24b_re + x25b_im;
					x25a_re = x24b_re - x25b_im;
					x28d_re = s1 * x28e_re;
					x24c_im = x28d_re + x24z_re;
					x28c_im = x28d_re - x24z_re;
					x26c_re = s3 * x26d_re;
					x24b_im = x26c_re + x24c_im;
					x26b_im = x26c_re - x24c_im;
					x25b_re = s7 * x25c_re;
					x24a_im = x25b_re + x24b_im;
					x25a_im = x25b_re - x24b_im;
					x20d_re = s1 * x20e_re;
					x20c_re = x16z_re - x20d_re;
					x16c_re = x16z_re + x20d_re;
					x18c_re = s3 * x18d_re;
					x16b_re = x16c_re + x18c_re;
					x18b_re = x16c_re - x18c_re;
					x17b_re = s7 * x17c_re;
					x16a_re = x16b_re + x17b_re;
					x17a_re = x16b_re - x17b_re;
					x20d_im = s1 * x20e_im;
					x20c_im = x16z_im - x20d_im;
					x16c_im = x16z_im + x20d_im;
					x18c_im = s3 * x18d_im;
					x16b_im = x16c_im + x18c_im;
					x18b_im = x16c_im - x18c_im;
					x17b_im = s7 * x17c_im;
					x16a_im = x16b_im + x17b_im;
					x17a_im = x16b_im - x17b_im;

					// Block 1 gets x16a - x24a in the real part and x16a_im + x24a_im in the
					// imaginary part, which is the value case 8 stored in block 31.
					out[1 * ospan + ll] = x16a_re - x24a_re;
					out[1 * ospan + ll + 1] = x16a_im + x24a_im;
					out[31 * ospan + ll] = x16a_re + x24a_re;
					out[31 * ospan + ll + 1] = x16a_im - x24a_im;
					out[17 * ospan + ll] = x17a_re - x25a_re;
					out[17 * ospan + ll + 1] = x17a_im - x25a_im;
					out[15 * ospan + ll] = x17a_re + x25a_re;
					out[15 * ospan + ll + 1] = x17a_im + x25a_im;

					x27b_im = s8 * x27c_im;
					x26a_re = x26b_re + x27b_im;
					x27a_re = x26b_re - x27b_im;
					x27b_re = s8 * x27c_re;
					x26a_im = x26b_im - x27b_re;
					x27a_im = x26b_im + x27b_re;
					x19b_re = s8 * x19c_re;
					x18a_re = x18b_re + x19b_re;
					x19a_re = x18b_re - x19b_re;
					x19b_im = s8 * x19c_im;
					x18a_im = x18b_im + x19b_im;
					x19a_im = x18b_im - x19b_im;

					out[7 * ospan + ll] = x18a_re + x26a_re;
					out[7 * ospan + ll + 1] = x18a_im + x26a_im;
					out[25 * ospan + ll] = x18a_re - x26a_re;
					out[25 * ospan + ll + 1] = x18a_im - x26a_im;
					out[9 * ospan + ll] = x19a_re - x27a_re;
					out[9 * ospan + ll + 1] = x19a_im - x27a_im;
					out[23 * ospan + ll] = x19a_re + x27a_re;
					out[23 * ospan + ll + 1] = x19a_im + x27a_im;

					x30c_im = s4 * x30d_im;
					x28b_re = x28c_re + x30c_im;
					x30b_re = x28c_re - x30c_im;
					x29b_im = s9 * x29c_im;
					x28a_re = x28b_re + x29b_im;
					x29a_re = x28b_re - x29b_im;
					x30c_re = s4 * x30d_re;
					x28b_im = x28c_im - x30c_re;
					x30b_im = x28c_im + x30c_re;
					x29b_re = s9 * x29c_re;
					x28a_im = x28b_im - x29b_re;
					x29a_im = x28b_im + x29b_re;
					x22c_re = s4 * x22d_re;
					x20b_re = x20c_re + x22c_re;
					x22b_re = x20c_re - x22c_re;
					x21b_re = s9 * x21c_re;
					x20a_re = x20b_re + x21b_re;
					x21a_re = x20b_re - x21b_re;
					x22c_im = s4 * x22d_im;
					x20b_im = x20c_im + x22c_im;
					x22b_im = x20c_im - x22c_im;
					x21b_im = s9 * x21c_im;
					x20a_im = x20b_im + x21b_im;
					x21a_im = x20b_im - x21b_im;

					out[3 * ospan + ll] = x20a_re + x28a_re;
					out[3 * ospan + ll + 1] = x20a_im + x28a_im;
					out[29 * ospan + ll] = x20a_re - x28a_re;
					out[29 * ospan + ll + 1] = x20a_im - x28a_im;
					out[13 * ospan + ll] = x21a_re - x29a_re;
					out[13 * ospan + ll + 1] = x21a_im - x29a_im;
					out[19 * ospan + ll] = x21a_re + x29a_re;
					out[19 * ospan + ll + 1] = x21a_im + x29a_im;

					x23b_re = s10 * x23c_re;
					x22a_re = x22b_re + x23b_re;
					x23a_re = x22b_re - x23b_re;
					x23b_im = s10 * x23c_im;
					x22a_im = x22b_im + x23b_im;
					x23a_im = x22b_im - x23b_im;
					x31b_im = s10 * x31c_im;
					x30a_re = x30b_re + x31b_im;
					x31a_re = x30b_re - x31b_im;
					x31b_re = s10 * x31c_re;
					x31a_im = x30b_im + x31b_re;
					x30a_im = x30b_im - x31b_re;

					out[5 * ospan + ll] = x22a_re - x30a_re;
					out[5 * ospan + ll + 1] = x22a_im - x30a_im;
					out[27 * ospan + ll] = x22a_re + x30a_re;
					out[27 * ospan + ll + 1] = x22a_im + x30a_im;
					out[11 * ospan + ll] = x23a_re + x31a_re;
					out[11 * ospan + ll + 1] = x23a_im + x31a_im;
					out[21 * ospan + ll] = x23a_re - x31a_re;
					out[21 * ospan + ll + 1] = x23a_im - x31a_im;
				}
			}
			break;
		}
	}
}
