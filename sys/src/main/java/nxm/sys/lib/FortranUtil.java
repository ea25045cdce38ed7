package nxm.sys.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

/** Utilities to wrap Fortran structures in Java classes that access the
    structure data through a ByteBuffer.<br>
    <br>
    {@link #wrapFortranStruct} reads the STRUCTURE declarations of a Fortran
    file and writes a Java class holding the structure definitions in a
    BBMakeDefs comment block. When a variable name is given, a C file with the
    JNI code that returns the native structure as a direct ByteBuffer is
    written as well.<br>
    <br>
    {@link #wrapperByteBuffer} reads the BBMakeDefs block of a Java file and
    (re-)generates the get and set methods in its BBMakeGenCode block.
 */
public final class FortranUtil {
  /** Disallow any instances of this class. */
  private FortranUtil() {
  }
  
  /** Generates the accessor methods of a Java file from its BBMakeDefs
      comment section.
      
      @param file    The java file to process.
      
      @exception IOException Occurs on a read or write problem.
   */
  public static void wrapperByteBuffer(File file) throws IOException {
    BBMake.processFile(file);
  }
  
  /** Generates the accessor methods of a Java file from its BBMakeDefs
      comment section.
      
      @param file    The java file to process.
      @param isStatic Is the class static.
      
      @exception IOException Occurs on a read or write problem.
   */
  public static void wrapperByteBuffer(File file, boolean isStatic) throws IOException {
    BBMake.processFile(file, isStatic);
  }
  
  /** This method writes the java-side for a ByteBuffer class and the C-side into
      two different files.
      
      @param inFile     The input file to read.
      @param outFile    The output file to write the java-side of the ByteBuffer.
      @param jniFile    The output file to write the C-side of the ByteBuffer.
      @param structure  The structure to wrap into a Java class, may be NULL,
                        in which case no structure is created.
      @param varName    The native variable holding the structure, may be NULL,
                        in which case the class wraps a given ByteBuffer and
                        no C-side is written.
      
      @exception IOException Occurs on a read or write problem.
   */
  public static void wrapFortranStruct(File inFile, File outFile, File jniFile,
                                       String structure, String varName)
                throws IOException {
    wrapFortranStruct(inFile, outFile, jniFile, structure, varName, null, null, false);
  }
  
  /** This method writes the java-side for a ByteBuffer class and the C-side into
      two different files.
      
      @param inFile     The input file to read.
      @param outFile    The output file to write the java-side of the ByteBuffer.
      @param jniFile    The output file to write the C-side of the ByteBuffer.
      @param structure  The structure to wrap into a Java class, may be NULL,
                        in which case no structure is created.
      @param varName    The native variable holding the structure, may be NULL,
                        in which case the class wraps a given ByteBuffer and
                        no C-side is written.
      @param subs       The class name to use in place of a structure named "Class".<br>
                        May be NULL, in which case "Class_" is used.
      @param includes   The comma separated files to include in the C-code,
                        i.e. "stdio.h,&lt;string.h&gt;"<br>
                        May be NULL or "", in which case nothing will be included.
      @param pkgPrivate Should the class be package private or public?
      
      @exception IOException Occurs on a read or write problem.
   */
  public static void wrapFortranStruct(File inFile, File outFile, File jniFile,
                                       String structure, String varName,
                                       String subs, String includes,
                                       boolean pkgPrivate)
                throws IOException {
    boolean isStatic = ((varName != null) && (varName.trim().length() > 0));
    BBConv bbconv = new BBConv(subs, includes, isStatic, pkgPrivate);
    
    try {
      bbconv.process(inFile, outFile, jniFile, structure, varName);
    } catch (Exception e) {
      if (!bbconv.includeList.empty()) {
        throw new MidasException(bbconv.includeList.peek()+": "+e.getMessage(), e);
      } else {
        throw new MidasException(e.getMessage(), e);
      }
    }
    BBMake.processFile(outFile, isStatic);
  }
  
  /** Internal use only! */
  private static class BBMake {
    private BBMake(File file, boolean isStatic) {
      this.file     = file;
      this.isStatic = isStatic;
    }
    
    /** The start pattern of the BBMakeDefs block. */
    private static final String BBMAKE_DEFS_START   = "\\s*//\\s*[<]BBMakeDefs[>].*";
    
    /** The end pattern of the BBMakeDefs block. */
    private static final String BBMAKE_DEFS_END     = "\\s*//\\s*[<]/BBMakeDefs[>].*";
    
    /** The start pattern of the BBMakeGenCode block. */
    private static final String BBMAKE_GENCODE_START = "\\s*//\\s*[<]BBMakeGenCode[>].*";
    
    /** The end pattern of the BBMakeGenCode block. */
    private static final String BBMAKE_GENCODE_END   = "\\s*//\\s*[<]/BBMakeGenCode[>].*";
    
    /** The file insertion index, if less then zero, code will be added
        to before the last '}' encountered in the file. */
    private int insertIndex = -1;
    
    /** The lines of the file, excluding any previously generated code. */
    private Vector<String> fileData = new Vector<String>();
    
    /** The records found in the BBMakeDefs block. */
    private Vector<RecordDef> records = new Vector<RecordDef>();
    
    /** The named records found and their corresponding keys. */
    private Hashtable<String,RecordDef> recordsMap = new Hashtable<String,RecordDef>();
    
    /** The names of every method to dump data when dumpData() is called. */
    private Vector<String> dumpCode = new Vector<String>();
    
    /** The current index in the file. */
    private String index = null;
    
    /** The file to process. */
    private File file = null;
    
    /** Should the class use static methods? */
    private boolean isStatic;
    
    /** Tab over one time. */
    private static final String tab = "  ";
    
    /** Sets the primitive value.
     */
    private static final String SET_PRIMITIVE_VALUE =
        tab+"/** Sets the $text$.\n"+
        tab+"    @param val The $text$.\n"+
        tab+" */\n"+
        tab+"$mods$ void $name$($type$ val) {\n"+
        tab+"  getByteBuffer().$method$($pos$, val);\n"+
        tab+"}\n";
    
    /** Sets the primitive array.
     */
    private static final String SET_PRIMITIVE_ARRAY =
        tab+"/** Sets the $text$.\n"+
        tab+"    @param val The $text$ (must be an array of size $size$).\n"+
        tab+" */\n"+
        tab+"$mods$ void $name$($type$[] val) {\n"+
        tab+"  if (val.length != $size$) {\n"+
        tab+"    throw new IllegalArgumentException(\"$name$: expected array of\"\n"+
        tab+"      + \"length $size$, given array of length \"+val.length+\".\");\n"+
        tab+"  }\n"+
        tab+"  for (int i = 0; i < val.length; i++) {\n"+
        tab+"    int off = i * $bytes$;\n"+
        tab+"    getByteBuffer().$method$(($pos$)+off, val[i]);\n"+
        tab+"  }\n"+
        tab+"}\n"+
        tab+"/** Sets the $text$ at the specified index.\n"+
        tab+"    @param val The $text$ at the specified index.\n"+
        tab+"    @since 3.1.2\n"+
        tab+" */\n"+
        tab+"$mods$ void $name$At(int index, $type$ val) {\n"+
        tab+"  if (index >= $size$) {\n"+
        tab+"    throw new IllegalArgumentException(\"$name$: index [\"+index+\"] is out of range [\"+$size$+\"]\");\n"+
        tab+"  }\n"+
        tab+"  int off = index * $bytes$;\n"+
        tab+"  getByteBuffer().$method$(($pos$)+off, val);\n"+
        tab+"}\n";
    
    /** Sets the primitive array based on short to byte integer conversion.
     */
    private static final String SET_PRIMITIVE_ARRAY_FROM_SHORT_TO_BYTE =
        tab+"/** Sets the $text$ at the specified index by an short integer value.\n"+
        tab+"    This is meant for INTERNAL USE ONLY and is subject to change/removal.\n"+
        tab+"    @param val The $text$ at the specified index (this short integer will be casted to a byte integer).\n"+
        tab+"    @since 3.1.3\n"+
        tab+" */\n"+
        tab+"$mods$ final void $name$At(int index, short val) {\n"+
        tab+"  $name$At(index, (byte)val);\n"+
        tab+"}\n";
    
    /** Gets the primitive value.
     */
    private static final String GET_PRIMITIVE_VALUE =
        tab+"/** Gets the $text$.\n"+
        tab+"    @return The $text$.\n"+
        tab+" */\n"+
        tab+"$mods$ $type$ $name$() {\n"+
        tab+"  return getByteBuffer().$method$($pos$);\n"+
        tab+"}\n";
    
