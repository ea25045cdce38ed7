/*
 * Implements an intrinsic command that creates, links, deletes, defines, locates, describes and
 * lists option trees, choosing one action in process() from the arguments and switches given.
 * process() first resolves /LINK: NXM becomes a path under NMROOT, BACK ends the command, and any
 * other path gets the option name appended if it lacks it. For /CREATE it then checks the physical
 * path and appends nxm/<name>/ when missing. createOptionTree may make a symbolic link, then
 * builds the root, the standard subdirectories and the cfg command file. Definitions that report a
 * needed restart either relaunch the shell or warn the user, and the IsALink and InNmRoot flags
 * set in process() are read later by createOptionTree.
 */
package nxm.sys.intr;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import nxm.sys.lib.FileName;
import nxm.sys.lib.FileUtil;
import nxm.sys.lib.Foreign;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.OptionTree;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;

public class Option extends Intrinsic {

   /**
    * Name of the command file kept in each tree's cfg directory; createOptionTree copies it from
    * the SYS tree's commands.template when it is absent.
    */
   public static final String COMMAND_FILE_NAME = "commands.cnf";

   private boolean debug = false;
   /**
    * IsALink is set when a non-empty /LINK was given; InNmRoot is set when that link was NXM, and
    * in that case no option mapping is defined after creation.
    */
   private boolean IsALink, InNmRoot;
   
