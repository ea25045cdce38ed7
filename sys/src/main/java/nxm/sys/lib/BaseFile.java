package nxm.sys.lib;

import nxm.sys.inc.MidasReference;

/**
 * The base of all file objects. A file has a name ({@link FileName}), open flags and, once found
 * or opened, an {@link IOResource} that does the actual input and output.
 * <p>
 * Open flags (bits): 1=INPUT, 2=OUTPUT (both=INOUT; neither means INPUT), 8=APPEND (keep the
 * existing contents of an output file), 0x10=FLUSH (flush every write), 0x20=OPTIONAL (a missing
 * input file is not an error), 0x40 (data files: open only if named), 0x400=HEADER (header only),
 * 0x2000=NOWARN.
 */
public class BaseFile {

  /** Default transfer length (bytes) for file copies. */
  public static final int BUFFER_SIZE = 32768;

  /** Names of the open flag bits, in bit order. */
  public static final String flagsList = "INPUT,OUTPUT,X4,APPEND,FLUSH,OPTIONAL,X40,X80,X100,X200,HEADER,"
      + "X800,X1000,NOWARN";

  /** Flag bits. */
  public static final int INPUT=0x1, OUTPUT=0x2, INOUT=0x3, APPEND=0x8, FLUSH=0x10, OPTIONAL=0x20,
      HEADER=0x400, NOWARN=0x2000;

  /** The Midas context of this file. */
  public Midas M;
  /** The resource that holds the bytes of this file. */
  public IOResource io;
  /** The open flags. */
  public int flags;
  /** Is the file open? */
  public boolean isOpen;
  /** Open for input? */
  public boolean isInput;
  /** Open for output? */
  public boolean isOutput;
  /** Size of the file (bytes for a plain file). */
  public double size;
  /** Full name of the file (path, root and extension). */
  public String filename;
  /** The file name. */
  public FileName fn;
  /** Comment associated with the file. */
  protected String comment = "";
  /** Default extension added when the name has none. */
  protected String defaultExt = "";

  /** Thrown (as the cause of a MidasException) when a file to open for input does not exist. */
  public static class CouldNotFindException extends Exception {
    /**
     * Exception is Serializable, so the class keeps a fixed serial version.
     */
    private static final long serialVersionUID = 1L;
    public CouldNotFindException (String msg) { super(msg); }
  }

  /** Creates an uninitialized file. */
  public BaseFile() {
  }

  /** Creates a file from a reference and a name (String or FileName). */
  public BaseFile (MidasReference ref, Object filename) {
    init(ref, filename);
  }

  /** Creates a file from a reference and a name. */
  @Deprecated
  public BaseFile (Object ref, Object filename) {
    init(Convert.ref2Midas(ref), filename);
  }

  /** Initializes the file with a reference and a name (String or FileName). */
  public void init (MidasReference ref, Object filename) {
    // Falls back to the shell context when there is no reference or the reference has no Midas.
    Midas m = (ref == null)? null : ref.getMidas();
    if (m == null) m = Shell.getMidasContext();
    M = m;
    setName(filename);
  }

  /** Initializes the file with a reference and a name. */
  @Deprecated
  public void init (Object ref, Object filename) {
    init((MidasReference)Convert.ref2Midas(ref), filename);
  }

  /** Sets the Midas context and the name of the file. */
  public void setName (MidasReference ref, Object filename) {
    // A null reference keeps the current context.
    if (ref != null) M = ref.getMidas();
    setName(filename);
  }

  /** Sets the name of the file (String or FileName); the file resource is found again on open. */
  public void setName (Object filename) {
    if (filename instanceof FileName) fn = (FileName)filename;
    else fn = new FileName((filename == null)? "" : filename.toString());
    // No default extension is added to pipes, udp:/stp: names or names without a root.
    if (fn.getExt().length() == 0 && defaultExt.length() > 0 && !fn.isPipe() && !isNetName(fn)
        && fn.getRoot().length() > 0) fn.setExt(defaultExt);
    this.filename = fn.getFullName();
    // Dropping the resource makes the next use find it again for the new name.
    io = null;
  }

  /** Sets the extension added to names that have none (applies to later names). */
  public void setExtDefault (String ext) {
    // A leading dot is dropped, so ".tmp" and "tmp" give the same default.
    defaultExt = (ext == null)? "" : (ext.startsWith(".")? ext.substring(1) : ext);
    // The default also applies at once to the current name when it has no extension.
    if (fn != null && fn.getExt().length() == 0 && defaultExt.length() > 0 && !fn.isPipe() && !isNetName(fn)
        && fn.getRoot().length() > 0) setExt(defaultExt);
  }

