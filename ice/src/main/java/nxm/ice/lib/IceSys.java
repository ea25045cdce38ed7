/*
 * Reports host configuration and device status as Table objects in a Midas context. Class loading
 * runs load, which takes the shell's Midas context and reads the iceauto table into config. The
 * NIC, PIC and QIC getters build tables from counts and per-device AUTO strings in config, and
 * getPICs also opens each device to read its status and temperatures. query walks a slash path
 * through config, and runCommand gathers a command's output into a caller buffer.
 */
package nxm.ice.lib;

import java.io.InputStream;
import java.io.OutputStream;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Midas;
import nxm.sys.lib.OS;
import nxm.sys.lib.Query;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

/**
 * Basic jvm system info 
 */
public class IceSys 
{
        public static Table config;
        public static Midas M;
        /**
         * Set by running load during class initialization, so config and M are filled before any
         * static method runs; the constructor loads again.
         */
        public static boolean isLoaded = load();


	/**
	 * Constructor
	 */
	public IceSys()
	{
		load();
	}

	/**
	 * Class Initialization
	 * @return boolean (true if initialized correctly)
	 */
	public static boolean load()
	{
		M = Shell.getMidasContext();
                config = Convert.o2t(M.io.name("HOME", "iceauto", "tbl", "AUX"), M);
		return true;
	}

	/**
	 * Query Command Line
	 * @param qs -- query specifier
	 */
	public static void query(String qs)
	{
		Table config = IceSys.config;
		String s = qs;
		Object o;

		// Each segment before a slash looks up its key and builds a new Query on the result; an
		// empty segment stops the descent. For example, "/A/B=1" looks up A, then B, and prints
		// "/A/B=" with the value.
		int sl = s.length();
		int eq = s.indexOf("=");
		if (eq < 0) eq = sl;
		int sta = s.startsWith("/") ? 1 : 0;
		int dot;
		Query q = new Query(config, null, 32);
		while (( (dot = s.indexOf("/", sta)) > sta )) {
			int nxt = dot+1;
			String key = s.substring(sta, dot);
System.out.println("Key=" + key);
			q.parse();
			o = q.getObject(key);
			q = new Query(o, null, 32);
			sta = nxt;
		}
		if (dot < 0) dot = 0;
		String key = s.substring(sta, eq);
		q.parse();
		o = q.getObject(key);
		System.out.println (s.substring(0, eq) + "=" + o);
	}
	
	/**
	 * NIC
	 */
	public static Table getNICs()
	{
		Table nics  = new Table();
		int n = config.getL("NICS");
		nics.put("NICS", n);

		// NIC keys run from NIC0AUTO, while getPICs numbers from PIC1AUTO.
		for (int i = 0; i < n; i++) {
			String skey = "NIC"+i+"AUTO";
			String auto = config.getS(skey);
			Table etab = new Table("{" + auto + "}");
			nics.put(skey, etab);
		}
		return nics;
	}

