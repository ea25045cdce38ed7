/*
 * Layer1D plots one-dimensional file data as line traces for the plot manager. setFile reads the
 * file's header and the plot options to set the frame, the lines per buffer and the data buffer,
 * and process converts that buffer into the float array fbuf. findRange and findFullRange derive
 * the buffered and whole-file x/y bounds, and draw clips fbuf to the visible x range and passes
 * strided slices of it to MP.drawLine. In mode 6 fbuf holds interleaved x,y pairs; in mode 5 each
 * point holds spa values, and each value is drawn as its own trace.
 */
package nxm.sys.libg;

import java.awt.Color;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;

public class Layer1D extends Layer
{
   /**
    * Float copy of the layer data, rebuilt by process on each call and read by the range, draw and
    * lookup methods.
    */
   @InternalUseOnly
   protected float[] fbuf;

   /**
    * Set only for typeClass 1 files whose x units equal 1.
    */
   protected boolean xIsTime = false;

   public Layer1D()
      { super("1D"); }

   protected void init(plot mgr, String name, int ord, Layer base)
   { 
      super.init(mgr, name, ord, base);
      // The layer order number picks the line color.
      getLine().setColor(ord);
      // Plot type ID 5 or 6 changes the line style and ID 2 only warns; any other ID keeps the
      // default line.
      switch (mgr.getPlotTypeID())
      {
         case 2:
           warning("Cannot Raster 1D files, use file{fs=size} to set frame size.");
            break;
         case 5:
            getLine().setType(Line.POINT);
            break;

         case 6:
            getLine().setType(Line.DOT);
            break;
      }
   }

   public boolean setFile(PlotFile pf, Table tab, Args MA)
   {
      setFile(pf);
      setXAxis(pf.getXStart(), pf.getXDelta());

      if (typeClass == 1)
      {
         // Caps the total at 10,000,000 elements; e.g. a 100000-element file gives fs 32768 and
         // lps 1, a 32768-element buffer, and isPaged true because 32768 < 100000.
         int ts = (int)Math.min(pf.getSize(), 10000000);
         int fs = MA.getL("/FS", Math.min(ts, 32768));
         setFrame(fs);
         int lps = MA.getL("/LPS", 1);
         setSize(lps);
         setData(pf.getDataBuffer(fs * lps));
         isPaged = ! realtime && fs*lps < ts;
         xIsTime = pf.getXUnits() == 1;
         setTimeAlign(MA.getState("/TIMEALIGN", false));
      }
      else if (typeClass == 2)  // 2D on scan line
      {
         ncolors = MA.getL("NC", 32);
         cmap = MA.getSelectionIndex("CMAP", 
             "GrayScale,Ramp,XRamp,Wheel,Terrain,Multi,T5Layer,MapLine,"
             + "Grid,Spectrum,XDatalist", 6);
         colors = MColor.getColorMap(cmap, ncolors); 
         setFrame(pf.getXFrame());     
         int lps = MA.getL("/LPS", 1);
         // An LPS of -1 reads every line of the file into a single buffer.
         if (lps == -1)
            lps = (int)pf.getSize();
         setSize(lps);
         setData(pf.getDataBuffer(lps));
         isPaged = false;
         setYUnits(0);  
      }
      else
        return false;
      return true;
   }

   public void process()     // generate data arrays and ranges ...
   { 
      ndata = 0;
      if (data == null)
         return;
      // ndata is data.size times data.ape, the number of values converted into fbuf.
      ndata = data.size * data.ape;
      fbuf = data2fa(data, ndata, fbuf, 0, MP.mode);
   }

   public void findRange()
   {   
      double a, b;
      // A frame of zero falls back to ndata, so the x range spans all converted data.
      if (frame == 0)
         frame = ndata;
      x1 = xstart;
      // E.g. xstart 10, xdelta 0.5 and frame 5 give x2 12; a negative xdelta makes x1 > x2, which
      // the swap below fixes.
      x2 = xstart + (frame - 1) * xdelta;
      if (x1 > x2)
      {
         a = x1;
         x1 = x2;
         x2 = a;
      }
      // The 0 to 1 y range stays in place when fbuf is null or empty.
      y1 = 0.0;
      y2 = 1.0;
      if (fbuf == null)
         return;
      if (fbuf.length == 0)
         return;
      int spa = pf != null ? pf.getMode() : 1;

      // Mode 6 scans x,y pairs, taking the x bounds from the first value of each pair and the y
      // bounds from the second, with a stride of at least 2.
      if (MP.mode == 6)
      {
         x1 = x2 = fbuf[0];
         y1 = y2 = fbuf[1];
         if (spa < 2)
            spa = 2;
         for (int ii = 2; ii < ndata * spa
               - 1 && ii < fbuf.length; ii += spa)
         {
            if (fbuf[ii] > x2)
               x2 = fbuf[ii];
            if (fbuf[ii] < x1)
               x1 = fbuf[ii];
            if (fbuf[ii + 1] > y2)
               y2 = fbuf[ii + 1];  
            if (fbuf[ii + 1] < y1)
               y1 = fbuf[ii + 1];
         }
      }
      else
      {
         y1 = y2 = fbuf[0];
         // Mode 5 counts every value of each point, ndata * spa, toward the y range.
         int elements = MP.mode == 5 ? ndata * spa : ndata;
         for (int i = 1; i < elements && i < fbuf.length; i++)
         {
            if (fbuf[i] > y2) y2 = fbuf[i];
            if (fbuf[i] < y1) y1 = fbuf[i];
         }
      }
      autoScale4FindRange(y1, y2);
   }

