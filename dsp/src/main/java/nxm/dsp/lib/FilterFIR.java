package nxm.dsp.lib;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.libm.Fft;

/**
 * Class used to represent and manipulate digital Finite Impluse Response filters.
 * <p>
 * Manipulate existing filters, create and store filter descriptions and methods to create
 * the actual filter to use in processing.
 */
@InternalUseOnly("since initial version")
public class FilterFIR
{
  private final Midas midas;

  private FilterType type;
  private int        ntaps;
  private double     freq1;
  private double     freq2;
  private double     freqF;
  private boolean    complex;
  private boolean    symmetric;
  private String     windowName;
  private double     scaleFact;

  /**
   * Defines the type of filter.
   */
  public enum FilterType { LowPass, HighPass, BandPass, StopBand }

  /**
   * Constructor.
   *
   * @param   midas         Midas context to use.
   * @param   type          The type of filter to create.
   * @param   ntaps         Number of filter taps ==> filter length.
   * @param   freq1         Lower transition edge for filter.
   * @param   freq2         Upper transition edge for band pass filter.
   *                        Not used for other filter types.
   * @param   freqF         Nyquist folding frequency.
   * @param   complex       <code>True</code> to create a complex filter and false
   *                        for a real filter.
   * @param   symmetric     Use symmetric versus non-symmetric filter.
   *                        Symmetric filters are <code>ntaps</code> long and
   *                        non-symmetric filters are <code>ntaps+1</code> long.
   * @param   windowName    Name of the windowing function to use, or <code>null</code> for none.
   * @param   scaleFact     Amplitude scaling to apply.
   *
   * @throws  MidasException    If <code>type</code> is <code>null</code> or the given
   *                            frequency parameters are not realistic.
   */
  public FilterFIR(final Midas midas, final FilterType type, final int ntaps,
                           final double freq1, final double freq2, final double freqF,
                           final boolean complex, final boolean symmetric, final String windowName, final double scaleFact) {

    // A null context falls back to the shared Midas context, so warnings and window lookups always
    // have a context to use.
    this.midas = midas != null ? midas : Shell.getSharedMidasContext();

    this.type        = type;
    this.ntaps       = ntaps;
    this.freq1       = freq1;
    this.freq2       = freq2;
    this.freqF       = freqF;
    this.complex     = complex;
    this.symmetric   = symmetric;
    // A null window name is stored as "NONE" so later window lookups never receive null;
    // setWindowName keeps the same rule.
    this.windowName  = windowName == null ? "NONE" : windowName;
    this.scaleFact   = scaleFact;

    // Validation runs last, after every field is assigned, because it reads the stored fields
    // rather than the arguments.
    validate();
  }

  /**
   * Validate the filters passed to the constructor for allowed parameter values.
   *
   * @throws  MidasException Should parameters not be valid.
   */
  private void validate() {

    // The constructor is the only place a null type is rejected; setFilterType accepts null, and a
    // later validate, getBandwidth or makeFilter call then fails.
    if (type == null)
      throw new MidasException("Unknown filter type: null");

    // Frequency order for Band pass or Band stop
    //      freq1 < freq2 < freqF   and   freq1 > 0 as no negative frequencies.
    //     -freq1 > -freq2 > -freqF  ==> reversal of complex conjugate frequencies
    if (complex) {
      // Complex filters accept freq1 anywhere in -freqF..+freqF, because negative frequencies are
      // meaningful for complex data.
      if (freq1 < -freqF)
        throw new MidasException("Transition criteria (freq1 >= -freqF) not met, given freq1=" +freq1+ ", freqF="+freqF);
      if (freq1 > freqF)
        throw new MidasException("Transition criteria (freq1 <= +freqF) not met, given freq1=" +freq1+ ", freqF="+freqF);
    }
    else {
      // Real filters have no negative frequencies, so freq1 must lie in 0..freqF.
      if (freq1 < 0.0)
        throw new MidasException("Transition criteria (freq1 >= 0.0) not met, given freq1=" +freq1);
      if (freq1 > freqF)
        throw new MidasException("Transition criteria (freq1 <= freqF) not met, given freq1=" +freq1+ ", freqF="+freqF);
    }

    // Frequency order for Band pass or Band stop
    //      freq1 < freq2 < freqF   and   freq1 > 0 as no negative frequencies.
    if (type == FilterType.BandPass || type == FilterType.StopBand) {
      // freq2 is checked only for two-edge types; for LowPass and HighPass it is ignored and may
      // hold any value.
      if (freq2 < freq1)
        throw new MidasException("Transition criteria (freq2 >= freq1) not met, given freq1=" +freq1+ ", freq2="+freq2);
      if (freq2 > freqF)
        throw new MidasException("Transition criteria (freq1 <= freqF) not met, given freq2=" +freq2+ ", freqF="+freqF);
    }
  }

