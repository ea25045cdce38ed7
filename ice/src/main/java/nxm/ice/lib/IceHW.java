/*
 * Defines the fixed numeric map used by the ICE code. It holds QDSP register addresses built on
 * 0x2000000, core control bits, JTAG registers at 8<<20, and DMA control registers near 0x1008000.
 * It also holds single-bit route flags that combine into larger masks, DMA memory pointers in the
 * 0xFD000000 region, and byte offsets inside FTT and TB blocks. Apart from two static arrays and
 * the nested data-holder classes, everything is a compile-time int constant, and no code runs
 * here. IceIOM reads and writes several of these addresses, such as HBT, FAT, CFG_CMD and CFG_BUF.
 */
package nxm.ice.lib;

/**
 * Every field in an interface is implicitly public, static and final, and every nested class is
 * implicitly public and static, so members written without public are still public constants.
 */
public interface IceHW
{
    // QDSP REGISTERS ............................................................

    // QDSP memspace registers

    public static final int REG_AMDAU = 0x2000000 | 0x44;     // CHIRP upload address (32b)
    /**
     * Each QDSP register ORs a byte offset into 0x2000000; the offsets stay below 0x100, so the OR
     * equals an add, for example REG_AMCSR = 0x2000048.
     */
    public static final int REG_AMCSR = 0x2000000 | 0x48;     // MBUS register (32b)
    public static final int REG_AMDAR = 0x2000000 | 0x58;     // DMA address register (32b)
    public static final int REG_AMDTC = 0x2000000 | 0x5C;     // DMA transfer count register (12b)

    public static final int REG_AIMB1 = 0x2000000 | 0x60;     // Q32 input mailbox 1
    public static final int REG_AIMB2 = 0x2000000 | 0x64;     // Q32 input mailbox 2
    public static final int REG_AIMB3 = 0x2000000 | 0x68;     // Q32 input mailbox 3
    public static final int REG_AIMB4 = 0x2000000 | 0x6C;     // Q32 input mailbox 4
    public static final int REG_AOMB1 = 0x2000000 | 0x70;     // Q32 output mailbox 1
    public static final int REG_AOMB2 = 0x2000000 | 0x74;     // Q32 output mailbox 2
    public static final int REG_AOMB3 = 0x2000000 | 0x78;     // Q32 output mailbox 3
    public static final int REG_AOMB4 = 0x2000000 | 0x7C;     // Q32 output mailbox 4
    /**
     * An offset of zero makes REG_AFIFO the base address 0x2000000 itself.
     */
    public static final int REG_AFIFO = 0x2000000 | 0x00;     // Q32 input FIFO
    public static final int REG_AHIRX = 0x2000000 | 0x80;     // Q32 HI register
    /**
     * Has the same value as REG_AHIRX, 0x2000080, so code using either name addresses the same
     * location.
     */
    public static final int REG_AHAR0 = 0x2000000 | 0x80;

    // QDSP REG_AMCSR values & masks

    public static final int MCSR_OMB1F          = 1 << 16;  // msk mail1 output full
    /**
     * These masks test single bits of a REG_AMCSR value, for example (v & MCSR_IMB1F) != 0: bit 16
     * for output mailbox 1, bit 20 for input mailbox 1, bit 28 for FIFO input full and bit 27 for
     * FIFO output empty.
     */
    public static final int MCSR_IMB1F          = 1 << 20;  // msk mail1 input full
    public static final int MCSR_IFIFO_FULL     = 1 << 28;  // msk FIFO input buffer full
    public static final int MCSR_OFIFO_EMPTY    = 1 << 27;  // msk FIFO output buffer empty

    /**
     * These are control bits 2, 4, 5, 7 and 8; the MASTER values below are built from bits 4 and
     * 5.
     */
    public static final int MCSR_RFIFO          = 1 << 2;
    public static final int MCSR_MENA           = 1 << 4;
    public static final int MCSR_MDIR           = 1 << 5;
    public static final int MCSR_TEST           = 1 << 7;
    public static final int MCSR_QSTAT          = 1 << 8;

    /**
     * MASTER_WR is 0x30 = MCSR_MENA | MCSR_MDIR and MASTER_RD is 0x10 = MCSR_MENA alone, so the
     * two differ only in MCSR_MDIR.
     */
    public static final int MCSR_MASTER_WR      = 3 << 4;  // 0x30
    public static final int MCSR_MASTER_RD      = 1 << 4;  // 0x10
    /**
     * MASTER_RDM is MASTER_RD plus bit 12 (0x1000), while MASTER_DAC is bit 11 alone, without
     * MCSR_MENA.
     */
    public static final int MCSR_MASTER_RDM     = 0x1010;  // 0x1010
    public static final int MCSR_MASTER_DAC     = 0x0800;  // 0x0800

    // HYPER CORE REGISTERS ......................................................

    public static final int PM_PROC = 0;
    /**
     * The PM_ codes are plain numbers 0 to 7, not bit masks; PM_HYPA through PM_TUNB (2 to 7)
     * follow the same order as the _CTL bits 26 to 31 below.
     */
    public static final int PM_HOST = 1;
    public static final int PM_HYPA = 2;
    public static final int PM_HYPB = 3;
    public static final int PM_CORA = 4;
    public static final int PM_CORB = 5;
    public static final int PM_TUNA = 6;
    public static final int PM_TUNB = 7;

