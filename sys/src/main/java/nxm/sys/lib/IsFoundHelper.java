/*
 * Holds two flags and two stack trace elements as mutable state, which reset() returns to false
 * and null.
 */
package nxm.sys.lib;

public class IsFoundHelper {
    boolean isFound = false;
    boolean pastSelf = false;
    StackTraceElement save = null;
    StackTraceElement elem = null;
    
    public void reset() {
        isFound = false;
        pastSelf = false;
        save = null;
        elem = null;
    }
}
