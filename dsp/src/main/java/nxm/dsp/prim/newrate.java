/*
 * Resamples a scalar or complex input stream to the rate given by RATE using a polyphase FIR
 * interpolator. For each output sample, the integer part of a fractional input position picks
 * where an nTaps window starts in inBuffer, and the fractional part picks one row of filterBuffer.
 * filterBuffer is built either from the built-in HFILTER table or from a filter file, with rows
 * linearly interpolated between them. open sets the rate, the filter, the optional tuner and
 * offset, and the starting read position; process is then called repeatedly to refill input,
 * filter into outBuffer and flush it; close releases the files. With SYNC, firstClock and
 * nextClock turn a phase file into a corrected output clock (t_now, tstep, nstep), and process
 * re-derives inReadP and inStep every nstep outputs.
 */
package nxm.dsp.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Primitive;

public class newrate
    extends Primitive
{
    /**
     * Counted in floats, so a complex input buffer holds INBUFSIZE/2 samples.
     */
    private static final int INBUFSIZE = 131072;
    private static final int OUTBUFSIZE = 131072;
    /**
     * Upper bound, in floats, on the table built from a user filter file; userFilter derives its
     * row spacing nSpread from it.
     */
    private static final int FILTBUFSIZE = 262144;
    private static final int NTAPS = 28;
    /**
     * Also the row count minus one of the default table: 32 anchor intervals of 64 rows each.
     */
    private static final int NFILTERS = 2048; // power of two
    /**
     * Largest number of sync phase samples read at once.
     */
    private static final int PBUFSIZE_MAX = 16384;

/* global variables */
/* t_now is time of most recent input phase (in clock units) */
    private double t_now = 0;
/* tstep is additional time between most recent and next phase (in clocks) */
    private double tstep = 0;
/* nstep is number of output clocks until next input phase */
    private int nstep = 0;

    /**
     * Time of the first phase sample held in syncData.
     */
    private double bufstart = 0;
    private double x_start = 0;
    /**
     * Expected phase advance, in output clocks, between two sync samples (pp_delta / pri).
     */
    private double pstep_nominal = 0;
    /**
     * Number of phase samples the last sync read returned.
     */
    private int npts = 0;
    /**
     * Sync file start time plus the time offset passed to firstClock; the reference for t_now and
     * outCount.
     */
    private double p_start = 0;

    /**
     * Time spacing of the sync phase samples.
     */
    private double pp_delta = 0;
    private double pri = 0; // period of internal clock
    private boolean nowrap = false;
    /**
     * Output samples still to produce before the sync clock must be recomputed.
     */
    private int ncleft = 0;
    /**
     * Chooses whether the start alignment in firstClock runs before or after the first nextClock.
     */
    private boolean matchXM = false;

/* file pointers */
    private DataFile inputFile;
    private DataFile outputFile;
    private DataFile syncFile;
    private DataFile filterFile;

    private Data inputData;
    private Data outputData;
    private Data filterData;
    private Data syncData;

    /**
     * One row per fractional input position; a row holds nTaps real taps, or nTaps interleaved
     * re/im pairs for a complex filter.
     */
    private float[][] filterBuffer;
    private float[] inBuffer = new float[INBUFSIZE];
    private float[] outBuffer;

/* internal control, etc */
    private long inBase, outBase;
    /**
     * Fractional absolute input-sample position of the next output's filter window.
     */
    private double inReadP, inReadPStart;
    /**
     * Absolute counts of input samples stored and output samples produced.
     */
    private long inWriteP, outWriteP;
    private int inBufSamples, outBufSamples, phaseBufSamples;
    /**
     * Input samples stored from floor(inReadP) onward; negative when the read point lies beyond
     * the stored data.
     */
    private int inHave;
    private boolean tuning, syncing, offsetting, cxFilter;
    private double newRate;
    private double phaseOffset = 0;
    private double rTune, qTune; // initial tuner values
    private double rTuneTwiddle = 1, qTuneTwiddle = 0; // running twiddle values
    /**
     * Added before truncating the row index: 0 truncates for the default table, 0.5 rounds to the
     * nearest row for a user table.
     */
    private double round = 0;
    private double inStep; // inXStep in input samples when sync'ing
    /**
     * FPS values are floats per sample: 2 for complex, 1 for scalar.
     */
    private int nTaps, nInterps, inFPS, outFPS, filterFPS;
    private int outRoomLeft;
    private long outCount = 0; // samples output

    public int open ()
    {
        inputFile = MA.getDataFile ("IN", "1000", "-#", 0);
        inputFile.open ();
        // Requested as float so the samples can be copied straight into inBuffer.
        inputData = inputFile.getDataBuffer (INBUFSIZE, (byte) 'F');
        if (inputFile.getFormatMode () == 'C')
        {
            inFPS = 2;
        }
        else if (inputFile.getFormatMode () == 'S')
        {
            inFPS = 1;
        }
        else
        {
            throw new MidasException ("Input File Format must be C(omplex) or S(calar)");
        }
        // The output takes its format from the input, so a complex input gives a complex output.
        outputFile = MA.getDataFile ("OUT", inputFile, 0);
        outputFile.open ();
        outputData = outputFile.getDataBuffer (OUTBUFSIZE, (byte) 'F');
        outBuffer = outputData.castF (false);
        outBase = 0;
        outWriteP = 0;
        nowrap = MA.find ("/NOWRAP");
        matchXM = MA.find ("/XMTO");
        if (nowrap)
        {
            throw new MidasException ("NOWRAP not yet implemented.");
        }
        // Must follow the opening of both files, since it sets the output delta and uses both
        // deltas for inStep.
        setRate (MA.getD ("RATE"));
        if (MA.find ("FILTER"))
        {
            filterFile = MA.getDataFile ("FILTER", "2000", "-#", 0);
            filterFile.open ();
            // A complex filter makes the output complex even when the input is scalar.
            if (filterFile.getFormatMode () == 'C')
            {
                outputFile.setFormatMode ((byte) 'C');
                cxFilter = true;
                filterFPS = 2;
            }
            else if (filterFile.getFormatMode () == 'S')
            {
                filterFPS = 1;
            }
            else
            {
                throw new MidasException ("Unsupported filter file format");
            }
            userFilter ();
        }
        else
        {
            cxFilter = false;
            nInterps = NFILTERS;
            defaultFilter ();
        }
        // Decided only after the filter branch because a complex filter can change the output
        // mode.
        if (outputFile.getFormatMode () == 'C')
        {
            outFPS = 2;
        }
        else
        {
            outFPS = 1;
        }
        // setTune checks outFPS, so it has to come after outFPS is set.
        tuning = MA.find ("/TUNE");
        if (tuning)
        {
            setTune (MA.getD ("/TUNE"));
        }
        offsetting = MA.find ("/OFFSET");
        if (offsetting)
        {
            phaseOffset = MA.getD ("/OFFSET");
            // Keeps the fraction of an output sample, e.g. 2.3 gives 0.3 and -0.25 gives -0.25,
            // which the next step lifts to 0.75.
            phaseOffset -= (long) phaseOffset; // get rid of int part
            if (phaseOffset < 0)
            {
                phaseOffset += 1.0;
            }
        }
        // Puts the output time at the filter centre, tap nTaps/2-1 (13 for 28 taps), shifted by
        // the fractional output offset.
        outputFile.setXStart (inputFile.getXStart () + (nTaps / 2.0 - 1) * inputFile.getXDelta () + phaseOffset * outputFile.getXDelta ());
        syncing = MA.find ("SYNC");
        if (syncing)
        {
            syncFile = MA.getDataFile ("SYNC",  // param
                                       "1000",
                                       "S#",
                                       0);
            syncFile.open ();
            // Nominal output clock period, equal to the output delta.
            pri = 1.0 / newRate;
            phaseBufSamples = PBUFSIZE_MAX;
            // Sets outCount, t_now, tstep and nstep from the first block of phase data.
            firstClock (outputFile.getXStart (), 0.0); // inits output phase
            ncleft = nstep;
            // Time of the current corrected clock relative to the output start, converted to input
            // samples.
            inReadP = (t_now + outCount * outputFile.getXDelta () + p_start - outputFile.getXStart ()) / inputFile.getXDelta ();
            // The clock period for this sync interval is the output delta plus the correction
            // tstep, expressed in input samples.
            inStep = (tstep + outputFile.getXDelta ()) / inputFile.getXDelta ();
            inHave = 0;
        }
        else
        {
            // Without sync the read position starts at the offset fraction converted to input
            // samples, matching the start time shift set above.
            inReadP = inStep * phaseOffset;
            inHave = 0;
        }
        // Capacities in samples, computed once the float counts per sample are known.
        inBufSamples = INBUFSIZE / inFPS;
        outBufSamples = OUTBUFSIZE / outFPS;
        outRoomLeft = outBufSamples;
        inWriteP = 0;
        return (0);
    }

    public int process ()
    {
        int status = 0;

        int offset, size, numSkip;
        long read;
        int iters = 0;

        // The buffer is full only when every slot has been written since inBase.
        if (inWriteP - inBase == inBufSamples) // want all of the space?
        {
            // shuffle stuff down; move inBase abreast of inReadP
            offset = (int) (inReadP - inBase) * inFPS; // floor
            size = inHave * inFPS;
            for (int ii = 0; ii < size; ++ii)
            {
                inBuffer[ii] = inBuffer[ii+offset];
            }
            // Equals floor(inReadP), so the read point is now at the start of the buffer.
            inBase = inWriteP - inHave;
        }
        // Reads only when there is room and the data left does not exceed one filter window.
        if ((inWriteP - inBase) < inBufSamples && inHave <= nTaps)
        {
            // really don't expect OOF inHave < 0, but...
            read = (inHave < 0) ? inBufSamples : inBufSamples - (inWriteP - inBase);
            // The read count is the free room, or a whole buffer when inHave is negative and all
            // stored data lies behind the read point.
            int inGot = inputFile.read (inputData, (int) read);
            // Status 9 marks end of input once no full window remains.
            if (inGot < 0 && inHave < nTaps) // input exhausted
            {
                status = 9;
            }
            else
            {
                offset = (int) (inWriteP - inBase) * inFPS;
                size = inGot * inFPS;
                float[] input = inputData.castF (true);
                numSkip = 0;
                // The read point is past the stored data, so the first -inHave new samples are
                // dropped and the buffer restarts at floor(inReadP).
                if (inHave < 0)
                {
                    numSkip = -inHave * inFPS;
                    size -= numSkip;
                    offset = 0;
                    inBase = (long) inReadP;
                }
                if (size > 0)
                {
                    System.arraycopy (input, numSkip, inBuffer, offset, size);
                }
                inputData.uncast (input, false);
                inWriteP += inGot;
                // Recomputed against the floor of the read position, since the window starts at
                // that whole sample.
                inHave = (int) (inWriteP - (long) inReadP);
            }
        }
        // -1 means this call had too little stored input to produce output.
        if (inHave < nTaps && status == 0)
        {
            status = -1;
        }
        if (inHave >= nTaps) // if inHave < nTaps, either no or no more data
        {
            // Counts outputs whose window fits in the stored data. E.g. inReadP=0, inWriteP=40,
            // nTaps=28, inStep=0.4 gives 32.49, so 33 outputs; the 34th, at 13.2, would need
            // sample 40.
            double steps = (inWriteP - inReadP - nTaps + 0.999999) / inStep; // int limit ok?
            iters = Math.min (outRoomLeft, (int) steps + 1);
            // Stopping exactly at ncleft lets the clock be recomputed before the next output.
            if (syncing)
            {
                iters = Math.min (iters, ncleft); // will hit sync readjust point at most
            }
            inReadPStart = inReadP; // save to apply stepping scheme to
            applyFilter (iters, inStep);
            outRoomLeft -= iters;
        }
        // Flushes at end of input or once more than 90% of the output buffer is used, then recasts
        // a fresh float view.
        if (status == 9 || outWriteP - outBase > outBufSamples * 0.9)
        {
            outputData.uncast (outBuffer, true);
            outputFile.write (outputData, (int) (outWriteP - outBase));
            outBuffer = outputData.castF (false);
            outBase = outWriteP;
            outRoomLeft = outBufSamples;
        }
        inReadP = inReadPStart + iters * inStep; // iteratively, just in case...
        outCount += iters;
        inHave = (int) (inWriteP - (long) inReadP);
        // ncleft counts down to zero because iters was capped by it.
        if (syncing)
        {
            ncleft -= iters;
            if (ncleft < 1)
            {
                // Moves the clock reference by the correction accumulated over the nstep clocks
                // just produced.
                t_now += nstep * tstep;
                nextClock ();
                ncleft = nstep;
                // The read position and step are re-derived from the new clock, not continued from
                // the old step.
                inReadP = (t_now + outCount * outputFile.getXDelta () + p_start - outputFile.getXStart ()) / inputFile.getXDelta ();
                inStep = (tstep + outputFile.getXDelta ()) / inputFile.getXDelta ();
            }
        }
        return (status);
    }

    public int close ()
    {
        inputFile.close ();
        // Gives the cast float array back to outputData before the file is closed.
        outputData.uncast (outBuffer, false);
        outputFile.close ();
        if (syncFile != null)
        {
            syncFile.close ();
        }
        if (filterFile != null)
        {
            filterFile.close ();
        }
        return (0);
    }

    /**
     * 17 rows of 28 taps; defaultFilter places each row at a multiple of 64, with a reversed copy
     * mirrored about row 1024.
     */
    private static final double[][] HFILTER =
    {
    {-1.723066e-13, 2.602363e-13, -4.423129e-13, 5.346834e-13, -6.608047e-13, 8.437695e-13, -9.716672e-13, 1.005418e-12, -1.13265e-12, 1.079137e-12, -1.073808e-12, 1.087463e-12, -1.034284e-12, 1.0, -1.008971e-12, 1.066258e-12, -1.106115e-12, 1.100453e-12, -1.066702e-12, 1.133982e-12, -9.734435e-13, 8.544276e-13, -6.910028e-13, 5.044853e-13, -4.209966e-13, 3.179679e-13, -1.270095e-13, 1.190159e-13},
    {-0.0004104828, 0.0005881413, -0.0008470448, 0.00118847, -0.00162668, 0.002186433, -0.002900885, 0.003831123, -0.00508204, 0.006867848, -0.009688202, 0.01503587, -0.03021841, 0.9986488, 0.0316667, -0.01503463, 0.009438746, -0.006555507, 0.004764554, -0.003532743, 0.002634133, -0.001954591, 0.00143321, -0.001028657, 0.0007162614, -0.0004755949, 0.0002884227, -0.0004237333},
    {-0.0007187069, 0.0009908061, -0.001444174, 0.002060965, -0.002865905, 0.003907888, -0.005254533, 0.007026941, -0.009431731, 0.01288739, -0.01836151, 0.0287146, -0.05760054, 0.9933048, 0.06595361, -0.03120765, 0.0197587, -0.01388523, 0.01022675, -0.007694323, 0.00582936, -0.00440232, 0.003291889, -0.002416211, 0.001728239, -0.00118716, 0.0007531443, -0.0009410921},
    {-0.0009825213, 0.001322678, -0.001954004, 0.002824262, -0.003969249, 0.005462254, -0.007402023, 0.009968592, -0.01346557, 0.01850434, -0.02648273, 0.04149505, -0.08264041, 0.9845923, 0.1021276, -0.04779923, 0.030301, -0.02138262, 0.01583498, -0.01198874, 0.009144412, -0.006956737, 0.00524422, -0.003886144, 0.002811235, -0.001959618, 0.001271215, -0.001486347},
    {-0.001229729, 0.001633989, -0.002442849, 0.003558575, -0.005028745, 0.006950616, -0.009456534, 0.01278278, -0.01731891, 0.02385583, -0.03418219, 0.05348989, -0.105482, 0.9727868, 0.1398093, -0.06444895, 0.04075991, -0.02877768, 0.02134885, -0.01620298, 0.01239382, -0.009460293, 0.007155922, -0.00532201, 0.00386749, -0.002714455, 0.001784308, -0.002023978},
    {-0.001473194, 0.001938066, -0.002921977, 0.004275934, -0.006060412, 0.008396355, -0.01144337, 0.01548994, -0.02100578, 0.02894415, -0.04145028, 0.06467696, -0.1261328, 0.9580158, 0.1787723, -0.08094347, 0.05097277, -0.03594548, 0.02666636, -0.02024795, 0.01550026, -0.01184472, 0.008971456, -0.006684138, 0.004867971, -0.003428578, 0.002271249, -0.002533638},
    {-0.001720918, 0.002237771, -0.003391272, 0.004974463, -0.007060205, 0.009790856, -0.0133494, 0.01807334, -0.02450471, 0.03373951, -0.04824132, 0.07499048, -0.1445622, 0.9403764, 0.2188271, -0.09711936, 0.06083014, -0.04280343, 0.03172203, -0.02407327, 0.01842601, -0.01408198, 0.01066863, -0.007953897, 0.005798256, -0.004090765, 0.002721652, -0.003000148},
    {-0.001978698, 0.002539513, -0.003856772, 0.005658871, -0.008029593, 0.01113157, -0.01516861, 0.02052077, -0.02779895, 0.03822265, -0.05452402, 0.08438267, -0.1607647, 0.9199924, 0.2597637, -0.1128011, 0.07021537, -0.04926194, 0.03644509, -0.02762774, 0.02113172, -0.01613911, 0.01222079, -0.009108335, 0.00663819, -0.004684233, 0.003121979, -0.003410907},
    {-0.002246133, 0.002837869, -0.004311746, 0.006319633, -0.008955512, 0.01240187, -0.01688161, 0.02280971, -0.03085708, 0.04234878, -0.0602423, 0.09279005, -0.1747232, 0.8969753, 0.3013911, -0.1278384, 0.0790395, -0.05526447, 0.04079632, -0.03087931, 0.02359173, -0.01799905, 0.01361728, -0.01014043, 0.00738285, -0.005205662, 0.003470977, -0.003759954},
    {-0.00252182, 0.003126621, -0.004746639, 0.006946272, -0.009827083, 0.01358697, -0.01846842, 0.02491469, -0.03364485, 0.04607555, -0.06534874, 0.1001599, -0.1864318, 0.8714455, 0.3435165, -0.142085, 0.08721583, -0.06075507, 0.04474083, -0.03380381, 0.02578715, -0.01964824, 0.01484772, -0.01104254, 0.008029398, -0.005655342, 0.003768718, -0.004042819},
    {-0.002800683, 0.00340085, -0.005156998, 0.007531353, -0.01063397, 0.01467525, -0.01991343, 0.02681384, -0.03613512, 0.0493698, -0.06980349, 0.1064519, -0.1959051, 0.8435427, 0.385936, -0.1553897, 0.09465915, -0.06568033, 0.048242, -0.03637554, 0.02769969, -0.02107188, 0.01590099, -0.01180826, 0.008573212, -0.006029339, 0.00401455, -0.004259268},
    {-0.003079207, 0.003654434, -0.005534245, 0.008064164, -0.01136279, 0.01564901, -0.02119403, 0.0284818, -0.03830048, 0.05219878, -0.0735665, 0.1116262, -0.2031609, 0.8134087, 0.4284509, -0.1676149, 0.1012989, -0.06999786, 0.05127081, -0.03857515, 0.02931919, -0.02226568, 0.0167746, -0.01243608, 0.00901432, -0.006328789, 0.004209657, -0.004408102},
    {-0.003351431, 0.003882369, -0.00587221, 0.008536462, -0.01200258, 0.01649466, -0.02229383, 0.02989854, -0.04011697, 0.05453512, -0.07660818, 0.1156579, -0.208235, 0.7812024, 0.4708541, -0.178622, 0.1070651, -0.07366632, 0.0538014, -0.04038628, 0.03063499, -0.02322282, 0.01746474, -0.01292418, 0.009351747, -0.006553452, 0.004354787, -0.004491215},
    {-0.003610339, 0.004079527, -0.006164601, 0.008939894, -0.0125421, 0.0171987, -0.02319715, 0.03104514, -0.04156235, 0.05635464, -0.0789043, 0.1185305, -0.2111745, 0.7470909, 0.5129383, -0.1882789, 0.1118954, -0.07665114, 0.05581383, -0.04179769, 0.03164055, -0.02393967, 0.01797045, -0.01327314, 0.009586181, -0.006704286, 0.004451525, -0.004512248},
    {-0.003850176, 0.004243306, -0.006407434, 0.009269213, -0.0129747, 0.01775285, -0.023894, 0.03190988, -0.04262333, 0.05764329, -0.0804427, 0.1202436, -0.2120453, 0.7112565, 0.5544899, -0.1964535, 0.1157289, -0.0789182, 0.05728737, -0.0427963, 0.03232756, -0.02441106, 0.01828864, -0.01348123, 0.009716844, -0.006781076, 0.004499688, -0.00447429},
    {-0.004063686, 0.004370135, -0.006595247, 0.009517455, -0.01329186, 0.01814694, -0.02437261, 0.03247959, -0.04328584, 0.05838729, -0.08121328, 0.1208016, -0.2109199, 0.6738845, 0.5953013, -0.2030252, 0.1185167, -0.08044429, 0.05821074, -0.04337718, 0.0326947, -0.0246378, 0.01842126, -0.01355092, 0.009746339, -0.006786256, 0.004500832, -0.00438268},
    {-0.004243565, 0.004456881, -0.006723019, 0.009678334, -0.01348607, 0.01837216, -0.02462313, 0.03274378, -0.04353938, 0.05857775, -0.08121268, 0.1202183, -0.2078819, 0.6351669, 0.6351669, -0.2078819, 0.1202183, -0.08121268, 0.05857775, -0.04353938, 0.03274378, -0.02462313, 0.01837216, -0.01348607, 0.009678334, -0.006723019, 0.004456881, -0.004243565},
    };

    private void defaultFilter ()
    {
        final int HALFSIZE = 17;

        // 2049 rows, so a fractional position up to 1.0 still has a row at index 2048.
        filterBuffer = new float[2049][NTAPS];
        for (int ii=0; ii<HALFSIZE; ++ii)
        {
            for (int jj=0; jj<NTAPS; ++jj)
            {
                // Row ii goes to anchor ii*64 and, tap-reversed, to anchor (32-ii)*64; row 16
                // lands on anchor 1024 both times.
                filterBuffer[ii*64][jj] = (float) HFILTER[ii][jj];
                filterBuffer[(32 - ii)*64][NTAPS - jj - 1] = (float) HFILTER[ii][jj]; 
            }
        }
        // Fills the 63 rows between each pair of anchors by linear weighting. E.g. row 100 (ii=1,
        // kk=36) is (28*row64 + 36*row128)/64.
        for (int ii=0; ii<32; ++ii)
        {
            for (int kk=1; kk<64; ++kk)
            {
                for (int jj=0; jj<NTAPS; ++jj)
                {
                    filterBuffer[kk + ii * 64][jj] =
                        (float)(((64.0 - kk) * filterBuffer[ii*64][jj] + kk * filterBuffer[(ii+1)*64][jj])/64.0);
                }
            }
        }
        nTaps = NTAPS;
    }

    private void userFilter ()
    {
        // Each frame of the filter file is one anchor filter; the frame size is the tap count.
        int nFilters = (int) filterFile.getSize ();
        nTaps = filterFile.getFrameSize ();
        int nElements = nTaps * nFilters;
        // Rows per interval chosen so the whole table fits in FILTBUFSIZE floats. E.g. a scalar
        // 17-frame, 28-tap filter gives (262144-28)/(28*16) = 585, i.e. 9361 rows of 28.
        int nSpread = ((FILTBUFSIZE / filterFPS - nTaps) / (nTaps * (nFilters -1)));
        filterData = filterFile.getDataBuffer (nFilters);
        int nGot = filterFile.read (filterData, nFilters);
        if (nGot != nFilters)
        {
            throw new MidasException ("Failed to read " + nFilters + " frames from filter file " + filterFile.getName ());
        }
        float[] filters = filterData.castF (true);
        filterBuffer = new float[(nFilters - 1) * nSpread + 1][nTaps * filterFPS];
        for (int ii=0; ii<nFilters; ++ii)
        {
            for (int jj=0; jj<nTaps*filterFPS; ++jj)
            {
                // Frame ii becomes anchor row nSpread*ii; rows are nTaps*filterFPS floats,
                // interleaved for a complex filter.
                filterBuffer[nSpread * ii][jj] = filters[nTaps * filterFPS * ii + jj];
            }
        }
        if (nSpread > 1)
        {
            for (int ii=0; ii<nFilters - 1; ++ii)
            {
                for (int jj=1; jj<nSpread; ++jj)
                {
                    // Linear weights between neighbouring anchors; with nSpread 585 and jj=100
                    // they are 485/585 and 100/585.
                    float w1 = (float) (nSpread - jj) / nSpread;
                    float w2 = (float) jj / nSpread;
                    for (int kk=0; kk<nTaps*filterFPS; ++kk)
                    {
                        filterBuffer[nSpread * ii + jj][kk] =
                            w1 * filterBuffer[nSpread * ii][kk] + w2 * filterBuffer[nSpread * (ii + 1)][kk];
                    }
                }
            }
            filterData.uncast (filters, false);
        }
        // The last anchor row is index nInterps, so an index rounded from a fraction below 1 stays
        // in range.
        nInterps = (nFilters - 1) * nSpread;
        round = 0.5;
    }

/*
 * Reads the first buffer of sync phase data, places the output clock
 * relative to the start time and locates the next sync phase point.
 */
    void firstClock (double timeStart, double tce)
    {
        // Keeps the sync read size between 2 and PBUFSIZE_MAX so at least two phase samples can be
        // interpolated.
        phaseBufSamples = Math.min (Math.max (phaseBufSamples, 2), PBUFSIZE_MAX);
        syncData = syncFile.getDataBuffer (phaseBufSamples, (byte) 'F');
        npts = syncFile.read (syncData, phaseBufSamples);

        if (syncData.getSize () < 1)
        {
            throw new MidasException ("Empty sync file.");
        }
        // tce shifts the sync timeline; every later clock time is measured from p_start.
        p_start = syncFile.getXStart () + tce;

        bufstart = p_start;
        pp_delta = syncFile.getXDelta ();
        // Requires pri to be set first.
        pstep_nominal = pp_delta / pri;
        x_start = timeStart;

        // Output clocks from p_start to the output start, rounded down. E.g. a distance of 3.7
        // clocks gives round(3.2) = 3.
        outCount = Math.round ((x_start - p_start) / pri - 0.5);
        if (!matchXM)
        {
            // blatantly permit oof phase re. output clock start
            int nfix = 0;
            // Moves outCount so the clock at t_now + outCount*pri + p_start is at or after
            // x_start. With 3 clocks at 3.7, nfix = (int)(0.7+1) = 1, giving clock 4.
            if (t_now + outCount * pri + p_start < x_start)
            {
                nfix = (int) ((x_start - (t_now + outCount * pri + p_start)) / pri + 1);
            }
            else
            {
                nfix = -(int) ((t_now + outCount * pri + p_start - x_start) / pri);
            }
            nstep -= nfix;
            outCount += nfix;
        }
        nextClock ();
        /*
         ** if matchXM set, force beginning of output to be >= x_start
         */
        if (matchXM)
        {
            // The same alignment is redone after nextClock, so it uses the t_now that nextClock
            // has just computed.
            int nfix = 0;
            if (t_now + outCount * pri + p_start < x_start)
            {
                nfix = (int) ((x_start - (t_now + outCount * pri + p_start)) / pri + 1);
            }
            else
            {
                nfix = -(int) ((t_now + outCount * pri + p_start - x_start) / pri);
            }
            nstep -= nfix;
            outCount += nfix;
        }
    }

/*
 * Interpolates the sync phase at the current output time, reading more
 * phase data when the buffer runs out, and sets t_now, tstep and nstep
 * for the next clock interval.
 */
    void nextClock ()
    {
        long bindex;
        double phase1, phase2, time1;
        double phasint, time_now, pdif, tleft;
        double t_last = t_now;

        // Absolute time of the current output clock.
        time_now = t_last + pri * outCount + p_start;
        // The +1/-1 keeps times just before bufstart at -1 instead of letting truncation give 0.
        bindex = (long) ((time_now - bufstart) / pp_delta + 1) - 1;
        // sanity check
        if (bindex < 0)
        {
            // The output clock is earlier than the phase data: the first sample's fractional phase
            // fixes t_now, and no correction (tstep 0) is applied.
            t_now = -(syncData.getF (0) % 1) * pri;
            syncData.getFormat ();
            // Shifts t_now by whole clock periods so it stays within half a clock of the previous
            // t_now.
            double ioff = Math.round ((t_last - t_now) / pri);
            tstep = 0;
            t_now -= ioff * pri;
            // Clocks until the output reaches the start of the sync data, where the clock is
            // recomputed.
            nstep = (int) (1 - outCount - Math.round (t_now / pri + 0.5));
            return;
        }
        // Interpolation needs sample bindex+1, so the buffer is exhausted one sample early.
        if (bindex >= npts - 1)
        {
            // A short last read means the sync file has ended: the last phase is held and nstep =
            // MAX_VALUE stops further recomputation.
            if (npts < phaseBufSamples)
            {
                tstep = 0;
                nstep = Integer.MAX_VALUE;
                t_now = -syncData.getF (npts -1) * pri + bufstart - p_start + pp_delta * (npts - 1);
                t_now += Math.round ((t_last - t_now) / pri) * pri;
                return;
            }
            // Rereads so the buffer starts at the sync sample at or just before time_now, which
            // makes the new bindex about 0.
            double p_index = Math.round ((time_now - p_start) / pp_delta + 0.5);
            bufstart = p_start + (p_index-1) * pp_delta;
            syncFile.seek (p_index - 1);
            npts = syncFile.read (syncData, phaseBufSamples);
            bindex = (long) ((time_now - bufstart) / pp_delta);
        }
        phase1 = syncData.getF ((int) bindex);
        time1 = bufstart + bindex * pp_delta;
        phase2 = syncData.getF ((int) (bindex + 1));
        pdif = phase2 - phase1;
        // silently enforce wise values of pdif, instead of ranting
        // about reasonable overflows...
        if (nowrap)
        {
            pdif += pstep_nominal;
        }
        else
        {
            // Adds whole cycles so pdif lies within half a cycle of the nominal step. E.g. nominal
            // 2.5, raw 0.35-0.9 = -0.55, round(3.05) = 3, giving 2.45.
            pdif += Math.round (pstep_nominal - pdif);
            // A zero phase advance gives no measurable period, so the nominal step is used.
            if (pdif == 0.0)
                pdif = pstep_nominal;
        }
        // Phase linearly interpolated at time_now.
        phasint = phase1 + pdif * (time_now - time1) / pp_delta;
        // Moves the clock by the distance of the phase from its nearest integer, so output clocks
        // fall on whole phase counts.
        t_now = t_last - (phasint - Math.round (phasint)) * pri;
        // Time left until the next sync sample; the clock is recomputed there.
        tleft = time1 + pp_delta - time_now;
        if (tleft < 0)
        {
            tleft += pp_delta;
        }
        // Measured clock period minus the nominal one. E.g. pp_delta = 10*pri and pdif = 10.05
        // gives a period of 0.995*pri and tstep = -0.005*pri.
        tstep = pp_delta / pdif - pri;
        // Clocks needed to reach the next sync sample, at least 1 when tleft is not negative.
        nstep = (int) (tleft / pri + 1.0);
    }

    private void applyFilter (int nReps, double inStep)
    {
        float[] filter;
        double inReadPos;
        long ltemp, lInBase = inBase;
        int offset, outOff = (int) (outWriteP - outBase) * outFPS;
        float rsum, qsum, temp1;
        double temp2;
        for (int ii=0; ii<nReps; ++ii)  // don't forget to fix inReadP and outWriteP
        {
            // Each output's position is computed from the saved start, not summed step by step.
            inReadPos = inReadP + inStep * ii;
            ltemp = (long) inReadPos;
            // The integer part gives the window start, as a float offset from the inBuffer base.
            offset = (int) (ltemp - lInBase) * inFPS;
            // The fraction picks the filter row, e.g. 0.3 of 2048 rows gives row 614 for the
            // default table.
            filter = filterBuffer[(int) (nInterps * (inReadPos - ltemp) + round)];
            rsum = 0;
            qsum = 0;
            if (cxFilter)
            {
                if (inFPS == 2)
                {
                    // Complex filter and complex input: a complex multiply-accumulate over
                    // interleaved re/im pairs.
                    for (int jj=0; jj<nTaps; ++jj)
                    {
                        rsum += inBuffer[offset + jj * 2] * filter[jj * 2] - inBuffer[offset + jj * 2 + 1] * filter[jj * 2 + 1];
                        qsum += inBuffer[offset + jj * 2] * filter[jj * 2 + 1] + inBuffer[offset + jj * 2 + 1] * filter[jj * 2];
                    }
                }
                else
                {
                    // Complex filter and scalar input: each real sample is weighted by the re and
                    // im tap.
                    for (int jj=0; jj<nTaps; ++jj)
                    {
                        rsum += inBuffer[offset + jj] * filter[jj * 2];
                        qsum += inBuffer[offset + jj] * filter[jj * 2 + 1];
                    }
                }
            }
            else
            {
                if (inFPS == 2)
                {
                    for (int jj=0; jj<nTaps; ++jj)
                    {
                        rsum += inBuffer[offset + jj * 2] * filter[jj];
                        qsum += inBuffer[offset + jj * 2 + 1] * filter[jj];
                    }
                }
                else
                {
                    // Scalar filter and scalar input: qsum stays 0 and is not written, since
                    // outFPS is 1 in this case.
                    for (int jj=0; jj<nTaps; ++jj)
                    {
                        rsum += inBuffer[offset + jj] * filter[jj];
                    }
                }
            }
            // Rotates the output by the running twiddle, then advances the twiddle by one step of
            // the tune oscillator.
            if (tuning)
            {
                temp1 = (float)(rsum * rTuneTwiddle - qsum * qTuneTwiddle);
                qsum = (float) (rsum * qTuneTwiddle + qsum * rTuneTwiddle);
                rsum = temp1;
                temp2 = rTuneTwiddle * rTune - qTuneTwiddle * qTune;
                qTuneTwiddle = rTuneTwiddle * qTune + qTuneTwiddle * rTune;
                rTuneTwiddle = temp2;
            }
            // Output is interleaved re/im when complex.
            outBuffer[outOff++] = rsum;
            if (outFPS == 2)
            {
                outBuffer[outOff++] = qsum;
            }
        }
        // Advances the output count; process advances inReadP by the same number of steps.
        outWriteP += nReps;
    }

    public void setRate (double rate)
    {
        // A zero or negative rate would give a nonsensical or infinite output delta.
        if (rate <= 0)
        {
            throw new MidasException ("Invalid new rate [" + rate + "]");
        }
        newRate = rate;
        outputFile.setXDelta (1.0 / newRate);
        // Input samples advanced per output. E.g. input delta 1e-3 and RATE 2500 give an output
        // delta of 4e-4 and inStep 0.4.
        inStep = outputFile.getXDelta () / inputFile.getXDelta ();
    }

    public void setTune (double tune)
    {
        // Tuning needs a complex output to carry the rotation.
        if (outFPS != 2)
        {
            M.warning ("TUNE switch ignored for real output");
            tuning = false;
        }
        else
        {
            tuning = true;
            // Phase step per output sample is 2*pi*tune*outputDelta; e.g. tune 100 with delta 1e-3
            // rotates 0.2*pi per sample.
            rTune = Math.cos (tune * outputFile.getXDelta () * 2 * Math.PI);
            qTune = Math.sin (tune * outputFile.getXDelta () * 2 * Math.PI);
        }
    }
}
