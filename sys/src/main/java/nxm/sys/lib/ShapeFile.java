package nxm.sys.lib;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MidasReference;

/**
 * ShapeFile represents the ESRI Shape file format, with an associated .dbf file.
 * <p>
 * One gotcha with the classical "multi-part" file format, is that the lat/lon
 * points from multiple parts are all blended together in one long stream.
 * Another gotchas is that the first part does not have to be the "outer" edge.
 */
public class ShapeFile extends BaseFile implements ShapeFileModSwapInterface {
	/** The files supported by ShapeFile. */
    public final static int FILECODE = 9994;
    /** @deprecated - use FILECODE */
	@Deprecated
    public final static int SHAPEFILE_ID = FILECODE;
    public final static int VERSION = 1000;

	/** Enumeration of all supported shape types. */
    public final static int NULLSHAPE    =  0;
    public final static int POINT        =  1;
    public final static int POLYLINE     =  3;
    public final static int POLYGON      =  5;
    public final static int MULTIPOINT   =  8;
    public final static int POINTZ       = 11;
    public final static int POLYLINEZ    = 13;
    public final static int MULTIPOINTZ  = 18;
    public final static int POINTM       = 21;
    public final static int POLYLINEM    = 23;
    public final static int POLYGONM     = 25;
    public final static int MULTIPOINTM  = 28;
    public final static int MULTIPATCH   = 31;

	/**
	 * @deprecated - use POLYLINE
	 */
	@Deprecated
    public final static int ARC          = POLYLINE;
	/**
	 * @deprecated - use POLYLINEM
	 */
	@Deprecated
    public final static int ARC_M        = POLYLINEM;

	private int fileCode;
    private int fileLength; // in WORDS, not bytes
    private int fileOffset; // location in file in WORDS, not bytes
    private int version;
    public int shapeType;
    public double x1;
    public double y1;
    public double x2;
    public double y2;
    private double timecode;
    public DbfFile dbf;
    
    protected List<Shape> allShapes;

    protected byte[] ghb = new byte[1024];

    public ShapeFile() { }

    @Deprecated
    public ShapeFile(Object ref, Object filename) {
    	if (ref instanceof MidasReference) {
    		init((MidasReference)ref, filename);
    	} else {
    		init(Convert.ref2Midas(ref), filename);
    	}
    }

    public ShapeFile(MidasReference ref, Object filename) {
        init(ref, filename);
    }

	@Override
	public String toString() {
		String text = "ShapeFile ";
		if (io != null) {text += io.getTypeString();}
		text += " Resource";
		return text;
	}

    @Override
    public void connect(int mode) { }

    @Override
    public Data getDataBuffer(int size) {
        return null;
    }

    @Override
    public int getType()      {return fileCode;}
    @Override
    public int getMode()      {return 1;}

    @Override
    public int read(Data data, int ndo) {
        return -1;
    }

    @Override
    public String listHeader() {
    	String list =
    			 "ShapeFile   :  " + this.getURL()
				+ "\nCode        :  " + fileCode
				+ "\nVersion     :  " + version
				+ "\nLength      :  " + fileLength
				+ "\nSize        :  " + getSize() + " bytes"
    			+ "\nType        :  " + getShapeType()
    			+ "\nX1,X2       :  (" + x1 + "," + x2 + ")"
    			+ "\nY1,Y2       :  (" + y1 + "," + y2 + ")"
    			+ "\nDB File     :  " + (dbf == null ? null : dbf.getName()) + " (exists=" + (dbf == null ? null : dbf.isOpen()) + ")"
    			+ "\nComment     :  " + getComment() + "\n";
    	return list;
    }

    public String getTypeString() {return getShapeType();}

  	public String getShapeType() {
  		return getShapeType(this.shapeType, "unknown");
  	}

  	public static String getShapeType(int type) {
  		return getShapeType(type, null);
  	}

  	/**
  	 * Returns def for an unlisted type. The static form passes null and the instance form passes
  	 * "unknown", so getShapeType(int) can return null.
  	 */
  	private static String getShapeType(int type, String def) {
		String name = def;
		switch (type) {
			case NULLSHAPE   -> name = "NullShape";
			case POINT       -> name = "Point";
			case POLYLINE    -> name = "PolyLine";
			case POLYGON     -> name = "Polygon";
			case MULTIPOINT  -> name = "MultiPoint";
			case POINTZ      -> name = "PointZ";
			case POLYLINEZ   -> name = "PolyLineZ";
			case MULTIPOINTZ -> name = "MultiPointZ";
			case POINTM      -> name = "PointM";
			case POLYLINEM   -> name = "PolyLineM";
			case POLYGONM    -> name = "PolygonM";
			case MULTIPOINTM -> name = "MultiPointM";
			case MULTIPATCH  -> name = "MultiPatch";
			default          -> { }
		}
		return name;
	}

