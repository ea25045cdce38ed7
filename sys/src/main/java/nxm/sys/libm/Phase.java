package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Vector complex(/magnitude) to phase operation.
 */
public final class Phase extends Operator implements Constants
{
//---------- Constructor(s) ------------------------------------------------------------------------------------------

    /**
     * General constructor.
     */
    public Phase()
    {
		// The factor set here becomes the inherited scale that the process overloads without a
		// factor argument use.
		super();
    }

    /**
     * Constructor allowing to set the operator's mode.
     *
     * @param       modes   The operator's modes.
     */
	public Phase(int modes)
	{
        super(modes);
	}

    /**
     * Constructor allowing to set the operator's scaling factor.
     *
     * @param       factor  The operator's scaling factor.
     */
	public Phase(double factor)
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
	public Phase(int modes, double factor)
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
        // The type argument is not consulted; only mode 18 is accepted, and it advertises one
        // output per input sample.
        int outputs = -1;

        switch(mode) {
            case CS: outputs = n; break;

            default: break;
        }
		return(outputs);
	}

    /**
     * Invokes phase operation.
     *
     * @param       data    the input/output planar <i>double precision</i> complex
     *                      vector pair.
     * @param       n       the number of vector samples.
     * @param       mode    the mode to execute the operation in.
     *
     * @return      the actual (i.e. execution) number of outputs. -1 if
     *              operation cannot be executed.
     */
    @Override
    public final int process(double[][] data, int n, int mode)
    {
        // Any mode other than 18 leaves the data untouched and returns -1.
        int outputs = -1;

        switch(mode) {
            case CS:  CS(data[0],data[1],n,scale); outputs = n; break;

            default: break;
        }
        return(outputs);
    }

    /**
     * Invokes phase operation.
     *
     * @param       data    the input/output planar <i>double precision</i> complex
     *                      vector pair.
     * @param       n       the number of vector samples.
     * @param       mode    the mode to execute the operation in.
     * @param       factor  the scaling factor.
     *
     * @return      the actual (i.e. execution) number of outputs. -1 if
     *              operation cannot be executed.
     */
    @Override
    public final int process(double[][] data, int n, int mode, double factor)
    {
        int outputs = -1;

        switch(mode) {
            // The explicit factor replaces the stored scale for this call only; the operator's own
            // scale is not changed.
            case CS:  CS(data[0],data[1],n,factor); outputs = n; break;

            default: break;
        }
        return(outputs);
    }

    /**
     * Performs a planar <i>double precision</i> complex
     * vectored phase operation.
     *
     * @param       i       the vectored complex to process.
     * @param       o       the vectored phase result.
     * @param       n       the number of complex vectored samples (Re+Im = 1 sample).
     * @param       factor  the scaling factor.
     */
	public static final void CS(double[] i, double[] o, int n, double factor)
	{
		// Input i is interleaved Re,Im pairs, so it must hold at least 2n values, while o receives
		// one value per sample and needs at least n.
		int sample = 0;
		int offset = 0;

		while(sample<n) {
			// atan2 takes the imaginary part first and returns radians in [-pi, pi], then factor
			// rescales them. Example: (Re=0, Im=1) gives pi/2, and with factor 180/pi that is 90.
			// An input of (0,0) yields 0.
			o[sample] = factor*Math.atan2(i[offset+1],i[offset]);
			sample++;
			offset+=2;
		}
	}

    /**
     * Invokes phase operation.
     *
     * @param       data    the input/output planar <i>single precision</i> complex
     *                      vector pair.
     * @param       n       the number of vector samples.
     * @param       mode    the mode to execute the operation in.
     *
	 * @return		the actual (i.e. execution) number of outputs.
     */
    @Override
    public final int process(float[][] data, int n, int mode)
	{
        int outputs = -1;

        switch(mode) {
            case CS:  CS(data[0],data[1],n,scale); outputs = n; break;

            default: break;
        }
		return(outputs);
	}

    /**
     * Invokes phase operation.
     *
     * @param       data    the input/output planar <i>single precision</i> complex
     *                      vector pair.
     * @param       n       the number of vector samples.
     * @param       mode    the mode to execute the operation in.
     * @param       factor  the scaling factor.
     *
     * @return      the actual (i.e. execution) number of outputs.
     */
    @Override
    public final int process(float[][] data, int n, int mode, double factor)
	{
        int outputs = -1;

        switch(mode) {
            case CS:  CS(data[0],data[1],n,factor); outputs = n; break;

            default: break;
        }
		return(outputs);
	}

    /**
     * Performs a planar <i>single precision</i> complex
     * vectored phase operation.
     *
     * @param       i       the vectored complex to process.
     * @param       o       the vectored phase result.
     * @param       n       the number of complex vectored samples (Re+Im = 1 sample).
     * @param       factor  the scaling factor.
     */
	public static final void CS(float[] i, float[] o, int n, double factor)
	{
		int sample = 0;			// Runner
		int offset = 0;			// Runner

		while(sample<n) {
			// The angle is computed in double and only narrowed to float on store, so precision is
			// lost once per sample rather than inside atan2.
			o[sample] = (float)(factor*Math.atan2(i[offset+1],i[offset]));
			sample++;
			offset+=2;
		}
	}

    /**
     * Invokes phase operation.
     *
     * @param       data    the input/output planar <i>fixed point</i> complex
     *                      vector pair.
     * @param       n       the number of vector samples.
     * @param       mode    the mode to execute the operation in.
     *
	 * @return		the actual (i.e. execution) number of outputs.
     */
    @Override
    public final int process(int[][] data, int n, int mode)
	{
        int outputs = -1;

        switch(mode) {
            case CS:  CS(data[0],data[1],n,scale); outputs = n; break;

            default: break;
        }
		return(outputs);
	}

    /**
     * Invokes phase operation.
     *
     * @param       data    the input/output planar <i>fixed point</i> complex
     *                      vector pair.
     * @param       n       the number of vector samples.
     * @param       mode    the mode to execute the operation in.
     * @param       factor  the scaling factor.
     *
     * @return      the actual (i.e. execution) number of outputs.
     */
    @Override
    public final int process(int[][] data, int n, int mode, double factor)
	{
        int outputs = -1;

        switch(mode) {
            case CS:  CS(data[0],data[1],n,factor); outputs = n; break;

            default: break;
        }
		return(outputs);
	}

    /**
     * Performs a planar <i>fixed point</i> complex
     * vectored phase operation.
     *
     * @param       i       the vectored complex to process.
     * @param       o       the vectored phase result.
     * @param       n       the number of complex vectored samples (Re+Im = 1 sample).
     * @param       factor  the scaling factor.
     */
	public static final void CS(int[] i, int[] o, int n, double factor)
	{
		int sample = 0;			// Runner
		int offset = 0;			// Runner

		while(sample<n) {
			// The cast truncates toward zero, so with factor 1 the result can only be an integer
			// from -3 to 3; a larger factor is needed to keep angular resolution.
			o[sample] = (int)(factor*Math.atan2(i[offset+1],i[offset]));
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
		// One complex input vector maps to one output vector of phases.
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
