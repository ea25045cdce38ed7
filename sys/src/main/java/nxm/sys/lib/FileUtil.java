package nxm.sys.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import nxm.sys.inc.Debug;
import nxm.sys.inc.MidasReference;
import nxm.sys.inc.PlotFile;

/**
 * Static helpers for file names, local paths and file copies.
 */
public class FileUtil {

  /** Flag for {@link #copyListFile}: propagate the keywords of the input to the output. */
  public static final String PROPAGATE = "PROPAGATE";

  /**
   * FileUtil has only static members and is never instantiated.
   */
  private FileUtil() { }

  //----------------------------------------------------------------------------
  // Names and paths
  //----------------------------------------------------------------------------

  /** Terminates a path with a delimiter (see {@link FileName#terminatePath(String)}). */
  public static String terminatePath (String path) {
    return FileName.terminatePath(path);
  }

  /** Does the path start at a root directory ("/", "\", or a drive such as "C:\")? */
  public static boolean startsWithRootDir (String path) {
    if (path == null || path.length() == 0) return false;
    char c = path.charAt(0);
    // A leading slash or backslash counts as a root on any platform.
    if (c == '/' || c == '\\') return true;
    // A drive root needs a letter, a colon and a separator. "C:\a" qualifies, but the
    // drive-relative "C:a" does not.
    return path.length() > 2 && Character.isLetter(c) && path.charAt(1) == ':'
        && (path.charAt(2) == '\\' || path.charAt(2) == '/');
  }

  /** Is the name a local file name (no URL prefix other than "file:")? */
  public static boolean isLocalFileName (String name) {
    if (name == null) return false;
    // The "file:" prefix matches in any case.
    if (name.regionMatches(true, 0, "file:", 0, 5)) return true;
    int i = name.indexOf(':');
    // A colon at index 1 is taken as a drive letter. A colon at index 0, or no colon, means there
    // is no prefix. A longer prefix such as "http:" is not local.
    if (i <= 1) return true;                      // no prefix, or a drive letter
    return false;
  }

  /**
   * Returns the local file name for a name or "file:" URL, or null if it is not a local file.
   */
  public static String toLocalFileName (String url) {
    if (url == null) return null;
    if (url.regionMatches(true, 0, "file:", 0, 5)) {
      try {
        // Only the lower-case "file:/" form is parsed as a URI, which decodes %-escapes. Spaces
        // are escaped first so that parsing does not fail on them.
        if (url.startsWith("file:/")) return new File(new URI(url.replace(" ", "%20"))).getPath();
      }
      catch (Exception e) {
        // not a proper URI: strip the prefix below
      }
      String s = url.substring(5);
      while (s.startsWith("//")) s = s.substring(1);
      return s;
    }
    return isLocalFileName(url)? url : null;
  }

  /** Returns the canonical local path of a name or URL (the name itself if it is not local). */
  public static String getCanonicalPath (String name) {
    String local = toLocalFileName(name);
    // A name that is not local is passed back unchanged.
    if (local == null) return name;
    try {
      return new File(local).getCanonicalPath();
    }
    catch (IOException e) {
      // If canonicalization fails, the absolute path is used, without links or ".." resolved.
      return new File(local).getAbsolutePath();
    }
  }

  /** Returns the path of dest relative to dir, terminated with the local delimiter ("" if same). */
  public static String getRelativeDir (File dir, File dest) {
    try {
      // URI paths use '/' on every platform and end with '/' only for existing directories, so the
      // slash is added below for the other cases.
      String d = dir.getCanonicalFile().toURI().getPath();
      String t = dest.getCanonicalFile().toURI().getPath();
      if (!d.endsWith("/")) d += "/";
      if (!t.endsWith("/")) t += "/";
      // A leading '/' yields an empty first element in both arrays, which matches and is skipped.
      String[] dp = d.split("/"), tp = t.split("/");
      int i = 0;
      while (i < dp.length && i < tp.length && dp[i].equals(tp[i])) i++;
      StringBuilder sb = new StringBuilder();
      // Each leftover part of dir becomes "..", and then the rest of dest follows. For example,
      // dir /a/b and dest /a/c/d give "../c/d/" with the local separator.
      for (int j=i; j<dp.length; j++) if (dp[j].length() > 0) sb.append("..").append(File.separatorChar);
      for (int j=i; j<tp.length; j++) if (tp[j].length() > 0) sb.append(tp[j]).append(File.separatorChar);
      return sb.toString();
    }
    catch (IOException e) {
      // If either path cannot be canonicalized, dest is returned as given, still terminated.
      return dest.getPath() + File.separatorChar;
    }
  }

