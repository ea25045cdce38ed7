/*
 * Applies one keyword operation, chosen by the FUNC argument, to the header keywords of the data
 * file named by FILE. After turning SET into PUT, process opens the file in a mode picked by
 * whether the function writes, then applies scope and flags. It then dispatches to one of these:
 * listing, GET/PUT/ADD/DEL of argument pairs, a text-file dump or reload, table export or import,
 * state-vector conversion (svget/svset), or time-code packet conversion (tcget/tcset and their ICE
 * helpers). The file is closed at the end of process, and each path that completes returns 9.
 */
package nxm.sys.intr;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nxm.sys.inc.Installation;
import nxm.sys.inc.ListFile;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.ICEPacket;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Keywords;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StateVector;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.Time;
import nxm.sys.lib.Transform;

public class Keyword extends Intrinsic {
	private static final boolean OLD_LISTING_FORMAT = false;
	public int process() {
	    boolean warn = MA.getState("/WARN", true);
	    // FLAT defaults to true unless the I/O options contain SetKeywordDefaultFlatValueToFalse;
	    // only TGET reads it, when building its table.
	    boolean flat = MA.getState("/FLAT", Shell.getMidasContext().io.getOptions().indexOf("SetKeywordDefaultFlatValueToFalse") <= -1);
		
		String origFunc = MA.getU("FUNC");
		// Every SET becomes PUT, so SET, SVSET and TCSET share the PUT branches, while origFunc
		// keeps the user's text for the unsupported-function warning.
		String func     = origFunc.replace("SET", "PUT");
		
	    DataFile hcb = MA.getDataFile("FILE");

	    // Functions containing PUT or ADD anywhere, or starting with DEL, open with 1027 and all
	    // others with 1025. Example: FPUT and TCPUT/I/X get 1027, while TCDEL and NTCDEL (DEL not
	    // at index 0) get 1025 and reopen the file themselves.
	    if (func.indexOf("PUT") < 0 && func.indexOf("ADD") < 0 && func.indexOf("DEL") != 0)
	        hcb.open(1025);
	    else
	        hcb.open(1027);
	    // If the open fails, process returns before any scope, flag or keyword work.
	    if (!hcb.isOpen)
	        return 9;

	    String scope = MA.getU("/SCOPE");
	    if (scope.length() > 0)
	        if (hcb.keywords.setScope(scope) == 0)
	            M.error("Could not set scope to "+scope);

	    boolean hasFlags = MA.isPresent("/FLAGS");
	    if (hasFlags)
	        hcb.keywords.setFlags(MA.getU("/FLAGS"));
	    
	    boolean useOldListing = MA.getState("/LEGACYLIST");
	    
	    // Legacy listing walks the keyword iterator and prints each entry whose name matches the
	    // NAME wildcard; the loop also stops as soon as M.more() returns false. Without /FLAGS,
	    // flags default to 1.
	    if (useOldListing && func.equals("LIST")) {
	        if (!hasFlags)
	            hcb.keywords.setFlags(1);
	        String name = MA.getS("NAME", null);

	        M.more(1);
	        Keywords.Iterator kwi = hcb.keywords.iterator();
	        while(kwi.getNext() && M.more()) {
	            if (name != null && !StringUtil.isWildcardMatch(name, kwi.name))
	                continue;	            
	            M.more(kwi.list());
	        }
	        M.more(9);	            
	    }	
	    else if (func.equals("LIST") || func.startsWith("LIST/")) {
            if (!hasFlags)
                hcb.keywords.setFlags(1);
            String filter = MA.getS("NAME", null);
            boolean sort = func.contains("/S");
            
            int mainKeywordsListed = 0;
            int keywordsListed = 0;

            M.more(1);  
            
            // An empty or ALL scope lists MAIN and EXT in two sections with separate counts; any
            // other scope lists only that scope.
            if (scope == null || scope.isEmpty() || scope.equals("ALL")) {
                M.println("==== MAIN HEADER ==================================");
                for (Map.Entry<String,Object> kwd : hcb.keywords.getAll("MAIN", sort)) {
                    if (filter != null && !StringUtil.isWildcardMatch(filter, kwd.getKey()))
                        continue;                  
                    M.println(Keywords.list(kwd, "MAIN", 24, 512));
                    mainKeywordsListed++;
                }

                M.println("");
                M.println("==== EXTENDED HEADER ==============================");

                for (Map.Entry<String,Object> kwd : hcb.keywords.getAll("EXT", sort)) {
                    if (filter != null && !StringUtil.isWildcardMatch(filter, kwd.getKey()))
                        continue;
                    M.println(Keywords.list(kwd, "EXT", 24, 512));
                    keywordsListed++;
                }    
            }
            else {
                for (Map.Entry<String,Object> kwd : hcb.keywords.getAll(scope, sort)) {
                    if (filter != null && !StringUtil.isWildcardMatch(filter, kwd.getKey()))
                        continue;                  
                    M.println(Keywords.list(kwd, scope, 24, 512));
                    keywordsListed++;
                }
            }
            // keywordsListed holds the EXT count in the ALL case and the single-scope count
            // otherwise.
            M.more(9);
            M.println("");
            M.println("==== KEYWORD STATS ================================");
            if (scope == null || scope.isEmpty() || scope.equals("ALL"))
                M.println("Number of keywords listed: MAIN = " + mainKeywordsListed + 
                          "  EXT = " + keywordsListed);
            else
                M.println("Number of keywords listed: "+scope+" = " + keywordsListed);

        } else if (func.equals("GET")) {
			// Arguments from position 3 are read as NAME/LABEL pairs, and each value is stored in
			// results under its label; reading stops at the first empty name or label, or past the
			// last argument. Example: A RA B with nothing after B stores A under RA and warns that
			// B has no label.
			int argCount = 3;
		    boolean moreArgs = true;
	        String name;
	        String label;
			while (moreArgs && argCount <= MA.getNArgs()) {
				name = MA.getU(argCount++);
				moreArgs = (name.isEmpty() == false);
				if (moreArgs) {
					label = MA.getU(argCount++);
					moreArgs = (label.isEmpty() == false);
					if (moreArgs) {
						// MAIN scope reads with getMain; every other scope, including an empty
						// one, uses get.
						if (scope.equals("MAIN"))
							MR.put(label, hcb.keywords.getMain(name));
						else
							MR.put(label, hcb.keywords.get(name));
					} else
						M.warning("Unbalanced keyword NAME = '" + name + "'. Missing LABEL pairing for GET");
				}
			}
		}
		else if (func.equals("PUT"))
			insert("PUT", scope, hcb, warn);
		else if (func.equals("ADD"))
			insert("ADD", scope, hcb, warn);
		else if (func.startsWith("DEL")) {
		    String name = MA.getU("NAME");
		    if (scope.equals("MAIN"))
		        hcb.keywords.deleteMain(name);
		    else
		        hcb.keywords.delete(name);		    
		}
		 
		else if (func.equals("FGET")) {
		    TextFile tf;
		    // With no NAME, the dump goes to a text file named after FILE with its extension
		    // changed to key.
		    if (MA.getLength("NAME") > 0)
		        tf = MA.getTextFile("NAME");
		    else {
		        FileName fn = MA.getFileName("FILE");
		        fn.setExt("key");
		        tf = new TextFile(this, fn);
		    }
		    tf.open(8194);
		    hcb.keywords.dump(tf);
		    tf.close();
		}
		else if (func.equals("FPUT")) {
		    TextFile tf;
		    if (MA.getLength("NAME") > 0)
		        tf = MA.getTextFile("NAME");
		    else {
		        FileName fn = MA.getFileName("FILE");
		        fn.setExt("key");
		        tf = new TextFile(this, fn);
		    }
		    tf.open(8193);
		    // Clearing first makes FPUT replace the whole keyword set with the file contents
		    // rather than merge into it.
		    hcb.keywords.clear();	        
		    // /EXTONLY defaults to the installation setting and picks loadExt over load.
		    if (MA.getState("/EXTONLY", Installation.ApplyBugFix.KEYWORD_FSET_INTO_EXTENDED_ONLY))
		        hcb.keywords.loadExt(tf);
		    else
		        hcb.keywords.load(tf);
		    tf.close();
		}
		else if (func.startsWith("SVGET"))
			svget(func, hcb);
		else if (func.startsWith("SVPUT"))
			svset(func, hcb);
		else if (func.startsWith("TCGET"))
			tcget(func, hcb);
		else if (func.startsWith("TCPUT"))
			tcset(func, hcb);
		else if (func.startsWith("TCDEL"))
			tcdel(hcb);
		else if(func.startsWith("NTCDEL"))
			ntcdel(hcb);
		else if (func.startsWith("TGET")) {
			// The result name defaults to the tag of the data file's name; with /F the table goes
			// instead to the text file named by NAME.
			String name = MA.getU("NAME", hcb.getFileName().getTag());
			nxm.sys.lib.Table tb = hcb.keywords.makeTable(flat);
			if (func.indexOf("/F") >= 0)
				tb.toTextFile(MA.getTextFile("NAME"));
			else
				MR.put(name, tb);
		}
		else if (func.startsWith("TPUT")) {
			nxm.sys.lib.Table tbl = MA.getTable("NAME");
			nxm.sys.lib.Table.Iterator ti = tbl.iterator();
			// Each table entry is stored via put whatever the /SCOPE, unlike insert, which routes
			// MAIN scope to putMain.
			while (ti.getNext()) {
				hcb.keywords.put(ti.key, ti.value);
			}
		}
		else
			M.warning("Unsupported function: " + origFunc);
		// Reached after every branch that does not throw, including the unsupported-function
		// warning.
		hcb.close();

		return 9;
	}

