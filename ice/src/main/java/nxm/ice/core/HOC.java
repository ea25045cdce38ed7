/*
 * Groups four variants of one core: ICE, VHS and CPU get alloc as native code, while JVM runs in
 * Java, passes set and get to Core and does nothing in open.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;
import nxm.sys.lib.Data;

public class HOC extends CoreFactory
{
	public static class ICE extends CoreNative { public native long alloc(); }
	
	public static class JVM extends Core
	{
		public int set(String name, Data data)
		{
			return(super.set(name, data));
		}
		
		public Data get(String name, byte ftype)
		{
			return(super.get(name, ftype));
		}
		
		public int open()
		{
			return(0);
		}
	}
	
	public static class VHS extends CoreNative { public native long alloc(); }
	
	public static class CPU extends CoreNative { public native long alloc(); }
}
