package nxm.ice.lib;

/**
 * Java Native Interface for NXM DevIce Driver Library
 *
 */
public class DevIce {
    protected long handle;
    /**
     * Static, so one successful load() covers every DevIce in the process.
     */
    protected static boolean useNative = false;
    /**
     * Size of the sliding window a paged DmaMap maps at a time, 256 MiB by default. It must be a
     * power of two, because getVirtualAddress aligns window starts with the mask ~(MAXALLOC - 1).
     */
    protected long MAXALLOC = 256 * 1024 * 1024;

    //    pic_number,
    public static final int ICEPIC1 = 1;
    public static final int ICEPIC2 = 2;
    public static final int ICEPIC3 = 3;
    public static final int ICEPIC4 = 4;
    public static final int ICEPIC5 = 5;
    public static final int ICEPIC6 = 6;
    public static final int ICEPIC7 = 7;
    public static final int ICEPIC8 = 8;
    public static final int ICEPIC9 = 9;
    /**
     * Entry n-1 names card ICEPICn.
     */
    public static String cardList = "ICEPIC1,ICEPIC2,ICEPIC3,ICEPIC4,ICEPIC5,ICEPIC6,ICEPIC7,ICEPIC8,ICEPIC9";

    // I/O port types
    public static final int
            IOPT_NONE = 0,
            IOPT_STREAM = 1,
            IOPT_LINK = 2,
            IOPT_MODULE = 3,
            IOPT_TUNER = 4,
            IOPT_INTERNAL = 5,
            IOPT_EXTERNAL = 6,
            IOPT_CORE = 7,
            IOPT_MCORE = 8,
            IOPT_TBANK = 9,
            IOPT_CBANK = 10;
    /**
     * There is no NONE entry, so entry k names port type k + 1.
     */
    public static String ioptList = "STREAM,LINK,MODULE,TUNER,INTERNAL,EXTERNAL,CORE,MCORE,TBANK,CBANK";

    // I/O module types: inputs are negative, outputs are positive
    public static final int
            IOMT_UNKNOWN = -101,
            IOMT_TEST = -100,
            IOMT_AUTO = -99,
            IOMT_NONE = 0,
            IOMT_E2D = -1,
            IOMT_LV2D = -2,
            IOMT_A2D = -3,
            IOMT_CXD = -4,
            IOMT_T2D = -5,
            IOMT_UXD = -6,
            IOMT_VXD = -7,
            IOMT_DR2D = -8,
            IOMT_PSE2D = -9,
            IOMT_DXFPDP = -10,
            IOMT_DXFPQC = -11,
            IOMT_DXUDP = -12,
            IOMT_SNTXD = -13,
            IOMT_SDDSXD = -14,
            IOMT_GXD = -15,
            IOMT_NFXD = -16,
            IOMT_CDR2D = -17,
            IOMT_LB2D = -18,
            IOMT_FLZRXD = -19,
            IOMT_RFXD = -20,
            IOMT_MSASXD = -21,
            IOMT_DSFPXD = -22,
            IOMT_SFPXD = -23,
            IOMT_SFPPXD = -24,
            IOMT_SE2D = -25,
            IOMT_TGSDDS2D = -26,
            IOMT_AWG2D = -27,
            IOMT_UFLZXD = -28,
            IOMT_GPSXD = -29,
            IOMT_DIODEI = -30,
            IOMT_TGVXD = -31,
            IOMT_RF2D = -32;
    /**
     * Input modules are negative: entry k names module type -(k + 1).
     */
    public static String imtList = "E2D,LV2D,A2D,CXD,T2D,UXD,VXD,DR2D,PSE2D,FPDPXD,FPQCXD,UDPXD,SNTXD,SDDSXD,GXD,NFXD,CDR2D,LB2D,FLZRXD,RFXD,MSASXD,DSFPXD,SFPXD,SFPPXD,ES2D,TGSDDSXD,AWG2D,UFLZXD,GPS,DIODEI,TGVXD,RF2D";

    /**
     * Output types mirror the inputs with positive values, e.g. IOMT_D2E = 1 against IOMT_E2D =
     * -1.
     */
    public static final int
            IOMT_D2E = 1,
            IOMT_D2LV = 2,
            IOMT_D2A = 3,
            IOMT_DXC = 4,
            IOMT_D2T = 5,
            IOMT_DXU = 6,
            IOMT_DXV = 7,
            IOMT_D2DR = 8,
            IOMT_D2PSE = 9,
            IOMT_FPDPXD = 10,
            IOMT_FPQCXD = 11,
            IOMT_UDPXD = 12,
            IOMT_DXSNT = 13,
            IOMT_DXSDDS = 14,
            IOMT_DXG = 15,
            IOMT_DXNF = 16,
            IOMT_D2CDR = 17,
            IOMT_D2LB = 18,
            IOMT_DXFLZR = 19,
            IOMT_DXRF = 20,
            IOMT_DXMSAS = 21,
            IOMT_DXDSFP = 22,
            IOMT_DXSFP = 23,
            IOMT_DXSFPP = 24,
            IOMT_D2SE = 25,
            IOMT_D2TGSDDS = 26,
            IOMT_D2AWG = 27,
            IOMT_DXUFLZ = 28,
            IOMT_GPS = 29,
            IOMT_DIODE = 30,
            IOMT_DXTGV = 31,
            IOMT_D2RF = 32;
    /**
     * Entry k names output module type k + 1.
     */
    public static String omtList = "D2E,D2LV,D2A,DXC,D2T,DXU,DXV,D2DR,D2PSE,DXFPDP,DXFPQC,DXUDP,DXSNT,DXSDDS,DXG,DXNF,D2CDR,D2LB,DXFLZR,DXRF,DXMSAS,DXDSFP,DXSFP,DXSFPP,DXD2SE,TGSDDSXD,D2AWG,DXUFLZ,GPS,DIODE,DXTGV,D2RF";

    // Processor module types
    public static final int
            PMT_DTDM = 1,
            PMT_DTDMX = 2,
            PMT_ZPPM = 3,
            PMT_S6M = 4,
            PMT_V5M = 5,
            PMT_V6M = 6,
            PMT_V7M = 7,
            PMT_K8M = 8;
    /**
     * Entry k names processor module type k + 1.
     */
    public static String pmList = "DTDM,DTDMX,ZPPM,S6M,V5M,V6M,V7M,K8M";

    // DMA functions
    public static final int
            DMA_LOOPNSPIN = -23,
            DMA_INDEX = -22,
            DMA_ALLOCATE = -21,
            DMA_ENABLE = -20,
            DMA_LOADNSPIN = -19,
            DMA_STATUS_W64 = -18,
            DMA_ONDEMAND = -17,
            DMA_BURY = -16,
            DMA_KILL = -15,
            DMA_LOOP = -14,
            DMA_POLL = -13,
            DMA_ACTIVE = -12,
            DMA_RESHOT = -11,
            DMA_LOST = -10,
            DMA_CANCEL = -9,
            DMA_RESET = -8,
            DMA_LOAD = -7,
            DMA_CYCLE = -5,
            DMA_STATUS = -4,
            DMA_WAIT = -3,
            DMA_CONTINUOUS = -2,
            DMA_SPIN = -1,
            DMA_STOP = 0,
            DMA_ONESHOT = 1;

