/*
 * Runs the HELP command: open reads /OPT and the mode switches, and process either hands off to an
 * index, GUI or search runner, walks help files interactively on the terminal, or builds the HTML
 * help tree. A build compiles JavaDocs, regenerates each option tree's mainhelp.hlp from
 * mainhelp.cnf, then writes per-tree index, concept, command and document pages and finally a
 * master index. Every reader relies on parseKey, which turns "~TYPE label text" and "label - text"
 * lines into Key records. The writers share the fields jhdir, fall, fmhs and inTable, so jhdir
 * must be set before any page is created and each table header must be matched by its footer
 * before bullets are written elsewhere.
 */
package nxm.sys.intr;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import nxm.sys.inc.LegacyMethod;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.CoreIO;
import nxm.sys.lib.FileName;
import nxm.sys.lib.FileUtil;
import nxm.sys.lib.OptionTree;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;

import tools.BuildProps;

/**
 * HELP allows the on-line documentation to be viewed.
 * In addition to viewing help files, this works with the HelpSwap class to build
 * the help trees.
 * (See {@link HelpSwap} for a discussion of HELP and EXPLAIN file formats).
 *
 * @see HelpSwap
 *
 */
public class Help extends HelpSwap {
    static final String NMROOT = Shell.getNmRoot(); // Path to nxm root dir
    /**
     * Both paths end in a separator so page names can be appended directly; getHelpDir trims the
     * trailing delimiter off HELP_PATH, and getJavadocDir appends the lowercase option name to
     * JAVADOC_PATH.
     */
    static final String JAVADOC_PATH = NMROOT + "htdocs" + File.separator + "api" + File.separator;
    static final String HELP_PATH = NMROOT + "htdocs" + File.separator + "help" + File.separator;
    /**
     * Relative to the generated pages: from a page in htdocs/help, ../../ climbs back to the root
     * before descending into nxm/sys/docs. Every page links it through writeHTMLHeader.
     */
    private static final String STYLE_SHEET_HREF = "../../nxm/sys/docs/style.css";
    private static final String mainFileName = "mainhelp.hlp";
    private static final String configFileName = "mainhelp.cnf";
    private TextFile fcnf;      //MAINHELP.CNF file
    private TextFile fmhs;      //MAINHELP.HLP file
    private TextFile fall;      //Ouput help or explain file
    private String jhdir;       //Output directory for the generated help files
    /**
     * Set by writeHTMLTableHeader and cleared by writeHTMLTableFooter; writeHTMLBullet reads it to
     * emit either a table row or a plain link line. It is one flag for all output files, so it
     * describes whichever table was opened last, not necessarily the file being written.
     */
    private boolean inTable;
    /**
     * A letter followed by letters, digits, underscores or semicolons, e.g. "ADD;SYS" matches but
     * "ADD/X" or "A B" does not. Only names that match are run through Shell.parseCommand when a
     * See reference points at an explain file.
     */
    private static final Pattern VALID_COMMAND_REGEX = Pattern.compile("\\p{Alpha}[\\w;]*");
    private String opt;         // option specified
    /**
     * Either every tree listed in the OPT.PATH result, or just the one tree given by /OPT.
     */
    private String[] opts;      // top OptionTree list
    private RunMode runMode;    // Run mode: e.g. INDEX, BUILD, GUI
    /**
     * Picked once in open from the switches; process branches on it.
     */
    private static enum RunMode {

        INDEX, BUILD, GUI, LiteGUI, CLI, LegacyCLI
    }

    /**
     * Loads the SYS build properties only when none are held; open clears sysBuildProps first, so
     * each open in a mode that calls this reloads them.
     */
    private void initBuildProps() {
        if (sysBuildProps == null) {
            sysBuildProps = BuildProps.getPropsFor("SYS");
        }
    }

    // Open Help - Builds and displays help based on the given /OPT=
    public int open() {
        super.open();                 //Initialize swap functions
        sysBuildProps = null;       //Use standard build properties
        inTable = false;            //Set table start not yet written
        // Read upper-cased with ALL as the default; ALL means every tree in OPT.PATH, and several
        // paths below treat it as meaning no single tree was chosen.
        opt = MA.getU("OPT", "ALL");
        debug = MA.getState("/DEBUG");
        if (opt.equals("ALL")) {
            // OPT.PATH holds a comma-separated tree list; cleanSplit turns e.g. "SYS,ABC" into
            // {"SYS","ABC"}.
            String path = (String) M.results.get("OPT.PATH");
            opts = StringUtil.cleanSplit(path, ",");
        } else {
            opts = new String[]{opt};
        }
        // The checks are ordered, so the first switch found decides: /INDEX together with /GUI
        // runs INDEX, and CLI is reached only when none of the earlier checks succeeds.
        if (MA.getState("/INDEX")) {
            runMode = RunMode.INDEX;
        } else if (MA.getState("/BUILD")) {
            runMode = RunMode.BUILD;
        } else if (MA.getState("/GUI")) {
            runMode = RunMode.GUI;
        } else if (MA.getState("/LITEGUI")) {
            runMode = RunMode.LiteGUI;
        } else if (MA.getState("/LEGACY", true)) {
            runMode = RunMode.LegacyCLI;
        } else {
            runMode = RunMode.CLI;
        }
        // BUILD and LegacyCLI skip this, so after open they leave sysBuildProps null.
        switch (runMode) {
            case INDEX:
            case GUI:
            case LiteGUI:
            case CLI:
                initBuildProps();
                break;

        }
        return 0;
    }

    // Runs the selected mode: index, GUI, build, or a terminal based
    // exploration of the help item tree.
    public int process() {
        // Each runner mode returns the runner's own status directly; build and terminal modes fall
        // through to their own return values below.
        if (runMode == RunMode.INDEX) {
            return runLuceneIndex();
        }
        if (runMode == RunMode.GUI) {
            return runLuceneGUI();
        }
        if (runMode == RunMode.LiteGUI) {
            return runLuceneLiteGUI();
        }
        if (runMode == RunMode.BUILD) {
            // Stays null unless /LOCAL is given, and the message below reports JAVADOC_PATH in
            // that case.
            String jddir = null;
            // FileName joins these elements into a directory, by default root/htdocs/api. /LOCAL
            // replaces the first two with the tree's own path and "docs", and the third element is
            // swapped to "help" further down.
            String[] pathList = {Shell.getNmRoot(), "htdocs", "api"};
            if (MA.find("/LOCAL")) {
                if (opt.equals("ALL")) {
                    M.error("Option name must accompany /LOCAL");
                }
                // /LOCAL needs a single tree because the output goes inside that tree's own
                // directory; M.error is raised when opt is ALL.
                pathList[0] = Shell.getOptPath(opt, "");
                pathList[1] = "docs";
                FileName fn = new FileName(pathList, "", "");
                jddir = fn.getFullName();
            }
            if (jddir == null) {
                M.info("Building JavaDocs for opt=" + opt + " in " + JAVADOC_PATH);
            } else {
                M.info("Building JavaDocs for opt=" + opt + " in " + jddir);
            }
            nxm.sys.lib.Build.setMidasContext(M);
            nxm.sys.lib.Build.compileDocs(opt, jddir, debug);

            // Reusing pathList puts help next to the api output: root/htdocs/help by default, or
            // the tree's docs/help under /LOCAL. jhdir must be set here, before any build step,
            // because getHelpFile prefixes every page name with it.
            pathList[2] = "help";
            FileName fn = new FileName(pathList, "", "");
            jhdir = fn.getFullName();
            // Created up front because every generated page is written directly into this
            // directory.
            new File(jhdir).mkdirs();
            M.info("Building help for opt=" + opt + " in " + jhdir);
            int status = 0;
            // Two passes over the trees: every mainhelp.hlp is regenerated before any HTML is
            // written, so buildHelp always reads the fresh file. The loop variable shadows the opt
            // field.
            for (String opt : opts) {
                status += buildMainHelp(opt);
            }
            for (String opt : opts) {
                status += buildHelp(opt);
            }
            // Each builder returns 0 or -1, so the sum is minus the number of failures; e.g. two
            // trees failing buildMainHelp give -2 and the warning reports 2 problems.
            status += buildMasterIndex();
            if (status < 0) {
                M.warning("Encountered " + (-status) + " problems while building Help.");
            }
            return 9;
        }
        if (runMode == RunMode.LegacyCLI) {
            // NAME defaults to MAINHELP, which with /OPT=ALL searches only the SYS main help file.
            String helpItemName = MA.getU("NAME", "MAINHELP");
            doLegacySearch(helpItemName, opt, opts);
        } else {
            runLuceneSearchInteraction();
        }

        return 9;
    }

