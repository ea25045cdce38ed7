/*
 * Implements the CONVERT primitive: open reads the CONV argument once, hands control to one
 * private converter chosen by that string, and returns. The converters cover text, table, XML,
 * HTML, CSV and JSON forms, KML built from state-vector and polygon files, and changes to a data
 * file's representation or element type, either copied or in place. They also cover image
 * rendering and state-vector reference-frame changes, interpolation and generation. Each converter
 * pulls its own inputs through the inherited argument reader MA and writes to a file, to a named
 * entry in the results table MR, or to the terminal through M. The table-to-XML, XML-to-table and
 * template-to-table helpers are also public and static, so other code can call them without
 * running the primitive.
 */
package nxm.sys.prim;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import nxm.sys.inc.LegacyMethod;
import nxm.sys.inc.MapKBT;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.CsvFile;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataFileHeader;
import nxm.sys.lib.FileName;
import nxm.sys.lib.FileUtil;
import nxm.sys.lib.FortranUtil;
import nxm.sys.lib.ImageFile;
import nxm.sys.lib.JsonUtilities;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Keywords;
import nxm.sys.lib.MFormat;
import nxm.sys.lib.MaskValue;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Results;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StateVector;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.Time;
import nxm.sys.lib.Transform;
import nxm.sys.lib.XmUtil;
import nxm.sys.lib.XmlFile;
import nxm.sys.libg.GraphicsUtil;
import nxm.sys.libg.MColor;

public class convert extends Primitive {
    /**
     * Suffix separators for tables that hold several children of the same name: the TBL2XML and
     * TBL2HTML paths default to "__", the XML2TAB and TAB2XML paths default to "_" when /DELIM is
     * not given.
     */
    private static final String DEF_DUPKEY_DELIM_TBL2XML = "__";
    private static final String DEF_DUPKEY_DELIM_TAB2XML = "_";

    /**
     * Prefix tests let a CONV value carry a suffix such as /S or /F, which the chosen converter
     * then looks for in the string it is given; exact tests match the whole value only. The tests
     * run top to bottom, so the first one that matches wins. VAX reaches the representation
     * converter as the padded name "VAX ", and any value not listed raises a MidasException naming
     * it.
     */
    @Override
    public int open() {
        String conv = MA.getS("CONV");

        if (conv.equals("T2B")) convertText2Blue1000or3000();
        else if (conv.startsWith("XML2TBL")) convertXMLText2Table(conv);
        else if (conv.startsWith("XML2TAB")) xmlToTable(conv);
        else if (conv.startsWith("TAB2XML")) tableToXML(conv);
        else if (conv.startsWith("TBL2XML")) convertTable2XMLText(conv);
        else if (conv.startsWith("XML2MAPKBT")) xmlToMapKBT(conv);
        else if (conv.startsWith("SV2KML")) convertStateVector2KML(conv);
        else if (conv.startsWith("POLY2KML")) convertPoly2KML(conv);
        else if (conv.startsWith("TEMPLATE2TBL")) convertTemplate2Table(conv);
        else if (conv.startsWith("MSGCFG2TBL")) genmsg(1);
        else if (conv.startsWith("MSGCFG2INC")) genmsg(2);
        else if (conv.startsWith("BBDEF2JAVA")) bbdef2java();
        else if (conv.startsWith("FSTRUCT2JAVA")) fstruct2java();
        else if (conv.startsWith("PLAT2BLUE")) convertPlatToBlue();
        else if (conv.startsWith("KWCONV")) convertKeywords();
        else if (conv.startsWith("BLUE2JSON")) convertBlueToJson();
        else if (conv.startsWith("BLUE2XML")) convertToXml(conv);
        else if (conv.startsWith("FILE2XML")) convertToXml(conv);
        else if (conv.startsWith("XML2BLUE")) convertXmlToBlue(conv);
        else if (conv.equals("TBL2HTML")) convertTable2HTMLText();
        else if (conv.equals("TXT2TBL")) convertText2Table();
        else if (conv.equals("TBL2TXT")) convertTable2Text();
        else if (conv.equals("TBL2B")) convertTable2BlueT3000();
        else if (conv.equals("BLUE2IMG")) convertBlue2Img();
        else if (conv.equals("XML2B")) convertXMLText2Blue();
        else if (conv.equals("CSV2TBL")) convertCSV("TABLE");
        else if (conv.equals("CSV2XML")) convertCSV("XML");
        else if (conv.equals("BLUE")) convertColor(conv);
        else if (conv.equals("GOLD")) convertColor(conv);
        else if (conv.equals("OPAL")) convertColor(conv);
        else if (conv.equals("IEEE")) convertRep(conv);
        else if (conv.equals("EEEI")) convertRep(conv);
        else if (conv.equals("VAX")) convertRep("VAX ");
        else if (conv.equals("PACKED")) convertType((byte) 'P');
        else if (conv.equals("BYTE")) convertType((byte) 'B');
        else if (conv.equals("INT")) convertType((byte) 'I');
        else if (conv.equals("LONG")) convertType((byte) 'L');
        else if (conv.equals("FLOAT")) convertType((byte) 'F');
        else if (conv.equals("DOUBLE")) convertType((byte) 'D');
        else if (conv.equals("ECI")) convertRefFrame("ECI", "CARTESIAN");
        else if (conv.equals("ECR")) convertRefFrame("ECR", "CARTESIAN");
        else if (conv.equals("TOP")) convertRefFrame("TOP", "CARTESIAN");
        else if (conv.equals("TOPOCENT")) convertRefFrame("TOPOCENT", "CARTESIAN");
        else if (conv.equals("CARTESIAN")) convertRefFrame(null, "CARTESIAN");
        else if (conv.equals("SPHERICAL")) convertRefFrame(null, "SPHERICAL");
        else if (conv.equals("CYLINDRIC")) convertRefFrame(null, "CYLINDRIC");
        else if (conv.equals("ELLIPSOID")) convertRefFrame(null, "ELLIPSOID");
        else if (conv.equals("GEODETIC")) convertRefFrame(null, "GEODETIC");
        else if (conv.equals("SVINTERP")) svinterp();
        else if (conv.equals("LLA2ECR")) lla2ecr();
        else if (conv.equals("LLA2ECI")) lla2eci();
        else if (conv.equals("SV2BLUE"))  sv2blue5001();
        else throw new MidasException("Unsupported conversion: " + conv);
        return 9;
    }

