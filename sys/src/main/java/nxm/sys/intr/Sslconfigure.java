/*
 * Configures SSL for the session from the command's arguments, all within open(). It first applies
 * JDK TLS size limits if asked, then starts exactly one SSLUtilities set-up path, chosen in the
 * order /INSECURE, then /ANYHOSTNAME, then the standard context. Each path returns the user's
 * distinguished name, which is stored in the results table under LABEL when one is given and
 * echoed when verbose.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.SSLUtilities;

public class Sslconfigure extends Intrinsic {

    @Override
    public int open() {
        String propsFile = MA.getCS("PROPSFILE", null);
        String privKeyFile = MA.getCS("PRIVKEYFILE", null);
        String passwd = MA.getCS("PASSWORD", null);
        // PASSWORDFILE wins; PWDFILE is read only when PASSWORDFILE is absent, and the standard
        // path below warns that it is deprecated.
        String passwdFile = MA.getCS("PASSWORDFILE", MA.getCS("PWDFILE", null));
        SSLUtilities.setNssLibsDir(MA.getCS("NSSLIBSDIR", null));
        String label = MA.getU("LABEL", null);

        // The default handed to getState is whether the switch appears at all, so the switch given
        // with no value counts as on.
        boolean insecure = MA.getState("/INSECURE", MA.find("/INSECURE"));
        boolean noHostNameVerification = MA.getState("/ANYHOSTNAME", 
                MA.find("/ANYHOSTNAME"));
        
        String userDN = null;
        // Raises the JDK TLS handshake message size and certificate chain length limits
        boolean enlargeJdkTlsMaxs = MA.getState("/BIGTLSMAX", 
                MA.find("/BIGTLSMAX"));
        if (enlargeJdkTlsMaxs) {
            // Both are JVM-wide system properties, so they affect every later TLS handshake in
            // this process, not just this command.
            System.setProperty("jdk.tls.maxHandshakeMessageSize", "60000");
            System.setProperty("jdk.tls.maxCertificateChainLength", "70");
        }
        
        if (insecure) {
            boolean propsForUser = MA.getState("/PROPSFORUSER", 
                    MA.find("/PROPSFORUSER"));
            // A properties file or /PROPSFORUSER selects the longer insecure overload, which also
            // receives the properties file and a true flag.
            if (propsForUser || propsFile != null) {
                userDN = SSLUtilities.initInsecureSSL(M, privKeyFile, 
                        passwd, passwdFile, propsFile, true);
            } else {
                userDN = SSLUtilities.initInsecureSSL(M, privKeyFile,
                        passwd, passwdFile);
            }
        } else if (noHostNameVerification) {
            userDN = SSLUtilities.initAnyHostNameSSL(M, null, propsFile, privKeyFile,
                                passwd, passwdFile, null, null);
        } else {
            if (MA.find("PWDFILE")) {
                M.deprecate("Use of PWDFILE= is deprecated, use PASSWORDFILE=");
            }
            userDN = SSLUtilities.initSSLContext(M, null, propsFile, privKeyFile, 
                    passwd, passwdFile, null, null);
        }

        // A missing or empty LABEL leaves the results table untouched; the DN is still logged when
        // verbose.
        if (label != null && !label.isEmpty()) {
            MR.put(label, userDN);
        }   
        if (verbose) {
            M.info("SSLCONFIGURE: Configuration complete for " + userDN);
        }
        return 9;
    }
    
}
