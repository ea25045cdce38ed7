package nxm.sys.lib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Pattern;

import nxm.sys.inc.AsciiMap;
import nxm.sys.inc.InternalUseOnly;

/**
 * The Parser class scans a command line of input and breaks it up into one or more substrings that can be
 * individually accessed. Both spaces and tabs are recognized as white space separators between words.
 * Although the parser class can be used to break up any string contains a sequence of substrings, it is
 * intentionally designed to parse lines of NeXtMidas commands where it is important to understand the use
 * of whitespace and other special characters.
 * In a NeXtMidas command line, white space separates one word (the current element in the Parser class)
 * from the next one, unless that white space is enclosed in double quotes, backticks or brackets.
 */
public class Parser implements AsciiMap, Serializable {

	private static final long serialVersionUID = 2011101400310L;

	/** constant masking integer option for NONE */
	public static final int MASK_NONE = 0;
	
	/** constant representing masking integer option for ALL */
	public static final int MASK_ALL = -1;
	
	/** constant representing NO EXCEPTIONS option */
	public static final int E_NONE = 0;
	
	/** constant representing a E_WARNING option */
	public static final int E_WARNING = 1;
	
	/** constant representing a E_ERROR option */
	public static final int E_ERROR = 2;
	
	/** just a DEFAULT of 0 */
	public static final int E_DEFAULT = 0;
	
	/**
	 * A static regular expression Pattern used to find a COMMA or PIPE character.
	 */
	static Pattern COMMA_PIPE_REGEX = Pattern.compile("[,|]");
	
	/** buffer containing characters to parse */
	public char[] buffer;
	
	/** Number of characters in the buffer used by the class */
	public int length;
	
	/** Current index within the buffer (1 based) */
	public int curindex;
	
	/** Current offset within the buffer (0 based) */
	public int curoffset;
	
	/** Length of the current element within the buffer */
	public int curlength;
	
	/** The first len character(s) indicate the command line starts with a switch */
	public int switchlen = 0;
	
	/** The current delimiter character used by the parser class */
	public char delimiter = ',';
	
	/** Indicates if we will use spaces can be used to delimit elements */
	private boolean useSpaceDelimiter = true;

	/** Indicates whether a backslash is treated like an escape */
	private boolean treatBSlashAsEscape = false;
	
	/**
	 * Initialize an object of type Parser.
	 * 
	 * @param input the input string to parse
	 */
	public Parser ( String input ) {
		length = input.length();
		buffer = new char[length+1];
		input.getChars(0,length,buffer,0);
		// The buffer is one longer than length and ends in a space, so a look at buffer[length]
		// lands on whitespace rather than outside the array; the char[] constructors give no such
		// padding.
		buffer[length] = ' ';
		curindex = 0;
	}
	
	/**
	 * Initialize an object of type Parser.
	 *
	 * If doClean is set, then runs of white space outside of quotes are
	 * reduced to a single delimiter and the input is converted to upper case.
	 * 
	 * @param input the input string to parse
	 * @param doClean boolean flag indicating whether to call clean()
	 */
	public Parser ( String input , boolean doClean ) {
		this(input,doClean,true);
	}
	
	/**
	 * Initialize an object of type Parser.
	 *
	 * If doClean is set, then runs of white space outside of quotes are
	 * reduced to a single delimiter.
	 * 
	 * @param input the input string to parse
	 * @param doClean boolean flag indicating whether to call clean()
	 * @param upCase boolean flag used by the clean() routine if it will be called
	 * 		indicating whether alpha characters should be converted to upper case
	 */
	public Parser ( String input , boolean doClean , boolean upCase ) {
		this(input);
		if (doClean) clean(upCase);
	}

	/**
	 * Initialize an object of type Parser.
	 * 
	 * @param input the input string to parse
	 * @param delimiter the character used by this Parser to separate elements
	 */
	public Parser ( String input , char delimiter ) {
		this(input) ;
		setDelimiter(delimiter);
	}

	/**
	 * Initialize an object of type Parser.
	 * 
	 * @param input the input string to parse
	 * @param delimiter the character used by this Parser to separate elements
	 * @param doClean boolean flag indicating whether to call clean()
	 */
	public Parser ( String input , char delimiter , boolean doClean ) {
		this(input,delimiter) ;
		if (doClean) clean(true);
	}

	/**
	 * Initialize an object of type Parser. The given char[] is used directly as the buffer.
	 * 
	 * @param input the char array to parse
	 */
	public Parser (char input[]) {
		buffer = input;
		curindex = 0;
		length = input.length;
	}

