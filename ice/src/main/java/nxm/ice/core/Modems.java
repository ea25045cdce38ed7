package nxm.ice.core;

import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreLibrary;

public class Modems extends CoreLibrary implements Modefs {

	// return the modulation ID coresponding to a given string name
	public static int getModID(String modn) {
		// The position of a name in this list is the modulation ID that every switch below uses,
		// e.g. 14 is 16APSK and 24 is 1024QAM, so names must only be appended, never reordered. An
		// unknown name gives a negative ID, which is reported and returned as is.
		int ix = findListItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM",modn,-2);
		if (ix<0) System.out.printf("Unknown MOD type=%s\n",modn);
		return ix;
	}

	// return the FEC algorithm ID corresponding to a given string name
	public static int getFecID(String fecn) {
		// List position is the FEC ID that getFECLUT switches on (e.g. 11 is V27, 29 is TCM), so
		// the order must stay in step with that switch.
		int ix = findListItem("NONE,REP1,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23,DTCM23",fecn,-2);
		if (ix<0) System.out.printf("Unknown FEC type=%s\n",fecn);
		return ix;
	}

	// return the Symbol Map ID corresponding to a given string name
	public static int getMapID(String mapn) {
		// List position is the map type tested in getMap and getMapXY: 2 and above is Gray coded,
		// 3 to 6 mirror axes, 7 is TCM and 8 is bit reversed.
		int ix = findListItem("LINEAR,BRGC,BRGCIB,BRGCIX,BRGCIY,BRGCIXY,BRGCNT,BRGCBE",mapn,-2);
		if (ix<0) System.out.printf("Unknown MAP type=%s\n",mapn);
		return ix;
	}

	// return the symbol grid spacing factor for a given modulation
	public static int getGridSF(int mod) {
		int gsf;
		switch (mod) {
			case 14: // 16APSK
			case 18: gsf=2; break; // 16QAM
			case 15: // 32APSK
			case 19: gsf=3; break; // 32QAM
			case 16: // 64APSK
			case 20: gsf=4; break; // 64QAM
			case 17: gsf=2; break; // 8QAM
			case 21: gsf=6; break; // 128QAM
			case 22: gsf=8; break; // 256QAM
			case 23: gsf=12; break; // 512QAM
			case 24: gsf=16; break; // 1024QAM
			default: gsf=1;
		}
		return gsf;
	}

	// return the number of bits per symbol (=log2(nsym)) of a given modulation
	public static int getBitsPerSym(int mod) {
		int bps;
		switch (mod) {
			case 4: // FSK
			case 6: bps=1; break; // BPSK
			case 12: bps=3; break; // 8PSK
			case 13: // 16PSK
			case 14: // 16APSK
			case 18: bps=4; break; // 16QAM
			case 15: // 32APSK
			case 19: bps=5; break; // 32QAM
			case 16: // 64APSK
			case 20: bps=6; break; // 64QAM
			case 17: bps=3; break; // 8QAM
			case 21: bps=7; break; // 128QAM
			case 22: bps=8; break; // 256QAM
			case 23: bps=9; break; // 512QAM
			case 24: bps=10; break; // 1024QAM
			default: bps=2;
		}
		return bps;
	}

	// return the miniumum SNR (in db) to support a given modulation
	public static float getMinSNR(int mod) {
		float snr;
		switch (mod) {
			case 6: snr = 6; break; // BPSK
			case 12: snr = 9; break; // 8PSK
			case 14: // 16APSK
			case 18: snr = 9; break; // 16QAM
			case 15: // 32APSK
			case 19: snr = 12; break; // 32QAM
			case 16: // 64APSK
			case 20: snr = 15; break; // 64QAM
			case 17: snr = 9; break; // 8QAM
			case 21: snr = 20; break; // 128QAM
			case 22: snr = 30; break; // 256QAM
			case 23: snr = 36; break; // 512QAM
			case 24: snr = 40; break; // 1024QAM
			default: snr = 6;
		}
		return snr;
	}