    /**
     * There is one bit per core, bits 26 to 31. With HYP_SHF = 26, 1 << (HYP_SHF + PM_x - PM_HYPA)
     * gives the matching bit; for example PM_CORA = 4 gives 1 << 28 = CORA_CTL.
     */
    public static final int HYPA_CTL  = 1 << 26;
    public static final int HYPB_CTL  = 1 << 27;
    public static final int CORA_CTL  = 1 << 28;
    public static final int CORB_CTL  = 1 << 29;
    public static final int TUNA_CTL  = 1 << 30;
    /**
     * 1 << 31 is the int sign bit, so TUNB_CTL, like PMB_CTL and ROUTE_R2TB, is negative as an
     * int; mask with 0xFFFFFFFFL when widening to long to keep it positive.
     */
    public static final int TUNB_CTL = 1 << 31;
    /**
     * This literal also has bit 31 set, so it is stored as a negative int.
     */
    public static final int TUNC_CTL = 0x80490000;

    /**
     * These reuse bits 30 and 31, the same values as TUNA_CTL and TUNB_CTL.
     */
    public static final int PMA_CTL   = 1 << 30;
    public static final int PMB_CTL = 1 << 31;

    public static final int GCFPGA_FREQ = 24;
    public static final int GCFPGA_POFF = 28;


    // JTAG REGISTERS ............................................................

    public static final int ICAP7_BASE = 1<<19;
    public static final int ICAP_BASE  = 7<<20;

    /**
     * The DSG_ values are consecutive codes 0 to 6, not masks, so compare them with == rather than
     * &.
     */
    public static final int DSG_PIC  = 0;
    public static final int DSG_PAC  = 1;
    public static final int DSG_SPAC = 2;
    public static final int DSG_NPAC = 3;
    public static final int DSG_CPAC = 4;
    public static final int DSG_PIC8Q = 5;
    public static final int DSG_TRAY = 6;

    /**
     * JTAG_BASE is 0x800000; TMS, TDI, ENA and STAT follow at byte offsets 0, 4, 8 and 0xC, one
     * 32-bit word each.
     */
    public static final int JTAG_BASE      = (8<<20);
    public static final int JTAG_TMS       = JTAG_BASE + 0x00;
    public static final int JTAG_TDI       = JTAG_BASE + 0x04;
    public static final int JTAG_ENA       = JTAG_BASE + 0x08;
    public static final int JTAG_STAT      = JTAG_BASE + 0x0C;

    public static final int JTAG_TMS_CMD   = 0x380000DF;   // reset to idle
    public static final int JTAG_MSK_CMD   = 0x000F;       // 4bit command
    public static final int JTAG_TMS_RST   = 0x00FF;       // TAP 8rst
    public static final int JTAG_MSK_RST   = 0x0001;       // TAP 8rst
    public static final int JTAG_TMS_SET8R = 0xFF80;       // TAP 8 rti
    public static final int JTAG_MSK_SET8R = 0x0003;       // TAP 8 rti
    public static final int JTAG_TMS_SET16X = 0x0000;      // TAP 16 xi
    public static final int JTAG_MSK_SET16X = 0x0003;      // TAP 16 xi
    public static final int JTAG_TMS_SET32X = 0x0000;      // TAP 32 xi
    public static final int JTAG_MSK_SET32X = 0x000F;      // TAP 32 xi
    /**
     * Each GET mask repeats its SET mask in bits 8 to 15: 0x0003 becomes 0x0303 and 0x000F becomes
     * 0x0F0F, and JTAG_MSK_RMOD32 relates to JTAG_MSK_WMOD32 the same way.
     */
    public static final int JTAG_TMS_GET16X = 0x0000;      // TAP 16 xi
    public static final int JTAG_MSK_GET16X = 0x0303;      // TAP 16 xi
    public static final int JTAG_TMS_GET32X = 0x0000;      // TAP 32 xi
    public static final int JTAG_MSK_GET32X = 0x0F0F;      // TAP 32 xi

    /**
     * 0xFFFFFFFE is -2 as an int: every bit set except bit 0.
     */
    public static final int JTAG_TMS_WMOD32 = 0xFFFFFFFE;  // TAP 38 CPU2JTAG
    public static final int JTAG_MSK_WMOD32 = 0x000F;      // TAP 38 CPU2JTAG
    public static final int JTAG_TMS_RMOD32 = 0xFFFFFFFE;  // TAP 38 JTAG2CPU
    public static final int JTAG_MSK_RMOD32 = 0x0F0F;      // TAP 38 JTAG2CPU

    public static final int JTAG_CMD_USER2   = 0x3FC3;     // user2 [bus] cycle
    public static final int JTAG_STXCMD_USER0 = 0x3FC0C;   // user0 stx
    public static final int JTAG_STXCMD_USER1 = 0x3FC0E;   // user1 stx


    // GCFPGA REGISTERS ..........................................................

