package nxm.sys.lib;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import nxm.sys.inc.InternalUseOnly;

/**
 * A TimeLine is a time-to-index(offset) data structure (deque). It takes the
 * general form of two aligned ordered circular buffers, one for time
 * measurements and one for offset measurements, and has a limited search
 * capability where one can find an offset from a value of time, or vice versa.
 *
 * <p>
 * A TimeLine is characterized by a size and delta combination. The size of a
 * TimeLine is the number of entries currently held by the TimeLine. A TimeLine
 * allocation is the number of entries declared when the TimeLine was created;
 * negative allocations denote TimeLines that grow as needed. The delta of a
 * TimeLine is the assumed time period representing the number of seconds per
 * byte. The tolerance of a TimeLine is the amount of time discrepancy between
 * what is observed and expected (from the dt) before a new entry is added to
 * the TimeLine.
 *
 * <p>
 * When creating a TimeLine one must specify a delta (dt); optionally also an
 * alloc (tll) and tolerance (tlt). The default tolerance value (tlt=0.1)
 * tolerates a 1/10 of a second deviation of the observed time from the expected
 * time (calculated using the dt) before recording a new entry.
 *
 * <p>
 * When searching by offset, an offset value is specified and there are three
 * possible outcomes of the search: 1) If a time entry exists, the time value
 * for the given offset is returned; 2) If an entry in the TimeLine is surpassed
 * by the specified offset, it is assumed there is continuous time (within
 * tolerance). A time value calculated from the last logged TimeLine entry and
 * the specified offset value with respect to the assumed data rate is returned;
 * and 3) If the specified offset is before the first entry in the TimeLine, the
 * default starting time (epoch) of Jan 1, 1950 is returned.
 *
 * <p>
 * As a time value may span multiple offsets, time-to-offset is not a one-to-one
 * mapping, ie. offset = f(time), and thus special logic is required.
 *
 * <p>
 * When searching for offsets by time, the following logic is employed: 1) If the
 * time is at or after the most recent entry, the offset is calculated from that
 * entry with respect to the assumed data rate; 2) Otherwise the latest entry at
 * or before the searched for time (by less than 1e7 seconds) is used, with
 * linear interpolation to the next entry if enabled; and 3) If no such entry
 * exists, an offset of 0 is returned.
 *
 * <p>
 * There are three TimeLine formats - Microsecond (stored as a Data object),
 * Platinum (TIMETAG.* and TIME_* keywords) and Blue (TCSAMPLE_n, TC_WHOLE_n
 * and TC_FRAC_n keywords).
 */
public class TimeLine {

    /**
     * The default allocation size for a typical TimeLine.
     */
    public static final int DEF_ALLOC = 128;

    /**
     * The default allocation size for a high-precision TimeLine. Setting an alloc to a value of -Size
     * will result in an auto resizing TimeLine with a high ceiling of Size entries.
     */
    @InternalUseOnly
    public static final int DEF_HIGH_PRECISION_ALLOC = -4096;

    /**
     * The tolerance used as the default for general TimeLines
     */
    public static final double DEF_TOLERANCE = 0.1;

    /**
     * A tolerance of one microsecond.
     */
    @InternalUseOnly
    public static final double MICROSECOND_TOLERANCE = 1e-6;

    /**
     * A tolerance of a quarter nanosecond, used for Blue TC timelines.
     */
    @InternalUseOnly
    public static final double QUARTER_NANOSECOND_TOLERANCE = 2.5e-10;

    /**
     * Flag used with the setAlloc() method denoting a resizable TimeLine.
     */
    @InternalUseOnly
    public static final int GROW_AS_NEEDED = -1;

    /**
     * Value used in setAlloc() to set the initial buffer size for capped auto-resizable TimeLines.
     * Such TimeLines are initially 25% of max size.
     */
    @InternalUseOnly
    public static final double TC_GROW_TO_RATIO = 0.25;

    /**
     * A regular expression matching all timeline keywords within a data
     * object: TIMELINE, TIMETAG.OFFSET, TIMETAG.TIME, TIMETAG.TIME.UNITS,
     * TIME_DELTA, TIME_EPOCH, TIME_OFFSET, TIME_TICKS, TCSAMPLE_n, TC_WHOLE_n
     * and TC_FRAC_n.
     * It does not try to validate them.
     */
    public static final String TIMELINE_KEYWORD_REGEX = "T((C(" +
            "(SAMPLE_[0-9]+)|" +
            "(_((FRAC|WHOLE)_[0-9]+))" +
            "))|(" +
            "IME(" +
                "LINE|" +
                "(TAG\\.(OFFSET|(TIME(|\\.UNITS))))|" +
                "(_(DELTA" + "|" + "EPOCH|OFFSET|TICKS))" +
            ")))";

    /**
     * The compiled pattern of {@link #TIMELINE_KEYWORD_REGEX}.
     */
    public static final Pattern TIMELINE_KEYWORD_PATTERN = Pattern.compile(TIMELINE_KEYWORD_REGEX);

    /**
     * The maximum allocation size through which a time line will be allowed to grow to.
     */
    @InternalUseOnly
    public static final int DEF_MAX_ALLOC = 1000000;

    private double  offsets[]; // ordered double circular buffer of cumulative byte positions (aka. offsets)
    private Time    times[]; // aligned ordered circular buffer containing associated times
    private int     current; // current index into aformentioed aligned circular buffers
    private int     alloc; // allocation size of circular buffers
    private int     size; // current size of circular buffers
    private double  dt; // delta time in sec per byte
    private double  tolr; // time tolerance in sec
    private boolean interp; // interpolate between known times for a given offsets
    private boolean editingEnabled; // can entries be inserted at earlier offsets

    /**
     * Sets behavior for inadvertently inserted invalid timeline entries. Timeline entries will either be ignored, produce a warning or throw an exception.
     */
    @InternalUseOnly
    public static enum NotifyInvalidEntry {
        NONE,
        WARNING,
        EXCEPTION
    }

    /**
     * The static global value equal to the allocation size of all microsecond format TimeLine objects. A -1 value indicates that this TimeLine is to automatically resize as needed.
     */
    private static int usecPrecisionAllocDefault = DEF_ALLOC;

    /**
     * The static global value equal to the assumed allocation size of all high-precision TimeLine objects.
     */
    private static int highPrecisionAllocDefault = DEF_HIGH_PRECISION_ALLOC;

    /**
     * The number of decimal places used when printing times in warnings
     */
    private static final int DP_WARN = 9;

    /**
     * Enumeration used internally to determine the format of this TimeLine.
     */
    enum Format
    {
        MICROSECOND_PRECISION,
        PLATINUM_HIGH_PRECISION,
        BLUE_HIGH_PRECISION
    }
    Format format = Format.MICROSECOND_PRECISION;

    private  boolean timelineHasWrapped = false;

