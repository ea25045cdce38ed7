/*
 * Builds, parses and streams VRT packets: a fixed header block kept in buf, a data payload, and an
 * optional trailer. The field layout in buf comes from the flags when writing (formHeaderBlock) or
 * from the first header word read from the file (setInternals). Each setter writes its field into
 * buf at an offset, and a negative offset marks a field that is absent. open picks the format and,
 * for input, loads the first header; seek turns data offsets into packet offsets and sets ipoff.
 * read and write then move payload bytes, inserting a header at each packet start into the data
 * stream or into a separate header file hp.
 */
package nxm.ice.lib;

import nxm.sys.inc.PacketHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Native;
import nxm.sys.lib.Time;

public class VRTPacket implements PacketHandler, Cloneable {
   /**
    * Byte offsets of each header field inside buf. -1 means the field is absent, and the
    * pack/unpack helpers then skip the write or return 0.
    */
   private int O_HDR = 0, O_SID=4, O_OUID=8, O_CID=12, O_TSIS=16, O_TSFS=20, O_TAIL=28;

   public static int OUID_ICE = 0x00104D77, OUID_DIFI=0x006A621E;
   public static int TSI_NONE=0, TSI_UTC=1, TSI_GPS=2, TSI_POSIX=3; 
   public static int TSF_NONE=0, TSF_CNT=1, TSF_PSEC=2, TSF_FRC=3;

   public static String flagsList="TRIM,BIGE,NOID,CTX,NOSID,DIFI";
   /**
    * Bit values follow the order of the names in flagsList: TRIM=0x1, BIGE=0x2, NOID=0x4
    * (FLG_NOUID), CTX=0x8, NOSID=0x10, DIFI=0x20.
    */
   public static int FLG_NONE=0x0, FLG_TRIM=0x1, FLG_BIGE=0x2, FLG_NOUID=0x4, FLG_CTX=0x08, FLG_NOSID=0x10, FLG_DIFI=0x20;


   /**
    * 32 bytes fits the largest layout: header, stream id, OUID and class word at 4 bytes each,
    * then a 4-byte integer time, an 8-byte fractional time and a 4-byte trailer.
    */
   public byte[] buf = new byte[32];
   public byte[] cbuf;
   private int headerOffset = 0;
   /**
    * headerLength counts the trailer too, so headerLength - trailerLength is the part of the
    * header that comes before the payload.
    */
   private int headerLength = 32;
   private int trailerOffset = 28; 
   private int trailerLength = 4;
   private int fixedBytes = 360*4;
   private int hdr, sid, ouid, cid, ctx, chdr;
   /**
    * bits is the sample width inside the packet and fbits the width in the file format; when they
    * differ, read and write repack samples.
    */
   private int size, bits, fbits, fb, tb;
   /**
    * ipoff is the byte position inside the current packet's payload; 0 means the next read or
    * write starts a new packet and handles its header.
    */
   private int count, ipoff, rhdrs, whdrs;
   private int flags, dataLength, totalLength, fdataLength;
   private String format;
   byte hrep = 'I', drep = 'E';

   private boolean isInput = false;
   private boolean needsContext = false;
   private double npktoff;

   public VRTPacket() {
      this("SB",0,null);
   }

   public VRTPacket(String format, String option) {
      this(format, 0, option);
   }


   public VRTPacket(String format, int flags) {
      this(format, flags, null);
   }