  /** Is the name that of a network stream (udp: or stp:), whose port takes no extension? */
  private static boolean isNetName (FileName fn) {
    // Compared in lower case, so "UDP:" matches too.
    String s = fn.getFullName().toLowerCase();
    return s.startsWith("udp:") || s.startsWith("stp:");
  }

  /** Sets the extension of the file name. */
  public void setExt (String ext) {
    if (fn == null) fn = new FileName("");
    fn.setExt(ext);
    filename = fn.getFullName();
    io = null;
  }

  /** Returns the file name. */
  public FileName getName() { return fn; }

  /** Returns the file name. */
  public FileName getFileName() { return fn; }

  /** Returns the URL of the file: that of its resource once found, else its full name. */
  public String getURL() {
    if (io != null && io.getURL() != null) return io.getURL();
    return (fn == null)? "" : fn.getFullName();
  }

  /** Returns the resource of this file, finding it if needed. */
  public IOResource getResource() {
    if (io == null) findResource();
    return io;
  }

  /** Returns a qualifier given with the file name. */
  public Object getQualifier (String name) {
    return (fn == null)? null : fn.getQualifier(name);
  }

  /** Sets a qualifier of the file name. */
  public void setQualifier (String name, Object value) {
    if (fn == null) fn = new FileName("");
    fn.setQualifier(name, value);
  }

  /** Returns the comment of the file. */
  public String getComment() { return comment; }

  /** Sets the comment of the file. */
  public void setComment (String comment) { this.comment = comment; }

  /** Returns the open flags. */
  public int getFlags() { return flags; }

  /** Returns the names of the set open flags, joined by '|'. */
  public String getFlagsString() {
    StringBuilder sb = new StringBuilder();
    String[] names = flagsList.split(",");
    for (int i=0; i<names.length; i++) {
      // Bit i of the flags is named by entry i of flagsList, and bits past the last name are not
      // listed. Flags 0x23 give "INPUT|OUTPUT|OPTIONAL".
      if ((flags & (1<<i)) != 0) {
        if (sb.length() > 0) sb.append('|');
        sb.append(names[i]);
      }
    }
    return sb.toString();
  }

  /** Finds the resource for the file name. */
  protected IOResource findResource() {
    return findResource(IOResource.DIR_INPUT);
  }

  /**
   * Finds the resource for the file name. A name without a path is looked for in the AUX areas:
   * for input in each area of the read list (AUX.READ) until it exists, for output in the write
   * area (AUX.WRITE); the AUX qualifier of the name picks one area. A name not found (or with no
   * areas) is taken as it is, relative to the current folder. A ram: file is kept by its root name.
   * @param dir the direction (IOResource.DIR_INPUT, DIR_OUTPUT, ...)
   */
  protected IOResource findResource (int dir) {
    if (M == null) M = Shell.getMidasContext();
    String url = (fn == null)? "" : fn.getFullName();
    // A pipe is always a ram: resource named by its name.
    if (fn != null && fn.isPipe()) url = "ram:" + fn.getName();
    else if (fn != null && fn.getPath().length() == 0 && url.length() > 0) url = inAuxArea(url, dir);
    url = ramRoot(url);
    Table quals = (fn == null)? null : fn.getQualifierTable();
    Object fq = (quals == null)? null : quals.get("FLAGS");
    if (fq != null) {   // FLAGS=A|B sets the states A and B of the resource (MKDIR, ...)
      // The qualifiers are copied, so the FLAGS entries do not go into the table of the file name.
      Table q = new Table();
      q.addIfNotPresent(quals);
      for (String f : fq.toString().split("\\|")) q.put(f.trim(), "TRUE");
      quals = q;
    }
    IOResource r = null;
    // The CoreIO of the context is asked first. If it gives nothing, a resource is made from the
    // url directly.
    if (M != null && M.io != null) r = M.io.findResource(url, dir, "", quals, false);
    if (r == null) r = IOResource.getInstance(M, IOResource.UNKNOWN, url, dir, quals);
    // io takes the result even when it is null, which open() reports as not found.
    io = r;
    return io;
  }

