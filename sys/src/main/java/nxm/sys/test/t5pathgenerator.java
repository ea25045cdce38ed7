/*
 * Generates a stream of synthetic moving-point records and writes them to an output data file
 * until a configured record count is reached. open reads the switches, picks one of three movement
 * models (a random wander, a flight that circles and lands, or a straight run between two points),
 * builds the record layout and opens the file. Each process call advances the position and packs
 * records in that same layout, optionally paced against real time, and close releases the file. A
 * static running flag ties close to a background thread that resetPlot starts to redraw random
 * circles on a plot.
 */
package nxm.sys.test;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import nxm.sys.libg.Feature;
import nxm.sys.prim.plot;

public class t5pathgenerator extends Primitive
{
    private DataFile outFile;
    /**
     * Buffer for a single record, reused for every write; process fills it at fixed byte offsets.
     */
    private Data outData;

    private boolean rt;
    private String rframe;
    private double tdelta;
    /**
     * Earliest time at which the next batch may be written under real-time pacing; zero means no
     * batch has been written yet.
     */
    private double tnext;
    /**
     * Upper limit on records written; once offset reaches it, process returns 9 and writes nothing
     * more.
     */
    private double size;
    /**
     * Count of records written so far; also the numeric suffix of each record's name and the
     * selector for varied notes.
     */
    private long offset;

    // loop variables
    private double alt = 0, lat = 0, lon = 0;
    // trajectory variables
    private double altStart = 0, latStart = 0, lonStart = 0;
    private double altDest = 0, latDest = 0, lonDest = 0;
    /**
     * Added to the start point each time a flight or trajectory finishes, so the next pass begins
     * in a new area.
     */
    private double altShift = 0, latShift = 0, lonShift = 0;
    private double altDelta = 0, latDelta = 0, lonDelta = 0;
    /**
     * Offsets from the first flight, kept so every later flight after a shift has the same heading
     * and distance from its new start.
     */
    private double origLatDelta = 0, origLonDelta = 0;
    // landing variables
    private boolean landing = false;
    private int landingPt = 0;
    /**
     * Flat array of lat,lon pairs: the circling points followed by the landing points; landingPt
     * counts pairs already replayed.
     */
    private double[] landingPattern;

    // path types
    private static final int SNAKE = 1, FLIGHT = 2, TRAJECTORY = 3;
    private int pathType;
    private byte color;
    private String directColor, namePrefix;
    private boolean noFlags, timeField, noEllipse, ellipsoid, rotate, xyzData;
    private String noteModeType = "";
    /**
     * noteMode is the first character of /NOTEMODETYPE and noteType is 'Z' or 'A'; both are passed
     * to Data.getSPA and Data.getBPS to size the note field.
     */
    private char noteMode = '0', noteType='A'; 
    private static final String NOTE_A = "note_", NOTE_B = "info_";
    private String note = "", noteA = "", noteB = "";
    private double timeAdjustment = 0;
    private boolean outOfBounds;
    /**
     * Volatile because close writes it while the thread started by resetPlot reads it in its loop.
     */
    private static volatile boolean running;

    private int pointRepeat = 0;
    private static final int NUM_POINT_REPEATS = 5;
    private static final int NUM_FLIGHT_INCREMENTS = 250;
    private static final int NUM_TRAJECTORY_INCREMENTS = 50;

    private double pathAddAlt;
    private double pathAddLat;
    private double pathAddLon;
    /**
     * Static, so setVaryNote affects every instance at once.
     */
    private static boolean varyNote = false;

    /**
     * Cycles 0,1,2,3 when /ROTATE is set; each of the first three values rotates about one axis
     * and 3 gives no rotation.
     */
    private int ellipsoidIdx = 0;

