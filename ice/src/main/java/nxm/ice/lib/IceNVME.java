/*
 * Runs an endless polling loop that brings up an attached NVMe controller and then serves two
 * request sources: a command byte posted in local word 24, and four-word read/write requests
 * arriving in the command FIFO. Configuration and register traffic goes through rdcfg, wrcfg,
 * rdmem and wrmem, which stage a request header at DBUF and start it with a DCMD write; where a
 * reply is needed, it is read from DBUFR. Admin commands use the 4-entry queue 0 and wait for
 * their own completion inside submitQueue0. Block reads and writes use the 16-entry queue 1 and
 * are completed by rwBlocks and by the main loop. The static queue indices and useSGL are shared
 * by all of these and are reset by enableController, so command 6 must run before any block I/O.
 * Diagnostic results are written to the local window starting at 0x800.
 */
package nxm.ice.lib;

public class IceNVME extends IceJVM {

    /**
     * OR-ed with a register offset by rdmem, wrmem and wrmemx; configTarget writes NTAL | 4
     * (0x1CE10004) and NTAU into config words 0x10 and 0x14.
     */
    public static final int NTAL = 0x1CE10000;
    public static final int NTAU = 0x00000001;

    //
    // Main Pool base addresses
    //
    public static final int DBUF = 0x00800000;
    /**
     * getresp points maddr here and returns the reply word, 16 bytes past the request header
     * staged at DBUF.
     */
    public static final int DBUFR = DBUF + 16;

    //
    // Aux. Pool base addresses
    //
    public static final int BSQ1 = 0x00810000;
    /**
     * Each B address has an X partner: the code fills and reads entries through the B address,
     * while the X address is the one handed to the device in queue registers and commands.
     */
    public static final int XBSQ1 = 0x00200000;
    public static final int BCQ0 = 0x00810800;
    public static final int XBCQ0 = 0x00108000;
    public static final int BSQ0 = 0x00810900;
    public static final int XBSQ0 = 0x00109000;
    public static final int BCQ1 = 0x00810A00;
    public static final int XBCQ1 = 0x0010A000;
    public static final int BPGL = 0x00810C00;
    public static final int XBPGL = 0x0010C000;
    public static final int BMGM = 0x00810D00;
    public static final int XBMGM = 0x0010D000;

    /**
     * identify has the controller place its data at XBBUF, and the code then reads that data back
     * through BBUF.
     */
    public static final int BBUF = 0x00811000;
    public static final int XBBUF = 0x00201000;
    public static final int XMEM = 0x00002000;
    public static final int XPGP = 0x00004000;

    /**
     * Queue sizes in entries. The M masks below are one less and select slots, so a queue index
     * such as sqtail0 can keep growing; because 2^32 is a multiple of 16, int wraparound still
     * yields the correct slot.
     */
    public static final int SSQ0 = 4;
    public static final int SCQ0 = 16;
    public static final int SSQ1 = 16;
    public static final int SCQ1 = 16;

    public static final int MSQ0 = SSQ0 - 1;
    public static final int MCQ0 = SCQ0 - 1;
    public static final int MSQ1 = SSQ1 - 1;
    public static final int MCQ1 = SCQ1 - 1;

    /**
     * DCFG is the base for rdcfgl and wrcfgl. DCMD is both the request-start register and the
     * status word polled by the wait and response helpers.
     */
    public static final int DCFG = 0x00018000;
    public static final int DCMD = 0x00014000;

    /**
     * CF_SLOTS gives the FIFO fill count in its low 12 bits. CF_XFER and CF_SNIFF are the two
     * ports that processCmdFifo and cleanupCmdFifo read words through.
     */
    public static final int CF_SLOTS = 0x20008;
    public static final int CF_SNIFF = 0x20000;
    public static final int CF_XFER = 0x20010;

    public static final int CIDTAG = 0x01000000;
    public static final int OPCODE_DELETE_SQ = 0;
    public static final int OPCODE_CREATE_SQ = 1;
    public static final int OPCODE_DELETE_CQ = 4;
    public static final int OPCODE_CREATE_CQ = 5;
    public static final int OPCODE_IDENTIFY = 6;
    public static final int OPCODE_SET_FEATURE = 9;
    public static final int OPCODE_SECURITY_SEND = 0x81;
    public static final int OPCODE_SECURITY_RECV = 0x82;