  /** Returns a ram: name as ram: and its root, the name a ram: file is kept by. */
  private static String ramRoot (String url) {
    // The prefix test ignores case, and every ram: name is reduced to its root.
    return url.regionMatches(true, 0, "ram:", 0, 4)? "ram:" + FileName.getRoot(url) : url;
  }

  /** Returns the name in the AUX area it is found in (input) or written to (output). */
  private String inAuxArea (String name, int dir) {
    // Without a context, its CoreIO or its results, the name is kept unchanged.
    if (M == null || M.io == null || M.results == null) return name;
    CoreIO cio = M.io;
    Object aux = getQualifier("AUX");
    // An AUX qualifier selects one area and skips the search. An unknown area leaves the name as
    // it is.
    if (aux != null) {
      String p = cio.getAuxPath(aux.toString());
      return (p == null)? name : p + name;
    }
    String first = null;
    // Only directions up to DIR_INOUT search the read list, and the first area where the name
    // exists wins.
    if (dir <= IOResource.DIR_INOUT) {
      for (String a : cio.getAuxList()) {
        String p = cio.getAuxPath(a.trim());
        if (p == null) continue;
        // The first usable area is kept as the fallback for when no write area is set.
        if (first == null) first = p;
        // Probed as input with ramRoot applied, the same way the resource itself is named.
        IOResource r = IOResource.getInstance(M, IOResource.UNKNOWN, ramRoot(p + name), IOResource.DIR_INPUT, null);
        if (r != null && r.exists()) return p + name;
      }
    }
    String w = cio.getWriteAux();
    String wp = (w == null || w.length() == 0)? null : cio.getAuxPath(w);
    if (wp != null) return wp + name;
    return (first != null)? first + name : name;
  }
  /**
   * Finds the file.
   * @param dir the direction: negative to find an existing file (input), positive for output
   * @return true if the file exists
   */
  public boolean find (int dir) {
    // An open file is not looked up again, since that would replace its resource.
    if (isOpen && io != null) return io.exists();
    // A negative dir finds for input, zero for input and output, and a positive one for output.
    findResource((dir < 0)? IOResource.DIR_INPUT : (dir == 0)? IOResource.DIR_INOUT : IOResource.DIR_OUTPUT);
    return io != null && io.exists();
  }

  /** Does the file exist? */
  public boolean exists() {
    return find(-1);
  }

  /** Opens the file with the given flags. */
  public boolean open (int flags) {
    this.flags = flags;
    return open();
  }

  /**
   * Opens the file with its current flags. A missing input file throws a MidasException caused
   * by a {@link CouldNotFindException}, unless flag OPTIONAL (0x20) is set, which returns false.
   */
  public boolean open() {
    // A second open does nothing, and the flags of the first open stay in effect.
    if (isOpen) return true;
    int io3 = flags & INOUT;
    // INPUT is also set in the flags, so code that reads them later sees the direction that was
    // used.
    if (io3 == 0) { io3 = INPUT; flags |= INPUT; }   // no direction is input; the flags tell it too (DbfFile)
    isInput  = (io3 & INPUT) != 0;
    isOutput = (io3 & OUTPUT) != 0;
    findResource(isInput? (isOutput? IOResource.DIR_INOUT : IOResource.DIR_INPUT) : IOResource.DIR_OUTPUT);
    // With OPTIONAL, this failure returns false instead of throwing, as do the two checks below.
    if (io == null) {
      if ((flags & OPTIONAL) != 0) return false;
      throw new MidasException("Unable to find resource for " + getURL(),
          new CouldNotFindException(getURL()));
    }
    // Input only opens for reading. Input with output, or output with APPEND, opens read-write and
    // keeps the contents. Plain output truncates.
    int dir;
    if (isInput && !isOutput) dir = IOResource.DIR_INPUT;
    else if (isInput || (flags & APPEND) != 0) dir = IOResource.DIR_INOUT;
    else dir = IOResource.DIR_OUTPUT_TRUNC;
    // Streams skip the existence check, since they may only come into being on open.
    if (isInput && !io.isStream() && !io.exists()) {
      if ((flags & OPTIONAL) != 0) return false;
      throw new MidasException("File " + getURL() + " does not exist",
          new CouldNotFindException(getURL()));
    }
    // The length is cut to zero before opening, so no old bytes survive an output-only open.
    if (dir == IOResource.DIR_OUTPUT_TRUNC) io.setLength(0);
    if (!io.open(dir)) {
      if ((flags & OPTIONAL) != 0) return false;
      throw new MidasException("Unable to open " + getURL() + " for " + IOResource.dirToString(dir));
    }
    isOpen = true;
    size = io.getLength();
    // Appending starts at the end of the existing data.
    if (isOutput && (flags & APPEND) != 0) io.seek(io.getLength());
    // Runs last, once isOpen, size and the position are set, so subclasses can read their headers.
    setInternals();
    return isOpen;
  }

