package nxm.sys.lib;

/**
 * An in-memory pipe between primitives: a ring buffer of bytes with one writer (the inlet,
 * outlet number 0) and up to a maximum number of readers (outlets 1..max), each with its own read
 * pointer. The writer never overwrites bytes a reader still has to read; while no reader has yet
 * attached, the writer stops when the buffer is full, so a late reader still sees the data from
 * the start.
 * <p>
 * The header of the writing data file is held with the pipe (see {@link #writeHeader}); readers
 * take it with {@link #readHeader}. Pipes are registered by name in the pipes table of the Midas
 * context (see {@link PipeResource}).
 */
public class Pipe {

  /** The Midas context of the pipe. */
  public Midas M;
  /** The number of writers attached (0 once the writer has closed). */
  public int inlet;
  /** Total bytes written into the pipe. */
  public double inPtr;
  /** Total bytes read by each outlet (index 0 unused). */
  public double[] outPtr;
  /** Time (J1950 seconds) of the last write. */
  public double lastModified;

  private final String name;
  private byte[] buf;
  private int size;
  private final boolean[] attached;
  private boolean everAttached = false;
  private byte[] header;
  private int headerVersion = 0;
  private DataFile dataFile;
  private double startTime = 0, rateBytes = 0;

  /**
   * Creates a pipe.
   * @param M          the Midas context
   * @param name       the name of the pipe
   * @param maxOutlets the maximum number of readers
   */
  public Pipe (Midas M, String name, int maxOutlets) {
    this.M = M;
    this.name = name;
    int n = Math.max(1, maxOutlets);
    outPtr = new double[n+1];
    attached = new boolean[n+1];
    setSize(131072);
    lastModified = Time.current();
  }

  /** Returns the name of the pipe. */
  public String getName() { return name; }

  /** Returns the size of the ring buffer (bytes). */
  public int getSize() { return size; }

  /** Sets the size of the ring buffer (bytes); only while the pipe is empty. */
  public synchronized void setSize (int bytes) {
    if (bytes <= 0) bytes = 131072;
    if (buf != null && inPtr > 0) return;
    size = bytes;
    buf = new byte[size];
  }

  /** Returns the total number of bytes written. */
  public double getInByte() { return inPtr; }

  /** Returns the number of bytes read by the slowest attached reader. */
  public double getOutByte() { return minOutPtr(); }

  /** Returns the mean write rate (bytes per second) since the first write. */
  public double getRate() {
    double dt = Time.current() - startTime;
    return (startTime == 0 || dt <= 0)? 0 : rateBytes / dt;
  }

  /** Returns the read pointer of the slowest attached reader (inPtr if none is attached). */
  public synchronized double minOutPtr() {
    double m = Double.MAX_VALUE;
    boolean any = false;
    for (int i=1; i<attached.length; i++) {
      if (attached[i]) { m = Math.min(m, outPtr[i]); any = true; }
    }
    if (!any) return everAttached? inPtr : 0;
    return m;
  }

  /**
   * Attaches a data file to the pipe.
   * @param dir the direction: above 0 for the writer, else a reader
   * @param df  the data file
   * @return the outlet number (0 for the writer), or -1 if no outlet is free
   */
  public synchronized int attach (int dir, DataFile df) {
    if (dir > 0) {
      if (dataFile != null && dataFile != df && df != null) df.setPreviousDataFile(dataFile);
      dataFile = df;
      inlet++;
      notifyAll();
      return 0;
    }
    for (int i=1; i<attached.length; i++) {
      if (!attached[i]) {
        attached[i] = true;
        everAttached = true;
        // a new reader starts with the oldest data still held
        outPtr[i] = Math.max(0, inPtr - size);
        double min = minOutPtr();
        if (outPtr[i] < min) outPtr[i] = min;
        notifyAll();
        return i;
      }
    }
    M.warning("Pipe " + name + ": no free outlet");
    return -1;
  }

