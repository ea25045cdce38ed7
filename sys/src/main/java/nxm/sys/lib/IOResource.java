package nxm.sys.lib;

import java.io.Closeable;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import nxm.sys.inc.IOResourceFactory;

/**
 * Base resource with default no-op behaviour; subclasses override open, read, write and the status
 * tests. Type, direction and URL are set through init after construction.
 */
public class IOResource 
{
	
	// Global IOResource Properties
	protected int type;		// Resource Type
	protected Midas M;		// Associated Midas
	protected int dir;		// Input/Output direction

	protected long offset = 0; // Current Seek Position
	protected long length = -1; // Resource length

	// Shared Switches
	public boolean isOpen;

	// Resource Types
	public static final int UNKNOWN=0;
	public static final int FILE=1;
	public static final int PIPE=2;
	public static final int SOCK=3;
	public static final int UDP=4;
	public static final int HTTP=5;
	public static final int JAR=6;
	public static final int RAM=7;
	public static final int NFILE=8;
	public static final int RAMD=9;

	// Remote Resources
	public static final int MFTP=10;
	public static final int FTP=11;
	public static final int URL=12;

	public static final int USER=13;

	// Type list
	public static final String typeList = "Unknown,File,Pipe,Socket,Udp,Http,Jar,Ram,NFile,RamDisk," +
		"MFtp,Ftp,Url,User";
	
	
	// Direction Tags
	private static final String dirList = "InputTrunc,Input,InOut,Output,OutputTrunc";

	public static final int DIR_INPUT_TRUNC = -2,
							DIR_INPUT = -1,
							DIR_INOUT = 0,
							DIR_OUTPUT = 1,
							DIR_OUTPUT_TRUNC = 2;

	// Shared empty array
	static final String[] EMPTY_STRING_ARRAY = new String[0];

	// ********************************************************************
	// RESOURCE HIERARCHY OVERVIEW
	// ********************************************************************
	// val = RESOURCE.split('!')
	// resource top is val[0]
	// file in resource is val[1] (set to '/' for whole resource)
	// resource_tier= val.size();
	//
	// ********************************************************************
	protected String urlstr;

	protected Table qualTable;
   
	public static int getType( String urlstr )
	{
		int		res;

		// Prefix tests are case-insensitive; the branch order matters, since "ram:_" must be
		// tested before "ram:" and known prefixes win over registered user handlers.
		urlstr = urlstr.toLowerCase();

		// Specialty Pipe Types

		if ( urlstr.startsWith("_") )
		{
			res = PIPE;
		}
		else
		if ( urlstr.startsWith("file:" ) )
		{
			res = FILE;
		}
		
		else
		if ( urlstr.startsWith("jar:") )
		{
			res = JAR;
		}
		else
		if ( urlstr.startsWith("http:") )
		{
			res = HTTP;
		}
		else
		if ( urlstr.startsWith("https:") )
		{
			res = HTTP;
		}
		else
		if ( urlstr.startsWith("udp:" ) )
		{
			res = UDP;
		}
		else
		if ( urlstr.startsWith("stp:" ) )
		{
			res = SOCK;
		}
		else
		if ( urlstr.startsWith("ftp:") )
		{
			res = FTP;
		}
		else 
		if ( urlstr.startsWith("ram:_") )
		{
			res = PIPE;
		}
		else
		if ( urlstr.startsWith("ram:") )
		{
			// ram: treated as special form of
			// resource name
			res = RAM;
		}
		else
		if ( urlstr.startsWith("ramd:") )
		{
			res = RAMD;
		}
		else
		if ( urlstr.startsWith("ice:") )
		{
			res = RAMD;
		}
		else
		if ( urlstr.startsWith("mftp:") )
		{
			res = MFTP;
		}
		else if ( isUserResource(urlstr) )
		{
			res = USER;
		}
		else if ( isURLResource(urlstr) )
		{
			res = URL;
		}
		else
		{
			res = FILE;
		}
		
		return res;
	}
	
