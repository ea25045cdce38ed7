package nxm.dsp.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.Primitive;
import nxm.sys.libm.Fft;

public class fdfilter extends Primitive {
  private DataFile hi;
  private DataFile hf;
  private DataFile ho;

  private Data dbw;
  private Data dbf;
  private Data dbm;

  private int nfft;
  private int nfir;
  private int nbins;
  private int flags;
  private int bias;
  private int keep;
  private int over;
  private int pad1;
  private int pad2;
  private boolean mux;
  private boolean pad;
  private boolean cxm;
  private Fft fft;
  private Fft ifft;
  private double scale;
  
  public int open () {
    
    hi = MA.getDataFile ("IN", "1000",    "S#,C#", 0);
    hi.open ();
    
    hf = MA.getDataFile ("FIR","1000",    "S#,C#", 0);
    hf.open ();
    
    cxm = (hi.spa == 2) || (hf.spa == 2);

    // set up /MUX and /PAD to behave together
    mux = MA.getState ("/MUX");
    pad = MA.getState ("/PAD") || mux;      
    if (mux && cxm) M.error ("Cannot /MUX with complex input file");
    
    // number bins per record
    //
    nfft = 8192;
    if (MA.getState ("/FFT")) {
      nfft = MA.getL ("/FFT");  // deprecated
      M.deprecate ("FDFILTER: Use of /FFT is deprecated. Use /NFFT instead.");
    }
    nfft = MA.getL ("/NFFT", nfft);
    
    // number of filter taps
    //
    nfir =   (int)hf.size;
    // Overlap-save: each frame of nfft input points yields only nfft-over valid outputs, so an FIR
    // of 64 taps with nfft 8192 gives over 63 and keep 8129. The filter must be shorter than nfft
    // or keep drops to zero or below.
    over =   nfir - 1;
    keep =   nfft - over;
    
    // compute bias of output
    //
    bias =   (int)Math.round (hf.getXStart () / hf.getXDelta ());

    // compute padding for /PAD (which is automatic for /MUX)
    //
    if (pad) {
      // Leading zeros make up for the over samples the first frame loses plus the bias shift, and
      // trailing zeros make up for the rest, so the output is as long as the input.
      pad1 = over + bias;
      pad2 = -bias;
    } else {
      pad2 = 0;
      pad1 =0;
    }

    // determine FFT type parameters
    // 
    if (cxm) {
      flags = 2;
      scale = 1. / nfft;
      nbins = nfft;
    } else {
      // Real input uses a half-length transform of nfft/2+1 bins and a different scale than the
      // complex case, so nbins and scale must change together with flags.
      flags = 65;
      scale = 1. / (4*nfft);
      nbins = nfft/2 + 1;
    }
    
    // allocate the FFT objects
    //
    fft  = new Fft (nfft, flags | 8);
    ifft = new Fft (nfft, flags | 0x10);
    
    // open the output
    //
    ho = MA.getDataFile ("OUT", hi, 0);
    // The output loses over samples to overlap-save and gains whatever /PAD adds.
    ho.setSize   (hi.getSize  () - over + pad1 + pad2);
    ho.setXStart (hi.getXStart () + (bias + over - pad1) * hi.getXDelta ());
    
    // open it as a complex file
    //
    if (cxm || mux)  ho.setFormatMode ((byte)'C');
    ho.open (); 
    
    // set rates for the file loop
    //
    hi.setXferLength (nfft);      // read window size
    // Reads advance by keep while each read spans nfft, so successive frames overlap by over
    // samples.
    hi.setConsLength (keep);      // space left when writing
    
    // allocate FFT storage buffers
    //
    dbw = new Data ("CF",nbins);  // window
    dbf = new Data ("CF",nbins);  // filter
    dbm = new Data ("CF",nfft);   // multiplex
    
    return (0);
  }

