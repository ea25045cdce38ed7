/*
 * Serves one file over HTTP for one exact URL, and also offers static helpers that stream any
 * BaseFile or DataFile pipe into an HPage. The path is canHandleRequest, then handleRequest, then
 * handle. handle opens the file, answers 404 when it cannot, applies a Range start offset, picks a
 * content type and sends the body in one of three ways. JNLP files get host, port and caret
 * substitution. Small text files may get server-side preprocessing, which expands FORALL blocks
 * and ^{key} references and renders widgets as HTML spans through getControlWidget. Larger files
 * are streamed in chunks. The debug flag and the extension table are static and shared by every
 * instance.
 */
package nxm.sys.net;

import java.util.Date;
import java.util.Hashtable;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.libg.GMenu;
import nxm.sys.libg.GPrompt;
import nxm.sys.libg.GValue;
import nxm.sys.libg.GWidget;

public class HFile extends HSource
{
/**
 * File served by handleRequest; handle opens and closes it on every request, so no open handle is
 * kept between requests.
 */
private BaseFile bf;
/**
 * Static, so setDebug affects every instance and the static helpers alike.
 */
private static boolean debug = false;
final static private String htmlContentType = "text/html";
final static private String textContentType = "text/plain";
final static private String binaryContentType = "application/octet-stream";
final static private String jarContentType = "application/x-java-archive";
final static private String jnlpContentType = "application/x-java-jnlp-file";

//-----------------------------------------------------------------------------
public HFile(String urlPrefix, BaseFile sourceFile) // ... for page content
//-----------------------------------------------------------------------------
{
    // name is the inherited field that getName returns and that canHandleRequest compares against.
    this.name = urlPrefix;
    this.bf = sourceFile;
    if (debug) Shell.writeln("HFile() name=" + urlPrefix + " bf=" + sourceFile);
}

//-----------------------------------------------------------------------------
public static void setDebug(boolean state)
//-----------------------------------------------------------------------------
{
    debug = state;
}

//-----------------------------------------------------------------------------
public static boolean isDebug()
//-----------------------------------------------------------------------------
{
    return debug;
}

//-----------------------------------------------------------------------------
@Override
public boolean canHandleRequest(String url)
//-----------------------------------------------------------------------------
{
    // Exact string equality, so a URL with anything extra, such as a query string, does not match.
    return url.equals(getName());
}

//-----------------------------------------------------------------------------
@Override
public boolean handleHeadRequest()
//-----------------------------------------------------------------------------
{
    // Accepting HEAD routes it to handle, which then sends only headers.
    return true;
}

//-----------------------------------------------------------------------------
@Override
public void handleRequest(String url, HPage httpPage)
//-----------------------------------------------------------------------------
{
    // Delegates to the static handle so the same serving logic is reusable for files not bound to
    // an HFile.
    handle(bf, httpPage, null);
}

//-----------------------------------------------------------------------------
public static void handle(BaseFile bf, HPage httpPage, String reqName)
//-----------------------------------------------------------------------------
{
    if (debug) Shell.writeln("HFile.handle() " + httpPage.getMethod() + " bf.url=" + bf.getURL());
    boolean isHeadRequest = httpPage.getMethod().equals("HEAD");
    bf.open(33);
    // The file could not be opened, so it is not closed here; a HEAD request gets the 404 status
    // without the not-found body.
    if (!bf.isOpen){
        httpPage.setStatus(404);
        httpPage.open();
        if (!isHeadRequest) httpPage.writeNotFound();
        httpPage.close();
        return;
    }
    int n;
    int bufSize = 32768;
    double size = bf.getSize();
    // Only a starting byte offset is used from the Range header; a value of zero or less means the
    // whole file is sent.
    double rangeS = httpPage.getHeaderD("Range");
    // The null default makes an unknown extension return null, which triggers the BaseFile MIME
    // lookup on the name instead.
    String contentType = getContentType(bf.fn.getExt(), null); // try filename.ext
    if (contentType == null){
        contentType = BaseFile.getMimeType(null, bf.getName());
    }
    // A last-modified time of zero or less is not sent as a header.
    long lastModified = bf.getResource().lastModified();
    if (rangeS > 0 && rangeS >= size){ // nothing at or past the end: 416, no body
        httpPage.setStatus(416);
        httpPage.setContentLength(0);
        httpPage.open();
        httpPage.close();
        bf.close();
        return;
    }
    // Example: size 1000 and Range 200 seeks to byte 200, sends Content-Range 200-999/1000 and a
    // content length of 800.
    if (rangeS > 0){
        bf.seek(rangeS);
        httpPage.setContentRange((long)(rangeS), (long)(size - 1), (long)size); // Range defined by byte count range: first byte to last byte actually
        size -= rangeS;
    }
    if (lastModified > 0){
        httpPage.setLastModified(new Date(lastModified));
    }
    httpPage.setContentType(contentType);
    // Set before the body branches; the JNLP and preprocessing paths overwrite it when the text
    // changes length.
    httpPage.setContentLength((long)size);
    if (isHeadRequest){
        httpPage.open();
    }
    else {
        // The whole file is read into one array here whatever its size, so the size must fit in an
        // int.
        if ("application/x-java-jnlp-file".equals(contentType)){
            n = (int)size; // force int
            byte[] bytes = new byte[n];
            bf.read(bytes, 0, n); // read at once
            String s0 = new String(bytes);
            if (httpPage.server != null) {
                // MYHOST and MYPORT become the server's host and port, then caret expressions are
                // evaluated. The length is reset because substitution changes the byte count.
                // Without a server, the raw bytes go out with the original length.
                s0 = s0.replaceAll("MYHOST", httpPage.server.getHost());        // default to server's name
                s0 = s0.replaceAll("MYPORT", "" + httpPage.server.getPort());   // default to socket's port
                s0 = httpPage.server.parent.MA.evaluateCarets(s0);
                bytes = s0.getBytes();                                           // back to bytes
                httpPage.setContentLength(bytes.length);
            }
            httpPage.open();
            httpPage.write(bytes);
        }
        else if (size <= bufSize){  // for a fair amount of files
            n = (int)size; // force int
            byte[] b = new byte[n];
            n = bf.read(b, 0, n); // read at once
            // Do server side pre-processing for non binary short txt files
            if (!binaryContentType.equals(contentType) && !jarContentType.equals(contentType)){
                String s0 = new String(b, 0, Math.min(200, n));
                if (httpPage.server != null && s0.indexOf("NMSSPP=ON") > 0){
                    StringBuffer sb = new StringBuffer(new String(b, 0, n));
                    // The returned character count is replaced by the encoded byte length, since
                    // getBytes can produce a different number of bytes.
                    n = serverSidePreProcess(sb, httpPage, reqName);
                    b = sb.toString().getBytes();
                    n = b.length;
                    httpPage.setContentLength(n);
                }
            }
            httpPage.open();
            httpPage.write(b, 0, n);
        }
        else {
            // Larger files go out in 32 KiB chunks; a negative result from either the read or the
            // write stops the loop.
            byte[] b = new byte[bufSize];
            httpPage.open();
            while (size > 0){
                n = (int)Math.min(size, bufSize);
                int nr = bf.read(b, 0, n);
                if (nr < 0) break;
                nr = httpPage.write(b, 0, nr);
                if (nr < 0) break;
                size -= n;
            }
        }
    }
    // Every path that opened the file closes the page and then the file.
    httpPage.close();
    bf.close();
}

// Expands FORALL blocks and ^{key} references in the page text
static private int serverSidePreProcess(StringBuffer sb, HPage httpPage, String reqName)
{
    // Numbers the widgets in replacement order, which gives element ids he1, he2 and so on.
    int promptCount = 1;
    // Without a server, the text comes back unchanged.
    if (httpPage == null || httpPage.server == null){
        return sb.length();
    }
    Midas MGR = httpPage.server.getMidas();
    int m0, m1;
    // FORALL blocks have the form <!-- FORALL spec -->body<!-- ENDFOR -->. They are expanded
    // before ^{key} references, so references produced in the repeated bodies are still resolved
    // below.
    while ((m0 = sb.indexOf("<!-- FORALL")) >= 0){
        int m = sb.indexOf("<!-- ENDFOR -->", m0);
        m1 = sb.indexOf(">", m0);
        String s = serverSideSub(sb.substring(m0+12, m1-2), MGR);
        // The spec, after its own ^{key} references are resolved, has the form a:b. The start is
        // the single character before the colon and the end is the text after it. Example: 1:3
        // with body row# gives row1row2row3.
        int k = s.indexOf(':');
        int i0 = Convert.s2l(s.substring(k-1,k));
        int i1 = Convert.s2l(s.substring(k+1));
        String value = sb.substring(m1+1, m);
        String s1 = "";
        for (int i = i0; i <= i1; i++){
            s1 = s1 + StringUtil.replaceAll(value, "#", "" + i);
        }
        // Adding 15 moves past the 15-character <!-- ENDFOR --> marker, so the whole block from
        // FORALL through ENDFOR is replaced.
        sb.replace(m0, m+15, s1);
    }
    // lastIndexOf finds the innermost reference first. In ^{A^{B}}, B is replaced first and the
    // outer key is then built from its result.
    while ((m0 = sb.lastIndexOf("^{")) >= 0){
        m1 = sb.indexOf("}", m0);
        String key = sb.substring(m0+2, m1).toUpperCase();
        Object obj = null;
        String result = "XXX";
        // Keys are upper-cased. HS. keys are looked up on the server object, and all other keys in
        // the Midas results table. Widgets become interactive HTML, other objects their toString,
        // and anything unresolved becomes XXX.
        if (key.startsWith("HS.")){
            key = key.substring(3);
            obj = KeyObject.getKey(httpPage.server, key, null, MGR);
        }
        else {
            if (MGR != null){
                obj = MGR.results.get(key);
            }
        }
        if (obj instanceof GWidget w){ // Modern Java pattern - smart if with cast!
            result = getControlWidget(w, promptCount++, httpPage.server.getMidas());
        }
        else if (obj != null){
            result = obj.toString();
        }
        // Replaces from the ^{ through the closing brace.
        sb.replace(m0, m1+1, result);
    }
    return sb.length();
}

/**
 * Resolves ^{key} references in a FORALL spec, innermost first as in serverSidePreProcess, but
 * always as strings from the results table; XXX appears only when there is no Midas.
 */
private static String serverSideSub(String s, Midas MGR)
{
    int m0, m1;
    while ((m0 = s.lastIndexOf("^{")) >= 0){
        m1 = s.indexOf("}", m0);
        String key = s.substring(m0+2, m1).toUpperCase();
        Object obj = null;
        String result = "XXX";
        if (MGR != null){
            result = MGR.results.getS(key);
        }
        s = s.substring(0, m0) + result + s.substring(m1+1);
    }
    return s;
}

// Encodes a value for use as HTML element text
private static String htmlText(String s)
{
    // String.valueOf turns a null value into the text null before escaping.
    return HMobile.escapeHtml(String.valueOf(s));
}

// Encodes a value as a single-quoted JavaScript string argument inside an HTML attribute
private static String jsArg(String s)
{
    String v = String.valueOf(s);
    StringBuilder js = new StringBuilder(v.length());
    // First pass adds JavaScript string escapes; the second pass below must keep the backslashes
    // it adds.
    for (char c : v.toCharArray()){
        switch (c){
            case '\\': js.append("\\\\"); break;
            case '\'': js.append("\\'");  break;
            case '\n': js.append("\\n");  break;
            case '\r': js.append("\\r");  break;
            default:   js.append(c);
        }
    }
    StringBuilder sb = new StringBuilder(js.length());
    for (int i = 0; i < js.length(); i++){
        char c = js.charAt(i);
        // Backslash stays literal so the escapes added above survive the HTML decode. Everything
        // else outside this set becomes a numeric entity, because the event-handler attributes
        // built from it are unquoted. For example, a b' becomes a&#32;b\&#39;.
        if (Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-' || c == '/' || c == ':' || c == ',' || c == '|' || c == '\\'){
            sb.append(c);
        }
        else {
            sb.append("&#").append((int)c).append(';');
        }
    }
    return sb.toString();
}

/**
 * Builds the HTML for one widget. Element ids are single-quoted, so promptCount 3 gives 'he3',
 * plus 'he3q' for the aux selector of a file chooser. Other widget types keep the plain anchor
 * with escaped text.
 */
public static String getControlWidget(GWidget w, int promptCount, Midas MM)
{
    String w_value = w.getValueString();
    String w_text = htmlText(w_value);
    String w_arg = jsArg(w_value);
    String w_id = "'he" + promptCount + "'";
    String w_idq = "'he" + promptCount + "q'";
    String s = "<a id=" + w_id + ">" + w_text + "</a>";

    // With flag 8 set, the widget is rendered through gnoedit instead of a selection or entry
    // handler.
    if (w.getFlag(8)){
        s = "<span id=" + w_id + " onmouseover=gnoedit(" + w_id + ")>" + w_text + "</span>";
    }
    
    else if (w instanceof GPrompt){
        GPrompt gp = (GPrompt) w;
        // The choices are one comma-separated string passed to gselect, always starting with the
        // &ltEnter&gt entry.
        String choices = "&ltEnter&gt";
        if (gp.isFileChooser()){
            String aux = gp.getAux();
            String auxes = MM.results.getString("AUX.READ");
            // The chooser's own aux is put in front of the AUX.READ list when it is absent, and
            // the pipes become commas for the selector.
            if (auxes.indexOf(aux) < 0) auxes = aux + "|" + auxes;
            choices += ",&ltAux=" + aux + "&gt";
            String pauxes = auxes.replace("|",",");
            String filt = "tmp|prm";
            String aliases = gp.getFilter();
            // A filter such as foo.tmp splits into alias foo and extension tmp; without a dot
            // after the first character, the whole filter is the alias and tmp|prm is kept.
            int j = aliases.indexOf('.');
            if (j > 0){
                filt = aliases.substring(j+1);
                aliases = aliases.substring(0, j);
            }
            String s1 = MM.io.getAuxPath(aux);
            // The RAM aux is listed with an empty extension filter.
            filt = aux.equals("RAM") ? "" : filt;
            String[] list = MM.io.listFiles(s1, aliases, filt);
            if (list != null){
                for (int i = 0; i < list.length; i++){
                    choices = choices + "," + jsArg(list[i]);
                }
            }
            // Two spans are produced: an aux selector bound to GC.<label>.AUX, then the file
            // selector bound to the widget label.
            String s2 = "<span id=" + w_idq + " onmouseover=gselect(" + w_idq + ",'GC." + w.label + ".AUX','" + jsArg(pauxes) + "','" + jsArg(aux) +"')>&nbsp</span>";
            s = s2 + "<span id=" + w_id + " onmouseover=gselect(" + w_id + ",'" + w.label + "','"  + choices + "','" + w_arg + "')>" + w_text + "</span>";
        }
        else {
            s = "<span id=" + w_id + " onmouseover=gselect(" + w_id + ",'" + w.label + "','"  + choices + "','" + w_arg + "')>" + w_text + "</span>";
        }
    }

    else if (w instanceof GPrompt){
        s = "<span id=" + w_id + " onclick=gprompt(" + w_id + ",'" + w.label + "','" + w_arg + "')>" + w_text + "</span>";
    }
    else if (w instanceof GMenu) {
        // With this flag set, an &ltEnter&gt choice precedes the menu items.
        String v = ((GMenu)w).getFlag(2097152) ? "&ltEnter&gt," : "";
        s = "<span id=" + w_id + " onmouseover=gselect(" + w_id + ",'" + w.label + "','" + v + ((GMenu)w).getItems() + "','" + w_arg + "')>" + w_text + "</span>";
    }
    else if (w instanceof GValue) {
        // GValue widgets open the gvalue editor on mouseover with the current value.
        s = "<span id=" + w_id + " onmouseover=gvalue(" + w_id + ",'" + w.label + "','" + w_arg + "')>" + w_text + "</span>";
    }
    else if (w instanceof GValue) {
        s = "<span id=" + w_id + " onclick=gselect(" + w_id + ",'" + w.label + "','" + w_arg + "')>" + w_text + "</span>";
        s = "<span id=" + w_id + " onclick=gprompt(" + w_id + ",'" + w.label + "','" + w_arg + "')>" + w_text + "</span>";
        s = "<span id=" + w_id + " onclick=gvalue(" + w_id + ",'" + w.label + "','" + w_arg + "')>" + w_text + "</span>";
    }
    return s;
}

public static String getControlWidgetOrig(GWidget w, String focus, Midas MGR)
{
    // A widget gets the focused rendering only when it is active and its label equals the focus
    // name; otherwise it becomes a link to ?label.
    boolean active = !w.getFlag(8);
    boolean doFocus = focus != null && focus.equals(w.label) && active;
    boolean isFileW = false;
    String s;
    if (!doFocus) {
        s = w.getValueString();
        // A null or empty value is shown as [].
        if (s == null || s.length() == 0) s = "[]";
        s = "<a href=\"?" + w.label + "\">"+ htmlText(s) + "</a>";
    }
    else
    if (w instanceof GPrompt){
        s = w.getValueString();
        if (s == null || s.length() == 0) s = "[]";
        GPrompt gp = (GPrompt) w;
        if (gp.isFileChooser()){
            // A file chooser shows an Enter link, the bold value, and one link per aux from the
            // pipe-separated AUX.READ list, each targeting the files frame.
            s = "[<a id=\"" + w.label +"\" onClick=\"gcprompt('" + w.label + "','" + jsArg(s) + "')\">Enter:</a>,<b>" + htmlText(s) + "</b>,Auxes";
            String auxes = MGR.results.getString("AUX.READ");
            Parser P = new Parser(auxes, '|');
            P.reset();
            while (P.more()){
                String aux = P.next();
                String pathname = MGR.io.getAuxPath(aux);
                s = s + ",<a href='filesPage.html?Aux" + htmlText(aux) + "' target='filesFrame'>" + htmlText(aux) + "</a>";
            }
            s = s + "]";
        }
        else {
            String value = s;
            // Other prompts show the value, an Enter link and a Default link that requests
            // ?label=value.
            s = "[" + htmlText(value) + "] <a id=\"" + w.label + "\" onClick=\"gcprompt('" + w.label + "','" + jsArg(value) + "')\">Enter</a>";
                    s += " <a href=\"?" + w.label + "=" + htmlText(value) + "\">Default</a>";
        }
    }
    else {
        // Other widgets use their text form after choice lookup by HQuery, trimmed from the first
        // [ through the last ].
        s = w.toString();
        s = HQuery.lookForChoices(w.label, s, false, active);
        int p = s.indexOf("[");
        int q = s.lastIndexOf("]");
        if (p >=0 && q > p) s = s.substring(p, q+1);
    }
    if (doFocus) {
        // A focused widget gets a leading < link to the bare ? query.
        s = "<a href=\"?\">&lt</a>" + s;
    }
    return s;
}

//-----------------------------------------------------------------------------
public static void handlePipe(DataFile pf, HPage httpPage)
//-----------------------------------------------------------------------------
{
    // Open failure is handled the same way as in handle.
    pf.open(33);
    boolean isHeadRequest = httpPage.getMethod().equals("HEAD");
    if (!pf.isOpen){
        httpPage.setStatus(404);
        httpPage.open();
        if (!isHeadRequest) httpPage.writeNotFound();
        httpPage.close();
        return;
    }
    int n;
    int bufSize = 1024;
    String contentType = binaryContentType;
    httpPage.setContentType(contentType);
    // A pipe has no fixed size, so a fixed 1024*1024*100 = 104857600 bytes is advertised whatever
    // is actually sent.
    httpPage.setContentLength((long)(1024 * 1024 * 100));
    if (isHeadRequest){
        httpPage.open();
    }
    else {
        httpPage.open(); // do it ourselves...
        // Data start and size are set before any read, so reads begin right after the header.
        pf.setDataStart(DataFile.HEADER_SIZE); // overriding getDataStart
        pf.setDataSize(1024 * 1024); // overriding getDataSize
        // The header bytes go out first, followed by data until a read or a write returns a
        // negative count.
        httpPage.write(pf.hb, 0, DataFile.HEADER_SIZE); // header in front.

        byte[] b = new byte[bufSize];
        for (;;){
            n = pf.read(b, 0, bufSize);
            if (n < 0) break;
            n = httpPage.write(b, 0, n);
            if (n < 0) break;
        }
    }
    httpPage.close();
    pf.close();
}

//-----------------------------------------------------------------------------
static private String getContentType(String ext)
//-----------------------------------------------------------------------------
{
    return getContentType(ext, binaryContentType);
}

//-----------------------------------------------------------------------------
@InternalUseOnly
static public String getContentType(String ext, String defaulttype)
//-----------------------------------------------------------------------------
{
    // The extension is lower-cased, so HTML matches html, and it must not be null. The table is
    // built on the first call and shared by all callers afterward. An unmatched extension returns
    // defaulttype, which may be null.
    ext = ext.toLowerCase();
    if (types == null){
        Hashtable<String, String> h = new Hashtable<String, String>();
        h.put("xhtml", htmlContentType);
        h.put("html", htmlContentType);
        h.put("htm", htmlContentType);
        h.put("mm", textContentType);
        h.put("key", textContentType);
        h.put("txt", textContentType);
        h.put("java", textContentType);
        h.put("c", textContentType);
        h.put("h", textContentType);
        h.put("tmp", binaryContentType);
        h.put("prm", binaryContentType);
        h.put("pkt", binaryContentType);
        h.put("det", binaryContentType);
        h.put("jnlp", jnlpContentType);
        h.put("jar", jarContentType);
        h.put("jardiff", "application/x-java-archive-diff");
        types = h;
    }
    String type = types.get(ext);
    if (type == null) type = defaulttype;
    return type;
}
/**
 * Null until the first getContentType call builds it.
 */
private static Hashtable<String, String> types;

} // End HFile