    /**
     * Constructs a default TimeLine as defined by <code>dt</code>(sec/byte).
     */
    public TimeLine(double dt) {
        this(usecPrecisionAllocDefault,dt,DEF_TOLERANCE);
    }

    /**
     * Constructs a TimeLine of alloc <code>tll</code>, delta <code>delta</code>(sec/byte)
     * and tolerance <code>tlt</code>(sec).
     */
    public TimeLine(int tll, double delta, double tlt) {
        current = -1;
        size = 0;
        setAlloc(tll);
        setDelta(delta);
        setTolerance(tlt);
        setEditingEnabled(false);
    }

    /**
     * Sets the <code>usecPrecisionAllocDefault</code> static member variable.
     *
     * @param allocDef - The new default value.
     */
    @InternalUseOnly
    public static void setUsecPrecisionAllocDefault(int allocDef) {
        usecPrecisionAllocDefault = getValidDefault(allocDef);
    }

    private static int getValidDefault(int allocDef)
    {
        // -1 and values below -DEF_ALLOC are valid resizable settings; all other values below 1
        // are raised to 1.
        if(allocDef == GROW_AS_NEEDED)
        {
            return allocDef;
        }
        else if(allocDef < -DEF_ALLOC)
            return allocDef;
        if(allocDef < 1)
        {
            return 1;
        }
        return allocDef;
    }
    /**
     * Returns the current microsecond precision allocation default.
     *
     * @return the current microsecond precision allocation default.
     */
    @InternalUseOnly
    public static int getUsecPrecisionAllocDefault() {
        return usecPrecisionAllocDefault;
    }

    /**
     * Sets the <code>highPrecisionAllocDefault</code> static member variable.
     *
     * @param allocDefault - The new default value.
     */
    @InternalUseOnly
    public static void setHighPrecisionAllocDefault(int allocDefault) {
        highPrecisionAllocDefault = getValidDefault(allocDefault);
    }

    /**
     * Returns the current high precision allocation default.
     *
     * @return the current high precision allocation default.
     */
    @InternalUseOnly
    public static int getHighPrecisionAllocDefault() {
        return highPrecisionAllocDefault;
    }

    /**
     * Returns whether entries may be inserted at offsets earlier than the most recent entry.
     *
     * @return true if inserting earlier entries is enabled.
     */
    public boolean isEditingEnabled() {
        return editingEnabled;
    }

    /**
     * Enables, or disables, inserting entries at offsets earlier than the most recent entry.
     *
     * @param enabled  earlier entries can be inserted or not.
     */
    public void setEditingEnabled(boolean enabled) {
        editingEnabled = enabled;
    }

    /**
     * Interpolation between for a given offset will occur if enabled.
     * @return boolean checking if linear interpolation for given offsets is enabled.
     */
    public boolean getUseInterpolation()  { return interp; }

    /**
     * Interpolation between for a given offset will occur if enabled.
     * @param enabled - enables the linear interpolation for given offsets.
     */
    public void setUseInterpolation(boolean enabled)  { interp = enabled; }

    /**
     * Returns the current dt used by this timeline.
     * @return the current dt (sec/byte) value used by this timeline.
     */
    public double getDelta()  { return dt; }

    /**
     * Sets the dt value used within this timeline.
     * @param dt - new delta value used in timeline. ie. seconds/byte
     */
    public void setDelta(double dt) {
        // zero, infinite and NaN deltas are rejected
        if(Double.isInfinite(dt) || Double.isNaN(dt) || dt == 0) {
            throw new IllegalArgumentException("Invalid TimeLine delta (sec/byte) = " + dt);
        }
        this.dt = dt;
    }

    /**
     * Return the current tolerance of this TimeLine.
     *
     * @return the current tolerance of this TimeLine.
     */
    public double getTolerance() {
        return tolr;
    }

    /**
     * Setter method for tolerance value.
     *
     * @param tolr
     *            new tolerance value.
     */
    public void setTolerance(double tolr) {
        this.tolr = tolr;
    }

    /**
     * Returns size, the number of times and offsets currently managed by this
     * TimeLine.
     *
     * @return the number of times and offsets currently managed by this
     *         TimeLine.
     */
    public int getSize() {
        return size;
    }

    /**
     * Returns current capacity (alloc).
     *
     * @return current capacity (alloc).
     */
    public int getAlloc() {
        return alloc;
    }

    /**
     * Sets the allocation size for this TimeLine as well as the initial
     * allocation size for resizable, auto-managed, TimeLines.
     * @param newCap The new alloc
     * @see #GROW_AS_NEEDED
     */
    public void setAlloc(int newCap)  {
        // alloc keeps the negative setting so that setTimeAt knows to grow, while the buffer
        // starts at DEF_ALLOC or size, whichever is larger.
        if (newCap == GROW_AS_NEEDED) {
            // all resizable TimeLines automatically have a buffer size that will be the standard default alloc (128) at a minimum
            alloc = newCap;
            newCap = Math.max(DEF_ALLOC, size);
            realloc(newCap);
        } else if (newCap < -DEF_ALLOC)  {
            // TimeLines capped as resizable will have an initial size of TC_GROW_TO_RATIO (0.25) of the max size
            alloc = newCap;
            // Example: alloc=-4096 starts with a buffer of max(128, 1024, size) = 1024 entries.
            newCap = Math.max(DEF_ALLOC,Math.max((int)(-newCap * TC_GROW_TO_RATIO), size));
            realloc(newCap);
        }
        else if (newCap < 1) {
            alloc = 1;
            realloc(1);
            Shell.getSharedMidasContext().deprecate(
                "TimeLine: Since NeXtMidas 2.5.0: Use of alloc=" + alloc +
                " is deprecated. Use alloc > 0; or alloc=" + GROW_AS_NEEDED + " for auto.");
        } else {
            alloc = newCap;
            realloc(alloc);
        }
    }

    private void addTimeOffset(Time time, double offset) {
        current++;
        size++;
        // Used only while loading keywords into a buffer allocated to fit; there is no bounds or
        // order check.
        times[current] = time;
        offsets[current] = offset;
    }

    /**
     * Resizes the buffers, keeping the newest entries in oldest-to-newest order. Not thread-safe.
     * @param newCap the new buffer length
     */
    private void realloc(int newCap) {
        double[] oldOffsets = offsets;
        Time[] oldTimes = times;

        if (oldOffsets == null) {
            offsets = new double[newCap];
            times = new Time[newCap];
        } else if (oldOffsets.length != newCap) {
            // copy old entries into new
            offsets = new double[newCap];
            times = new Time[newCap];

            // Both conditions say the entries still sit in oldest-to-newest order from index 0, so
            // a straight copy is enough when growing. Otherwise the entries are unrolled starting
            // just after current.
            boolean noWrap = (size < oldOffsets.length) ||
                                ((current == (oldOffsets.length)));
            // if no [earlier] offsets will be lost & deque has not wrapped
            if (noWrap && (offsets.length > oldOffsets.length)) {
                System.arraycopy(oldOffsets, 0, offsets, 0, oldOffsets.length);
                System.arraycopy(oldTimes, 0, times, 0, oldOffsets.length);
            } else {
                int i, j, k;
                int start = 0;
                if (oldOffsets.length > offsets.length) {
                    // if offsets must be lost, start at earliest remaining offset
                    start = offsets.length - oldOffsets.length;
                }
                for (i=1, j = start; i<=oldOffsets.length; i++) {
                    // get next older entry [indx] to copy into next newer entry
                    k = (current + i) % oldOffsets.length;
                    if (j >= 0) {
                        offsets[j] = oldOffsets[k];
                        times[j]   = oldTimes[k];
                    }
                    j++;
                }
            }
        }
        // Caps size at newCap and sets current to the last copied slot.
        size = Math.min(size, newCap);
        current = size - 1;
    }