	/**
	 * Initialize an object of type Parser.
	 * 
	 * @param input the char array to parse
	 * @param inputlength the number of chars in the array to consider
	 */
	public Parser (char input[], int inputlength) {
		buffer = input;
		curindex = 0;
		length = inputlength;
	}
	
	/**
	 * sets the flag indicating whether the space character should be
	 * used as a delimiter
	 * @param flag
	 */
	public void setUseSpaceDelimiter(boolean flag) {
		useSpaceDelimiter = flag;
	}
	
	/**
	 * returns whether the space character should be
	 * used as a delimiter
	 * @return
	 */
	public boolean getUseSpaceDelimiter() {
		return useSpaceDelimiter;
	}

	/**
	 *  Allow dynamic setting of the delimiter  
	 * @param ch
	 */
	public void setDelimiter( char ch ) {
		delimiter = ch;
	}
	
	/**
	 * Cleanup a string.  The purpose of this is to reduce whitespaces that aren't in quotes
	 * to a single delimiter while respecting the fact that DBs may treat whitespace a certain
	 * way.  Lower case characters outside of quotes are converted to upper case.
	 */
	public void clean() {
		clean(true);
	}

	/**
	 * Cleanup a string.  The purpose of this is to reduce whitespaces that aren't in quotes
	 * to a single delimiter while respecting the fact that DBs may treat whitespace a certain
	 * way. If the boolean indicates that the case should be preserved, then case is left
	 * alone.
	 * @param upcase
	 */
	public void clean(boolean upcase) {
		int i,j,k;
		char c;
		char clast = ' ';
		int paren = 0;
		int curly = 0;  // 0 -> not in table column list, 1 -> in table column list, >1 -> in nested table
		boolean tableWillCleanWhiteSpace = false;
		
		for (i=j=0; i<length; i++) {
			c = buffer[i];
			// Once inside braces, an '=' decides whether the table will strip whitespace itself;
			// only while that holds are quotes copied as ordinary characters and spaces before a
			// delimiter kept.
			if (curly > 0 && c == '=') {
				// the table flag DISABLE_CONSISTENT_HANDLING_OF_WHITE_SPACE keeps whitespace
				tableWillCleanWhiteSpace = (Table.getDefaultFlagsInt() & Table.DISABLE_CONSISTENT_HANDLING_OF_WHITE_SPACE) == 0;
			}
			
			if (c <= ' ' && paren==0) {			// found whitespace
				if (clast != ' ' && clast != delimiter) {		// if not already a space then
					buffer[j++] = delimiter;
					clast = ' ';
				}
			} else if ( c == delimiter ) {  // to respect data with fields that start or end with whitespace
				// A space is dropped only when it came just before a delimiter and the table will
				// not clean whitespace itself, so "A , B" becomes "A,B" and the data keeps no
				// stray space.
				if (tableWillCleanWhiteSpace || clast != ' ') buffer[j++] = c ;  // omit whitespace preceding the delimiter if appropriate
				clast = c ;
			} else if ((c=='"' || c=='`') && !tableWillCleanWhiteSpace) {
				char cqt = c;
				//...quoted string so copy everything up to the closing quote
				buffer[j++] = cqt ;
				boolean escaped = false;
				// Copies up to and including the closing quote. An unterminated quote copies to the
				// end, taking the padding space of the String constructors, but never reads past
				// the end of a char[] buffer without spare room.
				while (i<length && i+1<buffer.length) {
					c = buffer[++i];
					buffer[j++] = c;
					if (escaped) {
						escaped = false;
						// An escaped double quote skips the closing check so it never ends the
						// string, but an escaped backtick can still close a backtick string.
						if (c == '"') continue; // make this unambiguously and not subsequently detected as the end of string
					} else if (c == '\\' && treatBSlashAsEscape) {
						escaped = true;
					}
					if (c == cqt) break;
				}
				clast = cqt ;
			} else {				// not whitespace
				if (c >= 'a' && c <= 'z') {
					if (upcase) c += 'A' - 'a';		// convert to uppercase
				} else if (c == '(' || c == '[' || c == '{') {
					paren++;
					if (c == '{') curly++;
				} else if (c == ')' || c == ']' || c == '}') {
					if (paren > 0) paren--;
					// Unlike paren, curly is not held at zero, so a stray '}' makes it negative;
					// tableWillCleanWhiteSpace is then not reset until curly returns to zero.
					if (c == '}') curly--;
				}
				if (curly == 0) tableWillCleanWhiteSpace = false;
				buffer[j++] = c;
				clast = c ;
			}
		}
		// Only a delimiter that came from collapsed whitespace is trimmed; an explicit trailing
		// delimiter in the input, where clast is the delimiter itself, is kept.
		if ( j>0 && buffer[j-1] == delimiter && clast == ' ' ) {	// remove trailing delimiters
			j--;
		}
		length = j;

	}

