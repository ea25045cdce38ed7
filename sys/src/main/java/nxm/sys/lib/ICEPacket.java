/*
 * Handles data files in which each data block follows a 64-byte header. Header fields sit at fixed
 * offsets in buf, packed in the byte order held in rep. seek, read and write share ipoff, the
 * position inside the current block, and transfer a header only when ipoff is zero. When the file
 * has a detached header file (hp), headers go there instead of the data stream. Offsets are
 * converted between data-only and interleaved positions.
 */
package nxm.sys.lib;

import nxm.sys.inc.PacketHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Time;

public class ICEPacket   implements PacketHandler
{
   public static final int   ABSC   = 1;
   public static final int   FIXED  = 2;
   public static final int   PKHO   = 4;
   public static final int headerLength = 64;

   /**
    * Number of 64-byte header slots in buf; setMaxHeaders doubles it when a transfer needs more.
    */
   private int     mhdrs   = 8;
   public  byte[]  buf     = new byte[mhdrs * headerLength];
   private int     rhdrs   = 0;
   private int     whdrs   = 0;
   private int     count   = 0;
   private int     fixedSize = 0;
   /**
    * Bytes per element, kept in step with header byte 19 by setBPA.
    */
   private int     bpa     = 1;
   /**
    * Bytes of the current block already transferred; zero means the next transfer starts a new
    * packet with its header.
    */
   private int     ipoff   = 0;
   private int     flags;
   /**
    * Packet index that seek passes to the detached header file.
    */
   private double  npktoff;
   private byte    rep     = Shell.rep;
   /**
    * Set by the PKHO flag; it makes write skip the data bytes and seek skip positioning the data
    * stream.
    */
   private boolean pkho    = false;

   private static final int ICE_SYNC_1 = 101;
   private static final int ICE_SYNC_2 = 102;
   private static final int ICE_SYNC_3 = 103;

