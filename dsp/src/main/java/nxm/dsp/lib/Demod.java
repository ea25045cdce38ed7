/*
 * Demodulates interleaved I/Q sample pairs into one output value per pair, configured through
 * set() with MODULATION, ALGORITHM and FULLSCALE. process() views the byte buffers as float or
 * short arrays and runs either the floating-point path, which dispatches on mode, or the integer
 * lookup-table path, then writes the results back. The tables depend on the mode, so changing the
 * modulation rebuilds them. The pass counter and the last-value fields carry state between calls,
 * which lets differential output span block boundaries.
 */
package nxm.dsp.lib;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.MPULib;

/**
 * This class implements algorithms for signal demodulation algorithms.
 */
public class Demod extends MPULib {

  /**
   * Holds one of the AM..QPSK constants; read by processSTD and by lutval when tables are built.
   */
  private int mode;
  private int alg;
  /**
   * Counts process() calls; while it is 0 the first differential output has no real predecessor.
   */
  private int pass;
  /**
   * FM and PM scale their output by fullScale/(2π), so a phase of ±π maps to ±fullScale/2.
   */
  private double fullScale;
  private boolean lut;
  /**
   * When set, output is the difference of successive values; only FM sets it.
   */
  private boolean diff;
  /**
   * When set, processFPGA folds the quadrant bits into its output; FM and PM set it.
   */
  private boolean quad;

  /**
   * Entries follow the numeric constants, so the 1-based position of a name equals its code.
   */
  public static final String modeList = "AM,FM,PM,LSB,USB,CW,PSK,QPSK";

  public static final int AM = 1;
  public static final int FM = 2;
  public static final int PM = 3;
  public static final int LSB = 4;
  public static final int USB = 5;
  public static final int CW = 6;
  public static final int PSK = 7;
  public static final int QPSK = 8;

  public static final String algList = "STD,LUT";

  public static final int STD = 1;
  public static final int LUT = 2;

  /**
   * The L and D prefixes match the toL() and toD() conversions used by set().
   */
  public static final String keyList =
      "L:MODULATION,L:ALGORITHM,D:FULLSCALE";

  /**
   * Execute a command set.
   */
  public void set(String id, Data value) {
    // diff and quad are derived here, and initFPGA always rebuilds its tables because lutval reads
    // mode; the LUT tables are rebuilt only when that algorithm is active.
    if(id.equals("MODULATION")) {
      mode = value.toL();
      diff = mode == FM;
      quad = (mode == FM) || (mode == PM);
      initFPGA();

      if(lut) {
        initLUT();
      }
    } else if(id.equals("FULLSCALE")) {
      fullScale = value.toD();
    } else if(id.equals("ALGORITHM")) {
      alg = value.toL();
      lut = alg == LUT;

      if(lut) {
        initLUT();
      }
    } else {
      super.set(id, value);
    }
  }

  /**
   * Execute a command get.
   */
  public Data get(String id, byte type) {
    if(id.equals("KEYS")) {
      return new Data(keyList);
    } else if(id.equals("MODULATION")) {
      return new Data(mode);
    } else if(id.equals("MODULATIONS")) {
      return new Data(modeList);
    } else if(id.equals("FULLSCALE")) {
      return new Data(fullScale);
    } else if(id.equals("ALGORITHM")) {
      return new Data(alg);
    } else if(id.equals("ALGORITHMS")) {
      return new Data(algList);
    } else {
      return super.get(id, type);
    }
  }

  /**
   * a holds n I/Q pairs (2n values) and b receives n outputs; the return value is n, or -1 from
   * processSTD for modes it does not handle.
   */
  public int process(byte a[], int n, byte b[], int nb) {
    if(lut) {
      short ai[] = Convert.castI(a, true);
      short bi[] = Convert.castI(b, false);

      n = processLUT(ai, bi, n);

      Convert.uncast(ai, a, false);
      Convert.uncast(bi, b, true);
    } else {
      float af[] = Convert.castF(a, true);
      float bf[] = Convert.castF(b, false);

      n = processSTD(af, bf, n);

      Convert.uncast(af, a, false);
      Convert.uncast(bf, b, true);
    }

    pass++;

    return n;
  }