   public int process() {
      // Reset on each call so that flags from an earlier process() on this instance cannot reach
      // createOptionTree.
      IsALink = InNmRoot = false;

      debug = MA.getState( "/DEBUG", debug );

      String optName = MA.getU( "NAME" );
      // Existing mapping for this option, read from the OPT results; it is used only as the
      // fallback physical path for /CREATE when PATH is absent.
      String pathInOptTable = MR.getString( "OPT." + optName.toUpperCase() );
      String physPath= MA.getCS( "PATH", null );
      boolean createOption = MA.getState( "/CREATE", false );
      boolean deleteOption = MA.getState( "/DELETE", false );
      String linkPath= MA.getCS( "/LINK", null );

      // Set by whichever single action branch runs below; branches are tried in the order create,
      // link only, delete, define from PATH, star warning, /FIND, /INFO, list one, /GET, list all.
      boolean restartRequired = false;

      debug( "OPTION: INPUTS - optName = [" + optName + "]  /create=" + createOption );
      debug( "                 phys path '" + physPath + "'" );
      debug( "                 link path '" + linkPath + "'" );
      // Because the action chain tests createOption first, /DELETE is ignored when both switches
      // are present.
      if ( createOption && deleteOption ) {
         M.warning("/CREATE and /DELETE switches both present. Using /CREATE.");
      }

      if ( linkPath != null && ! linkPath.equals( "" ) ) 
      {
         // If the linkPath is being entered, its either a link situation, or user is explicitly
         // trying to define a "back-option"
         IsALink = true;
         // /LINK=NXM places the link at NMROOT's nxm directory plus the lowercase option name, so
         // option FOO links at <nmroot>nxm/foo.
         if ( linkPath.equalsIgnoreCase("NXM") ) {
            InNmRoot = true;
            linkPath = getNMRootNxmDir( optName.toLowerCase() );
         }
         else if ( linkPath.equalsIgnoreCase( "BACK" ) ) {
            M.warning( "Back link is TBD" );
            return 9;
         }
         else {
            // The suffix test runs on the terminated form, so a link given with or without a
            // trailing separator is treated the same; on a mismatch the lowercase name is appended
            // to that terminated form.
            String terminatedPath = FileName.terminatePath( linkPath );
            if ( ! terminatedPath.toLowerCase().endsWith( optName.toLowerCase() + File.separator ) ) {
               M.info( "Link '" + linkPath + "' does not end with option tree name, adding" );
               linkPath = terminatedPath + optName.toLowerCase();
            }
         }
      }
      else {
         IsALink = false;

         if ( createOption )
         {
            // isValidPath only requires a non-empty string containing the file separator, so a
            // relative "a/b" passes while a bare "mytree" fails and raises an error.
            if ( isValidPath( physPath ) ) 
            {
               physPath = FileUtil.terminatePath( physPath );

               // addNxmOpt returns null when the path already holds nxm/<name>/, so only a changed
               // path is reported and used; for example /data/ with option FOO becomes
               // /data/nxm/foo/.
               String newPhysPath = addNxmOpt( physPath, optName );
               if ( newPhysPath != null ) {
                  M.warning( "Option tree path entered '" + physPath + "' is not valid. Modified to '" + newPhysPath + "'" );
                  physPath = newPhysPath;
               }

            } 
            else {
               M.error( "Option path '" + physPath + "' not defined, or invalid" );
            }
         }
      }

      // Are we in the define a option mode,
      // or in the just leave link mode?
      if ( createOption )
      {
         // PATH can be missing here when /LINK skipped the validation above; the tree's current
         // OPT mapping then supplies the physical location.
         if ( physPath == null && pathInOptTable != null ) {
            physPath = pathInOptTable;
         }
         debug( "createOptionTree: optName " + optName + " physPath " + physPath + " linkPath " + linkPath );
         // On success the option is mapped to the link path when linking, except for NXM links,
         // and otherwise to the physical path; defineOptionTree's result says whether a restart is
         // needed.
         if ( createOptionTree( optName, physPath, linkPath ) ) {
            if ( IsALink ) {
               if ( ! InNmRoot )
                  restartRequired = OptionTree.defineOptionTree( M, optName, linkPath );
            }
            else
               restartRequired = OptionTree.defineOptionTree( M, optName, physPath );
         }
         else
            M.warning( "Unable to create option tree [" + optName + "] at path " + physPath );
      }
      else if ( linkPath !=null && ! linkPath.equals( "" ) ) {
         // /LINK without /CREATE only makes the symbolic link; it creates no tree and defines no
         // mapping.
         makeLink( M, verbose, linkPath, physPath );
      }
      else if (deleteOption)
      {
         if (optName.length() <= 0) {
            M.warning("No option specified to delete.");
         }
         else if ( OptionTree.removeOptionTree( M, optName ) ) {
            M.info( "Deleted option tree [" + optName + "] from mappings." );
         }
      }
      else if (physPath != null && physPath.length() > 0)
      {
         // A star name defines each dot-free subdirectory of PATH as its own option.
         if ( "*".equals( optName ) ) {
            restartRequired = defineAllOptsUnder( physPath );
         }
         else if ( "CLASSPATH".equals( physPath ) ) {
            // PATH=CLASSPATH locates the tree through OptionTree.findOptRoot, with error=true so
            // that a missing tree is raised as an error rather than a warning.
            String optPath = find( optName, MA.getU( "/FIND" ), true );
            restartRequired = OptionTree.defineOptionTree( M, optName, optPath );
         }
         else {
            restartRequired = OptionTree.defineOptionTree( M, optName, physPath );
         }
      }
      else if ( "*".equals( optName ) )
      {
         M.warning( "Path not provided for definining all option tree via '*' (star syntax)" );
      }
      else if ( MA.isPresent( "/FIND" ) ) {
         find( optName, MA.getU( "/FIND" ), false );
      }
      else if ( MA.isPresent( "/INFO" ) ) {
         info( optName, MA.getU( "/INFO" ) );
      }
      else if (optName.length() > 0) {
         listOpt( optName );
      }
      else if ( MA.isPresent( "/GET" ) ) {
         getDefinedOptsList( MA.getU( "/GET" ) );
      }
      else
         listAllOpts();

      if ( restartRequired ) {
         // A restart needs /NOEXIT off (its default is on inside a macro), a terminal that
         // supports external commands and a shell that is not one-shot; otherwise the user is told
         // to exit.
         if ( ! MA.getState( "/NOEXIT", M.macro!=null ) && M.terminal.isExtCmdSupported() && ! Shell.isOneShot() ) {
            if ( verbose )
               M.info( "Restarting shell to reload redefined [" + optName + "] option tree" );
            Foreign.runExternal( M, "" );
         }
         else {
            M.warning( "You must exit the shell to reload [" + optName + "] option tree" );
         }
      }

      return 9;
   }