    @Override
    public String getFormat() {return "SD";}

    @Override
    public double getStart() {return 0d;}
    @Override
    public double getDelta() {return 1d;}
    @Override
    public int getUnits() {return 0;}

    @Override
    public double getXStart() {return 0d;}
    @Override
    public double getXDelta() {return 1d;}
    @Override
    public int getXUnits() {return 0;}
    @Override
    public int getXFrame() {return 1;}
    @Override
    public double getYStart() {return 0d;}
    @Override
    public double getYDelta() {return 1d;}
    @Override
    public int getYUnits() {return 1;}
    @Override
    public int getYFrame() {return 1;}

    @Override
    public double getTimeAt(double offset) {return timecode;}

    @Deprecated
	public void setFormat(String v) {Shell.warning("ShapeFile: setFormat(v) not implemented");}

    @Deprecated
    public void setXStart(double v) {Shell.warning("ShapeFile: setXStart(v) not implemented");}
    @Deprecated
    public void setXDelta(double v) {Shell.warning("ShapeFile: setXDelta(v) not implemented");}
    @Deprecated
    public void setXUnits(int v) {Shell.warning("ShapeFile: setXUnits(v) not implemented");}
    @Deprecated
    public void setXFrame(int v) {Shell.warning("ShapeFile: setXFrame(v) not implemented");}

    @Deprecated
    public void setYStart(double v) {Shell.warning("ShapeFile: setYStart(v) not implemented");}
    @Deprecated
    public void setYDelta(double v) {Shell.warning("ShapeFile: setYDelta(v) not implemented");}
    @Deprecated
    public void setYUnits(int v) {Shell.warning("ShapeFile: setYUnits(v) not implemented");}
    @Deprecated
    public void setYFrame(int v) {Shell.warning("ShapeFile: setYFrame(v) not implemented");}

    public void setTimeCode(double v) { timecode = v;}

    @Override
    public boolean open() {
    	if (! super.open()) {return false;}

    	var shpName = this.getFileName();
   		// The .dbf is looked for next to the .shp with the same root name, so roads.shp pairs with
   		// roads.dbf.
   		var dbfName =  shpName.getPath() + shpName.getRoot() + ".dbf";

        var hb = new byte[1024];
        var all = new ArrayList<Shape>(1024);

        // The 100-byte main header mixes byte orders: all fields from byte 28 on are little-endian
        // and are unpacked without a swap.
        read(hb, 0, 100);
        // file code and file length are big-endian; swap them before unpacking
        Convert.swap4(hb, 0, 1);
        Convert.swap4(hb, 24, 1);

        fileCode   = Convert.unpackL(hb, 0, DataTypes.EEEI);
        fileLength = Convert.unpackL(hb, 24, DataTypes.EEEI);
        version    = Convert.unpackL(hb, 28, DataTypes.EEEI);
        shapeType  = Convert.unpackL(hb, 32, DataTypes.EEEI);

        x1 = Convert.unpackD(hb, 36, DataTypes.EEEI);
        y1 = Convert.unpackD(hb, 44, DataTypes.EEEI);
        x2 = Convert.unpackD(hb, 52, DataTypes.EEEI);
        y2 = Convert.unpackD(hb, 60, DataTypes.EEEI);
        // fileLength and fileOffset are both counted in 16-bit words.
        fileOffset = 50; // header length = 100 bytes = 50 words

        int i = 0;
        // Each Shape constructor consumes exactly one record from the stream, so records must be
        // built in file order. fileOffset only counts words to know when fileLength is reached; 50
        // header words plus two 14-word records stop at offset 78 with i=2.
        while (fileOffset < fileLength) {
        	var shape = new Shape(this, i);
        	fileOffset += shape.getLength();
        	all.add(shape);
            i += 1;
        }

        // Read-only view; getShapes copies it into a new array.
        this.allShapes = Collections.unmodifiableList(all);

        // Open the dbf file.
        dbf = new DbfFile(M, dbfName);
        dbf.open(65);

        // TBD: Throw MidasException on incompatible version/filecode?
        if (version != VERSION) {
        	Shell.getSharedMidasContext().warning("ShapeFile: Shape file " + this.getName() + " has Version=" + version + " but only Version=" + VERSION + " is supported by ShapeFile.");
        }
        if (fileCode != FILECODE) {
        	Shell.getSharedMidasContext().warning("ShapeFile: Shape file " + this.getName() + " has FileCode=" + fileCode + " but only FileCode=" + FILECODE + " is supported by ShapeFile.");
        }

        return true;
    }