  public int processSTD(float a[], float b[], int n) {
    // LSB, USB, CW and QPSK fall to the default case and return -1.
    switch(mode) {
      case AM:
        processAM(a, b, n);
        break;
      case FM:
        processFM(a, b, n);
        break;
      case PM:
        processPM(a, b, n);
        break;
      case PSK:
        processPSK(a, b, n);
        break;
      default:
        n = (-1);
        break;
    }

    return n;
  }

  private void processAM(float[] fbi, float fbo[], int n) {
    int i, j;
    float fr, fi;

    // i counts outputs while j advances two inputs per pass. For example, the pair (3, 4) gives 5.
    for(i = 0, j = 0;i < n;) {
      fr = fbi[j++];
      fi = fbi[j++];
      fbo[i++] = (float)Math.sqrt(fr * fr + fi * fi);
    }
  }

  /**
   * To accomplish FM demodulation, we take the phase difference between the
   * current sample and the previous sample.
   */
  private float valueLast;

  /**
   * The phase step is wrapped into [-π, π). For example, a last phase of 3.0 and a current phase
   * of -3.0 differ by -6.0, which is below -π, so 2π is added to give about 0.283.
   */
  private void processFM(float[] fbi, float fbo[], int n) {
    int i, j;
    float fr, fi;
    final float bound = (float)(Math.PI);
    final float bound2 = 2.0f * bound;
    final float scale =
        (float)(fullScale / (2.0 * Math.PI));
    float value, fp;

    for(i = 0, j = 0;i < n;) {
      fr = fbi[j++];
      fi = fbi[j++];
      value = getPhase(fr, fi);
      fp = (value - valueLast);
      if(fp >= bound) {
        fp -= bound2;
      } else if(fp < -bound) {
        fp += bound2;
      }
      fbo[i++] = fp * scale;
      valueLast = value;
    }

    // valueLast starts at 0, so the first step of the first block is the raw phase; it is
    // overwritten with the second output.
    if(pass == 0) {
      fbo[0] = fbo[1];
    }
  }

  private void processPM(float[] fbi, float fbo[], int n) {
    int i, j;
    float fr, fi;
    final float scale =
        (float)(fullScale / (2.0 * Math.PI));

    for(i = 0, j = 0;i < n;) {
      fr = fbi[j++];
      fi = fbi[j++];
      // atan2 lies in [-π, π], so the output stays within ±fullScale/2.
      fbo[i++] = scale * getPhase(fr, fi);
    }
  }

  private void processPSK(float[] fbi, float fbo[], int n) {
  }

  private float getPhase(float dr, float di) {
    return (float)Math.atan2(di, dr);
  }

  // -----------------------------------------------------------------
  // The lookup table enables processing the I/Q vectors with integer
  // arithmetic. The upper 6 bits of each component select the table
  // entry and the lower 10 bits are used for linear interpolation,
  // which is why the interpolation deltas are shifted by 10.
  public int getLUTframe() {
    return 64;
  }

  private short iut0[];
  private short iut1[];
  private short iut2[];
  private short iut3[];

  private int valueLastLUT = 0;
  private static final double scaleLUT =
      (double)((long)1 << 30);

  /**
   * The upper 6 bits of the real part (0..63) form the low index bits and those of the imaginary
   * part the high bits, which matches initLUT's (i & 0x3F) | (j & 0x3F) << 6 for the 4096 entries.
   */
  public int processLUT(short[] ibi, short[] ibo, int n) {
    int i, j, k;
    int ar, ai, dr, di;
    int v;

    for(i = 0, j = 0;i < n;) {
      ar = (ibi[j++]);
      ai = (ibi[j++]);

      // Use the same truncation as the FPGA
      k = ((ai & umask) >> 4) | ((ar & umask) >> 10);

      // Linear interpolation
      dr = (ar & lmask);
      di = (ai & lmask);

      // Compute the output value
      v = lut0[k] + (dr * lut1[k]) + (di * lut2[k]);
      // Table values carry a 2^30 scale, so shifting by 15 leaves 2^15; FM and PM then map ±π to
      // roughly the full short range.
      v >>= 15;
      // For AM demodulation, just use v directly
      ibo[i++] = (short)(diff ? (v - valueLastLUT) : v);

      // The difference is cast to short, so it wraps modulo 65536, which is one full turn; this
      // keeps phase steps across ±π continuous.
      valueLastLUT = v;
    }

    if(diff && pass == 0) {
      ibo[0] = ibo[1];
    }

    return n;
  }

