package nxm.sys.libg;

/** For drawing in three dimensions (the 3DGraph view).
 *
 *  A point x,y,z is scaled into a cube of -1..1 on each axis about the centre of the outer
 *  range of the plot,
 *  turned by the observer angles (degrees about the axis out of the screen, the vertical and the
 *  horizontal axis of the screen, in that order) and projected straight onto the screen, the
 *  cube filling the shorter side of the plot area times the scale.
 */

public class View3D extends View {
	/** Observer angles in degrees */
	private final double[] obs = new double[3];
	/** Rotation matrix from the angles */
	private final double[][] rot = new double[3][3];
	/** Zoom factor of the projection */
	private double scale = 0.55;
	/** Centre of the outer range of the plot: the point the graph turns about */
	public double xcenter, ycenter, zcenter;
	/**
	 * Half sizes start at 1 so project divides by a nonzero value before setup runs; after setup
	 * they are never 0 either, since half returns 1 for a zero span.
	 */
	private double xhalf = 1, yhalf = 1, zhalf = 1;

	public View3D(MPlot MP) {
		super(MP);
		// Builds the identity turned by the zero angles, so rot is usable before any setObserver.
		makeMatrix();
	}

	/** @return the zoom factor of the projection */
	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		// Zero or negative values are ignored and the previous scale is kept.
		if (scale > 0) this.scale = scale;
	}

	@Override
	public boolean setObserver(double[] arg) {
		// A null array or one shorter than 3 changes nothing and returns false.
		if (arg == null || arg.length < 3) return false;
		obs[0] = arg[0]; obs[1] = arg[1]; obs[2] = arg[2];
		makeMatrix();
		return true;
	}

	@Override
	public boolean getObserver(double[] arg) {
		if (arg == null || arg.length < 3) return false;
		arg[0] = obs[0]; arg[1] = obs[1]; arg[2] = obs[2];
		return true;
	}

	/**
	 * Turns the graph further by the given angles (degrees): about the axis out of the screen, the
	 * vertical and the horizontal axis of the screen (as a drag in the plot turns it).
	 */
	@Override
	public boolean rotate(double[] arg) {
		if (arg == null || arg.length < 3) return false;
		for (int i = 0; i < 3; i++) {
			// Java's % keeps the sign of the dividend, so obs stays within -360..360 but may be
			// negative; e.g. -30 plus -350 gives -380 % 360 = -20.
			obs[i] = (obs[i] + arg[i]) % 360.0;
		}
		// Only the increment is applied to the current matrix, so drags compose about the screen
		// axes. Turns do not commute, so a later makeMatrix from the summed obs need not rebuild
		// the same matrix.
		turn(rot, arg[0], arg[1], arg[2]);
		return true;
	}

	private void makeMatrix() {
		// Reset to identity first so setObserver replaces the orientation rather than adding to
		// it.
		for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) rot[i][j] = (i == j) ? 1 : 0;
		turn(rot, obs[0], obs[1], obs[2]);
	}

	/** Turns m about the screen axes: z by a, then y by b, then x by c (degrees). */
	private static void turn(double[][] m, double a, double b, double c) {
		for (int k = 0; k < 3; k++) {
			// Each step mixes two rows of m: k=0 rows 0,1 (about the out-of-screen axis), k=1 rows
			// 2,0 (about the vertical), k=2 rows 1,2 (about the horizontal). Swapping p and q
			// reverses the sense of the turn.
			int p = (k == 0) ? 0 : (k == 1) ? 2 : 1, q = (k == 0) ? 1 : (k == 1) ? 0 : 2;
			double t = Math.toRadians(k == 0 ? a : k == 1 ? b : c), ct = Math.cos(t), st = Math.sin(t);
			for (int j = 0; j < 3; j++) {
				// Both rows are overwritten, so the old values are held first.
				double u = m[p][j], v = m[q][j];
				m[p][j] = ct * u - st * v;
				m[q][j] = st * u + ct * v;
			}
		}
	}

	/** Takes the centre and half sizes of the graph from the outer range of the plot. */
	@Override
	public void setup() {
		xcenter = (MP.orx1 + MP.orx2) / 2;
		ycenter = (MP.ory1 + MP.ory2) / 2;
		zcenter = (MP.orz1 + MP.orz2) / 2;
		xhalf = half(MP.orx1, MP.orx2);
		yhalf = half(MP.ory1, MP.ory2);
		zhalf = half(MP.orz1, MP.orz2);
	}

	private static double half(double a, double b) {
		double h = Math.abs(b - a) / 2;
		// A zero span yields 1 rather than 0; e.g. orz1 = orz2 = 5 gives w = 0 for z = 5 instead
		// of a division by zero.
		return (h == 0) ? 1 : h;
	}

	/** @return true if the XY plane of the grid is to be drawn at the far z (it is behind there) */
	public boolean needAltXYGrid() { return rot[2][2] < 0; }

	/** @return true if the XZ plane of the grid is to be drawn at the far y */
	public boolean needAltXZGrid() { return rot[2][1] < 0; }

	/** @return true if the YZ plane of the grid is to be drawn at the far x */
	public boolean needAltYZGrid() { return rot[2][0] < 0; }

	/** Projects x,y,z into pixels: out[0] x, out[1] y. */
	private void project(double x, double y, double z, int[] out) {
		// Each axis maps its outer range onto -1..1; e.g. orx 0..10 gives u = 1 at x = 10 and u =
		// 0 at x = 5.
		double u = (x - xcenter) / xhalf, v = (y - ycenter) / yhalf, w = (z - zcenter) / zhalf;
		double px = rot[0][0] * u + rot[0][1] * v + rot[0][2] * w;
		double py = rot[1][0] * u + rot[1][1] * v + rot[1][2] * w;
		// The unit cube spans half pixels each way; e.g. ix21 = 400, iy21 = 300 and scale 0.55
		// give 82.5 pixels per unit. Row 2 (depth) is not used, so the projection has no
		// perspective.
		double half = Math.min(MP.ix21, MP.iy21) * scale / 2;
		double cx = (MP.ix1 + MP.ix2) / 2.0, cy = (MP.iy1 + MP.iy2) / 2.0;
		out[0] = (int) Math.round(cx + px * half);
		// Screen y grows downward, so py is subtracted.
		out[1] = (int) Math.round(cy - py * half);
	}

	@Override
	public int rwc2pix(double[] rwc, MPoint pix) {
		if (rwc == null || rwc.length < 2 || pix == null) return 0;
		int[] o = new int[2];
		// A point with only x and y is placed at zcenter, the plane w = 0.
		project(rwc[0], rwc[1], rwc.length > 2 ? rwc[2] : zcenter, o);
		pix.x = o[0];
		pix.y = o[1];
		return 1;
	}

	@Override
	public int rwc2pix(float[] buf, int off, int dim, int npts, Pix pix) {
		if (buf == null || pix == null) return 0;
		if (dim == 0) dim = 3;	// points of a 3D grid (LayerGrid) come as x,y,z
		// n is the smaller of what pix can hold and the whole points left after off.
		int n = Math.min(pix.setSize(npts), (buf.length - off) / Math.max(1, dim));
		int[] o = new int[2];
		for (int i = 0, j = off; i < n; i++, j += dim) {
			// With dim 1, y is 0; with dim 2, z is zcenter.
			project(buf[j], dim > 1 ? buf[j + 1] : 0, dim > 2 ? buf[j + 2] : zcenter, o);
			pix.x[i] = o[0];
			pix.y[i] = o[1];
		}
		return n;
	}

	@Override
	public int rwc2pix(double[] buf, int off, int dim, int npts, Pix pix) {
		if (buf == null || pix == null) return 0;
		if (dim == 0) dim = 3;	// points of a 3D grid (LayerGrid) come as x,y,z
		int n = Math.min(pix.setSize(npts), (buf.length - off) / Math.max(1, dim));
		int[] o = new int[2];
		for (int i = 0, j = off; i < n; i++, j += dim) {
			project(buf[j], dim > 1 ? buf[j + 1] : 0, dim > 2 ? buf[j + 2] : zcenter, o);
			pix.x[i] = o[0];
			pix.y[i] = o[1];
		}
		return n;
	}

	@Override
	public int rwc2pix(float[] buf, int off, int dim, int npts, Pix pix, double xstart, double xdelta) {
		if (buf == null || pix == null) return 0;
		int n = Math.min(pix.setSize(npts), (buf.length - off) / Math.max(1, dim));
		// Point index of off, so x continues the sequence when off is not 0.
		int xoff = off / Math.max(1, dim);
		int[] o = new int[2];
		for (int i = 0, j = off; i < n; i++, j += dim) {
			project(xstart + (xoff + i) * xdelta, buf[j], zcenter, o);
			pix.x[i] = o[0];
			pix.y[i] = o[1];
		}
		return n;
	}

	@Override
	public int rwc2pix(double[] buf, int off, int dim, int npts, Pix pix, double xstart, double xdelta) {
		if (buf == null || pix == null) return 0;
		int n = Math.min(pix.setSize(npts), (buf.length - off) / Math.max(1, dim));
		int xoff = off / Math.max(1, dim);
		int[] o = new int[2];
		for (int i = 0, j = off; i < n; i++, j += dim) {
			project(xstart + (xoff + i) * xdelta, buf[j], zcenter, o);
			pix.x[i] = o[0];
			pix.y[i] = o[1];
		}
		return n;
	}
}
