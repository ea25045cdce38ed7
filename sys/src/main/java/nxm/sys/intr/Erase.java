package nxm.sys.intr;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Midas;

/**
 * ERASE deletes files.
 * <pre>
 *   ERASE file [file2 ...]
 * </pre>
 * With /ASK each file is confirmed at the terminal first; /VERBOSE tells each file erased. The
 * FILES command uses {@link #eraseFile} for FILES/ERASE.
 */
public class Erase extends Intrinsic {

	@Override
	public int process() {
		boolean ask = MA.getState("/ASK");
		for (int i = 1; i <= MA.getNArgs(); i++) {
			String key = MA.getKey(i);
			// Empty arguments are skipped, so unused argument slots erase nothing.
			if (MA.getS(key).length() == 0)
				continue;
			// mustExist is true here, so each missing file named on the line gets a warning.
			eraseFile(M, MA.getFile(key), verbose, true, ask);
		}
		return 9;
	}

	/**
	 * Erases one file.
	 *
	 * @param M         the context
	 * @param bf        the file
	 * @param verbose   tell the file erased
	 * @param mustExist warn when the file is not there
	 * @param ask       ask at the terminal before erasing
	 * @return true if the file was erased
	 */
	public static boolean eraseFile(Midas M, BaseFile bf, boolean verbose, boolean mustExist, boolean ask) {
		String url = bf.getURL();
		// A file that is not found returns false before any question is asked.
		if (!bf.find(0)) {
			if (mustExist)
				M.warning("File " + url + " not found to erase");
			return false;
		}
		if (ask) {
			String ans = M.terminal.getInput("Erase " + url + " [y/N] ? ", "N");
			// Any answer not starting with Y keeps the file. This includes no answer (null) and
			// the default N.
			if (ans == null || !ans.trim().toUpperCase().startsWith("Y"))
				return false;
		}
		boolean erased;
		// The && order matters: open() runs only for a DataFile. A DataFile that fails to open is
		// deleted as a plain file. After erase, success is judged by the file no longer existing.
		if (bf instanceof DataFile && bf.open()) {	// its header names the detached data
			((DataFile)bf).erase(true);
			erased = !bf.exists();
		}
		else
			erased = bf.delete();
		if (!erased)
			M.warning("Unable to erase " + url);
		else if (verbose)
			M.info("Erased " + url);
		return erased;
	}
}