    /** Create a kml file from a Blue stateVector file */
    private void convertStateVector2KML(String conv) {
        // Samples the input state vector at a series of times and keeps each sample's absolute
        // time and position. It then builds the whole KML document in memory before writing it.
        // The time series comes from the END option, else the TIME option, else the file's row
        // count. OPTIONS supplies every style, scale and orientation value.
        DataFile df = MA.getDataFile("IN");
        // Without OUT the output name is the input root with .kml added.
        String outfile = MA.getCS("OUT", df.getName().getRoot() + ".kml");
        Table options = MA.getTable("OPTIONS");
        String styleid = options.getS("STYLEID", "styleID");
        StringBuilder kmlString = new StringBuilder(1024);
        ArrayList<Double> beginTArray = new ArrayList<>();
        ArrayList<Double> endTArray = new ArrayList<>();
        ArrayList<double[]> pntArray = new ArrayList<>();
        String format = options.getS("FORMAT", "Point");
        // Every begin, end and when element in the document is formatted with this pattern.
        MFormat timeform = MFormat.getDateFormatFor("yyyy-MM-dd'T'HH:mm:ss'Z'", 0);
        long beginTime = options.getL("BEGIN", 0);
        long endTime = options.getL("END", 0);
        long persist = options.getL("PERSIST", 0);
        String prepend = options.getS("PREPEND");
        String altMode = options.getS("ALTMODE", "clampToGround");
        long extrude = options.getL("EXTRUDE", 0);
        long tess = options.getL("TESSELLATE", 0);
        long heading = options.getL("HEADING", 0);
        String href = options.getS("HREF");
        String iconcolor = options.getS("ICONCOLOR", "FFFFFFFF");
        String labelcolor = options.getS("LABELCOLOR", "FFFFFFFF");
        String linecolor = options.getS("LINECOLOR", "FFFF0000");
        long tilt = options.getL("TILT", 0);
        long roll = options.getL("ROLL", 0);
        long iconscale = options.getL("ICONSCALE", 1);
        long labelscale = options.getL("LABELSCALE", 1);
        long linewidth = options.getL("LINEWIDTH", 1);
        long xscale = options.getL("XSCALE", 1);
        long yscale = options.getL("YSCALE", 1);
        long zscale = options.getL("ZSCALE", 1);
        double offset1, offset2, absTime1, absTime2;

        df.open();
        double time = 0;
        int etime = 0;
        double inc = 0;
        double size;
        // DELTA sets the spacing between generated sample times; without it the input file's own
        // delta is used.
        double delta = options.getD("DELTA", df.getDelta());
        // timeData starts as an empty Data object; if reading TIME throws, the stack trace is
        // printed and that empty object is kept, so the later non-null test still picks the TIME
        // branch.
        Data timeData = new Data();
        try {
            timeData = options.getData("TIME");
        } catch (Exception e1) {
            M.printStackTrace(e1);
        }

        // With END set, BEGIN is first rounded up to a multiple of 300, and the sample count is
        // floor((END - BEGIN) / delta) + 1. Example: BEGIN 100, END 1000 and delta 60 round BEGIN
        // to 300, then floor(700 / 60) + 1 gives 12 samples starting at time 300.
        if (endTime != 0) {
            if (beginTime >= endTime) {
                // Only a warning: processing continues, and if the count comes out zero or
                // negative the sampling loop adds nothing.
                M.warning("BEGIN time cannot be larger than END time.");
            }
            // Steps one unit at a time, so at most 299 increments are made.
            while (beginTime % 300 != 0) {
                beginTime++;
            }
            size = Math.floor((double) (endTime - beginTime) / delta) + 1;
            time = beginTime;
        } else if (timeData != null) {
            size = timeData.spa;
        } else {
            size = df.getNumberOfRows();
        }

        // The whole file is read into one buffer up front, and that buffer is handed to
        // StateVector for every sample time below.
        int dfSize = (int) df.size;
        Data data = df.getDataBuffer(dfSize);
        int ndo = (int) df.avail();
        df.read(data, ndo);

        // Without TIME, inc is 0 on the first pass, so the first sample sits exactly at the
        // starting time and later ones step by delta: a start of 300 with delta 60 gives 300, 360,
        // 420.
        for (int ii = 0; ii < size; ii++) {
            if (timeData != null) {
                time = timeData.getIndex(ii).toD();
            } else {
                time += inc;
                inc = delta;
            }
            if (time > 8640000) {
                time -= df.getXDelta() * df.getSize();
            }

            // getIndex maps the sample time to an offset in the file, and getTimeAt turns that
            // offset back into the absolute time that is stored for the timestamps.
            offset1 = df.getIndex(time, 3, 3);
            absTime1 = df.getTimeAt(offset1);

            // Keep track of time values
            beginTArray.add(absTime1);
            // Handle END and PERSIST times
            if (endTime != 0 && !format.equalsIgnoreCase("POINT") && persist == 0) {
                // Reached only when END is set, the format is not POINT and PERSIST is 0; in every
                // other case endTArray stays empty.
                etime += inc;
                if (etime > 8640000) {
                    etime -= df.getXDelta() * df.getSize();
                }
                offset2 = df.getIndex(time, 3, 3);
                absTime2 = df.getTimeAt(offset2);
                endTArray.add(absTime2);
            }

            // Get stateVector data and place in pntArray
            double vals[] = StateVector.getPosVelAccAtTime(df, time, data, true);
            // Only the first three values of the returned vector are kept; they are later written
            // as longitude, latitude and altitude in that order.
            double[] pos = {vals[0], vals[1], vals[2]};
            pntArray.add(pos);
        }
        df.close();

        // Build KML file
        kmlString.append("<kml>\n");
        kmlString.append("  <Document>\n");
        // Look for model format
        int i = 0;
        // An input with no samples throws here, because the list is empty. This is the first
        // sample's time.
        String absTime = timeform.format(beginTArray.get(i));

        // Three layouts: MODEL writes one Placemark holding a Model per sample; a PREPEND option
        // writes its own text in place of any style or placemark; anything else writes one shared
        // Style followed by points or a single line.
        if (format.equalsIgnoreCase("MODEL")) {
            for (double[] d : pntArray) {
                if (endTArray.size() > 0) {

                }
                kmlString.append("    <Placemark>\n");
                kmlString.append("      <TimeSpan>\n");
                kmlString.append("        <begin>").append(timeform.format(beginTArray.get(i))).append("</begin>\n");
                // An end element is written only with PERSIST 1, and then only if end times were
                // collected; i keeps beginTArray, endTArray and pntArray in step.
                if (persist == 1) {
                    if (endTArray.isEmpty()) {
                        M.warning("PERSIST ERROR: END option not defined");
                    } else {
                        kmlString.append("        <end>").append(timeform.format(endTArray.get(i))).append("</end>\n");
                    }
                }
                kmlString.append("      </TimeSpan>\n");
                kmlString.append("      <Model id=\"").append(styleid).append("\">\n");
                kmlString.append("        <altitudeMode>").append(altMode).append("</altitudeMode>\n");
                kmlString.append("        <Location>\n");
                kmlString.append("          <longitude>").append(d[0]).append("</longitude>\n");
                kmlString.append("          <latitude>").append(d[1]).append("</latitude>\n");
                kmlString.append("          <altitude>").append(d[2]).append("</altitude>\n");
                kmlString.append("        </Location>\n");
                kmlString.append("        <Orientation>\n");
                kmlString.append("          <heading>").append(heading).append("</heading>\n");
                kmlString.append("          <tilt>").append(tilt).append("</tilt>\n");
                kmlString.append("          <roll>").append(roll).append("</roll>\n");
                kmlString.append("        </Orientation>\n");
                kmlString.append("        <Scale>\n");
                kmlString.append("          <x>").append(xscale).append("</x>\n");
                kmlString.append("          <y>").append(yscale).append("</y>\n");
                kmlString.append("          <z>").append(zscale).append("</z>\n");
                kmlString.append("        </Scale>\n");
                kmlString.append("        <Link>\n");
                kmlString.append("          <href>").append(href).append("</href>\n");
                kmlString.append("        </Link>\n");
                kmlString.append("      </Model>\n");
                kmlString.append("    </Placemark>\n");
                i++;
            }
        } else if (prepend != null) {
            // With PREPEND given, the sampled positions are not written; the document holds only
            // this text.
            kmlString.append(prepend);
        } else {
            // Define Style
            kmlString.append("    <Style id=\"").append(styleid).append("\">\n");
            kmlString.append("      <IconStyle>\n");
            kmlString.append("        <color>").append(iconcolor).append("</color>\n");
            kmlString.append("        <scale>").append(iconscale).append("</scale>\n");
            kmlString.append("        <heading>").append(heading).append("</heading>\n");
            kmlString.append("        <Icon>\n");
            kmlString.append("          <href>").append(href).append("</href>\n");
            kmlString.append("        </Icon>\n");
            kmlString.append("      </IconStyle>\n");
            kmlString.append("      <LabelStyle>\n");
            kmlString.append("        <color>").append(labelcolor).append("</color>\n");
            kmlString.append("        <scale>").append(labelscale).append("</scale>\n");
            kmlString.append("      </LabelStyle>\n");
            kmlString.append("      <LineStyle>\n");
            kmlString.append("        <color>").append(linecolor).append("</color>\n");
            kmlString.append("        <width>").append(linewidth).append("</width>\n");
            kmlString.append("      </LineStyle>\n");
            kmlString.append("    </Style>\n");
            // Test if Point or Line

            if (format.equalsIgnoreCase("POINT")) {
                // POINT gives one Placemark per sample, each stamped with its own time; i walks
                // beginTArray in step with pntArray.
                for (double[] d : pntArray) {
                    kmlString.append("    <Placemark>\n");
                    kmlString.append("      <TimeStamp>\n");
                    kmlString.append("        <when>").append(timeform.format(beginTArray.get(i))).append("</when>\n");
                    kmlString.append("      </TimeStamp>\n");
                    kmlString.append("      <styleUrl>#").append(styleid).append("</styleUrl>\n");
                    kmlString.append("      <Point>\n");
                    kmlString.append("        <extrude>").append(extrude).append("</extrude>\n");
                    kmlString.append("        <altitudeMode>").append(altMode).append("</altitudeMode>\n");
                    kmlString.append("        <coordinates>").append(d[0]).append(",").append(d[1]).append(",").append(d[2]).append("</coordinates>\n");
                    kmlString.append("      </Point>\n");
                    kmlString.append("    </Placemark>\n");
                    i++;
                }
            } else {
                // Any other format gives a single LineString whose time span runs from the first
                // to the last sample time and whose coordinates list every sample in order.
                kmlString.append("    <Placemark>\n");
                kmlString.append("      <TimeSpan>\n");
                kmlString.append("        <begin>").append(timeform.format(beginTArray.get(i))).append("</begin>\n");
                kmlString.append("        <end>").append(timeform.format(beginTArray.get(beginTArray.size() - 1))).append("</end>\n");
                kmlString.append("      </TimeSpan>\n");
                kmlString.append("      <styleUrl>#").append(styleid).append("</styleUrl>\n");
                kmlString.append("      <LineString>\n");
                kmlString.append("        <extrude>").append(extrude).append("</extrude>\n");
                kmlString.append("        <tessellate>").append(tess).append("</tessellate>\n");
                kmlString.append("        <altitudeMode>").append(altMode).append("</altitudeMode>\n");
                kmlString.append("        <coordinates>\n");
                for (double[] d : pntArray) {
                    kmlString.append("          ").append(d[0]).append(",").append(d[1]).append(",").append(d[2]).append("\n");
                }
                kmlString.append("        </coordinates>\n");
                kmlString.append("      </LineString>\n");
                kmlString.append("    </Placemark>\n");
            }
        }
        kmlString.append("  </Document>\n");
        kmlString.append("</kml>");

        // The output name is checked only after the document is built, so an empty name still
        // costs the full sampling pass.
        if (outfile == null || outfile.length() == 0) {
            M.error("CONVERT: No output result specified for conversion SV2KML");
        }

        try {
            // A /S suffix sends the text to the result named by OUT, or to the terminal when OUT
            // is empty, instead of a file.
            if (conv.indexOf("/S") > 0) {
                String resname = MA.getU("OUT");
                if (resname.length() == 0) {
                    M.type(kmlString);
                } else {
                    MR.put(resname, kmlString.toString());
                }
            } else {
                TextFile tf = new TextFile(M, outfile);
                tf.open(2);
                tf.write(kmlString.toString());
                tf.close();
            }
        } catch (Exception e) {
            // Write failures are reported with a stack trace and not rethrown.
            M.printStackTrace("CONVERT: Unable to convert table to KML (internal error: " + e + ").", e);
        }
    }

    /** Create a kml file from a Blue polygon file */
    private void convertPoly2KML(String conv) {
        // Open input polygon obj, get and output file name, and transform options
        DataFile df = MA.getDataFile("IN");
        // Each polygon becomes its own Style plus a LineString Placemark. Rows are read as
        // records: a header row whose first value is the point count and second the color number,
        // two rows that are passed over, then that many point rows. Example: a header at row 0
        // with count 4 takes its points from rows 3 to 6, and the next header is row 7.
        String outfile = MA.getCS("OUT", df.getName().getRoot() + ".kml");
        Table options = MA.getTable("OPTIONS");
        boolean toString = conv.indexOf("/S") >= 0;
        StringBuilder kmlString = new StringBuilder(2048);
        // Parse options
        int lineWidth = 2;
        if (options != null && options.containsKey("LINEWIDTH"))
           lineWidth = options.getL("LINEWIDTH", lineWidth);
        // The default map has 8 entries; a CMAP option replaces it.
        Color[] cmap = MColor.getColorMap(8, -1);
        if (options != null && options.containsKey("CMAP"))
            cmap = MColor.getColorMap(options.getS("CMAP"), -1);
        // Iterate over polygons
        df.open();
        // The mode gives the values per row; only a mode of 3 adds a third coordinate to each
        // point.
        int dim = df.getMode();
        double[] rowData = new double[dim];
        kmlString.append("<kml>\n");
        kmlString.append("  <Document>\n");
        // The loop index is also advanced inside the body, so each pass consumes one whole polygon
        // record.
        for(int index = 0; index < df.getNumberOfRows(); index++) {
            Data row = df.getData(index);
            row.toArray(rowData);
            // Set up indexer and object size based on current data
            int objSize = (int) rowData[0];
            int colorNum = (int) rowData[1];
            Color color;
            // Color numbers -998 and -999 mark records that are skipped without output; with the
            // loop's own step the next header is read three rows later. Other numbers below 1 name
            // a special color.
            if (colorNum == -998 || colorNum == -999) {index += 2;
                continue;
            } else if (colorNum < 1) color = MColor.RGBtoBGR(MColor.getSpecialXMidasColor(colorNum));
            else {
                // Positive numbers cycle through map entries 1 to length-1 and never use entry 0:
                // with 8 entries, 1 maps to 1, 7 to 7, and 8 back to 1.
                int colorIndex = ((colorNum - 1) % (cmap.length - 1)) + 1;
                // The color is swapped to BGR order because KML color text puts blue before red.
                color = MColor.RGBtoBGR(cmap[colorIndex]);
            }
            String scolor = MColor.toString(color);
            // Only the hex digits after any 0X prefix go into the color element.
            if (scolor.indexOf("0X") > -1) scolor = scolor.substring(scolor.indexOf("0X") + 2);
            index += 2;
            double stopPoint = index + objSize;
            // index here is two past the header row and grows with every record, so each style id
            // is unique within the document.
            String styleid = "Style_" + index;
            // Build style for a polygon
            kmlString.append("    <Style id=\"").append(styleid).append("\">\n");
            kmlString.append("      <LineStyle>\n");
            kmlString.append("        <color>").append(scolor).append("</color>\n");
            kmlString.append("        <width>").append(lineWidth).append("</width>\n");
            kmlString.append("      </LineStyle>\n");
            kmlString.append("    </Style>\n");
            // Read in a polygon
            double[] coords = new double[objSize * dim];
            int counter = 0;
            kmlString.append("    <Placemark>\n");
            kmlString.append("      <styleUrl>#").append(styleid).append("</styleUrl>\n");
            kmlString.append("      <LineString>\n");
            kmlString.append("        <coordinates>\n");
            while(index < stopPoint) {
                // index is incremented before the read, which is why reading starts one row after
                // the position reached above.
                index++;
                row = df.getData(index);
                row.toArray(rowData);
                // Cumulative updates
                coords[counter++] = rowData[0];
                coords[counter++] = rowData[1];
                if(dim == 3) coords[counter++] = rowData[2];
                // Live kmlString building
                kmlString.append("          ").append(rowData[0]).append(",").append(rowData[1]);
                if(dim == 3) kmlString.append(",").append(rowData[2]).append("\n");
                else kmlString.append("\n");
            }
            // Finish string building
            kmlString.append("        </coordinates>\n");
            kmlString.append("      </LineString>\n");
            kmlString.append("    </Placemark>\n");
        }
        kmlString.append("  </Document>\n");
        kmlString.append("</kml>");
        // Clean up and control output destination
        df.close();
        // With /S, an empty OUT prints the text to the terminal; otherwise it is stored as that
        // result.
        if (toString) {
            String resname = MA.getU("OUT");
            if (resname.isEmpty()) {
                M.type(kmlString);
            } else {
                MR.put(resname, kmlString.toString());
            }
        } else {
            TextFile tf = new TextFile(M, outfile);
            tf.open(2);
            tf.write(kmlString.toString());
            tf.close();
        }
    }

