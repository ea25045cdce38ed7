/*
 * Converts packets channel by channel. Each call to process reads one input packet and copies its
 * 64-byte header. It then passes the payload through, drops it, or streams its rows through a
 * per-channel RAM into an output packet. Channel progress (RAM offsets, row counters, pointer, smd
 * mode) lives in one ChannelState per channel and is restored and saved around each packet, so
 * packets of different channels can interleave. Small overhead records collect as channels wrap
 * their packet count; once enough have built up, the next call emits them instead of consuming
 * input. open must run before process, since it allocates the states, RAMs and DMAs.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
 * The native CPU and ICE variants and the Java JVM variant each select flow type FLOW through
 * setFlow in their constructors.
 */
public class AU2C extends CoreFactory {

public static class CPU extends CoreNative { public CPU()   { setFlow(AU2C.CORE.FLOW); }
					     public native long alloc(); }
public static class ICE extends CoreNative { public ICE()   { setFlow(AU2C.CORE.FLOW); }
					     public native long alloc(); }
public static class JVM extends CORE       { public JVM()   { setFlow(AU2C.CORE.FLOW); } }

/**
 * Per-channel progress kept between packets; its fields mirror the same-named locals of process.
 */
public static class ChannelState extends CoreFactory.TypeDef { int smd, cnt, ptr, irow, orow, ilen, olen, iram, oram; }

public static class CORE extends Core {
  public static final int FLOW = 2;
  public static final int BW   = 64,
			  RW   = 12,
			  CW   =  6,
			  NHDR = BW,
			  NPKT = 2432,
			  NPKTI= 2432,
			  NCFG = BW,
			  NOVR = 4000,
			  NRAM = (1<<RW),
			  MRAM = NRAM-1,
			  NCRP = 270,
			  NCRV = 260,
			  NROW =  9,
			  NVRC = 783,
			  NOUT = 2340,
			  NTOT = NHDR + NPKT,
			  NTOTI= NHDR + NPKTI,
			  SFIL = 2400,
			  SOVH = 2416,
			  MAXDMAI=272,
			  MAXDMAO=264;

  public int func, dec, chn;
  public int imd;
  public byte pkt, tag, ntag, mtag;
  public int nfpp, itag, ncfg, itl, otl, ofs, dfs;
  public int ipkt, opkt, novh;

  /**
   * Lengths are in bytes of one header plus payload, 64+2432 = 2496; halo.state stays -1 until
   * open runs.
   */
  public int init() { itl = NTOT; otl = 2*NTOT; ofs = NTOT; dec = 1; halo.state = -1; return 0; }

  public void setFunction(CoreComponent.Value v)  { }
  public void setConfigFile(CoreComponent.Value v) { }

  /**
   * Names carry a type prefix. FUNCTION and CONFIG are accepted but do nothing, and any other name
   * goes to the base class, whose result is returned.
   */
  public int set(String name, CoreComponent.Value v)
  { if      (isMatch(name,"S:FUNCTION"))		   setFunction(v);
    else if (isMatch(name,"L:CONFIG"))			   setConfigFile(v);
    else if (isMatch(name,"L:CHN"))			   chn   = v.toL();
    else if(isMatch(name,"L:FLAGS"))			   halo.flag = v.toL();
    else return super.set(name, v);
    return 0;
  }

  /**
   * Reports the lengths and decimation fixed by init; unlisted names fall through to the base
   * class.
   */
  public int get(String name, CoreComponent.Value v)
  { if      (isMatch(name,"L:NCFG"))			   v.fromL(ncfg);
    else if(isMatch(name,"L:ITL"))			   v.fromL(itl);
    else if (isMatch(name,"L:OTL"))			   v.fromL(otl);
    else if (isMatch(name,"L:OFS"))			   v.fromL(ofs);
    else if (isMatch(name,"L:DEC"))			   v.fromL(dec);
    else return super.get(name,v);
    return 0;
  }

  /**
   * Indexed by ifun-1, so on the data path ifun must be 1 to 4 or these lookups throw.
   */
  static final int[] NCRPS = { 1*NCRP, 4*NCRP,  16*NCRP, 64*NCRP };
  static final int[] NCRVS = { 1*NCRV, 4*NCRV,  16*NCRV, 64*NCRV };
  static final int[] DMINS = { 120, 120, 160, 640 };

  ChannelState[] csa;
  CoreComponent.RamRWC ram, rov, rop;
  CoreComponent.Dma dmar, dmaw;

