/*
 * Applies arc sine element by element to double, float or int arrays and multiplies each result by
 * a factor. validate and process accept only the code SS. process reads t[0], writes t[1], and
 * passes SS either an explicit factor or, in the three-argument overloads, scale.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class
	   ArcSine
extends Operator
implements Constants 
{
       public
       ArcSine()
       { super(); }

       public
       ArcSine(final int flags)
       { super(flags); }

       public
       ArcSine(final double scale)
       { super(scale); }

       public
       ArcSine(final int    flags,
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
  
  /**
   * The parameter named scale shadows the field of that name, so the caller's value, not the
   * stored one, reaches SS.
   */
  public final int process(final double[][] t, 
						   final int 		n, 
						   final int	    v,
						   final double    scale) 
  {
	switch (v)
	{
      case SS   : SS(t[0], t[1], n, scale); return n;
  	  default	: return -1;
	}
  }
  
  public final static void 
	 SS(final double[] a,
	    final double[] r,
	    final int      n,
	    final double ref)
 {
 	// Math.asin returns radians in [-π/2, π/2]; inputs outside [-1, 1] give NaN.
 	for (int i = 0; i < n; ++i)
 		r[i] = ref * Math.asin(a[i]);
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
 
 /**
  * The double product is narrowed to the nearest float; with ref=1 and a=1 the result is about
  * 1.5707964f.
  */
 public final static void 
	SS(final float[] a,
	   final float[] r,
	   final int     n,
	   final double  ref)
 {
	for (int i = 0; i < n; ++i)
		r[i] = (float) (ref * Math.asin(a[i]));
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
  * Only -1, 0 and 1 lie in the asin domain. With ref=1 they store -1, 0 and 1 after truncation
  * toward zero, and any other integer gives NaN, which the cast turns into 0.
  */
 public final static void 
 	SS(final int[] a,
 	   final int[] r,
 	   final int   n,
 	   final double  ref)
{
	for (int i = 0; i < n; ++i)
		r[i] = (int) (ref * Math.asin(a[i]));
}

  public int getInputs ()
  { return 1; }
  
  public int getOutputs()
  { return 1; }
}
