package nxm.sys.libg;

import nxm.sys.inc.MidasFrame;

/**
 * interface for MJFrame.
 */
interface MJFrameModSwap extends MidasFrame {}