	/**
	 * Returns the length of the element beginning at index inclusive
	 * @param index
	 * @return
	 */
	public int lengthd (int index) {
		int i;
		char c;
		int len;
		int tic = 0, quote = 0, paren = 0;
		boolean inswitch = false;
		boolean escaped = false; // will be set or reset in loop if escape char is encountered

		// Returns the element length starting at index, stopping at the delimiter or unbracketed
		// whitespace; quotes, backticks and brackets hide delimiters. Digits and upper case
		// letters skip every other test, even inside quotes.
		for (i=index; i<length; i++) {
			c = buffer[i];
			len = i-index;
			// Each backslash toggles the escape state, so "\\" cancels itself and the character
			// after it is treated normally.
			if (c == '\\' && treatBSlashAsEscape) { // the two separate places where this char is compared set the state of the escaped flag
				escaped = !escaped; // TODO Does this need to be smarter?  Consider \\\" Should the double backslash then escape the quote or not????
			} else if (escaped) {
				// this is the escaped character, reset flag
				escaped = false;
			// digits and upper case letters never end an element
			} else if ((c>='0' && c<='9') || (c>='A' && c<='Z')) {
				continue;
			} else if (tic == 1) {
				if (c == '`') tic = 0;
			} else if (quote == 1) {
				if (c == '"') quote = 0;
			} else if (c == delimiter && paren == 0) {
				return(len);
			} else {
				switch (c) {
					default:
						// Control characters below the space act as separators just like a space,
						// but only when space delimiting is on and no bracket is open.
						if (!useSpaceDelimiter || c > ' ' || paren != 0) break;
						return(len);
					case ' ':
						if (useSpaceDelimiter && paren == 0) return(len);
						break;
					case '(':	// allow open parenthesis inside of whitespace
					case '[':
					case '{':
						paren++; break;
					case ')':
					case ']':
					case '}':
						if (paren > 0) paren--; break;
					// A '/' ends the element only after a switch was started at index within the
					// first switchlen characters; with switchlen 0 a slash is an ordinary
					// character.
					case '/':	// look for command line switches
						if (inswitch && quote == 0 && paren == 0)
							return len;
						// first letter of string is a switch so ignore rest of string
						if (i == index && i < switchlen)
							inswitch = true;
						break;
					case '"':
						quote = 1 - quote; break;
					case '`':
						tic = 1 - tic; break;
				}
			}
		}
		
		// unbalanced brackets: element runs to the end, excluding trailing whitespace
		if ( paren != 0 ) {
			// With brackets left open the element runs to the last non-whitespace character of the
			// buffer; for "A(B  " from 0 the result is 3.
			for ( i=length-1 ; i>=0 && buffer[i] <= ' '; i-- ) ;
			return( i-index+1 ) ;
		}

		return(length - index) ;  // TODO should multiple spaces at the end of a command line be stripped
	}
	
	/**
	 * set a boolean indicating whether a backslash should be treated as an escape character.
	 * when true, a backslash and the next character will be treated as a single literal
	 * character as far as element delimiting. When false no special treatment is given to
	 * backslashes.
	 * @param val
	 */
	public void setTreatBSlashAsEscape(boolean val) {
		treatBSlashAsEscape = val;
	}
	
	/**
	 * returns whether a backslash will be treated as an escape character. See
	 * setTreatBSlashAsEscape for more information
	 * @return
	 */
	public boolean isTreatBSlashAsEscape() {
		return treatBSlashAsEscape;
	}

	/**
	 *  get all the specified elements as a single string
	 *
	 *@return    String complete string 
	 */
	public String getAll() {
		return( new String(buffer,0,length) ) ;
	}

	/**
	 * get the specified element
	 *
	 * @param element item to return (1 based)
	 * @return      String, the element value
	 */
	public String get( int element ) {
		return get(element, false);
	}
	