    /**
     * I/O opcodes for queue 1. They share numbers with the admin opcodes above, so the queue a
     * command is submitted to decides its meaning.
     */
    public static final int OPCODE_FLUSH = 0;
    public static final int OPCODE_WRITE = 1;
    public static final int OPCODE_READ = 2;
    public static final int OPCODE_MANAGE = 9;

    /**
     * submitQueue1 ORs this into dword 0 when identify data says the device takes the other
     * data-pointer mode.
     */
    public static final int OPCODE_USESGL = 1 << 14;

    /**
     * Each completion head holds a slot in bits 0-3 and the expected phase in bit 4, so it cycles
     * through 0..31 (see handleCompletions).
     */
    static int cqhead0;
    static int cqhead1;
    /**
     * Submission tails only grow; submitQueue0 and submitQueue1 mask them when choosing a slot and
     * when writing the doorbell.
     */
    static int sqtail0;
    static int sqtail1;
    /**
     * Either 0 or OPCODE_USESGL. It is set by configController and by identify of namespace 1, and
     * read by rwBlocks.
     */
    static int useSGL;

    //
    // main program
    //
    public static void run() {
        // RESET is the command byte that triggers fullReset. total is 0 while the link is down;
        // otherwise it holds boot()'s attempt count, which is also reported in the status word.
        var RESET = 99;

        var cookie = 0x1CE00000;
        boolean te;
        int val, total, r;

        //
        // Program Starts Here
        //
        for (int i = 0; i < 0x100; i += 4) {
            // Clears local words 0..0xFC, including the command register (24), the status word
            // (28) and the result window's neighbours, before the loop starts reading them.
            awMem(i, 0);
            awMem(HBT, i);
        }

        resetFIFOs();
        // Word 24 is the command register: its low byte carries a request. Writing the cookie
        // leaves that byte zero, so no command is pending.
        awMem(24, cookie);
        awMem(28, 0);
        total = 0;
        useSGL = 0;

        for (;;) {
            int n;

            awMem(HBT, cookie);
            val = arBus(DCMD);
            // Bit 7 of DCMD gates booting. A rising level with total == 0 runs boot, and a falling
            // level clears total so the next rise boots again.
            te = (val & 0x80) != 0;
            awMem(16, val);

            if (total == 0) {
                if (te) {
                    awMem(HBT, 0x1CE0B007);
                    // boot() returns at least 2, so total becomes nonzero and boot is not repeated
                    // while bit 7 stays set.
                    total = boot(); // reboot the controller
                }
            } else {
                if (!te) {
                    total = 0;
                }
            }
            n = arBusSync(CF_SLOTS); // check command FIFO
            n &= 0xFFF;
            // A request takes four words (command, block count, LBA low, LBA high), so nothing is
            // read until all four can be there.
            if (n >= 4) {
                // we received a new command, process it
                processCmdFifo();
            }

            r = arMemSync(24) & 0xFF; // check command register

            if (r > 0) {
                if (r == RESET) {
                    // fullReset returns 0, which makes the next pass with bit 7 set run boot
                    // again.
                    total = fullReset();
                } else {
                    command(r);
                }
                // Clears the request byte so the same command is not run again on the next pass.
                awMem(24, 0x1CE00000);
            }

            // Publishes the status every 4096 passes. The cookie starts at 0x1CE00000, so the very
            // first pass already reports. The word is the DCMD status in bits 0-15, total in bits
            // 16-23 and, once booted, the low byte of device register 0x1C in bits 24-31.
            if ((cookie & 0xFFF) == 0) {
                val &= 0x0000FFFF;
                val |= total << 16;
                if (total > 0) {
                    val |= rdmem(0x1c) << 24;
                }
                awMem(28, val);
            }

            // Advances queue 1's head on each pass, so completions are consumed even when no
            // rwBlocks call is waiting.
            handleCompletions1();
            cookie++;
        }
    }

    //
    // procedures
    //
    public static void waitOnFI(int t) {
        // Polls DCMD bit 17 up to t times, 1000 udelay units apart. It returns as soon as the bit
        // is set or the count runs out, and returns at once when t <= 0. waitOnFO below does the
        // same for bit 18.
        int x;

        for (;;) {
            if (t <= 0) {
                break;
            }
            x = arBus(DCMD);
            if ((x & (1 << 17)) != 0) {
                break;
            }
            udelay(1000);
            t -= 1;
        }
    }

    public static void waitOnFO(int t) {
        int x;

        for (;;) {
            if (t <= 0) {
                break;
            }
            x = arBus(DCMD);
            if ((x & (1 << 18)) != 0) {
                break;
            }
            udelay(1000);
            t -= 1;
        }
    }

