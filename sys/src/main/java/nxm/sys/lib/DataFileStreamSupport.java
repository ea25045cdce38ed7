package nxm.sys.lib;

import java.util.LinkedHashMap;

import nxm.sys.inc.InternalUseOnly;

/**
 * Builds BLUE header and file byte arrays from its fields. The pack methods also change several
 * fields, so what one pack writes depends on the calls made before it.
 */
@InternalUseOnly
public class DataFileStreamSupport {

    /* Internal constants and fields. */
    private static final int IKOFF = 164;
    /**
     * Ends each main keyword record with a NUL byte.
     */
    char NULL = '\0';

    // Main keywords
    private byte[] mainKWBytes = (
              "VER=1.1" + NULL
            + "IO=NeXtMidas" + NULL
            + "CREATOR=NXM" + "4.1.4" + NULL).getBytes();
    
    /**
     * Adding this before dividing by 512 rounds a byte count up to whole blocks.
     */
    private int BLOCK_SIZE_MINUS_1 = 512 - 1;

    // Data header control block fields:
    private String version = "BLUE";              // Blue format version number
    private String header_rep = Shell.osrep;      // machine rep for header
    private String data_rep = Shell.osrep;        // machine rep for data
    private int detached = 1;                     // Detached header flag
    private int protectedFlag = 0;                // Protected flag
    private int pipe = 0;                         // Pipe flag
    private int ext_start = 1;                    // Extended hdr starting 512-byte blk
    private int ext_size;                         // Size of extended hdr in bytes
    private double data_start = 0;                // Data start relative to starting 512-byte blk
    private double data_size = 0;                 // Data SIZE (bytes) in file
    private int type = 1000;                      // datablock type
    private String format = "SF";                 // 2-character data format string
    private short flagmask = 0;                   // data flag mask
    private double timeCode = 0;                  // time stamp associated with this data
    private short inlet = 0;                      // block inlet used
    private short outlets = 0;                    // expected outlets
    private int outmask = 0;                      // output mask
    private int pipeloc = 0;
    private int pipesize = 0;
    private double in_byte = 0;                   // Input byte count
    private double out_byte = 0;                  // Output byte count
    private double out_bytes = 0;                 // Output byte count

    // Main keywords section
    private int keylength = mainKWBytes.length;   // length in bytes of Key Word records

    // Abscissa (X-axis) history fields
    private double xstart = 0;
    private double xdelta = 1;
    private int xunits = 0;
    private int subsize = 0;

    // Ordinate (Y-axis) history fields
    private double ystart = 0;
    private double ydelta = 1;
    private int yunits = 1;

    /**
     * Changed only by setFormatMode and setFormatType. setFormat leaves these two as they were,
     * and they start at 0.
     */
    private byte formatMode; // first character of the format string
    private byte formatType; // second character of the format string

    // Extended keywords section
    private Keywords extHeaderKWs = null;   // extended keywords section: null means "not available"



    /**
     * Packs a byte array into a BLUE file format. A BLUE file consists of a header,
     *  data, and extended header keyword values.
     *  @param buffer an array of bytes containing the BLUE data.
     *  @return a BLUE file as a byte array
     */
    public byte[] packBlueFile(byte[] buffer) {
      return packBlueFile(buffer, 0, buffer.length);
    }

    /**
     * Packs a range of bytes from a byte buffer array into a BLUE file format.
     *  A BLUE file consists of a header, data, and extended header keyword values.
     *  @param buffer the buffer containing bytes to write
     *  @param off  the offset into the input buffer to start writing from
     *  @param datum_size the number of bytes to write
     *  @return a BLUE file as a byte array
     */
    public byte[] packBlueFile(byte[] buffer, int off, double datum_size) {

      // These fields stay changed after the call, so later header packs report an attached file
      // with data at byte 512.
      detached = 0;   // Data and header are together
      data_start = 512;
      data_size = datum_size;
      // Rounds up to whole 512-byte blocks: 1000 bytes give (1000+511)/512 = 2 blocks, or 1024
      // bytes.
      int numBlocksData = (int) ((data_size + BLOCK_SIZE_MINUS_1)/512);
      int dataBlocksSize = numBlocksData*512;

      // Block 0 holds the header and the data fills blocks 1 through numBlocksData, so the
      // extended keywords start at the next block. For example, 1000 data bytes give ext_start 3,
      // at byte 1536.
      ext_start = 1 + numBlocksData;
      calcExtHeaderSize();

      // Rounds the keyword byte count up to whole blocks so the file ends on a block boundary. For
      // example, 100 bytes take 1 block.
      int extKWBlocksSize = (ext_size + BLOCK_SIZE_MINUS_1)/512;

      // For example, 1000 data bytes and 100 keyword bytes give 512 + 1024 + 512 = 2048 bytes.
      // With no data the file is 512 bytes plus the keyword blocks.
      int blueFileSize = 512+dataBlocksSize+extKWBlocksSize*512;
      byte[] blueFileBytes = new byte[blueFileSize];
      packHeaderControlBlock(blueFileBytes);

      // datum_size is cast to int here. off plus that count must lie within buffer, or arraycopy
      // throws. A zero size copies nothing.
      if (datum_size>0) System.arraycopy(buffer, off, blueFileBytes, (int)data_start, (int) datum_size);
      // calcExtHeaderSize leaves ext_size at 0 unless buf is non-null, so buf is present whenever
      // this copy runs.
      if (ext_size != 0) System.arraycopy(extHeaderKWs.buf, 0, blueFileBytes, ext_start*512, ext_size);
      return blueFileBytes;
    }

