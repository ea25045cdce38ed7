package nxm.sys.libm;

/**
 * {@linkplain Tolerance} provides a functionality to handle approximate equality using a tolerance level of one PPM (NOT A MILLION !!).
 * Thereby, when using {@linkplain Tolerance} tests, please consider that numbers approximately equal are at a relative error less than 1 PPM.
 * This means that when testing numbers using methods provided in this class, any number f2 is assimilated to a number f1 if:
 * <br> f2 > f1 - f1 * 1e-6 AND f2 < f1 + f1 * 1e-6
 * <br>
 * 
 * <b>Dealing with Vector Operations</b>
 * <br>
 * For the operator tester classes, the utility methods can deal with vector operation offset and length. In addition, the user can still
 * reduce the tolerance. 
 * 
 * @see Operator
 * @see Math#ulp(double)
 * 
 */

public class Tolerance {
    
    /** Do not call this constructor. */
    @Deprecated public Tolerance() { }
    
    /**
     * Shared static state: setTolerance changes it for every caller in the process, and it is
     * always stored as a non-negative value.
     */
    private static double defaultTolerance = 1e-6;
    /**
     * Floor below which both values count as zero; it keeps tiny values apart from the relative
     * test, where two opposite-signed tiny values would give an error of 2.
     */
    private static double SMALLEST_ALLOWED = 1e-35;
    
    /**
     * Sets the default tolerance, used in the equalsWithTolerance methods.
     * The tolerance is the maximum relative error allowed between two values (its absolute value is used).
     * @param tolr the new tolerance.
     * @see #equalsWithTolerance(double, double)
     */
    public static void setTolerance(double tolr) { defaultTolerance = Math.abs(tolr); }

    /**
     * Gets the default tolerance with which all tests are performed.
     * @return the default tolerance used in the equalsWithTolerance methods.
     */
    public static double getTolerance() { return (defaultTolerance); }

    /**
     * Tests equality of two <code>double</code> values using the default tolerance
     * set using the {@linkplain Tolerance#setTolerance(double)} method.
     * Two values whose magnitudes are both below <code>1e-35</code> are considered equal.
     * @param d1 the first double to test.
     * @param d2 the second double to test.
     * @return <code>true</code> if d1 and d2 are close to each other, given the tolerance level <code>defaultTolerance</code>. NOTE: if
     * <code>defaultTolerance</code> is set to <code>0.0</code>, the two numbers have to be EXACTLY equal to pass the test. 
     * @see #setTolerance
     * @see #equals
     */
    public static boolean equalsWithTolerance(double d1, double d2) { 
        return equalsWithTolerance(d1, d2, defaultTolerance); 
    }
        
    /**
     * Tests equality of two <code>double</code> values given a tolerance.
     * Two values whose magnitudes are both below <code>1e-35</code> are considered equal.
     * @param d1 the first double to test.
     * @param d2 the second double to test.
     * @param tolr the tolerance level (a negative value selects the default tolerance).
     * @return <code>true</code> if d1 and d2 are close to each other, given the tolerance level <code>tolr</code>. NOTE: if
     * <code>tolr</code> is set to <code>0.0</code>, the two numbers have to be EXACTLY equal to pass the test. 
     * @see #setTolerance
     * @see #equals
     */
    public static boolean equalsWithTolerance(double d1, double d2, double tolr) {
        // A zero tolerance asks for exact equality and is checked before the negative-tolerance
        // fallback, so it never selects the default.
        if(tolr==0.0) return(d1==d2); 
        // Any negative tolerance means the current default, read at call time, so a later
        // setTolerance changes what this call does.
        if(tolr<0.0) tolr = defaultTolerance;
        return eqt(d1, d2, tolr);
    }
    
    /*
     * Tests equality (internal use only).
     */
    private static boolean eqt(double d1, double d2, double tolr) {
        // Exact equality goes first so equal infinities pass, since their difference would be NaN
        // and would fail the relative test.
        if(d1==d2) return(true);
        // Values both close enough to zero are treated as equal.
        if(Math.abs(d1)<SMALLEST_ALLOWED && Math.abs(d2)<SMALLEST_ALLOWED) return(true);
        // The error is relative to the mean magnitude, so the test is symmetric in d1 and d2; for
        // 1000000 and 1000001 the error is 1/1000000.5, just under 1e-6, so they pass at the
        // default tolerance. If one value is NaN the error is NaN and the test fails.
        double error = Math.abs(d1-d2) / ( (Math.abs(d1) +Math.abs(d2))/2) ; 
        return (error<tolr);
    }
     
