/*
 * Holds a rectangle as x and y bounds, plus an optional T range, T1/T2 values and an optional
 * array of four geodetic values. The named getters and setters read and write single fields.
 * toTable exports the plain bounds and only those T values that are set, and toString reuses it.
 * The deprecated index accessors map positions to fields: 0 to 7 when geodetic values exist, 0 to
 * 5 otherwise. Each successful index call sends a deprecation notice through the shared Midas
 * context.
 */
package nxm.sys.libg;

import nxm.sys.inc.Indexable;
import nxm.sys.inc.Tablizable;
import nxm.sys.lib.Convert;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

/**
 * Represents a rectangular drag box. 
 * The drag box may contain T values or not, and may also carry
 * geodetic (long, lat) coordinates.
 */
public class DragBox implements Indexable,Tablizable {
	private double xmin,xmax,ymin,ymax,tmin,tmax,t1,t2;
	/**
	 * Geodetic bounds in the order xmin, xmax, ymin, ymax, or null when the box has none. The
	 * caller's array is kept by reference, so the geodetic setters write into that same array.
	 */
	private double[] geov;
	
	public DragBox(double[] values) {
		// The array needs at least four entries, read as x1, x2, y1, y2 rather than as ordered
		// minimums and maximums.
		this(values[0],values[1],values[2],values[3]);
	}
	public DragBox(double x1, double x2, double y1, double y2) {
		// Each pair is sorted here, so x1=5, x2=2 gives xmin=2 and xmax=5. The setters do not
		// re-sort, so a later setXMin above xmax is stored as given.
		xmin=Math.min(x1,x2);
		xmax=Math.max(x1,x2);
		ymin=Math.min(y1,y2);
		ymax=Math.max(y1,y2);

		// NaN marks a T value as unset. toTable leaves out NaN values, while getIndex still
		// returns NaN for TMIN and TMAX.
		tmin =
		tmax =
		t1 =
		t2 = Double.NaN;
	}
	/**
	 * A box only becomes a geodetic view when this constructor gets a non-null array.
	 */
	DragBox(double x1, double x2, double y1, double y2, double[] geov) {
		this(x1,x2,y1,y2);
		this.geov = geov;
	}
	
	public void   setXMin(double in) { xmin=in; }
	public double getXMin() { return xmin; }
	public void   setXMax(double in) { xmax=in; }
	public double getXMax() { return xmax; }
	public void   setYMin(double in) { ymin=in; }
	public double getYMin() { return ymin; }
	public void   setYMax(double in) { ymax=in; }
	public double getYMax() { return ymax; }
	
	public void   setTMin(double in) { tmin=in; }
	public double getTMin() { return tmin; }
	public void   setTMax(double in) { tmax=in; }
	public double getTMax() { return tmax; }
	
	public void   setT1(double in) { t1=in; }
	public double getT1() { return t1; }
	public void   setT2(double in) { t2=in; }
	public double getT2() { return t2; }
	
	boolean isGeoView() { return geov!=null; }
	
	/**
	 * Without geodetic values these getters return NaN and the matching setters do nothing.
	 */
	double  getGeoXMin() { return isGeoView()?geov[0]:Double.NaN; }
	double  getGeoXMax() { return isGeoView()?geov[1]:Double.NaN; }
	double  getGeoYMin() { return isGeoView()?geov[2]:Double.NaN; }
	double  getGeoYMax() { return isGeoView()?geov[3]:Double.NaN; }
	
	void setGeoXMin(double in) { if (isGeoView()) geov[0] = in; }
	void setGeoXMax(double in) { if (isGeoView()) geov[1] = in; }
	void setGeoYMin(double in) { if (isGeoView()) geov[2] = in; }
	void setGeoYMax(double in) { if (isGeoView()) geov[3] = in; }
	
	public Table toTable() {
		Table tbl = new Table();
		tbl.put("XMIN",getXMin());
		tbl.put("XMAX",getXMax());
		tbl.put("YMIN",getYMin());
		tbl.put("YMAX",getYMax());
		if (!Double.isNaN(getTMin())) tbl.put("TMIN",getTMin());
		if (!Double.isNaN(getTMax())) tbl.put("TMAX",getTMax());
		if (!Double.isNaN(getT1()))   tbl.put("T1",getT1());
		if (!Double.isNaN(getT2()))   tbl.put("T2",getT2());
		return tbl;
	}
	public String toString() { return "DragBox:"+toTable(); }

