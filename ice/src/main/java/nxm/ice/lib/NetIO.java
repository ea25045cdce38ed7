/*
 * Sends and receives datagrams either through native socket routines or, when native code is not
 * used, through a Java MulticastSocket. The constructor picks the path once from its argument and
 * from whether the library loaded at class initialization, and every later call checks that
 * choice. open() must come first. In the native path it stores the socket handle that every other
 * call passes on. In the Java path it parses the address into local and remote endpoints and sets
 * the socket up for either sending or receiving. The pointer-based send and recv and the msg and
 * file calls only do work natively.
 */
package nxm.ice.lib;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Shell;

public class NetIO
{
  // Current instance state
  protected int          sock;
  /**
   * Java-path socket, and one packet that is reused for every send and receive.
   */
  protected MulticastSocket  ms;
  protected DatagramPacket   dp;
  protected boolean      useNative;
  /**
   * Local and remote endpoints parsed by open(); risa is the destination of every Java send.
   */
  protected InetSocketAddress lisa, risa;
  protected InetAddress    lia, ria;

  // Socket buffer sizes for the Java implementation
  public static int RXBUFSIZE = 2048*4096;
  public static int TXBUFSIZE = 262080;

  // Current Open Options (Static Lists)
  public static String flagsList = "Input,Output,InOut,OutIn,RMIF,HTTP,RTable,UDP,Thread,ThrSlv";
  public static int INPUT   = 1<<0;
  public static int OUTPUT  = 1<<1;
  public static int INOUT   = 1<<2;
  public static int OUTIN   = 1<<3;
  public static int RMIF    = 1<<4;
  public static int HTTP    = 1<<5;
  public static int RTAB    = 1<<6;
  public static int UDP     = 1<<7;
  public static int THREAD  = 1<<8;
  public static int THRSLV  = 1<<9;

  // Current Message Channels (Static Lists)
  public static int MSG     = 0;
  public static int SET     = 1;
  public static int GET     = 2;
  public static int RET     = 3;
  public static int ACK     = 4;
  public static int MSGR    = 5;

  // Determine which interface to use, native or java class.
  protected static boolean canUseNative = load();
  /**
   * Called during class initialization to set canUseNative, so a loader exception, rethrown as a
   * RuntimeException, makes initialization of NetIO itself fail.
   */
  public static boolean load()
    { try { return Shell.loadLibrary("ice","lib","NetIO"); } 
      catch (Exception ne) { throw new RuntimeException(ne); } }
  /**
   * Native calls are used only when requested and the library loaded.
   */
  public NetIO(boolean useNative) { this.useNative = useNative && canUseNative; }