    /**
     * Tests the equality of two arrays, offset by off1 and off2, of length length, given a tolerance.
     * @param array1 the first array.
     * @param off1 the offset in the first array.
     * @param array2 the second array. 
     * @param off2 the offset in the second array.
     * @param length the number of elements to test in each array.
     * @param tolr the tolerance to be applied by tests.
     * @return <code>true</code> if the arrays have the same elements within the tolerance given.
     * @exception IllegalArgumentException, if one of the arrays is not numerical (not a subclass of java.lang.Number).
     * @see #equalsWithTolerance(double, double, double)
     */
    public static boolean equalsWithTolerance(Object array1, int off1, Object array2, int off2, int length, double tolr) {
        if(tolr<0.0) tolr = defaultTolerance;
        // ii is the exclusive end of the first range; a length of 0 or less tests nothing and
        // returns true. Both ranges have to fit their arrays, or indexing throws.
        int i = off1, j = off2, ii = i+length;
        if(array1 instanceof double[]) {
            double[] a1 = (double[]) array1;
            // array2 is cast to the type of array1; any other type throws ClassCastException.
            double[] a2 = (double[]) array2;
            if(tolr==0.0) { for(; i<ii; i++, j++) if(a1[i]!=a2[j]) return(false); }
            else {
                for(; i<ii; i++, j++) if(!eqt(a1[i], a2[j], tolr)) return(false);
            }
            
        } else if(array1 instanceof float[]) {
            float[] a1 = (float[]) array1;
            float[] a2 = (float[]) array2;
            if(tolr==0.0) { for(; i<ii; i++, j++) if(a1[i]!=a2[j]) return(false); }
            else {
                for(; i<ii; i++, j++) if(!eqt(a1[i], a2[j], tolr)) return(false);
            }
            
        } else if(array1 instanceof long[]) {
            long[] a1 = (long[]) array1;
            long[] a2 = (long[]) array2;
            // A zero tolerance asks for exact equality. Otherwise values that differ pass only
            // when their relative error is below tolr.
            if(tolr==0.0) { for(; i<ii; i++, j++) if(a1[i]!=a2[j]) return(false); }
            else {
                for(; i<ii; i++, j++) if(!eqt(a1[i], a2[j], tolr)) return(false);
            }
            
        } else if(array1 instanceof int[]) {
            int[] a1 = (int[]) array1;
            int[] a2 = (int[]) array2;
            if(tolr==0.0) { for(; i<ii; i++, j++) if(a1[i]!=a2[j]) return(false); }
            else {
                for(; i<ii; i++, j++) if(!eqt(a1[i], a2[j], tolr)) return(false);
            }
           
        } else if(array1 instanceof short[]) {
            short[] a1 = (short[]) array1;
            short[] a2 = (short[]) array2;
            if(tolr==0.0) { for(; i<ii; i++, j++) if(a1[i]!=a2[j]) return(false); }
            else {
                for(; i<ii; i++, j++) if(!eqt(a1[i], a2[j], tolr)) return false;
            }
        } else if(array1 instanceof byte[]) {
            byte[] a1 = (byte[]) array1;
            byte[] a2 = (byte[]) array2;
            if(tolr==0.0) { for(; i<ii; i++, j++) if(a1[i]!=a2[j]) return(false); }
            else {
                for(; i<ii; i++, j++) if(!eqt(a1[i], a2[j], tolr)) return(false);
            }
            
        } else if(array1 instanceof Number[]) {
            Number[] a1 = (Number[]) array1;
            Number[] a2 = (Number[]) array2;
            // A zero tolerance uses Number.equals, which also compares the boxed type, so Integer
            // 1 and Long 1 are unequal here but equal with any nonzero tolerance.
            if(tolr==0.0) { for(; i<ii; i++, j++) if(!a1[i].equals(a2[j])) return(false); }
            else {
                for(; i<ii; i++, j++) 
                    if(!eqt(a1[i].doubleValue(), a2[j].doubleValue(), tolr)) return(false);
            }
           
        } else throw new IllegalArgumentException("Illegal type " + array1.getClass());
        
        return(true);
    }
    
    /**
     * Tests equality of two <code>double</code> values using the default tolerance as an absolute limit.
     * @param d1 the first double to test.
     * @param d2 the second double to test.
     * @return <code>true</code> if <code>d1</code> and <code>d2</code> differ by at most the default tolerance. 
     * @see #setTolerance
     */
    public static boolean equalsWithAbsTol(double d1, double d2) { 
        if(d1 == d2) return(true);
        // The limit is inclusive, unlike the strict test in eqt; a difference of exactly the
        // tolerance passes.
        return( Math.abs(d1 - d2) <= defaultTolerance ); 
    }
        
    /**
     * Tests equality of two <code>double</code> values given an absolute limit.
     * @param d1 the first double to test.
     * @param d2 the second double to test.
     * @param delta the limit (a negative value selects the default tolerance).
     * @return <code>true</code> if <code>d1</code> and <code>d2</code> differ by at most <code>delta</code>. 
     * @see #setTolerance
     */
    public static boolean equalsWithAbsTol(double d1, double d2, double delta) {
        // Checked first so equal infinities pass; their difference is NaN and fails the
        // comparison.
        if(d1 == d2) return(true);
        if(delta<0.0) delta = defaultTolerance;
        return( Math.abs(d1 - d2) <= delta ); 
    }
    
