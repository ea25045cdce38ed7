package nxm.sys.inc;

import nxm.sys.lib.Midas;

/**
 * An object that gives access to a Midas context (a Midas, a command, the NeXtMidas front end).
 */
public interface MidasReference {

  /**
   * @return the Midas context of this reference
   */
  public Midas getMidas();
}
