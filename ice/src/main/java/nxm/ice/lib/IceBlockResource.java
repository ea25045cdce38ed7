/*
 * Reads and writes one block of storage chosen by URL prefix: a region of a RAM disk, a PIC device
 * node, or an ordinary or IceFS file. setURL sets the type and backing file, and open dispatches
 * on that type. Reads and writes then go either through a DMA map's virtual address (RAM disk) or
 * through FileIO on a descriptor, with an optional write cache for .pkt files. Each RAM-disk file
 * holds a 16-byte header giving its region's start within the disk and its size, and getAllocation
 * places new regions between those read from the other .det headers, under a lock file. The field
 * offset is the position shared by seek, read and write, and cached bytes are flushed before seek,
 * close and pointer writes.
 */
package nxm.ice.lib;

import java.io.File;

import nxm.sys.lib.Convert;
import nxm.sys.lib.IOResource;
import nxm.sys.lib.Native;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

public class IceBlockResource extends IOResource {

  private int fd;
  private File file;
  /**
   * Page size that RAM-disk allocations are rounded up to.
   */
  static private int PGSZ = 8192;
  /**
   * Fill level at which the write cache is flushed; the buffer is allocated 4096 bytes larger than
   * this.
   */
  static private int CBSZ = 128*1024;
  /**
   * Start of this file's region relative to rdaddr; -1 until read from or written to the header.
   */
  private long paddr = -1;
  private long psize;
  private long rdaddr;
  private long rdsize;
  private String rdpath;

  public MDevIce pic;
  public DevIce.DmaMap map;

  public int type;
  public int devno;

  /**
   * Bytes waiting in cbuf; nonzero means writes not yet passed to FileIO.
   */
  public int clen = 0;
  public byte[] cbuf = null;
  static public String typeList = "Raw,Ram,IceFS,PIC,NIC,PAC,IceBlk";
  static public int RAW = 0;
  static public int RAM = 1;
  static public int IFS = 2;
  static public int PIC = 3;
  static public int NIC = 4;
  static public int PAC = 5;
  static public int BLK = 6;

  public boolean exists() { return file.exists(); }
  public boolean isFile() { return true; }

  /**
   * Later tag checks override earlier ones, so a URL with both /pic and /nic ends as NIC. devno is
   * the single character after the tag minus one, so "/pic2" gives devno 1.
   */
  @Override public void setURL(String url) {
    super.setURL(url);
    if (url.startsWith("ramd:")) {
      type = RAM;
      url = url.substring(5);
    } else if (url.startsWith("ice:")) {
      type = RAM;
      url = url.substring(4);
      int x;
      x = url.indexOf("/icefs");
      if (x >= 0) {
        type = IFS;
        devno = Convert.s2l(url.substring(x + 6, x + 7)) - 1;
      }
      x = url.indexOf("/pic");
      if (x >= 0) {
        type = PIC;
        devno = Convert.s2l(url.substring(x + 4, x + 5)) - 1;
      }
      x = url.indexOf("/nic");
      if (x >= 0) {
        type = NIC;
        devno = Convert.s2l(url.substring(x + 4, x + 5)) - 1;
      }
    } else if (url.startsWith("file:")) {
      type = RAW;
      url = url.substring(5);
    } else {
      type = RAW;
    }
    // Plain and file: paths that contain /icefs are also treated as IceFS.
    if (type == RAW && url.indexOf("/icefs") >= 0)
      type = IFS;
    file = new File(url);
  }

  /**
   * NIC, PAC and BLK fall through to the error branch; every type restarts at offset 0.
   */
  @Override public boolean open() {
    if (type == RAM)
      openRAM();
    else if (type == PIC)
      openPIC();
    else if (type == IFS) 
      openFIO();
    else if (type == RAW)
      openFIO();
    else
      M.error("IceBlockResource type="+type+" not handled yet");
    offset = 0;
    return isOpen;
  }

