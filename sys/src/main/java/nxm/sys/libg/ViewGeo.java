package nxm.sys.libg;

import nxm.sys.lib.Midas;

public class ViewGeo extends View {
	private static final float PI = 3.1415927f;

	private static final float PI_LO = 1.2246469E-16f;

	private static final float PI_OVER_4 = 0.7853982f;

	private static final float PI_OVER_2 = 1.5707964f;

	private static final float PI2 = 6.2831855f;

	private static final float PI3 = 9.424778f;

	private static final float DEG2RADF = 0.017453292f;

	public double lat, lon, alt;

	private double tsin[], tcos[];

	private double dtsin[], dtcos[];

	private double slat, clat;

	private double zvis, rvis;
	private double equatorialRadius;
	private double inverseEquatorialRad;

	private float rlatO, rlonO, raltO;
	private double drlon, draltO;

	/**
	 * 725 one-degree entries cover indices 0..724, enough for an angle shifted by +360 (up to 720)
	 * plus one step of interpolation.
	 */
	private static final int ndeg = 725;

	public ViewGeo(MPlot MP) {
		super(MP);
		lat = 0;
		lon = 0;
		alt = 6;
		prepTables();
		setup();
	}

	private void prepTables() {
		tsin = new double[ndeg];
		tcos = new double[ndeg];
		dtsin = new double[ndeg];
		dtcos = new double[ndeg];
		int i, k;
		for (i = 0; i < ndeg; i++) {
			k = i;
			tsin[i] = Math.sin(k * DEG2RAD);
			tcos[i] = Math.cos(k * DEG2RAD);
		}
		// The last slot of dtsin and dtcos stays zero, so interpolating at index 724 returns the
		// table value itself.
		for (i = 0; i < ndeg - 1; i++) {
			dtsin[i] = tsin[i + 1] - tsin[i];
			dtcos[i] = tcos[i + 1] - tcos[i];
		}
	}

	public boolean setObserver(double[] observer) {
		lon = observer[0];
		lat = observer[1];
		alt = observer[2];
		while (lat > 180.) {
			lat -= 360.;
		}
		while (lat < -180.) {
			lat += 360.;
		}
		while (lon > 180.) {
			lon -= 360.;
		}
		while (lon < -180.) {
			lon += 360.;
		}
		setup();
		return true;
	}

	public boolean getObserver(double[] observer) {
		observer[0] = lon;
		observer[1] = lat;
		observer[2] = alt;
		return true;
	}

	public void setup() {
		rlonO = (float) lon;
		rlatO = (float) lat;
		raltO = (float) alt;
		drlon = lon;
		draltO = alt;
		slat = Math.sin(-lat * DEG2RAD);
		clat = Math.cos(-lat * DEG2RAD);
		// Points whose rotated depth exceeds 1/alt face the observer; on the unit sphere this is
		// the horizon cut for an eye at distance alt.
		zvis = 1. / alt;

		// The minimum radius squared on the up side of the
		// plane of zero latitude of viewed points without
		// the observer dropping below the local horizon.
		double pang = Math.asin(zvis);
		// With zvis = 1/alt, cos^2(asin(zvis)) = 1 - 1/alt^2, so rvis = alt^2/(alt^2 - 1); for alt
		// = 6 that is 36/35, about 1.029.
		rvis = 1. / (Math.cos(pang) * Math.cos(pang));

		equatorialRadius = EARTH_EQUATORIAL_RADIUS;
		inverseEquatorialRad = 1. / equatorialRadius;
	}

	public int rwc2pix(double[] rwc, MPoint pix) {
		while (rwc[0] > 180.) {
			rwc[0] -= 360.;
		}
		while (rwc[0] < -180.) {
			rwc[0] += 360.;
		}
		while (rwc[1] > 180.) {
			rwc[1] -= 360.;
		}
		while (rwc[1] < -180.) {
			rwc[1] += 360.;
		}
		int vis = rwc2pix(rwc, 0, 3, 1, MP.tpix);
		pix.x = MP.tpix.x[0];
		pix.y = MP.tpix.y[0];
		return vis;
	}

