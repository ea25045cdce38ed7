package nxm.sys.lib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nxm.sys.inc.MidasReference;

/**
 * A vehicle drawn on a plot: its location, its home site, named pointing positions (antennas,
 * sensors with a cone angle, a radius or a footprint) and free attributes (COLOR, VISIBLE,
 * MARKER, ...). The location may follow a track: samples of TIME, LAT, LON, ALT given in a TRACK
 * table or read from a record data file named by FILE, interpolated at the time set with
 * {@link #setTime(double)}. Listeners are told of every change.
 */
public class Vehicle {

  /** A named point with a position, a label, a radius and attributes. */
  public static class Location {
    protected Position pos = new Position();
    protected String label = "";
    protected double radius = 0;
    protected final Table attributes = new Table();
    protected Vehicle owner;

    public Location() { }

    Location (Vehicle owner) { this.owner = owner; }

    /** Returns the position. */
    public Position getPos() { return pos; }

    /** Returns the label. */
    public String getLabel() { return label; }

    /** Returns the radius (meters) drawn around the point, 0 for none. */
    public double getRadius() { return radius; }

    /** Returns an attribute, or null. */
    public Object getAttribute (String name) { return attributes.get(name); }

    /** Returns the attributes. */
    public Table getAttributes() { return attributes; }

    /**
     * Sets values from a table: LAT, LON, ALT (degrees, meters), POS (a Position), LABEL, RADIUS;
     * any other key is stored as an attribute.
     */
    public void setValues (Table t) {
      double lat = pos.lat, lon = pos.lon, alt = pos.alt;
      boolean geo = false;
      for (String k : t.getKeys()) {
        Object v = t.get(k);
        switch (k.toUpperCase()) {
          case "LAT": lat = num(v); geo = true; break;
          case "LON": lon = num(v); geo = true; break;
          case "ALT": alt = num(v); geo = true; break;
          // A POS in the same table as LAT, LON or ALT is replaced after the loop by the position
          // built from those values, whatever the key order.
          case "POS": if (v instanceof Position) pos = (Position)v; break;
          case "LABEL": label = String.valueOf(v); break;
          case "RADIUS": radius = num(v); break;
          default: setOther(k.toUpperCase(), v);
        }
      }
      // The position is built once from all three values, so a table with only LAT keeps the
      // current LON and ALT. fromGeo takes alt first.
      if (geo) pos = Position.fromGeo(alt, lat, lon);
      changed();
    }

    /** Stores a value with no field of its own (an attribute here). */
    protected void setOther (String key, Object v) { attributes.put(key, v); }

    /** Returns the values in a table (the form setValues takes). */
    public Table toTable() {
      Table t = new Table();
      t.put("LAT", pos.lat);
      t.put("LON", pos.lon);
      t.put("ALT", pos.alt);
      t.put("LABEL", label);
      t.put("RADIUS", radius);
      for (String k : attributes.getKeys()) t.put(k, attributes.get(k));
      return t;
    }

    /**
     * A Location made with the public constructor has no owner, so its changes reach no listener.
     */
    protected void changed() { if (owner != null) owner.fireChange(); }

    @Override
    public String toString() { return "Location " + label + " lat=" + pos.lat + " lon=" + pos.lon + " alt=" + pos.alt; }
  }

  /** A pointing position: a location with a cone angle and an optional footprint. */
  public static class PointingPos extends Location {
    private double coneAngle = 0;
    private double[][] footprint;

    public PointingPos() { }

    PointingPos (Vehicle owner) { super(owner); }

    /** Returns the cone angle (degrees), 0 for none. */
    public double getConeAngle() { return coneAngle; }

    /** Returns the footprint: polygons of lon, lat, alt triples; null for none. */
    public double[][] getFootprint() { return footprint; }

    @Override
    protected void setOther (String key, Object v) {
      if (key.equals("CONEANGLE") || key.equals("CANGLE") || key.equals("ANGLE")) coneAngle = num(v);
      else if (key.equals("FOOTPRINT")) footprint = toPolygons(v);
      else super.setOther(key, v);
    }

    @Override
    public Table toTable() {
      Table t = super.toTable();
      t.put("CONEANGLE", coneAngle);
      if (footprint != null) t.put("FOOTPRINT", footprint);
      return t;
    }
  }

