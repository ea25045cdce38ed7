/*
 * I/O subtype of MidasException with the same six constructor shapes, each delegating to the
 * three-argument form.
 */
package nxm.sys.lib;

public class MidasIOException extends MidasException {
    private static final long serialVersionUID = 5739977870635696186L;
    
    public MidasIOException() {
        this(null, null, null);
    }
    
    public MidasIOException(String msg) {
        this(msg, null, null);
    }
    
    public MidasIOException(String msg, String details) {
        this(msg, details, null);
    }
    
    public MidasIOException(Throwable cause) {
        this(null, null, cause);
    }
    
    public MidasIOException(String msg, Throwable cause) {
        this(msg, null, cause);
    }

    /**
     * The parent stores details, so getDetails and toString work unchanged for this subtype.
     */
    public MidasIOException(String msg, String details, Throwable cause) {
        super(msg, details, cause);
    }
}
