/*
 * Serves small HTML pages, and PNG images for display panels, to a mobile browser, choosing the
 * page by the part of the request URI that follows this source's name. handleRequest picks a page
 * builder. Most builders write between openPage and closePage, which open and close the HPage.
 * Query pages read the macro's results through a Query and can apply a widget action from a
 * "?name=value" suffix before evaluating. Choice lists are rendered as links that lead back into
 * this handler. Panel pages come from the PANEL registry entry, which is looked up once and then
 * kept in a field.
 */
package nxm.sys.net;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;

import nxm.sys.lib.Midas;
import nxm.sys.lib.OS;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Query;
import nxm.sys.lib.Results;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.libg.GLabel;
import nxm.sys.libg.GWidget;
import nxm.sys.prim.panel;

/**
 * Handle HTTP requests from a mobile device.
 */

public class HMobile extends HSource {

    private Midas M;
    /**
     * Filled in by panelPage on first use from the PANEL registry entry and reused after that.
     */
    private panel panel;

    public HMobile(String name, Midas M) {
        this.M = M;
        // The trailing slash makes the prefix match the "/" + name + "Query/" links built by the
        // query pages.
        this.name = name + "/";
    }

    // Handle a request
    @Override
    public void handleRequest(String uri, HPage hp) {
        // Drops the leading slash and the prefix. With name "mobile/", the uri "/mobile/Home"
        // gives "Home": 7 characters plus 1 for the slash.
        String option = uri.substring(name.length() + 1);

        if (option.equals("Home")) {
            homePage(hp);
        } else if (option.equals("TopCPU")) {
            topPage(hp);
        } else if (option.equals("LogAll")) {
            logPage(hp);
        } else if (option.equals("Registry")) {
            queryPage(hp, "REG");
        } else if (option.equals("Controls")) {
            queryPage(hp, "THIS.CONTROLS");
        } else if (option.equals("Results")) {
            queryPage(hp, "*");
        } else if (option.equals("Pipes")) {
            queryPage(hp, "RAM");
        } else if (option.equals("Files")) {
            queryPage(hp, "AUX");
        } else if (option.startsWith("Displays")) {
            panelPage(hp, "Configuration");
        } else if (option.startsWith("Query/")) {
            // Six characters is the length of "Query/". The same holds for "Panel/" below, and
            // "DiskStats?" below is ten characters.
            queryPage(hp, option.substring(6));
        } else if (option.startsWith("Panel/")) {
            panelPage(hp, option.substring(6));
        } else if (option.startsWith("Disks")) {
            disksPage(hp);
        } else if (option.startsWith("DiskStats?")) {
            diskPage(hp, option.substring(10));
        } else {
            optPage(hp, option);
        }
    }

