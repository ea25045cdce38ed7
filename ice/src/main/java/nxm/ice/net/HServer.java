/*
 * Runs a small HTTP or HTTPS server: open() binds a server socket, run() calls process() in a loop
 * to accept connections, and each accepted socket is handed to an HPage on its own thread.
 * Requests are routed through getSource(), which returns the first registered HSource in list
 * order that accepts the path, so insertion order decides which source wins. The list of sources
 * is shared with page threads and is guarded by synchronizing on it. open() has to run before
 * run(): process() returns 9, which ends the loop, whenever no server socket exists. The HTTPS and
 * one-way flags are static and shared by every instance, so they must be set before open().
 */
package nxm.ice.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import nxm.sys.lib.Command;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Macro;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.net.HFiles;
import nxm.sys.net.HPage;
import nxm.sys.net.HSource;
import nxm.sys.net.HSystem;
import nxm.ice.prim.icermif;

/**
* HServer class : Lightweight Java Web Server.
* It is an nxm.sys.net.HServer, so the pages and sources of nxm.sys.net serve it.
*/ 

public class HServer extends nxm.sys.net.HServer implements Runnable {
	public static final int DEFAULT_PORT=8080;
	public static final int DEFAULT_NUM_WORKERS=5;
	public static final int BUF_SIZE=2048;
	private static boolean debug=false;
	private static boolean debug2=false;
	/**
	 * Accept timeout in milliseconds, set only on plain HTTP sockets, so the accept loop wakes
	 * about once a second; HTTPS sockets get no timeout.
	 */
	private static final int TIMEOUT=1000;
	private Midas M=null;
	private LinkedList<HSource> sources=new LinkedList<HSource>();
	private ServerSocket serverSocket=null;
	private String host=null;
	private int port;
	/**
	 * Count of consecutive ports to try, starting at port; 8080 with a range of 3 tries 8080, 8081
	 * and 8082.
	 */
	private int prange=1;
	private String dsTitle="nxm.ice.net.HServer";
	private String homePage=null;
	private String homeDir=null;
	private String appName=null;
	Command parent=null;
	private static boolean isHttps = false;
	private static boolean oneWay = false;
	/**
	 * Caches only the address found by the loopback fallback search in getHostIA().
	 */
	static InetAddress hostip = null;
	