  /**
   * Initialize a band pass filter for the specified parameters.
   *
   * @param  midas       Midas context to use.
   * @param  ntaps       Number of filter taps.
   * @param  cfreq       Normalized center frequency, in range:  -1.0 to +1.0.
   * @param  bw          Normalized bandwidth in range: 0 to 2.0.
   * @param  nyquist     Normalized Nyquist frequency and should be in range:  0.0 to 1.0.
   * @param  dec         Decimation factor.
   * @param  complexOut  True to allow negative frequencies down to <code>-nyquist</code>.
   * @param  complex     True  to allow complex filters.
   *                     False for only real filters!
   * @param  symmetric   True  to create a symmetric filter,
   *                     False to create a non-symmetric filter.
   * @param  windowName  Name of the windowing function to apply.
   * @param  scaleFact   Amplitude scaling to apply.
   *
   * @return  New FilterFIR object for the filter.
   */
  @InternalUseOnly
  public static FilterFIR initBandPass(Midas midas, final int ntaps,
                          final double cfreq, double bw,
                          final double nyquist, final int dec,
                          final boolean complexOut, final boolean complex,
                          final boolean symmetric, final String windowName,
                          final double scaleFact)
  {
    if (midas == null)
      midas = Shell.getSharedMidasContext();

    final double fmax = nyquist;
    final double fmin = complexOut ? -nyquist : 0.0;

    // Limit bandwidth to available for the given nyquist range and decimation.
    final double maxBW = (fmax - fmin);
    // The requested bandwidth is capped at the full span divided by the decimation. For example,
    // complexOut with nyquist 1.0 and dec 4 gives a span of 2.0 and a cap of 0.5.
    if (bw > (maxBW / dec)) {
      midas.warning("Bandwidth limited to output bandwidth");
      bw = maxBW / dec;
    }

    // The band is centred on cfreq. With cfreq 0.2 and bw 0.4 this gives freq1 0.0 and freq2 0.4.
    double freq1 = cfreq - bw / 2.0;
    double freq2 = cfreq + bw / 2.0;
    final double freqF = nyquist;

    // A band running past either edge is shifted rather than trimmed, so its width bw is kept.
    // This works because bw never exceeds the span after the cap above. The lower edge is checked
    // first, so when both edges fall outside, the upper-edge shift wins.
    if (freq1 < fmin) {
      freq1 = fmin;
      freq2 = fmin + bw;
      midas.warning("Filter adjusted to fit in available input bandwidth "+freq1+ " to "+freq2);
    }

    if (freq2 > fmax) {
      freq1 = fmax - bw;
      freq2 = fmax;
      midas.warning("Filter adjusted to fit in available input bandwidth "+freq1+ " to "+freq2);
    }

    // The band is built with complexOut limits, but validation uses the separate complex flag. If
    // complexOut is true and complex is false, a negative freq1 is rejected by validate.
    return new FilterFIR(midas, FilterType.BandPass, ntaps, freq1, freq2, freqF, complex, symmetric, windowName, scaleFact);
  }


  /**
   * Return a String description of this filter.
   *
   * @return String description of this filter.
   */
  @Override
  public String toString() {
    return "FilterFIR: FilterType="+type +" NTaps="+ntaps +" Freq1="+ freq1 +" Hz Freq2="+ freq2 +" Hz FoldingFreq="+ freqF + " Hz Complex="+complex +" Symmetric="+symmetric +" WindowName="+windowName +" ScaleFactor="+scaleFact;
  }

