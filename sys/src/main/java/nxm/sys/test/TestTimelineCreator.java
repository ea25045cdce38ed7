package nxm.sys.test;

import java.util.Iterator;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import nxm.sys.lib.TimeLine;

/**
 * Objects of this class will create a Timeline to match various specifications.
 */
@InternalUseOnly("Since 3.7.2 creation")
public class TestTimelineCreator {

    private TestTimelineCreator() {}

    /**
     * Create a timeline by element offsets by elements creating separate entries of equal time
     * separation. A single element offset is used as the entry interval; more than one are used
     * as the explicit offsets.
     */
    public static TimeLine timelineByElement(int alloc, double delta, int bpe, Time startTime, double adjustment, int numElements, int...elemOffsets) {
        // Tolerance is half the per-entry adjustment, so each adjustment is twice the tolerance.
        // For example, an adjustment of 0.2 gives a tolerance of 0.1.
        double tolerance = Math.abs(adjustment)/2;
        Time currentTime = new Time(startTime); // shouldn't change starting time
        TimeLine timeline = new TimeLine(alloc, delta, tolerance);
        // With no elemOffsets the array stays empty and the timeline gets no entries.
        int[] offsets = new int[0];
        if (elemOffsets.length == 1) {
            int entryInterval = elemOffsets[0];
            // A single value is an interval. For example, an interval of 10 with numElements 35
            // gives offsets 0, 10, 20 and 30.
            offsets = createSetOffsets(entryInterval, numElements);
        }
        else if (elemOffsets.length > 1) {
            offsets = elemOffsets;
        }
        addTimeLineEntries(timeline, currentTime,  0 /*last offset*/, offsets, delta, bpe, adjustment);
        return timeline;
    }

    /**
     * Create and return a TimeLine object from explicitly defined element offsets and times.
     * @param delta double sampling interval
     * @param bpe int bytes per element
     * @param elemTimeTable Table of key: value pairs, where key is a String representing of element
     *                      offset and value is a String representing a Time
     * @return TimeLine.
     */
    public static TimeLine timelineFromTable(double delta, int bpe, Table elemTimeTable) {
        TimeLine timeline = new TimeLine(-1, delta, 0.0);
        Iterator iterator = elemTimeTable.iterator();
        while (iterator.hasNext()) {
            // Keys must parse as ints, or Integer.parseInt throws. Entries are set in the table's
            // iteration order.
            String offset = (String)iterator.next();
            int off = Integer.parseInt(offset);
            Time timelineEntry = new Time(elemTimeTable.getString(offset));
            timeline.setTimeAt(off, bpe, timelineEntry);
        }
        return timeline;
    }

    /**
     * Create and return a TimeLine object from explicitly defined element offsets and Time objects.
     * This is functionally equivalent to <code>timelineFromTable</code> but using 2 equal-sized
     * arrays of offsets and times instead of a Table.
     */
    public static TimeLine timelineFromArrays(int alloc, double delta, int bpe, double[] offsets, Time[] times) {
        // The lengths are checked before the timeline is built, so a mismatch sets no entries.
        if (offsets.length != times.length) {
            throw new IllegalArgumentException("must have equal # of offsets & times");
        }
        TimeLine timeline = new TimeLine(alloc, delta, 0.0);
        for (int i = 0; i < offsets.length; i++) {
            timeline.setTimeAt(offsets[i], bpe, times[i]);
        }
        return timeline;
    }

    /**
     * Create and return a TimeLine object with Bad offset values based on an entry interval.
     * The last two offsets are swapped to simulate a non-monotonic offset
     */
    public static TimeLine timelineBadOffset(double delta, int bpe, Time startTime, int numElements, int entryInterval) {
        TimeLine timeline = new TimeLine(-1, delta, 0.1);
        Time currentTime = new Time(startTime); // shouldn't change starting time
        // This caps the timeline at 128 entries. For example, an interval of 10 limits offsets to
        // below 1280 even when numElements is larger.
        int maxOffset = Math.min(numElements, entryInterval*128);
        int[] offsets = createSetOffsets(entryInterval, maxOffset);
        // Offsets 0, 10, 20, 30 become 0, 10, 30, 20. At 20 the offset decreases, so
        // addTimeLineEntries gives it the same time as offset 30.
        if (offsets.length >= 2){ // swap the last two offsets
            int lastOffset = offsets[offsets.length-1];
            int nextLastOffset = offsets[offsets.length-2];
            offsets[offsets.length-1] = nextLastOffset;
            offsets[offsets.length-2] = lastOffset;
            // The adjustment is 1.1 times the 0.1 tolerance, 0.11 s, so every step's added time
            // exceeds the tolerance.
            double adjustment = 0.1*1.1;
            addTimeLineEntries(timeline, currentTime, 0, offsets, delta, bpe, adjustment);
            return timeline;
        }
        else throw new MidasException("Not enough elements in file to create Bad Offset Timeline " +
                "based on entry interval");
        
    }

