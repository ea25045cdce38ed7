package nxm.sys.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MapKBT;
import nxm.sys.inc.MidasReference;
import nxm.sys.inc.PlotFile;
import nxm.sys.libg.Layer;

/**
 * GeoJSONFile supports @ITEM(GeoJSONFile) [Plottable] @ITEM(GeoJSONFile)

It generates {@link nxm.sys.lib.GeoJSONObject}s from any reference to a 
of GeoJSON file in plot mode. Support types are:<pre>
    Point               -> {@link nxm.sys.lib.GeoJSONPoint} object
    LineString          -> {@link nxm.sys.lib.GeoJSONLineString} object
    Polygon             -> {@link nxm.sys.lib.GeoJSONPolygon} object
    MultiPoint          -> {@link nxm.sys.lib.GeoJSONPoint} object in a {@link nxm.sys.lib.GeoJSONGroup}
    MultiLineString     -> {@link nxm.sys.lib.GeoJSONLineString} object in a {@link nxm.sys.lib.GeoJSONGroup}
    MultiPolygon        -> {@link nxm.sys.lib.GeoJSONPolygon} object in a {@link nxm.sys.lib.GeoJSONGroup}
    GeometryCollection  -> {@link nxm.sys.lib.GeoJSONGroup} a mix of the above object types
</pre>
GeoJSON objects that are not part of a "Feature" or "FeatureCollection"
can be accessed via the {@link #setEnableJSONSearch(boolean) } method.
*/
@InternalUseOnly("Experimental Prototype in NeXtMidas 4.1.3")
public final class GeoJSONFile extends TextFile implements GeoJSONFileModSwap, PlotFile {

    /**
     * Filled only by open(); it stays empty until open() is called.
     */
    private GeoJSONObjects jsonObjects= new GeoJSONObjects();
    private MapKBT geoJSONMap= null;
    private boolean enableJSONSearch= false;
    /**
     * The counters below number unnamed objects per kind, starting at 0. A Multi type shares its
     * counter with its single type, so an unnamed Point and then an unnamed MultiPoint become
     * PNT_0 and PNT_1.
     */
    private int unnamedPointCnt= 0;
    private int unnamedLineStringCnt= 0;
    private int unnamedPolygonCnt= 0;
    private int unnamedGeoCollection= 0;
    /**
     * Maps each GeoJSON type to the prefix used for generated names. Each Multi type uses the same
     * prefix as its single type.
     */
    private static final Table nameMatch= new Table("{\"Point\"=PNT_,\"LineString\"=LSTR_,\"Polygon\"=POLY_,"+
            "\"MultiPoint\"=PNT_,\"MultiLineString\"=LSTR_,\"MultiPolygon\"=POLY_}",64);
    /**
     * Cast to char and appended to a name, so set 0 gets suffix 'a', set 1 'b', and so on.
     */
    private static final int MULTI_START_LETTER = 97;
    //---------- Members Ensure this File can be plotted ---------------------
    private double xstart= 0.0;
    private double xdelta= 1.0;
    private double ystart= 0.0;
    private double ydelta= 1.0;
    private double timecode= 0.0;
    private int xunits= 0;
    private int xframe= 1;
    private int yunits= 0;
    private int yframe= 1;
    private String format= "UNK";

    /**
     *Construct an {@code GeoJSONFile} with default {@code Reference} and {@code Indirection}.
     */
    public GeoJSONFile(){
    }

    /**
     *Construct an {@code GeoJSONFile} with a filename and default {@code Reference} and
     * {@code Indirection}.
     *@param filename String file name
     */
    public GeoJSONFile(String filename){
        init(null,filename);
    }

    /**
     *Construct an {@code GeoJSONFile} with a {@code FileName} and default {@code Reference} and
     * {@code Indirection}.
     *@param fn FileName
     */
    public GeoJSONFile(FileName fn){
        init(null,fn);
    }

    /**
     *Construct an {@code GeoJSONFile} with a {@code MidasReference} and {@code Indirection}.
     *@param ref permit a specific reference of a {@code MODULE}.
     *@param filename String {@code filename}
     */
    public GeoJSONFile(MidasReference ref,Object filename){
        init(ref,filename);
    }

    /**
     * Return the {@link nxm.sys.lib.GeoJSONObjects} {@code GeoJSONObject} container.
     *@return container for all {@code GeoJSONObject}s.
     */
    public GeoJSONObjects getGeoJSONObjects() {
        return jsonObjects;
    }

