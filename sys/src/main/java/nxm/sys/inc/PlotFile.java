/*
 * Declares the contract for plottable frame files, joining FrameFile with a Layer accessor and
 * adding type codes, qualifier lookup, streaming state and per-axis start, delta, units and frame
 * values.
 */
package nxm.sys.inc;

import nxm.sys.lib.FrameFile;

public interface PlotFile extends FrameFile, PlotFileModSwap {
	
	/**
	 * The nth comma-separated name matches type code n: CONTOUR is third and equals T_CONT, 3.
	 */
	public final String typeList = "LINE,RASTER,CONTOUR,MESH,POINT,DOT";
	
	// PlotFile types
	public final int T_LINE = 1;
	public final int T_RASTER = 2;
	public final int T_CONT = 3;
	public final int T_MESH = 4;
	public final int T_POINT = 5;
	public final int T_DOT = 6;
	
	public abstract void init(Object ref, Object filename);
	
	public abstract Object getQualifier(final String name);

	public abstract double getTimeAt(double offset);
	
	public abstract boolean find(int dir);

	public abstract void connect(int mode);
	
	public abstract int getType();
	
	public abstract int getMode();
	
	// Plot tag, type tag, head tag
	public abstract String getTag();

	public abstract boolean isStream();

	public abstract boolean isStreaming();

	public abstract double getStart();

	public abstract double getDelta();

	public abstract int getUnits();

	/**
	 * X and Y accessors come in parallel sets of start, delta, units and frame.
	 */
	public abstract double getXStart();

	public abstract double getXDelta();

	public abstract int getXUnits();

	public abstract int getXFrame();

	public abstract double getYStart();

	public abstract double getYDelta();

	public abstract int getYUnits();

	public abstract int getYFrame();

}
