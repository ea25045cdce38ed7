package nxm.ice.lib;

public class IceGPS extends IceIOM {
  public static int lvco,loff,mode,calib,dfvco,dpvco,cvco,acc_off,acc_dif,acc_sav,nos,dop,sog,count,week,sow,alt,lat,lon,mrev,debug,mindop;

  public static void run() {
    int ctrl;
    loff    = 0;
    lvco    = 0x94_00_00_00;
    mode    = 0;
    dop     = 10;
    sog     = 100;
    nos     = 0;
    count   = 0;
    mindop  = 0x10;
    awBus(0x10000,1);  // clear pps status
    awBus(0x80000,22);
    mrev    = (arMem(8) >> 24) & 0xFF; // remember revision
    lvco    = mrev > 1 ? 0x94_00_00_00 : 0x88_00_00_00; 
    for (int i=1;;i++) {
      awMem(HBT,i); // livecount
      if (mode==0 && i>0 && i<1000) continue;
      ctrl = getStatus(); // get pps status
      int tenths = ctrl >> 28;
      tenths &= 7;          // tenths field of the status
      if (tenths==0) { // new second...
        awMem(0x100,0); // reset last NEMA to zero
      }
      if (tenths==1) { // tick found
        processTick(ctrl);
        while (getStatusTenths() == 1) udelay(10);
      }
      if (tenths==3) { // $ NEMA found
        processNEMA(ctrl);
        while (getStatusTenths() == 3) udelay(10);
      }
    }
  }

  public static int getStatus() { return arBusSync(0x10000); }

  public static int getTenths(int status) { return (status >> 28) & 7; }

  public static int getStatusTenths() { return getTenths(getStatus()); }

  public static void processTick(int ctrl) {
    int cyc = ctrl & 0x0FFFFFFF;
    // The capture field is 28 bits; values above 80,000,000 are taken as a tick that came early,
    // so the offset wraps to a negative count, e.g. 159,999,000 becomes -1,000.
    if (cyc > 80_000_000) cyc -= 160_000_000;
    awMem(0x01C,ctrl);          // store capture register
    int   smem = arMem(0x008);     // status word
    int   toff = (smem >> 8) & 0xFF; // time offset
    int   tres = (smem >> 16) & 0xFF; // narrow search averaging count
    mrev = (smem >> 24) & 0xFF;       // module rev
    // checkpoint requested?
    if ((smem & 0x80) != 0) { // latch a checkpoint on this cycle
      final int ocmd = arMem(0x00C); // get checkpoint command
      // A nonzero checkpoint command replaces the loop value; either way the mode moves to 8,
      // which none of the search branches handle.
      if (ocmd!=0) { lvco = ocmd; count = -4; } // latch checkpoint loop
      mode = 8; awMem(0x00C,0); // zero command register
    }
    // wide search requested?
    if (mode==0 && (smem & 8) != 0) { count = -4; mode = -1; } // wide search
    // check for a time jump
    int doff = cyc - toff;
    // In fine-tune mode an offset beyond ±1600 counts as a time jump; setting count to -4 restarts
    // sampling and reloads the saved locked value below.
    if (mode==6 && (doff > 1600 || doff < -1600)) count = -4; // GPS clock jumped
    // update values
    int daccdif = doff - loff; // change in offset since last tick
    if (count<=-4 && mode==6) { lvco = cvco; } // restore last locked vco value


    // restarting the count, clear pps status
    if (count<=-4 ) awBus(0x10000,1);
    // store samples in memory
    if (count>=0 && count<64) {
      setOff(count,doff);
      setDif(count,daccdif);
    }
    count++; // increase cycle count
    // enough satellites and a good dop: start narrow search
    if (nos>6 && dop<mindop && mode==0) { mode = 1; count = -4; } // search narrow
    if (mode>0 && (nos<3 || dop>mindop)) { // too few sats or dop too high
      mode = 0; // search wide
    }
    // Modes 1..4 wait for tres samples, then step lvco by the summed drift; mode 2 means a small
    // step and each quiet pass raises the mode, so three quiet passes after a small step reach
    // mode 6 and save cvco.
    if (mode>=1 && mode<=4 && count>=tres) { // narrow search
      acc_dif = getAccDif(tres);
      dpvco = 0;
      if (acc_dif>40 )      { dpvco = -0x100; mode = 1; }
      else if (acc_dif>20 ) { dpvco = -0x80; mode = 1; }
      else if (acc_dif>2 )  { dpvco = -0x10; mode = 2; }
      else if (acc_dif<-40) { dpvco = 0x100; mode = 1; }
      else if (acc_dif<-20) { dpvco = 0x80; mode = 1; }
      else if (acc_dif<-2 ) { dpvco = 0x10; mode = 2; }
      else { if(++mode>4) {
             cvco = lvco;
             mode = 6; }
      }
      // Steps are in the upper 16 bits because only lvco >> 16 is written to the pwm register,
      // e.g. dpvco 0x10 moves the pwm value by 16.
      lvco += dpvco << 16;
      count = -4;
    } else if (mode==6 && count>=0) { // fine tune
      acc_off = getAccOff(1);
      acc_dif = getAccDif(1);
      dpvco = 0;
      // Fine tune only moves when the offset and its drift share a sign, so an offset already
      // shrinking is left alone.
      if (acc_off>0 && acc_dif>=0) dpvco = -2;
      if (acc_off<0 && acc_dif<=0) dpvco = 2;
      lvco += dpvco << 16;
      count = 0;
    } else if (mode < 0 && count>0) {
      count = 0;
    }
    // set last
    loff = doff;
    awBus(0x40000,lvco >> 16); // set pwm value to all cards

    // write state to memory
    awMem(0x020,
         (mode << 24)
        |((count & 0xff) << 16)
        |(dop << 8)
        |nos
    );
    awMem(0x024,ctrl);
    awMem(0x028,doff);
    awMem(0x02C,daccdif);
    awMem(0x030,acc_off);
    awMem(0x034,acc_dif);
    awMem(0x038,lvco);
    awMem(0x03C,calib);
    awMem(0x040,dpvco);
    awMem(0x044,dfvco);
  }