	// define a bit reverser for maping symbols
	public static int bitRev(int ord, int im) {
		int om=0;
		for (int i=0; i<ord; i++) {
			// Bit i of the input lands at bit ord-1-i, e.g. ord=3, im=1 (001) gives 4 (100).
			if (((im>>i)&1)!=0) om |= 1<<(ord-1-i);
		}
		return om;
	}

	// define a TCM encoder bit map support mapping: { 0, 2, 3, 1, 4, 6, 7, 5 }
	public static final byte[] mapTCM =  { 0, 2, 3, 1, 4, 6, 7, 5 };

	// return an index mapping (i) for a symbol with a given map type and order (ord)
	public static int getMap(int map, int ord, int i) {
		int n=1<<ord;
		int nh=n/2;
		int o = i;
		// For BRGCIX the upper half is mirrored before Gray coding, e.g. n=8, i=4 becomes
		// 8-1-4+4=7.
		if ((map==3) && (i>=nh)) i=n-1-i+nh;
		// Binary reflected Gray code, e.g. i=3 gives 3^1=2.
		if (map>=2) o=i^(i>>1);
		// Indexes mapTCM by the raw index, so this map only works for orders up to 3 (i<8).
		if (map==7) o=mapTCM[i];
		if (map==8) o=bitRev(ord,o);
		return o;
	}

	// return an index mapping (i,j) for a symbol with a given map type and order (ord)
	public static int getMapXY(int map, int ord, int i, int j, int k) {
		int hord=ord/2;
		int n=1<<hord;
		if ((map==4) || (map==6)) i=(n-1)-i;
		if ((map==5) || (map==6)) j=(n-1)-j;
		int im=(map>=2) ? (i^(i>>1)) : (i);
		int jm=(map>=2) ? (j^(j>>1)) : (j);
		int o=(im<<hord) | jm; // default: square qam map
		// Cross constellations have no square bit split, so the running point count k becomes the
		// symbol index.
		if ((ord&1)!=0) o=k; // nonsquare qam: use index
		if (map==8) o=bitRev(ord,o);
		return o;
	}

