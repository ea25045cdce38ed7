package nxm.sys.libg;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.ShapeFile;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;

public class LayerShape extends Layer
{
  // MP.COLORS_     Monochrome, Mod 5 colors, Mod N colors, Min Adj
  public static final int		COLORS_MONOCHROME	= 1;
  public static final int		COLORS_MOD_5		= 2;
  public static final int		COLORS_MOD_N		= 3;
  public static final int		COLORS_MIN_ADJ		= 4;
  public static final int		COLORS_ON_SELECT	= 5;
  public static final int		COLORS_DEFAULT		= COLORS_MIN_ADJ;
  public static final String	coloringModes		= "Mono,Mod5,ModN,MinAdj,OnSelect";
  public static final Color		DEFAULT_BORDER_COLOR= Color.lightGray;
  public static final Color		DEFAULT_POINT_COLOR	= MColor.getColor(0,75,0);

  // Color Stuff
  private Color				colorBorder 		= DEFAULT_BORDER_COLOR;
  private boolean			needsColorUpdate	= true;
  private int				coloringMode		= COLORS_DEFAULT;	
  private int 				contrast			= 50;
  private int 				brightness			= 50;
  private int 				alpha				= 255;
  private int 				selectedIndex		= -1;
  private Color[]			adjustedColors		= null;

  public float[] fbuf; // the x,y buffer, useful for subclasses

  public int dim = 2;	// number of dimensions

  private ShapeFile.Shape[] shapes;
  private double dtmp[] = new double[6];	// work array

  private ShapeFile sf; 

  private Pix pix; // holds screen coords

  private ShapePix spix;
  private int maxPixels;
  private String label;
  private double xmin, ymin, xmax, ymax, lat, lon;
  private double tlreg = 10;
  private int debug = 0;

  public LayerShape() { this(8); }

  public LayerShape(int cmap)
  {
    super("SHAPE");
    setColorMap(cmap);
  }

  protected void init(plot plotter, String layerName, int layerIndex,   Layer oldLayer)
  {
    super.init(plotter, layerName, layerIndex, oldLayer);
    if(!Theme.getOption(4) || !Theme.getOption(32)) MP.setOptions("+BS");
  }

  public int getDefaultView() { return 11; }

  /**
   * This sets the datafile associated with this layer.  It also does
   * any preparation and conversion of the data and makes it ready to
   * draw.  If it fails, it returns false.
   */
  public boolean setFile(PlotFile pf, Table tab, Args args)
  {
    if (tab != null)
    {
      label = tab.getS("LABEL");
      // Any COLOR entry in the table switches to monochrome. Otherwise the default mode is used,
      // and it may be changed below according to shape type.
      coloringMode = (tab.get("COLOR") != null) ? COLORS_MONOCHROME : COLORS_DEFAULT;
      if (label != null) {
        tab.remove("LABEL");
      } else {
        label = "";
      }
      if (tab.get("DEBUG") != null) {
        debug = tab.getL("DEBUG", -1);
        tab.remove("DEBUG");
      }
    } else {
      label = "";
      coloringMode = COLORS_DEFAULT;
    }
    super.setFile(pf);

    sf = (ShapeFile)pf;

    // Shape type 1 is drawn as a point symbol, not as a polyline. Point shapes and type 3 shapes
    // that still have the default mode switch to ModN coloring.
    if(sf.shapeType == 1)
    {
      line.setRadius(3);
      line.setSymbol("CROSS");
      line.getSymbol().setSize(4);
      line.setType(33);
      line.setColor(DEFAULT_POINT_COLOR);
      if(coloringMode == COLORS_MONOCHROME)
        line.setColor(Color.RED);
      if(coloringMode == COLORS_DEFAULT) coloringMode = COLORS_MOD_N;
    } 
    else if (sf.shapeType == 3 && coloringMode == COLORS_DEFAULT)
      coloringMode = COLORS_MOD_N;

    // Zeroing the cached view extents and setting lat/lon to -1 makes the next draw or readout see
    // a change and rebuild the label lookup.
    xmin = ymin = xmax = ymax = 0.0;
    lat = lon = -1;

    needsColorUpdate = true;

    return true;
  }