  public static void setOff(int off,int val) { awMem(0x200+(off<<2),val); }

  public static int getAccOff(int tres) {
    int res = 0;
    for (int i=0;i<tres;i++) res += arMem(0x200+(i<<2));
    return res;
  }

  public static void setDif(int off,int val) { awMem(0x300+(off<<2),val); }

  public static int getAccDif(int tres) {
    int res = 0;
    for (int i=0;i<tres;i++) res += arMem(0x300+(i<<2));
    return res;
  }

  public static void copyNEMA(int len) {
    final int s = 0x100;
    // The marker goes 1 then 2 so a reader can tell a half-written record from a finished one.
    awMem(s,1); // mark record as being updated
    awMem(s+0x004,(week<<16)
                 |(dop<<12)
                 |((mode & 0xF)<<8)
                 |nos
    );
    awMem(s+0x008,sow);
    awMem(s+0x00C,alt);
    awMem(s+0x010,lat);
    awMem(s+0x014,lon);
    awMem(s+0x018,len);
    awMem(s,2); // mark record as complete
  }

  public static void processNEMA(int stat) {
    final int base = 0x20000;
    int e,p;
    p = base;
    while(p<0x20400) {
      e = checkLine(p);
      if (e==0) break;
      p = e;
    }
    // The length excludes the byte where parsing stopped.
    int nema_len=p-1-base;
    copyNEMA(nema_len);
  }

  public static int parseDec(int p,int e,int precision) {
    int result = 0;
    int pow10  = 0;
    int neg    = 0;
    int have   = 0;
    // After a decimal point, parsing stops once precision digits are read, e.g. "12.3456" with
    // precision 4 gives 123456, and with precision 0 it stops at the point, giving 12.
    for(;p<e && have==0;p++) {
      int ch = arBus(p);
      if (ch==0x2E) { pow10 = 1;   } // .
      else if (ch==0x2B) {} // +
      else if (ch==0x2D) { neg=1;   } // -
      else if (ch>=0x30 && ch<=0x39) { // 0-9
        result *= 10;
        result += ch - 0x30;
        if (pow10>0) precision--;
      } else {
        break;
      }
      if (pow10>0 && precision<=0) have=1;
    }
    for (;precision>0;precision--) result *= 10; // pad missing decimals
    if (neg>0) result *= -1;
    return result;
  }

