package nxm.sys.intr;

import java.text.ParseException;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.MFormat;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Time;

/**
 * TIME intrinsic processes one or more time parameters, 
 * does a conversion or arithmetic operation and outputs the resulting time.
 */
public class Timex extends Intrinsic 
{
	public final static double SECS_IN_DAY = 86400.0;
	
	/** Argument index of input Time. **/
	private static final int ARG_INPUT_TIME = 1;

	
	/**
	 * Sets, processes or returns time.
	 * <DL>
	 * <DT><B>TIME [P1] [arg2] [arg3] ... [/PREC=n] [/INFMT=fmt] [/FMT=fmt]</B></DT>
	 * <DD>where P1 is the input time (parsed with /INFMT if given). The time
	 * starts out as the current time.<p>
	 *
	 * Positional arguments may be one of these special labels:<br>
	 * 		NOW - leaves the time unchanged<br>
	 * 		DAY - floors the time to the start of the day<br>
	 * 		SSM - takes the time modulo one day<br>
	 * 		TERM, TERMINAL - outputs the time to the terminal<br>
	 * Any other positional label after the first stores the time (formatted
	 * with /FMT if given) in the result of that name.<p>
	 *
	 * Keyword arguments that modify the time:<br>
	 * 		INFILE=file - sets the time from the file's time code<br>
	 * 		INACQ=file - sets the time from the file's acquisition date<br>
	 * 		INQUAD=file - sets the time from the file's quadwords<br>
	 * 		ROUND=sec - rounds the time to the given number of seconds<br>
	 * Keyword arguments that write the time:<br>
	 * 		FILE=file - writes the time code to the file<br>
	 * 		ACQ=file - writes the acquisition date to the file<br>
	 * 		QUAD=file - writes the quadwords to the file<br>
	 * Any other keyword is a time key whose value is stored in the result
	 * named by its label (SEC, JUL, Y and FN are aliases for MJS, JD, YEAR
	 * and TOFILENAME).
	 * </DD>
	 *
	 * <DT><B>Qualifiers:</B></DT>
	 * 	<DD><B>INFMT=&lt;text&gt;</B> - input time format</DD>
	 * 	<DD><B>FMT=&lt;text&gt;</B> - output time format</DD>
	 * 	<DD><B>PREC=n</B> - number of decimals to display</DD>
	 * </DL>
	 * If nothing else produced output, the time is written to the terminal.
	 */
	public int process()
	{
		int dp = MA.getL("/PREC", -1);
		String inFmt = MA.getS("/INFMT", null);
		String outFmt = MA.getS("/FMT", null);
		
		// Every run starts from the current time, so a call with no arguments, or with only labels
		// such as DAY or SSM, works on now rather than on a parsed input.
		Time time = Time.currentTime();
		boolean hasOutput = false;
	    for (int n = 1; n <=  MA.numberOf(); n++) {
	        String key = MA.getKey(n);
	        String label = MA.getU(n);
	        boolean handled = true;
	        // Only the first argument can be read as the input time; later positional labels other
	        // than the special words are treated as result names that receive the formatted time.
	        if (key.equals("TIME") || key.equals("P" + n)) {
	            if (label.equals("NOW")) {
	                // leaves the time unchanged
	            } else if (label.equals("DAY")) {
	                // Floors to a multiple of 86400 seconds, so the time is moved back to midnight
	                // of its own day.
	                time.floor(86400);
	            } else if (label.equals("SSM")) {
	                // Keeps only the seconds since midnight: a time of one day plus 3600 seconds
	                // becomes 3600.
	                time.modulo(86400);
	            } else if (label.equals("TERM")) {
	                M.println("Time = " + time);
	                hasOutput = true;
	            } else if (label.equals("TERMINAL")) {
	                M.println("Time = " + time);
	                hasOutput = true;
	            } else if (n == ARG_INPUT_TIME) {
	                time = getInputTime(inFmt, time);
	            } else {
	                // The value from this call is assigned back to outFmt, so every later label
	                // and the implicit write use the adjusted format, not the raw /FMT text.
	                outFmt = time.createHighPrecisionSimpleDateFormat(outFmt);
	                MFormat outFormat =
	                        (outFmt == null ? null : MFormat.getDateFormatFor(outFmt, dp));
	                // With no usable format the Time object itself is stored, so the result keeps
	                // its type and is not turned into a string.
	                if (outFormat == null) {
	                    MR.put(label, time);
	                    hasOutput = true;
	                } else {
	                    MR.put(label, outFormat.format(time));
	                    hasOutput = true;
	                }
	            }
	        } else if (key.equals("INFILE")) {
	            // Each input file is opened, read once and closed before the next argument is
	            // handled, so INFILE, INACQ and INQUAD given more than once are applied in
	            // argument order and the last one wins.
	            DataFile hcb = MA.getDataFile("INFILE");
	            hcb.open();
	            time.fromTimeCode(hcb);
	            hcb.close();
	        } else if (key.equals("INACQ")) {
	            DataFile hcb = MA.getDataFile("INACQ");
	            hcb.open();
	            time.fromAcqDate(hcb);
	            hcb.close();
	        } else if (key.equals("INQUAD")) {
	            DataFile hcb = MA.getDataFile("INQUAD");
	            hcb.open();
	            time.fromQuadwords(hcb);
	            hcb.close();
	        } else if (key.equals("ROUND")) {
	            double sec = MA.getD("ROUND");
	            time.round(sec);
	        } else {
	            handled = false;
	        }
	        if (!handled) {
	            // Any keyword not handled above counts as output, even when it only writes to a
	            // file, so the implicit terminal write is skipped.
	            hasOutput = true;
	            if (n == ARG_INPUT_TIME) {
	                // If the first slot holds FILE, ACQ or QUAD, the message suggests the matching
	                // IN form as the input keyword.
	                String hint = ("FILE,ACQ,QUAD".indexOf(key) >= 0) 
	                        ? "- Try IN" + key : "";
	                M.error("Need an input parameter in 1st slot " + hint);
	            } else if (key.equals("FILE")) {
	                DataFile hcb = MA.getDataFile("FILE");
	                // The file is opened with mode 3 here, not the plain open() used for the input
	                // files above.
	                hcb.open(3);
	                time.toTimeCode(hcb);
	                hcb.close();
	            } else if (key.equals("ACQ")) {
	                DataFile hcb = MA.getDataFile("ACQ");
	                hcb.open(3);
	                time.toAcqDate(hcb);
	                hcb.close();
	            } else if (key.equals("QUAD")) {
	                DataFile hcb = MA.getDataFile("QUAD");
	                hcb.open(3);
	                time.toQuadwords(hcb);
	                hcb.close();
	            } else {
	                // These short names are mapped to the key names that KeyObject resolves.
	                if (key.equals("SEC")) {
	                    key = "MJS";
	                } else if (key.equals("JUL")) {
	                    key = "JD";
	                } else if (key.equals("Y")) {
	                    key = "YEAR";
	                } else if (key.equals("FN")) {
	                    key = "TOFILENAME";
	                }
	                Object obj = KeyObject.getKey(time, key);
	                if (obj == null) {
	                    M.error("Illegal time key: " + key + "=" + label);
	                }
	                MR.put(label, obj);
	            }
	        }
	    }
	    // Printed only when no label, keyword or file write produced output.
	    if (!hasOutput) {
	        // Implicit write
            outFmt = time.createHighPrecisionSimpleDateFormat(outFmt);
	        MFormat outFormat =
	                (outFmt == null ? null : MFormat.getDateFormatFor(outFmt, dp));

	        if (outFormat == null) {
	            M.println("Time = " + time.toString(dp));
	        } else {
	            M.println("Time = " + outFormat.format(time));
	        }
	    }
		
		
		// The value 9 is returned on every path through this method.
		return 9;
	}