	private final static void deprecate(String msg) {
		Shell.getSharedMidasContext().deprecate("DragBox: " + msg);
	}

	/**
	 * Deprecated, use the named getters instead.
     * @param index The index into the table (0 based).
	 *
     * @return The value at the specified index in the table.
	 */
	@Deprecated
	public Object getIndex(int index) {
		// In a geodetic view, indices 0 to 3 give the geodetic bounds and 4 to 7 give the plain
		// bounds; in that range index 6 reads YMAX and index 7 reads YMIN. Without geodetic
		// values, index 4 and 5 return the T range. An out-of-range index throws before any notice
		// is sent.
		double val = 0;
		String str = null;
		if (isGeoView()) {
			switch (index) {
				case 0:  val = getGeoXMin(); str="XMIN"; break;
				case 1:  val = getGeoXMax(); str="XMAX"; break;
				case 2:  val = getGeoYMin(); str="YMIN"; break;
				case 3:  val = getGeoYMax(); str="YMAX"; break;
				case 4:  val = getXMin();    str="XMIN"; break;
				case 5:  val = getXMax();    str="XMAX"; break;
				case 6:  val = getYMax();    str="YMAX"; break;
				case 7:  val = getYMin();    str="YMIN"; break;
				default: throw new MidasException("DragBox: Invalid index " + index);
			}
		} else {
			switch (index) {
				case 0:  val = getXMin(); str="XMIN"; break;
				case 1:  val = getXMax(); str="XMAX"; break;
				case 2:  val = getYMin(); str="YMIN"; break;
				case 3:  val = getYMax(); str="YMAX"; break;
                case 4:  val = getTMin(); str="TMIN"; break;
                case 5:  val = getTMax(); str="TMAX"; break;
				default: throw new MidasException("DragBox: Invalid index " + index);
			}
		}
		// Geodetic reads at index 0 to 3 get their own message; every other valid index gets the
		// generic message naming the index.
		if (isGeoView() && index <= 3) {
			deprecate("Getting Geodetic Viewer values is deprecated, use " + str + ".");
		} else {
			deprecate("Getting DRAGBOX/ZOOM value using " + index + " is deprecated, use " + str + ".");
		}
		return val;
	}
	/**
	 * Deprecated, use the named setters instead.
     * @param index The index into the table (0 based).
	 * @param value The value to set in the table.
	 *
     */
	@Deprecated
	public void setIndex(int index, Object value) {
		// The value is converted with Convert.o2d before the index is checked. An invalid index
		// throws after that conversion and no field changes.
		double val = Convert.o2d(value);
		String str = null;
		if (isGeoView()) {
			switch (index) {
				case 0:  setGeoXMin(val); str="XMIN"; break;
				case 1:  setGeoXMax(val); str="XMAX"; break;
				case 2:  setGeoYMin(val); str="YMIN"; break;
				case 3:  setGeoYMax(val); str="YMAX"; break;
				case 4:  setXMin(val);    str="XMIN"; break;
				case 5:  setXMax(val);    str="XMAX"; break;
				case 6:  setYMax(val);    str="YMAX"; break;
				case 7:  setYMin(val);    str="YMIN"; break;
				default: throw new MidasException("DragBox: Invalid index " + index);
			}
		} else {
			switch (index) {
				case 0:  setXMin(val); str="XMIN"; break;
				case 1:  setXMax(val); str="XMAX"; break;
				case 2:  setYMin(val); str="YMIN"; break;
				case 3:  setYMax(val); str="YMAX"; break;
				case 4:  setTMin(val); str="TMIN"; break;
				case 5:  setTMax(val); str="TMAX"; break;
				default: throw new MidasException("DragBox: Invalid index " + index);
			}
		}
		if (isGeoView() && index <= 3) {
			deprecate("Setting Geodetic Viewer values is deprecated, use " + str + ".");
		} else {
			deprecate("Setting DRAGBOX/ZOOM value using " + index + " is deprecated, use " + str + ".");
		}
	}
	/**
     * Get the size of the table.
     *
     * @return The size (8 with geodetic values, else 6).
     */
	@Deprecated
	public int getSize() { return isGeoView()?8:6; }
	
}
