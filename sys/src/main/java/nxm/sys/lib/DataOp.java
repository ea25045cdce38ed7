/*
 * Static numeric helpers over Data buffers: Fft and Dbf transforms on raw buffers, window lookup,
 * zeroing, filling and byte copies, plus a family of element-wise operators. Every operator
 * wrapper funnels into one of four run methods. Each run fills in a default count and mode,
 * fetches the Operator for the op index from a lazily filled shared cache, casts the operands to
 * double, float or int arrays chosen by the output's type, calls process, and then uncasts each
 * operand. The mode word packs one per-operand code per 4-bit nibble, while the copy and fill
 * helpers work directly on each Data's byte buffer using boff, bpe and bpa.
 */
package nxm.sys.lib;

import java.util.Arrays;

import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.libm.Dbf;
import nxm.sys.libm.Fft;
import nxm.sys.libm.OpId;
import nxm.sys.libm.Operator;
import nxm.sys.libm.Operators;
import nxm.sys.libm.Window;

/**
 * Generic data operations on Data
 */
 public class DataOp implements OpId, Constants, DataTypes {

  /**
   * Per-operand codes placed into the nibbles of a mode word; S, C and V equal the values 1, 2 and
   * 3, the same numbers run packs from each operand's spa when it builds a default mode.
   */
  public static final int S = 1;
  public static final int C = 2;
  public static final int V = 3;
  public static final int G = 10;

  /**
   * Two-operand modes put the first operand's code in bits 0-3 and the second's in bits 4-7, as
   * run does with A.spa and B.spa; for example CS = 2 + (1 << 4) = 18, which is what run builds
   * when A.spa is 2 and B.spa is 1.
   */
  public static final int SS = S + (S << 4);
  public static final int CS = C + (S << 4);
  public static final int SC = S + (C << 4);
  public static final int CC = C + (C << 4);
  public static final int CG = C + (G << 4);
  public static final int VS = V + (S << 4);
  public static final int VV = V + (V << 4);

  /**
   * Three-operand modes add a third code in bits 8-11, matching C.spa in run; for example CSC = 2
   * + 16 + 512 = 530.
   */
  public static final int SSS = S + (S << 4) + (S << 8);
  public static final int CSC = C + (S << 4) + (C << 8);
  public static final int SCC = S + (C << 4) + (C << 8);
  public static final int CCC = C + (C << 4) + (C << 8);
  public static final int CGC = C + (G << 4) + (C << 8);
  /**
   * Here G lands in bits 8-11 and C in the two lower nibbles, so the value is 2 + 32 + 2560 =
   * 2594; read the expression rather than the letters.
   */
  public static final int GCC = C + (C << 4) + (G << 8);
  public static final int VSV = V + (S << 4) + (V << 8);
  public static final int VVV = V + (V << 4) + (V << 8);
  public static final int CCS = C + (C << 4) + (S << 8);
  public static final int VVS = V + (V << 4) + (S << 8);
  public static final int SSC = S + (S << 4) + (C << 8);
  public static final int CSS = C + (S << 4) + (S << 8);
  /**
   * Four-code modes use bits 12-15 as well: SSSV = 1 + 16 + 256 + (3 << 12) = 12561, while VSSS
   * puts V in the low nibble instead.
   */
  public static final int SSSV = S + (S << 4) + (S << 8) + (V << 12);
  public static final int VSSS = V + (S << 4) + (S << 8) + (S << 12);

  /**
   * Public and non-final, so it starts as Window.nameList but any caller can reassign it.
   */
  public static String windowList = Window.nameList;

  /**
   * Cache of Operator objects indexed by op index, filled on first use by the run methods; it has
   * 4*17+1 = 69 slots, so an op index of 69 or more throws ArrayIndexOutOfBoundsException in run.
   * Entries are written without locking, so two threads may each fetch an operator and the later
   * store wins.
   */
  private static Operator ops[] = new Operator[4*17+1];

  //--------------FFT funcs-----------------

  public static synchronized void fft (Data A, int size, int flag) {
    // Class-level synchronized, so only one fft call runs at a time across threads. Only A.buf is
    // passed, not A.boff, so the transform sees the byte array from index 0 regardless of the
    // Data's offset.
    Fft. process (A.buf, size, flag);
  }

  public static void dbf (Data A, int size, int flag) {
    // Same buffer handling as fft (A.boff is not passed), but without synchronization.
    Dbf. process (A.buf, size, flag);
  }

  //--------------Support-----------------

  public static Data getWindow (String name, int size, double scale, Midas M) {
    // Window.get returns null when the name is not a built-in window; in that case name is opened
    // as a data file instead.
    float[] buf = Window.get (name, size, scale);
    Data data;
    if (buf != null) data = new Data (buf);
    else {
      // File branch: size and scale are ignored here, and the whole file is read, its element
      // count taken from getSize and narrowed to int, so the returned Data can have any length.
      DataFile hcb = new DataFile ();
      hcb.init (M, name, "1000", "SF", 0);
      hcb.open ();
      data =  hcb.getDataBuffer ((int)hcb.getSize ());
      hcb.read (data);
      // If open or read throws, close is not reached.
      hcb.close ();
    }
    return data;
  }

  //--------------Copying-----------------

  /** Fill A with value 0
   * @param off offset to be zeroed
   * @param n samples to be zeroed
   * @param A destination */
  public static void zero (Data A, int off, int n) {
    // Offsets are in elements and become byte offsets by multiplying by bpe; for example boff 0,
    // bpe 8, off 3, n 2 clears bytes 24 to 39.
    int bpe = A.bpe;
    int boff = A.boff + off*bpe;
    // An n of 0 clears nothing; a negative n puts the end index below the start and Arrays.fill
    // throws IllegalArgumentException.
    Arrays.fill (A.buf, boff, boff + n*bpe, (byte)0);
  }

  /** Fill A with value dval
   * @param off offset to be filled
   * @param dval value to be filled, zero is handled by zero ()
   * @param n samples to be filled
   * @param A destination */
  public static void fill (Data A, int off, double dval, int n) {
    // Zero or negative counts write nothing.
    if (n < 1) return;
    // -0.0 compares equal to 0.0, so it also takes the zero path, while NaN fails the test and is
    // packed.
    if (dval == 0.0) {
      zero (A, off, n);
      return;
    }
    byte[] buf = A.buf;
    int boff;
    // bpa sets the period of the replication loop after the switch, while the start offset uses
    // the type's element size; n counts bpa-sized units. The loop copies byte by byte, always
    // reading from the first unit, because System.arraycopy over the overlapping range would shift
    // the bytes rather than repeat the pattern.
    int bpa = A.bpa;
    switch (A.type) {
      case 'D': {
        // D elements are 8 bytes, so off << 3 converts the element offset to bytes; F and L below
        // use 4 bytes (off << 2). Example: type F, boff 0, off 2, n 3, bpa 4 packs at byte 8, and
        // the loop copies bytes 8-11 into 12-23.
        boff = A.boff + (off << 3);
        Convert.packD (buf, boff, dval);
        break;
      }
      case 'F': {
        boff = A.boff + (off << 2);
        Convert.packF (buf, boff, (float)dval);
        break;
      }
      case 'L': {
        boff = A.boff + (off << 2);
        Convert.packL (buf, boff, (int)dval);
        break;
      }
      // Any other type code returns before writing anything, so fill only handles D, F and L.
      default: return;
    }
    // replicate the first packed atom over the rest of the range (a frame buffer holds many)
    for (int i = boff + bpa, end = boff + n*bpa, j = 0; i < end; i++, j++)
      buf[i] = buf[boff + j%bpa];
  }

  /** Copy array A -> B
   * @param A source
   * @param B destination */
  public static void copy (Data A, Data B) {
    // Copies A.size*A.bpe bytes starting at each buffer's boff; B's own size and type are not
    // consulted, so B.buf must have that many bytes after B.boff or arraycopy throws
    // IndexOutOfBoundsException.
    System.arraycopy (A.buf, A.boff, B.buf, B.boff, A.size*A.bpe);
  }

  /** Copy array A -> B
   * @param offA A offset
   * @param offB B offset
   * @param n samples to move
   * @param A source
   * @param B destination */
  public static void copy (Data A, int offA, Data B, int offB, int n) {
    // Both offsets and n are scaled by A.bpe, so offB is counted in A-sized elements even when B
    // has a different element size.
    System.arraycopy (A.buf, A.boff + offA*A.bpe,
                      B.buf, B.boff + offB*A.bpe,
                      n*A.bpe);
  }

  /** Copy elements from array A to array B
   * @param offA A offset
   * @param offB B offset
   * @param strideA A stride
   * @param strideB B stride
   * @param bpe bytes per element
   * @param n number of elements to copy
   * @param A source
   * @param B destination */
  public static void copy (Data A, int offA, int strideA,
                           Data B, int offB, int strideB, int bpe, int n) {
    // In this form offA and offB are byte offsets relative to each boff, strides are bytes from
    // one element start to the next, and bpe is the given argument rather than A.bpe.
    offA += A.boff;
    offB += B.boff;
    // Elements of 16 bytes or more go through System.arraycopy; smaller ones are copied byte by
    // byte.
    if (bpe >= 16) for (int j =  0; j < n; j++) {
      System.arraycopy (A.buf, offA, B.buf, offB, bpe);
      offA += strideA;
      offB += strideB;
    }
   else for (int j =  0; j < n; j++) {
      for (int i = 0; i < bpe; i++) B.buf[offB++] = A.buf[offA++];
      // The inner loop already advanced both offsets by bpe, so adding stride - bpe lands on the
      // next element start; with bpe 4 and strideA 8, element j is read from offA + 8j.
      offA += strideA - bpe;
      offB += strideB - bpe;
    }
  }

  //--------------Core Ops-----------------

  /** B = copy A (mode S**) */
  public static void noop (Data A, Data B) {
    // Passing -1 for n and mode makes run use A.size*A.ape elements and a mode built from the
    // operands' spa values.
    run (NOOP, A, B, -1, -1);
  }

  public static void noop (Data A, Data B, int n) {
    run (NOOP, A, B, n, -1);
  }

  public static void noop (Data A, Data B, int n, int mode) {
    // A non-negative mode bypasses the spa-derived default, so the caller's nibble codes must
    // describe the operands as they are laid out.
    run (NOOP, A, B, n, mode);
  }

  /** B = A*scale (mode S**) */
  public static void scale (Data A, Data B, double scale) {
    // The scale value reaches the operator as the scaleFactor argument of process.
    run (SCALE, A, B, -1, -1, scale);
  }

  public static void scale (Data A, Data B, int n, double scale) {
    run (SCALE, A, B, n, -1, scale);
  }

  public static void scale (Data A, Data B, int n, int mode, double scale) {
    run (SCALE, A, B, n, mode, scale);
  }

  /** B = B + A (mode SS*) */
  public static void sum (Data A, Data B) {
    // The op index is the literal 8; it is cached in ops like any other index.
    run (8, A, B, -1, -1);
  }

  public static void sum (Data A, Data B, int n) {
    run (8, A, B, n, -1);
  }

  public static void sum (Data A, Data B, int n, int mode) {
    run (8, A, B, n, mode);
  }

  /** C = A + B (mode SSS) */
  public static void add (Data A, Data B, Data C) {
    // Three-operand forms pass A and B as inputs and C as output; C's type picks the working
    // precision in run.
    run (ADD, A, B, C, -1, -1);
  }

  public static void add (Data A, Data B, Data C, int n) {
    run (ADD, A, B, C, n, -1);
  }

  public static void add (Data A, Data B, Data C, int n, int mode) {
    run (ADD, A, B, C, n, mode);
  }

  /** C = A - B (mode SSS) */
  public static void sub (Data A, Data B, Data C) {
    run (SUB, A, B, C, -1, -1);
  }

  public static void sub (Data A, Data B, Data C, int n) {
    run (SUB, A, B, C, n, -1);
  }

  public static void sub (Data A, Data B, Data C, int n, int mode) {
    run (SUB, A, B, C, n, mode);
  }

  /** C = A * B (mode SSS) */
  public static void mul (Data A, Data B, Data C) {
    run (MUL, A, B, C, -1, -1);
  }

  public static void mul (Data A, Data B, Data C, int n) {
    run (MUL, A, B, C, n, -1);
  }

  public static void mul (Data A, Data B, Data C, int n, int mode) {
    run (MUL, A, B, C, n, mode);
  }

  /** C = A / B (mode SSS) */
  public static void div (Data A, Data B, Data C) {
    run (DIV, A, B, C, -1, -1);
  }

  public static void div (Data A, Data B, Data C, int n) {
    run (DIV, A, B, C, n, -1);
  }

  public static void div (Data A, Data B, Data C, int n, int mode) {
    run (DIV, A, B, C, n, mode);
  }

  /** C = A ^ B (mode SSS) */
  public static void pow (Data A, Data B, Data C) {
    run (POW, A, B, C, -1, -1);
  }

  public static void pow (Data A, Data B, Data C, int n) {
    run (POW, A, B, C, n, -1);
  }

  public static void pow (Data A, Data B, Data C, int n, int mode) {
    run (POW, A, B, C, n, mode);
  }

  /** C = min (A, B) (mode SSS) */
  public static void min (Data A, Data B, Data C) {
    run (MIN, A, B, C, -1, -1);
  }

  public static void min (Data A, Data B, Data C, int n) {
    run (MIN, A, B, C, n, -1);
  }

  public static void min (Data A, Data B, Data C, int n, int mode) {
    run (MIN, A, B, C, n, mode);
  }

  /** C = max (A, B)  (mode SSS) */
  public static void max (Data A, Data B, Data C) {
    run (MAX, A, B, C, -1, -1);
  }

  public static void max (Data A, Data B, Data C, int n) {
    run (MAX, A, B, C, n, -1);
  }

  public static void max (Data A, Data B, Data C, int n, int mode) {
    run (MAX, A, B, C, n, mode);
  }

  /** C = mux (A, B) (mode SSS) */
  public static void mux (Data A, Data B, Data C) {
    run (MUX, A, B, C, -1, -1);
  }

  public static void mux (Data A, Data B, Data C, int n) {
    run (MUX, A, B, C, n, -1);
  }

  public static void mux (Data A, Data B, Data C, int n, int mode) {
    run (MUX, A, B, C, n, mode);
  }

  /** A = (lmux (C), rmux (C)) (mode SSS) */
  public static void demux (Data A, Data B, Data C) {
    // run treats C as the operand written back (cast with false, uncast with true) and picks the
    // array type from C.type, as for mux.
    run (DEMUX, A, B, C, -1, -1);
  }

  public static void demux (Data A, Data B, Data C, int n) {
    run (DEMUX, A, B, C, n, -1);
  }

  public static void demux (Data A, Data B, Data C, int n, int mode) {
    run (DEMUX, A, B, C, n, mode);
  }

  /** C = A % B  (mode SSS) */
  public static void mod (Data A, Data B, Data C) {
    run (MOD, A, B, C, -1, -1);
  }

  public static void mod (Data A, Data B, Data C, int n) {
    run (MOD, A, B, C, n, -1);
  }

  public static void mod (Data A, Data B, Data C, int n, int mode) {
    run (MOD, A, B, C, n, mode);
  }

  /** C = <A|B> (mode SSS) */
  public static void dot (Data A, Data B, Data C) {
    run (DOT, A, B, C, -1, -1);
  }

  public static void dot (Data A, Data B, Data C, int n) {
    run (DOT, A, B, C, n, -1);
  }

  public static void dot (Data A, Data B, Data C, int n, int mode) {
    run (DOT, A, B, C, n, mode);
  }

  /** B = round (A)  (mode SC*) */
  public static void round (Data A, Data B) {
    // Two-operand forms read A and write B; B's type picks double, float or int arrays in run.
    run (ROUND, A, B, -1, -1);
  }

  public static void round (Data A, Data B, int n) {
    run (ROUND, A, B, n, -1);
  }

  public static void round (Data A, Data B, int n, int mode) {
    run (ROUND, A, B, n, mode);
  }

  /** B = fix (A)  (mode SC*) */
  public static void fix (Data A, Data B) {
    run (FIX, A, B, -1, -1);
  }

  public static void fix (Data A, Data B, int n) {
    run (FIX, A, B, n, -1);
  }

  public static void fix (Data A, Data B, int n, int mode) {
    run (FIX, A, B, n, mode);
  }

  /** B = mag  (A)  (mode SC*) */
  public static void mag (Data A, Data B) {
    run (MAG, A, B, -1, -1);
  }

  public static void mag (Data A, Data B, int n) {
    run (MAG, A, B, n, -1);
  }

  public static void mag (Data A, Data B, int n, int mode) {
    run (MAG, A, B, n, mode);
  }

  /** B = mag*mag  (A)  (mode SC*)  */
  public static void mag2 (Data A, Data B) {
    run (MAG2, A, B, -1, -1);
  }

  public static void mag2 (Data A, Data B, int n) {
    run (MAG2, A, B, n, -1);
  }

  public static void mag2 (Data A, Data B, int n, int mode) {
    run (MAG2, A, B, n, mode);
  }

  /** B = phase  (A)  (mode SC*) */
  public static void phase (Data A, Data B) {
    run (PHASE, A, B, -1, -1);
  }

  public static void phase (Data A, Data B, int n) {
    run (PHASE, A, B, n, -1);
  }

  public static void phase (Data A, Data B, int n, int mode) {
    run (PHASE, A, B, n, mode);
  }

  /** B = polar (A)  (mode SC*) */
  public static void polar (Data A, Data B) {
    run (POLAR, A, B, -1, -1);
  }

  public static void polar (Data A, Data B, int n) {
    run (POLAR, A, B, n, -1);
  }

  public static void polar (Data A, Data B, int n, int mode) {
    run (POLAR, A, B, n, mode);
  }

  /** B = rect (A)  (mode SC*) */
  public static void rect (Data A, Data B) {
    run (RECT, A, B, -1, -1);
  }

  public static void rect (Data A, Data B, int n) {
    run (RECT, A, B, n, -1);
  }

  public static void rect (Data A, Data B, int n, int mode) {
    run (RECT, A, B, n, mode);
  }

  /** B = real (A)  (mode SC*) */
  public static void real (Data A, Data B) {
    run (REAL, A, B, -1, -1);
  }

  public static void real (Data A, Data B, int n) {
    run (REAL, A, B, n, -1);
  }

  public static void real (Data A, Data B, int n, int mode) {
    run (REAL, A, B, n, mode);
  }

  /** B = imag (A)  (mode SC*) */
  public static void imag (Data A, Data B) {
    run (IMAG, A, B, -1, -1);
  }

  public static void imag (Data A, Data B, int n) {
    run (IMAG, A, B, n, -1);
  }

  public static void imag (Data A, Data B, int n, int mode) {
    run (IMAG, A, B, n, mode);
  }

  /** B = cmplx (A)  (mode SC*) */
  public static void cmplx (Data A, Data B) {
    run (CMPLX, A, B, -1, -1);
  }

  public static void cmplx (Data A, Data B, int n) {
    run (CMPLX, A, B, n, -1);
  }

  public static void cmplx (Data A, Data B, int n, int mode) {
    run (CMPLX, A, B, n, mode);
  }

  /** B = ln (A)  (mode SC*) */
  public static void ln (Data A, Data B) {
    run (LN, A, B, -1, -1);
  }

  public static void ln (Data A, Data B, int n) {
    run (LN, A, B, n, -1);
  }

  public static void ln (Data A, Data B, int n, int mode) {
    run (LN, A, B, n, mode);
  }

  /** B = exp (A)  (mode SC*) */
  public static void exp (Data A, Data B) {
    run (EXP, A, B, -1, -1);
  }

  public static void exp (Data A, Data B, int n) {
    run (EXP, A, B, n, -1);
  }

  public static void exp (Data A, Data B, int n, int mode) {
    run (EXP, A, B, n, mode);
  }

  /** B = 10log (A)  (mode SC*) */
  public static void dblog (Data A, Data B) {
    // 4.3429448190325 is 10/ln 10, the factor that turns a natural log into 10·log10.
    run (LN, A, B, -1, -1, 4.3429448190325);
  }

  public static void dblog (Data A, Data B, int n) {
    run (LN, A, B, n, -1, 4.3429448190325);
  }

  public static void dblog (Data A, Data B, int n, int mode) {
    run (LN, A, B, n, mode, 4.3429448190325);
  }

  /** B = 10log (A)  (mode SC*) */
  public static void dblogb (Data A, Data B) {
    // Same factor as dblog but with the LNB operator index instead of LN.
    run (LNB, A, B, -1, -1, 4.3429448190325);
  }

  public static void dblogb (Data A, Data B, int n) {
    run (LNB, A, B, n, -1, 4.3429448190325);
  }

  public static void dblogb (Data A, Data B, int n, int mode) {
    run (LNB, A, B, n, mode, 4.3429448190325);
  }

  /** B = log10 (A)  (mode SC*) */
  public static void log10 (Data A, Data B) {
    // 0.43429448190325 is 1/ln 10, the factor that turns ln into log10.
    run (LN, A, B, -1, -1, 0.43429448190325);
  }

  public static void log10 (Data A, Data B, int n) {
    run (LN, A, B, n, -1, 0.43429448190325);
  }

  public static void log10 (Data A, Data B, int n, int mode) {
    run (LN, A, B, n, mode, 0.43429448190325);
  }

  /** B = 2*log10 (A)  (mode SC*) */
  public static void log20 (Data A, Data B) {
    // 0.8685889638065 is 2/ln 10, giving 2·log10 from ln.
    run (LN, A, B, -1, -1, 0.8685889638065);
  }

  public static void log20 (Data A, Data B, int n) {
    run (LN, A, B, n, -1, 0.8685889638065);
  }

  public static void log20 (Data A, Data B, int n, int mode) {
    run (LN, A, B, n, mode, 0.8685889638065);
  }

  /** B = 20log (A)  (mode SC*) */
  public static void dblogb2 (Data A, Data B) {
    // 8.685889638065 is 20/ln 10, giving 20·log10, paired with the LNB operator.
    run (LNB, A, B, -1, -1, 8.685889638065);
  }

  public static void dblogb2 (Data A, Data B, int n) {
    run (LNB, A, B, n, -1, 8.685889638065);
  }

  public static void dblogb2 (Data A, Data B, int n, int mode) {
    run (LNB, A, B, n, mode, 8.685889638065);
  }

  /** B = sin (A)  (mode SC*) */
  public static void sin (Data A, Data B, double scaleFactor) {
    // scaleFactor is passed through to the operator unchanged; this class does not interpret it.
    run (SIN, A, B, -1, -1, scaleFactor);
  }

  public static void sin (Data A, Data B, int n, double scaleFactor) {
    run (SIN, A, B, n, -1, scaleFactor);
  }

  public static void sin (Data A, Data B, int n, int mode, double scaleFactor) {
    run (SIN, A, B, n, mode, scaleFactor);
  }

  /** B = cos (A)  (mode SC*) */
  public static void cos (Data A, Data B, double scaleFactor) {
    run (COS, A, B, -1, -1, scaleFactor);
  }

  public static void cos (Data A, Data B, int n, double scaleFactor) {
    run (COS, A, B, n, -1, scaleFactor);
  }

  public static void cos (Data A, Data B, int n, int mode, double scaleFactor) {
    run (COS, A, B, n, mode, scaleFactor);
  }

  /** B = tan (A)  (mode SC*) */
  public static void tan (Data A, Data B, double scaleFactor) {
    run (TAN, A, B, -1, -1, scaleFactor);
  }

  public static void tan (Data A, Data B, int n, double scaleFactor) {
    run (TAN, A, B, n, -1, scaleFactor);
  }

  public static void tan (Data A, Data B, int n, int mode, double scaleFactor) {
    run (TAN, A, B, n, mode, scaleFactor);
  }

  /** B = asin (A)  (mode SC*) */
  public static void asin (Data A, Data B, double scaleFactor) {
    run (ASIN, A, B, -1, -1, scaleFactor);
  }

  public static void asin (Data A, Data B, int n, double scaleFactor) {
    run (ASIN, A, B, n, -1, scaleFactor);
  }

  public static void asin (Data A, Data B, int n, int mode, double scaleFactor) {
    run (ASIN, A, B, n, mode, scaleFactor);
  }

  /** B = acos (A)  (mode SC*) */
  public static void acos (Data A, Data B, double scaleFactor) {
    run (ACOS, A, B, -1, -1, scaleFactor);
  }

  public static void acos (Data A, Data B, int n, double scaleFactor) {
    run (ACOS, A, B, n, -1, scaleFactor);
  }

  public static void acos (Data A, Data B, int n, int mode, double scaleFactor) {
    run (ACOS, A, B, n, mode, scaleFactor);
  }

  /** B = atan (A)  (mode SC*) */
  public static void atan (Data A, Data B, double scaleFactor) {
    run (ATAN, A, B, -1, -1, scaleFactor);
  }

  public static void atan (Data A, Data B, int n, double scaleFactor) {
    run (ATAN, A, B, n, -1, scaleFactor);
  }

  public static void atan (Data A, Data B, int n, int mode, double scaleFactor) {
    run (ATAN, A, B, n, mode, scaleFactor);
  }

  /** C = atan2 (A, B) (mode SSS) */
  public static void atan2 (Data A, Data B, Data C, double scaleFactor) {
    // The one three-operand wrapper family that passes a scale factor, so it uses the
    // seven-argument run.
    run (ATAN2, A, B, C, -1, -1, scaleFactor);
  }

  public static void atan2 (Data A, Data B, Data C, int n, double scaleFactor) {
    run (ATAN2, A, B, C, n, -1, scaleFactor);
  }

  public static void atan2 (Data A, Data B, Data C, int n, int mode, double scaleFactor) {
    run (ATAN2, A, B, C, n, mode, scaleFactor);
  }

  public static int run (int opi, Data A, Data B, Data C, int n, int mode) {
    // The default count comes from A alone: A.size*A.ape, so size 100 with ape 2 gives 200; B and
    // C are not checked against it.
    if (n < 0) n = A.size * A.ape;
    // The default mode packs each operand's spa into its own nibble: spa 2, 1, 2 gives 2 | 16 |
    // 512 = 530, the CSC value.
    if (mode < 0) mode = A.spa | (B.spa << 4) | (C.spa << 8);
    Operator op = ops[opi];
    // Lazily fetches the Operator for this index and stores it for later calls.
    if (op == null) op = ops[opi] =  Operators.get (opi);
    // The output's type picks the working arrays: D uses double, F uses float, and every other
    // code falls to the int path.
    if (C.type == 'D') {
      double[][] v = new double [3][];
      vcastD (A, B, C, v);
      // process returns the count that run hands back to the caller.
      n = op.process (v, n, mode);
      // Uncast must follow process for every operand; inputs are cast with true and uncast with
      // false, and the output the reverse. If process throws, these calls are not reached.
      unvcastD (A, B, C, v);
    } else if (C.type == 'F') {
      float[][] v = new float [3][];
      vcastF (A, B, C, v);
      n = op.process (v, n, mode);
      unvcastF (A, B, C, v);
    } else {
      int[][] v = new int [3][];
      vcastL (A, B, C, v);
      n = op.process (v, n, mode);
      unvcastL (A, B, C, v);
    }
    return n;
  }

  public static int run (int opi, Data A, Data B, Data C, int n, int mode, double scaleFactor) {
    // Same defaults, caching and type dispatch as the six-argument run; only scaleFactor is added
    // to each process call.
    if (n < 0) n = A.size * A.ape;
    if (mode < 0) mode = A.spa | (B.spa << 4) | (C.spa << 8);
    Operator op = ops[opi];
    if (op == null) op = ops[opi] =  Operators.get (opi);
    if (C.type == 'D') {
      double[][] v = new double [3][];
      vcastD (A, B, C, v);
      n = op.process (v, n, mode, scaleFactor);
      unvcastD (A, B, C, v);
    } else if (C.type == 'F') {
      float[][] v = new float [3][];
      vcastF (A, B, C, v);
      n = op.process (v, n, mode, scaleFactor);
      unvcastF (A, B, C, v);
    } else {
      int[][] v = new int [3][];
      vcastL (A, B, C, v);
      n = op.process (v, n, mode, scaleFactor);
      unvcastL (A, B, C, v);
    }
    return n;
  }

  public static int run (int opi, Data A, Data B, int n, int mode) {
    // Two-operand form: n defaults to A.size*A.ape and mode to A.spa | (B.spa << 4), so spa 2 and
    // 1 give 18, the CS value.
    if (n < 0) n = A.size * A.ape;
    if (mode < 0) mode = A.spa | (B.spa << 4);
    Operator op = ops[opi];
    if (op == null) op = ops[opi] =  Operators.get (opi);
    // B is the output here, so B.type chooses double, float or int working arrays.
    if (B.type == 'D') {
      double[][] v = new double [2][];
      vcastD (A, B, v);
      n = op.process (v, n, mode);
      unvcastD (A, B, v);
    } else if (B.type == 'F') {
      float[][] v = new float [2][];
      vcastF (A, B, v);
      n = op.process (v, n, mode);
      unvcastF (A, B, v);
    } else {
      int[][] v = new int [2][];
      vcastL (A, B, v);
      n = op.process (v, n, mode);
      unvcastL (A, B, v);
    }
    return n;
  }

  public static int run (int opi, Data A, Data B, int n, int mode, double scaleFactor) {
    // Like the five-argument two-operand run, plus scaleFactor for process.
    if (n < 0) n = A.size * A.ape;
    if (mode < 0) mode = A.spa | (B.spa << 4);
    Operator op = ops[opi];
    if (op == null) op = ops[opi] =  Operators.get (opi);
    if (B.type == 'D') {
      double[][] v = new double [2][];
      vcastD (A, B, v);
      n = op.process (v, n, mode, scaleFactor);
      unvcastD (A, B, v);
    } else if (B.type == 'F') {
      float[][] v = new float [2][];
      vcastF (A, B, v);
      n = op.process (v, n, mode, scaleFactor);
      unvcastF (A, B, v);
    } else {
      int[][] v = new int [2][];
      vcastL (A, B, v);
      n = op.process (v, n, mode, scaleFactor);
      unvcastL (A, B, v);
    }
    return n;
  }

  private static void vcastD (Data A, Data B, Data C, double v[][]) {
    // Slots 0, 1 and 2 hold A, B and C; inputs are cast with true and the output C with false.
    v [0] = A.castD (true);
    v [1] = B.castD (true);
    v [2] = C.castD (false);
  }

  private static void unvcastD (Data A, Data B, Data C, double v[][]) {
    // Flags mirror vcastD: A and B are uncast with false, C with true.
    A.uncast (v [0], false);
    B.uncast (v [1], false);
    C.uncast (v [2], true);
  }

  private static void vcastF (Data A, Data B, Data C, float v[][]) {
    // Float counterpart of vcastD with the same slot order and flags.
    v [0] = A.castF (true);
    v [1] = B.castF (true);
    v [2] = C.castF (false);
  }

  private static void unvcastF (Data A, Data B, Data C, float v[][]) {
    A.uncast (v [0], false);
    B.uncast (v [1], false);
    C.uncast (v [2], true);
  }

  private static void vcastL (Data A, Data B, Data C, int v[][]) {
    // Int counterpart used for every output type other than D and F.
    v [0] = A.castL (true);
    v [1] = B.castL (true);
    v [2] = C.castL (false);
  }

  private static void unvcastL (Data A, Data B, Data C, int v[][]) {
    A.uncast (v [0], false);
    B.uncast (v [1], false);
    C.uncast (v [2], true);
  }

  private static void vcastD (Data A, Data B, double v[][]) {
    // Two-operand cast: slot 0 holds input A (true) and slot 1 holds output B (false).
    v [0] = A.castD (true);
    v [1] = B.castD (false);
  }

  private static void unvcastD (Data A, Data B, double v[][]) {
    // Mirrors the cast flags: B, the output, is the one uncast with true.
    A.uncast (v [0], false);
    B.uncast (v [1], true);
  }

  private static void vcastF (Data A, Data B, float v[][]) {
    v [0] = A.castF (true);
    v [1] = B.castF (false);
  }

  private static void unvcastF (Data A, Data B, float v[][]) {
    A.uncast (v [0], false);
    B.uncast (v [1], true);
  }

  private static void vcastL (Data A, Data B, int v[][]) {
    v [0] = A.castL (true);
    v [1] = B.castL (false);
  }

  private static void unvcastL (Data A, Data B, int v[][]) {
    A.uncast (v [0], false);
    B.uncast (v [1], true);
  }
}
