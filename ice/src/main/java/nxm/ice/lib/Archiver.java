package nxm.ice.lib;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;

/**
 * Moves a data file as one byte stream: its 512-byte header (rewritten as attached, with the data
 * right after it) followed by its data bytes. Export reads a file into that stream; import writes
 * such a stream (header given first) into a new file.
 */
public class Archiver {

  /** Byte offsets of the header fields that an attached stream rewrites. */
  static final int OFF_DETACHED = 12, OFF_EXTSIZE = 28, OFF_DATASTART = 32, OFF_DATASIZE = 40;

  public boolean isOpen;

  private DataFile df;
  private BaseFile bf;
  private byte[] hb;
  private long size;
  private long done;

  private Archiver () { }

  /**
   * Opens the file named by path. Mode -1 (export) opens an existing data file to be read as a
   * stream; mode 1 (import) creates the file and writes the 512-byte header hb (of an exported stream) into it. isOpen
   * tells whether it worked.
   */
  public static Archiver openForExport (Midas M, String path, byte[] hb, int mode) {
    Archiver ar = new Archiver();
    ar.hb = hb;
    // Mode 0 opens nothing, so isOpen stays false.
    if (mode < 0) {
      ar.df = new DataFile(M, path);
      ar.isOpen = ar.df.open(33);
      if (ar.isOpen) {
        // For example, 1000 elements at 8 bytes each give 8000 data bytes and a stream of 8512.
        long nbytes = (long)(ar.df.getSize()*ar.df.dbpe);
        ar.size = DataFile.HEADER_SIZE + nbytes;
        // Only hb, which needs at least 512 bytes, is rewritten; the file's own header stays as
        // read.
        System.arraycopy(ar.df.hb, 0, hb, 0, DataFile.HEADER_SIZE);
        Convert.packL(hb, OFF_EXTSIZE,  0);
        Convert.packL(hb, OFF_DETACHED, 0);
        Convert.packD(hb, OFF_DATASTART, DataFile.HEADER_SIZE);
        Convert.packD(hb, OFF_DATASIZE,  (double)nbytes);
      }
    }
    else if (mode > 0) {
      ar.bf = new BaseFile(M, path);
      ar.isOpen = ar.bf.open(BaseFile.OUTPUT);
      if (ar.isOpen) {
        // The stream length comes from the data size field that export wrote into the header.
        ar.size = DataFile.HEADER_SIZE + (long)Convert.unpackD(hb, OFF_DATASIZE);
        ar.bf.write(hb, 0, DataFile.HEADER_SIZE);
        ar.done = DataFile.HEADER_SIZE;
      }
    }
    return ar;
  }

  /** Returns the size in bytes of the whole stream, header included. */
  public long getExportSize () {
    return size;
  }

  /**
   * Reads up to len bytes of the stream at byte offset off into bb and returns the count, or -1
   * at the end. Offsets below 512 give the 512-byte header; later offsets read the data from there.
   */
  public int readExport (byte[] bb, long off, int len) {
    if (off >= size) return -1;
    if (off < DataFile.HEADER_SIZE) {
      // Header reads stop at byte 512, so off 500 with len 100 returns 12.
      int n = (int)Math.min(len, DataFile.HEADER_SIZE-off);
      System.arraycopy(hb, (int)off, bb, 0, n);
      return n;
    }
    int n = (int)Math.min(len, size-off);
    // The seek is in elements, so off 8512 at 8 bytes per element goes to element 1000.
    df.seek((off-DataFile.HEADER_SIZE)/df.dbpe);
    return df.read(bb, 0, n);
  }

  /** Writes nb bytes of an imported stream (after its header) to the file. */
  public int writeExport (byte[] bb, int nb) {
    bf.write(bb, 0, nb);
    done += nb;
    return nb;
  }

  public void close () {
    // Each mode creates only one of df and bf.
    if (df != null) df.close();
    if (bf != null) bf.close();
    isOpen = false;
  }
}
