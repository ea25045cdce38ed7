/*
 * Holds command definition strings in an array and looks commands up by prefix and minimum
 * abbreviation length. Each entry starts with a name, then options after ';', then the
 * abbreviation length after ':'; Parser yields the rest as support, argument count and defaults.
 * The alpha table built by genAlpha gives, for each starting letter A to Z, the range of entries
 * beginning with it. findMatch, findMatches and isDictionaryEntry search only that range, so
 * genAlpha must run after the array changes. insert(String) keeps entries in name order, and
 * findParser caches parsed entries in hotlist by the exact lookup text.
 */
package nxm.sys.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nxm.sys.inc.InternalUseOnly;

public class Dictionary {
	/**
	 * Backing array; slots from size up may still hold strings, since clear only resets size.
	 */
	public String[] entry;
	public int size;
	/**
	 * Cache of parsed entries keyed by lookup text, emptied by clear.
	 */
	public Table hotlist;
	/**
	 * alpha[i] is the index of the first entry starting with letter 'A' + i, and alpha[i + 1] ends
	 * that range; alpha[26] closes the Z range.
	 */
	private int[] alpha;
	private int inc = 128; 

	public Dictionary() { 
		entry = new String[1024];     
		alpha = new int[27];
		hotlist   = new Table(); 
		size = 0;
	}
	
	public void append(String string) {
		// append does not update alpha; genAlpha must run before searching.
		if (size >= entry.length)
			expand(inc);
		entry[size++] = string;
	}

	public int place(String string) {
		// Compares names only, the text before ';'; a string without ';' throws.
		int lena = string.indexOf(';');
		String tmpa = string.substring(0,lena);
		for (int i=0; i<size; i++) {
			String tmpb = entry[i];
			int lenb = tmpb.indexOf(';');
			tmpb = tmpb.substring(0,lenb);
			// Returns the first entry whose name sorts at or after the new one, so inserting there
			// keeps name order; returns size when all sort before.
			if (tmpb.compareTo(tmpa) >= 0) return i;
		}
		return(size);
	}
	
	public void insert(String string,int desiredIndex) {
		// Command key up to and including ':'.
		String cmdName = string.substring(0, string.indexOf(':')+1);
		if (desiredIndex >= entry.length)
			expand(inc);
		// Replace an existing entry for the same command, otherwise shift entries up to make room
		if (! (entry != null && entry[desiredIndex] != null && entry[desiredIndex].startsWith(cmdName))) {
			if (size >= entry.length) expand(inc);
			for (int i=size; i > desiredIndex; i--) {
				entry[i] = entry[i-1];
			}
			size++;
		}

		// Covers replacing a slot at or beyond size, such as one left by clear, so the replaced
		// entry is counted.
		if (desiredIndex == size) size++;

		entry[desiredIndex] = string;
	}

	public void insert(String string) { 
		int desiredIndex = place(string); 
		insert(string,desiredIndex);
	}

	public void expand(int inc) {
		int newlen = entry.length+inc;
		String[] newentry = new String[newlen];
		// Only the first size entries are copied into the larger array.
		for (int i=0; i<size; i++) {
			newentry[i] = entry[i];
		}
		entry = newentry;
	}

	public void clear() {
		hotlist.clear();
		size = 0;
	}

	public static String[] findPercentMacros(Midas midas) {
		String homepath = midas.getResults().getS("AUX.HOMEPATH");
		String[] files = midas.io.listFiles(homepath, "*", "mm");
		if (files == null) {
			files = StringUtil.EMPTY_STRING_ARRAY;
			midas.warning("Unable to find percent macros at invalid HOMEPATH: " + homepath);
		} else {
			for (int i = 0; i < files.length; i++)
				files[i] = "%" + files[i].substring(0, files[i].indexOf(".mm")).toUpperCase();
			Arrays.sort(files);
		}
		return files;
	}

	List<String> findMatches(Midas midas, String match) {	
		ArrayList<String> matches = new ArrayList<>();

		if (match.startsWith("%")) {
			String[] macros = findPercentMacros(midas);
			for (int i = 0; i < macros.length; i++) {
				if (macros[i].startsWith(match))
					matches.add(macros[i]);
			}

		} else {
			int len = match.length();
			if (len <= 0) return matches;
			int ia = match.charAt(0) - 'A';
			if (ia < 0 || ia > 25) return matches;

			// Only the first letter's range is scanned, so lowercase or non-letter starts give no
			// matches; each result is the entry text before ':'.
			for (int i = alpha[ia]; i < alpha[ia+1]; i++) {
				int lgth = entry[i].indexOf(':');
				if (entry[i].startsWith(match) && lgth > 0) {
					matches.add(entry[i].substring(0, lgth));
				}
			}
		}

		return matches;
	}
	
	public int findMatch(String match) {	
		int len = match.length();
		if (len <= 0) return -1; 
		int ia = match.charAt(0) - 'A';
		if (ia < 0 || ia > 25) return -1;
		
	   // Since there can be more than one command with the same initial alphanumeric characters
	   // must do correct loop over alpha for every case, starting with a higher def of len and
	   // defaulting to lesser minimum lengths.
	   for (int i = alpha[ia]; i < alpha[ia+1]; i++) {
	   	 if (entry[i].startsWith(match)) {
	       	  int indexComma = entry[i].indexOf(',');
	   	      int indexColon = entry[i].indexOf(':');
	          // la is the minimum abbreviation length between ':' and ','; an entry with ':3,'
	          // needs at least 3 typed characters, so ST is skipped.
	          int la = Integer.valueOf(entry[i].substring(indexColon+1,indexComma));
	          if (len >= la) {
	              return i;
	          }
	   	 }
	   }
	   
	   return -1;
	}