	// fill the symbol constellation tables (x,y) for a modulation and return the table order
	public static int getSymbolMap(int mod, int map, double amp, double midx, int nper, float[] x, float[] y) {
		float scl=(float)amp;
		int k=0;
		int hlut=0;
		int olut=0;
		// A negative map selects BRGC (2).
		if (map<0) map=2;
		if (mod==0) {
			olut=0;
		}
		else if (mod==1) { // CW
			olut=10;
			float r1=scl*0.707F;
			// The CW table fills 1024 entries, so x and y must hold at least that many.
			for (int i=0; i<1024; i++) { double p=(i+0.5)/1024.0; x[i]=r1*coscf(p); y[i]=r1*sincf(p); }
		}
		else if (mod==4) { // FSK
			olut=1;
			float r1=scl*0.707F;
			// FSK entries are interleaved at stride 16 by tone, so the tables need at least
			// 16*(2*nper-1)+4 entries.
			for (int i=0; i<nper*2; i++) { double p= 0.5*midx*i/nper; int j=0+(i<<4); x[j]=r1*coscf(p); y[j]=r1*sincf(p); }
			for (int i=0; i<nper*2; i++) { double p=-0.5*midx*i/nper; int j=1+(i<<4); x[j]=r1*coscf(p); y[j]=r1*sincf(p); }
		}
		else if (mod==5) { // 4FSK
			olut=2;
			float r1=scl*0.707F;
			for (int i=0; i<nper*2; i++) { double p= 0.5*midx*i/nper; int j=0+(i<<4); x[j]=r1*coscf(p); y[j]=r1*sincf(p); }
			for (int i=0; i<nper*2; i++) { double p=-0.5*midx*i/nper; int j=1+(i<<4); x[j]=r1*coscf(p); y[j]=r1*sincf(p); }
			for (int i=0; i<nper*2; i++) { double p= 1.5*midx*i/nper; int j=2+(i<<4); x[j]=r1*coscf(p); y[j]=r1*sincf(p); }
			for (int i=0; i<nper*2; i++) { double p=-1.5*midx*i/nper; int j=3+(i<<4); x[j]=r1*coscf(p); y[j]=r1*sincf(p); }
		}
		else if (mod==6) { // BPSK
			olut=1;
			float r1=scl*0.707F;
			for (int i=0; i<2; i++) { double p=(i+0.25)/2.0; int im=getMap(map,olut,i); x[im]=r1*coscf(p); y[im]=r1*sincf(p); }
		}
		else if (mod>=7 && mod<=11) { // QPSK variants
			olut=2;
			float r1=scl*0.707F;
			for (int i=0; i<4; i++) { double p=(i+0.5)/4.0; int im=getMap(map,olut,i); x[im]=r1*coscf(p); y[im]=r1*sincf(p); }
		}
		else if (mod==12) { // 8PSK
			olut=3;
			float r1=scl*0.707F;
			for (int i=0; i<8; i++) { double p=(i+0.5)/8.0; int im=getMap(map,olut,i); x[im]=r1*coscf(p); y[im]=r1*sincf(p); }
		}
		else if (mod==13) { // 16PSK
			olut=4;
			float r1=scl*0.707F;
			for (int i=0; i<16; i++) { double p=(i+0.5)/16.0; int im=getMap(map,olut,i); x[im]=r1*coscf(p); y[im]=r1*sincf(p); }
		}
		else if (mod==14) { // 16APSK
			olut=4;
			float r2=scl*0.75F;
			float r1=r2*0.38910508F;
			for (int i=0; i<4; i++)  { double p=(i+0.5)/4.0;  int im=getMap(map,olut,i); x[im]=r1*coscf(p); y[im]=r1*sincf(p); }
			for (int i=4; i<16; i++) { double p=(i-3.5)/12.0; int im=getMap(map,olut,i); x[im]=r2*coscf(p); y[im]=r2*sincf(p); }
		}
		else if (mod==15) { // 32APSK
			olut=5;
			float r3=scl*0.8333333F;
			float r2=r3*0.58837205F;
			float r1=r3*0.23255813F;
			for (int i=0; i<4; i++)   { double p=(i+0.5)/4.0;   int im=getMap(map,olut,i); x[im]=r1*coscf(p); y[im]=r1*sincf(p); }
			for (int i=4; i<16; i++)  { double p=(i-3.5)/12.0;  int im=getMap(map,olut,i); x[im]=r2*coscf(p); y[im]=r2*sincf(p); }
			for (int i=16; i<32; i++) { double p=(i-15.0)/16.0; int im=getMap(map,olut,i); x[im]=r3*coscf(p); y[im]=r3*sincf(p); }
		}
		else if (mod==16) { // 64APSK
			olut=6;
			float r4=scl*0.875F;
			float r3=r4*0.75471693F;
			float r2=r4*0.47735846F;
			float r1=r4*0.18867923F;
			for (int i=0; i<4; i++)   { double p=(i+0.5)/4.0;   int im=getMap(map,olut,i); x[im]=r1*coscf(p); y[im]=r1*sincf(p); }
			for (int i=4; i<16; i++)  { double p=(i-3.5)/12.0;  int im=getMap(map,olut,i); x[im]=r2*coscf(p); y[im]=r2*sincf(p); }
			for (int i=16; i<36; i++) { double p=(i-15.5)/20.0; int im=getMap(map,olut,i); x[im]=r3*coscf(p); y[im]=r3*sincf(p); }
			for (int i=36; i<64; i++) { double p=(i-35.5)/28.0; int im=getMap(map,olut,i); x[im]=r4*coscf(p); y[im]=r4*sincf(p); }
		}
		else if (mod==17) { // 8QAM
			olut=3;
			float r2=scl*0.7392F;
			float r1=scl*0.3072F;
			for (int i=0; i<4; i++) { double p=(i+0.5)/4.0; int im=getMap(map,olut,i); x[im]=r1*coscf(p); y[im]=r1*sincf(p); }
			for (int i=4; i<8; i++) { double p=(i-3.5)/4.0; int im=getMap(map,olut,i); x[im]=r2*coscf(p); y[im]=r2*sincf(p); }
		}
		else { // square and cross QAM grids
			switch (mod) {
				case 18: olut=4;  hlut=4;  break;
				case 19: olut=5;  hlut=6;  break;
				case 20: olut=6;  hlut=8;  break;
				case 21: olut=7;  hlut=12; break;
				case 22: olut=8;  hlut=16; break;
				case 23: olut=9;  hlut=24; break;
				case 24: olut=10; hlut=32; break;
				default: break;
			}
			// Grid step spans the full width 2*scl, e.g. 16QAM (hlut=4) with scl=1 gives ampd=0.5
			// and points at -0.75, -0.25, 0.25, 0.75. An ID with no case leaves hlut=0, so the
			// loop below writes nothing.
			float ampd=2.0F*scl/hlut;
			float amp0=-scl+ampd/2.0F;
			for (int i=0; i<hlut; i++) { for (int j=0; j<hlut; j++) {
				// cross constellations skip the grid corners
				if ((mod!=19 || (i>=1 && i<=4)  || (j>=1 && j<=4))
				 && (mod!=21 || (i>=2 && i<=9)  || (j>=2 && j<=9))
				 && (mod!=23 || (i>=4 && i<=19) || (j>=4 && j<=19))) {
					int im=getMapXY(map,olut,i,j,k);
					x[im]=amp0+i*ampd;
					y[im]=amp0+j*ampd;
					k++;
				}
			}}
		}
		return olut;
	}

