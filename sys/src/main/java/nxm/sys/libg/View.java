/*
 * Converts plot coordinates between real-world values and pixels, using the linear scale and
 * offset per axis held by the shared MPlot (pixel = value * scale + offset), with the axes swapped
 * when xvy is set. Buffer variants walk interleaved frames of dim values, reading x from the first
 * value of each frame and y from the second. They fill the arrays of a Pix or DPix and return how
 * many points they converted. For views 11 and 14, longitude is folded into a window, and a jump
 * across the map edge splits the line into a main list in x/y and a second list in sx/sy, with
 * save, off and n describing the split. The fill path chains rwc2pixClipAdjustForFill,
 * pixSpanEntireMap and completePolygon, and dpix2viewablePix cuts a polyline into visible
 * two-point pieces inside the plot box.
 */
package nxm.sys.libg;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import nxm.sys.inc.Constants;
import nxm.sys.lib.Midas;

public class View implements Constants
{
	/**
	 * The plot supplies the scale fields (mxx, mxb, myy, myb), the pixel box (ix1, ix2, iy1, iy2,
	 * ix21, iy21), the view code and the axis-swap flag. Every conversion reads them at call time,
	 * so a change to the plot takes effect on the next call.
	 */
	protected MPlot MP;

	public View(MPlot MP)
	{
		this.MP = MP;
	}

/* Sets view parameters.
 * This function depends upon the view being used.
 */
	public boolean setObserver(double[] arg) {
		return true;
	}

/* Gets view parameters.
 * This function depends upon the view being used.
*/
	public boolean getObserver(double[] arg) {
		// Writes zeros into the first three entries, so arg must have at least three.
		arg[2] = 0.0;
		arg[1] = 0.0;
		arg[0] = 0.0;
		return true;
	}

/* Sets view parameters.
 * This function depends upon the view being used.
*/
	public boolean rotate(double[] arg) {
		return true;
	}

/* Sets drawing parameters up for a particular view.
 * Depends upon the view being used.
*/
	public void setup() {

	}

/* Outputs viewable pixel coordinates(ixrwc,iyrwc) for given real world
 * coordinate.
 * Depends upon the view being used.
*/
	public int rwc2pix(double[] rwc, MPoint pix) {
		double xCord;

		// Conversion happens only when rwc holds at least an x and a y and pix is given; otherwise
		// pix is left unchanged.
		if ( rwc!=null && rwc.length>=2 && pix!=null ) {
			// With xvy set, rwc[0] goes through the x scale but lands in pix.y, and rwc[1] goes
			// through the y scale into pix.x.
			if ( MP.xvy ) {
				pix.y = (int) (rwc[0]* MP.mxx + MP.mxb);
				pix.x = (int) (rwc[1]* MP.myy + MP.myb);
			} else {
				xCord = rwc[0];
				// In view 14 with an extended outer range, an x at or left of orx1 is moved 360 to
				// the right when that still falls before orx2. For example, orx1 - 10 is drawn at
				// orx1 + 350 in the extended strip instead of off the left edge.
				if (MP.view == 14 && MP.hasExtendedRange() && xCord <= MP.orx1 && xCord + 360 < MP.orx2) {
					xCord = xCord + 360;
				}
				pix.x = (int) (xCord* MP.mxx + MP.mxb);
				pix.y = (int) (rwc[1]* MP.myy + MP.myb);
			}
			return 1;
		}
		return 1;
	}

