package nxm.sys.lib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The container of the objects read from a GeoJSON file: points, line strings and polygons, each
 * with its name, properties and coordinates (a flat array of atoms-per-element values, longitude
 * then latitude then optional altitude), and the groups (Multi* geometries and geometry
 * collections) they belong to.
 */
public class GeoJSONObjects {

  /** The base of all GeoJSON objects: a name, a type and properties. */
  public static abstract class GeoJSONObject {
    protected final String name;
    protected final String type;
    protected final Map<String,Object> properties;

    protected GeoJSONObject (String name, String type, Map<?,?> properties) {
      this.name = name;
      this.type = type;
      // Properties are copied into a new insertion-ordered map with keys turned into strings. A
      // null map gives no properties, and keys that are equal as strings, such as 1 and "1",
      // collapse to the last one.
      this.properties = new LinkedHashMap<String,Object>();
      if (properties != null) {
        for (Map.Entry<?,?> e : properties.entrySet()) this.properties.put(String.valueOf(e.getKey()), e.getValue());
      }
    }

    /** Returns NAME, TYPE and the properties in a table. */
    public Table toTable() {
      Table t = new Table();
      t.put("NAME", name);
      t.put("TYPE", type);
      for (Map.Entry<String,Object> e : properties.entrySet()) {
        Object v = e.getValue();
        // Nested maps and lists go into the table as JSON text; other values are stored as they
        // are.
        t.put(e.getKey(), (v instanceof Map || v instanceof List)? JsonUtilities.toJSON(v).toString() : v);
      }
      return t;
    }

    @Override
    public String toString() { return type + ":" + name; }
  }

  /** A group of features (the parts of a Multi* geometry or a geometry collection). */
  public static class GeoJSONGroup extends GeoJSONObject {
    private final List<GeoJSONFeature> members = new ArrayList<GeoJSONFeature>();

    public GeoJSONGroup (String name, String type) {
      super(name, type, null);
    }

    /**
     * The feature constructor registers each feature here, so members are kept in creation order.
     */
    void add (GeoJSONFeature f) { members.add(f); }

    @Override
    public Table toTable() {
      Table t = super.toTable();
      t.put("MEMBERS", members.size());
      return t;
    }
  }

  /** A feature with coordinates, possibly part of a group. */
  public static abstract class GeoJSONFeature extends GeoJSONObject {
    protected final double[] coords;
    protected final int atomsPerElem;
    protected final GeoJSONGroup group;

    protected GeoJSONFeature (String name, String type, double[] coords, int atomsPerElem,
        Map<?,?> properties, GeoJSONGroup group) {
      super(name, type, properties);
      // The array is kept as passed, not copied, so later changes by the caller show through. Null
      // becomes empty, giving POINTS 0.
      this.coords = (coords == null)? new double[0] : coords;
      // At least 1, so the POINTS division never divides by zero; 0 or a negative count becomes 1.
      this.atomsPerElem = Math.max(1, atomsPerElem);
      this.group = group;
      // The feature joins the group before the subclass constructor has run.
      if (group != null) group.add(this);
    }

    /** Returns the coordinates (longitude, latitude[, altitude] per element). */
    public double[] getCoords() { return coords; }

    /** Returns the values per element (2 or 3). */
    public int getAtomsPerElem() { return atomsPerElem; }

    /** Returns the group of the feature, or null. */
    public GeoJSONGroup getGroup() { return group; }

    @Override
    public Table toTable() {
      Table t = super.toTable();
      if (group != null) t.put("GROUP", group.name);
      // Integer division drops a trailing partial element, e.g. 7 values at 2 per element give 3.
      t.put("POINTS", coords.length / atomsPerElem);
      return t;
    }
  }

  /** A point (or one point of a MultiPoint). */
  public static class GeoJSONPoint extends GeoJSONFeature {
    public GeoJSONPoint (String name, double[] coords, int ape, Map<?,?> props, GeoJSONGroup group) {
      super(name, "GeoJSONPoint", coords, ape, props, group);
    }
  }