    public static int fullReset() {
        // Always returns 0 so the caller's boot count is cleared; the DCMD write pair leaves 0 in
        // the register afterwards.
        var total = 0;

        awBus(DCMD, 0x50000000);
        awBus(DCMD, 0);
        return total;
    }

    public static void resetFIFOs() {
        awBus(DCMD, 0x10000000);
        awBus(DCMD, 0);
    }

    public static int boot() {
        // Tries configRoot then configTarget up to 7 times, stopping once device word 0 reads
        // nonzero. i is returned as attempts plus one, e.g. success on the first try returns 2,
        // and exhausting all tries returns 8.
        var i = 1;
        int done = 0;

        resetFIFOs();
        zeroMem(DBUF, 0x40);
        for (;;) {
            if (done != 0 || i >= 8) {
                break;
            }
            configRoot();
            udelay(100);
            configTarget();
            done = rdmem(0x00);
            i += 1;
        }
        // Copies config words 0x00 and 0x10 to local 0x20 and 0x24 whether or not a try succeeded.
        awMem(0x20, rdcfg(0x00));
        awMem(0x24, rdcfg(0x10));
        return i;
    }

    public static void command(int r) {
        var CMD_IDENTIFY_CTRL = 0x1;
        var CMD_CR_CONFIG_CACHE = 0x2;
        var CMD_RD_CONFIG_SPACE = 0x3;
        var CMD_RD_CAPABILITY = 0x4;
        var CMD_CR_DATA_CACHE = 0x5;
        var CMD_ENABLE_CONTROLLER = 0x6;
        var CMD_CR_DMA_PTR = 0x7;
        var CMD_IDENTIFY_NS = 0x8;
        var CMD_DISABLE_CONTROLLER = 0x9;
        var CMD_RD_SUBMIT_QUEUE0 = 0xA;
        var CMD_RD_SUBMIT_QUEUE1 = 0xB;
        var CMD_RD_PAGE_LIST0 = 0xC;

        var CMD_RD_DATA_CACHE = 0x14;
        var CMD_RD_MEMORY_PAGE0 = 0x15;
        var CMD_RD_MEMORY_PAGE1 = 0x16;
        var CMD_RD_MEMORY_PAGE2 = 0x17;
        var CMD_RD_MEMORY_PAGE3 = 0x18;

        var CMD_IDENTIFY_NS0 = 0x1E;
        var CMD_IDENTIFY_NS1 = 0x1F;
        var CMD_IDENTIFY_NS2 = 0x20;
        var CMD_IDENTIFY_NS3 = 0x21;

        var CMD_CAPABILITIES = 0x28;

        // Each request code is tested independently; an unknown code writes nothing. Results
        // usually fill 64 words at 0x800. CMD_IDENTIFY_CTRL takes words 0x00-0xDC from DBUF and
        // words 0xE0-0xFC from live DCMD reads.
        if (r == CMD_IDENTIFY_CTRL) {
            for (var i = 0; i < 0x100; i += 4) {
                awMem(0x800 + i, i >= 0xe0 ? arBus(DCMD) : arMem(DBUF + i));
            }
        }

        if (r == CMD_IDENTIFY_CTRL) {
            // Runs after the copy above and overwrites its last two words with the completion
            // heads of queues 0 and 1.
            awMem(0x8f8, cqhead0);
            awMem(0x8fc, cqhead1);
        }

        if (r == CMD_CR_CONFIG_CACHE) {
            for (var i = 0; i < 0x100; i += 4) {
                awMem(0x800 + i, rdmem(i));
            }
        }

        // These two later blocks overwrite words 0x8E0-0x8FF with four words read from device
        // offset 0x1000 and four from 0x2000.
        if (r == CMD_CR_CONFIG_CACHE) {
            for (var i = 0; i < 0x10; i += 4) {
                awMem(0x8e0 + i, rdmem(0x1000 + i));
            }
        }

        if (r == CMD_CR_CONFIG_CACHE) {
            for (var i = 0; i < 0x10; i += 4) {
                awMem(0x8f0 + i, rdmem(0x2000 + i));
            }
        }

        if (r == CMD_RD_CONFIG_SPACE) {
            for (var i = 0; i < 0x100; i += 4) {
                awMem(0x800 + i, rdcfg(i));
            }
        }

        if (r == CMD_RD_CAPABILITY) {
            for (var i = 0; i < 0x100; i += 4) {
                awMem(0x800 + i, rdcfgl(i));
            }
        }

        if (r == CMD_CR_DATA_CACHE) {
            for (var i = 0; i < 0x100; i += 4) {
                awMem(0x800 + i, arBus(0x40000));
            }
        }

        if (r == CMD_ENABLE_CONTROLLER) {
            enableController();
        }

        // enableController leaves the controller ready (or not), and configController checks that
        // readiness first, so the order of these two blocks matters.
        if (r == CMD_ENABLE_CONTROLLER) {
            configController();
        }

        if (r == CMD_CR_DMA_PTR) {
            awMem(0x800, arBus(DCMD));
        }

        if (r == CMD_IDENTIFY_NS) {
            identify(1, 0x200, 0);
        }

        if (r == CMD_DISABLE_CONTROLLER) {
            disableController();
        }

        if (r == CMD_RD_SUBMIT_QUEUE0) {
            for (var i = 0; i < 0x100; i += 4) {
                awMem(0x800 + i, arMem(BCQ0 + i));
            }
        }

        if (r == CMD_RD_SUBMIT_QUEUE1) {
            for (var i = 0; i < 0x100; i += 4) {
                awMem(0x800 + i, arMem(BSQ0 + i));
            }
        }

        if (r == CMD_RD_PAGE_LIST0) {
            for (var i = 0; i < 0x100; i += 4) {
                awMem(0x800 + i, arMem(BSQ0 + i + 0x100));
            }
        }

        if (r == CMD_RD_DATA_CACHE) {
            for (var i = 0; i < 0x100; i += 4) {
                awMem(0x800 + i, arMem(BCQ1 + i));
            }
        }

        if (r == CMD_RD_MEMORY_PAGE0) {
            for (var i = 0; i < 0x100; i += 4) {
                awMem(0x800 + i, arMem(BSQ1 + i));
            }
        }
        if (r == CMD_RD_MEMORY_PAGE1) {
            for (var i = 0; i < 0x100; i += 4) {
                awMem(0x800 + i, arMem(BSQ1 + i + 0x100));
            }
        }
        if (r == CMD_RD_MEMORY_PAGE2) {
            for (var i = 0; i < 0x100; i += 4) {
                awMem(0x800 + i, arMem(BSQ1 + i + 0x200));
            }
        }
        if (r == CMD_RD_MEMORY_PAGE3) {
            for (var i = 0; i < 0x100; i += 4) {
                awMem(0x800 + i, arMem(BSQ1 + i + 0x300));
            }
        }

        if (r == CMD_IDENTIFY_NS0) {
            identify(0, 0x200, 0);
        }

        if (r == CMD_IDENTIFY_NS1) {
            identify(1, 0x200, 0);
        }

        if (r == CMD_IDENTIFY_NS2) {
            identify(2, 0x200, 0);
        }

        if (r == CMD_IDENTIFY_NS3) {
            // Namespace-1 identify again, but this copies the second 0x200 bytes of the returned
            // data.
            identify(1, 0x200, 0x200);
        }

        if (r == CMD_CAPABILITIES) {
            capabilities();
        }

        // Reboots the link without touching run()'s total.
        if (r == 0x62) {
            boot();
        }
    }

