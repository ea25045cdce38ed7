package nxm.sys.net;

import nxm.sys.lib.Table;

/**
 *  The base class for all handler sources in a web server.
 *  <p>
 *  Subclasses or derivatives of HSource must override the {@link #handleRequest(String, HPage)} method.
 *  The method must process the request and send the correct response.
 *  The method must also handle all exception conditions.
 *  <p>
 *  Example:
 *  <pre>
 *  private static class HSimpleEcho extends HSource {
 *  
 *      HSimpleEcho(String name) { super(name); }
 *  
 *      public void handleRequest(String uri, HPage hp) {
 *          hp.open();
 *          hp.writeln("<pre>");
 *          hp.writeln("URL: " + hp.getURL());
 *          hp.writeln("URI: " + hp.getURI());
 *          hp.writeln("VER: " + hp.getVersion());
 *          hp.writeln("</pre>");
 *          hp.close();
 *      }
 *  }
 *  </pre>
 *  Note that, the above example could have been processed by {@link HFixed} as
 *  shown below.
 *  <pre>
 *  String content =
 *      "<pre>\n" +
 *      "URL: {#URL}\n" +
 *      "URI: {#URI}\n" +
 *      "VER: {#VER}\n" +
 *      "</pre>";
 *  HFixed src = new HFixed("/test/*", "text/html", content);
 *  </pre>
 *
 *  @see     HServer     An example of a simple web server
 */
public class HSource
{
    public HServer  server;
    
    public String   name;

    public HSource() { }

    public HSource(String name)
    {
        this.name = name.startsWith("/") ? name.substring(1) : name;
    }
    
    public String getName()
    {
        return "/" + name;
    }

    /**
     * Matches only at a path boundary: with name "/foo", the URIs "/foo", "/foo/x" and "/foo?a=1"
     * match but "/foobar" does not.
     */
    public boolean canHandleRequest(String uri)
    {
        final String rname = getName();

        if (!uri.startsWith(rname))
            return false;

        final int   lr = rname.length();
        final int   lu = uri.length();

        // A name ending in '/' already marks the boundary, so any URI under it matches. getName
        // always returns at least "/", so lr is at least 1.
        if (rname.charAt(lr-1) == '/')
            return true;
        
        // Since uri starts with rname, lu <= lr means the two are equal.
        return lu <= lr || uri.charAt(lr) == '/' || uri.charAt(lr) == '?';
    }

    /**
     * Returns true if this source answers HEAD requests itself (headers only). Otherwise the
     * page hands it the request as a GET and drops the body.
     */
    public boolean handleHeadRequest()
    {
        return false;
    }

    public void handleRequest(String uri, HPage hp)
    {
        hp.open();
        hp.close();
    }

    protected static final Table getParameters(String uri)
    {
        return getParameters(uri, null);
    }

    static final Table getParameters(String uri, Table tbl)
    {
        // A given table is filled in place. A null URI, or one without '?', returns the table
        // unchanged.
        if (tbl == null)
            tbl = new Table();

        if (uri == null)
            return tbl;

        int start = uri.indexOf('?');

        if (start < 0)
            return tbl;

        // Names are uppercased. Pairs without a value, such as "a" or "a=", are skipped. Only '+'
        // and "%20" are decoded.
        String  parms[] = uri.substring(start + 1).split("[&]");

        for (int i = 0; i < parms.length; i++)
        {
            String  parm[] = parms[i].split("[=]");
            String  name   = parm[0].toUpperCase();

            if (parm.length > 1)
            {
                String  value = parm[1].replace('+', ' ').replaceAll("[%]20", " ");
                tbl.setKey(name, value);
            }
        }

        return tbl;
    }

    public void setServer(HServer server) {
        this.server = server;
    }
}
