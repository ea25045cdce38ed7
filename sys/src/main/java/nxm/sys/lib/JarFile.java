package nxm.sys.lib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MidasReference;
import nxm.sys.inc.ProvisionalUseOnly;

/**
 * A resource representing a directory of entries contained in a JARfile.
 */
public class JarFile extends ZipFile {

/**
  Initialize an empty JarFile. <p>
*/
  public JarFile() { super(); }

  /**
    Initialize a JarFile object 
    from the given Midas context and real filename
    (or classpath with "!/" filenames).<p>
  */
  @Deprecated
  public JarFile( Object midas, Object nameOrArray )
    { init( Convert.ref2Midas(midas), nameOrArray ); }

  /**
    Initialize a JarFile object 
    from the given Midas context and real filename
    (or classpath with "!/" filenames).<p>
  */
  public JarFile( MidasReference midasref, Object nameOrArray )
    { init( midasref, nameOrArray ); }

/**
  Note that a ZipFile may be a conventional ZIP or "JAR" file.
  The different types can be determined from the "mimetype"
  or "contentType", e.g.,<br>
  mimetype=getMimeType(); if ( mimetype=="application/x-java-archive" ) ...
*/
  public String getMimeType()
    { return "application/x-java-archive"; }

/**
  Read the jar file from the local disk and return the zip directory results,
  also keeping its manifest. Returns null if the URL is not a local file.<p>
*/
  ZipEntry[] readZipFile() 
    throws java.io.IOException
  {
    String fname = FileUtil.toLocalFileName(getURL());
    if (fname == null) return null;
    java.util.jar.JarFile jarFile = new java.util.jar.JarFile(fname);
    // The manifest is kept for listHeader(); it stays null when the jar has none.
    manifest = jarFile.getManifest();
    return readZipFile(jarFile);
  }

/**
  Reads a zip or jar file using resource context if no disk file is
  available, like http from a web server or jar resource.
*/
  ZipEntry[] readZipInputStream ()
    throws java.io.IOException
  { 
    // The stream is opened from the resource context, so this path also serves jars that are not
    // on local disk.
    JarInputStream in = new JarInputStream(io.getInputStream());
    manifest = in.getManifest();
    return readZipInputStream(in); 
  }

/**
  Returns a listing of the filename, the number of entries, the bytes, the main
  manifest attributes and the manifest entries.
  */
  public String listHeader() {
      String string =
             "JarFile          : " + getURL() + 
      "\nEntries          : " + getNumEntries() + 
      "\nBytes            : " + getSize() +
      "\nMain Attributes  : " + listMainAttributes() +
      "Manifest Entries : " + listManifestEntries();
      return string;
    }

  Manifest manifest;

  private String listMainAttributes() {
    StringBuilder attr = new StringBuilder();
    if ( manifest == null ) attr.append("(not available)\n");
    else                    
    { 
      attr.append("\n");
      Iterator<Map.Entry<Object,Object>> iter = manifest.getMainAttributes().entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<Object,Object> entry = iter.next();
        String key   = entry.getKey().toString();
        String value = entry.getValue().toString();
        attr.append("  ").append(StringUtil.padRight(key,32));
        attr.append(" : ").append(value).append('\n');
      }
    }
    return attr.toString();
  }

  private String listManifestEntries() {
    StringBuilder ent = new StringBuilder();
    if ( manifest == null ) ent.append("(not available)\n");
    else              
    { 
      // Digest attributes are dropped because every signed entry carries one and they would crowd
      // the listing.
      ent.append("(excludes SHA1-Digest)\n");
      Iterator<String> entries = manifest.getEntries().keySet().iterator();
      while (entries.hasNext()) {
        String name = entries.next().toString();
        boolean anyAttr = false;
        Iterator<Map.Entry<Object,Object>> attIter = manifest.getAttributes(name).entrySet().iterator();
        while (attIter.hasNext()) {
          Map.Entry<Object,Object> entry = attIter.next();
          String key   = entry.getKey().toString();
          String value = entry.getValue().toString();
	  if ( ! key.equals("SHA1-Digest") ) 
	  {
	    // An entry's name is written only once it has a non-digest attribute, so entries with only
	    // a digest produce no line at all.
	    if ( ! anyAttr ) { anyAttr=true; ent.append("  ").append(StringUtil.padRight(name,32)).append(" :"); }
	    ent.append(' ').append(key).append('=').append(value);
	  }
        }
        if( anyAttr) ent.append('\n');
      }
    }
    return ent.toString();
  }   