    /**
     * Reads fixed-column or token-separated text lines into records of a type-3000 file, or a
     * type-1000 file when the format yields exactly one field. FORM is a '|' separated list of
     * fields, each an optional repeat count, a type letter and an optional length: 2A8 gives two
     * 8-character strings, D gives one double, and 5X skips five columns. At most 100 fields fit,
     * the size of the tracking arrays.
     */
    private int convertText2Blue1000or3000() {
        int i, maxrec = 100;
        String formats = "ABILFDXZ";
        boolean parse = MA.getState("/PARSE");

        TextFile tf = MA.getTextFile("IN");
        tf.setExtDefault("txt");
        // Subrecords are added to this file one per field below, before it is opened.
        DataFile df = MA.getDataFile("OUT", "3000", "NH", 0);
        String format = MA.getU("FORM");
        int skip = MA.getL("SKIP");

        Parser fp = new Parser(format, '|');
        int nfp = fp.elements();
        int[] offsets = new int[maxrec];
        int[] lengths = new int[maxrec];
        char[] types = new char[maxrec];
        int[] offs = new int[maxrec];
        int offset = 0, mult, length, off;
        char type = '?';
        int origBPS, irec = 0;

        for (int n = 1; n <= nfp; n++) {
            String ff = fp.get(n);
            off = -1;
            // Type letters are tried in the order of formats, and the first one found anywhere in
            // the field text wins, so each field should hold exactly one of them.
            for (i = 0; i < formats.length() && off < 0; i++) {
                type = formats.charAt(i);
                off = ff.indexOf(type);
            }
            if (off < 0)
                M.error("Unsupported type in format string: " + format);
            mult = 1;
            // Digits before the letter are the repeat count and digits after it the length; each
            // missing part defaults to 1.
            if (off > 0)
                mult = Convert.s2l(ff.substring(0, off));
            length = 1;
            if (off < ff.length() - 1)
                length = Convert.s2l(ff.substring(off + 1));
            // Pad fields only move the text column; they create no subrecord.
            if (type == 'X') {/* pad character */
                offset += mult * length;
                continue;
            }
            for (int k = 0; k < mult; k++) {
                /* There can be many subrecords with the same name in a blue/txt file.
                 * Here we are auto-generating names with increasing 3 digit suffix;
                 * any name provided in the format option is not used. */
                String mode, recName = df.getUniqueRecName("TR00", irec + 1, null);
                // Non-string types get the scalar mode S. Strings use la, the length in units
                // derived from the type's bytes per scalar. Example: an A field of length 12 with
                // a byte count of 8 or less gives la = (12 + 7) / 8 = 2 and mode 2.
                origBPS = Data.getBPS(type);
                int la = (origBPS <= 8) ? ((length + 7) / 8) : (length + (origBPS - 1)) / origBPS;
                if (! Data.isString((byte) type)) mode="S";
                else if (la > 10) mode="T";
                else if (la == 10) mode="X";
                else mode=""+la;
                // offs holds the byte offset of the field inside the binary record, read before
                // the subrecord is added; offsets and lengths hold its text columns.
                offs[irec] = df.getRecLength();
                df.addSubRec(recName, mode + type);
                offsets[irec] = offset;
                lengths[irec] = length;
                types[irec] = type;
                offset += length;
                irec++;
            }
        }
        // pad is as wide as the whole format, so short lines in column mode are filled with spaces
        // and every substring stays in range.
        String pad = "";
        for (i = 0; i < offset; i++) pad += ' ';

        // A single field makes a type-1000 file; the type is set before the file is opened.
        if (irec == 1) df.setType(1000);
        df.open(2);
        Data data = df.getDataBuffer(1);
        tf.open(8193);
        String line;
        while ((line = tf.read()) != null) {
            Parser p = null;
            // The post-decrement skips exactly the first SKIP lines: with SKIP 2, lines one and
            // two are dropped and line three is read.
            if (skip-- > 0)
                continue;
            // With /PARSE each line is split into tokens and field i takes token i+1, ignoring the
            // column positions; lines are padded only in column mode.
            if (parse) p = new Parser(line);
            else if (line.length() < pad.length()) line += pad.substring(line.length());
            for (i = 0; i < irec; i++) {
                String sline = parse? p.get(i+1) : line.substring(offsets[i], offsets[i] + lengths[i]);
                switch (types[i]) {
                case 'A':
                    data.packS(offs[i], lengths[i], sline);
                    break;
                case 'B':
                    data.packB(offs[i], (byte) Convert.s2l(sline));
                    break;
                case 'D':
                    data.packD(offs[i], Convert.s2d(sline));
                    break;
                case 'F':
                    data.packF(offs[i], (float) Convert.s2d(sline));
                    break;
                case 'I':
                    data.packI(offs[i], (short) Convert.s2l(sline));
                    break;
                case 'L':
                    data.packL(offs[i], Convert.s2l(sline));
                    break;
                case 'Z':
                    data.packS(offs[i], lengths[i], sline);
                    break;
                }
            }
            // One record is written per text line, reusing the same buffer each time.
            df.write(data);
        }
        tf.close();
        df.close();

        return 0;
    }

    private int convertColor(String color) {
        return 0;
    }

    /**
     * Rewrites a data file in another data representation. Without OUT, the input is opened for
     * reading and writing and the output is the input itself.
     */
    private int convertRep(String conversion) {
        DataFile dfi = MA.getDataFile("IN");
        DataFile dfo;
        String key = "OUT";

        if (MA.getLength(key) <= 0) {
            key = "IN";
            dfi.open(1 | 2);
        } else {
            dfi.open(1);
        }
        if (!dfi.isOpen()) {
            M.error("Unable to open " + dfi.getFileName().getFullName());
            return 9;
        }

        dfo = MA.getDataFile(key, dfi, 0);
        byte convertTo = DataFile.testRep(conversion);
        byte convertFrom = DataFile.testRep(dfi.getDataRep());

        // When the data are already in the target representation and the output is the input, no
        // data are copied; only the header representation is changed, and only if it differs.
        if (convertTo == convertFrom && dfo.getURL().equals(dfi.getURL())) {
            /* Just convert the header rep. also check headRep */
            convertFrom = DataFile.testRep(dfi.getHeadRep());
            if (convertTo != convertFrom) {
                dfi.convertHeaderRep(conversion);
                dfi.update();
                dfi.close();
            }
            return 0;
        }
        dfo.setDataRep(conversion);
        dfo.open(2);
        // /TL sets the elements per transfer; by default it is bufSize divided by dbpe, at least
        // one, so bufSize 65536 with dbpe 8 moves 8192 at a time.
        xfer = MA.getL("/TL", Math.max(1, (int) (bufSize / dfi.dbpe)));
        Data dfdata = dfi.getDataBuffer(xfer);
        // n starts at xfer so the loop runs at least once; it stops when read returns 0 or less.
        int n = xfer;

        while (n > 0) {
            n = dfi.read(dfdata);
            if (n > 0)
                dfo.write(dfdata, n);
        }
        dfi.close();

        // The header representation is converted after the data, on the output file.
        dfo.convertHeaderRep(conversion);
        dfo.update();
        dfo.close();
        return 0;
    }

    /**
     * Changes a data file's element type. It reads the whole file into one buffer, converts the
     * values and writes them from the start, either to OUT or, without OUT, back into the input
     * file.
     */
    private int convertType(byte convertTo) {
        DataFile df = MA.getDataFile("IN");
        DataFile dfOut;
        String key = "OUT";

        if (MA.getLength(key) <= 0) {
            key = "IN";
            df.open(1 | 2);
        } else {
            df.open(1);
        }
        if (!df.isOpen()) {
            M.error("Unable to open " + df.getFileName().getFullName());
            return 9;
        }

        dfOut = MA.getDataFile(key, df, 0);

        // Protected files are closed and refused before anything is read.
        if (df.getProtected()) {
            df.close();
            M.error("File is protected.");
            return 9;
        }
        // Nothing is converted when the file already has the requested type; both files are just
        // closed.
        if (convertTo != df.dataType) {
            Data dfdata = df.getDataBuffer((int)df.size);
            // For framed files the output buffer holds size times frame size elements, otherwise
            // size elements.
            int outSize = (df.getFrameSize()>0) ? (int)(df.size*df.getFrameSize()) : (int)df.size;
            // The format keeps its first character and takes the new type letter, so a format of
            // SF converted to D becomes SD.
            Data outData = new Data(df.getFormat().substring(0,1)+(char)convertTo,outSize);
            /* read, convert, write */
            df.read(dfdata);
            // The number of values converted is size times ape times spa.
            Convert.type(dfdata.buf, 0, df.dataType, outData.buf, 0,convertTo , (int)df.size*df.ape*df.spa);
            dfOut.open();
            // Writing starts at offset 0, so the converted data replace the old data from the
            // beginning.
            dfOut.seek(0);
            dfOut.setFormatType(convertTo);
            dfOut.setSize(df.size); //new file has this size
            dfOut.write(outData, (int)df.size);
        }

        df.close();
        dfOut.close();
        return 0;
    }

    /**
     * Parses the whole text file into a table and stores it as the result named OUT; an empty name
     * is reported as an error.
     */
    private void convertText2Table() {
        TextFile tf = MA.getTextFile("IN");
        Table t = new Table(tf);
        String out = MA.getU("OUT");
        if (out != null && out.length() != 0) {
            MR.put(MA.getU("OUT"), t);
        } else {
            M.error("CONVERT: No output specified for conversion of text to table of " + tf.getName());
        }
    }

