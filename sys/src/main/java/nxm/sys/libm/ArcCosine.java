/*
 * Applies arc cosine element by element to double, float or int arrays and multiplies each result
 * by a factor. validate and process accept only the code SS. process reads t[0], writes t[1], and
 * passes the static SS kernel either the caller's ref or, in the overloads without ref, scale.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class
	   ArcCosine
extends Operator
implements Constants 
{
       public
       ArcCosine()
       { super(); }

       public
       ArcCosine(final int flags)
       { super(flags); }

       public
       ArcCosine(final double scale)
       { super(scale); }

       public
       ArcCosine(final int    flags,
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
   * Math.acos returns radians in [0, π], so with ref=1 an input of 0 gives about 1.5708. Inputs
   * outside [-1, 1] give NaN, and the factor is applied after the acos call.
   */
  public final static void 
	 SS(final double[] a,
	    final double[] r,
	    final int      n,
	    final double ref)
 {
 	for (int i = 0; i < n; ++i)
 		r[i] = ref * Math.acos(a[i]);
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
	// The double product is narrowed to the nearest float, so precision beyond float is lost after
	// the multiply.
	for (int i = 0; i < n; ++i)
		r[i] = (float) (ref * Math.acos(a[i]));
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
  * Each int is widened to double, and the product is truncated toward zero on the cast back. With
  * ref=1, a[i]=0 stores 1, and an input such as 2 gives NaN, which the cast turns into 0.
  */
 public final static void 
 	SS(final int[] a,
 	   final int[] r,
 	   final int   n,
 	   final double  ref)
{
	for (int i = 0; i < n; ++i)
		r[i] = (int) (ref * Math.acos(a[i]));
}

  public int getInputs ()
  { return 1; }
  
  public int getOutputs()
  { return 1; }
}
