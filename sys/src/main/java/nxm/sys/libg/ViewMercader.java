package nxm.sys.libg;

/** Mercator projection view.
 *
 *  The projection diverges as the poles are approached, so latitudes
 *  at or beyond +/-85 degrees are offset linearly instead of being
 *  projected.
 */

public class ViewMercader extends View {
	/**
	 * Holds lat2mer(lat) for lat = -200..200, indexed lat+200, with one extra slot as the upper
	 * neighbour for dtl2m[400].
	 */
	private double[] tl2m;		/** interp table			*/
	private double[] dtl2m;		/** interp table deltas		*/
	private final static int ndeg=400;  /** table resolution/range	*/

	public ViewMercader(MPlot MP) {
		super(MP);			/* invoke superclass cstr      	*/
		prepTables();			/* prepare interpolation tables */
		setup();

	}

	public static double lat2mer(double lat) {
		// Beyond +/-85 degrees the value is offset rather than projected, so it stays finite at
		// and past the poles; at 85 the formula gives about 97.3, so the curve jumps here.
		if (lat >= 85) return lat + 94;
		if (lat <= -85) return lat - 94;
		return RAD2DEG * Math.log(Math.tan(0.7853981633974483 + lat * DEG2RAD / 2));
	}

	public static double mer2lat(double mer) {
		// These cut points keep mer2lat a near inverse of the linear branch of lat2mer: 85+94 =
		// 179.
		if (mer >= 179) return mer - 94;
		if (mer <= -179) return mer + 94;
		return (Math.atan(Math.exp(DEG2RAD*mer)) - 0.7853981633974483) * RAD2DEG * 2;
	}

	/** prepare tables for interpolator
	 */
	private void prepTables() {
		// Only indices 0..400 are filled; tl2m[401] stays 0, so dtl2m[400] is -tl2m[400] and is
		// only correct if never read.
		tl2m = new double[ndeg+2];
		dtl2m = new double[ndeg+1];

		// first build the lat->merc table
		for (int i=0; i < ndeg/2+1; i++) {
			// The projection is odd in latitude, so each value is computed once and mirrored about
			// index 200.
			double z = lat2mer(i);
			tl2m[i+ndeg/2] = z;
			tl2m[ndeg/2-i] = -z;
		}

		// precompute deltas for interpolator
		for (int i=0; i <= ndeg; i++)
			dtl2m[i] = tl2m[i+1] - tl2m[i];
	}

	/** Probe function to quickly transform a single point from rwc to screen.
	 *  @param rwc	rwc[0] = lon, rwc[1] = lat
	 *  @param pix  modified upon return
	 */
	@Override
	public int rwc2pix(double[] rwc, MPoint pix) {
		while (rwc[1] >  180) rwc[1] -= 360;
		while (rwc[1] < -180) rwc[1] += 360;
		// Converts through the shared MP.tpix buffer, so this is not re-entrant across threads.
		int vis = rwc2pix(rwc, 0, 3, 1, MP.tpix);
		pix.x = MP.tpix.x[0];
		pix.y = MP.tpix.y[0];
		return vis;
	}

	@Override
	public int pix2rwc(MPoint pix, double[] rwc) {
		double mxx = MP.mxx, mxb = MP.mxb;
		// Uses the table version with the +/-94 offset, the same as lat2mer in iy2ry and
		// ry2iy, so near the poles the two paths give the same scale.
		double myy = (MP.iy1 - MP.iy2) / (t_lat2mer(MP.ry2) - t_lat2mer(MP.ry1));
		double myb = MP.iy2 - t_lat2mer(MP.ry1) * myy;
		double retx,rety;
		retx = (pix.x - mxb) / mxx;
		rety = (pix.y - myb) / myy;
		rwc[0] = retx;
		rwc[1] = mer2lat(rety);
		rwc[2] = 0;
		return 1;
	}

