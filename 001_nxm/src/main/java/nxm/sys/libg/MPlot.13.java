package nxm.sys.libg;
import java.awt.Graphics;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Position;
import nxm.sys.lib.Transform;

/*
 * Excerpt of the MPlot class. This part holds the ellipse slice and cone
 * geometry, the pixel and compressed-pixel drawing, and the image drawing
 * with its longitude wrap handling.
 */
public class MPlot extends MWindow
	implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, MouseWheelListener
{

//---------------------------------------------------------------------------

	public int iy1, iy2;

//---------------------------------------------------------------------------

	@InternalUseOnly
	public Graphics gc;

	private double[] edata, cdata;
	private Transform et, ctp, ctq;
	private int ediv = 60;
	private Line lastLine;

	@InternalUseOnly("since 3.5.1")
	public View viewer;
	@InternalUseOnly("since 3.5.1")
	public boolean xvy;

	/** Scratch pix whose flags are switched while projecting image corners */
	public Pix tpix = new Pix(4,1);

	static int LONGITUDE_DEFAULT_MIN = -180;
    static int LONGITUDE_DEFAULT_MAX = 180;
    public static int LONGITUDE_RANGE = 360;
//---------------------------------------------------------------------------

	public enum ellipseAxis {X,Y,Z};

	/**
	 * Perform drawing of one slice of an ellipsoid. The slice lies in the plane where the
	 * discretized axis is held at its semi-radius.
	 * @param  pos 		center of the ellipsoid
	 * @param  isGeodeticData If the data is geodetic it is calculated in the TOP frame at pos and later converted to lon/lat/alt
	 * @param  semis 	The length of the semi-radii along the X, Y, and Z axes 
	 * @param  axisDiscretized the axis that is held fixed for the slice
	 * @param  yprTMatrix rotation matrix applied to each point of the slice
	 * @param  div      number of segments for the slice (negative=>ediv)
	 * @param  line     line attributes
	 * @param  gc       Graphics Context (needed for print rendering)
	 * @param  highZoomFix passed on to drawLine
	 * @return number of segments drawn
	 */
	int drawEllipsoidSliceXYZ(Position pos, boolean isGeodeticData, double[] semis,ellipseAxis axisDiscretized, double[][] yprTMatrix, int div,
			Line line, Graphics gc, boolean highZoomFix)
	{
		if (div < 0)
			div = ediv;
		
		//declare variables needed for loop
		int elen = (div + 1) * 3;
		// The buffer is kept between calls and only grows; with the default 60 segments it holds
		// 183 doubles for 60 points plus the closing point.
		if (edata == null || edata.length < elen) edata = new double[elen];
		
		double dtheta = 2 * Math.PI / div;
		if (edata == null || edata.length < elen) edata = new double[elen];
		dtheta = 2 * Math.PI / div;
		
		
		 //Initialize variables we use
        double a2i, b2i, a2, b2, theta, ctheta, stheta, r;

        
        // Picks the two semi-radii that span the slice plane; the remaining axis is the one held
        // fixed.
        switch (axisDiscretized) {
        case Z:
        	a2 = semis[0] * semis[0]; a2i = 1. / a2;
            b2 = semis[1] * semis[1]; b2i = 1. / b2;
        	break;
        	
        case Y: 
            a2 = semis[0] * semis[0]; a2i = 1. / a2; 
            b2 = semis[2] * semis[2]; b2i = 1. / b2;
        	break;
        	
        default:
        case X: 
            a2 = semis[1] * semis[1]; a2i = 1. / a2; 
            b2 = semis[2] * semis[2]; b2i = 1. / b2;
        }
        
        int j = 0;
        double _x,_y,_z;
        double xT,yT,zT;
        for (int i=0; i < div; i++)
        {
            theta = i*dtheta;
            ctheta = Math.cos(theta);
            stheta = Math.sin(theta);
            // Polar radius of an ellipse with semi-axes a and b; with a=2 and b=1 it is 2 at
            // theta=0 and 1 at theta=pi/2.
            r = Math.sqrt(1./(a2i * ctheta * ctheta + b2i * stheta * stheta));
            switch (axisDiscretized) {
            case Z:
                _x = r * ctheta;
                _y = r * stheta;
                _z = semis[2];
            	break;
            	
            case Y: 
            	_x = r * ctheta;
                _y = semis[1];
                _z = r * stheta;
            	break;
            	
            default:
            case X:
            	_y = r * ctheta;
                _z = r * stheta;
                _x = semis[0];
            }
            
            // Rotate the point with the given matrix
            xT = _x * yprTMatrix[0][0] + _y * yprTMatrix[0][1] + _z * yprTMatrix[0][2];
            yT = _x * yprTMatrix[1][0] + _y * yprTMatrix[1][1] + _z * yprTMatrix[1][2];
            zT = _x * yprTMatrix[2][0] + _y * yprTMatrix[2][1] + _z * yprTMatrix[2][2];
            
            // Compute the coordinates taking into account the ellipsoid center
            // unless the data is converted from the TOP frame below
            edata[j++] = isGeodeticData ? xT : xT + pos.x; 
            edata[j++] = isGeodeticData ? yT : yT + pos.y;
            edata[j++] = isGeodeticData ? zT : zT + pos.z;
        }
        
        // Geodetic points were built around the TOP origin at pos, so the center is not added;
        // they go TOP to ECR to geo to lon/lat/alt in place.
        if (isGeodeticData) {
	        et = new Transform();
	        et.setTOP(pos.alt, pos.lat, pos.lon, 0., 0., 0.);
	        Transform.top2ecr(edata,1,div,et);
	        Transform.car2geo(edata,1,div);
	        Transform.all2lla(edata, div);
        }
        
        // Add the beginning point to end so the slice is closed
        for (int i = 0; i < 3; i++) {
        	// The closing point is copied after conversion, so it is already in the output frame;
        	// j equals div*3 here.
        	edata[j++] = edata[i];
        }
        
        // Draw ellipse slice
        drawLine(edata,0,3,div+1,line,18,gc,highZoomFix);
        
		return div;
	}
	