    @Override
    public void close() {
        super.close();
        // dbf is still null if close runs before open got that far.
        if (dbf != null) {dbf.close();}
    }

    public Shape[] getShapes() {
    	var all = getAllShapes();
    	return all.toArray(new Shape[all.size()]);
    }

    public List<Shape> getAllShapes() { return allShapes;}

    public List<Shape> getShapesContaining(double alt, double lat, double lon) {
    	return getShapesContaining(Position.fromGeo(alt, lat, lon));
    }

    public List<Shape> getShapesContaining(Position p) {
    	return getAllShapes().stream().filter(s -> s.contains(p)).collect(Collectors.toList());
    }

    public List<Shape> getShapesNear(double alt, double lat, double lon, double radius) {
    	return getShapesNear(Position.fromGeo(alt, lat, lon), radius);
    }

    public List<Shape> getShapesNear(Position p, double radius) {
    	return getAllShapes().stream().filter(s -> s.isNear(p, radius)).collect(Collectors.toList());
    }


    /** Represents one shape record of the .shp file. These are created when a shapefile is opened.
	 * <ul>
	 * <li> Section 1: Data table : field info
	 * <li> Section 2: Header : file related referencing info
	 * <li> Section 3: Shape Record 1
	 * <li> ..
	 * </ul>
 	 */
    public static class Shape {
    	/** The ShapeFile to which this Shape belongs. */
		private ShapeFile sf;
		/**
		 * Zero-based position of the record in the file, also used as its dbf row by getDataTable.
		 */
		private final int index;
		/** Optional color for this shape. */
		private Color color;
		/**
		 * One array of interleaved lon,lat pairs per part; filled only for POLYLINE and POLYGON
		 * records.
		 */
		private final List<double[]> lineStrings;
    	// Reimplement these as methods?
		@Deprecated
        public double x1;
		@Deprecated
        public double x2;
		@Deprecated
        public double y1;
		@Deprecated
        public double y2;
        // TBD: make all these fields private
		@Deprecated
        public int recordNumber;
        /** Content length in words, not bytes. */
		@Deprecated
        public int contentLength;
		@Deprecated
        public int shapeType;
		@Deprecated
        public int numParts;
		@Deprecated
        public int numPoints;
		@Deprecated
        public int[] parts;
		@Deprecated
        public double[] points;
		@Deprecated
        public int maxPartLength;

		@Deprecated
        public String label;

    	/**
    	 * The record is read in the constructor, so a Shape can only be made while the stream sits
    	 * at the start of a record.
    	 */
    	protected Shape(ShapeFile sf, int index) {
    		this.sf = Objects.requireNonNull(sf);
    		this.index = index;

    		lineStrings = new ArrayList<>(128);
    		readFromFile();
    	}

    	/**
    	 * Computes the number of 16-bit words in this record.
    	 * This includes the 4 words of the record header.
    	 */
    	@InternalUseOnly(value = "This method should be marked 'protected' as it only used when reading from a shape file")
    	public int getLength() {
    		// contentLength is defined to exclude the header, so add it
    		return 4 + contentLength;
    	}

    	@Deprecated
    	public int readFrom(ShapeFile sf) {
    		this.sf = sf;
    		readFromFile();
    		return getLength();
    	}

