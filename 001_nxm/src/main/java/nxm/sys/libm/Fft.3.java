package nxm.sys.libm;

public class Fft extends Operator
{
    /**
     * One radix-5 pass over interleaved complex floats (re at even index, im at odd), reading in
     * and writing out. Each group of 5 points, spaced ispan complex apart, becomes 5 outputs
     * spaced ospan floats apart. With more than one group, early groups write offsets that later
     * groups still read in, so in and out must be separate arrays.
     */
    void radixpass_5(float in[], float out[], float twids[], int size, int la, int dirflag )
    {
        int RADIXSIZE = 5;
        // s1 folds two steps into one: x01b becomes x0 + (-1/4)*(x1+x2+x3+x4), since (cos 72 + cos
        // 144)/2 = -1/4.
        float s1 = (float) - 1.250000000;         // -5/4
        // Half the cosine difference: (0.309 - (-0.809))/2 = 0.559. Added to -1/4 it gives cos 72
        // = 0.309; subtracted it gives cos 144 = -0.809.
        float s2 = (float) 0.559016994;           // sqrt(5)/4
        float s3 = (float) 0.951056516;           // sin(2*Math.PI/5)
        // s4*s3 equals sin 36, which is also sin 144. So the sine terms need only sin 72 and this
        // ratio.
        float s4 = (float) 0.618033989;           // sin(Math.PI/5) / sin(2*Math.PI/5)
        
        // Fewer than 5 points, or an empty group, leaves out untouched. size should be a multiple
        // of 5, since ospan uses integer division.
        if ((size < RADIXSIZE) || (la < 1)) return; 
        
        /* This function assumes there are no extra strides between points */  
        
        int ospan=2*size/RADIXSIZE;
        int ispan=la;
        // mm is ospan/ispan. Because mstart advances by 2, there are mm/2 = size/(5*la) groups.
        // Example: size 25, la 1 gives ospan 10, mm 10, and five groups at mstart 0,2,4,6,8.
        int mm=ospan/ispan;
        float o00_re, o01_re, o02_re, o03_re;
        float o00_im, o01_im, o02_im, o03_im;
        
        float x01a_re, x02a_re, x03a_re, x04a_re;
        float x01a_im, x02a_im, x03a_im, x04a_im;
        float x00a_re, x00a_im;
        
        float x02b_re, x03b_re, x04b_re, x01b_re;
        float x02b_im, x03b_im, x04b_im, x01b_im;
        
        float x01c_re, x02c_re, x03c_re, x04c_re;
        float x01c_im, x02c_im, x03c_im, x04c_im;
        
        float xreg_re,xreg_im;
        
        int mstart, ll, istep;
        
        float t01_re, t02_re, t03_re, t04_re;
        float t01_im, t02_im, t03_im, t04_im;
        
        switch (dirflag)
        {
            // dirflag 8 rotates by exp(-2*pi*i*k/5) and multiplies by conjugated twiddles. Every
            // other value takes the default branch with the opposite sign.
            case 8:
                
                // ispan == ospan/2 means mm is 2, so there is a single group at mstart 0 and every
                // twiddle index would be 0.
                if (ispan!=ospan/2)
                {
                    for (mstart=0; mstart<mm; mstart+=2)
                    {
                        
                        // mstart*ispan is a float offset, so twiddle k for this group sits at
                        // k*mstart*ispan. Example: ispan 1, mstart 2, k 4 reads twids[8] and
                        // twids[9].
                        o00_re=twids[mstart*ispan];
                        o00_im=twids[mstart*ispan+1];
                        
                        o01_re=twids[2*mstart*ispan];
                        o01_im=twids[2*mstart*ispan+1];
                        
                        o02_re=twids[3*mstart*ispan];
                        o02_im=twids[3*mstart*ispan+1];
                        
                        o03_re=twids[4*mstart*ispan];
                        o03_im=twids[4*mstart*ispan+1];
                        
                        // A group takes 10*ispan floats of input: mstart*5*ispan =
                        // (mstart/2)*10*ispan.
                        istep=mstart*RADIXSIZE;
                        for (ll=0; ll<2*ispan; ll+=2)
                        {
                            // Point offsets 2,4,6,8 times ispan floats are the 2nd to 5th points
                            // of the group, each ispan complex values apart.
                            xreg_re=in[ispan*(istep+2)+ll]; xreg_im=in[ispan*(istep+2)+ll+1];
                            // (re*re + im*im, re*im - im*re) is conj(twiddle) times the input, not
                            // the plain product used in the default branch.
                            t01_re=o00_re*xreg_re+o00_im*xreg_im;
                            t01_im=o00_re*xreg_im-o00_im*xreg_re;
                            
                            xreg_re=in[ispan*(istep+8)+ll]; xreg_im=in[ispan*(istep+8)+ll+1];
                            t04_re=o03_re*xreg_re+o03_im*xreg_im;
                            t04_im=o03_re*xreg_im-o03_im*xreg_re;
                            
                            // Points 1 and 4, and points 2 and 3, are paired: sums feed the cosine
                            // terms and differences feed the sine terms.
                            x01a_re=t01_re+t04_re; x04a_re=t01_re-t04_re;
                            x01a_im=t01_im+t04_im; x04a_im=t01_im-t04_im;
                            
                            xreg_re=in[ispan*(istep+4)+ll]; xreg_im=in[ispan*(istep+4)+ll+1];
                            t02_re=o01_re*xreg_re+o01_im*xreg_im;
                            t02_im=o01_re*xreg_im-o01_im*xreg_re;
                            
                            xreg_re=in[ispan*(istep+6)+ll]; xreg_im=in[ispan*(istep+6)+ll+1];
                            t03_re=o02_re*xreg_re+o02_im*xreg_im;
                            t03_im=o02_re*xreg_im-o02_im*xreg_re;
                            
                            x02a_re=t02_re+t03_re; x03a_re=t02_re-t03_re;
                            x02a_im=t02_im+t03_im; x03a_im=t02_im-t03_im;
                            
                            xreg_re=in[ispan*(istep+0)+ll];
                            x02b_re = x01a_re - x02a_re;
                            x01b_re = x01a_re + x02a_re;
                            // Output 0 is the plain sum of all five points. x00a is then reused to
                            // get x0 - sum/4 without reloading x0.
                            x00a_re = xreg_re + x01b_re;
                            out[mstart*ispan+ll    ]=x00a_re;
                            
                            xreg_im=in[ispan*(istep+0)+ll+1];
                            x02b_im = x01a_im - x02a_im;
                            x01b_im = x01a_im + x02a_im;
                            x00a_im = xreg_im + x01b_im;
                            out[mstart*ispan+ll+1    ]=x00a_im;
                            
                            // Cosine parts: x01c = x0 + cos72*(x1+x4) + cos144*(x2+x3), and x02c
                            // is the same with the two cosines swapped.
                            x01b_re = s1 * x01b_re + x00a_re;
                            x02b_re = s2 * x02b_re;
                            x01c_re = x01b_re + x02b_re;
                            x02c_re = x01b_re - x02b_re;
                            
                            x01b_im = s1 * x01b_im + x00a_im;
                            x02b_im = s2 * x02b_im;
                            x01c_im = x01b_im + x02b_im;
                            x02c_im = x01b_im - x02b_im;
                            
                            // The sine parts take the imaginary inputs into the real slot, and the
                            // reverse. This applies the factor of i without a multiply; the sign
                            // is applied when writing out.
                            x03b_re = s3 * x03a_im;
                            x04b_re = s3 * x04a_im;
                            x03c_re = s4 * x04b_re - x03b_re;
                            x04c_re = s4 * x03b_re + x04b_re;
                            
                            x03b_im = s3 * x03a_re;
                            x04b_im = s3 * x04a_re;
                            x03c_im = s4 * x04b_im - x03b_im;
                            x04c_im = s4 * x03b_im + x04b_im;
                            
                            // Outputs 1 and 4, and outputs 2 and 3, share cosine and sine parts
                            // and differ only in the sign of the i*sine term. This order gives the
                            // negative-exponent kernel.
                            out[mstart*ispan+ospan+ll     ]=x01c_re+x04c_re;
                            out[mstart*ispan+ospan+ll+1   ]=x01c_im-x04c_im;
                            out[mstart*ispan+2*ospan+ll   ]=x02c_re+x03c_re;
                            out[mstart*ispan+2*ospan+ll+1 ]=x02c_im-x03c_im;
                            
                            out[mstart*ispan+3*ospan+ll   ]=x02c_re-x03c_re;
                            out[mstart*ispan+3*ospan+ll+1 ]=x02c_im+x03c_im;
                            out[mstart*ispan+4*ospan+ll   ]=x01c_re-x04c_re;
                            out[mstart*ispan+4*ospan+ll+1 ]=x01c_im+x04c_im;
                        } // end ll
                    } // end mstart
                    
                }
                else // i.e. half   
                {
                    // No twiddle multiply here. Inputs go straight into the butterfly, which gives
                    // the same layout as mstart 0 in the loop above.
                    for (ll=0; ll<2*ispan; ll+=2)
                    {
                        t01_re=in[ispan*2+ll]; t01_im=in[ispan*2+ll+1];
                        t04_re=in[ispan*8+ll]; t04_im=in[ispan*8+ll+1];
                        
                        x01a_re=t01_re+t04_re; x04a_re=t01_re-t04_re;
                        x01a_im=t01_im+t04_im; x04a_im=t01_im-t04_im;
                        
                        t02_re=in[ispan*4+ll]; t02_im=in[ispan*4+ll+1];
                        t03_re=in[ispan*6+ll]; t03_im=in[ispan*6+ll+1];
                        
                        x02a_re=t02_re+t03_re; x03a_re=t02_re-t03_re;
                        x02a_im=t02_im+t03_im; x03a_im=t02_im-t03_im;
                        
                        xreg_re=in[ll];
                        x02b_re = x01a_re - x02a_re;
                        x01b_re = x01a_re + x02a_re;
                        x00a_re = xreg_re + x01b_re;
                        out[ll  ]=x00a_re;
                        
                        xreg_im=in[ll+1];
                        x02b_im = x01a_im - x02a_im;
                        x01b_im = x01a_im + x02a_im;
                        x00a_im = xreg_im + x01b_im;
                        out[ll+1]=x00a_im;
                        
                        x01b_re = s1 * x01b_re + x00a_re;
                        x02b_re = s2 * x02b_re;
                        x01c_re = x01b_re + x02b_re;
                        x02c_re = x01b_re - x02b_re;
                        
                        x01b_im = s1 * x01b_im + x00a_im;
                        x02b_im = s2 * x02b_im;
                        x01c_im = x01b_im + x02b_im;
                        x02c_im = x01b_im - x02b_im;
                        
                        x03b_re = s3 * x03a_im;
                        x04b_re = s3 * x04a_im;
                        x03c_re = s4 * x04b_re - x03b_re;
                        x04c_re = s4 * x03b_re + x04b_re;
                        
                        x03b_im = s3 * x03a_re;
                        x04b_im = s3 * x04a_re;
                        x03c_im = s4 * x04b_im - x03b_im;
                        x04c_im = s4 * x03b_im + x04b_im;
                        
                        out[ospan+ll   ]=x01c_re+x04c_re;
                        out[ospan+ll+1 ]=x01c_im-x04c_im;
                        out[2*ospan+ll ]=x02c_re+x03c_re;
                        out[2*ospan+ll+1]=x02c_im-x03c_im;
                        
                        out[3*ospan+ll  ]= x02c_re - x03c_re;
                        out[3*ospan+ll+1]= x02c_im + x03c_im;
                        out[4*ospan+ll  ]= x01c_re - x04c_re;
                        out[4*ospan+ll+1]= x01c_im + x04c_im;
                    }
                }// end of half
                return;
                
            // Same structure as case 8, but with the twiddles as stored and the opposite sign on
            // the i*sine term.
            default:
                
                if (ispan!=ospan/2)
                {
                    for (mstart=0; mstart<mm; mstart+=2)
                    {
                        
                        o00_re=twids[mstart*ispan];
                        o00_im=twids[mstart*ispan+1];
                        
                        o01_re=twids[2*mstart*ispan];
                        o01_im=twids[2*mstart*ispan+1];
                        
                        o02_re=twids[3*mstart*ispan];
                        o02_im=twids[3*mstart*ispan+1];
                        
                        o03_re=twids[4*mstart*ispan];
                        o03_im=twids[4*mstart*ispan+1];
                        
                        istep=mstart*RADIXSIZE;
                        for (ll=0; ll<2*ispan; ll+=2)
                        {
                            xreg_re=in[ispan*(istep+2)+ll]; xreg_im=in[ispan*(istep+2)+ll+1];
                            // Plain complex product twiddle*input, where case 8 uses the
                            // conjugate.
                            t01_re=o00_re*xreg_re-o00_im*xreg_im;
                            t01_im=o00_re*xreg_im+o00_im*xreg_re;
                            
                            xreg_re=in[ispan*(istep+8)+ll]; xreg_im=in[ispan*(istep+8)+ll+1];
                            t04_re=o03_re*xreg_re-o03_im*xreg_im;
                            t04_im=o03_re*xreg_im+o03_im*xreg_re;
                            
                            x01a_re=t01_re+t04_re; x04a_re=t01_re-t04_re;
                            x01a_im=t01_im+t04_im; x04a_im=t01_im-t04_im;
                            
                            xreg_re=in[ispan*(istep+4)+ll]; xreg_im=in[ispan*(istep+4)+ll+1];
                            t02_re=o01_re*xreg_re-o01_im*xreg_im;
                            t02_im=o01_re*xreg_im+o01_im*xreg_re;
                            
                            xreg_re=in[ispan*(istep+6)+ll]; xreg_im=in[ispan*(istep+6)+ll+1];
                            t03_re=o02_re*xreg_re-o02_im*xreg_im;
                            t03_im=o02_re*xreg_im+o02_im*xreg_re;
                            
                            x02a_re=t02_re+t03_re; x03a_re=t02_re-t03_re;
                            x02a_im=t02_im+t03_im; x03a_im=t02_im-t03_im;
                            
                            xreg_re=in[ispan*(istep+0)+ll];
                            x02b_re = x01a_re - x02a_re;
                            x01b_re = x01a_re + x02a_re;
                            x00a_re = xreg_re + x01b_re;
                            out[mstart*ispan+ll    ]=x00a_re;
                            
                            xreg_im=in[ispan*(istep+0)+ll+1];
                            x02b_im = x01a_im - x02a_im;
                            x01b_im = x01a_im + x02a_im;
                            x00a_im = xreg_im + x01b_im;
                            out[mstart*ispan+ll+1    ]=x00a_im;
                            
                            x01b_re = s1 * x01b_re + x00a_re;
                            x02b_re = s2 * x02b_re;
                            x01c_re = x01b_re + x02b_re;
                            x02c_re = x01b_re - x02b_re;
                            
                            x01b_im = s1 * x01b_im + x00a_im;
                            x02b_im = s2 * x02b_im;
                            x01c_im = x01b_im + x02b_im;
                            x02c_im = x01b_im - x02b_im;
                            
                            x03b_re = s3 * x03a_im;
                            x04b_re = s3 * x04a_im;
                            x03c_re = s4 * x04b_re - x03b_re;
                            x04c_re = s4 * x03b_re + x04b_re;
                            
                            x03b_im = s3 * x03a_re;
                            x04b_im = s3 * x04a_re;
                            x03c_im = s4 * x04b_im - x03b_im;
                            x04c_im = s4 * x03b_im + x04b_im;
                            
                            // The signs are swapped relative to case 8, which gives the
                            // positive-exponent kernel.
                            out[mstart*ispan+ospan+ll     ]=x01c_re-x04c_re;
                            out[mstart*ispan+ospan+ll+1   ]=x01c_im+x04c_im;
                            out[mstart*ispan+2*ospan+ll   ]=x02c_re-x03c_re;
                            out[mstart*ispan+2*ospan+ll+1 ]=x02c_im+x03c_im;
                            
                            out[mstart*ispan+3*ospan+ll   ]=x02c_re+x03c_re;
                            out[mstart*ispan+3*ospan+ll+1 ]=x02c_im-x03c_im;
                            out[mstart*ispan+4*ospan+ll   ]=x01c_re+x04c_re;
                            out[mstart*ispan+4*ospan+ll+1 ]=x01c_im-x04c_im;
                        } // end ll
                    } // end mstart
                    
                }
                else // i.e. half   
                {
                    for (ll=0; ll<2*ispan; ll+=2)
                    {
                        t01_re=in[ispan*2+ll]; t01_im=in[ispan*2+ll+1];
                        t04_re=in[ispan*8+ll]; t04_im=in[ispan*8+ll+1];
                        
                        x01a_re=t01_re+t04_re; x04a_re=t01_re-t04_re;
                        x01a_im=t01_im+t04_im; x04a_im=t01_im-t04_im;
                        
                        t02_re=in[ispan*4+ll]; t02_im=in[ispan*4+ll+1];
                        t03_re=in[ispan*6+ll]; t03_im=in[ispan*6+ll+1];
                        
                        x02a_re=t02_re+t03_re; x03a_re=t02_re-t03_re;
                        x02a_im=t02_im+t03_im; x03a_im=t02_im-t03_im;
                        
                        xreg_re=in[ll];
                        x02b_re = x01a_re - x02a_re;
                        x01b_re = x01a_re + x02a_re;
                        x00a_re = xreg_re + x01b_re;
                        out[ll  ]=x00a_re;
                        
                        xreg_im=in[ll+1];
                        x02b_im = x01a_im - x02a_im;
                        x01b_im = x01a_im + x02a_im;
                        x00a_im = xreg_im + x01b_im;
                        out[ll+1]=x00a_im;
                        
                        x01b_re = s1 * x01b_re + x00a_re;
                        x02b_re = s2 * x02b_re;
                        x01c_re = x01b_re + x02b_re;
                        x02c_re = x01b_re - x02b_re;
                        
                        x01b_im = s1 * x01b_im + x00a_im;
                        x02b_im = s2 * x02b_im;
                        x01c_im = x01b_im + x02b_im;
                        x02c_im = x01b_im - x02b_im;
                        
                        x03b_re = s3 * x03a_im;
                        x04b_re = s3 * x04a_im;
                        x03c_re = s4 * x04b_re - x03b_re;
                        x04c_re = s4 * x03b_re + x04b_re;
                        
                        x03b_im = s3 * x03a_re;
                        x04b_im = s3 * x04a_re;
                        x03c_im = s4 * x04b_im - x03b_im;
                        x04c_im = s4 * x03b_im + x04b_im;
                        
                        out[ospan+ll   ]=  x01c_re - x04c_re;
                        out[ospan+ll+1 ]=  x01c_im + x04c_im;
                        out[2*ospan+ll ]=  x02c_re - x03c_re;
                        out[2*ospan+ll+1]= x02c_im + x03c_im;
                        
                        out[3*ospan+ll  ]= x02c_re + x03c_re;
                        out[3*ospan+ll+1]= x02c_im - x03c_im;
                        out[4*ospan+ll  ]= x01c_re + x04c_re;
                        out[4*ospan+ll+1]= x01c_im - x04c_im;
                    }
                }// end of half
                return;
        }
    }
}