    /** Gets the primitive array.
     */
    private static final String GET_PRIMITIVE_ARRAY =
        tab+"/** gets the $text$.\n"+
        tab+"    @return The $text$ (an array of size $size$).\n"+
        tab+" */\n"+
        tab+"$mods$ $type$[] $name$() {\n"+
        tab+"  $type$[] val = new $type$[$size$];\n"+
        tab+"  for (int i = 0; i < val.length; i++) {\n"+
        tab+"    int off = i * $bytes$;\n"+
        tab+"    val[i] = getByteBuffer().$method$(($pos$)+off);\n"+
        tab+"  }\n"+
        tab+"  return val;\n"+
        tab+"}\n"+
        tab+"/** Gets the $text$ at the specified index.\n"+
        tab+"    @return The $text$ at the specified index.\n"+
        tab+"    @since 3.1.2\n"+
        tab+" */\n"+
        tab+"$mods$ $type$ $name$At(int index) {\n"+
        tab+"  int off = index * $bytes$;\n"+
        tab+"  $type$ val = getByteBuffer().$method$(($pos$)+off);\n"+
        tab+"  return val;\n"+
        tab+"}";
    
    /** Sets an ASCII char.
     */
    private static final String SET_ASCII_CHAR =
        tab+"/** Sets the $text$.\n"+
        tab+"    @param val The $text$.\n"+
        tab+" */\n"+
        tab+"$mods$ void $name$(char val) {\n"+
        tab+"  if (val > 0x7f) {\n"+
        tab+"    throw new IllegalArgumentException(\"Expected ASCII character given '\"+val+\"'.\");\n"+
        tab+"  }\n"+
        tab+"  getByteBuffer().put($pos$, (byte)val);\n"+
        tab+"}\n";
    
    /** Gets an ASCII char.
     */
    private static final String GET_ASCII_CHAR =
        tab+"/** Gets the $text$.\n"+
        tab+"    @return The $text$.\n"+
        tab+" */\n"+
        tab+"$mods$ char $name$() {\n"+
        tab+"  return (char)getByteBuffer().get($pos$);\n"+
        tab+"}\n";
    
    /** Sets an ASCII string.
     */
    private static final String SET_ASCII_STRING =
        tab+"/** Sets the $text$.\n"+
        tab+"    @param val The $text$.\n"+
        tab+" */\n"+
        tab+"$mods$ void $name$(String val) {\n"+
        tab+"  for (int i = 0; i < $size$; i++) {\n"+
        tab+"    if (i < val.length()) {\n"+
        tab+"      char letter = val.charAt(i);\n"+
        tab+"      if (letter > 0x7f) {\n"+
        tab+"        throw new IllegalArgumentException(\"Expected ASCII character given '\"+letter+\"'.\");\n"+
        tab+"      } else {\n"+
        tab+"          getByteBuffer().put(($pos$)+i, (byte)letter);\n"+
        tab+"      }\n"+
        tab+"    } else {\n"+
        tab+"      getByteBuffer().put(($pos$)+i, (byte)' ');\n"+
        tab+"    }\n"+
        tab+"  }\n"+
        tab+"}\n";
    
    /** Sets a Fortran string, space padded.
     */
    private static final String SET_FORTRAN_STRING =
        tab+"/** Sets the $text$.\n"+
        tab+"    @param val The $text$.\n"+
        tab+" */\n"+
        tab+"$mods$ void $name$(String val) {\n"+
        tab+"  for (int i = 0; i < $size$; i++) {\n"+
        tab+"    if (i < val.length()) {\n"+
        tab+"      char letter = val.charAt(i);\n"+
        tab+"      if (letter > 0x7f) {\n"+
        tab+"        throw new IllegalArgumentException(\"Expected ASCII character given '\"+letter+\"'.\");\n"+
        tab+"      } else {\n"+
        tab+"          getByteBuffer().put(($pos$)+i, (byte)letter);\n"+
        tab+"      }\n"+
        tab+"    } else {\n"+
        tab+"      getByteBuffer().put(($pos$)+i, (byte)' ');\n"+
        tab+"    }\n"+
        tab+"  }\n"+
        tab+"}\n";
    
    /** Sets a C string, null delimited.
     */
    private static final String SET_C_STRING =
        tab+"/** Sets the $text$.\n"+
        tab+"    @param val The $text$.\n"+
        tab+" */\n"+
        tab+"$mods$ void $name$(String val) {\n"+
        tab+"  final byte NULL = 0;\n"+
        tab+"  for (int i = 0; i < $size$; i++) {\n"+
        tab+"    if (i < val.length()) {\n"+
        tab+"      char letter = val.charAt(i);\n"+
        tab+"      if (letter > 0x7f) {\n"+
        tab+"        throw new IllegalArgumentException(\"Expected ASCII character \"+\n"+
        tab+"                                           \"given '\"+letter+\"'.\");\n"+
        tab+"      } else {\n"+
        tab+"          getByteBuffer().put(($pos$)+i, (byte)letter);\n"+
        tab+"      }\n"+
        tab+"    } else {\n"+
        tab+"      getByteBuffer().put(($pos$)+i, NULL);\n"+
        tab+"    }\n"+
        tab+"  }\n"+
        tab+"}\n";
    
    /** Gets an ASCII string.
     */
    private static final String GET_ASCII_STRING =
        tab+"/** Gets the $text$.\n"+
        tab+"    @return The $text$.\n"+
        tab+" */\n"+
        tab+"$mods$ String $name$() {\n"+
        tab+"  StringBuilder str = new StringBuilder();\n"+
        tab+"  \n"+
        tab+"  for (int i = 0; i < $size$; i++) {\n"+
        tab+"    str.append((char)getByteBuffer().get(($pos$)+i));\n"+
        tab+"  }\n"+
        tab+"  return str.toString();\n"+
        tab+"}\n";
    
    /** Gets a Fortran string without its trailing spaces.
     */
    private static final String GET_FORTRAN_STRING =
        tab+"/** Gets the $text$.\n"+
        tab+"    @return The $text$.\n"+
        tab+" */\n"+
        tab+"$mods$ String $name$() {\n"+
        tab+"  StringBuilder str = new StringBuilder();\n"+
        tab+"  StringBuilder pad = null; // Trailing spaces\n"+
        tab+"  \n"+
        tab+"  for (int i = 0; i < $size$; i++) {\n"+
        tab+"    char letter = (char)getByteBuffer().get(($pos$)+i);\n"+
        tab+"    \n"+
        tab+"    if (i == 0) {\n"+
        tab+"      str.append(letter);\n"+
        tab+"    } else if (letter == ' ') {\n"+
        tab+"      if (pad == null) {\n"+
        tab+"        pad = new StringBuilder(\" \");\n"+
        tab+"      } else {\n"+
        tab+"        pad.append(letter);\n"+
        tab+"      }\n"+
        tab+"    } else {\n"+
        tab+"      if (pad != null) {\n"+
        tab+"        str.append(pad);\n"+
        tab+"        pad = null;\n"+
        tab+"      }\n"+
        tab+"      str.append(letter);\n"+
        tab+"    }\n"+
        tab+"  }\n"+
        tab+"  return str.toString();\n"+
        tab+"}\n";
    
    /** Gets a C string.
     */
    private static final String GET_C_STRING =
        tab+"/** Gets the $text$.\n"+
        tab+"    @return The $text$.\n"+
        tab+" */\n"+
        tab+"$mods$ String $name$() {\n"+
        tab+"  final byte NULL = 0;\n"+
        tab+"  StringBuilder str = new StringBuilder();\n"+
        tab+"  \n"+
        tab+"  for (int i = 0; i < $size$; i++) {\n"+
        tab+"    char letter = (char)getByteBuffer().get(($pos$)+i);\n"+
        tab+"    \n"+
        tab+"    if (letter == NULL) {\n"+
        tab+"      break;\n"+
        tab+"    } else {\n"+
        tab+"      str.append(letter);\n"+
        tab+"    }\n"+
        tab+"  }\n"+
        tab+"  return str.toString();\n"+
        tab+"}\n";
    
    /** Sets a boolean value.
     */
    private static final String SET_BOOLEAN =
        tab+"/** Sets the $text$.\n"+
        tab+"    @param val The $text$.\n"+
        tab+" */\n"+
        tab+"$mods$ void $name$(boolean val) {\n"+
        tab+"  byte num = (val)? (byte)1 : 0;\n"+
        tab+"  getByteBuffer().$method$($pos$, num);\n"+
        tab+"}\n";
    
    /** Gets a boolean value.
     */
    private static final String GET_BOOLEAN =
        tab+"/** Gets the $text$.\n"+
        tab+"    @return The $text$.\n"+
        tab+" */\n"+
        tab+"$mods$ boolean $name$() {\n"+
        tab+"  return (getByteBuffer().$method$($pos$) != 0);\n"+
        tab+"}\n";
    
    /** Gets the record value.
     */
    private static final String GET_RECORD_VALUE =
        tab+"/** Gets the $text$.\n"+
        tab+"    @return The $text$.\n"+
        tab+" */\n"+
        tab+"$mods$ $type$ $name$() {\n"+
        tab+"  return new $type$(getByteBuffer(), $pos$);\n"+
        tab+"}\n";
    