   /**
    * Each option string only ORs extra flag bits into flags; an unknown option is printed and
    * leaves flags unchanged.
    */
   public VRTPacket(String format, int flags, String option) {

      if (option != null) {
         if (option.equals("VRT")) flags |= 0;
         else if (option.equals("VRTL")) {
            flags |= VRTPacket.FLG_NOSID | VRTPacket.FLG_TRIM;
         } else if (option.equals("VRTW")) {
            flags |= VRTPacket.FLG_NOSID | VRTPacket.FLG_TRIM | VRTPacket.FLG_BIGE;
         } else if (option.equals("VRTX")) {
            flags |= VRTPacket.FLG_NOUID | VRTPacket.FLG_CTX | VRTPacket.FLG_BIGE;
         } else if (option.equals("VRTD")) {
            flags |= VRTPacket.FLG_DIFI | VRTPacket.FLG_TRIM | VRTPacket.FLG_BIGE;
         } else System.out.println("Unknown VRT variant: "+option);
      }

      this.flags = flags;
      // formHeaderBlock must run first because it assigns the offsets the setters below write to.
      // setFormat must precede setSize because setSize divides by bits.
      formHeaderBlock();
      setFormat(format);
      setCount(0);
      setSID(1);
      setOUID((flags&VRTPacket.FLG_DIFI) != 0 ? OUID_DIFI : OUID_ICE);
      setTC(0.0,0.0);
      setSize(1024);
   }

   private void packL(int off, int value) {
      if (off < 0) return;
      Convert.packL(this.buf, off, value, hrep);
   }


   private void packX(int off, long value) {
      if (off < 0) return;
      Convert.packX(this.buf, off, value, hrep);
   }

   private int unpackL(int off) {
      if (off < 0) return 0;
      return Convert.unpackL(this.buf, off, hrep);
   }


   private long unpackX(int off) {
      if (off < 0) return 0;
      return Convert.unpackX(this.buf, off, hrep);
   }


   /**
    * Fields are laid out in order and each one moves the offset forward. With no flags this gives
    * HDR 0, SID 4, OUID 8, CID 12, TSIS 16, TSFS 20, TAIL 28 and headerLength 32. With NOSID|TRIM
    * it gives OUID 4, CID 8, TSIS 12, TSFS 16, headerLength 24 and no trailer.
    */
   private void formHeaderBlock() {
      int off = 0;

      O_TAIL = O_TSFS = O_TSIS = O_CID = O_OUID = O_SID = -1;

      // Bits 22 and 21 preset the same timestamp type fields that setTC later writes (TSI_UTC<<22,
      // TSF_PSEC<<20).
      hdr = (1<<22 | 1<<21);
      O_HDR = off; off += 4;

      if ((flags & FLG_NOSID) == 0) {
         hdr |= (1<<28);
         O_SID = off;  off += 4;
      }

      if ((flags & FLG_NOUID) == 0) {
         hdr |= (1<<27);
         O_OUID = off; off += 4;
         O_CID = off;  off += 4;
      }

      O_TSIS = off; off += 4;
      O_TSFS = off; off += 8;

      if ((flags & FLG_TRIM) == 0) {
         hdr |= (1<<26);
         trailerOffset = off;
         O_TAIL = off; off += 4;
         trailerLength = 4;
         setTrailer(0xE4060000);
      } else trailerLength = 0;
      Convert.packL(buf,0,hdr,hrep);
      headerLength = off;
   }

   public VRTPacket(String format, int size, int flags) {
      this(format, flags);
      setSize(size);
   }


   /**
    * The first header is read from the header file hp if there is one, otherwise from the data
    * stream. The stream is then moved back to the data start so the first read sees that header
    * again.
    */
   private void initFrom(DataFile file) {

      setRep((byte) file.getDataRep().charAt(0));

      if (file.hp != null) {
         file.hp.seek((long) file.getDataStart());
         file.hp.read(this.buf, headerOffset, headerLength);
         file.hp.seek((long) file.getDataStart());
      } else {
         file.io.seek((long) file.getDataStart());
         file.io.read(this.buf, headerOffset, headerLength);
         file.io.seek((long) file.getDataStart());
      }
      setInternals();
   }


   public void setFlags(int flags) {
      this.flags = flags;
   }


