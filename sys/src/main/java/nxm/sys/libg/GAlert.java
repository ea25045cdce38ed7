/*
 * Shows a one-line alert widget with a prompt, an arrow box and a set of comma-separated choices,
 * either only the current choice or, with the LIST flag, all of them side by side. open parses the
 * list and measures widths, setup turns those widths into the three boxes, and paintComponent and
 * processEventMessage both use the same box positions. A choice made by click or message is sent
 * as a widget message naming the upper-cased item, after which the widget closes. An optional
 * timeout closes it without a choice.
 */
package nxm.sys.libg;

import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Timer;

import nxm.sys.inc.Installation;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Message;

public
class
GAlert	extends	GWidget
{
	/**
	 * Element 0 holds the title and the choices sit at 1..items, so item numbers are one-based
	 * throughout.
	 */
	private	Vector<Object>	itemv	= new Vector<Object>( 8, 8 );

	private	int	pw;
	private	int	items;
	/**
	 * With LIST set this is the sum of all item widths, otherwise the widest one; each width
	 * includes one extra tw.
	 */
	private	int	maxwidth = 0;
	private	int	defitem	= 0;
	private	String	list;
	private	String	prompt;
	private	MBox	bp;
	private	MBox	bt;
	private	MBox	bc;

	private	ActionListener	timeoutHandler;
	private	Timer		timeoutTimer;

	public	static final String	flagsList	= GWidget.flagsList + ",List";
	public	final int LIST	= 0x0100;

	public
	GAlert(
		Object			parent,
		String			name,
		String			text,
		String			list,
		int			item,
		int			flags,
		MessageHandler		mh
	)
	{
		this( parent, name, text, list, item, flags, mh, -1 );
	}

	public
	GAlert(
		Object			parent,
		String			name,
		String			text,
		String			list,
		int			item,
		int			flags,
		MessageHandler		mh,
		int			timeout	/* seconds */
	)
	{
		super( "GAlert", parent, name, flags, mh );

		open( name, text, list, item );
		addTo( parent );

		if ( timeout > 0 )
		{
			// javax.swing.Timer repeats by default, so after closing, the handler detaches itself
			// and clears the timer to stop further firing.
			timeoutHandler = e -> { close(); if ( timeoutTimer != null ) { timeoutTimer.removeActionListener( timeoutHandler ); timeoutTimer = null; } };
			timeoutTimer	= new Timer( timeout * 1000, timeoutHandler );
			timeoutTimer.start();
		}
	}

	public
	void
	open(
		String	name,
		String	text,
		String	list,
		int	item
	)
	{
		super.open();

		prompt	= text;
		this.list	= list;
		defitem	= item;

		itemv.addElement( title );

		int i, j;

		j = 0;

		int k = list.length();
		// For "Yes,No": i=0 gives j=3 and "Yes"; i=4 finds no comma, so j=6 and "No"; i=7 ends the
		// loop. A trailing comma adds no empty item.
		for ( i = 0 ; i < k ; i = j + 1 )
		{
			j = list.indexOf( ',', i );
			if ( j == -1 ) j = k;

			String	tmpstr = list.substring( i, j );

			itemv.addElement( tmpstr );

			int w = stringWidth( tmpstr ) + tw;
			if ( is( LIST ) )	maxwidth += w;
			else if ( w > maxwidth )	maxwidth  = w;
		}

		// Subtract one for the title stored at index 0.
		items = itemv.size() - 1;

		pw    = stringWidth( prompt );

		setup();
	}

	@Override
	public
	void
	setup()
	{
		int	h	= th + ta;

		// Flag bit 32 removes the border and makes the item box span the full widget height.
		if ( is( 32 ) ) bw = 0;
		else		bw = 4;

		// Boxes are laid out left to right: prompt, then the arrow box, then the item box.
		bp = new MBox( tw/2, bw, pw, h );
		bc = new MBox( bp.x + bp.w, bw, th + tw , h );
		bt = new MBox( bc.x  + bc.w, bw/2, maxwidth, h + bw );

		pos.w = bt.x + bt.w + bw;
		pos.h = bw + h + bw;
		if ( is( 32 ) )
		{
			bt.h = pos.h;
			bt.y = 0;
		}

		layout();
	}

	@Override
	@Deprecated
	public void
	paint()
	{
		refresh();
	}

	@Override
	@ProvisionalUseOnly ( "Treat this as protected and should only be called by subclass paintComponent methods" )
	public
	void
	paintComponent( Graphics g )
	{
		int i, j;
		String	value;

		super.paintComponent( g );

		// Fill the background with the theme colour.
		if ( useSwing || Installation.ApplyBugFix.GCONTROL_WTHEME_OVERRIDES_THEME )
		{
			g.setColor ( theme.cwbg );
			g.fillRect ( 0 , 0 , pos.w , pos.h );
		}

		shadowbox( g, 0, 0, pos.w, pos.h, 3 );

		int	aw = tw * 2/3;
		int ty = pos.h/2 + th/3;
		g.setColor ( theme.getWidgetTitle() );
		g.drawString( prompt, bp.x, ty );

		shadowarrow( g, bc.x + bc.w/2, bc.y + bc.h/2, aw, 'B' );

		j = 0;
		for ( i = 1 ; i <= items ; i++ )
		{
			value = (String)itemv.elementAt( i );
			// The default item is highlighted only when there is more than one choice.
			g.setColor(( i == defitem && items > 1 ) ? theme.cwfh : theme.cwfg );
			
			if ( i == defitem || is( LIST ) )
			{
				g.drawString( value, bt.x + j, ty );
			}
			
			// Each item advances by its character count plus one times tw; the hit test in
			// processEventMessage uses the same step.
			if ( is( LIST ) )	j += (( value.length() + 1 ) * tw );
		}
	}

	@Override
	public
	int
	processEventMessage(
		String		name,
		int		info,
		Object		data
	)
	{
		if ( !name.equals ( "BUTTON" ) )
		{
			return(-1);
		}

		// info 1 on the item box selects: the item under the cursor in list mode, otherwise the
		// default item.
		if ( info == 1 && px > bt.x )
		{
			// in list mode, pick the item under the cursor
			if ( is( LIST ) && items > 1 )
			{
				int	j = bt.x;
				int	i;

				for ( i = 1 ; i <= items ; i++ )
				{
					String value = (String)itemv.elementAt( i );
					j += (( value.length() + 1 ) * tw );

					if ( px < j )
					{
						select( i, 1 );
						return ( 1 );
					}
				}

				// A click past the last item is consumed without selecting anything.
				return(1);
			}
			select( defitem, 1 );
		}
		else
		if ( info == 2 && px > bt.x )
		{
			// info 2 on the item box opens a popup menu of the same list.
			new GMenu( parent, "", list, defitem, 0, this );
		}
		else
		if ( px >= bc.x && px <= bc.x + bc.w )
		{
			// arrow box: step to the next or previous item

			int	item	= defitem;

			// Stepping is clamped to 1..items, and mode 0 only repaints without sending or
			// closing.
			if ( info == 1 ) item = Math.min( defitem + 1, items );
			if ( info == 3 ) item = Math.max( defitem - 1, 1 );

			if ( item != defitem ) select( item, 0 );
		}

		return(1);
	}

	@Override
	public
	int
	processMessage(
		Message		msg
	)
	{
		if ( msg.name.isEmpty() )
		{
			// A message with an empty name selects the item whose number is in info, which sends
			// and closes.
			select( msg.info, 1 );
			return(1);
		}

		return ( super.processMessage( msg ) );
	}

	private void select( int item, int mode )
	{
		defitem = item;
		String	data = ((String)itemv.elementAt( item )).toUpperCase();
		if ( mode == 1 )
		{
			sendWidgetMessage( label, item, data );
			close();
		}
		else
		{
			refresh();
		}
	}

	public
	void
	setText( String text )
	{
		prompt = text;
		pw     = stringWidth( prompt );
		setup();

		panel.setSize( pos.w, pos.h );
		refresh();
	}

	public
	void
	setValue( String text, int button )
	{
		int i;
		for ( i = 1 ; i <= items ; i++ )
		{
			String value = ((String)itemv.elementAt( i )).toUpperCase();
			// Items are upper-cased before the prefix test, so lower-case text never matches; the
			// first match wins. A positive button also sends the message, but the widget stays
			// open.
			if ( value.startsWith( text ) )
			{
				value = ((String)itemv.elementAt( i )).toUpperCase();
				if ( button > 0 )
				{
					sendWidgetMessage( label, i, value );
				}
				setValue( i );
				break;
			}
		}
	}

	public
	void
	setValue ( int item )
	{
		defitem = item;
		refresh();
	}

	@Override
	public
	Object
	setKey( String key, Object value )
	{
		if ( key.equals( "ACTION" ) )
		{
			setValue( (String)value, 1 );
		}
		else
		if ( key.equals( "VALUE" ) )
		{
			setValue( (String)value, 0 );
		}
		else
		if ( key.equals( "TEXT" ) )
		{
			setText( (String)value );
		}
		else
		if ( key.equals( "ITEM" ) )
		{
			// ITEM sets the index directly and sends no message.
			setValue( Convert.o2l( value ) );
		}
		else
		{
			value = super.setKey( key, value );
		}

		return( value );
	}

	@Override
	public
	Object
	getKey( String key )
	{
		Object	value;

		if ( key.equals( "VALUE" ) )
		{
			// Returns the item in its original case; defitem 0 would return the title.
			value = itemv.elementAt( defitem );
		}
		else
		if ( key.equals( "TEXT" ) )
		{
			value = prompt;
		}
		else
		if ( key.equals( "ITEM" ) )
		{
			value = Convert.l2o( defitem );
		}
		else
		{
			value = super.getKey( key );
		}

		return( value );
	}
}
