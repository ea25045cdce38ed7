package nxm.dsp.prim;

import nxm.sys.inc.Chainable;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MPULib;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;

//////************************************************************
//////--------------------DEMOD Primitive------
////////***********************************************************
//// Demod is a wrapper for the Demod MPULib.
////
////Keyword parameters:
//// IN, OUT, MODE
////Internal keywords and defaults:
//// /LUT, /ALG, /FREQOUT, /TL
////
///////*****************************************************************
public class demod extends Primitive implements Chainable
{
  public String modeList, algList;

  private int mode, alg;
  private int tl = 4096;

  private DataFile hi, ho, hlut;
  private Data dbi, dbo;
  private MPULib dm;

  //**********************************************************
  //// opens the files and sets up the demodulation library
  //////**********************************************************
  public int open()
  {
    // Default inputs
    hi = MA.getDataFile("IN", "1000", "C#", 0);
    hi.open();
    ho = MA.getDataFile("OUT", hi, 0);
 	// Output is written in scalar mode even though the input is complex.
 	ho.setFormatMode( (byte)'S' );
    ho.open();

    dm = MPULib.forName( "Demod", MA );

    modeList = dm.getS( "MODULATIONS" );
	mode = MA.getChoice( "MODE", modeList, 0);
	dm.set( "MODULATION", mode );

	hlut = MA.getDataFile( "/LUT", "2000", "SI", 0 );
	hlut.open(64);

    boolean lut = hlut.isOpen();
	if( lut )
	  {
		int nlut = (int)hlut.size;
        int flags = hlut.keywords.getL( "FLAGS", 0 );
		Data dlut = hlut.getDataBuffer( nlut );
		hlut.read( dlut );
		dm.set( "LUT", dlut );
		dm.set( "LUTFLAGS", flags );
		hlut.close();
	  }
	else
	  {
	// get algorithm
	algList = dm.getS( "ALGORITHMS" );
	alg = MA.getChoice("/ALG", algList, 0 );
	  dm.set( "ALGORITHM", alg );
	  // Algorithms numbered above 1 use integer buffers, as the lookup table path does.
	  lut = (alg > 1);
	  }

    double fullScale = 1.0;
	// Full scale follows the output integer range: 65536 for 'I' and 2^32 for 'L'. Floating output
	// stays at 1.
	if( ho.getFormatType() == 'I' ) fullScale = 65536;
	else if( ho.getFormatType() == 'L' ) fullScale = 4294967296.0;

    if ( MA.getState( "/FREQOUT" ) )
    {
      if (hi.getFormatType() != 'F' && hi.getFormatType() != 'D')
        M.warning( "Can not use frequency scale for non-Float data types" );
      else
        fullScale *= 1./hi.getXDelta();
    }

	dm.set( "FULLSCALE", fullScale );

	// Opened only after every setting above has been passed to the library.
	dm.open();

    tl = MA.getL( "/TL", tl );
	byte dtype = lut?(byte)'I':(byte)'F';
    dbi = hi.getDataBuffer( tl, dtype );
    dbo = ho.getDataBuffer( tl, dtype );

    return 0;
  }

  ///*******************************************************//
  //// process calls
  ////  One call from processor, passing of "Data" objects
  ///********************************************************//
  public int process()
  {
  int n;	

    // read
    n = hi.read( dbi );
    // End of input returns 9 to finish.
    if( n<0 ) return 9;
    // An empty pipe gives nothing yet; the library is not called, so its first block is real data.
    if( n==0 ) return -1;
    // tl is the output buffer's capacity, and only the n values returned are written.
    n = dm.process( dbi.buf, n, dbo.buf, tl );
 
    //write
    ho.write( dbo, n );
 
    return 0;
  }

  //// Clean up after we are done.
  public int close()
  {
    dm.close();
    hi.close();
    ho.close();
    return 0;
  }

  public void setMode( String value )
  	{ setMode( Parser.find( modeList, value, mode ) ); }
  
  public String getMode() { return Parser.get( modeList, mode ); }

  private void setMode( int mode )
  { this.mode = mode; dm.set( "MODULATION", this.mode ); }

  public Object getNextLink()
  {
    return dm;  // chain to the demodulation library
  }

  public Object getPrevLink()
  {
    return null;
  } 
}
