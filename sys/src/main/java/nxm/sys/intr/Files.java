/*
 * Lists, records or erases the files that match NAME and EXT. The search covers an explicit path,
 * a single auxiliary given by AUX, or each auxiliary from the AUX.READ result in turn. process
 * reads the switches into fields, picks one output mode, opens any output file and then calls
 * listFiles. listFiles sends each match to a /LIST result string, a text or data output file, an
 * erase call or the terminal, and under /R it can recurse into subdirectories. The fields set in
 * process are shared by every listFiles call, including recursive ones, so process must set them
 * before the first listing.
 */
package nxm.sys.intr;

import java.util.Arrays;
import java.util.HashSet;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.TextFile;

/**
 * Display directory 
 */
public class Files extends Intrinsic
{
    private String path;
    private String name;
    private String ext;
    private String aux;
    private String uid;
    private boolean erase;
    private boolean toFile;
    private String listRes;
    private StringBuilder listVal;
    private boolean verboseListing;
    private boolean headerOnly;
    private int recurse;
    private boolean debug;
    private boolean nameOnly;
    
    private boolean outputToText;

    public String recurseList = "Full,LevelFind,FirstFind";
    private static final int R_NONE      = 0;
    private static final int R_FULL      = 1;
    private static final int R_LEVELFIND = 2;
    private static final int R_FIRSTFIND = 3;
    
    public static final int ROOT = 1;
    public static final int EXT  = 2;
    
    // values for when output is to a DataFile
    private DataFile df;
    private TextFile tf;
    private Data db;	

