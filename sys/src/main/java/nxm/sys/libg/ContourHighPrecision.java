package nxm.sys.libg;

/**
 * Computes contour lines for images.
 */
public class ContourHighPrecision {

	// horizontal axis data

	/**
	 * Defines the start coordinate on the x axis.
	 */
	public double xstart;
	/**
	 * The bin size (pixel size) on the x axis.
	 */
	public double xdelta;
	/**
	 * The number of bins (pixels) on the x axis.
	 */
	public int nx = 0; 

	// vertical axis data

	/**
	 * Defines the start coordinate on the y axis.
	 */
	public double ystart;
	/**
	 * The bin size (pixel size) on the y axis.
	 */
	public double ydelta;
	/**
	 * The number of bins (pixels) on the y axis.
	 */
	public int ny = 0; 

	// z axis data

	/**
	 * Defines the first contour level on the z axis.
	 */
	public double zstart;
	/**
	 * The step between contour levels on the z axis.
	 */
	public double zdelta;
	/**
	 * The number of contour levels on the z axis.
	 */
	public int nz = 0; 

	public int nxy = 0;
	public int maxout = 0;

	/**
	 * Stores the contour lines.
	 * Each contour line is stored as follows:
	 * <p>
	 * <pre>
	 *   [ 0] number of points in the contour line
	 *   [ 1] z value of the contour line
	 *   [ 2] minimum x of the grid
	 *   [ 3] minimum y of the grid
	 *   [ 4] maximum x of the grid
	 *   [ 5] maximum y of the grid
	 *   [ 6] first x coordinate
	 *   [ 7] first y coordinate
	 *   [ 8] second x coordinate
	 *   [ 9] second y coordinate
	 *  [10] third x coordinate
	 *  [11] third y coordinate
	 *   ...etc.
	 * </pre><p>
	 * This example shows three data points.
	 */
	public double[] out ;  // output
	public int nout;	   // number of used values in out

	// internal data members

	private double[] work;     // input array of dimension nx by ny 
	private double z;          // the current z value
	private int[] chk;         // workarray of ints of dimension nx by ny, cleared for each z level
	private int ix1,ix2,iy1,iy2; // range to work on

	public static final int P_L = 1; // calculate solution point on side 1
	public static final int P_T = 2; // calculate solution point on side 2
	public static final int P_R = 3; // calculate solution point on side 3
	public static final int P_B = 4; // calculate solution point on side 4

	private static final int NUM_HEADER_VALUES = 6;

	/**
	 * Set up the x axis.
	 *
	 * @param start The coordinate of the first point of x grid.
	 * @param delta The delta of x grid points.
	 * @param n The number of x grid points.
	 *
	 */
	public void setXAxis(double start, double delta, int n) {
		xstart = start;
		xdelta = delta;
		nx     = n;
		setBounds(0,0,nx,ny);
	}

	/**
	 * Set up the y axis.
	 *
	 * @param start The coordinate of the first point of y grid.
	 * @param delta The delta of y grid points.
	 * @param n The number of y grid points.
	 *
	 */
	public void setYAxis(double start, double delta, int n) {
		ystart = start;
		ydelta = delta;
		ny     = n;
		setBounds(0,0,nx,ny);
	}

	/**
	 * Set up the z axis.
	 *
	 * @param start The first contour level.
	 * @param delta The step between contour levels.
	 * @param n The number of contour levels.
	 *
	 */
	public void  setZAxis(double start, double delta, int n) {
		zstart = start;
		zdelta = delta;
		nz     = n;
	}

	/**
	 * Define a rectangular subrange of the image where the contours must
	 * be calculated.
	 *
	 * @param ix1 Defines first x index for subrange.
	 * @param iy1 Defines first y index for subrange.
	 * @param ix2 Defines last x index for subrange.
	 * @param iy2 Defines last y index for subrange.
	 * 
	 */
	public void setBounds(int ix1, int iy1, int ix2, int iy2) {
    this.ix1 = Math.max(0, Math.min(nx, Math.min(ix1, ix2)));
    this.ix2 = Math.max(0, Math.min(nx, Math.max(ix1, ix2)));
    this.iy1 = Math.max(0, Math.min(ny, Math.min(iy1, iy2)));
    this.iy2 = Math.max(0, Math.min(ny, Math.max(iy1, iy2)));
	}