  public int getData(int mode)
  {
    // Data is loaded once: after ndata is set, later calls return 0 without reading again.
    if (pf == null || !pf.isOpen() || ndata > 0) return 0;

    shapes = sf.getShapes();
    ndata = shapes.length;
    for(int i = 0; i < ndata; i++) 
      if(shapes[i].maxPartLength > maxPixels) maxPixels = shapes[i].maxPartLength;

    pix = new Pix(maxPixels, 0);

    if (label.length() > 0)
    {
      String labs[] = sf.dbf.getElementArray(label);

      if(labs != null)
      {
        // Labels are assigned only when the DBF column has exactly one entry per shape. Otherwise
        // labels are turned off by clearing the label name.
        if(labs.length != ndata)
        {
          sf.M.warning("Number of DBF fields " + labs.length + " does not match shapes " + ndata);
          label = "";
        } else {
          for(int i = 0; i < ndata; i++) shapes[i].label = labs[i];
        }
      } else {
        sf.M.warning("Could not find label field: " + label);
        label = "";
      }
    }

    // Clear any previous colors
    needsColorUpdate = true;

    return 1;
  }

  public void process() {}

  public void findRange()
  {
    x1 = sf.x1;
    x2 = sf.x2;
    y1 = sf.y1;
    y2 = sf.y2;

    // The amplitude range follows the y range.
    a1 = y1;
    a2 = y2;
  }

