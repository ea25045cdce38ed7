package nxm.sys.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Handles byte reads and writes to a URL resource.
 */
public class UrlResource extends IOResource {

    private URL url;          // the resolved URL
    private URLConnection urlConn;
    private InputStream in;   // input (entity body) stream
    private OutputStream out; // output (entity body) stream

    @Override
    public String toString() {
        return "UrlResource: " + getURL();
    }

    @Override
    public void setURL( String urlstr ) {
        try {
            // Parsing through URI rejects text that is not valid URI syntax, and the URL's
            // external form, not the caller's text, is what the superclass stores.
            url = new URI(urlstr).toURL();
            urlstr = url.toExternalForm();
        }
        catch( MalformedURLException|URISyntaxException e ) {
            throw new MidasException("UrlResource: Error accessing URL="+urlstr, e);
        }
        super.setURL(urlstr);
    }

    // -------------------------------------------------------------------------
    /**
     * Checks whether the resource exists.
     *
     * @return true if it exists
     */
    @Override
    public boolean exists() {
        if ( url == null ) return false;
        try {
            // Only creating the connection object is tried; an IOException while doing so counts
            // as the resource not existing.
            return url.openConnection() != null;
        }
        catch( java.io.IOException ioe ) { return false; }
    }

    protected URLConnection openConnection( URL url, int dir ) throws IOException {
        // TIMEOUT and CONNECTTIMEOUT are in seconds, and CONNECTTIMEOUT defaults to TIMEOUT. A
        // value of 0 or less leaves the platform default in place.
        double timeout = 0.0;
        double connectTimeout = 0.0;
        if ( qualTable != null ) {
            timeout = qualTable.getD("TIMEOUT", 0.0);
            connectTimeout = qualTable.getD("CONNECTTIMEOUT", timeout);
        }
        URLConnection conn = url.openConnection();
        if (timeout > 0.0) {
            // Seconds become whole milliseconds by truncation, e.g. TIMEOUT=2.5 gives 2500 ms.
            int rtimeout = (int)(timeout*1000.0);
            conn.setReadTimeout(rtimeout);
            // The value is read back because a handler may ignore or adjust it. A mismatch only
            // warns and the connection is still used.
            if (rtimeout != conn.getReadTimeout())
                M.warning("This platform is unable to set timeout for "+url+" to "+rtimeout+" ms using "+conn.getReadTimeout()+" ms.");
        }
        if (connectTimeout > 0.0) {
            int ctimeout = (int)(connectTimeout*1000.0);
            conn.setConnectTimeout(ctimeout);
            if (ctimeout != conn.getConnectTimeout())
                M.warning("This platform is unable to set timeout for "+url+" to "+ctimeout+" ms using "+conn.getConnectTimeout()+" ms.");
        }
        // A negative dir means input only, a positive dir output only, and 0 both.
        if ( dir <= 0 ) conn.setDoInput(true);  // allow input when dir=0
        if ( dir >= 0 ) conn.setDoOutput(true); // allow ouput when dir=0
        return conn;
    }

    // -------------------------------------------------------------------------
    /**
     * Opens a URL resource using the current direction and qualifiers. Once
     * the resource is open, it does an implicit seek to the saved offset.
     *
     * @return true if the resource was opened
     */
    @Override
    public boolean open() {
        // Cleared first so that a failure while connecting or fetching a stream is reported as
        // false. Any exception is reported as a warning and the partly opened streams are closed.
        isOpen = false;
        try {
            urlConn = openConnection(url, dir);
            // With dir=0 both streams are requested, input first.
            if ( dir <= 0 ) in = urlConn.getInputStream();   // dir=0 is special
            if ( dir >= 0 ) out = urlConn.getOutputStream(); // dir=0 is special
            isOpen = true;
            // if offset is set, then do implicit seek on open
            if ( offset != 0 ) seek(0, offset);
        }
        catch( Exception e ) {
            M.warning("UrlResource: Error opening URL="+url+": "+e);
            closeIO(in);
            closeIO(out);
            in = null;
            out = null;
            isOpen = false;
        }
        return isOpen; 
    }

