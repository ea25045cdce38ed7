package nxm.sys.libg;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;

/**
 * Component which allows selection of a file.
 */
class MJFileChooser extends JPanel implements ActionListener, MJPopup.HasValue {
	private static final long serialVersionUID = 2012012400311L;

	/**
	 * Option string to pathOption.  Options must appear in same entries listed by pathOption static declaration.
	 */
	public static final String pathOptionList        = "FullPath,NoPath,AuxPath,AuxQual";

	/**
	 * Option for pathOption to indicate a full path should be returned.
	 */
	public static final int    FULLPATH              = 1;
	/**
	 * Option for pathOption to indicate just the filename should be returned (AUX may be on fileList).
	 */
	public static final int    NOPATH                = 2;
	/**
	 * Option for pathOption to indicate just the filename and AUX should be returned.
	 */
	public static final int    AUXPATH               = 3;
	/**
	 * Option for pathOption to indicate just the filename and AUX should be returned, with AUX qualifier.
	 */
	public static final int    AUXQUAL               = 4;

	/**
	 * Separator between AUX and filename in file list entries.
	 */
	private static final String AUX_FILE_SEPARATOR = "/";

	private transient Midas midas;
	private String             seedFilename;
	private String             filter;
	private String             name;
	private int                pathOption;

	private DataListModel      fileListModel = new DataListModel();
	private transient FileComparator      comparator = new FileComparator();


	// GENERATED: JFC Variables declaration - do NOT modify
	private JList<String>      jAuxList;
	private JList<String>      jFileList;
	private JPopupMenu         jFilesPopupMenu;
	private JComboBox<String>  jFilterComboBox;
	private JTextField         jSelectedFilename;
	private JLabel             msgLabel;
	// GENERATED: End of JFC Variables declaration

	/**
	 * Creates a new {@code MJFileChooser} object.
	 *
	 * @param name            name of option
	 * @param msg             instruction message
	 * @param defValue        seed filename (may be &quot;&quot;) which is pre-selected
	 * @param filter          filter extensions by comma list
	 * @param selectedAuxList comma-delimited list of {@code AUX}'s to be searched
	 * @param pathOpt         file .. path construction option string; one of pathOptionList
	 * @param midas           current Midas context
	 */
	public MJFileChooser(String name, Object msg, Object defValue, String filter, String selectedAuxList, String pathOpt, Midas midas) {
		this.name     = name;
		this.midas    = midas != null ? midas : Shell.getSharedMidasContext();
		seedFilename =  defValue != null ? defValue.toString() : "";
		this.filter   = filter != null ? filter : "*"; 
		// The constants FULLPATH to AUXQUAL are numbered 1 to 4 in the order of the names in
		// pathOptionList, so reordering either one changes which option a given string selects.
		// FULLPATH is passed as the fallback.
		pathOption    = Parser.find(pathOptionList, pathOpt, 4, 0, FULLPATH);

		// initComponents must run first because updateAuxList and formNameList read jAuxList and
		// jFilterComboBox, which it creates.
		initComponents();

		updateAuxList(selectedAuxList);
		// Rebuilds the file list once from the final AUX selection, including when no AUX ended up
		// selected.
		formNameList();
		// set instruction message
		msgLabel.setText(msg.toString());
	}

	/**
	 * Gets the name of this input option.
	 *
	 * @return name name of option
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the info attribute of the MJFileChooser object.
	 *
	 * @return info information value
	 */
	public int getInfo() {
		return 0;
	}

	/**
	 * Gets the value attribute of the MJFileChooser object.
	 *
	 * @return value current selection
	 */
	public Object getValue() {
		return jSelectedFilename.getText();
	}

	/**
	 * Refresh options list.  Fully reforms list from the selected AUXes and current filter.
	 */
	public void refresh() {
		formNameList();
	}

