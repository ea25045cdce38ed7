package nxm.sys.net;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

/**
 * Sets up a server source that posts server requests to the Macro.
 * <p>
 * HMessage is a specialized HSource that is registered to a name in the
 * server.  URI requests for files below that name are handled by 
 * posting a Macro event.
 * <p>
 * HMessage can work in two modes. In the default mode, the query part of
 * the request URI is parsed as a Table, and its NAME, INFO and DATA entries
 * are posted as a Macro event. The request string is echoed back
 * as a plain text page.
 * <p>
 * In the legacy mode, the request URI and the HPage are posted together
 * in a table as an HREQUEST event, leaving the page to be answered by
 * the event handler.
 */
public class HMessage extends HSource {
	Midas M;
	private static boolean debug = false;
	/**
	 * Static, so the mode is shared by every HMessage in the process.
	 */
	private static boolean useLegacyCode = false;
	
	/**
	 * creates an HMessage source registered to the given name with
	 * the given Midas manager
	 *  
	 * @param name the name to give this server source
	 * @param M the Midas manager to use for message manipulation
	 */
	public HMessage(String name, Midas M){
		// The name always ends with '/', so the URIs registered below it are the ones that begin
		// with "name/".
		if(!name.endsWith("/"))name += '/';
		this.name = name;
		this.M = M;
	}
	
	/**
	 * Dispatches the request to the Midas Macro according to
	 * the current mode (default or legacy).
	 * 
	 * @param uri the URI of this request relative to the Source home
	 * @param hp the HPage on which to construct the request return
	 */
	@Override
	public void handleRequest(String uri, HPage hp){
		if(debug) Shell.writeln("HMessage.handle() "+uri);
		
		// Post the NAME, INFO and DATA entries of the request query
		if (! useLegacyCode){
			// Without a '?' this is -1, and the whole URI is then parsed as the table.
			int i = uri.indexOf('?');
			String s = uri.substring(i+1);
			Table tab = new Table(s);
			String name = tab.getS("NAME");
			// INFO is 0 when the query has no INFO entry.
			int info = tab.getL("INFO", 0);
			Object data = tab.getO("DATA");
			M.macro.queue.put(name, info, data);
			hp.setContentType("text/plain");
			hp.open();
			// The answer is the query echoed back behind "MSG?".
			hp.write("MSG?"+s);
			hp.close();
		}
		else {
			// Legacy mode posts the URI and the HPage together in one HREQUEST event
			Table tab = new Table();
			tab.put("URI", uri);
			tab.put("HPAGE", hp);
			// Nothing is opened or closed here; HPage.run waits until the event handler closes the
			// page.
			M.macro.queue.put("HREQUEST", 0, tab);
		}
	}


	public static void setUseLegacyCode(boolean useLegacyCode) {
		HMessage.useLegacyCode = useLegacyCode;
	}


	public static boolean getUseLegacyCode() {
		return useLegacyCode;
	}

}
