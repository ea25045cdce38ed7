/*
 * Carries a byte stream over UDP. setURL reads a local port and an optional remote host and port.
 * open binds a socket on the local port and prepares either an outgoing packet addressed to the
 * remote end (dir > 0) or an incoming one. Writes collect in buffo and go out as a datagram once
 * 128 bytes have gathered, and close sends whatever is left. Reads copy from received datagrams
 * and keep any unread bytes for the next call. The offset only moves forward, so seek succeeds
 * only at the current position.
 */
package nxm.sys.lib;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpResource extends IOResource
{
   private DatagramSocket dsock;

   private byte[]         buffi;
   private byte[]         buffo;
   private byte[]         hb;

   private DatagramPacket dpacki;
   private DatagramPacket dpacko;

   private String rhost;
   private int port;
   private int rport;
   private InetAddress raddr;

   private int MAXPKTBUF = 64*1024;
   private int MINPKTSIZE= 128;
   private int woff = 0;
   private int roff = 0;
   private int rlen = 0;

   public UdpResource()
      {
      }

   @Override
   public boolean exists()
      {
      return dir < 0;
      }

   @Override
   public void setURL(String url)
      {
      super.setURL(url);
      if( url.startsWith("udp://") )
         url = url.substring(6);
      else if( url.startsWith("udp:/") )
         url = url.substring(5);
      else if( url.startsWith("udp:") )
         url = url.substring(4);
      // After the prefix, "5000" gives only a local port and "5000/host:6000" sends to port 6000
      // on host. "5000/6000" has no colon, so the host defaults to localhost and the remote port
      // is read from just after the slash.
      int slash = url.indexOf("/");
      if( slash < 0 ) {
         port = Convert.s2l(url);
      } else {
         port = Convert.s2l(url.substring(0,slash));
         int colon;
         if( (colon = url.indexOf(":")) < 0 ) {
            rhost = "localhost";
            colon = slash;
         } else {
            rhost = url.substring(slash+1,colon);
         }
         rport = Convert.s2l(url.substring(colon+1));
      }
      }

   @Override
   public boolean open()
      {
      isOpen = false;
      try {
         dsock = new DatagramSocket(port);
         // With the 50 ms timeout, receive throws an IOException when no datagram arrives, and
         // read treats that as the end of the data available now.
         dsock.setSoTimeout(50);
         if( dir > 0 ) {
		    buffo = new byte[8+MAXPKTBUF];
            dpacko= new DatagramPacket(buffo, buffo.length);
		    raddr = InetAddress.getByName(rhost);
            dpacko.setAddress(raddr);
            dpacko.setPort(rport);
         } else if( dir <= 0 ) {
		    buffi = new byte[8+MAXPKTBUF];            
            dpacki= new DatagramPacket(buffi, buffi.length);
         }
         isOpen = true;
      } catch( Exception e) { }
      woff = 0;
      roff = 0;
      rlen = 0;
      return isOpen;
      }

   @Override
   public boolean close()
      {
      if( dsock != null ) {
         // Bytes still below the 128-byte send threshold sit in buffo and go out here as a final
         // short datagram.
         if( dpacko != null && woff > 0 ) {
            try {
               dpacko.setLength(woff);
               dsock.send(dpacko);
            } catch( IOException e ) { }
            woff = 0;
         }
         dsock.close();
      }
      return true;
      }

   @Override
   public boolean seek(long offset)
      {
      if( offset != this.offset )
         return false;
      else
         return true;
      }

   @Override
   public long avail() { return 0; }

   @Override
   public int read(byte[] buf, int boff, int bytes)
      {
      int status = 0;
      int off = boff;
      while( bytes > 0 ) {
         // The rest of a datagram that did not fit in the last read is kept for the next one.
         if( roff >= rlen ) {
            try {
               dpacki.setLength(buffi.length);
               dsock.receive(dpacki);
               status = dpacki.getLength();
            } catch( IOException e ) {
               status = -1;
            }
            // A timeout or error stops the loop. The bytes already copied are returned, and -1
            // comes back only if nothing was copied.
            if( status <= 0 )
               break;
            roff = 0;
            rlen = status;
         }
         int n = Math.min(rlen - roff, bytes);
         System.arraycopy(buffi, roff, buf, off, n);
         roff += n;
         bytes -= n;
         off += n;
      }
      bytes = off - boff;
      if( status < 0 && bytes == 0 ) //error
         return status;
      offset += bytes;
      return bytes;
      }

   @Override
   public int write(byte[] buf, int boff, int bytes)
      {
      System.arraycopy(buf, boff, buffo, woff, bytes);
      woff += bytes;
      // Small writes pile up until at least 128 bytes are buffered. If the send fails, -1 is
      // returned and the buffered bytes stay in place.
      if( woff >= MINPKTSIZE ) {
         try {
            dpacko.setLength(woff);
            dsock.send(dpacko);
            woff = 0;
         } catch( IOException e ) { return -1; }
      }
      offset += bytes;
      return bytes;
      }

}
