/*
 * Holds one plotted point for a 3-D layer: a position, an optional second position (posp),
 * ellipse, ellipsoid and cone extents, display flags, time, note, symbol and metadata. Values
 * arrive through fromTable or the typed setters. Each geometric setter recomputes the lon/lat/alt
 * and X/Y bounds and reports them to the owning layer through updateRange; hit uses those bounds
 * to reject points outside a query box. prep projects the stored coordinates to pixels before
 * drawing, and toTable, toXYZTable and toPopupTable turn the state back into tables. The static
 * filter methods select points by the table that setFilterDataTable builds.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nxm.sys.inc.Constants;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MidasColor;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Position;
import nxm.sys.lib.PredicateType;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

/**
 * The geometry fields share one convention: lon holds X, lat holds Y and alt holds Z when the
 * layer is not geodetic, as setPos(Table) and toXYZTable show.
 */
public class Point3D {
  String name = "";
  private String note = "";
  int indexInRegion;
  int indexInPointsObject;
  boolean posSet = false;
  int distFromCurrentPix = -1;
  double posAlt = 0;
  double posLat = 0;
  double posLon = 0;
  boolean pospSet = false;
  double pospAlt = 0;
  double pospLat = 0;
  double pospLon = 0;
  boolean elpsSet = false;
  double elpsSemiMajor = 0;
  double elpsSemiMinor = 0;
  double elpsTilt = 0;
  boolean ellipsoidSet = false;
  double ellipsoidSemiMajor = 0;
  double ellipsoidSemiMinor = 0;
  double ellipsoidSemiMedian = 0;
  double ellipsoidRotationX = 0;
  double ellipsoidRotationY = 0;
  double ellipsoidRotationZ = 0;
  boolean coneSet = false;
  double coneA = 0;
  double coneB = 0;
  double coneAngle = 0;
  boolean conn = false;
  float hdg = 0;
  byte flagNameLen = 0;
  byte flagNamePos = 0;
  byte flagFgColor = 0;
  byte flagBgColor = 0;
  byte flagCone = 0;
  byte flagInvert = 0;
  byte flagSymCode = 0;
  byte flagSymSize = 0;
  /**
   * Last pixel positions copied out by prep, for pos and for posp; they keep their old values
   * until prep runs again after a move.
   */
  int _ixPos = 0;
  int _iyPos = 0;
  int _ixPosp = 0;
  int _iyPosp = 0;
  /**
   * Packs pos as lon, lat, alt in slots 0-2 and posp in slots 3-5, so prep can project both with
   * one rwc2pix call; setPos and setPosp keep it in step with the named fields.
   */
  private double[] coords = null;
  /**
   * Bounds recomputed by updateMinMax on each geometric change; X/Y mirror lon/lat, except that
   * the ellipsoid widens X/Y by its raw radius rather than by degrees.
   */
  double minLon = 0;
  double maxLon = 0;
  double minLat = 0;
  double maxLat = 0;
  double minAlt = 0;
  double maxAlt = 0;
  double minX = 0;
  double maxX = 0;
  double minY = 0;
  double maxY = 0;
  Symbol symbol = null;
  String symbolName = "";
  /**
   * Offsets that the last geodetic setPos used to wrap lon/lat into the default range; setPosp
   * adds the same offsets so posp stays beside pos.
   */
  private double lonNormalization = 0;
  private double latNormalization = 0;
  /**
   * Largest absolute extent on each axis, e.g. minX -30 and maxX 10 give 30; the layer reads them
   * through updateRange.
   */
  double xRangeMax = 0;
  double yRangeMax = 0;
  double zRangeMax = 0;
  /**
   * Set by prep; true only when MP.view is 13 and rwc2pix returned a value below 1.
   */
  private boolean hidden;

  @InternalUseOnly
  public int xIndexInRegionsArray = -1;
  @InternalUseOnly
  public int yIndexInRegionsArray = -1;
  /**
   * Owner of the shared pix buffer and of the range that updateMinMax reports to, so most setters
   * reach it.
   */
  public LayerT5 layer;
  double time = 0d;
  Color directColor = null;
  Color highlightColor = null;
  boolean visibleHighlight = false;
  Object metadata = null;
  /**
   * Rebuilt by setFilterDataTable and read by passFilterTests; it starts empty, so filters see no
   * keys until that call.
   */
  Table filterDataTable = new Table();
  private MPlot MP;
  /**
   * Copied from the layer; decides whether setPos wraps coordinates and whether tables use
   * LAT/LON/ALT or X/Y/Z keys.
   */
  private boolean isGeodeticData = true;

  boolean in2DViewRange = false;

  /**
   * coords is allocated first because setPos and setPosp write into it. A null layer leaves MP
   * null and isGeodeticData true.
   */
  Point3D(LayerT5 layer) {
    coords = new double[6];
    if (layer != null) {
      setLayerFields(layer);
    }
  }

