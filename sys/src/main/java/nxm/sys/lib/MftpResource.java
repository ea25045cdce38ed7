/*
 * Reads a remote file over UDP with the MFTP protocol: each request is a brace-delimited text
 * table behind an 8-byte header, and each text reply is parsed into a Table. setURL must run first
 * to fill in the host, ports and name. The datagram socket is bound lazily on the first send or
 * receive and reused afterwards. exists and open send one request and read one reply. read
 * requests a byte range, then assembles data packets by the file offset each one carries,
 * re-requesting the rest after a gap or timeout.
 */
package nxm.sys.lib;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import nxm.sys.inc.DataTypes;
import nxm.sys.inc.RmifInterface;

/**
 * Mftp Resource Class.
 */

public class MftpResource extends IOResource implements DataTypes {

  private DatagramSocket dsock;
  private byte[] buffi, buffo;
  private DatagramPacket dpacki, dpacko;
  private String rhost, rname;
  private int port, rport;
  private InetAddress raddr;

  /**
   * Buffers hold an 8-byte header plus MAXPKTBUF. Local ports 7070 to 7080 are tried unless the
   * URL names one. timeOut is in seconds, and pktlen and pktrate go out with each READ request.
   */
  private int MAXPKTBUF = 65536;
  private int defaultMftpPort = 7070;
  private int lastMftpPort = 7080;
  private int timeOut = 2;
  private int pktlen = 8192;
  private int pktrate = 0;

  /**
   * Set from the OPEN reply; it stays 0 until open runs.
   */
  private long length = 0;

  private boolean dbg = false;

  public void setURL(String url) {
    super.setURL(url);
    if (url.startsWith("mftp://"))
      url = url.substring(7);
    else if (url.startsWith("mftp:/"))
      url = url.substring(6);
    else if (url.startsWith("mftp:"))
      url = url.substring(5);
    // Accepts "host:rport/name" or "lport/host:rport/name". For example, "7075/host:7070/dir/f"
    // gives i=4, j=9, k=14, so port 7075, rhost "host", rport 7070 and rname "dir/f".
    int i = url.indexOf("/");
    int j = url.indexOf(":");
    int k = url.indexOf("/",i+1);
    if (i<j) port = Convert.s2l(url.substring(0,i));
    else {
      port = -1;
      // Without a local port the first slash ends the remote port, and i=-1 starts the host at
      // index 0. For example, "host:7070/f" gives rhost "host", rport 7070 and rname "f". Port -1
      // makes getMftpSocket scan its range.
      k = i; i = -1;
    }
    rhost = url.substring(i+1,j);
    rport = Convert.s2l(url.substring(j+1,k));
    rname = url.substring(k+1);
  }

  public boolean exists() {
    sendMftpPacket("{FUNC=EXIST,NAME="+rname+"}");
    String str = recvMftpPacket();
    if (str==null) return false;
    Table t = new Table(str);
    String s = t.getS("EXISTS");
    // Only an EXISTS value of exactly "Y" counts; no reply at all means false.
    boolean exists = s!=null && s.equals("Y") ? true : false;
    return exists;
  }

  public boolean open() {
    isOpen = false;
    sendMftpPacket("{FUNC=OPEN,NAME="+rname+"}");
    String str = recvMftpPacket();
    if (str==null) return false;
    Table t = new Table(str);
    length = (long)t.getD("LENGTH");
    // A negative LENGTH in the reply marks the open as failed. The PKTLEN and PKTRATE qualifiers
    // are read afterwards and override the values sent with each READ.
    isOpen = length>=0;
    pktlen = getQual("PKTLEN",pktlen);
    pktrate = getQual("PKTRATE",pktrate);
    return isOpen;
  }

  private int getQual(String name, int defval) {
    Object qo = getQualifier(name);
    return qo!=null ? Convert.o2l(qo) : defval;
  }

  public boolean close() {
    sendMftpPacket("{FUNC=CLOSE,NAME="+rname+"}");
    if (dsock!=null) dsock.close();
    return true;
  }

  public long getLength() {
    return length;
  }

  public boolean seek(long offset) {
    // Only moves the local position; the server learns it from the OFFSET of the next request.
    this.offset = offset;
    return true;
  }

  public long avail() {
    return length-offset;
  }