  /**
   * Derived widths: QB=5, TB=6, LB=10; lmask=0x3FF keeps the low 10 bits and umask=0xFC00 the top
   * 6 bits of a 16-bit sample.
   */
  private static final int DB = 16;
  private static final int QB = DB - 11;
  private static final int TB = QB + 1;
  private static final int LB = 10;
  private static final int QW = 1 << QB;
  private static final int TW = QW + QW;
  private static final int LW = 1 << LB;
  private static final int tmask = TW - 1;
  private static final int lmask = LW - 1;
  private static final int umask = (~lmask) & 0xFFFF;

  private void initLUT() {
    int i, j, k;
    // dq=64 cells per axis, and i and j run from -32 to 31, so their low 6 bits equal the signed
    // top bits of a sample.
    int dq = (1 << TB);

    lut0 = new int[dq * dq];
    lut1 = new int[dq * dq];
    lut2 = new int[dq * dq];
    lut3 = new int[dq * dq];

    k = 0;
    double h = (0.5);

    for(j = -dq / 2;j < dq / 2;j++) {
      for(i = -dq / 2;i < dq / 2;i++) {
        k = (i & 0x003F) | ((j & 0x003F) << TB);

        // lut0 samples the cell centre, while lut1 and lut2 hold the change across one cell along
        // the real and imaginary axes.
        lut0[k] = lutval((double)j + h, (double)i + h);
        lut1[k] = (lutval((double)j + h, (double)i + (double)1) -
            lutval((double)j + h, (double)i + (double)0));
        lut2[k] = (lutval((double)j + (double)1, (double)i + h) -
            lutval((double)j + (double)0, (double)i + h));

        // (int) Truncate also sets up for rounding later
        // of max/min values.
        lut1[k] <<= 1;
        // Shifting left and then arithmetically right by one replaces bit 31 with a copy of bit
        // 30.
        lut1[k] >>= 1;
        lut2[k] <<= 1;
        lut2[k] >>= 1;
        // Bias the base value by half of each interpolation delta.
        lut3[k] = lut0[k];
        // Subtracting half of each delta moves the base from the cell centre to its corner, where
        // the in-cell offsets dr and di start at 0.
        lut0[k] -= ((lut1[k] / 2) + (lut2[k] / 2));

        // Because the deltas are divided by 2^10, an offset of 1023 adds nearly one whole delta.
        lut1[k] >>= LB;
        lut2[k] >>= LB;
      }
    }
  }

  private int lut0[];

  private int lut1[];

  private int lut2[];

  private int lut3[];

  private int valueLastFPGA = 0;
  private static final double scaleAMP =
      (double)((long)1 << 31);

  /**
   * Each sample is rotated by a multiple of π/2 into the first quadrant and the turn is recorded
   * in qa. For example, (-100, 50) becomes (50, 100) with qa = 1<<14. The rotated components are
   * non-negative, so their top 5 bits give the 1024-entry index.
   */
  public int processFPGA(short[] ibi, short[] ibo, int n) {
    int i, j, k;
    int ar, ai, br, bi;
    int dr, di;
    int v, vv;
    int qa;

    for(i = 0, j = 0;i < n;) {
      ar = (ibi[j++]);
      ai = (ibi[j++]);

      if(ar > 0) {
        if(ai > 0) {
          br = (ar);
          bi = (ai);
          qa = (0);
        } else {
          br = (-ai);
          bi = (ar);
          qa = (3 << 14);
        }
      } else {
        if(ai > 0) {
          br = (ai);
          bi = (-ar);
          qa = (1 << 14);
        } else {
          br = (-ar);
          bi = (-ai);
          qa = (1 << 15);
        }
      }

      k = ((bi & umask) >> 5) | ((br & umask) >> 10);
      dr = (br & lmask);
      di = (bi & lmask);
      v = (iut0[k] + (((dr) * iut1[k]) >> 10) +
          (((di) * iut2[k]) >> 10));

      if(quad) {
        // The next clock is the "quadrant", thought of as
        // 0, pi/2, pi, 3*pi/2; with sign and MSB shift along
        // these lines.
        v = qa | (v >> 1);
      } else {
        // Outside quad mode the table was scaled down by 2^16, and this doubling restores one bit.
        v <<= 1;
      }

      // As in processLUT, the short cast wraps the difference modulo 65536.
      vv = (diff ? (v - valueLastFPGA) : v);

      ibo[i++] = (short)vv;
      valueLastFPGA = v;
    }

    if(diff && pass == 0) {
      ibo[0] = ibo[1];
    }

    return n;
  }