  /**
   * this(layer) copies the layer fields before fromTable runs, so wrapping already knows
   * isGeodeticData. fromTable ends in updateMinMax, which calls layer.updateRange, so this form
   * needs a non-null layer.
   */
  Point3D(Table tbl, LayerT5 layer) {
    this(layer);
    fromTable(tbl);
    if (layer != null) {
      setLayerFields(layer);
    }
  }

  private void setLayerFields(LayerT5 layer) {
    this.layer = layer;
    this.MP = layer.getMPlot();
    this.isGeodeticData = layer.isGeodeticData();
  }

  /**
   * Projects pos, and posp too when doPosp is true, into layer.pix through MP.viewer.rwc2pix, then
   * copies the pixels out at once because layer.pix is one buffer shared by the layer's points and
   * the next prep overwrites it. Index 0 of pix.x and pix.y is pos, index 1 is posp.
   */
  void prep(boolean doPosp) {
    int pixResult = 0;
    if (doPosp) {
      pixResult = MP.viewer.rwc2pix(coords, 0, 3, 2, layer.pix);
      _ixPosp = layer.pix.x[1];
      _iyPosp = layer.pix.y[1];
    } else {
      pixResult = MP.viewer.rwc2pix(coords, 0, 3, 1, layer.pix);
    }
    hidden = (MP.view == 13 && pixResult < 1);
    _ixPos = layer.pix.x[0];
    _iyPos = layer.pix.y[0];
  }

  void done() {
  }

  /**
   * Tests whether the point's bounds overlap the box lon1..lon2, lat1..lat2, with lon1 and lat1 as
   * the lower edges. E.g. bounds lat 10..20 against a box lat 25..30: lat1 25 is above maxLat 20,
   * so false. Points with a cone always pass, since the bounds do not include the cone.
   */
  boolean hit(double lon1, double lon2, double lat1, double lat2) {
    if (coneSet) // cones may extend out of the point's min/max ranges
      return (true);
    else if ((lat2 < minLat) || (lat1 > maxLat))
      return (false);
    else if ((lon2 < minLon) || (lon1 > maxLon)) {
      // A longitude miss is retried only when MP.view is 14 and MP has an extended range; the
      // bounds are then shifted by LONGITUDE_RANGE and compared again, and the point passes unless
      // that shifted test also misses.
      if (MP.view != 14 || (!MP.hasExtendedRange()))
        return (false);
      else if (lon2 < minLon + MPlot.LONGITUDE_RANGE || lon1 > maxLon + MPlot.LONGITUDE_RANGE)
        return (false);
    }
    return (true);
  }

  /**
   * Starts the bounds at pos and widens them by posp, the flat ellipse and the ellipsoid, in that
   * order, then recomputes the range maxima and reports to the layer. Example: pos lon 10 lat 20
   * with posp lon 12 lat 18 gives lon 10..12 and lat 18..20. Every geometric setter calls this, so
   * the layer must be set before any of them run.
   */
  private void updateMinMax() {
    minLon = posLon;
    maxLon = posLon;
    minLat = posLat;
    maxLat = posLat;
    minAlt = posAlt;
    maxAlt = posAlt;
    minX = minLon;
    maxX = maxLon;
    minY = minLat;
    maxY = maxLat;
    if (pospSet) {
      minLon = Math.min(minLon, pospLon);
      maxLon = Math.max(maxLon, pospLon);
      minLat = Math.min(minLat, pospLat);
      maxLat = Math.max(maxLat, pospLat);
      minAlt = Math.min(minAlt, pospAlt);
      maxAlt = Math.max(maxAlt, pospAlt);
      minX = minLon;
      maxX = maxLon;
      minY = minLat;
      maxY = maxLat;
    }
    if (elpsSet) {
      // Uses the larger semi-axis as a radius, converted by METERS2DEG and doubled, so the box is
      // padded equally in all directions whatever the tilt.
      double rad = Math.max(elpsSemiMajor, elpsSemiMinor);
      // meters to degrees
      double radLat = rad * Constants.METERS2DEG * 2;
      double radLon = rad * Constants.METERS2DEG * 2;
      minLon = Math.min(minLon, posLon - radLon);
      maxLon = Math.max(maxLon, posLon + radLon);
      minLat = Math.min(minLat, posLat - radLat);
      maxLat = Math.max(maxLat, posLat + radLat);
      minX = Math.min(minX, posLon - radLon);
      maxX = Math.max(maxX, posLon + radLon);
      minY = Math.min(minY, posLat - radLat);
      maxY = Math.max(maxY, posLat + radLat);
    }
    if (ellipsoidSet) {
      // Largest of the three axes; it pads lon and lat in degrees but altitude in the raw unit.
      double rad = Math.max(Math.max(ellipsoidSemiMajor, ellipsoidSemiMinor), ellipsoidSemiMedian);
      double deg = rad * Constants.METERS2DEG;
      minLon = Math.min(minLon, posLon - deg);
      maxLon = Math.max(maxLon, posLon + deg);
      minLat = Math.min(minLat, posLat - deg);
      maxLat = Math.max(maxLat, posLat + deg);
      minAlt = Math.min(minAlt, posAlt - rad);
      maxAlt = Math.max(maxAlt, posAlt + rad);
      minX = Math.min(minX, posLon - rad);
      maxX = Math.max(maxX, posLon + rad);
      minY = Math.min(minY, posLat - rad);
      maxY = Math.max(maxY, posLat + rad);
    }
    xRangeMax = Math.max(maxX, Math.abs(minX));
    yRangeMax = Math.max(maxY, Math.abs(minY));
    zRangeMax = Math.max(maxAlt, Math.abs(minAlt));
    layer.updateRange(this);
  }

