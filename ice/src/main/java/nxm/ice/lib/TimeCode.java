/*
 * Encodes a Time as serial timecode bits, writes them one bit per sample into a chosen bit of
 * every second byte of a sample array, and finds and decodes such bits back into a Time.
 * setMode(String) must run first, because it picks the format, the carrier bit (fill and mask),
 * the bit count and the hack interval, and preloads buffer. For output, setTime and nextHack
 * encode into buffer through setIRB or setSDN, and setTimeCodeWords copies buffer out. For input,
 * findTimeCodeWords locates the barker, parseTimeCodeWords copies the bits into buffer, and getIRB
 * or getSDN set time.
 */
package nxm.ice.lib;

import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Time;

/**
 * <code>TimeCode</code> implements various timecode facilities.
 */

public class TimeCode {

   /**
    * Mode codes; the values 1 to 7 follow the order of tcmodeList, and setMode(String) stores the
    * position Parser.find returns as the mode.
    */
   public static final int TCM_OFF = 0;
   public static final int TCM_CPU = 1;
   public static final int TCM_ZTC = 2;
   public static final int TCM_SDN = 3;
   public static final int TCM_SMS = 4;
   public static final int TCM_DTL = 5;
   public static final int TCM_IRB = 6;
   public static final int TCM_SDDS = 7;

   public static final String tcmodeList="CPU,ZTC,SDN,SMS,DTL,IRB,SDDS";

   /**
    * Holds the time last set, advanced by nextHack, or decoded from parsed words.
    */
   public Time time;

   private int tcmode;
   /**
    * Bit position within each carrier byte; setMode(String) sets it to 0, 1, 3 or 4.
    */
   private int tcbit;
   /**
    * Number of timecode bits per frame: 67 for SDN and DTL, 37 for SMS, 48 for IRB, capped at 60
    * unless EXT is set.
    */
   private int tcbits;
   private int tcflags;

   /**
    * One 0/1 byte per timecode bit; both encoding and parsing work through this shared array.
    */
   private byte[] buffer;
   private byte fill;
   private byte mask;
   private final byte B1=1;
   private final byte B0=0;

   /**
    * Seconds between timecode frames, used by nextHack and getHack.
    */
   private double hack;
   /**
    * Subtracted from whole seconds before encoding, so the day fields count from it.
    */
   private double yis;

   private int OPPS = 0x01;
   private int FILL = 0x02;

   private int VFT  = 0x04;  // flag telling that we have 5 ns VFT signal available
   private int EXT  = 0x08;  // flag telling that we have extended timecode bits
   private int TDC  = 0x10;  // flag telling that we are in TDC mode (interleaved TC bits)

   /**
    * Sync pattern; written least significant bit first into buffer bits 1..7 it gives
    * 1,1,1,0,0,1,0, the pattern both find paths test for.
    */
   private int BARKER = 0x27;

   private boolean debug;