    /** Gets the record array.
     */
    private static final String GET_RECORD_ARRAY =
        tab+"/** Gets the $text$.\n"+
        tab+"    @return The $text$.\n"+
        tab+" */\n"+
        tab+"$mods$ $type$[] $name$() {\n"+
        tab+"  $type$[] val = new $type$[$size$];\n"+
        tab+"  for (int i = 0; i < val.length; i++) {\n"+
        tab+"    int offset = i * $bytes$;\n"+
        tab+"    val[i] = new $type$(getByteBuffer(), ($pos$)+offset);\n"+
        tab+"  }\n"+
        tab+"  return val;\n"+
        tab+"}\n";
    
    /** Defines the start of a record class definition.
     */
    private static final String CLASS_DEFINITION_START =
        tab+"/** Defines the $name$ structure. */\n"+
        tab+"public static class $name$ {\n"+
        "    /** The byte buffer. */\n"+
        "    private final ByteBuffer byteBuffer;\n"+
        "    \n"+
        "    /** The offset index. */\n"+
        "    private final int offset;\n"+
        "    \n"+
        "    /** Creates a new instance.\n"+
        "        @param byteBuffer The byte buffer.\n"+
        "        @param offset     The offset index.\n"+
        "     */\n"+
        "    private $name$(ByteBuffer byteBuffer, int offset) {\n"+
        "      this.byteBuffer = byteBuffer;\n"+
        "      this.offset     = offset;\n"+
        "    }\n"+
        "    /** Gets the byte buffer.\n"+
        "        @return The byte buffer.\n"+
        "     */\n"+
        "    private ByteBuffer getByteBuffer() {\n"+
        "      return byteBuffer;\n"+
        "    }\n";
    
    /** Defines the end of a record the class definition.
     */
    private static final String CLASS_DEFINITION_END = tab+"}\n";
    
    /** Runs the command.
     */
    private void processFile() throws IOException {
      BufferedReader in = new BufferedReader(new FileReader(file));
      readFile(in);
      in.close();
      
      PrintStream out = new PrintStream(new FileOutputStream(file));
      writeFile(out);
      out.close();
    }
    
    /** Reads the file.
     */
    private void readFile(BufferedReader in) throws IOException {
      String line;
      int lastCloseBrace = -1;
      
      
      // Read the file looking for the BBMakeDefs section.
      while ((line = in.readLine()) != null) {
        if (line.matches(BBMAKE_DEFS_START)) {
          RecordDef recdef = null;
          fileData.add(line);
          
          // Read the definitions in the BBMakeDefs section until the end block is found.
          while ((line = in.readLine()) != null) {
            fileData.add(line);
            
            if (line.matches(BBMAKE_DEFS_END)) {
              break;
            } else {
              String def = line.trim();
              
              if (def.startsWith("//")) {
                def = def.substring(2).trim();
              }
              if (def.startsWith("#") || (def.length() == 0)) {
                continue; // Comment or blank line;
              }
              
              // Deal with end block
              if (recdef != null && def.startsWith("<")) {
                String tag = "</"+recdef.getName()+">";
                if (def.equals(tag)) {
                  recdef = null;
                  continue;
                } else {
                  throw new RuntimeException("Expected '"+tag+"', but found '"+def+"'.");
                }
              }
              
              // Deal with begin block
              if ((recdef == null) && def.startsWith("<")) {
                if (def.equals("<MAIN>")) {
                  recdef = new RecordDef("MAIN", null); // Defines a record that will be the main class
                } else {
                  // Get the name and size
                  int index = def.indexOf(" size=");
                  
                  if (index < 0) {
                    throw new RuntimeException("No size specified for record '"+def+"'.");
                  }
                  String name = def.substring(1,index).trim();
                  
                  String size = def.substring(index+6, def.length()-1).trim();
                  if (size.startsWith("\"") && size.endsWith("\"")) {
                    size = size.substring(1, size.length()-1).trim();
                  }
                  if (size.length() == 0 || size.indexOf('\"') > 0) {
                    throw new RuntimeException("Illegal size specified for record '"+def+"'.");
                  }
                  recdef = new RecordDef(name, size);
                }
                records.add(recdef);
                recordsMap.put(recdef.getName(), recdef); // So can easily be found later.
                continue;
              }
              
              // Add definition
              if (recdef == null) {
                throw new RuntimeException("Definition is not part of a given record '"+def+"'.");
              }
              recdef.getRecordDefs().add(def);
            }
          }
          continue; // Resume after the BBMakeDefs block end
        }
        
        // See if this is the insertion location
        if (line.matches(BBMAKE_GENCODE_START)) {
          insertIndex = fileData.size();
          
          // Skip the old generated code up to the END block
          while ((line = in.readLine()) != null && !line.matches(BBMAKE_GENCODE_END)) {
            // Do nothing.
          }
          continue; // Resume after the BBMakeGenCode block end
        }
        
        if (line.trim().equals("}")) {
          lastCloseBrace = fileData.size();
        }
        fileData.add(line);
      }
      
      if (insertIndex < 0) {
        insertIndex = lastCloseBrace; // Insert before the last closing brace.
      }
      in.close();
    }
    
    /** Writes the file.
     */
    private void writeFile(PrintStream out) throws IOException {
      for (int i = 0; i < fileData.size(); i++) {
        if (i == insertIndex) {
          writeCode(out);
        }
        out.println(fileData.get(i));
      }
    }
    
    /** Writes the generated code.
     */
    private void writeCode(PrintStream out) throws IOException {
      out.println("  // <BBMakeGenCode>//GEN-BEGIN:BBMakeGenCode");
      out.println("  /* This next section of code generated by BBDEF2JAVA in CONVERT.");
      out.println("     DO NOT EDIT THIS CODE, it will be re-written every time");
      out.println("     BBDEF2JAVA is run and any changes will be lost.");
      out.println("   */");
      out.println("  //   <editor-fold defaultstate=\"collapsed\" desc=\" Generated Code \">");
      
      RecordDef main = recordsMap.get("MAIN");
      if (main != null) {
        // Write the main data.
        writeCode(out, main, true);
        
        String mods  = (isStatic)? "public static" : "public";
        String spaces = "                    ";
        out.println("  /** Dumps the data in the buffer to a String. This method is for");
        out.println("      debugging purposes only its syntax may change in the future");
        out.println("      without notice.");
        out.println("      ");
        out.println("      @return A string listing the current data in the buffer.");
        out.println("   */");
        out.println("  "+mods+" String dumpData() {");
        out.println("    StringBuilder sb = new StringBuilder();");
        for (String method: dumpCode) {
          String pad = spaces.substring(Math.min(spaces.length(), method.length()));
          out.println("    sb.append(\""+method+pad + " = \").append("+method+"()"+pad+").append('\\n');");
        }
        out.println("    return sb.toString();");
        out.println("  }");
      }
      
      // Write all the secondary data.
      for (RecordDef rec : records) {
        if (! rec.getName().equals("MAIN")) {
          out.println(CLASS_DEFINITION_START.replaceAll("[$]name[$]",rec.getName()));
          writeCode(out, rec, false);
          
          out.println("    /** Summarizes the record.");
          out.println("        @return A string listing the current data in the record.");
          out.println("     */");
          out.println("    public String toString() {");
          out.println("      StringBuilder sb = new StringBuilder();");
          out.println("      sb.append(\""+rec.getName()+": {\");");
          for (String method: dumpCode) {
            out.println("      sb.append(\" "+method+" = \").append("+method+"());  ");
          }
          out.println("      sb.append(\" }\");");
          out.println("      return sb.toString();");
          out.println("    }");
          out.println(CLASS_DEFINITION_END);
        }
      }
      
      out.println("  //   </editor-fold>");
      out.println("  // </BBMakeGenCode>//GEN-END:BBMakeGenCode");
    }
    
    /** Writes a record out to a file.
     */
    private void writeCode(PrintStream out, RecordDef def, boolean isMain) throws IOException {
      Vector<String> recordDefs = def.getRecordDefs();
      setIndex("0"); // Reset to zero when we enter a new record.
      dumpCode.clear();
      
      for (String record: recordDefs) {
        writeMethod(out, record, isMain);
      }
    }
    
