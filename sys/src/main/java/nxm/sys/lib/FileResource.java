package nxm.sys.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * The FileResource mimics the File class, but because the
 * Midas URL notation is not a true URL, the standard java.io.File class
 * was based on getPath rather than getURL. The FileResource is a child class
 * of <tt>IOResource</tt> (to provide more hierarchical functionality).
 * <p> FileResources are hierarchical in the sense
 * that a single FileResource object can be either a file or a directory.
 * As such, a FileResource can be an entry within
 * a FileResource or a ZipResource
 */
public class FileResource extends IOResource {
	/** The host java.io.File object */
	protected File file;
	/** The host java.io.RandomAccessFile object */
	private RandomAccessFile raf;

/** Is a directory?
@return	true if file is a Directory, else false */
public boolean isContainer() { return file.isDirectory(); }

/** Check if file exists
@return true if file exists, or false */
    public boolean exists() {
	boolean retVal = false;
	try { retVal = file.exists(); }
	catch(SecurityException s) { retVal = false; }
	return retVal;
    }

/** Set/Reset the FileResource
@param	url	the new URL */
public void setURL(String url) {
	super.setURL(url);
	String localFileName =  FileUtil.toLocalFileName(url);
	if(localFileName != null) file = new File(localFileName);
	else file = new File(url);
}

/** Get URL of the file.
@return		URL */
public String getURL() {
	// A colon followed by a slash after the first character marks the string as already being a
	// URL; a match at index 0 does not count.
	int i = urlstr != null ? urlstr.indexOf(":/") : -1; 
	if(i > 0) return urlstr;	// already in URl format
	else if (file != null) try{ 
		return file.toURI().toURL().toString();
	} catch(Exception e) {}
	// Past this point file is null or could not be converted, so the raw string is tagged with
	// "file:" unless it holds a drive-style ":\" separator.
	if(urlstr == null) return "file:<null url>";
        else if (i < 0) i = urlstr.indexOf(":\\"); 
	if(i < 0) return "file:" + urlstr;
	else return urlstr;
}

/**
 * Implements the getInputStream method of the IOResource class by wrapping
 * the java.io.File object in a FileInputStream
 */
    public InputStream getInputStream() {
	FileInputStream fis = null;
	try { fis = new FileInputStream(file); }
	catch(IOException i) { M.error(i); }
	return fis;
    }

/**
 * Implements the getOutputStream method of the IOResource class by wrapping
 * the java.io.File object in a FileOutputStream.
 */
    public OutputStream getOutputStream() {
	FileOutputStream fos = null;
	try { fos = new FileOutputStream(file); }
	catch(IOException i) { M.error(i); }
	return fos;
    }
    
/** Open file.
@return		True if successful <br>
 * The file is opened with "rw" permission for output or read/write access,
 * otherwise with "r". For a new file (dir == 2) the file length is set to
 * 'length' (or 0 if negative). If the "DELETEONEXIT" qualifier is set,
 * deleteOnExit() is executed in order to make the file a temporary file
 * that will be automatically deleted when the JVM terminates. */
    public boolean open(){ 
	isOpen = false;
	// A positive dir with the MKDIR qualifier creates parent directories first; the open below
	// still runs if that fails and M.error returns.
	if(dir > 0 && getStateQualifier("MKDIR") && !mkdirs())
			M.error("Could not create parent directories for " + this);
	try {
            // Any non-negative dir opens "rw", which creates the file if it is absent; only a
            // negative dir opens read-only and needs an existing file.
            if(dir >= 0) raf = new RandomAccessFile(file,"rw"); // read/write
            else raf = new RandomAccessFile(file,"r");		// read-only
	    offset = 0;						// a new handle starts at byte 0
	    // dir 2 truncates or extends the file to length, so reopening an existing file this way
	    // discards whatever lies past that size.
	    if(dir == 2) {
		long newLength = length < 0 ? 0 : length;
		raf.setLength(newLength);				// set file length (allocate)
	    }
	    isOpen = true;
	    // The file is registered for deletion only after a successful open, so a failed open
	    // leaves any existing file alone.
	    if(getStateQualifier("DELETEONEXIT")) file.deleteOnExit();	// clean up method 1
	}
	catch(Exception e) {}
	return isOpen;
    }

/** Close file 
@return		true if closed, false if not open or the close failed */
    public boolean close() {
	// close() is skipped when not open, so calling it a second time returns false and does not
	// touch raf.
	if(!isOpen) return false;
	try {
	    if(raf != null) raf.close();
	    isOpen = false;
		return true;
	}
	catch(IOException i) {return false; }
    }
    
/** Delete the FileResource
@return true if FileResource was deleted successfuly, else false */
    public boolean delete() { return file.delete(); }
	public long getLength() { return file.length(); }

