package nxm.sys.intr;

public class Sendto extends Message {
    /**
     * Default constructor.
     */
    public Sendto() { }

    @Override
    public int process()
    {

        // If MACRO defined then this is running as a macro
        Object from = M.macro != null ? M.macro : this;

        // /W stands in for /SYNC whenever /SYNC is not given.
        boolean sync = MA.getState("/SYNC",    MA.getState("/W"));
        boolean direct = false;
        boolean replace = MA.getState("/REPLACE",false);
        
        // Direct delivery is never used from this command.
        send( sync, direct, replace, from );
        
        return 9;
    }
}
