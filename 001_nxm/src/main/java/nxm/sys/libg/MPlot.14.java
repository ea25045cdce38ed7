package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Format;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;

public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, MouseWheelListener {
    @InternalUseOnly("since 3.3.1")
	public int view = 0;
    /**
     * Display mode for complex data.
     * @see #getMode
     */
    @InternalUseOnly("since 3.3.1")
	public int mode = 0;
	/**
	 * Scale type bits.
	 */
    @InternalUseOnly("since 3.3.1")
	public int scale = 0;

	/**
	 * Display option bits.
	 */
    @Deprecated
	public int options = 0;

    /**
	 * Minimum display range in X.
	 */
	public double rx1;

    /**
	 * Maximum display range in X.
	 */
	public double rx2;

    /**
	 * Minimum display range in Y.
	 */
	public double ry1;

    /**
	 * Maximum display range in Y.
	 */
	public double ry2;

	/**
	 * X slope parameter for converting real world x-y values into pixels.
	 */
	public double mxx;

	/**
	 * Y slope parameter for converting real world x-y values into pixels.
	 */
	public double myy;

	/**
	 * X offset parameter for converting real world x-y values into pixels.
	 */
	public double mxb;

	/**
	 * Y offset parameter for converting real world x-y values into pixels.
	 */
	public double myb;

    /**
	 * Original minimum x range.
	 */
	public double orx1;

    /**
	 * Original maximum x range.
	 */
	public double orx2;

    /**
	 * Original minimum y range.
	 */
	public double ory1;

    /**
	 * Original maximum y range.
	 */
	public double ory2;

	/** Time used for positions when positive. */
	private double time;

	/**
	 * Graphics object for drawing
     */
    @InternalUseOnly
    public Graphics gc;

	private Format xnf = new Format ("###0.###");
    private Format ynf = new Format ("###0.###");
    private int xMult = 0; // units exponent for X axis
    private int yMult = 0; // units exponent for y axis
    private Position mp = new Position ();
    private int ediv = 60; // number of line segments in displayed ellipses
    int scaleAvg = 8; // number of frames for scale averaging
	private boolean useDBImageBackup = true; // use backup image if the double buffered image is null

	@InternalUseOnly("since 3.5.1")
	public KeyVector layers;
    @InternalUseOnly("since 3.5.1")
	public View viewer; // rwc2pix mapping for current view
    @InternalUseOnly("since 3.5.1")
	public View view2D; // 2D rwc2pix mapping
    @InternalUseOnly("since 3.5.1")
	public View3D view3D;
    @InternalUseOnly("since 3.5.1")
	public ViewGeo viewGeo;
    @InternalUseOnly("since 3.5.1")
	public boolean xvy; // is current 2d view flipped with x=vertical and y=horizontal?
    @InternalUseOnly("since 3.5.1")
	public boolean is2D;
    @InternalUseOnly("since 3.5.1")
	public boolean cancel; // cancel plot operation if true

    private int xUnitsID = 0; // X units for x-axis labels and tick marks
    private int yUnitsID = 0; // Y units for y-axis labels and tick marks
    private int zUnitsID = 0; // Z units for z-axis labels and tick marks
    private String customXAxisLabel = null; // user specified X axis label
    private String customYAxisLabel = null; // user specified Y axis label
    private String customZAxisLabel = null; // user specified Z axis label

    private int level; // plot level, 0 for base
    static int LONGITUDE_DEFAULT_MIN = -180;
    static int LONGITUDE_DEFAULT_MAX = 180;
    private boolean extendedRange = false;

	public void drawImage(Image im, int[] pixels, boolean mercator, double xstart, double xdelta, int nx, double ystart, double ydelta, int ny) {
		// With no drawing surface set, nothing is drawn and no error is raised.
		if (gc == null) {
			return;
		}
		double gx1, gx2, gy1, gy2, gridBox[];
    	int[] tx = new int[4];
    	int[] ty = new int[4];

    	// The end is the centre of the last cell; for example, xstart = 0, xdelta = 2, nx = 5 give
    	// gx2 = 8.
    	gx1 = xstart;
		gx2 = xstart + (nx - 1) * xdelta;
		gy1 = ystart;
		gy2 = ystart + (ny - 1) * ydelta;

		// View 14 hands the whole image to the BufferedImage overload, with y bounds first and x
		// bounds in reverse order. pixels is ignored on this path.
		if (view == 14) {
			drawImage(GraphicsUtil.toBufferedImage(im), gy1, gy2, gx2, gx1);
			return;
		}

		// Mercator rows are converted to latitude for clipping and back afterwards. This is needed
		// because the index arithmetic below works in the image's own ystart/ydelta units.
		if (mercator) {
			gy1 = ViewMercader.mer2lat(gy1);
		}
        if (mercator) {
            gy2 = ViewMercader.mer2lat(gy2);
        }

     // adjust to range to draw then check to see if have to draw
		gridBox = getXYGrid(xdelta > 0? gx1: gx2, xdelta > 0? gx2: gx1, ydelta > 0? gy1: gy2, ydelta > 0? gy2: gy1);
		gx1 = gridBox[0];
		gx2 = gridBox[1];
		gy1 = gridBox[2];
		gy2 = gridBox[3];

        if (mercator) {
		gy1 = ViewMercader.lat2mer(gy1);
		}
		
		if (mercator) {
			gy2 = ViewMercader.lat2mer(gy2);
		}
					
		int jx1 = 0;
		int jx2 = nx;
		int jy1 = 0;
		int jy2 = ny;
		
		boolean outofrange;

		// Don't draw anything if trying to image outside range
		if (xdelta > 0.) {
			outofrange = xstart > gx2 || xstart + nx * xdelta < gx1;
			// The +0.49 rounds the first visible cell to nearest, and the +1.51 makes an exclusive
			// end that includes the last touched cell. For example, xstart = 0, xdelta = 1 and
			// gx1..gx2 = 2.6..7.2 give jx1 = 3 and jx2 = 8.
			jx1 = Math.max(jx1, (int) ((gx1 - xstart) / xdelta + 0.49));
			jx2 = Math.min(jx2, (int) ((gx2 - xstart) / xdelta + 1.51));
		} else {
			outofrange = xstart < gx1 || xstart + nx * xdelta > gx2;
			jx1 = Math.max(jx1, (int) ((gx2 - xstart) / xdelta + 0.49));
			jx2 = Math.min(jx2, (int) ((gx1 - xstart) / xdelta + 1.51));
		}
		// cancel is rechecked after each axis so a pending cancel skips all drawing.
		if (outofrange || cancel) {
			return;
		}
		if (ydelta > 0.) {
			outofrange = ystart > gy2 || ystart + ny * ydelta < gy1;
			jy1 = Math.max(jy1, (int)((gy1 - ystart) / ydelta + 0.49));
			jy2 = Math.min(jy2, (int)((gy2 - ystart) / ydelta + 1.51));
		} else {
			outofrange = ystart < gy1 || ystart + ny * ydelta > gy2;
			jy1 = Math.max(jy1, (int) ((gy2 - ystart) / ydelta + 0.49));
			jy2 = Math.min(jy2, (int) ((gy1 - ystart) / ydelta + 1.51));
		}
		if (outofrange || cancel) {
			return;
		}

		int _ix1, _iy1, _ix2, _iy2;
		// When flipped, x data maps to vertical pixels through mxx/mxb and y data to horizontal
		// pixels. The -.5 puts destination edges half a cell before each index, so a cell is
		// centred on its coordinate.
		if (xvy) {
			_iy1 = (int) (mxx * (xstart + (jx1 - .5) * xdelta) + mxb);
			_iy2 = (int) (mxx * (xstart + (jx2 - .5) * xdelta) + mxb);
			_ix1 = (int) (myy * (ystart + (jy1 - .5) * ydelta) + myb);
			_ix2 = (int) (myy * (ystart + (jy2 - .5) * ydelta) + myb);
			gc.drawImage(im, _ix1, _iy1, _ix2, _iy2, jx1, jy1, jx2, jy2, this);
		} else if (is2D && view != 12 && !mercator) {
			_ix1 = (int) (mxx * (xstart + (jx1 - .5) * xdelta) + mxb);
			_ix2 = (int) (mxx * (xstart + (jx2 - .5) * xdelta) + mxb);
			_iy1 = (int) (myy * (ystart + (jy1 - .5) * ydelta) + myb);
			_iy2 = (int) (myy * (ystart + (jy2 - .5) * ydelta) + myb);
			gc.drawImage(im, _ix1, _iy1, _ix2, _iy2, jx1, jy1, jx2, jy2, this);
		} else {
			// Each cell is projected corner by corner through viewer and filled as a polygon. This
			// handles views whose pixel mapping is not a plain scale and offset.
			BufferedImage bi = null;
			// Without a pixels array, im must be a BufferedImage, or the cast throws
			// ClassCastException.
			boolean usePixels = pixels != null;
            boolean hasAlpha = !usePixels;
            if (!usePixels) {
                bi = (BufferedImage) im;
			}
			int jx21 = jx2 - jx1;
			// step through the image cells at roughly one cell per pixel
			double factor = 1/mxx;
			if (view == 13) {
				factor /= 0.008726646259971648;
			}
			if (is3DView()) {
				factor /= view3D.getScale();
			}
            factor /= xdelta;
            // Adding 0.3 before truncating means a fraction rounds up only from 0.7. The stride is
            // never below 1.
            int jd = Math.max (1, (int) (factor + 0.3));
	        // nx0 counts polygons per row and nx1 counts corner points. Integer division drops
	        // leftover cells at the right edge; for example, 10 cells with jd = 3 give 3 polygons.
	        int nx0 = (jx2 - jx1) / jd;
			int nx1 = (nx0 + 1);
			int nx3 = nx1 * 3;
			Pix pa = new Pix (nx1, 1);
			Pix pb = new Pix (nx1, 1);
			double[] dbuf = new double[nx3];
			// Starting one row early makes the first pass only project corner points into p1 and
			// draw nothing. That row then becomes p0, so every drawn row has a previous row to
			// pair with.
			int jy = jy1 - 1;
			int k = 0;

            while (jy < jy2 && !cancel) {
				double y = ystart + (jy + 1) * ydelta;
                if (mercator) {
                    y = ViewMercader.mer2lat(y);
                }
				int i;
				// x and z are written only on the first pass. Later rows overwrite just the y
				// slots, so the x and z values from the first pass are reused.
				if (jy < jy1) {
	                int jx = jx1;
	                for (i = 0; i < nx3;) {
	                    dbuf[i++] = xstart + jx * xdelta;
	                    dbuf[i++] = y;
	                    dbuf[i++] = 0;
	                    jx += jd;
	                }
				} else {
	                for (i = 1; i < nx3; i += 3) {
	                    dbuf[i] = y;
	                }
				}
				// alternate the two pixel rows: p0 holds the previous row, p1 the current one
				Pix p0, p1;
                // k flips every row, so the row projected now becomes the previous row next time
                // without copying arrays.
                if (k == 0) {
					p0 = pa;
					p1 = pb;
				} else {
					p0 = pb;
					p1 = pa;
				}

				viewer.rwc2pix (dbuf, 0, 3, nx1, p1);
				if (jy >= jy1) {
	            	int jx = jx1;
	                // Corners go p0[i], p0[i+1], p1[i+1], p1[i], so the outline walks around the
	                // cell instead of crossing itself.
	                for (i = 0; i < nx0; i++) {
	                    tx[0] = p0.x[i];
	                    tx[1] = p0.x[i + 1];
	                    tx[2] = p1.x[i + 1];
	                    tx[3] = p1.x[i];
	                    ty[0] = p0.y[i];
	                    ty[1] = p0.y[i + 1];
	                    ty[2] = p1.y[i + 1];
	                    ty[3] = p1.y[i];
	                    // in view 13 skip cells with any corner at pixel x 0
	                    if (view != 13 || tx[0] != 0 && tx[1] != 0 && tx[2] != 0 && tx[3] != 0) {
	                        // pixels is row-major with stride nx, so jx and jy must stay inside
	                        // the nx-by-ny image. A pixels array is drawn without alpha; getRGB
	                        // colours keep theirs.
	                        int color = usePixels? pixels[jx + jy * nx]: bi.getRGB(jx, jy);
	                        gc.setColor(new Color(color, hasAlpha));
	                        gc.fillPolygon(tx, ty, 4);
	                    }
	                    jx += jd;
	                }
	            }
                // The stride derived from x is reused in y, so rows are thinned by the same jd.
                jy += jd;
                k = 1 - k;
	        }
		}
    }

	// imageObserver method
	@Override
	public boolean imageUpdate (Image img, int infoflags, int x, int y, int width, int height) {
        return true; // no need to wait
	}

    public int dataMode() {
        // The base plot always reports 1. Otherwise option bit 0x200 wins over 0x100.
        if (level == 0) {
            return 1;
        }
        if ((options & 0x200) != 0) {
            return 0;
        }
        if ((options & 0x100) != 0) {
            return -1;
        }
        return 1;
    }

	/**
	 * Find position at the current pixel location.
	 * @return Position specified in real world coordinates.
     */
    public Position getPosition() {
        // Every call fills and returns the same shared Position, so a later call overwrites what
        // an earlier caller holds.
        getPosition(px, py, mp);
        return mp;
    }

	/**
	 * Find position of given pixel in graph.
	 * @param px, py pixel x and y position
	 * @return Position specified in real world coordinates.
	 */
	public Position getPosition(int px, int py) {
		Position p = new Position ();
        getPosition(px, py, p);
        return p;
	}

    /**
     * Find Position in world coordinates of given pixel depending on view.
     * @param px, py pixel x and y position
     * @param p Position to fill
     */
    public void getPosition(int px, int py, Position p) {
        double[] rwc = new double[3];
        MPoint _pix = new MPoint(px, py);
        if (view == 12) {
            viewer.pix2rwc(_pix, rwc);
        } else {
            view2D.pix2rwc(_pix, rwc);
        }

        p.x = rwc[0];
        p.y = rwc[1];
        p.z = 0;
        p.t = -1;

        Layer lay = getBaseLayer();
        if (lay != null) {
            // The base layer may refine the position. t stays -1 unless the layer sets it.
            p = lay.getPositionMPlot(px, py, p);
        }
        if (p.t == -1) {
            // A positive time wins; otherwise the x coordinate stands in.
            p.t = time > 0? time: p.x; // x axis of plot is often time so use it if don't have something better
        }
        if (view == 13) {
            viewGeo.pix2rwc(_pix, rwc);
            p.lon = rwc[0];
            p.lat = rwc[1];
            p.alt = rwc[2];
        } else {
            p.lon = p.x;
            p.lat = p.y;
            p.alt = 0;
        }
        // getPoint reads this frame. Frame 1 means map views, frame 2 means view 15, and 0 means
        // anything else.
        if (isMapView()) {
            p.referenceFrame = 1;
        } else if (view == 15) {
            p.referenceFrame = 2;
        } else {
            p.referenceFrame = 0;
        }
    }

    /**
	 * Find pixel in current view given a position in real world coordinates.
	 * @param p Position in real world coordinates
	 * @return MPoint (int x and y) in pixels
     */
    public MPoint getPoint(Position p) {
        MPoint _pix = new MPoint();
        getPoint(p, _pix);
        return _pix;
    }
    
	public int getPoint(Position p, MPoint pix) {
		if (p.referenceFrame == 1) {
       	return getPoint(p.getLon(), p.getLat(), p.getAlt(), pix);
		}
		if (isMapView()) {
			// This converts the caller's Position in place before reading lon/lat/alt.
			p.car2geo();
   	    return getPoint(p.getLon(), p.getLat(), p.getAlt(), pix);
		}
    	return getPoint(p.getX(), p.getY(), p.getZ(), pix);
    }

    /**
     * Find pixel in current view given a position in real world coordinates.
     * @param p Position in real world coordinates
     * @param pix gets the double precision pixel coordinates
     */
    int getPoint(Position p, DPix pix) {
		// Unlike the MPoint overload, frame 2 here is also read as lon/lat/alt.
		if (p.referenceFrame == 1 || p.referenceFrame == 2) {
       	return getPoint(p.getLon(), p.getLat(), p.getAlt(), pix);
		}
		if (isMapView()) {
			p.car2geo();
   	    	return getPoint(p.getLon(), p.getLat(), p.getAlt(), pix);
		}
    	return getPoint(p.getX(), p.getY(), p.getZ(), pix);
    }
    /**
	 * Find pixel in current view given a position in world coordinates.
	 * @param x 
     * @param y 
     * @param z
     * @param pix gets the results
     */
    public int getPoint(double x, double y, double z, MPoint pix) {
        double[] rwc = new double[3];
        rwc[0] = x;
        rwc[1] = y;
        rwc[2] = z;
		return viewer.rwc2pix (rwc, pix);
	}

    /**
     * Find pixel in current view given a position in world coordinates.
     */
    int getPoint(double x, double y, double z, DPix pix) {
        double[] rwc = new double[3];
        rwc[0] = x;
        rwc[1] = y;
        rwc[2] = z;
        return viewer.rwc2dpix (rwc, pix);
    }
    
    int getPoint(double x, double y, double z, MPoint pix, boolean rangeAdjust) {
        double[] rwc = new double[3];
        rwc[0] = x;
        rwc[1] = y;
        rwc[2] = z;
		// rangeAdjust is passed on only in view 14.
		if (view == 14) {
        return viewer.rwc2pix (rwc, pix, rangeAdjust);
		}
		return viewer.rwc2pix (rwc, pix);
    }

    int getPoint(double x, double y, double z, DPix pix, boolean rangeAdjust) {
        double[] rwc = new double[3];
        rwc[0] = x;
        rwc[1] = y;
        rwc[2] = z;
        return viewer.rwc2dpix (rwc, pix);

    }

	/**
	 * Set number of segments used to draw ellipse the larger the number the smoother the ellipse looks.
	 */
	public void setEllipseDiv(int value) {
	    // A larger count draws smoother ellipses; the plot refreshes right away.
	    ediv = value;
	    refresh();
	}

	/**
	 * Get current view type.
	 */
	public String getView() {
	    // Names must stay in the order of the view numbers tested throughout this class.
	    return Parser
	            .get("YX,iYX,YiX,iYiX,XY,iXY,XiY,iXiY,XYZ,Polar,LatLon,Mercator,Geodetic,LatLonContinuous,3DGraph",
	                    view);
	}

	/**
	 * Get current complex display mode.
	 */
	public String getMode() {
	    return Parser.get(
	            "Mag,Phase,Real,Imag,RnI,RvI,10Log,20Log,X,Y,Z", mode);
	}

	/**
	 * True if current view is any type of map view.
	 */
	public boolean isMapView() {
	    return view == 13 || view == 12
	            || view == 11
	            || view == 14;
	}

    /**
     * True if using latitude/longitude, as opposed to mercator or other projection
     */
    boolean isLatLonView() {
        return view == 11 || view == 14;
    }

    /**
     * This covers every view from 1 to 15, so view 0 is not standard.
     */
    boolean isStandardView() {
        return view == 11 || view == 14 || view == 13 ||
        view == 12 || view == 15 || view == 9 || view == 10 ||
        isStandardXYView();
    }

    boolean isStandardXYView() {
        return view == 8 || view == 4 || view == 6 || view == 2 || view == 7 ||
                view == 3 || view == 5 || view == 1;
    }
	/**
	 * Get the next links in chain. This is used by the SYSTEM.
	 */
	@Override
	public Object getNextLink ()
	{
		return getBaseLayer ();
	}

    /**
     * Get the previous links in chain. This is used by the SYSTEM.
     */
    @Override
    public Object getPrevLink () {
        return mh;
    }

    /**
     * Centers and zooms with respect to the original ranges
     * @param xCenter the relative center wrt to X original range, ranging [0,1]
     * @param yCenter the relative center wrt to Y original range, ranging [0,1]
     * @param xZoom the relative zoom wrt X original range, ranging [0,1]
     * @param yZoom the relative zoom wrt Y original range, ranging [0,1]
     */
    public void centerAndZoom (double xCenter, double yCenter, double xZoom, double yZoom) {
        double xMin = orx1;
        double xMax = orx2;
        double yMin = ory1;
        double yMax = ory2;
        // For example, orx1..orx2 = 0..100 with xCenter 0.5 and xZoom 0.2 zooms to 40..60.
        double xCtr = xCenter == 0 ? xMin : (xMax - xMin) * xCenter + xMin;
        double yCtr = yCenter == 0 ? yMin : (yMax - yMin) * yCenter + yMin;
        double xDelta = (xMax - xMin) * xZoom / 2;
        double yDelta = (yMax - yMin) * yZoom / 2;
        zoom(new double[]{xCtr - xDelta, xCtr + xDelta, yCtr - yDelta, yCtr + yDelta}, 0);
        hardRefresh();
    }

    /**
	 * Return string name of X units being used to label tics.
	 * @see Format
	 */
	public String getXUnitsString() {
		return xnf.getCmult() + xnf.getUnits();
	}

    /**
	 * Return string name of Y units being used to label tics.
	 * @see Format
	 */
	public String getYUnitsString() {
		return ynf.getCmult() + ynf.getUnits();
	}

	/**
	 * Get x units ID.
	 */
	public int getXUnits() {
        // Map views 11, 12 and 14 report fixed units and ignore xUnitsID.
        if (view != 11 && view != 14 && view != 12) {
		    return xUnitsID;
        }
		return 61;
	}

	/**
	 * Get y units ID.
	 */
	public int getYUnits() {
        if (view != 11 && view != 14 && view != 12) {
		    return yUnitsID;
        }
		return 60;
	}

	/**
	 * Get z units ID.
	 */
	public int getZUnits() {
		return zUnitsID; 
	}

    /**
     * Set X multiplier for unit labels.
     *
     * @param mult Multiplier as an exponent of 10 (e.g. -3 for milli, 6 for Mega)
     */
    public void setXMult (int mult) {
        setMult(mult, 'X');
    }

    /**
     * Set X multiplier for unit labels.
     *
     * @param mult Multiplier as a string (e.g. "milli", "Mega")
     */
    public void setXMult(String mult) {
        setMult(mult, 'X');
    }

    /**
	 * Set multiplier for unit labels for given axis.
	 * @param obj Multiplier (e.g. "milli", "Mega").
	 * @param axis Axis identifier (e.g. X or Y).
	 */
	public void setMult (Object obj, char axis) {
        if (axis == 'X') {
            // Units are read before the format is rebuilt, and the exponent is read back from the
            // parsed multiplier. An axis other than X or Y only refreshes.
            xnf = new Format("###0.### " + "?" + DataFile.getUnitsNameShort(getXUnits()));
            xnf.setExp(obj);
            xMult = xnf.getExp();
        } else if (axis == 'Y') {
            ynf = new Format("###0.### " + "?" + DataFile.getUnitsNameShort(getYUnits()));
            ynf.setExp(obj);
            yMult = ynf.getExp();
        }
        refresh();
    }

    /**
     * Set Y multiplier for unit labels.
     *
     * @param mult Multiplier as a string (e.g. "milli", "Mega")
     */
    public void setYMult(String mult) {
        setMult(mult, 'Y');
    }

    /**
     * Set Y multiplier for unit labels.
     *
     * @param mult Multiplier as an exponent of 10 (e.g. -3 for milli, 6 for Mega)
     */
    public void setYMult(int mult) {
        setMult(mult, 'Y');
    }

    /**
	 * Set multiplier for unit labels for given axis.
	 * @param mult Multiplier as an exponent of 10
	 * @param axis Axis identifier (e.g. X or Y).
	 */
	public void setMult (int mult, char axis) {
        if (axis == 'X') {
		xnf = new Format ("###0.### " + "?" + DataFile.getUnitsNameShort (getXUnits ()));
            xnf.setExp(mult);
		xMult = mult;
        } else if (axis == 'Y') {
            ynf = new Format ("###0.### " + "?" + DataFile.getUnitsNameShort (getYUnits ()));
            ynf.setExp(mult);
            yMult = mult;
        }
		refresh ();
	}

    /**
     * Set X units of plot
     *
     * @param units One of the base units CV or SI unit as found in DataFile.getUnitsXXX (ID) call.
     */
    public void setXUnits(int units) {
        setXUnits(units, true);
    }

    /**
     * Set X units of plot
     */
    public void setXUnits(String units) {
        setXUnits(units.equalsIgnoreCase("DEFAULT") ? -1 : DataFile.getUnitsID(units), true);
    }

    private boolean setXUnits(int units, boolean refresh) {
        // A negative value picks the base layer's units when more than one layer is present,
        // otherwise 0. The plot refreshes only on a real change.
        if (units < 0) {
            units = layers.size() > 1? getBaseLayer().getXUnits(): 0;
        }
        boolean xUnitsChanged = units != xUnitsID;
        if (xUnitsChanged) {
            xUnitsID = units;
            if (refresh) {
                refresh();
            }
        }
        return xUnitsChanged;
    }

    /**
     * Set Y units of plot
     *
     * @param units One of the base units CV or SI unit as found in DataFile.getUnitsXXX (ID) call.
     */
    public void setYUnits(int units) {
        setYUnits(units, true);
    }

    /**
     * Set Y units of plot
     */
    public void setYUnits(String units) {
        setYUnits(units.equalsIgnoreCase("DEFAULT") ? -1 : DataFile.getUnitsID(units), true);
    }

    private boolean setYUnits(int units, boolean refresh) {
        if (units < 0) {
            units = layers.size() > 1? getBaseLayer().getYUnits(): 0;
        }
        boolean yUnitsChanged = units != yUnitsID;
        if (yUnitsChanged) {
            yUnitsID = units;
            if (refresh) {
                refresh();
            }
        }
        return yUnitsChanged;
    }

    /**
     * Set Z units of plot
     *
     * @param units One of the base units CV or SI unit as found in DataFile.getUnitsXXX (ID) call.
     */
    public void setZUnits(int units) {
        setZUnits(units, true);
    }

    /**
     * Set Z units of plot
     */
    public void setZUnits(String units) {
        setZUnits(units.equalsIgnoreCase("DEFAULT") ? -1 : DataFile.getUnitsID(units), true);
    }

    private boolean setZUnits(int units, boolean refresh) {
        if (units < 0) {
            units = layers.size() > 1? getBaseLayer().getZUnits(): 0;
        }
        boolean zUnitsChanged = units != zUnitsID;
        if (zUnitsChanged) {
            zUnitsID = units;
            if (refresh) {
                refresh();
            }
        }
        return zUnitsChanged;
    }

    public boolean setXYZUnits(int xunits, int yunits, int zunits, boolean refresh) {
        // All three setters always run, so at most one refresh follows.
        boolean xUnitsChanged = setXUnits(xunits, false);
        boolean yUnitsChanged = setYUnits(yunits, false);
        boolean zUnitsChanged = setZUnits(zunits, false);
        boolean unitsChanged = xUnitsChanged || yUnitsChanged || zUnitsChanged;
        if (refresh && unitsChanged) {
            refresh();
        }
        return unitsChanged;
    }

    /**
     * Set X axis label of plot to be displayed in the rendering area. The default units label will be used instead in case
     * of invalid parameters.
     * @param label Axis label.
     */
    public void setXAxisLabel(String label) {
        // The current custom Y label is passed back so it is kept.
        setAxisLabels(label, customYAxisLabel);
    }

    /**
	 * Get X axis label of plot.
     * @return Default label or custom axis if set up.
	 */
    public String getXAxisLabel() {
        return customXAxisLabel != null ? customXAxisLabel : DataFile.getUnitsName(xUnitsID);
    }

    /**
     * Set Y axis label of plot to be displayed in the rendering area. The default units label will be used instead in case
     * of invalid parameters.
     * @param label Axis label.
     */
    public void setYAxisLabel(String label) {
        setAxisLabels(customXAxisLabel, label);
    }

    /**
     * Get Y axis label of plot.
     * @return Default label or custom axis if set up.
     */
    public String getYAxisLabel() {
        return customYAxisLabel != null ? customYAxisLabel : DataFile.getUnitsName(yUnitsID);
    }

    /**
     * Set Z axis label of plot to be displayed in the rendering area. The default units label will be used instead in case
     * of invalid parameters.
     * @param label Axis label.
     */
    public void setZAxisLabel(String label) {
        setAxisLabels(customXAxisLabel, customYAxisLabel, label);
    }

    /**
     * Get Z axis label of plot.
     * @return Default label or custom axis if set up.
     */
    public String getZAxisLabel() {
        return customZAxisLabel != null ? customZAxisLabel : DataFile.getUnitsName(zUnitsID);
    }

    /**
     * Set labels for X/Y-axis of plot to be displayed in the rendering area. The default units label will be used instead in case
     * of null parameters.
     *
     * @param xLabel Label for X axis. Default x-axis label will be used if null or empty.
     * @param yLabel Label for Y axis. Default y-axis label will be used if null or empty.
     */
    public void setAxisLabels(String xLabel, String yLabel) {
        // An empty label clears the custom label, and the default units name is used again.
        if (xLabel == null || !xLabel.equals(customXAxisLabel)) {
            customXAxisLabel = xLabel != null && !xLabel.isEmpty() ? xLabel : null;
        }
        if (yLabel == null || !yLabel.equals(customYAxisLabel)) {
            customYAxisLabel = yLabel != null && !yLabel.isEmpty() ? yLabel : null;
        }
        // Labels only need a repaint, not a refresh.
        panel.repaint();
    }

    /**
     * Set labels for X, Y, and Z-axis of plot to be displayed in the rendering area. The default units label will be used
     * instead in case of null parameters.
     *
     * @param xLabel Label for X axis. Default x-axis label will be used if null or empty.
     * @param yLabel Label for Y axis. Default y-axis label will be used if null or empty.
     * @param zLabel Label for Z axis. Default z-axis label will be used if null or empty.
     */
    private void setAxisLabels(String xLabel, String yLabel, String zLabel) {
        if (xLabel == null || !xLabel.equals(customXAxisLabel)) {
            customXAxisLabel = xLabel != null && !xLabel.isEmpty() ? xLabel : null;
        }
        if (yLabel == null || !yLabel.equals(customYAxisLabel)) {
            customYAxisLabel = yLabel != null && !yLabel.isEmpty() ? yLabel : null;
        }
        if (zLabel == null || !zLabel.equals(customZAxisLabel)) {
            customZAxisLabel = zLabel != null && !zLabel.isEmpty() ? zLabel : null;
        }
        panel.repaint();
    }
    /**
     * Get the number of frames used to compute the scale when autoscaling.
     */
    public int getScaleAvg() {
        return scaleAvg;
    }

    /**
     * Set the number of frames for scale averaging
     */
    public void setScaleAvg(int scaleAvg) {
        this.scaleAvg = scaleAvg;

        // The 256 cap applies only while scale bit 0x40 is set. Layers from index 1 on are
        // updated; other values are stored uncapped.
        if ((scale & 0x40) != 0) {
            if (this.scaleAvg > 256) {
                Shell.warning("MPlot.setScaleAverage: autoscale length capped to max for NOAVERAGE:256 user specified:"
                        + this.scaleAvg);
                this.scaleAvg = 256;
            }
            Layer lay;
            for (int n = 1; n < layers.size(); n++) {
                lay = (Layer) layers.get(n);
                lay.setAutoscaleBuffersMaxActive(this.scaleAvg);
            }
        }
    }

    /**
     * This is static, so it is shared by every plot.
     */
    private static boolean maxMapOnDragBox;

    /**
     * Set whether the map is maximized after a drag box.
     */
    public static void setMaxMapOnDragBox(boolean maximizeMap) {
        maxMapOnDragBox = maximizeMap;
    }

    public void setDrawingSurface(BufferedImage img) {
        // Slopes are pixels per unit. For example, width 800 over -180..180 gives mxx ≈ 2.22 and
        // mxb = 400. An empty range makes the slope infinite.
        mxx = ((double) img.getWidth()) / (rx2 - rx1);
        myy = ((double) img.getHeight()) / (ry2 - ry1);
        mxb = -(rx1 * mxx);
        myb = -(ry1 * myy);
    	final double p = 1e-5;
    	// This is set only in view 14, when x passes the default longitude limits by more than p.
    	// It is never cleared here.
    	if (( rx1 < LONGITUDE_DEFAULT_MIN  - p || rx2 > LONGITUDE_DEFAULT_MAX + p) && view == 14) {

    			extendedRange = true;
    			}
    	// Each call replaces gc, so later drawing goes to the newest image.
    	gc = img.createGraphics();
    }

    public void setUseDBImageBackup(boolean useDBImageBackup) {
        this.useDBImageBackup = useDBImageBackup;
    }
}