	/**
	 * Draw an ellipse on the map, with the tilt passed to drawEllipse as 90-tilt.
	 * @param lon geodetic longitude of ellipse center (degrees)
	 * @param lat geodetic latitude of ellipse center (degrees)
	 * @param alt geodetic altitude of ellipse center (same units as semiMajor and semiMinor axes)
	 * @param semiMajor semi-major axis
	 * @param semiMinor semi-minor axis
	 * @param tilt tilt of the ellipse (degrees)
	 * @param div number of segments around ellipse
	 * @param line line attributes
	 * @param gc Graphics Context (needed for print rendering)
	 * @return the result of drawEllipse
	 */
	public int drawEllipseOnMap(double lon, double lat, double alt, double semiMajor, double semiMinor, double tilt, 
			 int div, Line line, Graphics gc)
	{
		// The tilt is passed on as its complement, so a tilt of 30 reaches drawEllipse as 60.
		return drawEllipse(lon, lat, alt, semiMajor, semiMinor, 90.-tilt, div, line, gc);
	}
//---------------------------------------------------------------------------

	/**
	 * Draw multiple "flat" cones on the map or in 3D perspective. A number of cuts
	 * parallel to the base can be specified to help with frame clipping.
	 * 
	 * @param p position of vertex (center of cone face)
	 * @param q position of theta-axis of cone
	 * @param cut number of cuts across sides of cone, -1 to trim the cone to the geodetic surface
	 * @param div number of segments
	 * @param angle interior angle (degrees)
	 * @param range distance from vertex to center of base
	 * @param line attributes
	 * @return number of cuts drawn.
	 */
	public int drawCone(Position p, Position q, int cut, int div, double angle, double range, Line line)
	{ 
		return drawCone(p, q, cut, div, angle, range, line, 1);
	}
	
	/** see {@link #drawCone(Position, Position, int, int, double, double, Line)}
	 * 
	 * @param highZoomFix passed on to drawLine
	 */
	int drawCone(Position p, Position q, int cut, int div, double angle, double range, Line line, boolean highZoomFix)
	{ 	
		return drawCone(p, q, cut, div, angle, range, line, 1, highZoomFix);
	}
	
