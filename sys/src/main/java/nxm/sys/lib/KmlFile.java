/*
 * Reads the placemarks of a KML text file with regular expressions and gives it the fixed plot
 * settings of a file with no timeline. getPlacemarks reads the whole text once on its first call,
 * cuts out each Placemark element and turns its coordinates into a flat array of numbers. It keeps
 * the list for every later call.
 */
package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nxm.sys.inc.MidasReference;
import nxm.sys.inc.PlotFile;
import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerUtil;

/**
 * A KML (keyhole markup) file. Its placemarks are read as named lists of longitude, latitude and
 * altitude coordinates; the plot layer is the one registered for KmlFile in the layer registry.
 */
public class KmlFile extends TextFile implements PlotFile {

  /**
   * DOTALL lets a body span lines, and the reluctant .*? ends each match at the first closing tag,
   * so two placemarks on one line give two matches.
   */
  private static final Pattern PLACEMARK = Pattern.compile("<Placemark[^>]*>(.*?)</Placemark>", Pattern.DOTALL);
  private static final Pattern NAME = Pattern.compile("<name>(.*?)</name>", Pattern.DOTALL);
  private static final Pattern COORDS = Pattern.compile("<coordinates>(.*?)</coordinates>", Pattern.DOTALL);

  /** A placemark: a name and its coordinates (lon,lat,alt triples). */
  public static class Placemark {
    public final String name;
    public final double[] coords;
    Placemark (String name, double[] coords) { this.name = name; this.coords = coords; }
  }

  private List<Placemark> placemarks;

  /** Creates a KML file of the given name. */
  public KmlFile (MidasReference ref, Object filename) {
    super(ref, filename);
  }

  /** Returns the placemarks of the file. */
  public List<Placemark> getPlacemarks() {
    if (placemarks == null) {
      placemarks = new ArrayList<Placemark>();
      // The result is cached in placemarks, so later calls do not read the file again and do not
      // see changes to it.
      Matcher m = PLACEMARK.matcher(readAll());
      while (m.find()) {
        String body = m.group(1);
        Matcher n = NAME.matcher(body);
        // A placemark without a name element gets the empty name.
        String name = n.find()? n.group(1).trim() : "";
        Matcher c = COORDS.matcher(body);
        List<Double> v = new ArrayList<Double>();
        // Every coordinates element in one placemark is appended to the same array.
        while (c.find()) {
          for (String tuple : c.group(1).trim().split("\\s+")) {
            if (tuple.isEmpty()) continue;
            String[] p = tuple.split(",");
            // Each tuple gives exactly three values: "10.5,20" yields 10.5, 20, 0.0, and fields
            // after the third are dropped. Text that is not a number throws NumberFormatException.
            for (int i=0; i<3; i++) v.add((i < p.length)? Double.parseDouble(p[i]) : 0.0);
          }
        }
        double[] a = new double[v.size()];
        for (int i=0; i<a.length; i++) a[i] = v.get(i);
        placemarks.add(new Placemark(name, a));
      }
    }
    return placemarks;
  }

  @Override
  public Layer getLayer() { return LayerUtil.getFunction(KmlFile.class).apply(this); }

  @Override public void connect (int mode) { }
  @Override public int getMode() { return 3; }
  @Override public int getType() { return 0; }
  @Override public String getFormat() { return "VD"; }
  @Override public double getStart() { return 0; }
  @Override public double getDelta() { return 1; }
  @Override public int getUnits() { return 0; }
  @Override public double getXStart() { return 0; }
  @Override public double getXDelta() { return 1; }
  @Override public int getXUnits() { return 0; }
  @Override public int getXFrame() { return 0; }
  @Override public double getYStart() { return 0; }
  @Override public double getYDelta() { return 1; }
  @Override public int getYUnits() { return 0; }
  @Override public int getYFrame() { return 0; }
  /**
   * Start 0 and delta 1 make time equal to the offset.
   */
  @Override public double getTimeAt (double offset) { return offset; }
  @Override public Data getDataBuffer (int size) { return new Data("VD", size); }

  @Override
  public String getMimeType() { return "application/vnd.google-earth.kml+xml"; }

  @Override
  public String toString() { return "KmlFile : " + getURL(); }
}
