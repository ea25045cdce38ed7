/*
 * Provides help search for the command shell: it builds a Lucene full-text index over HTML and
 * text help files, and searches that index from the terminal or from Swing windows. open resets
 * state first, then a run method does the work: runLuceneIndex walks the directories named in the
 * build properties through Indexer into a newly created index, while runLuceneSearchInteraction,
 * runLuceneGUI and runLuceneLiteGUI query it. Terminal searches go through a Searcher that is
 * created on first use and then kept; it rewrites the query with automatic wildcards and field
 * boosts and returns stored documents whose "path" field is then listed or printed. Indexer and
 * Searcher share one CustomAnalyzer, so query terms are split the same way as indexed text.
 */
package nxm.sys.intr;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JSplitPane;

import nxm.sys.lib.FileUtil;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.TextFile;
import nxm.sys.libg.MBox;
import nxm.sys.libg.MJBrowser;
import nxm.sys.libg.MJFrame;
import nxm.sys.libg.MJHelp;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.demo.HTMLDocument;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

import tools.BuildProps;

abstract class HelpSwap extends Intrinsic {

	/**
	 * Source of the "help.index.dir", "help.maxFieldLength" and "help.index.*" properties read by
	 * the index, search and GUI paths.
	 */
	BuildProps sysBuildProps;
	/**
	 * Copied into the Indexer to print each parsed file, and used to print stack traces when
	 * indexing fails.
	 */
	boolean debug = false;
	/**
	 * Created on the first terminal search and reused afterwards; it stays null if the index could
	 * not be opened.
	 */
	private Searcher searcher;
	private static final Pattern PRE_OPEN_REGEX = Pattern.compile("(?i)<pre>");
	private static final Pattern PRE_CLOSE_REGEX = Pattern.compile("(?i)</pre>");
	private MJFrame helpGUIFrame; // swing Frame
	private MJHelp mjhelp; // tree on lhs & search input for helpGUI
	/**
	 * Chosen in open; EXIT_ON_CLOSE ends the whole JVM when the window closes, so it is used only
	 * for a one-shot GUI run.
	 */
	private int defaultCloseOp;
	boolean isOneShot;
	/**
	 * Stops runLuceneLiteGUI from starting a second window; it is set only after a launch
	 * succeeds.
	 */
	private boolean liteGUIRunning;

	public int open () {
		helpGUIFrame = null;
		mjhelp = null;
		searcher = null;
		liteGUIRunning = false;
		// If we're called from a script, insure we only run once, 
		// and then exit out of scripts with a -1 return code,
		// and this shell.
		isOneShot = Shell.isOneShot();
		// Either GUI flag counts here, so a script that asks for a window exits when the user
		// closes that window, instead of leaving the JVM running.
		if ((MA.getState("/GUI") || MA.getState("/LITEGUI")) && isOneShot) {
			defaultCloseOp = JFrame.EXIT_ON_CLOSE;
		} else {		
			defaultCloseOp = JFrame.DISPOSE_ON_CLOSE;
		}
		if (isOneShot) {
			// The poll time is set only for one-shot runs; otherwise the inherited value is left
			// as it is.
			pollTime = args.getD("/POLL", 0.25);
		}
		return 0;
	}
	int runLuceneIndex(){
		String filter = MA.getCS("/FILTER", null);
		String moreDirs = MA.getCS("/MOREDIRS", null);
		if (!indexFiles(filter, moreDirs)) {
			M.error("Run of Help Indexer failed!");
		}
		// Returns 9 whether or not indexing succeeded; a failure is reported only through M.error.
		return 9;
	}
	int runLuceneGUI(){
		// The frame is built only once per open, so repeated calls just reuse the existing window.
		if (helpGUIFrame == null) {
			helpGUI();
		}
		// A one-shot run returns -1 which, as noted in open, ends the calling scripts and this
		// shell.
		if (isOneShot) {
			return -1;			
		} else {
			return 9;			
		}
	}
	int runLuceneLiteGUI(){
		if (!liteGUIRunning) {
			try {
				String indexPath = sysBuildProps.getPath("help.index.dir");
				// The window is 500 by 400 and uses the close operation chosen in open, so in
				// one-shot mode closing it exits.
				MJHelp.runAsApplication("NeXtMidas Search", indexPath, 500, 400, defaultCloseOp);
				liteGUIRunning = true;
			} catch (Exception e) {
				M.error("Aborted run of Lite HelpGUI (MJHelp). " + e);		
			}
		}
		if (isOneShot) {
			return -1;			
		} else {
			return 9;			
		}				
	}
	void runLuceneSearchInteraction(){		
		String queryStr = MA.getU("NAME","");
		doSearchInteraction(queryStr);				
	}

