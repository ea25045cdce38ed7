package nxm.sys.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import nxm.sys.inc.Keyable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.MidasReference;
import nxm.sys.inc.RmifInterface;
import nxm.sys.lib.Command;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.Time;

/**
 * Remote interface: links this shell to the Rmif of other shells over UDP (and TCP) sockets.
 * <p>
 * Every packet starts with an 8 byte header, followed by its data:
 * <pre>
 *   byte 0  function  (101 SET .. 125 MFTP, see {@link #functionName(byte)})
 *   byte 1  flags     (0x10: an 8 byte time stamp starts the data area)
 *   byte 2  info      (message info, or the channel / property number)
 *   byte 3  rep       (data representation of the sender)
 *   byte 4  seq       (0..127 reliable packet answered by a RECEIPT, -1 unreliable)
 *   byte 5  retry     (number of times this packet was sent again)
 *   byte 6  spare
 *   byte 7  offset    (offset of the data inside the data area)
 * </pre>
 * Reliable packets (protocol RDP) are numbered modulo 128 per remote, kept until the RECEIPT
 * comes back and sent again after the retry time; the receiver hands them on in sequence order.
 * Protocol UDP sends once without a sequence, TCP sends length-framed packets over a stream
 * connection to the next port number (UDP port + 1).
 * <p>
 * A link is opened from one side: the opener PINGs the other side (info OPEN marks a restart),
 * the PONG makes it send OPEN, and the other side answers OPENED. The side that answers keeps a
 * "client" remote for the opener, the opener a "server" remote. Once open, SET, GET, RET and ACK
 * packets carry a table that is posted as a message (named by the function, or by the MSGNAME
 * entry of the table) to the message handler of this Rmif; MODIFY sets the values of the
 * properties of this Rmif. Channels carry a data pipe from one side to the other.
 * <p>
 * A Remote is itself a message handler: a message sent to it (e.g. by its registry id) goes out
 * over the link, through the owner of this Rmif when the owner is a message handler.
 */
public class Rmif implements Keyable
{
    //------------------------------------------------------------------------
    // Function codes and states

    static final String[] FUNCS = {
        "SET","GET","RET","ACK","OPEN","CLOSE","NOOP","NOOP","PING","PONG",
        "DFHDR","DBUF","ADDED","MODIFY","OPENED","CLOSED","DBUFC","NOOP","NOOP","NOOP",
        "KEYS","KEYNAME","RECEIPT","TESTLINK","MFTP" };

    /** Maximum plausible latency (sec) of a receipt. */
    static final double MAXLAT = 10.0;

    /** Number of times a reliable packet is sent again before it is given up. */
    static final int MAXRETRY = 20;

    protected static boolean debug = false;

    /** Log every original message (heavy). */
    public static boolean allOriginalMessages = false;

    /** Log the supplemental state-machine messages. */
    public static boolean supplimentalLogging = true;

    //------------------------------------------------------------------------
    // State

    Midas               M;
    MessageHandler      owner;
    MessageHandler      mh;
    MidasReference      ref;
    String              id;
    boolean             stateMachine;

    DatagramSocket      dsock;
    DatagramPacket      dpacki;
    byte[]              buffi   = new byte[65536];
    byte[]              uncbuf  = new byte[65536];
    private byte[]      bufr    = new byte[8];
    ServerSocket        tsock;
    private final Map<String,TcpLink> tcpLinks = Collections.synchronizedMap(new LinkedHashMap<String,TcpLink>());

    PacketReader        packetReader;
    private Thread      readerThread;
    private Thread      tcpThread;

    final Map<String,Remote> _fastRemotes = Collections.synchronizedMap(new LinkedHashMap<String,Remote>());
    Remote              wdef;

    final Map<Integer,Channel> channels = Collections.synchronizedMap(new LinkedHashMap<Integer,Channel>());
    /** Channels served to remotes, apart from ours as both sides number their channels from 1. */
    final Map<Integer,Channel> servedChannels = Collections.synchronizedMap(new LinkedHashMap<Integer,Channel>());
    int                 nchannel;

    private final List<Property> properties = new ArrayList<Property>();
    int                 nproperty;

    int                 port;
    byte                rep = (byte)'I';
    boolean             verbose;
    boolean             reOpen = true;
    boolean             caseSensitive;
    TextFile            logfile;
    double              timeOut = 30.0;
    double              timePing = 5.0;
    double              timeRetry = 0.25;
    double              timeCloseOut = 2.0;
    int                 window = 32;
    long                linkBytes;
    int                 packetOverhead = 28;
    int                 sockrecverr;
    byte[]              testLinkBuf = new byte[128];
    int                 testLinkPkt;

    //------------------------------------------------------------------------

    /** Creates an Rmif whose messages go to the given handler (no Midas context). */
    public Rmif(MessageHandler mh)
    {
        this(null, null, mh);
    }

    /**
     * Creates an Rmif.
     *
     * @param M      the Midas context (data files of channels, registry of remote ids)
     * @param owner  the command owning this Rmif; messages to a Remote pass through it
     * @param dfown  the handler that receives the messages from the remotes (none if null)
     */
    public Rmif(Midas M, MessageHandler owner, MessageHandler dfown)
    {
        this(M, owner, dfown, false);
    }

    /**
     * Creates an Rmif, with the state machine checks of {@link RmifSM} when stateMachine is set.
     */
    public Rmif(Midas M, MessageHandler owner, MessageHandler dfown, boolean stateMachine)
    {
        this.M = M;
        this.owner = owner;
        this.mh = dfown;
        this.ref = (owner instanceof MidasReference) ? (MidasReference)owner : M;
        this.stateMachine = stateMachine;
        this.id = (owner instanceof Command) ? ((Command)owner).getID() : "RMIF";
    }

    //------------------------------------------------------------------------
    // Open / close

    /** Opens on any address of this host. */
    public int open(int port, int prange)
    {
        return open(null, port, prange);
    }

    /**
     * Opens the UDP socket (and the TCP listener on the next port number) on the given host
     * address, trying port, port+1, ... up to prange ports. A port of 0 takes a free port.
     * @return the port opened, or -1
     */
    public int open(String host, int port, int prange)
    {
        if (prange < 1) prange = 1;
        InetAddress bindAddr = null;
        try {
            if (host != null && host.length() > 0 && !host.equals("0.0.0.0")) bindAddr = InetAddress.getByName(host);
        }
        catch (Exception e) {
            warning("Unknown host "+host+", using any address");
        }
        for (int i = 0; i < prange && dsock == null; i++) {
            int p = (port == 0) ? 0 : port+i;
            DatagramSocket ds = null;
            try {
                ds = new DatagramSocket(null);
                ds.bind(new InetSocketAddress(bindAddr, p));
                // The TCP listener takes the next port number, since a web server of the same
                // command may take the TCP port of the same number.
                ServerSocket ss = null;
                try {
                    ss = new ServerSocket();
                    ss.bind(new InetSocketAddress(bindAddr, ds.getLocalPort()+1));
                }
                catch (IOException e) {
                    if (ss != null) try { ss.close(); } catch (IOException e2) { }
                    ss = null;
                    if (verbose) info("No TCP listener on port "+(ds.getLocalPort()+1)+": "+e.getMessage());
                }
                dsock = ds;
                tsock = ss;
            }
            catch (SocketException e) {
                if (ds != null) ds.close();
                if (verbose) info("Port "+p+" not available");
            }
        }
        if (dsock == null) {
            warning("Could not open RMIF socket on ports "+port+" to "+(port+prange-1));
            return -1;
        }
        this.port = dsock.getLocalPort();
        dpacki = new DatagramPacket(buffi, buffi.length);
        packetReader = new PacketReader(this);
        readerThread = new Thread(packetReader, "RMIF-"+this.port);
        readerThread.setDaemon(true);
        readerThread.start();
        if (tsock != null) {
            tcpThread = new Thread(new Runnable() { public void run() { acceptTcp(); } }, "RMIF-TCP-"+this.port);
            tcpThread.setDaemon(true);
            tcpThread.start();
        }
        if (verbose) info("RMIF open on port "+this.port);
        return this.port;
    }