    /**
     * Packs a detached header into a byte array. Useful when the data and header are kept in separate files.
     *  A detached header consists of a header and extended header keyword values.
     *  @return a detached header as a byte array.
     */
    public byte[] packDetachedHeader() {
      // As in packBlueFile, these changes stay on the object.
      detached = 1;
      data_start = 0.0;
      ext_start = 1;

      calcExtHeaderSize();

      byte[] detachedHeader = new byte[DataFile.HEADER_SIZE+ext_size];
      packHeaderControlBlock(detachedHeader);
      // The array holds the keywords directly after the 512-byte header, at block 1.
      if (ext_size != 0) System.arraycopy(extHeaderKWs.buf, 0, detachedHeader, ext_start*512, ext_size);
      return detachedHeader;
    }

    /**
     * Packs the main header into a byte array. A main header consists of a header control block
     * and its associated keywords.
     * @return the main header bytes
     */
    public byte[] packMainHeaderBuffer() {
      // Refreshes ext_size so the value written at offset 28 matches the current extended
      // keywords.
      calcExtHeaderSize();
      byte[] mainHeader = new byte[DataFile.HEADER_SIZE];
      packHeaderControlBlock(mainHeader);
      return mainHeader;
    }

    /**
     * Packs the contents of an extended header object into a byte array
     * @return an extended header as a byte array
     */
    public byte[] packExtendedHeaderBuffer() {
      calcExtHeaderSize();        
      // Pads to whole blocks. With no extended keywords the result is an empty array.
      int extKWBlocksSize = (ext_size + BLOCK_SIZE_MINUS_1)/512;
      byte[] extendedHeader = new byte[extKWBlocksSize*512];

      if (ext_size != 0) System.arraycopy(extHeaderKWs.buf, 0, extendedHeader, 0, ext_size);
      return extendedHeader;
    }

    /**
     * Writes fixed offsets of the 512-byte control block. Numeric fields use the byte order named
     * by header_rep. Bytes not written keep what the array held, which is zero for a new array.
     */
    private void packHeaderControlBlock(byte[] headerBlock) {
      // pack BLUE-format header control block from blue object fields

      byte headerRep = Data.getRep(header_rep);

      // Strings are packed at fixed widths: 4 bytes each here, and 2 for the format at offset 52.
      Convert.packS(headerBlock,   0, 4, version);
      Convert.packS(headerBlock,   4, 4, header_rep);
      Convert.packS(headerBlock,   8, 4, data_rep);
      Convert.packL(headerBlock,  12, detached, headerRep);
      Convert.packL(headerBlock,  16, protectedFlag, headerRep);
      Convert.packL(headerBlock,  20, pipe, headerRep);
      Convert.packL(headerBlock,  24, ext_start, headerRep);
      Convert.packL(headerBlock,  28, ext_size, headerRep);
      Convert.packD(headerBlock,  32, data_start, headerRep);
      Convert.packD(headerBlock,  40, data_size, headerRep);
      Convert.packL(headerBlock,  48, type, headerRep);
      Convert.packS(headerBlock,  52, 2,  format);
      Convert.packD(headerBlock,  56, timeCode, headerRep);

      Convert.packL(headerBlock, 160, keylength, headerRep);
      Convert.packD(headerBlock, 256, xstart, headerRep);
      Convert.packD(headerBlock, 264, xdelta, headerRep);
      Convert.packL(headerBlock, 272, xunits, headerRep);
      Convert.packL(headerBlock, 276, subsize, headerRep);
      Convert.packD(headerBlock, 280, ystart, headerRep);
      Convert.packD(headerBlock, 288, ydelta, headerRep);
      Convert.packL(headerBlock, 296, yunits, headerRep);

      // The main keywords start at offset 164, right after the 4-byte keylength at 160. The 38
      // bytes here end at 202. Anything over 92 bytes would run into xstart at 256.
      System.arraycopy(mainKWBytes, 0, headerBlock, IKOFF, keylength);
    }

