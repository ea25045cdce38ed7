/*
 * Computes cos(s*x) for each input element of double, float or int buffers, reading d[0] and
 * writing d[1]. Each process overload runs only in mode 0x11 and returns n, or -1 otherwise. The
 * three-argument forms take s from the inherited scale field, while the four-argument forms use t
 * instead.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
Computes cosine(theta)

@see Operator
*/
public final class Cosine extends Operator implements Constants {

public Cosine()
{
  super();
}

public Cosine(int f)
{
  super(f);
}

public Cosine(double d)
{
  super(d);
}

public Cosine(int f, double d)
{
  super(f, d);
}

public final int validate
  (char b, int n, int m)
{
  switch(m) {
    case 0x11:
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
    case 0x11:
     SS (d[0], d[1], n, scale);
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
    case 0x11:
     SS (d[0], d[1], n, t);
     break;
    default:
     n = -1;
  }

  return n;
}

/**
 * The input is multiplied by s before Math.cos, so with s=1 the values of a are taken as radians.
 */
public static final void SS
  (double[] a, double[] b, int n, double s)
{
  int i; 
  
  for(i = 0; i < n; i++)
    b[i] = Math.cos(s * a[i]);

  return;
}
  
public final int process
 (float[][] d, int n, int m)
{
  switch(m) {
    case 0x11:
     SS (d[0], d[1], n, scale);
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
    case 0x11:
     SS (d[0], d[1], n, t);
     break;
    default:
     n = -1;
  }

  return n;
}

public static final void SS
 (float[] a, float[] b, int n, double s)
{
  int i; 
  
  for(i = 0; i < n; i++)
    b[i] = (float)Math.cos(s * a[i]);

  return;
}

public final int process
 (int[][] d, int n, int m)
{
  switch(m) {
    case 0x11:
     SS (d[0], d[1], n, scale);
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
    case 0x11:
     SS (d[0], d[1], n, t);
     break;
    default:
     n = -1;
  }

  return n;
}

public static final void SS
  (int[] a, int[] b, int n, double s)
{
  int i; 
  
  // The cast truncates toward zero, so only a cosine of exactly 1 or -1 survives. For example,
  // a[i]=0 gives 1, while s=1 and a[i]=1 give cos 1 of about 0.54, which is stored as 0.
  for(i = 0; i < n; i++)
    b[i] = (int)Math.cos(s * a[i]);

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

}// Cosine
