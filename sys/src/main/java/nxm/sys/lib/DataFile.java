package nxm.sys.lib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nxm.sys.inc.KeyObjectNames;
import nxm.sys.inc.ListFile;
import nxm.sys.inc.MidasReference;
import nxm.sys.inc.PacketHandler;
import nxm.sys.inc.PlotFile;
import nxm.sys.inc.Units;

/**
 * A typed data file: a 512-byte header followed by the data, then the extended header (keywords).
 * <p>
 * The header layout (byte offsets) is: 0 version, 4 header rep, 8 data rep, 12 detached, 16
 * protected, 20 pipe, 24 extended header start (512-byte blocks), 28 extended header size (bytes),
 * 32 data start (bytes), 40 data size (bytes), 48 type, 52 format (2 chars), 54 flag mask, 56 time
 * code, 64 inlet, 66 outlets, 68 outlet mask, 72 pipe location, 76 pipe size, 80 in byte, 88 out
 * byte, 160 main keyword length, 164-255 main keywords (NAME=VALUE, each ended by a NUL), and the
 * adjunct from 256:
 * <ul>
 * <li>types 1000/2000: 256 xstart, 264 xdelta, 272 xunits, 276 frame size, 280 ystart, 288
 * ydelta, 296 yunits;</li>
 * <li>record types (3000, 5000, 6000): 256 record start, 264 record delta, 272 units, 276 number
 * of subrecords, 280 secondary start, 288 secondary delta, 296 secondary units, 300 record length,
 * then from 304 up to 26 subrecord definitions of 8 bytes: name (4 chars), format (2 chars) and
 * byte offset in the record (2-byte integer). Subrecords that do not fit there (longer names,
 * more than 26, or a coordinate TYPE) are kept in full in the extended keyword SUBRECORDS
 * ("NAME|FORMAT|OFFSET[|TYPE],...").</li>
 * </ul>
 * Numbers are held in the byte order of the header rep (EEEI little endian, IEEE big endian).
 * <p>
 * Positions, sizes and counts are in elements: a sample (type 1000), a frame (type 2000) or a
 * record (type 3000 and above).
 */
public class DataFile extends BaseFile implements ListFile, PlotFile, DataFileModSwapInterface {

  /** Size of the fixed header. */
  public static final int HEADER_SIZE = 512;
  /**
   * KEYMAX is 256 - 164: the main keywords must end before the adjunct at 256. SUBREC_OFF +
   * SUBREC_MAX * 8 = 512 fills the rest of the header.
   */
  private static final int IKOFF = 164, KEYMAX = 92, SUBREC_OFF = 304, SUBREC_MAX = 26;

  /** The header buffer (as read from, or last written to, the file). */
  public byte[] hb = new byte[HEADER_SIZE];
  /** The resource holding the header (the same as io unless the header is detached). */
  public IOResource ioh;
  /** The keywords of the file. */
  public Keywords keywords;
  /** The command that owns this file, if any. */
  public Command cmd;
  /** The detached packet header file, if any. */
  public DataFile hp;
  /** A data buffer kept with the file for its user. */
  public Data buffer;
  /** The time line of the file (null until used). */
  public TimeLine timeLine;
  /** Format and tolerance of a time line taken from a source file. */
  public TimeLine.Format sourceTimeLineFormat;
  public double sourceTimeLineTolr;
  /** Pipe size (bytes) used when this file creates a pipe. */
  public int defPipeSize = 131072;
  /** Consumption and transfer lengths (elements) of the owning primitive. */
  public int consLength, xferLength;
  /** The AUX area of the file (from its AUX qualifier), or null. */
  public String aux;

  /** Format fields. */
  public byte dataMode = 'S', dataType = 'F';
  /**
   * spa is scalars per atom, bps bytes per scalar, bpa bytes per atom and ape atoms per element.
   */
  public int spa = 1, bps = 4, bpa = 4, ape = 1;
  /** Bytes per element. */
  public double dbpe = 4;
  /** Type class: type/1000. */
  public int typeClass = 1;

  private int type = 1000;
  private String typeList = "";
  private String formatList = "";
  private String headRep = repName(Data.NATIVE_REP);
  private String dataRep = repName(Data.NATIVE_REP);
  private int detached = 0;
  private int protect = 0;
  private short flagMask = 0;
  private double timeCode = 0;
  private double dataStart = HEADER_SIZE;
  private double dataSize = 0;
  private int extStart = 0, extSize = 0;
  private double xstart = 0, xdelta = 1, ystart = 0, ydelta = 1;
  private int xunits = 0, yunits = 0, frameSize = 0;
  private String detachExt = "det";

  /**
   * The subrecords in record order. The first 26 are the ones packed into the header.
   */
  private final List<SubRec> recs = new ArrayList<SubRec>();
  /** The main header keywords (the Keywords of the file read and change this map). */
  private final LinkedHashMap<String,String> mainKeys = new LinkedHashMap<String,String>();
  private int recLength = 0;

  /**
   * In bytes from the data start. It may be fractional for bit and nibble formats.
   */
  private double pos = 0;               // current position (bytes from data start)
  private boolean headerWritten = false;
  private int pipeHeaderVersion = 0;
  private boolean pipeAttachPending = false;
  private boolean erased = false;
  private PacketHandler ph;
  private int phFlags = 0;
  private DataFile prevDF, nextDF;
  private DataFile template;            // the file this one was made like (see init)

  /** A subrecord (column) of a record based file. */
  private static class SubRec {
    String name;
    String format;
    int offset;
    String compType;
    int units;
    SubRec (String name, String format, int offset) {
      // Names and formats are kept in upper case, so lookups and the header fields match
      // regardless of case.
      this.name = name.toUpperCase();
      this.format = format.toUpperCase();
      this.offset = offset;
    }
    int bytes() { return Data.getBPA(format); }
  }

  //--------------------------------------------------------------------------
  // Construction
  //--------------------------------------------------------------------------

  /** Creates an uninitialized data file. */
  public DataFile() {
    defaultExt = "tmp";
    keywords = new Keywords(this);
  }

  /** Creates a data file of the given name (String or FileName). */
  public DataFile (MidasReference ref, Object name) {
    this();
    init(ref, name);
  }

  /** Creates a data file with allowed types, formats (lists separated by '|' or ',') and flags. */
  public DataFile (MidasReference ref, Object name, String type, String format, int flags) {
    this();
    init(ref, name, type, format, flags);
  }

  /** Creates a data file with type, format, flags, size (elements) and a table of settings. */
  public DataFile (MidasReference ref, Object name, String type, String format, int flags,
      double size, Table settings) {
    this();
    init(ref, name, type, format, flags);
    setSize(size);
    if (settings != null) setSettings(settings);
  }

  /** Creates a data file with its header taken from a template file. */
  public DataFile (MidasReference ref, Object name, DataFile template, int flags) {
    this();
    init(ref, name, template, flags);
  }

  @Override
  public void init (MidasReference ref, Object name) {
    super.init(ref, name);
    if (ref instanceof Command) cmd = (Command)ref;
    applyQualifiers();
  }

  /** Initializes with allowed types and formats, and the open flags. */
  public void init (MidasReference ref, Object name, String type, String format, int flags) {
    init(ref, name);
    this.flags = flags;
    this.typeList = (type == null)? "" : type.toUpperCase();
    this.formatList = (format == null)? "" : format.toUpperCase();
    String t = firstOf(typeList);
    if (t.length() > 0) setType(Convert2.s2i(t, 1000));
    String f = firstOf(formatList);
    // A format is only set when the first entry is a concrete two-character format. Entries with
    // wildcards only restrict what an input file may have.
    if (f.length() == 2 && f.indexOf('#') < 0 && f.indexOf('*') < 0 && f.indexOf('?') < 0 && f.indexOf('-') < 0) setFormat(f);
    // Applied again so qualifiers given with the name win over the type and format lists.
    applyQualifiers();
  }

  /**
   * Initializes with the header (type, format, axes, records, keywords, packet handler) of a
   * template file. With no direction in the flags the file is opened for output.
   */
  public void init (MidasReference ref, Object name, DataFile template, int flags) {
    init(ref, name);
    // a file made like a template is written unless a direction is given
    this.flags = ((flags & INOUT) == 0)? flags | OUTPUT : flags;
    // Qualifiers are applied after the copy, so those given with the name win over the template's
    // header.
    if (template != null) copyHeader(template);
    this.template = template;
    applyQualifiers();
  }

  /**
   * Initializes with the settings of a 512-byte header (type, format, axes, records, time code),
   * as received from another program, and the open flags.
   */
  public void init (MidasReference ref, Object name, byte[] header, int flags) {
    init(ref, name);
    this.flags = flags;
    if (header != null && header.length >= HEADER_SIZE) {
      // Only the first 512 bytes are kept. The data start and size are reset because the data is
      // not in this file.
      hb = java.util.Arrays.copyOf(header, HEADER_SIZE);
      parseHeader(hb);
      dataStart = HEADER_SIZE;
      dataSize = 0;
      size = 0;
    }
  }

  private void setSettings (Table t) {
    for (String key : t.getKeys()) {
      Object v = t.get(key);
      switch (key.toUpperCase()) {
        case "XSTART": setXStart(Convert2.o2d(v)); break;
        case "XDELTA": setXDelta(Convert2.o2d(v)); break;
        case "XUNITS": setXUnits((int)Convert2.o2d(v)); break;
        case "YSTART": setYStart(Convert2.o2d(v)); break;
        case "YDELTA": setYDelta(Convert2.o2d(v)); break;
        case "YUNITS": setYUnits((int)Convert2.o2d(v)); break;
        case "SUBSIZE": case "FS": case "FRAMESIZE": setFrameSize((int)Convert2.o2d(v)); break;
        case "TIMECODE": setTimeCode(Convert2.o2d(v)); break;
        default: putExt(key, v);
      }
    }
  }

  private static String firstOf (String list) {
    if (list == null) return "";
    // Splits at '|' or ','. For example, "1000|2000" gives "1000".
    String[] s = list.split("[|,]");
    return (s.length == 0)? "" : s[0].trim();
  }

  /** Applies qualifiers given with the file name ({TYPE=..,FORMAT=..,DATAREP=..,DETACHED=..,
   *  PIPESIZE=..,TC=..,XSTART=..,XDELTA=..,XUNITS=..,TIME=..}). */
  private void applyQualifiers() {
    Table q = (fn == null)? null : fn.getQualifierTable();
    if (q == null) return;
    for (String key : q.getKeys()) {
      Object v = q.get(key);
      String k = key.toUpperCase();
      if (k.equals("PIPESIZE") || k.equals("PS")) defPipeSize = (int)Convert2.o2d(v);
      else if (k.equals("TYPE")) setType((int)Convert2.o2d(v));
      else if (k.equals("FORMAT")) setFormat(v.toString().toUpperCase());
      else if (k.equals("DATAREP") || k.equals("REP")) setDataRep(v.toString());
      else if (k.equals("DETACHED") || k.equals("DET")) setDetached(v.toString());
      else if (k.equals("TC") || k.equals("TIMECODE")) timeCode = Convert2.o2d(v);
      else if (k.equals("XSTART")) xstart = Convert2.o2d(v);
      else if (k.equals("XDELTA")) xdelta = Convert2.o2d(v);
      else if (k.equals("XUNITS")) xunits = (int)Convert2.o2d(v);
      else if (k.equals("TIME")) setTime(Time.toTime(v));
    }
  }

  /** Copies the header of another data file into this one. */
  private void copyHeader (DataFile t) {
    type = t.type;
    typeClass = t.typeClass;
    setFormat(t.getFormat());
    xstart = t.xstart; xdelta = t.xdelta; xunits = t.xunits;
    ystart = t.ystart; ydelta = t.ydelta; yunits = t.yunits;
    frameSize = t.frameSize;
    timeCode = t.timeCode;
    flagMask = t.flagMask;
    recs.clear();
    for (SubRec r : t.recs) {
      SubRec n = new SubRec(r.name, r.format, r.offset);
      n.compType = r.compType; n.units = r.units;
      recs.add(n);
    }
    recLength = t.recLength;
    setInternalSizes();
    keywords = null;
    // The keywords are cleared first so getKeywordsObject makes a new set for this file instead of
    // sharing the template's.
    if (t.keywords != null) copyKeywords(t.keywords, getKeywordsObject(), true);
    // The packet handler is cloned, not shared, with the template.
    if (t.ph != null) ph = t.ph.cloneOf();
  }

  /** Copies the extended (and, if main is set, the main) keywords of one set into another. */
  private static void copyKeywords (Keywords from, Keywords to, boolean main) {
    to.init(null, 0, Data.NATIVE_REP);
    String scope = to.getScope();
    to.setScope("EXT");
    for (Map.Entry<String,Object> e : from.getAll("EXT", false)) {
      Object v = e.getValue();
      if (v instanceof Data) v = ((Data)v).copy();
      to.add(e.getKey(), v);
    }
    to.setScope(scope);
    if (main) {
      for (Map.Entry<String,Object> e : from.getAll("MAIN", false)) to.putMain(e.getKey(), String.valueOf(e.getValue()), false);
    }
  }

  /** Puts an extended keyword whatever the current scope of the keywords. */
  private void putExt (String name, Object value) {
    Keywords k = getKeywordsObject();
    String scope = k.getScope();
    k.setScope("EXT");
    k.put(name, value);
    k.setScope(scope);
  }

  //--------------------------------------------------------------------------
  // Open / close
  //--------------------------------------------------------------------------