    /**
     * Records a time at the given offset. An entry is only stored if the time
     * deviates from the time expected from the most recent entry by more than
     * the tolerance. Invalid entries raise a MidasException. Once the
     * allocation is full, the TimeLine grows (for resizable allocs) or wraps,
     * dropping the oldest entries.
     *
     * @param offset
     *            - the location of the time value within a data file.
     * @param time
     *            - time value to be recorded in time line.
     *
     * @return boolean indicating whether or not an entry was logged in the
     *         TimeLine.
     */
    public boolean setTimeAt(double offset, double time) {
        return setTimeAt(offset, new Time(time), NotifyInvalidEntry.EXCEPTION);
    }

    /**
     * Records a time at the given offset. An entry is only stored if the time
     * deviates from the time expected from the most recent entry by more than
     * the tolerance. Invalid entries raise a MidasException. Once the
     * allocation is full, the TimeLine grows (for resizable allocs) or wraps,
     * dropping the oldest entries.
     *
     * @param offset
     *            - the location of the time value within a data file.
     * @param time
     *            - Time stamp object to be added to the timeline.
     *
     * @return boolean indicating whether or not an entry was logged in the
     *         TimeLine.
     */
    public boolean setTimeAt(double offset, Time time)
    {
        return setTimeAt(offset, time, NotifyInvalidEntry.EXCEPTION);
    }

    /**
     * Records a time at the offset <code>index * dbpe</code>. An entry is only
     * stored if the time deviates from the time expected from the most recent
     * entry by more than the tolerance. Invalid entries raise a MidasException.
     *
     * @param index
     *            - the basic positioning value within a data file.
     * @param dbpe
     *            - the bytes per element, used to convert the index to a
     *            byte offset. eg.(8 for Doubles)
     * @param time
     *            - the time value to set for this offset.
     *
     * @return boolean indicating whether or not an entry was logged in the
     *         TimeLine.
     */
    public boolean setTimeAt(double index, double dbpe, double time) {
        return setTimeAt(index,dbpe,new Time(time),NotifyInvalidEntry.EXCEPTION);
    }
    
    /**
     * Records a time at the offset <code>index * dbpe</code>. An entry is only
     * stored if the time deviates from the time expected from the most recent
     * entry by more than the tolerance. Invalid entries raise a MidasException.
     *
     * @param index
     *            - the basic positioning value within a data file.
     * @param dbpe
     *            - the bytes per element, used to convert the index to a
     *            byte offset. eg.(8 for Doubles)
     * @param time
     *            - Time stamp object to be added to the timeline.
     *
     * @return boolean indicating whether or not an entry was logged in the
     *         TimeLine.
     */
    public boolean setTimeAt(double index, double dbpe, Time time) {
        return setTimeAt(index,dbpe,time,NotifyInvalidEntry.EXCEPTION);
    }


    /**
     * Records a time at the offset <code>index * dbpe</code>. An entry is only
     * stored if the time deviates from the time expected from the most recent
     * entry by more than the tolerance. Invalid entries are reported as given
     * by <code>notifyLevel</code>.
     *
     * @param index
     *            - the basic positioning value within a data file.
     * @param dbpe
     *            - the bytes per element, used to convert the index to a
     *            byte offset. eg.(8 for Doubles)
     * @param time
     *            - Time stamp object to be added to the timeline.
     * @param notifyLevel
     *            - level of notification (@see NotifyInvalidEntry)
     *
     * @return boolean indicating whether or not an entry was logged in the
     *         TimeLine.
     */
    @InternalUseOnly
    public boolean setTimeAt(double index, double dbpe, Time time, NotifyInvalidEntry notifyLevel)
    {
        return setTimeAt(index * dbpe, time, notifyLevel);
    }