	/**
	 * Uses GET's pairing rule, reading NAME/VALUE pairs from argument 3 until a name is empty or a
	 * value is null. MAIN scope is checked before the PUT/ADD distinction and stores the value as
	 * a string via putMain with the warn flag; other scopes pass the raw object to put or add.
	 */
	private void insert (String func, String scope, DataFile hcb, boolean warn) {
		int argCount = 3;
		boolean moreArgs = true;
		String name;
		Object value;
		while (moreArgs && argCount <= MA.getNArgs()) {
			name = MA.getU(argCount++);
			moreArgs = (name.isEmpty() == false);
			if (moreArgs) {
				value = MA.getO(argCount++);
				moreArgs = (value != null);
				if (moreArgs) {
					if (scope.equals("MAIN"))
						hcb.keywords.putMain(name, value.toString(), warn);
					else if (func.equals("PUT"))
						hcb.keywords.put(name, value);
					else if (func.equals("ADD"))
						hcb.keywords.add(name, value);
					else
						M.warning("KEYWORD: Invalid FUNC = '" + func + "'. " +
								  "Function must be 'PUT' or 'ADD'.");
				} else
					M.warning("Unbalanced keyword NAME = '" + name + 
							  "'. Missing VALUE pairing for PUT");
			}
		}
	}