  // parses one sentence and returns the start of the next one (0 at end of block)
  public static int checkLine(int p) {
    int dl;
    int foff=0, foff2=0;
    int r = arBus(p+3);
    if (r==0x52 && (arBus(p+4)==0x4D) && (arBus(p+5)==0x43) ) { // RMC
      // RMC _______________________
      foff = nextField(p,7);
      foff2 = nextField(foff,1);
      sog = parseDec(foff,foff2,0);
      awMem(0x06C,sog);
      p = foff;
    } else if (r==0x47 && arBus(p+4)==0x47 && arBus(p+5)==0x41) { // GGA
      // GGA _______________________
      foff = nextField(p,2); // lat
      foff2 = nextField(foff,1);
      lat = parseDec(foff,foff2,4);
      // north or south ?
      if (arBus(foff2)==0x53) lat *= -1; // negative on south
      awMem(0x050,lat);
      foff = nextField(foff2,1);
      foff2 = nextField(foff,1);
      lon = parseDec(foff,foff2,4);
      // east or west ?
      if (arBus(foff2)==0x57) lon *= -1; // west
      awMem(0x054,lon);
      foff = nextField(foff2,4);
      foff2 = nextField(foff,1);
      alt = parseDec(foff,foff2,2);
      awMem(0x058,alt);
      p = foff;
    } else if (r==0x47 && arBus(p+4)==0x53 && arBus(p+5)==0x41) { // GSA
      // GSA _______________________
      foff = nextField(p,15);
      foff2 = nextField(foff,1);
      dop = parseDec(foff,foff2,0);
      // Dop is capped at 0xF so it fits the 4-bit field in the record written by copyNEMA.
      if (dop>0xF) dop = 0xF;
      awMem(0x05C,dop);
      p = foff;
    } else if (r==0x47 && arBus(p+4)==0x53 && arBus(p+5)==0x56) { // GSV
      foff = nextField(p,3);
      foff2 = nextField(foff,1);
      nos = parseDec(foff,foff2,0);
      awMem(0x060,nos);
      p = foff;
    } else if (r==0x4C && arBus(p+4)==0x59 && arBus(p+5)==0x54) { // LYT
      // LYT _______________________
      int tm=0, d=0, m=0, y=0;
      foff = nextField(p,1); // set pointer (time)
      foff2 = nextField(foff,1); // set pointer
      dl = foff2 - foff; // #digits in time field
      // The time digits hhmmss are weighted as seconds, e.g. 123045 gives
      // 10*36000+2*3600+3*600+0*60+4*10+5 = 45045.
      if (dl>=6) { tm = (arBCD(foff,5)+(arBCD(foff,4)*10)+(arBCD(foff,3)*60)+(arBCD(foff,2)*600)+(arBCD(foff,1)*3600)+(arBCD(foff,0)*36000));  }
      foff = foff2; // set pointer (date)
      foff2 = nextField(foff,1); // set pointer
      dl = foff2 - foff; // #digits in date field
      if (dl>=6) {
         d = ((arBCD(foff,0)*10)+arBCD(foff,1));
         m = ((arBCD(foff,2)*10)+arBCD(foff,3));
         y = ((arBCD(foff,4)*10)+arBCD(foff,5));
      }
      // A zero time or year means the field was short or missing, and the time registers are left
      // unchanged.
      if (tm!=0 && y!=0) processIRB(y,m,d,tm);
      foff = nextField(foff,2); // set pointer (week)
      foff2 = nextField(foff,1); // set pointer
      week = parseDec(foff,foff2,0);
      // Modules with rev 1 or lower report the week one rollover back, so 1024 is added.
      if (mrev<=1) week += 1024;
      awMem(0x064,week);
      p = nextField(foff2,1); // set pointer (seconds of week)
      // Seconds of week is parsed from the week field end, keeping 3 decimals, e.g. "345600.500"
      // gives 345600500.
      sow = parseDec(foff2,p,3);
      awMem(0x068,sow);
    } else if (r==0x4C && arBus(p+4)==0x59 && arBus(p+5)==0x53) { // LYS
      return 0; // end of block
    }
    return nextLine(p,200);
  }