   public ICEPacket ()  {
     this("SB",1024,0);
   }
   /**
    * Starts with flags and fixedSize at 0, so sizes come from the copied header.
    */
   public ICEPacket (byte[] data, int offset) {
     setBytes(data, offset);
   }
   public void setBytes (byte data[], int offset) {
     System.arraycopy(data, offset, buf, 0, headerLength);
     // rep is loaded first because getCount unpacks with it.
     rep = getRep();
     bpa = getBPA();
     count = getCount();
   }
   public ICEPacket (String fmt, int size, int flgs)  {
     flags = flgs;
     // Header byte 18 is written from Shell.rep, the same order the rep field already holds for
     // the pack calls that follow.
     setRep(Shell.rep);
     setKeys((byte)0);
     setCount(0);
     // With FIXED, the size is also kept in fixedSize, which then overrides the header's size
     // field in getSize and getBytes.
     if ((flags&FIXED) != 0) setFixedSize(size);
     else setSize(size);
     setUser((short)0);
     setChannel(1);
     setID ((byte)0,(byte)0);
     setFormat(fmt);
     setTC (0, 0, 0.0, 0.0, 0.0);
     // Abscissa start 0.0 and increment 1.0 go into user bytes 48 and 56.
     if ((flags&ABSC) != 0) setAbscissa(0.0, 1.0);
     if ((flags&PKHO) != 0) pkho = true;
   }
   public      void   setKeys(byte user_byte) {
     buf[0] = (byte)ICE_SYNC_1; buf[1] = (byte)ICE_SYNC_2; buf[2] = (byte)ICE_SYNC_3;
     setUserKey(user_byte);
  }
   public    void   setUserKey(byte user_byte) {buf[3] = user_byte;  }
   public    byte   getUserKey()   { return  buf[3]; }
   public 	 boolean  hasSync ()
   {
	  return hasSync(buf, 0);
   }
   public static boolean  hasSync (byte data[], int offset) {
    return 
       (data[offset+0] == ICE_SYNC_1) &&
       (data[offset+1] == ICE_SYNC_2) &&
       (data[offset+2] == ICE_SYNC_3);
  }
   public    void   setCount(int cnt)  {
     count = cnt;
     Convert.packL(buf,4,count,rep);
   }
   public    void   upCount()      {
     count++;
     Convert.packL(buf,4,count,rep);
   }
   public    void   upCount(int inc)  {
     count += inc;
     Convert.packL(buf,4,count,rep);
   }
   public    void   setSize(int n) {Convert.packL(buf,8,n,rep); }
   public    void   setUser(short s)      {Convert.packI(buf,12,s,rep); }
   public    short  getUser()             {return  Convert.unpackI(buf,12,rep); }
   public    void   setChannel(int ch)    {Convert.packI(buf,14,(short)ch,rep); }
   public    void   setID(byte id1, byte id2){buf[16] = id1; buf[17] = id2; }
   public    void   setRep(byte r)        { buf[18] = r; }
   public    byte   getRep()
   {
      return buf[18];
   }
   static public byte getRep(byte[] data, int offset)
   {
      return data[18+offset];
   }
   public    int    getBPA ()    { return buf[19]; }
   public    void   setBPA (int b)       {
     buf[19] = (byte)b;
     bpa = buf[19];
   }
   public    void   setFormat(String fmt)    {
     // Requires at least two characters in fmt; only the first two are stored, at bytes 20 and 21.
     setBPA(Data.getBPA(fmt));
     buf[20] = (byte)fmt.charAt(0);
     buf[21] = (byte)fmt.charAt(1);
   }
   public    void   setTC(int mode, int status, double TCO, double TCWS, double TCFS)
   {
    buf[22] = (byte)mode;
    buf[23] = (byte)status;
    Convert.packD(buf,24,TCO,rep);
    Convert.packD(buf,32,TCWS,rep);
    Convert.packD(buf,40,TCFS,rep);
   }
   public    void   setTC (ICEPacket p)      {
     // Copies bytes 22 to 47: mode, status, TCO, TCWS and TCFS.
     System.arraycopy (p.buf, 22,buf, 22, 26);
   }
   public    Time   getTC ()                 {
     double tcws = Convert.unpackD(buf, 32, rep);
     double tcfs = Convert.unpackD(buf, 40, rep);
     Time t = new Time(tcws,tcfs);
     return t;
   }
   public    byte   getTCMode()   { return buf[22]; }
   public    byte   getTCStatus() { return buf[23]; }
   public    double getTCO() {
     return Convert.unpackD(buf,24,rep);
   }
   public    void   decTCO(int n) {
     double tco = Convert.unpackD(buf,24,rep);
     Convert.packD(buf,24,tco-n,rep);
   }
   public    int    getTC( Time time, double tco, double cksec)
   {
      double TCWS = Convert.unpackD(buf,32,rep);
      double TCFS = Convert.unpackD(buf,40,rep);
      time.fromJ1950(TCWS, TCFS);
      double TCO = Convert.unpackD(buf,24,rep);
      // Moves the header time by the sample distance from TCO; with TCO 100, tco 150 and cksec
      // 0.001 it adds 0.05 seconds.
      time.addSec((tco-TCO)*cksec);
      return buf[23] ; // return status
   }
   /**
    * index counts elements of the given width from byte 48, so index 1 is byte 56 for doubles but
    * byte 52 for ints.
    */
   public    void   setUserData(double d,  int index) { Convert.packD(buf, 48+8*index,d,rep); }
   public    void   setUserData(long   ix,  int index) { Convert.packX(buf, 48+8*index,ix,rep); }
   public    void   setUserData(float  f,  int index) { Convert.packF(buf, 48+4*index,f,rep); }
   public    void   setUserData(int    n,  int index) { Convert.packL(buf, 48+4*index,n,rep); }
   public    void   setUserData(short  s,  int index) { Convert.packI(buf, 48+2*index,s,rep); }
   public    void   setUserData(byte   b,  int index) { buf[48+index] = b; }
   public    double getUserDataD (  int index) { return  Convert.unpackD(buf, 48+8*index,rep); }
   public    long   getUserDataX (  int index) { return  Convert.unpackX(buf, 48+8*index,rep); }
   public    float  getUserDataF (  int index) { return  Convert.unpackF(buf, 48+4*index,rep); }
   public    int    getUserDataL (  int index) { return  Convert.unpackL(buf, 48+4*index,rep); }
   public    short  getUserDataI (  int index) { return  Convert.unpackI(buf, 48+2*index,rep); }
   public    byte   getUserDataB (  int index) { return  buf[48+index]; }
   /**
    * Overlays user doubles 0 and 1, the same bytes the RB ints use.
    */
   public    void   setAbscissa(double xsta, double xinc) {
     Convert.packD(buf,48,xsta,rep); Convert.packD(buf,56,xinc,rep);
   }
   public    void   setMode(String mode) {
     if (mode.equals("ABSC"))  flags |=  ABSC;
     else                      flags &= ~ABSC;
   }
   public    void   setFixedSize(int size) {
     fixedSize = size;
     setSize(fixedSize);
   }
   public    int   getChannel() {
     return Convert.unpackI(buf,14,rep);
   }
   public    int   getCount() {
     count = Convert.unpackL(buf,4,rep);
     return count;
   }
   public    String getFormat() {
     return Convert.unpackS(buf,20,2);
   }
   public    int   getSize() {
     return fixedSize != 0 ? fixedSize : Convert.unpackL(buf,8,rep);
   }
   public    int   getBytes ()    {
     // Block size in bytes, for example bpa 2 times 1024 elements gives 2048.
     return bpa * (fixedSize != 0 ? fixedSize : Convert.unpackL(buf,8,rep));
   }
   public    int   getFixedSize() {
     return fixedSize;
   }
   public    void  setRBData(int n, int index) {
     Convert.packL(buf, 48+index*4, n,rep);
   }
   public    int   getRBData(int index) {
     return Convert.unpackL(buf, 48+index*4,rep);
   }
   public    String getConfiguration(DataFile df) {
     String type = "ICE";
     // For example fixedSize 512 with ABSC and a header file gives "ICE/FS=512/MODE=ABSC/DET".
     if (fixedSize != 0) type += "/FS=" + fixedSize;
     if ((flags&ABSC) != 0) type += "/MODE=ABSC";
       if (df.hp != null) {
         type += "/DET";
         if (df.hp.aux != null && df.hp.aux.length() > 0)
           type += "=" + df.hp.aux;
       }
     return type;
   }
   public    void  setFileName(DataFile f, FileName fn) {
     DataFile hd = new DataFile();
     // Builds a detached header file whose records match the 64-byte header: 48 fixed bytes, then
     // either the abscissa pair or four RB ints.
     hd.init(f.cmd, fn, "3000", "NH", f.getPacketHandlerFlags());
     String formd = 
             "KEYS|4B,CNT|SL,ELEM|SL,USER|SI,CHAN|SI,SID|2B,REP|SB,BPA|SB,MODE|SB,TYPE|SB,TCM|SB,TCS|SB,"+
             "TCO|SD,TCWS|SD,TCFS|SD";
     hd.setSubRecords(formd);
     if ((flags&ABSC) != 0) {
       formd = "+XSTA|SD,XDEL|SD";
       hd.setSubRecords(formd);
     } else {
       formd = "+RBST|SL,RBSZ|SL,RBDO|SL,RBDS|SL";
       hd.setSubRecords(formd);
     }
     if (fixedSize > 0) {
       // With a fixed size, the header file's record count is the data file size divided by
       // fixedSize.
       hd.setSize((int)(f.getSize()/fixedSize));
     }
     f.hp  = hd;
   }
   public    double naturalDataOffset(DataFile f,double offset) {
     int bytes = fixedSize*bpa;
     if (bytes == 0) bytes = getBytes();     
     // Rounds down to a block boundary; with 2048-byte blocks, 5000 becomes 4096.
     return Math.floor(offset/bytes) * bytes;
   }
   public    double dataToPacketOffset(DataFile f,double offset) {
     int bytes = fixedSize*bpa;
     if (bytes == 0) bytes = getBytes();     
     double npkt = Math.floor(offset/bytes);
     double noff = npkt * headerLength;
     // Also leaves ipoff at the position inside the block, so the next read or write continues
     // mid-block without a header. With 2048-byte blocks and offset 5000: npkt 2, noff 128, ipoff
     // 904; without hp the result is 5000+128+64=5192, and with hp npktoff becomes 3 and the
     // offset stays 5000.
     ipoff = (int)(offset - npkt * bytes);
     if (f.hp  == null) {
       offset += noff;
       if (ipoff > 0) offset += headerLength;
     } else {
       if (ipoff > 0) npkt  += 1.0;
       npktoff = npkt;
     }
     return offset;
   }

