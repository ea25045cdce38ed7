/*
 * Element-wise addition over double, float and int arrays. A caller asks validate whether a layout
 * code is supported, then calls a process overload with t holding two inputs and one output (t[0],
 * t[1], t[2]). process switches on the code and hands those arrays to the static kernel of the
 * same name, which writes into t[2]. Each kernel picks one of three loops by array length, so an
 * input of minimal length acts as one value added to every element of the other.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class
       Add
extends Operator
implements Constants
{
       public
       Add()
       { super(); }

       public
       Add(final int flags)
       { super(flags); }

       public
       Add(final double scale)
       { super(scale); }

       public
       Add(final int    flags,
           final double scale)
       { super(flags, scale); }

  /**
   * Returns n for exactly the six codes that every process overload handles, and -1 for anything
   * else. The char argument takes no part in the result, so the answer depends only on v. Keep
   * this list in step with the switch cases below.
   */
  public final int validate(final char c,
  							final int  n,
  							final int  v) 
  {
    switch (v)
    {
      case SSS      : return n;
	  case CSC      : return n;
	  case CCC      : return n;
	  case CGC      : return n;
	  case VSV      : return n;
	  case VVV      : return n;
      default	    : return -1;
    }
  } 
  
  /**
   * Dispatches on v to the double kernel of the same name and returns n as the count processed. An
   * unknown code returns -1 without indexing t or touching any array. A known code needs t to have
   * at least three rows.
   */
  public final int process(final double[][] t, 
  						   final int 		n, 
  						   final int	    v) 
  {
	switch (v)
	{
      case SSS   : SSS(t[0], t[1], t[2], n); return n;
   	  case CSC   : CSC(t[0], t[1], t[2], n); return n;
	  case CCC   : CCC(t[0], t[1], t[2], n); return n;
	  case CGC   : CGC(t[0], t[1], t[2], n); return n;
	  case VSV   : VSV(t[0], t[1], t[2], n); return n;
	  case VVV   : VVV(t[0], t[1], t[2], n); return n;
  	  default	 : return -1;
    }
  }

  /**
   * Dispatches exactly like the overload above, with the same codes, the same kernels and the same
   * n or -1 result.
   */
  public final int process(final double[][] t, 
  						   final int 		n, 
  						   final int	    v,
  						   final double    ref) 
  {
	switch (v)
	{
      case SSS   : SSS(t[0], t[1], t[2], n); return n;
  	  case CSC   : CSC(t[0], t[1], t[2], n); return n;
	  case CCC   : CCC(t[0], t[1], t[2], n); return n;
	  case CGC   : CGC(t[0], t[1], t[2], n); return n;
	  case VSV   : VSV(t[0], t[1], t[2], n); return n;
	  case VVV   : VVV(t[0], t[1], t[2], n); return n;
  	  default	 : return -1;
	}
  }
  
  /**
   * The length tests choose the shape. If b has length 1, b[0] is added to each a[k]; else if a
   * has length 1, a[0] is added to each b[k]; else both are walked in step. Because b is tested
   * first, two length-1 inputs take the first loop. Example: a={1,2,3}, b={10}, n=3 gives
   * r={11,12,13}.
   */
  public final static void
	SSS(final double[] a,
		final double[] b,
		final double[] r,
		final int      n)
  {
	if      (b.length == 1)
		for (int k = 0; k < n; ++k)
			r[k] = a[k] + b[0];
	else if (a.length == 1)
		for (int k = 0; k < n; ++k)
			r[k] = a[0] + b[k];
	else
		for (int k = 0; k < n; ++k)
			r[k] = a[k] + b[k];  
  }

  /**
   * Steps k by 2 per element, reading and writing only the even slots of a and r, while b is read
   * at i. With b of length 1, b[0] is added to each a[k]; with a of length 2, a[0] is added to
   * each b[i]; otherwise a[k]+b[i]. Odd slots of r are not written. Example: n=2, a={1,5,2,6},
   * b={10,20} gives r[0]=11, r[2]=22.
   */
  public final static void 
	CSC(final double[] a,
		final double[] b,
		final double[] r,
		final int      n)
  {
 	if (b.length == 1)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=2)
 			r[k] = a[k] + b[0];
 	}
 	else if (a.length == 2)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=2)
 			r[k] = a[0] + b[i];
  	}
 	else {
 		for (int i = 0, k = 0; i < n; ++i, k+=2)
 			r[k] = a[k] + b[i];
 	}
 }
  
 /**
  * Adds n pairs stored back to back, so each array needs 2n slots unless it is the length-2
  * operand, whose single pair is reused for every element. b is checked first, so two length-2
  * inputs take the first loop. Example: a={1,2,3,4}, b={10,20}, n=2 gives r={11,22,13,24}.
  */
 public final static void 
	 CCC(final double[] a,
		 final double[] b,
		 final double[] r,
		 final int      n)
 {
	 if (b.length == 2)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=2)
 		{
 			r[k  ] = a[k  ] + b[0];
 			r[k+1] = a[k+1] + b[1];
 		}
 	}
 	else if (a.length == 2)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=2)
 		{
 			r[k  ] = a[0] + b[k  ];
 			r[k+1] = a[1] + b[k+1];
 		}
 	}
 	else
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=2)
 		{
 			r[k  ] = a[k  ] + b[k  ];
 			r[k+1] = a[k+1] + b[k+1];
 		}
 	}
 }

 /**
  * Pairs are laid out as in CCC, but the second value of each pair is a minus b rather than a sum.
  * Example: a={1,2}, b={10,20}, n=1 gives r={11,-18}, so operand order matters only in the odd
  * slot.
  */
 public final static void 
 	CGC(final double[] a,
 		final double[] b,
 		final double[] r,
 		final int      n)
 {
	 if (b.length == 2)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=2)
 		{
 			r[k  ] = a[k  ] + b[0];
 			r[k+1] = a[k+1] - b[1];
 		}
 	}
 	else if (a.length == 2)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=2)
 		{
 			r[k  ] = a[0] + b[k  ];
 			r[k+1] = a[1] - b[k+1];
 		}
 	}
 	else
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=2)
 		{
 			r[k  ] = a[k  ] + b[k  ];
 			r[k+1] = a[k+1] - b[k+1];
 		}
 	}		
 }

 /**
  * Works like CSC with a stride of 3: only slots 0, 3, 6… of a and r are used, and b is read at i.
  * Example: n=2, a={1,0,0,4,0,0}, b={10,20} gives r[0]=11, r[3]=24.
  */
 public final static void 
	 VSV(final double[] a,
		 final double[] b,
		 final double[] r,
		 final int      n)
 {
	if (b.length == 1)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=3)
 			r[k] = a[k] + b[0];
 	}
 	else if (a.length == 3)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=3)
 			r[k] = a[0] + b[i];
  	}
 	else {
 		for (int i = 0, k = 0; i < n; ++i, k+=3)
 			r[k] = a[k] + b[i];
 	}
 }

 /**
  * Adds n triples stored back to back; the length-3 operand, checked b first, has its one triple
  * reused for every element. Example: a={1,2,3,4,5,6}, b={10,20,30}, n=2 gives
  * r={11,22,33,14,25,36}.
  */
 public final static void 
 	 VVV(final double[] a,
 		 final double[] b,
 		 final double[] r,
 		 final int      n)
 {
 	if (b.length == 3)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=3)
 		{
 			r[k  ] = a[k  ] + b[0];
 			r[k+1] = a[k+1] + b[1];
 			r[k+2] = a[k+2] + b[2];
 		}
 	}
 	else if (a.length == 3)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=3)
 		{
 			r[k  ] = a[0] + b[k  ];
 			r[k+1] = a[1] + b[k+1];
 			r[k+2] = a[2] + b[k+2];
 		}
 	}
 	else
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=3)
 		{
 			r[k  ] = a[k  ] + b[k  ];
 			r[k+1] = a[k+1] + b[k+1];
 			r[k+2] = a[k+2] + b[k+2];
 		}
 	}  
 }
 
 /**
  * The float and int overloads mirror the double ones case for case, so any code added to validate
  * needs a branch in all three blocks.
  */
 public final int process(final float[][] t, 
 						  final int 		 n, 
 						  final int			 v) 
 {
  	switch (v)
  	{
  	  case SSS   : SSS(t[0], t[1], t[2], n); return n;
 	  case CSC   : CSC(t[0], t[1], t[2], n); return n;
 	  case CCC   : CCC(t[0], t[1], t[2], n); return n;
 	  case CGC   : CGC(t[0], t[1], t[2], n); return n;
 	  case VSV   : VSV(t[0], t[1], t[2], n); return n;
 	  case VVV   : VVV(t[0], t[1], t[2], n); return n;
   	  default	 : return -1;
     }
 }

 public final int process(final float[][] t, 
						  final int 	  n, 
						  final int		  v,
						  final double    ref) 
 {
  	switch (v)
  	{
  	  case SSS   : SSS(t[0], t[1], t[2], n); return n;
  	  case CSC   : CSC(t[0], t[1], t[2], n); return n;
  	  case CCC   : CCC(t[0], t[1], t[2], n); return n;
  	  case CGC   : CGC(t[0], t[1], t[2], n); return n;
  	  case VSV   : VSV(t[0], t[1], t[2], n); return n;
  	  case VVV   : VVV(t[0], t[1], t[2], n); return n;
  	  default	 : return -1;		    
  	}
}
 
 /**
  * float + float stays float in Java, so no casts are needed and rounding is done at float
  * precision; for example, 16777216f + 1f stores 16777216f.
  */
 public final static void
	SSS(final float[] a,
		final float[] b,
		final float[] r,
		final int      n)
  {
	if      (b.length == 1)
		for (int k = 0; k < n; ++k)
			r[k] = a[k] + b[0];
	else if (a.length == 1)
		for (int k = 0; k < n; ++k)
			r[k] = a[0] + b[k];
	else
		for (int k = 0; k < n; ++k)
			r[k] = a[k] + b[k];  
  }

  public final static void 
	CSC(final float[] a,
		final float[] b,
		final float[] r,
		final int      n)
  {
 	if (b.length == 1)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=2)
 			r[k] = a[k] + b[0];
 	}
 	else if (a.length == 2)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=2)
 			r[k] = a[0] + b[i];
  	}
 	else {
 		for (int i = 0, k = 0; i < n; ++i, k+=2)
 			r[k] = a[k] + b[i];
 	}
 }
  
 public final static void 
	 CCC(final float[] a,
		 final float[] b,
		 final float[] r,
		 final int      n)
 {
	 if (b.length == 2)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=2)
 		{
 			r[k  ] = a[k  ] + b[0];
 			r[k+1] = a[k+1] + b[1];
 		}
 	}
 	else if (a.length == 2)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=2)
 		{
 			r[k  ] = a[0] + b[k  ];
 			r[k+1] = a[1] + b[k+1];
 		}
 	}
 	else
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=2)
 		{
 			r[k  ] = a[k  ] + b[k  ];
 			r[k+1] = a[k+1] + b[k+1];
 		}
 	}
 }

 public final static void 
 	CGC(final float[] a,
 		final float[] b,
 		final float[] r,
 		final int      n)
 {
	 if (b.length == 2)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=2)
 		{
 			r[k  ] = a[k  ] + b[0];
 			r[k+1] = a[k+1] - b[1];
 		}
 	}
 	else if (a.length == 2)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=2)
 		{
 			r[k  ] = a[0] + b[k  ];
 			r[k+1] = a[1] - b[k+1];
 		}
 	}
 	else
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=2)
 		{
 			r[k  ] = a[k  ] + b[k  ];
 			r[k+1] = a[k+1] - b[k+1];
 		}
 	}		
 }

 public final static void 
	 VSV(final float[] a,
		 final float[] b,
		 final float[] r,
		 final int      n)
 {
	if (b.length == 1)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=3)
 			r[k] = a[k] + b[0];
 	}
 	else if (a.length == 3)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=3)
 			r[k] = a[0] + b[i];
  	}
 	else {
 		for (int i = 0, k = 0; i < n; ++i, k+=3)
 			r[k] = a[k] + b[i];
 	}
 }

 public final static void 
 	 VVV(final float[] a,
 		 final float[] b,
 		 final float[] r,
 		 final int      n)
 {
 	if (b.length == 3)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=3)
 		{
 			r[k  ] = a[k  ] + b[0];
 			r[k+1] = a[k+1] + b[1];
 			r[k+2] = a[k+2] + b[2];
 		}
 	}
 	else if (a.length == 3)
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=3)
 		{
 			r[k  ] = a[0] + b[k  ];
 			r[k+1] = a[1] + b[k+1];
 			r[k+2] = a[2] + b[k+2];
 		}
 	}
 	else
 	{
 		for (int i = 0, k = 0; i < n; ++i, k+=3)
 		{
 			r[k  ] = a[k  ] + b[k  ];
 			r[k+1] = a[k+1] + b[k+1];
 			r[k+2] = a[k+2] + b[k+2];
 		}
 	}  
 }
  
  public final int process(final int[][] t, 
  			   			   final int    n, 
  			   			   final int	v) 
  {
   	switch (v)
   	{
   	  case SSS   : SSS(t[0], t[1], t[2], n); return n;
  	  case CSC   : CSC(t[0], t[1], t[2], n); return n;
  	  case CCC   : CCC(t[0], t[1], t[2], n); return n;
  	  case CGC   : CGC(t[0], t[1], t[2], n); return n;
  	  case VSV   : VSV(t[0], t[1], t[2], n); return n;
  	  case VVV   : VVV(t[0], t[1], t[2], n); return n;
  	  default	 : return -1;		    
   	}
 }
  
 public final int process(final int[][] t, 
		                  final int    n, 
		                  final int	   v,
		                  final double ref) 
 {
  	switch (v)
  	{
  	  case SSS   : SSS(t[0], t[1], t[2], n); return n;
 	  case CSC   : CSC(t[0], t[1], t[2], n); return n;
 	  case CCC   : CCC(t[0], t[1], t[2], n); return n;
 	  case CGC   : CGC(t[0], t[1], t[2], n); return n;
 	  case VSV   : VSV(t[0], t[1], t[2], n); return n;
 	  case VVV   : VVV(t[0], t[1], t[2], n); return n;
 	  default	 : return -1;		    
  	}
 }
  
 /**
  * int sums wrap on overflow under Java int arithmetic, with no widening or clamping; for example,
  * Integer.MAX_VALUE + 1 stores Integer.MIN_VALUE.
  */
 public final static void
	SSS(final int[] a,
		final int[] b,
		final int[] r,
		final int   n)
 {
	if      (b.length == 1)
		for (int k = 0; k < n; ++k)
			r[k] = a[k] + b[0];
	else if (a.length == 1)
		for (int k = 0; k < n; ++k)
			r[k] = a[0] + b[k];
	else
		for (int k = 0; k < n; ++k)
			r[k] = a[k] + b[k];  
 }

 public final static void 
	CSC(final int[] a,
		final int[] b,
		final int[] r,
		final int   n)
 {
	if (b.length == 1)
	{		
		for (int i = 0, k = 0; i < n; ++i, k+=2)
			r[k] = a[k] + b[0];
	}
	else if (a.length == 2)
	{
		for (int i = 0, k = 0; i < n; ++i, k+=2)
			r[k] = a[0] + b[i];
	}
	else {
		for (int i = 0, k = 0; i < n; ++i, k+=2)
			r[k] = a[k] + b[i];
	}
}
  