    /** Closes all remotes (with a CLOSE to the opened ones) and the sockets. */
    public void close()
    {
        for (Remote r : remoteList()) {
            if (r != null && (r.isOpened() || r.isOpening())) closeRemote(r);
        }
        double time = Time.current();
        while (Time.current()-time < timeCloseOut && pendingSends() > 0) {
            checkRemotes();
            Time.sleep(0.02);
        }
        for (Remote r : remoteList()) removeRemote(r);
        closeSockets();
        channels.clear();
        servedChannels.clear();
    }

    /** Closes the sockets at once, without telling the remotes (for link loss tests). */
    public void hardKillForTestingOnly()
    {
        closeSockets();
    }

    private void closeSockets()
    {
        if (packetReader != null) packetReader.stop();
        if (dsock != null) dsock.close();
        try { if (tsock != null) tsock.close(); }
        catch (IOException e) { }
        synchronized (tcpLinks) {
            for (TcpLink l : tcpLinks.values()) l.close();
            tcpLinks.clear();
        }
        for (Channel c : channelList()) c.closeFile();
    }

    private int pendingSends()
    {
        int n = 0;
        for (Remote r : remoteList()) {
            for (int i = 0; i < 128; i++) if (r.sendBuf[i].time > 0) n++;
        }
        return n;
    }

    public int getPort()                            { return port; }
    public boolean isOpen()                         { return dsock != null && !dsock.isClosed(); }
    public void setVerbose(boolean verbose)         { this.verbose = verbose; }
    public void setReOpen(boolean reOpen)           { this.reOpen = reOpen; }
    public void setLogFile(TextFile logfile)        { this.logfile = logfile; }
    public void setMessageHandler(MessageHandler mh){ this.mh = mh; }
    public MessageHandler getMessageHandler()       { return mh; }
    public static void setDebug(boolean val)        { debug = val; }

    //------------------------------------------------------------------------
    // Remotes

    /** Lookup key of a remote by address and port. */
    String createFastLookupKey(InetAddress addr, int port)
    {
        return ((addr == null) ? "?" : addr.getHostAddress())+":"+port;
    }

    List<Remote> remoteList()
    {
        synchronized (_fastRemotes) { return new ArrayList<Remote>(_fastRemotes.values()); }
    }

    /** Adds a remote described by a table (HOST, PORT, ID, ...); an existing remote of the same
        address and port is reused. */
    public Remote addRemote(Table targs)
    {
        Remote r = new Remote(this);
        try {
            KeyObject.setKeys(r, targs);
            r.addr = InetAddress.getByName(r.host);
            Remote rold = indexRemote(r.port, r.addr);
            if (rold != null) {
                if (r.id != null && !r.id.equals(rold.id)) rold.setID(r.id);
                r = rold;
            }
            if (r.id != null && M != null) M.registry.put(r.id, r);
            r.mh = owner;
            if (r.isClosed()) r.state = RmifInterface.ADDR;
            _fastRemotes.put(createFastLookupKey(r.addr, r.port), r);
            if (verbose) info("Added remote "+r);
        }
        catch (Exception err) {
            info("Problem="+err.getMessage()+"   with addRemote="+targs);
            r = null;
        }
        return r;
    }

    /** Adds a remote and starts opening the link to it. */
    public Remote openRemote(Table targs)
    {
        Remote r = addRemote(targs);
        if (r == null) return null;
        if (wdef == null) wdef = r;
        startOpen(r);
        return r;
    }

    /** Starts opening a server remote: PING with info OPEN; the PONG brings the OPEN. */
    void startOpen(Remote r)
    {
        r.client = false;
        r.state = RmifInterface.OPEN;
        r.timeLast = Time.current();
        resetSendQueue(r);
        resetRecvQueue(r, -1);
        sendPacket(RmifInterface.PING, RmifInterface.OPEN, r, 1);
    }

    /** Sends the OPEN of a remote. */
    void openRemote(Remote r)
    {
        if (r == null) { warning("Bad remote on openRemote"); return; }
        if (verbose) info("Opening remote "+r);
        resetSendQueue(r);
        resetRecvQueue(r, -1);
        sendPacket(RmifInterface.OPEN, 0, r, 0);
    }

    /** Creates the remote for a peer that opens a link to this Rmif. */
    Remote createClientRemote(String key, String host, int port)
    {
        Remote r = new Remote(this);
        r.client = true;
        r.host = host;
        r.port = port;
        try { r.addr = InetAddress.getByName(host); }
        catch (Exception e) { return null; }
        r.mh = owner;
        r.state = RmifInterface.OPEN;
        r.timePong = Time.current();
        _fastRemotes.put(key, r);
        if (verbose) info("New client remote "+r);
        return r;
    }

    Remote indexRemote(int port, InetAddress addr)
    {
        return _fastRemotes.get(createFastLookupKey(addr, port));
    }

    /** Finds a remote by a table naming its ID, or its HOST and PORT; null if none. */
    public Remote getRemote(Table targs)
    {
        if (targs == null) return wdef;
        String rid = targs.containsKey("ID") ? targs.getS("ID") : null;
        for (Remote r : remoteList()) {
            if (rid != null && rid.equalsIgnoreCase(r.id)) return r;
        }
        if (targs.containsKey("PORT")) {
            try {
                String host = targs.containsKey("HOST") ? targs.getS("HOST") : "localhost";
                return indexRemote(targs.getL("PORT", 0), InetAddress.getByName(host));
            }
            catch (Exception e) { return null; }
        }
        return null;
    }

    /** Finds the remote of an address. */
    public Remote getRemoteForAddress(RemoteAddress ra)
    {
        if (ra == null) return null;
        try { return indexRemote(ra.port, InetAddress.getByName(ra.host)); }
        catch (Exception e) { return null; }
    }

    /** Returns the remotes, keyed by their tags. */
    public KeyVector getRemotes()
    {
        KeyVector kv = new KeyVector();
        for (Remote r : remoteList()) kv.put(r.getTag(), r);
        return kv;
    }

    /** Closes a remote (CLOSE sent to an opened server remote) but keeps it for a reopen. */
    public void closeRemote(Remote r)
    {
        if (r == null) return;
        if (verbose) info("Closing remote "+r);
        for (Channel c : channelList()) {
            if (c.r == r && c.state != RmifInterface.CLOSED) closeChannel(c);
        }
        for (int ip = 1; ip <= nproperty; ip++) delMember(r, -1, ip);
        if ((r.isOpened() || r.isOpening()) && !r.isClient()) sendPacket(RmifInterface.CLOSE, 0, r, 0);
        else if (r.isOpened()) sendPacket(RmifInterface.CLOSE, 0, r, 1);
        resetRecvQueue(r, -1);
        r.state = RmifInterface.CLOSED;
        if (wdef == r) wdef = null;
    }

    /** Closes and forgets a remote. */
    public void removeRemote(Remote r)
    {
        if (r == null) return;
        if (r.isOpened() || r.isOpening()) closeRemote(r);
        _fastRemotes.remove(createFastLookupKey(r.addr, r.port));
        if (r.id != null && M != null && M.registry.get(r.id) == r) M.registry.remove(r.id);
        if (wdef == r) wdef = null;
    }