  /**
   * Return a filter for the specified setting in the selected input order.
   * If the filter was requested as <code>NonSymmetric</code>, then return a filter with N+1
   * taps where N is the number requested on construction.
   *
   * @return  Array of <code>float[]</code> in dim=1 listed as real and imaginary pairs, for a complex
   *          filter, or all real values for a non complex filter.
   *
   * @throws MidasException Should unable to generate the filter.
   */
  public float[] makeFilter() {
    return makeFilter(0);
  }

  /**
   * Return a filter for the specified setting in the selected input order.
   * If the filter was requested as <code>NonSymmetric</code>, then return a filter with N+1
   * taps where N is the number requested on construction.
   *
   * @param  minLen  Minimum filter length to return, zero padded.
   *
   * @return  Array of <code>float[]</code> in dim=1 listed as real and imaginary pairs, for a complex
   *          filter, or all real values for a non complex filter.
   *
   * @throws MidasException Should unable to generate the filter.
   */
  public float[] makeFilter(final int minLen) {

    // Pull in our window and apply it to the components later.
    final Data dbw = DataOp.getWindow(windowName, ntaps, scaleFact / ntaps, midas);
    // The float copy obtained here is released by dbw.uncast near the end of this method; no other
    // code holds it.
    final float[] wind = dbw.castF(true);

    // Work with arrays of complex frequency for getting correct frequency values.
    final int off = symmetric ? -2 : 0;
    // The spectrum is held as interleaved real/imaginary pairs, so each bin takes two floats. The
    // non-symmetric form has one extra bin, and the symmetric form shifts bin indices back one
    // bin.
    final int len = symmetric ? ntaps*2 : (ntaps+1)*2;

    // minLen only adds zero padding past the filter; it never shortens the array below len.
    final float[] filt = new float[Math.max(minLen, len)];

    final double f1 = freq1 / freqF;
    final double f2 = freq2 / freqF;

    // Edges become even float indices, i.e. bin*2. For example, ntaps 32 and f1 0.25 give
    // (int)(4.0)+1 = bin 5, index 10.
    int bin1 = ((int)(0.5 * ntaps * f1) + 1) * 2;
    // A zero f2 is treated as 1.0, the folding frequency. One-edge types set bin2 to ntaps+2, the
    // bin just past the folding frequency.
    int bin2 = (type == FilterType.BandPass || type == FilterType.StopBand) ?
        ((int)(0.5 * ntaps * (f2 == 0.0 ? 1.0 : f2)) + 1) * 2
        : (ntaps+2);

    // Offsets and adjusting freq indexes for symmetric vs non-symmetric
    bin1 += off;
    bin2 += off;

    // Finite Impulse Response (FIR) filter to be convoluted with data!
    // Sign of filter is changed to facilitate MIDAS FFT routines.
    // Window the results to reduce any edge effects.
    int flags;

    // A negative bin1 is possible only for complex filters with a negative freq1. It is mirrored
    // to positive bins, and the filter type is swapped to its complement, since passing the
    // mirrored band is equivalent. This field change is permanent, so the stored type changes
    // after this call.
    while (complex && bin1 < 0) {
      final int _bin1 = bin1;
      final int _bin2 = bin2;

      // Negative frequencies folded to positive, reverse
      // filter type on folding frequency.
      //
      // Use negative frequencies of 0 to -len with negative
      // offsets in bin1.
      switch (type) {
      case LowPass:   bin1 = len - _bin1; type = FilterType.HighPass;  break;
      case HighPass:  bin1 = len - _bin1; type = FilterType.LowPass;   break;
      case BandPass:  bin1 = _bin2; bin2 = 2*ntaps + _bin1; type = FilterType.StopBand; break;
      case StopBand:  bin1 = _bin2; bin2 = 2*ntaps + _bin1; type = FilterType.BandPass;  break;
      }
    }

    // Any bin range that is still out of order or out of bounds after folding is rejected here,
    // before any loop writes into filt.
    if (bin1 < 0 || bin1 > bin2 || bin2 > len)
      throw new MidasException("Can not create "+type+" filter for "+
                "freq1="+freq1+" Hz freq2="+freq2+" Hz freqF="+freqF+" Hz.");

    if (complex) {
      // These flag values select the complex or real transform mode in Fft.process and must match
      // the data layout built below.
      flags = 18;
      final int n = ntaps*2;
      switch (type) {
      case LowPass:   // Filter only positive frequency bins 0 to N/2-1
        for (int i=0; i<bin1; i+=2) {
          filt[i]   = 1.0f;
          // Each bin is mirrored about n, so the response is symmetric about zero frequency.
          if (n-i < filt.length) filt[n-i] = 1.0f;
        }
        break;
      case HighPass:  // Filter only folded frequency bins N/2+1 to N-1
        for (int i=bin1; i<bin2; i+=2) {
          filt[i]   = 1.0f;
          if (n-i < filt.length) filt[n-i] = 1.0f;
        }
        break;
      case BandPass:  // Filter positive frequency band.
        for (int i=bin1; i<bin2; i+=2) {
          filt[i]   = 1.0f;
        }
        break;
      case StopBand:  // Filter positive and negative frequencies except for selected band.
        // Positive frequencies 0 to N/2-1
        for (int i=0; i<bin1; i+=2) {
          filt[i]   = 1.0f;
        }
        // Folded frequencies N/2 to N
        for (int i=bin2; i<n; i+=2) {
          filt[i]   = 1.0f;
        }
        break;
      }
    }
    else {
      flags = 81;

      // For real filters, n = ntaps+1 is the upper bound for StopBand bins; it is compared against
      // even float indices.
      final int n = ntaps+1;
      switch (type) {
      case LowPass:   // Filter only positive frequency bins 0 to N/2-1
        for (int i=0; i<bin1; i+=2) filt[i] = 1.0f;
        break;
      case HighPass:  // Filter only positive frequency bins N/2+1 to N-1
        for (int i=bin1; i<bin2; i+=2) filt[i] = 1.0f;
        break;
      case BandPass:  // Filter positive frequency band.
        for (int i=bin1; i<bin2; i+=2) filt[i] = 1.0f;
        break;
      case StopBand:  // Filter positive frequencies except for a selected band.
        for (int i=0; i<bin1; i+=2) filt[i] = 1.0f;
        for (int i=bin2; i<n; i+=2) filt[i] = 1.0f;
        break;
     }
    }

    // Change sign for FFT
    for (int i=2; i<len; i+=4)
      filt[i] = -filt[i];

    // Generate filter taps
    Fft.process(filt, ntaps, flags);

    // Apply the window after creating the filter iteslf
    if (complex) {
      int j=0;
      // Only the first ntaps taps are windowed. A non-symmetric filter's extra tap and any minLen
      // padding are left as the FFT produced them.
      for (int i=0; i<ntaps; i++) {
        filt[j++] *= wind[i];
        filt[j++] *= wind[i];
      }
    }
    else {
      int j=0;
      for (int i=0; i<ntaps; i++)
        filt[j++] *= wind[i];
    }

    // Return the window to the SM and cleanup array.
    dbw.uncast(wind, false);

    return filt;
  }


