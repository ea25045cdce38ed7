package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * <code>VMux</code> combines 3 vectors consisting of individual sample components to a single vector containing 
 * the sample information for all components.
 *
 */

public final class VMux extends Operator implements Constants {
    /**
    * Create an instance of the Mux operator. 
    */
    public VMux() { super(); }        
    /**
    * Create an instance of the Mux operator given validation flags.
    * @param flags the validation flag.
    */
    public VMux(int flags) { super(flags); }        
    /**
    * Create an instance of the Mux operator given a scaling.
    * @param scale the scaling factor.
    */
    public VMux(double scale) { super(scale); }        
    /**
    * Create an instance of the Mux operator given a validation flag and a scaling factor.
    * @param flags the validation flag.
    * @param scale the scaling factor.
    */
    public VMux(int flags, double scale) { super(flags, scale); }        
    
    /**
    * Validate the <code>SSSV</code> operation.
    * 
    * @param inputType the input type.
    * @param N the length.
    * @param opcode the operation (12561).
    * @return <code>N</code> if valid, -1 if not valid.
    */
    public final int validate(char inputType, int N, int opcode) {
        // Only opcode 12561 is accepted; the length is passed back unchanged.
        switch (opcode) {
        case SSSV:
        { return(N); }
        default:
        { return(-1); }
        }
    }