	/**
	 * Same as the public rwc2pix(double[], MPoint), except that the view-14 shift by 360 is
	 * applied only when rangeAdjust is true, so callers can get the plain mapping of x.
	 */
	int rwc2pix(double[] rwc, MPoint pix, boolean rangeAdjust) {
		double xCord;

		if ( rwc!=null && rwc.length>=2 && pix!=null ) {
			if ( MP.xvy ) {
				pix.y = (int) (rwc[0]* MP.mxx + MP.mxb);
				pix.x = (int) (rwc[1]* MP.myy + MP.myb);
			} else {
				xCord = rwc[0];
				if (rangeAdjust) {
					if (MP.view == 14 && MP.hasExtendedRange() && xCord <= MP.orx1 && xCord + 360 < MP.orx2) {
						xCord = xCord + 360;
					}
				}
				pix.x = (int) (xCord * MP.mxx + MP.mxb);
				pix.y = (int) (rwc[1] * MP.myy + MP.myb);
			}
			return 1;
		}
		return 1;
	}

/* Outputs real world coordinates for a given pixel
 * Depends upon the view being used.
*/
	public int pix2rwc(MPoint pix, double[] rwc) {
		// Inverts the linear map per axis as value = (pixel - offset) / scale, with the same xvy
		// swap as rwc2pix. rwc needs three entries because rwc[2] is set to zero.
		if ( pix!=null && rwc!=null && rwc.length>=3 ) {
			if (MP.xvy) {
				rwc[0] = (pix.y - MP.mxb) / MP.mxx;
				rwc[1] = (pix.x - MP.myb) / MP.myy;
			} else {
				rwc[0] = (pix.x - MP.mxb) / MP.mxx;
				rwc[1] = (pix.y - MP.myb) / MP.myy;
			}
			rwc[2] = 0.0;
			return 0;
		}
		return 0;
	}

/* Outputs viewable pixel coordinates(ixrwc,iyrwc) for given real world
 * coordinate.
 * Depends upon the view being used.
 * The x coordinate is computed from xstart and xdelta.
 * Returns:
 *	The number of points actually converted
*/
	public int rwc2pix(float buf[],int off,int dim,int npts,Pix pix,
		double xstart,double xdelta)
	{
		if(buf == null || pix == null)
			return 0;
		// j walks the buffer from off in steps of dim, and xoff is the frame index of off. For off
		// 6 and dim 2, xoff is 3, so point i gets x = xstart + (3 + i) * xdelta.
		int j = off;
		int xoff = off/dim;
		int n;
		int[] pax = pix.x;
		int[] pay = pix.y;
		int pixSz = pix.setSize(npts);
		int bufLen = buf.length;
		int pixXLen = pax.length;
		int pixYLen = pay.length;
		// n is capped by the frames left in buf, the size pix accepted and both pixel arrays, so
		// the loops below never index past any of them.
		n = calcNumPointsToPlot(bufLen,off,dim,pixSz,pixXLen,pixYLen);
		double mxx = MP.mxx;
		double myy = MP.myy;
		double mxb = MP.mxb;
		double myb = MP.myb;
		double x;
		// Only the first value of each frame is read, as y; x comes from the sample index, not
		// from the buffer.
		if(dim == 1) {
			for(int i = 0; i < n; j++,i++) {
				x = xstart + (xoff+i)*xdelta;
				pax[i] = (int)(x*mxx+mxb);
				pay[i] = (int)(buf[j]*myy+myb);
				}
		} else {
			for(int i = 0; i < n; j+=dim,i++) {
				x = xstart + (xoff+i)*xdelta;
				pax[i] = (int)(x*mxx+mxb);
				pay[i] = (int)(buf[j]*myy+myb);
				}
		}
		return n;
	}

/* Outputs viewable pixel coordinates(ixrwc,iyrwc) for given real world
 * coordinate.
 * Depends upon the view being used.
 * The x coordinate is computed from xstart and xdelta.
 * Returns:
 *	The number of points actually converted
*/
	public int rwc2pix(double buf[],int off,int dim,int npts,Pix pix,
		double xstart,double xdelta)
	{
		// Twin of the float version above for double buffers, with the same indexing and the same
		// count rule.
		if(buf == null || pix == null)
			return 0;
		int j = off;
		int xoff = off/dim;
		int n;
		int[] pax = pix.x;
		int[] pay = pix.y;

		int pixSz = pix.setSize(npts);
		int bufLen = buf.length;
		int pixXLen = pax.length;
		int pixYLen = pay.length;
		n = calcNumPointsToPlot(bufLen,off,dim,pixSz,pixXLen,pixYLen);
		double mxx = MP.mxx;
		double myy = MP.myy;
		double mxb = MP.mxb;
		double myb = MP.myb;
		double x;
		if(dim == 1) {
			for(int i=0; i< n; j++, i++) {
				x = xstart + (xoff+i)*xdelta;
				pax[i] = (int)(x*mxx+mxb);
				pay[i] = (int)(buf[j]*myy+myb);
				}
		} else {
			for(int i=0; i< n; j+=dim, i++) {
				x = xstart + (xoff+i)*xdelta;
				pax[i] = (int)(x*mxx+mxb);
				pay[i] = (int)(buf[j]*myy+myb);
				}
		}
		return n;
	}

/* Outputs viewable pixel coordinates(ixrwc,iyrwc) for given real world
 * coordinate.
 * Depends upon the view being used.
 * The handling of the points depends upon the flags setting.
 * Returns:
 *	The number of points actually converted
*/
	public int rwc2pix(float[] buf, int off, int dim, int npts, Pix pix) {
		int n, i, j;
		int dx, dy, dxmax, dymax;
		double mxx, mxb;
		double myy, myb;

		if ( buf!=null && pix!=null ) {
			j = off;
			// n is the count pix accepts for npts. The loops also stop at the end of either pixel
			// array, or when j + 1 would pass the end of buf.
			n = pix.setSize(npts);
			int[] pax = pix.x;
			int[] pay = pix.y;
			mxx = MP.mxx;
			myy = MP.myy;
			mxb = MP.mxb;
			myb = MP.myb;

/* Pixel offsets and generic linear X */
			if ( (pix.flags&2)!=0 ) {
				// Views 11 and 14 go through the longitude-wrapping clip instead, which splits at
				// the map edge rather than at a pixel jump.
				if (MP.view == 11 || MP.view == 14) {
					return rwc2pixClip(buf, off, dim, npts, pix, false);
				}
				dxmax = MP.ix21/2;
				dymax = MP.iy21/2;

				for( i=0; i<n && i<pax.length && i<pay.length && j<(buf.length-1);
					i++,j+=dim ) {
					pax[i] = (int)((buf[j+0]*mxx+mxb));
					pay[i] = (int)((buf[j+1]*myy+myb));
					// On a jump, point i has already been written but is excluded: pix.off and
					// pix.n both become i, and i is returned. A jump at i = 3 therefore reports
					// three points.
					if( (i != 0) ) {
						dx = pax[i]-pax[i-1];
						dy = pay[i]-pay[i-1];
						if( dx < -dxmax || dx > dxmax ||
							dy < -dymax || dy > dymax ) {
								pix.off = i; pix.n = i;
								return i;
							}
						}
					}
			} else {
				// Without jump checking, only view 14 with an extended range is wrapped; every
				// other view maps linearly.
				if (MP.view == 14 && MP.hasExtendedRange()) {
					return rwc2pixClip(buf,off,dim,npts,pix, false);
				} else {
		  			// For dim 2 the frames are packed pairs, so j advances by one per value read;
		  			// the other branch steps j by dim and reads the first two values of each
		  			// frame.
		  			if (dim == 2) {
	    				for (i = 0; i < n && i < pax.length &&
							i < pay.length && j < (buf.length-1); i++) {
		  					pax[i] = (int) (buf[j++] * mxx + mxb);
		  					pay[i] = (int) (buf[j++] * myy + myb);
		  				}
		  			} else {
	    				for (i = 0; i < n && i < pax.length &&
							i < pay.length && j < (buf.length-1); i++, j+=dim) {
	    					pax[i] = (int) (buf[j+0] * mxx + mxb);
	    					pay[i] = (int) (buf[j+1] * myy + myb);
		  				}
		  			}
				}
			  }
		} else {
			return 0;
		}
		return n;
	}

	public int rwc2pix(double[] buf, int off, int dim, int npts, Pix pix) {
		// Public entry point; it always takes the non-fill path.
		return rwc2pix(buf, off, dim, npts, pix, false);
	}

	/**
	 * Like the float version, but clears pix.save first. When isSpecializedFill is set on a
	 * wrapping view, it builds a fill outline instead of cutting the line.
	 */
	int rwc2pix(double[] buf, int off, int dim, int npts, Pix pix, boolean isSpecializedFill) {
		int n, i, j;
		int dx, dy, dxmax, dymax;
		double mxx, mxb;
		double myy, myb;

		if ( buf!=null && pix!=null ) {
			j = off;
			n = pix.setSize(npts);
			int[] pax = pix.x;
			int[] pay = pix.y;
			mxx = MP.mxx;
			myy = MP.myy;
			mxb = MP.mxb;
			myb = MP.myb;
			// save starts false, so it reads true afterwards only when a clip step below split the
			// points.
			pix.save = false;

/* Pixel offsets and generic linear X */
			if ( (pix.flags&2)!=0 ) {
				if (MP.view == 11 || MP.view == 14) {
					if(!isSpecializedFill) {
						return rwc2pixClip(buf, off, dim, npts, pix, false);
					} else {
						// The fill path keeps all points, distributing them between x/y and sx/sy.
						// pixSpanEntireMap then joins the two lists and closes the outline at a
						// pole: buf[1] above zero picks +90, otherwise -90.
						int res = rwc2pixClipAdjustForFill(buf, off, dim, npts, pix, false);
						res = pixSpanEntireMap(pix, res, buf[1] > 0.0);
						return res;
					}
				}
				dxmax = MP.ix21/2;
				dymax = MP.iy21/2;

				for( i=0; i<n && i<pax.length && i<pay.length && j<(buf.length-1);
					i++,j+=dim ) {
					pax[i] = (int)((buf[j+0]*mxx+mxb));
					pay[i] = (int)((buf[j+1]*myy+myb));
					if( (i != 0) ) {
						dx = pax[i]-pax[i-1];
						dy = pay[i]-pay[i-1];
						if( dx < -dxmax || dx > dxmax ||
							dy < -dymax || dy > dymax ) {
								pix.off = i; pix.n = i;
								return i;
							}
						}
					}
			} else {
				if (MP.view == 14 && MP.hasExtendedRange()) {
					if(!isSpecializedFill) {
						return rwc2pixClip(buf,off,dim,npts,pix, false);
					} else {
						int res = rwc2pixClipAdjustForFill(buf, off, dim, npts, pix, false);
						res = pixSpanEntireMap(pix, res, buf[1] > 0.0);
						return res;
					}
				} else {
		  			if (dim == 2) {
	    				for (i = 0; i < n && i < pax.length &&
							i < pay.length && j < (buf.length-1); i++) {
		  					pax[i] = (int) (buf[j++] * mxx + mxb);
		  					pay[i] = (int) (buf[j++] * myy + myb);
		  				}
		  			} else {
	    				for (i = 0; i < n && i < pax.length &&
							i < pay.length && j < (buf.length-1); i++, j+=dim) {
	    					pax[i] = (int) (buf[j+0] * mxx + mxb);
	    					pay[i] = (int) (buf[j+1] * myy + myb);
		  				}
		  			}
				}
			  }
		} else {
			return 0;
		}
		return n;
	}

