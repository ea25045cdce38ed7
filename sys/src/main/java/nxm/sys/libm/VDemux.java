package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * <code>VDemux</code> splits a vector of samples consisting of 3 components into 3 vectors containing the
 * individual sample components.
 *
 */

public final class VDemux extends Operator implements Constants {
    /**
    * Create an instance of the Demux operator. 
    */
    public VDemux() { super(); }        
    /**
    * Create an instance of the Demux operator given validation flags.
    * @param flags the validation flag.
    */
    public VDemux(int flags) { super(flags); }        
    /**
    * Create an instance of the Demux operator given a scaling.
    * @param scale the scaling factor.
    */
    public VDemux(double scale) { super(scale); }        
    /**
    * Create an instance of the Demux operator given a validation flag and a scaling factor.
    * @param flags the validation flag.
    * @param scale the scaling factor.
    */
    public VDemux(int flags, double scale) { super(flags, scale); }        
    
    /**
    * Validates the demultiplexing operation.
    * 
    * @param inputType the input type.
    * @param N the length.
    * @param opcode the operation (4371).
    * @return <code>N</code> if valid, -1 if not valid.
    */
    public final int validate(char inputType, int N, int opcode) {
        // Only opcode 4371 is accepted; the length is passed back unchanged.
        switch (opcode) {
        case VSSS:
        { return(N); }
        default:
        { return(-1); }
        }
    }

    /**
    * Generalized method for processing operator requests. 
    * Note: the client application should be using the {@linkplain #apply} method, not this method.
    * @param v the input(s)/(output) passed to the operator. 
    * @param N the length.
    * @param opcode requested operation (4371).
    */
    public final int process(double[][] v, int N, int opcode) {
        switch (opcode) {
        // v[0] is the interleaved input and v[1] to v[3] the outputs, matching one input and three
        // outputs below.
        case VSSS: { VSSS(v[0], v[1], v[2], v[3], N); return(N); }
        default:
        	{ return(-1); }
        }
    }
    /**
    * Generalized method for processing operator requests. 
    * Note: the client application should be using the {@linkplain #apply} method, not this method.
    * @param v the input(s)/(output) passed to the operator. 
    * @param N the length.
    * @param opcode requested operation (4371).
    * @param pars additional real parameter (unused).  
    */
    public final int process(double v[][], int N, int opcode, double pars) {
        // The extra parameter is ignored; this does the same split as the call without it.
        switch (opcode) {
        case VSSS: { VSSS(v[0], v[1], v[2], v[3], N); return(N); }
        default:
        	{ return(-1); }
        }
    }
    /**
    * Splits the interleaved triplets of <code>v0</code> into <code>v1</code>, <code>v2</code> and <code>v3</code>.
    */
    public final static void VSSS(double[] v0, double[] v1, double[] v2, double[] v3, int N) {
        int jj = 0;
        // Input sample i takes slots 3i, 3i+1 and 3i+2, so v0 needs at least 3N elements and each
        // output at least N. With N of 2, v0 {a,b,c,d,e,f} gives v1 {a,d}, v2 {b,e}, v3 {c,f}.
        for (int i=0; i<N; i++, jj+=3) {
            v1[i] = v0[jj];
            v2[i] = v0[jj+1];
            v3[i] = v0[jj+2];
        }
    }
    
    /**
    * Generalized method for processing operator requests. 
    * Note: the client application should be using the {@linkplain #apply} method, not this method.
    * @param v the input(s)/(output) passed to the operator. 
    * @param N the length.
    * @param opcode requested operation (4371).
    */
    public final int process(float[][] v, int N, int opcode) {
        switch (opcode) {
        case VSSS: { VSSS(v[0], v[1], v[2], v[3], N); return(N); }
        default:
        	{ return(-1); }
        }
    }
    /**
    * Generalized method for processing operator requests. 
    * Note: the client application should be using the {@linkplain #apply} method, not this method.
    * @param v the input(s)/(output) passed to the operator. 
    * @param N the length.
    * @param opcode requested operation (4371).
    * @param pars additional real parameter (unused).  
    */
    public final int process(float v[][], int N, int opcode, double pars) {
        // Float version of the same dispatch; the extra parameter is ignored.
        switch (opcode) {
        case VSSS: { VSSS(v[0], v[1], v[2], v[3], N); return(N); }
        default:
        	{ return(-1); }
        }
    }
    /**
    * Splits the interleaved triplets of <code>v0</code> into <code>v1</code>, <code>v2</code> and <code>v3</code>.
    */
    public final static void VSSS(float[] v0, float[] v1, float[] v2, float[] v3, int N) {
        int jj = 0;
        for (int i=0; i<N; i++, jj+=3) {
            v1[i] = v0[jj];
            v2[i] = v0[jj+1];
            v3[i] = v0[jj+2];
        }
    }
    
    /**
    * Generalized method for processing operator requests. 
    * Note: the client application should be using the {@linkplain #apply} method, not this method.
    * @param v the input(s)/(output) passed to the operator. 
    * @param N the length.
    * @param opcode requested operation (4371).
    */
    public final int process(int[][] v, int N, int opcode) {
        switch (opcode) {
        case VSSS: { VSSS(v[0], v[1], v[2], v[3], N); return(N); }
        default:
        	{ return(-1); }
        }
    }
    /**
    * Generalized method for processing operator requests. 
    * Note: the client application should be using the {@linkplain #apply} method, not this method.
    * @param v the input(s)/(output) passed to the operator. 
    * @param N the length.
    * @param opcode requested operation (4371).
    * @param pars additional real parameter (unused).  
    */
    public final int process(int v[][], int N, int opcode, double pars) {
        switch (opcode) {
        case VSSS: { VSSS(v[0], v[1], v[2], v[3], N); return(N); }
        default:
        	{ return(-1); }
        }
    }
    /**
    * Splits the interleaved triplets of <code>v0</code> into <code>v1</code>, <code>v2</code> and <code>v3</code>.
    */
    public final static void VSSS(int[] v0, int[] v1, int[] v2, int[] v3, int N) {
        // Same layout as the double version: v0 holds 3N values and each output gets N.
        int jj = 0;
        for (int i=0; i<N; i++, jj+=3) {
            v1[i] = v0[jj];
            v2[i] = v0[jj+1];
            v3[i] = v0[jj+2];
        }
    }

    /**
     * One interleaved input and three component outputs, which is the order the process methods
     * use for v.
     */
    public int getInputs() { return(1); }
    public int getOutputs() { return(3); }
}