  /**
   * Projects pos alone into index 0 of the caller's pix and returns that same object.
   */
  Pix getPosPix(Pix pix) {
    double[] pos = { posLon, posLat, posAlt };
    MP.viewer.rwc2pix(pos, 0, 3, 1, pix);
    return (pix);
  }

  private Pix getPospPix(Pix pix) {
    double[] posp = { pospLon, pospLat, pospAlt };
    MP.viewer.rwc2pix(posp, 0, 3, 1, pix);
    return (pix);
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return (name);
  }

  public void setNote(String note) {
    this.note = note;
  }

  public String getNote() {
    return (note);
  }

  boolean getConn() {
    return (conn);
  }

  void setConn(boolean conn) {
    this.conn = conn;
  }

  /**
   * Only a byte of exactly 1 means connected; any other value, 2 included, clears it.
   */
  void setConn(byte conn) {
    this.conn = (conn == 1 ? true : false);
  }

  float getHdg() {
    return (hdg);
  }

  void setHdg(float hdg) {
    this.hdg = hdg;
  }

  /**
   * Accepts Data, converted to one byte; byte[], where nonzero means true; or anything else by its
   * string form through Convert.s2state, which gets the current conn as its second argument. Null
   * leaves conn unchanged.
   */
  private void setConn(Object obj) {
    if (obj instanceof Data)
      obj = toArray(obj, new byte[1]);
    if (obj instanceof byte[])
      setConn(((byte[]) obj)[0] == 0 ? false : true);
    else if (obj != null)
      setConn(Convert.s2state(obj.toString(), conn));
  }

  void setDirectColor(Object obj) {
    directColor = MidasColor.getColor(obj);
  }

  Color getColor() {
    return directColor;
  }

  void setColor(Object obj) {
    directColor = MidasColor.getColor(obj);
  }

  Color getDirectColor() {
    return directColor;
  }

  /**
   * In geodetic mode, wraps lon and lat into the default ranges by whole steps of LONGITUDE_RANGE
   * and LATITUDE_RANGE and records the total shift for setPosp. For instance, with a range of 360
   * and a max of 180, lon 190 becomes -170 and lonNormalization -360. The offsets restart at zero
   * on each geodetic call; non-geodetic data is stored as given.
   */
  public void setPos(double alt, double lat, double lon) {
    if (isGeodeticData) {
      lonNormalization = 0;
      latNormalization = 0;
      while (lon > MPlot.LONGITUDE_DEFAULT_MAX) {
        lon -= MPlot.LONGITUDE_RANGE;
        lonNormalization -= MPlot.LONGITUDE_RANGE;
      }
      while (lon < MPlot.LONGITUDE_DEFAULT_MIN) {
        lon += MPlot.LONGITUDE_RANGE;
        lonNormalization += MPlot.LONGITUDE_RANGE;
      }
      while (lat > MPlot.LATITUDE_DEFAULT_MAX) {
        lat -= MPlot.LATITUDE_RANGE;
        latNormalization -= MPlot.LATITUDE_RANGE;
      }
      while (lat < MPlot.LATITUDE_DEFAULT_MIN) {
        lat += MPlot.LATITUDE_RANGE;
        latNormalization += MPlot.LATITUDE_RANGE;
      }
    }
    // The argument order is alt, lat, lon, but coords and the bounds use lon, lat, alt.
    coords[0] = posLon = lon;
    coords[1] = posLat = lat;
    coords[2] = posAlt = alt;
    posSet = true;
    updateMinMax();
  }

  /**
   * Dispatches on type; Data is first copied into a three-element double array read as lon, lat,
   * alt. Other types, null included, are ignored.
   */
  private void setPos(Object obj) {
    if (obj instanceof Table)
      setPos((Table) obj);
    if (obj instanceof Position)
      setPos((Position) obj);
    if (obj instanceof Data)
      obj = toArray(obj, new double[3]);
    if (obj instanceof double[])
      setPos((double[]) obj);
  }

  public void setPos(Table t) {
    // X/Y/Z keys are used only when LON is absent and X is present; any missing key keeps the
    // current value.
    if (!t.containsKey("LON") && t.containsKey("X")) {
      setPos(t.getD("Z", posAlt), t.getD("Y", posLat), t.getD("X", posLon));
    } else
      setPos(t.getD("ALT", posAlt), t.getD("LAT", posLat), t.getD("LON", posLon));
  }

  public void setPos(Position p) {
    setPos(p.getAlt(), p.getLat(), p.getLon());
  }

  /**
   * Array order is lon, lat, alt, the reverse of the three-argument form.
   */
  public void setPos(double[] values) {
    setPos(values[2], values[1], values[0]);
  }