	/**
	 * Here mer applies ViewMercader.lat2mer to the folded latitude and then MP's own y scale and
	 * offset.
	 */
	int rwc2pixClip(float[] buf, int off, int dim, int npts, Pix pix, boolean mer) {
 /* mer - is this mercator projection? */
		int n, i, j;
		double rx, ry, rxp, ryp, range, max, min, rxWrapHigh, rxWrapLow;
		double mxx, mxb;
		double myy, myb;

		if ( buf!=null && pix!=null ) {
			j = off;
			n = pix.setSize(npts);
			int ax[] = pix.x;
			int ay[] = pix.y;
			mxx = MP.mxx;
			mxb = MP.mxb;
			myy = MP.myy;
			myb = MP.myb;
			// rx seeds the previous x for the first point. The edge test skips point 0, so the
			// seed does not decide a split.
			rx = (MP.hasExtendedRange() ? (MP.getOuterXMax() - MP.getOuterXMin()) / 2.0D : 0.0D);

/* In 'extended range' mode, rx starts at half the width of the outer x range.
*/
			ry = 0.0D;
			range = MPlot.LONGITUDE_RANGE;
			max = MPlot.LONGITUDE_DEFAULT_MAX;
			// The window [min, max] is one LONGITUDE_RANGE wide and ends at LONGITUDE_DEFAULT_MAX,
			// unless the outer x range reaches more than 1e-6 past a default limit. Past the max,
			// max follows the outer max; past the min, max becomes outer min plus one range, and
			// this second rule wins when both hold.
			if (MP.hasExtendedRange()) {
				double p = 1.0E-6;
				if (MP.getOuterXMax() > MPlot.LONGITUDE_DEFAULT_MAX + p) {
					max = MP.getOuterXMax();
				}
				if (MP.getOuterXMin() < MPlot.LONGITUDE_DEFAULT_MIN - p) {
					max = MP.getOuterXMin() + MPlot.LONGITUDE_RANGE;
				}
			}
			min = max - MPlot.LONGITUDE_RANGE;
			// The edge bands are the top and bottom quarters of the window: with max M and range
			// R, rxWrapHigh is M - R/4 and rxWrapLow is M - 3R/4.
			rxWrapHigh = max - MPlot.LONGITUDE_RANGE / 4.0;
			rxWrapLow = min + MPlot.LONGITUDE_RANGE / 4.0;

			for (i = 0; i < n && i < ax.length && i < ay.length && j < (buf.length - 1); i++, j += dim) {
				rxp = rx;
				ryp = ry;
				rx = buf[j + 0];
				ry = buf[j + 1];

				// x is folded by whole ranges into [min, max], and y into [-90, 90] by steps of
				// 180, before scaling.
				while (rx > max) {
					rx -= MPlot.LONGITUDE_RANGE;
				}
				while (rx < min) {
					rx += MPlot.LONGITUDE_RANGE;
				}
				while (ry > 90.0) {
					ry -= 180;
				}
				while (ry < -90.0) {
					ry += 180;
				}
				ax[i] = (int) (rx * mxx + mxb);
				ay[i] = mer ? (int) (ViewMercader.lat2mer(ry) * myy + myb) : (int) (ry * myy + myb);

				// Two consecutive points in opposite edge bands are taken as a crossing of the map
				// edge, not a line across the whole map. splitLineSegment ends x/y at the edge and
				// puts the continuation in sx/sy, and i + 1 is returned so that the edge point
				// stored at index i is counted.
				if (!(i == 0 || (!(rx > rxWrapHigh && rxp < rxWrapLow) && !(rxp > rxWrapHigh && rx < rxWrapLow)))) {
					splitLineSegment(rx, ry, rxp, ryp, range, ax, ay, pix, i, mer, mxx, mxb, myy, myb, min, max);
					return  i + 1;
				}
			}
		} else {
			return 0;
		}
		return n;
	}

	/**
	 * Splits a track at the +-180 line into two polylines, main and alt, keeping every point
	 * instead of stopping at the first crossing. The MP parameter hides the field, so the given
	 * plot's scales are used; mer is true for every view other than 11 and 14.
	 */
	int rwc2pixClip(double[] buf, int off, int dim, int npts, MPlot MP, Pix pix) {
		/* mer - is this mercator projection? */
		int i, x, y;
		double rx, ry, rxp, ryp;
		double mxx, mxb;
		double myy, myb;

		boolean drawMain;

		int npointsMain;
		int npointsAlt;
		if ( buf!=null && pix!=null ) {
			rx = 0.0D;
			ry = 0.0D;
			boolean mer;
			mxx = MP.mxx;
			mxb = MP.mxb;
			myy = MP.myy;
			myb = MP.myb;
			mer = MP.view != 11 && MP.view != 14;
			if (mer) {
				// The Mercator y scale is rebuilt so that latitude ry1 maps to pixel iy2 and ry2
				// maps to iy1. lat2mer(ry1) * myy + myb equals iy2 by construction, and adding
				// (lat2mer(ry2) - lat2mer(ry1)) * myy gives iy1.
				myy = (double) (MP.iy1 - MP.iy2) / (ViewMercader.lat2mer(MP.ry2) - ViewMercader.lat2mer(MP.ry1));
				myb = MP.iy2 - ViewMercader.lat2mer(MP.ry1) * myy;
			}
			npointsMain = 0;
			npointsAlt = 0;
			drawMain = true;
			Pix pixMain = new Pix(npts, pix.flags);
			Pix pixAlt = new Pix(npts, pix.flags);
			// The count is bounded only by npts and buf, because pixMain and pixAlt grow through
			// checkSize.
			for (i = 0; i < npts && off < buf.length - 1; i++, off += dim) {
				rxp = rx;
				ryp = ry;
				rx = buf[off + 0];
				ry = buf[off + 1];
				while (rx > 180.0D) {
					rx -= 360.0D;
				}
				while (rx < -180.0D) {
					rx += 360.0D;
				}
				while (ry > 90.0D) {
					ry -= 180D;
				}
				while (ry < -90.0D) {
					ry += 180D;
				}
				x = (int) (rx * mxx + mxb);
				y = mer ? (int) (ViewMercader.lat2mer(ry) * myy + myb) : (int) (ry * myy + myb);
				// A crossing is two consecutive x values beyond +-90 on opposite sides, such as
				// 170 followed by -170.
				if (rx > 90.0D && rxp < -90.0D || rx < -90.0D && rxp > 90.0D) {

					// The edge x is +180 when moving from positive to negative x, and -180
					// otherwise. The sign is flipped while the alt list is active, so each list
					// always receives the edge on the side where its own points lie.
					int pt = rx < rxp ? 180 : -180;
					// Both lists get the same edge y, interpolated by getExtrapolatedYPix.
					int newY = getExtrapolatedYPix(rx, rxp, ry, ryp,  MP);
					if (!drawMain)
						pt = -pt;

					checkSize(pixMain, npointsMain + 2);
					checkSize(pixAlt, npointsAlt + 2);

					pixMain.x[npointsMain] = (int) (pt * mxx + mxb);
					pixMain.y[npointsMain++] = newY;

					pixAlt.x[npointsAlt] = (int) (-pt * mxx + mxb);
					pixAlt.y[npointsAlt++] = newY;

					drawMain = !drawMain;
					pix.save = true;
				}
				if (drawMain) {
					checkSize(pixMain, npointsMain + 2);
					pixMain.x[npointsMain] = x;
					pixMain.y[npointsMain++] = y;
				} else {
					checkSize(pixAlt, npointsAlt + 2);
					pixAlt.x[npointsAlt] = x;
					pixAlt.y[npointsAlt++] = y;
				}
			}
			// The results replace pix's arrays: main points go in x/y with their count returned,
			// alt points go in sx/sy with their count in pix.n, and off is set to npts.
			pix.n = npointsAlt;
			pix.x = pixMain.x;
			pix.y = pixMain.y;
			pix.sx = pixAlt.x;
			pix.sy = pixAlt.y;
			pix.off = npts;
			return npointsMain;
		} else {
			return 0;
		}
	}

