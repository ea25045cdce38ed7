package nxm.sys.prim;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.Time;
import nxm.sys.net.HQuery;
import nxm.sys.net.HServer;
import nxm.sys.net.Rmif;
import nxm.sys.net.RmifSM;

///////////////////////////////////////////////////////////////////////////////////////////
//
//	=================================================================
//	RMIF
//	=================================================================
//	Summary:
//
//	Remote interface: links this shell to the RMIF of other shells.
//	Messages sent to a remote (by its ID) go over the link; messages
//	from the remotes go to the message handler (/MSGID) of this command.
//
//	RMIF PORT PROPS [REMOTE CHANNELS] ...
//	  PORT     UDP (and TCP) port, /PRANGE ports are tried from it
//	  PROPS    extra properties, "|" separated (e.g. Q:MYMSG)
//	  REMOTE   table of a remote to open, e.g. {HOST=localhost,PORT=7001,ID=PEER}
//	  CHANNELS pipes of that remote to bring here, "|" separated
//	Switches: /HOST= /LOG= /PPT={...} /REOPEN /STATM /HTTP /HOMEPAGE= /AUXLIST= /PARTNERS=
//	Messages: ADDR OPEN ADDC[/M] DELC RADDR CLOSE[/R] SET GET RET ACK KEYS PING MODIFY
//	          TESTLINK EXIT
//
///////////////////////////////////////////////////////////////////////////////////////////

public class rmif extends Primitive implements Chainable
{
	protected Rmif		rmif;
	protected HServer	http;
	protected TextFile	logfile;
	private boolean		killForTestingOnly = false;

	/**
	 * Opens the link first; if no port in the /PRANGE range opens, nothing else is set up and -1
	 * is returned. Remotes named on the command line are opened only after the properties are in
	 * place.
	 */
	public int open()
	{
		int port = MA.getL("PORT", 0);
		int prange = MA.getL("/PRANGE", 1);
		boolean reopen = MA.getState("/REOPEN", true);
		String host = MA.getS("/HOST", "");

		MessageHandler mh = getMessageHandler();
		// The state machine version checks the state of each remote before it takes a packet.
		if (MA.getState("/STATM", false)) rmif = new RmifSM(M, this, mh);
		else                             rmif = new Rmif(M, this, mh);
		if (rmif.open(host, port, prange) < 0) {
			M.warning("RMIF: could not open port "+port);
			return -1;
		}
		if (MA.find("/LOG")) {
			logfile = MA.getTextFile("/LOG");
			// A log that cannot be opened is dropped with a warning, and the command runs on
			// without one.
			if (logfile.open(50)) {
				logfile.writeln("RMIF log started at "+Time.tag());
				rmif.setLogFile(logfile);
			}
			else {
				M.warning("Could not open log at URL="+logfile.getURL());
				logfile = null;
			}
		}
		rmif.setVerbose(verbose);
		rmif.setReOpen(reopen);
		Table pptab = MA.getTable("/PPT");
		if (pptab != null) KeyObject.setKeys(rmif, pptab);

		// The four Q: properties are always added, ahead of any from PROPS. Empty fields, as from
		// a doubled or trailing "|", are skipped.
		rmif.addProperty("Q:SET");
		rmif.addProperty("Q:GET");
		rmif.addProperty("Q:RET");
		rmif.addProperty("Q:ACK");
		String props = MA.getS("PROPS", "");
		for (String prop : props.split("\\|")) {
			if (prop.length() > 0) rmif.addProperty(prop);
		}

		// Remotes and their channels follow in pairs.
		for (int ii = 1; ii*2 < MA.nargs; ii++) {
			String str = MA.getS(ii*2+1);
			// A blank remote is skipped, and a remote that fails to open takes its channel list
			// with it.
			if (str == null || str.length() == 0) continue;
			Rmif.Remote rem = rmif.openRemote(Convert.o2t(str));
			if (rem == null) continue;
			String chans = MA.getS(ii*2+2);
			if (chans != null) for (String chan : chans.split("\\|")) {
				if (chan.length() > 0) rmif.addChannel(rem, -1, chan);
			}
		}

		if (MA.getState("/HTTP", false)) {
			String auxlist = MA.getS("/AUXLIST", "");
			http = HServer.launch(this, "RMIF Web Server", rmif.getPort(), MA.getCS("/HOMEPAGE", null), auxlist);
		}
		return 0;
	}

	/** Sends again the late packets, keeps the links alive and pumps the channels. */
	public int process()
	{
		// Addition, unlike ||, makes both calls run on every pass. -1 is returned only when both
		// give 0.
		if (rmif.checkRemotes()+rmif.serveProperties() == 0) return -1;
		return 0;
	}

	public int close()
	{
		// The web server stops before the link goes down, and the log is closed last so it stays
		// open while the link closes.
		if (http != null) http.stopThread();
		if (rmif != null) {
			if (killForTestingOnly) rmif.hardKillForTestingOnly();
			else rmif.close();
		}
		if (logfile != null) {
			logfile.writeln("RMIF log stopped at "+Time.tag());
			logfile.close();
		}
		return 0;
	}

	/** Number of partner servers whose links the web server header shows. */
	public int getPartners()
	{
		return MA.getL("/PARTNERS", 0);
	}

