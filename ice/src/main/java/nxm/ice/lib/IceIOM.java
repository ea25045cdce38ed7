/*
 * Runs an endless service loop that writes a heartbeat counter to HBT and polls CFG_CMD for a
 * command block. A block is marked by 0x1CE0 in the top 16 bits of CFG_CMD and a word count in its
 * low 8 bits. If the block's XOR checksum matches CFG_PAR, it goes to processCmdBuf. That method
 * decodes each word in CFG_BUF into bus or SPI reads and writes, delays, polls and config-bank
 * writes, and posts progress back to CFG_CMD. The SPI helpers drive bytes bit by bit through saddr
 * and sdata, with 0x10 in sdata acting as the clock.
 */
package nxm.ice.lib;

public class IceIOM extends IceJVM
{
    public static final int sysdly = 2;

    /**
     * Never returns; runFAT and reset run once, and then each pass bumps the heartbeat and checks
     * CFG_CMD.
     */
    public static void run()
    {
      int i,n,cmd,hbt;
      
      runFAT();
      reset();

      // The heartbeat starts at 0x1CE00000 and grows by one per poll pass, so consecutive HBT
      // values are one pass apart.
      hbt = 0x1CE00000;

      while( true )
      {
          awMem(HBT,hbt++);                    // heartbeat counter
          cmd = arMemSync(CFG_CMD);
          
          // cmd >> 16 is an arithmetic shift, so a word with bit 31 set, such as the -7 and -9
          // codes, gives a negative marker and is skipped. For example, cmd = 0x1CE00003 gives
          // marker 0x1CE0 and n = 3.
          i = (cmd>>16);                       // command block marker
          n = cmd&255;                         // expected number of commands
                                               
          // Status words written back into CFG_CMD carry 0x1CED or 0xFFFF in the top half and
          // reset writes 0, so a block already handled is not run again until a fresh marker
          // arrives.
          if( i == 0x1CE0 && n > 0 )
          {
              i = cmd; maddr = CFG_BUF;        // read comands from CFGBUF
              while( n-- > 0 ) 
                  i ^= mdata;

              // The check starts from the command word itself and XORs in n reads of mdata after
              // maddr is set to CFG_BUF. Because that loop has run n down to -1, the count is
              // taken again from cmd.
              if( i != arMem(CFG_PAR) )
                  awMem(CFG_CMD,-7);           // checksum error
              else
                  processCmdBuf(cmd&255);      // process command block
          }      
      }
    }
    
    /*
     * ICE FAT register
     */
    
    static void runFAT()
    {
        // Writes 0x1CE0 and then 0x1CE1 to FAT, in that order.
        int i = 0x1CE0;

        awMem(FAT,i);
        awMem(FAT,i+1);
    }

    ///////////////////////////////////////////////////////////////////////////

    protected static void reset()
    {
        // CFG_CMD is cleared before the loop so that a marker left in it is not processed. The
        // value read from bus address 0 is then stored at memory address 0x10.
        awMem(IMS, 0);
        awMem(CFG_CMD, 0);
        awMem(0x10, arBus(0));
    }
    
