package nxm.sys.lib;

/**
 * Basic linear algebra class.
 */

public class Matrix {

  public int nr;	// Number of rows
  public int nc;	// Number of columns
  public double elements[];

  /**
   * Matrix object creation function Zeros matrix created with correct size.
   *
   * @param      nrows     Number of rows in Matrix
   * @param      ncolumns  Number of columns in Matrix
   */

  public Matrix (int nrows, int ncolumns) {
    nr=nrows;
    nc=ncolumns;
    // Storage is row-major, so element (ir,ic) sits at ir*nc+ic; in a 2x3 matrix, row 1 column 0
    // is index 3.
    elements = new double[nr*nc];
  }

  /**
   * To Identity Matrix.
   *
   */

  public void setIdentity() {
    for (int ir=0; ir<nr; ir++) {
      for (int ic=0; ic<nc; ic++) {
        int i = ir*nc+ic;
        // For a non-square matrix only the first min(nr,nc) diagonal entries become 1.
        if (ic==ir) elements[i] = 1.0;
        else elements[i] = 0.0;
      }
    }
  }
}
