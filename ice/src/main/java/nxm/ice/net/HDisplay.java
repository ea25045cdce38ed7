package nxm.ice.net;

import nxm.sys.lib.Midas;
import nxm.sys.net.HMobile;
import nxm.sys.net.HPage;

/**
 * The display source of the ICE web server: serves the panes of the display panel registered
 * as PANEL in the Midas context ("/Display/" lists them, "/Display/name" is the picture of
 * pane name, "/Display/Configuration.tbl" the list as text), as the mobile pages do.
 */
public class HDisplay extends HMobile
{
    private Midas M;

    public HDisplay(String name, Midas M)
    {
        super(name, M);
        this.M = M;
    }

    @Override
    public void handleRequest(String uri, HPage hp)
    {
        // Math.min keeps a URI shorter than the source name from throwing. Such a URI yields an
        // empty option, which becomes "Configuration".
        String option = uri.substring(Math.min(uri.length(), getName().length()));
        if (option.length() == 0) option = "Configuration";
        // Without a context or a PANEL registry entry, the reply is a 404 page.
        if (M == null || M.registry.get("PANEL") == null) {
            hp.setStatus(404);
            openPage(hp);
            hp.writeln("<div style=\"text-align:center;\"><h3>No display panel is running</h3></div>");
            closePage(hp);
            return;
        }
        panelPage(hp, option);
    }
}
