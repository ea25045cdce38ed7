package nxm.sys.libg;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Transform;

public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, MouseWheelListener {
	@InternalUseOnly("since 3.3.1")
	public int view = 0;
	@Deprecated
	public int options = 0;

	public int ix1;
	public int ix2;
	public int ix21;
	public int iy1;
	public int iy2;
	public int iy21;

	public double mxx;
	public double myy;
	public double mxb;
	public double myb;

	@InternalUseOnly
	public Graphics gc;

	private int maxcmp = 128;

	private double[] edata;
	private Transform et;
	private int ediv = 60;

	@InternalUseOnly("since 3.5.1")
	public View viewer;
	@InternalUseOnly("since 3.5.1")
	public ViewMercader viewMerc;

	@InternalUseOnly("since 3.5.1")
	public boolean xvy;
	@InternalUseOnly("since 3.5.1")
	public boolean cancel;

	public Pix pix = new Pix(4096, 0);

	/* Zoom scale above which lines are trimmed to the visible area */
	static final double HIGH_ZOOM_MXX = Integer.MAX_VALUE / LONGITUDE_RANGE;

	/**
	 * Draws the string bottom-up in a font rotated -90 degrees, one char per call, stepping a
	 * fixed 6 px whatever the font size. The caller's font is restored before returning.
	 */
	private static void drawVerticalText(Graphics g, String str, int x, int y) {
		Graphics2D g2d = (Graphics2D) g;
		AffineTransform transform = AffineTransform.getRotateInstance(-Math.PI / 2d);
		Font oldFont = g2d.getFont();
		Font newFont = oldFont.deriveFont(transform);
		g2d.setFont(newFont);
		int offset = y + str.length() * 6;
		for (int i = 0; i < str.length(); i++) {
			g2d.drawChars(str.toCharArray(), i, 1, x + 10, offset);
			offset -= 6;
		}
		g2d.setFont(oldFont);
	}

	/**
	 * Calculates the tick label exponent for a tick delta.
	 *
	 * @param dmin
	 *            Min data value
	 * @param dmax
	 *            Max data value
	 * @return tick label exponent
	 */
	public int getTicExp(double dmin, double dmax) {
		double absmax = Math.max(Math.abs(dmin), Math.abs(dmax));
		if (absmax == 0.0) {
			return 0;
		}
		// 0.1447648 is 1/(3·ln 10), so this is log10(absmax/2)/3, giving the power-of-1000 group.
		// Casting truncates toward zero, so values below 1 need the extra step down. Example:
		// absmax=5000 gives 1.13, so 1 and exponent 3; absmax=0.005 gives -0.87, so 0, then -1 and
		// exponent -3.
		int kengr = (int) (0.1447648 * Math.log(absmax / 2.0));
		if (absmax < 1.0) {
			kengr--;
		}
		return kengr * 3;
	}

	/**
	 * Compute tick interval step delta.
	 *
	 * @param dmin
	 *            Minimum y value
	 * @param dmax
	 *            Maximum y value
	 * @param ndiv
	 *            Number of y tick marks
	 * @return Tick step delta
	 */
	public double getTicDelta(double dmin, double dmax, int ndiv) {
		// 1/ln 10, which turns Math.log into log10.
		final double LN2LOG10 = 0.43429448190325;
		double dran;
		double df, sig;
		double nsig;
		double ddf;
		double dtic;

		if (dmax == dmin) {
			dtic = 1.0;
		} else {
			/* Compute range */
			dran = Math.abs(dmax - dmin);
			/* Compute nearest tick */
			df = dran / (double) ndiv;
			// Keeps log() away from zero and underflow; any step this small is treated as 1e-36.
			if (df < 1.0E-36) {
				sig = -36.0;
			} else {
				sig = LN2LOG10 * Math.log(df);
			}
			nsig = Math.floor(sig);
			sig = Math.pow(10.0, nsig);
			// ddf lies in [1,10) and picks a 1, 2, 2.5, 5 or 10 multiple of the power of ten.
			// Example: range 100, ndiv 7 gives df=14.29, sig=10, ddf=1.43, step 10. ndiv must be
			// positive.
			ddf = df / sig;
			if (sig == 0.0) {
				dtic = 1.0;
			} else if (ddf < 1.75) {
				dtic = sig;
			} else if (ddf < 2.25) {
				dtic = 2.0 * sig;
			} else if (ddf < 3.5) {
				dtic = 2.5 * sig;
			} else if (ddf < 7.0) {
				dtic = 5.0 * sig;
			} else {
				dtic = 10.0 * sig;
			}
		}
		return dtic;
	}

	/**
	 * Compute tick interval start position.
	 *
	 * @param dmin
	 *            Minimum y value
	 * @param dmax
	 *            Maximum y value
	 * @param dtic
	 *            y-interval step delta
	 * @return The location of first y tick
	 */
	public double getTicStart(double dmin, double dmax, double dtic) {
		// The padding makes the floor act as a ceiling when dmax > dmin and as a floor otherwise,
		// with a 0.005-tick tolerance. Example, rising with dtic=1: dmin=2.3 gives floor(3.295)=3;
		// dmin=-2.3 gives floor(-2.305)+1=-2. Falling with dmin=2.3 gives floor(2.305)=2.
		double dpad, dtic1;

		/* cover range */
		if (dmax > dmin) {
			if (dmin >= 0.0) {
				dpad = 0.995;
			} else {
				dpad = -0.005;
			}
		} else if (dmin >= 0.0) {
			dpad = 0.005;
		} else {
			dpad = -0.995;
		}
		dtic = Math.abs(dtic);
		dtic1 = dtic * Math.floor(dmin / dtic + dpad);
		// Negative pads sit one tick low, so add one tick back.
		if (dmin < 0.0) {
			dtic1 += dtic;
		}
		return (dtic1);
	}

	/**
	 * Set the contrast mode
	 *
	 * @param mode
	 *            Contrast mode, 1 enable, 0 disable, -1 toggle
	 */
	public void setContrast(int mode) {
		// Contrast is bit 8 of options. Other mode values change nothing, and refresh runs only
		// when the bit actually flips.
		int oldoptions = options;
		if (mode == 0) {
			options &= ~8;
		}
		if (mode == 1) {
			options |= 8;
		}
		if (mode == -1) {
			options ^= 8;
		}
		if (options != oldoptions) {
			refresh();
		}
	}

	/**
	 * Convert data x to screen coordinate.
	 *
	 * @param x
	 *            Data x-coordinate.
	 * @return Screen x-coordinate.
	 */
	public int getix(double x) {
		return (int) (x * mxx + mxb);
	}

	/**
	 * Convert data y to screen coordinate.
	 *
	 * @param y
	 *            Data y-coordinate.
	 * @return Screen y-coordinate.
	 */
	public int getiy(double y) {
		// View 12 maps y nonlinearly through viewMerc; every other view, and getix always, use the
		// linear mx/b form.
		if (view == 12) {
			return viewMerc.ry2iy(y);
		} else {
			return (int) (y * myy + myb);
		}
	}

	/**
	 * Draw circle. The center and the radius of a circle are given in arc
	 * degrees.
	 *
	 * @param lon
	 *            Point longitude in arc degrees
	 * @param lat
	 *            Point latitude in arc degrees
	 * @param radius
	 *            Radius of circle in arc degrees
	 * @param div
	 *            Number of divisions
	 * @param line
	 *            Line parameters
	 */
	public void drawCircleLonLat(double lon, double lat, double radius, int div, Line line) {
		drawCircleLonLat(lon, lat, radius, div, line, gc);
	}

	public void drawCircleLonLat(double lon, double lat, double radius, int div, Line line, Graphics gc) {
		// div must be positive; -1 selects 90. The buffer holds div+1 lon/lat pairs so the outline
		// can be closed.
		if (div == -1) {
			div = 90;
		}
		int len = (div + 1) * 2;
		double[] buf = new double[len];
		double ang = 0.0;
		// At a pole the circle is a line of constant latitude, and the bearing formula below does
		// not apply.
		if (lat >= 90.0 || lat <= -90.0) {
			double deg = 360.0 / div;
			for (int i = 0; i < buf.length && !cancel;) {
				buf[i + 0] = ang;
				buf[i + 1] = (lat == 90.0) ? 90.0 - radius : -90.0 + radius;
				i += 2;
				ang += deg;
			}
		} else {
			// 2π/div is the bearing step. Each point is the spherical destination at angular
			// distance radius on bearing ang from the centre.
			double w = 6.283185307179586 / (double) div;
			double latRad = Math.toRadians(lat);
			double sinLat = Math.sin(latRad);
			double cosLat = Math.cos(latRad);
			double d = Math.toRadians(radius);
			double cosD = Math.cos(d);
			double sinD = Math.sin(d);
			for (int i = 0; i < len && !cancel;) {
				double yRad = Math.asin(sinLat * cosD + cosLat * sinD * Math.cos(ang));
				double xRad = Math.atan2(Math.sin(ang) * sinD * cosLat, cosD - sinLat * Math.sin(yRad));
				buf[i + 0] = Math.toDegrees(xRad) + lon;
				buf[i + 1] = Math.toDegrees(yRad);
				i += 2;
				ang += w;
			}
		}
		// Overwrite the last point with the first so the outline closes exactly, free of rounding
		// in ang.
		buf[len - 2] = buf[0];
		buf[len - 1] = buf[1];
		drawLine(buf, 0, 2, buf.length / 2, line, 18, gc, true);
	}

	/**
	 * Draw series of lines given in longitude/latitude coordinates.
	 *
	 * @param buf
	 *            Input data buffer
	 * @param off
	 *            Input offset
	 * @param dim
	 *            Input dimension
	 * @param npts
	 *            Number of locations
	 * @param line
	 *            Line parameters
	 */
	public void drawLineLonLat(double[] buf, int off, int dim, int npts, Line line) {
		drawLine(buf, off, dim, npts, line, 18);
	}

	/**
	 * Plots series of 2D data on the screen.
	 *
	 * @param buf
	 *            Input data buffer
	 * @param off
	 *            Input offset
	 * @param dim
	 *            Input dimension
	 * @param npts
	 *            Number of locations
	 * @param line
	 *            Line parameters
	 * @param xstart
	 *            Start X value
	 * @param xdelta
	 *            Delta between input X-values
	 * @return End offset
	 */
	public int drawLine(float[] buf, int off, int dim, int npts, Line line, double xstart, double xdelta) {

		int n, d;

		// Each pass converts as many points as pix holds. The loop moves on by pix.off points, so
		// rwc2pix must consume at least one.
		while (npts > 0 && buf != null) {
			n = viewer.rwc2pix(buf, off, dim, npts, pix, xstart, xdelta);
			int pt1 = (xvy ? pix.x[Math.max(0, n - 1)] : pix.x[0]);
			int pt2 = (xvy ? pix.x[0] : pix.x[Math.max(0, n - 1)]);
			// d is the chunk's pixel span, kept at least 1 to avoid dividing by zero.
			d = Math.max(1, (int) Math.abs(pt2 - pt1));

			// A negated count tells drawPixels that the chunk is dense. Example: 4000 points over
			// 20 px is 200 per pixel, above maxcmp 128.
			if (n > 256 && n / d > maxcmp) {
				n = -n;
			}
			if (xvy) {
				drawPixels(pix.y, pix.x, n, line);
			} else {
				drawPixels(pix.x, pix.y, n, line);
			}
			npts -= pix.off;
			off += dim * pix.off;
		}
		return off;
	}

	/**
	 * Plots series of 2D data on the screen.
	 *
	 * @param buf
	 *            Input data buffer
	 * @param off
	 *            Input offset
	 * @param dim
	 *            Input dimension
	 * @param npts
	 *            Number of locations
	 * @param line
	 *            Line parameters
	 * @param xstart
	 *            Start X value
	 * @param xdelta
	 *            Delta between input X-values
	 * @return End offset
	 */
	public int drawLine(double[] buf, int off, int dim, int npts, Line line, double xstart, double xdelta) {

		int n, d;

		while (npts > 0 && buf != null) {
			n = viewer.rwc2pix(buf, off, dim, npts, pix, xstart, xdelta);
			int pt1 = (xvy ? pix.x[Math.max(0, n - 1)] : pix.x[0]);
			int pt2 = (xvy ? pix.x[0] : pix.x[Math.max(0, n - 1)]);
			d = Math.max(1, (int) Math.abs(pt2 - pt1));

			if (n > 256 && n / d > maxcmp) {
				n = -n;
			}
			if (xvy) {
				drawPixels(pix.y, pix.x, n, line);
			} else {
				drawPixels(pix.x, pix.y, n, line);
			}
			npts -= pix.off;
			off += dim * pix.off;
		}
		return off;
	}

	/**
	 * Sets the maximum compression
	 *
	 * @param value
	 *            Max compression
	 */
	public void setMaxCompression(int value) {
		maxcmp = value;
	}

	/**
	 * Plots series of 2D data on the screen.
	 *
	 * @param buf
	 *            Input data buffer
	 * @param off
	 *            Input offset
	 * @param dim
	 *            Input dimension
	 * @param npts
	 *            Number of locations
	 * @param line
	 *            Line parameters
	 * @return End offset
	 */
	public int drawLine(float[] buf, int off, int dim, int npts, Line line) {
		return drawLine(buf, off, dim, npts, line, 0);
	}

	/**
	 * Plots series of 2D data on the screen.
	 *
	 * @param buf
	 *            Input data buffer
	 * @param off
	 *            Input offset
	 * @param dim
	 *            Input dimension
	 * @param npts
	 *            Number of locations
	 * @param line
	 *            Line parameters
	 * @return End offset
	 */
	public int drawLine(double[] buf, int off, int dim, int npts, Line line) {
		return drawLine(buf, off, dim, npts, line, 16);
	}

	int drawLine(double[] buf, int off, int dim, int npts, Line line, boolean highZoomFix) {
		return drawLine(buf, off, dim, npts, line, 16, highZoomFix);
	}

	/**
	 * Plots series of 2D data on the screen.
	 *
	 * @param buf
	 *            Input buffer
	 * @param off
	 *            Input offset
	 * @param dim
	 *            Input dimension
	 * @param npts
	 *            Number of locations
	 * @param line
	 *            Line parameters
	 * @param pixFlags
	 *            Pixel conversion flags
	 * @return End offset
	 */
	private int drawLine(float[] buf, int off, int dim, int npts, Line line, int pixFlags) {

		int n;
		pix.flags = pixFlags;

		while (npts > 0 && buf != null) {
			n = viewer.rwc2pix(buf, off, dim, npts, pix);
			if (xvy) {
				drawPixels(pix.y, pix.x, n, line);
			} else {
				drawPixels(pix.x, pix.y, n, line);
			}
			npts -= pix.off;
			off += dim * pix.off;
			// When rwc2pix keeps a saved run in sx/sy, it is drawn as a 2-point segment after the
			// main run.
			if (pix.save) {
				if (xvy) {
					drawPixels(pix.sy, pix.sx, 2, line);
				} else {
					drawPixels(pix.sx, pix.sy, 2, line);
				}
				pix.save = false;
			}
		}
		// Cleared so later calls that set no flags start at 0.
		pix.flags = 0;

		return off;
	}

	int drawLineContour(double[] buf, int off, int dim, int npts, Line line) {
		int n;
		pix.flags = 16;
		while (npts > 0 && buf != null) {
			n = viewer.rwc2pix(buf, off, dim, npts, pix);
			if (xvy) {
				drawPixels(pix.y, pix.x, n, line);
			} else {
				drawPixels(pix.x, pix.y, n, line);
			}
			npts -= pix.off;
			off += dim * pix.off;
			if (pix.save) {
				if (xvy) {
					// Contours draw the saved run with pix.n points, not 2.
					drawPixels(pix.sy, pix.sx, pix.n, line);
				} else {
					drawPixels(pix.sx, pix.sy, pix.n, line);
				}
				pix.save = false;
			}
		}
		pix.flags = 0;

		return off;
	}

	/**
	 * Plots series of 2D data on the screen.
	 *
	 * @param buf
	 *            Input buffer
	 * @param off
	 *            Input offset
	 * @param dim
	 *            Input dimension
	 * @param npts
	 *            Number of locations
	 * @param line
	 *            Line parameters
	 * @param pixFlags
	 *            Pixel conversion flags
	 * @return End offset
	 */
	private int drawLine(double[] buf, int off, int dim, int npts, Line line, int pixFlags) {
		return drawLine(buf, off, dim, npts, line, pixFlags, gc, false);
	}

	int drawLine(double[] buf, int off, int dim, int npts, Line line, int pixFlags, boolean highZoomFix) {
		return drawLine(buf, off, dim, npts, line, pixFlags, gc, highZoomFix);
	}

	int drawLine(double[] buf, int off, int dim, int npts, Line line, int pixFlags, Graphics gc) {
		return drawLine(buf, off, dim, npts, line, pixFlags, gc, false);
	}

	int drawLine(double[] buf, int off, int dim, int npts, Line line, int pixFlags, Graphics gc, boolean highZoomFix) {

		int n, dn, ns, dns;
		pix.flags = pixFlags;
		boolean resetPix = false;


		// Past this zoom, mxx times the full longitude range reaches Integer.MAX_VALUE, so int
		// pixels could overflow. Such lines are converted to double pixels (DPix) and trimmed to
		// the view. This applies only when highZoomFix is set.
		boolean highZoomMXX, trimToVisibleLine;
		if (view == 13) {
			/* Flat view uses its own zoom threshold */
			highZoomMXX = mxx >= 8.947848529166667E08;
		} else {
			highZoomMXX = mxx >= HIGH_ZOOM_MXX;
		}
		trimToVisibleLine = highZoomFix && highZoomMXX;
		DPix dpix = null;
		boolean isContinuous = (view == 14);
		if (trimToVisibleLine) {
			dpix = new DPix(npts, 0);
			dpix.flags = pixFlags;
		}
		while (npts > 0 && buf != null) {
			ns = 2;
			dn = 0;
			dns = 2;
			// Type 8 lines in views 11, 12 and 14 take the clipping conversion; everything else
			// uses the plain one.
			if ((view != 11 && !isContinuous && view != 12) || !line.isTypeSet(8)) {
				if (!trimToVisibleLine) {
					n = viewer.rwc2pix(buf, off, dim, npts, pix, line.isTypeSet(8));
				} else {
					n = viewer.rwc2dpix(buf, off, dim, npts, dpix);
				}
			} else {
				if (!trimToVisibleLine) {
					n = viewer.rwc2pix(buf, off, dim, npts, pix, line.isTypeSet(8));
				} else {
					n = viewer.rwc2dpixClip(buf, off, dim, npts, this, dpix);
					if (!isContinuous) {
						ns = dpix.n;
					}
				}
				// This path replaces pix with a fresh 4096 buffer at the end.
				resetPix = true;
			}
			if (!trimToVisibleLine) {
				if (xvy) {
					drawPixels(pix.y, pix.x, n, line, gc);
				} else {
					drawPixels(pix.x, pix.y, n, line, gc);
				}
				npts -= pix.off;
				off += dim * pix.off;
				if (pix.save) {
					if (xvy) {
						drawPixels(pix.sy, pix.sx, pix.n, line, gc);
					} else {
						drawPixels(pix.sx, pix.sy, pix.n, line, gc);
					}
					pix.save = false;
				}
			} else {
				// Type 8 is clipped as a polygon against the view rectangle. When no edge crosses
				// it, allOrNone decides whether the view lies wholly inside (draw the view) or
				// wholly outside (draw nothing).
				if (line.isTypeSet(8)) {
					boolean isViewAreaInsidePolygon = false;
					Rectangle2D.Double viewBounds = new Rectangle2D.Double(ix1, iy1, ix21, iy21);
					GeometricUtil.LineSegmentGroup[] intersectingLineSegGrp = GeometricUtil.polygonRectangleIntersect(dpix.x, dpix.y, dpix.off, 0, viewBounds);
					if (intersectingLineSegGrp == null) {
						intersectingLineSegGrp = GeometricUtil.allOrNone(dpix.x, dpix.y, dpix.off, 0, viewBounds);
						if (intersectingLineSegGrp == null) {
							return off;
						}
						isViewAreaInsidePolygon = true;
					}
					// A single crossing group is closed along the view border by connectTheDots.
					if (intersectingLineSegGrp.length <= 1 && !isViewAreaInsidePolygon) {
						int[][] lineSegmentGroup = GeometricUtil.connectTheDots(intersectingLineSegGrp[0].xcoords, intersectingLineSegGrp[0].ycoords,
								intersectingLineSegGrp[0].entry, intersectingLineSegGrp[0].exit, viewBounds, dpix.x, dpix.y, npts, 0);
						if (xvy) {
							drawPixels(lineSegmentGroup[1], lineSegmentGroup[0], lineSegmentGroup[1].length, line, gc);
						} else {
							drawPixels(lineSegmentGroup[0], lineSegmentGroup[1], lineSegmentGroup[1].length, line, gc);
						}
						if (dpix.save) {
							intersectingLineSegGrp = GeometricUtil.polygonRectangleIntersect(dpix.sx, dpix.sy, dpix.off, 0, viewBounds);
							if (intersectingLineSegGrp == null) {
								return off;
							}
							lineSegmentGroup = GeometricUtil.connectTheDots(intersectingLineSegGrp[0].xcoords, intersectingLineSegGrp[0].ycoords,
									intersectingLineSegGrp[0].entry, intersectingLineSegGrp[0].exit, viewBounds, dpix.sx, dpix.sy, npts, 0);
							for (int i = 0; i < intersectingLineSegGrp.length; i++) {
								if (xvy) {
									drawPixels(lineSegmentGroup[1], lineSegmentGroup[0], lineSegmentGroup[1].length, line, gc);
								} else {
									drawPixels(lineSegmentGroup[0], lineSegmentGroup[1], lineSegmentGroup[1].length, line, gc);
								}
								dpix.save = false;
							}
						}
					} else {
						for (int i = 0; i < intersectingLineSegGrp.length; i++) {
							if (xvy) {
								drawPixels(intersectingLineSegGrp[i].ycoords, intersectingLineSegGrp[i].xcoords, intersectingLineSegGrp[i].ycoords.length, line, gc);
							} else {
								drawPixels(intersectingLineSegGrp[i].xcoords, intersectingLineSegGrp[i].ycoords, intersectingLineSegGrp[i].ycoords.length, line, gc);
							}
						}
						if (dpix.save) {
							intersectingLineSegGrp = GeometricUtil.polygonRectangleIntersect(dpix.sx, dpix.sy, dpix.off, 0, viewBounds);
							if (intersectingLineSegGrp == null) {
								return off;
							}
							for (int i = 0; i < intersectingLineSegGrp.length; i++) {
								if (xvy) {
									drawPixels(intersectingLineSegGrp[i].ycoords, intersectingLineSegGrp[i].xcoords, intersectingLineSegGrp[i].ycoords.length, line, gc);
								} else {
									drawPixels(intersectingLineSegGrp[i].xcoords, intersectingLineSegGrp[i].ycoords, intersectingLineSegGrp[i].ycoords.length, line, gc);
								}
								dpix.save = false;
							}
						}
					}
				} else {

					// Other lines are split into int pixel groups that fit the view; each group's
					// saved run is drawn as 2 points.
					Pix[] lineGrps = viewer.dpix2viewablePix(dpix, n, 0);
					if (lineGrps != null) {
						for (int g = 0; g < lineGrps.length; g++) {
							if (xvy) {
								drawPixels(lineGrps[g].y, lineGrps[g].x, lineGrps[g].n, line, gc);
							} else {
								drawPixels(lineGrps[g].x, lineGrps[g].y, lineGrps[g].n, line, gc);
							}
							if (lineGrps[g].save) {
								if (xvy) {
									drawPixels(lineGrps[g].sy, lineGrps[g].sx, dns, line, gc);
								} else {
									drawPixels(lineGrps[g].sx, lineGrps[g].sy, dns, line, gc);
								}
								dpix.save = false;
							}
						}
					}
				}
				npts -= dpix.off;
				off += dim * dpix.off;
			}
		}
		pix.flags = 0;
		if (resetPix) {
			// pix.flags is already 0 here, so the new buffer starts clear.
			pix = new Pix(4096, pix.flags);
		}

		return off;
	}

	/**
	 * Draws a vertical line at point pos in user coordinates. The line spans
	 * the plot's Y range.
	 *
	 * @param x
	 *            Line position, X axis
	 * @return 1 if the line is drawn -- x is in range, otherwise 0
	 */
	public int drawVertical(double x) {

		// Only positions strictly inside ix1..ix2 are drawn; the line stops 2 px short of iy2.
		int ix = (int) (x * mxx + mxb);

		if (ix > ix1 && ix < ix2 && gc != null) {
			gc.drawLine(ix, iy1, ix, iy2 - 2);
			return 1;
		}
		return 0;
	}

	/**
	 * Draws horizontal line at point pos in user coordinates. The line spans
	 * the plot's X range.
	 *
	 * @param y
	 *            Line position, Y axis
	 * @return 1 if the line is drawn -- y is in range, otherwise 0
	 */
	public int drawHorizontal(double y) {

		// Maps y linearly, as getiy does for every view but 12. Only rows strictly inside iy1..iy2
		// are drawn.
		int iy = (int) (y * myy + myb);
		if (iy > iy1 && iy < iy2 && gc != null) {
			gc.drawLine(ix1, iy, ix2 - 2, iy);
			return 1;
		}
		return 0;
	}

	/**
	 * Draw ellipse. The center of an ellipse is given in arc degrees and the
	 * radii semiMajor and semiMinor in scene units. The extra attribute tilt
	 * specifies clockwise rotation of a semi-major axis in arc degrees.
	 *
	 * @param lon
	 *            Point longitude in arc degrees
	 * @param lat
	 *            Point latitude in arc degrees
	 * @param alt
	 *            Point altitude above MSL
	 * @param semiMajor
	 *            Semi-major axis scene units
	 * @param semiMinor
	 *            Semi-minor axis scene units
	 * @param tilt
	 *            Clockwise rotation of a semi-major axis in arc degrees
	 * @param div
	 *            Number of divisions
	 * @param line
	 *            Line construct
	 * @return Number of ellipse sides actually drawn
	 */
	public int drawEllipse(double lon, double lat, double alt, double semiMajor, double semiMinor, double tilt, int div, Line line) {
		return drawEllipse(lon, lat, alt, semiMajor, semiMinor, tilt, div, line, gc, false);
	}

	int drawEllipse(double lon, double lat, double alt, double semiMajor, double semiMinor, double tilt, int div, Line line, boolean highZoomFix) {
		return drawEllipse(lon, lat, alt, semiMajor, semiMinor, tilt, div, line, gc, highZoomFix);
	}

	/**
	 * Draw ellipse. The center of an ellipse is given in arc degrees and the
	 * radii semiMajor and semiMinor in scene units. The extra attribute tilt
	 * specifies clockwise rotation of a semi-major axis in arc degrees.
	 *
	 * @param lon
	 *            Point longitude in arc degrees
	 * @param lat
	 *            Point latitude in arc degrees
	 * @param alt
	 *            Point altitude above MSL
	 * @param semiMajor
	 *            Semi-major axis scene units
	 * @param semiMinor
	 *            Semi-minor axis scene units
	 * @param tilt
	 *            Clockwise rotation of a semi-major axis in arc degrees
	 * @param div
	 *            Number of divisions
	 * @param line
	 *            Line construct
	 * @param gc
	 *            Graphics context
	 * @return Number of ellipse sides actually drawn
	 */
	public int drawEllipse(double lon, double lat, double alt, double semiMajor, double semiMinor, double tilt, int div, Line line, Graphics gc) {
		return drawEllipse(lon, lat, alt, semiMajor, semiMinor, tilt, div, line, gc, false);
	}

	int drawEllipse(double lon, double lat, double alt, double semiMajor, double semiMinor, double tilt, int div, Line line, Graphics gc, boolean highZoomFix) {
		int elen, j, i;
		// et and edata are kept between calls. edata only grows, to (div+1)*3 doubles.
		double maxdiv = ediv;

		/* Create elliptic transformation */
		if (et == null) {
			et = new Transform();
		}
		et.setTOP(alt, lat, lon, tilt, 0.0, 0.0);

		// Inverse squared semi-axes; a zero axis makes these infinite.
		double a2i = 1.0 / (semiMajor * semiMajor);
		double b2i = 1.0 / (semiMinor * semiMinor);

		// For -1, div is sized from the on-screen distance between the centre and the end of the
		// semi-major axis: max(delta/4, 1)*8, capped at ediv. Example: delta=20 px gives 40;
		// delta=100 px gives 200, capped to 60.
		if (div == -1) {
			DPix centerD = new DPix(1, 64);
			DPix pointD = new DPix(1, 64);
			double[] location = new double[3];
			location[0] = Math.sqrt(1 / a2i);
			location[1] = 0;
			location[2] = 0;
			Transform.top2ecr(location, 1, 1, et);
			Transform.car2geo(location, 1, 1);

			getPoint(lon, lat, alt, centerD);
			getPoint(location[2], location[1], location[0], pointD);

			double delta = Math.max(Math.abs(centerD.x[0] - pointD.x[0]), Math.abs(centerD.y[0] - pointD.y[0]));
			maxdiv = Math.max(delta / 4.0, 1.0) * 8.0;

			// Under 2 px the ellipse is drawn as a single point, and 1 is returned.
			if (delta < 2) {
				setColor(line.getColor());
				if (gc == null) {
					return 0;
				}
				if (view == 13) {
					centerD.flags = 1;
					getPoint(lon, lat, alt, centerD);
				}
				gc.drawLine((int) centerD.x[0], (int) centerD.y[0], (int) centerD.x[0], (int) centerD.y[0]);
				return 1;
			}
		}
		// Any other negative div uses ediv; div must not be 0.
		if (div < 0) {
			div = (int) Math.min(maxdiv, (double) ediv);
		}

		elen = (div + 1) * 3;
		if (edata == null || edata.length < elen) {
			edata = new double[elen];
		}

		final double dtheta = 6.283185307179586 / (double) div;

		for (j = 0, i = 0; i < div; i++) {
			double theta = i * dtheta;
			double ctheta = Math.cos(theta);
			double stheta = Math.sin(theta);
			// Polar radius of an ellipse, 1/sqrt(cos²/a² + sin²/b²). Example: a=2, b=1 at 90
			// degrees gives 1. Points lie in the local tangent plane, z=0.
			double r = Math.sqrt(1 / (a2i * ctheta * ctheta + b2i * stheta * stheta));
			edata[j++] = r * ctheta;
			edata[j++] = r * stheta;
			edata[j++] = 0;
		}

		Transform.top2ecr(edata, 1, div, et);
		Transform.car2geo(edata, 1, div);
		Transform.all2lla(edata, div);

		// j is div*3 here; copying the first point closes the outline, which is why div+1 points
		// are drawn.
		for (i = 0; i < 3; i++) {
			edata[j++] = edata[i];
		}
		drawLine(edata, 0, 3, div + 1, line, 18, gc, highZoomFix);

		return div;
	}

}
