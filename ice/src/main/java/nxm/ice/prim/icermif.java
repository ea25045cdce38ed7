package nxm.ice.prim;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import nxm.ice.net.HArchive;
import nxm.ice.net.HDisplay;
import nxm.ice.net.HMessage;
import nxm.ice.net.HQuery;
import nxm.ice.net.HServer;
import nxm.sys.inc.Chainable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.RmifInterface;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.Time;
import nxm.sys.net.Rmif;

/**
 * Runs an Rmif with optional log file and HTTP server, driven by command-line remotes and control
 * messages.
 */
public class icermif extends Primitive implements Chainable {
	protected Rmif rmif;
	protected HServer http;
	protected TextFile logfile;


//  **********  Override Of Prim Methods  **********

	/**
	** Opens the Rmif, the optional log file, the remotes and channels
	** given on the command line, and the HTTP server if /HTTP is set.
	** @return 0
	*/
	public int open() {
		int port = MA.getL("PORT");
		int prange = MA.getL("/PRANGE", 1);
		boolean reopen = MA.getState("/REOPEN", true);
		String host = MA.getS("/HOST", "");
		if (verbose && !"".equals(host)) {
    		M.info("HOST SWITCH: " + host);
    	}
		String device = MA.getS("/DEVICE", "");
		
		// /DEVICE replaces /HOST with the interface's first IPv4 address. If the interface has
		// none, /HOST stays in use.
		if (!"".equals(device)) {
    		if (verbose) {
        		M.info("DEVICE SWITCH: " + device);
        	}
    		try {
    			NetworkInterface nif = NetworkInterface.getByName(device);
    			if (nif != null) {
        			// getByName returns null if it can't resolve it
        			for (Enumeration<InetAddress> enumi = nif.getInetAddresses(); enumi.hasMoreElements();) {
        				InetAddress addr = enumi.nextElement();
        				if (addr instanceof Inet4Address) {
        					host = addr.getHostAddress();
        					break;
        				}
        			}
    			} else {
    				M.warning("Network device [" + device + "] could not be resolved.");
    			}
    		} catch (SocketException e) {
    			M.printStackTrace("Unable to get network device to bind on for /DEVICE=" + device, e);
    		}
    	}

		// The Rmif must exist before the log file, property table and HTTP server are attached to
		// it.
		openRmifConnection(this.getMessageHandler(), host, port, prange);
		if(MA.find("/LOG")) {
			openLogFile(MA.getTextFile("/LOG"));
		}
				
		// Configure the Rmif and apply the property table keys
		initRmifConnection(reopen, MA.getTable("/PPT"));

		// Register the default core properties, then any custom properties
		// from the CMD line:
		rmif.addProperty("Q:SET");
		rmif.addProperty("Q:GET");
		rmif.addProperty("Q:RET");
		rmif.addProperty("Q:ACK");
		String props = MA.getS("PROPS");
		int bar;
		// PROPS is split on '|'. An empty string adds nothing; adjacent bars give an empty name.
		while (props.length() > 0) {
			String prop;
			if ((bar = props.indexOf('|')) < 0) {
				prop = props;
				props = "";
			} else {
				prop = props.substring(0,bar);
				props = props.substring(bar+1);
			}
			rmif.addProperty(prop);
		}

		// Open the remotes and channels:
		for (int ii = 1; ii * 2 < MA.nargs; ii++) {
			String str = MA.getS(ii * 2 + 1);
			Rmif.Remote rem = rmif.openRemote(Convert.o2t(str));
			String chans = MA.getS(ii * 2 + 2);	
			while (chans.length() > 0) {
				String chan;
				if ((bar = chans.indexOf('|')) < 0) {
					chan = chans;
					chans = "";
				} else {
					chan = chans.substring(0,bar);
					chans = chans.substring(bar+1);
				}
				rmif.addChannel(rem, -1, chan);
			}
		}

		// Must follow openRmifConnection, since the server takes the Rmif's port.
		if(MA.getState("/HTTP")) {
			openHttpServer("ICE Web Server", MA.getCS("/HOMEPAGE"), MA.getS("/AUXLIST"));
		}
		return 0;
	}


