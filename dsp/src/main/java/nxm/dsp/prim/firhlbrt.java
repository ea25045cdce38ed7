/*
 * Builds an odd-length windowed Hilbert-transform FIR filter entirely in open: it checks NTAP,
 * fetches the named window, lets generate shape the window in place, and writes the taps to OUT
 * centered on zero.
 */
package nxm.dsp.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.Primitive;

/***************************************************************************

  Class:         firhlbrt

  Description:   Primitive to generate a windowed Hilbert transform FIR filter

***************************************************************************/

public class firhlbrt extends Primitive {
  private DataFile ho;
  private Data    dbo;
  private Data    dbw;
  private int     ntap;
  private int     nhlf;
  private int     tl;
  private double  scale;
  private String  wname;


  public int open () {
    
    // allocate filter
    //
    tl = MA.getL ("/TL", 256*256*4*4);
    // NTAP must lie in [3, /TL], and /TL defaults to 256*256*4*4 = 1048576.
    ntap = MA.getL ("NTAP");
    if (ntap < 3 || ntap>tl) 
      M.error ("Number taps=" + ntap + " out of range [3," +tl+ "]");
    // An even count drops by one so that a center tap exists; for example 8 becomes 7, giving nhlf
    // 3 and an XStart of -3.
    if ((ntap%2)==0) { ntap--;  M.warning("Number taps reduced by one to an odd value="+ntap);}
    nhlf = ntap/2;
    
    // parse window name
    //
    wname = MA.getS("WIND");
    if (wname.startsWith("Y")) wname = "HANN";               // Raised Cosine (Hann window)

    
    // parse scale
    //
    scale = MA.getD("/SCALE",1.0);
    
    // open data file
    //
    ho = MA.getDataFile ("OUT", "1000", "SF", 0);
    ho.setSize (ntap);
    ho.setXStart (-nhlf);
    ho.open (2);

    // get float buffers
    //
    dbo = ho.getDataBuffer (ntap,(byte)'F');
    float fbo[] = dbo.castF(false);

    dbw = DataOp.getWindow(wname,-ntap,scale,M);
    float fbw[] = dbw.castF(true); 

    generate(ntap, fbw, fbo);

    dbw.uncast(fbw, false);
    dbo.uncast(fbo, true);

    ho.write (dbo, ntap);
    ho.close ();
    return (9);
  }




public static void generate (int ntap, float[] wind, float[] filt) {

    int nhlf = ntap/2;

    final float M_2_PI = (float)(2./Math.PI);
    float c = M_2_PI;

    // Example with ntap 7 and nhlf 3: filt[4] is scaled by 2/pi and filt[6] by 2/(3pi), filt[2]
    // and filt[0] take their negatives, and the even offsets filt[1], filt[3] and filt[5] are
    // zeroed, giving odd symmetry about the center.
    for (int i=0; i<ntap; i++) filt[i] = wind[i];
    for (int i=1; i<=nhlf; i+=2){
      float s = c/i;
      filt[nhlf + i] *= s;
      filt[nhlf - i] = -filt[nhlf + i];
    }
    for (int i=0; i<=nhlf;i+=2){
      filt[nhlf + i]=0.F;
      filt[nhlf - i]=0.F;
    }


}







}
