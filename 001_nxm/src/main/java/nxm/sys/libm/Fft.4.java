package nxm.sys.libm;

// Fast Fourier transform; this file holds the radix-8 butterfly pass.
public class Fft extends Operator
{

    /**
     * One radix-8 pass over size complex values stored as interleaved re/im floats, so in and out
     * each need 2*size floats. la is the input span in complex points. Every output is written
     * only when la divides size/8, which keeps mm even so the kk groups tile the array. If size is
     * below 8 or la below 1, nothing is written to out.
     */
    void radixpass_8(float in[], float out[], float twids[],
                     int size, int la, int dirflag)
    {
        /* radix-8 FFT kernel */
        final int RADIXSIZE = 8;

        // 1/sqrt(2), rounded to float.
        final float s1 = (float) 0.70710678118654752440084436210;
        int mm, ll;
        int ispan;
        int ospan;
        int kk;

        // la of at least 1 also keeps the division for mm from dividing by zero.
        if( size >= RADIXSIZE && la >= 1) {
            // Example: size 64 and la 2 give ospan 16 floats (eight complex points), ispan 2 and
            // mm 8, so kk runs 0, 2, 4, 6. Four groups of 16*ispan floats then read 128 floats,
            // exactly 2*size. With la 8, ispan equals ospan/2 and the untwiddled branch runs.
            ospan = 2*size/RADIXSIZE;
            ispan = la;
            mm = ospan/ispan;
            // Only dirflag 8 takes the conjugate-twiddle, -i path; every other value, including 0
            // and negatives, falls to default. The two cases differ only in these signs.
            switch (dirflag) {
                case 8:
                    /* This is the recursion limit */
                    if (ispan == ospan/2) {
                        /* loop on ispan */
                        for (ll = 0; ll < ispan*2; ll+=2) {
                            // With ispan equal to ospan/2, mm is 2, so the twiddled loop would run
                            // only kk = 0, where every factor is twids[0], twids[1]. This branch
                            // skips those seven multiplies, so both branches agree only if that
                            // entry is 1 + 0i. Here input j sits at j*ospan + ll, the same slot
                            // output j is written to, and all eight reads come before any write,
                            // so in and out may be one array in this branch.
                            float t00_re = in[0*ispan + ll];
                            float t00_im = in[0*ispan + ll + 1];
                            float t01_re = in[2*ispan + ll];
                            float t01_im = in[2*ispan + ll + 1];
                            float t02_re = in[4*ispan + ll];
                            float t02_im = in[4*ispan + ll + 1];
                            float t03_re = in[6*ispan + ll];
                            float t03_im = in[6*ispan + ll + 1];
                            float t04_re = in[8*ispan + ll];
                            float t04_im = in[8*ispan + ll + 1];
                            float t05_re = in[10*ispan + ll];
                            float t05_im = in[10*ispan + ll + 1];
                            float t06_re = in[12*ispan + ll];
                            float t06_im = in[12*ispan + ll + 1];
                            float t07_re = in[14*ispan + ll];
                            float t07_im = in[14*ispan + ll + 1];

                            // Radix-4 butterfly on the even inputs t00, t02, t04, t06, and below
                            // on the odd ones; the a and b suffixes mark its two stages, and the
                            // odd results are combined with the even ones further down.
                            float x04a_re = t00_re - t04_re;
                            float x00a_re = t00_re + t04_re;
                            float x02a_re = t02_re + t06_re;
                            float x06a_re = t02_re - t06_re;
                            float x00b_re = x00a_re + x02a_re;
                            float x02b_re = x00a_re - x02a_re;
                            float x04a_im = t00_im - t04_im;
                            float x00a_im = t00_im + t04_im;
                            float x02a_im = t02_im + t06_im;
                            float x06a_im = t02_im - t06_im;
                            float x00b_im = x00a_im + x02a_im;
                            float x02b_im = x00a_im - x02a_im;
                            float x05a_re = t01_re - t05_re;
                            float x01a_re = t01_re + t05_re;
                            float x03a_re = t03_re + t07_re;
                            float x07a_re = t03_re - t07_re;
                            float x01b_re = x01a_re + x03a_re;
                            float x03b_re = x01a_re - x03a_re;
                            float x05a_im = t01_im - t05_im;
                            float x01a_im = t01_im + t05_im;
                            float x03a_im = t03_im + t07_im;
                            float x07a_im = t03_im - t07_im;
                            float x01b_im = x01a_im + x03a_im;
                            float x03b_im = x01a_im - x03a_im;

                            out[0*ospan + ll] = x00b_re + x01b_re;
                            out[0*ospan + ll + 1] = x00b_im + x01b_im;
                            out[4*ospan + ll] = x00b_re - x01b_re;
                            out[4*ospan + ll + 1] = x00b_im - x01b_im;
                            // Output 2 is x02b - i*x03b here and output 6 takes the opposite sign;
                            // the default case swaps both.
                            out[2*ospan + ll] = x02b_re + x03b_im;
                            out[2*ospan + ll + 1] = x02b_im - x03b_re;
                            out[6*ospan + ll] = x02b_re - x03b_im;
                            out[6*ospan + ll + 1] = x02b_im + x03b_re;

                            float x07b_re = x05a_re + x07a_re;
                            float x05b_re = x05a_re - x07a_re;
                            float x07b_im = x05a_im + x07a_im;
                            float x05b_im = x05a_im - x07a_im;
                            // s1 is both cos(pi/4) and sin(pi/4), so the 45-degree rotations
                            // needed by outputs 1, 3, 5 and 7 cost one multiply per part. The sum
                            // and difference of x05a and x07a are formed first so that s1
                            // multiplies each only once.
                            float x05c_re = s1 * x05b_re;
                            float x04b_re = x04a_re + x05c_re;
                            float x05d_re = x04a_re - x05c_re;
                            float x05c_im = s1 * x05b_im;
                            float x04b_im = x04a_im + x05c_im;
                            float x05d_im = x04a_im - x05c_im;
                            float x07c_re = s1 * x07b_im;
                            float x06b_re = x06a_im + x07c_re;
                            float x07d_re = x06a_im - x07c_re;
                            float x07c_im = s1 * x07b_re;
                            float x06b_im = x06a_re + x07c_im;
                            // The operand order is reversed from x07d_re; swapping it would flip
                            // the imaginary part of outputs 3 and 5.
                            float x07d_im = x07c_im - x06a_re;

                            out[1*ospan + ll] = x04b_re + x06b_re;
                            out[1*ospan + ll + 1] = x04b_im - x06b_im;
                            out[7*ospan + ll] = x04b_re - x06b_re;
                            out[7*ospan + ll + 1] = x04b_im + x06b_im;
                            out[3*ospan + ll] = x05d_re - x07d_re;
                            out[3*ospan + ll + 1] = x05d_im - x07d_im;
                            out[5*ospan + ll] = x05d_re + x07d_re;
                            out[5*ospan + ll + 1] = x05d_im + x07d_im;
                        } /* end loop on ispan */
                    }
                    else {
                        /* multiply by the conjugate twiddles before the butterfly */
                        for (kk = 0; kk < mm; kk += 2)	{
                            // Input m of the group (m = 1..7) is scaled by the entry at float
                            // index m*twid_no. Since kk is even, that index is even and lands on a
                            // real part. Example: kk 4 and ispan 2 give twid_no 8 and the last
                            // factor at twids[56]. The largest index read is 7*(mm-2)*ispan + 1,
                            // which sets the length twids needs.
                            int twid_no = kk*ispan;

                            float o00_re = twids[twid_no];
                            float o00_im = twids[twid_no + 1];
                            float o01_re = twids[2*twid_no];
                            float o01_im = twids[2*twid_no + 1];
                            float o02_re = twids[3*twid_no];
                            float o02_im = twids[3*twid_no + 1];
                            float o03_re = twids[4*twid_no];
                            float o03_im = twids[4*twid_no + 1];
                            float o04_re = twids[5*twid_no];
                            float o04_im = twids[5*twid_no + 1];
                            float o05_re = twids[6*twid_no];
                            float o05_im = twids[6*twid_no + 1];
                            float o06_re = twids[7*twid_no];
                            float o06_im = twids[7*twid_no + 1];
                            // Groups (kk stepping by 2) start 16*ispan floats apart: eight inputs
                            // of ispan complex points each, read contiguously.
                            int istep = kk*RADIXSIZE;

                            for (ll = 0; ll < ispan*2; ll+=2) {
                                float t00_re = in[ispan*(istep + 0) + ll];
                                float t00_im = in[ispan*(istep + 0) + ll + 1];

                                float xreg_re = in[ispan*(istep + 2) + ll];
                                float xreg_im = in[ispan*(istep + 2) + ll + 1];
                                // Multiplies by the conjugate of the twiddle, (o_re - i o_im)(x_re
                                // + i x_im), matching the -i rotations of this case; the default
                                // case uses the plain product.
                                float t01_re = o00_re * xreg_re + o00_im * xreg_im;
                                float t01_im = o00_re * xreg_im - o00_im * xreg_re;

                                xreg_re = in[ispan*(istep + 4) + ll];
                                xreg_im = in[ispan*(istep + 4) + ll + 1];
                                float t02_re = o01_re * xreg_re + o01_im * xreg_im;
                                float t02_im = o01_re * xreg_im - o01_im * xreg_re;

                                xreg_re = in[ispan*(istep + 6) + ll];
                                xreg_im = in[ispan*(istep + 6) + ll + 1];
                                float t03_re = o02_re * xreg_re + o02_im * xreg_im;
                                float t03_im = o02_re * xreg_im - o02_im * xreg_re;

                                xreg_re = in[ispan*(istep + 8) + ll];
                                xreg_im = in[ispan*(istep + 8) + ll + 1];
                                float t04_re = o03_re * xreg_re + o03_im * xreg_im;
                                float t04_im = o03_re * xreg_im - o03_im * xreg_re;

                                xreg_re = in[ispan*(istep + 10) + ll];
                                xreg_im = in[ispan*(istep + 10) + ll + 1];
                                float t05_re = o04_re * xreg_re + o04_im * xreg_im;
                                float t05_im = o04_re * xreg_im - o04_im * xreg_re;

                                xreg_re = in[ispan*(istep + 12) + ll];
                                xreg_im = in[ispan*(istep + 12) + ll + 1];
                                float t06_re = o05_re * xreg_re + o05_im * xreg_im;
                                float t06_im = o05_re * xreg_im - o05_im * xreg_re;

                                xreg_re = in[ispan*(istep + 14) + ll];
                                xreg_im = in[ispan*(istep + 14) + ll + 1];
                                float t07_re = o06_re * xreg_re + o06_im * xreg_im;
                                float t07_im = o06_re * xreg_im - o06_im * xreg_re;

                                float x04a_re = t00_re - t04_re;
                                float x00a_re = t00_re + t04_re;
                                float x02a_re = t02_re + t06_re;
                                float x06a_re = t02_re - t06_re;
                                float x00b_re = x00a_re + x02a_re;
                                float x02b_re = x00a_re - x02a_re;
                                float x04a_im = t00_im - t04_im;
                                float x00a_im = t00_im + t04_im;
                                float x02a_im = t02_im + t06_im;
                                float x06a_im = t02_im - t06_im;
                                float x00b_im = x00a_im + x02a_im;
                                float x02b_im = x00a_im - x02a_im;
                                float x05a_re = t01_re - t05_re;
                                float x01a_re = t01_re + t05_re;
                                float x03a_re = t03_re + t07_re;
                                float x07a_re = t03_re - t07_re;
                                float x01b_re = x01a_re + x03a_re;
                                float x03b_re = x01a_re - x03a_re;
                                float x05a_im = t01_im - t05_im;
                                float x01a_im = t01_im + t05_im;
                                float x03a_im = t03_im + t07_im;
                                float x07a_im = t03_im - t07_im;
                                float x01b_im = x01a_im + x03a_im;
                                float x03b_im = x01a_im - x03a_im;

                                // kk*ispan is this group's column inside each of the eight output
                                // bands, which are ospan floats wide. mm*ispan equals ospan, so
                                // the groups fill each band edge to edge. Unlike the untwiddled
                                // branch, group 0 writes slots that a later group reads: with size
                                // 64 and la 2, group 0 writes float 32, which group 2 reads first,
                                // so in and out must be separate arrays here.
                                out[kk*ispan + 0*ospan + ll] = x00b_re + x01b_re;
                                out[kk*ispan + 0*ospan + ll + 1] = x00b_im + x01b_im;
                                out[kk*ispan + 4*ospan + ll] = x00b_re - x01b_re;
                                out[kk*ispan + 4*ospan + ll + 1] = x00b_im - x01b_im;
                                out[kk*ispan + 2*ospan + ll] = x02b_re + x03b_im;
                                out[kk*ispan + 2*ospan + ll + 1] = x02b_im - x03b_re;
                                out[kk*ispan + 6*ospan + ll] = x02b_re - x03b_im;
                                out[kk*ispan + 6*ospan + ll + 1] = x02b_im + x03b_re;

                                float x07b_re = x05a_re + x07a_re;
                                float x05b_re = x05a_re - x07a_re;
                                float x07b_im = x05a_im + x07a_im;
                                float x05b_im = x05a_im - x07a_im;
                                float x05c_re = s1 * x05b_re;
                                float x04b_re = x04a_re + x05c_re;
                                float x05d_re = x04a_re - x05c_re;
                                float x05c_im = s1 * x05b_im;
                                float x04b_im = x04a_im + x05c_im;
                                float x05d_im = x04a_im - x05c_im;
                                float x07c_re = s1 * x07b_im;
                                float x06b_re = x06a_im + x07c_re;
                                float x07d_re = x06a_im - x07c_re;
                                float x07c_im = s1 * x07b_re;
                                float x06b_im = x06a_re + x07c_im;
                                // The operand order is reversed from x07d_re; swapping it would
                                // flip the imaginary part of outputs 3 and 5.
                                float x07d_im = x07c_im - x06a_re;

                                out[kk*ispan + 1*ospan + ll] = x04b_re + x06b_re;
                                out[kk*ispan + 1*ospan + ll + 1] = x04b_im - x06b_im;
                                out[kk*ispan + 7*ospan + ll] = x04b_re - x06b_re;
                                out[kk*ispan + 7*ospan + ll + 1] = x04b_im + x06b_im;
                                out[kk*ispan + 3*ospan + ll] = x05d_re - x07d_re;
                                out[kk*ispan + 3*ospan + ll + 1] = x05d_im - x07d_im;
                                out[kk*ispan + 5*ospan + ll] = x05d_re + x07d_re;
                                out[kk*ispan + 5*ospan + ll + 1] = x05d_im + x07d_im;
                            } /* end loop on ll */
                        } /* end mults on kk */
                    } /* end else */
                    break;

                default:
                    /* This is the recursion limit */
                    if (ispan == ospan/2) {
                        /* loop on ispan */
                        for (ll = 0; ll < ispan*2; ll+=2) {
                            // Same as the case-8 limit branch, with the signs of the i rotations
                            // reversed; the same in-place rule holds.
                            float t00_re = in[0*ispan + ll];
                            float t00_im = in[0*ispan + ll + 1];
                            float t01_re = in[2*ispan + ll];
                            float t01_im = in[2*ispan + ll + 1];
                            float t02_re = in[4*ispan + ll];
                            float t02_im = in[4*ispan + ll + 1];
                            float t03_re = in[6*ispan + ll];
                            float t03_im = in[6*ispan + ll + 1];
                            float t04_re = in[8*ispan + ll];
                            float t04_im = in[8*ispan + ll + 1];
                            float t05_re = in[10*ispan + ll];
                            float t05_im = in[10*ispan + ll + 1];
                            float t06_re = in[12*ispan + ll];
                            float t06_im = in[12*ispan + ll + 1];
                            float t07_re = in[14*ispan + ll];
                            float t07_im = in[14*ispan + ll + 1];

                            float x04a_re = t00_re - t04_re;
                            float x00a_re = t00_re + t04_re;
                            float x02a_re = t02_re + t06_re;
                            float x06a_re = t02_re - t06_re;
                            float x00b_re = x00a_re + x02a_re;
                            float x02b_re = x00a_re - x02a_re;
                            float x04a_im = t00_im - t04_im;
                            float x00a_im = t00_im + t04_im;
                            float x02a_im = t02_im + t06_im;
                            float x06a_im = t02_im - t06_im;
                            float x00b_im = x00a_im + x02a_im;
                            float x02b_im = x00a_im - x02a_im;
                            float x05a_re = t01_re - t05_re;
                            float x01a_re = t01_re + t05_re;
                            float x03a_re = t03_re + t07_re;
                            float x07a_re = t03_re - t07_re;
                            float x01b_re = x01a_re + x03a_re;
                            float x03b_re = x01a_re - x03a_re;
                            float x05a_im = t01_im - t05_im;
                            float x01a_im = t01_im + t05_im;
                            float x03a_im = t03_im + t07_im;
                            float x07a_im = t03_im - t07_im;
                            float x01b_im = x01a_im + x03a_im;
                            float x03b_im = x01a_im - x03a_im;

                            out[0*ospan + ll] = x00b_re + x01b_re;
                            out[0*ospan + ll + 1] = x00b_im + x01b_im;
                            out[4*ospan + ll] = x00b_re - x01b_re;
                            out[4*ospan + ll + 1] = x00b_im - x01b_im;
                            // Output 2 is x02b + i*x03b, the mirror of case 8, with output 6 again
                            // taking the opposite sign.
                            out[2*ospan + ll] = x02b_re - x03b_im;
                            out[2*ospan + ll + 1] = x02b_im + x03b_re;
                            out[6*ospan + ll] = x02b_re + x03b_im;
                            out[6*ospan + ll + 1] = x02b_im - x03b_re;

                            float x07b_re = x05a_re + x07a_re;
                            float x05b_re = x05a_re - x07a_re;
                            float x07b_im = x05a_im + x07a_im;
                            float x05b_im = x05a_im - x07a_im;
                            float x05c_re = s1 * x05b_re;
                            float x04b_re = x04a_re + x05c_re;
                            float x05d_re = x04a_re - x05c_re;
                            float x05c_im = s1 * x05b_im;
                            float x04b_im = x04a_im + x05c_im;
                            float x05d_im = x04a_im - x05c_im;
                            float x07c_re = s1 * x07b_im;
                            float x06b_re = x06a_im + x07c_re;
                            float x07d_re = x06a_im - x07c_re;
                            float x07c_im = s1 * x07b_re;
                            float x06b_im = x06a_re + x07c_im;
                            float x07d_im = x07c_im - x06a_re;

                            out[1*ospan + ll] = x04b_re - x06b_re;
                            out[1*ospan + ll + 1] = x04b_im + x06b_im;
                            out[7*ospan + ll] = x04b_re + x06b_re;
                            out[7*ospan + ll + 1] = x04b_im - x06b_im;
                            out[3*ospan + ll] = x05d_re + x07d_re;
                            out[3*ospan + ll + 1] = x05d_im + x07d_im;
                            out[5*ospan + ll] = x05d_re - x07d_re;
                            out[5*ospan + ll + 1] = x05d_im - x07d_im;
                        } /* end loop on ispan */
                    }
                    else {
                        /* multiply by the twiddles before the butterfly */
                        for (kk = 0; kk < mm; kk += 2)	{
                            int twid_no = kk*ispan;

                            float o00_re = twids[twid_no];
                            float o00_im = twids[twid_no + 1];
                            float o01_re = twids[2*twid_no];
                            float o01_im = twids[2*twid_no + 1];
                            float o02_re = twids[3*twid_no];
                            float o02_im = twids[3*twid_no + 1];
                            float o03_re = twids[4*twid_no];
                            float o03_im = twids[4*twid_no + 1];
                            float o04_re = twids[5*twid_no];
                            float o04_im = twids[5*twid_no + 1];
                            float o05_re = twids[6*twid_no];
                            float o05_im = twids[6*twid_no + 1];
                            float o06_re = twids[7*twid_no];
                            float o06_im = twids[7*twid_no + 1];
                            int istep = kk*RADIXSIZE;

                            for (ll = 0; ll < ispan*2; ll+=2) {
                                float t00_re = in[ispan*(istep + 0) + ll];
                                float t00_im = in[ispan*(istep + 0) + ll + 1];

                                float xreg_re = in[ispan*(istep + 2) + ll];
                                float xreg_im = in[ispan*(istep + 2) + ll + 1];
                                // Plain complex product o*x, the counterpart of the conjugate
                                // product in case 8.
                                float t01_re = o00_re * xreg_re - o00_im * xreg_im;
                                float t01_im = o00_re * xreg_im + o00_im * xreg_re;

                                xreg_re = in[ispan*(istep + 4) + ll];
                                xreg_im = in[ispan*(istep + 4) + ll + 1];
                                float t02_re = o01_re * xreg_re - o01_im * xreg_im;
                                float t02_im = o01_re * xreg_im + o01_im * xreg_re;

                                xreg_re = in[ispan*(istep + 6) + ll];
                                xreg_im = in[ispan*(istep + 6) + ll + 1];
                                float t03_re = o02_re * xreg_re - o02_im * xreg_im;
                                float t03_im = o02_re * xreg_im + o02_im * xreg_re;

                                xreg_re = in[ispan*(istep + 8) + ll];
                                xreg_im = in[ispan*(istep + 8) + ll + 1];
                                float t04_re = o03_re * xreg_re - o03_im * xreg_im;
                                float t04_im = o03_re * xreg_im + o03_im * xreg_re;

                                xreg_re = in[ispan*(istep + 10) + ll];
                                xreg_im = in[ispan*(istep + 10) + ll + 1];
                                float t05_re = o04_re * xreg_re - o04_im * xreg_im;
                                float t05_im = o04_re * xreg_im + o04_im * xreg_re;

                                xreg_re = in[ispan*(istep + 12) + ll];
                                xreg_im = in[ispan*(istep + 12) + ll + 1];
                                float t06_re = o05_re * xreg_re - o05_im * xreg_im;
                                float t06_im = o05_re * xreg_im + o05_im * xreg_re;

                                xreg_re = in[ispan*(istep + 14) + ll];
                                xreg_im = in[ispan*(istep + 14) + ll + 1];
                                float t07_re = o06_re * xreg_re - o06_im * xreg_im;
                                float t07_im = o06_re * xreg_im + o06_im * xreg_re;

                                float x04a_re = t00_re - t04_re;
                                float x00a_re = t00_re + t04_re;
                                float x02a_re = t02_re + t06_re;
                                float x06a_re = t02_re - t06_re;
                                float x00b_re = x00a_re + x02a_re;
                                float x02b_re = x00a_re - x02a_re;
                                float x04a_im = t00_im - t04_im;
                                float x00a_im = t00_im + t04_im;
                                float x02a_im = t02_im + t06_im;
                                float x06a_im = t02_im - t06_im;
                                float x00b_im = x00a_im + x02a_im;
                                float x02b_im = x00a_im - x02a_im;
                                float x05a_re = t01_re - t05_re;
                                float x01a_re = t01_re + t05_re;
                                float x03a_re = t03_re + t07_re;
                                float x07a_re = t03_re - t07_re;
                                float x01b_re = x01a_re + x03a_re;
                                float x03b_re = x01a_re - x03a_re;
                                float x05a_im = t01_im - t05_im;
                                float x01a_im = t01_im + t05_im;
                                float x03a_im = t03_im + t07_im;
                                float x07a_im = t03_im - t07_im;
                                float x01b_im = x01a_im + x03a_im;
                                float x03b_im = x01a_im - x03a_im;

                                out[kk*ispan + 0*ospan + ll] = x00b_re + x01b_re;
                                out[kk*ispan + 0*ospan + ll + 1] = x00b_im + x01b_im;
                                out[kk*ispan + 4*ospan + ll] = x00b_re - x01b_re;
                                out[kk*ispan + 4*ospan + ll + 1] = x00b_im - x01b_im;
                                out[kk*ispan + 2*ospan + ll] = x02b_re - x03b_im;
                                out[kk*ispan + 2*ospan + ll + 1] = x02b_im + x03b_re;
                                out[kk*ispan + 6*ospan + ll] = x02b_re + x03b_im;
                                out[kk*ispan + 6*ospan + ll + 1] = x02b_im - x03b_re;

                                float x07b_re = x05a_re + x07a_re;
                                float x05b_re = x05a_re - x07a_re;
                                float x07b_im = x05a_im + x07a_im;
                                float x05b_im = x05a_im - x07a_im;
                                float x05c_re = s1 * x05b_re;
                                float x04b_re = x04a_re + x05c_re;
                                float x05d_re = x04a_re - x05c_re;
                                float x05c_im = s1 * x05b_im;
                                float x04b_im = x04a_im + x05c_im;
                                float x05d_im = x04a_im - x05c_im;
                                float x07c_re = s1 * x07b_im;
                                float x06b_re = x06a_im + x07c_re;
                                float x07d_re = x06a_im - x07c_re;
                                float x07c_im = s1 * x07b_re;
                                float x06b_im = x06a_re + x07c_im;
                                float x07d_im = x07c_im - x06a_re;

                                out[kk*ispan + 1*ospan + ll] = x04b_re - x06b_re;
                                out[kk*ispan + 1*ospan + ll + 1] = x04b_im + x06b_im;
                                out[kk*ispan + 7*ospan + ll] = x04b_re + x06b_re;
                                out[kk*ispan + 7*ospan + ll + 1] = x04b_im - x06b_im;
                                out[kk*ispan + 3*ospan + ll] = x05d_re + x07d_re;
                                out[kk*ispan + 3*ospan + ll + 1] = x05d_im + x07d_im;
                                out[kk*ispan + 5*ospan + ll] = x05d_re - x07d_re;
                                out[kk*ispan + 5*ospan + ll + 1] = x05d_im - x07d_im;
                            } /* end loop on ll */
                        } /* end mults on kk */
                    } /* end else */
                    break;
            }
            return;
        }
    }


}