    public static final int BADDR_WR = 0x0004;
    /**
     * BADDR_RD (0xC) is BADDR_WR (4) with bit 3 added, while BDATA and BADDR_DSOCM are both 0.
     */
    public static final int BADDR_RD = 0x000C;
    public static final int BDATA    = 0x0000;
    public static final int BADDR_DSOCM = 0x0000;


    // DMA CONTROL REGISTERS .....................................................

    public static final int DMAC_CLOCK       = 0x1004000; // CPU clock control

    public static final int DMAC_CLOCK_RMEM  = 1<<4;      // run reflected memory

    public static final int DMAC_STATUS      = 0x1008000; // DMA status register
    /**
     * DMAC_CTL and DMAC_ROUTE alias DMAC_STATUS, and DMAC_ROUTE_RST below has the same value
     * 0x1008000, so four names share one address.
     */
    public static final int DMAC_CTL         = DMAC_STATUS;
    public static final int DMAC_ROUTE       = DMAC_STATUS;

    public static final int DMAC_ROUTE_RST   = 0x1008000; // read to reset flags
    /**
     * FLG, SET, CLR and HPCNT follow DMAC_ROUTE_RST in 4-byte steps, up to 0x1008010.
     */
    public static final int DMAC_ROUTE_FLG   = 0x1008004; // flag register 
    public static final int DMAC_ROUTE_SET   = 0x1008008; // set routes
    public static final int DMAC_ROUTE_CLR   = 0x100800C; // clr routes
    public static final int DMAC_HPCNT       = 0x1008010; // HPLID message counter

    public static final int DMAC_ROUTE_SPD   = 0x1008014; // DMA setup (occasional use)
    /**
     * These are byte offsets from DMAC_ROUTE_SPD (0x1008014): NIO at 0x1008018, ONDEM_EN at
     * 0x1008019, ONDEM_UP at 0x100801A and FDP at 0x100801C, so the +5 and +6 entries are not word
     * aligned.
     */
    public static final int DMAC_ROUTE_NIO   = DMAC_ROUTE_SPD+4;  // Network input only
    public static final int DMAC_ONDEM_EN    = DMAC_ROUTE_SPD+5;  // ondemand mask
    public static final int DMAC_ONDEM_UP    = DMAC_ROUTE_SPD+6;
    public static final int DMAC_ROUTE_FDP   = DMAC_ROUTE_SPD+8;

    // line routing flags
    
    public static final int ROUTE_CA2HA = (1<<0);
    /**
     * Each route flag is one bit. Bits 0 to 15 link the C, H and T groups directly. Bits 16 to 23
     * (ROUTE_X2R, 0x00FF0000) are routes to R, and bits 24 to 31 (ROUTE_R2X, 0xFF000000) are
     * routes from R, both in PR, HP, HA, HB, CA, CB, TA, TB order.
     */
    public static final int ROUTE_CB2HA = (1<<1);
    public static final int ROUTE_CA2HB = (1<<2);
    public static final int ROUTE_CB2HB = (1<<3);
    public static final int ROUTE_HA2CA = (1<<4);
    public static final int ROUTE_HB2CA = (1<<5);
    public static final int ROUTE_HA2CB = (1<<6);
    public static final int ROUTE_HB2CB = (1<<7);
    public static final int ROUTE_TA2HA = (1<<8);
    public static final int ROUTE_CA2TA = (1<<9);
    public static final int ROUTE_CB2TB = (1<<10);
    public static final int ROUTE_TB2HB = (1<<11);
    public static final int ROUTE_HA2TA = (1<<12);
    public static final int ROUTE_HB2TA = (1<<13);
    public static final int ROUTE_HA2TB = (1<<14);
    public static final int ROUTE_HB2TB = (1<<15);
    /**
     * Bit 16 + k in this block pairs with bit 24 + k in the R2 block, so shifting a to-R flag left
     * by 8 gives the matching from-R flag; the X2 masks further down rely on this.
     */
    public static final int ROUTE_PR2R  = (1<<16);
    public static final int ROUTE_HP2R  = (1<<17);
    public static final int ROUTE_HA2R  = (1<<18);
    public static final int ROUTE_HB2R  = (1<<19);
    public static final int ROUTE_CA2R  = (1<<20);
    public static final int ROUTE_CB2R  = (1<<21);
    public static final int ROUTE_TA2R  = (1<<22);
    public static final int ROUTE_TB2R  = (1<<23);
    public static final int ROUTE_R2PR  = (1<<24);
    public static final int ROUTE_R2HP  = (1<<25);
    public static final int ROUTE_R2HA  = (1<<26);
    public static final int ROUTE_R2HB  = (1<<27);
    public static final int ROUTE_R2CA  = (1<<28);
    public static final int ROUTE_R2CB  = (1<<29);
    public static final int ROUTE_R2TA  = (1<<30);
    /**
     * 1 << 31 makes ROUTE_R2TB the int sign bit, so ROUTE_R2X (0xFF000000) and any mask that
     * includes it is negative as an int.
     */
    public static final int ROUTE_R2TB  = (1<<31);
    public static final int ROUTE_R2X   = (0xFF000000); // all routes from R
    public static final int ROUTE_X2R   = (0x00FF0000); // all routes to R