	@InternalUseOnly
	synchronized String get( int element , boolean addLeadingChar ) {

		if ( element == 0 ) {
			throw new MidasException("Parser class is 1 based") ;
		}

		// Elements are reached by walking forward from the last one read, so a lower element
		// number forces a rescan from element 1.
		if ( curindex == 0 || element < curindex ) {	// got to reset index
			curindex = 1 ;
			curoffset = 0 ;
			curlength = lengthd(curoffset) ;
		}

		while ( curindex < element ) {
			curindex++ ;
			// The +1 skips the one delimiter between elements; past the end each further element
			// is given length 0, so a request beyond the count returns "".
			curoffset += curlength+1 ;
			if ( curoffset > length ) {
				curlength = 0 ;
				continue ;
			}
			curlength = lengthd(curoffset) ;
		}
		if ( curoffset >= length || curlength < 0 )
			return("") ;

		// include the character preceding the element
		if ( addLeadingChar && curoffset>0 )
			return( new String(buffer,curoffset-1,curlength+1) ) ;

		if ( curlength == 0 )
			return("") ;
		
		return( new String(buffer,curoffset,curlength) ) ;
	}

	/**
	 * get the specified substring
	 * @param offset offset into the string
	 * @param length number of characters to extract
	 * @return      String, the substring
	 */
	public String get( int offset , int length ) {
		return( new String(buffer,offset,length) ) ;
	}



	/**
	 * @return true if there are more elements, false otherwise
	 */
	public boolean more( ) {
		// Depends on the position left by the last get, so calling it after reset without a get
		// sees curlength 0 and measures from offset 0.
		return( curoffset+curlength<length ) ;
	}

	/**
	 * reset the current index and offset
	 */
	public void reset( ) {
		curindex = curoffset = curlength = 0 ;
	}

	/**
	 * get the next element (increments the index, and thus changes remaining elements if any)
	 *
	 * @return String, the next element as a string
	 */
	public String next( ) {
		return( get(curindex+1) ) ;
	}

	/**
	 * get the number of elements in the string
	 *
	 * @return int, the number of elements
	 */
	public synchronized int elements( ) {
		int i, elem;

		// Counts elements the same way get advances, one delimiter per step; an empty buffer gives
		// 0, while "A," gives 1, since the trailing empty field is not counted.
		for ( elem=i=0; i<length; i+=lengthd(i)+1,elem++ ) { }
		return( elem ) ;
	}

	/**
	 * return the elements in an array of strings
	 *
	 * @return                The array value
	 * @param maxelem  Pads array with empty strings up to this size
	 */
	public String[] getArray( int maxelem ) {
		ArrayList<String> list = new ArrayList<String>();
		int n = 0 ;

		// collect the results in a list
		curoffset = 0 ;
		// Resetting curoffset alone is not enough to restart; get(1) rescans only because 1 is
		// below the current index or the index is 0.
		while ( more() ) {
			list.add( get(++n) ) ;
		}

		// convert the array list to an array of strings
		if ( maxelem == 0 )
			maxelem = n ;
		String[] s = new String[maxelem] ;
		// When maxelem is less than the element count the extra elements are dropped; when it is
		// more the array is padded with "".
		for ( int i=0; i<n&&i<maxelem; s[i]=list.get(i++) ) ;
		for ( int i=n; i<maxelem; s[i++]="" ) ;

		return( s ) ;
	}

	/**
	 * get the specified element of a list whose items are numbered from defaultindex+1, the
	 * inverse of find with that offset
	 *
	 * @param   string         A comma delimited string
	 * @param   element        element to return (defaultindex+1 is the first)
	 * @param   defaultindex   the offset given to find, examples: { 0, -1 }
	 * @return  String         The i'th element in the string
	 */
	public static String get( String string , int element , int defaultindex ) {
		// With defaultindex -1, element 0 is the first item; with 0 it is element 1, as in get.
		return( get(string,element-defaultindex) ) ;
	}

	/**
	 * get the specified element (one based)
	 *
	 * @param string
	 * @param element
	 * @return                The val value
	 */
	public static String get( String string , int element ) {
		int i, n, j;

		// quick check for simple case
		if ( element <= 0 )
			return "" ;

		// Only commas split here, not pipes or the instance delimiter; for "A,B,C" element 2 finds
		// i=1 and j=3 and returns "B".
		for ( i=-1,n=1; n<element; n++ ) {
			i = string.indexOf(',',i+1) ;
			if ( i < 0 )
				return("") ;
		}

		j = string.indexOf(',',i+1) ;
		if ( j < 0 )
			j = string.length() ;

		return( string.substring(i+1,j) ) ;
	}


