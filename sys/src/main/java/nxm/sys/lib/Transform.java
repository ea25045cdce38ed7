package nxm.sys.lib;

import nxm.sys.inc.Constants;

/**
 * Coordinate frames and the conversions between them.
 *
 * <p>Frames: ECR (earth centred rotating, meters, z to the north pole and x to longitude 0),
 * ECI (earth centred inertial: ECR turned about z by the Greenwich hour angle of the time) and
 * TOP or TOPOCENT (topocentric: origin at a geodetic point, x east, y north, z up, then turned by
 * azimuth about z, elevation about y and roll about x, all in degrees).</p>
 *
 * <p>The static array conversions work on points of 3 values stored one after another; inc is
 * the step between points in points (1 for packed points) and n the number of points. Geodetic
 * points are stored as (alt, lat, lon) ("ALL"), meters and degrees; {@link #all2lla} turns them
 * into (lon, lat, alt) for plotting.</p>
 *
 * <p>In a data file the frame is kept in the keyword REFERENCE_FRAME, the TOP origin and
 * orientation in quadwords 1..6 (ALT, LAT, LON, AZIM, ELEV, ROLL) and the epoch in quadwords
 * 9..11 (year, seconds of year, Greenwich hour angle).</p>
 */
public class Transform implements Constants {

  /**
   * Polar radius from the flattening; it is the z semi-axis of the ellipsoid that clipAtEarth and
   * hitEllipsoid test against.
   */
  private static final double A = EARTH_EQUATORIAL_RADIUS;
  private static final double E2 = EARTH_ECCENTRICITY * EARTH_ECCENTRICITY;
  private static final double B = A * (1 - EARTH_FLATTENING_FACTOR);
  /**
   * Read once when the class loads, so changing the property later has no effect.
   */
  private static boolean useLegacyConeCode = Boolean.getBoolean("nxm.sys.lib.Transform.useLegacyConeCode");

  /** Name of the frame (ECR, ECI, TOP or TOPOCENT) */
  private String name = "ECR";
  /** Epoch of the frame (null when not set) */
  private Time epoch;
  /** TOP origin (alt meters, lat and lon degrees) and orientation (degrees) */
  private double alt, lat, lon, azim, elev, roll;
  /** ECR position of the TOP origin */
  private final double[] org = new double[3];
  /** TOP to ECR rotation: ecr = org + rot * top */
  private final double[][] rot = {{1,0,0},{0,1,0},{0,0,1}};

  /** The ECR frame */
  public Transform () { }

  /** The frame of a data file (REFERENCE_FRAME keyword, quadwords for TOP and the epoch) */
  public Transform (DataFile df) {
    String f = df.getReferenceFrame();
    // A null or empty REFERENCE_FRAME keeps the default ECR.
    if (f != null && f.length() > 0) name = f.trim().toUpperCase();
    // startsWith covers both TOP and TOPOCENT.
    if (name.startsWith("TOP"))
      setTOP(df.getQuadword(1), df.getQuadword(2), df.getQuadword(3), df.getQuadword(4), df.getQuadword(5), df.getQuadword(6));
    double year = df.getQuadword(9);
    // Only a positive year sets the epoch. Quadword 11 (hour angle) is written by toDataFile but
    // never read back here.
    if (year > 0) epoch = new Time(yearStart((int)year), 0.0).addSec(df.getQuadword(10));
  }

  /** @return the start of a year in seconds since J1950 */
  private static double yearStart (int year) {
    // Whole days from 1950-01-01 to January 1 of the year, in seconds. For example, 1951 gives
    // 365*86400 = 31536000. Years before 1950 give negative values.
    return (java.time.LocalDate.of(year, 1, 1).toEpochDay() - java.time.LocalDate.of(1950, 1, 1).toEpochDay()) * 86400.0;
  }

  /** @return a Transform of the named frame (ECR, ECI, TOP, ...) */
  public static Transform toTransform (String name) {
    Transform t = new Transform();
    if (name != null) t.name = name.trim().toUpperCase();
    return t;
  }

  /** @return the frame name */
  public String getName () { return name; }

  /** @return the epoch, or null */
  public Time getEpoch () { return epoch; }

  /** Sets the epoch of the frame */
  public void setEpoch (Time t) { epoch = (t == null)? null : new Time(t); }

  /** Makes this a TOP frame at the geodetic point, unrotated */
  public void setTOP (double alt, double lat, double lon) {
    setTOP(alt, lat, lon, 0, 0, 0);
  }

