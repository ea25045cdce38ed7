/*
 * File resource whose open, seek, read, write and close go through native file-descriptor calls
 * instead of Java streams. open stores the descriptor returned for the file and direction, and
 * every later call uses it, so open must succeed first. The read and write loops repeat partial
 * transfers until the request is met or the native call returns zero or less, and advance the
 * inherited offset by the bytes actually moved.
 */
package nxm.sys.lib;

public class NFileResource extends FileResource {

  private int fd;

  @Override
  public boolean open() {
    isOpen = false;

    // A descriptor above zero counts as success; zero or a negative value leaves the resource
    // closed.
    fd = Native.fopen(file.toString(), dir);

    isOpen = fd > 0;

    if (isOpen) {
      // DELETEONEXIT is honoured only after a successful open.
      if (getStateQualifier("DELETEONEXIT")) {
        file.deleteOnExit();
      }
    }

    return (isOpen);
  }

  @Override
  public boolean close() {
    if (!isOpen) {
      return (false);
    }

    Native.fclose(fd);

    isOpen = false;

    return (true);
  }

  @Override
  public boolean seek(long offset) {
    // Seeking to the current offset skips the native call.
    if (offset == this.offset) {
      return (true);
    }

    // The native seek must report exactly the requested position; otherwise offset is left
    // unchanged and false is returned.
    if (Native.fseek(fd, offset) != offset) {
      return (false);
    }

    this.offset = offset;

    return (true);
  }



  @Override
  public int read(byte[] buf, int boff, int bytes) {
    int status = 0;
    int off = boff;

    while (bytes > 0) {
      status = Native.freadb(fd, buf, off, bytes);
      if (status <= 0) {
        break;
      }
      bytes -= status;
      off += status;
    }

    // Bytes actually transferred: asking for 100 when the native read gives 60 and then 0 yields
    // 60.
    bytes = off - boff;

    // end of file with NO data
    if (status == 0 && bytes == 0) {
      // End of file before any byte gives -1, while a partial read that reaches end of file
      // returns the partial count.
      return (-1);
    }
    // Yikes, unknown error
    if (status < 0 && bytes == 0) {
      // An error after some data has arrived is not reported; the partial count is returned
      // instead.
      return (-3);
    }

    offset += bytes;

    return (bytes);
  }

  @Override
  public int write(byte[] buf, int boff, int bytes) {
    int status = 0;
    int off = boff;

    while (bytes > 0) {
      status = Native.fwriteb(fd, buf, off, bytes);
      if (status <= 0) {
        break;
      }
      bytes -= status;
      off += status;
    }

    // Unlike read, a zero status with nothing written returns 0 rather than -1.
    bytes = off - boff;

    // Yikes, unknown error
    if (status < 0 && bytes == 0) {
      return (-3);
    }

    offset += bytes;
    return (bytes);
  }

  /**
   * Same loop as the byte-array read, but the destination is a native memory address passed as a
   * long.
   */
  @Override
  public int read(long lbuf, int boff, int bytes) {
    int status = 0;
    int off = boff;

    while (bytes > 0) {
      status = Native.fread(fd, lbuf, off, bytes);
      if (status <= 0) {
        break;
      }
      bytes -= status;
      off += status;
    }

    bytes = off - boff;

    // end of file with NO data
    if (status == 0 && bytes == 0) {
      return (-1);
    }
    // Yikes, unknown error
    if (status < 0 && bytes == 0) {
      return (-3);
    }

    offset += bytes;

    return (bytes);
  }

  @Override
  public int write(long lbuf, int boff, int bytes) {
    int status = 0;
    int off = boff;

    while (bytes > 0) {
      status = Native.fwrite(fd, lbuf, off, bytes);
      if (status <= 0) {
        break;
      }
      bytes -= status;
      off += status;
    }

    bytes = off - boff;

    // Yikes, unknown error
    if (status < 0 && bytes == 0) {
      return (-3);
    }

    offset += bytes;
    return (bytes);
  }

  @Override
  public String toString() {
    return ("NativeFileResource : " + getURL());
  }
}