    /**
     * This method completes the formation of this GeoJSONFile from the external file.
     * In this case it generates GeoJSON objects from the file set up in
     * {@link #init(nxm.sys.inc.MidasReference, java.lang.Object) }.
     * @return success as boolean
     */
    @Override
    public boolean open() {
        // adapt data structures
        super.open();
        //  Read the GeoJSON file into a an internal MapKBT format
        geoJSONMap= JsonUtilities.readJsonFile(this);
        // Now process the GeoJSON file 
        String outerType= geoJSONMap.getS("type");
        // A missing outer "type" skips the switch, but the search below can still find nested
        // objects.
        if(outerType != null) {
            switch(outerType) {
                case("Feature"):
                    addFeature(geoJSONMap);
                    break;
                case("Topology"):
                    // TopoJSON aborts the whole open rather than being skipped.
                    throw new MidasException("TopoJSON is not currently supported");
                case("FeatureCollection"):
                    List<Object> features= geoJSONMap.getList("features");
                    Map featMap;
                    for(Object featObj : features) {
                        if(featObj instanceof Map) {
                            featMap= (Map) featObj;
                            addFeature(featMap);
                        } else
                            Shell.warning("Skipping unsupported GeoJSON feature entry that is not a Map:"+featObj);
                    }
                    break;
                // A bare geometry at the top level is only added when search is enabled. It gets
                // no properties.
                default:
                    // unspecified type
                    if(enableJSONSearch) {
                        Object coorObj= geoJSONMap.get("coordinates");
                        // A missing or non-list "coordinates" leaves nothing to add; this is not
                        // an error.
                        if(coorObj == null || !(coorObj instanceof ArrayList)) break;
                        addFeature(outerType,null,(ArrayList) coorObj);
                    } else
                        Shell.warning("Unsupported GeoJSON type: "+outerType);
                    break;

            }
        }
        // When enabled, also search the whole map for nested entries carrying a "type"
        if(enableJSONSearch)
            trySupportNonStandardGeoJSON(geoJSONMap);
        // Returns true on every path that does not throw.
        return true;
    }
    //---------- Add each Feature to GeoJSONObjects ------------------------------------------
    private void addFeature(Map featureMap) {
        String type;
        // A non-Map "properties" is treated as absent.
        Object propertiesObj= featureMap.get("properties");
        Map properties= (propertiesObj != null && propertiesObj instanceof Map) ? (Map) propertiesObj : null;
        Object geometry= featureMap.get("geometry");
        if(geometry instanceof Map) {
            type= ((Map) geometry).get("type").toString();
            // test for "GeometryCollection" grouping type
            if("GeometryCollection".equals(type)) {
                // A GeometryCollection holds "geometries" rather than "coordinates", so it needs
                // its own path.
                addGeometries((Map) geometry,properties);
            } else {
                ArrayList coordinates= getCoordinates((Map) geometry);
                addFeature(type,properties,coordinates);
            }
        } // else pass, GeoJSON spec indicates "geometry" entry can be null
    }

    private void addFeature(String type,Map properties,ArrayList coordinates){
        addFeature(type,properties,coordinates,null);
    }

