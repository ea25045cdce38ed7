package nxm.sys.lib;

import java.net.MalformedURLException;
import java.util.Vector;

import nxm.sys.inc.Debug;
import nxm.sys.inc.ListFile;
import nxm.sys.inc.MidasReference;

/**
* The TextFile class provides an interface to text files.<p>
* 
* Supports the MIDAS ListFile interface. <p>
*/
public class TextFile extends BaseFile implements ListFile {

   private static final int BUFFER_SIZE = 4096;

   private byte[] buffer = new byte[BUFFER_SIZE];
   private int bufin    = 0;
   private int bufout   = 0;
   private int lineOffset = 0;

   private String inclStr = null;
   private TextFile inclFile = null;
   private int readProperCount = 0;
   private boolean allowMultiLineComments = true;

   private boolean midQuote = false;

   /**
    * Constructor for TextFile.
    */
   public TextFile() {
      super();
   }

   public TextFile(String filename) {
      super();
      this.init(null, filename);
   }
   /**
    * Constructs a <code>TextFile</code> from a <code>FileName</code>.
    *
    * @param fn The file name to associate with the file
    */
   public TextFile(FileName fn) {
      super();
      this.init(null, fn);
   }

   /**
    * Constructs a <code>TextFile</code> from a reference and a
    * filename-like <code>Object</code>.
    *
    * @param ref Reference object
    * @param filename The filename-like <code>Object</code>
    */
   @Deprecated
   public TextFile(Object ref, Object filename) {
      super();
      MidasReference m = Convert.ref2MidasReference(ref);
      this.init(m, filename);
   }

   /**
    * <p>Constructs a <code>TextFile</code> with a reference and filename.</p>
    * 
    * <p>If you use this constructor, it is recommended to open the file
    * using any of the open() methods that don't take flags:</p>
    * <pre>
    * TextFile tf = new TextFile(mref,url);
    * tf.open();
    * </pre>
    * 
    * @param ref a MIDAS reference, may be null at which point it will default
    * to the current reference
    * 
    * @param filename a fully-qualified URL String, though some special cases
    * of filenames are handled for backward compatibility
    */
   public TextFile(MidasReference ref, Object filename) {
      super();
      this.init(ref, filename);
   }

//File Operations=============================================================


   /**
    * Opens a TextFile with the specified flags.
    * @see nxm.sys.lib.BaseFile#open(int)
    */
   @Override
   public synchronized boolean open(int flag) {
      return super.open(flag);
   }

   /**
    * Opens a TextFile with the current flags.
    * 
    * <p>Unless the flags mark the URL with 0x2020, a file that is requested
    * for both INPUT and OUTPUT but does not exist is opened for OUTPUT only,
    * with a warning. If the URL can not be found, a warning is posted and
    * false is returned.
    * @see nxm.sys.lib.BaseFile#open()
    */
   @Override
   public synchronized boolean open() {

      // Flag bit 0x2020 turns off the fallback from input/output to output-only, and also the
      // conversion of a not-found error into a warning.
      if( (this.flags & (NOWARN | OPTIONAL)) == 0 ){
         try{
            if( (flags & INOUT) == INOUT && !exists() ){
               M.warning("TextFile: " + getName() + " does not exist (flags=" + getFlagsString()
                     + ") opening file for OUTPUT only. -- This behavior is deprecated and will be disabled in future releases.");
               // Clears the input bit, leaving the file opened for output only.
               flags &= ~INPUT;
            }
            return super.open();
         }catch(MidasException e){
            if( e.getCause() instanceof BaseFile.CouldNotFindException ){
               M.warning("Could not find URL=" + getURL()
                     + " -- This will be an ERROR rather than a WARNING in future releases (see TextFile.open(int) for more details).");
               return false;
            }
            throw e;
         }
      }

      return super.open();
   }

   @Override
   public synchronized void close() {

      if( (M.debug & Debug.IO) != 0 ){
         M.info("CloseTF Path=" + this.getURL());
      }

      if (!this.isOpen) return;

      if (isOutput && bufin>0) {
         this.io.write(this.buffer, 0, this.bufin);
         this.bufin = 0;
      }

      this.io.close(); // close the underlying IOResource
      this.isOpen = false; 
   }

   @Override
   public double getSize() {
      size = io.getLength();
      return size;
   }

