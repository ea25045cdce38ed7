package nxm.sys.libm;

public class Fft extends Operator {

    /** Fills the twiddle-factor array for an N-point FFT.
     *  - rcflag = 1 : the lower half holds twiddles at twice the angle
     *  - otherwise  : full complex twiddle table
     */
    void fft_gen_twiddle( float[] twids, int n, int rcflag ) {
        // twids needs room for 2*n floats, cosine then sine for each entry. n below 1 leaves it
        // untouched.
        if( n < 1 ) return;
        int ii;
        int nfft2 = 0;
        int nfft = n;
        // With rcflag 1 only entries from n/2 upward keep the n-point angle. For odd n, n/2 rounds
        // down; n=7 gives 3.
        if( rcflag == 1 ) nfft2 = nfft/2;
        double rnfft = 1.0d/(double)nfft;
        // The sine is stored with a plus sign, so each entry is exp(+j*angle). Entry 0 is 1+0j in
        // both modes.
        for( ii=nfft-1; ii>=nfft2; ii-- ) {
            double radphas = 2*Math.PI*ii*rnfft;
            twids[ii*2]   = (float)Math.cos(radphas);
            twids[ii*2+1] = (float)Math.sin(radphas);
        }
        if( rcflag == 1 ) {
            // Entry ii here gets angle 2*pi*ii/(n/2), so the lower half is itself a complete
            // n/2-point table. For n=8, entries 0..3 sit at 0, pi/2, pi, 3pi/2, while entries 4..7
            // keep pi, 5pi/4, 3pi/2, 7pi/4.
            for( ii=nfft2-1; ii>=0; ii-- ) {
                double radphas = 2*Math.PI*2*ii*rnfft;
                twids[ii*2]   = (float)Math.cos(radphas);
                twids[ii*2+1] = (float)Math.sin(radphas);
            }
        }
    }

    /**
     * Fills a size-by-size matrix, row-major, with 2*size*size floats interleaved re/im. size 0 or
     * less writes nothing.
     */
    void fft_generic_matrix( int size, float[] matrix ) {
        int irow, icol;
        double dn = size;
        double dtwid = size > 0 ? 2.0 * Math.PI/dn : 0.0;
        for( irow=0; irow < size; irow++ ) {
            for( icol=0; icol < size; icol++ ) {
                // irow*icol is an int product formed before intmod, so it stays exact only while
                // (size-1)^2 fits in an int, i.e. size up to 46341.
                double dftarg = dtwid * (double)intmod( irow*icol, size );
                matrix[(irow*size+icol) *2  ] = (float)Math.cos(dftarg);
                // float imag part conj
                matrix[(irow*size+icol) *2+1] = (-1.0f)*(float)Math.sin(dftarg);
            }
        }
    }