	private void svget (String func, DataFile hcb) {
		StateVector sv = new StateVector();
		
		/*
		 * Determine the "mode" of the Keyword State Vector
		 */
		String modifier = func.substring(5);
		Position.SVMode svMode;
		if (modifier.isEmpty()) svMode = null;
		else if (modifier.equals("/E"))
			svMode = Position.SVMode.KeywordsEph;
		else if (modifier.equals("/L"))
			svMode = Position.SVMode.KeywordsLLA;
		else if (modifier.equals("/P"))
			svMode = Position.SVMode.KeywordsPlat;
		else if (modifier.equals("/V"))
			svMode = Position.SVMode.KeywordsVec;
		else throw new MidasException("Expected only /E, /L, /P, or /V given " + modifier);
		// The state vector is loaded from the input file by its name and flags, in the chosen
		// mode.
		sv.setFile(this, hcb.getName(), hcb.getFlags(), svMode);

		/*
		 * Access the transform from the data file.
		 */
		Transform t = sv.getTransform();

		/*
		 * Write records to the ListFile. If the ListFile is a DataFile, find out
		 * if it is a state vector file. If so, write the transform to it.
		 */
		ListFile lf = MA.getFile("NAME", ListFile.class);
		boolean storedAsDataFile = false;
		// A negative /DT counts as not given.
		Double dt = MA.find("/DT") ? Double.valueOf(MA.getD("/DT")) : null;
		if (dt != null && dt < 0)
			dt = null;
		
		lf.open(2050);
		if (lf instanceof DataFile) {
			DataFile df = (DataFile)lf;
			// Data-file outputs with a type below 3000 are retyped to 5001 before the type-code
			// class is tested. Class 5 outputs also receive the transform and switch row
			// generation to the sampled form.
			if (df.getType() < 3000) df.setType(5001);
			if (df.getTypeCodeClass() == 5) {
				t.toDataFile(df);
				storedAsDataFile = true;
			}
		}
		// Record definitions are set only when the output has none, so existing ones are kept.
		if (lf.getRecordDefCount() == 0)
			lf.setRecordDefs(sv.toFileRecDefs());

		// dt reaches the state vector only on the sampled path; the plain path uses its default
		// entries.
		List<nxm.sys.lib.Table> rows = (storedAsDataFile || dt != null) ? 
				sv.toFileEntries(null, null, dt, "ECR") :
				sv.toFileEntries("ECR");
				
		Time startTime;

		// Whatever dt was passed, it is recomputed here from the rows: it becomes the gap between
		// the first two times, and any later gap that differs from it by more than 1E-6 throws.
		if (rows.size() < 2) {
			// Only a single entry, so fall back to a one minute delta.
			startTime = Time.toTime(rows.get(0).get("TIME"));
			dt = 60.0;
		} else {
			// Do a quick check to make sure dt is uniform
			startTime = Time.toTime(rows.get(0).get("TIME"));
			Time secondTime = Time.toTime(rows.get(1).get("TIME"));
			dt = secondTime.diff(startTime);
			Time thisTime;
			double delta;
			Time lastTime = secondTime;
			for (int i=2; i<rows.size(); i++) {
				thisTime = Time.toTime(rows.get(i).get("TIME"));
				delta = thisTime.diff(lastTime);
				if (Math.abs(dt-delta) > 1E-6) {
					throw new MidasException("StateVector.toFileEntries(..) returned bad data!");
				}
				lastTime = thisTime;
			}
		}
		
		if (lf instanceof DataFile) {
			DataFile df = (DataFile)lf;
			if (storedAsDataFile) {
				// On the transform path, the start splits into a file time at the start of its day
				// and a start offset within that day. Example: with D = Timex.SECS_IN_DAY and
				// whole seconds 3D+100, the file time becomes 3D and the start becomes 100 plus
				// the fractional seconds.
				double wsod = (startTime.getWSec() % Timex.SECS_IN_DAY);
				double fsod = startTime.getFSec();
				df.setTime(new Time(startTime.getWSec() - wsod, 0.0));
				startTime = new Time(wsod, fsod);
			}
			df.setStart(startTime.getSec());
			df.setDelta(dt);
			df.setUnits(1);
			df.setSize(0.0);
		}

		// Rows are written by index after the timing fields are set.
		for(int i=0; i<rows.size(); i++)
			lf.setData(i, rows.get(i));
		
		lf.close();
	}

