package nxm.sys.lib;

/**
 * Geodetic computations on the WGS-84 ellipsoid (distances and courses between latitude and
 * longitude points) and point-in-polygon tests on longitude/latitude coordinates.
 */
public class GeodeticUtil {

  /** WGS-84 semi-major axis (meters). */
  public static final double WGS84_A = 6378137.0;
  /** WGS-84 flattening. */
  public static final double WGS84_F = 1.0 / 298.257223563;
  /** WGS-84 semi-minor axis (meters). */
  public static final double WGS84_B = WGS84_A * (1 - WGS84_F);

  private GeodeticUtil() { }

  /**
   * Solves the inverse geodesic problem (Vincenty) between two points given in degrees.
   * @return {distance in meters, initial azimuth, final azimuth}, azimuths in degrees clockwise
   *         from north in 0..360 (both 0 for coincident points)
   */
  public static double[] inverse (double lat1, double lon1, double lat2, double lon2) {
    double a = WGS84_A, b = WGS84_B, f = WGS84_F;
    double L = Math.toRadians(lon2 - lon1);
    // Reduced latitudes on the auxiliary sphere.
    double U1 = Math.atan((1-f) * Math.tan(Math.toRadians(lat1)));
    double U2 = Math.atan((1-f) * Math.tan(Math.toRadians(lat2)));
    double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1), sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);
    // At most 100 iterations; iter reaches 0 only when lambda has not converged.
    double lambda = L, lambdaP, iter = 100;
    double sinSigma, cosSigma, sigma, sinAlpha, cos2Alpha, cos2SigmaM, sinLambda, cosLambda;
    do {
      sinLambda = Math.sin(lambda);
      cosLambda = Math.cos(lambda);
      sinSigma = Math.sqrt((cosU2*sinLambda) * (cosU2*sinLambda)
          + (cosU1*sinU2 - sinU1*cosU2*cosLambda) * (cosU1*sinU2 - sinU1*cosU2*cosLambda));
      // Coincident points return zeros here, before sinSigma is divided by below.
      if (sinSigma == 0) return new double[]{0, 0, 0};
      cosSigma = sinU1*sinU2 + cosU1*cosU2*cosLambda;
      sigma = Math.atan2(sinSigma, cosSigma);
      sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
      cos2Alpha = 1 - sinAlpha*sinAlpha;
      // cos2Alpha is 0 for a line along the equator; cos2SigmaM is then set to 0 to avoid dividing
      // by it.
      cos2SigmaM = (cos2Alpha != 0)? cosSigma - 2*sinU1*sinU2/cos2Alpha : 0;
      double C = f/16*cos2Alpha*(4+f*(4-3*cos2Alpha));
      lambdaP = lambda;
      lambda = L + (1-C) * f * sinAlpha * (sigma + C*sinSigma*(cos2SigmaM+C*cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)));
    } while (Math.abs(lambda-lambdaP) > 1e-12 && --iter > 0);
    if (iter == 0) {
      // nearly antipodal: fall back to the great circle on a sphere of mean radius
      double d = greatCircle(lat1, lon1, lat2, lon2);
      double az = sphericalCourse(lat1, lon1, lat2, lon2);
      // The fallback gives the spherical initial course for both azimuths.
      return new double[]{d, az, az};
    }
    double uSq = cos2Alpha * (a*a - b*b) / (b*b);
    double A = 1 + uSq/16384*(4096+uSq*(-768+uSq*(320-175*uSq)));
    double B = uSq/1024 * (256+uSq*(-128+uSq*(74-47*uSq)));
    double deltaSigma = B*sinSigma*(cos2SigmaM+B/4*(cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)
        - B/6*cos2SigmaM*(-3+4*sinSigma*sinSigma)*(-3+4*cos2SigmaM*cos2SigmaM)));
    double s = b*A*(sigma-deltaSigma);
    double az1 = Math.toDegrees(Math.atan2(cosU2*sinLambda, cosU1*sinU2-sinU1*cosU2*cosLambda));
    double az2 = Math.toDegrees(Math.atan2(cosU1*sinLambda, -sinU1*cosU2+cosU1*sinU2*cosLambda));
    // atan2 yields -180..180; adding 360 and taking the remainder maps the result to 0..360, e.g.
    // -90 becomes 270.
    return new double[]{s, (az1 + 360) % 360, (az2 + 360) % 360};
  }

  private static double greatCircle (double lat1, double lon1, double lat2, double lon2) {
    double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
    double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
    double h = Math.sin(dp/2)*Math.sin(dp/2) + Math.cos(p1)*Math.cos(p2)*Math.sin(dl/2)*Math.sin(dl/2);
    // Mean radius (2a + b) / 3, about 6371008.8 m.
    double R = (2*WGS84_A + WGS84_B) / 3;
    // The clamp keeps rounding just above 1 from making asin return NaN.
    return 2 * R * Math.asin(Math.min(1, Math.sqrt(h)));
  }

  private static double sphericalCourse (double lat1, double lon1, double lat2, double lon2) {
    double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
    double y = Math.sin(dl) * Math.cos(p2);
    double x = Math.cos(p1)*Math.sin(p2) - Math.sin(p1)*Math.cos(p2)*Math.cos(dl);
    return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
  }

  /** Returns the geodesic distance (meters) between the geodetic coordinates of two positions. */
  public static double computeDistanceMeters (Position p, Position q) {
    return inverse(p.lat, p.lon, q.lat, q.lon)[0];
  }

  /** Returns the initial course (degrees clockwise from north, 0..360) from p to q. */
  public static double computeCourse (Position p, Position q) {
    return inverse(p.lat, p.lon, q.lat, q.lon)[1];
  }

  /**
   * Is a position inside a polygon ring of longitude/latitude coordinates (ape values per vertex,
   * longitude first)? Points on the boundary may fall either way.
   */
  public static boolean insidePolygon (Position p, int ape, double[] ring) {
    if (ring == null || ape < 2) return false;
    // Integer division drops a trailing partial vertex; an empty ring gives n 0 and so returns
    // false.
    int n = ring.length / ape;
    boolean inside = false;
    double x = p.lon, y = p.lat;
    // Ray casting: j trails i, so the first edge joins the last vertex to the first, and the ring
    // need not repeat its first vertex.
    for (int i=0, j=n-1; i<n; j=i++) {
      double xi = ring[i*ape], yi = ring[i*ape+1];
      double xj = ring[j*ape], yj = ring[j*ape+1];
      // The division runs only when the edge crosses the point's latitude, so yj - yi is never 0.
      // Longitudes are compared as plain numbers, with no wrapping at 180.
      if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside;
    }
    return inside;
  }

  /**
   * Is a position inside a polygon with holes: inside the outer ring and outside every inner ring
   * (null for none)?
   */
  public static boolean insidePolygon (Position p, int ape, double[] outer, double[][] inner) {
    if (!insidePolygon(p, ape, outer)) return false;
    if (inner != null) {
      for (double[] hole : inner) if (insidePolygon(p, ape, hole)) return false;
    }
    return true;
  }
}
