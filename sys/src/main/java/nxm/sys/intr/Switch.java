/*
 * Reads, lists, sets or deletes a macro switch according to FUNC. NAME is the switch name without
 * its slash, and VALUE is the results label that receives the value (for SET, the value itself).
 * Lookups go through getSwitchValue, which applies the DEF and SDEF fallbacks. SET and DEL act on
 * the macro's saved lines, where index 0 holds the parent macro line and index 1 the macro's own
 * line.
 */
package nxm.sys.intr;

import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Intrinsic;

public class Switch extends Intrinsic {

    @Override
    public int process() {
        String func = MA.getU("FUNC");
        String name = MA.getU("NAME");
        String label = MA.getU("VALUE");
        // Absent DEF or SDEF stays null, which getSwitchValue reads as "no fallback".
        Object def = MA.find("DEF") ? MA.getO("DEF") : null;
        Object sdef = MA.find("SDEF") ? MA.getO("SDEF") : null;
        
        String nameAsSwitch = '/' + name;
        
        // The default passed is !verbose, so without /QUIET verbose is unchanged; with it, verbose
        // is turned off.
        verbose = !MA.getZ( "/QUIET", ! verbose );
        
        if (func.equals("GET")) {
            MR.put(label, getSwitchValue(nameAsSwitch, def, sdef));

        } else if (func.equals("GETALL")) {
            /* Put all switches and their values into a table, merged into
             * the table already held in the result, if any.
             */
            nxm.sys.lib.Table values;

            // An existing table under the label is extended in place; only when none can be read
            // is a new one started.
            values = Convert.o2t(label, this);
            if (values == null) values = new nxm.sys.lib.Table();

            String tag;
            for (String key : MA.getAllSwitchNames()) {
                // Drops the slash, so "/FOO" is stored under "FOO".
                tag =  key.substring(1); 
                Object val = getSwitchValue(key, def, sdef);
                values.put(tag, val);
            }
            MR.put(label, values);

        } else if (func.equals("SET")) {
            // SET writes into the parent macro line, so it silently does nothing when no macro or
            // saved line exists.
            if (label == null || M.macro == null || M.macro.lines == null
            || M.macro.lines[0]==null) 
                return 9;
            
            M.macro.lines[0].put(nameAsSwitch, label);

        } else if (func.equals("DEL")) {

            // The value is captured into results before removal, so DEL also reports what was
            // deleted.
            Object val = getSwitchValue(nameAsSwitch, def, sdef);
            MR.put(label, val);

            if (MA.find(nameAsSwitch)) {
                if (verbose && MT != null) M.println("Removing " + name + " from Args table");
                MA.remove(nameAsSwitch);
            }
            // The switch is removed from both the parent line and the macro's own line, each only
            // if present there.
            if (M.macro != null && M.macro.lines != null) {
                if ( M.macro.lines[0] != null && M.macro.lines[0].find(nameAsSwitch)) {
                    if (verbose && MT != null) M.println("INFO: Removing " + nameAsSwitch +
                                                         " from parent macro line switches");
                    M.macro.lines[0].remove(nameAsSwitch);
                }
                if (M.macro.lines[1] != null && M.macro.lines[1].find(nameAsSwitch)) {
                    if (verbose && MT != null) M.println("INFO: Removing " + nameAsSwitch +
                                                         " from macro line switches");
                    M.macro.lines[1].remove(nameAsSwitch);
                }
            }

        } else {
            M.warning("Switch func " + func + " not implemented yet");
        }

        return 9;
    }

    private Object getSwitchValue(String name, Object def, Object sdef) {
        // /CS turns off uppercasing of the looked-up value; by default it is uppercased.
        boolean upperCase = MA.getNoState("/CS", true);
        Object value = MA.getO(name, null, upperCase);

        if (value == null) return def;
        
        // A bare switch with no value prefers SDEF, then DEF, and returns the state marker only
        // when neither is given.
        if (value == Args.STATE_SWITCH_VAL) {
            if (sdef != null) return sdef;
            if (def != null) return def;
        }        
        return value;
    }
}