	public int pix2rwc(MPoint pix, double rwc[]) {

		// map the frame buffer x,y pixels to the normalized view plane
		double retx = (pix.x - MP.mxb) / MP.mxx;
		double rety = (pix.y - MP.myb) / MP.myy;

		// Check for points off the globe
		// For off-earth points return a zero fact;
		double p2 = draltO * draltO;
		double rad = retx * retx + rety * rety;
		// Solves (p2 + r^2) f^2 - 2 p2 f + (p2 - 1) = 0 for the near intersection of the view ray
		// with the unit sphere; a zero result marks a pixel off the globe.
		double fact = quadsolve(p2 + rad, -2. * p2, p2 - 1.);
		double retz;
		// Off-globe pixels are mapped to the limb along the same screen angle, so the returned
		// longitude and latitude still lie on the horizon circle.
		if (fact == 0.) {
			// map the flat disk pixels
			// back to the spherical-dome as a polar vector
			rad = Math.atan2(rety, retx);
			retx = Math.cos(rad);
			double rrety = Math.sin(rad);
			rety = rrety * clat;
			retz = rrety * slat;
		} else {
			double rrety, rretz;
			double rretx = retx * fact;
			rrety = rety * fact;
			rretz = Math.sqrt(1. - rad * fact * fact);
			// apply the dot product rotation from the latitude delta
			retx = rretx;
			rety = rrety * clat - rretz * slat;
			retz = rrety * slat + rretz * clat;
		}
		retx = RAD2DEG * Math.atan2(retx, retz);
		// Adding 540 before the modulo keeps the operand positive; e.g. drlon 170 plus 20 gives
		// 730 % 360 - 180 = 10, wrapping to -170..180.
		rwc[0] = (drlon + retx + 540.) % 360. - 180.;
		rwc[1] = RAD2DEG * Math.asin(rety);
		rwc[2] = 0.;
		return 1;
	}

	private double quadsolve(double a, double b, double c) {
		double d = b * b - 4. * a * c;
		// No solution
		if (d < 1.0e-20 || Math.abs(a) < 1.0e-20) {
			return 0.;
		} else {
			// The minus root is the smaller scale factor, the side of the sphere facing the
			// observer.
			return (-b - Math.sqrt(d)) / (2. * a);
		}
	}

	public int rwc2pix(float[] buf, int off, int dim, int npts, Pix pix, double xstart, double xdelta) {
		int j = off;
		npts = pix.setSize(npts);

		// The x value is rebuilt from the sample index, so off must be a multiple of dim for xoff
		// to name the first point.
		int xoff = off / dim;
		float[] buf2 = new float[npts * 2];
		int bufOffset = 0;
		for (int i = 0; i < npts; ++i) {
			double x = xstart + (xoff + i) * xdelta;
			// IEEEremainder wraps into [-180, 180], so the +360 shift in the main loop stays
			// within the tables.
			buf2[bufOffset++] = (float) Math.IEEEremainder(x, 360.);
			buf2[bufOffset++] = (float) Math.IEEEremainder(buf[j], 360.);
			j += dim;
		}

		return rwc2pix(buf2, 0, 2, npts, pix);

	}

	public int rwc2pix(double[] buf, int off, int dim, int npts, Pix pix, double xstart, double xdelta) {
		int j = off;
		npts = pix.setSize(npts);

		int xoff = off / dim;
		double[] buf2 = new double[npts * 2];
		int bufOffset = 0;
		for (int i = 0; i < npts; ++i) {
			double x = xstart + (xoff + i) * xdelta;
			buf2[bufOffset++] = Math.IEEEremainder(x, 360.);
			buf2[bufOffset++] = Math.IEEEremainder(buf[j], 360.);
			j += dim;
		}
		return rwc2pix(buf2, 0, 2, npts, pix);
	}

