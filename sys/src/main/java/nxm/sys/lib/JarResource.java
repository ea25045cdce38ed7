package nxm.sys.lib;

import java.io.BufferedInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;

import nxm.sys.inc.Installation;
import nxm.sys.inc.InternalUseOnly;

/**
 * A JarResource is a resource contained within an JAR archive. <p>
 */
public class JarResource extends IOResource {

  /**
   * the Jar URL converted from the URL , set via {@link #setURL(String)}
   */
  private URL     url; 

  /**
   * the Binary File stream used to read the Resource
   */
  private BufferedInputStream in;

  /**
   * cached result of the exists() call
   */
  private Boolean existCachedResult;


  /**
   * formatted return string
   */
  public String toString() { return "JarResource: "+getURL(); }

  /**
   * Sets the "jar:" URL of this resource and the Jar URL used to access it.
   * Backslashes are converted to forward slashes.
   */
  public void setURL ( String urlstr )
  { 
      String prev_urlstr = getURL();
      // Setting the same URL again is skipped, so the cached exists() result survives repeated
      // calls.
      if ( !urlstr.equals(prev_urlstr ) ) { //remove superfluous setURLS
          urlstr = urlstr.replace("\\", "/");
          super.setURL("jar:", ".jar", new String[]{"!/"}, urlstr);
          try { url = new URI(getURL()).toURL(); }
          catch (MalformedURLException | URISyntaxException e)
          { throw new MidasException("JarResource: Error accessing JAR file URL="+getURL(), e); }
          // A new URL may point at another file, so the cached existence check must be redone.
          existCachedResult = null; //force recheck
      }
  }

  /**
    Make a URL connection to the Jar URL.  Will throw an exception if the connection
    is not a JarURLConnection or can not be made.
    Methods that use this include getEntry(), getFile(), open() and getEntryList(). <p>
   */
  @InternalUseOnly
  protected JarURLConnection getConnection()
    throws MidasException
  {
    URLConnection conn=null;
    try { 
      conn = url.openConnection(); 
      // Turning caching off gives a fresh JarFile per connection instead of a shared cached one.
      if(getStateQualifier("DISABLEUSECACHES")) conn.setUseCaches(false);
      return (JarURLConnection)conn; }
    catch ( ClassCastException e ) 
      {throw new MidasException("JarResource: Unable to convert " + conn.getClass() + " to JarURLConnection when given URL="+url, e); }
    catch ( Exception e )
      { throw new MidasException("JarResource: Error connecting to URL="+url, e); }
  }

  /**
   * used to check validity of URL file entry in the jar file.
   */
  @InternalUseOnly
  protected JarEntry getEntry()
    {
      try      { JarURLConnection conn = getConnection(); return conn!=null ? conn.getJarEntry() : null; }
      catch (IOException e) { return null; }
    }

  @InternalUseOnly
  protected java.util.jar.JarFile getFile()
    {
      try      { JarURLConnection conn = getConnection(); return conn!=null ? conn.getJarFile() : null; }
      catch (IOException e) { return null; }
    }

  /**
   * Checks whether the jar file can be accessed. The result is cached until the URL changes.
   */
  public boolean exists() {
	  
	  if (existCachedResult != null) 
	    return existCachedResult.booleanValue();
	  
      java.util.jar.JarFile jarFile = getFile();
	  
	  // The result is cached even when false, so a jar created later is not seen until setURL is
	  // called with a new URL.
	  existCachedResult = jarFile != null;
	  
	  if (existCachedResult && !Installation.ApplyBugFix.JARRESOURCE_ICEDTEA_WEB_WORKAROUND) {
		// java.util.jar.JarFile instance must be closed to avoid keeping the file open and holding a lock,
		// but under IcedTea closing may cause a later FileNotFoundException
		// when asking for the InputStream returned by JarURLConnection obtained from getConnection().
		try { jarFile.close(); }
		catch (IOException e1) {
		  if (M!=null)  M.printStackTrace(e1);
		  else 		   Shell.printStackTrace(e1);
		}
	  }
	  return existCachedResult;
  }

  /**
   *  Establish an input stream for the file name set by setURL(String).
   * Only input is supported.
   */ 
  public boolean open ()
  {
    isOpen = false;
    try {
      long startOffset = offset;
      JarURLConnection conn = getConnection();
      // The input stream is opened before the direction check, so a write-only or read-write
      // request fails through the catch with isOpen false.
      if ( dir <= 0 )  in  = new BufferedInputStream(conn.getInputStream());
      if ( dir >= 0 )  throw new MidasException("JarResource: Output not supported at this time, URL="+url);
      offset = 0;
      isOpen = true;
      // The stream always starts at 0, so the wanted offset is reached by skipping forward from
      // there.
      seek(startOffset);
    }
    catch ( Exception e ) { isOpen = false; }
    return isOpen;
  }

 /**  Implements a close of the input stream established via open().
*/
  public boolean close ()
    {
      boolean stat = closeIO(in);
      isOpen = false;
	  in = null;
      return stat;
    }

  /**  Establish a new input stream, but at a different offset.
   */
  private void reopenAtOffset(long off)
    { offset = off; close(); open(); }