    //
    // command Processors below
    //
    public static void identify(int ns_to_identify, int nbytes, int start) {
        var KVM_SQIO = 0x6;

        // Namespace 0 is sent with nsid 1 and dword 10 = 0; any other value n is sent with nsid 0
        // and dword 10 = n. The data lands at XBBUF/BBUF.
        submitQueue0(KVM_SQIO, ns_to_identify == 0 ? 1 : 0 /* nvme_ctrl */, XBBUF, ns_to_identify, 0);

        if (ns_to_identify == 1) {
            // pick the data pointer mode from the controller's identify data
            var nx = arMem(BBUF + 0x218);
            useSGL = (nx & 3) != 0 ? OPCODE_USESGL : 0;
            // Writes the chosen mode into the buffer itself, so the copied result also reports it.
            awMem(BBUF + 0x13c, useSGL);
        }
        // The copy rounds nbytes down to whole words; 0x200 bytes move 128 words to the window at
        // 0x800.
        copyMem(BBUF + start, 0x800, nbytes);
    }

    public static void processCmdFifo() {
        var KVM_READ_1BS = 0x1CE0003D;
        var KVM_WRITE_1BS = 0x1CE0003E;

        int NEXT_CMD, z, lba_lo, lba_hi;

        // The three rBus calls take the block count and the low and high LBA words that follow the
        // command word.
        NEXT_CMD = arBus(CF_XFER);
        z = rBus();
        lba_lo = rBus();
        lba_hi = rBus();

        if (NEXT_CMD == KVM_READ_1BS) {
            rwBlocks(-1, z, lba_lo, lba_hi);
        } else if (NEXT_CMD == KVM_WRITE_1BS) {
            rwBlocks(1, z, lba_lo, lba_hi);
        } else {
            // On an unknown command word the remaining words are dropped until a known command is
            // at the front.
            cleanupCmdFifo();
        }
    }