  /** Sets up the internal state once the file is open. Subclasses read their headers here. */
  protected void setInternals() {
  }

  /** Closes the file. */
  public void close() {
    if (!isOpen) return;
    // Buffered output is flushed while the resource is still open.
    flush();
    if (io != null) io.close();
    isOpen = false;
  }

  /** Flushes any buffered output. */
  public void flush() {
  }

  /** Is the file open? */
  public boolean isOpen() { return isOpen; }

  /** Is the file a stream (pipe, socket)? */
  public boolean isStream() { return io != null && io.isStream(); }

  /** Is the file a stream that may still receive data? */
  public boolean isStreaming() { return io != null && io.isStreaming(); }

  /** Is the file a local file? */
  public boolean isFile() { return getResource() != null && io.isFile(); }

  /** Is the file a pipe? */
  public boolean isPipe() { return getResource() != null && io.isPipe(); }

  /** Is the file in a jar file? */
  public boolean isJarFile() { return getResource() != null && io.isJarFile(); }

  /** Returns the size of the file (bytes). */
  public double getSize() {
    // A closed file that does not exist keeps its last known size.
    if (io != null && (isOpen || io.exists())) size = io.getLength();
    return size;
  }

  /** Returns the number of bytes available to read. */
  public double avail() {
    return (io == null)? 0 : io.avail();
  }

  /** Returns the current position (bytes). */
  public double seek() {
    return (io == null)? 0 : io.seek();
  }

  /** Moves to a byte position; returns 1 on success, else -1. */
  public int seek (double offset) {
    // The fraction of the offset is dropped.
    return seek((long)offset);
  }

  /** Moves to a byte position; returns 1 on success, else -1. */
  public int seek (long offset) {
    if (io == null) return -1;
    return io.seek(offset)? 1 : -1;
  }

  /** Moves to a byte position; returns 1 on success, else -1. */
  public int seek (int offset) {
    return seek((long)offset);
  }

  /** Reads bytes at the current position. Returns the number read, or -1 at the end. */
  public int read (byte[] buf, int off, int bytes) {
    if (io == null) return -1;
    return io.read(buf, off, bytes);
  }

  /** Reads n bytes into a data buffer at the current position; returns the number read. */
  public int read (Data data, int n) {
    // The buffer is resized to n bytes when it cannot hold n bytes starting at boff.
    if (data.buf == null || data.buf.length < data.boff + n) data.setSize(n);
    return read(data.buf, data.boff, n);
  }

  /** Writes bytes at the current position. Returns the number written. */
  public int write (byte[] buf, int off, int bytes) {
    if (io == null) return -1;
    int n = io.write(buf, off, bytes);
    // size follows the highest position written, so it grows as the file is extended.
    if (n > 0 && io.seek() > size) size = io.seek();
    return n;
  }

  /** Reads bytes into native memory at the current position. */
  public int read (long lbuf, int off, int bytes) {
    if (io == null) return -1;
    return io.read(lbuf, off, bytes);
  }

  /** Writes bytes from native memory at the current position. */
  public int write (long lbuf, int off, int bytes) {
    if (io == null) return -1;
    return io.write(lbuf, off, bytes);
  }

  /**
   * Inserts bytes at an offset of an open file, moving the following bytes up.
   * @return the number of bytes inserted
   */
  public int insertBytes (long offset, int bytes) {
    long len = io.getLength();
    // Nothing is inserted for a count of zero or less, or for an offset past the end; an offset
    // equal to the length appends zeros.
    if (bytes <= 0 || offset > len) return 0;
    byte[] buf = new byte[BUFFER_SIZE];
    long end = len;
    // Copies from the end backwards, since the target lies bytes above the source; going forwards
    // would overwrite bytes not yet moved. With len=100, offset=10, bytes=5, one 90-byte chunk
    // moves from 10..99 to 15..104.
    while (end > offset) {
      int n = (int)Math.min(buf.length, end - offset);
      io.read(buf, 0, n, end - n);
      io.write(buf, 0, n, end - n + bytes);
      end -= n;
    }
    // The gap left at offset is filled with zeros, at most BUFFER_SIZE bytes per write.
    byte[] zero = new byte[Math.min(bytes, BUFFER_SIZE)];
    for (long done = 0; done < bytes; ) {
      int n = (int)Math.min(zero.length, bytes - done);
      io.write(zero, 0, n, offset + done);
      done += n;
    }
    size = io.getLength();
    return bytes;
  }