    /**
     * Loads the native library once per process, since useNative is static and shared by every
     * instance; later calls return at once. The native instance methods below need this to have
     * run first.
     */
    public static boolean load() {
        if (useNative == false) {
            try {
                System.loadLibrary("DevIce");
                useNative = true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return useNative;
    }


    public static int detect() {
        load();
        return detect(0);
    }



    public static native int detect(int flags);


    public native int open(String name, int flags);


    public native int close();


    public native int reset(int flags);


    public native int sniff(int flags);


    public native int test(int index, int flags);


    public native int spec(DmaMap map, DmaSpec spec, int sngl);

    
    public native int read(int addr);


    public native int write(int addr, int data);


    public native int writem(int addr, int data, int mask);

    public  native  int name2offset(String sname, int ioport);

    public  native int name2key(String name);

    public native int sendrecv(int num_out_words, byte[] out, byte[] in, int buf_words,
                               int num_in_words, int timeout, int stone);

    public native int send(int num_out_words, byte[] out, byte[] in, int buf_words,
                           int timeout);

    public native int recv(int num_out_words, byte[] out, byte[] in, int len, int timeout);

    public native byte getKeyType(int key);

    public native int getKeySize(int key);

    public native int setKey(int index, int key, byte[] value, int len);

    public native int getKey(int index, int key, byte[] value, int len);

    public native int getKeyV(int index, int key);

    public native int getKeyLn(int index, int key, int def);

    public native int getKeyL(int index, int key);

    public native int getKeyL(int index, int key, int def);

    public native int setKeyL(int index, int key, int value);

    public native int setKeyLn(int index, int key, int value, int def);

    public native double getKeyD(int index, int key);

    public native double getKeyD(int index, int key, double def);

    public native int setKeyD(int index, int key, double value);

    public native int getIntFlagDef(String name, int def);

    public native double getDblFlagDef(String name, double def);

   public native int getRawFlag(String flag, byte[] buf, int len);

    public native int wpm(int addr, int value, int reg);

    public native int rpm(int mcore, int addr);

    public native int wpb(int mcore, int addr, int value);

    public native int
    rpb(int mcore, int addr);

   public native int wpc(int addr, int data, int mask, int reg);

    public native int rpc(int addr, int mask, int reg);

    public native int ioPort(int flags, int rate, int gain, int Fcny, int dec, int fsize, double loss, int iomod, int ioRate, int ioc);

    public native int mapMem(DmaMap map, int size, int flags);

    public native int dmaSetup(int chan, int words, DmaMap map, int offset, int mode);

    public native int dmaChain(int chan, int loops, DmaMap map, int offset, int mode);

    public native int dmaFunc(int chan, int func);

    public native long dmaFuncX(int chan, int func);

    public native int dmaStat(int chan, DmaStat stat);

    public native int dmaDump(int chan, int work);

    public native int loadFile(String path, int map);

    public native int loadFC(int addr, byte[] data, int offset, int length);

    public native int timer(int what, int value);

    public native int nvRam(String name, int ntype);

    public native int tc(int flags, double ticks, double lticks, TimeCode tc, int base);

    public native int tcInsert(DmaMap map, TimeCode tc, int offset);

    public native int buffer(DmaMap map, int len, byte[] buffer, int start, int end);

    public native int query(int query, int param, byte[] buffer, int tbl);

    public native int str2ip(String ip);


    public native int setMapData(long addr, int offset, byte[] buf, int bufOffset, int len);
    public native int getMapData(long addr, int offset,  byte[] buf, int bufOffset, int len);
    public native int compress(byte[] in, int ins, byte[] out, int ous, int len);
    public native int cvt12(long addr,  byte[] outbuf, int offset, int len);

    /**
     * Allocates and maps memory of the given size and returns the map, or null when the native
     * call reports a negative status.
     */
    public DmaMap mapMem(int size) {
        DmaMap map = new DmaMap();
        map.mode = DmaMap.MEM;
        // size is in the packed physical form, so it is widened to bytes with phys2long. For
        // example, 0x08000001 means 4 GiB.
        map.bytes = phys2long(size);
        if (mapMem(map, size, DmaMap.MEM) < 0) {
            return null;
        }
        // dev is set only on success, since close and the buffer methods call through it.
        map.dev = this;
        return map;
    }

    /// todo:  figure out if this is a good idea /  can we allow a default device?
    public DmaMap getMap() {
        return new DmaMap();
    }

    

    public static class DmaStat {
        public int index;
        public int cycle;
    }

    /**
     * A view of device memory mapped for DMA. It is an inner class, so it reads MAXALLOC from the
     * DevIce that created it, and every map must be made through a DevIce instance.
     */
    public class DmaMap {
        /**
         * Page size used to round paged windows up. PGMSK is the low-bit mask for that rounding.
         */
        public static final long PGSZ = 8192;
        public static final long PGMSK = PGSZ - 1;
        public static final int MEM = 1;
        public static final int RAMD = 2;
        public static final int DISK = 3;
        public static final int COPY = 4;
        public static final int NOCHK = 10;

        public long vaddr = 0;           /**< virtual address */
        public long paddr = 0;           /**< source/destination address */
        /**
         * In paged mode this is the region offset where the current mapped window starts.
         * getSubMap also stores the slice start here.
         */
        public long offset = 0;          /**< file offset */
        public long bytes = 0;           /**< number of bytes */
        /**
         * Size of the currently mapped window. Zero means nothing is mapped, and the next
         * getVirtualAddress call will map.
         */
        public long vbytes = 0;          /**< number of virtual bytes */
        public int mode = 0;            /**< indicate mapping mode */

        /**
         * When set, only a window of about MAXALLOC bytes is mapped at a time instead of the whole
         * region.
         */
        public boolean paged;  // paged DMAs, can page in slices of memory on demand.
        public byte[] buf;
        public String devn;

        protected DevIce dev;



        public void close() {
            close(0);
        }

        /**
         * Releases the mapping. RAMD maps first drop any mapped window (-4 paged, -3 not, matching
         * the 4 and 3 used to map), then make a final release call unless flags is NOCHK. Other
         * modes release in one call with the size in encoded form.
         */
        public void close(int flags) {
            // The byte count is passed in the packed 32-bit form built by long2phys. It is only
            // used by the non-RAMD branch.
            int size = long2phys(this.bytes);
            if (this.mode == RAMD) {
                if (vbytes > 0) {
                    dev.mapMem(this, 0, (this.paged ? -4 : -3));
                    // Clearing vbytes makes a later getVirtualAddress map again instead of using a
                    // released window.
                    vbytes = 0;
                }
                if (flags != NOCHK) {
                    dev.mapMem(this, 0, 0);
                }

            } else {
                dev.mapMem(this, size, -1);
            }
        }

        public String toString() {
            return "DmaMap bytes=" + bytes + " paddr=" + paddr + " vaddr=" + vaddr;
        }

        /**
         * buf is the staging area for setBuffer and getBuffer. Both always use it from index 0, so
         * it must hold at least len bytes.
         */
        public void setBufferSize(int size) {
            this.buf = new byte[size];
        }

        /**
         * Copies buf[0..len) into the map at offset, moving the mapped window first if needed.
         */
        public int setBuffer(int offset, int len) {
            long addr = getVirtualAddress(offset, len);
            return dev.setMapData(addr, 0, this.buf, 0, len);
        }

        /**
         * Copies len bytes from the map at offset into buf[0..len), moving the mapped window first
         * if needed.
         */
        public int getBuffer(int offset, int len) {
            long addr = getVirtualAddress(offset, len);
            return dev.getMapData(addr, 0, this.buf, 0, len);
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        /**
         * Returns slice index of parts equal slices that share this map's addresses and settings.
         * vbytes stays 0, so the slice maps its own window on first access.
         */
        public DmaMap getSubMap(int index, int parts) {
            DmaMap map = new DmaMap();

            // Zero or negative part counts are treated as a single slice.
            if (parts<=0){
                parts=1;
            }

            // Integer division drops the remainder. For example, bytes 1000 in 3 parts gives 333
            // per slice, and the last byte falls in no slice.
            map.bytes = bytes / parts;
            map.paddr = paddr;
            map.vaddr = vaddr;
            // Slice start in the region, e.g. index 2 of 3 from 1000 bytes starts at 666.
            map.offset = index * map.bytes;
            map.dev = dev;
            map.devn = devn;
            map.paged = paged;
            map.mode = mode;
            return map;
        }

        /**
         * Copies the mapping fields only. paged, buf and devn on the target are left as they were.
         */
        public void copyTo(DmaMap dma) {
            dma.dev = dev;
            dma.mode = mode;
            dma.paddr = paddr;
            dma.vaddr = vaddr;
            dma.bytes = bytes;
            dma.offset = offset;
            dma.vbytes = vbytes;
        }

        /**
         * Returns a virtual address for len bytes at offset, moving the mapped window first if the
         * range is not inside it. The offset parameter is a position in the whole region, while
         * this.offset is the start of the current window.
         */
        public long getVirtualAddress(long offset, long len) {
            // The whole region is already mapped, so no window bookkeeping is needed. A map with
            // bytes and vbytes both zero also takes this branch and maps nothing.
            if (this.vbytes == this.bytes)
                return vaddr + offset;

            // Remap only when the range starts before the window or ends past it. With vbytes 0
            // this is true for any len > 0, so the first access always maps.
            if (offset < this.offset || offset + len > this.offset + this.vbytes) {
                if (paged) {
                    // The old window is released (-4) before a new one is mapped (4). Close uses
                    // the same -4 for paged maps.
                    if (this.vbytes > 0) dev.mapMem(this, 0, -4);
                    // Aligns the window start down to a MAXALLOC boundary. With the default 256
                    // MiB, an offset of 300 MiB gives a start of 256 MiB.
                    this.offset = offset & ~(MAXALLOC - 1);
                    // The window spans MAXALLOC + len, so a range that starts just under the next
                    // boundary still fits. It is clipped to the end of the region and rounded up
                    // to a whole 8 KiB page. Example: start 256 MiB, len 1 MiB, bytes 1 GiB gives
                    // min(257 MiB, 768 MiB) = 257 MiB, covering 256..513 MiB.
                    this.vbytes = (Math.min(MAXALLOC + len, this.bytes - this.offset) + PGMSK) & ~PGMSK;
                    dev.mapMem(this, 0, 4);
                } else {
                    // Without paging the whole region is mapped once (3). After that, vbytes
                    // equals bytes and the first branch serves every call.
                    this.vbytes = this.bytes;
                    dev.mapMem(this, 0, 3);
                }
            }
            // The address is relative to the window start, not to the start of the region.
            return vaddr + (offset - this.offset);
        }

        public void setPaged(boolean paged) {
            this.paged = paged;
        }

    }

    /**
     * Changes the paging window for every DmaMap of this device from its next remap on. Windows
     * already mapped keep their size. The size must be a power of two, as noted on MAXALLOC.
     */
    public void setMaxAlloc (long size) {
        MAXALLOC = size;
    }

    public static class DmaSpec {
        public int block;     // byte size per block
        public int total;     // full block count
        public int sjump;     // size of jump to add between samples
        public int bjump;     // size of jump to add between blocks
        public float srate;   // transfer rate for samples within each block
        public float brate;   // transfer rate for blocks

        public String toString() {
            return ("Spec Total=" + total + " SRate=" + srate + " BRate=" + brate);
        }
    }

    public static class TimeCode {
        public double offset;
        public double delta;
        public double wsec;
        public double fsec;

        /**
         * Whole and fractional seconds are kept apart and joined only here.
         */
        public double getSeconds() {
            return wsec + fsec;
        }

        public void update(TimeCode tc) {
            this.offset = tc.offset;
            this.delta = tc.delta;
            this.wsec = tc.wsec;
            this.fsec = tc.fsec;
        }

        /**
         * Sets delta to elapsed seconds per offset unit between t1 and this code. Example: offsets
         * 1000 and 3000, 0.002 s apart, give delta 1e-6. The update is skipped when t1 is unset
         * (offset -1 from initMetrics) or when either difference is not positive, so delta keeps
         * its previous value.
         */
        public void computeMetrics(TimeCode t1, double ticks) {
            double dt = this.diff(t1);
            double dx = offset - t1.offset;
            // need to do additional checks for multi-tick computations,
            // but for now, the simple approach works
            if (t1.offset >= 0.0 && dt > 0.0 && dx > 0.0) {
                delta = dt / dx;
            }
        }

        /**
         * Whole and fractional parts are subtracted separately before adding, so a large wsec does
         * not absorb the precision of the small fsec difference.
         */
        public double diff(TimeCode t1) {
            return wsec - t1.wsec + (fsec - t1.fsec);
        }

        /**
         * Measured elapsed time minus the time predicted by delta. With delta 1e-6 and 2000 units
         * over 0.0021 s, this gives 1e-4 s.
         */
        public double err(TimeCode t1) {
            return diff(t1) - (offset - t1.offset) * delta;
        }

        /**
         * -1 marks offset and delta as not yet known, and computeMetrics checks for it.
         */
        public void initMetrics() {
            offset = -1.0;
            delta = -1.0;
            wsec = 0.0;
            fsec = 0.0;
        }

        public String toString() {
            return "TC Offset=" + offset + " WSec=" + wsec + " FSec=" + fsec + " Delta=" + delta;
        }

    }

    public class IoPort {
        public int type;
        public int index;
        public int dmac;
        public int dir;
        public int flags;
        public int pad;
        public double rate;
        public double fcny;
        public double dec;
        public double gain;
    }


    /**
     * Packs a byte count or address into 32 bits. Below 4 GiB it is kept as is with the low two
     * bits cleared. At 4 GiB and above it is stored shifted right by 5 (64-byte granularity), with
     * bit 0 set to mark that form.
     */
    protected int long2phys(long addr) {
        long phys;
        if ((addr >> 32) != 0) {
            // Example: 0x1_0000_0000 (4 GiB) >> 5 = 0x08000000, and setting the marker gives
            // 0x08000001.
            phys = ((addr >> 5) & ~1) | 1;
        } else {
            // Example: 0x1003 becomes 0x1000.
            phys = (addr >> 0) & ~3;
        }
        return (int) phys;
    }


    /**
     * Inverse of the packing. Bit 0 marks the shifted-by-5 form and bit 4 the shifted-by-10 form
     * made by page2phys; anything else is a plain byte value.
     */
    protected long phys2long(int addr) {
        long vaddr;
        long paddr = addr & 0xffffffffL;        // integer expanded
        if ((addr & 1) != 0) {      // convert 0/32 hybrid mode
            // Example: 0x08000001 gives 0x08000000 << 5 = 4 GiB.
            vaddr = (paddr & ~1) << 5;
        } else if ((addr & 16) != 0) {
            // Example: 0x400010 gives 0x400000 << 10 = 4 GiB.
            vaddr = (paddr & ~(16 | 3)) << 10;
        } else {
            vaddr = (paddr & ~3) << 0;
        }
        return vaddr;
    }


    /**
     * The low two bits are cleared, so the result is always a plain word-aligned value and never
     * carries the bit 0 marker.
     */
    protected int int2phys(int addr) {
        return addr & ~3;
    }


    /**
     * A value in the shifted form cannot be shown as a plain int, so it maps to -1.
     */
    protected int phys2int(int addr) {
        if ((addr & 1) != 0)
            addr = -1;
        return addr;
    }


    /**
     * Converts a packed value to a 32-bit word index (bytes / 4). Example: 0x08000001 << 3 =
     * 0x40000008, masked to 0x40000000 words, which is 4 GiB. 0x400010 gives the same via << 8.
     */
    protected int phys2word(int addr) {
        int word = 0;
        if ((addr & 1) != 0) {
            word = ((addr << 3) & ~15);
        } else if ((addr & 16) != 0) {
            word = (((addr & ~16) << 8) & ~1023);
        } else {
            // The mask drops any sign bits brought in by the shift.
            word = ((addr >> 2) & 0x3fffffff);
        }
        return word;
    }


    /**
     * Inverse of phys2word. Word indexes of 2^30 and above (4 GiB and up) go to the shifted-by-5
     * form, and smaller ones to a plain byte value.
     */
    protected int word2phys(int word) {
        int addr = 0;
        if ((word & 0xc0000000) != 0) {
            // Example: word 0x40000000 >> 3 = 0x08000000, with marker 0x08000001, matching
            // long2phys(4 GiB). The mask clears sign bits from the arithmetic shift.
            addr = (((word >> 3) & 0x1ffffffe) | 1);
        } else {
            addr = (word << 2);
        }
        return addr;
    }


    protected int phys2page(int addr) {
        int page = 0;
        if ((addr & 1) != 0) {
            page = ((addr << 5) & ~63);
        } else if ((addr & 16) != 0) {
            page = ((addr << 0) & ~3);
        } else {
            page = ((addr >> 10) & 0x3ffffc);
        }
        if ((page & 1) != 0) {
            page = ((page << 8) & ~511);
        } else {
            page = ((page >> 8) & 0xffffff);
        }
        return page;
    }


    /**
     * Takes a count in 1 KiB units. Counts up to 22 bits become plain bytes, e.g. 0x100 gives
     * 0x40000. Larger counts are kept and tagged with bit 4, e.g. 0x400000 gives 0x400010, which
     * phys2long reads as 4 GiB.
     */
    protected int page2phys(int page) {
        int phys = 0;
        if ((page & ~0x3fffff) != 0) {
            phys = ((page & ~3) | 16);
        } else {
            phys = page << 10;
        }
        return phys;
    }


    /**
     * Byte address to word index, truncated to 32 bits.
     */
    protected int long2word(long addr) {
        return (int) ((addr >> 2) & ~0);
    }


    /**
     * The ~0L mask keeps every bit, so a negative word gives a negative result.
     */
    protected long word2long(int word) {
        return ((word & ~0L) << 2);
    }

    /**
     * Do an in-place unpack of packed 12xxx data, working backwards from the end of the buffer.
     *
     * @param buf The buffer to unpack
     * @param end Index where unpack ends, set to buf.length for end of buffer
     */
    public void unpack12xxx(byte[] buf, int end) {
        int mid = (end / 4) * 4;
        int src = (end / 4) * 3;
        while (src > 0) {
            buf[(mid -= 4) + 0] = (byte) (buf[(src -= 3) + 0] << 4);
            buf[(mid) + 1] = (byte) ((buf[(src) + 0] << 4) | ((buf[(src) + 1] >> 4) & 15));
            buf[(mid) + 2] = (byte) (buf[(src) + 1] & 0xf0);
            buf[(mid) + 3] = buf[(src) + 2];
        }
    }

    /**
     * Reads a text flag of at most 128 bytes. An empty result or a native status of 0 or less
     * returns defaultValue. Bytes are decoded with the platform default charset.
     */
    public String getStrFlagDef(String name, String defaultValue) {
// todo:  buf size should be a constant, likely wont be flags longer than this.
        int maxSize = 128;
        byte[] buf = new byte[maxSize];
        int size = getRawFlag(name, buf, maxSize);
        if (size > 0)
            return new String(buf, 0, size);
        return defaultValue;
    }

    /**
     * Reads a text key of up to maxSize bytes. The native terminator and any trailing bytes below
     * 32 are dropped. Returns null when getKey returns 0 or less, or when nothing is left.
     */
    public String getKeyS(int index, int key, int maxSize) {
        byte[] buf = new byte[maxSize];
        int size = getKey(index, key, buf, maxSize);
        // strip trailing control characters
        while (size > 0 && buf[size - 1] < 32)
            size--;
        if (size <= 0)
            return null;
        return new String(buf, 0, size);
    }

    /**
     * Sends the text with a trailing NUL byte. len counts chars, so the value must encode to one
     * byte per char for the NUL to land at the end.
     */
    public int setKeyS(int index, int key, String value) {
        int len = value.length();
        // The extra "0" makes the array one byte longer, and that byte is then overwritten with
        // the terminator.
        byte[] tmp = (value+"0").getBytes();
        tmp[len] = 0;
        // len + 1 counts the terminator in the length sent.
        return setKey(index,key,tmp,len+1);
    }

    // Flags
    public static final int
            FLG_TEST = 1,
            FLG_NOBRK = 2,
            FLG_BIGEND = 4,
            FLG_HS = 8,
            FLG_MUXCLK = 0x10,
            FLG_INTCLK = 0x20,
            FLG_TC = 0x40,
            FLG_LOOP = 0x80,
            FLG_NOLOCK = 0x100,
            FLG_DISABLE = 0x200,
            FLG_VERBOSE = 0x400,
            FLG_NCCLK = 0x800,
            FLG_BOOT = 0x1000,
            FLG_TUNER = 0x2000,
            FLG_CLKI = 0x4000,
            FLG_MSBI = 0x8000,
            FLG_VHS = 0x10000,
            FLG_DUAL = 0x20000,
            FLG_MUX = 0x40000,
            FLG_ALT = 0x80000,
            FLG_SGO = 0x100000,
            FLG_TGO = 0x200000,
            FLG_GGO = 0x400000,
            FLG_XGO = 0x800000,
            FLG_OP1 = 0x1000000,
            FLG_OP2 = 0x2000000,
            FLG_OP3 = 0x4000000,
            FLG_OP4 = 0x8000000,
            FLG_BIT0 = 0x10000000,
            FLG_BIT4 = 0x20000000,
            FLG_RGO = 0x40000000,
            FLG_BACKEND = 0x80000000,
            FLG_BIT1 = 0x30000000,    // complex mask: for MC core and SM 8TR backplane
            FLG_NIO = 0x80000000;     // complex mask: for NIO peripheral

    /**
     * Entry n names flag bit n. Bit 7 (FLG_LOOP) is listed as Resv, and bit 31 as NIO, which
     * shares its value with FLG_BACKEND.
     */
    static public final String flagList =
            "Test,NoBrk,BigEnd,HS,MuxClk,IntClk,TC,Resv,NoLock," +
                    "Disable,Verbose,NcClk,Boot,Tuner,ClkInv,MsbInv,VHS,Dual,Mux," +
                    "Alt,SGo,TGo,GGo,XGo,Op1,Op2,Op3,Op4,Bit0,Bit4,RGo,NIO";

    // Reference bits
    public static final int
            FLG_XTGO = (FLG_TGO | FLG_XGO),
            FLG_STGO = (FLG_SGO | FLG_TGO),
            FLG_XSTGO = (FLG_XGO | FLG_STGO),
            FLG_NOWAIT = FLG_OP1,
            FLG_LINK = FLG_OP2,
            FLG_FTUN = FLG_OP1,
            FLG_DTUN = FLG_OP2,
            FLG_GTUN = FLG_OP3,
            FLG_MTUN = FLG_OP4,
            FLG_TCINTERP = FLG_OP1,
            FLG_TCDELTA = FLG_OP2,
            FLG_INFO = FLG_OP1,
            FLG_XFER = FLG_OP2,
            FLG_SHARC = FLG_OP1,
            FLG_IOC = FLG_OP2,
            FLG_PM = FLG_OP1 | FLG_OP2,
            FLG_FC = FLG_OP3,
            FLG_PPC = FLG_OP1 | FLG_FC,       // PPC Device
            FLG_FLASH = FLG_OP2 | FLG_OP3,
            FLG_MOD = FLG_OP4,       // Modules
            FLG_STRATIX = FLG_OP1 | FLG_OP4,
            FLG_VIRTEX = FLG_OP2 | FLG_OP4;

    // Turbo features
    public static final int
            FLG_UFILT = 0x0001,    // event add FIR & COE support
            FLG_UCFIR = 0x0002,
            FLG_NCFIR = 0x0004,
            FLG_PFIR4 = 0x0008,
            FLG_AOVSR = 0x0010,     // AOvsr / Narrowband
            FLG_POVSR = 0x0020,     // AOvsr / Narrowband
            FLG_ITDEC = 0x0040,     // BitsTS / Picture
            FLG_RESAMP = 0x0080,     // DOvsr Interpolator
            FLG_DSYNC = 0x0100,     // LTE / Ultra
            FLG_TALT1 = 0x0200,     // Big Time Alt Model
            FLG_FSYNC = 0x0400,
            FLG_GSYNC = 0x0800,
            FLG_TBANK = 0x1000,
            FLG_URFIR = 0x2000,
            FLG_PRESAMP = 0x4000,   // non DOvsr Interpolator
            FLG_FIRONLY = 0x8000,   // Turbo DeciFIR
            FLG_ITCPC = 0x10000,
            FLG_ITFMT = 0x20000,
            FLG_PMWBR = 0x40000,   // Wideband PM Core - receive only
            FLG_PMWBT = 0x80000;   // Wideband PM Core - receive / transmit

    /**
     * Entry n names turbo feature bit n.
     */
    static public final String tflagList =
            "UFilt,UCFir,NCFir,PFir4,AOVSR,POVSR,ITDec,Resamp,DSync,TAlt1,FSync," +
                    "GSync,TBank,URFir,PreSamp,FirOnly,ITCPC,ITFmt,PMWBR,PMWBT";

    // Memory map location
    public static final int
            FLG_PPC_MEM = 0,     // PPC memory space (32M via Virtex)
            FLG_PPC_BUS = 1,     // PPC Bus (16B @ 125)
            FLG_CTL_BUS = 2;     // Raw Control Bus (32M via Virtex)

    /**
     * Entry n names driver flag bit n. Empty entries are bits without a name.
     */
    static public final String drvFlgList = "RefX,PPSX,IrbX,,,,,,Ref1,PPS1,,,Ref2,PPS2";

    // RF Options
    static public final String rfOptsList =
            "Enable,XRef,XADClk,Atten,LNA,DCS,AIS,AGC,BBAmp,Mute";

    // Query Cache Keys   (trimmed version)
    public static final int
            KEY_RATE = 1,      /* sample rate (sps) samples/second */
            KEY_FREQ = 2,      /* center frequency (Hz) Hz         */
    KEY_DEC = 3,       /* decimation (dec) n:1             */
            KEY_GAIN = 4,      /* gain (dB) dB                     */
            KEY_OVSR = 5,      /* oversampling (osr) x             */
            KEY_FRAME = 6,      /* current frame                    */
            KEY_ALG = 7,      /* modulation algorithm             */
            KEY_FEED = 8,      /* feedback mode                    */
    KEY_TCOFF = 9,      /* static timecode offset           */
            KEY_FLAG = 10,     /* flags (32b value)                */
            KEY_SWAP = 11,     /* byte swap (mask)                 */
            KEY_CHAIN = 12,     /* mod flags                        */
            KEY_RATIO = 13,     /* internal clock ratio             */
            KEY_MCFG = 14,     /* mcore config word (MSD init)     */
    KEY_BREAK = 15,     /* tx/rx break                      */
            KEY_CHAN = 16,     /* channel mask                     */
            KEY_ACTIVE = 17,     /* active flag (wake from poweroff) */
            KEY_DELAY = 18,     /* static receive delay (samples)   */
            KEY_PKTLEN = 19,     /* DXG packet length                */
            KEY_DFREQ = 20,     /* demodulation freq (dds freq)     */
    KEY_FRAMEDEC = 28,     /* frame decimation factor          */
            KEY_PRCCLK = 21,     /* processing clock limit (Hz)      */
            KEY_IOCCLK = 22,     /* IOC clock limit                  */
            KEY_ICLK = 23,     /* IOC clock (before PLL)           */
            KEY_CCLK = 24,     /* CPU clock (after PLL)            */
            KEY_MCLK = 25,     /* CPU bus clock                    */
    KEY_PCLK = 26,     /* CPU peripheral clock             */
            KEY_TUNCLK = 27,     /* sampling clock for IOC tuner     */
            KEY_DRATE = 29,     /* derived sample rate (rate * down)*/
    KEY_CLKI = 31,     /* invert clock                     */
            KEY_MSBI = 32,     /* np bit swap                      */
            KEY_BIT = 33,     /* bit number                       */
            KEY_BITS = 34,     /* BitRcvr PMBOX bits               */
    KEY_CLKDLY = 35,     /* ADC clock delay                  */
            KEY_ATCCALIB = 36,     /* PM6000 Autotune & Calib          */
            KEY_NODMA = 37,     /* disable wakeup DMA               */
            KEY_TODO = 38,     /* pending frame count              */
            KEY_GAP = 39,     /* xmt gap                          */
    KEY_FLGBSET = 41,     /* rx buffer flags to set           */
            KEY_FLGBCLR = 42,     /* rx buffer flags to clear         */
            KEY_TFLGBSET = 43,     /* tx buffer flags to set           */
            KEY_TFLGBCLR = 44,     /* tx buffer flags to clear         */
    KEY_STIME = 47,     /* system up time (sec*1000)        */
    KEY_NFREQ = 51,     /* nco frequency (HZ)               */
            KEY_NDEC = 52,     /* nco decimation                   */
            KEY_HUNG = 53,     /* hung frame count                 */
    KEY_CRC32 = 54,     /* crc mode                         */
    KEY_SEQERR = 55,     /* packet sequence error count      */
    KEY_SEQFILL = 56,     /* pad num words on packet seq err  */
            KEY_PKTHDR = 57,     /* packet header type for xfer mode */
    KEY_NRATIO = 58,     /* receive NCO ratio                */
    KEY_INBYTE = 59,     /* Num 32b words in rcvr            */
            KEY_INBYTE_W64 = 60;     /* read request in/out byte counts  */

    // RF Options
    public static final int
            KEY_RFFREQ = 61,     /* RF frequency                     */
            KEY_RFGAIN = 62,     /* RF Gain (combined gain)          */
            KEY_RFBW = 63,     /* RF Bandwidth (MHz)               */
            KEY_RFOPTS = 64,     /* RF Options                       */
    KEY_RFATTN = 65,     /* RF Attenuation                   */
            KEY_RFPWR = 66,     /* RF Power                         */
            KEY_RFAIS = 67,     /* RF Analog Input Select           */
            KEY_RFCAIS = 68,     /* RF Chn Ctl Analog Input Select   */
            KEY_TCXO = 69,     /* Tuner TCXO invert                */
    KEY_AGCTC = 70;     /* AGC time constant                */

    // McoreEx  (LTE & UltraWB)
    public static final int
            KEY_MCORES = 79,     /* multiple cores select mask      */
    KEY_AGCCF = 71,     /* AGC coef                         */
            KEY_MGAIN = 72,     /* mscope gain                      */
            KEY_MFREQ = 73,     /* mscope freq (ch - 0x1000)        */
    KEY_NTPOFF = 74,     /* ntp offset (sec)                 */
            KEY_GPS = 75,     /* ICE-SAND GPS lat/lon/alt/...     */
            KEY_SYSMON = 76,     /* ICE-SAND sysmon input lvls       */
    KEY_GPSMODE = 77,     /* ICE-SAND default gps mode        */
    KEY_LOG = 78;     /* log file                         */

    // FSO Probe
    public static final int
            KEY_NFGAIN = 81,
            KEY_NYBW = 82,
    KEY_FBWF = 83,
    KEY_CYCLO = 84;

    // Query only (non Cache) Keys   (Trimmed List)
    public static final int
            KEY_CTYPE = 101,     /* core type (CTL Bus DEV_CID)      */
            KEY_PTYPE = 102,     /* peripheral type (CTL Bus)        */
            KEY_PINDEX = 103,     /* peripheral index (CTL Bus)       */
            KEY_MTYPE = 104,     /* module type                      */
            KEY_MREV = 105,     /* module rev                       */
            KEY_TEMP = 106,     /* module temperature               */
            KEY_CHNS = 107,     /* core channels                    */
            KEY_CPC = 108,     /* channels per core (IOC)          */
    KEY_STATUS = 109,     /* Atlas HCA Status                 */
            KEY_VERSION = 110,     /* DevIce version string            */
    KEY_MCHNS = 111,     /* Mspector channels                */
            KEY_CBUFSZ = 112,     /* Channel pool buffer size         */
    KEY_IOCTYPE = 113,     /* IOC type                         */
            KEY_TINC = 114,     /* expanded to 256 bits             */
            KEY_DRIVER = 115,     /* Device Name                      */
            KEY_TCMODE = 116,     /* Time Code Mode                   */
    KEY_IDCODE = 117,     /* DevIce Identification             */
            KEY_UIDCODE = 118,     /* DevIce Identification             */
    KEY_USER1 = 119,     /* User 128b value (Init)           */
            KEY_USER2 = 120,     /* User 128b value (Init)           */

    // Peripheral Management Keys
    KEY_PMSTAT = 121,     /* PM Status                        */
            KEY_BSCAN = 122,     /* Boundary Scan                    */
    KEY_PMTYPE = 125,     /* PM type (JTAG Bus PM_CSTR)       */
            KEY_PMCODE = 126,     /* PM boot code (JTAG Bus PM_ID)    */
    KEY_CONFIG = 127,     /* HCA Configuration Flags          */
            KEY_DETECT = 128,     /* Device detect                    */
    KEY_QALLOC = 129,     /* Queue Alloc                      */
    KEY_VERBOSE = 130,     /* Verbosity level                  */
    KEY_RSTIME = 131,     /* Reset Time                       */
    KEY_TPOE = 132,     /* Timecode Port Offset Enable      */
            KEY_ROUTE = 133,     /* Core MUX Routing Control         */
    KEY_TIMEOUT = 134,     /* HCA Device Timeout Value         */
    KEY_PMHBT = 135,     /* Peripheral Manager Heartbeat     */
    KEY_GCHIP = 136,     /* Global Chip Select Virtual Address   */


    KEY_JTAGPORT  = 137,
    KEY_FPGAREV   = 138,
    KEY_FPGASIG   = 139,

    KEY_TPD       = 140, //   /**< time per line   */
    KEY_TPDX      = 141,  //   /**< time per line for tuner */
    KEY_RMPL      = 142,  //     /**< max rd payload size (+id)     */
    KEY_WMPL      = 143, //     /**< max wr payload size            */
    KEY_ROUTF     = 144, //     /**< Feature Switches / Routing       */
    KEY_DMACHK    = 145,   //  /**< Check DMA offset                 */
    KEY_DMAOFF    = 146,     //  /**< Check DMA offset                 */
    KEY_STATE     = 147,
    KEY_DUMP      = 148,
    KEY_MBITS     = 149,
    KEY_TPSR      = 150,
    KEY_MPCIO     = 151,
    KEY_CUID      = 152,
    KEY_EMT       = 153,
    KEY_EYESCAN   = 154,
    KEY_ADLM      = 155,
    KEY_NAME      = 156,
    KEY_HWREV     = 157,
    KEY_EVCNT     = 158,
    KEY_RTCLK     = 159,   //  /**< Real time clock (ntp sec) */
    KEY_MGTDUMP   = 160,   //  /**< Dump MGT Start/End Load Address */
    KEY_DRVFLG    = 161,
    KEY_DCSBN     = 162,      // selects HAB to use tx dcs buffers.
    KEY_CLKSTAT   = 163,      // HAB clock status PCIE,NIOU,DRIO,A-pad
    KEY_MTOFF     = 164,      // HAB DAC tone offset & FIFO offset (20nh)
    KEY_ENABLE = 165,
    KEY_SPEEDS   = 166,
    KEY_FPGADSG   = 167,     //   TXU and RXU accessible
    KEY_ROUTIOS   = 168,
    KEY_DSGTYPE   = 169,

    KEY_NVME = 170,
    KEY_NIOP = 171,
    KEY_NVMS = 172 ,
    KEY_NIOS = 173,
    KEY_VCTL = 174,
    KEY_NPM = 175,

    KEY_MTYPE1 = 191, /**< module type: primary DevIce addin card        */
            KEY_MTYPE2 = 192, /**< module type: secondary DevIce addin card      */
            KEY_MREV1  = 193, /**< module revision: primary DevIce addin card    */
            KEY_MREV2  = 194, /**< module revision: secondary DevIce addin card  */
    KEY_PMTYPE1= 195, /**< peripheral management type: primary FPGA      */
            KEY_PMTYPE2= 196, /**< peripheral management type: secondary FPGA    */
    KEY_PM1CODE= 197, /**< peripheral management code: primary FPGA      */
            KEY_PM2CODE= 198, /**< peripheral management code: secondary FPGA    */
    KEY_PMINDEX= 199 ,/**< program core using this PM code                  */

    KEY_PCICLK = 201, // PCI clock
            KEY_PCIBUS = 202, // PCI bus
            KEY_PCIBW  = 203, // PCI bandwidth limit
            KEY_PCIREV = 204, // PCI revision
            KEY_PFIFO  = 205, // PCI fifo configuration
            KEY_AFIFO  = 206, // ADC fifo configuration
            KEY_PCINACK= 207, // No PCIe nack's
            KEY_PCIGEN = 208, // PCIe generation
            KEY_PCILANES = 209;

    // IP
    public static final int
            KEY_IPADDR  = 401, /**< IP: 64bit str[64]                 */
            KEY_IPCONN  = 402, /**< IP: open "ip:addr:port"           */
            KEY_IPDISC  = 403, /**< IP: disconnect "ip:all|port(s),..."  */
            KEY_IPVLAN  = 404, /**< IP: vlan "nid,ip,vid,dev" w/del   */
            KEY_IPSOCK  = 405, /**< IP: Get Socket List               */
            KEY_PING = 408;


    // ---- IOM types -----------------------------
    public static final int
            KEY_IOC = 0x1000,     /* ioc key (0x1000)                 */
    KEY_IOCIOM = 0x1000,     /* ioc iom cmd/dat (0x1001 - 0x100f)*/
            KEY_IOCALG = 0x1010,     /* ioc alg cmd//sdat( 0x1011*0x101f)*/
            KEY_IOCRAM = 0x1020,     /* ioc ram cmd/dat (0x1021 - 0x102f)*/
    KEY_MOD    = 0x2000,     /* Module Keys                       */
    KEY_APP    = 0x4000,     /* App key (0x4000)                 */
    KEY_FLASH = 0x8000,     /* Flash part Key                   */
     KEY_CORE = 0x01000000,     /* Core key (0x01000000)            */
    KEY_MCORE = 0x02000000;     /* Mcore key (0x02000000)           */

    public static final int
    KEY_ARGS  = 300,      /**< args key (num args, args)        */
    KEY_TABLE = 350,      /**< table key (base key <<16 | len)  */
    KEY_TRACE = 360,      /**< trace key set trace_mask         */
    KEY_CNAME = 370,      /**< retrieve core name               */
    KEY_QSTAT = 380;      /**< Atlas Status String              */

    public static final int
    KEY_NULL   = -1;      /**< null                            */

    // Queries
    public static final int
            QUERY_FPLAN = 1;      /**< FPGA plan                       */



    /**
     * Text names for a few of the keys above.
     */
    protected static String keys[] = new String[] {
            "ACTIVE",
            "CTYPE",       /**<   KEY_CTYPE */
            "VERSION",
            "RATE",
            "FREQ",
            "DEC",
            "GAIN"
    };
// Algorithms
    public static final int
            ALG_NULL = 0,
            ALG_NOOP = 1,    // no operation (typically used for data xfer)
            ALG_USER = 2,    // user-mode   (passes ALG_USER samples to user)
            ALG_SWAP = 3,    // moves data from input to output (swapped)
            ALG_LUT = 4,    // moves data from input to output (looked up)
            ALG_AM = 5,    // amplitude modulation
            ALG_FM = 6,    // frequency modulation
            ALG_PM = 7,    // phase modulation
            ALG_PSK = 8,    // binary phase shift
            ALG_QPSK = 9,    // quad phase shift
            ALG_TTDM = 10;    // time-tag

    /**
     * Starts at ALG_NOOP, so entry k names algorithm k + 1. ALG_TTDM has no entry.
     */
    public static final String
            algList = "NOOP,USER,SWAP,LUT,AM,FM,PM,PSK,QPSK";

// Time Tag Modes
    public static final int
            TCM_OFF = 0,
            TCM_CPU = 1,
            TCM_ZTC = 2,
            TCM_SDN = 3,
            TCM_SMS = 4,
            TCM_DTL = 5,
            TCM_IRB = 6,
            TCM_SDDS = 7,
            TCM_ICE = 8,
            TCM_VRT = 9,
            TCM_FILE = 10,
            TCM_STC = 12;      // reserved for System Time Send

    /**
     * Entry k names mode k + 1. The empty entry keeps STC at value 12, since 11 is not assigned.
     */
    public static final String
            tcmodeList = "CPU,ZTC,SDN,SMS,DTL,IRB,SDDS,ICE,VRT,FILE,,STC";

// Time Tag Errors
    public static final int
            TC_OKNC = 2,
            TC_OK = 1,
            TC_INACTIVE = -1,
            TC_BADPARAM = -2,
            TC_NOBITS = -3,
            TC_NOBARKER = -4,
            TC_BCDERR = -5,
            TC_NAN = -6,
            TC_NOCLOCK = -7;

    /**
     * Entry k names error -(k + 1). The positive success codes are not listed.
     */
    public static final String
            tcerrList = "InActive,BadParam,NoBits,NoBarker,BCDErr,NAN,NoClock";


// Buffer Offsets and Masks (Buffer Type based)
    public static final int
            VCTX_CHX = 0x00,    // Channel transmitted on
            VCTX_SEC = 0x01,    // Sec portion of modulation period
            VCTX_BW = 0x02,    // RF Bandwidth  (MHz)
            VCTX_IF = 0x03,    // IF Output frequency (GHz)
            VCTX_RF = 0x04,    // RF final output frequency
            VCTX_REFL = 0x07,
            VCTX_GAIN = 0x08,
            VCTX_SR = 0x0a,
            VCTX_TEMP = 0x0d,
            VCTX_FMT = 0x10,
            VCTX_GPS = 0x11,
            VCTX_DSEC = 0x14,
            VCTX_HSEC = 0x15,
            VCTX_MSEC = 0x16,
            VCTX_NOCID = 0x17,

// Duplicate Metadata Entries
            VCTX_XSR = 0x18,    // Mirrors (SR)
            VCTX_XIF = 0x19,    // Mirrors (IF)
            VCTX_XRF = 0x1a,    // Mirrors (RF)
            VCTX_XGAIN = 0x1b;    // Mirrors  (Gain)

    /**
     * Entry n names buffer offset n. Empty entries are offsets with no name.
     */
    static public final String vctxList =
            "OnChx,OnSec,BW,IF,RF,,,REFL,GAIN,,SR,,,TEMP," +
                    ",,FMT,GPS,,---,dSec,cSec,mSec,NoCID,xSR,xIF,xRF,xGAIN";


    public static final int
            BUF_MASK = 0x01,     // Handle masked data
            BUF_EXPAND = 0x02;     // Expand data to local


    public static final int          // Packet Header
            PKT_RMIF = 0x100000,   // Unclassified Remote Interface
            PKT_ACMD = 0x200000;   // Advanced Command Mode  (XFER/Stream)

    public static final int
            // CMD or ACMD [31:0]:   {FMT[31:24] | OPWORD[23:16] | PARAM[15:0] }
            //       index  [31:16]"
            //       len    [15: 0]          // 0 for no req size (rd)
            PKTF_BUS_RD = 1,   // Peripheral bus read  (CTL Bus for IOC)
            PKTF_BUS_WR = 2,   // Peripheral bus write (CTL Bus for IOC)
            PKTF_MEM_RD = 3,   // Memory read   (dword sel)  - resp
            PKTF_MEM_WR = 4,   // Memory write  (dword sel)
            PKTF_MEM_TEST = 5,   // Memory test   (iom_device)
            PKTF_INIT = 6,   // Init ICE Device
            PKTF_MODIFY = 7,   // Modify NIOP Program
            PKTF_RUN = 8,   // Execute DXG
            PKTF_RESET = 9;   // Reset Module

    /**
     * Entry n names bit n of the mcore config word. X and Y differ at bits 20, 26, 27 and 31.
     */
    static public final String mcfgXList =
            "ENA,LEN,TEN,SEN,PLY,COE,MCOE,MCEN," +
                    "8BIT,1BIT,BIT1,BIT4,LSBX,UOPT,CLKI,MSBI," +
                    "SGO,TGO,GGO,XGO,DUAL,MUX,VHS,ALT," +
                    "LP1,LP2,LP3,SP1,IOM1,IOM2,?,?";

    static public final String mcfgYList =
            "ENA,LEN,TEN,SEN,PLY,COE,MCOE,MCEN," +
                    "8BIT,1BIT,BIT1,BIT4,LSBX,UOPT,CLKI,MSBI," +
                    "SGO,TGO,GGO,XGO,IQ,MUX,VHS,ALT," +
                    "LP1,LP2,FLIP,CLKM,IOM1,IOM2,?,BMUX";

    /**
     * Each of these 32-entry lists names bit n of a route mask. Which list applies depends on the
     * board type.
     */
    static public final String routeListMB =
            "CA2HA,CB2HA,CA2HB,CB2HB,HA2CA,HB2CA,HA2CB,HB2CB,"+
                    "CA2TB,CA2TA,CB2TB,CB2TA,HA2TA,HB2TA,HA2TB,HB2TB,"+
                    "NP2R,HP2R,HA2R,HB2R,CA2R,CB2R,TA2R,TB2R,"+
                    "R2NP,R2HP,R2HA,R2HB,R2CA,R2CB,R2TA,R2TB" ;

    static public final String routeListMBP =
            "CA2HA,CB2HA,CA2HB,CB2HB,HA2CA,HB2CA,HA2CB,HB2CB,"+
                    "TA2HA,CA2TA,CB2TB,TB2HB,HA2TA,HB2TA,HA2TB,HB2TB,"+
                    "NP2R,HP2R,HA2R,HB2R,CA2R,CB2R,TA2R,TB2R,"+
                    "R2NP,R2HP,R2HA,R2HB,R2CA,R2CB,R2TA,R2TB" ;

    static public final String routeListPM =
            "CA2HA,TA2CA,TB2CB,CB2HB,HA2CA,HB2CA,HA2CB,HB2CB,"+
                    "TA2HA,CA2TA,CB2TB,TB2HB,HA2TA,HB2TA,HA2TB,HB2TB,"+
                    "NP2R,TC2R,HA2R,HB2R,CA2R,CB2R,TA2R,TB2R,"+
                    "R2NP,R2TC,R2HA,R2HB,R2CA,R2CB,R2TA,R2TB" ;

// Bit mapping from Settings Key <--> (IOM)  <--> ROUT Key <--> VData key ..
    static public final String routfList =
            "TMuxA,TMuxB,TMuxC,TxOut,HPFDP,HXFDP,CXFDP,TXFDP,"+
                    "CA2CB,CB2CA,TA2TB,TB2TA,TX2HX,CX2HX,TX2CX,CXAOB," +
                    "HXAOB,TXAOB,TA2HX,TB2HX,DIO2P,P2DIO,CXMIX,TXTAG," +
                    "NIO2M,M2NIO,NV2M,M2NV,NIO2HX,HX2NIO,NV2HX,NVSGA" ;

    // Bit mapping of (legacy) i/o status
    public static final String iostatList =
            "iPR,iHP,iHA,iHB,iCA,iCB,iTA,iTB,iNIO,iDIO,iHA1,iHB2,iTA1,iTA2,iTB1,iTB2," +
                    "oPR,oHP,oHA,oHB,oCA,oCB,oTA,oTB,oNIO,oDIO,oHA1,oHB2,oTA1,oTA2,oTB1,oTB2";

}