    /** Writes a method out to a file.
     */
    private void writeMethod(PrintStream out, String def, boolean isMain) throws IOException {
      /* THIS IS THE FORMAT:
       *
       * pos: [~ to follow the previous entry, or the position in bytes]
       * varType: [int, float[100], FortranString(80), Boolean(int), record name, etc.]
       * getName: [the name of the get method]
       * setName: [the name of the set method]
       * comment: [the comment for javadoc]
       */
      String[] defs = parseDefs(def);
      
      String pos     = defs[0];
      String type    = defs[1].replaceAll("[ ]", ""); // Eliminates all spaces
      String getName = defs[2];
      String setName = defs[3];
      String text    = defs[4];
      
      String size      = null;
      String getMethod = null;
      String setMethod = null;
      
      // Set the position handling relative and absolute system
      if (pos.equals("~")) {
        pos = getIndex();
      } else {
        setIndex(pos);
      }
      if (!isMain) {
        pos = "(this.offset + ("+pos+"))";
      }
      // Fix the text
      if (text.startsWith("\"")) {
        text = text.substring(1).trim();
      }
      if (text.endsWith("\"")) {
        text = text.substring(0, text.length()-1).trim();
      }
      if (text.endsWith(".")) {
        text = text.substring(0, text.length()-1).trim();
      }
      if (getName.length() == 0) {
        getName = "<none>";
      }
      if (setName.length() == 0) {
        setName = "<none>";
      }
      if (text.length() == 0) {
        text = "unknown";
      }
      
      // Get any array size
      if (type.indexOf("(") > 0 && type.endsWith(")")) {
        String strType = type.substring(0, type.indexOf("(")).trim(); // Get everything up to the stuff between the (   )
        String strSize = type.substring(type.indexOf("(")+1, type.length()-1).trim(); // Get everything in between the (   )
        
        type = strType;
        size = strSize;
      }
      if (type.indexOf("[") > 0 && type.endsWith("]")) {
        String primType = type.substring(0, type.indexOf("[")).trim(); // Get everything up to the stuff between the [   ]
        String arraySize= type.substring(type.indexOf("[")+1, type.length()-1).trim(); // Get everything in between the [   ]
        
        type = primType;
        size = arraySize;
      }
      
      if (BBConv.getPrimitiveLength(type) != null) {
        String bytes = BBConv.getPrimitiveLength(type);
        String get = null;
        String set = null;
        
        if (type.equals("byte")) {
          get = "get";
          set = "put";
        } else {
          get =   "get" + type.substring(0, 1).toUpperCase() + type.substring(1);
          set =   "put" + type.substring(0, 1).toUpperCase() + type.substring(1);
        }
        
        if (!getName.equals("<none>")) {
          if (size == null) {
            getMethod = useTemplate(GET_PRIMITIVE_VALUE, text, getName, type, get, pos, size, bytes);
          } else {
            getMethod = useTemplate(GET_PRIMITIVE_ARRAY, text, getName, type, get, pos, size, bytes);
          }
        }
        if (!setName.equals("<none>")) {
          if (size == null) {
            setMethod = useTemplate(SET_PRIMITIVE_VALUE, text, setName, type, set, pos, size, bytes);
          } else {
            setMethod = useTemplate(SET_PRIMITIVE_ARRAY, text, setName, type, set, pos, size, bytes);
            
            if (setName.equals("setReadAux") && type.equals("byte")) {
              // Special case for setReadAux: also allow setting an entry from a short,
              //   which is casted to a byte.
              setMethod = setMethod + useTemplate(SET_PRIMITIVE_ARRAY_FROM_SHORT_TO_BYTE, text, setName, type, set, pos, size, bytes);
            }
          }
        }
        addToIndex(BBConv.getPrimitiveLength(type), size); // Advances the index past the value or array.
      } else if (type.equals("AsciiChar") && (size == null)) {
        if (!getName.equals("<none>")) {
          getMethod = useTemplate(GET_ASCII_CHAR, text, getName, null, null, pos, null, null);
        }
        if (!setName.equals("<none>")) {
          setMethod = useTemplate(SET_ASCII_CHAR, text, setName, null, null, pos, null, null);
        }
        addToIndex("1");
      } else if ((size != null) && type.equals("AsciiString")) {
        if (!getName.equals("<none>")) {
          getMethod = useTemplate(GET_ASCII_STRING, text, getName, null, null, pos, size, null);
        }
        if (!setName.equals("<none>")) {
          setMethod = useTemplate(SET_ASCII_STRING, text, setName, null, null, pos, size, null);
        }
        addToIndex(size);
      } else if ((size != null) && type.equals("CString")) {
        if (!getName.equals("<none>")) {
          getMethod = useTemplate(GET_C_STRING, text, getName, null, null, pos, size, null);
        }
        if (!setName.equals("<none>")) {
          setMethod = useTemplate(SET_C_STRING, text, setName, null, null, pos, size, null);
        }
        addToIndex(size);
      } else if ((size != null) && type.equals("FortranString")) {
        if (!getName.equals("<none>")) {
          getMethod = useTemplate(GET_FORTRAN_STRING, text, getName, null, null, pos, size, null);
        }
        if (!setName.equals("<none>")) {
          setMethod = useTemplate(SET_FORTRAN_STRING, text, setName, null, null, pos, size, null);
        }
        addToIndex(size);
      } else if ((BBConv.getPrimitiveLength(size) != null) && type.equals("Boolean")) {
        String get = null;
        String set = null;
        
        if (size.equals("byte")) {
          get = "get";
          set = "put";
        } else {
          get =   "get" + size.substring(0, 1).toUpperCase() + size.substring(1);
          set =   "put" + size.substring(0, 1).toUpperCase() + size.substring(1);
        }
        if (!getName.equals("<none>")) {
          getMethod = useTemplate(GET_BOOLEAN, text, getName, size, get, pos, null, null);
        }
        if (!setName.equals("<none>")) {
          setMethod = useTemplate(SET_BOOLEAN, text, setName, size, set, pos, null, null);
        }
        addToIndex(BBConv.getPrimitiveLength(size));
      } else if (!type.equals("MAIN") && recordsMap.get(type) != null) {
        RecordDef recdef = recordsMap.get(type);
        String bytes = recdef.getSize();
        
        if (size == null) {
          if (!getName.equals("<none>")) {
            getMethod = useTemplate(GET_RECORD_VALUE, text, getName, type, null, pos, size, bytes);
          }
        } else {
          if (!getName.equals("<none>")) {
            getMethod = useTemplate(GET_RECORD_ARRAY, text, getName, type, null, pos, size, bytes);
          }
        }
        addToIndex(bytes, size);
      } else {
        throw new RuntimeException("Invalid type '"+type+"'");
      }
      
      // Add pattern code and print it out.
      if (isMain && isStatic) {
        if (getMethod != null) {
          getMethod = getMethod.replaceAll("[$]mods[$]", "public static");
        }
        if (setMethod != null) {
          setMethod = setMethod.replaceAll("[$]mods[$]", "public static");
        }
      } else {
        if (getMethod != null) {
          getMethod = getMethod.replaceAll("[$]mods[$]", "public");
        }
        if (setMethod != null) {
          setMethod = setMethod.replaceAll("[$]mods[$]", "public");
        }
        if (!isMain) {
          if (getMethod != null) {
            getMethod = tab+getMethod.replaceAll("\n", "\n"+tab);
          }
          if (setMethod != null) {
            setMethod = tab+setMethod.replaceAll("\n", "\n"+tab);
          }
        }
      }
      if (getMethod != null) {
        out.println(getMethod);
      }
      if (setMethod != null) {
        out.println(setMethod);
      }
      if (getMethod != null) {
        dumpCode.add(getName);
      }
    }
    
    /** Parses the definition.
     */
    private String[] parseDefs(String def) {
      // Take the text apart
      Parser parser = new Parser(def);
      parser.clean(false);
      return parser.getArray(parser.elements());
    }
    
    /** Gets the index.
     */
    private String getIndex() {
      if (index == null) {
        index = "0";
      }
      return index;
    }
    
    /** Sets the index.
     */
    private void setIndex(String val) {
      index = val;
    }
    
    /** Increments the index by the contents of val.
     */
    private void addToIndex(String val) {
      index = BBConv.add(index, val);
    }
    
    /** Increments the index by the contents of val.
        The add entry is then scaled by mult.
     */
    private void addToIndex(String val, String mult) {
      addToIndex(BBConv.mul(val, mult));
    }
    
    /** A record definition.
     */
    private static class RecordDef {
      private final String name;
      private final String size;
      private final Vector<String> defs = new Vector<String>();
      
      public RecordDef(String name, String size) {
        this.name = name;
        this.size = size;
      }
      
      public String getName() {
        return name;
      }
      
      public String getSize() {
        return size;
      }
      
      public Vector<String> getRecordDefs() {
        return defs;
      }
    }
    
    /** Runs the template.
     */
    private String useTemplate(String temp, String text, String name, String type, String method, String pos, String size, String bytes) {
      if (text == null) {
        text = "";
      }
      if (name == null) {
        name = "";
      }
      if (type == null) {
        type = "";
      }
      if (method == null) {
        method = "";
      }
      if (pos == null) {
        pos = "";
      }
      if (size == null) {
        size = "";
      }
      if (bytes == null) {
        bytes = "";
      }
      
      if (text.endsWith(".")) {
        text = text.substring(0, text.length()-1);
      }
      text = text.replaceAll("[.]","&#46;"); // Keep periods from ending the javadoc summary
      
      return temp.replaceAll("[$]text[$]",   StringUtil.textToReplacement(text)) // to prevent being replaced
                 .replaceAll("[$]name[$]",   StringUtil.textToReplacement(name)) // to prevent being replaced
                 .replaceAll("[$]type[$]",   StringUtil.textToReplacement(type)) // to prevent being replaced
                 .replaceAll("[$]method[$]", StringUtil.textToReplacement(method))// to prevent being replaced
                 .replaceAll("[$]pos[$]",    StringUtil.textToReplacement(pos))   // to prevent being replaced
                 .replaceAll("[$]size[$]",   StringUtil.textToReplacement(size))  // to prevent being replaced
                 .replaceAll("[$]bytes[$]",  StringUtil.textToReplacement(bytes));// to prevent being replaced
    }
    