    /**
     * geomCollGroup is null for a top-level object. Otherwise the object joins that
     * GeometryCollection group.
     */
    private void addFeature(String type,Map properties,ArrayList coordinates,GeoJSONObjects.GeoJSONGroup geomCollGroup){
        ArrayListFacts facts= getArrayListFacts(coordinates);
        double[] flatCoords;
        // A missing or empty "name" property is replaced by a generated name such as POLY_0.
        String name= (properties != null) ? properties.getOrDefault("name","").toString() : "";
        GeoJSONObjects.GeoJSONGroup group;
        switch(type) {
            case("Point"):
                if(name.isEmpty()) name= nameMatch.get(type).toString()+(unnamedPointCnt++);
                flatCoords= getFlatArray(coordinates,facts); // reuse flatCoords
                jsonObjects.addGeoJSONPoint(name,flatCoords,facts.atomsPerElem,properties,geomCollGroup);
                break;
            case("LineString"):
                if(name.isEmpty()) name= nameMatch.get(type).toString()+(unnamedLineStringCnt++);
                flatCoords= getFlatArray(coordinates,facts);
                jsonObjects.addGeoJSONLineString(name,flatCoords,facts.atomsPerElem,properties,geomCollGroup);
                break;
            case("Polygon"):
                if(name.isEmpty()) name= nameMatch.get(type).toString()+(unnamedPolygonCnt++);
                addPolygon(name,coordinates,facts,properties,geomCollGroup);
                break;
            case("MultiPoint"):
                if(name.isEmpty()) name= nameMatch.get(type).toString()+(unnamedPointCnt++);
                // dimension 1 means the coordinates are a single position such as [x,y], so it is
                // added as one ungrouped point.
                if(facts.dimension == 1){ // GeoJSON "Point" mistyped as "MultiPoint" this is allowed
                    flatCoords= getFlatArray(coordinates,facts); // reuse flatCoords
                    jsonObjects.addGeoJSONPoint(name,flatCoords,facts.atomsPerElem,properties,null);
                } else {
                    // create a group 
                    group= new GeoJSONObjects.GeoJSONGroup(name,"GeoJSON"+type);
                    ArrayListFacts modFacts;
                    String modName;
                    for(int set= 0;set < facts.numElements;set++) {
                        modFacts= new ArrayListFacts(facts);
                        modFacts.dimension= 1;
                        modFacts.numSets= facts.numElements;
                        modFacts.numElements= (facts.numElements/modFacts.numSets);
                        // Members of a group share the base name plus a letter, for example PNT_0a
                        // and PNT_0b.
                        modName= name+(char) (MULTI_START_LETTER+set);
                        flatCoords= getFlatArray((ArrayList) coordinates.get(set),modFacts);
                        jsonObjects.addGeoJSONPoint(modName,flatCoords,modFacts.atomsPerElem,properties,group);
                    }
                }
                break;
            case("MultiLineString"):
                if(name.isEmpty()) name= nameMatch.get(type).toString()+(unnamedLineStringCnt++);
                // numSets stays 1 unless the coordinates nest three levels deep, so a plain
                // LineString position list lands here.
                if(facts.numSets == 1) { // GeoJSON "LineString" mistyped as "MultiLineString" this is allowed
                    flatCoords= getFlatArray(coordinates,facts); // reuse flatCoords
                    jsonObjects.addGeoJSONLineString(name,flatCoords,facts.atomsPerElem,properties,null);
                } else {
                    // create a group 
                    group= new GeoJSONObjects.GeoJSONGroup(name,"GeoJSON"+type);
                    ArrayListFacts modFacts;
                    String modName;
                    for(int set= 0;set < facts.numSets;set++) {
                        modFacts= new ArrayListFacts(facts);
                        // The per-line facts have one level less, so getFlatArray flattens a
                        // single line's position list.
                        modFacts.dimension= facts.dimension-1;
                        modFacts.numElements= ((ArrayList) coordinates.get(set)).size();
                        modName= name+(char) (MULTI_START_LETTER+set);
                        flatCoords= getFlatArray((ArrayList) coordinates.get(set),modFacts);
                        jsonObjects.addGeoJSONLineString(modName,flatCoords,modFacts.atomsPerElem,properties,group);
                    }
                }
                break;
            case("MultiPolygon"):
                if(name.isEmpty()) name= nameMatch.get(type).toString()+(unnamedPolygonCnt++);
                if(facts.numSets == 1) { // GeoJSON "Polygon" mistyped as "MultiPolygon" this is allowed
                    // A true MultiPolygon of one polygon nests one level deeper than a Polygon.
                    ArrayListFacts onlyPolyFacts= (facts.dimension == 3)
                            ? getArrayListFacts((ArrayList) coordinates.get(0)) : facts;
                    if(onlyPolyFacts.dimension == 3) {
                        addPolygon(name,(ArrayList) coordinates.get(0),onlyPolyFacts,properties,null);
                    } else {
                        addPolygon(name,coordinates,facts,properties,null);
                    }
                } else {
                    // create a group 
                    group= new GeoJSONObjects.GeoJSONGroup(name,"GeoJSON"+type);
                    ArrayList thisPolyArrayList;
                    ArrayListFacts modFacts;
                    String modName;
                    for(int set= 0;set < facts.numSets;set++) {
                        thisPolyArrayList= (ArrayList) coordinates.get(set);
                        // Facts are recomputed for each polygon so that its own ring sizes set the
                        // array lengths.
                        modFacts= getArrayListFacts(thisPolyArrayList);
                        modName= name+(char) (MULTI_START_LETTER+set);
                        addPolygon(modName,thisPolyArrayList,modFacts,properties,group);
                    }
                }
                break;

            default:
                Shell.warning("Unsupported GeoJSON type:"+type);
        }
    }