    public int open()
    {
        size = MA.getD("ELEM", 32768.);
        rframe = MA.getS("RF", "ECR");
        rt = MA.getState("/RT");
        tdelta = 1. / MA.getD("/RATE", 1.);
        // xfer is the number of records written per process call that is not held back by pacing.
        xfer = MA.getL("/TL", 1);
        tnext = 0.;
        outFile = MA.getDataFile("OUT");
        color = (byte) MA.getB("/COLOR", Byte.valueOf("2"));
        namePrefix = MA.getS("/NAME", "POINT");
        // Names are packed into a 16-character field as prefix + "_" + offset, so the prefix is
        // capped at 7 characters.
        if (namePrefix.length() > 7)
            namePrefix = namePrefix.substring(0, 7);

        directColor = MA.getS("/DIRECTCOLOR");

        noteModeType = MA.getS("/NOTEMODETYPE", "0A");
            noteMode = noteModeType.charAt(0);
            if (noteModeType.length() > 1 && noteModeType.charAt(1) == 'Z')
                noteType = 'Z';
        // Notes are only built for listed mode characters; otherwise noteA stays empty and both
        // the NOTE component and its packing are left out.
        if (noteMode != -1 && ("SCVQMTA".indexOf(noteMode) >= 0 || "123456789X".indexOf(noteMode) >= 0))
        {
            // Create notes if necessary
            createNoteA();
            createNoteB();
        }

        // In case a start time is specified
        String timeString = MA.getS("/STARTTIME", "");
        Time startTime = Time.currentTime();
        if (!timeString.isEmpty())
        {
            startTime = new Time(timeString);
            // Seconds between now and the requested start; process subtracts it so the TIME values
            // and pacing run from the requested start instead of the wall clock.
            timeAdjustment = Time.currentTime().getSec() - startTime.getSec();
        }

        // Now choose a path generator based on what parameters were supplied
        alt = altStart = MA.getD("/ALT_START", 0.);
        // Start and destination fall back to random points away from the poles and the date line.
        lat = latStart = MA.getD("/LAT_START", randomLat());
        lon = lonStart = MA.getD("/LON_START", randomLon());
        altDest = MA.getD("/ALT_DEST", 0.);
        latDest = MA.getD("/LAT_DEST", randomLat());
        lonDest = MA.getD("/LON_DEST", randomLon());
        altShift = MA.getD("/ALT_SHIFT", 0.);
        latShift = MA.getD("/LAT_SHIFT", 0.);
        lonShift = MA.getD("/LON_SHIFT", 0.);

        if (MA.getState("/SNAKE"))
        {
            pathType = SNAKE;
            // The wander direction is fixed at ±0.5 degree per axis and later scaled by a random
            // factor on each move.
            pathAddLat = Math.random() > 0.5 ? 0.5 : -0.5;
            pathAddLon = Math.random() > 0.5 ? 0.5 : -0.5;
        }
        else if (MA.getState("/FLIGHT"))
        {
            pathType = FLIGHT;
            // Circle of radius 3 around the destination for 1 to 10 eighths of a turn, then 20
            // steps into the centre.
            landingPattern = circlingToLanding(20, (int) (Math.random() * 10 + 1), 3, latDest, lonDest);
            // The flight aims at the first circling point, not at the destination itself.
            origLatDelta = latDelta = landingPattern[0] - latStart;
            origLonDelta = lonDelta = landingPattern[1] - lonStart;
            setCurrentTrajectory(NUM_FLIGHT_INCREMENTS);
        }
        else if (MA.getState("/TRAJECTORY"))
        {
            pathType = TRAJECTORY;

            xyzData = MA.getState("/XYZ");
            // If XYZ data is being created, no reference frame
            if (xyzData)
                rframe = "NONE";

            altDelta = altDest - altStart;
            latDelta = latDest - latStart;
            lonDelta = lonDest - lonStart;

            // Steps per pass; because each step is scaled by a random factor in [0,1), a pass
            // takes about twice this many moves on average.
            int increments = MA.getL("/INCR", NUM_TRAJECTORY_INCREMENTS);
            setCurrentTrajectory(increments);
        }
        else
        {
            pathType = SNAKE;
            pathAddLat = Math.random() > 0.5 ? 0.5 : -0.5;
            pathAddLon = Math.random() > 0.5 ? 0.5 : -0.5;
        }

        noEllipse = MA.getState("/NOELLIPSE");

        ellipsoid = MA.getState("/ELLIPSOID");

        if (ellipsoid)
        {
            rotate = MA.getState("/ROTATE");
        }

        noFlags = MA.getState("/NOFLAGS");
        timeField = MA.getState("/TIME");
        outOfBounds = MA.getState("/OUTOFBOUNDS");

        // Component string parts
        String ellipseComponent = noEllipse ? "" : ",ELPS/VD/0/0";
        String ellipsoidComponent = !ellipsoid ? "" : ",ELLIPSOID/6D/0/0";
        String colorComponent = directColor == "" ? "" : ",COLOR/2A/0/0";
        String flagComponent = noFlags ? "" : ",FLAG/8B/0/0";
        // Note field width in the layout uses noteMode and noteType as the component's format,
        // matching the length packed in process.
        String noteComponent = noteA.isEmpty() ? "" : ",NOTE/" + noteMode + "" + noteType + "/0/0";
        String timeComponent = !timeField ? "" : ",TIME/SD/0/0";

        // Construct and set components
        outFile.setComponents(
                "POS/VD/6/5" + ellipseComponent + ellipsoidComponent + ",NAME/2A/0/0" + colorComponent + flagComponent
                        + noteComponent + timeComponent);
        // Set other outfile parameters
        outFile.setSize(size);
        outFile.open(2);
        outFile.setTime(startTime);
        outFile.setDelta(tdelta);
        outFile.setReferenceFrame(rframe);

        // Get empty data buffer from that outFile
        outData = outFile.getDataBuffer(1);

        return 0;
    }

