package nxm.sys.libg;

/**
 * A generator for contours from a grid.
 * <p>
 * 
 * The input grid is a series of values at regular intervals in X and Y. For each Z level
 * described by setZAxis, the contour lines crossing the grid at that level are traced and
 * appended to the output array out as polygons lying in the X and Y plane.
 * <p>
 * 
 * The geometry of the input grid is provided by setXAxis, setYAxis and setZAxis. The
 * setBounds method allows a portion of the grid to be analysed.
 * <p>
 * 
 * Each polygon in out starts with a header (see NUM_HEADER_VALUES) followed by its x/y
 * point pairs. The output array is sized from the grid dimensions and tracing stops once
 * the output position reaches its size.
 */
public class Contour {
  /** Identifies the left edge of a cell. */
  public static final int P_L = 1;

  /** Identifies the top edge of a cell. */
  public static final int P_T = 2;

  /** Identifies the right edge of a cell. */
  public static final int P_R = 3;

  /** Identifies the bottom edge of a cell. */
  public static final int P_B = 4;

  // ////////////////////////////////////////////////////////////////////////////////////////

  /**
   * The X coordinate of the first X value in the grid. All values in the output array
   * will be based relative to this.
   */
  public float xstart;

  /**
   * The grid interval in the X dimension. Note that if the interval is negative, the
   * order of the x bounds in each polygon header is reversed.
   */
  public float xdelta;

  /** The Y coordinate of the first Y value in the grid */
  public float ystart;

  /** The grid interval in the Y dimension. */
  public float ydelta;

  /** The Z coordinate of the first Z value in the stack of slices. */
  public float zstart;

  /** The interval between slices in the Z dimension. */
  public float zdelta;

  /** The number of points in X of the grid. */
  public int nx = 0;

  /** The number of points in Y of the grid. */
  public int ny = 0;

  /** The number of points in Z of the grid. */
  public int nz = 0;

  /** An internal variable tracking the memory allocated in chk. */
  public int nxy = 0;

  public int maxout = 0; // Size of out
  public int nout; // Number of output values

  private float[] work; // Reference to input values

  private float z;

  private int[] chk;
  private int ix1, ix2, iy1, iy2; // Bounds of x/y values

  /** The output values. */
  public float[] out;

  // ////////////////////////////////////////////////////////////////////////////////////////

  // Header in output array is:
  // n = number of points in following polygon
  // z = z value
  // left x coordinate
  // bottom y coordinate
  // right x coordinate
  // top y coordinate
  private static final int NUM_HEADER_VALUES = 6;

  // ////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Sets the X axis.
   * @param start The X coordinate of the first X value in the grid. All output values
   *        will be based relative to this.
   * @param delta The grid interval in the X dimension.
   * @param n The number of points in X of the grid.
   */
  public void setXAxis(double start, double delta, int n) {
    xstart = (float) start;
    xdelta = (float) delta;
    nx = n;
    // This resets the bounds to the whole grid, so setBounds must be called after the axes are
    // set.
    setBounds(0, 0, nx, ny);
  }

  /**
   * Sets the Y axis.
   * @param start The Y coordinate of the first Y value in the grid.
   * @param delta The grid interval in the Y dimension.
   * @param n The number of points in Y of the grid.
   */
  public void setYAxis(double start, double delta, int n) {
    ystart = (float) start;
    ydelta = (float) delta;
    ny = n;
    setBounds(0, 0, nx, ny);
  }

  /**
   * Sets the Z axis.
   * @param start The Z coordinate of the first Z value in the stack of slices.
   * @param delta The interval between slices in the Z dimension.
   * @param n The number of points in Z of the stack of slices.
   */
  public void setZAxis(double start, double delta, int n) {
    zstart = (float) start;
    zdelta = (float) delta;
    nz = n;
  }

  /**
   * Sets the portion of the grid to analyse. The values are clamped to the grid size.
   * @param ix1 The first x index.
   * @param iy1 The first y index.
   * @param ix2 The end x index (exclusive).
   * @param iy2 The end y index (exclusive).
   */
  public void setBounds(int ix1, int iy1, int ix2, int iy2) {
    // Index order is normalized, and both ends are clamped to 0..nx. With nx=4, setBounds(5, 0, 2,
    // 0) gives ix1=2 and ix2=4.
    this.ix1 = Math.max(0, Math.min(nx, Math.min(ix1, ix2)));
    this.ix2 = Math.max(0, Math.min(nx, Math.max(ix1, ix2)));
    this.iy1 = Math.max(0, Math.min(ny, Math.min(iy1, iy2)));
    this.iy2 = Math.max(0, Math.min(ny, Math.max(iy1, iy2)));
  }