  /**
   * ram holds sample data, rov the current channel's overhead row bytes, and rop the accumulated
   * overhead records; state becomes 1 only after every allocation has run.
   */
  public int open()  { halo.state = 0;
                       csa = new ChannelState[BW]; for(int c=0; c<BW; c++) csa[c] = new ChannelState();
                       ram = new CoreComponent.RamRWC( RW,BW,BW, CW );
                       rov = new CoreComponent.RamRWC( 4,BW,BW>>3, CW );
                       rop = new CoreComponent.RamRWC( RW,BW,BW, 1 );
                       dmar = new CoreComponent.Dma(RW,BW); dmaw = new CoreComponent.Dma(RW,BW);halo.state = 1; return 0; }

  public int process(CoreComponent.Buffer ib, CoreComponent.Buffer ob)
    { int nptr = 0, off = 0, smd, cnt, ptr, irow, orow, ilen, olen, iram, oram;
      int flag = halo.flag;
      boolean pass, full, consume = true, dm = false;

      // The output copy of word 0 carries the core's own count opkt in its upper half, which rises
      // only for packets actually written.
      ipkt = getBits(ib.getX(off),63,32);
      ob.setX(off,setBits(ib.getX(off),63,32,opkt));
      off += 8;

      long hdr0 = ib.getX(off);
      ob.setX(off,hdr0);
      off += 8;

      int icnt = getBits(hdr0, 39, 32);
      int ichn = getBits(hdr0, 53, 48);
      int ifun = getBits(hdr0, 59, 56);
      int ityp = getBits(hdr0, 63, 60);
      int ifm1 = ifun-1;
      // Types 0 and 2, or flag bit 4, copy the packet unchanged; type 1 is consumed with no output
      // packet.
      pass = (ityp==0) || (ityp==2) || (getBits(flag, 4,4)!=0); // Bit4
      full = (novh >= NOUT);

      for(; off<NHDR; off+=8)  ob.setX( off, ib.getX(off) );
      if(pass)
	{ for(; off<NTOT; off+=8)  ob.setX( off, ib.getX(off) );
	  dm = true;
	}
      else if (full) // flush the collected overhead rows, keep the input packet
	{ ob.setX(8,setBits(hdr0, 63, 32, -1879048192L));
	  dmaw.r2b( rop, 0, ob, NHDR, NPKT );
          novh=0;
	  consume = false;
	  dm = true;
	}
      else if(ityp != 1)
        { ram.setC(ichn); rov.setC(ichn); // set context for access
          // Example: ifun=2 gives RSH=2, RL=4, RM=3 and isc=12, so a unit spans 4 bytes and the
          // channel's packet count wraps every 4 packets.
          final int RSH= (ifm1<<1), RL = (1<<RSH) ,RM = RL-1; // bits << ifm (sample size)
          final int icr = icnt&RM, isc = (3<<RSH);
          ChannelState cs = csa[ichn];
          oram=cs.oram;iram=cs.iram;olen=cs.olen;ilen=cs.ilen;orow=cs.orow;irow=cs.irow;ptr=cs.ptr;cnt=cs.cnt;smd=cs.smd;

          CoreComponent.Dma rd = dmar; rd.addReader(ib);
          CoreComponent.Dma wr = dmaw; wr.addReader(ram);
          final int CRP=NCRPS[ifm1], CRV=NCRVS[ifm1];
          final int SVH=DMINS[ifm1];

          // Input is read from byte 64 up to wlen; output is written from byte 64 up to oend,
          // leaving the tail where the overhead row goes.
          int adr = NHDR, wlen = NTOT, oadr = NHDR, oend = 2404, rlen;
          boolean more, omore;
          // output only once enough data is buffered in RAM
          dm = ((iram-oram)>(MAXDMAO+SVH)) && ((iram-oram)<NRAM);
          // icr is the packet's position within its group of RL packets; position 0 restarts row
          // counting.
          if (icr==0) { irow=0;ilen=0; }
          if (icr==57 && ifm1==3) adr+=192;
          // The last packet of a group stops 2<<RSH bytes early, for example 8 bytes when ifun=2.
          if (icr==RM) wlen-=2<<RSH;
          for(off=SFIL; off<NTOT; off+=8) ob.setX(off,0L); // clear the packet tail
          // Alternates input and output transfers, at most 272 bytes in and 264 out per pass,
          // until input is used up and output is full or disabled.
          do {
            if(ilen> 0 && adr<wlen)
              { rlen=(wlen-adr);
                if(ilen<rlen) rlen=ilen;
                if(rlen>MAXDMAI) rlen=MAXDMAI;
                if((halo.vbpr&1)!=0) System.out.printf("DMAi chn=%d row=%d adr=%x ram=%x xfer=%d smd=%d\n",ichn,irow,adr,iram,rlen,smd);
                // Data reaches RAM only when smd is 2 or more; otherwise adr advances without
                // copying.
                if(smd>0x01) { rd.sync(); rd.b2r(ib, adr, ram, iram, rlen); iram+=rlen; }
                adr+=rlen;ilen-=rlen;
              }
            more=(adr<wlen); // more input left
            rlen=(oend-oadr);
            if(olen>0 && rlen>0 && dm)
              { if(olen<rlen) rlen=olen;
                if (rlen>MAXDMAO) rlen = MAXDMAO;
                if((halo.vbpr&1)!=0) System.out.printf("DMAo chn=%d row=%d adr=%x ram=%x olen=%d xfer=%d\n",ichn,orow,oadr,oram,olen,rlen);
                wr.sync(); wr.r2b(ram, oram, ob, oadr, rlen); oram+=rlen;oadr+=rlen;olen-=rlen;
              }
            // start of the next input row; row 3 carries the pointer word
            if(ilen == 0 && more)
              { int rnxt   = NROW;
                if(irow==3)
                  { int tmp = 0, pmode = 0;
                    boolean clear = false;
                    tmp = adr+isc;
                    // The 10-bit pointer takes bits 9..8 from the byte at the row start and bits
                    // 7..0 from the byte isc bytes later; the first byte's upper nibble is the
                    // mode.
                    byte b = ib.getB(adr);
                    nptr = setBits(nptr,9,8,(int)b);
                    pmode = getBits(b,7,4);
                    nptr = setBits(nptr,7,0,(int)ib.getB(tmp));
                    // A match raises smd up to 5 and clears the channel when it reaches 2. Mode 9
                    // resyncs. Otherwise, more than two differing odd bits give a 12-unit row
                    // header and advance ptr, wrapping at 783. More than two differing even bits
                    // give a 6-unit header and step ptr back. Any other mismatch lowers smd.
                    tmp = nptr ^ ptr;
                    // set bits at even and odd positions of the pointer difference
                    final int parity0 = getBits(tmp,0,0)+getBits(tmp,2,2)+getBits(tmp,4,4)+getBits(tmp,6,6)+getBits(tmp,8,8);
                    final int parity1 = getBits(tmp,1,1)+getBits(tmp,3,3)+getBits(tmp,5,5)+getBits(tmp,7,7)+getBits(tmp,9,9);

                    // smd>1 means data is copied to RAM
                    if((tmp) == 0)
                      { if(smd<0x05) smd++; clear = (smd==0x02); }
                    else if (pmode == 9)
                      { if(smd>2) smd=2; ptr=nptr; clear = true; }
                    else if (smd<0x02) { ptr=nptr; }
                    else if(parity1>2) { rnxt=12; if(++ptr==NVRC) ptr=0; }
                    else if(parity0>2) { rnxt=0x06;if(ptr==0) ptr=NVRC-1; else ptr--; }
                    else if(smd>0x00)
                      { if(--smd==0x02) smd=0; if(smd==0) clear = true; }
                    int pos = ptr*isc;
                    if((halo.vbpr&1)!=0) System.out.printf("pMode=%x nPtr=%x Ptr=%x chn=%d typ=%d smd=%d iadr=%x\n",pmode, nptr, ptr, ichn, ityp, smd, adr);
                    // A clear restarts output at ptr*isc and input at 0, and suppresses output for
                    // this packet.
                    if (clear) { dm=false; iram=0; oram=pos; orow=0; cnt=0; olen=0; }
                  }
                ilen = (NCRP-rnxt)<<RSH; adr += rnxt<<RSH; irow++;
              }
            omore = (oadr<oend) && dm; // more space
            if(olen==0 && omore)
              { byte b = ram.rdB(oram);
                oram+=RL; olen=CRV; orow++; rov.wrB(orow,b);
              }
          } while(more || omore);
          // The header gets the channel count before it advances. When the count wraps, the
          // channel number and row bytes form an NROW+1 record: NROW bytes go to this packet at
          // SOVH and all of it into rop at novh.
          if(dm) { wr.sync(); ob.setX(8,setBits(hdr0,47,32,cnt)); cnt=(cnt+1)&RM;
                if(cnt==0) { rov.wrB(0,ichn); dmaw.r2b(rov,1,ob,SOVH,NROW); dmaw.sync(); dmaw.r2r(rov, 0, rop,novh, NROW+1); novh+=NROW+1; orow=0; }
              }
          cs.oram=oram;cs.iram=iram;cs.olen=olen;cs.ilen=ilen;cs.orow=orow;cs.irow=irow;cs.ptr=ptr;cs.cnt=cnt;cs.smd=smd;
          csa[ichn] = cs; // save context
        }
      // Both DMAs are synced before the buffers advance.
      dmar.sync();
      if(consume) ib.rnxt( NTOT );
      dmaw.sync();
      if(dm){ ob.wnxt( NTOT ); opkt++; }
      return 0;
  }

  public int close() { halo.state = 0; return 0; }
}

}