   public TimeCode() {
      time=new Time();
      buffer=new byte[128];
      debug=false;
   }
   public void setTime(Time time) {
      this.time.fromTime(time);
      yis=time.getYiS();
   }
   /**
    * Parses a string of a three-letter mode, an optional bit digit (X or S keeps the default),
    * then flag letters; for example "SDN4X" gives mode 3, bit 4, flags VFT|EXT.
    */
   public void setMode(String mode) {
       tcbit=0;
       tcmode=0;
       tcflags=0;
       int len=mode.length();
       // Pads short strings so substring(0,3) cannot throw.
       for (int i=len; i<3; i++) mode+=" ";
       tcmode=Parser.find(tcmodeList, mode.substring(0,3), 0);
       if (tcmode<=0) throw new MidasException("Mode string="+mode+" not found in "+tcmodeList);
       if (tcmode == TCM_SMS ) tcbit=1 ;
       if (tcmode == TCM_SDN ) { tcbit=4; tcflags |= VFT; }
       // A string of three or fewer characters returns here, leaving fill, mask, tcbits, hack and
       // buffer as they were.
       if (len<4) return;
       char c=mode.charAt(3);
       if (c=='X'||c=='S') {}
       else if (c=='0') tcbit=0;
       else if (c=='1') tcbit=1;
       else if (c=='3') tcbit=3;
       else if (c=='4') tcbit=4;
       else throw new MidasException("Bad tcmode string bit field: "+mode);
       // For tcbit 4, fill is 0x10 and mask is 0xEF.
       fill=(byte)(1<<tcbit);
       mask=(byte)(~fill);
       for (int i=4; i<len; i++) {
            c=mode.charAt(i);
            if (c=='P') tcflags |= OPPS;
       else if (c=='F') tcflags |= FILL;
       else if (c=='X') tcflags |= EXT;
       else if (c=='Y') tcflags &= ~VFT;
       else if (c=='D') tcflags |= TDC ;
       else throw new MidasException("Bad tcmode string flag field: "+mode);
       }
       hack=0.001;
       if (tcmode == TCM_SDN) tcbits=67;
       if (tcmode == TCM_DTL) tcbits=67;
       if (tcmode == TCM_SMS) { tcbits=37; hack=1.0; }
       if (tcmode == TCM_IRB) { tcbits=48; hack=1.0; }
       if ((tcflags & EXT)==0) tcbits=Math.min(tcbits, 60);
       // Presets all 128 bits to one, so bits never encoded (and the three words before the
       // barker) stay set.
       for (int i=0; i<128; i+=32) setBits(buffer, i, 32, -1);
       setBits(buffer, 1, 7, BARKER);
   }
   /**
    * These setters change only their field; fill, mask, tcbits and hack keep their setMode(String)
    * values.
    */
   public void setMode(int tcmode) {
       this.tcmode=tcmode;
   }
   public void setBit(int tcbit) {
       this.tcbit=tcbit;
   }
   public void setFlags(int tcflags) {
       this.tcflags=tcflags;
   }
   /**
    * Offset -1 realigns the parsed bits, since the barker match starts at the word carrying
    * encoded bit 1, which parseTimeCodeWords stores in buffer[0].
    */
   private void getTC() {
       if (debug) { // For debugging only
         System.out.print("TcBits=[");
         for (int i=0; i<tcbits; i++)  System.out.print(buffer[i]);
         System.out.println("]");
       }
       if (tcmode== TCM_IRB ) getIRB(buffer, -1, tcbits);
       else getSDN(buffer, -1, tcbits) ;
   }
   private void setTC() {
       if (tcmode== TCM_IRB ) setIRB(buffer, 0, tcbits);
       else setSDN(buffer, 0, tcbits) ;
   }
   /**
    * Advances time by whole sample periods, then re-encodes; with hack 0.001 and period 3e-4,
    * ticks is 3 and time advances 9e-4 s.
    */
   public int nextHack(double period){
      int ticks=(int)(hack/period);
      time.addSec(ticks*period);
      setTC();
      return ticks;
   }
   public int getHack (double period) {
      return (int)(hack/period) ;
   }
   /**
    * Reads BCD digits from the positions setIRB writes; G decodes one lower to undo the encoder's
    * day increment.
    */
   private void getIRB(byte buffer[], int offset, int bits) {
      double wsec=0;
      double fsec=0;
      offset+=8 ; // got to Bcd A
      wsec += getbcd(buffer, offset+ 1, 4, 9); // A:Units of Seconds
      wsec += getbcd(buffer, offset+ 6, 3, 5)* 10; // B:Tens of Seconds
      wsec += getbcd(buffer, offset+10, 4, 9)* 60; // C:Units of Minutes
      wsec += getbcd(buffer, offset+15, 4, 5)*600; // D:Tens of Minutes
      wsec += getbcd(buffer, offset+20, 4, 9)*   3600; // E:Units of Hours
      wsec += getbcd(buffer, offset+25, 4, 2)*  36000; // F:Tens of Hours
      wsec += (getbcd(buffer, offset+30, 4, 9)-1)*  86400; // G:Units Days -1
      wsec += getbcd(buffer, offset+35, 4, 9)*  86400*10; // H:Tens Days -10
      wsec += getbcd(buffer, offset+40, 4, 3)* 864000*10; // I:Hundreds of days 
      // Adds one whole second after summing the digits.
      wsec+=1;
      if (is(OPPS)) fsec=0.011;     // 11 ms if opps is selected
      time.fromJ1950(wsec,fsec) ;
   }
   /**
    * Example: 93784 s after yis gives days 1, hours 2, minutes 3, seconds 4; days becomes 2, so
    * G=2, H=0, I=0.
    */
   private void setIRB(byte buffer[], int offset, int bits) {
      double wsec=time.getWSec()-yis;
      offset+=8 ; // got to Bcd A
      // Splits whole seconds into days, hours, minutes and seconds before BCD encoding; days are
      // incremented to match the decoder's 1-based day digits.
      int days =(int)(wsec/86400);  wsec-=(double)days*86400 ;
      int hours=(int)(wsec/3600 );  wsec-=(double)hours*3600 ;
      int mins =(int)(wsec/ 60  );   int sec=(int)(wsec-(double)mins*60);
      days++;
      setbcd(buffer, offset+ 1, 4, sec%10 ); // A:Units of Seconds
      setbcd(buffer, offset+ 6, 3, sec/10 ); // B:Tens of Seconds
      setbcd(buffer, offset+10, 4, mins%10); // C:Units of Minutes
      setbcd(buffer, offset+15, 4, mins/10); // D:Tens of Minutes
      setbcd(buffer, offset+20, 4, hours%10); // E:Units of Hours
      setbcd(buffer, offset+25, 4, hours/10); // F:Tens of Hours
      setbcd(buffer, offset+30, 4, days%10  ); // G:Units Days -1
      setbcd(buffer, offset+35, 4, days /10%10); // H:Tens Days -10
      setbcd(buffer, offset+40, 4, days /100  ); // I:Hundreds of days
   }