	/**
	 * Check the remotes for incoming packets and serve the properties.
	 * Returns -1 when neither call had anything to do.
	 */
	public int process() {
		if (// Call checkRemotes through the Rmif. This checks all remotes
			// for incoming packets, both properties and column data.
			0 + rmif.checkRemotes()
			// Call serveProperties. This looks for remotes on default ports
			// asking for the main property bank.
			+ rmif.serveProperties()
			== 0) {			// Nothing was done this pass.
			return -1;
		}
		return 0;
	}

	/** Stop the HTTP server, then close the Rmif and the log file. */
	public int close() {
		// The HTTP server is stopped before the Rmif it serves is closed.
		if(http != null) {
			http.stopThread();
		}
		if (rmif != null) {
			if (killForTestingOnly) {
				rmif.hardKillForTestingOnly();
			} else {
				rmif.close();
			}
		}
		if (logfile != null) {
			logfile.writeln("RMIF log stopped at " + Time.tag());
			logfile.close();
		}
		return 0;
	}


//  **********  RMIF Initialization Methods  **********
	/** Listens on 0.0.0.0 (IPv4) by default. */
	protected void openRmifConnection(MessageHandler message_handler, int port, int prange) {
		openRmifConnection(message_handler,"0.0.0.0",port,prange);
	}

	protected void openRmifConnection(MessageHandler message_handler, String host, int port, int prange) {
		rmif = new Rmif(M,this,message_handler);
		rmif.open(host,port,prange);
	}

	protected void openLogFile(TextFile f) {
		logfile = f;	// record logfile, open file
		// The Rmif only gets the log when the file opened.
		if (logfile.open(50)) {
			logfile.writeln("RMIF log started at " + Time.tag());
			rmif.setLogFile(logfile);
		} else {
			M.warning("Could not open log at URL="+ logfile.getURL());
		}
	}

	protected void initRmifConnection(boolean reopen, Table pptab) {
		rmif.setVerbose(verbose);
		rmif.setReOpen(reopen);
		if (pptab != null) {
			KeyObject.setKeys(rmif, pptab);
		}
	}

	protected void openHttpServer(String serverName, String homepage, String auxlist) {
		// A null aux list becomes empty.
		if(auxlist == null) {
			auxlist = "";
		}
		http = HServer.launch(this, serverName, rmif.getPort(), homepage, auxlist);
		http.addSource(new HDisplay("Display", M));
		http.addSource(new HArchive("Archive", M));
		http.addSource(new HMessage("Message", M));
	}
	
	public int getPartners() {
		return MA.getL("/PARTNERS", 0);
	}
	
	public HServer getServer() {
		return http;
	}