    public static void cleanupCmdFifo() {
        int r;

        for (;;) {
            // Stops when the FIFO is empty, or when the word read through CF_SNIFF is one of the
            // two command codes, leaving that word for the next processCmdFifo. Otherwise one word
            // is read through CF_XFER and discarded.
            r = arBusSync(CF_SLOTS) & 0xFFF;
            if (r == 0) {
                break;
            }

            r = arBus(CF_SNIFF);
            if (r == 0x1CE0003D) {
                break;
            }
            if (r == 0x1CE0003E) {
                break;
            }

            arBus(CF_XFER);
        }
    }

    public static void rwBlocks(int FLAGS, int blocks, int lba_lo, int lba_hi) {
        // Both directions record cqhead1 before submitting, then call handleCompletions1 until it
        // changes. They return once any completion on queue 1 has been consumed, with no iteration
        // limit, so the call blocks while none arrives.
        var licence_to_go = cqhead1;

        if (FLAGS > 0) {
            submitQueue1(OPCODE_WRITE, useSGL, XMEM, lba_hi, lba_lo, blocks);

            for (;;) {
                if (cqhead1 != licence_to_go) {
                    break;
                }
                handleCompletions1();
            }
        } else {
            var licence_to_go_w = cqhead1;
            submitQueue1(OPCODE_READ, useSGL, XMEM, lba_hi, lba_lo, blocks);
            for (;;) {
                if (cqhead1 != licence_to_go_w) {
                    break;
                }
                handleCompletions1();
            }
        }
    }

    /**
     * Reads the local config word twice and returns the second value.
     */
    public static int rdcfgl(int reg) {
        var a = DCFG + reg;

        arBus(a);
        return arBus(a);
    }

    public static int wrcfgl(int reg, int v) {
        var a = DCFG + reg;

        awBus(a, v);
        return v;
    }

    public static void clearresp() {
        // While DCMD bit 14 is set (up to 1000 polls), writes 0x7F05000 and waits, so that rdcfg
        // and rdmem start with no stale reply pending.
        aBus(DCMD);
        for (int i = 0; i < 1000; i++) {
            int r = rBus();

            if ((r & 0x4000) == 0) {
                break;
            }
            wBus(0x7F05000);
            udelay(1);
        }
    }

    public static void wait4resp() {
        aBus(DCMD);
        for (int i = 0; i < 1000; i++) {
            int r = rBus();

            if ((r & 0x40) == 0) {
                break;
            }
        }
    }

    /**
     * Waits for DCMD bit 14 (up to 1000 polls, then gives up and reads anyway), writes 0x7F05001,
     * then reads the reply word at DBUFR.
     */
    public static int getresp() {
        aBus(DCMD);
        for (int i = 0; i < 1000; i++) {
            int r = rBus();

            if ((r & 0x4000) != 0) {
                break;
            }
        }
        wBus(0x7F05001);
        maddr = DBUFR;
        return mdata;
    }

    public static int rdcfg(int reg) {
        var DCMD_GET_TLPC_FIXED = 0x6F01000;

        // Builds a four-word header in order from DBUF: register, 0, 0x4001 and 0x01000000. The
        // DCMD write then starts the request.
        clearresp();
        maddr = DBUF;
        mdata = reg;
        mdata = 0;
        mdata = 0x4001;
        mdata = 0x01000000;
        awBus(DCMD, DCMD_GET_TLPC_FIXED);
        return getresp();
    }

    public static int wrcfg(int reg, int val) {
        var DCMD_SET_CSRPC = 0x6102001;

        // Unlike rdcfg, no clearresp runs before the header; the data word follows the four header
        // words and the call still waits through getresp.
        maddr = DBUF;
        mdata = reg;
        mdata = 0;
        mdata = 0x5001;
        mdata = 0x01000000;
        mdata = val;
        awBus(DCMD, DCMD_SET_CSRPC);
        return getresp();
    }

