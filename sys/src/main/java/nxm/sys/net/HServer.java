package nxm.sys.net;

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
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Command;
import nxm.sys.lib.Convert;
import nxm.sys.lib.LogUtilities;
import nxm.sys.lib.Macro;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.prim.rmif;

//===============================================================================
/**
This class implements a multi-threaded Web server that
serves NXM machines and object domains. The HTML Data page is thus:

<pre>
       [Frame with clickable Title and Page History on top ]
       |------------------------------------------------|
       |                                                |
       |     Page to show resource,Home is initial page |
       |------------------------------------------------|
</pre>



<p>For example, to start Webser on a Midas context stopped for debugging
replace in a macro <code>cmd.server.setCommand("halt")</code> with
<pre> macro Test
               opt_Vars icontrol, pcontrol, X data
               for (1; X{100};1)
                 halt
               endfor
	            end
</pre>
<p>For example, to link to a RunTime or Class server domain, do this
<pre>

        public   class   rt
    	  {
   		 public  static	double data;
         public  static	double more{30};
        }
    
        HServer s;
        
        RunTime rt = new RunTime(rt.class,512);
        s = new HServer(cmd.M, "HServer", 8080,1));               //
        s.addSource(new HQuery("rt.java",rt, "*", 128));       //
        s.open();

</pre>
will create /nxm/rt/Execute/run pages.
<p>The query is displayed as a list of hypertext or text value.
If the value is clicked on, links are offered to create a text field that can be typed
in and submitted back to the server.
<p>An RunTime may want to change the text fields that are the
'user interface'.
<br> If the class contains a <b>public static final String htmlEdit</b>,
it can be used as a command like line to include HTML DHTML or ajax.
to the editable page.  Otherwise a default of "\<input type='text' name='&lt;key>' value='&lt;value>'>"
is used.  &lt;key> and &lt;value> are replaced by their values.
getKey(class, " getlist") must return a class with the following
public static final Strings:
<pre>
        public class  getlist
        {	    
        	public static final String Part1	=	"\r\n"+
        	"&lt;script type='text/javascript'\r\n"+
        	"function more(sq,aq)\r\n"+
        	"{\r\n"+
        	"  s = window.open('','sub','width=400,height=256,menubar=yes');\r\n"+
        	"  w = s.document;\r\n"+
        	" \r\n"+
        	 "  w.write(\"&lt;form name='sf' action='http://\");\r\n"+
        	"  w.write(window.location.host); \r\n"+
        	"&nbsp;
        	 ...
        	
        	public static final String Partn	=	"\r\n"+ ...;
        	public static final String instPart	=	"\r\n"+ ...;
        };
        
</pre>

<p>An HSource is one page on the server. These are added in the HServer constructors,
and publish themselves in the Header.
It is identified by a unique name parameter, the next part of the URI.  An HSource
for resource "rez/Go" will intercept the following requests
<pre>
          http://localhost:4444/rez
          http://localhost:4444/rez?val=val+
          http://localhost:4444/rez?cntl=val+='
          http://localhost:4444/rez?val=val+cntl=val+
          http://localhost:4444/rez/
</pre>
A user wishing a new data servicing mechanism will create a subclass of HPage

<p>An HPage is an HTML exchange that can be returned from an HServer
It handles the handshake and writing of headers and values.
One call the following in before a request is read in
<pre>
  public static HPage createPage(Socket sock) 
</pre>

HPage.parseURL attempts to match up an HPage entry or a file on the disk.
Please see the htdocs/index.html page and the dub subdirectory for examples.

If no match is found, HPage assumes a file request is being made an looks for a file on the disk.
This is how operations like the example http://localhost:4444/nmroot/dub/index.html work.

@see <code>docs/html</code> root directory for html documentation info.
@see <code>nxm.sys.net</code> package for other net classes.
*/
//===============================================================================

public class HServer implements Runnable
{

    public    static final int DEFAULT_PORT        = 8080;
    public    static final int DEFAULT_NUM_WORKERS = 5;
    public    static final int BUF_SIZE          = 2048;

    private   static boolean debug  = false;
    private   static boolean debug2 = false;
    private static final int	TIMEOUT = 1000;
    
