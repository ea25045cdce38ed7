/*
 * Produces a 0-or-1 mask of a <= b over two input buffers for double, float and int data. Every
 * process overload accepts only mode 0x111, passes d[0] and d[1] as inputs and d[2] as output to
 * the matching static SSS, and returns n. Any other mode leaves the buffers untouched and returns
 * -1, as validate does. The four-argument overloads ignore t.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
Ordered comparisons {real S} <= {real S}<br>
Result is logical one (1.0) or zero (0.0)

@see Operator
*/
public final class CompareLE extends Operator implements Constants {

public CompareLE()
{
  super();
}

public CompareLE(int f)
{
  super(f);
}

public CompareLE(double d)
{
  super(d);
}

public CompareLE(int f, double d)
{
  super(f, d);
}

/**
 * Does not look at b; the size n passes through unchanged only for mode 0x111.
 */
public final int validate
  (char b, int n, int m)
{
  switch(m) {
    case 0x111:
     break;
    default:
     n = -1;
  }

  return n;
}

public final int process(double[][] d, int n, int m)
{
  switch(m) {
    case 0x111:
     SSS (d[0], d[1], d[2], n);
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
    case 0x111:
     SSS (d[0], d[1], d[2], n);
     break;
    default:
     n = -1;
  }
  
  return n;
}

/**
 * A one-element b is applied to every a[i]; otherwise a one-element a is applied to every b[i];
 * otherwise pairs match by index. Example: a={1,5,3}, b={3}, n=3 gives c={1,0,1}. When both have
 * one element the first branch still indexes a[i], so n must then be at most 1. Any comparison
 * involving NaN yields 0.
 */
public static final void SSS
  (double[] a, double[] b, double[] c, int n)
{
  int i;
  
  if(b.length == 1) { 
    
    for(i = 0; i < n; i++)
      c[i] = a[i] <= b[0] ? 1.0 : 0.0;

  } else if(a.length == 1) {

    for(i = 0; i < n; i++)
      c[i] = a[0] <= b[i] ? 1.0 : 0.0;

  } else {
    for(i = 0; i < n; i++)
      c[i] = a[i] <= b[i] ? 1.0 : 0.0;
  }

  return;
}
  
public final int process
 (float[][] d, int n, int m)
{
  switch(m) {
    case 0x111:
     SSS (d[0], d[1], d[2], n);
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
    case 0x111:
     SSS (d[0], d[1], d[2], n);
     break;
    default:
     n = -1;  
  }
  
  return n;
}

public static final void SSS
  (float[] a, float[] b, float[] c, int n)
{
  int i;
  
  if(b.length == 1) {
    
    for(i = 0; i < n; i++)
      c[i] = a[i] <= b[0] ? 1F : 0F;

  } else if(a.length == 1) {

    for(i = 0; i < n; i++)
      c[i] = a[0] <= b[i] ? 1F : 0F;

  } else {

    for(i = 0; i < n; i++)
      c[i] = a[i] <= b[i] ? 1F : 0F;
  }

  return;
}

public final int process
 (int[][] d, int n, int m)
{
  switch(m) {
    case 0x111:
     SSS (d[0], d[1], d[2], n);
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
    case 0x111:
     SSS (d[0], d[1], d[2], n);
     break;
    default:
     n = -1;
  }
  
  return n;
}

public static final void SSS
  (int[] a, int[] b, int[] c, int n)
{
  int i;
  
  if(b.length == 1) {
    
    for(i = 0; i < n; i++)
      c[i] = a[i] <= b[0] ? 1 : 0;

  } else if(a.length == 1) {

    for(i = 0; i < n; i++)
      c[i] = a[0] <= b[i] ? 1 : 0;

  } else {

    for(i = 0; i < n; i++)
      c[i] = a[i] <= b[i] ? 1 : 0;
  }

  return;
}

public int getInputs()
{ 
  return 2;
}

public int getOutputs()
{ 
  return 1;
}
}