    /** Called for an opened remote that stopped answering: closes it. */
    void unOpenRemote(Remote r, double time)
    {
        info("Closing timed out remote "+r+" after "+(time-r.timePong)+" sec");
        resetSendQueue(r);
        resetRecvQueue(r, -1);
        r.state = RmifInterface.CLOSED;
        handle("CLOSED", 0, r, owner);
        if (!r.isClient() && reOpen) startOpen(r);
    }

    void resetSendQueue(Remote r)
    {
        for (int i = 0; i < 128; i++) synchronized (r.sendBuf[i]) { r.sendBuf[i].clear(0); }
        r.sendSeq = 0;
    }

    void resetRecvQueue(Remote r, int seq)
    {
        for (int i = 0; i < 128; i++) r.recvBuf[i].clear(0);
        r.recvQueue = 0;
        r.recvChk = seq;
    }

    //------------------------------------------------------------------------
    // Properties

    /** Adds a property of this Rmif (e.g. "Q:SET": SET messages are accepted). */
    public int addProperty(String name)
    {
        if (name == null || name.length() == 0) return 0;
        int ip = findProperty(name);
        if (ip > 0) return ip;
        synchronized (properties) {
            properties.add(new Property(name));
            nproperty = properties.size();
        }
        return nproperty;
    }

    /** Returns property number ip (1..nproperty), or null. */
    Property getProperty(int ip)
    {
        synchronized (properties) {
            return (ip < 1 || ip > properties.size()) ? null : properties.get(ip-1);
        }
    }

    /** Returns the number (1..) of the named property, 0 if absent. */
    public int findProperty(String name)
    {
        synchronized (properties) {
            for (int i = 0; i < properties.size(); i++) {
                Property p = properties.get(i);
                if (caseSensitive ? p.name.equals(name) : p.name.equalsIgnoreCase(name)) return i+1;
            }
        }
        return 0;
    }

    /** Returns the value of a property (null if absent or unset). */
    public Object getPropertyValue(String name)
    {
        Property p = getProperty(findProperty(name));
        return (p == null) ? null : p.value;
    }

    public KeyVector getProperties()
    {
        KeyVector kv = new KeyVector();
        synchronized (properties) { for (Property p : properties) kv.put(p.name, p); }
        return kv;
    }

    /** Makes the remote (channel chan, -1 for the whole remote) a member of property ip. */
    void addMember(Remote r, int chan, int ip)
    {
        Property p = getProperty(ip);
        if (p == null || r == null) return;
        synchronized (p) {
            for (Member m : p.members) if (m.r == r && m.chan == chan) return;
            p.members.add(new Member(r, chan));
        }
    }

    /** Removes the remote (channel chan, -1 for all of the remote) from property ip. */
    void delMember(Remote r, int chan, int ip)
    {
        Property p = getProperty(ip);
        if (p == null) return;
        synchronized (p) {
            for (int i = p.members.size()-1; i >= 0; i--) {
                Member m = p.members.get(i);
                if (m.r == r && (chan < 0 || m.chan == chan)) p.members.remove(i);
            }
        }
    }

    /** Applies a MODIFY from a remote: each entry naming a property sets its value and makes the
        remote a member; the table is then posted as a MODIFY message. */
    void procModify(Table tbl, Remote r)
    {
        Table.Iterator ti = tbl.iterator();
        for (int i = 0; i < ti.size; i++) {
            String key = ""+ti.keys[i];
            int ip = findProperty(key);
            if (ip <= 0) {
                warning("MODIFY of unknown property "+key+" from "+r);
                continue;
            }
            getProperty(ip).value = ti.values[i];
            addMember(r, -1, ip);
        }
        handle("MODIFY", 0, tbl, r);
    }

    /**
     * Keeps the links alive: PINGs the server remotes still opening (until they answer) and the
     * opened ones that were quiet, and closes opened remotes that did not answer within the
     * time out.
     * @return the number of packets sent
     */
    public int serveProperties()
    {
        if (!isOpen()) return 0;
        int n = 0;
        double time = Time.current();
        for (Remote r : remoteList()) {
            synchronized (r) {
                if (r.isOpening() && !r.isClient()) {
                    if (time-r.timeLast > 4*r.timeRetry) {
                        r.timeLast = time;
                        sendPacket(RmifInterface.PING, RmifInterface.OPEN, r, 1);
                        n++;
                    }
                }
                else if (r.isOpened()) {
                    if (r.timePong > 0 && time-r.timePong > timeOut) {
                        unOpenRemote(r, time);
                        n++;
                    }
                    else if (!r.isClient() && time-r.timeLast > timePing) {
                        r.timeLast = time;
                        sendPacket(RmifInterface.PING, RmifInterface.OPENED, r, 1);
                        n++;
                    }
                }
            }
        }
        return n;
    }

    //------------------------------------------------------------------------
    // Channels

    List<Channel> channelList()
    {
        List<Channel> list;
        synchronized (channels) { list = new ArrayList<Channel>(channels.values()); }
        synchronized (servedChannels) { list.addAll(servedChannels.values()); }
        return list;
    }

    Channel getChannel(int ic)
    {
        return channels.get(ic);
    }

    /** Returns the channels, keyed by their names. */
    public KeyVector getChannels()
    {
        KeyVector kv = new KeyVector();
        for (Channel c : channelList()) kv.put(c.name, c);
        return kv;
    }

    public int addChannel(Remote r, int ic, String name)
    {
        return addChannel(r, ic, name, 0);
    }

    /**
     * Adds a channel that brings the data of pipe or file "name" of the remote into a pipe of the
     * same name here. With no remote the channel opens on every remote that opens. Number ic is
     * used when positive, else the next free one.
     * @return the channel number
     */
    public int addChannel(Remote r, int ic, String name, int multiThread)
    {
        if (name == null || name.length() == 0) return 0;
        if (ic <= 0) ic = nchannel+1;
        Channel c = new Channel(ic, name, r);
        if (r == null) c.flags |= 1;
        if (multiThread != 0) c.flags |= 2;
        channels.put(ic, c);
        nchannel = Math.max(nchannel, ic);
        if (r != null && r.isOpened()) openChannel(ic, r);
        else c.state = RmifInterface.OPEN;      // opened when its remote is (see OPENED)
        return ic;
    }

    /** Asks the remote to serve channel ic. */
    void openChannel(int ic, Remote r)
    {
        Channel c = getChannel(ic);
        if (c == null || r == null) return;
        c.r = r;
        c.state = RmifInterface.OPEN;
        sendPacket(RmifInterface.OPEN, ic, c.name.getBytes(), r, 0);
    }

    /** Serves channel ic asked for by a remote: sends the header of the named pipe or file,
        whose data then follows in {@link #checkRemotes()}. A name with a path is not served, so
        files are found in the AUX areas only. */
    void serveChannel(Remote r, int ic, String name)
    {
        DataFile df = new DataFile(M, name);
        if ((df.getName().getPath().length() > 0 && !df.getName().isPipe()) || !df.open(33)) {
            warning("Cannot serve channel "+ic+" "+name+" to "+r);
            sendPacket(RmifInterface.CLOSED, ic, r, 0);
            return;
        }
        Channel c = new Channel(ic, name, r);
        c.df = df;
        c.served = true;
        c.state = RmifInterface.OPENED;
        Channel old = servedChannels.put(ic, c);
        if (old != null) old.closeFile();
        nchannel = Math.max(nchannel, ic);
        byte[] hb = new byte[DataFile.HEADER_SIZE];
        System.arraycopy(df.hb, 0, hb, 0, DataFile.HEADER_SIZE);
        sendPacket(RmifInterface.DHDR, ic, hb, r, 0);
        sendPacket(RmifInterface.OPENED, ic, r, 0);
    }

    /** A remote reports channel ic closed. */
    void closedChannel(int ic, Remote r)
    {
        Channel c = getChannel(ic);
        if (c == null) return;
        c.state = RmifInterface.CLOSED;
        c.closeFile();
    }

