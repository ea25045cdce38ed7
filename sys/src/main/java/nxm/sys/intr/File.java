/*
 * Runs one file operation chosen by FUNC on the file named by LABEL. Modifiers such as /A, /F or
 * /D are read from the FUNC string itself. OPEN stores an open file object under LABEL in the
 * results table. READ, NEXT, WRITE and CLOSE later fetch that object back and dispatch on its
 * class, so OPEN must come first, and CLOSE removes the entry. PROTECT, SAVE, RENAME, COPY, NAME
 * and DETACH work on file names directly, and DETACH separates a data file's header from its data
 * through detachBLUE.
 */
package nxm.sys.intr;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.FileUtil;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Parser;
import nxm.sys.lib.TextFile;

/**
 * Manage BaseFile values with intrinsic functions for open, read, write, etc.
 * File handles can be stored internal variables.
 */

public class File extends Intrinsic
  { public int process()
    { String func = MA.getU("FUNC");
      String label = MA.getU("LABEL");

      if ( func.startsWith("OPEN") )
      { int flags = 0;
        // Modifiers are found with indexOf > 0, so they must follow the function word, as in
        // OPEN/W where /W sits at index 4. The bits are ORed, so the 3 from /W already includes
        // the 2 set by /N.
        if ( func.indexOf("/A") > 0 ) { flags |= 8; }
        if ( func.indexOf("/N") > 0 ) { flags |= 2; }
        if ( func.indexOf("/W") > 0 ) { flags |= 3; }

        BaseFile bf;
        // /D is checked before /T, and with neither modifier P1 is opened through the generic
        // getFile.
        if ( func.indexOf("/D") > 0 ) { bf = MA.getDataFile("P1"); }
        else
        if ( func.indexOf("/T") > 0 ) { bf = MA.getTextFile("P1"); }
        else                          { bf = MA.getFile("P1"); }

        bf.open(flags);
        // The open object is kept under LABEL so that later READ, WRITE or CLOSE calls can find
        // it.
        MR.put(label, bf);
      }
      else
      if ( func.equals("PROTECT") || func.equals("UNPROTECT") )
      { String fname = (MA.getFileName("LABEL"))+"";
        // The file is reopened as a DataFile with a PROT=0 qualifier so its protection setting can
        // be changed; names ending in .cdif also get FORCE=TRUE.
        fname += fname.endsWith(".cdif") ? "{PROT=0,FORCE=TRUE}" : "{PROT=0}";
        DataFile df = new DataFile(this,fname);
        df.open(3);
        df.setProtected(func.equals("PROTECT"));
        df.close();
      }
      else
      if ( func.startsWith("SAVE") )
      { BaseFile bf = MA.getBaseFile("LABEL");
        // SAVE renames an existing file to the same name with its extension set to prm, and calls
        // M.error first if the file can't be found.
        if ( !bf.find(-1) ) { M.error("File "+bf.getURL()+" not found for save"); }
        FileName fn = new FileName(bf.getURL());
        fn.setExt("prm");
        bf.rename(fn.getFullName());
      }
      else
      if ( func.startsWith("RENAME") )
      { BaseFile bfi = MA.getFile("LABEL");
        if ( !bfi.find(-1) ) { M.error("File "+bfi.getURL()+" not found for rename"); }

        BaseFile bfo = MA.getFile("P1");

        // Overwriting is allowed by RENAME/F or, with a deprecation notice, by the older /F
        // command switch.
        boolean overWrite = func.indexOf("/F") > 0;
        if ( !overWrite && MA.getState("/F") )
        { M.deprecate("FILE: /F command switch is deprecated use RENAME/F.");
          overWrite = true;
        }

        // Without overwrite, an existing target is reported through M.error before any rename is
        // attempted.
        if ( bfo.find(1) && !overWrite )
        { M.error("Use RENAME/F to overwrite existing file: "+bfo.getURL());
        }

        bfi.rename(bfo.getURL());
      }
      else
      if ( func.startsWith("COPY") )
      { FileName inFile = MA.getFileName("LABEL");
        FileName outFile = MA.getFileName("P1");
        // The transfer length for a plain copy comes from /TL and defaults to
        // BaseFile.BUFFER_SIZE; the list copy does not use it.
        int xfer = MA.getL("/TL", BaseFile.BUFFER_SIZE);

        if ( func.indexOf("/F") < 0 && exists(outFile) )
          M.error("Use COPY/F to overwrite existing file: "+outFile);

        // /M adds MKDIR to any FLAGS qualifier already on the output name, joined with '|', so
        // FLAGS=X becomes X|MKDIR.
        if ( func.indexOf("/M") > 0 ) {
          Object flags = outFile.getQualifier("FLAGS");
          if (flags == null) {
            outFile.setQualifier("FLAGS", "MKDIR");
          } else {
            outFile.setQualifier("FLAGS", flags.toString()+"|MKDIR");
          }
        }

        if ( func.indexOf("/L") > 0 ) {
          // copy just the files on the list
          String propMask = MA.getS("/PROPMASK", "NONE");
          // /PROPAGATE defaults to true; when it is off, null is passed in place of
          // FileUtil.PROPAGATE.
          if (MA.getState("/PROPAGATE", true)) {
            FileUtil.copyListFile(M, inFile, outFile, FileUtil.PROPAGATE, propMask);
          } else {
            FileUtil.copyListFile(M, inFile, outFile, null, propMask);
          }
        } else {
          FileUtil.copyBaseFile(M, inFile, outFile, xfer);
        }
      }
      else
      if ( func.startsWith("NAME") )
      { String[] path = parseList(MA.getCS("P1"));
        String root = MA.getCS("P2");
        String ext = MA.getCS("P3");
        FileName fn;
        if (path == null || path.length == 0) {
          fn = new FileName("", root, ext);
        } else {
          // A first path element that is not rooted and has no ':' after its first character is
          // prefixed with FileName.LOCAL_PATH_DELIM. With no path list, the name is built from an
          // empty path.
          if ( !FileUtil.startsWithRootDir(path[0]) && path[0].indexOf(':') <= 0 ) {
            path[0] = FileName.LOCAL_PATH_DELIM + path[0];
          }
          fn = new FileName(path, root, ext);
        }
        
        MR.put(label,fn.getFullName());
      }
      else
      if ( func.startsWith("DETACH") )
      { DataFile dfi = MA.getDataFile("LABEL","","",3);

        // filename extension for the data file, default is "1"
        String dataFnExtension = MA.getCS("P1","1");

        // /F allows an existing detached data file to be replaced, and /D copies the data section
        // instead of renaming the file.
        boolean overwriteExisting = func.indexOf("/F") > 0;
        boolean copyDataToNewFile = func.indexOf("/D") > 0;
        detachBLUE(dfi, dataFnExtension, overwriteExisting, copyDataToNewFile);
      }
      else
      { // Dispatch based on internal object type
        Object f = MR.get(label);
        TextFile tf = null;
        DataFile df = null;
        BaseFile bf = null;

        // The tests run in order, so only the first class that matches sets its variable, and the
        // others stay null.
        if      ( f instanceof TextFile ) tf = (TextFile) f;
        else if ( f instanceof DataFile ) df = (DataFile) f;
        else if ( f instanceof BaseFile ) bf = (BaseFile) f;
        else    M.error("File "+label+" must be a Text|Data|BaseFile object");

        if      ( func.equals("READ" ) ) 
        { Object value = null;
          if ( tf != null && tf.isOpen ) value = tf.read();
          // A DataFile READ takes the data at the file's current seek position.
          if ( df != null && df.isOpen ) value = df.getData(df.seek());
          String p1 = MA.getU("P1");
          // When P1 is given, the value is stored under that result name; otherwise it is printed.
          if ( p1.length() > 0 ) MR.put(p1,value);
          else                   M.println(value.toString());
        }
        else if ( func.equals("NEXT" ) ) 
        { Object value = null;
          if ( tf != null && tf.isOpen ) value = tf.readProper();
          String p1 = MA.getU("P1");
          if ( p1.length() > 0 ) MR.put(p1,value);
          else                   M.println(value.toString());
        }
        else if ( func.equals("WRITE") ) 
        { if ( tf != null && tf.isOpen ) tf.writeln(MA.getS("P1"));
          if ( df != null && df.isOpen ) df.setData(df.seek(),MA.getO("P1"));
        }
        else if ( func.equals("CLOSE") ) 
        { if ( tf != null && tf.isOpen ) tf.close();
          if ( df != null && df.isOpen ) df.close();
          if ( bf != null && bf.isOpen ) bf.close();
          // The handle is dropped from the results table even when the file was already closed.
          MR.remove(label);
        }
        else  M.warning("Unsupported function: "+func);
      }//if other FUNC
      return 9;
    }

    private boolean exists(FileName fn) {
      return M.io.findResource(fn, -1).exists();
    }

    /** Splits a parenthesized list into its elements, or wraps a single entry. */
    public String[] parseList(String in) {
      String[] plist = null;
      if ( in != null && !in.isEmpty()) {
        if ( in.indexOf('(') >= 0 ) {
          if ( in.indexOf(')') >= 0 ) {
            // The first and last characters are removed as the parentheses, so "(a b)" gives the
            // Parser the input "a b". A '(' without a ')' only warns and returns null, and null or
            // empty input also returns null.
            String pathDelimString = in.substring(1,in.length()-1);
            Parser p = new Parser(pathDelimString);
            plist = new String[p.elements()];
            int i = 1;
            while (p.more()) {
              // Parser elements are numbered from 1, so element i goes into array slot i-1.
              plist[i-1] = p.get(i);
              i++;
            }
          } else {
            M.warning("invalid parentheses");
          }
        } else {
          plist = new String[1];
          plist[0] = in;
        }
      }
      return plist;
    }
    
    private void detachBLUE(DataFile df, String detachExt, boolean overwrite, boolean copyData) {
      // open the DataFile
      df.open();
      
      // A nonzero detached value means the header is already separate, so only a warning is given.
      if (df.getDetached() != 0) {
        // already detached
        M.warning("Header is already detached for "+df.getURL());
      } else {
        df.setDetached(detachExt);
        String detfilename = df.getDetachName();
        // If the target exists and /F was not given, output is turned off and the file is closed
        // before the error is raised.
        if (!overwrite && M.io.exists(detfilename)) {
          df.setOutput(false);
          df.close();
          M.error("Use DETACH/F modifier to overwrite existing file: "+detfilename);
        }
        
        // detach header file
        String inurl = df.getURL();
        // The header DataFile is built from the open input under the original URL. The header
        // therefore stays at the old name while the data goes to detfilename.
        DataFile dfHeader = new DataFile(M, inurl, df, 1024);
        
        if (copyData) {
          BaseFile bfData = new BaseFile(M, detfilename);
          FileUtil.copyBaseFile(M, df, bfData);
          // The copied data stands in its own file, so the header's data start is set to 0.0.
          dfHeader.setDataStart(0.0);
          bfData.close();
          if (verbose) {
            M.info("Data section copied to: "+detfilename);
          }
        } else {
          int renameStatus = df.rename(detfilename);
          // Only rename statuses 1 and 16 are accepted; any other status aborts through M.error.
          if ((renameStatus != 1) && (renameStatus != 16)) {
            M.error("Renaming "+inurl+" to "+detfilename+" - Deatch aborted");
          } else {
            if(verbose) M.info("Data renamed to: "+detfilename + " dataStart=" + df.getDataStart());
          }
        }
        
        dfHeader.open();
        // The header gets the same detach extension and the input's size, so it describes the
        // detached data.
        dfHeader.setDetached(detachExt);
        dfHeader.setSize(df.getSize());
        dfHeader.close();
        if (verbose) {M.info("Header detached to: "+inurl); }
      }
      
      df.close();

    }
    
  }