   /**
    * Rebuilds the layout from indicator bits in the header word: bit 28 stream id, bit 27 OUID and
    * class word, bits 20-23 timestamps, bit 26 trailer. For example, a size field of 264 words
    * gives totalLength 1056; with headerLength 32 and 16-bit samples, that leaves 1024 data bytes
    * and 512 samples.
    */
   private void setInternals() {
      hdr = Convert.unpackL(buf,O_HDR,hrep);

      headerLength = 4;
      trailerLength = 0;
      O_TAIL = O_TSFS = O_TSIS = O_CID = O_OUID = O_SID = -1;

      if ((hdr&(1<<28)) != 0) {
         O_SID = headerLength;
         headerLength += 4;
      }

      if ((hdr&(1<<27)) != 0) {
         O_OUID = headerLength;
         headerLength += 4;

         O_CID = headerLength;
         headerLength += 4;

         cid = Convert.unpackL(buf,O_CID,hrep);
         bits = (cid&0x3F) + 1;
         // The sample width is the class word's low 6 bits plus one, doubled when bit 0x2000 is
         // set.
         if ((cid&0x2000) != 0) bits *= 2;
      }
      
      if ((hdr&(0xF<<20)) != 0) {
         O_TSIS = headerLength;
         headerLength += 4;

         O_TSFS = headerLength;
         headerLength += 8;
      }

      if ((hdr&(1<<26)) != 0) {
         O_TAIL = headerLength;
         headerLength += 4;
         trailerLength = 4;
      }

      trailerOffset = headerLength - trailerLength;
      totalLength = (hdr & 0xFFFF) * 4;
      dataLength = totalLength - headerLength;
      fdataLength = fbits * dataLength / bits;
      size = (dataLength * 8) / bits;
   }


   /**
    * Builds a context packet in cbuf. It holds a header and stream id, then OUID and a zero word
    * unless bit 23 of valid is set, then three words left for timestamps, the indicator word, and
    * optional fields chosen by the valid bits. For example, valid 0x513 gives 2+2+3+1+2+1+2 = 13
    * words.
    */
   public void createContextFor(int valid, int gain, int bandwidth, int freq) {
      long gval, bval;
      int off=0, wrd, cval, cnt=0;

      cbuf = new byte[256];
      gval = ((long) gain)  << 20;
      bval = ((long) bandwidth) << 20;
      cval = freq << 7;

      if (valid == 0) return;
      // valid 0 returns with an empty cbuf; valid 1 picks a default mask that depends on
      // FLG_NOUID.
      if (valid == 1) valid = ((flags&FLG_NOUID)!=0) ? 0x01010592 : 0x513;

      wrd = CoreCommon.brev4(valid&0xffffc);

      chdr = (0x41600006);
      Convert.packL(cbuf,off*4,chdr,hrep);
      off++; cnt++;

      Convert.packL(cbuf,off*4,sid,hrep);
      off++; cnt++;

      if (((valid>>23)&(1)) == 0) {
         chdr = (0x49600008);
         Convert.packL(cbuf,off*4,ouid,hrep);
         off++; cnt++;

         Convert.packL(cbuf,off*4,0,hrep);
         off++; cnt++;
      }

      // These three skipped words are filled with the timestamps by getNextContext, at byte 8 or
      // byte 16 depending on bit 23.
      off += 3; cnt += 3;
      Convert.packL(cbuf,off*4,wrd,hrep);
      off++; cnt++;

      if (((valid>>4)&1) == 1) { // BWF=>L
         Convert.packX(cbuf,off*4,bval,hrep);
         off += 2; cnt += 2;
      }

      if (((valid>>8)&1) == 1) {  // PRFF=>S
         Convert.packL(cbuf,off*4,cval,hrep);
         off++; cnt++;
      }

      if (((valid>>10)&1) == 1) { //PRGF=>L
         Convert.packX(cbuf,off*4,gval,hrep);
         off+=2; cnt+=2;
      }

      if (((valid>>16)&1) == 1) {
         Convert.packL(cbuf,off*4,0x200003CF,hrep);
         off++; cnt++;
         Convert.packL(cbuf,off*4,0x0,hrep);
         off++; cnt++;
      }

      // The header's low byte is replaced with the number of 32-bit words written.
      chdr &= ~(0xFF);
      chdr += cnt;
      Convert.packL(cbuf,0,chdr,hrep);
      ctx = valid;
   }


