/*
 * Shared name lists and integer codes for the modem settings: RFP modes, modulation types, FEC
 * codes, bit maps, scramblers and output formats, plus a few fixed code parameters. MOD.CORE
 * implements this interface, so it can use the constants without qualification. Each string lists
 * names in the same order as the codes that follow it.
 */
package nxm.ice.core;

public interface Modefs {
	/**
	 * Codes equal each name's position in the list, with NONE as 0; this also holds for modList,
	 * fecList and scrList.
	 */
	public static final String
		rfpList =			"NONE,ICE,ETH,DVBS,DVBX,GSM";
	public static final int
		RFP_NONE		= 0,
		RFP_ICE			= 1,
		RFP_ETH			= 2,
		RFP_DVBS		= 3,
		RFP_DVBX		= 4,
		RFP_GSM			= 5;
	/**
	 * 31 names, from MT_NONE at 0 to MT_1024QAM at 30.
	 */
	public static final String
		modList =			"NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK," +
										"8PSK,16PSK,16APSK,32APSK,64APSK,128APSK,256APSK," +
										"16CQAM,64CQAM,128CQAM,256CQAM," +
										"8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM";
	public static final int
		MT_NONE			= 0,
		MT_CW				= 1,
		MT_AM   		= 2,
		MT_FM   		= 3,
		MT_FSK  		= 4,
		MT_4FSK 		= 5,
		MT_BPSK 		= 6,
		MT_QPSK 		= 7,
		MT_OQPSK		= 8,
		MT_1P4QPSK	= 9,
		MT_3P4QPSK	= 10,
		MT_1P4DQPSK	= 11,
		MT_8PSK			= 12,
		MT_16PSK		= 13,
		MT_16APSK		= 14,
		MT_32APSK		= 15,
		MT_64APSK		= 16,
		MT_128APSK	= 17,
		MT_256APSK	= 18,
		MT_16CQAM		= 19,			// Cross QAM
		MT_64CQAM		= 20,
		MT_128CQAM	= 21,
		MT_256CQAM	= 22,
		MT_8QAM			= 23,			// Square QAM
		MT_16QAM		= 24,
		MT_32QAM		= 25,
		MT_64QAM		= 26,
		MT_128QAM		= 27,
		MT_256QAM		= 28,
		MT_512QAM		= 29,
		MT_1024QAM	= 30
		;
	/**
	 * 32 names, from FEC_NONE at 0 to FEC_DTCM23 at 31.
	 */
	public static final String
		fecList =			"NONE,REP1,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264," +
										"V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78," +
										"V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,"+
										"TCM,TCM23,DTCM23";
	public static final int
		FEC_NONE		= 0,
		FEC_REP1		= 1,
		FEC_REP2		= 2,
		FEC_REP3		= 3,
		FEC_HAM74		= 4,
		FEC_HAM84		= 5,
		FEC_HAM128	= 6,
		FEC_GLY2412	= 7,
		FEC_SD2216	= 8,
		FEC_SD3932	= 9,
		FEC_SD7264	= 10,
		FEC_V27			= 11,
		FEC_V27P12	= 12,
		FEC_V27P23	= 13,
		FEC_V27P34	= 14,
		FEC_V27P45	= 15,
		FEC_V27P56	= 16,
		FEC_V27P67	= 17,
		FEC_V27P78	= 18,
		FEC_V29			= 19,
		FEC_V29P12	= 20,
		FEC_V29P23	= 21,
		FEC_V29P34	= 22,
		FEC_V29P45	= 23,
		FEC_V29P56	= 24,
		FEC_V29P67	= 25,
		FEC_V29P78	= 26,
		FEC_V39			= 27,
		FEC_V615		= 28,
		FEC_TCM			= 29,
		FEC_TCM23		= 30,
		FEC_DTCM23	= 31
		;
	/**
	 * These codes start at 1, one more than each name's position: LINEAR is 1 and BRGCBE is 8.
	 */
	public static final String
		mapList =		"LINEAR,BRGC,BRGCIB,BRGCIX,BRGCIY,BRGCIXY,BRGCNT,BRGCBE";
	public static final int
		MAP_LINEAR	= 1,
		MAP_BRGC		= 2,
		MAP_BRGCIB	= 3,
		MAP_BRGCIX	= 4,
		MAP_BRGCIY	= 5,
		MAP_BRGCIXY	= 6,
		MAP_BRGCNT	= 7,
		MAP_BRGCBE	= 8
		;
	public static final String
		scrList =			"NONE,LRS,V35,IES";
	public static final int
		SCR_NONE		= 0,
		SCR_LRS			= 1,
		SCR_V35			= 2,
		SCR_IES			= 3
		;
	/**
	 * Also numbered from 1, so RawIQ is 1 and VSoft3 is 8.
	 */
	public static final String
		fmtList =			"RawIQ,Auto,Hard,VHard,Soft,VSoft,Soft3,VSoft3";
	public static final int
		FMT_RAWIQ		= 1,
		FMT_AUTO		= 2,
		FMT_HARD		= 3,
		FMT_VHARD		= 4,
		FMT_SOFT		= 5,
		FMT_VSOFT		= 6,
		FMT_SOFT3		= 7,
		FMT_VSOFT3	= 8;

	public static final int
		V27PA = 109,					// Polynomial code A
		V27PB  = 79,					// Polynomial code B
		V29PA  = 431,
		V29PB  = 285,
		frameSync			= 0x518d2e82,
		soft34bpw			= 8
		;
}