    /** Processes the file to be extended.
    
        @param file The java file to process.
    
        @exception IOException Occurs on an i/o problem.
     */
    public static void processFile(File file) throws IOException {
      processFile(file, false);
    }
    
    /** Processes the file to be extended.
    
        @param file     The java file to process.
        @param isStatic Should the class be static.
    
        @exception IOException Occurs on an i/o problem.
     */
    public static void processFile(File file, boolean isStatic) throws IOException {
      new BBMake(file, isStatic).processFile();
    }
  }
  
  /** Internal use only! */
  private static class BBConv {
    private BBConv(String subs, String includes, boolean isStatic, boolean pkgPrivate) {
      this.classSubs   = (subs == null)? "Class_" : subs;
      this.includes   = includes; // This can be null
      this.isStatic   = isStatic;
      this.pkgPrivate = pkgPrivate;
    }
    
    static final boolean USE_JAVADOC_BREAK = true;
    
    private void process(File in, File outFile, File jniFile, String struct, String varName) throws IOException {
      includeList.push(new InputFile(in));
      PrintStream out = new PrintStream(new FileOutputStream(outFile));
      PrintStream jni = (isStatic)? new PrintStream(new FileOutputStream(jniFile)) : null;
      java.util.Stack<String> unionDepth = new java.util.Stack<String>();
      
      // Input read
      Vector<JavaDef> defs = null;
      
      // The variables declared outside of a structure, by name. Their values
      //   may be assigned later by a PARAMETER statement.
      Vector<JavaDef> defines = new Vector<JavaDef>();
      Hashtable<String,JavaDef> definesMap = new Hashtable<String,JavaDef>();
      
      String line = getIn().readLine();
      String nextLine = getIn().readLine();
      String structName = null;
      String byteOffset = "0";
      String maxOffset = null;
      String[] nextLines = null;
      
      while (!includeList.isEmpty()) {
        // if line starts with tabs may need to know since line may be 1 line
        //   plus \t plus rest of line.
        line = line.replaceAll("[\t]", "    ");
        
        if (!line.startsWith(" ")) { // Might be INCLUDE
          nextLines = readNextLines(nextLine);
          line = nextLines[0];
          nextLine = nextLines[1];
        } else if ((nextLine != null) && nextLine.startsWith("     &")) { // Always start with five leading spaces at the start
          // Continuation line
          line = line + nextLine.substring(6);
          nextLine = getIn().readLine();
        } else {
          // Line is ready
          String comment = null;
          int commentStart = line.indexOf('!');
          
          // Get any comment
          if (commentStart >= 0) {
            comment = line.substring(commentStart+1).replaceAll("\t"," ").trim();
            line = line.substring(0, line.indexOf('!'));
          } else {
            comment = "";
          }
          
          line = line.replaceAll("[ ]","").toUpperCase();
          
          if (line.length() == 0 || line.equals("IMPLICITNONE") || line.startsWith("EXTERNAL")) {
            // Just read the next set of lines here.
          } else {
            if (structName == null && line.startsWith("STRUCTURE/") && line.endsWith("/")) {
              structName = line.substring(10, line.length()-1); // Add structure name
              defs = new Vector<JavaDef>();
            } else if (structName != null && line.equals("ENDSTRUCTURE")) {
              Struct st = new Struct(toTitleCase(structName), max(maxOffset, byteOffset), defs.toArray(new JavaDef[0]), comment);
              structs.add(st);
              structsMap.put(st.getName(), st);
              structName = null;
              defs = null;
              byteOffset = "0";
              maxOffset = null;
            } else if (structName != null && line.equals("UNION")) {
              unionDepth.push(byteOffset);
              
            } else if (structName != null && line.equals("ENDUNION") && unionDepth.size() > 0) {
              unionDepth.pop();
              byteOffset = maxOffset;
            } else if (structName != null && line.equals("MAP") && unionDepth.size() > 0) {
              
            } else if (structName != null && line.equals("ENDMAP") && unionDepth.size() > 0) {
              maxOffset = max(maxOffset, byteOffset);
              byteOffset = unionDepth.peek().toString();
            } else if (structName == null) {
              if (line.startsWith("PARAMETER(") && line.endsWith(")") && line.indexOf('=') > 0) {
                // For the case where:
                //   REAL*4   IVO
                //   PARAMETER(IVO=10000.)
                // the value is assigned to the variable declared before.
                
                String name = line.substring(10, line.indexOf('='));
                String value = line.substring(line.indexOf('=')+1, line.length()-1);
                JavaDef jdef = definesMap.get(name);
                
                if (jdef == null) {
                  out.close();
                  if (jni != null) {
                    jni.close();
                  }
                  throw new RuntimeException("Can not find '"+name+"' as specified in '"+line+"'.");
                }
                jdef.setValue(value);
              } else if (line.startsWith("POINTER(") && line.endsWith(")")) {
                // For the case where:
                //   POINTER (ci_pt, ls_head)
                
                Shell.info("Skipping POINTER  definition not used in Java ("+line+").");
              } else if (line.startsWith("COMMON")) {
                // For the case where:
                //   common/sy/mp(80),mx(80),idump,icont,isdel,ir22,
                //     &       iglb,mjd,ut,sidtim,psi,q,xptime,
                //     &       fwhp_l,fwhp_g,ovr_err,h(20),v(20)
                
                Shell.info("Skipping COMMON   definition not used in Java ("+line+").");
              } else {
                JavaDef[] jdefs = toJavaDef(line, null, comment);
                
                for (JavaDef jdef: jdefs) {
                  defines.add(jdef);
                  definesMap.put(jdef.getName(), jdef);
                }
              }
            } else {
              JavaDef[] jdefs = toJavaDef(line, byteOffset, comment);
              for (JavaDef jdef: jdefs) {
                byteOffset = add(byteOffset, jdef.getByteLength());
                defs.add(jdef);
                
                String type = jdef.getType();
                if (jdef.getSize() != null) {
                  type += "["+jdef.getSize()+"]";
                }
              }
            }
          }
          nextLines = readNextLines(nextLine);
          line = nextLines[0];
          nextLine = nextLines[1];
        }
        if (line == null) { // End of the current file
          getIn().close();
          includeList.pop();
          line = "";
          nextLine = "";
        }
      }
      
      /* Check the struct to make sure it is defined in the input and
         write the definitions of the structures used.
       */
      if ((struct == null) || (struct.length() == 0)) {
        struct = null;
      } else {
        Struct mainStruct = structsMap.get(toTitleCase(struct));
        
        if (mainStruct == null) {
          out.close();
          if (jni != null) {
            jni.close();
          }
          throw new MidasException("Structure '"+toTitleCase(struct)+"' not found.");
        }
        
        setUsageFlags(mainStruct);
        
        out.println("/***********************************/");
        out.println("/* THIS IS AN AUTO-GENERATED CLASS */");
        out.println("/*       !!! DO NOT EDIT !!!       */");
        out.println("/***********************************/");
        out.println("// <BBMakeDefs>");
        
        for (Struct struct2 : structs) {
          JavaDef[] params = struct2.getJavaDefs();
          if (struct2.isUsed()) {
            if (toTitleCase(struct).equals(struct2.getName())) {
              out.println("// <MAIN>");
            } else {
              out.println("// <"+struct2.getName()+" size=\""+struct2.getBytes()+"\">");
            }
            for (int j = 0; j < params.length; j++) {
              String name = toTitleCase(params[j].getName());
              String off = params[j].getOffset();
              
              if (j != 0) {
                String guess1 = add(params[j-1].getOffset(), params[j-1].getByteLength());
                String guess2 = add(params[j-1].getByteLength(), params[j-1].getOffset());
                
                if (off.equals(guess1) || off.equals(guess2)) {
                  off = "~";
                }
              }
              String str = "//  "+StringUtil.padLeft(off,4)+", ";
              str += params[j].getType();
              if (params[j].getSize() != null) {
                str += "["+params[j].getSize()+"]";
              }
              
              str = StringUtil.padRight(str,30);
              str += ", get"+name;
              
              str = StringUtil.padRight(str,55);
              str += ", set"+name;
              
              str = StringUtil.padRight(str,80);
              str += ", \""+params[j].getComment()+"\"";
              
              out.println(str);
            }
            if (toTitleCase(struct).equals(struct2.getName())) {
              out.println("// </MAIN>");
            } else {
              out.println("// </"+struct2.getName()+">");
            }
          }
        }
        out.println("// </BBMakeDefs>");
      }
      
      // Get the package name and the class name.
      String pkgName = outFile.getAbsolutePath();
      String className = outFile.getName();
      
      if (pkgName.startsWith(Shell.getNmRoot())) {
        pkgName = pkgName.substring(Shell.getNmRoot().length()).replace(File.separatorChar, '.');
      } else {
        // Outside of NM the whole absolute path is used for the package name.
        pkgName = pkgName.replace(File.separatorChar, '.');
      }
      
      if (className.endsWith(".java")) {
        className = className.substring(0, className.length()-5); // cut off .java
      }
      if (pkgName.startsWith(".")) {
        pkgName = pkgName.substring(1);
      }
      if (pkgName.endsWith(className+".java")) {
        // cut off classname.java
        pkgName = pkgName.substring(0, pkgName.length()-(className+".java").length()-1);
      }
      
      // Print class
      out.println("package "+pkgName+";");
      out.println();
      out.println("import java.nio.ByteBuffer;");
      out.println("import java.nio.ByteOrder;");
      out.println();
      out.println("import nxm.sys.lib.Shell;");
      out.println();
      out.println();
      out.println("/** A class that wraps the native "+struct+" structure for "+varName
                  +"; this is an automatically generated class. DO NOT EDIT!!!\n"
                  +"    @author Auto-Generated by: CONVERT IN="+in+" CONV=FSTRUCT2JAVA"
                  +" OUT="+outFile+" FORM="+struct+"\n */");
      
      if (pkgPrivate) {
        out.println("class "+className+" {");
      } else {
        out.println("public class "+className+" {");
      }
      
      
      if (struct != null) {
        if (isStatic) {
          out.println("  /** Loads the JNI library. */");
          out.println("  static {");
          out.println("    Shell.loadLibrary("+className+".class.getName());");
          out.println("  }");
          out.println("  ");
          out.println("  /** The byte buffer to use. */");
          out.println("  private static ByteBuffer byteBuffer;");
          out.println("  ");
          out.println("  /** Creates a new instance. */");
          out.println("  private "+className+"() { }");
          out.println("  ");
          out.println("  /** Gets the byte buffer.");
          out.println("      @return The byte buffer.");
          out.println("   */");
          out.println("  public static ByteBuffer getByteBuffer() {");
          out.println("    if (byteBuffer == null) {");
          out.println("      byteBuffer = getByteBuffer0();");
          out.println("      byteBuffer.order(ByteOrder.nativeOrder());");
          out.println("    }");
          out.println("    return byteBuffer;");
          out.println("  }");
          out.println("  ");
          out.println("  /** Gets the byte buffer. This should only be called by getByteBuffer().<br>");
          out.println("      <br>");
          out.println("      WARNING: The byte buffer returned by this method will need to have its");
          out.println("               byte order set using byteBuffer.order(ByteOrder.nativeOrder())");
          out.println("               before it can be accessed.");
          out.println("               ");
          out.println("      @return The byte buffer.");
          out.println("   */");
          out.println("  private static native ByteBuffer getByteBuffer0();");
          out.println("  ");
        } else {
          out.println("  /** The byte buffer to use. */");
          out.println("  private final ByteBuffer byteBuffer;");
          out.println("  ");
          out.println("  /** Creates a new instance.");
          out.println("      @param byteBuffer The byte buffer to use.");
          out.println("   */");
          out.println("  public "+className+"(ByteBuffer byteBuffer) {");
          out.println("    this.byteBuffer = byteBuffer;");
          out.println("  }");
          out.println("  ");
          out.println("  /** Gets the byte buffer.");
          out.println("      @return The byte buffer.");
          out.println("   */");
          out.println("  public ByteBuffer getByteBuffer() {");
          out.println("    return byteBuffer;");
          out.println("  }");
        }
      }
      for (JavaDef define : defines) { // Take care of the defines.
        String flags = "public static final";
        String type  = define.getType();
        String value = "";
        String cmt   = "unknown";
        boolean skip = false;
        
        // The value is null if no 'PARAMETER' was found for the define,
        //   in which case it is written as a protected field without a value
        //   (or skipped when no structure is wrapped).
        
        if (define.getComment() != null && define.getComment().trim().length() > 0) {
          cmt = define.getComment();
        }
        if (define.getValue() != null) {
          value = " = "+define.getValue();
        } else {
          if (struct == null) {
            skip = true;
          }
          flags = "protected";
        }
        
        // Replace the main structure type with the generated class
        if (struct != null && toTitleCase(struct).equals(type)) {
          type = className;
          if (value.equals("")) {
            flags = "public static final";
            value = " = new "+className+"()";
          }
        } else if (type.startsWith("Boolean(") && type.endsWith(")")) {
          // Boolean types, just use the underlying integer type.
          type = type.substring(8, type.length()-1);
        } else if (type.indexOf("String(") >= 0 && type.endsWith(")")) {
          // Handle the string case
          type = "String";
          
          if ((value != null) && value.startsWith(" = '") && value.endsWith("'")) {
            value = " = \""+value.substring(4, value.length()-1)+"\"";
          }
        } else {
          value = value.replaceAll("([0-9]+)([dDeE][+])([0-9]+)","$1e$3");
          value = value.replaceAll("([0-9]+)([dDeE][-])([0-9]+)","$1e$3");
          
          if (type.equals("float")) {
            value += "f";
          }
          if (type.equals("double")) {
            value += "d";
          }
        }
        
        // Only add the defines if they will be used.
        if ((structsMap.get(type) != null) && (!structsMap.get(type).isUsed())) {
          skip = true;
        }
        
        if (!skip) {
          cmt = cmt.replaceAll("[.]", "&#46;");
          out.println("  /** "+cmt+" */");
          out.println("  "+flags+" "+type+" "+define.getName()+value+";");
          out.println("  ");
        } else {
          Shell.info("Skipping VARIABLE definition not used in Java ("+define.getName()+").");
        }
      }
      out.println("}");
      out.println();
      
      // Generate the C code for the JNI access
      String jniClassName = pkgName.replace('.','_')+"_"+className;
      
      if (isStatic) {
        jni.println("");
        
        // Add in any includes
        if ((includes != null) && (includes.trim().length() > 0)) {
          String[] includeFiles = includes.trim().split("[,]");
          
          for (String includeFile : includeFiles) {
            includeFile = includeFile.trim();
            if (includeFile.length() > 0) {
              if (includeFile.startsWith("<") && includeFile.endsWith(">")) {
                jni.println("#include "+includeFile);
              } else {
                jni.println("#include \""+includeFile+"\"");
              }
            }
          }
        }
        
        jni.println("#include <"+jniClassName+".h>");
        jni.println("");
        jni.println("");
        jni.println("#ifdef __cplusplus");
        jni.println("extern \"C\"");
        jni.println("{");
        jni.println("#endif");
        jni.println("");
        jni.println("");
        jni.println("JNIEXPORT jobject JNICALL Java_"+jniClassName+"_getByteBuffer0(JNIEnv * env, jclass obj) {");
        jni.println("  return (*env)->NewDirectByteBuffer(env, "+varName+", sizeof("+struct+"));");
        jni.println("}");
        jni.println("");
        jni.println("#ifdef __cplusplus");
        jni.println("}");
        jni.println("#endif");
        jni.close();
      }
      
      if (!includeList.empty()) {
        getIn().close();
      }
      out.close();
    }
    