	public int rwc2pix(float buf[], int off, int dim, // input data
			int npts, Pix pix) {

		int j = off;
		int k = 0;
		int[] pax = pix.x;
		int[] pay = pix.y;
		float[] paz = pix.z;

		double mxx = MP.mxx;
		double myy = MP.myy;
		double mxb = MP.mxb;
		double myb = MP.myb;

		boolean viso = false;
		boolean chk = (pix.flags & 1) != 0;

		boolean vis;
		double alon, alat, plon, plat, cp, sp, ct, st, rr, ctcp;
		double xx, yy, zz;
		double radAdjust;
		int i, ilon, ilat;

		npts = Math.min(npts, pix.max);
		for (i = 0; i < npts; i++) {
			// Garbage into data may create garbage in index
			alon = buf[j++] - rlonO + 360.0f;
			alat = buf[j++] + 360.0f;
			ilon = (int) alon;
			ilat = (int) alat;
			plon = alon - (float) ilon;
			plat = alat - (float) ilat;
			cp = tcos[ilon] + plon * dtcos[ilon];
			sp = tsin[ilon] + plon * dtsin[ilon];
			ct = tcos[ilat] + plat * dtcos[ilat];
			st = tsin[ilat] + plat * dtsin[ilat];

			ctcp = ct * cp;
			if (dim == 2) {
				// Flat 2d-Earth has unit (uncurved) radius.
				xx = ct * sp;
				yy = ctcp * slat + st * clat;
				zz = ctcp * clat - st * slat;
				vis = zz > zvis;
				// Perspective scale: points nearer the observer (larger zz) are pushed outward; zz
				// equal to draltO would divide by zero.
				radAdjust = draltO/(draltO-zz);
				xx *= radAdjust;
				yy *= radAdjust;
			} else {
				rr = (buf[j++] + equatorialRadius) * inverseEquatorialRad;
				xx = rr * (ct * sp);
				yy = rr * (ctcp * slat + st * clat);
				zz = rr * (ctcp * clat - st * slat);
				radAdjust = draltO/(draltO-zz);
				xx *= radAdjust;
				yy *= radAdjust;
				// A raised 3D point behind the horizon plane is still drawn when its projected
				// radius lies outside the disk edge rvis, but never when it is at or beyond the
				// observer.
				vis = (zz < draltO) && ((zz > zvis) || ((xx * xx + yy * yy) >= rvis));
			}
			if (vis) {
				pax[k] = (int) (xx * mxx + mxb);
				pay[k] = (int) (yy * myy + myb);
				paz[k] = (float) zz;
				k++;
			} else {
				if (chk) {
					pax[k] = 0;
					pay[k] = 0;
					paz[k] = (float) zz;
					k++;
				} else if (viso) {
					break;
				}
			}
			viso = vis;
		}
		// i counts input points consumed, which may exceed k, the number of output pixels written.
		pix.off = i;
		pix.n = i;
		if (!chk) {
			k = checkrange(pax, pay, k);
		}
		return k;
	}