	// do the actual processing

	/**
	 * Extract the contours defined by the z axis.
	 *
	 * @param buf The x-y bin data to extract the contours from.
	 *
	 * @return The number of values written to out.
	 * 
	 */
	public int process(double[] buf) {
		int i,ii,ix,iy,iz;

		work = buf;

		// The output buffer holds 4 doubles per grid node and only ever grows; it is reused across
		// calls. For nx=100 and ny=50 that is 20000 doubles.
		if (nx*ny*4 > maxout) { 
			maxout = nx*ny*4;
			out = new double[maxout];
		}

		// The check array also only grows, so after a larger image it can be longer than nx*ny.
		// Only the part inside the bounds is cleared below.
		if (nx*ny > nxy) {
			nxy = nx*ny;
			chk = new int[nxy];
		}

		nout = 0;

		// chk is reset for each level, so a cell traced at one level can be traced again at the
		// next.
		for (iz=0;iz<nz;iz++) {
			for (iy=iy1;iy<iy2;iy++) {
				for (i=iy*nx+ix1,ix=ix1;ix<ix2;ix++,i++) { 
					chk[i]=0;
				}
			}

			z = zstart+iz*zdelta;

			// check the left and right edges

      if (ix2 > ix1) { // else, width is zero!
        for (iy=iy1;iy<iy2-1;iy++) {
          ii=iy*nx+ix1;
          // The XOR is true when exactly one of the two vertically adjacent nodes is below z, so
          // the level crosses this edge. A zero in chk means no trace has entered that cell yet.
          if (chk[ii]==0 && ((z > work[ii])^(z > work[ii+nx]))) {
            doLine(ix1,iy,P_L);
          }
          ii+=ix2-ix1-1;
          // ii now sits on the last column node. The cell whose right side is this edge starts one
          // node to the left, hence ii-1 and ix2-2.
          if (chk[ii-1]==0 && ((z > work[ii])^(z > work[ii+nx]))) {
            doLine(ix2-2,iy,P_R);
          }
        }
      }
			// check the top and bottom edges

      if (iy2 > iy1) { // else, height is zero
        for (ix=ix1;ix<ix2-1;ix++) {
          ii=ix+iy1*nx;
          if (chk[ii]==0 && ((z > work[ii])^(z > work[ii+   1]))) {
            doLine(ix,iy1,P_T);
          }
          ii+=(iy2-iy1-1)*nx;
          // ii now sits on the last row. The cell whose bottom is this edge starts one row up,
          // hence ii-nx and iy2-2.
          if (chk[ii-nx]==0 && ((z > work[ii])^(z > work[ii+   1]))) {
            doLine(ix,iy2-2,P_B);
          }
        }
      }

			// check the inside rectangle

			for (iy=iy1+1;iy<iy2-1;iy++) {
				ii=iy*nx+ix1+1;
				for (ix=ix1+1;ix<ix2-1;ix++) {
					// Interior cells only test their top edge. Cells already marked in chk are
					// skipped, so a line traced from the border is not started again from inside.
					if (chk[ii]==0 && ((z > work[ii])^(z > work[ii+   1]))) {
						doLine(ix,iy,P_T);
					}
					ii++;
				}
			}
		}

		return nout;
	}

	private static final int[] statearray = new int[] {
		0,4,0,3,0,2,0,2,
		0,0,0,0,3,1,4,1,
		0,0,4,1,2,4,0,0,
		0,1,3,0,0,3,2,0
	};