	// =============================================================================
	//
	//  Purpose - Get element uppercase (uc) from a comma-delimited string
	//
	// =============================================================================
	public static String getUC(String string, int element)
	{
		String tmp = get(string,element);
		// get never returns null, so this check does not trigger.
		if (tmp == null) return tmp;
		return tmp.toUpperCase();
	}


  /**
   * return the index for the matching element within a list of strings (partial OK).
   * --matching first checks the match value against the list without changing case. If there is no match,
   * it then does a check against the uppercase of the match value and uppercase of the list of match values.
   * If there is an exact match, but it is not the first item in the list, it returns that matching item.
   * If there are multiple partial matches and no exact match, then it returns the
   * first matching item.
   * @param list
   * @param match
   * @param defindex  index to use if match is null or zero length
   * @return
   * @see nxm.sys.lib.Parser#mask
   */
	public static int find( String list , String match , int defindex ) {
		return find(list, match, defindex, 0, 0);
	}
	
	public static int find( String list , String match , int defindex , int offset ) {
		return find(list, match, defindex, offset, 0);
	}
	
	/**
	 * Both passes match match as a prefix of each item split on ',' or '|'. An exact, whole item
	 * match returns at once; otherwise the first hit wins and several hits only warn. The result is
	 * offset plus the item number, starting from 1.
	 */
	public static int find( String list , String match , int defindex , int offset , int notify  ) {

		int i, j, k, firstMatch = -1, numMatches = 0;

		if ( match == null || match.length() == 0 )
			return( defindex ) ;

		if ( notify != E_WARNING && notify != E_ERROR ) notify = E_NONE;  // just leave it alone if not 1 or 2

		//  first try to match without case changes
		j = 0 ;
		k = match.length() ;
		// i starts at -1 so the first item, which has no delimiter before it, is also tried at i+1
		// = 0.
		for ( i=-1; i<list.length(); i++ ) {
			if ( i != -1 && list.charAt(i) != ',' && list.charAt(i) != '|' ) {
				continue ;
			}

			j++ ;
			if ( !match.regionMatches(0,list,i+1,k) ) {
				continue ;
			}

			numMatches++;
			if ( numMatches == 1 ){
				firstMatch = offset + j;
			}
			// don't worry about other matches, a perfect match wins, though not the first
			if ( perfectMatch(match, list.substring(i+1), k)) {
				return( offset + j ) ;   // match to element number {1, 2, 3, ...}
			}
		}
		if ( numMatches > 0 ) {
			if (numMatches > 1){
				Shell.getSharedMidasContext().warning("Ambiguous items match '" + match + "'. Returning first match in list [" + list + "]");
			}
			return firstMatch ;   // match to element number {1, 2, 3, ...}
		}


		//  try again by converting to upper case first
		match = match.toUpperCase() ;
		list = list.toUpperCase() ;
		j = 0 ;
		k = match.length() ;
		for ( i=-1; i<list.length(); i++ ) {
			if ( i != -1 && list.charAt(i) != ',' && list.charAt(i) != '|' ) {
				continue ;
			}

			j++ ;
			if ( !match.regionMatches(0,list,i+1,k) ) {
				continue;
			}
			
			numMatches++;
			if ( numMatches == 1 ){
				firstMatch = offset + j;
			}
			// don't worry about other matches, a perfect match wins, though not the first
			if ( perfectMatch(match, list.substring(i+1), k)) {
				return( offset + j ) ;   // match to element number {1, 2, 3, ...}
			}
		}
		if ( numMatches > 0 ) {
			if (numMatches > 1){
				Shell.getSharedMidasContext().warning("Ambiguous items match '" + match + "'. Returning first match in list [" + list + "]");
			}
			return firstMatch ;   // match to element number {1, 2, 3, ...}
		}

		//  no match - return offset-1, unless the match looks like a number

		i = match.charAt(0) ;
		// With no match, numeric text is returned as its own value instead of an index, so "5"
		// gives 5 whatever the offset is.
		if ( i >= '0' && i <= '9' || i == '-' ) {
			try
			{	return( Convert.s2l(match) ) ;  // if it looks like a number, convert it
			} catch (MidasException ex) {
				// ignore the exception, fall through to return offset-1;
			}
		}

		if ( notify == E_ERROR ) {
			Shell.getSharedMidasContext().error("Item: " + match + " not found in list: " + list);
		} else if ( notify == E_WARNING ) {
			Shell.getSharedMidasContext().warning("Item: " + match + " not found in list: " + list);
		}

		return( offset-1 ) ;
	}
	
