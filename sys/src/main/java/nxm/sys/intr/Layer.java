/*
 * Builds a graphics layer by reflection from NAME, sets its keys from TABLE when one is given, and
 * stores it in results under LABEL. If PLOT names a registered plot, the layer is added to it, and
 * an unnamed layer is first given a default name.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;
import nxm.sys.prim.plot;

public class Layer extends Intrinsic {

	public Layer() {
		
	}

	public int open() {

	    nxm.sys.lib.Table table = null;
	    nxm.sys.libg.Layer layer = null;

	    String name = MA.getCS("NAME");
	    String label = MA.getU("LABEL");
	    String plotid = MA.getU("PLOT");

	    table = MA.getTable("TABLE");

	    // A name without a dot is a suffix, e.g. XY becomes nxm.sys.libg.LayerXY.
	    if (name.indexOf(".") < 0)
	        name = "nxm.sys.libg.Layer" + name;

	    try {
	        layer = (nxm.sys.libg.Layer)Class.forName(name).getConstructor().newInstance();
	        layer.setRef(M);
	    } catch (Exception e) { M.error(e); }

	    if (table != null)
	        KeyObject.setKeys(layer, table, args, 0);	

        MR.put(label, layer, args);
	    
	    if (plotid != null && plotid.length() > 0) {
	        plot targetPlot = (plot)M.registry.get(plotid);
	        if (targetPlot != null) {
	            if (layer.getName() == null) 
	                layer.setName(getDefaultLayerName(targetPlot, label));
	            targetPlot.MP.addLayer(layer);
	        }
	    }
	    
		return 9;
	}

	/**
	 * Uses the trimmed label when no plot feature already has that key; otherwise it warns and
	 * uses an automatic name with the LAYER_ prefix.
	 */
	private String getDefaultLayerName(plot targetPlot, String label) {
	    String layerName = "";
	    // First use the name given in the label.
	    if (label.trim().length() > 0) {
	        boolean nameInUse = targetPlot.MP.features.findKey(label.trim()) >= 0;
	        if (!nameInUse)
	            layerName = label.trim();
	    }

	    // Failing that, generate a name that is unique.
	    if (layerName.length() == 0) {
	        layerName = targetPlot.getAutoFeatureName("LAYER_");
	        M.warning("No unique name given for LAYER, using "+ layerName);
	    }
	    
	    return layerName;
	}
	
}
