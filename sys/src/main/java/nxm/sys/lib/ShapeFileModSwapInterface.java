package nxm.sys.lib;

import nxm.sys.inc.PlotFile;
import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerShape;

/**
 * getLayer returns a new LayerShape on every call, never a shared one.
 */
interface ShapeFileModSwapInterface extends PlotFile {
    
	/**
	 * Plots the shape file with a {@link LayerShape}.
	 */
	@Override
    default Layer getLayer() { return new LayerShape();}
}
