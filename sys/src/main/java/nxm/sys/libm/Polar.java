package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Vector rectangular to polar operation.
 */
public final class Polar extends Operator implements Constants
{
//---------- Constructor(s) ------------------------------------------------------------------------------------------

    /**
     * General constructor.
     */
    public Polar()
    {
		super();
    }

    /**
     * Constructor allowing to set the operator's mode.
     *
     * @param       modes   The operator's modes.
     */
    public Polar(int modes)
    {
        super(modes);
    }

    /**
     * Constructor allowing to set the operator's scaling factor.
     *
     * @param       factor  The operator's scaling factor.
     */
    public Polar(double factor)
    {
        super(factor);
    }

    /**
     * Constructor allowing to set the operator's modes and
     * scaling factor.
     *
     * @param       modes   The operator's modes.
     * @param       factor  The operator's scaling factor.
     */
    public Polar(int modes, double factor)
    {
        super(modes,factor);
    }

//---------- Method(s) -----------------------------------------------------------------------------------------------

    /**
     * Verifies given operation's advertised type and returns its number of outputs.
     *
     * @param       type    the operation's advertised type.
     * @param       n       the number of vector samples.
     * @param       mode    the mode the operation was given to execute in.
     *
     * @return      the operation's advertised number of outputs. -1 if
     *              operation cannot be handled.
     */
    @Override
    public final int validate(char type, int n, int mode)
    {
        // The type argument is not consulted; only mode 34 is accepted, and it reports n outputs.
        int outputs = -1;

        switch(mode) {
            case CC: outputs = n; break;

            default: break;
        }
        return(outputs);
    }

    /**
     * Invokes polar operation.
     *
     * @param       data    the input/output planar <i>double precision</i> rectangular/polar
     *                      vector pair.
     * @param       n       the number of vector samples.
     * @param       mode    the mode to execute the operation in.
     *
	 * @return		the actual (i.e. execution) number of outputs.  -1 if
     *              operation cannot be executed.
     */
    @Override
    public final int process(double[][] data, int n, int mode)
	{
        int outputs = -1;

        switch(mode) {
            // For mode 34 the factor scales only the angle, never the magnitude.
            case CC:	CC(data[0],data[1],n,scale); outputs = n; break;

            default: break;
        }
		return(outputs);
	}

    /**
     * Invokes polar operation.
     *
     * @param       data   the input/output planar <i>double precision</i> rectangular/polar
     *                     vector pair.
     * @param       n      the number of vector samples.
     * @param       mode   the mode to execute the operation in.
     * @param       factor the scaling factor.
     *
     * @return      the actual (i.e. execution) number of outputs.
     */
    @Override
    public final int process(double[][] data, int n, int mode, double factor)
	{
        int outputs = -1;

        switch(mode) {
            case CC:	CC(data[0],data[1],n,factor); outputs = n; break;

            default: break;
        }
		return(outputs);
	}

    /**
     * Performs a planar <i>double precision</i> complex
     * vectored complex operation from rectangular to polar
     * coordinates.
     *
     * @param       i       the vectored rectangular complex to process.
     * @param       o       the vectored polar result.
     * @param       n       the number of complex vectored samples (Re+Im = 1 sample).
     * @param       factor  the scaling factor.
     */
    public static final void CC(double[] i, double[] o, int n, double factor)
	{
		// Output o is written as interleaved pairs, so both i and o must hold at least 2n values.
		int sample = 0;			// Runner
		int offset = 0;			// Runner

		while(sample<n) {
			// The magnitude is held in t, and atan2 reads both input parts before either output
			// slot is written. That is why o may be the same array as i: writing o[offset] first
			// would corrupt the real part the angle still needs.
			double t = Math.sqrt(i[offset]*i[offset]+i[offset+1]*i[offset+1]);
			// Example: input (3,4) gives magnitude 5 and angle atan2(4,3), about 0.927 radians
			// times factor; the magnitude is not multiplied by factor.
			o[offset+1] = factor*Math.atan2(i[offset+1],i[offset]);
			o[offset] = t;
			sample++;
			offset+=2;
		}
	}

    /**
     * Invokes polar operation.
     *
     * @param       data   the input/output planar <i>single precision</i> rectangular/polar
     *                     vector pair.
     * @param       n      the number of vector samples.
     * @param       mode   the mode to execute the operation in.
     *
	 * @return		the actual (i.e. execution) number of outputs.
     */
    @Override
    public final int process(float[][] data, int n, int mode)
	{
        int outputs = -1;

        switch(mode) {
            case CC:  CC(data[0],data[1],n,scale); outputs = n; break;

            default: break;
        }
		return(outputs);
	}

