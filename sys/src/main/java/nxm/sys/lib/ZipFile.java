package nxm.sys.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import nxm.sys.inc.ListFile;
import nxm.sys.inc.MidasReference;

/**
 * ZipFile implementation. If the resource maps to a local file then this class uses
 * java.util.zip.ZipFile. Otherwise it uses java.util.zip.ZipInputStream.
 */
public class ZipFile extends BaseFile implements ListFile {

  private static final ZipEntry[] EMPTY_ZIPENTRY_ARRAY = new ZipEntry[0];
  ZipEntry[] zipEntries = null;
  java.util.zip.ZipFile zipFile = null;

  /** Constructs an uninitialized ZipFile. */
  public ZipFile() {
  }

  /**
   * Constructs and initializes a ZipFile using the given reference handle and filename.
   * @param ref A reference, contains information about the incoming data stream.
   * @param filename The filename to be assigned to this ZipFile.
   * @deprecated Use nxm.sys.inc.MidasReference instead.
   */
  @Deprecated
  public ZipFile(Object ref, Object filename) {
    init(Convert.ref2Midas(ref), filename);
  }

  /**
   * Constructs and initializes a ZipFile using the given MidasReference handle and
   * filename.
   * @param ref A MidasReference, contains information about the incoming data stream.
   * @param filename The filename to be assigned to this ZipFile.
   */
  public ZipFile(MidasReference ref, Object filename) {
    init(ref, filename);
  }

  public String getMimeType() {
    return "application/zip";
  }

  /**
   * Initializes this ZipFile with the given reference handle and filename.
   * @param ref A reference, contains information about the incoming data stream.
   * @param filename The filename to be assigned to this ZipFile.
   * @deprecated Use nxm.sys.inc.MidasReference instead.
   */
  @Deprecated
  public void init(Object ref, Object filename) {
    init(Convert.ref2Midas(ref), filename);
  }

  /**
   * Initializes this ZipFile with the given MidasReference handle and filename.
   * @param ref A MidasReference, contains information about the incoming data stream.
   * @param filename The filename to be assigned to this ZipFile.
   */
  public void init(MidasReference ref, Object filename) {
    super.init(ref, filename);
    zipEntries = null;
  }

  /** @hidden */
  protected void setInternals() {
    super.setInternals();
    // A local file is read through java.util.zip.ZipFile. When the URL has no local file name, or
    // opening or reading it throws, zipEntries is still null here, and the entries are read again
    // from the input stream.
    try {
      zipEntries = readZipFile();
    } catch (Exception e) {
      zipFile = null;
    }
    if ((zipEntries == null)) {
      try {
        zipEntries = readZipInputStream();
      } catch (Exception e) {
        // A failure is printed instead of thrown only when the OPTIONAL flag is set, and zipEntries
        // then stays null.
        if ((flags & OPTIONAL) == 0) throw new MidasException(
                "ZipFile: Unable to read from " + getName(), e);
        else M.printStackTrace("ZipFile: Unable to read from " + getName(), e);
      }
    }
  }

  ZipEntry[] readZipFile() throws IOException {
    String fname = FileUtil.toLocalFileName(getURL());
    // A null name means the resource is not a local file, and returning null makes setInternals
    // fall back to the stream reader.
    return (fname == null) ? null : readZipFile(new java.util.zip.ZipFile(fname));
  }

  ZipEntry[] readZipInputStream() throws IOException {
    return readZipInputStream(new ZipInputStream(io.getInputStream()));
  }

  ZipEntry[] readZipFile(java.util.zip.ZipFile zip) throws IOException {
    ArrayList<ZipEntry> entries = new ArrayList<ZipEntry>();
    // The open archive is kept in zipFile, and setInternals sets it back to null if reading
    // throws.
    zipFile = zip;
    Enumeration<? extends ZipEntry> e = zip.entries();
    while (e.hasMoreElements())
      entries.add(e.nextElement());
    return entries.toArray(EMPTY_ZIPENTRY_ARRAY);
  }