	public int rwc2pix(double buf[], int off, int dim, // input data
			int npts, Pix pix) {

		// Reject input too short for npts points of dim values rather than reading past the
		// buffer.
		if ((off + dim * npts) > buf.length) {
			Midas.log("Data is incompatible with View Geo", 1);
			return 0;
		}

		int j = off;
		int k = 0;
		int[] pax = pix.x;
		int[] pay = pix.y;
		float[] paz = pix.z;

		double mxx = MP.mxx;
		double myy = MP.myy;
		double mxb = MP.mxb;
		double myb = MP.myb;

		boolean viso = false;
		boolean chk = (pix.flags & 1) != 0;
		// Flag 0x10 skips the final screen-range trim; flag 0x40 keeps hidden points as if
		// visible.
		boolean keep = (pix.flags & 0x10) != 0;
		boolean fullkeep = (pix.flags & 0x40) != 0;

		boolean vis;
		double alon, alat, plon, plat, cp, sp, ct, st, rr, ctcp;
		double xx, yy, zz;
		double radAdjust;
		int i, ilon, ilat;

		npts = Math.min(npts, pix.max);
		for (i = 0; i < npts; i++) {
			// Garbage into data may create garbage in index
			alon = buf[j++] - lon + 360.;
			alat = buf[j++] + 360.;
			ilon = (int) alon;
			ilat = (int) alat;
			plon = alon - (double) ilon;
			plat = alat - (double) ilat;
			if ((ilon < 0) || (ilon >= tcos.length) || (ilon >= dtcos.length) || (ilon > tsin.length)
					|| (ilon > dtsin.length) || (ilat < 0) || (ilat >= tcos.length) || (ilat >= dtcos.length)
					|| (ilat > tsin.length) || (ilat > dtsin.length)) {
				continue;
			}

			cp = tcos[ilon] + plon * dtcos[ilon];
			sp = tsin[ilon] + plon * dtsin[ilon];
			ct = tcos[ilat] + plat * dtcos[ilat];
			st = tsin[ilat] + plat * dtsin[ilat];

			ctcp = ct * cp;
			if (dim == 2) {
				// Flat 2d-Earth has unit (uncurved) radius.
				xx = ct * sp;
				yy = ctcp * slat + st * clat;
				zz = ctcp * clat - st * slat;
				vis = zz > zvis;
				radAdjust = draltO/(draltO-zz);
				xx *= radAdjust;
				yy *= radAdjust;
			} else {
				rr = (buf[j++] + equatorialRadius) * inverseEquatorialRad;
				xx = rr * (ct * sp);
				yy = rr * (ctcp * slat + st * clat);
				zz = rr * (ctcp * clat - st * slat);
				radAdjust = draltO/(draltO-zz);
				xx *= radAdjust;
				yy *= radAdjust;
				vis = (zz < draltO) && ((zz > zvis) || ((xx * xx + yy * yy) >= rvis));
			}

			// If point is visible, or it is MER then it's in
			if (vis || fullkeep) {
				pax[k] = (int) (xx * mxx + mxb);
				pay[k] = (int) (yy * myy + myb);
				paz[k] = (float) zz;
				k++;
			} else {
				// Point is not in.
				if (chk) {
					// If check range is on then return a position outside
					// the range (but still when converted to float
					// in MPlot it doesn't turn into a NaN.)
					pax[k] = 0;
					pay[k] = 0;
					paz[k] = (float) zz;
					k++;
				} else if (viso) {
					break;
				}

			}
			viso = vis;
		}
		pix.off = i;
		pix.n = i;
		if (!chk && !keep) {
			k = checkrange(pax, pay, k);
		}
		return k;
	}

	/**
	 * Check range will adjust the number of visible points kpts : number of
	 * visible points pax : the X coordinates pay : the Y coordinates
	 */
	private int checkrange(int[] pax, int[] pay, int kpts) {
		// Only one- or two-point results are trimmed: they are dropped when wholly more than 100
		// pixels past one edge of the plot. Longer runs are returned unchanged.
		if (kpts == 2) {
			if (pax[0] > MP.ix2 + 100 && pax[1] > MP.ix2 + 100) {
				kpts = 0;
			}
			if (pax[0] < MP.ix1 - 100 && pax[1] < MP.ix1 - 100) {
				kpts = 0;
			}
			if (pay[0] > MP.iy2 + 100 && pay[1] > MP.iy2 + 100) {
				kpts = 0;
			}
			if (pay[0] < MP.iy1 - 100 && pay[1] < MP.iy1 - 100) {
				kpts = 0;
			}
		} else if (kpts == 1) {
			if (pax[0] > MP.ix2 + 100) {
				kpts = 0;
			}
			if (pax[0] < MP.ix1 - 100) {
				kpts = 0;
			}
			if (pay[0] > MP.iy2 + 100) {
				kpts = 0;
			}
			if (pay[0] < MP.iy1 - 100) {
				kpts = 0;
			}
		}

		return kpts;
	}