    /**
    * Generalized method for processing operator requests. 
    * Note: the client application should be using the {@linkplain #apply} method, not this method.
    * @param v the input(s)/(output) passed to the operator. 
    * @param N the input length.
    * @param opcode requested operation (12561).
    */
    public final int process(double[][] v, int N, int opcode) {
        switch (opcode) {
        // v[0] to v[2] are the component inputs and v[3] the interleaved output of length 3N.
        case SSSV:
        { SSSV(v[0], v[1], v[2], v[3], N); return(N); }
        default:
        	{ return(-1); }
        }
    }
    /**
    * Generalized method for processing operator requests. 
    * Note: the client application should be using the {@linkplain #apply} method, not this method.
    * @param v the input(s)/(output) passed to the operator. 
    * @param N the input length.
    * @param opcode requested operation (12561).
    * @param pars additional real parameter (unused).  
    */
    public final int process(double v[][], int N, int opcode, double pars) {
        switch (opcode) {
        case SSSV: { SSSV(v[0], v[1], v[2], v[3], N); return(N); }
        default:
        	{ return(-1); }
        }
    }
    /**
    * Process the <code>SSSV</code> operation: interleaves <code>v0</code>, <code>v1</code> and <code>v2</code>
    * into <code>v3</code>; an input of length 1 is repeated for every sample.
    */
    public final static void SSSV(double[] v0, double[] v1, double[] v2, double[] v3, int N) {
        int jj = 0;
        // The order of tests matters: the cases where two inputs have length 1 come first, so that
        // the single-length cases after them only see the one scalar input. A length-1 input is
        // read at index 0 for every sample.
        if (v2.length == 1 && v1.length == 1) { // [x][1][1]
            // With N of 2, v0 {a,b}, v1 {c} and v2 {d} give v3 {a,c,d,b,c,d}.
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[i];
                v3[jj+1] = v1[0];
                v3[jj+2] = v2[0];
            }
        } else if (v2.length == 1 && v0.length == 1) { // [1][x][1]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[0];
                v3[jj+1] = v1[i];
                v3[jj+2] = v2[0];
            }
        } else if (v2.length == 1) {  // [x][x][1]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[i];
                v3[jj+1] = v1[i];
                v3[jj+2] = v2[0];
            }
        } else if (v1.length == 1 && v0.length == 1) { // [1][1][x]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[0];
                v3[jj+1] = v1[0];
                v3[jj+2] = v2[i];
            }
        } else if (v1.length == 1) { // [x][1][x]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[i];
                v3[jj+1] = v1[0];
                v3[jj+2] = v2[i];
            }
        } else if (v0.length == 1) { // [1][x][x]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[0];
                v3[jj+1] = v1[i];
                v3[jj+2] = v2[i];
            }
        } else { // [x][x][x]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[i];
                v3[jj+1] = v1[i];
                v3[jj+2] = v2[i];
            }
        }
    }
    
    /**
    * Generalized method for processing operator requests. 
    * Note: the client application should be using the {@linkplain #apply} method, not this method.
    * @param v the input(s)/(output) passed to the operator. 
    * @param N the input length.
    * @param opcode requested operation (12561).
    */
    public final int process(float[][] v, int N, int opcode) {
        switch (opcode) {
        case SSSV:
        { SSSV(v[0], v[1], v[2], v[3], N); return(N); }
        default:
        	{ return(-1); }
        }
    }
    /**
    * Generalized method for processing operator requests. 
    * Note: the client application should be using the {@linkplain #apply} method, not this method.
    * @param v the input(s)/(output) passed to the operator. 
    * @param N the input length.
    * @param opcode requested operation (12561).
    * @param pars additional real parameter (unused).  
    */
    public final int process(float v[][], int N, int opcode, double pars) {
        switch (opcode) {
        case SSSV: { SSSV(v[0], v[1], v[2], v[3], N); return(N); }
        default:
        	{ return(-1); }
        }
    }
    /**
    * Process the <code>SSSV</code> operation: interleaves <code>v0</code>, <code>v1</code> and <code>v2</code>
    * into <code>v3</code>; an input of length 1 is repeated for every sample.
    */
    public final static void SSSV(float[] v0, float[] v1, float[] v2, float[] v3, int N) {
        int jj = 0;
        // Float version of the same case order as the double method: two length-1 inputs are
        // tested before one.
        if (v2.length == 1 && v1.length == 1) { // [x][1][1]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[i];
                v3[jj+1] = v1[0];
                v3[jj+2] = v2[0];
            }
        } else if (v2.length == 1 && v0.length == 1) { // [1][x][1]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[0];
                v3[jj+1] = v1[i];
                v3[jj+2] = v2[0];
            }
        } else if (v2.length == 1) {  // [x][x][1]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[i];
                v3[jj+1] = v1[i];
                v3[jj+2] = v2[0];
            }
        } else if (v1.length == 1 && v0.length == 1) { // [1][1][x]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[0];
                v3[jj+1] = v1[0];
                v3[jj+2] = v2[i];
            }
        } else if (v1.length == 1) { // [x][1][x]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[i];
                v3[jj+1] = v1[0];
                v3[jj+2] = v2[i];
            }
        } else if (v0.length == 1) { // [1][x][x]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[0];
                v3[jj+1] = v1[i];
                v3[jj+2] = v2[i];
            }
        } else { // [x][x][x]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[i];
                v3[jj+1] = v1[i];
                v3[jj+2] = v2[i];
            }
        }
    }
    
    /**
    * Generalized method for processing operator requests. 
    * Note: the client application should be using the {@linkplain #apply} method, not this method.
    * @param v the input(s)/(output) passed to the operator. 
    * @param N the input length.
    * @param opcode requested operation (12561).
    */
    public final int process(int[][] v, int N, int opcode) {
        switch (opcode) {
        case SSSV:
        { SSSV(v[0], v[1], v[2], v[3], N); return(N); }
        default:
        	{ return(-1); }
        }
    }
    /**
    * Generalized method for processing operator requests. 
    * Note: the client application should be using the {@linkplain #apply} method, not this method.
    * @param v the input(s)/(output) passed to the operator. 
    * @param N the input length.
    * @param opcode requested operation (12561).
    * @param pars additional real parameter (unused).  
    */
    public final int process(int v[][], int N, int opcode, double pars) {
        switch (opcode) {
        case SSSV: { SSSV(v[0], v[1], v[2], v[3], N); return(N); }
        default:
        	{ return(-1); }
        }
    }
    /**
    * Process the <code>SSSV</code> operation: interleaves <code>v0</code>, <code>v1</code> and <code>v2</code>
    * into <code>v3</code>; an input of length 1 is repeated for every sample.
    */
    public final static void SSSV(int[] v0, int[] v1, int[] v2, int[] v3, int N) {
        int jj = 0;
        // Int version of the same case order; v3 has to hold 3N values.
        if (v2.length == 1 && v1.length == 1) { // [x][1][1]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[i];
                v3[jj+1] = v1[0];
                v3[jj+2] = v2[0];
            }
        } else if (v2.length == 1 && v0.length == 1) { // [1][x][1]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[0];
                v3[jj+1] = v1[i];
                v3[jj+2] = v2[0];
            }
        } else if (v2.length == 1) {  // [x][x][1]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[i];
                v3[jj+1] = v1[i];
                v3[jj+2] = v2[0];
            }
        } else if (v1.length == 1 && v0.length == 1) { // [1][1][x]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[0];
                v3[jj+1] = v1[0];
                v3[jj+2] = v2[i];
            }
        } else if (v1.length == 1) { // [x][1][x]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[i];
                v3[jj+1] = v1[0];
                v3[jj+2] = v2[i];
            }
        } else if (v0.length == 1) { // [1][x][x]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[0];
                v3[jj+1] = v1[i];
                v3[jj+2] = v2[i];
            }
        } else { // [x][x][x]
            for (int i=0; i<N; i++, jj+=3) {
                v3[jj] = v0[i];
                v3[jj+1] = v1[i];
                v3[jj+2] = v2[i];
            }
        }
    }
    
    /**
     * Three component inputs and one interleaved output, which is the order the process methods
     * use for v.
     */
    public int getInputs() { return(3); }
    public int getOutputs() { return(1); }
}
