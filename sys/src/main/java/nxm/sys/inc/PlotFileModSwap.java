/*
 * Package-private interface supplying the Layer accessor that PlotFile inherits.
 */
package nxm.sys.inc;

import nxm.sys.libg.Layer;

interface PlotFileModSwap {
	
	public Layer getLayer();

}
