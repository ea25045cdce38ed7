/*
 * Builds a Kaiser-windowed FIR filter entirely inside open. It reads the type, the frequencies
 * divided by the folding frequency, the attenuation and the tap count, then lets the static
 * generate fill an interleaved cosine/sine pair per tap. The taps are then scaled and written to
 * OUT. Real output keeps one float per tap, while /CMPLX keeps the pairs. XStart is set after the
 * write so the taps are centered on zero, and the final tap count is stored in the result named by
 * /TAPRSLT.
 */
package nxm.dsp.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;

/*****************************************************************************
 Class:         firkais
 Description:   Primitive to generate Kaiser windowed FIR filters

References:    Oppenheim & Shafer 1st Edition 1975, page 249.  
               Oppenheim & Shafer 2nd Edition 1989, page 449.  
               Abromovitz, page 378
               Bessel Funciton: http://mathworld.wolfram.com/BesselFunction.html
               http://mathworld.wolfram.com/ModifiedBesselFunctionoftheFirstKind.html

 
 ***************************************************************************/

public class firkais extends Primitive {
  
  public static final String  typeList =  "LowPass,HighPass,BandPass";
  public static final int     LOW      =  1;
  public static final int     HIGH     =  2;
  public static final int     BAND     =  3;
  private DataFile         ho;
  private Data             dbo;
  private int              type;
  private int              ntap;
  private double           freq1;
  private double           freq2;
  private double           freq3;
  private double           freqf;
  private double           attn;
  private double           delta;
  private float            scale;
  private boolean          cx;
  private boolean          dbg;
  
  /**
   * Caps capacity at 2^15 = 32768 taps; dbo holds twice that many floats because generate writes
   * two values per tap.
   */
  private int              maxTaps=(int)Math.pow(2, 15);
  
  public int open () {
    
    // The index is 1, 2 or 3 for LowPass, HighPass or BandPass, matching LOW, HIGH and BAND.
    type  = MA.getSelectionIndex ("TYPE", "LowPass,HighPass,BandPass",0);
    freqf = MA.getD ("FOLDING");
    freq1 = MA.getD ("FREQUENCY")/freqf;
    freq2 = MA.getD ("BANDWIDTH")/freqf;
    // The transition width defaults to 1% of the folding frequency, which is 0.01 after
    // normalization.
    freq3 = MA.getD ("TRANSITION",freqf*0.01)/freqf;
    attn  = MA.getD ("ATTENUATION");
    ntap  = MA.getL ("NTAP");
    ntap  = MA.getL ("/NTAPS", ntap);
    cx    =  MA.getState("/CMPLX");
    dbg   =  MA.getState("/DEBUG");
    scale =  MA.getF ("/SCALE",1.f);
    
    delta = 0.5/freqf;
    ho = MA.getDataFile ("OUT", "1000", cx?"CF":"SF", 0);
    ho.setSize   (ntap);
    ho.setXDelta (delta);
    ho.open (2);  // read write
    
    dbo = ho.getDataBuffer (maxTaps*2,(byte)'F');
    float fbo[] = dbo.castF(false);
    ntap = generate (type, freq1, freq2, freq3, attn, fbo, ntap, dbg);
    
    // Real band-pass taps keep only the cosine-modulated part, which puts half the gain at each
    // shifted passband, so they are doubled.
    if (!cx && type==BAND) scale*=2.f;
  
    // The real branch moves each cosine entry fbo[2i] down to fbo[i]; running upward works in
    // place because 2i is never below i.
    if (cx)
      for (int i=0; i<ntap*2; i++) fbo[i] *= scale;
    else
      for (int i=0; i<ntap  ; i++) fbo[i] = fbo[i+i]*scale;
    
    dbo.uncast(fbo, true);

    ho.write (dbo, ntap);
    // For example, 5 taps give an XStart of -2*delta, which puts the middle tap at zero.
    ho.setXStart (-0.5*(ntap-1)*delta);
    ho.close ();
    
    MR.put(MA.getU("/TAPRSLT"),ntap);

    return (9);
  }
  