  public boolean openRAM() {
    isOpen = false;
    String buf = null;
    String key = urlstr.substring(0, urlstr.lastIndexOf('/')+1);
    rdpath = key.substring(4);
    // Takes the first AUX value that begins with the URL's directory part.
    Table.Iterator it = ((Table)M.results.get("AUX")).iterator();
    while (buf == null && it.getNext()) {
      String v = it.value.toString();
      if (v.startsWith(key)) {
        buf = v;
      }
    }
    if (buf == null) M.error("IceBlock AUX entry not found for: "+urlstr);
    // Field 1 minus its five-character prefix gives the disk path, field 2 is skipped, and fields
    // 3 and 4 give the disk base and size.
    Parser p = new Parser(buf);
    rdpath = p.get(1).substring(5);
    p.get(2);
    rdaddr = Convert.s2xl(p.get(3));
    rdsize = Convert.s2xl(p.get(4));
    // A URL naming only the directory stops here, after loading the disk data, and reports not
    // open.
    if (urlstr.endsWith("/")) return false;

    pic = new MDevIce(M,"ICERAM,DEVNO=0");  
    // override MaxAlloc (given in MB) from the environment
    long v = (long) M.results.getL("ENV.ICE.MAXALLOC", -1);
    if (v > 0) pic.setMaxAlloc(v<<20);

    // A zero base with a nonzero size means the base must be read from the device.
    if (rdaddr == 0 && rdsize != 0) {
      // look up the physical base address of the ram disk
      pic.open();
      rdaddr = pic.phys2long(pic.getKeyL(0, 129));
      pic.close();
    }

    byte[] b = new byte[16];
    // For reading, the existing header supplies the region, and length is clamped to the region
    // size.
    if (dir <= 0) {
      // try to open existing file 
      int fd = Native.fopen(file.toString(), dir);
      Native.freadb(fd, b, 0, 16);
      if (fd != 0) Native.fclose(fd);
      paddr = Convert.unpackX(b, 0);
      psize = Convert.unpackX(b, 8);
      length = Math.min(length, psize);
    } else {
      // allocate file of requested size
      lockFileAlloc();
      int fd = Native.fopen(file.toString(), dir);
      // The placeholder header (start -1, size 1) makes the file read as non-empty while the
      // allocation scan runs.
      Convert.packX(b, 0, -1);
      Convert.packX(b, 8, 1);               // tag file as non-zero length
      Native.fwriteb(fd, b, 0, 16);
      Native.fseek(fd, 0);
      // Rounds up to whole pages, e.g. length 10000 gives psize 16384.
      psize = ((length + PGSZ - 1)/PGSZ)*PGSZ;
      getAllocation();
      Convert.packX(b, 0, paddr);
      Convert.packX(b, 8, psize);
      Native.fwriteb(fd, b, 0, 16);
      if (fd != 0) Native.fclose(fd);
      lockFileFree();
    }
    map = pic.getMap();
    map.mode = DevIce.DmaMap.RAMD;
    map.bytes = length;
    map.paddr = getPhysicalAddress();
    map.dev = pic;
    map.devn = null;
    // Paged mapping is used only when the OS tag starts with "lin".
    map.setPaged(Shell.ostag.startsWith("lin"));
    isOpen = true;
    return isOpen;
  }

  public boolean openPIC() {
    isOpen = false;
    fd = FileIO.fopen("/dev/"+file.toString(), dir);
    FileIO.fseek(fd, getPhysicalAddress()); 
    isOpen = (fd > 0);
    return isOpen;
  }

  public boolean openFIO() {
    isOpen = false;
    String extn = ".det";
    int flags = 0;
    // Direct I/O is used by default only for writing .det files outside IceFS; the USEDIRECT and
    // USETHREADED qualifiers override this and map to flags 0x4 and 0x8.
    boolean usedirect = (urlstr.endsWith(extn) && dir > 0 && type != IFS);
    boolean cachedwrites = (urlstr.endsWith(".pkt") && dir > 0);
    boolean threaded = false;
    if (qualTable != null) usedirect = qualTable.getState("USEDIRECT", usedirect);
    if (qualTable != null) threaded = qualTable.getState("USETHREADED", threaded);
    if (usedirect) flags |= 0x4;
    if (threaded)  flags |= 0x8;
    fd = FileIO.fopen(file.toString(), dir, flags);
    isOpen = (fd > 0);
    length = file.length();
    if (cachedwrites) {
      cbuf = new byte[CBSZ+4096];
      clen = 0;
    }
    return isOpen;
  }
  