/*
   Editable is not currently supported in a JAR file.
*/
  void notEditable()
    { throw new UnsupportedOperationException("JarFile is not editable."); }

/**
  Returns a Table representing the jar file entry zipEntries[row], including its
  attributes, certificates and code signers. Returns null for an invalid row.
*/
  public Table getDataTable ( double row )
  {
    // Rows are doubles; a fractional row in range is truncated by the int cast below.
    if ( row < 0     ) return null;
    if ( row >= zipEntries.length ) return null;
    Table   t = super.getDataTable(row);
    // The cast holds because readZipFile and readZipInputStream fill zipEntries from jar readers.
    JarEntry e = (JarEntry)zipEntries[(int)row];

    StringBuilder attrs = new StringBuilder();
    String   certs = "";
    String   signers = "";

    try {
      // Certificates and code signers are only known once the entry data has been read; before
      // that these may be null.
      Attributes a = e.getAttributes();
      Object[]   c = e.getCertificates();
      Object[]   s = e.getCodeSigners();

      if ( a != null ) {
        Iterator<Map.Entry<Object,Object>> iter = a.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry<Object,Object> ent = iter.next();
          if ( attrs.length() != 0 ) attrs.append(", ");
          attrs.append(ent.getKey()).append(":").append(ent.getValue()); }
      }

      if ( c != null )  certs   = StringUtil.join(c);
      if ( s != null )  signers = StringUtil.join(s);
    }
    catch (IOException e1) { /* ignore */ }

    t.put("ATTRIBUTES",   attrs);
    t.put("CERTIFICATES", certs);
    t.put("CODE_SIGNERS", signers);
    return t;
  }

/**
  Gets the number of RecordDefs (Column Definitions) for this Table object.
  */
  public int  getRecordDefCount ()
    { return super.getRecordDefCount() + 3; }
/**
  Gets the definition for a particular column of this Table object.
  */
  public Table  getRecordDef (int col)
  {
    Table t;
    // The three extra columns come after the inherited ones; with 5 inherited columns, col 5..7
    // map to cases 0..2.
    switch (col-super.getRecordDefCount())
    {
      case 0   : t = new Table(); t.put("NAME",   "ATTRIBUTES");   break;
      case 1   : t = new Table(); t.put("NAME",   "CERTIFICATES"); break;
      case 2   : t = new Table(); t.put("NAME",   "CODE_SIGNERS"); break;

      default  : t = super.getRecordDef(col);
    }
    return t;
  }

/**
  Sign the specified jar file with the default keystore.
  <p>
  @param midas          Context  the operation occurs in
  @param fName          Represents the jar file to sign
  @throws               unchecked exceptions when unable to complete operation
*/
  public static void signJarFile(Midas midas, FileName fName)
  { signJarFile(midas, fName, (String) null, null, null, false); }