  public static int generate (int type, 
                              double f1, 
                              double f2, 
                              double f3, 
                              double attn,
                              float[] filt, 
                              int ntap, 
                              boolean dbg) {
    double fcntr = f1;
    double fpass = type==BAND ? f2*0.5 : f1;
    double ftnbw = f3;
    double fsamp = 2;
    
    // Example: attn 60 and transition 0.02 give mtap = 52/(14.357*0.01) ≈ 362.2, so an unset ntap
    // becomes (int)363.7 = 363.
    double mtap  = (attn-8.)/(14.357078426905355 * ftnbw/fsamp);
    if (ntap<=0) ntap=(int)(mtap+1.5);
    // An attenuation of 8 or less leaves no taps, so 0 is returned and filt is left untouched.
    if (ntap<=0) return 0;
    
    double beta,
    alpha,
    fcut,
    wcut,
         den,
         strt,
         lo;
    
    
    // Sets the Kaiser beta; for example, attn 60 gives 0.1102*51.3 ≈ 5.65. Below 21, beta is 0, so
    // every window value is bessel_io(0)/den = 1.
    if (attn > 50.) 
      beta = 0.1102 * (attn - 8.7);
    else 
      if (attn >= 21.) 
        beta = 0.5842 * Math.pow((attn - 21.),0.4) + 0.07886 * (attn - 21.);
      else 
        beta = 0;
    
    
    alpha = 0.5  * (ntap-1);
    // The cutoff sits half a transition width beyond the passband edge (inside it for HIGH) and is
    // divided by fsamp = 2. A band-pass uses a low-pass prototype of half the bandwidth, shifted
    // to FREQUENCY through lo.
    fcut = type==HIGH ? (fpass - 0.5*ftnbw) : (fpass + 0.5*ftnbw);
    fcut /= fsamp;
    wcut = 2* Math.PI * fcut;
    den = bessel_io(beta); 
    // Non-band types get no shift, so pcos is 1 and psin is 0 for every tap.
    if (type!=BAND) fcntr = 0;
    strt = -0.5 * (ntap-1);
    lo = 2* Math.PI * fcntr/fsamp;
    
    if (dbg){
      StringBuilder sb = new StringBuilder(300);
      sb.append("Type    : " +type+" ("+Parser.get(typeList,type)+")\n");          
      sb.append("Ntap    : " +ntap+"\n");
      sb.append("Freq1   : " +f1+ "\n");
      sb.append("Freq2   : " +f2+ "\n");
      sb.append("Freq3   : " +f3+ "\n");
      sb.append("Ftnbw   : " +ftnbw+ "\n");
      sb.append("Attn    : " +attn+ "\n");
      sb.append("Fpass   : " +fpass+ "\n");
      sb.append("Beta    : " +beta+ "\n");
      sb.append("Alpha   : " +alpha+ "\n");
      sb.append("Fcut    : " +fcut+ "\n");
      sb.append("Wcut    : " +wcut+ "\n");
      sb.append("Den     : " +den+ "\n");
      sb.append("Strt    : " +strt+ "\n");
      sb.append("Lo      : " +lo+ "\n");
      System.out.print(sb);
    }
    
    for (int i=0; i<ntap; i++){
      double pcos = Math.cos ((strt+i)*lo);
      double psin = Math.sin ((strt+i)*lo);
      double resp = 2 * fcut * sinc (wcut * (i - alpha));
      // High-pass subtracts the low-pass response from a unit impulse: sinc(pi*(i-alpha)) is 1 at
      // the center tap and 0 at every other integer offset.
      if (type==HIGH) resp=sinc(Math.PI*(i-alpha)) - resp;
      // factor falls from 1 at the center to 0 at both ends, where the window becomes 1/den.
      double factor = Math.sqrt(1-Math.pow(((i-alpha)/alpha),2));
      double wind = bessel_io(beta * factor) / den;
      // Each tap fills slots 2i and 2i+1, so filt must hold 2*ntap floats.
      filt[i + i+0] = (float) (wind*resp*pcos);
      filt[i + i+1] = (float) (wind*resp*psin);
    }
    return ntap;
  }
  
  /***************************************************************************/
  
  private static double sinc (double arg) {
    double num=Math.sin(arg);
    // Returns the limit 1 when the argument is effectively zero, which avoids 0/0 at the center
    // tap.
    if (Math.abs(arg)<1.0e-20 && Math.abs(num)<1.0e-20) return 1;
    return num/arg;
  }
  
  /**
   * Sums the power series of the zeroth-order modified Bessel function. With d = 2k, each term is
   * the previous one times x*x/(d*d), and summing stops once a term drops below 2e-9 of the
   * running sum; x = 0 stops after one pass and returns 1.
   */
  private static double bessel_io (double x) {
    double d=0;
    double ds=1.;
    double s=1.;
    do {
      d=d+2;
      ds=ds*(x*x)/(d*d);
      s=s+ds;
    } while (!(ds - s*2.0e-9 < 0));
    return s;
  }   
}