    /**
     * count is the number of 32-bit words in CFG_BUF, not the number of commands. A command can
     * take several words, so after each one the remaining count is recomputed from pos instead of
     * relying on the loop's decrement.
     */
    protected static void processCmdBuf(int count)
    {
          int cmd,val = 0,mask;
          int tim = 0;
          int pos = CFG_BUF;
          int end = CFG_BUF + (count<<2);
    
          while( count-- > 0 )
          {   
              cmd = arMem(pos);                 pos+=4;

              int ctl = (cmd & 0xF);            // command code
              int len = (cmd & 0xF0) >> 4;      //                    more commands
              // cmd >> 8 sign-extends, so m32 is negative when bit 31 is set, while adr keeps only
              // the low 24 bits. For example, 0x00801201 gives ctl 1, len 0 and adr 0x8012, which
              // is an SPI read because bit 15 is set.
              int m32 = (cmd >> 8);
              int adr = m32 & 0xFFFFFF;

              switch( ctl )                     // handle by code
              {
                  case 0x01:                    // ......8+32b read
                  { 
                      if ((adr & 0x8000) != 0) 
                          val = rdSPI(adr);
                      else 
                          val = arBus(adr);
                      awMem(CFG_RET, val);
                      break;
                  }
                  case 0x02:                    // ......32b write
                  {
                      // The data word follows the command word, so this command uses two words of
                      // the block.
                      val = arMem(pos);         pos+=4;                    
                      awBus(adr,val);       
                      break;
                  }
                  case 0x03:                    // ......8+32b write
                  {
                      // Address and data both travel in the command word: the low 16 bits are the
                      // target and bits 16 to 23 the byte. For example, adr 0xAB8012 writes 0xAB
                      // to SPI target 0x8012.
                      mask = adr & 0xFFFF;
                      val = (adr >> 16) & 0xFF;
                      if ((adr & 0x8000) != 0) 
                          wrSPI(mask,val);  
                      else 
                          awBus(mask,val);              
                      break;
                  } 
                  case 0x04:                    // ......dataflow
                  {
                      // n runs from 0 to len inclusive, so len 0 to 15 sends 1 to 16 data words,
                      // all to the same adr.
                      for(int n = 0; n <= len; n++ )
                      {     
                          val = arMem(pos);  pos+=4; 
                          awBus(adr,val);      
                      }        
                      break;
                  }
                  case 0x05:                    // ......delay
                  {
                      // m32 counts vdelay ticks; a negative m32 makes the loop run zero times.
                      vdelay(m32);   
                      break;
                  } 
                  case 0x06:                    // ......exist
                  {
                      mask = arMem(pos);         pos+=4;
                      // val still holds the most recent read, normally from the command before
                      // this one, and is compared with the expected word.
                      if (val != mask) {
                          if( tim < m32 )        // wait cmd timeout
                          {
                              vdelay(1000);     // 1ms
                              tim += 1000;
                              // Backing up 12 bytes steps over this mask word, this command word
                              // and the one word before it, so a one-word read there runs again;
                              // count follows because it is recomputed from pos. tim is not reset
                              // inside a block, so every poll in the block adds to one running
                              // total.
                              pos -= 12;        // repeat the preceding read
                          }                      
                          else
                          {
                              int stat = -1;    // timed out
                          }
                      }
                      break;
                  } 
                  case 0x07:                    // ......read-block
                  {                         
                      // Three parameter words follow: a bus address, a value and a repeat count.
                      // Each repeat writes the value, waits 20 ticks and reads adr, storing
                      // results from the first word of CFG_BUF onward, over this same block.
                      int adr1 = arMem(pos);   
                      int data = arMem(pos + 4);
                      int cnt  = arMem(pos + 8);
                      pos += 12;
                      int p = CFG_BUF;
                      for(int n = 0; n < cnt; n++) {
                          awBus(adr1,data);
                          vdelay(20);                              
                          awMem(p, arBus(adr));
                          p+=4;
                      }
                      break;
                  }                     
                  case 0x0B:                    // ......write config bank
                  {                         
                      int data = arMem(pos);   pos+=4;
                      val = arMem(pos);    pos+=4;

                      // Bits 16 to 23 of adr become bits 8 to 15 of mask, and the low 16 bits stay
                      // as adr; for example 0x051234 gives mask 0x0500 and adr 0x1234. Each pair
                      // writes mask|0 and then mask|4, and part_wait polls between the two pairs.
                      mask = (adr >> 8) & 0x0000FF00; // addr/data
                      adr  = adr&0xFFFF;
                      awBus(mask|0,data);
                      awBus(mask|4,0x2FFF);
                      part_wait(mask);
                      awBus(mask|0,val);
                      awBus(mask|4,adr);
                      part_wait(mask);
                      break;
                  }                     
                  default:
                  {
                      // Codes 0, 8 to 10 and 12 to 15 end the block at once with -9 in CFG_CMD,
                      // skipping the progress write.
                      awMem(CFG_CMD, -9);       // illegal code
                      return; 
                  }
              }
        
              // For example, a 5-word block leaves 3 words after a two-word write, posted as
              // 0x1CED0003, and reaching 0 ends the loop. If a command reads past end, count turns
              // negative and the loop also stops.
              count = (end - pos) >> 2;
              awMem(CFG_CMD, ((0x1CED<<16)|(count&0xFFFF)));
          }
    }

    protected static int part_wait(int mask)
    {
          // Returns 0 when bit 15 of mask|4 is already clear, otherwise the number of polls,
          // stopping at 5000 if the bit never clears.
          int i = 0;
          int nwait = 5000;

          while( ((arBus(mask|4) & 0x8000) != 0)  && (++i < nwait));
          
          return i;
    }
    
    protected static void vdelay(int ticks)
    { 
          int i=0,tick,n;  
          // Spends ticks × 2 empty iterations with no clock reference, so a tick lasts as long as
          // two iterations take; ticks <= 0 returns at once.
          tick = 2;             
          
          for( i = 0; i < ticks; i++)
              for( n = 0; n < tick; n++);
    }

