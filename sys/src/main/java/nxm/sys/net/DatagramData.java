/*
 * Receives UDP datagrams on a unicast or multicast socket and hands the caller only the payload,
 * after removing RTP or SAP framing. Each read call does one receive and then parses an RTP
 * header, a SAP header or nothing, depending on the flags. RTP parsing can track sequence gaps,
 * dispatch RTCP blocks, verify an HMAC sub-header and extract ICE or SDDS time headers. Header
 * results stay in instance fields (sequence numbers, times, the last ICEPacket) that the getters
 * expose until the next read, and registered callbacks fire from inside read. The payload can then
 * be decrypted and/or inflated before it is copied out; host, port, all-hosts and timeout only
 * take effect at the next open.
 */
package nxm.sys.net;

import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nxm.sys.lib.Convert;
import nxm.sys.lib.ICEPacket;
import nxm.sys.lib.Shell;

/**
 * Parsing reuses instance fields and the single receive buffer, so overlapping read calls on one
 * instance would overwrite each other's state.
 */
@Deprecated
public class DatagramData
{
  //callback function
  public interface RTCPCallBack
  {
    /**
     * Each method gets one RTCP block from parseRTCP, copied into a new array that holds the
     * block's declared length including its 4-byte header; this one receives type 0xC8 blocks.
     */
    public void RTCP_SR(byte[] sr);

    public void RTCP_RR(byte[] rr);

    public void RTCP_SDES(byte[] sdes);

    /**
     * Gets the reason text decoded as US-ASCII from after the block's source list, or "DONE" when
     * the block has no room for one.
     */
    public void RTCP_BYE(String reason);

    /**
     * Always called with the name "APP" for type 0xCC blocks; the name is not read from the
     * packet.
     */
    public void RTCP_APP(String name, byte[] app);

    /**
     * Receives every block whose type is not handled by the methods above.
     */
    public void RTCP_Other(byte type, byte[] data);

  }

  public interface SDDSTimeDataCallBack
  {
    /**
     * Called from read for SDDS headers whose time-valid bits are set; etime is whole seconds plus
     * 250-picosecond tics converted to seconds.
     */
    public void dgramTime(double etime);

  }

  public interface IceTimeFloatDataCallBack
  {
    /**
     * Used only when no IceTimeCallBack is registered; the four floats come from ICE header
     * offsets 48, 52, 56 and 60.
     */
    public void dgramTimeFloatData(double etime, float fp1, float fp2, float fp3, float fp4);

  }

  public interface IceTimeCallBack
  {
    /**
     * dp1 is read from ICE header offset 48 and dp2 from offset 56, but they are passed as (etime,
     * dp2, dp1).
     */
    public void dgramTime(double etime, double dp2, double dp1);

  }

  //members
  private int timeOut = 200;
  private boolean verbose = false;
  private boolean packetDebug = false;
  private boolean packetDataDebug = false;
  /**
   * Set in open from the resolved host; close and leave use it to decide whether to leave the
   * multicast group.
   */
  private boolean multicast = false;
  /**
   * When true, read parses an RTP header; when false, the sap flag chooses between SAP parsing and
   * raw pass-through.
   */
  private boolean rtp = true;
  private boolean checkhdr = false;
  private boolean sap = false;
  /**
   * Enables sequence tracking: duplicates and out-of-order packets are dropped and gaps are
   * counted in fillnum.
   */
  private boolean fill = false;
  /**
   * Binds to the port on all local addresses, with no host lookup and no multicast join.
   */
  private boolean alladdr = false;
  private boolean isOpen = false;
  /**
   * Stops the "Null Socket" message from printing on every read after the first.
   */
  private boolean socketerror = false;
  /**
   * Makes read put the 64-byte ICE header in front of the payload in the caller's buffer.
   */
  private boolean icehdrinpipe = false;
  /**
   * Makes read parse ICE time fields and lastICE even when no time callback is registered.
   */
  private boolean geticedata = false;
  private String host = new String("127.0.0.1");
  private int port = 18800;

  /**
   * Values of the 16-bit type field at the start of an RTP header extension, or of each sub-block
   * inside a compound extension.
   */
  public static final int COMPOUND_PACKET = 0xFF;
  public static final int ICE1_PACKET = 0x1;
  public static final int ICE2_PACKET = 0x8;
  public static final int ICE3_PACKET = 0x10;
  public static final int SDDS_PACKET = 0x11;
  public static final int XSTREAM_PACKET = 0x4;
  
  public static final int MAC_PACKET = 0x12; // message authentication code
  private String osname = System.getProperty("os.name").toUpperCase();
  /**
   * On Windows a multicast socket is bound to the port only; elsewhere it is bound to the group
   * address and port.
   */
  private boolean windows = osname.startsWith("WINDOWS");
  /**
   * Defaults to dropping RTCP packets, so read returns 0 for them.
   */
  private boolean ignore_rtcp = true;

  /**
   * wsec, fsec and tcoff come from ICE header offsets 32, 40 and 24; dp1 and dp2 from offsets 48
   * and 56.
   */
  private double wsec, fsec, tcoff, dp1, dp2;
  private float fp1, fp2, fp3, fp4;
  /**
   * Format, element size and bytes-per-atom of the last parsed ICE header, exposed by getFormat,
   * getSize and getBPA.
   */
  String ifrmt = "";
  int isize = 0;
  int ibpa = 0;
  ICEPacket lastICE = null;

  /**
   * Default receive buffer size in bytes.
   */
  private static final int MAXPKTBUF = 32768;
  /**
   * Static and read when each instance's buf is initialised, so changing it only affects instances
   * created later; the debug scratch buffers also use it.
   */
  private static int pktBufferSize = MAXPKTBUF;

  // socket and packet state
  private InetAddress addr;
  private DatagramSocket dsock;
  private MulticastSocket msock;
  /**
   * Scratch values reused by read and parseRTCP; offset and len keep the last payload position and
   * length, which the byte[] read overloads rely on.
   */
  private int len, offset, ci, boff, ccs, extendflag, xtype, xlen, sublen, temp, ipver, state, encrypt, compress, authlen, datapos, pos, i;
  /**
   * -1 means nothing seen since open. lastseq is the last accepted sequence and llseq the one
   * before it; lasthdr and llhdr do the same for packets that carry an ICE or SDDS header.
   */
  private int lastseq = -1, llseq = -1, seq = -1, hi, lo, fillnum = 0, lasthdr = -1, llhdr = -1, timepacktype = -1, timepackpos = 0, timepacklen = 0, complen = 0;
  /**
   * RTP payload type to accept; any negative value disables filtering.
   */
  private int rtpfiltertype = -1;
  /**
   * 0 disables automatic sequence reset; see setAutoSeqResetMAX.
   */
  private int seqreset = 0;