    private void setCurrentTrajectory(int increments)
    {
        // Per-move step on each axis; e.g. a latitude delta of 10 over 50 increments gives 0.2
        // degree per move.
        pathAddAlt = (altDelta / increments);
        pathAddLat = (latDelta / increments);
        pathAddLon = (lonDelta / increments);
    }

    public int process()
    {
        int status = 0;
        // Current time shifted back by timeAdjustment, so a given /STARTTIME makes time run from
        // that start.
        double time = Time.current() - (timeAdjustment);
        // if real time throttled and tnext not yet passed
        if (rt && time < tnext)
        {
            // Nothing is written this call; -1 is returned unless the record limit is already
            // reached.
            status = -1;
        }
        else
        {
            for (int i = 0; i < xfer && offset < size; i++)
            {
                // If path type is SNAKE
                if (pathType == SNAKE)
                {
                    // For the purposes of being recorded at the same Lat/Lon many times before changing so Replay
                    // won't go too fast or too slow.
                    pointRepeat = (pointRepeat + 1) % NUM_POINT_REPEATS;

                    // Only increment Lat and Lon when pointRepeat hits 0
                    if (pointRepeat == 0)
                    {
                        lat += (pathAddLat * Math.random());
                        lon += (pathAddLon * Math.random());
                    }                                  
                    // At a pole the latitude is clamped and the wander direction reversed, so the
                    // path bounces instead of wrapping.
                    if (lat > 90)
                    {
                        lat = 90;
                        pathAddLat = -pathAddLat;
                    }
                    else if (lat < -90)
                    {
                        lat = -90;
                        pathAddLat = -pathAddLat;
                    }

                    // Longitude wraps around: passing 180 jumps to -180 and the reverse.
                    if (lon > 180)
                        lon = -180;
                    else if (lon < -180)
                        lon = 180;
                }
                else if (pathType == FLIGHT)
                {
                    pointRepeat = (pointRepeat + 1) % NUM_POINT_REPEATS;

                    if (pointRepeat == 0)
                    {
                        lat += pathAddLat;
                        lon += pathAddLon;

                        // Arrival is tested separately per axis in the direction of travel;
                        // passing the first circling point on either axis starts the landing.
                        boolean reachedLat = pathAddLat > 0 ? lat >= landingPattern[0] : lat <= landingPattern[0];
                        boolean reachedLon = pathAddLon > 0 ? lon >= landingPattern[1] : lon <= landingPattern[1];

                        if (landing)
                        {
                            // While landing, the position is replaced by the next pattern point,
                            // overriding the step added just above.
                            lat = landingPattern[landingPt * 2];
                            lon = landingPattern[landingPt * 2 + 1];
                            landingPt++;

                            // After the last landing point, which is the destination, the flight
                            // restarts from a shifted start with a fresh random pattern.
                            if (landingPt * 2 >= landingPattern.length)
                            {
                                // Shift the start and destination points
                                lat = latStart = incrementWithWrap(latStart, latShift, -90, 90);
                                // incrementWithWrap on longitude uses the range -180..540, a width
                                // of 720.
                                lon = lonStart = incrementWithWrap(lonStart, lonShift, -180, 540);

                                latDest = latStart + origLatDelta;
                                lonDest = lonStart + origLonDelta;

                                // Now make a new landing pattern based on the new lat and lon
                                landingPattern = circlingToLanding(20, (int) (Math.random() * 15 + 1), 3, latDest,
                                        lonDest);
                                latDelta = landingPattern[0] - latStart;
                                lonDelta = landingPattern[1] - lonStart;

                                setCurrentTrajectory(NUM_FLIGHT_INCREMENTS);

                                landing = false;
                                landingPt = 0;
                            }
                        }
                        else if (reachedLon || reachedLat)
                        {
                            landing = true;
                            landingPt = 0;
                        }
                    }
                }
                // If path type is TRAJECTORY
                else
                {
                    pointRepeat = (pointRepeat + 1) % NUM_POINT_REPEATS;

                    if (pointRepeat == 0)
                    {
                        // Each axis gets its own random fraction of the step, so the path wanders
                        // around the straight line and may reach one axis before the other.
                        alt += (pathAddAlt * Math.random());
                        lat += (pathAddLat * Math.random());
                        lon += (pathAddLon * Math.random());

                        boolean reachedLat = pathAddLat > 0 ? lat > latDest : lat < latDest;
                        boolean reachedLon = pathAddLon > 0 ? lon > lonDest : lon < lonDest;

                        // Passing the destination on either axis ends the pass; the start jumps by
                        // the shift values and the destination keeps the same offset from it.
                        if (reachedLon || reachedLat)
                        {
                            if (!xyzData)
                            {
                                // Shift the start and destination points to the new area
                                alt = altStart += altShift;
                                lat = latStart = incrementWithWrap(latStart, latShift, -90, 90);
                                lon = lonStart = incrementWithWrap(lonStart, lonShift, -180, 540);
                            }
                            else
                            {
                                alt = altStart += altShift;
                                lat = latStart += latShift;
                                lon = lonStart += lonShift;
                            }
                            // Uses the original deltas, so every pass covers the same displacement
                            // from its new start.
                            altDest = altStart + altDelta;
                            latDest = latStart + latDelta;
                            lonDest = lonStart + lonDelta;
                        }
                    }
                }

                // Write buffer. Must write componenets in the same order as defined when created.
                // Write position
                outData.packD(0, alt);
                // Position fills bytes 0-23 as alt, lat, lon; every later field's byte offset
                // depends on which optional components are in the layout built by open.
                outData.packD(8, lat);
                outData.packD(16, lon);
                int byteOff = 24;

                // If ellipse is included
                if (!noEllipse)
                {
                    // Fixed ellipse values; the whole record must follow the component order set
                    // in open or fields will be read at the wrong offsets.
                    outData.packD(24, 30000.0);
                    outData.packD(32, 7000.0);
                    outData.packD(40, 45.0);
                    byteOff += 24;
                }

                if (ellipsoid)
                {
                    // If rotate, iterate rotation values, else they are all 0
                    double rotX = 0, rotY = 0, rotZ = 0;
                    if (rotate)
                    {
                        // Only the axis matching ellipsoidIdx gets a nonzero angle, e.g. index 1
                        // gives rotY 25 with rotX and rotZ 0.
                        rotX = ellipsoidIdx == 0 ? 45 : 0;
                        rotY = ellipsoidIdx == 1 ? 25 : 0;
                        rotZ = ellipsoidIdx == 2 ? 60 : 0;
                        // Iterate index for next time
                        ellipsoidIdx = ++ellipsoidIdx % 4;
                    }
                    
                    outData.packD(byteOff, 100000.0);
                    outData.packD(byteOff + 8, 500000.0);
                    outData.packD(byteOff + 16, 250000.0);
                    outData.packD(byteOff + 24, rotX);
                    outData.packD(byteOff + 32, rotY);
                    outData.packD(byteOff + 40, rotZ);
                    byteOff += 48;
                }

                // e.g. prefix POINT and offset 42 give POINT_42 in the 16-character NAME field.
                outData.packS(byteOff, 16, namePrefix + "_" + offset);
                byteOff += 16;
                if (directColor != "")
                {
                    outData.packS(byteOff, 16, directColor);
                    byteOff += 16;
                }
                if (!noFlags)
                {
                    // Eight flag bytes matching the FLAG/8B component; the third carries the
                    // /COLOR value.
                    outData.packB(byteOff++, (byte) 0);
                    outData.packB(byteOff++, (byte) 0);
                    outData.packB(byteOff++, color);
                    outData.packB(byteOff++, (byte) 2);
                    outData.packB(byteOff++, Byte.valueOf("-9"));
                    outData.packB(byteOff++, (byte) 1);
                    outData.packB(byteOff++, (byte) 4);
                    outData.packB(byteOff++, (byte) 4);
                }
                if (!noteA.isEmpty())
                {
                    // Note width in bytes is elements per atom for noteMode times bytes per
                    // element for noteType, the same size as the NOTE component in the layout.
                    int len = Data.getSPA(noteMode) * Data.getBPS(noteType);
                    // With varyNote set, every record whose offset is a multiple of 3 carries
                    // noteB instead of noteA.
                    if (varyNote && offset % 3 == 0)
                    {
                        note = noteB;
                    }
                    else
                    {
                        note = noteA;
                    }
                    outData.packS(byteOff, len, note);
                    byteOff += len;
                }
                if (timeField)
                {
                    outData.packD(byteOff, time);
                    byteOff += 8;
                }

                outFile.write(outData);
                // Incremented after the write, so the first record is named with suffix 0.
                offset++;
            }

            // The first batch sets the schedule from now; later batches advance it by one interval
            // per record written, so drift does not accumulate.
            if (tnext == 0)
                tnext = time + tdelta;
            else
                tnext += (tdelta * xfer);
        }
        // 9 once the record limit is reached; otherwise 0 after writing or -1 when pacing held it
        // back.
        return offset < size ? status : 9;
    }