  /**
   * Generates contours for every Z level.
   * @param buf The buffer containing input grid (input values).
   * @return The number of values in out. The position of each polygon is found by hopping
   *         along by the header size plus twice the number of points, which is stored in
   *         the first value of each polygon.
   */
  public int process(float[] buf) {
    int ix, iy, iz;
    int ii;
    work = buf;
    // out holds four floats per grid point and only ever grows. For nx=100 and ny=50 that is 20000
    // floats.
    if ((nx * ny * 4) > maxout) {
      maxout = nx * ny * 4;
      out = new float[maxout];
    }
    // chk only grows and is reused between calls, so it is cleared per slice below, within the
    // bounds only.
    if ((nx * ny) > nxy) {
      nxy = nx * ny;
      chk = new int[nxy];
    }
    // Do every z image...
    nout = 0;
    for (iz = 0; iz < nz; iz++) {
      // Clear the check array for this slice...
      for (iy = iy1; iy < iy2; iy++) {
        ii = iy * nx + ix1;
        for (ix = ix1; ix < ix2; ix++) {
          chk[ii++] = 0;
        }
      }
      z = zstart + iz * zdelta;
      if (ix2 > ix1) {
        // Check for exits off the right and left edges
        for (iy = iy1; iy < iy2 - 1; iy++) {
          ii = iy * nx + ix1; // Left edge
          // A cell edge is crossed when exactly one of its two end values is below z. Cells
          // already marked in chk are skipped.
          if ((chk[ii] == 0) && ((z > work[ii]) ^ (z > work[ii + nx]))) doLine(ix1, iy, P_L);
          ii += ix2 - ix1 - 1; // Right edge
          // ii now indexes the last grid column, so the cell to its left, at ix2-2, is the one
          // checked and traced.
          if ((chk[ii - 1] == 0) && ((z > work[ii]) ^ (z > work[ii + nx]))) doLine(ix2 - 2, iy,
                  P_R);
        }
      }
      if (iy2 > iy1) {
        // Look for exits off the top and bottom edges
        for (ix = ix1; ix < ix2 - 1; ix++) {
          ii = ix + iy1 * nx; // Top
          if ((chk[ii] == 0) && ((z > work[ii]) ^ (z > work[ii + 1]))) doLine(ix, iy1, P_T);
          ii += nx * (iy2 - iy1 - 1); // Bottom
          // ii now indexes the last row, so the cell above it, at row iy2-2, is the one checked
          // and traced.
          if ((chk[ii - nx] == 0) && ((z > work[ii]) ^ (z > work[ii + 1]))) doLine(ix, iy2 - 2,
                  P_B);
        }
      }
      // Look inside for contours and exits
      for (iy = iy1 + 1; iy < iy2 - 1; iy++) {
        ii = iy * nx + ix1 + 1;
        for (ix = ix1 + 1; ix < ix2 - 1; ix++) {
          // Interior cells are started from their top edge, and a crossing not yet marked in chk
          // begins a new trace.
          if ((chk[ii] == 0) && ((z > work[ii]) ^ (z > work[ii + 1]))) doLine(ix, iy, P_T);
          ii++;
        }
      }
    }
    return nout;
  }

  // Table used to map iteration new state to go to
  // from old state and entry side.
  // Zero means that there should be no exit from this cell.
  private static final int[] statearray = { 0, 4, 0, 3, // entry on left side
          0, 2, 0, 2, //
          0, 0, 0, 0, // entry on top
          3, 1, 4, 1, //
          0, 0, 4, 1, // entry on right side
          2, 4, 0, 0, //
          0, 1, 3, 0, // entry on bottom
          0, 3, 2, 0 };