	/**
	 * Gets the seedFilename attribute of the MJFileChooser object.
	 *
	 * @return seedFilename current seed Filename (value may have changed)
	 */
	public String getSeedFilename() {
		return seedFilename;
	}

	/**
	 * Return filter extension list.
	 *
	 * @return string of file separated pattern (formatted as [*.]ext1[|ext2[...]])
	 */
	public String getFilter() {
		return filter;
	}

	/**
	 * Gets the fileListModel attribute of the MJFileChooser object.
	 *
	 * @return fileListModel list model object for file list
	 */
	private ListModel<String> getFileListModel() {
		return fileListModel;
	}

	/**
	 * Return {@code AUX} list model for {@code AUX} list.
	 *
	 * @return content list model object
	 */
	private ListModel<String> getAuxListModel() {
		ListModel<String> auxListModel;
		if (midas != null) {
			// The AUX list is read only here, during initComponents. refresh() reforms the file
			// list but never rereads the AUXes.
			String[] auxList = midas.io.getAuxList();
			Arrays.sort(auxList);
			auxListModel     = new DataListModel(auxList);
		}
		else {
			auxListModel = new DataListModel(null);
		}
		return auxListModel;
	}

	/**
	 * Select any 'specified' AUXes.
	 *
	 * @param selectedAuxList comma-delimited list of AUXes to be selected from AUX list
	 */
	private void updateAuxList(String selectedAuxList) {
		if (midas != null) {
			ListModel<String> auxListModel = jAuxList.getModel();
			String[] readAux;
			if (selectedAuxList != null) {
				// Entries may be separated by '|' or ','. They must match an AUX name exactly,
				// because surrounding spaces are kept.
				readAux = selectedAuxList.split("[|,]");
			}
			else {
				// With no list given, only the current write AUX is selected.
				readAux = new String[] { midas.io.getWriteAux() };
			}
			// Sorted because the binarySearch below requires a sorted array.
			Arrays.sort(readAux);
			
			// Select AUXes in the AUX list
			jAuxList.clearSelection();
			
			for (int i = 0; i < auxListModel.getSize(); i++) {
				String aux = auxListModel.getElementAt(i).toString();
				if (Arrays.binarySearch(readAux, aux) >= 0) {
					jAuxList.addSelectionInterval(i, i);
				}
			}
		}
	}