	// differential encode the lower (order) bits of e
	public static int diff(int order, int e) {
		int i1=0;
		int d=0;
		// Each output bit is the XOR of input bit i and bit i-1, and bit 0 is kept, e.g. order=3,
		// e=110 gives 010.
		for (int i=0; i<order; i++) {
			int i0=i1;
			i1=(e>>i)&1;
			int ix=i0^i1;
			d |= ix<<i;
		}
		return d;
	}

	/**
	 * Builds the encoder table, indexed (puncture step << 9) | state, so lut must hold plen<<9
	 * entries and the state must stay below 512. It returns (plen-1)<<28 | mask<<16 | oper<<8 |
	 * iper, which getFrameSize, getFECratio and IFEC.formLUT unpack.
	 */
	public static int genLUT(int order, int poly0, int poly1, boolean denc, int iper, int oper, int plen, int ppat, int[] lut, int [] pflg) {
		int MO=9;
		boolean tcm=(ppat==7);
		int len=(order==0)?(1<<iper):(1<<order);
		// Order 1 keeps no state, so every repetition entry uses index 0 of the mask.
		int mask=(order==1)?(0):(len-1);
		int mpunc=plen-1; if (mpunc<0) mpunc=0;
		if (lut!=null) for (int i=0; i<len; i++) {
			int k=(denc)?(diff(order,i)):(i);
			int k0=ones(k&poly0,order)&1;
			int k1=ones(k&poly1,order)&1;
			int pat0=(i%2==1) ? ((1<<oper)-1) : 0;
			int pat1= 0x100 | k0;
			int pat2= 0x100 | k1;
			int pat3= (k1<<1) | k0;
			int pat4= (k0<<1) | k1;
			if (tcm) { for (int j=0; j<8; ++j) { k=(k0!=0)?(j&5):(j&3); int par=ones(k,3)&1; lut[(j<<MO)|(i)]=(par<<2)|(k0<<1)|k1; } }
			else { for (int j=0; j<plen; j++) {
				// Each puncture step takes its own 4-bit nibble of ppat, lowest nibble first.
				int pp=(ppat>>(4*j)&0xf);
				lut[(j<<MO)|(i)]=(short)((order==0)?(i&mask):(
					(pp==0)?(pat0):(
					(pp==1)?(pat1):(
					(pp==2)?(pat2):(
					(pp==3)?(pat3):(
					(pp==4)?(pat4):(
					            pat0)))))));
			}}
		}
		// Steps that emit a single output bit (patterns 1 and 2) get flags 10 and 9. In the
		// decoder, bit 3 marks the step as punctured and bits 0-1 select the surviving bit.
		if (pflg!=null) for (int j=0; j<plen; j++) { int pp=(ppat>>(4*j)&0xf); pflg[j]=(pp==2)?9:((pp==1)?10:0); }
		return (mpunc<<28)|(mask<<16)|(oper<<8)|(iper);
	}