	/**
	 * Requires at least one of /E, /L, /P or /V, with the state vector read from the file named by
	 * NAME. Each modifier present adds its keyword set to hcb, in any order or combination; e.g.
	 * SVSET/E/V adds both the Eph and Vec sets.
	 */
	private void svset (String func, DataFile hcb) {
		Keywords keys = hcb.getKeywordsObject();
		StateVector sv = new StateVector();
		String modifiers = func.substring(5);
		if (modifiers.isEmpty())
			throw new MidasException("Must specify output format(s) via modifier(s) on SVSET.");
		sv.setFile(this, MA.getFileName("NAME"), 0, null);
		if (modifiers.contains("/E"))
			keys.putAll(sv.toKeywordsEph());
		if (modifiers.contains("/L"))
			keys.putAll(sv.toKeywordsLLA(hcb));
		if (modifiers.contains("/P"))
			keys.putAll(sv.toKeywordsPlat(hcb));
		if (modifiers.contains("/V"))
			keys.putAll(sv.toKeywordsVec());
	}

	private void tcget (String func, DataFile hcb) {
		String modifiers = func.substring(5);
		if (modifiers.isEmpty())
			throw new MidasException("Must specify format via modifier(s) on TCGET.");
		// Only /I/X, in either order, is accepted; anything else throws.
		if (modifiers.equals("/I/X") || modifiers.equals("/X/I"))
			tcgetICE(hcb);
		else
			throw new MidasException("Unsupported format modifier(s) '"+modifiers+"' on TCGET.");
	}

