package nxm.sys.inc;

import nxm.sys.libg.Line;
import nxm.sys.libg.MPlot;

/**
 * Mixin interface for the Line/MPlot accessors of a drawable.
 */
interface DrawableModSwap {
	/**
	 * These accessors are split out so Drawable picks them up by extending this interface.
	 */
	@Deprecated
	@InternalUseOnly("Since added")
	MPlot getMPlot();

	@Deprecated
	@InternalUseOnly
	void setMPlot(MPlot mplot);

	@Deprecated
	@InternalUseOnly("Since added")
	Line getLine();  // may return null
}
