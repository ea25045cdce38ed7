package nxm.sys.lib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nxm.sys.inc.Constants;
import nxm.sys.inc.Keyable;
import nxm.sys.inc.MidasReference;

/**
 * The path of an object: a time ordered list of states (time, position, velocity and
 * acceleration), held in ECR meters, meters/second and meters/second^2.
 *
 * <p>A state vector comes from a state vector data file (type 5000/5001 records TIME, POS, VEL and
 * ACC, or without TIME at the times of the file's x axis; positions in the file's
 * REFERENCE_FRAME, ECR or ECI), from state vector keywords of a file (see {@link Position.SVMode})
 * or from single values (setCar, setGeo, setVel). States between the known ones are found by
 * cubic Hermite interpolation of position and velocity; before the first or after the last one
 * the nearest state is carried on with its velocity.</p>
 *
 * <p>Keys (for KeyObject.setKeys and setKey): X, Y, Z (ECR position), VX, VY, VZ (velocity),
 * ALT, LAT, LON (geodetic position), TIME (time of a single state).</p>
 */
public class StateVector implements Keyable, Constants {

  /** One state */
  private static final class State {
    Time t;
    final double[] pos = new double[3], vel = new double[3], acc = new double[3];
  }

  /**
   * Kept in the order read. getState's binary search needs them in ascending time.
   */
  private final List<State> states = new ArrayList<>();
  private Transform transform = Transform.toTransform("ECR");
  private String source = "";

  private static final String[] KEYS = {"X","Y","Z","VX","VY","VZ","ALT","LAT","LON","TIME"};

  public StateVector () { }

  /**
   * Reads a state vector data file.
   * @param ref the Midas context (a Midas or a command)
   * @param file the file name (a String or FileName)
   */
  public StateVector (MidasReference ref, Object file) {
    setFile(ref, file, 0, null);
  }

  /**
   * Reads the state vector of a file: its records, or with mode set the keywords of that layout.
   * @param ref the Midas context
   * @param file the file name
   * @param flags flags to open the file with
   * @param mode null for the records of a state vector file, else the keyword layout
   */
  public void setFile (MidasReference ref, Object file, int flags, Position.SVMode mode) {
    // The file's states replace the old ones. source is set even if opening the file fails.
    states.clear();
    source = String.valueOf(file);
    DataFile df = new DataFile(ref, file, "", "", flags);
    df.open();
    if (!df.isOpen) throw new MidasException("State vector file " + file + " not found");
    try {
      transform = new Transform(df);
      if (mode == null) readRecords(df);
      else readKeywords(df, mode);
    }
    finally {
      df.close();
    }
  }

  private void readRecords (DataFile df) {
    boolean hasTime = df.findRec("TIME") >= 0;
    boolean eci = transform.getName().equals("ECI");
    boolean geo = isGeodetic(df);
    Time base = df.getTime();
    double delta = df.getXDelta();
    // A record's time is tc plus its x value; e.g. a time code of 1000 s and an x start of 10 give
    // tc = 990, so TIME 15 becomes 1005.
    double tc = base.getSec() - df.getXStart();
    int n = (int)df.getSize();
    for (int i = 0; i < n; i++) {
      Table row = df.getDataTable((double)i);
      // A missing row ends the read early, leaving fewer states than getSize.
      if (row == null) break;
      State s = new State();
      if (hasTime) {
        Object o = row.get("TIME");
        if (o instanceof Time) s.t = (Time)o;
        else {
          double v = Convert.o2d(o);
          // relative times count from the file's time code
          s.t = (tc != 0 && Math.abs(v) < 1e8)? new Time(tc).addSec(v) : new Time(v);
        }
      }
      else s.t = new Time(base).addSec(i*delta);
      get3(row.get("POS"), s.pos);
      // Geodetic positions become Cartesian before any frame change.
      if (geo) Transform.geo2car(s.pos, 1, 1);   // (alt, lat, lon) as toFileEntries writes it
      get3(row.get("VEL"), s.vel);
      get3(row.get("ACC"), s.acc);
      if (eci) {
        Transform.eci2ecr(s.pos, s.vel, s.t);
        // The rotation is about the z axis, so only the x and y acceleration terms change.
        Transform.eci2ecr(s.acc, null, s.t);   // less 2 w x v + w x (w x r)
        s.acc[0] += 2*EARTH_ANGULAR_VELOCITY*s.vel[1] + EARTH_ANGULAR_VELOCITY*EARTH_ANGULAR_VELOCITY*s.pos[0];
        s.acc[1] += -2*EARTH_ANGULAR_VELOCITY*s.vel[0] + EARTH_ANGULAR_VELOCITY*EARTH_ANGULAR_VELOCITY*s.pos[1];
      }
      else if (transform.getName().startsWith("TOP")) top(s.pos, s.vel, s.acc, transform, false);   // held in ECR, as row() turns them back
      states.add(s);
    }
  }

