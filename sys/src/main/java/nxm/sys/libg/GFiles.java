/*
 * A file picker dialog built on GDialog: it gathers aux names from the AUX results table, lists
 * the files matching a filter in the checked auxes, and turns a picked list entry into the value
 * of the File prompt, shaped by the option flags. open must run before formNameList, since it
 * creates the prompts, aux menu and list that formNameList reads. processMessage reacts to
 * messages named after these widgets and the bottom buttons. These handlers share auxMask, raux,
 * selectName and flags.
 */
package nxm.sys.libg;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

//------------------------------------------------------------------------
//	GFiles(Object parent, String name, String seed, String filt, String raux, Midas M, int aw, int ah, int flags, MessageHandler mh);
/// GFiles panel for browsing and specifying names from output auxes.
//------------------------------------------------------------------------
	public class GFiles extends GDialog {
		Midas    M;
		String   raux;
		GPrompt  nfilt, fname;
		GList    nlist;
		GMenu    amenu, omenu;
		String   auxList, selectName;
		int      auxMask, optMask;
		public static final String optList = "Path,AuxID,Qual,Ext,SingleAux,HideOpts";
		/**
		 * The option bits start at bit 12 so setOptions can shift the six-bit Cfg toggle mask
		 * straight into them.
		 */
		public static final int O_PATH      =     1<<12;
		public static final int O_APID      =     1<<13;
		public static final int O_QUAL      =     1<<14;
		public static final int O_EXT       =     1<<15;
		public static final int SINGLE_AUX  =     1<<16;
		public static final int HIDE_OPTS   =     1<<17;	//  Omits the Cfg button
		public static final String flagsList = GPrompt.flagsList+",,"+optList;

	public GFiles(Object parent, String name, String seed, String filt, String raux, Midas M, int aw, int ah, int flags, MessageHandler mh) {
		// The parent passed up is null, so GDialog neither counts the popup nor attaches it. The
		// next lines do both for the real parent. Negative sizes are in character cells,
		// defaulting to 50 by 15. Cfg and Apply leave the dialog open.
		super(null, name, -(aw==0 ? 50 : aw), -(ah==0 ? 15 : ah), ((flags&HIDE_OPTS) == 0 ? "Cfg," : "")+"Apply,Submit,Cancel", "Cfg,Apply", flags, mh);
		if (parent instanceof MPlot) ((MPlot)parent).popupCount++;
		open(name, seed, filt, raux, M);
		addTo(parent);
	}

	public void open(String name, String seed, String filt, String raux, Midas M) {
		this.M = M;
		if (seed == null) seed = "";
		if (filt == null) filt = "*.tmp|prm";
		if (raux == null) raux = M.results.getString  ("AUX.WRITE");
		this.raux = raux;
		formAuxList();
		int sflags   = 128,
			oflags   = sflags|0x2000|0x20000|0x800|0x400,
			aflags   = sflags|0x100;
		if (!is(SINGLE_AUX)) aflags |= 0x100000;
		fname   = new GPrompt(this,  "File ", seed, sflags, this);
		nfilt   = new GPrompt(this,  "Filter", filt, sflags, this);
		amenu   = new GMenu (this, "AuxList", auxList, auxMask, aflags, this);
		nlist   = new GList (this, "Names", "FileList", 40, 10, 2048, this);
		formNameList();
	}

	private void formAuxList() {
		auxList = null;
		auxMask = 0;
		int auxIndex = 0;
		// Wrapping names in bars makes indexOf match whole names only: raux "A|B" becomes "|A|B|",
		// which holds "|A|" but not "|AB|".
		String rauxm = "|"+raux+"|";
		String nrauxm = "|READ|WRITE|HOMEPATH|";
		Table auxTable = M.results.getTable("AUX");
		Table.Iterator iter = auxTable.iterator();
		while (iter.getNext()) {
			String aux = iter.key;
			String auxm = "|"+aux+"|";
			// READ, WRITE and HOMEPATH are skipped without advancing auxIndex, so bit i of auxMask
			// stays matched to listed item i.
			if (nrauxm.indexOf(auxm) >= 0) continue;
			if (rauxm.indexOf(auxm) >= 0) auxMask |= 1<<auxIndex;
			if (auxList == null) auxList = aux;
			else auxList = auxList + "," + aux;
			auxIndex++;
		}
		// On the first call from open, amenu is still null, so the items go in through the GMenu
		// constructor instead.
		if (amenu != null) {
			amenu.setItems(auxList);
			amenu.setValue(auxMask);
		}
	}

	public void formNameList() {
		nlist.removeItems();
		String filter = (String)nfilt.getValue();
		// The filter splits at its first dot: "*.tmp|prm" gives root "*" and ext "tmp|prm". A
		// filter with no dot keeps the default ext.
		int dotIndex = filter.indexOf('.');
		String root = filter;
		String ext = "tmp|prm";
		if (dotIndex >= 0) {
			root = filter.substring(0,dotIndex);
			ext = filter.substring(dotIndex+1);
		}
		String toAux = "";
		for (int iauxitem = 0; iauxitem < amenu.getItemCount(); iauxitem++) {
			if (((auxMask >> iauxitem) & 1) == 0) continue;
			// The menu item index is one higher than the mask bit it matches.
			String aux = amenu.getItem(iauxitem+1);
			if (toAux.equals("")) toAux = aux;
			else toAux = toAux + "|" + aux;
			String path = M.io.getAuxPath(aux);
			String uext = aux.equals("RAM")?"":ext;
			String[] files = M.io.listFiles(path, root, uext);
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					nlist.addItem(aux+"/"+files[i]);
				}
			}
		}
		// raux becomes the bar-joined list of checked auxes, which addWriteAux and getAuxList
		// report.
		raux = toAux;
	}

  	@Override
  	public Object getValue() {
	  	return fname.getValue();
	  }

	@Override
	public int processMessage(Message msg) {
		if (msg.name.equals("DIALOG")) {
			String cmd = (String)msg.data;
			if (cmd.equals("SUBMIT") || cmd.equals("APPLY")) {
				String val = (is(O_QUAL) || is(SINGLE_AUX)) ? addWriteAux() :  getValueString();
			    sendWidgetMessage(label, 0, val);
			} else if (cmd.equals("VIEW")){
				String name = parseName(O_PATH);
				if (name != null && name.length() > 0)
					Shell.runCommand(M, "VIEW/BG,"+name);
			} else if (cmd.equals("CFG")) {
				// The toggle menu starts from the current option bits shifted down to bits 0 to 5.
				// Its reply comes back as GFILES.CFG.
				new GMenu(parent, "GFiles.cfg", optList, flags>>12, GMenu.TOGGLE, this);
			}
			if (!is(1) && isCloseButton(cmd))
				close();
		} else if (msg.name.equals("GFILES.CFG")) {
			setOptions(msg.info);
		} else if (msg.name.equals("AUXLIST")) {
			if (is(SINGLE_AUX)) auxMask = Parser.mask(auxList, Parser.get(auxList,msg.info), 0);
			else                auxMask = msg.info;
			formNameList();
		} else if (msg.name.equals("FILTER")) {
			formNameList();
		} else if (msg.name.equals("NAMES")) {
			selectName = (String)msg.data;
			parseName();
		}
		return 0;
	}

	private void setOptions(int mask) {
		// Bits 12 to 17 are replaced and the other flags are kept. Path, AuxID and Qual then
		// exclude each other, with Path first, then AuxID.
		flags = ((mask&0x3f)<<12) | (flags&~0x3f000);
		if (is(O_PATH))
			flags &= ~(O_APID|O_QUAL);
		if (is(O_APID))
			flags &= ~(O_PATH|O_QUAL);
		if (is(O_QUAL))
			flags &= ~(O_PATH|O_APID);
		if (selectName != null) parseName();
	}

	private void parseName() {
		fname.setValue(parseName(flags));
	}

	private String parseName(int mask) {
		String pname = selectName;
		// selectName is an "aux/file" entry as built by formNameList.
		int j = pname.indexOf("/");
		String aux = pname.substring(0,j);
		String name = pname.substring(j+1);
		int k = name.indexOf(".");
		// For "DAT/sig.tmp" the default result is "sig". Qual gives "sig{AUX=DAT}", AuxID gives
		// "DAT/sig", and Path gives the aux path plus "sig". The later checks override the earlier
		// ones.
		if (((mask&O_EXT)==0) && k > 0)  name = name.substring(0,k);
		pname = name;
		if ((mask&O_QUAL) != 0)	pname = name+"{AUX="+aux+"}";
		if ((mask&O_APID) != 0)	pname = aux+"/"+name;
		if ((mask&O_PATH) != 0)	pname = M.io.getAuxPath(aux)+name;
		return pname;
	}

	private String addWriteAux() {
		String base = getValueString();
		// A name that already carries an AUX= qualifier is left as typed.
		if (base.contains("AUX=")) return base;
		else return base+"{AUX="+raux+"}";
	}

	public String getFilter() { return ""+nfilt.getValue(); }
	public String getAuxList() { return raux; }
}