	/**
	 * Convert pixel x,y to rwc[2] in radians. Return true if the point is off
	 * the earth, else false.
	 **/

	public boolean fastPix2rwc(int x, int y, float rwc[]) {
		// map the frame buffer x,y pixels to the normalized view plane

		boolean offEarth = false;
		float retx = (float) ((x - MP.mxb) / MP.mxx);
		float rety = (float) ((y - MP.myb) / MP.myy);

		float p2 = raltO * raltO;
		float rad = retx * retx + rety * rety;
		float fact = (float) quadsolve(p2 + rad, -2.0f * p2, p2 - 1.0f);

		if (fact == 0.0f) {
			offEarth = true;
		} else {
			float rrety = rety * fact;
			float rretz = (float) Math.sqrt(1.0f - rad * fact * fact);
			retx *= fact;

			// apply the dot product rotation from the latitude delta
			rety = (float) (rrety * clat - rretz * slat);
			float retz = (float) (rrety * slat + rretz * clat);

			float rlonRad = rlonO * DEG2RADF;
			retx = fastAtan2(retx, retz);
			// Adding 3*pi keeps the sum positive before the modulo since fastAtan2 returns in
			// [-pi, pi].
			rwc[0] = (rlonRad + retx + PI3) % PI2;
			rwc[1] = (PI_OVER_2 - (float) Math.asin(rety));
		}
		return offEarth;
	}

	private float fastAtan2(float y, float x) {
		int yy = Float.floatToRawIntBits(y);
		int xx = Float.floatToRawIntBits(x);

		int ix = xx & 0x7fff_ffff;
		int iy = yy & 0x7fff_ffff;
		// m packs the sign of y into bit 0 and the sign of x into bit 1 to choose the quadrant
		// below.
		int m = ((yy >> 31) & 1) | ((xx >> 30) & 2);

		// Zero or an infinitesimal y over an infinitesimal negative x
		// will give a zero.
		// return 0.0 for f(0/anything) = 0/anything ;
		// return pi for f(anything/-0) = anything/(anything^pi) ;
		float z;
		// The difference of exponent fields approximates log2 of |y/x|; 60 in this field is about
		// 2^3 in ratio terms, because the shift drops the low mantissa bits too.
		int k = (iy - ix) >> 20;
		if (k > 60) { // |y/x| > 2**60
			z = PI_OVER_2;
		} else if ((xx < 0) && (k < -60)) { // |y|/x < -2**60
			// return anything/(anything*pi)
			z = 0.0f;
		} else { // safe to do y/x
			z = (float) Math.atan(Math.abs(y / x));
		}

		int zz = Float.floatToRawIntBits(z);

		switch (m) {
		case 0:
			return z; // atan(+,+)
		case 1:
			return Float.intBitsToFloat(zz ^ 0x80000000); // atan(-,+)
		case 2:
			// PI_LO corrects the float rounding of PI so results near plus or minus pi stay
			// accurate.
			return PI - (z - PI_LO); // atan(+,-)
		default: // (-,-)
			return z - PI_LO - PI; // atan(-,-)
		}
	}

	/**
	 * View Geo is not intended to be an accurate representation of a 3D planet.
	 * Implement interface methods to do nothing, i.e. call the already
	 * implemented equivalent methods.
	 * <p>
	 * Don't need a version which takes fay and faz, since if the data is
	 * latlon, these are 0
	 */
	@Override
	int rwc2dpix(double[] rwc, DPix pix) {

		// A single point is treated as one 3-valued record: longitude, latitude, height.
		return rwc2dpix(rwc, 0, 3, 1, pix);

	}

