package nxm.sys.inc;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Time;

/**
 * Handles the packet headers of a packetized data file (for example ICE, SDDS or VRT packets):
 * a DataFile with a packet handler reads and writes its data through it, and the handler keeps
 * the data offsets and the packet offsets apart.
 */
public interface PacketHandler {

  /** @return a new handler of the same kind and configuration */
  public PacketHandler cloneOf();

  /** @return the packet configuration string stored with the file */
  public String getConfiguration(DataFile df);

  /** Sets up the handler for the file of the given name (detached header files and such). */
  public void setFileName(DataFile df, FileName fn);

  /** Called when the data file is opened. */
  public void open(DataFile df);

  /** Called when the data file is closed. */
  public void close(DataFile df);

  /** Moves the file to a data offset (in bytes). */
  public void seek(DataFile df, double offset);

  /**
   * Reads data (without packet headers) from the file.
   * @return the number of data bytes read
   */
  public int read(DataFile df, byte[] buf, int offset, int count, long lbuf);

  /**
   * Writes data to the file, adding packet headers.
   * @return the number of data bytes written
   */
  public int write(DataFile df, byte[] buf, int offset, int count, long lbuf);

  /** @return the natural data offset for a byte offset in the file */
  public double naturalDataOffset(DataFile df, double offset);

  /** @return the packet (file) offset of a data offset */
  public double dataToPacketOffset(DataFile df, double offset);

  /** @return the data offset of a packet (file) offset */
  public double packetToDataOffset(DataFile df, double offset);

  /** Sets the header bytes of the current packet from a buffer. */
  public void setBuffer(byte[] buf, int offset);

  /** @return the size of the packet header in bytes */
  public int getBytes();

  /** @return the data size of a packet */
  public int getSize();

  /** @return the data format of the packets */
  public String getFormat();

  /** Sets the data format of the packets. */
  public void setFormat(String format);

  /** @return the packet count */
  public int getCount();

  /** Sets the packet count. */
  public void setCount(int count);

  /** Counts one more packet. */
  public void upCount();

  /** @return the time code of the current packet */
  public Time getTC();

  /** @return true when the current packet has a header worth listing */
  public boolean hasHeader();

  /** @return a listing of the current packet header */
  public String listHeader();
}
