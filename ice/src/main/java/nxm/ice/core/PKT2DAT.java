/*
 * Turns framed network packets from an input stream into payload data on an output stream, and
 * sends ARP, ICMP, IGMP and other packets that need an answer to a response stream. set and get
 * adjust the settings, open derives flag bits and per-channel tables from them, and process is
 * then called repeatedly. Each process call walks whole packets: it checks the start-of-packet
 * framing, reads the Ethernet, IP and UDP headers, and for UDP recognises ICE, SDDS or VRT headers
 * to strip. It then copies the payload by DMA, tracks sequence numbers and packs event tallies
 * into counts. ICE, VHS and CPU declare a native alloc, while JVM runs the Java CORE; each sets
 * the FLOW mode.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class PKT2DAT extends CoreFactory {

	public static class CORE extends Core {
		
		public static final int SELFPACE	= 1;
		public static final int PIPE		= 0;
		public static final int FLOW		= 4;
		
		public static final String pktList =  "Auto,None,Eth,UDP,ICE,SDDS,VRT,VRTL,VRTW,VRTX,VRTD";
		public static final int PT_AUTO		= -1;
		public static final int PT_NONE		=  0;
		public static final int PT_ETH		=  1;
		public static final int PT_UDP		=  2;
		public static final int PT_ICE		=  3;
		public static final int PT_SDDS		=  4;
		public static final int PT_VRT		=  5;
		public static final int PT_VRTL		=  6;
		public static final int PT_VRTW		=  7;
		public static final int PT_VRTX		=  8;
		public static final int PT_VRTD		=  9;
		
		/**
		 * The order of the names matches the flag bit numbers read in process: Asis is bit 0, Thru
		 * bit 1, and so on up to Pad at bit 11.
		 */
		public static final String flgList =  "Asis,Thru,Fill,AllEth,AnyMC,AnySID,AnyIP,Other,Clip,Test,AnyOUID,Pad";
		public static final int BW			= 32;
		public static final int PIBW		= 32;
		public static final int POBW		= 32;
		public static final int RW			= 15;
		public static final int CW			= 2;
		public static final int NC			= 4;

		public static final int IP			= 0x0008;	// Network Ethernet Type
		public static final int ARP			= 0x0608;	// Network Ethernet Type
		public static final int ICMP		= 0x01;
		public static final int IGMP		= 0x02;
		public static final int TCP			= 0x06;
		public static final int UDP			= 0x11;
		public static final int SOP			= 0xd555;
		public static final int OUID		= 0x104d77;
		public static final int DIFI		= 0x6a621e;
		public static final int GATE		= 0x1ced0000;
		public static final int PAD			= 0x1cedf000;
		public static final int IGMP_BA		= 0xe0000001;
		
		public static final int RES_IPKT	= 1;
		public static final int RES_OPKT	= 2;
		public static final int RES_ARP		= 3;
		public static final int RES_ICMP	= 4;
		public static final int RES_IGMP	= 5;
		public static final int RES_OTHER	= 6;
		
		/**
		 * counts packs tallies: bits 11:0 the low input packet count, 15:12 sequence gaps, 19:16
		 * ICMP, 23:20 IGMP, 27:24 ARP, 29:28 other responses and 31:30 frames without
		 * start-of-packet.
		 */
		int pkty, myip, mcip, mcid, flags, osel, ipkt, opkt, ic, nc, mcips[], mcids[], osels[], counts;
		int nseq, ouid, debug, gcnt, pcnt, nout;
		CoreComponent.Dma dma;

		public int init(){
			ic = 0;
			nc = 0;
			pkty = -1;
			ouid = 0;
			halo.state = -1;
			return 0;
		}

		public int set(String key, CoreComponent.Value val){
			if(isMatch(key,"S:PT")){
				pkty = val.toItem(pktList);
			} else if(isMatch(key,"L:PKTY")){
				pkty = val.toL();
			} else if(isMatch(key,"L:MYIP")){
				myip = val.toL();
			} else if(isMatch(key,"L:CHAN")){
				ic = val.toL();
			} else if(isMatch(key,"L:MCIP")){
				mcip = val.toL();
			} else if(isMatch(key,"L:MCID")){
				// Only the low 16 bits are kept so the value compares with 16-bit stream ids;
				// setting -1 gives 65535, which open treats as any stream id.
				mcid = val.toL() & 0x0000ffff;
			} else if(isMatch(key,"L:OSEL")){
				osel = val.toL();
			} else if(isMatch(key,"L:OUID")){
				ouid = val.toL();
			} else if(isMatch(key,"S:FLAGS")){
				flags = val.toMask(flgList);
			} else if(isMatch(key,"L:FLAGS")){
				flags = val.toL();
			} else return super.set(key, val);

			return 0;
		}

		public int get(String key, CoreComponent.Value val){
			if(isMatch(key,"L:PKTY")){
				val.fromL(pkty);
			} else if(isMatch(key,"L:MYIP")){
				val.fromL(myip);
			} else if(isMatch(key,"L:MCIP")){
				val.fromL(mcip);
			} else if(isMatch(key,"L:MCID")){
				val.fromL(mcid);
			} else if(isMatch(key,"L:FLAGS")){
				val.fromL(flags);
			} else return super.get(key, val);

			return 0;
		}
		
		public int open(){
			halo.state = 0;
			dma = new CoreComponent.Dma(RW,BW);
			mcips = new int[NC];
			mcids = new int[NC];
			osels = new int[NC];
			for(int i=0; i<NC; i++){
				mcips[i] = -1;
				mcids[i] = 65535;
				osels[i] = 0;
			}
			// ic must lie in 0..NC-1 or these stores throw; every other channel keeps the no-match
			// defaults.
			mcips[ic] = mcip;
			mcids[ic] = mcid;
			osels[ic] = osel;
			// Implied flags: UDP forces Asis, Eth forces AllEth, and the no-match defaults for
			// multicast IP, stream id and negative ouid turn on AnyMC, AnySID and AnyOUID.
			if(pkty == PT_UDP)flags |= 0x0001;
			if(pkty == PT_ETH)flags |= 0x0008;
			if(mcip == -1)flags |= 0x0010;
			if(mcid == 65535)flags |= 0x0020;
			if(ouid <  0)flags |= 0x0400;
			// A zero or negative ouid becomes DIFI for VRTD packets and OUID for all other kinds.
			if(ouid <= 0)ouid = (pkty == PT_VRTD) ? DIFI : OUID;
			ipkt = 0;
			opkt = 0;
			nseq = 0;
			nout = 0;
			counts = 0;
			if((halo.vbpr&1) != 0)System.out.printf("PKT2DAT pkt=%d flg=%04x\n",pkty,flags);
			halo.state = 1;
			return 0;
		}

		public int process(CoreComponent.Buffer buffer, CoreComponent.Stream inStream, CoreComponent.Stream outStream, CoreComponent.Stream resStream){
			boolean asis = getBit(flags,  0), thru = getBit(flags,  1), fill = getBit(flags,  2);
			boolean allb = getBit(flags,  3) || (pkty == PT_ETH);
			boolean anmc = getBit(flags,  4), ansi = getBit(flags,  5), anip = getBit(flags,  6);
			boolean rest = getBit(flags,  7), clip = getBit(flags,  8), test = getBit(flags,  9);
			boolean pad  = getBit(flags, 11);
			int seql = getBits(flags, 15,12);
			int npkt = 0;
			// With packet kind None and Thru clear, packets are still parsed and answered, but
			// nothing reaches the output stream.
			boolean drop  = (pkty == PT_NONE) && !getBit(flags, 1);
			boolean isudp = (pkty == PT_UDP);
			boolean isice = (pkty == PT_AUTO) || (pkty == PT_ICE);
			boolean issds = (pkty == PT_AUTO) || (pkty == PT_SDDS);
			boolean isvrt = (pkty == PT_AUTO) || (pkty >= PT_VRT);

			outStream.setC(osel);
			// flush any pending pad words before taking new packets
			if(pad && nout != 0){
				while(outStream.wok && nout != 0){
					outStream.wrL(PAD | nout);
					nout = (nout + 1) & 0x1ff;
				}
			}
			boolean pf = (pad && nout != 0) ? false : true;
			while(inStream.rok && pf){
				int flgs = 0, len = 0, resp = 0, boff = 0, hoff = 0, dlen = 0;
				int pseq = this.nseq;
				npkt++;
				ipkt++;
				counts = setBits(counts,11, 0, ipkt);
				int   ctrl = inStream.rdL();
				int   word = buffer.getL(0);
				int   etyp = buffer.getL(3*4);
				boolean iarp = (getBits(etyp, 31, 16) == ARP);
				boolean isip = (getBits(etyp, 31, 16) == IP);
				int   prot = buffer.getL(6*4);
				boolean isud = isip && (getBits(prot,15,8) == UDP);
				boolean icmp = isip && (getBits(prot,15,8) == ICMP);
				boolean igmp = isip && (getBits(prot,15,8) == IGMP);
				boolean isctx = false;
				int   dip  = bswap4(buffer.getL(8*4));
				boolean tome = (dip == myip);
				boolean imcc = (dip == IGMP_BA);
				boolean imcp = (dip == mcip);
				// With channels in use, the destination IP picks the channel; when none match,
				// channel 0's stream id and output select are used.
				if(nc > 0){
					boolean imc0 = dip == mcips[0];
					boolean imc1 = dip == mcips[1];
					boolean imc2 = dip == mcips[2];
					boolean imc3 = dip == mcips[3];
					imcp = (imc0 || imc1 || imc2 || imc3);
					ic   = imc0 ? 0 : imc1 ? 1 : imc2 ? 2 : imc3 ? 3 : 0;
					mcid = mcids[ic];
					osel = osels[ic];
					outStream.setC(osel);
				}
				// not a start of packet
				if(getBits(ctrl, 17,16) != 1 || getBits(word, 15,0) != SOP){
					counts = setBits(counts,31,30, getBits(counts,31,30)+1);
					return 1;
				}
				// The UDP payload starts at byte 44; plen is the UDP length field and skip is the
				// 8-byte UDP header.
				if(isud && (anmc || imcp) && !allb){
					int plen = bswap2(getBits(buffer.getL(10*4),15,0));
					int skip = 8;
					boff = 44;
					boolean good = true;
					int h0 = buffer.getL(boff);
					int h1 = buffer.getL(boff+4);
					int h2 = buffer.getL(boff+8);
					int h3 = buffer.getL(boff+12);
					boolean hcid = getBit(h0, 3);
					boolean anyo = getBit(flags, 10) || !hcid;
					// Packet types with bits 6:5 above 1 always carry the extended header;
					// otherwise bit 4 decides it, and this moves the stream id and OUID words.
					boolean xhdr = (getBits(h0, 6,5) > 1) ? true : getBit(h0, 4);
					int sid  = bswap2(xhdr ? getBits(h1,31,16) : getBits(h2,15,0));
					boolean msid = (sid == mcid);
					boolean mouid = (ouid == bswap4(xhdr ? h2 : h1));
					int ptyp = getBits(h0, 7,0);
					boolean v28 = (ptyp == 28);
					boolean v8  = (ptyp == 8);
					boolean v20 = (ptyp == 20) && (pkty == PT_VRTX);
					boolean v24 = (ptyp == 24);
					boolean vctx = (ptyp == 73) || (ptyp == 65);
					boolean iice = isice && (h0 == 0x00676665);
					boolean isds = issds && (plen == 1088);
					boolean ivrt = isvrt && (v28 || v8 || v20 || v24) && (msid || ansi) && (mouid || anyo);
					isctx = isvrt && vctx && (msid || ansi) && (mouid || anyo);
					if(isudp){
						hoff = 0;
					} else if(iice){
						hoff = 64;
						pseq = getBits(h1, 7,0);
						sid  = getBits(h3, 31,16);
					} else if(isds){
						hoff = 56;
						pseq = getBits(h0, 31,24);
						boolean wide = getBits(h0, 13,8) > 8;
						sid  = getBits(buffer.getL(boff+52), 31,16);
						flgs = setBit(flgs, 0, wide);
					} else if(ivrt){
						if(getBit(h0, 2) && !asis)skip = 12;	// trailer present
						pseq = getBits(h0, 11,8);
						// VRT sequence counts are 4 bits, so the expected value wraps too: after
						// pseq 15, nseq becomes 16 and is masked to 0 here.
						this.nseq &= 0xf;
						// Header length is 20 bytes without a class id, 24 with one, and 28 with
						// the extended header as well.
						hoff = !hcid ? 20 : !xhdr ? 24 : 28;
						boolean fval = v28 ? getBit(h3, 22) : v8 ? getBit(h2, 22) : true;
						int fmt = v28 ? getBits(h3, 27,24) : v8 ? getBits(h2, 27,24) : 15;
						flgs = setBit(setBit(setBit(flgs, 0, fmt == 15 && fval), 1, fmt > 7 && fval), 2, fmt == 11 && fval);
						// In Test mode the packet passes only if bits 31:28 of the fifth header
						// word are below the limit in flag bits 15:12.
						if(test)good = getBits(buffer.getL(boff+16), 31,28) < seql;
					} else {
						good = isctx ? asis : false;
					}
					if(asis){
						hoff = 0;
						flgs = 0;
					}
					// Example: a VRT packet with class id and trailer and plen 1052 gives
					// 1052-24-12 = 1016 payload bytes; with Asis it gives 1052-0-8 = 1044.
					int dl = plen - hoff - skip;
					boolean msid2 = (sid == mcid);
					if(good && (msid2 || ansi))dlen = dl;
				} else if(icmp && (tome | anip)){
					resp = RES_ICMP;
					counts = setBits(counts,19,16, getBits(counts,19,16)+1);
					// With Thru set, an answered ICMP or ARP packet is kept out of the
					// all-Ethernet pass-through.
					allb &= !thru;
				} else if(igmp && (tome | anip | imcp | imcc)){
					resp = RES_IGMP;
					counts = setBits(counts,23,20, getBits(counts,23,20)+1);
				} else if(iarp){
					if(bswap4(buffer.getL(10*4)) == myip){
						resp = RES_ARP;
						counts = setBits(counts,27,24, getBits(counts,27,24)+1);
						allb &= !thru;
					}
				} else if(rest && !isud){
					resp = RES_OTHER;
					counts = setBits(counts,29,28, getBits(counts,29,28)+1);
				}
				// Pass-through mode reads the second control word early to learn the frame length;
				// Clip drops its last 4 bytes, and Thru puts a GATE length word first.
				if(allb){
					while(!inStream.rok);
					ctrl = inStream.rdL();
					len  = ctrl & 0x3fff;
					dlen = len - (clip ? 4 : 0);
					if(thru && !drop){
						outStream.wrL(GATE | dlen);
						nout++;
					}
				}
				if(dlen > 0 && !drop){
					dma.setFlags(flgs);
					dma.b2s(buffer, boff+hoff, outStream, 0, qlen(dlen));
					opkt++;
					if(isud && !isctx){
						if(pseq != this.nseq){
							counts = setBits(counts,15,12, getBits(counts,15,12)+1);
						}
						this.nseq = pseq + 1;
					}
					gcnt = 0;
					// nout grows by qlen(dlen)>>2, so it keeps the position within the 512-word
					// pad block.
					nout += qlen(dlen) >> 2;
					dma.sync();
				}
				// With Pad, input stops after at least 8 packets once 15 are taken or nout reaches
				// 384 or more within its block; for example, 400 has bits 8:7 equal to 3.
				pf = (pad && npkt >= 8 && (npkt >= 15 || getBits(nout,8,7) == 3)) ? false : true;
				// Each packet ends with a second control word whose low 14 bits give the frame
				// length used to advance the buffer.
				if(!allb){
					while(!inStream.rok);
					ctrl = inStream.rdL();
					len  = ctrl & 0x3fff;
				}
				if(resp > 0 && resStream.wok){
					dma.setFlags(0);
					int rlen = len;
					// The response header keeps the control word but sets bits 31:20 to 462, bits
					// 19:16 to the response type and bits 15:0 to the length; the local IP and the
					// whole frame follow it.
					resStream.wrL(setBits(setBits(setBits(ctrl,31,20,462),19,16,resp),15,0,rlen));
					resStream.wrL(bswap4(myip));
					dma.b2s(buffer, 0, resStream, 0, qlen(rlen));
					System.out.printf("Got restyp=%d reslen=%d\n",resp,rlen);
					dma.sync();
				}
				buffer.rnxt(qlen(len));
			}
			opkt = opkt;
			counts = counts;
			// gcnt is zeroed whenever data goes out, so at most one PAD word, with an 8-bit
			// running count, is written per call that emitted data and then ran out of input.
			if(fill && !inStream.rok && outStream.wok && !drop && gcnt == 0){
				outStream.wrL(PAD | pcnt);
				pcnt = (pcnt + 1) & 0xff;
			}
			gcnt++;
			return 0;
		}

		public int close(){
			halo.state = 0;
			return 0;
		}

	};

	public static class ICE extends CoreNative {
		
		public native long alloc();

		public ICE(){
			setFlow(CORE.FLOW);
		}
	};

	public static class VHS extends CoreNative {
		
		public native long alloc();

		public VHS(){
			setFlow(CORE.FLOW);
		}
	};

	public static class JVM extends CORE {
		
		public JVM(){
			super();
			setFlow(CORE.FLOW);
		}
	};

	public static class CPU extends CoreNative {
		
		public native long alloc();

		public CPU(){
			setFlow(CORE.FLOW);
		}
	};

}