  ZipEntry[] readZipInputStream(ZipInputStream in) throws IOException {
    ArrayList<ZipEntry> entries = new ArrayList<ZipEntry>();
    ZipEntry entry;
    while ((entry = in.getNextEntry()) != null)
      entries.add(entry);
    // The stream is read to its end only to collect the entries, and it is closed here.
    in.close();
    return entries.toArray(EMPTY_ZIPENTRY_ARRAY);
  }

  /** @hidden */
  public Object[] getEntries() {
    return zipEntries;
  }

  /**
   * Returns a String representation of this ZipFile.
   */
  public String toString() {
    String str = "ZipFile ";
    if (io != null) str += io.getTypeString();
    return str += " Resource";
  }

  /** @hidden */
  public String listHeader() {
    String list = "ZipFile   :  " + getURL() + "\nEntries   :  " + getNumEntries() + "\nBytes     :  "
            + getSize() + "\n";
    return list;
  }

  /** @hidden Returns the number of ZipEntries in this ZipFile. */
  public int getNumEntries() {
    return zipEntries.length;
  }

  /** @hidden */
  public String listElements(double start, int elements, String format, int flags) {
    String str = null;
    // The row index is truncated to int, and an index outside the entries gives null instead of a
    // line.
    if ((start >= 0) && (start < zipEntries.length)) str = zipEntries[(int) start].getName() + "\n";
    return str;
  }

  /** @hidden */
  public int listElementsPerLine(int lineWidth, String form, int flags) {
    return 1;
  }

  /**
   * Every mutating method routes here, so the file is read-only, which matches getProtected.
   */
  void notEditable() {
    throw new UnsupportedOperationException("ZipFile is not editable.");
  }

  public double getNumberOfRows() {
    return getNumEntries();
  }

  public boolean getProtected() {
    return true;
  }

  public int setData(double d, Table t) {
    notEditable();
    return 0;
  }

  public void setData(double d, String s, Object o) {
    notEditable();
  }

  public void insertData(double d, Object o) {
    notEditable();
  }

  public void removeData(double d) {
    notEditable();
  }

  public void removeData(double d, long c) {
    notEditable();
  }

  public void setRecordDefs(Table t) {
    notEditable();
  }

  public Table getDataTable(double offset) {
    if (offset < 0) return null;
    if (offset >= zipEntries.length) return null;
    Table t = new Table();
    ZipEntry e = zipEntries[(int) offset];
    // Milliseconds become seconds plus a fixed offset of 6.31152E08 seconds, so a getTime() of
    // 1500 gives 631152001.5.
    double time = Time.J1970 + e.getTime() / 1000d;
    String method;
    switch (e.getMethod()) {
    case ZipEntry.STORED:
      method = "STORED";
      break;
    case ZipEntry.DEFLATED:
      method = "DEFLATED";
      break;
    default:
      method = "UNKNOWN";
      break;
    }
    String comment = e.getComment();
    if (comment == null) comment = "";
    t.put("NAME", e.getName());
    t.put("COMMENT", comment);
    t.put("TIME", time);
    t.put("DIRECTORY", e.isDirectory());
    t.put("COMP_SIZE", e.getCompressedSize());
    t.put("COMP_METHOD", method);
    t.put("CRC", e.getCrc());
    return t;
  }

  public int getRecordDefCount() {
    // This must equal the number of cases in getRecordDef, which are 0 to 6.
    return 7;
  }

  /**
   * Definitions follow the same names as the keys put in getDataTable, and any index outside 0 to
   * 6 throws.
   */
  public Table getRecordDef(int i) {
    Table t = new Table();
    switch (i) {
    case 0:
      t.put("NAME", "NAME");
      break;
    case 1:
      t.put("NAME", "COMMENT");
      break;
    case 2:
      t.put("NAME", "TIME");
      t.put("FORMAT", "SD");
      break;
    case 3:
      t.put("NAME", "DIRECTORY");
      t.put("FORMAT", "SZ");
      break;
    case 4:
      t.put("NAME", "COMP_SIZE");
      t.put("FORMAT", "SX");
      break;
    case 5:
      t.put("NAME", "COMP_METHOD");
      break;
    case 6:
      t.put("NAME", "CRC");
      t.put("FORMAT", "SX");
      break;
    default:
      throw new ArrayIndexOutOfBoundsException("Invalid record definition i=" + i);
    }
    return t;
  }

