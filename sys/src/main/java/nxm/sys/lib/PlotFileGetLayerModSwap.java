package nxm.sys.lib;

import nxm.sys.inc.PlotFile;
import nxm.sys.inc.PlotFileNH;
import nxm.sys.libg.Layer;

/**
 * Base for PlotFileNH implementations that take the layer from a wrapped PlotFile.
 */
abstract class PlotFileGetLayerModSwap implements PlotFileNH {
/**
 * getLayer always delegates here, so this is set through the constructor.
 */
PlotFile pf;

PlotFileGetLayerModSwap(PlotFile pf) { this.pf = pf; }

@Override
public Layer getLayer() { return(pf.getLayer()); }

}
