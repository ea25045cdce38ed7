package nxm.sys.libg;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.GeoJSONFile;
import nxm.sys.lib.GeoJSONObjects;
import nxm.sys.lib.GeoJSONObjects.GeoJSONFeature;
import nxm.sys.lib.GeoJSONObjects.GeoJSONGroup;
import nxm.sys.lib.GeoJSONObjects.GeoJSONLineString;
import nxm.sys.lib.GeoJSONObjects.GeoJSONObject;
import nxm.sys.lib.GeoJSONObjects.GeoJSONPoint;
import nxm.sys.lib.GeoJSONObjects.GeoJSONPolygon;
import nxm.sys.lib.GeodeticUtil;
import nxm.sys.lib.Message;
import nxm.sys.lib.Position;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;

/**
 * <pre>
 * This class handles individual GeoJSON layers in an image viewer.
 * Notes:
 * 1) Only 2D (longitude, latitude) coordinates are used; the longitude/latitude pair must come first
 * in each coordinate element.
 * 2) Selected objects can show a popup window (ctrl + left mouse click) that displays the properties
 * of the object selected, together with the properties of its group.
 * 3) Objects are drawn starting with points, then lines, then polygons.
 * 4) The coordinate range is read from the file itself, rather than supplied by a caller.
 * </pre>
 */
@InternalUseOnly("Experimental Prototype in NeXtMidas 4.1.3")

public class LayerGeoJSON extends Layer {

   public static final String supportedElements = "coordinates,feature,features,featurecollection," +
                                                  "geometries,geometry,geometrycollection,linestring," +
                                                  "multipoint,multilinestring,multipolygon,point,polygon," +
                                                  "properties,name,type";
   /**
    * Splits on commas and ignores whitespace around them, giving one lowercase name per element.
    */
   private static final Set<String> supportedElems = new HashSet<>(Arrays.asList(supportedElements.split("\\s*,\\s*")));
   GeoJSONFile jsonFile;
   // Selects the experimental combinePolygons() path; always off
   boolean tryingKMLApproach = false;
   // When true, filled polygons with more than one inner ring are drawn ring by ring
   boolean fillInnerPolysToo = true;

   // Maximum squared pixel distance allowed for a mouse event to select a drawn point/line
   private static final double PIXEL_MAX_RANGE    = 625.0;

   // Line style Defaults
   private final int DEFAULT_LINE_WIDTH = 2;
   private final int DEFAULT_TEXT_SIZE  = 12;
   private final int DEFAULT_POINT_SIZE = 4;
   private final String DEFAULT_POINT_SYMBOL = "Circle";

   static final Color DEFAULT_POINT_COLOR         = Color.GREEN;
   static final Color DEFAULT_LINE_COLOR          = DEFAULT_POINT_COLOR;
   static final Color DEFAULT_POLYGON_COLOR       = DEFAULT_POINT_COLOR;
   static final Color DEFAULT_POLYGON_FILLED_COLOR = new Color(0x66CDAA);
   static final Color DEFAULT_POLYGON_INNER_FILLED_COLOR = Color.BLACK;

   // The following is a list and default of acceptable label placement positions
   private final String LABEL_POSITIONS[] = {"TOPR","TOP","BOTTOMR","BOTTOM","RIGHT"};
   private final String DEFAULT_LABEL_POS = LABEL_POSITIONS[0];

   private String      labelPos         = DEFAULT_LABEL_POS;
   private int         npts;

   /** Polygon Styling */
   private boolean     polygonFill      = false;
   private boolean     polygonOutline   = true;
   private Color       polyFillColor    = DEFAULT_POLYGON_FILLED_COLOR;
   private Color       polyInFillColor  = DEFAULT_POLYGON_INNER_FILLED_COLOR;

   /** Line Styling */
   private Color       lineColor       = DEFAULT_LINE_COLOR;
   private int         lineWidth       = DEFAULT_LINE_WIDTH; // currently unused

   /** Label Styling */
   private int         textSize         = DEFAULT_TEXT_SIZE; // currently unused
   private float       labelScale      = 1.0f;
   private Color       labelColor      = DEFAULT_POINT_COLOR; // currently unused

   /** Point Styling */
   private String      pointSymbol      = DEFAULT_POINT_SYMBOL;
   private int         pointSize        = DEFAULT_POINT_SIZE;

   /** Display labels of objects (Defaults to true) */
   private boolean showLabel       = true;     // Default public value

   /** Allow popups of selected objects (Defaults to true) */
   private boolean allowPopups     = true;

   private GeoJSONObjects       objects = null;
   private boolean         fileProcessed = false;