    /** 2 point butterfly */
    void radixpass_2( float[] in, float[] out, float[] twids,
                             int size, int la, int dirflag )
    {
        // One pass over interleaved re/im data. in and out must be different arrays, each at least
        // 2*size floats long. Writes land where later groups still read. With la=1, group 1 writes
        // complex index 5 before group 2 reads it, so sharing one array corrupts the result.
        int ll, kk;
        final int RADIXSIZE = 2;
        // Returns without writing out, so out keeps whatever it held.
        if( size < RADIXSIZE || la < 1  ) return;
        // ospan is the float distance between output bands, i.e. size/RADIXSIZE complex points.
        // ispan is la, so each input block is 2*la floats. Both use integer division, so size is
        // expected to be a multiple of RADIXSIZE*la.
        int ospan = 2*size/RADIXSIZE;
        int ispan = la;
        // kk steps by 2 so that kk*ispan is a float offset. Group g=kk/2 reads RADIXSIZE
        // consecutive blocks of la points starting at complex index g*RADIXSIZE*la. It writes to
        // complex index g*la + r*size/RADIXSIZE and uses twiddle entry r*g*la. Example, size=8:
        // la=1 gives groups 0..3 with twiddles 0..3; la=2 gives groups 0 and 1 with twiddles 0 and
        // 2; la=4 takes the single-group branch.
        int mm = ospan/ispan;

        // dirflag 8 uses conjugated twiddles, any other value the plain ones
        switch( dirflag ) {
        // Multiplying by the conjugate of w=a+jb gives (a-jb)(x+jy) = (ax+by) + j(ay-bx), the form
        // used below.
        case 8:
           // When la equals size/RADIXSIZE there is a single group. All its twiddles are entry 0,
           // which fft_gen_twiddle always sets to 1+0j, so the multiplies are left out.
           if( ispan != ospan/2 ) {
               for( kk=0; kk<mm; kk+=2 ) {
                   float o00_re = twids[kk*ispan],  o00_im = twids[kk*ispan+1];
                   int istep = kk*RADIXSIZE;
                   for( ll=0; ll<ispan*2; ll+=2 ) {
                       float t00_re, t00_im;
                       float t01_re, t01_im;
                       float xreg_re, xreg_im;
                       t00_re = in[ispan*(istep+0)+ll];        // first point no twiddle
                       t00_im = in[ispan*(istep+0)+ll+1];

                       xreg_re = in[ispan*(istep+2)+ll];
                       xreg_im = in[ispan*(istep+2)+ll+1];
                       t01_re = o00_re*xreg_re + o00_im*xreg_im; // second point twiddle conj
                       t01_im = o00_re*xreg_im - o00_im*xreg_re;

                       out[kk*ispan+ll] = t00_re + t01_re;
                       out[kk*ispan+ll+1] = t00_im + t01_im;

                       out[kk*ispan+ospan+ll] = t00_re - t01_re;
                       out[kk*ispan+ospan+ll+1] = t00_im - t01_im;
                   }
               }
           } else {
               // Output 0 is the sum and output 1 the difference of the two points.
               for( ll=0; ll<ispan*2; ll+=2 ) {
                   float t00_re, t00_im;
                   float t01_re, t01_im;
                   t00_re = in[ll];                // first point no twiddle
                   t00_im = in[ll+1];

                   t01_re = in[ispan*2 + ll];      // second point twiddle = 1
                   t01_im = in[ispan*2 + ll+1];

                   out[ll] = t00_re + t01_re;
                   out[ll+1] = t00_im + t01_im;

                   out[ospan+ll] = t00_re - t01_re;
                   out[ospan+ll+1] = t00_im - t01_im;
               }
           }
           break;
        default:
           if( ispan != ospan/2 ) {
               for( kk=0; kk<mm; kk+=2 ) {
                   float o00_re = twids[kk*ispan],  o00_im = twids[kk*ispan+1];
                   int istep = kk*RADIXSIZE;
                   for( ll=0; ll<ispan*2; ll+=2 ) {
                       float t00_re, t00_im;
                       float xreg_re, xreg_im;
                       float t01_re, t01_im;
                       t00_re = in[ispan*(istep+0)+ll];
                       t00_im = in[ispan*(istep+0)+ll+1];

                       xreg_re = in[ispan*(istep+2)+ll];
                       xreg_im = in[ispan*(istep+2)+ll+1];
                       // This is the plain product (ax-by) + j(ay+bx).
                       t01_re = o00_re*xreg_re - o00_im*xreg_im;
                       t01_im = o00_re*xreg_im + o00_im*xreg_re;

                       out[kk*ispan+ll] = t00_re + t01_re;
                       out[kk*ispan+ll+1] = t00_im + t01_im;

                       out[kk*ispan+ospan+ll] = t00_re - t01_re;
                       out[kk*ispan+ospan+ll+1] = t00_im - t01_im;
                   }
               }
           } else {
               for( ll=0; ll<ispan*2; ll+=2 ) {
                   float t00_re, t00_im;
                   float t01_re, t01_im;
                   t00_re = in[ll];                // first point no twiddle
                   t00_im = in[ll+1];

                   t01_re = in[ispan*2 + ll];      // second point twiddle = 1
                   t01_im = in[ispan*2 + ll+1];

                   out[ll] = t00_re + t01_re;
                   out[ll+1] = t00_im + t01_im;

                   out[ospan+ll] = t00_re - t01_re;
                   out[ospan+ll+1] = t00_im - t01_im;
               }
           }
           break;
       }
    }

