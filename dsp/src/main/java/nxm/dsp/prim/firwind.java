package nxm.dsp.prim;

import nxm.dsp.lib.FilterFIR;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.libm.Fft;

/***************************************************************************

  Class:         firwind

  Description:   Primitive to generate windowed FIR filters

  Includes:      LOW, HIGH, BAND, STOP

***************************************************************************/

public class firwind extends Primitive {
  @Deprecated
  public static final String  typeList =  "LowPass,HighPass,BandPass,StopBand";
  @Deprecated
  public static final int     LOW      =        1;
  @Deprecated
  public static final int     HIGH     =        2;
  @Deprecated
  public static final int     BAND     =        3;
  @Deprecated
  public static final int     STOP     =        4;

  public int open () {
    int _type  = MA.getSelectionIndex ("TYPE", "LowPass,HighPass,BandPass,StopBand",0);
    // The selection index starts at 1 while enum values start at 0.
    FilterFIR.FilterType type = FilterFIR.FilterType.values()[_type-1];
    String   wname = MA.getS ("WIND");                    // string, window function
    int        ntap = MA.getL ("NTAP");                    // # taps in filter
   
    double freqF = MA.getD ("FREQF");                  // real, outer frequency
    double freq1 = MA.getD ("FREQ1");                  // real, first frequency
    double freq2 = MA.getD ("FREQ2");                  // real, second frequency
    double scale = MA.getD ("/SCALE",1.);              // real, scale
    
    boolean sym  = MA.getState ("/SYM");               // state, symmetric
    boolean fsym = MA.getState ("/FILTER_SYM",false);  // state, filter_sym
    boolean cx   = MA.getState ("/CMPLX");             // state, complex

    // adjust NTAP to a valid FFT size
    ntap = Fft.validSize (ntap,cx?2:1);
    int          spa = cx ? 2 : 1;                     // samples per vector
    int         mtap = sym? (ntap-1):ntap;           // ntaps of the OUTPUT file
    double       delta = 0.5/freqF;                    // output delta

    // open the data file as we use it directly
    //
    DataFile ho = MA.getDataFile("OUT", "1000", cx?"CF":"SF", 0);
    ho.setSize (mtap);
    ho.setXStart (-0.5*delta*(sym? mtap-1:ntap));
    ho.setXDelta (delta);
    ho.open (2);

    FilterFIR f = new FilterFIR(M,type,ntap,freq1,freq2,freqF,cx,fsym,wname,scale);

    Data filt = new Data(f.makeFilter(ntap+2),spa);
    // /SYM skips the first sample, so ntap-1 taps are written.
    if (sym) filt.boff = filt.bps*spa;// move 1 sample (nxm Data has samplesPerVector compensation)

    ho.write (filt, mtap);
    ho.close ();
    return (9);
  }


  @Deprecated
  public static void generate (int type, int ntap, double f1, double f2, float[] wind, float[] filt, boolean cx) {

    // The complex case mirrors bins from the top down to build negative frequencies; the real case
    // holds ntap+1 floats for the half spectrum.
    int n = cx ? ntap*2 : ntap+1;
    for (int i=0; i<n; i++) filt[i] = 0.f;
    int bin1,bin2;

    bin1 = ((int) (0.5*ntap*f1) + 1) * 2;

    if (type == BAND || type == STOP ) {
      if (f2 == 0) f2 = 1.0;
      bin2 = ((int) (0.5*ntap*f2) + 1) * 2;
    } else
      bin2 = ntap+1;

    if (type == LOW )						// low pass
      for (int i=0; i<bin1; i+=2) {
	filt[i] = 1.0f;
	if (cx) filt[n-i] = 1.0f;
      }

    if (type == HIGH)						// high pass
      for (int i=bin1; i<bin2; i+=2) {
	filt[i] = 1.0f;
	if (cx) filt[n-i] = 1.0f;
      }

    if (type == BAND)						// band pass
      for (int i=bin1; i<bin2; i+=2) filt[i] = 1.0f;

    if (type == STOP)						// stop band, lower part
      for (int i=0; i<bin1; i+=2) filt[i] = 1.0f;

    if (type == STOP)						// stop band, upper part
      for (int i=bin2; i<n; i+=2) filt[i] = 1.0f;

    // Negating every other bin is the same as a half-length circular shift, which centers the
    // impulse response after the inverse FFT.
    for (int i=2; i<n; i+=4) filt[i] = -filt[i];

    Fft.process(filt, ntap, 0x10 | (cx?2:65));
    if (cx)
      for (int i=0; i<ntap; i++) {
	filt[i+i+0] *= wind[i];
	filt[i+i+1] *= wind[i];
      }
    else
      for (int i=0; i<ntap; i++) filt[i] *= wind[i];
  }


}
