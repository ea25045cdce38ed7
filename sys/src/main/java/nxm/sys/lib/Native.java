/*
 * Gateway to the native library: it declares native entry points for array casting, raw memory,
 * file descriptors and system queries, and keeps public flags saying which groups of them may be
 * used. initUse decides whether native code is allowed at all (privilege, the NONATIVE property,
 * loading the library), probes which groups actually work, and then enables the useable groups
 * except CUDA. setUse masks any requested groups with what initUse found useable and recomputes
 * every use flag, each also gated by canUse.
 */
package nxm.sys.lib;

import nxm.sys.inc.InternalUseOnly;

@InternalUseOnly("Access to native code can crash the JVM if used incorrectly and may not always be available and can have platform specific behavior")
public class Native {

  static final int ROUND_DOWN = 1;
  static final int ROUND_CEILING = 2;
  static final int ROUND_FLOOR = 3;
  static final int ROUND_HALF_UP = 4;
  static final int ROUND_HALF_EVEN = 6;
  static final int ROUND_UNNECESSARY = 7;
  static final int ROUND_ROUND = -1;

  static final double DMAX = Double.MAX_VALUE;
  static final float FMAX = Float.MAX_VALUE;
  static final long XMAX = Long.MAX_VALUE;
  static final int LMAX = Integer.MAX_VALUE;
  static final short IMAX = Short.MAX_VALUE;
  static final byte BMAX = Byte.MAX_VALUE;
  static final byte NMAX = 7;
  static final byte IEEE = 'I';
  static final byte EEEI = 'E';
  static final byte VAX = 'V';

  /**
   * Names are listed in the same order as the bit values below, from IO at 0x1 through Other at
   * 0x40.
   */
  public static final String useList = "IO,Math,Cast,CastX,Convert,Cuda,Other";
  public static final int IO = 0x1;
  public static final int MATH = 0x2;
  public static final int CAST = 0x4;
  public static final int CASTX = 0x8;
  public static final int CONV = 0x10;
  public static final int CUDA = 0x20;
  public static final int OTHER = 0x40;

  /**
   * Master switch: while false, every use flag is false whatever the mask holds.
   */
  public static boolean canUse;

  public static boolean useIO;
  public static boolean useMath;
  public static boolean useCast;

  public static boolean useCastX;
  public static boolean useConvert;
  public static boolean useCuda;
  public static boolean useOther;

  /**
   * use is always a subset of useable, because setUse ands the two together.
   */
  private static int use;
  private static int useable;
  /**
   * Set true only when the library loaded, so an initUse that failed is attempted again on the
   * next call.
   */
  private static boolean isInitUseComplete = false;

  @Deprecated
  public Native() {
  }

  public static void setCanUse(boolean state) {
    canUse = state;
    // Reapplies the current mask so the flags reflect the new canUse value.
    setUse(Native.use);
  }

  public static void setUse(String usestr) {
    // The string is turned into a mask by Parser.mask, starting from the current use.
    setUse(Parser.mask(useList, usestr, use));
  }

  public static void setUse(int mask) {
    // Bits outside useable are dropped: asking for CUDA when cudaInit did not return 1 leaves
    // useCuda false.
    use = mask & useable;
    useIO = (canUse) && ((use & IO) != 0);
    useMath = (canUse) && ((use & MATH) != 0);
    useCast = (canUse) && ((use & CAST) != 0);
    useCastX = (canUse) && ((use & CASTX) != 0);
    useConvert = (canUse) && ((use & CONV) != 0);
    useCuda = (canUse) && ((use & CUDA) != 0);
    useOther = (canUse) && ((use & OTHER) != 0);
  }

  public static String getUse() {
    return (Parser.mask2s(useList, use));
  }

  public static String getUseable() {
    return (Parser.mask2s(useList, useable));
  }

