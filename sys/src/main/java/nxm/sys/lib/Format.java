package nxm.sys.lib;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.Arrays;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.Units;

/**
 * Object containing format information, inherits from <tt>DecimalFormat</tt>.
 * A Format object is equivalent to a Midas data format specifier (excluding length).
 * e.g. <tt>Format fmt = new Format("##.####");</tt>
 */
public class Format extends DecimalFormat {
	private static final long serialVersionUID = 5256251046960840573L;

	private String pattern;		// user-specified pattern
	private String units = "";	// format units (ALS1 compatibility only)
	private transient FieldPosition fp = new FieldPosition(0);
	private int fones;			// number of "ones" digits
	private int ones;			// position of "ones" digit in formatted string
	private int exp;			// exponent decoded from last formatted string
	private int imult;
	private int digitSel;
	private double mult = 1;
	private char cmult = ' ';
	private boolean isSelected, hms, dms, sdf;
	private int dpHMS;          // number of fractional digits for H:M:S.SS.. patterns
    private String sdfDisplayPattern;
	private char[] SDF_NEEDS_2 = new char[] {'H','K','L','Y','d','h','k','m','s','y'};
	private char SDF_NEEDS_3 = 'D';
/**
 * Constructor method
 */
public Format() { super(); }
public Format(String pat) {
	this();
	setFormat(pat);
}

/** Set the pattern of the format.
@param pattern the pattern */
public void setFormat(String pattern) {
	this.pattern = pattern;
	// Each S after the dot in "HH:MM:SS.SSS" is one fractional digit, so dpHMS here is 3.
	boolean hmsWithFSec = pattern.matches("HH:MM:SS\\.[S]+");
	hms = hmsWithFSec || pattern.equals("HH:MM:SS");
	if (hmsWithFSec)
	    dpHMS = pattern.length() - pattern.indexOf('.') - 1;
	dms = pattern.equals("DMS");
	sdf = pattern.startsWith("SDF:");
	if(sdf) pattern = fixSDF(pattern);
	// fones is the index of the decimal point, or one past the last '#' or, failing that, the last
	// '0', as a fallback.
	fones = pattern.indexOf('.');		// fractional position exists
	if(fones < 0) fones = pattern.lastIndexOf('#') + 1;
	if(fones <= 0) fones = pattern.lastIndexOf('0') + 1;
	// The '?' position becomes imult, the slot later replaced by the SI multiplier character.
	// Because 0 means no slot, a '?' at index 0 is not used as one.
	imult = pattern.indexOf('?');	// exp position exists
	if(imult >= 0) pattern = pattern.replace('?',' ');
	if(imult < 0) imult = 0;
	// HMS and DMS patterns are not DecimalFormat patterns, so applying them would throw.
	if(!hms && !dms) applyPattern(pattern);
	int space = pattern.lastIndexOf(' ');
	if(space >= 0) units = pattern.substring(space+1);
}

private String fixSDF(String pattern) {
    int maxFracSec = 0;
    int currFracSec = 0;
    // remove the time zone letters Z, z and X
    pattern = pattern.replaceAll("Z", "");
    pattern = pattern.replaceAll("z", "");
    pattern = pattern.replaceAll("X", "");
    pattern = pattern.trim();
    // Scanning starts after the "SDF:" prefix. Each single letter listed in SDF_NEEDS_2 is doubled
    // and each single 'D' is tripled; i skips the run that was added.
    for (int i = 4; i < pattern.length(); i++) {
	char c = pattern.charAt(i);
	// binarySearch requires SDF_NEEDS_2 to be kept in sorted order.
	boolean needsTwo = Arrays.binarySearch(SDF_NEEDS_2, c) >= 0;
	int numCharRemaining = pattern.length() - 1 - i;
	if (c == 'S') {
	    currFracSec++;
	    maxFracSec = Math.max(maxFracSec, currFracSec);
	} else if (needsTwo) {
	    if (numCharRemaining == 0) {
		pattern = pattern + c;
	    } else if (pattern.charAt(i + 1) != c) {
		pattern = pattern.substring(0, i + 1) + c + pattern.substring(i + 1);
	    }
	    ++i;
	    currFracSec = 0;
	} else if (c == SDF_NEEDS_3) {
	    if (numCharRemaining == 0) {
		pattern = pattern + c + c;
	    } else if (pattern.charAt(i + 1) != c) {
		pattern = pattern.substring(0, i + 1) + c + c + pattern.substring(i + 1);
	    } else if (numCharRemaining == 1) {
		pattern = pattern + c;
	    } else if (pattern.charAt(i + 2) != c) {
		pattern = pattern.substring(0, i + 2) + c + pattern.substring(i + 2);
	    }
	    i += 2;
	    currFracSec = 0;
	} else {
	    currFracSec = 0;
	}
    }
	// this.pattern gets the widened pattern, while setFormat stores the raw argument first.
	this.pattern = pattern;
    if (maxFracSec > 0) {
	    char arrayS[] = new char[maxFracSec];
	    Arrays.fill(arrayS, 'S');
	    sdfDisplayPattern = "yyyy:MM:dd::HH:mm:ss." + new String(arrayS);
    } else {
	    sdfDisplayPattern = "yyyy:MM:dd::HH:mm:ss";
    }
    return pattern;
}

/** Get the number of fractional digits for H:M:S.SS.. patterns */
@InternalUseOnly
public int getDecPlacesHMS() { return dpHMS; }

/** Returns the displayed simple date format (with fixed milliseconds) */
public String getSdfDisplayPattern() { return sdfDisplayPattern; }

public String getFormat() { return pattern; }

/** Set the exponent to a specified degree or string abbreviation */
public void setExp(Object obj) {
	int imult = 0;
	if(obj instanceof Data) {
		int val = ((Data) obj).toL();
		// Only multiples of 3 from -12 to 12 match a prefix character.
		if(val < -12 || val > 12 || val % 3 != 0) {
			Shell.warning("Invalid argument for Format.setExp: "+obj);
			return;
		}
		imult = val;
	}
	else if(obj instanceof String) {
		int index = -1;
		String arg = ((String) obj).trim();
		// Names longer than one character are matched against expNames; a single character is
		// matched against the expAbbr letters. An empty string makes charAt throw.
		if(arg.length() > 1) {
			for(int i=0; i<Units.expNames.length; i++)
				if(Units.expNames[i].equalsIgnoreCase(arg)) {
					imult = Units.expValues[i];
					index = i;
					break;
				}
		}
		else {
			char cmult = arg.charAt(0);
			for(int i=0; i<Units.expAbbr.length; i++)
				if(Units.expAbbr[i] == cmult) {
					imult = Units.expValues[i];
					index = i;
					break;
				}
		}
		if(index == -1) {
			Shell.warning("Invalid argument for Format.setExp: "+arg);
			return;
		}
	}
	setExp(imult);
}

/** Get the exponent degree. */
public int getExp() { return exp; }

/** Set new parameters */
public void setExp(double dmin, double dmax) {
	double absmax = Math.max(Math.abs(dmin),Math.abs(dmax));
	int kengr;
	if(absmax == 0) kengr = 0;
	else kengr = (int) (0.1447648 * Math.log(0.5*absmax));
	setExp(kengr * 3);
}

public void setExp(int exp) {
	// Without a '?' slot in the pattern, the exponent is forced to 0 so that no scaling is
	// applied.
	if(imult == 0) exp = 0;
	this.exp = exp;
	mult = Math.pow(10,-exp);
	switch(exp) {
		case -12: 	cmult ='p'; 	break;
		case -9: 	cmult ='n'; 	break;
		case -6: 	cmult ='u'; 	break;
		case -3: 	cmult ='m'; 	break;
		case 0: 	cmult =' '; 	break;
		case 3: 	cmult ='k'; 	break;
		case 6: 	cmult ='M'; 	break;
		case 9: 	cmult ='G'; 	break;
		case 12: 	cmult ='T'; 	break;
		default: 		cmult ='?';
	}
}
/** Get the exponent multiplier character. */
public String getCmult() {
	if(cmult == ' ') return "";
	else return cmult+"";
}
/** Get the units string */
public String getUnits() { return units; }

/** Format as a string.
@param dval	the double value to be formatted */    
public String form(double dval) {
	String s;
	if(hms) {
		s = Time.toString(dval,1,dpHMS);	// use HH:MM:SS{.ss..} format w/ flag
		ones = s.length();
	}
	else if(dms) {
		s = Convert.deg2dmsUnicode(dval);	// use d&deg;m&quot;s&quot;
		ones = 2;	// digit 0 past first ':'
	} else if (sdf) {
	    Time t = new Time(dval);
	    s = t.toString(pattern.substring(4));	//use the pattern  xxx HH:MM:SS.SSSS
	} else {
	StringBuffer sb = new StringBuffer(pattern.length());
	sb = super.format(dval*mult, sb, fp);
	ones = fp.getEndIndex();				// position of ones digit
	// The '?' slot shifts by however many characters the formatted number is longer or shorter
	// than the pattern.
	int i = imult + sb.length() - pattern.length();	// mult pos in pattern, shifted in sb
	if(imult != 0) {						// if user specified mult
		if(exp == 0) sb.deleteCharAt(i);			// reset trailing space
		else sb.setCharAt(i,cmult);				//  insert expt multiplier
	}
	s = sb.toString();
	i = s.indexOf('E');						// if exponent format (>10e11 or <10e-4)
	if(imult == 0 && i >= 0) {					// if exponent and un-specified
		// With no multiplier slot, the scientific exponent from the output is saved in exp, so the
		// digit-position methods account for it.
		exp = Integer.parseInt(s.substring(i+1).replaceFirst("^(-?\\d+).*", "$1"));	// get the exponent
		if(s.endsWith("E0")) s = s.substring(0,i);	// clear it if zero
	}
	}
	return s;
}

public void incDigitPos() { digitSel++; }
public void decDigitPos() { digitSel--; }

/** Set the selected digit's position (in digits) */
public void setDigitPos(int pos) {
	// Index 0 is the ones digit; the cursor position at ones is the separator and skips one
	// column.
	int digit = ones - pos + exp;
	if(pos < ones) digit--;
	// Selecting the same digit a second time clears the selection.
	isSelected = pos >= 0 && pos != ones && (!isSelected || digit != digitSel);
	digitSel = digit;
}

/** Get the selected digit's position */
public int getDigitPos() {
	if(!isSelected) return -1;
	int digit = digitSel - exp;
	int pos = ones - digit;
	if(digit >= 0) pos--;
	return  pos;
}

/** Get the selected digit's index. */
@InternalUseOnly
public int getDigitSel() { return digitSel; }

/** Get selected digit's increment. */
public double getDigitInc() { return isSelected ? getDigitInc(digitSel - exp) : 0; }

/** Are we pointed at a digit? */
public boolean isDigitSel() { return isSelected; }

/** Get digit position for an index. */
public int getDigitPos(int digit) { return ones - digit; }

/** Get digit index for a position. */
public int getDigitIndex(int pos) { return ones - pos; }

/** Get digit increment for an index. */
public double getDigitInc(int digit) {
	double inc = 0;
	if(hms) {
		// HMS indices skip the ':' columns (2, 5, 8). Indices 10 and 11 count whole days and tens
		// of days in seconds.
		if(digit >= 0)
			switch(digit) {
			case 0:	inc = 1.0; break;
			case 1:	inc = 10.0; break;
			case 3:	inc = 60.0; break;
			case 4:	inc = 600.0; break;
			case 6:	inc = 3600.0; break;
			case 7:	inc = 36000.0; break;
			case 10: inc = 86400.0; break;	// day
			case 11: inc = 864000.0; break;	// 10 days
			}
		else inc = Math.pow(10.0,digit);	// decimal digits
	}
	else if(dms) {
		switch(digit) {
		case -5:	inc = 1.0 / 3600; break;
		case -4:	inc = 1.0 / 360; break;
		case -2:	inc = 1.0 / 60.0; break;
		case -1:	inc = 1.0 / 6.0; break;
		case 0:		inc = 1; break;
		case 1:		inc = 10.0; break;
		}
	}
	else inc = Math.pow(10.0,exp+digit);
	return inc;
}    

/** Get a default format for the specified data format and units.
@param 	format	The data format (type in the second character)
@param 	units	The units code
@return		The default format, or null for string types */
@Deprecated
public static Format getDefaultFormatFor(String format, int units) {
	char type = format.charAt(1);
	Format fmt = null;
	if(!Data.isString((byte) type)) {
		String unitsStr =  DataFile.getUnitsNameShort(units);
		String floatStr = null;
		String intStr = null;
		switch(units) {
		    case 60:
		    case 61:
			floatStr = "##0.0000";
			intStr = "###";
			unitsStr = "";
			break;
		    default:
			floatStr = "##0.#####E000";
			intStr = "0";
			break;

		}
		if(unitsStr.length() > 0) unitsStr = "'" + unitsStr + "'";
		if(type == 'D' || type =='F') fmt = new Format(floatStr + unitsStr);
		else fmt = new Format(intStr + unitsStr);
	}
	return fmt;    
}

/** Get my field position (use with caution!) */
@InternalUseOnly
public FieldPosition getFieldPosition() { return fp; }

@InternalUseOnly
public boolean isSimpleDateFormat() {
    return sdf;
}

private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
	ois.defaultReadObject();
	// fp is transient, so it must be rebuilt after deserialization or form() would fail.
	fp = new FieldPosition(0);
}

}