    /**
     * These four are derived by shifting: CA2TB = (1<<9)>>1 = 1<<8, CB2TA = (1<<10)<<1 = 1<<11,
     * TA2CA = (1<<8)>>7 = 1<<1 and TB2CB = (1<<11)>>9 = 1<<2. Each lands on a bit already held by
     * a flag above (TA2HA, TB2HB, CB2HA, CA2HB), so a mask test cannot separate the two flags that
     * share a bit.
     */
    public static final int ROUTE_CA2TB = ROUTE_CA2TA >> 1;
    public static final int ROUTE_CB2TA = ROUTE_CB2TB << 1;
    public static final int ROUTE_TA2CA = ROUTE_TA2HA >> 7;
    public static final int ROUTE_TB2CB = ROUTE_TB2HB >> 9;

    /**
     * The ANY masks are for tests such as (flags & ROUTE_XAANY) != 0. HAANY through TBANY hold one
     * bit each, while XAANY, for example, is bits 26, 30, 18 and 22.
     */
    public static final int ROUTE_HAANY = (ROUTE_HA2R);
    public static final int ROUTE_HBANY = (ROUTE_HB2R);
    public static final int ROUTE_TAANY = (ROUTE_TA2R);
    public static final int ROUTE_TBANY = (ROUTE_TB2R);
    public static final int ROUTE_XAANY = (ROUTE_R2HA|ROUTE_R2TA|ROUTE_HA2R|ROUTE_TA2R);
    public static final int ROUTE_XBANY = (ROUTE_R2HB|ROUTE_R2TB|ROUTE_HB2R|ROUTE_TB2R);
    public static final int ROUTE_HXANY = (ROUTE_R2HA|ROUTE_R2HB|ROUTE_HA2R|ROUTE_HB2R);
    public static final int ROUTE_TXANY = (ROUTE_R2TA|ROUTE_R2TB|ROUTE_TA2R|ROUTE_TB2R);

    /**
     * XA2TA is HA2TA (bit 12) | CA2TA (bit 9), and XB2TA is HB2TA (bit 13) | CB2TA (bit 11, as
     * derived above).
     */
    public static final int ROUTE_XA2TA = (ROUTE_HA2TA|ROUTE_CA2TA);
    public static final int ROUTE_XB2TA = (ROUTE_HB2TA|ROUTE_CB2TA);
    public static final int ROUTE_XA2TB = (ROUTE_HA2TB|ROUTE_CA2TB);
    public static final int ROUTE_XB2TB = (ROUTE_HB2TB|ROUTE_CB2TB);

    /**
     * The 1 << 30 and 1 << 31 terms are ROUTE_R2TA and ROUTE_R2TB. So X2TA is R2TA plus the XA and
     * XB routes into TA, while Y2TA keeps only the R, HA and CA sources.
     */
    public static final int ROUTE_X2TA  = (1<<30) | ROUTE_XA2TA | ROUTE_XB2TA;
    public static final int ROUTE_X2TB  = (1<<31) | ROUTE_XA2TB | ROUTE_XB2TB;
    public static final int ROUTE_Y2TA  = ROUTE_R2TA | ROUTE_HA2TA | ROUTE_CA2TA;
    public static final int ROUTE_Y2TB  = ROUTE_R2TB | ROUTE_HB2TB | ROUTE_CB2TB;

    /**
     * These use + instead of |, which gives the same result only while every term is a different
     * bit; adding a flag twice would carry into the next bit. Here TA2X = TA2R | TA2HA and TB2X =
     * TB2R | TB2HB.
     */
    public static final int ROUTE_TA2X  = (1<<22) + (1<< 8);
    public static final int ROUTE_TB2X  = (1<<23) + (1<<11);

    /**
     * HX2R is bits 18 and 19 (0xC0000) and HX2TX is bits 12 to 15 (0xF000). HA2X gathers every
     * route out of HA, to R, TA, TB, CA and CB, and HX2X adds the disjoint HB set.
     */
    public static final int ROUTE_HX2R = ROUTE_HA2R + ROUTE_HB2R;
    public static final int ROUTE_HX2TX = ROUTE_HA2TA + ROUTE_HB2TA + ROUTE_HA2TB + ROUTE_HB2TB;
    public static final int ROUTE_HA2X = ROUTE_HA2R  + ROUTE_HA2TA + ROUTE_HA2TB + ROUTE_HA2CA + ROUTE_HA2CB;
    public static final int ROUTE_HB2X = ROUTE_HB2R  + ROUTE_HB2TA + ROUTE_HB2TB + ROUTE_HB2CA + ROUTE_HB2CB;
    public static final int ROUTE_HX2X = ROUTE_HA2X  + ROUTE_HB2X;