    /**
     * Create and return a Timeline object with one Bad-in-Time entry based on entry interval;
     * The last-but-one entry time is set earlier than the previous entry time by the adjustment.
     * The result is a TimeLine containing an entry with a time that is earlier than time
     * at the previous entry.
     * @param delta double sampling interval
     * @param bpe int bytes per element
     * @param startTime Time object defining the initial time appearing in the timeline wrapper file
     * @param numElements int number of elements to model data
     * @param entryInterval int number of elements that correspond to each TimeLine entry to create
     * @return TimeLine object
     */
    public static TimeLine timelineBadTime(double delta, int bpe, Time startTime, int numElements, int entryInterval) {
        TimeLine timeline = new TimeLine(-1, delta, 0.1);
        Time currentTime = new Time(startTime); // shouldn't change starting time
        int maxOffset = Math.min(numElements, entryInterval*128);
        int[] offsets = createSetOffsets(entryInterval, maxOffset);
        if (offsets.length < 2) {
            throw new MidasException("Not enough elements in file to create Bad Time Timeline " +
                    "based on entry interval");
        }
        double adjustment = 0.1*1.1;
        // Throws if there are fewer than two offsets.
        int[] subOffsets = new int[offsets.length-2];
        System.arraycopy(offsets, 0, subOffsets, 0, offsets.length-2);
        // add initial array without last 2 entries,
        addTimeLineEntries(timeline, currentTime, 0, subOffsets, delta, bpe, adjustment);

        // add entry with time that is earlier than the previous time
        Time badTime = Time.add(currentTime, -adjustment);
        // add bad time at last-but-one entry
        int idxLastOffset = offsets.length-1;
        // currentTime now holds the time at the last offset in subOffsets. addTimeLineEntries
        // advanced this copy, and startTime is unchanged. badTime is 0.11 s before it.
        timeline.setTimeAt(offsets[idxLastOffset-1], bpe, badTime, TimeLine.NotifyInvalidEntry.WARNING);
        // The span starts at the last offset in subOffsets, or at offset 0 when subOffsets is
        // empty. For example, with offsets 0..50 by 10 it spans 50-30 = 20 elements of
        // delta*bpe seconds each.
        double deltaSec = ((offsets[idxLastOffset]-(subOffsets.length > 0 ? subOffsets[subOffsets.length-1] : 0))*delta*bpe);
        // addSec changes currentTime in place. The final entry is therefore measured from the last
        // good entry, skipping the bad one.
        currentTime.addSec(deltaSec+adjustment);
        // add final good time entry.
        timeline.setTimeAt(offsets[idxLastOffset], bpe, currentTime, TimeLine.NotifyInvalidEntry.WARNING);

        return timeline;
    }

    /**
     * Create and return a Timeline object with one Suspect-in-Time entry based on entry interval;
     * The last-but-one entry time is exactly the same as the previous time entry.
     * @param delta double sampling interval
     * @param bpe int bytes per element
     * @param startTime Time object defining the initial time appearing in the timeline wrapper file
     * @param numElements int number of elements to model data
     * @param entryInterval int number of elements that correspond to each TimeLine entry to create
     * @return TimeLine object
     */
    public static TimeLine timelineSuspectTime(double delta, int bpe, Time startTime, int numElements, int entryInterval) {
        // This only warns. The timeline is still built. The check uses delta*entryInterval without
        // bpe.
        if (delta*entryInterval <= 1e7) {
            Shell.warning("Cannot creat suspect timeline unless delta*entryInterval > 1e7");
        }
        TimeLine timeline = new TimeLine(-1, delta, 0.1);
        Time currentTime = new Time(startTime); // shouldn't change starting time
        int maxOffset = Math.min(numElements, entryInterval*128);
        int[] offsets = createSetOffsets(entryInterval, maxOffset);
        if (offsets.length < 2){
            throw new MidasException("Not enough elements in file to create Bad Time Timeline " +
                    "based on entry interval");
        }
        double adjustment = 0.1*1.1;
        int[] subOffsets = new int[offsets.length-2];
        System.arraycopy(offsets, 0, subOffsets, 0, offsets.length-2);
        // add initial array without last 2 entries,
        addTimeLineEntries(timeline, currentTime, 0, subOffsets, delta, bpe, adjustment);

        // add last-but-one entry at the same Time as the previous entry
        int idxLastOffset = offsets.length-1;
        // This reuses the time of the last offset in subOffsets, so no time passes across that
        // interval.
        timeline.setTimeAt(offsets[idxLastOffset-1], bpe, currentTime, TimeLine.NotifyInvalidEntry.WARNING);
        // As in timelineBadTime, the final time advances from
        // the last good entry.
        double deltaSec = ((offsets[idxLastOffset]-(subOffsets.length > 0 ? subOffsets[subOffsets.length-1] : 0))*delta*bpe);
        currentTime.addSec(deltaSec+adjustment);
        // add final good time entry.
        timeline.setTimeAt(offsets[idxLastOffset], bpe, currentTime, TimeLine.NotifyInvalidEntry.WARNING);

        return timeline;
    }

