package nxm.ice.prim;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Time;

public class icediff extends Primitive
{
  private DataFile hd;        // output host file
  private DataFile h1;        // input host file 1
  private DataFile h2;        // input host file 2
  private Data dd;            // output data buffer
  private Data d1;            // input data buffer 1
  private Data d2;            // input data buffer 2
  private boolean all;        // true to show all diffs (/ALL)
  private boolean sync;       // true if stream offset computed
  private int diffs;          // total no. of diffs found
  private int maxSeek;        // max abs seek offset (/SEEK)
  private int maxShow;        // max no. of diffs to show (/SHOW)
  private int maxChk;         // max no. of samples to difference (/MAXCHK)
  private int find;           // find and display match locations (/FIND)
  private int mask;           // mask applied before difference (/MASK)
  private double offset = 0;  // stream 1 offset
  private double total = 0;   // total samples differenced

  /**
  * Pre-process to initialize.
  * @return return code
  */
  public int open()
  {
    h1 = MA.getDataFile("IN1", "1000,2000", "S#,C#", 0);
    h1.open();
    h2 = MA.getDataFile("IN2", "1000,2000", "S#,C#", 0);
    h2.open();
    maxChk = MA.getL("/MAXCHK", -1);
    maxSeek = MA.getL("/SEEK", 64);
    maxShow = MA.getL("/SHOW", 16);
    find = MA.getL("/FIND", -1);
    mask = MA.getL("/MASK", -1);
    all = MA.getState("/ALL");
    // /ALL skips the alignment search and counts samples from the first buffer.
    sync = all;
    h1.getFormatType();
    if( h1.getXDelta() != h2.getXDelta() )
      M.warning("File xdeltas do not match");
    if( h1.getXUnits() != h2.getXUnits() )
      M.warning("File xunits do not match");
    // Both inputs are read in one promoted type, so their bytes can be compared directly.
    byte ft3 = Data.promoteType(h1.getFormatType(), h2.getFormatType());
    hd = MA.getDataFile("OUT", h1, 0);
    hd.setFormatType(ft3);
    hd.open(2|0x40);
    if( h1.typeClass == 2 )                // if spectrum,
      { h1.setDFS(0); h2.setDFS(0); hd.setDFS(0); } // create a time series
    // xfer is in atoms, is at least 1, and is capped by /MAXCHK. /TL still overrides it.
    xfer = Math.max(1, (int)(bufSize/hd.dbpe));
    if( maxChk > 0 && maxChk < xfer )
      xfer = maxChk;
    xfer = MA.getL("/TL", xfer);
    d1 = h1.getDataBuffer(xfer, ft3);
    d2 = h2.getDataBuffer(xfer, ft3);
    dd = hd.getDataBuffer(xfer, ft3);
    return(0);
  }

  /**
  * Process data.
  * @return return code
  */
  public int process()
  {
    // The position before the read is the stream 1 sample number used in reports and in the
    // /MAXCHK limit.
    offset = h1.seek();
    if( maxChk > 0 && offset >= maxChk )    // if maxChk limit exceeded,
      return(9);
    int n1 = h1.read(d1);                   // else read input 1
    if( n1 <= 0 ) return(9);                // if error, then done
    int n2 = h2.read(d2);                   // read input 2
    if( n2 <= 0 ) return(9);
    int nx = Math.min(n1, n2);
    // Buffers read during alignment or before it are not counted in total.
    if( sync ) total += nx;
    if( find > 0 )                          // search for pattern match,
      {
      for( int i=0; i<nx-find; i++ )
        {
        // checkBytes adds to the shared diffs counter, so it is cleared before each trial match.
        diffs = 0;
        checkBytes(d1, d2, 0, i, hd.bpa, find, false);
        if( diffs == 0 )
          M.info("Found pattern match at offset="+((long)h2.seek()-nx+i));
        }
      // Only file 1 is rewound, so each buffer of file 2 is searched for the first find atoms of
      // file 1.
      h1.seek(0);                           // reset
      }
    else if( !sync )                        // if not synced, then sync,
      {
      // seek is maxSeek, or less if 3*maxSeek atoms do not fit in the buffers. It marks that no
      // match was found, since the loop index stops at seek-1.
      int seek = Math.min(maxSeek, (Math.min(d1.buf.length, d2.buf.length)-8)/(3*Math.max(1, hd.bpa)));
      int os = seek;                        // find time domain offset (my xcor)
      for( int i=0; i<seek; i++ )
        {
        // The window starts seek atoms in so that a negative shift stays inside d2. Each test
        // reaches up to 3*seek atoms into each buffer.
        checkBytes(d1,d2, seek, seek+i, hd.bpa, seek, false);
        if( diffs == 0 )
          { os = i; break; }
        diffs = 0;
        checkBytes(d1,d2, seek, seek-i, hd.bpa, seek, false);
        if( diffs == 0 )
          { os = -i; break; }
        diffs = 0;
        }
      if( os == seek )                      // if none found
        { M.warning("No correlation found"); os = 0; }
      else if( os != 0 )                    // if non-zero match
        M.warning("Files appear to be offset by "+os+" samples");
      if( os == 0 )                         // no offset error,
        { h1.seek(0); h2.seek(0); }         // clear offsets
      else                                  // non-zero offset
        { h1.seek(maxSeek); h2.seek(maxSeek+os); } // apply align offset
      sync = true;                          // data synced
      // Both files were just repositioned, so the next call rereads aligned data instead of
      // comparing this buffer.
      return(0);                            // after sync, read again
      }
    else                                    // compare after alignment
      checkBytes(d1, d2, 0, 0, hd.bpa, nx, true);
    return(0);
  }