  /** Makes this a TOP frame at the geodetic point, turned by azim (about z), elev (about y) and
   *  roll (about x), in degrees */
  public void setTOP (double alt, double lat, double lon, double azim, double elev, double roll) {
    // A TOPOCENT name is kept as it is; any other name becomes TOP.
    if (!name.startsWith("TOP")) name = "TOP";
    this.alt = alt; this.lat = lat; this.lon = lon;
    this.azim = azim; this.elev = elev; this.roll = roll;
    double[] o = {alt, lat, lon};
    geo2car(o, 1, 1);
    System.arraycopy(o, 0, org, 0, 3);
    double sl = Math.sin(Math.toRadians(lat)), cl = Math.cos(Math.toRadians(lat));
    double so = Math.sin(Math.toRadians(lon)), co = Math.cos(Math.toRadians(lon));
    // columns: east, north, up in ECR
    double[][] enu = {{-so, -sl*co, cl*co}, {co, -sl*so, cl*so}, {0, cl, sl}};
    double ca = Math.cos(Math.toRadians(azim)), sa = Math.sin(Math.toRadians(azim));
    double ce = Math.cos(Math.toRadians(elev)), se = Math.sin(Math.toRadians(elev));
    double cr = Math.cos(Math.toRadians(roll)), sr = Math.sin(Math.toRadians(roll));
    // A positive azim turns x (east) toward y (north).
    double[][] rz = {{ca,-sa,0},{sa,ca,0},{0,0,1}};
    // A positive elev tips the x axis up toward z.
    double[][] ry = {{ce,0,-se},{0,1,0},{se,0,ce}};
    double[][] rx = {{1,0,0},{0,cr,-sr},{0,sr,cr}};
    // rot = enu*Rz*Ry*Rx, so a TOP vector is turned by roll first, then elevation, then azimuth,
    // then into ECR. The product is orthonormal, so ecr2top can use its transpose as the inverse.
    double[][] m = mul(enu, mul(rz, mul(ry, rx)));
    // rot is final and read by the static conversions, so it is filled in place.
    for (int i = 0; i < 3; i++) System.arraycopy(m[i], 0, rot[i], 0, 3);
  }

