package nxm.dsp.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.Primitive;

/***************************************************************************

  Class:         fsvi 

  Description:   Primitive process

  Defaults:      /MAG:           account for FS mag if I is complex, or FS is input

***************************************************************************/
public class fsvi extends Primitive {
  public static  final String  modeList =  "Integrate,Average,Exponetial,Maximum";
  public static  final int     M_INT    = 1;
  public static  final int     M_AVG    = 2;
  public static  final int     M_EXP    = 3;
  public static  final int     M_MAX    = 4;
  
  
  private DataFile ho, hi;
  private Data dbi, dbo, dbf;
  private int mag, frame, nblk, iblk, mode;
  private double pri, delx, size, factor;
  private boolean in2d, cxm, out1d;
  

  public int open () {

    hi = MA.getDataFile ("IN", "1000,2000", "S#,C#", 0);
    hi.open (131072);
    in2d = (hi.typeClass == 2);
    cxm  = hi.spa == 2;

    // parse parameters
    //
    delx = hi.getXDelta ();
    size = hi.getSize ();
    nblk = MA.getL ("BLOCKS");
    pri  = MA.getD ("PRI");
    mode = MA.getSelectionIndex  ("MODE","Integrate,Average,Exponetial,Maximum",0);

    
    // emulate m_outputmag
    //
    mag  = MA.getL ("/MAG", cxm ? 1 : 0);
    // /1D defaults to on when BLOCKS is negative, that is when all input goes into one block.
    out1d = MA.getState ("/1D", (nblk < 0));


    // size1 is frame length, out1d is blocks across rate dimension
    //
    if      (pri > 0.)    frame = (int) Math.round (pri/delx);
    else if (pri < 0.)    frame = (int) Math.max   (1.,-pri);
    else if (in2d)        frame = hi.getSubSize(); //freq, sub frame.
    else M.error ("Illegal PRI value = " + pri);

    // user wants to use the entire dataset, likely for frequency resolution.
    //
    if (in2d) size *= frame;
    // A negative BLOCKS takes every whole frame of the input as a single block.
    if (nblk<0) nblk  = (int)Math.floor(size / frame);


    // blk 
    //
    factor = 1. / nblk;           // for size normalization
    // Exponential mode writes after every frame once the first block fills, so the output row rate
    // is per frame, not per block.
    int nblko = (mode == M_EXP) ? 1 : nblk;
    size = Math.floor(size/frame/nblko);  // vectors

    // open output...
    //
    ho  = MA.getDataFile ("OUT", hi, 0);

    // set up rate output with one block per frame
    //
    if (in2d) {

      ho.setYDelta  (hi.getYDelta() * nblko);// if nblk <0 use of 1D should be suggested

    } else {

      ho.setType    (2000);
      ho.setSubSize (frame);
      ho.setYStart  (hi.getXStart());
      ho.setYDelta  (delx * frame * nblko);
      ho.setYUnits (1);
      ho.setXStart (0);
    }
    ho.setSize    (size);
    
    // size2 is time, type is freq
    //

    byte dtype  = (byte) 'F';
    ho.setFormatType (dtype);
    if (mag>0)  ho.setFormatMode ((byte) 'S');
    ho.open (131072);
    
    // buffers
    //
    int fsi = (in2d && (frame == hi.getSubSize())) ? 1 : frame;

    dbi = hi.getDataBuffer (fsi , dtype);
    dbo = ho.getDataBuffer (1, dtype); 
    dbf = ho.getDataBuffer (1, dtype); 
    iblk = 1;

    return (0);
  }

  public int process () {

    // read one frame
    //
    int n = hi.read (dbi);
    if (n<0) return (9);
    if (n==0) return (-1);      // an empty pipe gives no frame yet
    
    if (mag == 2)     DataOp.mag2 (dbi ,dbf); 
    else if (mag==1)  DataOp.mag  (dbi ,dbf);
    else dbf=dbi;

    // Exponential averaging: new = factor*input + (1-factor)*old; with nblk 4 each new frame
    // weighs 0.25.
    if (mode == M_EXP && iblk > 1) {
      DataOp.scale (dbf, dbf, frame, factor);
      DataOp.scale (dbo, dbo, frame, 1.0 - factor);
    }
    
    // add into blocks
    //
    if (iblk==1) DataOp.copy (dbf,dbo);
    else if (mode == M_MAX) DataOp.max (dbf,dbo,dbo);
    else                    DataOp.add (dbf,dbo,dbo);
    
    // write out frame
    //

    if (++iblk > nblk) {

      // Only Average divides the block sum by nblk; Integrate keeps the sum.
      if (mode == M_AVG) DataOp.scale (dbo, dbo, frame, factor);
      ho.write (dbo);
      // Exponential mode does not reset iblk, so it goes on writing every frame after the first
      // nblk.
      if (mode != M_EXP) iblk = 1;
    }

    return (0);
  }

  public int close () {
    if (out1d) ho.setFS(0);
    hi.close ();
    ho.close ();
    return (0);
  }
  
  public int   getBlock () { return (nblk); }
  public double getPRI  () { return (pri);  }
  
  public void setBlock (int value) {
    nblk = value;
    factor = 1. / nblk;           // for size normalization
  }
  
  public void setPRI (double value) {
    if (value == pri) return;
    MA.put ("PRI", "" + value); setState (7);
  }
}
