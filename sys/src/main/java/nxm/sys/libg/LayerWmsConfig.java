/*
 * Builds the Swing configuration panel for a LayerWMS: an Options tab whose sliders and toggles
 * write straight through to the LayerWMS object, and a Maps tab that shows the server's layers as
 * a tree and as a reversed stacking list, next to a detail panel for one layer. Selecting a layer
 * in either view calls showInfoFor, which fills the details from that layer's Table and records
 * its key in infoKey. The style box, the enable checkbox and clicks on the checkbox icons then
 * write LOCAL_STYLE or LOCAL_ENABLED back into that Table and call layerWms.refresh(). Dragging in
 * the list moves a null drop marker and, on release, asks LayerWMS to move the layer.
 * refreshConfig pulls the current settings back from LayerWMS into the widgets.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;

/** --------------------------------------------------------------------------
 * Configuration for LayerWMS.  Note that this class is used ONLY internal to
 * LayerWMS so any user of LayerWMS does not need to be concerned with this 
 * implementation for configuring LayerWMS.  Furthermore, this class does not
 * maintain ANY state informaiton about LayerWMS other than the current 
 * configuration UI state and therefore can be removed / added as needed when 
 * LayerWMS is saved / loaded.
 ************************************************************************** **/
class LayerWmsConfig extends JPanel implements TreeSelectionListener, ListSelectionListener {
  /**
   * The first entry of every style box. Its name is "", so it matches a layer whose LOCAL_STYLE is
   * empty or absent, and it displays as "<Default>".
   */
  private static final StyleInfo DEFAULT_STYLE = new StyleInfo(null);
  /**
   * Shared icons handed out by getCheckbox for enabled and disabled layers. The same two instances
   * are reused by every tree node and list element.
   */
  private static final Icon ENABLED  = new Symbol.CheckBox(true);
  private static final Icon DISABLED = new Symbol.CheckBox(false);
  
  private LayerWMS layerWms;
  private CellRendererTree rendererTree;
  private CellRendererList rendererList;
  private DefaultListModel listModel;
  /**
   * Key of the layer shown in the detail panel. It is null while showInfoFor refills the widgets
   * and when nothing is shown. The style, enable and icon-click handlers act only when it is
   * non-null. It starts as "", the tree root's key.
   */
  private Object           infoKey;
  /**
   * Detail widgets that showInfoFor enables or greys out together, depending on whether a real
   * layer is selected.
   */
  private JComponent[]     mapComponents;
  private DragListener     dragListener;
  /**
   * Name of the layer being dragged in the priority list. It is set on the first drag event and
   * cleared on release. A non-null value means a drag is under way, which changes list rendering
   * and list selection handling.
   */
  private String           listDragStart = null;
  
  /** --------------------------------------------------------------------------
   * Constructor.
   ************************************************************************** **/
  public LayerWmsConfig(LayerWMS layerWms) {
    this.layerWms = layerWms;

    // Must run first, because every widget field used below is created here.
    initComponents();

    rendererList = new CellRendererList();
    dragListener = new DragListener();
    listModel    = new DefaultListModel();
    
    // Filled before the model is installed on mapList, so the list shows layers straight away.
    updateListModel();
    
    mapList.setCellRenderer(rendererList);
    mapList.setModel(listModel);
    // The drag listener is registered both as a mouse listener and as a motion listener, because
    // it needs release events as well as drag events.
    mapList.addMouseListener(dragListener);
    // Toggles a layer when its checkbox icon in the list is clicked.
    mapList.addMouseListener(new ListMouseListener(mapList));
    mapList.addMouseMotionListener(dragListener);
    mapList.addListSelectionListener(this);
    
    TreeSelectionModel selModel = mapTree.getSelectionModel();
    rendererTree = new CellRendererTree();
    mapTree.addMouseListener(new TreeMouseListener(mapTree));
    // The tree structure is built once, here, from the full layer table. Later refreshConfig calls
    // only repaint the tree, so the renderer re-reads titles and enabled states but no nodes are
    // added or removed.
    mapTree.setModel(new DefaultTreeModel(buildTree(layerWms.getAllLayersTable())));
    mapTree.setCellRenderer(rendererTree);
    // Single selection gives showInfoFor exactly one key to display.
    selModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    selModel.addTreeSelectionListener(this);
        
    mapComponents = new JComponent[] { mapEnable, mapName, mapId, mapStyle, mapAbstract, mapCrs,
        mapMinLat, mapMaxLat, mapMinLon, mapMaxLon };
    // "" is the root node's key, so the first showInfoFor call (made by refreshConfig) leaves
    // every detail widget disabled.
    infoKey = "";

    refreshConfig();
  } /* LayerWmsConfig() */
  
  @Override public void valueChanged(TreeSelectionEvent e) {
    // Clearing the tree selection, which the list handler does, fires this event with no selection
    // path. Returning here stops the two selection handlers from calling each other back and
    // forth.
    if (mapTree.getSelectionPath() == null) return;
    // The last path component is a TreeNodeWithIcon whose toString is its dotted key, such as
    // "LOCAL_LAYERS.A.LOCAL_LAYERS.B". showInfoFor passes that key to getAvailableLayer.
    Object key = e.getPath().getLastPathComponent();
    showInfoFor(key);
    // Keeps a selection in only one of the two views at a time.
    mapList.clearSelection();
  } /* valueChanged() */
  
  @Override public void valueChanged(ListSelectionEvent e) {
    // Outside a drag, the selected row drives the panel. The list holds layer names, so
    // findLayerKey maps the name back to the key that getAvailableLayer expects.
    if (listDragStart == null) {
      int index = mapList.getSelectedIndex();
      if (index >= 0) {
        String name = listModel.getElementAt(index).toString();
        String key  = layerWms.findLayerKey(name);
        showInfoFor(key);
      } else {
        // An index of -1, for example after the tree handler cleared the list, empties the detail
        // panel.
        showInfoFor(null);
      }
    } else {
      // During a drag the list selection follows the mouse, so the panel stays on the dragged
      // layer instead.
      String key = layerWms.findLayerKey(listDragStart);
      showInfoFor(key);
    }
    // Tree valueChanged returns at once when its selection is cleared, so this call cannot loop
    // back here.
    mapTree.clearSelection();
  } /* valueChanged() */
  