	public static int getFECLUT(int alg, int upp, int[] lut, int[] pflg) {
		int io=0;
		// A nonzero upp replaces the default puncture pattern of every algorithm.
		boolean up=upp!=0;
		switch(alg) {
			case 0 : io=genLUT(0, 0, 0, false, 1, 1, 1, up ? upp : 0, lut, pflg); break; // NONE
			case 1 : io=genLUT(1, 1, 0, false, 1, 1, 1, up ? upp : 0, lut, pflg); break; // REP1
			case 2 : io=genLUT(1, 1, 0, false, 1, 2, 1, up ? upp : 0, lut, pflg); break; // REP2
			case 3 : io=genLUT(1, 1, 0, false, 1, 3, 1, up ? upp : 0, lut, pflg); break; // REP3
			case 11: // V27
			case 12: io=genLUT(7,V27PA,V27PB, false, 1, 2, 1, up ? upp : 0x0003, lut, pflg); break; // V27P12
			case 13: io=genLUT(7,V27PA,V27PB, false, 1, 2, 2, up ? upp : 0x0013, lut, pflg); break; // V27P23
			case 14: io=genLUT(7,V27PA,V27PB, false, 1, 2, 3, up ? upp : 0x0213, lut, pflg); break; // V27P34
			case 15: io=genLUT(7,V27PA,V27PB, false, 1, 2, 4, up ? upp : 0x1113, lut, pflg); break; // V27P45
			case 16: io=genLUT(7,V27PA,V27PB, false, 1, 2, 5, up ? upp : 0x21213, lut, pflg); break; // V27P56
			case 17: io=genLUT(7,V27PA,V27PB, false, 1, 2, 6, up ? upp : 0x212113, lut, pflg); break; // V27P67
			case 18: io=genLUT(7,V27PA,V27PB, false, 1, 2, 7, up ? upp : 0x2121113, lut, pflg); break; // V27P78
			case 19: // V29
			case 20: io=genLUT(9,V29PA,V29PB, false, 1, 2, 1, up ? upp : 0x0003, lut, pflg); break; // V29P12
			case 21: io=genLUT(9,V29PA,V29PB, false, 1, 2, 2, up ? upp : 0x0013, lut, pflg); break; // V29P23
			case 22: io=genLUT(9,V29PA,V29PB, false, 1, 2, 3, up ? upp : 0x0113, lut, pflg); break; // V29P34
			case 23: io=genLUT(9,V29PA,V29PB, false, 1, 2, 4, up ? upp : 0x1213, lut, pflg); break; // V29P45
			case 24: io=genLUT(9,V29PA,V29PB, false, 1, 2, 5, up ? upp : 0x21123, lut, pflg); break; // V29P56
			case 25: io=genLUT(9,V29PA,V29PB, false, 1, 2, 6, up ? upp : 0x211213, lut, pflg); break; // V29P67
			case 26: io=genLUT(9,V29PA,V29PB, false, 1, 2, 7, up ? upp : 0x1121213, lut, pflg); break; // V29P78
			case 29: // TCM
			case 30: io=genLUT(7,109, 79, false, 2, 3, 1, up ? upp : 0x0007, lut, pflg); break; // TCM23
			case 31: io=genLUT(7,109, 79, true , 2, 3, 1, up ? upp : 0x0007, lut, pflg); break; // DTCM23
			default: io=genLUT(0, 0, 0, false, 1, 1, 1, up ? upp : 0, lut, pflg); 
				System.out.printf("Unhandled FEC algorithm index=%d \n", alg);
			break;
		}
		return io;
	}

