/*
 * Applies arc tangent element by element to double, float or int arrays and multiplies each result
 * by a factor. validate and process accept only the code SS. process reads t[0], writes t[1], and
 * passes SS either the caller's ref or, in the overloads without ref, scale.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class
	   ArcTan
extends Operator
implements Constants 
{
	   public
	   ArcTan()
	   { super(); }
	
	   public
	   ArcTan(final int flags)
	   { super(flags); }
	
	   public
	   ArcTan(final double scale)
	   { super(scale); }
	
	   public
	   ArcTan(final int    flags,
			  final double scale)
	   { super(flags, scale); }

  public final int validate(final char c,
  							final int  n,
  							final int  v) 
  {
    switch (v)
    {
      case SS       : return n;
      default	    : return -1;
    }
  } 
  
  public final int process(final double[][] t, 
  						   final int 		n, 
  						   final int	    v) 
  {
	switch (v)
	{
      case SS   : SS(t[0], t[1], n, scale); return n;
  	  default	: return -1;
    }
  }
  
  public final int process(final double[][] t, 
						   final int 		n, 
						   final int	    v,
						   final double    ref) 
  {
	switch (v)
	{
      case SS   : SS(t[0], t[1], n, ref); return n;
  	  default	: return -1;
	}
  }
  
  /**
   * Math.atan accepts any input and returns radians within [-π/2, π/2], so NaN appears only for a
   * NaN input. With ref=2 and a=1 the result is about 1.5708.
   */
  public final static void 
	 SS(final double[] a,
	    final double[] r,
	    final int      n,
	    final double ref)
 {
 	for (int i = 0; i < n; ++i)
 		r[i] = ref * Math.atan(a[i]);
 }

 public final int process(final float[][] t, 
 						  final int 	  n, 
 						  final int		  v) 
 {
 	switch (v)
 	{
   	  case SS   : SS(t[0], t[1], n, scale); return n;
   	  default	: return -1;
     }
 }
 
 public final int process(final float[][] t, 
		 				  final int 	  n, 
		 				  final int		  v,
		 				  final double    ref) 
 {
 	switch (v)
 	{
   	  case SS   : SS(t[0], t[1], n, ref); return n;
   	  default	: return -1;
     }
 }
 
 public final static void 
	SS(final float[] a,
	   final float[] r,
	   final int     n,
	   final double  ref)
 {
	for (int i = 0; i < n; ++i)
		r[i] = (float) (ref * Math.atan(a[i]));
 }

 public final int process(final int[][] t, 
		 				  final int 	n, 
		 				  final int		v) 
 {
 	switch (v)
 	{
   	  case SS   : SS(t[0], t[1], n, scale); return n;
   	  default	: return -1;
     }
 }
 
 public final int process(final int[][] t, 
		 				  final int 	n, 
		 				  final int		v,
		 				  final double  ref) 
 {
 	switch (v)
 	{
   	  case SS   : SS(t[0], t[1], n, ref); return n;
   	  default	: return -1;
     }
 }
 
 /**
  * With ref=1, every int result truncates to -1, 0 or 1 because atan stays within π/2 in
  * magnitude. For example, a=100 stores 1 and a=1 stores 0.
  */
 public final static void 
 	SS(final int[] a,
 	   final int[] r,
 	   final int   n,
 	   final double  ref)
{
	for (int i = 0; i < n; ++i)
		r[i] = (int) (ref * Math.atan(a[i]));
}

  public int getInputs ()
  { return 1; }
  
  public int getOutputs()
  { return 1; }
}
