/*
 * Runs an endless polling loop that moves small frames between bus nodes and host queues through a
 * packet buffer at poff. Each pass reads bus status register 0x4; when a node has data, a header
 * word is checked for the 0x1ce marker in its top 12 bits and handed to processResp. Host requests
 * arrive as a marker word at memory 0x4 and go to processHost. Both paths copy words with
 * processM2M and end by selecting a node with aBus, writing a length word, and bumping that node's
 * count at 0x60.
 */
package nxm.ice.lib;

public class IceNIO extends IceJVM {

   /**
    * Memory base of the frame buffer; frames are built and copied at offsets from it.
    */
   public static final int poff = 0x00800000;
   public static final int SEND_BASE = 0x100;
   public static final int IGMP_BASE = 0x200;
   public static final int IGMP_HOFF = 40;
   public static final int IGMP_POFF = 48;
   public static final int IGMP_SIZE = 64;
   public static final int VCTL_BASE = 0x400;
   public static final int VCTL_SIZE = 124;
   public static final int VCTL_SEP  = 128;


   public static void run() {


      int ptest = 0;
      int i;
      // Zeroes words 0 to 0x1fc and writes each offset to HBT on every step.
      for (i=0;i<0x200;i+=4) {
         awMem(i, 0);
         awMem(HBT, i);
      }

      int qsize, qkind;
      int rd0, rd1;

      int fstatus;
      int xcount = 0;
      // nloop starts at 0x200, the value i holds after the clear loop.
      for (int nloop=i;;nloop++) {

         // infinite loop over the external ARBUS node
         while (((fstatus = arBusSync(0x4)) & 0xa0) != 0) ; // wait while status bits 0xa0 are set
         check: {
            if ((fstatus & 0x40) != 0) { // we got something
               int nodeAddr = fstatus & 0xf;
               aBus((nodeAddr << 16)+0x8);
               // Breaking out of check skips both the host check and the loop-counter write for
               // this pass.
               if ((fstatus & (0x100 << nodeAddr)) == 0) break check; // no data ready
               rd0 = rBus();
               // The kind comes from bits 16 to 19 and the size from the low 10 bits (0 to 1023).
               qkind = (rd0 >> 16) & 0xf;
               qsize = rd0 & 0x3ff;
               awMem(0x008, ptest++);
               awMem(0x00c, rd0);

               // The shift keeps the sign, so a header with its top bit set never matches.
               if ((rd0>>20) != 0x1ce) { // marker didn't match, save it
                  xcount++;
                  // A mismatch stores the status tagged with the marker, the header, and the
                  // running mismatch count with the node number in the top byte.
                  awMem(0x014, 0x1ce00000 | fstatus);
                  awMem(0x018, rd0);
                  awMem(0x01c, xcount | (nodeAddr << 24));
                  break check;
               }
               rd1 = rBus();
               if (qsize > 0) wBus(qsize);
               processResp(qkind, rd1, qsize, nodeAddr);
            }
            int mkr = arMem(0x4);
            if ((mkr >> 20) == 0x1ce) { // this is host traffic, process it
               processHost((mkr >> 16) & 0xf, mkr & 0x7);
               // Setting bit 0x20000000 changes the top 12 bits from 0x1ce to 0x3ce, so the same
               // request is not handled again.
               awMem(0x4, 0x20000000 | mkr);
            }
            awMem(HBT, nloop); // write the loop counter
         }
      }

   }

   public static void processHost(int regn, int qidn) {

      int qbase, qsize=0, qaddr=0;
      switch (regn) {
      case 1:
      case 2:
         // For example, qidn 3 gives 0x200 + 3*64 = 0x2c0.
         qbase = IGMP_BASE + qidn*IGMP_SIZE;
         processM2M(qbase, poff, IGMP_SIZE);
         if (regn == 2) processM2M(qbase+IGMP_POFF,poff+IGMP_HOFF, 4);
         awMem(poff+IGMP_POFF, 0);
         // qaddr 0 makes processHostOut skip its copy, since the slot is already at poff.
         qsize=IGMP_SIZE; qaddr=0;
         break;
      case 3:
         qaddr = SEND_BASE; qsize = arMem(qaddr) & 0xff;
         break;
      case 4:
         qaddr = VCTL_BASE+qidn*VCTL_SEP; qsize=VCTL_SIZE;
         break;
      default:
         break; // don't do anything
      }
      // Zero size, including unknown regn values, sends nothing.
      if (qsize > 0) processHostOut(qidn, qaddr, qsize);

   }

