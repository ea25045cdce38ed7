package nxm.sys.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import nxm.sys.lib.Shell;
import nxm.sys.lib.Time;
import nxm.sys.lib.Table;

/**
 * One HTTP exchange on an {@link HServer}: reads the request from the accepted socket, hands it
 * to the first {@link HSource} of the server that can handle its URI, and writes the answer.
 * <p>
 * A source sets the status and header fields (content type, length, range, last modified) and
 * then calls {@link #open()}, which sends the status line and the headers. The body follows with
 * the write methods and the exchange ends with {@link #close()}, which also closes the socket.
 * {@link #openToBody(String)} and {@link #closeFromBody()} wrap a plain HTML page.
 * <p>
 * A request no source takes, or one a source fails on, gets the server's own error page.
 * For a HEAD request the body bytes are never sent.
 *
 * @see HServer
 * @see HSource
 */
public class HPage implements Runnable
{
    /** The server this page belongs to (null for a page made outside a server). */
    public HServer  server;

    private static boolean debug = false;

    private Socket          sock;
    private InputStream     in;
    private OutputStream    out;

    private String          method  = "GET";
    private String          uri     = "/";
    private String          version = "HTTP/1.0";
    private Map<String,String> headers = new LinkedHashMap<String,String>();
    /**
     * This is set from the request method before that method may be rewritten to GET. It makes
     * write() drop body bytes.
     */
    private boolean         headOnly;

    private int             status = 200;
    private String          contentType = "text/html";
    /**
     * A value of -1 sends no Content-Length header.
     */
    private long            contentLength = -1;
    private String          contentRange;
    private Date            lastModified;

    /**
     * isOpen means the headers were sent. isClosed means the socket was closed or a write failed.
     */
    private boolean         isOpen;
    private boolean         isClosed;

    /** Creates the page for a socket accepted by the given server; {@link #run()} serves it. */
    public HPage(HServer server, Socket sock)
    {
        this.server = server;
        this.sock   = sock;
    }

    /** Reads the request, dispatches it to a source and finishes the answer. */
    public void run()
    {
        try {
            in  = new BufferedInputStream(sock.getInputStream());
            out = new BufferedOutputStream(sock.getOutputStream(), 8192);
            // A bad request was already answered and closed by errorPage. The second close() is
            // then a no-op.
            if (!readRequest()) { close(); return; }
        }
        catch (IOException e) {
            close();
            return;
        }
        if (debug) Shell.writeln("HPage: "+method+" "+uri);

        HSource source = (server == null) ? null : server.getSource(uri);
        if (source == null) {
            errorPage(404, "Not Found", "The requested URL "+uri+" was not found on this server.");
            return;
        }
        // A source that does not answer HEAD itself sees a GET whose body is then dropped.
        headOnly = method.equals("HEAD");
        if (headOnly && !source.handleHeadRequest()) method = "GET";
        try {
            source.handleRequest(uri, this);
        }
        catch (Throwable e) {
            // Once the headers are out, an error page cannot replace the answer, so the error is
            // only logged.
            if (!isOpen) {
                errorPage(500, "Internal Server Error", "Error serving "+uri+": "+e);
                return;
            }
            Shell.printStackTrace("HPage: error serving "+uri, e);
        }
        // A legacy message request is answered later by the macro's handler (HREQUEST event).
        if (source instanceof HMessage && HMessage.getUseLegacyCode())
            while (!isClosed) Time.sleep(0.1);
        // A source that wrote nothing (e.g. headers only for HEAD) still gets its answer sent.
        if (!isOpen) open();
        if (!isClosed) close();
    }

    /** Reads the request line and the header lines. Returns false on an empty or bad request. */
    private boolean readRequest() throws IOException
    {
        String line = readLine();
        while (line != null && line.length() == 0) line = readLine();
        if (line == null) return false;
        String[] parts = line.trim().split("\\s+");
        if (parts.length < 2) {
            errorPage(400, "Bad Request", "Malformed request line.");
            return false;
        }
        method = parts[0].toUpperCase();
        uri = decodePath(parts[1]);
        if (uri.startsWith("http://") || uri.startsWith("https://")) {    // absolute form
            int i = uri.indexOf('/', uri.indexOf("//")+2);
            uri = (i < 0) ? "/" : uri.substring(i);
        }
        // Without a version field, the default "HTTP/1.0" is kept.
        if (parts.length > 2) version = parts[2];
        while ((line = readLine()) != null && line.length() > 0) {
            int i = line.indexOf(':');
            // Names are stored upper-cased so getHeader matches without case. A repeated header
            // keeps its last value. A line without a ':' after the first character is dropped.
            if (i > 0) headers.put(line.substring(0,i).trim().toUpperCase(), line.substring(i+1).trim());
        }
        return true;
    }

