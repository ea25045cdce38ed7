/*
 * Parses the fixed binary header of a data file into cached fields once, at construction, by
 * locating the file's resource and reading the header either from a pipe or from an input stream.
 * Main keywords, stored inline from byte 164, and extended-header keywords, stored from block
 * extStart, are read lazily on first request and cached, and for a pipe resource both come from
 * the pipe's own data file instead. The ableToParseHeader flag, set only after a full successful
 * parse, gates those lazy disk reads. addToFile appends one extended keyword record to the file on
 * disk, rewrites the whole file, clears every cache and parses the header again. The table getters
 * build and cache views of selected header fields and keywords, in upper-case and case-sensitive
 * naming variants.
 */
package nxm.sys.lib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import nxm.sys.inc.InternalUseOnly;

/**
 * Reads and exposes the fixed header and keywords of a data file.
 * For internal use only.
 */
@InternalUseOnly
public class DataFileHeader {

    private DataFile df;
    /**
     * Raw header bytes, sized DataFile.HEADER_SIZE; both getHeaderbuf and getHbuf return this same
     * array rather than a copy.
     */
    private byte[] hbuf;
    private Midas M;
    private Keywords extendedHeaderKeywords;
    private Keywords mainKeywords;
    private Table headerValues;
    private Table headKeyTable;
    private Table headerValuesCS;
    private Table headKeyTableCS;
    private String headerRep;
    private String dataRep;
    private int type;
    private String format;
    private byte formatMode;
    private byte formatType;
    private double xStart;
    private double xDelta;
    private double yStart;
    private double yDelta;
    private short flagMask;
    private double dataSize;
    private double dataStart;
    private int extSize;
    private int extStart;
    /**
     * Kept only if parsing fails before the version bytes are unpacked.
     */
    private String version = "1.1";
    private int pipeId;
    private int detached;
    private int protectedFromOverwrite;
    private double timeCode;
    private int keyLength;
    private short inlet;
    private short outlet;
    private int pipeLoc;
    private int pipeSize;
    private double inByte;
    private double outByte;

    InputStream fis;
    IOResource res;
    PipeResource resPipe;
    /**
     * Set true only at the end of a parse that passed the length checks, so a failed parse leaves
     * the lazy keyword getters returning null for disk files.
     */
    private boolean ableToParseHeader = false;

    public DataFileHeader(DataFile df) {
        this.df = df;
        M = df.M;
        readHeader();
    }

    /**
     * Reads extSize bytes starting at byte extStart*512 and caches the result; a short read yields
     * keywords from only the bytes actually received. Example: extSize 200000 gives len 200192, so
     * the buffer starts at 65536 bytes and doubles to 131072, then is capped at 200192. The first
     * byte of the header representation field is passed along to the keyword parser.
     */
    @InternalUseOnly
    public Keywords getExtendedHeaderKeywords() {

        if (res instanceof PipeResource)
            return resPipe.pipe.getDataFile().getKeywordsObject();

        if (extendedHeaderKeywords == null && ableToParseHeader) {
            // The long literal keeps the block-to-byte multiplication from overflowing int for
            // large block numbers.
            long off = extStart * 512l;
            if (!res.isOpen) res.open();
            // Rounds extSize up to a whole number of 512-byte blocks and caps the result so it
            // still fits an int array length; for example, 1000 rounds to 1024.
            int len = (int) Math.min((extSize + 511L) / 512 * 512, Integer.MAX_VALUE - 8);
            byte[] bufWithKeys = new byte[Math.min(len, 65536)];

            // Grow the buffer only as far as the resource actually supplies data.
            int bytes = 0;
            while (bytes < extSize) {
                if (bytes == bufWithKeys.length) {
                    int newLen = (int) Math.min(2L * bufWithKeys.length, len);
                    // Stops when the buffer has reached len and cannot grow any further.
                    if (newLen <= bufWithKeys.length) break;
                    bufWithKeys = Arrays.copyOf(bufWithKeys, newLen);
                }
                // Each read asks only for what is left before extSize, at the file position
                // matching the buffer offset.
                int n = res.read(bufWithKeys, bytes, Math.min(bufWithKeys.length, extSize) - bytes, off + bytes);
                if (n <= 0) break;
                bytes += n;
            }

            extendedHeaderKeywords = new Keywords();
            extendedHeaderKeywords.init(bufWithKeys, bytes, hbuf[4]);

            res.close();
        }

        return extendedHeaderKeywords;
    }