	/**
	 * Parses the time using the given format.
	 * @param fmt the format to parse with
	 * @param str value to be parsed
	 * @return A Time object
	 */
    private Time parseTime(MFormat fmt, String str) {
        try {
            // A null Time from the conversion is raised as a parse failure, the same as a
            // ParseException, so callers never get a null back.
            Time t = Time.toTime(fmt.parseObject(str));
            if (t == null) {
                throw new MidasException("Unable to parse '" + str
                        + "' using " + fmt + ".");
            } else {
                return t;
            }
        } catch (ParseException e) {
            throw new MidasException("Unable to parse '" + str + "': "
                    + e.getMessage(), e);
        }
    }

    /**
     * Gets the input time from the first argument. If a format was specified
     * to the Intrinsic then it is used. Otherwise the argument is read
     * as a time directly.
     * @param inFmt format specified; null if none
     * @param time the default time
     * @return A Time object
     */
    private Time getInputTime(String inFmt, Time time) {
        // Takes the raw text of the first argument so that a custom /INFMT can parse it directly.
        String inTimeArg = MA.getRaw(MA.getKey(ARG_INPUT_TIME));
        if (inFmt != null) {
            time = new Time(inTimeArg, inFmt);
        } else {
            time = MA.getTime(ARG_INPUT_TIME);
        }
        return time;
    }

}