    /**
     * Returns the value from addition or subtraction of the 2 parameters, using wrapping.
     * 
     * @param initialValue      the value that will be incremented or decremented
     * @param increment         the value that will be added or subtracted
     * @param minVal            the minimum value
     * @param maxVal            the maximum value
     * @return                  the sum of the 2 parameters, wrapped into the range
     */
    private double incrementWithWrap(double initialValue, double increment, double minVal, double maxVal)
    {
        // Wraps only once, so the result lands in range when the increment is no wider than the
        // range; e.g. 85 + 10 in -90..90 gives 95, then 95 - 180 = -85.
        double result = initialValue + increment;
        if (result < minVal)
            result += (maxVal - minVal);
        if (result > maxVal)
            result -= (maxVal - minVal);
        return result;
    }

    public int close()
    {
        if (outFile != null)
            outFile.close();
        // Clearing this ends the loop in any thread started by resetPlot.
        running = false;
        return 0;
    }

    public static void resetPlot(final plot plot, final int sleep)
    {
        // Set before the thread starts so its loop does not exit at once; it runs until close
        // clears the flag.
        running = true;
        final int waitTime = sleep * 1000;
        Thread t = new Thread((new Runnable()
        {
            public void run()
            {
                long start = System.currentTimeMillis();
                int factorX = 1;
                int factorY = 1;

                // The loop polls the clock continuously and only acts when more than waitTime
                // milliseconds have passed since the last redraw.
                while (running)
                {
                    // Only add and clear features every sleep seconds
                    if (System.currentTimeMillis() - start > waitTime)
                    {
                        Table feat = new Table();
                        Table line = new Table();
                        line.put("Color", "RED");
                        feat.put("NAME", "FEAT" + start);
                        feat.put("TYPE", "Circle");
                        feat.put("LINE", line);
                        // X is flipped in sign on every redraw and Y when the timestamp is even,
                        // so circles spread over the four quadrants.
                        feat.put("X", Math.random() * 180 * factorX);
                        feat.put("Y", Math.random() * 90 * factorY);
                        feat.put("DX", Math.random() * 20);
                        // Existing plot data is cleared before each new circle, so only one
                        // generated circle is shown at a time.
                        plot.MP.clearData();
                        if (start % 2 == 0)
                            factorY *= -1;
                        plot.MP.addFeature(new Feature(feat));
                        factorX *= -1;
                        start = System.currentTimeMillis();
                    }
                }
            }
        }));
        t.start();
    }