	/**
	 * aux and filter defined.  Find file which match.
	 */
	private void formNameList() {
		// The filter is read from the editable combo box, not from the field, so typed text
		// counts. A null item becomes the string "null". The filter splits at the first dot:
		// "*.prm" gives root "*" and ext "prm", "a.b.c" gives root "a" and ext "b.c", and "abc"
		// gives root "abc" and ext "*".
		String filter   = jFilterComboBox.getSelectedItem() + "";
		int    pos = filter.indexOf('.');
		String root = filter;
		String ext  = "*";
		if (pos >= 0) {
			root = filter.substring(0, pos);
			ext  = filter.substring(pos+1);
		}
				
		// Clear existing filenames in list
		fileListModel.removeAllElements();

		// Iterate over selected AUXes
		List<String> selectedAuxes = jAuxList.getSelectedValuesList();
		for (String aux : selectedAuxes) {
			String   path, files[];
			path  = midas.io.getAuxPath(aux);
			files = midas.io.listFiles(path, root, ext);
			// An AUX whose listing returns null adds nothing and does not stop the loop.
			if (files == null) continue;
			// Each entry is stored as "AUX/filename". jFileListValueChanged and FileComparator
			// both split on that separator.
			fileListModel.addElements(aux + "/", files);
		}
		// Sorts once after all AUXes are added, using the current popup-menu settings, so a
		// refresh keeps the chosen order.
		fileListModel.sortBy(comparator);	// Sort according to preferences
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// GEN-BEGIN:initComponents
	private void initComponents() {
																								 
		jFilesPopupMenu = new JPopupMenu();
		JMenuItem               jRefreshMenuItem = new JMenuItem();
		JSeparator              jSeparator1 = new JSeparator();
		JRadioButtonMenuItem    jSortByAuxMenuItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem    jSortByFilenameMenuItem = new JRadioButtonMenuItem();
		JSeparator              jSeparator2 = new JSeparator();
		JRadioButtonMenuItem    jSortAscending = new javax.swing.JRadioButtonMenuItem();
		JRadioButtonMenuItem    jSortDescending = new JRadioButtonMenuItem();
		ButtonGroup             sortOptionGroup = new ButtonGroup();
		ButtonGroup             sortOrderGroup = new ButtonGroup();
		JScrollPane               auxListScrollPane = new JScrollPane();
		jAuxList = new JList<String>();
		JScrollPane               fileListScrollPane = new JScrollPane();
		jFileList = new JList<String>();
		jSelectedFilename = new JTextField();
		jFilterComboBox = new JComboBox<String>();
		JLabel                  jAuxLabel = new JLabel();
		JLabel                  jFilenameLabel = new JLabel();
		JLabel                  jFilterLabel = new JLabel();
		JLabel                  jFilesLabel = new JLabel();
		msgLabel = new JLabel();

																														
		jFilesPopupMenu.setToolTipText("");
		jFilesPopupMenu.setLabel("hi");
		jFilesPopupMenu.setName("");

		jRefreshMenuItem.setText("Refresh List");
		jRefreshMenuItem.setToolTipText("Refresh Files List");
		jRefreshMenuItem.addActionListener(this);
		jFilesPopupMenu.add(jRefreshMenuItem);

		jFilesPopupMenu.add(jSeparator1);

		sortOptionGroup.add(jSortByAuxMenuItem);
		jSortByAuxMenuItem.setSelected(true);
		jSortByAuxMenuItem.setText("Sort By AUX");
		jSortByAuxMenuItem.setToolTipText("Sort By AUX, then Filename");
		jSortByAuxMenuItem.addActionListener(this);
		jFilesPopupMenu.add(jSortByAuxMenuItem);

		sortOptionGroup.add(jSortByFilenameMenuItem);
		jSortByFilenameMenuItem.setText("Sort By Filename");
		jSortByFilenameMenuItem.setToolTipText("Sort By Filename");
		jSortByFilenameMenuItem.addActionListener(this);
		jFilesPopupMenu.add(jSortByFilenameMenuItem);

		jFilesPopupMenu.add(jSeparator2);

		sortOrderGroup.add(jSortAscending);
		jSortAscending.setSelected(true);
		jSortAscending.setText("Ascending");
		jSortAscending.setToolTipText("Ascending Sort Order");
		jSortAscending.addActionListener(this);
		jFilesPopupMenu.add(jSortAscending);

		sortOrderGroup.add(jSortDescending);
		jSortDescending.setText("Descending");
		jSortDescending.setToolTipText("Descending Sort Order");
		jSortDescending.addActionListener(this);
		jFilesPopupMenu.add(jSortDescending);

								 

		auxListScrollPane.setMaximumSize(jAuxList.getMaximumSize());
		auxListScrollPane.setMinimumSize(jAuxList.getMinimumSize());
		auxListScrollPane.setPreferredSize(jAuxList.getPreferredSize());

		jAuxList.setModel(getAuxListModel()
		);
		jAuxList.setMaximumSize(new Dimension(50, 0));
		jAuxList.setMinimumSize(new Dimension(30, 40));
		jAuxList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				jAuxListValueChanged(evt);
			}
		}
		);
		auxListScrollPane.setViewportView(jAuxList);

		fileListScrollPane.setMaximumSize(jFileList.getMaximumSize());
		fileListScrollPane.setMinimumSize(jFileList.getMinimumSize());
		fileListScrollPane.setPreferredSize(jFileList.getPreferredSize());

		jFileList.setModel(getFileListModel()
		);
		// Single selection, because jFileListValueChanged reads just one value.
		jFileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jFileList.setMinimumSize(new java.awt.Dimension(100, 40));
		// Checked on both press and release because which one is the popup trigger differs between
		// platforms.
		jFileList.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				displayPopupMenu(evt);
			}
			public void mouseReleased(MouseEvent evt) {
				displayPopupMenu(evt);
			}
		}
		);
		jFileList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				jFileListValueChanged(evt);
			}
		}
		);
		fileListScrollPane.setViewportView(jFileList);

		// The seed is shown before anything is picked. getValue returns this field's text, so a
		// typed name is returned as is.
		jSelectedFilename.setText(getSeedFilename());

		// No listener is attached here, so a typed filter applies only when the list is reformed,
		// by Refresh or by an AUX selection change.
		jFilterComboBox.setEditable(true);
		jFilterComboBox.setModel(new DefaultComboBoxModel<String>(
				new String[] { filter }));
		jFilterComboBox.setToolTipText("Filter Format =  *.extension1|extension2|extension3|...");

		jAuxLabel.setLabelFor(jAuxList);
		jAuxLabel.setText("AUXes");
		jAuxLabel.setToolTipText("AUX Selection List");
		jAuxLabel.setFocusable(false);
		jAuxLabel.setOpaque(true);

		jFilenameLabel.setLabelFor(jSelectedFilename);
		jFilenameLabel.setText("File Name");

		jFilterLabel.setLabelFor(jFilterComboBox);
		jFilterLabel.setText("Filter");

		jFilesLabel.setLabelFor(jFileList);
		jFilesLabel.setText("Files");
		jFilesLabel.setToolTipText("Files Selection List");

		msgLabel.setText("Message");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addContainerGap()
										.addGroup(layout.createParallelGroup(Alignment.LEADING)
												.addComponent(jFilenameLabel)
												.addComponent(jFilterLabel)
												.addComponent(auxListScrollPane, GroupLayout.DEFAULT_SIZE, 90, Short.MAX_VALUE))
										.addPreferredGap(ComponentPlacement.RELATED)
										.addGroup(layout.createParallelGroup(Alignment.LEADING)
												.addComponent(fileListScrollPane, GroupLayout.DEFAULT_SIZE, 241, Short.MAX_VALUE)
												.addComponent(jFilterComboBox, Alignment.TRAILING, 0, 241, Short.MAX_VALUE)
												.addComponent(jSelectedFilename, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 241, Short.MAX_VALUE)))
										.addComponent(msgLabel))
								.addContainerGap())
								.addGroup(layout.createSequentialGroup()
										.addContainerGap()
										.addComponent(jAuxLabel, GroupLayout.DEFAULT_SIZE, 90, Short.MAX_VALUE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jFilesLabel, GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE)
										.addGap(21, 21, 21))
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addComponent(msgLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(Alignment.BASELINE)
								.addComponent(jAuxLabel)
								.addComponent(jFilesLabel))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(Alignment.TRAILING)
										.addComponent(fileListScrollPane, GroupLayout.DEFAULT_SIZE, 201, Short.MAX_VALUE)
										.addComponent(auxListScrollPane, GroupLayout.DEFAULT_SIZE, 201, Short.MAX_VALUE))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(layout.createParallelGroup(Alignment.BASELINE)
												.addComponent(jFilenameLabel)
												.addComponent(jSelectedFilename, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addGroup(layout.createParallelGroup(Alignment.TRAILING)
														.addComponent(jFilterComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
														.addComponent(jFilterLabel))
														.addContainerGap())
				);
	}// end initComponents

	/**
	 * when file selection changes, place selected filename in filename box.
	 *
	 * @param evt list selection event
	 */
	private void jFileListValueChanged(ListSelectionEvent evt) {
		// Intermediate drag events are ignored. selected is null when the selection is cleared,
		// for example after the list is emptied.
		if (!evt.getValueIsAdjusting()) {
			String selected = jFileList.getSelectedValue();
			if (selected == null) return;

			// Parse selection into AUX and selected Filename.  Construct full path AUX-file name.
			int index    = selected.indexOf(AUX_FILE_SEPARATOR);
			String aux   = selected.substring(0, index);
			String name  = selected.substring(index+1);
			// For "A/f.tmp", NOPATH gives "f.tmp", AUXPATH gives "A/f.tmp", AUXQUAL gives
			// "f.tmp{AUX=A}", and the default gives the AUX path plus "f.tmp", joined with no
			// separator added.
			String auxPath = midas == null ? "" : midas.io.getAuxPath(aux);
			String filename;
			switch (pathOption) {
			case NOPATH:
				filename = name;
				break;
			case AUXPATH:
				filename = aux + "/" + name;
				break;
			case AUXQUAL:
				filename = name + "{AUX=" + aux + "}";
				break;
			default:
				filename = auxPath + name;
				break;
			}
			jSelectedFilename.setText(filename);
			// Widens the field to the length of the chosen name.
			jSelectedFilename.setColumns(filename.length());
		}
	}

	/**
	 * when file selection right-clicked, popup secondary menu.
	 *
	 * @param evt mouse event
	 */
	private void displayPopupMenu(MouseEvent evt) {
		if (evt.isPopupTrigger()) {
			jFilesPopupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
		}
	}

	/**
	 * when AUX selection changes, update file list.
	 *
	 * @param evt event generating call
	 */
	private void jAuxListValueChanged(ListSelectionEvent evt) {
		if (!evt.getValueIsAdjusting()) {
			formNameList();			
		}
	}

	/**
	 * when menu items action performed, process request.
	 *
	 * @param evt event to be processed
	 */
	public void actionPerformed(ActionEvent evt) {
		String actionCommand = evt.getActionCommand();
		// A menu item's action command defaults to its text, so renaming an item breaks this
		// dispatch. "Refresh List" matches by prefix.
		if (actionCommand.startsWith("Refresh")) {
			this.refresh();
		}
		else if (actionCommand.equals("Sort By Filename")) {
			// Each sort option resorts only when its setting actually changes.
			if (!AUX_FILE_SEPARATOR.equals(comparator.skip)) {
				comparator.skip = AUX_FILE_SEPARATOR;
				fileListModel.sortBy(comparator);
			}
		}
		else if (actionCommand.equals("Sort By AUX")) {
			if (comparator.skip != null) {
				comparator.skip = null;
				fileListModel.sortBy(comparator);
			}
		}
		else if (actionCommand.equals("Ascending")) {
			if (!comparator.ascending) {
				comparator.ascending = true;
				fileListModel.sortBy(comparator);
			}
		}
		else if (actionCommand.equals("Descending")) {
			if (comparator.ascending) {
				comparator.ascending = false;
				fileListModel.sortBy(comparator);
			}
		}
		else {
			String message = "MJFileChooser: Unsupported ActionEvent=" + evt;
			// Unknown commands are only reported, never acted on.
			if (midas != null) midas.info(message); else Shell.info(message);
		}
	}

	/**
	 * A file names comparator.
	 */
	private static class FileComparator implements Comparator<Object> {
		/**
		 * jump to first string to be skipped over.
		 */
		protected String skip = null;
		/**
		 * true to sort in ascending order.
		 */
		protected boolean ascending = true;
		/**
		 * collating service.
		 */
		private Comparator<Object> comparator = Collator.getInstance();
		
		/**
		 * Instantiates a new file comparator.
		 */
		protected FileComparator() {}
		
		/**
		 * Pre-process string pairs before comparing.
		 *
		 * @param obj1 first object to compare with
		 * @param obj2 second object to compare with
		 * @return comparison value (0: formal equivalence; -1: obj1&lt;obj2; 1: obj1&gt;obj2)
		 */
		public int compare(Object obj1, Object obj2) {
			// Non-string pairs, or pairs with no skip set, are compared whole.
			if (skip != null && (obj1 instanceof String) && (obj2 instanceof String)) {
				String s1 = (String) obj1;
				String s2 = (String) obj2;
				int index1 = s1.indexOf(skip);
				int index2 = s2.indexOf(skip);
				// Only index > 0 cuts, so a string that starts with skip, or does not contain it,
				// is compared whole. The cut keeps the separator: "B/a.tmp" against "A/b.tmp"
				// compares "/a.tmp" with "/b.tmp", so the B entry comes first.
				if (index1 > 0) obj1 = s1.substring(index1);
				if (index2 > 0) obj2 = s2.substring(index2);
			}
			
			// Do the comparison.
			int  result = comparator.compare(obj1, obj2);
			// Descending order just reverses the sign of the collator result.
			if (!ascending) result = -result;
			
			// Return result.
			return result;
		}
	}
	
    /**
     * List data model for list beans.
     */
    private static class DataListModel extends AbstractListModel<String> {
    	private static final long serialVersionUID = 2012012100311L;
    	
        private Vector<String> data = new Vector<String>();

        /**
         * Constructor to construct an empty list model.
         */
        public DataListModel() {}

        /**
         * Constructs a datalist model with given entries.
         *
         * @param objects list of objects to construct data list
         */
        public DataListModel(final String[] objects) {
            if (objects != null && objects.length > 0) {
                data.ensureCapacity(objects.length);
                int len = objects.length;
                for (int i = 0; i < len; i++) data.addElement(objects[i]);
            }
        }

        /**
         * Returns the length of the list.
         *
         * @return size size of list
         */
        public int getSize() {
            return data.size();
        }

        /**
         * Returns the value at the specified index.
         *
         * @param index position to get element
         * @return element element at index (null if the position is out of range)
         */
        public String getElementAt(final int index) {
            if (index >= 0 && index < data.size()) {
                // Out-of-range indexes return null instead of throwing.
                return data.elementAt(index);
            }
            
            return null;
        }

        /**
         * Adds a new element to current list.
         *
         * @param anObject object to add to list
         */
        public void addElement(final String anObject) {
            data.addElement(anObject);
            fireIntervalAdded(this, data.size() - 1, data.size() - 1);
        }

        /**
         * Adds a new element array to current list.
         *
         * @param objects objects to add to list
         */
        public void addElements(final String[] objects) {
            if (objects != null && objects.length > 0) {
                final int index0 = data.size();
                data.addAll(Arrays.asList(objects));
                // Fires one event for the whole batch, and none when the array is null or empty.
                fireIntervalAdded(this, index0, data.size() - 1);
            }
        }

        /**
         * Adds a new element array to current list with header.
         *
         * @param prefix  to add any preceeded stored data ('' for none)
         * @param strings strings to add to list
         */
        public void addElements(final String prefix, final String[] strings) {
            if (strings != null && strings.length > 0) {
                final int index0 = data.size();
                int len = strings.length;
                for (int i = 0; i < len; i++) data.addElement(prefix + strings[i]);
                // Same as addElements above, but each entry is stored with the prefix in front.
                fireIntervalAdded(this, index0, data.size() - 1);
            }
        }

        /**
         * Removes all elements from list clearing list data model.
         */
        public void removeAllElements() {
            if (data.size() > 0) {
                // The last index is taken before clearing because the size is 0 afterwards.
                final int lastIndex = data.size() - 1;
                data.removeAllElements();
                fireIntervalRemoved(this, 0, lastIndex);
            }
        }

        /**
         * Sorts stored element list.
         *
         * @param comparator sorting reference object
         */
        public void sortBy(Comparator<Object> comparator) {
        	Collections.sort(data, comparator);
        	final int lastIndex = data.size()-1;
        	// Reports the whole range as changed because sorting can move any element.
        	fireContentsChanged(this, 0, lastIndex);
        }
    }
}