  public Position getPos() {
    return Position.fromGeo(posAlt, posLat, posLon);
  }

  /**
   * Adds the wrap offsets from the most recent setPos rather than wrapping posp on its own, so
   * setPos should run first; a posp given before any pos gets zero offsets. pospSet becomes true
   * only when layer.bVec is -1; otherwise the coordinates are stored but left out of the bounds
   * and the output tables.
   */
  public void setPosp(double alt, double lat, double lon) {
    if (isGeodeticData) {
      lon += lonNormalization;
      lat += latNormalization;
    }
    coords[3] = pospLon = lon;
    coords[4] = pospLat = lat;
    coords[5] = pospAlt = alt;
    pospSet = (layer.bVec == -1);
    updateMinMax();
  }

  /**
   * Unlike setPos(Object), Data is not converted here, so only Table, Position and double[] take
   * effect.
   */
  private void setPosp(Object obj) {
    if (obj instanceof Table)
      setPosp((Table) obj);
    if (obj instanceof Position)
      setPosp((Position) obj);
    if (obj instanceof double[])
      setPosp((double[]) obj);
  }

  public void setPosp(Table t) {
    if (!t.containsKey("LON") && t.containsKey("X")) {
      setPosp(t.getD("Z", pospAlt), t.getD("Y", pospLat), t.getD("X", pospLon));
    } else
      setPosp(t.getD("ALT", pospAlt), t.getD("LAT", pospLat), t.getD("LON", pospLon));
  }

  public void setPosp(Position p) {
    setPosp(p.getAlt(), p.getLat(), p.getLon());
  }

  public void setPosp(double[] values) {
    setPosp(values[2], values[1], values[0]);
  }

  public Position getPosp() {
    return Position.fromGeo(pospAlt, pospLat, pospLon);
  }

  /**
   * A Table is read with the name length as the NAMELEN default, so the name must be set first;
   * fromTable does that.
   */
  void setFlags(Object flags) {
    if (flags instanceof Data)
      flags = toArray(flags, new byte[8]);
    if (flags instanceof byte[])
      setFlags((byte[]) flags);
    if (flags instanceof Table)
      setFlags((Table) flags, (byte) name.length());
  }

  /**
   * Needs at least eight bytes, in the order getFlagsData writes them.
   */
  private void setFlags(byte[] flags) {
    flagNameLen = flags[0];
    flagNamePos = flags[1];
    flagFgColor = flags[2];
    flagBgColor = flags[3];
    flagCone = flags[4];
    flagInvert = flags[5];
    flagSymCode = flags[6];
    flagSymSize = flags[7];
  }

  void setFlagNameLen(byte val) {
    flagNameLen = val;
  }

  void setFlagNamePos(byte val) {
    flagNamePos = val;
  }

  void setFlagFgColor(byte val) {
    flagFgColor = val;
  }

  void setFlagBgColor(byte val) {
    flagBgColor = val;
  }

  void setFlagCone(byte val) {
    flagCone = val;
  }

  void setFlagInvert(byte val) {
    flagInvert = val;
  }

  void setFlagSymCode(byte val) {
    flagSymCode = val;
  }

  void setFlagSymSize(byte val) {
    flagSymSize = val;
  }

  byte getFlagNameLen() {
    return (flagNameLen);
  }

  byte getFlagNamePos() {
    return (flagNamePos);
  }

  byte getFlagFgColor() {
    return (flagFgColor);
  }

  byte getFlagBgColor() {
    return (flagBgColor);
  }

  byte getFlagCone() {
    return (flagCone);
  }

  byte getFlagInvert() {
    return (flagInvert);
  }

  byte getFlagSymCode() {
    return (flagSymCode);
  }

  byte getFlagSymSize() {
    return (flagSymSize);
  }

  private void setFlags(Table t) {
    setFlags(t, flagNameLen);
  }

  /**
   * Each key falls back on the current flag value when absent.
   */
  private void setFlags(Table tab, byte nameLen) {
    flagNameLen = tab.getB("NAMELEN", nameLen);
    flagNamePos = tab.getB("NAMEPOS", flagNamePos);
    flagFgColor = tab.getB("COLOR", flagFgColor);
    flagBgColor = tab.getB("BGCOLOR", flagBgColor);
    flagCone = tab.getB("CONE", flagCone);
    flagInvert = tab.getB("INVERT", flagInvert);
    flagSymCode = tab.getB("SYMBOLID", flagSymCode);
    flagSymSize = tab.getB("SYMBOLSIZE", flagSymSize);
  }

  private Data getFlagsData() {
    byte[] array = { flagNameLen, flagNamePos, flagFgColor, flagBgColor, flagCone, flagInvert, flagSymCode, flagSymSize };
    return new Data(array);
  }

  /**
   * Fills the given array from the Data and returns it, so callers can pass the result on to their
   * double[] or byte[] branch.
   */
  private Object toArray(Object obj, Object array) {
    Data data = (Data) obj;
    data.toArray(array);
    return (array);
  }

