package nxm.sys.lib;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import nxm.sys.inc.MapKBT;
import nxm.sys.inc.MidasReference;

/**
 * An XML text file, and the conversions between XML and tables, maps and data files.
 * <p>
 * XML to table: the children of an element become keys of its table (in upper case), attributes
 * become keys too, and an element with only text becomes a value. Repeated names get the
 * duplicate key delimiter and a count (NAME, NAME_2, NAME_3 with delimiter "_" and base 1); the
 * text of an element that also has children or attributes goes under the CDATA name.
 */
public class XmlFile extends TextFile {

  /** Options of XML to table conversions. */
  public static enum Xml2TblConversionOptions {
    /** Leave out text that is only white space, and trim text values. */
    Compression,
    /** Put the name of the root element in the key ROOTNAME. */
    IncludeRootName
  }

  private static final boolean dotKeyFixEnabled = true;

  /** Creates an XML file of the given name. */
  public XmlFile (MidasReference ref, Object filename) {
    super(ref, filename);
  }

  @Override
  public String getMimeType() { return "text/xml"; }

  /** Are keys with dots to be checked (see Table.hasDotsInKeys) after XML conversions? */
  public static boolean getDotKeyFixEnabled() { return dotKeyFixEnabled; }

  //----------------------------------------------------------------------------
  // Parsing
  //----------------------------------------------------------------------------