    /**
     * Each X2 mask shifts the target's to-R bit left by 8 to get its from-R bit; for example
     * ROUTE_PR2R (1 << 16) << 8 = 1 << 24 = ROUTE_R2PR.
     */
    public static final int ROUTE_X2PR = ROUTE_PR2R << 8;
    public static final int ROUTE_X2HP = ROUTE_HP2R << 8;
    /**
     * << binds tighter than |. The literals 3 and 12 are bits 0-1 (CA2HA, CB2HA) and bits 2-3
     * (CA2HB, CB2HB), so X2HA = R2HA | TA2HA | both C routes into HA.
     */
    public static final int ROUTE_X2HA = ROUTE_HA2R << 8 | ROUTE_TA2HA | 3;
    public static final int ROUTE_X2HB = ROUTE_HB2R << 8 | ROUTE_TB2HB | 12;
    public static final int ROUTE_X2HX = ROUTE_X2HA | ROUTE_X2HB;
    public static final int ROUTE_X2CA = ROUTE_CA2R << 8 | ROUTE_HA2CA | ROUTE_HB2CA;
    public static final int ROUTE_X2CB = ROUTE_CB2R << 8 | ROUTE_HA2CB | ROUTE_HB2CB;
    public static final int ROUTE_X2CX = ROUTE_X2CA | ROUTE_X2CB;

    /**
     * These cover only same-letter links: HA to CA and HB to CB, and the reverse pair.
     */
    public static final int ROUTE_HX2CX = (ROUTE_HA2CA|ROUTE_HB2CB);
    public static final int ROUTE_CX2HX = (ROUTE_CA2HA|ROUTE_CB2HB);

// long routing flags

    public static final int ROUTF_HPFDP      = (1<< 4); // hp2the host
    /**
     * The ROUTF_ flags use bits 4-7, 12-13, 15, 17-21 and 24-31, which leaves bits 0-3, 8-11, 14,
     * 16, 22 and 23 unassigned.
     */
    public static final int ROUTF_HXFDP      = (1<< 5); // hx2the host
    public static final int ROUTF_CXFDP      = (1<< 6); // cx2the host
    public static final int ROUTF_TXFDP      = (1<< 7); // tx2the host
    public static final int ROUTF_TX2HX      = (1<<12); // external route
    public static final int ROUTF_CX2HX      = (1<<13); // external route
    public static final int ROUTF_CXAOB      = (1<<15); // output buffers by CX (ICE)
    public static final int ROUTF_TXAOB      = (1<<17); // output buffers by TX (ICE)

    public static final int ROUTF_TA2HX      = (1<<18); // route TAi to PORT 0
    public static final int ROUTF_TB2HX      = (1<<19); // route TBi to PORT 1

    public static final int ROUTF_DIO2P      = (1<<20); // DMA:DIO stream -> TBP
    public static final int ROUTF_P2DIO      = (1<<21); // DMA:DIO stream <- TBP

    public static final int ROUTF_NIO2M      = (1<<24); // DMA:NIO ->system memory
    public static final int ROUTF_M2NIO      = (1<<25); // DMA:NIO <-system memory
    public static final int ROUTF_NV2M       = (1<<26); // DMA:NIO ->system memory
    public static final int ROUTF_M2NV       = (1<<27); // DMA:NIO <-system memory
    public static final int ROUTF_NIO2HX     = (1<<28); // DMA:NIO ->hyper cores
    public static final int ROUTF_HX2NIO     = (1<<29); // DMA:NIO <-hyper cores
    public static final int ROUTF_NV2HX      = (1<<30); // DMA:NIO <-hyper cores

    /**
     * 1 << 31 makes ROUTF_NVSGA a negative int.
     */
    public static final int ROUTF_NVSGA      = (1<<31);

    // DMA MEMORY POINTERS .......................................................

    public static final int DMA_TO           = 0xFD800000; // FFS timer out
    /**
     * These hex literals exceed Integer.MAX_VALUE, so Java stores them as negative ints; DMA_TO,
     * 0xFD800000, is -41943040. Use Integer.compareUnsigned to order them, or widen with &
     * 0xFFFFFFFFL.
     */
    public static final int DMA_TI           = 0xFD810E00; // FFS timer in
    public static final int DMA_XI           = 0xFD803F00; // fast ain,afi
    /**
     * Relative to DMA_XI (0xFD803F00), the next pointers sit at +0x40 (XO), +0x70 (TX), +0x80
     * (NI), +0xC0 (NO) and +0x100 (DIO).
     */
    public static final int DMA_XO           = 0xFD803F40; // fast aout
    public static final int DMA_TX           = 0xFD803F70; // trigger timer
    public static final int DMA_NI           = 0xFD803F80; // network
    /**
     * DMA_AO is the same address as DMA_NI.
     */
    public static final int DMA_AO           = DMA_NI;     // network
    public static final int DMA_NO           = 0xFD803FC0; // network
    public static final int DMA_DIO          = 0xFD804000; // dio
    /**
     * The four per-core pointers lie at DMA_XI + 0x20, 0x28, 0x30 and 0x38, 8 bytes apart and all
     * below DMA_XO.
     */
    public static final int DMA_XI_HYPA      = 0xFD803F20; // HYPA
    public static final int DMA_XI_HYPB      = 0xFD803F28; // HYPB
    public static final int DMA_XI_TUNA      = 0xFD803F30; // TUNA
    public static final int DMA_XI_TUNB      = 0xFD803F38; // TUNB