   // copies the current timestamps into the context packet and advances its sequence count
   public int getNextContext() {
      // Requires createContextFor with a nonzero mask first. The returned length is the word count
      // times 4, so 13 words give 52 bytes.
      int cnt = chdr & 0xFF;

      Convert.packL(cbuf,0,chdr,hrep);
      System.arraycopy(buf,O_TSIS,cbuf,(((ctx>>23)&1) != 0) ? 8 : 16, 3*4);

      // The sequence number lives in bits 16-19 and wraps modulo 16; the new value is only written
      // out on the next call.
      int seq = (chdr>>16) & 0xF;
      seq += 1;
      chdr = (chdr & (~(0xf<<16))) | ((seq&0xf)<<16); 

      return (cnt<<2);
   }



   public void setRep(byte ch) {
      drep = ch;
   }
   

   public byte getRep() {
      return drep;
   }


   public int getHeaderLength() {
      return headerLength;
   }

   public int getDataLength() {
      return dataLength;
   }

   public int getTrailerLength() {
      return trailerLength;
   }


   /**
    * Converts a sample count to bytes; for example, 1024 samples at 16 bits become 2048 bytes.
    */
   public void setSize(int size) {
      this.size = size;
      setBytes(size*bits/8);
   }


   public int getSize() {
      return size;
   }


   /**
    * The header's size field counts whole 32-bit words rounded up. For example, 32 + 2048 bytes is
    * 520 words, and a total of 2081 bytes would give 521.
    */
   public void setBytes(int bytes) {
      size = bytes * 8 / bits;
      dataLength = bytes;
      fdataLength = fbits * dataLength / bits;
      totalLength = headerLength + dataLength;
      int wrds = (totalLength + 3) >> 2;
      hdr = (hdr & (~0XFFFF)) | wrds;
      packL(O_HDR, hdr);
   }


   public int getBytes() {
      return dataLength;
   }

   public void setTrailer(int value) {
      packL(O_TAIL, value);
   }


   /**
    * Tests use > 0 because offset 0 is always the header word. With no stream id word, the id goes
    * into the upper 16 bits of the class word.
    */
   public void setSID(int value) {
      if (O_SID > 0) packL(O_SID,value);
      else if (O_CID > 0) {
         cid = (cid & 0xFFFF) | (value<<16);
         packL(O_CID,cid);
      }
      sid = value;
   }


   /**
    * Reads back from buf, so after a read it reports the stream id of the last header loaded.
    */
   public int getSID() {
      if (O_SID > 0) return unpackL(O_SID);
      else if (O_CID > 0) return (unpackL(O_CID) >> 16);
      return 0;
   }


   public void setOUID(int value) {
      packL(O_OUID, value);
      ouid = value;
   }


   public int getOUID() {
      return unpackL(O_OUID);
   }


   public void setICID(int value) {
      setCID((cid & 0XFFFF) | (value<<16));
   }


   public int getICID(){
      return (cid >> 16) & 0xFFFF;
   }


   public void setCID(int value) {
      cid = value;
      packL(O_CID,value);
   }

   public int getCID(){
      return cid;
   }


   /**
    * Only the low 4 bits reach header bits 16-19, while count keeps the full value.
    */
   public void setCount(int cnt) {
      count = cnt;
      hdr = (hdr & (~(0xf<<16))) | ((cnt&0xf)<<16); 
      packL(O_HDR,hdr);
   }