    // Escape text taken from the request before echoing it into HTML
    static String escapeHtml(String s) {
        // Null passes through unchanged. "&" is replaced first so the entities added by the later
        // replacements are not escaped a second time.
        if (s == null)
            return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    public void openPage(HPage hp) {
        hp.open();
        hp.writeln("<html>");
        hp.writeln("<body bgcolor=black text=grey>");
    }

    public void closePage(HPage hp) {
        hp.writeln("</body>");
        hp.writeln("</html>");
        hp.close();
    }

    // Log page
    public void logPage(HPage hp) {
        openPage(hp);

        hp.writeln("<h3><a href='' onClick=\"location.reload(); return false;\">System Log</a></h3>");
        hp.writeln("<br><pre>");

        hp.writeln("Log File not opened");
        hp.writeln("</pre>");

        closePage(hp);
    }

    // Top Page
    public void topPage(HPage hp) {
        byte[] buf = new byte[8192];
        // The return value is the number of bytes filled into the buffer. Only those bytes are
        // copied into the pre block below.
        int bytes = OS.getStats(0, buf);

        openPage(hp);

        hp.writeln("<h3><a href='' onClick=\"location.reload(); return false;\">System Top</a></h3>");
        hp.writeln("<br><pre>");
        hp.write(buf, 0, bytes);
        hp.writeln("</pre>");

        closePage(hp);
    }

    // Disk Page
    public void diskPage(HPage hp, String aux) {
        openPage(hp);

        hp.writeln("<h3><a href='' onClick=\"location.reload(); return false;\">Aux=" + escapeHtml(aux)
                + " Disk Stats</a></h3>");

        String list = aux;
        // "ALL" is expanded to the "|"-separated AUX.READ result. For example "A|B" yields one
        // list per aux.
        if (aux.equals("ALL"))
            list = M.results.getS("AUX.READ");
        String[] auxes = StringUtil.cleanSplit(list, "|");
        for (int i = 0; i < auxes.length; i++) {
            aux = auxes[i];
            String path = M.io.getAuxPath(aux);
            Table tab = OS.getStatFS(path);
            hp.writeln("<ul>");
            hp.writeln("<li>Aux   = " + escapeHtml(aux) + "</li>");
            hp.writeln("<li>Path  = " + escapeHtml(path) + "</li>");
            // If no stats table comes back, only the aux name and its path are shown.
            if (tab != null) {
                hp.writeln("<li>Files = " + tab.getL("FILES") + "</li>");
                hp.writeln("<li>Total = " + tab.getL("TMBY") + " Mby</li>");
                hp.writeln("<li>Free  = " + tab.getL("FMBY") + " Mby</li>");
                hp.writeln("<li>Used  = " + tab.getL("USED") + "%</li>");
            }
            hp.writeln("</ul>");
        }

        closePage(hp);
    }

    // Not supported
    public void optPage(HPage hp, String path) {
        openPage(hp);

        hp.writeln("<div style=\"text-align:center;\"><h2>Mobile NeXtMidas Server</h2>");
        hp.writeln("<h2>Unrecognized path</h2>");
        hp.writeln("<h2>" + escapeHtml(path) + "</h2></div>");

        closePage(hp);
    }

    // Disks Page
    private void disksPage(HPage hp) {

        String hostaddr = server.getHost();
        int hostport = server.getPort();
        String appname = M.macro.args.name;

        openPage(hp);

        hp.writeln("<div style=\"text-align:center;\"><h3>Mobile NextMidas Server</h3>");
        hp.writeln("<b>HostAddress=" + hostaddr + "</b>");
        hp.writeln("<b>HostPort=" + hostport + "</b>");
        hp.writeln("<b>APPName= " + appname + "</b></div>");

        hp.writeln("<br>");

        Table taux = M.results.getTable("AUX");
        String raux = taux.getString("READ");

        // Each aux in the READ list gets a relative link. The browser resolves it against the
        // current page into a DiskStats? request.
        Parser auxes = new Parser(raux, '|');
        auxes.reset();
        while (auxes.more()) {
            String aux = auxes.next();
            M.io.getAuxPath(aux);

            hp.writeln("<a href='DiskStats?" + aux + "'>Disk Aux=" + aux + " Stats</a>");

        }

        hp.writeln("</div>");
        closePage(hp);
    }

    /**
     * Runs of non-breaking spaces used to pad between the two links on each home-page row. Each
     * row uses a different width.
     */
    private String sp7 = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
    private String sp8 = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
    private String sp9 = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";

    // Main Page
    private void homePage(HPage hp) {
        String hostaddr = server.getHost();
        int hostport = server.getPort();
        String appname = M.macro.args.name;

        openPage(hp);

        hp.writeln("<br>");
        hp.writeln("<div style=\"text-align:center;\"><h3>Mobile NextMidas Server</h3>");
        hp.writeln("<b>HostAddress=" + hostaddr + "</b>");
        hp.writeln("<b>HostPort=" + hostport + "</b>");
        hp.writeln("<b>APPName= " + appname + "</b>");
        hp.writeln("<br>");
        hp.writeln("<a href='Displays'>Displays</a>" + sp9 + "<a href='Files'>Files</a>");
        hp.writeln("<br>");
        hp.writeln("<a href='Registry'>Registry</a>" + sp9 + "<a href='Disks'>Disks</a>");
        hp.writeln("<br>");
        hp.writeln("<a href='Results'>Results</a>  " + sp7 + "<a href='LogAll'>SysLog</a>");
        hp.writeln("<br>");
        hp.writeln("<a href='Pipes'>Pipes</a>      " + sp8 + "<a href='TopCPU'>TopCPU</a>");
        hp.writeln("<br>");
        hp.writeln("<a href='Controls'>Controls</a></div>");

        closePage(hp);
    }

    // Query Page
    public void queryPage(HPage hp, String key) {

        boolean view = true;
        String command = null;
        // A "?" at index 0 is not treated as a separator. Only a later "?" splits off a command.
        int qm = key.indexOf('?');
        if (qm > 0) {
            command = key.substring(qm + 1);
            key = key.substring(0, qm);
        }

        Results res = M.macro.getResults();
        // "*" queries the whole results object instead of a single entry.
        Object obj = (key.equals("*") ? res : res.get(key));

        // The first argument is the object to inspect. The items listed below are whatever parse
        // finds in it.
        Query q = new Query(obj, null, 256);
        q.parse();

        // The command must have the form "name=value", and it must contain "=". The action is set
        // before evaluate so the values shown already reflect it.
        if (command != null) {
            int es = command.indexOf('=');
            String ekey = command.substring(0, es);
            String value = command.substring(es + 1);
            Object o = q.getObject(ekey);
            if (o instanceof GWidget)
                ((GWidget) o).setAction(value);
        }

        q.evaluate();

        openPage(hp);

        hp.writeln("<h3><a href='' onClick=\"location.reload(); return false;\">Query</a> = " + escapeHtml(key)
                + "</h3>");

        // At the top level, references become bare names and are not prefixed with the key.
        if (obj == res)
            key = null;

        hp.writeln("<table>");
        for (int i = 0; i < q.getItems(); i++) {
            String name = q.getName(i);
            Object o = q.getObject(i);
            // For example, key "REG" and name "X" give "REG.X", which is linked as "/" + name +
            // "Query/REG.X".
            String ref = (key == null ? name : key + "." + name);
            Object val = q.getValue(i);
            String value = lookForChoices(key, name, val.toString());

            // A label row is always shown. Other rows are shown only while the most recent label
            // was active. Rows before the first label are shown.
            if (view || o instanceof GLabel) {
                hp.writeln("<tr>");
                hp.writeln("<td nowrap><a href =\"/" + this.name + "Query/" + escapeHtml(ref) + "\">" + name
                        + "</a></td>");
                hp.writeln("<td><font size=1>" + value + "</font></td>");
                hp.writeln("</tr>");
            }

            // A label's active state decides whether the entries after it are shown
            if (o instanceof GLabel) {
                view = (((GLabel) o).getActive() > 0);
            }
        }

        hp.writeln("</table>");

        closePage(hp);
    }

    // Look for choices
    private String lookForChoices(String key, String name, String value) {
        // Turns a bracketed list such as "mode [A,<B>]" into links. Each link is a Query request
        // with "?name=item", which queryPage applies through setAction. Text outside the brackets
        // is kept as is.
        if (value == null)
            return value;

        int fb = value.indexOf('[');
        int rb = value.indexOf(']');

        if (fb < 0 || rb < 0)
            return value;

        String selects = "";

        // Each pass takes the text between the current delimiter and the next comma, or the
        // closing bracket. For "[A,<B>]" the first pass takes "A" (i=0, j=2), the second takes
        // "<B>" (i=2, j=6), and the loop then stops at rb.
        for (int i = fb, j; i < rb; i = j) {
            j = value.indexOf(',', i + 1);
            if (j < 0)
                j = rb;
            String item = value.substring(i + 1, j);
            int il = item.length() - 1;
            // An item wrapped in angle brackets is shown bold without the brackets. The link also
            // carries the bare item. A single "<" or ">" is not treated as wrapping because il
            // must be positive.
            if (il > 0 && item.charAt(0) == '<' && item.charAt(il) == '>') {
                item = item.substring(1, il);
                selects += " <a href =\"/" + this.name + "Query/" + escapeHtml(key) + "?" + name + "=" + item
                        + "\"><b>" + item + "</b></a> ";
            } else {
                selects += " <a href =\"/" + this.name + "Query/" + escapeHtml(key) + "?" + name + "=" + item
                        + "\">" + item + "</a> ";
            }
            // Commas are put back between items, but not after the last one.
            if (j != rb)
                selects += ',';
        }

        // Keeps everything up to and including "[" and from "]" onward around the rebuilt items.
        return value.substring(0, fb + 1) + selects + value.substring(rb);
    }

    // Panel Page
    public void panelPage(HPage hp, String name) {

        if (panel == null)
            panel = (panel) M.registry.get("PANEL");
        // The panel is asked for the named content before the branch is chosen. Only the image
        // branches use the returned stream.
        ByteArrayOutputStream baos = panel.handleMobileRequest(name);
        if (name.startsWith("Status")) {
            openPage(hp);
            Object o = panel.MW.parent;
            // Shows the window title when the panel's parent is a Frame, and "..." otherwise.
            String s = (o instanceof Frame ? ((Frame) o).getTitle() : "...");
            hp.write(s + "<br>");
            closePage(hp);
        } else if (name.startsWith("Configuration")) {
            // The ".tbl" form writes plain comma-terminated values with no HTML wrapper.
            boolean tbl = name.endsWith(".tbl");
            panel.Pane[] panes = panel.getPanesArray();
            if (!tbl) {
                openPage(hp);
                hp.writeln("<br>");
                hp.writeln("<div style=\"text-align:center;\"><h3>Mobile NextMidas Display Server </h3>");
                hp.writeln("<b>APPName= " + M.macro.args.name + "</b></div>");
                hp.writeln("<br>");
            }
            for (int i = 0; i < panes.length; i++) {
                // The first pane is reported as APP with the application name instead of its own
                // name and title.
                String key = i == 0 ? "APP" : panes[i].name;
                String value = i == 0 ? M.macro.args.name : panes[i].title;
                if (tbl)
                    hp.write(value + ",");
                else
                    hp.writeln("<div style=\"text-align:center;\">" + key + " = " + value + "</div>");
            }
            if (!tbl)
                closePage(hp);
        } else if (baos == null) {
            // When the panel returns no content, the response is an empty 404.
            hp.setStatus(404);
            hp.open();
            hp.close();
        } else {
            hp.setContentType("image/png");
            // The length is set before open so the headers carry it. A HEAD request gets the
            // headers without the image bytes.
            hp.setContentLength(baos.size());
            hp.open();
            if (!hp.getMethod().equals("HEAD"))
                hp.write(baos);
            hp.close();
        }
    }
}