	/**
	 * Finds the pixel y where the segment from (rxp, ryp) to (rx, ry) meets the +-180 edge,
	 * unwrapping the x step by adding 2 * base. With rxp 170, ryp 10, rx -170 and ry 30: base is
	 * 180, dx1 = 20, dy1 = 20, dx2 = 10, and ryn = 10 / (20/20) + 10 = 20. When dy1 is 0, dx1 /
	 * dy1 is infinite and ryn falls back to ryp. Mercator scaling is used only for view 12.
	 */
	private int getExtrapolatedYPix(double rx, double rxp, double ry, double ryp, MPlot MP) {
		double myy = MP.myy;
		double myb = MP.myb;
		boolean mer = MP.view == 12;
		if(mer) {
			myy = (double)(MP.iy1 - MP.iy2)/(ViewMercader.lat2mer(MP.ry2) - ViewMercader.lat2mer(MP.ry1));
			myb = MP.iy2 - ViewMercader.lat2mer(MP.ry1)*myy;
		}
		double dx1, dy1, dx2, ryn;

		int base = rx < rxp ? 180 : -180;

		dx1 = rx - rxp + base * 2;
		dy1 = ry - ryp;
		dx2 = base - rxp;
		ryn = dx2 / (dx1 / dy1) + ryp;
		return mer ? (int) (ViewMercader.lat2mer(ryn) * myy + myb) : (int) (ryn * myy + myb);
	}

	/**
	 * Returns the pixel y where the segment meets the border at rxShift. The previous point is
	 * first moved one range across the edge (right for crossLeft, left otherwise) so that both
	 * points lie on one continuous line. For example, with rx = M - 10, ry 0 and the previous
	 * point shifted to M + 10 with ryp 20, the slope is 1 and y at M is 10.
	 */
	private int getYAtBorder(double rx, double ry, double rxp, double ryp, double rxShift, boolean crossLeft, double myy, double myb) {
		double x1 = rx;
		double y1 = ry;
		double x2 = (crossLeft) ? rxp + MPlot.LONGITUDE_RANGE  : rxp - MPlot.LONGITUDE_RANGE;
		double y2 = ryp;
		boolean mer = MP.view == 12;
		double slope = (y2 - y1)/(x2 - x1);
		double yIntercept = y1 - (slope * x1);
		double ryn = (slope * rxShift) + yIntercept;
		return (int)((mer)?(int)(ViewMercader.lat2mer(ryn) * myy + myb) : ryn * myy + myb);
	}

	private void checkSize(Pix pix, int size) {
		// sizeSave of 0 leaves sx and sy at their current length.
		checkSize(pix, size, 0);
	}

	private void checkSize(Pix pix, int size, int sizeSave) {
		// Each array pair is doubled once, keeping existing values, when its length is not greater
		// than the requested index. Because only one doubling happens per call, a request must not
		// exceed twice the current length.
		if( pix.x.length <= size || pix.y.length <= size ) {
			int tmpx[] =new int[pix.x.length*2];
			int tmpy[] =new int[pix.y.length*2];
			System.arraycopy(pix.x,0,tmpx,0,pix.x.length);
			pix.x = tmpx;
			System.arraycopy(pix.y,0,tmpy,0,pix.y.length);
			pix.y = tmpy;
		}
		if( pix.sx.length <= sizeSave || pix.sy.length <= sizeSave) {
  			int tmpx[] =new int[pix.sx.length*2];
  			int tmpy[] =new int[pix.sy.length*2];
  			System.arraycopy(pix.sx,0,tmpx,0,pix.sx.length);
  			pix.sx = tmpx;
  			System.arraycopy(pix.sy,0,tmpy,0,pix.sy.length);
  			pix.sy = tmpy;
		}
	}

	/**
	 * Double version of the single-split clip. When mer is set, the y scale is rebuilt for
	 * Mercator as in the two-list splitter. Flag 0x20 on view 14 turns off edge splitting, so
	 * every point is kept in x/y.
	 */
	int rwc2pixClip(double[] buf, int off, int dim, int npts, Pix pix, boolean mer) {
		/* mer - is this mercator projection? */
		boolean neverClip = (pix.flags & 0x20) != 0 && MP.view == 14;

		int n, i, j;
		double rx, ry, rxp, ryp, range, max, min, rxWrapHigh, rxWrapLow;
		double mxx, mxb;
		double myy, myb;

		if ( buf!=null && pix!=null ) {
			j = off;
			n = pix.setSize(npts);
			int[] pax = pix.x;
			int[] pay = pix.y;
			mxx = MP.mxx;
			mxb = MP.mxb;
			myy = MP.myy;
			myb = MP.myb;
			rx = (MP.hasExtendedRange() ? (MP.getOuterXMax() - MP.getOuterXMin()) / 2.0D : 0.0D);
			ry = 0.0D;
			range = MPlot.LONGITUDE_RANGE;
			max = MPlot.LONGITUDE_DEFAULT_MAX;

			if(mer) {
				myy = (double)(MP.iy1 - MP.iy2)/(ViewMercader.lat2mer(MP.ry2) - ViewMercader.lat2mer(MP.ry1));
				myb = MP.iy2 - ViewMercader.lat2mer(MP.ry1)*myy;
			}

			if (MP.hasExtendedRange()) {
				double p = 1.0E-6;
				if (MP.getOuterXMax() > MPlot.LONGITUDE_DEFAULT_MAX + p) {
					max = MP.getOuterXMax();
				}
				if (MP.getOuterXMin() < MPlot.LONGITUDE_DEFAULT_MIN - p) {
					max = MP.getOuterXMin() + MPlot.LONGITUDE_RANGE;
				}
			}
			min = max - MPlot.LONGITUDE_RANGE;
			rxWrapHigh = max - MPlot.LONGITUDE_RANGE / 4.0;
			rxWrapLow = min + MPlot.LONGITUDE_RANGE / 4.0;

			for (i = 0; i < n && i < pax.length && i < pay.length && j < (buf.length - 1); i++, j += dim) {
				rxp = rx;
				ryp = ry;
				rx = buf[j + 0];
				ry = buf[j + 1];

				while (rx > max) {
					rx -= MPlot.LONGITUDE_RANGE;
				}
				while (rx < min) {
					rx += MPlot.LONGITUDE_RANGE;
				}
				while (ry > 90.0) {
					ry -= 180;
				}
				while (ry < -90.0) {
					ry += 180;
				}
				pax[i] = (int) (rx * mxx + mxb);
				pay[i] = mer ? (int) (ViewMercader.lat2mer(ry) * myy + myb) : (int) (ry * myy + myb);

				if (i != 0 && ((rx > rxWrapHigh && rxp < rxWrapLow) || (rxp > rxWrapHigh && rx < rxWrapLow)) && !neverClip) {
					splitLineSegment(rx, ry, rxp, ryp, range, pax, pay, pix, i, mer, mxx, mxb, myy, myb, min, max);
					return  i + 1;
				}
			}
		} else {
			return 0;
		}
		return n;
	}

