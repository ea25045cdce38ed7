package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.MidasReference;

/**
 * A tar archive (POSIX ustar layout: 512-byte entry headers followed by the entry data padded to
 * 512 bytes). Opening the file reads its list of entries.
 */
public class TarFile extends BaseFile {

  /** One entry of a tar archive. */
  public static class TarEntry {
    private final String name;
    private final long size;
    private final long time1970;

    TarEntry (String name, long size, long time1970) {
      this.name = name; this.size = size; this.time1970 = time1970;
    }
    /** Returns the name (path) of the entry. */
    public String getName() { return name; }
    /** Returns the size of the entry data (bytes). */
    public long getSize() { return size; }
    /** Returns the modification time (seconds since 1970). */
    public long getTime1970() { return time1970; }
    @Override
    public String toString() { return name; }
  }

  private TarEntry[] entries;

  /** Creates a tar file of the given name. */
  public TarFile (MidasReference ref, Object filename) {
    init(ref, filename);
  }

  @Override
  protected void setInternals() {
    super.setInternals();
    // Entries are read only when the file is opened for input; otherwise they stay null.
    if (isInput) entries = readEntries();
  }

  private TarEntry[] readEntries() {
    List<TarEntry> list = new ArrayList<TarEntry>();
    byte[] h = new byte[512];
    long off = 0;
    long len = io.getLength();
    String next = null;                           // path of the next entry from a pax or long-name header
    // A full 512-byte header must fit before the end. When the length is not known (0 or less),
    // reading goes on until a short read or a zero first byte.
    while (off + 512 <= len || len <= 0) {
      int n = io.read(h, 0, 512, off);
      if (n < 512) break;
      if (h[0] == 0) break;                       // end of archive
      String name = text(h, 0, 100);
      String prefix = text(h, 345, 155);
      // The prefix is joined only when the header carries the ustar magic.
      if (prefix.length() > 0 && "ustar".equals(text(h, 257, 5))) name = prefix + "/" + name;
      long size = octal(h, 124, 12);
      long mtime = octal(h, 136, 12);
      char type = (char)h[156];
      if (type == 'x' || type == 'g' || type == 'L' || type == 'K') {  // extended headers are no entries
        byte[] d = new byte[(int)size];
        io.read(d, 0, d.length, off + 512);
        if (type == 'L') next = text(d, 0, d.length);
        else if (type == 'x') for (String r : new String(d, java.nio.charset.StandardCharsets.UTF_8).split("\n"))
          if (r.indexOf(" path=") > 0) next = r.substring(r.indexOf(" path=") + 6);
      }
      else {
        // A name taken from a preceding L or x header applies to this one entry only.
        list.add(new TarEntry((next != null)? next : name, size, mtime));
        next = null;
      }
      // Skips the header and the data rounded up to whole blocks: a 1000-byte entry advances 512 +
      // 1024 = 1536 bytes.
      off += 512 + (size + 511) / 512 * 512;
    }
    return list.toArray(new TarEntry[list.size()]);
  }

  private static String text (byte[] b, int off, int len) {
    int n = 0;
    while (n < len && b[off+n] != 0) n++;
    return new String(b, off, n).trim();
  }

  private static long octal (byte[] b, int off, int len) {
    long v = 0;
    for (int i=off; i<off+len; i++) {
      int c = b[i];
      // Leading NULs and spaces are skipped, and the first one after a digit ends the field, so
      // "0000644 " gives 420.
      if (c == 0 || c == ' ') { if (v != 0) break; else continue; }
      if (c < '0' || c > '7') break;
      v = v*8 + (c - '0');
    }
    return v;
  }

  /** Returns the entries of the archive (null until opened). */
  @Override
  public Object[] getEntries() { return entries; }

  @Override
  public String getMimeType() { return "application/x-tar"; }

  @Override
  public String listHeader() {
    return "TarFile   :  " + getURL() + "\nEntries   :  " + ((entries == null)? 0 : entries.length) + "\n";
  }

  @Override
  public String listElements (double start, int elements, String format, int flags) {
    if (entries == null || start < 0 || start >= entries.length) return null;
    return entries[(int)start].getName() + "\n";
  }

  @Override
  public int listElementsPerLine (int lineWidth, String format, int flags) { return 1; }

  @Override
  public String toString() {
    return "TarFile " + ((io != null)? io.getTypeString() : "") + " Resource";
  }
}