  /**
   * Return the fiter type.
   *
   * @return FilterType enum.
   */
  public FilterType getFilterType() {
    return this.type;
  }

  /**
   * Return the number of taps for the filter.
   *
   * @return Number of taps.
   */
  public int getNTaps() {
    return this.ntaps;
  }

  /**
   * Return the first transition edge.
   *
   * @return Frequency in Hertz.
   */
  public double getFreq1() {
    return this.freq1;
  }

  /**
   * Return the second transition edge for band pass filters.
   *
   * @return Frequency in Hertz.
   */
  public double getFreq2() {
    return this.freq2;
  }

  /**
   * Return the Nyquist folding frequency.
   *
   * @return Frequency in Hertz.
   */
  public double getFoldingFreq() {
    return this.freqF;
  }

  /**
   * Is this a complex filter.
   *
   * @return <code>True</code> when the filter is complex.
   */
  public boolean getComplex() {
    return this.complex;
  }

  /**
   * Is this a symmetric filter.
   *
   * @return <code>True</code> when the filter is symmetric.
   */
  public boolean getSymmetric() {
    return this.symmetric;
  }

  /**
   * Window function applied.
   *
   * @return String name of the applied window.
   */
  public String getWindowName() {
    return this.windowName;
  }

  /**
   * Scaling applied to the filter data.
   *
   * @return Filter scaling amplitude.
   */
  public double getScaleFactor() {
    return this.scaleFact;
  }