  public void draw(int flag)
  {
    super.draw(flag);
    if (MP.gc == null) return;

    // we check if we need to update our colours
    if (needsColorUpdate) updateColors();

    boolean recalcPolys = false;
    Line lin = line.copy();

    // This default applies to shapes without their own color. Once a shape sets it, the adjusted
    // color carries over to later shapes.
    Color color = colors[1];

    if (ndata <= 0) return;

    // Label lookup rectangles are rebuilt only when labels are on and the view center or the
    // real-world extents have changed.
    if (label.length() > 0) {
      // check if the geographic view center has moved
      if (MP.view == 13 && 
         (lat != MP.viewGeo.lat || lon != MP.viewGeo.lon)) {
        lat = MP.viewGeo.lat;
        lon = MP.viewGeo.lon;
        recalcPolys = true;
      }
      // see if the parameters of the viewer have changed
      if (xmin != MP.rx1
       || xmax != MP.rx2
       || ymin != MP.ry1
       || ymax != MP.ry2) {
        xmin = MP.rx1;
        xmax = MP.rx2;
        ymin = MP.ry1;
        ymax = MP.ry2;
        recalcPolys = true;
      }
      // if so, mark them.
      if (recalcPolys) {
        if (debug > 0) System.out.println("Creating new ShapePix, must recalc polys");
        spix = new ShapePix(MP.ix1, MP.iy1, MP.ix2, MP.iy2, ndata, debug);
      }
    }

    for(int ishape = 0; ishape < ndata && !MP.cancel; ishape++)
    {
      ShapeFile.Shape s = shapes[ishape];

      if(s.shapeType == 1)
      {
        int ix,iy,xoff;
        MP.gc.setColor(getColor());

        if(MP.is2D)
        {
          ix = MP.getix(s.x1);
          iy = MP.getiy(s.y1);
          lin.getSymbol().draw(ix,iy,MP.gc);

          if(label.length() > 0 && s.label != null)
          {
            // Point labels are drawn only once the smaller side of the visible region is at or
            // below tlreg. Geo views scale that size by 50 before the comparison.
            double vreg = Math.min(MP.rx2 - MP.rx1, MP.ry2 - MP.ry1);
            if(vreg <= tlreg)
            {
              int r = lin.getRadius();
              xoff = 2 + r;
              MP.gc.drawString(s.label, ix + xoff, iy + r);
            }
          }
        } 

        if(MP.view == 13
            || MP.view == 9)
        {
          dtmp[0] = s.x1;
          dtmp[1] = s.y1;
          MP.viewer.rwc2pix(dtmp, 0, 3, 1, pix);
          lin.getSymbol().draw(pix.x[0],pix.y[0],MP.gc);

          if(label.length() > 0 && s.label != null)
          {
            double vreg = 50 * Math.min(MP.rx2 - MP.rx1, MP.ry2 - MP.ry1);
            if(vreg <= tlreg)
            {
              int r = lin.getRadius();
              xoff = 2 + r;
              MP.gc.drawString(s.label, pix.x[0] + xoff, pix.y[0] + r);
            }
          }

        }
      } else if (s.shapeType != 0) {
        int i,j,n,npts;
        int[] bbox = new int[] {0,0,0,0};

        for(int ipart = 0; ipart < s.numParts; ipart++)
        {
          j = s.parts[ipart];

          if(ipart < s.numParts-1)
            npts = s.parts[ipart+1] - j;
          else
            npts = s.numPoints - j;

          if (MP.view == 14)
          {
            // For view 14, a shape also passes the test when shifting it by one longitude range
            // brings it into view, so shapes across the wrap line are kept.
            if(!(s.x1 < MP.rx2 && s.y1 < MP.ry2 
                    && ((s.x2 > MP.rx1) || (s.x1 + MPlot.LONGITUDE_RANGE < MP.rx2)) 
                    && s.y2 > MP.ry1)) { continue; }
          } else if (MP.is2D) {
            if(!(s.x1 < MP.rx2 && s.y1 < MP.ry2 
                    && s.x2 > MP.rx1 && s.y2 > MP.ry1)) { continue; }
          } else if (MP.view == 13 || MP.view == 9) {
            dtmp[0] = s.x1;
            dtmp[1] = s.y1;
            dtmp[2] = s.x2;
            dtmp[3] = s.y2;
            // A zero return is treated as the box not being on screen. The box is then tried again
            // with its other diagonal before the part is skipped.
            int i0 = MP.viewer.rwc2pix(dtmp, 0, dim, 2, MP.tpix);
            if(i0 == 0 && dim == 2)
            {
              dtmp[0] = s.x1;
              dtmp[1] = s.y2;
              dtmp[2] = s.x2;
              dtmp[3] = s.y1;
              i0 = MP.viewer.rwc2pix(dtmp, 0, dim, 2, MP.tpix);
            }
            if(i0 == 0) continue;
          }

          if(s.getColor() != null) {
            // adjustedColors must already be filled for this index, which updateColors ensures
            // before the loop.
            color = adjustedColors[ishape];
          }
          
          if(s.shapeType == 5) {
            lin.setType(Line.SOLID);
            lin.setColor(colorBorder);
            // Polygons are filled only when a fill color exists and the layer is not fully
            // transparent; otherwise only the border is drawn.
            if(color != null && alpha != 0) {
              lin.setType(9);
              lin.setFillColor(color);
            }
          } else {
            lin.setType(Line.SOLID);
            lin.setColor(color);
          }
              
          if (MP.view != 14) {
            // rwc2pix may convert fewer than npts points per call. pix.off tells how many were
            // used, and the loop advances by that many until the part is used up.
            for(i = j * dim; npts > 0; )
            {
              n = MP.viewer.rwc2pix(s.points, i, dim, npts, pix);
              bbox = pix.getXYMinMax(bbox, n);

              if(MP.xvy)
                MP.drawPixels(pix.y, pix.x, n, lin);
              else
                MP.drawPixels(pix.x, pix.y, n, lin);

              if(pix.save)
              {
                if(MP.xvy)
                  MP.drawPixels(pix.sy, pix.sx, pix.n, lin);
                else
                  MP.drawPixels(pix.sx, pix.sy, pix.n, lin);
              }

              i += dim * pix.off;
              npts -= pix.off;
            }
          } else {
            double[] rwcView = new double[] {MP.rx1, MP.ry1, MP.rx2, MP.ry2};
            // A copy of the view shifted by 360 degrees catches shapes that lie across the
            // longitude wrap.
            double[] rwcViewShift = new double[] {MP.rx1-360, MP.rx2-360};
            for (i = j * dim; npts > 0; ) {
              double[] shapeBounds = new double[] {s.x1, s.y1, s.x2, s.y2};

              if ((GeometricUtil.boxIntersect(shapeBounds, rwcView)) ||
                  (GeometricUtil.xIntersect(shapeBounds, rwcViewShift))) {
                n = MP.viewer.rwc2pix(s.points, i, dim, npts, pix, lin.isTypeSet(Line.FILL));
  
                bbox = pix.getXYMinMax(bbox, n);

                if(MP.xvy)
                  MP.drawPixels(pix.y, pix.x, n, lin);
                else
                  MP.drawPixels(pix.x, pix.y, n, lin);
  
                if (pix.save) {
                  if(MP.xvy) {
                    MP.drawPixels(pix.sy, pix.sx, pix.n, lin);
                  } else {
                    MP.drawPixels(pix.sx, pix.sy, pix.n, lin);
                  }
                  // The saved segment is cleared here, unlike the other branch, so it is not drawn
                  // twice on the next pass.
                  pix.save = false;
                }
              }
              i += dim * pix.off;
              npts -= pix.off;
            }
          }
        }
        // The bounding box collects pixel extents over all drawn parts of the shape before it is
        // added to the quadrant index.
        if (recalcPolys) {
          boolean added = spix.addPoly(bbox, ishape);
          if (added && debug > 0) System.out.println("Added: " + s.label);
        }
      }
    }
  }

