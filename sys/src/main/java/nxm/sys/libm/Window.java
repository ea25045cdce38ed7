package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Window functions for spectral analysis and filter design.
 *
 * <p>A window is a sum of cosines, w[i] = a0 - a1*cos(x) + a2*cos(2x) - a3*cos(3x), with
 * x = 2*pi*i/N for the periodic form (a positive size, as used in front of an FFT) and
 * x = 2*pi*i/(N-1) for the symmetric form (a negative size, as used for filter taps). The
 * names may be abbreviated (HANN, BLAC, ...); the first name in {@link #nameList} that starts
 * with the given text is used.</p>
 */
public class Window implements Constants {

  /** The window names, in the order in which abbreviations are matched */
  public static final String nameList = "HANNING,HAMMING,BLACKMAN,BH61,BH67,BH74,BH92,BARTLETT,WELCH,FLATTOP,RECTANGULAR,NONE";

  /** Cosine coefficients (a0, a1, a2, a3) for the names of nameList that are cosine sums */
  private static final double[][] COEFS = {
    {0.5, 0.5, 0, 0},                         // HANNING
    {0.54, 0.46, 0, 0},                       // HAMMING
    {0.42, 0.5, 0.08, 0},                     // BLACKMAN
    {0.44959, 0.49364, 0.05677, 0},           // BH61: 3-term Blackman-Harris, -61 dB sidelobes
    {0.42323, 0.49755, 0.07922, 0},           // BH67: 3-term Blackman-Harris, -67 dB
    {0.40217, 0.49703, 0.09892, 0.00188},     // BH74: 4-term Blackman-Harris, -74 dB
    {0.35875, 0.48829, 0.14128, 0.01168},     // BH92: 4-term Blackman-Harris, -92 dB
  };

  /** @return the full window name for name (any case, may be abbreviated), or null */
  public static String find (String name) {
    if (name == null) return null;
    String u = name.trim().toUpperCase();
    if (u.length() == 0) return null;
    // Prefixes match in nameList order, so "HA" gives HANNING rather than HAMMING, "B" gives
    // BLACKMAN and "BH" gives BH61.
    for (String n : nameList.split(",")) if (n.startsWith(u)) return n;
    return null;
  }

  /**
   * Builds a window.
   * @param name the window name (see nameList; may be abbreviated)
   * @param size the number of points; a negative size gives the symmetric form of -size points
   * @param scale the factor every point is multiplied by
   * @return the window, or null if name is not a window name
   */
  public static float[] get (String name, int size, double scale) {
    String n = find(name);
    if (n == null) return null;
    boolean sym = size < 0;
    int len = Math.abs(size);
    float[] w = new float[len];
    // Math.max keeps div at least 1, so a size of -1 gives x of 0 rather than 0/0. A periodic
    // HANNING of 4 gives 0, 0.5, 1, 0.5, and a size of -4 gives 0, 0.75, 0.75, 0.
    double div = sym ? Math.max(len-1, 1) : Math.max(len, 1);
    // ic is used only in the default branch, which only the first seven names reach, so the rows
    // of COEFS must stay in the order of those names.
    int ic = java.util.Arrays.asList(nameList.split(",")).indexOf(n);
    for (int i = 0; i < len; i++) {
      double x = TWOPI * i / div;
      double v;
      switch (n) {
        case "BARTLETT": v = 1.0 - Math.abs(2.0*i/div - 1.0); break;
        case "WELCH":    { double t = 2.0*i/div - 1.0; v = 1.0 - t*t; break; }
        case "FLATTOP":  v = 0.21557895 - 0.41663158*Math.cos(x) + 0.277263158*Math.cos(2*x)
                             - 0.083578947*Math.cos(3*x) + 0.006947368*Math.cos(4*x); break;
        case "RECTANGULAR":
        case "NONE":     v = 1.0; break;
        default: {
          double[] a = COEFS[ic];
          v = a[0] - a[1]*Math.cos(x) + a[2]*Math.cos(2*x) - a[3]*Math.cos(3*x);
        }
      }
      w[i] = (float)(v*scale);
    }
    return w;
  }
}