  /** @return true if the POS records of the file are GEODETIC (alt, lat, lon) */
  private static boolean isGeodetic (DataFile df) {
    return "GEODETIC".equalsIgnoreCase(df.getRecordDefs().getS("POS.TYPE", ""));
  }

  /** Turns a position, velocity and acceleration (as the points p, p+v, p+a) from ECR into the
   *  TOP frame f, or back, in place. */
  private static void top (double[] p, double[] v, double[] a, Transform f, boolean toTop) {
    // Vectors are mapped as the points p+v and p+a. After the mapping, subtracting the mapped p
    // gives the vectors back.
    double[] pv = {p[0], p[1], p[2], p[0]+v[0], p[1]+v[1], p[2]+v[2], p[0]+a[0], p[1]+a[1], p[2]+a[2]};
    if (toTop) Transform.ecr2top(pv, 1, 3, f);
    else Transform.top2ecr(pv, 1, 3, f);
    for (int j = 0; j < 3; j++) { p[j] = pv[j]; v[j] = pv[3+j] - pv[j]; a[j] = pv[6+j] - pv[j]; }
  }

  private static void get3 (Object o, double[] v) {
    // Fewer than three values leave the rest unchanged (zero in a new State). Other types are
    // ignored.
    if (o instanceof Data) { Data d = (Data)o; for (int i = 0; i < 3 && i < d.size*d.ape*d.spa; i++) v[i] = d.getD(i); }
    else if (o instanceof double[]) { double[] d = (double[])o; System.arraycopy(d, 0, v, 0, Math.min(3, d.length)); }
  }

  private void readKeywords (DataFile df, Position.SVMode mode) {
    Keywords k = df.getKeywordsObject();
    State s = new State();
    Object t = k.get(prefix(mode) + "TIME");
    // Without a TIME keyword, the file's time is used.
    s.t = (t != null)? Time.toTime(t.toString().trim()) : df.getTime();
    if (mode == Position.SVMode.KeywordsLLA) {
      // LLA keywords carry no prefix except on TIME, and the velocity stays zero.
      double[] g = {k.getD("ALT", 0.0), k.getD("LAT", 0.0), k.getD("LON", 0.0)};
      Transform.geo2car(g, 1, 1);
      System.arraycopy(g, 0, s.pos, 0, 3);
    }
    else {
      get3(k.get(prefix(mode) + "POS"), s.pos);
      get3(k.get(prefix(mode) + "VEL"), s.vel);
      get3(k.get(prefix(mode) + "ACC"), s.acc);
      // Only position and velocity are converted from ECI.
      if (mode == Position.SVMode.KeywordsEph) Transform.eci2ecr(s.pos, s.vel, s.t);
    }
    states.add(s);
  }

  private static String prefix (Position.SVMode mode) {
    switch (mode) {
      case KeywordsEph:  return "EPH_";
      case KeywordsPlat: return "PLAT_";
      case KeywordsVec:  return "SV_";
      // Covers KeywordsLLA and any other mode.
      default:           return "LLA_";
    }
  }

  //--------------Single states-----------------

  private State single () {
    // Creates one state with a default Time when empty, so the setters have something to set. They
    // change only the first state.
    if (states.isEmpty()) { State s = new State(); s.t = new Time(); states.add(s); }
    return states.get(0);
  }

