package nxm.sys.intr;

import java.util.ArrayList;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Keywords;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.Time;

// The Timeline validation intrinsic is used to validate a files TimeLine hack keywords, and optionally generate
// a report, and/or generate a message entry for each TimeLIne entry/hack.
//
// The basic job is to make sure the timeline hack entries are valid based on the following rules.
// 1. the Byte Offsets and the sample times for each entry must always be >= the byte offsets and sample times
//     of the previous entry.
// 2. make sure the Byte Offset value for the first entry, when normalized to a sample offset, is whatever we expect it
//     to be, as per above descriptions. Which is to say:
// No matter what is in the first entry byte offset value, once normalized as a sample offset, the first TC entry should
//     always be offset 1, and once normalized as a sample offset for Opal it should be 0.
//
// All output info is written to files to allow for validating NA files no matter how messed up they are.
//
public class Timelineisvalid extends Intrinsic {
    private DataFile inFile;
    private DataFile outFile;
    private TextFile csvFile;
    private TextFile reportFile;
    private String resultsName;

    private boolean making5000;
    private boolean makingCSV;
    private boolean makingReport;
    private boolean validTimeline;

    private Data outData;  // Data buffer for output 5000 file

    private String rframe = "ECR";
    private double tdelta;
    private double bpe;
    private double tolr;
	private double size;
	private long offset;
    
    private int correctFirstOffset; // use to correct for 0 vs 1 base for sample offsets.

    // Create arraylists to store the 'offset/time' pairs
    private ArrayList<Double> offsets;
    private ArrayList<Time> times;
    private ArrayList<String> timeStrings;

    private static final String BASE_SAMPLE_NAME = "TCSAMPLE_";
    private static final String BASE_TC_WHOLE = "TC_WHOLE_";
    private static final String BASE_TC_FRAC = "TC_FRAC_";
    private static final String DEFAULT_RES_NAME = "TL_VALIDATOR_RESULT";
    private static final int DECIMAL_PLACES = 12; // precision for Time->String

    private static final char timeStrMode = '4';
    private static final char expTimeStrMode = '4';
    private static final char nameMode = '4';
    private static final char noteMode = '6';
    private static final char textType = 'A';