    public int process()
    {
        outputToText = false;
        name = MA.getS("NAME");
        
        FileName fn = new FileName(name);
        
        ext = MA.getS("EXT");
        boolean strict=false;
        // Unless EXT is blank and /STRICT is set, '|'-joined names are split here into one list of
        // roots and one list of extensions. In strict mode the name stays whole, and listFiles
        // splits each element with its own extension instead.
        if ( ( ext != null && !ext.isEmpty() )
              || !MA.getState("/STRICT") ) {
            if (  ext == null || ext.isEmpty()) {
                ext = parseComplexName(name,EXT);
            }
            name = parseComplexName(name,ROOT);
        } else {
            strict=true;
        }

        // A path taken from NAME takes precedence over the auxiliary lookup below.
        path = fn.getPath();

        aux   = MA.getS("AUX");
        uid   = MA.getS("UID");
        
        debug    = MA.getState("/DEBUG",false);
        if ( debug ) M.info("Name '"+name+"', ext '"+ext+"', aux '"+aux+"'");

        // Both "*" and "ALL" mean every auxiliary.
        if ( aux.equals("*"   ) ) aux = "";
        if ( aux.equals("ALL" ) ) aux = "";

        listRes    = MA.getU ("/LIST"    ,null);
        toFile     = MA.find ("/F"       );
        verboseListing = MA.getState("/V", false);
        // /V wins over /H, because a verbose listing turns the header table off.
        headerOnly = verboseListing ? false : MA.getState("/H", false);
        erase      = MA.find ("/E"       );
        // The index is compared with R_NONE through R_FIRSTFIND, whose values 1 to 3 follow the
        // order of recurseList, with the default 0 meaning no recursion.
        recurse    = MA.getSelectionIndex("/R",recurseList,0);
        nameOnly   = MA.getState("/NAMEONLY");
      
        if ( listRes != null )
        { if ( toFile ) M.error("Cannot combine /F and /LIST=");
          listVal = new StringBuilder();
        }
        else
        if ( toFile )
        { FileName outfn = MA.getFileName("/F","files.tmp","files.tmp");
          String form    = MA.getS("/FORM","XA" );

          // An output name with the txt extension gets one text line per file; any other name gets
          // a DataFile whose records are filled from each path string.
          if ( outfn.getExt().equalsIgnoreCase("txt") ) {
            tf = new TextFile(M,outfn);
            tf.open(2);
            outputToText = true;
            if (verbose) M.info(" ... writing to TextFile '"+tf.filename+"'");
          } else {
            df = new DataFile();
            df.init(M,outfn,"1000",form,0);
            df.open(2);
            db = df.getDataBuffer(1);
            if (verbose) M.info(" ... writing to DataFile '"+df.filename+"'");
          }
        }
        else 
        { M.terminal.more(1);
        }

        if ( path.length() > 0 ) 
        { listFiles("NOT",path,name,ext,strict);
        }
        else
        if ( aux.isEmpty() )
        { // no auxiliary directory name
          String excludeList = MA.getS("/EXCLUDE");

          HashSet<String> xset = null;
          // Excluded names are uppercased before they go into the set. A given /EXCLUDE replaces
          // the shell's own exclusion check.
          if ( excludeList != null && !excludeList.isEmpty() ) {
            excludeList = excludeList.toUpperCase();
            Parser xauxes = new Parser("|"+excludeList+"|",'|');
            xset = new HashSet<String>();
            for (String aux : xauxes.getArray(0)) {
              xset.add(aux);
            }
          }
          
          String raux = MR.getString("AUX.READ");
          Parser auxes = new Parser(raux,'|');
          int naux = auxes.elements();
          
          // Print file listing for each auxiliary path
          String iaux,ipath;
          for (int i=1 ; i<=naux ; i++)
          { iaux = auxes.get(i);
            
            // Does this aux appear anywhere in the exclude list?
            if ( xset != null ? xset.contains(iaux) : Shell.getCurrent().isExcludedAux(iaux) )
            { continue;
            }
            
            // Does any earlier aux point at the same location?
            ipath = M.io.getAuxPath(iaux);
            String match = null;
            // Only earlier entries are compared, so the first auxiliary that names a location gets
            // listed. Later aliases only get a note, and only in terminal mode.
            for (int j=1 ; j<i && match==null ; j++)
            { String jaux  = auxes.get(j);
              String jpath = M.io.getAuxPath(jaux);
              if ( jpath.equals(ipath) ) match = jaux;
            }

            if ( match == null ) {
              listFiles (iaux,ipath,name,ext,strict);
            } else if (!toFile && listRes==null) {
              M.more("Auxiliary ["+iaux+"] = "+ipath+" matches Auxiliary ["+match+"] (skipping)");
            }
          }
        }
        else
        { // List user specified auxiliary directory
          String auxPath = M.io.getAuxPath(aux);
          // An AUX that is not a known auxiliary name is treated as a literal path.
          if ( auxPath != null ) {
            listFiles (aux,auxPath,name,ext,strict);
          }
          else {
            listFiles ("NOT",aux,name,ext,strict);
          }
        }

        // Each output mode is finished here: the list goes to its result, output files are closed,
        // or terminal paging ends.
        if ( listRes != null )      MR.put(listRes,listVal.toString());
        else if ( toFile )
        { if (df != null && df.isOpen) df.close();
        	if (tf != null && tf.isOpen) tf.close();
        } else                      M.terminal.more(9);

        return 9;
    }
    
    
    /**
     * Checks aux against each entry of list with an exact, case-sensitive comparison.
     */
    private boolean checkForExcludedAux(String aux, String[] list) {
      String xaux ;
      for (int i=0;i<list.length;i++) {
        xaux = list[i];
        if ( aux.equals(xaux)) return true;
      }
      return false;
    }

    /**
     * Recursive calling of listFiles to handle "a|b"
     * parse filename1|filename2 into new calls & sum counts
     * @param strict when set to true will do the complex filename 
     * parsing, 
     */
    private int listFiles(String aux,String path,String name,String ext,boolean strict) {
      if ( strict ) {
        // For "a|b", the loop lists "a", turns the rest into "b|", lists "b", and stops once only
        // "|" is left, because indexOf then returns 0.
        if ( name.indexOf('|') == 0 ) {
          name = name.substring(1);
        }
        int barPos = name.indexOf('|');
        int count = 0;
        if ( barPos > 0 ) {
          while ( barPos > 0 ) {
            FileName fn = new FileName(name.substring(0,barPos));
            String tmpExt = fn.getExt();
            String tmpName = fn.getRoot();
            // A directory that cannot be listed returns -1, which Math.max turns into 0 so that it
            // adds nothing to the count.
            count += Math.max(0, listFiles(aux,path,tmpName,tmpExt));
            name = name.substring(barPos+1)+"|";
            barPos = name.indexOf('|');
          }
        } else {
          FileName fn = new FileName(barPos < 0 ? name : name.substring(0,barPos));
          String tmpExt = fn.getExt();
          String tmpName = fn.getRoot();
          count += Math.max(0, listFiles(aux,path,tmpName,tmpExt));
        }
        return count;
      } else {
        return listFiles(aux,path,name,ext);
      }
    }
    
