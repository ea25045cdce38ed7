/*
 * Supplies the default plot layer that GeoJSONFile.getLayer delegates to.
 */
package nxm.sys.lib;

import nxm.sys.inc.PlotFileNH;
import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerGeoJSON;

// Implementation Helper Mod Switch interface
interface GeoJSONFileModSwap extends PlotFileNH {

    @Override
    default public Layer getLayer(){
        // Each call builds a new LayerGeoJSON; none is cached or shared.
        return new LayerGeoJSON();
    }
}