public final static void 
	CCC(final int[] a,
		final int[] b,
		final int[] r,
		final int   n)
{
	if (b.length == 2)
	{
		for (int i = 0, k = 0; i < n; ++i, k+=2)
		{
			r[k  ] = a[k  ] + b[0];
			r[k+1] = a[k+1] + b[1];
		}
	}
	else if (a.length == 2)
	{
		for (int i = 0, k = 0; i < n; ++i, k+=2)
		{
			r[k  ] = a[0] + b[k  ];
			r[k+1] = a[1] + b[k+1];
		}
	}
	else
	{
		for (int i = 0, k = 0; i < n; ++i, k+=2)
		{
			r[k  ] = a[k  ] + b[k  ];
			r[k+1] = a[k+1] + b[k+1];
		}
	}
}

public final static void 
	CGC(final int[] a,
		final int[] b,
		final int[] r,
		final int   n)
{
	if (b.length == 2)
	{
		for (int i = 0, k = 0; i < n; ++i, k+=2)
		{
			r[k  ] = a[k  ] + b[0];
			r[k+1] = a[k+1] - b[1];
		}
	}
	else if (a.length == 2)
	{
		for (int i = 0, k = 0; i < n; ++i, k+=2)
		{
			r[k  ] = a[0] + b[k  ];
			r[k+1] = a[1] - b[k+1];
		}
	}
	else
	{
		for (int i = 0, k = 0; i < n; ++i, k+=2)
		{
			r[k  ] = a[k  ] + b[k  ];
			r[k+1] = a[k+1] - b[k+1];
		}
	}		
}