	/**
	 * PIC
	 */
	public static Table getPICs()
	{
		Table pics  = new Table();
		int n = config.getL("PICS");
		pics.put("PICS", n);
		for (int i = 1; i <= n; i++) {
			String skey = "PIC"+i+"AUTO";
			String auto = config.getS(skey);
			// The device is built from the AUTO string before trailing commas are stripped.
			MDevIce p = new MDevIce(M, auto);
			while (auto.endsWith(",")) 
				auto = auto.substring(0, auto.length()-1);
			p.open();
			int active = p.getKeyL(0, DevIce.KEY_ACTIVE);
			int ttemp, temp = -1;
			// The five slots hold temperatures of device indices 0, 1, 2, 11 and 12; the optional
			// ones are read only when their type key on index 0 is nonzero, temp keeps the
			// highest, and an inactive device leaves temp -1 and flags 0.
			int temps[] = {-1,-1,-1,-1,-1};
			if (active >= 0) {
				ttemp = (int)p.getKeyD(0, DevIce.KEY_TEMP);
				temps[0] = ttemp;
				temp = ttemp;				   
				if (p.getKeyL(0, DevIce.KEY_MTYPE1) != 0) {
					ttemp = (int)p.getKeyD(1, DevIce.KEY_TEMP);
					temps[1] = ttemp;
					if (ttemp > temp) temp = ttemp;
				}
				if (p.getKeyL(0, DevIce.KEY_MTYPE2) != 0) {
					ttemp = (int)p.getKeyD(2, DevIce.KEY_TEMP);
					temps[2] = ttemp;
					if (ttemp > temp) temp = ttemp;
				}
				if (p.getKeyL(0, DevIce.KEY_PMTYPE1) != 0) {
					ttemp = (int)p.getKeyD(11, DevIce.KEY_TEMP);
					temps[3] = ttemp;
					if (ttemp > temp) temp = ttemp;
				}
				if (p.getKeyL(0, DevIce.KEY_PMTYPE2) != 0) {
					ttemp = (int)p.getKeyD(12, DevIce.KEY_TEMP);
					temps[4] = ttemp;
					if (ttemp > temp) temp = ttemp;
				}
			}
			int flags = 0;
			if (active >= 0) flags = p.getKeyL(0, DevIce.KEY_DRVFLG);
			p.close();
			// The ICEPIC token is replaced by the measured ACTIVE, TEMP and FLAGS values, and
			// COMPTEMP lists all five slots with -1 where unread.
			auto = auto.replace("ICEPIC", "ACTIVE="+active+",TEMP="+temp+",FLAGS="+Convert.l2x(flags));
			auto += ",COMPTEMP="+"("+temps[0]+","+temps[1]+","+temps[2]+","+temps[3]+","+temps[4]+")";
			Table ptab = new Table("{" + auto + "}");
			pics.put(skey, ptab);
		}
		return pics;
	}
	
	/**
	 * QIC
	 */
	public static Table getQICs()
	{
		Table qics  = new Table();
		qics.put("QICS",   config.getL("QICS"));

		return qics;
	}


	
	/**
	 * Disks
	 */
	public static Table getDisks()
	{
		Table disks = new Table();
                // Each '|'-separated name in AUX.READ maps to the filesystem stats of its aux
                // path.
                String sdisks[] = StringUtil.cleanSplit(M.results.getS("AUX.READ"), "|");
                for (int i = 0; i< sdisks.length; i++) {
	                disks.put(sdisks[i], OS.getStatFS(M.io.getAuxPath(sdisks[i])));
                }
		return disks;
	}
	
	/**
	 * Filesystem Objects
	 */
	public static Table getFS()
	{
		return null;
	}

	/**
	 * Call a system command and collect its standard output.
	 * @param cmd the command line to be run
	 * @param timeout not used
	 * @param b buffer receiving the command output
	 * @return number of bytes read into the buffer
	 */
	public static int runCommand(String cmd, int timeout, byte []b)
	{
		Process p;
                int rv;
                int index = 0;
                int unknown_counter = 20; // 0.1 s per unknown, times out after 2 s

        	try {
			p = Runtime.getRuntime().exec(cmd);
			OutputStream os = p.getOutputStream();
			InputStream is = p.getInputStream();
			int cmd_status = 0; // -1 = done, 0 = unknown, 1 = running
		
			// The loop ends when the process has exited with no bytes left, the buffer is full, or
			// the idle counter reaches zero; the counter is never restored, so at most 20 idle
			// sleeps occur in one run.
			while ( (cmd_status >= 0) &&
				(unknown_counter != 0) && (index < b.length) ) { 

				if ((rv = is.available()) > 0) { 
					rv = is.read(b, index, Math.min(rv, b.length-index));
	
					if (rv > 0 ) index += rv;
					cmd_status = 1; // running
				}
				try { 
					rv = p.exitValue();
					if (is.available() > 0)
						cmd_status = 0; // unknown
					else	
						cmd_status = -1;// done
				}
				catch (IllegalThreadStateException e) {
					// still running; if not confirmed running last time,
					// wait and count unknown_counter down
					if (cmd_status == 0) {
						Time.sleep(.1);
						unknown_counter--;
					}
					cmd_status = 0;
				} 
			}
			os.close();
			is.close();
		}
		catch (Exception e) {
			// Any exception, including from exec, is printed, and the count read so far is still
			// returned.
			Shell.printStackTrace("Error running OS cmd", e);
		};
		return index;
	}

}