    public void closeChannel(int ic)
    {
        Channel c = getChannel(ic);
        if (c != null) closeChannel(c);
    }

    void closeChannel(Channel c)
    {
        if (c.r != null && c.state != RmifInterface.CLOSED && c.r.isOpened()) sendPacket(RmifInterface.CLOSE, c.number, c.r, 0);
        c.state = RmifInterface.CLOSED;
        c.closeFile();
    }

    public void closeChannel(String name)
    {
        for (Channel c : channelList()) if (c.name.equalsIgnoreCase(name)) closeChannel(c);
    }

    //------------------------------------------------------------------------
    // Sending

    public int sendPacket(byte func, int info, Remote r, int protocol)
    {
        return sendPacket(func, info, null, r, protocol);
    }

    /**
     * Sends a packet to a remote. Protocol 0 (RDP) sends reliably, 1 (UDP) and 3 (IDP) once,
     * 2 (TCP) over a stream connection.
     * @return the number of bytes sent, or -1
     */
    public int sendPacket(byte func, int info, byte[] data, Remote r, int protocol)
    {
        if (r == null || r.addr == null) {
            if (verbose) warning("No remote to send "+functionName(func)+" to");
            return -1;
        }
        if (!isOpen()) return -1;
        if (remoteClosedShouldNotSendPacket(r, func)) {
            if (verbose) info("Not sending "+functionName(func)+" to closed remote "+r);
            return -1;
        }
        int dlen = (data == null) ? 0 : data.length;
        byte[] b = new byte[8+dlen];
        b[0] = func;
        b[2] = (byte)info;
        b[3] = rep;
        b[4] = -1;
        if (dlen > 0) System.arraycopy(data, 0, b, 8, dlen);
        if (protocol == 2) return sendTcp(r, b);
        synchronized (r) {
            if (protocol == 0 && func != RmifInterface.RECEIPT) {
                int seq = r.sendSeq;
                Packet pkt = r.sendBuf[seq];
                if (pkt.time > 0) warning("RDP send queue full for "+r+", dropping old seq="+seq);
                r.sendSeq = (seq+1) & 127;
                b[4] = (byte)seq;
                synchronized (pkt) { pkt.initialize(b, 0, b.length, Time.current(), false); }
            }
        }
        if (debug || verbose || logfile != null) {
            int slen = (func >= RmifInterface.DHDR && func <= RmifInterface.DBUFD) ? 0 : dlen;
            String text = "SEND func="+functionName(func)+" seq="+b[4]+" info="+info
                         +" data="+Convert.unpackS(b, 8, slen)+" to "+r+" at "+Time.tag();
            if (verbose || debug) info(text);
            if (logfile != null) logfile.writeln(text);
        }
        return sendRaw(b, b.length, r);
    }

    private int sendRaw(byte[] b, int len, Remote r)
    {
        try {
            dsock.send(new DatagramPacket(b, len, r.addr, r.port));
            linkBytes += len+packetOverhead;
            r.linkBytes += len+packetOverhead;
            return len;
        }
        catch (IOException e) {
            if (isOpen()) warning("Send to "+r+" failed: "+e.getMessage());
            return -1;
        }
    }

    /** Does not send to a closed remote, except to open it again. */
    boolean remoteClosedShouldNotSendPacket(Remote r, byte func)
    {
        return r.isClosed() && func != RmifInterface.OPEN && func != RmifInterface.PING && func != RmifInterface.PONG && func != RmifInterface.OPENED && func != RmifInterface.CLOSED
                && func != RmifInterface.CLOSE && func != RmifInterface.RECEIPT;
    }

    /** Sends a packet to the members of the matching property ("Q:"+function name), or, if it
        has none, to every opened remote. Returns the number of remotes sent to. */
    public int servePacket(byte func, int info, byte[] data, int protocol)
    {
        List<Remote> to = new ArrayList<Remote>();
        Property p = getProperty(findProperty("Q:"+functionName(func)));
        if (p != null) synchronized (p) { for (Member m : p.members) if (!to.contains(m.r)) to.add(m.r); }
        if (to.isEmpty()) for (Remote r : remoteList()) if (r.isOpened()) to.add(r);
        int n = 0;
        for (Remote r : to) if (r.isOpened() && sendPacket(func, info, data, r, protocol) >= 0) n++;
        return n;
    }

    /** Sends a message over the link to a remote: SET, GET, RET, ACK and MODIFY use their own
        function, any other name goes as a SET whose table holds MSGNAME. */
    public int sendMessage(Message msg, Remote r)
    {
        int proto = 0;
        if (msg.quals instanceof Table && ((Table)msg.quals).containsKey("PROTOCOL"))
            proto = nxm.sys.lib.Parser.find("RDP,UDP,TCP,IDP", ((Table)msg.quals).getS("PROTOCOL"), 0, -1);
        String name = msg.name.toUpperCase();
        int func = nxm.sys.lib.Parser.find("SET,GET,RET,ACK", name, 0, 100);
        Table tbl = toTable(msg.data);
        if (name.equals("MODIFY")) func = RmifInterface.MODIFY;
        else if (func == 0 || !name.equals(functionName((byte)func))) {
            func = RmifInterface.SET;
            tbl.put("MSGNAME", msg.name);
        }
        return sendPacket((byte)func, msg.info, toBytes(tbl), r, proto);
    }

    /** The table form of a message data object (a table, or a VALUE entry holding it). */
    static Table toTable(Object data)
    {
        Table t = new Table();
        if (data instanceof Table) {
            Table.Iterator ti = ((Table)data).iterator();
            for (int i = 0; i < ti.size; i++) t.put(""+ti.keys[i], ti.values[i]);
        }
        else if (data != null) t.put("VALUE", data);
        return t;
    }

    /** The bytes of a message data object sent in a packet. */
    public static byte[] toBytes(Object data)
    {
        if (data == null) return new byte[0];
        if (data instanceof byte[]) return (byte[])data;
        return toTable(data).toBytes();
    }

    void sendReceipt(byte func, int len)
    {
        bufr[0] = RmifInterface.RECEIPT;
        bufr[1] = 0;
        bufr[2] = func;
        bufr[3] = rep;
        bufr[4] = buffi[4];
        bufr[5] = buffi[5];
        bufr[6] = 0;
        bufr[7] = 0;
        try {
            dsock.send(new DatagramPacket(bufr, 8, dpacki.getAddress(), dpacki.getPort()));
            linkBytes += 8+packetOverhead;
        }
        catch (IOException e) {
            if (isOpen()) warning("Receipt send failed: "+e.getMessage());
        }
    }

    /**
     * Sends again the reliable packets whose receipt is late, gives up those sent too often, and
     * sends the new data of the served channels.
     * @return the number of packets sent
     */
    public int checkRemotes()
    {
        if (!isOpen()) return 0;
        int n = 0;
        double time = Time.current();
        for (Remote r : remoteList()) {
            double rtd = r.timeRetry + r.latency;
            for (int i = 0; i < 128; i++) {
                Packet pkt = r.sendBuf[i];
                byte[] b = null;
                int len = 0;
                synchronized (pkt) {
                    if (pkt.time <= 0 || time-pkt.time < rtd*(1+pkt.retry)) continue;
                    if (pkt.retry >= MAXRETRY) {
                        sendLinkProblemReport(r, "No receipt after "+pkt.retry+" retries", pkt);
                        pkt.clear(0);
                        continue;
                    }
                    pkt.retry++;
                    pkt.buf[5] = (byte)pkt.retry;
                    pkt.time = time;
                    b = pkt.buf;
                    len = pkt.len;
                }
                sendRaw(b, len, r);
                n++;
            }
        }
        for (Channel c : channelList()) {
            if (c.served && c.state == RmifInterface.OPENED && c.df != null && c.r != null && c.r.isOpened()) n += pumpChannel(c);
        }
        return n;
    }