    private void addGeometries(Map geometryCollection,Map properties){
        ArrayList coordinates;
        String type;
        String name;
        Object geometries= geometryCollection.get("geometries");
        if(geometries instanceof ArrayList) {
            // Each collection gets the next GCn name, whether or not the feature was named.
            String gcName= "GC"+(unnamedGeoCollection++);
            // Now address each element
            GeoJSONObjects.GeoJSONGroup group;
            group= new GeoJSONObjects.GeoJSONGroup(gcName,"GeoJSONGeometryCollection");
            ArrayList geometriesList= (ArrayList) geometries;
            // the item names are passed on through the properties
            if(properties == null) properties= new HashMap();
            int item= 0;
            for(Object geometry : geometriesList) {
                if(geometry instanceof Map) {
                    type= ((Map) geometry).get("type").toString();
                    coordinates= getCoordinates((Map) geometry);
                    // make a name name from the type name and element
                    name= nameMatch.get(type)+gcName;
                    name= name+(char) (MULTI_START_LETTER+item++); // increment
                    properties.put("name",name);
                    addFeature(type,properties,coordinates,group);
                }
            }
        } else { // GeoJSON or JsonUtilities error
            // A missing or non-list "geometries" aborts the open.
            throw new MidasException("Unsupported GeoJSON geometries object: "+geometries);
        }
    }

    /**
     * Throws MidasException when "coordinates" is missing or is not a list.
     */
    private ArrayList getCoordinates(Map geometry){
        Object coorObj= geometry.get("coordinates");
        if(coorObj instanceof ArrayList) {
            return (ArrayList) coorObj;
        } // else GeoJSON or JsonUtilities error
        throw new MidasException("Unsupported GeoJSON coordinates object: "+coorObj);
    }
    //---------------------------- Polygon creation methods --------------------------------------------
    private void addPolygon(String name,ArrayList coordinates,ArrayListFacts facts,Map properties,
            GeoJSONObjects.GeoJSONGroup group){
        double[] flatCoords;
        // if dimension 3 so first "ring" determines the number of vertices for the Polygon
        // else dimension 2, "ring" determines the number of vertices for the Polygon
        flatCoords= (facts.dimension < 3) ? getFlatArray(coordinates,facts)
                : getFlatArray((ArrayList) coordinates.get(0),getArrayListFacts((ArrayList) coordinates.get(0)));
        double[][] flatCoordsInnerPoly= getInnerFlatCoords(coordinates,facts);
        // null means there are no inner rings, so the overload without holes is used.
        if(flatCoordsInnerPoly != null) {
            jsonObjects.addGeoJSONPolygon(name,flatCoords,flatCoordsInnerPoly,facts.atomsPerElem,properties,group);
        } else {
            jsonObjects.addGeoJSONPolygon(name,flatCoords,facts.atomsPerElem,properties,group);
        }
    }
    //---------------------------- GeoJSON specific ArrayList methods --------------------------------------------
    private ArrayListFacts getArrayListFacts(ArrayList coordinates){
        int dimensions,numElements,atomsPerElem,numSets;
        dimensions= numElements= atomsPerElem= 0;
        numSets= 1; // all cases have at least 1 set, only used for 3 dimensions
        if(coordinates == null) {
            Shell.warning("GeoJSON invalid null coordinates");
            // Null input yields all-zero facts, so any flat array built from them has length 0.
            return new ArrayListFacts(0,0,0,0);
        } // else
        Object first= coordinates.get(0);
        if(first instanceof ArrayList) {
            Object initElem= ((ArrayList) first).get(0);
            if(initElem instanceof ArrayList) {
                atomsPerElem= ((ArrayList) initElem).size();
                for(Object set : coordinates)
                    numElements+= ((ArrayList) set).size();
                numSets= coordinates.size();
                dimensions= 3;
            } else {
                atomsPerElem= ((ArrayList) first).size();
                numElements= coordinates.size();
                dimensions= 2;
            }
        } else { // contains just a dimension
            atomsPerElem= coordinates.size();
            numElements= 1;
            dimensions= 1;
            numSets= 1;
        }
        return new ArrayListFacts(dimensions,numSets,numElements,atomsPerElem);
    }

