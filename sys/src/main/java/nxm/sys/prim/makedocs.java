/*
 * Builds a set of linked HTML pages from HTML source pages listed in an indented table-of-contents
 * file. open reads the OPTIONS table and the TOC file into an ordered FileInfo array, and each
 * entry's position and indentation depth drive all later output. Each process call takes the body
 * of one source page, adds a navigation bar, a collapsible contents column and a footer, and
 * writes it to DESTDIR under the entry's root name. After the last entry, process writes
 * index.html, which lists the top-level entries, and a .gitignore naming the generated pages, then
 * returns 9.
 */
package nxm.sys.prim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

import nxm.sys.lib.FileName;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;

public class makedocs extends Primitive
  {
    /**
     * Leading spaces per indentation level in the TOC file: getDepth turns 4 spaces into depth 2
     * and rejects an odd count such as 3.
     */
    private static final int TAB_SPACES = 2;
    private static final String DEF_TITLE = "Index";
    private static final int MAX_TOC_LENGTH = 28;
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * TOC entries in file order. An entry's index is the page number used by process, getNav and
     * getToc, and the entries at index-1 and index+1 become its Previous and Next links.
     */
    private FileInfo[] files;
    private File srcDir, destDir;
    /**
     * Index of the next entry for process to render; once it reaches files.length the index and
     * ignore files are written.
     */
    private int fileIndex;
    private Table options;
    private String style, printStyle;
    /**
     * Image paths for the navigation arrows. When an arrow is null, getNav uses text links
     * instead, and noarrow only fills an arrow slot that has no previous or next page.
     */
    private String noarrow, larrow, rarrow;
    /**
     * Optional site title, used as the index heading, the breadcrumb root and the prefix of each
     * page title; DEF_TITLE is used when it is null.
     */
    private String docTitle;

    @Override
    public int open()
      {
	// The OPTIONS table supplies only defaults; SRCDIR, DESTDIR and TOCFILE passed directly as
	// arguments take precedence in the getFileName calls below.
	options = MA.getTable("OPTIONS", new Table());
	String defSrc = fixPath(options.getS("SRCDIR", ""));
	String defDest = fixPath(options.getS("DESTDIR", ""));
	String defToc = fixPath(options.getS("TOCFILE", ""));
	style = options.getS("STYLESHEET", "style.css");
	printStyle = options.getS("PRINTSTYLESHEET", "print.css");

	// read toc file
	FileName src = MA.getFileName("SRCDIR", defSrc);
	FileName dest = MA.getFileName("DESTDIR", defDest);
	FileName toc = MA.getFileName("TOCFILE", defToc);
	TextFile tocFile = new TextFile(this, toc);
	tocFile.open(8192);
	// The whole TOC is read at once and split on newlines, so each array index plus one is the
	// file's line number for getFileInfo's error messages.
	String[] tocLines = tocFile.readAll().split("\n"); //$NON-NLS-1$
	tocFile.close();

	srcDir = new File(src.toString());
	destDir = new File(dest.toString());
	// The TOC is parsed before the directories are checked, so a malformed TOC line fails open
	// even when a directory is missing.
	files = getFileInfo(tocLines);
	fileIndex = 0;

	noarrow = options.getS("NOARROW", null);
	larrow = options.getS("LARROW", null);
	rarrow = options.getS("RARROW", null);
	docTitle = options.getS("TITLE", null);

	// do various error checks
	if (!srcDir.exists() || !srcDir.isDirectory())
	  throw new MidasException("MAKEDOCS: Can not find directory " + srcDir);
	if (!destDir.exists() || !destDir.isDirectory())
	  throw new MidasException("MAKEDOCS: Can not find directory " + destDir);

	return 0;
      }

    @Override
    public int process()
      {
	int status = 0;
	if (fileIndex >= files.length)
	  {
	    // The index and .gitignore are written in separate try blocks so that a failure in one
	    // still lets the other be attempted; 9 is returned either way.
	    try {
	      writeIndexPage();
	    } catch (Exception e) {
	      M.printStackTrace("MAKEDOCS: Error while creating index.html file.", e);
	    }
	    try {
	      writeScmIgnore();
	    } catch (Exception e) {
	      M.printStackTrace("MAKEDOCS: Error while creating .gitignore file.", e);
	    }
	    status = 9;
	  }
	else
	  {
	    // A failing page is logged and skipped, and fileIndex still advances, so the same page is
	    // not retried on the next call.
	    try {
	      processContentPage(fileIndex);
	    } catch (Exception e) {
	      M.printStackTrace("MAKEDOCS: Error while processing "+files[fileIndex], e);
	    }
	    fileIndex++;
	  }
	return status;
      }

    @Override
    public int close()
      {
	return 0;
      }

    private static String fixPath(String str)
      {
	// "$NMROOT" is 7 characters long, so "$NMROOT/docs" becomes the root path plus "/docs", and
	// the slashes are then turned into the platform separator.
	if (str.startsWith("$NMROOT"))
	  str = Shell.getNmRoot() + str.substring(7);

	return str.replace('/',File.separatorChar);
      }

    private String getLink(FileInfo file)
    {
      return getLink(file, file.getTitle());
    }

    private String getLink(FileInfo file, String title)
    {
      return getLink(file, title, -1);
    }

    private String getLink(FileInfo file, int maxLength)
    {
      return getLink(file, file.getTitle(), maxLength);
    }

    /**
     * The link target is the entry's root name, e.g. rootName "intro" with title "Setup" gives <a
     * href='intro.html'>Setup</a>; the title may itself be markup, since getNav passes image tags.
     */
    private String getLink(FileInfo file, String title, int maxLength)
    {
      title = fixTitle(title, maxLength);

      return "<a href='" + file.getRootName() + ".html'>" + title + "</a>";
    }

    private String fixTitle(FileInfo file)
    {
      return fixTitle(file, -1);
    }

    private String fixTitle(FileInfo file, int maxLength)
    {
      return fixTitle(file.getTitle(), maxLength);
    }

    /**
     * Removes one pair of surrounding double quotes, so "\"Setup\"" becomes Setup; a quote at only
     * one end is kept. FileInfo has already stripped one pair, so this removes a second pair if
     * one is present.
     */
    private String fixTitle(String title, int maxLength)
    {
      if (title.startsWith("\"") && title.endsWith("\""))
      {
        title = title.substring(1, title.length() - 1);
      }

      return title;
    }

    /**
     * Lists the files in destDir for git to ignore; the leading slash anchors each page pattern to
     * this directory, so same-named files in subdirectories are not matched.
     */
    private void writeScmIgnore() throws IOException {
      File outFile = new File(destDir, ".gitignore");
      PrintStream out = new PrintStream(new FileOutputStream(outFile));
      if (verbose)
	M.info(StringUtil.padRight("Writing " + outFile, 60)); //$NON-NLS-1$

      // additional filenames to bypass
      out.println(".gitignore");
      out.println("index.html");

      // Modules
      FileInfo fi;
      for (int i = 0; i < files.length; i++) {
        fi = files[i];
        if (fi != null)
          out.println("/"+fi.getRootName()+".html");
      }

      out.close();
    }

    /**
     * Links only depth-0 entries. getNav(-1) gives just the bold root title, and getToc(-1) skips
     * its backward pass, because that loop starts below zero.
     */
    private void writeIndexPage() throws IOException
    {
      File outFile = new File(destDir, "index.html"); //$NON-NLS-1$
      ArrayList<String> lines = new ArrayList<String>();
      String title = docTitle == null ? DEF_TITLE : docTitle;

      lines.add(		 "        <h1>"+title+"</h1>");
      lines.add(		 "        <ul class='top'><li>Modules");
      lines.add(		 "          <ul>");

      FileInfo fi;
      for (int i = 0; i < files.length; i++)
      {
        fi = files[i];
        if (fi != null)
        {
          if (fi.getDepth() == 0)
          {
            lines.add(	 "            <li>" + getLink(fi) + "</li>");
          }
        }
      }

      lines.add(		 "          </ul></li>");
      lines.add(		 "        </ul>");

      String[] content = lines.toArray(EMPTY_STRING_ARRAY);

      writePage(outFile, title,
	        getNav(-1),
	        getToc(-1),
	        content);
    }

    private void processContentPage(int pageNum) throws IOException
    {
      File outFile = new File(destDir, files[pageNum].getRootName() + ".html");
      String title = files[pageNum].getTitle();
      // With docTitle "Guide" and page title "Intro", the HTML title becomes "Guide: Intro"; the
      // file name still comes from the root name.
      if (docTitle != null)
	title = docTitle + ": " + title;

      writePage(outFile, title,
	        getNav(pageNum),
	        getToc(pageNum),
	        readHtmlBody(files[pageNum]));
    }

    /**
     * Writes one page in a fixed layout: a navigation row spanning two columns, then a row with
     * the contents column and the content column, then a footer row with a second contents toggle.
     * The nav, toc and body lines are written as given, without escaping.
     */
    private void writePage(File file,
	    	           String title,
	    	           String[] nav,
	    	           String[] toc,
	                   String[] body)
    throws IOException
    {
      if (verbose)
	M.info(StringUtil.padRight("Writing " + file, 60)); //$NON-NLS-1$
      
      PrintStream out = new PrintStream(new FileOutputStream(file));
      
      out.println( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">"); //$NON-NLS-1$
      out.println( "<html>"); //$NON-NLS-1$
      out.println( "  <!-- ************************************************************** -->"); //$NON-NLS-1$
      out.println( "  <!-- ** WARNING: This file is autogenerated any modifications to ** -->"); //$NON-NLS-1$
      out.println( "  <!-- **          this file may be lost.                          ** -->"); //$NON-NLS-1$
      out.println( "  <!-- ************************************************************** -->"); //$NON-NLS-1$
      out.println( "  <head>"); //$NON-NLS-1$
      out.println( "    <title>"+title+"</title>"); //$NON-NLS-1$
      out.println( "    <link rel='stylesheet' type='text/css' href='"+style+"' media='all'>"); //$NON-NLS-1$ //$NON-NLS-2$
      out.println( "    <link rel='stylesheet' type='text/css' href='"+printStyle+"' media='print'>"); //$NON-NLS-1$ //$NON-NLS-2$
      out.println( "    <link rel='shortcut icon' href='../NXM.ico'>"); //$NON-NLS-1$
      // toggleToc looks up the elements with ids toccol, toc, tocimgtop and tocimgbottom, so those
      // ids in the markup below must stay in step with it. It narrows the column to 15 and swaps
      // ../back.png for ../next.png.
      out.println( "    <script type='text/javascript'>"); //$NON-NLS-1$
      out.println( "    function toggleToc() {"); //$NON-NLS-1$
      out.println( "     if (document.getElementById) {"); //$NON-NLS-1$
      out.println( "       var toccol = document.getElementById('toccol');"); //$NON-NLS-1$
      out.println( "       var toc = document.getElementById('toc');"); //$NON-NLS-1$
      out.println( "       var tocimg_top = document.getElementById('tocimgtop');"); //$NON-NLS-1$
      out.println( "       var tocimg_bottom = document.getElementById('tocimgbottom');"); //$NON-NLS-1$
      out.println( "        if (toc.style.display == 'none') { toc.style.display = 'block';  toccol.width = '200'; tocimg_top.src = '../back.png'; tocimg_bottom.src = '../back.png'; }"); //$NON-NLS-1$
      out.println( "          else { toc.style.display = 'none'; toccol.width = '15'; tocimg_top.src = '../next.png'; tocimg_bottom.src = '../next.png'; } } }"); //$NON-NLS-1$
      out.println( "    </script>"); //$NON-NLS-1$
      out.println( "  </head>"); //$NON-NLS-1$
      out.println( "  <body bgcolor='#330066'>"); //$NON-NLS-1$
      out.println( "  <table width='95%' border='1' id='maintable'>"); //$NON-NLS-1$
      out.println( "    <tr>"); //$NON-NLS-1$
      out.println( "      <td class='maintable' valign='top' colspan='2' bgcolor='#FFFFCC'>"); //$NON-NLS-1$
      out.println( "<!-- ******************** BEGIN NAVIGATION AREA ******************** -->"); //$NON-NLS-1$
      for (int i = 0; i < nav.length; i++)
        out.println(nav[i]);
      out.println( "<!-- ******************** END NAVIGATION AREA ******************** -->"); //$NON-NLS-1$
      out.println( "      </td>"); //$NON-NLS-1$
      out.println( "    </tr>"); //$NON-NLS-1$
      out.println( "    <tr>"); //$NON-NLS-1$
      out.println( "      <td id='toccol' class='maintable noprint' valign='top' bgcolor='#FFFFCC' width='200'>"); //$NON-NLS-1$
      out.println( "       <div style='display:inline;float:right;'>"); //$NON-NLS-1$
      out.println( "        <a onclick='javascript:toggleToc()' href='#' class='noprint' title='Toggle Table of Contents'>"); //$NON-NLS-1$
      out.println( "         <img id='tocimgtop' src='../back.png' border='0' alt='back'>"); //$NON-NLS-1$
      out.println( "        </a>"); //$NON-NLS-1$
      out.println( "       </div>"); //$NON-NLS-1$
      out.println( "       <div id='toc'>"); //$NON-NLS-1$
      out.println( "        <code>"); //$NON-NLS-1$
      out.println( "<!-- ******************** BEGIN TOC AREA ******************** -->"); //$NON-NLS-1$
      for (int i = 0; i < toc.length; i++)
        out.println(toc[i]);
      out.println( "          <br>"); //$NON-NLS-1$
      out.println( "          <br>"); //$NON-NLS-1$
      out.println( "<!-- ******************** END TOC AREA ******************** -->"); //$NON-NLS-1$
      out.println( "        </code>"); //$NON-NLS-1$
      out.println( "       </div>"); //$NON-NLS-1$
      out.println( "      </td>"); //$NON-NLS-1$
      out.println( "      <td class='maintable' valign='top' bgcolor='#FFFFFF'>"); //$NON-NLS-1$
      out.println( "<!-- ******************** BEGIN CONTENT AREA ******************** -->"); //$NON-NLS-1$
      for (int i = 0; i < body.length; i++)
        out.println(body[i]);
      out.println( "<!-- ******************** END CONTENT AREA ******************** -->"); //$NON-NLS-1$
      out.println( "        <br>"); //$NON-NLS-1$
      out.println( "      </td>"); //$NON-NLS-1$
      out.println( "    </tr>"); //$NON-NLS-1$
      out.println( "<!-- ******************** BEGIN FOOTER NAVIGATION AREA ******************** -->"); //$NON-NLS-1$
      out.println( "    <tr>"); //$NON-NLS-1$
      out.println( "    <td class='maintable noprint' valign='top' bgcolor='#FFFFCC'>"); //$NON-NLS-1$
      out.println( "      <div style='display:inline;float:right;'>"); //$NON-NLS-1$
      out.println( "        <a onclick='javascript:toggleToc()' href='#' class='noprint' title='Toggle Table of Contents'>"); //$NON-NLS-1$
      out.println( "          <img id='tocimgbottom' src='../back.png' border='0' alt='back'>"); //$NON-NLS-1$
      out.println( "        </a>"); //$NON-NLS-1$
      out.println( "      </div>"); //$NON-NLS-1$
      out.println( "    </td>"); //$NON-NLS-1$
      out.println( "    <td class='maintable' valign='top' bgcolor='#FFFFFF'>"); //$NON-NLS-1$
      out.println( "    </td>"); //$NON-NLS-1$
      out.println( "    </tr>"); //$NON-NLS-1$
      out.println( "<!-- ******************** END FOOTER NAVIGATION AREA ******************** -->"); //$NON-NLS-1$
      out.println( "  </table>"); //$NON-NLS-1$
      out.println( "  </body>"); //$NON-NLS-1$
      out.println( "</html>"); //$NON-NLS-1$
      
      out.close();
    }

    /**
     * For a content page, returns the Previous/Next controls followed by a breadcrumb from the
     * root title down to the page.
     */
    private String[] getNav(int index)
    {
      ArrayList<String> lines = new ArrayList<String>();
      Stack<FileInfo> depth = new Stack<FileInfo>();
      String rootTitle = docTitle == null ? DEF_TITLE : docTitle;

      if (index == -1)
      {
        lines.add(	 "           <b>"+rootTitle+"</b>");
      }
      else
      {
	// Walks the entries up to the page while keeping a stack of the current ancestors. For A(0),
	// A1(1), A1a(2), A2(1), the stack at A2 goes from [A, A1, A1a] to [A] after popping and [A,
	// A2] after the push.
	for (int i = 0; i < files.length && i <= index; i++)
	{
	  // Pops until the stack size equals the entry's depth, so the next push puts the entry at its
	  // own level.
	  while (depth.size() > files[i].getDepth() && !depth.empty())
	    depth.pop();

	  depth.push(files[i]);

	  if (i == index)
          {
	    // do previous link stuff
	    if (larrow != null)
	    {
	      if (i - 1 >= 0)
	      {
	        lines.add(getLink(files[i - 1],
		                        "<img src='" +larrow + "' class='navtable noprint'"
		                        +" alt='Previous'>") + " ");
	      }
	      else if (noarrow != null)
	      {
		lines.add("<img src='" + noarrow + "' class='navtable noprint'"
		          +" alt='Previous'>");
	      }
	    }
	    else if (i - 1 >= 0)
	      lines.add(getLink(files[i - 1], "&lt;-- Previous") + " ");
	    else
	      lines.add("<font color='gray'>&lt;-- Previous</font> ");

	    // do next link stuff
	    if (rarrow != null)
	    {
	      if (i + 1 < files.length)
	      {
	        lines.add(getLink(files[i + 1],
		                        "<img src='" + rarrow 
		                        + "' class='navtable noprint' alt='Next'>") + " ");
	      }
	      else if (noarrow != null)
	      {
	        lines.add("<img src='" + noarrow 
	                  + "' class='navtable noprint' alt='Next'>");
	      }
	    }
	    else if (i + 1 < files.length)
	      lines.add(getLink(files[i + 1], "Next --&gt;") + " ");
	    else
	      lines.add("<font color='gray'>Next --&gt;</font> ");

	    lines.add("<span class='noprint'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</span><i>Current Page:</i>");
	    if (depth.size() == 0)
	    {
	      lines.add("           <b>"+rootTitle+"</b>");
	    }
	    else
	    {
	      // After the push the stack holds at least the current page, so the root title here links
	      // back to index.html.
	      lines.add("           <a href='index.html'>"+rootTitle+"</a>");
	    }

	    // Do linking in the current page breadcrumbs
	    for (int j = 0; j < depth.size(); j++)
	    {
	      if (rarrow == null)
	      {
		lines.add("           / ");
	      }
	      else // rarrow is not null
	      {
	        lines.add("           <img src='" + rarrow 
	                  + "' class='navtable' alt='/'> ");
	      }
	      if (j == depth.size() - 1)
              {
	        lines.add("           <b>"
	                  + fixTitle(depth.get(j))
	                  + "</b>");
              }
	      else
              {
	        lines.add("           "
	                  + getLink(depth.get(j)));
              }
	    }
          }
	}
      }

      return lines.toArray(EMPTY_STRING_ARRAY);
    }

    /**
     * Returns the contents column for a page: every top-level entry, the depth-1 entries of the
     * active section, and the deeper entries right next to the active page. Entries pruned from
     * the list are set to null so that indexes stay aligned with files.
     */
    private String[] getToc(int pageNum)
    {
      // get a list of pages
      ArrayList<FileInfo> pages = new ArrayList<FileInfo>(Arrays.asList(files));
      ArrayList<String> lines = new ArrayList<String>();

      // now foreach page, if it is below the currently active page
      // and has a greater depth than the active page, get rid of
      // from the array.
      {
        boolean inSect = true, inSubSect = true;
        // Forward pass. inSect stays true while every entry since the active one is indented, and
        // inSubSect stays true while every one is deeper than 1. For active A followed by A1(1),
        // A1a(2), A2(1), B(0), B1(1), it keeps A1, A2 and B and drops A1a and B1.
        for (int i = pageNum + 1; i < pages.size(); i++)
        {
          FileInfo page = pages.get(i);

          inSect = inSect && (page.getDepth() > 0);
          inSubSect = inSubSect && (page.getDepth() > 1);

          if (inSubSect) continue;
          if (inSect && page.getDepth() == 1) continue;
          if (page.getDepth() == 0) continue;

          pages.set(i, null);
        }
      }

      // now foreach page, if it is above the currently active page
      // and lower than one less the depth of the active page, get rid of
      // from the array.
      {
        boolean inSect = true, inSubSect = true;
        // Backward pass, starting at the active page; each entry is tested before the flags take
        // its depth. For A(0), A1(1), A1a(2) with A2(1) active, A1a is dropped while A1 and A are
        // kept.
        for (int i = pageNum; i >= 0; i--)
        {
          FileInfo page = pages.get(i);

          if (!inSubSect && !(inSect && page.getDepth() == 1) && page.getDepth() != 0)
            pages.set(i, null);

          inSect = inSect && (page.getDepth() > 0);
          inSubSect = inSubSect && (page.getDepth() > 1);
        }
      }

      // print toc to the document
      for (int i = 0; i < pages.size(); i++)
      {
        FileInfo page = pages.get(i);
        // next is null both at the end of the list and where the following entry was pruned; this
        // choice sets the "+" or "-" marker.
        FileInfo next = i + 1 < pages.size() ? pages.get(i + 1) : null;

        if (page != null)
        {
          StringBuffer str = new StringBuffer("          <span class=\"nobr\">");
          int k;
          int length = MAX_TOC_LENGTH - (5 * page.getDepth()) - 4;

          // Each depth level indents the entry by three non-breaking spaces.
          for (k = 0; k < page.getDepth(); k++)
            str.append("&nbsp;&nbsp;&nbsp;");

          if (next == null)
            str.append("+&nbsp;");
          else
            str.append("-&nbsp;");

          // The active page is shown in bold instead of as a link to itself.
          if (i == pageNum)
            str.append("<b>").append(fixTitle(page, length)).append("</b>");
          else
            str.append(getLink(page, length));

          str.append("&nbsp;&nbsp;&nbsp;</span><br>");

          lines.add(str.toString());
        }
      }

      return lines.toArray(EMPTY_STRING_ARRAY);
    }

    //--------------------------------------------------------------
    // Methods for extracting information from files
    //--------------------------------------------------------------

    private static class FileInfo
    {
      /**
       * name is the source path relative to srcDir as written in the TOC; rootName, the base name
       * without folder or extension, names the output page and its links.
       */
      private final String name, rootName, title;
      private final int depth;
      private final boolean hidden;

      public FileInfo(String name, String rootName, String title,
          int depth, boolean hidden)
        {
          // Lets TOC titles be quoted, e.g. "\"Getting Started\"" is stored as Getting Started.
          if (title.startsWith("\"") && title.endsWith("\""))
          {
            title = title.substring(1, title.length() - 1);
          }

          this.name = name;
          this.rootName = rootName;
          this.title = title;
          this.depth = depth;
          this.hidden = hidden;
        }

      public String getName() { return name; }
      public String getRootName() { return rootName; }
      public String getTitle() { return title; }
      public int getDepth() { return depth; }
      public boolean isHidden() { return hidden; }

      @Override
      public String toString()
        {
          return getRootName();
        }
    }

    /**
     * Each non-blank line that doesn't start with '#' holds a file name, an optional title after
     * the first space, and an indent of spaces that sets the depth. A leading '*' on the name
     * marks the entry as hidden.
     */
    private static FileInfo[] getFileInfo(final String[] lines)
    {
      ArrayList<FileInfo> files = new ArrayList<FileInfo>();

      for (int i = 0; i < lines.length; i++)
      {
        try {
	  String line = lines[i].trim();

	  if (line.length() == 0) // skip blank lines
	    continue;

	  if (line.startsWith("#")) // skip comment lines
	    continue;

	  // Without a space the whole line is the name and the title is empty.
	  int index = (line.indexOf(' ') > 0) ? line.indexOf(' ') : line.length();

	  String name = line.substring(0, index),
		 title = line.substring(index).trim();
	  // Depth is taken from the untrimmed line, because trimming removed the indentation.
	  int depth = getDepth(lines[i]);

	  boolean hidden = name.startsWith("*");
	  if (hidden) name = name.substring(1);

	  // For "guide/intro.html", pthidx is 6 and extidx is 11, which gives rootName "intro".
	  int pthidx = Math.max(0, name.lastIndexOf('/') + 1);
	  int extidx = Math.max(0, name.lastIndexOf('.'));

	  String rootName = name.substring(pthidx, extidx);
	  if (extidx < 0)
	  throw new RuntimeException(
	            "No extension given for file name, expected '.htm' or '.html'.");

	  files.add(new FileInfo(name, rootName, title, depth, hidden));
        } catch (Exception e) {
	  // Any failure in a line, including a bad indent, is rethrown with the line's 1-based number;
	  // blank and comment lines are counted too.
	  throw new RuntimeException(
	  "Error reading line " + (i + 1) + ": " + e.getMessage());
        }
      }

      return files.toArray(new FileInfo[0]);
    }

    /**
     * Counts only ' ' characters, so a tab-indented line gets depth 0.
     */
    private static int getDepth(final String line)
    {
      int spaces;
      for (spaces = 0; spaces < line.length() && line.charAt(spaces) == ' '; spaces++) ;

      if (spaces % TAB_SPACES != 0) throw new RuntimeException(
	  "Number of leading spaces in line must be a multiple of "+TAB_SPACES+".");

      return spaces / TAB_SPACES;
    }

    /**
     * Returns every line of the file without its line terminator.
     */
    private static String[] readFile(final File file) throws IOException
    {
      ArrayList<String> lines = new ArrayList<String>();
      BufferedReader in = new BufferedReader(new FileReader(file));
      String line;

      while ((line = in.readLine()) != null)
      {
        lines.add(line);
      }
      in.close();

      return lines.toArray(EMPTY_STRING_ARRAY);
    }

    private String[] readHtmlBody(FileInfo file) throws IOException
    {
      // TOC names are resolved against srcDir, so a name such as "guide/intro.html" reads from a
      // subfolder.
      return readHtmlBody(new File(srcDir, file.getName()));
    }

    /**
     * Keeps only the text between <body> and </body>: text after the opening tag on its line and
     * text before the closing tag on its line are included.
     */
    private String[] readHtmlBody(File file) throws IOException
    {
      ArrayList<String> lines = new ArrayList<String>();
      BufferedReader in = new BufferedReader(new FileReader(file));
      String line;
      boolean inBody = false;

      while ((line = in.readLine()) != null)
      {
	int index;

	if (inBody)
        {
	  // The line is lowercased only for the search, so tags match in any case while the stored
	  // text keeps its original case.
	  if ((index = line.toLowerCase().indexOf("</body>")) >= 0)
	  {	  lines.add(line.substring(0, index));
	    inBody = false;
	  }
	  else
          {
	    lines.add(line);
          }
        }
	else
        {
	  // Only a bare <body> tag matches; a source page whose tag carries attributes yields no body
	  // lines.
	  if ((index = line.toLowerCase().indexOf("<body>")) >= 0)
	  {
	    lines.add(line.substring(index + "<body>".length()));
	    inBody = true;
	  }
        }
      }
      in.close();

      return lines.toArray(EMPTY_STRING_ARRAY);
    }
  }