	/**
	 * Returns null when an RG handler lookup yields null or the type has no case. RAMD and USER
	 * return through initUserInstance with its own init.
	 */
	public static IOResource getInstance( Midas M, int type, String urlstr, int dir, Table quals )
	{
		IOResource res = null;

		// Get Resource Type
		if ( type == UNKNOWN )
		{
			type = getType(urlstr);
		}

		// check output ramd here
		if ( (type == RAMD) &&
			!urlstr.endsWith(".det") &&
			(dir != DIR_INOUT) )
		{
			type = FILE;
		}
		
		// Native File test: convert
		// FILE to NFILE in case the USENATIVE
		// qualifier is specified

		if ( (type == FILE) &&
			(quals !=null) &&
			quals.getState("USENATIVE") )
		{
			type = NFILE;
		}

		// Look for handler credential

		String rg;
		// An RG qualifier overrides the type entirely; the handler object must be an IOResource or
		// the cast fails.
		if ( (quals !=null) &&
			 ((rg=quals.getString("RG"))!=null) )
		{
			res = (IOResource)Registry.getHandler("RESOURCE."+rg);
		}
		else
		{
			// Create based on type
			 
		switch( type )
		{
			case FILE:
				res = new FileResource();
				break;
			case NFILE:
				res = new NFileResource();
				break;
			case JAR:
				res = new JarResource();
				break;
			case PIPE:
				res = new PipeResource();
				break;
			case RAM:
				res = new RamResource();
				break;
			case RAMD:
			case USER:
				return initUserInstance( M, type, urlstr, dir, quals );
			case URL:
				res = new UrlResource();
				break;
				
			case HTTP:
				res = new HttpResource();
				break;
			case MFTP:
				res = new MftpResource();
				break;
			case FTP:
				res = new FtpResource();
				break;
			
			case UDP:
				res = new UdpResource();
				break;
			case SOCK:
				res = new SocketResource();
				break;
		}
		}
		
		if (res != null)
		{
			res.init(M,type,urlstr,dir,quals);
		}
			
		return res;
	}
	
	/**
	 * Final so every resource gets context, direction, type, URL and qualifiers in the same order.
	 */
	public final IOResource init( Midas M, int type, String urlstr, int dir, Table quals )
	{
		// Set its context
		setContext(M);
		
		// Set its direction
		setDir(dir);

		// Set its its type
		setType(type);
		
		// Set its name
		setURL(urlstr);
		
		// Set its qualifiers
		setQualifiers(quals);

		return this;
	}
	
	public Midas getContext()
	{
		return M;
	}

	public void setContext( Midas M )
	{
		this.M = M;
	}
	
	public int getType()
	{
		return	type;
	}
	
	public void setType( int type )
	{
		this.type = type;
	}
	
	public String getTypeString()
	{
		return Parser.get(typeList, getType(), -1);
	}

	public static String getTypeString( Midas midas, String url )
	{
		int type = getType( url );
		String str = Parser.get( typeList, type, -1 );
		if ( type == USER )
		{
			// Only reached for USER, whose prefix has at least two characters before ':', so
			// indexOf cannot be -1 here. A package-qualified handler class "a.b.FooResource" is
			// shown as "Foo".
			String name = url.substring(0, url.indexOf(':')).toUpperCase();
            str = Registry.getHandlerName("RESOURCE."+name);
            int index = str.lastIndexOf('.');
            if ( index > 0 )
            {
                str = str.substring(index+1);
            }
            if ( str.endsWith("Resource") )
            {
                str = str.substring(0, str.length()-8);
            }
        }
        return str;
    }

	public String getURL()
	{
		return urlstr;
	}

	public void setURL( String urlstr )
	{
		this.urlstr = urlstr;
	}

