/*
 * Gives PlotFile implementers a default getLayer that builds a fresh LayerMulti on each call.
 */
package nxm.sys.lib;

import nxm.sys.inc.PlotFile;
import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerMulti;

interface
CsvFileModSwapInterface extends PlotFile
{
    @Override
    public default Layer
    getLayer()
    {
	return new LayerMulti();
    }

}
