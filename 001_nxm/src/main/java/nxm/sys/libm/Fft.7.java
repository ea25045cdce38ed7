package nxm.sys.libm;

/**
 The Fft class contains methods for computing the Fast Fourier Transform.
*/
public class Fft extends Operator {

    /**
     @me <H>Fft_radixpass_generic</H>

     <P> compute radix-n pass through data
     */
    void radixpass_generic (float x[], float yy[],
                            float wtbl[], int n, int ispan, int dirflag,
                            int nn, float qq[], float cc[]) {
        int i;
        int j, jj, mj;
        int k, ll;
        int mp;
        float s0r, s0i;

        // nothing to do when the pass is smaller than the radix or the stride is empty
        if (n < nn || ispan < 1) {
            return;
        }

        // Output points of one butterfly lie mp floats apart. For example, n=16 and nn=4 give
        // mp=8, which is 4 complex values. With ispan=2, mj=4, so j takes the values 0 and 2.
        mp = 2*n/nn;
        mj = mp/ispan;
        
        switch(dirflag)
        {
          case 8:
          {
              // twiddles applied conjugated
              for (j = 0; j < mj; j += 2) {
                  jj = j * nn;
                  for (ll = 0; ll < ispan*2; ll += 2) {
                      // The first input has a unit twiddle, so it is copied without a multiply.
                      qq[0] = x[ispan*(0 + jj) + ll];
                      qq[1] = x[ispan*(0 + jj) + ll + 1];
                      for (i = 1; i < nn; i++) {
                          s0r = wtbl[i*j*ispan];
                          s0i = wtbl[i*j*ispan + 1];
                          qq[2*i] = s0r*x[ispan*(i*2 + jj) + ll] +
                                        s0i*x[ispan*(i*2 + jj) + ll + 1];
                          qq[2*i+1] = s0r*x[ispan*(i*2 + jj) + ll + 1] -
                                          s0i*x[ispan*(i*2 + jj) + ll];
                      }
                      for (i = 0; i < nn; i++) {
                          s0r = 0.0f;
                          s0i = 0.0f;
                          for (k = 0; k < nn; k++) {
                              int idx;

                              idx = 2*(i*nn + k);
                              s0r += cc[idx]*qq[2*k] -
                                         cc[idx+1]*qq[2*k+1];
                              s0i += cc[idx]*qq[2*k+1] +
                                         cc[idx+1]*qq[2*k];
                          }
                          // Results go to yy while x is only read, so every input of a butterfly
                          // is still intact when the next ll or j reads it.
                          yy[j*ispan + i*mp + ll] = s0r;
                          yy[j*ispan + i*mp + ll + 1] = s0i;
                      }
                  }
              }
              break;
          }
          default:
          {
              // radix matrix applied conjugated
              for (j = 0; j < mj; j += 2) {
                  jj = j * nn;
                  for (ll = 0; ll < ispan*2; ll += 2) {
                      qq[0] = x[ispan*(0 + jj) + ll];
                      qq[1] = x[ispan*(0 + jj) + ll + 1];
                      for (i = 1; i < nn; i++) {
                          s0r = wtbl[i*j*ispan];
                          s0i = wtbl[i*j*ispan + 1];
                          qq[2*i] = s0r*x[ispan*(i*2 + jj) + ll] -
                                        s0i*x[ispan*(i*2 + jj) + ll + 1];
                          qq[2*i+1] = s0r*x[ispan*(i*2 + jj) + ll + 1] +
                                          s0i*x[ispan*(i*2 + jj) + ll];
                      }
                      for (i = 0; i < nn; i++) {
                          s0r = 0.0f;
                          s0i = 0.0f;
                          for (k = 0; k < nn; k++) {
                              int idx;

                              idx = 2*(i*nn + k);
                              s0r += cc[idx]*qq[2*k] +
                                         cc[idx+1]*qq[2*k+1];
                              s0i += cc[idx]*qq[2*k+1] -
                                         cc[idx+1]*qq[2*k];
                          }
                          yy[j*ispan + i*mp + ll] = s0r;
                          yy[j*ispan + i*mp + ll + 1] = s0i;
                      }
                  }
              }
              break;
          }
        }
    }