    public static int rdmem(int reg) {
        var DCMD_GET_TLPB = 0x6F01000;

        clearresp();
        maddr = DBUF;
        // The device window address is NTAL | reg. Unlike wrmem, this waits for the reply.
        mdata = NTAL | reg;
        mdata = 1;
        mdata = 1;
        mdata = 0x01000000;
        awBus(DCMD, DCMD_GET_TLPB);
        return getresp();
    }

    public static void wrmem(int reg, int v) {
        var DCMD_SET_CSRPB = 0x6102001;

        // Fire-and-forget write: there is no getresp, so nothing confirms the register took the
        // value before the next call.
        maddr = DBUF;
        mdata = NTAL | reg;
        mdata = 1; // lw count
        mdata = 0x801;
        mdata = 0x01000000;
        mdata = v;
        awBus(DCMD, DCMD_SET_CSRPB);
    }

    public static void wrmemx(int reg, int hi, int lo) {
        var DCMD_SET_CSRPB = 0x6382001;

        // Writes two data words, low then high, which is how the 64-bit queue base registers are
        // set in enableController.
        maddr = DBUF;
        mdata = NTAL | reg;
        mdata = 1; // lw count
        mdata = 0x802;
        mdata = 0x01000000;
        mdata = lo;
        mdata = hi;
        awBus(DCMD, DCMD_SET_CSRPB);
    }

    public static int sndmsgD(int dev, int v) {
        var DCMD_WRITE_MESSAGE = 0x6102001;

        maddr = DBUF;
        mdata = 0;
        mdata = 0;
        mdata = 0x6001;
        // dev is shifted into bits 8-15 of the fourth header word; the call returns v unchanged.
        mdata = 0x01040000 | (dev << 8);
        mdata = v;
        awBus(DCMD, DCMD_WRITE_MESSAGE);
        return v;
    }

    //
    // NVME Device Support Functions
    //
    public static void configRoot() {
        // All seven writes go to the local side through wrcfgl with fixed values; configTarget
        // then sets up the device side.
        wrcfgl(0x18, 0x00010100);
        wrcfgl(0x04, 0x80000006);
        wrcfgl(0x20, 0x40001000);
        wrcfgl(0x24, 0xFFFF0000);

        wrcfgl(0x28, 1);
        wrcfgl(0x2c, 2);
        wrcfgl(0x30, 0x80000001);
    }

    public static void configTarget() {
        // Writing all ones to config words 0x10-0x1C before programming them sizes the BARs as the
        // PCI standard defines; 0x10 then gets NTAL | 4 and 0x14 gets NTAU, so rdmem and wrmem
        // reach the device.
        wrcfg(0x04, 0xFFFF0004);
        wrcfg(0x10, 0xFFFFFFFF);
        wrcfg(0x14, 0xFFFFFFFF);
        wrcfg(0x18, 0xFFFFFFFF);
        wrcfg(0x1c, 0xFFFFFFFF);

        wrcfg(0x10, 0x1CE10004);
        wrcfg(0x14, 1);
        wrcfg(0x04, 0xF0000406);
    }

    public static int ccena(int k) {
        // k is 1 to enable or 0 to disable. The enable path writes the value with bit 0 clear
        // first, then sets bit 0. Afterwards the code polls bit 0 of register 0x1C up to 1000
        // times until it equals k, returning the poll count (0 if already there) or -1.
        if (k > 0) {
            wrmem(0x14, 0x00460000); // configure with enable bit clear
            udelay(10); // wait at least 10 microseconds
            wrmem(0x14, 0x00460001); // enable     (cont[0]=1)
        } else {
            wrmem(0x14, 0); // initial Controller Configuration to 0
        }
        for (var i = 0; i < 1000; i++) {
            var x = rdmem(0x1C);
            if ((x & 1) == k) {
                return i;
            }
            udelay(1000);
        }
        return -1;
    }