   /**
    * Place the options found in the defined option list into a result. 
    */
   private void getDefinedOptsList( String resLabel ) {
      // The key list of all defined options is stored under the /GET result name when one is
      // given, and is printed only in verbose mode.
      Table options = OptionTree.getAllOptions( M );
      String keyList = options.getKeyList();
      if ( resLabel != null && resLabel.length() > 0 ) {
         MR.put( resLabel, keyList );
      }
      if ( verbose ) {
         M.println( "All defined option trees: " + keyList );
      }
   }

   /**
    * Resolves an option root from the CLASSPATH; error selects M.error or M.warning for a missing
    * name or a tree that is not found. A non-empty resLabel is written even when the root is null.
    */
   private String find( String optName, String resLabel, boolean error ) {
      if ( optName == null || optName.length() <= 0 ) {
         if ( error )
            M.error( "No option tree specified." );
         else
            M.warning( "No option tree specified." );
         return null;
      }

      String optRoot = OptionTree.findOptRoot( optName );
      if ( optRoot == null ) {
         if ( error )
            M.error( "Unable to find option tree [" + optName + "] in CLASSPATH." );
         else
            M.warning( "Unable to find option tree [" + optName + "] in CLASSPATH." );
      }
      else if ( verbose )
         M.println( "Found option tree [" + optName + "] at " + optRoot );

      if ( resLabel != null && resLabel.length() > 0 ) {
         MR.put( resLabel, optRoot );
      }

      return optRoot;
   }

   private void info( String optName, String resLabel )
   {
      if ( optName == null || optName.length() <= 0 ) {
         M.warning( "No option tree to get information on." );
         return;
      }

      // The info table is printed through Results.doMultiple only in verbose mode, labelled with
      // resLabel or <NAME>_OPT_INFO, and it is stored under resLabel even when it is null.
      Table optInfoTbl = OptionTree.getInfo( optName, M, verbose, true );
      if ( optInfoTbl == null )
         M.warning( "Unable to get info for option tree [" + optName + "]." );
      else if ( verbose ) {
         String displayKey = resLabel != null && resLabel.length() > 0 ? resLabel : optName + "_OPT_INFO";
         Results.doMultiple( M, displayKey, optInfoTbl, null, 0, true, 0, -1, false, verbose );
      }
      if ( resLabel != null && resLabel.length() > 0 ) {
         MR.put( resLabel, optInfoTbl );
      }
   }

   /**
    * If the path does not have 'nxm/<OPTNAME>/' in it, then add it.
    */
   private String addNxmOpt( String pathIn, String optName ) {
      String pathOut = null;
      // A plain, case-sensitive substring test against the lowercase name, so nxm/foo/ anywhere in
      // the path counts as already present.
      String nxmSubPath = "nxm" + File.separator + optName.toLowerCase() + File.separator;

      if ( pathIn.indexOf( nxmSubPath ) < 0 ) {
         pathOut = FileName.terminatePath( pathIn ) + nxmSubPath;
      }

      return pathOut;
   }

   /**
    * Provide the NMROOT nxm path, to either the specified optName or just the nxm directory under NMROOT.
    */
   private static String getNMRootNxmDir( String optName ) {
      // A null name yields the nxm directory with a trailing separator; a name yields no trailing
      // separator, for example <nmroot>nxm/foo.
      if ( optName == null )
         return Shell.getNmRoot() + "nxm" + File.separator;
      else
         return Shell.getNmRoot() + "nxm" + File.separator + optName;
   }