  private static Element parse (String xml) {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(false);
      f.setExpandEntityReferences(false);
      // Any document with a DOCTYPE declaration fails to parse and ends in the MidasException
      // below.
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder b = f.newDocumentBuilder();
      b.setErrorHandler(null);
      // Trimmed because an XML declaration must be the very first text, so leading white space
      // would make parsing fail.
      Document d = b.parse(new InputSource(new StringReader(xml.trim())));
      return d.getDocumentElement();
    }
    catch (Exception e) {
      throw new MidasException("Unable to parse XML: " + e.getMessage(), e);
    }
  }

  private static String readFile (TextFile tf) {
    boolean close = false;
    // Only a file opened here is closed here; an open file is read from its current state and left
    // open.
    if (!tf.isOpen()) { tf.open(BaseFile.INPUT); close = true; }
    String s = tf.readAll();
    if (close) tf.close();
    return s;
  }

  /** Converts XML text to a table (delimiter "_", CDATA name "CDATA", base 1, no options). */
  public static Table fastXmlToTable (String xml) {
    return fastXmlToTable(xml, "_", "CDATA", 1, MaskValue.forType(Xml2TblConversionOptions.class));
  }

  /**
   * Converts XML text to a table.
   * @param xml   the XML text
   * @param delim the delimiter put between a repeated name and its count
   * @param cname the key of the text of elements that also have children or attributes
   * @param start the count of the first of repeated names (the first keeps the plain name)
   * @param opts  conversion options
   */
  public static Table fastXmlToTable (String xml, String delim, String cname, int start,
      MaskValue<Xml2TblConversionOptions> opts) {
    Element root = parse(xml);
    boolean comp = opts != null && opts.isSet(Xml2TblConversionOptions.Compression);
    Object v = toValue(root, delim, cname, start, comp);
    Table t;
    if (v instanceof Table) t = (Table)v;
    else { t = new Table(); t.put(root.getTagName().toUpperCase(), v); }
    // Put last, so it replaces any attribute or child named ROOTNAME.
    if (opts != null && opts.isSet(Xml2TblConversionOptions.IncludeRootName)) t.put("ROOTNAME", root.getTagName().toUpperCase());
    return t;
  }

  /** Converts an XML file to a table (see {@link #fastXmlToTable(String)}). */
  public static Table fastXmlFileToTable (TextFile tf) {
    return fastXmlToTable(readFile(tf));
  }

  /** Converts an XML file to a table (see {@link #fastXmlToTable(String,String,String,int,MaskValue)}). */
  public static Table fastXmlFileToTable (TextFile tf, String delim, String cname, int start,
      MaskValue<Xml2TblConversionOptions> opts) {
    return fastXmlToTable(readFile(tf), delim, cname, start, opts);
  }

  private static Object toValue (Element e, String delim, String cname, int start, boolean comp) {
    NamedNodeMap attrs = e.getAttributes();
    NodeList kids = e.getChildNodes();
    StringBuilder text = new StringBuilder();
    Table t = new Table();
    Map<String,Integer> counts = new LinkedHashMap<String,Integer>();
    boolean hasChild = false;
    for (int i=0; i<attrs.getLength(); i++) {
      Node a = attrs.item(i);
      // Attributes go in first, so a child element with the same upper-case name replaces the
      // attribute value.
      t.put(a.getNodeName().toUpperCase(), a.getNodeValue());
    }
    for (int i=0; i<kids.getLength(); i++) {
      Node n = kids.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        hasChild = true;
        String name = ((Element)n).getTagName().toUpperCase();
        // The first occurrence gets start, then start+1 and so on. With start 1: ITEM, ITEM_2,
        // ITEM_3. With start 0: ITEM, ITEM_1, ITEM_2.
        int c = counts.getOrDefault(name, start - 1) + 1;
        counts.put(name, c);
        String key = (c == start)? name : name + delim + c;
        t.put(key, toValue((Element)n, delim, cname, start, comp));
      }
      else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        text.append(n.getNodeValue());
      }
    }
    String s = comp? text.toString().trim() : text.toString();
    // A leaf's text is trimmed whether or not Compression is set; an empty element gives "".
    if (!hasChild && attrs.getLength() == 0) return comp? s : s.trim();
    // Text that is only white space is never stored. Compression only decides whether the stored
    // text is trimmed.
    if (s.trim().length() > 0) t.put(cname, s);
    return t;
  }

  /** Converts XML text to a map (elements as nested maps, repeated names as lists). */
  public static MapKBT fromXML (String xml) {
    Element root = parse(xml);
    MapKBT m = new MapKBT.AbstractMapKBT(() -> new LinkedHashMap<String,Object>());
    m.put(root.getTagName(), toMapValue(root));
    // Put after the root entry, so a root named ROOTNAME is replaced.
    m.put("ROOTNAME", root.getTagName());
    return m;
  }

  @SuppressWarnings("unchecked")
  private static Object toMapValue (Element e) {
    NamedNodeMap attrs = e.getAttributes();
    NodeList kids = e.getChildNodes();
    Map<String,Object> m = new LinkedHashMap<String,Object>();
    StringBuilder text = new StringBuilder();
    // Unlike the table form, names keep their case here.
    for (int i=0; i<attrs.getLength(); i++) m.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
    for (int i=0; i<kids.getLength(); i++) {
      Node n = kids.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        String name = ((Element)n).getTagName();
        Object v = toMapValue((Element)n);
        // An attribute and a child of the same name also merge into one list, attribute first.
        Object old = m.get(name);
        if (old == null) m.put(name, v);
        else if (old instanceof java.util.List) ((java.util.List<Object>)old).add(v);
        else {
          // The second occurrence turns the single value into a list; later ones are appended to
          // it.
          java.util.List<Object> l = new java.util.ArrayList<Object>();
          l.add(old); l.add(v);
          m.put(name, l);
        }
      }
      else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        text.append(n.getNodeValue());
      }
    }
    String s = text.toString().trim();
    // An element with no attributes and no children gives its trimmed text.
    if (m.isEmpty()) return s;
    if (s.length() > 0) m.put("CDATA", s);
    return new MapKBT.AbstractMapKBT(m);
  }

  /** Converts XML text into the given table (duplicate key delimiter "_"). */
  public static void fromXML (String xml, Table output) {
    fromXML(xml, output, "_");
  }

  /** Converts XML text into the given table, with the given duplicate key delimiter. */
  public static void fromXML (String xml, Table output, String duplicateKeyDelim) {
    Table t = fastXmlToTable(xml, duplicateKeyDelim, "CDATA", 1, MaskValue.forType(Xml2TblConversionOptions.class));
    // Parsed a second time only to get the root name for the output key.
    Element root = parse(xml);
    output.put(root.getTagName().toUpperCase(), t);
  }

  /**
   * Makes a table from the tokens of one tag line such as {@code <item = foo>} (NAME=item,
   * VALUE=foo) or {@code <item id="foo" n="2">} (NAME=item and the attributes).
   */
  public static Table makeXMLTableFromLine (StringTokenizer st) {
    // Tokens are joined by single spaces, so the spacing between them in the source line is not
    // kept.
    StringBuilder sb = new StringBuilder();
    while (st.hasMoreTokens()) {
      if (sb.length() > 0) sb.append(' ');
      sb.append(st.nextToken());
    }
    String line = sb.toString().trim();
    if (line.startsWith("<")) line = line.substring(1);
    if (line.endsWith("/>")) line = line.substring(0, line.length()-2);
    else if (line.endsWith(">")) line = line.substring(0, line.length()-1);
    line = line.trim();
    Table t = new Table();
    int sp = 0;
    while (sp < line.length() && !Character.isWhitespace(line.charAt(sp)) && line.charAt(sp) != '=') sp++;
    t.put("NAME", line.substring(0, sp));
    String rest = line.substring(sp).trim();
    if (rest.startsWith("=")) {
      t.put("VALUE", StringUtil.stripQuotes(rest.substring(1).trim()));
      return t;
    }
    // An attribute name starts with a letter or '_'. A value is quoted text or runs to the next
    // white space.
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("([A-Za-z_][\\w.:-]*)\\s*=\\s*(\"[^\"]*\"|'[^']*'|\\S+)").matcher(rest);
    while (m.find()) {
      String v = m.group(2);
      // Quotes are removed only when the same kind is at both ends.
      if ((v.startsWith("\"") && v.endsWith("\"")) || (v.startsWith("'") && v.endsWith("'"))) v = v.substring(1, v.length()-1);
      t.put(m.group(1).toUpperCase(), v);
    }
    return t;
  }

  //----------------------------------------------------------------------------
  // Writing
  //----------------------------------------------------------------------------

  /**
   * Converts a table to XML text under a main element.
   * @param table    the table
   * @param mainKey  the name of the outer element
   * @param delim    the duplicate key delimiter (a count after it is dropped from element names)
   * @param cname    the key whose value is written as element text
   * @param comp     write scalar values as attributes instead of elements
   * @param newLines put each element on its own indented line
   */
  public static String fastTableToXml (Table table, String mainKey, String delim, String cname,
      boolean comp, boolean newLines) {
    StringBuilder sb = new StringBuilder();
    write(sb, mainKey, table, delim, cname, comp, newLines, 0);
    return sb.toString();
  }

  /** Writes a table as XML to a text file (see {@link #fastTableToXml}). */
  public static void fastTableToXmlFile (TextFile tf, Table table, String mainKey, String delim,
      String cname, boolean comp, boolean newLines) {
    boolean close = false;
    // Only a file opened here is closed here.
    if (!tf.isOpen()) { tf.open(BaseFile.OUTPUT); close = true; }
    tf.write(fastTableToXml(table, mainKey, delim, cname, comp, newLines));
    // The trailing newline is only written in multi-line form.
    if (newLines) tf.write("\n");
    if (close) tf.close();
  }

  private static String elementName (String key, String delim) {
    if (delim != null && delim.length() > 0) {
      int i = key.lastIndexOf(delim);
      // "NAME_2" becomes "NAME", and a key that is only digits after the delimiter loses them too.
      // "NAME_X" and "_2" (i == 0) are kept.
      if (i > 0 && key.substring(i + delim.length()).matches("[0-9]+")) key = key.substring(0, i);
    }
    return key;
  }

  private static void write (StringBuilder sb, String name, Object v, String delim, String cname,
      boolean comp, boolean nl, int depth) {
    // Two spaces per nesting level.
    String pad = nl? "  ".repeat(depth) : "";
    String el = elementName(name, delim);
    if (!(v instanceof Table)) {
      sb.append(pad).append('<').append(el).append('>').append(CsvFile.escape(String.valueOf(v)))
        .append("</").append(el).append('>');
      if (nl) sb.append('\n');
      return;
    }
    Table t = (Table)v;
    sb.append(pad).append('<').append(el);
    if (comp) {
      for (String k : t.getKeys()) {
        Object o = t.get(k);
        // Attribute names use the key as is, count suffix included, and the cname value is left
        // for the element text.
        if (!(o instanceof Table) && !k.equals(cname)) sb.append(' ').append(k).append("=\"").append(CsvFile.escape(String.valueOf(o))).append('"');
      }
    }
    sb.append('>');
    if (nl) sb.append('\n');
    // The cname text comes before all children, at the parent's indent.
    Object text = t.get(cname);
    if (text != null) {
      sb.append(pad).append(CsvFile.escape(text.toString()));
      if (nl) sb.append('\n');
    }
    for (String k : t.getKeys()) {
      if (k.equals(cname)) continue;
      Object o = t.get(k);
      // Scalars were already written as attributes above.
      if (comp && !(o instanceof Table)) continue;
      write(sb, k, o, delim, cname, comp, nl, depth+1);
    }
    sb.append(pad).append("</").append(el).append('>');
    if (nl) sb.append('\n');
  }

  //----------------------------------------------------------------------------
  // Files as XML
  //----------------------------------------------------------------------------

  /**
   * Returns the XML form of an open file: for a data file its header fields, keywords and data
   * (records as elements, other data as one VALUES element per element); for other files their
   * text. Options: OMITDATA=TRUE leaves the data out.
   */
  public static CharSequence fileToXml (BaseFile bf, Table options) {
    StringBuilder sb = new StringBuilder();
    // Any value whose text starts with T or t counts as true, e.g. TRUE, T, true.
    boolean omit = options != null && options.containsKey("OMITDATA") && String.valueOf(options.get("OMITDATA")).toUpperCase().startsWith("T");
    if (bf instanceof DataFile) {
      DataFile df = (DataFile)bf;
      sb.append("<BLUE>\n<HEADER TYPE=\"").append(df.getType()).append("\" FORMAT=\"").append(df.getFormat())
        .append("\" XSTART=\"").append(df.getXStart()).append("\" XDELTA=\"").append(df.getXDelta())
        .append("\" XUNITS=\"").append(df.getXUnits()).append("\" YSTART=\"").append(df.getYStart())
        .append("\" YDELTA=\"").append(df.getYDelta()).append("\" YUNITS=\"").append(df.getYUnits())
        .append("\" SUBSIZE=\"").append(df.getFrameSize()).append("\" TIMECODE=\"").append(df.getTimeCode()).append("\"/>\n");
      if (df.isRecordBased()) {
        sb.append("<RECORDS>\n");
        for (int i=0; i<df.getRecordDefCount(); i++) {
          sb.append("<RECORD NAME=\"").append(df.getRecName(i)).append("\" FORMAT=\"").append(df.getRecFormat(i)).append("\"/>\n");
        }
        sb.append("</RECORDS>\n");
      }
      sb.append("<KEYWORDS>\n");
      for (Map.Entry<String,Object> e : df.getKeywordsObject().getAll("EXT", false)) {
        sb.append("<KEYWORD NAME=\"").append(CsvFile.escape(e.getKey())).append("\" VALUE=\"")
          .append(CsvFile.escape(String.valueOf(e.getValue()))).append("\"/>\n");
      }
      sb.append("</KEYWORDS>\n");
      if (!omit) {
        sb.append("<DATA>\n");
        for (int i=0; i<(int)df.getSize(); i++) {
          if (df.isRecordBased()) {
            Table t = df.getDataTable((double)i);
            // Stops at the first record that gives no table.
            if (t == null) break;
            sb.append("<ROW");
            for (String k : t.getKeys()) {
              Object o = t.get(k);
              // An array [1.0, 2.5] is written as "1.0,2.5", the form xmlToFile splits back on
              // commas.
              String s = (o instanceof double[])? java.util.Arrays.toString((double[])o).replaceAll("[\\[\\] ]", "") : String.valueOf(o);
              sb.append(' ').append(k).append("=\"").append(CsvFile.escape(s)).append('"');
            }
            sb.append("/>\n");
          }
          else {
            Data d = df.getDataBuffer(1, (byte)'D');
            // One element is read per pass; a short read ends the data.
            if (df.read(d, (double)i, 1) <= 0) break;
            sb.append("<VALUES>");
            // Each element holds ape*spa values.
            int n = d.ape * d.spa;
            for (int j=0; j<n; j++) { if (j > 0) sb.append(','); sb.append(d.getD(j)); }
            sb.append("</VALUES>\n");
          }
        }
        sb.append("</DATA>\n");
      }
      sb.append("</BLUE>\n");
      return sb;
    }
    if (bf instanceof TextFile) {
      sb.append("<TEXT>").append(CsvFile.escape(((TextFile)bf).readAll())).append("</TEXT>\n");
      return sb;
    }
    sb.append("<FILE NAME=\"").append(CsvFile.escape(bf.getURL())).append("\" SIZE=\"").append((long)bf.getSize()).append("\"/>\n");
    return sb;
  }

  /** Writes a data file from its XML form (see {@link #fileToXml}). */
  public static void xmlToFile (String xml, DataFile df, Table options) {
    Element root = parse(xml);
    Element h = first(root, "HEADER");
    if (h != null) {
      // Parsed as a double and cast, so "1000.0" is accepted as well as "1000".
      if (h.hasAttribute("TYPE")) df.setType((int)Double.parseDouble(h.getAttribute("TYPE")));
      // FORMAT "NH" is not applied and the file keeps its current format.
      if (h.hasAttribute("FORMAT") && !h.getAttribute("FORMAT").equals("NH")) df.setFormat(h.getAttribute("FORMAT"));
      // A SUBSIZE of zero or less leaves the frame size unchanged.
      if (h.hasAttribute("SUBSIZE") && Integer.parseInt(h.getAttribute("SUBSIZE")) > 0) df.setFrameSize(Integer.parseInt(h.getAttribute("SUBSIZE")));
      if (h.hasAttribute("XSTART")) df.setXStart(Double.parseDouble(h.getAttribute("XSTART")));
      if (h.hasAttribute("XDELTA")) df.setXDelta(Double.parseDouble(h.getAttribute("XDELTA")));
      if (h.hasAttribute("XUNITS")) df.setXUnits((int)Double.parseDouble(h.getAttribute("XUNITS")));
      if (h.hasAttribute("YSTART")) df.setYStart(Double.parseDouble(h.getAttribute("YSTART")));
      if (h.hasAttribute("YDELTA")) df.setYDelta(Double.parseDouble(h.getAttribute("YDELTA")));
      if (h.hasAttribute("YUNITS")) df.setYUnits((int)Double.parseDouble(h.getAttribute("YUNITS")));
      if (h.hasAttribute("TIMECODE")) df.setTimeCode(Double.parseDouble(h.getAttribute("TIMECODE")));
    }
    Element recs = first(root, "RECORDS");
    if (recs != null) {
      StringBuilder sb = new StringBuilder();
      NodeList l = recs.getElementsByTagName("RECORD");
      for (int i=0; i<l.getLength(); i++) {
        Element r = (Element)l.item(i);
        if (sb.length() > 0) sb.append(',');
        sb.append(r.getAttribute("NAME")).append('|').append(r.getAttribute("FORMAT"));
      }
      // Record definitions are joined as "NAME|FORMAT,NAME|FORMAT".
      df.setSubRecords(sb.toString());
    }
    // Header fields and record layout must be set before opening; keywords and data go in after.
    df.open(BaseFile.OUTPUT);
    Element kw = first(root, "KEYWORDS");
    if (kw != null) {
      NodeList l = kw.getElementsByTagName("KEYWORD");
      for (int i=0; i<l.getLength(); i++) {
        Element k = (Element)l.item(i);
        df.getKeywordsObject().put(k.getAttribute("NAME"), k.getAttribute("VALUE"));
      }
    }
    Element data = first(root, "DATA");
    if (data != null) {
      NodeList kids = data.getChildNodes();
      for (int i=0; i<kids.getLength(); i++) {
        // Skips the white-space text between the child elements.
        if (kids.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
        Element e = (Element)kids.item(i);
        if (e.getTagName().equals("ROW")) {
          Table t = new Table();
          NamedNodeMap a = e.getAttributes();
          for (int j=0; j<a.getLength(); j++) {
            String s = a.item(j).getNodeValue();
            Object v = s;
            // A comma after the first character makes a double array, e.g. "1.0,2.5" gives
            // {1.0,2.5}. A one-element array written as "1.0" comes back as a Double, and any part
            // that is not a number keeps the whole value as text.
            if (s.indexOf(',') > 0) {
              String[] p = s.split(",");
              double[] d = new double[p.length];
              try { for (int k=0; k<p.length; k++) d[k] = Double.parseDouble(p[k]); v = d; } catch (NumberFormatException x) { v = s; }
            }
            else {
              try { v = Double.valueOf(s); } catch (NumberFormatException x) { v = s; }
            }
            t.put(a.item(j).getNodeName(), v);
          }
          df.writeDataTable(t);
        }
        else if (e.getTagName().equals("VALUES")) {
          String[] p = e.getTextContent().trim().split(",");
          Data d = df.getDataBuffer(1, (byte)'D');
          // Values past ape*spa are ignored, and missing ones leave the buffer as it was.
          for (int k=0; k<p.length && k<d.ape*d.spa; k++) d.setD(k, Double.parseDouble(p[k].trim()));
          df.write(d, 1);
        }
      }
    }
    df.close();
  }

  /** Writes a data file from an XML text file (see {@link #xmlToFile(String,DataFile,Table)}). */
  public static void xmlToFile (TextFile tf, DataFile df, Table options) {
    xmlToFile(readFile(tf), df, options);
  }

  private static Element first (Element root, String name) {
    // This searches the whole subtree in document order, so a nested element of this name is found
    // when it comes first.
    NodeList l = root.getElementsByTagName(name);
    return (l.getLength() > 0)? (Element)l.item(0) : null;
  }
}