  public static void initUse() {

    if (isInitUseComplete) {
      return;
    }

    // The privilege is checked first, NONATIVE can only turn native use off, and the library is
    // loaded only if both allow it.
    canUse = Shell.getPriv(Privileges.PRIV_NATIVE);

    if (canUse) {
      String noNative = Shell.getProperty("NONATIVE");

      // NONATIVE unset or false keeps native use; any other value disables it.
      canUse = (noNative == null || StringUtil.isFalse(noNative));
    }

    canUse = canUse && Shell.loadLibrary("sys", "lib", "Native");

    isInitUseComplete = canUse; // only attempt to do this once.

    // Reset even when the library is unavailable, so the setUse calls below leave every flag
    // false.
    useable = 0;

    // IO, Math, Convert and Other are always available once the library is loaded
    if (canUse) {
      useable = IO | MATH | CONV | OTHER;
      // castInit receives ten arrays of differing types and lengths, and only a return of 1 adds
      // the CAST group.
      if (castInit(new float[10], new double[11], new byte[12], new short[13], new int[14],
          new float[20], new double[21], new byte[22], new short[23], new int[24]) == 1) {
        useable |= CAST;
      }
      if (cudaInit() == 1) {
        useable |= CUDA;
      }
    }

    // All useable groups are enabled and then CUDA is taken out again, so CUDA stays off until
    // requested later.
    setUse("ALL");
    setUse("-CUDA");
  }

  public native static double[] castD(byte[] x);

  public native static float[] castF(byte[] x);

  public native static int[] castL(byte[] x);

  public native static short[] castI(byte[] x);

  public native static byte[] uncastD(Object x);

  public native static byte[] uncastF(Object x);

  public native static byte[] uncastL(Object x);

  public native static byte[] uncastI(Object x);

  private native static int castInit(
      Object f0, Object f1, Object f2, Object f3, Object f4,
      Object f5, Object f6, Object f7, Object f8, Object f9);

  private native static int cudaInit();

  static native int type(
      Object x, int xtype, byte xkind,
      Object y, int ytype, byte ykind,
      int count, int rounding, boolean allowToAllocate);

  static native int rep(long region, int csize, byte ckind, int count, byte dla, byte rep);

  static native int repsoi(long region, int csize, byte css, int count, byte dla, byte rep,
      int idx, int sign);

  @Deprecated
  public static int cast(Object x, int xtype, byte xkind,
      Object y, int ytype, byte ykind,
      int count) {
    // Keeps the older signature by calling type with ROUND_ROUND and allowToAllocate set to true.
    return type(x, xtype, xkind, y, ytype, ykind, count, ROUND_ROUND, true);
  }

  public static native void dumpClass(Object c, int flags);

  public static native long getAddress(Object x, int siz);

  public native static void dbf(Object b, int off, int siz);

  public static native float sqrtf(float f);

  public static native float logf(float f);

  public static native void copy(Object x, Object y, int siz);

  public static native long alloc(long siz);

  public static native int free(long ptr);

  public static native void p2ja(long r, int rt, Object j, int off, int siz);

  public static native void ja2p(Object j, int off, long r, int rt, int siz);

  public static native void p2p(long x, int xt, long y, int yt, int siz);

  public static native void p2ps(long x, int xt, int xpitch, long y, int yt, int ypitch, int siz, int width);

  /**
   * fopen, fseek, freadb, fwriteb, fread, fwrite and fclose are the descriptor calls NFileResource
   * relies on, where a descriptor above zero counts as open.
   */
  public static native int fopen(String s, int flags);

  public static native long fseek(int fd, long taddress);

  public static native int fread(int fd, long buf, int off, int len);

  public static native int fwrite(int fd, long buf, int off, int len);

  public static native int freadb(int fd, Object buf, int off, int len);

  public static native int fwriteb(int fd, Object buf, int off, int len);

  public static native void fclose(int fd);

  public static native int chdir(String path);
  	
  public static native int statfs(String s, Object b);
  	
  public static native int top( int pid, Object b, int off, int len );

  public static native int jstr2fstr(String p, long m, int l);
}