  /** A line string. */
  public static class GeoJSONLineString extends GeoJSONFeature {
    public GeoJSONLineString (String name, double[] coords, int ape, Map<?,?> props, GeoJSONGroup group) {
      super(name, "GeoJSONLineString", coords, ape, props, group);
    }
  }

  /** A polygon: an outer boundary (its coordinates) and optional inner boundaries (holes). */
  public static class GeoJSONPolygon extends GeoJSONFeature {
    private final double[][] inner;

    public GeoJSONPolygon (String name, double[] outer, double[][] inner, int ape, Map<?,?> props, GeoJSONGroup group) {
      super(name, "GeoJSONPolygon", outer, ape, props, group);
      // An empty inner array is stored as null, so callers see null when there are no holes.
      this.inner = (inner == null || inner.length == 0)? null : inner;
    }

    /** Returns the outer boundary (the same as the coordinates). */
    public double[] getOuterBoundary() { return coords; }

    /** Returns the inner boundaries, or null if there are none. */
    public double[][] getInnerBoundaries() { return inner; }

    /** Is the polygon to be filled (a "fill" property other than "none"/"false")? */
    public boolean getFill() {
      Object f = properties.get("fill");
      if (f == null) return false;
      String s = f.toString().trim().toLowerCase();
      // Trimmed and case-insensitive: empty, "none", "false" and "0" mean no fill; any other
      // value, such as "true" or a color, means fill.
      return !(s.isEmpty() || s.equals("none") || s.equals("false") || s.equals("0"));
    }

    @Override
    public Table toTable() {
      Table t = super.toTable();
      t.put("HOLES", (inner == null)? 0 : inner.length);
      return t;
    }
  }

  /**
   * The getters return these lists themselves, so changes made by callers alter the container.
   * Groups are not listed here; they are reached through their features.
   */
  private final ArrayList<GeoJSONPoint> points = new ArrayList<GeoJSONPoint>();
  private final ArrayList<GeoJSONLineString> lineStrings = new ArrayList<GeoJSONLineString>();
  private final ArrayList<GeoJSONPolygon> polygons = new ArrayList<GeoJSONPolygon>();

  /** Adds a point. */
  public GeoJSONPoint addGeoJSONPoint (String name, double[] coords, int ape, Map<?,?> props, GeoJSONGroup group) {
    GeoJSONPoint p = new GeoJSONPoint(name, coords, ape, props, group);
    points.add(p);
    return p;
  }

  /** Adds a line string. */
  public GeoJSONLineString addGeoJSONLineString (String name, double[] coords, int ape, Map<?,?> props, GeoJSONGroup group) {
    GeoJSONLineString l = new GeoJSONLineString(name, coords, ape, props, group);
    lineStrings.add(l);
    return l;
  }

  /** Adds a polygon without holes. */
  public GeoJSONPolygon addGeoJSONPolygon (String name, double[] coords, int ape, Map<?,?> props, GeoJSONGroup group) {
    return addGeoJSONPolygon(name, coords, null, ape, props, group);
  }

  /** Adds a polygon with holes. */
  public GeoJSONPolygon addGeoJSONPolygon (String name, double[] coords, double[][] inner, int ape,
      Map<?,?> props, GeoJSONGroup group) {
    GeoJSONPolygon p = new GeoJSONPolygon(name, coords, inner, ape, props, group);
    polygons.add(p);
    return p;
  }

  /** Returns the points. */
  public ArrayList<GeoJSONPoint> getGeoJSONPoints() { return points; }

  /** Returns the line strings. */
  public ArrayList<GeoJSONLineString> getGeoJSONLineStrings() { return lineStrings; }

  /** Returns the polygons. */
  public ArrayList<GeoJSONPolygon> getGeoJSONPolygons() { return polygons; }

  @Override
  public String toString() {
    return "GeoJSONObjects points=" + points.size() + " lineStrings=" + lineStrings.size() + " polygons=" + polygons.size();
  }
}