  private IceTimeCallBack timeCB = null;
  private IceTimeFloatDataCallBack timeDCB = null;
  private SDDSTimeDataCallBack timeSCB = null;
  private RTCPCallBack rtcpCB = null;

  /**
   * packetStart is the offset in buf of the current extension sub-block; PacketPos is the offset
   * of the ICE or SDDS header, or -1 when the packet has none.
   */
  private int packetStart = 0;
  private int PacketPos = -1;

  /*
     COMPOUND_PACKET                 = 0xFF
     ICE1_PACKET                     = 0x1
     ICE2_PACKET                     = 0x8
     ICE3_PACKET                     = 0x10
     SDDS_PACKET                     = 0x11
     XSTREAM_PACKET                  = 0x4
     MAC_PACKET                      = 0x12
   */
  private Inflater decompressor = null;
  /**
   * A non-null cipher means read decrypts the payload; setEncrypt initialises it in decrypt mode.
   */
  private Cipher cipher = null;
  private Key cipherkey = null;
  private PBEKeySpec pbeKeySpec = null;
  private AlgorithmParameterSpec pbeParamSpec = null;
  private String ciphertype = "PBEWithSHA1AndDESede";

  private Mac mac = null;
  /**
   * Iteration count used for password-based key derivation in setEncrypt.
   */
  private int ITERATIONS = 1000;
  private SecretKeySpec signingkey = null;
  private String hmactype = "HmacSHA1";
  /**
   * signature holds the computed HMAC and bufholder the received one; both are 20 bytes, the
   * HmacSHA1 output length.
   */
  private byte signature[] = new byte[20];
  /**
   * Written over the signature bytes in buf before the HMAC is computed, so the digest covers the
   * packet with these placeholder bytes in place of the signature itself.
   */
  private byte fakesignature[] = "00000000000000000000".getBytes();
  private byte bufholder[] = new byte[20];
  private boolean sigpass;
  /**
   * Holds the 8 time-tag bytes of an SDDS header, byte-swapped before unpacking.
   */
  private byte tcbuf[] = new byte[8];
  /**
   * SDDS time tics per second, so one tic is 2.5e-10 s.
   */
  private static final long ticsPerSecond = 4000000000L;
  long tics;
  long lwsec, lfsec;

  /**
   * Single receive buffer that dpacki wraps, so receive writes straight into it; its contents stay
   * until the next read, which getType and the byte[] read overloads rely on.
   */
  private byte[] buf = new byte[pktBufferSize];
  private byte[] rtcpbuf;

  private DatagramPacket dpacki = new DatagramPacket(buf, buf.length);

  public DatagramData()
  {
  }

  /**
   * Stores host and port only; no socket exists until open.
   */
  public DatagramData(String phost, int pport)
  {
    host = phost;
    port = pport;
  }

  //call back registor the instance(s)
  public void registerTimeCB(IceTimeCallBack cb)
  {
    // Only one callback of each kind is held: registering replaces the previous one and null
    // disables it. In read, a time callback takes priority over the float-data callback.
    timeCB = cb;
  }

  public void registerTimeFloatDataCB(IceTimeFloatDataCallBack cb)
  {
    timeDCB = cb;
  }

  public void registerSDDSTimeDataCB(SDDSTimeDataCallBack cb)
  {
    timeSCB = cb;
  }

  public void registerRTCPCB(RTCPCallBack cb)
  {
    rtcpCB = cb;
  }

  //time out
  public int getTimeOut()
  {
    return timeOut;
  }

  /**
   * Takes effect at the next open, which applies it to the new socket.
   */
  public void setTimeOut(int ptimeout)
  {
    timeOut = ptimeout;
    if (verbose)
      System.out.println("DatagramData: setting TimeOut " + ptimeout);

  }

  //verbose output
  public boolean getVerbose()
  {
    return verbose;
  }

  public void setVerbose(boolean pverbose)
  {
    verbose = pverbose;
    if (verbose)
      System.out.println("DatagramData: setting Verbose " + pverbose);

  }

  public boolean getPacketDebug()
  {
    return packetDebug;
  }

  public void setPacketDebug(boolean ppacketDebug)
  {
    packetDebug = ppacketDebug;
    if (verbose)
      System.out.println("DatagramData: setting PacketDebug " + ppacketDebug);

  }

  public boolean getPacketDataDebug()
  {
    return packetDataDebug;
  }

  public void setPacketDataDebug(boolean ppacketDataDebug)
  {
    packetDataDebug = ppacketDataDebug;
    if (verbose)
      System.out.println("DatagramData: setting PacketDataDebug " + ppacketDataDebug);

  }

  //host and port to listen
  public String getHost()
  {
    return host;
  }

  /**
   * Used at the next open; null is accepted only when all-hosts mode is on.
   */
  public void setHost(String phost)
  {
    host = phost;
    if (verbose)
      System.out.println("DatagramData: setting host " + phost);

  }

  public int getPort()
  {
    return port;
  }

  public void setPort(int pport)
  {
    port = pport;
    if (verbose)
      System.out.println("DatagramData: setting port " + pport);

  }

  //flag to indicate RTP protocol or not
  public boolean getRTP()
  {
    return rtp;
  }

  public void setRTP(boolean prtp)
  {
    rtp = prtp;
    if (verbose)
      System.out.println("DatagramData: setting RTP " + prtp);

  }

  public int getRTPFilter()
  {
    return rtpfiltertype;
  }

  /**
   * Compared with the payload type in the low 7 bits of byte 1; non-matching packets make read
   * return 0.
   */
  public void setRTPFilter(int ptype)
  {
    rtpfiltertype = ptype;
    if (verbose)
      System.out.println("DatagramData: setting RTP Filter to handle only " + ptype);

  }

  public boolean getRTCPIgnore()
  {
    return ignore_rtcp;
  }

  /**
   * When false and an RTCP callback is registered, RTCP packets are parsed and read returns 0.
   * With no callback, RTCP bytes go on through RTP parsing.
   */
  public void setRTCPIgnore(boolean pri)
  {
    ignore_rtcp = pri;
    if (verbose)
      System.out.println("DatagramData: setting RTCP Ignore " + pri);

  }

  //flag for seq to march in order
  public boolean getFill()
  {
    return fill;
  }

  /**
   * Turning this on does not reset lastseq, so the first gap is measured from whatever value
   * lastseq holds.
   */
  public void setFill(boolean pfill)
  {
    fill = pfill;
    if (verbose)
      System.out.println("DatagramData: setting fill " + fill);

  }

  // flag for sap protocol or not 
  public boolean getSAP()
  {
    return sap;
  }

