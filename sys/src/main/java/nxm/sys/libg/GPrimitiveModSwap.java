package nxm.sys.libg;

/**
 * Dummy class that simulates legacy lib.GPrimitive.
 */
class GPrimitiveModSwap extends nxm.sys.lib.GPrimitive {

}