/**
  Signs the given local JAR file by running the jarsigner tool of the JDK given by JAVAHOME.<p>
    
  Without a custom keystore table the "keystore" file in the sys cfg directory is used.
  Otherwise the table supplies the following columns:<p>
    
  <ul>
    <li> KEYSTOREFILE </li>
    <li> KEYALIAS  </li>
    <li> KEYSTOREPASS </li>
    <li> KEYPASS </li>
    <li> MOREOPTIONS </li>
  </ul><p>
    
  A KEYSTOREPASS starting with ":env " or ":file " is appended directly after -storepass.<p>
    
  Further options come from the "jarsigner.flags" build property of the given option tree
  (default "SYS") and from customJarsignerOptions.<p>
*/
  @InternalUseOnly("Since initial version")
  public static void signJarFile(Midas midas, FileName fname, String opt, Table customKeystoreCfg, String customJarsignerOptions, boolean debug)
  {
    String cmd;
    String sep      = File.separator;
	
    if ( fname == null )  throw new IllegalArgumentException("JAR FileName cannot be null");
    // A null context falls back to the shared Shell context, so callers may pass null.
    if ( midas == null ) midas = Shell.getSharedMidasContext();
    if ( ! FileUtil.isLocalFileName(fname.toString()) ) 
      throw new MidasException("JarFile.signJarFile(...): "+"Can only sign JAR files on the local disk; given '"+fname+"'.");

    String jarFilename = FileUtil.toLocalFileName(fname.toString());
    if ( jarFilename.length()==0 )
      throw new MidasException("JarResource.signJar(..): "+"Can only sign JAR, no file name given.");

    String storePass=null, keyPass=null, optionsFromCfgTab=null;
    String keystoreFilePath, keyAlias;
    // With a custom table every value comes from it; a missing KEYSTOREFILE, KEYALIAS or
    // KEYSTOREPASS is rejected below.
    if (customKeystoreCfg!=null) {
	  keystoreFilePath = customKeystoreCfg.getS("KEYSTOREFILE"); 
	  keyAlias = customKeystoreCfg.getS("KEYALIAS"); 
	  storePass = customKeystoreCfg.getS("KEYSTOREPASS");
	  keyPass   = customKeystoreCfg.getS("KEYPASS");
	  optionsFromCfgTab = customKeystoreCfg.getS("MOREOPTIONS");
	} else {
	  keystoreFilePath = Shell.getOptPath("sys",  "cfg") + "keystore";
	  storePass="nmsign";
	  keyAlias="nmsign";
	}
	
    if (keystoreFilePath==null || keystoreFilePath.isEmpty()) throw new IllegalArgumentException("KEYSTOREFILE= is required! given "+keystoreFilePath);
	if (keyAlias==null || keyAlias.isEmpty()) throw new IllegalArgumentException("KEYALIAS= is required! given "+keyAlias);
	if (storePass==null || storePass.isEmpty()) throw new IllegalArgumentException("KEYSTOREPASS= is required! given "+storePass);
	
    StringBuilder cmdline = new StringBuilder(256);
    String javahome = Shell.getProperty ( "JAVAHOME" );
    // The tool path is built before the JAVAHOME check so the error message can show the full
    // command.
    cmdline.append(FileName.terminatePath(javahome)).append("bin").append(sep).append("jarsigner");

    if (opt==null) opt = "SYS";
    String optionsFromBuildProps = Build.getPropertyStatic(opt, "jarsigner.flags");
	if (optionsFromBuildProps != null && optionsFromBuildProps.length()>0)
	  cmdline.append(' ').append(optionsFromBuildProps);
	  
    cmdline.append(' ').append("-keystore").append(' ').append(keystoreFilePath);
    if (storePass != null && !storePass.isEmpty()) {
	  cmdline.append(' ').append("-storepass");
	  // An ":env " or ":file " value is joined directly to -storepass, giving "-storepass:env
	  // NAME", which jarsigner reads as a variable or file indirection rather than a literal
	  // password.
	  if (!storePass.startsWith(":env ") && !storePass.startsWith(":file "))
	    cmdline.append(' ');
	  cmdline.append(storePass);
	}
    if (keyPass != null && !keyPass.isEmpty())
	  cmdline.append(' ').append("-keypass").append(' ').append(keyPass);
	if (optionsFromCfgTab!=null && optionsFromCfgTab!=null)
	  cmdline.append(' ').append(optionsFromCfgTab);
	if (customJarsignerOptions != null)
	  cmdline.append(' ').append(customJarsignerOptions);
	
    // jarsigner takes the jar file followed by the alias as its last two arguments, so this order
    // must not change.
    cmdline.append(' ').append(jarFilename);
    cmdline.append(' ').append(keyAlias);

    cmd = cmdline.toString();
    if (javahome == null) {
      throw new MidasException("JAVAHOME OS env not set to JDK directory, cannot run: " + cmd);
    }
	
	if (debug)
	  midas.type("Running following command to sign jar: "+cmd);

    if (Foreign.runInternal(midas, cmd, true) != 0) {
	  // The version hint is given only for the default keystore; custom keystores always get the
	  // generic error.
	  if (Shell.getJavaMajorVersion()==8 && Shell.getJavaUpdateVersion() < 312 && customKeystoreCfg==null)
		throw new MidasException("JarFile: Default JAR signing with JDK 8 requires update version 312 or greater, "
			+ "filename='"+jarFilename+"' command='"+cmd+"'.");
	  else
	    throw new MidasException("JarFile: Unknown error while signing JAR, filename='"+jarFilename+"' command='"+cmd+"'.");
	} 
  }