    /** Sends the data available in a served channel's file. */
    private int pumpChannel(Channel c)
    {
        int n = 0;
        try {
            int avail = (int)Math.min(c.df.io.avail(), 8192);
            if (avail <= 0) return 0;
            byte[] b = new byte[avail];
            int nr = c.df.read(b, 0, avail);
            if (nr <= 0) return 0;
            if ((c.flags & 4) != 0) {
                Deflater d = new Deflater();
                d.setInput(b, 0, nr);
                d.finish();
                byte[] cb = new byte[nr+64];
                int cl = d.deflate(cb);
                d.end();
                byte[] out = new byte[cl];
                System.arraycopy(cb, 0, out, 0, cl);
                sendPacket(RmifInterface.DBUFC, c.number, out, c.r, 0);
            }
            else {
                byte[] out = (nr == b.length) ? b : java.util.Arrays.copyOf(b, nr);
                sendPacket(RmifInterface.DBUF, c.number, out, c.r, 0);
            }
            n++;
        }
        catch (Exception e) {
            warning("Channel "+c+" data error: "+e.getMessage());
            c.state = RmifInterface.CLOSED;
            c.closeFile();
            sendPacket(RmifInterface.CLOSED, c.number, c.r, 0);
        }
        return n;
    }

    /** Uncompresses channel data; returns the length, or -1. */
    int uncompress(byte[] buf, int off, int len, byte[] out)
    {
        Inflater inf = new Inflater();
        try {
            inf.setInput(buf, off, len);
            return inf.inflate(out);
        }
        catch (DataFormatException e) {
            warning("Bad compressed data: "+e.getMessage());
            return -1;
        }
        finally { inf.end(); }
    }

    //------------------------------------------------------------------------
    // Receiving

    /** Receives one datagram and processes it. Returns true if it was taken. */
    boolean recvPacket()
    {
        try {
            dpacki.setLength(buffi.length);
            dsock.receive(dpacki);
            int len = dpacki.getLength();
            if (len < 8) return false;
            boolean ok = recvPacket(buffi, len, dpacki.getAddress(), dpacki.getPort(), true);
            if (sockrecverr > 0) {
                info("Total Packet recv errs: "+sockrecverr);
                sockrecverr = 0;
            }
            return ok;
        }
        catch (InterruptedIOException err) { }
        catch (Exception err) {
            if (packetReader == null || packetReader.isAborted() || !isOpen()) return false;
            if (sockrecverr == 0) {
                printStackTrace("Exception in recvPacket", err);
                sendLinkProblemReport(null, "Exception in recvPacket: "+err.getMessage(), null);
            }
            sockrecverr += 1;
        }
        return false;
    }

    /** Processes a packet from an address (udp: sequence numbers and receipts apply). */
    synchronized boolean recvPacket(byte[] buf, int len, InetAddress addr, int port, boolean udp)
    {
        byte func  = buf[0];
        byte info  = buf[2];
        byte seq   = udp ? buf[4] : -1;
        byte retry = buf[5];
        int  dlen  = len-8;
        String key = createFastLookupKey(addr, port);
        Remote r = _fastRemotes.get(key);

        if (func == RmifInterface.PING && info == RmifInterface.OPEN) { // restart of a peer opening to us
            if (r == null) r = createClientRemote(key, addr.getHostAddress(), port);
            else if (r.isClient()) {
                resetRecvQueue(r, -1);
                r.state = RmifInterface.OPEN;
            }
        }
        if (r == null) {
            if (func == RmifInterface.OPEN && info == 0) r = createClientRemote(key, addr.getHostAddress(), port);
            else {
                if (verbose) info("Rejecting unsolicited Packet func="+functionName(func)+" from "+key);
                return false;
            }
        }
        if (r == null) return false;
        linkBytes += len+packetOverhead;
        r.linkBytes += len+packetOverhead;
        if (debug) debug("recvPacket -> "+new Packet(buf, 0, len, false)+" from "+r);

        synchronized (r) {
            double currentTime = Time.current();
            if (func == RmifInterface.RECEIPT) {       // RECEIPT
                if (seq < 0) return false;
                Packet pkt = r.sendBuf[seq];
                synchronized (pkt) {
                    double latency = currentTime-pkt.time;
                    if (pkt.time > 0 && latency <= MAXLAT && retry == 0)
                        r.latency = (r.latency == 0) ? latency : r.latency*0.9+latency*0.1;
                    pkt.clear(0);
                }
                return false;
            }
            if (func == RmifInterface.LINKTEST) {      // TEST LINK
                testLinkPacket(r, info, buf, dlen);
                return false;
            }
            if (seq >= 0) {
                if (udp) sendReceipt(func, len);
                if ((func == RmifInterface.OPEN && info <= 0) || (func == RmifInterface.OPENED && info <= 0 && r.isOpening()))
                    resetRecvQueue(r, (seq-1) & 127);  // a fresh OPEN / OPENED restarts the sequence
                int next = (r.recvChk+1) & 127;
                int ahead = (seq-next) & 127;
                if (r.recvChk < 0) next = seq;
                else if (ahead != 0) {
                    if (ahead < 64) {                   // later packet: keep it until its turn
                        Packet pkt = r.recvBuf[seq];
                        if (pkt.time <= 0) {
                            pkt.initialize(buf, 0, len, currentTime, true);
                            r.recvQueue++;
                        }
                        if (r.recvQueue > r.getWindow()) checkRecvQueue(r, ahead);
                    }
                    return false;                       // else a repeat of one already processed
                }
                r.recvChk = seq;
                procPacket(buf, dlen, r);
                r.recvBuf[seq].clear(-currentTime);
                if (r.recvQueue > 0) checkRecvQueue(r, -1);
            }
            else {
                procPacket(buf, dlen, r);
            }
        }
        return true;
    }

    /** Processes the queued packets that are now in sequence. With skip > 0, up to skip missing
        packets are given up to reach the queued ones. */
    void checkRecvQueue(Remote r, int skip)
    {
        for (int k = 0; k < 128 && r.recvQueue > 0; k++) {
            int next = (r.recvChk+1) & 127;
            Packet pkt = r.recvBuf[next];
            if (pkt.time > 0) {
                r.recvChk = next;
                r.recvQueue--;
                byte[] b = pkt.buf;
                int len = pkt.len;
                pkt.clear(-Time.current());
                procPacket(b, len-8, r);
            }
            else if (skip > 0) {
                skip--;
                if (logfile != null) logfile.writeln("WARN: lost packet seq="+next+" from "+r);
                r.recvChk = next;
            }
            else break;
        }
    }