    @Override
    public int open() {
		offsets = new ArrayList<Double>();
		times = new ArrayList<Time>();
		timeStrings = new ArrayList<String>();
		int offNum;  // offset entry number 1,2...
		double offset;
		double whole;
		double frac;
		Time offsetTime; // The time constructed from the 2 timeHack components
		String wholeKey;
		String fracKey;

		validTimeline = true;
		inFile = MA.getDataFile("IN");
		inFile.open();

		Time startTime = inFile.getTimeAtStart();
		tdelta = inFile.getDelta();
		bpe = inFile.getBPE(); // used to convert bytes to elem/samp offset

		offNum = 1;
		Object offObj;
		Object wholeObj;
		Object fracObj;

		// Check for a TCSAMPLE_1 keyword to see if we need to extract TC info from the
		// header
		Keywords kw = inFile.getKeywordsObject();
		// A TCSAMPLE_1 keyword selects the per-entry TC keywords; otherwise the TIMELINE header is
		// used.
		offObj = kw.get(BASE_SAMPLE_NAME + offNum);
		if (offObj != null) {
			// 1 / 4.0e9 gives a tolerance of 2.5e-10 seconds.
			tolr = 1.0 / 4.0e+9; // got nothing better to go on.
			correctFirstOffset = 1; // the first byte offset should always resolve to 1 as a sample offset

			// We've found TC info so load the offsets and times and save them in the
			// arraylists
			while (offObj != null) {
				// Get the next-level WHOLE and FRAC keywords
				wholeKey = BASE_TC_WHOLE + offNum;
				wholeObj = kw.get(wholeKey);

				fracKey = BASE_TC_FRAC + offNum;
				fracObj = kw.get(fracKey);

				// Parsing through toString() accepts values stored either as numbers or as
				// strings.
				offset = Double.valueOf(offObj.toString());
				whole = Double.valueOf(wholeObj.toString());
				frac = Double.valueOf(fracObj.toString());

				offsetTime = new Time(whole, frac);

				// Note we're saving offset as a double, since it can exceed MAX_INT.
				offsets.add(offset);
				times.add(offsetTime); // append the TimeObject based on Whole/Frac
				timeStrings.add(offsetTime.toString("STD", DECIMAL_PLACES)); // STD mode

				offNum++;
				offObj = inFile.getKeyWord(BASE_SAMPLE_NAME + offNum);
			}
		} else { // we need to get the TC info from the TimeLine hack
			Data tld = (Data) kw.get("TIMELINE");

			// This path applies even when no TIMELINE keyword exists, leaving the lists empty.
			correctFirstOffset = 0; // the first byte offset should always resolve to 0 as a sample offset
			if (tld != null) { // we've got a timeline so extract the data
				double dtime;
				int j = 0;
				// The first two values are the tdelta (sec/byte, times bpe gives sec/element) and the
				// tolerance; the offset/time pairs follow them.
				tdelta = tld.getD(j++) * bpe;
				tolr = tld.getD(j++);
				// Pair count excluding the two leading values. For example, 8 values gives (8 - 2)
				// / 2 = 3 pairs, and an odd trailing value is dropped.
				int size = (tld.size * tld.spa - 2) / 2;
				for (int i = 0; i < size; i++) {
					// get the offset and convert to element offset
					double byteOff = tld.getD(j++);
					// Byte offsets become element offsets; for example, byte 800 with bpe 8 gives
					// element 100.
					double elemOff = byteOff / bpe;
					offsets.add(elemOff);

					// get the time and add it
					dtime = tld.getD(j++);
					offsetTime = new Time(dtime);
					times.add(offsetTime);
					timeStrings.add(offsetTime.toString("STD", DECIMAL_PLACES)); // STD mode
				}
			}
		}
		
		making5000 = MA.find("OUT");
		if (making5000) { // configure the output 5000 dataFile
			int size = offNum-1;
			outFile = MA.getDataFile("OUT");
			outFile.setComponents("POS/VD/6/5,ENTRY/SL/0/0,ELEM/SD/0/0,TIME/SD/0/0,"
				+"TIMESTR/" + timeStrMode + textType + "/0/0,"
				+"EXP_TIME/SD/0/0,"
				+"EXP_TIMESTR/" + expTimeStrMode + textType + "/0/0,"
				+"ACT_TDELTA/SD/0/0,FILE_TDELTA/SD/0/0,TOLR/SD/0/0,"
				+"NAME/" + nameMode + textType + "/0/0," 
                +"NOTE/" + noteMode + textType + "/0/0");
				outFile.setSize(size);
				outFile.open(2);
			outFile.setTime(startTime);
			outFile.setDelta(tdelta);
			outFile.setReferenceFrame(rframe);
			// create a buffer for the outFile.
			outData = outFile.getDataBuffer(1);
		}

		makingCSV = MA.find("CSVOUT");
		if (makingCSV) {
			String csvName = MA.getCS("CSVOUT");
			// Any dot counts as an extension, so "run.1/out" gets no ".csv" appended.
			if (csvName.indexOf('.') == -1) // If the CSV filename did not already
				// include an extension, then append one.
				csvName += ".csv";
			csvFile = new TextFile(M, csvName);
			csvFile.open(2);
			String colNames = "ENTRY,ELEM,TIME,TIMESTR,EXP_TIME,EXP_TIMESTR,ACT_TDELTA,FILE_TDELTA,TOLR,NAME,NOTE";
			csvFile.writeln(colNames);
		}

		if (!offsets.isEmpty() && offsets.get(0) > correctFirstOffset) validTimeline = false;
		makingReport = MA.find("REPORT");
		if (makingReport) {
			reportFile = MA.getTextFile("REPORT");
			reportFile.open(2);
			reportFile.writeln("Timeline Keywords Report for " + inFile.fn);

			// report error if the first entry does not have a byte offset of X
			if (!offsets.isEmpty() && offsets.get(0) > correctFirstOffset) {
				validTimeline = false;
				reportFile.writeln("");
				if (correctFirstOffset == 1) { // using TC keywords
					reportFile.writeln(
						"BAD INITIAL OFFSET: TCSAMPLE_1 should always be 1, but was " + offsets.get(0));
				} else { // using TIMELINE header
					reportFile.writeln(
						"BAD INITIAL OFFSET: TIMELINE(2) should always be 0, but was " + offsets.get(0));
				}
				reportFile.writeln("This indicates a wrapped timeline. Time hacks were "
					+"lost and only the last ones remain.");
				reportFile.writeln("This gives the file a 'start time' of 0, even though 'abscissa start' "
					+"indicates a start time of " 
					+ Time.toString(inFile.getStart(), "STD", DECIMAL_PLACES));
				// Built here so that the message is written after the auto-correct explanation.
				String tdeltaMsg = "    file header tdelta:" + tdelta + ", effective tdelta to first TC entry:"
					+ calcEffectiveDelta(0);
				if (inFile.isAutoCorrectEnabled()) {
					reportFile.writeln("Auto-correction is currently on, so the first element "
						+"will be assigned the abscissa start value");
				} else {
					reportFile.writeln("Auto-correction is currently off, so all the elements up "
					+"to the first time hack will be assigned a time of 0");
					reportFile.writeln("Turn off CoreIO.IOOptionsDisableTimeLineAutoCorrectNoOffset0 "
						+"to enable auto-correct");
				}
				reportFile.writeln(tdeltaMsg);
			}
		}

		resultsName = MA.getS("RESULT", DEFAULT_RES_NAME);
		// A blank RESULT= falls back to the default name so the result is always stored under a
		// usable key.
		if (resultsName.trim().isEmpty()) {
			resultsName = DEFAULT_RES_NAME;
		}
        
        return 0;
    }