  /**
   * Both are owned by this vehicle, so changing either one fires this vehicle's listeners.
   */
  private final Location location = new Location(this);
  private final Location site = new Location(this);
  private final Map<String,PointingPos> points = new LinkedHashMap<String,PointingPos>();
  private final Table attributes = new Table();
  private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();
  /**
   * Samples are kept in ascending time order. A second sample at the same time replaces the first,
   * and samples are only ever added.
   */
  private final TreeMap<Double,double[]> track = new TreeMap<Double,double[]>();
  private final MidasReference ref;
  private double time = 0;
  private boolean quiet = false;

  /** Creates a vehicle. */
  public Vehicle (MidasReference ref) {
    this.ref = ref;
  }

  /** Returns the location. */
  public Location getLocation() { return location; }

  /** Returns the home site. */
  public Location getSite() { return site; }

  /** Returns a pointing position, or null. */
  public PointingPos getPointingPos (String name) { return points.get(name.toUpperCase()); }

  /** Returns a pointing position, creating it if needed. */
  public PointingPos usePointingPos (String name) {
    // Names are case-insensitive: "ant" and "ANT" give the same point, labelled "ANT".
    String n = name.toUpperCase();
    PointingPos p = points.get(n);
    if (p == null) {
      p = new PointingPos(this);
      p.label = n;
      points.put(n, p);
      fireChange();
    }
    return p;
  }

  /** Returns the names of the pointing positions. */
  public String[] getPointingPosNames() { return points.keySet().toArray(new String[points.size()]); }

  /** Returns an attribute, or null. */
  public Object getAttribute (String name) { return attributes.get(name); }

  /** Returns the attributes. */
  public Table getAttributes() { return attributes; }

  /** Sets the time, moving the location along the track (if any). */
  public void setTime (double t) {
    // The time is kept even with no track, so a track loaded later is placed at this time.
    time = t;
    if (track.isEmpty()) return;
    // Before the first sample lo is null and the first sample holds. After the last sample the
    // last one holds. An exact hit uses that sample as is.
    Map.Entry<Double,double[]> lo = track.floorEntry(t), hi = track.ceilingEntry(t);
    double[] v;
    if (lo == null) v = hi.getValue();
    else if (hi == null || hi.getKey().equals(lo.getKey())) v = lo.getValue();
    else {
      // Samples at t=0 with lat 10 and t=10 with lat 20 give, at t=4, f=0.4 and lat 14.
      double f = (t - lo.getKey()) / (hi.getKey() - lo.getKey());
      double[] a = lo.getValue(), b = hi.getValue();
      double dlon = b[1] - a[1];
      // Longitude goes the short way across 180. From 170 to -170, dlon is -340 and becomes +20,
      // so f=0.5 gives 180. The result is not wrapped back, so f=0.75 gives 185.
      if (dlon > 180) dlon -= 360; else if (dlon < -180) dlon += 360;
      v = new double[]{a[0] + f*(b[0]-a[0]), a[1] + f*dlon, a[2] + f*(b[2]-a[2])};
    }
    location.pos = Position.fromGeo(v[2], v[0], v[1]);
    fireChange();
  }

  /** Adds a track sample (time, degrees, meters). */
  private void addTrackPoint (double t, double lat, double lon, double alt) {
    track.put(t, new double[]{lat, lon, alt});
  }