	/**
	 * The socket is opened before the thread starts, so run() sees it; if opening failed, the
	 * first process() returns 9 and the thread closes at once.
	 */
	public static HServer launch(Midas M, String title, int port, int prange) {
		HServer server=new HServer(M, port, prange);
		server.dsTitle=title;
		server.open();
		(new Thread(server)).start();
		return server;
	}
	public static HServer launch(String title, int port) { return launch(null, title, port, 1); }
	/**
	 * The ref is turned into a Midas, falling back to the shared context, and is used as parent
	 * only when it is a Command. The Controls, Registry and Results queries are added only when a
	 * macro exists, Files only for a non-empty dataDir, and System in every case.
	 */
	public static HServer launch(Object ref, String title, int port, int prange, String home, String dataDir) {
		Midas M = Convert.ref2Midas(ref);
		if(M == null) M = Shell.getSharedMidasContext();
		HServer server=launch(M, title, port, prange);
		if(ref instanceof Command) server.setParent((Command)ref);
		if(home != null) server.setHomePage(home);
		if(M.macro != null) 
			server.addSource((new HQuery("Controls", M.macro.controls, null, 128)));
		if(M.macro != null) 
			server.addSource((new HQuery("Registry", M.macro.getRegistry(), null, 128)));
		if(M.macro != null) 
			server.addSource(new HQuery("Results", M.macro.getResults(), null, 128));
		if(!StringUtil.isNull(dataDir)) server.addSource(new HFiles("Files", M, dataDir));
		server.addSource(new HSystem("System", M));
		return server;
	}
	public static HServer launch(Object ref, String title, int port, String home, String dataDir) {
		return launch(ref, title, port, 1, home, dataDir);
	}
	public HServer() { this(null, DEFAULT_PORT, 1); }
	public HServer(int port) { this(null, port, 1); }
	/**
	* HServer: Construct server object using shared data environment, or specified Midas
	*
	*/
	public HServer(Midas M, int port, int prange) {
		super(M);
		this.M=M;
		this.port = port;
		this.prange = prange;
		log("Creating new server starting on port "+port+" with range of "+prange);
		// ServerIndex answers "/" and "/header"; together with nmroot these two sources are
		// present before any caller adds more.
		addSource(new ServerIndex());
		addSource(new HFiles("nmroot", Shell.getNmRoot()));
	}
	public void setTitle(String title) { dsTitle=title; }
	public Midas getMidas() { return M; }
	public Object getResult(String key) { return M.results.getO(key); }
	public Table getResults() { return M.results; }
	public int getPort() { return port; }
	/**
	 * Looks up the host from ENV.HOSTNAME in the results, then from getHostIA(), then falls back
	 * to "unknown"; the first answer found is kept for later calls.
	 */
	public String getHost() {
		if(host == null && M != null) host = M.results.getS("ENV.HOSTNAME");
		if(host == null) {
			InetAddress hia = getHostIA();
			host = (hia == null) ? "unknown" : hia.getHostAddress();
		}
		return host;
	}
	public String getHostAddr() { return M.results.getS("ENV.HOSTADDR"); }
	public String getHostPort() { return (getHost()+":"+getPort()); }
	/**
	 * Scans at most the first 80 characters and remembers the last comma seen. A title of 80
	 * characters or fewer is kept whole; for a 100-character title whose last comma in that window
	 * is at index 60, the name becomes the first 60 characters plus ", ...".
	 */
	public void setAppName(String title) {
		int len = title.length();
		int max = 80;
		int comma = 0;
		int i=0;
		while((i < len) && (i < max)) {
			if(title.charAt(i) == ',') comma = i;
			i += 1;
		}
		if(i == len) appName = title;
		else appName = title.substring(0, comma)+", ...";
	}
	public void setParent(Command cmd) {
		super.setParent(cmd);
		parent = cmd;
		Macro macro = cmd.M.macro;
		if(macro == null) return;
		// For macro option "ICE" and name "MYMAC" this gives "/nmroot/nxm/ice/mcr/mymac.html"
		// after lowercasing.
		String nmbase = "/nmroot/nxm/"+macro.args.option+"/mcr/"+macro.args.name+".html";
		nmbase = nmbase.toLowerCase();
		setHomePage(nmbase);
		String title = macro.toString();
		// The application name is the macro text between the first colon and ",/", or the end of
		// the text when there is no ",/".
		int colon = title.indexOf(":");
		int end = title.indexOf(",/");
		if(end < 0) end = title.length();
		setAppName(title.substring(colon+1, end));
	}
	/**
	* addSource : Add an HSource object to this HServer instance.
	*
	* @param name The path name associated with the source; a leading '/' is added if missing
	* @param source The HSource object that handles the request
	* @param active If true, the source is placed ahead of all other sources
	*/
	public void addSource(String name, HSource source, boolean active) {
		// A null name or source is ignored without error.
		if((name == null) || (source == null)) return;
		if(!name.startsWith("/")) name = "/"+name;
		log("Adding "+name);
		synchronized(sources) {
			// Removing any source already registered under the same normalized name first makes a
			// second add replace it rather than duplicate it; the nested lock on sources is
			// reentrant.
			removeSource(name);
			// An active source goes to the front and so is offered each request before all others
			// in getSource().
			if(active) sources.add(0, source);
			else sources.add(source);
		}
		source.setServer(this);
	}
	public void addSource(String name, HSource source) {
		addSource(name, source, false);
	}
	public void addSource(HSource source) {
		String name = (source == null) ? null : source.getName();
		addSource(name, source, false);
	}
	public void addSource(HSource source, boolean active) {
		String name = (source == null) ? null : source.getName();
		addSource(name, source, active);
	}
	/**
	 * Only the first source whose name matches is removed. The method returns right after removing
	 * it, because continuing the iterator over a modified list would throw.
	 */
	public void removeSource(String name) {
		if(!name.startsWith("/")) name = "/"+name;
		synchronized(sources) {
			Iterator<HSource> li=sources.iterator();
			while(li.hasNext()) {
				HSource source=li.next();
				if(!source.getName().equals(name)) continue;
				removeSource(source); return;
			}	
		}
	}
	public void removeSource(HSource source) {
		if(source == null) return;
		synchronized(sources) {
			sources.remove(source);
		}
	}
	/**
	 * Returns null when no source accepts the path.
	 */
	public HSource getSource(String requestPattern) {
		synchronized (sources) {
			Iterator<HSource> liter=sources.iterator();
			while(liter.hasNext()) {
				HSource source=liter.next();
				if(source.canHandleRequest(requestPattern)) return source;
			}	
		}
		return null;
	}
	/**
	 * Uses the default SSL context, with no port-range retry and no accept timeout. If that
	 * context cannot be obtained, serverSocket stays null and the first process() call stops the
	 * server.
	 */
	private void createHttpsServer() throws IOException {
		SSLContext context;
		try {
			context = SSLContext.getDefault();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return;
		}
		serverSocket = context.getServerSocketFactory().createServerSocket(port);
		info("Starting HTTP Web Server at URL=https://"+getHost()+":"+port+"/");
		// In two-way mode, requiring client authentication makes a handshake fail when the client
		// sends no certificate; one-way mode turns both settings off.
		if(!oneWay) {
			((SSLServerSocket) serverSocket).setWantClientAuth(true);
			((SSLServerSocket) serverSocket).setNeedClientAuth(true);
		} else {
			((SSLServerSocket) serverSocket).setWantClientAuth(false);
			((SSLServerSocket) serverSocket).setNeedClientAuth(false);
		}
	} 
	private void createHttpServer() {
		while(serverSocket == null) {
			try {
				serverSocket=new ServerSocket(port);
				serverSocket.setSoTimeout(TIMEOUT);
				// Reads back the bound port, which differs from the requested one when port 0 asks
				// for any free port.
				port = serverSocket.getLocalPort();
				info("Starting HTTP Web Server at URL=http://"+getHost()+":"+port+"/");
				return;
			} catch(BindException e) {
				log("Port "+port+" not available");
				// With a range of 3 starting at 8080, failures move on to 8081 and then 8082; the
				// third failure leaves the range at 0 and reports port 8082.
				if(--prange > 0) { port++; continue; }
				printStackTrace("HServer.open(): Error opening "
					+"server socket, no port(s) available ("+port+")", e);
				return;
			} catch(IOException e) {
				printStackTrace("HServer.open(): Error opening server socket on port "+port, e);
				// Any other IO error closes the socket (leaving it null) and gives up, as a retry
				// of the same port would fail the same way.
				stopThread(); return;
			}
		}
	}
	/**
	 * Any value other than "OFF", in any case, turns HTTPS on, and values starting with "ONE" also
	 * select one-way authentication, so "oneway" sets both flags. The flags are never cleared
	 * here.
	 */
	public static void setHTTPS(String val) {
		String mode = val.toUpperCase();
		if(!mode.equals("OFF")) setHttps(true);
		if(mode.startsWith("ONE")) setOneWay(true);
	}
	/**
	 * Returns 0 even when no socket could be opened; isRunning() tells whether binding succeeded.
	 */
	public int open() {
		if(isHttps) {
			System.out.println("HServer: HTTPS open OneWayAuth="+oneWay+" at port="+port);
			try { createHttpsServer(); }
			catch (IOException e) { e.printStackTrace(); }
		} else { createHttpServer(); }
		return 0;
	}
	/**
	 * Handles one accept per call and returns -1 to keep looping or 9 to stop. A client socket
	 * that cannot be configured is closed and skipped without stopping the server.
	 */
	public int process() {
		int status = -1;
		Socket acceptSocket = null;
		if(serverSocket == null) return 9;
		try {
			acceptSocket=serverSocket.accept();
			try {
				// A timeout of 0 lets page reads on the client socket block with no limit, and
				// TCP_NODELAY sends small writes without delay.
				acceptSocket.setSoTimeout(0);
				acceptSocket.setTcpNoDelay(true);
			} catch(SocketException e) {
				printStackTrace("HServer: Error configuring client socket on port "+port, e);
				try { acceptSocket.close(); } catch(IOException ce) { }
				return status;
			}
			HPage wps=new HPage(this, acceptSocket);
			(new Thread(wps)).start();
		} catch(SocketTimeoutException e) {
			if (debug2) log("Socket timeout after "+TIMEOUT+" millisecs on port "+port);
		} catch(InterruptedIOException e) {
			printStackTrace("HServer: Got InterruptedIOException on port "+port, e);
		} catch(SocketException e) {
			if(serverSocket != null) {
				if("socket closed".equalsIgnoreCase(e.getMessage())) 
					log("Server Socket closed. exiting HTTP server on port "+port);
				else printStackTrace("HServer: Got SocketException "
					+"while closing server socket on port "+port, e);
				status = 9;
			}
		} catch(Exception e) {
			printStackTrace("HServer: Got exception on port "+port, e);
		} 
		return status;
	}
	public int close() {
		stopThread();
		return 0;
	}
	/**
	 * close() after the loop nulls the socket, so isRunning() reports false once the thread ends.
	 */
	public void run() {
		int status = 0;
		while (status != 9) status = process(); 
		close(); 
	}
	/**
	 * Synchronized so that calls from the run thread and from outside do not both close the same
	 * socket at once.
	 */
	public synchronized void stopThread() {
		if(serverSocket != null) {
			try { serverSocket.close(); } 
			catch (Exception e) {
				printStackTrace("Error closing socket on port "+port, e);
			}
		}
		serverSocket = null;
	}
	public boolean isRunning() { return (serverSocket != null); }
	protected class ServerIndex extends HSource {
		/**
		 * The empty name keeps this source out of the header's link list, which skips empty names.
		 */
		public String getName() { return ""; }
		public boolean canHandleRequest(String requestPath) {
			return requestPath.equals("/") || requestPath.equals("/header");
		}
		public void handleRequest(String requestPath, HPage wpage) {
			if(requestPath.equals("/")) framesPage(wpage);
			else if(requestPath.equals("/header")) headerPage(wpage);
		}
		public String toString() { return "Source List"; }
	}
	/**
	 * The header frame is 65 pixels high, or 0 when the title is "homepageonly", which leaves just
	 * the home page visible; with no home page set, the data frame shows "/nmroot/".
	 */
	private void framesPage(HPage wps) {
		String home=(homePage != null) ? homePage : "/nmroot/"; 
		boolean homepageonly = (dsTitle != null) && dsTitle.equals("homepageonly");
		wps.open();
		wps.writeln("<html>");
		wps.writeln("<head>");
		wps.writeln("<title>HServer Frame</title>");
		wps.writeln("</head>");
		if(homepageonly) wps.writeln("<frameset rows='0,*'>");
		else wps.writeln("<frameset rows='65,*'>");
		wps.writeln("<frame src='/header' name='headerFrame'>");
		wps.writeln("<frame src='"+home+"' name='dataFrame'>");
		wps.writeln("</frameset>");
		wps.writeln("</html>");
		wps.close();
	}
	private void headerPage(HPage wps) {
		String host="unknown";
		String addr="unknown";
		try {
			InetAddress hia=getHostIA();
			host=hia.getHostName();
			addr=hia.getHostAddress();
		} catch(Exception e) {
			Shell.warning("Error in host lookup: "+e);
		}
		int pno=serverSocket.getLocalPort();
		// Rounds the port down to a multiple of 10. Port 8083 with 2 partners links entries 0, 1
		// and 2 to 8080, 8081 and 8082.
		int pgrp=pno/10 * 10;
		int nprt=getPartners();
		String prt="&nbsp;&nbsp;";
		if(nprt > 0) {
			for(int np = 0; np <= nprt; np += 1) {
				prt += "-<a href='http://"+addr+":"+(pgrp+np)
					+"' target='_top'>"+np+"</a>";
			}
		}
		// The host name is shown only when it differs from the numeric address.
		String hn=host.equals(addr.toString()) ? "" : "Name="+host;
		wps.openToBody("HServer Header");
		if(dsTitle != null) wps.writeln("<center><b>"+dsTitle+"</b></center>");
		wps.writeln("<center><b>HOST "+hn+" Address="+addr
			+" Port="+pno+"</b>"+prt+"</center>");
		if(appName != null) wps.writeln("<center><b>"+appName+"</b></center>");
		wps.writeln("<center>");
		if(homePage != null) wps.writeln("<a href='"+homePage+"' target='dataFrame'>Home</a>");
		if(homePage != null) wps.writeln("<b>-</b>");
		synchronized (sources) {
			Iterator liter = sources.iterator();
			while(liter.hasNext()) {
				HSource source=(HSource)liter.next();
				String sname = source.getName();
				// Skips the nameless index source and the nmroot files; the Help link is added
				// separately after the loop.
				if(sname.length() <= 0) continue;
				if(sname.equals("/nmroot/")) continue;
				String link=sname;
				if(link.startsWith("/")) link=link.substring(1);
				if(link.endsWith("/")) link = link.substring(0, link.length()-1);
				wps.writeln("<a href='"+sname+"' target='dataFrame'>"+link+"</a>");
				wps.writeln("<b>-</b>");
			}
		}
		wps.writeln("<a href='/nmroot/htdocs/help/index.html' target='dataFrame'>Help</a>");
		wps.writeln("</center>");
		wps.closeFromBody();
	}
	/**
	 * Null or empty values are ignored. homeDir is the path before the last '/':
	 * "/nmroot/nxm/ice/mcr/x.html" gives "/nmroot/nxm/ice/mcr", and a path whose only slash is the
	 * leading one leaves homeDir unchanged.
	 */
	public void setHomePage(String home) {
		if((home == null) || home.length() == 0) return;
		homePage = home;
		int end = homePage.lastIndexOf('/');
		if(end > 0) homeDir = homePage.substring(0, end);
	}
	public String getHomeDir() { return homeDir; }
	private int getPartners() {
		// Partner counts come only from an icermif parent; any other parent gives 0, so no partner
		// links are shown.
		if(parent instanceof icermif)
			return ((icermif)parent).getPartners();
		return 0;
	}
	public static void setDebug(boolean b) { HServer.debug = b; }
	@Deprecated public static void setDebug(int val) { setDebug((val != 0)); }
	/**
	 * Writes only when debug is on; debug2 separately controls the per-timeout message in
	 * process().
	 */
	protected static void log(String s) { if(debug) Shell.writeln("HServer : "+s); }
	protected void info(CharSequence msg) {
		if(M != null) M.info(msg);
		else Shell.info(msg);
	}
	protected void printStackTrace(CharSequence msg, Throwable e) {
		if(M != null) M.printStackTrace(msg, e);
		else Shell.printStackTrace(msg, e);
	}
	public static InetAddress getHostIA() {
		/*
		* If the local host resolves to a loopback address, use a site-local
		* non-loopback address instead, preferring interfaces whose name ends in "0".
		* The result of that search is cached.
		*/
		if(HServer.hostip != null) return HServer.hostip;
		try {
			InetAddress hia = InetAddress.getLocalHost();
			// A non-loopback local address is returned directly and is not cached.
			if(!hia.isLoopbackAddress()) return hia;
			InetAddress hip = null;
			Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
			while(niEnum.hasMoreElements()) {
				NetworkInterface ni = niEnum.nextElement();
				String nname = ni.getName();
				Enumeration<InetAddress> iaEnum = ni.getInetAddresses();
				while(iaEnum.hasMoreElements()) {
					hia = iaEnum.nextElement();
					if(!hia.isSiteLocalAddress()) continue;
					if(hia.isLoopbackAddress()) continue;
					// The first site-local address found is kept unless a later one sits on an
					// interface whose name ends in "0"; the last such match wins.
					if(hip == null) hip = hia;
					else if(nname.endsWith("0")) hip = hia;
				}
			}
			// When no address qualifies, null is cached, which is the same as no cache, so the
			// search runs again on the next call.
			HServer.hostip = hip;
			return hip;
		} catch (Exception e) { }
		return null;
	}
	public static void setHttps(boolean isHttps) {
		HServer.isHttps = isHttps;
	}
	public static void setOneWay(boolean oneWay) {
		HServer.oneWay = oneWay;
	}
}