	/**
	 * Fill variant of the wrapping clip. Instead of stopping at the first edge crossing, it walks
	 * the whole buffer, switching between the main list in x/y and the alt list in sx/sy at each
	 * crossing and putting an edge point on both. It returns the main count, leaves the alt count
	 * in pix.n and sets off to npts.
	 */
	int rwc2pixClipAdjustForFill(double[] buf, int off, int dim, int npts, Pix pix, boolean mer) {
		/* mer - is this mercator projection? */
		int npointsMain;
		int npointsAlt;
		if ( buf!=null && pix!=null ) {
			int n = pix.setSize(npts);
			// x and y are enlarged to npts when shorter, because points are stored directly by
			// count.
			if(pix.x.length < npts) pix.x = new int[npts];
			if(pix.y.length < npts) pix.y = new int[npts];
			double mxx = MP.mxx;
			double mxb = MP.mxb;
			double myy = MP.myy;
			double myb = MP.myb;
			double rx = (MP.hasExtendedRange() ? (MP.getOuterXMax() - MP.getOuterXMin()) / 2.0D : 0.0D);
			double ry = 0.0D;
			double max = MPlot.LONGITUDE_DEFAULT_MAX;

			if(mer) {
				myy = (double)(MP.iy1 - MP.iy2)/(ViewMercader.lat2mer(MP.ry2) - ViewMercader.lat2mer(MP.ry1));
				myb = MP.iy2 - ViewMercader.lat2mer(MP.ry1)*myy;
			}

			if (MP.hasExtendedRange()) {
				double p = 1.0E-6;
				if (MP.getOuterXMax() > MPlot.LONGITUDE_DEFAULT_MAX + p) {
					max = MP.getOuterXMax();
				}
				if (MP.getOuterXMin() < MPlot.LONGITUDE_DEFAULT_MIN - p) {
					max = MP.getOuterXMin() + MPlot.LONGITUDE_RANGE;
				}
			}

			npointsMain = 0;
			npointsAlt = 0;
			boolean drawMain = true;

			double rxp,ryp;

			final double min = max - MPlot.LONGITUDE_RANGE;
			final double rxWrapHigh = max - MPlot.LONGITUDE_RANGE / 4.0;
			final double rxWrapLow = min + MPlot.LONGITUDE_RANGE / 4.0;
			int y, x;

			//splitting Pix into two different pixes
			pix.sx = new int[npts];
			pix.sy = new int[npts];
			// The first point always starts the main list. For later points, crossLeft means a
			// jump from the bottom edge band to the top one, and crossRight means the reverse.
			for(int i0 = 0; i0<n && i0<npts && off<buf.length-1; i0++,off+=dim){
				rxp = rx; ryp = ry;
				rx = buf[off+0]; ry = buf[off+1];
				while(rx>max) rx-=MPlot.LONGITUDE_RANGE;
				while(rx<min) rx+=MPlot.LONGITUDE_RANGE;
				while(ry>90)  ry-=180;
				while(ry<-90) ry+=180;
				x = (int)(rx*mxx+mxb);
				y = mer ? (int)(ViewMercader.lat2mer(ry)*myy+myb) : (int)(ry*myy+myb);
				if(i0 == 0) {
					pix.x[npointsMain] = x;
					pix.y[npointsMain++] = y;
				} else {
					boolean crossLeft = rx > rxWrapHigh && rxp < rxWrapLow;
 					boolean crossRight = rxp > rxWrapHigh && rx < rxWrapLow;
					if (crossLeft || crossRight) {
						double rxShift, rxpShift;
						// The list being closed gets the edge on the previous point's side (min
						// for a left crossing, max for a right one). The list being opened gets
						// the opposite edge, next to the new point.
						if(crossLeft) {
							rxShift = min;
							rxpShift = max;
						} else {
							rxShift = max;
							rxpShift = min;
						}

						// Asks checkSize for room for the remaining points on top of each list's
						// current count.
						checkSize(pix, npts - i0 + npointsMain, npts - i0 + npointsAlt);
						// The threshold is 80% of the plot's pixel width, compared against
						// absolute pixel x values.
						double diffToCompare = ((double)(MP.ix2 - MP.ix1)) * 0.8D;
  						//move the pixels in the 0,x greater than 80% of the screen
						if(drawMain && npointsAlt > 0 && pix.x[npointsMain-1] > diffToCompare &&
							pix.x[npointsMain-1] <= pix.sx[npointsAlt - 1]) {
							int j0 = 0;
							while(j0 < npointsAlt && pix.sx[j0] > diffToCompare) {
								pix.x[npointsMain] = pix.sx[j0];
								pix.y[npointsMain++] = pix.sy[j0++];
							}
							npointsAlt -= j0;
							if(npointsAlt != 0) {
							  	Midas.log("The shape may not draw correctly when split", 1);
							}
						}
						// The edge y comes from getYAtBorder evaluated at rxpShift, and both lists
						// share it.
						int newY = getYAtBorder(rx, ry, rxp, ryp, rxpShift, crossLeft, myy, myb);
						pix.x[npointsMain] = (int)(((drawMain)?rxShift:rxpShift)*mxx+mxb);
						pix.y[npointsMain] = newY;
						pix.sy[npointsAlt] = newY;
  				  		pix.sx[npointsAlt] = (int)(((!drawMain)?rxShift:rxpShift)*mxx+mxb);
						npointsMain++;
						npointsAlt++;
						drawMain = !drawMain;
						pix.save = true;
					}
					if(drawMain) {
						pix.x[npointsMain] = x;
						pix.y[npointsMain++] = y;
					} else {
						pix.sx[npointsAlt] = x;
						pix.sy[npointsAlt++] = y;
					}
				}
			}
			pix.n = npointsAlt;
			pix.off = npts;
		} else {
			return 0;
		}
		return npointsMain;
	}