    private JavaDef[] toJavaDef(String line, String offset, String comment) {
      JavaDef jdef = null;
      JavaDef[] jdefs = null;
      
      int indexStar = line.indexOf('*');
      int indexParens = line.indexOf('(');
      String primType = null;
      String typeLen = null;
      String arrayLen = null;
      String name = null;
      
      if (line.startsWith("RECORD/")) {
        // RECORD/struct_name/var_name
        String ln = line.substring(7);
        
        int end = ln.indexOf('/');
        
        primType = ln.substring(0,end);
        name = ln.substring(end+1);
        
        if (name.indexOf('(') > 1) {
          arrayLen = getArrayLength(name.substring(name.indexOf('(')+1, name.indexOf(')')));
          name     = name.substring(0, name.indexOf('('));
        }
        
        jdef = new JavaDef(toTitleCase(primType),arrayLen,name,offset,comment, null, true);
      } else if (indexStar > 0 && (indexParens < 0 || indexParens > indexStar)) {
        primType = line.substring(0, indexStar);
        
        if (line.charAt(indexStar+1) == '(') {
          int end = line.indexOf(')');
          
          typeLen = line.substring(indexStar+2, end); // In bytes
          name = line.substring(end+1);
        } else {
          int end;
          
          for (end = indexStar+1; (end <= line.length()) && Character.isDigit(line.charAt(end)); end++) {
            // Keep looping to find the end.
          }
          typeLen = line.substring(indexStar+1, end); // In bytes
          name = line.substring(end);
        }
        if (name.indexOf('(') > 1) {
          arrayLen = getArrayLength(name.substring(name.indexOf('(')+1, name.indexOf(')')));
          name     = name.substring(0,  name.indexOf('('));
        }
        
        String totalLen = null;
        
        if ((arrayLen != null) && arrayLen.indexOf(',') > 0) {
          String mult = null;
          
          while (arrayLen.indexOf(',') > 0) {
            String subLength = arrayLen.substring(0, arrayLen.indexOf(','));
            
            arrayLen = arrayLen.substring(arrayLen.indexOf(',')+1);
            mult = mul(mult, subLength);
          }
          arrayLen = mul(mult, arrayLen);
        }
        
        totalLen = mul(typeLen, arrayLen);
        
        if (primType.equals("INTEGER")) {
          if (typeLen.equals("1")) {
            jdef = new JavaDef("byte" ,arrayLen,name,offset,comment);
          } else if (typeLen.equals("2")) {
            jdef = new JavaDef("short",arrayLen,name,offset,comment);
          } else if (typeLen.equals("4")) {
            jdef = new JavaDef("int"  ,arrayLen,name,offset,comment);
          } else if (typeLen.equals("8")) {
            jdef = new JavaDef("long" ,arrayLen,name,offset,comment);
          } else {
            throw new RuntimeException("Unknown type '"+primType+"' in '"+line+"'.");
          }
        } else if (primType.equals("FLOAT") || primType.equals("REAL")) {
          // 4  bytes == 1 float
          // 8  bytes == 1 double
          // 8  bytes == 2 floats (COMPLEX)
          // 16 bytes == 2 doubles (COMPLEX)
          if (typeLen.equals("4")) {
            jdef = new JavaDef("float",arrayLen,name,offset,comment);
          } else if (typeLen.equals("8")) {
            jdef = new JavaDef("double",arrayLen,name,offset,comment);
          } else {
            throw new RuntimeException("Unknown type '"+primType+"' in '"+line+"'.");
          }
        } else if (primType.equals("COMPLEX")) { // Just use arrays of floats or double for complex numbers
          if (typeLen.equals("8")) {
            jdef = new JavaDef("float[2]",arrayLen,name,offset,comment);
          } else if (typeLen.equals("16")) {
            jdef = new JavaDef("double[2]",arrayLen,name,offset,comment);
          } else {
            throw new RuntimeException("Unknown type '"+primType+"' in '"+line+"'.");
          }
        } else if (primType.equals("LOGICAL")) {
          // Use the typeLen to determine the type of integer at a mininmum.
          
          if (typeLen.equals("1")) {
            jdef = new JavaDef("Boolean(byte)",arrayLen,name,offset,comment);
          } else if (typeLen.equals("2")) {
            jdef = new JavaDef("Boolean(short)",arrayLen,name,offset,comment);
          } else if (typeLen.equals("4")) {
            jdef = new JavaDef("Boolean(int)",arrayLen,name,offset,comment);
          } else if (typeLen.equals("8")) {
            jdef = new JavaDef("Boolean(long)",arrayLen,name,offset,comment);
          } else {
            throw new RuntimeException("Unknown type '"+primType+"' in '"+line+"'.");
          }
        } else if (primType.equals("BYTE")) {
          if (typeLen.equals("1")) {
            jdef = new JavaDef("byte",arrayLen,name,offset,comment);
          } else {
            jdef = new JavaDef("byte",totalLen,name,offset,comment);
          }
        } else if (primType.equals("CHARACTER")) {
          if (totalLen.equals("1")) {
            jdef = new JavaDef("AsciiChar",null,name,offset,comment);
          } else {
            jdef = new JavaDef("FortranString("+totalLen+")",null,name,offset,comment);
          }
        } else {
          throw new RuntimeException("Unknown type '"+primType+"' in '"+line+"'.");
        } // end-if
      } else if (line.startsWith("BYTE")) {
        jdefs = toJavaDef("BYTE*1"+line.substring(4), offset, comment);
      } else if (line.startsWith("CHARACTER")) {
        jdefs = toJavaDef("CHARACTER*1"+line.substring(9), offset, comment);
      } else {
        throw new RuntimeException("Unknown type '"+primType+"' in '"+line+"'.");
      }
      
      if (jdefs == null) {
        if (jdef.getName().indexOf(',') > 1) {
          String[] varNames = jdef.getName().split(",");
          
          jdefs = new JavaDef[varNames.length];
          for (int i = 0; i < varNames.length; i++) {
            jdefs[i] = new JavaDef(jdef.getType(), jdef.getSize(),
                                   varNames[i],    jdef.getOffset(),
                                   jdef.getComment());
          }
        } else {
          jdefs = new JavaDef[] {jdef};
        }
      }
      return jdefs;
    }
    