    private void createNoteA()
    {
        int atypeMultiplier;
        if (noteType == 'Z')
            atypeMultiplier = 32;
        else
            atypeMultiplier = 1;
        // Number of labels to build: elements per atom for noteMode, times 32 when the note type
        // is 'Z'.
        int repeats = Data.getSPA(noteMode) * atypeMultiplier;
        for (int i = 1; i <= repeats; i++)
        {
            // Labels are the prefix plus the last digit of the index, separated by two spaces;
            // e.g. 3 repeats give note_1  note_2  note_3 after trimming.
            noteA = noteA + NOTE_A + i % 10 + "  ";
        }
        // Drops the trailing two spaces; Math.max keeps an empty result from giving a negative
        // index when repeats is zero.
        noteA = noteA.substring(0, Math.max(noteA.length() - 2, 0));
    }

    private void createNoteB()
    {
        int atypeMultiplier;
        if (noteType == 'Z')
            atypeMultiplier = 32;
        else
            atypeMultiplier = 1;
        int repeats = Data.getSPA(noteMode) * atypeMultiplier;
        for (int i = 1; i <= repeats; i++)
        {
            // Same construction as createNoteA with the info_ prefix, so both notes have the same
            // length.
            noteB = noteB + NOTE_B + i % 10 + "  ";
        }
        noteB = noteB.substring(0, Math.max(noteB.length() - 2, 0));
    }

