/*
 * Adds a scaled pseudo-random complex sequence from two shift-register states to each input
 * sample. ICE and CPU are native, JVM runs CORE in Java, and each sets the same flow. CORE expects
 * init, open, process calls, then close, and sets halo.state to -1, 1 and 0 along the way.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class LRS extends CoreFactory
{
	public static class ICE extends CoreNative { public native long alloc(); public ICE() { setFlow(FLOW); } }
	public static class JVM extends CORE { public JVM() { setFlow(FLOW); } }
	public static class CPU extends CoreNative { public native long alloc(); public CPU() { setFlow(FLOW); } }
	
	public static final int FLOW = 1;
	public static final int NP = 1;
	public static final int BW = 32;
	
	public static class CORE extends Core
	{
		int gain, lrsx, lrsy;
		float fscl;
		CoreCommon.CxFloat vi[], vo[];
		boolean neg;
		
		public void setGain(int g)
		{
			gain = g;
			// Gain is in dB, 6 dB per factor of two: the default -70 gives about 3.1e-4.
			fscl = d2f(pow(2.0, (double) gain/6.0));
			putVars("fscl");
		}
		
		public int set(String name, CoreComponent.Value val)
		{
			if (isMatch(name, "L:GAIN")) setGain(val.toL()); else return(super.set(name, val));
			return(0);
		}
		
		public int get(String name, CoreComponent.Value val)
		{
			if (isMatch(name, "L:GAIN")) val.fromL(gain); else return(super.get(name, val));
			return(0);
		}
		
		/* One step of the feedback shift register with taps 0, 1, 5 and 25 */
		public int fLRS(int seed)
		{
			int val = seed;
			val = (val << 1) | ((getBits(val,0,0))^getBits(val,1,1)^getBits(val,5,5)^getBits(val,25,25)); return(val);
		}
		
		public int init()
		{
			gain = -70;
			lrsx = -123457;
			lrsy = -654322;
			neg = false;
			halo.state = -1;
			return(0);
		}
		
		public int open()
		{
			halo.state = 0;
			
			vi = new CoreCommon.CxFloat[NP];
			for (int ch=0; ch<NP; ch++)
			{
				vi[ch] = new CoreCommon.CxFloat();
			}
			vo = new CoreCommon.CxFloat[NP];
			for (int ch=0; ch<NP; ch++)
			{
				vo[ch] = new CoreCommon.CxFloat();
			}
			setGain(gain);
			halo.state = 1;
			return(0);
		}
		
		public int process(CoreComponent.Stream in, CoreComponent.Stream out)
		{
			// Each pass reads NP complex values, adds the scaled sequence and writes NP results,
			// until input cannot be read or output written.
			while ((in.rok) && (out.wok))
			{
				in.rdCIFA(vi, NP);
				int nx = iLRS(lrsx);
				int ny = iLRS(lrsy);
				for (int ch=0; ch<NP; ch++)
				{
					CoreCommon.CxFloat f1, f2;
					f1 = CoreCommon.CxFloat.stk();
					f2 = CoreCommon.CxFloat.stk();
					// Channel 0 uses the current states, complemented on every other pass; other
					// channels use the complemented next states.
					f1.x = L2F((ch>0)? ~nx : neg ? ~lrsx : lrsx);
					f1.y = L2F((ch>0)? ~ny : neg ? ~lrsy : lrsy);
					f2.x = f1.x*fscl;
					f2.y = f1.y*fscl;
					addcc(vi[ch], f2, vo[ch]);
				}
				lrsx = nx; lrsy = ny;
				neg = !neg;
				out.wrCFIA(vo, NP);
			}
			return(0);
		}
		
		public int close()
		{
			halo.state = 0;
			return(0);
		}
	}
}