	/**
	 * View Geo is not intended to be an accurate representation of a 3D planet.
	 * Implement interface methods to do nothing, i.e. call the already
	 * implemented equivalent methods.
	 */
	public int rwc2dpix(double buf[], int off, int dim, // input data
			int npts, DPix pix) {

		int j = off;
		int k = 0;
		double[] pax = pix.x;
		double[] pay = pix.y;
		double[] paz = pix.z; // For 3d data

		double mxx = MP.mxx;
		double myy = MP.myy;
		double mxb = MP.mxb;
		double myb = MP.myb;

		boolean viso = false;
		boolean chk = (pix.flags & 1) != 0;
		boolean keep = (pix.flags & 0x10) != 0;
		boolean fullkeep = (pix.flags & 0x40) != 0;

		boolean vis;
		double alon, alat, plon, plat, cp, sp, ct, st, rr, ctcp;
		double xx, yy, zz;
		double radAdjust;
		int i, ilon, ilat;

		npts = Math.min(npts, pix.max);
		for (i = 0; i < npts; i++) {
			// Garbage into data may create garbage in index
			alon = buf[j++] - lon + 360.;
			alat = buf[j++] + 360.;
			ilon = (int) alon;
			ilat = (int) alat;
			plon = alon - (double) ilon;
			plat = alat - (double) ilat;
			if ((ilon < 0) || (ilon >= tcos.length) || (ilon >= dtcos.length) || (ilon > tsin.length)
					|| (ilon > dtsin.length) || (ilat < 0) || (ilat >= tcos.length) || (ilat >= dtcos.length)
					|| (ilat > tsin.length) || (ilat > dtsin.length)) {
				continue;
			}

			cp = tcos[ilon] + plon * dtcos[ilon];
			sp = tsin[ilon] + plon * dtsin[ilon];
			ct = tcos[ilat] + plat * dtcos[ilat];
			st = tsin[ilat] + plat * dtsin[ilat];

			ctcp = ct * cp;
			ctcp = ct * cp;
			if (dim == 2) {
				// Flat 2d-Earth has unit (uncurved) radius.
				xx = ct * sp;
				yy = ctcp * slat + st * clat;
				zz = ctcp * clat - st * slat;
				vis = zz > zvis;
				radAdjust = draltO/(draltO-zz);
				xx *= radAdjust;
				yy *= radAdjust;
			} else {
				rr = (buf[j++] + equatorialRadius) * inverseEquatorialRad;
				xx = rr * (ct * sp);
				yy = rr * (ctcp * slat + st * clat);
				zz = rr * (ctcp * clat - st * slat);
				radAdjust = draltO/(draltO-zz);
				xx *= radAdjust;
				yy *= radAdjust;
				vis = (zz < draltO) && ((zz > zvis) || ((xx * xx + yy * yy) >= rvis));
			}

			// If point is visible, or it is MER then it's in
			if (vis || fullkeep) {
				pax[k] = (xx * mxx + mxb);
				pay[k] = (yy * myy + myb);
				paz[k] = zz;
				k++;
			} else {
				// Point is not in.
				if (chk) {
					// If check range is on then return a position outside
					// the range (but still when converted to float
					// in MPlot it doesn't turn into a NaN.)
					pax[k] = 0.;
					pay[k] = 0.;
					paz[k] = zz;
					k++;
				} else if (viso) {
					break;
				}

			}
			viso = vis;
		}
		pix.off = i;
		pix.n = i;
		if (!chk && !keep) {
			k = checkrange(pax, pay, k);
		}
		return k;
	}

	/**
	 * Check range will adjust the number of visible points kpts : number of
	 * visible points pax : the X coordinates pay : the Y coordinates
	 */
	private int checkrange(double[] pax, double[] pay, int kpts) {
		if (kpts == 2) {
			if (pax[0] > MP.ix2 + 100 && pax[1] > MP.ix2 + 100) {
				kpts = 0;
			}
			if (pax[0] < MP.ix1 - 100 && pax[1] < MP.ix1 - 100) {
				kpts = 0;
			}
			if (pay[0] > MP.iy2 + 100 && pay[1] > MP.iy2 + 100) {
				kpts = 0;
			}
			if (pay[0] < MP.iy1 - 100 && pay[1] < MP.iy1 - 100) {
				kpts = 0;
			}
		} else if (kpts == 1) {
			if (pax[0] > MP.ix2 + 100) {
				kpts = 0;
			}
			if (pax[0] < MP.ix1 - 100) {
				kpts = 0;
			}
			if (pay[0] > MP.iy2 + 100) {
				kpts = 0;
			}
			if (pay[0] < MP.iy1 - 100) {
				kpts = 0;
			}
		}

		return kpts;
	}