    private boolean setTimeAt(double offset, Time time, NotifyInvalidEntry notifyLevel) {
        int i;

        if (time == null || time.getSec() <= 0) { // if no time or the time is not legal
            return false; // no timeline entry stored
        }

        i = current;
        String errorCondition = null;
        if(i>=0)
        {
            // A repeated offset backs i up one slot so that the i++ below lands on the same slot
            // and overwrites the newest entry. This bypasses the tolerance and ordering checks.
            if ( offset == offsets[i]) { // same offset as the most recent timeline entry
                // replace most recent time entry
                i--;
            }
            else
            {
                // terr is the observed time minus the time expected from the newest entry.
                // Example: dt=1e-6, offsets 0 and 1000, newest time 100.0, new time 100.0015 gives
                // terr = 0.0015 - 0.001 = 0.0005, which is within the default tolerance of 0.1, so
                // nothing is stored.
                double terr = time.diff(times[i]) - (offset - offsets[i]) * dt;
                if (Math.abs(terr) <= tolr) // within tolerance of the expected time, no entry needed
                    return false;
                boolean disableErrorMsg = Shell.getMidasContext().io.isOptionSet(CoreIO.IOOptions.SuppressInvalidTimeLineEntryErrors);
                // When i is 0 the buffer may have just wrapped, and offsets[0] can then be older
                // than the entries around it. Without editing enabled, an earlier offset at index
                // 0 is therefore stored rather than rejected.
                if ((offset < offsets[i]) && ((i != 0) || editingEnabled)) // i != 0 is a
                                                                   // short circuit for
                                                                   // circular timeLine
                {   // an earlier offset can occur once the buffer has recorded more entries
                    if (editingEnabled)
                    {
                            return insertEntry(offset, time, notifyLevel);
                    }
                    else
                    {
                        if(!disableErrorMsg)
                        {
                            String notification = "";
                            if(Shell.getMidasContext().io.isOptionSet(CoreIO.IOOptions.DoublePropagateTimelineKeywordsInPipe))
                            {
                                notification = "\n\t- It is recommended to turn off the CoreIO option DoublePropagateTimelineKeywordsInPipe";
                            }
                            errorCondition = "ERROR: Adding in a missed TimeLine entry " +
                                                        "with an earlier offset is currently disabled - Offset - Current:" + offset
                                                        + " Previous:" + offsets[i] + "\n         Time- Current:" + time.toString(DP_WARN)
                                                        + " Previous:" + times[i].toString(DP_WARN)
                                                        + "    Index - " + i + "  thread name:" + Thread.currentThread().getName()
                                                        + notification;
                            reportInvalidEntry(errorCondition, notifyLevel);
                        }
                        return false;
                    }
                }
                else if(offset > offsets[i] && time.diff(times[i]) < 0) // A timeline entry with a greater offset but a smaller time is always an invalid entry
                {
                    if(!disableErrorMsg)
                    {
                        errorCondition = "ERROR: Invalid TimeLine entry that is at later offset, but is back in time - Offset - Current:"
                                + offset + " Previous:" + offsets[i] + "\n         Time- Current:"
                                + time.toString(DP_WARN) + " Previous:" + times[i].toString(DP_WARN)
                                + "    Index - " + i + "  thread name:" + Thread.currentThread().getName();
                        reportInvalidEntry(errorCondition, notifyLevel);
                    }
                }
                else if (terr < -1e7)
                { // disallow spikes back in time of greater than 4 months (not a subset)!
                    if(!disableErrorMsg)
                    {
                        errorCondition = "Skipping probably invalid timeline entry (offset:" + offset + " time:" + time
                                + "), which is more than 4 months back in time with respect to expected time. " +
                                "- Offset - Current:" + offset + " Previous:" + offsets[i] +
                                "\n         Time- Current:" + time.toString(DP_WARN) + " Previous:" +
                                times[i].toString(DP_WARN) + "    Index - " + i
                                + "  thread name:" + Thread.currentThread().getName();
                        reportInvalidEntry(errorCondition, notifyLevel);
                    }
                    return false;
                }
            }
        }
        i++;
        // Reaching the end of the buffer either doubles it (resizable allocs, up to DEF_MAX_ALLOC
        // or -alloc) or wraps to slot 0, overwriting the oldest entry.
        if (i == offsets.length) {
            if (alloc == GROW_AS_NEEDED && (offsets.length < DEF_MAX_ALLOC)) {
                // if in resizable mode: double current allocation up to the max
                int nC = Math.min(offsets.length * 2, DEF_MAX_ALLOC);
                realloc(nC);
            } else if (alloc <= -DEF_ALLOC && (offsets.length < -alloc)) {
                // if in resizable mode: double current allocation up to the absolute value of the alloc
                int nC = Math.min(offsets.length * 2, -alloc);
                realloc(nC);
            } else {
                boolean disableErrorMsg = Shell.getMidasContext().io.isOptionSet(CoreIO.IOOptions.SuppressInvalidTimeLineEntryErrors);
                // The warning is printed on the first wrap only. The flag also tells toData and the
                // keyword writers to start reading at current+1.
                if(!timelineHasWrapped && !disableErrorMsg && notifyLevel != NotifyInvalidEntry.NONE )
                {
                    Shell.warning("This TimeLine buffer is full - wrapping entries (alloc=" + alloc + " i=" + i + // warning about losing entries
                            " thread name:" + Thread.currentThread().getName() + ")");
                }
                timelineHasWrapped = true;
                i = 0;
            }
        }
        offsets[i] = offset;

        // Existing Time slots are refilled in place with fromTime, so the caller's Time object is
        // not kept in the buffer.
        if (times[i] == null) {
            times[i] = new Time(time);
        } else {
            times[i].fromTime(time);
        }

        // After a wrap, i+1 is below size and size stays at the buffer length; before a wrap, size
        // grows by one.
        size = Math.max(i + 1, size);
        current = i;
        return true;
    }

    /**
     * Inserts an entry at an offset earlier than the most recent entry, keeping the buffers ordered.
     *
     * @param offset the offset of the entry
     * @param time the time of the entry
     * @param notifyLevel how invalid entries are reported
     * @return true if the entry was inserted or overwritten
     */
    private boolean insertEntry(double offset, Time time, NotifyInvalidEntry notifyLevel)
    {
        boolean disableErrorMsg = Shell.getMidasContext().io.isOptionSet(CoreIO.IOOptions.SuppressInvalidTimeLineEntryErrors);
        String errorCondition = null;
        //Both use tail if has not wrapped, or both ends if has wrapped.
        boolean haveWrapped = current < size - 1;
        int minOffsetIdx = haveWrapped ? current + 1 : 0;
        int maxOffsetIdx = current;
        // Only strictly interior offsets are accepted. An offset at or past the newest entry must
        // go through the normal append path.
        if( offset  >= offsets[maxOffsetIdx])
        {
            throw new IllegalArgumentException("offset [" + offset + "] >= greatest offset in buffer " + offsets[maxOffsetIdx]);
        }
        if(offset <= offsets[minOffsetIdx])
        {
            if(!disableErrorMsg)
            {
                errorCondition = "Invalid Insertion: where offset <= minimum offset in buffer: " +
                        		"(offset:" + offset + " time:" + time + ") where minimum offset is " + offsets[minOffsetIdx];
                reportInvalidEntry(errorCondition, notifyLevel);
            }
            return false;
        }
        //Find the insertion
        int minSearch = 0, maxSearch = current;
        // After a wrap, offsets between the oldest entry and the end of the array lie in [current + 1,
        // size); otherwise the search runs over [0, current). The upper bound given to
        // binarySearch is exclusive.
        if(haveWrapped && offset <= offsets[size - 1])
        {
            minSearch = current + 1;
            maxSearch = size;
        }

        int insertionPt = Arrays.binarySearch(offsets,minSearch, maxSearch , offset);
        // A negative binarySearch result is -(insertion point) - 1; this converts it back to the
        // insertion point. An exact match means the entry at that offset is overwritten.
        int insertIdx = insertionPt < 0 ? Math.abs(insertionPt) - 1 : insertionPt;
        boolean overwriting = insertIdx == insertionPt;
        // time1Idx and time2Idx are the neighbouring entries. The new time must lie strictly
        // between their times, so time order stays consistent with offset order.
        int time1Idx = insertIdx == 0 ? size - 1 : insertIdx - 1;
        int time2Idx = overwriting ? (insertIdx + 1) % size : insertIdx;
        //Check the time
        if(time.compareTo(times[time1Idx]) > 0 && time.compareTo(times[time2Idx]) < 0)
        {
            if(overwriting)
            {
                // An exact offset match replaces only the time. The caller's Time object is stored
                // by reference here.
                times[insertIdx] = time;
            }
            else
            {
                //If it has not wrapped and the last element is at the end of the buffer,
                //a resize is required (if this option is allowed)
                boolean atEndBuffer = current == offsets.length - 1;
                // An unwrapped, full buffer has no free slot for the shift, so it is grown first
                // where the alloc allows it; otherwise the entry is rejected.
                if( !haveWrapped && atEndBuffer )
                {
                    //Resize if allowed
                    if (alloc == GROW_AS_NEEDED && (offsets.length < DEF_MAX_ALLOC)) {
                        int nC = Math.min(offsets.length * 2, DEF_MAX_ALLOC);
                        realloc(nC);
                    }
                    else if (alloc < -DEF_ALLOC && (offsets.length < -alloc)) {
                        int nC = Math.min(offsets.length * 2, -alloc);
                        realloc(nC);
                    }
                    else
                    {
                        //Can't put it in
                        if(!disableErrorMsg)
                        {
                            errorCondition = "Invalid Insertion: timeline full and is currently an unwrapped valid " +
                                    "timeline - please increase size to insert entry " +
                            		"(offset:" + offset + " time:" + time + ") at index:" + insertIdx;
                            reportInvalidEntry(errorCondition, notifyLevel);
                        }
                        return false;
                    }
                }
                //If it has wrapped then we are sure we can insert into the timeline
                //array will be sorted between [0, insertIdx] and [insertIdx, size]
                boolean insertAtIdxBelowCurrent = insertIdx <= current;
                current++;
                // In a wrapped buffer, an insertion above current needs two shifts. The tail moves
                // right, and the last array element, saved beforehand, goes to slot 0 ahead of the
                // shifted head.
                if(insertAtIdxBelowCurrent)
                {
                    // size only grows while unwrapped. A wrapped buffer stays full and the shift
                    // drops the oldest entry.
                    if(!haveWrapped) size++;
                    timelineInsertShiftRight(offset, time, insertIdx, current);
                }
                else
                {
                    double savedOffset = offsets[size - 1];
                    Time savedTime = times[size - 1];
                    timelineInsertShiftRight(offset, time, insertIdx, offsets.length - 1);
                    timelineInsertShiftRight(savedOffset, savedTime, 0, current);
                }
            }
            return true;
        }
        else
        {
            if(!disableErrorMsg)
            {
                errorCondition = "Invalid Insertion: time is out of range - not adding entry at index " + insertIdx + " for " +
                                            " (offset:" + offset + " time:" + time + ")";
                reportInvalidEntry(errorCondition, notifyLevel);
            }
            return false;
        }
    }