	public int close () {		
		if (helpGUIFrame != null) {
			// Only drops the references, so that later calls to runLuceneGUI build a new frame;
			// nothing here hides or disposes the window.
			mjhelp = null;
			helpGUIFrame = null;
		}
		return 0;
	}

	// ----- end of command processing method -----

	private void initHelpGUIComponents(String indexPath) {
		helpGUIFrame = new MJFrame("NeXtMidas Search", new MBox(20, 30, 800, 600));
		JSplitPane jSplitPane = new JSplitPane();
		// create HTML viewer
		mjhelp = new MJHelp();
		MJBrowser browser = new MJBrowser();
		// The same browser is both the help tree's viewer and the right-hand pane, so documents
		// picked in the tree or search field show up beside it.
		mjhelp.setViewer(browser);
		// assemble GUI
		jSplitPane.setDividerLocation(220);
		jSplitPane.setDividerSize(8);
		jSplitPane.setLeftComponent(mjhelp);
		jSplitPane.setRightComponent(browser);
		helpGUIFrame.getContentPane().add(jSplitPane, BorderLayout.CENTER);
		helpGUIFrame.pack();
		helpGUIFrame.setDefaultCloseOperation(defaultCloseOp);
		// The index path is set last, after the tree and viewer are wired together.
		mjhelp.setIndexPath(indexPath);
	}



	private void helpGUI() {
		try {
		if (helpGUIFrame==null) {
			initHelpGUIComponents(sysBuildProps.getPath("help.index.dir"));
		}
		helpGUIFrame.setVisible(true); // made needed gui visible
		mjhelp.requestFocusForSearch();
		} catch (Throwable t) {
			// Any failure, including Errors raised while building Swing components, is wrapped so
			// that callers see a single MidasException.
			throw new MidasException("Aborted run of HelpGUI.", t);
		}
	}

	private void listResults(List<Document> list, String query) {
		boolean showpath = MA.getState("/SHOWPATH");
		int len = list.size();
		String statusMessage = len + " result";
		// Zero and one both get the singular wording, for example "1 result found for: X" but "3
		// results found for: X".
		if (len != 0 && len != 1) {
			statusMessage += "s found for: ";
		} else {
			statusMessage += " found for: ";
		}
		M.more(1);
		M.more(statusMessage + query);
		// Listing stops early when M.more() returns false, so long result lists can be cut off by
		// the pager.
		for (int i=0; i<len && M.more(); i++) {
			Object obj = list.get(i);
			if (obj instanceof Document) {
				Document doc = (Document) obj;
				String doctitle = doc.get("title");
				String path = doc.get("path");
				// Just the filename, sans path              
				String filename = path.substring(path.lastIndexOf('/') + 1);    
				// PathFromNMROOT is used to provide info on where file is located.
				String pathFromNMROOT = filename;
				String nmroot = Shell.getNmRoot();
				int nmrootIndex = path.indexOf(nmroot);
				if (nmrootIndex != -1) {
					// This removes as many leading characters as NMROOT has; for example, with
					// NMROOT "/opt/nm/" the path "/opt/nm/sys/help/fft.html" becomes
					// "sys/help/fft.html".
					pathFromNMROOT = path.substring(nmroot.length());
				} 
				if (doctitle == null || doctitle.equals("") ) {
					// Title is blank, so use pathFromNMROOT instead
					doctitle = pathFromNMROOT;
				} else {
					// Title isn't blank, so add the file name path understandable
					if (showpath) {
						doctitle += " (" + pathFromNMROOT + ")";
					} else {
						doctitle += " (" + filename + ")";               
					}
				}
				String index = " "+i+") ";
				// Item numbers below 10 get one extra space, so " 3) " and "12) " line up in the
				// same column.
				if (i < 10) index = " "+index;
				M.more(index + " " + doctitle);
			}
		}
		M.more(9);
	}