  /** --------------------------------------------------------------------------
   * Given a layer key, fill in all the UI data to display WMS 
   * information about a layer.  <tt>null</tt> clears the display.
   ************************************************************************** **/
  private void showInfoFor(Object val) {
    // Without a server connection nothing is looked up, and the panel falls back to its blank
    // defaults.
    if (!layerWms.isConnected()) val = null;
    
    // Null while the style box is emptied and refilled below. Those calls fire mapStyle action
    // events, and mapStyleActionPerformed ignores them while infoKey is null, so they do not
    // overwrite LOCAL_STYLE. The real key is restored on the last line of this method.
    infoKey = null;
    // These defaults remain when val is null or no table exists for the key.
    String title = "Layer Title";
    String name  = null;
    String id     = "0000";
    String enableStr = "Enable";
    boolean enabled  = false;
    boolean enableAll = false;
    String crs    = "none";
    String srs    = "none";
    String minLat = "";
    String maxLat = "";
    String minLon = "";
    String maxLon = "";
    String abstDescr = "";
    // Emptied on every call; with no layer, the box stays empty.
    mapStyle.removeAllItems();
    
    if (val != null) {
      String key = val.toString();
      Table info = layerWms.getAvailableLayer(key);
      
      if (info != null) {
        title = info.getS("TITLE");
        name  = info.getS("NAME");
        id    = info.getS("IDENTIFIER");
        // Falls back to srs, that is "none", when LOCAL_CRS is absent.
        crs   = info.getS("LOCAL_CRS", srs);

        abstDescr = info.getS("ABSTRACT", "");
        
        enableStr = "Enable";
        enabled   = info.getState("LOCAL_ENABLED");
        // A layer with child layers gets the label "Enable All". mapEnableActionPerformed still
        // writes LOCAL_ENABLED on this layer's table only.
        Table layers = info.getTable("LOCAL_LAYERS");
        if ((layers != null) && (layers.size() > 0))
          enableStr = "Enable All";

        // load styles into the rendering style list
        String selStyle = info.getS("LOCAL_STYLE", "");
        Table styles = info.getTable("LOCAL_STYLES");
        // A missing style table yields no keys, so only the default item is added and
        // styles.getTable is never reached.
        String[] keys = (styles != null) ? styles.getKeys() : new String[0];

        // Runs keys.length+1 times: index 0 holds DEFAULT_STYLE and index i holds keys[i-1]. With
        // styles "a" and "b", the box holds <Default>, a and b at 0, 1 and 2, and a LOCAL_STYLE of
        // "b" selects index 2.
        for (int i = 0 ; i <= keys.length ; i++) {
          StyleInfo styleInfo = (i == 0) ? DEFAULT_STYLE : new StyleInfo(styles.getTable(keys[i-1]));
          
          mapStyle.addItem(styleInfo);
          // StyleInfo.equals compares its style name with this string. An empty LOCAL_STYLE
          // therefore matches the default entry at index 0.
          if (styleInfo.equals(selStyle))
            mapStyle.setSelectedIndex(i);
        } /* for */
        
        // Bounds are copied as strings. Absent bounds leave the four fields empty.
        Table boundingBox = info.getTable("EX_GEOGRAPHICBOUNDINGBOX");
        if (boundingBox != null) {
          minLat = boundingBox.getS("SOUTHBOUNDLATITUDE", "");
          maxLat = boundingBox.getS("NORTHBOUNDLATITUDE", "");
          minLon = boundingBox.getS("WESTBOUNDLONGITUDE", "");
          maxLon = boundingBox.getS("EASTBOUNDLONGITUDE", "");
        } /* if */
      } /* if */
      
      // The tree root's key is "", so selecting the root keeps the detail widgets disabled.
      // enableAll is decided from the key alone, even when no table was found for it.
      enableAll = !key.equals("");
    } /* if */
    
    // Runs before the mapEnable branch below, which may disable the checkbox again.
    for (int i = 0 ; i < mapComponents.length ; i++)
      mapComponents[i].setEnabled(enableAll);

    // synchronize the GUI
    mapTitle.setText(title);
    mapId.setText(id);
    mapAbstract.setText(abstDescr);
    mapCrs.setText(crs);
    // Each bound goes through StringUtil.padLeft with a width of 10 before it is shown in the
    // right-aligned monospaced fields.
    mapMinLat.setText(StringUtil.padLeft(minLat, 10));
    mapMaxLat.setText(StringUtil.padLeft(maxLat, 10));
    mapMinLon.setText(StringUtil.padLeft(minLon, 10));
    mapMaxLon.setText(StringUtil.padLeft(maxLon, 10));
    
    // A layer with no NAME cannot be enabled. With a layer selected, the label becomes "Can Not
    // Enable"; with none selected, it keeps "Enable". Either way the checkbox is unticked and
    // greyed, overriding the loop above.
    if (name == null) {
      if (val != null) enableStr = "Can Not Enable";
      mapEnable.setText(enableStr);
      mapEnable.setSelected(false);
      mapEnable.setEnabled(false);
      mapName.setText("");
    } else {
      // Here mapEnable keeps the enabled state set by the loop. setSelected does not fire the
      // checkbox's ActionListener, so LOCAL_ENABLED is not written back by this call.
      mapEnable.setText(enableStr);
      mapEnable.setSelected(enabled);
      mapName.setText(name);
    } /* if */
    // The key is restored only after every widget update, so later style and enable actions apply
    // to this layer. val is already null if the server is disconnected.
    infoKey = val;
  } /* showInfoFor() */
  
  /** --------------------------------------------------------------------------
   * Builds the tree into Swing objects.  This is where all the recursive magic 
   * happens to recursively dig through the WMS information.
   * @param tbl The table containing the list of layers and all associated
   *        WMS information.
   * @return A Swing TreeNode object that can be used as a root for a tree model
   ************************************************************************** **/
  private MutableTreeNode buildTree(Table tbl) {
    // connected to a server
    TreeNodeWithIcon node;
    // When connected, the root has the key "" and its children are the top-level layers. When
    // disconnected, the root is a single childless "<not connected>" node.
    if (layerWms.isConnected()) {
      node = new TreeNodeWithIcon("", null);
      // The prefix mirrors the table path, so each node's key can be passed to getAvailableLayer.
      buildTree(node, tbl, "LOCAL_LAYERS.");
    } else {
      node = new TreeNodeWithIcon("<not connected>", null);
    }
    return node;
  } /* buildTree() */
  
  /**
   * Adds one child node for each entry of tbl's LOCAL_LAYERS table and recurses into that entry,
   * so the tree depth follows the table nesting. Recursion stops at a null table or at one without
   * LOCAL_LAYERS.
   */
  private void buildTree(DefaultMutableTreeNode node, Table tbl, String prefix) {
    Table layers = (tbl == null) ? null : tbl.getTable("LOCAL_LAYERS");
    
    if (layers == null) return;
    String[] keys = layers.getKeys();
    
    for (int i = 0 ; i < keys.length ; i++) {
      // Example: prefix "LOCAL_LAYERS." and key "A" give "LOCAL_LAYERS.A". A's child "B" is then
      // named "LOCAL_LAYERS.A.LOCAL_LAYERS.B".
      String name  =  prefix + keys[i];
      Table  layer = layers.getTable(keys[i]);
      
      // The icon starts null; CellRendererTree assigns the checkbox each time the node is painted.
      TreeNodeWithIcon subNode = new TreeNodeWithIcon(name, null);
      node.add(subNode);
      
      buildTree(subNode, layer, name + "." + "LOCAL_LAYERS" + ".");
    } /* for */
  } /* buildTree() */
  