   public int getCount() {
      // For input, the count comes from the most recent header read into buf.
      if (isInput) count = ((unpackL(O_HDR)>>16) & 0xf);
      return count;
   }


   public void upCount() {
      count += 1;
      setCount(count);
   }


   /**
    * The format string's first character is the mode and the second the type. An unchanged format
    * returns early without rewriting the class word. A negative value from getBPS is taken as a
    * bit count, a positive one as bytes. If getBPS gives 2 for "SI", bits is 16, fb is 15 and the
    * low 16 bits of cid become 0x800F, or 0xC00F with BIGE.
    */
   public void setFormat(String frmt) {
      int byt;

      if (frmt.equals(format)) return; 
      format = frmt;

      if (!DataFile.checkFormat(frmt, "S#,C#")) System.out.println("Unallowed format="+frmt);
      char mode = frmt.charAt(0);
      char ch = frmt.charAt(1);
      byt = Data.getBPS(ch);
      fbits = bits = (byt < 0) ? -byt : byt*8;

      fb = bits-1;
      tb = 1<<7; tb |= (mode == 'C') ? (1<<4) : 0;

      if (ch == 'F')  tb |= 7<<1;
      else if (ch == 'D') tb |= 7<<1 | 1;
      else tb |= 0;   // signed

      if ((flags&FLG_BIGE) != 0) tb |= 1<<6; // big endian

      cid &= ~0xFFFF;
      cid |= tb<<8;
      cid |= fb;

      packL(O_CID,cid);
   }

   public String getFormat() {
      return format;
   }


   /**
    * Changes only the packet width and leaves fbits alone, so later reads and writes repack
    * samples between the two widths.
    */
   public void setBits(int bits) {
      this.bits = bits;
      cid = (cid & (~0XFF)) | ((bits-1) & 0X3F);
      packL(O_CID, cid);
   }

   public int getBits() {
      return bits;
   }


   /**
    * The seconds offset subtracted here is added back in getTC, so the two round-trip. The
    * fraction becomes rounded picoseconds, and a negative fraction borrows one whole second.
    * Calling this also resets the header's timestamp type bits.
    */
   public void setTC(double wsec, double fsec) {
      int isecs;
      long fsecs;
      
      isecs = (int) (wsec + -631152000.0);
      fsecs = (long) (fsec*1e12 + 0.5);
      if (fsecs < 0) {
         isecs -= 1;
         fsecs += (long) 1e12;
      }

      if (O_TSIS > 0) packL(O_TSIS, isecs);
      if (O_TSFS > 0) packX(O_TSFS, fsecs);
      
      hdr = (hdr & (~(0xf<<20))) | (TSI_UTC<<22) | (TSF_PSEC<<20);
      packL(O_HDR,hdr);
   }

   public Time getTC() {
      int it = ((O_TSIS < 0) ? 0 : Convert.unpackL(buf, O_TSIS, hrep));
      long ft = ((O_TSFS < 0) ? 0 : Convert.unpackX(buf, O_TSFS, hrep));
      return new Time(((double) it) + 631152000.0, ((double) ft) * 1e-12);
   }