    public static void enableController() {
        var PGP = 4096;

        cqhead0 = 0;
        cqhead1 = 0;
        sqtail0 = 0;
        sqtail1 = 0;
        // The controller must be disabled while its queue registers are rewritten; ccena(1) at the
        // end re-enables it with them.
        ccena(0); // set controller configuration to ZERO
        // Fill the Page List
        maddr = BPGL;
        // 32 pairs, each a low word of i*4096 (4096 up to 131072) and a high word of 0x2000.
        // submitQueue1 points commands over 16 blocks at this list through XBPGL.
        for (var i = 1; i <= 32; i++) {
            mdata = i * PGP;
            mdata = 0x2000;
        }

        // reset the queues
        zeroMem(BSQ0, 64);
        zeroMem(BCQ0, 64);
        // Zeroes 4 and 16 submission entries of 64 bytes, and 16 completion entries of 16 bytes
        // for each queue. Zeroed phase bits are what handleCompletions treats as not yet posted.
        zeroMem(BSQ1, 256);

        zeroMem(BCQ1, 64);
        wrmem(0x0c, 0xFFFFFFFF); // all interrupts are masked
        wrmem(0x10, 0);

        // fill queue setup registers
        wrmem(0x24, 0xF0003);
        wrmemx(0x28, 0, XBSQ0);
        wrmemx(0x30, 0, XBCQ0);

        ccena(1);
    }

    public static void configController() {
        var KVM_SQIO = 0x6;
        var KVM_SETFEATURE = 0x9;
        var KVM_CREATE_CQ0 = 0x5;
        var KVM_CREATE_SQ0 = 0x1;
        int ANS;

        // Does nothing unless bit 0 of register 0x1C shows the controller ready after
        // enableController.
        if ((rdmem(0x1C) & 1) == 0) {
            return;
        }

        submitQueue0(KVM_SQIO, 0 /* nvme_ctrl */, XBBUF, 1, 0);

        // pick the data pointer mode from the controller's identify data
        ANS = arMem(BBUF + 0x218);
        useSGL = (ANS & 3) != 0 ? OPCODE_USESGL : 0;

        submitQueue0(KVM_SETFEATURE, 0, 0, 7, 0);

        // Creates completion queue 1 at XBCQ1, then submission queue 1 at XBSQ1 bound to it;
        // 0xF0001 packs MCQ1/MSQ1 (15) and queue number 1. The queue must exist before the
        // submission queue that names it.
        submitQueue0(KVM_CREATE_CQ0, 0, XBCQ1, 0xF0001, 1);

        submitQueue0(KVM_CREATE_SQ0, 0, XBSQ1, 0xF0001, 0x10001);
    }

    public static void disableController() {
        var KVM_FREE_CQ0 = 4;
        var KVM_FREE_SQ0 = 0;

        // The queues are deleted only when register 0x1C reads exactly 1, but ccena(0) runs either
        // way.
        if (rdmem(0x1C) == 1) {
            submitQueue0(KVM_FREE_CQ0, 0, XBCQ1, 1, 0);
            submitQueue0(KVM_FREE_SQ0, 0, XBSQ1, 1, 0);
        }
        ccena(0);
    }

    public static void zeroMem(int MAIN_BAR, int nlw) {
        // Stores nlw zero words in order from MAIN_BAR, the same sequential mdata pattern that the
        // queue writers rely on.
        maddr = MAIN_BAR;

        for (var i = 0; i < nlw; i++) {
            mdata = 0;
        }
    }

    public static void submitQueue0(int OPCODE, int nvme_ctrl, int PAR, int dw10, int dw11) {
        // Slot is sqtail0 mod 4. The 64-byte entry gets the tag and opcode in word 0, for example
        // slot 2 gives 0x1CE20000 | OPCODE; the namespace goes in word 1, and from byte 24 the
        // data pointer, dwords 10 and 11, and 0.
        var slot = sqtail0 & 3;
        var tail = BSQ0 + (slot << 6);
        var kvm_tag = (0x1CE0 | slot) << 16;
        maddr = tail;
        mdata = kvm_tag | OPCODE;
        mdata = nvme_ctrl;
        maddr = tail + 24;
        mdata = PAR; // DPTR 1
        mdata = 0;
        mdata = 0;
        mdata = 0;
        mdata = dw10; //payload[0]
        mdata = dw11; // payload[1]
        mdata = 0; // payload[2]

        sqtail0 += 1;
        wrmem(0x1000, sqtail0 & 0x3); // SQ Tail Pointer
        // Polls up to 10000 times, 100 udelay units apart, for queue 0's head to move. The head
        // doorbell is written even when the wait runs out.
        var licence_to_go = cqhead0;
        var i = 10000;
        for (;;) {
            cqhead0 = handleCompletions(cqhead0, BCQ0);

            if (cqhead0 != licence_to_go) {
                break;
            }
            i--;
            if (i <= 0) {
                break;
            }
            udelay(100);
        }
        wrmem(0x1004, cqhead0 & 0xF); // CQ Head Pointer
    }

