package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Arrays;
import java.util.Comparator;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Drawable;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.Tablizable;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Util;

/**
   A graphical item drawn on an MPlot at a reference position, such as
   symbols, lines, boxes, circles, ellipses, tags and data segments.
<P>
   Feature supports key-name table settings (see KeyObject) and
   may be constructed from a suitable table:
   <BR> <code> Feature f = new Feature(table); </code>
   <BR> or
   <BR> <code> Feature f = new Feature(); </code>
   <BR> followed by one of:
   <BR> <code> f.fromTable(table); </code>
   <BR> <code> KeyObject.setKeys(f, table); </code>
   <BR>
   @see nxm.sys.lib.KeyObject
*/
public class Feature
   implements MessageHandler, Chainable, Drawable, Tablizable {

//=================  static (class) region =========================

   private static final boolean FAST_DT2DY = true;

   public static final int  SYMBOL  = 1;
   public static final int  DATA    = 2;
   public static final int  HLINE   = 4;
   public static final int  VLINE   = 8;
   public static final int  BOX     = 16;
   public static final int  CIRC    = 32;
   public static final int  OVAL    = 64;
   public static final int  ELPS    = 128;
   public static final int  LTAG    = 256;
   public static final int  RTAG    = 512;
   public static final int  TTAG    = 1024;
   public static final int  BTAG    = 2048;
   public static final int  DTAG    = 4096;
   public static final int  PEAK    = 8192;
   public static final int  IPLT    = 16384;
   public static final int  VRIDE   = 32768;
   public static final int  OSYMBOL = 65536;
   public static final int  TEXT    = 131072;
   public static final int  INVERSE = 262144;
   public static final int  TRI     = 524288;
   public static final int  FILLED  = 1048576;
   public static final int  XLINE   = 2097152;
   public static final int  YLINE   = 4194304;
   public static final int  HBAR    = 8388608;
   public static final int  VBAR    = 16777216;
   @InternalUseOnly 
   public static final int  DLINE   = 33554432;
   @InternalUseOnly
   public static final int  CUSTOMTAG = 67108864;

   static final int SYMBOL_AND_TEXT = Feature.SYMBOL
         | Feature.TEXT;

   static final int ALL_TAGS = Feature.LTAG
         | Feature.RTAG
         | Feature.TTAG
         | Feature.BTAG
         | Feature.DTAG
         | CUSTOMTAG;

   /**
    * These reference positions are used for placing Custom Tags on Features.
    * For example TR means semantically the Top Right Corner of the Feature Bounding Box.
    *
    */
   public enum CustomTagReference {
      TR,
      TL,
      BL,
      BR,
      CTR;
   }
   
   public static final String typeList    =  "Symbol,Data,HLine,VLine,Box,Circle,Oval,Elps,Ltag,Rtag,Ttag,Btag,Dtag,Peak,IPlot,VRide,OSymbol,Text,Inverse,Tri,Filled,XLine,YLine,HBar,VBar,DLine,CustomTag";
   public static final String anchorList  = "Data,Screen,Pixel";
   public static final int    A_DATA      = 1;
   public static final int    A_SCREEN    = 2;
   public static final int    A_PIXEL     = 3;

//================== member (instance) region =======================

   final double DT_GAP = .1;
   private CustomTagReference customTagReference = CustomTagReference.TR;
   private int customTagPixelX = 0;
   private int customTagPixelY = 0;
   
   protected String       name;       // key-name
   protected int          enable = 0xfb;
   protected boolean      needRefresh = false;
   protected Line         line;
   protected MPlot        MP;         // MPlot of attachment
   private Layer          layer;      // Layer of attachment
   private int            type = SYMBOL;   // mask/feature display type
   private int            anchor = A_DATA; // anchor type for position
   private String         text;
   private double         semiMajor = 10000;   // Ellipse (major axis)/2
   private double         semiMinor = 1000;    // Ellipse (minor axis)/2
   private double	  tilt = 30;   // Ellipse Angle above horizontal
   private final MPoint   pix = new MPoint(); // pixel position
   private double timeAtTop;
   private Object metadata;
   private double         x, y, z, t; // anchor ref position (at feature center)
   private double         dx, dy, dz; // box size
   private double         dt = -1;    // time smudge (negative means none)

   private static boolean warningFeatureNotDrawn = false;
   private boolean	needWarnIfFeatureNotDrawn = warningFeatureNotDrawn;
   private String group;		//Optional field to describe a group of attachments that this Feature belongs too.
   
   private boolean visible = false;
   
   /** Normally 1.0 so text is always shown, 
    *  may be any positive value.
    */
   @InternalUseOnly
   private double textZoomRatio = 1.0;
   
   /** Normally 1.0 so Feature is always shown, may be any positive value.
    */
   @InternalUseOnly
   private double featureZoomRatio = 1.0;
   /* Pixel bounding box of the last drawing. */
   int		ix1Last, ix2Last;
   int		iy1Last, iy2Last;

//-------------------- methods --------------------------

   /**
      Default constructor: SYMBOL type Feature with a CROSS symbol.
    */
   public Feature() {
   // line is Chainable
      line = new Line(this);
      line.setSymbol("CROSS");
   } // end of Feature()


   /**
      Constructor associates feature with layer L.
    */
   public Feature (Layer L) {
      this();
      type = Feature.DATA;
      layer = L;
      MP = L.MP;
   } // end of Feature(Layer):constructor


   /**
      Constructor for access by Tablizable conventions.
    */
   public Feature (Table t) {
      this();
      fromTable (t);
   } // end of Feature(Table)


   /** Advises MPlot whether it must be redrawn. */
   @Override
   public boolean getNeedRefresh() {
      return needRefresh  || line.getNeedRefresh();
   }


   /** Clears flag that indicates MPlot must be redrawn. */
   @Override
   public void clearNeedRefresh() {
      needRefresh = false;
      line.clearNeedRefresh ();
   }


   /**
    * Draws this Feature on the MPlot display via MPlot.gc. Location depends on x, y, z and
    * the bounding box on dx, dy and dz. If dt>=0 the position and size along the time axis
    * are taken from the layer. The type mask selects which shapes, tags and data are drawn.
    */
   @Override
   public void draw(int mode) {
      if (MP.gc == null)
         return;
      // Ratio is the current x span over the original x span; with featureZoomRatio 0.5 the
      // Feature draws only once the view is zoomed to half the full width or less.
      if (this.featureZoomRatio != 1.0) {
         double ratio = (MP.rx2-MP.rx1)/(MP.orx2-MP.orx1);
         if (ratio <= featureZoomRatio) {
            // Zoomed in far enough, draw it.
         } else {
            // Zoomed out beyond the ratio, skip drawing.
            return;
         }
      }
      // Cleared before the MP null check and the range checks, so a Feature that is skipped or
      // clipped still stops requesting a redraw.
      this.clearNeedRefresh ();
      if (MP == null) {
         return;
      }
      Layer   lay = getLayer ();
      // Drawing uses a copy so that updateGraphics and symbol drawing never change the shared Line
      // held in this Feature.
      Line    lin = line.copy();
      boolean lay1d = (lay != null && lay.pf instanceof DataFile && lay.typeClass == 1);
      boolean lay2d = (lay != null && lay.pf instanceof DataFile && lay.typeClass == 2);
      String  tag = "";
      if (text != null && text.length() != 0) {
			tag = text;
      } else if (name != null) {
			tag = name;
      }
   // if vertical ride then compute nearest y value and use it
      if ((type & VRIDE) != 0 && lay != null && lay.ndata > 0) {
         try {
            this.y = lay.getNearestYValue (x);
         } catch (ArrayIndexOutOfBoundsException
                  | ArithmeticException e) {
         }
      }
   // modify position and size if dt >=0
      if (lay != null && dt >= 0) {
         double startAdj = lay.pf.getStart();
         double tmpVal;
         tmpVal  = lay.getPosAtTime (t);      // Relative position (zero based).
         tmpVal += startAdj;                  // Absolute position.
         // timeAtTop is the absolute position of t - dt/2, later compared with the original plot
         // range to hide time labels whose top lies outside it.
         timeAtTop = lay.getPosAtTime (t - (dt/2.)); // Relative position (zero based).
         timeAtTop += startAdj;               // Absolute position.
         double tmpDelta = dt;
         if (lay1d && MP.xvy) {
            x = tmpVal;
            dx = tmpDelta;
         } else {
            y = tmpVal;
            dy = tmpDelta;
         }
      }
      int    ix, iy;

   // get pixel anchor position
      if (anchor == Feature.A_PIXEL) {
         ix = (int)x;
         iy = (int)y;
      } else if (anchor == Feature.A_SCREEN) {
         // Screen anchors are percentages of the plot size: x = 50 puts the point at half of
         // MP.ix21.
         ix = (int)(MP.ix21 * (x/100.0));
         iy = (int)(MP.iy21 * (y/100.0));
      } else if (MP.view == 14) {
		// The earth is drawn in two halves, left and right of 0 longitude.
		double effectiveX = this.x;
		if (this.dx == 0 && this.dy == 0) {
			// a one point symbol wrap it in prime or normal place
			if (x < MP.rx1 && ((x + MPlot.LONGITUDE_RANGE) < MP.rx2)) {
				effectiveX += MPlot.LONGITUDE_RANGE;
			}
			MP.getPoint(effectiveX, y, z, pix);
			int ix1 = pix.x;
			int iy1 = pix.y;
			int iy11, iy2, ix11, ix2;
			if (isIconAndTextOnly(line)) {
				Symbol.IconSymbol icon = (Symbol.IconSymbol) line.getSymbol();
				int halfWidthPixels = icon.getIconWidth() / 2;
				int halfHeightPixels = icon.getIconHeight() / 2;
				ix11 = ix1 - halfWidthPixels;
				ix2 = ix1 + halfWidthPixels;
				iy11 = iy1 - halfHeightPixels;
				iy2 = iy1 + halfHeightPixels;
			} else {
				// Without an icon the text box collapses to the anchor pixel.
				iy2 = iy11 = iy1;
				ix2 = ix11 = ix1;
			}
			// This path returns early, so the box conversion below is never used for a point in
			// this view.
			this.visible =	checkRangeAndDrawFeature(lay, lin, tag, lay1d, // Take into account shift to prime position.
					ix1,ix11, ix2,
					iy1,iy11, iy2);
			return;
		} else { // a bounding box, determine data range for actual x and prime x.
			double leftPoint = this.x - this.dx/2.;
			double rightPoint = this.x + this.dx/2.;
			// Each leg is pulled inward by p so that neither half lands exactly on the seam where
			// it would be cut off.
			double p = 0.0001; // Small offset so both legs draw without truncation.
			// Four cases: box fully in the original range, fully in range after one shift, split
			// across the seam with the real box on the right, or split with both pieces shifted; a
			// box that matches none of them is not drawn.
			if (leftPoint > MP.orx1 && rightPoint < MP.orx2) {
				this.getFeatureBoundingPointsAndDraw(lay, lin, tag, lay1d,
					effectiveX, true);
			} else if ((leftPoint + MPlot.LONGITUDE_RANGE) > MP.orx1 && 
					((rightPoint + MPlot.LONGITUDE_RANGE) < MP.orx2)) {
					effectiveX += MPlot.LONGITUDE_RANGE;
					this.getFeatureBoundingPointsAndDraw(lay, lin, tag, lay1d, // Take into account shift to prime position.
							effectiveX, true);
			} else if ((leftPoint + MPlot.LONGITUDE_RANGE) < MP.orx2 && 
					(rightPoint > MP.orx1)) {
				// We have two points; left (at 2nd leg) and right (1st leg).
				this.getFeatureBoundingPointsAndDraw(lay, lin, tag, lay1d,
					this.x + p, false); // shift the real point by p
				this.getFeatureBoundingPointsAndDraw(lay, lin, tag, lay1d,
					this.x + MPlot.LONGITUDE_RANGE - p, true); // shift the fictional 'antipoint' by -p
			} else if (((leftPoint + 2 * MPlot.LONGITUDE_RANGE) < MP.orx2) && 
					((rightPoint + MPlot.LONGITUDE_RANGE) > (MP.orx1))) {
				// Two points again; left (at 1st leg) and right (at 2nd leg)
				this.getFeatureBoundingPointsAndDraw(lay, lin, tag, lay1d, // Take into account shift to prime position.
					this.x + MPlot.LONGITUDE_RANGE, false);
				this.getFeatureBoundingPointsAndDraw(lay, lin, tag, lay1d, // Take into account shift to prime position.
					this.x + 2 * MPlot.LONGITUDE_RANGE, true);
			}
			// With two legs, visible ends up holding the result of the second leg only.
			return; // Both legs drawn.
		}
	} else {
           MP.getPoint (x, y, z, pix);
           ix = pix.x;
           iy = pix.y;
      }
      // convert point to a box if dx!=0 or dy!=0

      int    ix1, iy1, ix2, iy2;

      // With no size, the bounding box is the anchor pixel, or the icon size when only icon and
      // text are drawn, so tags sit around the image edges.
      if (this.dx == 0 && this.dy == 0) {
         // if line symbol is an icon we will use the image size to draw the box size for text
         if (isIconAndTextOnly(line)) {
            Symbol.IconSymbol icon = (Symbol.IconSymbol) line.getSymbol();
            int ww = icon.getIconWidth() / 2;
            int hh = icon.getIconHeight() / 2;
            ix1 = ix - ww;
            ix2 = ix + ww;
            iy1 = iy - hh;
            iy2 = iy + hh;
         } else {
            iy1 = iy;
            iy2 = iy;
            ix1 = ix;
            ix2 = ix;
         }
      } else {
         MP.getPoint (x - dx/2., y - dy/2., z - dz/2., pix);
         ix1 = pix.x;
         iy1 = pix.y;
         MP.getPoint (x + dx/2., y + dy/2., z + dz/2., pix);
         ix2 = pix.x;
         iy2 = pix.y;
         if (MP.view == 13) {
		// Points are uncertain if ix,iy==0,0.
	    boolean visXY = ix != 0 || iy != 0;
            boolean visXY1 = ix1 != 0 || iy1 != 0;
            boolean visXY2 = ix2 != 0 || iy2 != 0;
            boolean oneVisible = visXY || visXY1 || visXY2;
            if (oneVisible) {
            	MP.tpix.flags = 64;
	            if (!visXY) {
					MP.getPoint(x, y, z, pix);
					ix = pix.x;
					iy = pix.y;
				}
				if (!visXY1) {
					MP.getPoint(x - dx / 2., y - dy / 2., z - dz / 2., pix);
					ix1 = pix.x;
					iy1 = pix.y;
				}
				if (!visXY2) {
					MP.getPoint(x + dx / 2., y + dy / 2., z + dz / 2., pix);
					ix2 = pix.x;
					iy2 = pix.y;
				}
			}
			MP.tpix.flags = 1;
		}
         // Corners are swapped so ix1<=ix2 and iy1<=iy2, because projection can reverse either
         // axis and the drawing code below relies on positive widths.
         if ( (ix2 < ix1) ) {
	    int tx = ix1; ix1 = ix2; ix2 = tx; // swap;
         }
         if ( (iy2 < iy1) ) {
	    int ty = iy1; iy1 = iy2; iy2 = ty; // swap;
         }
      }
      boolean visibility = checkRangeAndDrawFeature(lay, lin, tag, lay1d, ix, ix1, ix2, iy, iy1, iy2);
      this.visible = visibility;
   }


	private boolean isIconAndTextOnly(Line lineArg) {
		boolean isIconAndTextOnly = false;
		// True only when both SYMBOL and TEXT are set, no bits other than symbol, text and tag
		// bits are set, and the symbol is an icon.
		if ((type & SYMBOL_AND_TEXT) == SYMBOL_AND_TEXT && (type & (SYMBOL_AND_TEXT | ALL_TAGS)) == type
				&& lineArg != null) {
			Symbol symbol = lineArg.getSymbol();
			isIconAndTextOnly = (symbol instanceof Symbol.IconSymbol);
		}
		return isIconAndTextOnly;
	}

	/**
	 * Did this Feature actually appear on plot? Probably, but not always! If
	 * clipped off, it won't have been drawn for example. This method will
	 * allow you to query.
	 * 
	 * @return true - Feature is present on plot and NOT invisible as in clipped
	 *         out.
	 */
	boolean isVisible() {
		return visible;
	}
	
	/**
	 * forward is passed to getPoint to choose which half of the wrapped earth the point is
	 * projected onto.
	 */
	private void getFeatureBoundingPointsAndDraw(Layer lay,
			Line lin, String tag, boolean lay1d, double effectiveX, boolean forward) {
		// Computes the bounding box around effectiveX and draws it.
		MP.getPoint(effectiveX, y, z, pix, forward);
		int ix = pix.x;
		int iy = pix.y;
		MP.getPoint(effectiveX - dx / 2., y - dy / 2., z - dz / 2., pix, forward);
		int ix1 = pix.x;
		int iy1 = pix.y;
		MP.getPoint(effectiveX + dx / 2., y + dy / 2., z + dz / 2., pix, forward);
		int ix2 = pix.x;
		int iy2 = pix.y;
		// We need top-left and bottom-right.
		if ((ix2 < ix1)) {
			int tx = ix1;
			ix1 = ix2;
			ix2 = tx; // swap;
		}
		if ((iy2 < iy1)) {
			int ty = iy1;
			iy1 = iy2;
			iy2 = ty; // swap;
		}
		boolean visibility = checkRangeAndDrawFeature(lay, lin, tag, lay1d,
				ix, ix1, ix2, iy, iy1, iy2);
		this.visible = visibility;
	}

      private boolean checkRangeAndDrawFeature(Layer lay, Line lin, String tag,
			boolean lay1d, int ix, int ix1, int ix2, int iy, int iy1, int iy2) {
		Graphics gc;
		Graphics gt;
		boolean xok;
		boolean yok;
		// Only data anchors are range checked; screen and pixel anchors always count as inside on
		// both axes.
		xok = (anchor == Feature.A_DATA) ?
			  (ix2 >= MP.ix1 && ix1 <= MP.ix2) : true;
		yok = (anchor == Feature.A_DATA) ?
			  (iy2 >= MP.iy1 && iy1 <= MP.iy2) : true;
		// widen the range check for ELLIPSE and CIRCLE
		if (isType(Feature.ELPS)) {
			double len = Math.max(semiMajor, semiMinor);
			double radius = 8.983152841195214e-06 * len; // meters to degrees
			MP.getPoint(x - radius, y - radius, z - dz / 2., pix);
			int ex1 = pix.x;
			int ey1 = pix.y;
			MP.getPoint(x + radius, y + radius, z + dz / 2., pix);
			int ex2 = pix.x;
			int ey2 = pix.y;
			if ((ex2 < ex1)) {
				int tx = ex1;
				ex1 = ex2;
				ex2 = tx; // swap;
			}
			if ((ey2 < ey1)) {
				int ty = ey1;
				ey1 = ey2;
				ey2 = ty; // swap;
			}
			xok = xok || (ex2 >= MP.ix1  && ex1 <= MP.ix2 );
			yok = yok || (ey2 >= MP.iy1  && ey1 <= MP.iy2 );
		}
		if (isType(Feature.CIRC)) {
			MPoint[] minMax = calcCircleMinMaxPoints();
			int cx1 = minMax[0].x;
			int cy1 = minMax[0].y;
			int cx2 = minMax[1].x;
			int cy2 = minMax[1].y;
			xok = xok || (cx2 >= MP.ix1  && cx1 <= MP.ix2 );
			yok = yok || (cy2 >= MP.iy1  && cy1 <= MP.iy2 );
		}
		// End of ELPS, CIRC range adjustments
		if (!xok && !isType(Feature.HBAR | Feature.HLINE)) {
			return false;
		}
		if (!yok && !isType(Feature.VBAR | Feature.VLINE | Feature.DATA)) {
			return false;
		}
		// hide time labels if not in range
		if (dt >= 0) {
			double min = (lay1d ? MP.orx1 : MP.ory1);
			double max = (lay1d ? MP.orx2 : MP.ory2);
			if (this.timeAtTop < min || this.timeAtTop > max)
				return false; // 'not visible' for drawing and popups.
		}
		gc = MP.gc;
		// gc and gt are the same Graphics object, so colour or XOR mode set on one applies to the
		// other.
		gt = MP.gc;
		lin.updateGraphics(gc);
		if ((type & INVERSE) != 0) {
			gc.setXORMode(MP.theme.cfg);  // XOR draw
			gt.setXORMode(MP.theme.cfg);
		}

		if ((type & HBAR) != 0 && yok) {
			gc.setColor(line.getFillColor());
			// Bars fill the whole plot width (or height) between the two edges, one pixel inside
			// the outline.
			gc.fillRect(MP.ix1, iy1 + 1, MP.ix2 - 2, iy2 - iy1 - 1);
			gc.setColor(line.getColor());
		}

		if ((type & VBAR) != 0 && xok) {
			gc.setColor(line.getFillColor());
			gc.fillRect(ix1 + 1, MP.iy1, ix2 - ix1 - 1, MP.iy2 - 2);
			gc.setColor(line.getColor());

		}

		if (isType(HLINE) && yok) {

			gc.drawLine(MP.ix1,     iy1, MP.ix2 - 2, iy1);
			if (iy2 != iy1) {
				gc.drawLine(MP.ix1, iy2, MP.ix2 - 2, iy2);
			}
			// With IPLT, tags are drawn inside the plot edges; otherwise they are placed outside,
			// with one character width of space.
			if ((type & IPLT) != 0) {
				if ((type & LTAG) != 0) {
					gt.drawString(tag, MP.ix1, iy);
				}
				if ((type & RTAG) != 0) {
					gt.drawString(tag, MP.ix2 - MP.tw * (1 + tag.length()), iy);
				}
			} else {
				if ((type & LTAG) != 0) {
					gt.drawString(tag, MP.ix1 - MP.tw * (1 + tag.length()), iy);
				}
				if ((type & RTAG) != 0) {
					gt.drawString(tag, MP.ix2 + MP.tw, iy);
				}
			}
		}

		if (isType(VLINE) && xok) {

			gc.drawLine(ix1, MP.iy1 ,ix1, MP.iy2 - 2);
			if (ix2 != ix1) {
				gc.drawLine(ix2, MP.iy1 ,ix2, MP.iy2 - 2);
			}
			int iix = ix;
			// A vertical line with width centres its tag on the anchor, using about half the tag
			// width as the offset.
			if (dx > 0) {
				iix = ix - MP.tw * (tag.length()) / 2;
			}
			if ((type & IPLT) != 0) {
				if ((type & TTAG) != 0) {
					gt.drawString(tag, iix, MP.iy1 + MP.th - 2);
				}
				if ((type & BTAG) != 0) {
					gt.drawString(tag, iix, MP.iy2);
				}
			} else {
				if ((type & TTAG) != 0) {
					gt.drawString(tag, iix, MP.iy1 - 5);
				}
				if ((type & BTAG) != 0) {
					gt.drawString(tag, iix, MP.iy2 + MP.th);
				}
			}
		}

		if (xok && yok) {

			int idx = ix2 - ix1; // bounding width
			int idy = iy2 - iy1; // bounding height
			// Circles use the larger of width and height as diameter, centred on the anchor rather
			// than on the box corner.
			int idc = Math.max(idx, idy); // bounding circle
			int radius = idc / 2;
			// draw filled area only if specified
		    if ((type & FILLED) != 0) {
		        gc.setColor(line.getFillColor());
		        if ((type & BOX) != 0)
					gc.fillRect(ix1, iy1, idx, idy);
		        if ((type & CIRC) != 0)
					gc.fillOval(ix - radius, iy - radius, idc, idc);
		        if ((type & OVAL) != 0)
					gc.fillOval(ix1, iy1, idx, idy);
		        gc.setColor(line.getColor());
		    }
			// draw boxes et al after fill
			if ((type & BOX) != 0) {
				gc.drawRect(ix1, iy1, idx, idy);
			}
			if ((type & CIRC) != 0) {
				gc.drawOval(ix - radius, iy - radius, idc, idc);
			}
			if ((type & OVAL) != 0) {
				gc.drawOval(ix1, iy1, idx, idy);
			}
			if ((type & TRI) != 0) {
				// The triangle size is the raw dx value cast to int, used as a pixel count.
				drawTriangle(ix, iy, (int) dx, gc);
			}
			if ((type & ELPS) != 0) {
				// tilt counts from horizontal, and 90 - tilt turns it into the angle passed to
				// drawEllipse.
				MP.drawEllipse(x, y, z, semiMajor, semiMinor, 90 - this.tilt, -1, lin, true);

			}
			if ((type & SYMBOL) != 0) {// small symbol at xy
				lin.getSymbol().draw(ix, iy, gc);
			}
			if ((type & OSYMBOL) != 0) {
				gc.drawOval(ix - 2, iy - 2, 4, 4);

			}
			if ((type & TEXT) != 0) {
				drawText(gc, tag, ix, ix1, ix2, iy, iy1, iy2);

			}
			if ((type & DLINE) != 0) {
				// The diagonal is drawn only when ix lies inside this range; the slope direction
				// follows the sign of dx*dy.
				if (ix < ix2 && ix >= ix1) {
					if (dx * dy >= 0) {// ie same sign so goes up to
										// right
						gc.drawLine(ix1, iy1, ix2, iy2);
					} else {
						gc.drawLine(ix2, iy1, ix1, iy2);
					}
				}
			}
		}

		if ((type & DATA) != 0 && xok) {
			if (lay != null) {
				int npts;
				npts = lay.drawDataSegment(lin, 
						x - dx / 2., x + dx / 2.);
				// A layer returning -1 could not draw the segment; the warning is given once per
				// Feature and only when needWarnIfFeatureNotDrawn was set from the class-wide
				// switch at construction.
				if (needWarnIfFeatureNotDrawn && npts == -1) {
					if (lay.getClass() != Layer.class)
						Shell.warning("Features of TYPE=|DATA| are not supported by "
						+ lay.getClass().getSimpleName()
						+ ". Feature "
						+ getName()
						+ " not being drawn on " + lay.getName() + ".");
					else
						Shell.warning("Feature " 
						+ getName() + " of TYPE=|DATA| not being drawn until layer present.");
					needWarnIfFeatureNotDrawn = false;
				}
			}
		}

    /** Save the last drawn bounding box. */
    ix1Last = ix1;
    ix2Last = ix2;
    iy1Last = iy1;
    iy2Last = iy2;
	// Make sure we restore colors.
	gt.setColor(MP.theme.cfg);
	if ((type & INVERSE) != 0) {
	    gc.setPaintMode();  // restore
	    gt.setPaintMode();
	}

		return true;
	}

	private void drawText(Graphics gc, String tag, int ix, int ix1, int ix2, int iy,
			int iy1, int iy2) {				
		    // Same zoom test as in draw, but it hides only the text.
		    if (this.textZoomRatio != 1.0) {
			double ratio = (MP.rx2-MP.rx1)/(MP.orx2-MP.orx1);
			if (ratio <= textZoomRatio) {
			    // Zoomed in far enough, draw the text.
			} else {
			    // Zoomed out beyond the ratio, skip the text.
			    return;
			}
		    }
		    String [] tagLines = null;
		    boolean multiLineTag = false;
		    if (tag.contains("\n")) {
			tagLines = tag.split("\n");
			// For a multi-line tag, tag becomes the longest line, so widths and padding are based
			// on that line.
			tag = Arrays.asList(tagLines).stream().max(Comparator.comparingInt(String::length)).get();
			multiLineTag = true;
		    }

			// clip the text box to the plot area
			ix1 = Math.max(ix1, MP.ix1);
			ix2 = Math.min(ix2, MP.ix2);
			iy1 = Math.max(iy1, MP.iy1);
			iy2 = Math.min(iy2, MP.iy2);			
			final int CENTER_OFFSET = 2; // aesthetic value for centering tags
			// Example: ix1 = 10 and ix2 = 30 give centerx = 10 + 10 + 2 = 22.
			int centerx = ix1 + ((ix2 - ix1) / 2) + CENTER_OFFSET;
			int centery = iy1 + ((iy2 - iy1) / 2) - CENTER_OFFSET;
			int posx, posy;
			int charWidth = MP.tw;
			// One extra character width leaves a gap; a 5-character tag with tw = 7 gives 42
			// pixels.
			int textWidth = charWidth * (1 + tag.length());
			int textHeight = MP.th;
			if ((type & LTAG) != 0) {
				posx = ix1 - textWidth;
				posy = centery + (textHeight / 2); 
				if (!multiLineTag) gc.drawString(tag, posx, posy);
				else {
				    // Multi-line left and right tags are shifted up by half the line count, so 5
				    // lines move up 2 line heights.
				    posy -= (((tagLines.length-1)/2) * textHeight);
				    this.drawMultiLineTag(gc, tagLines, posx, posy, textHeight, tag.length(), true);
				}
			}
			if ((type & RTAG) != 0) {
				posx = ix2 + charWidth;
				posy = centery + (textHeight / 2);
				if (!multiLineTag) gc.drawString(tag, posx, posy);
				else {
					posy -= (((tagLines.length-1)/2) * textHeight);
				    this.drawMultiLineTag(gc, tagLines, posx, posy, textHeight, tag.length(), false); 
				}
			}
			if ((type & TTAG) != 0) {
				posy = iy1 - 2;
				if (!multiLineTag) {
					posx = centerx - (textWidth / 2);
					gc.drawString(tag, posx, posy);
				} else {
					// For a top tag the lines go upward from the box, so the whole block moves up
					// by (lines - 1) heights and is centred on its last line.
					posx = centerx - ((tagLines[tagLines.length-1].length() * charWidth) / 2);
					posy -= (((tagLines.length-1)) * textHeight);
					this.drawMultiLineTag(gc, tagLines, posx, posy, textHeight, tag.length(), false);
				}
			}
			if ((type & BTAG) != 0) {
				posy = iy2 + textHeight;
				if (!multiLineTag) {
					posx = centerx - (textWidth / 2);
					gc.drawString(tag, posx, posy);
				} else {
					posx = centerx - ((tagLines[0].length() * charWidth) / 2);
					this.drawMultiLineTag(gc, tagLines, posx, posy, textHeight, tag.length(), false);
				}
			}
			if ((type & DTAG) != 0) {

				posx = centerx - textWidth / 2;
				posy = centery + textHeight / 2;
				if (!multiLineTag) gc.drawString(tag, posx, posy);
				else {
					// A centred multi-line tag is kept from starting left of the clipped box.
					posx = Math.max(ix1, posx);
					posy -= (((tagLines.length-1)/2) * textHeight);
				    this.drawMultiLineTag(gc, tagLines, posx, posy, textHeight, tag.length(), false);
				}
			}
			if ((type & CUSTOMTAG) != 0) {
			    this.drawCustomTagText(gc, tag, multiLineTag, tagLines, ix, ix1, ix2, iy, iy1, iy2);
			}
			// Tag bits are distinct powers of two, so adding them gives the same mask as OR.
			if( (type & (TTAG + BTAG + RTAG + LTAG + DTAG + CUSTOMTAG))==0) {
				// No tag position given: draw just above right of the point.
				posx = ix + 2;
				posy = iy - 2;
				if (!multiLineTag) { gc.drawString(tag, posx, posy); }
				else {
				    posy -= (((tagLines.length-1)/2) * textHeight);
				    this.drawMultiLineTag(gc, tagLines, posx, posy, textHeight, tag.length(), false);
				}
			}
	}

	private void drawMultiLineTag(Graphics gc, String [] tagLines,
				       int posx, int posy, int textHeight, int longestLine, boolean leftPad) {
		for (String line : tagLines) {
		    // Left tags pad each line to the longest length so the lines line up against the box.
		    if (leftPad) gc.drawString(StringUtil.padLeft(line, longestLine), posx, posy);
		    else gc.drawString(line, posx, posy);
		    posy += textHeight;
		}	
	}

	private void drawCustomTagText(Graphics gc, String tag, 
				       boolean multilineTag, String [] tagLines,
				       int ix, int ix1, int ix2, int iy, int iy1, int iy2) {		
		// Custom offsets are pixel offsets added to the chosen reference corner or to the centre.
		int posx = this.customTagPixelX, posy = this.customTagPixelY;
		switch (customTagReference) {
			case TL:
				posx += ix1;
				posy += iy1;
				break;
			case TR:
				posx += ix2;
				posy += iy1;
				break;
			case BL:
				posx += ix1;
				posy += iy2;
				break;
			case BR:
				posx += ix2;
				posy += iy2;
				break;
			case CTR:
				posx += ix;
				posy += iy;
		}
		if (!multilineTag) gc.drawString(tag, posx, posy);
		else this.drawMultiLineTag(gc, tagLines, posx, posy, MP.th, tag.length(), false);
	}
	
	private void drawTriangle(int ix, int iy, int size, Graphics gc) {
		int[] xpoints = new int[4];
		int[] ypoints = new int[4];
		// Three corners plus the first repeated: a point below the anchor by size and two points
		// size to the left and right.
		xpoints[0] = ix - size;
		ypoints[0] = iy;
		xpoints[1] = ix;
		ypoints[1] = iy + size;
		xpoints[2] = ix + size;
		ypoints[2] = iy;
		xpoints[3] = xpoints[0];
		ypoints[3] = ypoints[0];
		gc.fillPolygon(xpoints, ypoints, xpoints.length);
	}


   /** Advise the MPlot that these Features should be rebuilt. */
   @Override
   public void refresh() {
      // A disabled Feature does not ask for a redraw.
      if (this.isEnabled (0))
         this.needRefresh = true;
   }


   /** No action. */
   @Override
   public boolean reset () {
      return false;
   }

	public String getText() {
		return text;
	}


   /**
      Return current type as a String of possibly multiple elements types.
    */
   public String getType() {
      return Parser.mask2s (Feature.typeList, type);
   }


   /**
      Return current anchor (one of Data, Screen, Pixel).
    */
   public String getAnchor() {
      return Parser.get (Feature.anchorList, anchor);
   }


   /**
      Return current x anchor.
    */
   public double getX() {return x;}


   /**
      Return current y anchor.
    */
   public double getY() {return y;}


   /**
      Return current z anchor.
    */
   public double getZ() {return z;}


   /**
      Return current time anchor.
    */
   public double getT() {return t;}


   /**
      Return current x offset (used for boxes).
    */
   public double getDX() {return dx;}


   /**
      Return current y offset (used for boxes).
    */
   public double getDY() {return dy;}


   /**
      Return current z offset (used for boxes).
    */
   public double getDZ() {return dz;}


   /**
      Return current delta t  (used for time & duration bars).
    */
   public double getDT() {return dt;}


   /**
      Return current semi-major axis (used for ellipses).
    */
   public double getMajor() {return semiMajor;}
   public double getSemiMajor() {return semiMajor;}


   /**
      Return current semi-minor axis (used for ellipses).
    */
   public double getMinor() {return semiMinor;}
   public double getSemiMinor() {return semiMinor;}


   /**
      Return current ellipse tilt  (used for ellipses).
    */
   public double getTilt() {return tilt;}


   /**
      Set anchor (Data, Screen, Pixel).
    */
   public void setAnchor (String s) {
      this.setAnchor (Parser.find (Feature.anchorList, s, 1));
   }


   /**
      Set or change the Feature name.
    */
   public void setName (String s) {
      // Null, empty or unchanged names are ignored; names are stored in upper case and renamed in
      // the plot's feature list only when the Feature is already attached by name.
      if (s == null || s.length() == 0 || s.equals(name)) {
         return;
      }
      s = s.toUpperCase();
      if (MP != null && name != null) { // Feature is currently on an MPlot
         MP.features.rename (name, s);
      }
      name = s;
      this.refresh();
   } // end of setName(String)
	
	public void setText(String text) {
		// Null-like text is stored as null so that a redraw happens only on a real change.
		if (StringUtil.isNull(text))
			text = null;
		if (!Util.equals(this.text, text)) {
			this.text = text;
			refresh();
		}
	}

   /**
      Set the Feature enable bits to value.
    */
   @Override
   public void setEnable(int value) {
      if (this.enable == value)
          return;
      boolean  wasDisplayed = (enable & 1) != 0;
      this.enable = value;
      this.refresh();
      boolean  nowDisplayed = (enable & 1) != 0;
      // Turning the global bit off must still request a redraw to erase the Feature, although
      // refresh only asks for one when enabled.
      if (wasDisplayed && ! nowDisplayed)
          this.needRefresh = true;
   } // end of setEnable(int)
   
   @InternalUseOnly
   public void setCustomTag(CustomTagReference reference, int xPixOffset, int yPixOffset) {
	   this.customTagReference = reference;
	   this.customTagPixelX = xPixOffset;
	   this.customTagPixelY = yPixOffset;
   }

   @InternalUseOnly
   public void setCustomTagXPix(int xPixOffset) {
	   this.customTagPixelX = xPixOffset;
   }
   
   @InternalUseOnly
   public void setCustomTagYPix(int yPixOffset) {
	   this.customTagPixelY = yPixOffset;
   }
   
   @InternalUseOnly
   public void setCustomTagRef(String reference) {
	   // Deliberate default
	   switch(reference) {
		case "TL":
			this.customTagReference = CustomTagReference.TL;
			break;
		case "BL":
			this.customTagReference = CustomTagReference.BL;
			break;
		case "BR":
			this.customTagReference = CustomTagReference.BR;
			break;
		case "CTR":
			this.customTagReference = CustomTagReference.CTR;
			break;
		default:
			this.customTagReference = CustomTagReference.TR;
			break;
		}
   }


   /**
      Set the enable bits from a mask string of
      Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom.
    */
   @Override
	public void setEnable(String value) {
      this.setEnable (Parser.mask ("Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom", value, this.enable));
	} // end of setEnable(String:action)


	@Override
	public int getEnable() {
		return enable;
	}


	@Override
	public String getEnableString() {
		return Parser.mask2s("Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom", enable);
	}


   @Override
	public String getName() {
      return name;
   }


   @Override
	public Line getLine() {
      return line;
   }


   @Override
	public MPlot getMPlot() {
      return MP;
   }


   @Override
	public Object getNextLink() {
      return getLine();
   }


   @Override
	public Object getPrevLink() {
      return getMPlot();
   }


   @Override
	public void findRange() {
   }


   @Override
   public double getXMin() {
		// In this view the range is symmetric about zero, covering both signs of the extent, and
		// is widened by the layer margin factor.
		if (this.MP != null && this.MP.view == 15) {
   	   return Math.min(-Math.abs(x + getMaxDX() / 2.),
   	           x - getMaxDX() / 2.) * Layer.threeDGraphMarginFactor;
		}
		else {
		    return x - getMaxDX() / 2.;
		}
   }


   @Override
   public double getXMax() {
       if (this.MP != null && this.MP.view == 15) {
           return Math.max(Math.abs(x - getMaxDX() / 2.),
            		x + getMaxDX() / 2.) * Layer.threeDGraphMarginFactor;
        }
		else {
		    return x + getMaxDX() / 2.;
		}
   }


   @Override
   public double getYMin() {
	   if (this.MP != null && this.MP.view == 15) {
   	       return Math.min(-Math.abs(y + getMaxDY() / 2.),
   	           y - getMaxDY() / 2.)* Layer.threeDGraphMarginFactor;
		}
		else {
		   return y - getMaxDY() / 2.;
		}
   }


   @Override
   public double getYMax() {
	   if (this.MP != null && this.MP.view == 15) {
           return Math.max(Math.abs(y - getMaxDY() / 2.),
           		y + getMaxDY() / 2.) * Layer.threeDGraphMarginFactor;
       }
	   else {
		   return y + getMaxDY() / 2.;
	   }
   }


   @Override
   public double getZMin() {
	   if (this.MP != null && this.MP.view == 15) {
           return Math.min(-Math.abs(z + dz / 2.),
       	                   z - dz / 2.)* Layer.threeDGraphMarginFactor;
       }
	   else {
		   return z - dz / 2.;
	   }
       
   }


   @Override
   public double getZMax() {
	   if (this.MP != null && this.MP.view == 15) {
            return Math.max(Math.abs(z - dz / 2.),
            		        z + dz / 2.)* Layer.threeDGraphMarginFactor;
        }
	   else {
		   return z + dz / 2.;
	   }
   }


    /**
     * Width used for ranges and hit testing: dx, widened to the circle diameter max(dx,dy) and to
     * the full ellipse length in degrees.
     */
    private double getMaxDX() {
        double maxDX = dx;
 
        if (isType(Feature.CIRC)) {
			double diameter = Math.max(dx, dy);
			maxDX = diameter > maxDX ? diameter : maxDX;

        }
        if (isType(Feature.ELPS)) {
           	double len = Math.max(semiMajor, semiMinor);
            // Example: semiMajor 10000 m gives about 0.18 degrees across.
            double diameter = 8.983152841195214e-06 * len * 2. ;
            maxDX = diameter > maxDX?diameter:maxDX;
    	}
        return maxDX;
    }

 
    private double getMaxDY() {
        double maxDY = dy;
        if (isType(Feature.CIRC)) {
			double diameter = Math.max(dx, dy);
			maxDY = diameter > maxDY ? diameter : maxDY;
        }
        if (isType(Feature.ELPS)) {
           	double len = Math.max(semiMajor, semiMinor);
            double diameter = 8.983152841195214e-06 * len*2;
            maxDY = diameter > maxDY?diameter:maxDY;     		
            
    	}
        return maxDY;
    }

	   /**
	      Set or change the type of Feature from a mask string of the
	      elements in typeList.
	      @param value the mask string
	 */
	public void setType(String value) {
		int mask = Parser.mask(Feature.typeList, value, this.type);
		this.setType(mask);
	} // end of setType(String)


	/**
      Sets the type of this Feature to val.
    */
   public void setType(int val) {
      if(type != val) {
         type = val; // refresh() only sets needsRefresh !
         refresh();
      }
   } // end of setType()


   /**
      Sets the anchor of this Feature to val.
    */
   public void setAnchor(int val) {
      if (anchor != val) {
         anchor = val;
         refresh();
      }
   } // end of setAnchor()


   /**
      Sets the x anchor of this Feature to val.
    */
   public void setX(double val) {
      if (x != val) {
         x = val;
         refresh();
      }
   } // end of setX()


   /**
      Sets the y anchor of this Feature to val.
    */
   public void setY(double val) {
      if (y != val) {
         y = val;
         refresh();
      }
   } // end of setY()


   /**
      Sets the z anchor of this Feature to val.
    */
   public void setZ(double val) {
      if (z != val) {
         z = val;
         refresh();
      }
   } // end of setZ()


   /**
      Sets the time anchor of this Feature to val.
    */
   public void setT(double val) {
      if (t != val) {
         t = val;
         refresh();
      }
   } // end of setT()


   /**
      Sets the x offset of this Feature to val.
    */
   public void setDX(double val) {
      if (dx != val) {
         dx = val;
         refresh();
      }
   } // end of setDX()


   /**
      Sets the y offset of this Feature to val.
    */
   public void setDY(double val) {
      if (dy != val) {
         dy = val;
         refresh();
      }
   } // end of setDY()


   /**
      Sets the z offset of this Feature to val.
    */
   public void setDZ(double val) {
      if (dz != val) {
         dz = val;
         refresh();
      }
   } // end of setDZ()


   /**
      Sets the time offset of this Feature to val
      (for time and duration bars).
    */
   public void setDT(double val) {
      if (dt != val) {
         dt = val;
         refresh();
      }
   } // end of setDT()


	public void setXMinMax(double val1, double val2) {
		// Arguments may come in either order; for example (4, 2) gives dx = 2 and x = 3.
		if (val1 > val2) { // swap min/max
			double temp = val1;
			val1 = val2;
			val2 = temp;
		}		
       if (dx != val2 - val1 || x != val1 + (val2-val1)/2) {
			dx = val2 - val1;
			x  = val1 + dx/2.;
			refresh();
		}
	}

   public void setYMinMax(double val1, double val2){
		if( val1 > val2){ // swap min/max
			double temp=val1;
			val1=val2;
			val2=temp;
		}
      if (dy != val2 - val1 || y != val1 + (val2-val1)/2) {
			dy=val2-val1;
			y=val1+dy/2.;
			refresh();
		}
	}
  
   public void setTMinMax(double val1, double val2){
		if( val1 > val2){ // swap min/max
			double temp=val1;
			val1=val2;
			val2=temp;
		}
      // Sets the smudge to the full span, which turns time positioning on in draw when the span is
      // non-negative.
      if (dt != val2 - val1 || t != val1 + (val2-val1)/2) {
			dt=val2-val1;
			t=val1+dt/2.;
			refresh();
		}
	}
   
   public double getTMin() {
	   return this.t - this.dt/2.;
   }
   public double getTMax() {
	   return this.t + this.dt/2.;

   }

   /** Sets the semi-major axis for an ellipse. */
   public void setMajor (double value) {setSemiMajor(value);}
   
   public void setSemiMajor (double value) {
	   if (semiMajor != value) {
		   semiMajor = value;
		   refresh();
	   }
    }

   /** Sets the semi-minor axis for an ellipse. */
   public void setMinor(double value){setSemiMinor(value);}
   
   public void setSemiMinor(double value){
	   if(semiMinor != value){
		   semiMinor = value;
		   refresh();
	   }
   }
   
   /** Sets the tilt for an ellipse. */
   public void setTilt(double value){
	   if(tilt != value){
		   tilt = value;
		   refresh();
	   }
   }
   
   @InternalUseOnly
   public void setTextZoomRatio(double zoomRatio) {
	   // No refresh is requested; the new ratio takes effect at the next draw.
	   if (this.textZoomRatio != zoomRatio)
		   this.textZoomRatio = zoomRatio;
   }
   
   @InternalUseOnly
   public void setFeatureZoomRatio(double zoomRatio) {
	   if (this.featureZoomRatio != zoomRatio)
		   this.featureZoomRatio = zoomRatio;
   }
   
   /**
      Delete this Feature from its MPlot, or detach it from its layer.
    */
   public void delete() {
      // Named Features are removed from the plot by name; an unnamed one is only unhooked from its
      // layer.
      if (name != null) {
         MP.removeFeature(name);
      } else if (layer != null) {
         layer.feature = null;
      }
   } // end of delete()


	/** Return TRUE iff Feature is enabled.
      A mode of 0 only checks the global enable bit; otherwise the
      result is (mode &gt; 0) XOR (base bit set).
    */
   @Override
   public boolean isEnabled (int mode) {
      if ((enable & 1) == 0) {
         return false;
      } else if (mode == 0) {
         return true;
      } else {
         // With mode nonzero, a positive mode is enabled when the base bit (value 4) is clear and
         // a negative mode when it is set; for example enable 0xfb has bit 4 clear, so
         // isEnabled(1) is true and isEnabled(-1) is false.
         return ((mode > 0) ^ (enable & 4) != 0);
      }
   } // end of isEnabled(int)


    public void configure() {
        String  mlist = "Rename,Delete,Enable,Type,Line,Anchor,Dialog,Query";
        if (metadata != null)
        	mlist += ",Metadata";
        // Metadata is offered only when some is set.
        new GMenu (MP, "Feature.cfg", mlist, 0, 0, this);
    } // end of configure


    @Override
	public int processMessage (Message msg) {
        Table       tbl;

        String val=Convert.o2s(msg.data);
        if (msg.name.equals("FEATURE.CFG")) {
            if (val.equals("RENAME")) {
               new GPrompt  (MP, "Name", name, 0, this);
            } else if (val.equals("QUERY")) {
               new GQuery (MP, "Feature "+name, this, 0, this);
            } else if (val.equals("ENABLE")) {
               new GMenu    (MP, "Enable", "Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom", enable, GMenu.TOGGLE, this);
            } else if (val.equals("TYPE")) {
               new GMenu    (MP, "Type", Feature.typeList, type, GMenu.TOGGLE, this);
            } else if (val.equals("ANCHOR")) {
               new GMenu    (MP, "Anchor", Feature.anchorList, anchor, 0, this);
            } else if (val.equals("METADATA")) {
               new GQuery(MP, "Feature " + name, this, "Metadata", 0, this);
            } else if (val.equals("DELETE")) {
               MP.removeFeature(name);
            } else if (val.equals("LINE")) {
               line.configure();
            } else if (val.equals("DIALOG")) {
            	dialog();
            } else {
               Shell.warning ("FEATURE: Unknown message name="+msg.getName()+ " data="+msg.getData() );
            }
        } else if (msg.name.equals("ENABLE")) {
            // ENABLE and TYPE set the fields directly from msg.info, bypassing the change checks
            // of the setters.
            enable = msg.info;
            refresh ();
        } else if (msg.name.equals("TYPE")) {
            type = msg.info;
            refresh ();
        } else if (msg.name.equals("NAME")) {
            this.setName( val );
        } else if (msg.name.equals("RENAME")) {
            this.setName( val );
        } else if (msg.name.equals("NEWNAME")) {
            this.setName ( val );
        } else if (msg.name.equals("FEATURE.DIALOG")) {
        	// Position and text are applied for every dialog action; ZOOMTO also zooms to a square
        	// of half-size ZOOMRANGE around the new x and y.
        	tbl = (Table)msg.data;
        	String action = tbl.getS("DIALOG.VALUE");
            setX(tbl.getD("X.VALUE"));
            setY(tbl.getD("Y.VALUE"));
            setZ(tbl.getD("Z.VALUE"));
            setText(tbl.getString("TEXT.VALUE"));
            if (action.equals("ZOOMTO")) {
            	double zr = tbl.getD("ZOOMRANGE.VALUE");
            	double [] zoom = new double[] {
            			x - zr,
            			x + zr,
            			y - zr,
            			y + zr,
            	};
                MP.mh.processMessage (new Message("ZOOM", 0, zoom));
            }
        } else {
            Shell.warning ("FEATURE: Unknown message name="+msg.getName()+ " data="+msg.getData() );
            return 0;
        }
        return 1;
    } // end of processMessage()

    public void dialog () {
        String  sticky = "Apply,ZoomTo";
        String  actions = "Submit,Cancel," + sticky;
        String	ptext = (text == null) ? "null" : text;       
        // In geographic views the X, Y and Z fields are retitled to Lon, Lat and Alt.
        boolean geo = (MP.view == 11 || MP.view == 14 || MP.view == 12  || MP.view == 13);

        GDialog	gd = new GDialog (MP, "Feature.Dialog", 250, 75, actions, sticky, 0, this);	
        
        new GPrompt (gd, "Text", ptext, 16, this);
        GValue gx = new GValue (gd, "X  ", x, MP.orx1, MP.orx2, 1., 16, this);
        GValue gy = new GValue (gd, "Y  ", y, MP.ory1, MP.ory2, 1., 16, this);
        GValue gz = new GValue (gd, "Z  ", z, MP.orz1, MP.orz2, 1., 16, this);
        double zr = Math.min (Math.abs(MP.orx2 - MP.orx1), Math.abs (MP.ory2 - MP.ory1));
        new GValue (gd, "ZoomRange", zr/10, zr/100, zr, zr/100, 16, this);
        if (geo) {
            gx.setTitle("Lon");
            gy.setTitle("Lat");
            gz.setTitle("Alt");
        }
        gd.resize (1);
    } // end of dialog()

   /** Link MP to feature. */
   @Override
	public void setMPlot(MPlot plot) {
      MP = plot;
      line.setPlot (plot);
      // The group is registered at attach time, since setGroup can only do so when MP is known.
      if (hasGroup()) MP.addFeatureToGroup(this);		//Add the feature to the group if it has a group.
   } // end of setPlot(MPlot)

   /** Link MP to feature. */
   public void setPlot(MPlot plot) {
	   setMPlot(plot);
   }


   public void setLayer (String lay) {
       // Unknown names or a plot with no layers leave the layer unchanged.
       if (MP == null || MP.layers == null || MP.layers.size() == 0) {
           return;
       }
       Layer   ly = (Layer) MP.layers.get (lay);
       if (ly != null) {
           setLayer (ly);
       }
   } // end of setLayer(String)


   public void  setLayer (Layer lay) {
      layer = lay;
      line.setParent (lay);
   } // end of setLayer(Layer)


   public MPlot getPlot () {return getMPlot();}
   public Layer getLayer () {
       Layer res=layer;
       // Without an explicit layer, the plot's base layer is used.
       if (res == null && MP != null) {
           res = MP.getBaseLayer ();
       }
       return res;
   }


   /**
      Return a filled table with Feature data parameters set by keyname.
    */
   @Override
   public Table toTable () {
      Table    ft = new Table ();
      Color    color = line.getColor ();

      ft.put("NAME", name);
      ft.put("TYPE", getType ());
      if (isType(SYMBOL))
	  ft.put ("SYMBOL", line.getSymbol().getName());
      if (anchor != A_DATA)
	  ft.put("ANCHOR", getAnchor());
      if (color != null)
	  ft.put("COLOR", MColor.toString (color));
      // Zero values are left out of the table, so reading it back keeps defaults; dt defaults to
      // -1, so a dt of -1 is written while 0 is not.
      if (this.x != 0)
	  ft.put ("X", this.x);
      if (this.y != 0)
	  ft.put ("Y", this.y);
      if (this.z != 0)
	  ft.put("Z", this.z);
      if (this.t != 0)
	  ft.put("T", this.t);
      if (this.dx != 0)
	  ft.put("DX", this.dx);
      if (this.dy != 0)
	  ft.put("DY", this.dy);
      if (this.dz != 0)
	  ft.put("DZ", this.dz);
      if (this.dt != 0)
	  ft.put("DT", this.dt);
      if (this.text != null)
      ft.put("TEXT", this.text);
      if (this.metadata != null)
    	  ft.put("METADATA", this.metadata);
      if (this.group != null)
    	  ft.put("GROUP", this.group);
	  return ft;
   } // end of toTable()

    /**
    Set Feature data to new or changed values stored in t.
   */
    public void fromTable (Table t) {
	KeyObject.setKeys(this, t);
    } // end of FromTable


	/**
	 * Tests the type against a mask; line masks are widened by the
	 * matching extended line type for the plot orientation.
	 */
	public final boolean isType (int typeOptionMask) {
		// Line masks are widened by orientation: on an x-versus-y plot XLINE matches HLINE and
		// YLINE matches VLINE, otherwise XLINE matches VLINE and YLINE matches HLINE.
		if (MP != null) {
			if (MP.xvy) {
				if ((typeOptionMask & (Feature.XLINE|Feature.HLINE)) != 0)
					typeOptionMask |= (Feature.XLINE|Feature.HLINE);
				if ((typeOptionMask & (Feature.YLINE|Feature.VLINE)) != 0)
					typeOptionMask |= (Feature.YLINE|Feature.VLINE);
			} else {
				if ((typeOptionMask & (Feature.XLINE|Feature.VLINE)) != 0)
					typeOptionMask |= (Feature.XLINE|Feature.VLINE);
				if ((typeOptionMask & (Feature.YLINE|Feature.HLINE)) != 0)
					typeOptionMask |= (Feature.YLINE|Feature.HLINE);
			}
		}
		return (this.type & typeOptionMask) != 0;
	}
	
	@InternalUseOnly
	public void setRef(Object ref) {
		
	}

	/**
	 * Computes minimum and maximum pixel locations of a square
	 * containing the circle through x +- dx/2, y +- dy/2, z +- dz/2.
	 * 
	 * @return an array of size two - first element is minimum, second is maximum.
	 */
	private MPoint[] calcCircleMinMaxPoints() {
		MPoint pixMin = new MPoint ();
		MPoint pixMax = new MPoint ();
		// Projection is done with tpix.flags 64 and set back to 1 afterwards.
		MP.tpix.flags = 64;
		MP.getPoint (this.x - this.dx /2., this.y - this.dy / 2., this.z - this.dz / 2., pixMin);
		MP.getPoint (this.x + this.dx /2., this.y + this.dy / 2., this.z + this.dz / 2., pixMax);
		MP.tpix.flags = 1;
		if ((pixMax.x < pixMin.x) ) {
			int tx = pixMin.x;
			pixMin.x = pixMax.x;
			pixMax.x = tx; // swap;
		}
		if ((pixMax.y < pixMin.y) ) {
			int ty = pixMin.y;
			pixMin.y = pixMax.y;
			pixMax.y = ty; // swap;
		}
		
		// if the resulting rectangle is not square, widen it
		int diffPixelsX = pixMax.x - pixMin.x;
		int diffPixelsY = pixMax.y - pixMin.y;
		// The shorter side grows by the difference at both ends: a 20x10 box becomes 20x30 in y.
		int pixelsXGTY = diffPixelsX - diffPixelsY;
		if (pixelsXGTY > 0)
		{
		    pixMin.y -= pixelsXGTY;
		    pixMax.y += pixelsXGTY;
		}
		else
		{
		    pixMin.x += pixelsXGTY;
		    pixMax.x -= pixelsXGTY;
		}
		MPoint[] minMaxPoints = {pixMin, pixMax};
		return minMaxPoints;
	}


	@Override
	public boolean isAtPosition(Position pos, int dpx, int dpy) {
		MPoint	pixMin	= new MPoint();
		MPoint	pixMax	= new MPoint();
		// A point-sized Feature uses the pixel stored by its last draw.
		if (this.getMaxDX() == 0. && this.getMaxDY() == 0.) {// one point only.
			pixMin.x = pixMax.x = this.pix.x;
			pixMin.y = pixMax.y = this.pix.y;
		} else if (isType(CIRC)) {
			MPoint[] minMax = this.calcCircleMinMaxPoints();
			pixMin = minMax[0];
			pixMax = minMax[1];
         } else {// bounding box
        	 double maxDX = this.getMaxDX();
        	 double maxDY = this.getMaxDY();
        	 MP.getPoint(this.x - maxDX / 2., this.y - maxDY / 2., this.z - this.dz / 2., pixMin);
        	 MP.getPoint(this.x + maxDX / 2., this.y + maxDY / 2., this.z + this.dz / 2., pixMax);
        	 if ((pixMax.x < pixMin.x) ) {
					int tx = pixMin.x;
					pixMin.x = pixMax.x;
					pixMax.x = tx; // swap;
			 }
			 if ((pixMax.y < pixMin.y) ) {
					int ty = pixMin.y;
					pixMin.y = pixMax.y;
					pixMax.y = ty; // swap;
			 }
		}

		MPoint posPix = new MPoint();
		MP.getPoint(pos, posPix);		
		// A tolerance of -2 accepts that axis unconditionally; -1 uses the default tolerance, 0 on
		// both axes means the bounding box only.
		boolean okX = dpx == -2;
		boolean okY = dpy == -2;

		// Area types are tested against their bounding box.
		if (isType(Feature.BOX | Feature.CIRC | Feature.OVAL | Feature.ELPS | 
				Feature.HBAR | Feature.VBAR | Feature.DLINE)) {
			okX = okX || (pixMin.x <= posPix.x && posPix.x <= pixMax.x) || isType(Feature.HBAR);
			okY = okY || (pixMin.y <= posPix.y && posPix.y <= pixMax.y) || isType(Feature.VBAR);
		} else {
			okX = okX || isType(Feature.HLINE);
			okY = okY || isType(Feature.VLINE);
		}
		if (okX && okY) {
			return true;
		}
		if (dpx == 0 && dpy == 0) {
			return false;
		}
		// Default tolerance is half the symbol size for symbols, 4 pixels otherwise.
		int defDP = (type & SYMBOL) == 0 ? 4 : line.getSymbolSize() / 2;
		if (dpx == -1) {
			dpx = defDP;
		}
		if (dpy == -1) {
			dpy = defDP;
		}	
		okX = okX || (dpx >= 0 && (Math.abs(posPix.x - this.pix.x) < dpx));
		okY = okY || (dpy >= 0 && (Math.abs(posPix.y - this.pix.y) < dpy));
		return okX && okY;
	}

	/**
	 * Like isAtPosition, but for a position already in pixels.
	 */	
	boolean isAtPix(MPoint posPix, int dpx, int dpy) {
		MPoint	pixMin	= new MPoint();
		MPoint	pixMax	= new MPoint();
		if (this.getMaxDX() == 0. && this.getMaxDY() == 0.) {// one point only.
			pixMin.x = pixMax.x = this.pix.x;
			pixMin.y = pixMax.y = this.pix.y;
		} else if (isType(CIRC)) {
			MPoint[] minMax = this.calcCircleMinMaxPoints();
			pixMin = minMax[0];
			pixMax = minMax[1];
         } else {// bounding box
        	 double maxDX = this.getMaxDX();
        	 double maxDY = this.getMaxDY();
        	 MP.getPoint(this.x - maxDX / 2., this.y - maxDY / 2., this.z - this.dz / 2., pixMin);
        	 MP.getPoint(this.x + maxDX / 2., this.y + maxDY / 2., this.z + this.dz / 2., pixMax);
        	 if ((pixMax.x < pixMin.x) ) {
					int tx = pixMin.x;
					pixMin.x = pixMax.x;
					pixMax.x = tx; // swap;
			 }
			 if ((pixMax.y < pixMin.y) ) {
					int ty = pixMin.y;
					pixMin.y = pixMax.y;
					pixMax.y = ty; // swap;
			 }
		}

		boolean okX = dpx == -2;
		boolean okY = dpy == -2;

		// Area types are tested against their bounding box.
		if (isType(Feature.BOX | Feature.CIRC | Feature.OVAL | Feature.ELPS | 
				Feature.HBAR | Feature.VBAR | Feature.DLINE)) {
			okX = okX || (pixMin.x <= posPix.x && posPix.x <= pixMax.x) || isType(Feature.HBAR);
			okY = okY || (pixMin.y <= posPix.y && posPix.y <= pixMax.y) || isType(Feature.VBAR);
		} else {
			okX = okX || isType(Feature.HLINE);
			okY = okY || isType(Feature.VLINE);
		}
		if (okX && okY) {
			return true;
		}
		if (dpx == 0 && dpy == 0) {
			return false;
		}
		int defDP = (type & SYMBOL) == 0 ? 4 : line.getSymbolSize() / 2;
		if (dpx == -1) {
			dpx = defDP;
		}
		if (dpy == -1) {
			dpy = defDP;
		}	
		okX = okX || (dpx >= 0 && (Math.abs(posPix.x - this.pix.x) < dpx));
		okY = okY || (dpy >= 0 && (Math.abs(posPix.y - this.pix.y) < dpy));
		return okX && okY;
	}

    /** Set position and size parameters using a table with: <br>
        <pre>
        XMIN.VALUE Table value for MP.X position.
        XMAX.VALUE Table value for MP.X position.
        YMIN.VALUE Table value for MP.Y position.
        YMAX.VALUE Table value for MP.Y position.
        </pre>
     */
    public void setBoundsFromTable (Table tblWithOuterBounds) {
        double xmin = tblWithOuterBounds.getD ("XMIN.VALUE");
        double xmax = tblWithOuterBounds.getD ("XMAX.VALUE");
        double ymin = tblWithOuterBounds.getD ("YMIN.VALUE");
        double ymax = tblWithOuterBounds.getD ("YMAX.VALUE");
        this.setXMinMax (xmin, xmax);
        this.setYMinMax (ymin, ymax);
    } // End of setBoundsFromTable (Table t)
    
    /** Like setBoundsFromTable but also sets time bounds. 
     */
    public void setBoundsFromTableTime (Table tblWithOuterBounds){
	// Time bounds are read only when an XMIN key is present, and equal bounds are ignored so a
	// zero span does not set dt to 0.
	boolean gotTime = tblWithOuterBounds.containsKey ("XMIN");
	if (gotTime) {
	    double tmin = tblWithOuterBounds.getD ("TMIN.VALUE");
	    double tmax = tblWithOuterBounds.getD ("TMAX.VALUE");
	    if (tmin != tmax) {
		this.setTMinMax(tmin, tmax);
	    }
	}
	this.setBoundsFromTable(tblWithOuterBounds);
    }
    
    
	/**
	 * Return the name of the group that this Feature belongs too, or null.
	 * 
	 * @return the name of the group that this Feature belongs too, or null.
	 */
    public String getGroup(){return group;}
   
    /**
     * Returns whether the Feature has been assigned to any group.
     * @return whether the Feature has been assigned to any group.
     */
    public boolean hasGroup(){return group!=null && !group.isEmpty();}

    /**
     * Sets which group this feature belongs too.
     * @param group
     */
    public void setGroup(String group) {		
        // A null group argument throws; changing the group moves the Feature from its old group,
        // or adds it when it had none.
        if( group.equals(this.group )) {
            return;
        }
		String oldGroup = this.group;
		this.group = group;
		if (MP != null) {
		    if (oldGroup != null && ! oldGroup.isEmpty()) {
			MP.moveFeatureToGroup(oldGroup,this);
		    }
		    else {
			MP.addFeatureToGroup(this);		//Add the feature to the group.
		    }
		}
    }

    public void setLine (Table tbl) {
        KeyObject.setKeys (this.getLine(), tbl);
    }
	
	@InternalUseOnly
	public void displayMetaData() {
		new GMenu (MP, "Metadata", getMetadata().toString(), 0, 0, this);
	}
	
	public Object getMetadata() {return metadata;}
	
	public void setMetadata(Object metadata) {this.metadata = metadata;}

	/**
	 * Package method to get the pixel x and y of the anchor.
	 */
	int[] getPixelXY () {
	    return new int [] {this.pix.x, this.pix.y};
	}
	
	public static void setWarningFeatureNotDrawn(boolean warn) {
		Feature.warningFeatureNotDrawn = warn;
	}
	
	public static boolean isWarningFeatureNotDrawn() {
		return Feature.warningFeatureNotDrawn;
	}

	/**
	 * Makes this Feature the elastic Feature of its MPlot, or deselects it.
	 * Only Features on an MPlot and not attached to a layer are eligible.
	 * 
	 * @param stretchable
	 */
	public void setElastic(boolean stretchable) {
		if (stretchable) {
			// Only plot-level Features with no layer can be elastic; setting one replaces the
			// current elastic Feature with a warning.
			if (MP == null || this.layer != null) {
				Shell.warning("setElestic not allowed on Feature "+this+" Only Features associated with MPlot and not with a layer are eligible to be the Mplot elastic Feature");
				return;
			} else {
				if (MP.elasticFeature != null) {
                                    Shell.warning("Overriding current elastic Feature "+
                                                  MP.elasticFeature +" with Feature " + this);
                                }
                                MP.setElasticFeature(this);
			}
		} else {
                    // Deselecting clears the elastic Feature only when none is set or this one is
                    // it.
                    if (MP.elasticFeature != null &&
                        MP.elasticFeature != this) {
                      Shell.warning(
                         "This Feature is not the MPlot elastic Feature, so deselecting does nothing :"+this);
                    } else {
                        MP.setElasticFeature(null);
                    }
		}
	}

	@Override
	public String toString()
	{
		return toTable().toString();
	}
}
