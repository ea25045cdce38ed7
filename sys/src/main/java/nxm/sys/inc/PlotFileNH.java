package nxm.sys.inc;

import nxm.sys.libg.Layer;

/**
 * The plot side of a file that a plot can show: the layer that draws it and what the layer
 * choice depends on.
 */
public interface PlotFileNH {

  /** @return a new plot layer suited to this file */
  public Layer getLayer();

  /** @return the file type code (for example 1000, 2000, 3000) */
  public int getType();

  /** @return the size of the file in elements (frames for framed files) */
  public double getSize();

  /** @return true if the file is a stream */
  public boolean isStream();
}