   public void findFullRange()
   {
      findFullRange(pf);
   }

   public void findFullRange(PlotFile pf)
   {   
      fx1 = x1;
      fx2 = x2;
      fy1 = y1;
      fy2 = y2;
      fz1 = z1;
      fz2 = z2;
      // When not realtime, the x range comes from the file rather than the buffer, so it covers
      // the whole file; a scan-line file spans one frame.
      if (pf != null && ! realtime)
      {
         fx1 = pf.getXStart();
         if (typeClass == 2)
            fx2 = fx1 + (pf.getXFrame() - 1) * pf.getXDelta();
         else
            fx2 = fx1 + (pf.getSize() - 1.0) * pf.getXDelta();
         if (fx1 > fx2)
         {
            double a = fx1;
            fx1 = fx2;
            fx2 = a;
         }
      }
   }

   public void draw(int mode)
   {
      super.draw(mode);
      if (ndata <= 0)
         return;
      int i1 = 0;
      int i2 = ndata;

      double startPos = xstart;
      if (typeClass == 1 && pf instanceof DataFile && pf.getUnits() == 1
         && isTimeAlign())
      {
         double startTime = pf.getTimeAt(xstart);
         Layer lay = MP.getBaseLayer();
         if (lay != null && lay != this && ((lay.pf instanceof DataFile)) && pf instanceof DataFile)
         {    // align to the base layer's position for this start time
            // The start position is moved only when the start time lies past MP.rx1.
            if (startTime > MP.rx1)
            {
               DataFile bdf = (DataFile)lay.pf;
               // The start is moved to the base layer's index for that time, scaled by the base
               // file's delta.
               startPos = bdf.getIndex(startTime, 1, 3) * bdf.getXDelta();
            }
         }
      }
      // A buffer of several lines draws at most one frame per trace.
      if (size > 0)
         i2 = Math.min(frame, ndata);
     
      
      // clip the index range to the visible x range
      if (MP.view < 9 && MP.mode != 6)
      {
         // E.g. xstart 0, xdelta 2, rx1 10 and rx2 20 give i1 5 and i2 12; the extra 2 points
         // carry the line to the right edge.
         if (xstart < MP.rx1)
            i1 = Math.max(0, (int)((MP.rx1 - xstart) / xdelta));
         if (xstart + ndata * xdelta > MP.rx2)
            i2 = Math.min(i2, (int)((MP.rx2 - xstart) / xdelta) + 2);   
      }

      int i12 = i2 - i1;
      if (i12 <= 0)
         return;

      // The copy takes the per-trace color changes, so the layer's own line keeps its color.
      Line lin = line.copy();
      int spa = data.spa;
      if (size <= 1)
      {
         if (MP.mode == 6)
         {
            MP.drawLine(fbuf, i1 * spa, spa, i12, lin);
         }
         else if (MP.mode == 5 && spa > 1)
         {
            Color color1 = lin.getColor();
            for (int s = 0; s < spa; ++s)
            {
               MP.drawLine(fbuf, i1 * spa + s, spa, i12, lin, startPos, xdelta);  // fbuf + i1
               // Each further value is drawn darker, and the copy gets the first color back after
               // the last value.
               lin.setColor(s + 1 < spa ? lin.getColor().darker() : color1);
            }
         }
         else
         {
            MP.drawLine(fbuf, i1, 1, i12, lin, startPos, xdelta);  // fbuf + i1
         }
      }
      else
      {
         for (int i = 0; i < size; i++)
         {
            // The color index skips entry 0 and wraps; with ncolors 32, trace 32 uses colors[1].
            lin.setColor(colors[i % ncolors + 1]);
            if (MP.mode == 6)
              MP.drawLine(fbuf, (i1 + i * frame) * 2, 2, i12, lin);
            else
              MP.drawLine(fbuf, i1 + i * frame, 1, i12, lin, startPos - i * xdelta * frame, xdelta);
         }
      }
      if (feature != null)
         feature.draw(mode);
   }

