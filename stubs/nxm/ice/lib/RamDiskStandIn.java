package nxm.ice.lib;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * STAND-IN, not part of the project: an ICE card's RAM disk on a host without a card. On a card
 * the data of a "ramd:" (or "ice:") file lives in the card's memory, reached through a DMA map
 * that the card library sets up (RamDiskResource). Here that memory is a plain file of the same
 * name on this machine (the name without its prefix), and the DMA map covers it whole, so the
 * project's RAM disk users (icertmon, MDevIce) can run: the map's virtual addresses are offsets in
 * that file. Register it as the handler of the names where there is no card:
 * Registry.handlers "RESOURCE.RAMD" (and "RESOURCE.ICE") = "nxm.ice.lib.RamDiskStandIn".
 */
public class RamDiskStandIn extends RamDiskResource {

  private RandomAccessFile mem;
  private File memFile;

  @Override public void setURL(String url) {
    super.setURL(url);
    int i = url.indexOf(':');
    memFile = new File((i > 1)? url.substring(i+1) : url);
  }

  @Override public boolean exists() { return memFile.exists(); }

  @Override public boolean open() {
    try {
      mem = new RandomAccessFile(memFile, (dir > 0 || dir == DIR_INOUT)? "rw" : "r");
      if (dir == DIR_OUTPUT_TRUNC) mem.setLength(0);
      length = mem.length();
    }
    catch (IOException e) {
      M.error("RAM disk stand-in cannot open "+memFile+": "+e);
    }
    pic = new MDevIce(M, "ICERAM,DEVNO=0");
    map = pic.getMap();
    map.mode = DevIce.DmaMap.RAMD;
    map.dev = pic;
    map.bytes = length;
    map.vbytes = length;       // the whole region is mapped, at virtual address 0
    offset = 0;
    isOpen = true;
    return true;
  }

  @Override public boolean close() {
    if (!isOpen) return false;
    try { mem.close(); } catch (IOException e) { }
    isOpen = false;
    return true;
  }

  @Override public boolean seek(long pos) { offset = pos; return true; }
  @Override public long getLength() { return length; }
  @Override public void setLength(long val) {
    try {
      if (mem != null) mem.setLength(val);
      else if (memFile.exists()) try (RandomAccessFile f = new RandomAccessFile(memFile, "rw")) { f.setLength(val); }
      length = val;
    }
    catch (IOException e) { M.error("RAM disk stand-in: "+e); }
  }

  @Override public int read(byte[] buf, int off, int len) {
    int x = (int) Math.min((long)len, length - offset);
    if (x <= 0) return 0;
    try { mem.seek(offset); mem.readFully(buf, off, x); }
    catch (IOException e) { return -1; }
    offset += x;
    return x;
  }

  @Override public int write(byte[] buf, int off, int len) {
    try { mem.seek(offset); mem.write(buf, off, len); }
    catch (IOException e) { return -1; }
    offset += len;
    length = Math.max(length, offset);
    map.bytes = map.vbytes = length;
    return len;
  }

  @Override public boolean delete() { return memFile.delete(); }

  @Override public String toString() { return "RamDiskStandIn: "+getURL(); }
}
