package nxm.sys.inc;

import nxm.sys.lib.IOResource;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Table;

public interface IOResourceFactory {
	/**
	 * Makes an IOResource for a resource name and mode; hints may give extra options.
	 */
	IOResource getResourceFor(Midas MC, int info, String resource, int mode, Table hints);
}