    private void calcExtHeaderSize() {
      // Recomputed from the keywords on every pack, so a value given to setExtSize does not
      // survive a pack call.
      ext_size = (extHeaderKWs == null || extHeaderKWs.buf == null) ? 0 : extHeaderKWs.size;
    }


    /**
     * Sets up the detached flag with a boolean instead of an int.
     * @param isDetached whether or not the file is detached
     */
    public void setDetached(boolean isDetached) {
      detached = (isDetached) ? 1 : 0;
    }

    /**
     * Sets up the header Type. 0 is an attached header and 1 is a detached header.
     * An Attached header is a header that is recorded with the data in the same file
     * as the data. A detached header is recorded in a separate file.
     * @param detached an int representing the setting for the header type
     */
    public void setDetached(int detached) {
      // Not checked; any int is written to the header as given.
      this.detached = detached;
    }

    /**
     * Gets the type of file header. 0 is an attached header and 1 is a detached header.
     * An Attached header is a header that is recorded with the data in the same file
     * as the data. A detached header is recorded in a separate file.
     * @return an int representing the type of header
     */
    public int getDetached() {
      return detached;
    }

    /**
     * Sets up the protected flag with a boolean instead of an int.
     * @param isProtected whether or not the file is protected
     */
    public void setProtected(boolean isProtected) {
      protectedFlag = (isProtected) ? 1 : 0;
    }

    /**
     * Sets up the protected flag. 0 means that the file is read/write
     * and 1 means that the file is read only
     */
    public void setProtected(int protectedFlag) {
        this.protectedFlag = protectedFlag;
    }

    /**
     * Gets the status of the protected flag. 0 means read/write
     * and 1 means read only
     * @return an int representing the protected status.
     */
    @InternalUseOnly
    public int getProtected() {
      return protectedFlag;
    }

    /**
     * Sets the starting point of the extended keywords
     * @param ext_start the starting point
     */
    public void setExtStart(int ext_start) {
        this.ext_start = ext_start;
    }

    /**
     * Gets the starting point of the extended keywords
     * @return the starting point
     */
    @InternalUseOnly
    public int getExtStart() {
        return ext_start;
    }
    
    /**
     * Sets the size of the extended keywords
     * @param ext_size the size of the extended keywords (bytes)
     */
    @InternalUseOnly
    public void setExtSize(int ext_size) {
        // Any pack method overwrites this with the size of the current extended keywords.
        this.ext_size = ext_size;
    }
    
    /**
     * Gets the size of the extended keywords
     * @return the size of the extended keywords (bytes)
     */
    @InternalUseOnly
    public int getExtSize() {
        return ext_size;
    }

    /**
     * Sets the starting point of the data
     * @param data_start the starting point of the data
     */
    public void setDataStart(double data_start) {
        this.data_start = data_start;
    }

    /**
     * Gets the starting point of the data
     * @return the starting point of the data
     */
    @InternalUseOnly
    public double getDataStart() {
        return data_start;
    }


    /**
     * Sets the size of the data
     * @param data_size the size of the data in bytes
     */
    public void setDataSize(double data_size) {
        this.data_size = data_size;
    }

    /**
     * Gets the size of the data
     * @return the size of the data in bytes
     */
    @InternalUseOnly
    public double getDataSize() {
        return data_size;
    }

    
    /**
     * Sets the file type to the NXM Blue datablock type number.
     * @param type the file type
     */
    @InternalUseOnly
    public void setType(int type) {
        this.type = type;
    }
    
    /**
     * Gets the file type number. NXM has several data types that is recorded with the header as a number.
     * @return the NXM Blue datablock type number
     */
    @InternalUseOnly
    public int getType() {
      return type;
    }

    /**
     * Sets the data format type. NXM has several data formats
     * that is recorded with the header as 2-char format string.
     * @param format the 2-character format (e.g., "SF")
     */
    @InternalUseOnly
    public void setFormat(String format) {
      // The format fills exactly 2 bytes at offset 52 of the header. A null format throws
      // NullPointerException here.
      if (format.length() != 2) {
        throw new IllegalArgumentException("DataFileStream.setFormat requires a 2-char string - illegal:" + format);
      }
      this.format = format;
    }

    /**
     * Gets the 2-character data format type string. NXM has several data formats
     * that is recorded with the header as a 2-char format string.
     * @return the 2-character format (e.g., "SF")
     */
    @InternalUseOnly
    public String getFormat() {
      return format;
    }

    /**
     * Sets the data format mode, the first character of the format string.
     * @param formatMode the mode character
     */
    @InternalUseOnly
    public void setFormatMode(byte formatMode) {
      this.formatMode = formatMode;
      // Replaces the first character and keeps the second. For example, mode 'C' turns "SF" into
      // "CF".
      format = (char) formatMode + format.substring(1);
    }