    // Flattens a 1 or 2 dimensional coordinates list into a double array sized from the facts
    private double[] getFlatArray(ArrayList coordinates,ArrayListFacts facts){
        // Length is numElements*atomsPerElem, for example 3 positions of 2 values give 6.
        // Dimension 3 or 0 falls through both branches and returns this array still zero-filled.
        double[] flatArray= new double[facts.numElements*facts.atomsPerElem];
        Object value;
        double d;
        if(facts.dimension == 1) {
            for(int counter= 0;counter < coordinates.size();counter++) {
                // Non-Double values such as Long are parsed from their text form.
                value= coordinates.get(counter);
                flatArray[counter]= (value instanceof Double) ? (double) value : Double.valueOf(value.toString());
            }
        } else if(facts.dimension == 2) {
            int counter= 0;
            ArrayList elemArrList;
            for(Object elemObj : coordinates) {
                elemArrList= (ArrayList) elemObj;
                for(int i= 0;i < elemArrList.size();i++,counter++) {
                    value= elemArrList.get(i);
                    // Non-Double values such as Long are parsed from their text form.
                    d= (value instanceof Double) ? (double) value : Double.valueOf(value.toString());
                    flatArray[counter]= d;
                }
            }
        }
        return flatArray;
    }

    private double[][] getInnerFlatCoords(ArrayList coordinates,ArrayListFacts facts){
        double[][] flatCoordsInnerPoly= null;
        // Only rings after the first are inner rings. A single ring, or input that is not rings,
        // returns null.
        if(facts.dimension == 3 && facts.numSets > 1) {
            flatCoordsInnerPoly= new double[facts.numSets-1][];
            for(int i= 1;i < facts.numSets;i++)
                flatCoordsInnerPoly[i-1]= getFlatArray((ArrayList) coordinates.get(i),
                        getArrayListFacts((ArrayList) coordinates.get(i)));
        }
        return flatCoordsInnerPoly;
    }
    //---------------------------- Now support unsupported types and structure --------------------------------------------
    private void trySupportNonStandardGeoJSON(Map mapToSearch){
        // now search the outer map for entries that contain types using recursion
        // If type is of type Map then deeper search else save
        ArrayList<Map> innerMapsWithType= new ArrayList<Map>();
        for(Object key : mapToSearch.keySet()) {
            if(mapToSearch.get(key) instanceof Map) {
                Map innerMap= (Map) mapToSearch.get(key);
                if(innerMap.containsKey("type"))
                    innerMapsWithType.add(innerMap);
                // recursively keep searching
                trySupportNonStandardGeoJSON(innerMap);
            }
        }
        // Each level's maps are added after their descendants, which recursion has already added.
        addEachType(innerMapsWithType);
    }

    private void addEachType(ArrayList<Map> mapsWithTypeEntry){
        String type;
        if(mapsWithTypeEntry != null && !mapsWithTypeEntry.isEmpty()) {
            for(Map map : mapsWithTypeEntry) {
                // check if has valid coordinates
                Object coorObj= map.get("coordinates");
                // Only entries with a list "coordinates" are added, so a GeometryCollection found
                // here is skipped.
                if(coorObj instanceof ArrayList) {
                    type= map.get("type").toString();
                    // set properties if possible
                    Object propertiesObj= map.get("properties");
                    Map properties= (propertiesObj != null && propertiesObj instanceof Map)
                            ? (Map) propertiesObj : null;
                    addFeature(type,properties,(ArrayList) coorObj);
                } //else nothing to add
            }
        } // else allow an empty file
    }
    //---------- Some tools for debugging --------------------------
    @InternalUseOnly
    public MapKBT getGeoJSONMap() {
        return geoJSONMap;
    }

    /**
     * Enable(default is disabled) a secondary search for unsupported objects in the GeoJSON file.
     * This feature searches for name value pair entries with names of "type". If the value is also 
     * of type {@code Map} with an entry of "coordinates" then 
     * any of the well defined types are accepted:
     * <pre>
     * {@code
     * Point
     * MultiPoint
     * LineString
     * MultiLineString
     * Polygon
     * MultiPolygon
     * }
     * </pre>
     *It should be noted that the Midas does not check for a "GeometryCollection". 
     * @param  enabled a boolean indicating {@code enabled(true)} or {@code disabled(false)}
     */
    public void setEnableJSONSearch(boolean enabled) {
        // open() reads this flag, so it must be set before open() to have any effect.
        this.enableJSONSearch= enabled;
    }

