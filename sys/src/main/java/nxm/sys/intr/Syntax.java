/*
 * Looks up the NAME command's syntax in the dictionary and prints it as information.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

public class Syntax extends Intrinsic {

    public Syntax() {}

    @Override
    public int open() {
        String name = MA.getS("NAME");
        String syntax = M.dictionary.getSyntax(name);
        M.info(syntax);
        return 9;
    }
}