	/**
	 * Rewrites an archive URL into "prefix + file:archive + !member" form. It tries, in order: a
	 * root already present, a name ending in ext, a bare '!', ext followed by a root without its
	 * leading char, and a bare ext. Each repair warns. roots must be non-empty and roots[0] must
	 * begin with '!' so that the split below finds it.
	 */
	protected void setURL( String prefix, String ext, String[] roots, String urlstr )
	{
		String name = this.getClass().getName();
		boolean ok = false;

		String tmp = urlstr;

		// Does the string already contain a root?
		for (int i = 0; !ok && i < roots.length; i++)
		{
			// "> 0" means a root at position 0 does not count as present.
			ok = (urlstr.indexOf(roots[i]) > 0);
		}

		// If not, append the first valid root
		if (!ok && ext != null && urlstr.endsWith(ext))
		{
			// Example: ext ".jar", roots {"!/"}, "lib.jar" becomes "lib.jar!/".
			urlstr = urlstr + roots[0];
			ok = true;
			if (roots.length != 1)
			{
				M.warning(name + ": Missing file root specifier at end of " + tmp + ", should be one of '" + StringUtil.join( roots, "', '" ) + "'.");
			}
		}

		// Does the string contain a '!'?
		if (!ok)
		{
			int i;
			if ((i = urlstr.indexOf('!')) > 0)
			{
				urlstr = urlstr.substring(0, i) + roots[0] + urlstr.substring(i + 1);
				ok = true;
				M.warning(name + ": Missing file root specifier in " + tmp + ", found '" + '!' + "' but expected one of '" + StringUtil.join( roots, "', '" ) + "'.");
			}
		}

		// Does the string contain an extension + root?
		if (!ok && ext != null)
		{
			int i = -1;
			String root = null;
			for (int j = 0; i == -1 && j < roots.length; j++)
			{
				// Single-char roots have nothing left after the first char, so they are skipped.
				if (roots[j].length() > 1)
				{
					root = roots[j].substring(1);
					i = urlstr.indexOf(ext + root);
				}
			}
			if (i > 0)
			{
				i += ext.length();
				// Example: ext ".jar", root "!/", "a.jar/x" becomes "a.jar!/x".
				urlstr = urlstr.substring(0, i) + '!' + urlstr.substring(i);
				ok = true;
				M.warning(name + ": Missing file root specifier in " + tmp + ", found '" + root + "' but expected one of '" + StringUtil.join( roots, "', '" ) + "'.");
			}
		}

		// Does the string contain just an extension?
		if (!ok && ext != null)
		{
			int i = urlstr.indexOf(ext);
			if (i > 0)
			{
				i += ext.length();
				urlstr = urlstr.substring(0, i) + roots[0] + urlstr.substring(i);
				ok = true;
				M.warning(name + ": Missing file root specifier in " + tmp + ", found '" + ext + "' but expected one of '" + StringUtil.join( roots, "', '" ) + "' immediately after " + ext + ".");
			}
		}

		if (!ok)
		{
			throw new MidasException("Illegal archive specification, cound not find file/archive specifier in " + tmp + ".");
		}

		// Extract file and archive portions
		int i = urlstr.indexOf('!');
		// filename keeps the '!' so it can be appended directly after the archive URL.
		String filename = urlstr.substring(i);
		String archname = urlstr.substring(0, i);

		// Prune any current prefix
		if (archname.startsWith( prefix) )
		{
			archname = archname.substring(prefix.length());
		}

		// Resolve archive name
		IOResource archio = M.io.findResource(archname, -1);
		
		String archioURL = archio.getURL();
		// Turn a local file name into a file: URL
		if ( !archioURL.startsWith( "file:" ) && FileUtil.isLocalFileName(archioURL) )
		{
		       archioURL = "file:" + archioURL;
		}
		// Backslashes become '/' so Windows paths form a valid URL.
		archioURL = archioURL.replace('\\', '/');
		
		this.urlstr = prefix + archioURL + filename;
	}

	public InputStream getUrlStream() throws MalformedURLException, IOException 
	{
		URL url = null;
		try
		{
			 // Going through URI enforces URI syntax; a syntax error is reported as
			 // MalformedURLException.
			 url = new URI( getURL() ).toURL();
		}
		catch (URISyntaxException e)
		{
			throw new MalformedURLException( "Forming URL via URI failed:" + e.getMessage() + " " + e.getStackTrace() );
		}
		return url.openStream();
	}

	public void setQualifiers( Table table )
	{
		qualTable = table;
	}

	public Object getQualifier( String key )
	{
			if ( qualTable== null )
			{
				return null;
			}

		return	qualTable.get(key);
	
	}
	public boolean getStateQualifier( String key )
	{
		Object	obj = getQualifier( key );
		if ( obj == null )
		{
			return false;
		}
		// An absent qualifier reads as false.
		return Convert.o2bool( obj, M );
	}
	   
	public static String dirToString( int dir )
	{
		String		str;

		// dirList starts at index -3 so that "InputTrunc" is DIR_INPUT_TRUNC
		str = Parser.get( dirList, dir, -3 );
		if ( str.length() == 0 )
		{
			str = "Unknown";
			if ( dir < 0 )
			{
				str += "Input";
			}
			else
			{
				str += "Output";
			}
		}
		return	str;
	}