	/**
	 * Cuts the segment from point i-1 to point i at the edge. pax[i] and pay[i] are overwritten
	 * with the edge on the previous point's side, and sx/sy receive two points: the edge on the
	 * other side, then the original point i. With max M, range R, rxp = M - 10, ryp 0, rx = M - R
	 * + 10 and ry 20: dx1 = 20, dy1 = 20, dx2 = 10 and ryn = 10, so the edge points are (M, 10)
	 * and (M - R, 10).
	 */
	private void splitLineSegment(double rx, double ry, double rxp, double ryp,
			double range, int[] pax, int[] pay, Pix pix, int i, boolean mer,
			double mxx, double mxb, double myy, double myb, double min, double max) {
		double rxnNewPix, rxNewPax, ryn;
		if (rx < rxp) {
			double dx1 = rx - rxp + range;
			double dy1 = ry - ryp;
			double dx2 = max - rxp;
			rxnNewPix = min;
			rxNewPax = max;
			ryn = dx2 / (dx1 / dy1) + ryp;
		} else {
			double dx1 = rx - rxp - range;
			double dy1 = ry - ryp;
			double dx2 = min - rxp;
			rxnNewPix = max;
			rxNewPax = min;
			ryn = dx2 / (dx1 / dy1) + ryp;
		}
		pix.sx[0] = (int) (rxnNewPix * mxx + mxb);
		pix.sx[1] = pax[i];
		pix.sy[0] = mer ? (int) (ViewMercader.lat2mer(ryn) * myy + myb) : (int) (ryn * myy + myb);
		pix.sy[1] = pay[i];
		pax[i] = (int) (rxNewPax * mxx + mxb);
		pay[i] = pix.sy[0];
		pix.save = true;
		pix.off = i;
		pix.n = 2;
	}

/* Converts real world co-ordinate to pixels. Double version of rwc2pix(double[],MPoint)
*/
	int rwc2dpix(double[] rwc, DPix pix) {
		double xCord;
		if ( rwc!=null && rwc.length>=2 && pix!=null ) {
			if ( MP.xvy ) {
				pix.y[0] = rwc[0]* MP.mxx + MP.mxb;
				pix.x[0] = rwc[1]* MP.myy + MP.myb;
			} else {
				xCord = rwc[0];
				if (MP.view == 14 && MP.hasExtendedRange() && xCord <= MP.orx1 && xCord + 360 < MP.orx2) {
					xCord = xCord + 360;
				}
				pix.x[0] = xCord* MP.mxx + MP.mxb;
				pix.y[0] = rwc[1]* MP.myy + MP.myb;
			}
			pix.n = 1;
			return 1;
		}
 		return 1;
	}

	/**
	 * Double-pixel twin of rwc2pix(double[], ..., Pix); on a jump it sets both the offset and the
	 * size of pix to i.
	 */
	public int rwc2dpix(double buf[],int off,int dim,int npts,DPix pix)
	{
		if(buf == null || pix == null)
			return 0;
		int j = off;
		int n;
		double[] pax = null;
		double[] pay = null;
		n = pix.setSize(npts);
		pax = pix.getX();
		pay = pix.getY();
		double mxx = MP.mxx;
		double myy = MP.myy;
		double mxb = MP.mxb;
		double myb = MP.myb;


/* Pixel offsets and generic linear X */
			if ( (pix.getFlags()&2)!=0 ) {
				if (MP.view == 11 || MP.view==14) {
					return rwc2dpixClip(buf, off, dim, npts, pix, false);
				}
				double dxmax = MP.ix21/2;
				double dymax = MP.iy21/2;

				for( int i=0; i<n && i<pax.length && i<pay.length && j<(buf.length-1);
					i++,j+=dim ) {
					pax[i] = ((buf[j+0]*mxx+mxb));
					pay[i] = ((buf[j+1]*myy+myb));
					if( (i != 0) ) {
						double dx = pax[i]-pax[i-1];
						double dy = pay[i]-pay[i-1];
						if( dx < -dxmax || dx > dxmax ||
							dy < -dymax || dy > dymax ) {
								pix.setOffset(i);
								pix.setSize(i);
								return i;
						}
					}
				}

		/* END Pixel offsets*/
			} else {
				if (MP.view == 14 && MP.hasExtendedRange()) {
					return rwc2dpixClip(buf,off,dim,npts,pix, false);
				} else {
		  			if (dim == 2) {
	    				for (int i = 0; i < n && i < pax.length &&
							i < pay.length && j < (buf.length-1); i++) {
		  					pax[i] = (buf[j++] * mxx + mxb);
		  					pay[i] = ((buf[j++] * myy + myb));
		  				}
		  			} else {
	    				for (int i = 0; i < n && i < pax.length &&
							i < pay.length && j < (buf.length-1); i++, j+=dim) {
	    					pax[i] = ((buf[j+0] * mxx + mxb));
	    					pay[i] = ((buf[j+1] * myy + myb));
		  				}
		  			}
				}
			  }
		return n;
	}

	/**
	 * Double-pixel twin of the two-list splitter. getExtrapolatedYPix returns an int, so edge y
	 * values are whole pixels while the other points keep their fractions.
	 */
	int rwc2dpixClip(double[] buf, int off, int dim, int npts, MPlot MP, DPix pix) {
		/* mer - is this mercator projection? */
		int i;
		double rx, ry, rxp, ryp;
		double mxx, mxb;
		double myy, myb;

		boolean drawMain;

		boolean mer;
		double x,y;

		int npointsMain;
		int npointsAlt;
		if ( buf!=null && pix!=null ) {
			rx = 0.0D;
			ry = 0.0D;
			mxx = MP.mxx;
			mxb = MP.mxb;
			myy = MP.myy;
			myb = MP.myb;
			mer = MP.view != 11 && MP.view != 14;
			if(mer) {
				myy = (double)(MP.iy1 - MP.iy2)/(ViewMercader.lat2mer(MP.ry2) - ViewMercader.lat2mer(MP.ry1));
				myb = MP.iy2 - ViewMercader.lat2mer(MP.ry1)*myy;
			}
			npointsMain = 0;
			npointsAlt = 0;
			drawMain = true;
			DPix pixMain = new DPix(npts, pix.getFlags());
			DPix pixAlt = new DPix(npts, pix.getFlags());
			for (i = 0; i < npts && off < buf.length - 1; i++, off += dim) {
				rxp = rx;
				ryp = ry;
				rx = buf[off + 0];
				ry = buf[off + 1];
				while (rx > 180.0D) {
					rx -= 360.0D;
				}
				while (rx < -180.0D) {
					rx += 360.0D;
				}
				while (ry > 90.0D) {
					ry -= 180D;
				}
				while (ry < -90.0D) {
					ry += 180D;
				}
				x = (rx * mxx + mxb);
				y = (mer) ? ViewMercader.lat2mer(ry) * myy + myb : ry * myy + myb;
				if (rx > 90.0D && rxp < -90.0D || rx < -90.0D && rxp > 90.0D) {

					int pt = rx < rxp ? 180 : -180;
					int newY = getExtrapolatedYPix(rx, rxp, ry, ryp, MP);
					if (!drawMain)
						pt = -pt;

					checkSize(pixMain, npointsMain + 2);
					checkSize(pixAlt, npointsAlt + 2);

					pixMain.x[npointsMain] = (pt * mxx + mxb);
					pixMain.y[npointsMain++] = newY;

					pixAlt.x[npointsAlt] = (-pt * mxx + mxb);
					pixAlt.y[npointsAlt++] = newY;

					drawMain = !drawMain;
					pix.save = true;
				}
				if (drawMain) {
					checkSize(pixMain, npointsMain + 2);
					pixMain.x[npointsMain] = x;
					pixMain.y[npointsMain++] = y;
				} else {
					checkSize(pixAlt, npointsAlt + 2);
					pixAlt.x[npointsAlt] = x;
					pixAlt.y[npointsAlt++] = y;
				}
			}
			pix.n = npointsAlt;
			pix.x = pixMain.x;
			pix.y = pixMain.y;
			pix.sx = pixAlt.x;
			pix.sy = pixAlt.y;
			pix.off = npts;
		} else {
			return 0;
		}
		return npointsMain;
	}

