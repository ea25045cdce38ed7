package nxm.sys.lib;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import nxm.sys.inc.InternalUseOnly;

public class Foreign extends Command {
private static boolean debug = false;
protected boolean canRunExternal = true;
public Foreign() { this(true); }
public Foreign(boolean external) { canRunExternal = external; }

/** Run O command. */
public void run() {
    runEnter();
    boolean external = canRunExternal;
    String cmdline = args.getRaw();
    // A leading "$" selects internal execution, and "$$" keeps the external option. With both
    // stripped, an empty remainder would make charAt throw.
    if(cmdline.charAt(0) == '$') {
		cmdline = cmdline.substring(1);
		if(cmdline.charAt(0) == '$') cmdline = cmdline.substring(1);
		else external = false;
    }
    String msf = M.results.getString("ENV.MSF");
	if(M.verify != 0) verify();
    try {
		// External execution needs both a missing macro context and ENV.MSF; otherwise the command
		// runs in this process.
		if(external && M.macro == null && msf != null) runExternal(M,cmdline);
		else {
			// The command is registered under its id only while it runs internally, so other code
			// can look it up during that time.
			if(id.length() > 0) M.registry.put(id,this);
			runInternal(M,cmdline);
			if(id.length() > 0) M.registry.remove(id);
		}
    } catch (Exception e) { processException(e); }
    runExit();
}

/** Run OS command.
@param 	M 				the Midas instance
@param 	cmdline 		the O command to run
@param 	wait			wait to completion if true
@param 	stdoutResname	Midas results section name for stdout output (use null for none)
@param 	stderrResname	Midas results section name for stderr output (use null for none)
@return						the run status
*/
public static void runInternal(Midas M, String cmdline) { runInternal(M, cmdline, false); }
public static int runInternal(Midas M, String cmdline, boolean wait) {
	return runInternal(M, cmdline, wait, null, null); }
public static int runInternal(Midas M, String cmdline, boolean wait,
		String stdoutResname, String stderrResname) {
    Appendable out = stdoutResname != null ? new StringBuilder(512) : null;
    Appendable err = stderrResname != null ? new StringBuilder(256) : null;
	int status = _runInternal(M, cmdline, wait, out, err);
	if(out != null) M.results.put(stdoutResname, out.toString());
	if(err != null) M.results.put(stderrResname, err.toString());
	return status;
}

/** Run OS command with separate destination Appendables for output/error. */
@InternalUseOnly("since created")
public static int runInternal(String cmdline, Appendable out, Appendable err)
	{ return _runInternal(null, cmdline, true, out, err); }

@InternalUseOnly
private static int _runInternal(Midas M, String cmdline, boolean wait, Appendable out, Appendable err) {
    int status = 0, timeout = -1;
    if(!Shell.getPriv(Privileges.PRIV_EXECUTE))
	throw new MidasException("No privilege to run OS command: '" + cmdline + "'");
    // A trailing "&" is dropped before parsing, and without wait the call returns right after the
    // process starts, leaving its streams unread.
    boolean bg = cmdline.endsWith("&");
    if(bg) cmdline = cmdline.substring(0, cmdline.length()-1);
    try {
	boolean hasErrOutput = false;
	Runtime runtime = Runtime.getRuntime();
	Parser parser = new Parser(cmdline,' ');
	parser.clean(false);
	Process osProcess = runtime.exec(parser.getArray(0));
	if(debug && M != null) {
		String[] array = parser.getArray(0);
		if(array.length > 0) {
			M.type("Foreign.runInternal: command = '" + array[0] + "'");
			for(int ii=1; ii<array.length; ii++)
				M.type("                     arg " + ii + " = '" + array[ii] + "'");
		}
		else
			M.type("Foreign.runInternal: no command specified");
	}
		if(bg && !wait) return 0;
	OutputStream osInput = osProcess.getOutputStream();
	InputStream osOutput = osProcess.getInputStream();
	InputStream osError  = osProcess.getErrorStream();
	byte barray[];
	int bytes, state;

	// Read stdout/stderr while waiting for process to complete, and set status
	state = 0;
	// timeout starts at -1 and decrements only while idle, so it never reaches 0 and the loop ends
	// only when the process exits with its output drained.
	while(state >= 0 && timeout != 0) {
		// Show any stdout
		bytes = osOutput.available();
		if(bytes > 0) {
			barray = new byte[bytes];
			bytes = osOutput.read(barray);
			if(bytes > 0) {
				if(out != null)
					out.append(new String(barray, 0, bytes));
				else if(M != null)
					M.type(new String(barray, 0, bytes));
			}
			state = 1;
		}
		// Show any stderr
		bytes = osError.available();
		if(bytes > 0) {
			barray = new byte[bytes];
			bytes = osError.read(barray);
			if(bytes > 0) {
				if(debug && !hasErrOutput && M != null) {
					hasErrOutput = true;
					M.warning("Got stderr running: " + cmdline);
				}
				if(err != null)
					err.append(new String(barray, 0, bytes));
				else if(M != null)
					M.type(new String(barray, 0, bytes));
			}
			state = 1;
		}
		// Check if process has completed
		try {
			// Probe running process by requesting its exit status - fails if still running
			status = osProcess.exitValue();
			// Stop only if output complete and all input received
			if(osOutput.available() > 0 || osError.available() > 0)
				state = 0;		// there still is available input
			else
				state = -1;		// output complete
		} catch(IllegalThreadStateException e) {
			// The loop sleeps only on an idle pass; a pass that got output retries at once.
			if(state == 0) {
				// Running, no output available, wait for timeout
				Time.sleep(0.1);
				timeout--;
			} else
				state = 0;		// got some input from running process - keep going
		}
	}
	osInput.close();
	osOutput.close();
	osError.close();
	return status;
    }  catch(Exception e) {
	throw new MidasException("Running OS cmd: " + cmdline, e);
    }
}
public static void runExternal(Midas M, String cmdline) {
    String msf = M.results.getString("ENV.MSF");
    if(msf == null) throw new MidasException("No ENV.MSF for external OS cmd: '" + cmdline + "'");
    msf += ".bat";
    try {
	// The command is appended to the MSF-named ".bat" file, and status -3 tells the caller the
	// command was deferred to that file.
	FileOutputStream fos = new FileOutputStream(msf,true);
	PrintWriter pw = new PrintWriter(fos);
	if("DOS".equals(Shell.ostype)) pw.println(cmdline);
	else if("VMS".equals(Shell.ostype)) pw.println("$" + cmdline);
	else pw.println(cmdline);
	pw.close();
	M.status = -3;
    } catch(Exception e) {
	throw new MidasException("Error writing OS file to " + msf, e);
    }

}
public String toString() { return "O: "+args.cmdline; }

public static boolean getDebug() { return debug; }
public static void setDebug(boolean val) { debug = val; }

}