    private void convertTable2Text() {
        Table t = MA.getTable("IN");
        TextFile tf = MA.getTextFile("OUT");
        tf.open(8194);
        String s = t.toString();
        tf.write(s);
        tf.close();
    }

    /**
     * FORM entries are separated with the /DELIM character, '|' by default, and are switched to
     * commas because getFormatList splits on commas: NAME=SA|VAL=SD becomes NAME=SA,VAL=SD.
     */
    private int convertTable2BlueT3000() {
        Table inTable = MA.getTable("IN");
        DataFile df = MA.getDataFile("OUT");
        String formatString = MA.getU("FORM");
        char formatDelim = MA.getS("/DELIM", "|").charAt(0);
        boolean defaultRecNames= MA.getState("/DEFAULTNAMES", false);
        if (formatDelim != ',') formatString = formatString.replace(formatDelim, ',');
        convertTable2BlueT3000(inTable, formatString, defaultRecNames, df);
        return 0;
    }

    /**
     * Each top-level entry of inTable is one record and must itself be a table; the first entry
     * alone sets the field formats and names for all records, in key order.
     */
    private int convertTable2BlueT3000(Table inTable, String formatString, boolean defaultRecNames, DataFile df) {
        Table.Iterator ti = inTable.iterator();
        // getNext positions the iterator on the first entry; only that entry's value is examined.
        ti.getNext();
        Object obj = ti.value;
        if (obj instanceof Table) {
            Table recTable = Convert.o2t(obj);
            String[] formatList = getFormatList(formatString, recTable);
            String[] recordNameList = null;
            // Without /DEFAULTNAMES, each subrecord is named by its key truncated to four
            // characters; with it, the names are generated.
            if (!defaultRecNames) recordNameList = getRecNamesFromTable(recTable);
            make3000Header(formatList, recordNameList, df);
            // The header is built before open, and records are written only if the open succeeds.
            if (df.open(2)) {
                writeTableTo3000(inTable, formatList, df);
                df.close();
            } else
                M.error("Unable to open file " + df.getURL());
        } else
            M.error("There should be sub-Table(s) within input Table!");
        return 0;
    }

    /**
     * Renders a data file to an image, by default a PNG named after the input root. Colors come
     * from COLORS when set, else from CMAP (RAMP by default) with NC entries. Z1 and Z2 override
     * ZMIN and ZMAX, and GREYSCALE overrides GRAYSCALE. Only CMAP TERRAIN turns on terrain
     * rendering, even when COLORS is set.
     */
    private int convertBlue2Img() {
        DataFile df = MA.getDataFile("IN");
        String fileName = MA.getS("OUT", df.getName().getRoot() + ".png");
        Table t = MA.getTable("IMGOPTS", new Table());
        String fmt = MA.getS("FORM", "PNG");
        String cmap = t.getS("CMAP", "RAMP");
        String colormap = t.getS("COLORS", null);
        int ncolors = t.getL("NC", 256);
        double minVal = t.getD("ZMIN", -Double.MAX_VALUE);
        double maxVal = t.getD("ZMAX", Double.MAX_VALUE);
        minVal = t.getD("Z1", minVal);
        maxVal = t.getD("Z2", maxVal);
        boolean cthru = t.getState("CTHRU", false);
        int cnt = t.getL("CNT", 50);
        int brt = t.getL("BRT", 50);
        int alpha = t.getL("ALPHA", -1);
        boolean grayscale = t.getState("GRAYSCALE", false);
        grayscale = t.getState("GREYSCALE", grayscale);
        String cxMode = t.getS("CXMODE", "MAG");
        boolean terrain = cmap.equals("TERRAIN");
        String cols = (colormap != null) ? colormap : cmap;

        Color[] colors = MColor.getColorMap(cols, ncolors);
        convertBlue2Img(df, colors, fileName, minVal, maxVal, cthru, cnt, brt, alpha,
                        grayscale, fmt, cxMode, terrain);
        return 0;
    }
    
    /**
     * Passes everything to GraphicsUtil.createImageFile with an ImageFile for the target name; the
     * return value is always 0.
     */
    private int convertBlue2Img(DataFile df, Color[] colors, String fileName, double minVal, double maxVal, boolean cthru, 
                                int cnt, int brt, int alpha,
                                boolean grayscale, String fmt, String cxMode, boolean terrain) {
        ImageFile file = new ImageFile(M, fileName);
        GraphicsUtil.createImageFile(df, colors, minVal, maxVal, fmt, file, 
                                     cnt, brt, alpha, grayscale, cxMode, terrain);
        return 0;
    }

    private void convertPlatToBlue() {
        /* Convert PLAT File keywords to Blue keywords using a conversion table
         * kwconv_plat2blue.tbl */
        FileName inFileName = MA.getFileName("IN");
        FileName outFileName = MA.getFileName("OUT");
                // Default kwconv.tbl for plat2blue is in nxm.sys.dat package
        Table plat2blueTable = Table.fromTableFile(this, "nxm.sys.dat.kwconv_plat2blue.tbl");
        Table overridingOptionsTbl = MA.getTable("OPTIONS");
        Table mergedTable;
                // If OPTIONS specified, use overriding keywords
        if (overridingOptionsTbl != null)
            mergedTable = Table.merge(plat2blueTable, overridingOptionsTbl, true);
        else mergedTable = plat2blueTable;
        // Call converter
        FileUtil.convertKeywords(this, inFileName, outFileName, mergedTable);
    }

    // *** kwconv OPERATION
    // Convert file keywords using the conversion table given in OPTIONS.
    private void convertKeywords() {

        FileName inFileName = MA.getFileName("IN");
        FileName outFileName = MA.getFileName("OUT");
        Table conversionTable = MA.getTable("OPTIONS");
        if(conversionTable != null) {
            FileUtil.convertKeywords(this, inFileName, outFileName, conversionTable);
        }  else {
           throw new MidasException("No conversion table found");
        }
    }

    /**
     * OPTIONS is either inline table text starting with { or the name of a table file; the default
     * {} gives an empty table. A non-empty table hands the whole job to FileUtil. An empty one
     * writes the header and keywords, plus the data under FileData unless /OMITDATA is given.
     */
    private void convertBlueToJson() {
        FileName inFileName = MA.getFileName("IN");
        FileName outFileName = MA.getFileName("OUT");
        boolean omitData = MA.isPresent("/OMITDATA");
        Table conversionTable;
        String tableString = MA.getCS("OPTIONS", "{}");
        if (tableString.startsWith("{")) conversionTable = new Table(tableString, 64);
        else {
            TextFile tf = new TextFile(tableString);
            conversionTable = new Table(tf, 64);
        }

        if (!conversionTable.isEmpty()) FileUtil.convertBlue2JSON(M, inFileName, outFileName, conversionTable);
        else {
            DataFile df = new DataFile(M, inFileName);
            df.open();
            DataFileHeader dfHeader = new DataFileHeader(df);
            Table table4JSON = dfHeader.getHeaderAndKeywordsAsTableCS();
            if (!omitData) {
                // Record-based files are turned into a list by FileUtil; other files are read in
                // fixed-size transfers below.
                if (df.isRecordBased()) table4JSON.put("FileData", FileUtil.getRecordDataAsList(df));
                else {
                    int xf = df.getXFrame();
                    // Framed files are read one frame per transfer and keep one inner list per
                    // frame; other files are read up to 32 elements at a time and flattened into
                    // one list.
                    int tl = (xf > 1)? 1 : (int) Math.min(df.size, 32);
                    Data data = df.getDataBuffer(tl);
                    if (! data.isString()) {
                        if (xf > 1) {
                            // With spa 1 each element is one number; with more, toListSPA gives
                            // one list per element.
                            if (df.spa == 1) {
                                List<List<Number>> oneSPA = new ArrayList<>();
                                int numRead;
                                // Reading continues while read returns a count of zero or more.
                                while ((numRead = df.read(data, data.size)) >= 0) {
                                    oneSPA.add(data.toList());
                                }
                                table4JSON.put("FileData", oneSPA);
                            } else {
                                List<List<List<Number>>> multSPA = new ArrayList<>();
                                int numRead;
                                while ((numRead = df.read(data, data.size)) >= 0) {
                                    multSPA.add(data.toListSPA());
                                }
                                table4JSON.put("FileData", multSPA);
                            }
                        } else {
                            if (df.spa == 1) {
                                List<Number> oneSPA = new ArrayList<>();
                                int numRead;
                                while ((numRead = df.read(data, data.size)) >= 0) {
                                    oneSPA.addAll(data.toList());
                                }
                                table4JSON.put("FileData", oneSPA);
                            } else {
                                List<List<Number>> multSPA = new ArrayList<>();
                                int numRead;
                                while ((numRead = df.read(data, data.size)) >= 0) {
                                    multSPA.addAll(data.toListSPA());
                                }
                                table4JSON.put("FileData", multSPA);
                            }
                        }
                    } else {
                        if (xf > 1) {
                            List<List<String>> strList = new ArrayList<>();
                            int numRead;
                            while ((numRead = df.read(data, data.size)) >= 0) {
                                strList.add(data.toStringList());
                            }
                            table4JSON.put("FileData", strList);
                        } else {
                            List<String> strList = new ArrayList<>();
                            int numRead;
                            while ((numRead = df.read(data, data.size)) >= 0) {
                                strList.addAll(data.toStringList());
                            }
                            table4JSON.put("FileData", strList);
                        }
                    }
                }
            }
            df.close();
            // The table is turned into JSON text and written in one piece to the output file.
            String json = JsonUtilities.toJSON(table4JSON).toString();
            TextFile out = new TextFile(outFileName);
            out.open(2);
            out.write(json);
            out.close();
        }
    }

    /**
     * BLUE2XML opens IN as a data file and FILE2XML opens it as any file; XmlFile builds the XML
     * from it using OPTIONS. A /S anywhere in the conversion name stores the text in the result
     * OUT instead of a file.
     */
    private void convertToXml(String conv) {
        Table options = MA.getTable("OPTIONS");
        BaseFile inFile;
        if (conv.startsWith("BLUE2XML")) {
            inFile = MA.getDataFile("IN");
        } else if (conv.startsWith("FILE2XML")) {
            inFile = MA.getFile("IN");
        } else {
            throw new MidasException("Unsupported conversion: " + conv);
        }
        inFile.open(1);
        CharSequence xml = XmlFile.fileToXml(inFile, options);
        inFile.close();

        if (conv.contains("/S")) {
            String outRes = MA.getU("OUT");
            MR.put(outRes, xml.toString());
        } else {
            TextFile outFile = MA.getTextFile("OUT");
            outFile.open(2);
            outFile.write(xml.toString());
            outFile.close();
        }
    }

    private void convertXmlToBlue(String conv) {
        Table options = MA.getTable("OPTIONS");
        DataFile outDataFile = MA.getDataFile("OUT");

        // With /S, IN holds the XML text itself; otherwise IN names a file whose MIME type, judged
        // from its name, must start with text.
        if (conv.contains("/S")) {
            String xmlstr = MA.getU("IN");
            XmlFile.xmlToFile(xmlstr, outDataFile, options);
        } else {
            TextFile inTextFile = MA.getTextFile("IN", 16);
            /* Determine if inTextFile is text or binary */
            String mimeType = TextFile.getMimeType(null,inTextFile.filename);
            if (!mimeType.startsWith("text")) {
                M.error("Input file must be of type TEXT (wrong conversion direction?)");
            } else {
                XmlFile.xmlToFile(inTextFile, outDataFile, options);
            }
        }
    }