    /**
     * Create a fixed size timeline with a default tolerance of 0.1 sec.
     * <br>See: timelineFixedSize(double delta, int bpe, Time startTime, int numElements,
     * int entryInterval, int size, double tolr)
     */
    public static TimeLine timelineFixedSize(double delta, int bpe, Time startTime, int numElements, int entryInterval, int size) {
        return timelineFixedSize(delta, bpe, startTime, numElements, entryInterval, size, 0.10);
    }

    /**
     * Create a fixed-size timeline, where size is the desired size of the timeline and tolr is the
     * desired tolerance. Entries are placed at every entryInterval elements.
     */
    public static TimeLine timelineFixedSize(double delta, int bpe, Time startTime, int numElements, int entryInterval, int size, double tolr) {
        TimeLine timeline = new TimeLine(-1, delta, tolr);
        Time currentTime = new Time(startTime); // shouldn't change starting time
        // For example, size 5 with an interval of 10 gives maxOffset 50 and offsets 0, 10, 20, 30,
        // 40, which is five entries.
        int maxOffset = size*entryInterval;
        if (maxOffset > numElements) {
            throw new MidasException("Note enough elements to have " + size +
                    " entries at every other element");
        }
        int[] offsets = createSetOffsets(entryInterval, maxOffset);
        // The adjustment is 1.1 times the tolerance, for example 0.11 s for the default 0.1, so
        // each entry drifts past the tolerance.
        double adjustment = tolr*1.1;
        addTimeLineEntries(timeline, currentTime, 0, offsets, delta, bpe, adjustment);
        return timeline;
    }

    /**
     * This will allow an int[] array to be created via test scripts using $t getarray where TCL
     * can't handle using new too easily.
     * @param size int size of array to create
     * @return int[] array of size specified.
     */
    public static int[] getIntArray(int size) {
        return new int[size];
    }

    /**
     * Creates an int[] array representing element offsets starting at 0 based on the specifed
     * entry interval. All multiples of the entry interval below the max offset are included.
     * @param entryInterval int number of elements that correspond to each TimeLine entry
     * @param maxOffset int upper bound (exclusive) of the offsets
     * @return int[] array of offsets.
     */
    static int[] createSetOffsets(int entryInterval, int maxOffset) {
        // The count matches the number of loop passes. For example, 35/10 rounds up to 4 for
        // offsets 0, 10, 20, 30. A maxOffset of 0 gives an empty array. entryInterval must be
        // positive.
        int numOffsets = (int)Math.ceil((double)maxOffset/(double)entryInterval);
        int[] offsets = new int[numOffsets];
        int idx = 0;
        int thisOffset = 0;
        while (thisOffset < maxOffset) {
            offsets[idx] = thisOffset;
            thisOffset += entryInterval;
            idx++;
        }
        return offsets;
    }

    /**
     * Add entries to the TimeLine object from an array of element offsets and times
     * @param timeline TimeLine object to set entries
     * @param lastOffsetTime Time at starting offset value <code>lastOffset</code>
     * @param lastOffset int starting offset value.
     * @param offsets int[] array of subsequent offsets.
     * @param delta double sampling interval of correspondiong data file
     * @param bpe int bytes per element of corresponding data file
     * @param adjustment double delta adjustment in seconds, e.g., 1e-6 or -1e-6
     */
    static void addTimeLineEntries(TimeLine timeline, Time lastOffsetTime, int lastOffset, int[] offsets, double delta, int bpe, double adjustment) {
        // add an increasing array of timeline entries at the corresponding increasing element
        // offsets, adding the adjustment to the time advanced since the previous entry.
        for (int offset : offsets) {
            // For example, 10 elements with delta 0.001 and bpe 1 give 0.01 s, and the adjustment
            // is added to that.
            double deltaSec = (offset-lastOffset)*delta*bpe;
            // Because lastOffset starts at 0 in every caller, the entry at offset 0 gets the
            // unadjusted start time.
            if (deltaSec > 0) { // time only advances when the offset increases
                lastOffsetTime.addSec(deltaSec+adjustment);
            }
            // lastOffsetTime is advanced in place, so the caller's Time ends at the last entry's
            // time. Callers pass a copy of startTime.
            timeline.setTimeAt(offset, bpe, lastOffsetTime, TimeLine.NotifyInvalidEntry.WARNING);
            lastOffset = offset;
        }
    }
}