   /** Color used to draw selected objects. */
   private Color         selectColor = Color.RED;
   /** A PopUpHTML instance used to show the properties of the selected object. */
   private  PopUpHTML    htmlPopup;
   private boolean       activePopup;
   private  GeoJSONObject          selectedObject;
   private  GeoJSONGroup           selectedGroup;

   /** Reusable pixel buffer for converting coordinates to pixels. */
   private Pix           pix;

   /** Whether SELECT/DESELECT messages are sent; the MessageHandler is looked up on first use. */
   private boolean sendSelectMessages = false;
   private MessageHandler mwMsgHandler = null;

   /**
    * Constructor
    */
   public LayerGeoJSON() {
      super();
      name = "GeoJSON";
      line.setRadius(3);
      line.setSymbol(getPointSymbol());
      line.getSymbol().setSize(getPointSize());
      line.setType(Line.SOLID);
      line.setColor(DEFAULT_POINT_COLOR);

      // The range starts inverted (min above max) so the first coordinate seen sets both ends
      // through updateXRange and updateYRange.
      x1 = 180.0;
      x2 = -180.0;
      y1 = 90.0;
      y2 = -90.0;
      z1 = 0;
      z2 = 10000;
      pix = new Pix(1,0);
   }

   /**
    * Constructor
    * @param cmap   the color map
    */
   public LayerGeoJSON(int cmap) {
      this();
      setColorMap(cmap);
      name = "GeoJSON";
   }

   /**
    * Sets the file of this layer.
    * Acceptable PlotFiles are {@link nxm.sys.lib.GeoJSONFile}
    *
    * @param pf  PlotFile to be added to GeoJSONLayer
    * @param tab parameter table; LABELPOS sets the label position
    * @param MA  unused
    */
   @Override
   public boolean setFile(PlotFile pf, Table tab, Args MA){
      boolean status = true;

      status = checkFileType(pf);
      if(status) {
         super.setFile(pf);        //sets the file
         jsonFile = ((GeoJSONFile)pf);
         if(tab != null) {
            String pos = tab.getS("LABELPOS",null);
            if(pos != null)
               setLabelPos(pos);
         }
      }
      else
         warning("File " + pf.getName() + " is not recognized as a GeoJSON file");
      return status;
   }

   /**
    * Checks to see if file assigned to LayerGeoJSON is appropriate
    * @param pf  the PlotFile
    * @return false if {@code pf != GeoJSONFile} else true
    */
   private boolean checkFileType(PlotFile pf) {
      if(pf instanceof GeoJSONFile)
         return true;
      else
         return false;
   }


   /**
    * Tests each object for a mouse click on that portion of the drawn object. When true, the object
    * becomes selected; a click away from all objects clears the selection.
    * @param msg  Mouse Event for this image display
    * @param type  Message Type
    */
   @Override
   public void processMouseMessage(Message msg, int type) {
      // Compares references, not contents, so it matches only the same "NULL" string instance.
      if(!isVisible() || msg.data == "NULL"){
         // Layer is hidden or no position was sent
         return;
      }
      if(!(msg.quals instanceof Table)){
         /**
          * This mouse message has no extended properties; and so is inappropriate for this case.
          */
         return;
      }
      final Table quals = (Table)msg.quals;
      if(!(quals.get("ORIG_MSG_DATA") instanceof MouseEvent)) {
         /**
          * Not a MouseEvent Table.
          */
         return;
      }

      /**
       * A MouseEvent has been processed at this point.
       */
      if (activePopup){
         /**
          * Close any current active popup
          */
        closeCurrentPopup();
      }

      if (objects == null) {
         return;
      }

      GeoJSONObject tempSelected;

      MouseEvent me = (MouseEvent)quals.get("ORIG_MSG_DATA");
      Point p = me.getPoint();
      Position pos = (Position)msg.getData();

      /** Only Polygons have a fast test for checking if a mouse event has occurred within them.
          When inside the polygon the polygon becomes the selected object. Otherwise the distances
          to all line and point coordinates are checked to see if one is within range.
       */
      if(MP.isLatLonView()){
         // The inside test runs only in a lat/lon view; in other views polygons cannot be selected
         // by clicking. The first polygon that contains the click wins and ends processing.
         for(GeoJSONPolygon polygon : objects.getGeoJSONPolygons()) {
           boolean insidePoly = GeodeticUtil.insidePolygon(pos, polygon.getAtomsPerElem(),
                                                           polygon.getOuterBoundary(),
                                                           polygon.getInnerBoundaries());
           if(insidePoly) {
              setSelectedObject(polygon);

              // want to draw popup when user ctrl+left mouse clicks
              if (GraphicsUtil.isCtrlLMB(msg))
                 drawPopup (polygon);

              return;
           }
         }
      }

      // Objects farther than PIXEL_MAX_RANGE (squared pixels) from the mouse event are not selected.
      tempSelected = null;
      // The search starts at the maximum range, so only objects closer than 25 pixels (625
      // squared) can be chosen; the comparison is strict, so exactly 25 pixels is not selected.
      int mdist = (int) PIXEL_MAX_RANGE;

      for(GeoJSONLineString lineString : objects.getGeoJSONLineStrings()){
         int dist;
         int lsIdx;
         double[] lsCoords = lineString.getCoords();
         int ape = lineString.getAtomsPerElem();

         // Each step covers one coordinate element of ape values; the copied slice passes only
         // that element to the distance check.
         for(lsIdx = 0; lsIdx < lsCoords.length; lsIdx+=ape){
            dist = getPointDistanceFromClick(p.x, p.y, Arrays.copyOfRange(lsCoords, lsIdx, lsIdx+ape)); //Pixel distance

           // The strict less-than keeps the earliest line string when distances tie.
           if(dist < mdist){
               mdist = dist;
               tempSelected = lineString;
            }
         }
      }

      /**
       * Points are checked after lines, so a point at least as close as a line coordinate wins.
       */
      for(GeoJSONPoint point : objects.getGeoJSONPoints()){
         int dist = getPointDistanceFromClick(p.x, p.y,point.getCoords());
         if(dist < mdist){
            mdist = dist;
            tempSelected = point;
         }
      }

      // A click that matches no object passes null, which clears the selection and closes any open
      // popup.
      setSelectedObject(tempSelected);

      if(selectedObject != null){
         // want to only draw popup when user ctrl+left mouse clicks
         if (GraphicsUtil.isCtrlLMB(msg))
            drawPopup(tempSelected);
      }

   }

