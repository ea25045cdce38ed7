package nxm.sys.inc;

import nxm.sys.lib.Position;
import nxm.sys.lib.StateVector;
import nxm.sys.libg.LayerGeo;

/**
 * The geolocation functions of a geolocation plot: its GEO layers (one per pair of state
 * vectors), event files, and the translation of symbol names.
 */
public interface XGeoPlotIF {

	/** Makes the GEO layers for the state vectors, around the site. */
	public void initGeoLayers(Position sitePos);

	/** @return the number of GEO layers for numSVs state vectors (one per pair) */
	public int getNumLayerGeos(int numSVs);

	/** @return a GEO layer for a site and two state vectors */
	public LayerGeo initGeoLayer(String name, Position sitePos, StateVector sv1, StateVector sv2);

	/** Gives the GEO layers the current state vectors. */
	public void changeStateVectors();

	/** Loads the events of an event file into the GEO layers. */
	public void loadEventFile(String eventFileName);

	/** @return the symbol name for a symbol name of the older plot program, or def */
	public String convertXMSymbolToNXM(String xmsym, String def);

	/** @return the number the next automatically named point layer will get */
	public int getNextNumForLayerName();
}
