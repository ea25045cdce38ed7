/*
 * Defines a tuner and decimator core with a Java model and three native variants that share one
 * flow setting. CORE takes rates, centre frequency, decimation, ratio, gain and flags through set,
 * fills in a default output rate in open, and in process copies 32-bit words from input to output
 * while both streams allow it.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class TFDD extends CoreFactory	// tuner/decimator core; the JVM model passes data straight through
{	public static class JVM	extends CORE
	{	public JVM() { setFlow(FLOW); }
	}
	public static class CPU	extends CoreNative
	{	public CPU() { setFlow(FLOW); }
		@Override
		public native long alloc();
	}
	public static class ICE	extends CoreNative
	{	public ICE() { setFlow(FLOW); }
		@Override
		public native long alloc();
	}
	public static class VHS	extends CoreNative
	{	public VHS() { setFlow(FLOW); }
		@Override
		public native long alloc();
	}

	public static final int	FLOW = 1;

	public final static int	NP = 1,
				SIBW = 32,
				SOBW = NP*32;
	public final static int	OCIC = 5,
				ODEC = 10,
				OTAP = 8,
				RTAP = 256,
				PTAP = 8,
				OAGC = 12,
				FPS = 31,
				MAXCR= 300_000_000;
	public static class CORE	extends Core
	{	public int	irate,
			orate;
		public double	fcny,
			ratio;
		public int	dec;
		public int	gain;
		public int	flags;
	@Override
	public	int	init()
	{	irate = 1_000_000;
		// -1 marks the output rate as unset so open derives it.
		orate = -1;
		fcny  = 0;
		gain = 0;
		dec = 1;
		ratio = 1.0;
		halo.state = -1;
	return 0;
	}
	@Override
	                public
	int	set(String n, CoreComponent.Value v)
	{ if(isMatch(n,"L:RATE"	))     irate = v.toL(); 
	else	if(isMatch(n,"L:ORATE"	))     orate = v.toL();
	else	if(isMatch(n,"D:FREQ"	))       fcny= 2*v.toD()/irate;
	else	if(isMatch(n,"D:FCNY"	))       fcny= v.toD();
	else	if(isMatch(n,"L:DEC"	))         dec = v.toL();
	else	if(isMatch(n,"D:RATIO"	))       ratio = v.toD();
	else	if(isMatch(n,"L:GAIN"	))         gain= v.toL();
	else	if(isMatch(n,"L:FLAGS"	))         flags=v.toL();
	else	return super.set(n,v);
		return 0;
	}
	@Override
	                    public
	int	get(String n, CoreComponent.Value v)
	{ if(isMatch(n,"L:RATE"	))    v.fromL(irate);
	else	if(isMatch(n,"D:FREQ"	))      v.fromD(fcny);
	else	if(isMatch(n,"D:RATIO"	))     v.fromD(ratio);
	else	if(isMatch(n,"D:XDIO"	))     v.fromD(2*dec/ratio);
	else	if(isMatch(n,"L:GAIN"	))        v.fromL(gain);
	else	return super.get(n,v);
		return 0;
	}
	@Override
	                 public
	int	open()
	{	halo.state = 0;
		// Integer division: 1000000 with dec 1 gives 500000, and dec 0 throws ArithmeticException.
		if(orate<0)	orate = irate/dec/2;
	System.out.printf("TFDD Fs=%d Fc=%f Fo=%d dec=%d gain=%d ratio=%f\n",
			irate,fcny,orate,dec,gain,ratio);
		halo.state = 1;
	return 0;
	}
	@Override
	                public
	int	close()	{ halo.state = 0; return 0; }
	@Override
	                    public
	int	process(CoreComponent.Stream ins, CoreComponent.Stream outs)
	{	while(ins.rok && outs.wok)	
			outs.wrL(ins.rdL());
		return 0;
	}
}
}