  public int process () {

    // check for new FIR
    //
    if (hf.avail () > 0.) loadFilter ();
    
    // set up /PAD
    //
    dbw.setSPA(hi.spa);
    if (pad1 > 0) {
      DataOp.zero (dbw,0,pad1);
      // The data read lands after the zero prefix; boff is in bytes, hence the bpe factor.
      dbw.boff = pad1 * dbw.bpe;
      hi.setXferLength (nfft-pad1);
      hi.setConsLength (keep-pad1);
    }
    
    // read data
    //
    int n;
    n = hi.read (dbw); if (n == 0) return (-1);
    // Fewer than over samples cannot give a single valid output point.
    if (n < over) return (9);

    // restore the file rates after /PAD
    //
    if (pad1 > 0) {
      dbw.boff = 0;
      hi.setXferLength (nfft);
      hi.setConsLength (keep);
      n    += pad1;
      // The prefix is used up keep points per frame, so a prefix longer than keep carries into the
      // next frames.
      pad1  = Math.max (0,pad1-keep);
    }

    // fill an entire FFT frame
    //
    if (n < nfft) {
      DataOp.zero (dbw,n,nfft-n);
      // The tail is zero-filled; pad2 adds trailing outputs from it but never past the frame
      // length.
      n = Math.min (nfft,n + pad2); // cannot exceed nfft
    }

    // do FFT
    //
    if (cxm && hi.spa == 1) DataOp.cmplx(dbw,dbw,nfft,33); //real to complex
    // In /MUX the real input at the time of each output (over+bias points on in the frame) is
    // saved into the even slots of dbm before the FFT overwrites dbw, and the filtered result goes
    // into the odd slots, so each output is a complex pair of input and filtered value.
    if (mux)                DataOp.copy (dbw,(over+bias)*4,4,dbm,0,8,4,n-over);
    fft.work (dbw);  
    dbw.setSPA(2);  //now that we did the transform, set for complex.
    
    // do multiply
    //
    DataOp.mul (dbw, dbf, dbw, nbins, 546);

    // inverse FFT
    //
    ifft.work (dbw);
    
    // write it out
    //
    if (mux) { // note, OVERRIDES the /PAD logic for biasing
      dbw.setSPA(1);
      DataOp.copy (dbw, 0, 4, dbm, 4, 8, 4, n-over);
      ho.write (dbm,n-over);
    } else {
      dbw.setSPA(ho.spa);
      ho.write (dbw,n-over);        // write w0   
    }
  
    return (0);
  }
  
  public int close () {
    fft.free ();
    ifft.free ();
    hi.close ();
    hf.close ();
    ho.close ();
    return (0);
  }

  /**
   * The FIR is scaled, then wrapped circularly: taps 0..over-1 go to the end of the frame and tap
   * over to index 0, so the filter is not delayed and only the first n-over outputs of each frame
   * are valid.
   */
  private void loadFilter () {
    
    float  fscale = (float)scale;

    dbw.setSPA(hf.spa);  //make sure the data setup is correct.
    hf.read (dbw,nfir);

    if (MA.find ("/SCALE")) {
      float cscale = MA.getF ("/SCALE");
      fscale *= cscale;
    }
    
    Data dbs = new Data (fscale);
    DataOp.mul (dbw,dbs,dbw,nfir);
    
    dbf.setSPA(hf.spa);
    DataOp.zero(dbf,0, nfft);
    DataOp.copy (dbw, 0, dbf, nfft - over, over);
    DataOp.copy (dbw, over,dbf,0,1);

    // real to complex if needed
    //
    if (cxm && hf.spa == 1) DataOp.cmplx(dbf,dbf,nfft,33);

    // fft
    //
    fft.work (dbf);  
    dbf.setSPA(2);  //now that we did the transform, set for complex.
  }
  public int getNFft () { return (nfft); }
  public void setNFft (int value) { 
    // Storing the value and setting state 7 makes the new size take effect through a fresh open.
    MA.put("/NFFT", ""+value);
    setState(7);
  }
  
// -------------------------------------------------------------------------------
/*!Use the primitive FDFILTER to do convolution of FIR filters with another
dataset using multiplication done in the frequency domain.

<p>FDFILTER convolves a given FIR data file with the input data file, writing the 
output of the convolution to another file. 
The FIR data file may be complex (S2,C2) or real (S1,C1).

<p>The number of points in the FFT for FDFILTER is specified by the keyword /NFFT.
The input is read in overlapping blocks of NFFT points, each consuming NFFT minus
the FIR length plus one points.

<p>The offset or bias term (round of XStart/XDelta of the FIR file) is used to
adjust the output start.

<p>The ntaps of the filter should be less than /NFFT 
*/
// ----------------------------------------------------------------------------------
  
}
