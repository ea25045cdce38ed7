/*
 * Reports header fields of a file and stores them in results. FILE is opened, then each later
 * argument names a field whose value is saved under that argument's label. Data files get
 * short-name aliases and record-definition lookups through getSubRecord. Header, keyword, timeline
 * and data listings are printed according to switches, and the file is closed at the end.
 */
package nxm.sys.intr;

import nxm.sys.inc.ListFile;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;

public class Status extends Intrinsic {
    /**
     * A positional argument Pn takes the nth name here as its key, so a value given second, as P2,
     * asks for SZ; FILE is first, hence the loop starts at 2.
     */
    static final String positionalKeys = "FILE,SZ,XS,XD,XU,FS,YS,YD,YU,TYPE,FORMAT";

    @Override
    public int open() {
        BaseFile file = MA.getFile("FILE");
        file.open();

        for (int n = 2; n <= MA.numberOf(); ++n) {
            String key = MA.getKey(n);
            String label = MA.getU(key);

            // An argument with an empty label is skipped, so nothing is looked up for it.
            if (label.length() == 0) continue;

            if (key.equals("P" + n)) 
                key = Parser.get(positionalKeys, n);

            Object value = null;

            // These aliases and the SR(...)/C(...) forms apply only to data files; other file
            // types go straight to the generic lookup.
            if (file instanceof DataFile) {
                if (key.equalsIgnoreCase("SZ"))
                    key = "SIZE";
                else if (key.equalsIgnoreCase("DS"))
                    key = "DATASTART";
                else if (key.equalsIgnoreCase("XU"))
                    key = "XUNITS";
                else if (key.equalsIgnoreCase("YU"))
                    key = "YUNITS";

                if (key.startsWith("SR(") || key.startsWith("C(")) {
                    value = getSubRecord((ListFile) file, key);             
                }
            }
            // Also reached when a subrecord lookup found nothing, so SR(...) and C(...) get a
            // second try as plain keys.
            if (value == null) {
                value = KeyObject.getKey(file, key);
            }

            if (value != null)
                MR.put(label, value);
            else
                M.println("Bad parameter syntax: " + key + "=" + label);
        }    

        // With only FILE given, the whole header is printed instead.
        if (MA.numberOf() == 1)
            M.print(file.listHeader());
        if (MA.getState("/K") || MA.getState("/KEY"))
            M.print(file.listKeywords());

        if ((MA.getState("/T") ||
                MA.getState("/TIME")) && file instanceof DataFile) {
            DataFile df = (DataFile)file;
            if (df.getTimeLineHandler() == null) {
                M.warning("There are no TIMELINE keywords in "+df.getURL());
            } else {
                // /PRECISION wins over /PREC; with neither, 3 decimal places are used.
                int decimalPlaces = MA.getL("/PRECISION", MA.getL("/PREC", 3));
                M.print( df.getTimeLineHandler().list(decimalPlaces) );
            }
        }
        if (MA.find("/D") || MA.find("/DATA")) {
            String dataElsToList = MA.getS("/D", MA.getS("/DATA"));
            // The /D or /DATA value is handed on as the element list for DATALIST, starting at
            // element 0.
            Shell.runCommand(M, "DATALIST/CMDRUNMODE=RunToCompletion,"
                + file.getFileName() + ",0," + dataElsToList);    
        }

        file.close();

        return 9;
    }
    
    /**
     * Check in record def keys and return it. The key will look
     * like 'SR(...)' or 'C(...)', and we want to extract
     * what is between the parentheses, being a 1-based record index
     * for this file, or a key value, and return that record,
     * or null if it doesn't exist.
     * 
     * @param listFile the file holding the record definitions
     * @param key      the 'SR(...)' or 'C(...)' key
     * @return the record definition table, or null
     */
    private nxm.sys.lib.Table getSubRecord(ListFile listFile, String key) {
        nxm.sys.lib.Table retVal = null;
        int iLParen = key.indexOf("(");
        int iRParen = key.indexOf(")");
        // Takes the text between the first "(" and the first ")", so "SR(2)" gives "2".
        String numOrString = key.substring(iLParen + 1, iRParen);

        double dIndex = -1;

        // First try cast to number
        Object recObject = Convert.o2o(numOrString, '_', this);

        if (recObject != null) {
            // A numeric result becomes the record index; any other result replaces the text used
            // as a lookup key.
            if (StringUtil.isNumber("" + recObject)) {
                dIndex = Convert.o2d(recObject);
            } else {
                numOrString = "" + recObject;
            }
        }

        // -1 doubles as "no index", so SR(-1) falls through to a key lookup of the text.
        if (dIndex != -1) {
            // The index is 1-based in the key and 0-based in the file: SR(2) asks for record
            // definition 1.
            retVal = listFile.getRecordDef( (int) (dIndex - 1) );

        } else {
            try {
                nxm.sys.lib.Table allRecDefs = listFile.getRecordDefs();
                if (allRecDefs.containsKey(numOrString)) {
                    retVal = allRecDefs.getTable(numOrString);
                } else {
                    M.warning("STATUS: Unable to find key '" 
                            + numOrString + "' in file");
                }
            } catch (Exception e) {
                M.warning("Unable to find subrecord in string " + key);
            }
        }
        return retVal;
    }

}
