package nxm.ice.net;

import nxm.sys.lib.Midas;

/**
 * The message source of the ICE web server: the {@link nxm.sys.net.HMessage} that posts a
 * request's NAME, INFO and DATA as a message to the running macro.
 */
public class HMessage extends nxm.sys.net.HMessage
{
    /**
     * Only forwards the name and context to the parent class.
     */
    public HMessage(String name, Midas M)
    {
        super(name, M);
    }
}
