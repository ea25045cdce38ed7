package nxm.sys.intr;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;

/**
 * IMPORT - imports an environment variable into the results table,
 * or (with /F) an external file as the detached data of a new
 * Midas header file (.tmp).
 */
public class Import extends Intrinsic {

private boolean showWarnings = true;

@Override
public int process() {
	showWarnings = MA.getState("/WARN", showWarnings);
	if (MA.getState("/F")) { // /FILE
		importFile();
	}
	else { // import from ENV
		importEnv();
	}
	return 9;
} // End of process

/** Import (ENV) variable to MR.
 * For IMPORT/ENV option
 */
private void importEnv() {
	String in = MA.getString("IN", null, 0);
	String out = MA.getU("OUT");
	String def = MA.getCS("DEF");
	if (in == null || in.length() == 0) M.error("Must give a variable name to import");
	// OUT defaults to the variable name in upper case.
	if (out == null || out.length() == 0) out = in.toUpperCase();
	Object value = null;
	// ALL (any case) imports the whole environment table instead of one variable.
	if (in.equalsIgnoreCase("all")) {
		value = nxm.sys.lib.Import.getEnvTable();
	}
	else {
		value = nxm.sys.lib.Import.getEnv(in);
	}
	if (value != null) {
		MR.put(out, value);
	}
	else if (!MR.containsKey(out) && !def.equals("")) {
		value = def;
		MR.put(out, value);
	}
	else {
		if (showWarnings) M.warning("Could not find ENV variable '"+ in +"'");
	}
} // End of importEnv

/**
 * Imports an external file by creating a Midas header file (.tmp)
 * that uses the external file as its detached data.
 */
private void importFile()  {
	boolean dataSizeSet;
	double size;
	 // bfi is the input file, dfo is the output header
	BaseFile bfi = MA.getBaseFile("IN");

	// Open the input file
	if (bfi.open())
		M.info("Importing URL="+bfi.getURL());
	else
		M.error("Could not find URL="+bfi.getURL());
	if (bfi instanceof DataFile)
		M.error("URL="+bfi.getURL()+" is already a Midas file");
	FileName fileName = bfi.getFileName();
	String extension = fileName.getExt();
	// The header takes the input's URL with extension tmp, so an input with that extension would
	// be the same file that is erased below.
	if (extension.equals("tmp") || extension.equals("prm"))
		M.error("Cannot import files with .tmp or .prm extensions - rename");
	// create the DataFile and Delete one if it already exists.
	FileName fn = new FileName(bfi.getURL());
	fn.setExt("tmp");
	String newname = MA.getCS("OUT");
	boolean rename = newname.length() > 0;
	if (rename)
		fn.setRoot(newname);
	DataFile dfi = new DataFile(this, fn); // existing header, if any
	if (dfi.find(-1))   {
		dfi.erase(false);
		M.info("Erased Midas file URL="+dfi.getURL());
	}
	DataFile dfo = new DataFile(this, fn); // destination header file
	dfo.setFormat("SB");
	dfo.open(1026);
	// With a new root, the data file is later renamed to root.det (see below), so the original
	// extension is not recorded as the detached type.
	if (rename)
		dfo.setDetached(1);
	else
		dfo.setDetached(extension);
	dfo.setDataStart(0.0);
	dfo.setDataSize(bfi.getSize());
	size = -1.0;
	dataSizeSet = false;
	// Set any remaining OPTIONS.
	for (int n=3; n<=MA.numberOf(); n++)   { // Skip IN and OUT
		String key = MA.getKey(n);
		Object value = MA.getO(key);
		if (key.equals("DATASIZE"))
                    dataSizeSet = true;
		// The else binds to the SIZE test, so DATASIZE is flagged and is still passed to setKey.
		if (key.equals("SIZE"))
                    size = Convert.o2d(value);
		else
                    KeyObject.setKey(dfo, key, value, M);
	}
	// Without SIZE, the element count is bytes divided by BPE. For example, 1000 bytes with
	// DATASTART 0 and BPE 4 gives 250.
	if (size == -1.0)
        if (dataSizeSet)
            size = dfo.getDataSize() / dfo.getBPE(); // Use Data Size
        else
            size = (bfi.getSize() - dfo.getDataStart())/ dfo.getBPE(); // Compute Size.
	dfo.setSize(size);
	dfo.update(); // Write the updated header out
	dfo.close();
	M.info("Created Midas header file URL="+dfo.getURL());
	if (rename)
	    {
		fn.setExt("det");
		bfi.rename(fn.getFullName());
		M.info("Renamed Import file to "+fn.getFullName());
	    }
	bfi.close();
} // End of importFile

} // End of Class