	@InternalUseOnly
	public boolean isDictionaryEntry(String match) {	
		int len = match.length();
		if (len <= 0) return false; 
		int ia = match.charAt(0) - 'A';
		if (ia < 0 || ia > 25) return false;
		
	   // Since there can be more than one command with the same initial alphanumeric characters
	   // must do correct loop over alpha for every case, starting with a higher def of len and
	   // defaulting to lesser minimum lengths.
	   for (int i = alpha[ia]; i < alpha[ia+1]; i++) {
	   	 if (entry[i].startsWith(match)) {
	   		  int lengthCmdName = entry[i].indexOf(";");
	   		  // True only when the match covers the whole name up to ';'.
	   		  if (lengthCmdName == len) return true;
	   	 }
	   }
	   
	   return false;
	}
	

	public Parser findParser(String match) {
		// A hit returns the same Parser object; a miss is cached only when findMatch succeeds.
		Object obj = hotlist.get(match);
		if (obj != null)
			return (Parser) obj;
		int i = findMatch(match);
		if (i < 0)
			return null;

		Parser parser = new Parser(entry[i]);
		hotlist.put(match, parser);
		return parser;
	}

	public String findName(String match) {
		Parser parser = findParser(match);
		if (parser == null)
			return null;

		String name = parser.get(1);
		int i = name.indexOf(';');
		name = name.substring(0, i);
		return (name);
	}

	public final String get(int i)     { return entry[i]; }
	public final Table getEntry(int i) { 
		Table tbl = new Table();
		String entry = get(i);
		Parser parser = new Parser(entry);
		String nameOptAbbr = parser.get(1);
		int indexColon = nameOptAbbr.indexOf(':');
		int indexSemi = nameOptAbbr.indexOf(';');
		// Worked: LIST;Q:2 gives NAME LIST, OPT Q, ABBR LI and CMD LI*ST.
		int abbrLen = Convert.s2l(nameOptAbbr.substring(indexColon+1));
		String name = nameOptAbbr.substring(0,indexSemi);
		String abbr = nameOptAbbr.substring(0,abbrLen);

		tbl.put("NAME",name);
		tbl.put("OPT", nameOptAbbr.substring(indexSemi+1,indexColon));
		tbl.put("ABBR",abbr);
		tbl.put("CMD", abbr+"*"+name.substring(abbrLen));
		tbl.put("SUP", parser.get(2));
		tbl.put("NARGS", parser.get(3));

		// Parser elements from the fourth on are the defaults, stored as DEF1, DEF2 and so on.
		for (int arg=1; arg+3<=parser.elements(); arg++) {
			tbl.put("DEF"+arg, parser.get(arg+3));
		}
		
		return tbl;
	}
	
	public final String getSyntax(String name) {
		int iname = findMatch(name);
		String syntax = null;
		if (iname >= 0) {
			String entry = get(iname);
			Parser parser = new Parser(entry);
			String nameOptAbbr = parser.get(1);
			int indexColon = nameOptAbbr.indexOf(':');
			String nargs = parser.get(3);
			syntax = nameOptAbbr.substring(0,indexColon);

			// A default with '=' contributes its text before '=' as the placeholder; any other
			// default contributes P plus its position.
			for (int arg=1; arg+3<=parser.elements(); arg++) {
				String param = parser.get(arg+3);
				int eq = param.indexOf("=");
				if (eq < 0) 
					syntax += " <P"+arg+">";
				else
					syntax += " <"+param.substring(0,eq)+">";
			}
			
			// A '+' after the first character of NARGS adds ' ...'.
			if (nargs.indexOf("+") > 0)
				syntax += " ...";
		}

		return syntax;
	}

	public final int getSize()        { return size; }

	public void genAlpha() {
		int ia;

		// Every start is first set to size, then lowered to each letter's first index; ranges are
		// only right when entries are sorted by first letter.
		for (ia=0; ia<27; ia++)
			alpha[ia] = size;
		for (int i=0; i<size; i++) {
			ia = entry[i].charAt(0) - 'A';
			if (ia >= 0 && ia <= 26) {
				if (i < alpha[ia]) alpha[ia] = i;
			}
		}
		
		// Walking back from Z, letters without entries take the next letter's start, giving an
		// empty range: ADD, APPEND, CLEAR give A [0,2), B [2,2), C [2,3).
		for (ia=25; ia>=0; ia--) {
			if (alpha[ia] == size) alpha[ia] = alpha[ia+1];
		}
	}

	public void fromArray(String[] entry) {
		this.entry = entry;
		// Uses the given array itself; size stops at the first null.
		for (size=0; size < entry.length; size++)
			if (entry[size] == null)
				break;
		genAlpha();
	}
	
	public String getList() {
		StringBuilder sb = new StringBuilder(1024);
		for (int i=0; i<size; i++) {
			sb.append(entry[i]);
			sb.append("\n");
		}
		return sb.toString();
	}
}