    /**
     * Shifts the entries from insertIdx up to lastIdx one place right and stores the entry at insertIdx.
     *
     * @param offset the offset to store
     * @param time the time to store
     * @param insertIdx the index to store at
     * @param lastIdx the last index that receives a shifted entry
     */
    private void timelineInsertShiftRight(double offset, Time time, int insertIdx, int lastIdx)
    {
        //Note: It is intentional that this method does not update size. In some cases
        //      the position of current and size are already equal. On the shift the replacing
        //      value is put into the array, leaving the current a duplicate of what is already there
        int idx = lastIdx;
        while(idx > insertIdx)
        {
            offsets[idx] = offsets[idx-1];
            times[idx] = times[idx-1];
            --idx;
        }
        //Replace the top entry
        offsets[insertIdx] = offset;
        times[insertIdx] = time;
    }

    /**
     * Reports an invalid entry as a warning or an exception, depending on the notify level.
     *
     * @param errorCondition the message, nothing is reported if null
     * @param notifyLevel how the entry is reported
     */
    private void reportInvalidEntry(String errorCondition, NotifyInvalidEntry notifyLevel)
    {
        if(errorCondition != null)
        {
            switch(notifyLevel)
            {
                case WARNING:
                    Shell.warning(errorCondition);
                    break;
                case EXCEPTION:
                    throw new MidasException(errorCondition);
                default:
            }
        }
    }

    /**
     * Retrieves registered time for an assumed deque ordered set of time & offset
     * pairs stored in the timeline.
     *
     * @param offset
     *            the location of the time pair in within a given file.
     * @param time
     *            Time object to fill in, a new one is created if null.
     *
     * @return Time value at offset requested.
     *         <p>
     *         Will be J1950 epoch if TimeLine is empty or requested offset is
     *         less than offset of first entry.
     */
    public Time getTimeAt(double offset, Time time) {
        int i,j,k;
        double iOffset;
        double add;

        if (time == null) {
    	 	time = new Time();
        }

        i = current;
        if (i < 0) {
            return time.fromJ1950x(0.0, 0.0); // timeline is empty !?!?
        }

        // id most recent time entry
        iOffset = offsets[i];
        // At or after the newest offset, the time is extrapolated from the newest entry. Example:
        // newest entry at offset 1000 with time 50.0 and dt=0.001, offset 1500 gives 50.5.
        if (offset >= iOffset) {
            time.fromTime(times[i]);
            return time.addSec((offset - iOffset) * dt);
        }

        // find starting time for continuously based on historic timeline
        for (j = 0; j < size; j++) {
            k = i;
            // Going below 0 wraps to size-1, which holds the newest pre-wrap slot in a full
            // circular buffer.
            if (--i < 0) {
                i = size - 1;
            }

            iOffset = offsets[i];
            if (offset >= iOffset) {
                time.fromTime(times[i]);
                if (interp && j != 0) { // don't interpolate below starting time
                    // or future entries
                    add = (times[k].diff(time) * (offset - iOffset) / (offsets[k] - iOffset));
                    return time.addSec(add);
                } else {
                    return time.addSec((offset - iOffset) * dt);
                }
            }
        }

        // default return value
        return time.fromJ1950x(0.0, 0.0); // offset is less than any offset in the
        // timeline
    }

    /**
     * Retrieves registered time for an assumed deque ordered set of time & offset
     * pairs stored in the timeline.
     *
     * @param offset
     *            the location of the time pair in within a given file.
     *
     * @return the time in seconds at the specified offset.
     */
    public double getTimeAt(double offset)  {
        Time time = getTimeAt(offset, new Time());
        return time.getSec();
    }

    /**
     * Retrieves the offset at a specified time for an assumed time-ordered deque of
     * time & offset pairs stored in the timeline.
     *
     * @param time
     *            the time of the offset to index lookup.
     *
     * @return offset value at time requested.
     *         <p>
     *         Will be 0 if TimeLine is empty or requested time is less than first
     *         offsets time.
     */
    public double getOffsetAt(double time)  {
        return getOffsetAt(new Time(time));
    }

    /**
     * Retrieves the offset at a specified time for an assumed time-ordered deque of
     * time & offset pairs stored in the timeline.
     *
     * @param time
     *            the time of the offset to index lookup.
     *
     * @return offset value at time requested.
     *         <p>
     *         Will be 0 if TimeLine is empty or requested time is less than first
     *         offsets time.
     */
    public double getOffsetAt(Time time) {
        int i, j, k;
        double tdiff;

        i = current;
        if (i < 0) {
            return 0; // timeline is empty !?!?
        }

        // is most recent time entry
        tdiff = time.diff(times[i]);
        // Times at or after the newest entry are extrapolated with dt and rounded down to a whole
        // offset.
        if (tdiff >= 0) {
            return Math.floor((offsets[i] + (tdiff / dt))); // $FIXME should this
                                                            // offset be rounded
                                                            // down?
        }

        // find starting offset for continuous time based on historic timeline
        for (j = 0; j < size; j++) {
            k = i;
            if (--i < 0) {
                i = size - 1;
            }

            tdiff = time.diff(times[i]);
            // The 1e7 second cap keeps a far older entry from being used for the search time; a
            // match that far back falls through to the next older entry or to 0.
            if (tdiff >= 0 && tdiff < 1e7) {
                // k is the entry after i. When k is the newest entry there is no later entry to
                // interpolate toward, so the offset is projected from entry i with dt instead.
                if (interp && k != current) { // don't interpolate below first
                    // or beyond last entries
                    return Math.floor((offsets[k] - offsets[i])
                        * tdiff
                        / times[k].diff(times[i])
                        + offsets[i]);
                } else {
                    return Math.floor(offsets[i]
                                                   + (tdiff / dt)); // $FIXME should this offset
                    // be rounded down?
                }
            }
        }

        // default return value
        return 0; // time is less than any time in the timeline
    }

