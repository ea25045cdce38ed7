package nxm.sys.libg;

/** Bridge to the legacy nxm.sys.inc.MidasFrame interface.
**/

interface MidasFrameModSwap
	extends nxm.sys.inc.MidasFrame
{
}
