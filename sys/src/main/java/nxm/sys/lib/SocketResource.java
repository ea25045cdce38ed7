/*
 * Wraps a TCP socket as a stream resource: when dir is above zero it listens on the port and
 * writes to the first connection it accepts, otherwise it connects to host:port and reads. setURL
 * takes host and port from the URL, and open reads an optional TIMEOUT qualifier in seconds. The
 * logical offset, which seek may move anywhere, is kept apart from soffset, the bytes that have
 * really crossed the wire, and read and write reconcile the two. connectSockets opens several
 * client sockets in turn, each on a MidasThread that runs run().
 */
package nxm.sys.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import nxm.sys.inc.Debug;

/**
 * Support for Internet Socket connections
 * <p>
 * When Writing, we do listen/accept
 * When Reading, we do connect
 */
public class SocketResource extends IOResource implements Runnable {
	/** Bitflag indicating whether to ensure that the two connections are in the correct order */
    public final static int UNTANGLE = 1;
    public final static int CLOSED  = -1;
    public final static int REOPEN  = -2;

    // The socket
    InputStream sis;
    OutputStream sos;
    // Connection with the socket
    ServerSocket server;
    Socket socketToMe;
    //
    String host;
    int port;
    long skip;
    int timeout;
    /**
     * Bytes actually passed through the socket so far; offset may sit ahead of or behind this.
     */
    long soffset; // socket stream offset

    @Override
    public boolean exists() { return (dir < 0);}

    @Override
    public boolean isStream() { return true;}

    @Override
    public void setURL(String url) {
    	super.setURL(url);

    	// chop stp, stream-type, from URL
        if (url.startsWith("stp://")) {
        	url = url.substring(6);
        } else if (url.startsWith("stp:/")) {
        	url = url.substring(5);
        } else if (url.startsWith("stp:")) {
        	url = url.substring(4);
        }
        int i = url.indexOf(":");
        this.host = url.substring(0, i);
        this.port = Convert.s2l(url.substring(i + 1));
    }

    @Override
    public boolean open() {
        isOpen = false;
        // TIMEOUT is in seconds and becomes milliseconds; a small positive value such as 0.0004
        // truncates to 0, which sockets treat as no timeout, so it is raised to 1.
        double t = (qualTable==null ? 0d : qualTable.getD("TIMEOUT",0d));
        timeout = (int)(t*1000);
        if (t > 0 && timeout <= 0){timeout = 1;}

        try {
            // isOpen is still false here, so these calls return at once without connecting; the
            // real connection is made by the first read or write through the indefinite getters.
            if(dir > 0) {
                server = new ServerSocket(port);
                server.setSoTimeout(timeout);
                sos=getOutputStream(false);
            } else if(dir <= 0) {
                sis = getInputStream(false);
            }
            isOpen = true;
        }catch(Exception e){
            if(M.debug(Debug.TRACE))
            M.warning("SocketResource - exception during open()"+e);
        }
        soffset=0;
        return isOpen;
    }

    @Override
    public boolean close() {
        try {
            if (sis != null) { sis.close(); sis = null; }
            if (sos != null) { sos.close(); sos = null; }
            if (server != null) { server.close(); server = null; }
            isOpen = false;
        } catch (IOException e) {
            // A failed close leaves the resource marked open.
            isOpen = true;
        }
        return isOpen;
    }

	/** Keeps retrying on connection timeouts until connected. */
	@Override
	public InputStream getInputStream() { return getInputStream(true); }
	/** Keeps retrying on connection timeouts until connected. */
	@Override
	public OutputStream getOutputStream() { return getOutputStream(true); }

	/**
	 * Retries while open and unconnected; a timeout returns null only when indefinite is false,
	 * and any other failure is rethrown as MidasException.
	 */
	protected InputStream getInputStream(boolean indefinite) {
		while (isOpen && sis == null) {
			try {
			    Socket socket = new Socket(host, port);
			    socket.setSoTimeout(timeout);
			    sis=socket.getInputStream();
			} catch (SocketTimeoutException e) {
				if (! indefinite) {
					return null;
				}
			} catch (Exception e) {
				throw new MidasException("Error connecting to " + host + ":" + port + ": " + e, e);
			}
		}
		return sis;
	}

	protected OutputStream getOutputStream(boolean indefinite) {
		while (isOpen && sos == null) {
			try {
				// Blocks for at most the timeout set on the server in open.
				Socket socket = server.accept();
				socket.setSoTimeout(timeout);
				sos = socket.getOutputStream();
			} catch (SocketTimeoutException e) {
				if (! indefinite) {
					return null;
				}
			} catch (Exception e) {
				throw new MidasException("Error connecting to port " + port + ": " + e, e);
			}
		}
		return sos;
	}