    ///////////////////////////////////////////////////////////// SPI bus ///
    
    // writes 8 bit data to an SPI register

    protected static void wrSPI(int mask,int data)
    {
          int adr, reg;  
          
          // Bits 8 to 13 of mask pick the device, and bit 15 is dropped. For example, mask 0x4512
          // gives adr 0x10504 and reg 0x12. With bit 14 set, a zero byte and reg go in one frame,
          // then command 0x60 and data in a second, through wrSPIr. Without bit 14, reg and data
          // share one frame through wrSPIf.
          adr = (mask&0x3F00)|0x10004;                 // 6bit device select
          reg = mask&0xFF;                             // 8 bit register
          
          // saddr is cleared before and after each transfer, so every access starts from and
          // returns to the reset state.
          saddr = 0;                                   // reset iface
      
          sdata = 0x30;                                // strobe Init
          saddr = adr;                                 // select device
          
          if( (mask&0x4000) != 0 )
          {
              sdata = 0x10;
              wrSPIr(0);
              wrSPIr(reg);
              sdata = 0x30;
              sdata = 0x10;
              wrSPIr(0x60);                          // write command
              wrSPIr(data);
              sdata = 0x30;
          }
          else
          {
              sdata = 0x10;
              wrSPIf(reg);
              wrSPIf(data);
              sdata = 0x30;
          }
          
          saddr = 0;

    }

    
    /* shifts out 8 bits MSB first, clock raised after each data bit */
    
    protected static void wrSPIr(int data)
    {
        int tmpin;
        
        for( int i=7; i>=0; --i )
        {
            // Each data bit goes in bit 0 with the clock bit 0x10 low, then is written again with
            // the clock high; for example 0xA5 sends 1,0,1,0,0,1,0,1.
            tmpin = 0x00|((data>>i)&0x1);
            sdata = tmpin;
            sdata = tmpin|0x10;
        }      
    }
    
    /* shifts out 8 bits MSB first, clock dropped after each data bit */

    protected static void wrSPIf(int data)
    {
        int tmpin;
        tmpin = 0x00;
        
        for(int i = 7; i >= 0; --i )
        { 
            tmpin = 0x00|((data >> i) & 0x1);
            // The clock goes high first and then low for each bit; the write after the loop leaves
            // the clock high with the last data bit.
            sdata = tmpin|0x10;
            sdata = tmpin;
        }
        sdata = tmpin|0x10;
    }

    // reads 8 bit data from an SPI register

    protected static int rdSPI(int mask)
    {
          int dx,adr,reg;
          dx = 0x00;
          adr = (mask&0x3F00)|0x10004;                 // 6bit device select
          reg = mask&0xFF;                             // 8 bit register
          
          saddr = 0;
          sdata = 0x30;                           // strobe Init
          saddr = adr;                            // select device
              
          // The bit-14 path sends 0, reg and then read command 0xA0 before clocking in the reply,
          // while the other path sends only reg; either way the result is one byte, 0 to 255.
          if( (mask&0x4000) != 0 )
          { 
              sdata = 0x10;
              wrSPIr(0);
              wrSPIr(reg);                            
              sdata = 0x30;
              sdata = 0x10;
              wrSPIr(0xA0);                      // read command
              dx = rdSPIr();
              sdata = 0x30;
          }
          else
          {
              sdata = 0x10;                  
              wrSPIf(reg);
              dx = rdSPIf();
              sdata = 0x30;
          }

          saddr = 0;
          
          return dx;                          
    }

    protected static int rdSPIr()
    {
          int zout = 0;
          int tmpin;
          
          for( int i=7; i>=0; --i )
          {
              tmpin = 0x00;
              sdata = tmpin;
              sdata = tmpin|0x10;
              // Drives data low, raises the clock, then takes bit 0 of sdata as the next bit, MSB
              // first. << binds tighter than |, so the bit is shifted before it is ORed in.
              zout = zout|(sdata&0x1)<<i;
          }
          return zout;
    }
    
    protected static int rdSPIf()
    {
          int zout, i,tmpin;
          i=0;
          zout = 0;
          tmpin = 0x00;
          for( i=7; i >= 0; --i )
          { 
              tmpin = 0x00;
              sdata = tmpin|0x10;
              sdata = tmpin;
              // Samples after the clock falls instead of after it rises, and raises the clock
              // again once the byte is done, the same pattern as wrSPIf.
              zout = zout|(sdata&0x1)<<i;
          }
          sdata = tmpin|0x10;
          
          return zout;
    }
}