   /**
    * Converts a geographic coordinate to pixel coordinates using the image viewer's
    * orientation and scale. If the pixel is within image bounds the squared pixel distance to the
    * clicked coordinate is calculated. Only the first coordinate element is used.
    *
    * @param x click x coordinate
    * @param y click y coordinate
    * @param point coordinate element
    * @return squared distance in pixels of the point and the clicked point, or Integer.MAX_VALUE
    *         when the point is outside the image bounds.
    */
   private int getPointDistanceFromClick(int x, int y, double[] point) {
      int dist = Integer.MAX_VALUE;
      // Converts into the shared pix buffer, so this method is not reentrant; only the first
      // element's pixel is read.
      MP.viewer.rwc2pix(point, 0, point.length, 1, pix);

      int ix = pix.x[0];
      int iy = pix.y[0];

      // Points outside the drawn image area keep Integer.MAX_VALUE, so they can never be selected.
      if(ix >= MP.ix1 && ix <= MP.ix2 && iy >= MP.iy1 && iy <= MP.iy2) {
         int dx = ix - x;
         int dy = iy - y;
         // The distance is squared, with no square root, to match PIXEL_MAX_RANGE; for example dx
         // 3 and dy 4 give 25.
         dist = dx * dx + dy * dy;
      }

      return dist;
   }

   /**
    * Shows a popup window with the properties of the selected object
    * @param geoJSONObject  generates the popup; nothing is shown when null
    */
   private void drawPopup(GeoJSONObject geoJSONObject) {
      Table popupTbl;

      if(geoJSONObject == null) {
         return;
      }

      if (activePopup) {
         closeCurrentPopup();
      }

      if (selectedGroup != null) {
         // Combine Selected Group and Selected Object tables
         popupTbl = new Table(); // Properties of the Object take precedence over those of the Group

         // Keeps the table's existing flags and adds bits 1 and 0x40 before the tables are merged.
         int flags = popupTbl.getFlagsInt();
         popupTbl.setFlags(flags | 1 | 0x40);

         // The object's table is added first, so with addIfNotPresent its keys take precedence
         // over group keys with the same name.
         popupTbl.addIfNotPresent(selectedObject.toTable());
         popupTbl.addIfNotPresent(selectedGroup.toTable());
         htmlPopup = new PopUpHTML(popupTbl, MP);
      } else {
         // Create Popup from Selected Object only
         htmlPopup = new PopUpHTML(geoJSONObject.toTable(), MP);
      }
      activePopup = true;
   }

   private void closeCurrentPopup() {
      if(htmlPopup != null) {
         htmlPopup.close();
      }
      activePopup = false;
   }

   /**
    * Closes the layer and any open popup
    */
   @Override
   public void close(){
      super.close();

      /**
       * Close any open popups if layer is closed.
       */
      setSelectedObject(null);
      // Clearing the flag first and then closing the popup makes sure the window is closed even if
      // setSelectedObject left activePopup set.
      activePopup = false;
      closeCurrentPopup();
   }