	/**
	 * Draw multiple "flat" cones on the map or in 3D perspective. A number of cuts
	 * parallel to the base can be specified to help with frame clipping.
	 * 
	 * @param p position of vertex (center of cone face)
	 * @param q position of theta-axis of cone
	 * @param cut number of cuts across sides of cone, -1 to trim the cone to the geodetic surface
	 * @param div number of segments
	 * @param angle interior angle (degrees)
	 * @param range distance from vertex to center of base
	 * @param mode clipping model passed to Transform.clipAtEarth. A value of <code>-1</code> draws
	 *             the mode 1 cone and then the mode 0 cone with a copy of the line set to type 2.
	 * @param line attributes
	 * @return number of cuts drawn.
	 */
	public int drawCone(Position p, Position q, int cut, int div, double angle, double range, Line line, int mode)
	{ 
		return drawCone(p, q, cut, div, angle, range, line, mode, false);
	}
	
	/**
	 * This method is the same as the above method but takes in an added parameter
	 * 
	 * @param p Position of vertex (center of cone face)
	 * @param q Position of theta-axis of cone
	 * @param cut Number of cuts across sides of cone, -1 to trim the cone to the geodetic surface
	 * @param div Number of segments
	 * @param angle Interior angle (degrees)
	 * @param range Distance from vertex to center of base
	 * @param line Attributes to use when drawing cone
	 * @param mode clipping model passed to Transform.clipAtEarth
	 * @param highZoomFix passed on to drawLine
	 * @return number of cuts drawn.
	 */
	int drawCone(Position p, Position q, int cut, int div, double angle,
			double range, Line line, int mode, boolean highZoomFix)
	{
		// With no line nothing is drawn and cut is returned as given, even -1.
		if (line == null) return cut;
		
		// The dotted pass uses a copy so the caller's line keeps its type.
		if(mode == -1)
		{	//Draw the mode 1 cone first, then the mode 0 cone
			drawCone(p,q,cut,div,angle,range,line,1, highZoomFix);
			mode = 0;
			//Second call needs to be dotted
			line = line.copy();
			line.setType(2);
		}
		
		boolean trimToGeoSurface = false;
		// Trimming to the surface always uses a single section.
		if (cut == -1)
		{
			trimToGeoSurface = true;
			cut = 1;
		}
		
		// Declare values to be used in loop
		int ii = 0;
		
		// Each section holds npts records: its center, then div+1 circle points with the first
		// point repeated to close the ring; one apex record follows all sections. For div=36 and
		// cut=3 that gives npts=38, nrec=115 and elen=345 doubles.
		int npts = div + 2;
		int nrec = npts * cut + 1;
		int elen = nrec * 3;
		int i, j;   
	    double xp, yp, zp, r;
		double x = 0.;
	    double y = 0.;
	    double z = 0.;
	    double theta, cr, cz, factor;
	    double rclip = 6.388137E06;
        double[] data = new double[3];
	    
        if (ctp == null) ctp = new Transform();
        if (ctq == null) ctq = new Transform();
        if (cdata == null || cdata.length < elen) cdata = new double[elen];
        
	    // Set up the top frame at p
        if (p.referenceFrame != 1) p.car2geo();
		ctp.setTOP(p.alt, p.lat, p.lon);

		// Find the origin of q's top frame in p's top frame
        if (q.referenceFrame != 1)q.car2geo();
		ctq.setTOP(q.alt, q.lat, q.lon);
		data[2] = data[1] = data[0] = 0.;
		// The origin of q's frame, expressed in p's frame, gives the direction of the cone axis.
		Transform.top2top(data, 1, 1, ctq, ctp);
		xp = data[0];
		yp = data[1];
		zp = data[2];
		r = Math.sqrt(xp * xp + yp * yp + zp * zp);
		
		double azim = 0.;
		double elev = 0.;
		double roll = 0.;
		
		// Orientation angles in degrees
		if (xp != 0 || zp != 0)
			elev = 57.29577951308232 * Math.atan2( -xp, zp );
		else
			elev = 0.;
		// The ratio is clamped because rounding can push it just outside the domain of asin.
		if (r != 0)
			roll = 57.29577951308232 * Math.asin(Math.min(1, Math.max( -1, -yp/r )));
		else
			roll = 0.;
		 
        // The cone is built along the z axis of this rotated frame.
        ctp.setTOP(p.alt, p.lat, p.lon, azim, elev, roll);
		
		// A zero or negative range keeps the distance from p to q as the length.
		if (range > 0.) r = range;

		double dtheta = 2 * Math.PI / div;

		// Radius of the base for the given angle
		cr = r * Math.tan(0.017453292519943295 * angle);
		// A negative range puts the base at the vertex and the apex at r
		if (range < 0.)
			cz = 0;
		else
			cz = r;
		
		// Set first element of cdata to the center of the base
		cdata[ii] = 0.;
		cdata[ii+1] = 0.;
		cdata[ii+2] = cz;
		ii += 3;
		for (i = 0; i <= div; i++)
		{        // Calc points on the base circle
			theta = i * dtheta;
			cdata[ii]   = cr * Math.cos(theta);
			cdata[ii+1] = cr * Math.sin(theta);
			cdata[ii+2] = cz;
			ii += 3;
		}
		// Inner rings scale the base section toward the axis by factor; with cut=3 the factors are
		// 2/3 and 1/3. jj walks the base records from the start, so the center (0,0) stays at 0,
		// and the extra jj++ skips the z value.
		for (j = 1; j < cut; j++)
		{        // Calc points on circles
			factor = (double)((cut) - j)/ cut;
			if(range < 0.)
				cz = (1. - factor) * r;
			else
				cz = factor * r;
			int jj = 0;
			for (i = 0; i < npts; i++)
			{        // parallel to base
				cdata[ii]   = cdata[jj++] * factor;
				cdata[ii+1] = cdata[jj++] * factor;
				cdata[ii+2] = cz;
				ii += 3;
				jj++;
			}
		}
		// Closing apex point
		if(range < 0.)
			cz = r;
		else
			cz = 0.;
		cdata[ii]   = 0.;
		cdata[ii+1] = 0.;
		cdata[ii+2] = cz;
		ii += 3;
		// Transform the cone to the geocentric frame
		Transform.top2ecr(cdata, 1, nrec, ctp);
		
	    // Keep the closing apex point for clipping
        for (i=0; i < 3; i++) data[i] = cdata[elen - 3 + i];

		// Now cut each section
		j = 0; i = 0;
		// Only a section whose center lies inside rclip is clipped.
		while(j < cut)
		{
            x = cdata[i + 0];
            y = cdata[i + 1];
            z = cdata[i + 2];
            r = Math.sqrt(x*x + y*y + z*z);
            // check if we need to clip edges
            if((r < rclip))
            {
            	// Clip this section at the earth
            	Transform.clipAtEarth(cdata, i, npts, data, mode, trimToGeoSurface, p, angle);
            }
            j++;
            i += npts * 3;
		}

		Transform.car2geo(cdata, 1, nrec);
		Transform.all2lla(cdata, nrec);
		
		if (trimToGeoSurface && Transform.getUseLegacyConeCode())
		{
			// Set the altitude of the first npts points to 0
			int j1 = 0;
			// Index 5 is the altitude of record 1, so records 1 through npts get altitude 0; with
			// cut forced to 1 these are the base ring points and the closing apex.
			int i1 = 5;
			while (j1 < npts)
			{
				cdata[i1] = 0.;
				j1++;
				i1 += 3;
			}
		}
		

		// Start at index 3 to skip each section's center, so only the div+1 ring points are drawn;
		// the apex record is never drawn.
		j = 0; i = 3;
		while(j < cut)
		{
			// Draw cone
			drawLine(cdata, i, 3, div+1, line,18,highZoomFix);
			j++;
			i += npts * 3;
		}
		return cut;
	}

//---------------------------------------------------------------------------