	/**
	 * called to check if a token fragment represents a perfect match for a delimited token
	 * @param match
	 * @param list
	 * @param len length of the token in list
	 * @return
	 */
	private static boolean perfectMatch(String match, String list, int len) {
		if (match.length() == list.length()) {
			if (match.equals(list)) { // perfect match
				return true;
			}
		// in the case of differing lengths, we should only return true if there is a
		// delimiter character immediately after the substring checked like "abc" in list
		// of "abc,123" for example, but not if abc matches "abc123,def" 
		} else if (match.length() < list.length()) { 
			// len is the match length, so the character just past the prefix must be ',' or '|'
			// for a whole item match; "ABC" matches "ABC,123" but not "ABC123,DEF".
			char c = list.charAt(len);
			if ( match.equals(list.substring(0, len)) && (c == ',' || c == '|')) {
				// partial match, but match a complete token
				return true;
			}
		}
		return false;
	}


 /**
  * return a mask for the matching items within a list of strings, with special rules.
  * Each matching item sets the bit at its position in the list.
  * This package uses a 32 bit mask.
  * Additions can be made into the default mask using a leading +.
  * Deletions can be made from the default mask using a leading -.
  * Exclusive ORs with the default can be made using a leading ~.
  * Items without a prefix build a mask without the default.
  * DEF or DEFAULT can refer to the default mask, and NONE & ALL can be used.
  * If the match list starts with "0x", the list is converted directly to a mask value.
  * @param list      comma delimited list of strings to choose matches from
  * @param matchlist pipe delimited list of strings to match
  * @param defmask       default / initial mask
  * @return                mask value for the matched list
  * 
  * @see nxm.sys.lib.Parser#find(String, String, int)
  */
	public static int mask( String list , String matchlist , int defmask ) {
		int i;
		int j;
		int k;
		int mode = -2;
		String match;
		int mask = 0 ;

		if ( matchlist == null || matchlist.length() == 0 )
			return( defmask ) ;

		matchlist = matchlist.toUpperCase() ;

		if ( matchlist.startsWith("0X") ) {
			mask = Convert.o2l(matchlist) ;
			return( mask ) ;
		}

		list = list.toUpperCase() ;

		while ( matchlist.length() > 0 ) {
			i = matchlist.indexOf('|') ;
			if ( i < 0 ) {
				match = matchlist ;
				matchlist = "" ;
			} else {
				match = matchlist.substring(0,i) ;
				matchlist = matchlist.substring(i+1) ;
			}
			// An empty item from "||" is skipped, but one at the end of matchlist, as in "A|",
			// still runs, and "" is a prefix of any list.
			if ( i == 0 )
				continue ;			// given ||
      
			if ( match.startsWith("+") ) {
				match = match.substring(1) ;
				mode = 1 ;
			} else if ( match.startsWith("-") ) {
				match = match.substring(1) ;
				mode = 0 ;
			} else if ( match.startsWith("~") ) {
				match = match.substring(1) ;
				mode = -1 ;
			}

			k = 0 ;
			// A prefix of the first item sets bit 0, so "A" against "AB,C" gives 1.
			if ( list.startsWith(match) ) {
				k = 1 ; 				// onbit=0
			} else {
				// Finds the item by prefix after a comma and counts commas up to it for the bit
				// index; for "X,Y,Z" and "Z", i=4, j=2 and k=4.
				i = list.indexOf("," + match) + 1 ;
				if ( i > 0 ) {
					for ( j=0; i>0; i-- ) {
						if ( list.charAt(i) == ',' )
							j++ ;
					}
					k = 1 << j;
				} else if ( match.equals("DEF") ) {
					k = defmask ;
				} else if ( match.equals("DEFAULT") ) {
					k = defmask ;
				} else if ( match.equals("ALL") ) {
					k = maskAll(list) ;
				} else if ( match.equals("NONE") ) {
					k = 0 ;
				} else {
					Shell.warning( "Illegal mask value: " + match + " in " + list);
				}
			}
			// apply the mask to the default, if appropriate, or start over fresh
			if ( mode == 1 ) {
				mask = defmask |= k ;
			} else if ( mode == 0 ) {
				mask = defmask &= ~k ;
			} else if ( mode == -1 ) {
				mask = defmask ^= k ;
			} else {
				// In the starting mode, items without a prefix are ORed into a fresh mask that
				// ignores defmask.
				mask |= k ;
			}
		}
		return( mask ) ;
	}
  