   /**
    * Sets whether popups of selected objects are allowed.
    * @param val   true to allow popups (on by default)
    */
   public void setAllowPopups(boolean val) {
      allowPopups = val;
   }

   public boolean isAllowPopups() {
      return allowPopups;
   }


   /**
    * Loads the GeoJSON objects from the file once, if the file is open
    * @param flag ignored
    * @return always 0
    */
   @Override
   public int getData(int flag) {

      if(pf != null) {
         if(!pf.isOpen()) {
            return 0;
         }
         // Objects are loaded and the range is computed only once; later calls do nothing until
         // fileProcessed is cleared.
         if(!fileProcessed) {
            objects = jsonFile.getGeoJSONObjects();
            updateRange();
         }
         return 0;
      }
      else return 0;
   }

   /**
    * Loops over all objects (points, lines, polygons) and expands the fields x1,y1,x2,y2 to cover
    * their coordinates. Does not attempt to handle NaN or +/- infinity (undefined results).
    * The plot is rescaled on the first call.
    */
   protected void updateRange() {
      for (GeoJSONPolygon poly : objects.getGeoJSONPolygons()) {
         double[] coords = poly.getCoords();
         int ape = poly.getAtomsPerElem();

         for (int i=0; i<coords.length; i+=ape) {
            // Assumes longitude is at index 0 and latitude at index 1 of each element, so ape must
            // be at least 2.
            updateXRange(coords[i]);
            updateYRange(coords[i+1]);
         }
      }

      for (GeoJSONLineString line : objects.getGeoJSONLineStrings()) {
         double[] coords = line.getCoords();
         int ape = line.getAtomsPerElem();

         for (int i=0; i<coords.length; i+=ape) {
            updateXRange(coords[i]);
            updateYRange(coords[i+1]);
         }
      }

      for (GeoJSONPoint point : objects.getGeoJSONPoints()) {
         double[] coords = point.getCoords();
         int ape = point.getAtomsPerElem();

         for (int i=0; i<coords.length; i+=ape) {
            updateXRange(coords[i]);
            updateYRange(coords[i+1]);
         }
      }

      // Rescales only on the first update, so later range changes do not reset the user's view.
      if(!fileProcessed) {
         MP.rescale(true);
         fileProcessed = true;
      }
   }

   /**
    * A decimal coordinate of a feature is tested for less or greater than field value x1 or x2, respectively.
    * @param xval  Testing x coordinate
    */
   protected void updateXRange(double xval) {
      if (xval < x1)
         x1 = Math.floor(xval);
      if (xval > x2)
         x2 = Math.ceil(xval);
   }

   /**
    * A decimal coordinate of a feature is tested for less or greater than field value y1 or y2, respectively.
    * @param yval  Testing y coordinate
    */
   protected void updateYRange(double yval) {
      if (yval < y1)
         y1 = Math.floor(yval);
      if (yval > y2)
         y2 = Math.ceil(yval);
   }

   /**
    * Draws the layer and all points, lines and polygons
    */
   @Override
   public void draw(int mode) {

      super.draw(mode);

      drawGeoJSONObjects(objects);
   }

   /** Color Stylers and Getters */

   public void setPolygonOutline(boolean polygonOutline) {
      this.polygonOutline = polygonOutline;
   }

   public boolean getPolygonOutline(){
     return polygonOutline;
   }

   public void setPolygonFill(boolean doFill){
     polygonFill = doFill;
   }

   public boolean getPolygonFill(){
     return polygonFill;
   }

   public boolean isPolygonFill() {
      return getPolygonFill();
   }

   private Color getColorFromObject(Object value) {
      if( (value instanceof String) && (((String)value).length()==0) ) {
         return null;
      }
      if( (value instanceof String) && "NONE".equalsIgnoreCase((String)value)) {
         return null;
      }
      return MColor.getColor(value);
   }

   public void setSelectColor(Object value) {
      setSelectColor(getColorFromObject(value));
   }

   public void setSelectColor(Color c){
      if (c == null){
         return;
      }
      if (!selectColor.equals(c)){
         selectColor = c;
         refresh();
      }
   }

   public Color getSelectColor(){
     return selectColor;
   }

   public void setPolygonFillColor(Object value) {
      setPolygonFillColor(getColorFromObject(value));
   }

   public void setPolygonFillColor(Color color){
      polyFillColor = color;
   }

   public Color getPolygonFillColor(){
      return polyFillColor;
   }

   public void setLineColor(Object value) {
      setLineColor(getColorFromObject(value));
   }

   public void setLineColor(Color color) {
      lineColor = color;
   }