	/**
	 * View Geo is not intended to be an accurate representation of a 3D planet.
	 * Implement interface methods to do nothing, i.e. call the already
	 * implemented equivalent method.
	 */
	@Override
	int rwc2pix(double[] rwc, MPoint pix, boolean rangeAdjust) {
		Midas.log("rwc2pix with range adjustment designed for latloncontinuous is NOT designed for ViewGeo",
				1);
		return rwc2pix(rwc, pix);
	}

	/**
	 * View Geo is not intended to be an accurate representation of a 3D planet.
	 * Implement interface methods to do nothing, i.e. call the already
	 * implemented equivalent method.
	 */
	@Override
	int rwc2pix(double[] buf, int off, int dim, int npts, Pix pix, boolean isSpecializedFill) {
		return rwc2pix(buf, off, dim, npts, pix);
	}

	/**
	 * View Geo is not intended to be an accurate representation of a 3D planet.
	 * Implement interface methods to do nothing, i.e. call the already
	 * implemented equivalent method.
	 */
	@Override
	int rwc2pixClip(float[] buf, int off, int dim, int npts, Pix pix, boolean mer) {
		Midas.log("rwc2pixClip is NOT designed for ViewGeo", 1);
		return rwc2pix(buf, off, dim, npts, pix);
	}

	/**
	 * View Geo is not intended to be an accurate representation of a 3D planet.
	 * Implement interface methods to do nothing, i.e. call the already
	 * implemented equivalent method.
	 */
	@Override
	int rwc2pixClip(double[] buf, int off, int dim, int npts, MPlot MP, Pix pix) {
		Midas.log("rwc2pixClip is NOT designed for ViewGeo", 1);
		return rwc2pix(buf, off, dim, npts, pix);
	}

	/**
	 * View Geo is not intended to be an accurate representation of a 3D planet.
	 * Implement interface methods to do nothing, i.e. call the already
	 * implemented equivalent method.
	 */
	@Override
	int rwc2pixClip(double[] buf, int off, int dim, int npts, Pix pix, boolean mer) {
		Midas.log("rwc2pixClip is NOT designed for ViewGeo", 1);
		return rwc2pix(buf, off, dim, npts, pix);
	}

	/**
	 * View Geo is not intended to be an accurate representation of a 3D planet.
	 * Implement interface methods to do nothing, i.e. call the already
	 * implemented equivalent method.
	 */
	@Override
	int rwc2pixClipAdjustForFill(double[] buf, int off, int dim, int npts, Pix pix, boolean mer) {
		Midas.log("rwc2pixClipAdjustForFill is NOT designed for ViewGeo", 1);
		return rwc2pix(buf, off, dim, npts, pix);
	}

	/**
	 * View Geo is not intended to be an accurate representation of a 3D planet.
	 * Implement interface methods to do nothing, i.e. call the already
	 * implemented equivalent method.
	 */
	@Override
	int rwc2dpixClip(double[] buf, int off, int dim, int npts, MPlot MP, DPix pix) {
		Midas.log("rwc2dpixClip is NOT designed for ViewGeo", 1);
		return rwc2dpix(buf, off, dim, npts, pix);
	}

	/**
	 * View Geo is not intended to be an accurate representation of a 3D planet.
	 * Implement interface methods to do nothing, i.e. call the already
	 * implemented equivalent method.
	 */
	@Override
	int rwc2dpixClip(double[] buf, int off, int dim, int npts, DPix pix, boolean mer) {
		Midas.log("rwc2dpixClip is NOT designed for ViewGeo", 1);
		return rwc2dpix(buf, off, dim, npts, pix);

	}

}