  /**
   * Data is read as six doubles: three axes, then three rotations, the order getEllipsoidData
   * writes.
   */
  private void setEllipsoid(Object obj) {
    if (obj instanceof Table)
      setEllipsoid((Table) obj);
    if (obj instanceof Data)
      obj = toArray(obj, new double[6]);
    if (obj instanceof double[]) {
      double[] v = (double[]) obj;
      setEllipsoid(v[0], v[1], v[2], v[3], v[4], v[5]);
    }

  }

  /**
   * Named keys win when present; otherwise the numbered key is read through the one-argument getD.
   */
  private void setEllipsoid(Table t) {
    // accepts either named or numbered axis/angle keys
    double semiMajor = t.containsKey("SEMIMAJOR") ? t.getD("SEMIMAJOR") : t.getD("AXIS1");
    double semiMinor = t.containsKey("SEMIMINOR") ? t.getD("SEMIMINOR") : t.getD("AXIS2");
    double semiMedian = t.containsKey("SEMIMEDIAN") ? t.getD("SEMIMEDIAN") : t.getD("AXIS3");

    double rotationX = t.containsKey("ROTATION_X") ? t.getD("ROTATION_X") : t.getD("ANGLE1");
    double rotationY = t.containsKey("ROTATION_Y") ? t.getD("ROTATION_Y") : t.getD("ANGLE2");
    double rotationZ = t.containsKey("ROTATION_Z") ? t.getD("ROTATION_Z") : t.getD("ANGLE3");
    setEllipsoid(semiMajor, semiMinor, semiMedian, rotationX, rotationY, rotationZ);
  }

  /**
   * Marks the ellipsoid set even for all-zero axes; the bounds then grow by the largest axis.
   */
  void setEllipsoid(double semiMajor, double semiMinor, double semiMedian, double rotationX, double rotationY,
      double rotationZ) {
    this.ellipsoidSemiMajor = semiMajor;
    this.ellipsoidSemiMinor = semiMinor;
    this.ellipsoidSemiMedian = semiMedian;
    this.ellipsoidRotationX = rotationX;
    this.ellipsoidRotationY = rotationY;
    this.ellipsoidRotationZ = rotationZ;
    this.ellipsoidSet = true;
    updateMinMax();
  }

  private Data getEllipsoidData() {
    double[] array = { ellipsoidSemiMajor, ellipsoidSemiMinor, ellipsoidSemiMedian, ellipsoidRotationX, ellipsoidRotationY,
        ellipsoidRotationZ };
    return new Data(array);
  }

  private Data getEllipsoidAxes() {
    double[] array = { ellipsoidSemiMajor, ellipsoidSemiMinor, ellipsoidSemiMedian };
    return new Data(array);
  }

  private Data getEllipsoidRotation() {
    double[] array = { ellipsoidRotationX, ellipsoidRotationY, ellipsoidRotationZ };
    return new Data(array);
  }

  private void setElps(Table t) {
    setElps(t.getD("SEMIMAJOR", elpsSemiMajor), t.getD("SEMIMINOR", elpsSemiMinor), t.getD("TILT", elpsTilt));
  }

  public void setElps(double semiMajor, double semiMinor, double tilt) {
    elpsSemiMajor = semiMajor;
    elpsSemiMinor = semiMinor;
    elpsTilt = tilt;
    elpsSet = true;
    updateMinMax();
  }

  public void setElps(double[] values) {
    setElps(values[0], values[1], values[2]);
  }

  private void setElps(Object obj) {
    if (obj instanceof Table)
      setElps((Table) obj);
    if (obj instanceof Data)
      obj = toArray(obj, new double[3]);
    if (obj instanceof double[])
      setElps((double[]) obj);
  }

  /**
   * Stores the cone and marks it set; from then on hit accepts every box for this point.
   */
  public void setCone(double semiA, double semiB, double angle) {
    coneA = semiA;
    coneB = semiB;
    coneAngle = angle;
    coneSet = true;
    updateMinMax();
  }

  private Data getElpsData() {
    double[] array = { elpsSemiMajor, elpsSemiMinor, elpsTilt };
    return new Data(array);
  }

  public void setCone(double[] values) {
    setCone(values[0], values[1], values[2]);
  }

  public double getTime() {
    return (time);
  }

  void setTime(double time) {
    this.time = time;
  }

  /**
   * Takes a Data through toD, or the first element of a double[]; any other type leaves time
   * unchanged.
   */
  void setTime(Object obj) {
    if (obj instanceof Data)
      setTime(((Data) obj).toD());
    if (obj instanceof double[])
      setTime(((double[]) obj)[0]);
  }

  Object getMetadata() {
    return metadata;
  }