    @Override
    public int process() { // loop through all elements generating our comparison strings...
        int status = 0;
        boolean badOffset;
        boolean badTime;
        boolean badEntry;
        // Starting from 0 and time 0 means the first entry is only checked for being non-negative.
        double lastOffset = 0;
        Time lastTime = new Time(0.0);

        double elem;
        Time thisTime;
        double thisOffset;
        double time;
        double effectiveDelta;
        String timeStr;
        Time expectedTime;
        String expTimeStr;
        String name;
        String note;

        // String widths come from the same mode and type characters as the component declarations,
        // so the packed fields and the record layout stay in step.
        int timeStrLen = Data.getBPA(timeStrMode + "" + textType);
        int expTimeStrLen = Data.getBPA(expTimeStrMode + "" + textType);
        int nameLen = Data.getBPA(nameMode + "" + textType);
        int noteLen = Data.getBPA(noteMode + "" + textType);

        for (int i = 0; i < offsets.size(); i++) {
            // Init element specific vars and strings
            thisOffset = offsets.get(i);
            thisTime = times.get(i);

            // validate the current offset
            badOffset = thisOffset < lastOffset;

            // validate the current time
            badTime = thisTime.compareTo(lastTime) < 0;

            badEntry = badOffset || badTime;

            // Entries are 1-based; entry 1 comes from index 0.
            int entry = i + 1; // NA entries are 1 relative
			elem = thisOffset;
            time = thisTime.getSec(); // convert to seconds and let 5k formatter handle
			timeStr = timeStrings.get(i);

            // expectedTime is not used to validate. It is used to generate the expTimeStr
            // for the report columns if making a CSV or 5000 file (or both)
            expectedTime = calcExpectedTime(i);
            expTimeStr = expectedTime.toString(DECIMAL_PLACES);

            effectiveDelta = calcEffectiveDelta(i);

			name = timeStrings.get(i);
            // Double.equals treats NaN as equal to NaN, unlike ==. A NaN effective delta, from 0/0
            // when two entries share offset and time, falls back to the header tdelta.
            note = !(Double.valueOf(effectiveDelta).equals(Double.valueOf(Double.NaN)))   
				? "TC based tdelta:" + effectiveDelta
				: "Header tdelta:" + tdelta;

            // Calc a summary/valid status for all entries
			validTimeline &= !badEntry;
				
			// Report invalid timeline entries
            if(makingReport && badEntry) {
				reportFile.writeln("");
				reportFile.writeln("INVALID TC ENTRY " 
					+ (i+2) + " : Byte offsets and sample times must be >= previous entry");
				reportFile.writeln("    offset[" + (i+1) + "]:" 
					+ lastOffset + " time[" + i + "]" + lastTime);
				reportFile.writeln("    offset[" + (i+2) + "]:"
					+ thisOffset + " time[" + (i+1) + "]" + thisTime);

                if (badOffset) {
                    reportFile.writeln("    INVALID OFFSET");
				}
                if (badTime) {
                    reportFile.writeln("    INVALID TIME");
				}
			}
				
			// Generate 5000 file entries
			if (making5000) {
				// build a 5000 entry for the entry TimeLine info
				outData.packD(0, entry); // Entry
				// Bytes 0-23 hold the three POS doubles (entry, elem, time). ENTRY is an int at
				// 24, so ELEM starts at 28 and TIME at 36.
				outData.packD(8, elem); // Element
				outData.packD(16, time); // Time
				outData.packL(24, entry);
				outData.packD(28, elem);
				outData.packD(36, time);
				
				// timeStr
				outData.packS(44, timeStrLen, timeStr);
				
				// expectedTime
				outData.packD(76, expectedTime.getSec());

				// expTimeStr
				outData.packS(84, expTimeStrLen, expTimeStr);

				// effective tdelta
				outData.packD(116, effectiveDelta);

				// file header tdelta
				outData.packD(124, tdelta);

				// tolerance
				outData.packD(132, tolr);

				// name column, a copy of the timeStr
				outData.packS(140, nameLen, name);

				outData.packS(172, noteLen, note);
				outFile.write(outData);
			}

			// Generate CSV entries
			if (makingCSV) {
                csvFile.write("" + (i+1) + ",");
                csvFile.write("" + thisOffset + ",");
                csvFile.write("" + thisTime.getSec() + ",");
                csvFile.write("" + timeStrings.get(i) + ",");
                csvFile.write("" + expectedTime.getSec() + ",");
                csvFile.write(expectedTime.toString(12) + ",");
                csvFile.write(effectiveDelta + ",");
                csvFile.write(tdelta + ",");
                csvFile.write(tolr + ",");
                csvFile.write(name + ",");
                csvFile.writeln("\"" + note + "\"");
			}

            // Each entry is compared only with the entry immediately before it.
            lastOffset = thisOffset;
            lastTime = thisTime;
            offset++;
        }
		if (offset < size) {
			return status;
		} else {
			return 9;
		}
    }