  /**
   * Traces a single contour line starting at the given cell and entry side.
   */ 
  private void doLine(int ix, int iy, int inside) {
    int ii, side, newside;
    int n;
    boolean inbounds;
    float z1, z2, z3, z4;
    float rr;
    int state;

    ii = ix + nx * iy; // Pick a cell
    side = inside;
    inbounds = true;
    // Leave room for the polygon header
    n = nout + NUM_HEADER_VALUES;
    // chk[ii] holds the side through which the cell was last entered. Reaching a cell again
    // through that same side means the contour has closed, which ends the trace. The trace also
    // stops outside the bounds or once out has no room for another cell's points.
    while ((n + 4 <= maxout) && inbounds && (chk[ii] != side)) {
      chk[ii] = side;
      // Get values at corners of cell...
      z1 = work[ii];
      z2 = work[ii + 1];
      z3 = work[ii + 1 + nx];
      z4 = work[ii + nx];
      if (n == (nout + NUM_HEADER_VALUES)) { // Start point always computed
        switch (side) {
        case P_L: // left edge
          // This is linear interpolation along the edge. With z1=0, z4=10 and z=2.5, rr is 0.25,
          // so the point lies a quarter of a cell from the z1 corner.
          rr = (z - z1) / (z4 - z1);
          out[n++] = xstart + ix * xdelta;
          out[n++] = ystart + (iy + rr) * ydelta;
          break;
        case P_T: // top edge
          rr = (z - z1) / (z2 - z1);
          out[n++] = xstart + (ix + rr) * xdelta;
          out[n++] = ystart + iy * ydelta;
          break;
        case P_R: // right edge
          rr = (z - z2) / (z3 - z2);
          out[n++] = xstart + (ix + 1) * xdelta;
          out[n++] = ystart + (iy + rr) * ydelta;
          break;
        case P_B: // bottom edge (xy reversed)
          rr = (z - z4) / (z3 - z4);
          out[n++] = xstart + (ix + rr) * xdelta;
          out[n++] = ystart + (iy + 1) * ydelta;
          break;
        }
      }
      // Compute new state from the four corner values
      // states are as follows:
      // 1 -> 1 1 1 1
      // 2 -> 1 1 1 0
      // 3 -> 1 1 0 1
      // 4 -> 1 1 0 0
      // 5 -> 1 0 1 1
      // 6 -> 1 0 1 0
      // 7 -> 1 0 0 1
      // 8 -> 1 0 0 0 == 0 1 1 1, thus >8 gets inverted.
      state = 1;
      // Each corner above z sets one bit, giving a state from 1 to 16. A state and its complement
      // describe the same crossing, so states above 8 are folded. For example, z above only z1
      // gives 9, which folds to 8.
      if (z > z1) state += 8;
      if (z > z2) state += 4;
      if (z > z3) state += 2;
      if (z > z4) state += 1;
      if (state > 8) state = 17 - state;
      // Do the table lookup
      newside = statearray[state - 1 + (side - 1) * 8];
      switch (newside) {
      case P_L: // left edge
        rr = (z - z1) / (z4 - z1);
        out[n++] = xstart + ix * xdelta;
        out[n++] = ystart + (iy + rr) * ydelta;
        // New entry side is on right edge; also move ix left.
        side = P_R;
        ix = ix - 1;
        inbounds = ix >= ix1;
        break;
      case P_T: // top edge
        rr = (z - z1) / (z2 - z1);
        out[n++] = xstart + (ix + rr) * xdelta;
        out[n++] = ystart + iy * ydelta;
        // New entry side is on bottom edge; also move iy up.
        side = P_B;
        iy = iy - 1;
        inbounds = iy >= iy1;
        break;
      case P_R: // right edge
        rr = (z - z2) / (z3 - z2);
        out[n++] = xstart + (ix + 1) * xdelta;
        out[n++] = ystart + (iy + rr) * ydelta;
        // New entry side is on left edge; also move ix right.
        side = P_L;
        ix = ix + 1;
        // Cells run up to ix2-2, because each cell also uses the point at ix+1.
        inbounds = ix < ix2 - 1;
        break;
      case P_B: // bottom edge (xy reversed)
        rr = (z - z4) / (z3 - z4);
        out[n++] = xstart + (ix + rr) * xdelta;
        out[n++] = ystart + (iy + 1) * ydelta;
        // New entry side is on the top; also move iy down.
        side = P_T;
        iy = iy + 1;
        inbounds = iy < iy2 - 1;
      }
      // new cell
      ii = ix + nx * iy;
    }
    // process the nth polygon
    int npts = (n - nout - NUM_HEADER_VALUES) / 2;
    // A trace with fewer than two points is dropped. nout is not advanced, so the next polygon
    // overwrites it.
    if (npts <= 1) return; // not interested in polygons less than 2 points
    out[nout + 0] = (float) npts;
    out[nout + 1] = z;
    // Positive xdelta results in normal order in x of the corners.

    // For a negative xdelta, we reverse the order of the x values.
    if (xdelta > 0) {
      out[nout + 2] = xstart;
      out[nout + 4] = xstart + (nx - 1) * xdelta;
    } else {
      out[nout + 4] = xstart;
      out[nout + 2] = xstart + (nx - 1) * xdelta;
    }
    // Positive ydelta results in normal order in y of the corners.

    // For a negative ydelta, we reverse the order of the y values.
    if (ydelta > 0) {
      out[nout + 3] = ystart;
      out[nout + 5] = ystart + (ny - 1) * ydelta;
    } else {
      out[nout + 5] = ystart;
      out[nout + 3] = ystart + (ny - 1) * ydelta;
    }
    // points to the next polygon position.
    nout = n;
  }

}