  /**
   * A string that, once trimmed, starts with { and ends with } is parsed into a Table using the
   * default mode and the default flags plus 1024; if parsing throws MidasException, the original
   * string is kept. Other values are stored as given.
   */
  void setMetadata(Object metadata) {

    // Check to see if metadata is a string formatted as a Table object.
    // If so, convert to a Table object
    if (metadata != null && metadata instanceof String) {
      String tableStr = ((String) metadata).trim();
      if (tableStr.startsWith("{") && tableStr.endsWith("}")) { // If it starts with "{" and ends with "}", assume
                                                                 // it's a Table
        int mode = Table.getDefaultModeInt();
        int flags = Table.getDefaultFlagsInt() + 1024;
        try {
          Table metaTable = new Table(mode, flags);
          byte[] tableBytes = tableStr.getBytes();
          metaTable.fromBytes(tableBytes, 0, tableBytes.length);
          if (metaTable != null)
            metadata = metaTable;

        } catch (MidasException e) {
        }
      }
    }

    this.metadata = metadata;

  }

  /**
   * Looks up the symbol by name and, when posp is set, aims and sizes it from pos toward posp. The
   * heading turns atan2's angle from +lon into one from +lat: posp due north gives atan2 90
   * degrees and heading 0, and due east gives heading 90. Size is twice the distance, truncated:
   * deltas 3 and 4 give 10.
   */
  void setSymbol(String symName) {
    symbolName = symName;
    symbol = Symbol.getSymbol(symbolName);

    if (pospSet) {
      double latDelta = pospLat - posLat;
      double lonDelta = pospLon - posLon;
      double radians = Math.atan2(latDelta, lonDelta);
      double angle = Math.toDegrees(radians);

      // rotate heading by 90 degrees, because +x axis points up
      float heading = (float) (90d - angle);
      symbol.setHeading(heading);

      double hypSquare = (latDelta * latDelta) + (lonDelta * lonDelta);
      symbol.setSize((int) (2 * Math.sqrt(hypSquare)));
    }
  }

  /**
   * Rebuilds the table that the filter methods test; each flag adds its part only when that part
   * has a value. Geodetic points use LAT/LON/ALT keys, others X/Y/Z, and time counts only when it
   * is positive.
   */
  void setFilterDataTable(boolean addName, boolean addPos, boolean addPosp, boolean addElps, boolean addCone,
      boolean addTime, boolean addNote, boolean addMeta) {
    filterDataTable.clear();
    if (addName && name != null && !name.isEmpty()) // Include name
      filterDataTable.put("NAME", getName());

    if (isGeodeticData) {
      if (addPos && posSet) { // Include pos
        Table posTable = new Table();
        posTable.put("LAT", posLat);
        posTable.put("LON", posLon);
        posTable.put("ALT", posAlt);
        filterDataTable.put("POS", posTable);
      }
      if (addPosp && pospSet) { // Include posp
        Table pospTable = new Table();
        pospTable.put("LAT", pospLat);
        pospTable.put("LON", pospLon);
        pospTable.put("ALT", pospAlt);
        filterDataTable.put("POSP", pospTable);
      }
    } else {
      if (addPos && posSet) { // Include pos
        Table posTable = new Table();
        posTable.put("X", posLon);
        posTable.put("Y", posLat);
        posTable.put("Z", posAlt);
        filterDataTable.put("POS", posTable);
      }
      if (addPosp && pospSet) { // Include posp
        Table pospTable = new Table();
        pospTable.put("X", pospLon);
        pospTable.put("Y", pospLat);
        pospTable.put("Z", pospAlt);
        filterDataTable.put("POSP", pospTable);
      }
    }
    if (addElps && elpsSet) { // Include elps
      Table elpsTable = new Table();
      elpsTable.put("MAJOR", elpsSemiMajor);
      elpsTable.put("MINOR", elpsSemiMinor);
      elpsTable.put("TILT", elpsTilt);
      filterDataTable.put("ELPS", elpsTable);
    }
    if (addCone && coneSet) { // Include cone
      Table coneTable = new Table();
      coneTable.put("A", coneA);
      coneTable.put("B", coneB);
      coneTable.put("ANGLE", coneAngle);
      filterDataTable.put("CONE", coneTable);
    }
    if (addTime && time > 0) // Include time
      filterDataTable.put("TIME", time);
    if (addNote && note != null && !note.isEmpty()) // Include note
      filterDataTable.put("NOTE", note);
    if (addMeta && metadata != null) {
      if (!(metadata instanceof Table)) { // metadata is not a table (e.g. just a string) so put it in a field
        filterDataTable.put("METADATA", metadata);
      } else { // metadata is a table so append its contents into the filterDataTable
        // A Table of metadata is merged in after the fixed fields rather than nested under a
        // METADATA key.
        filterDataTable.addIfNotPresent((Table) metadata);
      }
    }
  }

  public Table getFilterDataTable() {
    return filterDataTable;
  }

  private void setCone(Object obj) {
    if (obj instanceof Data)
      obj = toArray(obj, new double[3]);
    if (obj instanceof double[])
      setCone((double[]) obj);
  }

  /**
   * Encodes conn as Data 1 or 0, matching the nonzero test in setConn(Object).
   */
  private Data getConnData() {
    return conn ? new Data(1) : new Data(0);
  }

  private Data getConeData() {
    double array[] = { coneA, coneB, coneAngle };
    return new Data(array);
  }

  public boolean isHidden() {
    return hidden;
  }