    /** Set offset */
    public boolean seek(long offset) {
	// Seeking to the cached offset skips the raf call, so offset must stay in step with every read
	// and write.
	if(offset == this.offset) return true;
	try { raf.seek(offset); }
	catch(IOException i) { return false; }
	this.offset = offset;
	return true;
    }

    /** Get length available from the currently set offset. */
    public long avail() { return file.length() - offset; }

    /** Read data record. */
    public int read(byte buf[], int boff, int bytes) {
	int off = boff, status = 0;
	// RandomAccessFile.read may return fewer bytes than asked, so this loops until the request is
	// met, EOF (-1) is reached or a read fails.
	while(bytes > 0){
	    try { status = raf.read(buf, off, bytes); }
	    catch(IOException i) {
		if(!M.io.isOptionSet(CoreIO.IOOptions.FileIONoAbort))
			throw new MidasIOException("FileResource: Error Reading File!", i);
		else status = -1;
	    }
	    if(status <= 0) break;
	    bytes -= status;
	    off += status;
	}
	bytes = off - boff;
	// -1 is returned only when nothing was read; a partial read before EOF returns its byte count.
	// Example: 100 asked, 60 left, returns 60.
	if(status < 0 && bytes == 0) return status;
	offset += bytes;
	return bytes;
    }

    /** Write data record. */
    public int write(byte buf[], int boff, int bytes) {
	try { raf.write(buf, boff, bytes); }
	catch(IOException i) {
	    // With FileIONoAbort set, a failed write returns -1 and leaves offset unchanged.
	    if(M.io.isOptionSet(CoreIO.IOOptions.FileIONoAbort)) return -1;
	    else throw new MidasIOException("FileResource: Error Writing File!", i);
	}
	offset += bytes;
	return bytes;
    }

/** Get list of all names in this container
@param ff the filenamefilter to use for filtering (may be null)
@return the list of names in this container (filtered if instructed) */
	public String[] getEntryList(FilenameFilter ff) { return file.list(ff); }
	/**
	 * Plain files never hand out child entries; directory contents are reached only through
	 * getEntryList.
	 */
	public IOResource getEntry(String name) { return null; }
    /** Return ALS compatible toString. */
    public String toString() { return "FileResource : "+getURL(); }

/** Python: os.makedirs -- Make the parent directories for this file. 
@return True if all parent dirs created or already exist. */
	public boolean mkdirs() {
		// getParentFile is null for a bare relative name, whose parent is the current
		// directory.
		File parent = file.getParentFile();
		if(parent == null) return true;
		if(!parent.exists()) return parent.mkdirs();
		else if(parent.isDirectory()) return true;
		return false;
	}
	/** Get file system statistics */
	public Table getStatFS() {
		String path = urlstr;
		if(path == null) return null;
		if(path.startsWith("file:")) path = path.substring(5);
		// A colon left after the "file:" prefix is removed means the path is not local, so no
		// stats are returned.
		if(path.indexOf(':') > 0) return null;		// not simple file path (VM?)
		long data[] = new long[10];
		int stat = Native.statfs(path, data);
		// When statfs fails, fixed values are used so the result stays usable: 1024*1024/1e6 gives
		// TMBY 1 and FMBY 1, USED 0 and FILES 0.
		if(stat < 0) {
			data[2] = 1024;
			data[1] = 1024;
			data[0] = 1024;
			data[3] = 0;
		}
		// Size in megabytes, computed in long and then cast to int. Example: 4096*2500000/1e6
		// gives 10240.
		int tmby = (int)(data[0]*data[1]/1000000L);
		int fmby = (int)(data[0]*data[2]/1000000L);
		int files = (int)data[3];
		// Percentage used, from free over total, with Math.max guarding against a zero total.
		// Example: free 250 of 1000 gives 75.
		int used = (int) (100 - (data[2]*100L)/Math.max(1L,data[1]));
		Table stats = new Table();
		stats.put("PATH", path);
		stats.put("FILES", files);
		stats.put("TMBY", tmby);
		stats.put("FMBY", fmby);
		stats.put("USED", used);
		return stats;
	}
	public long lastModified() { return file == null ? 0L : file.lastModified(); }
}