  /**
   * true replaces host and port with the SAP multicast group and port; false leaves them
   * unchanged. Either way, open must be called to use them.
   */
  public void setSAP(boolean psap)
  {
    sap = psap;
    if (sap == true)
    {
      this.host = "224.2.127.254";
      this.port = 9875;
    }
    if (verbose)
      System.out.println("DatagramData: setting sap " + sap + ".host=" + host + ".port=" + port);

  }

  //flag for check header
  public boolean getCheck()
  {
    return checkhdr;
  }

  public void setCheck(boolean pcheck)
  {
    checkhdr = pcheck;
    if (verbose)
      System.out.println("DatagramData: setting check " + checkhdr);

  }

  public boolean getIceHdrInPipe()
  {
    return icehdrinpipe;
  }

  /**
   * Has an effect only for packets where read found an ICE header with sync fields (PacketPos
   * set).
   */
  public void setIceHdrInPipe(boolean parm)
  {
    icehdrinpipe = parm;
    if (verbose)
      System.out.println("DatagramData: setting ice hdr in pipe " + icehdrinpipe);

  }

  //auto seq reset positive number. allows seq to be low but not more than N than max seq.
  public void setAutoSeqResetMAX(int srm)
  {
    // Negative values are stored as their magnitude. Example with 100: lastseq 5000 and an
    // arriving 4800 differ by 200, which is over 100, so lastseq becomes 4800 and that packet is
    // still dropped, letting 4801 onward be accepted.
    seqreset = srm;
    if (seqreset < 0)
      seqreset = -seqreset;
  }

  public int getAutoSeqResetMAX()
  {
    return seqreset;
  }

  //get/set GetIceData Flag to enable reading ICE Data regardless of a call back 
  public boolean getIceData()
  {
    return geticedata;
  }

  /**
   * Lets getICE, getFormat and the time getters update for every ICE header, without a callback.
   */
  public void setIceData(boolean parm)
  {
    geticedata = parm;
    if (verbose)
      System.out.println("DatagramData: setting icedata available " + geticedata);

  }

  // set buffer size for packets
  public static int getPktBufferSize()
  {
    return pktBufferSize;
  }

  /**
   * Static: affects only instances created after the call.
   */
  public static void setPktBufferSize(int pktBufferSize)
  {
    DatagramData.pktBufferSize = pktBufferSize;
  }

  //decompressor
  public boolean getDecompress()
  {
    if (decompressor != null)
      return true;

    return false;
  }

  /**
   * A fresh Inflater is created each time this is enabled; read resets it after every packet so
   * each datagram is inflated independently.
   */
  public void setDecompress(boolean pdecompress)
  {
    if (pdecompress)
      decompressor = new Inflater();
    else
      decompressor = null;

    if (verbose)
      System.out.println("DatagramData: setting decompress " + pdecompress + "," + decompressor);

  }

  //Mac cipher
  public boolean getMac()
  {
    if (mac != null)
      return true;

    return false;
  }

  public void setMac(int dpmac, String key)
  {
    // A value of 1 disables the check and any other value enables it.
    if (dpmac == 1)
      setMac(false, key);
    else
      setMac(true, key);

  }

  /**
   * The key bytes use the platform default charset. If setup fails, the stack trace is printed and
   * mac stays null, so read skips signature checks.
   */
  public void setMac(boolean pmac, String key)
  {
    if (verbose)
      System.out.println("DatagramData: setting mac " + pmac);

    if (pmac == false)
    {
      mac = null;
      return;
    }
    try
    {
      mac = Mac.getInstance(this.hmactype);
      signingkey = new SecretKeySpec(key.getBytes(), this.hmactype);
      mac.init(signingkey);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      mac = null;
    }
  }

  //Encryption cipher
  public boolean getEncrypt()
  {
    if (cipher != null)
      return true;

    return false;
  }

  public void setEncrypt(int dpcipher, String key, String salt)
  {
    // A value of 1 disables decryption and any other value enables it.
    if (dpcipher == 1)
      setEncrypt(false, key, salt);
    else
      setEncrypt(true, key, salt);

  }

  /**
   * Derives a key from the password and salt with ITERATIONS rounds. Each packet is decrypted with
   * doFinal, which returns the cipher to its initialised state for the next packet. On failure the
   * cipher is left null and payloads pass through undecrypted.
   */
  public void setEncrypt(boolean pcipher, String key, String salt)
  {
    if (verbose)
      System.out.println("DatagramData: setting cipher " + pcipher);

    if (pcipher == false)
    {
      cipher = null;
      return;
    }
    try
    {
      if (verbose)
        System.out.println("DatagramData: setEncrypt");

      pbeParamSpec = new PBEParameterSpec(salt.getBytes(), ITERATIONS);
      pbeKeySpec = new PBEKeySpec(key.toCharArray());
      cipherkey = SecretKeyFactory.getInstance(this.ciphertype).generateSecret(pbeKeySpec);

      cipher = Cipher.getInstance(cipherkey.getAlgorithm());
      cipher.init(Cipher.DECRYPT_MODE, cipherkey, pbeParamSpec);

      if (verbose)
        System.out.println("DatagramData: Done setEncrypt");

    }
    catch (Exception e)
    {
      e.printStackTrace();
      cipher = null;
    }
  }

  /**
   * Number of packets missing before the current one, recomputed by read when fill is on; 0
   * otherwise.
   */
  public int getFillNum()
  {
    return fillnum;
  }

  /**
   * Sequence of the header-bearing packet before the current one.
   */
  public int getLastHdrSeq()
  {
    return llhdr;
  }

  public int getCurHdrSeq()
  {
    return lasthdr;
  }

  public int getSeq()
  {
    return seq;
  }

  /**
   * Returns llseq, the sequence accepted before the current packet, not lastseq.
   */
  public int getLastSeq()
  {
    return llseq;
  }

  /**
   * Sets the baseline that the next packet's sequence is compared with when fill is on.
   */
  public void setLastSeq(int pseq)
  {
    lastseq = pseq;
  }

  //time values from the last ICE header
  public double getICETime()
  {
    // Whole plus fractional seconds from the last ICE header read while time parsing was active.
    return wsec + fsec;
  }

  public double getWSEC()
  {
    return wsec;
  }

  public double getFSEC()
  {
    return fsec;
  }

  /**
   * Example: wsec 100, fsec 0.5, tcoff 10 and xdelta 0.01 give 100.5 - 0.1 = 100.4.
   */
  public double getICETimeTCOFF(double xdelta)
  {
    return wsec + fsec - tcoff * xdelta;
  }

  public double getDU1()
  {
    // Returns 0.0 until an ICE header has been parsed since the instance was created.
    if (lastICE == null)
      return 0.0;

    return lastICE.getUserDataD(0);
  }

  public double getDU2()
  {
    if (lastICE == null)
      return 0.0;

    return lastICE.getUserDataD(1);
  }