    @Override
    public boolean seek(long off) {
        // A stream cannot rewind past soffset, so this returns false, yet offset still moves; read
        // then yields zeros for those positions and write drops them.
        boolean ok = (off >= soffset);
        offset = off;
	    return ok;
    }

    @Override
    public long seek() {
        return offset;
    }

    @Override
    public long avail() {
    	if (sis == null) {return 0;}
    	// Bytes buffered in the socket, shifted by how far offset lies ahead of or behind soffset.
    	try {return (sis.available() + soffset - offset);}
        catch (IOException e) {return 0;}
    }

    @Override
    public int read(byte[] b, int boff, int bytes) {
        int n;
        int togo = bytes;

        try {
            while (offset < soffset && togo > 0) {
               b[boff++] = 0;
               --togo;
               ++offset;
            }

            // Skipped data is read into the caller's buffer, at most bytes at a time, and
            // overwritten by the real read below.
            while (soffset < offset) { // seeking forward
                int skip = (int) Math.min(offset - soffset, bytes);
                n = getInputStream().read(b, boff, skip);
                if (n >= 0) {soffset += n;}
                else { return -1; }
            }

            while (togo > 0) {
                if ((n = getInputStream().read(b, boff, togo)) >= 0) {
                    togo -= n;
                    boff += n;
                    offset += n;
                    soffset = offset;
                } else {
                    // End of stream gives -1 only when nothing was read; otherwise the partial
                    // count is returned.
                    if (togo == bytes) {return -1;}
                    break;
                }
            }
        } catch (IOException e) {
            return -1; // indicates a read error
        }
        return bytes - togo;
    }

    /* Zeros are written when seeking forward. */
    @Override
    public int write(byte[] b, int boff, int bytes) {
        int togo = bytes;
        byte[] fbuf = null;

        try {
            // Positions already sent cannot be rewritten, so these input bytes are dropped.
            while (offset < soffset && togo > 0) { // seeking backward
               ++boff;
               --togo;
               ++offset;
            }

            // Fills the gap with zeros in chunks no larger than bytes.
            while (soffset < offset) { // seeking forward (zero fill)
            	if (fbuf == null) {fbuf = new byte[bytes];}
                int fill = (int) Math.min(offset - soffset, bytes);
                int num = fill;
                getOutputStream().write(fbuf, 0, fill);
                if (num >= 0) {soffset += num;}
                else { return -1; }
            }

            // OutputStream.write either writes everything or throws, so num equals togo and this
            // loop runs once.
            while (togo > 0) {
                int num = togo;
                getOutputStream().write(b, boff, togo);
                if (num >= 0) {
                    togo -= num;
                    boff += num;
                    offset += num;
                    soffset = offset;
                } else {
                    if (togo == bytes) {return -1;}
                    break;
                }
            }
        }  // end try
        catch (IOException e) { return -1;} // indicates write error

        return bytes - togo;
    }

    /**
     * Each socket is made on its own thread, awaited for timeout milliseconds; if the thread is
     * still alive or produced no socket, it is interrupted and null is returned after a 500 ms
     * pause.
     */
    public Socket[] connectSockets(String host, int port, int nsock, int timeout, int flags) {
	    this.host = host;
	    this.port = port;
	    var socks = new Socket[nsock];

	    try {
	        int i;
	        for (i = 0;i < nsock; i++) {
	            socketToMe = null;
	            var m = new MidasThread(M, this);
	            m.start();
	            m.join(timeout);
	            if (m.isAlive() || socketToMe == null) {
	                // Something failed...
	                m.interrupt();
	                Thread.sleep(500);
	                return null;
	            }
	            socks[i] = socketToMe;
	        }

	        // Reads up to 16 bytes from each socket, consuming them, and swaps the pair unless the
	        // first socket's data starts with 'S'.
	        if (nsock == 2 && (flags & UNTANGLE) != 0) {
		        var bufi = new byte[16];
		        var bufo = new byte[16];
		        socks[0].getInputStream().read(bufi);
		        socks[1].getInputStream().read(bufo);
		        // TBD: Check if bufi and bufo contain "super" packet characters
		        if ((char)bufi[0] != 'S') {
		        	// Normal R,W Control,Data socket ordering
		        	var stmp = socks[0];
		        	socks[0] = socks[1];
		        	socks[1] = stmp;
		        }
	        }
	        return socks;
	    } catch (Exception e) {
		    throw new MidasException("Connect Sockets", e);
	    }
	}

    @Override
    public void run() {
		try {
		    // Sets the shared field that connectSockets inspects after join.
		    socketToMe = new Socket(host, port);
		} catch (Exception e){
			throw new MidasException("Socket connect", e);
		}
	}
}
