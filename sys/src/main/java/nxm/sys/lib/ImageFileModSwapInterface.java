package nxm.sys.lib;

import nxm.sys.inc.PlotFile;
import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerImage;

interface ImageFileModSwapInterface extends PlotFile
{
	// Image files are plotted as image layers
	@Override
	default Layer getLayer()
	{
		return new LayerImage();
	}
}