	/** Render pixels with current style. */
	public int drawPixels(int[] y, int[] x, int n, Line line)
	{
		return drawPixels(y, x, n, line, gc);
	}

	/** Render pixels with current style. */
	public int drawPixels(int[] pax, int[] pay, int n, Line line, Graphics gc)
	{
		if (line == null) return n;
		if (gc == null) return 0;
		// Graphics state is pushed only when a different line is used or the line asks for a
		// refresh.
		if (line != lastLine || line.getNeedRefresh())
		{
			line.updateGraphics(gc);
			line.clearNeedRefresh();
			lastLine = line;
		}
		setColor(line.getColor());
		// A negative count selects the compressed form with -n points.
		if (n < 0) return drawCompressedPixels(pax, pay, -n, line);
		// Fast draw
		int type = line.getTypeInt();
		// Type exactly 1 takes the polyline path and skips all other bits.
		if (type == 1)
		{
			gc.drawPolyline(pax, pay, n);
			return n;
		}
		// Polygon drawing
		if ((type & 8) != 0)
			if (n > 0)
			{
				// The fill uses the fill color, and the outline color is restored for the bits
				// below.
				setColor(line.getFillColor());
				gc.fillPolygon(pax, pay, n);
				setColor(line.getColor());
			}
		// General line drawing
		if ((type & 1) != 0)
			gc.drawPolyline(pax, pay, n);
		// Individual pixels
		if ((type & 2) != 0)
			for (int i=0; i < n; i++)
				gc.drawLine(pax[i],pay[i],pax[i],pay[i]);
		// Dots
		if ((type & 4) != 0)
		{
			// Each circle fits a 2r by 2r box centered on the point; r=3 gives a 6x6 box starting
			// at x-3, y-3.
			int r = line.getRadius();
			int d = r * 2;
			for (int i=0; i < n; i++)
				gc.drawOval(pax[i]-r, pay[i]-r, d, d);
		}
		// Vertical
		if ((type & 0x10) != 0)
			for (int i=0; i < n; i++)
				gc.drawLine(pax[i],pay[i],pax[i],iy2);
		// Symbol
		if ((type & 0x20) != 0)
		{
			Symbol sym = line.getSymbol();
			if (sym != null)
				for (int i=0; i < n; i++)
					sym.draw(pax[i],pay[i],gc);
		}
		return n;
	}