    private Midas		M	=null;
    private LinkedList<HSource> sources = new LinkedList<HSource>();
    private ServerSocket 	serverSocket;
    private String              host;
    private int			port;
    private int			prange = 1;
    private String		dsTitle = "nxm.sys.net.HServer";
    private String		homePage;
    private String		homeDir;
    private String		appName;

    Command			parent;
    private	static boolean oneWay;
    private static boolean isHttps;
	static InetAddress hostip;
    
//-------------------------------------------------------------------------------

/**Launch server in a shared Midas context on the following port.
Typically called from in a static context.*/

public  static HServer launch(Midas M, String title, int port, int prange)
{

	HServer ws	=	new HServer(M,port,prange);
	ws.dsTitle	=	title;
	ws.open();
	Thread thread	=	new Thread(ws);
	thread.start();
	return ws;	
}

/**Launch server on the following port, typically called from in a static context.*/
public  static HServer launch(String title, int port) {
    return launch(null, title, port, 1);
}

/**Launch server from an Object context.
The home page, classes and AppName are looked for in the context
 and made available.  Commands can not be processed unless the context
 is a Command with an associated Macro.*/

public static HServer launch(Object ref, String title, int port, int prange, String homepage, String auxlist)
{
	Midas M	=	Convert.ref2Midas(ref);
	if (M == null) M=Shell.getSharedMidasContext();
	
	HServer ws	=	launch(M, title, port, prange);
	if (ref instanceof Command) ws.setParent((Command)ref);
	
	if (homepage != null) ws.setHomePage(homepage);
							 
	
	if	(M.macro != null) {
	    ws.addSource(new HQuery("Controls", M.macro.controls, null, 128));
	}
	if	(M.macro != null) {
	    ws.addSource(new HQuery("Registry", M.macro.getRegistry(), null, 128));
	}
	if	(M.macro != null) {
	    ws.addSource(new HQuery("Results", M.macro.getResults(), null, 128));
	}
	// Messages to the running macro and the mobile pages also need the macro.
	if	(M.macro != null) {
	    ws.addSource(new HMessage("Message", M));
	    ws.addSource(new HMobile("Mobile", M));
	}
	if (!StringUtil.isNull(auxlist)) {
	    ws.addSource(new HFiles("Files", M, auxlist));
	}
	ws.addSource(new HSystem("System", M));
	return ws;
}

/**Launch server from an Object context.*/
public static HServer launch(Object ref, String title, int port, String homepage, String auxlist) {
	return launch(ref, title, port, 1, homepage, auxlist);
}


/**Initialize the server on the default port defined by DEFAULT_PORT (8080).
*/

public HServer() { this(null,DEFAULT_PORT,1);}

/**Initialize the server on the specified port.
@param port the port to start Web Server see (8080)
*/

public HServer(int port) { this(null,port,1);}

/**Define a Web Server serving the index and the nmroot files.
 * @param port number to start on
 * @param prange if the port is occupied, increment prange times to get another
*/
public HServer(Midas M, int port, int prange)
{
    this.M	=	M;
    this.port 	= 	port;
    this.prange = 	prange;

    log("Creating new server starting on port "+port+" with range of "+prange);
    
    addSource(new ServerIndex());
    addSource(new HFiles("nmroot",Shell.getNmRoot()));
}

/**For a subclass that keeps its own sources and server socket: sets the Midas context only.*/
protected HServer(Midas M) { this.M = M; }

/**Set the title of the HServer Frame Header Page */
public void setTitle(String title     ) { this.dsTitle = title;}

/**Return a reference to the Midas implementing this server*/
public Midas getMidas() {return M;}

/**Retrieve the port on which the given instance is running on.
 * @return port used by Web Server
 */
public int getPort() { return port;}

/**Retrieve the host on which the given instance is running on.
 * @return server host name in String format.
 */
public String getHost() {
	
		if (host == null) {
		InetAddress ia = getHostIA();
		host	= (ia == null) ? "unknown" : ia.getHostAddress();
		}
		return host;
}
/**Retrieve the host name and port used by the server.
 * @return server host name in String format.
 */
public String getHostPort() {return getHost()+":"+getPort();}

/**Set the application name, cut at the last comma within the first 80 characters if longer.*/
public void setAppName(String name)
{
     

     int k       =  name.length();
     int m       =  80;
     int j       =  0;
     int i;
     
     for (i=0; (i<k) && (i<m); i++) if (name.charAt(i) == ',') j = i;
     
     if (i == k) appName = name; 
     else        appName =  name.substring(0,j)+", ..."; 
     
}

public void setParent(Command parent)
{
	this.parent		=parent;
	Macro macro		=parent.M.macro;
	if (macro == null) return;

	String tmp		="/nmroot/nxm/"+macro.args.option+"/mcr/"+macro.args.name+".html";
	
	setHomePage(tmp.toLowerCase());
	
	tmp=macro.toString();
	int
	colonIndex	=	tmp.indexOf(":");
	int
	endIndex	=	tmp.indexOf(",/");
	if (endIndex < 0) endIndex=tmp.length();
	
	setAppName(tmp.substring(colonIndex+1, endIndex));
}


/**Add a named source (at the front of the list if override is set, else at the end).*/

public void addSource(String name, HSource source, boolean override)
{
	if (name == null) return;
	if (source == null) return;
	if (!name.startsWith("/")) name = "/"+name;
	log("Adding "+name);
	synchronized (sources) {  removeSource(name); if (override) sources.add(0,source) ; else sources.add(source) ;}
	source.setServer(this);
}
//-------------------------------------------------------------------------------

/**Add a named source (at the end of the list).*/

public  void addSource(String name, HSource source){ addSource(name, source, false);}
//-------------------------------------------------------------------------------

/**Add a source (at the end of the list).*/

public  void addSource(HSource source){String name = (source == null) ? null : source.getName(); addSource(name,source, false);}
//-------------------------------------------------------------------------------

public  void addSource(HSource source, boolean override)
{
	String name = (source == null) ? null : source.getName(); addSource(name,source, override);
}
//-------------------------------------------------------------------------------

/**Remove a named source from the source list.*/

public void removeSource(String name)
{
	if (!name.startsWith("/")) name = "/"+name;
	Iterator<HSource> lit;
	synchronized (sources) {
	lit = sources.iterator();
	while (lit.hasNext()) {
	    HSource source = lit.next();
	    if (source.getName().equals(name)) {
	    	removeSource(source);
	    	return;
	    }
	}
	}
}
//-------------------------------------------------------------------------------

/**Remove a source from the source list.*/

public void removeSource(HSource source)
{
    if (source == null) return;
    synchronized (sources) {sources.remove(source);}
}
//-------------------------------------------------------------------------------

/**Return a source that can process a request starting with req.
Basically, call canHandleRequest throughout the list.*/

public HSource getSource(String req)
{
    HSource s;
    synchronized (sources) {
	Iterator<HSource> lit = sources.iterator();
	while (lit.hasNext()) {
	    s = lit.next();
	    if (!s.canHandleRequest(req)) continue;
	    return s;
	}
    }
    return null;
}
private void createHttpsServer() throws IOException {
	SSLContext sslContext = null;
	try {
		sslContext = SSLContext.getDefault();
	} catch (NoSuchAlgorithmException e) {
		e.printStackTrace();
		return;
	}
	 serverSocket = sslContext.getServerSocketFactory().createServerSocket(this.port);
    info("Starting HTTP Web Server at URL=https://"+getHost()+":"+port+"/");
    if(!oneWay) {
    	((SSLServerSocket)serverSocket).setWantClientAuth(true);
    	((SSLServerSocket)serverSocket).setNeedClientAuth(true);
    }else {
    	((SSLServerSocket)serverSocket).setWantClientAuth(false);
    	((SSLServerSocket)serverSocket).setNeedClientAuth(false);
    }
}
private void createHttpServer() {
	while (serverSocket == null) {
        try {
            serverSocket = new ServerSocket(port);
            serverSocket.setSoTimeout(TIMEOUT);
            port = serverSocket.getLocalPort();
            info("Starting HTTP Web Server at URL=http://"+getHost()+":"+port+"/");
        }
        catch (BindException be) {
        	log("Port "+port+" not available");
        	if (--prange > 0)
        		port++;
		else{
        		printStackTrace("HServer.open(): Error opening server socket, no port(s) available ("+port+")",be);
        		break;
        	}


        }
	catch (IOException e) {
            printStackTrace("HServer.open(): Error opening server socket on port " + port, e);
	    stopThread();
	    break;
    	}
    }
}
/**Open the server socket so processing can start.
For HTTP, keep bumping the port number +1 up to prange times while it is in use.
@return 0 */
public int open()
{
	if (isHttps) {
		try {
			createHttpsServer();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}else {
		createHttpServer();
	}
        return 0;
} // open
//-------------------------------------------------------------------------------

/**Wait for the next Page and handle it in its own thread.
@return 9 once the server socket is closed, otherwise -1 */

public int process()
{
    int status = -1;

    if (serverSocket != null)
    {
	try
	{


	    Socket sock = serverSocket.accept();
	    try {
		sock.setSoTimeout(0);
		sock.setTcpNoDelay(true);
	    }
	    catch (SocketException e)
	    {
		printStackTrace("HServer: Error configuring client socket on port "+port, e);
		try { sock.close(); } catch (IOException ce) { }
		return status;
	    }
	    HPage hp = new HPage(this,sock);
	    Thread thread = new Thread(hp);
	    thread.start();
	}
	catch(SocketTimeoutException e)
	{
		if (debug2) log("Socket timeout after " + TIMEOUT + " millisecs on port "+port);
	}
	catch(InterruptedIOException e)
	{
	    printStackTrace("HServer: Got InterruptedIOException on port "+port, e);
	}
	catch(SocketException e)
	{
	    if (serverSocket != null) {
		if ("socket closed".equalsIgnoreCase(e.getMessage()))
		    log("Server Socket closed. exiting HTTP server on port "+port);
		else
		    printStackTrace("HServer: Got SocketException while closing server socket on port "+port, e);
		status = 9;				// Set flag to exit loop
	    }
	}
	catch (Exception e)
	{
	    printStackTrace("HServer: Got exception on port "+port, e);
	}
    }
    else status = 9;

    return status;
} // process()
//-------------------------------------------------------------------------------

/**Terminate the http server by closing its server socket.*/
public int close()
{
	stopThread();
	return 0;
}
//-------------------------------------------------------------------------------

/**Run the process loop until the server socket is closed, then close.*/

public void run()
{
     for (int status = 0; status != 9; status=process()) ;
     close();
}
//-------------------------------------------------------------------------------

/**Close the server socket so the run loop stops after the next pass.  No wait time.*/

public synchronized void stopThread()
{
    if (serverSocket != null){
	try { serverSocket.close(); }
	catch (Exception e) { printStackTrace("Error closing socket on port "+port, e); }
    }
    serverSocket = null;
}
//-------------------------------------------------------------------------------

/**Return whether the server is running or not.*/

public boolean isRunning ()
{ return serverSocket != null;}
//-------------------------------------------------------------------------------

 protected class ServerIndex extends HSource {
    public String getName() {return "";}
    public boolean canHandleRequest(String uri) {
	if (uri.equals("/")) return true;
	if (uri.equals("/header")) return true;
	return false;
    }
    
    public void handleRequest(String uri, HPage hp) {
	if (uri.equals("/"))		framesPage(hp);
	else if (uri.equals("/header")) headerPage(hp);
    }
	public String toString() {return "Source List";
	}
	}
//-----------------------------------------------------------------------

/**Print out the frames for Web Server.  Includes the header page on top and
the home page (or /nmroot/) for the content*/
private void framesPage(HPage hp)
{

	String tmp		=homePage != null ? homePage : "/nmroot/";
	boolean
	hponly			=dsTitle != null && dsTitle.equals("homepageonly");

	hp.open();
	hp.writeln("<html>");
	hp.writeln("<head>");
	hp.writeln("<title>HServer Frame</title>");
	hp.writeln("</head>");
	if (hponly) hp.writeln("<frameset rows='0,*'>");
	else        hp.writeln("<frameset rows='65,*'>");
	hp.writeln("<frame src='/header' name='headerFrame'>");
	hp.writeln("<frame src='"+tmp+"' name='dataFrame'>");
	hp.writeln("</frameset>");
	hp.writeln("</html>");
	hp.close();

}
//-----------------------------------------------------------------------

/**Print out the Title, Host and Port with all Source Iterator entries.*/
private void headerPage(HPage hp)
{
    String hostname = "unknown", hostaddr = "unknown";
    try {
    	InetAddress inet = getHostIA();
    	hostname = inet.getHostName();
	hostaddr = inet.getHostAddress();
    }
    catch (Exception e) { Shell.warning("Error in host lookup: "+e); }
    int hostport = serverSocket.getLocalPort();
    int rootport = (hostport/10)*10;
    int np = getPartners();
    String parts = "&nbsp;&nbsp;";
    if (np > 0) {
	for (int i=0; i <= np; i++)
	    parts += "-<a href='http://" +hostaddr+":" +(rootport+i)+"' target='_top'>"+i+"</a>";
    }
    String hname = (hostname.equals(hostaddr.toString())) ? "" : "Name="+hostname;
        
    hp.openToBody("HServer Header");
    if (dsTitle != null)
    	hp.writeln("<div style=\"text-align:center;\"><b>"+dsTitle+"</b>");
    if (appName != null) hp.writeln("<b>APP: "+appName+"</b>");
    hp.writeln("<b>HOST "+hname+" Address="+hostaddr+" Port="+hostport+"</b>"+parts);
    if (homePage != null) {
    	hp.writeln("<a href='"+homePage+"' target='dataFrame'>Home</a>");
    	hp.writeln("<b>-</b>");
    }
    HSource source;
    synchronized (sources) {
	for (Iterator<HSource> lit = sources.iterator(); lit.hasNext();) {
		source = lit.next();
	    String name = source.getName();
	    if ((name.length() > 0) && !name.equals("/nmroot/")) {
		String rname = name;
		if (rname.startsWith("/")) rname = rname.substring(1);
		if (rname.endsWith("/")) rname = rname.substring(0, rname.length()-1);
		hp.writeln("<a href='"+name+"' target='dataFrame'>"+rname+"</a>");
		hp.writeln("<b>-</b>");
	    }
	}
    }
    hp.writeln("<a href='/nmroot/htdocs/help/index.html' target='dataFrame'>Help</a>");
    hp.writeln("</div>");
    hp.closeFromBody();
}
//-----------------------------------------------------------------------

/**Set homepage page on startup (first undirected visit).*/

public void setHomePage(String page)
{
    if ((page == null) || (page.length() == 0)) return;
    homePage = page;
    int i = homePage.lastIndexOf('/');
    if (i > 0) homeDir = homePage.substring(0, i);
}
    
@InternalUseOnly
public void nullHomePage()		{ homePage = null; }
public String getHomeDir()		{ return homeDir; }

private int getPartners()
{
    if (parent instanceof rmif) {
	return ((rmif)parent).getPartners();
    }
    return 0;
}
//-------------------------------------------------------------------------------

public static void setDebug(boolean val)
{ debug = val; }

@Deprecated
public static void setDebug(int val)
{ setDebug((val != 0));	}

protected static void log(String s)
{
	if (debug) LogUtilities.midasLog(null, Level.INFO, "[DEBUG] HServer : "+s, null);
}

protected void info(CharSequence seq) {
	if (M != null) M.info(seq);
	else	        Shell.info(seq);
}

protected void printStackTrace(CharSequence msg, Throwable t) {
	if (M != null) M.printStackTrace(msg, t);
	else	        Shell.printStackTrace(msg, t);
}

//-------------------------------------------------------------------------------

  /**
   * Utility method to select a suitable non-loopback IP address.
   *  @return the selected address, or null if none could be found
   */
  public 	static
  InetAddress getHostIA()
  {
	  if (hostip != null) return hostip;
	  
	  InetAddress ip      = null;
	  
	  try {
	      ip = InetAddress.getLocalHost();
	      if (!ip.isLoopbackAddress())
		  return ip;
	      ip = null;
	      Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
	      while (netInterfaces.hasMoreElements())
	      {
		  NetworkInterface ni = netInterfaces.nextElement();
		  String niname = ni.getName();
		  Enumeration<InetAddress> ias = ni.getInetAddresses();
		  while (ias.hasMoreElements())
		  {
		      InetAddress ia = ias.nextElement();
		      if (ia.isSiteLocalAddress() && !ia.isLoopbackAddress()) {
			  if (ip == null) ip = ia;
			  else if (niname.endsWith("0")) ip = ia;
		      }
		  }
	      }
	      hostip=ip;
	      return ip;
	  } 
	  catch (Exception e) { return null; }
  }

public static void setHttps(boolean isHttps) {
	HServer.isHttps = isHttps;
}
public static void setOneWay(boolean oneWay) {
	HServer.oneWay = oneWay;
}
}