	public int getDir()
	{
		return	dir;
	}

	public void setDir( int dir )
	{
		this.dir = dir;
	}
   
	public long seek()
	{
		return offset;
	}

	/**
	 * The default cannot move; it reports success only when asked for the current position.
	 */
	public boolean seek(long offset)
	{
		// No Resource Seeking
		// Override if you need it
		return offset == this.offset;
	}

	// ***STATUS***
	public boolean isContainer() 
	{
		// Override me to improve
		return false;
	}
	public boolean isStream() 
	{
		// Override me to improve
		return false;
	}

	public boolean isStreaming() 
	{
		// Override me to improve
		return false;
	}

	public boolean isPipe() 
	{
		return type == PIPE;
	}

	public boolean isFile() 
	{
		// Override me to improve
		return type == FILE || type == NFILE;
	}

	public boolean isJarFile() 
	{
		// Override me to improve
		return type == JAR;
	}

	
	public boolean exists()
	{
		// Override me
		return false;
	}
	
	// ***CONTROL***   
	public boolean open()
	{
		// Override me
		return false;
	}
	
	public boolean close()
	{
		// Override me
		return false;
	}
	public boolean delete()
	{
		// Override me
		return false;
	}

	// ***FILE PROPERTIES***
	// (set, get)
	public long getLength()
	{
		// Resource Length
		// Override me

		return 0;
	}

	public void setLength( long val )
	{
		// Used to force re-setting the length, e.g. in archives
		// when the end of an archive member is found
		length = val;
	}

	public long avail()
	{
		// With the default length of 0 this goes negative as offset grows.
		return getLength()-offset;
	}

	// Test if a read or write of numBytes would succeed.
	// Non-streams are always ready; streams are ready when enough data
	// is available, or, when less than numBytes of storage remain,
	// once all of the remaining storage is available.
	public boolean isReady( int numBytes )
	{
		// Is data currently available?
		if ( ! isStream() )
		{
				// Non-streams, are always ready
				return true;
		}
		// If have enough data now, then ready
		if ( avail() >= numBytes )
		{
			return true;
		}
		// Is there sufficent storage for numBytes?
		long	remainingBytes = getLength() - seek();
		// Near the end of storage a request may exceed what is left, so waiting for all remaining
		// bytes counts as ready. Example: length 100, position 90, numBytes 16: ready once avail
		// is 10.
		if (remainingBytes < numBytes)
		{
			// Not enough storage left: ready once all of it is available
			return avail() == remainingBytes;
		}
		return false;
	}

	public long lastModified()
	{
		return 0;
	}
	
	public Time lastModifiedTime()
	{
		Time time = new Time();
		long utcLastModified = lastModified();
		// Zero means unknown; the Time is then left at its default.
		if ( utcLastModified != 0 )
		{
			time.fromJ1970ms( utcLastModified );
		}
		return time;
	}
	

	// ***I/O***
	public int read( byte []buf, int boff, int bytes )
	{
		// Override me
		return	-1;
	}
	public int write( byte []buf, int boff, int bytes  )
	{
		// Override me
		return	-1;
	}

	public String[] getEntryList( FilenameFilter filter )
	{
		// Override me
		return null;
	}
	  
	protected String [] filterEntries( FilenameFilter filter, String [] entries )
	{
		if ( filter == null )
		{
			return entries;
		}
		ArrayList<String> list = new ArrayList<String> ( entries.length );
		for ( int i = 0; i < entries.length; i++ )
		{
			String name = entries[i];
			// The filter gets a null directory, so filters must judge on the name alone.
			if ( filter.accept( null, name ) )
			{
				list.add(name);
			}
		}
		return list.toArray( new String[list.size()] );
	}
   
	public IOResource getEntry( String name )
	{
		// Override me
		return null;
	}
   
	// ********************************************************************
	// Default Member Implementations
	// ********************************************************************

	public final boolean open( int dir )
	{
		setDir( dir );
		return open();
	}

	public final int read( byte []buf, int boff, int bytes, long offset )
	{
		seek( offset );
		return	read( buf,boff,bytes );
	}