	/** Render pixels in compressed form. */
	public int drawCompressedPixels(int[] pax, int[] pay, int n, Line line)
	{
		if (gc == null) return 0;
		int type = line.getTypeInt();
		// Line drawing
		if ((type & 1) != 0)
		{
			// The swap makes the grouping follow the other array and the segments horizontal; the
			// swap after the loop restores the arrays for the point drawing below.
			if (xvy) {int[] tmp=pax; pax=pay; pay=tmp; }
			for (int i=0; i < n;)
			{
				int x = pax[i];
				int y2, y1 = y2 = pay[i];
				// Points must come grouped by x; each run of equal x becomes one vertical segment
				// from its lowest to its highest y.
				for (; i < n && pax[i] == x; i++)
				{
					int y = pay[i];
					if (y < y1)
						y1 = y;
					else if (y > y2)
						y2 = y;
				}
				if (xvy)
					gc.drawLine(y1,x,y2,x);
				else gc.drawLine(x,y1,x,y2);
			} if (xvy) {int[] tmp=pax; pax=pay; pay=tmp; }
		}
		// Point drawing
		boolean pnt = (type & 2) != 0;	// Points
		boolean dot = (type & 4) != 0;	// Dots
		boolean sym = (type & 0x20) != 0;// Symbols
		if (pnt || dot || sym)			// Special access for points
		{
			int r = line.getRadius();
			int d = r*2;
			int _iy2 = iy2;
			// A negative iy2 would make the array allocation throw, so nothing is drawn.
			if (_iy2 < 0) return 0;
			// yb marks the rows hit in one column; rows are cleared as they are drawn, so one
			// array serves every column. Row 0 and rows at or past iy2 are never marked.
			boolean[] yb = new boolean[_iy2];
			for (int i=0; i < n; )
			{
				int x = pax[i];
				for (; i < n && pax[i] == x; i++)
				{
					int y = pay[i];
					if (y > 0 && y < _iy2) yb[y] = true;
				}
				for (int y=iy1; y < _iy2; y++)
					if (yb[y])
					{
						if (pnt) gc.drawLine(x,y,x,y);
						if (dot) gc.drawOval(x-r,y-r,d,d);
						if (sym) line.getSymbol().draw(x,y,gc);
						yb[y] = false;
					}
			}
		}
		return n;
	}

//---------------------------------------------------------------------------