   /**
    * Narrows count samples from bits2pack to bits4pack in place, working front to back so outputs
    * never overwrite unread inputs. With 'I', bits are numbered from the top of each byte and the
    * first bits4pack bits are kept. Otherwise bits are numbered from the bottom and copying starts
    * dif bits into each sample.
    */
   private void pack(byte[] buf, int offset, int count, int bits2pack, int bits4pack) {
      int recOff=0, recLen=0, byt, bit, obyt, obit, dif;
      int iptr, optr;

      dif = bits2pack - bits4pack;
     

      if (drep == 'I') {
         for(int rec=0;rec<count;rec++) {
            iptr = offset*8 + rec*bits2pack;
            optr = offset*8 + rec*bits4pack;
            for(int col=0;col<bits4pack;col++,iptr++,optr++) {
               byt = iptr >> 3;
               bit = ~iptr&7;
               obyt = optr >> 3;
               obit = ~optr&7;
               if ((buf[byt] & (1<<bit)) == 0) {
                  buf[obyt] &= ~(1<<obit);
               } else buf[obyt] |= (1<<obit);
            }
         }
      } else {
         for (int p = 0; p < count; p++) { 
            iptr = offset*8 + p * bits2pack + dif;
            optr = offset*8 + p * bits4pack;
            for (byte b = 0; b<bits4pack; iptr += 1,optr += 1, b += 1) {
               byt = iptr >> 3;
               bit = (iptr & 7);
               obyt = optr >> 3;
               obit = (optr & 7);
               if ((buf[byt] & (1<<bit)) == 0) {
                  buf[obyt] &= ~(1<<obit);
               } else buf[obyt] |= (1<<obit);
            }
         }
      }
   }


   /**
    * Widens samples in place from bits2pack to bits4pack, working back to front because the output
    * is larger than the input. With 12 to 16 bits, dif is -4, so the first four output bits of
    * each sample (the lowest) are written as zero.
    */
   private void unpack(byte[] buf, int offset, int count, int bits2pack, int bits4pack) {
      int byt, bit, obyt, obit, dif;
      int iptr, optr;

      dif = bits2pack - bits4pack;

      if (drep == 'I') {
         for(int rec=count;rec>0;rec--) {
            iptr = offset*8 + rec*bits2pack - 1 - dif;
            optr = offset*8 + rec*bits4pack - 1;

            for(int col=0;col<bits4pack;col++,iptr--,optr--) {
               byt = iptr >> 3;
               bit = ~iptr&7;
               obyt = optr >> 3;
               obit = ~optr&7;
               if (col+dif < 0 || (buf[byt] & (1<<bit)) ==0) {
                  buf[obyt] &= ~(1<<obit);
               } else buf[obyt] |= (1<<obit);
            }
         }
      } else {
         for (int p = count; p > 0; p--) { 
            iptr = offset*8 + p * bits2pack - 1;
            optr = offset*8 + p * bits4pack - 1;
            for (byte b = (byte) (bits4pack - 1); b >= 0; iptr -= 1,optr -= 1, b -= 1) {
               byt = (iptr >> 3);
               bit = (iptr & 7);
               obyt = (optr >> 3);
               obit = (optr & 7);
               if (b+dif < 0 || (buf[byt] & (1<<bit)) == 0) {
                  buf[obyt] &= ~(1<<obit);
               } else buf[obyt] |= (1<<obit);
            }
         }
      }
   }


   /**
    * Copies the next context packet to native memory at pktptr and returns its length in bytes.
    */
   public int ctx2pkt(long pktptr) {
      int bytes = getNextContext();
      Native.ja2p(cbuf,0,pktptr,0,bytes);
      return bytes;
   }


   /**
    * Assembles one packet at pktptr: the header prefix, the payload, then the trailer copied from
    * buf at the prefix length. With 12-bit samples the payload is converted from 16 bits and
    * shrinks to three quarters, so 2048 bytes become 1536.
    */
   public int buf2pkt(byte[] buf, int off, long pktptr, int count) {
      int len = headerLength - trailerLength;
      Native.ja2p(this.buf,0,pktptr,0,len);
      Native.ja2p(buf,off,pktptr,len,count);
      if (bits==16 && (flags&FLG_BIGE)!=0) NetIO.swap2(pktptr+len,pktptr+len,count);
      if (bits == 12) {
         NetIO.cvt16to12(pktptr+len,pktptr+len,count);
         count = (count/4)*3;
      }
      Native.ja2p(this.buf,len,pktptr,len+count,trailerLength);
      return headerLength + count;
   }