	private void doSearchInteraction(String queryStr) {
		if (queryStr == null || queryStr.trim().length()==0) {
			// If NAME was empty, the user is prompted once; an empty answer ends the search
			// without querying.
			queryStr = M.terminal.getInput("Enter search string: ", "").trim();
			if (queryStr.length() == 0) {
				return;
			}
		}
		List<Document> results = searchIndex(queryStr);
		int len = results.size();
		// With one result the list is skipped, and the loop below shows that one file straight
		// away, since ans stays "N".
		if (len > 1) {
			listResults(results, queryStr);
		}
		// Iterate over results, displaying selected files

		int ilist = 0;
		// ilist is the next result to show: "N" or an empty answer shows result ilist, a number
		// jumps to that index, and each display then moves ilist forward by one; with zero results
		// nothing runs.
		while (ilist < len) {
			String ans = "N";
			if (len > 1) {
				ans = M.terminal.getInput("Enter item number or [N]ext/Quit/List ?: ", "");
			}
			if (M.terminal.getInterrupt() > 0) {
				break;
			}
			if (ans.length() == 0) {
				ans = "N";
			} else {
				ans = ans.trim().toUpperCase();
			}
			if (ans.startsWith("Q")) {
				break; // break out of results            
			} else if (ans.startsWith("L")) {
				listResults(results, queryStr);
				continue;
			} else if (ans.startsWith("N")) {
				if (ilist == len) {
					break; // we're done, so break out of results
				}
			} else {
				try {
					ilist = Integer.parseInt(ans);
				} catch (NumberFormatException nfe) {
					// Any other text that is not a number makes the loop prompt again without
					// moving.
					continue;
				}
			}
			// A number past the end of the list ends the interaction rather than prompting again.
			if (ilist >= len) {
				break; // break out of results
			}
			Object obj = results.get(ilist);
			if (obj instanceof Document) {
				Document doc = (Document) obj;
				String docPath = doc.get("path");
				TextFile tf = new TextFile(M, docPath);
				if (tf.open(32)) {
					String text;
					M.more(1);
					String title = "Displaying file: " + docPath;
					M.more(title);
					boolean insidePreTag = false;
					// The pager can stop the file display part way through; the file is still
					// closed after the loop.
					while (M.more() && (text = tf.read()) != null) {
						// matches() needs the whole line to be a pre tag, so only a line holding
						// just <pre> or </pre> (any case) switches the mode.
						if (!insidePreTag && PRE_OPEN_REGEX.matcher(text).matches()) {
							insidePreTag = true;
						}
						if (insidePreTag && PRE_CLOSE_REGEX.matcher(text).matches()) {
							insidePreTag = false;
						}
						text = StringUtil.html2Text(text);
						// After html2Text turns the line into plain text, blank lines are kept
						// inside preformatted blocks but dropped elsewhere, which keeps prose
						// compact and code layout intact.
						if (insidePreTag || text.trim().length() > 0) {
							M.more(text);							
						}
					}
					M.more(9);
					tf.close();
					M.println("For better formatting of the contents, view the following in your browser.\n " + docPath);
				}
			}
			ilist++;
		}    
	}

	private List<Document> searchIndex(String queryStr) {
		List<Document> results = new ArrayList<Document>(0);
		// The index is opened on first use; if that throws IOException, only a warning is given
		// and an empty list is returned, and the next search tries to open it again.
		if (searcher == null) {
			String indexPath = sysBuildProps.getPath("help.index.dir");
			if (indexPath == null || indexPath.length() == 0) {
				M.error("help.index.dir not set in build.props!");
			}
			try {
				searcher = new Searcher(indexPath);
			} catch (IOException ioe) {
				M.warning("Cannot initialize help index search. "+ioe);
			}
		}
		try {
			if (searcher != null) {
				// A search returns at most 100 documents.
				results = searcher.query(queryStr, 100);
			}
		} catch (ParseException pe) {
			String message = "Invalid search string. "+pe.getMessage();
			M.warning(message);
		}
		return results;
	}