  public int read(byte[] buf, int boff, int bytes) {
    long foffset = offset;
    // foffset is where this call started and loffset is one past its last byte. offset advances as
    // packets land, and the result is offset-foffset.
    long loffset = offset + bytes;
    while (offset < loffset) {
      long noffset = offset;

      // Request Data and Get Packet Length
      String cmd = "{FUNC=READ,NAME="+rname+",OFFSET="+offset+",LENGTH="+bytes+",PKTLEN="+pktlen+"}";
      if (pktrate>0) cmd += "{RATE="+pktrate+"}";
      sendMftpPacket(cmd);
      String str = recvMftpPacket();
      if (str==null) return -1;
      Table t = new Table(str);
      // The reply's LENGTH replaces bytes, which from here only feeds the debug print until a
      // retry recomputes it.
      bytes = t.getL("LENGTH");

      // Read Packets
      while (offset < loffset) {
        int status = 0;
        try {
          dpacki.setLength(buffi.length);
          dsock.receive(dpacki); 
          status = dpacki.getLength(); 
        } catch (SocketTimeoutException e) {
          // Once data has arrived since this request, a timeout re-requests the remainder; with no
          // progress, it returns what has been read so far, or -1 if nothing.
          if (offset > noffset) {
            Shell.warning("Mftp Packet TimeOut. Retrying ... ");
            bytes = (int)(loffset-offset);
            break;
          }
          Shell.warning("Mftp Packet TimeOut.");
          return (offset > foffset) ? (int)(offset-foffset) : -1;
        } catch (IOException e) {
          Shell.warning(e.toString());
          return -1;
        }
        if (dbg) System.out.println("Get MFTP data packet Stat="+status+
          " Bytes="+bytes+" Func="+RmifInterface.functionName(buffi[0])+
          " offset="+offset+
          " loffset="+loffset);
        // A data packet needs a 16-byte header: DBUF in byte 0, 8 in byte 7, and the file offset
        // as a double at bytes 8 to 15. Anything else is skipped.
        if (status < 16 || 
            buffi[0] != RmifInterface.DBUF || 
            buffi[7] != 8) continue;
        long poffset = (long)Convert.unpackD(buffi,8);
	// A packet beyond offset means one went missing, so the loop breaks and re-requests from
	// offset to loffset.
	if (poffset > offset) {
          Shell.warning("Mftp Packet OutOfOrder. Retrying ... ");
          bytes = (int)(loffset-offset);
          break;
        }
	if (poffset >= foffset && poffset < loffset) {
          // tbytes trims the last packet to the request. For example, with foffset 0 and loffset
          // 10000, a packet at 8192 holding 8192 payload bytes copies 1808 bytes to buf[boff+8192]
          // and sets offset to 10000.
          int tbytes  = (int)Math.min(status-16, loffset-poffset);
          System.arraycopy(buffi,16,buf,boff+(int)(poffset-foffset),tbytes);
          offset = poffset+tbytes;
        }
      }
    }
    return (int)(offset-foffset);
  }

  public int write(byte[] buf, int boff, int bytes) {
    sendMftpPacket("{FUNC=WRITE,NAME="+rname+",OFFSET="+offset+",LENGTH="+bytes+"}");
    offset += bytes;
    return bytes;
  }

  private void getMftpSocket() {
    timeOut = getQual("PKTTO",timeOut);
    int p1 = defaultMftpPort;
    int p2 = lastMftpPort;
    // A port from the URL is the only one tried; otherwise 7070 to 7080 are tried in order.
    if (port>0) p1 = p2 = port;
    port = p1;
    while (port <= p2) {
      try { 
        dsock = new DatagramSocket(port); 
        // PKTTO is in seconds, so the default 2 becomes a 2000 ms receive timeout.
        dsock.setSoTimeout(timeOut*1000);

        dsock.setReceiveBufferSize(1024*1024);

        // Create Output Packet
        buffo = new byte[8+MAXPKTBUF];
        dpacko = new DatagramPacket(buffo,buffo.length);
        raddr = InetAddress.getByName(rhost);
        dpacko.setAddress(raddr);
        dpacko.setPort(rport);

        // Create Input Packet
        buffi = new byte[8+MAXPKTBUF];
        dpacki = new DatagramPacket(buffi,buffi.length);
        return; 
      }
      catch ( BindException e ) {}
      catch ( Exception e ) { Shell.warning(e.toString()); }
      port++;
    }
    // dsock stays null here, so a later send returns quietly and a receive returns null.
    System.out.println("No Mftp ports available from "+p1+" to "+p2);
  }

  private void sendMftpPacket( String str )
  {
    if (dbg) System.out.println("Send MFTP packet "+str+" on "+port);
    if (dsock==null) getMftpSocket();
    if (dsock==null) return;
    buffo[0] = RmifInterface.MFTP;
    buffo[1] = (byte)0;
    buffo[2] = (byte)0;
    buffo[3] = DataTypes.EEEI;
    buffo[4] = (byte)0xff;
    buffo[5] = (byte)0;
    buffo[6] = (byte)0;
    buffo[7] = (byte)0;
    // The text follows the 8-byte header and the packet length is trimmed to fit it; getBytes uses
    // the platform default charset.
    byte bstr[] = str.getBytes();
    System.arraycopy(bstr,0,buffo,8,bstr.length);
    dpacko.setLength(8+bstr.length);
    try { dsock.send(dpacko); }
    catch ( IOException e ) { 
      Shell.warning("Err sending MFTP message");
    }
  }

  private String recvMftpPacket()
  {
    if (dsock==null) getMftpSocket();
    if (dsock==null) return null;
    int status = 0;
    // status starts at 0 so at least one packet is received. Short packets and those not typed
    // MFTP, such as stray data packets, are dropped. A receive timeout is an IOException and ends
    // the wait with null.
    while (status < 8 || buffi[0] != RmifInterface.MFTP) {
      try { 
        dpacki.setLength(buffi.length);
        dsock.receive(dpacki); 
        status = dpacki.getLength(); 
      } catch (IOException e) {
        Shell.warning(e.toString());
        return null;
      }
    } 
    String str = new String(buffi,8,status-8);
    return str;
  }

}
