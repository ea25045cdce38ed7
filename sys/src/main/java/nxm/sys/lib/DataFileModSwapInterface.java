/*
 * Adds default plot-layer selection on top of PlotFileNH, choosing a Layer implementation from the
 * file type, its type code class, its size and stream state, and whether certain named records
 * exist; implementers supply findRec and getTypeCodeClass.
 */
package nxm.sys.lib;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.LimitedFutureSupport;

interface DataFileModSwapInterface extends nxm.sys.inc.PlotFileNH {

    @Override
    @LimitedFutureSupport("plot now uses a registry to find the appropriate getLayer method, rather than accessing a PlotFile instance method")
    default nxm.sys.libg.Layer getLayer() {
        // Alias for the version that takes a plotType int param.
        return getLayer(0);
    }

    /**
     * Types 1998 and 1999 take precedence and get a polygon layer. Class 2 draws 1D for a single
     * non-stream frame or for plot types 1, 5 and 6, and 2D otherwise. Classes 3 and 6 draw XY
     * when an ABSC or TIME record exists, and other classes return null.
     */
    @Deprecated
    @InternalUseOnly
    default nxm.sys.libg.Layer getLayer(int plotType) {

        switch (getType()) {
            case 1998:
                return new nxm.sys.libg.LayerPoly(8);
            case 1999:
                return new nxm.sys.libg.LayerPoly(8);
        }

        boolean oneFrame = (getSize() == 1.0 && !isStream());
        boolean isLinePlot = (plotType == 1 || plotType == 5 || plotType == 6);

        switch (getTypeCodeClass()) {
            case 1:
                return new nxm.sys.libg.Layer1D();
            case 2:
                return (oneFrame || isLinePlot) ? new nxm.sys.libg.Layer1D() : new nxm.sys.libg.Layer2D();
            case 3:
                return (findRec("ABSC") >= 0 || findRec("TIME") >= 0) ? new nxm.sys.libg.LayerXY() : new nxm.sys.libg.LayerMulti();
            case 5:
                return new nxm.sys.libg.LayerT5();
            case 6:
                return (findRec("ABSC") >= 0 || findRec("TIME") >= 0) ? new nxm.sys.libg.LayerXY() : new nxm.sys.libg.LayerMulti();
            default:
                return null;
        }
    }

    /**
     * A non-negative result is treated as the record being present.
     */
    int findRec(String recName);

    int getTypeCodeClass();
}