    private void setUsageFlags(Struct struct) {
      struct.setUsed(true);
      JavaDef[] params = struct.getJavaDefs();
      
      for (JavaDef javaDef : params) {
        Struct type = structsMap.get(javaDef.getType());
        if (type != null && !type.isUsed()) {
          setUsageFlags(type);
        }
      }
    }
    
    private static String getArrayLength(String length) {
      String arrayLen = null;
      int comma = length.indexOf(',');
      int colon = length.indexOf(':');
      
      if (comma > 0) {
        arrayLen = mul(getArrayLength(length.substring(0, comma)), getArrayLength(length.substring(comma+1)));
      } else if (colon > 0) {
        String first = length.substring(0, length.indexOf(':'));
        String last = length.substring(length.indexOf(':')+1);
        
        if (first.equals("1")) {
          arrayLen = last;
        } else if (first.equals("0")) {
          arrayLen = add(last,"1");
        } else {
          arrayLen = add(last,"1")+"-"+first;
        }
      } else {
        arrayLen = length;
      }
      return arrayLen;
    }
    
    private class JavaDef {
      private String type;
      private String size;
      private String name;
      private String offset;
      private String comment;
      private String val;
      private boolean rec;
      
      public JavaDef(String type, String size, String name, String offset, String comment) {
        this(type, size, name, offset, comment, null, false);
      }
      
      public JavaDef(String type, String size, String name, String offset, String comment, String val, boolean isRecord) {
        this.type = type;
        this.size = size;
        this.name = name;
        this.offset = offset;
        this.comment = comment;
        this.val = val;
        this.rec = isRecord;
      }
      
      private void setValue(String val) {
        this.val = val;
      }
      
      private String getType() {
        return type;
      }
      
      private String getSize() {
        return size;
      }
      
      private String getName() {
        return name;
      }
      
      private String getValue() {
        return val;
      }
      
      private String getOffset() {
        return offset;
      }
      
      private String getComment() {
        return comment;
      }
      
      private boolean isRecord() {
        return rec;
      }
      
      private String getByteLength() {
        String bytes = null;
        
        if (isRecord()) { // need to reference the already-defined struct
          Struct struct = structsMap.get(getType());
          if (struct == null) {
            throw new RuntimeException("Can not reference '"+getType()+"' before it is defined.");
          }
          bytes = mul(struct.getBytes(), getSize());
        } else {
          bytes = mul(BBConv.getLength(getType()), getSize());
        }
        return bytes;
      }
    }
    private static class Struct {
      private String bytes;
      private String name;
      private JavaDef[] defs;
      private String comment;
      private boolean used;
      
      {
        used = false;
      }
      
      public Struct(String name, String bytes, JavaDef[] defs, String comment) {
        this.name = name;
        this.bytes = bytes;
        this.defs = defs;
        this.comment = comment;
      }
      
      private String getName() {
        return name;
      }
      
      private String getComment() {
        return comment;
      }
      
      private String getBytes() {
        return bytes;
      }
      
      private JavaDef[] getJavaDefs() {
        return defs;
      }
      
      private boolean isUsed() {
        return used;
      }
      
      private void setUsed(boolean used) {
        this.used = used;
      }
    }
    
    static String add(String a, String b) {
      String res = tryQuickMath(a, b, "0");
      
      if (res == null) {
        a = removeParens(a);
        b = removeParens(b);
        
        int indexA = a.lastIndexOf('+');
        int indexB = b.lastIndexOf('+');
        
        if (StringUtil.isInteger(a) && StringUtil.isInteger(b)) {
          res = Integer.toString(Convert.s2l(a)+Convert.s2l(b));
        } else if (indexA > 0 && StringUtil.isInteger(a.substring(indexA+1))) {
          res = a.substring(0,indexA)+"+"+add(a.substring(indexA+1), b);
        } else if (indexB > 0 && StringUtil.isInteger(b.substring(indexB+1))) {
          res = b.substring(0,indexB)+"+"+add(a, b.substring(indexB+1));
        } else {
          if (StringUtil.isInteger(a)) {
            res = addParens(b)+"+"+addParens(a);
          } else {
            res = addParens(a)+"+"+addParens(b);
          }
        }
      }
      return res;
    }
    