    /** Reads one CRLF (or LF) terminated line of the request head, null at end of stream. */
    private String readLine() throws IOException
    {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            // Each byte becomes one char, so a non-ASCII header is read as ISO-8859-1.
            if (c != '\r') sb.append((char)c);
            // An over-long line throws. run() then closes the socket without an answer.
            if (sb.length() > 16384) throw new IOException("Request line too long");
        }
        // A last line without a terminator is still returned if it is not empty.
        if (c < 0 && sb.length() == 0) return null;
        return sb.toString();
    }

    /** Decodes %XX escapes in a request target, its query too (e.g. %7B for the '{' of a table). */
    private static String decodePath(String target)
    {
        if (target.indexOf('%') < 0) return target;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (int i = 0; i < target.length(); i++) {
            char c = target.charAt(i);
            // A '%' with fewer than two characters after it, or followed by non-hex text, is kept
            // literally. '+' is not turned into a space.
            if (c == '%' && i+2 < target.length()) {
                try {
                    bo.write(Integer.parseInt(target.substring(i+1, i+3), 16));
                    i += 2;
                    continue;
                }
                catch (NumberFormatException e) { }
            }
            byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            bo.write(b, 0, b.length);
        }
        // The escapes are collected as bytes and read as UTF-8, so "%C3%A9" yields one character.
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    //-------------------------------------------------------------------------
    // Request

    /** Returns the request method (GET, HEAD, POST, ...). */
    public String getMethod()       { return method; }

    /** Returns the request URI: the path and the query string (decoded). */
    public String getURI()          { return uri; }

    /** Returns the protocol version of the request, e.g. HTTP/1.1. */
    public String getVersion()      { return version; }

    /** Returns the full URL of the request, built from the Host header or the server address. */
    public String getURL()
    {
        String host = getHeader("Host");
        // The fallback order is the Host header, then the server address, then the socket's local
        // address.
        if (host == null && server != null) host = server.getHostPort();
        if (host == null && sock != null) host = sock.getLocalAddress().getHostAddress()+":"+sock.getLocalPort();
        return "http://"+host+uri;
    }

    /** Returns the query parameters of the request as a table (names upper-cased). */
    public Table getParameters()    { return HSource.getParameters(uri); }

    /** Returns a request header (name matched without case), or null if absent. */
    public String getHeader(String name)
    {
        return headers.get(name.toUpperCase());
    }

    /** Returns the first number in a request header, or 0 if absent or not numeric.
        For "Range: bytes=200-" this is 200. */
    public double getHeaderD(String name)
    {
        String v = getHeader(name);
        if (v == null) return 0;
        int i = v.indexOf('=');
        if (i >= 0) v = v.substring(i+1);
        int j = 0;
        // A '-' counts only as the first character, so "bytes=200-499" gives 200. Text with no
        // leading number parses as "" and gives 0.
        while (j < v.length() && (Character.isDigit(v.charAt(j)) || v.charAt(j) == '.'
                                  || (j == 0 && v.charAt(j) == '-'))) j++;
        try { return Double.parseDouble(v.substring(0, j)); }
        catch (NumberFormatException e) { return 0; }
    }

    /** Returns the stream of the request body (e.g. for a POST or an upload). */
    public InputStream getInputStream() { return in; }

    //-------------------------------------------------------------------------
    // Answer header

    public void setStatus(int status)                { this.status = status; }
    public int  getStatus()                          { return status; }
    public void setContentType(String contentType)   { this.contentType = contentType; }
    public void setContentLength(long contentLength) { this.contentLength = contentLength; }
    public void setLastModified(Date lastModified)   { this.lastModified = lastModified; }

    /** Marks a partial answer: bytes first..last of total (status 206). */
    public void setContentRange(long first, long last, long total)
    {
        contentRange = "bytes "+first+"-"+last+"/"+total;
        // A status the source set explicitly is kept. Only the default 200 becomes 206.
        if (status == 200) status = 206;
    }

    /** Sends the status line and the headers. Does nothing if already open. */
    public void open()
    {
        // After close() no headers go out any more.
        if (isOpen || isClosed) return;
        isOpen = true;
        StringBuilder sb = new StringBuilder();
        // The status line always says HTTP/1.0, and with "Connection: close" each socket carries
        // exactly one answer.
        sb.append("HTTP/1.0 ").append(status).append(' ').append(reason(status)).append("\r\n");
        sb.append("Date: ").append(httpDate(new Date())).append("\r\n");
        sb.append("Server: nxm.sys.net.HServer\r\n");
        if (contentType != null)   sb.append("Content-Type: ").append(contentType).append("\r\n");
        if (contentLength >= 0)    sb.append("Content-Length: ").append(contentLength).append("\r\n");
        if (contentRange != null)  sb.append("Content-Range: ").append(contentRange).append("\r\n");
        if (lastModified != null)  sb.append("Last-Modified: ").append(httpDate(lastModified)).append("\r\n");
        sb.append("Accept-Ranges: bytes\r\n");
        sb.append("Connection: close\r\n\r\n");
        // ISO-8859-1 encodes one byte per char, so sb.length() is the byte count. writeRaw
        // bypasses headOnly, so HEAD still gets its headers.
        writeRaw(sb.toString().getBytes(StandardCharsets.ISO_8859_1), 0, sb.length());
    }

    /** Sends the HTML head with the given title and opens the body. */
    public void openToBody(String title)
    {
        open();
        writeln("<html>");
        writeln("<head>");
        writeln("<title>"+title+"</title>");
        writeln("</head>");
        writeln("<body>");
    }

    /** Closes the body and the HTML page, then the exchange. */
    public void closeFromBody()
    {
        writeln("</body>");
        writeln("</html>");
        close();
    }

    //-------------------------------------------------------------------------
    // Answer body

    public void write(String s)
    {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        write(b, 0, b.length);
    }

    public void writeln(String s)   { write(s+"\r\n"); }

    public int write(byte[] buf)    { return write(buf, 0, buf.length); }

    public int write(ByteArrayOutputStream baos)
    {
        byte[] b = baos.toByteArray();
        return write(b, 0, b.length);
    }

    /** Writes body bytes (opening the page first if needed). Returns the count written, or -1
        if the client went away. For HEAD the bytes are counted but not sent. */
    public int write(byte[] buf, int off, int len)
    {
        if (!isOpen) open();
        // A failed earlier write or a close() makes this return -1 without trying.
        if (isClosed) return -1;
        if (headOnly) return len;
        return writeRaw(buf, off, len);
    }

    private int writeRaw(byte[] buf, int off, int len)
    {
        if (out == null) return -1;
        try {
            out.write(buf, off, len);
            return len;
        }
        catch (IOException e) {
            if (debug) Shell.writeln("HPage: write failed "+e);
            // The first failed write marks the page closed, so later writes stop at once.
            isClosed = true;
            return -1;
        }
    }

    public void flush()
    {
        try { if (out != null) out.flush(); }
        catch (IOException e) { }
    }

    /** Writes the body of the server's "Not Found" page for the current URI. */
    public void writeNotFound()
    {
        writeErrorBody(404, "Not Found", "The requested URL "+uri+" was not found on this server.");
    }

    /** Answers with the server's error page. */
    private void errorPage(int code, String title, String text)
    {
        status = code;
        // This clears the header fields a source may have set, so the error page is not sent with
        // its length, range or date.
        contentType = "text/html";
        contentLength = -1;
        contentRange = null;
        lastModified = null;
        open();
        if (!method.equals("HEAD")) writeErrorBody(code, title, text);
        close();
    }

    private void writeErrorBody(int code, String title, String text)
    {
        String host = (server == null) ? "" : " at "+server.getHostPort();
        writeln("<html>");
        writeln("<head><title>"+code+" "+title+"</title></head>");
        writeln("<body>");
        writeln("<h1>"+code+" "+title+"</h1>");
        writeln("<p>"+htmlEncode(text)+"</p>");
        writeln("<hr><address>nxm.sys.net.HServer"+host+"</address>");
        writeln("</body>");
        writeln("</html>");
    }

    /** Ends the exchange: flushes the answer and closes the socket. */
    public void close()
    {
        // A second call does nothing once the socket is released.
        if (isClosed && out == null) return;
        // A page that never opened still sends its headers before the socket closes.
        if (!isOpen && !isClosed && out != null) open();
        isClosed = true;
        try {
            if (out != null) out.flush();
        }
        catch (IOException e) { }
        try {
            if (sock != null) sock.close();
        }
        catch (IOException e) { }
        out = null;
    }

    /** Returns true once the answer is complete and the socket closed. */
    public boolean isClosed()   { return isClosed; }

    //-------------------------------------------------------------------------

    public static void setDebug(boolean val) { debug = val; }

    private static String reason(int code)
    {
        switch (code) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 416: return "Range Not Satisfiable";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 503: return "Service Unavailable";
            // An unlisted code is still sent with its number and this generic text.
            default:  return "Status";
        }
    }

    private static String httpDate(Date d)
    {
        // A new formatter is made for each call, since SimpleDateFormat is not safe to share
        // between threads.
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }

    private static String htmlEncode(String s)
    {
        // '&' is replaced first so the entities added after it stay intact.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public String toString()
    {
        return "HPage["+method+" "+uri+" status="+status+"]";
    }
}
