package nxm.sys.lib;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A file name split into its parts: a path (with any URL prefix such as "file:", "http://host/"
 * or "ram:"), a root, an extension and an optional qualifier table given after the name in
 * braces, e.g. <code>/data/run1.tmp{PROT=0,FORCE=TRUE}</code>.
 * <p>
 * A name of the form <code>nxm.OPT.AREA.ROOT.EXT</code> names a file in an area of an option
 * tree; its path is the area folder of that tree.
 */
public class FileName {

  /** Case handling applied to the root and extension of a new file name. */
  public static enum FNCase {
    /** Root and extension are kept as given. */
    KeepCase,
    /** Root and extension are changed to lower case. */
    LowerCase,
    /** Root and extension are changed to upper case. */
    UpperCase,
    /** A root or extension given all in upper case (as the shell upper-cases names) is changed to
     *  lower case; one in mixed or lower case is kept. */
    Auto
  }

  /** The delimiter between the directories of a local path. */
  public static final String LOCAL_PATH_DELIM = File.separator;

  private static final FNCase defaultFNCase = FNCase.Auto;

  private String path = "";
  private String root = "";
  private String ext  = "";
  private Table  quals = null;
  private FNCase fnCase;

  /** Creates a file name from a string, using the default case handling. */
  public FileName (String name) {
    this(name, defaultFNCase);
  }

  /**
   * Creates a file name from a string.
   * @param name     the name
   * @param keepCase true to keep the case of the root and extension
   */
  public FileName (String name, boolean keepCase) {
    this(name, keepCase? FNCase.KeepCase : defaultFNCase);
  }

  /** Creates a file name from a string with the given case handling. */
  public FileName (String name, FNCase fnCase) {
    this.fnCase = (fnCase == null)? defaultFNCase : fnCase;
    parse(name);
  }

  /**
   * Creates a file name from a path, a root and an extension. The extension may be given with or
   * without its leading '.'.
   */
  public FileName (String path, String root, String ext) {
    // Root and extension are stored as given; no case change is applied here.
    this.fnCase = FNCase.KeepCase;
    this.path = terminatePath(path);
    setRoot(root);
    setExt(ext);
  }

  /**
   * Creates a file name whose path is built from a list of directories, a root and an extension.
   */
  public FileName (String[] pathList, String root, String ext) {
    this("", root, ext);
    String p = "";
    // Null and empty entries are skipped; e.g. {"/data", "run1"} gives "/data/run1/".
    for (int i=0; pathList != null && i < pathList.length; i++) {
      if (pathList[i] == null || pathList[i].length() == 0) continue;
      p = (p.length() == 0)? terminatePath(pathList[i]) : addPathDir(p, pathList[i]);
    }
    this.path = p;
  }

  private void parse (String name) {
    if (name == null) name = "";
    name = name.trim();
    // Qualifiers follow the name in braces
    int iq = name.indexOf('{');
    // Braces count as qualifiers only when the name ends with '}'; otherwise the brace stays in
    // the name.
    if (iq >= 0 && name.endsWith("}")) {
      quals = new Table(name.substring(iq));
      name  = name.substring(0, iq).trim();
    }
    if (isOptionTreeName(name)) {
      // e.g. "nxm.sys.mcr.foo.bar.txt" gives opt sys, area mcr, root "foo.bar" and ext txt; with
      // four parts there is no extension.
      String[] parts = name.split("\\.");
      int n = parts.length;
      String opt  = parts[1];
      String area = parts[2];
      StringBuilder sb = new StringBuilder(parts[3]);
      for (int i=4; i < n-1; i++) sb.append('.').append(parts[i]);
      String p = OptionTree.getOptPath(opt.toUpperCase(), area.toUpperCase());
      if (p == null) p = "classpath:nxm/" + opt.toLowerCase() + "/" + area.toLowerCase() + "/";
      path = terminatePath(p);
      root = applyCase(sb.toString());
      if (n > 4) ext = applyCase(parts[n-1]);   // nxm.OPT.AREA.ROOT has none yet (setExt adds it)
      return;
    }
    // e.g. "C:\\dir\\a.b" gives path "C:\\dir\\"; with no delimiter and no ':' the path is empty.
    int is = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    if (is < 0) is = name.lastIndexOf(':');    // prefix only, as in "ram:_P1"
    path = name.substring(0, is+1);
    String fname = name.substring(is+1);
    int ie = fname.lastIndexOf('.');
    // A leading dot, as in ".cshrc", belongs to the root, so such a name has no extension.
    if (ie > 0) {
      root = applyCase(fname.substring(0, ie));
      ext  = applyCase(fname.substring(ie+1));
    }
    else {
      root = applyCase(fname);
      ext  = "";
    }
  }

  /** Is this an option tree name (nxm.OPT.AREA.ROOT.EXT, or nxm.OPT.AREA.ROOT as a class name) with
   *  no path delimiters? */
  private static boolean isOptionTreeName (String name) {
    if (!name.startsWith("nxm.") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
        || name.indexOf(':') >= 0) return false;
    return name.split("\\.").length >= 4;
  }

  private String applyCase (String s) {
    if (s == null) return "";
    switch (fnCase) {
      case LowerCase: return s.toLowerCase();
      case UpperCase: return s.toUpperCase();
      // e.g. "RUN1" becomes "run1" while "Run1" is kept.
      case Auto:      return s.equals(s.toUpperCase())? s.toLowerCase() : s;
      default:        return s;
    }
  }

  /** Returns the path, terminated with a delimiter when not empty. */
  public String getPath() { return path; }

  /** Returns the root (the name without path and extension). */
  public String getRoot() { return root; }