	/** draw Image on main map between the given bounds (degrees) */
	public void drawImage(BufferedImage img, double north, double south, double east, double west){
		boolean debug = false; //this var controls whether to display "debug statements"

		  MPoint nwpx = new MPoint();
		  MPoint sepx = new MPoint();
		  double[] northWest = {west,north,0};
		  double[] southEast = {east,south,0};
		  int h = img.getHeight();
		  int w = img.getWidth();
		  // 10e-6 is 1e-5 degrees.
		  double p = 10e-6; //keeps points just inside the left/right bounds
		  // Only view 14 takes its left bound from orx1; the right bound is always one full range
		  // further.
		  double leftBounds = (viewer.MP.view == 14) ? viewer.MP.orx1 : LONGITUDE_DEFAULT_MIN;
		  double rightBounds = leftBounds+LONGITUDE_RANGE;
		  //sometimes an image can be large enough to cross over the date line so we need to adjust for that
		  boolean imageCrossBounds = Math.abs(west - east) > LONGITUDE_RANGE/2;
		  boolean crossOrigBounds = imageCrossBounds;
		  double unwrappedEast = imageCrossBounds?east+LONGITUDE_RANGE:east;
		  if(debug){
			  System.out.println("crossDateLine ="+imageCrossBounds);
			  System.out.println("east="+east);
			  System.out.println("west="+west);
			  System.out.println("viewer.mp.rx1="+viewer.MP.rx1);
			  System.out.println("viewer.mp.rx2="+viewer.MP.rx2);
			  System.out.println("viewer.mp.orx1="+viewer.MP.orx1);
			  System.out.println("viewer.mp.orx2="+viewer.MP.orx2);
		  }
		  boolean reversed = false;
		  double reversedWidth = 0;
		  
		  double smallest = west;
		  double largest = unwrappedEast;
		  
		  if(west > unwrappedEast){ //Flip values
			  smallest = unwrappedEast;
			  largest = west;
			  reversedWidth = Math.max(east, west) - Math.min(east, west);
			  reversed = true;
		  }
		  if(viewer.MP.view == 14 && viewer.MP.hasExtendedRange())
		  {
			  boolean crossesRightBounds = (smallest < rightBounds && largest > rightBounds);
			  boolean crossesLeftBounds = (smallest < leftBounds && largest > leftBounds);
			  // In an extended view, a wrapped image that crosses neither bound is shifted by a
			  // full range and drawn in one piece; an unwrapped image that straddles a bound is
			  // split instead.
			  if(imageCrossBounds && !(crossesRightBounds || crossesLeftBounds)){
			    east+=LONGITUDE_RANGE;
				imageCrossBounds = false;
				southEast[0]=east;
			  }
			  else if(!imageCrossBounds && (crossesRightBounds || crossesLeftBounds)) //If left but not right or vice versa
			  {
				imageCrossBounds = true; //set it (it might be false at this point)
				//Need to check if coordinates were reversed and if so, flip them
				if(reversed){
					northWest[0]=east;
					southEast[0]=west;
				}
			  }
		  } else if (imageCrossBounds && reversed) {
			  northWest[0]=east;
			  southEast[0]=west;
		  }
		  
		  if(debug) System.out.println("imageCrossBounds = "+imageCrossBounds);
		  if(debug) System.out.println("east after latloncheck="+east);
		  boolean isViewGeo = (viewer instanceof ViewGeo);
		  if(!isViewGeo && imageCrossBounds) {
			  // Split the image at the bounds and draw both parts
			  double max = rightBounds;
			  double min = leftBounds;
			  
			  double[] newSouthEast = {max-p,south,0};
			  double[] newNorthWest = {min+p,north,0};
			  
			  double supplementalRange = crossOrigBounds?LONGITUDE_RANGE:0;
			  
			  double totalWidth = reversed?reversedWidth:east+supplementalRange-west;
			  
			  //size of the abrupt jumps in drawing space only if maximum is actually part of the jump
			  double continuousAdjust = (max > LONGITUDE_DEFAULT_MAX+p && !(max-(reversed?east:west) <= totalWidth))?LONGITUDE_RANGE:0;

			  if(debug) System.out.println("TotalWidth = "+totalWidth+" max:"+max+" continuousAdjust:"+continuousAdjust);
			  
			  // continuousAdjust takes a full range off when the right bound lies past the default
			  // maximum.
			  double partialWidth = newSouthEast[0] - continuousAdjust - ((reversed)?east:west);
		      
			  //If the change would cause the width added to exceed the total, fix the change to match
			  if(partialWidth > totalWidth || partialWidth<0)
			  {
				  partialWidth =  totalWidth - (newSouthEast[0] - ((reversed)?east:west)); //Set the new width to remaining width
			  }
			  
			  double ratio = partialWidth/totalWidth;
			  int newWidth = (int) (w*ratio);
			  if(debug) System.out.println("newSouthEast[0]="+newSouthEast[0]);
			  if(debug) System.out.println("west = "+west);
			  if(debug) System.out.println("ratio1 = "+ratio);
			  if(debug) System.out.println("newWidth = "+newWidth);
		      viewer.rwc2pix(reversed?newNorthWest:northWest, nwpx);
		      viewer.rwc2pix(reversed?southEast:newSouthEast, sepx);
			  // When reversed, the split column is counted from the right edge of the image.
			  int splitLocationOfImage = (reversed)?(w-newWidth):newWidth;
			  gc.drawImage(img, reversed?sepx.x:nwpx.x, nwpx.y, reversed?nwpx.x:sepx.x, sepx.y, 0, 0, splitLocationOfImage, h, this);
		      if(debug) System.out.println("ratio2 = "+ratio);
		      if(debug) System.out.println("newWidth = "+newWidth);
		     //Now draw the rest of the image past the split
		      viewer.rwc2pix(reversed?northWest:newNorthWest, nwpx);
		      viewer.rwc2pix(reversed?newSouthEast:southEast, sepx);
		      // The second part takes the source columns from the split to the right edge and
		      // draws them from the left bound.
		      gc.drawImage(img, reversed?sepx.x:nwpx.x, nwpx.y, reversed?nwpx.x:sepx.x, sepx.y, splitLocationOfImage, 0, w, h,this);
		  }else{ //draw the image in one piece
		      viewer.rwc2pix(northWest, nwpx);
		      viewer.rwc2pix(southEast, sepx);
		      if(isViewGeo)
	    	 	  forceKeepWhenOneSideVisible(nwpx, sepx, northWest, southEast);
		      if(debug) System.out.println("nwpx.x="+nwpx.x+", nwpx.y="+nwpx.y+", sepx.x="+sepx.x+", sepx.y="+sepx.y+"h="+h+"w="+w);
		      gc.drawImage(img, nwpx.x, nwpx.y, sepx.x, sepx.y, 0, 0, w, h, this);
		  }
		  if(debug) System.out.println("\n\n");
	}
	
	
	//When only one corner of the image projected to a pixel, project the other
	//corner again with tpix flags 64 set, then set the flags back to 1
	private void forceKeepWhenOneSideVisible(MPoint nwpx, MPoint sepx, double[] northWest,
											double[] southEast) {
		// A corner projected to (0,0) is taken as not visible.
		boolean visNW = nwpx.x != 0 || nwpx.y != 0;
		boolean visSE = sepx.x != 0 || sepx.y != 0;
		  if (visNW && !visSE) {
			  // The flags are always set back to 1, not to their value before the call.
			  tpix.flags = 64;
		      viewer.rwc2pix(southEast, sepx);
			  tpix.flags = 1;
		  } else if (visSE && !visNW) {
			  tpix.flags = 64;
		      viewer.rwc2pix(northWest, nwpx);
			  tpix.flags = 1;
		  }
	}
	
	
}