	/**
	 * Traces one contour line from cell (ix,iy), entering through side, and appends a header plus
	 * x,y pairs at nout. chk[ii] records the side each cell was entered from. Tracing stops when
	 * the line leaves the bounds, when out is full, or when a cell is re-entered from the same
	 * side, which closes a loop.
	 */
	private void doLine(int ix, int iy, int inside) {
		double z1;
		double z2;
		double z3;
		double z4;
		double rr;
		int ii;
		boolean inbounds = true;
		int state; // number describing inside/outside state of the four corners
		int newside;
		int side = inside;

		ii = ix+nx*iy;
		int n = nout + NUM_HEADER_VALUES;

		while (n + 4 <= maxout && inbounds && chk[ii] != side) {
			chk[ii] = side;

			z1 = work[ii];
			z2 = work[ii+   1];
			z3 = work[ii+nx+1];
			z4 = work[ii+nx];

			// Only on the first cell does the entry point itself go out as the line's first point.
			if (n == nout+NUM_HEADER_VALUES) {
				switch (side) {
				case P_L:
					// rr is the fraction along the edge where the level falls. With z1=0, z4=10
					// and z=2.5, rr=0.25 and y = ystart+(iy+0.25)*ydelta.
					rr = (z-z1)/(z4-z1);
					out[n++] = xstart+ix*xdelta;
					out[n++] = ystart+(iy+rr)*ydelta;
					break;
				case P_T:
					rr = (z-z1)/(z2-z1);
					out[n++] = xstart+(ix+rr)*xdelta;
					out[n++] = ystart+iy*ydelta;
					break;
				case P_R:
					rr = (z-z2)/(z3-z2);
					out[n++] = xstart+(ix+1)*xdelta;
					out[n++] = ystart+(iy+rr)*ydelta;
					break;
				case P_B:
					rr = (z-z4)/(z3-z4);
					out[n++] = xstart+(ix+rr)*xdelta;
					out[n++] = ystart+(iy+1)*ydelta;
					break;
				}
			}

			// we define the state by looking wether the value on the lower left,
			// lower right, upper left, upper right nodes are on the same side
			// of the isoline or not. By this we can fix the new base point

			state = 1;
			if (z > z1) state += 8;
			if (z > z2) state += 4;
			if (z > z3) state += 2;
			if (z > z4) state += 1;

			// Inverted corner patterns describe the same crossing, so states 9..16 fold onto 8..1.
			// For example, only z above z1 gives 9, which becomes 8, the same as z above z2, z3
			// and z4.
			if (state > 8) state = 17 - state;


			// The row is the entry side and the column is the folded state. A 0 matches no case,
			// so nothing is written, side and ii stay the same, and the loop ends on its next
			// check.
			newside = statearray[state-1+(side-1)*8];

			switch (newside) {
			case P_L:
				rr = (z-z1)/(z4-z1);
				out[n++] = xstart+ix*xdelta;
				out[n++] = ystart+(iy+rr)*ydelta;
				// The exit side of this cell is the entry side of its neighbour.
				side = P_R;
				ix--;
				inbounds = (ix >= ix1);
				break;
			case P_T:
				rr = (z-z1)/(z2-z1);
				out[n++] = xstart+(ix+rr)*xdelta;
				out[n++] = ystart+iy*ydelta;
				side = P_B;
				iy--;
				inbounds = (iy >= iy1);
				break;
			case P_R:
				rr = (z-z2)/(z3-z2);
				out[n++] = xstart+(ix+1)*xdelta;
				out[n++] = ystart+(iy+rr)*ydelta;
				side = P_L;
				ix++;
				// A cell at ix reads node ix+1, so the last usable cell is ix2-2.
				inbounds = (ix < ix2-1);
				break;
			case P_B:
				rr = (z-z4)/(z3-z4);
				out[n++] = xstart+(ix+rr)*xdelta;
				out[n++] = ystart+(iy+1)*ydelta;
				side = P_T;
				iy++;
				inbounds = (iy < iy2-1);
				break;
			}
			ii = ix+nx*iy;
		}

		// Counts the x,y pairs written after the 6-value header.
		int npts = (n-nout-NUM_HEADER_VALUES)/2;
		// nout is not advanced, so the next line overwrites this partial record.
		if (npts <= 1) return; // a line needs at least 2 points

		out[nout+0] = npts;
		out[nout+1] = z;

		// The header always holds the whole grid's extent as min then max, whatever the sign of
		// delta. It uses nx and ny, not the bounds.
		if (xdelta > 0) {
			out[nout+2] = xstart;
			out[nout+4] = xstart + (nx-1)*xdelta;
		} else {
			out[nout+4] = xstart;
			out[nout+2] = xstart + (nx-1)*xdelta;
		}

		if (ydelta > 0) {
			out[nout+3] = ystart;
			out[nout+5] = ystart + (ny-1)*ydelta;
		} else {
			out[nout+5] = ystart;
			out[nout+3] = ystart + (ny-1)*ydelta;
		}

		nout = n;
	}
}