  /** Sets the position (ECR meters) of a single state */
  public void setCar (double x, double y, double z) {
    State s = single();
    s.pos[0] = x; s.pos[1] = y; s.pos[2] = z;
  }

  /** Sets the position of a single state from geodetic values (meters, degrees) */
  public void setGeo (double alt, double lat, double lon) {
    double[] g = {alt, lat, lon};
    Transform.geo2car(g, 1, 1);
    setCar(g[0], g[1], g[2]);
  }

  /** Sets the velocity (ECR meters/second) of a single state */
  public void setVel (double vx, double vy, double vz) {
    State s = single();
    s.vel[0] = vx; s.vel[1] = vy; s.vel[2] = vz;
  }

  @Override
  public String[] getKeys () { return KEYS.clone(); }

  @Override
  public Object getKey (String key) {
    // Keys read only the first state.
    if (states.isEmpty()) return null;
    State s = states.get(0);
    switch (key.toUpperCase()) {
      case "X": return s.pos[0];
      case "Y": return s.pos[1];
      case "Z": return s.pos[2];
      case "VX": return s.vel[0];
      case "VY": return s.vel[1];
      case "VZ": return s.vel[2];
      case "TIME": return s.t;
      case "ALT": case "LAT": case "LON": {
        double[] g = s.pos.clone();
        Transform.car2geo(g, 1, 1);
        return key.equalsIgnoreCase("ALT")? g[0] : key.equalsIgnoreCase("LAT")? g[1] : g[2];
      }
      default: return null;
    }
  }

  @Override
  public Object setKey (String key, Object value) {
    State s = single();
    String k = key.toUpperCase();
    // TIME is handled before the value is taken as a number.
    if (k.equals("TIME")) { s.t = Time.toTime(value); return value; }
    double v = Convert.o2d(value);
    switch (k) {
      case "X": s.pos[0] = v; break;
      case "Y": s.pos[1] = v; break;
      case "Z": s.pos[2] = v; break;
      case "VX": s.vel[0] = v; break;
      case "VY": s.vel[1] = v; break;
      case "VZ": s.vel[2] = v; break;
      case "ALT": case "LAT": case "LON": {
        // Converting to geodetic and back keeps the other two components, e.g. setting ALT leaves
        // LAT and LON.
        double[] g = s.pos.clone();
        Transform.car2geo(g, 1, 1);
        g[k.equals("ALT")? 0 : k.equals("LAT")? 1 : 2] = v;
        Transform.geo2car(g, 1, 1);
        System.arraycopy(g, 0, s.pos, 0, 3);
        break;
      }
      // An unknown key changes nothing, but single() may already have added a state.
      default: return null;
    }
    return value;
  }

  /** Same as setKey, for text values */
  public void setKey (String key, String value) {
    setKey(key, (Object)value);
  }

  //--------------Access-----------------

  /** @return the frame rows are written in by default */
  public Transform getTransform () { return transform; }

  public void setTransform (Transform t) { transform = t; }

  /** @return the time of the first state, or null if there is none */
  public Time getStartTime () {
    return states.isEmpty()? null : states.get(0).t;
  }

  /** @return the number of states */
  public int getSize () { return states.size(); }