   public static boolean isValidPath( String optionPath ) {
      boolean validPath = false;

      // The only check is a non-empty value containing the separator from the file.separator
      // property; the path is not required to exist.
      if ( optionPath == null || optionPath.length() == 0
           || optionPath.indexOf( Shell.getProperty("file.separator") ) < 0 ) {
         validPath = false;
      }
      else
         validPath = true;

      return validPath;
   }

   public static boolean makeLink( String linkPath, String physicalPath )
   {
      // Convenience overload that uses the shared Midas context with verbose output off.
      return makeLink( Shell.getSharedMidasContext(), false, linkPath, physicalPath );
   }

   public static boolean makeLink( Midas midas, boolean verbose, String linkPath, String physicalPath )
   {
      boolean madeLink = false;
      File linkFile = new File( linkPath );
      // Links are made only when ENV.OSTYPE contains UNIX; on any other OS type the method warns
      // and returns false.
      String ostype = (String)midas.results.get( "ENV.OSTYPE" );
      if ( ostype.indexOf( "UNIX" ) >= 0 ) {
         File linkParentFile = new File( linkFile.getParent() );
         // Missing parent directories are created first, because the ln command cannot create
         // them.
         if ( ! linkParentFile.exists() ) {
            boolean mkdirResult = linkParentFile.mkdirs();

            if ( ! mkdirResult ) {
               midas.warning( "Unable to create parent directory: " + linkParentFile );
            }
         }
         // Checked again because mkdirs may have failed; when the parent is still missing no
         // command runs and false is returned.
         if ( linkFile.getParentFile().exists() ) {
            try {
               // -f replaces an existing link and -n stops ln from descending into an existing
               // link to a directory, so rerunning the command repoints the link.
               String cmd = "ln -s -n -f " + physicalPath + " " + linkFile.getPath();
               boolean wait = true;  // We don't want to do anything until we know whether 
               // the link was created or not.
               int status = Foreign.runInternal( midas, cmd, wait );
               if ( status == 0 ) {
                  if ( verbose )
                     midas.info( "Created link " + linkFile.getPath() + " to " + physicalPath );
                  madeLink = true;
               } else {
                  midas.warning( "Link command '" + cmd + "' FAILED" );
                  madeLink = false;
               }
            } catch ( Exception ex ) {
               // Any exception while running ln is reported as a warning, and madeLink stays
               // false.
               midas.warning( "Could not create link '" + linkFile.getPath() + " to '" + physicalPath + "'" );
            }
         }
      }
      else {
         Shell.warning( "Links not supported in os type " + ostype );
      }
      return madeLink;
   }

   public boolean createOptionSubDirs( File treeRoot ) {
      // Creates each missing standard subdirectory; the result is the outcome of the most recent
      // mkdir and stays true when all of them already exist.
      boolean createdSubDirs = true;

      Parser parseSubDirs = new Parser( "CFG,MCR,INC,PRIM,EXP,DAT,HOST,DOCS,TEST".toLowerCase() );

      // Parser elements are indexed from 1, so the loop runs from 1 through elements() inclusive.
      for ( int i=1; i<=parseSubDirs.elements(); i++ ) {
         File subDir = new File( treeRoot, parseSubDirs.get( i ) );
         if ( ! subDir.exists() )
            createdSubDirs = subDir.mkdir();
      }

      return createdSubDirs;
   }


   private void debug( String message ) {
      if ( debug )
         M.type( message );
   }

   public File getOptionSubDirFile( File treeRoot, String subName ) {
      // Returns the first standard subdirectory whose full path string contains the lowercased
      // name, or null when none of them match.
      File subDirFile = null;
      String lowerCaseSubName = subName.toLowerCase();

      Parser parseSubDirs = new Parser( "CFG,MCR,INC,PRIM,EXP,DAT,HOST,DOCS,TEST".toLowerCase() );

      for ( int i=1; i<=parseSubDirs.elements(); i++ ) {
         File subDir = new File( treeRoot, parseSubDirs.get( i ) );
         if ( subDir.toString().indexOf( lowerCaseSubName ) >= 0 ) {
            subDirFile = subDir;
            break;
         }
      }

      return subDirFile;
   }


