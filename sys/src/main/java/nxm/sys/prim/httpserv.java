/*
 * Runs a web server that serves one directory and can also forward requests under a named source
 * as messages. open sets the protocol flags, resolves the directory, launches the server and adds
 * its sources. process reports whether the server still runs, and close stops its thread. The
 * server is the next chain link.
 */
package nxm.sys.prim;

import java.io.File;

import nxm.sys.inc.Chainable;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import nxm.sys.net.HFiles;
import nxm.sys.net.HPage;
import nxm.sys.net.HServer;
import nxm.sys.net.HSource;

///////////////////////////////////////////////////////////////////////////////////////////
//
//	=================================================================
//	HTTPSERV
//	=================================================================
//	Summary:
//
//	Serve a directory of files accessible by a web client.  Also pass
//	requests for the /MNAME source on to the message handler.
//
///////////////////////////////////////////////////////////////////////////////////////////

public class httpserv extends Primitive implements Chainable
{
	protected HServer	server;
	protected Thread	srvThread ;

	public int open()
	{
		int		port = MA.getL("PORT");
		String		dirName = MA.getCS("NAME");
		String		dir = MA.getCS("DIR");
		String		lname = MA.getCS("/MNAME", null);
		String		homepage = MA.getCS("/HOMEPAGE", null);
		String		auxlist = MA.getS("/AUXLIST", null);
		int		prange = MA.getL("/PRANGE", 1);

		HServer.setHttps(MA.getState("/HTTPS", MA.find("/HTTPS")));
		HServer.setOneWay(MA.getState("/ONEWAY", MA.find("/ONEWAY")));

		boolean isWin = Shell.isWindows();
		// A relative DIR is put under Shell.getNmRoot(). On Windows, a leading separator gets a C:
		// prefix instead, and a path starting with C: is kept as given.
		if (isWin) {
			if (dir.startsWith(File.separator))
				dir = "C:" + dir;
			else if (!dir.startsWith("C:"))
				dir = Shell.getNmRoot() + dir;
		}
		else {
			if (!dir.startsWith(File.separator))
				dir = Shell.getNmRoot() + dir;
		}

		server = HServer.launch(this, "HTTP Server", port, prange, homepage, auxlist);
		server.addSource(new HFiles(dirName, dir));

		// The listener needs a non-empty /MNAME and a message handler; a name of "/" registers it
		// as the root source.
		if (lname != null && lname.length() > 0) {
			if (getMessageHandler() == null)
				M.warning("HTTPSERV: Found /MNAME= but missing /MSGID=.");
			else {
				boolean isRoot = lname.equals("/");
				server.addSource(new HSListener(lname), isRoot);
			}
		}

		return 0;
	}

	public int process()
	{
		if (server.isRunning())
			return -1;
		else
			return 9;
	}

	public int close()
	{
		server.stopThread();
		return 0;
	}

	//	class: HSListener
	//	---------------------------------------------------------------------
	//	Simple web-message listener.

	private class HSListener extends HSource
	{
		public HSListener(String name)
		{
			super(name);
		}

		/**
		 * Each request becomes a message named HTTP plus the request method, carrying the
		 * parameters and the page. The call then polls every half second until the page is closed,
		 * so the receiver must close it.
		 */
		public void handleRequest(String uri, HPage hp)
		{
			Table		tbl = new Table();		// store request parameters and socket
			tbl.put("PARAMETERS", hp.getParameters());
			tbl.put("SOCKET", hp);
			httpserv.this.sendMessage("HTTP" + hp.getMethod(), 0, tbl);
			while (!hp.isClosed())
				Time.sleep(0.5);
		}
	}

	public Object getNextLink()
	{
		return server;
	}

	public Object getPrevLink()
	{
		return null;
	}
}
