package nxm.sys.lib;

import nxm.sys.inc.Constants;

/**
 * A position, held both as Cartesian coordinates (x, y, z; earth centred rotating (ECR) meters
 * for geographic work, or plot units) and as geodetic coordinates on the WGS-84 ellipsoid (lat
 * and lon in degrees, alt in meters above the ellipsoid), with a time t.
 *
 * <p>{@link #referenceFrame} tells which set is current: 0 the Cartesian one (convert with
 * {@link #car2geo()}), 1 the geodetic one, 2 geodetic values taken from a 3-D view.</p>
 */
public class Position implements Constants {

  /** How state vector keywords are laid out in a file header */
  public enum SVMode {
    /** Ephemeris keywords (epoch time, position and velocity vectors) */
    KeywordsEph,
    /** Latitude, longitude and altitude keywords */
    KeywordsLLA,
    /** Platform keywords (position, velocity and orientation of a platform) */
    KeywordsPlat,
    /** Position and velocity vector keywords */
    KeywordsVec
  }

  /** Cartesian coordinates */
  public double x, y, z;
  /** Time of the position (seconds; -1 when not known) */
  public double t;
  /** Geodetic latitude and longitude (degrees) and altitude (meters) */
  public double lat, lon, alt;
  /** 0: Cartesian values are current, 1: geodetic values are current, 2: geodetic (3-D view) */
  public int referenceFrame;
  /** Heading (degrees clockwise from north) */
  public double heading;

  public Position () { }

  /** A copy of p */
  public Position (Position p) {
    x = p.x; y = p.y; z = p.z; t = p.t;
    lat = p.lat; lon = p.lon; alt = p.alt;
    referenceFrame = p.referenceFrame;
    heading = p.heading;
  }

  /**
   * The position of a site: a Position, a table (with LAT, LON, ALT or X, Y, Z) or a 3-value
   * buffer (X, Y, Z in ECR meters) held in the results under that name; otherwise a data file of
   * that name whose quadwords 1, 2 and 3 hold its altitude, latitude and longitude.
   * @param M the Midas context
   * @param site the name of the result or file
   */
  public Position (Midas M, String site) {
    Object o = (M != null && M.results != null)? M.results.get(site) : null;
    // Unlike the copy constructor, this does not copy t and heading from a stored Position.
    if (o instanceof Position) { Position p = (Position)o; x = p.x; y = p.y; z = p.z; lat = p.lat; lon = p.lon; alt = p.alt; referenceFrame = p.referenceFrame; return; }
    if (o instanceof Table) {
      Table tb = (Table)o;
      // The presence of LAT selects the geodetic form. ALT defaults to 0.0, while LAT, LON and X,
      // Y, Z have no default.
      if (tb.containsKey("LAT")) setGeo(tb.getD("ALT", 0.0), tb.getD("LAT"), tb.getD("LON"));
      else setCar(tb.getD("X"), tb.getD("Y"), tb.getD("Z"));
      return;
    }
    // size times spa counts the values, so a buffer with fewer than three falls through to the
    // file lookup.
    if (o instanceof Data && ((Data)o).size*((Data)o).spa >= 3) {
      Data d = (Data)o;
      setCar(d.getD(0), d.getD(1), d.getD(2));
      return;
    }
    DataFile df = new DataFile();
    df.init(M, site, "", "", 0);
    df.open();
    if (!df.isOpen) throw new MidasException("Site file " + site + " not found");
    // The quadwords are read in the order setGeo takes them: altitude, latitude, longitude.
    setGeo(df.getQuadword(1), df.getQuadword(2), df.getQuadword(3));
    df.close();
  }

  /** @return a Position at the geodetic point (alt meters, lat and lon degrees) */
  public static Position fromGeo (double alt, double lat, double lon) {
    Position p = new Position();
    p.setGeo(alt, lat, lon);
    return p;
  }

  /** @return a copy of this */
  public Position cloneOf () { return new Position(this); }

  /** Sets the Cartesian coordinates (the geodetic ones are no longer current) */
  public void setCar (double x, double y, double z) {
    this.x = x; this.y = y; this.z = z;
    // lat, lon and alt keep their old values. Call car2geo to bring them up to date.
    referenceFrame = 0;
  }

  /** Sets the geodetic coordinates (and the ECR ones from them) */
  public void setGeo (double alt, double lat, double lon) {
    this.alt = alt; this.lat = lat; this.lon = lon;
    // Transform.geo2car works in place on {alt, lat, lon} and leaves x, y, z in the same three
    // slots.
    double[] v = {alt, lat, lon};
    Transform.geo2car(v, 1, 1);
    x = v[0]; y = v[1]; z = v[2];
    referenceFrame = 1;
  }

  /** Sets lat, lon and alt from the Cartesian (ECR meters) coordinates */
  public void car2geo () {
    double[] v = {x, y, z};
    Transform.car2geo(v, 1, 1);
    alt = v[0]; lat = v[1]; lon = v[2];
    referenceFrame = 1;
  }

  public double getX () { return x; }
  public double getY () { return y; }
  public double getZ () { return z; }
  public double getT () { return t; }
  public double getLat () { return lat; }
  public double getLon () { return lon; }
  public double getAlt () { return alt; }
  public double getHeading () { return heading; }
  public void setHeading (double h) { heading = h; }

  /**
   * Initial heading of the geodesic from p to q on the WGS-84 ellipsoid.
   * @param p the start (geodetic values are used)
   * @param q the end
   * @param flags 0 for degrees clockwise from north in 0..360, 1 for radians
   * @return the heading (0 when p and q coincide)
   */
  public static double computeHeadingPrecise (Position p, Position q, int flags) {
    double az = GeodeticUtil.inverse(p.lat, p.lon, q.lat, q.lon)[1];
    // Only bit 0 of flags is tested, and any other bits are ignored.
    return ((flags & 1) != 0)? Math.toRadians(az) : az;
  }

  /** @return true if the geodetic coordinates of p and q differ by at most tol (lat and lon in
   *  degrees, alt in tol*1e5 meters) */
  public static boolean equals (Position p, Position q, double tol) {
    if (p == q) return true;
    if (p == null || q == null) return false;
    // Longitudes are compared around the circle: 359 and 1 differ by 358, which folds to 2
    // degrees, and so do -179 and 179.
    double dlon = Math.abs(p.lon - q.lon) % 360;
    if (dlon > 180) dlon = 360 - dlon;
    // Example: tol 1e-5 allows 1e-5 degrees in lat and lon and 1 meter in alt.
    return Math.abs(p.lat - q.lat) <= tol && dlon <= tol && Math.abs(p.alt - q.alt) <= tol*1e5;
  }

  /** @param flags 1 for the geodetic form "lat,lon,alt", 0 for "x,y,z" @return the text */
  public String toString (int flags) {
    if ((flags & 1) != 0) return "lat=" + lat + ",lon=" + lon + ",alt=" + alt;
    return "x=" + x + ",y=" + y + ",z=" + z;
  }

  @Override
  public String toString () {
    // Frames 1 and 2 both print the geodetic form.
    return toString((referenceFrame == 0)? 0 : 1);
  }
}