    /**
     * Drop entries that are older than a specified offset threshold.
     *
     * @param toOffset
     *            - Earliest allowed offset position threshold for entries to be
     *            kept.
     */
    public void purge(double toOffset)
    {
        int i, j;

        // Zero or negative thresholds purge nothing.
        if (toOffset <= 0) {
            return;
        }

        // find earliest entry to be kept
        for (i = current; i > 0 && offsets[i] > toOffset; i--) {
            ;
        }
        // keep everything if all entries newer than the purge time/offset
        if (i == 0) {
            return;
        }
        // purge entries older than the purge time/offset
        size = current + 1 - i;
        for (j = 0; j < size; j++) {
            offsets[j] = offsets[j + i];
            times[j] = times[j + i];
        }
        // the vacated slots must not share Time objects with the kept ones, which are refilled
        // in place by later entries
        for (j = size; j < size + i; j++) times[j] = null;
        current = size - 1;
    }

    /**
     * Generates a Data object (type "SD") from the current TimeLine: dt as
     * element 0, tolr as element 1, followed by the offset and time (sec) pairs
     * ordered from oldest to newest.
     *
     * @return a SD Data object containing the dt, tolr, and entries of the TimeLine.
     */
    @InternalUseOnly
    public Data toData() {
        int i, j, k;
        int numEntries;
        Data data;

        // The layout is [dt, tolr, off0, t0, off1, t1, ...], so size pairs plus 2 elements. For a
        // wrapped buffer size equals offsets.length, matching numEntries below.
        data = new Data("SD", size * 2 + 2);

        j = 0;
        data.setD(j++, dt);
        data.setD(j++, tolr);

        // Circular deque ordered (oldest to newest) offsets.
        // Set oldest [index] to j'th TimeLine entry
        // and newest, or 1 before that if timeline has wrapped
        i = timelineHasWrapped ? (current + 1) % offsets.length : 0;

        //if the timeline has wrapped, we store alloc total entries, else only current added entries
        numEntries = timelineHasWrapped ? offsets.length : (current + 1);

        for (k = 1; k <= numEntries; k++)
        {
            data.setD((j++), offsets[i]);
            data.setD((j++), times[i].getSec());
            i = (i + 1) % offsets.length;
        }
        return data;
    }

    @InternalUseOnly
    Map<String,Object> toPlatinumKeywords(Time timeEpoch, double timeDelta, double dbpe)
            throws IllegalStateException {
        if (current < 0) {
            throw new IllegalStateException("TimeLine is empty");
        }
        // The epoch is cut to whole seconds, and tick counts and second offsets are measured from
        // that whole-second epoch.
        Time wsecTimeEpoch = new Time(timeEpoch.getWSec());
        Map<String,Object> map = new LinkedHashMap<>();
        // Determine TIME units
        final int units = (timeDelta == 0 ? 1 : 32);

        // Build and populate data objects
        Data offsetData = new Data("SX", size);
        Data timeData = new Data((units==32 ? "SX" : "SD"), size);
        // Circular deque ordered (oldest to newest) offsets.
        // Set oldest [index] to j'th TimeLine entry
        // and newest, or 1 before that if timeline has wrapped
        int i = timelineHasWrapped ? (current + 1) % offsets.length : 0;
        for (int j = 0; j < (timelineHasWrapped ? offsets.length : current + 1); j++)
        {
            // Byte offsets are turned into element indices; any fraction is truncated by the long
            // cast.
            long elemOffset = (long)(offsets[i] / dbpe);
            offsetData.setX(j, elemOffset);
            if (units == 32)  {
                timeData.setNumber(j, times[i].toTimeTicks(wsecTimeEpoch, timeDelta));
            } else if (units == 1)  {
                timeData.setNumber(j, times[i].diff(wsecTimeEpoch));
            }
            i = (i + 1) % offsets.length;
        }

        // Add as keywords
        map.put("TIMETAG.OFFSET",offsetData);
        map.put("TIMETAG.TIME",timeData);
        map.put("TIMETAG.TIME.UNITS",units);
        map.put("TIME_EPOCH", wsecTimeEpoch.toString(10, 0));
        if (units == 32) {
            map.put("TIME_DELTA", timeDelta);
            map.put("TIME_TICKS", 1 / timeDelta);
        }
        return map;
    }