  public double getFU1()
  {
    if (lastICE == null)
      return 0.0;

    return lastICE.getUserDataF(0);
  }

  public double getFU2()
  {
    if (lastICE == null)
      return 0.0;

    return lastICE.getUserDataF(1);
  }

  public double getFU3()
  {
    if (lastICE == null)
      return 0.0;

    return lastICE.getUserDataF(2);
  }

  public double getFU4()
  {
    if (lastICE == null)
      return 0.0;

    return lastICE.getUserDataF(3);
  }

  // true when the current packet carried an ICE/SDDS header
  public boolean isIceHdrPacket()
  {
    // seq is only updated when fill is on; in that mode lasthdr copies seq whenever a header is
    // parsed.
    return seq == lasthdr;
  }

  public ICEPacket getICE()
  {
    return lastICE;
  }

  public String getFormat()
  {
    return ifrmt;
  }

  public int getSize()
  {
    return isize;
  }

  public int getBPA()
  {
    return ibpa;
  }

  /**
   * Bytes-per-atom times element size from the last ICE header.
   */
  public int getBytes()
  {
    return ibpa * isize;
  }

  public void setAllHosts(boolean palladdr)
  {
    // Takes effect at the next open.
    alladdr = palladdr;
    if (verbose)
      System.out.println("DatagramData: setting ALL hosts " + alladdr + ".port=" + port);

  }

  public boolean getAllHosts()
  {
    return alladdr;
  }

  public boolean isOpen()
  {
    return isOpen;
  }

  public int getType()
  {
    // Payload type of the last received datagram; only meaningful for RTP.
    return buf[1] & 0x007F;
  }

  public boolean open(String phost, int pport)
  {
    this.host = phost;
    this.port = pport;
    return open();
  }

  /**
   * Clears sequence and header tracking first, so gap detection restarts after each open.
   */
  public boolean open()
  {
    isOpen = false;
    socketerror = false;
    lastseq = -1;
    llseq = -1;
    seq = -1;
    lasthdr = -1;
    llhdr = -1;
    fillnum = 0;

    // A null host is only allowed in all-hosts mode, which needs no address.
    if (host == null && !alladdr)
    {
      System.err.println("DatagramData: No Host to open");
      return isOpen;
    }
    // prepare the socket and the packet
    try
    {
      if (alladdr)
        multicast = false;
      else
      {
        // Name resolution failures go to the outer catch and return false.
        addr = InetAddress.getByName(host);
        multicast = addr.isMulticastAddress();
      }

      if (verbose)
      {
        System.out.println("DatagramData: HOST:" + host + ". PORT:" + port);
        if (multicast)
          System.out.println("DatagramData: Multicast");

      }
      try
      {
        if (multicast)
        {
          if (windows)
            msock = new MulticastSocket(port);
          else
            msock = new MulticastSocket(new InetSocketAddress(host, port));
          // Joins the group so the socket receives traffic sent to the multicast address.
          msock.joinGroup(addr);
          dsock = msock;
        }
        else
        {
          if (alladdr)
            dsock = new DatagramSocket(port);
          else
            dsock = new DatagramSocket(port, addr);
        }
        // Without this, receive would block indefinitely and read could not return 0 on a timeout.
        dsock.setSoTimeout(timeOut);
        if (verbose)
          System.out.println("DatagramData: Connected to Socket. Host:" + host + ". Port:" + port);

      }
      catch (Exception e)
      {
        System.err.println("DatagramData: Open Error: " + e + ". For IP=" + host + ". Port=" + port);
        // This BindException message gets an extra hint about forcing the IPv4 stack.
        if (e instanceof BindException && "Cannot assign requested address".equals(e.getMessage()))
        {
          System.err.println("DatagramData: On RHEL4+ (system with dual IPv4 and IPv6 stacks), try defining\n" + "              java.net.preferIPv4Stack=true system property to use IPv4 stack.");
        }
        e.printStackTrace();
        return isOpen;
      }
    }
    catch (Exception e)
    {
      System.err.println("DatagramData: Problem with stream address:" + host + ":" + port + " ->" + e);
      e.printStackTrace();
      return isOpen;
    }
    if (verbose)
      System.out.println("DatagramData: Done HOST:" + host + ". PORT:" + port);

    isOpen = true;
    return true;
  }

  /**
   * Unlike close, the flags are only reset if leaving the group and closing succeed without an
   * exception.
   */
  public void leave()
  {
    if (verbose)
      System.out.println("DatagramData: Leave Group");

    try
    {
      if (multicast)
        msock.leaveGroup(addr);

      if (dsock != null)
        dsock.close();

      isOpen = false;
      socketerror = false;
    }
    catch (Exception ie)
    {}
    if (verbose)
      System.out.println("DatagramData: Done Leave Group");

  }

  public void close()
  {
    if (verbose)
      System.out.println("DatagramData: Closing");

    // Flags are cleared before the socket work, so the instance reports closed even if leaving the
    // group fails.
    isOpen = false;
    socketerror = false;
    try
    {
      if (multicast)
        msock.leaveGroup(addr);

      if (dsock != null)
        dsock.close();
    }
    catch (Exception ie)
    {}
  }

  public int read(byte[] tbuf)
  {
    return read(tbuf, 0);
  }