    /**
     * Any failure, including a failed lookup or an out-of-range length, produces a warning instead
     * of an exception, and fields unpacked before the failure keep their new values.
     */
    private void readHeader() {

        try {
            res = M.io.findResource(df.getFileName(), -1, "", null, false);

            hbuf = new byte[DataFile.HEADER_SIZE];
            if (res instanceof PipeResource) {
                resPipe = (PipeResource) res;
                res.exists();
                resPipe.df = df;
                // Zeroes the data start and pipe id bytes before the pipe fills the buffer, and
                // sets the pipe size before open.
                Convert.packD(hbuf, 32, 0d);
                Convert.packL(hbuf, 20, 0);
                resPipe.pipeSize = 131072;
                resPipe.open();
                resPipe.readHeader(hbuf);

            } else {
                res.open();
                fis = res.getInputStream();
                // A single read call; any header bytes it does not deliver stay zero.
                fis.read(hbuf);
            }

            // Layout: three 4-character strings at offsets 0, 4 and 8, then ints and doubles at
            // fixed offsets.
            version = Convert.unpackS(hbuf, 0, 4);
            headerRep = Convert.unpackS(hbuf, 4, 4);
            dataRep = Convert.unpackS(hbuf, 8, 4);

            detached = Convert.unpackL(hbuf, 12);
            protectedFromOverwrite = Convert.unpackL(hbuf, 16);
            pipeId = Convert.unpackL(hbuf, 20);
            extStart = Convert.unpackL(hbuf, 24);
            extSize = Convert.unpackL(hbuf, 28);
            dataStart = Convert.unpackD(hbuf, 32);
            dataSize = Convert.unpackD(hbuf, 40);
            type = Convert.unpackL(hbuf, 48);

            // The two format characters overlap the mode and type bytes at offsets 52 and 53.
            format = Convert.unpackS(hbuf, 52, 2);
            formatMode = Convert.unpackB(hbuf, 52);
            formatType = Convert.unpackB(hbuf, 53);

            flagMask = Convert.unpackI(hbuf, 54);
            timeCode = Convert.unpackD(hbuf, 56);
            inlet = Convert.unpackI(hbuf, 64);
            outlet = Convert.unpackI(hbuf, 66);
            pipeLoc = Convert.unpackL(hbuf, 72);
            pipeSize = Convert.unpackL(hbuf, 76);
            inByte = Convert.unpackD(hbuf, 80);
            outByte = Convert.unpackD(hbuf, 88);
            // Governs how many bytes getMainKeywords reads from offset 164.
            keyLength = Convert.unpackL(hbuf, 160);

            // Main keywords occupy bytes 164 up to the start of the axis fields at 256.
            if (keyLength < 0 || keyLength > 256 - 164 || extSize < 0 || extStart < 0)
                throw new IOException("Invalid header lengths in " + df.getFileName());

            xStart = Convert.unpackD(hbuf, 256);
            xDelta = Convert.unpackD(hbuf, 264);

            // Y axis fields only apply to type 2000 and above
            if (type >= 2000) {
                // For lower types the Y fields keep their earlier values, which are zero on the
                // first parse.
                yStart = Convert.unpackD(hbuf, 280);
                yDelta = Convert.unpackD(hbuf, 288);
            }

            ableToParseHeader = true;

        } catch (Exception e) {
            Shell.getMidasContext().warning("Unable to parse the header from "+df.getFileName());

        }
        finally {
            if (res != null) res.close();
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // Ignored.
                }
            }
        }
    }

    /**
     * Loads the whole file into memory and writes one record: a 4-byte total length, a 2-byte
     * padding count, a 1-byte name length, the type character, then the data and the name.
     * Example: type 'L' with name "GAIN" gives 4 data bytes, length (4+4+15)/8*8 = 16 and lext 12,
     * of which 8+4+4 bytes are used.
     */
    @InternalUseOnly
    public void addToFile(char type, Object val, String name){
        File file = new File(df.filename);
        byte[] buf;
        try {
            FileInputStream fis = new FileInputStream(file);
            buf = new byte[(int) file.length()];
            fis.read(buf);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        byte[] data = packTestDataToBuffer(type, val);

        // The append point is the end of the existing extended header.
        int off = extStart*512;
        off += extSize;

        // Append after the existing extended header, or at the first block boundary after the data
        // if there is none.
        if (off == 0)
            off = (int) ((dataStart + dataSize + 511) / 512) * 512;

        byte ltag = (byte) name.length();
        int len = data.length;
        int length = (len + ltag + 15) / 8 * 8;
        short lext = (short) (length - len);

        // Resize array.
        if (buf.length < (length + off)) {
            int size = buf.length;
            byte[] oldBuf = buf;
            buf = new byte[(length + off)];
            System.arraycopy(oldBuf, 0, buf, 0, size);
        }

        Convert.packL(buf, off + 0, length);
        Convert.packI(buf, off + 4, lext);
        buf[off + 6] = ltag;
        buf[off + 7] = (byte) type;

        // "data" followed by "name"
        System.arraycopy(data, 0, buf, off + 8, len);
        for (int i = 0, j = (off + 8 + len); i < ltag; i++)
            buf[j++] = (byte) (name.charAt(i));

        // Update overall extended header length and pointer.
        Convert.packL(buf, 28, extSize + length);
        // An existing block pointer is kept; otherwise the block-aligned append point gives it.
        Convert.packL(buf, 24, (extStart > 0) ? extStart : off / 512);

        // The field is updated here and is then re-read from the file by readHeader below.
        extSize += length;

        try {
            // The whole file is rewritten from buf, replacing its previous contents.
            try (FileOutputStream fos = new FileOutputStream(file);
                 BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                bos.write(buf);
            }
        } catch (IOException e) {
            // Write failures surface unchecked, whereas read failures above only print a trace and
            // return.
            throw new RuntimeException("Unable to write " + df.filename, e);
        }

        // Cached keywords and tables are cleared, and parsing again refreshes the cached header
        // fields from the rewritten file.
        extendedHeaderKeywords = null;
        mainKeywords = null;
        headerValues = null;
        headKeyTable = null;
        headerValuesCS = null;
        headKeyTableCS = null;
        readHeader();
    }

    /**
     * 'U' packs a 2-byte short and any other type packs a 4-byte int; val must be a Short or an
     * Integer to match, or the cast throws ClassCastException.
     */
    @InternalUseOnly
    public byte[] packTestDataToBuffer(char type,Object val){
        byte[] data = new byte[type == 'U' ? 2 : 4];
        if(type == 'U')
            Convert.packI(data, 0, (short)val);
        else
            Convert.packL(data, 0, (int)val);
        return data;
    }

    @InternalUseOnly
    public byte[] getHeaderbuf(){
        return hbuf;

    }
    /**
     * Reads keyLength bytes at offset 164 and decodes them with the platform default charset.
     * Example: "A\01\0B\02\0" becomes "A=1=B=2", giving the pairs A=1 and B=2. An unpaired
     * trailing key is skipped by the loop bound, and empty input returns the empty object already
     * cached.
     */
    @InternalUseOnly
    public Keywords getMainKeywords(){

        if (res instanceof PipeResource)
            return ((PipeResource)res).pipe.getDataFile().getKeywordsObject();


        if (mainKeywords == null && ableToParseHeader) {

            if (!res.isOpen) res.open();

            byte[] mainKeysBuf = new byte[keyLength];

            res.read(mainKeysBuf, 0, keyLength, 164L);

            // Main keywords are stored as null-separated key/value pairs.
            String keytemp = new String(mainKeysBuf);

            mainKeywords = new Keywords(df);
            mainKeywords.init(null, 0, hbuf[4]);

            String[] keyValueArray = keyValueArrayFromNullSeparatedKeys(keytemp);
            if (keyValueArray == null)
                return mainKeywords;

            for (int i=0; i<keyValueArray.length-1; i+=2) {
                mainKeywords.put(keyValueArray[i], keyValueArray[i+1]);
            }

        }

        return mainKeywords;
    }

    /**
     * Returns null for an empty string. Only one trailing separator is removed, and split also
     * drops any trailing empty strings.
     */
    private String[] keyValueArrayFromNullSeparatedKeys(String nullSeparatedKeys) {

        nullSeparatedKeys = nullSeparatedKeys.replaceAll(String.valueOf('\0'), "=");  // ensure key = value format

        int lastIndex = nullSeparatedKeys.length()-1;
        if (lastIndex == -1) return null;

        if (nullSeparatedKeys.charAt(lastIndex) == '=') nullSeparatedKeys = nullSeparatedKeys.substring(0,lastIndex);  // drop trailing separator


        return nullSeparatedKeys.split("="); // format is "key1=value1=key2=value2..."
    }

    @InternalUseOnly
    public String getHeaderRep() {
        return headerRep;
    }

    @InternalUseOnly
    public String getDataRep() {
        return dataRep;
    }

    @InternalUseOnly
    public int getType() {
        return type;
    }

    @InternalUseOnly
    public String getFormat() {
        return format;
    }

    @InternalUseOnly
    public byte getFormatMode() {
        return formatMode;
    }

    @InternalUseOnly
    public byte getFormatType() {
        return formatType;
    }

    @InternalUseOnly
    public double getxStart() {
        return xStart;
    }

    @InternalUseOnly
    public double getxDelta() {
        return xDelta;
    }

    @InternalUseOnly
    public double getyStart() {
        return yStart;
    }

    @InternalUseOnly
    public double getyDelta() {
        return yDelta;
    }

    @InternalUseOnly
    public short getFlagMask() {
        return flagMask;
    }

    @InternalUseOnly
    public double getDataSize() {
        return dataSize;
    }

    @InternalUseOnly
    public double getDataStart() {
        return dataStart;
    }

    @InternalUseOnly
    public int getExtSize() {
        return extSize;
    }

    @InternalUseOnly
    public int getExtStart() {
        return extStart;
    }


    @InternalUseOnly
    public String getVersion() {
        return version;
    }

    @InternalUseOnly
    public int getPipeId() {
        return pipeId;
    }

    @InternalUseOnly
    public int getDetached() {
        return detached;
    }

    @InternalUseOnly
    public int getProtectedFromOverwrite() {
        return protectedFromOverwrite;
    }

    @InternalUseOnly
    public double getTimeCode() {
        return timeCode;
    }

    @InternalUseOnly
    public int getKeyLength() {
        return keyLength;
    }

    @InternalUseOnly
    public short getInlet() {
        return inlet;
    }

    @InternalUseOnly
    public short getOutlet() {
        return outlet;
    }

    @InternalUseOnly
    public int getPipeLoc() {
        return pipeLoc;
    }

    @InternalUseOnly
    public int getPipeSize() {
        return pipeSize;
    }

    @InternalUseOnly
    public double getInByte() {
        return inByte;
    }

    @InternalUseOnly
    public double getOutByte() {
        return outByte;
    }

    @InternalUseOnly
    public byte[] getHbuf() {
        return hbuf;
    }

    @InternalUseOnly
    public IOResource getRes() {
        return res;
    }

    @InternalUseOnly
    public boolean isAbleToParseHeader() { return ableToParseHeader; }

    /**
     * "MAIN" in any letter case selects the main keywords, and every other string selects the
     * extended ones.
     */
    Keywords getKeywords(String type) {
        return (type.toUpperCase().equals("MAIN")) ? getMainKeywords() : getExtendedHeaderKeywords();
    }

    /**
     * Matches names case-insensitively; an unknown name logs a warning and returns an empty string
     * rather than null.
     */
    Object getHeaderField(String fieldName) {
        String ucFieldName = fieldName.toUpperCase();

        switch (ucFieldName) {
            case "TYPE": return getType();
            case "SIZE": return getDataSize();
            case "DATASTART": return getDataStart();
            case "DATAREP": return getDataRep();
            case "FORMAT": return getFormat();
            case "XSTART": return getxStart();
            case "XDELTA": return getxDelta();
            case "YSTART": return getyStart();
            case "YDELTA": return getyDelta();
            case "TIMECODE": return getTimeCode();
        }

        M.warning("DataFieldHeader.getHeaderField() does not currently have support for "+ucFieldName);
        return "";
    }

    /**
     * Holds the same fields as getHeaderValues except data start, under mixed-case keys; the
     * result is cached until addToFile clears it.
     */
    @InternalUseOnly
    public Table getHeaderValuesCS(){
        if(headerValuesCS==null) {
            headerValuesCS = new Table("SLHM", "AutoReadPrev|CaseSensitive");

            headerValuesCS.put("Type", getType());
            headerValuesCS.put("Size", getDataSize());
            headerValuesCS.put("DataRep", getDataRep());
            headerValuesCS.put("Format", getFormat());
            headerValuesCS.put("XStart", getxStart());
            headerValuesCS.put("XDelta", getxDelta());
            headerValuesCS.put("YStart", getyStart());
            headerValuesCS.put("YDelta", getyDelta());
            headerValuesCS.put("Timecode", getTimeCode());
        }
        return headerValuesCS;
    }

    /**
     * The cached result mixes the keyword snapshots with the case-sensitive header table.
     */
    @InternalUseOnly
    public Table  getHeaderAndKeywordsAsTableCS(){
        if(headKeyTableCS==null) {
            headKeyTableCS = new Table();

            headKeyTableCS.put("FileKeywordsMain",getMainKeywords().makeTable());
            headKeyTableCS.put("FileKeywordsExt",getExtendedHeaderKeywords().makeTable());
            headKeyTableCS.put("FileHeader",getHeaderValuesCS());
        }
        return headKeyTableCS;
    }

    @InternalUseOnly
    public Table getHeaderValues() {
        if (headerValues == null) {
            headerValues = new Table();

            headerValues.put("TYPE", getType());
            headerValues.put("SIZE", getDataSize());
            headerValues.put("DATASTART", getDataStart());
            headerValues.put("DATAREP", getDataRep());
            headerValues.put("FORMAT", getFormat());
            headerValues.put("XSTART", getxStart());
            headerValues.put("XDELTA", getxDelta());
            headerValues.put("YSTART", getyStart());
            headerValues.put("YDELTA", getyDelta());
            headerValues.put("TIMECODE", getTimeCode());

        }
        return headerValues;
    }

    /**
     * Built once from both keyword sets and the upper-case header table, and cached until
     * addToFile clears it.
     */
    @InternalUseOnly
    public Table  getHeaderAndKeywordsAsTable() {
        if (headKeyTable == null) {
            headKeyTable = new Table();

            headKeyTable.put("MAIN", getMainKeywords().makeTable());
            headKeyTable.put("EXTENDED", getExtendedHeaderKeywords().makeTable());
            headKeyTable.put("HEADER", getHeaderValues());
        }

        return headKeyTable;
    }
}