	public double iy2ry(int iy) {
		double myy = (MP.iy1 - MP.iy2) / (lat2mer(MP.ry2) - lat2mer(MP.ry1));
		double myb = MP.iy2 - lat2mer(MP.ry1) * myy;
		return mer2lat((iy - myb)/myy);
	}

	public int ry2iy(double ry) {
		double myy = (MP.iy1 - MP.iy2) / (lat2mer(MP.ry2) - lat2mer(MP.ry1));
		double myb = MP.iy2 - lat2mer(MP.ry1) * myy;
		return (int) (lat2mer(ry) * myy + myb);
	}

	/** Table-driven lat->mercator mapping using linear interpolation.
	 *  Latitudes at or beyond +/-85 degrees are offset linearly
	 *  instead of being looked up.
	 */
	private double t_lat2mer(double lat) {
		// The offset here is 94, the same as in lat2mer.
		if (lat >= 85) return lat + 94;
		if (lat <= -85) return lat - 94;
		// Adds 200 so that lat = -84.5 maps to index 115 with fraction 0.5; only +/-85 degrees
		// reach the table, well inside 0..400.
		double alat = lat + ndeg/2;	// coerce to positive range
		int ilat = (int) alat;	   
		double plat = alat - ilat;
		return tl2m[ilat] + plat * dtl2m[ilat];  // interpolate
	}

	/** Convert vector of (ndim per) points to pixel xy.
	 *  @param	buf contains the x,y data in rwc
	 *  @param 	off index to start of (ndim per) points in buf
	 *  @param 	dim dimension of a single point
	 *  @param 	npts number of points beginning at off
	 *  @param 	pix[] arrays of points to be returned IN PIXELS
	 *  @param	xstart (scaled) starting value for x
	 *  @param	xdelta delta (scaled) x value
	 *  @return	number of points converted
	 */
	@Override
	public int rwc2pix(float[] buf, int off, int dim, int npts,
				Pix pix, double xstart, double xdelta) {

		int j = off;
		int n = pix.setSize(npts);

		// Recovers the point index of off so that x continues the sequence when the buffer does
		// not start at point 0.
		int xoff = off / dim;
		float[] buf2 = new float[n*2];
		int bufOffset = 0;

		for(int i=0; i < n; i++) {
			double x = xstart + (xoff+i) * xdelta;
			// Wraps x and y into [-180, 180], for example 370 becomes 10 and 190 becomes -170;
			// ties go to the even multiple.
			buf2[bufOffset++] = (float)Math.IEEEremainder(x,   360);
			buf2[bufOffset++] = (float)Math.IEEEremainder(buf[j],  360);
			j += dim;
		}
		// Repacks as interleaved (lon, lat) pairs so the dim==2 path can do the conversion.
		return rwc2pix(buf2, 0, 2, n, pix);
	}

	/** Convert vector of (ndim per) points to pixel xy.
	 *  @param	buf contains the x,y data in rwc
	 *  @param 	off index to start of (ndim per) points in buf
	 *  @param 	dim dimension of a single point
	 *  @param 	npts number of points beginning at off
	 *  @param 	pix[] arrays of points to be returned IN PIXELS
	 *  @param	xstart (scaled) starting value for x
	 *  @param	xdelta delta (scaled) x value
	 *  @return	number of points converted
	 */
	@Override
	public int rwc2pix(double[] buf, int off, int dim, int npts,
				Pix pix, double xstart, double xdelta) {

		int j = off;
		int n = pix.setSize(npts);

		int xoff = off / dim;
		double[] buf2 = new double[n*2];
		int bufOffset = 0;

		for(int i=0; i < n; i++) {
			double x = xstart + (xoff+i) * xdelta;
			buf2[bufOffset++] = Math.IEEEremainder(x,   360);
			buf2[bufOffset++] = Math.IEEEremainder(buf[j],  360);
			j += dim;
		}
		return rwc2pix(buf2, 0, 2, n, pix);
	}