  /**
   * builds a pipe-delimited list of items defined by the mask bits
	 * @param list
	 * @param mask
	 * @return
	 * @see nxm.sys.lib.Parser#mask(String, String, int)
	 */
	public static String mask2s( String list , int mask ) {
		StringBuilder sb = new StringBuilder("|");
		
		// Only commas split the list for get, so pipe separated lists do not map back bit for bit.
		// Set bits past the end of the list add empty "||" entries, since get returns "" and not
		// null.
		for ( int i=0; i<32; i++) {
			if ( ((mask>>i) & 0x01)==1 ){
				String item = get(list, i+1);
				if (item != null) sb.append( item ).append( '|' );
			}
		}
		
		return sb.toString();
	}
  
  /* private helper method */
	private static int maskAll(String list) {
		// One bit per comma separated item, starting at bit 0; "A,B,C" gives 0b111. Above 32 items
		// the high bits are shifted out.
		int mask = 1 ;	
		for ( int i= 0; i< list.length(); i++){
		  if (list.charAt(i) == ',') mask = ( ( mask << 1 ) | 1 ) ;
		}
		return mask;
	}

	/**
	 * return the element from list which matches
	 * @param   string          a comma delimited string
	 * @param   match         if null or zero length, will return defvalue
	 * @param   defvalue        value to return on not found
	 * @return	String match value
	 */
	public static String find( String string , String match , String defvalue ) {
		int item = find(string,match,0) ;
		// find gives 0 for an empty match and -1 (offset-1) when nothing matches; a numeric match
		// that is not in the list returns its own value, and get then picks that element.
		if ( item <= 0 ) {
			return( defvalue ) ;
		}
		return( get(string,item) ) ;
	}

  /**
   * return the upper cased element from list which matches
   * @param   string          a comma delimited string
   * @param   match         if null or zero length, will return defvalue
   * @param   defvalue        value to return on not found
   * @return	String match value in UC
   */
	public static String findUC( String string , String match , String defvalue ) {
		int item = find(string,match,0) ;
		if ( item <= 0 ) {
			return( defvalue.toUpperCase() ) ;
		}
		return( getUC(string,item) ) ;
	}
	
	  
  /**
   * Returns the index of the first occurrence of the specified substring,
   * ignoring case.  If such a substring is not found, -1 is returned.
   * @param token substring to look for
   * @param text string to search
   * @return index of first occurrence if token is found, else -1
   */
	public static int indexOfIgnoreCase(String token, String text) throws NullPointerException {
		String upperCaseText = text.toUpperCase();
		return upperCaseText.indexOf( token.toUpperCase() );
	}
	
	/**
	 * Returns an index to the first matching token that isn't within
	 * quotes. If no unquoted token is found, -1 is returned.  This routine
	 * currently only supports single character tokens.  NOTE: it is
	 * expected that doubles quotes within quoted fields have been escaped
	 * as double quotes.
	 * 
	 * It is currently just used in table.java's parse get() and could eventually be removed
	 * 
	 * it is assumed that the double equals signs have been removed.
	 * @param token single char
	 * @param text target string to search
	 * @return index value
	 */
	public static int findUnquoted(char token, String text){
	  int i = text.indexOf(token);
		if ( i == -1 )
			return i;

		// If the DB value doesn't have any quotes then just returned the index
		int numQuotes = 0;
		boolean found = false;
		if (text.indexOf('"') == -1){
			return i;
		}

		int length = text.length();
		char[] buffer = new char[length];
		text.getChars(0,length,buffer,0);
		char c;
		int lastBufferIndex = length - 1;
		// A doubled quote "" counts as a literal quote and is skipped in pairs; only a single
		// quote opens or closes a quoted field.
		for ( i=0; ( i < length && !found ); i++ ){
			c = buffer[i];
			if ( c == '"' ){	// this is where the double quotes are addressed
				if ( i != lastBufferIndex ){
					if ( buffer[i+1] == '"'){
						i++;
						continue;
					}
				}
				numQuotes++;
				if ( numQuotes == 2 ){
					// closing quotes
					numQuotes = 0;
					continue;
				}
			} else if ( c == token && numQuotes != 1 ){
				found = true;
				break;
			}
		}
		if (!found){
			// change to NOMATCH
			i = -1;
		}
		return i;
	}