    /**
     * Gets the data format mode set by {@link #setFormatMode(byte)}.
     * @return the mode character
     */
    @InternalUseOnly
    public byte getFormatMode() {
      return formatMode;
    }

    /**
     * Sets the data format type, the second character of the format string.
     * @param formatType the type character
     */
    @InternalUseOnly
    public void setFormatType(byte formatType) {
      this.formatType = formatType;
      // Keeps the first character and replaces the second.
      format = format.substring(0,1) + (char) formatType;
    }

    /**
     * Gets the data format type set by {@link #setFormatType(byte)}.
     * @return the type character
     */
    @InternalUseOnly
    public byte getFormatType() {
      return formatType;
    }
    
    /**
     * Sets the time code in seconds.
     * @param timeCode the time code in seconds
     */
    public void setTimeCode(double timeCode) {
      this.timeCode = timeCode;
    }

    /**
     * Sets the time by using a Time object to get the timecode.
     * @param time a Time object containing some time
     */
    public void setTimeCode(Time time) {
      setTimeCode(time.getSec());
    }

    @InternalUseOnly
    public double getTimeCode() {
      return timeCode;
    }

    /**
     * Gets the key length.
     * @return the key length
     */
    @InternalUseOnly
    public int getKeyLength() {
      return keylength;
    }
    
    /**
     *  Sets the extended keywords from a LinkedHashMap; they are stored with the "EXT" scope.
     *  @param map a LinkedHashMap containing keywords.
     */
    @InternalUseOnly
    public void setExtendedHeaderKeywords(LinkedHashMap <String,Object> map) {
      
      // Replaces any earlier extended keywords rather than merging with them.
      extHeaderKWs = new Keywords();
      extHeaderKWs.setScope("EXT");
      extHeaderKWs.addAll(map);
    }

    /**
     * Sets the X-Axis start value, used if doing a history.
     * @param xstart the xstart value
     */
    @InternalUseOnly
    public void setXStart(double xstart) {
       this.xstart = xstart;
    }

    /**
     * Gets the X-Axis start value, used if doing a history.
     * @return the xstart value
     */
     @InternalUseOnly
    public double getXStart() {
       return this.xstart;
    }
    /**
     * Sets the X-Axis step value, used if doing a history.
     * @param xdelta the xdelta
     */
    @InternalUseOnly
    public void setXDelta(double xdelta) {
       this.xdelta = xdelta;
    }

    /**
     * Gets the X-Axis step value, used if doing a history.
     * @return the xdelta
     */
    @InternalUseOnly
    public double getXDelta() {
       return this.xdelta;
    }

    /**
     * Sets the X-Axis units, used if doing a history.
     * @param xunits the number representing the units
     */
    public void setXUnits(int xunits) {
        this.xunits = xunits;
    }

    /**
     * Gets the X-Axis units, used if doing a history.
     * @return the xunits value
     */
    @InternalUseOnly
    public int getXUnits() {
       return this.xunits;
    }
    /**
     * Sets the sub-size of the x- and y-axes if doing a history. For example, if a 2D surface
     * is being sampled for a history then the subsize of the x- and y-axes will have 
     * subsize values.
     * @param subsize the subsize of x- and y-axes
     */
    public void setSubsize(int subsize) {
        this.subsize = subsize;
    }

    /**
     * Gets the sub-size of the x- and y-axes if doing a history. For example, if a 2D surface
     * is being sampled for a history then the subsize of the x- and y-axes will have 
     * subsize values.
     * @return the subsize of x- and y-axes
     */
    @InternalUseOnly
    public int getSubsize() {
       return this.subsize;
    }

    /**
     * Sets the Y-Axis start value, used if doing a history.
     * @param ystart the Y-Axis start value
     */
    @InternalUseOnly
    public void setYStart(double ystart) {
       this.ystart = ystart;
    }

    /**
     * Gets the Y-Axis start value, used if doing a history.
     * @return the Y-Axis start value
     */
    @InternalUseOnly
    public double getYStart() {
       return this.ystart;
    }
    /**
     * Sets the Y-Axis delta value, used if doing a history.
     * @param ydelta the Y-Axis step value
     */
    @InternalUseOnly
    public void setYDelta(double ydelta) {
       this.ydelta = ydelta;
    }

    /**
     * Gets the Y-Axis delta value, used if doing a history.
     * @return the Y-Axis step value
     */
    @InternalUseOnly
    public double getYDelta() {
       return this.ydelta;
    }

    /**
     * Sets the Y-Axis unit value if doing a history
     * @param yunits the Y-Axis unit value
     */
    public void setYUnits(int yunits) {
      this.yunits = yunits;
    }

    /**
     * Gets the Y-Axis unit value if doing a history
     * @return the Y-Axis unit value
     */
    @InternalUseOnly
    public int getYUnits() {
      return this.yunits;
    }
}