  /**
   * Returns -1 with no socket, 0 on a timeout, a skipped packet or an exception, otherwise the
   * number of payload bytes. poffset is an extra number of bytes to skip past the protocol header.
   */
  public int read(byte[] tbuf, int poffset)
  {
    len = 0;
    offset = 0;
    try
    {
      if (dpacki == null || dsock == null)
      {
        if (!socketerror)
          System.err.println("DatagramData: Null Socket or buffer for host " + host);

        socketerror = true;
        return -1;
      }
      // receive shrinks the packet length to the last datagram's size, so it is restored each time
      // to allow full-size datagrams.
      dpacki.setLength(buf.length);
      try
      {
        dsock.receive(dpacki);
      }
      catch (SocketTimeoutException ste)
      {
        if (this.packetDebug)
          System.out.println("SocketTimeOutException" + ste);

        return 0;
      }

      len = dpacki.getLength();

      if (rtp)
      {

        if (this.packetDebug)
        {
          i = 0;
          while (i < len)
          {
            System.out.println("BUF[" + i + "]=" + buf[i]);
            i++;
          }
        }
        // RTCP packet types 194..210 share the stream with RTP
        if ((buf[1] & 0xFF) >= 0xC2 && (buf[1] & 0xFF) <= 0xD2)
        {
          // An ignored RTCP datagram returns 0 just like a timeout.
          if (this.ignore_rtcp)
            return 0; //skip this packet

          if (this.rtcpCB != null)
          {
            // Only compounds whose first block is type 0xC8 or 0xC9 are parsed; other RTCP is
            // dropped.
            if ((buf[1] & 0xFF) != 0xC8 && (buf[1] & 0xFF) != 0xC9)
              return 0;

            parseRTCP(buf, 0, len);
            return 0;
          }
        }

        if (rtpfiltertype >= 0 && (buf[1] & 0x007F) != this.rtpfiltertype)
          return 0; // skip this packet

        // Gap example: lastseq 10 and seq 14 give fillnum 3. Rollover example: lastseq 65530 and
        // seq 2 differ by more than Short.MAX_VALUE, so fillnum = 65536 - 65530 + 2 - 1 = 7.
        if (fill)
        {
          // The RTP sequence is bytes 2 and 3, big-endian; adding 256 turns Java's signed bytes
          // into 0..255.
          hi = (int) buf[2];
          if (hi < 0)
            hi = 256 + hi;

          lo = (int) buf[3];
          if (lo < 0)
            lo = 256 + lo;

          seq = hi * 256 + lo;
          fillnum = 0;
          if (lastseq > -1)
          {
            if ((lastseq - seq) > Short.MAX_VALUE)
            {
              fillnum = 65536 - lastseq + seq - 1;
              if (verbose)
                System.out.println("Rollover condition " + lastseq + " to " + seq + " for host " + host + ". determined fill num of " + fillnum);

            }
            else
              if (lastseq >= seq)
              {
                if (verbose)
                  System.out.println("Skip Out of order or duplicate packet " + lastseq + " to " + seq + " for host " + host);

                // Without this reset, a sender that restarts its sequence low would be dropped
                // until it passes the old lastseq.
                if (seqreset > 0 && (lastseq - seq) > seqreset)
                  lastseq = seq;

                return 0;
              }
              else
                if ((lastseq + 1) != seq)
                {
                  fillnum = seq - lastseq - 1;
                  if (verbose)
                    System.out.println("Missed packets from " + lastseq + " to " + seq + " for host " + host + " so fill " + fillnum);

                }
          }
          // Reached only for accepted packets, so dropped duplicates do not move the baseline.
          llseq = lastseq;
          lastseq = seq;
        }

        // The low 4 bits give the CSRC count and bit 0x10 marks an extension; with 2 CSRCs the
        // payload or extension starts at 12 + 8 = 20.
        ccs = buf[0] & 0x000F;
        extendflag = buf[0] & 0x0010;
        datapos = 12 + ccs * 4;
        PacketPos = -1;
        if (extendflag > 0)
        {
          // The extension starts with a 2-byte type and a 2-byte length in 32-bit words. Example:
          // xlen 16 after a 12-byte header gives datapos 12 + 4 + 64 = 80.
          xtype = unpackINet(buf, datapos); //xtype datapos 2 byte!!
          xlen = unpackINet(buf, datapos + 2);
          this.packetStart = datapos + 4; //start of extended bytes
          datapos += 4 + (xlen << 2);
          if (xtype == COMPOUND_PACKET)
          {
            //compound packet, parse the header to find out the actual xtype
            timepacktype = 0; //set to zero to skip the below
            // timepackpos -1 means no time sub-block has been found yet; if several exist, the
            // last one wins.
            timepacklen = 0;
            timepackpos = -1;
            // Walks the sub-blocks, each a 4-byte type/length header followed by sublen bytes.
            while (this.packetStart < datapos)
            {
              xtype = unpackINet(buf, this.packetStart);
              sublen = unpackINet(buf, this.packetStart + 2) * 4;
              if (xtype == ICE3_PACKET /*0x10*/|| xtype == SDDS_PACKET /*0x11*/)
              {
                timepacktype = xtype;
                timepacklen = sublen; //only track time packet
                timepackpos = this.packetStart + 4;
              }
              else
                if (xtype == MAC_PACKET /*0x12*/)
                {
                  // Sub-blocks are checked as they are walked, so a failing signature stops the
                  // packet before any time header is parsed.
                  if (mac != null)
                  {
                    if (verbose)
                      System.out.println("Checking packet signature " + bufholder.length);

                    // Clamps the copy to 20 bytes, but a shorter signature field fails the check
                    // below.
                    if (sublen > bufholder.length)
                      sublen = bufholder.length;

                    // The received signature is saved, then replaced by placeholder bytes in buf
                    // before the whole datagram is hashed. The placeholders stay in buf
                    // afterwards.
                    System.arraycopy(buf, this.packetStart + 4, bufholder, 0, sublen);
                    System.arraycopy(fakesignature, 0, buf, this.packetStart + 4, sublen);
                    mac.update(buf, 0, len);
                    signature = mac.doFinal();
                    sigpass = (sublen == bufholder.length) && MessageDigest.isEqual(signature, bufholder);
                    if (sigpass == false)
                    {
                      if (verbose)
                        System.err.println("DatagramData: Packet did not pass signature check");

                      return 0;
                    }
                  }
                }
              // Moves past this sub-block's 4-byte header and body.
              this.packetStart += (4 + sublen);
            }
            // Repoints the parse at the saved time sub-block so the ICE or SDDS handling below
            // uses it instead of the last sub-block walked.
            if (timepackpos >= 0)
            {
              //set the time packet if you have both packets
              this.packetStart = timepackpos;
              xtype = timepacktype;
              sublen = timepacklen;
            }
          }
          // ICE1, ICE2 and ICE3 share one layout here; the header bytes start at packetStart.
          if (xtype == ICE3_PACKET /*0x10*/|| xtype == ICE2_PACKET /*0x8*/|| xtype == ICE1_PACKET /*0x1*/)
          {
            // With fill on, seq is already decoded; otherwise the sequence bytes are decoded again
            // just for lasthdr.
            llhdr = lasthdr;
            if (fill)
              lasthdr = seq;
            else
            {
              hi = (int) buf[2];
              if (hi < 0)
                hi = 256 + hi;

              lo = (int) buf[3];
              if (lo < 0)
                lo = 256 + lo;

              lasthdr = hi * 256 + lo;
            }
            // Without sync fields, PacketPos stays -1, so no time is parsed and the header is not
            // prefixed to piped data.
            if (ICEPacket.hasSync(buf, this.packetStart))
            {
              PacketPos = this.packetStart;
              //read in an ICE Packet with sync fields
              byte rep = buf[PacketPos + 18];
              // The representation byte at header offset 18 is passed to every Convert unpack
              // call. Time fields are parsed only when someone consumes them.
              if ((timeCB != null) || (timeDCB != null) || geticedata)
              {
                wsec = Convert.unpackD(buf, PacketPos + 32, rep);
                fsec = Convert.unpackD(buf, PacketPos + 40, rep);
                ibpa = buf[PacketPos + 19];
                tcoff = Convert.unpackD(buf, PacketPos + 24, rep);
                if (verbose)
                  Shell.info("DGData: Time set " + wsec + "," + fsec + "," + tcoff);

                // A new ICEPacket is built for every parsed header, so getICE returns that header,
                // not a shared view of buf.
                lastICE = new ICEPacket(buf, PacketPos);
                isize = lastICE.getSize();
                ifrmt = lastICE.getFormat();
                // Only one time callback fires per packet. Callback exceptions are caught and
                // logged so the packet is still delivered.
                if (timeCB != null)
                {
                  dp1 = Convert.unpackD(buf, PacketPos + 48, rep);
                  dp2 = Convert.unpackD(buf, PacketPos + 56, rep);
                  try
                  {
                    timeCB.dgramTime(wsec + fsec, dp2, dp1);
                  }
                  catch (Exception ex)
                  {
                    System.err.println("DatagramData: Error while making ICE time call back to '" + timeCB + "'.");
                  }
                }
                else
                  if (timeDCB != null)
                  {
                    fp1 = Convert.unpackF(buf, PacketPos + 48, rep);
                    fp2 = Convert.unpackF(buf, PacketPos + 52, rep);
                    fp3 = Convert.unpackF(buf, PacketPos + 56, rep);
                    fp4 = Convert.unpackF(buf, PacketPos + 60, rep);
                    try
                    {
                      timeDCB.dgramTimeFloatData(wsec + fsec, fp1, fp2, fp3, fp4);
                    }
                    catch (Exception ex)
                    {
                      System.err.println("DatagramData: Error while making ICE time call back to '" + timeDCB + "'.");
                    }
                  }
              }
            }
          }
          else
            if (xtype == XSTREAM_PACKET /*0x4*/)
            {}
            else
              if (xtype == SDDS_PACKET /*0x11*/)
              {
                // Sequence bookkeeping matches the ICE branch, so isIceHdrPacket is also true for
                // SDDS packets.
                llhdr = lasthdr;
                if (fill)
                  lasthdr = seq;
                else
                {
                  hi = (int) buf[2];
                  if (hi < 0)
                    hi = 256 + hi;

                  lo = (int) buf[3];
                  if (lo < 0)
                    lo = 256 + lo;

                  lasthdr = hi * 256 + lo;
                }
                PacketPos = this.packetStart;
                if (this.timeSCB != null)
                {
                  // The callback fires only when either of the top two bits of SDDS byte 12 is
                  // set.
                  if ((buf[this.PacketPos + 12] & 0xC0) != 0)
                  {
                    // Example: 10,000,000,000 tics give lwsec 2 and lfsec 2,000,000,000, so etime
                    // = 2 + 2e9 * 2.5e-10 = 2.5 s.
                    System.arraycopy(buf, PacketPos + 16, tcbuf, 0, 8);
                    Convert.swap8(tcbuf, 0, 1);
                    tics = Convert.unpackX(tcbuf, 0);
                    lwsec = tics / ticsPerSecond;
                    lfsec = (tics - lwsec * ticsPerSecond);
                    this.timeSCB.dgramTime((double) lwsec + (double) lfsec * 2.5E-10D);
                  }
                }
              }
              else
                if (xtype == MAC_PACKET /*0x12*/)
                {
                  // Outside a compound, packetStart already points at the signature bytes and
                  // their length is the extension length in words.
                  if (mac != null)
                  {
                    if (verbose)
                      System.out.println("Checking packet signature");

                    sublen = xlen * 4;
                    if (sublen > bufholder.length)
                      sublen = bufholder.length;

                    System.arraycopy(buf, this.packetStart, bufholder, 0, sublen);
                    System.arraycopy(fakesignature, 0, buf, this.packetStart, sublen);
                    mac.update(buf, 0, len);
                    signature = mac.doFinal();
                    sigpass = (sublen == bufholder.length) && MessageDigest.isEqual(signature, bufholder);
                    if (sigpass == false)
                    {
                      if (verbose)
                        System.err.println("DatagramData: Packet did not pass signature check");

                      return 0;
                    }
                  }
                }
                else
                  System.err.println("DatagramData: Unknown packet xtype (" + xtype + "), expected COMPOUND, ICE1(" + ICE1_PACKET + "), ICE2(" + ICE2_PACKET + "), ICE3(" + ICE3_PACKET + "), SDDS(" + SDDS_PACKET + "), or MAC(" + MAC_PACKET + ") packet.");

        }
        else
        {
          // Clears values left from earlier packets so the debug output below does not report a
          // stale extension.
          xtype = 0;
          xlen = 0;
        }
        // Debug dump of the fixed RTP fields; it rebuilds lastICE when a header was found.
        if (packetDebug)
        {
          System.out.println("DatagramData: **RTP Version=" + ((buf[0] & 0x00C0) >> 6));
          System.out.println("DatagramData: Len=" + len);
          System.out.println("DatagramData: Padding=" + (buf[0] & 0x0020));
          System.out.println("DatagramData: CCRCs=" + ccs);
          System.out.println("DatagramData: Extended Header=" + (extendflag >> 4));
          if (xlen > 0)
          {
            System.out.println("DatagramData: Header Type=" + xtype);
            System.out.println("DatagramData: Header Len (4 byte words)=" + xlen);
            if (PacketPos > 0)
            {
              System.out.println("DatagramData: ICE/SDDS Header starting at " + PacketPos);
              this.lastICE = new ICEPacket(buf, PacketPos);
              System.out.println("TC=" + lastICE.getTC());
              System.out.println("BPA=" + lastICE.getBPA());
              System.out.println("Format=" + lastICE.getFormat());
              System.out.println("Size=" + lastICE.getSize());
              System.out.println("Count=" + lastICE.getCount());
              System.out.println("Data1=" + lastICE.getUserDataD(0));
              System.out.println("Data2=" + lastICE.getUserDataD(1));
            }
          }
          System.out.println("DatagramData: Marked=" + (buf[1] & 0x0080));
          System.out.println("DatagramData: Payload=" + (buf[1] & 0x007F));
          // Big-endian decode with signed-byte correction, the same as unpackINet.
          temp = 0;
          if (buf[2] < 0)
            temp = (buf[2] + 256) * 256;
          else
            temp = buf[2] * 256;

          if (buf[3] < 0)
            temp += buf[3] + 256;
          else
            temp += buf[3];

          System.out.println("DatagramData: Sequence=" + temp);
          temp = 0;
          if (buf[4] < 0)
            temp = (buf[4] + 256) * 0x1000000;
          else
            temp = buf[4] * 0x1000000;

          if (buf[5] < 0)
            temp += (buf[5] + 256) * 0x10000;
          else
            temp += buf[5] * 0x10000;

          if (buf[6] < 0)
            temp += (buf[6] + 256) * 256;
          else
            temp += buf[6] * 256;

          if (buf[7] < 0)
            temp += buf[7] + 256;
          else
            temp += buf[7];

          System.out.println("DatagramData: Timestamp=" + temp);
          if (buf[8] < 0)
            temp = (buf[8] + 256) * 0x1000000;
          else
            temp = buf[8] * 0x1000000;

          if (buf[9] < 0)
            temp += (buf[9] + 256) * 0x10000;
          else
            temp += buf[9] * 0x10000;

          if (buf[10] < 0)
            temp += (buf[10] + 256) * 256;
          else
            temp += buf[10] * 256;

          if (buf[11] < 0)
            temp += buf[11] + 256;
          else
            temp += buf[11];

          System.out.println("DatagramData: SSRC=" + Integer.toHexString(temp));
          boff = 12;
          for (ci = 0; ci < ccs; ci++)
          {
            System.out.println("DatagramData: CCRC Num=" + (ci + 1));
            System.out.println("DatagramData: CSRC=" + buf[boff] + "." + buf[boff + 1] + "." + buf[boff + 2] + "." + buf[boff + 3]);
            boff += 4;
          }
        }
        // Example: len 1100, datapos 80 and poffset 0 give offset 80 and a payload len of 1020.
        offset = datapos + poffset;
        if (offset > len)
          offset = len;

        // A datagram no longer than its headers yields len 0, so nothing is copied out.
        if (len > datapos)
          len -= offset;
        else
          len = 0;
      }
      else
        if (sap)
        {
          // SAP flags in byte 0: 0x10 selects a 16-byte origin address, 0x04 the start/stop state,
          // then encryption and compression; byte 1 is the authentication length in 32-bit words.
          ipver = buf[0] & 0x10;
          state = buf[0] & 0x04;
          encrypt = buf[0] & 0x02;
          compress = buf[0] & 0x01;
          authlen = buf[1];
          // The 8-byte header already includes a 4-byte origin address; a 16-byte one adds 12
          // more. Example: IPv4 with authlen 2 gives datapos 16.
          datapos = 8;
          if (ipver > 0)
            datapos += authlen * 4 + 12;
          else
            datapos += authlen * 4;

          if (packetDebug)
          {
            System.out.println("DatagramData: **SAP Version=" + ((buf[0] & 0x00E0) >> 5));
            System.out.println("DatagramData: IP Version=" + (ipver >> 4));
            System.out.println("DatagramData: Start/Stop=" + (state >> 2));
            System.out.println("DatagramData: Encryption=" + (encrypt >> 1));
            System.out.println("DatagramData: Compressed=" + compress);
            System.out.println("DatagramData: Authentication Length=" + authlen);
            temp = 0;
            if (buf[2] < 0)
              temp = (buf[2] + 256) * 256;
            else
              temp = buf[2] * 256;

            if (buf[3] < 0)
              temp += buf[3] + 256;
            else
              temp += buf[3];

            System.out.println("DatagramData: Msg ID hash=" + temp);
            if (ipver > 0)
            {
              System.out.println("DatagramData: IP6.1=" + buf[4] + "-" + buf[5] + "-" + buf[6] + "-" + buf[7]);
              System.out.println("DatagramData: IP6.2=" + buf[8] + "-" + buf[10] + "-" + buf[12] + "-" + buf[14]);
              System.out.println("DatagramData: IP6.3=" + buf[12] + "-" + buf[14] + "-" + buf[16] + "-" + buf[18]);
              System.out.println("DatagramData: IP6.4=" + buf[16] + "-" + buf[18] + "-" + buf[20] + "-" + buf[22]);
            }
            else
              System.out.println("DatagramData: IP4=" + buf[4] + "-" + buf[5] + "-" + buf[6] + "-" + buf[7]);

            if (authlen > 0)
            {
              pos = 0;
              for (i = 0; i < authlen; i++)
              {
                System.out.println("DatagramData: Authdata " + i + "=" + buf[8 + pos] + "-" + buf[8 + pos + 1] + "-" + buf[8 + pos + 2] + "-" + buf[8 + pos + 3]);
                pos += 4;
              }
            }
            // Debug text of the SAP payload.
            byte[] xbuf = new byte[len - poffset];
            System.arraycopy(buf, datapos, xbuf, 0, len - datapos - poffset);
            String sdp = new String(xbuf);
            System.out.println("DatagramData: SAP Data=" + sdp);
          }
          // offset is fixed before datapos moves back below.
          offset = datapos + poffset;
          // Writes "STOP=1\n" or "STOP=0\n" into the seven bytes just before the payload start,
          // overwriting header bytes, then moves datapos back by 7.
          if (datapos > 7)
          {
            buf[datapos - 7] = 'S';
            buf[datapos - 6] = 'T';
            buf[datapos - 5] = 'O';
            buf[datapos - 4] = 'P';
            buf[datapos - 3] = '=';
            if (state > 0)
              buf[datapos - 2] = '1';
            else
              buf[datapos - 2] = '0';

            buf[datapos - 1] = '\n';
            datapos -= 7; /* so we can prepend the property*/
          }

          if (len > datapos)
            len -= offset;
          else
            len = 0;

        }
        else
        {
          // Raw mode: the whole datagram is the payload and poffset bytes are skipped from its
          // start.
          offset = poffset;
          if (packetDebug)
          {
            String tmp = new String(buf, 0, len);
            System.out.println("received from:" + dpacki.getAddress() + " " + len + " bytes ");
            System.out.println("DatagramData: Data=" + tmp);
          }
          len -= offset;
        }
      // Payload copy stage; a null tbuf (the byte[] read overloads) leaves the payload in buf at
      // offset.
      if (tbuf != null && len > 0)
      {
        // The returned length counts the 64 header bytes plus the payload.
        if (icehdrinpipe && PacketPos > -1)
        {
          //copy the ICE header in front of the data
          System.arraycopy(buf, PacketPos, tbuf, 0, 64);
          // Decrypted bytes are written after the header and len becomes the plaintext length.
          if (cipher != null)
          {
            if (verbose)
              System.out.println("Do Decrypt " + offset + "," + len + "," + 64);

            len = cipher.doFinal(buf, offset, len, tbuf, 64);
            if (verbose)
              System.out.println("Done Decrypt");

          }
          if (decompressor == null)
          {
            if (cipher == null)
              System.arraycopy(buf, offset, tbuf, 64, len);
          }
          else
          {
            // Inflates into tbuf after the header, limited to the room left in tbuf. A
            // DataFormatException falls back to copying the bytes unchanged, so uncompressed
            // senders still get through.
            decompressor.setInput(buf, offset, len);
            try
            {
              //read-in after the ICE Header
              complen = decompressor.inflate(tbuf, 64, tbuf.length - 64);
              len = complen;
            }
            catch (DataFormatException dfe)
            {
              if (verbose)
                System.out.println("No Decompress, just pass");

              System.arraycopy(buf, offset, tbuf, 64, len);
            }
            // Reset so the next datagram starts a new deflate stream.
            decompressor.reset();
            if (packetDataDebug)
            {
              String tmp = new String(buf, offset, len);
              System.out.println("DatagramData: Data=" + tmp);
            }
          }
          return len + 64;
        }
        else
          if (decompressor == null)
          {
            // Without header prefixing the payload goes to tbuf from index 0.
            if (cipher == null)
              System.arraycopy(buf, offset, tbuf, 0, len);
            else
              len = cipher.doFinal(buf, offset, len, tbuf, 0);
          }
          else
          {
            // Output is limited to tbuf.length; any inflated data beyond that is dropped when the
            // inflater is reset.
            decompressor.setInput(buf, offset, len);
            try
            {
              complen = decompressor.inflate(tbuf);
              len = complen;
            }
            catch (DataFormatException dfe)
            {
              if (verbose)
                System.out.println("No Decompress, just pass");

              System.arraycopy(buf, offset, tbuf, 0, len);
            }
            decompressor.reset();
          }
      }
      // Debug only: decrypts in place in buf through a scratch copy and can change len, which is
      // then returned.
      if (packetDataDebug)
      {
        if (cipher != null)
        {
          byte[] dcbuf = new byte[pktBufferSize];
          System.out.println("Do Decrypt " + offset + "," + len);
          System.arraycopy(buf, offset, dcbuf, 0, len);
          len = cipher.doFinal(dcbuf, 0, len, buf, offset);
          System.out.println("Done Decrypt");

        }
        if (decompressor == null)
        {
          String tmp = new String(buf, offset, len);
          System.out.println("DatagramData: Nobuffer=" + tmp);
        }
        else
        {
          byte[] dcbuf = new byte[pktBufferSize];
          decompressor.setInput(buf, offset, len);
          try
          {
            complen = decompressor.inflate(dcbuf);
            len = complen;
          }
          catch (DataFormatException dfe)
          {
            System.out.println("No Decompress, just pass");
            System.arraycopy(buf, offset, dcbuf, 0, len);
          }
          decompressor.reset();

          String tmp = new String(dcbuf);
          System.out.println("DatagramData: Data=" + tmp);
        }
      }
      return len;
    }
    catch (Exception e)
    {
      // Every exception returns 0. Socket exceptions, such as a close from another thread during
      // receive, are only printed in verbose mode.
      if (e instanceof InterruptedIOException)
      {
        if (verbose)
          System.out.println("DatagramData: Interrupted:" + e);
      }
      else
        if (e instanceof SocketException)
        {
          if (verbose)
            System.out.println("DatagramData: Socket Closed:" + e);
        }
        else
        {
          System.err.println("DatagramData: Exception: " + e);
          System.err.println("DatagramData: values: len=" + len + "offset=" + offset);
          e.printStackTrace();
        }
      return 0;
    }
  }