	private boolean indexFiles(String filter, String additionalDirs) {
		boolean result = false; // assume failure
        
		String indexPath = sysBuildProps.getPath("help.index.dir");
		// Defaults to 100000 tokens per field; a value that is not a number throws
		// NumberFormatException before indexing begins.
		int maxFieldLength = Integer.parseInt(sysBuildProps.getProperty("help.maxFieldLength","100000"));
		int numDocs = 0; // Default value

		String locations = sysBuildProps.getProperty("help.index.locations");
		String useParentDirs = sysBuildProps.getProperty("help.index.useparent");
		// A help.index.filter build property, when present, overrides the filter passed in as
		// /FILTER.
		filter = sysBuildProps.getProperty("help.index.filter", filter);
		if (indexPath == null || indexPath.length() == 0) {
			M.error("help.index.dir not set in build.props!");
		}
		if (additionalDirs != null) {
			// Extra directories are joined with "|" so they are split together with the configured
			// locations below.
			locations += ("|"+additionalDirs);
		}

		M.info("Creating help index at "+indexPath+" filter="+filter + "\nThis may take a minute or two...");
		long startTime = System.currentTimeMillis();
		Indexer indexer = null;
		try {
			// Passing true creates a new index, replacing any index already in that directory.
			indexer = new Indexer(indexPath, true, maxFieldLength, filter);
			indexer.debug = debug;
			if (locations != null && locations.length() > 0) {
				indexer.setFilter(filter);
				if (debug) M.info("indexing dirs = "+locations+"  -  useparentDirs = "+useParentDirs);
				String[] dirs = locations.split("[|]");
				for (String dir:dirs) {
					dir = dir.trim();
					if (dir.length() > 0) {
						// A directory uses parent-directory paths when its name appears anywhere
						// within the help.index.useparent string, since this is a plain substring
						// match.
						boolean useParentDir = useParentDirs != null && useParentDirs.indexOf(dir) != -1;
						indexer.indexDocs(new File(dir), true, useParentDir);
					}
				}
			}
			// maxDoc counts every document written to this new index, which is the number of files
			// added.
			numDocs = indexer.getDocCount();
			result = true;
		} catch (Exception e) {
            M.warning("Problem trying to index documents for help! " + e);
            if (debug) {
            	e.printStackTrace();
            }
		} finally {
			if (indexer != null) {
				// Closing in finally makes sure the writer is optimized and released even when
				// indexing fails part way through.
				indexer.close();
				indexer = null;
			}
		}
		long endTime = System.currentTimeMillis();
		M.info("Help index created. Indexed "+numDocs+" files in "
				+ ((endTime-startTime)/1000) + " seconds.");
		return result;
	}

	public static class Searcher {

		private IndexSearcher searcher;
		private QueryParser queryParser;
		/**
		 * The fields searched when a term has no field prefix; the constructor weights explain at
		 * 6, midas at 4, title at 2 and contents at the default 1.
		 */
		private final static String[] search_fields = new String[] {"midas", "explain", "title", "contents"};

		public Searcher(String indexPath) throws IOException {
			Map<String, Float> boost = new HashMap<String, Float>();
			boost.put("explain", 6.0f);
			boost.put("midas", 4.0f);
			boost.put("title", 2.0f );
			queryParser = new MultiFieldQueryParser(
					CustomAnalyzer.LUCENE_VERSION,
					search_fields, Indexer.analyzer, boost);
			// With AND as the default, every term of a multi-word query must match, so extra words
			// narrow the results.
			queryParser.setDefaultOperator(QueryParser.Operator.AND);
			queryParser.setAllowLeadingWildcard(true);
			setIndexPath(indexPath);
			// Wildcard terms expand into one clause per matching indexed word, and a short prefix
			// could exceed Lucene's default limit of 1024 clauses; the limit is global to the JVM.
			BooleanQuery.setMaxClauseCount(2048);  // increase maxclauses.
		}

		void displayMessage(String msg, Exception ex) {
			// A null NMROOT is treated as running outside the shell, so messages go to standard
			// output with an INFO or WARN prefix.
			if (Shell.getNmRoot() != null) {
				if (ex != null) {
					Shell.printStackTrace(msg, ex);
				} else {
					Shell.info(msg);
				}
			} else {
				String prepend = ex != null ? "WARN: " : "INFO: ";
				System.out.println(prepend + msg);
				if (ex != null) {
					ex.printStackTrace();
				}
			}

		}

		private void setIndexPath(String indexDir) throws IOException {
			displayMessage("HELP: setting indexPath to "+indexDir, null);
			try {
				Directory directory = FSDirectory.open(new File(indexDir));
				// The searcher is opened read-only; the error message and rethrow let searchIndex
				// report a missing index and keep searcher null.
				searcher = new IndexSearcher(directory, true);
			} catch (IOException e) {
				String msg = "Could not initialize help for index path="+
				"'" + indexDir + "'."
				+ " Did you run 'HELP/index' or do you have the appropriate file/dir permissions? "+e;
				displayMessage(msg, e);
				throw e;
			}
		}