    	protected void readFromFile() {
			// Read the next shape record of the ShapeFile.
			// x1,x2,y1,y2,numParts,numPoints,parts,
			// points arrays get filled in here.
    		var sf = this.sf;
            var hb = new byte[1024];
            // In the record header, record number and content length are big-endian and are
            // swapped together; the shape type at byte 8 is little-endian.
            sf.read(hb, 0, 12);
            Convert.swap4(hb, 0, 2);
            this.recordNumber = Convert.unpackL(hb, 0, DataTypes.EEEI);
            this.contentLength = Convert.unpackL(hb, 4, DataTypes.EEEI);
            this.shapeType = Convert.unpackL(hb, 8,	DataTypes.EEEI);
            switch (shapeType) {
                  case POINT:
                	  sf.read(hb, 0, 16);
                      this.x1 = Convert.unpackD(hb, 0, DataTypes.EEEI);
                      this.y1  = Convert.unpackD(hb, 8, DataTypes.EEEI);
                      // A point's bounding box collapses onto the point itself.
                      this.x2 = x1;
                      this.y2  = y1;
                      this.maxPartLength = 1;
                      break;
                  case POLYLINE, POLYGON: // POLYGON, MULTIPATCH same format?
                	  sf.read(hb, 0, 40);
                      this.x1 = Convert.unpackD(hb,  0, DataTypes.EEEI);
                      this.y1 = Convert.unpackD(hb,  8, DataTypes.EEEI);
                      this.x2 = Convert.unpackD(hb, 16, DataTypes.EEEI);
                      this.y2 = Convert.unpackD(hb, 24, DataTypes.EEEI);
                      this.numParts = Convert.unpackL(hb, 32, DataTypes.EEEI);
                      this.numPoints = Convert.unpackL(hb, 36, DataTypes.EEEI);
                      // The counts are widened to long so numPoints * 16 cannot overflow before
                      // the checks; numPoints = 200,000,000 gives 3.2e9 bytes, past
                      // Integer.MAX_VALUE.
                      long partBytes = numParts * 4L;
                      long pointBytes = numPoints * 16L;
                      if (numParts < 0 || numPoints < 0
                              || partBytes + pointBytes > Integer.MAX_VALUE
                              || partBytes + pointBytes + 44L > contentLength * 2L
                              || partBytes + pointBytes > sf.getSize()) {
                          throw new MidasException("ShapeFile: Invalid part/point count (numParts=" + numParts
                                  + " numPoints=" + numPoints + ") in record " + recordNumber + " of " + sf.getName());
                      }
                      this.maxPartLength = numPoints;
                      this.parts = new int[numParts];
                      this.points = new double[numPoints * 2];
           			  // One buffer serves both the parts read and the points read, so it is sized
           			  // for the larger of the two.
           			  int bufLen = Math.max(numParts * 4, numPoints * 16);
        			  if (bufLen > hb.length) {hb = new byte[bufLen];}
                      sf.read(hb, 0, numParts * 4);
                      for (int i = 0; i < numParts; i++) {
                          parts[i] = Convert.unpackL(hb, i * 4, DataTypes.EEEI);
                          // Part starts must be non-decreasing and within 0..numPoints; the
                          // slicing below relies on this to keep copyOfRange in bounds.
                          if (parts[i] < 0 || parts[i] > numPoints || (i > 0 && parts[i] < parts[i - 1])) {
                              throw new MidasException("ShapeFile: Invalid part index " + parts[i]
                                      + " in record " + recordNumber + " of " + sf.getName());
                          }
                      }
                      sf.read(hb, 0, numPoints * 16);
                      for (int i = 0; i < numPoints * 2; i++) {
                          points[i] = Convert.unpackD(hb, i * 8, DataTypes.EEEI);
                      }

                      // The last part runs to the end of the points array; the parts before it are
                      // measured in the loop below.
                      if (numParts > 0) {
                          this.maxPartLength = numPoints - parts[numParts - 1];
                      }
                      int n = 0;
                      // With numPoints=5 and parts={0,3}, the loop yields points 0-2 (6 doubles),
                      // the tail yields points 3-4, and maxPartLength ends at 3. With numParts=0
                      // the whole point array becomes one line string.
                      for (int i = 0; i < numParts - 1; i += 1) {
                          int nPoints = (parts[i + 1] -  parts[i]);
                          if (nPoints > maxPartLength) {maxPartLength = nPoints;}
                          var ps = Arrays.copyOfRange(points, n, n + nPoints * 2);
                          lineStrings.add(ps);
                          n += nPoints * 2;
                      }
                      // Treat trailing points as if there were another
                      // part, even if there isn't.
                      var ps = Arrays.copyOfRange(points, n, points.length);
                      lineStrings.add(ps);

                      break;
                  // MULTIPOINT and POLYLINEM fall through to the skip in default.
                  case MULTIPOINT, POLYLINEM:
                      // We don't process these yet: their content is skipped like any other.
                  default:
                      // Skip the rest of the record.
                      int nullread = (((contentLength + 4) * 2) - 12);
                      sf.read(hb, 0, nullread);
              }
    	}