  /**
   * uppercase the string (only lowercases outside of quotes)
   * @param   string          a comma delimited string
   * @return	String match value in UC
   */
	public static String toUpperCaseWithQuotes(String string){
		boolean inQuote = false;

		char c;
    char[] buffer = null;

    // only copy the string once a character needs to change
    for (int i=0; i<string.length(); i++) {
      c = string.charAt(i);
      if ( c == '"' ){
      	inQuote = !inQuote;
      } 
      if ( c >= 'a' && c <= 'z' && !inQuote ) {
        c -= 'a' ;
        c += 'A' ;
        if ( buffer == null) buffer = string.toCharArray() ;  // copy string to allow editing
      }
      if ( buffer != null ) buffer[i] = c ;
    }
    if ( buffer != null ) string = new String(buffer) ;  // reassigning the reference
    
    return string ;    
	}


	// ============================================================================================
  //
  //  Purpose - Parse out any "sw/...=..." options from the command strings and place them in
  //            the table `cmdlineswitch_map'.  When a switch option doesn't contain the equal
  //            sign, the switch is set to TRUE in the table.
  //
  //  Inputs  - String string - command line string
  //            Table cmdlineswitch_map
  //
  // ============================================================================================
	public static int switchString ( String string , Table cmdlineswitch_map ) {
		int i;
		int j;
		String sw ;

		// Switches are removed from the right: each pass takes the text after the last '/' until
		// only text before the first '/' is left. i, the first slash index or -1, is returned.
		i = string.indexOf ( '/' ) ;
		while ( i >= 0 && ( j = string.lastIndexOf('/') ) >= i ) {		// find last first "/"
			sw = string.substring(j+1) ;
			string = string.substring( 0 , j ) ;		// remove it from the string
			if ( ( j = sw.indexOf ('=') ) < 0 ) {
				cmdlineswitch_map.put(sw.toUpperCase(),"TRUE" ) ;		// arg of '/sw'
			} else {
				cmdlineswitch_map.put(sw.substring(0,j).toUpperCase(),sw.substring(j+1));	// otherwise part before =
			}
		}

		return( i ) ;
	}	
	
	/**
	 * Calls findIndex, using the COMMA_PIPE_REGEX as the regex and no offset and indicating
	 * that a case-insensitive match will be done.
	 * @param list
	 * @param match
	 * @return the index of the token in the list delimited by COMMA_PIPE_REGEX
	 */
	public static int findIndex(String list, String match) {
		return findIndex(list, match, -1, 0, null, false);
	}
		
	/**
	 * Returns an index value for the first matching token found in the the list, starting
	 * with index 1, or a default value if match is null or empty.
	 * 
	 * @param list list of tokens
	 * @param match the token to search for  
	 * @param defindex default index value (e.g. -1) returned when match is null or empty
	 * @param boffset a base offset value that is added to the found index of the matching token
	 * @param delims the delimiters in a regex character class, for example "., !" or null to use , and |
	 *             (note that for the purpose of this usage, it is being treated as a character class, so certain
	 *              characters will need escaping to use outside of a class like []. But, pipe must also be escaped 
	 *              when used alone)
	 * @param cs true if a case sensitive comparison should be done
	 * 
	 * @return index of the matching token found counting element matches starting with 1
	 */
	public static int findIndex(String list, String match, int defindex, int boffset, String delims, boolean cs){
		int foundIndex = -1;
		Pattern regex;
		
		if (delims == null) {
			regex = COMMA_PIPE_REGEX;
		} else {
			String r = "[" + delims + "]"; // say char class
			regex = Pattern.compile(r);
		}
		
		if ( match == null || match.length() == 0 )
			return( defindex ) ;
		
		// String.split drops trailing empty strings, so a list ending in delimiters does not add
		// empty items; a leading delimiter makes an empty first item.
		String[] strs = regex.split(list);
		
		boolean b;
		for (int i=0; i<strs.length; i++) {
			String s = strs[i];
			if (cs) {
				b = s.equals(match);
			} else {
				b = s.equalsIgnoreCase(match);
			}
			if (b) {
				foundIndex = i+1; // be index 1 based
				break;
			}
		}
		
		// When nothing is found the result is boffset-1, so with the default offset 0 it is -1.
		return boffset + foundIndex;
	}
	
}