  /**
   * Sets values from a table: LOCATION and SITE (tables for the locations), LAT, LON, ALT, POS,
   * LABEL, RADIUS (of the location), POINTS (a table of pointing position tables), TRACK (a table
   * of {TIME,LAT,LON,ALT} tables), FILE (a record data file with TIME, LAT, LON and ALT); any
   * other key is stored as an attribute.
   */
  public void setValues (Table t) {
    // quiet silences the nested Location.setValues and usePointingPos calls. finally clears it
    // even if a file load throws.
    quiet = true;
    try {
      // Top-level location keys are gathered and applied after the loop, so they win over the same
      // keys inside a LOCATION table.
      Table loc = new Table();
      for (String k : t.getKeys()) {
        Object v = t.get(k);
        switch (k.toUpperCase()) {
          case "LOCATION": if (v instanceof Table) location.setValues((Table)v); break;
          case "SITE": if (v instanceof Table) site.setValues((Table)v); break;
          case "LAT": case "LON": case "ALT": case "POS": case "LABEL": case "RADIUS": loc.put(k.toUpperCase(), v); break;
          case "POINTS":
            if (v instanceof Table) {
              Table pts = (Table)v;
              for (String pn : pts.getKeys()) if (pts.get(pn) instanceof Table) usePointingPos(pn).setValues((Table)pts.get(pn));
            }
            break;
          case "TRACK":
            if (v instanceof Table) {
              Table tr = (Table)v;
              for (String e : tr.getKeys()) {
                if (!(tr.get(e) instanceof Table)) continue;
                Table s = (Table)tr.get(e);
                // Missing fields read as 0. Samples from TRACK and FILE add to the existing track.
                addTrackPoint(num(s.get("TIME")), num(s.get("LAT")), num(s.get("LON")), num(s.get("ALT")));
              }
            }
            break;
          case "FILE": loadTrack(String.valueOf(v)); break;
          default: attributes.put(k.toUpperCase(), v);
        }
      }
      if (!loc.isEmpty()) location.setValues(loc);
    }
    finally {
      quiet = false;
    }
    // With a track, setTime fires an event of its own before the one below.
    if (!track.isEmpty()) setTime(time);
    fireChange();
  }

  private void loadTrack (String name) {
    DataFile df = new DataFile(ref, name);
    df.open(BaseFile.INPUT);
    try {
      // Reading stops early at the first null record. A TIME field in a record wins over the
      // file's own time at that index.
      for (int i=0; i<(int)df.getSize(); i++) {
        Table r = df.getDataTable((double)i);
        if (r == null) break;
        double t = (r.get("TIME") != null)? num(r.get("TIME")) : df.getTimeAt(i);
        addTrackPoint(t, num(r.get("LAT")), num(r.get("LON")), num(r.get("ALT")));
      }
    }
    finally {
      df.close();
    }
  }

  /** Returns the values in a table (the form setValues takes). */
  public Table toTable() {
    Table t = new Table();
    t.put("LOCATION", location.toTable());
    t.put("SITE", site.toTable());
    Table pts = new Table();
    for (Map.Entry<String,PointingPos> e : points.entrySet()) pts.put(e.getKey(), e.getValue().toTable());
    t.put("POINTS", pts);
    t.put("TIME", time);
    for (String k : attributes.getKeys()) t.put(k, attributes.get(k));
    return t;
  }

  /** Adds a listener told of every change. */
  public void addChangeListener (ChangeListener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }

  /** Removes a listener. */
  public void removeChangeListener (ChangeListener l) { listeners.remove(l); }

  void fireChange() {
    if (quiet) return;
    ChangeEvent e = new ChangeEvent(this);
    // Listeners are called on a copy, so one may add or remove listeners while being told.
    for (ChangeListener l : new ArrayList<ChangeListener>(listeners)) l.stateChanged(e);
  }

  /**
   * Null and unparsable text give 0 (after trimming blanks) instead of an exception, so a missing
   * field reads as 0.
   */
  static double num (Object v) {
    if (v == null) return 0;
    if (v instanceof Number) return ((Number)v).doubleValue();
    if (v instanceof Data) return ((Data)v).toD();
    try { return Double.parseDouble(v.toString().trim()); } catch (NumberFormatException e) { return 0; }
  }

  static double[][] toPolygons (Object v) {
    // Arrays are kept as given, not copied.
    if (v instanceof double[][]) return (double[][])v;
    if (v instanceof double[]) return new double[][]{(double[])v};
    if (v instanceof Data) return new double[][]{((Data)v).castD(true)};
    // Tables are flattened, nested ones too, in key order. Entries that give null are skipped.
    if (v instanceof Table) {
      Table t = (Table)v;
      List<double[]> l = new ArrayList<double[]>();
      for (String k : t.getKeys()) {
        double[][] p = toPolygons(t.get(k));
        if (p != null) for (double[] a : p) l.add(a);
      }
      return l.toArray(new double[l.size()][]);
    }
    return null;
  }

  @Override
  public String toString() { return "Vehicle " + location + " points=" + points.keySet(); }
}
