package nxm.sys.net;

import java.lang.management.ManagementFactory;
import java.util.Date;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Table;

/**
 * Serves a page describing the system the server runs on: host, Java and operating system,
 * memory, threads and up time, followed by the entries of the Midas registry (the running
 * commands and other registered objects).
 * <p>
 * The server registers it under the name "System" when launched from a command context.
 *
 * @see HServer
 */
public class HSystem extends HSource
{
    private Midas M;
    private Date  startDate;

    /**
     * Creates a system page source.
     *
     * @param name the name to give this server source
     * @param M the Midas context whose registry is listed (may be null)
     */
    public HSystem(String name, Midas M)
    {
        super(name);
        this.M = M;
        // This is when the source was created, not when the JVM started, so Started and UpTime can
        // disagree.
        startDate = new Date();
    }

    @Override
    public void handleRequest(String uri, HPage hp)
    {
        Runtime rt = Runtime.getRuntime();
        // The division is integral and truncates: 1572864 bytes shows as "1 Mby".
        long mb = 1024L*1024L;
        // The uptime is in milliseconds, so 12345 ms shows as "12.3 sec".
        double upTime = ManagementFactory.getRuntimeMXBean().getUptime()/1000.0;

        hp.openToBody("HServer System");
        hp.writeln("<h3><a href='' onClick=\"location.reload(); return false;\">System</a></h3>");
        hp.writeln("<table>");
        row(hp, "Host",        (server != null) ? server.getHostPort() : "unknown");
        row(hp, "OS",          System.getProperty("os.name")+" "+System.getProperty("os.version")
                              +" ("+System.getProperty("os.arch")+")");
        row(hp, "Java",        System.getProperty("java.version")+" "+System.getProperty("java.vendor"));
        row(hp, "User",        System.getProperty("user.name"));
        row(hp, "Processors",  ""+rt.availableProcessors());
        row(hp, "MemoryUsed",  ((rt.totalMemory()-rt.freeMemory())/mb)+" Mby");
        row(hp, "MemoryTotal", (rt.totalMemory()/mb)+" Mby");
        row(hp, "MemoryMax",   (rt.maxMemory()/mb)+" Mby");
        row(hp, "Threads",     ""+Thread.activeCount());
        row(hp, "UpTime",      String.format("%.1f sec", upTime));
        row(hp, "Started",     startDate.toString());
        hp.writeln("</table>");

        // The context, its registry and the registry's table may each be absent; the registry
        // section is then left out.
        if (M != null && M.registry != null && M.registry.table != null) {
            hp.writeln("<h3>Registry</h3>");
            hp.writeln("<table>");
            Table.Iterator ti = M.registry.table.iterator();
            for (int i = 0; i < ti.size; i++) {
                Object o = ti.values[i];
                // A null value shows as "null". Any other value shows as its simple class name
                // followed by its toString.
                row(hp, ""+ti.keys[i], (o == null) ? "null" : o.getClass().getSimpleName()+" "+o);
            }
            hp.writeln("</table>");
        }
        hp.closeFromBody();
    }

    private static void row(HPage hp, String key, String value)
    {
        hp.writeln("<tr><td nowrap><b>"+key+"</b></td><td>"+encode(value)+"</td></tr>");
    }

    private static String encode(String s)
    {
        if (s == null) return "null";
        // '&' must be replaced first; otherwise the '&' of an "&lt;" already written would be
        // escaped again to "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public String toString() { return "System Page"; }
}