    /**
     * Tests if two doubles are equal. 
     * @param d1 the first double to test.
     * @param d2 the second double to test.
     * @return true if d2 is within one {@linkplain Math#ulp(double)} from d1. 
     */
    public static boolean equals(double d1, double d2) {
        if(d1 == d2) return(true);
        // The window is one ulp of d1 alone, so the test is not symmetric near a power of two,
        // where d1 and d2 can have different ulps.
        double d1_ulp = Math.ulp(d1);
        return( d2 >= d1 - d1_ulp && d2 <= d1 + d1_ulp );
    }
    
    /**
     * Tests if two floats are equal. 
     * @param f1 the first float to test.
     * @param f2 the second float to test.
     * @return true if f2 is within one {@linkplain Math#ulp(float)} from f1. 
     */
    public static boolean equals(float f1, float f2) {
        if(f1 == f2) return(true);
        // The float ulp is widened to double, and f1 plus or minus it is done in double, so the
        // window is exactly one float step each way.
        double f1_ulp = Math.ulp(f1);
        return( f2 >= f1 - f1_ulp && f2 <= f1 + f1_ulp );
    }
    
    /**
     * Tests the equality of two arrays, offset by off1 and off2, of length length, given an absolute tolerance.
     * @param array1 the first array.
     * @param off1 the offset in the first array.
     * @param array2 the second array. 
     * @param off2 the offset in the second array.
     * @param length the number of elements to test in each array.
     * @param delta the limit. 
     * @return <code>true</code> if the arrays have the same elements within the delta given.
     * @exception IllegalArgumentException, if one of the arrays is not numerical (not a subclass of java.lang.Number).
     * @see #equalsWithAbsTol(double, double, double)
     */
    public static boolean equalsWithAbsTolerance(Object array1, int off1, Object array2, int off2, int length, double delta) {
        if(delta<0.0) delta = defaultTolerance;
        int i = off1, j = off2, ii = i+length;
        if(array1 instanceof double[]) {
            double[] a1 = (double[]) array1;
            double[] a2 = (double[]) array2;
            if(delta==0.0) { for(; i<ii; i++, j++) if(a1[i]!=a2[j]) return(false); }
            else {
                for(; i<ii; i++, j++) if(!equalsWithAbsTol(a1[i], a2[j], delta)) return(false);
            }
            
        } else if(array1 instanceof float[]) {
            float[] a1 = (float[]) array1;
            float[] a2 = (float[]) array2;
            if(delta==0.0) { for(; i<ii; i++, j++) if(a1[i]!=a2[j]) return(false); }
            else {
                for(; i<ii; i++, j++) if(!equalsWithAbsTol(a1[i], a2[j], delta)) return(false);
            }
            
        } else if(array1 instanceof long[]) {
            long[] a1 = (long[]) array1;
            long[] a2 = (long[]) array2;
            // Whole-number differences are at least 1, so a limit below 1 can only be met by exact
            // equality.
            if(delta<1.0) { for(; i<ii; i++, j++) if(a1[i]!=a2[j]) return(false); }
            else {
                for(; i<ii; i++, j++) if(!equalsWithAbsTol(a1[i], a2[j], delta)) return(false);
            }
            
        } else if(array1 instanceof int[]) {
            int[] a1 = (int[]) array1;
            int[] a2 = (int[]) array2;
            if(delta<1.0) { for(; i<ii; i++, j++) if(a1[i]!=a2[j]) return(false); }
            else {
                for(; i<ii; i++, j++) if(!equalsWithAbsTol(a1[i], a2[j], delta)) return(false);
            }
           
        } else if(array1 instanceof short[]) {
            short[] a1 = (short[]) array1;
            short[] a2 = (short[]) array2;
            if(delta<1.0) { for(; i<ii; i++, j++) if(a1[i]!=a2[j]) return(false); }
            else {
                for(; i<ii; i++, j++) if(!equalsWithAbsTol(a1[i], a2[j], delta)) return false;
            }
        } else if(array1 instanceof byte[]) {
            byte[] a1 = (byte[]) array1;
            byte[] a2 = (byte[]) array2;
            if(delta<1.0) { for(; i<ii; i++, j++) if(a1[i]!=a2[j]) return(false); }
            else {
                for(; i<ii; i++, j++) if(!equalsWithAbsTol(a1[i], a2[j], delta)) return(false);
            }
            
        } else if(array1 instanceof Number[]) {
            Number[] a1 = (Number[]) array1;
            Number[] a2 = (Number[]) array2;
            // Number.equals also compares the boxed type, so an exact match needs the same Number
            // class.
            if(delta==0.0) { for(; i<ii; i++, j++) if(!a1[i].equals(a2[j])) return(false); }
            else {
                for(; i<ii; i++, j++) 
                    if(!equalsWithAbsTol(a1[i].doubleValue(), a2[j].doubleValue(), delta)) return(false);
            }
           
        } else throw new IllegalArgumentException("Illegal type " + array1.getClass());
        
        return(true);
    }
}