  /**
   * Geodetic points always write CONN, POS, CONE, FLAG and TIME, even when they are unset or zero.
   * Non-geodetic points go to toXYZTable, which omits CONN, FLAG and LAYER and writes CONE and
   * TIME only when set.
   */
  public Table toTable() {
    if (!isGeodeticData)
      return toXYZTable();

    Table table = new Table();
    if (name != null && !name.isEmpty())
      table.put("NAME", getName());
    if (note != null && !note.isEmpty())
      table.put("NOTE", note);
    table.put("CONN", getConnData());
    // POS goes in as a Position from getPos, whereas toXYZTable writes a nested X/Y/Z table.
    table.put("POS", getPos());
    if (pospSet)
      table.put("POSP", getPosp());
    if (elpsSet)
      table.put("ELPS", getElpsData());
    if (ellipsoidSet)
      table.put("ELLIPSOID", getEllipsoidData());
    table.put("CONE", getConeData());
    table.put("FLAG", getFlagsData());
    // TIME is written as a formatted string, even when time is 0.
    table.put("TIME", Time.toString(time, 1, 6));

    if (symbol != null)
      table.put("SYMBOL", symbolName);

    if (metadata != null) {
      table.put("METADATA", metadata);
    }

    if (layer != null && layer.name != null)
      table.put("LAYER", layer.name);

    return table;
  }

  Table toXYZTable() {
    Table table = new Table();
    if (name != null && !name.isEmpty())
      table.put("NAME", getName());
    if (note != null && !note.isEmpty())
      table.put("NOTE", note);
    // The position is built by parsing a {X=...,Y=...,Z=...} string into a nested table with X, Y
    // and Z entries, the keys setPos(Table) reads.
    Table posTbl = new Table("{X=" + posLon + ",Y=" + posLat + ",Z=" + posAlt + "}");
    table.put("POS", posTbl);
    if (pospSet) {
      Table pospTbl = new Table("{X=" + pospLon + ",Y=" + pospLat + ",Z=" + pospAlt + "}");
      table.put("POSP", pospTbl);
    }
    if (elpsSet)
      table.put("ELPS", getElpsData());
    if (ellipsoidSet)
      table.put("ELLIPSOID", getEllipsoidData());
    if (coneSet)
      table.put("CONE", getConeData());
    if (time > 0)
      table.put("TIME", Time.toString(time, 1, 6));

    if (symbol != null)
      table.put("SYMBOL", symbolName);

    if (metadata != null) {
      table.put("METADATA", metadata);
    }

    return table;
  }

  /**
   * Applies keys in a fixed order that later steps rely on: NAME before FLAG, because a Table of
   * flags defaults NAMELEN to the name length; POS before POSP, because posp reuses the wrap
   * offsets of pos; and both before SYMBOL, which aims from pos to posp. Absent keys leave fields
   * as they were, and updateMinMax runs once at the end.
   */
  void fromTable(Table tbl) {
    if (tbl.containsKey("NAME"))
      setName(tbl.getS("NAME", name));
    if (tbl.containsKey("NOTE"))
      setNote(tbl.getS("NOTE", note));
    if (tbl.containsKey("CONN"))
      setConn(tbl.getKey("CONN"));

    // POS is read even if absent; a value of no handled type leaves pos as it was.
    setPos(tbl.getKey("POS"));

    if (tbl.containsKey("POSP"))
      setPosp(tbl.getKey("POSP"));
    if (tbl.containsKey("FLAG"))
      setFlags(tbl.getKey("FLAG"));
    // ELLIPSOID wins over ELPSOID when both are present.
    if (tbl.containsKey("ELLIPSOID"))
      setEllipsoid(tbl.getKey("ELLIPSOID"));
    else if (tbl.containsKey("ELPSOID"))
      setEllipsoid(tbl.getKey("ELPSOID"));
    if (tbl.containsKey("ELPS"))
      setElps(tbl.getKey("ELPS"));
    if (tbl.containsKey("CONE"))
      setCone(tbl.getKey("CONE"));
    if (tbl.containsKey("TIME"))
      setTime(tbl.getKey("TIME"));

    // Without METADATA, a METADATAFIELDS string such as A|B names the keys to copy: A and B are
    // read from this table into a new metadata Table, and the names are passed to the layer. The
    // bar is escaped because split takes a regular expression. An empty string passes null names
    // to the layer and leaves an empty Table.
    if (!tbl.containsKey("METADATA")) {
      String pipeSeparatedMetaNames = tbl.getS("METADATAFIELDS");
      if (pipeSeparatedMetaNames != null) {
        String[] metadataFieldNames = (pipeSeparatedMetaNames == null || pipeSeparatedMetaNames.isEmpty()) ? null
            : tbl.getS("METADATAFIELDS").split("\\|");
        layer.setMetadataFieldNames(metadataFieldNames);
        metadata = new Table();
        if (metadataFieldNames != null) {
          for (String field : metadataFieldNames)
            ((Table) metadata).put(field, tbl.getKey(field));
        }
      }
    } else
      metadata = tbl.getKey("METADATA");

    // COLOR sets the direct color the same way setDirectColor does.
    if (tbl.containsKey("COLOR")) {
      Object colorValue = tbl.get("COLOR");
      directColor = MidasColor.getColor(colorValue);
    }
    if (tbl.containsKey("SYMBOL")) {
      symbolName = tbl.getS("SYMBOL");
      symbol = Symbol.getSymbol(symbolName);
      // Same heading and size rule as setSymbol, but triggered by a POSP key rather than by
      // pospSet.
      if (tbl.containsKey("POSP")) {
        double latDelta = pospLat - posLat;
        double lonDelta = pospLon - posLon;
        double radians = Math.atan2(latDelta, lonDelta);
        double angle = Math.toDegrees(radians);

        // rotate heading by 90 degrees, because +x axis points up
        float heading = (float) (90d - angle);
        symbol.setHeading(heading);

        double hypSquare = (latDelta * latDelta) + (lonDelta * lonDelta);
        symbol.setSize((int) (2 * Math.sqrt(hypSquare)));
      }
    }
    updateMinMax();
  }

