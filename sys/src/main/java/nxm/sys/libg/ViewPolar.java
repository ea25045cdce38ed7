package nxm.sys.libg;

/** For drawing in polar coordinates.
 *
 *  Table-driven and fast.
 */

public class ViewPolar extends View {
	/**
	 * Tables cover 0..724 degrees, so any angle in -360..364 can be indexed after adding 360.
	 */
	private float[] tsin, tcos;	/**interp table */
	private float[] dtsin, dtcos;	/**interp table deltas	*/
	private final static int ndeg=725;	/**table resolution	*/

	public ViewPolar(MPlot MP) {
		super(MP);			/* invoke superclass cstr      	*/
		prepTables();			/* prepare interpolation tables */
	}

	private void prepTables() {
		tsin = new float[ndeg];
		tcos = new float[ndeg];
		dtsin = new float[ndeg];
		dtcos = new float[ndeg];

		// build the base tables
		for (int i=0; i < ndeg; i++) {
			tsin[i] = (float) Math.sin(DEG2RAD * i);
			tcos[i] = (float) Math.cos(DEG2RAD * i);
		}

		// precompute deltas for interpolator
		for (int i=0; i < ndeg-1; i++) {
			dtsin[i] = tsin[i+1] - tsin[i];
			dtcos[i] = tcos[i+1] - tcos[i];
		}
	}

	/** Convert vector of (ndim per) points to pixel xy.
	 *  Note there is no clipping parameter for speed - go
	 *  thru rwc2pixClip() if you want clipping.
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

		int xoff = off / dim;
		int[] pax = pix.x;
		int[] pay = pix.y;
		double mxx = MP.mxx, mxb = MP.mxb;
		double myy = MP.myy, myb = MP.myb;
		// The x-sequence forms take the first buffer value as the radius and the generated x as
		// the angle in degrees, computed exactly rather than from the tables.
		double x = xstart + xoff * xdelta;
		double theta;

		for(int i=0; i < n; i++, j+=dim) {
			theta = x * DEG2RAD;
			x += xdelta;
			pax[i] = (int) (buf[j] * Math.cos(theta) * mxx + mxb);
			pay[i] = (int) (buf[j] * Math.sin(theta) * myy + myb);
		}
		return n;
	}

	/** Convert vector of (ndim per) points to pixel xy.
	 *  Note there is no clipping parameter for speed - go
	 *  thru rwc2pixClip() if you want clipping.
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
		int[] pax = pix.x;
		int[] pay = pix.y;
		double mxx = MP.mxx, mxb = MP.mxb;
		double myy = MP.myy, myb = MP.myb;
		double x = xstart + xoff * xdelta;
		double theta;

		for(int i=0; i < n; i++, j+=dim) {
			theta = x * DEG2RAD;
			x += xdelta;
			pax[i] = (int) (buf[j] * Math.cos(theta) * mxx + mxb);
			pay[i] = (int) (buf[j] * Math.sin(theta) * myy + myb);
		}
		return n;
	}

	@Override
	public int rwc2pix(float[] buf, int off, int dim, int npts, Pix pix) {
		int j = off;
		int n = pix.setSize(npts);
		int[] pax = pix.x;
		int[] pay = pix.y;
		double mxx = MP.mxx, mxb = MP.mxb;
		double myy = MP.myy, myb = MP.myb;

		float atheta, st, ct;
		int  itheta;
		float ptheta, r;

		for(int i=0; i < n; j+=dim, i++) {
			// Shifts by 360 so negative angles index positively. For example, -30.25 gives index
			// 329 with fraction 0.75. Angles outside -360..365 fall outside the table.
			atheta = buf[j] + 360f;
			itheta = (int) atheta;
			ptheta = atheta - itheta;
			ct = tcos[itheta] + ptheta * dtcos[itheta];
			st = tsin[itheta] + ptheta * dtsin[itheta];
			// Here the angle is the first coordinate and the radius is the second, the reverse of
			// the xstart/xdelta forms.
			r = buf[j+1];
			pax[i] = (int) (r * ct * mxx + mxb);
			pay[i] = (int) (r * st * myy + myb);
		}

		return n;
	}

	@Override
	public int rwc2pix(double[] buf, int off, int dim, int npts, Pix pix) {
		int j = off;
		int n = pix.setSize(npts);
		int[] pax = pix.x;
		int[] pay = pix.y;
		double mxx = MP.mxx, mxb = MP.mxb;
		double myy = MP.myy, myb = MP.myb;

		double atheta, st, ct;
		int  itheta;
		double ptheta, r;

		for(int i=0; i < n; j+=dim, i++) {
			atheta = buf[j] + 360;
			itheta = (int) atheta;
			ptheta = atheta - itheta;
			ct = tcos[itheta] + ptheta * dtcos[itheta];
			st = tsin[itheta] + ptheta * dtsin[itheta];
			r = buf[j+1];
			pax[i] = (int) (r * ct * mxx + mxb);
			pay[i] = (int) (r * st * myy + myb);
		}

		return n;
	}

	@Override
	int rwc2pix(double[] buf, int off, int dim, int npts, Pix pix,
			boolean isFill) {
		// Ignores isFill and clipping; polar drawing never clips here.
		return rwc2pix(buf, off, dim, npts, pix);
	}
	
	@Override
	public int rwc2dpix(double[] buf, int off, int dim, int npts, DPix pix) {

		int j = off;
		int n = pix.setSize(npts);
		double[] pax = pix.x;
		double[] pay = pix.y;
		double mxx = MP.mxx, mxb = MP.mxb;
		double myy = MP.myy, myb = MP.myb;

		double atheta, st, ct;
		int  itheta;
		double ptheta, r;

		for(int i=0; i < n; j+=dim, i++) {
			atheta = buf[j] + 360;
			itheta = (int) atheta;
			ptheta = atheta - itheta;
			ct = tcos[itheta] + ptheta * dtcos[itheta];
			st = tsin[itheta] + ptheta * dtsin[itheta];
			r = buf[j+1];
			pax[i] =  r * ct * mxx + mxb;
			pay[i] =  r * st * myy + myb;
		}
		return n;
	}
}