    static String mul(String a, String b) {
      String res = tryQuickMath(a, b, "1");
      
      if (res == null) {
        a = removeParens(a);
        b = removeParens(b);
        
        if (StringUtil.isInteger(a) && StringUtil.isInteger(b)) {
          res = Integer.toString(Convert.s2l(a)*Convert.s2l(b));
        } else {
          res = addParens(a)+"*"+addParens(b);
        }
      }
      return res;
    }
    
    static String max(String a, String b) {
      String res = tryQuickMath(a, b, "0");
      
      if (res == null) {
        a = removeParens(a);
        b = removeParens(b);
        
        if (a.startsWith("Math.max") && a.endsWith(")") && b.startsWith("Math.max") && b.endsWith(")")) {
          // Math.max(128, max) vs Math.max(128, max)
          String numA = a.substring(9, a.indexOf(',')).trim();
          String strA = a.substring(a.indexOf(',')+1, a.length()-1).trim();
          
          String numB = b.substring(9, b.indexOf(',')).trim();
          String strB = b.substring(b.indexOf(',')+1, b.length()-1).trim();
          
          if (StringUtil.isNumber(numA) && StringUtil.isNumber(numB)) {
            a = max(numA, numB);
            b = max(strA, strB);
          } else if (StringUtil.isNumber(numA)) {
            a = numA;
            b = max(strA, b);
          } else if (StringUtil.isNumber(numB)) {
            b = max(strB, a);
            a = numB;
          }
        } else if (a.startsWith("Math.max") && a.endsWith(")")) {
          // Math.max(128, max) vs 256
          String numA = a.substring(9, a.indexOf(',')).trim();
          String strA = a.substring(a.indexOf(',')+1, a.length()-1).trim();
          
          if (StringUtil.isNumber(numA) && StringUtil.isNumber(b)) {
            a = max(numA, b);
            b = strA;
          } else if (StringUtil.isNumber(numA)) {
            a = numA;
            b = max(strA, b);
          }
        } else if (b.startsWith("Math.max") && b.endsWith(")")) {
          // 256 vs Math.max(128, max)
          String numB = b.substring(9, b.indexOf(',')).trim();
          String strB = b.substring(b.indexOf(',')+1, b.length()-1).trim();
          
          if (StringUtil.isNumber(numB) && StringUtil.isNumber(a)) {
            a = max(numB, a);
            b = strB;
          } else if (StringUtil.isNumber(numB)) {
            b = max(strB, a);
            a = numB;
          }
        }
        
        if (StringUtil.isInteger(a) && StringUtil.isInteger(b)) {
          res = Integer.toString(Math.max(Convert.s2l(a), Convert.s2l(b)));
        } else {
          if (!(a.startsWith("Math.max(") && a.endsWith(")"))) {
            a = addParens(a);
          }
          if (!(b.startsWith("Math.max(") && b.endsWith(")"))) {
            b = addParens(b);
          }
          if (StringUtil.isInteger(b)) { // Put b first since it is more likely to be removed in add().
            res = "Math.max("+b+", "+a+")";
          } else {
            res = "Math.max("+a+", "+b+")";
          }
        }
      }
      return res;
    }
    
    /** Adds parens around anything that is not a plain number or name,
        so code like a+1 keeps its meaning inside an expression.
     */
    private static String addParens(String str) {
      if (!str.matches("[0-9A-Za-z_]+")) {
        str = "("+str+")";
      }
      return str;
    }
    
    /** Remove any extra parens.<br>
        <br>
        Example: ((G+Y)) turns to G+Y<br>
                 (G+Y)  turns to G+Y<br>
                 (A)    turns to A<br>
     */
    private static String removeParens(String str) {
      str = str.trim();
      
      while (str.startsWith("(") && str.endsWith(")")) {
        str = str.substring(1, str.length()-1).trim();
      }
      return str;
    }
    
    /** Get out of the operation without smashing parens and using real math.
     */
    private static String tryQuickMath(String a, String b, String ident) {
      String res = null;
      
      if (a == null) {
        res = b;
      } else if (b == null) {
        res = a;
      } else if (a.equals(ident)) {
        res = b;
      } else if (b.equals(ident)) {
        res = a;
      }
      return res;
    }
    
    static String getPrimitiveLength(String type) {
      String length = null;
      
      if (type != null) {
        if (type.equals("double"))  length = "8";
        if (type.equals("float"))   length = "4";
        if (type.equals("long"))    length = "8";
        if (type.equals("int"))     length = "4";
        if (type.equals("short"))   length = "2";
        if (type.equals("byte"))    length = "1";
        if (type.equals("char"))    length = "2";
      }
      return length;
    }
    
    static String getLength(String type) {
      String length = getPrimitiveLength(type);
      
      if (length == null) {
        if (type.startsWith("Boolean(") && type.endsWith(")")) {
          length = getPrimitiveLength(type.substring(8,type.length()-1).trim());
        } else if (type.equals("AsciiChar")) {
          length = "1";
        } else if (type.startsWith("AsciiString(")) {
          length = type.substring(12, type.length()-1);
        } else if (type.startsWith("FortranString(")) {
          length = type.substring(14, type.length()-1);
        } else if (type.startsWith("CString(")) {
          length = type.substring(8, type.length()-1);
        }
      }
      return length;
    }
    
    /** Replace underscore and lower up to the next character with uppercase.
     */
    private String toTitleCase(String str) {
      if (str == null || str.length() == 0) {
        // Do Nothing
      } else if (str.length() == 1) {
        str = str.toUpperCase();
      } else {
        str = Character.toUpperCase(str.charAt(0)) + str.substring(1).toLowerCase();
        int index = 0;
        
        if (str.endsWith("_")) {
          str = str.substring(0, str.length()-1); // Remove the last character
        }
        while ((index = str.indexOf('_')) > 0) {
          if (str.length() >= index+2) {
            str = str.substring(0, index) + Character.toUpperCase(str.charAt(index+1)) + str.substring(index+2);
          } else {
            str = str.substring(0, index) + Character.toUpperCase(str.charAt(index+1));
          }
        }
      }
      
      if (str.endsWith("struct")) {
        str = str.subSequence(0, str.length()-6)+"Struct";
      }
      if (str.equals("Class")) {
        str = classSubs;
      }
      return str;
    }
    
    private static class InputFile {
      private final File file;
      private final LineNumberReader lineNum;
      private final BufferedReader in;
      
      public InputFile(File inFile) throws IOException {
        this.file    = inFile;
        this.lineNum = new LineNumberReader(new FileReader(inFile));
        this.in      = new BufferedReader(lineNum);
      }
      
      @Override
      public String toString() {
        return file.getName()+"("+lineNum.getLineNumber()+")";
      }
      
      private BufferedReader getReader() {
        return in;
      }
    }
    
    /** The name to use for a class named "Class" and the C includes.
     */
    private final String classSubs, includes;
    
    /** Should the wrapper be static, and should the class be package private.
     */
    private final boolean isStatic, pkgPrivate;
    
    /** These are the structures that are found.
     */
    private Vector<Struct> structs = new Vector<Struct>();
    
    /** This is a name to structure hash.
     */
    private Hashtable<String,Struct> structsMap = new Hashtable<String,Struct>();
    
    /** This is a table of files which was visited for includes... to aid in error messages.
     */
    private java.util.Stack<InputFile> includeList = new java.util.Stack<InputFile>();
    
    private BufferedReader getIn() {
      return includeList.peek().getReader();
    }
    
    /** Code to read in lines; does not benefit from being in-lined in code.
     
        @param nextLine The current next to parse.
        
        @return The line and nextLine, both may have been read based on whether
                nextLine is null and whether it is INCLUDE or not.
                
        @exception IOException Occurs on a read error.
     */
    private String[] readNextLines(String nextLine) throws IOException {
      String line = null;
      String tempNextLine = (nextLine != null)? nextLine.replaceAll("[ \t]", "").toUpperCase() : "";
      if (tempNextLine.indexOf('!') >= 0) {
        tempNextLine = tempNextLine.substring(0, tempNextLine.indexOf('!'));
      }
      
      if (tempNextLine.startsWith("INCLUDE") && tempNextLine.endsWith("'")) {
        String fname = tempNextLine.substring(8,tempNextLine.length()-1);
        String url = Shell.getSharedMidasContext().io.findResource(fname, -1).getURL();
        
        if (!url.startsWith("file:")) {
          throw new MidasException("Can't find include file '"+fname+"'");
        } else {
          // The include file is closed once it has been read to its end.
          includeList.push(new InputFile(new File(url.substring(5))));
          line = ""; // The INCLUDE line itself is skipped
          nextLine = getIn().readLine();
        }
      } else {
        line = nextLine;
        nextLine = getIn().readLine();
      }
      return new String[]{line, nextLine};
    }
  }
}