    /** Processes the function of a packet (data length len after the 8 byte header). */
    void procPacket(byte[] buf, int len, Remote r)
    {
        byte func = buf[0];
        byte info = buf[2];
        byte chanNum = info;
        double time = 0;
        try {
            if ((buf[1] & 0x10) != 0) time = Convert.unpackD(buf, 8);
            int doff = buf[7];
            if (doff < 0 || doff > len) {
                warning("Bad data offset "+doff+" for length "+len+" in packet from "+r);
                return;
            }
            len -= doff;
            doff += 8;
            double currentTime = Time.current();
            if (verbose || logfile != null) {
                int slen = (func >= RmifInterface.DHDR && func <= RmifInterface.DBUFD) ? 0 : len;
                String text = "RECV func="+functionName(func)+" seq="+buf[4]+" info="+info
                             +" data="+Convert.unpackS(buf, doff, slen)+" from "+r+" at "+Time.tag();
                if (verbose) info(text);
                if (logfile != null) logfile.writeln(text);
            }
            switch (func) {
                case RmifInterface.SET: case RmifInterface.GET: case RmifInterface.RET: case RmifInterface.ACK: {
                    Table tbl = readTable(buf, doff, len);
                    String msgname = functionName(func);
                    if (tbl.containsKey("MSGNAME")) {
                        msgname = tbl.getString("MSGNAME");
                        tbl.remove("MSGNAME");
                    }
                    handle(msgname, chanNum, tbl, r);
                    break;
                }
                case RmifInterface.OPEN:
                    if (chanNum <= 0) {                       // OPEN of the whole remote
                        r.client = true;
                        r.rep = buf[3];
                        r.state = RmifInterface.OPENED;
                        r.timePong = currentTime;
                        resetSendQueue(r);
                        sendPacket(RmifInterface.OPENED, 0, r, 0);
                        handle("OPEN", chanNum, r, owner);
                    }
                    else if (r.isOpened()) serveChannel(r, chanNum, new String(buf, doff, len));
                    else warning("Cannot open channel on closed remote "+r);
                    break;
                case RmifInterface.CLOSE:
                    if (chanNum <= 0) {                       // CLOSE of the whole remote
                        for (int ip = 1; ip <= nproperty; ip++) delMember(r, -1, ip);
                        for (Channel c : channelList()) if (c.r == r) { c.state = RmifInterface.CLOSED; c.closeFile(); }
                        boolean wasOpen = r.isOpened();
                        resetSendQueue(r);
                        r.state = RmifInterface.CLOSED;
                        if (wasOpen) handle("CLOSED", 0, r, owner);
                        if (r.isClient()) _fastRemotes.remove(createFastLookupKey(r.addr, r.port));
                    }
                    else {
                        for (int ip = 1; ip <= nproperty; ip++) delMember(r, chanNum, ip);
                        Channel c = servedChannels.get((int)chanNum);
                        if (c != null) { c.state = RmifInterface.CLOSED; c.closeFile(); }
                        sendPacket(RmifInterface.CLOSED, chanNum, r, 0);
                    }
                    break;
                case RmifInterface.PING:                      // PING
                    r.timePong = currentTime;
                    sendPacket(RmifInterface.PONG, chanNum, r, 1);
                    break;
                case RmifInterface.PONG:                      // PONG
                    r.timePong = currentTime;
                    if (r.isOpening() && !r.isClient()) openRemote(r);
                    break;
                case RmifInterface.DHDR: {                    // data file header
                    Channel chan = getChannel(chanNum);
                    if (chan == null) break;
                    if (len < DataFile.HEADER_SIZE) { warning("Short data file header of "+len+" bytes from "+r); break; }
                    if (chan.df != null && chan.df.isOpen) {
                        if (!reOpen) break;
                        chan.df.close();
                    }
                    byte[] db = new byte[DataFile.HEADER_SIZE];
                    System.arraycopy(buf, doff, db, 0, DataFile.HEADER_SIZE);
                    DataFile df = new DataFile();
                    df.init(ref, chan.name, db, 0);
                    df.open(2);
                    chan.df = df;
                    break;
                }
                case RmifInterface.DBUF: case RmifInterface.DBUFC: { // data buffer, DBUFC compressed
                    Channel chan = getChannel(chanNum);
                    if (chan == null || chan.df == null) {
                        warning("Got unsolicited DBUF "+chanNum+" from "+r);
                        break;
                    }
                    if (time > 0) chan.df.setTimeAt(time);
                    if (func == RmifInterface.DBUFC) {
                        int uclen = uncompress(buf, doff, len, uncbuf);
                        if (uclen > 0) chan.df.write(uncbuf, 0, uclen);
                    }
                    else chan.df.write(buf, doff, len);
                    break;
                }
                case RmifInterface.MODIFY:                    // MODIFY properties
                    procModify(readTable(buf, doff, len), r);
                    break;
                case RmifInterface.OPENED:                    // OPENED
                    if (chanNum == 0) {
                        if (r.isOpened()) break;
                        r.state = RmifInterface.OPENED;
                        r.rep = buf[3];
                        r.timePong = currentTime;
                        for (Channel c : channelList()) {
                            if (c.served) continue;
                            if ((c.flags & 1) != 0 || (c.r == r && c.state != RmifInterface.OPENED)) openChannel(c.number, r);
                        }
                        handle("OPENED", chanNum, r, owner);
                    }
                    else {
                        Channel c = getChannel(chanNum);
                        if (c != null) c.state = RmifInterface.OPENED;
                    }
                    break;
                case RmifInterface.CLOSED:                    // CLOSED
                    if (chanNum == 0) {
                        r.state = RmifInterface.CLOSED;
                        handle("CLOSED", chanNum, r, owner);
                    }
                    else if (chanNum > 0) closedChannel(chanNum, r);
                    break;
                case RmifInterface.GETPROP: {                 // property name, or their count
                    String string = Convert.l2s(nproperty);
                    if (chanNum > 0 && chanNum <= nproperty) string = getProperty(chanNum).name;
                    sendPacket(RmifInterface.RETPROP, chanNum, string.getBytes(), r, 0);
                    break;
                }
                case RmifInterface.RETPROP: {
                    String string = new String(buf, doff, len);
                    if (chanNum == 0) {
                        int nkeys = Math.min(Integer.parseInt(string.trim()), Byte.MAX_VALUE);
                        for (int i = 1; i <= nkeys; i++) sendPacket(RmifInterface.GETPROP, i, r, 0);
                    }
                    else handle("PROPERTY", chanNum, string, r);
                    break;
                }
                case RmifInterface.MFTP:
                    processMftpMessage(readTable(buf, doff, len), r);
                    break;
                default:
                    break;
            }
            if (r.state == RmifInterface.OPENED) r.timePong = currentTime;
        }
        catch (Exception err) {
            printStackTrace("Exception in procPacket from remote "+r, err);
            sendLinkProblemReport(r, "Exception in procPacket: "+err.getMessage(), new Packet(buf, 0, len+8));
        }
    }

    private Table readTable(byte[] buf, int doff, int len)
    {
        Table tbl = new Table();
        if (caseSensitive) tbl.setFlags(tbl.getFlagsInt() | 0x40);
        if (len > 0) tbl.fromBytes(buf, doff, len+doff);
        return tbl;
    }

    /** A file transfer request from a remote: posted as an MFTP message. */
    void processMftpMessage(Table tbl, Remote r)
    {
        handle("MFTP", 0, tbl, r);
    }

    /**
     * Posts a message to the message handler of this Rmif. A message from a remote is accepted
     * only if the Rmif has no "Q:" properties or has the property "Q:"+name.
     */
    void handle(String name, int info, Object data, Object from)
    {
        if (from instanceof Remote && !accepts(name)) {
            if (verbose) info("No property Q:"+name+", dropping message from "+from);
            return;
        }
        if (mh == null) {
            if (verbose) info("No message handler for "+name+" from "+from);
            return;
        }
        Message msg = new Message(name, info, data, mh, from);
        if (mh instanceof Command) ((Command)mh).queue.put(msg);
        else mh.processMessage(msg);
    }

    private boolean accepts(String name)
    {
        if (name.equals("OPEN") || name.equals("OPENED") || name.equals("CLOSED")
            || name.equals("PROPERTY") || name.equals("MODIFY")) return true;
        boolean anyQ = false;
        synchronized (properties) {
            for (Property p : properties) {
                if (!p.name.regionMatches(true, 0, "Q:", 0, 2)) continue;
                anyQ = true;
                if (p.name.substring(2).equalsIgnoreCase(name)) return true;
            }
        }
        return !anyQ;
    }

    //------------------------------------------------------------------------
    // Link test