	// return the packed frame size (oper,iper,punc,bps,fs) for a modulation and fec algorithm index
	public static int getFrameSize(int modt, int fect, int word, int len) {
		int bps=getBitsPerSym(modt);
		int iom=getFECLUT(fect,0,null,null);
		int iper=(iom>> 0)&0xff;
		int oper=(iom>> 8)&0xff;
		int mask=(iom>>16)&0xfff;
		int punc=(iom>>28)&0xf; punc++;
		int iperp=iper*punc;
		// Punctured output bits per block: every step after the first drops one bit. For V27P34,
		// oper=2 and punc=3, so operp=2+2*1=4 and iperp=3.
		int operp=oper+(punc-1)*(oper-1);
		int fs;
		// Searches downward from len for a frame whose symbol bits split into whole punctured
		// blocks and whose decoded bits fill whole words. For QPSK with V27P34, fs must be even
		// and 3*fs/2 a multiple of word. If nothing fits, the loop stops at 30, which the warning
		// below catches.
		for (fs=len; fs>30; fs--) {
			int fsb=fs*bps;
			if ((fsb%operp)!=0) continue;
			int isb=(fsb/operp)*iperp;
			if ((isb%word)!=0) continue;
			break;
		}
		if (fs!=len) System.out.printf("RFP Frame: ask=%d use=%d\n",len,fs);
		if (fs<32)   System.out.printf("Problem finding frame size for bps=%d word=%d feci=%d feco=%d punc=%d\n",bps,word,iper,oper,punc);
		// oper and iper get 4 bits each and fs gets 16, which is the layout getFrameAWG and
		// getFrameFEC read back.
		return (oper<<28)|(iper<<24)|(punc<<20)|(bps<<16)|(fs);
	}

	// return the packed frame size for a modulation and fec given by name
	public static int getFrameFor(String mod, String fec, int wd, int nrfp) {
		return getFrameSize(getModID(mod),getFecID(fec),wd,nrfp);
	}

	// return the frame size for the modulation chain start
	public static int getFrameAWG(int fsm) {
		int fs=(fsm>> 0)&0xffff;
		return fs;
	}

	// return the FEC coding ratio used
	public static double getFECratio(int fect) {
		int iom=getFECLUT(fect,0,null,null);
		int iper=(iom>> 0)&0xff;
		int oper=(iom>> 8)&0xff;
		int mask=(iom>>16)&0xfff;
		int punc=(iom>>28)&0xf; punc++;
		int iperp=iper*punc;
		int operp=oper+(punc-1)*(oper-1);
		// Coded bits per data bit, e.g. V27P34 gives 4*1/3=1.333.
		return i2d(operp*iper)/iperp;
	}

	// return the frame size for the FEC decoder end
	public static int getFrameFEC(int fsm) {
		int fs  =(fsm>> 0)&0xffff;
		int bps =(fsm>>16)&0xf;
		int punc=(fsm>>20)&0xf;
		int iper=(fsm>>24)&0xf;
		int oper=(fsm>>28)&0xf;
		int iperp=iper*punc;
		int operp=oper+(punc-1)*(oper-1);
		// Inverts getFrameSize: symbol bits become coded blocks and then decoded bits.
		return (fs*bps/operp)*iperp/iper;
	}

	// FEC decoder component
	public static class IFEC extends CoreComponent {

		/**
		 * The rlut index is (ump<<MP)|(bihd<<MO)|shift, with shift in MO bits, bihd in 3 and ump
		 * in 2, hence OLUT=MO+5.
		 */
		int MO, MP, OLUT, NLUT;
		//
		public int alg,upp;
		public double ratio;
		//
		int ilen,olen,ibit,slen,obit,serr,ipunc,jpunc,mpunc;
		int mask,shft,rluts,vluts;
		int[] rlut, pflgs;
		int vflg,sdb;
		long ivec;
		int ovec;
		boolean iby3,oby2,frm1,frm2;
		int uv; // previous bit local to process: uv=(u)|(v<<1)
		CoreComponent.Viterbi vit;