    public int close() {
        return super.close();
    }

    private void doLegacySearch(String name, String opt, String[] opts) {
        // Candidates are gathered here: an optional explain entry first, then matches from each
        // tree's MAINHELP.HLP; the user then picks among them.
        ArrayList<Key> list = new ArrayList(128); // search list
        //Start by adding the primary item to the list
        Args args = Shell.parseCommand(M, name);
        // parseCommand splits the name into command and option; an empty command name adds no
        // explain candidate, and with a specific /OPT the command must belong to that tree.
        if (!args.name.equals("")) {
            if (opt.equals("ALL") || args.option.equals(opt)) {
                Key key = new Key();
                key.type = "EXPLAIN";
                key.label = args.name;
                key.opt = args.option;
                list.add(key);
            }
        }

        // This narrows the search for the default name to one file instead of one per tree.
        if (name.equals("MAINHELP") && opt.equals("ALL")) {
            opts = new String[]{"SYS"}; //Search only one MAINHELP.HLP file

        }
        for (String optionTree : opts) {
            searchMainHelp(optionTree, name, list);
        }

        M.println("Search for key=" + name + " in opt=" + opt + " yields "
                + list.size() + " entries:");
        // With one candidate no list is printed and no prompt shown: the loop below treats the
        // answer as N, explores entry 0, and then stops because ilist equals the size.
        if (list.size() > 1) {
            listEntries(list);
        }
        int ilist = 0; // list index
        // ilist is the next entry to explore. N explores it, or leaves the loop once ilist has
        // reached the size; a number jumps to that entry and later N answers continue from there.
        // E.g. with 3 entries, entering 5 explores entry 5 % 3 = 2, sets ilist to 3, and the next
        // N ends the loop.
        while (list.size() > 0) { //Get user response
            String ans = "N";
            if (list.size() > 1) {
                ans = M.terminal.getInput("Enter item number or [N]ext/Quit/List ?: ", "");
            }
            // An empty reply counts as Next; anything else is trimmed and upper-cased so q, l and
            // n work as well.
            if (ans.length() == 0) {
                ans = "N";
            } else {
                ans = ans.trim().toUpperCase();
            }
            if (ans.startsWith("Q")) {
                break;
            }
            if (ans.startsWith("L")) {
                listEntries(list);      //List available entries
            } else {
                if (ans.startsWith("N")) { //Explore next item
                    if (ilist == list.size()) {
                        break;        //Return to upper level
                    }
                } else {
                    ilist = Convert.s2l(ans);  //Explore response
                }
                ilist = ilist % list.size();
                Key key = list.get(ilist);
                // Only the key added before the search has type EXPLAIN; every key from
                // searchMainHelp carries the help file and tree to open.
                if (key.type.equals("EXPLAIN")) {
                    doExplainFileEntry(key.label, key.opt);  //Look at an explain file
                } else {
                    doHelpTreeEntry(key.file, key.label, key.opt); //Look at a help entry
                }
            }
            ilist++;          //Check next entry
        }
    }

    // Search MAINHELP item for a keyword
    private void searchMainHelp(String opt, String keyword, List<Key> list) {
        // A tree without MAINHELP.HLP, or one that cannot be opened, contributes nothing and
        // raises no message.
        String fn = M.io.name("HLP", "MAINHELP", "HLP", opt);
        TextFile tf = new TextFile(M, fn);
        if (!tf.find(-1)) {
            return;
        }
        if (!tf.open(32)) {
            return;
        }
        String filename = null;
        String text;
        // A ~File line starts a section whose label names a help file, and ENTRY lines after it
        // take that file name. Matching is a substring test on the upper-cased label, so keyword
        // FFT matches both FFT and FFTS.
        while ((text = tf.read()) != null) {
            Key key = parseKey(text);
            if (key == null) {
                continue;
            }
            if (key.type.equals("FILE")) {
                filename = key.label;
                // A ~File match is explored by reopening MAINHELP.HLP and finding that section,
                // hence the file MAINHELP.
                key.file = "MAINHELP";
                key.opt = opt;
                if (key.label.indexOf(keyword) >= 0) {
                    // Only one MAINHELP key is kept across all trees: once any listed key has file
                    // MAINHELP, further ~File matches are skipped.
                    int iDupMain = mainHelpInList(list);
                    if (iDupMain >= 0) { //Skip if MAINHELP is already listed

                        continue;
                    }
                    list.add(key);
                }
            } else if (key.type.equals("ENTRY")) {
                key.file = filename;
                key.opt = opt;
                if (key.label.indexOf(keyword) >= 0) {
                    // Entries under the ~File MAINHELP section are dropped once a MAINHELP key is
                    // already listed; entries from other sections are always added.
                    if (!key.file.equals("MAINHELP") || mainHelpInList(list) < 0) {
                        list.add(key);
                    }
                }
            }
        }
        tf.close();
    }