    	@Override
    	public String toString() {
    		String s = "Shape: index=" + index
        			+ " recordNumber=" + recordNumber
        			+ " type=" + getShapeType(shapeType)
        			+ " numParts=" + numParts
        			+ " lineStringCount=" + lineStrings.size()
        			+ " dataTable=" + getDataTable();
    		return s;
    	}

		public void setColor(Color color) { this.color = color;}
		public Color getColor() { return color;}

		public Table getDataTable() {
			// Null when the dbf did not open.
			if (sf.dbf.isOpen() && index >= 0) {
				return sf.dbf.getDataTable(index);
			} else {
				return null;
			}
		}

		/**
		 * <b>Note:</b> this implementation only works for 2D points.
		 */
		public boolean contains(Position p) {
			// Even-odd rule: p is inside when an odd number of rings contain it, so a hole
			// subtracts whichever ring comes first. Inside the outer ring and one hole gives a
			// count of 2, so the result is false.
			return switch (shapeType) {
			  // points and poly-lines don't really need to check interior
			  // as the distance to topo should always be zero.
			  case POLYGON -> lineStrings.stream().filter(ls -> GeodeticUtil.insidePolygon(p, 2, ls)).count() % 2 == 1;
			  default -> false; // all other types contain nothing their interior
			};
		}

		public boolean isNear(Position p, double radius) {
			return switch (shapeType) {
			  // x holds longitude and y latitude, so fromGeo takes (alt, y1, x1).
			  case POINT -> GeodeticUtil.computeDistanceMeters(p, Position.fromGeo(0, y1, x1)) <= radius;
			  case POLYGON -> contains(p) || lineStrings.stream().anyMatch(ls -> isNear(p, radius, ls));
			  case POLYLINE -> lineStrings.stream().anyMatch(ls -> isNear(p, radius, ls));
			  default -> false;
			};
		}

		private boolean isNear(Position p, double radius, double[] ls) {
			// Returns true early when p is inside a polygon; for a polyline contains is always
			// false.
			if (contains(p)) {return true;}
			double lon0, lat0;
			int i;
			switch (shapeType) {
			  // A polyline walks on from its first vertex; a polygon starts at its last vertex so
			  // the closing edge back to the first vertex is tested too.
			  case POLYLINE -> { lon0 = ls[0]; lat0 = ls[1]; i = 2; }
			  case POLYGON  -> { lon0 = ls[ls.length-2]; lat0 = ls[ls.length-1]; i = 0; }
			  default -> throw new AssertionError("Unexpected shape: " + shapeType);
			}
			var start = Position.fromGeo(0, lat0, lon0);
			// TBD: For each point in ls, is that point within the "buffer".
			// Check the buffer directly, if ls is a polyline, then also
			// check at the ends of the line string.
			for (; i < ls.length; i += 2) {
				double lon1 = ls[i], lat1 = ls[i+1];
				var end = Position.fromGeo(0, lat1, lon1);
				// Compute the angles between the segment start->end
				// and the directions from its ends to the point p.
				double hdgP0P1 = Position.computeHeadingPrecise(start, end, 0);
				double hdgP0P = Position.computeHeadingPrecise(start, p, 0);
				double alphaP0 = hdgP0P1 - hdgP0P;
				double hdgP1P = Position.computeHeadingPrecise(end, p, 0);
				double hdgP1P0 = Position.computeHeadingPrecise(end, start, 0);
				double alphaP1 = hdgP1P0 - hdgP1P;
				double r = 0;
				// TBD: this fails when start to end is very short
				// TBD: if buffer is very large (ie., approaches 90 or greater, then
				// it gets all weird.
				if (Position.equals(start, end, 1e-6)) {
					r = GeodeticUtil.computeDistanceMeters(p, start);
				} else if (Math.max(Math.abs(alphaP0), Math.abs(alphaP1)) < 90
					&& !Position.equals(start, end, 1e-6)
					) {
					r = Math.abs(GeodeticUtil.computeDistanceMeters(p, start) * Math.sin(Math.toRadians(alphaP0)));
				} else {
					// We're outside at least one of the line segments, so
					// just use the closest one
					r = Math.min(GeodeticUtil.computeDistanceMeters(p, start), GeodeticUtil.computeDistanceMeters(p, end));
				}
				if (r <= radius) {return true;}
				// The next segment starts where this one ended.
				start = end;
			}
			return false;
		}
    }
}