		public IFEC(int OFEC) {
			MO = OFEC;
			MP = MO + 3;
			OLUT = MP + 2;
			NLUT = 1 << OLUT;
			pflgs = new int[8];
			rlut = new int[NLUT];
			vit = new CoreComponent.Viterbi();
		}
			
		public void formLUT() {

			int [] elut = new int[NLUT];

			int iom=getFECLUT(alg,upp,elut,pflgs);
			// Encoder input and output counts swap here because the decoder consumes what the
			// encoder emitted.
			olen=(iom>> 0)&0xff;
			ilen=(iom>> 8)&0xff;
			mask=(iom>>16)&0xfff;
			mpunc=(iom>>28)&0xf;

			// The cost table is only built without the Viterbi path. Otherwise
			// rlut shrinks to 8 unused entries.
			if (!getBit(vflg,6)) {
				if (rlut.length<NLUT) rlut=new int[NLUT];
				// create bit cost (soft) look up table from encoder LUT
				int m=ilen>=3?8:ilen==2?4:2;
				for (int shift=0; shift<(1<<MO); shift++) { for (int bi=0; bi<m; bi++) {
					int score0=(bi^elut[((shift<<1)&mask)|0])&3;
					int score1=(bi^elut[((shift<<1)&mask)|1])&3;
					int ferrs=0;
					if (alg>=FEC_TCM) {
						int r=(score1<score0)?1:0;
						if ((score0!=0)&&(score1!=0)) ferrs++;
						int q=((bi&2)!=0)?1:0;
						int p=((bi&4)!=0)?1:0;
						for (int iuv=0; iuv<4; iuv++) {
						int u=((iuv&1)!=0)?1:0;
						int v=((iuv&2)!=0)?1:0;
						int bo=(r<<1)|(q!=0 ? (p^v) : (p^u));
						// Entry layout: bit 3 flags that neither branch matched, bit 2 carries q,
						// and bits 0-1 are the decoded bits.
						rlut[(iuv<<MP)|(bi<<MO)|shift]=(ferrs<<3)|(q<<2)|bo;
						}
					} else {
						int bo=(score1<score0)?1:0;
						if ((score0!=0)&&(score1!=0)) ferrs++;
						// Tables 1 and 2 serve punctured steps where only one coded bit survives,
						// indexed by that bit alone.
						if (score0==0) rlut[(1<<MP)|(((bi>>1)&1)<<MO)|shift]=bo;
						if (score1==0) rlut[(1<<MP)|(((bi>>1)&1)<<MO)|shift]=bo;
						if (score0==0) rlut[(2<<MP)|(((bi>>0)&1)<<MO)|shift]=bo;
						if (score1==0) rlut[(2<<MP)|(((bi>>0)&1)<<MO)|shift]=bo;
						rlut[(0<<MP)|(bi<<MO)|shift]=(ferrs<<3)|bo;
					}
				}}
				return;
			}
			rlut=new int[8];
		}

		public void open(int palg, int pupp, int flags) {
			alg=palg;
			upp=pupp;
			vflg=flags;
			// Must run before the lines below, which read the ilen and olen it sets.
			formLUT();
			iby3=(ilen==3);
			oby2=(olen==2);
			ibit=0;
			obit=0;
			serr=0;
			// Soft bits per coded bit: 4, 3 or 1 (hard). slen is the input needed for one decode
			// step.
			sdb=getBit(vflg,1)?4:(getBit(vflg,0)?3:1);
			slen=ilen*sdb;
		}

		public double getRatio() {
			return getFECratio(alg);
		}

		public void processReframe() {
			if (getBit(vflg,5)) { frm1=(ibit==sdb); frm2=!frm1; }
			if (frm2) shft=0;
		}

