/*
 * Negates the imaginary part of each complex value stored as interleaved real/imaginary pairs, for
 * double, float and int data. Each process overload accepts only mode 0x22, passes d[0] as input
 * and d[1] as output to the static CC, and returns n. Any other mode returns -1 without touching
 * the data. t in the four-argument forms is not used.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
Complex number conjugate

@see Operator
*/
public final class Conjugate extends Operator implements Constants {

public Conjugate()
{
  super();
}

public Conjugate(int f)
{
  super(f);
}

public Conjugate(double d)
{
  super(d);
}

public Conjugate(int f, double d)
{
  super(f, d);
}

public final int validate
  (char b, int n, int m)
{
  switch(m) {
    case 0x22:
     break;
    default:
     n = -1;
  }

  return n;
}

public final int process
 (double[][] d, int n, int m)
{
  switch(m) {
    case 0x22:
     CC (d[0], d[1], n);
     break;
    default:
     n = -1;
  }

  return n;
}

public final int process
  (double[][] d, int n, int m, double t)
{
  switch(m) {
    case 0x22:
     CC (d[0], d[1], n);
     break;
    default:
     n = -1;
  }

  return n;
}

/**
 * n counts complex values, so both arrays need at least 2n entries. Example: pairs (3,4),(1,-2)
 * become (3,-4),(1,2). Each pair is read before it is written, so b may be the same array as a.
 */
public static final void CC
  (double[] a, double[] b, int n)
{
  int i, j;

  for(i = j = 0; i < n; i++, j += 2) {
    b[j] = a[j];
    b[j+1] = -a[j+1];
  }
  
  return;
}

public final int process
  (float[][] d, int n, int m)
{
  switch(m) {
    case 0x22:
     CC (d[0], d[1], n);
     break;
    default:
     n = -1;
  }

  return n;
}

public final int process
  (float[][] d, int n, int m, double t)
{
  switch(m) {
    case 0x22:
     CC (d[0], d[1], n);
     break;
    default:
     n = -1;
  }
  
  return n;
}

public static final void CC
  (float[] a, float[] b, int n)
{
  int i, j;

  for(i = j = 0; i < n; i++, j += 2) {
    b[j] = a[j];
    b[j+1] = -a[j+1];
  }

  return;
}

public final int process(int[][] d, int n, int m)
{
  switch(m) {
    case 0x22:
     CC (d[0], d[1], n);
     break;
    default:
     n = -1;
  }

  return n;
}

public final int process
  (int[][] d, int n, int m, double t)
{
  switch(m) {
    case 0x22:
     CC (d[0], d[1], n);
     break;
    default:
     n = -1;  
  }

  return n;
}

public static final void CC
  (int[] a, int[] b, int n)
{
  int i, j;

  for(i = j = 0; i < n; i++, j += 2) {
    b[j] = a[j];
    // Negating Integer.MIN_VALUE overflows and leaves it unchanged.
    b[j+1] = -a[j+1];
  }

  return;
}

public int getInputs()
{ 
  return 1;
}

public int getOutputs()
{ 
  return 1;
}

}// Conjugate
