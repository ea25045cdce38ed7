/*
 * Orders either Table records, by named fields in key order, or Data records, by one packed field
 * at a fixed byte offset. compare() picks the path from the type of the first argument, so both
 * arguments must be of the same kind. Data comparisons use the offset, format and reverse flag
 * that only the three-argument constructor sets.
 */
package nxm.sys.lib;

import java.util.Comparator;

public class RecordComparator implements Comparator<Object> {
	private String[] keys;
	private boolean reverse = false;
	private String format = null;
	private int offset = 0;

	public RecordComparator(String[] keys) {
		this.keys = keys;
	}

	public RecordComparator(String[] in_keys, int in_offset, String in_format) {
		this.keys = in_keys;
		this.offset = in_offset;
		this.format = in_format;
		// A leading '-' on the first key reverses Data comparisons, while the Table path reads the
		// sign of each key itself.
		if(keys[0].startsWith("-")) {
			this.reverse = true;
		} else {
			this.reverse = false;
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("Keys ");
		sb.append(StringUtil.join(keys," "));
		sb.append(" format " + format);
		sb.append(" offset " + offset);
		sb.append(" reverse " + reverse);
		
		return(sb.toString());
	}

	/**
	Compares  Two Tables or Data records at a specified offset defined by the record structure(format) stored in the comparator.
	@param obj1, obj2 Tables or Data records to compare
	@return negative, zero or positive if obj1 is "less than," "equal to," or "greater than" obj2
	*/

	public int compare(Object obj1, Object obj2) {
		if(obj1 instanceof Table) {
			return(compare((Table)obj1, (Table)obj2,0));
		} else {
                	return(compare((Data)obj1, (Data)obj2,offset,format,reverse));
		}
	}

	private int compare(Data obj1, Data obj2, int offset, String format, boolean reverse) {
		int test = 0;
		double diff = 0;
		// The second character of the format is the type code, and string types compare
		// getBPA(format) bytes as text.
		char formatType = format.charAt(1);

		if (Data.isString((byte)formatType)) {
			int bpa = Data.getBPA(format);
			String s1 = obj1.unpackS(offset, bpa);
			String s2 = obj2.unpackS(offset, bpa);
			test = s1.compareTo(s2);
		} else {
			switch(formatType) {
				case 'B':
					diff = obj1.unpackB(offset) - obj2.unpackB(offset);
					break;
				case 'D':
					diff = obj1.unpackD(offset) - obj2.unpackD(offset);
					break;
				case 'F':
					diff = obj1.unpackF(offset) - obj2.unpackF(offset);
					break;
				case 'I':
					diff = obj1.unpackI(offset) - obj2.unpackI(offset);
					break;
				case 'L':
					diff = obj1.unpackL(offset) - obj2.unpackL(offset);
					break;
				case 'X':
					diff = obj1.unpackX(offset) - obj2.unpackX(offset);
					break;
				default:
					Shell.warning("unknown format type '" + formatType + "'");
			}
			// Taking the sign of the double difference keeps a large difference such as 3e9 from
			// wrapping when turned into an int, and an unknown type leaves diff at 0 so the
			// records compare equal.
			test = (int)Math.signum(diff);
		}
	
		if(reverse) {
			return(-test);
		} else {
			return(test);
		}
	}

	/**
	 * Compares field keys[keyIndex] and recurses to the next key on a tie: with keys
	 * {"-age","name"}, higher ages come first and equal ages fall back to name ascending. A field
	 * missing on either side throws.
	 */
	private int compare(Table a, Table b, int keyIndex) {
		//just return 0 if all keys are depleted

		if(keyIndex >= keys.length) {
			return(0);
		} else {
 			String key = keys[keyIndex];
			boolean reverse = false;

			//'+' indicates to sort regular order
                	if(key.startsWith("-")) {
                        	key = key.substring(1);
	                        reverse = true;
        	        } else if(key.startsWith("+")) {
                        	key = key.substring(1);
			}

			Object obj1 = a.get(key);
			Object obj2 = b.get(key);

			if(obj1 == null || obj2 == null) {
				throw new RuntimeException("sort: Attempting to compare field (" + key + ") but found null entry in (" + a + ") and (" + b + ").");
			} else {
				int test = Util.compare(obj1,obj2);
				if(test == 0) {
					return(compare(a,b,++keyIndex));
				} else {
					if(reverse) {
						return(-test);
					} else {
						return(test);
					}
				}
			}
		}
	}
}
