package nxm.ice.net;

/**
 * The query source of the ICE web server: the {@link nxm.sys.net.HQuery} of an object (for
 * example an RMIF remote) under the ICE package name.
 */
public class HQuery extends nxm.sys.net.HQuery
{
    /** Creates a query source for the object, with a list filter and an items limit. */
    public HQuery(String name, Object object, String list, int maxitems)
    {
        // Every argument goes unchanged to the parent; this class adds no behaviour.
        super(name, object, list, maxitems);
    }
}