    public static final int IMS              = 0xFD000000; // interrupt message stream
    /**
     * MSG aliases IMS (0xFD000000). FAT and HBT lie at +0xFFF8 and +0xFFFC from it, two
     * consecutive words.
     */
    public static final int MSG              = IMS;

    public static final int FAT              = 0xFD00FFF8; // first arrival time & counter
    public static final int HBT              = 0xFD00FFFC; // host bit time register

    /**
     * The CFG_ words lie at IMS + 0x400, 0x404, 0x408 and 0x410, skipping 0x40C. IceIOM polls
     * CFG_CMD, checks blocks in CFG_BUF against CFG_PAR, and posts read results to CFG_RET.
     */
    public static final int CFG_CMD          = 0xFD000400; // host command register
    public static final int CFG_PAR          = 0xFD000404; // host parameter register
    public static final int CFG_RET          = 0xFD000408; // <--- returns
    public static final int CFG_BUF          = 0xFD000410; // configutator buffer
    
    /**
     * DMA_HPQL and DMA_HPQI are consecutive words.
     */
    public static final int DMA_HPQL         = 0xFD01FDF4; // HP quelling register
    public static final int DMA_HPQI         = 0xFD01FDF8; // ..hi
    public static final int DMA_STK          = 0xFD01C000; // general stack
    public static final int DMA_QUE          = 0xFD01FE00; // gp interhp queue
    /**
     * DMA_SEP (0x30) and DMA_CHNS (0x4C) are small offsets, not addresses in the 0xFD region.
     */
    public static final int DMA_SEP          = 0x00000030;
    public static final int DMA_CHNS         = 0x0000004c;
    public static final int DMA_NVM1         = 0xFD01F800; // nvm output buffer
    public static final int DMA_NVM2         = 0xFD01F900; // nvm input buffer
    public static final int DMA_TMP          = 0xFD01FF40; // temp stack elements
    /**
     * From DMA_ROUTD (0xFD01FFAC) to DMA_TCDAT (0xFD01FFC0) the entries are consecutive words.
     * After TCDAT there are 0x24 bytes before DMA_GPASS, and then GSTAT, MTAP and GMCFG are
     * consecutive again.
     */
    public static final int DMA_ROUTD        = 0xFD01FFAC; // route flags
    public static final int DMA_OVSR         = 0xFD01FFB0; // onboard support route flags
    public static final int DMA_ROUTF        = 0xFD01FFB4; // special routes
    public static final int DMA_IOPCFG       = 0xFD01FFB8; // IO pipe begin adresses & size
    public static final int DMA_JRWIOB       = 0xFD01FFBC; // Job run jump address
    public static final int DMA_TCDAT        = 0xFD01FFC0; // Transfer coefficients source
    public static final int DMA_GPASS        = 0xFD01FFE4; // general purpose pass variable
    public static final int DMA_GSTAT        = 0xFD01FFE8; // Global DMA status
    public static final int DMA_MTAP         = 0xFD01FFEC; // mutex
    public static final int DMA_GMCFG        = 0xFD01FFF0;

    // IO MEMORIES ...............................................................

    public static final int IOM_SSB1         = 0xFD01E400; // io memory 1
    /**
     * IOM_SSB2 lies 0x100 bytes below IOM_SSB1.
     */
    public static final int IOM_SSB2         = 0xFD01E300; // io memory 2

    public static final int TCM_SDDS         = 0x00000007;  // trigger parameters block
    /**
     * IOC_STAT, IOC_RAM and IOC_PKTHDR are small offsets (0, 0x20, 0x80), not absolute addresses.
     */
    public static final int IOC_STAT         = 0x00000000;  // configuration register
    public static final int IOC_RAM          = 0x00000020;  // configuration register block
    public static final int IOC_PKTHDR       = 0x00000080;  /* packet block 1 pkt len + ID */
    /**
     * The IOC_STAT_ flags take one bit each from bit 0 to bit 7 (0x01 to 0x80), so all of them fit
     * in the low byte.
     */
    public static final int IOC_STAT_ENA     = 0x0000001;   /* iopipe channel A is ON */
    public static final int IOC_STAT_ENB     = 0x0000002;   /* iopipe channel B is ON */
    public static final int IOC_STAT_ERR     = 0x0000004;   /* iopipe error flag  */
    public static final int IOC_STAT_SEN     = 0x0000008;   /* init TDC SEN=0  */
    public static final int IOC_STAT_TNCLK   = 0x0000010;   /* transfer clock : 0=1iopipe 1=tdc */
    public static final int IOC_STAT_TDC     = 0x0000020;   /* TDC delay ="N" */
    public static final int IOC_STAT_TCYC    = 0x0000040;   /* Trigger cycle ="1" */
    public static final int IOC_STAT_TVAL    = 0x0000080;   /* Trigger value =" " none */
    /**
     * IOC_ADDR is 1 << 22.
     */
    public static final int IOC_ADDR         = 0x00400000;  // Host address space
    /**
     * 26 is the bit number of HYPA_CTL; see the core control bits above.
     */
    public static final int HYP_SHF          = 26;

