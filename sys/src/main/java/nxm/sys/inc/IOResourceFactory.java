package nxm.sys.inc;

import nxm.sys.lib.IOResource;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Table;

public interface IOResourceFactory {
	/**
	 * Makes an IOResource of a resource type for a resource name and direction; hints may give extra options.
	 */
	IOResource getResourceFor(Midas MC, int type, String resource, int dir, Table hints);
}
