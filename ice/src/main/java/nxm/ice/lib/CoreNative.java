/*
 * Drives a native processing core through the long handle returned by alloc. The constructor loads
 * the native library. allocNative then creates the handle, sends five configuration codes from
 * halo and calls init. The set and get methods pass keyed values to the native side, and most fall
 * back to the Core superclass when the native call yields nothing. The process overloads pass
 * stream or buffer handles to the native work call. Every instance call uses the shared handle, so
 * allocNative must run before any of them.
 */
package nxm.ice.lib;

import nxm.sys.lib.Data;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;

public class CoreNative extends Core
{
  protected long handle;
  protected String config;

  public  native    long alloc        ();
  public  static synchronized native  int open         (long handle);
  public  static synchronized native  int poll         (long handle);
  public  static synchronized native  int upload       (long handle);
  public          native    int config       (long handle, int code, int value);
  public          native    int init         (long handle);
  public          native    int setkey       (long handle, String key, char type, byte buf[], int offs, int size);
  public          native    int getkey       (long handle, String key, char type, byte buf[], int offs, int size);
  public          native    int work         (long handle, long inn1, long inn2, long out1, long out2);
  public          native    int free         (long handle);
  public          native    int sysrd        (long handle, int word);
  public          native    int syswr        (long handle, int word, int value);
  public  static  native    long newStream   (int buflen, int count, int srate);
  public  static  native    void freeStream  (long stream);
  public  static  native   long loadStreamBuffer  (long stream);
  public  static  native     int loadStreamAvail   (long stream);
  public  static  native     int loadStreamStatus  (long stream, int what);
  public  static  native   long unloadStreamBuffer(long stream);
  public  static  native     int unloadStreamAvail (long stream);
  public  static  native     int unloadStreamStatus(long stream, int what);
  public  static  native     int xgetL      (long buffer, int offset);
  public  static  native    void xwrL       (long buffer, int offset);
  public  static  native    void fp2fptx    (long buffer, int length);
  public  static  native    void fptx2fp    (long buffer, int length);

  /**
   * Set to true by the first construction, because loadNative either returns true or throws.
   */
  public static boolean useNative = false;
  public CoreNative  ()         {
    // Loads the library for this class and then the one named by the runtime class; for a plain
    // CoreNative both calls name the same class.
    useNative |= loadNative ("nxm.ice.lib.CoreNative");
    loadNative (this.getClass().getName());
  }

  /**
   * Returns true or throws MidasException when Shell.loadLibrary reports failure, so callers never
   * see false.
   */
  private static boolean loadNative (String cls) {
    boolean done;
    if (!(done = Shell.loadLibrary (cls)))
      throw new MidasException("Problem with load of native library: " + cls);
    return done;
  }

  public int setFormats(String fi, String fo)  {
    return config (handle, FORM, getFormats(fi,fo));
  }
  public int setMCID(int mcid)                 {
    return config (handle, MCID, mcid);
  }
  public int setTraceMode(int trace)           {
    // Moves the trace level into the top byte of the FLGS value; for example trace 3 is sent as
    // 0x03000000.
    return config (handle, FLGS, trace<<24);
  }
  public int getTraceData(int what)            {
    // what is not used; this always reads system word 0x0FFC.
    return sysrd (handle, 0x0FFC);
  }

// allocate native
  public void allocNative (String config) {
    this.config = config;
    handle = alloc();
    // A zero handle means the native alloc failed, so no configuration is attempted.
    if (handle == 0L)
      throw new MidasException("Problem with alloc of native config=" + config);
    config (handle, IMPL, halo.impl);
    config (handle, FLOW, halo.flow);
    config (handle, FLGS, halo.flgs);
    config (handle, MCID, halo.mcid);
    config (handle, VBPR, halo.vbpr);
    // init runs only after all five configuration codes have been sent on the new handle.
    init   (handle);
  }
  public synchronized int set (String s, Data d)  {
    int len = -1;
    // Type 'A' is sent to the native side as 'S'. The byte count is d.size*d.bpe, so 4 elements of
    // 8 bytes send 32 bytes.
    char mc = (char)d.type;
    if (mc == 'A') mc = 'S';
    // A non-negative native length means the key was handled; a negative one hands the request to
    // the superclass.
    if ((len = setkey (handle, s, mc, d.buf, 0, d.size * d.bpe)) >= 0)
      return len;
    return super.set(s, d);
  }
  public synchronized  Data  get(String s, byte type)  {
    byte[] buf  = new byte[256];
    char mc = (char)type;
    // A key such as "D:RATE" asks for key RATE as type 'D', overriding the requested type; the key
    // must be longer than two characters.
    if (s.length() > 2 && s.charAt(1) == ':') {
      mc = s.charAt(0);
      s = s.substring(2);
    }
    int len = getkey (handle, s, mc, buf, 0, buf.length);
    // An 'S' result is zero-padded to a multiple of 8 and returned as type 'A'; for example 13
    // bytes become 16.
    if (type == 'S') {
      type = 'A';
      while (len > 0 && len % 8 != 0)
        buf[len++] = 0;
    }
    if (len > 0)
      return new Data(buf, 0, len, type, 1);
    return super.get(s, type);
  }
  public synchronized int  get(String s, Data d)  {
    char mc = (char)d.type;
    if (s.length() > 2 && s.charAt(1) == ':') {
      mc = s.charAt(0);
      s = s.substring(2);
    }
    int len = getkey (handle, s, mc, d.buf, 0, d.buf.length);
    if (d.type == 'A') {
      // Padding stops at the end of d.buf, so a full buffer may return a length that is not a
      // multiple of 8.
      while (len > 0 && len % 8 != 0 && len < d.buf.length)
        d.buf[len++] = 0;
    }
    if (len > 0)
      return len;
    return super.get(s, d);
  }
  public synchronized  int  get(String s, Data d, int offs, int size)  {
    int len = -1;
    char mc = (char)d.type;
    if (s.length() > 2 && s.charAt(1) == ':') {
      mc = s.charAt(0);
      s = s.substring(2);
    }
    // Unlike the other getters, this one has no superclass fallback and returns the native result
    // as it is, negative values included.
    len = getkey (handle, s, mc, d.buf, offs, size);
    if (d.type == 'A') {
      while (len % 8 != 0)
        d.buf[len++] = 0;
    }
    return len;
  }
  public int  open()                             {
    return open(handle);
  }
  public synchronized int process(CoreComponent.Stream output)       {
    // work takes two input handles and two output handles; any slot with no stream is passed as 0.
    return work (handle, 0, 0, output.handle, 0);
  }
  public synchronized int process(CoreComponent.Stream stream, CoreComponent.Stream output) {
    return work (handle, stream.handle, 0, output.handle, 0);
  }
  public synchronized int process(CoreComponent.Buffer buffer, CoreComponent.Buffer output) {
    return work (handle, buffer.handle, 0, output.handle, 0);
  }
  public synchronized int process(CoreComponent.Buffer buffer, CoreComponent.Stream output) {
    return work (handle, buffer.handle, 0, output.handle, 0);
  }
  public synchronized int process(CoreComponent.Buffer buffer, CoreComponent.Stream s1, CoreComponent.Stream s2, CoreComponent.Stream ps) {
    // The buffer fills the first input slot and s1 the second; s2 and ps fill the two output
    // slots.
    return work (handle, buffer.handle, s1.handle, s2.handle, ps.handle);
  }
  public  int poll()                             {
    return poll(handle);
  }
  public  int close()                            {
    return free(handle);
  }
}
