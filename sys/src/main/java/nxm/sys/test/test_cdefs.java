package nxm.sys.test;

import nxm.sys.lib.Native;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

public class test_cdefs {
    
    /**
     * Runs once at class load. If loading fails, getSizeofNativeTypes falls back.
     */
    private static boolean loaded = Shell.loadLibrary("sys", "test", "test_cdefs");

    @Deprecated public test_cdefs() { }
    
    /**
     * Wrapper around native functions in sys_test_cdefs.h
     * @return string form of a table containing the size of the C native types
     * 
     */
    public static native String sizeofNativeTypes();
    
    /**
     * @return a MIDAS Table containing the C native type sizes
     */
    public static Table getSizeofNativeTypes() {
        
            Table tbl = new Table();
            // Native sizes are read only when native use is enabled and the library loaded.
            // Otherwise the table holds just NATIVE=false.
            boolean useNative = Native.useOther  && loaded;
    
            if (useNative) {
                String tblstr = sizeofNativeTypes();
                tbl.fromBytes(tblstr.getBytes());                 
            } else {
                tbl.put("NATIVE", false);
            }

        return tbl;
    }
    
}