    /**
     * Writes one record per top-level entry of inTable. Each entry's values are taken in key order
     * and packed by the format at the same position, and the byte offset moves on by that format's
     * width. Values are turned into text first and parsed again for the numeric types.
     */
    private void writeTableTo3000(Table inTable, String[] formatList,
            DataFile df) {
        // df_offset counts records, so each row lands at the next record position.
        double df_offset = 0;
        Data dfdata = new Data();
        dfdata.setSize(df.getRecLength());
        dfdata.setFormatType(df.dataType);
        dfdata.setRecLength(df.getRecLength());

        Table.Iterator ti = inTable.iterator();
        while (ti.getNext()) {
            int boff = 0;
            Table.Iterator dti = Convert.o2t(ti.value).iterator();
            for (int i = 0; i < dti.size; i++) {
                String dataString = "" + dti.values[i];
                String format = formatList[i];
                int width = Data.getBPA(format);
                // The type letter is searched from the second character on, since the first is the
                // mode: SA matches A and SD matches D. A format with none of these letters leaves
                // its bytes unwritten but still advances boff.
                if (format.indexOf('A') > 0)
                    dfdata.packS(boff, width, dataString);
                else if (format.indexOf('D') > 0)
                    dfdata.packD(boff, Convert.s2d(dataString));
                else if (format.indexOf('L') > 0)
                    dfdata.packL(boff, Convert.s2l(dataString));
                else if (format.indexOf('F') > 0)
                    dfdata.packF(boff, Convert.o2f(Convert.s2o(dataString, 'F', M)));
                else if (format.indexOf('I') > 0)
                    dfdata.packI(boff, Convert.o2i(Convert.s2o(dataString, 'I', M)));
                else if (format.indexOf('B') > 0)
                    dfdata.packB(boff, Convert.o2b(Convert.s2o(dataString, 'B', M)));

                boff += width;
            }
            df.write(dfdata, df_offset, 1);
            df_offset++;
        }
    }

    /**
     * Names are the first four characters of each key in table order, so LATITUDE gives LATI, and
     * shorter keys are kept whole.
     */
    private String[] getRecNamesFromTable(Table recTable) {
        final int MAX_RECORD_NAME_LENGTH = 4;
        String[] nameList = new String[recTable.size()];
        short fieldNum = 0;
        Table.Iterator ti = recTable.iterator();
        while (ti.getNext()) {
            String keyStr = ti.key;
            int len = MAX_RECORD_NAME_LENGTH;
            if (keyStr.length() < MAX_RECORD_NAME_LENGTH)
            	len = keyStr.length();
            nameList[fieldNum] = keyStr.substring(0, len);
            fieldNum++;
        }
        return nameList;
    }

    /**
     * Builds one format per key of recTable, in key order. A key found in formatString as
     * KEY=FORMAT uses that format. Otherwise, or when formatString is null, the value's text
     * decides: SD if it parses as a double, SA if not. Example: with FORM VAL=SF and entries
     * NAME=abc and VAL=1, NAME gets SA and VAL gets SF.
     */
    private String[] getFormatList(String formatString, Table recTable)
            throws java.lang.ClassCastException {
        String[] formatList = new String[recTable.size()];
        boolean useDefaultFormats = (formatString == null);
        short fieldNum = 0;
        Table.Iterator ti = recTable.iterator();
        while (ti.getNext()) {
            String keyStr = ti.key;
            Data data;
            try {
            	data = recTable.getData(keyStr);
            }
            catch (Exception e) {
            	// Any failure reading a value as Data is reported as the ClassCastException that
            	// the signature declares.
            	throw new java.lang.ClassCastException();
            }
            String recFormat = null;
            if (!useDefaultFormats) {
                // The word for the key is the one that begins with KEY=, so N does not take the
                // word of NAME.
                String formatKeyValString = null;
                for (String w : formatString.split(","))
                    if (w.trim().startsWith(keyStr + "=")) { formatKeyValString = w.trim(); break; }

                if (formatKeyValString != null)
                    recFormat = getKeyValue(formatKeyValString);
            }
            if (useDefaultFormats || recFormat == null) {
                try {
                    /* attempt to parse as double; if succeeds, then write double */
                    Double.parseDouble("" + data);
                    formatList[fieldNum] = "SD";
                } catch (Exception e) {
                    formatList[fieldNum] = "SA";
                }
            } else
                formatList[fieldNum] = recFormat;
            fieldNum++;
        }
        return formatList;
    }

    /**
     * Returns the text after the first '=', so VAL=SD gives SD; with no '=', indexOf gives -1 and
     * the whole string comes back.
     */
    private String getKeyValue(String s) {
        final char delim = '=';
        int delimIndex = s.indexOf(delim);
        return s.substring(delimIndex + 1);
    }

    private void make3000Header(String[] formatList, String[] recNameList,
            DataFile df) {
        // Sets the file type to 3000 and adds one subrecord per format. Names come from
        // recNameList when it is given, or are generated from TR00 with a count starting at 1.
        df.setType(3000);
        for (int i=0;i<formatList.length;i++) {
            String recName;
            if (recNameList != null)
                recName = recNameList[i];
            else
                recName = df.getUniqueRecName("TR00",i+1,null);
            df.addSubRec(recName, formatList[i]);
        }
    }

    /**
     * TABLE stores the parsed CSV as the result OUT. XML writes a file wrapped in an XML element,
     * adding .xml when the name has no dot, with the brief form indented by 2.
     */
    private int convertCSV(String toWhat) {
        final int indent = 2;
        String csvFileName = MA.getFileName("IN").toString();
        CsvFile csvFile = new CsvFile(M, csvFileName);
        csvFile.open(1);
        if (toWhat.equals("TABLE")) {
            String outputResultName = MA.getU("OUT");
            Table tab = csvFile.toTable();
            MR.put(outputResultName, tab);
        } else {
            String outFile = MA.getCS("OUT");
            if (outFile!=null && outFile.indexOf('.') == -1) {
                outFile = outFile + ".xml";
            }
            TextFile tf = new TextFile(M, outFile);
            if (tf != null) {
                tf.open(8194);
                tf.writeln("<XML>");
                tf.writeln(csvFile.toXmlBrief(indent));
                tf.writeln("</XML>");
                tf.close();
            } else
                M.error("Need an output file name to convert CSV file " + csvFileName);
        }
        csvFile.close();
        return 0;
    }

    /**
     * Needs either an OUT name or /USEROOTFORRES. /COMP and /USEROOTFORRES become flags in a
     * conversion mask, and the CDATA name and /BASE, default 1, are passed through to XmlFile.
     */
    private int xmlToTable(String conv) {
        String delim = MA.getS("/DELIM", DEF_DUPKEY_DELIM_TAB2XML);
        String cname = "CDATA";
        int start = MA.getL("/BASE", 1);
        boolean comp = MA.getState("/COMP");
        boolean useRootForRes = MA.getState("/USEROOTFORRES");
        String resName = MA.getS("OUT");
        if ((resName != null && resName.length() != 0) || useRootForRes) {
            try {
                MaskValue<XmlFile.Xml2TblConversionOptions> xml2TblconversionOptions =
                    MaskValue.forType(XmlFile.Xml2TblConversionOptions.class);
                if (comp) {
                    xml2TblconversionOptions.set(XmlFile.Xml2TblConversionOptions.Compression);
                }
                if (useRootForRes) {
                    xml2TblconversionOptions.set(XmlFile.Xml2TblConversionOptions.IncludeRootName);
                }
                Table tbl;
                // A /S suffix means IN is the XML text itself; otherwise IN names a file.
                if (conv.indexOf("/S") > 0) { // Standard Usage
                    tbl = XmlFile.fastXmlToTable(MA.getS("IN"), delim, cname, start, xml2TblconversionOptions);
                } else {
                    TextFile tf = MA.getTextFile("IN");
                    tbl = XmlFile.fastXmlFileToTable(tf, delim, cname, start, xml2TblconversionOptions);
                }
                // With /USEROOTFORRES, the result name comes from the table's ROOTNAME entry,
                // which is then removed unless /KEEPROOTKEY is set.
                if (useRootForRes) {
                    // Set result name to be the value in the ROOTNAME key
                    resName = tbl.getS("ROOTNAME");
                    // Remove ROOTNAME key from result table
                    if (!MA.getState("/KEEPROOTKEY")) {
                        tbl.remove("ROOTNAME");
                    }
                }
                if (tbl != null) {
                    if(XmlFile.getDotKeyFixEnabled()) {
                        tbl.hasDotsInKeys(resName);
                    }
                    MR.put(resName, tbl);
                } else {
                    M.warning("CONVERT: Unable to convert XML to table (missing close tag?).");
                }
            } catch (MidasException me) {
                // MidasExceptions are rethrown wrapped, while any other exception is only printed.
                throw new MidasException(me);
            } catch (Exception e) {
                M.printStackTrace("CONVERT: Unable to convert XML to table.", e);
            }
        } else {
            M.error("CONVERT: No output table name or useRootForRes switch for XML2TAB conversion of " + MA.getFileName("IN"));
        }
        return 0;
    }

    /**
     * Writes inputTable as XML rooted at /XMLKEY, default XML. The default duplicate-key separator
     * is "_", and newlines stay on unless /NEWLINES is turned off. /S stores the text as the
     * result OUT; otherwise OUT is a file name that gets .xml when it has no dot.
     */
    private int tableToXML(String conv) {
        Table inputTable = MA.getTable("IN");
        String mainKey = MA.getS("/XMLKEY", "XML");
        String delim = MA.getS("/DELIM", DEF_DUPKEY_DELIM_TAB2XML);
        String cname = "CDATA";
        boolean comp = MA.getState("/COMP");
        boolean newLines = MA.getState("/NEWLINES", true);
        try {
            if (conv.indexOf("/S") > 0) {
                String xml = XmlFile.fastTableToXml(inputTable, mainKey, delim, cname, comp, newLines);
                if (xml != null) {
                    String resName = MA.getU("OUT");
                    MR.put(resName, xml);
                } else {
                    M.warning("CONVERT: Unable to convert table to XML.");
                }
            } else {
                String outFile = MA.getCS("OUT");
                if (outFile != null && outFile.indexOf('.') == -1) {
                    outFile = outFile + ".xml";
                }
                TextFile tf = new TextFile(M, outFile);
                XmlFile.fastTableToXmlFile(tf, inputTable, mainKey, delim, cname, comp, newLines);
            }
        } catch (Exception e) {
            M.printStackTrace("CONVERT: Unable to convert table to XML.", e);
        }
        return 0;
    }