  public static void processIRB(int y,int m,int d,int tm) {
     int n, tod=0, dby=0;
     int doy = getDoY(d,m,y);
     awMem(0x010,y);
     awMem(0x014,doy);
     awMem(0x018,tm);
     // roll value by one second
     tm++;
     // One second is added because the value is written ahead of the next tick; a rollover past
     // midnight moves to the next day without wrapping the year.
     if (tm >= 86_400) { doy++; tm -= 86_400; }
     // Sod is written shifted left by 8 bits.
     int sod = tm<<8; // seconds of day
     // convert seconds of day into BCD time of day
     n=0; while (tm>=36000) { tm -= 36000; n++; } tod |= n<<23;
     n=0; while (tm>=3600)  { tm -= 3600;  n++; } tod |= n<<18;
     n=0; while (tm>=600)   { tm -= 600;   n++; } tod |= n<<14;
     n=0; while (tm>=60)    { tm -= 60;    n++; } tod |= n<<9;
     n=0; while (tm>=10)    { tm -= 10;    n++; } tod |= (n<<6) | (tm<<1);
     // BCD day of year
     n=0; while (doy>=100) { doy -= 100; n++; } dby |= n<<4;
     n=0; while (doy>=10)  { doy -= 10;  n++; } dby |= n;
     // The units digit of day of year goes into tod at bit 27, the hundreds and tens into dby.
     tod |= doy<<27;
     // BCD year
     n=0; while (y>=10) { y -= 10; n++; } dby |= (n<<18) | (y<<13);
     awBus(0x20000,tod);
     awBus(0x20004,dby);
     awBus(0x20008,sod);
  }

  // next line starts with $, # or '\0'
  public static int nextLine(int p,int mx) {
    int e=p+1;
    // The scan stops at the next '$' or '#', at a zero byte, or after mx bytes, so a block with no
    // terminator still ends.
    while (arBus(e)!=0x24 && arBus(e)!=0x23 && arBus(e)!=0x00 && mx>0) {
      e++;
      mx--;
    }
    return e;
  } // end of next line

  public static int findChar(int p,int e,int ch) {
   while (e>p && arBus(p)!=ch) p++;
   return p;
  } // end of find char

  public static int arBCD(int p, int off) {
     return arBus(p+off)-0x30;
  }

  public static int nextField(int p,int off) {
    while (off>0) {
      int c = arBus(p++);
      if (c==0x2C) off--; // ","
      if (c==0x2A) off--; // "*"
      // A zero byte ends the scan before all separators are counted, leaving p one past the zero.
      if (c==0x00) break; // EOS
    }
    return p;
  }

  public static int getDoY(int dd,int mm,int yyyy) {
    int doy=dd;
    if (mm>1)  doy+=31;  // JAN=31
    if (mm>2)  doy+=28;  // FEB=28
    if (mm>3)  doy+=31;  // MAR=31
    if (mm>4)  doy+=30;  // APR=30
    if (mm>5)  doy+=31;  // MAY=31
    if (mm>6)  doy+=30;  // JUN=30
    if (mm>7)  doy+=31;  // JUL=31
    if (mm>8)  doy+=31;  // AUG=31
    if (mm>9)  doy+=30;  // SEP=30
    if (mm>10) doy+=31;  // OCT=31
    if (mm>11) doy+=30;  // NOV=30
    if (mm>2) { // LEAP?
       // Every year divisible by 4 is taken as a leap year.
       if ((yyyy & 3)==0) doy++;
    }
    return doy;
  }

  // get decimal powered BCD = bcd<<shift_offset
  public static int addBCD(int p,int dec,int shift) {return (p | (dec<<shift));  }

}