    /**
     * Replaces each '|'-separated element with its FileName root (ROOT) or extension (EXT) and
     * joins the results with '|', after removing bars at both ends. Any other type, or an empty
     * name, gives "". The first element is handled by a recursive call. The rest is handled by
     * another recursive call if it still contains a bar, or by the code at the end.
     */
    private static String parseComplexName(String name,int type) {
      if ( (type != ROOT && type != EXT) || 
             name == null || name.isEmpty() ) {
        return "";
      }
      StringBuilder retStr = new StringBuilder();
      // make sure first/last char isn't '|'
      while ( name.indexOf('|') == 0 ) {
        name = name.substring(1);
      }
      while ( name.length() > 0 && name.lastIndexOf('|') == (name.length() - 1) ) {
        name = name.substring(0,(name.length() - 1));  
      }
      int barPos = name.indexOf('|');
      if ( barPos >= 0) {
        // only if there are more than 1 element
        retStr.append(parseComplexName(name.substring(0,barPos),type));
        retStr.append("|");
        name = name.substring(barPos+1);
        barPos = name.indexOf('|');
        // Only barPos > 0 recurses, so a remainder holding a single element falls through to the
        // FileName code below.
        if ( barPos > 0) {
          retStr.append(parseComplexName(name,type));
          return retStr.toString();
        }
      }
      FileName fn = new FileName(name);
      if ( type == ROOT ) {
        retStr.append(fn.getRoot());
      } else if ( type == EXT ) {
        retStr.append(fn.getExt());
      }
      return retStr.toString();
    }
    