  public Table getRecordDefs() {
    Table t = new Table();
    for (int i = 0; i < getRecordDefCount(); i++)
      t.put(Integer.toString(i), getRecordDef(i));
    return t;
  }

  /**
   * Creates a zip file. Any exception is rethrown as a MidasException. If verbose mode is
   * on, prints a listing similar to the command-line zip utility.
   * @param midas The Midas instance to use.
   * @param zipFile The zip file to create.
   * @param names The names to use for each of the files in the zip output. Cannot be null.
   * @param files The files to add to the zip. Cannot be null.
   * @param verbose If true, prints a listing similar to the command-line zip utility.
   */
  public static void createZipFile(Midas midas, FileName zipFile, String[] names, FileName[] files,
          boolean verbose) {
    try {
      FileOutputStream dest = new FileOutputStream(zipFile.toString());
      BufferedOutputStream bos = new BufferedOutputStream(dest);
      ZipOutputStream out = new ZipOutputStream(bos);
      // Passing false for jar writes plain ZipEntry objects, and the inner method closes out when
      // it finishes.
      createZipFile(midas, out, names, files, false, verbose);
    } catch (Exception e) {
      throw new MidasException("ZipFile: Error unable to create zip file", e);
    }
  }

  /**
   * Names and files are matched by index. A name ending in '/' or a null file gives an entry with
   * no data. The stream is closed at the end on success, so callers must not write to it
   * afterwards.
   */
  static void createZipFile(Midas midas, ZipOutputStream out, String[] names, FileName[] files,
          boolean jar, boolean verbose) throws IOException {
    byte[] buffer = new byte[BaseFile.BUFFER_SIZE];
    if (names == null) throw new MidasException("Names array is null");
    if (files == null) throw new MidasException("Files array is null");
    if (names.length != files.length) throw new MidasException(
            "Names given do not match files given (names.length=" + names.length + " files.length=" + files.length + ").");
    for (int i = 0; i < names.length; i++) {
      String name = names[i];
      boolean done = false;
      if (name.startsWith(File.separator)) name = name.substring(1); // strip leading separator
      ZipEntry entry = jar ? new JarEntry(name) : new ZipEntry(name);
      out.putNextEntry(entry);
      if (!name.endsWith("/") && (files[i] != null)) { // not a directory
        // data file
        FileInputStream fis = new FileInputStream(files[i].getFullName());
        BufferedInputStream in = new BufferedInputStream(fis, buffer.length);
        while (!done) {
          int bytesRead = in.read(buffer, 0, buffer.length);
          // A zero-byte read means no data is ready yet, so the loop waits midas.pause and retries
          // instead of ending the entry.
          if (bytesRead == 0) { // not ready to read yet
            Time.sleep(midas.pause);
            continue;
          }
          if (bytesRead < 0) done = true; // end of file
          else {
            // data available, save it to file
            out.write(buffer, 0, bytesRead);
          }
        }
        in.close();
        fis.close();
      }
      out.closeEntry();
      if (verbose) {
        String compRatio;
        // The sizes are read after closeEntry has finished the entry. For example, 1000 bytes
        // compressed to 250 gives "(deflated 75%)". An empty entry is reported as 100% so the
        // ratio never divides by zero.
        if (entry.getSize() == 0) compRatio = "(deflated 100%)";
        else {
          float cr = (1.0f - ((float) entry.getCompressedSize()) / entry.getSize()) * 100f;
          compRatio = "(deflated " + (int) cr + "%)";
        }
        midas.info(StringUtil.padRight("  adding: " + name + " " + compRatio, 40));
      }
    }
    out.close();
  }

}