public final static void 
	VSV(final int[] a,
		final int[] b,
		final int[] r,
		final int   n)
{
	if (b.length == 1)
	{
		for (int i = 0, k = 0; i < n; ++i, k+=3)
			r[k] = a[k] + b[0];
	}
	else if (a.length == 3)
	{
		for (int i = 0, k = 0; i < n; ++i, k+=3)
			r[k] = a[0] + b[i];
	}
	else {
		for (int i = 0, k = 0; i < n; ++i, k+=3)
			r[k] = a[k] + b[i];
	}
}

public final static void 
	VVV(final int[] a,
		final int[] b,
		final int[] r,
		final int   n)
{
	if (b.length == 3)
	{
		for (int i = 0, k = 0; i < n; ++i, k+=3)
		{
			r[k  ] = a[k  ] + b[0];
			r[k+1] = a[k+1] + b[1];
			r[k+2] = a[k+2] + b[2];
		}
	}
	else if (a.length == 3)
	{
		for (int i = 0, k = 0; i < n; ++i, k+=3)
		{
			r[k  ] = a[0] + b[k  ];
			r[k+1] = a[1] + b[k+1];
			r[k+2] = a[2] + b[k+2];
		}
	}
	else
	{
		for (int i = 0, k = 0; i < n; ++i, k+=3)
		{
			r[k  ] = a[k  ] + b[k  ];
			r[k+1] = a[k+1] + b[k+1];
			r[k+2] = a[k+2] + b[k+2];
		}
	}  
}

  /**
   * These counts must stay at 2 and 1 while every process overload reads t[0] and t[1] and writes
   * t[2].
   */
  public int getInputs ()
  { return 2; }
  
  public int getOutputs()
  { return 1; }
  
 }