    // IOCTL DMA COMMANDS ........................................................

    public static final int IOCTL_RD         = 0x00010000;    // io ctl read memory
    /**
     * IOCTL_RD and IOCTL_WR are bits 16 and 17 and leave the low 16 bits clear.
     */
    public static final int IOCTL_WR         = 0x00020000;    // io ctl write memory to channel

    // DMA ALG Commands

    public static final int ALG_INIT         = 0;             // algorithm initialisator
    public static final int ALG_OPEN         = 1;             // algorithm open pipe
    public static final int ALG_PROCESS      = 2;             // algorithm processor
    public static final int ALG_CLOSE        = 3;             // algorithm close pipe
    /**
     * ALG_DONE has the same value, 0, as ALG_INIT, so a bare 0 only has meaning in context.
     */
    public static final int ALG_DONE         = 0;             // iopipe is done

    // DMA IOPT consts

    public static final int IOPT_NONE  =   0;
    /**
     * The IOPT_ codes are not contiguous (0, 4, 7 to 10), so compare them with == rather than
     * using them as indexes.
     */
    public static final int IOPT_TUNER =   4;
    public static final int IOPT_CORE  =   7;
    public static final int IOPT_MCORE =   8;
    public static final int IOPT_TBANK =   9;
    public static final int IOPT_CBANK =  10;

    static int sbus[] = null;       // serial  bus data stream
    /**
     * As interface fields, sbus and mbus are implicitly public static final, so each reference is
     * fixed at null.
     */
    static int mbus[] = null;       // qdsp    memory spaces

    /**
     * 16 is the same as the number of word slots between FTT_TADDR (0x20) and FTT_TB0 (0x60).
     */
    static final int NBANK = 16;

    /**
     * FTT_LOC (0x480) plus FTT_SIZEOF (0x180) is 0x600 = ALG_LOC, so one FTT block placed at
     * FTT_LOC ends exactly where ALG_LOC begins; FTT_LOC2 below also names 0x600.
     */
    static final int FTT_LOC         = 0x480;  // ftt 1st location
    static final int FTT_SIZEOF      = 0x180;  // ftt sizeof
    static final int ALG_LOC         = 0x600;

    // FTT_STRUCT .................................
  
    static final int FTT_LOC2        = ALG_LOC;
    /**
     * The FTT_ values are byte offsets inside one FTT block, in the same order as FTTStruct's
     * fields. Eight words sit at 0x00 to 0x1C, then 16 taddr words fill 0x20 to 0x5F. The single
     * words at 0x150 to 0x168 end at 0x16C, inside FTT_SIZEOF.
     */
    static final int FTT_STAGES      = 0x00;
    static final int FTT_ACTIVE      = 0x04;
    static final int FTT_CSTAGE      = 0x08;
    static final int FTT_LSTAGE      = 0x0C;
    static final int FTT_BUSY        = 0x10;
    static final int FTT_CHANTOP     = 0x14;
    static final int FTT_BITS        = 0x18;
    static final int FTT_SPEED       = 0x1C;
    static final int FTT_TADDR       = 0x20;
    /**
     * TB0, TB1 and TB2 are 0x50 apart, one TB_SIZEOF each, and TB2 ends at 0x150, where FTT_OMODA
     * starts.
     */
    static final int FTT_TB0         = 0x60;
    static final int FTT_TB1         = 0xB0;
    static final int FTT_TB2         = 0x100;
    static final int FTT_OMODA       = 0x150;
    static final int FTT_OMODB       = 0x154;
    static final int FTT_DCA0        = 0x158;
    static final int FTT_DCA1        = 0x15C;
    static final int FTT_TBCTL       = 0x160;
    static final int FTT_BASE        = 0x164;
    static final int FTT_ADDR        = 0x168;

    // TB BLOCK ...................................

    static final int TB_SIZEOF       = 0x50;

    // TB_STRUCT ...................................
    static final int TB_MCHAN        = 0x00;
    /**
     * The TB_ offsets step by 4 through 20 words, from 0x00 to 0x4C, which totals TB_SIZEOF
     * (0x50). They follow TBStruct's field order one for one.
     */
    static final int TB_NCHAN        = 0x04;
    static final int TB_DEC          = 0x08;
    static final int TB_CPC          = 0x0C;
    static final int TB_XFER         = 0x10;
    static final int TB_CONS         = 0x14;
    static final int TB_PROD         = 0x18;
    static final int TB_CHAN         = 0x1C;
    static final int TB_INDEX        = 0x20;
    static final int TB_PCFG         = 0x24;
    static final int TB_PSTRT        = 0x28;
    static final int TB_PSIZE        = 0x2C;
    static final int TB_PMASK        = 0x30;
    static final int TB_PINDX        = 0x34;
    static final int TB_PHINC        = 0x38;
    static final int TB_DPHINC       = 0x3C;
    static final int TB_TPHINC       = 0x40;
    static final int TB_TDPHINC      = 0x44;
    static final int TB_TPHASE       = 0x48;
    static final int TB_TDPHASE      = 0x4C;