    /** Tests the link to a remote with n unreliable packets; the remote's echo is reported. */
    public void testLink(Remote r, int n)
    {
        if (r == null) return;
        n = Math.max(1, Math.min(n, 128));
        sendPacket(RmifInterface.LINKTEST, -1, r, 1);
        for (int i = 0; i < n; i++) sendPacket(RmifInterface.LINKTEST, i, r, 1);
        sendPacket(RmifInterface.LINKTEST, -2, r, 1);
    }

    void testLinkPacket(Remote r, byte info, byte[] buf, int dlen)
    {
        if (info >= 0 && testLinkPkt < 128) testLinkBuf[testLinkPkt++] = info;
        else if (info == -1) testLinkPkt = 0;
        else if (info == -2) sendPacket(RmifInterface.LINKTEST, -3, java.util.Arrays.copyOf(testLinkBuf, testLinkPkt), r, 1);
        else if (info == -3) testLinkReport(r, dlen, buf, 8);
        else if (info == -4) testLinkReport(r, testLinkPkt, testLinkBuf, 0);
        else if (info <= -5) testLink(r, -buf[8]);
    }

    void testLinkReport(Remote r, int n, byte[] buf, int off)
    {
        int lost = 0;
        for (int i = 1; i < n; i++) lost += Math.max(0, buf[off+i]-buf[off+i-1]-1);
        info("TestLink "+r+": received="+n+" lost="+lost+" latency="+r.latency);
    }

    void sendLinkProblemReport(Remote r, String text, Packet p)
    {
        String msg = "Link problem "+((r == null) ? "" : "with "+r+" ")+": "+text
                    +((p == null) ? "" : " packet="+p.toStringShort());
        if (logfile != null) logfile.writeln("WARN: "+msg);
        warning(msg);
    }

    //------------------------------------------------------------------------
    // TCP

