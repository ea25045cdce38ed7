package nxm.ice.lib;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import nxm.sys.lib.Table;

/**
 * STAND-IN, not part of the project: an ICE device on the network (a card with its own network
 * port) as icenet talks to it through the Java form of NetIO.msg, so that icenet SET/GET/MSG can
 * run without a device. It listens on a UDP port of this machine and keeps a table of settings:
 * a SET message (a table) changes them, a GET message names keys (a table or a list) and gets
 * their values back; any other message gets the whole table. The reply is the table text
 * ("{KEY=VALUE,...}") after the same 4-byte head as the message (see NetIO.msg).
 */
public class NetDeviceStandIn implements Runnable {

  private final DatagramSocket ds;
  private final Thread thread;
  public final Table settings = new Table();

  /** Starts the device on a UDP port of the loopback address. */
  public NetDeviceStandIn(int port) throws SocketException {
    ds = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    ds.setSoTimeout(100);
    thread = new Thread(this, "NetDeviceStandIn:"+port);
    thread.setDaemon(true);
    thread.start();
  }

  @Override public void run() {
    byte[] buf = new byte[65536];
    while (!ds.isClosed()) {
      try {
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        ds.receive(p);
        if (p.getLength() < 4) continue;
        String text = new String(buf, 4, p.getLength()-4, "UTF-8").trim();
        Table reply;
        synchronized (settings) {
          if (buf[0] == NetIO.SET) {
            settings.append(text);
            reply = settings;
          } else if (buf[0] == NetIO.GET) {
            reply = new Table();
            Table asked = new Table(text.startsWith("{")? text : "{"+text+"}");
            for (Object k : asked.keySet()) {
              Object v = settings.get(k.toString());
              if (v != null) reply.put(k.toString(), v);
            }
          } else {
            reply = settings;
          }
          byte[] rb = reply.toBytes();
          byte[] out = new byte[4+rb.length];
          System.arraycopy(buf, 0, out, 0, 4);
          System.arraycopy(rb, 0, out, 4, rb.length);
          ds.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
        }
      }
      catch (SocketTimeoutException e) { }
      catch (Exception e) { if (!ds.isClosed()) System.out.println("NetDeviceStandIn: "+e); }
    }
  }

  /** Stops the device. */
  public void close() throws InterruptedException {
    ds.close();
    thread.join(2000);
  }
}