    public static void submitQueue1(int OPCODE, int nsgl, int PAR, int dw10, int dw11, int z) {
        var slot = sqtail1 & 0xF;
        var tail = BSQ1 + (slot << 6);
        var kvm_tag = (0x1CE0 | slot) << 16;
        maddr = tail;
        // Word 1 is always namespace 1. From byte 24, the code writes 0 and PAR, two
        // mode-dependent words, the LBA (dw11 then dw10, which rwBlocks passes as low then high),
        // the block count minus one, and 0x52.
        mdata = kvm_tag | nsgl | OPCODE;
        mdata = 1;
        maddr = tail + 24;
        mdata = 0;
        mdata = PAR;

        if (nsgl != 0) {
            // Byte length at 512 bytes per block, e.g. 8 blocks give 4096.
            mdata = z << 9;
            mdata = 0;
        } else {
            // Without SGL: 8 blocks or fewer write two zeros; 9-16 write 0x1000 and PAR; larger
            // counts point at the page list XBPGL. For example, 12 blocks take the middle case.
            if (z <= 8) {
                mdata = 0; // PAR 2
                mdata = 0;
            } else if (z <= 16) {
                mdata = 0x1000;
                mdata = PAR;
            } else {
                mdata = XBPGL;
                mdata = 0; // PAR 2
            }
        }

        mdata = dw11;
        mdata = dw10;
        mdata = z - 1; // number of blocks minus one

        var x1 = 0x52;
        mdata = x1;

        sqtail1 += 1;
        // Only rings the tail doorbell; the completion is picked up by rwBlocks or the main loop.
        wrmem(0x1008, sqtail1 & 0xF); // SQ Tail Pointer
    }

    public static void copyMem(int src, int dst, int nbytes) {
        // Works in whole words, so bytes past a multiple of 4 are not copied.
        nbytes = nbytes >> 2;

        for (var i = 0; i < nbytes; i++) {
            awMem(dst, arMem(src));
            src += 4;
            dst += 4;
        }
    }

    //
    // Completion Handlers
    //
    public static int handleCompletions(int cqhd, int ADDR) {
        // Bit 4 of cqhd is the phase, starting at 0 while the zeroed entries still hold 0, so
        // entries whose phase bit differs from it are new. Each new entry advances cqhd; passing
        // slot 15 goes to 16, which is slot 0 with phase 1. The scan stops at the first entry
        // whose phase matches, or after 32 steps.
        for (var i = 0; i < 32; i++) { // round queue
            var slot = cqhd & 0xF;
            var phase = cqhd >> 4;
            // The phase bit is bit 16 of the entry's fourth word, at byte 12 of the 16-byte entry.
            var status = arMem((ADDR + (slot << 4)) + 12);
            status >>= 16;
            if (phase == (status & 1)) {
                break;
            }
            cqhd += 1;
            cqhd &= 0x1F;
        }
        return cqhd;
    }

    public static void handleCompletions0() {
        var licence_to_go = handleCompletions(cqhead0, BCQ0);

        // Rings the head doorbell only when at least one entry was consumed; queue 0 uses 0x1004
        // and queue 1 uses 0x100C.
        if (licence_to_go == cqhead0) {
            return;
        }
        cqhead0 = licence_to_go;
        wrmem(0x1004, cqhead0 & 0xF); // CQ Head Pointer
    }

    public static void handleCompletions1() {
        var licence_to_go = handleCompletions(cqhead1, BCQ1);

        if (licence_to_go == cqhead1) {
            return;
        }
        cqhead1 = licence_to_go;
        wrmem(0x100C, cqhead1 & 0xF); // CQ Head Pointer
    }

    public static void capabilities() {
        // Walks the PCI capability list from the pointer in config 0x34, at most 8 entries,
        // storing each header word at 0x800 + i; 0 is stored once the list ends. For the entry
        // whose ID byte is 0x10, bit 5 is set in the word 8 bytes further on.
        var n = rdcfg(0x34) & 0xFF;

        for (var i = 0; i < 0x20; i += 4) {
            int x;

            x = n > 0 ? rdcfg(n) : 0;
            if ((x & 0xFF) == 0x10) {
                wrcfg(n + 8, rdcfg(n + 8) | (1 << 5));
            }
            awMem(0x800 + i, x);
            n = (x >> 8) & 0xFF;
        }
    }
}
