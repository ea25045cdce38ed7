/*
 * Factory with a single VHS variant whose alloc method is native.
 */
package nxm.ice.core;

import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class JVM extends CoreFactory 
{
	public static class VHS extends CoreNative { public native long alloc(); }
}