  /**
   * [private void updateAdjustedColors()]
   * Checks to see if it needs to update anything, and 
   * updates all the shape's colours with the tweaked adjusted color
   */
  private void updateAdjustedColors() {
    // Check to make sure there is something to adjust
    if (shapes == null || adjustedColors == null) {
      needsColorUpdate = true;
      return;
    }

    for (int i=0; i<shapes.length; i++) {
      Color color = shapes[i].getColor();
      // This assumes every shape already has a color from updateColors. A null color here throws.
      int rgb = color.getRGB();
      // Contrast, brightness and alpha are applied to every shape, and the cached results are what
      // draw actually paints with.
      int x = MColor.adjustColor(rgb, contrast, brightness, alpha, false);
      adjustedColors[i] = new Color(x, true);
    }
  }

  /**
   * [public double getTLReg()]
   * Returns the view size at or below which point labels are drawn
   */
  public double getTLReg()
  { return tlreg; }

  /**
   * [public void setTLReg()]
   * Sets the view size at or below which point labels are drawn
   */
  public void setTLReg(double tmp)
  { tlreg = tmp; }

  /**
   * [public String getReadOut(pos)]
   * Returns the label of the shape containing the given position, or null
   */
  public String getReadOut(Position pos) {
    boolean recalcPolys = false;

    // Readout works only with labels on and with loaded shapes. spix must already exist from an
    // earlier draw.
    if (label.length() == 0 || spix == null || ndata <= 0) {
      return null;
    }

    // check if the geographic view center has moved
    if (MP.view == 13 && 
       (lat != MP.viewGeo.lat || lon != MP.viewGeo.lon)) {
      lat = MP.viewGeo.lat;
      lon = MP.viewGeo.lon;
      recalcPolys = true;
    }
    // see if the parameters of the viewer have changed
    if (xmin != MP.rx1
     || xmax != MP.rx2
     || ymin != MP.ry1
     || ymax != MP.ry2) {
      xmin = MP.rx1;
      xmax = MP.rx2;
      ymin = MP.ry1;
      ymax = MP.ry2;
      recalcPolys = true;
    }
    // if so, mark them.
    if (recalcPolys) {
      if (debug > 0) System.out.println("getReadOut: Creating new ShapePix, must recalc polys");
      spix = new ShapePix(MP.ix1, MP.iy1, MP.ix2, MP.iy2, ndata, debug);
      for (int ishape=0; ishape<ndata; ishape++) {
        ShapeFile.Shape s = shapes[ishape];
        if (s.shapeType == 1 || s.shapeType == 0) {
          continue;
        } else {
          int i,j,n;
          int[] bbox = new int[] {0, 0, 0, 0};

          for(int ipart = 0; ipart < s.numParts; ipart++) {
            j = s.parts[ipart];

            if(ipart < s.numParts-1)
              n = s.parts[ipart+1] - j;
            else
              n = s.numPoints - j;

            if (MP.is2D) {
              if(!(s.x1 < MP.rx2 && s.y1 < MP.ry2 
                      && s.x2 > MP.rx1 && s.y2 > MP.ry1)) { continue; }
            } else if (MP.view == 13 || MP.view == 9) {
              // Both attempts use the same corner order, unlike the one in draw.
              dtmp[0] = s.x1;
              dtmp[1] = s.y2;
              dtmp[2] = s.x2;
              dtmp[3] = s.y1;
              int i0 = MP.viewer.rwc2pix(dtmp, 0, dim, 2, MP.tpix);
              if(i0 == 0 && dim == 2)
              {
                dtmp[0] = s.x1;
                dtmp[1] = s.y2;
                dtmp[2] = s.x2;
                dtmp[3] = s.y1;
                i0 = MP.viewer.rwc2pix(dtmp, 0, dim, 2, MP.tpix);
              }
              if(i0 == 0) continue;
            }

            for(i = j * dim; n > 0; ) {
              int numPixels = MP.viewer.rwc2pix(s.points, i, dim, n, pix);
              bbox = pix.getXYMinMax(bbox, numPixels);
              i += dim * pix.off;
              n -= pix.off;
            }
          }

          boolean added = spix.addPoly(bbox, ishape);
          if (added && debug > 0) System.out.println("Added: " + s.label);
        }
      }
    }
   
    // Convert the readout position to pixel coordinates
    if (MP.view == 13) {
      dtmp[0] = pos.lon;
      dtmp[1] = pos.lat;
    } else {
      dtmp[0] = pos.x;
      dtmp[1] = pos.y;
    }

    MPoint pt = new MPoint();
    MP.viewer.rwc2pix(dtmp, pt);

    if (debug > 2) {
      System.out.println("GetReadOut Point  [ " + pos + " ] = [" + pt.x + "," + pt.y + "]");
    }

    // Every part of every shape is hit-tested in order, and the first polygon containing the point
    // wins. spix is rebuilt above but not used for this lookup.
    for (int i=0; i<shapes.length; i++ ) {
      ShapeFile.Shape s = shapes[i];
      if (debug > 2) System.out.println("checking : " + s.label);
      for (int ipart=0; ipart < s.numParts; ipart++) {
        int j = s.parts[ipart];
        int n;
        if (ipart<s.numParts-1) {
          n = s.parts[ipart+1] - j;
        } else {
          n = s.numPoints - j;
        }
        Polygon p = new Polygon();
        for (int off = j * dim; n > 0; ) {
          int numPixels = MP.viewer.rwc2pix(s.points, off, dim, n, pix);
          for (int k = 0; k < numPixels; k++) p.addPoint(pix.x[k], pix.y[k]);
          off += dim * pix.off;
          n -= pix.off;
        }
        if (p.contains(pt.x, pt.y)) {
          return s.label;
        }
      }
    }

    return null;
  }