public static void createJarFile(Midas midas, FileName jarFile, String[] names,
                                 FileName[] mapFiles, boolean verbose)
{
  createJarFile(midas, jarFile, null, names, mapFiles, verbose, false);
}

@ProvisionalUseOnly("This improved method of signing jars is not yet fully tested")
public static void createJarFile(Midas midas, FileName jarFile, Manifest manifest, 
  			 String[] names, FileName[] mapFiles, boolean verbose, boolean sign)
  	{
    try
    {
      // Closing the JarOutputStream writes the zip central directory; without it the jar would be
      // unreadable.
      try (
              FileOutputStream dest = new FileOutputStream(jarFile.toString());
              BufferedOutputStream bos = new BufferedOutputStream(dest);
              JarOutputStream out = manifest==null
                      ? new JarOutputStream(bos)
                      : new JarOutputStream(bos, manifest)
          ) {
          // createZipFile is passed true here, marking the output as a jar.
          ZipFile.createZipFile(midas, out, names, mapFiles, true, verbose);
                  out.flush();
          }
      }
    catch (Exception e)
      { throw new MidasException("JarFile: Error unable to create jar file",e); }
	
	if (sign) 
	  SSLUtilities.signJarFile(jarFile);
  }

@InternalUseOnly("Since initial version")
public static void createJarFile(Midas midas, FileName jarFile, Manifest manifest, 
    String[] names, FileName[] mapFiles, boolean verbose, boolean sign,
    String opt, Table customKeystoreCfg, String customJarsignerOptions, boolean debug)
{
  try
  {
    FileOutputStream dest = new FileOutputStream(jarFile.toString());
    BufferedOutputStream bos = new BufferedOutputStream(dest);
    JarOutputStream out      = manifest==null
                            ? new JarOutputStream(bos)
                            : new JarOutputStream(bos, manifest);
    ZipFile.createZipFile(midas, out, names, mapFiles, true, verbose);
  }
  catch (Exception e)
    { throw new MidasException("JarFile: Error unable to create jar file",e); }

  // Signing runs only after the jar has been written completely, since jarsigner reads the
  // finished file.
  if (sign) {
	if (verbose) {
	  String moreDetails="";
      if (customKeystoreCfg != null)
	    moreDetails = " with custom keystore file "+customKeystoreCfg.getS("KEYSTOREFILE");
      midas.info("Signing JAR file "+jarFile+moreDetails);
	}
	signJarFile(midas, jarFile, opt, customKeystoreCfg, customJarsignerOptions, debug);
  }
}


}
