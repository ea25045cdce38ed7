package nxm.sys.test;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Time;
import nxm.sys.lib.TimeLine;

public class addjitter extends Primitive {

    private DataFile inFile;
    private DataFile outFile;
    private Data data;
    private double jitter;
    private double delta;
    @SuppressWarnings("unused")
    private double tolr;
    private boolean randomJitter;
    private long count;

    /**
     * This primitive will jitter the time at the current timeline entry some distance dt to the
     * left (negative dt) or right (positive dt) of the current Timeline entry time in the
     * Input file such that the new timeline (for the Output file) will have overlapping or
     * back-in-time entries at timeline Entries.
     *
     * The jitter is an exact time (seconds and ns) that an entry appears from its expected time.
     *
     * A nominal jitter of less than delta and greater than tolerance will produce a timeline
     * containing valid entries that may appear out-of-time with the actual elements. A nominal
     * jitter greater than delta and greater than tolerance will give a timeline containing entries
     * whose time is at, or earlier than the previous timeline entry.
     *
     */
    @Override
    public int open() {
        inFile = MA.getDataFile("IN");
        inFile.open(1);
        delta = inFile.getDelta();
        tolr = inFile.getTimeLineTolerance();

        // Call get DataFile with a val of 0 to create a new file object
        outFile = MA.getDataFile("OUT", inFile, 0);

        // Use the same file type as the input file.
        outFile.setDefaultQualifier("TYPE", inFile.getType());
        outFile.open(2);

        // for x001 file types, transfer a full buffer's worth of elements at a time.
        if (outFile.getType() % 1000 == 1) {
            // need to compute the necessary buffer size for transfers.
            xfer = Math.max(1, (int)(bufSize / inFile.getBPE()));
        }
        else {
            // otherwise use a transfer length of 1.
            xfer = 1;
        }
        // /TL overrides the computed length. For x001 files that length is the buffer size in
        // bytes divided by bytes per element, at least 1.
        xfer = MA.getL("/TL", xfer);
        jitter = MA.getD("JITTER", 0.0);
        this.randomJitter = MA.getZ("/RANDOM");
        this.count = 0;

        // create a buffer based on the transfer size
        data = inFile.getDataBuffer(xfer);
        // This only warns. The primitive still runs with the given jitter.
        if (jitter > delta && randomJitter) {
            M.warning("Random jitter mode with max jitter (" + jitter + ") greater than delta (" +
                      delta + ") may result in back-in-time timeline entries");
        }
        return 0;
    }

    @Override
    public int process() {
        /*
          Generate a dt multiplier based on either random jitter (range -1 to 1) or a
          monotonically increasing value (from 0.00 to 0.99) correlated to the element count to get a
          wave-like jitter.
         */
        double jitterMultiplier = ((randomJitter) ? (Math.random()*2.0-1.0) : (0.01*(count%100)));
        double dt = jitterMultiplier * jitter;
        // The time is read before the read call, so it is the time of the first element of this
        // block.
        Time t0 = inFile.getTimeAtCurrent();
        Time t1 = t0.addSec(dt); // adjusted time with jitter

        // count advances on every call, including ones that read nothing, so the wave phase keeps
        // moving.
        int n = inFile.read(data);
        count += 1;
        if (n == 0) {
            return -1;
        }
        else if (n < 0) {
            return 9;
        }

        // there is not necessarily a 1 to 1 correlation of input to output.  It's possible that we
        // could write only a few elements because of a skipped time or other events that
        // can cause the timeline to either overlap or be less accurate.
        outFile.setTimeAt(t1, TimeLine.NotifyInvalidEntry.WARNING); // force what should be valid
        outFile.write(data, n);
        return 0;
    }

    @Override
    public int close() {
        if (inFile != null) {
            inFile.close();
        }
        if (outFile != null) {
            outFile.close();
        }
        return 0;
    }
}
