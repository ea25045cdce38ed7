/*
 * Sets shell timer state by FUNC=: ON and OFF set or zero M.timer, SET stamps M.elapse, and ELAPSE
 * reports seconds since the last SET, stored under LABEL or printed.
 */
package nxm.sys.intr;

import nxm.sys.lib.Data;
import nxm.sys.lib.Intrinsic;

public class Timer extends Intrinsic {
	String func, label;
    @Override
    public int process() {
        func = MA.getU("FUNC");
        label = MA.getU("LABEL");
        if (func.equals("ON")) {
            M.timer = System.currentTimeMillis();
        } else if (func.equals("OFF")) {
            M.timer = 0;
        } else if (func.equals("SET")) {
            M.elapse = System.currentTimeMillis();
        } else if (func.startsWith("ELAPSE")) {
            // Milliseconds are scaled to seconds, so a 1500 ms gap gives 1.5.
            double time = 0.001 * (System.currentTimeMillis() - M.elapse);
            // An empty LABEL prints the elapsed time instead of storing a result.
            if (label.length() > 0)
                M.results.put(label, new Data(time));
            else
                M.println("Elapsed time = " + time + " seconds");
        } else {
            M.warning("Bad argument to timer: " + func);
        }
        return 9;
    }

}