   /**
    * Return the MIME type if known. For compatibility the default is text/plain.
    * This will return text/html, application/x-java-jnlp-file, text/xml, text/css
    * or application/x-javascript for those respective file extensions
    * (case-insensitive).
    * @see nxm.sys.lib.BaseFile#getMimeType()
    */
   @Override
   public String getMimeType() {
      String ext = this.getName().getExt();
      if(ext != null) {
         ext = ext.toLowerCase();
         //html
         if(ext.equals("xhtml")) return "text/html";
         if(ext.equals("html"))  return "text/html";
         if(ext.equals("htm"))   return "text/html";
         //jnlp
         if(ext.equals("jnlp")) return "application/x-java-jnlp-file";
         //xml
         if(ext.equals("xml"))  return "text/xml";
         //css
         if(ext.equals("css"))  return "text/css";
         if(ext.equals("js"))   return "application/x-javascript";
      }
      return "text/plain";
   }


//=============================================================================


   /**
    * Flush data in the TextFile's buffer. Using writeln() with
    * the flush-every-write flag (0x10) set forces data to be synced.
    */
   @Override
   public synchronized void flush() {
      if (isOutput && bufin>0) {
         this.io.write(this.buffer, 0, this.bufin);
         this.bufin = 0;
      }
   }

   /**
    * Write a text string to the TextFile.
    * @param text String to be written to file.
    */
   public synchronized void write(String text) {
      this.write(text, false);
   }

   private synchronized void write(String text, boolean holdflush) {

      if( !isOpen) return;

      // Free space left in the buffer. Each char is cast to one byte, so only the low 8 bits of a
      // char reach the file.
      int bytes = BUFFER_SIZE - bufin; //room left in buffer
      int lenText = text.length();
      int bytesToWrite = lenText;
      int bytesWritten = 0;

      // The test uses >= so that text which exactly fills the buffer is written out at once. This
      // leaves bufin below BUFFER_SIZE after the loop.
      while (bytesToWrite >= bytes) { // string is too big for the buffer
         for (int i=0; i<bytes; i++) {
            buffer[ bufin++] = (byte)text.charAt(i+bytesWritten); // fill the buffer
         }
         this.io.write(this.buffer, 0, bufin);      // flush a buffer of data
         bufin = 0;

         bytesToWrite -= bytes; // remaining bytes
         bytesWritten += bytes;
      }

      for (int i=bytesWritten; i<lenText; i++) {
         this.buffer[ this.bufin++] = (byte)text.charAt(i);
      }

      boolean doflush = !holdflush && bufin>0 && (this.flags & FLUSH)!=0;
      if ( doflush || bufin == BUFFER_SIZE ) {
         this.io.write(this.buffer, 0, bufin);
         this.bufin = 0;
      }

   }

   /**
    * Write a text string to the TextFile and append a newline "\n" character.
    * @param text String to write to the file.
    */
   public synchronized void writeln(String text) {

      if( !isOpen) return;
      // The flush is held back here so the text and its newline go out in one write when FLUSH
      // is set.
      this.write(text, true);

      // This cannot overflow: write(text, true) always leaves at least one free byte, because a
      // full buffer is written out.
      this.buffer[ this.bufin++] = '\n';          // fill the buffer

      boolean doflush = bufin>0 && (this.flags & FLUSH)!=0;
      if ( doflush || this.bufin == BUFFER_SIZE ) {
         this.io.write(this.buffer, 0, this.bufin);
         this.bufin = 0;
      }

   }