	/**
	 * lbuf is a native pointer; the whole requested length is copied out even if fewer bytes were
	 * read.
	 */
	public int read( long lbuf, int boff, int bytes )
	{
		byte []buf = new byte[bytes];
		int stat = read( buf, 0, bytes );
		Native.ja2p(buf,0,lbuf,boff,bytes);
		return stat;
	}

	public final int write( byte []buf, int boff, int bytes, long offset )
	{
		seek( offset );
		return	write( buf,boff,bytes );
	}

	public int write( long lbuf, int boff, int bytes )
	{
		byte []buf = new byte[bytes];
		Native.p2ja(lbuf,boff,buf,0,bytes);
		int stat = write( buf, 0, bytes );
		return stat;
	}

	private int read()
	{
		byte[] buf = new byte[1];
		int count = read( buf, 0 , buf.length );

		// Masks the byte to 0..255 so that -1 is kept for end of data, as InputStream requires.
		return ( count < 0 ) ? -1 : (buf[0] & 0xFF);
	}

	private int write( int b )
	{
		byte[] buf =
		{
			(byte)b
		};

		return write( buf, 0, buf.length );
	}

	public InputStream getInputStream()
	{
		final IOResource self = this;

		return	new InputStream()
		{
			@Override
			public int available()
			{
				// Clamped because avail is a long and available() returns an int.
				return (int) Math.min( Integer.MAX_VALUE, self.avail() );
			}

			@Override
			public int read()
			{
				return self.read();
			}

			@Override
			public int read( byte[] buf, int off, int len )
			{
				return self.read( buf, off, len );
			}

			@Override
			public void close()
			{
				self.close();
			}
		};
	}

	public OutputStream getOutputStream()
	{
		final IOResource self = this;

		return	new OutputStream()
		{
			@Override
			public void write( int b ) throws IOException
			{
				if ( self.write( b ) != 1 )
					throw new IOException( "Error writing " + self.urlstr );
			}

			@Override
			public void write( byte[] buf, int off, int len ) throws IOException
			{
				if ( self.write( buf, off, len ) != len )
					throw new IOException( "Error writing " + self.urlstr );
			}

			@Override
			public void close()
			{
				self.close();
			}
		};
	}

	private static boolean isUserResource( String urlstr )
	{
		return getUserResourceHandler( urlstr ) != null;
	}

	/**
	 * A factory returning null yields a bare base resource. Otherwise the handler instance itself
	 * is initialised and returned, so the registry object is shared across calls.
	 */
	private static IOResource initUserInstance( Midas M, int type, String urlstr, int dir, Table quals )
	{
		Object handler = getUserResourceHandler( urlstr );
		
		if ( handler instanceof IOResourceFactory )
		{
			IOResource res = ((IOResourceFactory) handler).getResourceFor( M, type, urlstr, dir, quals );
			if ( res != null )
			{
				return res;
			}
			else
			{
				return new IOResource().init( M, type, urlstr, dir, quals );
			}
				
		}
	   
		return ((IOResource)handler).init( M, type, urlstr, dir, quals );
	}

	private static Object getUserResourceHandler( String urlstr )
	{
		int i = urlstr.indexOf( ':' );

		// (1):It is not user resource if there is no prefix(2 or more characters before the ":")
		if ( i < 2 )
		{
				return null;
		}

		String name = urlstr.substring(0,i).toUpperCase();

		// ClassPath hack
		if ( name.equals( "CLASSPATH" ) )
		{
			return ClassPathResource.INSTANCE;
		}
		
		return Registry.getHandler( "RESOURCE." + name );
	}

	static boolean isURLResource(String str)
	{
		if (str == null)
		{
			return false;
		}

		// Turn into a URL?
		if ( str.indexOf(':') > 1 )
		{
			// URL prefix must be two characters or longer
			// and start with a letter.
			if ( Character.isLetter( str.charAt(0) ) )
			{
				return true;
			}
		}



		return false;
	}
	
	public Table getStatFS()
	{
		// Override me
		return null;
	}

	/**
	 * Returns false, not throwing, when close fails; a null argument counts as success.
	 */
	protected boolean closeIO( Closeable closeable )
	{
		try 
		{
			if ( closeable != null )
			{
				closeable.close();
			}
			return true;		
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	
}
