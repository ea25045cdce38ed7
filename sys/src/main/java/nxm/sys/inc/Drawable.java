package nxm.sys.inc;

import nxm.sys.lib.Position;

/**
 * An object that can be drawn on a plot.
 */
public interface Drawable extends DrawableModSwap {
	/**
	 * DONE is -1 and lies outside the draw modes 0 to 3.
	 */
	public static final int DONE = -1;
	public static final int FULL = 0;
	public static final int DATA = 1;
	public static final int DATAX = 2;
	public static final int FAST = 3;

	/**
	 * Initiates a draw of the drawable.
	 * @param mode - FULL clears the backing image before drawing it, FAST reuses the backing image.
	 */
	void draw(int mode);

	/**
	 * Causes the backing image to be recreated then a draw.
	 */
	void refresh();

	/**
	 * Recreates/resets the backing image.
	 *
	 * @return true if successful
	 */
	boolean reset();

	/**
	 * Checks for the need to refresh the drawable.
	 *
	 * @return true if a draw is needed
	 */
	boolean getNeedRefresh();

	/**
	 * Meant to be called after a draw so that getNeedRefresh stops asking for another one.
	 */
	void clearNeedRefresh();

	String getName();

	/**
	 * There are int and String forms of the enable state; getEnableString gives the String form of
	 * getEnable.
	 */
	void setEnable(int state);
	void setEnable(String enable);
	int getEnable ();
	String getEnableString();

	/** Tests if the component is enabled. */
	@InternalUseOnly("Since NeXtMidas 3.3.0, see method docs for details.")
	boolean isEnabled(int val);

	/**
	 * Finds the max and min of the drawable.
	 */
	@InternalUseOnly
	void findRange();

	/**
	 * The bounds are filled in by findRange, so call it first to get current values.
	 */
	@InternalUseOnly
	double getXMin();
	@InternalUseOnly
	double getXMax();
	@InternalUseOnly
	double getYMin();
	@InternalUseOnly
	double getYMax();
	@InternalUseOnly
	double getZMin();
	@InternalUseOnly
	double getZMax();


	/**
	 * Tells if the drawable is at the given position, within a tolerance in pixels (x and y).
	 *
	 * @param p A Position
	 * @param xtol x axis tolerance in pixels
	 * @param ytol y axis tolerance in pixels
	 * @return true if at the position, false otherwise
	 */
	@InternalUseOnly
	@ProvisionalUseOnly("Added in NeXtMidas 3.5.4")
	boolean isAtPosition(Position p, int xtol, int ytol);
}