   //  draw layer data over an alternate start/end position
   @InternalUseOnly
   public int drawDataSegment(Line lin, double x1, double x2)
   {
      if(ndata <= 0 || MP == null) return 0;
      // Indices are rounded to the nearest sample; e.g. xstart 0, xdelta 1, x1 2.4 and x2 5.6 give
      // i1 2, i2 6, so 4 points are drawn.
      int i1 = Math.max(0, (int)((x1 - xstart) / xdelta + .5));
      int i2 = Math.min(ndata, (int)((x2 - xstart) / xdelta + .5)); 
      int n = i2 - i1;

      MP.drawLine(fbuf, i1, 1, n, lin, xstart, xdelta);
      return n;
   }

   public void setSize(int size)
   {
      super.setSize(size);
      // Several lines get a color map sized to the line count.
      if (this.size > 1)
         setColorMap(-1, size);
   }


   public double getPosAtTime(double t)
   {
      if (pf instanceof DataFile)
      {
         DataFile df = (DataFile)pf;
         double delta = df.getDelta();
         double index = df.getIndexAt(t);
         // The position is the file index for time t, scaled by the file delta.
         return index * delta;
      }
      else
         return super.getPosAtTime(t);
   }

   public double getTime(int x, int y)
   {
      // A pixel outside the plot area returns 0.0.
      if ((MP.xvy && (y < MP.iy1 || y > MP.iy2))
            || x < MP.ix1 || x > MP.ix2)
         return 0.0;

      // Views 3, 4, 6 and 8 run the pixel axis in the opposite direction.
      boolean invert = MP.view == 8 || MP.view == 6 
         || MP.view == 4 || MP.view == 3;
      
      double delta = pf.getDelta();
      int pos;
      // Limits the visible range to the original range, so the start and end pixels below stay on
      // the data.
      double xMinVal = MP.rx1 < MP.orx1 ? MP.orx1 : MP.rx1;
      double xMaxVal = MP.rx2 > MP.orx2 ? MP.orx2 : MP.rx2;
      double yMinVal = MP.ry1 < MP.ory1 ? MP.ory1 : MP.ry1;
      double yMaxVal = MP.ry2 > MP.ory2 ? MP.ory2 : MP.ry2;
      
      // With xvy set, the mouse position along the data axis comes from y.
      if (MP.xvy)
        if (invert)
           pos = y;
        else
           pos = MP.pos.h - y; 
      else
      {  
        if (invert)
           pos = MP.pos.w - x;
        else
           pos = x;
      } 
      
      double[] rwc = new double[2];
      MPoint pix = new MPoint();
      int startPixel;
      
      rwc[0] = xMinVal;
      rwc[1] = yMinVal;
      MP.viewer.rwc2pix(rwc, pix);
      if(MP.xvy)
        if (invert)
           startPixel = pix.y;
        else
          startPixel = MP.pos.h - pix.y; 
      else
      {  
        if (invert)
           startPixel = MP.pos.w - pix.x;
        else
           startPixel = pix.x;
      } 
      
      int endPixel;
      rwc[0] = xMaxVal;
      rwc[1] = yMaxVal;
      MP.viewer.rwc2pix(rwc, pix);
      if(MP.xvy)
         if (invert)
           endPixel = pix.y;
         else
            endPixel = MP.pos.h - pix.y; 
      else
      {  
        if (invert)
           endPixel =  MP.pos.w - pix.x;
        else
           endPixel = pix.x;
      } 
      
      if (pos < startPixel || pos > endPixel)
         return 0.0;

      // E.g. xMin 0, xMax 99 and delta 1 give 100 viewable samples; a pointer halfway between the
      // start and end pixels adds 50 to startIndex.
      double viewableIndex = (xMaxVal - xMinVal) / delta + 1;
      double startIndex;

      // A realtime file takes its start index from the file's current seek position.
      if (realtime)
         startIndex = pf.seek();
      else 
      { 
         startIndex = (xMinVal - MP.orx1) / delta; 
      } 
      double relMousePos = (double)(pos - startPixel) / (double)(endPixel - startPixel);
      double index = startIndex + relMousePos * viewableIndex;

      return pf.getTimeAt(index);
   }

   public double getNearestYValue(int xPos)
   {
      if (fbuf == null)
         return 0.0;
      // xPos is used directly as an index into fbuf.
      return fbuf[xPos];
   }

   public boolean clear()
   {
      // Only the count is reset, so draw and drawDataSegment draw nothing until process runs
      // again.
      ndata = 0;
      return true;
   }

   public boolean getXIsTime()
     { return xIsTime; }

   public Feature getFeature()
   {
      if (feature != null)
        return super.getFeature();
      // On the first call the feature is fetched and set to type 2; later calls return the
      // parent's feature as is.
      feature = super.getFeature();
      feature.setType(2);
      return feature;
   }
}