   /**
    * Layout: seconds from 8 (7 bits), minutes 15 (7), hours 22 (6), days 28 (10, one-based),
    * milliseconds 38 (12), 5 ns ticks 50..60 most significant first, then inverted extended groups
    * 61..63 and 65..67.
    */
   private void getSDN(byte buffer[], int offset, int bits) {
      double wsec=0;
      double fsec=0;
      if (bits>38) { // get hh,mm,ss
         wsec += (double)getbcd(buffer, offset+ 8, 7, 59);
         wsec += (double)getbcd(buffer, offset+15, 7, 59)*60 ;
         wsec += (double)getbcd(buffer, offset+22, 6, 23)*3600 ;
         wsec += (double)(getbcd(buffer, offset+28, 10, 366)-1)*86400 ;
      }
      if (bits > 48) { // get ms:
         int ms = getbcd(buffer, offset+38, 12, 999);
         fsec += (double)ms*0.001;
      }
      // Needs VFT as well as 60 or more bits; Y in the mode string clears VFT.
      if (bits >  59 && is(VFT)){ // get 5 ns tcwb:
         int ticks =  0;
         for (int i=50; i<=60; i++) ticks=(ticks<<1)+buffer[offset+i];
         fsec += ticks*5.0e-9;
      }
      if (bits > 66  && is(EXT)){ // get 0.625 ns tcwb:
         int ticks = 0;
         for (int i=61 ;i<=63; i++) ticks=(ticks<<1)+(1-buffer[offset+i]);
         fsec += ticks* 6.25e-10;
         ticks =   0;
         for (int i=65 ;i<=67; i++) ticks=(ticks<<1)+(1-buffer[offset+i]);
         fsec += ticks*1.024e-05;
      }
      time.fromJ1950(wsec,fsec) ;
   }
   /**
    * Writes fields at offset 0; getSDN reads the same bits at offset -1 after parsing.
    */
   private void setSDN(byte buffer[], int offset, int bits) {
      double wsec=time.getWSec()-yis;
      double fsec=time.getFSec();
      int days =(int)(wsec/86400);  wsec-=(double)days*86400 ;
      int hours=(int)(wsec/3600 );  wsec-=(double)hours*3600 ;
      int mins =(int)(wsec/ 60  );  int sec=(int)(wsec-(double)mins*60);
      days++;
      setbcd(buffer, offset+ 8, 7, sec   ); // hh:mm:ss
      setbcd(buffer, offset+15, 7, mins );
      setbcd(buffer, offset+22, 6, hours);
      setbcd(buffer, offset+28, 10, days);
      if (bits < 49) return ; // no ms:
      // Example: fsec 0.0123 gives ms 12 and a remainder of 0.0003 s, which is 60000 ticks of 5
      // ns.
      int ms = (int)( fsec*1000.0) ;
      setbcd(buffer, offset+38, 12, ms);
      if (bits < 60) return ; // no 5 ns
      double frac=(fsec-(double)ms*0.001); // now it's a fraction of ms
      int ticks =(int)(frac/5.0e-9);
      // Only ticks bits 10..0 (masks 1024 down to 1) are written, most significant first, matching
      // the decoder's shift-in order.
      for (int i=50, j=1024; i<=60; i++, j>>=1) buffer[offset+i]=(ticks & j)!=0? B1:B0;
      if (bits < 67)  return ; // no extended bits
      if (is(EXT)==false) return; // not enabled
      // Ones in 61..63 decode, inverted, to zero; 65..67 carry ticks bits 13..11 inverted.
      for (int i=61; i<=63; i++) buffer[offset+i]=1;
      for (int i=65, j=8192; i<=67; i++, j>>=1) buffer[offset+i]=(ticks & j)!=0? B0:B1;
   }
   private boolean is(int flag){ return (flag&tcflags)!=0; }
   /**
    * Reads least significant bit first, four bits per decimal digit, lowest digit first; the last
    * group may be shorter. Example: seven bits 1,0,0,1,1,0,1 give 9 + 5*10 = 59.
    */
   private int getbcd(byte buffer[], int offset, int bits, int max) {
      int aux=0;
      int mult=1;
      int value=0;
      int pos =0;
      for (int i=0; i<bits; i++) {
           aux+=buffer[offset+i]<<pos;
           if (pos==3 || i==bits-1) { 
             if (aux>9 )throw new MidasException("Bad BCD digit="+aux+" at offset="+(offset+i));
             value+=aux*mult;
             mult*=10;
             aux=0;
             pos=-1;
           }   
           pos++;   
      }
      // Throws on any digit above 9 or a total above max, so corrupt bits are not turned into a
      // time.
      if (value > max) throw new  MidasException("Bad BCD value="+value+" max="+max);
      return value;
   }
   /**
    * Writes decimal digits of value four bits each, least significant first; digits or bits beyond
    * the field width are dropped, so a three-bit field keeps only the low three bits of its digit.
    */
   private void setbcd(byte buffer[], int offset, int bits, int value) {
          int mod =1;
          int pos =0;
     while (pos < bits) {
          int aux= (value/mod)%10;
          mod*=10;
          if (pos < bits) buffer[offset+pos]=(aux&0x1)!=0?B1:B0;
          pos++;
          if (pos < bits) buffer[offset+pos]=(aux&0x2)!=0?B1:B0;
          pos++;
          if (pos < bits) buffer[offset+pos]=(aux&0x4)!=0?B1:B0;
          pos++;
          if (pos < bits) buffer[offset+pos]=(aux&0x8)!=0?B1:B0;
          pos++;
      }
   }
   /**
    * Writes the low bits of value, least significant first, as 0/1 bytes.
    */
   private void setBits(byte buffer[], int offset, int bits, int value) {
      for (int i=0; i<bits; i++) 
           buffer[offset+i]=((value>>i)&1)!=0?B1:B0;
   }