    // DMA PARAMETER BIT DEFINES .................
    static final int IOM_MUX         = (1<<21);       // multiplex 2 streams in DMA:XO
    /**
     * IOM_BMUX and FLG_NIO share bit 31 and are negative as ints. IOM_MUX is bit 21, FLG_DUAL bit
     * 17, FLG_SGO bit 20 and FLG_NVME bit 28.
     */
    static final int IOM_BMUX        = (1<<31);       // dualmux (in BMUX)
    static final int FLG_DUAL        = ( 1<<17 );     // reflected dual buffer
    static final int FLG_NIO         = (1<<31);       // input
    static final int FLG_SGO         = (1<<20);       // go-go (frequency generator)
    static final int FLG_NVME        = (1<<28);       // nano volt measurement
    
    // COMMAND QSPACE ADDRESSES ...................................................


    static final int ADON_RDBDB = 0x41;
    static final int ADON_WRBDB = 0x42;


    // DMA COMMAND CODES ..........................................................

    public static final int DMA_LOOPNSPIN        = -23;
    /**
     * Every command code is zero or negative except DMA_ONESHOT = 1, so code < 0 separates these
     * commands from DMA_STOP and DMA_ONESHOT; -6, -21 and -22 are not assigned.
     */
    public static final int DMA_ENABLE           = -20;
    public static final int DMA_LOADNSPIN        = -19;
    public static final int DMA_STATUS_W64       = -18;
    public static final int DMA_ONDEMAND         = -17;
    public static final int DMA_BURY             = -16;
    public static final int DMA_KILL             = -15;
    public static final int DMA_LOOP             = -14;
    public static final int DMA_POLL             = -13;
    public static final int DMA_ACTIVE           = -12;
    public static final int DMA_RESHOT           = -11;
    public static final int DMA_LOST             = -10;
    public static final int DMA_CANCEL           = -9;
    public static final int DMA_RESET            = -8;
    public static final int DMA_LOAD             = -7;
    public static final int DMA_CYCLE            = -5;
    public static final int DMA_STATUS           = -4;
    public static final int DMA_WAIT             = -3;
    public static final int DMA_CONTINUOUS       = -2;
    public static final int DMA_SPIN             = -1;
    public static final int DMA_STOP             = 0;
    public static final int DMA_ONESHOT          = 1;

    /**
     * Being nested in an interface, these classes are static, so new IceHW.Message() needs no
     * IceHW instance. The int fields start at 0 and data starts at null.
     */
    class Message
    {                    // generic message
        public int key;
        public int node;
        public int head;
        public int addr;
        public int data[];
    }

    /**
     * This is a plain holder of int fields with no constructor or methods; each field is 0 until
     * set.
     */
    class DMAStruct          // DMA block
    {
        public int haddr;
        public int hsize;
        public int hindex;
        public int hcycle;
        public int caddr;
        public int csize;
        public int cindex;
        public int ccycle;
        public int stat;
        public int dir;
        public int todo;
        public int block;
        public int cntrl;
        public int tcbp;
        public int reg;
        public int mcsr;
        public int enb;
        public int enbx;
        public int mcfg;
        public int mcfgx;
        public int err;
        public int miss;
        public int iper;
        public int multi;
        public int hxfer;
        public int hxfes;
        public int cxfer;
        public int cxfes;
        public int cindp;
        public int hindp;
        public int cind;
        public int hind;
        public int type;
        public int port;
        public int bits;
        public int dec;
        public int rate;
        public int gain;
        public int fcny;
        public int frame;
        public int master;
        public int slave;
        public int feed;
        public int tcoff;
        public int alg;
        public int appp;
        public int chain;
        public int flags;
    };

    /**
     * Two ints, cur and cfg, both 0 on construction.
     */
    class DMAChannel                   // CHANNEL Q32 BIT STRUCTURE
    {
        public int cur;
        public int cfg;
    };

    /**
     * Its 20 int fields match the TB_ offsets in order, so field k sits at byte 4*k; for example
     * pcfg, the tenth field, sits at TB_PCFG = 0x24.
     */
    class TBStruct                   // TB CHANNEL Q32 BIT STRUCTURE
    {
        public int mchan;
        public int nchan;
        public int dec;
        public int cpc;
        public int xfer;
        public int cons;
        public int prod;
        public int chan;
        public int index;
        public int pcfg;
        public int pstrt;
        public int psize;
        public int pmask;
        public int pindx;
        public int phinc;
        public int dphinc;
        public int tphinc;
        public int tdphinc;
        public int tphase;
        public int tdphase;
    };

    /**
     * The field order follows the FTT_ offsets. taddr, tb, dca0 and dca1 start null and must be
     * assigned before use; the FTT_ layout leaves room for 16 taddr words and three TB blocks.
     */
    class FTTStruct                   // FTT BLOCK
    {
        public int              stages;
        public int              active;
        public int              cstage;
        public int              lstage;
        public int              busy;
        public int              chantop;
        public int              bits;
        public int              speed;
        public int              taddr[];
        public TBStruct         tb[];
        public int              omoda;
        public int              omodb;
        public DMAChannel       dca0;
        public DMAChannel       dca1;
        public int              tbctl;
        public int              base;
        public int              addr;
    };
    
}