  /*
   * [private updateColors()]
   * Assigns colors to the shapes according to the current
   * coloring mode, then recalculates the adjusted colors.
   */
  private void updateColors() {
    // switch based off what the current coloring mode is, and branches off
    // into little sub functions.

    // don't do any color operations if shapes are null 
    // or colorupdate isn't needed or if the layer is
    // transparent
    if(shapes == null || !needsColorUpdate || alpha == 00) {
      return;
    }

    switch (coloringMode) {
      case COLORS_MONOCHROME:
        for (int i=0; i<shapes.length; i++) {
          shapes[i].setColor(colors[1]);
        }
        break;
      case COLORS_MOD_N:
        // With colors.length of 9, n is 8, so shape i gets colors[1..8] in turn. A map of length 1
        // would make n zero and the modulo throw.
        int n = colors.length - 1;
        for (int i=0; i<shapes.length; i++) {
          shapes[i].setColor(colors[(i%n)+1]);
        }
        break;
      case COLORS_MOD_5:
        for (int i=0; i<shapes.length; i++) {
          // This assumes the color map has at least 6 entries, since indices 1 to 5 are used.
          shapes[i].setColor(colors[(i%5)+1]);
        }
        break;
      case COLORS_MIN_ADJ:
        updateAdjColors();
        break;
      case COLORS_ON_SELECT:
        for (int i=0; i<shapes.length; i++) {
          // Every shape takes colors[0] and only the selected shape takes colors[1]. An
          // out-of-range selectedIndex leaves all shapes in colors[0].
          shapes[i].setColor(colors[0]);
        }
        if (selectedIndex >= 0 && selectedIndex < shapes.length) {
          shapes[selectedIndex].setColor(colors[1]);
        }
        break;
      default:
        warning("LayerShape: Unknown coloring mode given ("
              + coloringMode + "), using default.");
        coloringMode = COLORS_DEFAULT;
        // The mode is reset before the recursive call, so the recursion ends after one retry with
        // the default mode.
        updateColors();
        break;
    }

    // Set up the arrays for caching of adjusted values for optimization
    if (adjustedColors == null) {
      adjustedColors = new Color[shapes.length];
    }

    // We have colors now, update the adjusted color table so no more need to
    // do this stuff
    updateAdjustedColors();

    // Finshed, save the CPU processing for later
    needsColorUpdate = false;
  }