		public void processRepunc() {
			ipunc=(ipunc>=mpunc)?0:(ipunc+1);
			jpunc=(jpunc>=mpunc)?0:(jpunc+1);
			// When the second counter wraps and flag bit 2 is clear, ibit gains one extra pending
			// bit.
			if (jpunc==0) { if (!getBit(vflg,2)) ibit+=1; }
		}

		public static final String handleAuto = "sets,process=iix1,processReframe=x1,processRepunc=x0";
		public static final String handleMethod_process = "$process_ena=T,$hsym=%1,$hbits=%2,x=1,%0=$process_ret";
		public static final String handleMethod_processReframe = "$processReframe_ena=T,x=1";
		public static final String handleMethod_processRepunc = "$processRepunc_ena=T,x=0";

		public int process(int hsym, int hbits) {
			boolean sel3=getBit(vflg,0);
			boolean sel4=getBit(vflg,1);
			boolean tcm =getBit(vflg,2);
			boolean rawr=getBit(vflg,3);
			boolean ufad=getBit(vflg,4);
			boolean rscu=getBit(vflg,5);
			boolean uvit=getBit(vflg,6);
			boolean soft=getBit(vflg,7);

			// Keeps the low input bits left over from the last call and appends the new hsym above
			// them.
			ivec=(hsym<<ibit)|getBits(ivec,7,0);
			ibit+=hbits;

			// convert input hsym bits to ferr and obit
			obit=0;
			boolean init=true;
			while (ibit>=slen) {

				// decode a input group from ilen bits at a time
				int pflg=pflgs[ipunc];
				int ump=(tcm)?(uv):(getBits(pflg,1,0));
				// Input consumed per step: three coded bits for rate 1/3, one when the step is
				// punctured, otherwise two, each times the soft width.
				int iinc=iby3 ? (sel4?12:(sel3?9:3)) : (getBit(pflg,3) ? (sel4?4:(sel3?3:1)) : (sel4?8:(sel3?6:2)));
				ipunc=(ipunc>=mpunc)?0:(ipunc+1);
				int bihd=iby3 ? getBits(ivec,2,0) : (getBit(pflg,3) ? getBits(ivec,0,0) : getBits(ivec,1,0));
				if (uvit) {
					// clocked soft decision trellis decoder
					vluts=vit.process(getBits(ivec,11,0),pflg,vflg);
				} else {
					// bihd-->ibit, ump-->icode, shft-->sreg
					boolean restr=ufad&&(getBit(rluts,3)); // restrict update
					int shift=restr?0: (frm2?0: (tcm?getBits(rluts,1,1):getBits(rluts,0,0))) | (shft<<1);
					int ilut=(ump<<MP)|(bihd<<MO)|(shift&mask);
					rluts=rlut[ilut];
					shft=(frm1)?0:shift;
					uv=getBit(rluts,2)?((uv&1)|(getBits(rluts, 0,0)<<1)) : ((uv&2)|getBits(rluts,0,0));
				}
				int xluts=uvit?vluts:rluts;
				boolean valid=uvit?(getBit(vluts,2)):true;
				int  fhd =valid?(getBits(xluts,1,0)):(0);
				int  ferr=valid?(getBits(xluts,3,3)):(0);
				int  flen=valid?(olen):(0);
				// The first group of each call restarts the error sum, output word and output
				// count.
				serr=init?(ferr        ):(serr+ferr);
				ovec=init?(fhd         ):(ovec|(fhd<<obit));
				obit=init?(flen        ):(obit+flen);

				// shift/count input bit vector/length
				ivec >>=iinc;
				ibit-=iinc;
				init=false;
				frm2=frm1;
				// A reframe request applies to only one step, then carries into frm2 for the next.
				frm1=false;
			}

			// return feco bits and corresponding soft bit error after decoding
			return (serr<<24)|(obit<<16)|(ovec);
		}

		public static final String handleArgs = "sets,i:process_ena,i:uint32:hsym,i:uint5:hbits,o:uint32:process_ret,i:processReframe_ena,i:processRepunc_ena";

	}


};
