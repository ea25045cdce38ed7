/*
 * Unchecked exception that carries an optional details string beside its message and cause; every
 * constructor delegates to the three-argument form, and toString appends details and cause in
 * parentheses when they are non-null.
 */
package nxm.sys.lib;

public class MidasException extends RuntimeException {
    private static final long serialVersionUID = -3244543265220722377L;
    private final String details;
    
    public MidasException() {
        this(null, null, null);
    }
    
    public MidasException(String msg) {
        this(msg, null, null);
    }
    
    public MidasException(String msg, String details) {
        this(msg, details, null);
    }
    
    public MidasException(Throwable cause) {
        this(null, null, cause);
    }
    
    public MidasException(String msg, Throwable cause) {
        this(msg, null, cause);
    }
    
    public MidasException(String msg, String details, Throwable cause) {
        super(msg, cause);
        this.details = details;
    }
    
    /**
     * Returns only the immediate cause from getCause, not the deepest cause in a chain.
     */
    public final Throwable getRootCause() {
        return super.getCause();
    }
    
    public final String getDetails() {
        return details;
    }
    
    @Override
    public String toString() {
        String str = super.toString();
        // Example: message "bad" with details "x" and no cause gives "nxm.sys.lib.MidasException:
        // bad (x)".
        if (getDetails()!=null) { str = str + " ("+ getDetails() + ")"; }
        if (getRootCause()!=null) { str = str + " ("+ getRootCause() + ")"; }
        
        return str;
    }
}
