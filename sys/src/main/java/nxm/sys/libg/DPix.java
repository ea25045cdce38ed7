package nxm.sys.libg;

/**
    Holds the double precision coordinates of one curve,
    along with information used to scroll the geometry.
 */
public class DPix {
    /**
     * One more than the size given to the constructor.
     */
    int     max;   /* number of allocated points */
    int     off;   /* current offset */
    int     n;	   /* how many points currently in use */
    int     flags; /* information on interpretation */

    double[] x;
    double[] y;
    double[] z;

    boolean save;

    // save information to scroll the geometry
    double[] sx=new double[2];
    double[] sy=new double[2];
    double[] sz=new double[2];

    public DPix(int maxsize, int flags) {
		// One spare slot beyond maxsize. setSize clamps to this larger value.
		max = maxsize+1;
		x   = new double[max];
		y   = new double[max];
		z   = new double[max];
		setFlags(flags);
    }

	/**
	 Build a Pix from this structure
	 */
    Pix toPix() {
		// Coordinates are truncated to int pixels and z is narrowed to float. Scroll values are
		// copied only when save is set.
		Pix pix = new Pix( max-1, flags);
		for (int i=0;i<n;i++) {
            pix.x[i]=(int)x[i];
            pix.y[i]=(int)y[i];
            pix.z[i]=(float)z[i];
		}
		if (save) {
			for (int i=0;i<2;i++) {
				pix.sx[i] = (int)sx[i];
				pix.sy[i] = (int)sy[i];
				pix.sz[i] = (int)sz[i];
			}
		}
		pix.n = n;
		pix.off = off;
		return pix;
    }

    /** Do NOT attempt to do this.  Use setSize() to define how many points. */
    void setX (double[] x) { this.x=x; }
	/** Do NOT attempt to do this.  Use setSize() to define how many points. */
    void setY (double[] y) { this.y=y; }
    void setOffset (int offset) { off=offset; }
    int getLengthX() { return x.length; }
    int getLengthY() { return y.length; }
    public int setSize(int npts) {
		// A request above capacity is clamped to max. off is then max-1; otherwise it equals npts.
		if (npts > max) {
			n   = max;
			off = max-1;
		} else {
			n = npts;
			off = npts;
		}
		return n;
    }
    public void setFlags(int mask) { flags =   mask; }
    public void setFlag (int mask) { flags |=  mask; }
    public void clrFlag (int mask) { flags &= ~mask; }

    double[] getX()   { return x;	 }
    double[] getY()   { return y;	 }
    int getSize()	   { return n;	 }
    int getFlags()	   { return flags; }
    int getOffset()   { return off; }

    public double[] getXYMinMax(int num) {
	// The starting extent is all zeros, so the result always includes the origin. With points
	// x=5..9 this gives xmin 0, not 5.
	double[] r = { 0,0,0,0};
	return getXYMinMax(r, num);
    }

	/**
	  Returns the extent of the pixel region:

	  <p><pre>
	   double[] extent = pix.getXYMinMax( pix.getSize());
	   Shell.print( extent[0] );
	   Shell.print( extent[1] );
	   Shell.print( extent[2] );
	   Shell.print( extent[3] );
	   </pre>

	 <BR><BR><dt>Parameters: </dt>
	 <dl>
	 <dt> ini The initial (xmin, ymin, xmax, ymax) extent. </dt>
	 <dt> num The number of points in the pixel region. </dt>
	 </dl>
	 <BR><BR><dt>Return Value: </dt>
	 double[] The (xmin, ymin, xmax, ymax) extent.
	 */
    public double[] getXYMinMax(double[] ini, int num) {
		int i;
		double xmin, ymin, xmax, ymax;
		xmin = ini[0]; ymin = ini[1];
		xmax = ini[2]; ymax = ini[3];
		// num must not exceed the length of x and y.
		for ( i=0; i<num; i++) {
			xmax = Math.max(xmax, x[i]); 
			xmin = Math.min(xmin, x[i]);
			ymax = Math.max(ymax, y[i]); 
			ymin = Math.min(ymin, y[i]);
		}
		double[] retVal = new double[4];
		retVal[0] = xmin; retVal[1] = ymin;
		retVal[2] = xmax; retVal[3] = ymax;
		return retVal;
    }

    public String toString() {
        StringBuffer str=new StringBuffer();
        str.append("Pix: {");
        for (int i=0;i<n;i++) {
            str.append(" (");
            str.append(x[i]);
            str.append(',');
            str.append(y[i]);
            str.append(',');
            str.append(z[i]);
            str.append(')');
        }
        str.append(" }");
        return str.toString();
    }
}