  /** Opens with the given flags; with no direction bits the file keeps the direction it was made with. */
  @Override
  public boolean open (int flags) {
    // A file open for input must be closed before it can be opened again for writing.
    if (isOpen && !isOutput && (flags & OUTPUT) != 0) close();   // open for input: reopened to write
    // Open flags without a direction bit keep the direction this file was made with.
    this.flags = ((flags & INOUT) == 0)? flags | (this.flags & INOUT) : flags;
    return open();
  }

  @Override
  public boolean open() {
    if (isOpen) return true;
    if (M == null) M = Shell.getMidasContext();
    int io3 = flags & INOUT;
    if (io3 == 0) io3 = INPUT;
    isInput  = (io3 & INPUT) != 0;
    isOutput = (io3 & OUTPUT) != 0;
    pos = 0;
    headerWritten = false;
    // 0x40: open only if named (an optional file the command line left out stays closed)
    if ((flags & 0x40) != 0 && (fn == null || fn.getFullName().length() == 0)) return false;
    if (fn == null) throw new MidasException("DataFile has no name");
    findResource(isInput? (isOutput? IOResource.DIR_INOUT : IOResource.DIR_INPUT) : IOResource.DIR_OUTPUT);
    ioh = io;

    if (io instanceof PipeResource) return openPipe();
    if (isNetStream()) return openNetStream();

    if (isInput) {
      if (!io.exists()) {
        if (isOutput) {           // INOUT on a new file: create it
          // INOUT on a file that does not exist yet is handled as a new output file: no header is
          // read.
          isInput = false;
        }
        else {
          if ((flags & OPTIONAL) != 0) return false;
          throw new MidasException("File " + getURL() + " does not exist",
              new CouldNotFindException(getURL()));
        }
      }
    }
    int dir = (isInput && !isOutput)? IOResource.DIR_INPUT :
              (isInput || (flags & APPEND) != 0)? IOResource.DIR_INOUT : IOResource.DIR_OUTPUT_TRUNC;
    // made like a file still open on the same file (converted in place): written over, not emptied
    if (template != null && template.isOpen && template.getURL().equals(getURL())) dir = IOResource.DIR_INOUT;
    // The protection check must come before the truncation below. It reads the old header through
    // its own resource, because once the file is emptied the protect flag on disk is lost.
    if (isOutput && isProtectedOnDisk()) {
      throw new MidasException("File " + getURL() + " is protected (open it with {PROT=0} to change that)");
    }
    // A new output file starts empty, so no bytes of an older, longer file remain after the new
    // data.
    if (dir == IOResource.DIR_OUTPUT_TRUNC) io.setLength(0);
    if (!io.open(dir)) {
      if ((flags & OPTIONAL) != 0) return false;
      throw new MidasException("Unable to open " + getURL() + " for " + IOResource.dirToString(dir));
    }
    isOpen = true;
    if (isInput) {
      if (!readHeader()) {
        io.close();
        isOpen = false;
        throw new MidasException("Unable to read the header of " + getURL());
      }
      checkTemplate();
      openDetachedData(dir);
      // An append opens at the end of the existing data, so writes extend it.
      if (isOutput && (flags & APPEND) != 0) pos = dataSize;
    }
    else {
      // a new output file (in the data rep set before open, by default that of this machine)
      applyQualifiers();	// also those added to getQualifiers() after init
      if (detached != 0) {
        // Detached data starts at byte 0 of its own file. The header file then holds only the
        // header and the keywords.
        dataStart = 0;
        openDetachedData(dir);
      }
      dataSize = 0;               // the size set before open stands until data is written
      extStart = 0; extSize = 0;
    }
    // The detached packet header file follows the direction of this file.
    if (hp != null && !hp.isOpen) hp.open(isOutput? (isInput? INOUT : OUTPUT) : INPUT);
    // The packet handler is opened and positioned at the first element before any data moves.
    if (ph != null) { ph.open(this); seek(0.0); }
    return true;
  }

  /** Is the data carried by a network stream (UDP datagrams or a socket), which has no header?
   *  An FTP resource carries whole files. */
  private boolean isNetStream() {
    return io instanceof UdpResource || (io instanceof SocketResource && !(io instanceof FtpResource));
  }

  /**
   * Opens a network stream. It carries the data only: its type, format and packet handler come
   * from the name's qualifiers (e.g. udp://7001{FORMAT=SI,PACKET=SDDS}) or the template.
   */
  private boolean openNetStream() {
    int dir = (isInput && isOutput)? IOResource.DIR_INOUT : isInput? IOResource.DIR_INPUT : IOResource.DIR_OUTPUT;
    if (!io.open(dir)) {
      if ((flags & OPTIONAL) != 0) return false;
      throw new MidasException("Unable to open " + getURL() + " for " + IOResource.dirToString(dir));
    }
    isOpen = true;
    dataStart = 0;
    extStart = 0; extSize = 0;
    if (isInput) {
      // A stream has no header giving its length, so input is taken as unbounded until reads stop.
      size = Double.MAX_VALUE;
      dataSize = Double.MAX_VALUE;
      if (keywords == null) {
        keywords = new Keywords(this);
        keywords.init(null, 0, Data.NATIVE_REP);
      }
      initPacketHandler();
    }
    else {
      size = 0;
      dataSize = 0;
    }
    // A stream has no header, so update and writeBytes never try to write one.
    headerWritten = true;
    if (ph != null) { ph.open(this); seek(0.0); }
    return true;
  }

  /**
   * Is there a file of this name whose header is marked protected? The qualifier PROT=0 lets
   * such a file be written (to clear the flag).
   */
  private boolean isProtectedOnDisk() {
    Object p = getQualifier("PROT");
    if (p != null && Convert2.o2d(p) == 0) return false;
    if (!io.exists()) return false;
    IOResource r = IOResource.getInstance(M, IOResource.UNKNOWN, io.getURL(), IOResource.DIR_INPUT, null);
    if (r == null || !r.open(IOResource.DIR_INPUT)) return false;
    byte[] b = new byte[HEADER_SIZE];
    int n = r.read(b, 0, HEADER_SIZE, 0L);
    r.close();
    if (n < HEADER_SIZE || !str(b, 0, 4).startsWith("BLUE")) return false;
    return getL(b, 16, Data.getRep(str(b, 4, 4))) != 0;
  }

  private void openDetachedData (int dir) {
    if (detached == 0) return;
    IOResource hio = io;
    FileName dfn = new FileName(getDetachName(), FileName.FNCase.KeepCase);
    IOResource dio = null;
    if (M.io != null) dio = M.io.findResource(dfn.getFullName(), dir, "", fn.getQualifierTable(), false);
    if (dio == null) dio = IOResource.getInstance(M, IOResource.UNKNOWN, dfn.getFullName(), dir, fn.getQualifierTable());
    // Keeps at most the bytes of the size set before open. For example, size 1000 with dbpe 4
    // keeps the first 4000 bytes, or fewer if the file is shorter.
    if (dir == IOResource.DIR_OUTPUT_TRUNC) dio.setLength(Math.min(dio.getLength(), (long)(size * dbpe)));
    if (!dio.open(dir)) throw new MidasException("Unable to open detached data " + dfn);
    // From here on, io is the data and ioh the header. getURL, update and close rely on this
    // split.
    ioh = hio;
    io = dio;
  }

  private boolean openPipe() {
    PipeResource pr = (PipeResource)io;
    pr.df = this;
    pr.pipeSize = defPipeSize;
    if (isInput) {
      // The primitives of a pipe are opened one after the other: a reader opened before its
      // writer makes the pipe, and takes the header once the writer has given it.
      if (!pr.exists()) {
        // The pipe allows 8 outlets (readers) unless the MAXOUTLETS qualifier gives another count.
        Pipe p = new Pipe(M, pr.name, (pr.getQualifier("MAXOUTLETS") != null)?
            (int)Convert2.o2d(pr.getQualifier("MAXOUTLETS")) : 8);
        p.setSize(defPipeSize);
        M.pipes.put(pr.name, p);
      }
      isOpen = true;
      pipeHeaderVersion = 0;
      // A pipe has no fixed end for its reader, so its size is unbounded.
      size = Double.MAX_VALUE;
      // the reader joins the pipe once it has a writer (it keeps the data until then)
      pipeAttachPending = true;
      if (syncPipeHeader()) checkTemplate();
      else if (!pipeAttachPending && !pr.isOpen) { isOpen = false; return false; }
    }
    else {
      pr.exists();
      pr.open(IOResource.DIR_OUTPUT);
      if (!pr.isOpen) return false;
      isOpen = true;
      dataStart = 0;
      dataSize = 0;
      size = 0;
      // readers opened next take this header; it is given again with the first data
      writePipeHeader();
      headerWritten = false;
    }
    return true;
  }

  /**
   * Takes a new header of the pipe this file reads (while no data was read yet).
   * @return true if the file has a header from the pipe
   */
  private boolean syncPipeHeader() {
    PipeResource pr = (PipeResource)io;
    if (pipeAttachPending) {
      Pipe p = (Pipe)M.pipes.get(pr.name);
      if (p == null || p.getDataFile() == null) return false;
      pipeAttachPending = false;
      pr.open(IOResource.DIR_INPUT);
      if (!pr.isOpen) return false;
    }
    // a writer that has given no data yet gives its header again, with what its open set after
    // opening the pipe (it still gives it again with the first data)
    DataFile w = pr.pipe.getDataFile();
    // A writer still opening may have changed its settings since it first gave its header. Giving
    // the header again here lets this reader see them. The flag is cleared again so the header
    // also goes out with the writer's first data.
    if (w != null && w != this && !w.headerWritten) { w.writePipeHeader(); w.headerWritten = false; }
    int v = pr.pipe.getHeaderVersion();
    // Once data has been read (pos > 0), later headers given by the writer are ignored and the
    // first one stays in force. The return value only says whether any header was taken.
    if (v == pipeHeaderVersion || (pipeHeaderVersion > 0 && pos > 0)) return pipeHeaderVersion > 0;
    byte[] b = new byte[HEADER_SIZE];
    if (pr.readHeader(b) <= 0) return false;
    pipeHeaderVersion = v;
    hb = b;
    parseHeader(hb);
    size = Double.MAX_VALUE;
    // The time line counts in bytes, so its step is the element delta per byte.
    if (timeLine != null && dbpe > 0 && getDelta() != 0) timeLine.setDelta(getDelta() / dbpe);
    DataFile src = pr.pipe.getDataFile();
    if (src != null) {
      keywords = null;
      copyKeywords(src.getKeywordsObject(), getKeywordsObject(), true);
      // Subrecords are only replaced when the writer has some. Otherwise the ones parsed from the
      // pipe header stay.
      if (src.recs.size() > 0) {
        recs.clear();
        for (SubRec r : src.recs) recs.add(new SubRec(r.name, r.format, r.offset));
        recLength = src.recLength;
        setInternalSizes();
      }
    }
    return true;
  }

  /** Recomputes the element sizes after the format, frame size or records were changed. */
  @Override
  public void setInternals() {
    setInternalSizes();
    // The element count never shrinks below what the bytes hold. A pipe keeps its unbounded size.
    if (dbpe > 0 && !(io instanceof PipeResource)) size = Math.max(size, dataSize / dbpe);
  }

  /** Sets a qualifier of the file name unless it is already given. */
  public void setDefaultQualifier (String name, Object value) {
    if (getQualifier(name) == null) setQualifier(name, value);
  }

  /** Can n elements be read (input) or written (output) now? */
  public boolean isReady (int n) {
    if (!isOpen) return false;
    // A pipe must hold the whole n elements, rounded up to bytes.
    if (io instanceof PipeResource) return io.isReady((int)Math.ceil(n * dbpe));
    // a file holds all its data: it is ready (at its end the read gives -1)
    return true;
  }

  /** Checks the type and format of an input file against the allowed lists. */
  private void checkTemplate() {
    if (typeList.length() > 0) {
      boolean ok = false;
      for (String t : typeList.split("[|,]")) {
        t = t.trim();
        if (t.length() == 0) continue;
        int it = Convert2.s2i(t, 0);
        // An allowed type that is a multiple of 1000 admits its whole class. For example, "3000"
        // accepts a 3001 file, and so does an exact "3001".
        if (it == type || (it % 1000 == 0 && it / 1000 == typeClass)) ok = true;
      }
      if (!ok) M.error("File " + getURL() + " has type " + type + ", allowed: " + typeList);
    }
    if (formatList.length() > 0 && !checkFormat(getFormat(), formatList)) {
      M.error("File " + getURL() + " has format " + getFormat() + ", allowed: " + formatList);
    }
  }

  /**
   * Does a format match one of a list of formats? In the list '#' matches any numeric type, '*'
   * or '?' any mode or type, '-' as the mode any mode ("-#": any numeric data), and "NH" any record
   * format. An entry with a leading '-' ("S#,-SP") excludes the formats it matches.
   */
  public static boolean checkFormat (String format, String allowed) {
    if (allowed == null || allowed.length() == 0) return true;
    if (format == null || format.length() != 2) return false;
    format = format.toUpperCase();
    for (String a : allowed.toUpperCase().split("[|,]")) {
      a = a.trim();
      // Exclusions are checked first, so "S#,-SP" turns down SP even though S# matches it. Only
      // 3-character entries exclude: "-#" has 2 characters and means any mode with a numeric type.
      if (a.length() == 3 && a.charAt(0) == '-' && checkFormat(format, a.substring(1))) return false;
    }
    for (String a : allowed.toUpperCase().split("[|,]")) {
      a = a.trim();
      if (a.length() != 2) continue;
      if (matchChar(format.charAt(0), a.charAt(0), true) && matchChar(format.charAt(1), a.charAt(1), false))
        return true;
    }
    return false;
  }

