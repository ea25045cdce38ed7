package nxm.ice.lib;

// =========================================================================
public class CoreLibrary extends CoreCommon {
	}
// ============================================== End of Implementation Code