  /**
   * The buf and len parameters hide the fields of the same name; read passes the receive buffer
   * and datagram length.
   */
  public void parseRTCP(byte[] buf, int poffset, int len)
  {
    xlen = 0;
    pos = poffset;
    if (pos + 4 > len)
      return;

    do
    {
      hi = (int) buf[pos + 2];
      if (hi < 0)
        hi = 256 + hi;

      lo = (int) buf[pos + 3];
      if (lo < 0)
        lo = 256 + lo;

      // The RTCP length field counts 32-bit words minus one. Example: a field of 6 gives (6 + 1) *
      // 4 = 28 bytes; a value past the end is clamped to the remaining bytes.
      xlen = hi * 256 + lo;
      xlen++;
      xlen *= 4; //4 bytes length plus header
      if (xlen > len - pos)
        xlen = len - pos;

      xtype = buf[pos + 1] & 0xFF;
      // BYE blocks are not copied because their handler reads the reason directly from buf.
      if (xtype != 0xCB)
      {
        rtcpbuf = new byte[xlen];
        System.arraycopy(buf, pos, rtcpbuf, 0, xlen);
      }
      if (xtype == 0xC8)
        rtcpCB.RTCP_SR(rtcpbuf);
      else
        if (xtype == 0xC9)
          rtcpCB.RTCP_RR(rtcpbuf);
        else
          if (xtype == 0xCA)
            rtcpCB.RTCP_SDES(rtcpbuf);
          else
            if (xtype == 0xCB)
            {
              // The low 5 bits give the source count. Example: 1 source puts the reason length
              // byte at pos + 8, followed by the text; decoding errors are ignored.
              ccs = buf[pos + 0] & 0x001F;
              if (ccs * 4 + 4 < xlen)
              {
                int npos = pos + ccs * 4 + 4;
                int rlen = buf[npos];
                try
                {
                  rtcpCB.RTCP_BYE(new String(buf, npos, rlen, "US-ASCII"));
                }
                catch (Exception e)
                {}
              }
              else
                rtcpCB.RTCP_BYE("DONE");
            }
            else
              if (xtype == 0xCC)
                rtcpCB.RTCP_APP("APP", rtcpbuf);
              else
                rtcpCB.RTCP_Other(buf[1], rtcpbuf);

      // Loop continues while at least a 4-byte block header remains.
      pos += xlen; //move to the next block
    }
    while (pos + 4 <= len);
  }

  /**
   * Copies the payload straight from buf, so with a null tbuf it is neither decrypted nor
   * inflated; returns null on a timeout, a skipped packet or an error.
   */
  public byte[] read(int poffset)
  {
    temp = read(null, poffset);
    if (temp < 1)
      return null;

    byte[] tbuf = new byte[temp];
    System.arraycopy(buf, offset, tbuf, 0, temp);
    return tbuf;
  }

  /**
   * Same as read(int) with no extra skip.
   */
  public byte[] read()
  {
    temp = read(null, 0);
    if (temp < 1)
      return null;

    byte[] tbuf = new byte[temp];
    System.arraycopy(buf, offset, tbuf, 0, temp);
    return tbuf;
  }

  // reads a 2 byte big-endian unsigned value
  public static int unpackINet(byte[] buf, int off)
  {
    // Example: bytes 0x01 and 0xF4 give 256 + 244 = 500.
    int value;
    if (buf[off] < 0)
      value = (buf[off] + 256) << 8;
    else
      value = buf[off] << 8;

    if (buf[off + 1] < 0)
      value += (buf[off + 1] + 256);
    else
      value += buf[off + 1];

    return value;
  }
}