  /**
   * [private void updateAdjColors()]
   * Does a proximity check to see if any shapes
   * that are adjacent to this one.  Then colour
   * it according.
   */
  private void updateAdjColors() {
    // MinAdj!
    int i, j;
    double proximityFactor = 10.0;

    // Before we do the updating proper, clear the colors
    for (i=0; i<shapes.length; i++) {
      shapes[i].setColor(null);
    }

    // Make a hashmap of points to shapes
    // NOTE: The key is a Point of x,y, the value an ArrayList of the indices
    Map<Point, ArrayList<Object>> points = new HashMap<Point, ArrayList<Object>>();
    // Each slot stays null until shape i shares a quantized vertex with an earlier shape; colorAdj
    // treats null as having no neighbours.
    ArrayList<Object>[] neighbors = (ArrayList<Object>[])new ArrayList[shapes.length];
    for (i=0; i<shapes.length; i++) {
      // Points are read as interleaved x,y pairs, stepping by 2 regardless of dim.
      for (j=0; shapes[i].points!=null && j < shapes[i].points.length; j+=2) {
        // Coordinates are scaled by 10 and truncated before use as map keys, so vertices within
        // the same 0.1 cell count as shared. For example, 12.34 and 12.36 both become 123.
        int x = (int)(proximityFactor * shapes[i].points[j + 0]);
        int y = (int)(proximityFactor * shapes[i].points[j + 1]);
        Point point = new Point(x, y);
        ArrayList<Object> matches = points.get(point);
        Number index = i;
        if (matches == null) {
          matches = new ArrayList<Object>();
          points.put(point, matches);
        } else {
          // more than one shape has this coordinate
          if (neighbors[i] == null) {
            neighbors[i] = new ArrayList<Object>();
          }
          Iterator<Object> iter = matches.iterator();
          while (iter.hasNext()) {
            Object match = iter.next();
            // Neighbour links are recorded only on the later shape, pointing back to earlier ones.
            // A shape that repeats one of its own vertices does not list itself, and duplicates
            // are skipped.
            if (!match.equals(index) && !neighbors[i].contains(match)) {
              neighbors[i].add(match);
            }
          }
        }
        matches.add(index);
      }
    }

    // color every shape not yet colored, from the last to the first
    for (i=(shapes.length-1); i >= 0; i--) {
      if (shapes[i].getColor() == null) {
        colorAdj(neighbors, i, null);
      }
    }
  }

  /**
   * [private boolean colorAdj(ArrayList<Object>[], int, Color)]
   * Goes through the polygon at index, and tries to color it
   * with the first available color.
   */
  private boolean colorAdj(ArrayList<Object>[] neighbors, int index, Color badColor) {
    // Index 0 of the color map is skipped. Candidate colors start at 1, and badColor, the color
    // the caller is trying, is excluded so that a recursively colored neighbour never takes it.
    for (int i=1; i<colors.length; i++) {
      if (colors[i] == badColor) continue;

      boolean ok = true;
      if (neighbors[index] != null) {
        for (int j = 0; j<neighbors[index].size() && ok; j++) {
          int next = ((Number)neighbors[index].get(j)).intValue();
          if (shapes[next].getColor() == null) {
            // An uncolored neighbour is colored first, avoiding the candidate color. Its result
            // decides whether the candidate is accepted here.
            ok = colorAdj(neighbors, next, colors[i]);
          } else {
            ok = (shapes[next].getColor() != colors[i]);
          }
        }
      }

      if (ok) {
        shapes[index].setColor(colors[i]);
        return true;
      }
    }

    // When no color satisfies every neighbour, the last map entry is used anyway and false is
    // returned, so adjacent shapes may share that color.
    shapes[index].setColor(colors[colors.length-1]);
    return false;
  }

  /** 
   * [public void setColoringMode(int)]
   * Sets the coloring mode.
   */
  public void setColoringMode(int mode)
  {
    if (coloringMode != mode) {
      coloringMode = mode;
      needsColorUpdate = true;
      refresh();
    }
  }

  /** 
   * [public void setColoringMode(String)]
   * Sets the coloring mode
   * given a textual label.
   */
  public void setColoringMode(String mode)
  {
    int i;
    // Any name starting with DEF, in any case, selects the default mode. Other names are looked up
    // in coloringModes, where positions 1 to 5 match the COLORS_ constants.
    if(mode.toUpperCase().startsWith("DEF")) {
      i = COLORS_DEFAULT;
    } else {
      i = Parser.find(LayerShape.coloringModes, mode, COLORS_DEFAULT);
    }
    // A lookup result of zero or less counts as unknown and falls back to the default with a
    // warning.
    if (i <= 0) {
      warning("LayerShape: Unknown coloring mode ("
            + mode + "), using default.");
      warning("LayerShape: Valid coloring modes are "
            + LayerShape.coloringModes + ".");
      i = COLORS_DEFAULT;
    }
    setColoringMode(i);
  }

  /**
   * [public int getColoringMode()]
   * Returns this instances coloring mode.
   */
  public int getColoringMode()
  { return coloringMode; }

  /**
   * [public void setColorMap(Color[])]
   * Sets the color map for ths layer. Over ridden to 
   * set the needsColorUpdate flag.
   */
  public void setColorMap(Color[] colors)
  {
    super.setColorMap(colors);
    needsColorUpdate = true;
    refresh();
  }