  private static boolean matchChar (char c, char p, boolean mode) {
    // '-' is a wildcard only in the mode position.
    if (p == '*' || p == '?' || p == c || (mode && p == '-')) return true;
    if (p == '#') return mode? "SCVQMXTA123456789".indexOf(c) >= 0 : "DFXLIJBNP".indexOf(c) >= 0;
    return false;
  }

  @Override
  public void close() {
    if (!isOpen) return;
    // The header is written while the resources are still open. An erased file skips this (see
    // erase).
    if (isOutput && !erased) update();
    if (io instanceof PipeResource) {
      io.close();
    }
    else {
      io.close();
      if (ioh != null && ioh != io) ioh.close();
    }
    if (hp != null && hp.isOpen) hp.close();
    if (ph != null) ph.close(this);
    isOpen = false;
    // a plain file keeps its resource (for getURL); a pipe or detached data is found again
    if (detached != 0 || io instanceof PipeResource) io = null;
    ioh = io;
  }

  /** Writes the header (and extended header) of an output file to the file. */
  public void update() {
    if (!isOpen || !isOutput) return;
    if (io instanceof PipeResource) {
      if (!headerWritten) writePipeHeader();
      return;
    }
    if (isNetStream()) return;
    // A size set with setSize that is larger than the data written is kept in the header.
    if (size * dbpe > dataSize) dataSize = size * dbpe;
    // PACKET and the time line keywords are put in before the keywords are repacked, so they land
    // in the extended header bytes.
    if (ph != null) putExt("PACKET", ph.getConfiguration(this));
    putTimeLineKeywords();
    keywordsInHeaderRep();
    byte[] ext = packExtendedHeader();
    extSize = ext.length;
    IOResource hr = (ioh != null)? ioh : io;
    if (extSize > 0) {
      // a file made detached after it was opened for input still holds its data
      double end = (detached != 0 && (ioh != io || !isInput))? HEADER_SIZE : dataStart + ((ph != null)? ph.dataToPacketOffset(this, dataSize) : dataSize);
      // Rounds up to a 512-byte block. For example, a data start of 512 and 1000 data bytes end at
      // 1512, giving block 3 (offset 1536).
      extStart = (int)((end + 511) / 512);
      hr.write(ext, 0, ext.length, extStart * 512L);
    }
    else {
      extStart = 0;
    }
    // The header is packed after the extended header is placed, so extStart and extSize in it are
    // the new values. It is written last, at offset 0.
    packHeader();
    hr.write(hb, 0, HEADER_SIZE, 0L);
    // a file shorter than its header and data would be reported short on input
    headerWritten = true;
  }

  private void writePipeHeader() {
    packHeader();
    ((PipeResource)io).writeHeader(hb);
    headerWritten = true;
  }

  /** Does nothing for data files: data is written through. */
  @Override
  public void flush() {
  }

  /** Marks the file as erased (no header is written on close) and deletes it. */
  public void erase (boolean deleteNow) {
    if (isOpen) {
      // The flag stops close from writing a header into a file that is about to be deleted. It is
      // reset so a later open and close behave as usual.
      erased = true;
      close();
      erased = false;
    }
    IOResource r = getResource();
    if (r != null) r.delete();
    if (detached != 0) {
      IOResource d = IOResource.getInstance(M, IOResource.UNKNOWN, getDetachName(), IOResource.DIR_INPUT, null);
      if (d != null) d.delete();
    }
  }

  /**
   * Drops any existing file of this name so a new header is created on the next open.
   * @param deleteNow delete the file now (else it is replaced when opened for output)
   */
  public void eraseFileName (boolean deleteNow) {
    if (deleteNow) erase(true);
    isInput = false;
  }

  //--------------------------------------------------------------------------
  // Header packing
  //--------------------------------------------------------------------------

  private boolean readHeader() {
    byte[] b = new byte[HEADER_SIZE];
    int n = io.read(b, 0, HEADER_SIZE, 0L);
    if (n < HEADER_SIZE) return false;
    hb = b;
    parseHeader(hb);
    // the extended header (not where it follows the data on a stream, such as an ftp:// file,
    // which could not go back to the data after it)
    keywords = new Keywords(this);
    keywords.init(null, 0, Data.getRep(headRep));
    // Both the start and the size must be nonzero. update writes 0 for both when there are no
    // keywords.
    if (extSize > 0 && extStart > 0 && (detached != 0 || !io.isStream())) {
      byte[] eb = new byte[extSize];
      int m = io.read(eb, 0, extSize, extStart * 512L);
      if (m > 0) keywords.init(eb, m, Data.getRep(headRep));
    }

    // Runs after the extended header is loaded, so a SUBRECORDS keyword replaces the at most 26
    // subrecords taken from the fixed header.
    loadLongSubRecords();
    // The packet handler is found after the keywords are read, because it is named by their PACKET
    // keyword.
    initPacketHandler();
    // the data size on disk holds the packet headers too: the element count is the data's (that
    // of the whole packets, and of a last packet not full)
    if (ph != null && dbpe > 0) {
      double whole = ph.packetToDataOffset(this, dataSize);
      size = (whole + Math.max(0, dataSize + 1 - ph.dataToPacketOffset(this, whole + 1))) / dbpe;
    }
    // Comes last, because it needs the time code, start, delta and dbpe that the steps above set.
    readTimeLineKeywords();
    headerWritten = true;
    return true;
  }

  /**
   * Keeps the time line of an output file in its keywords: TIMELINE (SD: dt, tolerance, then
   * offset/time pairs) for the default format, else the BLUE TC_* or the TIMETAG.* keywords.
   */
  private void putTimeLineKeywords() {
    if (timeLine == null || timeLine.getSize() <= 0 || dbpe <= 0) return;
    TimeLine t = timeLine;
    // deleteTimeLineKeywords clears timeLine on an output file, so the line is held in t and put
    // back before its keywords are made again.
    deleteTimeLineKeywords();
    timeLine = t;
    Map<String,Object> map;
    if (timeLine.format == TimeLine.Format.BLUE_HIGH_PRECISION) map = timeLine.toBlueTCKeywords(dbpe);
    else if (timeLine.format == TimeLine.Format.PLATINUM_HIGH_PRECISION) map = timeLine.toPlatinumKeywords(new Time(timeCode), getDelta(), dbpe);
    else {
      map = new LinkedHashMap<String,Object>();
      map.put("TIMELINE", timeLine.toData());
    }
    for (Map.Entry<String,Object> e : map.entrySet()) putExt(e.getKey(), e.getValue());
  }

  /** Takes the time line of an input file from its keywords (see putTimeLineKeywords). */
  private void readTimeLineKeywords() {
    timeLine = null;
    if (keywords == null || dbpe <= 0) return;
    // TIMELINE wins over the BLUE TC_* keywords, which win over the TIMETAG.* ones.
    Object o = keywords.get("TIMELINE");
    if (o instanceof Data) {
      makeTimeLine().fromData((Data)o, new Time(timeCode + getStart()));
      return;
    }
    TimeLine t = null;
    if (keywords.get("TCSAMPLE_1") != null) t = TimeLine.fromBlueTCKeywords(keywords, new Time(timeCode + getStart()), getDelta(), dbpe);
    else if (keywords.get("TIMETAG.TIME") != null) t = TimeLine.fromPlatinumKeywords(keywords, getDelta(), dbpe);
    if (t != null) timeLine = t;
  }

  /** Parses the fields of a 512-byte header. */
  private void parseHeader (byte[] b) {
    String version = str(b, 0, 4);
    if (!version.startsWith("BLUE")) M.warning("File " + getURL() + " has header version '" + version + "'");
    headRep = str(b, 4, 4);
    byte hr = Data.getRep(headRep);
    dataRep = str(b, 8, 4);
    detached = getL(b, 12, hr);
    protect  = getL(b, 16, hr);
    extStart = getL(b, 24, hr);
    extSize  = getL(b, 28, hr);
    dataStart = getD(b, 32, hr);
    dataSize = getD(b, 40, hr);
    type = getL(b, 48, hr);
    typeClass = type / 1000;
    String f = str(b, 52, 2);
    flagMask = getI(b, 54, hr);
    timeCode = getD(b, 56, hr);
    int keyLength = getL(b, 160, hr);
    mainKeys.clear();
    // A length of 0, a negative length or one past 92 bytes gives no main keywords at all.
    if (keyLength > 0 && keyLength <= KEYMAX) {
      String ks = new String(b, IKOFF, keyLength);
      for (String kv : ks.split("\0")) {
        int i = kv.indexOf('=');
        if (i > 0) mainKeys.put(kv.substring(0, i), kv.substring(i+1));
      }
    }
    if (detached != 0) detachExt = mainKeys.containsKey("DETACHED")? mainKeys.get("DETACHED") : "det";
    xstart = getD(b, 256, hr);
    xdelta = getD(b, 264, hr);
    xunits = getL(b, 272, hr);
    recs.clear();
    // Offset 276 holds the subrecord count for record types and the frame size otherwise. The two
    // layouts share the y fields at 280 to 296.
    if (typeClass >= 3) {
      int nsub = getL(b, 276, hr);
      ystart = getD(b, 280, hr);
      ydelta = getD(b, 288, hr);
      yunits = getL(b, 296, hr);
      recLength = getL(b, 300, hr);
      for (int i=0; i<Math.min(nsub, SUBREC_MAX); i++) {
        int o = SUBREC_OFF + i*8;
        recs.add(new SubRec(str(b, o, 4), str(b, o+4, 2), getI(b, o+6, hr) & 0xFFFF));
      }
      frameSize = 0;
    }
    else {
      frameSize = getL(b, 276, hr);
      ystart = getD(b, 280, hr);
      ydelta = getD(b, 288, hr);
      yunits = getL(b, 296, hr);
      recLength = 0;
    }
    // The format is set after the subrecords and record length are read, so the element sizes are
    // computed from them.
    setFormatChars(f);
    // The element count always follows the byte size in the header. For example, 4096 bytes with
    // dbpe 4 give 1024 elements.
    if (dbpe > 0) size = dataSize / dbpe;
  }