  /**
   * The state at a time, by cubic Hermite interpolation of the known states (ECR).
   * @return {x, y, z, vx, vy, vz, ax, ay, az}
   */
  public double[] getState (Time t) {
    if (states.isEmpty()) throw new MidasException("Empty state vector " + source);
    double[] r = new double[9];
    State a = states.get(0);
    int n = states.size();
    // Outside the known span, or with one state, the value is extrapolated from the nearest end
    // with constant acceleration; e.g. pos 0, vel 10, acc 2 and dt 3 give pos 39 and vel 16.
    if (n == 1 || t.compareTo(a.t) <= 0 || t.compareTo(states.get(n-1).t) >= 0) {
      State s = (n == 1 || t.compareTo(a.t) <= 0)? a : states.get(n-1);
      double dt = (s.t == null)? 0 : t.diff(s.t);
      for (int j = 0; j < 3; j++) {
        r[j] = s.pos[j] + s.vel[j]*dt + 0.5*s.acc[j]*dt*dt;
        r[3+j] = s.vel[j] + s.acc[j]*dt;
        r[6+j] = s.acc[j];
      }
      return r;
    }
    // Keeps states[lo].t <= t < states[hi].t. Since t lies strictly inside the span, h > 0 when
    // the states are in time order.
    int lo = 0, hi = n - 1;
    while (hi - lo > 1) {
      int m = (lo + hi) >>> 1;
      if (states.get(m).t.compareTo(t) <= 0) lo = m; else hi = m;
    }
    State s0 = states.get(lo), s1 = states.get(hi);
    // The Hermite basis runs on u in [0,1], so velocities are scaled by h and the derivatives
    // divided by h and h². At u = 0.5: h00 = 0.5, h10 = 0.125, h01 = 0.5, h11 = -0.125.
    // Acceleration is the cubic's second derivative, not the stored acc.
    double h = s1.t.diff(s0.t);
    double u = t.diff(s0.t) / h;
    double u2 = u*u, u3 = u2*u;
    double h00 = 2*u3 - 3*u2 + 1, h10 = u3 - 2*u2 + u, h01 = -2*u3 + 3*u2, h11 = u3 - u2;
    double d00 = 6*u2 - 6*u, d10 = 3*u2 - 4*u + 1, d01 = -6*u2 + 6*u, d11 = 3*u2 - 2*u;
    double e00 = 12*u - 6, e10 = 6*u - 4, e01 = -12*u + 6, e11 = 6*u - 2;
    for (int j = 0; j < 3; j++) {
      double p0 = s0.pos[j], p1 = s1.pos[j], v0 = s0.vel[j]*h, v1 = s1.vel[j]*h;
      r[j]   = h00*p0 + h10*v0 + h01*p1 + h11*v1;
      r[3+j] = (d00*p0 + d10*v0 + d01*p1 + d11*v1) / h;
      r[6+j] = (e00*p0 + e10*v0 + e01*p1 + e11*v1) / (h*h);
    }
    return r;
  }

  /**
   * The state at an x value of a state vector file whose records (all of them) are in data.
   * @param df the open file (its record layout, time code and x axis are used)
   * @param time the x value (seconds from the file's time code, as its x axis counts them)
   * @param data the records of the file, as read into a buffer of the file
   * @param geodetic if set, the position is returned as longitude, latitude and altitude
   * @return {x, y, z, vx, vy, vz, ax, ay, az} (ECR) or {lon, lat, alt, vx, ...}
   */
  public static double[] getPosVelAccAtTime (DataFile df, double time, Data data, boolean geodetic) {
    StateVector sv = new StateVector();
    sv.transform = new Transform(df);
    // A record's time is base plus its x value.
    Time base = new Time(df.getTime().getSec() - df.getXStart());
    int ip = df.findRec("POS"), iv = df.findRec("VEL"), ia = df.findRec("ACC"), it = df.findRec("TIME");
    boolean geo = isGeodetic(df);
    int n = data.size;
    for (int i = 0; i < n; i++) {
      State s = new State();
      // Offsets are in bytes. Vector components are 8 bytes apart.
      int off = i*data.bpe;
      double x = (it >= 0)? data.unpackD(off + df.getRecOffset(it)) : df.getXStart() + i*df.getXDelta();
      s.t = new Time(base).addSec(x);
      for (int j = 0; j < 3; j++) {
        if (ip >= 0) s.pos[j] = data.unpackD(off + df.getRecOffset(ip) + 8*j);
        if (iv >= 0) s.vel[j] = data.unpackD(off + df.getRecOffset(iv) + 8*j);
        if (ia >= 0) s.acc[j] = data.unpackD(off + df.getRecOffset(ia) + 8*j);
      }
      if (geo) Transform.geo2car(s.pos, 1, 1);
      if (sv.transform.getName().equals("ECI")) {
        Transform.eci2ecr(s.pos, s.vel, s.t);
        Transform.eci2ecr(s.acc, null, s.t);   // less 2 w x v + w x (w x r)
        s.acc[0] += 2*EARTH_ANGULAR_VELOCITY*s.vel[1] + EARTH_ANGULAR_VELOCITY*EARTH_ANGULAR_VELOCITY*s.pos[0];
        s.acc[1] += -2*EARTH_ANGULAR_VELOCITY*s.vel[0] + EARTH_ANGULAR_VELOCITY*EARTH_ANGULAR_VELOCITY*s.pos[1];
      }
      sv.states.add(s);
    }
    double[] r = sv.getState(new Time(base).addSec(time));
    if (geodetic) {
      double[] g = {r[0], r[1], r[2]};
      Transform.car2geo(g, 1, 1);
      // car2geo gives (alt, lat, lon), reordered here to (lon, lat, alt).
      r[0] = g[2]; r[1] = g[1]; r[2] = g[0];
    }
    return r;
  }