   /**
    * Gives "VRT", with "/DET" added when a separate header file exists and "=aux" when that file
    * has an aux string.
    */
   public String getConfiguration(DataFile file) {
      String conf = "VRT";
   
      if (file.hp != null) {
         conf += "/DET";
         if (file.hp.aux != null && file.hp.aux.length() > 0) conf += "="+file.hp.aux;
      }
      return conf;
   }


   /**
    * Creates the header file: one record per packet header, with sub-records matching the full
    * 32-byte layout. Its byte order follows hrep.
    */
   public void setFileName(DataFile file, FileName fn) {
      DataFile hp = new DataFile();
      hp.init(null,fn,"3000","NH",file.getPacketHandlerFlags());
      hp.setSubRecords("HDR|SL,SID|SL,OUID|SL,PIC|SL,TCIS|SL,TCFS|SX,TLR|SL"); 
      if (hrep == 'I') hp.setDataRep("IEEE");
      if (hrep == 'E') hp.setDataRep("EEEI");
      file.hp = hp;
   }


   /**
    * Rounds down to a payload boundary in file-format bytes; for example, 5000 with 2048-byte
    * payloads gives 4096.
    */
   public double naturalDataOffset(DataFile file, double phy_offset) {
      int fdatalen = this.fdataLength;
      return Math.floor(phy_offset / fdatalen) * fdatalen;
   }


   /**
    * Also sets ipoff, the position inside the packet, and npktoff, the header record to seek to.
    * With 2048-byte payloads, a 32-byte header and a 4-byte trailer, offset 5000 gives 2 packets,
    * ipoff 904 and 5000+64+28 = 5092. That is past the third packet's 28-byte prefix.
    */
   public double dataToPacketOffset(DataFile file, double data_offset) {
      double pkts = Math.floor(data_offset / fdataLength);
      double pktoff = pkts * headerLength;
      if (bits != fbits) data_offset = data_offset * bits / fbits;
      ipoff = (int) (data_offset - pkts*dataLength);
      if (file.hp == null) data_offset += pktoff;
      else {
         // With a header file, the payload stream holds no headers, and a partly consumed packet
         // means its header record was already read.
         if (ipoff > 0) pkts += 1;
         npktoff = pkts;
         return data_offset;
      }
      if (ipoff > 0) data_offset += headerLength - trailerLength;
      return data_offset;
   }


   /**
    * Inverse of dataToPacketOffset, rounded down to whole packets; header bytes count toward the
    * packet length only when headers are inline.
    */
   public double packetToDataOffset(DataFile file, double pkt_offset) {
      int plen = dataLength;
      if (file.hp == null) plen += headerLength;
      return Math.floor(pkt_offset / plen) * fdataLength;
   }


   /**
    * For input, initFrom runs last so the layout read from the file replaces the one built by the
    * constructor.
    */
   public void open(DataFile file) {
      isInput = file.isInput;
      setFormat(file.getFormat());
      if (file.hp != null) file.hp.open();
      if (isInput) initFrom(file);
   }


   public void seek(DataFile file, double seek_offset) {
      double pkt_offset = dataToPacketOffset(file,seek_offset);
      if (file.hp != null) file.hp.seek(npktoff);
      if (file.io != null) file.io.seek((long) (file.getDataStart()+pkt_offset));
   }