  /** Returns the head (path part, with its delimiter) of a file name. */
  public static String head (String name) {
    // The last separator of either kind counts. With no separator, a colon ends the head, so "C:x"
    // gives "C:". With neither, i is -1 and the head is "".
    int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    if (i < 0) i = name.indexOf(':');
    return name.substring(0, i+1);
  }

  /** Returns the tail (name without path) of a file name. */
  public static String tail (String name) {
    return name.substring(head(name).length());
  }

  /** Returns the root (name without path and extension) of a file name. */
  public static String root (String name) {
    String t = tail(name);
    int i = t.lastIndexOf('.');
    // i > 0 keeps a leading dot as part of the name, so ".cshrc" has root ".cshrc" and ext "".
    return (i > 0)? t.substring(0, i) : t;
  }

  /** Returns the extension (without '.') of a file name, "" if none. */
  public static String ext (String name) {
    String t = tail(name);
    int i = t.lastIndexOf('.');
    return (i > 0)? t.substring(i+1) : "";
  }

  /** Opens an input stream for a local file, a URL or a class path resource. */
  public static InputStream getInputStreamFor (String name) throws IOException {
    if (name == null) throw new IOException("No file name");
    String local = toLocalFileName(name);
    // The lookup order is an existing local file, then a class path resource, then a URL.
    if (local != null && new File(local).exists()) return new FileInputStream(local);
    if (name.regionMatches(true, 0, "classpath:", 0, 10)) name = name.substring(10);
    // Class loader resource names take no leading slash.
    String res = name.startsWith("/")? name.substring(1) : name;
    InputStream in = FileUtil.class.getClassLoader().getResourceAsStream(res);
    if (in != null) return in;
    if (IOResource.isURLResource(name)) {
      try { return new URI(name).toURL().openStream(); }
      catch (Exception e) { throw new IOException("Can not open " + name, e); }
    }
    throw new IOException("File " + name + " not found");
  }

  //----------------------------------------------------------------------------
  // File name filters
  //----------------------------------------------------------------------------

  /**
   * A filter of file names: a '|' list of patterns with '*' and '?' wildcards (case-insensitive),
   * plus a filter text that names must contain.
   */
  public static class FnFilter implements FilenameFilter, java.io.FileFilter {
    private final String contains;
    private final List<Pattern> patterns = new ArrayList<Pattern>();

    FnFilter (String contains, String patternList) {
      // Both the contains text and the name are lowered, so the contains test ignores case.
      this.contains = (contains == null)? "" : contains.toLowerCase();
      if (patternList != null) {
        for (String p : patternList.split("\\|")) {
          p = p.trim();
          if (p.length() == 0) continue;
          StringBuilder sb = new StringBuilder();
          for (char c : p.toCharArray()) {
            if (c == '*') sb.append(".*");
            else if (c == '?') sb.append('.');
            else sb.append(Pattern.quote(String.valueOf(c)));
          }
          // A pattern must match the whole name. "*.tmp" accepts "a.tmp" but not "a.tmp.bak".
          patterns.add(Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE));
        }
      }
    }

    /** Does a name pass the filter? */
    public boolean accept (String name) {
      if (contains.length() > 0 && name.toLowerCase().indexOf(contains) < 0) return false;
      // With no patterns, any name that passed the contains test is accepted.
      if (patterns.isEmpty()) return true;
      for (Pattern p : patterns) if (p.matcher(name).matches()) return true;
      return false;
    }

    @Override
    public boolean accept (File dir, String name) { return accept(name); }