  //--------------Output-----------------

  /** @return the record definitions of state vector rows: TIME (SD), POS, VEL and ACC (VD) */
  public Table toFileRecDefs () {
    Table t = new Table();
    t.put("TIME", FileUtil.recDef("TIME", "SD", null, 1, 0));
    t.put("POS", FileUtil.recDef("POS", "VD", null, 3, 0));
    t.put("VEL", FileUtil.recDef("VEL", "VD", null, 3, 0));
    t.put("ACC", FileUtil.recDef("ACC", "VD", null, 3, 0));
    return t;
  }

  /** @return one row (TIME as a Time, POS, VEL and ACC as 3-value buffers) for time t in frame f */
  private Table row (Time t, Transform f) {
    double[] s = getState(t);
    double[] p = {s[0], s[1], s[2]}, v = {s[3], s[4], s[5]}, a = {s[6], s[7], s[8]};
    String name = (f == null)? "ECR" : f.getName();
    // The terms use the ECR p and v, so they are added before p and v are converted.
    if (name.equals("ECI")) {
      // inertial acceleration: a + 2 w x v + w x (w x r)
      a[0] += -2*EARTH_ANGULAR_VELOCITY*v[1] - EARTH_ANGULAR_VELOCITY*EARTH_ANGULAR_VELOCITY*p[0];
      a[1] += 2*EARTH_ANGULAR_VELOCITY*v[0] - EARTH_ANGULAR_VELOCITY*EARTH_ANGULAR_VELOCITY*p[1];
      Transform.ecr2eci(a, null, t);
      Transform.ecr2eci(p, v, t);
    }
    else if (name.startsWith("TOP")) top(p, v, a, f, true);
    Table r = new Table();
    r.put("TIME", new Time(t));
    r.put("POS", new Data(p));
    r.put("VEL", new Data(v));
    r.put("ACC", new Data(a));
    return r;
  }

  /** The frame of rows asked for by name: ECR, the frame the states are held in, gives them in
   *  the frame of this state vector (getTransform), which a reader writes to the output with them */
  private Transform frame (String name) {
    if (name == null) return null;
    // ECR maps to this state vector's own frame.
    return name.equalsIgnoreCase("ECR")? transform : Transform.toTransform(name);
  }

  /** @return rows at the known states, in the named frame (ECR for this state vector's own, ECI) */
  public List<Table> toFileEntries (String frame) {
    List<Table> l = new ArrayList<>();
    Transform f = (frame == null)? transform : frame(frame);
    for (State s : states) l.add(row(s.t, f));
    return l;
  }

  /** @return rows at the times of the x axis of out (its size elements from its time), in its
   *  frame */
  public List<Table> toFileEntries (DataFile out) {
    List<Time> times = new ArrayList<>();
    Time base = out.getTime();
    // Times count from out's time code by its x delta.
    for (int i = 0; i < (int)out.getSize(); i++) times.add(new Time(base).addSec(i*out.getXDelta()));
    return toFileEntries(times, out);
  }

  /** @return rows at the given times, in the frame of out (or of this state vector for null);
   *  with POS.TYPE=GEODETIC in the records of out, POS is (alt, lat, lon) as car2geo gives it */
  public List<Table> toFileEntries (List<Time> times, DataFile out) {
    Transform f = (out == null)? transform : new Transform(out);
    boolean geo = (out != null) && isGeodetic(out);
    List<Table> l = new ArrayList<>();
    for (Time t : times) {
      Table r = row(t, f);
      if (geo) {
        double[] p = new double[3];
        // The geodetic conversion comes after the frame conversion in row.
        get3(r.get("POS"), p);
        Transform.car2geo(p, 1, 1);
        r.put("POS", new Data(p));
      }
      l.add(r);
    }
    return l;
  }