   /**
    * count is in file-format bytes and is scaled to packet bytes when the widths differ. The
    * layout stays fixed from the first header; later headers only refresh field values in buf. An
    * inline trailer is read only after a packet's payload is complete. rhdrs counts the headers
    * read during this call.
    */
   public int read(DataFile file, byte[] buf, int offset, int count, long pktptr) {
      int bytesLeft, bytsN, ret, toff = offset, fcount;
      int pktLen = getBytes();

      bytesLeft = (bits != fbits) ? count*bits/fbits : count;
      fcount = count*8/fbits; 
      
      rhdrs = 0;
      while (bytesLeft > 0) {
         if (ipoff == 0) {
            if (file.hp != null) file.hp.read(this.buf, headerOffset, headerLength);
            else file.io.read(this.buf, headerOffset, headerLength-trailerLength);
            rhdrs++;
         }
         bytsN = Math.min(bytesLeft,pktLen-ipoff);
         if (buf != null) ret = file.io.read(buf, offset, bytsN);
         else ret = file.io.read(pktptr, offset, bytsN);

         // A negative result from the stream is returned as is, leaving ipoff at the last complete
         // chunk.
         if (ret < 0) return ret;

         bytesLeft -= ret;
         offset += ret;
         ipoff += ret;

         if (ipoff == pktLen) ipoff = 0;

         if (ipoff == 0) {
            if (file.hp == null) file.io.read(this.buf, trailerOffset, trailerLength);
         }
      }
      // Widening happens after all bytes arrive and needs buf to have room for count bytes.
      if (bits != fbits) unpack(buf, toff, fcount, bits, fbits);
      return count;
   }

   /**
    * Samples are narrowed and byte-swapped in the caller's buffer. Each packet starts with the
    * current contents of buf, so calling setTC or upCount between writes stamps the packets that
    * follow.
    */
   public int write(DataFile file, byte[] buf, int offset, int count, long pktptr) {
      int bytesLeft, bytsN, ret, pktLen = getBytes();

      bytesLeft = (bits != fbits) ? count*bits/fbits : count;
      int fcount = count*8/fbits; 

      if (needsContext) {
         int bytes = getNextContext();
         file.io.write(cbuf,0,bytes);
         needsContext = false;
      }

      if (bits != fbits) pack(buf,offset,fcount,fbits,bits);
      // count>>1 is the number of 16-bit samples to swap.
      if (bits==16 && (flags&FLG_BIGE)!=0) Convert.swap2(buf,offset,count>>1);

      whdrs = 0;
      while(bytesLeft > 0) {
         if (ipoff == 0) {
            if (file.hp != null) file.hp.write(this.buf, headerOffset, headerLength);
            else file.io.write(this.buf, headerOffset, headerLength - trailerLength);
            whdrs++;
         }

         bytsN = Math.min(bytesLeft, pktLen-ipoff);
         if (buf != null) ret = file.io.write(buf, offset, bytsN);
         else ret = file.io.write(pktptr, offset, bytsN);

         if (ret < 0) return ret;

         bytesLeft -= ret;
         offset += ret;
         ipoff += ret;

         if (ipoff == pktLen) ipoff = 0;

         if (ipoff == 0) { 
            if (file.hp == null) file.io.write(this.buf, trailerOffset, trailerLength);
         } 
      }
      return count;
   }


   public void close(DataFile file) {
      if (file.hp != null) file.hp.close();
   }


   @Override
   public boolean hasHeader() {
      // True only when the last read pulled in at least one header.
      return (rhdrs > 0);
   }

   @Override
   public String listHeader() {
      Time tc = getTC();
      String s = (tc != null) ? tc.toString(12) : null;
      return ("VRT-Packet OUID="+Convert.l2x(getOUID())+" Stream="+getSID()+
             " Count="+getCount()+" Size="+getSize()+" Bits="+getBits()+" TC="+s);
   }
      

   /**
    * Object.clone is shallow, so the copy shares buf and cbuf with this handler; on failure null
    * is returned.
    */
   public PacketHandler cloneOf() {
      PacketHandler ph=null;

      try {
         ph = (PacketHandler) clone();
      } catch (Exception e) {}
      return ph;
   }

   /**
    * Copies raw header bytes without calling setInternals, so the offsets and lengths in use stay
    * unchanged.
    */
   public void setBuffer(byte[] buf,int off) {
      System.arraycopy(buf,off,this.buf,headerOffset,headerLength);
   }

   public void getBuffer(byte[] buf, int off) {
      System.arraycopy(this.buf,headerOffset,buf,off,headerLength);
   }

}