   // Potential side-affects: Will create links, even if the tree is not created
   public boolean createOptionTree( String treeName, String physicalPath, String linkPath )
   {
      // When IsALink is set the link is made first, and a failure aborts before any directory is
      // created. An existing root is only warned about and is still filled in; the result is true
      // once the subdirectories exist, even if the template copy fails.
      boolean optionTreeCreated = false;

      debug( "createOptionTree: Option physical path name " + physicalPath);
      debug( "createOptionTree: Option link path name " + linkPath );

      debug( "createOptionTree: IsALink? " + IsALink );
      boolean problemMakingLink = false;
      if ( IsALink ) {
         problemMakingLink = ! makeLink( M, verbose, linkPath, physicalPath );
      }
      if ( ! problemMakingLink )
      {
         File optTreeRootFile = new File( physicalPath );
         if ( optTreeRootFile.exists() ) {
            M.warning( "Tree root " + optTreeRootFile + " already exists" );
         }
         else if ( optTreeRootFile.mkdirs() )
            debug( "Created tree root " + optTreeRootFile );
         else
            M.warning( "Unable to create option tree root " + optTreeRootFile );

         debug( "Option tree root " + optTreeRootFile );

         // Tested again instead of relying on the branch above, so that a root that existed before
         // also gets its subdirectories.
         if ( optTreeRootFile.exists() ) {
            // Ok, create subDirs here
            boolean problemCreatingSubDirs = ! createOptionSubDirs( optTreeRootFile );

            if ( ! problemCreatingSubDirs )
               optionTreeCreated = true;

            if ( optionTreeCreated ) {
               File cfgDir = getOptionSubDirFile( optTreeRootFile, "CFG" );
               File cmdFile = new File( cfgDir, COMMAND_FILE_NAME );
               if ( cmdFile.exists() ) {
                  M.info( COMMAND_FILE_NAME + " already exists in " + cfgDir );
               }
               else {
                  // The template comes from the SYS tree's cfg directory; a copy failure is
                  // printed as a stack trace and does not change the result.
                  String sysCfgDirName = Shell.getOptPath( "SYS", "CFG" );
                  File cmdTemplateFile = new File( sysCfgDirName, "commands.template" );
                  try {
                     FileUtil.copyBaseFile( M, cmdTemplateFile, cmdFile );
                  }
                  catch ( Exception e ) {
                     M.printStackTrace( "Problem copying "
                                              + cmdTemplateFile + " to " + cmdFile, e );
                  }
                  // The creation message appears only when the command file was newly copied, not
                  // when it already existed.
                  M.info( "Created option tree [" + treeName + "] in path " + physicalPath );
               }
            }
         }
      }
      else
         optionTreeCreated = false;

      return optionTreeCreated;
   }


   private void listOpt( String name ) {
      listAllOpts( name );
   }

   private void listAllOpts() {
      listAllOpts( null );
   }


