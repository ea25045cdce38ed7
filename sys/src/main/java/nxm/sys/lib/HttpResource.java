package nxm.sys.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.FilenameFilter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A resource over HTTP or HTTPS. Reading, seeking and lengths are those of {@link UrlResource};
 * this class adds HTTP status checks and the listing of the entries of a directory page.
 */
public class HttpResource extends UrlResource {

  /**
   * Only quoted values free of '?', '#' and quotes match, so a link with a query or fragment is
   * not matched at all.
   */
  private static final Pattern HREF = Pattern.compile("href\\s*=\\s*[\"']([^\"'?#]+)[\"']", Pattern.CASE_INSENSITIVE);

  /**
   * Returns the URL with its port written out (80 for http, 443 for https) when it has none, or
   * the same URL object when it already names a port or the protocol has no default.
   */
  public static URL createURLWithPort (URL url) throws MalformedURLException {
    if (url.getPort() >= 0 || url.getDefaultPort() < 0) return url;
    try {
      return new URL(url.getProtocol() + "://" + (url.getUserInfo() != null ? url.getUserInfo() + "@" : "")
          + url.getHost() + ":" + url.getDefaultPort() + url.getFile()
          + (url.getRef() != null ? "#" + url.getRef() : ""));
    }
    catch (Exception e) {
      throw new MalformedURLException("Can not add a port to " + url + ": " + e.getMessage());
    }
  }

  /** Does the resource exist (an HTTP status below 400 for a HEAD request)? */
  @Override
  public boolean exists() {
    try {
      URLConnection c = new URI(getURL()).toURL().openConnection();
      // Redirects (3xx) count as existing. Non-HTTP connections count as existing without a check,
      // and any failure counts as missing.
      if (c instanceof HttpURLConnection) {
        HttpURLConnection h = (HttpURLConnection)c;
        h.setRequestMethod("HEAD");
        int code = h.getResponseCode();
        h.disconnect();
        return code < 400;
      }
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  /** Is the resource a directory (its URL ends with '/')? */
  @Override
  public boolean isContainer() {
    String u = getURL();
    return u != null && u.endsWith("/");
  }

  /** Returns the entries linked from the page of a directory resource (relative links, or
      absolute ones under the directory's path as an HServer index page gives them). */
  @Override
  public String[] getEntryList (FilenameFilter filter) {
    List<String> names = new ArrayList<String>();
    try (InputStream in = new URI(getURL()).toURL().openStream()) {
      // Decoded with the platform default charset.
      String page = new String(in.readAllBytes());
      String path = new URI(getURL()).getPath();
      Matcher m = HREF.matcher(page);
      while (m.find()) {
        String href = m.group(1);
        // Strips the directory's own path, e.g. path /data/ turns /data/a.txt into a.txt; a root
        // path "/" is not stripped.
        if (path.length() > 1 && href.startsWith(path)) href = href.substring(path.length());
        // Skips the directory itself, other absolute paths, parent links and full URLs.
        if (href.length() == 0 || href.startsWith("/") || href.startsWith("..") || href.indexOf("://") > 0) continue;
        if (!names.contains(href)) names.add(href);
      }
    }
    catch (IOException | java.net.URISyntaxException e) {
      // Returns null, not an empty list, when the page cannot be read.
      return null;
    }
    return filterEntries(filter, names.toArray(new String[names.size()]));
  }

  @Override
  public String toString() {
    return "HttpResource: " + getURL();
  }
}