  /**
   * Rebuilds the priority list from scratch on each call, which also drops any drop marker left in
   * the model.
   */
  private void updateListModel() {
    listModel.removeAllElements();

    if (layerWms.isConnected()) {
      List<Table> allLayers = layerWms.getAllLayersList();

      // the list shows the layers in reverse order
      for (int i = allLayers.size()-1 ; i >= 0 ; i--) {
        Table layer = allLayers.get(i);
        String name = layer.getS("NAME", null);
        // Layers with no NAME are left out of the list, although they still appear in the tree.
        if (name == null) continue;

        // The element holds the NAME and its toString returns it. valueChanged and the list
        // renderer look the layer up by that name.
        listModel.addElement(new ListElementWithIcon(name, null));
      }
    } /* if() */
  } /* updateListModel() */

  private void refreshDisplay() {
    // Every widget change meant to take effect on the map passes through here to LayerWMS.
    layerWms.refresh();
  } /* refreshDisplay() */
  
  /** --------------------------------------------------------------------------
   * Update the display of the UI.  This sets up all the systems
   * to reflect the current configuration of LayerWMS.  It can be called during
   * initialzation or after the configuration has changed to update the UI to
   * show the changes.
   ************************************************************************** **/
  void refreshConfig() {
    String bgcolorStr = layerWms.getBgColor();
    
    // The repaint makes the tree renderer re-read the title and LOCAL_ENABLED of each node; the
    // node structure is not rebuilt.
    mapTree.repaint();
    updateListModel();
    // Re-shows whichever layer was displayed, so changes made through LayerWMS appear in the
    // detail panel.
    showInfoFor(infoKey);
    
    // A slider notifies its change listener only when its value actually changes. In that case the
    // handler writes the same value back to layerWms, and the downloadThreads handler also calls
    // refreshDisplay.
    mapBrightness.setValue(layerWms.getBrightness());
    mapContrast.setValue(layerWms.getContrast());
    transparentButton.setSelected(layerWms.getTransparent());
    configuration.setText(layerWms.getConfig().toString());
    this.downloadThreads.setValue(layerWms.getDownloadThreads());
    bgcolor.setText(bgcolorStr);
    // The button shows the colour name as text, over a background of that colour, in white
    // letters.
    bgcolor.setBackground(MColor.getColor(bgcolorStr));
    bgcolor.setForeground(Color.white);
    debugButton.setSelected(layerWms.getDebug());
    
    // The read-only status line mirrors layerWms.getStatus() at the time of each refresh.
    statusBar.setText(layerWms.getStatus());
  } /* refreshConfig() */