  /**
   * [public void setColorTable(Table)]
   * Sets the colors from a table. 
   * If an key is unrecognized, a warning is returned.
   * Possible keys are: "BORDER", "POINT"
   */
  public void setColorTable(Table colTab) {
    Table.Iterator ti = colTab.iterator();
    String key;
    Object obj;
    while(ti.getNext()) {
      key = ti.getKey();
      obj = ti.getValue();
      try {
        if (key.equals("POINT")) {
          line.setColor(MColor.getColor(obj));
        } else if (key.equals("BORDER")) {
          colorBorder = MColor.getColor(obj);
        } else {
          // issue a gripe.
          warning(" " + this + " setColorTable: Invalid color key " + key);
        }
        // The layer refreshes after each key, and an unconvertible value only warns, so the rest
        // of the table is still applied.
        refresh();
      } catch(Exception e) {
        warning("Could not convert " + obj + " to a color");
      }
    }
  }

  /**
   * [public Table getColorTable()]
   * Returns a table of jhe singular point colors as strings.
   * Keys returned: "BORDER", "POINT"
   * NOTE: Equivilant to getColorTable(false)
   */
  public Table getColorTable() {
    return getColorTable(false);
  }


  /**
   * [public Table getColorTable(boolean)]
   * Returns a table of thje singular point colors as strings.
   * If doColorObj is true, returns them as a color object, otherwise 
   * string.  Keys returned: "BORDER", "POINT"
   */
  public Table getColorTable(boolean doColorObj) {
    Table colTab = new Table();
    if (doColorObj) {
      colTab.put("POINT", getColor());
      colTab.put("BORDER", colorBorder);
    } else {
      colTab.put("POINT", MColor.toString(getColor()));
      colTab.put("BORDER", MColor.toString(colorBorder));
    }

    return colTab;
  }

  /**
   * [public void setContrast()]
   * Sets the percentage contrast.
   */
  public void setContrast(int percent) {
    if(percent != contrast) {
      // Contrast is clamped to 0 to 100. The change check compares the unclamped value, so
      // repeated out-of-range input triggers another refresh.
      contrast = Math.max(0, Math.min(100, percent));
      updateAdjustedColors();
      refresh();
    }
  }

  /**
   * [public float getContrast()]
   * Returns the contrast of the scaled color table.
   * NOTE: Contrast as a percentage of the standard value
   */
  public float getContrast() {
    return (float)contrast;
  }

  /**
   * [public void setBrightness()]
   * Sets the percentage of brightness.
   */
  public void setBrightness(int percent) {
    if (percent != brightness) {
      brightness = Math.max(0, Math.min(100, percent));
      updateAdjustedColors();
      refresh();
    }
  }

  /**
   * [public float getBrightness()]
   * Returns the brightness of the scaled color table.
   * NOTE: Brightness as a percentage of the standard value
   */
  public float getBrightness() {
    return (float)brightness;
  }

  /**
   * [public void setOpaqueness()]
   * Sets the percentage of opaqueness
   */
  public void setOpaqueness(int percent) {
    int val = MColor.pct2alpha(percent);
    setAlpha(val);
  }

  /**
   * [public int getOpaqueness()]
   * Returns the opaqueness of the scaled color table.
   * NOTE: Opaqueness as a percentage of the standard value
   */
  public int getOpaqueness() {
    return MColor.alpha2pct(alpha);
  }

  /**
   * [public void setAlpha(int)]
   * Sets the alpha.
   */
  public void setAlpha(int newAlpha) {
    if (newAlpha != alpha) {
      // Alpha is clamped to 0 to 255 before the adjusted colors are rebuilt.
      alpha = Math.max(0, Math.min(255, newAlpha));
      updateAdjustedColors();

      refresh();
    }
  }

  /**
   * [public int getAlpha()]
   * Returns the alpha of the scaled color table.
   */
  public int getAlpha() {
    return alpha;
  }


  /**
   * [public void setSelectedIndex(int)]
   * Sets the selected Index and flags the colors for update.
   */
  public void setSelectedIndex(int index) {
    if (selectedIndex != index) {
      selectedIndex = index;
      needsColorUpdate = true;
      refresh();
    }
  }

  /**
   * [public int getSelectedIndex()]
   * Returns the selected Index of this layer..
   */
  public int getSelectedIndex() {
    return selectedIndex;
  }

  /**
   * [public void setSelectedValue(String)]
   * Checks the DB label and sees if there is
   * anything that matches up with it.  Uses
   * the label field, ignoring case
   */
  public void setSelectedValue(String value) {
    setSelectedValue(label, value, true);
  }