    /** Directories always pass, so that a search can descend into them. */
    @Override
    public boolean accept (File file) {
      return file.isDirectory() || accept(file.getName());
    }
  }

  /**
   * Creates a file name filter.
   * @param filter   text the names must contain ("" for any)
   * @param patterns a '|' list of wildcard patterns ("" for any)
   */
  public static FnFilter createFnFilter (String filter, String patterns) {
    String f = filter;
    String p = patterns;
    // a filter with wildcards is a pattern itself
    if (f != null && (f.indexOf('*') >= 0 || f.indexOf('?') >= 0)) {
      p = (p == null || p.length() == 0)? f : f + "|" + p;
      f = "";
    }
    return new FnFilter(f, p);
  }

  //----------------------------------------------------------------------------
  // Copies
  //----------------------------------------------------------------------------

  private static BaseFile toBaseFile (Midas M, Object o) {
    if (o instanceof BaseFile) return (BaseFile)o;
    if (o instanceof File) return new BaseFile(M, ((File)o).getPath());
    if (o instanceof FileName) return new BaseFile(M, (FileName)o);
    return new BaseFile(M, new FileName(String.valueOf(o), FileName.FNCase.KeepCase));
  }

  /** Copies a file (see {@link #copyBaseFile(Midas, Object, Object, int)}). */
  public static long copyBaseFile (Midas M, Object in, Object out) {
    return copyBaseFile(M, in, out, BaseFile.BUFFER_SIZE);
  }

  /**
   * Copies the bytes of a file to another. The files may be given as BaseFile, FileName,
   * java.io.File or name. For an open DataFile only its data section is copied, and the
   * DataFile is closed.
   * @param xfer the transfer length (bytes)
   * @return the number of bytes copied
   */
  public static long copyBaseFile (Midas M, Object in, Object out, int xfer) {
    // A transfer length of zero or less falls back to the default buffer size.
    if (xfer <= 0) xfer = BaseFile.BUFFER_SIZE;
    BaseFile bi = toBaseFile(M, in);
    BaseFile bo = toBaseFile(M, out);
    byte[] buf = new byte[xfer];
    long total = 0;
    if (bi instanceof DataFile && bi.isOpen) {
      DataFile df = (DataFile)bi;
      // Files opened here are closed here, and files passed in open stay open. The exception is
      // the input DataFile, which is always closed.
      boolean closeOut = !bo.isOpen;
      if (!bo.isOpen) bo.open(BaseFile.OUTPUT);
      double bytes = df.getDataSize();
      IOResource dio = df.io;
      long start = (long)df.getDataStart();
      while (total < bytes) {
        // Reads are by absolute position from the data start, at most xfer bytes each, so the
        // DataFile's own position is not used.
        int n = dio.read(buf, 0, (int)Math.min(xfer, bytes - total), start + total);
        if (n <= 0) break;
        bo.write(buf, 0, n);
        total += n;
      }
      df.close();
      if (closeOut) bo.close();
      return total;
    }
    boolean closeIn = !bi.isOpen, closeOut = !bo.isOpen;
    if (!bi.isOpen) bi.open(BaseFile.INPUT);
    if (!bo.isOpen) bo.open(BaseFile.OUTPUT);
    // The generic path always copies from byte 0, even when the input was already open at another
    // position.
    bi.seek(0L);
    int n;
    while ((n = bi.read(buf, 0, xfer)) > 0) {
      bo.write(buf, 0, n);
      total += n;
    }
    if (closeIn) bi.close();
    if (closeOut) bo.close();
    return total;
  }

  /**
   * Copies a list file (a data or text file) record by record.
   * @param propagate PROPAGATE to copy the keywords too, else null
   * @param propMask  a '|' list of keywords not to copy ("NONE" for none)
   * @return the number of records copied
   */
  public static int copyListFile (Midas M, FileName in, FileName out, String propagate, String propMask) {
    BaseFile bi = BaseFile.getInstanceFor(M, in);
    if (bi instanceof DataFile) {
      DataFile di = (DataFile)bi;
      di.open(BaseFile.INPUT);
      DataFile dout = new DataFile(M, out, di, BaseFile.OUTPUT);
      // Without PROPAGATE, the keywords taken over from the input are re-initialized. With it,
      // only the masked keywords are removed.
      if (propagate == null) dout.getKeywordsObject().init(null, 0, Data.NATIVE_REP);
      else if (propMask != null && !propMask.equalsIgnoreCase("NONE")) {
        // Mask entries may be separated by '|' or ','.
        for (String k : propMask.split("[|,]")) if (k.trim().length() > 0) dout.getKeywordsObject().delete(k.trim());
      }
      dout.open(BaseFile.OUTPUT);
      Data d = di.getDataBuffer(1);
      int n = 0;
      while (di.read(d, 1) > 0) { dout.write(d, 1); n++; }
      di.close();
      dout.close();
      return n;
    }
    if (bi instanceof TextFile) {
      TextFile ti = (TextFile)bi;
      ti.open(BaseFile.INPUT);
      TextFile to = new TextFile(M, out);
      int n = ti.copy(to);
      ti.close();
      return n;
    }
    // Other files are copied as bytes, so the returned count is in bytes, not records, and is cast
    // to int.
    return (int)copyBaseFile(M, in, out);
  }

  //----------------------------------------------------------------------------
  // Records and keywords
  //----------------------------------------------------------------------------

  /**
   * Returns a record (subrecord) definition table.
   * @param name   the name
   * @param format the format (such as "SD", "VD", "8A")
   * @param units  the units (name or code), or null
   * @param count  the number of values (informational)
   * @param type   the component (coordinate) type, 0 for none
   */
  public static Table recDef (String name, String format, Object units, int count, int type) {
    Table t = new Table();
    t.put("NAME", name.toUpperCase());
    t.put("FORMAT", format.toUpperCase());
    t.put("OFFSET", -1);
    if (units != null) t.put("UNITS", (units instanceof Number)? units : DataFile.getUnitsID(units.toString()));
    // TYPE is stored only when Data.getSPA of the first format character exceeds 1.
    if (type > 0 && Data.getSPA(format.charAt(0)) > 1) t.put("TYPE", type);
    return t;
  }

  /** Returns all records of an open record based data file as a list of tables. */
  public static List<Table> getRecordDataAsList (DataFile df) {
    List<Table> rows = new ArrayList<Table>();
    // The size is truncated to int, and a null table ends the list early.
    for (int i=0; i<(int)df.getSize(); i++) {
      Table t = df.getDataTable((double)i);
      if (t == null) break;
      rows.add(t);
    }
    return rows;
  }

  /**
   * Copies a data file to another with its keywords renamed by a conversion table
   * (OLDNAME=NEWNAME; an empty new name drops the keyword).
   */
  public static void convertKeywords (MidasReference ref, FileName in, FileName out, Table conv) {
    Midas M = ref.getMidas();
    DataFile di = new DataFile(ref, in);
    di.open(BaseFile.INPUT);
    DataFile dout = new DataFile(ref, out, di, BaseFile.OUTPUT);
    Keywords k = dout.getKeywordsObject();
    // Renames apply to the keywords copied into the output, and keys absent there are skipped.
    for (String key : conv.getKeys()) {
      Object v = k.get(key);
      if (v == null) continue;
      String nn = String.valueOf(conv.get(key));
      k.delete(key);
      if (nn.length() > 0) k.put(nn, v);
    }
    dout.open(BaseFile.OUTPUT);
    Data d = di.getDataBuffer(4096);
    int n;
    while ((n = di.read(d, 4096)) > 0) dout.write(d, n);
    di.close();
    dout.close();
    if (M != null && (M.debug & Debug.IO) != 0) M.info("Converted keywords of " + in + " into " + out);
  }

  /**
   * Writes the header, keywords and (unless the table holds OMITDATA=TRUE) the data of a data
   * file as JSON. The table may hold HEADER, KEYWORDS and DATA names to use for those parts.
   */
  public static void convertBlue2JSON (Midas M, FileName in, FileName out, Table options) {
    DataFile df = new DataFile(M, in);
    df.open(BaseFile.INPUT);
    DataFileHeader dfh = new DataFileHeader(df);
    Table all = new Table();
    all.put(options.getS("HEADER", "FileHeader"), dfh.getHeaderValuesCS());
    all.put(options.getS("KEYWORDS", "FileKeywords"), df.getKeywordsObject().makeTable());
    // OMITDATA counts only when it is present and converts to true.
    boolean omit = options.containsKey("OMITDATA") && Convert.o2bool(options.get("OMITDATA"), M);
    if (!omit) {
      if (df.isRecordBased()) all.put(options.getS("DATA", "FileData"), getRecordDataAsList(df));
      else {
        List<Double> vals = new ArrayList<Double>();
        Data d = df.getDataBuffer(1024, (byte)'D');
        int n;
        while ((n = df.read(d, 1024)) > 0) {
          // Each element holds ape*spa values, so n elements add n*ape*spa doubles.
          for (int i=0; i<n*d.ape*d.spa; i++) vals.add(d.getD(i));
        }
        all.put(options.getS("DATA", "FileData"), vals);
      }
    }
    df.close();
    TextFile tf = new TextFile(M, out);
    tf.open(BaseFile.OUTPUT);
    tf.write(JsonUtilities.toJSON(all).toString());
    tf.close();
  }

  //----------------------------------------------------------------------------
  // Plot file wrapper
  //----------------------------------------------------------------------------

  /**
   * Wraps a PlotFile so that its layer is looked up through the plot layer registry.
   */
  public static class PlotFileWrapper extends PlotFileGetLayerModSwap {
    public PlotFileWrapper (PlotFile pf) { super(pf); }
    @Override
    public int getType() { return pf.getType(); }
    @Override
    public double getSize() { return pf.getSize(); }
    @Override
    public boolean isStream() { return pf.isStream(); }
  }
}