	public HServer getServer()
	{
		return http;
	}

	public Rmif getRmif()
	{
		return rmif;
	}

	public KeyVector getRemotes()	{ return rmif.getRemotes(); }
	public KeyVector getProps()	{ return rmif.getProperties(); }
	public KeyVector getChans()	{ return rmif.getChannels(); }

	/**
	 * Handles the control messages; a message to a remote comes here with the remote as its
	 * destination. Messages from other threads are queued for this one.
	 */
	public synchronized int processMessage(Message msg)
	{
		if (!thisIsMe()) {
			MQ.put(msg);
			return 0;
		}
		// proto stays 0 unless the qualifiers are a table with a PROTOCOL entry.
		int proto = 0;
		if (msg.getQuals() instanceof Table)
			proto = Parser.find("RDP,UDP,TCP,IDP", ((Table)msg.getQuals()).getS("PROTOCOL"), 0, -1);
		// The remote comes from the destination, then from a destination address, then from the
		// qualifier table. It may stay null.
		Rmif.Remote rem = null;
		if (msg.to instanceof Rmif.Remote) rem = (Rmif.Remote)msg.to;
		else if (msg.to instanceof Rmif.RemoteAddress) rem = rmif.getRemoteForAddress((Rmif.RemoteAddress)msg.to);
		else if (msg.getQuals() instanceof Table) rem = rmif.getRemote((Table)msg.getQuals());
		if (verbose) M.info("RMIF processing msg: "+msg.name);

		// startsWith lets names carry a suffix such as ADDC/M or CLOSE/R. equals is used where no
		// suffix is expected.
		if (msg.name.startsWith("ADDR")) {
			rmif.addRemote(Convert.o2t(msg.data));
		}
		else if (msg.name.equals("OPEN")) {
			rem = rmif.openRemote(Convert.o2t(msg.data));
			if (http != null && rem != null) http.addSource(new HQuery(rem.getTag(), rem, null, 64));
		}
		else if (msg.name.startsWith("ADDC")) {
			rmif.addChannel(rem, msg.info, msg.data.toString(), msg.name.indexOf("/M") > 0 ? 1 : 0);
		}
		else if (msg.name.startsWith("DELC")) {
			if (msg.info > 0) rmif.closeChannel(msg.info);
			else rmif.closeChannel(msg.data.toString());
		}
		else if (msg.name.equals("RADDR")) {
			// Data naming a remote overrides the remote the message was routed to.
			if (msg.data != null) rem = rmif.getRemote(Convert.o2t(msg.data));
			rmif.removeRemote(rem);
			if (http != null && rem != null) http.removeSource(rem.getTag());
		}
		else if (msg.name.startsWith("CLOSE")) {
			rmif.closeRemote(rem);
			if (msg.name.indexOf("/R") > 0) rmif.removeRemote(rem);
			if (http != null && rem != null) http.removeSource(rem.getTag());
		}
		else if (msg.name.equals("SET") || msg.name.equals("GET") || msg.name.equals("MODIFY")) {
			// The packet goes to rem and to every remote chained after it through next.
			byte func = (byte)(msg.name.equals("SET") ? 101 : msg.name.equals("GET") ? 102 : 114);
			for (; rem != null; rem = rem.next) rmif.sendPacket(func, msg.info, Rmif.toBytes(msg.data), rem, proto);
		}
		else if (msg.name.equals("RET") || msg.name.equals("ACK")) {
			byte func = (byte)(msg.name.equals("RET") ? 103 : 104);
			// Without a remote, RET and ACK are served locally instead of being sent.
			if (rem == null) rmif.servePacket(func, msg.info, Rmif.toBytes(msg.data), proto);
			else rmif.sendPacket(func, msg.info, Rmif.toBytes(msg.data), rem, proto);
		}
		else if (msg.name.equals("KEYS") || msg.name.equals("PROPS")) {
			rmif.sendPacket((byte)121, msg.info, rem, proto);
		}
		else if (msg.name.equals("PING")) {
			rmif.sendPacket((byte)109, 0, rem, proto);
		}
		else if (msg.name.equals("TESTLINK")) {
			rmif.testLink(rem, msg.info);
		}
		else if (msg.name.equals("EXIT")) {
			// EXIT and the test kill both return 9 to end the command. Only the test kill also
			// switches close to the hard kill.
			return 9;
		}
		else if (msg.name.equals("KILL_FOR_TESTING_ONLY")) {
			M.warning("RMIF: '"+getID()+"' killed by "+msg.from);
			killForTestingOnly = true;
			return 9;
		}
		else if (rem != null) {
			// Any other message to a remote goes over the link under its own name.
			rmif.sendMessage(msg, rem);
		}
		return 0;
	}

	/** Update the Rmif's message handler too. */
	@Override
	public synchronized void setMessageHandler(MessageHandler message_handler)
	{
		// The base class is updated first. The handler is then passed on if the link exists;
		// before that, open picks it up through getMessageHandler.
		super.setMessageHandler(message_handler);
		if (rmif != null) rmif.setMessageHandler(message_handler);
	}

	/** The chain leads on to the Rmif; there is no previous link. */
	public Object getNextLink()	{ return rmif; }

	public Object getPrevLink()	{ return null; }
}