  /** --------------------------------------------------------------------------
   * This method is called from within the constructor to initialize the form.
   ************************************************************************** **/
  @SuppressWarnings("unchecked")
  private void initComponents() {
    // Creates every widget, connects each one's listener to the matching handler method below, and
    // lays out the Options tab, the Maps tab and the outer panel with GroupLayout.
    doneButton = new javax.swing.JButton();
    tabbedPane = new javax.swing.JTabbedPane();
    optionsPane = new javax.swing.JPanel();
    jLabel9 = new javax.swing.JLabel();
    jLabel10 = new javax.swing.JLabel();
    mapBrightness = new javax.swing.JSlider();
    mapContrast = new javax.swing.JSlider();
    mapBrightnessReset = new javax.swing.JButton();
    mapContrastReset = new javax.swing.JButton();
    jLabel11 = new javax.swing.JLabel();
    jLabel12 = new javax.swing.JLabel();
    debugButton = new javax.swing.JCheckBox();
    bgcolor = new javax.swing.JButton();
    jLabel13 = new javax.swing.JLabel();
    transparentButton = new javax.swing.JCheckBox();
    threadsButton = new javax.swing.JLabel();
    downloadThreads = new javax.swing.JSlider();
    jLabel14 = new javax.swing.JLabel();
    jScrollPane4 = new javax.swing.JScrollPane();
    configuration = new javax.swing.JTextArea();
    mapsPane = new javax.swing.JPanel();
    mapOptions = new javax.swing.JPanel();
    mapTitle = new javax.swing.JLabel();
    mapEnable = new javax.swing.JCheckBox();
    mapStyle = new javax.swing.JComboBox();
    jLabel1 = new javax.swing.JLabel();
    jLabel2 = new javax.swing.JLabel();
    mapName = new javax.swing.JTextField();
    jLabel3 = new javax.swing.JLabel();
    mapId = new javax.swing.JTextField();
    jLabel4 = new javax.swing.JLabel();
    jLabel5 = new javax.swing.JLabel();
    mapMinLat = new javax.swing.JTextField();
    mapMinLon = new javax.swing.JTextField();
    mapMaxLat = new javax.swing.JTextField();
    mapMaxLon = new javax.swing.JTextField();
    jLabel8 = new javax.swing.JLabel();
    mapCrs = new javax.swing.JTextField();
    jLabel7 = new javax.swing.JLabel();
    jLabel6 = new javax.swing.JLabel();
    jScrollPane2 = new javax.swing.JScrollPane();
    mapAbstract = new javax.swing.JTextArea();
    jTabbedPane1 = new javax.swing.JTabbedPane();
    jScrollPane1 = new javax.swing.JScrollPane();
    mapTree = new javax.swing.JTree();
    jScrollPane3 = new javax.swing.JScrollPane();
    mapList = new javax.swing.JList();
    layerName = new javax.swing.JLabel();
    statusBar = new javax.swing.JTextField();

    doneButton.setText("Done");
    doneButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        doneButtonActionPerformed(evt);
      }
    });

    jLabel9.setText("Brightness:");

    jLabel10.setText("Contrast:");

    // No minimum or maximum is set, so both sliders keep JSlider's range of 0 to 100. Snapping to
    // a minor spacing of 1 keeps whole values, and the reset buttons use 50, the midpoint.
    mapBrightness.setMajorTickSpacing(25);
    mapBrightness.setMinorTickSpacing(1);
    mapBrightness.setPaintLabels(true);
    mapBrightness.setPaintTicks(true);
    mapBrightness.setSnapToTicks(true);
    mapBrightness.addChangeListener(new javax.swing.event.ChangeListener() {
      public void stateChanged(javax.swing.event.ChangeEvent evt) {
        mapBrightnessStateChanged(evt);
      }
    });

    mapContrast.setMajorTickSpacing(25);
    mapContrast.setMinorTickSpacing(1);
    mapContrast.setPaintLabels(true);
    mapContrast.setPaintTicks(true);
    mapContrast.setSnapToTicks(true);
    mapContrast.addChangeListener(new javax.swing.event.ChangeListener() {
      public void stateChanged(javax.swing.event.ChangeEvent evt) {
        mapContrastStateChanged(evt);
      }
    });

    mapBrightnessReset.setText("Reset");
    mapBrightnessReset.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        mapBrightnessResetActionPerformed(evt);
      }
    });

    mapContrastReset.setText("Reset");
    mapContrastReset.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        mapContrastResetActionPerformed(evt);
      }
    });

    jLabel11.setText("BgColor:");

    jLabel12.setText("Debug:");

    debugButton.setText("Output debug info to terminal.");
    debugButton.setToolTipText("Turns on/off debugging output. This is useful when debugging server/network problems.");
    debugButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
    debugButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        debugButtonActionPerformed(evt);
      }
    });

    bgcolor.setText("color");
    bgcolor.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        bgcolorActionPerformed(evt);
      }
    });

    jLabel13.setText("Transparent:");

    transparentButton.setText("Transparent background.");
    transparentButton.setToolTipText("Turns on/off transparent background.");
    transparentButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
    transparentButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        transparentButtonActionPerformed(evt);
      }
    });

    threadsButton.setText("Download Threads:");

    // The range is 0 to 40. With no minor spacing set, user drags snap to the major ticks, which
    // are multiples of 5.
    downloadThreads.setMajorTickSpacing(5);
    downloadThreads.setMaximum(40);
    downloadThreads.setPaintLabels(true);
    downloadThreads.setPaintTicks(true);
    downloadThreads.setSnapToTicks(true);
    downloadThreads.setToolTipText("of image download threads.");
    // Set before the change listener is attached, so this 2 never reaches LayerWMS. refreshConfig
    // later replaces it with LayerWMS's own value.
    downloadThreads.setValue(2);
    downloadThreads.addChangeListener(new javax.swing.event.ChangeListener() {
      public void stateChanged(javax.swing.event.ChangeEvent evt) {
        downloadThreadsStateChanged(evt);
      }
    });

    jLabel14.setText("Configuration:");

    configuration.setColumns(20);
    // Read-only view of layerWms.getConfig(), filled by refreshConfig.
    configuration.setEditable(false);
    configuration.setLineWrap(true);
    configuration.setRows(5);
    jScrollPane4.setViewportView(configuration);

    // Options tab: labels in a left column and controls beside them, with the reset buttons at the
    // right end of the brightness and contrast rows.
    GroupLayout optionsPaneLayout = new GroupLayout(optionsPane);
    optionsPane.setLayout(optionsPaneLayout);
    optionsPaneLayout.setHorizontalGroup(
      optionsPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(optionsPaneLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(optionsPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(optionsPaneLayout.createSequentialGroup()
            .addGroup(optionsPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
              .addComponent(jLabel9, GroupLayout.DEFAULT_SIZE, 121, Short.MAX_VALUE)
              .addComponent(jLabel10, GroupLayout.DEFAULT_SIZE, 121, Short.MAX_VALUE)
              .addComponent(threadsButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(optionsPaneLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
              .addComponent(downloadThreads, 0, 0, Short.MAX_VALUE)
              .addComponent(mapContrast, GroupLayout.DEFAULT_SIZE, 332, Short.MAX_VALUE)
              .addComponent(mapBrightness, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 332, Short.MAX_VALUE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(optionsPaneLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
              .addComponent(mapBrightnessReset)
              .addComponent(mapContrastReset)))
          .addGroup(optionsPaneLayout.createSequentialGroup()
            .addGroup(optionsPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addGroup(optionsPaneLayout.createSequentialGroup()
                .addGroup(optionsPaneLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                  .addComponent(jLabel11, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 121, Short.MAX_VALUE)
                  .addComponent(jLabel13, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 121, Short.MAX_VALUE)
                  .addComponent(jLabel12, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 121, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(optionsPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                  .addComponent(transparentButton)
                  .addComponent(bgcolor)
                  .addComponent(debugButton)))
              .addGroup(optionsPaneLayout.createSequentialGroup()
                .addComponent(jLabel14, GroupLayout.DEFAULT_SIZE, 124, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane4, GroupLayout.PREFERRED_SIZE, 344, GroupLayout.PREFERRED_SIZE)))
            .addContainerGap(39, GroupLayout.PREFERRED_SIZE))))
    );
    optionsPaneLayout.setVerticalGroup(
      optionsPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(optionsPaneLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(optionsPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(jLabel9)
          .addComponent(mapBrightnessReset)
          .addComponent(mapBrightness, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(optionsPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(optionsPaneLayout.createSequentialGroup()
            .addGroup(optionsPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addComponent(jLabel10)
              .addComponent(mapContrast, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(optionsPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addComponent(threadsButton)
              .addComponent(downloadThreads, GroupLayout.PREFERRED_SIZE, 57, GroupLayout.PREFERRED_SIZE)))
          .addComponent(mapContrastReset))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(optionsPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(optionsPaneLayout.createSequentialGroup()
            .addComponent(jLabel11)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jLabel13)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jLabel12)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jLabel14))
          .addGroup(optionsPaneLayout.createSequentialGroup()
            .addComponent(bgcolor)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(transparentButton)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(debugButton)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jScrollPane4, GroupLayout.PREFERRED_SIZE, 24, Short.MAX_VALUE)))
        .addContainerGap())
    );
    tabbedPane.addTab("Options", optionsPane);

    mapTitle.setText("Map Title");

    mapEnable.setText("Enabled");
    mapEnable.setToolTipText("Check here to enable/disable this layer.");
    mapEnable.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
    mapEnable.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        mapEnableActionPerformed(evt);
      }
    });

    // These four items are removed by showInfoFor, which fills the box with StyleInfo objects.
    mapStyle.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
    mapStyle.setToolTipText("Select the style for this layer.");
    mapStyle.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        mapStyleActionPerformed(evt);
      }
    });

    jLabel1.setText("Style:");

    jLabel2.setText("Name:");

    // The name, ID, CRS and bound fields are display only. The user changes a layer only through
    // the enable checkbox and the style box.
    mapName.setEditable(false);
    mapName.setToolTipText("The \"readable\" name of the layer.");

    jLabel3.setText("ID:");

    mapId.setEditable(false);
    mapId.setToolTipText("The server's name for this layer.");

    jLabel4.setText("Abstract:");

    jLabel5.setText("Bounding Box:");

    mapMinLat.setEditable(false);
    // The monospaced, right-aligned font lines up the padded bound strings. showInfoFor overwrites
    // the initial dd'mm'ss text.
    mapMinLat.setFont(new java.awt.Font("Monospaced", 0, 12));
    mapMinLat.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
    mapMinLat.setText("dd'mm'ss.sssN");
    mapMinLat.setToolTipText("Minimum Latitude");

    mapMinLon.setEditable(false);
    mapMinLon.setFont(new java.awt.Font("Monospaced", 0, 12));
    mapMinLon.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
    mapMinLon.setText("ddd'mm'ss.sssE");
    mapMinLon.setToolTipText("Minimum Longitude");

    mapMaxLat.setEditable(false);
    mapMaxLat.setFont(new java.awt.Font("Monospaced", 0, 12));
    mapMaxLat.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
    mapMaxLat.setText("dd'mm'ss.sssN");
    mapMaxLat.setToolTipText("Maximum Latitude");

    mapMaxLon.setEditable(false);
    mapMaxLon.setFont(new java.awt.Font("Monospaced", 0, 12));
    mapMaxLon.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
    mapMaxLon.setText("ddd'mm'ss.sssE");
    mapMaxLon.setToolTipText("Maximum Longitude");

    jLabel8.setText("CRS:");

    mapCrs.setEditable(false);
    mapCrs.setToolTipText("List of available geographic Coordinate Reference Systems (CRS) available.");

    jLabel7.setText("Lon:");

    jLabel6.setText("Lat:");

    mapAbstract.setEditable(false);
    mapAbstract.setLineWrap(true);
    mapAbstract.setTabSize(2);
    mapAbstract.setToolTipText("A description of the layer, if available from the server.");
    mapAbstract.setWrapStyleWord(true);
    // Not opaque, so the surrounding panel colour shows behind the abstract text.
    mapAbstract.setOpaque(false);
    jScrollPane2.setViewportView(mapAbstract);

    // Detail panel: title, enable checkbox, label/field rows for name, ID, style and CRS, then the
    // bounds grid and the abstract.
    GroupLayout mapOptionsLayout = new GroupLayout(mapOptions);
    mapOptions.setLayout(mapOptionsLayout);
    mapOptionsLayout.setHorizontalGroup(
      mapOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(mapOptionsLayout.createSequentialGroup()
        .addGroup(mapOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(GroupLayout.Alignment.TRAILING, mapOptionsLayout.createSequentialGroup()
            .addContainerGap()
            .addGroup(mapOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addGroup(GroupLayout.Alignment.TRAILING, mapOptionsLayout.createSequentialGroup()
                .addGroup(mapOptionsLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                  .addComponent(jLabel4, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                  .addComponent(jLabel5, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE))
                .addGap(107, 107, 107))
              .addGroup(mapOptionsLayout.createSequentialGroup()
                .addGap(6, 6, 6)
                .addGroup(mapOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                  .addComponent(jLabel7)
                  .addComponent(jLabel6))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mapOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                  .addComponent(mapMinLat)
                  .addComponent(mapMinLon))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mapOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                  .addComponent(mapMaxLat)
                  .addComponent(mapMaxLon)))
              .addGroup(mapOptionsLayout.createSequentialGroup()
                .addGroup(mapOptionsLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                  .addComponent(jLabel2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                  .addComponent(jLabel3, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                  .addComponent(jLabel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                  .addComponent(jLabel8, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 53, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mapOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                  .addComponent(mapName, GroupLayout.DEFAULT_SIZE, 202, Short.MAX_VALUE)
                  .addComponent(mapId, GroupLayout.DEFAULT_SIZE, 202, Short.MAX_VALUE)
                  .addComponent(mapStyle, 0, 202, Short.MAX_VALUE)
                  .addComponent(mapCrs, GroupLayout.DEFAULT_SIZE, 202, Short.MAX_VALUE)))))
          .addGroup(mapOptionsLayout.createSequentialGroup()
            .addContainerGap()
            .addComponent(mapEnable, GroupLayout.DEFAULT_SIZE, 267, Short.MAX_VALUE))
          .addComponent(mapTitle, GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE)
          .addGroup(mapOptionsLayout.createSequentialGroup()
            .addContainerGap()
            .addComponent(jScrollPane2)))
        .addContainerGap())
    );
    mapOptionsLayout.setVerticalGroup(
      mapOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(mapOptionsLayout.createSequentialGroup()
        .addComponent(mapTitle)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(mapEnable)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(mapOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel2)
          .addComponent(mapName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(mapOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel3)
          .addComponent(mapId, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(mapOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel1)
          .addComponent(mapStyle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(mapOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel8)
          .addComponent(mapCrs, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jLabel5)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(mapOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel6)
          .addComponent(mapMinLat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(mapMaxLat, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(mapOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel7)
          .addComponent(mapMinLon, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(mapMaxLon, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jLabel4)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 26, Short.MAX_VALUE)
        .addContainerGap())
    );
    // The Tree View and Priority View tabs fill the left side of the Maps tab; the detail panel
    // sits to their right.
    jTabbedPane1.setTabPlacement(javax.swing.JTabbedPane.BOTTOM);
    jTabbedPane1.setToolTipText("Show all maps in a tree view.");

    mapTree.setToolTipText("Available layers as categorized by the server.");
    jScrollPane1.setViewportView(mapTree);

    jTabbedPane1.addTab("Tree View", jScrollPane1);

    // Replaced by listModel in the constructor.
    mapList.setModel(new javax.swing.AbstractListModel() {
      String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
      public int getSize() { return strings.length; }
      public Object getElementAt(int i) { return strings[i]; }
    });
    // Single selection matters to DragListener, which reads getSelectedIndex as the row the drag
    // has reached.
    mapList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    mapList.setToolTipText("Stacking order of the layers, layers on the top are drawn on top of layers on the bottom.");
    jScrollPane3.setViewportView(mapList);

    jTabbedPane1.addTab("Priority View", jScrollPane3);

    GroupLayout mapsPaneLayout = new GroupLayout(mapsPane);
    mapsPane.setLayout(mapsPaneLayout);
    mapsPaneLayout.setHorizontalGroup(
      mapsPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(GroupLayout.Alignment.TRAILING, mapsPaneLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 222, Short.MAX_VALUE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(mapOptions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
    );
    mapsPaneLayout.setVerticalGroup(
      mapsPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(mapOptions, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      .addGroup(mapsPaneLayout.createSequentialGroup()
        .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 313, Short.MAX_VALUE)
        .addContainerGap())
    );
    tabbedPane.addTab("Maps", mapsPane);

    layerName.setText("LayerWMS Configuration");

    statusBar.setEditable(false);
    statusBar.setToolTipText("Current application status.");

    // Outer panel: heading, status bar, tabs and the Done button, stacked from top to bottom.
    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(statusBar, GroupLayout.DEFAULT_SIZE, 539, Short.MAX_VALUE)
          .addComponent(layerName)
          .addComponent(doneButton, GroupLayout.Alignment.TRAILING)
          .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 539, Short.MAX_VALUE))
        .addContainerGap())
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(layerName)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(statusBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 362, Short.MAX_VALUE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(doneButton)
        .addContainerGap())
    );
  }

  private void downloadThreadsStateChanged(ChangeEvent evt) {
    // Each new value goes straight to LayerWMS and triggers a refresh. Because of snapping, user
    // drags settle only on multiples of 5.
    layerWms.setDownloadThreads(downloadThreads.getValue());
    refreshDisplay();
  }

  private void transparentButtonActionPerformed(ActionEvent evt) {
    // Pushes the checkbox state to LayerWMS, then refreshes so the change takes effect.
    layerWms.setTransparent(transparentButton.isSelected());
    refreshDisplay();
  }

  private void debugButtonActionPerformed(ActionEvent evt) {
    // Same pattern as the transparency toggle, for LayerWMS's debug flag.
    layerWms.setDebug(debugButton.isSelected());
    refreshDisplay();
  }

  private void bgcolorActionPerformed(ActionEvent evt) {
    // MJPopup.showColor opens a colour dialog seeded with the current colour name. A null result
    // leaves the colour unchanged.
    Color color = MJPopup.showColor(this, "Background Color", -1, "Select background color", layerWms.getBgColor());
    if (color != null) layerWms.setBgColor(color);
  }

  private void mapContrastStateChanged(ChangeEvent evt) {
    // Contrast and brightness go to LayerWMS on every slider change; refreshDisplay is not called
    // here.
    layerWms.setContrast(mapContrast.getValue());
  }

  private void mapBrightnessStateChanged(ChangeEvent evt) {
    layerWms.setBrightness(mapBrightness.getValue());
  }

  private void mapContrastResetActionPerformed(ActionEvent evt) {
    // Writes 50 to LayerWMS only; this handler does not move the slider itself.
    layerWms.setContrast(50);
  }

  private void mapBrightnessResetActionPerformed(ActionEvent evt) {
    layerWms.setBrightness(50);
  }

  private void mapStyleActionPerformed(ActionEvent evt) {
    // The guard skips action events fired while showInfoFor refills the box, because infoKey is
    // null then. Otherwise the selected style's name, "" for the default entry, becomes
    // LOCAL_STYLE.
    if (infoKey != null) {
      StyleInfo sty = (StyleInfo) mapStyle.getSelectedItem();
      Table info = layerWms.getAvailableLayer(infoKey.toString());
      info.put("LOCAL_STYLE", sty.getName());
      refreshDisplay();
    } /* if */
  }

  private void mapEnableActionPerformed(ActionEvent evt) {
    // Writes the checkbox state into the shown layer's LOCAL_ENABLED flag, then refreshes.
    if (infoKey != null) {
      Table info = layerWms.getAvailableLayer(infoKey.toString());
      info.put("LOCAL_ENABLED", mapEnable.isSelected());
      refreshDisplay();
    } /* if */
  }

  private void doneButtonActionPerformed(ActionEvent evt) {
    // Hides the panel through LayerWMS. Nothing is saved here, because every change was already
    // written to LayerWMS when it was made.
    layerWms.setConfigPanelVisible(false);
  }

  private void greyscaleButtonActionPerformed(ActionEvent evt) {
    boolean gs = layerWms.getGreyscale();
    layerWms.setGreyscale(!gs);
  }

  private Icon getCheckbox(String key, boolean enabled) {
    Icon icon = enabled ? ENABLED : DISABLED;
    // The tree root's key "" gets no icon and so has no clickable checkbox. Any other key gets the
    // enabled or disabled checkbox.
    return key.equals("") ? null : icon;
  } /* getCheckbox() */

  /**
   * Combo box item for one style Table, or for the default style when the table is null. It
   * compares by style name, so it can be matched against a LOCAL_STYLE string.
   */
  private static class StyleInfo {
    private Table style;
    
    private StyleInfo(Table style) {
      this.style = style;
    }
    
    @Override public String toString() {
      // Displays TITLE, falling back to NAME when the style has no title.
      return (style == null) ? "<Default>" : style.getS("TITLE", getName());
    }
    
    public String getName() {
      return (style == null) ? "" : style.getS("NAME");
    }
    
    @Override public boolean equals(Object obj) {
      String thisName = getName();
      String otherName;
      
      // A null argument counts as the empty name, so DEFAULT_STYLE.equals(null) is true.
      if (obj == null) {
        otherName = "";
      } else if (obj instanceof StyleInfo) {
        otherName = ((StyleInfo) obj).getName();
      } else {
        // Any other object, such as the LOCAL_STYLE string in showInfoFor, is compared by its text
        // as a style name.
        otherName = obj.toString();
      } /* if */
      
      return thisName.equals(otherName);
    }
    
    @Override public int hashCode() {
      // Hashes the name, consistent with how equals compares two StyleInfo objects.
      return getName().hashCode();
    } /* hashCode() */
  } /* class StyleInfo */
  
  /** --------------------------------------------------------------------------
   * Render each tree entry with the correct enable checkbox based on the 
   * configuration.
   ************************************************************************** **/
  private class CellRendererTree extends DefaultTreeCellRenderer {
    public CellRendererTree() {
      // Folder and leaf icons are removed, so the only icon a row can show is the layer's
      // checkbox.
      setLeafIcon(null);
      setOpenIcon(null);
      setClosedIcon(null);
    } /* CellRendererTree() */
    
    @Override public Component getTreeCellRendererComponent(JTree tree, Object val, boolean sel, boolean exp, boolean leaf, int row, boolean focus){
      // super configures and returns this renderer itself, so the instanceof test passes and the
      // text and icon can be overridden afterwards.
      Component comp = super.getTreeCellRendererComponent(tree, val, sel, exp, leaf, row, focus);
      
      if (comp instanceof CellRendererTree) {
        CellRendererTree cr = (CellRendererTree) comp;
        // The node's toString is its dotted key. A node with no table for that key keeps the
        // default rendering of its key text.
        String key   = val.toString();
        Table  info  = layerWms.getAvailableLayer(key);
        
        if (info != null) {
          String title    = info.getS("TITLE");
          boolean enabled = info.getState("LOCAL_ENABLED");
          Icon icon       = getCheckbox(key, enabled);

          // if this is our derived node, set the icon
          if (val instanceof TreeNodeWithIcon) {
            // The node becomes the label's icon and wraps the checkbox, so painting the node
            // records where the checkbox was drawn. TreeMouseListener tests clicks against those
            // bounds.
            TreeNodeWithIcon tnwi = (TreeNodeWithIcon) val;
            tnwi.setIcon(icon);
            icon = tnwi;
          } /* if */
          
          cr.setIcon(icon);
          // The row shows the layer's TITLE instead of the dotted key.
          cr.setText(title);
        } /* if */
      } /* if */
      
      return comp;
    } /* getTreeCellRendererComponent() */
  } /* class CellRendererTree */
  
  /** --------------------------------------------------------------------------
   * Cell renderer for the list (the priorities view).
   ************************************************************************** **/
  private class CellRendererList extends DefaultListCellRenderer {
    /**
     * The default renderer border, saved so that ordinary rows get it back after the drop-marker
     * row has used insertBorder.
     */
    private final Border normalBorder;
    private final Border insertBorder;
    
    public CellRendererList() {
      setIcon(null);
      normalBorder = getBorder();
      // A rounded 2-pixel line in the renderer's foreground colour, drawn around the drop-marker
      // row during a drag.
      insertBorder = new LineBorder(getForeground(), 2, true);
    } /* CellRendererList() */
    
    @Override public Component getListCellRendererComponent(JList list, Object val, int index, boolean sel, boolean focus) {
      boolean enabled = true;
      Border border;
      String name;
      
      // A null value is the drop marker that DragListener inserts while dragging. It shows the
      // dragged layer's title with the insert border and no icon.
      if (val == null) {
        border = insertBorder;
        name   = listDragStart;
      } else {
        border = normalBorder;
        name   = val.toString();
      } /* if */
      
      // Layers are found by NAME here, whereas the tree uses dotted keys.
      Table info    = layerWms.findAvailableLayer(name);
      boolean enable = (info == null) ? false : info.getState("LOCAL_ENABLED");
      String  title  = (info == null) ? null  : info.getS("TITLE");
      Icon icon      = (val  == null) ? null  : getCheckbox(name, enable);
      
      // During a drag, selection and focus highlighting are suppressed. Both the dragged layer's
      // own row and the drop marker are drawn disabled, so the marker's border is the main cue for
      // where the layer will land.
      if (listDragStart != null) {
        sel    = false;
        focus  = false;
        enabled = !listDragStart.equals(name) && (val != null);
      } /* if */
      
      // if this is our derived node, then set the icon
      if (val instanceof ListElementWithIcon) {
        // As in the tree, the element wraps the checkbox, so painting it records the bounds that
        // ListMouseListener tests clicks against.
        ListElementWithIcon lewi = (ListElementWithIcon) val;
        lewi.setIcon(icon);
        icon = lewi;
      } /* if */
      
      // first get the default rendering for the list
      Component comp = super.getListCellRendererComponent(list, title, index, sel, focus);

      if (comp instanceof CellRendererList) {
        CellRendererList cr = (CellRendererList) comp;
        
        cr.setBorder(border);
        cr.setEnabled(enabled);
        cr.setIcon(icon);
        // The disabled icon is set to the same icon, so greyed rows still show their checkbox as
        // drawn.
        cr.setDisabledIcon(icon);
      } /* if */
      
      return comp;
    } /* getListCellRendererComponent() */
  } /* class CellRendererList */
  
  /**
   * Reorders layers by dragging in the priority list. The first drag event records the dragged
   * name, later drag events move a null drop marker to the row reached, and release hands the
   * final position to LayerWMS.
   */
  private class DragListener extends MouseAdapter implements MouseMotionListener {
    /**
     * List row of the most recent drag event, or -1 outside a drag.
     */
    private int last = -1;
    
    public void mouseReleased(MouseEvent e) {
      if (listDragStart != null) {
        // The marker is removed first, so the list size counts only real layers in the index
        // arithmetic below.
        listModel.removeElement(null);
        
        // the list shows the layers in reverse order
        int index = listModel.size() - last - 1;
        // When the move succeeds, the tree selection is cleared; the list model itself is not
        // rebuilt here.
        if (layerWms.moveAvailableLayer(listDragStart, index))
          mapTree.clearSelection();
        
        // Clearing this ends the drag state read by the list renderer and by the list selection
        // handler.
        listDragStart = null;
        last = -1;
      } /* if */
    } /* mouseReleased() */
    
    public void mouseDragged(MouseEvent e) {
      // The list moves its selection as the mouse drags, so the selected index is the row the
      // pointer has reached.
      last = mapList.getSelectedIndex();
      
      if (last >= 0) {
        if (listDragStart != null) {
          // Removes the previous marker before inserting a new one at the current row, so the
          // model never holds more than one null.
          listModel.removeElement(null);
          listModel.insertElementAt(null, last);
          // Clears the detail panel while the marker moves.
          showInfoFor(null);
        } else {
          // On the first drag event, only the dragged layer's name is recorded; no marker is
          // inserted yet.
          listDragStart = listModel.getElementAt(last).toString();
        } /* if */
      } /* if */
    } /* mouseDragged() */
    
    public void mouseMoved(MouseEvent e) {
      // nothing, but needed for mouse motion listener
    } /* mouseMoved() */
  } /* class DragListener */
  
  
  /** --------------------------------------------------------------------------
   * Tree nodes with icons
   ************************************************************************** **/
  private static class TreeNodeWithIcon extends DefaultMutableTreeNode implements SaveSizeIcon {
    /**
     * Where the icon was last painted, in the coordinates of the component that holds the
     * renderer. It stays empty until the node is painted for the first time.
     */
    private final Rectangle bounds = new Rectangle();
    private Icon icon = null;
    
    public TreeNodeWithIcon(Object userObject, Icon icon) {
      super(userObject);
      this.icon = icon;
    } /* TreeNodeWithIcon() */
    
    public void setIcon(Icon icon) {
      this.icon = icon;
    } /* setIcon() */
    
    public Icon getIcon() {
      return icon;
    } /* getIcon() */
    
   public Rectangle getIconBounds() {
      return bounds;
    } /* getIconBounds() */
    
    public int getIconWidth() {
      // A null icon has zero size. That gives empty bounds, which no click can fall inside.
      return (icon == null) ? 0 : icon.getIconWidth();
    } /* getIconWidth() */
    
    public int getIconHeight() {
      return (icon == null) ? 0 : icon.getIconHeight();
    } /* getIconHeight() */
    
    public void paintIcon(Component c, Graphics g, int x, int y) {
      if (icon != null)
        icon.paintIcon(c, g, x, y);
      // Adding the renderer's own position turns its local x and y into coordinates of the tree,
      // the same space as the mouse positions tested in IconSelectionListener.
      bounds.setRect(x+c.getX(), y+c.getY(), getIconWidth(), getIconHeight());
    } /* paintIcon() */
  } /* class TreeNodeWithIcon */
  
  /** --------------------------------------------------------------------------
   * List elements with icons.
   ************************************************************************** **/
  private static class ListElementWithIcon implements SaveSizeIcon {
    private final Rectangle bounds = new Rectangle();
    private Icon icon = null;
    /**
     * The layer NAME; toString returns it.
     */
    private Object userObj = null;
    
    public ListElementWithIcon(Object userObject, Icon icon) {
      this.icon  = icon;
      userObj = userObject;
    } /* ListElementWithIcon() */
    
    public void setUserObject(Object userObject) {
      userObj = userObject;
    } /* setUserObject() */
    
    public Object getUserObject() {
      return userObj;
    } /* getUserObject() */
    
    public String toString() {
      // Returns null, not a string, when no user object is set.
      return (userObj == null) ? null : userObj.toString();
    } /* toString() */
    
    public void setIcon(Icon icon) {
      this.icon = icon;
    } /* setIcon() */
    
    public Icon getIcon() {
      return icon;
    } /* getIcon() */
    
   public Rectangle getIconBounds() {
      return bounds;
    } /* getIconBounds() */
    
    public int getIconWidth() {
      return (icon == null) ? 0 : icon.getIconWidth();
    } /* getIconWidth() */
    
    public int getIconHeight() {
      return (icon == null) ? 0 : icon.getIconHeight();
    } /* getIconHeight() */
    
    public void paintIcon(Component c, Graphics g, int x, int y) {
      if (icon != null)
        icon.paintIcon(c, g, x, y);
      // Same bounds bookkeeping as TreeNodeWithIcon, here in the list's coordinates.
      bounds.setRect(x+c.getX(), y+c.getY(), getIconWidth(), getIconHeight());
    } /* paintIcon() */
  } /* class ListElementWithIcon */
  
  /**
   * An Icon that remembers the rectangle where it was last painted, so that mouse listeners can
   * tell whether a click hit it.
   */
  private interface SaveSizeIcon extends Icon {
    public Rectangle getIconBounds();
  } /* interface SaveSizeIcon */
  
  /**
   * Click handling shared by the tree and the list. Subclasses report which row and which icon lie
   * under the mouse, and what a click on the icon does.
   */
  private abstract class IconSelectionListener extends MouseAdapter {
    protected abstract int getRow(MouseEvent e);
    protected abstract SaveSizeIcon getIcon(MouseEvent e, int row);
    
    @Override public void mousePressed(MouseEvent e) {
      int button = e.getButton();
      int selRow = getRow(e);

      // Only a single left-button press on a row counts. The second press of a double click has a
      // click count of 2 and is ignored, so a double click toggles only once.
      if ((selRow != -1) && (button == MouseEvent.BUTTON1) && (e.getClickCount() == 1)) {
        SaveSizeIcon icon = getIcon(e, selRow);
        // The bounds come from the icon's last paint. A click elsewhere on the row only selects
        // it.
        if ((icon != null) && icon.getIconBounds().contains(e.getX(), e.getY()))
          iconClicked(icon);
      } /* if */
    } /* mousePressed() */
    
    protected abstract void iconClicked(SaveSizeIcon icon);
  } /* class IconSelectionListener */
  
  private class TreeMouseListener extends IconSelectionListener {
    private final JTree tree;
    
    public TreeMouseListener(JTree tree) {
      this.tree = tree;
    } /* TreeMouseListener() */
    
    @Override protected int getRow(MouseEvent e) {
      return tree.getRowForLocation(e.getX(), e.getY());
    } /* getRow() */
    
    @Override protected SaveSizeIcon getIcon(MouseEvent e, int row) {
      // getRow has already found a row at this point, so the path returned here is non-null.
      TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
      Object val = selPath.getLastPathComponent();
      return (val instanceof SaveSizeIcon) ? (SaveSizeIcon) val : null;
    } /* getIcon() */
    
    @Override protected void iconClicked(SaveSizeIcon icon) {
      // Flips LOCAL_ENABLED of the layer in infoKey, the one shown in the detail panel, then
      // refreshes. The icon argument is not consulted.
      if (infoKey != null) {
        Table info = layerWms.getAvailableLayer(infoKey.toString());
        boolean selected = info.getState("LOCAL_ENABLED");
        info.put("LOCAL_ENABLED", !selected);
        refreshDisplay();
      } /* if */
    } /* iconClicked() */
  } /* class TreeMouseListener */
  
  private class ListMouseListener extends IconSelectionListener {
    private final JList list;
    
    public ListMouseListener(JList list) {
      this.list = list;
    } /* ListMouseListener() */
    
    @Override protected int getRow(MouseEvent e) {
      // locationToIndex returns the nearest row even for a point below the last one; the bounds
      // test in mousePressed then rejects such a click. An empty list gives -1, which mousePressed
      // also rejects.
      return list.locationToIndex(e.getPoint());
    } /* getRow() */
    
    @Override protected SaveSizeIcon getIcon(MouseEvent e, int row) {
      Object val = list.getModel().getElementAt(row);
      return (val instanceof SaveSizeIcon) ? (SaveSizeIcon) val : null;
    } /* getIcon() */
    
    @Override protected void iconClicked(SaveSizeIcon icon) {
      // As in the tree, this flips LOCAL_ENABLED of the layer held in infoKey and then refreshes.
      if (infoKey != null) {
        Table info = layerWms.getAvailableLayer(infoKey.toString());
        boolean selected = info.getState("LOCAL_ENABLED");
        info.put("LOCAL_ENABLED", !selected);
        refreshDisplay();
      } /* if */
    } /* iconClicked() */
  } /* class ListMouseListener */
  
  // Variables declaration
  private javax.swing.JButton bgcolor;
  private javax.swing.JTextArea configuration;
  private javax.swing.JCheckBox debugButton;
  private javax.swing.JButton doneButton;
  private javax.swing.JSlider downloadThreads;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel10;
  private javax.swing.JLabel jLabel11;
  private javax.swing.JLabel jLabel12;
  private javax.swing.JLabel jLabel13;
  private javax.swing.JLabel jLabel14;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JLabel jLabel3;
  private javax.swing.JLabel jLabel4;
  private javax.swing.JLabel jLabel5;
  private javax.swing.JLabel jLabel6;
  private javax.swing.JLabel jLabel7;
  private javax.swing.JLabel jLabel8;
  private javax.swing.JLabel jLabel9;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JScrollPane jScrollPane2;
  private javax.swing.JScrollPane jScrollPane3;
  private javax.swing.JScrollPane jScrollPane4;
  private javax.swing.JTabbedPane jTabbedPane1;
  private javax.swing.JLabel layerName;
  private javax.swing.JTextArea mapAbstract;
  private javax.swing.JSlider mapBrightness;
  private javax.swing.JButton mapBrightnessReset;
  private javax.swing.JSlider mapContrast;
  private javax.swing.JButton mapContrastReset;
  private javax.swing.JTextField mapCrs;
  private javax.swing.JCheckBox mapEnable;
  private javax.swing.JTextField mapId;
  /**
   * Its model is listModel, holding ListElementWithIcon entries plus one null drop marker while a
   * drag is under way.
   */
  private javax.swing.JList mapList;
  private javax.swing.JTextField mapMaxLat;
  private javax.swing.JTextField mapMaxLon;
  private javax.swing.JTextField mapMinLat;
  private javax.swing.JTextField mapMinLon;
  private javax.swing.JTextField mapName;
  private javax.swing.JPanel mapOptions;
  /**
   * Holds StyleInfo objects once showInfoFor has shown a layer, with the default style at index 0.
   */
  private javax.swing.JComboBox mapStyle;
  private javax.swing.JLabel mapTitle;
  /**
   * Its nodes are TreeNodeWithIcon objects keyed by dotted LOCAL_LAYERS paths.
   */
  private javax.swing.JTree mapTree;
  private javax.swing.JPanel mapsPane;
  private javax.swing.JPanel optionsPane;
  /**
   * Read-only; refreshConfig fills it from layerWms.getStatus().
   */
  private javax.swing.JTextField statusBar;
  private javax.swing.JTabbedPane tabbedPane;
  private javax.swing.JLabel threadsButton;
  private javax.swing.JCheckBox transparentButton;
  // End of variables declaration

} /* class LayerWmsConfig */
