package nxm.sys.libg;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/** The search side of the help window: a search field over the list of the pages found in the
 *  help index; choosing a page shows it in the viewer.
**/

public class MJHelp
	extends JPanel
{
	private static final long serialVersionUID = 2012021190312L;

	private final JTextField search = new JTextField();
	private final DefaultListModel<Hit> model = new DefaultListModel<>();
	private final JList<Hit> hits = new JList<>(model);
	private MJBrowser viewer;
	private IndexSearcher searcher;
	private QueryParser parser;
	/** Fields of the help index searched */
	private static final String[] FIELDS = {"midas", "explain", "title", "contents"};
	/**
	 * At most this many of the best-scoring pages are listed for one query; lower-scoring matches
	 * are dropped.
	 */
	private static final int MAX_HITS = 200;

	/** One page found: its title and path. */
	private static final class Hit {
		final String title, path;
		Hit(String title, String path) { this.title = title; this.path = path; }
		@Override public String toString() { return title; }
	}

	public MJHelp()
	{
		super(new BorderLayout());
		hits.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Only the final selection event opens a page, and nothing opens until a viewer is set.
		hits.addListSelectionListener(e -> {
			Hit h = hits.getSelectedValue();
			if (!e.getValueIsAdjusting() && h != null && viewer != null) viewer.setPage(h.path);
		});
		// Fires when Enter is pressed in the search field.
		search.addActionListener(e -> search(search.getText()));
		add(search, BorderLayout.NORTH);
		add(new JScrollPane(hits), BorderLayout.CENTER);
	}

	/** Sets the viewer that shows the pages chosen. */
	public void setViewer(MJBrowser viewer)
	{
		this.viewer = viewer;
	}

	/** Opens the help index in the folder. */
	public void setIndexPath(String indexPath)
	{
		try {
			// The second argument opens the index read-only.
			searcher = new IndexSearcher(FSDirectory.open(new java.io.File(indexPath)), true);
			parser = new MultiFieldQueryParser(Version.LUCENE_30, FIELDS, new StandardAnalyzer(Version.LUCENE_30));
			// Every term of a query must match unless the query itself says otherwise.
			parser.setDefaultOperator(QueryParser.Operator.AND);
			// Lets a query start with a wildcard, for example "*spec".
			parser.setAllowLeadingWildcard(true);
		} catch (java.io.IOException | RuntimeException e) {
			// With no searcher, search() returns 0 at once, so the message row below stays the
			// only entry.
			searcher = null;
			model.clear();
			model.addElement(new Hit("No help index at " + indexPath, ""));
		}
	}

	/** Searches the index and lists the pages found. @return number of pages found */
	public int search(String query)
	{
		// The list is cleared first, so an empty or blank query leaves it empty.
		model.clear();
		if (searcher == null || query == null || query.trim().length() == 0) return 0;
		try {
			// The parser is always set by the same call that set the searcher, so it is never null
			// here.
			TopDocs td = searcher.search(parser.parse(query.trim()), MAX_HITS);
			List<Document> list = new java.util.ArrayList<>();
			// Stored documents are loaded in score order, best first.
			for (ScoreDoc sd : td.scoreDocs) list.add(searcher.doc(sd.doc));
			for (Document d : list) {
				String t = d.get("title");
				String p = d.get("path");
				// A page with no title is listed under its path.
				model.addElement(new Hit(t == null ? p : t, p));
			}
			// Selecting the first row fires the selection listener, which shows the best page at
			// once.
			if (!model.isEmpty()) hits.setSelectedIndex(0);
			return list.size();
		} catch (Exception e) {
			// A query that fails to parse, or any search failure, becomes a single row with an
			// empty path.
			model.addElement(new Hit("Bad query: " + e.getMessage(), ""));
			return 0;
		}
	}

	public void requestFocusForSearch()
	{
		search.requestFocusInWindow();
	}

	/** Opens a help window of its own: search list on the left, pages on the right. */
	public static void runAsApplication(String title, String indexPath, int w, int h, int closeOp)
	{
		// The window is built and shown on the event dispatch thread.
		EventQueue.invokeLater(() -> {
			JFrame f = new JFrame(title);
			MJHelp help = new MJHelp();
			MJBrowser browser = new MJBrowser();
			help.setViewer(browser);
			JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, help, browser);
			// The list gets a third of the width but at least 100 pixels; for example, w 900 gives
			// 300 and w 240 gives 100.
			sp.setDividerLocation(Math.max(100, w / 3));
			f.getContentPane().add(sp, BorderLayout.CENTER);
			f.setSize(w, h);
			f.setDefaultCloseOperation(closeOp);
			// The index is opened after the panel exists, so a failure message can be put in its
			// list.
			help.setIndexPath(indexPath);
			f.setVisible(true);
			// Focus is requested after the frame is visible, because requestFocusInWindow needs a
			// showing component.
			help.requestFocusForSearch();
		});
	}
}