   private void listAllOpts( String listOnly ) {
      Table options = OptionTree.getAllOptions( M );         
      // OPT.PATH is the search order; each option's index in it is shown as a marker, and SYS's
      // index sets the column width.
      String optPath = MR.getS( "OPT.PATH" );
      String keys[] = options.getKeys();

      Arrays.sort( keys );

      if ( listOnly == null )
         M.println( "Available Option Trees (<n> = index on path):" );
      else if ( ! options.containsKey( listOnly.toUpperCase() ) )
      {
         M.warning( "Option tree [" + listOnly + "] not found." );
      }

      int max = Parser.findIndex( optPath, "SYS" );

      for (int i = 0; i < keys.length; i++) {
         int index = Parser.findIndex( optPath, keys[i] );
         String marker = "    ";

         // Examples: index 12 gives "<12>"; index 3 gives "< 3>" when SYS's index is 10 or more,
         // and " <3>" otherwise; a negative index leaves four blanks.
         if ( index >= 10 )
            marker = "<" + index + ">";
         else if ( index >= 0 && max >= 10 )
            marker = "< " + index + ">";
         else if ( index >= 0 )
            marker = " <" + index + ">";

         // A full listing pads the marker with two leading spaces and one trailing space; a
         // single-name listing drops the marker entirely.
         if ( listOnly == null ) {
            marker = "  " + marker + " ";
         } else {
            marker = "";
         }

         Table opt = options.getTable( keys[i] );

         String name = StringUtil.padRight( keys[i], 12 );
         String path = opt.getS( "PATH" );
         String base = opt.getS( "CFGROOT" );
         String root = opt.getS( "NXMROOT" );
         String type = opt.getS( "TYPE" );
         if ( type == null )
            type = "";

         String dir = null;
         boolean link = opt.getState( "LINK" );
         // The displayed location is CFGROOT for UNDER_NMROOT, NXMROOT for JAR_FILE, "PATH ->
         // CFGROOT" for links and CFGROOT otherwise, with a tag added for BACK_LINK entries.
         if ( type.equals( "UNDER_NMROOT" ) ) {
            // This is the 'under NMROOT' case
            dir = base;
         }
         else if ( type.equals( "JAR_FILE" ) )
         {
            dir = root;
         }
         else if ( link )
         {
            dir = path + " -> " + base;
            if ( type.equals( "BACK_LINK" ) )
               dir += " <UnusedBackLink>";
         }
         else
         {
            dir = base;
            if ( type.equals( "BACK_LINK" ) )
               dir += " <UsesBackLink>";
         }

         if ( listOnly == null || listOnly.equalsIgnoreCase( keys[i] ) )
            M.println( marker + name + " = " + dir );
      }

      // A second pass, so warnings follow the listing; entries with no TYPE or with TYPE ERROR are
      // flagged, honouring the same name filter.
      for ( String optname : keys ) {
         Table opt = options.getTable( optname );
         String path = opt.getS( "PATH" );
         String type = opt.getS( "TYPE" );

         if ( type == null || type.equals("ERROR") )
         {
            if ( listOnly == null || listOnly.equalsIgnoreCase( optname ) ) {
               M.warning( "OPTION: The path " + path + " may not be a valid option tree path for [" + optname
                       + "]. Could not find " + path + "nxm" + File.separator + optname.toLowerCase() + File.separator + "cfg." );
            }
         }
      }
   }

   /**
    * Define all options found in the subdirectories (2nd level) of a root option library path.
    */
   private boolean defineAllOptsUnder( String pathstr ) {

      boolean restartRequired = false;
      // Terminated so that the option paths built below are consistent with other defined paths.
      pathstr = FileUtil.terminatePath( pathstr );

      File path = new File( pathstr );
      // listFiles returns null when the path is not a readable directory; that case becomes a
      // MidasException.
      File[] files = path.listFiles( DIR_FILTER );

      if ( files == null )
         throw new MidasException( "OPTION: No files found for [" + pathstr + "]." );

      for ( File dir : files )
      {
         String optName = dir.getName().toUpperCase();
         String optPath = dir.getPath() + File.separator;
         // OR-accumulated so that a restart is requested if defining any one of the options needs
         // it.
         restartRequired |= OptionTree.defineOptionTree( M, optName, optPath );
         if ( verbose ) {
            M.info( "Defined option [" + optName + "] under path " + optPath );
         }
      }

      return restartRequired;
   }

   /**
    * Accepts only directories whose names contain no dot, which excludes entries such as ".svn" or
    * "foo.old".
    */
   private static class DirectoryFilter implements FileFilter {
      public boolean accept( File pathname ) {
         return pathname.isDirectory() && pathname.getName().indexOf( '.' ) == -1;
      }
   }

   /**
    * A single shared instance, since the filter holds no state.
    */
   static final DirectoryFilter DIR_FILTER = new DirectoryFilter();


}