    // The Expected time is based on the POS, tdelta and the previous TC entry.
    private Time calcExpectedTime(int index) {
        // Index 0 keeps its own time unless its offset exceeds the expected base.
        Time expectedTime = times.get(index);
        double expectedElapsedTime;

        // Special case for the 0 index and the [off == 0] header TimeLine usage
        if (index == 0) {
            if (offsets.get(0) > correctFirstOffset) {
                // the following example expects: expTime[1] = starttime + (offset[1] -
                // correctFirstOffset)*tdelta_from_hdr
                expectedElapsedTime = (offsets.get(index) - correctFirstOffset) * tdelta;
                // For example, an offset of 5 with base 1 and tdelta 0.5 gives abscissa start +
                // 2.0 s.
                expectedTime = Time.add(inFile.getStart(), expectedElapsedTime);
            }
        } else {
            // the following example expects: expTime[3] = time[2] + (offset[3] -
            // offset[2])*tdelta_from_hdr
            expectedElapsedTime = (offsets.get(index) - offsets.get(index - 1)) * tdelta;
            // For example, offsets 100 then 300 with tdelta 0.001 give previous time + 0.2 s.
            expectedTime = Time.add(times.get(index - 1), expectedElapsedTime);
        }
        return expectedTime;
    }

    // Effective tdelta over the segment ending at the given entry.
    private double calcEffectiveDelta(int index) {
        double effectiveDelta = tdelta;
        // expTime[3] = time[2] + (offset[3] - offset[2])*tdelta_from_hdr
        // expTime = time{3] -time[2]) = (offset[3] - offset[2])*tdelta_from_hdr
        // tdelta_effective = (time{3] -time[2]) / (offset[3] - offset[2])
        if (index == 0) {
            // Only a wrapped first entry has a segment to measure; otherwise the header tdelta is
            // returned.
            if (offsets.get(0) > correctFirstOffset) {
				// effective tdelta = (time[1] - starttime)/(offset[1] - correctFirstOffset)
                effectiveDelta = 
					(times.get(index).getSec() - inFile.getStart()) 
					/ (offsets.get(0) - correctFirstOffset);
            }
        } else {
            // For example, 0.2 s over 200 elements gives 0.001. Equal offsets give an infinite or
            // NaN result rather than an exception.
            effectiveDelta = (times.get(index).diff(times.get(index - 1)))
                / (offsets.get(index) - offsets.get(index - 1));
        }
        return effectiveDelta;
    }

	@Override
    public int close() {
        if (inFile != null) {
			inFile.close();
		}
        if (outFile != null) {
			outFile.close();
		}
        if (csvFile != null) {
			csvFile.close();
		}

        if (reportFile != null) {
            // The pass line is written only when no entry or initial offset failed.
            if (validTimeline)
                reportFile.writeln("PASSED TIMELINE VERIFICATION CHECK");
            reportFile.close();
        }

		// The result is stored whether or not any output files were requested.
		MR.putx(resultsName, Boolean.valueOf(validTimeline));
        return 0;
    }

    // Returns a String with the column names for CSV creation
    public static String getCSVColumnNames()
    {      
        // Numeric columns carry L: or D: type prefixes; text columns have none.
        return "COLUMNNAMES=\""
                + "L:ENTRY,"
                + "D:ELEM,"
                + "D:TIME,"
                + "TIMESTR,"
                + "D:EXP_TIME,"
                + "EXP_TIMESTR,"
                + "D:ACT_TDELTA,"
                + "D:FILE_TDELTA,"
                + "D:TOLR,"
                + "NAME,"
                + "NOTE\"";
    }
}