  @Override public boolean close() 
  { 
    // Cached bytes must reach the descriptor before it is closed.
    if (clen > 0) flushCache();
    if (isOpen && type == PIC && pic != null) pic.close();
    if (!isOpen) return false;
    if (fd > 0) FileIO.fclose(fd);
    if (map != null) map.close(DevIce.DmaMap.NOCHK);
    isOpen = false;
    return true;
  }

  public boolean delete() { return file.delete(); }
  @Override public long getLength() { return length; }

  /**
   * Flushes first so that cached bytes land at the old position. On mapped resources there is no
   * descriptor, so only offset moves.
   */
  @Override public boolean seek(long pos) { 
    if (clen > 0) flushCache();
    if (pos == offset)         return true;
    if (fd > 0 && FileIO.fseek(fd, pos) != pos) return false;
    offset = pos;
    return true;
  }
  @Override public long avail()  { return length - offset; }

  @Override public int read(byte[] buf, int off, int len) 
  { 
    // Never reads past length. The mapped path copies directly from the region at the current
    // offset.
    int x = (int) Math.min((long)len, length - offset);
    if (map != null)
      Native.p2ja(map.getVirtualAddress(offset, x ), 0, buf, off, x); 
    else 
      x = FileIO.freadb(fd, buf, off, x); 
    if (x > 0) offset += x;
    return x;
  }

  private void flushCache()
  {
    FileIO.fwriteb(fd, cbuf, 0, clen);
    clen = 0;
  }

  @Override public int write(byte[] buf, int off, int len) 
  { 
    if (map != null) {
      len = (int) Math.min((long)len, length - offset);
      Native.ja2p(buf, off, map.getVirtualAddress(offset, len), 0, len); 
    } else if (cbuf != null) {
      // Flushes when the cache reaches CBSZ or the new data would not fit. For example, with clen
      // 131000 and len 5000, 136000 exceeds 135168, so the cache is flushed first. Data larger
      // than the whole buffer is written through directly.
      if (clen >= CBSZ || clen + len > cbuf.length) { flushCache(); }
      if (len > cbuf.length) {
        len = FileIO.fwriteb(fd, buf, off, len);
      } else {
        System.arraycopy(buf, off, cbuf, clen, len);
        clen += len;
      }
    } else {
      len = FileIO.fwriteb(fd, buf, off, len);
    }
    if (len > 0) offset += len;
    return len;
  }

  @Override public int read(long addr, int off, int len) 
  { 
    int x = (int) Math.min((long)len, length - offset);
    if (map != null)
      Native.p2p(map.getVirtualAddress(offset, x ), 0, addr, off, x); 
    else
      x = FileIO.fread (fd, addr, off, x); 
    if (x > 0) offset += x;
    return x;
  }

  @Override public int write(long addr, int off, int len) 
  { 
    int x;
    if (map != null) {
      x = (int) Math.min((long)len, length - offset);
      Native.p2p(addr, off, map.getVirtualAddress(offset, x), 0, x); 
    } else {
      // Flushes so that this write lands after the cached bytes.
      if (clen > 0) flushCache();
      x = FileIO.fwrite(fd, addr, off, len);
    }
    if (x > 0) offset += x;
    return x;
  }

  @Override public String toString() {
    return "IceBlockResource: "+getURL();
  }