    @InternalUseOnly
    static TimeLine fromPlatinumKeywords(Keywords keywords, double dfDelta, double dbpe) {
        // Retrieve arguments (offsetData, timeData, tunits)
        Object timeDataObj = keywords.get("TIMETAG.TIME");
        Object offsetDataObj = keywords.get("TIMETAG.OFFSET");
        Object timeEpochObj = keywords.get("TIME_EPOCH");

        Double timeDelta = keywords.getD("TIME_DELTA",(Double)null);
        Integer unitsKW = keywords.getUnitsFor("TIMETAG.TIME", null);

        if (!(timeEpochObj instanceof String))  {
            return null;
        }

        // If mangled return null
        if (!(timeDataObj instanceof Data)) {
            return null;
        }
        if (!(offsetDataObj instanceof Data)) {
            return null;
        }
        // if TIME_DELTA is missing, assume seconds
        int units = (timeDelta == null?  1 : 32);
        double tolerance = (timeDelta == null ? dfDelta : timeDelta.doubleValue());
        // Determine/grab timeEpoch;
        Time timeEpoch = null;
        try
        {
            timeEpoch = Time.toTime(timeEpochObj, 10);
        }
        catch(Exception ex)
        {
            Shell.printStackTrace("Invalid value in TIME_EPOCH keyword [" + timeEpochObj + "]!", ex);
            return null;
        }
        if(unitsKW!=null && unitsKW.intValue() != units)
            Shell.warning("Mismatch time units: TIMETAG.TIME.UNIT(S)="+unitsKW+", using time units="+units+" derived from TIME_DELTA keyword");

        Data offsetData = (Data)offsetDataObj;
        Data timeData = (Data)timeDataObj;
        if (offsetData.size != timeData.size) {
            Shell.warning("TIMETAG.OFFSET[" + offsetData.size + "] and TIMETAG.TIME[" + timeData.size
                          + "] MUST have same number of entries (size)");
            return null;
        }

        if( timeData.getSize() > 0 && dbpe <= 0 )
            throw new MidasException("TimeLine.fromPlatinumKeywords dpbe needs to be positive when data elements exist- was:"+dbpe);

        // Build TimeLine
        TimeLine timeline = new TimeLine(timeData.getSize(), (dfDelta / dbpe), tolerance);

        // Loop though data elements, adding to TimeLine
        for (int ii = 0; ii < timeData.getSize(); ii++) {
            Number td = timeData.getNumber(ii);
            Time time = (units == 32 ? new Time(td.longValue(), timeEpoch, timeDelta.doubleValue()) : new Time(timeEpoch).addSec(td.doubleValue()));
            double offset = (offsetData.getNumber(ii).doubleValue() * dbpe);
            // Entries are appended as given, with no tolerance or ordering checks. Out-of-order
            // times are only warned about below.
            timeline.addTimeOffset(time, offset);
            boolean disableErrorMsg = Shell.getMidasContext().io.isOptionSet(CoreIO.IOOptions.SuppressInvalidTimeLineEntryErrors);
            if (ii > 0 && time.diff(timeline.times[ii - 1]) < 0 && !disableErrorMsg)
            {
                double prevOffset = offsetData.getNumber(ii - 1).doubleValue() * dbpe;
                Shell.warning("ERROR: Invalid TimeLine entry that occurs later in the " +
                        "timeline, but is back in time - Offset - Current:" + offset
                             + " Previous:" + prevOffset + "\n         Time- Current:"
                                 + time.toString(DP_WARN) + " Previous:" + timeline.times[ii-1].toString(DP_WARN)
                                 + "    Index - " + ii);
             }
        }

        // Set appropriate format type
        timeline.format = Format.PLATINUM_HIGH_PRECISION;
        return timeline;
    }

    @InternalUseOnly
    Map<String,Object> toBlueTCKeywords(double dbpe) throws IllegalStateException {
        if (current < 0)
        {
            throw new IllegalStateException("TimeLine is empty");
        }
        if(dbpe <= 0)
        {
            throw new MidasException("TimeLine.toBlueTCKeywords dpbe needs to be positive - was:"+dbpe);
        }
        Map<String,Object> map = new LinkedHashMap<>((current + 1) * 3);
        double bluefrac, bluewhole;
        double bluesample;
        int i, j;
        // Circular deque ordered (oldest to newest) offsets.
        // Set oldest [index] to j'th TimeLine entry
        // and newest, or 1 before that if timeline has wrapped
        i = timelineHasWrapped ? (current + 1) % offsets.length : 0;
        //if the timeline has wrapped, we store alloc total entries, else only current added entries
        j = timelineHasWrapped ? offsets.length : current + 1;
        for (int k = 1; k <= j; k++) { // TC entries up to and including the j'th entry - TC keywords use 1-based indexing and sample numbers
            // TC sample numbers are 1-based element indices, so offset 0 becomes sample 1.
            bluesample = offsets[i] / dbpe + 1;
            bluewhole = times[i].getWSec();
            bluefrac = times[i].getFSec();
            map.put("TCSAMPLE_" + k, bluesample);
            map.put("TC_WHOLE_" + k, bluewhole);
            map.put("TC_FRAC_" + k, bluefrac);
            i = (i + 1) % offsets.length;
        }
        return map;
    }

    @InternalUseOnly
    static TimeLine fromBlueTCKeywords(Keywords kw, Time dfTimecode, double dfDelta, double dbpe)
    {
        if (dbpe <= 0) {
            return null;
        }

        Double offset;
        Double wsec, fsec;
        boolean any = false;
        double tolerance =  QUARTER_NANOSECOND_TOLERANCE;
        int numTCEntries = getNumTCEntries(kw);

        // few TC entries fall back to the high-precision alloc default
        if(numTCEntries < DEF_ALLOC) numTCEntries = highPrecisionAllocDefault;
        TimeLine timeline = new TimeLine(numTCEntries, (dfDelta / dbpe), tolerance);
        CoreIO coreIO = Shell.getMidasContext().io;
        boolean enableOffset0AutoCorrect = !coreIO.isOptionSet(CoreIO.IOOptions.DisableTimeLineAutoCorrectNoOffset0Entry)
                && !coreIO.isOptionSet(CoreIO.IOOptions.SameTimelineKeywords);
        if(enableOffset0AutoCorrect)
        {
            // ensure an entry at offset 0
            timeline.setTimeAt(0, dbpe, dfTimecode);
        }
        for (int i = 1; (offset = kw.getD("TCSAMPLE_" + i, null)) != null; i++)
        {
            wsec = kw.getD("TC_WHOLE_" + i, null);
            fsec = kw.getD("TC_FRAC_"  + i, null);
            if (wsec == null)
                throw new MidasException("Invalid BLUE TC keywords, missing TC_WHOLE_" + i);
            if (fsec == null)
                throw new MidasException("Invalid BLUE TC keywords, missing TC_FRAC_"  + i);
            any = true;

            // TC sample numbers are 1-based
            timeline.setTimeAt(offset - 1.0, dbpe, new Time(wsec, fsec), NotifyInvalidEntry.WARNING);
        }

        // Set appropriate format type
        timeline.format = Format.BLUE_HIGH_PRECISION;
        // Returns null when no TCSAMPLE_1 keyword exists, even if the offset 0 entry was seeded.
        return (any ? timeline : null);
    }