    /**
     * Returns the number of matches in this directory, minus any files that fail to open in the /V
     * or /H listings, or -1 when the path can't be listed. Matches found in subdirectories are not
     * added to this count.
     */
    private int listFiles(String aux,String path,String name,String ext) {

        String filenames[] = M.io.listFiles(path,name,ext);

        FileName fn = null;
        // When listing by the path string fails, the path is retried as a FileName before the
        // method gives up.
        if ( filenames == null )
        { fn = new FileName(path,true);
          filenames = M.io.listFiles(fn,name,ext);
        }

        if ( filenames == null )
        { if ( !toFile && !erase && listRes==null )
          { M.more("Auxiliary ["+aux+"] = "+path+" (not a directory)");
          }
          return -1;
        }

        int n = filenames.length;
        // First-find keeps only the first match and turns recursion off in the shared field. This
        // also stops the directory loop of any caller that is still going through sibling
        // directories.
        if ( recurse==R_FIRSTFIND && n>0 ) { recurse = R_NONE; n = 1; filenames = Arrays.copyOf(filenames, 1); }

        // Output modes are checked in this order: /LIST, then /F, then /E, then the terminal
        // display.
        if ( listRes != null )
        { for (String filename : filenames)
           { if (listVal.length() > 0 ) listVal.append(',');
             // Entries are separated by commas, and /NAMEONLY leaves the path out.
             if (!nameOnly) listVal.append(path);
             listVal.append(filename);
           }
        }
        else
        if ( toFile )
        { for (String filename : filenames ) {
        	String str = nameOnly ? filename : path+filename;
        	if (outputToText) {
        		tf.writeln(str);
        	} else {
        		db.fromString(str);
        		df.write(db);
        	}
          }
        }
        else
        if ( erase )
        { for (String filename : filenames ) {
            BaseFile bf = BaseFile.getInstanceFor(this,path+filename);
            Erase.eraseFile(M, bf, verbose, true, false);
          }
        }
        else
        { M.more("Auxiliary ["+aux+"] = "+path+"   ("+n+" files)");
          if ( headerOnly && n>0 )
          { M.more(" Type  Form   Elements   Data Bytes  Filename");
            M.more(" ------------------------------------------------------");
          }
          for (String filename : filenames )
          { fn = new FileName(path+filename,true);
            if ( verboseListing )
            { BaseFile bf  = BaseFile.getInstanceFor(this,fn);
              // Files that won't open are taken out of the count n.
              if ( !bf.open() ) { n--; }
              else
              { M.print(bf.listHeader());
                bf.close();
                M.more("");
              }
            }
            else
            if ( headerOnly )
            { BaseFile bf = null;
              try {
                bf = BaseFile.getInstanceFor(this,fn);
              } catch (Exception e) {
                M.printStackTrace("Exception when getting Instance for file "+filename,e);
                n--;
                continue;
              }
              String typeAndForStr = "";
              String elemStr = "";
              String sizeStr = "";
              boolean dfOpenError = false;
              // Data files show their type, format, element count and data bytes. If opening one
              // throws, it is opened again as a plain BaseFile and its type column shows ERROR.
              if ( bf instanceof DataFile ) {
                try {
                  if ( !bf.open() ) { n--; continue; }
                  {
                    DataFile hcb = (DataFile)bf;
                    typeAndForStr += hcb.getType()+"  "+hcb.getFormat();
                    elemStr += hcb.size;
                    sizeStr += (long) hcb.getDataSize();
                    hcb.close();
                  }
                } catch (Exception e) {
                  dfOpenError = true;
                  bf = new BaseFile(this,fn);
                }
              } 
              if ( ! ( bf instanceof DataFile )) {
                try {
                  if ( !bf.open() ) { n--; continue; } 
                } catch (Exception e) {
                  M.printStackTrace("Exception when attempting to open file "+bf.filename,e);
                }
                // simple class name without package or outer class
                String type = bf.getClass().getName();
                int index = Math.max(type.lastIndexOf('.'),type.lastIndexOf('$'));
                if (index>0) {
                	type = type.substring(index+1);
                }
                // A trailing "File" is removed and the rest is uppercased, so a class named
                // TextFile shows as TEXT.
                if (type.endsWith("File")) {
                  type = type.substring(0,type.length()-4);
                }
                typeAndForStr += type.toUpperCase();
                sizeStr += (long) bf.getSize();
                bf.close();
              }
              if (dfOpenError) {
                typeAndForStr = "ERROR";
              }
              // Each column is padded to 10 characters so it lines up under the heading printed
              // before the loop.
              StringBuilder sb = new StringBuilder(120);
              sb.append(' ');
              StringUtil.padRight(sb, typeAndForStr, 10, ' ');
              sb.append("  ");
              StringUtil.padRight(sb, elemStr, 10, ' ');
              sb.append("  ");
              StringUtil.padRight(sb, sizeStr, 10, ' ');
              sb.append("  ");
              sb.append(filename);
              
              M.more(sb);
            }
            else M.more("  "+ filename, 20);
          }//for
          if ( headerOnly && n>0 ) M.more("");
          M.more(2);
        }//else

        // With no recursion, or with level-find in a directory that had matches, the walk stops
        // here.
        if ( recurse == R_NONE ||
             (
               (recurse == R_LEVELFIND) && n > 0 
             )
           ) {
          // Do not walk down and recursively search subdirectories
        } else {

          // Nominal case:  Show all directories and recurse them.
          String dirs[] = M.io.listFiles(path,"*","dir");
  
          // Uses the same fallback as for files, retrying as a FileName, but only when fn was set
          // by the file listing.
          if ( dirs == null && fn != null )
          { fn = new FileName(path,true);
            dirs = M.io.listFiles(fn,"*","dir");
          }
  
          int i = 0;
          // Each level adds '.' to the auxiliary label, as in HOME, HOME., HOME... The loop also
          // checks recurse, so a first-find hit inside a subdirectory ends it.
          while ( i<dirs.length && recurse != R_NONE)
          { listFiles (aux+".",FileName.addPathDir(path,dirs[i]),name,ext);
            i++;
          }
        }
        return n;
    }
}
