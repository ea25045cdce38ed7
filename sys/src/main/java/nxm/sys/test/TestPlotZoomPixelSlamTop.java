package nxm.sys.test;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import nxm.sys.libg.GPanelSetup;
import nxm.sys.libg.MBox;
import nxm.sys.prim.panel;
import nxm.sys.prim.plot;

/**
 * This class contains methods for testing pixelslamtop features for plots.
 * This is intended to be internal use only since it expects to be called from within a midas shell
 * and written such with limited error and input checking that might be required for general use.
 */
@InternalUseOnly
public class TestPlotZoomPixelSlamTop {


    private TestPlotZoomPixelSlamTop() {}

    /**
     * Adjusts the size of the Plot to the size specified by one of the following parameter types:
     * a String from which a Table is created to return the width and height,
     * a Mbox, or an int[] array of two elements (in the format {w, h})
     * @param reg Shell (or Processor) Register Table
     * @param data things of different data types to be used to adjust the plot size
     * @param plotID String ID of plot to adjust
     * @return an int[] array of two elements ({w,h}) returning the original size before adjustment
     */
    public static int[] adjustFrameSize(Table reg, Object data, String plotID) {
        Table  wintbl = (Table)reg.get("WIN");
        // The WIN table is looked up with the upper-cased ID, so plotID may be given in any case.
        panel.Pane plot1 = (panel.Pane)wintbl.get(plotID.toUpperCase()); // returns Object
        GPanelSetup p = (GPanelSetup)plot1.MW;
        // The size is captured before any change and is returned even when data is of none of the
        // three types, in which case the plot is not resized.
        int[] previousVals = new int[]{p.pos.w, p.pos.h};
        if (data instanceof String) {
            Table tbl = new Table((String)data);
            int w = tbl.getL("W");
            int h = tbl.getL("H");
            p.setSize(w, h);
        }
        else if (data instanceof MBox) {
            MBox box = (MBox)data;
            p.setSize(box.w, box.h);
        }
        else if (data instanceof int[]) {
            int[] newvals = (int[])data;
            p.setSize(newvals[0], newvals[1]);
        }
        // Time.sleep takes seconds, as the 0.2 in shiftRight shows, so this waits one second
        // before the caller measures the new size.
        Time.sleep(1);
        return previousVals;
    }

    /**
     * Pan the plot object in the given direction
     * @param reg Shell register Table
     * @param plotID String ID of plot to move
     * @param direction String direction; either RIGHT, LEFT, UP, or DOWN
     * @param repeats int number of times to pan
     */
    public static void shiftRight(Table reg, String plotID, String direction, int repeats) {
        // Unlike adjustFrameSize, plotID is used here exactly as given. Direction is upper-cased,
        // so any case works. A repeats of zero or less pans nothing.
        plot plotprim = (plot)reg.get(plotID);
        for (int i = 0; i < repeats; i++) {
            plotprim.MP.adjustZoom(direction.toUpperCase());
            Time.sleep(0.2);
        }
    }
}