  /** Inserts bytes at an offset (see {@link #insertBytes(long,int)}). */
  public int insertBytes (int offset, int bytes) {
    return insertBytes((long)offset, bytes);
  }

  /**
   * Removes bytes at an offset of an open file, moving the following bytes down.
   * @return the number of bytes removed
   */
  public long removeBytes (long offset, long bytes) {
    long len = io.getLength();
    if (bytes <= 0 || offset >= len) return 0;
    // A count reaching past the end is cut to the end. With len=100, offset=10 and bytes=200, 90
    // bytes are removed and 10 remain.
    bytes = Math.min(bytes, len - offset);
    byte[] buf = new byte[BUFFER_SIZE];
    long from = offset + bytes;
    // Copies forwards: the target is below the source, so each chunk is read before anything
    // writes over it.
    while (from < len) {
      int n = (int)Math.min(buf.length, len - from);
      io.read(buf, 0, n, from);
      io.write(buf, 0, n, from - bytes);
      from += n;
    }
    // The length is cut only after the moves, which still read from the old tail.
    io.setLength(len - bytes);
    size = len - bytes;
    return bytes;
  }

  /** Removes bytes at an offset (see {@link #removeBytes(long,long)}). */
  public int removeBytes (int offset, int bytes) {
    return (int)removeBytes((long)offset, (long)bytes);
  }

  /** Renames the file; returns 1 on success, else 0. */
  public int rename (String newName) {
    if (isOpen) close();
    // KeepCase keeps the case of the new name as given.
    FileName nfn = new FileName(newName, FileName.FNCase.KeepCase);
    String from = FileUtil.toLocalFileName(getResource().getURL());
    String to = FileUtil.toLocalFileName(nfn.getFullName());
    if (from == null || to == null) {
      M.warning("Can not rename " + getURL() + " to " + newName);
      return 0;
    }
    java.io.File ff = new java.io.File(from);
    java.io.File tf = new java.io.File(to);
    // An existing target is deleted first, unless it is the file itself, because File.renameTo may
    // fail when the target exists.
    if (tf.exists() && !tf.equals(ff)) tf.delete();
    boolean ok = ff.renameTo(tf);
    // The name changes only when the rename worked.
    if (ok) setName(nfn);
    else M.warning("Could not rename " + from + " to " + to);
    return ok? 1 : 0;
  }

  /** Deletes the file; returns true on success. */
  public boolean delete() {
    if (isOpen) close();
    return getResource() != null && io.delete();
  }

  /** Returns the entries of a container file (archive or directory). */
  public Object[] getEntries() {
    IOResource r = getResource();
    return (r == null)? null : r.getEntryList(null);
  }

  /** Returns the MIME type of the file. */
  public String getMimeType() {
    return getMimeType(this, fn);
  }

  /** Returns the MIME type for a file name (String), based on its extension. */
  public static String getMimeType (BaseFile bf, String name) {
    return getMimeType(bf, new FileName((name == null)? "" : name, FileName.FNCase.KeepCase));
  }

  /** Returns the MIME type for a file name, based on its extension. */
  public static String getMimeType (BaseFile bf, FileName fn) {
    // The extension is compared in lower case, so "PNG" gives image/png.
    String ext = (fn == null)? "" : fn.getExt().toLowerCase();
    switch (ext) {
      case "txt": case "mm": case "cnf": case "exp": case "java": return "text/plain";
      case "htm": case "html": case "xhtml": return "text/html";
      case "xml": return "text/xml";
      case "css": return "text/css";
      case "js": return "application/x-javascript";
      case "json": case "geojson": return "application/json";
      case "csv": return "text/csv";
      case "kml": return "application/vnd.google-earth.kml+xml";
      case "png": return "image/png";
      case "gif": return "image/gif";
      case "jpg": case "jpeg": return "image/jpeg";
      case "pdf": return "application/pdf";
      case "zip": return "application/zip";
      case "jar": return "application/java-archive";
      case "tar": return "application/x-tar";
      case "jnlp": return "application/x-java-jnlp-file";
      default: return "application/octet-stream";
    }
  }