  @Override
  public String toString() {
    return toTable().toString();
  }

  /**
   * Builds the readable table for a popup. Non-geodetic points take labels from layer.popupLabels,
   * falling back on Pos X and the like; an empty label drops its field, except for the pos X and Y
   * values, which are always written.
   */
  Table toPopupTable() {
    Table table = new Table();
    if (name != null && !name.isEmpty())
      table.put("NAME", getName());
    if (isGeodeticData) {
      table.put("Pos Lat", posLat);
      table.put("Pos Lon", posLon);
      table.put("Pos Alt", posAlt);
      if (pospSet) {
        table.put("Posp Lat", pospLat);
        table.put("Posp Lon", pospLon);
        table.put("Posp Alt", pospAlt);
      }
    } else {
      String xlabel = layer.popupLabels.containsKey("POS.X") ? layer.popupLabels.getS("POS.X") : "Pos X";
      String ylabel = layer.popupLabels.containsKey("POS.Y") ? layer.popupLabels.getS("POS.Y") : "Pos Y";
      String zlabel = layer.popupLabels.containsKey("POS.Z") ? layer.popupLabels.getS("POS.Z") : "Pos Z";
      table.put(xlabel, posLon);
      table.put(ylabel, posLat);
      if (!zlabel.isEmpty())
        table.put(zlabel, posAlt);

      if (pospSet) {
        xlabel = layer.popupLabels.containsKey("POSP.X") ? layer.popupLabels.getS("POSP.X") : "Posp X";
        ylabel = layer.popupLabels.containsKey("POSP.Y") ? layer.popupLabels.getS("POSP.Y") : "Posp Y";
        zlabel = layer.popupLabels.containsKey("POSP.Z") ? layer.popupLabels.getS("POSP.Z") : "Posp Z";
        if (!xlabel.isEmpty())
          table.put(xlabel, pospLon);
        if (!ylabel.isEmpty())
          table.put(ylabel, pospLat);
        if (!zlabel.isEmpty())
          table.put(zlabel, pospAlt);
      }

    }
    if (elpsSet) {
      table.put("Ellipse Major", elpsSemiMajor);
      table.put("Ellipse Minor", elpsSemiMinor);
      table.put("Ellipse Tilt", elpsTilt);
    }
    if (ellipsoidSet) {
      table.put("Ellipsoid Axes ENU", getEllipsoidAxes());
      table.put("Ellipsoid Rotation ENU", getEllipsoidRotation());
    }
    if (coneSet) {
      table.put("Cone A", coneA);
      table.put("Cone B", coneB);
      table.put("Cone Angle", coneAngle);
    }
    if (time > 0)
      table.put("Time", Time.toString(time, 1, 6));

    if (note != null && !note.isEmpty())
      table.put("Note", note);

    if (metadata != null)
      table.put("Metadata", metadata);

    if (layer != null && layer.name != null)
      table.put("Layer", layer.getName());

    return table;
  }

  public double getPosLat() {
    return posLat;
  }

  public double getPosLon() {
    return posLon;
  }

  // Methods and logic for filtering Point objects
  public static List<Point3D> getPointsMatchingFilter(List<Point3D> points, Map<String, PredicateType> metaFilter) {
    // Returns a new list, in input order, of the points that pass every entry of metaFilter; an
    // empty filter keeps all points.
    List<Point3D> matchingPoints = new ArrayList<Point3D>();
    for (Point3D point : points) {
      if (passFilterTests(point, metaFilter))
        matchingPoints.add(point);
    }
    return matchingPoints;
  }

  /**
   * Stops at the first failing key. Each key is looked up in the point's filterDataTable, so
   * setFilterDataTable must have been called with the matching parts for the test to see them.
   */
  private static boolean passFilterTests(Point3D point, Map<String, PredicateType> metaFilter) {
    for (String key : metaFilter.keySet()) {
      boolean passTest = PredicateType.passesFilter(metaFilter, key, point.filterDataTable.get(key));
      if (!passTest)
        return false;
    }
    return true;
  }
}