  // Socket Test Methods
  public int open(String address, int flags, int bufsize)
    { if (useNative) { sock = nioOpen(address, flags, bufsize); 
                       return sock; }
      int ic = address.indexOf(":", 4);
      int is = address.indexOf("/", 4);
      int ir = address.indexOf(":", is);
      int ln = address.length();
      ic = (ic >= 0 && ic <= is ? ic : is);
      ir = (ir >= 0 ? ir : ln);
      String las = address.substring(4,ic);
      int lap = (is > ic ? Convert.s2l(address.substring(ic+1,is)) : 29495);
      String ras = address.substring(is+1,ir);
      int rap = (ln > ir ? Convert.s2l(address.substring(ir+1,ln)) : 29495);
      lisa = new InetSocketAddress(las, lap);
      lia = lisa.getAddress();
      risa = new InetSocketAddress(ras, rap);
      ria = risa.getAddress();
      // Drops the first character of the endpoint text, which is the leading slash when the host
      // was given as a numeric address.
      String lss = lisa.toString().substring(1);
      String rss = risa.toString().substring(1);
      System.out.println("Open" + " local=" + lss + " remote=" + rss + " native=" + useNative);
      try
        { ms = new MulticastSocket(lap); 
          ms.setInterface(lisa.getAddress());
          ms.setReuseAddress(true);
          ms.setLoopbackMode(false);
          // A positive bufsize sets up a sender with the fixed TXBUFSIZE send buffer. Otherwise it
          // sets up a receiver with a 1 ms receive timeout and the large receive buffer, and it
          // joins the group when the remote address is multicast.
          if (bufsize > 0) 
            { ms.setSendBufferSize(TXBUFSIZE); }
          else
            { ms.setSoTimeout(1);
              ms.setReceiveBufferSize(RXBUFSIZE);
              if (ria.isMulticastAddress()) ms.joinGroup(ria); }
          // Returns 1 on success and -1 after printing any setup error.
          return 1; }
      catch (Exception e) { System.out.println("openErr: " + e); }
      return -1; }
  public int send (int chan, byte [] bb, int ix, int nn, int flags)
    { if (useNative) return nioSendB(sock, chan, bb, ix, nn, flags); 
      // The single packet is repointed at the caller's array on each call instead of being
      // rebuilt.
      if (dp != null)
        { dp.setData(bb, ix, nn); }
      else
        { dp = new DatagramPacket(bb, ix, nn); }
      // chan and flags are ignored in the Java path; the result is the sent length, or -1 on
      // error.
      try
        { dp.setSocketAddress(risa); ms.send(dp); return dp.getLength(); }
       catch (Exception e) { System.out.println("sendErr: " + e); }
      return -1; }
  public int recv (int chan, byte [] bb, int ix, int nn, int flags)
    { if (useNative) return nioRecvB(sock, chan, bb, ix, nn, flags); 
      if (dp != null)
        { dp.setData(bb, ix, nn); }
      else
        { dp = new DatagramPacket(bb, ix, nn); }
      // A receive timeout returns 0 rather than an error, so with the 1 ms timeout callers poll;
      // any other error returns -1.
      try
        { ms.receive(dp); }
      catch (SocketTimeoutException se) { return 0; }
       catch (Exception e) { System.out.println("recvErr: " + e);
                             return -1; }
      return dp.getLength(); }
  /**
   * Memory-address transfers only exist natively; the Java path reports 0 bytes.
   */
  public int send (int chan, long bbl, int nn, int flags)
    { if (useNative) return nioSend(sock, chan, bbl, nn, flags); 
      return 0; }
  public int recv (int chan, long bbl, int nn, int flags)
    { if (useNative) return nioRecv(sock, chan, bbl, nn, flags); 
      return 0; }
  public int msg  (int chan, int msg, byte [] bb, int ix, int nn)
    { if (useNative) return nioMsg(sock, chan, msg, bb, ix, nn); 
      return 0; }
  public int file(String src, String dst, int flags)
    { if (useNative) return nioFile(sock, src, dst, flags); 
      return 0; }
  /**
   * The native path closes the handle only when it is positive and returns it; the Java path
   * returns 1.
   */
  public int close()
    { if (useNative) { if (sock > 0) nioClose(sock); 
                       return sock; }
      if (ms != null) ms.close();
      return 1; }

  // Native Record Methods
  public native int nioOpen(String address, int flags, int bufs);
  public native int nioClose(int sock);
  public native long nioAlloc(int mcnt);
  public native int nioFree(long mptr);
  public native int nioSendBank(int sock, int chan, int blkc, long data, 
                         int max, int mlen, long bcast, int mx, int flags);
  public native int nioSend(int sock, int chan, long data, int nn, int flags);
  public native int nioRecv(int sock, int chan, long data, int nn, int flags);
  public native int nioSendB(int sock, int chan, byte [] bb, int ix, int nn, int flags);
  public native int nioRecvB(int sock, int chan, byte [] bb, int ix, int nn, int flags);
  public native int nioMsg  (int sock, int chan, int msg, byte [] bb, int ix, int nn);
  public native int nioFile(int sock, String src, String dst, int flags);
  public native static int swap2(long sys, long mem, int len);
  public native static int cvt12to16(long sys, long mem, int len);
  public native static int cvt16to12(long sys, long mem, int len);
}