    // -------------------------------------------------------------------------
    /**
     * Closes the URL resource and resets the offset. The client has to open it
     * explicitly with an open method to reenable it.
     *
     * @return true if all streams were closed successfully
     */
    @Override
    public boolean close() {
        // Uses &= rather than && so the output stream is closed even when closing the input fails.
        boolean stat = true;
        stat &= closeIO(in); 
        stat &= closeIO(out); 
        in = null;
        out = null;
        urlConn = null;
        // Offset is zeroed here, so a caller that wants a new position must set it after close, as
        // the backward seek does.
        offset = 0;
        isOpen = false;
        return stat;
    }

    // -------------------------------------------------------------------------
    /**
     * Get the size of the resource.
     *
     * @return long
     */
    @Override
    public long getLength() {
        // The connection reports -1 when the length is unknown.
        return urlConn == null ? -1 : urlConn.getContentLength();
    }

    private void seek(long offset, long off) {
        try {
            // Skips forward from the current offset; with no input stream the new offset is only
            // recorded.
            if ( in != null ) in.skip(off - offset);
        }
        catch( java.io.IOException e ) {
            throw new MidasException("Unable to seek to "+off+" URL="+url, e);
        }
        this.offset = off;
    }

    /**
     * Implementation of the seek method. It closes and reopens the resource if
     * off < offset.
     *
     * @param off (long incl)
     */
    @Override
    public boolean seek( long off ) {
        // A closed resource or an unchanged offset leaves everything as is, and the result is
        // still true.
        if ( isOpen && off != offset ) {
            if ( off > offset ) {
                seek(offset, off);
            }
            else {
                // must close and reopen to decrease offset
                close();
                // Set after close() because close() zeroes the offset; open() then skips forward
                // to it.
                offset = off;
                open();
            }
        }
        return true;
    }

    // -------------------------------------------------------------------------
    /**
     * Returns the number of bytes available for reading from the current offset
     * in the current I/O resource. Buffered or chunked implementations will
     * probably only return the number of bytes available in the (or last) block
     * read.
     *
     * @return long
     */
    @Override
    public long avail() {
        if ( in == null ) return 0;
        // available() is only an estimate of what can be read without blocking.
        try { return in.available(); }
        catch( IOException e ) { return 0; }
    }

    // -------------------------------------------------------------------------
    /**
     * Read bytes from the resource. Returns -1 at end of data or on error when
     * nothing was read, otherwise a count of bytes read.
     *
     * @param byte[] buf (incl)
     * @param int boff (incl) starting offset
     * @param int bytes (incl) count to read
     * @return int
     */
    @Override
    public int read( byte[] buf, int boff, int bytes ) {
        if ( in == null ) return -1;
        int status = 0;
        int off = boff;
        // Loops because one read may return fewer bytes than asked. It stops at end of data, on
        // error, or on a zero-length read.
        while( bytes > 0 ) {
            try { status = in.read(buf, off, bytes); }
            catch( IOException e ) { status = -1; }
            if ( status <= 0 ) break;
            bytes -= status;
            off += status;
        }
        bytes = off - boff;
        if ( status < 0 ) {
            // Data read before the error or end is returned as a count, and the next call then
            // reports -1.
            if ( bytes == 0 ) return status; // if read nothing then report error
            // evidently, the last read got something, so just proceed
        }
        // The offset advances only by the bytes actually copied into buf.
        offset += bytes;
        return bytes;
    }

    // -------------------------------------------------------------------------
    /**
     * Write bytes to the resource. Returns a count of bytes written, or -1 for
     * an error.
     *
     * @param byte[] buf (incl)
     * @param int boff (incl) starting offset
     * @param int bytes (incl) count to write
     * @return count of bytes written
     */
    @Override
    public int write( byte[] buf, int boff, int bytes ) {
        if ( out == null ) return -1;
        try { out.write(buf, boff, bytes); }
        catch( IOException e ) { return -1; }
        offset += bytes;
        return bytes;
    }

    // -------------------------------------------------------------------------
    /**
     * Get the last modified time reported by the connection.
     *
     * @return long milliseconds since the epoch, or 0 if not open
     */
    @Override
    public long lastModified() {
        // Milliseconds since the epoch; 0 when not open or when the connection gives no date.
        long utcMillis = urlConn == null ? 0 : urlConn.getLastModified();
        return utcMillis;
    }

}