    /**
     * Same flow as xmlToTable but produces a MapKBT; the file form reads the whole file into one
     * string before parsing.
     */
    private int xmlToMapKBT(String conv) {
        boolean useRootForRes = MA.getState("/USEROOTFORRES");
        String resName = MA.getS("OUT");
        if ((resName != null && resName.length() != 0) || useRootForRes) {
            try {
                MapKBT mapkbt;
                if (conv.indexOf("/S") > 0) { // Standard Usage
                    mapkbt = XmlFile.fromXML(MA.getS("IN"));
                } else {
                    TextFile tf = MA.getTextFile("IN");
                    tf.open();
                    String xml = tf.readAll();
                    mapkbt = XmlFile.fromXML(xml);
                    tf.close();
                }
                if (useRootForRes) {
                    // Set result name to be the value in the ROOTNAME key
                    resName = mapkbt.getS("ROOTNAME");
                    // Remove ROOTNAME key from result table
                    if (!MA.getState("/KEEPROOTKEY")) mapkbt.remove("ROOTNAME");
                }
                if (mapkbt != null) {
                    MR.put(resName, mapkbt);
                } else {
                    M.warning("CONVERT: Unable to convert XML to MapKBT (missing close tag?).");
                }
            } catch (MidasException me) {
                throw new MidasException(me);
            } catch (Exception e) {
                M.printStackTrace("CONVERT: Unable to convert XML to MapKBT.", e);
            }
        } else {
            M.error("CONVERT: No output table name or useRootForRes switch for XML2TAB conversion of " + MA.getFileName("IN"));
        }
        return 0;
    }

    /**
     * /XMLKEY is a path of nested table keys, split on the same delimiter as FORM and upper-cased:
     * XML|DATA selects the DATA table inside the XML table. The selected table then goes through
     * the same table-to-3000 path as TBL2B.
     */
    private int convertXMLText2Blue() {
        TextFile xmltf = MA.getTextFile("IN");
        DataFile dfout = MA.getDataFile("OUT");
        String subTableKeys = MA.getS("/XMLKEY", "XML");
        String formatString = MA.getU("FORM");
        char delim = MA.getS("/DELIM", "|").charAt(0);
        boolean defaultRecNames = MA.getState("/DEFAULTNAMES", false);
        if (delim != ',') formatString = formatString.replace(delim, ',');
        if (subTableKeys != null) subTableKeys = subTableKeys.toUpperCase();

        Table mainTable = convertXMLText2Table(xmltf);
        if (mainTable != null) {
            StringTokenizer subkeyST = new StringTokenizer(subTableKeys, "" + delim);
            Table subTable = mainTable;
            String token = null;
            // Empty tokens are skipped; the last token is kept for the error message.
            while (subkeyST.hasMoreTokens()) {
                token = subkeyST.nextToken();
                if ((token != null) && (!token.isEmpty())) {
                    subTable = subTable.getTable(token);
                }
            }
            if (subTable != null) {
                convertTable2BlueT3000(subTable, formatString, defaultRecNames, dfout);
            } else {
                M.error("FINAL TABLE: key = " + token + " is null");
            }
        } else {
            M.error("Unable to convert table to BLUE file");
        }
        return 0;
    }

    /**
     * A /S suffix stores the XML as a result; otherwise OUT is written as a file. The default
     * separator here is "__" and newlines are off. A negative status comes only from a null input
     * table.
     */
    private int convertTable2XMLText(String conv) {
        boolean formString = conv.indexOf("/S")>0;
        Table tin = MA.getTable("IN");
        String outResult = MA.getS("OUT");
        if (outResult==null || outResult.length()==0)
            M.error("CONVERT: No output result specified for conversion TBL2XML");
        String mainKey = MA.getS("/XMLKEY", "XML");
        String delim = MA.getS("/DELIM", DEF_DUPKEY_DELIM_TBL2XML);
        boolean newLines = MA.getState("/NEWLINES", false);
        int status = convertTable2XMLText(tin, formString, mainKey, outResult, MR, delim, newLines, M);
        if (status < 0) M.error("Must specify table name. Use /TABLE argument.");
        return 0;
    }

    /**
     * Converts a Table to an XML String, using the default duplicate key delimiter and no newlines.
     * Inner tables become child elements and all other entries become attributes.
     */
    public static int convertTable2XMLText(Table tin, boolean formString, String mainKey,
            String outResult, Results MR) {
        return convertTable2XMLText(tin, formString, mainKey, outResult, MR, DEF_DUPKEY_DELIM_TBL2XML, false);
    }

    /**
     * Same as the eight-argument form, with the Midas context taken from Shell.
     */
    public static int convertTable2XMLText(Table tin, boolean formString, String mainKey,
            String outResult, Results MR, String duplicateKeyDelim, boolean newLines) {
        return convertTable2XMLText(tin, formString, mainKey, outResult, MR, duplicateKeyDelim, newLines, Shell.getMidasContext());
    }

