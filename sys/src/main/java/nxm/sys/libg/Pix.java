package nxm.sys.libg;

/** Pixel array structure.
**/

public class Pix 
{
	/**
	 * Each flag is a separate bit, so flags combine with OR; for example CLIP|HIDE gives 6.
	 */
	public static final int CHECK=1;  // "check"
	public static final int CLIP =2;  // "clip"
	public static final int HIDE =4;  // "hide"
	public static final int NORM =8;  // "norm"
	public static final int KEEP =16; // "keep"
	static final int NEVERCLIP   =32;
	static final int FULLKEEP    =64;

	public int max;
	public int off;
	public int n;
	public int flags;
	public int[] x, y; // pixel points
	public float[] z;

	boolean save;
	int[] sx = new int[2];
	int[] sy = new int[2];
	float[] sz = new float[2];

	public Pix(int maxsize, int flags) 
	{
		// One extra slot is allocated: maxsize 100 makes arrays of 101.
		max   = maxsize + 1;
		x     = new int[max];
		y     = new int[max];
		z     = new float[max];
		setFlags(flags);
	}

	public int setSize(int npts) 
	{
		// The count is clamped to capacity. With max 101, setSize(200) gives n=101 and off=100,
		// while setSize(50) gives n=50 and off=50.
		if (npts > max) {
			n   = max;
			off = max - 1;
		} else {
			n   = npts;
			off = npts;
		}
		return n;
	}
 
	public void setFlags(int mask)
	{
		flags = mask;
	}
 
	public void setFlag(int mask)
	{
		flags |= mask; // set
	}
 
	public void clrFlag(int mask)
	{
		flags &= ~mask; // clear
	}

	public int[] getXYMinMax(int num)
	{
		// The bounds are seeded from x[0], y[0], x[1] and y[1] before the scan.
		int r[] = {x[0], y[0], x[1], y[1]};
		return getXYMinMax(r, num);
	}

	/**
	 * ini holds {xmin, ymin, xmax, ymax}. The first num points widen these bounds, and with num 0
	 * a new array holding ini's values comes back.
	 */
	public int[] getXYMinMax(int ini[], int num)
	{
		int xmin, ymin, xmax, ymax;
		xmin = ini[0];
		ymin = ini[1];
		xmax = ini[2];
		ymax = ini[3];
		for (int i = 0; i < num; i++) {
			xmax = Math.max(xmax, x[i]);
			xmin = Math.min(xmin, x[i]);
			ymax = Math.max(ymax, y[i]);
			ymin = Math.min(ymin, y[i]);
		}
		int[] retVal = new int[4];
		retVal[0] = xmin;
		retVal[1] = ymin;
		retVal[2] = xmax;
		retVal[3] = ymax;
		return retVal;
	}

	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append("Pix: {");
		for (int i = 0; i < this.n; i++) {
			str.append(" (");
			str.append(this.x[i]);
			str.append(',');
			str.append(this.y[i]);
			str.append(',');
			str.append(this.z[i]);
			str.append(')');
		}
		str.append(" }");
		return str.toString();
	}

}