  /**
   * Set the fiter type.
   *
   * @param filterType FilterType enum.
   */
  public void setFilterType(final FilterType filterType) {
    this.type = filterType;
  }

  /**
   * Set the number of taps for the filter.
   *
   * @param nTaps Number of taps.
   */
  public void setNTaps(final int nTaps) {
    this.ntaps = nTaps;
  }

  /**
   * Set the first transition edge.
   *
   * @param freq1 Frequency in Hertz.
   */
  public void setFreq1(final double freq1) {
    this.freq1 = freq1;
  }

  /**
   * Set the second transition edge for band pass filters.
   *
   * @param freq2 Frequency in Hertz.
   */
  public void setFreq2(final double freq2) {
    this.freq2 = freq2;
  }

  /**
   * Set the Nyquist folding frequency.
   *
   * @param freqF Frequency in Hertz.
   */
  public void setFoldingFreq(final double freqF) {
    this.freqF = freqF;
  }

  /**
   * Is this a complex filter.
   *
   * @param complex True for a complex filter.
   */
  public void setComplex(final boolean complex) {
    this.complex = complex;
  }

  /**
   * Is this a symmetric filter.
   *
   * @param symmetric True for symmetric filters.
   */
  public void setSymmetric(final boolean symmetric) {
    this.symmetric = symmetric;
  }

  /**
   * Window function applied.
   *
   * @param windowName String name of the applied window.
   */
  public void setWindowName(final String windowName) {
    this.windowName = windowName == null ? "NONE" : windowName;
  }

  /**
   * Scaling applied to the filter data.
   *
   * @param scaleFactor Filter scaling factor.
   */
  public void setScaleFactor(final double scaleFactor) {
    this.scaleFact = scaleFactor;
  }


  /**
   * Return the filter bandwidth for the defined frequencies.
   *
   * @return  (freq2-freq1)/2 for band pass and stop band filters, NaN otherwise.
   */
  public double getBandwidth() {
    // The value returned is half the band width, not the full width.
    switch(type) {
      case LowPass:   return Double.NaN;
      case HighPass:  return Double.NaN;
      case BandPass:  return 0.5*(freq2 - freq1);
      case StopBand:  return 0.5*(freq2 - freq1);
    }
    // This line is reached only when type is null.
    throw new AssertionError("Unknown type "+type);
  }

  /**
   * Return the filter center frequency for the defined frequencies.
   *
   * @return  Center frequency in Hertz.
   */
  public double getCenterFreq() {
    // The value is meaningful only when freq2 has been set, which means the two-edge types.
    return 0.5 * (freq1 + freq2);
  }

  /**
   * Return the filter average delay
   *
   * @param  xDelta  Independent axis Delta step in seconds.
   *
   * @return  Delay in seconds.
   */
  public double getDelay(final double xDelta) {
    // The delay is half of ntaps-2 samples. For example, 34 taps at xDelta 0.001 give a delay of
    // 0.016 s.
    return (ntaps-2) / 2.0 * xDelta;
  }

  /**
   * Set the filter frequency for the defined Filter Type.
   * This method checks for allowed frequency ranges
   * specific to the defined Filter Type.
   *
   * @param freq1  First frequency in Hertz.
   * @param freq2  Second frequency in Hertz, for a Band Pass or Stop Band filter.
   * @param freqF  Nyquist folding frequency.
   */
  public void setFreq(double freq1, double freq2, double freqF) {
    this.freq1 = freq1;
    this.freq2 = freq2;
    this.freqF = freqF;
    // Only this setter validates. The other setters can leave the filter in a state that
    // makeFilter rejects.
    validate();
  }
}