    /**
     * Restores this TimeLine from a Data object as generated by toData().
     * If the first stored offset is not zero, an entry at offset 0 with the
     * starting time is added, unless disabled by the CoreIO options.
     *
     * @param data
     *            a data object of type internal format timeline.
     * @param startingTime
     *            the time used for the offset 0 entry.
     */
    @InternalUseOnly
    public void fromData(Data data, Time startingTime) {

        int i, j;
        double time, lastTime;
        double tmax;

        int spa = data.spa;

        // spa is scalars per atom, so data.size*spa is the element count; the first 2 elements are
        // dt and tolr, and the rest are pairs.
        size = (data.size * spa - 2) / 2;
        // Entries past a fixed alloc are dropped; a resizable (negative) alloc gets buffers that
        // fit all entries.
        if (alloc > 0 && size > alloc) {
            size = alloc;
        } else if (size > offsets.length) {
            offsets = new double[size];
            times = new Time[size];
        }

        tmax = 0.0;
        lastTime = 0.0;
        current = -1; // indicates empty TimeLine

        int initIdx = 0;
        CoreIO coreIO = Shell.getMidasContext().io;
        boolean enableOffset0AutoCorrect = !coreIO.isOptionSet(CoreIO.IOOptions.DisableTimeLineAutoCorrectNoOffset0Entry)
                && !coreIO.isOptionSet(CoreIO.IOOptions.SameTimelineKeywords);
        j = 0;
        // Restore dt and tolr
        dt = data.getD(j++);
        tolr = data.getD(j++);
        // A first stored offset other than 0 gets a synthetic offset 0 entry with startingTime.
        // The arrays are grown by one when full so the extra entry fits.
        if(enableOffset0AutoCorrect &&
                data.getD(j) != 0.0 && //First entry missed by timeline
                startingTime.getSec() > 0.0)
        {
            if(offsets.length == size){
                offsets = new double[size + 1];
                times = new Time[size + 1];
            }
            offsets[0] = 0;
            times[0] = startingTime;
            lastTime = startingTime.getSec();
            initIdx = 1;
            size += initIdx;
        }

        // Restore offsets and time entries
        for (i = 0 + initIdx; i < size; i++) {
            offsets[i] = data.getD(j++);
            time = data.getD(j++);
            times[i] = new Time(time);
            boolean disableErrorMsg = Shell.getMidasContext().io.isOptionSet(CoreIO.IOOptions.SuppressInvalidTimeLineEntryErrors);
            if (time < lastTime && !disableErrorMsg)
            {
                Shell.warning("ERROR: Invalid TimeLine entry that occurs later in the " +
                        "timeline, but is back in time - Offset - Current:" + offsets[i]
                             + " Previous:" + offsets[i-1] + "\n         Time- Current:"
                             + times[i].toString(DP_WARN) + " Previous:" + times[i-1].toString(DP_WARN)
                             + "    Index - " + i);
             }
            lastTime = time;
            // current becomes the index of the latest time, which is the newest entry when times
            // are ascending.
            if (time > tmax) {
                tmax = time;
                current = i;
            }
        }

        // Set appropriate format type
        format = (Format.MICROSECOND_PRECISION);

    }

    /***
     * Checks whether the serialized Data object TimeLine starts at the first element,
     * ie. whether its first stored offset (element 2) is zero.
     */
    @InternalUseOnly
    static boolean dataObjectTimelineStartsWithFirstElement(Data data)
    {
        final int positionFirstOffset = 2;
        return (data).getD(positionFirstOffset)== 0.0;
    }

    /**
     * Lists the status of this TimeLine: dt, tolr, alloc and size as well as
     * all entries of the TimeLine.
     */
    @InternalUseOnly
    public String list() {
        return list(3);
    }

    /**
     * Lists the status of this TimeLine: dt, tolr, alloc and size as well as
     * all entries of the TimeLine, with times printed to the given decimal places.
     */
    @InternalUseOnly
    public String list(int decimalPlaces) {
        int i;
        StringBuilder s = new StringBuilder(80+size*(56+decimalPlaces));

        s.append("TimeLine Size=").append(size);
        s.append(" Alloc=").append(alloc);
        s.append(" Delta=").append(dt).append(" (sec/byte)");
        s.append(" Tolr=").append(tolr).append(" (sec)").append('\n');

        for (i = 0; i < size; i++) {
            s.append("Index=").append(i).append(" Off=").append(offsets[i]);
            s.append(" Time=").append(times[i].toString(1, decimalPlaces));
            if ((i == 0) && (offsets[0] != 0)) {
                s.append(" <-- Does not start at beginning of file!");
            }
            s.append('\n');
        }

        // A full buffer that does not start at offset 0 suggests that entries were overwritten by
        // wrapping.
        if ((size == offsets.length) && (offsets[0] != 0)) {
            s.append("WARN: TimeLine is full, some entries may have been discarded. It is likely that").append('\n');
            s.append("WARN: the Delta and Tolerance values do not match the observed data rate.").append('\n');
        }
        return s.toString();
    }

    /**
     * Returns a String describing some common aspects of this TimeLine -
     * such as the dt, tolr, allocation and size. The earliest and latest times
     * are also provided - if entries exist.
     * @return a description of this TimeLine
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("TimeLine Size="+size+" Alloc="+alloc+" Delta="+dt+"(sec/byte) Tolr="+tolr+" (sec)");
        if(size == 0) return sb.toString();
        Time tmin = times[0];
        Time tmax = tmin;
        int decimalPlaces = 3;
        for(int i = 1; i < size; ++i)
        {
            if(times[i].compareTo(tmax) > 0) tmax = times[i];
            if(times[i].compareTo(tmin) < 0) tmin = times[i];
        }
        sb.append("\n From=").append(tmin.toString(1, decimalPlaces));
        sb.append("\n To  =").append(tmax.toString(1, decimalPlaces));
        return sb.toString();
    }

    /**
     * Generates a table from a timeline Object. Takes in one parameter which is
     * the precision of the timeline time value and the bpe. The offsets are
     * generated, the offsets are the keys to the table.
     *
     * @param precision the decimal places of the times
     * @param bpe the bytes per element used to convert offsets to element indices
     * @return table
     */
    @InternalUseOnly(value="since initial version")
    public Table toTable(int precision, double bpe) {
        Table timelineTbl = new Table();
        for (int i = 0; i < size; i++) {
            String offset = String.valueOf((int)(offsets[i] / bpe));
            timelineTbl.put(offset, times[i].toString(precision));
        }
        return timelineTbl;
    }

    /**
     * Gets the times Array of the timeline.
     *
     * @return copied array of times of timeline
     */
    @InternalUseOnly(value="since initial version")
    public Time[] getTimes() {
        return Arrays.copyOf(times, times.length);
    }

    /**
     * Gets the offsets Array of the timeline.
     *
     * @return copied array of offsets of timeline
     */
    @InternalUseOnly(value="since initial version")
    public double[] getOffsets() {
        return Arrays.copyOf(offsets, offsets.length);
    }

    /**
     * Check the Keywords to find how many TCSAMPLE_i values are present.
     * Assumes that they are in monotonically increasing order in the KW file.
     *
     * @param kw    the Keywords to be checked
     * @return      the number of TCSAMPLE_i keys in the Keywords
     */

    public static int getNumTCEntries(Keywords kw)
    {
        String origScope = kw.getScope();
        Keywords.Iterator iter = kw.iterator("EXT");
        // The default TCSAMPLE_0 gives 0 entries when no TCSAMPLE_ key exists.
        String last = "TCSAMPLE_0";
        int numEntries = 0;
        int numKeys = 0;
        try
        {
            while (iter.hasNext())
            {
                Keywords.Key k = iter.next();
                String name = k.name;

                if (name.startsWith("TCSAMPLE_"))
                {
                    last = name;
                    numKeys++;
                }
            }
            String lastEntry = last.substring(9);
            // Taking the smaller of the last index and the key count guards against gaps in the
            // numbering. A non-numeric suffix throws and leaves 0.
            numEntries = Math.min(Integer.valueOf(lastEntry), numKeys);
        }
        catch(RuntimeException e)
        {}
        // The iterator may change the keyword scope, so the original scope is restored on every
        // path.
        kw.setScope(origScope);
        return numEntries;
    }
}