  /** Sets the root. */
  public void setRoot (String root) { this.root = (root == null)? "" : root; }

  /** Returns the extension, without its '.', or "" if there is none. */
  public String getExt() { return ext; }

  /** Sets the extension; a leading '.' is dropped. */
  public void setExt (String ext) {
    if (ext == null) ext = "";
    if (ext.startsWith(".")) ext = ext.substring(1);
    // No case handling is applied to an extension set here.
    this.ext = ext;
  }

  /** Returns path + root + "." + extension, without qualifiers. */
  public String getFullName() {
    String s = path + root;
    if (ext.length() > 0) s += "." + ext;
    return s;
  }

  /** Returns the tag of the name: its root. */
  public String getTag() { return root; }

  /** Returns root + "." + extension. */
  public String getName() {
    return (ext.length() > 0)? root + "." + ext : root;
  }

  /**
   * Returns the elements of the full name without any URL prefix: the directories of the path,
   * then the name (root and extension) if there is one.
   */
  public String[] getPathElements() {
    String p = path + getName();
    int i = p.indexOf(":");
    if (i > 1) p = p.substring(i+1);
    List<String> list = new ArrayList<String>();
    for (String s : p.split("[/\\\\]")) {
      if (s.length() > 0) list.add(s);
    }
    return list.toArray(new String[list.size()]);
  }

  /** Returns the qualifier of the given name, or null. */
  public Object getQualifier (String name) {
    return (quals == null)? null : quals.get(name);
  }

  /** Sets a qualifier. */
  public void setQualifier (String name, Object value) {
    if (quals == null) quals = new Table();
    quals.put(name, value);
  }

  /** Sets a qualifier. */
  public void setQualifier (String name, String value) {
    setQualifier(name, (Object)value);
  }

  /** Returns the qualifier table (null if no qualifiers were given). */
  public Table getQualifierTable() { return quals; }

  /** Is this the name of a pipe ("_NAME" or "ram:_NAME")? */
  public boolean isPipe() {
    // "_P1", "ram:_P1" and "RAM:_P1" are all pipes.
    return root.startsWith("_") && (path.length() == 0 || path.equalsIgnoreCase("ram:"));
  }

  /**
   * Resolves a name relative to the path of this file name. Absolute names and URLs are returned
   * as given.
   * @throws MalformedURLException if the name cannot form a file name
   */
  public FileName relativeTo (String name) throws MalformedURLException {
    if (name == null) throw new MalformedURLException("Null file name");
    if (FileUtil.startsWithRootDir(name) || IOResource.isURLResource(name)) {
      return new FileName(name, fnCase);
    }
    // e.g. path "/data/" with "sub/x.tmp" gives "/data/sub/x.tmp".
    return new FileName(path + name, fnCase);
  }

  @Override
  public String toString() {
    return getFullName();
  }

  @Override
  public boolean equals (Object o) {
    // Qualifiers are ignored, so names differing only in qualifiers are equal and hash alike.
    return (o instanceof FileName) && o.toString().equals(toString());
  }

  @Override
  public int hashCode() { return toString().hashCode(); }

  //----------------------------------------------------------------------------
  // Static helpers
  //----------------------------------------------------------------------------

  /** Returns the default case handling of new file names. */
  public static FNCase getDefaultFNCase() { return defaultFNCase; }

  /**
   * Builds a file name from an option tree, an area within it, a name and an extension. With no
   * option the area is taken as a path.
   */
  public static FileName getFileName (String opt, String area, String name, String ext, FNCase fnCase) {
    String p;
    if (opt != null && opt.length() > 0) {
      p = OptionTree.getOptPath(opt.toUpperCase(), (area == null)? "" : area.toUpperCase());
      if (p == null) p = "classpath:nxm/" + opt.toLowerCase() + "/" + ((area == null)? "" : area.toLowerCase() + "/");
    }
    else {
      p = (area == null)? "" : area;
    }
    // The constructor uses KeepCase, so the case handling is set afterwards and applied to root
    // and extension explicitly.
    FileName fn = new FileName(terminatePath(p), "", "");
    fn.fnCase = (fnCase == null)? defaultFNCase : fnCase;
    fn.setRoot(fn.applyCase(name));
    fn.setExt(fn.applyCase(ext));
    return fn;
  }

  /**
   * Terminates a path with a delimiter ('/' for URLs and paths using '/', else the local one). An
   * empty or null path gives "".
   */
  public static String terminatePath (String path) {
    if (path == null || path.length() == 0) return "";
    char c = path.charAt(path.length()-1);
    // A path already ending in a delimiter or ':' (as "ram:") is kept as is.
    if (c == '/' || c == '\\' || c == ':') return path;
    // e.g. "a/b" becomes "a/b/", while "dir" gets the local separator.
    if (path.indexOf('/') >= 0 || IOResource.isURLResource(path)) return path + "/";
    return path + LOCAL_PATH_DELIM;
  }

  /** Adds a directory to a path, giving a terminated path. */
  public static String addPathDir (String path, String dir) {
    String p = terminatePath(path);
    if (dir == null || dir.length() == 0) return p;
    while (p.length() > 0 && (dir.startsWith("/") || dir.startsWith("\\"))) dir = dir.substring(1);
    return terminatePath(p + dir);
  }

  /** Adds a file name (root) to a path. */
  public static String addPathRoot (String path, String root) {
    return terminatePath(path) + ((root == null)? "" : root);
  }

  /** Returns the root of a name or URL: the part after the path and before the extension. */
  public static String getRoot (String name) {
    return new FileName(name, FNCase.KeepCase).getRoot();
  }
}