	/**
	 * Double-pixel single-split clip. Here flag 0x20 alone disables splitting, for any view, and
	 * mer applies lat2mer to y with MP's own y scale and offset.
	 */
	int rwc2dpixClip(double[] buf, int off, int dim, int npts, DPix pix, boolean mer) {
		/* mer - is this mercator projection? */
		boolean neverClip = (pix.flags & 0x20) != 0;

		int n, i, j;
		double rx, ry, rxp, ryp, range, max, min, rxWrapHigh, rxWrapLow;
		double mxx, mxb;
		double myy, myb;

		if ( buf!=null && pix!=null ) {
			j = off;
			n = pix.setSize(npts);
			double[] pax = pix.getX();
			double[] pay = pix.getY();
			mxx = MP.mxx;
			mxb = MP.mxb;
			myy = MP.myy;
			myb = MP.myb;

			rx = (MP.hasExtendedRange() ? (MP.getOuterXMax() - MP.getOuterXMin()) / 2.0D : 0.0D);
			ry = 0.0D;
			range = MPlot.LONGITUDE_RANGE;
			max = MPlot.LONGITUDE_DEFAULT_MAX;
			if (MP.hasExtendedRange()) {
				double p = 1.0E-6;
				if (MP.getOuterXMax() > MPlot.LONGITUDE_DEFAULT_MAX + p) {
					max = MP.getOuterXMax();
				}
				if (MP.getOuterXMin() < MPlot.LONGITUDE_DEFAULT_MIN - p) {
					max = MP.getOuterXMin() + MPlot.LONGITUDE_RANGE;
				}
			}
			min = max - MPlot.LONGITUDE_RANGE;
			rxWrapHigh = max - MPlot.LONGITUDE_RANGE / 4.0;
			rxWrapLow = min + MPlot.LONGITUDE_RANGE / 4.0;

			for (i = 0; i < n && i < pax.length && i < pay.length && j < (buf.length - 1); i++, j += dim) {
				rxp = rx;
				ryp = ry;
				rx = buf[j + 0];
				ry = buf[j + 1];

				while (rx > max) {
					rx -= MPlot.LONGITUDE_RANGE;
				}
				while (rx < min) {
					rx += MPlot.LONGITUDE_RANGE;
				}
				while (ry > 90.0) {
					ry -= 180;
				}
				while (ry < -90.0) {
					ry += 180;
				}
				pax[i] = (rx * mxx + mxb);
				pay[i] = mer ? ViewMercader.lat2mer(ry) * myy + myb : ry * myy + myb;

				if (!(i == 0 || ((!(rx > rxWrapHigh && rxp < rxWrapLow) && !(rxp > rxWrapHigh && rx < rxWrapLow)) || neverClip))) {
					splitLineSegment(rx, ry, rxp, ryp, range, pax, pay, pix, i, mer, mxx, mxb, myy, myb, min, max);
					return  i + 1;
				}
			}
		} else {
			return 0;
		}
		return n;
	}

	int calcNumPointsToPlot(int bufLength, int bufOff, int dim, int pixSize, int paxLength, int payLength) {
		int numElemBuf = bufLength - bufOff;
		int numPerPass = Math.min(dim,2);
		// Counts the whole frames that fit, where a frame needs min(dim, 2) values from its start.
		// With buffer length 10, off 1 and dim 3, there are 9 values and 1 + (9 - 2) / 3 = 3
		// frames, starting at 1, 4 and 7. Fewer than min(dim, 2) values give 0.
		int bufN = (numElemBuf >= numPerPass) ? 1 + (numElemBuf - numPerPass)/dim : 0;
		// The frame count is then capped by the pix size and by both array lengths.
		int pixN = Math.min(pixSize,Math.min(paxLength,payLength));
		return Math.min(bufN,pixN);
	}

	/**
	 * Double twin of splitLineSegment for DPix, with the same edge arithmetic, except that pix.n
	 * is set to i instead of 2.
	 */
	private void splitLineSegment(double rx, double ry, double rxp, double ryp,
			double range, double[] pax, double[] pay, DPix pix, int i, boolean mer,
			double mxx, double mxb, double myy, double myb, double min, double max) {
		double rxnNewPix, rxNewPax, ryn;
		if (rx < rxp) {
			double dx1 = rx - rxp + range;
			double dy1 = ry - ryp;
			double dx2 = max - rxp;
			rxnNewPix = min;
			rxNewPax = max;
			ryn = dx2 / (dx1 / dy1) + ryp;
		} else {
			double dx1 = rx - rxp - range;
			double dy1 = ry - ryp;
			double dx2 = min - rxp;
			rxnNewPix = max;
			rxNewPax = min;
			ryn = dx2 / (dx1 / dy1) + ryp;
		}
		pix.sx[0] = rxnNewPix * mxx + mxb;
		pix.sx[1] = pax[i];
		pix.sy[0] = mer ? ViewMercader.lat2mer(ryn) * myy + myb : ryn * myy + myb;
		pix.sy[1] = pay[i];
		pax[i] = rxNewPax * mxx + mxb;
		pay[i] = pix.sy[0];
		pix.save = true;
		pix.off = i;
		pix.n = i;
	}

	private void checkSize(DPix pix, int size) {
		// Doubles the DPix arrays once through its setters when the index does not fit, copying
		// the existing values.
		if( pix.getLengthX() <= size || pix.getLengthY() <= size) {
  			double tmpx[] =new double[pix.getLengthX()*2];
  			double tmpy[] =new double[pix.getLengthY()*2];
			System.arraycopy(pix.getX(),0,tmpx,0,pix.getLengthX());
			pix.setX(tmpx);
  			System.arraycopy(pix.getY(),0,tmpy,0,pix.getLengthY());
			pix.setY(tmpy);
		}
	}

