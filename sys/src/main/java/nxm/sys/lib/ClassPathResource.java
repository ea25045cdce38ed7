package nxm.sys.lib;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A read-only resource on the Java class path, named "classpath:path/in/classpath". It is the
 * handler of the CLASSPATH resource prefix: {@link #INSTANCE} initializes and returns a new
 * resource for each name.
 */
public class ClassPathResource extends IOResource implements nxm.sys.inc.IOResourceFactory {

  /** The handler of the CLASSPATH prefix. */
  public static final ClassPathResource INSTANCE = new ClassPathResource();

  /**
   * Holds the whole resource while open and is null when closed. Reads and seeks work on this
   * array.
   */
  private byte[] data;

  @Override
  public IOResource getResourceFor (Midas M, int type, String urlstr, int dir, Table quals) {
    // Each name gets its own instance, since every resource keeps its own data and offset.
    return new ClassPathResource().init(M, type, urlstr, dir, quals);
  }

  /** Returns the class path name of the resource (without prefix and leading '/'). */
  public String getPath() {
    String s = urlstr;
    int i = s.indexOf(':');
    if (i > 0 && s.substring(0, i).equalsIgnoreCase("classpath")) s = s.substring(i+1);
    while (s.startsWith("/")) s = s.substring(1);
    return s;
  }

  private URL url() {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    // The thread's context loader is tried first. This class's loader is used only when the thread
    // has none.
    if (cl == null) cl = ClassPathResource.class.getClassLoader();
    return cl.getResource(getPath());
  }

  @Override
  public boolean exists() { return url() != null; }

  @Override
  public boolean open() {
    isOpen = false;
    if (dir > 0) return false;                   // read only
    URL u = url();
    if (u == null) return false;
    try (InputStream in = u.openStream()) {
      // The whole resource is read into memory at open.
      data = in.readAllBytes();
      offset = 0;
      isOpen = true;
    }
    catch (IOException e) {
      data = null;
    }
    return isOpen;
  }

  @Override
  public boolean close() {
    isOpen = false;
    data = null;
    return true;
  }

  @Override
  public long getLength() {
    if (data != null) return data.length;
    URL u = url();
    if (u == null) return 0;
    // Before open, the length comes from the connection. That can be -1 when the length is
    // unknown.
    try { return u.openConnection().getContentLengthLong(); }
    catch (IOException e) { return 0; }
  }

  @Override
  public boolean seek (long offset) {
    // Seeking past the end is allowed; the next read then returns -1.
    if (offset < 0) return false;
    this.offset = offset;
    return true;
  }

  @Override
  public int read (byte[] buf, int boff, int bytes) {
    if (data == null) return -1;
    if (offset >= data.length) return -1;
    // Here offset is below data.length, so the int cast and the copy stay in range.
    int n = (int)Math.min(bytes, data.length - offset);
    System.arraycopy(data, (int)offset, buf, boff, n);
    offset += n;
    return n;
  }

  @Override
  public String getURL() {
    URL u = url();
    return (u != null)? u.toString() : urlstr;
  }
}