  /**
   * [public void setSelectedValue(String, String, boolean)]
   * Checks the DB label and sees if there is
   * anything that matches up with it.  Uses
   * specified tag, and if specifed checks for
   * if the strings are case insensitive
   */
  public void setSelectedValue(String tag, String value, boolean ignoreCase) {
    int index = -1;
    String labs[];
    if (tag.length() <= 0) {
      sf.M.warning("Can not select value '" + value + "', no tag/label specified.");
    } else {
      labs = sf.dbf.getElementArray(tag);
      if(labs != null) {
        if (labs.length != ndata) {
          sf.M.warning("Number of DBF fields " + labs.length + " does not match shapes " + ndata);
        } else {
          // The first matching row wins. An exact match is tried before the case-insensitive one.
          for (int i = 0; i < ndata && index == -1; i++) 
            if (labs[i].equals(value) || (ignoreCase && labs[i].equalsIgnoreCase(value))) {
              index = i;
            }
        }
      } else {
        sf.M.warning("Could not find label field: " + tag);
      }
    }
    // The index stays -1 on any failure, which clears the selection.
    setSelectedIndex(index);
  }

  /**
   * [public static Layer getLayer()]
   * If someone wants it, generate a default version
   * of our graphics layer and return it.
   */
  public static Layer getLayer()
  {
    // Create a new, default version of this layer
    return new LayerShape();
  }


  /*-------------------------------------------------------*/
  // This is a class specific to the LayerShape
  private static class ShapePix {
    int npoly;
    int xmin, xmax, ymin, ymax;
    int[][] v;
    Rectangle[] r;
    private int debug = 0;

    public ShapePix(int ix1, int iy1, int ix2, int iy2, int n, int dbg) {
      debug = dbg;
      int x = ix2-ix1+1;
      int y = iy2-iy1+1;
      xmin = ix1;
      xmax = ix2;
      ymin = iy1;
      ymax = iy2;
      npoly = n;
      // In each row, element 0 is the next free slot, starting at 1. The npoly+1 columns leave
      // room for every shape once per quadrant.
      v = new int[4][npoly+1];
      r = new Rectangle[4];

      int i, j, k = 0;
      int xs, xa = ix1;
      int ys, ya = iy1;
      // Integer halving can drop the last pixel row or column. For example, a width of 101 gives
      // two quadrants 50 wide.
      int dw = x/2;
      int dh = y/2;
      for (i=0, ys=ya; i<2; ++i, ys+=dh) {
        for (j=0, xs=xa; (j<2) && (k < r.length) && (k < v.length); xs+=dw, ++k, ++j) {
          r[k] = new Rectangle(xs ,ys, dw, dh);
          if (debug > 0) System.out.println("Creating rectangle: "+ k+" = [ " +xs+"," +ys+ "] width = " +dw+ ", height = " +dh);
          v[k][0] = 1;
        }
      }
    }

    public boolean addPoly(int[] bbox, int idx) {
      int x1 = bbox[0];
      int y1 = bbox[1];
      int x2 = bbox[2];
      int y2 = bbox[3];
      boolean retVal = false;

      // The absolute value keeps the width and height positive when the box corners are reversed.
      int h = Math.abs(y2 - y1 + 1);
      int w = Math.abs(x2 - x1 + 1);
      if (debug > 0) System.out.println("poly " + idx + " x1 = " +x1+ ", y1 = " +y1+ ", x2 = " +x2+ ", y2 = " +y2);      // Check if the rectangle intersects the rectangles
      Rectangle test = new Rectangle(x1 ,y1, w, h);
      for (int i=0; (i<4) && (i < v.length) && (i < r.length); ++i) {
        if (test.intersects(r[i])) {
          // add the new one
          v[i][v[i][0]] = idx;
          v[i][0]++;
          if (debug > 0) System.out.println("adding poly "+idx+" to "+i+", total = "+v[i][0]+" max = "+npoly);
          retVal = true;
        }
      }

      return retVal;
    }

    public int[] getIndexArray(int ix, int iy) {
      if (ix >= xmin && ix <= xmax && iy >= ymin && iy <= ymax) {
        for (int i=0; (i<4) && (i < r.length) && (i < v.length); ++i) {
          if (r[i].contains(ix, iy)) {
            // Returns the quadrant's row itself. Element 0 is the next free slot, not a shape
            // index.
            return v[i];
          }
        }
        return null;
      } else {
        // outside range
        return null;
      }
    }

    public void setDebug(int d) { debug = d; }
  }
}