    private void acceptTcp()
    {
        ServerSocket ss = tsock;
        try { ss.setSoTimeout(1000); }
        catch (IOException e) { }
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                TcpLink l = new TcpLink(s, null);
                l.start();
            }
            catch (java.net.SocketTimeoutException e) {
                // The listener ends with the UDP socket, however this Rmif was closed.
                if (!isOpen()) {
                    try { ss.close(); } catch (IOException e2) { }
                    break;
                }
            }
            catch (IOException e) {
                if (ss.isClosed()) break;
            }
        }
    }

    private int sendTcp(Remote r, byte[] b)
    {
        String key = createFastLookupKey(r.addr, r.port);
        try {
            TcpLink l;
            synchronized (tcpLinks) {
                l = tcpLinks.get(key);
                if (l == null || l.closed) {
                    Socket s = new Socket(r.addr, r.port+1);
                    s.setTcpNoDelay(true);
                    l = new TcpLink(s, key);
                    tcpLinks.put(key, l);
                    l.start();
                }
            }
            l.send(b);
            linkBytes += b.length+packetOverhead;
            r.linkBytes += b.length+packetOverhead;
            return b.length;
        }
        catch (IOException e) {
            warning("TCP send to "+r+" failed: "+e.getMessage());
            TcpLink l = tcpLinks.remove(key);
            if (l != null) l.close();
            return -1;
        }
    }

    /** A TCP connection: frames of [length][sender's RMIF port][packet]. */
    private class TcpLink implements Runnable
    {
        final Socket        s;
        final String        key;
        DataOutputStream    out;
        volatile boolean    closed;

        TcpLink(Socket s, String key) throws IOException
        {
            this.s = s;
            this.key = key;
            out = new DataOutputStream(s.getOutputStream());
        }

        void start()
        {
            Thread t = new Thread(this, "RMIF-TCP-"+s.getPort());
            t.setDaemon(true);
            t.start();
        }

        synchronized void send(byte[] b) throws IOException
        {
            out.writeInt(b.length);
            out.writeInt(port);
            out.write(b);
            out.flush();
        }

        public void run()
        {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (!closed) {
                    int len = in.readInt();
                    int from = in.readInt();
                    if (len < 8 || len > 1<<24) break;
                    byte[] b = new byte[len];
                    in.readFully(b);
                    recvPacket(b, len, s.getInetAddress(), from, false);
                }
            }
            catch (IOException e) { }
            close();
        }

        void close()
        {
            closed = true;
            try { s.close(); } catch (IOException e) { }
            if (key != null) tcpLinks.remove(key);
        }
    }

    //------------------------------------------------------------------------
    // Logging

    /** Name of a function code (also for the function-like info values). */
    public static String functionName(byte func)
    {
        int i = func-RmifInterface.SET;
        return (i >= 0 && i < FUNCS.length) ? FUNCS[i] : Integer.toString(func);
    }

    void info(String text)
    {
        if (M != null) M.info("RMIF: "+text);
        else Shell.info("RMIF: "+text);
    }

    void warning(String text)
    {
        if (M != null) M.warning("RMIF: "+text);
        else Shell.warning("RMIF: "+text);
    }

    void error(String text)
    {
        if (logfile != null) logfile.writeln("ERROR: "+text);
        warning(text);
    }

    void debug(String text)
    {
        info("[DEBUG] "+text);
    }

    void printStackTrace(String text, Throwable t)
    {
        if (M != null) M.printStackTrace(text, t);
        else Shell.printStackTrace(text, t);
    }

    //------------------------------------------------------------------------
    // Keyable

    public String[] getKeys()
    {
        return new String[] { "PORT", "VERBOSE", "REOPEN", "CASESENSITIVE", "TIMEOUT", "TIMEPING",
                              "TIMERETRY", "TIMECLOSEOUT", "WINDOW", "LINKBYTES", "REMOTES",
                              "CHANNELS", "PROPERTIES" };
    }

    public Object getKey(String key)
    {
        key = key.toUpperCase();
        if (key.equals("PORT"))          return port;
        if (key.equals("VERBOSE"))       return verbose;
        if (key.equals("REOPEN"))        return reOpen;
        if (key.equals("CASESENSITIVE")) return caseSensitive;
        if (key.equals("TIMEOUT"))       return timeOut;
        if (key.equals("TIMEPING"))      return timePing;
        if (key.equals("TIMERETRY"))     return timeRetry;
        if (key.equals("TIMECLOSEOUT"))  return timeCloseOut;
        if (key.equals("WINDOW"))        return window;
        if (key.equals("LINKBYTES"))     return linkBytes;
        if (key.equals("REMOTES"))       return getRemotes();
        if (key.equals("CHANNELS"))      return getChannels();
        if (key.equals("PROPERTIES"))    return getProperties();
        if (key.startsWith("PROP."))     return getPropertyValue(key.substring(5));
        return null;
    }

    public Object setKey(String key, Object value)
    {
        key = key.toUpperCase();
        if      (key.equals("VERBOSE"))       verbose = toBool(value);
        else if (key.equals("REOPEN"))        reOpen = toBool(value);
        else if (key.equals("CASESENSITIVE")) caseSensitive = toBool(value);
        else if (key.equals("TIMEOUT"))       timeOut = Convert.o2d(value);
        else if (key.equals("TIMEPING"))      timePing = Convert.o2d(value);
        else if (key.equals("TIMERETRY"))     timeRetry = Convert.o2d(value);
        else if (key.equals("TIMECLOSEOUT"))  timeCloseOut = Convert.o2d(value);
        else if (key.equals("WINDOW"))        window = Math.max(1, Math.min(100, Convert.o2l(value)));
        else if (key.startsWith("PROP.")) {
            int ip = addProperty(key.substring(5));
            getProperty(ip).value = value;
        }
        else return null;
        return value;
    }

    private static boolean toBool(Object value)
    {
        if (value instanceof Boolean) return (Boolean)value;
        if (value instanceof Number) return ((Number)value).doubleValue() != 0;
        String s = (value == null) ? "" : value.toString().trim().toUpperCase();
        return s.equals("TRUE") || s.equals("T") || s.equals("ON") || s.equals("YES") || s.equals("1");
    }

    public String toString()
    {
        return "Rmif[port="+port+" remotes="+_fastRemotes.size()+" channels="+channels.size()
              +" properties="+nproperty+"]";
    }

    //========================================================================
    // Nested classes

    /** The address of a remote (host and port). */
    public static class RemoteAddress
    {
        public String   host;
        public int      port;

        public RemoteAddress(String host, int port)
        {
            this.host = host;
            this.port = port;
        }

        public String toString() { return host+":"+port; }
    }

    /** One peer Rmif linked to this one. */
    public static class Remote implements MessageHandler, Keyable
    {
        public Rmif             rmif;
        public MessageHandler   mh;
        public String           id;
        public String           host = "localhost";
        public int              port;
        public InetAddress      addr;
        public Remote           next;

        int         state = RmifInterface.CLOSED;
        byte        rep;
        boolean     client;
        int         recvChk = -1;
        int         recvQueue;
        int         sendSeq;
        int         window;
        double      timePong;
        double      timeLast;
        double      timeRetry;
        double      latency;
        long        linkBytes;
        Packet[]    sendBuf = new Packet[128];
        Packet[]    recvBuf = new Packet[128];

        public Remote(Rmif rmif)
        {
            this.rmif = rmif;
            this.window = (rmif == null) ? 32 : rmif.window;
            this.timeRetry = (rmif == null) ? 0.25 : rmif.timeRetry;
            for (int i = 0; i < 128; i++) {
                sendBuf[i] = new Packet();
                recvBuf[i] = new Packet();
            }
        }

        public boolean isOpened()   { return state == RmifInterface.OPENED; }
        public boolean isOpening()  { return state == RmifInterface.OPEN; }
        public boolean isClosed()   { return state == RmifInterface.CLOSED; }
        public boolean isClient()   { return client; }
        public int getState()       { return state; }
        public int getWindow()      { return window; }
        public String getStateName(){ return functionName((byte)state); }

        public void setID(String id)
        {
            if (rmif != null && rmif.M != null && this.id != null && rmif.M.registry.get(this.id) == this)
                rmif.M.registry.remove(this.id);
            this.id = id;
            if (rmif != null && rmif.M != null && id != null) rmif.M.registry.put(id, this);
        }

        /** The tag of the remote: its ID, or host:port. */
        public String getTag()
        {
            return (id != null && id.length() > 0) ? id : host+":"+port;
        }

        /** Sends the message over the link (through the owner of the Rmif when it handles
            messages, with this remote as the message's destination). */
        public int processMessage(Message msg)
        {
            if (mh != null && rmif != null && mh != rmif.mh) {
                msg.to = this;
                return mh.processMessage(msg);
            }
            return (rmif == null) ? -1 : rmif.sendMessage(msg, this);
        }

        public String[] getKeys()
        {
            return new String[] { "ID", "HOST", "PORT", "STATE", "CLIENT", "LATENCY", "WINDOW",
                                  "TIMERETRY", "LINKBYTES" };
        }

        public Object getKey(String key)
        {
            key = key.toUpperCase();
            if (key.equals("ID"))        return id;
            if (key.equals("HOST"))      return host;
            if (key.equals("PORT"))      return port;
            if (key.equals("STATE"))     return getStateName();
            if (key.equals("CLIENT"))    return client;
            if (key.equals("LATENCY"))   return latency;
            if (key.equals("WINDOW"))    return window;
            if (key.equals("TIMERETRY")) return timeRetry;
            if (key.equals("LINKBYTES")) return linkBytes;
            return null;
        }

        public Object setKey(String key, Object value)
        {
            key = key.toUpperCase();
            if      (key.equals("ID") || key.equals("NAME")) id = (value == null) ? null : value.toString();
            else if (key.equals("HOST") || key.equals("ADDR")) host = value.toString();
            else if (key.equals("PORT"))      port = Convert.o2l(value);
            else if (key.equals("WINDOW"))    window = Math.max(1, Math.min(100, Convert.o2l(value)));
            else if (key.equals("TIMERETRY")) timeRetry = Convert.o2d(value);
            else return null;
            return value;
        }

        public String toString()
        {
            return "Remote["+getTag()+" "+((addr == null) ? host : addr.getHostAddress())+":"+port
                  +" "+getStateName()+(client ? " client" : "")+"]";
        }
    }

    /** A packet kept in a send or receive slot. time is the send / arrival time while kept,
        minus the processing time once handled, 0 when free. */
    public static class Packet
    {
        byte[]  buf;
        int     len;
        double  time;
        int     retry;

        public Packet() { }

        public Packet(byte[] b, int off, int len)
        {
            this(b, off, len, true);
        }

        public Packet(byte[] b, int off, int len, boolean copy)
        {
            initialize(b, off, len, 0, copy);
        }

        void initialize(byte[] b, int off, int len, double time, boolean copy)
        {
            if (copy || off != 0) {
                buf = new byte[len];
                System.arraycopy(b, off, buf, 0, len);
            }
            else buf = b;
            this.len = len;
            this.time = time;
            this.retry = (len > 5) ? buf[5] : 0;
        }

        void clear(double time)
        {
            this.time = time;
            this.retry = 0;
            if (time <= 0) buf = null;
        }

        public String toStringShort()
        {
            if (buf == null || len < 8) return "Packet[empty]";
            return "Packet[func="+functionName(buf[0])+" info="+buf[2]+" seq="+buf[4]+" try="+buf[5]
                  +" len="+len+"]";
        }

        public String toString()
        {
            if (buf == null || len < 8) return "Packet[empty]";
            int slen = (buf[0] >= RmifInterface.DHDR && buf[0] <= RmifInterface.DBUFD) ? 0 : len-8;
            return toStringShort()+" time="+time+" data="+new String(buf, 8, Math.max(0, Math.min(slen, 80)));
        }
    }

    /** A data channel: pipe "name" of the remote copied into the pipe "name" here (or, when
        served, the local one sent to the remote). flags: 1 any remote, 2 own thread, 4 compress. */
    public static class Channel
    {
        public int      number;
        public String   name;
        public Remote   r;
        public DataFile df;
        public int      state = RmifInterface.ADDR;
        public int      flags;
        boolean         served;

        public Channel(int number, String name, Remote r)
        {
            this.number = number;
            this.name = name;
            this.r = r;
        }

        void closeFile()
        {
            DataFile f = df;
            df = null;
            if (f != null) {
                try { f.close(); }
                catch (Exception e) { }
            }
        }

        public String toString()
        {
            return "Channel["+number+" "+name+" "+functionName((byte)state)+(served ? " served" : "")+"]";
        }
    }

    /** A property of this Rmif: a name, a value and the remotes that are members of it. */
    static class Property
    {
        String          name;
        Object          value;
        List<Member>    members = new ArrayList<Member>();

        Property(String name) { this.name = name; }

        public String toString() { return name+((value == null) ? "" : "="+value)+" members="+members.size(); }
    }

    static class Member
    {
        Remote  r;
        int     chan;

        Member(Remote r, int chan) { this.r = r; this.chan = chan; }
    }

    /** Reads the packets of the UDP socket until stopped. */
    class PacketReader implements Runnable
    {
        Rmif                rmif;
        volatile boolean    abort;

        public PacketReader(Rmif rmif)
        {
            this.rmif = rmif;
        }

        public void run()
        {
            while (!abort) {
                rmif.recvPacket();
                if (!rmif.isOpen()) break;
            }
        }

        public void stop()          { abort = true; }
        public boolean isAborted()  { return abort; }
    }
}