   /**
    * Reads a line of text.  A line is considered to be terminated by a
    * line feed ('\n').
    * @return A String containing the contents of the line, not including the
    * line feed
    */
   public synchronized String read() {

      if( !isOpen) return null;

      if (inclFile != null) {
         String line = inclFile.read();
         if (line != null)
            return line;
         else {
            inclFile.close();
            inclFile = null;
         }
      }

      String string = null;

      if( bufout >= bufin ){              //buffer empty
         this.bufin = this.io.read(this.buffer, 0, BUFFER_SIZE);
         this.bufout= 0;
      }

      int i=this.bufout;
      while( i<this.bufin && this.buffer[ i] != '\n' ) i++; //check remaining buffer

      // Only a line that fills the whole buffer with no '\n' forces another read; a shorter read
      // means end of data, so the loop stops there.
      while (i==this.bufin && this.bufin==BUFFER_SIZE) { // string is bigger than buffer
         if (string == null)
            string = new String( buffer, bufout, bufin-bufout);
         else
            string += new String( buffer, bufout, bufin-bufout);
         this.bufin = this.io.read(this.buffer, 0, BUFFER_SIZE);
         this.bufout= 0;
         for (i=0; i<this.bufin && this.buffer[ i] != '\n'; i++) {
         }
      }

      // At end of file a read returns no bytes and i equals bufout, so string stays null; that
      // null is what callers use to stop reading.
      if (i != bufout || bufin > 0) {
         if (string == null)
            string = new String( buffer, bufout, i-bufout);
         else
            string += new String( buffer, bufout, i-bufout);
      }

      // Skips past the '\n' so the next call starts on the following line. At end of data this
      // leaves bufout above bufin, which makes the next call refill the buffer.
      bufout = i+1;
      // A line that comes right after one ending in "&" belongs to the same logical line, so it is
      // never checked for an include.
      if(this.inclStr != null && string != null && !midQuote){
         FileName path = isIncludeLine(string);
         if(path != null) {
            inclFile = new TextFile(path);
            inclFile.setIncludeString(inclStr);
            inclFile.open(NOWARN);

            // The first logical line of the included file replaces the include line. Later calls
            // to read() take lines from inclFile until it returns null.
            string = inclFile.readProper();
         }
      }
      // a line ending in "&" is continued, so the next line is not checked for an include
      if(string != null && !string.equals("") && string.endsWith("&")){
    	  midQuote = true;
      }
      else {
    	  midQuote = false;
      }

      return string;
   }

   public void setIncludeString(String text) { inclStr = text; }

   /**
    * Checks whether a line is an include line and returns the file it names.
    * A path of the form <code>name;option</code> is resolved against the
    * MCR area of the given option tree.
    * @param line the line to check
    * @return the included file, or null if the line is not an include line
    */
   public final FileName isIncludeLine(String line)
   {

     if(inclStr != null && line != null) {
       try {
         String ucLine = line.toUpperCase();
         String ucIncl = inclStr.toUpperCase();
         // The include keyword must begin the trimmed line and is matched without regard to case.
         // Everything after it, with quotes stripped, is taken as the path.
         boolean result = ucLine.trim().startsWith(ucIncl);
         if( !result) {  // not an include file line
            return null;
         }

         int pos = ucLine.indexOf(ucIncl);
         if( pos > -1) {
            line = line.substring( pos + inclStr.length());
         }

         line = StringUtil.stripQuotes( line.trim()) ;

         String mdelimiter = ";";
         // A name of the form "name;option" is resolved against the MCR area of that option. If
         // the option path can't be found, a warning is posted and the whole text is used as a
         // path relative to this file.
         if( line.contains( mdelimiter) ) {
            String[] temp = StringUtil.split( line, mdelimiter);
            if (temp.length > 1) {
               String fname = temp[0];
               String optname = temp[1];
               String area = "MCR";
               String patharea = OptionTree.getOptPath( optname, area);
               if(patharea != null) {
                  patharea = patharea + fname;
                  return getFileName().relativeTo(patharea.trim());
               }
               M.warning( "Could not find corrected path to option tree: " + optname + " area: " + area);
            }
         }
         return getFileName().relativeTo(line.trim());
       }
       catch( MalformedURLException excep) {
         M.warning("Poorly formed url for " + line);
         return null;
       }
      }
      
      return null;

   }