    /**
     * Sets the carrier bit in count bytes, stepping two bytes each time.
     */
    public void setFillWords(byte[] iwords, int offset, int count) {
      for (int n=0; n<count; n++) {
           iwords[offset] |= fill;
           offset+=2;
      }
    }

    /**
     * Copies buffer[0..count-1] into the carrier bit of every second byte, setting with fill and
     * clearing with mask, so count must not exceed 128.
     */
    public void setTimeCodeWords(byte[] iwords, int offset, int count) {
        for (int n=0; n<count; n++) {
             if (buffer[n]!=0) iwords[offset] |= fill;
             else iwords[offset] &= mask;
             offset+=2;
        }
    }

    /**
     * Returns the number of two-byte steps scanned before the barker (after a one-word skip for
     * SDN) and decodes the frame into time, or -1 if none matches.
     */
    public int findTimeCodeWords(byte[] iwords, int offset, int count) {
        boolean tdc = (tcflags & TDC)!=0;
        if(tcmode== TCM_SDN) offset+=2;  // bump by 2!
        // Stops tcbits words early so that a match leaves room for a full frame.
        for (int n=0; n<count-tcbits; n++) {
           if (tdc) {
              if (BarkerMatch(iwords, offset, fill)) {
                 parseTimeCodeWords(iwords, offset, count-n);
                 return n;
              }
           } else {
              // Non-TDC match: seven words at stride 2 equal 1,1,1,0,0,1,0 and the three words
              // before are set; each offset test comes first, so no negative index is read.
              if ((iwords[offset+0]&fill)!=0
               && (iwords[offset+2]&fill)!=0
               && (iwords[offset+4]&fill)!=0
               && (iwords[offset+6]&fill)==0
               && (iwords[offset+8]&fill)==0
               && (iwords[offset+10]&fill)!=0
               && (iwords[offset+12]&fill)==0
               && offset>=2 && (iwords[offset-2]&fill)!=0
               && offset>=4 && (iwords[offset-4]&fill)!=0
               && offset>=6 && (iwords[offset-6]&fill)!=0) {
                 parseTimeCodeWords(iwords, offset, count-n);
                 return n;
              }
           }
           offset+=2;
        }
        return -1;
    }

    /**
     * TDC words are interleaved, so bits are taken every fourth byte instead of every second.
     */
    private void parseTimeCodeWords(byte[] iwords, int offset, int count) {
        int step= (tcflags & TDC)!=0 ? 4 : 2;
        for (int i=0; i<tcbits; i++) {
            buffer[i]=(iwords[offset]&fill)!=0? B1 : B0;
            offset+=step;
        }
        getTC();
    }

    /**
     * Same test as the non-TDC match but at stride 4 for interleaved bits.
     */
    private boolean BarkerMatch(byte[] iwords, int offset, int fill){
     return (iwords[offset + 0] & fill) != 0 &&
            (iwords[offset + 4] & fill) != 0 &&
            (iwords[offset + 8] & fill) != 0 &&
            (iwords[offset + 12] & fill) == 0 &&
            (iwords[offset + 16] & fill) == 0 &&
            (iwords[offset + 20] & fill) != 0 &&
            (iwords[offset + 24] & fill) == 0 &&
            offset>=4 && (iwords[offset - 4] & fill) != 0 &&
            offset>=8 && (iwords[offset - 8] & fill) != 0 &&
            offset>=12 && (iwords[offset - 12] & fill) != 0;
        }

  }