  /**
   * @param start the first time (null for the first state)
   * @param end the time to stop before (null for the last state, which is included)
   * @param dt the step (null for the times of the known states)
   * @param frame the frame (null for the frame of this state vector)
   * @return the rows
   */
  public List<Table> toFileEntries (Time start, Time end, Double dt, String frame) {
    Transform f = (frame == null)? transform : frame(frame);
    List<Table> l = new ArrayList<>();
    if (states.isEmpty()) return l;
    Time t0 = (start != null)? start : states.get(0).t;
    Time t1 = (end != null)? end : states.get(states.size()-1).t;
    if (dt == null) {
      // Known states from t0 up to t1; t1 is included only when end is null.
      for (State s : states)
        if (s.t.compareTo(t0) >= 0 && (end == null? s.t.compareTo(t1) <= 0 : s.t.compareTo(t1) < 0)) l.add(row(s.t, f));
      return l;
    }
    if (dt <= 0) throw new MidasException("State vector step must be positive: " + dt);
    for (long i = 0; ; i++) {
      // Each time is t0 + i*dt rather than a running sum, so rounding does not build up.
      Time t = new Time(t0).addSec(i*dt);
      int c = t.compareTo(t1);
      // A given end is excluded. With end null, the last state's time is included.
      if (c > 0 || (c == 0 && end != null)) break;
      l.add(row(t, f));
    }
    return l;
  }

  private Map<String,Object> keywords (Position.SVMode mode, DataFile df) {
    Map<String,Object> m = new LinkedHashMap<>();
    State s = single();
    String p = prefix(mode);
    m.put(p + "TIME", s.t.toString(12));
    double[] pos = s.pos.clone(), vel = s.vel.clone();
    if (mode == Position.SVMode.KeywordsLLA) {
      double[] g = pos.clone();
      Transform.car2geo(g, 1, 1);
      // LLA position keywords carry no prefix.
      m.put("ALT", g[0]); m.put("LAT", g[1]); m.put("LON", g[2]);
      return m;
    }
    // Ephemeris keywords are written in ECI; only platform keywords include acceleration.
    if (mode == Position.SVMode.KeywordsEph) Transform.ecr2eci(pos, vel, s.t);
    m.put(p + "POS", new Data(pos));
    m.put(p + "VEL", new Data(vel));
    if (mode == Position.SVMode.KeywordsPlat) m.put(p + "ACC", new Data(s.acc.clone()));
    return m;
  }

  /** @return ephemeris keywords (EPH_TIME, EPH_POS and EPH_VEL in ECI) of the first state */
  public Map<String,Object> toKeywordsEph () { return keywords(Position.SVMode.KeywordsEph, null); }

  /** @return LLA_TIME, ALT, LAT and LON keywords of the first state */
  public Map<String,Object> toKeywordsLLA (DataFile df) { return keywords(Position.SVMode.KeywordsLLA, df); }

  /** @return platform keywords (PLAT_TIME, PLAT_POS, PLAT_VEL, PLAT_ACC in ECR) of the first state */
  public Map<String,Object> toKeywordsPlat (DataFile df) { return keywords(Position.SVMode.KeywordsPlat, df); }

  /** @return vector keywords (SV_TIME, SV_POS, SV_VEL in ECR) of the first state */
  public Map<String,Object> toKeywordsVec () { return keywords(Position.SVMode.KeywordsVec, null); }

  @Override
  public String toString () {
    if (states.isEmpty()) return "StateVector[]";
    State s = states.get(0);
    return "StateVector[" + states.size() + " states" + (source.isEmpty()? "" : " from " + source)
           + ", first t=" + s.t + " pos=(" + s.pos[0] + "," + s.pos[1] + "," + s.pos[2]
           + ") vel=(" + s.vel[0] + "," + s.vel[1] + "," + s.vel[2] + ")]";
  }
}