    /**
     * String form of the setter; the text is converted to a boolean by Convert.s2z.
     */
    public void setEnableJSONSearch(String enabled) {
        setEnableJSONSearch(Convert.s2z(enabled));
    }
    // ------- unimplemented methods:
    @Override
    public void connect(int mode){
        Shell.warning("GeoJSONFile.connect(int) is unimplemented ");
    }

    /**
     * Warns and returns -1; this file type supplies no sample data.
     */
    @Override
    public int read(Data data,int elements){
        Shell.warning("GeoJSONFile.read(Data,int) is unimplemented ");
        return -1;
    }

    @Override
    public int readDataTable(Table tbl){
        // Warns and reports 0.
        Shell.warning("GeoJSONFile.readDataTable(Table) is unimplemented ");
        return 0;
    }

    @Override
    public int getMode(){
        return 1;
    }

    @Override
    public int getType(){
        return 0;
    }

    @Override
    public Data getDataBuffer(int size){
        return null;
    }
    // -------------------------------- These are set to what works for now -------------------------
    @Override
    public String getFormat(){
        return format;
    }

    @Override
    public double getStart(){
        // getStart, getDelta and getUnits report the Y axis values.
        return ystart;
    }

    @Override
    public double getDelta(){
        return ydelta;
    }

    @Override
    public int getUnits(){
        return yunits;
    }

    @Override
    public double getXStart(){
        return xstart;
    }

    @Override
    public double getXDelta(){
        return xdelta;
    }

    @Override
    public int getXUnits(){
        return xunits;
    }

    @Override
    public int getXFrame(){
        return xframe;
    }

    @Override
    public double getYStart(){
        return ystart;
    }

    @Override
    public double getYDelta(){
        return ydelta;
    }

    @Override
    public int getYUnits(){
        return yunits;
    }

    @Override
    public int getYFrame(){
        return yframe;
    }

    /**
     * The offset is ignored; every offset gives the same timecode.
     */
    @Override
    public double getTimeAt(double offset){
        return timecode;
    }
    // ----------------------- These are actually changable ----------------
    public void setFormat(String value){
        format= value;
    }

    public void setXStart(double value){
        xstart= value;
    }

    public void setXDelta(double value){
        xdelta= value;
    }

    public void setXUnits(int value){
        xunits= value;
    }

    public void setXFrame(int value){
        xframe= value;
    }

    public void setYStart(double value){
        ystart= value;
    }

    public void setYDelta(double value){
        ydelta= value;
    }

    public void setYUnits(int value){
        yunits= value;
    }

    public void setYFrame(int value){
        yframe= value;
    }

    public void setTimeCode(double value){
        timecode= value;
    }
    /**
     * Holds the shape information of a GeoJSON coordinates list
     * (nesting depth, number of sets, elements and values per element).
     */
    class ArrayListFacts {

        int dimension;  // number of dimensions, currently 3 is the deepest supported by the GeoJSON specification
        int numSets;    // only used for third dimension, the number of distinct polygon sets
        int atomsPerElem;  // number of values per vertex, for example longitude and latitude
        int numElements; // number of elements per coordinates, for example vertices

        /**
         * Argument order is dimension, numSets, numElements, atomsPerElem, which differs from the
         * field order.
         */
        ArrayListFacts(int dimension,int numSets,int numElements,int atomsPerElem){
            this.dimension= dimension;
            this.numSets= numSets;
            this.numElements= numElements;
            this.atomsPerElem= atomsPerElem;
        }

        /**
         * Copy used to derive per-set facts without changing the facts of the whole list.
         */
        ArrayListFacts(ArrayListFacts facts){
            this.dimension= facts.dimension;
            this.numSets= facts.numSets;
            this.numElements= facts.numElements;
            this.atomsPerElem= facts.atomsPerElem;
        }

        @Override
        public String toString(){
            return "ArrayListFacts: dimension:"+dimension+" numSets:"+numSets+" numElements:"+numElements+
                    " atomsPerElem:"+atomsPerElem;
        }
    }

    @Override
    public Layer getLayer() { return GeoJSONFileModSwap.super.getLayer(); }
}
