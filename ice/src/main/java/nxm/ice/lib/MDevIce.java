/*
 * Wraps an ICE board device, whose native calls it inherits, with Java helpers for building its
 * configuration string, opening it, and reading and writing keys. The static getConfig turns a
 * hardware name plus command arguments into a comma-ended config. It does so by resolving HWALIAS
 * table entries or HWFILE keywords, remapping the DEVNO digit through ENV.ICEPICS and appending
 * switches. Every constructor ends by loading the native library, and the no-config open calls use
 * the stored config. Typed key access is layered over the inherited key calls through Data
 * objects, string key names (the Keyable interface) or packed byte arrays.
 */
package nxm.ice.lib;

import nxm.sys.inc.Keyable;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

public class MDevIce extends DevIce implements Keyable
  {
    public Midas M;
    /**
     * Comma-separated option string used by open() when no config is passed.
     */
    public String config;

    // Constructors
    public MDevIce()
      { this.config = "ICEPIC,DEVNO=0,AUTODETECT,";
        this.load(); }
    public MDevIce(Args args, String hw)
      { this(args.M, getConfig(args, hw)); }
    public MDevIce(Midas M, String config)
      { this.M = M; this.config = config; this.load(); }
    /**
     * Loads the native DevIce library only while the inherited useNative flag is false, so
     * repeated calls do nothing more. A loader exception is rethrown as an unchecked
     * RuntimeException. Returns whether native code is in use.
     */
    public static boolean load()
      { if (!useNative)
          { try { useNative = Shell.loadLibrary("ice","lib","DevIce"); }
            catch (Exception ee) { throw new RuntimeException(ee); } }
        return useNative; }

    // Board detection
    public static int detect()
      { return detect(0); }
    /**
     * Makes sure the native library is loaded before the inherited detect probes the given board
     * index; detect() probes index 0.
     */
    public static int detect(int index)
      { load(); return DevIce.detect(index); }

    // Board open
    public int open(String config, int flags)
      { int devno = super.open(config, flags);
        // MAXALLOC is taken in megabytes: shifting left by 20 multiplies by 1048576, so
        // MAXALLOC=64 sets a limit of 67108864 bytes. The shift is done on a long, so large values
        // don't wrap. Zero, negative or absent (default -1) leaves the limit untouched.
        long maxalloc = getIntFlagDef("MAXALLOC", -1);
        if (maxalloc > 0)
          { setMaxAlloc(maxalloc << 20); }
        return devno; }
    public int open(int flags)
      { return open(config, flags); }
    public int open() 
      { return open(config, 0); }
    /**
     * Returns null for a null or empty hw and a fixed test config for DUMMY. Otherwise it returns
     * a trimmed config ending in a comma, so later entries can be appended as NAME=value pairs.
     */
    public static String getConfig(Args args, String hw)
      { Object value;
        String hwfile = args.M.results.getString("ENV.HWFILE");
        Data icepics = args.M.results.getData("ENV.ICEPICS");
        String hwalias = null;
        String config = hw;
        if (config == null || config.length() == 0) return null;

        // Check for DUMMY
        if (config.equals("DUMMY")) return "DEVNO=99,TEST,NOLOCK,";

        // Search through HWALIAS tables
        Table t = args.M.results;
        // Walks from the results table back through its previous tables and stops at the first one
        // defining an alias. Within one table the underscore form is checked second, so it wins
        // when both are present.
        while (t != null && hwalias == null)
          { value = t.get("HWALIAS." + hw);
            if (value != null && value instanceof String) hwalias = (String)value;
            value = t.get("HWALIAS_" + hw);
            if (value != null && value instanceof String) hwalias = (String)value;
            t = t.getPrevious(); }

        // If still not defined, try HWFILE
        if (hwalias != null)
          { config = hwalias; }
        else if (hwfile != null)
          { DataFile hwf = new DataFile();
            hwf.init(args.M, hwfile);
            hwf.open();
            value = hwf.keywords.get(hw);
            // A keyword that is missing or not a String leaves config as the raw hardware name.
            if (value instanceof String) config = (String)value;
            // The substring between "ALIAS=" and the first comma names another HWFILE keyword; its
            // value is put in front of whatever followed that comma. An alias with no comma uses
            // the rest of the string as the keyword name.
            if (config.startsWith("ALIAS="))
              { int ix = config.indexOf(','); 
                if (ix < 0) ix = config.length();
                String ss = config.substring(6,ix);
                value = hwf.keywords.get(ss);
                if (value instanceof String) config = (String)value + config.substring(ix); }
            hwf.close(); }
        config = config.trim(); 
        if (!config.endsWith(",")) config += ",";

        // Get the BOARD number - use ICEPICS if defined.
        int ix = config.indexOf("DEVNO=");
        // Only the one character after DEVNO= is read as a digit index into ICEPICS, and only that
        // character is replaced. With ICEPICS element 1 equal to 3, "ICEPIC,DEVNO=1," becomes
        // "ICEPIC,DEVNO=3,".
        if (icepics != null && ix >= 0) 
          { int ip = icepics.getL(config.charAt(ix+6) - '0');
            config = config.substring(0,ix+6) + ip + config.substring(ix+7); }

        // Handle the /FLAGS argument
        if (args.find("/FLAGS")) config = args.getS("/FLAGS") + "," + config;
        // Caret evaluation runs after /FLAGS is put in front, so carets in either part are
        // resolved; the entries appended below are not evaluated.
        if (config.indexOf('^') >= 0) config = args.evaluateCarets(config);

        // Handle the VERBOSE argument.
        if (args.find("/VERBOSE")) config += "VERBOSE=" + args.getL("/VERBOSE") + ",";
        // If both /VERBOSE and /VB are given, two VERBOSE entries are appended, with /VB's last.
        if (args.find("/VB")) config += "VERBOSE=" + args.getL("/VB") + ",";
        if (args.getState("/SKIPONCARD")) config += "SKIPONCARD,";
        if (args.getState("/SKIPONCORE")) config += "SKIPONCORE,";

        // Handle the PORT argument.
        if (args.find("/PORT")) config += "PORT=" + args.getS("/PORT") + ",";

        // Handle the /TC argument.
        if (args.find("/TC") && !args.find("/NOTC"))
          { String tc = args.getS("/TC");
            // An empty /TC value selects SDN4, and /NOTC suppresses the TC entry altogether.
            if (tc.length() == 0) tc = "SDN4";
            config += "TC=" + tc + ","; }

        return config; }

    // getConfigEntry() - Extract an entry from a configuration string.
    public static String getConfigEntry(String config, String entry)
      { Table t = new Table("{" + config + "}");
        // Wrapping the comma list in braces lets it parse as a Table literal, so the entry can be
        // looked up by name.
        return t.getS(entry); }

    // getPortKey() - Get a unique key for this port.
    public String getPortKey()
      { String str = getStrFlagDef("PORT", "Unknown");
        // For ports whose name contains CORE, the KEY_CNAME value read on io 0 is appended after a
        // colon when it is not null.
        if (str.indexOf("CORE") >= 0)
          { String ss = getKeyS(0,KEY_CNAME,4);
            if (ss != null) str += ":" + ss; }
        return str; }

    // Object based Key Access Methods
    public int setKey(int io, int key, Data data)
      { data = data.convertTo((char)getKeyType(key));
        return setKey(io, key, data.buf, data.size*data.bpe); }
    public int getKey(int io, int key, Data data)
      { data.setType(getKeyType(key));
        data.setSize(getKeySize(key));
        return getKey(io, key, data.buf, data.size*data.bpe); }
    public Data getKey(int io, int key)
      { Data data = new Data(0);
        // A negative status from the read is reported as a null result.
        if (getKey(io, key, data) < 0) data = null;
        return data; }

    // mapFile() - Map a file for DMA
    public DmaMap mapFile(DataFile file)
      { DmaMap dmap;
        // Files on ICE block or RAM disk resources already carry a DMA map, which is reused. Any
        // other file gets a new DISK-mode map sized to its data.
        if (file.io instanceof IceBlockResource)
          { dmap = ((IceBlockResource)file.io).map; }
        else if (file.io instanceof RamDiskResource)
          { dmap = ((RamDiskResource)file.io).map; }
        else
          { dmap = new DmaMap();
            dmap.vbytes = dmap.bytes = (long)file.getDataSize();
            int size = this.long2phys(dmap.bytes);
            dmap.mode = DmaMap.DISK;
            // A failed mapping returns null; every map that is returned has dev set to this board.
            if (this.mapMem(dmap, size, 1) < 0) return null; }
        dmap.dev = this;
        return dmap; }

    // Get commonly required configuration ENABLE register values.
    protected static final String 
      cfgdds = "ENA,LEN,TEN,SEN,PLY,COE,MCOE,MCEN,8BIT,1BIT,BIT1,BIT4,LSBX,UOPT,CLKI,MSBI," +
               "SGO,TGO,GGO,XGO,IQ,MUX,VHS,ALT,LP1,LP2,FLIP,CLKM,IOM1,IOM2,?,BMUX",
      cfgdac = "ENA,LEN,TEN,SEN,PLY,COE,MCOE,MCEN,8BIT,1BIT,BIT1,BIT4,LSBX,UOPT,CLKI,MSBI," +
               "SGO,TGO,GGO,XGO,DUAL,MUX,VHS,ALT,LP1,LP2,LP3,SP1,IOM1,IOM2,?,?";
    /**
     * Both name lists hold 32 comma-separated names, as many as the bits of the int value they
     * decode, with ? standing for unnamed entries.
     */
    public String getMcfg(int io)
      { int ctype = getKeyL(0,KEY_CTYPE);
        // Type codes 5 through 8 pick the DDS bit names; every other code is decoded with the DAC
        // names.
        boolean isdds = (ctype >= 5 && ctype <= 8);
        return Parser.mask2s((isdds ? cfgdds : cfgdac), getKeyL(io,KEY_MCFG)); }

    // Get commonly required FLAG register value
    protected static final String cfgflag = 
      "Test,NoBrk,BigEnd,HS,MuxClk,IntClk,TC,Resv,NoLock,Disable,Verbose,NcClk," + 
      "Boot,Tuner,ClkInv,MsbInv,VHS,Dual,Mux,Alt,SGo,TGo,GGo,XGo,Op1,Op2,Op3,Op4," + 
      "Bit0,Bit4,RGo,NIO";
    /**
     * Decodes the FLAG key value for the given io into names from the 32-name cfgflag list.
     */
    public String getFlag(int io)
      { return Parser.mask2s(cfgflag, getKeyL(io,KEY_FLAG)); }

    // custom toString() for DspIce Boards.
    protected static final int k101 = 0x65, k102 = 0x66, k103=0x67, k191 = 0xbf;
    /**
     * Card and port codes are read on io 0 and named from the inherited lists, and the numeric I/O
     * config is printed directly after the port name. A negative module code is negated and looked
     * up in the input list; a zero or positive one is looked up in the output list.
     */
    public String toString()
      { int ctype = getKeyL(0,k101);
        String card = Parser.get(cardList, ctype);
        String iopt = Parser.get(ioptList, getKeyL(0, k102));
        int iocfg = getKeyL(0, k103);
        int mod1 = getKeyL(0, k191);
        int mod2 = getKeyL(0, k191);
        String data1 = (mod1 < 0 ? Parser.get(imtList,-mod1) : Parser.get(omtList,mod1));
        String data2 = (mod2 < 0 ? Parser.get(imtList,-mod2) : Parser.get(omtList,mod2));
        return "ICE-DSP Card=" + card + " Port=" + iopt + iocfg + 
               " Mod1=" + data1 + " Mod2=" + data2; }

    // modifyAlgorithm() -- Modify an algorithm parameter.
    public void modifyAlgorithm(int p1, int p2)
      { int mods[] = new int[2]; mods[0] = p1; mods[1] = p2; 
        modifyAlgorithm(mods); }
    public void modifyAlgorithm(int p1, int p2, int p3)
      { int mods[] = new int[3]; mods[0] = p1; mods[1] = p2; mods[2] = p3;
        modifyAlgorithm(mods); }
    public void modifyAlgorithm(int p1, int p2, int p3, int p4)
      { int mods[] = new int[4]; mods[0] = p1; mods[1] = p2; mods[2] = p3; mods[3] = p4;
        modifyAlgorithm(mods); }
    public void modifyAlgorithm(int mods[])
      { byte hdr[] = new byte[8];
        Data dmod = new Data(mods);
        Convert.packI(hdr, 0, (short)7);
        this.send(0, hdr, dmod.buf, dmod.buf.length, 0x200000); }

    // Keyable Interface
    public String[] getKeys() { return keys; }
    /**
     * Unknown names (a key not greater than zero) give null, as do keys whose type is neither L
     * nor D. Reads use io -1.
     */
    public Object getKey(String ks) 
      { int key = name2key(ks);
        if (key <= 0) return null;
        Data value = null;
        byte keytype = getKeyType(key);
        if (keytype == 'L') value = new Data(getKeyL(-1,key));
        if (keytype == 'D') value = new Data(getKeyD(-1,key));
        return value; }
    /**
     * Writes through io -1 only for L or D keys, converting the object to long or double. The
     * value is returned even when nothing was written, and null is returned only for an unknown
     * name.
     */
    public Object setKey(String ks, Object value) 
      { int key = name2key(ks);
        if (key <= 0) return null;
        byte keytype = getKeyType(key);
        if (keytype == 'L') setKeyL(-1, key, Convert.o2l(value));
        if (keytype == 'D') setKeyD(-1, key, Convert.o2d(value));
        return value; }
      
    // Extended Key Access Methods for Special Keys.
    // Parameter Only Keys - Write Data, Read Result
    public int  setKeyD(int io, int key, double d1, double d2) 
      { byte bb[] = new byte[16];
        Convert.packD(bb, 0, d1); Convert.packD(bb, 8, d2);
        return setKey(io, key, bb, 16); }
    public int  setKeyD(int io, int key, double d1, double d2, double d3) 
      { byte bb[] = new byte[24];
        Convert.packD(bb, 0, d1); Convert.packD(bb, 8, d2); Convert.packD(bb, 16, d3);
        return setKey(io, key, bb, 24); }
      
    // Parameter Only Table Entry Keys - Write Data, Read Results
    public String setKeyTable(int io, String ss)
      { byte sb[] = ss.getBytes();
        int ln = sb.length;
        // The buffer holds at least 1024 bytes so the reply can be longer than the request, and
        // the request is zero-terminated. For "ABC" the buffer is 1024 bytes with byte 3 set to
        // zero.
        int size = Math.max(ln+1, 1024);
        byte bb[] = new byte[size];
        System.arraycopy(sb, 0, bb, 0, ln); bb[ln] = 0;
        // The byte count returned by the key call becomes the length of the result string, decoded
        // with the platform charset.
        size = setKey(io, KEY_TABLE, bb, size);
        return new String(bb, 0, size); }
      
    // Parameter Only Table Entry Keys - Read Data, Read Results
    public String getKeyTable(int io, String ss)
      { byte sb[] = ss.getBytes();
        int ln = sb.length;
        int size = Math.max(ln+1, 1024);
        byte bb[] = new byte[size];
        System.arraycopy(sb, 0, bb, 0, ln); bb[ln] = 0;
        size = getKey(io, KEY_TABLE, bb, size);
        return new String(bb, 0, size); }
  }
