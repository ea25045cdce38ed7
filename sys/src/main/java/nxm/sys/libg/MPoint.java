package nxm.sys.libg;

/** A pixel position on a plot: x across, y down.
**/

public class MPoint
{
	/** Pixel position */
	public int x, y;

	/**
	 * A new MPoint is at 0,0.
	 */
	public MPoint() { }

	public MPoint(int x, int y)
	{
		this.x = x; this.y = y;
	}

	@Override
	public String toString()
	{
		return "MPoint[x=" + x + ",y=" + y + "]";
	}
}