    /**
     @me <H>Fft_func_scale</H>

     <P> does nothing in the Java implementation.
     */
    void fft_func_scale (float x[], int n, int dirflag, int typeflag, int packflag) {

    }

    /**
     @me <H>Fft_pack</H>

     <P> unpack real and imaginary parts for transform of real data.
     */
    void fft_pack (float x[], float wavetable[], int n,
                       int jsign, int packflag) {

        float ffr, ffi;
        int j, k, s;

        if (n < 1) {
            return;
        }
        
        switch(jsign)
        {
          case 8:
          {
              // The first pair is combined and doubled. For example, 3 and 1 become 8 and 4. Case
              // 16 then gives 12 and 4, so a round trip through both cases scales this pair by 4.
              ffr = x[0];
              ffi = x[1];
              x[0] = 2.0f*(ffr + ffi);
              x[1] = 2.0f*(ffr - ffi);

              // Element k is paired with its mirror j=2n-k, and the loop runs until the two
              // indices meet. Twiddles are read downward from s=4n-2, so wavetable needs at least
              // 4n floats here.
              for(k=2, j=2*n-2, s=4*n-2; k<=n; k=k+2, j=j-2, s=s-2)
              {
                float xr, xi, xrpyr, xipyi, xrmyr, ximyi, yr, yi, a, b, c, d;

                xr = x[k]; 
                yr = x[j];
                xrpyr = xr + yr; 
                xrmyr = xr - yr;
                xi = x[k+1]; 
                yi = x[j+1];
                xipyi = xi + yi; 
                ximyi = xi - yi;
                a = wavetable[s]; 
                b = wavetable[s+1];
                c = a*xipyi + b*xrmyr; 
                d = b*xipyi - a*xrmyr;
                x[k] = xrpyr + c; 
                x[k+1] = d + ximyi; 
                x[j] = xrpyr - c;
                x[j+1] = d - ximyi;
              }

              switch(packflag)
              {
                // Layout 64 moves the second combined value to x[2n], so x must hold 2n+2 floats.
                case 64:
                  x[2*n] = x[1];
                  x[2*n+1] = 0.0f;
                  x[1] = 0.0f;
                  break;
                case 128:
                  x[1] = 0.0f;
                  break;
                default:
                  break;
              }
              
              break;
          }
          case 16:
          {
              // This undoes the 64 layout written by case 8 before combining, so both cases must
              // use the same packflag.
              if (packflag == 64)
              {
                x[1] = x[2*n];
                x[2*n] = 0.0f;
                x[2*n+1] = 0.0f;
              }
              ffr = x[0];
              ffi = x[1];
              x[0] = ffr + ffi;
              x[1] = ffr - ffi;
              // Twiddles here are read upward from 2n+2, unlike the descending walk in case 8.
              for(k=2, j=2*n-2, s=2*n+2; k<=n; k=k+2, j=j-2, s=s+2)
              {
                float xr, xi, xrpyr, xipyi, xrmyr, ximyi, yr, yi, a, b, c, d;
                
                xr = x[k]; 
                yr = x[j];
                xrpyr = xr + yr; 
                xrmyr = xr - yr;
                xi = x[k+1]; 
                yi = x[j+1];
                xipyi = xi + yi; 
                ximyi = xi - yi;
                a = wavetable[s]; 
                b = wavetable[s+1];
                c = a*xipyi + b*xrmyr; 
                d = b*xipyi - a*xrmyr;
                x[k] = xrpyr + c;
                x[k+1] = d + ximyi; 
                x[j] = xrpyr - c;
                x[j+1] = d - ximyi;
              }
             break;
          }
          default:
             break;
        }
    }

    /**
     @me <H>Fft_work</H>

     <P> computes the fast fourier transform.
     @ignore
     */
    protected final void fft_work (double x[]) {
        // Only a message is printed, and x is left unchanged.
        System.out.println("fft_work is not implemented for double data in Java.  Use native.");
    }
}