  /**
   * Only the first quadrant is built (i and j from 0 to 31), because processFPGA rotates every
   * sample into it first.
   */
  private void initFPGA() {
    int i, j, k;
    int dq = (1 << QB);
    int iu;

    iut0 = new short[dq * dq];
    iut1 = new short[dq * dq];
    iut2 = new short[dq * dq];
    iut3 = new short[dq * dq];

    double h = (0.5);

    for(j = 0;j < dq;j++) {
      for(i = 0;i < dq;i++) {
        k = (i & 0x003F) | ((j & 0x003F) << QB);

        int i0 = (lutval((double)j + h, (double)i + h));
        int i1 = (lutval((double)j + h, (double)i + (double)1) -
            lutval((double)j + h, (double)i + (double)0));
        int i2 = (lutval((double)j + (double)1, (double)i + h) -
            lutval((double)j + (double)0, (double)i + h));

        int i3 = (lutamp((double)j + h, (double)i + h));

        // (int) Truncate also sets up for rounding later
        // of max/ min values.
        i1 <<= 1;
        i1 >>= 1;
        i2 <<= 1;
        i2 >>= 1;

        // quad mode keeps two more bits (a 2^14 shift instead of 2^16), leaving room for the
        // quadrant bits.
        iu = quad ? 14 : DB;

        // Bias the base value by half of each interpolation delta.
        i0 -= ((i1 / 2) + (i2 / 2));
        iut0[k] = (short)(i0 >> (iu));
        iut1[k] = (short)(i1 >> (iu));
        iut2[k] = (short)(i2 >> (iu));
        // The amplitude table comes from lutamp's 2^31 scale shifted down by 16.
        iut3[k] = (short)(i3 >> (16));
      }
    }
  }

  private int lutval(double x, double y) {
    double z = 0.0;
    final double scale = scaleLUT;

    if(x == 0.0 && y == 0.0) {
      return 0;
    }

    // x is the imaginary and y the real component
    switch(mode) {
      case AM: {
        double ix = (x) / 32.0;
        double iy = (y) / 32.0;
        z = Math.sqrt((ix * ix) + (iy * iy));
      }
      break;

      case FM:
      case PM: {
        z = Math.atan2(x, y);
        double denom = Math.PI;
        // Dividing atan2 by π gives [-1, 1], which is then scaled by 2^30.
        z = (z / denom);
      }
      break;

      default:
        break;
    }

    return (int)(z * scale);
  }

  private int lutamp(double x, double y) {
    final double scale = scaleAMP;

    double ix = (x) / 32.0;
    double iy = (y) / 32.0;
    double z = Math.sqrt((ix * ix) + (iy * iy));

    // The magnitude can reach about √2, which times 2^31 exceeds the int range, so it is clamped.
    return (int)Math.min(Integer.MAX_VALUE, (z * scale));
  }

  public short getLUTentry(int tn, int index) {
    // tn 1, 2 and 3 pick iut1..iut3, and any other number picks iut0.
    short[] tab = (tn == 1 ? iut1 : (tn == 2 ? iut2 :
        (tn == 3 ? iut3 : iut0)));
    return (tab[index]);
  }

  public boolean isDiff() {
    return diff;
  }

  public boolean isQuad() {
    return quad;
  }
}