   public Color getLineColor(){
      return lineColor;
   }


   @InternalUseOnly("currently unused")
   public void setLineWidth(int width){
      lineWidth = width;
   }

   @InternalUseOnly("currently unused")
   public int getLineWidth(){
      return lineWidth;
   }

   @InternalUseOnly("currently unused")
   public void setLabelScale(float scale){
      labelScale = scale;
   }

   @InternalUseOnly("currently unused")
   public float getLabelScale(){
      return labelScale;
   }

   @InternalUseOnly("currently unused")
   public void setLabelColor(Color color){
      labelColor = color;
   }

   @InternalUseOnly("currently unused")
   public Color getLabelColor(){
      return labelColor;
   }

   @InternalUseOnly("currently unused")
   public void setTextSize(int size){
      textSize = size;
   }

   @InternalUseOnly("currently unused")
   public int getTextSize(){
      return textSize;
   }

   @InternalUseOnly("currently unused")
   public boolean isShowLabel(){
      return showLabel;
   }

   @InternalUseOnly("currently unused")
   public void setShowLabel(boolean show){
      showLabel = show;
   }

   public String getPointSymbol(){
      return pointSymbol;
   }

   public void setPointSymbol(String symbol){
     String[] symb_choices = {"Aero","Arrow","Circle","Cross","Diamond", "Dot", "Plus", "Square",
                              "Star","Triangle","UTri","DTri","RTri","LTri", "A", "B", "C", "D",
                              "Ascii-XYZ", "None"};
     // Accepts any substring of the joined list, so partial names or text that contains a comma
     // also pass.
     if((String.join(",", symb_choices)).indexOf(symbol)>=0)
        pointSymbol = symbol;
     else
        warning("Invalid symbol: " + symbol + ". Symbol must be in " + String.join(",", symb_choices));
   }

   @InternalUseOnly("currently unused")
   public String getLabelPos(){
      return labelPos;
   }

   @InternalUseOnly("currently unused")
   public void setLabelPos(String pos){
      if(pos == null) {
         return;
      }
      pos = pos.toUpperCase();
      for(int index = 0; index < LABEL_POSITIONS.length; index++) {
         if(LABEL_POSITIONS[index].equals(pos)) {
            labelPos = pos;
            return;
         }
      }
      String labelString = "\'";
      for(int index = 0; index < LABEL_POSITIONS.length; index++) {
         labelString += LABEL_POSITIONS[index] + "\', \'";
      }
      // Trims the trailing ", '" (3 characters) left after the last position is added.
      warning("Invalid Label Position: " + pos + ". Position must be in " + labelString.substring(0,labelString.length()-3) + ".");
   }

   @InternalUseOnly("currently unused")
   public int getPointSize() {
      return pointSize;
   }

   @InternalUseOnly("currently unused")
   public void setPointSize(int pointSize) {
      this.pointSize = pointSize;
   }

   @InternalUseOnly
   public GeoJSONObjects getGeoJSONObjects(){
      return objects;
   }

   @InternalUseOnly
   public void setGeoJSONObjects(GeoJSONObjects objs){
      this.objects = objs;
   }

   /** Drawing Method */

   private void drawGeoJSONObjects(GeoJSONObjects objects) {
      if(objects == null)
         return;
      drawPoints(objects.getGeoJSONPoints());
      drawLineStrings(objects.getGeoJSONLineStrings());
      drawPolygons(objects.getGeoJSONPolygons());
   }

   /**
    * When drawing a selected point the selectColor is always used, else the layer's line color is used.
    * @param points
    */
   private void drawPoints(ArrayList<GeoJSONPoint> points) {
      Line myLine = line.copy();
      for(GeoJSONPoint point: points) {
         int offset = 0;
         npts = 1;

         boolean selected = this.isInSelectedGroup(point) || this.isSelectedObject(point);
         Color _color = selected ? selectColor : line.getColor();

         myLine.setColor(_color);
         myLine.setType("Symbol");
         // Sets the size on the shared layer line, not on the copy; the copy was made before this
         // call.
         line.getSymbol().setSize(4);

         MP.drawLineLonLat(point.getCoords(), offset, point.getAtomsPerElem(), npts, myLine);
      }
   }

   /**
    * When drawing a selected line the selectColor is always used, else the line color is used.
    * @param lineStrings
    */
   private void drawLineStrings(ArrayList<GeoJSONLineString> lineStrings) {
      double[] flatCoords;
      Line myLine = line.copy();
      for(GeoJSONLineString lineString: lineStrings) {
         flatCoords = lineString.getCoords();
         int offset = 0;

         // The number of points is the total values divided by atoms per element. For example, 12
         // values with ape 3 give 4 points.
         npts = flatCoords.length / lineString.getAtomsPerElem();

         boolean selected = this.isInSelectedGroup(lineString) || this.isSelectedObject(lineString);
         Color _color = selected ? selectColor : lineColor;

         myLine.setColor(_color);
         myLine.setType(33);
         line.getSymbol().setSize(4);

         MP.drawLineLonLat(flatCoords, offset, lineString.getAtomsPerElem(), npts, myLine);
      }
   }