    public static void setVaryNote(boolean varyNote)
    {
        // Static setter, so it changes note variation for every running instance.
        t5pathgenerator.varyNote = varyNote;
    }

    public static double randomLon()
    {
        // Uniform in [-177.5, 177.5).
        return Math.random() * 355 - 177.5;
    }

    public static double randomLat()
    {
        // Uniform in [-87.5, 87.5).
        return Math.random() * 175 - 87.5;
    }
    
    private double[] circlingToLanding(int num8thOfPass, int num8thOfPasses, double radius, double latCtr, double lonCtr)
    {
        double lastLat, lastLon;
        int landingPoints = num8thOfPass;
        // num8thOfPass points make one eighth of a circle and num8thOfPasses counts eighths; e.g.
        // 20 and 4 give 80 points covering half a turn.
        int totalCirclingPts = num8thOfPass * num8thOfPasses;
        int ptsPerCircle = num8thOfPass * 8;
        // Two doubles per point: circling points plus num8thOfPass landing points.
        double[] latLonPts = new double[(totalCirclingPts + landingPoints) * 2];

        // Add each circling point to the array
        int p = 0;
        lastLat = latCtr;
        lastLon = lonCtr;
        for (int i = 0; i < totalCirclingPts; i++)
        {
            // Angle rises by 360/ptsPerCircle degrees per point (2.25 for 160 points), starting at
            // angle 0, which is radius north of the centre.
            double angle = Math.toRadians(((double) i / ptsPerCircle) * 360);
            latLonPts[p++] = lastLat = latCtr + (Math.cos(angle) * radius);
            latLonPts[p++] = lastLon = lonCtr + (Math.sin(angle) * radius);
        }

        // Now add landing points
        double latLandingInc = (latCtr - lastLat) / landingPoints;
        double lonLandingInc = (lonCtr - lastLon) / landingPoints;
        for (int i = 0; i < landingPoints; i++)
        {
            latLonPts[p++] = lastLat += latLandingInc;
            latLonPts[p++] = lastLon += lonLandingInc;
        }

        return latLonPts;
    }
}
