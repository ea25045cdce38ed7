/*
 * Shows a month as a date picker: a grid of 7 columns by 6 rows holding 42 day cells, with a
 * month-and-year title and a weekday header, where a click picks one day. Two AWT Choice lists
 * hold the month and year being shown. SetCellDates reads them to give every cell a date and a
 * selectable flag bounded by dMin and dMax, and the highlighted cell index tracks the current
 * pick. The constructor runs open, which builds the cells, colors and lists that painting and
 * event handling rely on. Click handling and highlighting reuse the cell sizes stored by the last
 * paint, and date comparisons go through the day counter GetTotalDaysUntil.
 */
package nxm.sys.libg;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.ProvisionalUseOnly;

public class GCalendar extends GWidget
 {   
	/**
	 * Pixel margins of the grid inside the widget; open scales TOP_GAP by 1.5 to get the 30-pixel
	 * band above the grid that holds the title and weekday names.
	 */
	static final int		LEFT_GAP		= 5, RIGHT_GAP = 5, TOP_GAP	= 20;

	/**
	 * Indexes into cCalendar, plus array sizes. BG and WEEKEND_BG share index 0, so weekend
	 * columns are filled with the background color. MAX_CAL_CELLS is six weeks of seven days,
	 * which fits any month together with its leading and trailing days.
	 */
	static final byte		BG				= 0, WEEKEND_BG = 0,
							NEIGHBOR_MONTH_DATE		= 2,
							HIGHLIGHT		= 3,
                            UNSELECTABLE	= 4,
                            MAX_COLORS		= 5,
							MAX_CAL_CELLS	= 42;
	
	/**
	 * Layout values recomputed on each paint from the widget size; iWeekStart shifts weekday
	 * numbering, and with the value 1 that open sets, column 0 is Sunday.
	 */
	private int				iCellWidth		= 0, iCellHeight	= 0,
							iCalendarWidth	= 0, iCalendarHeight= 0,
							iWeekStart		= 0,
							iTopSpace		= 0, iBottomMargin	= 0;
    
    /**
     * Fixed size for the widget; when both are nonzero, setup and paintComponent use them instead
     * of a size derived from the box.
     */
    private int				userWidth		= 0, userHeight		= 0;
    
    /**
     * Index of the highlighted cell; -1 means none yet, and paintComponent then falls back to
     * initialCell.
     */
    private byte			cbHighlightedCell=-1;
    
    /**
     * Selectable range and the date used to pick the first highlight; open sets them to 1 Jan
     * 2000, 31 Dec 2100 and the current time.
     */
    private Date			dMin			= null, dMax = null, dInitial = null;
    
    /**
     * Space-separated weekday labels, drawn one per column in the header.
     */
    private String			sWeekNames		= null;    
    
    /**
     * Hold the month index (0-11) and the year string that the grid shows; SetCellDates and the
     * click handler read and change the view through these selections.
     */
    private Choice			months			= null, years = null;
    
    private Color			cCalendar[] 	= new Color[MAX_COLORS];

    /**
     * The 42 cells in row-major order: cell i is drawn in column i % 7 and row i / 7.
     */
    private calendarCell	Cell[]			= new calendarCell[MAX_CAL_CELLS];
	
	public GCalendar ( Object parent, String name, int flags, MessageHandler mh )
	{
		super("GCalendar", parent, name, flags, mh);
		open(name);
		addTo(parent);
	}
	
	public void open(String name)
	{ 
		super.open();

		Calendar	calInitial;

		calInitial			= Calendar.getInstance();
        
        months              = new Choice  ();
        years               = new Choice  ();
        
        cCalendar[BG]               = new Color(Color.lightGray.getRGB());
        // Since WEEKEND_BG equals BG, this replaces entry 0 with a copy of the same light gray.
        cCalendar[WEEKEND_BG]       = new Color(cCalendar[BG].getRGB());
        cCalendar[NEIGHBOR_MONTH_DATE] = new Color( Color.gray.getRGB() );
        cCalendar[HIGHLIGHT]        = new Color( Color.red.getRGB() );
        cCalendar[UNSELECTABLE]     = new Color( Color.white.getRGB() );
		sWeekNames = new String( "S M T W T F S" );
		// The labels start with Sunday, matching iWeekStart 1, which makes GetDayFromDate return 0
		// for a Sunday.
		iWeekStart=1;
        
        int         iMinYear, iMaxYear;
        iMinYear = 2000; iMaxYear = 2100;
        // The year list covers 2000 to 2100 inclusive, 101 entries.
        for ( int i = iMinYear; i <= iMaxYear; i++ ) years.addItem( String.valueOf( i ) );
        dMin = new Date();
        // assignDateOf keeps the current time of day, so dMin is 1 Jan 2000 at the current clock
        // time; SetCellDates uses only its day count.
        dMin = assignDateOf( 2000, 0, 1 );
        // The bound years equal iMinYear and iMaxYear, so neither this test nor the one for dMax
        // changes the dates as written.
        if ( (iMinYear)	> GetDateEntity( dMin, Calendar.YEAR ) ) dMin = assignDateOf( iMinYear, 0, 1 );
        dMax = new Date();
        dMax = assignDateOf( 2100, 11, 31 );
        if ( (iMaxYear)	< GetDateEntity( dMax, Calendar.YEAR ) ) dMax = assignDateOf( iMaxYear, 11, 31 );
        
		dInitial = new Date();
        calInitial = Calendar.getInstance();
		calInitial.setTime( dInitial );
		
        
		String					sBuffer = new String( "January February March April May June July August "
													+ "September October November December" );
		StringTokenizer			stMonths=new StringTokenizer( sBuffer," " );
		while ( stMonths.hasMoreTokens() ) months.addItem( stMonths.nextToken() );
        
		 iTopSpace 	  = (int)((TOP_GAP) * 1.5);
		 iBottomMargin=RIGHT_GAP;

		 calInitial.setTime( dInitial );
		 years.select( String.valueOf( calInitial.get( Calendar.YEAR ) ) );
		 // Calendar months are 0-based and the names were added in calendar order, so the month
		 // index selects the matching name.
		 months.select( calInitial.get( Calendar.MONTH ) );
		  
        for ( int i = 0; i < MAX_CAL_CELLS; i++ )
        {
            Cell[i] = new calendarCell();
            Cell[i].date = new Date();

            // Marks weekend cells: with iWeekStart 1 the tests become i % 7 == 6 or i % 7 == 0,
            // the Saturday and Sunday columns.
            if ( i % 7 == ( 7 - iWeekStart ) % 7 || i % 7 == ( 8 - iWeekStart ) % 7 )
                Cell[i].bWeekend = true;
        }

		userHeight = 120;
		userWidth  = 120;

        // The cells must hold dates before initialCell can search them for the day of dInitial.
        SetCellDates();
        cbHighlightedCell = initialCell();
		setup();
	}

	@Override
	public void setup()
	{
		// Leaves the box size unchanged when either dimension is zero.
		if( userWidth != 0 && userHeight != 0 )
		{
			pos.w = userWidth;
			pos.h = userHeight;
		}
	}

	@Override
	public void resize(int mode)
	{ 
		super.resize(mode);
	}

	@Override
	@Deprecated
	public void paint()
	{
		refresh();
	}
	
	@Override
	@ProvisionalUseOnly("Treat this as protected and should only be called by subclass paintComponent methods")
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
        
      if(g == null) return;

		 // d refers to the same box object as pos, so the sizes set below also change pos.
		 MBox		d = pos;
		 
		 if(parent instanceof MWindow) {
				// With no user size inside an MWindow, the calendar is square and 5 pixels
				// narrower than the box.
				if(userWidth == 0) {
						d.w = pos.w-5 ;
						d.h = d.w;
				}
				else {
					  d.w = userWidth;
					  d.h = userHeight;
				}
		 } else if ((parent instanceof Container) && (userWidth != 0)) {
			 d.w = userWidth;
			 d.h = userHeight;
		 }
		
		// Example with the default 120 by 120 box: cell width (120 - 10) / 7 = 15 and cell height
		// (120 - 30 - 5) / 6 = 14, so the grid is 105 by 84 pixels; integer division leaves the
		// remainder of the box empty.
		iCellWidth		= ( d.w - LEFT_GAP - RIGHT_GAP ) / 7;
		iCellHeight		= ( d.h - iTopSpace - iBottomMargin ) / 6;
		iCalendarWidth	= iCellWidth * 7;
		iCalendarHeight	= iCellHeight * 6;

        // Three-pixel bevel: white lines along the top and left edges, then the darker background
        // color along the bottom and right, so the widget looks raised.
        g.setColor( Color.white );
		g.drawLine(0, 0, d.w, 0);
		g.drawLine(0, 1, d.w, 1);
		g.drawLine(0, 2, d.w, 2);
        g.drawLine(0, 0, 0, d.h);
        g.drawLine(1, 0, 1, d.h);
        g.drawLine(2, 0, 2, d.h);

        g.setColor(cCalendar[0].darker());        
		g.drawLine(2, d.h - 3, d.w, d.h - 3);
		g.drawLine(1, d.h - 2, d.w, d.h - 2);
		g.drawLine(0, d.h - 1, d.w, d.h - 1);
        g.drawLine( d.w - 1, 0, d.w - 1, d.h );
        g.drawLine( d.w - 2, 1, d.w - 2, d.h );
        g.drawLine( d.w - 3, 2, d.w - 3, d.h );
        g.setColor(cCalendar[0]);

		g.fillRect(3, 3, d.w - 6, d.h - 6);
        g.setColor( cCalendar[WEEKEND_BG] );
        // Weekend column fills, columns 6 and 0 when iWeekStart is 1, each spanning the full grid
        // height.
        g.fillRect(LEFT_GAP + iCellWidth * ( ( 7 - iWeekStart ) % 7 ), iTopSpace, iCellWidth, iCalendarHeight);
        g.fillRect(LEFT_GAP + iCellWidth * ( ( 8 - iWeekStart ) % 7 ), iTopSpace, iCellWidth, iCalendarHeight );
		
        Font						fontWeeknames;
		fontWeeknames = new Font( "Helvetica", Font.PLAIN, 12 );
        g.setFont( fontWeeknames );
        FontMetrics					fm = g.getFontMetrics();

		StringTokenizer				stWeekNames=new StringTokenizer(sWeekNames," ");
        int							i;
        
       // Each label is centered in its column; drawing it in white and then in a darker color one
       // pixel right and one down gives an embossed look.
       for ( i = 0; stWeekNames.hasMoreTokens(); i++)
        {
			String					sBuffer = stWeekNames.nextToken();
            int						iOffset = fm.stringWidth( sBuffer ) / 2;
           
            g.setColor( Color.white );
            g.drawString( sBuffer, LEFT_GAP + i * iCellWidth + iCellWidth / 2 - iOffset, iTopSpace - 2 - 1 );
            g.setColor( cCalendar[0].darker() );
            g.drawString( sBuffer, LEFT_GAP + i * iCellWidth + iCellWidth / 2 + 1 - iOffset, iTopSpace - 2 );
        }
        
		// Title text from the list selections, for example "March 2024", drawn left-aligned at
		// half the top band in the neighbor-month gray with a darker one-pixel shadow.
		String					sBuffer = months.getSelectedItem() + " " + years.getSelectedItem();
        int						iOffset = fm.stringWidth( sBuffer ) / 2;

            g.setColor( cCalendar[NEIGHBOR_MONTH_DATE] );
            g.drawString( sBuffer, LEFT_GAP, iTopSpace / 2 );
            g.setColor( cCalendar[NEIGHBOR_MONTH_DATE].darker() );
            g.drawString( sBuffer, LEFT_GAP + 1, iTopSpace / 2 + 1 );
            
        g.setColor( Color.white );

        // White lines along the bottom and right edge of every cell, then dark lines along the top
        // and left edges, so each cell border looks etched.
        for ( i = 1; i < 7; i++)
         {
            g.drawLine(LEFT_GAP, iTopSpace + i*iCellHeight - 1, LEFT_GAP + iCalendarWidth - 1,
                       iTopSpace + i*iCellHeight - 1);
         }
        for ( i = 1; i < 8; i++ )
         {
            g.drawLine(LEFT_GAP + i*iCellWidth - 1, iTopSpace, LEFT_GAP + i*iCellWidth - 1,
                       iTopSpace + iCalendarHeight - 1);
         }
            
        g.setColor( cCalendar[BG].darker() );
        for ( i = 0; i < 6; i++)
         {
            g.drawLine(LEFT_GAP, iTopSpace + i*iCellHeight, LEFT_GAP + iCalendarWidth - 1,
                       iTopSpace + i*iCellHeight);
         }
        for ( i = 0; i < 7; i++)
         {
            g.drawLine(LEFT_GAP + i*iCellWidth, iTopSpace, LEFT_GAP + i*iCellWidth,
                       iTopSpace + iCalendarHeight - 1);
         }
        
		// The digit size follows the cell: 0.7 of the cell height, so 9 points for a 14-pixel
		// cell.
		Font						fontDates = new Font( "Helvetica", Font.BOLD, (int) ( iCellHeight * 0.7 ) );
        g.setFont( fontDates );
        DrawDates( g );
        
        // The highlight is drawn last so it sits above the grid lines and digits; it is skipped
        // when the highlighted date lies outside dMin..dMax.
        if ( cbHighlightedCell == -1 )
            cbHighlightedCell = initialCell();
        if ( Cell[cbHighlightedCell].bSelectable )
            highlightCell( g, cbHighlightedCell, cCalendar[HIGHLIGHT] );        
	}


	@Override
	public int processEventMessage(String name, int info, Object data)
	{
        // Only button events are handled and any other name returns -1; info 1 picks a date, and
        // info 3 closes the widget unless is(1) holds.
        if(!name.equals("BUTTON")) return -1;
        if ( info == 1 )
        {
			int x = px,  y = py;
			// Gives -1 for points left of or above the grid or past its last column or row, and
			// the event is then reported as unhandled.
			int iClickedCell=getCellNumber( x, y );
			if(iClickedCell < 0) return -1;

			Date	dBuffer = Cell[iClickedCell].date;
			// The day count is kept so the same date can be found again after the view changes and
			// the cells are rebuilt.
			long	iTotalDaysUntildBuffer	= GetTotalDaysUntil( dBuffer );

			try {
	            if ( x > LEFT_GAP && x < LEFT_GAP + iCalendarWidth
	            	 && y > iTopSpace && y < iTopSpace + iCalendarHeight
	            	 && Cell[iClickedCell].bSelectable )
	            {
		            // A selectable cell from the previous or next month only moves the view: the
		            // lists switch to that date's year and month, the cells are rebuilt, and the
		            // highlight goes to the cell with the same day count. For example, clicking 29
		            // Feb in the March 2024 view shows February 2024 with 29 Feb highlighted, and
		            // no message is sent.
		            if( months.getSelectedIndex() != GetDateEntity( dBuffer, Calendar.MONTH ) )
		            {
		            	years.select( String.valueOf( GetDateEntity( dBuffer, Calendar.YEAR ) ) );
			            months.select( GetDateEntity( dBuffer, Calendar.MONTH ) );
		            	SetCellDates();
			            for( byte i = 0; i < MAX_CAL_CELLS; i++ )
			            {
					   		if(GetTotalDaysUntil( Cell[i].date ) == iTotalDaysUntildBuffer)
			            	{
			            		cbHighlightedCell = i;
			            		break;
			            	}
			            }
		            }
		            else
		            {
						// A day of the shown month is committed: its date text is passed to
						// sendWidgetMessage together with label.
						cbHighlightedCell = getCellNumber( x, y );
						if(Cell[cbHighlightedCell].bSelectable)
						{
                            DecimalFormat decFormat=new DecimalFormat();
                            decFormat.setMinimumIntegerDigits(2);
							// The + 1 turns Calendar's 0-based month into 1-12, and two minimum
							// integer digits pad 7 to "07", giving text such as "2024:03:07".
							String tstr= GetDateEntity(Cell[cbHighlightedCell].date,Calendar.YEAR)+":"+decFormat.format(GetDateEntity( Cell[cbHighlightedCell].date, Calendar.MONTH )+1)+":"+decFormat.format(GetDateEntity( Cell[cbHighlightedCell].date, Calendar.DAY_OF_MONTH ));

							sendWidgetMessage(label, 0, tstr );
							if(!is(1)) close();
						}
		            }
		            refresh();
				}
			}
			catch(Exception ex)
			{
				// Any exception on the selection path becomes a warning, and the method still
				// returns 1.
				M.warning("Exception " + ex + " in GCalendar");
			}
        }
        else if ( info == 3 ) {
			if(!is(1)) close();
		}
		// Every button event that gets this far reports 1, whether or not the date changed.
		return 1;
	}

	///////////////////////////////////////////////////////////////////////
	///METHOD  setKey(key,value)											//
	///																	//
	///PARAMETER															//
	///		 key:	 String												//
	///		 value:	 Object												//
	///return value:	 value												//
	///////////////////////////////////////////////////////////////////////
	@Override
	public Object setKey(String key, Object value) 
	{
		// Keys are ignored: no state changes, and the value is returned as given.
		return value;
	}
	///////////////////////////////////////////////////////////////////////
	///METHOD  getKey(key)												//
	///PARAMETER															//
	///		 key:	 String												//
	///																	//
	///return value: String												//
	///////////////////////////////////////////////////////////////////////
	@Override
	public Object getKey(String key) {
		// Keys match exactly and case-sensitively. DATE gives the Date.toString text of the
		// highlighted cell, MONTH and DAY give two-digit strings with MONTH 1-based, YEAR gives
		// the plain number, and any other key gives null.
		Object value = null;
		if(key.equals("DATE")) 	value = getDate();
		else if(key.equals("MONTH")) {
    	    DecimalFormat decFormat = new DecimalFormat();
    	    decFormat.setMinimumIntegerDigits(2);
			value = decFormat.format( GetDateEntity( Cell[cbHighlightedCell].date, Calendar.MONTH ) + 1 );
		}
		else if(key.equals("YEAR"))  {
			value = Integer.toString(GetDateEntity( Cell[cbHighlightedCell].date, Calendar.YEAR ));
		}
		else if(key.equals("DAY")) {
    	    DecimalFormat decFormat = new DecimalFormat();
    	    decFormat.setMinimumIntegerDigits(2);
			value = decFormat.format( GetDateEntity( Cell[cbHighlightedCell].date, Calendar.DAY_OF_MONTH ) );
		}
		return value;
	}

	///////////////////////////////////////////////////////////////////////
	///PRIVATE METHOD assignDateOf											//
	////return value: Date												//
	///																	//
	///PARAMETER														//
	///        iYear     ---:              int							//
	///        iMonth    ---:              int							//
	///        iDate     ---:              int							//
	///////////////////////////////////////////////////////////////////////
	private Date assignDateOf( int iYear, int iMonth, int iDate)
    {
		// Starts from the current instant, so the returned Date keeps the current time of day. The
		// month is 0-based, and the default lenient Calendar rolls out-of-range days over, so
		// month 3 with day 31 becomes 1 May.
		Calendar		calBuf=Calendar.getInstance();

        calBuf.set(iYear,iMonth, iDate);
		return calBuf.getTime();
    }

	///////////////////////////////////////////////////////////////////////
	///METHOD GetDateEntity												//
	////return value: int												//
	///																	//
	///PARAMETER														//
	///        dBuffer     ---:              Date						//
	///        iEntity    ---:              int							//
	///////////////////////////////////////////////////////////////////////
    public int GetDateEntity(Date dBuffer ,int iEntity)
    {
		// Reads one Calendar field, such as Calendar.YEAR or the 0-based Calendar.MONTH, from the
		// date in the default time zone.
		Calendar		calBuf=Calendar.getInstance();

        calBuf.setTime( dBuffer );
        return calBuf.get( iEntity );
    }
	///////////////////////////////////////////////////////////////////////
	///PRIVATE METHOD SetCellDates										//
	///																	//
	///return value: void												//
	///////////////////////////////////////////////////////////////////////
    private void SetCellDates()
    {
        // Fills all 42 cells in three passes: the previous month's days from the week start, every
        // day of the shown month, then days of the next month until the grid is full. A cell is
        // selectable only when its day count lies within dMin..dMax inclusive. Example for March
        // 2024, which starts on a Friday: 25 to 29 Feb fill cells 0-4, March fills 5-35, and 1 to
        // 6 April fill 36-41.
        Date			dBuffer=new Date();
		Calendar		calBuffer=Calendar.getInstance();

        int 			iCounter = 0;

        // Bounds are compared as day counts, so the time of day stored in dMin and dMax has no
        // effect.
        long			lTotalDaysUpto_dMin = GetTotalDaysUntil( dMin );
        long			lTotalDaysUpto_dMax = GetTotalDaysUntil( dMax );

		int				iSelectedYear  = Integer.parseInt( years.getSelectedItem() );
		int				iSelectedMonth = months.getSelectedIndex();
        
		int				iNumDaysInMonth;
		dBuffer = assignDateOf(iSelectedYear,iSelectedMonth, 1);
        // Steps back to the first day of the week holding the 1st; if the 1st starts the week it
        // stays day 1, and the leading pass below is skipped.
        dBuffer = GetWeekBeginDate( dBuffer );
        calBuffer.setTime( dBuffer );
        // Length of the month that holds the week start, which is the previous month whenever the
        // leading pass runs.
        iNumDaysInMonth = GetMonthDays( calBuffer.get( Calendar.YEAR ), calBuffer.get( Calendar.MONTH ) );
        if ( calBuffer.get( Calendar.DAY_OF_MONTH ) != 1 ) {
            for ( int i = calBuffer.get( Calendar.DAY_OF_MONTH ); i <= iNumDaysInMonth; i++ )
			{
                Cell[iCounter].date = assignDateOf(calBuffer.get( Calendar.YEAR ),
                                                 calBuffer.get( Calendar.MONTH ), i);
                long			lTotalDaysUptoDate = GetTotalDaysUntil( calBuffer.get( Calendar.YEAR ), calBuffer.get( Calendar.MONTH ), i );
                if ( lTotalDaysUptoDate >= lTotalDaysUpto_dMin && lTotalDaysUptoDate <= lTotalDaysUpto_dMax )
                    Cell[iCounter].bSelectable = true;
                else
                    Cell[iCounter].bSelectable = false;
                iCounter++;
            }
		}
		dBuffer = assignDateOf(iSelectedYear,iSelectedMonth, 1);

        calBuffer.setTime( dBuffer );
        
        

		iNumDaysInMonth	= GetMonthDays( iSelectedYear, iSelectedMonth );
        
		for ( int i = 1; i <= iNumDaysInMonth; i++ )
		{
            Cell[iCounter].date = assignDateOf(iSelectedYear, iSelectedMonth, i);
            long			lTotalDaysUptoDate = GetTotalDaysUntil( iSelectedYear, iSelectedMonth, i );
            if ( lTotalDaysUptoDate >= lTotalDaysUpto_dMin && lTotalDaysUptoDate <= lTotalDaysUpto_dMax )
                Cell[iCounter].bSelectable = true;
            else
                Cell[iCounter].bSelectable = false;
            iCounter++;
        }
        // Month + 1 rolls December over to January of the next year through Calendar leniency.
        calBuffer.set( iSelectedYear, iSelectedMonth + 1, 1 );
        // Fills the rest of the grid, which holds between 5 days (a 31-day month starting on
        // Saturday, 6 + 31 = 37 cells used) and 14 days (a 28-day month starting on Sunday).
        for ( int i = 1; iCounter < MAX_CAL_CELLS; iCounter++, i++ )
		{
            Cell[iCounter].date = assignDateOf(calBuffer.get( Calendar.YEAR ),
                                             calBuffer.get( Calendar.MONTH ), i);
            long			lTotalDaysUptoDate = GetTotalDaysUntil( calBuffer.get( Calendar.YEAR ), calBuffer.get( Calendar.MONTH ), i );
            if ( lTotalDaysUptoDate >= lTotalDaysUpto_dMin && lTotalDaysUptoDate <= lTotalDaysUpto_dMax )
                Cell[iCounter].bSelectable = true;
            else
                Cell[iCounter].bSelectable = false;
        }
    }

	///////////////////////////////////////////////////////////////////////
	///PRIVATE METHOD DrawDates											//
	///																	//
	///return value: void												//
	///																	//
	///PARAMETER														//
	///        g     ---:              Graphics						//
	///////////////////////////////////////////////////////////////////////

    private void DrawDates(Graphics g)
        {
        FontMetrics		fm=g.getFontMetrics();
        // The offset lowers the baseline so the digits sit near the vertical middle of each cell.
        int				iVertOffset=fm.getHeight()/2-fm.getMaxDescent()+1;
        int			    iHorizOffset;
        for ( int i = 0; i < MAX_CAL_CELLS; i++)
        {
	        String		sBuffer=String.valueOf(GetDateEntity(Cell[i].date, Calendar.DAY_OF_MONTH));
            iHorizOffset = fm.stringWidth(sBuffer)/2;
            // White for dates outside dMin..dMax, gray for the neighboring months, black for the
            // shown month.
            if ( ! Cell[i].bSelectable )
                g.setColor( cCalendar[UNSELECTABLE] );
		    else if(GetDateEntity(Cell[i].date,Calendar.MONTH)!=months.getSelectedIndex()) g.setColor( cCalendar[NEIGHBOR_MONTH_DATE]);
            else g.setColor(Color.black);
            g.drawString( sBuffer, LEFT_GAP + ( i % 7 ) * iCellWidth + iCellWidth / 2 - iHorizOffset,
                          iTopSpace + ( i / 7 ) * iCellHeight + iCellHeight / 2 + iVertOffset);
        }
    }

	///////////////////////////////////////////////////////////////////////
	///METHOD GetDayFromDate()												//
	///																	//
	///PARAMETER														//
	///      int iYear   ---:                 								//
	///      int iMonth  ---:                        						//
	///      int iDate   ---:  				                                //
	///////////////////////////////////////////////////////////////////////
	public int GetDayFromDate(int iYear, int iMonth, int iDate)
	{
		// Adding 7 - iWeekStart makes the first grid column 0. With iWeekStart 1, 1 Mar 2024 has
		// day count 738947, giving (738947 % 7 + 6) % 7 = (6 + 6) % 7 = 5, a Friday.
		return ( ( (int)( GetTotalDaysUntil( iYear, iMonth, iDate ) % 7 ) + ( 7 - iWeekStart ) ) % 7 );
	}

	///////////////////////////////////////////////////////////////////////
	///METHOD GetTotalDaysUntil()											//
	///																	//
	///PARAMETER														//
	///        dBuffer   ---:                 							//
	///////////////////////////////////////////////////////////////////////
    public long GetTotalDaysUntil(Date dBuffer)
    {
		// Counts by the year, month and day of the default Calendar for that instant.
		Calendar		calBuffer=Calendar.getInstance();
        calBuffer.setTime( dBuffer );
        return ( GetTotalDaysUntil(calBuffer) );
    }

	///////////////////////////////////////////////////////////////////////
	///METHOD GetTotalDaysUntil()												//
	///																	//
	///PARAMETER														//
	///        calBuffer---:                      							//
	///////////////////////////////////////////////////////////////////////
    public long GetTotalDaysUntil(Calendar calBuffer)
        {
        return ( GetTotalDaysUntil(calBuffer.get(Calendar.YEAR),calBuffer.get(Calendar.MONTH),calBuffer.get(Calendar.DATE)) );
        }

	///////////////////////////////////////////////////////////////////////
	///METHOD GetTotalDaysUntil()											//
	///																	//
	///PARAMETER														//
	///        iYear-----:  	                          				//
	///        iMonth----:  	                          				//
	///        iDate-----:  	                          				//
	///////////////////////////////////////////////////////////////////////
    public long GetTotalDaysUntil (int iYear,int iMonth,int iDate)
    {
        // Counts days since 1 January of year 1, which is day 0, using Julian leap years up to
        // 1752 and Gregorian rules after it, less the 11 days dropped in September 1752. Returns
        // -1 for a year outside 1..9999 or a month outside 0..11; the day is not range-checked, so
        // day 32 of January counts as 1 Feb.
        long	lTotal		=0;

        int		iDays[]	= {31,28,31,30,31,30,31,31,30,31,30,31};
        iMonth++;  //adjust the month because ,ranging from 0-11,and it is easier to reckon it as 1-12
        
        if ( iYear < 1 || iYear > 9999 || iMonth < 1 || iMonth > 12 )
            return ( -1 );
        // Example, 1 Mar 2024: 2023 * 365 + 2023 / 4 = 738900; subtracting 11 and (20 - 17) and
        // adding (5 - 4) gives 738887; adding 31 for January and 29 for leap February gives
        // 738947.
        lTotal = ( iYear - 1 )*365 + ( iYear - 1 )/4;  //count leap years as the years come along
        if ( iYear	> 1752)
         {
            lTotal -= 11;  //11days for Sep 1752
            // Drops the leap day of century years not divisible by 400: 1752 / 100 is 17 and 1752
            // / 400 is 4, so both corrections are zero for 1753, and by year 1801 one day is
            // removed for 1800.
            lTotal -= ( iYear - 1 )/100 - 17;
            lTotal += ( iYear - 1 )/400 - 4;
         }
        for ( int i=1; i<iMonth; i++)
            lTotal += ( IsLeapYear( iYear ) && i == 2 ) ? 29 : iDays[i-1];
        lTotal += iDate - 1;
        return ( lTotal );
    }

	///////////////////////////////////////////////////////////////////////
	///METHOD	IsLeapYear()											//
	///																	//
	///PARAMETER														//
	///        iYear  ---:   		                Year					//
	///////////////////////////////////////////////////////////////////////
    public boolean IsLeapYear(int iYear)
    {

        // Every fourth year is leap, but after 1752 a century year must also divide by 400, so
        // 1700 counts as leap, 1900 does not and 2000 does.
        if ( iYear%4 > 0 )
            return ( false );
        else if ( iYear > 1752 && iYear%100 == 0 )
         {
            if ( iYear%400 == 0 )
                return ( true );
            else
                return ( false );
         }
        else return ( true );
    }

	///////////////////////////////////////////////////////////////////////
	///METHOD GetMonthDays()											//
	///																	//
	///PARAMETER														//
	///        iYear---:   		                Year					//
	///        iMonth---:   		                Month (0-11)			//
	///////////////////////////////////////////////////////////////////////

    public int GetMonthDays(int iYear,  int iMonth)
    {

        // iMonth is 0-based, so index 1 is February, the only month whose length depends on the
        // year; an index outside 0..11 throws ArrayIndexOutOfBoundsException.
        int		iDays[]={31,28,31,30,31,30,31,31,30,31,30,31};

        return ( iMonth == 1 && IsLeapYear( iYear ) ? 29 : iDays[iMonth] );
    }

	///////////////////////////////////////////////////////////////////////
	///METHOD GetWeekBeginDate()											//
	///																	//
	///PARAMETER														//
	///        d   --:   		                Date					//
	///////////////////////////////////////////////////////////////////////

    public Date GetWeekBeginDate(Date d)
    {

        int			iNewDate ;
		int			iNewMonth, iNewYear , iDay;
        long		lTotalDays,lTotalDaysUntilWeekBeginDate;
		Calendar	calBuffer=Calendar.getInstance();
        boolean		bReturn=true;

        // Finds the first day of the week on or before d. For 1 Mar 2024, a Friday, iDay is 5 and
        // the target count is 738942; the day becomes -4, so the search restarts at 21 Feb and
        // steps up to 25 Feb. The week start is at most 6 days back and every month has at least
        // 28 days, so a step back into the previous month lands on the 23rd or later, which a
        // search from 21 reaches. If the search passes 31 with no match, d comes back unchanged.
        calBuffer.setTime( d );
        iNewDate = calBuffer.get( Calendar.DATE );
        iNewMonth = calBuffer.get( Calendar.MONTH );
        iNewYear = calBuffer.get( Calendar.YEAR );
        lTotalDays = GetTotalDaysUntil( iNewYear, iNewMonth, iNewDate );
        iDay       = GetDayFromDate( iNewYear, iNewMonth, iNewDate );
        lTotalDaysUntilWeekBeginDate = lTotalDays - iDay;
        iNewDate -= iDay;
        if ( iNewDate < 1 )
         {
            iNewDate = 21; //reinitialize the date within the previous month
            iNewMonth --;
         }
        // January steps back to December of the previous year.
        if ( iNewMonth < 0 )
         {
            iNewMonth = 11;
            iNewYear--;
         }
		while(lTotalDaysUntilWeekBeginDate != GetTotalDaysUntil(iNewYear,iNewMonth, iNewDate))
		{
            if ( ++iNewDate > 31 )
            {
                bReturn = false;
                break;
            }
        }
        if ( bReturn )
		{
            // calBuffer still holds the time of day of d, so only the date part changes.
            calBuffer.set(iNewYear, iNewMonth, iNewDate);
            d =calBuffer.getTime();
		}
        return ( d );
    }

	///////////////////////////////////////////////////////////////////////
	///PUBLIC METHOD GETSELECTION											//
	///																	//
	///return value: Date, or null if not selectable					//
	///////////////////////////////////////////////////////////////////////
	public Date getSelection()
	{
		// Returns the highlighted cell's stored Date reference, or null when that cell lies
		// outside dMin..dMax.
		if ( Cell[cbHighlightedCell].bSelectable )
			return Cell[cbHighlightedCell].date;
		return ( null );
	}
	///////////////////////////////////////////////////////////////////////
	///PUBLIC METHOD GETSELECTION											//
	///																	//
	///return value: void												//
	///																	//
	///PARAMETER														//
	///        iYear     ---:											//
	///        iMonth    ---:											//
	///        iDate	  ---:											//
	///////////////////////////////////////////////////////////////////////
	public void getSelection( int iYear[], int iMonth[], int iDate[] )
	{
		// Writes into element 0 of each array as out parameters; the month here is 0-based, unlike
		// getSelectedMonth.
		Calendar	calBuffer = Calendar.getInstance();

		calBuffer.setTime( getSelection() );
		iYear[0] = calBuffer.get( Calendar.YEAR );
		iMonth[0]  = calBuffer.get( Calendar.MONTH );
		iDate[0] = calBuffer.get( Calendar.DATE );
	}
	///////////////////////////////////////////////////////////////////////
	///PUBLIC METHOD GETSELECTION											//
	///																	//
	///return value: void												//
	///																	//
	///PARAMETER														//
	///        sYear     ---:											//
	///        sMonth    ---:											//
	///        sDate	  ---:											//
	///////////////////////////////////////////////////////////////////////
	public void getSelection( String sYear[], String sMonth[], String sDate[] )
	{
		// Same values as the int form, written with String.valueOf, so the month string is 0-based
		// and unpadded, for example "2" for March.
		int		iYear[]={0},iMonth[]={0},iDate[]={0};

		getSelection(iYear,iMonth, iDate );
		sYear[0]	= String.valueOf( iYear[0]  );
		sMonth[0] = String.valueOf( iMonth[0] );
		sDate[0]	= String.valueOf( iDate[0]  );
	}
	///////////////////////////////////////////////////////////////////////
	///PUBLIC METHOD GETSELECTEDYEAR										//
	///																	//
	///return value: int												//
	///////////////////////////////////////////////////////////////////////
	public int getSelectedYear()
    {
        return ( GetDateEntity( getSelection(), Calendar.YEAR ) );
    }
	///////////////////////////////////////////////////////////////////////
	///PUBLIC METHOD GETSELECTEDMONTH											//
	///																	//
	///return value: int (1-12)											//
	///////////////////////////////////////////////////////////////////////
	public int getSelectedMonth()
    {
        return ( GetDateEntity( getSelection(), Calendar.MONTH ) +1 );
    }
	///////////////////////////////////////////////////////////////////////
	///PUBLIC METHOD GETSELECTEDDATE										//
	///																	//
	///return value: int												//
	///////////////////////////////////////////////////////////////////////
	public int getSelectedDate()
    {
		return ( GetDateEntity( getSelection(), Calendar.DAY_OF_MONTH ) );
    }
	///////////////////////////////////////////////////////////////////////
	///PUBLIC METHOD SETDATE											//
	///																	//
	///return value: void												//
	///																	//
	///PARAMETER														//
	///        iYear, iMonth (1-12), iDOM ---: Date which should be selected	//
	///////////////////////////////////////////////////////////////////////
	public void setDate( int iYear, int iMonth, int iDOM )
	{
		// Turns the 1-based month into Calendar's index. Order matters below: the lists must be
		// selected before SetCellDates reads them, and the cells filled before initialCell
		// searches them.
		--iMonth;
        Calendar			calInitial = Calendar.getInstance();

		dInitial = assignDateOf(iYear,iMonth, iDOM);
		calInitial.setTime( dInitial );
		years.select( String.valueOf( calInitial.get( Calendar.YEAR ) ) );
		months.select( calInitial.get( Calendar.MONTH ) );
		SetCellDates();
		cbHighlightedCell	= initialCell();
		refresh();
	}

	/** The first cell whose month and day match dInitial (the year is not compared); if no cell
	    matches, 42, which is past the last cell index. */
	private byte initialCell()
	{
		Calendar			calInitial = Calendar.getInstance();
		calInitial.setTime( dInitial );
		Calendar			calCurrent = Calendar.getInstance();
		int					i;
		for ( i = 0; i < MAX_CAL_CELLS; i++ )
		{
			calCurrent.setTime( Cell[i].date );
			if ( calInitial.get( Calendar.MONTH ) == calCurrent.get( Calendar.MONTH )
					&& calInitial.get( Calendar.DATE ) == calCurrent.get( Calendar.DATE ) )
				break;
		}
		// The index is at most 42, so it fits in a byte.
		return (byte) i;
	}
	
	///////////////////////////////////////////////////////////////////////
	///PUBLIC METHOD GETDATE											//
	///																	//
	///return value:	String											//
	///////////////////////////////////////////////////////////////////////
	public String getDate()
	{
		// Date.toString text of the highlighted cell, including the time of day carried over by
		// assignDateOf.
		return Cell[cbHighlightedCell].date.toString();
	}
	///////////////////////////////////////////////////////////////////////
	///PUBLIC METHOD getValue											//
	///																//
	///return value:	Object											//
	///////////////////////////////////////////////////////////////////////
	@Override
	public Object getValue()
	{
		return getDate();
	}

	///////////////////////////////////////////////////////////////////////
	///PUBLIC METHOD SETVALUE											//
	///																	//
	///return value: void												//
	///																	//
	///PARAMETER														//
	///        iYear     ---:              								//
	///        iMonth    ---:              								//
	///        iDOM      ---:              								//
	///////////////////////////////////////////////////////////////////////
	public void setValue(int iYear, int iMonth, int iDOM)
	{
		// Takes a 1-based month, as setDate does.
		setDate( iYear, iMonth, iDOM );
	}

    
    //-------------Private methods ------------
	///////////////////////////////////////////////////////////////////////
	///PRIVATE METHOD HighlightCell											//
	///																	//
	///return value: void												//
	///																	//
	///PARAMETER														//
	///        g     ---:              								//
	///        iCellNumber    ---:              						//
	///        cHighlight     ---:              						//
	///////////////////////////////////////////////////////////////////////
    private void highlightCell(Graphics g, int iCellNumber, Color cHighlight)
     {
        // Example: cell 17 with 15 by 14 cells is row 2, column 3, so the outline runs from (52,
        // 60) to (63, 70), two pixels inside the cell borders.
        int				iRow     = iCellNumber / 7;
        int				iColumn  = iCellNumber % 7;

        int				x       = iColumn * iCellWidth  +  2  +  LEFT_GAP;

        int				y       = iRow * iCellHeight    +  2  +  iTopSpace;

        g.setColor( cHighlight );

        g.drawLine(x , y ,x + iCellWidth - 4, y);
        g.drawLine(x + iCellWidth - 4, y, x + iCellWidth - 4 ,y + iCellHeight - 4);
        g.drawLine(x + iCellWidth - 4, y + iCellHeight - 4 , x , y + iCellHeight - 4);
        g.drawLine(x ,y + iCellHeight - 4, x ,y );

     }

	///////////////////////////////////////////////////////////////////////
	///PRIVATE METHOD getCellNumber											//
	///																	//
	///return value: byte, -1 if outside the grid						//
	///																	//
	///PARAMETER														//
	///        x, y    ---:         	widget coordinates				//
	///////////////////////////////////////////////////////////////////////
    private byte getCellNumber(int x, int y)
    {
		byte i=-1;
        // Shifts to grid coordinates. Example with 15 by 14 cells: point (50, 60) becomes (45,
        // 30), which is column 3, row 2, cell 17.
        x -= LEFT_GAP;
        y -= iTopSpace;
        if ( x < 0 || y < 0 )
            return (i);		
        int				iColumn  = x / iCellWidth;
        int				iRow     = y / iCellHeight;
        if ( iColumn > 6 || iRow > 5 )
			return i;
        return ( (byte) ( iRow * 7 + iColumn ) );
    }


	
    //--------- Private inner classes --------
    private class calendarCell
     {

        /**
         * Per-cell state: the date shown, whether it may be picked, and whether it sits in a
         * weekend column.
         */
        Date	date;
        boolean bSelectable, bWeekend;

	 }

 }
