package nxm.sys.lib;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import nxm.sys.inc.InternalUseOnly;

/**
 * The OS class provides static operating system methods including commands to
 * get file system information, etc.
 *
 */
public class OS {

    /**
     * @deprecated
     */
    @Deprecated
    public OS() {
    }

    /**
     * Reports the file system properties for a PATH.
     *
     * @param path the path; a "file:" prefix is removed
     *
     * @return a Table containing: { PATH = string name of the PATH, FILES= number
     *         of inodes, TMBY = total volume in MB, FMBY = free volume in MB, and
     *         USED = % utilized }, or null if the path is null or a URL
     */
    public static Table getStatFS(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("file:")) {
            path = path.substring(5);
        }
        // Any colon after the first character rejects the path, including a Windows drive letter
        // such as "C:\".
        if (path.indexOf(':') > 0) {
            return null; // do not allow URLs except "file:/p..."
        }

        long[] data = new long[10];
        int stat = -1;
        try { stat = Native.statfs(path, data); } catch (UnsatisfiedLinkError e) { stat = -1; }
        if (stat < 0) {
            // When statfs fails (or the native library is not loaded), the fallback values give about 1 MB total and 1 MB free, 0 files
            // and 0% used.
            data[0] = data[1] = data[2] = 1024L;
            data[3] = 0L;
        }
        // The block size is multiplied by the block count and divided by 10^6, giving decimal MB.
        // For example 4096 * 2,500,000 / 10^6 = 10240. A result above the int range wraps.
        int tmby = (int) (data[0] * data[1] / (1000L * 1000L));
        int fmby = (int) (data[0] * data[2] / (1000L * 1000L));
        int files = (int) data[3];
        // Max(1) avoids division by zero when the total block count is 0.
        int used = (int) (100L - 100L * data[2] / Math.max(1L, data[1]));

        String stats = "{PATH=" + path + ",FILES=" + files + ",TMBY=" + tmby + ",FMBY=" + fmby + ",USED=" + used + "}";
        return new Table(stats);
    }

    /**
     * Runs "top -n 1 -b" and stores its output in the buffer.
     *
     * @param flags passed on to {@link #runCommand(String, int, byte[])}
     *
     * @param buf the output buffer
     * @return number of bytes read
     */
    public static int getStats(int flags, byte[] buf) {
        return runCommand("top -n 1 -b", flags, buf);
    }
    
    

    /**
     * Runs a command on the OS and reads its standard output into the given
     * buffer until the process ends, the buffer is full, or the wait times out.
     *
     * @param cmd   command line
     * @param flags unused
     * @param buf   byte []
     *
     * @return num bytes read
     */
    @InternalUseOnly("Since added")
    public static int runCommand(String cmd, int flags, byte[] buf) {
        int boff = 0;
        int timeout = 20;

        try {
            Runtime runtime = Runtime.getRuntime();
            // Splitting is on whitespace only, so quoted arguments containing spaces are not kept
            // together.
            StringTokenizer st = new StringTokenizer(cmd);

            String[] cmdArray = new String[st.countTokens()];
            for (int i = 0; st.hasMoreTokens(); i++) {
                cmdArray[i] = st.nextToken();
            }

            Process osProcess = runtime.exec(cmdArray);
            OutputStream osInput = osProcess.getOutputStream();

            InputStream osOutput = osProcess.getInputStream();

            int state = 0;
            // The loop runs until the process ends and its output is drained, the buffer is full,
            // or 20 idle waits of 0.1 s (about 2 s in total) have passed.
            while (state >= 0 && timeout != 0 && boff < buf.length) {
                int bytes;
                if ((bytes = osOutput.available()) > 0) {
                    bytes = Math.min(bytes, buf.length - boff);
                    bytes = osOutput.read(buf, boff, bytes); // fill buffer
                    if (bytes > 0) {
                        boff += bytes; // increase buffer offset
                    }
                    // After reading, state is 1, so a still-running process gets another pass
                    // without sleeping and without using up the timeout.
                    state = 1;
                }
                // Check whether the process has ended
                try {
                    osProcess.exitValue();
                    if (osOutput.available() > 0) {
                        // The process has exited but bytes remain, so state 0 allows one more read
                        // pass.
                        state = 0; // got last set of bytes (do once more)
                    } else {
                        state = -1; // allow no more tries!
                    }
                }
                // Thrown while the process is still running
                catch (IllegalThreadStateException e) {
                    if (state == 0) {
                        Time.sleep(0.1);
                        timeout--; // decrement timeout counter here
                    } else {
                        state = 0; // Make sure one last pass happens
                    }
                }
            }

            osInput.close(); // note that the os process can continue despite this!
            osOutput.close();

        } catch (Exception e) {
            Shell.printStackTrace("Error running OS cmd", e);
        }
        return boff; // return buffer offset
    }
}