   /** 3 point butterfly */
   void radixpass_3( float[] in, float[] out, float[] twids,
                            int size, int la, int dirflag )
   {
        int ll, kk;

        final int RADIXSIZE = 3;
        // s1 is -1.5 because it is applied to x00b, which already holds x0+(t1+t2). That leaves
        // x0-0.5*(t1+t2), the part outputs 1 and 2 share.
        float s1   = -1.5f;
        float s2   =  0.86602540f; // sqrt(3)/2
        if( size < RADIXSIZE || la < 1  ) return;
        int ospan = 2*size/RADIXSIZE;
        int ispan = la;
        // Example: size 9, la 1 gives ospan 6 floats (3 points) and mm 6, so kk takes 0, 2, 4 for
        // groups 0..2. The twiddles read are entries 0..2 and 0, 2, 4.
        int mm = ospan/ispan;

        // dirflag 8 uses conjugated twiddles, any other value the plain ones
        switch( dirflag ) {
        case 8:
           if( ispan != ospan/2 ) {
               for( kk=0; kk<mm; kk+=2 ) {
                   float o00_re = twids[kk*ispan],  o00_im = twids[kk*ispan+1];
                   // Point r of a group uses twiddle entry r*g*la, so o01, the r=2 factor, is read
                   // at twice the offset of o00.
                   float o01_re = twids[2*kk*ispan], o01_im = twids[2*kk*ispan+1];
                   int istep = kk*RADIXSIZE;
                   for( ll=0; ll<ispan*2; ll+=2 ) {
                       float t01_re, t01_im;
                       float t02_re, t02_im;
                       float xreg_re, xreg_im;
                       float x00a_re, x00a_im;
                       float x00b_re, x00b_im;
                       float x01a_re, x01a_im;
                       float x01b_re, x01b_im;
                       float x02a_re, x02a_im;

                       xreg_re = in[ispan*(istep+2)+ll];
                       xreg_im = in[ispan*(istep+2)+ll+1];
                       t01_re = o00_re*xreg_re + o00_im*xreg_im;
                       t01_im = o00_re*xreg_im - o00_im*xreg_re;

                       xreg_re = in[ispan*(istep+4)+ll];
                       xreg_im = in[ispan*(istep+4)+ll+1];
                       t02_re = o01_re*xreg_re + o01_im*xreg_im;
                       t02_im = o01_re*xreg_im - o01_im*xreg_re;

                       x01a_re = t02_re + t01_re;
                       x02a_re = t02_re - t01_re;
                       x02a_re = x02a_re * s2;
                       x01a_im = t01_im + t02_im;
                       x02a_im = t01_im - t02_im;
                       x02a_im = x02a_im * s2;

                       x00a_re = in[ispan*(istep+0)+ll];
                       x00b_re = x00a_re + x01a_re;
                       out[kk*ispan+ll] = x00b_re;

                       x00a_im = in[ispan*(istep+0)+ll+1];
                       x00b_im = x00a_im + x01a_im;
                       out[kk*ispan+ll+1] = x00b_im;

                       x01b_im = x00b_im + s1*x01a_im;
                       x01b_re = x00b_re + s1*x01a_re;

                       // Here x02a_im = s2*(t1_im-t2_im) and x02a_re = s2*(t2_re-t1_re). So output
                       // 1 is x0-0.5*(t1+t2) - j*s2*(t1-t2), the exp(-j*2*pi/3) kernel that goes
                       // with the conjugated twiddles.
                       out[kk*ispan+ospan+ll]   = x01b_re + x02a_im;
                       out[kk*ispan+ospan+ll+1] = x01b_im + x02a_re;
                       out[kk*ispan+ospan*2+ll]   = x01b_re - x02a_im;
                       out[kk*ispan+ospan*2+ll+1] = x01b_im - x02a_re;
                   }
               }
           } else {
               for( ll=0; ll<ispan*2; ll+=2 ) {
                   float t01_re, t01_im;
                   float t02_re, t02_im;
                   float x00a_re, x00a_im;
                   float x00b_re, x00b_im;
                   float x01a_re, x01a_im;
                   float x01b_re, x01b_im;
                   float x02a_re, x02a_im;

                   t01_re = in[ispan*2 + ll];
                   t01_im = in[ispan*2 + ll+1];

                   t02_re = in[ispan*4 + ll];
                   t02_im = in[ispan*4 + ll+1];

                   x01a_re = t02_re + t01_re;
                   x02a_re = t02_re - t01_re;
                   x02a_re = x02a_re * s2;
                   x01a_im = t01_im + t02_im;
                   x02a_im = t01_im - t02_im;
                   x02a_im = x02a_im * s2;

                   x00a_re = in[ll];
                   x00b_re = x00a_re + x01a_re;
                   out[ll] = x00b_re;

                   x00a_im = in[ll+1];
                   x00b_im = x00a_im + x01a_im;
                   out[ll+1] = x00b_im;

                   x01b_im = x00b_im + s1*x01a_im;
                   x01b_re = x00b_re + s1*x01a_re;

                   out[ospan+ll]   = x01b_re + x02a_im;
                   out[ospan+ll+1] = x01b_im + x02a_re;
                   out[ospan*2+ll]   = x01b_re - x02a_im;
                   out[ospan*2+ll+1] = x01b_im - x02a_re;
               }
           }
           break;
        default:
           if( ispan != ospan/2 ) {
               for( kk=0; kk<mm; kk+=2 ) {
                   float o00_re = twids[kk*ispan],  o00_im = twids[kk*ispan+1];
                   float o01_re = twids[2*kk*ispan], o01_im = twids[2*kk*ispan+1];
                   int istep = kk*RADIXSIZE;
                   for( ll=0; ll<ispan*2; ll+=2 ) {
                       float t01_re, t01_im;
                       float t02_re, t02_im;
                       float xreg_re, xreg_im;
                       float x00a_re, x00a_im;
                       float x00b_re, x00b_im;
                       float x01a_re, x01a_im;
                       float x01b_re, x01b_im;
                       float x02a_re, x02a_im;

                       xreg_re = in[ispan*(istep+2)+ll];
                       xreg_im = in[ispan*(istep+2)+ll+1];
                       t01_re = o00_re*xreg_re - o00_im*xreg_im;
                       t01_im = o00_re*xreg_im + o00_im*xreg_re;
                       xreg_re = in[ispan*(istep+4)+ll];
                       xreg_im = in[ispan*(istep+4)+ll+1];
                       t02_re = o01_re*xreg_re - o01_im*xreg_im;
                       t02_im = o01_re*xreg_im + o01_im*xreg_re;

                       x01a_re = t02_re + t01_re;
                       x02a_re = t02_re - t01_re;
                       x02a_re = x02a_re * s2;
                       x01a_im = t01_im + t02_im;
                       x02a_im = t01_im - t02_im;
                       x02a_im = x02a_im * s2;

                       x00a_re = in[ispan*(istep+0)+ll];
                       x00b_re = x00a_re + x01a_re;
                       out[kk*ispan+ll] = x00b_re;

                       x00a_im = in[ispan*(istep+0)+ll+1];
                       x00b_im = x00a_im + x01a_im;
                       out[kk*ispan+ll+1] = x00b_im;

                       x01b_im = x00b_im + s1*x01a_im;
                       x01b_re = x00b_re + s1*x01a_re;

                       // The signs are opposite to the dirflag 8 case: output 1 gets
                       // +j*s2*(t1-t2), the exp(+j*2*pi/3) kernel.
                       out[kk*ispan+ospan+ll]   = x01b_re - x02a_im;
                       out[kk*ispan+ospan+ll+1] = x01b_im - x02a_re;
                       out[kk*ispan+2*ospan+ll]   = x01b_re + x02a_im;
                       out[kk*ispan+2*ospan+ll+1] = x01b_im + x02a_re;
                   }
               }
           } else {
               for( ll=0; ll<ispan*2; ll+=2 ) {
                   float t01_re, t01_im;
                   float t02_re, t02_im;
                   float x00a_re, x00a_im;
                   float x00b_re, x00b_im;
                   float x01a_re, x01a_im;
                   float x01b_re, x01b_im;
                   float x02a_re, x02a_im;

                   t01_re = in[2*ispan+ll];
                   t01_im = in[2*ispan+ll+1];

                   t02_re = in[4*ispan+ll];
                   t02_im = in[4*ispan+ll+1];

                   x01a_re = t02_re + t01_re;
                   x02a_re = t02_re - t01_re;
                   x02a_re = x02a_re * s2;
                   x01a_im = t01_im + t02_im;
                   x02a_im = t01_im - t02_im;
                   x02a_im = x02a_im * s2;

                   x00a_re = in[ll];
                   x00b_re = x00a_re + x01a_re;
                   out[ll] = x00b_re;

                   x00a_im = in[ll+1];
                   x00b_im = x00a_im + x01a_im;
                   out[ll+1] = x00b_im;

                   x01b_im = x00b_im + s1*x01a_im;
                   x01b_re = x00b_re + s1*x01a_re;

                   out[ospan+ll] = x01b_re - x02a_im;
                   out[ospan+ll+1] = x01b_im - x02a_re;
                   out[ospan*2+ll] = x01b_re + x02a_im;
                   out[ospan*2+ll+1] = x01b_im + x02a_re;
               }
            }
           break;
       }
    }

