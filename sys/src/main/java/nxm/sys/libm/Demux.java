/*
 * Splits an interleaved complex buffer into separate real and imaginary buffers for double, float
 * and int data. Each process overload accepts only mode 0x112, passes d[0] as the input and d[1],
 * d[2] as the two outputs to the static CSS, and returns n, or -1 for any other mode. The
 * four-argument forms ignore t, and getInputs and getOutputs report the one input and two outputs
 * this layout uses.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
Reorders a complex vector into real and imaginary components

@see Operator
*/
public final class Demux extends Operator implements Constants {

public Demux()
{
  super();
}

public Demux(int f)
{
  super(f);
}

public Demux(double d)
{
  super(d);
}

public Demux(int f, double d)
{
  super(f, d);
}

public final int validate
  (char b, int n, int m)
{
  switch(m) {
    case 0x112:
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
    case 0x112:
     CSS (d[0], d[1], d[2], n);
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
    case 0x112:
     CSS (d[0], d[1], d[2], n);
     break;
    default:
     n = -1;
  }

  return n;
}

/**
 * n counts complex values: a needs 2n entries, while b and c need n each. Example: a={1,2,3,4},
 * n=2 gives b={1,3} and c={2,4}.
 */
public static final void CSS
  (double[] a, double[] b, double[] c, int n)
{
  int i, j;
  
  for(i = j = 0; i < n; i++, j += 2) {
    b[i] = a[j];
    c[i] = a[j+1];
  }

  return;
}
  
public final int process
 (float[][] d, int n, int m)
{
  switch(m) {
    case 0x112:
     CSS (d[0], d[1], d[2], n);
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
    case 0x112:
     CSS (d[0], d[1], d[2], n);
     break;
    default:
     n = -1;
  }
  
  return n;
}

public static final void CSS
 (float[] a, float[] b, float[] c, int n)
{
  int i, j;
  
  for(i = j = 0; i < n; i++, j += 2) {
    b[i] = a[j];
    c[i] = a[j+1];
  }

  return;
}

public final int process
 (int[][] d, int n, int m)
{
  switch(m) {
    case 0x112:
     CSS (d[0], d[1], d[2], n);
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
    case 0x112:
     CSS (d[0], d[1], d[2], n);
     break;
    default:
     n = -1; 
  }
  
  return n;
}

public static final void CSS
  (int[] a, int[] b, int[] c, int n)
{
  int i, j;
  
  for(i = j = 0; i < n; i++, j += 2) {
    b[i] = a[j];
    c[i] = a[j+1];
  }

  return;
}

public int getInputs()
{ 
  return 1;
}

public int getOutputs()
{ 
  return 2;
}

}// Demux