  /** Fills the header buffer from the fields. */
  private void packHeader() {
    byte[] b = new byte[HEADER_SIZE];
    byte hr = Data.getRep(headRep);
    putS(b, 0, 4, "BLUE");
    putS(b, 4, 4, headRep);
    putS(b, 8, 4, dataRep);
    putL(b, 12, detached, hr);
    putL(b, 16, protect, hr);
    putL(b, 20, (io instanceof PipeResource)? 1 : 0, hr);
    putL(b, 24, extStart, hr);
    putL(b, 28, extSize, hr);
    putD(b, 32, dataStart, hr);
    // On output with a packet handler, the data size is turned into bytes on disk, including the
    // packet headers. On input, dataSize was read from the header and already counts them.
    putD(b, 40, (ph != null && !isInput)? ph.dataToPacketOffset(this, dataSize) : dataSize, hr);  // the bytes on disk
    putL(b, 48, type, hr);
    putS(b, 52, 2, getFormat());
    putI(b, 54, flagMask, hr);
    putD(b, 56, timeCode, hr);
    // main keywords
    if (!mainKeys.containsKey("VER")) mainKeys.put("VER", "1.1");
    if (!mainKeys.containsKey("IO")) mainKeys.put("IO", "NeXtMidas");
    if (detached != 0) mainKeys.put("DETACHED", detachExt);
    else mainKeys.remove("DETACHED");
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String,String> e : mainKeys.entrySet()) {
      String kv = e.getKey() + "=" + e.getValue() + "\0";
      // Pairs go in map order, and writing stops at the first one that would pass 92 bytes. The
      // pairs after it stay in mainKeys but are not in this header.
      if (sb.length() + kv.length() > KEYMAX) break;
      sb.append(kv);
    }
    byte[] kb = sb.toString().getBytes();
    putL(b, 160, kb.length, hr);
    System.arraycopy(kb, 0, b, IKOFF, kb.length);
    putD(b, 256, xstart, hr);
    putD(b, 264, xdelta, hr);
    putL(b, 272, xunits, hr);
    putD(b, 280, ystart, hr);
    putD(b, 288, ydelta, hr);
    putL(b, 296, yunits, hr);
    if (isRecordBased()) {
      putL(b, 276, recs.size(), hr);
      putL(b, 300, recLength, hr);
      // The header holds at most 26 subrecords (304 + 26 * 8 = 512, the header end). The full list
      // goes to the SUBRECORDS keyword when needLongSubRecords says so.
      for (int i=0; i<Math.min(recs.size(), SUBREC_MAX); i++) {
        SubRec r = recs.get(i);
        int o = SUBREC_OFF + i*8;
        putS(b, o, 4, r.name);
        putS(b, o+4, 2, r.format);
        // Written as a signed 2-byte value and read back with & 0xFFFF, so offsets up to 65535
        // survive. For example, 40000 is stored as a negative short and read back as 40000.
        putI(b, o+6, (short)r.offset, hr);
      }
    }
    else {
      putL(b, 276, frameSize, hr);
    }
    hb = b;
  }

  /** Do the subrecords need the SUBRECORDS keyword (a long name or too many of them)? */
  private boolean needLongSubRecords() {
    if (recs.size() > SUBREC_MAX) return true;
    for (SubRec r : recs) if (r.name.length() > 4 || r.compType != null) return true;   // the header has no room for a TYPE
    return false;
  }

  private byte[] packExtendedHeader() {
    Keywords k = keywords;
    if (isRecordBased() && needLongSubRecords()) {
      StringBuilder sb = new StringBuilder();
      for (SubRec r : recs) {
        if (sb.length() > 0) sb.append(',');
        sb.append(r.name).append('|').append(r.format).append('|').append(r.offset);
        if (r.compType != null) sb.append('|').append(r.compType);
      }
      putExt("SUBRECORDS", sb.toString());
      // Taken again because putExt may have just created the keywords object.
      k = keywords;
    }
    else if (k != null && k.get("SUBRECORDS") != null) {
      k.delete("SUBRECORDS");
    }
    if (k == null || k.buf == null || k.size <= 0) return new byte[0];
    byte[] b = new byte[k.size];
    System.arraycopy(k.buf, 0, b, 0, k.size);
    return b;
  }

  private void loadLongSubRecords() {
    if (keywords == null) return;
    Object o = keywords.get("SUBRECORDS");
    if (o == null) return;
    recs.clear();
    for (String d : o.toString().split(",")) {
      String[] p = d.split("\\|");
      if (p.length >= 3) recs.add(new SubRec(p[0], p[1], Integer.parseInt(p[2].trim())));
      if (p.length >= 4) recs.get(recs.size() - 1).compType = p[3];
    }
  }

  /**
   * Changes the representation of the header (its numbers and the extended keywords) to rep
   * (IEEE, EEEI, ...); the header buffer is packed again and is written that way by update.
   */
  public void convertHeaderRep (String rep) {
    byte r = testRep(rep);
    // An unknown rep name leaves the header as it is.
    if (r == 0) return;
    headRep = repName(r);
    keywordsInHeaderRep();
    packHeader();
  }

  /** Packs the extended keywords again if they are not in the representation of the header. */
  private void keywordsInHeaderRep() {
    byte r = Data.getRep(headRep);
    if (keywords == null || keywords.getRep() == r) return;
    Keywords k = new Keywords(this);
    k.init(null, 0, r);
    // Only extended-scope keywords are rebuilt in the header rep. Main keywords are text in the
    // header block.
    for (Map.Entry<String,Object> e : keywords.getAll("EXT", false)) {
      Object v = e.getValue();
      k.add(e.getKey(), (v instanceof Data)? ((Data)v).copy() : v);
    }
    keywords = k;
  }

  //--------------------------------------------------------------------------
  // Byte packing helpers
  //--------------------------------------------------------------------------

  private static boolean big (byte rep) { return rep == 'I' || rep == 'C'; }

  static String repName (byte rep) {
    switch (rep) {
      case 'I': return "IEEE";
      case 'V': return "VAX";
      case 'C': return "CRAY";
      default:  return "EEEI";
    }
  }

  private static String str (byte[] b, int off, int len) {
    StringBuilder sb = new StringBuilder();
    for (int i=0; i<len; i++) {
      char c = (char)(b[off+i] & 0xFF);
      if (c == 0) break;
      sb.append(c);
    }
    return sb.toString().trim();
  }

  private static void putS (byte[] b, int off, int len, String s) {
    // Pads with spaces. str stops at a NUL and trims, so padded fields read back without the
    // spaces.
    for (int i=0; i<len; i++) b[off+i] = (byte)((s != null && i < s.length())? s.charAt(i) : ' ');
  }

  private static long getN (byte[] b, int off, int n, byte rep) {
    long v = 0;
    // Big-endian reps put the first byte highest. For example, bytes 01 02 read as 0x0102
    // big-endian and 0x0201 otherwise.
    if (big(rep)) for (int i=0; i<n; i++) v = (v << 8) | (b[off+i] & 0xFF);
    else for (int i=n-1; i>=0; i--) v = (v << 8) | (b[off+i] & 0xFF);
    return v;
  }

  private static void putN (byte[] b, int off, int n, long v, byte rep) {
    if (big(rep)) for (int i=n-1; i>=0; i--) { b[off+i] = (byte)v; v >>= 8; }
    else for (int i=0; i<n; i++) { b[off+i] = (byte)v; v >>= 8; }
  }

  private static int getL (byte[] b, int off, byte rep) { return (int)getN(b, off, 4, rep); }
  private static short getI (byte[] b, int off, byte rep) { return (short)getN(b, off, 2, rep); }
  private static double getD (byte[] b, int off, byte rep) { return Double.longBitsToDouble(getN(b, off, 8, rep)); }
  private static void putL (byte[] b, int off, int v, byte rep) { putN(b, off, 4, v, rep); }
  private static void putI (byte[] b, int off, short v, byte rep) { putN(b, off, 2, v, rep); }
  private static void putD (byte[] b, int off, double v, byte rep) { putN(b, off, 8, Double.doubleToLongBits(v), rep); }

  /** Swaps the bytes of n scalars of bps bytes each, in place. */
  private static void swap (byte[] b, int off, int n, int bps) {
    if (bps < 2) return;
    for (int i=0; i<n; i++, off+=bps) {
      // Reverses each scalar's bytes. For example, with bps 4, 01 02 03 04 becomes 04 03 02 01.
      for (int j=0, k=bps-1; j<k; j++, k--) {
        byte t = b[off+j]; b[off+j] = b[off+k]; b[off+k] = t;
      }
    }
  }

  /** Turns n scalars of the data type from one rep into another, in place: VAX F and D floats
   *  through their VAX forms (VAX integers are little endian), others by swapping their bytes. */
  private void toRep (byte[] b, int off, int n, byte from, byte to) {
    boolean vax = (from == Data.VAX || to == Data.VAX);
    // VAX floats differ from IEEE in more than byte order, so F and D values are unpacked and
    // packed again. Other types only swap bytes when the two reps differ in endianness.
    if (vax && dataType == 'F') for (int i=0; i<n; i++, off+=4) Convert.packF(b, off, Convert.unpackF(b, off, from), to);
    else if (vax && dataType == 'D') for (int i=0; i<n; i++, off+=8) Convert.packD(b, off, Convert.unpackD(b, off, from), to);
    else if (big(from) != big(to)) swap(b, off, n, bps);
  }

  /**
   * Returns the byte rep of a rep name (IEEE, EEEI, VAX, CRAY), or 0 for an unknown name.
   */
  public static byte testRep (String rep) {
    if (rep == null) return 0;
    String r = rep.trim().toUpperCase();
    // The byte is the name's first letter. NATIVE gives this machine's rep, and any other name
    // gives 0.
    if (r.equals("IEEE") || r.equals("EEEI") || r.equals("VAX") || r.equals("CRAY")) return (byte)r.charAt(0);
    if (r.equals("NATIVE")) return Data.NATIVE_REP;
    return 0;
  }

  //--------------------------------------------------------------------------
  // Type and format
  //--------------------------------------------------------------------------

  /** Sets mode and type from a 2-character format and recomputes the sizes. */
  private void setFormatChars (String f) {
    // A null or short format falls back to SF.
    if (f == null || f.length() < 2) f = "SF";
    dataMode = (byte)Character.toUpperCase(f.charAt(0));
    dataType = (byte)Character.toUpperCase(f.charAt(1));
    setInternalSizes();
  }

  /** Recomputes the element sizes from the format, frame size and record length. */
  private void setInternalSizes() {
    // A record file has one byte per scalar and one record per element, so dbpe equals the record
    // length. A missing record length is taken from the furthest subrecord end.
    if (isRecordFormat() || (typeClass >= 3 && !recs.isEmpty())) {
      spa = 1; bps = 1; bpa = 1;
      if (recLength <= 0) recLength = computeRecLength();
      ape = Math.max(recLength, 0);
      dbpe = recLength;
      return;
    }
    if (Data.isString(dataType)) {
      bps = 1;
      spa = Math.max(1, Data.getSPA((char)dataMode) * Data.getBPS((char)dataType));
    }
    else {
      bps = Math.abs(Data.getBPS((char)dataType));
      if (bps == 0) bps = 1;
      spa = Math.max(1, Data.getSPA((char)dataMode));
    }
    bpa = spa * bps;
    // Only a type 2000 file with a frame size packs several atoms into an element (one frame).
    // Otherwise an element is one atom.
    ape = (typeClass == 2 && frameSize > 0)? frameSize : 1;
    int bits = (dataType == 'P')? 1 : (dataType == 'N')? 4 : 0;
    // Packed types count bits per scalar: 'P' uses 1 and 'N' uses 4. For example, 'P' data with
    // spa 1 and a 1024-element frame gives dbpe 1024 * 1 * 1 / 8 = 128. Other types give dbpe =
    // ape * spa * bps; for example, spa 2, bps 4 and frame 1024 give 8192.
    dbpe = (bits > 0)? ape * spa * bits / 8.0 : (double)ape * bpa;
  }

  private boolean isRecordFormat() {
    return dataMode == 'N' && dataType == 'H';
  }

  private int computeRecLength() {
    int len = 0;
    for (SubRec r : recs) len = Math.max(len, r.offset + r.bytes());
    return len;
  }

  @Override
  public int getType() { return type; }

  /** Sets the type (1000, 2000, 3000, ...). */
  public void setType (int type) {
    this.type = type;
    int oldClass = typeClass;
    typeClass = type / 1000;
    // Entering the record classes with no subrecords turns the format into NH. Leaving them with
    // exactly one subrecord takes that subrecord's format and removes it; for example, a 3000 file
    // with one SD subrecord becomes SD data.
    if (typeClass >= 3 && oldClass < 3 && recs.isEmpty()) setFormatChars("NH");
    else if (typeClass < 3 && oldClass >= 3 && recs.size() == 1) setFormatChars(recs.remove(0).format);
    else setInternalSizes();
  }

  /** Returns the type class (type/1000). */
  @Override
  public int getTypeCodeClass() { return typeClass; }

  /** Is the file made of records (types 3000 and above)? */
  public boolean isRecordBased() { return typeClass >= 3 || isRecordFormat(); }

  @Override
  public String getFormat() { return "" + (char)dataMode + (char)dataType; }

  /** Sets the format (such as "SF", "CI", "NH"). */
  public void setFormat (String format) {
    if (format == null || format.length() != 2) throw new MidasException("Illegal data format: " + format);
    setFormatChars(format);
    recountOpenOutput();
  }

  /** An open output file's element count follows its data size when its format or frame changes. */
  private void recountOpenOutput() { if (isOpen && isOutput) size = (dbpe > 0)? dataSize / dbpe : 0; }

  /** Returns the format mode character. */
  public byte getFormatMode() { return dataMode; }

  /** Sets the format mode character. */
  public void setFormatMode (byte mode) { dataMode = (byte)Character.toUpperCase((char)mode); setInternalSizes(); recountOpenOutput(); }

  /** Returns the format type character. */
  public byte getFormatType() { return dataType; }

  /** Sets the format type character. */
  public void setFormatType (byte t) { dataType = (byte)Character.toUpperCase((char)t); setInternalSizes(); recountOpenOutput(); }

  /** Sets the format type character. */
  public void setFormatType (char t) { setFormatType((byte)t); }

  /** Returns the bytes per element. */
  public double getBPE() { return dbpe; }

  /** Returns the scalars per atom. */
  public int getSPA() { return spa; }

  /** Returns the representation of the data. */
  public String getDataRep() { return dataRep; }

  /** Sets the representation of the data (IEEE, EEEI or VAX) of an output file. */
  public void setDataRep (String rep) {
    byte r = testRep(rep);
    if (r == 0) throw new MidasException("Illegal data rep: " + rep);
    dataRep = repName(r);
  }

  /** Returns the representation of the header. */
  public String getHeadRep() { return headRep; }

  /** Returns the mode: the scalars per element of the format (S 1, C 2, V 3 ...). */
  @Override
  public int getMode() { return spa; }

  //--------------------------------------------------------------------------
  // Sizes and positions
  //--------------------------------------------------------------------------

  /** Returns the size in elements. */
  @Override
  public double getSize() {
    if (io instanceof PipeResource) return size;
    return size;
  }

  /** Sets the size in elements. */
  public void setSize (double size) {
    this.size = size;
    // Only an output file turns the element count into bytes. For input, the byte size stays what
    // the header gave.
    if (isOutput) dataSize = size * dbpe;
  }

  /** Sets the size in elements. */
  public void setSize (int size) { setSize((double)size); }

  /** Returns the data size in bytes. */
  public double getDataSize() { return dataSize; }

  /** Sets the data size in bytes. */
  public void setDataSize (double bytes) {
    dataSize = bytes;
    if (dbpe > 0) size = bytes / dbpe;
  }

  /** Sets the data size in bytes. */
  public void setDataSize (int bytes) { setDataSize((double)bytes); }

  /** Returns the byte offset of the data in the data file. */
  public double getDataStart() { return dataStart; }

  /** Sets the byte offset of the data. */
  public void setDataStart (double start) { dataStart = start; }

  /** Sets the byte offset of the data. */
  public void setDataStart (int start) { dataStart = start; }

  /** Returns the current position in elements. */
  @Override
  public double seek() {
    return (dbpe > 0)? pos / dbpe : 0;
  }

  /** Returns the current position in elements. */
  public double getOffset() { return seek(); }

  /** Moves to an element; returns 1 on success, else -1. */
  @Override
  public int seek (double elem) {
    if (elem < 0) return -1;
    // pos is in bytes and may be fractional for packed data.
    pos = elem * dbpe;
    // A closed file only keeps the position.
    if (io == null) return 1;
    if (io instanceof PipeResource) {
      return 1;
    }
    io.seek((long)(dataStart + pos));
    if (ph != null) ph.seek(this, pos);
    return 1;
  }

  /** Moves to an element; returns 1 on success, else -1. */
  @Override
  public int seek (long elem) { return seek((double)elem); }

  /** Moves to an element; returns 1 on success, else -1. */
  @Override
  public int seek (int elem) { return seek((double)elem); }

  /** Returns the number of elements available to read from the current position. */
  @Override
  public double avail() {
    if (io instanceof PipeResource) return (dbpe > 0)? Math.floor(io.avail() / dbpe) : 0;
    return Math.max(0, size - seek());
  }

  /**
   * Returns how many elements (up to n) can be handled now: for a pipe, those available to read
   * or the free space to write; for a file, n (output) or those left to read.
   */
  public int processReady (int n) {
    if (io instanceof PipeResource) {
      PipeResource pr = (PipeResource)io;
      if (pr.pipe == null || dbpe <= 0) return 0;
      // For a writing pipe, the free space is its size minus the bytes the slowest outlet has not
      // read yet. For example, size 131072, inPtr 100000 and minOutPtr 60000 leave 91072 bytes, or
      // 11384 elements of 8 bytes.
      double bytes = isOutput? pr.pipe.getSize() - (pr.pipe.inPtr - pr.pipe.minOutPtr()) : pr.pipe.avail(pr.outlet);
      return (int)Math.max(0, Math.floor(bytes / dbpe));
    }
    if (isOutput) return Integer.MAX_VALUE;
    return (int)Math.max(0, Math.min(Integer.MAX_VALUE, avail()));
  }

  /** Sets the consumption length (elements). */
  public void setConsLength (int n) { consLength = n; }

  /** Returns the consumption length (elements). */
  public int getConsLength() { return consLength; }

  /** Sets the transfer length (elements). */
  public void setXferLength (int n) { xferLength = n; }

  //--------------------------------------------------------------------------
  // Data buffers, read and write
  //--------------------------------------------------------------------------

  /** Returns a buffer for n elements in the format of the file. */
  @Override
  public Data getDataBuffer (int n) {
    if (isRecordBased()) {
      Data d = new Data("SB", n);
      // At least one byte per record, so a record file with no length still gets a usable buffer.
      d.setRecLength(Math.max(1, recLength));
      d.size = n;
      return d;
    }
    return getDataBuffer(n, dataType);
  }

  /** Returns a buffer for n elements in the mode (and frame size) of the file with another type. */
  public Data getDataBuffer (int n, byte type) {
    Data d = new Data("" + (char)dataMode + (char)type, n);
    // One element of the buffer spans a whole frame, so its element count matches the file's.
    if (ape > 1) {
      d.ape = ape;
      d.bpe = ape * d.bpa;
      d.setSize(n);
    }
    return d;
  }

  /** Returns a buffer for n elements with another type. */
  public Data getDataBuffer (int n, char type) { return getDataBuffer(n, (byte)type); }

  /**
   * Reads data.size elements, or the transfer length when one is set (setXferLength). With a
   * consumption length below that (setConsLength), the position then moves on by only that many
   * elements, so the next read overlaps this one; a short read (end of data) consumes all it read.
   * From a pipe, a read with a transfer length waits for the whole transfer.
   */
  public int read (Data data) {
    int n = (xferLength > 0)? xferLength : fileElements(data, data.size);
    boolean overlap = consLength > 0 && consLength < n;
    if (!overlap && !(io instanceof PipeResource && xferLength > 0)) return readSome(data, n);
    if (io instanceof PipeResource) {
      // a pipe waits for a whole transfer, then steps its read pointer back by the overlap
      PipeResource pr = (PipeResource)io;
      // No header from the writer yet means no data can be read.
      if (!syncPipeHeader()) return 0;
      if (pr.pipe == null) return read(data, n);
      synchronized (pr.pipe) {
        if (io.avail() < n * dbpe && io.isStreaming()) return 0;
        int got = readSome(data, n);
        if (got == n && overlap) {
          // Steps the pipe's read pointer back by the overlap. For example, with n = 1024 and
          // consLength = 256, 768 elements are given back, so the next read starts 256 elements
          // after this one.
          pr.seek(pr.seek() - (long)((n - consLength) * dbpe));
          pos -= (n - consLength) * dbpe;
        }
        return got;
      }
    }
    double start = seek();
    int got = read(data, n);
    // The file form of the overlap: for a full read of 1024 with consLength 256, the next read
    // starts at start + 256. A short read leaves the position at its end.
    if (got == n) seek(start + consLength);
    return got;
  }

  /** Reads n elements at an element offset. */
  public int read (Data data, double offset, int n) {
    seek(offset);
    return readSome(data, n);
  }

  /**
   * Reads n elements at the current position into data, as readSome does, but a pipe still being
   * written that holds two such reads gives all n or none yet, so a short read is the end of the
   * data (a larger read takes what the pipe holds, as the writer can not fill it in one pass).
   */
  @Override
  public int read (Data data, int n) {
    if (io instanceof PipeResource && isOpen && n > 0) {
      PipeResource pr = (PipeResource)io;
      if (!syncPipeHeader()) return 0;
      // A read that fits twice into the pipe waits until all n elements are there. For example, a
      // 131072-byte pipe with dbpe 4 waits for reads of up to 16384 elements. A larger read falls
      // through and takes what is present.
      if (pr.pipe != null && 2 * n * dbpe <= pr.pipe.getSize() && !pr.pipe.isReady(pr.outlet, (int)Math.ceil(n * dbpe))) return 0;
    }
    return readSome(data, n);
  }

  /**
   * Reads n elements at the current position into data, converting to the type of data when it
   * differs from that of the file. A pipe gives the elements it holds, up to n. Returns the number
   * of elements read, 0 when a pipe has none yet, or -1 at the end of the file.
   */
  private int readSome (Data data, int n) {
    if (!isOpen || n <= 0) return (n == 0)? 0 : -1;
    if (io instanceof PipeResource) {
      // a pipe gives what it holds, up to n elements, without waiting for more
      if (!syncPipeHeader()) return 0;
      double have = (dbpe > 0)? Math.floor(io.avail() / dbpe) : 0;
      // An empty pipe gives 0 while its writer is still streaming and -1 once it has stopped.
      if (have < 1) return io.isStreaming()? 0 : -1;
      n = (int)Math.min(n, have);
    }
    else {
      double left = size - seek();
      // Fewer than one element left means the end of the data.
      if (left < 1) return -1;
      n = (int)Math.min(n, Math.floor(left));
    }
    int nbytes = (int)Math.ceil(n * dbpe);
    // Packed 'P' and 'N' data always goes through a conversion buffer, even when the types match,
    // because its elements do not fill whole bytes.
    boolean same = isRecordBased() || (data.type == dataType && !(dataType == 'P' || dataType == 'N'));
    byte[] raw;
    int roff;
    if (same) {
      // Grows the caller's buffer in whole data elements, rounding up. For example, 10 bytes with
      // bpe 4 need 3 elements. A buffer that already holds more than this keeps its size.
      if (data.buf == null || data.buf.length < data.boff + nbytes) data.setSize(Math.max((nbytes + data.bpe - 1) / data.bpe, data.size));
      raw = data.buf; roff = data.boff;
    }
    else {
      raw = new byte[nbytes]; roff = 0;
    }
    int got = readBytes(raw, roff, nbytes);
    // A network stream with nothing received reports 0 (try again) rather than the end of the
    // data.
    if (got <= 0) return (got == 0 || isNetStream())? 0 : -1;
    int ngot = (int)Math.min(n, Math.floor(got / dbpe));
    byte drep = Data.getRep(dataRep);
    if (same) {
      // Byte reordering is done in place in the caller's buffer. It is only applied to numeric
      // scalars, never to record bytes or strings.
      if (drep != Data.NATIVE_REP && !isRecordBased() && !Data.isString(dataType)) toRep(raw, roff, ngot*ape*spa, drep, Data.NATIVE_REP);
      data.rep = Data.NATIVE_REP;
      if (data.size < ngot) data.size = ngot;
    }
    else {
      Data src = new Data(raw, 0, got, dataType, spa);
      src.rep = drep;
      if (data.size < ngot) data.setSize(ngot);
      data.rep = Data.NATIVE_REP;
      int ns = ngot * ape * Math.min(spa, Math.max(1, data.spa));
      int ds = Math.max(1, data.spa), ss = spa;
      // When the scalars per atom match, the values are copied one to one. When both types are in
      // the integer set, they go through getX/setX instead of doubles.
      if (ds == ss) {
        int total = ngot * ape * spa;
        boolean ints = "XLIJB".indexOf(data.type) >= 0 && "XLIJB".indexOf(dataType) >= 0;
        for (int i=0; i<total; i++) {
          if (ints) data.setX(i, src.getX(i));
          else data.setD(i, src.getD(i));
        }
      }
      else {
        // different scalars per atom: copy the first scalars of each atom, zero the rest
        int atoms = ngot * ape;
        for (int a=0; a<atoms; a++) {
          for (int s=0; s<ds; s++) data.setD(a*ds+s, (s < ss)? src.getD(a*ss+s) : 0.0);
        }
        if (ns < 0) ns = 0;
      }
    }
    return ngot;
  }

  /** Reads bytes at the current position, advancing it; returns the count or -1 at the end. */
  private int readBytes (byte[] buf, int off, int nbytes) {
    int got;
    if (io instanceof PipeResource) {
      got = io.read(buf, off, nbytes);
    }
    else if (ph != null) {
      got = ph.read(this, buf, off, nbytes, 0L);
    }
    else {
      got = io.read(buf, off, nbytes, (long)(dataStart + pos));
    }
    if (got > 0) pos += got;
    return got;
  }

  /**
   * Reads bytes at the current position. Returns the number read, 0 when a stream has none ready,
   * or -1 at the end of the file.
   */
  @Override
  public int read (byte[] buf, int off, int bytes) {
    if (!isOpen) return -1;
    if (!(io instanceof PipeResource)) {
      double left = dataSize - pos;
      // A size set past the data written lets reads go up to that size.
      if (size * dbpe > dataSize) left = size * dbpe - pos;
      if (left <= 0) return -1;
      bytes = (int)Math.min(bytes, left);
    }
    else {
      if (!syncPipeHeader()) return 0;
      long have = io.avail();
      if (have <= 0) return io.isStreaming()? 0 : -1;
      bytes = (int)Math.min(bytes, have);
    }
    return readBytes(buf, off, bytes);
  }

  /** Reads bytes into native memory at the current position. */
  @Override
  public int read (long lbuf, int off, int bytes) {
    byte[] b = new byte[bytes];
    int n = read(b, 0, bytes);
    if (n > 0) Native.ja2p(b, 0, lbuf, off, n);
    return n;
  }

  /**
   * Writes the elements data holds: data.size, or as many file elements (frames) as its atoms
   * fill when its frame size differs from that of the file.
   */
  public int write (Data data) { return write(data, fileElements(data, data.size)); }

  /** Returns the number of file elements held by n elements of data. */
  private int fileElements (Data data, int n) {
    if (isRecordBased() || ape <= 0 || data.ape == ape) return n;
    // Counts file elements from data atoms in long arithmetic so the product cannot overflow. For
    // example, 2048 samples of ape 1 into a 1024-element frame give 2 frames.
    return (int)(((long)n * Math.max(1, data.ape)) / ape);
  }

  /** Writes n elements at an element offset. */
  public int write (Data data, double offset, int n) {
    seek(offset);
    return write(data, n);
  }

  /**
   * Writes n elements from data at the current position, converting from the type of data when
   * it differs from that of the file. Returns the number of elements written.
   */
  public int write (Data data, int n) {
    if (!isOpen || !isOutput || n <= 0) return 0;
    // Rounded up to whole bytes. For example, 10 elements of 1-bit data (dbpe 0.125) need 2 bytes.
    int nbytes = (int)Math.ceil(n * dbpe);
    byte drep = Data.getRep(dataRep);
    byte[] raw;
    int roff;
    boolean same = isRecordBased() || (data.type == dataType && !(dataType == 'P' || dataType == 'N'));
    // The buffer is written as it is when no byte reordering is needed: the reps match, or the
    // data is records, strings or single bytes. A buffer shorter than nbytes is copied into a
    // zero-filled array of full length.
    if (same && (data.rep == drep || isRecordBased() || Data.isString(dataType) || bps < 2)) {
      raw = data.buf; roff = data.boff;
      if (raw.length < roff + nbytes) {
        byte[] t = new byte[nbytes];
        System.arraycopy(raw, roff, t, 0, Math.max(0, raw.length - roff));
        raw = t; roff = 0;
      }
    }
    else if (same) {
      raw = new byte[nbytes]; roff = 0;
      System.arraycopy(data.buf, data.boff, raw, 0, Math.min(nbytes, data.buf.length - data.boff));
      // Same type but a different rep: the copy is turned into the file's data rep, so the
      // caller's buffer is left unchanged.
      toRep(raw, 0, n*ape*spa, data.rep, drep);
    }
    else {
      raw = new byte[nbytes]; roff = 0;
      Data dst = new Data(raw, 0, nbytes, dataType, spa);
      dst.rep = drep;
      int ds = Math.max(1, data.spa), ss = spa;
      int atoms = n * ape;
      boolean ints = "XLIJB".indexOf(data.type) >= 0 && "XLIJB".indexOf(dataType) >= 0;
      for (int a=0; a<atoms; a++) {
        for (int s=0; s<ss; s++) {
          // File atoms with more scalars than the data's get zeros in the extra scalars. Data
          // scalars past the file's count are dropped.
          if (s >= ds) { dst.setD(a*ss+s, 0.0); continue; }
          int i = a*ds+s;
          if (ints) dst.setX(a*ss+s, data.getX(i));
          else dst.setD(a*ss+s, data.getD(i));
        }
      }
    }
    int w = writeBytes(raw, roff, nbytes, n * dbpe);
    // The return value counts whole elements written. A partial write of a frame or record does
    // not count that element.
    return (w <= 0)? w : (int)Math.floor(Math.min(w, n * dbpe) / dbpe);
  }

  /** Writes nbytes holding bytes of data (less than nbytes when the last byte is part filled with bits). */
  private int writeBytes (byte[] buf, int off, int nbytes, double bytes) {
    int w;
    if (io instanceof PipeResource) {
      if (!headerWritten) writePipeHeader();
      w = io.write(buf, off, nbytes);
    }
    else if (ph != null) {
      w = ph.write(this, buf, off, nbytes, 0L);
    }
    else {
      w = io.write(buf, off, nbytes, (long)(dataStart + pos));
    }
    if (w > 0) {
      // On a full write, pos moves by the exact (possibly fractional) byte count of the elements
      // rather than by the rounded-up nbytes. This keeps pos / dbpe equal to the element count for
      // packed bit and nibble formats.
      pos += (w == nbytes)? bytes : w;
      double s = (dbpe > 0)? pos / dbpe : 0;
      // Writing past the end grows both the byte size and the element count. Writing inside the
      // data can only raise the element count.
      if (pos > dataSize) { dataSize = pos; size = s; }     // data written past the end give the size
      else if (s > size) size = s;
    }
    return w;
  }

  /** Writes bytes at the current position; returns the number written. */
  @Override
  public int write (byte[] buf, int off, int bytes) {
    if (!isOpen || !isOutput) return -1;
    return writeBytes(buf, off, bytes, bytes);
  }

  /** Writes bytes from native memory at the current position. */
  @Override
  public int write (long lbuf, int off, int bytes) {
    byte[] b = new byte[bytes];
    Native.p2ja(lbuf, off, b, 0, bytes);
    return write(b, 0, bytes);
  }

  //--------------------------------------------------------------------------
  // Axes
  //--------------------------------------------------------------------------

  @Override
  @KeyObjectNames("XS")
  public double getXStart() { return xstart; }
  public void setXStart (double v) { xstart = v; }
  public void setXStart (int v) { xstart = v; }
  @Override
  @KeyObjectNames("XD")
  public double getXDelta() { return xdelta; }
  public void setXDelta (double v) { xdelta = v; if (timeLine != null && dbpe > 0) timeLine.setDelta(getDelta() / dbpe); }
  @Override
  public int getXUnits() { return xunits; }
  public void setXUnits (int v) { xunits = v; }
  /** Sets the x units by name or number. */
  public void setXUnits (String v) { xunits = getUnitsID(v); }
  @Override
  @KeyObjectNames("YS")
  public double getYStart() { return ystart; }
  public void setYStart (double v) { ystart = v; }
  @Override
  @KeyObjectNames("YD")
  public double getYDelta() { return ydelta; }
  public void setYDelta (double v) { ydelta = v; }
  @Override
  public int getYUnits() { return yunits; }
  public void setYUnits (int v) { yunits = v; }
  /** Sets the y units by name or number. */
  public void setYUnits (String v) { yunits = getUnitsID(v); }

  /** Returns the frame size (elements per frame) of a type 2000 file, else 0. */
  @Override
  public int getXFrame() { return (typeClass == 2)? frameSize : 0; }
  @Override
  public int getYFrame() { return 0; }

  /** Returns the frame size of a type 2000 file. */
  @KeyObjectNames("FS")
  public int getFrameSize() { return frameSize; }

  /** Sets the frame size (a value above 0 makes a framed file of type 2000). */
  public void setFrameSize (int n) {
    frameSize = Math.max(0, n);
    // A frame size turns a 1000-class type into the same subtype of 2000. For example, 1001
    // becomes 2001.
    if (frameSize > 0 && typeClass < 2) { type = 2000 + (type % 1000); typeClass = 2; }
    setInternalSizes();
    recountOpenOutput();
  }

  /** Sets the frame size used to read the file: 0 reads a framed file as 1-D samples. */
  public void setFS (int n) {
    if (n <= 0) {
      // With no frame size, a framed file reads as single samples. The count follows from the
      // bytes; for example, 4096 bytes of frames of 1024 with dbpe 4 go from 1 to 1024 elements.
      if (typeClass == 2) { frameSize = 0; ape = 1; setInternalSizes(); size = (dbpe > 0)? dataSize / dbpe : 0; }
    }
    else {
      setFrameSize(n);
      size = (dbpe > 0)? dataSize / dbpe : 0;
    }
  }

  /** Sets the frame size used to read or write the data as {@link #setFS(int)} does; the header keeps its frame size. */
  public void setDFS (int n) { int fs = frameSize; setFS(n); frameSize = fs; }

  /** Returns the subsize: the frame size (type 2000), the number of subrecords (record files), else 1. */
  public int getSubSize() {
    if (isRecordBased()) return recs.size();
    if (typeClass == 2) return Math.max(1, frameSize);
    return 1;
  }

  /** Sets the subsize (the frame size of a type 2000 file). */
  public void setSubSize (int n) { setFrameSize(n); }

  /** Returns the start of the element axis (x for 1-D or record files, y for framed files). */
  @Override
  public double getStart() { return (typeClass == 2 && frameSize > 0)? ystart : xstart; }
  /** Sets the start of the element axis. */
  public void setStart (double v) { if (typeClass == 2 && frameSize > 0) ystart = v; else xstart = v; }
  /** Returns the delta of the element axis. */
  @Override
  public double getDelta() { return (typeClass == 2 && frameSize > 0)? ydelta : xdelta; }
  /** Sets the delta of the element axis. */
  public void setDelta (double v) { if (typeClass == 2 && frameSize > 0) ydelta = v; else xdelta = v; }
  /** Sets the delta of the element axis. */
  public void setDelta (Double v) { if (v != null) setDelta(v.doubleValue()); }
  /** Returns the units of the element axis. */
  @Override
  public int getUnits() { return (typeClass == 2 && frameSize > 0)? yunits : xunits; }
  /** Sets the units of the element axis. */
  public void setUnits (int v) { if (typeClass == 2 && frameSize > 0) yunits = v; else xunits = v; }

  /** Returns the Nyquist frequency (1/(2*xdelta)). */
  public double getNyquist() { return 0.5 / xdelta; }

  /**
   * Returns the element index of an abscissa value.
   * @param value the value
   * @param axis  1 for x, 2 for y, 3 for time (J1950 seconds)
   * @param mode  1 floor, 2 ceiling, 3 nearest, else the exact (fractional) index
   */
  public double getIndex (double value, int axis, int mode) {
    double idx;
    if (axis == 3) {
      // A time line maps time to a byte offset, so the offset is divided by dbpe to give elements.
      idx = (timeLine != null && timeLine.getSize() > 0 && dbpe > 0)?
          timeLine.getOffsetAt(value) / dbpe : (value - timeCode - getStart()) / getDelta();
    }
    else if (axis == 2) idx = (value - ystart) / ydelta;
    else idx = (value - xstart) / xdelta;
    switch (mode) {
      case 1: return Math.floor(idx);
      case 2: return Math.ceil(idx);
      case 3: return Math.rint(idx);
      default: return idx;
    }
  }

  /** Returns the (fractional) element index of a value of the element axis. */
  public double getIndexAt (double value) { return (value - getStart()) / getDelta(); }

  //--------------------------------------------------------------------------
  // Time
  //--------------------------------------------------------------------------

  /** Returns the time code (J1950 seconds of the start of the file). */
  public double getTimeCode() { return timeCode; }

  /** Sets the time code. */
  public void setTimeCode (double tc) { timeCode = tc; }

  /** Returns the time of the start of the file (time code plus start). */
  public Time getTime() { return new Time(timeCode + getStart()); }

  /** Sets the time of the start of the file. */
  public void setTime (Time t) { timeCode = t.getSec() - getStart(); }

  /** Returns the time (J1950 seconds) at an element offset. */
  @Override
  public double getTimeAt (double offset) {
    if (timeLine != null && timeLine.getSize() > 0 && dbpe > 0) return timeLine.getTimeAt(offset * dbpe);
    return timeCode + getStart() + offset * getDelta();
  }

  /** Returns the time at an element offset, in t if not null. */
  public Time getTimeAt (double offset, Time t) {
    if (timeLine != null && timeLine.getSize() > 0 && dbpe > 0) return timeLine.getTimeAt(offset * dbpe, t);
    return new Time(getTimeAt(offset));
  }

  /** Returns the time at the current position. */
  public Time getTimeAtCurrent() { return getTimeAt(seek(), null); }

  /** Returns the time at the start of the file. */
  public Time getTimeAtStart() { return getTimeAt(0.0, null); }

  /** Returns the time line of the file, or null if it has none. */
  public TimeLine getTimeLineHandler() { return timeLine; }

  private TimeLine makeTimeLine() {
    if (timeLine == null) {
      double dt = (dbpe > 0)? getDelta() / dbpe : getDelta();
      timeLine = new TimeLine(dt);
    }
    return timeLine;
  }

  /** Starts a new time line from the settings of another data file. */
  public void newTimeLineFromDF (DataFile src) {
    timeLine = null;
    if (src == null) return;
    makeTimeLine();
    if (src.timeLine != null) {
      sourceTimeLineFormat = src.timeLine.format;
      sourceTimeLineTolr = src.timeLine.getTolerance();
    }
    // A time code already set is kept.
    if (timeCode == 0) timeCode = src.timeCode;
  }

  /** Sets the format of the time line. */
  public void setTimeLineFormat (TimeLine.Format format) {
    makeTimeLine().format = format;
  }

  /** Sets the tolerance of the time line. */
  public void setTimeLineTolerance (double tolr) { makeTimeLine().setTolerance(tolr); }

  /** Returns the tolerance of the time line. */
  public double getTimeLineTolerance() { return (timeLine == null)? TimeLine.DEF_TOLERANCE : timeLine.getTolerance(); }

  /** Sets the time at an element offset. */
  public boolean setTimeAt (double offset, Time t, TimeLine.NotifyInvalidEntry notify) {
    return makeTimeLine().setTimeAt(offset, dbpe, t, notify);
  }

  /** Sets the time (J1950 seconds) at the current position. */
  public boolean setTimeAt (double time) {
    return setTimeAt(seek(), new Time(time), TimeLine.NotifyInvalidEntry.WARNING);
  }

  /** Sets the time at the current position. */
  public boolean setTimeAt (Time t, TimeLine.NotifyInvalidEntry notify) {
    return setTimeAt(seek(), t, notify);
  }

  /** Is automatic time line correction enabled (qualifier AUTOCORRECT)? */
  public boolean isAutoCorrectEnabled() {
    Object o = getQualifier("AUTOCORRECT");
    return o != null && Convert2.o2bool(o);
  }

  /** Removes the time line keywords (and the time line they give a file written here, not a pipe). */
  public void deleteTimeLineKeywords() {
    // A pipe keeps its time line. Only a file being written drops it along with its keywords.
    if (isOutput && !(io instanceof PipeResource)) timeLine = null;
    Keywords k = keywords;
    if (k == null) return;
    for (String name : keywordNames(k)) {
      if (TimeLine.TIMELINE_KEYWORD_PATTERN.matcher(name).matches()) k.delete(name);
    }
  }

  /** Removes all keywords but the time line keywords. */
  public void deleteNonTimeLineKeywords() {
    Keywords k = keywords;
    if (k == null) return;
    for (String name : keywordNames(k)) {
      if (!TimeLine.TIMELINE_KEYWORD_PATTERN.matcher(name).matches()) k.delete(name);
    }
  }

  private static List<String> keywordNames (Keywords k) {
    List<String> names = new ArrayList<String>();
    // Names are gathered into a list first, so keywords can be deleted without disturbing the
    // scan. Repeated names appear once.
    for (String n : k.getKeys("EXT", "")) if (!names.contains(n)) names.add(n);
    return names;
  }

  //--------------------------------------------------------------------------
  // Keywords and other header settings
  //--------------------------------------------------------------------------

  /** Returns the keywords of the file (created empty when the file has none). */
  public Keywords getKeywordsObject() {
    if (keywords == null) {
      keywords = new Keywords(this);
      keywords.init(null, 0, Data.NATIVE_REP);
    }
    return keywords;
  }

  /** Returns the value of a keyword, or null. */
  public Object getKeyWord (String name) {
    return (keywords == null)? null : keywords.get(name);
  }

  /** Returns the main header keywords (NAME=VALUE pairs held in the header block); the map is
   *  the one the keywords of the file change. */
  public Map<String,String> getMainKeywords() { return mainKeys; }

  /**
   * Copies settings of another file into this one: a '|' list of TIMECODE, KEYWORDS, XSTART,
   * XDELTA, XUNITS, YSTART, YDELTA, YUNITS or ALL.
   */
  public void propagate (DataFile src, String what) {
    if (src == null) return;
    for (String w : what.toUpperCase().split("[|,]")) {
      switch (w.trim()) {
        case "ALL":
          timeCode = src.timeCode; xstart = src.xstart; xdelta = src.xdelta; xunits = src.xunits;
          ystart = src.ystart; ydelta = src.ydelta; yunits = src.yunits;
          if (src.keywords != null) copyKeywords(src.keywords, getKeywordsObject(), false);
          break;
        case "TIMECODE": case "TC": timeCode = src.timeCode; break;
        case "KEYWORDS": case "KEYS":
          if (src.keywords != null) copyKeywords(src.keywords, getKeywordsObject(), false);
          break;
        case "XSTART": xstart = src.xstart; break;
        case "XDELTA": xdelta = src.xdelta; break;
        case "XUNITS": xunits = src.xunits; break;
        case "YSTART": ystart = src.ystart; break;
        case "YDELTA": ydelta = src.ydelta; break;
        case "YUNITS": yunits = src.yunits; break;
        default: break;
      }
    }
  }

  /** Returns the qualifiers given with the file name (kept with the name, so ones added before an output open apply). */
  public Table getQualifiers() {
    if (fn != null && fn.getQualifierTable() == null) fn.setQualifier("TYPE", null);	// makes the empty table
    return (fn == null)? new Table() : fn.getQualifierTable();
  }

  /** Returns the AUX qualifier of the file name, or null. */
  public String getAux() {
    if (aux != null) return aux;
    Object o = getQualifier("AUX");
    return (o == null)? null : o.toString();
  }

  /** Is the file protected from being overwritten? */
  @Override
  public boolean getProtected() { return protect != 0; }

  /** Sets the protection flag. */
  public void setProtected (boolean p) { protect = p? 1 : 0; }

  /** Returns the detached flag. */
  public int getDetached() { return detached; }

  /** Sets the detached flag (data in a separate file with extension "det"). */
  public void setDetached (int d) { detached = d; }

  /** Makes the file detached, with the data in a file of the given extension (kept in the header as the main keyword DETACHED). */
  public void setDetached (String ext) {
    // An empty value, "0" or "FALSE" clears the flag. "1" or "TRUE" sets it and keeps the current
    // extension; any other value becomes the extension, less a leading dot (".dat" gives "dat").
    if (ext == null || ext.length() == 0 || ext.equals("0") || ext.equalsIgnoreCase("FALSE")) { detached = 0; return; }
    detached = 1;
    if (!ext.equals("1") && !ext.equalsIgnoreCase("TRUE")) detachExt = ext.startsWith(".")? ext.substring(1) : ext;
  }

  /** Returns the name of the detached data file. */
  public String getDetachName() {
    FileName base = fn;
    IOResource h = (ioh != null)? ioh : io;
    String local = (h != null)? FileUtil.toLocalFileName(h.getURL()) : null;
    // The detached file sits beside the header's local file, with the same path and root and the
    // detached extension. A pipe, or a header with no local name, uses the file name.
    if (local != null && !(h instanceof PipeResource)) base = new FileName(local, FileName.FNCase.KeepCase);
    FileName d = new FileName(base.getPath(), base.getRoot(), detachExt);
    return d.getFullName();
  }

  /** Marks the file for output (true) or input (false). */
  public void setOutput (boolean out) {
    isOutput = out;
    if (out) flags = (flags & ~INOUT) | OUTPUT;
    else flags = (flags & ~INOUT) | INPUT;
  }

  /** Returns the byte count written into the pipe of this file (or the bytes written). */
  public double getInByte() {
    if (io instanceof PipeResource && ((PipeResource)io).pipe != null) return ((PipeResource)io).pipe.inPtr;
    // a real-time writer keeps its byte pointer in the header (re-read into hb by its follower)
    double in = (hb != null && hb.length >= 88)? getD(hb, 80, Data.getRep(headRep)) : 0;
    return (in > 0)? in : dataSize;
  }

  /** Returns the data file before this one on the same pipe. */
  public DataFile getPreviousDataFile() { return prevDF; }

  /** Returns the data file after this one on the same pipe. */
  public DataFile getNextDataFile() { return nextDF; }

  void setPreviousDataFile (DataFile df) { prevDF = df; if (df != null) df.nextDF = this; }

  //--------------------------------------------------------------------------
  // Packet handlers
  //--------------------------------------------------------------------------

  /** Returns the packet handler, or null. */
  public PacketHandler getPacketHandler() { return ph; }

  /** Sets the packet handler (null for none: the data has no packet headers, nor a PACKET keyword). */
  public void setPacketHandler (PacketHandler ph) {
    this.ph = ph;
    if (ph == null) { hp = null; if (keywords != null) keywords.delete("PACKET"); }
  }

  /**
   * Sets up the packet handler named by the PACKET keyword of an input file (for example
   * "SDDS/DET" or "ICE/FS=1024"); "/DET" puts the packet headers in a file of extension "pkt".
   */
  private void initPacketHandler() {
    Object o = getKeyWord("PACKET");
    // The file's PACKET keyword comes before the qualifier. A handler already set is kept.
    if (o == null) o = getQualifier("PACKET");
    if (o == null || ph != null) return;
    String cfg = o.toString().toUpperCase();
    String name = cfg.split("/")[0].trim();
    PacketHandler p = null;
    if (name.equals("SDDS")) p = new SDDSPacket();
    else if (name.equals("ICE")) p = (cfg.indexOf("/FS=") < 0)? new ICEPacket()
        : new ICEPacket(getFormat(), Convert.s2l(cfg.substring(cfg.indexOf("/FS=")+4).split("/")[0]), ICEPacket.FIXED);
    else {
      // The class is looked up as the capitalized name plus "Packet" and as the name as given plus
      // "Packet" (for example, "XyzPacket" and "XYZPacket"), in the three packages in turn. The
      // first class found is used.
      String cn = name.substring(0, 1) + name.substring(1).toLowerCase() + "Packet";
      for (String pkg : new String[]{"nxm.sys.lib.", "nxm.ice.lib.", "nxm.dsp.lib."}) {
        try { p = (PacketHandler)Class.forName(pkg + cn).getDeclaredConstructor().newInstance(); break; }
        catch (Exception e) { }
        try { p = (PacketHandler)Class.forName(pkg + name + "Packet").getDeclaredConstructor().newInstance(); break; }
        catch (Exception e) { }
      }
      if (p == null) { M.warning("Unknown packet handler " + cfg + " in " + getURL()); return; }
    }
    ph = p;
    if (cfg.indexOf("/DET") >= 0) ph.setFileName(this, new FileName(fn.getPath(), fn.getRoot(), "pkt"));
  }

  /** Returns the flags to open a packet header file with (input 1, output 2, inout 3). */
  public int getPacketHandlerFlags() {
    return phFlags != 0? phFlags : (isOutput? (isInput? 3 : 2) : 1);
  }

  //--------------------------------------------------------------------------
  // Records
  //--------------------------------------------------------------------------

  /**
   * Sets the subrecords from a list "NAME|FORMAT,NAME|FORMAT,..." (formats such as "SD", "4B",
   * "8A"). Offsets follow each other. A list starting with "+" adds to the current subrecords.
   */
  public void setSubRecords (String list) {
    // A leading '+' keeps the current subrecords and adds after the end of the record.
    if (list != null && list.startsWith("+")) {
      list = list.substring(1);
    }
    else {
      recs.clear();
      recLength = 0;
    }
    if (list != null) {
      for (String d : list.split(",")) {
        d = d.trim();
        if (d.length() == 0) continue;
        // Name and format may be split by '|' or '/'. With no format, SD is used.
        String[] p = d.split("[|/]");
        addSubRec(p[0].trim(), (p.length > 1)? p[1].trim() : "SD");
      }
    }
    if (typeClass < 3) setType(3000);
    setFormatChars("NH");
  }

  /** Adds a subrecord after the current end of the record. */
  public int addSubRec (String name, String format) {
    return addSubRec(name, format, recLength);
  }

  /** Adds a subrecord at a byte offset in the record. */
  public int addSubRec (String name, String format, int offset) {
    if (format == null || format.length() != 2) throw new MidasException("Illegal subrecord format " + format + " for " + name);
    SubRec r = new SubRec(name, format, offset);
    recs.add(r);
    // The record length only grows, so a subrecord placed inside an earlier one does not shorten
    // the record.
    recLength = Math.max(recLength, offset + r.bytes());
    if (typeClass < 3) { type = 3000; typeClass = 3; }
    // Any subrecord makes this a record file: its format becomes NH and its type at least 3000.
    setFormatChars("NH");
    return recs.size() - 1;
  }

  /**
   * Sets the components of a type 5000 file: "NAME/FORMAT/TYPE/UNITS,..." where TYPE is the
   * coordinate type (see {@link Units}) and UNITS the units code.
   */
  public void setComponents (String list) {
    recs.clear();
    recLength = 0;
    for (String d : list.split(",")) {
      d = d.trim();
      if (d.length() == 0) continue;
      String[] p = d.split("/");
      int i = addSubRec(p[0], (p.length > 1)? p[1] : "SD");
      if (p.length > 2) recs.get(i).compType = p[2];
      if (p.length > 3) recs.get(i).units = Convert2.s2i(p[3], 0);
    }
    if (typeClass < 5) setType(5000);
  }

  /** Returns the record length in bytes. */
  public int getRecLength() { return recLength; }

  /** Returns the index of a subrecord, or -1. */
  @Override
  public int findRec (String name) {
    if (name == null) return -1;
    for (int i=0; i<recs.size(); i++) if (recs.get(i).name.equalsIgnoreCase(name)) return i;
    return -1;
  }

  /** Returns the name of subrecord i (VALUE, as in {@link #getDataTable(double)}, for a file without records). */
  public String getRecName (int i) { return isRecordBased()? recs.get(i).name : "VALUE"; }

  /** Returns the byte offset of subrecord i in the record. */
  public int getRecOffset (int i) { return recs.get(i).offset; }

  /** Returns the format of subrecord i. */
  public String getRecFormat (int i) { return recs.get(i).format; }

  /** Returns the format type character of subrecord i. */
  public byte getRecFormatType (int i) { return (byte)recs.get(i).format.charAt(1); }

  /** Returns the byte offset of component i (same as {@link #getRecOffset(int)}). */
  public double getCompOffset (int i) { return recs.get(i).offset; }

  /** Returns the format of component i. */
  public String getCompFormat (int i) { return recs.get(i).format; }

  /**
   * Returns a subrecord name not used yet: base with the number n put over its end (TR00 and 7
   * give TR07), or the next free number.
   */
  public String getUniqueRecName (String base, int n, String suffix) {
    for (int k=n; k<n+10000; k++) {
      String num = Integer.toString(k);
      // The number replaces the end of base when base is longer than it. Otherwise it is added:
      // "X" with 12 gives "X12".
      String name = (base.length() > num.length())? base.substring(0, base.length()-num.length()) + num : base + num;
      if (suffix != null) name += suffix;
      if (findRec(name) < 0) return name;
    }
    return base + n;
  }

  /** Returns the record definitions: a table of NAME -> {NAME,FORMAT,OFFSET[,TYPE][,UNITS]}. */
  @Override
  public Table getRecordDefs() {
    Table t = new Table();
    for (int i=0; i<recs.size(); i++) t.put(recs.get(i).name, getRecordDef(i));
    return t;
  }

  /** Returns the definition of record i. */
  @Override
  public Table getRecordDef (int i) {
    SubRec r = recs.get(i);
    Table d = new Table();
    d.put("NAME", r.name);
    d.put("FORMAT", r.format);
    d.put("OFFSET", r.offset);
    if (r.compType != null) d.put("TYPE", r.compType);
    if (r.units != 0) d.put("UNITS", r.units);
    return d;
  }

  /** Returns the number of record definitions. */
  @Override
  public int getRecordDefCount() { return recs.size(); }

  /** Replaces the record definitions (in table order; a missing or negative OFFSET follows on). */
  @Override
  public void setRecordDefs (Table defs) {
    recs.clear();
    recLength = 0;
    for (String key : defs.getKeys()) {
      Object o = defs.get(key);
      if (!(o instanceof Table)) continue;
      Table d = (Table)o;
      String name = d.containsKey("NAME")? d.getS("NAME") : key;
      String format = d.containsKey("FORMAT")? d.getS("FORMAT") : "SD";
      int off = d.containsKey("OFFSET")? (int)Convert2.o2d(d.get("OFFSET")) : -1;
      // A negative or missing offset puts the subrecord after the current end of the record.
      int i = (off >= 0)? addSubRec(name, format, off) : addSubRec(name, format);
      if (d.containsKey("TYPE")) recs.get(i).compType = d.get("TYPE").toString();
      if (d.containsKey("UNITS")) recs.get(i).units = (int)Convert2.o2d(d.get("UNITS"));
    }
    if (typeClass < 3) setType(3000);
    setFormatChars("NH");
  }

  /** Returns the number of records. */
  @Override
  public double getNumberOfRows() { return getSize(); }

  /** Returns the value of subrecord r from a record buffer. */
  private Object getField (Data rec, SubRec r) {
    byte t = (byte)r.format.charAt(1);
    Data f = new Data(rec.buf, rec.boff + r.offset, r.bytes(), t, Math.max(1, Data.getSPA(r.format.charAt(0))));
    f.rep = rec.rep;
    if (Data.isString(t)) {
      // String fields end at the first NUL and are trimmed.
      String s = new String(rec.buf, rec.boff + r.offset, r.bytes());
      int z = s.indexOf('\0');
      if (z >= 0) s = s.substring(0, z);
      return s.trim();
    }
    // A field of one scalar comes back as a Double. Longer fields come back as a Data of doubles,
    // except bytes.
    if (f.size == 1 && f.spa == 1) return f.getD(0);
    // byte values stay bytes, so that byte i of the field is its element i
    if (t == 'B') return new Data(java.util.Arrays.copyOfRange(rec.buf, rec.boff + r.offset, rec.boff + r.offset + r.bytes()));
    return f.castD(true);
  }

  private void setField (Data rec, SubRec r, Object v) {
    byte t = (byte)r.format.charAt(1);
    int nb = r.bytes();
    if (Data.isString(t)) {
      String s = (v == null)? "" : v.toString();
      // Strings are cut to the field width and padded with spaces.
      for (int i=0; i<nb; i++) rec.buf[rec.boff + r.offset + i] = (byte)((i < s.length())? s.charAt(i) : ' ');
      return;
    }
    Data f = new Data(rec.buf, rec.boff + r.offset, nb, t, Math.max(1, Data.getSPA(r.format.charAt(0))));
    f.rep = rec.rep;
    int ns = f.size * f.ape * f.spa;
    if (v instanceof double[]) {
      double[] a = (double[])v;
      for (int i=0; i<Math.min(ns, a.length); i++) f.setD(i, a[i]);
    }
    else if (v instanceof Data) {
      Data d = (Data)v;
      for (int i=0; i<ns; i++) f.setD(i, d.getD(i));
    }
    else if (v instanceof float[]) {
      float[] a = (float[])v;
      for (int i=0; i<Math.min(ns, a.length); i++) f.setD(i, a[i]);
    }
    else if (v instanceof Time) {
      // A Time is stored as its seconds.
      f.setD(0, ((Time)v).getSec());
    }
    else if (v != null) {
      f.setD(0, Convert2.o2d(v));
    }
  }

  /** Reads record at an element offset into a table (NAME -> value); null past the end. */
  @Override
  public Table getDataTable (double offset) {
    // A stream has no known end, so only a negative offset is turned away before reading.
    if (offset < 0 || (!isStream() && offset >= getSize())) return null;
    Data rec = getDataBuffer(1);
    if (read(rec, offset, 1) <= 0) return null;
    return recordToTable(rec);
  }

  /** Reads record at an element offset into a table. */
  public Table getDataTable (int offset) { return getDataTable((double)offset); }

  private Table recordToTable (Data rec) {
    Table t = new Table();
    if (!isRecordBased()) {
      t.put("VALUE", (rec.spa == 1 && rec.ape == 1)? (Object)rec.getD(0) : (Object)rec.castD(true));
      return t;
    }
    for (SubRec r : recs) t.put(r.name, getField(rec, r));
    return t;
  }

  /** Returns element i (a sample, frame or record) as a one-element buffer, or null past the end. */
  public Data getData (double i) {
    Data d = getDataBuffer(1);
    return (read(d, i, 1) > 0)? d : null;
  }

  /** Returns element i as a one-element buffer (see {@link #getData(double)}). */
  public Data getData (int i) { return getData((double)i); }

  /**
   * Writes a value as the element at an offset: a Table as a record, a Data buffer as one element.
   * @return the number of elements written
   */
  public int setData (double offset, Object value) {
    if (value instanceof Table) return setData(offset, (Table)value);
    Data d;
    if (value instanceof Data) d = (Data)value;
    else {
      d = getDataBuffer(1, (byte)'D');
      d.setD(0, Convert2.o2d(value));
    }
    seek(offset);
    return write(d, 1);
  }

  /** Returns the value of a subrecord of record i. */
  public Object getData (int i, String name) {
    Table t = getDataTable((double)i);
    return (t == null)? null : t.get(name.toUpperCase());
  }

  /** Reads the next record into a table; returns 1, or 0/-1 when none was read. */
  @Override
  public int readDataTable (Table tbl) {
    Data rec = getDataBuffer(1);
    int n = read(rec, 1);
    if (n <= 0) return n;
    Table t = recordToTable(rec);
    for (String k : t.getKeys()) tbl.put(k, t.get(k));
    return 1;
  }

  /** Writes a table as the record at the current position; returns 1 if written. */
  public int writeDataTable (Table tbl) {
    Data rec = getDataBuffer(1);
    rec.rep = Data.getRep(dataRep);
    tableToRecord(tbl, rec);
    return write(rec, 1);
  }

  private void tableToRecord (Table tbl, Data rec) {
    if (!isRecordBased()) {
      Object v = tbl.get("VALUE");
      if (v != null) rec.setD(0, Convert2.o2d(v));
      return;
    }
    for (SubRec r : recs) {
      if (tbl.containsKey(r.name)) setField(rec, r, tbl.get(r.name));
    }
  }

  /** Writes a table as record at an element offset; returns 1. */
  @Override
  public int setData (double offset, Table table) {
    Data rec = getDataBuffer(1);
    rec.rep = Data.getRep(dataRep);
    // An existing record is read first, so fields the table leaves out keep their values on disk.
    if (offset < getSize() && isInput) read(rec, offset, 1);
    tableToRecord(table, rec);
    seek(offset);
    return write(rec, 1);
  }

  /** Writes a table as record at an element offset. */
  public int setData (int offset, Table table) { return setData((double)offset, table); }

  /** Sets one subrecord of a record. */
  @Override
  public void setData (double element, String fieldName, Object obj) {
    Table t = new Table();
    t.put(fieldName.toUpperCase(), obj);
    setData(element, t);
  }

  /** Inserts a record (a Table) at an element offset; a negative offset appends at the end of the file. */
  @Override
  public void insertData (double offset, Object obj) {
    if (!(obj instanceof Table)) throw new MidasException("DataFile.insertData needs a Table");
    if (offset < 0) offset = getSize();
    long at = (long)(dataStart + offset * dbpe);
    // Makes room for one record before writing it. The sizes grow by one record before setData, so
    // the offset is inside the file.
    insertBytes(at, (int)dbpe);
    dataSize += dbpe;
    size = dataSize / dbpe;
    setData(offset, (Table)obj);
  }

  /** Removes a record. */
  @Override
  public void removeData (double offset) { removeData(offset, 1); }

  /** Removes records. */
  @Override
  public void removeData (double offset, long count) {
    long at = (long)(dataStart + offset * dbpe);
    long n = removeBytes(at, (long)(count * dbpe));
    // Shrinks by the bytes removeBytes says it removed, not by the count asked for.
    dataSize -= n;
    size = dataSize / dbpe;
  }

  //--------------------------------------------------------------------------
  // Type 5000 support
  //--------------------------------------------------------------------------

  /** Returns the reference frame of the coordinates (keyword REFERENCE_FRAME). */
  public String getReferenceFrame() {
    Object o = getKeyWord("REFERENCE_FRAME");
    return (o == null)? null : o.toString();
  }

  /** Sets the reference frame of the coordinates. */
  public void setReferenceFrame (String frame) {
    if (frame != null) putExt("REFERENCE_FRAME", frame);
  }

  /** Returns quadword i (keyword QUADWORD_i), 0 if not set. */
  public double getQuadword (int i) {
    Object o = getKeyWord("QUADWORD_" + i);
    return (o == null)? 0 : Convert2.o2d(o);
  }

  /** Sets quadword i. */
  public void setQuadword (int i, double v) {
    putExt("QUADWORD_" + i, v);
  }

  //--------------------------------------------------------------------------
  // Units
  //--------------------------------------------------------------------------

  /** Returns the name of a units code. */
  public static String getUnitsName (int units) {
    if (units < 0 || units >= Units.UNITS_INFO.length || Units.UNITS_INFO[units][1] == null) return "Unknown";
    String n = Units.UNITS_INFO[units][1];
    String a = Units.UNITS_INFO[units][2];
    return (a == null)? n : n + " (" + a + ")";
  }

  /** Returns the name of a units code with a multiplier prefix (such as "K" or "M") on the abbreviation. */
  public static String getUnitsName (int units, String mult) {
    if (units < 0 || units >= Units.UNITS_INFO.length || Units.UNITS_INFO[units][1] == null) return "Unknown";
    String n = Units.UNITS_INFO[units][1];
    String a = Units.UNITS_INFO[units][2];
    if (mult == null) mult = "";
    return (a == null)? ((mult.length() > 0)? n + " (" + mult + ")" : n) : n + " (" + mult + a + ")";
  }

  /** Returns the short name (abbreviation) of a units code. */
  public static String getUnitsNameShort (int units) {
    if (units < 0 || units >= Units.UNITS_INFO.length || Units.UNITS_INFO[units][1] == null) return "?";
    String a = Units.UNITS_INFO[units][2];
    return (a == null)? Units.UNITS_INFO[units][1] : a;
  }

  /** Returns the units code for a name, a short name, a code name or a number; 0 if unknown. */
  public static int getUnitsID (String name) {
    if (name == null) return 0;
    String s = name.trim();
    try { return Integer.parseInt(s); } catch (NumberFormatException e) { }
    for (int i=0; i<Units.UNITS_INFO.length; i++) {
      String[] u = Units.UNITS_INFO[i];
      if (u[0] == null) continue;
      // Long and short names match in any case, but the abbreviation must match case exactly. A
      // number is taken as the code as it is.
      if (s.equalsIgnoreCase(u[0]) || s.equalsIgnoreCase(u[1]) || (u[2] != null && s.equals(u[2]))) return i;
    }
    return 0;
  }

  //--------------------------------------------------------------------------
  // PlotFile and listing
  //--------------------------------------------------------------------------

  /** Connects or disconnects a pipe reader (positive to attach, negative to detach). */
  @Override
  public void connect (int mode) {
    if (io instanceof PipeResource) ((PipeResource)io).connect(mode);
  }

  /** Returns the URL of the file (of its header when the data is detached). */
  @Override
  public String getURL() {
    if (ioh != null && ioh != io && ioh.getURL() != null) return ioh.getURL();
    return super.getURL();
  }

  @Override
  public String getTag() {
    return (fn == null)? "" : fn.getRoot();
  }

  @Override
  public String listHeader() {
    StringBuilder sb = new StringBuilder();
    sb.append("DataFile    :  ").append(getURL()).append('\n');
    sb.append("Type        :  ").append(type).append("   Format : ").append(getFormat()).append('\n');
    sb.append("Size        :  ").append(getSize()).append(" elements of ").append(dbpe).append(" bytes\n");
    sb.append("Data rep    :  ").append(dataRep).append("   Header rep : ").append(headRep).append('\n');
    sb.append("Time code   :  ").append(timeCode).append('\n');
    sb.append("X start     :  ").append(xstart).append("   X delta : ").append(xdelta)
      .append("   X units : ").append(getUnitsName(xunits)).append('\n');
    if (typeClass == 2) {
      sb.append("Frame size  :  ").append(frameSize).append('\n');
      sb.append("Y start     :  ").append(ystart).append("   Y delta : ").append(ydelta)
        .append("   Y units : ").append(getUnitsName(yunits)).append('\n');
    }
    if (isRecordBased()) {
      sb.append("Records     :  ").append(recs.size()).append(" of ").append(recLength).append(" bytes\n");
      for (SubRec r : recs) sb.append("  ").append(r.name).append(' ').append(r.format).append(" @").append(r.offset).append('\n');
    }
    if (detached != 0) sb.append("Detached    :  ").append(getDetachName()).append('\n');
    return sb.toString();
  }

  @Override
  public String listKeywords() {
    StringBuilder sb = new StringBuilder();
    if (keywords != null) {
      for (Map.Entry<String,Object> e : keywords.getAll("ALL", false)) {
        sb.append(Keywords.list(e, "", 16, 80)).append('\n');
      }
    }
    return sb.toString();
  }

  @Override
  public String listElements (double start, int elements, String format, int flags) {
    if (!isOpen) return null;
    if (isRecordBased()) {
      Table t = getDataTable(start);
      return (t == null)? null : t.toString() + "\n";
    }
    Data d = getDataBuffer(Math.max(1, elements), (byte)'D');
    int n = read(d, start, Math.max(1, elements));
    if (n <= 0) return null;
    StringBuilder sb = new StringBuilder();
    int per = spa * ape;
    for (int i=0; i<n*per; i++) sb.append(d.getD(i)).append(' ');
    return sb.append('\n').toString();
  }

  @Override
  public int listElementsPerLine (int lineWidth, String format, int flags) {
    if (isRecordBased()) return 1;
    // Each value is allowed 16 characters of the line, and there is always at least one element
    // per line.
    return Math.max(1, lineWidth / (16 * Math.max(1, spa * ape)));
  }

  @Override
  public String getMimeType() { return "application/octet-stream"; }

  @Override
  public nxm.sys.libg.Layer getLayer() { return DataFileModSwapInterface.super.getLayer(); }

  @Override
  public String toString() {
    return "DataFile " + ((fn != null)? fn.getFullName() : "") + " type=" + type + " format=" + getFormat();
  }

  //--------------------------------------------------------------------------
  // Small conversions (kept here so the file layer does not depend on string parsing elsewhere)
  //--------------------------------------------------------------------------

  private static final class Convert2 {
    static int s2i (String s, int def) {
      // Parsed as a double and then truncated, so "2000.0" gives 2000. Text that does not parse
      // gives def.
      try { return (int)Double.parseDouble(s.trim()); } catch (Exception e) { return def; }
    }
    static double o2d (Object o) {
      if (o instanceof Number) return ((Number)o).doubleValue();
      if (o instanceof Data) return ((Data)o).toD();
      if (o instanceof Time) return ((Time)o).getSec();
      // Text that does not parse, and null, give 0.
      try { return Double.parseDouble(o.toString().trim()); } catch (Exception e) { return 0; }
    }
    static boolean o2bool (Object o) {
      if (o instanceof Boolean) return (Boolean)o;
      String s = o.toString().trim().toUpperCase();
      return s.equals("1") || s.equals("T") || s.equals("TRUE") || s.equals("Y") || s.equals("YES") || s.equals("ON");
    }
  }
}
