package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
Greater-than comparisons

@see Operator
*/
public final class CompareGT extends Operator implements Constants
{
public CompareGT()
{
  super();
}

/**
@param f Flags
*
*/
public CompareGT(int f)
{
  super(f);
}

/**
@param d Double value
*
*/
public CompareGT(double d)
{
  super(d);
}

/**
@param f Flags
@param d Double value
*
*/
public CompareGT(int f, double d)
{
  super(f, d);
}

/**
Validates buffer size and formatting against mode

@param b Buffer data type
@param n Buffer size
@param m Execution mode
@return Resulting array size
*
*/
public final int validate
  (char b, int n, int m)
{
  // Only mode 0x111 is accepted; any other mode returns -1 in place of the size.
  switch(m) {
    case 0x111:
     break;
    default:
     n = -1;
  }

  return n;
}

/**
Processes buffer data (double)

@param d Internal parameter data
@param n Data length
@param m Processing mode
@return Number of elements processed
*
*/
public final int process
  (double[][] d, int n, int m)
{
  // d[0] and d[1] are the operands and d[2] receives the result, matching the two inputs and one
  // output reported below. Other modes write nothing and return -1.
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
Processes buffer data (double) and scale value

@param d Internal parameter data
@param n Data length
@param m Processing mode
@param t Scale value
@return Number of elements processed
*
*/
public final int process
  (double[][] d, int n, int m, double t)
{
  // The scale value t plays no part in a comparison, so this behaves exactly like the
  // three-argument form.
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
Processes {real S} > {real S}
Result is a logical one (1.0) or zero (0.0)

@param a Input buffer
@param b Input buffer
@param c Output buffer
@param n Data length
*
*/
public static final void SSS
  (double[] a, double[] b, double[] c, int n)
{
  int i;
  
  // b is tested first, so a one-element b is broadcast against every a[i], and this branch also
  // runs when both have length one. Example: a = {1, 5}, b = {3}, n = 2 gives c = {0, 1}.
  if(b.length == 1) { 
    
    for(i = 0; i < n; i++)
      c[i] = a[i] > b[0] ? 1.0 : 0.0;
      
  } else if(a.length == 1) {
  
    // A one-element a is compared against every b[i].
    for(i = 0; i < n; i++)
      c[i] = a[0] > b[i] ? 1.0 : 0.0;
      
  } else {    
    // Element-wise; a, b and c must each hold at least n values. Any comparison with NaN is false,
    // so a NaN on either side gives 0.0.
    for(i = 0; i < n; i++)
      c[i] = a[i] > b[i] ? 1.0 : 0.0;
  }

  return;
}
  
/**
Processes buffer data (float)

@param d Internal parameter data
@param n Data length
@param m Processing mode
@return Number of elements processed
*
*/
public final int process
 (float[][] d, int n, int m)
{
  // float buffers use the same d[0], d[1] to d[2] layout as the double form.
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
Processes buffer data (float) and scale value

@param d Internal parameter data
@param n Data length
@param m Processing mode
@param t Scale value
@return Number of elements processed
*
*/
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
  
/**
Processes {real S} > {real S}
Result is a logical one (1.0) or zero (0.0)

@param a Input buffer
@param b Input buffer
@param c Output buffer
@param n Data length
*
*/
public static final void SSS
  (float[] a, float[] b, float[] c, int n)
{
  int i;
  
  if(b.length == 1) { 
    
    for(i = 0; i < n; i++)
      c[i] = a[i] > b[0] ? 1F : 0F;
      
  } else if(a.length == 1) {

    for(i = 0; i < n; i++)
      c[i] = a[0] > b[i] ? 1F : 0F;
  
  } else {

    for(i = 0; i < n; i++)
      c[i] = a[i] > b[i] ? 1F : 0F;
  }

  return;
}

/**
Processes buffer data (int)

@param d Internal parameter data
@param n Data length
@param m Processing mode
@return Number of elements processed
*
*/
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

/**
Processes buffer data (int) and scale value

@param d Internal parameter data
@param n Data length
@param m Processing mode
@param t Scale value
@return Number of elements processed
*
*/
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

/**
Processes {real S} > {real S}
Result is a logical one (1.0) or zero (0.0)

@param a Input buffer
@param b Input buffer
@param c Output buffer
@param n Data length
*
*/
public static final void SSS
  (int[] a, int[] b, int[] c, int n)
{
  int i;
  
  if(b.length == 1) { 
    
    // Integer comparison is exact, and the result is the int 1 or 0.
    for(i = 0; i < n; i++)
      c[i] = a[i] > b[0] ? 1 : 0;
      
  } else if(a.length == 1) {

    for(i = 0; i < n; i++)
      c[i] = a[0] > b[i] ? 1 : 0;
  
  } else {

    for(i = 0; i < n; i++)
      c[i] = a[i] > b[i] ? 1 : 0;
  }

  return;
}
  
/**
@return 2
*
*/
public int getInputs()
{ 
  // The two operand buffers, d[0] and d[1].
  return 2;
}

/**
@return 1
*
*/
public int getOutputs()
{ 
  // The single result buffer, d[2].
  return 1;
}
}