 /** 
  Get the size of the jar entry, or 0 if it can not be determined. <p>
 */
  public long getLength()
    {
      JarEntry entry = getEntry();
      return entry!=null ? entry.getSize() : 0;
    }

 /**
   Move to a location in the input stream and set the position pointer to that offset.
 */
  public boolean seek(long off)
    {
		
      if ( ! isOpen )
        offset=off;
      else if (off != offset) 
        if (off > offset) {
          try {
            long toSkip = off - offset;
			// skip may return fewer bytes than asked even before the end; a short skip with data
			// still available reopens the stream at the target.
			long numSkip = in.skip(toSkip);
			if (numSkip != toSkip) {
			  if (in.available()==0) {
				if ( ! M.io.isOptionSet(CoreIO.IOOptions.FileIONoAbort) )
				  throw new MidasIOException("JarResource: seek location beyond end of file offset="+off+" URL="+url);
				M.info("JarResource: seek location beyond end of file offset="+off+" URL="+url);
				return false;
				}
			  reopenAtOffset(off);
			}
          }
          
          catch (IOException e) { 
			// Only a closed stream is recovered by reopening; any other I/O error is raised.
			if ( ! e.getMessage().equals("Stream closed") )
			  throw new MidasException("JarResource: Unable to seek to "+off+" URL="+url, e);
			M.warnStackTrace("Reopening "+url+". JarResource.seek resulted in", e);
			reopenAtOffset(off);
		  } // reopened stream, possibly at 0, reset offset
          offset = off;
        }
        else reopenAtOffset(off); // need to reopen stream at offset
      return true;
    }

    /** Gets the number of available Bytes ready to read without network IO blocking.
   */
  public long avail()
    {
      if ( in == null ) return 0;
      try   { return in.available(); }
      catch ( IOException e ) { return 0; }
    }

/** 
  Read a portion or all of the data from the input stream.  <p>
  
  	<b>buf</b> - the data buffer to read into
  </br>
    <b>boff</b> - the offset within the data buffer to place the first byte, usually 0
    </br>
    <b>bytes</b> - the max number of bytes to place into the buffer
    </br>
	The returned result is the actual number of bytes read, or if no bytes are read
	-1 at the end of the stream or -3 on a read error.
*/
  public int read(byte[] buf, int boff, int bytes)
  {
	int totRead = 0;
	int reopenCount = 0;
	
	// Loops until the request is filled or the stream ends, because one read may return only part
	// of the bytes.
	while (bytes>0) {
	  try {
	    int numRead = in.read(buf, boff, bytes);
	  
	    if (numRead<0) // no more bytes available
	      return totRead>0 ? totRead : numRead;
		
		offset += numRead;
	    boff += numRead;
	    totRead += numRead;
	    bytes -= numRead;
	  } 
	 catch (IOException e) { 
	   if ( ! e.getMessage().equals("Stream closed") )
	     return totRead>0 ? totRead : -3;
	   // Caps recovery at 1024 reopens so a connection that keeps closing cannot loop forever.
	   if (reopenCount==1024) {
	     Shell.warning("JarResource: Connection to "+url+" closed, unable to complete read(..) call");
	     return totRead>0 ? totRead : -3;
	   }
	   // offset already counts the bytes delivered, so reopening there resumes without repeating
	   // or losing data.
	   reopenAtOffset(offset);
	   reopenCount++;
	  }
    }
  
    return totRead;
  }

    /** Output is not supported; always throws a MidasException.
   */
  public int write(byte[] buf, int boff, int bytes)
  {
    throw new MidasException("JarResource: Output not supported at this time, URL="+url);
  }

 /**
  * Provides a sorted list of relative entries. [ passed to the FilenameFilter ]
  */
  public String[] getEntryList(FilenameFilter filter)
  {
    JarURLConnection conn = getConnection();
    ArrayList<String> list = new ArrayList<>();
    java.util.jar.JarFile jarFile = getFile();
    Enumeration<JarEntry> entries = jarFile != null ? jarFile.entries() : null;
    String entryName = conn.getEntryName();
    int lenEntName;
    if ( entryName == null ) { entryName = ""; lenEntName = 0; }
    else                       lenEntName = entryName.length();

    while ( entries!=null && entries.hasMoreElements() )
    {
      JarEntry entry = entries.nextElement();
      String name = entry.getName();
      // Only direct children are listed: the prefix is removed and names still holding a '/' lie
      // deeper down.
      if ( name.startsWith(entryName) )
      {
        String fname = name.substring(lenEntName);
        if ( fname.length() > 0 ) // exclude self!
          if ( fname.indexOf('/') < 0 )
            if ( filter.accept(null, fname) )
              list.add(fname);
      }
    }
    String[] files = (list.toArray(EMPTY_STRING_ARRAY));
    Arrays.sort( files );
    return files;
  }

  /**
    returns the last modified time in milliseconds of a JarResource entry, or 0 if unknown
  */
  public long lastModified()
  {
    long utcMillis = 0;
    JarEntry jarEntry = getEntry();
    if ( jarEntry != null )
    {
      utcMillis = jarEntry.getTime();
      // A negative time means unknown and is reported as 0.
      if ( utcMillis < 0 ) utcMillis = 0;
    }
    return utcMillis;
  }
}
