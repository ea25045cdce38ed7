package nxm.sys.lib;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Sets up the JVM-wide SSL (TLS) context used by HTTPS connections: the private key and
 * certificate of the user (a PKCS12 or JKS key store), the trusted certificates, and the host
 * name check. Passwords are given directly or in the first line of a password file.
 */
public class SSLUtilities {

  private static String nssLibsDir = null;

  private SSLUtilities() { }

  /** Sets the folder of the NSS libraries (kept for key stores held by NSS); null for none. */
  public static void setNssLibsDir (String dir) { nssLibsDir = dir; }

  /** Signs a local jar file with the default key store (see JarFile.signJarFile). */
  public static void signJarFile (FileName jarFile) {
    JarFile.signJarFile(Shell.getSharedMidasContext(), jarFile);
  }

  /** Sets up SSL with the given key and the default trust, checking host names. */
  public static String initSSLContext (Midas M, String keyStoreType, String propsFile, String privKeyFile,
      String passwd, String passwdFile, String trustStoreFile, String trustPasswd) {
    return init(M, keyStoreType, propsFile, false, privKeyFile, passwd, passwdFile, trustStoreFile, trustPasswd, false, false);
  }

  /** Sets up SSL with the given key and the default trust, without host name checks. */
  public static String initAnyHostNameSSL (Midas M, String keyStoreType, String propsFile, String privKeyFile,
      String passwd, String passwdFile, String trustStoreFile, String trustPasswd) {
    return init(M, keyStoreType, propsFile, false, privKeyFile, passwd, passwdFile, trustStoreFile, trustPasswd, false, true);
  }

  /** Sets up SSL with the given key, trusting every server and host name on HTTPS URL connections. */
  public static String initInsecureSSL (Midas M, String privKeyFile, String passwd, String passwdFile) {
    return init(M, null, null, false, privKeyFile, passwd, passwdFile, null, null, true, true);
  }

  /**
   * Sets up SSL with the given key, trusting every server and host name on HTTPS URL
   * connections, after loading a properties file into the system properties (propsForUser also
   * loads ~/.nxm/ssl.properties).
   */
  public static String initInsecureSSL (Midas M, String privKeyFile, String passwd, String passwdFile,
      String propsFile, boolean propsForUser) {
    return init(M, null, propsFile, propsForUser, privKeyFile, passwd, passwdFile, null, null, true, true);
  }

  private static String init (Midas M, String keyStoreType, String propsFile, boolean propsForUser,
      String privKeyFile, String passwd, String passwdFile, String trustStoreFile, String trustPasswd,
      boolean trustAll, boolean anyHost) {
    try {
      if (propsForUser) {
        String up = System.getProperty("user.home") + "/.nxm/ssl.properties";
        if (Files.exists(Paths.get(up))) loadProperties(up);
      }
      if (propsFile != null) loadProperties(propsFile);
      char[] pw = password(passwd, passwdFile);
      KeyManager[] kms = null;
      String userDN = null;
      if (privKeyFile != null) {
        String type = (keyStoreType != null)? keyStoreType :
          (privKeyFile.toLowerCase().endsWith(".jks")? "JKS" : "PKCS12");
        KeyStore ks = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(FileUtil.toLocalFileName(privKeyFile))) {
          ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        kms = kmf.getKeyManagers();
        userDN = subjectOf(ks);
      }
      TrustManager[] tms;
      if (trustAll) {
        tms = new TrustManager[]{ new X509TrustManager() {
          @Override public void checkClientTrusted (X509Certificate[] c, String a) { }
          @Override public void checkServerTrusted (X509Certificate[] c, String a) { }
          @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }};
      }
      else {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore ts = null;
        if (trustStoreFile != null) {
          ts = KeyStore.getInstance(trustStoreFile.toLowerCase().endsWith(".jks")? "JKS" : "PKCS12");
          try (InputStream in = new FileInputStream(FileUtil.toLocalFileName(trustStoreFile))) {
            ts.load(in, (trustPasswd == null)? null : trustPasswd.toCharArray());
          }
        }
        tmf.init(ts);
        tms = tmf.getTrustManagers();
      }
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(kms, tms, null);
      if (trustAll) {
        // Only HTTPS URL connections trust every server: the JVM-wide default context holds the
        // same key but checks certificates with the default trust.
        SSLContext def = SSLContext.getInstance("TLS");
        def.init(kms, null, null);
        SSLContext.setDefault(def);
      }
      else SSLContext.setDefault(ctx);
      HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
      if (anyHost) {
        HostnameVerifier any = (host, session) -> true;
        HttpsURLConnection.setDefaultHostnameVerifier(any);
      }
      return userDN;
    }
    catch (Exception e) {
      throw new MidasException("SSL set up failed: " + e.getMessage(), e);
    }
  }

  private static void loadProperties (String file) throws java.io.IOException {
    Properties p = new Properties();
    try (InputStream in = FileUtil.getInputStreamFor(file)) {
      p.load(in);
    }
    for (String k : p.stringPropertyNames()) System.setProperty(k, p.getProperty(k));
  }

  private static char[] password (String passwd, String passwdFile) throws java.io.IOException {
    if (passwd != null) return passwd.toCharArray();
    if (passwdFile != null) {
      String s = new String(Files.readAllBytes(Paths.get(FileUtil.toLocalFileName(passwdFile))), StandardCharsets.UTF_8);
      int nl = s.indexOf('\n');
      if (nl >= 0) s = s.substring(0, nl);
      return s.trim().toCharArray();
    }
    return new char[0];
  }

  private static String subjectOf (KeyStore ks) throws java.security.KeyStoreException {
    Enumeration<String> aliases = ks.aliases();
    while (aliases.hasMoreElements()) {
      String a = aliases.nextElement();
      if (!ks.isKeyEntry(a)) continue;
      Certificate c = ks.getCertificate(a);
      if (c instanceof X509Certificate) return ((X509Certificate)c).getSubjectX500Principal().getName();
    }
    return null;
  }
}