	private void tcset (String func, DataFile hcb) {
		String modifiers = func.substring(5);
		if (modifiers.isEmpty())
			throw new MidasException("Must specify format via modifier(s) on SVSET.");
		if (modifiers.equals("/I/X") || modifiers.equals("/X/I"))
			tcsetICE(hcb);
		else
			throw new MidasException("Unsupported format modifier(s) '"+modifiers+"' on SVSET.");
	}

	/**
	 * Rebuilds one ICE packet per numbered TC key set, stopping at the first index without
	 * TC_WHOLE_i. A packet's size is only known from the next set's sample, so each size is
	 * assigned to the previous packet, and the last packet gets the common size or the file
	 * remainder.
	 */
	private void tcgetICE (DataFile hcb) {
		Keywords kwds = hcb.getKeywordsObject();
		List<ICEPacket> pkts = new LinkedList<>();
		ICEPacket lastPkt = null;
		double lastSample = 0;
		double lastTcoff = 0;
		int allSize = 0;
		double totSize = 0;
		int count = 0;
		for(int i = 1; kwds.find("TC_WHOLE_"+i) != null; i++) {
			ICEPacket pkt = new ICEPacket(hcb.getFormat(), 0, 0);
			double sample = kwds.getD("TCSAMPLE_"+i, 0.0);
			double wsec = kwds.getD("TC_WHOLE_"+i, 0.0);
			double fsec = kwds.getD("TC_FRAC_"+i, 0.0);
			double tcoff = kwds.getD("TC_OFFSET_"+i, 0.0);
			// PACKET_i defaults to the previous count plus one, so missing keys give 1, 2, 3 and
			// so on.
			count = kwds.getL("PACKET_"+i, count+1);
			if(i > 1) {
				// Size is the sample gap minus the change in offset, and the residual carries the
				// rounded-off fraction of the running total forward. Example: two gaps of 1024.5
				// with zero offsets give 1024 (Math.rint rounds half to even) and then 1025, each
				// with a warning.
				double actSize = sample - lastSample - tcoff + lastTcoff;
				double residual = totSize - Math.rint(totSize);
				int size = (int)Math.rint(actSize + residual);
				double error = actSize - size;
				lastPkt.setSize(size);
				totSize += actSize;
				if(error >= 1.0E-7 || error <= -1.0E-7)
					M.warning("Bad packet size for TCSAMPLE_"+i+" "+actSize+" using "+size);
				if(i == 2)
					allSize = size;
				// A size differing from allSize stores its negation, so with positive sizes any
				// mismatch leaves allSize non-positive and the last packet falls back to the
				// remainder.
				if(size != allSize)
					allSize = -size;
			}
			lastPkt = pkt;
			lastSample = sample;
			lastTcoff = tcoff;
			pkt.setCount(count);
			pkt.setChannel(0);
			pkt.setTC(0, 1, tcoff, wsec, fsec);
			pkts.add(pkt);
		}
		// With fewer than two sets no size can be derived; the input keywords are cleared and the
		// output is still written.
		if(pkts.size() < 2) {
			M.warning("Found less than two complete sets of TC keys");
			kwds.clear();
		} else if(allSize > 0)
			lastPkt.setSize(allSize);
		else {
			M.warning("Inconsistent packet size");
			// The last packet takes whatever part of the file size the earlier packets did not
			// cover.
			lastPkt.setSize((int)Math.rint(hcb.getSize() - totSize));
		}
		DataFile out = MA.getDataFile("NAME", "3000", "NH", 2);
		out.open();
		out.setSubRecords("KEYS|4B,CNT|SL,ELEM|SL,USER|SI,CHAN|SI,SID|2B,REP|SB,BPA|SB,MODE|SB,TYPE|SB,TCM|SB,TCS|SB,TCO|SD,TCWS|SD,TCFS|SD,RBST|SL,RBSZ|SL,RBDO|SL,RBDS|SL");
		out.setXStart(0.0);
		// XDelta spans one whole packet, the input XDelta times the common size, only when sizes
		// were uniform.
		if(allSize > 0)
			out.setXDelta(hcb.getXDelta()*allSize);
		out.setXUnits(1);
		out.setSize(pkts.size());
		for(ICEPacket pkt : pkts)
			out.write(pkt.buf, 0, 64);
		out.close();
	}