	/**
	** Handles control messages for the Rmif; messages arriving on another
	** thread are queued for this one.
	*/
	public synchronized int processMessage(Message msg) {
		// A message arriving on another thread is queued on MQ and handled later on this
		// primitive's own thread.
		if (!thisIsMe()) {
			MQ.put(msg);
			return 0;
		}
		// proto stays 0 unless the qualifiers are a Table naming a protocol.
		int proto = 0;
		Rmif.Remote rem = null;
		Object quals = msg.getQuals();
		if(quals instanceof Table) {
			proto = Parser.find("RDP,UDP,TCP,IDP", ((Table) quals).getS("PROTOCOL"), 0, -1);
		}
		// The target comes from msg.to as a Remote or a RemoteAddress. Otherwise it is null.
		if(msg.to instanceof Rmif.Remote) {
			rem = (Rmif.Remote)msg.to;
		} else if(msg.to instanceof Rmif.RemoteAddress) {
			rem = rmif.getRemoteForAddress((Rmif.RemoteAddress)msg.to);
		}
		if(verbose) {
			M.info("Processing msg: " + msg.name);
		}
		// startsWith lets ADDR, ADDC, DELC and CLOSE carry suffixes such as /M or /R.
		if(msg.name.startsWith("ADDR")) {
			rmif.addRemote(Convert.o2t(msg.data));
		} else if(msg.name.equals("OPEN")) {
			rem = rmif.openRemote(Convert.o2t(msg.data));
			if(http != null) {
				http.addSource(new HQuery(rem.getTag(), rem, null, 64));
			}
		} else if(msg.name.startsWith("ADDC")) {
			int multiThread = 0;
			// A /M suffix requests a multithreaded channel.
			if(msg.name.indexOf("/M")>0) {
				multiThread = 1;
			}
			rmif.addChannel(rem, msg.info, msg.data.toString(), multiThread);
		} else if(msg.name.startsWith("DELC")) {
			// A positive info selects the channel by number; otherwise data gives its name.
			if(msg.info > 0) {
				rmif.closeChannel(msg.info);
			} else {
				rmif.closeChannel(msg.data.toString());
			}
		} else if(msg.name.equals("RADDR")) {
			// Data, when present, names the remote in place of msg.to.
			if(msg.data != null) {
				rem = rmif.getRemote(Convert.o2t(msg.data));
			}
			rmif.removeRemote(rem);
			if(http != null) {
				http.removeSource(rem.getTag());
			}
		} else if(msg.name.startsWith("CLOSE")) {
			rmif.closeRemote(rem);
			if(msg.name.indexOf("/R")>0) {
				rmif.removeRemote(rem);
			}
			if(http != null) {
				http.removeSource(rem.getTag());
			}
		} else if(msg.name.equals("SET")) {
			// SET, GET and MODIFY send to every remote linked through next from the target.
			for(; rem != null; rem = rem.next) {
				rmif.sendPacket(RmifInterface.SET, msg.info, Convert.o2ba(msg.data), rem, proto);
			}
		} else if(msg.name.equals("GET")) {
			for(; rem != null; rem = rem.next) {
				rmif.sendPacket(RmifInterface.GET, msg.info, Convert.o2ba(msg.data), rem, proto);
			}
		} else if(msg.name.equals("RET")) {
			// RET and ACK are served when no remote is given, and sent to that remote otherwise.
			if(rem == null) {
				rmif.servePacket(RmifInterface.RET, msg.info, Convert.o2ba(msg.data), proto);
			} else {
				rmif.sendPacket(RmifInterface.RET, msg.info, Convert.o2ba(msg.data), rem, proto);
			}
		} else if(msg.name.equals("ACK")) {
			if(rem == null) {
				rmif.servePacket(RmifInterface.ACK, msg.info, Convert.o2ba(msg.data), proto);
			} else {
				rmif.sendPacket(RmifInterface.ACK, msg.info, Convert.o2ba(msg.data), rem, proto);
			}
		} else if(msg.name.equals("KEYS") || msg.name.equals("PROPS")) {
			rmif.sendPacket(RmifInterface.GETPROP, msg.info, rem, proto);
		} else if(msg.name.equals("PING")) {
			rmif.sendPacket(RmifInterface.PING, 0, rem, proto);
		} else if(msg.name.equals("MODIFY")) {
			for(; rem != null; rem = rem.next) {
				rmif.sendPacket(RmifInterface.MODIFY, msg.info, Convert.o2ba(msg.data), rem, proto);
			}
		} else if(msg.name.equals("TESTLINK")) {
			rmif.testLink(rem, msg.info);
		} else if(msg.name.equals("EXIT")) {
			// Returns 9, the same value KILL_FOR_TESTING_ONLY returns after setting the close
			// flag.
			return 9;
		}else if(msg.name.equals("KILL_FOR_TESTING_ONLY")) {
			M.warning("RMIF: '" + getID() + "' killed by " + msg.from);
			killForTestingOnly = true;		// Flag so close kills the socket. Only for BIT objects.
			return 9;
		}
		return 0;
	}
	
	public KeyVector getRemotes() {
		return rmif.getRemotes();
	}

	public KeyVector getProps() {
		return rmif.getProperties();
	}

	public KeyVector getChans() {
		return rmif.getChannels();
	}

	/**
	 * The chain leads on to the Rmif; there is no previous link.
	 */
	public Object getNextLink() {
		return rmif;
	}

	public Object getPrevLink() {
		return null;
	}
	
	
	public Rmif getRmif() {
		return rmif;
	}	
	
	/** Helps us manually simulate an RMIF death. Note when set we will
	**  NOT do a clean shutdown on the RMIF, just close our socket. This
	**  allows the watch from another RMIF, if there is one, to notice.
	**  This should be used for Bit testing only.
	*/
	private boolean killForTestingOnly = false;


	/** Update the Rmif's message handler here too. */
	@Override
	public synchronized void setMessageHandler(MessageHandler message_handler) {
		super.setMessageHandler(message_handler);
		// The Rmif is null before open, so only the primitive's own handler changes.
		if(rmif != null) {
			rmif.setMessageHandler(message_handler);
		}
	}
}