  /**
   * Detaches an outlet.
   * @return -2 for a detached reader, 0 for the writer
   */
  public synchronized int detach (int outlet, DataFile df) {
    if (outlet == 0) {
      if (inlet > 0) inlet--;
      notifyAll();
      return 0;
    }
    if (outlet > 0 && outlet < attached.length) attached[outlet] = false;
    notifyAll();
    return -2;
  }

  /** Returns the data file writing into the pipe. */
  public DataFile getDataFile() { return dataFile; }

  /** Returns the data file whose data an outlet reads (the writer of the pipe). */
  public DataFile getDataFile (int outlet) { return dataFile; }

  /** Returns the bytes an outlet may read now (for the writer, the free space). */
  public synchronized double avail (int outlet) {
    if (outlet <= 0) return size - (inPtr - minOutPtr());
    return inPtr - outPtr[outlet];
  }

  /**
   * Can an outlet read (or the writer write) numBytes now? A reader is also ready once the writer
   * has closed, to read what is left.
   */
  public synchronized boolean isReady (int outlet, int numBytes) {
    // a request larger than the pipe is ready once the pipe is full (it is then read in parts)
    int need = Math.min(numBytes, size);
    if (outlet <= 0) return avail(0) >= need;
    if (avail(outlet) >= need) return true;
    return inlet == 0 && header != null;
  }

  /**
   * Stores the header of the writer. @return the number of bytes stored
   */
  public synchronized int writeHeader (byte[] hb, int outlet) {
    header = hb.clone();
    headerVersion++;
    notifyAll();
    return header.length;
  }

  /** Returns the number of times a header was written (0 while there is none). */
  public synchronized int getHeaderVersion() { return headerVersion; }

  /**
   * Copies the header of the writer into hb. @return the bytes copied, or 0 if no header was
   * written yet
   */
  public synchronized int readHeader (byte[] hb, int outlet) {
    if (header == null) return 0;
    int n = Math.min(hb.length, header.length);
    System.arraycopy(header, 0, hb, 0, n);
    return n;
  }

  /**
   * Reads up to bytes bytes for an outlet into buf (or native memory at lbuf when buf is null).
   * @return the bytes read, 0 if none are available yet, or -1 when the writer has closed and all
   * data was read
   */
  public synchronized int read (byte[] buf, long lbuf, int off, int bytes, int outlet) {
    if (outlet <= 0 || outlet >= outPtr.length) return -1;
    int n = (int)Math.min(bytes, inPtr - outPtr[outlet]);
    if (n <= 0) return (inlet == 0 && header != null)? -1 : 0;
    int done = 0;
    while (done < n) {
      int ring = (int)(outPtr[outlet] % size);
      int k = Math.min(n - done, size - ring);
      if (buf != null) System.arraycopy(this.buf, ring, buf, off + done, k);
      else Native.ja2p(this.buf, ring, lbuf, off + done, k);
      outPtr[outlet] += k;
      done += k;
    }
    notifyAll();
    return done;
  }

  /**
   * Writes up to bytes bytes from buf (or native memory at lbuf when buf is null).
   * @return the bytes written, 0 when the pipe is full
   */
  public synchronized int write (byte[] buf, long lbuf, int off, int bytes, int outlet) {
    int free = (int)Math.min(Integer.MAX_VALUE, size - (inPtr - minOutPtr()));
    int n = Math.min(bytes, free);
    if (n <= 0) return 0;
    if (startTime == 0) startTime = Time.current();
    int done = 0;
    while (done < n) {
      int ring = (int)(inPtr % size);
      int k = Math.min(n - done, size - ring);
      if (buf != null) System.arraycopy(buf, off + done, this.buf, ring, k);
      else Native.p2ja(lbuf, off + done, this.buf, ring, k);
      inPtr += k;
      done += k;
    }
    rateBytes += done;
    lastModified = Time.current();
    notifyAll();
    return done;
  }

  /** Wakes any reader or writer waiting on the pipe. */
  public synchronized void awaken() {
    notifyAll();
  }

  @Override
  public String toString() {
    return "Pipe " + name + " size=" + size + " in=" + inPtr + " out=" + minOutPtr() + " inlet=" + inlet;
  }
}
