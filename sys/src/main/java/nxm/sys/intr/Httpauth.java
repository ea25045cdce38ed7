package nxm.sys.intr;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JOptionPane;

import nxm.sys.lib.HttpResource;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Table;
import nxm.sys.libg.MJPopup;
import nxm.sys.net.HttpAuthenticator;

/**
 * Httpauth installs an authentication method for http URLs
 * which are behind Web server password protection.
 * <p>
 * User/pass entries can be added for a URL, removed, or cleared,
 * and an optional GUI login prompt can be enabled.
 */
public class Httpauth extends Intrinsic {
    /** Used to set some of the fields in the instance
     * and may add user/entries to url/user/pass db.
     */
    @Override
    public int open() {
        boolean showStatus = verbose;
        HttpAuthenticator authenticator = HttpAuthenticator.getInstance();
        String func = MA.getS("FUNC");
        String url = MA.getCS("URL");
        String user = MA.getCS("USERNAME");
        String pass = MA.getCS("PASSWORD");
        // see if GUI flag is given
        if (MA.isPresent("/GUI")) {
            // The callback stays null when /GUI is false, so the setCallback call below removes
            // any GUI prompt installed by an earlier run. A true /GUI also turns the authenticator
            // on.
            LoginPromptGUI callback = null;
            boolean enableGUI = MA.getState("/GUI", false);
            if (enableGUI) {
                callback = LoginPromptGUI.INSTANCE;
                // The default user name comes from /DEFAULTUSER, or from the ENV.USER result when
                // that switch is absent.
                callback.defaultUsername = MA.getCS("/DEFAULTUSER", MR.getS("ENV.USER"));
                callback.setTitle(MA.getCS("/TITLE", null));
                authenticator.enable(true);
            }
            authenticator.setCallback(callback);
        }
        // ADD, REM and CLEAR match by prefix, while ENABLE, DISABLE and STATUS must match exactly.
        // An empty FUNC does nothing and is not an error.
        if (func.startsWith("ADD")) {
            if (user == null || user.length() == 0) M.error("HTTPAUTH: ADD entry requires USERNAME to be set");
            if (pass == null || pass.length() == 0) M.error("HTTPAUTH: ADD entry requires PASSWORD to be set");
            authenticator.put(url, user, pass);
            // also add to specific default port
            try {
                // The same credentials are also stored under the URL with its default port written
                // out. The identity check skips the second entry when createURLWithPort hands back
                // the same object.
                URL testUrl = new URI(url).toURL();
                URL testUrl2 = HttpResource.createURLWithPort(testUrl);
                if (testUrl2 != testUrl) {
                    authenticator.put(testUrl2.toString(), user, pass);
                }
            } catch (MalformedURLException | URISyntaxException e) {
                M.warning("unable to add user/pass to the default port");
            }
        } else if (func.startsWith("REM")) {
            authenticator.remove(url);
        } else if (func.startsWith("CLEAR")) {
            authenticator.clear();
        } else if (func.equals("ENABLE")) {
            // enable authentication
            authenticator.enable(true);
        } else if (func.equals("DISABLE")) {
            // disable authentication
            authenticator.enable(false);
        } else if (func.equals("STATUS")) {
            showStatus = true;
        } else if (func.length() > 0) {
            M.error("HTTPAUTH: Unknown function [" + func + "] specified!");
        }
        // /ENABLE is applied after FUNC and /GUI, so it wins over an ENABLE or DISABLE function
        // and over GUI enabling.
        if (MA.isPresent("/ENABLE")) {
            authenticator.enable(MA.getState("/ENABLE", false));
        }
        // An explicit /STATUS overrides everything. Otherwise status is shown when verbose is on
        // or FUNC is STATUS.
        if (MA.getState("/STATUS", showStatus)) {
            M.info("HTTPAUTH: status of " + authenticator);
        }
        return 9;
    }

    /** A Swing GUI as an HttpAuthenticator.Callback.
     * This pops up a login/pass window to get user input.
     */
    static class LoginPromptGUI implements HttpAuthenticator.CallbackIF {
        /** only singleton needed! */
        public static final LoginPromptGUI INSTANCE = new LoginPromptGUI();

        private LoginPromptGUI() {
        }

        /**
         * These fields live on the shared singleton, so every run with /GUI set overwrites them
         * for all later prompts.
         */
        String defaultUsername = null;
        static final String DEF_TITLE = "Authorization Required";
        private String title = DEF_TITLE;
        void setTitle(String newTitle) {
            // A null or empty title restores DEF_TITLE.
            this.title = (newTitle != null && newTitle.length() != 0) ? newTitle : DEF_TITLE;
        }

        @Override
        public PasswordAuthentication authenticate(String host,
                InetAddress addr, int port, String protocol, String prompt,
                String scheme, URL url, Authenticator.RequestorType reqType) {

            // realm is the prompt
            String message = "<html><b>Realm:</b> "+ prompt +"<br><b>Url:</b> "+ url +"<br></html>";
            int messageType = JOptionPane.QUESTION_MESSAGE;
            Table userpass = MJPopup.showLogin(null, title, messageType,
                    message, defaultUsername);
            // Returning null supplies no credentials. This happens when showLogin gives no table
            // or when either the user or the password is empty.
            if (userpass != null) {
                String user = userpass.getS("USER");
                String pass = userpass.getS("PASS");
                if (user.length() > 0 && pass.length() > 0) {
                    return new PasswordAuthentication(user, pass.toCharArray());
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return "LoginPromptGUI("+ defaultUsername +")";
        }
    }
}