  private static double[][] mul (double[][] a, double[][] b) {
    double[][] c = new double[3][3];
    for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) for (int k = 0; k < 3; k++) c[i][j] += a[i][k]*b[k][j];
    return c;
  }

  /** Writes the frame to a data file: REFERENCE_FRAME, the TOP quadwords and the epoch quadwords */
  public void toDataFile (DataFile df) {
    df.setReferenceFrame(name);
    if (name.startsWith("TOP")) {
      df.setQuadword(1, alt); df.setQuadword(2, lat); df.setQuadword(3, lon);
      df.setQuadword(4, azim); df.setQuadword(5, elev); df.setQuadword(6, roll);
    }
    if (epoch != null) {
      df.setQuadword(9, epoch.getYear());
      df.setQuadword(10, epoch.getSoY());
      df.setQuadword(11, epoch.getGHA());
    }
  }

  @Override
  public String toString () {
    String s = name;
    if (name.startsWith("TOP")) s += "(alt=" + alt + ",lat=" + lat + ",lon=" + lon + ",azim=" + azim + ",elev=" + elev + ",roll=" + roll + ")";
    if (epoch != null) s += " epoch=" + epoch;
    return s;
  }

  //--------------Point conversions-----------------

  /** TOP points of t to ECR, in place */
  public static void top2ecr (double[] d, int inc, int n, Transform t) {
    // Point i starts at 3*inc*i, so d must hold at least 3*inc*(n-1)+3 values.
    for (int i = 0, k = 0; i < n; i++, k += 3*inc) {
      double x = d[k], y = d[k+1], z = d[k+2];
      // x, y and z are copied first because every output uses all three.
      for (int j = 0; j < 3; j++) d[k+j] = t.org[j] + t.rot[j][0]*x + t.rot[j][1]*y + t.rot[j][2]*z;
    }
  }

  /** ECR points to the TOP frame of t, in place */
  public static void ecr2top (double[] d, int inc, int n, Transform t) {
    for (int i = 0, k = 0; i < n; i++, k += 3*inc) {
      // The origin is removed before the transposed rotation is applied, which reverses top2ecr.
      double x = d[k] - t.org[0], y = d[k+1] - t.org[1], z = d[k+2] - t.org[2];
      for (int j = 0; j < 3; j++) d[k+j] = t.rot[0][j]*x + t.rot[1][j]*y + t.rot[2][j]*z;
    }
  }

  /** Points in the TOP frame of from to the TOP frame of to, in place */
  public static void top2top (double[] d, int inc, int n, Transform from, Transform to) {
    // Goes through ECR, so the two frames may have different origins.
    top2ecr(d, inc, n, from);
    ecr2top(d, inc, n, to);
  }

  /** ECR (x, y, z) points to geodetic (alt, lat, lon), in place */
  public static void car2geo (double[] d, int inc, int n) {
    for (int i = 0, k = 0; i < n; i++, k += 3*inc) {
      double x = d[k], y = d[k+1], z = d[k+2];
      double p = Math.sqrt(x*x + y*y);
      double lon = Math.atan2(y, x);
      double lat, h;
      // On the axis atan2 gives no usable latitude, so a pole is chosen from the sign of z and the
      // height is measured from the polar radius.
      if (p < 1e-9) {                                   // on the polar axis
        lat = (z >= 0)? HALFPI : -HALFPI;
        h = Math.abs(z) - B;
      } else {
        // The first guess treats the point as if it were on the surface. The loop then refines it,
        // for at most 10 passes or until the change is below 1e-14 rad.
        lat = Math.atan2(z, p*(1 - E2));
        for (int it = 0; it < 10; it++) {
          double s = Math.sin(lat);
          double nr = A / Math.sqrt(1 - E2*s*s);
          h = p / Math.cos(lat) - nr;
          double nl = Math.atan2(z, p*(1 - E2*nr/(nr + h)));
          if (Math.abs(nl - lat) < 1e-14) { lat = nl; break; }
          lat = nl;
        }
        double s = Math.sin(lat), c = Math.cos(lat);
        double nr = A / Math.sqrt(1 - E2*s*s);
        // Near a pole p/cos is ill-conditioned, so the height falls back to |z| minus the polar
        // radius.
        h = (Math.abs(c) > 1e-10)? p / c - nr : Math.abs(z) - B;
      }
      // The output order is alt, lat, lon; lon comes from atan2, in (-180, 180].
      d[k] = h;
      d[k+1] = Math.toDegrees(lat);
      d[k+2] = Math.toDegrees(lon);
    }
  }

  /** Geodetic (alt, lat, lon) points to ECR (x, y, z), in place */
  public static void geo2car (double[] d, int inc, int n) {
    for (int i = 0, k = 0; i < n; i++, k += 3*inc) {
      double h = d[k], lat = Math.toRadians(d[k+1]), lon = Math.toRadians(d[k+2]);
      double s = Math.sin(lat), c = Math.cos(lat);
      double nr = A / Math.sqrt(1 - E2*s*s);
      d[k]   = (nr + h) * c * Math.cos(lon);
      d[k+1] = (nr + h) * c * Math.sin(lon);
      // The z radius is nr*(1-E2), not nr, because the ellipsoid is flattened.
      d[k+2] = (nr*(1 - E2) + h) * s;
    }
  }

  /** Reorders n packed (alt, lat, lon) points to (lon, lat, alt), in place */
  public static void all2lla (double[] d, int n) {
    // inc is not taken, so the points must be packed. Only the first and third values are swapped,
    // so calling this twice restores the input.
    for (int i = 0, k = 0; i < n; i++, k += 3) {
      double a = d[k];
      d[k] = d[k+2];
      d[k+2] = a;
    }
  }

  /** ECR position (and velocity, may be null) at time t to ECI, in place */
  public static void ecr2eci (double[] pos, double[] vel, Time t) {
    // The GHA is used directly as radians by cos and sin.
    double g = t.getGHA(), c = Math.cos(g), s = Math.sin(g);
    // The velocity is converted before pos is overwritten, because w x r needs the ECR position.
    if (vel != null) {
      // inertial velocity adds the earth's rotation: v + w x r
      double vx = vel[0] - EARTH_ANGULAR_VELOCITY*pos[1], vy = vel[1] + EARTH_ANGULAR_VELOCITY*pos[0];
      vel[0] = c*vx - s*vy;
      vel[1] = s*vx + c*vy;
    }
    // z is unchanged for both position and velocity, because the turn is about z.
    double x = pos[0], y = pos[1];
    pos[0] = c*x - s*y;
    pos[1] = s*x + c*y;
  }

  /** ECI position (and velocity, may be null) at time t to ECR, in place */
  public static void eci2ecr (double[] pos, double[] vel, Time t) {
    double g = t.getGHA(), c = Math.cos(g), s = Math.sin(g);
    double x = c*pos[0] + s*pos[1], y = -s*pos[0] + c*pos[1];
    pos[0] = x; pos[1] = y;
    // The velocity is done after the position because -w x r uses the new ECR x and y.
    if (vel != null) {
      double vx = c*vel[0] + s*vel[1], vy = -s*vel[0] + c*vel[1];
      vel[0] = vx + EARTH_ANGULAR_VELOCITY*y;
      vel[1] = vy - EARTH_ANGULAR_VELOCITY*x;
    }
  }

  //--------------Distances and clipping-----------------

  /** @return the great circle distance in meters between the geodetic points of a and b, on a
   *  sphere of the equatorial radius */
  public static double greatArc (Position a, Position b) {
    return greatArc(a.lat, a.lon, b.lat, b.lon);
  }

  /** @return the great circle distance in meters between two points (degrees) */
  public static double greatArc (double lat1, double lon1, double lat2, double lon2) {
    double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
    double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
    // Haversine on a sphere. For example, two points 90 degrees apart on the equator give pi/2*A.
    double h = Math.sin(dp/2)*Math.sin(dp/2) + Math.cos(p1)*Math.cos(p2)*Math.sin(dl/2)*Math.sin(dl/2);
    // The min keeps asin in its domain when rounding pushes sqrt(h) just above 1.
    return 2 * A * Math.asin(Math.min(1, Math.sqrt(h)));
  }

  /** @return true if the legacy cone drawing (ring altitudes set to 0 after trimming) is used;
   *  set with the system property nxm.sys.lib.Transform.useLegacyConeCode */
  public static boolean getUseLegacyConeCode () { return useLegacyConeCode; }

  /**
   * Clips npts ECR points, starting at d[off], at the earth's surface. Points above the surface
   * are kept. With mode 0 a point below the surface is moved back along the line from the apex
   * to where that line first meets the ellipsoid; with mode 1 (or when that line does not meet
   * it) it is lifted straight up to the surface.
   * @param d the points (ECR meters)
   * @param off the index in d of the first point
   * @param npts the number of points
   * @param apex the ECR point the lines start from
   * @param mode 0 to clip along the lines from the apex, 1 to lift to the surface
   * @param trimToGeoSurface if set, every point is put on the surface (as seen from the apex)
   * @param p the vertex position (not changed)
   * @param angle the cone angle in degrees (not used in the clipping itself)
   */
  public static void clipAtEarth (double[] d, int off, int npts, double[] apex, int mode,
                                  boolean trimToGeoSurface, Position p, double angle) {
    // The step is fixed at 3 from off, so the points must be packed.
    for (int i = 0, k = off; i < npts; i++, k += 3) {
      double x = d[k], y = d[k+1], z = d[k+2];
      // The point is inside the ellipsoid when its scaled radius is below 1. A point exactly on
      // the surface counts as not below.
      boolean below = (x*x + y*y)/(A*A) + z*z/(B*B) < 1;
      if (!below && !trimToGeoSurface) continue;
      double t = -1;
      // With mode 1 and no trimming, t stays -1, so the lift branch is used.
      if (mode == 0 || trimToGeoSurface) t = hitEllipsoid(apex, d, k);
      // Only a hit between the apex and the point (0 <= t <= 1, with a small tolerance) moves the
      // point along its line. A farther hit falls through to the lift.
      if (t >= 0 && t <= 1 + 1e-12) {
        for (int j = 0; j < 3; j++) d[k+j] = apex[j] + t*(d[k+j] - apex[j]);
      } else if (below || trimToGeoSurface) {
        double[] g = {x, y, z};
        car2geo(g, 1, 1);
        // Setting the altitude to 0 and converting back puts the point on the surface straight
        // below or above it, along the geodetic normal.
        g[0] = 0;
        geo2car(g, 1, 1);
        System.arraycopy(g, 0, d, k, 3);
      }
    }
  }

  /** @return the smallest t >= 0 with apex + t*(d[k..k+2] - apex) on the ellipsoid, or -1 */
  private static double hitEllipsoid (double[] apex, double[] d, int k) {
    // Dividing by the semi-axes turns the ellipsoid into the unit sphere, so the hit is a
    // quadratic in t.
    double ox = apex[0]/A, oy = apex[1]/A, oz = apex[2]/B;
    double vx = (d[k] - apex[0])/A, vy = (d[k+1] - apex[1])/A, vz = (d[k+2] - apex[2])/B;
    double a = vx*vx + vy*vy + vz*vz;
    double b = 2*(ox*vx + oy*vy + oz*vz);
    double c = ox*ox + oy*oy + oz*oz - 1;
    double disc = b*b - 4*a*c;
    // a is 0 when the point equals the apex; a negative discriminant means the line misses.
    if (a == 0 || disc < 0) return -1;
    double sq = Math.sqrt(disc);
    double t1 = (-b - sq)/(2*a), t2 = (-b + sq)/(2*a);
    // Because a > 0, t1 <= t2, so the first root that is not negative is the nearest crossing
    // ahead. From an apex inside the ellipsoid, t1 < 0 and t2 is returned.
    if (t1 >= 0) return t1;
    if (t2 >= 0) return t2;
    return -1;
  }
}