   /**
    * When drawing a selected polygon the selectColor is always used for its outline, else the line color is used.

    * @param polygons
    */
   private void drawPolygons(ArrayList<GeoJSONPolygon> polygons) {
      Line myOutlineLine = line.copy();
      myOutlineLine.setThickness(2);
      Line myFillLine = line.copy();
      // The fill line type is the base type name with "Fill" appended.
      myFillLine.setType(line.getType()+"Fill");
      myFillLine.setColor(polyFillColor);
      Line myInnerFillLine = myFillLine.copy();
      myInnerFillLine.setColor(polyInFillColor);


      for(GeoJSONPolygon polygon: polygons) {
         int ape = polygon.getAtomsPerElem();
         int offset = 0;
         int numInnerRings;
         numInnerRings = polygon.getInnerBoundaries() == null ? 0 : polygon.getInnerBoundaries().length;

         // A polygon is filled if either its own fill flag or the layer-wide polygonFill is set.
         boolean fillingPolygon = polygon.getFill() || polygonFill;
         boolean selected = this.isInSelectedGroup(polygon) || this.isSelectedObject(polygon);

         // Single-pass fill is used when there is at most one inner ring, or when
         // fillInnerPolysToo is off. Otherwise each ring is filled separately, so inner rings are
         // painted over with the inner fill color.
         if(fillingPolygon && (!(numInnerRings > 1) || !fillInnerPolysToo)) {
            double[] boundaries;
            int totalLength = polygon.getCoords().length;
            if(polygon.getInnerBoundaries() == null) {
               boundaries = polygon.getCoords();
            } else {
               for(double[] innerBoundary : polygon.getInnerBoundaries()) {
                  totalLength += innerBoundary.length;
               }
               boundaries = combineOuterInnerPolygons(polygon, numInnerRings, totalLength);
            }
            // npts counts coordinate elements across all rings. For example, an outer ring of 10
            // values plus an inner ring of 6 values with ape 2 gives 16 / 2 = 8 points.
            npts = totalLength / ape;

            // Draw filled polygon.
            MP.drawLineLonLat(boundaries, offset, ape, npts, myFillLine);

            if(polygonOutline) {
               // Draw outer boundary only to avoid outlining inner boundaries.
               double[] outerBoundary = polygon.getCoords();
               npts = outerBoundary.length / ape;

               Color _color = selected ? selectColor : lineColor;
               myOutlineLine.setColor(_color);

               MP.drawLineLonLat(outerBoundary, offset, ape, npts, myOutlineLine);
            }
         } else {
            // Draw the outer boundary and each inner boundary separately
            double[] outerBoundary = polygon.getCoords();
            npts = outerBoundary.length / ape;

            if(fillingPolygon) {
               //draw outer boundary
               MP.drawLineLonLat(outerBoundary, offset, ape, npts, myFillLine);
            }
            if(!fillingPolygon || polygonOutline) {
               Color _color = selected ? selectColor : lineColor;
               myOutlineLine.setColor(_color);

               // Draw outer boundary
               MP.drawLineLonLat(outerBoundary, offset, ape, npts, myOutlineLine);
            }

            if(polygon.getInnerBoundaries() != null) {
               // Inner rings share myOutlineLine, so its thickness is lowered here and restored
               // below; otherwise the next polygon's outer boundary would be drawn thin.
               myOutlineLine.setThickness(1); // smaller thickness for inner lines.

               for(double[] innerBoundary : polygon.getInnerBoundaries()) {
                  npts = innerBoundary.length / ape;
                  // Draw inner boundaries
                  if(fillingPolygon) {
                     // Inner areas are filled with the inner fill color (black by default) to cover
                     // the filled outer polygon; this only looks correct if it matches the background.
                     MP.drawLineLonLat(innerBoundary, offset, ape, npts, myInnerFillLine);
                  }
                  if(!fillingPolygon || polygonOutline) {
                     Color _color = selected ? selectColor : lineColor;
                     myOutlineLine.setColor(_color);

                     MP.drawLineLonLat(innerBoundary, offset, ape, npts, myOutlineLine);
                  }
               }
               myOutlineLine.setThickness(2); // restore outer line thickness for the next polygon
            }
         }
      }
   }