   public    double packetToDataOffset(DataFile f,double offset) {
    if (f.hp != null) return offset;
    int bytes = fixedSize*bpa;
    if (bytes == 0) bytes = getBytes();
    // Each block spans bytes+64 in the file, so with 2048-byte blocks 4300 maps to block 2, data
    // offset 4096; the position inside the block is dropped.
    double npkt = Math.floor(offset/(bytes+headerLength));
    return npkt * bytes;
}

  public void open(DataFile f) {
    setFormat(f.getFormat());
    if (f.hp != null) {
       // Passes the RG qualifier on to the header file before it is opened.
       Object r = f.fn.getQualifier("RG");
       if (r != null) f.hp.setQualifier("RG",r);
       f.hp.open();
    }
  }
  public void seek(DataFile f, double offset) {
     offset = dataToPacketOffset(f,offset);
     if (f.hp != null)  f.hp.seek(npktoff);
     if (pkho == false) f.io.seek((long)(f.getDataStart() + offset));
  }
  public int  read(DataFile file, byte[] data, int offs, int count, long mapped) {
    int rem = count;
    int skip;
    int br;
    int bpb = getBytes();
    // Headers from this call fill buf from slot 0, so after the call buf holds them in order and
    // hasHeader reports whether any were read.
    rhdrs = 0;
    while (rem > 0) {
     if (ipoff == 0) {
       // Doubling copies the earlier headers, so none read in this call are lost.
       if (rhdrs == mhdrs)   setMaxHeaders(mhdrs * 2);
       if (file.hp != null) {
         file.hp.read(buf, rhdrs * headerLength, headerLength);
       } else {
         file.io.read(buf, rhdrs * headerLength, headerLength);
       }
       rhdrs++;
     }
     // Reads only up to the end of the current block. With 2048-byte blocks, a 5000-byte read
     // starting at ipoff 0 reads three headers and ends with ipoff 904.
     skip = bpb - ipoff;
     br = Math.min(rem,skip);
     if (data != null) {
        br = file.io.read(data,offs,br);
     } else {
        br = file.io.read(mapped,offs,br);
     }
     // A zero or negative read result is returned at once instead of count.
     if (br <=  0) return br;
     offs += br;
     ipoff+= br;
     rem -= br;
     if (ipoff == bpb) ipoff = 0;
    }
    return count;
  }
  public int  write(DataFile file, byte[] data, int offs, int count, long mapped) {
    int rem = count;
    int skip;
    int bw;
    int  bpb  = getBytes();
    whdrs = 0;
    while (rem > 0) {
     if (ipoff == 0) {
         if (whdrs == mhdrs)   setMaxHeaders(mhdrs * 2);
         if (file.hp != null) {
           // The header comes from slot whdrs of buf, so the caller must fill one slot per packet
           // started in this call.
           file.hp.write(buf, whdrs * headerLength,headerLength);
         } else if (file.io != null) {
           file.io.write(buf, whdrs * headerLength,headerLength);
         }
         whdrs++;
     }
     skip = bpb - ipoff;
     bw = Math.min(rem,skip);
     // With pkho, data bytes are not written but bw keeps its computed size, so the counters still
     // advance past the block.
     if (!pkho) {
       if (data != null) {
          bw = file.io.write(data,offs,bw);
       } else {
          bw = file.io.write(mapped,offs,bw);
       }
     }
     if (bw <  0) return bw;
     offs += bw;
     ipoff+= bw;
     rem -= bw;
     if (ipoff == bpb) ipoff = 0;
    }
    return count;
  }
  public void close(DataFile f) {
    if (f.hp != null) f.hp.close();
  }
  public boolean hasHeader() {
    return rhdrs > 0;
  }
  public String  listHeader() {
    return "ICE-Packet"+
           " Count="   + getCount()+
           " Elem="    + getSize()+
           " Chan="    + getChannel()+    
           " Form="    + getFormat()+
           " TC="      + getTC()+
           " at "      + getTCO();
  }
  public PacketHandler cloneOf () {
    PacketHandler ph = null;
    try {
      // Object.clone copies fields shallowly, so a copy shares this buf array; null is returned if
      // clone throws.
      ph = (PacketHandler) clone();
    } catch (Exception e) {}
    return ph;
  }
  public void copyFrom (ICEPacket p) {
    // Refreshes the cached rep, bpa and count from p's first header; flags, fixedSize and pkho
    // stay as they were.
    setBytes(p.buf, 0);
  }
  private void setMaxHeaders (int maxh) {
    byte[] temp = new byte[maxh * headerLength];
    System.arraycopy (buf, 0,temp, 0, buf.length);
    buf  = temp;
    mhdrs= maxh;
  }
  public void setBuffer (byte[] data, int offset) {
    // Unlike setBytes, this copy leaves the cached rep, bpa and count unchanged.
    System.arraycopy(data, offset, buf, 0, headerLength);
  }

}