  /**
  * Post-process finish.
  * @return return code
  */
  public int close()
  {
    MR.put(MA.getU("/STAT"), diffs);
    M.info("Total of "+diffs+" differences found in "+total+
      " samples at "+Time.toString(Time.current()));
    h1.close();
    h2.close();
    hd.close();
    return(0);
  }

  /**
  * Display long integer as hex.
  *
  * @param n integer to display
  * @return hex formatted long value
  */
  private String l2x(int n)
  {
    return( Convert.l2x(n) );
  }

  /**
  * Display d.p. integer as hex.
  *
  * @param n long to display
  * @return hex formatted value
  */
  private String x2x(long n)
  {
    byte[] b = new byte[8];
    Convert.packX(b, 0, n);
    return( Convert.bb2hex(b, 0, 8) );
  }

 /**
  * Compare binary arrays and report diffs.
  *
  * @param b1 first byte array
  * @param b2 second byte array
  * @param o1 offset into b1
  * @param o2 offset into b2
  * @param bpa bytes per atom
  * @param n no. of arrays to compare
  * @param show true to show diffs
  */
  private void checkBytes(Data b1, Data b2, int o1, int o2, int bpa,
    int n, boolean show)
  {
    byte[] a1 = b1.buf;
    byte[] a2 = b2.buf;
    if( bpa < 0 )
      {
      // A negative bpa means packed bits per atom. For example, bpa=-1 and n=64 gives 8 bytes to
      // compare.
      n = (-bpa*n)/8;                      // adjust sample count for bits
      bpa = 1;                             // packed bits, use byte
      }
    int base1 = o1*bpa;                    // start offset of subarray
    int base2 = o2*bpa;
    int limit = n *bpa;                    // ending offset
    // Bytes are compared in 4- or 8-byte words, not atoms, so one counted diff may span several
    // atoms. For example, with bpa=2 and n=16, limit=32 gives 8 words of 4 bytes.
    int step = bpa > 4 ? 8 : 4;
    for( int i=0; i<limit; i+=step)
      {
      // skip words that match
        {
        if( mask == -1 )
          {
          boolean match = true;            // assume bytewise match
          for( int j=0; j<step && i+j<limit; j++ )
            {
            if( a1[base1+j] != a2[base2+j] )
              match = false;
            }
          if( match )
            { base1 += step; base2 += step; continue; }
          }
        else
          {
          int p1 = Convert.unpackL(a1, base1);
          int p2 = Convert.unpackL(a2, base2);
          if( (mask&p1) == (mask&p2) )
            { base1 += step; base2 += step; continue; } // ignore masked bits
          }
        }
      diffs++;
      // /ALL prints every diff, while otherwise only the first maxShow diffs are shown.
      if( all || (show && diffs <= maxShow) )
        {
        // This is the sample index in stream 1. For example, with offset=1000, i=24 and bpa=8,
        // where=1003.
        long where = (long)(offset+(i/bpa));
        if( step == 8 )
          {
          long p1 = Convert.unpackX(a1, base1);
          long p2 = Convert.unpackX(a2, base2);
          M.info(" b1="+x2x(p1)+" b2="+x2x(p2)+" xor="+x2x(p1^p2)+
            " at "+l2x((int)where)+" or "+where);
          }
        else
          {
          int p1 = Convert.unpackL(a1, base1);
          int p2 = Convert.unpackL(a2, base2);
          M.info(" b1="+l2x(p1)+" b2="+l2x(p2)+" xor="+l2x(p1^p2)+
            " at "+l2x((int)where)+" or "+where);
          }
        }
      base1 += step; base2 += step;
      }
  }

}
