package nxm.ice.lib;

import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;

public class CoreFactory {
	public static final String factoryList = "JVM,CPU,PHI,GPU,MLS,VHS,ICE";
	public static final int JVM=0,CPU=1,PHI=2,GPU=3,MLS=4,VHS=5,ICE=6;
	/**
	 * FPGA and ICE share the index values of VHS and ICE in factoryList.
	 */
	public static final int CORE_TYPE_FPGA=5,CORE_TYPE_ICE=6;

	public static final int VERBOSE=0;

	/**
	 * Core.process(Buffer,Buffer) forwards to streams only for STREAM (1).
	 */
	public static final int ARRAY=0,STREAM=1,BUFFER=2,BUFSTR=3,PACKET=4;

	public static final int FRAW = 0x00; 	// Raw Format
	public static final int FCXI = 0x08; 	// Complex Interleaved
	public static final int FBIT = 0x02; 	// Bit Packed Byte
	public static final int FAXI = 0x03; 	// AXI Interleaved Byte
	public static final int FALL = 0x04; 	// Return All Bits
	public static final int FSWP = 0x05; 	// Byte Swapped I2 + Even Cplx


	public static final int BCIO=0,BCI=1,BCO=2,BCIIO=3,BCIOO=4,BCIIOO=5;
	public static final int BC_IO=BCIO,BC_I=BCI,BC_O=BCO,BC_IIO=BCIIO,BC_IOO=BCIOO,BC_IIOO=BCIIOO;

	public static final int BF_RAW = 0x00; 	// RAW Format
	public static final int BF_CXI = 0x08; 	// Complex Interleaved
	public static final int BF_BIT = 0x02; 	// Bit Packed Byte
	public static final int BF_AXI = 0x03; 	// AXI Interleaved Byte
	public static final int BF_ALL = 0x04; 		// Return All Bits

	public static class TypeDef {
		}

	public static String defKeys = null;

// Create a core object for this implementation and session {null means DEFAULT}
	public static Core getCore(String name,Args args) {
		String cfg = null;
		String tab = null;
		String sess  = args.option;
		// "NAME;SESS" overrides the session taken from args.option. A leading ; is not split.
		int i = name.indexOf(";"); 	// See if already has session
		if(i > 0) {
			sess = name.substring(i+1);
			name = name.substring(0,i);
			}

		String mopt = args.getS("/COREOPT",sess); 	// Default implementation based on session
		String pkg = "nxm."+mopt.toLowerCase()+".core";
		int impl = ICE;
		boolean iceio=true;
		// ICEX keeps impl ICE but sets COREIO=0. Otherwise /CORE selects an index in factoryList,
		// defaulting to JVM.
		if(args.getS("/CORE").equals("ICEX")) {
			iceio=false;
			}
		else
			impl = args.getSelectionIndex("/CORE",factoryList,JVM,-1);
		if(impl == VHS)
			cfg = "VHS-CORE,NOLOCK,IOM=NONE,PM=NONE,";
		if(impl == ICE) {
			String dev = args.getS("/COREDEV","PIC1AUTO:11");
			i = dev.indexOf('|');
			int j = dev.indexOf(':');
			if(i > 0) {
				// tab keeps its leading | and is appended last to cfg.
				tab = dev.substring(i);
				dev = dev.substring(0,i);
				}
			int dcnum = 11;
			// Example: "PIC1AUTO:PM1CORE2" gives 10+2 = 12, and the default ":11" gives 11. Only
			// one digit after PM is read.
			if(j > 0) {
				int pminc = 0;
				String nstr = dev.substring(j+1);
				if(nstr.startsWith("PM")) {
					pminc = 10*Convert.s2l(nstr.substring(2,3));
					nstr = nstr.substring(3);
					}
				if(nstr.startsWith("CORE"))
					nstr = nstr.substring(4);
				dcnum = pminc+Convert.s2l(nstr);
				// Negative numbers map above 40. For example, -1 gives 41 (PM4, core 1).
				if(dcnum < 0) dcnum = 40-dcnum;
				dev = dev.substring(0,j);
				}
			int pmnum = dcnum / 10; 	// String as PMnumCOREcnum
			int ccnum = dcnum % 10;
			// Odd core numbers give 1, and even ones give 2.
			int oc = ((ccnum+1) % 2)+1;
			cfg = MDevIce.getConfig(args,dev);
			// IPORT and OPORT already present in the device config take precedence over these
			// defaults.
			if(cfg.indexOf(",IPORT=") < 0)
				cfg += ",IPORT=PM0CORE"+oc;
			if(cfg.indexOf(",OPORT=") < 0)
				cfg += ",OPORT=PM"+pmnum+"CORE"+ccnum;
			cfg += ",COREIO="+(iceio?1:0);
			if(tab != null) cfg += tab;
			}
		String cflg = args.getS("/COREFLG");
		if(cflg != null)
			cfg += ","+cflg+",";		// Prepend,suffix with ,xxx,
		Core c = getCore(pkg,name,impl);
		c.halo.mcid = args.getL("/MCID",-1);
		c.halo.vbpr = args.getL("/COREVB",0);
		if(c != null && args.getState("/XAB"))
			c.halo.flgs |= 0x8;
		if(c != null && args.getState("/XIO"))
			c.halo.flgs |= 0x10;
		// Native impls receive the config string, and only JVM calls init here.
		if(impl > 0)
			c.allocNative(cfg);
		else
			c.init();
		return(c);
		}

	public static Core getCore(String p,String n,int impl) {
		// The class name is pkg.name$IMPL, so impl 1 ends in "$CPU".
		String cname = p+"."+n+"$"+Parser.get(factoryList,impl,-1);
		Core c = (Core) Shell.getInstanceForClassName(cname);
		c.name = n;
		c.halo.impl = impl;
		return(c);
		}

	public static byte getDataType(int impl){ 	// Default for fabric/flow
		if(impl == CORE_TYPE_FPGA) return('I');	// Default for FPGA
		if(impl == CORE_TYPE_ICE)  return('I');	// Default for ICE Core
		return('F');	// Default for most processes
		}
	}
