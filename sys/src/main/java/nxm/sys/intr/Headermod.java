/*
 * Shows or rewrites the keyword header of a data file, chosen by the /VIEW switch. Without /VIEW,
 * process opens the file (or, with /CREATE, starts a fresh header), applies each command argument
 * after FILE as a header key through KeyObject.setKey, then updates and closes the file. With
 * /VIEW, viewHeader reads the header twice, once as DataFile presents it and once as raw bytes
 * from disk, and prints both side by side. Each row is laid out from a "size:title" definition
 * table whose sizes move a running byte offset.
 */
package nxm.sys.intr;

import java.io.FileInputStream;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Midas;
import nxm.sys.lib.StringUtil;

/**
* Views or updates the keywords stored in the header of a data file.
*/
public class Headermod extends Intrinsic{


public Headermod(){
}

public int process(){
   String key;
   Object object;
   DataFile hcb;
   boolean create, attach, detach, view;
   int i;

   // The four switches are read up front; /ATTACH only raises an error, and /REP only a warning,
   // before the file is processed.
   create = MA.getState("/CREATE");
   attach = MA.getState("/ATTACH");
   detach = MA.getState("/DETACH");
   view = MA.getState("/VIEW");

   if(attach)
      M.error("/ATTACH not implemented yet - see IMPORT/EXPORT");

   if(MA.isPresent("/REP"))
      M.warning("HEADERMOD: /REP=... not supported: use DATAREP= or HEADREP=");


   // Get File
   // ---------
   hcb = MA.getDataFile("FILE");

   // Either Dump or Update Header
   // ----------------------------
   if(view){
      // Viewing leaves the header untouched, so none of the key arguments are applied in this
      // branch.
      viewHeader(M, hcb);
   }else{
      // The detached flag is set before the file is opened or created, so it is in place when the
      // header is built.
      if(detach)
         hcb.setDetached(1);

      // With /CREATE the existing file name is dropped and no open happens yet; the open and seek
      // at the end then write the new header and position at the data end.
      if(create)
         hcb.eraseFileName(false);
      else
         hcb.open(11);

      // Set header keys
      // ---------------
      for(i=2; i<=MA.numberOf(); i++){
         // Key 1 is taken to be FILE, so only the remaining arguments become header keys.
         key = MA.getKey(i);
         // REP and T are refused with a pointer to the replacement keys; every other key is passed
         // through as given.
         if(key.equalsIgnoreCase("REP"))
            M.error("HEADERMOD: REP=... not supported: use DATAREP= or HEADREP=");
         else if(key.equalsIgnoreCase("T"))
            M.error("HEADERMOD: T=... not supported: use TYPE=");
         else{
            object = MA.getO(key);
            KeyObject.setKey(hcb, key, object, M);
         }

      }

      // Write to disk
      // -------------
      if(create){
         // A created file is only opened after all keys are set, then positioned at its current
         // size before update writes the header.
         hcb.open(2);
         hcb.seek(hcb.size);
      }
      hcb.update();
      hcb.close();
   }

   return(9);
}

/**
 * One string per row: the part before ':' is the type code that decides the byte width and
 * display, the part after is the title, and null prints a blank row without moving the offset.
 */
private static final String COMMON_HEADER_DEFINITION[] = {
   "4S:Header Version",
   "4S:Header Format",
   "4S:Data Format",
   "L:Detached Header",
   null,
   "L:Protection",
   "L:Pipe Mode",
   "L:Ext Header Start",
   "L:Ext Header Size",
   null,
   "D:Data Start",
   "D:Data Size",
   "L:File Type",
   "2S:Data Format",
   null,
   "I:Flag Mask",
   "D:Time Code",
   "I:Inlet Owner",
   "I:Num Outlets",
   null,
   "L:Outlet Asynch Mask",
   "L:Pipe Location",
   "L:Pipe Size (Bytes)",
   "D:Next In Byte",
   "D:Next Out Byte (Cum)",
   null,
   "D:Next Out Byte (Out1)",
   "D:              (Out2)",
   "D:              (Out3)",
   "D:              (Out4)",
   "D:              (Out5)",
   "D:              (Out6)",
   "D:              (Out7)",
   "D:              (Out8)",
   null,
   "L:Keyword Length",
   null,
   "8S:Keywords",
   "8S:Keywords",
   "8S:Keywords",
   "8S:Keywords",
   "8S:Keywords",
   "8S:Keywords",
   "8S:Keywords",
   "8S:Keywords",
   "8S:Keywords",
   "8S:Keywords",
   "8S:Keywords",
   "4S:Keywords"};

/**
 * Rows for types 1000 to 2999, printed starting at byte 256, right after the common header.
 */
private static final String TYPE1000_ADJUNCT_DEFINITION[] = {
   "D:Abscissa Start",
   "D:Abscissa Delta",
   "L:Abscissa Units",
   "L:Frame Size",
   null,
   "D:Secondary Start",
   "D:Secondary Delta",
   "L:Secondary Units",
   "L:Buffer ID"};

/**
 * Rows for types 3000 to 3999; each "#" subrecord row spans 8 bytes, shown as a 4-char name,
 * 2-char format and 2-byte integer.
 */
private static final String TYPE3000_ADJUNCT_DEFINITION[] = {
   "D:Abscissa Start",
   "D:Abscissa Delta",
   "L:Abscissa Units",
   "L:Num Subrecords",
   null,
   "D:Secondary Start",
   "D:Secondary Delta",
   "L:Secondary Units",
   "L:Record Length",
   null,
   "#:SubRec  1","#:SubRec  2","#:SubRec  3","#:SubRec  4",null,
   "#:SubRec  5","#:SubRec  6","#:SubRec  7","#:SubRec  8",null,
   "#:SubRec  9","#:SubRec 10","#:SubRec 11","#:SubRec 12",null,
   "#:SubRec 13","#:SubRec 14","#:SubRec 15","#:SubRec 16",null,
   "#:SubRec 17","#:SubRec 18","#:SubRec 19","#:SubRec 20",null,
   "#:SubRec 21","#:SubRec 22","#:SubRec 23","#:SubRec 24",null,
   "#:SubRec 25","#:SubRec 26"};



private static void viewHeader(final Midas midas, final DataFile dataFile){
   byte[] dfHeader;
   int bytes;
   String fName;
   FileInputStream in;
   byte fileHeader[];
   int type;

   // The header is converted to the host rep from ENV.OSREP and copied out of hb before close, so
   // the copy outlives the open file.
   dataFile.open(1);
   dataFile.convertHeaderRep(midas.getResults().getS("ENV.OSREP"));   // Just ready the header for easy reading.

   dfHeader = new byte[dataFile.hb.length];
   System.arraycopy(dataFile.hb, 0,  dfHeader,  0,  dfHeader.length);
   dataFile.close();

   // Read header from disk.
   // ----------------------
   fName = dataFile.ioh.getURL();
   // Only a "file:" URL gives a path; otherwise fName is null, the FileInputStream constructor
   // throws, and the catch leaves fileHeader null.
   if(fName.startsWith("file:")){
      fName = fName.substring(5);
   }else{
      fName = null;
   }
   // Only as many raw bytes are read as the DataFile header holds; a short read is also treated as
   // failure so both columns cover the same bytes.
   fileHeader = new byte[dfHeader.length];
   try{
      in = new FileInputStream(fName);
      bytes = in.read(fileHeader);
      if(bytes != fileHeader.length){
         in.close();
         throw new Exception("Unable to read header from " + fName);
      }
      in.close();
   }catch(Exception e){
      fileHeader = null;
   }


   type = 0;
   if(fileHeader != null){
      midas.type("");
      midas.type("Reading File: " + fName);
      midas.type("Using Format: " + toString(fileHeader,  4, "4S"));
      midas.type("Using Type:   " + toString(fileHeader, 48,  "L"));
      try{
         // The type is parsed from the decoded raw bytes at offset 48; a parse failure is reported
         // and type stays 0, which later selects the unavailable-adjunct warning.
         type = Integer.parseInt(toString(fileHeader, 48, "L"));
      }catch(Exception e){
         midas.error(e);
      }

   }else{
      midas.type("");
      midas.type("File not found, reading from pipe.");
      // With no raw bytes, the type comes from DataFile, and only its column is printed.
      type = dataFile.getType();
   }


   midas.type("");
   midas.type("COMMON HEADER         |             FILE AS READ FROM DISK             |        FILE AFTER BEING READ BY DATAFILE     ");
   print(midas, '-');
   print(midas, COMMON_HEADER_DEFINITION, fileHeader, dfHeader, 0);

   midas.type("");
   midas.type("");
   midas.type("TYPE " + type + " ADJUNCT     |             FILE AS READ FROM DISK             |        FILE AFTER BEING READ BY DATAFILE     ");
   print(midas, '-');
   // Type 1500 uses the 1000 table, type 3200 the 3000 table; below 1000 or from 4000 only a
   // warning is printed.
   if(type < 1000){
      midas.warning("Adjunct header info not available for Type " + type + " files");
   }else if(type < 3000){
      print(midas, TYPE1000_ADJUNCT_DEFINITION, fileHeader, dfHeader, 256);
   }else if(type < 4000){
      print(midas, TYPE3000_ADJUNCT_DEFINITION, fileHeader, dfHeader, 256);
   }else{
      midas.warning("Adjunct header info not available for Type " + type + " files");
   }


}
/**
 * "4S" has S at index 1 and gives 'S'; "L" or "#" gives its first character.
 */
private static char getTypeChar(String type){
   if(type.indexOf("S") == 1){
      return('S');
   }else{
      return(type.charAt(0));
   }
}
/**
 * For "8S" the width is the digit, 8; "#" is 4 + 2 + 2 = 8 bytes; other codes ask Data for their
 * size.
 */
private static int getBPE(String type){
   switch(getTypeChar(type)){
      case 'S': return(type.charAt(0) - '0');
      case '#': return(8);
      default: return(Data.getBPS(type.charAt(0)));
   }
}
private static void print(final Midas midas, final String definition[], final byte[] fileHeader, final byte[] nativeHeader, int offset){
   String entry[];

   for(String def : definition){
      if(def != null){
         entry = def.split(":");
         print(midas, entry[1], fileHeader, nativeHeader, offset, entry[0]);
         // The offset grows by each row's width, so table order must match the byte layout of the
         // header.
         offset += getBPE(entry[0]);
      }else{
         print(midas, ' ');
      }
   }

}
private static void print(final Midas midas, final String title, final byte[] fileHeader, final byte[] nativeHeader, final int offset, final String type){
   if(fileHeader != null){
      // Each row shows hex and decoded text for both buffers, read at the same offset.
      print(midas, title, bytesToString(fileHeader, offset, getBPE(type)), bytesToString(nativeHeader, offset, getBPE(type)), toString(fileHeader, offset, type), toString(nativeHeader, offset, type));
   }else{
      print(midas, title, "", bytesToString(nativeHeader, offset, getBPE(type)), "", toString(nativeHeader, offset, type));
   }
}

private static String toString(final byte[] buffer,  final int offset,  final String type){
   char val;
   String str;
   int i;

   switch(getTypeChar(type)){
      case '#':
         return(  StringUtil.padRight(
                     toString(buffer, offset +  0, "4S") + "  " +
                     toString(buffer, offset +  4, "2S") + "  " +
                     toString(buffer, offset +  6,  "I")
                  , 20)
               );
      case 'L':
      case 'B':
      case 'I':
      case 'X': return(toIntStr(buffer,  offset,  type));
      // Floating fields get no decoded value, only the hex column.
      case 'F': return("");
      case 'D': return("");
      case 'S':
         str = "'";
         // Bytes outside printable ASCII from space to '~' show as '.', so the row stays one line.
         for(i=0; i<(type.charAt(0) - '0'); i++){
            val = (char)buffer[offset + i];
            str += ((val < ' ') || (val > '~'))?'.':val;
         }
         str += "'";
         return(str);
      default:
         throw new RuntimeException("Unknown data type '" + type + "'.");
   }

}
private static String toIntStr(final byte[] buffer,  final int offset,  final String type){
   char typeChar;
   long value;
   String rep;

   typeChar = getTypeChar(type);
   // The rep is read from bytes 4 to 7 of the same buffer, so the disk and converted headers may
   // each decode in their own byte order.
   rep = new String(buffer, 4, 4);
   value = 0;

   // EEEI stores the low byte first. 'L' and 'I' fall through to the next case on purpose and add
   // their higher bytes, and byte 0 is added after the switch for every width. Example: L bytes 01
   // 02 03 00 give 0x00030201 = 197121.
   if(rep.equals("EEEI")){
      switch(typeChar){
         case 'X':
            // Long shifts, so the upper bytes land in bits 63..24 without sign extension.
            value += (long)(0xff & buffer[offset + 7]) << 56;
            value += (long)(0xff & buffer[offset + 6]) << 48;
            value += (long)(0xff & buffer[offset + 5]) << 40;
            value += (long)(0xff & buffer[offset + 4]) << 32;
            value += (long)(0xff & buffer[offset + 3]) << 24;
            value += (0xff & buffer[offset + 2]) << 16;
            value += (0xff & buffer[offset + 1]) << 8;
            break;
         case 'L':
            value += (0xff & buffer[offset + 3]) << 24;
            value += (0xff & buffer[offset + 2]) << 16;
         case 'I':
            value += (0xff & buffer[offset + 1]) << 8;
         case 'B':
            break;
         default:
            throw new RuntimeException("Unknown data type '" + type + "'.");
      }
      value += (0xff & buffer[offset + 0]) << 0;

   }else if(rep.equals("IEEE")){
      // In IEEE the high byte is first, so for 'X' bytes 0..7 land in bits 63..0.
      switch(typeChar){
         // Each pass shifts earlier bytes up 8 bits, so bytes 01 02 03 00 read as L here give
         // 0x01020300 = 16909056.
         case 'X':
            for (int b = 0; b < 8; b++)
               value = (value << 8) | (0xff & buffer[offset + b]);
            break;
         case 'L':
            value += (0xff & buffer[offset + 0]) << 24;
            value += (0xff & buffer[offset + 1]) << 16;
            value += (0xff & buffer[offset + 2]) << 8;
            value += (0xff & buffer[offset + 3]) << 0;
            break;
         case 'I':
            value += (0xff & buffer[offset + 0]) << 8;
            value += (0xff & buffer[offset + 1]) << 0;
            break;
         case 'B':
            value += (0xff & buffer[offset + 0]) << 0;
            break;
         default:
            throw new RuntimeException("Unknown data type '" + type + "'.");
      }
   }else{
      throw new RuntimeException("Unknown data rep '" + rep + "'.");
   }

   return(Long.toString(value));
}
private static String bytesToString(final byte[] buffer,  final int offset,  final int bytes){
   StringBuilder str;
   int i, value;

   str = new StringBuilder();

   // Each byte becomes two hex digits with a space after every second byte except the last: bytes
   // 0A FF 01 give "0aff 01".
   for(i=0; i<bytes; i++){
      value = 0xff & buffer[i + offset];
      if(value < 0x10){
         str.append('0');
      }
      str.append(Integer.toHexString(value));
      if(((i%2) == 1) && (i != (bytes - 1))){
         str.append(' ');
      }
   }
   return(str.toString());

}
/**
 * Title, two hex columns and two decoded columns are each padded to 20 characters so the rows line
 * up under the heading.
 */
private static void print(final Midas midas, final String title, final String fileData,  final String nativeData,  final String fileInfo,  final String nativeInfo){
   StringBuilder str;

   str = new StringBuilder(120);
   str.append(StringUtil.padRight(title, 20));
   str.append("  |  ");
   str.append(StringUtil.padRight(fileData, 20));
   str.append("  (");
   str.append(StringUtil.padLeft(fileInfo, 20));
   str.append(")  |  ");
   str.append(StringUtil.padRight(nativeData, 20));
   str.append("  (");
   str.append(StringUtil.padLeft(nativeInfo, 20));
   str.append(")");

   midas.type(str);

}
/**
 * The widths 22, 48 and 46 equal the column widths that the row printer builds: title plus two
 * spaces, then "  " + 20 + "  (" + 20 + ")  " = 48, then "  " + 20 + "  (" + 20 + ")" = 46.
 */
private static void print(final Midas midas, final char spacer){
   midas.type(
      StringUtil.padRight("", 22, spacer) + '|' +
      StringUtil.padRight("", 48, spacer) + '|' +
      StringUtil.padRight("", 46, spacer));
}
}