   /**
    * Reads the next logical line, skipping "!" comments and, if allowed,
    * block comments, and joining lines that end in "&". Comment markers
    * inside quoted strings are ignored.
    * @return the logical line, or null at end of file
    */
   public String readProper() {
      String next;
      String full = null;
      int ib, ii;
      int iSlashStar = -1;
      int iStarSlash = -1;
      int multiCount = 0;
      boolean isQuoted = false;

      while ((next = this.read()) != null) {
         readProperCount++;
         next = next.trim();
         // A "!" in the first column makes the whole line a comment. A later "!" cuts the line
         // only when an even number of quotes comes before it.
         ib = next.indexOf('!');
         if (ib == 0)              // non-java lines
            continue;
         else if (ib > 0)          // might be "inline" non-java comment
         {
        	 // a ! inside a quoted string does not start a comment
        	 int iq = 0;
        	 // iq counts quote parity, starting at 1 when an earlier "&"-joined line left a quote
        	 // open.
        	 if (isQuoted) iq = 1;
        	 for (int i = 0; i < ib; i++)
        	 {
        		if (next.charAt(i) == '"') iq = 1 - iq;
        	 }
        	 if (iq!=0) ib = -1;
         }

         if (ib > 0) {             // might be "inline" non-java comment
        	 next = next.substring(0, ib);
         }

         if (allowMultiLineComments) {

        	 iSlashStar = this.checkForQuotes(next, "/*", isQuoted);
        	 if (iSlashStar >= 0) multiCount++;
        	 iStarSlash = this.checkForQuotes(next, "*/", isQuoted);
        	 if (iStarSlash >= 0) multiCount--;

        	 if ( (iSlashStar == 0 && iStarSlash > 0) || multiCount > 0 ||
        			 (multiCount == 0 && iStarSlash == 0 ) ){
        		 continue;
        	 }

        	 // Text before a comment that opens and closes on the same line is kept.
        	 if ( iSlashStar > 0 && next.endsWith("*/")) {
        		 next = next.substring(0, iSlashStar);
        	 }
         }

         if (next.length() == 0) {
        	 continue;
         }

         next = next.trim();

         if (full == null || full.length() == 0) { // begin a new line
        	 full = next;
         }
         else                      // append to existing
            full += next;

         // A logical line ends at the first piece without a trailing "&". Otherwise the "&" is
         // dropped and the next physical line is appended.
         if ( !full.endsWith("&")) {
        	 isQuoted =false;
        	 break;
         }
         int iq = 0;
         if (isQuoted) iq = 1;
         // Quote parity is counted over the whole joined line so that comment markers on the next
         // line can tell whether they are inside a string.
         for (ii=0; ii<full.length(); ii++) {
        	 if ( full.charAt(ii) == '"') iq = 1 - iq;
         }
         if (iq!=0) isQuoted = true;
         full = full.substring(0, full.length()-1);

         while (full.endsWith("&")) {
             break;
         }
      }

      return full;

   }

   private int checkForQuotes(String text, String searchStr, boolean startsQuoted) {
	   /*returns the position of the start of the searchStr in the text. Returns -1 if the searchStr
	     is in a quoted string
	   */

	  int index;
	  // iq is 1 while inside a quoted string. Only the first occurrence of searchStr is checked,
	  // so a later, unquoted occurrence returns -1.
	  int iq = 0;
	  if (startsQuoted) iq = 1;

	  index = text.indexOf(searchStr);
	  if (index < 0) return -1;

	  for (int i=0; i<index; i++) {
	     if (text.charAt(i) == '"') iq = 1 - iq;
	  }
	   
	  if (iq!=0) index = -1;

	  return index;
   }

   int getReadProperCount() { return readProperCount; }

   public String readAll() {
      return StringUtil.join( readAllLines(), "\n");
   }

   public String[] readAllLines() {
      if (lines == null)
         readFile();
      return lines.toArray( StringUtil.EMPTY_STRING_ARRAY);
   }

   public static String[] readAllLines( MidasReference ref, Object filename) {
      TextFile inFile = new TextFile( ref, filename);
      inFile.open(NOWARN);

      String[] allLines = inFile.readAllLines();
      inFile.close();
      return allLines;
   }

//=============================================================================
//      List Interface
//=============================================================================

   @Override
   public String toString() {
      return "TextFile : "+this.getURL();
   }

   @Override
   public String listHeader()
      {
      String list = "TextFile : " + this.getURL() + "\n";
      list += "Size     : "+getSize()+" bytes"+"\n";
      return list;
      }

   /**
    * Copy this file to another file. This method replaces the "out" file
    * contents if there were any. Stream will remain open if it was already
    * open.
    * @param out      file to copy to
    * @return         number of lines copied
    */
   public int copy(TextFile out) {
      if (out == null)
         throw new IllegalArgumentException("out file cannot be null");

      boolean closeIn = false;
      if (!isOpen()) {
         if (!open(INPUT | OPTIONAL))
            M.warning("Unable to open URL="+this.getURL()+" for input");
         closeIn = true;
      }
      boolean closeOut = false;
      if (!out.isOpen()) {
         if (!out.open(OUTPUT | OPTIONAL))
            M.warning("Unable to open URL="+out.getURL()+" for output");
         closeOut = true;
      }

      int nlines = 0;
      String line = null;
      while ((line=read()) != null) {
         out.write(line+"\n");
         nlines++;
      }

      if (closeIn)  close();
      if (closeOut) out.close();
      return nlines;
   }