   private boolean isInSelectedGroup(GeoJSONFeature geoJsonFeature) {
      return selectedGroup != null && geoJsonFeature.getGroup() == selectedGroup;
   }

   private boolean isSelectedObject(GeoJSONObject geoJsonObject) {
      return geoJsonObject == selectedObject;
   }

   /**
    * Combines the outer boundary and the inner boundaries of a polygon into a single coordinate
    * array, outer boundary first followed by each inner boundary in order.
    * @param polygon          a polygon with inner boundaries
    * @param numInnerRings    number of inner rings in the polygon
    * @param totalLength      array length of all boundaries together
    * @return     returns inner boundaries and outer boundaries combined into a continuous line
    */
   private double[] combineOuterInnerPolygons(GeoJSONPolygon polygon, int numInnerRings, int totalLength) {
      double[] coordsCombined;

      if( numInnerRings > 1 && tryingKMLApproach) {
         return combinePolygons(polygon,numInnerRings,totalLength);
      } else {
         coordsCombined = new double[totalLength];

         // Outer boundary values come first, followed by each inner ring in array order;
         // totalLength must equal the sum of all their lengths.
         System.arraycopy(polygon.getCoords(),0,coordsCombined,0,polygon.getCoords().length);
         int copyIdx = polygon.getCoords().length;

         for(double[] innerBoundary : polygon.getInnerBoundaries()) {
            System.arraycopy(innerBoundary,0,coordsCombined,copyIdx,innerBoundary.length);
            copyIdx += innerBoundary.length;
         }
      }
      return coordsCombined;
   }

   /**
    * Experimental combination of a polygon's boundaries: outer boundary, then each inner boundary,
    * then the last three values of every inner boundary except the last one, in reverse order.
    * @param polygon         a polygon
    * @param innerRings       number of innerRings in the polygon
    * @param totalLength      array length of outer and inner boundaries together
    * @return                 combined coordinates of all polygons and inner rings
    */
   private double[] combinePolygons(GeoJSONPolygon polygon, int innerRings, int totalLength) {
      double[] outerCoords = polygon.getCoords();
      int outerLength = outerCoords.length;
      // if there are no inner polygons, return the outer polygon.
      if(innerRings==0) {
         return outerCoords;
      }

      int tmpPos=0;
      int endPathCounter=0;       // index for storing end coordinates
      // Room is reserved for one extra coordinate of three values for every inner ring except the
      // last. For example, 3 inner rings add 3*(3-1) = 6 values.
      totalLength+=3*(innerRings-1);
      double[] coordsCombined = new double[totalLength]; // Combined outers and inner
      double[] endPath = new double[3*(innerRings-1)];

      int xx=0;
      while (xx < outerLength) {         // outer polygon to empty coordsCombined
         coordsCombined[tmpPos] = outerCoords[xx++];
         tmpPos++;
      }

      for (int xx1=0; xx1<innerRings; xx1++ ){         //One inner polygon at a time
         double[] tmpCoords = polygon.getInnerBoundaries()[xx1];
         int yy = 0;
         while(yy < tmpCoords.length) {             // pack tmpCoords to coordsCombined
            coordsCombined[tmpPos] = tmpCoords[yy];
            yy++;
            tmpPos++;
         }
         if (xx1<innerRings-1){
            // End coordinates are stored back to front, so the first inner ring's end goes in the
            // last slot and endPath is later appended in reverse ring order.
            endPathCounter = endPath.length-3*xx1-3;
            // The last three values written are taken as one coordinate, which assumes three atoms
            // per element.
            endPath[endPathCounter] = coordsCombined[tmpPos-3];
            endPath[endPathCounter+1] = coordsCombined[tmpPos-2];
            endPath[endPathCounter+2] = coordsCombined[tmpPos-1];
         }
      }

      int xx1=0;
      while (xx1 < endPath.length) {
         coordsCombined[tmpPos] = endPath[xx1];
         xx1++;
         tmpPos++;
      }
      return coordsCombined;
   }


   /**
    * The range is computed while loading the objects.
    */
   @Override
   public void findRange() {
      //noop; range has already been found
   }

   /**
    * Copies the current range to the full range.
    */
   @Override
   public void findFullRange() {
      fx1=x1;
      fx2=x2;
      fy1=y1;
      fy2=y2;
      fz1=z1;
      fz2=z2;
   }

   /**
    * Returns a string for selections. The text will contain any selected Object and Group selections.
    * @return     a string containing the selectedObject and selectedGroup
    */
   private String getSelectionInfo() {
      // Requires selectedObject to be non-null.
      StringBuilder selection = new StringBuilder(selectedObject.toString());
      if(selectedGroup != null) {
         selection.append(",\n").append(selectedGroup.toString());
      }
      return selection.toString();
   }