		/**
		 * 
		 * @param queryString search string
		 * @return list of Documents that match query (at most 100)
		 * @throws ParseException
		 * @deprecated use query(String queryString, int maxResults) instead
		 */
		@Deprecated
		public List<Document> query(String queryString) throws ParseException {
			return query(queryString, 100);
		}
		/**
		 *
		 * @param queryString search string
		 * @param maxResults maxium number of results to return of Documents that match query
		 * @return list of Documents that match query
		 * @throws ParseException
		 */
		public List<Document> query(String queryString, int maxResults) throws ParseException {
			ArrayList<Document> list = new ArrayList<Document>();
			int AUTO_WILDCARD_LEN = 5;
			final StringBuilder querySB = new StringBuilder(64);
			if (queryString != null && queryString.length() > 0) {
				// A single word without a trailing fuzzy "~" or boost "^" is searched across all
				// fields, with extra prefix searches on explain and midas.
				if (queryString.indexOf(" ") == -1 && 
						(!queryString.endsWith("~") && !queryString.endsWith("^"))) {
					// Only one word. Add wildcard on both midas and explain,
					// and on the plain term too if it is long enough.
					String term1 = (queryString.length() < AUTO_WILDCARD_LEN) ? queryString : (queryString + "*");
					querySB.append(term1).append(" || explain:").append(queryString).append("* || midas:").append(queryString).append('*');
				} else {
					// For multi-word input, "lowpass band~" becomes "lowpass* band~ ": the first
					// word gets a wildcard, and the second keeps its fuzzy marker untouched.
					String[] terms = queryString.split("\\s");
					for (String term : terms) {
						if (term.length() < AUTO_WILDCARD_LEN ||
								term.endsWith("~") || term.endsWith("^")) {
							querySB.append(term).append(' ');
						} else {
							// If length >= AUTO_WILDCARD_LEN chars and the term does not end with
							// fuzzy tolerance ~ or weight indicator ^, append the wildcard.
							querySB.append(term).append("* ");
						}
					}
				}
				try { 
					org.apache.lucene.search.Query query = queryParser.parse(querySB.toString());
					if (maxResults <= 0) {
						// A limit of zero or less means no limit.
						maxResults = Integer.MAX_VALUE;
					}
					TopDocs hits = searcher.search(query, maxResults);
					int length = hits.totalHits;
					list.ensureCapacity(length);
					for (ScoreDoc hit : hits.scoreDocs) {
							int docId = hit.doc;
							Document doc = searcher.doc(docId);
							float score = hit.score;
							// Each hit's score is attached to the returned document as an unstored
							// field, so callers can read it from the Document.
							doc.add(new Field("score", Float.toString(score), Field.Store.NO, Field.Index.NOT_ANALYZED));
							list.add(doc);
					}
				} catch (Exception ioe) {
					// Any search failure is only reported, and whatever hits were collected so far
					// are returned.
					displayMessage("Caught Exception while searching for '"+ queryString +"' ",ioe);
				}
			}
			return list;
		}

	}

	private static class Indexer {

		private IndexWriter writer;
		private FileUtil.FnFilter fnFilter;
		/**
		 * This analyzer is static and shared with Searcher, so indexing and querying use the same
		 * tokenizing and stopwords.
		 */
		private static Analyzer analyzer = new CustomAnalyzer();
		private boolean debug = false; // set to true from class

		private Indexer(String indexPath, boolean overwrite, int maxFieldLength, String filter)
				throws IOException {
			Directory directory = FSDirectory.open(new File(indexPath));
			writer = new IndexWriter(directory, analyzer, overwrite, new IndexWriter.MaxFieldLength(maxFieldLength));
			// The default filter pattern accepts .html, .htm and .txt files.
			fnFilter = FileUtil.createFnFilter(filter, "*.html|*.htm|*.txt");
		}
		