   public static void processResp(int qkind, int mkr, int qsize, int nodeAddr) {

      switch (qkind) {
      case 1:
      case 2: // queue counts
         // For example, kind 2 on node 5 gives 64 | 20 = 0x54.
         int qaddr = ((qkind == 2) ? 64 : 32) | (nodeAddr << 2);
         awMem(qaddr, arMem(qaddr) + 1000);
         break;
      case 3:
         // The frame is used only when the word at poff+0x28 equals the second header word.
         if (arMem(poff+0x28) != mkr) return; // fault!
         if (arMem(poff+0x14) == 0x02000406) { // transfer the frame
            processM2M(poff+0x14, SEND_BASE, 16);
         } else { // build the response frame
            int hword1 = arMem(poff+0x18);
            int lword1 = arMem(poff+0x1c);
            // Each frame word is rebuilt from two source halves shifted by 16 bits.
            int hword2 = (arMem(poff+0x20)<<16) + (lword1>>>16);
            awMem(poff, hword1<<16);
            awMem(poff+4, (hword1>>>16) + (lword1 << 16));
            awMem(poff+8, 0x0000E01C + (mkr << 16));
            awMem(poff+12,0x06080000 + (mkr >>> 16));
            awMem(poff+16,0x00080100);
            awMem(poff+20,0x02000406);
            awMem(poff+24,0x0000E01C + (mkr << 16));
            awMem(poff+28,(mkr << 16) + (mkr >>> 16));
            awMem(poff+32,(hword1 << 16) + (mkr >>> 16));
            awMem(poff+36,(lword1 << 16) + (hword1 >>> 16));
            awMem(poff+40, hword2);
            processRespOut(nodeAddr, IGMP_SIZE);
         }
         break;
      case 4:
         int ccreg = arMem(poff+0x24);
         if ((ccreg & 0xff) != 0) { // process automatic response
            int rd1;
            swapETH(mkr);
            // Length is the top byte of the word at poff+0x10 plus 16 bytes.
            int nbytes = (arMem(poff+0x10) >>> 24) + 0x10;
            rd1=ccreg + 0x0007fff8;
            awMem(poff+0x24,rd1);
            processRespOut(nodeAddr,nbytes);
            break;
         }
         // forward to host
         processM2M(poff+0x24,SEND_BASE, 16);
         processCounts(nodeAddr);
         break;
      case 6:
         processCounts(nodeAddr);
         break;
      default:
         break;
      }

   }

   public static void processCounts(int qidn) {

      // increment the count for this node
      int qaddr = 0x60+(qidn << 2);
      // For example, qidn 2 increments the word at 0x68.
      awMem(qaddr, arMem(qaddr) + 1);

   }

   public static void processM2M(int saddr, int daddr, int qsize) {
      // Copies whole words, so a size that is not a multiple of 4 rounds up and zero copies
      // nothing.
      for (int i=0;i<qsize;i+=4) {
         int hword = arMem(saddr+i);
         awMem(daddr+i, hword);

      }
   }

   public static void swapETH(int mkr) {
      int rd0 = arMem(poff+0x8);
      int rd1 = arMem(poff+0xc);
      // The word at 0x1c is read before it is overwritten, then moved to 0x20.
      int rd5 = arMem(poff+0x1c);
      awMem(poff, rd0<<16);
      awMem(poff+4, (rd1<<16) + (rd0>>>16));
      awMem(poff+8, 0x0000E01C + (mkr << 16));
      awMem(poff+12, (rd1 & 0xffff0000) + (mkr >>> 16));
      awMem(poff+0x1c, mkr);
      awMem(poff+0x20, rd5);
   }

   public static void processHostOut(int qidn, int qaddr, int qsize) {

      // The node number in bits 16 and up selects the target before the length word is written.
      aBus(qidn<<16);
      if(qaddr != 0) processM2M(qaddr, poff, qsize);
      wBus(0x80000000 + qsize);
      processCounts(qidn);

   }

   public static void processRespOut(int qidn, int qsize) {

      aBus(qidn<<16);
      wBus(0x80000000 | qsize);
      processCounts(qidn);

   }


}