  //--------------------------------------------------------------------------
  // Listing
  //--------------------------------------------------------------------------

  /** Returns a short description of the file for listings. */
  public String listHeader() {
    return "File     : " + getURL() + "\nSize     : " + getSize() + " bytes\n";
  }

  /** Returns the keywords of the file for listings (none for a plain file). */
  public String listKeywords() {
    return "";
  }

  /** Returns a listing of elements from start (bytes shown in hex). */
  public String listElements (double start, int elements, String format, int flags) {
    if (!isOpen || elements <= 0) return null;
    byte[] buf = new byte[elements];
    // This moves the file position, since the bytes are read from start.
    seek((long)start);
    int n = read(buf, 0, elements);
    if (n <= 0) return null;
    StringBuilder sb = new StringBuilder();
    // Each byte takes three characters, two hex digits and a space, which listElementsPerLine
    // relies on.
    for (int i=0; i<n; i++) sb.append(String.format("%02X ", buf[i] & 0xFF));
    return sb.append('\n').toString();
  }

  /** Returns the number of elements listed per line. */
  public int listElementsPerLine (int lineWidth, String format, int flags) {
    // At three characters per byte, a width of 80 gives 26, and never fewer than 1.
    return Math.max(1, lineWidth / 3);
  }

  /** Reads the current element into a table; returns the number read (0 for a plain file). */
  public int readDataTable (Table tbl) {
    return 0;
  }

  //--------------------------------------------------------------------------
  // PlotFile support
  //--------------------------------------------------------------------------

  /** Returns the plot tag of the file (its root name). */
  public String getTag() {
    return (fn == null)? "" : fn.getRoot();
  }

  /** Returns a data buffer for reading or writing bytes. */
  public Data getDataBuffer (int bytes) {
    return new Data("SB", bytes);
  }

  /** Returns the format of the file (bytes). */
  public String getFormat() {
    return "SB";
  }

  /** Returns false: a plain file has no record definitions to protect. */
  public boolean getProtected() { return false; }

  /** Returns the number of record definitions (none for a plain file). */
  public int getRecordDefCount() { return 0; }

  //--------------------------------------------------------------------------
  // Factories
  //--------------------------------------------------------------------------

  /** Returns the file name for a name, as a new FileName. */
  public static FileName getFileNameFor (MidasReference ref, String name) {
    return new FileName(name);
  }

  /** Returns a file object of the class matching the extension of the name. */
  public static BaseFile getInstanceFor (MidasReference ref, String name) {
    return getInstanceFor(ref, getFileNameFor(ref, name));
  }

  /**
   * Returns a file object of the class matching the extension of the name: data files for
   * tmp/prm/det (and no extension), text for txt/mm/cnf/..., zip, jar, tar, images, shape, dbf,
   * GeoJSON, CSV, KML and XML files, else a plain BaseFile.
   */
  public static BaseFile getInstanceFor (MidasReference ref, FileName fn) {
    String ext = fn.getExt().toLowerCase();
    switch (ext) {
      // A name with no extension is a data file.
      case "": case "tmp": case "prm": case "det": case "dat": case "blue":
        return new DataFile(ref, fn);
      case "txt": case "mm": case "cnf": case "exp": case "tbl": case "java": case "log":
      case "htm": case "html": case "css": case "js": case "list":
        return new TextFile(ref, fn);
      case "zip": return new ZipFile(ref, fn);
      case "jar": return new JarFile(ref, fn);
      case "tar": return new TarFile(ref, fn);
      case "png": case "gif": case "jpg": case "jpeg": case "bmp":
        return new ImageFile(ref, fn);
      case "shp": return new ShapeFile(ref, fn);
      case "dbf": return new DbfFile(ref, fn);
      case "json": case "geojson": return new GeoJSONFile(ref, fn);
      case "csv": return new CsvFile(ref, fn);
      case "kml": return new KmlFile(ref, fn);
      case "xml": return new XmlFile(ref, fn);
      default: return new BaseFile(ref, fn);
    }
  }

  @Override
  public String toString() {
    return "BaseFile " + ((io != null)? io.getTypeString() : "") + " Resource";
  }
}