   /**
    * A simple setter to trigger many related actions when something is selected. When enabled,
    * SELECT and DESELECT messages are sent.
    * @param geoJSONObject  A new object selected (or null)
    */
   private void setSelectedObject(GeoJSONObject geoJSONObject) {
      if (geoJSONObject != selectedObject) {
         // The old selection text is captured before selectedObject is replaced, because
         // getSelectionInfo() reads the current fields.
         String previousSelectionInfo = selectedObject != null ? this.getSelectionInfo() : null;
         this.selectedObject = geoJSONObject;
         boolean newObjectNull = geoJSONObject == null;

         // The group is read from selectedObject, which was assigned just above; a selection that
         // is not a GeoJSONFeature has no group.
         this.selectedGroup = (newObjectNull || !(selectedObject instanceof GeoJSONFeature)) ? null : ((GeoJSONFeature)this.selectedObject).getGroup();

         if ( newObjectNull && activePopup) {
            closeCurrentPopup();
         }

         this.refresh();

         if(this.sendSelectMessages) {
            // Look up the MessageHandler on first use.
            if(mwMsgHandler == null) {
               // The cast assumes MP.mh is a plot; the handler is cached so the lookup happens
               // only once while it is non-null.
               mwMsgHandler = ((plot)MP.mh).getMessageHandler();
            }

            if(mwMsgHandler != null) {
               // Deselect a previously selected object
               if(previousSelectionInfo != null) {
                  mwMsgHandler.processMessage(new Message("DESELECT", 0, previousSelectionInfo, mwMsgHandler, MP.mh));
               }
               if(selectedObject != null) {
                  // Select the new selected object
                  mwMsgHandler.processMessage(new Message("SELECT", 0, getSelectionInfo(), mwMsgHandler, MP.mh));
               }
            }
         }
      }
   }

   /**
    * Handles hiding and showing of the layer. When the layer is hidden an open popup is closed
    * and reopened when the layer is shown again; the selected object is deselected/reselected
    * via messages accordingly.
    * @param value   the enable flags; bit 0 set means the layer is shown
    */
   @Override
   public void setEnable(int value) {
      boolean layerHidden = (value & 1)==0;
      // Runs only when bit 0 changes between the current and the new value, so repeated hide or
      // show calls send no extra SELECT/DESELECT messages and do not reopen the popup twice.
      if((enable & 1)==0 != layerHidden) {
         // opened/closed
         if(mwMsgHandler == null) {
            mwMsgHandler = ((plot)MP.mh).getMessageHandler();
         }
         if(selectedObject != null) {
            if(layerHidden) {
               // popup hidden?
               if(this.activePopup && htmlPopup != null) {
                  // Close the popup, but remember it was open.
                  this.closeCurrentPopup();
                  // closeCurrentPopup() clears activePopup, so it is set back to true here so the
                  // popup can be redrawn when the layer is shown again.
                  this.activePopup = true;
               }
               // deselect hidden objects
               if(mwMsgHandler != null) {
                  mwMsgHandler.processMessage(new Message("DESELECT", 0, getSelectionInfo(), mwMsgHandler, MP.mh));
               }
            } else {
               // popup shown?
               if(this.activePopup) { //reopen the popup if it was previously open
                  this.drawPopup(selectedObject);
               }
               // select shown objects
               if(mwMsgHandler != null) {
                  mwMsgHandler.processMessage(new Message("SELECT", 0, getSelectionInfo(), mwMsgHandler, MP.mh));
               }
            }
         }
      }
      // The superclass is updated last because the check above compares the new value against the
      // old enable field.
      super.setEnable(value);
   }

   /**
    * Enables the sending of selection messages when the value starts with "t" (case insensitive),
    * otherwise disables it.
    * @param sendSelectMessages  "true" to send select messages
    */
   public void setSelectMessages(String sendSelectMessages) {
      // Throws NullPointerException on null; any value starting with "t" or "T" turns messages on.
      this.setSelectMessages(sendSelectMessages.toLowerCase().startsWith("t"));
   }

   public void setSelectMessages(boolean sendSelectMessages) {
      this.sendSelectMessages = sendSelectMessages;
   }

   /**
    * Removes all objects from the layer
    */
   @Override
   public boolean clear(){
      this.objects = null;
      // Goes through setSelectedObject so that any open popup is closed and a DESELECT message is
      // sent for the old selection.
      this.setSelectedObject(null);
      refresh();
      return true;
   }

   /**
    * Creates a new layer
    * @return a new LayerGeoJSON
    */
   public static Layer getLayer(){
      return new LayerGeoJSON();
   }
}