	@Override
	public int rwc2pix(float[] buf, int off, int dim, int npts, Pix pix) {
		if ((pix.flags & 2) != 0)	// clipping requested
			return rwc2pixClip(buf, off, dim, npts, pix, true);

		int j = off;
		int n = pix.setSize(npts);
		int[] pax = pix.x;
		int[] pay = pix.y;

		double mxx = MP.mxx, mxb = MP.mxb;
		// The y scale maps projected latitude rather than raw latitude, so the range ry1..ry2
		// lands on iy2..iy1.
		double myy = (MP.iy1 - MP.iy2) / (lat2mer(MP.ry2) - lat2mer(MP.ry1));
		double myb = MP.iy2 - lat2mer(MP.ry1) * myy;

		// 2 COORDS FAST-TRACKED
		if (dim == 2)
			for (int i=0; i < n; i++) {
			    pax[i] = (int) (   buf[j++]  * mxx + mxb);
			    pay[i] = (int) (lat2mer(buf[j++]) * myy + myb);
			}

		// > 2 COORDS THE HARD WAY
		else
			for (int i=0; i < n; j+=dim, i++) {
			    pax[i] = (int) (   buf[j+0]  * mxx + mxb);
			    pay[i] = (int) (lat2mer(buf[j+1]) * myy + myb);
			}

		return n;
	}

	@Override
	public int rwc2pix(double[] buf, int off, int dim, int npts, Pix pix) {
		if ((pix.flags & 2) != 0)	// clipping requested
			return rwc2pixClip(buf, off, dim, npts, pix, true);

		int j = off;
		int n = pix.setSize(npts);
		int[] pax = pix.x;
		int[] pay = pix.y;

		double mxx = MP.mxx, mxb = MP.mxb;
		double myy = (MP.iy1 - MP.iy2) / (lat2mer(MP.ry2) - lat2mer(MP.ry1));
		double myb = MP.iy2 - lat2mer(MP.ry1) * myy;

		// 2 COORDS FAST-TRACKED
		if (dim == 2)
			for (int i=0; i < n; i++) {
			    pax[i] = (int) (   buf[j++]  * mxx + mxb);
			    pay[i] = (int) (lat2mer(buf[j++]) * myy + myb);
			}

		// > 2 COORDS THE HARD WAY
		else
			for (int i=0; i < n; j+=dim, i++) {
			    pax[i] = (int) (   buf[j+0]  * mxx + mxb);
			    pay[i] = (int) (lat2mer(buf[j+1]) * myy + myb);
			}

		return n;
	}

	@Override
	int rwc2pix(double[] buf, int off, int dim, int npts, Pix pix,
			boolean isFill) {
		// Only fill requests take the fill-adjusted clip; other cases behave like plain rwc2pix,
		// including its own clip check.
		if (isFill && (pix.flags & 2) != 0)
			return rwc2pixClipAdjustForFill(buf, off, dim, npts, pix, true);

		return rwc2pix(buf, off, dim, npts, pix);
	}
	
	@Override
	public int rwc2dpix(double[] buf, int off, int dim, int npts, DPix pix) {
		if ((pix.flags & 2) != 0)	// clipping requested
			return rwc2dpixClip(buf, off, dim, npts, pix, true);

		int j = off;
		int n = pix.setSize(npts);
		double[] pax = pix.x;
		double[] pay = pix.y;

		double mxx = MP.mxx, mxb = MP.mxb;
		double myy = (MP.iy1 - MP.iy2) / (lat2mer(MP.ry2) - lat2mer(MP.ry1));
		double myb = MP.iy2 - lat2mer(MP.ry1) * myy;

		// 2 COORDS FAST-TRACKED
		if (dim == 2)
			for (int i=0; i < n; i++) {
			    pax[i] =    buf[j++]  * mxx + mxb;
			    pay[i] = lat2mer(buf[j++]) * myy + myb;
			}

		// > 2 COORDS THE HARD WAY
		else
			for (int i=0; i < n; j+=dim, i++) {
			    pax[i] =    buf[j+0]  * mxx + mxb;
			    pay[i] = lat2mer(buf[j+1]) * myy + myb;
			}

		return n;
	}
}