    /** 4 point butterfly */
    void radixpass_4( float[] in, float[] out, float[] twids,
                             int size, int la, int dirflag )
    {
        int ll, kk;
        final int RADIXSIZE = 4;
        // size below 4 or la below 1 returns without writing out.
        if( size < RADIXSIZE || la < 1  ) return;
        int ospan = 2*size/RADIXSIZE;
        int ispan = la;
        int mm = ospan/ispan;
        // dirflag 8 uses conjugated twiddles, any other value the plain ones
        switch( dirflag ) {
        case 8:
           if( ispan != ospan/2 ) {
               for( kk=0; kk<mm; kk+=2 ) {
                   float o00_re = twids[kk*ispan],  o00_im = twids[kk*ispan+1];
                   float o01_re = twids[2*kk*ispan], o01_im = twids[2*kk*ispan+1];
                   float o02_re = twids[3*kk*ispan], o02_im = twids[3*kk*ispan+1];
                   int istep = kk*RADIXSIZE;
                   for( ll=0; ll<ispan*2; ll+=2 ) {
                       float t00_re, t00_im;
                       float t01_re, t01_im;
                       float t02_re, t02_im;
                       float t03_re, t03_im;
                       float xreg_re, xreg_im;
                       float x00a_re, x00a_im;
                       float x02a_re, x02a_im;
                       float x01a_re, x01a_im;
                       float x03a_re, x03a_im;
                       t00_re = in[ispan*(istep+0)+ll];
                       t00_im = in[ispan*(istep+0)+ll+1];

                       xreg_re = in[ispan*(istep+2)+ll];
                       xreg_im = in[ispan*(istep+2)+ll+1];
                       t01_re = o00_re*xreg_re + o00_im*xreg_im;
                       t01_im = o00_re*xreg_im - o00_im*xreg_re;

                       xreg_re = in[ispan*(istep+4)+ll];
                       xreg_im = in[ispan*(istep+4)+ll+1];
                       t02_re = o01_re*xreg_re + o01_im*xreg_im;
                       t02_im = o01_re*xreg_im - o01_im*xreg_re;

                       xreg_re = in[ispan*(istep+6)+ll];
                       xreg_im = in[ispan*(istep+6)+ll+1];
                       t03_re = o02_re*xreg_re + o02_im*xreg_im;
                       t03_im = o02_re*xreg_im - o02_im*xreg_re;

                       // Pairs t0,t2 and t1,t3 are combined first, so each output needs one more
                       // add: outputs 0 and 2 come from the sums, 1 and 3 from the differences.
                       x00a_re = t00_re + t02_re;
                       x02a_re = t00_re - t02_re;
                       x00a_im = t00_im + t02_im;
                       x02a_im = t00_im - t02_im;

                       x01a_re = t01_re + t03_re;
                       x03a_re = t01_re - t03_re;
                       x01a_im = t01_im + t03_im;
                       x03a_im = t01_im - t03_im;

                       out[kk*ispan+ll]         = x00a_re + x01a_re;
                       out[kk*ispan+ll+1]       = x00a_im + x01a_im;
                       // Output 1 is (t0-t2) - j*(t1-t3), the exp(-j*pi/2) kernel; output 3 takes
                       // the +j sign.
                       out[kk*ispan+ospan+ll]   = x02a_re + x03a_im;
                       out[kk*ispan+ospan+ll+1] = x02a_im - x03a_re;
                       out[kk*ispan+2*ospan+ll]   = x00a_re - x01a_re;
                       out[kk*ispan+2*ospan+ll+1] = x00a_im - x01a_im;
                       out[kk*ispan+3*ospan+ll]   = x02a_re - x03a_im;
                       out[kk*ispan+3*ospan+ll+1] = x02a_im + x03a_re;
                   }
               }
           } else {
               for( ll=0; ll<ispan*2; ll+=2 ) {
                   float t00_re, t00_im;
                   float t01_re, t01_im;
                   float t02_re, t02_im;
                   float t03_re, t03_im;
                   float x00a_re, x00a_im;
                   float x02a_re, x02a_im;
                   float x01a_re, x01a_im;
                   float x03a_re, x03a_im;
                   t00_re = in[ll];
                   t00_im = in[ll+1];

                   t01_re = in[2*ispan+ll];
                   t01_im = in[2*ispan+ll+1];

                   t02_re = in[4*ispan+ll];
                   t02_im = in[4*ispan+ll+1];

                   t03_re = in[6*ispan+ll];
                   t03_im = in[6*ispan+ll+1];

                   x00a_re = t00_re + t02_re;
                   x02a_re = t00_re - t02_re;
                   x00a_im = t00_im + t02_im;
                   x02a_im = t00_im - t02_im;

                   x01a_re = t01_re + t03_re;
                   x03a_re = t01_re - t03_re;
                   x01a_im = t01_im + t03_im;
                   x03a_im = t01_im - t03_im;

                   out[ll]         = x00a_re + x01a_re;
                   out[ll+1]       = x00a_im + x01a_im;
                   out[ospan+ll]   = x02a_re + x03a_im;
                   out[ospan+ll+1] = x02a_im - x03a_re;
                   out[2*ospan+ll]   = x00a_re - x01a_re;
                   out[2*ospan+ll+1] = x00a_im - x01a_im;
                   out[3*ospan+ll]   = x02a_re - x03a_im;
                   out[3*ospan+ll+1] = x02a_im + x03a_re;
               }
           }
           break;
        default:
           if( ispan != ospan/2 ) {
               for( kk=0; kk<mm; kk+=2 ) {
                   float o00_re = twids[kk*ispan],  o00_im = twids[kk*ispan+1];
                   float o01_re = twids[2*kk*ispan], o01_im = twids[2*kk*ispan+1];
                   float o02_re = twids[3*kk*ispan], o02_im = twids[3*kk*ispan+1];
                   int istep = kk*RADIXSIZE;
                   for( ll=0; ll<ispan*2; ll+=2 ) {
                       float t00_re, t00_im;
                       float t01_re, t01_im;
                       float t02_re, t02_im;
                       float t03_re, t03_im;
                       float xreg_re, xreg_im;
                       float x00a_re, x00a_im;
                       float x02a_re, x02a_im;
                       float x01a_re, x01a_im;
                       float x03a_re, x03a_im;

                       t00_re = in[ispan*(istep+0)+ll];
                       t00_im = in[ispan*(istep+0)+ll+1];

                       xreg_re = in[ispan*(istep+2)+ll];
                       xreg_im = in[ispan*(istep+2)+ll+1];
                       t01_re = o00_re*xreg_re - o00_im*xreg_im;
                       t01_im = o00_re*xreg_im + o00_im*xreg_re;

                       xreg_re = in[ispan*(istep+4)+ll];
                       xreg_im = in[ispan*(istep+4)+ll+1];
                       t02_re = o01_re*xreg_re - o01_im*xreg_im;
                       t02_im = o01_re*xreg_im + o01_im*xreg_re;

                       xreg_re = in[ispan*(istep+6)+ll];
                       xreg_im = in[ispan*(istep+6)+ll+1];
                       t03_re = o02_re*xreg_re - o02_im*xreg_im;
                       t03_im = o02_re*xreg_im + o02_im*xreg_re;

                       x00a_re = t00_re + t02_re;
                       x02a_re = t00_re - t02_re;
                       x00a_im = t00_im + t02_im;
                       x02a_im = t00_im - t02_im;

                       x01a_re = t01_re + t03_re;
                       x03a_re = t01_re - t03_re;
                       x01a_im = t01_im + t03_im;
                       x03a_im = t01_im - t03_im;

                       out[kk*ispan+ll]         = x00a_re + x01a_re;
                       out[kk*ispan+ll+1]       = x00a_im + x01a_im;
                       // Output 1 is (t0-t2) + j*(t1-t3), the exp(+j*pi/2) kernel; output 3 takes
                       // the -j sign.
                       out[kk*ispan+ospan+ll]   = x02a_re - x03a_im;
                       out[kk*ispan+ospan+ll+1] = x02a_im + x03a_re;
                       out[kk*ispan+2*ospan+ll]   = x00a_re - x01a_re;
                       out[kk*ispan+2*ospan+ll+1] = x00a_im - x01a_im;
                       out[kk*ispan+3*ospan+ll]   = x02a_re + x03a_im;
                       out[kk*ispan+3*ospan+ll+1] = x02a_im - x03a_re;
                   }
               }
           } else {
               for( ll=0; ll<ispan*2; ll+=2 ) {
                   float t00_re, t00_im;
                   float t01_re, t01_im;
                   float t02_re, t02_im;
                   float t03_re, t03_im;
                   float x00a_re, x00a_im;
                   float x02a_re, x02a_im;
                   float x01a_re, x01a_im;
                   float x03a_re, x03a_im;

                   t00_re = in[ll];
                   t00_im = in[ll+1];

                   t01_re = in[2*ispan+ll];
                   t01_im = in[2*ispan+ll+1];

                   t02_re = in[4*ispan+ll];
                   t02_im = in[4*ispan+ll+1];

                   t03_re = in[6*ispan+ll];
                   t03_im = in[6*ispan+ll+1];

                   x00a_re = t00_re + t02_re;
                   x02a_re = t00_re - t02_re;
                   x00a_im = t00_im + t02_im;
                   x02a_im = t00_im - t02_im;

                   x01a_re = t01_re + t03_re;
                   x03a_re = t01_re - t03_re;
                   x01a_im = t01_im + t03_im;
                   x03a_im = t01_im - t03_im;

                   out[ll]         = x00a_re + x01a_re;
                   out[ll+1]       = x00a_im + x01a_im;
                   out[ospan+ll]   = x02a_re - x03a_im;
                   out[ospan+ll+1] = x02a_im + x03a_re;
                   out[2*ospan+ll]   = x00a_re - x01a_re;
                   out[2*ospan+ll+1] = x00a_im - x01a_im;
                   out[3*ospan+ll]   = x02a_re + x03a_im;
                   out[3*ospan+ll+1] = x02a_im - x03a_re;
               }
            }
           break;
       }
    }
}