    //Is MAINHELP in list?
    private int mainHelpInList(List<Key> list) {
        // Returns the index of the first key whose file is MAINHELP, or -1; explain keys have a
        // null file and are passed over.
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            Key key = list.get(i);
            if (key.file != null && key.file.equals("MAINHELP")) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Prints one numbered line per candidate through M.more, between the two calls that bracket
     * the loop; the number shown is what the prompt in doLegacySearch accepts.
     */
    private void listEntries(List<Key> list) {
        M.more(1);
        for (int i = 0; i < list.size(); i++) {
            Key key = list.get(i);
            String type = "Help Item  ";
            if (key.type.equals("FILE")) {
                type = "Help File  ";
            }
            if (key.type.equals("EXPLAIN")) {
                type = "Explain On ";
            }
            String file = key.file == null ? "" : " file=" + key.file;
            String index = " " + i + ") ";
            // Pads single-digit indices with an extra space so " 3) " becomes "  3) " and lines up
            // with " 12) ".
            if (i < 10) {
                index = " " + index;
            }
            M.more(index + type + key.label + "   in" + file + " opt=" + key.opt);
        }
        M.more(9);
    }

    /**
     * Shows the tree's explain file for the command line by line, stopping at the end of the file
     * or when M.more() returns false; an explain file that cannot be opened is skipped without a
     * message.
     */
    private void doExplainFileEntry(String name, String opt) {
        String fname = M.io.name("EXP", name, "EXP", opt);
        TextFile tf = new TextFile(M, fname);
        if (!tf.open(32)) {
            return;
        }
        M.more(1);
        String text;
        while (M.more() && (text = tf.read()) != null) {
            M.more(text);
        }
        M.more(9);
        tf.close();
    }

    // Display a help entry on the terminal and let the user explore its items.
    private int doHelpTreeEntry(String filename, String keyword, String opt) {
        String text = null;
        String infname = filename;
        ArrayList<Key> list = new ArrayList(16); // search list
        //Construct full name for HLP file
        String fname;
        if (filename.equals("DOCUMENTS")) {
            fname = M.io.name("HLP", keyword, "DOC", opt);
            if (!M.io.find(fname)) {
                fname = M.io.name("DOCS", keyword, "DOC", opt);
            }
        } else if (filename.equals("INCLUDES")) {
            fname = M.io.name("INC", keyword, "INC", opt);
        } else {
            fname = M.io.name("HLP", filename, "HLP", opt);
        }
        TextFile tf = new TextFile(M, fname);
        if (!tf.open(33)) {
            M.warning("HELP: Could not find " + tf.getName());
            return 0;
        }
        //Find the right help item in the file and read until end of section.
        if (keyword.equals("")) {
            text = tf.read();
        } else if (filename.equals("INCLUDES")) {
            text = "Include File: " + fname;
        } else {
            if (!filename.equals("DOCUMENTS")) {
                while ((text = tf.read()) != null) {
                    Key key = parseKey(text);
                    if (key == null) {
                        continue;
                    }
                    // Only when reading MAINHELP.HLP do ~File lines count; filename is then
                    // switched to the section's help file so ENTRY keys collected below point at
                    // it, while infname keeps the name that was passed in.
                    if (key.type.equals("FILE") && infname.equals("MAINHELP")) {
                        filename = key.label;
                        if (key.label.indexOf(keyword) >= 0) {
                            text = "Help Category: " + opt + "_" + key.label;
                            break;
                        }
                    } else if (key.type.equals("SECTION") || key.type.equals("FUNCTION")) {
                        if (key.label.indexOf(keyword) >= 0) {
                            text = "Help Entry: " + opt + "_" + filename + "_" + key.label;
                            break;
                        }
                    }
                }
            } else {
                text = "Document File: " + fname;
            }
        }
        // text is null when the scan reached the end of the file without a matching section.
        if (text == null) {
            M.error("Help Format Err: Section " + keyword + " not found in " + infname);
        }
        M.more(1);
        M.more(text);      //Page header
        // Shows the section until the next key that is neither ENTRY nor INCLUDE, or until
        // M.more() returns false. ENTRY lines are shown and collected with the current file; an
        // INCLUDE line first shows the named HLP file from its start by recursion, then the line
        // itself is printed.
        while (M.more() && (text = tf.read()) != null) {
            Key key = parseKey(text);
            if (key != null) {
                if (key.type.equals("ENTRY")) {
                    key.file = filename;
                    list.add(key);
                } else if (key.type.equals("INCLUDE")) {
                    this.doHelpTreeEntry(key.file, "", opt);
                } else {
                    break;  //Done with this section of HELP file
                }
            }
            M.more(text);
        }
        M.more(9);
        if (list.size() > 0) {
            // Asked only when entries were collected. Otherwise text still holds either null at
            // end of file or the key line that ended the section; either way the loop below has no
            // entries, so 0 is returned.
            text = M.terminal.getInput("Item in " + keyword + " to explore ?: ", "");
            text = text.toUpperCase();
        }
        tf.close();
        if (text == null || text.length() == 0) {
            return 0;                  //Nothing to explore, return one level
        }
        //Look for key words matching item entered.  Explore each entry found.
        int stat = 0;
        // Each entry whose label contains the upper-cased reply is offered in turn; an empty
        // answer or Y explores it, N skips it and Q returns -1 at once. A -1 from a nested level
        // is stored in stat and the loop goes on to the next match.
        for (Key key : list) {
            if (key.label.indexOf(text) >= 0) {  //Explore this item
                String ans = M.terminal.getInput("Explore " + key.label + " in " + opt + "_" + key.file
                        + " [Y]/N/Q ?: ", "");
                ans = ans.toUpperCase();    //Ask if we should explore
                if (ans.startsWith("N")) {
                    continue;
                } else if (ans.startsWith("Q")) {
                    return -1;       //Quit
                }
                stat = this.doHelpTreeEntry(key.file, key.label, opt);
            }
        }
        return stat;
    }

    // Parse a line of text from the help file.
    private Key parseKey(String text) {
        text = text.replaceAll("\\s+", " "); //Filter multiple blanks in text

        int i = 0;
        int len = text.length();
        int j;
        for (; i < len; i++) {
            if (text.charAt(i) > ' ') {
                break;
            }
        }
        if (i == len) {
            return null;
        }
        Key key = null;
        if (text.charAt(i) == '~') {         //Break out the key type
            key = new Key();
            i++;
            int j2 = i;
            for (; i < len; i++) {
                if (text.charAt(i) <= ' ') {
                    break;
                }
            }
            key.type = text.substring(j2, i).toUpperCase();
            for (; i < len; i++) {
                if (text.charAt(i) != ' ') {
                    break;
                }
            }
            for (j = i; j < len; j++) {
                if (text.charAt(j) == ' ') {
                    break;
                }
            }
            if (key.type.equals("INCLUDE")) {
                // INCLUDE keeps the token's original case in file for opening, while label is
                // upper-cased like every other key.
                key.file = text.substring(i, j); //For INCLUDE file token is needed
            }
            key.label = text.substring(i, j).toUpperCase(); //Break out key
            for (; j < len; j++) {
                if (text.charAt(j) != ' ' && text.charAt(j) != '-') {
                    break;
                }
            }
            // text is empty when nothing follows the label and its separators.
            key.text = j < len ? text.substring(j) : "";
            if (key.type.trim().length() == 0) {
                key = null;
            }
        } else if ((i = text.indexOf('-')) > 0) {
            key = new Key();
            key.type = "ENTRY";
            key.label = text.substring(0, i).trim().toUpperCase();
            for (j = 0; j < key.label.length(); j++) { //Make sure there are no blanks in label
                if (key.label.charAt(j) <= ' ') {
                    return null;  //If there are, then ignore line
                }
            }
            key.text = text.substring(i + 1).trim();
        }
        return key;
    }

    //Key information for MAINHELP.HLP file or explain file.
    private static class Key {

        String type;
        String file;
        String label;
        String text;
        String opt;

        public String toString() {
            return "Key: type=" + type + " file=" + file + " label=" + label
                    + " text=" + text + " opt=" + opt;
        }
    } //End of key

    //Build MAINHELP.HLP file based on MAINHELP.CNF file
    // Returns 0=OK -1=Error
    private int buildMainHelp(String opt) {
        String path = M.io.name("HLP", "", "", opt);
        ArrayList<Key> list = new ArrayList(16);   //Tree of help files

        fmhs = new TextFile(M, path + "mainhelp.hlp");
        fcnf = new TextFile(M, path + "mainhelp.cnf");
        if (fcnf.find(-1)) {         //Build MAINHELP.HLP from MAINHELP.CNF
            M.info("File mainhelp.cnf found, generating mainhelp.hlp for " + opt);
            if (!fcnf.open(33)) {
                return -1;
            }
            if (!fmhs.open(34)) {
                return -1;
            }
            // Entries after this line are read as belonging to MAINHELP by searchMainHelp, and
            // buildMainHelpFiles skips this line when it renders the file.
            fmhs.writeln("~File MAINHELP");     //Top file item ~file MAINHELP
            String text;
            while ((text = fcnf.read()) != null) {
                fmhs.writeln(text);        //Just copy file names
                Key key = parseKey(text);
                if (key == null) {
                    continue;
                }
                list.add(key);
            }
            //--- Write sections in MAINHELP.HLP file
            for (Key key : list) {
                // Sections are appended in configuration order, each read from the help file named
                // by the key's label.
                buildMainHelpFile(opt, key.label);
            }
        } else if (fmhs.find(-1)) {     //Use the existing MAINHELP.HLP
            M.info("File mainhelp.cnf not found, using mainhelp.hlp for " + opt);
        } else {
            M.info("No mainhelp.cnf or mainhelp.hlp found for " + opt);
        }
        fmhs.close();
        fcnf.close();
        return 0;
    }

    /**
     * Appends one help file's summary to fmhs under a ~File line: its header text, plus one "
     * LABEL - text" line per ~Section or ~Function. Header lines are the plain lines before the
     * first key and after a ~Main line; any other key, including a dash-form line, ends header
     * copying.
     */
    private int buildMainHelpFile(String opt, String name) {
        boolean header = true;
        boolean needOneLiner = false;
        String fn = M.io.name("HLP", name, "HLP", opt);
        TextFile tf = new TextFile(M, fn);
        if (!tf.open(32)) {
            return -1;
        }
        tf.setIncludeString("~Include");
        fmhs.writeln("~File " + name);
        fmhs.writeln("");
        String text;
        while ((text = tf.read()) != null) {
            Key key = parseKey(text);   //Parse line of text
            if (key == null) {
                // A section without its own text gets its one-liner from the first following line
                // that is non-empty and does not start with a space, cut at the first ". ":
                // "Computes a sum. Uses X." gives "  ADD - Computes a sum".
                if (needOneLiner) {
                    if (text.length() > 0 && text.charAt(0) != ' ') {
                        int i = text.indexOf(". ");
                        if (i > 0) {
                            text = text.substring(0, i);
                        }
                        fmhs.writeln(text);    //Write one-liner

                        needOneLiner = false;
                    }
                }
            } else if (key.type.equals("MAIN")) {
                header = true;
                text = null;
            } else if (key.type.equals("SECTION") || key.type.equals("FUNCTION")) {
                // A previous section that never found its one-liner is finished with "unknown"
                // before the next one starts.
                if (needOneLiner) {
                    fmhs.writeln("unknown");
                }
                needOneLiner = key.text.length() == 0;
                if (needOneLiner) {
                    fmhs.write("  " + key.label + " - ");
                } else {
                    fmhs.writeln("  " + key.label + " - " + key.text);
                }
                header = false;
            } else {
                header = false;
            }
            if (header && text != null) {
                fmhs.writeln(text);        //Write header lines
            }
        }
        // This blank line also ends a pending "LABEL - " line when the file ends before a
        // one-liner appears.
        fmhs.writeln("");
        tf.close();
        return 0;
    }

    //Build HELP files per option tree.  Works with MAINHELP.HLP
    private int buildHelp(String opt) {
        M.info("Building Help/Explain/Documents for " + opt);
        String path = M.io.name("HLP", "", "", opt);
        String optLC = opt.toLowerCase();
        ArrayList<Key> list = new ArrayList(16);   //Tree of help files

        fmhs = new TextFile(M, path + "mainhelp.hlp");
        if (fmhs.find(-1)) {
            if (!fmhs.open(33)) {
                return -1;
            }
        }

        //--- Build the option tree index page

        String target = optLC + "_tree_index";
        // The tree index page shows the version text, the fixed CONCEPTS, COMMANDS and DOCUMENTS
        // links, and links to library JavaDocs, release notes and a home page when those exist.
        fall = getHelpFile(target);
        writeHTMLHeader(fall, opt + " Top Help", opt + " Option Tree", null);
        //Is there a version file to be displayed
        TextFile fver = new TextFile(M, M.io.name(".", "version", "txt", opt));
        if (fver.open(33)) {
            fall.writeln("<p align='center'>");
            String text;
            while ((text = fver.read()) != null) {
                if (!text.startsWith("#")) {
                    // Lines starting with '#' are skipped. Double blanks become " &nbsp;" so
                    // column spacing survives in HTML.
                    fall.writeln("  <code>" + text.replaceAll("  ", " &nbsp;") + "</code><br>");
                }
            }
            fall.writeln("</p>");
            fall.writeln("");
            fver.close();
        }
        //What files of info needed to be written
        writeHTMLTableHeader(fall);
        // These three links are written whether or not the tree has any concepts, commands or
        // documents.
        writeHTMLBullet(fall, "CONCEPTS", optLC + "_hlp_all.html", "Operational Concepts - Help Tree");
        writeHTMLBullet(fall, "COMMANDS", optLC + "_exp_all.html", "Configured Commands - Explain Tree");
        writeHTMLBullet(fall, "DOCUMENTS", optLC + "_doc_all.html", "Supporting Documents - Docs Tree");
        String apiDir = "../api/nxm/" + optLC;
        // The check resolves the JavaDoc package directory relative to jhdir, so a link is written
        // only when that package's pages were generated next to the help output.
        if (CoreIO.fexists(jhdir + "../api/nxm/" + optLC + "/lib", true)) {
            writeHTMLBullet(fall, "LIBRARIES", apiDir + "/lib/package-summary.html", "Libraries for Basic Functions");
        }
        if (CoreIO.fexists(jhdir + "../api/nxm/" + optLC + "/libg", true)) {
            writeHTMLBullet(fall, "GRAPHICS", apiDir + "/libg/package-summary.html", "Libraries for Graphics Functions");
        }
        if (CoreIO.fexists(jhdir + "../api/nxm/" + optLC + "/libm", true)) {
            writeHTMLBullet(fall, "MATH", apiDir + "/libm/package-summary.html", "Libraries for Mathematical Functions");
        }
        if (CoreIO.fexists(jhdir + "../api/nxm/" + optLC + "/lib", true)) {
            writeHTMLBullet(fall, "LIBRARIES", apiDir + "/lib/package-summary.html", "Libraries for Basic Functions");
        }
        if (M.io.fexists(M.io.name("hlp", "release", "hlp", opt))) {
            writeHTMLBullet(fall, "RELEASE", optLC + "_hlp_release.html", "Release Notes for Current Version");
        }
        //A local option tree can have a local home page for root
        String homepage = M.io.name("docs", "index", "html", opt);
        if (M.io.fexists(homepage)) {
            homepage = "../../nxm/" + optLC + "/docs/index.html";
        } else {
            homepage = "";
        }

        homepage = MA.getCS("/HOMEPAGE", homepage);
        if (homepage.length() > 0) {
            writeHTMLBullet(fall, "HOMEPAGE", homepage, "Option Tree Home Page");
        }
        writeHTMLTableFooter(fall);

        //copyright and license files
        int ok = 0;
        TextFile fin = new TextFile(M, M.io.name(".", "copyright", "txt", opt));
        TextFile fout = new TextFile(M, jhdir + optLC + "_copyright.txt");
        if (fin.find(-1)) {
            ok += fin.copy(fout);
        }
        fin = new TextFile(M, M.io.name(".", "license", "txt", opt));
        fout = new TextFile(M, jhdir + optLC + "_license.txt");
        if (fin.find(-1)) {
            ok += fin.copy(fout);
        }
        if (ok > 0) {
            fall.writeln("<br><div style=\"text-align:center;\"><a href='" + optLC + "_copyright.txt'>Copyright</a>");
            fall.writeln(" / <a href='" + optLC + "_license.txt'>License</a></div>");
        }
        writeHTMLFooter(fall);
        fall.close();

        //--- Build HLP files by merging MAINHELP.HLP and HLP/*.HLP file.
        //    We re-write the MAINHELP files, but with link syntax and
        //    display it.

        buildMainHelpFiles(opt, list);

        //--- Now do the concepts index (and it's links).

        target = optLC + "_hlp_all";
        // list was filled by buildMainHelpFiles with the entries of the top MAINHELP section; each
        // one becomes a row here and a set of pages from buildHelpFile, so that call has to run
        // first.
        fall = getHelpFile(target);
        writeHTMLHeader(fall, "All Concepts", opt + " Concept Index", null);
        writeHTMLTableHeader(fall);
        for (Key key : list) {
            buildHelpFile(opt, key);
        }
        writeHTMLTableFooter(fall);
        writeHTMLFooter(fall);
        fall.close();

        //--- And the commands index (and it's links).

        target = optLC + "_exp_all";
        fall = getHelpFile(target);
        writeHTMLHeader(fall, "All Commands", opt + " Command Index", null);
        writeHTMLTableHeader(fall);
        writeHTMLCommandTableTitle(fall);
        // Every dictionary command is offered; buildExplainFile returns early for commands of
        // other trees, so each tree's index shows only its own.
        for (int i = 0; i < M.dictionary.size; i++) {
            Parser command = new Parser(M.dictionary.get(i));
            buildExplainFile(opt, command);
        }
        writeHTMLTableFooter(fall);
        writeHTMLFooter(fall);
        fall.close();

        //--- And the documents index

        target = optLC + "_doc_all";
        fall = getHelpFile(target);
        writeHTMLHeader(fall, "All Documents", opt + " Document Index", null);
        writeHTMLTableHeader(fall);

        // Documents come from two places: DOC files in the HLP area and every file in the DOCS
        // area, each list sorted ignoring case. lpath is a link prefix relative to the help
        // directory, or null when that directory is absent beside the output, in which case
        // buildDocumentFile links the full file name.
        path = M.io.name("HLP", "", "", opt);
        String[] files = M.io.listFiles(path, "*", "doc");
        String lpath = "../../nxm/" + optLC + "/hlp";
        if (!CoreIO.fexists(jhdir + lpath, true)) {
            lpath = null;
        }
        if (files != null) {
            writeHTMLBullet(fall, "|-- hlp/", lpath, "files under HLP area");
            Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
            for (String file : files) {
                buildDocumentFile(opt, path, file, lpath);
            }
        }
        path = M.io.name("DOCS", "", "", opt);
        files = M.io.listFiles(path, "*", "*");
        lpath = "../../nxm/" + optLC + "/docs";
        if (!CoreIO.fexists(jhdir + lpath, true)) {
            lpath = null;
        }
        if (files != null) {
            writeHTMLBullet(fall, "|-- docs/", lpath, "files under DOCS area");
            Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
            for (String file : files) {
                buildDocumentFile(opt, path, file, lpath);
            }
        }

        writeHTMLTableFooter(fall);
        writeHTMLFooter(fall);
        fall.close();

        fmhs.close();

        return 0;
    }

    //Build MAINHELP HLP files
    private int buildMainHelpFiles(String opt, List<Key> list) {
        String path = M.io.name("HLP", "MAINHELP", "HLP", opt);
        fmhs = new TextFile(M, path);
        if (!fmhs.find(-1)) {
            return 0;        //If no MAINHELP, then nothing to do
        }
        if (!fmhs.open(32)) {
            return -1;
        }

        String optLC = opt.toLowerCase();

        //--------- Build MAINHELP.HTM and index to links

        String target = optLC + "_hlp_main";
        TextFile fhtm = getHelpFile(target);
        writeHTMLHeader(fhtm, null, "Help: " + opt + "_MAIN", null);
        fhtm.writeln("<pre>");
        String section = null;
        fmhs.read();                       //Skip over the MAINHELP line
        String text;
        while ((text = fmhs.read()) != null) {
            Key key = parseKey(text);
            if (key == null) {
                //If not a key, then it is just text
                fhtm.writeln(textToHtml(text, opt, "HLP"));
            } else if (key.type.equals("FILE")) {
                section = key.label;
                fhtm.writeln("</pre>");
                writeHTMLFooter(fhtm);
                fhtm.close();
                target = optLC + "_hlp_" + key.label.toLowerCase();
                fhtm = getHelpFile(target);
                writeHTMLHeader(fhtm, null, "Help: " + opt + "_" + key.label, key.text);
                fhtm.writeln("<pre>");
            } else if (key.type.equals("ENTRY")) {
                // Only top-section entries go into list, and they link to <opt>_hlp_<label>.html,
                // the page opened for the ~File of the same name; entries in later sections link
                // to <section page>_<label>.html, the page buildHelpFile writes for that ~Section.
                if (section == null) {
                    list.add(key);
                }      //Save only entries of the top MAINHELP section

                String starget = (section == null ? optLC + "_hlp" : target) + "_" + key.label.toLowerCase();
                writeHTMLBullet(fhtm, key.label, starget + ".html", key.text);
            }
        }

        fhtm.writeln("</pre>");
        writeHTMLFooter(fhtm);
        fhtm.close();
        fmhs.close();
        return 0;
    }

    //Build HELP file http
    private int buildHelpFile(String opt, Key key) {
        String starget = "";
        boolean section = false;
        String name = key.label;        //Get name of MAINHELP.HLP item

        String optLC = opt.toLowerCase();

        String fn = M.io.name("HLP", name, "HLP", opt);
        TextFile tf = new TextFile(M, fn);
        if (!tf.open(32)) {
            return -1;        //If there is no HELP item
        }

        tf.setIncludeString("~Include");

        //--------- Create pointer to HELP item
        String target = optLC + "_hlp_" + name.toLowerCase();
        writeHTMLBullet(fall, name, target + ".html", key.text);
        //--------- Write HELP file using merge of subtopics
        TextFile fhtm = getHelpFile(target, false);
        String text;
        while ((text = tf.read()) != null) {
            key = parseKey(text);
            if (key == null || key.type.equals("ENTRY")) {
            } else if (key.type.equals("END")) {
                text = null;
            } else if (key.type.equals("COMMENT")) {
                text = null;
            } else if (key.type.equals("FILE")) {
                text = ""; //Skip line

            } else if (key.type.equals("MAIN")) {
                if (section) {
                    buildHelpFileCloseSection(fhtm, null);
                }
                section = false;
            } else if (key.type.equals("SUBSECTION")) {
                fhtm.writeln("<a id=\"" + key.label + "\">");
                text = key.label + key.text;
            } else {
                if (section) {
                    buildHelpFileCloseSection(fhtm, null);
                }
                starget = target + "_" + key.label.toLowerCase();
                fhtm = getHelpFile(starget);   //Create sub-item file
                //If HELP file does not contain text string, then
                //try and get text string from MAINHELP
                if (key.text.length() == 0) {
                    key.text = getHelpKeyText(opt, name, key.label);
                }
                writeHTMLHeader(fhtm, null, "Help: " + opt + "_" + name + "_" + key.label, key.text);
                fhtm.writeln("<pre>");
                // A ~Function line is kept on the page without its tilde; a ~Section line itself
                // is not shown.
                if (key.type.equals("FUNCTION")) {
                    text = text.substring(1);
                } //Skip leading ~
                else {
                    text = null;
                }
                section = true;
            }
            if (section) {
                if (text != null) {
                    fhtm.writeln(textToHtml(text, opt, "HLP"));
                }
            }
        }
        if (section) {
            buildHelpFileCloseSection(fhtm, null);
        }

        tf.close();

        return 0;
    }

    private void buildHelpFileCloseSection(TextFile fhtm, TextFile ftoc) {
        fhtm.writeln("</pre>");   //Close previous subsection
        writeHTMLFooter(fhtm);
        fhtm.close();
    }

    //Build an EXPLAIN file.
    private int buildExplainFile(String opt, Parser command) {
        // Dictionary entries carry the name as NAME;OPT, with anything from ':' on ignored, and
        // the support code is the first character of field 2; e.g. "ADD;SYS" gives option SYS and
        // name ADD, and a command of another tree returns 0 at once.
        String name = command.get(1);
        char support = command.get(2).charAt(0);
        int lname = name.indexOf(';');
        int lendName = name.indexOf(':');
        if (lendName < 0) {
            lendName = name.length();
        }
        String option = name.substring(lname + 1, lendName);
        if (!option.equals(opt)) {
            return 0;
        }
        name = name.substring(0, lname);
        // A command without a readable explain file gets neither a page nor a row.
        TextFile fexp = new TextFile(M, M.io.name("EXP", name, "exp", opt));
        if (!fexp.open(33)) {
            return 0;
        }

        fexp.setIncludeString("~Include");

        String optLC = opt.toLowerCase();
        String nameLC = name.toLowerCase();
        String target = optLC + "_exp_" + nameLC;
        TextFile fhtm = getHelpFile(target);
        ArrayList<String> fileText = new ArrayList();
        String text;
        while ((text = fexp.read()) != null) {
            fileText.add(text);
        }
        // The summary is the first line's key text plus each following line indented at least as
        // far as the label is long, stopping at the first line that is not, or that starts with <
        // or [. It is then capitalised and given a final period: "adds two vectors" becomes "Adds
        // two vectors.".
        Key key = null;
        try {
            key = parseKey(fileText.get(0));

            // add the rest of the summary
            String leadingSpace = StringUtil.padRight("", key.label.length());

            for (int i = 1; i < fileText.size(); i++) {
                String txt = fileText.get(i);
                // if the line starts with the same amount of spaces then add it
                if (txt.startsWith(leadingSpace) && !txt.trim().startsWith("<") && !txt.trim().startsWith("[")) {
                    key.text += (" " + txt.trim());
                } else {
                    break;
                }
            }

            key.text = key.text.trim();
            if (key.text.length() > 1) {
                key.text = key.text.substring(0, 1).toUpperCase() + key.text.substring(1) + (key.text.endsWith(".") ? "" : ".");
            }
        } catch (Exception ex) {
            M.warning("Unable to build html from explain file for " + name + " command");
        }

        String fileTextString = "Unknown - invalid or missing explain file";
        if (key != null) {
            fileTextString = key.text;
        }
        writeHTMLHeader(fhtm, "Command Help -" + name, name, fileTextString);
        fhtm.writeln("<pre>");
        for (String str : fileText) {
            fhtm.writeln(textToHtml(str, opt, "EXP"));
        }

        // Try to find the source code file relative to the docs directory
        String srcCodeName = null;
        String testMacroName = "test_" + nameLC;
        String className = null;
        String area = null;
        boolean noTest = false;
        switch (support) {
            case 'H':
                area = "host";
                srcCodeName = nameLC + ".for";
                break;
            case 'I':
                area = "intr";
                className = name.charAt(0) + nameLC.substring(1);
                break;
            case 'M':
                area = "mcr";
                srcCodeName = nameLC + ".mm";
                break;
            case 'P':
                area = "prim";
                className = nameLC;
                break;
            default:
                area = "prim";
                className = nameLC;
        }
        // Check the test config for this command
        TextFile configFile = new TextFile(M, "nxm." + opt + ".test.test_config.tbl");
        Table configTbl;
        String testConfig = null;
        String optOfTestMacro = opt;
        if (configFile.exists()) {
            configTbl = new Table(configFile);
            testConfig = configTbl.getS(name);
        }
        if (testConfig != null) {
            if (testConfig.equals("NOTEST")) {
                noTest = true;
            } else if (testConfig.equals("WEB") || testConfig.equals("BROKEN")) {
                // do nothing
            } else {
                // get the macro name of the test listed in test_config.tbl
                testMacroName = "test_" + testConfig.toLowerCase();
                // if it contains an option tree then remove it from the macro name.
                int iSemicolon = testMacroName.lastIndexOf(';');
                if (iSemicolon > 0) {
                    int optIndex = iSemicolon + 1;
                    if (testMacroName.length() > optIndex) {
                        optOfTestMacro = testMacroName.substring(optIndex);
                    }
                    testMacroName = testMacroName.substring(0, iSemicolon);
                }
            }
        }

        if (className != null) {
            srcCodeName = className + ".java";
        }
        // Links are made relative to the help directory, so the command index can point into the
        // source, test and JavaDoc trees.
        String srcPath = relativeToDocDir(OptionTree.getOptPath(opt, area), srcCodeName);
        String testPath = OptionTree.getOptPath(optOfTestMacro, "test");
        String relativeToTestPath = relativeToDocDir(testPath, testMacroName + ".mm");
        String expPath = opt.toLowerCase() + "_exp_" + name.toLowerCase() + ".html";

        String docPath = null;
        if (className != null) {
            String dir = getJavadocDir(opt) + File.separator + "nxm" + File.separator + opt.toLowerCase() + File.separator + area;
            srcCodeName = className + ".java";
            docPath = relativeToDocDir(dir, className + ".html");
        }
        // The test link is kept only when the macro file exists; for NOTEST the column shows n/a
        // regardless.
        if (noTest || M.io.exists(testPath + testMacroName + ".mm")) {
            // do nothing
        } else {
            relativeToTestPath = null;
        }

        fhtm.writeln("</pre>");
        writeHTMLFooter(fhtm);

        // Row columns match writeHTMLCommandTableTitle: name, summary, support code, JavaDoc (the
        // explain page itself when the command is not a Java class), source and test macro.
        fall.writeln("<tr>");
        fall.writeln("  <td><a href='" + expPath + "'>" + name + "</a></td>");
        fall.writeln("  <td>" + fileTextString + "</td>");
        fall.writeln("  <td align='center'>" + support + "</td>");
        if (docPath != null) {
            fall.writeln("  <td align='center'><a href='" + docPath + "'>doc</a></td>");
        } else {
            fall.writeln("  <td align='center'><a href='" + expPath + "'>doc</a></td>");
        }
        fall.writeln("  <td align='center'><a href='" + srcPath + "'>src</a></td>");
        if (noTest) {
            fall.writeln("  <td align='center'>n/a</td>");
        } else if (relativeToTestPath != null) {
            fall.writeln("  <td align='center'><a href='" + relativeToTestPath + "'>" + testMacroName + "</a></td>");
        } else {
            fall.writeln("  <td align='center'><i>missing</i></td>");
        }
        fall.writeln("</tr>");

        fhtm.close();
        fexp.close();

        return 0;
    }

    /* Returns the relative path given a fully qualified destination directory and a relative file name. */
    private String relativeToDocDir(String destDir, String fname) {

        // Builds a link from the directory path leading from the help directory to destDir, with
        // separators switched to '/', and the file name appended. It measures from getHelpDir,
        // which is based on HELP_PATH, not from jhdir.
        File dest = new File(destDir);
        File docDir = new File(getHelpDir());
        String dir = FileUtil.getRelativeDir(docDir, dest);
        dir = dir.replace(File.separatorChar, '/');
        return dir + fname;
    }

    //Build DOCUMENT file http.
    private int buildDocumentFile(String opt, String path, String dfname,
            String lpath) {
        // Writes one bullet named root.ext, linking through lpath when given and otherwise to the
        // file's full name; the return value is always 0.
        FileName fn = new FileName(path + dfname, true);
        String name = fn.getRoot() + "." + fn.getExt();
        String url = fn.getFullName();
        if (lpath != null) {
            url = lpath + "/" + name;
        }
        writeHTMLBullet(fall, name, url, "document file");
        return 0;
    }

    //Find help item, return target id in format <opt_region_file_item>
    //Use 'sys_hlp_help_notfound' as the default target
    private String getHelpTarget(String name) {
        // Scans MAINHELP.HLP of every tree in OPT.PATH from last to first, and each matching ~File
        // or entry label overwrites the result, so a match in an earlier tree of the path, or
        // later in a file, wins. A ~File match gives <opt>_hlp_<label> and an entry under ~File X
        // gives <opt>_hlp_X_<label>, e.g. SYS_hlp_PRIMITIVES_FFT; lower-casing is left to the
        // caller.
        String retValue = "sys_hlp_help_notfound";
        String section = null;
        String path = (String) M.results.get("OPT.PATH");
        String[] opts = StringUtil.cleanSplit(path, ",");
        for (int i = opts.length - 1; i >= 0; i--) {
            String opt = opts[i];       //Start at the top of list
            String fn = M.io.name("HLP", "MAINHELP", "HLP", opt);
            TextFile tf = new TextFile(M, fn);
            if (!tf.find(-1)) {
                continue;
            }
            if (!tf.open(32)) {
                continue;
            }
            String text;
            while ((text = tf.read()) != null) {
                Key key = parseKey(text);
                if (key == null) {
                    continue;
                }
                if (key.type.equals("FILE")) {
                    section = key.label;
                    if (name.equalsIgnoreCase(key.label)) {
                        retValue = opt + "_hlp_" + section;
                    }
                } else if (key.type.equals("ENTRY")) {
                    if (name.equalsIgnoreCase(key.label)) {
                        retValue = opt + "_hlp_" + section + "_" + key.label;
                    }
                }
            }
            tf.close();
        }
        return retValue;
    }

    //Lookup key text in MAINHELP.HLP
    private String getHelpKeyText(String opt, String file, String name) {
        // Returns the text of the entry named name inside the ~File section named file, both
        // compared ignoring case. The fallbacks "noMainHelp" and "unknown" end up as the page
        // subtitle in buildHelpFile.
        boolean section = false;
        String fn = M.io.name("HLP", "MAINHELP", "HLP", opt);
        TextFile tf = new TextFile(M, fn);
        if (!tf.open(32)) {
            return "noMainHelp";
        }
        String text;
        while ((text = tf.read()) != null) {
            Key key = parseKey(text);
            if (key == null) {
                continue;
            }
            if (key.type.equals("FILE")) {
                section = file.equalsIgnoreCase(key.label);
            } else if (key.type.equals("ENTRY")) {
                if (section && name.equalsIgnoreCase(key.label)) {
                    return key.text;
                }
            }
        }
        tf.close();
        return "unknown";
    }

    /**
     * Build Master Help index.
     */
    private int buildMasterIndex() {
        // Writes index.html in jhdir with one row per known tree pointing at that tree's index
        // page, then a fixed table of general documents. The tree list comes from Shell rather
        // than opts, so trees not built in this run are still linked.
        String[] options = Shell.getKnownOptionTrees();
        fall = getHelpFile("index");
        writeHTMLHeader(fall, null, "NeXtMidas Master Help Index", "Configured Option Trees");
        fall.writeln("<div style=\"text-align:center;\"><a href='../search.html' target='_top'>Show Search Frame</a> &nbsp;         <a href='index.html' target='_top'>Hide Search Frame</a></div>");
        writeHTMLTableHeader(fall);

        for (String opt : options) {
            String fileName = opt.toLowerCase() + "_tree_index.html";
            writeHTMLBullet(fall, opt, fileName, "The " + opt + " option tree");
        }
        writeHTMLTableFooter(fall);

        // The last version component is replaced by X: "4.1.4" gives "4.1.X", so the link becomes
        // ReleaseNotes_4_1_X.html.
        String verClass = "4.1.4".substring(0, "4.1.4".lastIndexOf('.') + 1) + "X";
        String releaseFile = "ReleaseNotes_" + verClass.replace('.', '_') + ".html";
        String releaseName = "Release Notes " + verClass;

        fall.writeln("<h3 align='center'>General NeXtMidas Documentation</h3>");
        fall.writeln("<table border='1' cellpadding='2' cellspacing='0' style=\"margin-left:auto;margin-right:auto;\">");
        fall.writeln("  <tr>");
        fall.writeln("    <td><a href='../../nxm/sys/docs/" + releaseFile + "'>RN</a></td>");
        fall.writeln("    <td>" + releaseName + "</td>");
        fall.writeln("  </tr>");
        fall.writeln("  <tr>");
        fall.writeln("    <td><a href='../api/index.html'>API</a></td>");
        fall.writeln("    <td>Source Code Documentation</td>");
        fall.writeln("  </tr>");
        fall.writeln("  <tr>");
        fall.writeln("    <td><a href='../usersguide/index.html'>USER GUIDE</a></td>");
        fall.writeln("    <td><i>NeXtMidas User's Guide</i></td>");
        fall.writeln("  </tr>");
        fall.writeln("  <tr>");
        fall.writeln("    <td><a href='../training/index.html'>TRAINING</a></td>");
        fall.writeln("    <td><i>NeXtMidas Training Class</i></td>");
        fall.writeln("  </tr>");
        fall.writeln("  <tr>");
        fall.writeln("    <td><a href='../../nxm/sys/docs/InstallationGuide.html'>INSTALL</a></td>");
        fall.writeln("    <td><i>NeXtMidas Installation Guide</i></td>");
        fall.writeln("  </tr>");
        fall.writeln("</table>");

        writeHTMLFooter(fall);
        fall.close();
        return 0;
    }

    //Get HELP file and optionally open it for writing.
    private TextFile getHelpFile(String targetName, boolean open) {
        // Pages are named jhdir + target + ".html", so jhdir must already be set; an unopened file
        // is returned when open is false.
        TextFile tf = new TextFile(M, jhdir + targetName + ".html");
        if (open) {
            tf.open(12290);
        }
        return tf;
    }

    //Get HELP file and open it.
    private TextFile getHelpFile(String target) {
        return getHelpFile(target, true);
    }

    private String textToHtml(String text, String opt, String area) {
        // Escapes the text for HTML, then links its See references. If either step throws, a
        // warning is printed and the text is returned as far as it got, escaped or not.
        try {
            text = StringUtil.toHTML(text);
            text = translateSeeAlso(text, opt, area);
        } catch (Exception e) {
            //it's text that can't be parsed for reference links.
            M.warning("Help.textToHtml - Cannot translate the following text: " + text);
            if (debug) {
                M.warning(e);
            }
        }
        return text;
    }

    //If we see "See" then link our string with file name so we can click on it

    private String translateSeeAlso(String text, String opt, String area) {
        // Turns the references after the first "SEE", found in any case and even inside a longer
        // word, into links. After skipping an optional colon, spaces, ALSO, "the " and another
        // colon, the span runs to the first ". " or the end, less trailing spaces and dots. Items
        // are separated by commas; each is read as NAME HELP FILE, EXPLAIN ON NAME, OPT EXPLAIN
        // NAME, EXPLAIN NAME or a bare name in the caller's area. Anything unrecognised ends the
        // loop and the rest is copied unlinked.
        int j;
        int k = text.length();
        int i = text.toUpperCase().indexOf("SEE");
        if (i < 0) {
            return text;
        }
        i += 3;
        if (text.indexOf(':', i) == i) {
            i++;
        }
        for (; text.indexOf(' ', i) == i; i++) {
            ;
        }
        if (text.toUpperCase().indexOf("ALSO", i) == i) {
            i += 4;
        }
        if (text.indexOf("the ", i) == i) {
            i += 4;      //handles the " see the MOST"
        }
        if (i >= k) {
            return text;
        }
        if (text.indexOf(':', i) == i) {
            i++;
        }
        if (i >= k) {
            return text;
        }
        j = text.indexOf(". ", i);
        if (j < i) {
            j = text.length();
        }
        // Steps back over trailing spaces and dots, so "See ADD, MULTIPLY." stops right after
        // MULTIPLY and the period is copied after the links.
        for (; text.charAt(j - 1) == ' ' || text.charAt(j - 1) == '.'; j--) {
            ;
        }
        String stext = text.substring(0, i);  //Will eventually replace with link
        k = j;                      //This is where the parse will stop
        // Trace "See ADD, MULTIPLY.": i starts at A; the first item runs to the comma and is a
        // bare name, so ADD is linked, the comma is copied and i moves past it. The space is
        // copied, MULTIPLY has no comma after it so it runs to k and is linked, and the final
        // period is appended after the loop.
        while (i < k) {           //Look for link items
            while (i < k && text.charAt(i) == ' ') {
                i++;
                stext += " ";
            }
            if (i >= k) {
                break;
            }
            // look from where our name starts (our current index) up to where
            // the next comma is or to the end of the sentence.
            j = text.indexOf(',', i);
            if (j < 0 || j > k) {
                j = k;
            }
            // The tokens decide the form below. The explicit forms set both j and k to the end of
            // their words, so the loop stops after linking them; a bare single name leaves k alone
            // so a comma list keeps going.
            String[] tokens = StringUtil.cleanSplit(text.substring(i, j), " ");
            // if we have at least 3 tokens and the 3rd one is "FILE" then
            if (tokens.length >= 3 && tokens[2].equalsIgnoreCase("FILE")) {
                //Extract which file
                if (tokens[1].equalsIgnoreCase("EXPLAIN")) {
                    area = "EXP";
                } else if (tokens[1].equalsIgnoreCase("EXP")) {
                    area = "EXP";
                } else if (tokens[1].equalsIgnoreCase("HELP")) {
                    area = "HLP";
                } else {
                    break;
                }
                name = tokens[0];
                j = k = i + tokens[0].length() + tokens[1].length() + tokens[2].length() + 2;
            } // This piece of code will allow for example Explain on COMMAND
            // It checks to see if there are at least 3 tokens and that the
            // 2nd one is "ON". 
            else if (tokens.length >= 3 && tokens[1].equalsIgnoreCase("ON")) {
                if (tokens[0].equalsIgnoreCase("EXPLAIN")) {
                    area = "EXP";
                } else if (tokens[0].equalsIgnoreCase("EXP")) {
                    area = "EXP";
                } else if (tokens[0].equalsIgnoreCase("HELP")) {
                    area = "HLP";
                } else {
                    break;
                }
                name = tokens[2];
                j = k = i + tokens[0].length() + tokens[1].length() + tokens[2].length() + 2;
            } else if (tokens.length == 3) {
                if (tokens[1].equalsIgnoreCase("EXPLAIN") || tokens[1].equalsIgnoreCase("EXP")) {
                    area = "EXP";
                } else if (tokens[1].equalsIgnoreCase("HELP")) {
                    area = "HLP";
                } else {
                    break;
                }
                name = tokens[2];
                opt = tokens[0];   //Found option name

                j = k = i + tokens[0].length() + tokens[1].length() + tokens[2].length() + 2;
            } else if (tokens.length == 2) {
                if (tokens[0].equalsIgnoreCase("EXPLAIN") || tokens[0].equalsIgnoreCase("EXP")) {
                    area = "EXP";
                } else if (tokens[0].equalsIgnoreCase("HELP")) {
                    area = "HLP";
                } else {
                    break;
                }
                name = tokens[1];
                j = k = i + tokens[0].length() + tokens[1].length() + 1;
            } else {
                // Check if it's list of commands like "SEE ADD, MULTIPLY,"
                // Assume to explain command based on simple check

                boolean resolved = false;
                if (tokens.length > 3) {
                    if (tokens[0].equalsIgnoreCase("EXPLAIN") || tokens[0].equalsIgnoreCase("EXP")) {
                        area = "EXP";
                        resolved = true;
                    } else if (tokens[0].equalsIgnoreCase("HELP")) {
                        area = "HLP";
                        resolved = true;
                    }

                    // if found explain or help then set the offsets accordingly
                    if (resolved) {
                        name = tokens[1];
                        j = k = i + tokens[0].length() + tokens[1].length() + 1;
                    }
                }

                // With several words and no leading EXPLAIN or HELP, only the first word is linked
                // and k is cut there, ending the loop.
                if (tokens.length >= 1 && !resolved) {
                    name = tokens[0];
                    if (tokens.length > 1) {
                        j = k = i + tokens[0].length();
                    }
                    resolved = true;
                }

                if (!resolved) {
                    break;
                }
            }
            name = name.trim();
            // Next block of code is for removing punctuation at the end of the Name

            // split the name at the punctuation.
            String parts[] = name.split("\\p{Punct}");
            int punct = 0;
            if (parts.length > 0) {
                // if the first part is as long as the name, then there is no punctuation
                if (parts[0].length() != name.length()) {
                    //find the start of the last word in name, and add the length of that word
                    //to give you end position of the word
                    int end = name.lastIndexOf(parts[parts.length - 1]) + parts[parts.length - 1].length();
                    //from the end of the last word find the number of punctuation.
                    punct = name.length() - end;
                    //remove the punctuation
                    name = name.substring(0, end);
                    //Move the end of the link text back so the trailing punctuation
                    //stays outside the link.
                    j -= punct;
                }
            }
            String[] subtokens = null;

            //Resolve explicit file path for documents
            if (name.toUpperCase().indexOf("NXM.") >= 0) {
                subtokens = StringUtil.cleanSplit(text.substring(i, j), ".");
            }
            if (area.equalsIgnoreCase("EXPL")) {
                area = "EXP";
            }
            if (area.equalsIgnoreCase("HELP")) {
                area = "HLP";
            }
            // if we have an explain command then make sure the name is
            // scrubbed of any extra words or parmameter values, special characters, ...
            // and get the potential see also command name.
            if (area.equalsIgnoreCase("EXP") && VALID_COMMAND_REGEX.matcher(name).matches()) {
                Args args = Shell.parseCommand(M, name);
                name = args.name;
                opt = args.option;
            }

            // Explain targets are built directly as <opt>_exp_<name>, help targets are looked up
            // by getHelpTarget, and both are lower-cased with .html appended below.
            String target = opt + "_" + area + "_" + name;
            if (area.equalsIgnoreCase("HLP")) {
                target = getHelpTarget(name);
            }
            if (subtokens != null) {
                //eg: NXMPATH/nxm/optname/lib/myoption.html,
                //eg: NXMPATH/optname/nxm/optname.lib.myOption.java
                if (subtokens.length > 3) {
                    String subExt = "html";
                    String subOpt = subtokens[1].toLowerCase();
                    String subArea = subtokens[2].toLowerCase();
                    String subName = subtokens[3];
                    String subPath = "../api/" + subOpt + "/nxm/";
                    if (subtokens.length > 4) {
                        subExt = subtokens[4];
                        subPath = "../../nxm/";
                    }
                    target = subPath + subOpt + "/" + subArea + "/" + subName + "." + subExt;
                } else {
                    M.warning("Unknown See Reference string = " + text.substring(i, j));
                }
            } else {
                target = target.toLowerCase() + ".html";
            }
            //makes sure we have no empty string reference. this catches
            // an empty target, or if we are expecting a java class then
            //there is no HLP file or EXP file for it.
            if (target.endsWith("_" + area.toLowerCase() + "_.html")
                    || target.endsWith("notfound.html")) {
                break;
            }
            stext += "<a href='" + target + "'>" + text.substring(i, j) + "</a>";
            // The character after the item, normally its comma, is copied outside the link before
            // moving on.
            if (j < k) {
                stext += text.charAt(j++);
            }
            i = j;
        }
        if (i < text.length()) {
            stext += text.substring(i);
        }
        return stext;
    }

    //Write HTML header info
    private void writeHTMLHeader(TextFile tf, String title, String head1, String head2) {
        // Writes the doctype, a head with title, style sheet and icon, then opens the body; the
        // title falls back to head1, and each heading is written only when given. writeHTMLFooter
        // closes what this opens.
        if (title == null) {
            title = head1;
        }
        tf.writeln("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        tf.writeln("<html>");
        tf.writeln("<!-- ************************************************************************************* -->");
        tf.writeln("<!-- ** WARNING: This file is autogenerated any modifications to this file may be lost. ** -->");
        tf.writeln("<!-- ************************************************************************************* -->");
        tf.writeln("<head>");
        tf.writeln("  <title>" + title + "</title>");
        tf.writeln("  <link href='" + STYLE_SHEET_HREF + "' type='text/css' rel='stylesheet'>");
        tf.writeln("  <link href='../NXM.ico' rel='shortcut icon'>");
        tf.writeln("</head>");
        tf.writeln("<body><div>");

        if (head1 != null) {
            tf.writeln("<h2 align='center'>" + head1 + "</h2>");
        }
        if (head2 != null) {
            tf.writeln("<h3 align='center'>" + head2 + "</h3>");
        }
    }

    private void writeHTMLCommandTableTitle(TextFile tf) {
        tf.writeln("<tr>");
        tf.writeln("  <td>Command/Explain</td>");
        tf.writeln("  <td>Description</td>");
        tf.writeln("  <td align='center'>SUP</td>");
        tf.writeln("  <td align='center'>API</td>");
        tf.writeln("  <td align='center'>Source</td>");
        tf.writeln("  <td align='center'>Test Macro</td>");
        tf.writeln("</tr>");
    }

    //Write start of table
    private void writeHTMLTableHeader(TextFile tf) {
        tf.writeln("<table border='1' cellpadding='2' cellspacing='0' style=\"margin-left:auto;margin-right:auto;\">");
        inTable = true;
    }

    //Write table footer
    private void writeHTMLTableFooter(TextFile tf) {
        tf.writeln("</table>");
        inTable = false;
    }

    //Add bullet to html help index file
    private void writeHTMLBullet(TextFile tf, String name, String ref, String text) {
        // Inside a table the bullet is a two-cell row; otherwise it is a plain link line, as used
        // inside the pre blocks of the MAINHELP pages.
        if (inTable) {
            tf.writeln("<tr><td><a href='" + ref + "'>" + name + "</a></td><td>" + text + "</td></tr>");
        } else {
            tf.writeln("  <a href='" + ref + "'>" + name + "</a> - " + text);
        }
    }

    //Write HTML footer info
    private void writeHTMLFooter(TextFile tf) {
        tf.writeln("</div></body>");
        tf.writeln("</html>");
    }

    /**
     * @return The target root directory containing the help and explain files.
     */
    public String getHelpDir() {
        // Removes as many trailing characters from HELP_PATH as FileName.LOCAL_PATH_DELIM holds,
        // dropping the final separator.
        int delimLength = FileName.LOCAL_PATH_DELIM.length();
        return HELP_PATH.substring(0, HELP_PATH.length() - delimLength);
    }

    /**
     * Returns the directory that contains the JavaDocs for the given option tree.
     *
     * @param opt The option tree.
     * @return The directory that contains the JavaDocs for the given option tree.
     */
    public String getJavadocDir(String opt) {
        // No trailing separator is added; buildExplainFile appends its own before the package
        // path.
        return JAVADOC_PATH + opt.toLowerCase();
    }

    /**
     * Kept for older callers; it only forwards to Shell.
     */
    @LegacyMethod("use method in library Class: nxm.sys.lib.Shell.getKnownOptionTrees()}")
    public static String[] getKnownOptionTrees() {
        return Shell.getKnownOptionTrees();
    }
}