		private void close() {
			if (writer != null) {
				try {
					// Optimizing merges the index segments before closing; an already closed
					// writer is ignored here.
					writer.optimize();
					writer.close();
				} catch (AlreadyClosedException ace) {
					// Ignore. It's closed
				} catch (Exception e) {
					Shell.printStackTrace("Exception caught in Help.Indexer.close() ", e);
				}
			}
		}
		
		private void setFilter(String filter) {
			// This replaces the filter built in the constructor, using an empty default pattern
			// instead of the html/htm/txt one.
			fnFilter = FileUtil.createFnFilter(filter, "");			
		}

		private int getDocCount() throws AlreadyClosedException {
			int count = 0;
			if (writer != null)
				count = writer.maxDoc();
			return count;
		}

		private void indexDocs(File file, boolean recursive, boolean useParentDir) throws Exception {
			if (file.isDirectory()) {
				String[] files = file.list();
				// Sorting the entries makes the order in which files are indexed, and so their
				// document numbers, the same from run to run.
				Arrays.sort(files);
				for (String filestr : files) {
					File afile = new File(file, filestr);
					if (file.isDirectory() && recursive) {
						indexDocs(afile, recursive, useParentDir);
						continue;
					}
					if (fnFilter.accept(afile)) {
						addDocToIndex(afile, useParentDir);
					}
				}
			} else {
				if (fnFilter.accept(file)) {
					addDocToIndex(file, useParentDir);
				}
			}
		}


		private final void addDocToIndex(File file, boolean useParentDir) throws IOException, InterruptedException {
			if (debug) System.out.println("Help.Indexer: parsing " +  file);
			org.apache.lucene.document.Document doc = null;
			doc = HTMLDocument.Document(file);
			// Point the path at the same-named file in the parent directory, if one exists.
			String path = file.getPath();
			String name = file.getName();
			if (useParentDir) {
				int pos = path.lastIndexOf(File.separatorChar);
				// This finds the separator before the parent directory; for "a/b/help/x.html" pos
				// lands before "help", giving "a/b/x.html". If the only separator is at index 0,
				// there is no parent to use.
				pos = (pos<=0) ? -1 : path.lastIndexOf(File.separatorChar, pos - 1);
				if (pos != -1) {
					String fileInParentDir = path.substring(0, pos + 1) + name;
					File fileInParent = new File(fileInParentDir);
					if (fileInParent.exists()) {
						String newValue = fileInParentDir.replace(File.separatorChar, '/');
						doc.removeField("path");
						// If that file exists, the stored path is replaced with its forward-slash
						// form, so search results open the parent copy.
						doc.add(new Field("path", newValue, Field.Store.YES, Field.Index.NOT_ANALYZED));
					}
				}
			}

			// Grab the file name, sans extension
			int dotIndex = name.lastIndexOf('.');
			if (dotIndex != -1) {
				name = name.substring(0,dotIndex);
			}
			int expIndex = name.indexOf("_exp_");
			if (expIndex != -1) {
				// For example, "util_exp_fft.html" becomes "util_exp_fft", then "fft", which is
				// indexed as an explain term and weighted most heavily in searches.
				name = name.substring(expIndex + "_exp_".length());
				doc.add(new Field("explain", name, Field.Store.YES, Field.Index.ANALYZED));
			}
			// For "boosting" purposes, we store the filename twice, once as "midas" (key files)
			// this lets the user find a file easily by its file name rather than having to specify "path"
			doc.add(new Field("midas", name, Field.Store.YES, Field.Index.ANALYZED));
			if (debug) System.out.println("Help.Indexer: adding " +  path);
			writer.addDocument(doc);
		}    
	}

	// Subclass of the standard analyzer so we can add a set of stopwords
	// to ignore: single letters.
	private static class CustomAnalyzer extends StandardAnalyzer {
		/**
		 * The same version constant is passed to the query parser, so parsing matches the
		 * analyzer's behaviour.
		 */
		static final Version LUCENE_VERSION = Version.LUCENE_30;
		private final static java.util.Set<?> stopWords = StopFilter.makeStopSet(new String[] {
				"a", "b", "c", "d", "e", "f", "g",
				"h", "i", "j", "k", "l", "m", "n",
				"o", "p", "q", "r", "s", "t", "u",
				"v", "w", "x", "y", "z"
		});

		public CustomAnalyzer() {
			// The stop set replaces the standard English stopword list, so single letters are
			// dropped from both indexed text and queries.
			super(LUCENE_VERSION, stopWords);  	
		}	
	}
}
