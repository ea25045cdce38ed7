package nxm.sys.test;

import nxm.sys.lib.Primitive;

/*
 * Stores the value of the CM and CMAP arguments in internal results variables.
 * Used to test that argument abbreviations are properly handled for full arg names and
 * alternate names.
 */
public class argabbrev extends Primitive {
    public int open() {
        String res_prefix = MA.getS("PREFIX", "ARGABBREV_");
        // The result names are PREFIX plus CM and CMAP, for example ARGABBREV_CM with the default
        // prefix.
        MR.put(res_prefix + "CM", MA.getS("CM"));
        MR.put(res_prefix + "CMAP", MA.getS("CMAP"));
        return 0;
    }

    public int process() {
        // All work happens in open, so process returns 9 on its first call.
        return 9;
    }

    public int close() {
        return 0;
    }
}