  /**
   * Reads every .det header in the disk directory and sorts the regions by start address. It then
   * scans, from the highest region down, the gap after each region, with rdsize as the end
   * sentinel. It keeps the smallest gap that fits, and on ties the lower address. For example,
   * with regions [0,100) and [300,400), rdsize 1000 and psize 150, the gaps are 600 at 400 and 200
   * at 100, so paddr becomes 100.
   */
  private synchronized void getAllocation() {
    String[] fn = M.io.listFiles(rdpath, "*", "det");
    int nf = fn.length;
    long[] por = new long[nf+1];
    long[] psz = new long[nf+1];
    // insertion sort of existing allocations by address into por[]
    byte[] b = new byte[16];
    for (int f = 0; f < nf; f++) {
      int fd = Native.fopen(rdpath+fn[f],-1);
      Native.freadb(fd, b, 0, 16);
      Native.fclose(fd);
      long a = Convert.unpackX(b, 0);
      long s = Convert.unpackX(b, 8);
      int i;
      // Finds the first slot whose address is not below a; the shift then opens that slot.
      for (i = 0; i < f && a > por[i]; i++);
      for (int k = f-1; k >= i; k--) {
        por[k+1] = por[k]; 
        psz[k+1] = psz[k];
      }
      por[i] = a;
      psz[i] = s;
    }
    paddr = -1;
    long best = por[nf] = rdsize;
    for (int n = nf-1; n >= 0; n--) {
      long gap = por[n+1] - (por[n] + psz[n]);
      if (gap >= psize && gap <= best) {
        paddr = por[n]+psz[n];
        best = gap;
      }
    }
    if (paddr < 0)
      M.error("Could not allocate IceBlock buffer of "+psize+" bytes");
  }

  /**
   * Mask used by checkAllocation to round sizes up to a multiple of 16 MiB.
   */
  private long extent = (1L<<24) - 1;

  File lockFile;
  /**
   * Grows length to offset+len. If the region is too small, it enlarges psize in place (paddr
   * unchanged) and rewrites the header. For example, need 20000000 with len 1000000 rounds
   * 21000000 up to 33554432.
   */
  public int checkAllocation(int len) {
    long need = offset + len;
    if (length >= need) return len;
    length = need;
    if (psize >= length) return len;
    psize  = (need + len + extent) & ~extent;
    byte[] b = new byte[16];
    Convert.packX(b, 0, paddr);
    Convert.packX(b, 8, psize);
    int fd = Native.fopen(file.toString(), dir);
    Native.fwriteb(fd, b, 0, 16);
    Native.fclose(fd);
    return len;
  }

  public long getPhysicalAddress() { return rdaddr + paddr; }

  /**
   * Sums the sizes in all .det headers. It reports totals in units of 1000000 bytes, and the
   * percentage uses integer division, e.g. total 1000 and free 250 give USED=75.
   */
  @Override public Table getStatFS() {
    if (!isOpen) open();
    String[] fn = M.io.listFiles(rdpath, "*", "det");
    int nf = fn.length;
    byte[] b = new byte[16];
    long used = 0;
    for (int f = 0; f < nf; f++) {
      int fd = Native.fopen(rdpath+fn[f],-1);
      Native.freadb(fd, b, 0, 16);
      Native.fclose(fd);
      used += Convert.unpackX(b, 8);
    }
    int total = (int) (rdsize/1000000);
    int free  = total - (int) (used/1000000);
    int used1 = 100 - 100*free/total;
    String statfs = "{PATH="+rdpath+",FILES="+nf+",TMBY="+total+",FMBY="+free+",USED="+used1+"}";
    return new Table(statfs);
  }

  /**
   * Tries up to 100 times at 10 ms intervals to create the lock file, then proceeds without it.
   */
  private void lockFileAlloc() {
    lockFile = new File(rdpath+"allocate.LOCK");
    for (int i = 0; i < 100; i++) {
      try {
        if (lockFile.createNewFile()) return;
      } catch (Exception e) { };
      Time.sleep(0.01);
    }
    System.out.println("Overriding stale lock file "+lockFile);
  }

  private void lockFileFree() {
    lockFile.delete();
  }

}