	/**
	 * Works the other way from tcgetICE: it reads 64-byte packets from NAME until a short read and
	 * writes TC_WHOLE_i, TC_FRAC_i, TC_OFFSET_i and TCSAMPLE_i for each, numbered from 1.
	 */
	private void tcsetICE (DataFile hcb) {
		DataFile in = MA.getDataFile("NAME", "3000", "NH", 1);
		Keywords kwds = hcb.getKeywordsObject();
		ICEPacket pkt = new ICEPacket();
		int i = 1;
		Time tc;
		double tcoff;
		double sample;
		double lastSample = 0;
		double lastTCOff = 0;
		in.open();
		while(in.read(pkt.buf, 0, 64) == 64) {
			// Packets without sync or with a non-positive TC status record zero time and offset.
			if(pkt.hasSync() && pkt.getTCStatus() > 0) {
				tc = pkt.getTC();
				tcoff = pkt.getTCO();
			} else {
				tc = new Time(0.0, 0.0);
				tcoff = 0.0;
			}
			// Samples start at offset+1 and advance by the offset change plus size minus user, so
			// tcgetICE's gap minus offset change gives back size minus user. Example: zero
			// offsets, sizes 1024 and user 0 give samples 1, 1025, 2049.
			if(i == 1)
				sample = tcoff+1;
			else
				sample = lastSample+(tcoff-lastTCOff)+(pkt.getSize()-pkt.getUser());
			kwds.put("D:TC_WHOLE_"+i, tc.getWSec());
			kwds.put("D:TC_FRAC_"+i, tc.getFSec());
			kwds.put("D:TC_OFFSET_"+i, tcoff);
			kwds.put("D:TCSAMPLE_"+i, sample);
			i++;
			lastSample = sample;
			lastTCOff = tcoff;
		}
		in.close();
	}

	/**
	 * Reopens the header with mode 3 before deleting, and closes it itself.
	 */
	private void tcdel (DataFile hcb) {
		hcb.open(3);
		hcb.deleteTimeLineKeywords();
		hcb.close();
	}

	private void ntcdel (DataFile hcb) {
		hcb.open(3);
		hcb.deleteNonTimeLineKeywords();
		hcb.close();
	}
}