   /**
    * List the open file to the "terminal" from offset to offset+length lines.
    * Line offset starts on line 0.
    * @param terminal        Terminal to list to
    * @param lineOffset      offset to start listing
    * @param linesToShow     number of lines to list
    * @param showNumbers     if true then list the line number in front of the line
    * @return                number of lines read
    */
   public int list(Terminal terminal, long lineOffset, long linesToShow,
                                      boolean showNumbers) {
      boolean done = false;
      long lastLineNum = linesToShow + lineOffset;
      int linesRead = 0;
      String line = null;

      // lastLineNum counts lines from the start of reading. Lines numbered up to lineOffset are
      // read but not printed.
      while( !done  &&  linesRead < lastLineNum) {

         line = read();
         linesRead++;
         if( line == null) {
            done = true;

         }else{
            if(linesRead > lineOffset) {
               if(showNumbers){
                  M.println( "" + linesRead + ": "  + line);
               }else{
                  M.println( line);
               }
            }
         }
      }

      return linesRead;
   }

   /**
    * Returns the line at the given position, reading forward from the
    * current line offset.
    * @param start     	line position to read up to
    * @param elem     	unused
    * @param format     unused
    * @param flags		unused
    * @return          	the line followed by a newline, or null at end of file
    */
   @Override
   public String listElements(double start, int elem, String format, int flags) {
      String line="";
      // Lines are read forward only. If start is below the current lineOffset, nothing is read and
      // an empty line is returned.
      while(this.lineOffset <= start){
         line = read();
         if(line == null) {
            return null;
         }
         this.lineOffset++;
      }
      return( line+"\n");
   }

   /**
    * Return number of elements per line (will always be 1)
    * @see nxm.sys.inc.ListFile#listElementsPerLine(int, String, int)
    */
   @Override
   public int listElementsPerLine(int lineWidth, String format, int flags) {
      return( 1);
   }


//=============================================================================
//      Table Interface
//=============================================================================

   private Vector<String> lines=null;

   /**
    * Reads every remaining line into memory. Lines already taken by read() are not included.
    */
   private void readFile() {
      lines = new Vector<String>();
      String line = null;
      while((line = this.read()) != null) {
         lines.add( line);
      }
   }

   @Override
   public double getNumberOfRows() {
      if(lines == null) {
         readFile();
      }
      double size = lines.size();
      return size;
   }

   @Override
   public boolean getProtected() { return true; }

   @Override
   public Table getDataTable(double offset) {
      if(offset < 0) return null;
      if(lines == null) readFile();
      Table tbl = null;
      // A fractional offset is truncated to an index, so 2.7 gives row 2. An offset past the end
      // returns null.
      if( offset < (double)this.lines.size()  &&  offset >= (double) 0) {
         tbl = new Table();
         tbl.setKey("TEXT", this.lines.get((int) offset) );
      }
      return tbl;
   }


   @Override
   public int setData( double offset, Table table) {
      this.setData( offset, "TEXT", table.getS("TEXT", ""));
      return 1;
   }

   @Override
   public void setData( double element, String fieldName, Object obj)
   {
      if(lines == null) readFile();
      if (fieldName.equals("TEXT"))
         lines.set( (int) element, obj.toString());
   }

   @Override
   public void insertData(double offset, Object obj) {
      if(lines == null) readFile();
      if(obj instanceof Table) {
         obj = ((Table)obj).getKey("TEXT");
      }
      if(offset >= 0 && offset <= lines.size()) {
         lines.insertElementAt(obj.toString(), (int) offset);
      }else if(offset >= 0){
         while( offset > lines.size()-1) lines.add("");
         lines.add(obj.toString());
      }
   }

   @Override
   public final void removeData(double offset) { this.removeData(offset, 1); }
   @Override
   public void removeData(double offset, long dataCount) {
      if(lines == null) readFile();
      Util.removeListElements( lines, (int)offset, (int)dataCount);
   }

   @Override
   public int getRecordDefCount() {
      return 1;
   }

   @Override
   public void setRecordDefs(Table defs) {
      if (defs.size()==1  &&  defs.getKeys()[0].equals("TEXT"))
         return;
      else
         throw new MidasException("TextFile: Can not alter record definitions in a TextFile.");
   }

   @Override
   public Table getRecordDefs() {
      Table tbl = new Table();
      tbl.setKey("TEXT", this.getRecordDef(0));
      return tbl;
   }

   @Override
   public Table getRecordDef(int i) {
      Table tbl = new Table();
      tbl.setKey("NAME", "TEXT");
      return tbl;
   }
}