    /**
     * Invokes polar operation.
     *
     * @param       data   the input/output planar <i>single precision</i> rectangular/polar
     *                     vector pair.
     * @param       n      the number of vector samples.
     * @param       mode   the mode to execute the operation in.
     * @param       factor the scaling factor.
     *
     * @return      the actual (i.e. execution) number of outputs.
     */
    @Override
    public final int process(float[][] data, int n, int mode, double factor)
	{
        int outputs = -1;

        switch(mode) {
            case CC:  CC(data[0],data[1],n,factor); outputs = n; break;

            default: break;
        }
		return(outputs);
	}

    /**
     * Performs a planar <i>single precision</i> complex
     * vectored complex operation from rectangular to polar
     * coordinates.
     *
     * @param       i       the vectored rectangular complex to process.
     * @param       o       the vectored polar result.
     * @param       n       the number of complex vectored samples (Re+Im = 1 sample).
     * @param       factor  the scaling factor.
     */
	public static final void CC(float[] i, float[] o, int n, double factor)
	{
		int sample = 0;			// Runner
		int offset = 0;			// Runner

		while(sample<n) {
			// The sum of squares is evaluated in float arithmetic before sqrt widens it to double,
			// so very large components can reach infinity.
			float t = (float)(Math.sqrt(i[offset]*i[offset]+i[offset+1]*i[offset+1]));
			o[offset+1] = (float)(factor*Math.atan2(i[offset+1],i[offset]));
			o[offset] = t;
			sample++;
			offset+=2;
		}
	}

    /**
     * Invokes polar operation.
     *
     * @param       data   the input/output planar <i>fixed point</i> rectangular/polar
     *                     vector pair.
     * @param       n      the number of vector samples.
     * @param       mode   the mode to execute the operation in.
     *
	 * @return		the actual (i.e. execution) number of outputs.
     */
    @Override
    public final int process(int[][] data, int n, int mode)
	{
        int outputs = -1;

        switch(mode) {
            case CC:  CC(data[0],data[1],n,scale); outputs = n; break;

            default: break;
        }
		return(outputs);
	}

    /**
     * Invokes polar operation.
     *
     * @param       data   the input/output planar <i>fixed point</i> rectangular/polar
     *                     vector pair.
     * @param       n      the number of vector samples.
     * @param       mode   the mode to execute the operation in.
     * @param       factor the scaling factor.
     *
     * @return      the actual (i.e. execution) number of outputs.
     */
    @Override
    public final int process(int[][] data, int n, int mode, double factor)
	{
        int outputs = -1;

        switch(mode) {
            case CC:  CC(data[0],data[1],n,factor); outputs = n; break;

            default: break;
        }
		return(outputs);
	}

    /**
     * Performs a planar <i>fixed point</i> complex
     * vectored complex operation from rectangular to polar
     * coordinates.
     *
     * @param       i       the vectored rectangular complex to process.
     * @param       o       the vectored polar result.
     * @param       n       the number of complex vectored samples (Re+Im = 1 sample).
     * @param       factor  the scaling factor.
     */
	public static final void CC(int[] i, int[] o, int n, double factor)
	{
		int sample = 0;			// Runner
		int offset = 0;			// Runner

		while(sample<n) {
			// The magnitude is truncated by the cast; for example (1,1) gives 1, not 1.414.
			int t = (int)Math.sqrt((double)i[offset]*i[offset]+(double)i[offset+1]*i[offset+1]);
			// The angle is truncated toward zero after scaling, so with factor 1 only whole
			// radians from -3 to 3 survive.
			o[offset+1] = (int)(factor*Math.atan2(i[offset+1],i[offset]));
			o[offset] = t;
			sample++;
			offset+=2;
		}
	}

    /**
     * Gets the number of inputs this operator accepts.
     *
     * @return      the number of inputs the operator accepts.
     */
    @Override
	public int getInputs()
	{
		// Rectangular input and polar output share one interleaved vector layout, so the operator
		// counts one input and one output.
		return(1);
	}

    /**
     * Gets the number of outputs this operator returns.
     *
     * @return      the number of outputs the operator returns.
     */
    @Override
	public int getOutputs()
	{
		return(1);
	}
}
