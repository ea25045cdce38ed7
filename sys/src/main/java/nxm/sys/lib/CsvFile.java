package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.MidasReference;

/**
 * A comma separated values file: a first line of column names, then one row a line. Fields may
 * be quoted with '"' (a doubled quote stands for a quote). Numeric fields read as Double.
 */
public class CsvFile extends TextFile implements CsvFileModSwapInterface {

  private String[] columns;
  private List<Object[]> rows;

  /** Creates a CSV file of the given name. */
  public CsvFile (MidasReference ref, Object filename) {
    super(ref, filename);
  }

  /** Splits one CSV line into fields. */
  private static String[] splitLine (String line) {
    List<String> out = new ArrayList<String>();
    StringBuilder sb = new StringBuilder();
    boolean q = false;
    for (int i=0; i<line.length(); i++) {
      char c = line.charAt(i);
      if (q) {
        if (c == '"') {
          if (i+1 < line.length() && line.charAt(i+1) == '"') { sb.append('"'); i++; }
          else q = false;
        }
        else sb.append(c);
      }
      else if (c == '"') q = true;
      else if (c == ',') { out.add(sb.toString()); sb.setLength(0); }
      else sb.append(c);
    }
    // The last field is always added, so a trailing comma yields a final empty field.
    out.add(sb.toString());
    return out.toArray(new String[out.size()]);
  }

  private void load() {
    // Parses once on first use; every later call reuses the parsed rows.
    if (rows != null) return;
    rows = new ArrayList<Object[]>();
    String line = read();
    while (line != null && line.trim().isEmpty()) line = read();
    // A file with no header has zero columns and no rows.
    if (line == null) { columns = new String[0]; return; }
    // Carriage returns are dropped so CRLF lines leave no '\r' in the last field.
    columns = splitLine(line.replace("\r", ""));
    for (int i=0; i<columns.length; i++) columns[i] = columns[i].trim();
    while ((line = read()) != null) {
      line = line.replace("\r", "");
      if (line.trim().isEmpty()) continue;
      String[] f = splitLine(line);
      // Every row holds exactly one value per column: missing fields become "" and extra fields
      // are dropped.
      Object[] r = new Object[columns.length];
      for (int i=0; i<columns.length; i++) {
        String s = (i < f.length)? f[i].trim() : "";
        Object v = s;
        // A non-empty field that parses as a double becomes a Double; anything else stays the
        // trimmed text, and an empty field stays "".
        try { if (s.length() > 0) v = Double.valueOf(s); } catch (NumberFormatException e) { v = s; }
        r[i] = v;
      }
      rows.add(r);
    }
  }

  /** Returns the number of rows. */
  @Override
  public double getNumberOfRows() { load(); return rows.size(); }

  /** Returns row i as a table of column name to value, or null. */
  @Override
  public Table getDataTable (double offset) {
    load();
    // The offset is truncated to an int, so 1.7 reads row 1.
    if (offset < 0 || offset >= rows.size()) return null;
    Object[] r = rows.get((int)offset);
    Table t = new Table();
    for (int i=0; i<columns.length; i++) t.put(columns[i], r[i]);
    return t;
  }

  /** Returns the whole file as a table of rows keyed "1", "2", ... */
  public Table toTable() {
    load();
    Table t = new Table();
    // Keys are 1-based: row 0 is stored under "1".
    for (int i=0; i<rows.size(); i++) t.put(Integer.toString(i+1), getDataTable(i));
    return t;
  }

  /** Returns the rows as XML elements, one &lt;ROW&gt; per row with one element per column. */
  public String toXmlBrief (int indent) {
    load();
    String pad = " ".repeat(Math.max(0, indent));
    StringBuilder sb = new StringBuilder();
    for (Object[] r : rows) {
      sb.append(pad).append("<ROW>");
      for (int i=0; i<columns.length; i++) {
        // Characters outside letters, digits, '_', '.' and '-' become '_', e.g. "Freq (Hz)" gives
        // tag "Freq__Hz_".
        String tag = columns[i].replaceAll("[^A-Za-z0-9_.-]", "_");
        sb.append('<').append(tag).append('>').append(escape(String.valueOf(r[i]))).append("</").append(tag).append('>');
      }
      sb.append("</ROW>\n");
    }
    // Drops the newline after the last row.
    if (sb.length() > 0) sb.setLength(sb.length()-1);
    return sb.toString();
  }

  static String escape (String s) {
    // '&' is replaced first so the '&' of the entities added afterwards is not escaped again.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  @Override
  public Table getRecordDefs() {
    load();
    Table t = new Table();
    for (int i=0; i<columns.length; i++) t.put(columns[i], getRecordDef(i));
    return t;
  }

  @Override
  public Table getRecordDef (int i) {
    load();
    Table t = new Table();
    t.put("NAME", columns[i]);
    // The format is judged from the first row only: a Double there gives "SD", otherwise, or with
    // no rows, "1A".
    boolean num = !rows.isEmpty() && rows.get(0)[i] instanceof Double;
    t.put("FORMAT", num? "SD" : "1A");
    return t;
  }

  @Override
  public int getRecordDefCount() { load(); return columns.length; }

  // PlotFile: the rows are the elements of a record-like file
  @Override public void connect (int mode) { }
  @Override public int getMode() { return 3; }
  @Override public int getType() { return 3000; }
  @Override public String getFormat() { return "NH"; }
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
  @Override public double getTimeAt (double offset) { return offset; }
  @Override public Data getDataBuffer (int size) { return new Data("SD", size); }

  @Override
  public String toString() { return "CsvFile : " + getURL(); }
}
