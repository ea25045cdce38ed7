package nxm.sys.lib;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Abstract Class that can be used to visit a directory tree and process
 * all contents that fit a particular description. This class must be
 * extended as it contains an abstract function (visit ()) that is called
 * for every file that is found using the specified filename filter.
 */
public abstract class FileVisitor {
	private FilenameFilter filter;
	/**
	 * Names are checked by substring against this "|"-joined string, so a file name that appears
	 * inside any pattern is skipped too.
	 */
	private String ignore = "CVS";

/**
 * Constructor method
 * @param f The FilenameFilter object that specifies what files to process
 */
    public FileVisitor( FilenameFilter f) { filter = f; }
    public void execute(String s) {
	File fd = new File(s);
	execute(fd);
    }
    public void addIgnore (String pattern) {
	// A pattern already contained in the string, even as part of a longer entry, is not added.
	if(ignore.indexOf(pattern) == -1)
		ignore = ignore + "|" + pattern;
    }
    public boolean isValidArea (File f) {
	if(f.isFile()) return true;
	FileName fname = new FileName(f.getAbsolutePath());
	String[] elems =  fname.getPathElements();
	// An NXM directory whose grandparent is also NXM is not descended into.
	if(elems.length > 2) {
		String name = elems[elems.length - 1].toUpperCase();
		String gparentName = elems[elems.length - 3].toUpperCase();
		if(name.equals("NXM") && gparentName.equals("NXM")) return false;
	}
	return true;
    }
    public void execute (File f) {
	if(f == null || !f.exists())  return;
	// This check runs before the directory test, so an ignored name excludes a whole directory
	// subtree.
	if (ignore.indexOf(f.getName()) >= 0) return;
	if(f.isDirectory()) {
		if(isValidArea(f)) {
			// f.list returns null when the directory cannot be read; the loop assumes it does not.
			String contents[] = f.list(filter);
			for (int i = 0; i < contents.length; i++)
				execute( new File(f, contents[i]));
		}
	}
	else if(filter.accept(f.getParentFile(), f.getName())) visit(f.getAbsolutePath());
    }
/**
 * This is the method that must be created or overridden in order to specify
 * an action to be executed upon finding a file that matches the FilenameFilter
 */
    public abstract void visit (String s);
}
