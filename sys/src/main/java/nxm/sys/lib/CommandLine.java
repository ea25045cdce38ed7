/*
 * Holds one command's definition: a raw name in which a '*' marks where an abbreviation may stop,
 * an option, a support-letter string, an argument count that may end in '+', and a comma-separated
 * defaults string. It is filled from explicit values, by parsing one command line (Parser fields 1
 * to 3 give name, support and count, and field 4 onward gives the defaults), or by searching a
 * path of options for the first COMMANDS CNF file that lists the name. buildCommandLine turns the
 * fields back into a padded line. Each static parse helper re-parses the whole line on its own.
 */
package nxm.sys.lib;

public class
CommandLine
{
    /**
     * All fields start null. setName uppercases the name, and setNargsString always stores a
     * numeric string.
     */
    private String RawCommandName = null,
		CommandOption = null,
		CommandSupport = null,
		CommandNargsString = null,
		CommandDefaults = null;

    /**
     * isValidSupport accepts only the letters in VALID_SUPPORTS; ALL_SUPPORTS also adds '%'.
     */
    public final static String DEFAULT_OPTION = "USER",
		DEFAULT_SUPPORT = "M",
		VALID_SUPPORTS = "IPMHDOU",
		ALL_SUPPORTS = VALID_SUPPORTS + "%";

    private static boolean Debug = false;

    /**
     * Takes values from the first line matching cmdName in the commands files along path; if no
     * file lists it, every field stays null.
     */
    public
    CommandLine( String cmdName, String path )
    {
	setAllFromFile( cmdName, path );
    }

    /**
     * Option stays null because a bare line names no commands file.
     */
    public
    CommandLine( String cmdLine )
    {
	this( parseRawName( cmdLine ), null,
	      parseSupport( cmdLine ),
	      parseNargsString( cmdLine ), parseDefaults( cmdLine ) );
    }

    public
    CommandLine( String cmdName, String opt, String support,
		 int nargs, String defaults )
    {
	this( cmdName, opt, support, Integer.toString( nargs ), defaults );
    }

    /**
     * setNargsString normalizes the count, so "03+" is stored as "3+" and a non-numeric value as
     * "0".
     */
    public
    CommandLine( String cmdName, String opt, String support,
		 String sargs, String defaults )
    {
	setName( cmdName );
	setOption( opt );
	setSupport( support );
	setNargsString( sargs );
	setDefaults( defaults );

    }

    /**
     * Removes the '*' only when it follows at least one character, so "PLOT*TER" gives "PLOTTER".
     * Returns null when no name is set.
     */
    public String
    getName()
    {
	String cmdName = RawCommandName;
	if ( cmdName != null )
	{
	    int lstar = cmdName.indexOf( "*" );
	    if ( lstar > 0 )
		cmdName = cmdName.substring( 0, lstar ) +
		    cmdName.substring( lstar+1 );
	}
	return cmdName;
    }
    
    /**
     * Keeps the part before '*', so "PLOT*TER" gives "PLOT"; a name without a star comes back
     * whole. A name must already be set.
     */
    public String
    getAbbrevName()
    {
	String cmdName = RawCommandName;
	int lstar = cmdName.indexOf( "*" );
	if ( lstar > 0 )
	    cmdName = cmdName.substring( 0, lstar );
	return cmdName;
    }

    public String
    getRawName()
    {
	return RawCommandName;
    }

    public String
    getSupport()
    {
	return CommandSupport;
    }

    public String
    getNargsString()
    {
	return CommandNargsString;
    }

    public int
    getNargs()
    {
	return nargsStringToInt( CommandNargsString );
    }

    public String
    getDefaults()
    {
	return CommandDefaults;
    }
    
    /**
     * defnum indexes the cleaned defaults string as a Parser field; returns null when no defaults
     * are set.
     */
    public String
    getDefault( int defnum )
    {
	String defstr = null;
	if ( CommandDefaults != null )
	{
	    Parser defParser = new Parser( CommandDefaults );
	    defParser.clean();
	    defstr = defParser.get( defnum );
	}
	return defstr;
    }

    /**
     * Returns an empty string, not null, when no name is set.
     */
    public String
    getCommandLine()
    {
	String cmdLine = "";
	if ( RawCommandName != null )
	    cmdLine = buildCommandLine( RawCommandName,
					CommandSupport, CommandNargsString,
					CommandDefaults );
	return cmdLine;
    }

    public String
    getOption()
    {
	return CommandOption;
    }

    /**
     * Searches with the star-stripped name, so it matches file entries wherever their star sits.
     */
    public boolean
    isInCommandsFile( String path )
    {
	boolean exists = false;
	if ( getCommandLine( getName(), path ) != null )
	    exists = true;
	return exists;
    }

    /**
     * Drops a '+' suffix before parsing: "5+" gives 5, null gives -1, and unparsable text gives 0.
     */
    public static int
    nargsStringToInt( String sargs )
    {
	int nargs = -1;
	if ( sargs != null )
	{
	    try
	    {
		int index = sargs.indexOf( "+" );
		if ( index > 0 )
		    sargs = sargs.substring( 0, index );
		nargs = Integer.parseInt( sargs );
	    }
	    catch ( NumberFormatException e )
	    {
		nargs = 0;
	    }
	}
	return nargs;
    }

    public static String
    parseSupport( String cmdLine )
    {
	Parser cmdParser = new Parser( cmdLine );
	cmdParser.clean();
	return cmdParser.get( 2 );
    }

    public static String // name without a '*' notating abbreviation
    parseName( String cmdLine )
    {
	String name = parseRawName( cmdLine );
	int la = name.indexOf( "*" );
	if ( la > 0 )
	    name = name.substring( 0, la ) + name.substring( la+1 );
	return name;
    }

    public static String // name including a '*' to notate abbreviation
    parseRawName( String cmdLine )
    {
	Parser cmdParser = new Parser( cmdLine );
	cmdParser.clean();
	return cmdParser.get( 1 );
    }

    public static String
    parseNargsString( String cmdLine )
    {
	Parser cmdParser = new Parser( cmdLine );
	cmdParser.clean();
	return cmdParser.get( 3 );
    }

    public static String
    parseDefaults( String cmdLine )
    {
	Parser cmdParser = new Parser( cmdLine );
	cmdParser.clean();

	int nargs = getNargs( cmdLine );
	
	String defaultsString;

	// Example: count 2 with fields 4 and 5 being "A" and "B" gives "A,B,". Every field after the
	// count is kept, not only as many as the count. A null field becomes ",".
	if ( nargs > 0 )
	{
	    // all of the defaults
	    String val = cmdParser.get( 4 );
	    if ( val == null || val == "" || val == " " )
		val = ",";
	    defaultsString = val + ",";

	    // Covers fields 5 through the last field, each followed by a comma.
	    for ( int i = 2;
		  i <= cmdParser.elements() - 3;
		  i++)
	    {
		val = cmdParser.get( i+3 );
		if ( val == null || val == "" || val == " " )
		    val = ",";
		defaultsString += val + ",";
	    }
	}
	else
	    // no arguments
	    defaultsString = "";

	debug( "parseDefaults; returning " + defaultsString );
	return defaultsString;
    }

    /**
     * A null name is ignored and leaves the earlier name in place.
     */
    public void
    setName( String name )
    {
	if ( name != null )
	    RawCommandName = name.toUpperCase();
    }

    /**
     * Rewrites the raw name so that the star sits where abbrevName ends, and returns false with
     * the name unchanged when nothing matches. Letters are taken from the current name, and
     * setName uppercases them.
     */
    public boolean
    setAbbrevName( String abbrevName )
    {
	String setNameStr = null;
	String cmdName = getName();
	String rawCmdName = getRawName();
	// Matching the raw name exactly puts a star at the end: "PLOTTER" becomes "PLOTTER*".
	if ( abbrevName.equalsIgnoreCase( rawCmdName ) )
	    setNameStr = rawCmdName + "*";
	else if ( abbrevName.length() == cmdName.length() &&
		  abbrevName.equalsIgnoreCase( cmdName ) )
	    setNameStr = abbrevName + "*";
	else
	{
	    // Example: "PLO*T" against PLOTTER gives lstar 3, and the prefix "PLO" matches, giving
	    // "PLO*TTER". Text after the star in abbrevName is not compared.
	    int lstar = abbrevName.indexOf( "*" );
	    if ( lstar > 0 )
	    {
		String nameToStar = abbrevName.substring( 0, lstar );
		if ( cmdName.length() >= lstar &&
		     cmdName.substring( 0, lstar ).
		     equalsIgnoreCase( nameToStar ) )
		{
		    String rawName = cmdName.substring( 0, lstar );
		    String afterStar = cmdName.substring( lstar );
		    if ( afterStar.length() > 0 )
			rawName += "*" + afterStar;
		    setNameStr = rawName;
		}

	    } // lstar > 0
	    else
	    {
		// Example: "plo" against PLOTTER gives "PLO*TTER". A prefix longer than the name never
		// matches.
		int la = abbrevName.length();
		if ( la > 0 && cmdName.length() >= la )
		{
		    String cmdAbbrev = cmdName.substring( 0, la );
		    if ( cmdAbbrev.equalsIgnoreCase( abbrevName ) )
		    {
			String rawName = cmdName.substring( 0, la );
			if ( ! cmdAbbrev.equalsIgnoreCase( cmdName ) )
			    rawName += "*" + cmdName.substring( la );
			setNameStr = rawName;
		    }

		} // length(abbrevName) > 0 
	    }
	}
	if ( setNameStr != null )
	    setName( setNameStr );
	return ( setNameStr != null );
    }

    public void
    setOption( String opt )
    {
	CommandOption = opt;
    }

    public void
    setSupport( String support )
    {
	CommandSupport = support;
    }

    /**
     * Keeps a '+' only when it follows at least one character. "4+" stays "4+", "abc+" becomes
     * "0+", and "+" or null becomes "0".
     */
    public void
    setNargsString( String nargsString )
    {
	int nargs = 0;
	String sargs = nargsString;
	int plusIndex = ( nargsString != null ) ? nargsString.indexOf( "+" ) : -1;
	String moreString = "";
	if ( sargs != null )
	{
	    if ( plusIndex > 0 )
	    {
		sargs = sargs.substring( 0, plusIndex );
		moreString = "+";
	    }
	    try
	    {
		nargs = Integer.parseInt( sargs );
	    }
	    catch ( NumberFormatException e )
	    {
		nargs = 0;
	    }
	}
	// The int overload writes the number first, and the '+' is appended after it.
	setNargsString( nargs );
	CommandNargsString += moreString;
    }

    public void
    setDefaults( String defaults )
    {
	CommandDefaults = defaults;
    }

    /**
     * An empty or null string is invalid, and each character must be one of VALID_SUPPORTS. "MH"
     * passes, while "M%" and lowercase "m" fail.
     */
    public static boolean
    isValidSupport( String in )
    {
	boolean status;
	if ( in == null )
	    status = false;
	else
	{
	    int len = in.length();
	    status = len > 0;
	    for( int ii = 0; ii < len && status; ii++ )
	    {
		char ch = in.charAt( ii );
		status = ( VALID_SUPPORTS.indexOf( ch ) ) >= 0;
	    }
	}
	return status;
    }

    public static String
    getValidSupports()
    {
	return VALID_SUPPORTS;
    }

    public static String
    buildCommandLine( String cmdName, String support, String nargsString,
		      String defaults )
    {
	String line = "";

	String tabstr = "";
	// Pads the name to 15 characters and "support,count" to 7 with StringUtil.padRight, each
	// followed by a space before the defaults.
	String cmdNamePad = StringUtil.padRight( cmdName, 15 ) + " ";
	String padString = StringUtil.padRight( support + "," +
						nargsString, 7 ) + " ";

	line = cmdNamePad + padString + defaults;

	return line;
    }

    private String
    getOption( String path )
    {
	return getOption( RawCommandName, path );
    }
    
    /**
     * Gives -1 when the line has no third field.
     */
    private static int
    getNargs( String cmdLine )
    {
	String sargs = parseNargsString( cmdLine );
	int nargs = nargsStringToInt( sargs );
	return nargs;
    }
    
    private void
    setNargsString( int nargs )
    {
	CommandNargsString = Integer.toString( nargs );
    }

    /**
     * Each path element is an option naming one commands file. Returns the first option whose file
     * lists cmdName, or null.
     */
    private static String
    getOption( String cmdName, String path )
    {
	String optionOut = null;
	String cmdLine = null;

	Parser pathParser = new Parser( path );
	for ( int i = 1; i <= pathParser.elements(); i++  )
	{   
	    String opt = pathParser.get( i );
	    Midas midas = new Midas();
	    String fname = midas.io.name( "CFG", "COMMANDS", "CNF", opt );
	    TextFile textFile = new TextFile( midas, fname );
	    cmdLine = getCommandLineFromText( cmdName, textFile );
	    if ( cmdLine != null )
	    {
		optionOut = opt;
		break;
	    }
	}
	return optionOut;
    }
    
    /**
     * The same search as getOption, but it returns the matching line itself.
     */
    private static String
    getCommandLine( String cmdName, String path )
    {
	String cmdLineOut = null;

	Parser pathParser = new Parser( path );
	for ( int i = 1; i <= pathParser.elements(); i++  )
	{   
	    String opt = pathParser.get( i );
	    Midas midas = new Midas();
	    String fname = midas.io.name( "CFG", "COMMANDS", "CNF", opt );
	    TextFile textFile = new TextFile( midas, fname );
	    String cmdLine =
		getCommandLineFromText( cmdName, textFile );
	    if ( cmdLine != null )
	    {
		cmdLineOut = cmdLine;
		break;
	    }
	}
	return cmdLineOut;
    }
    
    private void
    setAllFromFile( String cmdName, String path )
    {
	Parser pathParser = new Parser( path );
	String opt = null;
	Midas midas = new Midas();

	String fname = null,
	    cmdLine = null;
	// opt keeps the loop's last value, which is the option of the file that matched.
	for ( int i = 1; i <= pathParser.elements(); i++  )
	{   
	    opt = pathParser.get( i );
	    fname = midas.io.name( "CFG", "COMMANDS", "CNF", opt );
	    TextFile textFile = new TextFile( midas, fname );
	    cmdLine = getCommandLineFromText( cmdName, textFile );
	    if ( cmdLine != null )
		break;
	}
	// Fields are set only on a match, so a failed search leaves them all null.
	if ( cmdLine != null )
	{
	    setOption( opt );
	    setName( parseRawName( cmdLine ) );
	    setSupport( parseSupport( cmdLine ) );
	    setNargsString( parseNargsString( cmdLine ) );
	    setDefaults( parseDefaults( cmdLine ) );
	}
    }

    /**
     * Reads lines until one whose star-stripped name equals cmdName, and the first match wins.
     * compareTo is case-sensitive, so cmdName must match the file's case. A file that fails to
     * open gives null.
     */
    private static String
    getCommandLineFromText( String cmdName, TextFile infile )
    {
	boolean done = false;
	String lineout = null;
	if ( cmdName != null )
	{
	    if ( infile.open( BaseFile.INPUT | BaseFile.OPTIONAL ) )
	    {
		while ( ! done )
		{
		    String line = infile.read();
		    if ( line == null )
			done = true;
		    else
		    {
			String curname = parseRawName( line );
			int la = curname.indexOf( "*" );
			if ( la > 0 )
			    curname = curname.substring( 0, la ) +
				curname.substring( la+1 );
			if ( curname.compareTo( cmdName ) == 0 )
			{
			    lineout = line;
			    done = true;
			}
		    }
		}
		// Runs only after a successful open.
		infile.close();
	    }
	}
	return lineout;
    }

    /**
     * Prints only when the static Debug flag is true, and no code here sets it to true.
     */
    private static void
    debug( String str )
    {
	if ( Debug )
	    System.out.println( str );
    }

}