    /**
     * Writes the table as one element named mainKey. When the table has inner tables, they become
     * child elements and the root is closed with an end tag. Only a table without inner tables
     * gets its plain entries as attributes and a self-closing tag. Example: A=1 plus an inner SUB
     * table holding B=2, under XML, gives an XML element holding one self-closing SUB element with
     * attribute B, and A is not written.
     */
    private static int convertTable2XMLText(Table tin, boolean formString, String mainKey,
            String outResult, Results MR, String duplicateKeyDelim, boolean newLines, Midas M) {
        if (tin != null) {
            StringBuffer sbout = new StringBuffer();
            sbout.append("<").append(mainKey);
            int retval = innerTablesToXML(tin, sbout, duplicateKeyDelim, newLines, true);
            // retval 0 means there were no inner tables, so the attributes and the self-closing
            // end are appended here.
            if (retval == 0) {
                String attrs = getXMLAttributes(tin);
                sbout.append(attrs).append("/>");
            } else sbout.append("</").append(mainKey).append(">");
            if(newLines) sbout.append("\n");
            // formString stores the text only when a result name is given; otherwise a non-empty
            // name is a file and an empty one prints the text.
            if (formString) {
                if (outResult != null && outResult.length() > 0)
                    MR.put(outResult, sbout + "");
            } else if (outResult.length() > 0) {
                TextFile tf = new TextFile(M, outResult);
                tf.open(8194);
                tf.write(sbout.toString());
                tf.close();
            } else Shell.getSharedMidasContext().println(sbout.toString());
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Writes the table as rows of an HTML table, to OUT with html added when it has no extension,
     * or to the terminal when the file name is empty.
     */
    private int convertTable2HTMLText() {
        Table tin = MA.getTable("IN");
        TextFile tf = MA.getTextFile("OUT");
        String mainKey = MA.getS("/HTMLKEY", "HTML");
        String duplicateKeyDelim = MA.getS("/DELIM", DEF_DUPKEY_DELIM_TBL2XML);
        // auto extension .html if ext is null or ""
        FileName fileName = tf.getFileName();
        if (fileName.getExt() == null || fileName.getExt().length() == 0) {
            fileName.setExt("html");
        }
        if (tin != null) {
            if (tf.filename.length() > 0)
                createHTMLOutput(tin, mainKey, tf, duplicateKeyDelim);
            else createHTMLOutput(tin, mainKey, null, duplicateKeyDelim);
        } else {
            M.error("Must specify table name.  Use /TABLE argument.");
        }
        return 0;
    }

    /**
     * In the /S form, the upper-cased IN value is the XML text. The table stored under OUT is the
     * inner table at /XMLKEY, default XML, and nothing is stored when that key is missing.
     */
    private int convertXMLText2Table(String conv) {
        String inString = MA.getS("IN").toUpperCase();
        String mainKey = MA.getS("/XMLKEY", "XML");
        String tout = MA.getU("OUT");

        if (tout == null || tout.length() == 0) {
            M.error("CONVERT: No output specified for XML to Table conversion.");
            return 0;
        }
        Table output;
        if (conv.indexOf("/S") >= 0) {
            output = new Table();
            try {
                // A NoSuchElementException while parsing only warns; output is still searched for
                // the key below.
                fromXML(inString, output);
            } catch (java.util.NoSuchElementException e) {
                M.warning("Unable to convert XML, '"+inString+"'");
            }
        } else {
            TextFile tf = MA.getTextFile("IN");
            output = convertXMLText2Table(tf);
            if (output == null) {
                M.warning("CONVERT: An error occurred while reading '" + tf + "'.");
                output = new Table();
            }
        }
        if (output != null) {
            Table out = output.getTable(mainKey);
            if (out != null) {
                MR.put(tout, out);
            }
        }
        return 0;
    }

    /**
     * Joins all lines of the file, trimmed, with single spaces into one string and parses that. It
     * returns null after printing the stack trace when reading fails; a missing XML tag only
     * warns.
     */
    public static Table convertXMLText2Table(TextFile tf) {
        StringBuilder data = new StringBuilder();
        Table output = new Table();
        try {
            tf.open(8193);
            String line;
            while (tf.isOpen && (line = tf.read()) != null) {
                if (data.length() == 0) {
                    data.append(line.trim());
                } else {
                    data.append(" " + line.trim());
                }
            }
            tf.close();
        } catch (Exception e) {
            Shell.printStackTrace(e);
            return null;
        }
        String xmlString = data.toString();
        if (xmlString.indexOf("<XML") < 0) Shell.warning("No XML tag, will attempt to convert anyway. xml=" + xmlString);
        fromXML(xmlString, output);
        return output;
    }

    private void createHTMLOutput(Table table, String key, TextFile tf, String duplicateKeyDelim) {
        // With a null tf, every line goes to the terminal instead of a file.
        if (tf != null) tf.open(8194);
        textWriteln(tf, "<" + key + ">");
        textWriteln(tf, "<table border=\"1\" cellpadding=\"0\" cellspacing=\"0\" width=\"50%\" BGCOLOR=\"CCCCCC\" >");
        getHTMLInnerTables(table, tf, duplicateKeyDelim, true);
        textWriteln(tf, "</table>");
        textWriteln(tf, "</" + key + ">");
        if (tf != null) tf.close();
    }

    /**
     * Drops the part from the last separator on, so PARAM_ENTRY_TABLE__INST1 with "__" gives
     * PARAM_ENTRY_TABLE. A separator at position 0 is kept, and with "_" any underscore counts, so
     * MY_TABLE becomes MY.
     */
    private static String fixXmlInnerTableName(String _innerTable, String duplicateKeyDelim) {
        String innerTableXMLname;
        int backnum = _innerTable.lastIndexOf(duplicateKeyDelim);
        if (backnum > 0) {
            innerTableXMLname = _innerTable.substring(0, backnum);
        } else {
            innerTableXMLname = _innerTable;
        }
        return innerTableXMLname;
    }

    /**
     * Appends the children of table to sbout and returns 1 when it wrote any, so the caller adds
     * the end tag, or 0 when there are none. init marks the root call: there a childless table
     * gets a space for the caller's attributes, while a childless inner table closes itself here.
     */
    private static int innerTablesToXML(Table table, StringBuffer sbout, String duplicateKeyDelim, boolean newLines, boolean init) {
        int retval = 1; // signals addition of end tag
        StringBuilder sb = new StringBuilder();
        // get name of inner Table Objects
        Table.Iterator ti = table.iterator();
        // Inner table names are gathered into one comma-joined string first and split again below.
        while (ti.getNext()) {
            String keyval = ti.key;
            Object obj = ti.value;
            if (obj instanceof Table) sb.append(keyval).append(",");
        }
        String nameStr = sb.toString();
        // if nameStr.length() then do a recursive search
        if (nameStr.length() > 0) {
            nameStr = nameStr.substring(0, nameStr.length() - 1); // remove terminal ,
            sbout.append(">");
            if(newLines) sbout.append("\n");
            StringTokenizer mainST = new StringTokenizer(nameStr, ",", false);
            while (mainST.hasMoreTokens()) {
                String innerTable = mainST.nextToken(); // PARAM_ENTRY_TABLE__INST1
                String innerTableXML = fixXmlInnerTableName(innerTable, duplicateKeyDelim); // PARAM_ENTRY_TABLE
                sbout.append("<").append(innerTableXML);
                // Each child's plain entries are written as attributes before its own children are
                // processed.
                Table t = table.getTable(innerTable);
                String attrs = getXMLAttributes(t);
                if (attrs.length() > 0) sbout.append(" ").append(attrs);
                int ret = innerTablesToXML(t, sbout, duplicateKeyDelim, newLines, false);
                if (ret == 1) {
                    sbout.append("</").append(innerTableXML).append(">");
                    if(newLines) sbout.append("\n");
                }
            }

        } else {
            if (init) {
                sbout.append(" ");
            } else {
                sbout.append("/>");
                if(newLines) sbout.append("\n");
            }
            retval = 0; // no add end tag
        }
        return retval;
    }

    private void textWriteln(TextFile tf, String s) {
        textWrite(tf, s + "\n");
    }

    /**
     * A null tf means terminal output, which lets the HTML writer use one path for both targets.
     */
    private void textWrite(TextFile tf, String s) {
        if (tf == null) M.terminal.print(s);
        else tf.write(s);
    }

    /**
     * Same walk as innerTablesToXML, but each inner table is written as a row whose first cell
     * holds its name, followed by its entries as rows. Returns 1 when children were written.
     */
    private int getHTMLInnerTables(Table table, TextFile tf, String duplicateKeyDelim, boolean init) {
        int retval = 1; // signals addition of end tag
        StringBuilder sb = new StringBuilder();
        // get name of inner Table Objects
        Table.Iterator ti = table.iterator();
        while (ti.getNext()) {
            String keyval = ti.key;
            Object obj = ti.value;
            if (obj instanceof Table) sb.append(keyval).append(",");
        }
        String nameStr = sb.toString();
        // if nameStr.length() then do a recursive search
        if (nameStr.length() > 0) {
            nameStr = nameStr.substring(0, nameStr.length() - 1); // remove terminal ,
            if (!init) textWrite(tf, ">");
            StringTokenizer mainST = new StringTokenizer(nameStr, ",", false);
            while (mainST.hasMoreTokens()) {
                String innerTable = mainST.nextToken(); // PARAM_ENTRY_TABLE__INST1

                String innerTableHTML = fixXmlInnerTableName(innerTable, duplicateKeyDelim); // PARAM_ENTRY_TABLE
                textWrite(tf, "<tr><td border=\"1\"><i> " + innerTableHTML + "</i></td>");
                Table t = table.getTable(innerTable);
                String attrs = getHTMLAttributes(t);
                if (attrs.length() > 0) textWrite(tf, " " + attrs);
                int ret = getHTMLInnerTables(t, tf, duplicateKeyDelim, false);
                // An end element named after the child is written only when the child had children
                // of its own.
                if (ret == 1) textWrite(tf, "</" + innerTableHTML + ">");
            }

        } else {
            retval = 0; // no add end tag
        }
        return retval;
    }

    /**
     * Public interface function to allow other routines to translate XML string into tables.
     * Delegates to XmlFile.fromXML.
     */
    @LegacyMethod("use lib.XmlFile.fromXML(String, Table) - functionality moved to library Class in 3.9.2")
    public static void fromXML(String bufferString, Table output) throws java.util.NoSuchElementException {
        XmlFile.fromXML(bufferString, output);
    }

    /**
     * Public interface function that allows other routines/classes to translate
     * XML string into tables using the given duplicate key delimiter, with the resultant
     * table passed back to the calling method as the value of parameter "output".
     */
    @LegacyMethod("use XmlFile.fromXML(String, Table, String) - functionality moved to library Class in 3.9.2")
    public static void fromXML(String bufferString, Table output, String duplicateKeyDelim) throws java.util.NoSuchElementException {
        XmlFile.fromXML(bufferString, output, duplicateKeyDelim);
    }

    /**
     * This function makes tables out of strings that look like `<item = foo>` or `<item id="foo">`
     */
    @LegacyMethod("use XmlFile.makeXMLTableFromLine(StringTokenizer) - functionality moved to library Class in 3.9.2")
    public static Table makeXMLTableFromLine(java.util.StringTokenizer st) {
        return XmlFile.makeXMLTableFromLine(st);
    }

    /**
     * Each non-table entry becomes key="value" followed by a space; inner tables are left to the
     * caller.
     */
    public static String getXMLAttributes(Table t) {
        StringBuilder sb = new StringBuilder();
        Table.Iterator ti = t.iterator();
        while (ti.getNext()) {
            String keyval = ti.key;
            Object obj = ti.value;
            if (!(obj instanceof Table)) sb.append(keyval).append("=").append('"').append(obj).append('"').append(" ");
        }
        return sb.toString();
    }

    /**
     * Each non-table entry becomes a two-cell row, key and value, with a gray background by
     * default. A value of -1, or one starting FAILED SOME TESTS, turns the cells red. A value of
     * 1, or one starting PASSED ALL TESTS, turns them green. Each row ends by opening a new row
     * and cell.
     */
    public String getHTMLAttributes(Table t) {
        StringBuilder sb = new StringBuilder();
        Table.Iterator ti = t.iterator();
        while (ti.getNext()) {
            String keyval = ti.key;
            Object obj = ti.value;
            if (obj instanceof Table) continue;
            String cellColor = "CCCCCC";
            if (obj.toString().equals("-1")) cellColor = "F00000";
            if (obj.toString().startsWith("FAILED SOME TESTS")) cellColor = "F00000";
            if (obj.toString().equals("1")) cellColor = "009900";
            if (obj.toString().startsWith("PASSED ALL TESTS")) cellColor = "009900";
            String borderString = " BORDER = \"1\"";
            String bgColorString = " BGCOLOR = \"" + cellColor + "\"";
            sb.append("<tr><td ").append(borderString).append(bgColorString).append(">").append(keyval)
                .append("</td><td").append(borderString).append(bgColorString).append(" >")
                .append(obj).append("</td></tr><tr><td>");
        }
        return sb.toString();
    }

    /**
     * Only the exact name TEMPLATE2TBL/F writes a text file; any other TEMPLATE2TBL form stores
     * the table as the result OUT.
     */
    private void convertTemplate2Table(String conv) {
        Table tbl = convertTemplate2Table(MA.getDataFile("IN"));
        if (conv.equals("TEMPLATE2TBL/F")) tbl.toTextFile(MA.getTextFile("OUT"));
        else MR.put(MA.getU("OUT"), tbl);
    }

    /**
     * Builds a table from the template's keywords. Entries after SECTION=XDATALIST up to the first
     * FIELD go into _GLOBAL_. Each field from 1 to FIELDS gets its own table of the keywords found
     * in scope FIELD=i. A field is keyed by its SUBR value or, without one, by _i_, such as _2_
     * for the second.
     */
    public static Table convertTemplate2Table(DataFile template) {
        template.open();
        Keywords keywds = template.keywords;
        Table tbl = new Table();

        Keywords.Iterator kwi = keywds.iterator();
        Keywords.Key val = null;
        while (kwi.hasNext()) {
            val = kwi.next();
            if (val.name.equals("SECTION") && val.value.equals("XDATALIST"))
                break;
        }
        // val is null only when the template has no keywords, and the result is then null.
        if (val != null) {
            Table global = new Table();
            // fields stays -1 without a FIELDS keyword, so no field tables are built.
            int fields = -1;
            tbl.setKey("_GLOBAL_", global);
            global.setKey("TYPE", "XDATALIST");
            while (kwi.hasNext()) {
                val = kwi.next();
                if (val.name.equals("FIELD"))
                    break;
                global.setKey(val.name,val.value);
                if (val.name.equals("FIELDS"))
                    fields = Convert.o2l(val.value);
            }
            for (int i = 1; i <= fields; i++) {
                String label = "_" + i + "_";
                Table field = new Table();

                if (keywds.setScope("FIELD=" + i) == 1) {
                    kwi = keywds.iterator();
                    while (kwi.hasNext()) {
                        val = kwi.next();
                        // SECTION keywords inside a field are left out of its table.
                        if (val.name.equals("SUBR"))
                            label = Convert.o2s(val.value);
                        else if (val.name.equals("SECTION"))
                            ;
                        else
                            field.setKey(val.name, val.value);
                    }
                }
                tbl.setKey(label, field);
            }
        } else
            tbl = null;
        template.close();
        return tbl;
    }

    /**
     * Generates wrapper code from the file named by IN; any failure is rethrown as a
     * MidasException carrying the file name.
     */
    private void bbdef2java() {
        String fname = MA.getFileName("IN").toString();

        try {
            FortranUtil.wrapperByteBuffer(new File(fname));
        } catch (Exception e) {
            throw new MidasException("BYTEBUFFER: Error running MAKE on '" + fname + "'.", e);
        }
    }

    private void fstruct2java() {
        String inFile = MA.getFileName("IN").toString();
        String outFile = MA.getFileName("OUT").toString();
        String struct = MA.getS("FORM", null);
        String varName = MA.getS("/VARIABLE", null);
        String classSub = MA.getS("/CLASSSUB", null);
        String includes = MA.getS("/INCLUDE", null);
        boolean pkgPrivate = MA.getState("/PACKAGE");

        if (inFile == null || inFile.trim().length() == 0) M.error("No input file specified.");
        if (outFile == null || outFile.trim().length() == 0) M.error("No output file specified.");
        else if (!outFile.endsWith(".java")) M.error("Name of output file must end in '.java', given '" + outFile + "'.");

        // The companion C file takes the output name with its extension replaced, so Foo.java
        // gives Foo.c.
        String jniFile = outFile.substring(0, outFile.lastIndexOf('.')) + ".c";

        try {
            FortranUtil.wrapFortranStruct(new File(inFile), new File(outFile), new File(jniFile), struct, varName, classSub, includes, pkgPrivate);
        } catch (Exception e) {
            throw new MidasException("BYTEBUFFER: Error running TRANSF: " + e.getMessage(), e);
        }
    }

    /**
     * fmt is 1 for MSGCFG2TBL and 2 for MSGCFG2INC. /PATH defaults to the OPT.PATH result, and an
     * empty /XMDISK is passed as null.
     */
    private void genmsg(int fmt) {
        String opt = MA.getS("IN");
        String path = MA.getS("/PATH", MR.getS("OPT.PATH"));
        String xmdisk = MA.getS("/XMDISK");
        if (xmdisk == null || xmdisk.length() == 0) xmdisk = null;
        XmUtil.genmsg(M, xmdisk, opt, path, fmt);
    }

    /**
     * Rewrites a type-5000 state-vector file into another frame or coordinate type. A null
     * outRefFrame keeps the input's frame and changes only the coordinate type of POS, VEL and
     * ACC. The output header gets the optional site quadwords from QUADWORDS, plus the epoch's
     * year, seconds of year and GHA in quadwords 9 to 11.
     */
    private void convertRefFrame(String outRefFrame, String outType) {
        DataFile in = MA.getDataFile("IN", "5000", "NH|VD", 1);
        in.open();

        DataFile out = MA.getDataFile("OUT", in, 2);
        out.open();

        Table inRecDefs = in.getRecordDefs();
        Table outRecDefs = out.getRecordDefs();
        Table qw = MA.getTable("QUADWORDS", new Table());

        Time epoch = MA.getTime("EPOCH", out.getTime());

        StateVector sv = new StateVector(this, in.getName());

        if (outRefFrame == null) outRefFrame = in.getReferenceFrame();
        if (inRecDefs.containsKey("POS")) outRecDefs.put("POS.TYPE", outType);
        if (inRecDefs.containsKey("VEL")) outRecDefs.put("VEL.TYPE", outType);
        if (inRecDefs.containsKey("ACC")) outRecDefs.put("ACC.TYPE", outType);
        out.setRecordDefs(outRecDefs);
        out.setReferenceFrame(outRefFrame);

        if (qw.containsKey("ALT")) out.setQuadword(1, qw.getD("ALT"));
        if (qw.containsKey("LAT")) out.setQuadword(2, qw.getD("LAT"));
        if (qw.containsKey("LON")) out.setQuadword(3, qw.getD("LON"));
        if (qw.containsKey("AZIM")) out.setQuadword(4, qw.getD("AZIM"));
        if (qw.containsKey("ELEV")) out.setQuadword(5, qw.getD("ELEV"));
        if (qw.containsKey("ROLL")) out.setQuadword(6, qw.getD("ROLL"));

        out.setQuadword(9, epoch.getYear());
        out.setQuadword(10, epoch.getSoY());
        out.setQuadword(11, epoch.getGHA());

        // The transform is built from the output header set above, so the quadword and frame
        // settings must come first.
        Transform xform = new Transform(out);
        xform.toDataFile(out);

        // With a TIME column, output rows are produced at each input row's time; otherwise sv
        // produces them from the output file alone.
        if (inRecDefs.containsKey("TIME")) {
            List<Time> times = new ArrayList<>((int)in.getSize());
            for (int i = 0; i < in.getSize(); i++)
                times.add(Time.toTime(in.getData(i, "TIME")));
            for (Table row : sv.toFileEntries(times, out))
                out.writeDataTable(row);
        }
        else
            for (Table row : sv.toFileEntries(out))
                out.writeDataTable(row);

        in.close();
        out.close();
    }

    /**
     * Evaluates the input state vector at a list of times and writes one row per time. Times come
     * from FUNC when it is given without TIMES, else from TIMESPEC, else from the TIMES file.
     * OPTIONS are applied to the StateVector as keys, and a TIME column is added to the output
     * when missing.
     */
    private void svinterp() {
        DataFile in = MA.getDataFile("IN", "5000", "NH|VD", 1);
        in.open();

        DataFile out = MA.getDataFile("OUT", in, 2);
        out.open();

        StateVector sv = new StateVector(this, in.getName());

        List<Time> times = new ArrayList<Time>();
        Table options = MA.getTable("OPTIONS");
        Table outRecDefs = out.getRecordDefs();

        DataFile inTimes = null;
        boolean generateTimes = false;

        KeyObject.setKeys(sv, options, this, 0);
        if (! outRecDefs.containsKey("TIME")) {
            outRecDefs.put("TIME", FileUtil.recDef("TIME", "SD", null, 1, 1));
            out.setRecordDefs(outRecDefs);
        }
        if (MA.find("FUNC") && ! MA.find("TIMES")) {
            inTimes = MA.getDataFile("FUNC", "3000|5000|6000", "", 1);
        } else if (MA.find("TIMESPEC")) {
            generateTimes = true;
        } else {
            inTimes = MA.getDataFile("TIMES", "3000|5000|6000", "", 1);
        }

        if (generateTimes) {
            Table timeSpec = MA.getTable("TIMESPEC");
            Time startTime = Time.toTime(timeSpec.get("START"));
            Time stopTime = Time.toTime(timeSpec.get("STOP"));
            double timeDelta = timeSpec.getD("DELTA");
            // The step is split into whole and fractional seconds. Each time is the start plus row
            // number times step, added to a fresh copy of the start rather than to the previous
            // time. STOP is excluded: start 0, stop 10 and delta 2.5 give 0, 2.5, 5 and 7.5.
            double deltaWSec = Math.floor(timeDelta);
            double deltaFSec = timeDelta % 1.;
            int row_minus_1 = 0;
            Time currentTime = new Time(startTime);

            while (currentTime.getSec() < stopTime.getSec()) {
                times.add(currentTime);
                currentTime = new Time(startTime);
                row_minus_1++;
                currentTime.addSec(deltaFSec*row_minus_1);
                currentTime.addSec(deltaWSec*row_minus_1);
            }
        } else {
            inTimes.open();
            // A TIME column is read as is. Otherwise TCWS and TCFS give whole and fractional
            // seconds, shifted back by TCO times the file's delta when TCO is present.
            if (inTimes.findRec("TIME") >= 0) {
                Table row = new Table();
                while ( inTimes.readDataTable(row) > 0)  times.add(new Time(row.getD("TIME")));
            } else if (inTimes.findRec("TCWS") >= 0 && inTimes.findRec("TCFS") >= 0) {
                Table row = new Table();
                while (inTimes.readDataTable(row) > 0) {
                    Time t = new Time(row.getD("TCWS"),row.getD("TCFS"));
                    if (row.containsKey("TCO")) t.addSec(-1.0*row.getD("TCO")*inTimes.getDelta());
                    times.add(t);
                }
            } else throw new MidasException("No TIME column found in " + inTimes.getName());
        }

        for (Table row : sv.toFileEntries(times, null))
            out.writeDataTable(row);

        // use the mean time step as delta
        if (times.size() > 1) {
            // The delta is the mean step, and if it is within 1e-12 of the first step, the first
            // step is used exactly. Times 0, 1 and 3 give a mean of 1.5. A single time gives delta
            // 1.
            double dtTotal = 0.;
            double dtConst = times.get(1).diff(times.get(0));
            for (int i = 1; i < times.size(); i++)
                dtTotal += times.get(i).diff(times.get(i-1));
            double dt = dtTotal / (times.size()-1);
            if (Math.abs(dt - dtConst) < 1.e-12)
                dt = dtConst;
            out.setDelta(dt);
        } else {
            out.setDelta(1.);
        }
        // x starts at 0 and the file time is set to the first requested time.
        out.setUnits(1);
        out.setStart(0.);
        out.setTime(times.get(0));

        if (! generateTimes) {
            inTimes.close();
        }
        in.close();
        out.close();
    }

    /**
     * Writes a state vector, named by IN, into a type-5001 file. XDELTA and SIZE qualifiers of 0
     * count as unset, and defaults are added only for qualifiers not present. Rows start at the
     * output's current time; when XDELTA and SIZE are both set, they end SIZE times XDELTA later,
     * so 100 rows of 60 seconds end 6000 seconds on.
     */
    private void sv2blue5001() {
        FileName in = MA.getFileName("IN");
        DataFile out = MA.getDataFile("OUT");

        StateVector sv = new StateVector(this, in);
        Table options = MA.getTable("OPTIONS");
        Table quals = out.getQualifiers();
        Double xd = quals.getD("XDELTA", 0.);
        Double size = quals.getD("SIZE", 0.);
        String timeName = quals.getS("TIME_NAME", "NONE");

        KeyObject.setKeys(sv, options, this, 0);
        if (xd == 0.)
            xd = null;
        if (size == 0.)
            size = null;

        quals.addIfNotPresent("TYPE", 5001);
        quals.addIfNotPresent("TIME", sv.getStartTime());
        quals.addIfNotPresent("XSTART", 0);
        quals.addIfNotPresent("XDELTA", 60);
        quals.addIfNotPresent("XUNITS", 1);

        out.open(2);

        // write the transform to the output file
        sv.getTransform().toDataFile(out);

        Time startTime = out.getTimeAtCurrent();
        Time endTime = xd != null && size != null ?
                new Time(startTime).addSec(size.doubleValue() * xd.doubleValue())
                : null;

        List<Table> entries = sv.toFileEntries(startTime, endTime, xd, null);

        Table outRecDefs = out.getRecordDefs();
        Table svRecDefs = sv.toFileRecDefs();
        // Record definitions come from the StateVector only when the output has none, and its TIME
        // column is then dropped unless TIME_NAME is TIME.
        if (outRecDefs.getSize() == 0) {
        	if (! timeName.equals("TIME")) svRecDefs.remove("TIME");
            out.setRecordDefs(svRecDefs);
        }

        // set xdelta based on time diff if not explicitly set
        if (xd == null && entries.size() >= 2) {
            // Without XDELTA, the spacing is the gap between the first two rows; with fewer than
            // two rows, the XDELTA of 60 added above stays.
            Time t0 = (Time) entries.get(0).getO("TIME");
            Time t1 = (Time) entries.get(1).getO("TIME");
            out.setXDelta(t1.diff(t0));
        }

        // write entries
        for (Table row : entries)
            out.writeDataTable(row);

        out.close();
    }

    private void lla2ecr() {
        lla2xxx(Transform.toTransform("ECR"));
    }

    private void lla2eci() {
        lla2xxx(Transform.toTransform("ECI"));
    }

    /**
     * Writes a fixed point, given as ALT, LAT and LON in IN, to a type-5001 file as a state
     * vector. t, the ECR or ECI transform, carries the epoch into the file header.
     */
    private void lla2xxx(Transform t) {
        Table lla = MA.getTable("IN", new Table());
        Table options = MA.getTable("OPTIONS", new Table());
        DataFile out = MA.getDataFile("OUT");

        Time epoch = MA.getTime("EPOCH", out.getTime());
        double start = options.getD("START", epoch.getSec());
        // START is split into a day part and seconds of day: 172900 gives startSec 100 and
        // startDay 172800.
        double startSec = start % 86400;
        double startDay = start - startSec;
        double delta = options.getD("DELTA", 60);

        StateVector sv = new StateVector();
        // ELEM defaults to one day of samples plus one, at the output's delta as read before DELTA
        // is applied: a delta of 60 gives 1441.
        int size = options.getL("ELEM", (int) (86400 / out.getDelta() + 1));

        // The StateVector itself always works in ECR; only the transform written to the file
        // differs between the two callers.
        sv.setTransform(Transform.toTransform("ECR"));

        out.open(2);
        out.setType(5001);
        out.setRecordDefs(sv.toFileRecDefs());
        out.setTimeCode(startDay);
        out.setStart(startSec);
        out.setDelta(delta);
        out.setSize(size);

        sv.setGeo(lla.getD("ALT"), lla.getD("LAT"), lla.getD("LON"));
        t.setEpoch(epoch);
        t.toDataFile(out);

        for (Table row : sv.toFileEntries(out))
            out.writeDataTable(row);

        out.close();
    }
}