	/**
	 * Returns an array of Pix objects, one for each line segment that is
	 *	visible in the current view, or null if none is visible.
	 * Each of these Pix objects has a max equal to (originalPix.max - 1)
	 *	and holds the two end points of the clipped segment.
	**/
	Pix[] dpix2viewablePix(DPix pix, int npts, int off){
		Pix[] viewable = null;
		ArrayList<ArrayList<Integer>> xPixels = new ArrayList();
		ArrayList<ArrayList<Integer>> yPixels = new ArrayList();
		int pixGrp;

		if(npts < 2) {
			viewable = new Pix[1];
			viewable[0] = pix.toPix(); //this does not check if inside view...
			return viewable;
		} else {
			Point2D.Double visibleBoxMinXY = new Point2D.Double(MP.ix1, MP.iy1);
			Point2D.Double visibleBoxMaxXY = new Point2D.Double(MP.ix2, MP.iy2);
			IntersectingLine visibleSegment = null;
			int i;
			Line2D.Double originalSegment = null;
			int lineSegmentGrp = 0;
			// maxIndex is the last start index whose following point exists in both arrays and
			// within off + npts, so pix.x[i+1] stays in range.
			int maxIndex = Math.min(off + npts, Math.min(pix.getLengthX(), pix.getLengthY())) - 1;
			for(i = off; i < maxIndex; i++) {
				originalSegment = new Line2D.Double(pix.x[i], pix.y[i], pix.x[i+1], pix.y[i+1]);
				// Each consecutive pair is clipped to the box between (ix1, iy1) and (ix2, iy2); a
				// null result means the segment lies wholly outside and is dropped.
				visibleSegment = GeometricUtil.adjustToVisibleLine(originalSegment, visibleBoxMinXY, visibleBoxMaxXY);
				if(visibleSegment != null){
					// start new line segment
					xPixels.add(new ArrayList());
					yPixels.add(new ArrayList());
					// The visible ends are truncated to int, and each visible segment becomes its
					// own two-point group, so adjacent visible segments are not joined.
					xPixels.get(lineSegmentGrp).add((int)visibleSegment.line.x1);
					xPixels.get(lineSegmentGrp).add((int)visibleSegment.line.x2);
					yPixels.get(lineSegmentGrp).add((int)visibleSegment.line.y1);
					yPixels.get(lineSegmentGrp).add((int)visibleSegment.line.y2);

					lineSegmentGrp++;
				}
			}
			if(xPixels.size() > 0) {
				viewable = new Pix[xPixels.size()];
				for(pixGrp = 0; pixGrp < xPixels.size(); pixGrp++) {
					ArrayList<Integer> xPixGrp = xPixels.get(pixGrp);
					ArrayList<Integer> yPixGrp = yPixels.get(pixGrp);
					viewable[pixGrp] = new Pix(pix.max - 1, pix.flags);
					viewable[pixGrp].n = xPixGrp.size();
					for(i = 0; i < viewable[pixGrp].n; i++) {
						viewable[pixGrp].x[i] = xPixGrp.get(i).intValue();
						viewable[pixGrp].y[i] = yPixGrp.get(i).intValue();
					}
				}
			}
		}
		return viewable;
	}

	/**
	 * Joins the two lists of a fill split when the main list starts at the same pixel x where the
	 * alt list ends. Alt points go first, then main points; n grows by pix.n, save is cleared, and
	 * completePolygon closes the shape at the pole. Otherwise n comes back unchanged.
	 */
	int pixSpanEntireMap(Pix pix, int n, boolean north) {
		if(pix.save && pix.x[0] == pix.sx[pix.n - 1]) {
			pix.x = combine(pix.sx, pix.n, pix.x, n);
			pix.y = combine(pix.sy, pix.n, pix.y, n);
			n = n + pix.n;
			pix.save = false;
			n = completePolygon(pix,n,north);
		}
		return n;
	}

	static int[] combine(int[] a, int aNumPoints, int[] b, int bNumPoints) {
		// Builds a new array from the first aNumPoints of a followed by the first bNumPoints of b;
		// 3 and 2 points give a length-5 array.
		int[] result = new int[aNumPoints + bNumPoints];
		System.arraycopy(a,0,result,0,aNumPoints);
		System.arraycopy(b,0,result,aNumPoints,bNumPoints);
		return result;
	}

	/**
	 * Closes a shape that spans the map width by running along the pole. It appends (last x, pole
	 * y), (first x, pole y) and (first x, first y), so an n of 4 becomes 7.
	 */
	int completePolygon(Pix pix, int n, boolean north) {
		if(pix.x[0] == pix.x[n - 1]) {
			return n; //nothing to complete if already closed
		}

		int length = n + 3;
  		// Both arrays are replaced together when x has fewer than n + 3 slots, and the first n
  		// points are copied over.
  		if(pix.x.length < length) {
			int[] resx = new int[length];
			int[] resy = new int[length];
			System.arraycopy(pix.x,0, resx,0,n);
			System.arraycopy(pix.y,0, resy,0,n);
			pix.x = resx;
			pix.y = resy;
  		}

		double yval = (north)? 90.0 : -90.0;
		// The pole y is +90 or -90 mapped through MP's linear y scale, with no Mercator transform.
		int newY = (int)((yval)* MP.myy + MP.myb);
		pix.y[n] = newY;
		pix.y[n + 1] = newY;
		pix.y[n + 2] = pix.y[0];

		pix.x[n] = pix.x[n - 1];
		pix.x[n + 1] = pix.x[0];
		pix.x[n + 2] = pix.x[0];
		return n + 3;
	}

	/**
	 * Returns where a segment crosses a boundary, given the signed distances of its two end points
	 * from that boundary along one axis. It returns null when both distances have the same sign or
	 * either one is zero.
	 */
	private static Point2D.Double getIntersection(Line2D.Double line, double axisDistanceLinePt1ToBoxBoundary,
			double axisDistanceLinePt2ToBoxBoundary) {
		if(axisDistanceLinePt1ToBoxBoundary * axisDistanceLinePt2ToBoxBoundary >= 0) {
			//Both line points lie on the same side of the boundary
			return null;
		}

		if(axisDistanceLinePt1ToBoxBoundary == axisDistanceLinePt2ToBoxBoundary) {
			//Line is parallel to the box boundary
			return null;
		}

		double p2MinusP1X = line.x2 - line.x1;
		double p2MinusP1Y = line.y2 - line.y1;
		double distIntersectFromP1X;
		double distIntersectFromP1Y;
		double intersectX;
		double intersectY;

		// The crossing lies at fraction t = -d1 / (d2 - d1) along the segment; distances of -2 and
		// 6 give t = 0.25, a quarter of the way from the first point.
		double multFactor = -axisDistanceLinePt1ToBoxBoundary /
			(axisDistanceLinePt2ToBoxBoundary - axisDistanceLinePt1ToBoxBoundary);
		distIntersectFromP1X = p2MinusP1X * multFactor;
		distIntersectFromP1Y = p2MinusP1Y * multFactor;

		intersectX = line.x1 + distIntersectFromP1X;
		intersectY = line.y1 + distIntersectFromP1Y;

		return new Point2D.Double(intersectX, intersectY);
	}
}
